/*
 * Runs the real DesktopLauncher on the headless backend and checks that taps in the game reach the
 * right service: store coins and ownership, billing, Play Games sign-in and scores, ad timing,
 * screenshot sharing and rating. Each test starts from cleared preferences and a new launcher. A
 * service field is replaced by a Mockito spy when its calls must be verified, which works because
 * the launcher reads the field on each call.
 */
package com.valsavex.flippybird.desktop;

import static com.valsavex.flippybird.HeadlessGame.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.valsavex.flippybird.GameScreen;
import com.valsavex.flippybird.GameScreen.GameState;
import com.valsavex.flippybird.HeadlessGame;
import com.valsavex.flippybird.LevelManager;
import com.valsavex.flippybird.networking.NetworkReceiver.PURCHASE_PRODUCT;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.mockito.InOrder;

public class DesktopLauncherTest {

	private DesktopLauncher launcher;
	private GameScreen screen;

	@Before
	public void startTheLauncher() {
		HeadlessGame.clearPrefs();
		launcher = new DesktopLauncher();
		screen = HeadlessGame.start(launcher.game);
	}

	private Sprite storeButton(String name) throws Exception {
		return HeadlessGame.storeButton(screen, name);
	}

	private void setCoins(int coins) {
		// Flushed, so that a launcher started later in the same test reads the coins back.
		screen.prefs.putInteger("coins", coins);
		screen.prefs.flush();
	}

	private int coins() {
		return screen.prefs.getInteger("coins");
	}

	/** The store button is not drawn on the desktop; it answers where it lies, above the rate button. */
	private void openStore() {
		screen.render(0.016f);
		tap(screen, 1, screen.rateBtnSprite.getHeight() + 1);
		assertEquals(GameState.GAME_STORE, screen.currentState);
		screen.render(0.016f);
	}

	@Test
	public void storeSellsEachItemOnceAndKeepsIt() throws Exception {
		setCoins(35000);
		openStore();
		tap(screen, storeButton("level_underwaterButton"));
		// The underwater level costs 1000 of the 35000 coins and becomes the current level at
		// once.
		assertEquals(34000, coins());
		assertSame(LevelManager.LEVEL.UNDERWATER.getObstacleTexture(), screen.levelManager.getObstacleTexture());
		tap(screen, storeButton("level_snowButton"));
		tap(screen, storeButton("bird_fishButton"));
		tap(screen, storeButton("bird_babyButton"));
		// Snow, fish and baby together cost 32000, leaving 2000.
		assertEquals(2000, coins());

		// Owned: switching back is free
		tap(screen, storeButton("level_underwaterButton"));
		tap(screen, storeButton("bird_fishButton"));
		assertEquals(2000, coins());

		// Kept across starts
		launcher = new DesktopLauncher();
		screen = HeadlessGame.start(launcher.game);
		assertSame(LevelManager.LEVEL.UNDERWATER.getObstacleTexture(), screen.levelManager.getObstacleTexture());
		assertEquals("fish", screen.prefs.getString("saved_bird"));
		assertTrue(screen.currentBirdAnim != screen.birdFlyAnimation);

		// Reset gives back the default level and bird; home goes to the menu
		openStore();
		tap(screen, storeButton("resetButton"));
		assertSame(LevelManager.LEVEL.DEFAULT.getObstacleTexture(), screen.levelManager.getObstacleTexture());
		assertSame(screen.birdFlyAnimation, screen.currentBirdAnim);
		// Reset also stores "none" as the saved bird.
		assertEquals("none", screen.prefs.getString("saved_bird"));
		screen.render(0.016f);
		tap(screen, screen.homeBtnSprite);
		assertEquals(GameState.GAME_START, screen.currentState);
	}

	@Test
	public void tooFewCoinsBuyNothing() throws Exception {
		setCoins(1999);
		openStore();
		tap(screen, storeButton("level_snowButton"));
		tap(screen, storeButton("bird_babyButton"));
		// 1999 coins are too few for either item, so coins, level, bird and the level_snow flag
		// all stay unchanged.
		assertEquals(1999, coins());
		assertSame(LevelManager.LEVEL.DEFAULT.getObstacleTexture(), screen.levelManager.getObstacleTexture());
		assertSame(screen.birdFlyAnimation, screen.currentBirdAnim);
		assertFalse(screen.prefs.getBoolean("level_snow"));
	}

