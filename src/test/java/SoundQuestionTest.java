/*
 * After language 0 is chosen, state[30] 1 is the sound question; fire answers yes, sets bit 0 of
 * settings[1] and shows screen 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundQuestionTest {

	@Test
	public void answeringYesTurnsSoundOnAndShowsTheLogo() throws Exception {
		Game.start();
		Game.key(Game.FIRE);
		assertEquals(1, AquaRushCanvas.state[30]);
		Game.key(Game.FIRE);
		Game.waitForScreen(3);
		assertEquals(1, AquaRushCanvas.settings[1] & 1);
	}
}
