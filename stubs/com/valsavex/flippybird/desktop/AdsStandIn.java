/*
 * Stand-in for the mobile ad service (banner and interstitial ads), which the desktop can't have.
 * It keeps the state the game asks for and prints what would be shown.
 */
package com.valsavex.flippybird.desktop;

import com.badlogic.gdx.Gdx;

public class AdsStandIn {
	private boolean bannerShown;
	private boolean interstitialLoaded;

	public void showBanner() {
		if (!bannerShown) {
			Gdx.app.log("Ads", "banner shown");
		}
		bannerShown = true;
	}

	public void hideBanner() {
		if (bannerShown) {
			Gdx.app.log("Ads", "banner hidden");
		}
		bannerShown = false;
	}

	public void loadInterstitial() {
		interstitialLoaded = true;
		Gdx.app.log("Ads", "interstitial loaded");
	}

	/** Shows only a loaded interstitial, which is then used up. */
	public void showInterstitial() {
		if (!interstitialLoaded) {
			Gdx.app.log("Ads", "no interstitial loaded");
			return;
		}
		interstitialLoaded = false;
		Gdx.app.log("Ads", "interstitial shown");
	}
}
