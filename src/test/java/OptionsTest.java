/*
 * Changes two option bits, starts mode 0, quits from the pause menu and checks the settings record
 * saved when quitting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void settingsChangeAndAreSavedWhenQuittingFromPause() throws Exception {
		Game.toMainMenu();
		Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(2, AquaRushCanvas.state[30]);
		assertEquals(3, Menu.current);
		// RIGHT on the first option sets bit 0 of settings[1]; DOWN then LEFT clears bit 1 on the
		// second option.
		Game.key(Game.RIGHT);
		assertEquals(1, AquaRushCanvas.settings[1] & 1);
		Game.keys(Game.DOWN, Game.LEFT);
		assertEquals(0, AquaRushCanvas.settings[1] & 2);
		Game.key(Game.RIGHT_SOFT);
		assertEquals(1, AquaRushCanvas.state[30]);
		Game.keys(Game.UP, Game.UP, Game.FIRE, Game.FIRE);
		Game.waitForScreen(7);
		Game.key(Game.RIGHT_SOFT);
		Game.waitForScreen(15);
		// From pause item 0, UP wraps to the item whose two confirmations set quit.
		Game.keys(Game.UP, Game.FIRE, Game.FIRE);
		Game.waitFor(() -> AquaRushCanvas.quit);
		// The record holds marker 7, then settings[1] (bit 0 set and bit 1 cleared, so 1), then
		// language 0.
		assertArrayEquals(new byte[] {7, 1, 0}, Game.record(1));
	}
}
