/*
 * Picks language 1 from the list and checks its code, its index in settings[2], a text read from
 * its file and the image paths.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void choosingALanguageLoadsItsTexts() throws Exception {
		Game.start();
		Game.keys(Game.DOWN, Game.FIRE);
		assertEquals("de", AquaRushCanvas.text.languageCode());
		assertEquals(1, AquaRushCanvas.settings[2]);
		assertEquals("Ton einschalten?", TextTable.texts[1]);
		// Language 1 has no images of its own, so those of language 0 are used.
		assertArrayEquals(new String[] {"/r0.png", "/g0.png", "/fr0.png"}, AquaRushCanvas.imagePaths);
	}
}
