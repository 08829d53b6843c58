import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
	public static cMIDlet instance;
	public static GameCanvas game;

	public cMIDlet() {
		instance = this;

		game = new GameCanvas();
	}

	public final void startApp() {
		// Waits for the canvas, which the constructor creates.
		while (game == null) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException interruptedException) {
			}
		}
		game.resume();
	}

	public final void pauseApp() {
		game.suspend();
	}

	public final void destroyApp(boolean force) {
		// Images are released before the platform is told the MIDlet is destroyed.
		game.releaseImages();
		notifyDestroyed();
	}
}
