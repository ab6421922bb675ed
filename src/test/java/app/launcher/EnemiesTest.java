/*
 * Plays the game headlessly into the rooms where enemies spawn, then checks how chasers, walkers,
 * flyers, the bomber and the boss behave, along with death, drops and the ending. Each test builds
 * its own Game and reaches a state through the Game helper's key presses and waits. It then writes
 * GameScreen fields directly and reads them back. Before writing fields that a frame also writes,
 * a test sets paused and sleeps, so no frame runs halfway through the change.
 */
package app.launcher;

import static app.launcher.Game.*;
import static org.junit.Assert.*;

import java.util.Random;
import org.junit.After;
import org.junit.Test;

public class EnemiesTest {

	Game game = new Game();
	GameScreen screen = game.screen;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/** A new game, through the door into the lower room, where the enemies spawn. */
	void intoTheLowerRoom() throws Exception {
		game.toMainMenu();
		game.newGame();
		game.pullTheLever();
		game.goDownThroughTheDoor();
	}

	/**
	 * Scans the ten actor slots from index 0 and returns the first index holding the given enemy
	 * type, or -1 if none does. The chaser test treats type 0 as a freed slot.
	 */
	int actor(int type) {
		for (int i = 0; i < 10; i++) {
			if (screen.enemyType[i] == type) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Manhattan distance from the player, for example an actor at (100, 50) and a player at (90,
	 * 70) give 10 + 20 = 30.
	 */
	int distanceTo(int i) {
		return Math.abs(screen.actorX[i] - screen.playerX) + Math.abs(screen.actorY[i] - screen.playerY);
	}

	/** Into the lower room with only the chaser zone spawning, until a chaser chases. */
	int aChasingChaser() throws Exception {
		intoTheLowerRoom();
		// Bit 2 closes a spawn zone, as the boss test's wait for it to clear shows. Closing zones
		// 9 to 13 leaves zone 8 open.
		for (int zone = 9; zone < 14; zone++) {
			screen.objectFlags[zone] |= 2;
		}
		game.waitFor("a chasing chaser", 200, new Check() {
			public boolean holds() {
				return actor(1) != -1 && screen.enemyState[actor(1)] == 2;
			}
		});
		return actor(1);
	}

	@Test
	public void aChaserClosesInBitesAndIsShotDown() throws Exception {
		final int chaser = aChasingChaser();
		final int far = distanceTo(chaser);
		// Polls the health and holds only when it fell by exactly 14 between two polls. The first
		// poll compares against the health read when the Check was created.
		game.waitFor("a bite of 14", 200, new Check() {
			int health = screen.health;

			public boolean holds() {
				int before = health;
				health = screen.health;
				return before - health == 14;
			}
		});
		// The chaser is nearer now than when it started chasing.
		assertTrue(distanceTo(chaser) < far);
		// Faces the chaser along the larger axis, and ties go vertical. For example dx = -30, dy =
		// 10 gives LEFT, and dx = 10, dy = -10 gives UP.
		int dx = screen.actorX[chaser] - screen.playerX, dy = screen.actorY[chaser] - screen.playerY;
		game.hold(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN), 1);
		// Fires for 10 frames.
		game.hold(ENTER, 10);
		game.waitFor("the chaser gone", 20, new Check() {
			public boolean holds() {
				return screen.enemyType[chaser] == 0;
			}
		});
	}

	@Test
	public void aChaserKilledWithoutADropWhereAnEarlierDropLayLeavesPlayRunning() throws Exception {
		// Takes the last object slot as the one an earlier drop used.
		int chaser = aChasingChaser(), drop = screen.objectCount - 1;
		Random random = screen.random;
		screen.paused = true;
		Thread.sleep(200);
		// A player with weapon 0 alone, where an earlier drop was taken; rolls from 30 up drop
		// nothing then.
		screen.ownedWeapons = 1;
		screen.selectedWeapon = 0;
		// Bit 1 is the bit the door wait reads as gone, so here the earlier drop counts as taken.
		screen.objectFlags[drop] = 1;
		screen.objX[drop] = (short) screen.playerX;
		screen.objY[drop] = (short) screen.playerY;
		// Only nextInt() is replaced, and it returns 30, 31, … 179 and then starts again at 30, so
		// every roll is at least 30.
		screen.random = new Random() {
			int n;

			public int nextInt() {
				return 30 + n++ % 150;
			}
		};
		// Zero HP and state 5, the hit a shot gives, kill the chaser on the next frame.
		screen.actorHP[chaser] = 0;
		screen.enemyState[chaser] = 5;
		screen.paused = false;
		game.frames(10);
		// Puts back the game's own generator before the assertion can fail.
		screen.random = random;
		// Type 0 left in the drop's slot means the kill wrote no new drop there.
		assertEquals(0, screen.objectType[drop]);
	}

	@Test
	public void aWalkerHitWhilePatrollingGoesOnPatrolling() throws Exception {
		intoTheLowerRoom();
		// Only the walker zone spawns.
		for (int zone = 8; zone < 14; zone++) {
			// Zone 10 is ORed with 0 and so keeps its flags, while every other zone from 8 to 13
			// is closed.
			screen.objectFlags[zone] |= zone == 10 ? 0 : 2;
		}
		// Up into the walker's zone, 48 px tall at the top of the lower room.
		game.hold(UP, (screen.playerY - 340) / 4);
		// Waits for the walker to be in state 2 before it is hit.
		game.waitFor("a patrolling walker", 200, new Check() {
			public boolean holds() {
				return actor(5) != -1 && screen.enemyState[actor(5)] == 2;
			}
		});
		final int walker = actor(5);
		// The hit that a shot gives, set while no frame runs.
		screen.paused = true;
		Thread.sleep(200);
		screen.enemyState[walker] = 5;
		screen.paused = false;
		// After the hit state 5, the walker must be back in state 2 within about 20 frames.
		game.waitFor("the walker patrolling again", 20, new Check() {
			public boolean holds() {
				return screen.enemyState[walker] == 2;
			}
		});
	}

	@Test
	public void aFlyerShotDownMakesWayForTheBomberAndItsBomb() throws Exception {
		game.toMainMenu();
		game.newGame();
		// Weapon 1, then into the flyer's and the bomber's zones.
		game.hold(RIGHT, 16);
		game.hold(DOWN, 16);
		game.hold(RIGHT, 12);
		game.hold(DOWN, 6);
		// Each entry is a direction (x, y) and the key that shoots along it. The digit keys give
		// the four diagonals.
		int[][] aims = {{-1, -1, '1'}, {0, -1, UP}, {1, -1, '3'}, {-1, 0, LEFT}, {1, 0, RIGHT}, {-1, 1, '7'}, {0, 1, DOWN}, {1, 1, '9'}};
		// Each pass takes at least one frame, so after 400 passes with no bomber the test fails.
		for (int frame = 0; actor(7) == -1; frame++) {
			assertTrue("no bomber", frame < 400);
			int flyer = actor(3), aim = 0;
			if (flyer != -1 && screen.enemyState[flyer] >= 2) {
				// The shot hits what lies within its aim line (scanDistance).
				int x = screen.actorX[flyer] - screen.playerX, y = screen.actorY[flyer] - screen.playerY + 20;
				for (int[] a : aims) {
					// The flyer must lie on the aim's side (dot product ≥ 0), within 40 of the aim
					// line by the unnormalised cross product, and closer than √30000 ≈ 173. For
					// example x = 50, y = -10 passes RIGHT (dot 50, cross 10), but fails '3'
					// (cross 40) and '9' (cross 60). A later matching entry overwrites an earlier
					// one.
					if (a[0] * x + a[1] * y >= 0 && Math.abs(a[0] * y - a[1] * x) < 40 && x * x + y * y < 30000) {
						aim = a[2];
					}
				}
			}
			// Turns to the aim for one frame and fires for two, or else just lets a frame pass.
			if (aim != 0) {
				game.hold(aim, 1);
				game.hold(ENTER, 2);
			} else {
				game.frames(1);
			}
		}
		game.waitFor("its bomb", 100, new Check() {
			public boolean holds() {
				return actor(10) != -1;
			}
		});
	}

	@Test
	public void deathLeadsToGameOverAndANewGameCarriesNoDamage() throws Exception {
		intoTheLowerRoom();
		// Onto the hazard tiles.
		game.hold(RIGHT, 32);
		game.hold(UP, 12);
		game.waitFor("death", 400, new Check() {
			public boolean holds() {
				return screen.playerState == 6;
			}
		});
		// After game over, the menus go to the slot list. That slot now holds a save, so ENTER
		// opens screen 12 as continueSlot does. There the second item leads to name entry, screen
		// 13, and a new game.
		game.reach(15);
		assertEquals("GAME OVER", screen.getText(131074).toString());
		game.press(ENTER);
		game.reach(3);
		game.press(ENTER);
		game.reach(11);
		game.press(ENTER);
		game.reach(12);
		game.press(DOWN);
		game.press(ENTER);
		game.reach(13);
		game.press(ENTER);
		game.inPlay();
		// The new game starts at the full 32 health, with no damage pending from the death.
		assertEquals(0, screen.pendingDamage);
		assertEquals(32, screen.health);
	}

	@Test
	public void theRegionTestFindsAWallInABlockOfFloorAndWall() throws Exception {
		// A separate GameScreen, not the running one, given a map of a single block with 16 tile
		// bytes.
		GameScreen map = new GameScreen(game.midlet);
		map.mapBlocksX = 1;
		map.mapBlockCount = 1;
		map.blockMap = new byte[] {0};
		// One block whose rows are floor, floor, floor, wall.
		map.tileData = new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1};
		map.attrBytes = new byte[] {0, 1};
		// The two calls differ only in their second and third arguments. The first gives 0, and
		// the second gives 1, the wall found.
		assertEquals(0, map.matchesTileRegion(0, 2, 0, 2, 2, 0));
		assertEquals(1, map.matchesTileRegion(0, 1, 1, 2, 2, 0));
	}

