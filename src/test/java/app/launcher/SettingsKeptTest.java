/*
 * Chooses the second language and sound Off in a file record store, stops, and starts again to
 * check that both choices were kept. Stores left by earlier runs are deleted first, so the first
 * start is a fresh one.
 */
package app.launcher;

import static app.launcher.Game.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.Test;

public class SettingsKeptTest {

	/** Deletes MicroEmulator's file record stores left by an earlier run. */
	static void deleteStores(File file) {
		// listFiles returns null for a plain file or a missing path, which skips the loop before
		// delete.
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			deleteStores(files[i]);
		}
		file.delete();
	}

	@Test
	public void languageAndSoundAreKeptForTheNextStart() throws Exception {
		deleteStores(new File(System.getProperty("user.home"), ".microemulator"));
		Game game = new Game("file");
		game.reach(10);
		game.press(DOWN);
		game.press(ENTER);
		game.reach(17);
		// UP moves the sound question from On to Off.
		game.press(UP);
		game.press(ENTER);
		game.reach(2);
		// Stops the MIDlet before the second start opens the same store.
		game.stop();

		game = new Game("file");
		game.reach(10);
		assertEquals("texts in the saved language", 1, game.screen.loadedLanguage);
		assertEquals(1, game.screen.focusIndex);
		game.press(ENTER);
		game.reach(17);
		assertEquals("focus on Off", 1, game.screen.focusIndex);
		game.stop();
	}
}
