package com.valsavex.flippybird;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;

import java.io.File;

/** Saves the current frame as a PNG for sharing. */
public class ScreenshotFactory {

	/** Reads the frame buffer, writes it to actionResolver.getScreenshotPath() and returns that file. */
	public static File saveScreenshot(ActionResolver actionResolver) {
		int width = Gdx.graphics.getWidth();
		int height = Gdx.graphics.getHeight();
		// Flipped, since the frame buffer's first row is the bottom of the screen
		byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, width, height, true);

		Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);

		File file = new File(actionResolver.getScreenshotPath());
		PixmapIO.writePNG(Gdx.files.absolute(file.getAbsolutePath()), pixmap);
		pixmap.dispose();
		return file;
	}
}
