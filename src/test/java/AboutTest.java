/*
 * Opens main-menu item 4 and checks that the left soft key leaves state[30] at 4 and that fire
 * returns to the menu with the cursor still on item 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {

	@Test
	public void aboutIgnoresTheLeftKeyAndReturnsToItsItem() throws Exception {
		Game.toMainMenu();
		Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(4, AquaRushCanvas.state[30]);
		Game.key(Game.LEFT_SOFT);
		assertEquals(4, AquaRushCanvas.state[30]);
		Game.key(Game.FIRE);
		assertEquals(1, AquaRushCanvas.state[30]);
		assertEquals(4, Menu.selection[0]);
	}
}
