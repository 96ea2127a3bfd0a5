package com.valsavex.flippybird.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.valsavex.flippybird.ActionResolver;
import com.valsavex.flippybird.GameScreen;
import com.valsavex.flippybird.MyGdxGame;
import com.valsavex.flippybird.networking.NetworkReceiver;

import java.io.File;

/**
 * Starts the game in a desktop window and is its platform: the services behind the calls are the
 * stand-ins in stubs/.
 */
public class DesktopLauncher implements ActionResolver {

	public final MyGdxGame game;
	AdsStandIn ads = new AdsStandIn();
	PlayGamesStandIn playGames = new PlayGamesStandIn();
	BillingStandIn billing = new BillingStandIn();
	ShareStandIn share = new ShareStandIn();

	public DesktopLauncher() {
		game = new MyGdxGame(this);
	}

	public static void main(String[] arg) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = "Flippy Bird";
		// The 2:3 shape of the 640x960 design
		config.width = 480;
		config.height = 720;
		new LwjglApplication(new DesktopLauncher().game, config);
	}

	/** The game's side of the platform calls, which is its multiplayer manager. */
	private NetworkReceiver receiver() {
		return ((GameScreen) game.getScreen()).multiplayerManager;
	}

	@Override
	public void toast(String message) {
		Gdx.app.log("Toast", message);
	}

	@Override
	public void showBanner() {
		ads.showBanner();
	}

	@Override
	public void hideBanner() {
		ads.hideBanner();
	}

	@Override
	public void loadInterstitialAd() {
		ads.loadInterstitial();
	}

	@Override
	public void showInterstitialAd() {
		ads.showInterstitial();
	}

	@Override
	public void leaveRoom() {
	}

	@Override
	public boolean supportsRealTimeMultiplayer() {
		return false;
	}

	@Override
	public void sendUnreliableMessage(byte[] buf, String receiverId, String seq) {
	}

	@Override
	public void sendReliableMessage(byte[] buf, String receiverId, String seq) {
	}

	@Override
	public boolean getSignedInGPGS() {
		return playGames.isSignedIn();
	}

	@Override
	public void loginGPGS() {
		playGames.signIn();
	}

	@Override
	public void submitScoreGPGS(int score) {
		playGames.submitScore(score);
	}

	@Override
	public void unlockAchievementGPGS(String id) {
		playGames.unlockAchievement(id);
	}

	@Override
	public void getLeaderboardGPGS() {
		playGames.showLeaderboard();
	}

	@Override
	public void getAchievementsGPGS() {
		playGames.showAchievements();
	}

	@Override
	public void startQuickMatchGPGS() {
	}

	@Override
	public void createRoomGPGS() {
	}

	@Override
	public void getInvitationsGPGS() {
	}

	@Override
	public boolean supportsPurchase() {
		return true;
	}

	@Override
	public void beginPurchase(NetworkReceiver.PURCHASE_PRODUCT product) {
		if (billing.purchase(product)) {
			receiver().purchaseSuccessful(product);
		} else {
			toast("The purchase was not completed.");
		}
	}

	@Override
	public String getScreenshotPath() {
		return new File(System.getProperty("user.home"), "flippybird_screenshot.png").getPath();
	}

	@Override
	public void shareScreenshot(File file) {
		share.share(file);
	}
}
