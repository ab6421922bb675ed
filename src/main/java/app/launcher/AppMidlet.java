package app.launcher;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {

	public Display display;
	public MainScreen screen;

	// 1 = created, 2 = started, 0 = destroyed
	public byte state = 1;

	public AppMidlet() {
		display = Display.getDisplay(this);
		// Always true here, since the field initializer sets state to 1 first; the screen and its
		// thread start before startApp is ever called.
		if (state == 1) {
			screen = new MainScreen(this);
			screen.init();
			(new Thread(screen)).start();
		}
	}

	public void startApp() {
		// Only the first start shows the screen; a later startApp after pauseApp does nothing, and
		// nothing here clears paused.
		if (state == 1) {
			display.setCurrent(screen);
			state = 2;
		}
	}

	public void pauseApp() {
		screen.paused = true;
	}

	public void destroyApp(boolean force) {
		state = 0;
	}

}
