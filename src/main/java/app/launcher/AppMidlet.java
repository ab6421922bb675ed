package app.launcher;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {

	public Display display;
	public GameScreen screen;

	// 1 = created, 2 = started, 0 = destroyed
	public byte state = 1;

	public AppMidlet() {
		display = Display.getDisplay(this);
		// Always true here, since the field initializer sets state to 1 first; the screen and its
		// thread start before startApp is ever called.
		if (state == 1) {
			screen = new GameScreen(this);
			screen.loadResources();
			(new Thread(screen)).start();
		}
	}

	public void startApp() {
		// The first start shows the screen; a later startApp after pauseApp resumes it.
		if (state == 1) {
			display.setCurrent(screen);
			state = 2;
		} else {
			screen.showNotify();
		}
	}

	public void pauseApp() {
		screen.paused = true;
	}

	public void destroyApp(boolean force) {
		state = 0;
	}

}
