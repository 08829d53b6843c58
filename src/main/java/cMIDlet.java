import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
	public static cMIDlet instance;
	public static TruthOrDareCanvas game;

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