	@Test
	public void coinPackIsNotPaidForByDefault() throws Exception {
		setCoins(10);
		// The spy keeps billing's real answer, which here is unpaid. The purchase is asked for
		// Coins_5000, and the 10 coins stay.
		launcher.billing = spy(launcher.billing);
		openStore();
		tap(screen, storeButton("buyCoinsButton"));
		screen.render(0.016f);
		tap(screen, storeButton("coin_5000Button"));
		verify(launcher.billing).purchase(PURCHASE_PRODUCT.Coins_5000);
		assertEquals(10, coins());
	}

	@Test
	public void paidPurchasesAddEachProductsCoins() {
		// answerPaid(true) makes each purchase succeed. Coins start at 0, so after each product
		// the total equals the running sum of getValue, 66000 over all products.
		launcher.billing.answerPaid(true);
		int expected = 0;
		for (PURCHASE_PRODUCT product : PURCHASE_PRODUCT.values()) {
			launcher.beginPurchase(product);
			expected += product.getValue();
			assertEquals(expected, coins());
		}
		assertEquals(66000, expected);
	}

	@Test
	public void playGamesSignsInThenShowsAndTakesScores() {
		launcher.playGames = spy(launcher.playGames);
		screen.currentState = GameState.GAME_PLAY;
		screen.gameOver();
		// A score of 0 is not submitted at game over.
		verify(launcher.playGames, never()).submitScore(0);
		screen.render(0.016f);

		tap(screen, screen.trophyBtnSprite);
		// The first trophy tap signs in; after that, the second tap shows achievements instead.
		verify(launcher.playGames).signIn();
		tap(screen, screen.trophyBtnSprite);
		verify(launcher.playGames).showAchievements();
		tap(screen, screen.leaderBtnSprite);
		verify(launcher.playGames).showLeaderboard();

		screen.resetGame(GameState.GAME_PLAY);
		screen.score = 12;
		screen.gameOver();
		verify(launcher.playGames).submitScore(12);
		// A score of 12 unlocks this one achievement and neither of the other two checked.
		verify(launcher.playGames).unlockAchievement("CgkIn_P-5OMEEAIQAw");
		verify(launcher.playGames, never()).unlockAchievement("CgkIn_P-5OMEEAIQAg");
		verify(launcher.playGames, never()).unlockAchievement("CgkIn_P-5OMEEAIQBA");
	}

	@Test
	public void bannerOnRestartAndInterstitialLoadedOneGameAhead() {
		launcher.ads = spy(launcher.ads);
		InOrder order = inOrder(launcher.ads);
		// Three rounds of game over then start; each start shows one banner, in order.
		for (int game = 1; game <= 3; game++) {
			screen.currentState = GameState.GAME_PLAY;
			screen.gameOver();
			if (game == 2) {
				// The interstitial is loaded at the second game over, before that round's banner.
				order.verify(launcher.ads).loadInterstitial();
			}
			screen.render(0.016f);
			tap(screen, screen.startBtnSprite);
			order.verify(launcher.ads).showBanner();
		}
		// No banner follows the third. The interstitial is shown once across the three games, and
		// the next threshold falls between 3 and 7.
		order.verify(launcher.ads, never()).showBanner();
		verify(launcher.ads).showInterstitial();
		assertTrue(screen.nextInterstitialThreshold >= 3 && screen.nextInterstitialThreshold <= 7);
	}

	@Test
	public void shareSavesTheFrameAndHandsItOn() {
		launcher.share = spy(launcher.share);
		File file = new File(launcher.getScreenshotPath());
		// The file is deleted first, so a non-empty file proves this tap wrote it.
		file.delete();
		screen.currentState = GameState.GAME_PLAY;
		screen.gameOver();
		screen.render(0.016f);
		// Not drawn on the desktop, the share button answers where it lies, right of the rate button
		tap(screen, screen.rateBtnSprite.getWidth() + 1, 1);
		verify(launcher.share).share(file);
		assertTrue(file.length() > 0);
		// Sharing does not count as rating.
		assertFalse(screen.prefs.getBoolean("rated"));
	}

	@Test
	public void rateStoresRated() {
		screen.render(0.016f);
		// On the menu, a tap at (1, 1) hits the rate button: rated is stored and the menu stays.
		tap(screen, 1, 1);
		assertTrue(screen.prefs.getBoolean("rated"));
		assertEquals(GameState.GAME_START, screen.currentState);
	}
}
