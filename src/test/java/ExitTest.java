/*
 * On the title, right soft opens state 5, a second right soft returns to state 0, and right soft
 * followed by fire ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitAsksFirstThenEndsTheGame() throws Exception {
		Game.toTitle();
		Game.key(Game.RIGHT_SOFT);
		assertEquals(5, AquaRushCanvas.state[30]);
		Game.key(Game.RIGHT_SOFT);
		assertEquals(0, AquaRushCanvas.state[30]);
		Game.keys(Game.RIGHT_SOFT, Game.FIRE);
		// The MIDlet has ended once MicroEmulator's current MIDlet is no longer the one that start
		// launched.
		Game.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != Game.midlet);
	}
}
