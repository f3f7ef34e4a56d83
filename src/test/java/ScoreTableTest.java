/*
 * Fills the endless table with ten rows, gives up after two cleared rows, and checks the new
 * score's rank and the shifted table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScoreTableTest {

	@Test
	public void anEndlessScoreGoesBelowHigherAndEqualScoresAndPushesTheLastOut() throws Exception {
		Game.play(3);
		byte[] scores = Game.record(2);
		// Each 5-byte row holds three name bytes set to the row's index, then a 0, then the row
		// count.
		byte[] lines = {9, 8, 7, 6, 5, 4, 3, 1, 1, 1};
		for (int row = 0; row < 10; row++) {
			for (int b = 0; b < 3; b++) {
				scores[1654 + row * 5 + b] = (byte) row;
			}
			scores[1654 + row * 5 + 3] = 0;
			scores[1654 + row * 5 + 4] = lines[row];
		}
		RecordStore store = RecordStore.openRecordStore("rd", false);
		store.setRecord(2, scores, 0, scores.length);
		store.closeRecordStore();
		Game.giveUpAfterRows(2);
		Game.waitForScreen(11);
		// Against counts 9,8,7,6,5,4,3,1,1,1, a score of 2 goes after the 3 at index 6 and before
		// the 1s, which gives rank 7.
		assertEquals(7, AquaRushCanvas.highScores[50]);
		Game.keys(Game.FIRE, Game.FIRE, Game.FIRE);
		Game.waitForScreen(12);
		// Bytes 30-49 are rows 6-9: row 6 unchanged, then the new row with name 0,0,0 and score 2,
		// then old rows 7 and 8; old row 9 has been pushed out.
		byte[] table = Arrays.copyOfRange(Game.record(2), 1654 + 30, 1654 + 50);
		assertArrayEquals(new byte[] {6, 6, 6, 0, 3, 0, 0, 0, 0, 2, 7, 7, 7, 0, 1, 8, 8, 8, 0, 1}, table);
	}
}
