/*
 * Clears the goal row of all eight stages in mode 0; after the last one, screen 10 must appear
 * before screen 11.
 */
import org.junit.Test;

public class EndingTest {

	@Test
	public void clearingAWorldsLastStageShowsTheEndingThenTheResults() throws Exception {
		Game.play(0);
		for (int level = 0; level < 8; level++) {
			Game.waitForScreen(7);
			Game.fillRow(4);
			Game.waitForScreen(8);
			Game.key(Game.FIRE);
		}
		Game.waitForScreen(10);
		Game.waitForScreen(11);
	}
}
