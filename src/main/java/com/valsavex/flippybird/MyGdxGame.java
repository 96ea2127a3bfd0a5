package com.valsavex.flippybird;

import com.badlogic.gdx.Game;

/**
 * The application listener every platform starts. It keeps the platform's ActionResolver for the
 * screens and shows the single GameScreen.
 */
public class MyGdxGame extends Game {

	// Platform calls (ads, sign-in, multiplayer, purchases, sharing); may be null
	public ActionResolver actionResolver;

	public MyGdxGame(ActionResolver actionResolver) {
		this.actionResolver = actionResolver;
	}

	@Override
	public void create() {
		// setScreen calls resize(), which runs GameScreen.init()
		setScreen(new GameScreen(this));
	}
}
