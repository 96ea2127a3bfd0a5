/*
 * Drives GameScreen through HeadlessGame with a null ActionResolver, so every path tested here
 * must run without a platform. The tests set fields such as currentState, score and the bird's Y
 * directly, render single short frames and tap sprites. They then check the state machine,
 * scoring, saved preferences, medal drawing, texture bookkeeping and level persistence.
 * Preferences are cleared before each test, so each one begins as a first start.
 */
package com.valsavex.flippybird;

import static com.valsavex.flippybird.HeadlessGame.start;
import static com.valsavex.flippybird.HeadlessGame.storeButton;
import static com.valsavex.flippybird.HeadlessGame.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotSame;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.valsavex.flippybird.GameScreen.GameState;

import org.junit.Before;
import org.junit.Test;

public class GameScreenTest {

	@Before
	public void firstStart() {
		HeadlessGame.clearPrefs();
	}

	@Test
	public void startShowsTheScrollingMenu() {
		GameScreen screen = start(new MyGdxGame(null));
		assertEquals(GameState.GAME_START, screen.currentState);
		// The floor's U texture coordinate must change after one frame, which shows the floor
		// scrolls on the menu.
		float u = screen.levelManager.getFloorSprite().getU();
		screen.render(0.1f);
		assertNotEquals(u, screen.levelManager.getFloorSprite().getU(), 0f);
		// The logo bobs with the bird
		assertEquals(screen.currentBirdSprite.getY() + screen.logoBirdDelta, screen.logoSprite.getY(), 0.01f);
	}

	@Test
	public void playFlapsScoresAndEndsOnAPipe() {
		GameScreen screen = start(new MyGdxGame(null));
		screen.render(0.016f);
		tap(screen, screen.startBtnSprite);
		assertEquals(GameState.GAME_TAP_TO_START, screen.currentState);
		// Any tap on the tap-to-start screen begins play with a first flap, so the velocity is
		// FLAP scaled by flapModFactor.
		tap(screen, 10, 10);
		assertEquals(GameState.GAME_PLAY, screen.currentState);
		assertEquals(GameScreen.FLAP * screen.flapModFactor, screen.birdYVelocity, 0.01);

		// Obstacles come while flying
		for (int i = 0; i < 40 && screen.obstacleList.isEmpty(); i++) {
			// Up to 40 frames of 0.05 s, about 2 s of flight, flapping each frame to stay up,
			// until the first obstacle appears.
			tap(screen, 10, 10);
			screen.render(0.05f);
		}
		assertEquals(GameState.GAME_PLAY, screen.currentState);
		Obstacle ob = screen.obstacleList.get(0);
		// The top pipe's lower edge less 10 must still lie above the bottom pipe's upper edge plus
		// 10, so the gap is more than 20 units.
		int top = (int) (ob.topSprite.getY() - 10);
		int bottom = (int) (ob.bottomSprite.getY() + ob.bottomSprite.getHeight() + 10);
		assertTrue("opening between the pipes", top > bottom);

		// Passing it scores once
		float dx = ob.bottomSprite.getX() - screen.currentBirdSprite.getX() + 1;
		// dx is the distance from the bird's X to the pipe's left edge, plus 1, so shifting by it
		// carries the pipe just past the bird. The second call, with 0, checks that the pass is
		// not counted twice.
		screen.updateObstacles(dx);
		screen.updateObstacles(0);
		assertEquals(Integer.valueOf(1), screen.score);
		assertTrue(ob.scored);

		// A pipe ends the run
		screen.currentBirdSprite.setY(ob.bottomSprite.getY() + 20);
		// The bird is set 20 units above the bottom pipe's base, inside the pipe. With no velocity
		// and a 0.001 s frame it stays there, so the collision alone ends the run.
		screen.birdYVelocity = 0.0;
		screen.render(0.001f);
		assertEquals(GameState.GAME_OVER, screen.currentState);
	}

