import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Answers no to sound, so bit 0 of settings[1] stays 0, then waits through the logo (screen 3) to
 * the title (screen 4) and checks language 0's code and text 1.
 */
public class TitleTest {

	@Test
	public void theLogoGivesWayToTheTitleInLanguageZero() throws Exception {
		Game.start();
		Game.key(Game.FIRE);
		Game.key(Game.RIGHT_SOFT);
		Game.waitForScreen(3);
		assertEquals(0, AquaRushCanvas.settings[1] & 1);
		Game.waitForScreen(4);
		assertEquals(0, AquaRushCanvas.state[30]);
		assertEquals("en", AquaRushCanvas.text.languageCode());
		assertEquals("\u5f00\u542f\u58f0\u97f3\uff1f", TextTable.texts[1]);
	}
}
