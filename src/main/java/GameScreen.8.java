import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
	public AquaRush2d app;

	protected Graphics graphics;

	public static Font font;

	public static boolean finished;

	public static byte[] bufferBytes;
	// [0]: one hold counter byte per key, [1]: raw key bits set by the key handlers
	public static long[] rowMasks;
	public static Image[] images;

	Image backBuffer;

	public static String[] lastArgs;
	public static byte pauseDelay;
	public static short inputCode;

	public static byte loadErrors;

	public static Random random;

	public static short originX;
	public static short originY;

	public static short frameCounter;
	public static short frameCounter2;
	public static byte stage;
	public static byte hintCommand;
	public static byte[] menuFlags;
	public static byte[] state;
	public static byte[] counters2;
	public static byte[] grid;
	public static byte[] blockData;
	public static byte[] bonusTable;
	public static byte[] palette;
	public static short[] counters;
	public static String[] labels;

	protected Menu menu;

	static final byte[][] cache = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};

	public static byte difficulty;
	public static byte level = 1;

	int pendingKey = -1;

	static final byte[] dirTable = {-1, -1, -1, -1, -1, -1, 0x00, 0x01, 0x00, 0x03, 0x00, 0x05, 0x00, 0x07, 0x00, 0x08, 0x00, 0x08, 0x00, 0x08, 0x00, 0x08, 0x00, 0x08, 0x00, 0x08, 0x02, 0x08, 0x04, 0x08, 0x06, 0x08};

	long startTime;

	void tickSlots() {
		int slot;
		// palette needs at least 32 bytes, 8 per slot.
		for (slot = 3; slot >= 0; --slot) {
			// Bytes 0-1 are a signed big-endian 16-bit value, raised by unsigned byte 4; reaching
			// 0xBC0 reseeds the slot and nothing is written back.
			int v30 = (palette[slot * 8 + 0] << 8 | palette[slot * 8 + 1] & 0xFF) + (palette[slot * 8 + 4] & 0xFF);
			if (v30 - 0xBC0 >= 0) {
				initSparkle(slot);
			} else {
				palette[slot * 8 + 0] = (byte) (v30 >> 8 & 0xFF);
				palette[slot * 8 + 1] = (byte) (v30 & 0xFF);
				// Bytes 2-3 drop by byte 5; going below -192 reseeds the slot.
				int v31 = (palette[slot * 8 + 2] << 8 | palette[slot * 8 + 3] & 0xFF) - (palette[slot * 8 + 5] & 0xFF);
				if (v31 - 0xFFFFFF40 < 0) {
					initSparkle(slot);
				} else {
					palette[slot * 8 + 2] = (byte) (v31 >> 8 & 0xFF);
					palette[slot * 8 + 3] = (byte) (v31 & 0xFF);
					// The low 7 bits of byte 7 wrap modulo 128; its top bit is kept.
					int v32 = (palette[slot * 8 + 7] & 0x7F) + (palette[slot * 8 + 6] & 0xFF);
					palette[slot * 8 + 7] &= ~0x7F;
					palette[slot * 8 + 7] |= (byte) (v32 & 0x7F);
				}
			}
		}
	}

	private int randomBelow(int bound) {
		// The mask keeps the value in 0..32767 before %, so the result is never negative; bound
		// must be positive.
		return (random.nextInt() & 32767) % bound;
	}

	private void drawFrame(int x, int y, int width, int height) {
		// drawRect covers width+1 pixels, hence the -1; anchor 20 is TOP|LEFT.
		graphics.drawRect(originX + x, originY + y, width - 1, height - 1);
	}

	private void fillBox(int x, int y, int width, int height) {
		graphics.fillRect(originX + x, originY + y, width, height);
	}

	private void drawLineAt(int x1, int y1, int x2, int y2) {
		graphics.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
	}

	private void drawSprite(int imageIndex, int dstX, int dstY, int srcX, int srcY, int srcW, int srcH, int transform) {
		graphics.drawRegion(images[imageIndex], srcX, srcY, srcW, srcH, transform, originX + dstX, originY + dstY, 20);
	}

	private void drawSpriteFrame(int imageIndex, int dstX, int dstY, int srcX, int srcY, int srcW, int srcH) {
		graphics.drawRegion(images[imageIndex], srcX, srcY, srcW, srcH, 0, originX + dstX, originY + dstY, 20);
	}

	private void drawImageRegion(Image image, int dstX, int dstY, int srcX, int srcY, int srcW, int srcH) {
		graphics.drawRegion(image, srcX, srcY, srcW, srcH, 0, originX + dstX, originY + dstY, 20);
	}

	private void drawText(int x, int y, String text) {
		graphics.drawString(text, originX + x, originY + y + (bufferBytes[1]), 20);

	}

	private void drawOutlinedText(int x, int y, String text, int fillColor, int outlineColor) {
		int baseX = x + originX;
		int baseY = y + originY;
		graphics.setColor(outlineColor);
		// Outline copies go one pixel right and one down, then the fill at the base position.
		graphics.drawString(text, baseX - 1 + 2, baseY + (bufferBytes[1]), 20);
		graphics.drawString(text, baseX, baseY + 1 + (bufferBytes[1]), 20);
		graphics.setColor(fillColor);
		graphics.drawString(text, baseX - 1 + 1, baseY + (bufferBytes[1]), 20);
	}

	private void vibrate(int durationUnits) {
		// Vibrates only when menuFlags[1] bit 0x02 is set, 50 ms per unit.
		if ((menuFlags[1] & 0x02) != 0)
			AquaRush2d.display.vibrate(50 * durationUnits);
	}

	private int collectHeldMask() {
		int i;
		int r = 0;
		for (i = 0; i < 8; ++i) {
			int v1 = (int) ((rowMasks[0] >> i * 8) & 0xFF);
			if (stage == 7) {
				if (v1 > 9 && v1 < 128) {
					r |= 1 << i;
				}
			} else {
				// Bytes 10..126 mean the key has been down at least six ticks in a row (1, 2, 4,
				// 6, 8, 10).
				if (v1 > 9 && v1 < 128) {
					r |= 1 << i;
				}
			}
		}
		return r;
	}

	private int collectAliveMask() {
		int i;
		int r = 0;
		for (i = 0; i < 8; ++i) {
			int v1 = (int) ((rowMasks[0] >> i * 8) & 0xFF);
			// Values 2..126 mean held past the first tick; the just-pressed 1 and the release
			// value 128 are left out.
			if (v1 > 1 && v1 < 128) {
				r |= 1 << i;
			}
		}
		return r;
	}

	private int collectOneMask() {
		int i;
		int r = 0;
		for (i = 0; i < 8; ++i) {
			if (((rowMasks[0] >> i * 8) & 0xFF) == 1) {
				r |= 1 << i;
			}
		}
		return r;
	}

	private boolean isSetInOnes(int index) {
		return checkFlag(index, collectOneMask());
	}

	private boolean isSetInHeld(int index) {
		return checkFlag(index, collectHeldMask());
	}

	private boolean isClearInAlive(int index) {
		if (checkFlag(index, collectAliveMask())) {
			return false;
		}
		return true;
	}

	/**
	 * While a soft-key code is pending every query is false, so isClearInAlive then returns true.
	 * Mask bits 0..7 follow the byte order set in applyInputs: up, down, left, right, fire, then
	 * the three number-key columns.
	 */
	private boolean checkFlag(int index, int mask) {
		if (inputCode != 0) {
			return false;
		}
		if (index == 15 && (mask & 0x01) != 0) {
			return true;
		}
		if (index == 16 && (mask & 0x02) != 0) {
			return true;
		}
		if (index == 13 && (mask & 0x04) != 0) {
			return true;
		}
		if (index == 14 && (mask & 0x08) != 0) {
			return true;
		}
		if (index == 17 && (mask & 0x10) != 0) {
			return true;
		}
		if (index == 2 && (mask & 0x20) != 0) {
			return true;
		}
		if (index == 3 && (mask & 0x40) != 0) {
			return true;
		}
		if (index == 4 && (mask & 0x80) != 0) {
			return true;
		}
		return false;
	}

	public void setMenuItem(int itemId, boolean enabled) {
		if (!menu.isActive(itemId)) {
			// Activating an inactive item first turns off ids 19 to 24.
			resetMenuItems();
		}
		menu.activate(itemId, enabled);
		// A non-null cache entry lists ids switched along with itemId.
		if (cache[itemId] != null) {
			for (int i = cache[itemId].length - 1; i >= 0; --i) {
				menu.activate(cache[itemId][i], enabled);
			}
		}
	}

	public void resetMenuItems() {
		for (int id = 19; id < cache.length; ++id) {
			menu.deactivate(id);
		}
	}

	/**
	 * Key byte: 0 idle, 1 on the first pressed tick, then 2, 4, 6 ... up to 126 while held, 128
	 * for one tick after release, then 0.
	 */
	private void updateStateBits(int bits, int mask, int shift, int index) {
		int v1 = (int) ((rowMasks[index] >> shift) & 0xFF);
		// Same as ~(0xFF << shift): clears this key's byte before it is rebuilt from its old value
		// v1.
		rowMasks[index] &= 0L - ((0xFFL << shift) + 1L);
		if ((mask & bits) != 0) {
			if (v1 == 0 || v1 == 128) {
				rowMasks[index] |= 1L << shift;
			}
			if (v1 >= 1 && v1 < 128) {
				// Example: v1 = 4 gives v3 = 3, stored as 6; v1 = 126 gives 64, capped to 63,
				// stored as 126.
				long v3 = (v1 >> 1) + 1L;
				if (v3 > 0x3F) {
					v3 = 0x3F;
				}
				rowMasks[index] |= v3 << (1 + shift);
			}
		} else {
			if (v1 >= 1 && v1 < 128) {
				rowMasks[index] |= 128L << shift;
			}
		}
	}

	private void applyInputs() {
		int v14 = readInputBits();
		// These byte positions fix the bit order checkFlag relies on; reordering the calls remaps
		// every key query.
		updateStateBits(v14, 2, 0, 0);
		updateStateBits(v14, 4, 8, 0);
		updateStateBits(v14, 8, 16, 0);
		updateStateBits(v14, 16, 24, 0);
		updateStateBits(v14, 1, 32, 0);
		updateStateBits(v14, 32, 40, 0);
		updateStateBits(v14, 64, 48, 0);
		updateStateBits(v14, 128, 56, 0);
		if (pauseDelay < 0 && inputCode == 0) {
			int v6 = consumePendingPress();
			// Soft-key releases get their own counters in rowMasks[6], only while no code is
			// pending and pauseDelay is negative.
			updateStateBits(v6, 1, 0, 6);
			updateStateBits(v6, 2, 8, 6);
		}
	}

	private int consumePendingPress() {
		int result = 0;
		// The left soft key wins when both releases are queued; both bits are dropped once either
		// is taken.
		if ((rowMasks[1] & 0x1000) != 0) {
			result |= 1;
			inputCode = 1;
		} else if ((rowMasks[1] & 0x2000) != 0) {
			result |= 2;
			inputCode = 2;
		}
		if (inputCode != 0) {
			// The stage goes in the high bits, e.g. a right soft key in stage 7 gives 0x72.
			inputCode |= stage << 4;
			rowMasks[1] &= ~0x1000L;
			rowMasks[1] &= ~0x2000L;
		}
		return result;
	}

	private int readInputBits() {
		int bits = 0;
		if ((rowMasks[1] & 0x10) != 0) {
			bits |= 2;
		}
		if ((rowMasks[1] & 0x20) != 0) {
			bits |= 4;
		}
		if ((rowMasks[1] & 0x40) != 0) {
			bits |= 8;
		}
		if ((rowMasks[1] & 0x80) != 0) {
			bits |= 16;
		}
		if ((rowMasks[1] & 0x100) != 0) {
			bits |= (1 << 0);
		}
		if ((rowMasks[1] & (1 << 1)) != 0) {
			bits |= (1 << 5);
		}
		if ((rowMasks[1] & (1 << 2)) != 0) {
			bits |= (1 << 6);
		}
		if ((rowMasks[1] & (1 << 3)) != 0) {
			bits |= (1 << 7);
		}
		// Key 0 counts as all three number-key columns pressed at once.
		if ((rowMasks[1] & (1 << 0)) != 0) {
			bits |= (1 << 5) | (1 << 6) | (1 << 7);
		}
		return bits;
	}

	private void updateStage() {
		if (stage != 15 && stage != 14) {
			// Wraps to 0 after 32767 and stays frozen in stages 14 and 15.
			++frameCounter;
			frameCounter &= 0x7FFF;
		}

		if (stage == 3) {
			if (frameCounter - 1 == 0) {
				menu.activate(0, true);
			}
			if (frameCounter > 50) {
				state[30] = 0;
				requestScreen(4);
			}
		}
		if (stage == 4) {
			if (frameCounter - 1 == 0) {
				menu.activate(1, true);
			}
		}
		if (stage == 5) {
			if (counters[4] == counters[5]) {
				requestScreen(6);
			}
		}
		if (stage == 6) {
			state[28]++;
			if (state[28] > 56) {
				state[12] &= ~0x40;
				state[12] &= ~0x20;
				state[24] = -1;
				state[14] = 0;
				requestScreen(7);
			}
		}

		if (stage == 7) {
			if (state[28] < 72) {
				state[28]++;
			}

			if ((state[13] & 0x08) != 0) {
				if ((frameCounter & 1) != 0) {
					// Rises every other tick and stops at 0xFFFF, held in the short as -1.
					int x = counters[7] & 0xFFFF;
					if (x < 0xFFFF) {
						x++;
					}
					counters[7] = (short) (x & 0xFFFF);
				}
			}

			tickTimers();

			byte phase = state[18];
			if (phase == 7 && frameCounter > 16) {
				state[18] = 8;
				menu.activate(10, true);
				queueEffect(0, state[24]);
				queueEffect(5, state[24]);
				vibrate(10);
				frameCounter = 0;
			}
			if (phase == 8) {
				if (frameCounter == 12) {

				}
				if (frameCounter > 48) {
					state[18] = 9;
					state[17] = (byte) 0x80;
					clearBoard();
					state[27] = (byte) 0xFF;
					frameCounter = 0;
				}
			}
			if (phase == 9 && frameCounter > 4) {
				state[18] = 10;
				frameCounter = 0;
			}
			if (phase == 10 && frameCounter > 16) {
				requestScreen(8);
				state[18] = 0;
				int x = (state[0] & 0xF);
				x++;
				state[30] = (byte) x;
			}

			for (int v6 = 0; v6 < 3; ++v6) {
				if (((state[7 + v6]) & 0x0F) > 0) {
					// The low nibble counts down to zero; the high nibble is kept.
					state[7 + v6] = (byte) ((state[7 + v6] & 0xF0) | ((state[7 + v6] & 0x0F) - 1));
				}
			}
		}
		if (stage == 8) {
			if (frameCounter > 142) {
				saveScore();
			}
		}
		if (stage == 9) {
			tickTimers();
		}
		if (stage == 10) {
			if (frameCounter > 140) {
				handleSelect();
			}
		}
		if (stage == 12) {
			if (frameCounter == 20) {
				setAction(10);
			}
			if (frameCounter > 100) {
				requestScreen(3);
			}
		}

	}

	void tickTimers() {
		if (state[21] != 0) {
			// The countdown pauses while state[12] bit 0x10 is set and state[24] is negative.
			if ((state[12] & 0x10) == 0 || state[24] >= 0) {
				state[21]--;
				if (state[21] == 0) {
					state[20] = 0;
					state[13] &= ~0x04;
				}
			}
		}
		if (state[22] < 5) {
			state[22]++;
		}
	}

	public void run() {
		// Text is drawn at y 188, so the canvas must be taller than 182 first.
		while (getHeight() - 182 <= 0) {
			Thread.yield();
		}
		// The property must parse as a positive byte, since it is the divisor deciding how many
		// ticks run per drawn frame.
		level = Byte.parseByte(app.getAppProperty("NAMCO-LOOP"));
		if (!initGame()) {
			app.notifyDestroyed();
			return;
		}

		while (graphics == null) {
			Thread.yield();
		}
		graphics.setFont(font);
		requestScreen(1);
		updateScreen();
		System.gc();
		Thread.yield();

		long lastTick = 0;
		long a1;

		while (!finished) {
			if (!isShown()) {
				Thread.yield();
				continue;
			}
			// difficulty counts logic ticks since startTime; the clock restarts only after a frame
			// is drawn and the count reset.
			if (difficulty == 0) {
				startTime = System.currentTimeMillis();
			}

			if (loadErrors == 0) {
				if (app.interrupted) {
					if (stage == 5 || stage == 6 || stage == 7 || stage == 8) {
						requestScreen(15);
						updateScreen();
					}
					// Clearing key state keeps keys held during the interruption from staying
					// pressed.
					rowMasks[0] = 0L;
					rowMasks[1] = 0L;
					inputCode = 0;
					app.interrupted = false;
					continue;
				}
				applyInputs();
				if (inputCode != 0) {
					handleInput();
				} else {
					updateScreen2();
				}
				difficulty++;
				if (pauseDelay >= 0) {
					runAction();
				}
				updateStage();
				if (hintCommand != -1) {
					updateScreen();
				}
			} else {
				loadScreenImages();
			}

			// in these stages only every level-th logic tick is drawn
			if (((stage == 7 && state[18] < 8) || stage == 8 || stage == 11 || stage == 13 || stage == 14)
					&& ((difficulty % level) != 0)) {
				Thread.yield();
				continue;
			}
			drawHud();
			flushGraphics();

			// 50 ms per logic tick since the frame started
			a1 = difficulty * 50;
			difficulty = 0;
			// Example: with level 2 two ticks run back to back, one frame is drawn, and the loop
			// waits until 100 ms after startTime, leaving up to 1 ms early.
			do {
				Thread.yield();
			} while (System.currentTimeMillis() - startTime < a1 - 1);
		}
		app.notifyDestroyed();
	}

	public void drawHud() {
		if (stage == 0) {
			return;
		}
		graphics.setFont(font);
		drawScreen();
		++frameCounter2;
		frameCounter2 &= 0xAFFFFFFF;
		drawMessages();

	}

	protected void keyPressed(int i) {
		if (i == -6) {
			return;
		}
		if (i == -7) {
			return;
		}


		if (i == Canvas.KEY_NUM0) {
			rowMasks[1] |= 1;
			return;
		}
		if (i == Canvas.KEY_NUM1 || i == Canvas.KEY_NUM4 || i == Canvas.KEY_NUM7) {
			// Keys in one column share a bit, so releasing any of them clears it even if another
			// is still down.
			rowMasks[1] |= 1 << 1;
			return;
		}
		if (i == Canvas.KEY_NUM2 || i == Canvas.KEY_NUM5 || i == Canvas.KEY_NUM8) {
			rowMasks[1] |= 1 << 2;
			return;
		}
		if (i == Canvas.KEY_NUM3 || i == Canvas.KEY_NUM6 || i == Canvas.KEY_NUM9) {
			rowMasks[1] |= 1 << 3;
			return;
		}

		try {
			i = getGameAction(i);
		} catch (Exception e) {

		}
		if (i == Canvas.UP) {
			rowMasks[1] |= 1 << 4;
			return;
		}
		if (i == Canvas.DOWN) {
			rowMasks[1] |= 1 << 5;
			return;
		}
		if (i == Canvas.LEFT) {
			rowMasks[1] |= 1 << 6;
			return;
		}
		if (i == Canvas.RIGHT) {
			rowMasks[1] |= 1 << 7;
			return;
		}
		if (i == Canvas.FIRE) {
			rowMasks[1] |= 1 << 8;
			return;
		}
	}

	public void keyReleased(int key) {
		// Soft keys act only on release and only while no earlier press awaits handling;
		// keyPressed ignores them.
		if (key == -6 && inputCode == 0) {
			rowMasks[1] |= 1 << 12;
			return;
		}
		if (key == -7 && inputCode == 0) {
			rowMasks[1] |= 1 << 13;
			return;
		}

		if (key == '*') {
			menuFlags[1] ^= 0x01;
			if ((menuFlags[1] & 0x01) != 0) {
				menu.enable();
			} else {
				menu.disable();
			}
			return;
		}
		if (key == Canvas.KEY_NUM0) {
			rowMasks[1] &= ~1;
			return;
		}
		if (key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM7) {
			rowMasks[1] &= ~(1 << 1);
			return;
		}
		if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM8) {
			rowMasks[1] &= ~(1 << 2);
			return;
		}
		if (key == Canvas.KEY_NUM3 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM9) {
			rowMasks[1] &= ~(1 << 3);
			return;
		}

		try {
			key = getGameAction(key);
		} catch (Exception e) {

		}
		if (key == Canvas.UP) {
			rowMasks[1] &= ~(1 << 4);
			return;
		}
		if (key == Canvas.DOWN) {
			rowMasks[1] &= ~(1 << 5);
			return;
		}
		if (key == Canvas.LEFT) {
			rowMasks[1] &= ~(1 << 6);
			return;
		}
		if (key == Canvas.RIGHT) {
			rowMasks[1] &= ~(1 << 7);
			return;
		}
		if (key == Canvas.FIRE) {
			rowMasks[1] &= ~(1 << 8);
			return;
		}
	}

	private void drawMessages() {
		if (lastArgs[0] != null) {
			drawOutlinedText(1, 188, lastArgs[0], 0x00FEFEFE, 0x00101010);
		}
		if (lastArgs[1] != null) {
			// Right-aligned so the text ends at x 175.
			drawOutlinedText(176 - (font.stringWidth(lastArgs[1]) + 1), 188, lastArgs[1], 0x00FEFEFE, 0x00101010);
		}

	}
}
