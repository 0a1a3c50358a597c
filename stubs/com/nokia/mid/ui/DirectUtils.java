/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only getDirectGraphics,
 * which GameCanvas.paint calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(Graphics graphics) {
		return new DirectGraphics(graphics);
	}
}
