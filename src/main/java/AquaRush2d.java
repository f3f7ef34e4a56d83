/*
 * A MIDlet that, on its first startApp only, takes the Display, shows a new AquaRushCanvas and
 * runs it on its own thread; pauseApp only raises a flag for that thread to see.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AquaRush2d extends MIDlet {

	public static Display display;
	// true once startApp has set the canvas going
	boolean started;
	// set by pauseApp; the canvas's run loop clears it and opens the pause menu
	boolean paused;

	public void startApp() {
		// Later startApp calls, such as after a pause, skip this block, so a second canvas and
		// thread never start.
		if (!started) {
			display = Display.getDisplay(this);
			AquaRushCanvas canvas = new AquaRushCanvas(this);
			display.setCurrent(canvas);
			new Thread(canvas).start();
			started = true;
		}
	}

	public void pauseApp() {
		paused = true;
	}

	public void destroyApp(boolean unconditional) {
	}
}
