/*
 * Scores one row in endless mode against an empty table, enters a name and checks the row that is
 * saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ResultsTest {

	@Test
	public void anEndlessScoreBeatsAnEmptyTableAndTheNameIsSaved() throws Exception {
		Game.play(3);
		Game.giveUpAfterRows(1);
		Game.waitForScreen(11);
		// highScores[50] holds 0, the table row the new score takes.
		assertEquals(0, AquaRushCanvas.highScores[50]);
		// RIGHT raises the first name byte to 1, and three FIREs confirm the three name bytes.
		Game.keys(Game.RIGHT, Game.FIRE, Game.FIRE, Game.FIRE);
		Game.waitForScreen(12);
		// The mode-3 table starts at 1654: name bytes 1, 0, 0, then 0 and 1 for the one cleared
		// row.
		assertArrayEquals(new byte[] {1, 0, 0, 0, 1}, Arrays.copyOfRange(Game.record(2), 1654, 1659));
	}
}
