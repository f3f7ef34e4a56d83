/*
 * Clears the goal row in mode 0, moves on to stage 1, and checks that loadBlock keeps the last
 * rows of a long level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageClearTest {

	@Test
	public void clearingTheGoalRowLeadsToTheNextStage() throws Exception {
		Game.play(0);
		Game.fillRow(4);
		Game.waitForScreen(8);
		Game.key(Game.FIRE);
		Game.waitForScreen(5);
		assertEquals(1, AquaRushCanvas.state[0]);

		// A level of 130 rows loads its last 42 rows into the buffer.
		byte[] rows = new byte[128];
		// 2 + 42*3 = 128, so 42 rows of three bytes fill the buffer after its first two bytes; the
		// expected 88 is 130 - 42 and 129 is 130 - 1.
		assertEquals(42, Game.canvas().loadBlock("/rows130.bin", rows, 0));
		assertEquals(129, rows[2 + 41 * 3] & 0xff);
		assertEquals(88, rows[2] & 0xff);
	}
}
