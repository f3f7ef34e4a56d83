/*
 * UP on item 0 wraps to item 5, two DOWNs go from 5 to 0 to 1, and right soft returns to title
 * state 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

	@Test
	public void theCursorWrapsAndTheRightKeyLeavesTheMenu() throws Exception {
		Game.toMainMenu();
		assertEquals(0, Menu.current);
		Game.key(Game.UP);
		assertEquals(5, Menu.selection[0]);
		Game.keys(Game.DOWN, Game.DOWN);
		assertEquals(1, Menu.selection[0]);
		Game.key(Game.RIGHT_SOFT);
		assertEquals(0, AquaRushCanvas.state[30]);
	}
}
