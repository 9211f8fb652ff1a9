/*
 * MIDlet entry point. The first startApp creates the MainCanvas, makes it the current display and
 * runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	private Display display = Display.getDisplay(this);
	private MainCanvas view;

	private final void startGame() {
		// The null check stops a second startApp from starting another canvas and thread.
		if (null == view) {
			view = new MainCanvas(this);
			display.setCurrent(view);
			(new Thread(view)).start();
		}
	}

	public final void exitGame() {
		notifyDestroyed();
		view = null;
	}

	public final void destroyApp(boolean unconditional) {
	}

	public final void pauseApp() {
	}

	public final void startApp() {
		startGame();
	}

}
