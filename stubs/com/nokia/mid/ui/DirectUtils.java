package com.nokia.mid.ui;

import java.util.WeakHashMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which MicroEmulator does not serve, built on
 * MIDP 2.0 (Image.getRGB, Image.createRGBImage). MIDP mutable images hold no alpha, so the ARGB
 * pixels each image was made with are kept beside it for getPixels. MicroEmulator's Graphics of a
 * mutable image gives that image through getImage, called by name, since the MIDlet class loader
 * holds its own copy of the emulator's interfaces.
 */
public class DirectUtils {

	static final WeakHashMap argbOf = new WeakHashMap();

	/**
	 * Decodes the PNG bytes into a mutable image.
	 */
	public static Image createImage(byte[] data, int offset, int length) {
		Image decoded = Image.createImage(data, offset, length);
		int width = decoded.getWidth();
		int height = decoded.getHeight();
		int[] argb = new int[width * height];
		decoded.getRGB(argb, 0, width, 0, 0, width, height);
		Image image = Image.createImage(width, height);
		image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
		argbOf.put(image, argb);
		return image;
	}

	/**
	 * A mutable image filled with the colour argb.
	 */
	public static Image createImage(int width, int height, int argb) {
		Image image = Image.createImage(width, height);
		Graphics graphics = image.getGraphics();
		graphics.setColor(argb);
		graphics.fillRect(0, 0, width, height);
		int[] pixels = new int[width * height];
		for (int k = 0; k < pixels.length; k++) pixels[k] = argb;
		argbOf.put(image, pixels);
		return image;
	}

	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {

			public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
				Image image;
				try {
					image = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
				} catch (Exception e) {
					throw new IllegalArgumentException("not the Graphics of an image");
				}
				int[] argb = (int[]) argbOf.get(image);
				int rowLength = image.getWidth();
				if (argb == null) {
					argb = new int[rowLength * image.getHeight()];
					image.getRGB(argb, 0, rowLength, 0, 0, rowLength, image.getHeight());
				}
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = argb[(y + row) * rowLength + x + col];
						pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 0xF) << 8 | (p >> 12 & 0xF) << 4 | (p >> 4 & 0xF));
					}
				}
			}

			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
				int rotation = manipulation & ~(8192 | 16384);
				boolean flipX = (manipulation & 8192) != 0;
				boolean flipY = (manipulation & 16384) != 0;
				boolean turned = rotation == 90 || rotation == 270;
				int outWidth = turned ? height : width;
				int outHeight = turned ? width : height;
				int[] argb = new int[outWidth * outHeight];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col] & 0xFFFF;
						int alpha = transparency ? (p >> 12) * 17 : 255;
						int color = alpha << 24 | (p >> 8 & 0xF) * 17 << 16 | (p >> 4 & 0xF) * 17 << 8 | (p & 0xF) * 17;
						int sx = flipX ? width - 1 - col : col;
						int sy = flipY ? height - 1 - row : row;
						int dx = sx;
						int dy = sy;
						// Counter-clockwise turns of the flipped source.
						if (rotation == 90) {
							dx = sy;
							dy = width - 1 - sx;
						} else if (rotation == 180) {
							dx = width - 1 - sx;
							dy = height - 1 - sy;
						} else if (rotation == 270) {
							dx = height - 1 - sy;
							dy = sx;
						}
						argb[dy * outWidth + dx] = color;
					}
				}
				// An image, unlike MicroEmulator's drawRGB, keeps to the translation and the clip.
				graphics.drawImage(Image.createRGBImage(argb, outWidth, outHeight, transparency), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
