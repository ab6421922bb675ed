/*
 * Walks the menu screens by their ids and checks the focus, the loaded texts and the saved
 * settings on each. Game.reach waits for a screen to finish sliding in before any key is sent.
 * Pause and resume tests check that the current screen counts its frames again from the start.
 */
package app.launcher;

import static app.launcher.Game.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class ScreensTest {

	Game game = new Game();
	GameScreen screen = game.screen;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	@Test
	public void firstStartGoesThroughLanguageSoundAndTitleToTheMainMenu() throws Exception {
		game.reach(10);
		// Back is ignored on the first-start language list.
		game.press(SOFT);
		game.frames(5);
		assertEquals(10, screen.nextScreen);
		game.press(ENTER);
		game.reach(17);
		// The sound question opens with its focus on index 2, which ENTER takes as On.
		assertEquals(2, screen.focusIndex);
		game.press(ENTER);
		game.reach(2);
		game.frames(2);
		assertEquals("Press 5", screen.title.toString());
		assertEquals("the title music was started", 1, screen.playSoundCalled);
		game.press(ENTER);
		game.reach(3);
		// Record byte 5 is 1 after On and 0 after UP on the options sound list. Byte 6 is the
		// language index, 0 for the first.
		assertEquals(1, game.record()[5]);
		assertEquals(0, game.record()[6]);
	}

	@Test
	public void helpOpensATopicPageAndBackReturns() throws Exception {
		game.toMainMenu();
		game.press(DOWN);
		game.press(ENTER);
		game.reach(5);
		game.press(DOWN);
		game.press(ENTER);
		game.reach(6);
		assertEquals(7, screen.infoTable);
		game.press(SOFT);
		game.reach(5);
		game.press(SOFT);
		game.reach(3);
	}

	@Test
	public void optionsSetLanguageAndSoundAndShowAbout() throws Exception {
		game.toMainMenu();
		game.press(DOWN);
		game.press(DOWN);
		game.press(ENTER);
		// Options is screen 7, and its first item opens the language list, screen 10. The third
		// language there is index 2.
		game.reach(7);
		game.press(ENTER);
		game.reach(10);
		game.press(DOWN);
		game.press(DOWN);
		game.press(ENTER);
		game.reach(7);
		assertEquals("texts loaded in the chosen language", 2, screen.loadedLanguage);
		assertEquals("Language", screen.getText(65540).toString());
		assertEquals(2, game.record()[6]);
		game.press(DOWN);
		game.press(ENTER);
		game.reach(9);
		// The sound list, screen 9, opens with its focus on the current setting.
		assertEquals("focus on the current setting", 1, screen.focusIndex);
		game.press(UP);
		game.press(ENTER);
		game.reach(7);
		assertEquals(0, game.record()[5]);
		game.press(DOWN);
		game.press(ENTER);
		game.reach(4);
		game.press(SOFT);
		game.reach(7);
	}

	@Test
	public void exitAsksAndYesEndsTheMidlet() throws Exception {
		game.toMainMenu();
		game.press(UP);
		game.press(ENTER);
		// SOFT leaves the exit question, and ENTER from the menu asks again.
		game.reach(12);
		game.press(SOFT);
		game.reach(3);
		game.press(ENTER);
		game.reach(12);
		game.press(DOWN);
		// Only a key press is sent, because press would wait for frames after it and none come
		// once the MIDlet is destroyed.
		screen.keyPressed(ENTER);
		game.destroyed();
		assertEquals(0, game.midlet.state);
	}

	/** Waits until the current screen has started again from its first frame and takes keys. */
	void restarted(final int frame) throws Exception {
		game.waitFor("a restart", 10, new Check() {
			public boolean holds() {
				return screen.framesOnScreen < frame;
			}
		});
		game.frames(2);
		game.reach(3);
	}

	@Test
	public void pauseAndResumeRestartTheCurrentScreen() throws Exception {
		game.toMainMenu();
		game.midlet.pauseApp();
		// Sleeping first lets any frame already running finish, so the count taken next stays
		// fixed while the game is paused.
		Thread.sleep(100);
		int frame = screen.framesOnScreen;
		Thread.sleep(300);
		assertEquals("nothing runs while paused", frame, screen.framesOnScreen);
		game.midlet.startApp();
		restarted(frame);
		frame = screen.framesOnScreen;
		// hideNotify followed by showNotify restarts the screen just as pause and resume do.
		screen.hideNotify();
		screen.showNotify();
		restarted(frame);
		game.press(DOWN);
		game.press(ENTER);
		game.reach(5);
	}
}
