/*
 * Plays mode 0: moves the piece, pushes it with key '1', clears rows, counts the chain icons drawn
 * and checks which row a fallen piece tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {

	@Test
	public void thePieceMovesAndPushesAndAFullRowClears() throws Exception {
		Game.play(0);
		byte column = AquaRushCanvas.state[1];
		Game.key(Game.RIGHT);
		// RIGHT moves state[1] up by one and LEFT moves it back.
		assertEquals(column + 1, AquaRushCanvas.state[1]);
		Game.key(Game.LEFT);
		assertEquals(column, AquaRushCanvas.state[1]);
		byte top = AquaRushCanvas.state[2];
		Game.key('1');
		// Key '1' lowers state[2] by one.
		assertEquals(top - 1, AquaRushCanvas.state[2]);
		Game.fillRow(3);
		Game.waitFor(() -> AquaRushCanvas.counters[8] == 1 && AquaRushCanvas.state[18] == 1);
		assertEquals(7, AquaRushCanvas.screen);
		// After one cleared row, state[24] holds -1.
		assertEquals(-1, AquaRushCanvas.state[24]);

		// A second row cleared in the same chain draws one chain icon.
		Game.fillRow(3);
		Game.waitFor(() -> AquaRushCanvas.counters[8] == 2 && AquaRushCanvas.state[18] == 1);
		// state[20] holds 2 after the second row of the chain.
		assertEquals(2, AquaRushCanvas.state[20]);
		final Set<Integer> icons = new HashSet<>();
		AquaRushCanvas canvas = Game.canvas();
		Graphics screen = canvas.graphics;
		PrintStream err = System.err;
		// The other drawing calls of a frame reach the base class, which reports each on System.err.
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		// This Graphics records only the drawRegion calls of images[0] with source y 108 and width
		// 12, keyed by x<<16|y, so the same icon drawn in later frames counts once.
		canvas.graphics = new Graphics() {
			public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
				if (image == AquaRushCanvas.images[0] && sy == 108 && w == 12) icons.add(x << 16 | y);
			}
		};
		// Waiting 300 ms lets several frames draw into it before the real Graphics is put back.
		Thread.sleep(300);
		canvas.graphics = screen;
		System.setErr(err);
		assertEquals(1, icons.size());

		// A piece that has fallen tests the row under it, not the row under its start.
		Game.waitFor(() -> AquaRushCanvas.counters[3] == 0);
		// Waits for counters[3] to reach 0 and then -30, so the piece has fallen some way from
		// where it started.
		Game.waitFor(() -> AquaRushCanvas.counters[3] <= -30);
		// Pausing keeps the piece still while the rows are filled.
		Game.key(Game.RIGHT_SOFT);
		Game.waitForScreen(15);
		// Cells 189-215 are rows 21-23, under the piece's start; the piece has fallen below them,
		// so canDropPiece must still be true.
		for (int cell = 21 * 9; cell < 24 * 9; cell++) {
			AquaRushCanvas.board[cell] = 3;
		}
		assertTrue(canvas.canDropPiece());
	}
}
