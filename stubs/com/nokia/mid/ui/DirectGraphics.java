/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the drawImage that
 * GameData calls, done with MIDP 2.0 drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Draws the whole image at (x, y) with the given anchor. manipulation FLIP_HORIZONTAL mirrors it
	 * left to right; 0 draws it as it is.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
				manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
	}
}
