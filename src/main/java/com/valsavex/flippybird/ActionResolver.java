/*
 * Declares the callbacks the game core uses to reach platform services without depending on any
 * platform. These cover toast messages, banner and interstitial ads, real-time multiplayer
 * messaging, Google Play Games sign-in, scores, achievements and matchmaking, in-app purchase, and
 * screenshot sharing. Every method is abstract, so an implementing class must supply all of them.
 * The nested ACHIEVEMENTS enum declares no constants.
 */
package com.valsavex.flippybird;

import com.valsavex.flippybird.networking.NetworkReceiver;

import java.io.File;

public interface ActionResolver {
	// *************************
	// Standard
	public void toast(final String message);
	
	// *************************
	// Ads
	public void showBanner();
	public void hideBanner();
	public void loadInterstitialAd();
	public void showInterstitialAd();

	// *************************
	// Multiplayer
	public void leaveRoom();
	public boolean supportsRealTimeMultiplayer();
	/**
	 * Both send methods take the payload bytes, the receiver id and the room id; the interface
	 * fixes no encoding for the buffer.
	 */
	public void sendUnreliableMessage(byte[] buf, String receiverId, String roomId);
	public void sendReliableMessage(byte[] buf, String receiverId, String roomId);
	
	// *************************
	// Google Play Services
	public boolean getSignedInGPGS();
	public void loginGPGS();
	public void submitScoreGPGS(int score);
	public void unlockAchievementGPGS(String id);
	public void getLeaderboardGPGS();
	public void getAchievementsGPGS();
	public void startQuickMatchGPGS();
	public void createRoomGPGS();
	public void getInvitationsGPGS();

	// *************************
	// In app purchase
	public boolean supportsPurchase();
	public void beginPurchase(final NetworkReceiver.PURCHASE_PRODUCT product);
	
	// *************************
	// Share screenshot
	public String getScreenshotPath();
	public void shareScreenshot(final File file);
	
	// *************************
	// Google Play achievement IDs
	public static enum ACHIEVEMENTS { }
}
