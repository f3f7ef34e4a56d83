import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {

	@Test
	public void thePieceMovesAndPushesAndAFullRowClears() throws Exception {
		Game.play(0);
		byte column = AquaRushCanvas.state[1];
		Game.key(Game.RIGHT);
		assertEquals(column + 1, AquaRushCanvas.state[1]);
		Game.key(Game.LEFT);
		assertEquals(column, AquaRushCanvas.state[1]);
		byte top = AquaRushCanvas.state[2];
		Game.key('1');
		assertEquals(top - 1, AquaRushCanvas.state[2]);
		Game.fillRow(3);
		Game.waitFor(() -> AquaRushCanvas.counters2[8] == 1 && AquaRushCanvas.state[18] == 1);
		assertEquals(7, AquaRushCanvas.stage);
		assertEquals(-1, AquaRushCanvas.state[24]);
	}
}
