/*
 * Shows a live camera preview inside a rectangle of the screen and lets the player capture a small
 * picture from it. start() checks snapshot support and opens the capture player with direct video
 * over this canvas. It then paints the game's widgets into the off-screen image images[127] and
 * makes this canvas current. paint() redraws that saved image only around the video rectangle and
 * adds a status bar. keyPressed() either stores a snapshot in images[140] or cancels, forwarding
 * the key and handing the display back through returnToParent(); stopCapture() must still be
 * called to close the player.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraPreview extends Canvas {
	private VideoControl videoControl;
	private Player player;
	/**
	 * Encoded bytes of the last snapshot; null when none was taken or the capture failed.
	 */
	private byte[] snapshot;
	/**
	 * Set once in the constructor; when false, start() does nothing and returns false.
	 */
	private boolean snapshotSupported;
	private Rect layout;
	private Canvas parentCanvas;
	private Image scaledFrame = null;
	/**
	 * True while the screen is being drawn or the display is being handed back; keyPressed ignores
	 * every key while it is set.
	 */
	private boolean painting = false;

	public CameraPreview(Rect layout, Canvas parentCanvas) {
		this.layout = new Rect(layout);
		this.parentCanvas = parentCanvas;
		setFullScreenMode(true);
		String encodings;
		// A non-empty video.snapshot.encodings property is taken to mean the device can return
		// snapshots; an absent or empty one disables the camera screen.
		if ((encodings = System.getProperty("video.snapshot.encodings")) != null && encodings.length() > 0) {
			snapshotSupported = true;
			return;
		}
		snapshotSupported = false;
	}

	private final boolean startCapture() {
		try {
			player = Manager.createPlayer("capture://video");
			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");

			// Direct video draws onto this canvas itself, which is why paint() leaves the layout
			// rectangle untouched.
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

			try {
				videoControl.setDisplayLocation(layout.x, layout.y);
				videoControl.setDisplaySize(layout.width, layout.height);
			} catch (Exception e1) {
				videoControl.setDisplayFullScreen(true);
			}

			videoControl.setVisible(true);
			return true;
		} catch (MediaException mediaException) {
		} catch (IOException io) {
		} catch (Exception e1) {
			return false;
		}
		// Every failure, including a null VideoControl caught as a general exception, ends with
		// false, so start() shows error text 142.
		return false;
	}

	public final boolean start() {
		if (snapshotSupported) {
			if (startCapture()) {
				try {
					// Keys are ignored until the background is saved and this canvas is current.
					painting = true;
					// Marks the whole screen dirty so paintWidgets redraws everything into
					// images[127], which paint() then copies around the video.
					TruthOrDareCanvas.dirtyRect.union(TruthOrDareCanvas.fullScreenRect);
					TruthOrDareCanvas.paintWidgets(TruthOrDareCanvas.images[127].getGraphics());
					player.start();

					Display.getDisplay(cMIDlet.instance).setCurrent(this);

					painting = false;

					// repaint plus serviceRepaints forces the first surround to be drawn before
					// start() returns.
					repaint();
					serviceRepaints();
					return true;
				} catch (MediaException ex) {
					showError(143);
					return false;
				}
			}
			// Reached when the player could not be created or realized; text 143 is used instead
			// when only starting playback fails.
			TruthOrDareCanvas.dirtyRect.union(TruthOrDareCanvas.fullScreenRect);
			showError(142);
		}
		return false;
	}

	public final void showError(int errorStringId) {
		Widget item;
		// The widget with id 2255 is updated only if it exists; the text pair is changed either
		// way.
		if ((item = TruthOrDareCanvas.findWidget(2255)) != null) {
			item.loadText(errorStringId);
			TruthOrDareCanvas.dirtyRect.union(item);
		}
		TruthOrDareCanvas.setTextPair(-1, 35);
	}

	public final void returnToParent() {
		// Left set so no further key reaches this canvas after it gives up the display; start()
		// and paint() clear it again.
		painting = true;

		// Hides the video overlay but leaves the player open; stopCapture() releases it.
		videoControl.setVisible(false);

		TruthOrDareCanvas.appState = 0;
		Display.getDisplay(cMIDlet.instance).setCurrent(parentCanvas);
	}

	public final void stopCapture() {
		// Can be called repeatedly, since later calls find player null and only clear the fields
		// again.
		if (player != null) {
			player.close();
		}
		player = null;
		videoControl = null;
	}

	public final byte[] takeSnapshot() {
		snapshot = null;
		try {
			try {
				// Asks for a 64x48 snapshot first; if the device rejects those parameters, a
				// second request passes null for the default format.
				snapshot = videoControl.getSnapshot("width=64&height=48");
			} catch (MediaException e1) {
				snapshot = videoControl.getSnapshot(null);
			}
		} catch (Exception e1) {
		}
		// Null when both requests fail or videoControl is null, since every exception is
		// swallowed.
		return snapshot;
	}

	/**
	 * Returns an immutable copy of source scaled to targetWidth with the same aspect ratio: a
	 * 160x120 source at width 64 gives 64x48.
	 */
	private final Image scaleImage(Image source, int targetWidth) {
		int sourceWidth, sourceHeight;
		int scaledWidth = targetWidth;
		sourceWidth = source.getWidth();
		sourceHeight = source.getHeight();
		int scaledHeight = scaledWidth * sourceHeight / sourceWidth;
		Image scaled;
		Graphics g = (scaled = Image.createImage(scaledWidth, scaledHeight)).getGraphics();
		// Nearest-neighbour scaling, one clipped pixel at a time
		for (int y = 0; y < scaledHeight; y++) {
			for (int x = 0; x < scaledWidth; x++) {
				int deltaX, deltaY;
				g.setClip(x, y, 1, 1);
				// Drawing the whole source shifted through a 1x1 clip makes destination pixel x
				// show source pixel x*sourceWidth/scaledWidth; with widths 160 and 64, x=10 gives
				// deltaX=10-25=-15, so source pixel 25 lands at 10.
				deltaX = x - x * sourceWidth / scaledWidth;
				deltaY = y - y * sourceHeight / scaledHeight;
				g.drawImage(source, deltaX, deltaY, Graphics.TOP | Graphics.LEFT);
			}
		}
		return Image.createImage(scaled);
	}

	// Redraws the saved screen around the video area
	public final void paint(Graphics g) {
		painting = true;
		// The four bands above, left of, right of and below layout cover a 176x208 screen except
		// the video rectangle, so the saved image never paints over the live preview.
		TruthOrDareCanvas.dirtyRect.setBounds(0, 0, 176, layout.y);
		TruthOrDareCanvas.dirtyRect.setClip(g);
		g.drawImage(TruthOrDareCanvas.images[127], 0, 0, Graphics.TOP | Graphics.LEFT);
		TruthOrDareCanvas.dirtyRect.setBounds(0, layout.y, layout.x, layout.height);
		TruthOrDareCanvas.dirtyRect.setClip(g);
		g.drawImage(TruthOrDareCanvas.images[127], 0, 0, Graphics.TOP | Graphics.LEFT);
		TruthOrDareCanvas.dirtyRect.setBounds(layout.getRight(), layout.y, 176 - layout.getRight(), layout.height);
		TruthOrDareCanvas.dirtyRect.setClip(g);
		g.drawImage(TruthOrDareCanvas.images[127], 0, 0, Graphics.TOP | Graphics.LEFT);
		TruthOrDareCanvas.dirtyRect.setBounds(0, layout.getBottom(), 176, 208 - layout.getBottom());
		TruthOrDareCanvas.dirtyRect.setClip(g);
		g.drawImage(TruthOrDareCanvas.images[127], 0, 0, Graphics.TOP | Graphics.LEFT);
		drawStatusBar(g);
		painting = false;
	}

	private final void drawStatusBar(Graphics g) {
		int startX;
		// The status bar occupies the bottom 13 pixels, y 195 to 207, and is cleared to black
		// before the labels are drawn.
		g.setClip(0, 195, 176, 13);
		g.setColor(0);
		g.fillRect(0, 195, 176, 13);
		byte[] left;
		if ((left = TruthOrDareCanvas.leftText) != null) {
			TruthOrDareCanvas.drawText(left, 0, left.length, 3, 195, g, 54);
		}
		byte[] center;
		if ((center = TruthOrDareCanvas.centerText) != null) {
			// Subtraction binds before the shift, so this centres the label: a width of 50 gives
			// (176-50)>>1 = 63.
			startX = 176 - TruthOrDareCanvas.textWidthDefault(center, 54) >> 1;
			TruthOrDareCanvas.drawText(center, 0, center.length, startX, 195, g, 54);
		}
		byte[] right;
		if ((right = TruthOrDareCanvas.rightText) != null) {
			int width = TruthOrDareCanvas.textWidthDefault(right, 54);
			// The right label is right-aligned with a 3-pixel margin, mirroring the left label at
			// x=3.
			startX = 176 - width - 3;
			TruthOrDareCanvas.drawText(right, 0, right.length, startX, 195, g, 54);
		}
	}

	public final void keyPressed(int keyCode) {
		if (painting) {
			return;
		}
		// Each branch acts only when its matching status-bar label is set, so a key whose label is
		// empty does nothing.
		if (TruthOrDareCanvas.keyToCode(keyCode) == 16) {
			if (TruthOrDareCanvas.leftText != null) {
				return;
			}
		} else if (TruthOrDareCanvas.keyToCode(keyCode) == 18) {
			if (TruthOrDareCanvas.centerText != null) {
				if (takeSnapshot() == null) return;
				scaledFrame = Image.createImage(snapshot, 0, snapshot.length);
				// Slot 140 of the shared image table receives the picture, narrowed to 64 pixels
				// wide if the snapshot is wider.
				TruthOrDareCanvas.snapshotSlot = 140;
				if (scaledFrame.getWidth() > 64) {
					TruthOrDareCanvas.images[TruthOrDareCanvas.snapshotSlot] = scaleImage(scaledFrame, 64);
				} else {
					TruthOrDareCanvas.images[TruthOrDareCanvas.snapshotSlot] = scaledFrame;
				}
				// Forwards the key to the main canvas before handing the display back.
				TruthOrDareCanvas.sendKey(18);
				returnToParent();
				return;
			}
		} else if (TruthOrDareCanvas.keyToCode(keyCode) == 17) {
			if (TruthOrDareCanvas.rightText != null) {
				TruthOrDareCanvas.sendKey(17);
				returnToParent();
				return;
			}
		}
	}
}
