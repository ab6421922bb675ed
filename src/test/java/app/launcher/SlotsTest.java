/*
 * Each test starts at the slot list, screen 11, and checks what new games, Continue and Back write
 * into the record or into play. continueSlot fills the first slot with nine ints before
 * continuing.
 */
package app.launcher;

import static app.launcher.Game.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SlotsTest {

	Game game = new Game();
	GameScreen screen = game.screen;

	@Before
	public void toSlotList() throws Exception {
		game.toMainMenu();
		game.press(ENTER);
		game.reach(11);
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	void type(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			game.press(key);
		}
	}

	@Test
	public void newGameUnderATypedNameIsSavedAndPlayStartsInArea0() throws Exception {
		// As the previous game of this run would leave it.
		screen.selectedWeapon = 2;
		// DOWN chooses the second slot, which the test expects to be written at record bytes 11 to
		// 13.
		game.press(DOWN);
		game.press(ENTER);
		game.reach(13);
		// Each key is pressed and released in turn, and the name typed should be saved as "BPB".
		type('2', 2);
		type('6', 3);
		game.press(DOWN);
		game.press(RIGHT);
		type('2', 2);
		game.press(ENTER);
		game.inPlay();
		byte[] record = game.record();
		assertEquals("BPB", new String(record, 11, 3));
		// The first slot's name stays "AAA" at bytes 8 to 10.
		assertEquals("AAA", new String(record, 8, 3));
		assertEquals(0, GameScreen.readIntAt(record, 53));
		assertEquals(32, GameScreen.readIntAt(record, 53 + 8));
		assertEquals(0, screen.areaIndex);
		assertEquals(32, screen.health);
		assertEquals("the new game starts with weapon 0", 0, screen.selectedWeapon);
	}

	@Test
	public void continueRestoresTheSlotsAreaAmmoAndWeapons() throws Exception {
		game.continueSlot(1, 0, 77, 0, 0, 5, 9, 0, 3);
		assertEquals(1, screen.areaIndex);
		assertEquals(9, screen.ammo[1]);
		assertEquals(3, screen.ownedWeapons);
		// Slot ammo of 9 for weapon 1 makes weapon 1 the selected one.
		assertEquals("the best owned weapon with ammo", 1, screen.selectedWeapon);
		assertEquals("health is refilled from area 1 on", 127, screen.health);
	}

	@Test
	public void backOnTheNameEntryReturnsWithoutWriting() throws Exception {
		game.press(ENTER);
		game.reach(13);
		type('8', 1);
		game.press(SOFT);
		game.reach(11);
		byte[] record = game.record();
		assertEquals("AAA", new String(record, 8, 3));
		// The slot's first int stays -1, so Back wrote nothing.
		assertEquals(-1, GameScreen.readIntAt(record, 17));
	}
}
