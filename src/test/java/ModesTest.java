/*
 * Starts modes 0-3 in turn, checking that the mode is in the high nibble of state[0] and that only
 * mode 3 is endless.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModesTest {

	@Test
	public void eachModeStartsItsWorld() throws Exception {
		Game.play(0);
		for (int mode = 0; mode < 4; mode++) {
			assertEquals(mode, AquaRushCanvas.state[0] >> 4);
			assertEquals(mode == 3, Game.canvas().isEndlessMode());
			if (mode < 3) {
				// Pauses, moves up twice to the item that, confirmed twice, leads to the title,
				// then opens the mode page and steps one mode further than before.
				Game.keys(Game.RIGHT_SOFT, Game.UP, Game.UP, Game.FIRE, Game.FIRE);
				Game.waitForScreen(4);
				Game.keys(Game.FIRE, Game.FIRE);
				for (int i = 0; i <= mode; i++) {
					Game.key(Game.DOWN);
				}
				Game.key(Game.FIRE);
				Game.waitForScreen(7);
			}
		}
		// Endless speed reads the play time unsigned: past 3276.7 s it stays at the top level.
		AquaRushCanvas.counters[7] = (short) 40000;
		Game.waitFor(() -> AquaRushCanvas.state[10] == 59);
	}
}
