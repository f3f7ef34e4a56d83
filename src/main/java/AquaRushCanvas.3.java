import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class AquaRushCanvas extends GameCanvas implements Runnable {
	public AquaRush2d game;
	protected Graphics graphics;

	public static byte[] blockData;
	public static long[] timers;
	public static String[] labels;
	public static String[] imagePaths;
	public static Random random;
	public static short animTick;
	public static short frameCounter;
	public static byte stage;
	public static byte cursor;
	public static byte[] flags;
	public static byte[] state;
	public static byte[] cellTable;
	public static byte[] levelBuffer;
	public static byte[] board;
	public static byte[] levelTable;
	public static byte[] blockVariants;
	public static byte[] counters;
	public static byte[] highScores;
	public static byte[] buffer;
	public static byte[] scratchBuffer = new byte[184];
	public static byte[] bonusData;
	public static short[] counters2;
	public static String[] labels2;
	protected SoundManager sound;
	static final byte[][] emptyRows = new byte[][] { null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null };

	public static byte extraMode;
	public static byte version = (byte) 1;
	int lastKey = -1;
	// Cell bit masks of each piece shape (two rows of three columns)
	public static final byte[] pieceShapes = { 56, 23, 15, 15, 47, 63, 58, 60,
			57, 61, 30, 51, 16 };
	static final int[] colorPalette = { 16189295, 16189419, 5458935, 2529783,
			518135, 651909, 3207689, 11794183, 16232199, 16189191 };
	// Pairs of language code and display name
	public static final String[] languages = { "en",
			"\u7b80\u4f53\u4e2d\u6587", "de", "DEUTSCH", "es",
			"ESPA\u00d1OL", "fr", "FRAN\u00c7AIS", "it", "ITALIANO", "nl",
			"NEDERLANDS", "cs", "\u010cE\u0160TINA" };
	long lastTime;

	int getRowLength() {
		int world = state[0] >> 4 & 15;
		return world == 1 ? 10 : (world == 0 ? 8 : 12);
	}

	String formatTwoDigits(int value) {
		return (new StringBuffer(String.valueOf(Integer.toString(value / 10))))
				.append(Integer.toString(value % 10)).toString();
	}

	int getMoveDelay() {
		return this.isTitleStage() ? 3
				: (state[0] & 15) + (4 - (state[0] >> 3 & 30));
	}

	/**
	 * Shifting binds looser than subtraction, so this is (rowLength - level) * 2 - 2; with bit 4
	 * of state[12] set, one level less is used. Row length 10 at level 3 gives 12.
	 */
	int getStartColumn() {
		return (state[12] & 4) == 0 ? (this.getRowLength() - (state[0] & 15) << 1) - 2
				: (this.getRowLength() - ((state[0] & 15) - 1) << 1) - 2;
	}

	int getScrollPosition() {
		return counters2[4] + counters2[6] >> 1;
	}

	void drawScrollingBoard() {
		if (this.isTitleStage()) {
			graphics.setColor(1052688);
			this.fillBox(0, 0, 240, 262);
		} else {
			int scroll = this.getScrollPosition();
			if (state[18] == 8 && (frameCounter & 1) == 0) {
				scroll += 8;
			}

			// Each tile is 131 pixels high, and the two that fill the screen make 262. The tile
			// index is never below 1, and the offset never negative.
			int screen = scroll / 131 - this.getStartColumn() + 1;
			int offset = scroll % 131;
			if (screen <= 0) {
				screen = 1;
			}

			if (offset < 0) {
				offset = 0;
			}

			if (offset == 0) {
				drawTile(screen, 0, 0, 0, 0, 240, 131);
				drawTile(screen + 1, 0, 131, 0, 0, 240, 131);
			} else {
				drawTile(screen, 0, 0, 0, offset, 240, 131 - offset);
				drawTile(screen + 1, 0, 131 - offset, 0, 0, 240, 131);
				if (screen - 3 < 0) {
					drawTile(screen + 2, 0, 131 - offset + 131, 0, 0, 240, offset);
				}
			}
		}
	}

	// Sets the neighbour link bits (0x10/0x20 horizontal, 0x40/0x80 vertical)
	void computeTileEdges(byte[] cells, int width) {
		// Mask -241 keeps the type bits and bit 8 but clears link bits 0x10 to 0x80, so links are
		// rebuilt from scratch. The grid is taken to be 24 rows of `width` cells.
		for (int row = 23; row >= 0; --row) {
			for (int col = width - 1; col >= 0; --col) {
				cells[row * width + col] &= -241;
			}
		}

		int i;
		for (int row = 0; row < 24; ++row) {
			for (i = 0; i < width
					&& cells[row * width + i] != 4; ++i) {
			}

			// A row that holds a cell equal to 4 turns every non-empty cell in it into a bare 4
			// with all flags dropped.
			if (i != width) {
				for (int k = 0; k < width; ++k) {
					if ((cells[row * width + k] & 7) != 0) {
						cells[row * width + k] &= -8;
						cells[row * width + k] = 4;
					}
				}
			}
		}

		for (i = 0; i < 24; ++i) {
			for (int col = 0; col < width; ++col) {
				if ((cells[i * width + col] & 7) != 0) {
					if (col < width - 1
							&& (cells[i * width + col + 1] & 7) == (cells[i
									* width + col] & 7)
							&& (cells[i * width + col + 1] & 8) == 0
							&& (cells[i * width + col] & 8) == 0) {
						cells[i * width + col] |= 32;
						cells[i * width + col + 1] |= 16;
					}

					// Only cells whose type lacks bit 4 link downward, so type 4 cells link only
					// sideways, and then only when neither cell has bit 8.
					if (i < 23
							&& (cells[i * width + col] & 4) == 0
							&& (cells[(i + 1) * width + col] & 7) == (cells[i
									* width + col] & 7)) {
						cells[i * width + col] |= 128;
						cells[(i + 1) * width + col] |= 64;
					}
				}
			}
		}

	}

	void updateGame() {
		int lockDelay = 5;
		int settleDelay = 8;
		state[12] &= -3;
		state[12] &= -2;
		this.checkMoveInput();
		// After a spawn, bit 32 holds gravity, and state[29] keeps it waiting four frames more.
		if ((state[12] & 32) == 0) {
			if (state[29] == 0) {
				this.stepGravity();
			}

			if (state[29] != 0) {
				--state[29];
			}
		}

		if ((state[12] & 2) == 0 && (state[12] & 64) == 0
				&& (state[12] & 16) == 0) {
			this.scrollBoard(this.tickFall());
			if ((state[12] & 128) != 0 && state[15] > this.getSpeedLevel()) {
				state[12] &= -129;
				this.advanceDrop();
				if (stage == 5 || stage == 6) {
					state[12] |= 64;
				}
			}
		}

		// reserveDropCells sets bit 1 when no column can move. From then on, state[6] counts
		// frames, and key 15 pushes it past both delays at once.
		if ((state[12] & 1) != 0) {
			if (!this.isTitleStage()) {
				lockDelay = levelTable[state[10] * 3 + 2] >> 4 & 15;
				settleDelay = levelTable[state[10] * 3 + 2] & 15;
			}

			if (this.isOneTriggered(15) || this.isMidTriggered(15)) {
				state[6] = (byte) (lockDelay + settleDelay + 1);
			}

			if ((state[6] & 255) > lockDelay) {
				if ((state[12] & 8) == 0) {
					state[12] |= 8;
					sound.play(6, true);
				}

				// The piece is written into the board only after the settle delay, and only when
				// no column animation (state[7..9]) is running.
				if ((state[6] & 255) > settleDelay && state[7] == 0 && state[8] == 0
						&& state[9] == 0) {
					sound.play(7, true);
					// counters2[3] is in tenths of a row; piece rows that would fall above board
					// row 0 are skipped.
					int baseRow = counters2[3] / 10;

					int i;
					int j;
					for (i = 23; i >= 0; --i) {
						if (baseRow + i >= 0) {
							for (j = 2; j >= 0; --j) {
								if (cellTable[i * 3 + j] != 0) {
									board[(baseRow + i) * 9 + state[1]
											+ j] = 3;
								}
							}
						}
					}

					// state[15] becomes one past the last row at or below it that holds anything;
					// if no such row exists, it is left unchanged.
					i = state[15] - 1;

					for (j = state[15]; j < 24; ++j) {
						for (int k = 8; k >= 0; --k) {
							if (board[j * 9 + k] != 0) {
								i = j;
								break;
							}
						}
					}

					state[15] = (byte) (i + 1);
					this.spawnPiece();
				}
			}

			// Read through & 255 so the count runs to 255 before wrapping.
			++state[6];
		} else {
			state[6] = 0;
		}

		if (stage != 5 && stage != 6) {
			updateState2();
		}

		this.updateTimers();
		if (this.isTitleStage()) {
			updateLevel();
		}

	}

	void updateTimers() {
		if (state[18] < 9) {
			this.moveSprites();
		}

		this.updateSlots();

		for (int slot = 1; slot >= 0; --slot) {
			if ((state[26] & 1 << slot) != 0) {
				// The low byte of each timer is a frame countdown; the upper bits are kept. When
				// it drops below zero, the slot's bit in state[26] is cleared.
				int ticks = (int) (timers[4 + slot] & 255L);
				--ticks;
				timers[4 + slot] &= -256L;
				if (ticks < 0) {
					state[26] &= ~(1 << slot);
				} else {
					timers[4 + slot] |= (long) (ticks & 255);
				}
			}
		}

	}

	int getSpeedLevel() {
		if (this.isTitleStage()) {
			if (state[10] - 20 < 0) {
				return 10;
			} else {
				return state[10] - 40 < 0 ? 11 : 12;
			}
		} else {
			return (byte) (10 + (state[0] >> 4));
		}
	}

	void smoothScroll() {
		// counters2[6] eases counters2[4] toward counters2[5]. state[11] is the speed: it grows to
		// at most 59 while the gap exceeds twice the offset, then shrinks to 1. The jump to the
		// target comes once the offset reaches or passes it.
		if (counters2[5] != counters2[4]) {
			int distance = counters2[4] - counters2[5];
			if (distance < 0) {
				distance *= -1;
			}

			int brakeDistance = counters2[6] << 1;
			if (brakeDistance < 0) {
				brakeDistance *= -1;
			}

			if (distance > brakeDistance) {
				if (state[11] < 59) {
					++state[11];
				}
			} else if (state[11] > 1) {
				--state[11];
			}

			if (counters2[4] - counters2[5] < 0) {
				counters2[6] += state[11];
				if (counters2[5] > counters2[4] + counters2[6]) {
					return;
				}
			} else {
				counters2[6] -= state[11];
				if (counters2[5] < counters2[4] + counters2[6]) {
					return;
				}
			}

			counters2[4] = counters2[5];
			counters2[6] = 0;
			state[11] = 0;
		}

	}

	/**
	 * roll 0..11 picks a byte roll/2 of the set's 6-byte row. An odd roll takes the low nibble and
	 * an even roll the high one, so each set has 12 entries.
	 */
	byte getPieceType() {
		int roll = randomBelow(12);
		int set;
		if (!this.isTitleStage()) {
			set = state[0] >> 4 & 15;
			if (set == 2 && (state[0] & 15) == 11) {
				set = 3;
			}

			return (byte) ((roll & 1) != 0 ? blockVariants[set * 6 + roll / 2]
					& 15 : blockVariants[set * 6 + roll / 2] >> 4 & 15);
		} else {
			// Title sets by state[10]: below 12 is 2, 12 to 16 is 4, 17 to 18 is 2, 19 to 32 is 4,
			// and 33 and above is 5.
			set = 5;
			if (state[10] < 33) {
				set = 4;
				if (state[10] < 19) {
					set = 2;
				}

				if (state[10] < 17) {
					set = 4;
				}

				if (state[10] < 12) {
					set = 2;
				}
			}

			return (byte) ((roll & 1) != 0 ? blockVariants[set * 6 + roll / 2]
					& 15 : blockVariants[set * 6 + roll / 2] >> 4 & 15);
		}
	}

	void checkMoveInput() {
		if (!this.isOneTriggered(15) && this.isKeyReleased(15)
				&& (state[12] & 8) == 0) {
			if (this.isOneTriggered(13) || this.isMidTriggered(13)) {
				if (this.canShiftLeft()) {
					--state[1];
				}
			} else if (this.isOneTriggered(14) || this.isMidTriggered(14)) {
				if (this.canShiftRight()) {
					++state[1];
				}
			}
		}

		if (stage == 7) {
			boolean moved = false;
			// The bonus piece uses only column 1, so all three keys act on it.
			if (this.isBonusPiece()) {
				if (this.isOneTriggered(2) || this.isMidTriggered(2)
						|| this.isOneTriggered(3) || this.isMidTriggered(3)
						|| this.isOneTriggered(4) || this.isMidTriggered(4)) {
					moved = this.tryMoveDown(1);
				}
			} else {
				if (this.isOneTriggered(2) || this.isMidTriggered(2)) {
					moved = this.tryMoveDown(0);
				}

				if (this.isOneTriggered(3) || this.isMidTriggered(3)) {
					moved = this.tryMoveDown(1);
				}

				if (this.isOneTriggered(4) || this.isMidTriggered(4)) {
					moved = this.tryMoveDown(2);
				}
			}

			if (moved) {
				sound.play(5, true);
			}
		}

	}

	boolean tryMoveDown(int column) {
		if (state[7 + column] == 0) {
			// Row in tenths, rounded toward zero. It must lie below the ceiling state[17] and have
			// an empty board cell.
			int row = ((state[2 + column] - 1) * 10 + counters2[3]) / 10;
			if (row > 0 && row > state[17]) {
				if (board[row * 9 + state[1] + column] == 0
						&& (board[row * 9 + state[1] + column] & 8) == 0) {
					--state[2 + column];
					cellTable[state[2 + column] * 3 + column] = (byte) (cellTable[(state[2 + column] + 1)
							* 3 + column] & 7);
					state[7 + column] = 2;
					return true;
				}
			}
		}

		return false;
	}

	boolean canShiftLeft() {
		for (int row = 0; row < 24; ++row) {
			int col;
			for (col = 0; col < 3 && cellTable[row * 3 + col] == 0; ++col) {
			}

			if (col != 3) {
				int pos = row * 10 + counters2[3];
				if (pos >= 0) {
					if (state[1] + col - 1 < 0) {
						return false;
					}

					// A piece between rows can touch two board rows: pos/10 and (pos+5)/10. With
					// pos 15 these are rows 1 and 2.
					if (board[(pos / 10) * 9 + state[1] + col - 1] != 0) {
						return false;
					}

					if (board[(pos + 5) / 10 * 9 + state[1] + col - 1] != 0) {
						return false;
					}
				}
			}
		}

		return true;
	}

	boolean canShiftRight() {
		for (int row = 0; row < 24; ++row) {
			int col;
			for (col = 2; col >= 0 && cellTable[row * 3 + col] == 0; --col) {
			}

			if (col >= 0) {
				int pos = row * 10 + counters2[3];
				if (pos >= 0) {
					if (state[1] + col + 1 > 8) {
						return false;
					}

					if (board[(pos / 10) * 9 + state[1] + col + 1] != 0) {
						return false;
					}

					if (board[(pos + 5) / 10 * 9 + state[1] + col + 1] != 0) {
						return false;
					}
				}
			}
		}

		return true;
	}

	int getLevelIndex() {
		int world = state[0] >> 4 & 15;
		int base = 0;
		if (world == 1) {
			base = 8;
		}

		if (world == 2) {
			base = 18;
		}

		// Worlds hold 8 and 10 levels before the next starts, so world 2 level 4 gives index 22.
		return base + (state[0] & 15);
	}

	void spawnPiece() {
		for (int i = 71; i >= 0; --i) {
			cellTable[i] = 0;
		}

		state[6] = 0;
		counters2[2] = 0;
		counters2[3] = 0;
		state[12] |= 32;
		state[29] = 4;
		state[5] = this.getPieceType();
		state[12] &= -9;

		int index;
		for (index = 2; index >= 0; --index) {
			state[7 + index] = 0;
		}

		index = 71;

		// The six shape bits fill rows 22 and 23 of the 24x3 table, with bit 5 landing in index
		// 66. Shape 56 fills row 22 only.
		for (int bit = 5; bit >= 0; --bit) {
			cellTable[index - bit] = (byte) (pieceShapes[state[5]] >> bit & 1);
		}

		if (!this.isBonusPiece()) {
			if (state[1] == -1) {
				state[1] = 0;
			}

			// Holds the 3-wide piece inside the 9 board columns: the rightmost cell is at most 6 +
			// 2 = 8.
			if (state[1] > 6) {
				state[1] = 6;
			}
		}

		for (int col = 2; col >= 0; --col) {
			state[2 + col] = 24;

			// Each column's top row is the first occupied row, or 24 when the column is empty.
			for (int row = 0; row < 24; ++row) {
				if ((cellTable[row * 3 + col] & 7) != 0) {
					state[2 + col] = (byte) row;
					break;
				}
			}
		}

		this.resetDropTimer();
	}

	boolean isBonusPiece() {
		return state[5] == 12;
	}

	boolean isTitleStage() {
		return (state[0] >> 4 & 15) == 3;
	}

	void clearBoard() {
		for (int i = 377; i >= 0; --i) {
			board[i] = 0;
		}

		state[15] = 0;
	}

	void scrollBoard(int rows) {
		// Rows are copied from the bottom up so that none is overwritten before it is read; the
		// bottom `rows` rows are dropped.
		for (int row = 23; row >= 0; --row) {
			if (row + rows < 24) {
				for (int col = 0; col < 9; ++col) {
					board[(row + rows) * 9 + col] = board[row * 9 + col];
				}
			}
		}

		state[15] = (byte) (state[15] + rows);
		if (state[15] > 24) {
			state[15] = 24;
		}

		// The unsigned value 128 in state[17] is a marker that scrolling leaves alone.
		if ((state[17] & 255) != 128) {
			state[17] = (byte) (state[17] + rows);
		}

		for (int row = rows - 1; row >= 0; --row) {
			if (counters2[1] < 0) {
				break;
			}

			// Each level row is 3 bytes with 2 bits per cell; nine cells use the first 18 bits,
			// and the value 3 is stored as 4.
			board[row * 9 + 0] = (byte) (levelBuffer[2 + counters2[1] * 3] >> 6 & 3);
			board[row * 9 + 1] = (byte) (levelBuffer[2 + counters2[1] * 3] >> 4 & 3);
			board[row * 9 + 2] = (byte) (levelBuffer[2 + counters2[1] * 3] >> 2 & 3);
			board[row * 9 + 3] = (byte) (levelBuffer[2 + counters2[1] * 3] & 3);
			board[row * 9 + 4] = (byte) (levelBuffer[2 + counters2[1] * 3 + 1] >> 6 & 3);
			board[row * 9 + 5] = (byte) (levelBuffer[2 + counters2[1] * 3 + 1] >> 4 & 3);
			board[row * 9 + 6] = (byte) (levelBuffer[2 + counters2[1] * 3 + 1] >> 2 & 3);
			board[row * 9 + 7] = (byte) (levelBuffer[2 + counters2[1] * 3 + 1] & 3);
			board[row * 9 + 8] = (byte) (levelBuffer[2 + counters2[1] * 3 + 2] >> 6 & 3);

			for (int col = 0; col < 9; ++col) {
				if (board[row * 9 + col] == 3) {
					board[row * 9 + col] = 4;
				}
			}

			--counters2[1];
			if (counters2[1] < 0) {
				// At the end of the level, the title stage starts again from offset 0, while other
				// stages stop adding rows.
				if (counters2[0] >= this.getLevelSize()) {
					if (!isTitleStage()) {
						return;
					}

					counters2[0] = 0;
				}

				this.loadLevelFile(counters2[0]);
			}
		}
	}

	void loadLevelFile(int offset) {
		for (int i = 127; i >= 0; --i) {
			levelBuffer[i] = 0;
		}

		// The name comes from the world and level as hex digits, so world 1 level 10 reads
		// "/s1a.bin". The 128-byte buffer holds a 2-byte size and then 42 rows of 3 bytes, which
		// is why counters2[1] starts at 41.
		counters2[0] = loadBlock(
				(new StringBuffer("/s"))
						.append(Integer.toHexString(state[0] >> 4))
						.append(Integer.toHexString(state[0] & 15)).append(
								".bin").toString(), levelBuffer, offset);
		counters2[1] = 41;
		if (counters2[0] >= this.getLevelSize()) {
			state[17] = (byte) (offset - counters2[0] - 1);
		}

	}

	boolean canSpawn() {
		int first = 2;
		int last = 0;
		if (this.isBonusPiece()) {
			last = first = 1;
		}

		for (int col = first; col >= last; --col) {
			if ((state[2 + col] * 10 + counters2[3] - 1) / 10 <= state[17]) {
				return false;
			}

			if (board[(state[2 + col] - 1) * 9 + state[1] + col] != 0) {
				return false;
			}
		}

		return true;
	}

	byte tickFall() {
		if (this.canSpawn()) {
			--state[16];
			if (state[16] < 0) {
				this.advanceDrop();
				if (stage != 5 && stage != 6 && !isTitleStage()) {
					if (state[14] != 0) {
						// 524 is two 262-pixel screens spread over the level plus 24 rows. With
						// one row and size 100, the target moves 524/124 = 4 pixels, but never
						// below startColumn * 262.
						counters2[5] = (short) (counters2[5] - 524
								* (state[14] & 255)
								/ (this.getLevelSize() + 24));
						int minScroll = this.getStartColumn() * 262;
						if (counters2[5] < minScroll) {
							counters2[5] = (short) (minScroll & 0xffff);
						}

						state[14] = 0;
					}
				}

				return 1;
			}
		} else {
			state[12] &= -129;
			state[14] = 0;
		}

		return 0;
	}

	int getLevelSize() {
		// Big-endian 16-bit row count from the buffer header.
		return (levelBuffer[0] & 255) << 8 | levelBuffer[1] & 255;
	}

	void resetDropTimer() {
		if ((state[12] & 128) != 0) {
			state[16] = 4;
		} else if (!this.isTitleStage()) {
			// Non-title levels use 3-byte entries in levelTable, and title levels use 2-byte
			// entries.
			state[16] = levelTable[state[10] * 3 + 1];
		} else {
			state[16] = levelTable[state[10] * 2 + 1];
		}

	}

	void advanceDrop() {
		this.resetDropTimer();
		++state[14];
	}

	void playStage(boolean immediate) {
		this.setMenuEntry(19 + (state[0] >> 4 & 255), immediate);
	}

	void startNextScreen() {
		if (counters[1] == 11) {
			this.setMenuEntry(23, false);
		} else if (counters[1] == 12) {
			this.hideMenuEntries();
		} else if (counters[1] == 10) {
			this.setMenuEntry(24, false);
		} else {
			this.playStage(false);
		}

	}

	void stepGravity() {
		int delay = 8;
		if (!this.isOneTriggered(15) && this.isKeyReleased(15)) {
			if (this.isTitleStage()) {
				// delay = 1000 / speed, and each frame adds 50. Speed 100 gives interval 10, so 5
				// tenth-steps a frame; at most 10, one full row, are taken.
				delay = 1000 / (levelTable[state[10] * 2 + 0] & 255);
			} else {
				delay = 1000 / (levelTable[state[10] * 3 + 0] & 255);
			}
		}

		counters2[2] += 50;
		int interval = delay * 10 / 10;
		int steps = counters2[2] / interval;
		if (steps > 10) {
			steps = 10;
		}

		int drop = this.reserveDropCells(steps);
		if (counters2[2] / interval < drop) {
			drop = counters2[2] / interval;
		}

		counters2[3] -= drop;
		counters2[2] %= interval;
		// Runs again with the full row so that the landed and blocked flags match the new
		// position.
		this.reserveDropCells(10);
	}

	int reserveDropCells(int limit) {
		int first = 2;
		int last = 0;
		if (this.isBonusPiece()) {
			first = last = 1;
		}

		for (int col = first; col >= last; --col) {
			int step;
			for (step = 0; step < limit; ++step) {
				// A column stops at position below 0, at the ceiling row state[17], or at an
				// occupied cell. The smallest count over the columns becomes the step for the
				// whole piece.
				int pos = state[2 + col] * 10 + counters2[3] - (step + 1);
				if (pos < 0 || pos / 10 <= state[17]
						|| board[(pos / 10) * 9 + state[1] + col] != 0) {
					break;
				}
			}

			if (limit > step) {
				state[12] |= 2;
				limit = step;
			}
		}

		if (limit == 0) {
			state[12] |= 1;
		}

		return limit;
	}

	public long findFullRows() {
		int lines = counters2[8] & 0xffff;
		long mask = 0L;
		byte hasSolid = 0;

		for (int row = 23; row >= 0; --row) {
			int col;
			for (col = 8; col >= 0; --col) {
				int cell = board[row * 9 + col] & 7;
				if (cell == 0) {
					break;
				}

				if (cell - 4 == 0) {
					hasSolid = 1;
				}
			}

			if (col < 0) {
				// One bit per full row, where full means all nine cells have a non-zero type. The
				// line count saturates at 65534.
				mask |= (long) (1 << row);
				if (lines < 65534) {
					++lines;
				}

				if (hasSolid != 0) {
					state[24] = (byte) (row & 255);
				}
			}
		}

		counters2[8] = (short) (lines & 0xffff);
		return mask;
	}

	public boolean canDrop() {
		int row = state[19];

		for (int i = 0; i < 24; ++i) {
			if ((timers[2] >> i & 1L) != 0L) {
				row += i;
				break;
			}
		}

		// Nothing is dropped when the row is at or below state[15].
		if (row >= state[15]) {
			return false;
		} else {
			int next;
			for (next = row + 1; next < 24; ++next) {
				for (int col = 8; col >= 0; --col) {
					if ((board[next * 9 + col] & 7) != 0) {
						break;
					}
				}
			}

			if (next != 24) {
				return false;
			} else {
				if ((timers[2] >> row & 1L) == 0L) {
					for (int col = 8; col >= 0; --col) {
						if ((board[row * 9 + col] & 7) != 0) {
							board[row * 9 + col] = (byte) (board[row * 9
									+ col] | 8);
							state[30 + row * 9 + col] = 0;
						}
					}
				}

				return true;
			}
		}
	}

	void clearMarkedRows() {
		if (timers[2] != 0L) {
			for (int row = 0; row < 24; ++row) {
				if ((timers[2] >> row & 1L) != 0L) {
					for (int col = 8; col >= 0; --col) {
						// Unlink the vertical neighbours before the cell is removed
						if ((board[row * 9 + col] & 64) != 0) {
							board[(row - 1) * 9 + col] &= ~128;
						}

						if ((board[row * 9 + col] & 128) != 0) {
							board[(row + 1) * 9 + col] &= ~64;
						}

						board[row * 9 + col] = 0;
					}
				}
			}
		}

	}
}
