package com.valsavex.flippybird;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Rectangle;

import java.lang.reflect.Field;
import java.nio.IntBuffer;

import org.mockito.stubbing.Answer;

/** Starts the game as the launcher does, on the headless backend with GL20 mocked. */
public class HeadlessGame {
	public static final int WIDTH = 480, HEIGHT = 720;

	static {
		new HeadlessApplication(new ApplicationAdapter() {});
		GL20 gl = mock(GL20.class);
		// Report every shader compile and link as successful, so SpriteBatch can be made
		when(gl.glCreateShader(anyInt())).thenReturn(1);
		when(gl.glCreateProgram()).thenReturn(1);
		// A texture with a handle is one that dispose really frees
		when(gl.glGenTexture()).thenReturn(1);
		Answer<Void> success = inv -> {
			((IntBuffer) inv.getArgument(2)).put(0, 1);
			return null;
		};
		doAnswer(success).when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any(IntBuffer.class));
		doAnswer(success).when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any(IntBuffer.class));
		Gdx.gl = gl;
		Gdx.gl20 = gl;
	}

	/** Clears every stored preference, as on a first start. */
	public static void clearPrefs() {
		for (String name : new String[] {"prefs", "levelprefs"}) {
			Gdx.app.getPreferences(name).clear();
			Gdx.app.getPreferences(name).flush();
		}
	}

	/** Creates the game and sizes the window, as LwjglApplication does. */
	public static GameScreen start(MyGdxGame game) {
		game.create();
		game.resize(WIDTH, HEIGHT);
		return (GameScreen) game.getScreen();
	}

	/** One of the store's buttons, which it keeps to itself. */
	public static Sprite storeButton(GameScreen screen, String name) throws Exception {
		Field f = StoreManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Sprite) f.get(screen.storeManager);
	}

	/** Taps the middle of a sprite, in the screen coordinates touchDown gets (Y from the top). */
	public static void tap(GameScreen screen, Sprite sprite) {
		Rectangle r = sprite.getBoundingRectangle();
		tap(screen, r.x + r.width / 2f, r.y + r.height / 2f);
	}

	/** Taps a point given bottom-up, as the sprites are placed. */
	public static void tap(GameScreen screen, float x, float y) {
		screen.touchDown((int) x, (int) (screen.gameHeight - y), 0, 0);
	}
}
