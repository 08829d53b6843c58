import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
	public static cMIDlet instance;
	public static TruthOrDareCanvas game;
	private boolean started;

	public cMIDlet() {
		instance = this;

		game = new TruthOrDareCanvas();
	}

	public final void startApp() {
		// Waits for the canvas, which the constructor creates.
		while (game == null) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException interruptedException) {
			}
		}
		// The main loop starts once, when the host has made this MIDlet current, so the game's
		// files can be found.
		if (!started) {
			started = true;
			(new Thread(game)).start();
		}
		game.resumeDisplay();
	}

	public final void pauseApp() {
		game.hideNotify();
	}

	public final void destroyApp(boolean force) {
		// Images are released before the platform is told the MIDlet is destroyed.
		game.releaseImages();
		notifyDestroyed();
	}
}
