import org.junit.Test;

public class EndingTest {

	@Test
	public void clearingAWorldsLastStageShowsTheEndingThenTheResults() throws Exception {
		Game.play(0);
		for (int level = 0; level < 8; level++) {
			Game.waitForStage(7);
			Game.fillRow(4);
			Game.waitForStage(8);
			Game.key(Game.FIRE);
		}
		Game.waitForStage(10);
		Game.waitForStage(11);
	}
}
