/*
 * Starts a new game in area 0 before each test and drives the player with held keys. It then
 * checks positions, objects, modes, the map layer and the saved record against the values the game
 * should reach. Each test ends by stopping the MIDlet.
 */
package app.launcher;

import static app.launcher.Game.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {

	Game game = new Game();
	GameScreen screen = game.screen;

	@Before
	public void newGame() throws Exception {
		game.toMainMenu();
		game.newGame();
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	@Test
	public void aWallStopsThePlayerAndUseAwayFromLeversDoesNothing() throws Exception {
		game.hold(UP, 20);
		// Holding UP for 20 frames leaves the player stopped at the wall at (96, 72).
		assertEquals(96, screen.playerX);
		assertEquals(72, screen.playerY);
		// The cloned flags let the test show that USE changed no object.
		byte[] objectFlags = screen.objectFlags.clone();
		game.press(USE);
		game.frames(5);
		assertEquals(72, screen.playerY);
		assertEquals(0, screen.mode);
		assertArrayEquals(objectFlags, screen.objectFlags);
	}

	@Test
	public void aWeaponPickupAddsAmmoAndSelectsIt() throws Exception {
		game.hold(RIGHT, 16);
		game.hold(DOWN, 16);
		assertEquals(30, screen.ammo[1]);
		assertEquals(3, screen.ownedWeapons);
		assertEquals(1, screen.selectedWeapon);
	}

	@Test
	public void theLeverOpensTheDoor() throws Exception {
		game.pullTheLever();
		assertEquals("the lever is used", 2, screen.objectFlags[3] & 2);
		game.goDownThroughTheDoor();
		assertTrue("below the door", screen.playerY > 320);
	}

	@Test
	public void aBlockCopiedOntoTheLastBlockOfTheMapIsRedrawn() throws Exception {
		// Area 0 is 8 x 8 blocks: (1, 1) is floor, (7, 7) the wall block in the bottom-right corner.
		screen.copyBlock(1, 1, 7, 7);
		// Blocks are indexed row × 8 + column, so (1, 1) is 9 and (7, 7) is 63.
		assertEquals(screen.blockMap[9], screen.blockMap[63]);
		// With four tiles a block, block 7's first tile is 28. The layer wraps that cell modulo
		// its column and row counts.
		assertEquals("its top row redrawn as floor", 1, screen.mappingLayer.getCell(28 % screen.layerColumns, 28 % screen.layerRows));
	}

	@Test
	public void theSignShowsItsBanner() throws Exception {
		game.hold(RIGHT, 12);
		game.press(USE);
		// Mode 1 is the banner, and mode 0 is play.
		assertEquals(1, screen.mode);
		game.frames(20);
		game.press(ENTER);
		assertEquals(0, screen.mode);
		game.press(USE);
		game.frames(20);
		game.press(USE);
		game.frames(3);
		assertEquals("closed with the use key too", 0, screen.mode);
	}

	@Test
	public void theWarpMovesThePlayerBack() throws Exception {
		game.pullTheLever();
		game.goDownThroughTheDoor();
		game.hold(LEFT, 20);
		// The warp puts the player back at (96, 96).
		assertEquals(96, screen.playerX);
		assertEquals(96, screen.playerY);
	}

	@Test
	public void theExitLoadsArea1AndSavesTheSlot() throws Exception {
		game.pullTheLever();
		game.goDownThroughTheDoor();
		game.hold(RIGHT, 62);
		game.inPlay();
		assertEquals(1, screen.areaIndex);
		// Offset 17 is where continueSlot writes the first int of a slot, here the area reached.
		assertEquals(1, GameScreen.readIntAt(game.record(), 17));
	}

	@Test
	public void quitFromThePauseMenuReturnsToTheMainMenu() throws Exception {
		// SOFT opens the pause menu, and its second item quits.
		game.press(SOFT);
		assertTrue(screen.pauseMenuOpen);
		game.press(DOWN);
		game.press(ENTER);
		game.reach(3);
	}
}
