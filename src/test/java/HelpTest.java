import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

	@Test
	public void helpScrollsWithinItsTextAndReturnsToTheMenu() throws Exception {
		Game.toMainMenu();
		Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		Game.waitForStage(14);
		int end = TextTable.lineCount * 26 - 194;
		Game.display.keyPressed(Game.DOWN);
		Game.waitFor(() -> AquaRushCanvas.counters2[9] == end);
		Game.display.keyReleased(Game.DOWN);
		Game.key(Game.UP);
		assertTrue(AquaRushCanvas.counters2[9] < end);
		Game.key(Game.FIRE);
		Game.waitForStage(4);
		assertEquals(3, Menu.selection[0]);
	}
}
