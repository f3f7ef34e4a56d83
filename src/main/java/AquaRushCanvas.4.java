import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class AquaRushCanvas
	extends GameCanvas
	implements Runnable
{
	protected Graphics g;
	public static long[] timers;
	
	public static Image[] images;
	public static String[] labels, nameParts, imagePaths;
	public static byte menuState;
	public static short offsetX, offsetY;//绘制图像的实际坐标偏移量
	public static short animTick; //动画计数
	public static short frameCounter;
	public static byte stage;
	public static byte cursor;
	public static byte[] flags;
	public static byte[] state;
	/**
	 * The board is 9 columns by 24 rows, with cell (x, y) at y * 9 + x. Falling cells move toward
	 * row 0.
	 */
	public static byte[] board;
	public static byte[] levelTable;
	public static byte[] highScores; //最高得分 10名*{名1 名2 名3 分数高8位 分数低8位}
	public static TextTable text;
	public static Font font;
	public static short[] counters2;
	public static String[] labels2;
	protected SoundManager sound;
	static short[] arrowCoords = new short[] {
		0, 16,
		0, 24,
		0, 32,
		0, 40,
		82, 40,
		82, 48,
		82, 56,
		82, 64,
	};
	public static byte version = 1;
	int lastKey = -1;
	public static final byte[] codeTable = {56, 23, 15, 15, 47, 63, 58, 60, 57, 61, 30, 51, 16};
	public static final String[] languages = {"en", "\u7b80\u4f53\u4e2d\u6587", "de", "DEUTSCH", "es", "ESPA\u00d1OL", "fr",
			"FRAN\u00c7AIS", "it", "ITALIANO", "nl", "NEDERLANDS", "cs", "\u010cE\u0160TINA"};
	
	// Cells flagged with 0x08 are falling; returns true while any cell is still falling.
	public boolean dropBlocks(int step)
	{
		// Rows are scanned upward, so a lower cell lands and loses 0x08 before the cell above it
		// is tested. This lets a stack settle in the same call.
		for (int x = 8; x >= 0; x--)
			for (int y = 0; y < 24; y++)
				if ((board[y * 9 + x] & 0x08) != 0) {
					int i = 0;
					for (; i < step; i++) {
						// Fall progress is kept in tenths of a row in state[30 + cell], so ty is
						// the cell's height in tenths. For example, y 5 with progress 12 and i 0
						// gives ty 38, which lies in row 3.
						int ty = y * 10 - ((state[30 + y * 9 + x] & 0xFF) + i);
						if (ty < 0)
							ty = 0;
						// A cell stops on the floor, on row state[17], or on a settled block in
						// the row ty reaches. It is then placed in the row holding ty + 1.
						if (ty == 0
								|| (ty / 10) == state[17]
								|| board[((ty / 10) * 9 + x)] != 0
									&& (board[((ty / 10) * 9 + x)] & 0x08) == 0) {
							board[(ty + 1) / 10 * 9 + x] = (byte)(board[y * 9 + x] & 0xFFFFFFF7);
							board[y * 9 + x] = 0;
							state[30 + y * 9 + x] = 0;
							break;
						}
					}
					// If the cell did not stop within step tenths, its progress grows by step and
					// it stays flagged. Progress is read unsigned, so it goes up to 255.
					if (i == step)
						state[30 + y * 9 + x] = (byte)((state[30 + y * 9 + x] & 0xFF) + i);
				}
		for (int x = 8; x >= 0; x--) {
			for (int y = 23; y >= 0; y--)
				if ((board[y * 9 + x] & 0x08) != 0)
					return true;
		}
		return false;
	}
	
	void startFlash()
	{
		state[12] |= 0x10;
		state[18] = 2;
		// A non-negative state[24] sends the sequence to phase 7 instead of phase 2.
		if (state[24] >= 0) {
			state[18] = 7;
			state[13] &= 0xFFFFFFF7;
			state[20]++;
			state[21] = 20;
			state[22] = 0;
			state[13] |= 0x04;
			sound.play(9, true);
			animTick = 0;
			return;
		}
		// After a run through phase 7 (flag 0x04 in state[13]), the count in state[20] restarts,
		// so it reads 1 after the increment below.
		if ((state[13] & 0x04) != 0) {
			state[20] = 0;
			state[13] &= 0xFFFFFFFB;
		}
		state[20]++;
		state[21] = 20;
		state[22] = 0;
	}
	
	/**
	 * The two slots are bits 0 and 1 of state[26]. The higher free slot is returned, or -1 when
	 * both are taken.
	 */
	int freeSlot()
	{
		int i = 1;
		for (; i >= 0; i--)
			if ((state[26] & 1 << i) == 0)
				break;
		return i;
	}

	// Middle index of the highest run of set bits in timers[2], or -1 if none is set.
	int midBitIndex()
	{
		int startBit = 23;
		for (; startBit >= 0; startBit--)
			if ((timers[2] & 1 << startBit) != 0L)
				break;
		if (startBit < 0)
			return startBit;
		int endBit = startBit;
		while (--endBit >= 0)
			if ((timers[2] & 1 << endBit) == 0L)
				break;
		// After the loop, endBit is one below the run, or -1. This increment makes it the lowest
		// set bit of the run.
		endBit++;
		if (((startBit - endBit) & 0x01) != 0)
			startBit++;
		// The + binds tighter than >>, so this is (startBit + endBit) / 2. With bits 5..2 set, the
		// odd gap 3 lifts startBit to 6, giving 4, the upper of the two middles. Bits 5..3 give 4
		// directly.
		return startBit + endBit >> 1;
	}
	
	void addEntry(int x, int y)
	{
		// When no slot is free, the entry is dropped.
		int writeSlot = freeSlot();
		if (writeSlot >= 0) {
			state[26] |= 1 << writeSlot;
			// x is packed from bit 16 up, y in bits 8 to 15, and 0x10 in the low byte. For
			// example, x 2 and y 4 give 0x020410.
			timers[4 + writeSlot] = x << 16 | y << 8 | 0x10;
		}
	}
	
	void updateState2()
	{
		// state18 is read once, so a phase set inside one block only runs on the next call. At
		// most one phase body runs per call.
		int state18 = state[18] & 0xFF;
		if (state18 == 0) {
			timers[2] = findFullRows();
			if (timers[2] == 0L) {
				if ((state[12] & 0x80) == 0)
					state[12] &= 0xFFFFFFDF;
				// A stack taller than 21 of the 24 rows queues command 9.
				if (state[15] > 21)
					queueCommand(9);
				return;
			}
			startFlash();
			return;
		}
		if (state18 == 1) {
			timers[2] = findFullRows();
			if (timers[2] == 0L) {
				state[18] = 0;
				state[12] &= 0xFFFFFFEF;
				state[12] |= 0x80;
				state[13] |= 0x04;
				advanceDrop();
				if (stage == 5 || stage == 6)
					return;
				// Only a positive gap between getSpeedLevel and the stack height minus one is
				// added to state[14]. For example, speed 5 and height 3 add 3.
				int delta = getSpeedLevel()
							- (state[15] - 1);
				if (delta > 0)
					state[14] += delta;
				return;
			}
			startFlash();
			return;
		}
		if (state18 == 2) {
			state[19]++;
			if (!canDrop()) {
				state[19] = 0;
				state[18] = 3;
			}
		}
		if (state18 == 3) {
			vibrate(6);
			sound.play(8, true);
			addEntry(randomBelow(4), midBitIndex());
			state[18] = 4;
			state[19] = 8;
		}
		if (state18 == 4) {
			state[19]--;
			if (state[19] <= 0)
				state[18] = 5;
		}
		if (state18 == 5) {
			clearMarkedRows();
			updateShooting();
			timers[2] = 0L;
			state[18] = 6;
			state[19] = 0;
		}
		if (state18 == 6) {
			state[19]++;
			if (!dropBlocks(computeScoreDelta())) {
				state[18] = 1;
				state[19] = 0;
				// Stack height is one more than the highest non-empty row, or 0 for an empty
				// board. A top block in row 7 gives 8.
				int y = 23;
				for (; y >= 0; y--) {
					int x1 = 8;
					for (; x1 >= 0; x1--)
						if (board[y * 9 + x1] != 0)
							break;
					if (x1 >= 0)
						break;
				}
				y++;
				state[15] = (byte)(y & 0xFF);
			}
		}
		// Phase 8 clears row state[24] + animTick across all nine columns, skipping rows past the
		// top.
		if (state18 == 8)
			for (int x = 8; x >= 0; x--) {
				int gy = state[24] + animTick;
				if (gy < 24)
					board[gy * 9 + x] = 0;
			}
		if (state18 == 8 && state[17] >= 0)
			state[17]--;
	}
	
	int computeScoreDelta()
	{
		int old = state[23];
		// This equals four times state[19]. The returned delta is the growth since the last call,
		// capped at 10, so dropBlocks moves a cell at most one row per tick. For example,
		// state[19] going from 2 to 3 gives 12 - 8 = 4.
		state[23] = (byte)((((state[19] & 0xFF) <<0x03) * 10 / 20));
		int delta = state[23] - old;
		if (delta > 10)
			delta = 10;
		return delta;
	}
	
	void updateLevel()
	{
		// The * 1000 / 1000 cancels out, so this is counters2[7] / 20 in whole steps.
		int timeStepSum = counters2[7] * 1000 / 1000 / 20;
		// There are three bands: 30 steps per level up to 10, then 24 per level for 11 to 30, then
		// 18 per level from 31, capped at 59. For example, counters2[7] 10000 gives 500 steps, and
		// level 11 + 170 / 24 = 18.
		if (timeStepSum < 330)
		{
			state[10] = (byte)(timeStepSum / 30);
			return;
		}
		if (timeStepSum < 810)
		{
			state[10] = (byte)((timeStepSum - 330) / 24 + 11);
			return;
		}
		int level = (timeStepSum - 810) / 18 + 31;
		if (level >= 60)
			level = 59;
		state[10] = (byte)(level & 0xFF);
	}
	
	void drawResultPanel()
	{
		int srcIndex = 0;
		boolean isDefault = imagePaths[2].equals("/fr0.png");
		int baseWidth = 10;
		if (!isDefault) {
			// the widths are read before srcIndex is set, so they come from the first pattern set
			baseWidth = patternTable[srcIndex + 21 + 2] + patternTable[srcIndex + 24 + 2];
			srcIndex = 28 * flags[2];
		}
		if (imagePaths[2].equals("/fr6.png"))
			baseWidth++;

		// A title whose tiles plus a 32 px gap reach 236 px is split over two lines at y 8 and 32.
		// Otherwise it is centred on one line at y 16. For example, 10 tiles give 232 px, so the
		// left edge is 4.
		if (baseWidth * 20 + 32 >= 236) {
			int baseLeft = 30;
			// patternTable holds (column, row, width) triples in 20 x 22 px tile units. Each set
			// is 28 entries, chosen by flags[2].
			drawTile(6,
				baseLeft, 8,
				patternTable[srcIndex + 21] * 20,
				patternTable[srcIndex + 22] * 22,
				patternTable[srcIndex + 23] * 20,
				22
			);
			if (imagePaths[2].equals("/fr6.png")) {
				drawTile(6,
					baseLeft + 180 - (patternTable[srcIndex + 24 + 2] + 1) * 20,
					32,
					patternTable[srcIndex + 24] * 20,
					patternTable[srcIndex + 25] * 22,
					patternTable[srcIndex + 26] * 20,
					22
				);
				drawTile(6,
					baseLeft + 180 - (patternTable[srcIndex + 24 + 2] + 1) * 20
						+ patternTable[srcIndex + 24 + 2] * 20,
					16,
					200,
					22,
					20,
					22
				);
			} else {
				drawTile(6,
					baseLeft + 180 - patternTable[srcIndex + 24 + 2] * 20,
					32,
					patternTable[srcIndex + 24] * 20,
					patternTable[srcIndex + 25] * 22,
					patternTable[srcIndex + 26] * 20,
					22
				);
			}
			// state[30] below 10 takes one tile. From 10 up, the tens tile always comes from
			// source x 20 and the units tile from state[30] % 10.
			if (state[30] < 10) {
				drawTile(6,
					baseLeft + (patternTable[srcIndex + 21 + 2] + 1) * 20,
					8,
					state[30] % 10 * 20,
					patternTable[srcIndex + 27] * 22,
					20,
					22
				);
			} else {
				drawTile(6,
					baseLeft + (patternTable[srcIndex + 21 + 2] + 1) * 20,
					8,
					20,
					patternTable[srcIndex + 27] * 22,
					20,
					22
				);
				drawTile(6,
					baseLeft + (patternTable[srcIndex + 21 + 2] + 2) * 20,
					8,
					state[30] % 10 * 20,
					patternTable[srcIndex + 27] * 22,
					20,
					22
				);
			}
		} else {
			int baseLeft = (240 - baseWidth * 20 - 32) / 2;

			drawTile(6,
				baseLeft, 16,
				patternTable[srcIndex + 21] * 20,
				patternTable[srcIndex + 22] * 22,
				patternTable[srcIndex + 23] * 20,
				22
			);
			drawTile(6,
				baseLeft + patternTable[srcIndex + 23] * 20 + 32,
				16,
				patternTable[srcIndex + 24] * 20,
				patternTable[srcIndex + 25] * 22,
				patternTable[srcIndex + 26] * 20,
				22
			);
			if (imagePaths[2].equals("/fr6.png")) {
				drawTile(6,
					baseLeft + patternTable[srcIndex + 21 + 2] * 20 + 32
						+ patternTable[srcIndex + 24 + 2] * 20,
					16,
					200,
					22,
					20,
					22
				);
			}
			if (state[30] < 10) {
				drawTile(6,
					baseLeft + patternTable[srcIndex + 21 + 2] * 20 + 6,
					16,
					state[30] % 10 * 20,
					patternTable[srcIndex + 27] * 22,
					20,
					22
				);
			} else {
				drawTile(6,
					baseLeft + patternTable[srcIndex + 21 + 2] * 20 - 4,
					16,
					20,
					patternTable[srcIndex + 27] * 22,
					20,
					22
				);
				drawTile(6,
					baseLeft + patternTable[srcIndex + 21 + 2] * 20 + 12,
					16,
					state[30] % 10 * 20,
					patternTable[srcIndex + 27] * 22,
					20,
					22
				);
			}
		}

		g.setClip(offsetX + 20, offsetY + 50, 200, 162);
		g.setColor(0x101010);
		// Frames 1 to 3 grow the dark box around the panel centre at x 120. At frame 2 it spans x
		// 70 to 170.
		if (animTick != 0 && animTick - 4 < 0) {
			int halfW = 100 * (4 - animTick) >> 2;
			int halfH = 81 * (4 - animTick) >> 2;
			int symW = 100 * animTick >> 1;
			int symH = 81 * animTick >> 1;
			fillBox(20 + halfW, 50 + halfH, symW, symH);
		}
		if (animTick - 4 >= 0) {
			fillBox(20, 50, 200, 162);
			g.setColor(0xFE4EFE);
			drawText(36 - font.stringWidth(nameParts[27]),
					52,
					TextTable.strings[13]);
			String str = new StringBuffer()
					.append(formatDecimal(counters2[7] & 0xFFFF))
					.append(" ")
					.append(TextTable.strings[3])
					.toString();
			drawText(212 - font.stringWidth(str),
					52,
					str);
		}
		if (animTick - 8 >= 0) {
			String str;
			g.setClip(offsetX + 20 + 8, offsetY + 50 + 30, 184, 132);
			int scrolled = 0;
			// From frame 16 the list scrolls one step per frame, each step 26 / 3 px, until it
			// reaches state[28] steps. Reaching it jumps animTick to 31.
			if (animTick - 16 > 0) {
				scrolled = state[28] & 0xFF;
				if (animTick - 31 < 0 && (scrolled = animTick - 16) >= (state[28] & 0xFF)) {
					animTick = 31;
					scrolled = state[28] & 0xFF;
				}
			}
			int scanimeop = scrolled * 26 / 3;
			int offX = 0;
			int offY = 0;
			int offF = 0;
			// Frames 31 to 33 push the rows from state[27] down by one 26 px row. From frame 34
			// the new entry slides left by up to 200 px, so x 274 ends at the name column 74 and
			// 412 ends at the score edge 212.
			if (animTick - 31 >= 0) {
				if (animTick - 34 < 0) {
					offF = (animTick - 31) * 26 / 3;
				} else {
					offF = 26;
					if (animTick - 42 < 0)
						offX = -(animTick - 34) * 200 / 8;
					else
						offX = -200;
				}
			}
			g.setColor(0xFF0000);
			for (int i = 9; i >= 0; i--) {
				offY = 186 - 26 * (9 - i) + scanimeop;
				drawScoreRow(36, offY, i + 1);
				if (i >= (state[27] & 0xFF))
					offY += offF;
				// A negative first name byte marks an empty slot, which is shown with a
				// placeholder string.
				if (highScores[i * 5] < 0) {
					str = TextTable.strings[19];
					drawText(212 - font.stringWidth(str), offY, str);
				}
				if (highScores[i * 5] >= 0) {
					g.setColor(0xFEFEFE);
					drawText(
						74,
						offY,
						(new StringBuffer())
								.append(nameParts[highScores[i * 5]])
								.append(nameParts[highScores[i * 5 + 1]])
								.append(nameParts[highScores[i * 5 + 2]])
								.toString()
					);
					g.setColor(0xFF0000);
					// The score is a 16-bit value, high byte first, in bytes 3 and 4 of the 5-byte
					// entry.
					int score = (highScores[i * 5 + 3] & 0xFF) << 8;
					score |= highScores[i * 5 + 4] & 0xFF;
					str = new StringBuffer()
							.append(formatDecimal(score))
							.append(" ")
							.append(TextTable.strings[3])
							.toString();
					drawText(212 - font.stringWidth(str), offY, str);
				}
			}
			offY = 186 - 26 * (9 - (state[27] & 0xFF)) + scanimeop;
			g.setColor(0x00FF00);
			drawText(274 + offX, offY, TextTable.strings[14]);
			g.setColor(0xFF0000);
			str = new StringBuffer()
					.append(formatDecimal(counters2[7]&0xFFFF))
					.append(" ")
					.append(TextTable.strings[3])
					.toString();
			drawText(412 - font.stringWidth(str) + offX, offY, str);
		}
		// This restores the full 240 x 262 clip after the nested panel clips.
		g.setClip(offsetX, offsetY, 240, 262);
	}

	void checkRecord() {
		if (isOneTriggered(17))
			saveRecord();
	}

	void saveRecord() {
		// Round results go into highScores from index 50, two bytes each, high byte first. The low
		// nibble of state[0] counts them, and the high nibble is kept.
		highScores[50 + (state[0] & 0xF) * 2] = (byte)( counters2[7] >> 8 & 0xFF);
		highScores[50 + (state[0] & 0xF) * 2 + 1] = (byte)( counters2[7] & 0xFF);
		int next = (state[0] & 0xF) + 1;
		state[0] &= 0xFFFFFFF0;
		state[0] |= (byte)(next & 0xF);
		state[12] |= 0x04;
		// Command 10 is queued once all getRowLength rounds are stored, otherwise command 5.
		if (next >= getRowLength())
			queueCommand(10);
		else
			queueCommand(5);
	}

	void showMessage()
	{
		showMessage(TextTable.strings[15]);
	}
	
	void onRetry() {
		if (isOneTriggered(17)) {
			sound.play(3, true);
			restartGame();
		}
	}
	
	void restartGame()
	{
		queueCommand(5);
	}
	
	boolean hasHigherScore()
	{
		// On the title stage, this returns true when counters2[8] beats any of the ten scores
		// loaded from table 3. A zero never qualifies.
		if (isTitleStage()) {
			loadScores(3, 0);
			if (counters2[8] == 0)
				return false;
			for (int i = 9; i >= 0; i--)
				if (((highScores[i * 5 + 3] & 0xFF) << 8 | highScores[i * 5 + 4] & 0xFF) < (counters2[8] & 0xFFFF))
					return true;
			return false;
		}
		// Otherwise it returns true when any table score for a stored round exceeds that round's
		// saved result.
		for (int sub = (state[0] & 0xF) - 1; sub >= 0; sub--) {
			loadScores(state[0] >> 4 & 0xF, sub + 1);
			for (int i = 9; i >= 0; i--)
				if (((highScores[i * 5 + 3] & 0xFF) << 8 | highScores[i * 5 + 4] & 0xFF) > ((highScores[50 + sub * 2] & 0xFF) << 8 | highScores[50 + sub * 2 + 1] & 0xFF))
					return true;
		}
		return false;
	}
	
	void drawRankList()
	{
		// n is the 1-based number of the next round. The last and second-to-last rounds use
		// two-part titles, and other rounds use a label plus a number.
		int n = (state[0] & 0xF) + 1;
		int rowLen = getRowLength();
		int headLen = 10;
		int srcIndex = 0;
		if (!imagePaths[2].equals("/fr0.png"))
			srcIndex = 28 * flags[2];

		int totalW = 0;
		if (rowLen == n) {
			if (imagePaths[2].equals("/fr0.png"))
				headLen = 11;
			if (!imagePaths[2].equals("/fr0.png")) {
				headLen = patternTable[srcIndex + 9 + 2]
						+ patternTable[srcIndex + 12 + 2];
				if (patternTable[srcIndex + 12 + 2] != 0)
					headLen++;
			}
			// The /fr6.png set adds one 20 px tile, taken from source (200, 22), to the title
			// width.
			if (imagePaths[2].equals("/fr6.png"))
				headLen++;
		} else if (rowLen - 1 == n) {
			if (imagePaths[2].equals("/fr0.png"))
				headLen = 10;
			if (!imagePaths[2].equals("/fr0.png")) {
				headLen = patternTable[srcIndex + 3 + 2]
						+ patternTable[srcIndex + 6 + 2];
				if (patternTable[srcIndex + 6 + 2] != 0)
					headLen++;
			}
		} else {
			headLen = 7;
			if (!imagePaths[2].equals("/fr0.png"))
				headLen = patternTable[srcIndex + 0 + 2] + 1 + 1;
			// A two-digit round number needs one more 20 px tile.
			if (n > 9) {
				headLen += 1;
			}
		}
		totalW = headLen * 20;
		// outside the slide-in and slide-out steps the titles are drawn in place
		if (state[28] >= 16 && (state[28] < 56 || state[28] >= 72)) {
			if (totalW >= 236) {
				int left = 40;
				if (rowLen == n) {
					drawTile(6,
						left,
						40,
						patternTable[srcIndex + 9] * 20,
						patternTable[srcIndex + 10] * 22,
						patternTable[srcIndex + 11] * 20,
						22
					);
					if (imagePaths[2].equals("/fr6.png")) {
						drawTile(6,
							left + patternTable[srcIndex + 9 + 2] * 20,
							40,
							200,
							22,
							20,
							22
						);
					}
					drawTile(6,
						left + 160 - patternTable[srcIndex + 12 + 2] * 20,
						64,
						patternTable[srcIndex + 12] * 20,
						patternTable[srcIndex + 13] * 22,
						patternTable[srcIndex + 14] * 20,
						22
					);
				}
				if (rowLen - 1 == n) {
					drawTile(6,
						left,
						40,
						patternTable[srcIndex + 3] * 20,
						patternTable[srcIndex + 4] * 22,
						patternTable[srcIndex + 5] * 20,
						22
					);
					drawTile(6,
						left + 160 - patternTable[srcIndex + 6 + 2] * 20,
						64,
						patternTable[srcIndex + 6] * 20,
						patternTable[srcIndex + 7] * 22,
						patternTable[srcIndex + 8] * 20,
						22
					);
				}
			} else {
				int left = (240 - totalW) / 2;

				if (rowLen == n) {
					drawTile(6,
						left,
						64,
						patternTable[srcIndex + 9] * 20,
						patternTable[srcIndex + 10] * 22,
						patternTable[srcIndex + 11] * 20,
						22
					);
					if (imagePaths[2].equals("/fr6.png")) {
						drawTile(6,
							left + patternTable[srcIndex + 9 + 2] * 20,
							64,
							200,
							22,
							20,
							22
						);
						drawTile(6,
							left + (patternTable[srcIndex + 9 + 2] + 2) * 20,
							64,
							patternTable[srcIndex + 12] * 20,
							patternTable[srcIndex + 13] * 22,
							patternTable[srcIndex + 14] * 20,
							22
						);
					} else {
						drawTile(6,
							left + (patternTable[srcIndex + 9 + 2] + 1) * 20,
							64,
							patternTable[srcIndex + 12] * 20,
							patternTable[srcIndex + 13] * 22,
							patternTable[srcIndex + 14] * 20,
							22
						);
					}
				} else if (rowLen - 1 == n) {
					drawTile(6,
						left,
						64,
						patternTable[srcIndex + 3] * 20,
						patternTable[srcIndex + 4] * 22,
						patternTable[srcIndex + 5] * 20,
						22
					);
					drawTile(6,
						left + (patternTable[srcIndex + 3 + 2] + 1) * 20,
						64,
						patternTable[srcIndex + 6] * 20,
						patternTable[srcIndex + 7] * 22,
						patternTable[srcIndex + 8] * 20,
						22
					);
				} else if (n > 9) {
					drawTile(6,
						left,
						64,
						patternTable[srcIndex + 0] * 20,
						patternTable[srcIndex + 1] * 22,
						patternTable[srcIndex + 2] * 20,
						22
					);
					drawTile(6,
						left + (patternTable[srcIndex + 0 + 2] + 1) * 20,
						64,
						20,
						patternTable[srcIndex + 27] * 22,
						20,
						22
					);
					drawTile(6,
						left + (patternTable[srcIndex + 0 + 2] + 2) * 20,
						64,
						n % 10 * 20,
						patternTable[srcIndex + 27] * 22,
						20,
						22
					);
				} else {
					drawTile(6,
						left,
						64,
						patternTable[srcIndex + 0] * 20,
						patternTable[srcIndex + 0 + 1] * 22,
						patternTable[srcIndex + 0 + 2] * 20,
						22
					);
					drawTile(6,
						left + (patternTable[srcIndex + 0 + 2] + 1) * 20,
						64,
						n % 10 * 20,
						patternTable[srcIndex + 27] * 22,
						20,
						22
					);
				}
			}
		} else {
			// Slide-in counts time down from 16 to 1 over state[28] 0 to 15, and slide-out counts
			// up from 1 to 16 over 56 to 71. With left 40 and time 8, the offset is 8 * 200 / 16 =
			// 100.
			int time = 16 - state[28];
			if (state[28] >= 16)
				time = state[28] + 1 - 56;
			if (totalW >= 236) {
				int left = 40;
				int left2 = time * (240 - left) / 16;
				if (rowLen == n) {
					drawRibbon(left,
						40,
						patternTable[srcIndex + 9] * 20,
						patternTable[srcIndex + 10] * 22,
						patternTable[srcIndex + 11] * 20,
						left2);
					if (imagePaths[2].equals("/fr6.png"))
						drawRibbon(
							left + patternTable[srcIndex + 9 + 2] * 20,
							40,
							200,
							22,
							20,
							left2
						);
					drawRibbon(left + 160 + 16 - patternTable[srcIndex + 12 + 2] * 20,
							64,
							patternTable[srcIndex + 12] * 20,
							patternTable[srcIndex + 13] * 22,
							patternTable[srcIndex + 14] * 20,
							left2);
				}
				if (rowLen - 1 == n) {
					drawRibbon(left,
						40,
						patternTable[srcIndex + 3] * 20,
						patternTable[srcIndex + 4] * 22,
						patternTable[srcIndex + 5] * 20,
						left2);
					drawRibbon(left + 160 + 16 - patternTable[srcIndex + 6 + 2] * 20,
							64,
							patternTable[srcIndex + 6] * 20,
							patternTable[srcIndex + 7] * 22,
							patternTable[srcIndex + 8] * 20,
							left2);
				}
			} else {
				int left = (240 - totalW) / 2;
				int left2 = time * (240 - left) / 16;
				if (rowLen == n) {
					drawRibbon(left,
						64,
						patternTable[srcIndex + 9] * 20,
						patternTable[srcIndex + 10] * 22,
						patternTable[srcIndex + 11] * 20,
						left2);
					if (imagePaths[2].equals("/fr6.png")) {
						drawRibbon(left + patternTable[srcIndex + 9 + 2] * 20,
								64,
								200,
								22,
								20,
								left2);
						drawRibbon(left + (patternTable[srcIndex + 9 + 2] + 2) * 20,
								64,
								patternTable[srcIndex + 12] * 20,
								patternTable[srcIndex + 13] * 22,
								patternTable[srcIndex + 14] * 20,
								left2);
					} else {
						drawRibbon(left + (patternTable[srcIndex + 9 + 2] + 1) * 20,
								64,
								patternTable[srcIndex + 12] * 20,
								patternTable[srcIndex + 13] * 22,
								patternTable[srcIndex + 14] * 20,
								left2);
					}
				} else if (rowLen - 1 == n) {
					drawRibbon(left,
						64,
						patternTable[srcIndex + 3] * 20,
						patternTable[srcIndex + 4] * 22,
						patternTable[srcIndex + 5] * 20,
						left2);
					drawRibbon(left + (patternTable[srcIndex + 3 + 2] + 1) * 20,
							64,
							patternTable[srcIndex + 6] * 20,
							patternTable[srcIndex + 7] * 22,
							patternTable[srcIndex + 8] * 20,
							left2);
				} else if (n > 9) {
					drawRibbon(left,
							64,
							0,
							0,
							100,
							left2);
					drawRibbon(left + (patternTable[srcIndex + 0 + 2] + 1) * 20,
							64,
							20,
							patternTable[srcIndex + 27] * 22,
							20,
							left2);
					drawRibbon(left + (patternTable[srcIndex + 0 + 2] + 2) * 20,
							64,
							n % 10 * 20,
							patternTable[srcIndex + 27] * 22,
							20,
							left2);
				} else {
					drawRibbon(left,
							64,
							0,
							0,
							100,
							left2);
					drawRibbon(left + (patternTable[srcIndex + 0 + 2] + 1) * 20,
							64,
							n % 10 * 20,
							patternTable[srcIndex + 27] * 22,
							20,
							left2);
				}
			}
		}
	}

}