	@Test
	public void theBossRetreatsAndWithItsFourSwitchesUsedLeadsToTheEnding() throws Exception {
		game.toMainMenu();
		game.press(ENTER);
		game.reach(11);
		// A slot at the start of area 1 with all three weapons.
		game.continueSlot(1, 0, 127, 0, 0, 10, 30, 10, 7);
		game.waitFor("the boss", 100, new Check() {
			public boolean holds() {
				return actor(9) != -1 && screen.enemyState[actor(9)] == 2;
			}
		});
		final int boss = actor(9);
		// ENTER is held down with no release, so the boss is shot until it retreats into state 4.
		screen.keyPressed(ENTER);
		game.waitFor("a retreat", 100, new Check() {
			public boolean holds() {
				return screen.enemyState[boss] == 4;
			}
		});
		screen.keyReleased(ENTER);
		// Object 4 turns into type 27.
		assertEquals("a barrel explodes", 27, screen.objectType[4]);
		assertEquals("a switch is enabled", 0, screen.objectFlags[0] & 2);
		game.waitFor("a spawn zone opened", 200, new Check() {
			public boolean holds() {
				return (screen.objectFlags[9] & 2) == 0;
			}
		});
		// Sets bit 1 on objects 0 to 3, the four switches, as used.
		for (int i = 0; i < 4; i++) {
			screen.objectFlags[i] |= 1;
		}
		game.waitFor("the banner", 100, new Check() {
			public boolean holds() {
				return screen.mode == 1;
			}
		});
		// The banner is closed with ENTER after 20 frames, as with the sign.
		game.frames(20);
		game.press(ENTER);
		// ENTER is held down until the ending pages, mode 5, come up.
		screen.keyPressed(ENTER);
		game.waitFor("the ending pages", 400, new Check() {
			public boolean holds() {
				return screen.mode == 5;
			}
		});
		screen.keyReleased(ENTER);
		game.frames(2);
		// Each ENTER moves the ending one page on, from page 1 to page 7.
		for (int page = 1; page < 8; page++) {
			assertEquals(page, screen.pageIndex);
			game.press(ENTER);
		}
		// The ending returns to screen 2, and record byte 7 is then 1.
		game.reach(2);
		assertEquals(1, game.record()[7]);
	}
}
