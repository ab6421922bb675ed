package app.launcher;

import static org.junit.Assert.assertEquals;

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
				return screen.paintFlags == 7;
			}
		});
		game.reach(10);
		assertEquals("English", screen.menuItems[0].toString());
		assertEquals("English 5", screen.menuItems[4].toString());
	}
}
