import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageClearTest {

	@Test
	public void clearingTheGoalRowLeadsToTheNextStage() throws Exception {
		Game.play(0);
		Game.fillRow(4);
		Game.waitForStage(8);
		Game.key(Game.FIRE);
		Game.waitForStage(5);
		assertEquals(1, AquaRushCanvas.state[0]);
	}
}
