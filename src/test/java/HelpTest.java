/*
 * Opens help from main item 3, holds DOWN until the scroll counter stops at its end, steps back
 * with UP, and checks that fire returns to item 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

	@Test
	public void helpScrollsWithinItsTextAndReturnsToTheMenu() throws Exception {
		Game.toMainMenu();
		Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		Game.waitForScreen(14);
		// Example: 20 help lines give 20*26-194 = 326 as the last scroll value.
		int end = TextTable.lineCount * 26 - 194;
		// The key is held rather than tapped, so the scroll keeps going until it reaches end.
		Game.display.keyPressed(Game.DOWN);
		Game.waitFor(() -> AquaRushCanvas.counters[9] == end);
		Game.display.keyReleased(Game.DOWN);
		Game.key(Game.UP);
		assertTrue(AquaRushCanvas.counters[9] < end);
		Game.key(Game.FIRE);
		Game.waitForScreen(4);
		assertEquals(3, Menu.selection[0]);
	}
}
