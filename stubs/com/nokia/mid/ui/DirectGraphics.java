package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which MicroEmulator does not serve: reads and
 * draws pixels in the 4444 ARGB format (one short a pixel). DirectUtils.getDirectGraphics gives
 * the implementation.
 */
public interface DirectGraphics {

	/**
	 * Copies the area x, y, width, height of the image behind this Graphics into pixels.
	 */
	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

	/**
	 * Draws width by height pixels at x, y. manipulation is the sum of a flip (8192 horizontal,
	 * 16384 vertical) and a counter-clockwise rotation (0, 90, 180 or 270); the flip comes first.
	 * With transparency false the alpha nibble is ignored.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
