/*
 * Runs the game in a 480x720 LWJGL window and acts as its ActionResolver, passing each platform
 * call to one of five service objects: ads, Play Games, billing, sharing and a room. Calls from
 * the game go straight through. The room's callbacks go the other way: each is posted with
 * Gdx.app.postRunnable so it runs on the render thread, then handed to the current GameScreen's
 * multiplayerManager through receiver(). The service fields are package-visible and read on every
 * call, so a test can swap one after construction.
 */
package com.valsavex.flippybird.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.valsavex.flippybird.ActionResolver;
import com.valsavex.flippybird.GameScreen;
import com.valsavex.flippybird.MyGdxGame;
import com.valsavex.flippybird.networking.NetworkReceiver;
import com.valsavex.flippybird.networking.NetworkedPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
	/**
	 * The listener reads room.localId only inside the posted runnable, by which time the field has
	 * been assigned. The room is built with the player name from PlayGamesStandIn.
	 */
	RoomStandIn room = new RoomStandIn(PlayGamesStandIn.playerName(), new RoomStandIn.Listener() {
		@Override
		public void joined(final String hostId, final String peerId, final String peerName) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					NetworkedPlayer local = new NetworkedPlayer(room.localId, PlayGamesStandIn.playerName());
					List<NetworkedPlayer> others = new ArrayList<NetworkedPlayer>();
					others.add(new NetworkedPlayer(peerId, peerName));
					// With one peer, the list of other players holds exactly that peer, and the
					// host's id is passed again in the room id's place.
					receiver().createRoom(hostId, local, hostId, others);
				}
			});
		}

		@Override
		public void noRoom(final String reason) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					toast("No game could be joined (" + reason + ").");
					receiver().cancelWait();
				}
			});
		}

		@Override
		public void message(final String peerId, final byte[] bytes) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					receiver().handleNetworkMessage(peerId, bytes);
				}
			});
		}
	});

	public DesktopLauncher() {
		game = new MyGdxGame(this);
	}

	public static void main(String[] arg) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = "Flippy Bird";
		// The 2:3 shape of the 640x960 design
		config.width = 480;
		config.height = 720;
		// The game is created in the launcher's constructor, so the instance that resolves
		// platform calls is the one the application runs.
		new LwjglApplication(new DesktopLauncher().game, config);
	}

	/** The game's side of the platform calls, which is its multiplayer manager. */
	private NetworkReceiver receiver() {
		// Throws ClassCastException if another screen is current; MyGdxGame.create sets a
		// GameScreen.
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
		room.leave();
	}

	@Override
	public boolean supportsRealTimeMultiplayer() {
		return true;
	}

	@Override
	public void sendUnreliableMessage(byte[] buf, String receiverId, String roomId) {
		// Reliable and unreliable sends both go to room.send, and receiverId and roomId are not
		// used.
		room.send(buf);
	}

	@Override
	public void sendReliableMessage(byte[] buf, String receiverId, String roomId) {
		room.send(buf);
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
		room.quickMatch();
	}

	@Override
	public void createRoomGPGS() {
		room.create();
	}

	@Override
	public void getInvitationsGPGS() {
		// Invitations are answered by joining the room.
		room.join();
	}

	@Override
	public boolean supportsPurchase() {
		return true;
	}

	@Override
	public void beginPurchase(NetworkReceiver.PURCHASE_PRODUCT product) {
		// The purchase answers at once. Only a true result credits the product's coins through
		// purchaseSuccessful; a false one leaves the coins as they are and shows a toast.
		if (billing.purchase(product)) {
			receiver().purchaseSuccessful(product);
		} else {
			toast("The purchase was not completed.");
		}
	}

	@Override
	public String getScreenshotPath() {
		// A fixed name in the user's home directory, so each screenshot replaces the one before.
		return new File(System.getProperty("user.home"), "flippybird_screenshot.png").getPath();
	}

	@Override
	public void shareScreenshot(File file) {
		share.share(file);
	}
}
