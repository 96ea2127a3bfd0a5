package com.valsavex.flippybird.desktop;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.valsavex.flippybird.MyGdxGame;

/** Starts the game in a desktop window. */
public class DesktopLauncher {
	public static void main(String[] arg) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = "Flippy Bird";
		// The 2:3 shape of the 640x960 design
		config.width = 480;
		config.height = 720;
		new LwjglApplication(new MyGdxGame(null), config);
	}
}
