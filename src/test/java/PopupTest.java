/*
 * From main item 0, UP wraps to item 5 and fire shows a Popup; one key on the Popup must bring
 * back the same canvas instance.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class PopupTest {

	@Test
	public void thePopupOpensFromItemFiveAndAKeyReturns() throws Exception {
		Game.toMainMenu();
		AquaRushCanvas canvas = Game.canvas();
		Game.keys(Game.UP, Game.FIRE);
		assertTrue(Display.getDisplay(Game.midlet).getCurrent() instanceof Popup);
		Game.key(Game.FIRE);
		assertSame(canvas, Display.getDisplay(Game.midlet).getCurrent());
	}
}
