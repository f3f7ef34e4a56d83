/*
 * Main item 1 opens the score tables: RIGHT moves from table 0 to 1, two LEFTs wrap from 1 to 0 to
 * 3, and right soft returns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest {

	@Test
	public void theFourTablesCycleAndTheRightKeyGoesBack() throws Exception {
		Game.toMainMenu();
		Game.keys(Game.DOWN, Game.FIRE);
		Game.waitForScreen(13);
		Game.key(Game.RIGHT);
		assertEquals(1, Menu.selection[0]);
		Game.keys(Game.LEFT, Game.LEFT);
		assertEquals(3, Menu.selection[0]);
		Game.key(Game.RIGHT_SOFT);
		Game.waitForScreen(4);
	}
}
