package app.launcher;

import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts AppMidlet in MicroEmulator's headless runner and drives its GameScreen. */
public class Game {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, ENTER = -5, SOFT = -6;

	public final AppMidlet midlet;
	public final GameScreen screen;

	public Game() {
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "app.launcher.AppMidlet"});
		midlet = (AppMidlet) MIDletBridge.getCurrentMIDlet();
		screen = midlet.screen;
	}

	public interface Check {
		boolean holds();
	}

	/** Waits up to the given frames (of frameTime ms) for the check to hold. */
	public void waitFor(String what, int frames, Check check) throws InterruptedException {
		long end = System.currentTimeMillis() + frames * 60L + 2000;
		while (!check.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	public void frames(int n) throws InterruptedException {
		final int until = screen.frameCounter2 + n;
		waitFor(n + " frames", n, new Check() {
			public boolean holds() {
				return screen.frameCounter2 >= until;
			}
		});
	}

	/** Presses and releases a key as the device sends it, a few frames apart. */
	public void press(int keyCode) throws InterruptedException {
		screen.keyPressed(keyCode);
		frames(2);
		screen.keyReleased(keyCode);
		frames(2);
	}

	/** Waits until the given screen has slid in and takes keys. */
	public void reach(final int screenId) throws InterruptedException {
		waitFor("screen " + screenId, 400, new Check() {
			public boolean holds() {
				return screen.difficultyLevel == screenId && screen.initFlag == screenId && screen.animState2 == 1;
			}
		});
	}

	public byte[] record() throws Exception {
		return GameScreen.readRecord("S", 0);
	}

	public void stop() {
		midlet.state = 0;
	}
}
