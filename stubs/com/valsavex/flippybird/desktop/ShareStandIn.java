/*
 * Stand-in for the platform's share sheet, which the desktop doesn't have: it prints the path and
 * size of the file it was handed.
 */
package com.valsavex.flippybird.desktop;

import com.badlogic.gdx.Gdx;

import java.io.File;

public class ShareStandIn {
	public void share(File file) {
		Gdx.app.log("Share", file.getAbsolutePath() + " (" + file.length() + " bytes)");
	}
}
