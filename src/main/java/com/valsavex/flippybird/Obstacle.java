/*
 * Holds one obstacle's mutable state as public fields with no logic: sprites, sizes, world x,
 * timer and scored flag.
 */
package com.valsavex.flippybird;

import com.badlogic.gdx.graphics.g2d.Sprite;

public class Obstacle {
	public float stateTime = 0;
	public int openingHeight;
	public int height;
	public boolean scored = false;
	public Sprite bottomSprite;
	public Sprite topSprite;
	public Sprite coinSprite;
	public int worldX;
}