	@Test
	public void floorAndLeavingTheScreenEndTheRun() {
		GameScreen screen = start(new MyGdxGame(null));
		screen.currentState = GameState.GAME_PLAY;
		screen.birdYVelocity = 0.0;
		// A bird fully below the screen, 5 units more than its own height under zero, ends the
		// run.
		screen.currentBirdSprite.setY(-screen.currentBirdSprite.getHeight() - 5);
		screen.render(0.001f);
		assertEquals(GameState.GAME_OVER, screen.currentState);

		screen.resetGame(GameState.GAME_PLAY);
		screen.generateObstacle();
		// After a reset, a bird at half the floor's height is inside the floor, which also ends
		// the run.
		screen.currentBirdSprite.setY(screen.levelManager.getFloorSprite().getHeight() / 2f);
		screen.render(0.001f);
		assertEquals(GameState.GAME_OVER, screen.currentState);
	}

	@Test
	public void gameOverKeepsBestAndAddsCoins() {
		GameScreen screen = start(new MyGdxGame(null));
		screen.currentState = GameState.GAME_PLAY;
		screen.score = 12;
		// On a first start, a score of 12 becomes both the best and the coin total.
		screen.gameOver();
		assertEquals(12, screen.prefs.getInteger("best"));
		assertEquals(12, screen.prefs.getInteger("coins"));
		assertTrue(screen.isBestScore);

		// Start plays again
		tap(screen, screen.startBtnSprite);
		assertEquals(GameState.GAME_PLAY, screen.currentState);
		assertEquals(Integer.valueOf(0), screen.score);

		// A lower score keeps the best, the coins add up, and both survive a new start
		screen.score = 3;
		// 3 is below the best of 12, so best stays 12 while coins grow to 12 + 3 = 15. The new
		// start then reads both back from preferences.
		screen.gameOver();
		screen = start(new MyGdxGame(null));
		assertEquals(12, screen.prefs.getInteger("best"));
		assertEquals(15, screen.prefs.getInteger("coins"));
	}

	@Test
	public void medalsFollowTheScore() {
		GameScreen screen = start(new MyGdxGame(null));
		int[] scores = {0, 1, 10, 50};
		// Scores 0, 1, 10 and 50 expect no medal, then the regions at [0][3], [1][3] and [1][0].
		TextureRegion[] medals = {null, screen.medalTextureRegions[0][3], screen.medalTextureRegions[1][3],
				screen.medalTextureRegions[1][0]};
		for (int i = 0; i < scores.length; i++) {
			screen.score = scores[i];
			screen.currentState = GameState.GAME_OVER;
			// A new mock for each score keeps draw counts from carrying over. Each medal region
			// must be drawn once when expected and never otherwise; with score 0 none is drawn.
			SpriteBatch batch = mock(SpriteBatch.class);
			screen.batch = batch;
			screen.render(0.016f);
			for (TextureRegion[] row : screen.medalTextureRegions) {
				for (TextureRegion medal : row) {
					verify(batch, medal == medals[i] ? times(1) : never())
							.draw(same(medal), anyFloat(), anyFloat(), anyFloat(), anyFloat());
				}
			}
		}
	}

	@Test
	public void homeGoesBackToTheMenu() {
		GameScreen screen = start(new MyGdxGame(null));
		screen.currentState = GameState.GAME_PLAY;
		screen.gameOver();
		screen.render(0.016f);
		tap(screen, screen.homeBtnSprite);
		assertEquals(GameState.GAME_START, screen.currentState);
		assertTrue(screen.obstacleList.isEmpty());
	}

