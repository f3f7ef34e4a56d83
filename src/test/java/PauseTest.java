/*
 * Pauses mode 0 twice. On the first pause, fire resumes play. On the second, pause item 3 is
 * opened and right soft backs out to pauseState[0] 0 while staying on screen 15, and confirming
 * item 3 twice then reaches the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pauseResumesOrLeavesForTheTitle() throws Exception {
		Game.play(0);
		Game.key(Game.RIGHT_SOFT);
		Game.waitForScreen(15);
		Game.key(Game.FIRE);
		Game.waitForScreen(7);
		Game.key(Game.RIGHT_SOFT);
		Game.waitForScreen(15);
		Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		Game.key(Game.RIGHT_SOFT);
		assertEquals(0, AquaRushCanvas.pauseState[0]);
		assertEquals(15, AquaRushCanvas.screen);
		Game.keys(Game.FIRE, Game.FIRE);
		Game.waitForScreen(4);
	}
}
