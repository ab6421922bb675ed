package app.launcher;

import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts AppMidlet in MicroEmulator's headless runner and drives its GameScreen. */
public class Game {

	/**
	 * The negative codes are the device's arrow, fire and soft keys. STAR, HASH and USE are the
	 * characters '*', '#' and '0'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, ENTER = -5, SOFT = -6, STAR = 42, HASH = 35, USE = '0';

	public final AppMidlet midlet;
	public final GameScreen screen;
	Thread runThread;

	/** rms is "memory" for a fresh store, or "file" for the store kept between starts. */
	public Game(String rms) {
		Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "app.launcher.AppMidlet"});
		midlet = (AppMidlet) MIDletBridge.getCurrentMIDlet();
		screen = midlet.screen;
		// Finds the thread that has GameScreen.run on its stack, so destroyed() can wait for it to
		// end. It stays null if no such thread is found.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().equals(GameScreen.class.getName()) && frame.getMethodName().equals("run")) {
					runThread = thread;
				}
			}
		}
	}

	public Game() {
		this("memory");
	}

	public interface Check {
		boolean holds();
	}

	/** Waits up to about the given number of frames for the check to hold. */
	public void waitFor(String what, int frames, Check check) throws InterruptedException {
		// About 70 ms per frame plus 2 s of slack: 200 frames give 16 s.
		long end = System.currentTimeMillis() + frames * 70L + 2000;
		while (!check.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}

	/** Waits for n painted frames; framesOnScreen starts again at each screen change. */
	public void frames(final int n) throws InterruptedException {
		waitFor(n + " frames", n, new Check() {
			// Counts changes of framesOnScreen, not its value, because it restarts at each screen
			// change. Several frames painted between two polls count as one.
			int seen = screen.framesOnScreen, count = 0;

			public boolean holds() {
				if (screen.framesOnScreen != seen) {
					seen = screen.framesOnScreen;
					count++;
				}
				return count >= n;
			}
		});
	}

	/** Presses and releases a key as the device sends it, a few frames apart. */
	public void press(int keyCode) throws InterruptedException {
		screen.keyPressed(keyCode);
		// The two frames let at least one frame see the key down before it is released.
		frames(2);
		screen.keyReleased(keyCode);
		frames(2);
	}

	/** Holds a key down for the given number of frames. */
	public void hold(int keyCode, int n) throws InterruptedException {
		screen.keyPressed(keyCode);
		frames(n);
		screen.keyReleased(keyCode);
		frames(2);
	}

	/** Waits until the given screen has slid in and takes keys. */
	public void reach(final int screenId) throws InterruptedException {
		waitFor("screen " + screenId, 400, new Check() {
			public boolean holds() {
				// Current and next screen equal means no slide is running, and phase 1 means keys
				// are taken.
				return screen.currentScreen == screenId && screen.nextScreen == screenId && screen.screenPhase == 1;
			}
		});
	}

	/** From a first start: the language, the sound question (On) and the title. */
	public void toMainMenu() throws InterruptedException {
		reach(10);
		press(ENTER);
		reach(17);
		press(ENTER);
		reach(2);
		press(ENTER);
		reach(3);
	}

	/** Waits until play runs, past the area loading. */
	public void inPlay() throws InterruptedException {
		waitFor("play", 400, new Check() {
			public boolean holds() {
				// areaLoadStep -1 means loading is done. The frameCounter check lets a few play
				// frames run first.
				return screen.currentScreen == 0 && screen.areaLoadStep == -1 && screen.frameCounter > 2;
			}
		});
	}

	/** From the main menu: Play, the first slot, its name accepted, and a new game. */
	public void newGame() throws InterruptedException {
		press(ENTER);
		reach(11);
		press(ENTER);
		reach(13);
		press(ENTER);
		inPlay();
	}

	/** From the slot list: the first slot given the nine ints of a saved game, and Continue. */
	public void continueSlot(int... slot) throws InterruptedException {
		for (int i = 0; i < 9; i++) {
			// Int i goes to bytes 17 + 4i, so the nine ints fill bytes 17 to 52. The area is at
			// 17.
			GameScreen.writeInt(slot[i], screen.recordBytes, 17 + 4 * i);
		}
		press(ENTER);
		reach(12);
		press(ENTER);
		inPlay();
	}

	/** From the start point: past the health pickup to the lever, and use it. */
	public void pullTheLever() throws Exception {
		hold(RIGHT, 28);
		hold(DOWN, 30);
		press(USE);
	}

	/** Through the opened door into the lower room. */
	public void goDownThroughTheDoor() throws Exception {
		waitFor("the door gone", 100, new Check() {
			public boolean holds() {
				return (screen.objectFlags[4] & 1) != 0;
			}
		});
		hold(LEFT, 12);
		hold(DOWN, 54);
	}

	public byte[] record() {
		return GameScreen.readRecord("S", 0);
	}

	/** Ends the run loop and waits until it has destroyed the MIDlet and MicroEmulator's launcher runs. */
	public void stop() throws InterruptedException {
		// State 0 makes the run loop end and destroy the MIDlet.
		midlet.state = 0;
		destroyed();
	}

	public void destroyed() throws InterruptedException {
		waitFor("the MIDlet destroyed", 50, new Check() {
			public boolean holds() {
				// Both must hold: the bridge has moved off this MIDlet and the run thread has
				// ended.
				return MIDletBridge.getCurrentMIDlet() != midlet && !runThread.isAlive();
			}
		});
	}
}
