package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for com.nokia.mid.ui.FullCanvas of the Nokia UI API, which no registry serves: a Canvas
 * that covers the whole screen, soft key areas included. Only what GameCanvas3 uses. The game
 * jar leaves it out; on the class path it makes the emulator a Nokia device.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Commands are still accepted here, unlike Nokia's FullCanvas, whose addCommand throws
	 * IllegalStateException.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
