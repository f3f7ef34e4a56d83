/*
 * Drives the game for every test. start boots MicroEmulator headless on a daemon thread and keeps
 * the MIDlet and its DisplayAccess. key sends timed presses through that access, and the to... and
 * play helpers chain presses to reach a known screen. Game state is read straight from the
 * canvas's static fields and polled with waitFor, so every helper assumes the single MIDlet that
 * start launched.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless mode in this JVM and plays it through its keys. */
public class Game {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static MIDlet midlet;
	static DisplayAccess display;

	/** Starts the game as its suite descriptor gives it and waits for the language list. */
	static void start() throws Exception {
		// The manifest serves as the descriptor, so the build must have produced target/classes
		// first.
		final String jad = new File("target/classes/META-INF/MANIFEST.MF").getAbsolutePath();
		Thread t = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240",
				"320", "AquaRush2d", "--propertiesjad", jad}));
		// Because the thread is a daemon, the JVM can exit even though the emulator keeps running.
		t.setDaemon(true);
		t.start();
		// Polls until the emulator has created the MIDlet and its display; the lambda also stores
		// both for the other helpers.
		waitFor(() -> {
			midlet = MIDletBridge.getCurrentMIDlet();
			display = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
			return display != null;
		});
		waitForScreen(1);
	}

	static AquaRushCanvas canvas() {
		// The cast throws while a Popup is the current Displayable.
		return (AquaRushCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/** Presses and releases a key, held long enough for two input ticks. */
	static void key(int code) throws InterruptedException {
		display.keyPressed(code);
		Thread.sleep(120);
		display.keyReleased(code);
		Thread.sleep(120);
	}

	static void keys(int... codes) throws InterruptedException {
		for (int i = 0; i < codes.length; i++) {
			key(codes[i]);
		}
	}

	/** Chooses language 0, answers the sound question with no and waits for the title. */
	static void toTitle() throws Exception {
		start();
		// Fire picks the item the cursor starts on, language 0.
		key(FIRE);
		key(RIGHT_SOFT);
		waitForScreen(4);
	}

	/** Opens the main menu from the title. */
	static void toMainMenu() throws Exception {
		toTitle();
		key(FIRE);
		assertEquals(1, AquaRushCanvas.state[30]);
	}

	/** Starts play in mode 0-3 from the main menu and waits until the piece can be played. */
	static void play(int mode) throws Exception {
		toMainMenu();
		// Fire on main item 0 opens the mode page, and each DOWN moves one mode further.
		key(FIRE);
		for (int i = 0; i < mode; i++) {
			key(DOWN);
		}
		key(FIRE);
		waitForScreen(7);
	}

	/** Fills board row 0 with blocks; a 4 among them makes it a goal row. */
	static void fillRow(int goal) {
		// board holds 9 cells per row, with row r starting at r*9, so indices 0-8 are row 0;
		// column 4 gets the goal value.
		for (int col = 8; col >= 0; col--) {
			AquaRushCanvas.board[col] = (byte) (col == 4 ? goal : 3);
		}
	}

	/** Stacks column 8 up to row 22 and locks the piece, so the stack passes the top. */
	static void overflow() throws Exception {
		for (int row = 22; row >= 0; row--) {
			// Cell row*9+8 is the last column, filled for rows 0 to 22.
			AquaRushCanvas.board[row * 9 + 8] = 3;
		}
		waitFor(() -> {
			// The UP press runs before each check, so presses repeat on every poll until screen 9
			// appears.
			key(UP);
			return AquaRushCanvas.screen == 9;
		});
		waitForScreen(9);
	}

	/** Clears rows one at a time, then lets the stack pass the top and gives up. */
	static void giveUpAfterRows(int rows) throws Exception {
		for (int i = 1; i <= rows; i++) {
			// Copied into a final local so that the lambda can use it.
			final int lines = i;
			fillRow(3);
			// Waits until counters[8] reaches this row count and state[18] is back to 1 before the
			// next row is filled.
			waitFor(() -> AquaRushCanvas.counters[8] == lines && AquaRushCanvas.state[18] == 1);
		}
		overflow();
		key(RIGHT_SOFT);
	}

	static byte[] record(int id) throws Exception {
		// Opens "rd" without creating it, so the game must already have built the store; the store
		// is closed even if getRecord throws.
		RecordStore store = RecordStore.openRecordStore("rd", false);
		try {
			return store.getRecord(id);
		} finally {
			store.closeRecordStore();
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// A condition still false after 20 s fails the test with an AssertionError; until then it
		// is checked again every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	static void waitForScreen(final int screen) throws Exception {
		// Also requiring requestedScreen to be -1 keeps a screen that already has another one
		// requested from counting as reached.
		waitFor(() -> AquaRushCanvas.screen == screen && AquaRushCanvas.requestedScreen == -1);
		// The screen's soft-key labels are set on the next input tick.
		Thread.sleep(100);
	}
}
