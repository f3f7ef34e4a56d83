/*
 * Stand-in for a vendor's pop-up screen (outside code that is not available here), shown by
 * main-menu item 5. It shows a blank screen and returns to the screen it came from on any key
 * or on its Back command.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class Popup extends Canvas implements CommandListener {

	private Displayable back;

	public Popup(AquaRush2d midlet, int leftKey, int rightKey, int a, int b, int c, int d, int e, String language) {
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}

	public void show(Displayable back) {
		this.back = back;
		AquaRush2d.display.setCurrent(this);
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	protected void keyPressed(int keyCode) {
		AquaRush2d.display.setCurrent(back);
	}

	public void commandAction(Command c, Displayable d) {
		AquaRush2d.display.setCurrent(back);
	}
}