	@Test
	public void afterRatingHomeTakesTheRateButtonsPlace() {
		// On a phone, where the rate button is drawn
		Application app = Gdx.app;
		Net net = Gdx.net;
		// A spied app reports Android, so the rate button is drawn, and a mocked Net records
		// openURI instead of opening anything. Both statics are shared by every test, so they are
		// restored in finally.
		Gdx.app = spy(app);
		when(Gdx.app.getType()).thenReturn(ApplicationType.Android);
		Gdx.net = mock(Net.class);
		try {
			GameScreen screen = start(new MyGdxGame(null));
			screen.currentState = GameState.GAME_PLAY;
			screen.gameOver();
			screen.render(0.016f);
			tap(screen, screen.rateBtnSprite);
			verify(Gdx.net).openURI(screen.ANDROID_RATE_URL);

			tap(screen, screen.startBtnSprite);
			screen.gameOver();
			screen.render(0.016f);
			tap(screen, screen.homeBtnSprite);
			assertEquals(GameState.GAME_START, screen.currentState);
			// openURI ran once in all, so the tap on home after rating did not rate again.
			verify(Gdx.net, times(1)).openURI(anyString());
		} finally {
			Gdx.app = app;
			Gdx.net = net;
		}
	}

	@Test
	public void storeNeedsNoPlatform() throws Exception {
		Gdx.app.getPreferences("prefs").putString("saved_bird", "fish");
		GameScreen screen = start(new MyGdxGame(null));
		// The saved bird stored before start is restored, so the current animation is not the
		// default one.
		assertNotSame(screen.birdFlyAnimation, screen.currentBirdAnim);

		screen.currentState = GameState.GAME_STORE;
		screen.render(0.016f);
		tap(screen, storeButton(screen, "buyCoinsButton"));
		screen.render(0.016f);
		tap(screen, storeButton(screen, "coin_1000Button"));
		// With no ActionResolver, tapping a coin pack neither fails nor adds coins.
		assertEquals(0, screen.prefs.getInteger("coins"));
	}

	@Test
	public void resizeFreesWhatItRebuilds() {
		GameScreen screen = start(new MyGdxGame(null));
		screen.resize(HeadlessGame.WIDTH, HeadlessGame.HEIGHT);
		int textures = Texture.getNumManagedTextures();
		screen.resize(HeadlessGame.WIDTH, HeadlessGame.HEIGHT);
		// A further resize must leave the managed texture count unchanged, so textures that resize
		// rebuilds are not left behind.
		assertEquals(textures, Texture.getNumManagedTextures());
	}

	@Test
	public void getNumberIndexPutsZeroLast() {
		GameScreen screen = start(new MyGdxGame(null));
		// Digit images run 1 to 9 and then 0: '1' maps to 0, '9' to 8 and '0' to 9, and any other
		// character maps to 0.
		assertEquals(Integer.valueOf(0), screen.getNumberIndex('1'));
		assertEquals(Integer.valueOf(8), screen.getNumberIndex('9'));
		assertEquals(Integer.valueOf(9), screen.getNumberIndex('0'));
		assertEquals(Integer.valueOf(0), screen.getNumberIndex('-'));
	}

	@Test
	public void savedLevelIsRestoredAndUnknownFallsBack() {
		GameScreen screen = start(new MyGdxGame(null));
		screen.levelManager.changeLevel(LevelManager.LEVEL.SNOW);
		// Choosing it again keeps the textures it loaded
		Texture snow = screen.levelManager.getObstacleTexture();
		screen.levelManager.changeLevel(LevelManager.LEVEL.SNOW);
		assertSame(snow, screen.levelManager.getObstacleTexture());
		screen = start(new MyGdxGame(null));
		// A new start restores the saved level from the level preferences.
		assertSame(LevelManager.LEVEL.SNOW.getObstacleTexture(), screen.levelManager.getObstacleTexture());

		Gdx.app.getPreferences("levelprefs").putString("level name", "castle");
		screen = start(new MyGdxGame(null));
		assertSame(LevelManager.LEVEL.DEFAULT.getObstacleTexture(), screen.levelManager.getObstacleTexture());
	}
}
