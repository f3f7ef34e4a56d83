/*
 * Overflows the stack in mode 0; fire on screen 9 must then lead to screen 5 with state[0] still
 * 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {

	@Test
	public void aStackPastTheTopEndsTheGameAndFireRetries() throws Exception {
		Game.play(0);
		Game.overflow();
		Game.key(Game.FIRE);
		Game.waitForScreen(5);
		assertEquals(0, AquaRushCanvas.state[0]);
	}
}
