/*
 * Checks start-up loading and text handling, and loads a sound group through a second GameScreen
 * with its own table. The second screen is given copies of the running screen's loaded tables.
 */
package app.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

public class StartTest {

	Game game = new Game();

	@After
	public void stop() throws Exception {
		game.stop();
	}

	@Test
	public void loadsAndListsTheLanguagesReadFromD1() throws Exception {
		final GameScreen screen = game.screen;
		game.waitFor("loading", 200, new Game.Check() {
			public boolean holds() {
				// Waits for loadedParts to reach 7 before checking the language list.
				return screen.loadedParts == 7;
			}
		});
		game.reach(10);
		assertEquals("English", screen.menuItems[0].toString());
		assertEquals("English 5", screen.menuItems[4].toString());
	}

	@Test
	public void aPlaceholderBeforeMoreWordsIsReplacedByItsEntry() throws Exception {
		game.reach(10);
		// No frame draws text meanwhile.
		game.screen.paused = true;
		Thread.sleep(200);
		// The width of the literal text is measured first. The equal width after "&2 and &1" shows
		// each placeholder became its entry.
		GameScreen.drawWrappedText(new StringBuffer("English 2 and English"), null, 0, 0, 17, 0, 0, 0, 15, 1000, -1, 0, 0, -1);
		int width = GameScreen.maxLineWidth;
		GameScreen.drawWrappedText(new StringBuffer("&2 and &1"), null, 0, 0, 17, 0, 0, 0, 15, 1000, -1, 0, 0, -1);
		assertEquals(width, GameScreen.maxLineWidth);
	}

	@Test
	public void aSoundGroupStoredAtOffset128OrMoreLoads() throws Exception {
		GameScreen screen = game.screen, sounds = new GameScreen(game.midlet);
		sounds.soundGroupCount = screen.soundGroupCount;
		sounds.soundMimeIndex = screen.soundMimeIndex;
		sounds.soundRanges = screen.soundRanges;
		sounds.mimeTypes = screen.mimeTypes;
		sounds.initSounds(2, screen.tableSoundCount);
		// SB's one group, its sound count and sound id, moved to offset 128.
		sounds.soundGroupTable = new byte[130];
		sounds.soundGroupTable[0] = (byte) 128;
		System.arraycopy(screen.soundGroupTable, 2, sounds.soundGroupTable, 128, 2);
		sounds.soundGroup = -1;
		sounds.loadSoundGroup(0);
		// "MThd" opens a standard MIDI file, so the sound's bytes were loaded from the moved
		// group.
		assertArrayEquals("MThd".getBytes(), Arrays.copyOf(sounds.soundBytes[0], 4));
	}
}
