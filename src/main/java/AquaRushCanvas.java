/*
 * Runs a block-stacking puzzle game on a 240x262 play area inside a full-screen game canvas. run()
 * loops on its own thread: it turns raw key bits into per-key state, then handles either a
 * soft-key command (processInput) or the per-screen logic (update), then advances timers
 * (updateState) and applies any requested screen change (updateScreen), then draws by screen
 * number (drawScreen) and flushes. Nearly all game data sits in static arrays that every method
 * shares, chiefly state, counters, board, cellTable, highScores and bitMasks, so what an index
 * means depends on the current screen. Screens change only through requestedScreen, which
 * updateScreen consumes at the end of a logic step and which also swaps in the images the new
 * screen needs. Settings and score tables persist in the record store "rd": record 1 holds three
 * settings bytes and record 2 a 1705-byte score block, each beginning with the marker 7.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AquaRushCanvas extends GameCanvas implements Runnable {

	/**
	 * The owning MIDlet, used for application properties, its paused and started flags, the pause
	 * and resume calls, and notifyDestroyed when the loop ends.
	 */
	public AquaRush2d midlet;

	// variable for the graphics context
	protected Graphics graphics;

	/**
	 * Shared monospace font chosen in initFont. Every width measurement for centring, wrapping and
	 * right alignment uses it, so changing it moves text layout everywhere.
	 */
	public static Font font;
	/**
	 * Set by the exit confirmations in updateMenuState and activateSelection. run checks it at the
	 * top of each loop pass and then calls notifyDestroyed.
	 */
	public static boolean quit;
	/**
	 * Filled by initFont: [0] is the font baseline, [1] is the offset that centres a line in a
	 * 24-pixel row and is added by drawText, and [2] is 8, added to the y of the 8x8 cursor and
	 * arrow tiles drawn beside text.
	 */
	public static byte[] fontMetrics;

	/**
	 * Seven packed words: [0] holds one state byte per game key, [1] the raw key bits set and
	 * cleared by keyPressed and keyReleased, [2] the mask of full rows being cleared, [4] and [5]
	 * the two effect slots, and [6] the state bytes of the two soft keys.
	 */
	public static long[] bitMasks;
	public static Image[] images;
	/**
	 * Loaded once in initGame and tiled down the 90-pixel play column in renderFrame, apart from
	 * the eight image slots.
	 */
	Image meshImage;
	/**
	 * The tag of the image in each slot of images, or -1 for an empty slot. loadImage and
	 * unloadImage compare against it to decide whether a slot must change.
	 */
	public static byte[] imageIds;
	// soft key labels
	public static String[] softKeyLabels;
	/**
	 * The 44 name-entry glyphs read from /abc.txt. The name bytes in each score row, and
	 * state[31..33] during name entry, are indices into it.
	 */
	public static String[] nameLetters;
	/**
	 * Three per-language image paths set by applyLanguage: [0] is loaded into slot 1 on screen 11,
	 * [1] into slot 1 on screen 12, and [2] into slot 6 for the stage titles and the result
	 * header.
	 */
	public static String[] imagePaths;
	public static byte pendingLabels;
	/**
	 * Nonzero while a soft-key command waits. The low bits say which key (1 or 2) and bits 4 and
	 * up hold the screen it was taken on. While it is nonzero, every key query in hasKeyBit
	 * answers false and run sends the step to processInput instead of update.
	 */
	public static short inputFlags;
	/**
	 * Created in initGame and read only through randomBelow.
	 */
	public static Random random;
	/**
	 * Device-pixel origin of the 240x262 play area. Every draw helper adds offsetX and offsetY,
	 * and drawEffects moves them for a while to draw around the screen centre.
	 */
	public static short offsetX;
	public static short offsetY;
	// previous, current and requested screen
	public static byte prevScreen;
	/**
	 * Current screen number; update, drawScreen, loadImages and releaseUnusedImages all branch on
	 * it.
	 */
	public static byte screen;
	/**
	 * -1 when no change is pending. requestScreen sets bit 0x80, which makes updateScreen run the
	 * entry actions. leaveHelp, leaveHighScores and the resume choice of activateSelection store a
	 * bare screen number, so that screen comes back without being reset.
	 */
	public static byte requestedScreen;
	/**
	 * [0] is the record marker 7, [1] holds the sound switch in bit 0 and the vibration switch in
	 * bit 1, and [2] is the language number used in image file names.
	 */
	public static byte[] settings;
	/**
	 * 246 bytes of game variables that are not saved. The code that uses each byte sets its
	 * meaning: [0] packs the world in the high nibble and the stage in the low nibble, [1] is the
	 * piece column, [12] and [13] are flag bytes, and [30] is the menu page on the title screens
	 * and the letter cursor during name entry.
	 */
	public static byte[] state;
	/**
	 * The rising piece as 24 rows of 3 cells. spawnPiece places the shape in rows 22 and 23, and
	 * the piece moves through counters[3] rather than by rewriting rows.
	 */
	public static byte[] cellTable;
	public static byte[] levelBuffer;
	/**
	 * The 24 x 9 playfield, stored row by row. Bits 0-2 hold the cell kind (4 is the solid kind),
	 * bit 3 marks a cell still moving after a clear, and the high nibble holds the link bits that
	 * choose the drawn tile.
	 */
	public static byte[] board;
	/**
	 * [0] is the page shown on screen 15 and [1] is the screen that was paused. [1] also decides
	 * what drawScreen paints beneath the page and which music resumeMusic picks.
	 */
	public static byte[] pauseState;
	/**
	 * Six sets of six bytes read from /blockvari.bin. Each byte holds two piece types, one per
	 * nibble, and getPieceType picks one of the twelve.
	 */
	public static byte[] blockVariants;
	/**
	 * Bytes 0-49 hold ten 5-byte score rows (three name indices, then a big-endian score). Bytes
	 * 50 and up keep per-stage values as big-endian pairs at 50 + 2 * stage, or the inserted row
	 * number in endless mode.
	 */
	public static byte[] highScores;
	/**
	 * One byte per sprite slot; bit n is set while sprite record n of that slot is alive.
	 */
	public static byte[] activeMask;
	public static byte[] spriteKinds = new byte[184];
	/**
	 * Read from /fDat.bin. Byte set * 5 + slot is the number of sprite records in that slot, and
	 * byte 60 + set * 5 + slot is their kind; a negative kind ends the list. The set is state[27].
	 */
	public static byte[] stageSprites;
	public static byte[] bonusData;
	/**
	 * Fourteen shared counters: [0] and [1] track reading of the level file, [2] and [3] the
	 * piece's timing and its offset in tenths of a row, [4] to [6] the background scroll, [7] the
	 * score, [8] the line count or a score total, and [9] to [13] the scroll state of the help and
	 * score lists.
	 */
	public static short[] counters;
	protected SoundManager sound;
	/**
	 * One entry per sound id. Its length, 25, sizes the file tables in initGame and sets the upper
	 * bound of the ids that releaseMusic releases.
	 */
	static final byte[][] soundGroups = {null, null, null, null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, null, null};
	/**
	 * Width in pixels of the splash progress bar. drawScreen shows the splash on screen 1 only
	 * while this is positive.
	 */
	int loadProgress = -1;
	static final byte[] titleTiles = {0, 0, 5, 0, 1, 4, 5, 1, 5, 5, 1, 5, 0, 0, 5, 0, 3, 5, 5, 3, 5, 0, 0, 5, 5, 0, 5,
			2, 0, 0, 5, 0, 1, 4, 5, 1, 6, 0, 2, 6, 0, 0, 5, 0, 4, 6, 6, 4, 5, 0, 0, 5, 5, 0, 6, 3, 7, 0, 4, 0, 1, 4, 5,
			1, 5, 0, 0, 6, 7, 0, 4, 0, 4, 5, 5, 4, 6, 7, 0, 4, 0, 2, 8, 3, 0, 0, 6, 0, 1, 4, 4, 1, 6, 0, 0, 6, 4, 1, 5,
			0, 3, 4, 4, 3, 6, 0, 0, 6, 6, 0, 4, 2, 0, 0, 7, 0, 1, 4, 5, 1, 6, 0, 2, 6, 0, 0, 7, 0, 4, 6, 6, 4, 6, 8, 0,
			4, 6, 2, 6, 3, 0, 0, 5, 0, 1, 5, 5, 1, 6, 0, 2, 9, 0, 0, 0, 0, 4, 5, 5, 4, 5, 0, 0, 5, 6, 0, 5, 3, 5, 0, 6,
			0, 1, 10, 0, 0, 0, 4, 1, 5, 5, 0, 6, 0, 3, 5, 5, 3, 5, 0, 0, 5, 5, 0, 4, 2};
	// language codes and their display names
	public static final String[] languages = {"en", "\u7b80\u4f53\u4e2d\u6587", "de", "DEUTSCH", "es",
			"ESPA\u00d1OL", "fr", "FRAN\u00c7AIS", "it", "ITALIANO", "nl", "NEDERLANDS", "cs",
			"\u010cE\u0160TINA"};

	/* constructor for the class */
	public AquaRushCanvas(AquaRush2d midlet) {
		// Passing false keeps key events flowing to keyPressed and keyReleased, which the whole
		// input path depends on.
		super(false);
		setFullScreenMode(true);
		this.midlet = midlet;
		// The off-screen buffer of the game canvas. Nothing drawn on it shows until run calls
		// flushGraphics.
		graphics = getGraphics();
	}

	public void hideNotify() {
		midlet.pauseApp();
	}

	public void showNotify() {
		// Resumes only once the MIDlet has started, so the first showing does not start it a
		// second time.
		if (midlet.started) {
			midlet.startApp();
		}
	}

	/**
	 * Draws a dark fill over the area, two centred texts, and a bar whose fill width is
	 * loadProgress inside a 102x18 frame. The inner try lets the rest draw even when
	 * TextTable.texts[0] throws, and the outer try hides any other failure.
	 */
	public void drawSplash() {
		try {
			graphics.setColor(1052688);
			fillBox(0, 0, 240, 262);
			graphics.setColor(16711422);
			String copyright = new StringBuffer().append("\u00a92000-2007 ")
					.append(midlet.getAppProperty("MIDlet-Vendor")).toString();
			// Centring uses (240 - width) >> 1, so a 200-pixel string starts at x 20.
			drawText(240 - font.stringWidth(copyright) >> 1, 144, copyright);
			try {
				drawText(240 - font.stringWidth(TextTable.texts[0]) >> 1, 94, TextTable.texts[0]);
			} catch (Exception e) {}
			// progress bar
			drawFrame(69, 122, 102, 18);
			graphics.setColor(16711680);
			fillBox(70, 123, loadProgress, 16);
		} catch (Exception e) {}
	}

	/**
	 * Maps the screen being entered to a soft-key label set through setPendingLabels. Screens 1
	 * and 4 also depend on the page in state[30], and screens not listed leave the pending set as
	 * it was.
	 */
	private void selectLabels(int previous, int newScreen) {
		if (newScreen == 1) {
			if (state[30] == 0) {
				setPendingLabels(11);
			} else {
				setPendingLabels(1);
			}
		}
		if (newScreen == 3) {
			setPendingLabels(0);
		}
		if (newScreen == 4) {
			if (state[30] != 0) {
				setPendingLabels(3);
			} else {
				setPendingLabels(2);
			}
		}
		if (newScreen == 5 || newScreen == 6 || newScreen == 7) {
			setPendingLabels(7);
		}
		if (newScreen == 8) {
			setPendingLabels(8);
		}
		if (newScreen == 11) {
			setPendingLabels(9);
		}
		if (newScreen == 9) {
			setPendingLabels(1);
		}
		if (newScreen == 13 || newScreen == 14) {
			setPendingLabels(6);
		}
		if (newScreen == 15) {
			setPendingLabels(4);
		}
		if (newScreen == 10 || newScreen == 12) {
			setPendingLabels(0);
		}
	}

	void setPendingLabels(int labelSet) {
		// pendingLabels holds the label set that applyPendingLabels applies next; -1 means none is pending.
		pendingLabels = (byte) (labelSet & 0xff);
	}

	/**
	 * Runs in place of update on any step where takeSoftKey recorded a soft key. menuID is the
	 * screen stored in inputFlags when the key was taken, so the action matches the screen the
	 * player saw. Every path clears inputFlags, which turns the other keys back on.
	 */
	void processInput() {
		int menuID = inputFlags >> 4 & 0xff;
		// left soft key
		if ((inputFlags & 1) != 0) {
			if (menuID == 1) {
				applyLanguage(true);
			}
			// On the title screen the left key acts like the confirm key, except on the info page
			// 4.
			if (menuID == 4 && state[30] != 4) {
				updateMenuState();
			}
			if (menuID == 8) {
				saveRecord();
			}
			if (menuID == 15) {
				activateSelection();
			}
			if (menuID == 9) {
				restartStage();
			}
			if (menuID == 11) {
				saveHighScore();
			}
			if (menuID == 12) {
				leaveGameOver();
			}
			inputFlags = 0;
			return;
		}
		// right soft key
		if ((inputFlags & 2) != 0) {
			// The right key on screen 1, once a language is chosen, calls applyLanguage(false),
			// which turns sound off and moves on.
			if (menuID == 1 && state[30] == 1) {
				applyLanguage(false);
			}
			if (menuID == 4) {
				// state[30] is the options page: 0 moves to 5, 1 or 5 moves to 0, and anything
				// else moves to 1.
				int option = state[30] & 0xff;
				if (option == 0) {
					setPendingLabels(1);
					state[30] = 5;
				}
				if (option == 1 || option == 5) {
					setPendingLabels(2);
					state[30] = 0;
				}
				// Leaving the options page reapplies the sound switch and returns to the main menu
				// with item 2, the item that opened it, selected. Page 3 returns with item 0.
				if (option == 2) {
					if ((settings[1] & 1) != 0) {
						sound.enable();
					} else {
						sound.disable();
					}
					Menu.selection[0] = 2;
					Menu.current = 0;
				}
				if (option == 3) {
					Menu.selection[0] = 0;
					Menu.current = 0;
				}
				// Every page other than 0, 1 and 5 returns to main menu page 1.
				if (option != 0 && option != 1 && option != 5) {
					setPendingLabels(3);
					state[30] = 1;
				}
				Menu.selection[1] = Menu.selection[0];
			}
			// On the play screens, the result screen and name entry, the right key opens pause
			// screen 15.
			if (menuID == 5 || menuID == 6 || menuID == 7 || menuID == 8 || menuID == 11) {
				requestScreen(15);
			}
			// This checks screen rather than menuID, so it applies on screen 9 whichever menu is
			// set.
			if (screen == 9) {
				if (hasHigherScore()) {
					requestScreen(11);
				} else {
					requestScreen(12);
				}
			}
			if (menuID == 13) {
				leaveHighScores();
			}
			if (menuID == 14) {
				leaveHelp();
			}
			if (menuID == 15) {
				byte choice = pauseState[0];
				// On the pause options page the right key reapplies sound and returns to page 0
				// with item 1 selected. On the two message pages (2 and 3) it only returns to page
				// 0.
				if (choice == 1) {
					if ((settings[1] & 1) != 0) {
						sound.enable();
					} else {
						sound.disable();
					}
					Menu.current = 2;
					Menu.selection[0] = 1;
				}
				if (choice != 0) {
					setPendingLabels(4);
					pauseState[0] = 0;
				}
				Menu.selection[1] = Menu.selection[0];
			}
		}
		inputFlags = 0;
	}

	/**
	 * Applies the pending label set, numbered 0 to 11. Each branch stores the setLabels result
	 * back, which is -1 on success, so a set is applied once; applyInputBits samples soft keys
	 * only while the value stays negative.
	 */
	void applyPendingLabels() {
		byte current = pendingLabels;
		if (current == 0) {
			pendingLabels = (byte) setLabels("", "");
		}
		if (current == 1) {
			pendingLabels = (byte) setLabels(TextTable.texts[20], TextTable.texts[21]);
		}
		if (current == 2) {
			pendingLabels = (byte) setLabels(TextTable.texts[22], TextTable.texts[28]);
		}
		if (current == 3) {
			pendingLabels = (byte) setLabels(TextTable.texts[22], TextTable.texts[23]);
		}
		if (current == 4) {
			pendingLabels = (byte) setLabels(TextTable.texts[22], "");
		}
		if (current == 5) {
			pendingLabels = (byte) setLabels(TextTable.texts[26], TextTable.texts[27]);
		}
		if (current == 6) {
			pendingLabels = (byte) setLabels("", TextTable.texts[23]);
		}
		if (current == 7) {
			pendingLabels = (byte) setLabels("", TextTable.texts[29]);
		}
		if (current == 8) {
			pendingLabels = (byte) setLabels(TextTable.texts[30], TextTable.texts[29]);
		}
		if (current == 9) {
			pendingLabels = (byte) setLabels(TextTable.texts[22], TextTable.texts[29]);
		}
		if (current == 10) {
			pendingLabels = (byte) setLabels(TextTable.texts[30], "");
		}
		if (current == 11) {
			// Set 11 is the one selectLabels picks for screen 1 page 0, before a language is
			// applied, and it uses a literal instead of a TextTable entry.
			pendingLabels = (byte) setLabels("\u786e\u5b9a", "");
		}
	}

	/**
	 * Returns -1 after storing the labels, which applyPendingLabels writes to pendingLabels so the labels are
	 * not reapplied. If softKeyLabels is still null, the exception path keeps pendingLabels so the labels are
	 * applied on a later call.
	 */
	private int setLabels(String left, String right) {
		try {
			if (!left.equals(softKeyLabels[0])) {
			}
			if (!right.equals(softKeyLabels[1])) {
			}
			softKeyLabels[0] = left;
			softKeyLabels[1] = right;
			return -1;
		} catch (Exception e) {
			return pendingLabels;
		}
	}

	/**
	 * Applies requestedScreen: it records the old screen, updates the labels, runs the entry
	 * actions when bit 0x80 is set, then swaps images with loadImages and clears the request. run
	 * calls it only at the end of a logic step, so a screen never changes partway through update.
	 */
	private void updateScreen() {
		// prevScreen keeps the previous screen, so screen 5 can detect a resume and screen 15 can save its
		// return screen in pauseState[1].
		prevScreen = screen;
		// The low 7 bits carry the requested screen, and requestScreen also sets bit 0x80.
		screen = (byte) (requestedScreen & 0x7f);
		selectLabels(prevScreen, screen);
		// the high bit marks a pending screen change
		if ((requestedScreen & 0x80) != 0) {
			// The overlays 14 and 15 keep animTick, so the screen beneath them resumes its timers
			// where they stopped.
			if (screen != 15 && screen != 14) {
				animTick = 0;
			}
			if (screen == 1) {
				// Entering screen 1 builds the language list from the application properties.
				loadLanguages();
			}
			if (screen == 3) {
				releaseMusic();
			}
			if (screen == 4) {
				// Entering the title screen restarts the bubbles, opens page 0 and restarts music
				// 20.
				initBubbles();
				state[30] = 0;
				playMusic(20, true);
			}
			if (screen == 5) {
				// Coming back to screen 5 from pause skips all set-up, so the stage resumes as it
				// was; only the music call below runs.
				if (prevScreen != 15) {
					// Column 3 puts the three piece columns in board columns 3 to 5, the middle of
					// nine.
					state[1] = 3;
					// Keeps only bit 0x04 of the flags, which saveRecord sets when a stage is
					// cleared. It then sets 0x80 (the fast-start timing in resetDropTimer) and
					// 0x20 (the piece held still).
					state[12] &= ~0xfb;
					state[12] |= 0x80;
					state[12] |= 0x20;
					state[13] = 0;
					spawnPiece();
					if (isEndlessMode()) {
						// Endless mode starts at level 0, uses 2-byte level entries and has no
						// background scroll.
						state[10] = 0;
						loadResource("/rankE.bin", levelTable);
						counters[4] = 0;
						counters[5] = 0;
						state[27] = 8;
					} else {
						state[10] = (byte) getStartLevel();
						loadResource("/rank.bin", levelTable);
						if ((state[12] & 4) == 0) {
							// At stage start the scroll begins at the first background strip and
							// targets two strips (524 half-pixels) further on; updateState moves
							// to screen 6 once smoothScroll arrives. While bit 0x04 is set,
							// counters[4] keeps the position the last stage left.
							counters[4] = (short) (getFirstStrip() * 262);
							counters[5] = (short) (counters[4] + 524);
						} else {
							counters[5] = (short) (getFirstStrip() * 262);
						}
						// (state[0] >> 3) & 0x1e is twice the high nibble; state[0] = 0x23 gives
						// 7 + 4 - 3 = 8.
						state[27] = (byte) (7 + (state[0] >> 3 & 0x1e) - (state[0] & 0xf));
					}
					resetActiveFlags();
					// After the result screen (8) the bubbles carry on; any other entry restarts
					// them.
					if (prevScreen != 8) {
						initBubbles();
					}
					loadResource("/blockvari.bin", blockVariants);
					// -128 means no ceiling row: scrollBoard leaves it alone and the ceiling loop
					// in renderFrame draws nothing.
					state[17] = -128;
					loadLevelFile(0);
					clearBoard();
					counters[7] = 0;
					counters[6] = 0;
					counters[8] = 0;
					state[11] = 0;
					// Both effect slots are emptied here, together with the row-clear phase, its
					// counter, the chain count and timer, and the cleared-row mask.
					for (int i = 1; i >= 0; i--) {
						bitMasks[4 + i] = 0L;
					}
					state[18] = 0;
					state[19] = 0;
					state[21] = 0;
					state[20] = 0;
					bitMasks[2] = 0L;
				}
				// Music slots start at 19, the first .mid entry; playStageMusic gets the negation of
				// the isLoaded result.
				playStageMusic(!sound.isLoaded(19 + (state[0] >> 4 & 0xff)));
			}
			if (screen == 6) {
				// Screen 6 clears bit 0x04 and starts the stage-title timer state[28] at 0;
				// updateState counts it up past 56.
				state[12] &= ~4;
				state[28] = 0;
				playStageMusic(false);
			}
			if (screen == 7) {
				// Screen 7 snaps the scroll to its target and sets state[13] bit 0x08, which lets
				// updateState add to counters[7] every other tick.
				counters[4] = counters[5];
				state[13] |= 8;
				playStageMusic(false);
			}
			// The result screen loads this stage's table (level stage + 1) so that counters[7] can
			// be ranked against it.
			if (screen == 8) {
				loadScores(state[0] >> 4 & 0xf, (state[0] & 0xf) + 1);
				state[27] = 10;
				for (int i = 9; i >= 0; i--) {
					// The score is big-endian in bytes 3-4 of each row. Scanning from row 9 up
					// leaves the best row whose score beats counters[7], or 10 if none does.
					if (((highScores[i * 5 + 3] & 0xff) << 8 | highScores[i * 5 + 4] & 0xff) > counters[7]) {
						state[27] = (byte) i;
					}
				}
				// state[28] becomes the number of steps the result list scrolls in
				// drawResultPanel. Ranks 0-2 scroll 15, ranks 7 and beyond (including 10, no
				// place) scroll 0, and rank 4 scrolls (7 - 4) * 3 = 9.
				if (state[27] < 3) {
					state[28] = 15;
				} else if (state[27] > 6) {
					state[28] = 0;
				} else {
					state[28] = (byte) ((7 - state[27]) * 3 & 0xff);
				}
				playStageMusic(false);
			}
			if (screen == 9) {
				state[13] |= 4;
				playStageMusic(false);
			}
			if (screen == 10) {
				playMusic(24, true);
			}
			if (screen == 11) {
				// For name entry, state[31..34] are cleared, the cursor state[30] starts at letter
				// 1, and the list scroll starts at 0 with step 2.
				counters[7] = 0;
				for (int i = 4; i > 0; i--) {
					state[30 + i] = 0;
				}
				state[30] = 1;
				counters[11] = 0;
				counters[12] = 2;
				if (isEndlessMode()) {
					// Ten endless rows take 52 pixels each, which gives a list height of 520.
					counters[13] = 520;
					loadScores(3, 0);
					state[35] = 10;
					int rank;
					// The high byte is not masked, so rows still holding -1 from resetProgress
					// read as negative and any score passes them. The loop stops at the first row,
					// counting from the bottom, that is at least the new score; the row after it
					// is the insert position.
					for (rank = 9; rank >= 0
							&& (highScores[5 * rank + 3] << 8 | highScores[5 * rank + 4] & 0xff) < (counters[8] & 0xffff); rank--) {}
					// insert the new score into the table
					if (++rank < 10) {
						// Rows from the insert position down to row 8 move one row lower, and row
						// 9 falls off the table.
						for (int row = 8; row >= rank; row--) {
							for (int col = 4; col >= 0; col--) {
								highScores[(row + 1) * 5 + col] = highScores[row * 5 + col];
							}
						}
						// The new row gets the fixed name indices 24, 14 and 20, which
						// saveHighScore later replaces with the entered name, and counters[8] as
						// its score.
						highScores[rank * 5 + 0] = 24;
						highScores[rank * 5 + 1] = 14;
						highScores[rank * 5 + 2] = 20;
						highScores[rank * 5 + 3] = (byte) (counters[8] >> 8 & 0xff);
						highScores[rank * 5 + 4] = (byte) (counters[8] & 0xff);
					}
					// highScores[50] keeps the inserted row, or 10 when the score did not place.
					highScores[50] = (byte) rank;
				} else {
					// The list holds one 52-pixel entry per played stage, plus one more for the
					// total while bit 0x04 is set.
					counters[13] = (short) ((state[0] & 0xf) * 26 << 1);
					if ((state[12] & 4) != 0) {
						counters[13] += 52;
						loadScores(state[0] >> 4 & 0xf, 0);
					}
					// For each played stage, state[35 + stage] becomes the first row, from the
					// top, whose value exceeds that stage's stored value. That is where the stage
					// value would be inserted, or 10 when it places nowhere.
					for (int level = (state[0] & 0xf) - 1; level >= 0; level--) {
						loadScores(state[0] >> 4 & 0xf, level + 1);
						state[35 + level] = 10;
						for (int row = 9; row >= 0; row--) {
							// The score for each level is kept big-endian at highScores[50 + 2 * level].
							if (((highScores[row * 5 + 3] & 0xff) << 8 | highScores[row * 5 + 4] & 0xff)
									> ((highScores[50 + level * 2] & 0xff) << 8 | highScores[50 + level * 2 + 1] & 0xff)) {
								state[35 + level] = (byte) row;
							}
						}
					}
				}
				playMusic(23, true);
			}
			if (screen == 12) {
				releaseMusic();
				sound.play(16, true);
			}
			if (screen == 13) {
				// Score list: scroll 0, step 2, and height 260 for ten 26-pixel rows. The previous
				// selection is kept in selection[1] and table 0 is shown first.
				counters[11] = 0;
				counters[12] = 2;
				counters[13] = 260;
				releaseMusic();
				Menu.selection[1] = Menu.selection[0];
				Menu.selection[0] = 0;
				loadScores(Menu.selection[0], 0);
			}
			if (screen == 14) {
				// The help scroll resets to the top with step 2.
				counters[9] = 0;
				counters[10] = 2;
				releaseMusic();
			}
			if (screen == 15) {
				// Pause: page 0, the paused screen saved for resume, the music released, and the
				// pause menu (menu 2) opened at item 0.
				pauseState[0] = 0;
				pauseState[1] = prevScreen;
				releaseMusic();
				Menu.selection[1] = Menu.selection[0];
				Menu.selection[0] = 0;
				Menu.current = 2;
			}
		}
		// Runs even when no entry actions ran. loadImage skips slots that already hold the right
		// image, so this costs little when nothing changed.
		loadImages();
		requestedScreen = -1;
	}

	/**
	 * Copies one 50-byte table from record 2 through readScores. table is 0-2 for the worlds or 3
	 * for endless; level 0 is a world's overall table and levels 1 and up are its per-stage
	 * tables.
	 */
	void loadScores(int table, int level) {
		byte[] scores = readScores(table, level);
		// Only the ten 5-byte rows (bytes 0-49) are replaced, so values kept in highScores[50] and above
		// survive a reload.
		for (int i = 49; i >= 0; i--) {
			highScores[i] = scores[i];
		}
	}

	/**
	 * Values above 127 are cut to their low 7 bits. The 0x80 bit is what sets this apart from the
	 * bare screen numbers written by leaveHelp and activateSelection.
	 */
	private void requestScreen(int newScreen) {
		requestedScreen = (byte) (newScreen & 0x7f);
		requestedScreen |= 0x80;
	}

	/**
	 * Builds all shared state in a fixed order: menus and font, image slots, play-area offsets and
	 * clip, label and input state, then default settings that loadRecords may overwrite, the sound
	 * table loaded to completion, and finally the game arrays and data files. Any exception makes
	 * it return false, and run then destroys the MIDlet.
	 */
	boolean initGame() {
		try {
			System.gc();
			Menu.init(5);
			initFont();
			images = new Image[8];
			imageIds = new byte[8];
			for (int i = 7; i >= 0; i--) {
				imageIds[i] = -1;
			}
			bitMasks = new long[7];
			bitMasks[0] = 0L;
			bitMasks[1] = 0L;
			// Centres the 240-pixel area horizontally: a 240-wide screen gives 0 and a 176-wide
			// screen gives -32.
			offsetX = (short) (getWidth() - 240 >> 1);
			// Vertical centring uses 287 rather than the 262-pixel clip height, so a 287-high
			// screen gives offsetY 0.
			offsetY = (short) (getHeight() - 287 >> 1);
			if (graphics != null) {
				graphics.setClip(offsetX, offsetY, 240, 262);
			}
			softKeyLabels = new String[2];
			for (int i = 0; i < 2; i++) {
				softKeyLabels[i] = "";
			}
			pendingLabels = -1;
			inputFlags = 0;
			loadErrors = 0;
			random = new Random();
			settings = new byte[3];
			for (int i = 1; i < 3; i++) {
				settings[i] = 0;
			}
			// Marker 7 goes into settings[0] before loadRecords, which either writes it into a new
			// record or copies the stored bytes over it.
			settings[0] = 7;
			loadRecords();
			sound = new SoundManager();
			// Ids 19 to 24 are the .mid entries and get type 1; all others get type 0.
			int[] soundTypes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
			int[] priorities = {5, 5, 3, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6};
			String[] soundFiles = new String[soundGroups.length];
			int[] preload = new int[soundGroups.length];
			for (int i = soundFiles.length - 1; i >= 0; i--) {
				// Ids 5, 6, 7, 11 to 15, 17 and 18 get no file and stay null. The others become
				// names such as "3.wav" or "20.mid", and those below 19, plus id 24, are flagged
				// for preloading.
				if (i != 11 && i != 12 && (i < 13 || i > 18 || i == 16) && i != 5 && i != 6 && i != 7) {
					soundFiles[i] = new StringBuffer().append(i).append(i >= 19 ? ".mid" : ".wav").toString();
					if (i < 19 || i == 24) {
						preload[i] = 1;
					}
				}
			}
			sound.load(soundFiles, soundTypes, priorities, preload, null);
			int remaining;
			do {
				// remaining starts at -1 on each pass, so an exception keeps the loop going; the
				// loop ends only when loadNext returns 0.
				remaining = -1;
				try {
					remaining = sound.loadNext();
				} catch (Exception e) {}
			} while (remaining != 0);
			if ((settings[1] & 1) != 0) {
				sound.enable();
			} else {
				sound.disable();
			}
			// Fixed sizes that the rest of the code indexes into: board is 24x9, cellTable 24x3,
			// levelBuffer 2 + 42 * 3, and highScores ten rows plus the extra bytes.
			state = new byte[246];
			cellTable = new byte[72];
			levelBuffer = new byte[128];
			board = new byte[378];
			levelTable = new byte[120];
			blockVariants = new byte[36];
			pauseState = new byte[2];
			highScores = new byte[74];
			activeMask = new byte[5];
			spriteData = new byte[432];
			stageSprites = new byte[120];
			// loadResource leaves an array unchanged when its file is missing.
			loadResource("/fWH.bin", spriteKinds);
			loadResource("/fDat.bin", stageSprites);
			bonusData = new byte[32];
			counters = new short[14];
			nameLetters = new String[44];
			loadLines("/abc.txt", nameLetters);
			imagePaths = new String[3];
			// An exception here, such as a missing image, also makes initGame fail.
			meshImage = Image.createImage("/mesh.png");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void initFont() {
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontMetrics = new byte[3];
		fontMetrics[0] = (byte) font.getBaselinePosition();
		// A baseline of 14 gives (24 - 14) >> 1 = 5, so text sits 5 pixels down in its 24-pixel
		// row.
		fontMetrics[1] = (byte) (24 - fontMetrics[0] >> 1);
		fontMetrics[2] = 8;
	}

	// splits a text resource into lines; '@' or a zero byte starts a new entry
	void loadLines(String path, String[] lines) {
		byte[] buffer = new byte[10240];
		int pos = 0;
		lines[0] = "";
		loadResource(path, buffer);
		int line = 0;
		try {
			// The loop has no exit test. CR and LF bytes are skipped, and after the text the
			// zero-filled rest of the buffer starts one empty entry per byte until line runs past
			// lines or pos runs past the buffer; the catch then returns. For "AB@C" the entries
			// are "AB" and "C", followed by empty ones.
			while (true) {
				if (buffer[pos] != 13 && buffer[pos] != 10) {
					if (buffer[pos] != 64 && buffer[pos] != 0) {
						// Each byte becomes a one-character string in the default encoding, so a
						// multi-byte character would be split into separate bytes.
						lines[line] = new StringBuffer().append(lines[line]).append(new String(buffer, pos, 1)).toString();
					} else {
						line++;
						lines[line] = "";
					}
				}
				pos++;
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reads a resource of at most 10240 bytes and copies what was read into target, which must be
	 * at least that long. A missing resource leaves stream null, and the exception that follows
	 * leaves target unchanged.
	 */
	void loadResource(String path, byte[] target) {
		byte[] buffer = new byte[10240];
		try {
			InputStream stream = getClass().getResourceAsStream(path);
			int read = 0;
			// Reading stops when read returns 0 or -1, or when the buffer is full.
			for (int n; (n = stream.read(buffer, read, buffer.length - read)) > 0; read += n) {}
			if (stream != null) {
				stream.close();
			}
			System.arraycopy(buffer, 0, target, 0, read);
		} catch (Exception e) {}
	}

	/**
	 * Fills target with the next 42 rows of a level file, reading the file's rows from the end
	 * backward: file row size - start - 1 goes into target row 41, the row before it into 40, and
	 * so on. start counts the file rows already used and is returned advanced. Example: size 50
	 * and start 0 copy file rows 49 down to 8 and return 42; the next call copies rows 7 to 0 into
	 * rows 41 to 34, zeroes row 33 and returns 50.
	 */
	short loadBlock(String path, byte[] target, int start) {
		// The file is a 3-byte header, whose first two bytes are the row count, followed by 3-byte
		// rows; the buffer holds up to 1100 rows.
		byte[] buffer = new byte[3303];
		try {
			loadResource(path, buffer);
			target[0] = buffer[0];
			target[1] = buffer[1];
			for (int row = 41; row >= 0; row--) {
				int source = ((target[0] & 0xff) << 8 | target[1] & 0xff) - start - 1;
				if (source < 0) {
					target[2 + row * 3 + 0] = 0;
					target[2 + row * 3 + 1] = 0;
					target[2 + row * 3 + 2] = 0;
					break;
				}
				target[2 + row * 3 + 0] = buffer[3 + source * 3 + 0];
				target[2 + row * 3 + 1] = buffer[3 + source * 3 + 1];
				target[2 + row * 3 + 2] = buffer[3 + source * 3 + 2];
				start++;
			}
		} catch (Exception e) {}
		return (short) (start & 0xffff);
	}

	/**
	 * Loads the settings from record 1 of "rd" and makes sure the store has the expected two
	 * records. A store with one record or more than two is deleted and rebuilt. A record 1 whose
	 * first byte is not 7 causes both records to be reset before the settings are copied.
	 */
	void loadRecords() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("rd", true);
			int numRecords = store.getNumRecords();
			// recreate a store with an unexpected number of records
			if (numRecords < 0 || numRecords == 1 || numRecords > 2) {
				store.closeRecordStore();
				store = null;
				RecordStore.deleteRecordStore("rd");
				store = RecordStore.openRecordStore("rd", true);
				numRecords = store.getNumRecords();
			}
			if (numRecords == 2) {
				byte[] record = store.getRecord(1);
				if (record[0] != 7) {
					resetSettings(store, false);
					resetProgress(store, false);
					record = store.getRecord(1);
				}
				for (int i = 2; i >= 0; i--) {
					settings[i] = record[i];
				}
			} else if (numRecords == 0) {
				// A new store gets the defaults: writeSettings adds record 1, and progress is
				// added as record 2 only when that first add succeeded, which keeps both record
				// ids in their fixed roles.
				resetSettings(store, true);
				System.gc();
				Thread.yield();
				if (store.getNumRecords() == 1) {
					resetProgress(store, true);
				}
			}
		} catch (RecordStoreException e) {
			return;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {}
			}
		}
	}
	/**
	 * Count of image load failures since the last reset. While it is nonzero, run skips all logic
	 * and only retries loadImages; releaseUnusedImages clears the slots and this count once it
	 * passes 2.
	 */
	public static byte loadErrors;
	/**
	 * Per-screen tick. It is zeroed on most screen entries and by several phase changes, advanced
	 * by updateState except on screens 14 and 15, and used for blinking, delays and animations.
	 */
	public static short animTick;
	/**
	 * Counts rendered frames; its lowest bit drives the two-frame blink and the shake used while
	 * drawing.
	 */
	public static short frameCounter;
	/**
	 * Sprite records of 9 bytes at slot * 54 + n * 9, spaced so that each slot has room for six.
	 * drawSprites lists the byte roles.
	 */
	public static byte[] spriteData;
	/**
	 * Two-letter codes parsed by loadLanguages, indexed like Menu.items[4]; applyLanguage sets the
	 * array back to null.
	 */
	public static String[] languageCodes;
	/**
	 * Created by loadLanguages or applyLanguage; the drawing code reads text through the static
	 * TextTable fields.
	 */
	public static TextTable text;
	/**
	 * Pairs of source coordinates in image 0 for the arrow tiles: [0..1] right, [2..3] left,
	 * [4..5] up, [6..7] down. Entries 8-15 hold a second set, used when a caller's flag is false.
	 */
	static short[] arrowCoords = {0, 16, 0, 24, 0, 32, 0, 40, 82, 40, 82, 48, 82, 56, 82, 64};
	/**
	 * Pairs of start and end values in eighths, indexed by twice the effect period in drawEffects;
	 * -1 draws no line. Period 3 reads 0 and 1, a horizontal line from x 0 to 1 * 120 >> 3 = 15
	 * pixels from the centre.
	 */
	static final byte[] directions = {-1, -1, -1, -1, -1, -1, 0, 1, 0, 3, 0, 5, 0, 7, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 2, 8, 4, 8, 6, 8};
	
	
	/**
	 * Returns record 2, the score block, resetting it first if its marker is not 7. Returns null
	 * when the store does not hold exactly two records or cannot be opened.
	 */
	byte[] readRecord()
	{
		byte[] buffer = null;
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("rd", true);
			if (store.getNumRecords() == 2)
			{
				buffer = store.getRecord(2);
				if (buffer[0] != 7)
				{
					this.resetProgress(store, false);
					buffer = store.getRecord(2);
				}
			}
		}
		catch (RecordStoreException e)
		{
	
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (RecordStoreException e2)
				{
	
				}
			}
		}
		return buffer;
	}

	/**
	 * Returns a copy of one 50-byte table from record 2. World 0's tables start at byte 1, world
	 * 1's at 452 and world 2's at 1003, with 50 bytes per level; endless (3) is the single table
	 * at 1654. Example: world 1 level 2 starts at 452 + 100 = 552. A bad marker resets the block
	 * and returns null for this call.
	 */
	byte[] readScores(int stageIndex, int levelIndex)
	{
		byte[] buffer = null;
		RecordStore store = null;
		byte[] src = null;
		int i;
		try
		{
			store = RecordStore.openRecordStore("rd", true);
			if (store.getNumRecords() == 2)
			{
				src = store.getRecord(2);
				if (src[0] == 7)
				{
					buffer = new byte[50];
					if (stageIndex == 0)
					{
						i = 49;
						while (i >= 0)
						{
							buffer[i] = src[1+ levelIndex * 5 * 10 + i];
							i--;
						}
					}
					if (stageIndex == 1)
					{
						i = 49;
						while (i >= 0)
						{
							buffer[i] = src[452 + levelIndex * 5 * 10 + i];
							i--;
						}
					}
					if (stageIndex == 2)
					{
						i = 49;
						while (i >= 0)
						{
							buffer[i] = src[1003 + levelIndex * 5 * 10 + i];
							i--;
						}
					}
					if (stageIndex == 3)
					{
						i = 49;
						while (i >= 0)
						{
							buffer[i] = src[1654 + i];
							i--;
						}
					}
				}
				else
				{
					this.resetProgress(store, false);
				}
			}
		}
		catch (RecordStoreException e)
		{
	
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (RecordStoreException e2)
				{
	
				}
			}
		}
		return buffer;
	}

	
	/**
	 * Writes the settings to record 1 of an existing store. With no store the open fails and
	 * nothing is saved.
	 */
	void saveSettings()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("rd", false);
			this.writeSettings(store, false);
		}
		catch (RecordStoreException e)
		{
	
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (RecordStoreException e2)
				{
	
				}
			}
		}
	}

	
	/**
	 * Record 1 holds the three settings bytes settings[0..2]. Flag true appends them to a new store.
	 * Otherwise record 1 is overwritten, and that fails silently if it is absent.
	 */
	void writeSettings(RecordStore store, boolean flag)
	{
		byte[] buffer = null;
		buffer = new byte[3];
		
		for(int i = 2; i >= 0; i--)
		{
			buffer[i] = settings[i];
		}
		try
		{
			if (flag)
			{
				store.addRecord(buffer, 0, buffer.length);
			}
			else
			{
				store.setRecord(1, buffer, 0, buffer.length);
			}
		}
		catch (RecordStoreException e)
		{
	
		}
	}

	
	/**
	 * Replaces the whole of record 2 with buffer. saveHighScore passes the block read by
	 * readRecord after editing it.
	 */
	void saveProgress(byte[] buffer)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("rd", false);
			store.setRecord(2, buffer, 0, buffer.length);
	
		}
		catch (RecordStoreException e)
		{
	
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (RecordStoreException e2)
				{
	
				}
			}
		}
	}

	
	/**
	 * Default settings: marker 7, only bit 2 of settings[1] set (drawSettingIcons reads it), and settings[2]
	 * = 0, which selects the "/e1_0.png" intro image.
	 */
	void resetSettings(RecordStore store, boolean flag)
	{
		settings[0] = 7;
		settings[1] = 0;
		settings[1] |= 2;
		settings[2] = 0;
		this.writeSettings(store, flag);
	}

	
	/**
	 * Builds an empty 1705-byte score block. Every byte after the marker is -1, so name indices
	 * mark empty rows, and score bytes read as 65535 when masked or as negative when not.
	 */
	void resetProgress(RecordStore store, boolean flag)
	{
		byte[] buffer = null;
		buffer = new byte[1705];
		int i;
		for(i = 1704; i > 0; i--)
		{
			buffer[i] = -1;
		}
		for(i = 9; i >= 0; i--)
		{
			buffer[1654 + 5 * i + 3] = -1;
			buffer[1654 + 5 * i + 4] = -1; 
		}
		buffer[0] = 7;
		try
		{
			if (flag)
			{
				store.addRecord(buffer, 0, buffer.length);
			}
			else
			{
				store.setRecord(2, buffer, 0, buffer.length);
			}
		}
		catch (RecordStoreException e)
		{
	
		}
	}

	
	/**
	 * Paints the borders outside the play area in the background colour, including the soft-key
	 * strip below it, then restores the play-area clip.
	 */
	void clearScreen()
	{
		int w = this.getWidth();
		int h = this.getHeight();
		graphics.setClip(0, 0, w, h);
		graphics.setColor(0x101010);
		graphics.fillRect(0, 0, w, offsetY);
		graphics.setColor(0x101010);
		graphics.fillRect(0, offsetY, offsetX, 262);
		graphics.fillRect(offsetX + 240, offsetY, w - (offsetX + 240), 262);
		graphics.setColor(0x101010);
		graphics.fillRect(0, offsetY + 262, w, h - 262 - offsetY);
		graphics.setClip(offsetX, offsetY, 240, 262);
		// In screens 5-9 renderFrame covers the whole area, so it is not cleared first.
		if (screen != 5 && screen != 6 && screen != 7 && screen != 8 && screen != 9)
		{
			graphics.setColor(0x101010);
			this.fillBox(0, 0, 240, 262);
		}
	}

	
	/**
	 * Draws one frame for the current screen after clearScreen. Screens 5 to 9 draw the game frame
	 * plus an overlay, screen 15 draws a pause page over either that frame or a static screen, and
	 * the rest draw their own content; the settings icons go on top of most screens.
	 */
	void drawScreen()
	{
		int i;
		boolean flag;
		this.clearScreen();
		if (screen == 4)
		{
			this.drawBackground();
			this.drawTitle();
		}
		if (screen == 10)
		{
			this.drawColorBars();
			this.drawBackground();
		}
		if (screen == 5 || screen == 6 || screen == 7 || screen == 8 || screen == 9)
		{
			this.renderFrame();
			if (screen == 6)
			{
				this.drawFlagWipe();
			}
			if (screen == 7 && state[28] != 0)
			{
				this.drawFlagWipe();
			}
			if (screen == 8)
			{
				this.drawResultPanel();
			}
			if (screen == 9)
			{
				this.showMessage();
			}
			this.drawSettingIcons(false);
		}
		else if (screen == 15)
		{
			// isPlayHidden chooses between a static background (the ending or the scoreboard) and
			// the live game frame under the pause page. It also chooses the arrow set that
			// drawPage uses.
			flag = this.isPlayHidden();
			if (flag)
			{
				if (pauseState[1] == 10)  
				{
					this.drawColorBars();
					this.drawBackground();
				}
				else
				{
					// The only other hidden case is pauseState[1] 11, the name-entry scoreboard.
					this.drawScoreboard();
				}
			}
			else
			{
				this.renderFrame();
				// pauseState[1] takes the same values as screen, so screen 15 overlays the view of
				// that screen.
				if (pauseState[1] == 6)
				{
					this.drawFlagWipe();
				}
				if (pauseState[1] == 7 && state[28] != 0)
				{
					this.drawFlagWipe();
				}
				if (pauseState[1] == 8)
				{
					this.drawResultPanel();
				}
				if (pauseState[1] == 9)
				{
					this.showMessage();
				}
			}
			this.drawPage(flag);
			this.drawSettingIcons(flag);
		}
		else
		{
			if (screen == 11)
			{
				this.drawScoreboard();
			}
			if (screen == 12)
			{
				i = images[1].getWidth();
				// The image in slot 1 is centred and its top 22 rows are drawn at y 120.
				this.drawTile(1, (240 - i) >> 1, 120, 0, 0, i, 22);
			}
			if (screen == 13)
			{
				this.drawHighScores();
			}
			if (screen == 14)
			{
				flag = this.isPlayHidden();
				this.drawHelp(flag);
				this.drawSettingIcons(flag);
			}
			else if (screen == 1)
			{
				// On screen 1, page 0 shows the splash while loadProgress is positive and the
				// language list otherwise; page 1 shows texts[1] centred.
				if (state[30] == 0)
				{
					if (loadProgress > 0)
					{
						this.drawSplash();
					}
					else
					{
						this.drawMenu(true);
					}
				}
				else
				{
					graphics.setColor(0xfefefe);
					i = (240 - font.stringWidth(TextTable.texts[1])) >> 1;
					this.drawText(i, 119, TextTable.texts[1]);
				}
			}
			else if (screen == 3)
			{
				graphics.setColor(255, 255, 255);
				this.fillBox(0, 118, 240, 26);
				// Screen 3 draws a white band and a 168x22 region of slot 1 on top of it.
				this.drawTile(1, 41, 120, 0, 0, 168, 22);
			}
			else
			{
				// Any remaining screen number draws only the settings icons.
				this.drawSettingIcons(true);
			}
		}
	}

	
	/**
	 * False only in screen 15, or in screen 14 on entry 15, while pauseState[1] is neither 10 nor 11.
	 * The game frame is then drawn under the page.
	 */
	boolean isPlayHidden()
	{
		if (screen == 15)
		{
			if (pauseState[1] != 11 && pauseState[1] != 10)
			{
				return false;
			}
		}
		else if (screen == 14 && (prevScreen == 15 || (prevScreen < 0 && requestedScreen == 15)))
		{
			if (pauseState[1] != 11 && pauseState[1] != 10)
			{
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Draws an 8x8 icon in the top-left corner for each setting that is on. full picks the source
	 * cells in image 0: (0, 8) and (0, 0) when true, (70, 48) and (70, 40) otherwise.
	 */
	void drawSettingIcons(boolean full)
	{
		int cursorX;
		int cursorY;
		int keyX;
		int keyY;
		if (full)
		{
			cursorX = 0;
			cursorY = 0;
			keyX = 0;
			keyY = 8;
		}
		else
		{
			keyX = 70;
			cursorY = 40;
			cursorX = 70;
			keyY = 48;
		}
		// Bit 2 of settings[1] draws the tile at x 8, and bit 1 draws it at x 0.
		if ((settings[1] & 2) != 0)
		{
			this.drawTile(0, 8, 0, cursorX, keyY, 8, 8);
		}
		if ((settings[1] & 1) != 0)
		{
			this.drawTile(0, 0, 0, keyX, cursorY, 8, 8);
		}
	}

	
	/**
	 * Lays out the current menu as a panel centred in the play area. Any item or title wider than
	 * 200 pixels splits at its last space onto two lines. The panel is the widest item plus 40
	 * pixels wide, and its height is 6, plus 28 for a title (24 more if wrapped), plus 26 per item
	 * (24 more if wrapped), minus 2. Example: a one-line title and three one-line items give 6 +
	 * 28 + 78 - 2 = 110, placed at y (262 - 110) >> 1 = 76.
	 */
	void drawMenu(boolean flag)
	{
		String[] buffer = Menu.items[Menu.current];
		boolean hasTitle = Menu.titles[Menu.current] != null;
		int rows = 0;
		int i;
		
		// This first pass counts the output lines so that strings can be sized with one entry per
		// line.
		for(i = 0; i < buffer.length; i++)
		{
			if (font.stringWidth(Menu.items[Menu.current][i]) > 200)
			{
				rows++;
			}
			rows++;
		}
		if (hasTitle)
		{
			if (font.stringWidth(Menu.titles[Menu.current]) > 200)
			{
				rows++;
			}
			rows++;
		}
		String[] strings = new String[rows];
		boolean[] wrapped = new boolean[buffer.length];
		
		for(i = buffer.length - 1; i >= 0; i--)
		{
			wrapped[i] = false;
		}
		int maxWidth = 0;
		int width;
	
		int k = 0;
		for(i = 0; i < buffer.length; i++)
		{
			strings[k] = Menu.items[Menu.current][i];
			if (font.stringWidth(strings[k]) > 200)
			{
				wrapped[i] = true;
				width = this.lastSpaceIndex(strings[k]);
				strings[k + 1] = strings[k].substring(width + 1, strings[k].length());
				strings[k] = strings[k].substring(0, width);
				// When the split leaves only "?" on the second line, the last word moves down with
				// it, so the question mark never stands alone.
				if (strings[k + 1].equals("?"))
				{
					width = this.lastSpaceIndex(strings[k]);
					strings[k + 1] = new StringBuffer().append(strings[k].substring(width + 1, strings[k].length())).append(" ?").toString();
					strings[k] = strings[k].substring(0, width);
				}
				width = font.stringWidth(strings[k + 1]);
				if (width >= maxWidth)
				{
					maxWidth = width;
				}
				k++;
			}
			width = font.stringWidth(strings[k]);
			if (width >= maxWidth)
			{
				maxWidth = width;
			}
			k++;
		}
		int h = 3 * 2;
		String[] sArray = new String[2];
		if (hasTitle)
		{
			sArray[0] = Menu.titles[Menu.current];
			sArray[1] = null;
			h += 28; 
			if (font.stringWidth(sArray[0]) > 200)
			{
				width = this.lastSpaceIndex(sArray[0]);
				sArray[1] = sArray[0].substring(width + 1, sArray[0].length());
				sArray[0] = sArray[0].substring(0, width);
				width = font.stringWidth(sArray[1]);
				// A title line widens the panel only when it is at least 40 pixels wider than the
				// widest item. Otherwise the item width plus the 40 added afterwards already
				// covers it.
				if (width >= maxWidth + 2 * 10 * 2)
				{
					maxWidth = width;
				}
				h += 24;
			}
			width = font.stringWidth(sArray[0]);
			if (width >= maxWidth + 2 * 10 * 2)
			{
				maxWidth = width;
			}
		}
		i = 0;
		while (i < buffer.length)
		{
			h += 26;
			if (wrapped[i]) 
			{
				h += 24;
			}
	
			i++;
		}
		h -= 2;
		maxWidth += 2 * 10 * 2;
		if (h < 0)
		{
			return;
		}
		int panelX = (240 - maxWidth) >> 1;
		int panelY = (262 - h) >> 1;
		graphics.setClip(offsetX + panelX, offsetY + panelY, maxWidth, h);
		if (hasTitle)
		{
			// Only menus with a title get the framed panel; the others draw their text straight
			// over the screen.
			this.drawPanel(panelX, panelY, maxWidth, h);
		}
		panelY += 3;
		if (hasTitle)
		{
			graphics.setColor(0xfefefe);
			width = font.stringWidth(sArray[0]);
			if (sArray[1] != null)
			{
				int width2 = font.stringWidth(sArray[1]);
				if (width < width2)
				{
					width = width2;
				}
			}
			// Both title lines start at the same x, which centres the wider one.
			int x = (240 - width) >> 1;
			this.drawText(x, panelY, sArray[0]);
			if (sArray[1] != null)
			{
				panelY += 24;
				this.drawText(x, panelY, sArray[1]);
			}
			panelY += 28;
		}
		short cursorX;
		short cursorY;
		// flag picks arrowCoords entries 0-1 or 8-9 for the cursor, matching the arrow set of the
		// screen behind.
		if (flag)
		{
			cursorX = arrowCoords[0];
			cursorY = arrowCoords[1];
		}
		else
		{
			cursorX = arrowCoords[8];
			cursorY = arrowCoords[9];
		}
		panelX += 22;
		k = 0;
		i = 0;
		while (i < buffer.length)
		{
			graphics.setColor(0xfefefe);
			// The selected item is red, with the cursor 14 pixels to its left. For a wrapped item
			// the cursor sits 12 pixels lower, between its two lines.
			if (i == Menu.selection[1])
			{
				graphics.setColor(0xff0000);
				int y = panelY;
				if (wrapped[i]) 
				{
					y += 12;
	
				}
				this.drawTile(0, panelX - 14, y + fontMetrics[2], cursorX, cursorY, 8, 8);
			}
			this.drawText(panelX, panelY, strings[k]);
			k++;
			if (wrapped[i])
			{
				panelY += 24;
				this.drawText(panelX, panelY, strings[k]);
				k++;
			}
			panelY += 26;
			i++;
		}
		graphics.setClip(offsetX, offsetY, 240, 262);
	}

	
	/**
	 * Returns the index of the last space, ignoring the final character, or -1 when there is none.
	 * For "ONE TWO" it returns 3.
	 */
	int lastSpaceIndex(String text)
	{
		int i = text.length() - 2;
		while (i >= 0)
		{
			if (text.substring(i, i + 1).equals(" "))
			{
				return i;
			}
			i--;
		}
		return i;
	}

	
	/**
	 * Per-screen logic for a step with no soft-key command: menus read keys, play screens scroll
	 * and run the game, screen 9 keeps the board animating while it waits for confirm, and the
	 * list screens scroll.
	 */
	void update()
	{
		if (screen == 4)
		{
			this.handleMenuInput();
		}
		if (screen == 5 || screen == 6 || screen == 7)
		{
			this.smoothScroll();
			this.updateGame();
		}
		else if (screen == 8)
		{
			this.updateStageClear();
			this.updateBubbles();
		}
		else if (screen == 9)
		{
			this.smoothScroll();
			this.updateTimers();
			this.updateRetryPrompt();
		}
		else
		{
			if (screen == 10)
			{
				this.updateEnding();
			}
			if (screen == 11)
			{
				this.updateNameEntry();
			}
			if (screen == 12)
			{
				if (this.isJustPressed(17))
				{
					// Input before 20 ticks plays no sound, and leaveGameOver ignores it too.
					if (animTick > 20)
					{
						sound.play(3, true);
					}
					this.leaveGameOver();
				}
			}
			else
			{
				if (screen == 13)
				{
					this.handleScoresInput();
				}
				if (screen == 14)
				{
					this.updateHelpScroll();
				}
				if (screen == 15)
				{
					this.handleNavigation();
				}
				else
				{
					if (screen == 1)
					{
						this.navigateLanguages();
					}
					if (screen == 3)
					{
						// Screen 3 ignores confirm for its first 20 ticks; updateState moves on by
						// itself after 50.
						if ((animTick - 20) >= 0)
						{
							if (this.isJustPressed(17))
							{
								state[30] = 0;
								this.requestScreen(4);
							}
						}
					}
				}
			}
		}
	}

	
	/**
	 * The confirm key and the left soft key both come through here, so neither can skip screen 12
	 * in its first 20 ticks.
	 */
	void leaveGameOver()
	{
		if (animTick > 20)
		{
			this.requestScreen(3);
		}
	}

	
	boolean loadImage(int index, int tag, String path)
	{
		// imageIds holds the tag of the image in each slot. A slot that already has this tag is not
		// reloaded, so images shared between screens (tag 45, "/ma.png") stay in memory.
		if (imageIds[index] != (byte)(tag & 0xff))
		{
			try
			{
				images[index] = Image.createImage(path);
				imageIds[index] = (byte)(tag & 0xff);
			}
			catch (Exception e)
			{
				// The slot and its tag are left unchanged. The error count is what stops the later
				// loads in releaseBackground and loadLevelImages.
				loadErrors++;
				return(false);
			}
		}
		return(true);
	}

	
	/**
	 * Empties slot index unless it already holds tag. Callers pass the tag the next screen wants
	 * in that slot, so a matching image survives and any other is dropped before the new loads.
	 */
	void unloadImage(int index, int tag)
	{
		if (imageIds[index] != (byte)(tag & 0xff))
		{
			try
			{
				images[index] = null;
				imageIds[index] = -1;
			}
			catch (Exception e)
			{

			}
		}
	}

	
	/**
	 * Empties every slot from index through 7.
	 */
	void unloadImagesFrom(int index)
	{
		int i = index;
		while (i < 8)
		{
			images[i] = null;
			imageIds[i] =  -1;
			i++;
		}
	}

	
	/**
	 * Releases the background strip slots 1 to 4 whose tags do not match level + 1 to level + 4,
	 * stopping as soon as loadErrors is nonzero.
	 */
	void releaseBackground(int level)
	{
		for (int i = 0; i < 4; i++)
		{
			if (loadErrors != 0)
			{
				break;
			}
			this.unloadImage(i + 1, 1 + level + i);
		}
	}

	
	/**
	 * Frees image slots before loadImages loads the new screen's set. It passes the same slot tags
	 * loadImages will use, so matching images are kept. After more than two load errors every slot
	 * is emptied and the count reset, so the next loadImages starts from empty slots.
	 */
	void releaseUnusedImages()
	{
		if (loadErrors > 2)
		{
			this.unloadImagesFrom(0);
			loadErrors = 0;
			return;
		}
		else if (screen == 3)
		{
			this.unloadImage(0, 45);
			this.unloadImage(1, 47);
			this.unloadImagesFrom(2);
			return;
		}
		else if (screen == 4)
		{
			this.unloadImage(0, 45); 
			this.unloadImage(1, 49);
			this.unloadImage(2, 50);
			this.unloadImage(3, 51);
			this.unloadImage(4, 52);
			this.unloadImagesFrom(5);
			return;
		}
		else if (screen == 5 || screen == 6 || screen == 7 || screen == 9)
		{
			this.unloadImage(0, 0);
			this.releaseBackground(this.getFirstStrip());
			this.unloadImage(5, 46);
			this.unloadImage(6, 31);
			this.unloadImage(7, 32 + this.getSpriteSheet());
			return;
		}
		else if (screen == 8)
		{
			this.unloadImage(0, 0);
			this.releaseBackground(this.getFirstStrip());
			this.unloadImage(5, 46);
			this.unloadImage(6, 31);
			this.unloadImagesFrom(7);
			return;
		}
		else if (screen == 10)
		{
			this.unloadImage(0, 45);
			this.unloadImage(1, 27);
			this.unloadImage(2, 28);
			this.unloadImage(3, 29);
			this.unloadImagesFrom(4);
			return;
		}
		else if (screen == 11)
		{
			this.unloadImage(0, 45); 
			this.unloadImage(1, 48);
			this.unloadImage(2, 30);
			this.unloadImagesFrom(3);
			return;
		}
		else if (screen == 12)
		{
			this.unloadImage(0, 45); 
			this.unloadImage(1, 44);
			this.unloadImage(2, 30);
			this.unloadImagesFrom(3);
			return;
		}
		else if (screen != 1 && screen != 13)
		{
			// Screens 14 and 15 never reach this point, and any other screen not named keeps its
			// images.
			return;
		}
		this.unloadImage(0, 45);
		this.unloadImagesFrom(1);
	}

	
	/**
	 * Loads the four strips /bNN.png for level to level + 3 into slots 1 to 4 with tags level + 1
	 * to level + 4; level 6 loads /b06.png to /b09.png. Returns false while any load error is
	 * outstanding, including earlier ones.
	 */
	boolean loadLevelImages(int level)
	{
		for (int i = 0; i < 4; i++)
		{
			if (loadErrors != 0)
			{
				break;
			}
			this.loadImage(i + 1, 1 + level + i, new StringBuffer().append("/b").append(this.formatTwoDigits(level + i)).append(".png").toString());
		}
		return(loadErrors == 0);
	}

	
	/**
	 * Loads the image slots the current screen draws from. Each loadImage runs only if the
	 * previous one succeeded, so a failure stops the rest and raises loadErrors, which makes run
	 * retry.
	 */
	void loadImages()
	{
		// Screens 14 and 15 draw over whatever is on screen, so they keep the current images.
		if (screen != 15 && screen != 14)
		{
			this.releaseUnusedImages();
			System.gc();
			if (screen == 3)
			{
				if (this.loadImage(0, 45, "/ma.png"))
				{
					this.loadImage(1, 47, "/namco.png");
				}
			}
			else if (screen == 4)
			{
				if (this.loadImage(0, 45, "/ma.png")) 
				{
					if (this.loadImage(1, 49, "/t0.png"))
					{
						if (this.loadImage(2, 50, "/t1.png"))
						{
							if (this.loadImage(3, 51, "/t2.png"))
							{
								this.loadImage(4, 52, "/tl.png");
							}
						}
					}
				}
			}
			else if (screen == 5 || screen == 6 || screen == 7 || screen == 9) 
			{
				// Slot 7 gets this stage's sprite sheet; sheet 4 is /fs04.png with tag 36.
				int level = this.getSpriteSheet();
				if (this.loadImage(0, 0, "/b.png"))
				{
					if (this.loadLevelImages(this.getFirstStrip()))
					{
						if (this.loadImage(5, 46, "/n.png"))
						{
							if (this.loadImage(6, 31, imagePaths[2]))
							{
								this.loadImage(7, 32 + level, new StringBuffer().append("/fs").append(this.formatTwoDigits(level)).append(".png").toString());
							}
						}
					}
				}
			}
			else if (screen == 8)
			{
				if (this.loadImage(0, 0, "/b.png"))
				{
					if (this.loadLevelImages(this.getFirstStrip()))
					{
						if (this.loadImage(5, 46, "/n.png"))
						{
							this.loadImage(6, 31, imagePaths[2]);
						}
					}
				}
			}
			else if (screen == 10)
			{
				if (this.loadImage(0, 45, "/ma.png"))
				{
					if (this.loadImage(1, 27, "/e0.png"))
					{
						// The middle ending image depends on the language: "/e1_" plus
						// settings[2].
						if (this.loadImage(2, 28, new StringBuffer().append("/e1_").append(settings[2]).append(".png").toString()))
						{
							this.loadImage(3, 29, "/e2.png");
						}
					}
				}
			}
			else if (screen == 11)
			{
				if (this.loadImage(0, 45, "/ma.png"))
				{
					if (this.loadImage(1, 48, imagePaths[0]))
					{
						this.loadImage(2, 30, "/f.png");
					}
				}
			}
			else if (screen == 12)
			{
				if (this.loadImage(0, 45, "/ma.png"))
				{
					if (this.loadImage(1, 44, imagePaths[1]))
					{
						this.loadImage(2, 30, "/f.png");
					}
				}
			}
			else if (screen == 1 || screen == 13)
			{
				this.loadImage(0, 45, "/ma.png");
			}
		}
	}

	
	/**
	 * Stacks the images in slots 1 to 3 at y 0, 87 and 174, each drawn at its own height.
	 */
	void drawBackground()
	{
		int i = 0;
		while (i < 3)
		{
			this.drawTile(1 + i, 0, i * 87, 0, 0, 240, images[1 + i].getHeight());
			i++;
		}
	}

	
	/**
	 * Draws the title from pieces of slot 4, then the current page. Page 0 blinks a prompt that is
	 * visible 28 of every 32 ticks, pages 1 and 3 are menus, page 2 is the options, page 4 is an
	 * info panel of four centred rows, and page 5 is a message built from texts[18].
	 */
	void drawTitle()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("\u00A9");
		buffer.append("2000-2007 ");
		buffer.append(midlet.getAppProperty("MIDlet-Vendor"));
		String feedback = buffer.toString();
		this.drawTile(4, 30, 20, 8, 0, 34, 67);
		this.drawTile(4, 22, 44, 0, 24, 42, 43);
		this.drawTile(4, 64, 20, 42, 0, 112, 124);
		this.drawTile(4, 176, 67, 0, 68, 42, 77);
		this.drawTile(4, 60, 204, 42, 124, 80, 8);
		this.drawTile(4, 148, 204, 122, 124, 32, 8);
		this.drawTile(4, 67, 218, 42, 132, 106, 16);
		this.drawTile(4, 177, 217, 0, 0, 8, 8);
		byte mode = state[30];
		int i;
		if (mode == 0)
		{
			if ((animTick & 31) < 28)
			{
				graphics.setColor(0xfefefe);
				i = (240 - font.stringWidth(TextTable.texts[2])) >> 1;
				this.drawText(i, 160, TextTable.texts[2]);
			}
		}
		if (mode == 1 || mode == 3)
		{
			this.drawMenu(true);
		}
		if (mode == 2)
		{
			this.drawOptionsMenu(true);
		}
		if (mode == 4)
		{
			String[] rows = new String[4];
			rows[0] = TextTable.texts[31];
			rows[1] = midlet.getAppProperty("MIDlet-Name");
			buffer = new StringBuffer(); 
			rows[2] = buffer.append(TextTable.texts[32]).append(" ").append(midlet.getAppProperty("MIDlet-Version")).toString();
			rows[3] = feedback;
			// The info panel is as wide as its widest row plus 13 pixels on each side, and its
			// four rows sit 26 pixels apart inside a height of 106.
			int maxWidth = font.stringWidth(rows[3]);
			int width;
	
			i = 2;
			while (i >= 0)
			{
				width = font.stringWidth(rows[i]);
				if (maxWidth < width)
				{
					maxWidth = width;
				}
				i--;
			}
			maxWidth += 2 * 13;
			int h = 106;
			int panelX = (240 - maxWidth) >> 1;
			int panelY = (262 - h) >> 1;
			this.drawPanel(panelX, panelY, maxWidth, h);
			graphics.setColor(0xfefefe);
			i = 3;
			while (i >= 0)
			{
				this.drawText((240 - font.stringWidth(rows[i])) >> 1, panelY + 2 + 26 * i, rows[i]);
				i--;
			}
		}
		if (mode == 5)
		{
			this.showMessage(TextTable.texts[18]);
		}
		graphics.setClip(offsetX, offsetY, 240, 262);
	}

	
	/**
	 * Title-screen keys: confirm plays sound 2 on page 3 and sound 3 elsewhere, then steps through
	 * updateMenuState. Up and down wrap the selection on pages 1 and 3, and page 2 hands off to
	 * handleOptionsInput.
	 */
	void handleMenuInput()
	{
		if (this.isJustPressed(17))
		{
			if (state[30] == 3)
			{
				sound.play(2, true);
			}
			else
			{
				sound.play(3, true);
			}
			this.updateMenuState();
		}
		else
		{
			if (state[30] == 1 || state[30] == 3)
			{
				if (this.isJustPressed(15))
				{ 
					sound.play(4, true);
					Menu.selection[0]--;
					if (Menu.selection[0] < 0)
					{
						Menu.selection[0] = (byte)(Menu.items[Menu.current].length - 1);
					}
				}
				else if (this.isJustPressed(16))
				{
					sound.play(4, true);
					Menu.selection[0]++;
					if (Menu.selection[0] - Menu.items[Menu.current].length >= 0)
					{
						Menu.selection[0] = 0;
					}
				}
				Menu.selection[1] = Menu.selection[0];
			}
			if (state[30] == 2)
			{
				this.handleOptionsInput();
			}
		}
	}

 /**
  * Moves through the title pages on a confirm. Page 0 opens menu 0 on page 1. On page 1 the chosen
  * item decides: 0 opens menu 1 on page 3, 1 goes to screen 13, 2 opens the options on page 2, 3
  * goes to screen 14, 4 opens the info page and 5 shows a Popup. Pages 2 and 4 return to page 1 on
  * their own item, page 3 starts a game, and page 5 saves and quits.
  */
 void updateMenuState() {
  byte step = this.state[30];
  if (step == 0) {
   this.setPendingLabels(3);
   this.state[30] = 1;
   Menu.current = 0;
   Menu.selection[0] = 0;
  }
  if (step == 1) {
   byte choice = Menu.selection[0];
   if (choice == 0) {
    Menu.current = 1;
    Menu.selection[0] = 0;
    this.state[30] = 3;
   }
   if (choice == 1) {
    this.requestScreen(13);
   }
   if (choice == 2) {
    Menu.current = 3;
    Menu.selection[0] = 0;
    this.state[30] = 2;
    this.setPendingLabels(5);
   }
   if (choice == 3) {
    this.requestScreen(14);
   }
   if (choice == 4) {
    this.setPendingLabels(6);
    this.state[30] = 4;
   }
   if (choice == 5) {
    new Popup(this.midlet, -6, -7, 8, 2, 10, 5, 10, this.text.languageCode()).show(this);
    this.repaint();
   }
  }
  if (step == 2) {
   this.setPendingLabels(3);
   this.state[30] = 1;
   Menu.current = 0;
   Menu.selection[0] = 2;
  }
  if (step == 3) {
   // The chosen item becomes the world in the high nibble of state[0], with stage 0. The flags are
   // cleared and highScores[50..51] set to -1 before screen 5 starts. Item 3 gives 0x30, which
   // isEndlessMode treats as endless.
   this.state[0] = (byte) ((Menu.selection[0] & 3) << 4);
   this.state[12] = 0;
   this.highScores[50] = -1;
   this.highScores[51] = -1;
   this.requestScreen(5);
  }
  if (step == 4) {
   this.setPendingLabels(3);
   this.state[30] = 1;
   Menu.selection[0] = 4;
  }
  if (step == 5) {
   this.saveSettings();
   this.quit = true;
  }
  Menu.selection[1] = Menu.selection[0];
 }

 /**
  * Draws a message panel centred in the play area; text wider than 214 pixels wraps once at its
  * last space. The panel is 30 pixels high (54 when wrapped) and as wide as the text plus 26.
  * Example: a 150-pixel line gives a 176x30 panel at (32, 116).
  */
 void showMessage(String message) {
  String[] lines = new String[2];
  lines[0] = message;
  lines[1] = null;
  int width = 0;
  int height = 30;
  // wrap onto a second line when the text is too wide
  if (this.font.stringWidth(lines[0]) > 214) {
   int split = this.lastSpaceIndex(lines[0]);
   lines[1] = lines[0].substring(split + 1, lines[0].length());
   lines[0] = lines[0].substring(0, split);
   if (lines[1].equals("?")) {
    int split2 = this.lastSpaceIndex(lines[0]);
    lines[1] = lines[0].substring(split2 + 1, lines[0].length()) + " ?";
    lines[0] = lines[0].substring(0, split2);
   }
   int lineWidth = this.font.stringWidth(lines[1]);
   if (lineWidth >= width) {
    width = lineWidth;
   }
   height += 24;
  }
  int lineWidth = this.font.stringWidth(lines[0]);
  if (lineWidth >= width) {
   width = lineWidth;
  }
  width += 26;
  int y = 262 - height >> 1;
  int x = 240 - width >> 1;
  this.drawPanel(x, y, width, height);
  x += 13;
  this.graphics.setColor(0xfefefe);
  this.drawText(x, y + 3, lines[0]);
  if (lines[1] != null) {
   this.drawText(x, y + 3 + 24, lines[1]);
  }
 }

 void drawPanel(int x, int y, int w, int h) {
  this.graphics.setColor(0x101010);
  this.fillBox(x, y, w, h);
  this.graphics.setColor(0xfefefe);
  this.drawFrame(x, y, w, h);
 }

 /**
  * Draws the two-row options panel: item names on the left, and values in a right column as wide
  * as the wider of texts[24] and texts[25]. A row shows texts[24] when its settings[1] bit is set
  * and texts[25] when it is clear; row 0 uses bit 0 and row 1 uses bit 1. The selected row is red
  * and gets one arrow, after the value when clear and before it when set, matching the key that
  * would change it.
  */
 void drawOptionsMenu(boolean s) {
  int baseIndex = s ? 0 : 8;
  int rows = Menu.items[Menu.current].length + 1;
  int w1 = this.font.stringWidth(TextTable.texts[24]);
  int w2 = this.font.stringWidth(TextTable.texts[25]);
  if (w1 < w2) {
   w1 = w2;
  }
  // One 26-pixel row per item plus one for the title, with 8 pixels of padding.
  int h = 7 + 26 * rows - 2 + 3;
  int w = Menu.maxItemWidth(this.font) - 18 + w1 + 28 + 8;
  int x = 240 - w >> 1;
  int y = 262 - h >> 1;
  this.graphics.setClip(this.offsetX + x, this.offsetY + y, w, h);
  this.drawPanel(x, y, w, h);
  this.graphics.setColor(0xfefefe);
  y += 3;
  this.drawText(240 - this.font.stringWidth(Menu.titles[Menu.current]) >> 1, y, Menu.titles[Menu.current]);
  y += 28;
  x += 8;
  short tileX = this.arrowCoords[baseIndex];
  short tileY = this.arrowCoords[1 + baseIndex];
  this.drawTile(0, x, y + 26 * Menu.selection[1] + this.fontMetrics[2], tileX, tileY, 8, 8);
  x += 14;
  for (int i = Menu.items[Menu.current].length - 1; i >= 0; i--) {
   this.graphics.setColor(0xfefefe);
   if (i == Menu.selection[1]) {
    this.graphics.setColor(0xff0000);
   }
   this.drawText(x, y + 26 * i, Menu.items[Menu.current][i]);
  }
  x = (240 - w >> 1) + w - (w1 + 28 + 8);
  this.graphics.setColor(0xff0000);
  if (Menu.selection[1] == 0) {
   if ((this.settings[1] & 1) == 0) {
    this.drawTile(0, x + 18 + w1, y + this.fontMetrics[2], tileX + 2, tileY, 6, 8);
    this.drawText(x + 14 + (w1 - this.font.stringWidth(TextTable.texts[25]) >> 1), y,
     TextTable.texts[25]);
   } else {
    tileX = this.arrowCoords[2 + baseIndex];
    tileY = this.arrowCoords[3 + baseIndex];
    this.drawTile(0, x + 4, y + this.fontMetrics[2], tileX, tileY, 6, 8);
    this.drawText(x + 14 + (w1 - this.font.stringWidth(TextTable.texts[24]) >> 1), y,
     TextTable.texts[24]);
   }
   this.graphics.setColor(0xfefefe);
   if ((this.settings[1] & 2) == 0) {
    this.drawText(x + 14 + (w1 - this.font.stringWidth(TextTable.texts[25]) >> 1), y + 26,
     TextTable.texts[25]);
   } else {
    this.drawText(x + 14 + (w1 - this.font.stringWidth(TextTable.texts[24]) >> 1), y + 26,
     TextTable.texts[24]);
   }
  } else {
   if ((this.settings[1] & 2) == 0) {
    this.drawTile(0, x + 18 + w1, y + 26 + this.fontMetrics[2], tileX + 2, tileY, 6, 8);
    this.drawText(x + 14 + (w1 - this.font.stringWidth(TextTable.texts[25]) >> 1), y + 26,
     TextTable.texts[25]);
   } else {
    tileX = this.arrowCoords[2 + baseIndex];
    tileY = this.arrowCoords[3 + baseIndex];
    this.drawTile(0, x + 4, y + 26 + this.fontMetrics[2], tileX, tileY, 6, 8);
    this.drawText(x + 14 + (w1 - this.font.stringWidth(TextTable.texts[24]) >> 1), y + 26,
     TextTable.texts[24]);
   }
   this.graphics.setColor(0xfefefe);
   if ((this.settings[1] & 1) == 0) {
    this.drawText(x + 14 + (w1 - this.font.stringWidth(TextTable.texts[25]) >> 1), y,
     TextTable.texts[25]);
   } else {
    this.drawText(x + 14 + (w1 - this.font.stringWidth(TextTable.texts[24]) >> 1), y,
     TextTable.texts[24]);
   }
  }
  this.graphics.setClip(this.offsetX, this.offsetY, 240, 262);
 }

 /**
  * Up and down toggle between the two rows. Left clears and right sets the bit of the selected
  * row. Turning sound off plays no click, while row 1 clicks on any change.
  */
 void handleOptionsInput() {
  if (this.isJustPressed(15) || this.isJustPressed(16)) {
   this.sound.play(4, true);
   Menu.selection[0] ^= 1;
   Menu.selection[1] = Menu.selection[0];
  } else if (this.isJustPressed(13)) {
   if (Menu.selection[0] == 0) {
    if ((this.settings[1] & 1) != 0) {
     this.settings[1] &= ~1;
     this.sound.disable();
    }
   } else if ((this.settings[1] & 2) != 0) {
    this.sound.play(4, true);
    this.settings[1] &= ~2;
   }
  } else if (this.isJustPressed(14)) {
   if (Menu.selection[0] == 0) {
    if ((this.settings[1] & 1) == 0) {
     this.sound.play(4, true);
     this.settings[1] |= 1;
     this.sound.enable();
    }
   } else if ((this.settings[1] & 2) == 0) {
    this.sound.play(4, true);
    this.settings[1] |= 2;
   }
  }
 }

 /**
  * Draws the play screen from back to front: background strips, sprites, bubbles, the mesh over
  * the nine 10-pixel columns from x 75, column guides, the score line, board cells, the piece, the
  * ceiling rows, the chain display, effects, and last the white wipes of the clear sequence.
  */
 void renderFrame() {
  int pixels;
  this.drawScrollingBoard();
  if (this.state[27] >= 0 && this.screen != 8 && (this.screen != 15 || this.pauseState[1] != 8)) {
   this.drawSprites();
  }
  this.drawBubbles();
  this.graphics.setColor(0x101010);
  int delta = 0;
  int currentPixels;
  for (pixels = this.meshImage.getHeight(); delta < 262; delta += currentPixels) {
   currentPixels = pixels;
   if (262 - delta < pixels) {
    currentPixels = 262 - delta;
   }
   this.drawImageRegion(this.meshImage, 75, delta, 0, 0, 90, currentPixels);
  }
  this.graphics.setColor(0x1f8f3f);
  // Green lines mark the three columns under the piece and move with state[1].
  this.drawLine(75 + this.state[1] * 10, 0, 75 + this.state[1] * 10, 262);
  this.drawLine(75 + 10 * (3 + this.state[1]) - 1, 0, 75 + 10 * (3 + this.state[1]) - 1, 262);
  this.graphics.setColor(0xff0000);
  this.drawLine(74, 0, 74, 262);
  this.drawLine(165, 0, 165, 262);
  int gap = 0;
  // In phase 8 everything drawn after this point shifts 8 pixels up on even frames, giving a
  // shake.
  if (this.state[18] == 8 && (this.frameCounter & 1) == 0) {
   gap -= 8;
  }
  this.drawLine(74, 210 + gap, 165, 210 + gap);
  this.graphics.setClip(this.offsetX, this.offsetY, 240, this.getHeight());
  this.drawOutlinedText(2, 258 + gap, TextTable.texts[3], 0xff0000, 0x101010);
  this.drawOutlinedText(2 + this.font.stringWidth(TextTable.texts[3] + 5), 258 + gap,
   this.formatDecimal(this.counters[7] & 0xffff) + "0", 0xff0000, 0x101010);
  if (!this.isEndlessMode()) {
   pixels = (this.state[0] & 15) + 1;
   delta = this.getStageCount();
   if (pixels == delta) {
    int lenfth = 240 - this.font.stringWidth(TextTable.texts[4]) - 2;
    int position = lenfth - this.font.stringWidth(TextTable.texts[5]);
    this.drawOutlinedText(position, 258 + gap, TextTable.texts[5], 0xff0000, 0x101010);
    this.drawOutlinedText(lenfth, 258 + gap, TextTable.texts[4], 0xff0000, 0x101010);
   } else {
    String s = this.padTwoDigits(pixels) + "/" + this.padTwoDigits(delta);
    int position = 240 - this.font.stringWidth(s) - 2;
    int lenfth = position - this.font.stringWidth(TextTable.texts[4]);
    this.drawOutlinedText(lenfth, 258 + gap, TextTable.texts[4], 0xff0000, 0x101010);
    this.drawOutlinedText(position, 258 + gap, s, 0xff0000, 0x101010);
   }
  } else {
   String s = this.formatInt(this.counters[8] & 0xffff);
   int position = 240 - this.font.stringWidth(s);
   int lenfth = position - this.font.stringWidth(TextTable.texts[8] + " ");
   this.drawOutlinedText(lenfth, 258 + gap, TextTable.texts[8], 0xff0000, 0x101010);
   this.drawOutlinedText(position, 258 + gap, s, 0xff0000, 0x101010);
  }
  this.graphics.setClip(this.offsetX, this.offsetY, 240, 262);
  this.computeTileEdges(this.board, 9);
  this.computeTileEdges(this.cellTable, 3);
  for (delta = 377; delta >= 0; delta--) {
   if (this.board[delta] != 0) {
    int index = (this.board[delta] & 0xf0) >> 4;
    int lift = 0;
    if ((this.board[delta] & 8) != 0) {
     lift = this.state[30 + delta] & 0xff;
    }
    if ((this.board[delta] & 7) == 4) {
     this.drawTile(0, 75 + delta % 9 * 10, delta / 9 * 10 - lift + gap, (4 + index % 4) * 10,
      (index / 4 + this.animTick % 4) * 10 + 120, 10, 10);
    } else {
     this.drawTile(0, 75 + delta % 9 * 10, delta / 9 * 10 - lift + gap, index % 4 * 10,
      index / 4 * 10 + (this.board[delta] & 7) * 4 * 10, 10, 10);
    }
   }
  }
  for (delta = 71; delta >= 0; delta--) {
   if (this.cellTable[delta] != 0) {
    int count = (this.cellTable[delta] & 0xf0) >> 4;
    byte increment = 0;
    if (delta == this.state[2] * 3) {
     increment = this.state[7];
    }
    if (delta == this.state[3] * 3 + 1) {
     increment = this.state[8];
    }
    if (delta == this.state[4] * 3 + 2) {
     increment = this.state[9];
    }
    this.drawTile(0, 75 + (delta % 3 + this.state[1]) * 10, delta / 3 * 10 + 3 * increment + this.counters[3] + gap,
     count % 4 * 10, count / 4 * 10 + 40, 10, 10 - 3 * increment);
   }
  }
  delta = 3;
  for (int i = this.state[17]; i >= 0; i--) {
   this.drawTile(0, 75, i * 10 + gap, 0, delta * 10, 90, 10);
   if (--delta < 0) {
    delta = 1;
   }
  }
  if (this.state[21] != 0) {
   delta = this.state[20] - 2;
   if (delta >= 0) {
    int count = 116 - delta * 10;
    if (count < 6) {
     count = 6;
    }
    this.drawTile(5, 5, count, 0, 90, 24, 8);
    count = this.drawChainBadge(delta, count);
    if (delta > 14) {
     delta = 14;
    }
    // delta + 1 icons, 1 to 15, five per row; the last row is centred in 75 px. Example: 8 icons
    // (delta 7) give a full row, then 3 icons from x = (75 - 36) / 2 = 19.
    int curY = 40 + (this.state[22] % 6 >> 1) * 12;
    int index = 7;
    if (delta > 9) {
     for (int i = 0; i < 5; i++) {
      this.drawTile(0, index + 12 * i, count + 12, curY, 108, 12, 12);
     }
    }
    if (delta > 4) {
     for (int i = 0; i < 5; i++) {
      this.drawTile(0, index + 12 * i, count, curY, 108, 12, 12);
     }
    }
    index = 75 - (12 + 12 * (delta % 5)) >> 1;
    for (int i = 0; i < delta % 5 + 1; i++) {
     this.drawTile(0, index + 12 * i, count + 12 * (delta / 5), curY, 108, 12, 12);
    }
   }
  }
  this.drawEffects();
  if (this.state[24] < 0) {
   return;
  }
  int off = this.state[24] * 10 + 5;
  if (this.state[18] == 8) {
   if (this.animTick == 16) {
    this.graphics.setColor(0xfefefe);
    this.drawLine(0, off, 240, off);
   }
   if (this.animTick > 16) {
    this.graphics.setColor(0xfefefe);
    int min = off + (this.animTick - 16) * 262 / 32;
    this.fillBox(0, off, 240, min - off);
    this.fillBox(0, min + 6, 240, 2);
    this.drawLine(0, min + 21, 240, min + 21);
    int max = off - (this.animTick - 16) * 262 / 32;
    this.fillBox(0, max, 240, off - max);
    this.fillBox(0, max - 8, 240, 2);
    this.drawLine(0, max - 22, 240, max - 22);
   }
  }
  if (this.state[18] == 9) {
   this.graphics.setColor(0xfefefe);
   this.fillBox(0, 0, 240, 262);
  }
  if (this.state[18] == 10) {
   this.graphics.setColor(0xfefefe);
   int min = off + this.animTick * 262 / 16;
   if (min - 22 < 262) {
    this.drawLine(0, min - 22, 240, min - 22);
   }
   if (min - 8 < 262) {
    this.fillBox(0, min - 8, 240, 2);
   }
   if (min < 262) {
    this.fillBox(0, min, 240, 262 - min);
   }
   int max = off - this.animTick * 262 / 16;
   if (max + 21 > 0) {
    this.drawLine(0, max + 21, 240, max + 21);
   }
   if (max + 6 > 0) {
    this.fillBox(0, max + 6, 240, 2);
   }
   if (max > 0) {
    this.fillBox(0, 0, 240, max);
   }
  }
 }

 // flashing rows and the two sweep effects, drawn around the screen centre
 void drawEffects() {
  short currentOffsetX = this.offsetX;
  short currentOffsetY = this.offsetY;
  int j = 0;
  if (this.state[18] == 4 || this.state[18] == 7) {
   for (int i = 0; i < 24; i++) {
    // bitMasks[2] is a 24-bit mask of flashing rows, 10 px each; if state[24] is positive, only the
    // first flagged row flashes.
    if ((this.bitMasks[2] >> i & 1L) != 0L) {
     for (int k = 2; k >= 0; k--) {
      this.drawTile(0, 75 + k * 30, j, 40, 40 + (this.frameCounter & 1) * 10, 30, 10);
     }
     if (this.state[24] > 0) {
      break;
     }
    }
    j += 10;
   }
  }
  this.graphics.setColor(0xfefefe);
  this.offsetX = (short) (currentOffsetX + 120);
  for (int side = 1; side >= 0; side--) {
   if ((this.state[26] & 1 << side) == 0) {
    continue;
   }
   // Each bitMasks[4 + side] packs three bytes: bits 16-23 pick the kind (4 skips the side, 5 is
   // vertical, anything else horizontal), bits 8-15 the row, and bits 0-7 a tick count that is
   // turned into a countdown from 15, clamped at 0.
   int data = (int) (this.bitMasks[4 + side] >> 16 & 0xffL);
   if (data == 4) {
    continue;
   }
   boolean horizontal = data != 5;
   this.offsetY = (short) (currentOffsetY + 5 + (int) (this.bitMasks[4 + side] >> 8 & 0xffL) * 10);
   int period = 15 - ((int) this.bitMasks[4 + side] & 0xff);
   if (period < 0) {
    period = 0;
   }
   int i2 = period << 1;
   if (this.directions[i2] >= 0) {
    int x1;
    int y1;
    int x2;
    int y2;
    if (horizontal) {
     x1 = this.directions[i2] * 120 >> 3;
     x2 = this.directions[i2 + 1] * 120 >> 3;
     y2 = 0;
     y1 = 0;
    } else {
     x2 = 0;
     x1 = 0;
     y1 = this.directions[i2] * 262 >> 3;
     y2 = this.directions[i2 + 1] * 262 >> 3;
    }
    this.drawLine(x1, y1, x2, y2);
    if (horizontal) {
     x1 = -x1;
     x2 = -x2;
    } else {
     y1 = -y1;
     y2 = -y2;
    }
    this.drawLine(x1, y1, x2, y2);
   }
   if (period <= 5) {
    this.drawTile(5, -12, -12, 72, 0, 24, 24);
   }
   int k = period - 3;
   if (k >= 0) {
    int transform;
    int blinkU;
    int startX;
    int endX;
    int startY;
    int endY;
    if (horizontal) {
     transform = (this.frameCounter & 1) == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR_ROT180;
     blinkU = 24;
     startX = 5;
     endX = 111;
     startY = -9;
     endY = -24;
    } else {
     transform = (this.frameCounter & 1) == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
     blinkU = 72;
     startX = -9;
     endX = -24;
     startY = 11;
     endY = -255;
    }
    int xq = (k * endX + (12 - k) * startX) / 12;
    int yq = (k * endY + (12 - k) * startY) / 12;
    this.drawTileRegion(5, xq - 8, yq - 8, blinkU, 90, 16, 16, transform);
    if (!horizontal) {
     blinkU -= 32;
    }
    this.drawTileRegion(5, xq - 8, -yq - 8, blinkU, 90, 16, 16, transform);
    blinkU += 32;
    this.drawTileRegion(5, -xq - 8, yq - 8, blinkU, 90, 16, 16, transform);
    if (!horizontal) {
     blinkU -= 32;
    }
    this.drawTileRegion(5, -xq - 8, -yq - 8, blinkU, 90, 16, 16, transform);
    if (horizontal) {
     transform = transform == Sprite.TRANS_NONE ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
     blinkU -= 32;
     startX = 8;
     endX = 112;
     startY = -6;
     endY = -8;
    } else {
     transform = transform == Sprite.TRANS_NONE ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
     blinkU += 32;
     startX = -6;
     endX = -8;
     startY = 8;
     endY = -254;
    }
    xq = (k * endX + (12 - k) * startX) / 12;
    yq = (k * endY + (12 - k) * startY) / 12;
    this.drawTileRegion(5, xq - 8, yq - 8, blinkU, 90, 16, 16, transform);
    if (!horizontal) {
     blinkU -= 32;
    }
    this.drawTileRegion(5, xq - 8, -yq - 8, blinkU, 90, 16, 16, transform);
    blinkU += 32;
    this.drawTileRegion(5, -xq - 8, yq - 8, blinkU, 90, 16, 16, transform);
    if (!horizontal) {
     blinkU -= 32;
    }
    this.drawTileRegion(5, -xq - 8, -yq - 8, blinkU, 90, 16, 16, transform);
   }
  }
  this.offsetX = currentOffsetX;
  this.offsetY = currentOffsetY;
 }

 int drawChainBadge(int i, int y) {
  if (i < 2) {
   this.drawTile(5, 33, y, i * 16, 0, 16, 22);
   return y + 22 + 2;
  }
  if (i < 4) {
   this.drawTile(5, 33, y, 32 + (i - 2) * 20, 0, 20, 26);
   return y + 26 + 2;
  }
  if (i < 9) {
   if (i != 8) {
    this.drawTile(5, 33, y, (i - 4) * 22, 26, 22, 30);
   } else {
    this.drawTile(5, 33, y, 88, 26, 32, 30);
   }
   return y + 30 + 2;
  }
  if (i == 9) {
   this.drawTile(5, 33, y, 0, 56, 34, 34);
  } else if (i < 12) {
   this.drawTile(5, 33, y, 34 + (i - 9) * 40, 56, 40, 34);
  }
  return y + 34 + 2;
 }

	public static byte[] levelTable;

	public static byte ticksPerFrame;
	public static byte frameDivisor = 1;
	// Cell bit masks of each piece shape (two rows of three columns)
	public static final byte[] pieceShapes = { 56, 23, 15, 15, 47, 63, 58, 60,
			57, 61, 30, 51, 16 };

	int getStageCount() {
		int world = state[0] >> 4 & 15;
		return world == 1 ? 10 : (world == 0 ? 8 : 12);
	}

	String formatTwoDigits(int value) {
		return (new StringBuffer(String.valueOf(Integer.toString(value / 10))))
				.append(Integer.toString(value % 10)).toString();
	}

	int getSpriteSheet() {
		return this.isEndlessMode() ? 3
				: (state[0] & 15) + (4 - (state[0] >> 3 & 30));
	}

	int getFirstStrip() {
		return (state[12] & 4) == 0 ? (this.getStageCount() - (state[0] & 15) << 1) - 2
				: (this.getStageCount() - ((state[0] & 15) - 1) << 1) - 2;
	}

	int getScrollPosition() {
		return counters[4] + counters[6] >> 1;
	}

	void drawScrollingBoard() {
		if (this.isEndlessMode()) {
			graphics.setColor(1052688);
			this.fillBox(0, 0, 240, 262);
		} else {
			int scroll = this.getScrollPosition();
			if (state[18] == 8 && (frameCounter & 1) == 0) {
				scroll += 8;
			}

			int screen = scroll / 131 - this.getFirstStrip() + 1;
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
			if ((state[12] & 128) != 0 && state[15] > this.getTargetHeight()) {
				state[12] &= -129;
				this.advanceDrop();
				if (screen == 5 || screen == 6) {
					state[12] |= 64;
				}
			}
		}

		// countFreeCells sets bit 1 when no column can move. From then on, state[6] counts
		// frames, and key 15 pushes it past both delays at once.
		if ((state[12] & 1) != 0) {
			if (!this.isEndlessMode()) {
				lockDelay = levelTable[state[10] * 3 + 2] >> 4 & 15;
				settleDelay = levelTable[state[10] * 3 + 2] & 15;
			}

			if (this.isJustPressed(15) || this.isRepeating(15)) {
				state[6] = (byte) (lockDelay + settleDelay + 1);
			}

			if ((state[6] & 255) > lockDelay) {
				if ((state[12] & 8) == 0) {
					state[12] |= 8;
					sound.play(6, true);
				}

				if ((state[6] & 255) > settleDelay && state[7] == 0 && state[8] == 0
						&& state[9] == 0) {
					sound.play(7, true);
					// counters[3] is in tenths of a row; piece rows that would fall above board
					// row 0 are skipped.
					int baseRow = counters[3] / 10;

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

			++state[6];
		} else {
			state[6] = 0;
		}

		if (screen != 5 && screen != 6) {
			updateRowClear();
		}

		this.updateTimers();
		if (this.isEndlessMode()) {
			updateLevel();
		}

	}

	void updateTimers() {
		if (state[18] < 9) {
			this.moveSprites();
		}

		this.updateBubbles();

		for (int slot = 1; slot >= 0; --slot) {
			if ((state[26] & 1 << slot) != 0) {
				int ticks = (int) (bitMasks[4 + slot] & 255L);
				--ticks;
				bitMasks[4 + slot] &= -256L;
				if (ticks < 0) {
					state[26] &= ~(1 << slot);
				} else {
					bitMasks[4 + slot] |= ticks & 255;
				}
			}
		}

	}

	int getTargetHeight() {
		if (this.isEndlessMode()) {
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
		// counters[6] eases counters[4] toward counters[5]. state[11] is the speed: it grows to
		// at most 59 while the gap exceeds twice the offset, then shrinks to 1. The jump to the
		// target comes once the offset reaches or passes it.
		if (counters[5] != counters[4]) {
			int distance = counters[4] - counters[5];
			if (distance < 0) {
				distance *= -1;
			}

			int brakeDistance = counters[6] << 1;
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

			if (counters[4] - counters[5] < 0) {
				counters[6] += state[11];
				if (counters[5] > counters[4] + counters[6]) {
					return;
				}
			} else {
				counters[6] -= state[11];
				if (counters[5] < counters[4] + counters[6]) {
					return;
				}
			}

			counters[4] = counters[5];
			counters[6] = 0;
			state[11] = 0;
		}

	}

	byte getPieceType() {
		int roll = randomBelow(12);
		int set;
		if (!this.isEndlessMode()) {
			set = state[0] >> 4 & 15;
			if (set == 2 && (state[0] & 15) == 11) {
				set = 3;
			}

			return (byte) ((roll & 1) != 0 ? blockVariants[set * 6 + roll / 2]
					& 15 : blockVariants[set * 6 + roll / 2] >> 4 & 15);
		} else {
			// Endless sets by state[10]: below 12 is 2, 12 to 16 is 4, 17 to 18 is 2, 19 to 32 is 4,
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
		if (!this.isJustPressed(15) && this.isNotHeld(15)
				&& (state[12] & 8) == 0) {
			if (this.isJustPressed(13) || this.isRepeating(13)) {
				if (this.canShiftLeft()) {
					--state[1];
				}
			} else if (this.isJustPressed(14) || this.isRepeating(14)) {
				if (this.canShiftRight()) {
					++state[1];
				}
			}
		}

		if (screen == 7) {
			boolean moved = false;
			if (this.isBonusPiece()) {
				if (this.isJustPressed(2) || this.isRepeating(2)
						|| this.isJustPressed(3) || this.isRepeating(3)
						|| this.isJustPressed(4) || this.isRepeating(4)) {
					moved = this.tryMoveDown(1);
				}
			} else {
				if (this.isJustPressed(2) || this.isRepeating(2)) {
					moved = this.tryMoveDown(0);
				}

				if (this.isJustPressed(3) || this.isRepeating(3)) {
					moved = this.tryMoveDown(1);
				}

				if (this.isJustPressed(4) || this.isRepeating(4)) {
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
			int row = ((state[2 + column] - 1) * 10 + counters[3]) / 10;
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
				int pos = row * 10 + counters[3];
				if (pos >= 0) {
					if (state[1] + col - 1 < 0) {
						return false;
					}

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
				int pos = row * 10 + counters[3];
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

	int getStartLevel() {
		int world = state[0] >> 4 & 15;
		int base = 0;
		if (world == 1) {
			base = 8;
		}

		if (world == 2) {
			base = 18;
		}

		return base + (state[0] & 15);
	}

	void spawnPiece() {
		for (int i = 71; i >= 0; --i) {
			cellTable[i] = 0;
		}

		state[6] = 0;
		counters[2] = 0;
		counters[3] = 0;
		state[12] |= 32;
		state[29] = 4;
		state[5] = this.getPieceType();
		state[12] &= -9;

		int index;
		for (index = 2; index >= 0; --index) {
			state[7 + index] = 0;
		}

		index = 71;

		for (int bit = 5; bit >= 0; --bit) {
			cellTable[index - bit] = (byte) (pieceShapes[state[5]] >> bit & 1);
		}

		if (!this.isBonusPiece()) {
			if (state[1] == -1) {
				state[1] = 0;
			}

			if (state[1] > 6) {
				state[1] = 6;
			}
		}

		for (int col = 2; col >= 0; --col) {
			state[2 + col] = 24;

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

	boolean isEndlessMode() {
		return (state[0] >> 4 & 15) == 3;
	}

	void clearBoard() {
		for (int i = 377; i >= 0; --i) {
			board[i] = 0;
		}

		state[15] = 0;
	}

	void scrollBoard(int rows) {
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

		if ((state[17] & 255) != 128) {
			state[17] = (byte) (state[17] + rows);
		}

		for (int row = rows - 1; row >= 0; --row) {
			if (counters[1] < 0) {
				break;
			}

			board[row * 9 + 0] = (byte) (levelBuffer[2 + counters[1] * 3] >> 6 & 3);
			board[row * 9 + 1] = (byte) (levelBuffer[2 + counters[1] * 3] >> 4 & 3);
			board[row * 9 + 2] = (byte) (levelBuffer[2 + counters[1] * 3] >> 2 & 3);
			board[row * 9 + 3] = (byte) (levelBuffer[2 + counters[1] * 3] & 3);
			board[row * 9 + 4] = (byte) (levelBuffer[2 + counters[1] * 3 + 1] >> 6 & 3);
			board[row * 9 + 5] = (byte) (levelBuffer[2 + counters[1] * 3 + 1] >> 4 & 3);
			board[row * 9 + 6] = (byte) (levelBuffer[2 + counters[1] * 3 + 1] >> 2 & 3);
			board[row * 9 + 7] = (byte) (levelBuffer[2 + counters[1] * 3 + 1] & 3);
			board[row * 9 + 8] = (byte) (levelBuffer[2 + counters[1] * 3 + 2] >> 6 & 3);

			for (int col = 0; col < 9; ++col) {
				if (board[row * 9 + col] == 3) {
					board[row * 9 + col] = 4;
				}
			}

			--counters[1];
			if (counters[1] < 0) {
				// At the end of the level, the endless mode starts again from offset 0, while other
				// stages stop adding rows.
				if (counters[0] >= this.getLevelSize()) {
					if (!isEndlessMode()) {
						return;
					}

					counters[0] = 0;
				}

				this.loadLevelFile(counters[0]);
			}
		}
	}

	void loadLevelFile(int offset) {
		for (int i = 127; i >= 0; --i) {
			levelBuffer[i] = 0;
		}

		// The name comes from the world and level as hex digits, so world 1 level 10 reads
		// "/s1a.bin". The 128-byte buffer holds a 2-byte size and then 42 rows of 3 bytes, which
		// is why counters[1] starts at 41.
		counters[0] = loadBlock(
				(new StringBuffer("/s"))
						.append(Integer.toHexString(state[0] >> 4))
						.append(Integer.toHexString(state[0] & 15)).append(
								".bin").toString(), levelBuffer, offset);
		counters[1] = 41;
		if (counters[0] >= this.getLevelSize()) {
			state[17] = (byte) (offset - counters[0] - 1);
		}

	}

	boolean canDropPiece() {
		int first = 2;
		int last = 0;
		if (this.isBonusPiece()) {
			last = first = 1;
		}

		for (int col = first; col >= last; --col) {
			if ((state[2 + col] * 10 + counters[3] - 1) / 10 <= state[17]) {
				return false;
			}

			if (board[(state[2 + col] * 10 + counters[3] - 1) / 10 * 9 + state[1] + col] != 0) {
				return false;
			}
		}

		return true;
	}

	byte tickFall() {
		if (this.canDropPiece()) {
			--state[16];
			if (state[16] < 0) {
				this.advanceDrop();
				if (screen != 5 && screen != 6 && !isEndlessMode()) {
					if (state[14] != 0) {
						counters[5] = (short) (counters[5] - 524
								* (state[14] & 255)
								/ (this.getLevelSize() + 24));
						int minScroll = this.getFirstStrip() * 262;
						if (counters[5] < minScroll) {
							counters[5] = (short) (minScroll & 0xffff);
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
		return (levelBuffer[0] & 255) << 8 | levelBuffer[1] & 255;
	}

	void resetDropTimer() {
		if ((state[12] & 128) != 0) {
			state[16] = 4;
		} else if (!this.isEndlessMode()) {
			// Non-endless levels use 3-byte entries in levelTable, and endless levels use 2-byte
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

	void playStageMusic(boolean restart) {
		this.playMusic(19 + (state[0] >> 4 & 255), restart);
	}

	void resumeMusic() {
		if (pauseState[1] == 11) {
			this.playMusic(23, false);
		} else if (pauseState[1] == 12) {
			this.releaseMusic();
		} else if (pauseState[1] == 10) {
			this.playMusic(24, false);
		} else {
			this.playStageMusic(false);
		}

	}

	void stepGravity() {
		int delay = 8;
		if (!this.isJustPressed(15) && this.isNotHeld(15)) {
			if (this.isEndlessMode()) {
				delay = 1000 / (levelTable[state[10] * 2 + 0] & 255);
			} else {
				delay = 1000 / (levelTable[state[10] * 3 + 0] & 255);
			}
		}

		counters[2] += 50;
		int interval = delay * 10 / 10;
		int steps = counters[2] / interval;
		if (steps > 10) {
			steps = 10;
		}

		int drop = this.countFreeCells(steps);
		if (counters[2] / interval < drop) {
			drop = counters[2] / interval;
		}

		counters[3] -= drop;
		counters[2] %= interval;
		this.countFreeCells(10);
	}

	int countFreeCells(int limit) {
		int first = 2;
		int last = 0;
		if (this.isBonusPiece()) {
			first = last = 1;
		}

		for (int col = first; col >= last; --col) {
			int step;
			for (step = 0; step < limit; ++step) {
				int pos = state[2 + col] * 10 + counters[3] - (step + 1);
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
		int lines = counters[8] & 0xffff;
		long mask = 0L;
		byte hasSolid = 0;

		for (int row = 23; row >= 0; --row) {
			hasSolid = 0;
			int col;
			for (col = 8; col >= 0; --col) {
				int cell = board[row * 9 + col] & 7;
				if (cell == 0) {
					break;
				}

				if (cell == 4) {
					hasSolid = 1;
				}
			}

			if (col < 0) {
				mask |= 1 << row;
				if (lines < 65534) {
					++lines;
				}

				if (hasSolid != 0) {
					state[24] = (byte) (row & 255);
				}
			}
		}

		counters[8] = (short) (lines & 0xffff);
		return mask;
	}

	public boolean canDrop() {
		int row = state[19];

		for (int i = 0; i < 24; ++i) {
			if ((bitMasks[2] >> i & 1L) != 0L) {
				row += i;
				break;
			}
		}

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
				if ((bitMasks[2] >> row & 1L) == 0L) {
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
		if (bitMasks[2] != 0L) {
			for (int row = 0; row < 24; ++row) {
				if ((bitMasks[2] >> row & 1L) != 0L) {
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
	
	
	// Cells flagged with 0x08 are falling; returns true while any cell is still falling.
	public boolean dropBlocks(int step)
	{
		for (int x = 8; x >= 0; x--)
			for (int y = 0; y < 24; y++)
				if ((board[y * 9 + x] & 0x08) != 0) {
					int i = 0;
					for (; i < step; i++) {
						int ty = y * 10 - ((state[30 + y * 9 + x] & 0xFF) + i);
						if (ty < 0)
							ty = 0;
						if (ty == 0
								|| (ty / 10) == state[17]
								|| board[(ty / 10) * 9 + x] != 0
									&& (board[(ty / 10) * 9 + x] & 0x08) == 0) {
							board[(ty + 1) / 10 * 9 + x] = (byte)(board[y * 9 + x] & 0xFFFFFFF7);
							if ((ty + 1) / 10 != y)
								board[y * 9 + x] = 0;
							state[30 + y * 9 + x] = 0;
							break;
						}
					}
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
		if ((state[13] & 0x04) != 0) {
			state[20] = 0;
			state[13] &= 0xFFFFFFFB;
		}
		state[20]++;
		state[21] = 20;
		state[22] = 0;
	}
	
	int freeSlot()
	{
		int i = 1;
		for (; i >= 0; i--)
			if ((state[26] & 1 << i) == 0)
				break;
		return i;
	}

	// Middle index of the highest run of set bits in bitMasks[2], or -1 if none is set.
	int midBitIndex()
	{
		int startBit = 23;
		for (; startBit >= 0; startBit--)
			if ((bitMasks[2] & 1 << startBit) != 0L)
				break;
		if (startBit < 0)
			return startBit;
		int endBit = startBit;
		while (--endBit >= 0)
			if ((bitMasks[2] & 1 << endBit) == 0L)
				break;
		endBit++;
		if (((startBit - endBit) & 0x01) != 0)
			startBit++;
		return startBit + endBit >> 1;
	}
	
	void queueEffect(int kind, int row)
	{
		int writeSlot = freeSlot();
		if (writeSlot >= 0) {
			state[26] |= 1 << writeSlot;
			// kind is packed from bit 16 up, row in bits 8 to 15, and 0x10 in the low byte. For
			// example, kind 2 and row 4 give 0x020410.
			bitMasks[4 + writeSlot] = kind << 16 | row << 8 | 0x10;
		}
	}
	
	void updateRowClear()
	{
		int state18 = state[18] & 0xFF;
		if (state18 == 0) {
			bitMasks[2] = findFullRows();
			if (bitMasks[2] == 0L) {
				if ((state[12] & 0x80) == 0)
					state[12] &= 0xFFFFFFDF;
				// A stack taller than 21 of the 24 rows requests screen 9.
				if (state[15] > 21)
					requestScreen(9);
				return;
			}
			startFlash();
			return;
		}
		if (state18 == 1) {
			bitMasks[2] = findFullRows();
			if (bitMasks[2] == 0L) {
				state[18] = 0;
				state[12] &= 0xFFFFFFEF;
				state[12] |= 0x80;
				state[13] |= 0x04;
				advanceDrop();
				if (screen == 5 || screen == 6)
					return;
				// Only a positive gap between getTargetHeight and the stack height minus one is
				// added to state[14]. For example, speed 5 and height 3 add 3.
				int delta = getTargetHeight()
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
			queueEffect(randomBelow(4), midBitIndex());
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
			stirSprites();
			bitMasks[2] = 0L;
			state[18] = 6;
			state[19] = 0;
		}
		if (state18 == 6) {
			state[19]++;
			if (!dropBlocks(computeDropStep())) {
				state[18] = 1;
				state[19] = 0;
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
		if (state18 == 8)
			for (int x = 8; x >= 0; x--) {
				int gy = state[24] + animTick;
				if (gy < 24)
					board[gy * 9 + x] = 0;
			}
		if (state18 == 8 && state[17] >= 0)
			state[17]--;
	}
	
	int computeDropStep()
	{
		int old = state[23];
		state[23] = (byte)((((state[19] & 0xFF) <<0x03) * 10 / 20));
		int delta = state[23] - old;
		if (delta > 10)
			delta = 10;
		return delta;
	}
	
	void updateLevel()
	{
		// The * 1000 / 1000 cancels out, so this is counters[7] / 20 in whole steps.
		int timeStepSum = (counters[7] & 0xffff) * 1000 / 1000 / 20;
		// There are three bands: 30 steps per level up to 10, then 24 per level for 11 to 30, then
		// 18 per level from 31, capped at 59. For example, counters[7] 10000 gives 500 steps, and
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
			srcIndex = 28 * settings[2];
			baseWidth = titleTiles[srcIndex + 21 + 2] + titleTiles[srcIndex + 24 + 2];
		}
		if (imagePaths[2].equals("/fr6.png"))
			baseWidth++;

		if (baseWidth * 20 + 32 >= 236) {
			int baseLeft = 30;
			// titleTiles holds (column, row, width) triples in 20 x 22 px tile units. Each set
			// is 28 entries, chosen by settings[2].
			drawTile(6,
				baseLeft, 8,
				titleTiles[srcIndex + 21] * 20,
				titleTiles[srcIndex + 22] * 22,
				titleTiles[srcIndex + 23] * 20,
				22
			);
			if (imagePaths[2].equals("/fr6.png")) {
				drawTile(6,
					baseLeft + 180 - (titleTiles[srcIndex + 24 + 2] + 1) * 20,
					32,
					titleTiles[srcIndex + 24] * 20,
					titleTiles[srcIndex + 25] * 22,
					titleTiles[srcIndex + 26] * 20,
					22
				);
				drawTile(6,
					baseLeft + 180 - (titleTiles[srcIndex + 24 + 2] + 1) * 20
						+ titleTiles[srcIndex + 24 + 2] * 20,
					32,
					200,
					22,
					20,
					22
				);
			} else {
				drawTile(6,
					baseLeft + 180 - titleTiles[srcIndex + 24 + 2] * 20,
					32,
					titleTiles[srcIndex + 24] * 20,
					titleTiles[srcIndex + 25] * 22,
					titleTiles[srcIndex + 26] * 20,
					22
				);
			}
			if (state[30] < 10) {
				drawTile(6,
					baseLeft + (titleTiles[srcIndex + 21 + 2] + 1) * 20,
					8,
					state[30] % 10 * 20,
					titleTiles[srcIndex + 27] * 22,
					20,
					22
				);
			} else {
				drawTile(6,
					baseLeft + (titleTiles[srcIndex + 21 + 2] + 1) * 20,
					8,
					20,
					titleTiles[srcIndex + 27] * 22,
					20,
					22
				);
				drawTile(6,
					baseLeft + (titleTiles[srcIndex + 21 + 2] + 2) * 20,
					8,
					state[30] % 10 * 20,
					titleTiles[srcIndex + 27] * 22,
					20,
					22
				);
			}
		} else {
			int baseLeft = (240 - baseWidth * 20 - 32) / 2;

			drawTile(6,
				baseLeft, 16,
				titleTiles[srcIndex + 21] * 20,
				titleTiles[srcIndex + 22] * 22,
				titleTiles[srcIndex + 23] * 20,
				22
			);
			drawTile(6,
				baseLeft + titleTiles[srcIndex + 23] * 20 + 32,
				16,
				titleTiles[srcIndex + 24] * 20,
				titleTiles[srcIndex + 25] * 22,
				titleTiles[srcIndex + 26] * 20,
				22
			);
			if (imagePaths[2].equals("/fr6.png")) {
				drawTile(6,
					baseLeft + titleTiles[srcIndex + 21 + 2] * 20 + 32
						+ titleTiles[srcIndex + 24 + 2] * 20,
					16,
					200,
					22,
					20,
					22
				);
			}
			if (state[30] < 10) {
				drawTile(6,
					baseLeft + titleTiles[srcIndex + 21 + 2] * 20 + 6,
					16,
					state[30] % 10 * 20,
					titleTiles[srcIndex + 27] * 22,
					20,
					22
				);
			} else {
				drawTile(6,
					baseLeft + titleTiles[srcIndex + 21 + 2] * 20 - 4,
					16,
					20,
					titleTiles[srcIndex + 27] * 22,
					20,
					22
				);
				drawTile(6,
					baseLeft + titleTiles[srcIndex + 21 + 2] * 20 + 12,
					16,
					state[30] % 10 * 20,
					titleTiles[srcIndex + 27] * 22,
					20,
					22
				);
			}
		}

		graphics.setClip(offsetX + 20, offsetY + 50, 200, 162);
		graphics.setColor(0x101010);
		if (animTick != 0 && animTick - 4 < 0) {
			int halfW = 100 * (4 - animTick) >> 2;
			int halfH = 81 * (4 - animTick) >> 2;
			int symW = 100 * animTick >> 1;
			int symH = 81 * animTick >> 1;
			fillBox(20 + halfW, 50 + halfH, symW, symH);
		}
		if (animTick - 4 >= 0) {
			fillBox(20, 50, 200, 162);
			graphics.setColor(0xFE4EFE);
			drawText(36 - font.stringWidth(nameLetters[27]),
					52,
					TextTable.texts[13]);
			String str = new StringBuffer()
					.append(formatDecimal(counters[7] & 0xFFFF))
					.append(" ")
					.append(TextTable.texts[3])
					.toString();
			drawText(212 - font.stringWidth(str),
					52,
					str);
		}
		if (animTick - 8 >= 0) {
			String str;
			graphics.setClip(offsetX + 20 + 8, offsetY + 50 + 30, 184, 132);
			int scrolled = 0;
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
			graphics.setColor(0xFF0000);
			for (int i = 9; i >= 0; i--) {
				offY = 186 - 26 * (9 - i) + scanimeop;
				drawPlace(36, offY, i + 1);
				if (i >= (state[27] & 0xFF))
					offY += offF;
				if (highScores[i * 5] < 0) {
					str = TextTable.texts[19];
					drawText(212 - font.stringWidth(str), offY, str);
				}
				if (highScores[i * 5] >= 0) {
					graphics.setColor(0xFEFEFE);
					drawText(
						74,
						offY,
						(new StringBuffer())
								.append(nameLetters[highScores[i * 5]])
								.append(nameLetters[highScores[i * 5 + 1]])
								.append(nameLetters[highScores[i * 5 + 2]])
								.toString()
					);
					graphics.setColor(0xFF0000);
					int score = (highScores[i * 5 + 3] & 0xFF) << 8;
					score |= highScores[i * 5 + 4] & 0xFF;
					str = new StringBuffer()
							.append(formatDecimal(score))
							.append(" ")
							.append(TextTable.texts[3])
							.toString();
					drawText(212 - font.stringWidth(str), offY, str);
				}
			}
			offY = 186 - 26 * (9 - (state[27] & 0xFF)) + scanimeop;
			graphics.setColor(0x00FF00);
			drawText(274 + offX, offY, TextTable.texts[14]);
			graphics.setColor(0xFF0000);
			str = new StringBuffer()
					.append(formatDecimal(counters[7]&0xFFFF))
					.append(" ")
					.append(TextTable.texts[3])
					.toString();
			drawText(412 - font.stringWidth(str) + offX, offY, str);
		}
		graphics.setClip(offsetX, offsetY, 240, 262);
	}

	void updateStageClear() {
		if (isJustPressed(17))
			saveRecord();
	}

	void saveRecord() {
		highScores[50 + (state[0] & 0xF) * 2] = (byte)( counters[7] >> 8 & 0xFF);
		highScores[50 + (state[0] & 0xF) * 2 + 1] = (byte)( counters[7] & 0xFF);
		int next = (state[0] & 0xF) + 1;
		state[0] &= 0xFFFFFFF0;
		state[0] |= next & 0xF;
		state[12] |= 0x04;
		// Screen 10 is requested once all getStageCount rounds are stored, otherwise screen 5.
		if (next >= getStageCount())
			requestScreen(10);
		else
			requestScreen(5);
	}

	void showMessage()
	{
		showMessage(TextTable.texts[15]);
	}
	
	void updateRetryPrompt() {
		if (isJustPressed(17)) {
			sound.play(3, true);
			restartStage();
		}
	}
	
	void restartStage()
	{
		requestScreen(5);
	}
	
	boolean hasHigherScore()
	{
		// In the endless mode, this returns true when counters[8] beats any of the ten scores
		// loaded from table 3. A zero never qualifies.
		if (isEndlessMode()) {
			loadScores(3, 0);
			if (counters[8] == 0)
				return false;
			for (int i = 9; i >= 0; i--)
				if ((highScores[i * 5 + 3] << 8 | highScores[i * 5 + 4] & 0xFF) < (counters[8] & 0xFFFF))
					return true;
			return false;
		}
		for (int sub = (state[0] & 0xF) - 1; sub >= 0; sub--) {
			loadScores(state[0] >> 4 & 0xF, sub + 1);
			for (int i = 9; i >= 0; i--)
				if (((highScores[i * 5 + 3] & 0xFF) << 8 | highScores[i * 5 + 4] & 0xFF) > ((highScores[50 + sub * 2] & 0xFF) << 8 | highScores[50 + sub * 2 + 1] & 0xFF))
					return true;
		}
		return false;
	}
	
	void drawStageTitle()
	{
		int n = (state[0] & 0xF) + 1;
		int rowLen = getStageCount();
		int headLen = 10;
		int srcIndex = 0;
		if (!imagePaths[2].equals("/fr0.png"))
			srcIndex = 28 * settings[2];

		int totalW = 0;
		if (rowLen == n) {
			if (imagePaths[2].equals("/fr0.png"))
				headLen = 11;
			if (!imagePaths[2].equals("/fr0.png")) {
				headLen = titleTiles[srcIndex + 9 + 2]
						+ titleTiles[srcIndex + 12 + 2];
				if (titleTiles[srcIndex + 12 + 2] != 0)
					headLen++;
			}
			if (imagePaths[2].equals("/fr6.png"))
				headLen++;
		} else if (rowLen - 1 == n) {
			if (imagePaths[2].equals("/fr0.png"))
				headLen = 10;
			if (!imagePaths[2].equals("/fr0.png")) {
				headLen = titleTiles[srcIndex + 3 + 2]
						+ titleTiles[srcIndex + 6 + 2];
				if (titleTiles[srcIndex + 6 + 2] != 0)
					headLen++;
			}
		} else {
			headLen = 7;
			if (!imagePaths[2].equals("/fr0.png"))
				headLen = titleTiles[srcIndex + 0 + 2] + 1 + 1;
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
						titleTiles[srcIndex + 9] * 20,
						titleTiles[srcIndex + 10] * 22,
						titleTiles[srcIndex + 11] * 20,
						22
					);
					if (imagePaths[2].equals("/fr6.png")) {
						drawTile(6,
							left + titleTiles[srcIndex + 9 + 2] * 20,
							40,
							200,
							22,
							20,
							22
						);
					}
					drawTile(6,
						left + 160 - titleTiles[srcIndex + 12 + 2] * 20,
						64,
						titleTiles[srcIndex + 12] * 20,
						titleTiles[srcIndex + 13] * 22,
						titleTiles[srcIndex + 14] * 20,
						22
					);
				}
				if (rowLen - 1 == n) {
					drawTile(6,
						left,
						40,
						titleTiles[srcIndex + 3] * 20,
						titleTiles[srcIndex + 4] * 22,
						titleTiles[srcIndex + 5] * 20,
						22
					);
					drawTile(6,
						left + 160 - titleTiles[srcIndex + 6 + 2] * 20,
						64,
						titleTiles[srcIndex + 6] * 20,
						titleTiles[srcIndex + 7] * 22,
						titleTiles[srcIndex + 8] * 20,
						22
					);
				}
			} else {
				int left = (240 - totalW) / 2;

				if (rowLen == n) {
					drawTile(6,
						left,
						64,
						titleTiles[srcIndex + 9] * 20,
						titleTiles[srcIndex + 10] * 22,
						titleTiles[srcIndex + 11] * 20,
						22
					);
					if (imagePaths[2].equals("/fr6.png")) {
						drawTile(6,
							left + titleTiles[srcIndex + 9 + 2] * 20,
							64,
							200,
							22,
							20,
							22
						);
						drawTile(6,
							left + (titleTiles[srcIndex + 9 + 2] + 2) * 20,
							64,
							titleTiles[srcIndex + 12] * 20,
							titleTiles[srcIndex + 13] * 22,
							titleTiles[srcIndex + 14] * 20,
							22
						);
					} else {
						drawTile(6,
							left + (titleTiles[srcIndex + 9 + 2] + 1) * 20,
							64,
							titleTiles[srcIndex + 12] * 20,
							titleTiles[srcIndex + 13] * 22,
							titleTiles[srcIndex + 14] * 20,
							22
						);
					}
				} else if (rowLen - 1 == n) {
					drawTile(6,
						left,
						64,
						titleTiles[srcIndex + 3] * 20,
						titleTiles[srcIndex + 4] * 22,
						titleTiles[srcIndex + 5] * 20,
						22
					);
					drawTile(6,
						left + (titleTiles[srcIndex + 3 + 2] + 1) * 20,
						64,
						titleTiles[srcIndex + 6] * 20,
						titleTiles[srcIndex + 7] * 22,
						titleTiles[srcIndex + 8] * 20,
						22
					);
				} else if (n > 9) {
					drawTile(6,
						left,
						64,
						titleTiles[srcIndex + 0] * 20,
						titleTiles[srcIndex + 1] * 22,
						titleTiles[srcIndex + 2] * 20,
						22
					);
					drawTile(6,
						left + (titleTiles[srcIndex + 0 + 2] + 1) * 20,
						64,
						20,
						titleTiles[srcIndex + 27] * 22,
						20,
						22
					);
					drawTile(6,
						left + (titleTiles[srcIndex + 0 + 2] + 2) * 20,
						64,
						n % 10 * 20,
						titleTiles[srcIndex + 27] * 22,
						20,
						22
					);
				} else {
					drawTile(6,
						left,
						64,
						titleTiles[srcIndex + 0] * 20,
						titleTiles[srcIndex + 0 + 1] * 22,
						titleTiles[srcIndex + 0 + 2] * 20,
						22
					);
					drawTile(6,
						left + (titleTiles[srcIndex + 0 + 2] + 1) * 20,
						64,
						n % 10 * 20,
						titleTiles[srcIndex + 27] * 22,
						20,
						22
					);
				}
			}
		} else {
			int time = 16 - state[28];
			if (state[28] >= 16)
				time = state[28] + 1 - 56;
			if (totalW >= 236) {
				int left = 40;
				int left2 = time * (240 - left) / 16;
				if (rowLen == n) {
					drawRibbon(left,
						40,
						titleTiles[srcIndex + 9] * 20,
						titleTiles[srcIndex + 10] * 22,
						titleTiles[srcIndex + 11] * 20,
						left2);
					if (imagePaths[2].equals("/fr6.png"))
						drawRibbon(
							left + titleTiles[srcIndex + 9 + 2] * 20,
							40,
							200,
							22,
							20,
							left2
						);
					drawRibbon(left + 160 + 16 - titleTiles[srcIndex + 12 + 2] * 20,
							64,
							titleTiles[srcIndex + 12] * 20,
							titleTiles[srcIndex + 13] * 22,
							titleTiles[srcIndex + 14] * 20,
							left2);
				}
				if (rowLen - 1 == n) {
					drawRibbon(left,
						40,
						titleTiles[srcIndex + 3] * 20,
						titleTiles[srcIndex + 4] * 22,
						titleTiles[srcIndex + 5] * 20,
						left2);
					drawRibbon(left + 160 + 16 - titleTiles[srcIndex + 6 + 2] * 20,
							64,
							titleTiles[srcIndex + 6] * 20,
							titleTiles[srcIndex + 7] * 22,
							titleTiles[srcIndex + 8] * 20,
							left2);
				}
			} else {
				int left = (240 - totalW) / 2;
				int left2 = time * (240 - left) / 16;
				if (rowLen == n) {
					drawRibbon(left,
						64,
						titleTiles[srcIndex + 9] * 20,
						titleTiles[srcIndex + 10] * 22,
						titleTiles[srcIndex + 11] * 20,
						left2);
					if (imagePaths[2].equals("/fr6.png")) {
						drawRibbon(left + titleTiles[srcIndex + 9 + 2] * 20,
								64,
								200,
								22,
								20,
								left2);
						drawRibbon(left + (titleTiles[srcIndex + 9 + 2] + 2) * 20,
								64,
								titleTiles[srcIndex + 12] * 20,
								titleTiles[srcIndex + 13] * 22,
								titleTiles[srcIndex + 14] * 20,
								left2);
					} else {
						drawRibbon(left + (titleTiles[srcIndex + 9 + 2] + 1) * 20,
								64,
								titleTiles[srcIndex + 12] * 20,
								titleTiles[srcIndex + 13] * 22,
								titleTiles[srcIndex + 14] * 20,
								left2);
					}
				} else if (rowLen - 1 == n) {
					drawRibbon(left,
						64,
						titleTiles[srcIndex + 3] * 20,
						titleTiles[srcIndex + 4] * 22,
						titleTiles[srcIndex + 5] * 20,
						left2);
					drawRibbon(left + (titleTiles[srcIndex + 3 + 2] + 1) * 20,
							64,
							titleTiles[srcIndex + 6] * 20,
							titleTiles[srcIndex + 7] * 22,
							titleTiles[srcIndex + 8] * 20,
							left2);
				} else if (n > 9) {
					drawRibbon(left,
							64,
							0,
							0,
							100,
							left2);
					drawRibbon(left + (titleTiles[srcIndex + 0 + 2] + 1) * 20,
							64,
							20,
							titleTiles[srcIndex + 27] * 22,
							20,
							left2);
					drawRibbon(left + (titleTiles[srcIndex + 0 + 2] + 2) * 20,
							64,
							n % 10 * 20,
							titleTiles[srcIndex + 27] * 22,
							20,
							left2);
				} else {
					drawRibbon(left,
							64,
							0,
							0,
							100,
							left2);
					drawRibbon(left + (titleTiles[srcIndex + 0 + 2] + 1) * 20,
							64,
							n % 10 * 20,
							titleTiles[srcIndex + 27] * 22,
							20,
							left2);
				}
			}
		}
	}


    static final int[] colorPalette = {
        16189295, 16189419, 5458935, 2529783, 518135, 651909, 3207689, 11794183,
        16232199, 16189191
    };
    long startTime;

    void drawRibbon(int x, int y, int srcX, int srcY, int width, int sway) {
        for (int i = 21; i >= 0; i--) {
            if ((i & 1) == 0) {
                drawTile(6, x + sway, y + i, srcX, srcY + i, width, 1);
            } else {
                drawTile(6, x - sway, y + i, srcX, srcY + i, width, 1);
            }
        }
    }

    void drawFlagWipe() {
        if (state[28] >= 72) return;
        if (!isEndlessMode()) {
            drawStageTitle();
        }
        // With the "/fr0.png" fallback, base stays 0 and the centering width stays 5 tiles. The
        // drawn width is still read from titleTiles.
        boolean isChinese = imagePaths[2].equals("/fr0.png");
        int base = 0;
        byte width = 5;
        if (!isChinese) {
            // Each language has 28 titleTiles entries. The triples at +15 and +18 are source
            // column, source row and width, all in 20x22 tiles.
            base = 28 * settings[2];
        }
        if (state[28] < 16) {
            if (!isChinese) width = titleTiles[base + 15 + 2];
            int x = (240 - width * 20) >> 1;
            drawRibbon(x, 102,
                titleTiles[base + 15] * 20,
                titleTiles[base + 15 + 1] * 22,
                titleTiles[base + 15 + 2] * 20,
                ((16 - state[28]) * (240 - x)) / 16);
        } else if (state[28] < 36) {
            if (!isChinese) width = titleTiles[base + 15 + 2];
            drawTile(6, (240 - width * 20) >> 1, 102,
                titleTiles[base + 15] * 20,
                titleTiles[base + 15 + 1] * 22,
                titleTiles[base + 15 + 2] * 20, 22);
        } else if (state[28] < 56) {
            if (!isChinese) width = titleTiles[base + 18 + 2];
            drawTile(6, (240 - width * 20) >> 1, 102,
                titleTiles[base + 18] * 20,
                titleTiles[base + 18 + 1] * 22,
                titleTiles[base + 18 + 2] * 20, 22);
        } else if (state[28] < 72) {
            if (!isChinese) width = titleTiles[base + 18 + 2];
            int x = (240 - width * 20) >> 1;
            drawRibbon(x, 102,
                titleTiles[base + 18] * 20,
                titleTiles[base + 18 + 1] * 22,
                titleTiles[base + 18 + 2] * 20,
                (((state[28] + 1) - 56) * (240 - x)) / 16);
        }
    }

    void drawColorBars() {
        int offset = (animTick >> 1) % 10;
        for (int i = 9; i >= 0; i--) {
            graphics.setColor(colorPalette[(offset + i) % 10]);
            fillBox(20 + i * 20, 87, 20, 87);
        }
    }

    void updateEnding() {
        if (isJustPressed(17)) {
            if (animTick > 40) {
                chooseScoreScreen();
            }
        }
    }

    void chooseScoreScreen() {
        if (hasHigherScore()) {
            requestScreen(11);
        } else {
            requestScreen(12);
        }
    }

    void loadLanguages() {
        try {
            String available = midlet.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
            state[30] = 0;
            if (available != null) {
                // Each code takes two letters plus one separator.
                languageCodes = new String[(available.length() / 3) + 1];
                Menu.items[4] = new String[languageCodes.length];
                Menu.selection = new byte[2];
                Menu.selection[0] = 0;
                for (int i = 0; i < languageCodes.length; i++) {
                    languageCodes[i] = available.substring(i * 3, (i * 3) + 2);
                    // An unknown code runs past the table and ends in the catch below.
                    int idx;
                    for (idx = 0; !languages[idx].equals(languageCodes[i]); idx += 2) {
                    }
                    Menu.items[4][i] = languages[idx + 1];
                    // A code's index in languages is twice its language number. The entry for the
                    // current settings[2] is preselected.
                    if (idx == (settings[2] << 1)) {
                        Menu.selection[0] = (byte) i;
                    }
                }
                Menu.current = 4;
                Menu.selection[1] = Menu.selection[0];
            } else {
                String def = midlet.getAppProperty("NAMCO-DEFAULT-LANGUAGES");
                if (def == null) def = "en";
                text = new TextTable(def);
                settings[2] = 0;
                state[30] = 1;
                setPendingLabels(1);
            }
        } catch (Exception e) {
        }
    }

    void navigateLanguages() {
        if (isJustPressed(17)) {
            applyLanguage(true);
        } else {
            if (state[30] == 0) {
                if (isJustPressed(15)) {
                    Menu.selection[0] = (byte) (Menu.selection[0] - 1);
                    if (Menu.selection[0] < 0) {
                        Menu.selection[0] = (byte) (Menu.items[Menu.current].length - 1);
                    }
                } else if (isJustPressed(16)) {
                    Menu.selection[0] = (byte) (Menu.selection[0] + 1);
                    if (Menu.selection[0] > Menu.items[Menu.current].length - 1) {
                        Menu.selection[0] = 0;
                    }
                }
                Menu.selection[1] = Menu.selection[0];
            }
        }
    }

    void applyLanguage(boolean soundOn) {
        // The first confirm commits the language. A later confirm, with state[30] already 1,
        // applies bit 0 of settings[1] as the sound switch.
        if (state[30] == 0) {
            setPendingLabels(0);
            applyPendingLabels();
            text = new TextTable(languageCodes[Menu.selection[0]]);
            state[30] = 1;
            bitMasks[0] = 0L;
            bitMasks[1] = 0L;
            int langIdx = 0;
            for (langIdx = 0; langIdx < languages.length; langIdx++) {
                if (languages[langIdx << 1].equals(languageCodes[Menu.selection[0]])) {
                    break;
                }
            }
            if (langIdx >= languages.length) langIdx = 0;
            settings[2] = (byte) langIdx;
            setPendingLabels(1);
            Menu.items[4] = null;
            languageCodes = null;
            System.gc();
            Thread.yield();
            // Fall back to the first language's images when a localized one is missing.
            imagePaths[0] = "/r" + settings[2] + ".png";
            try { Image.createImage(imagePaths[0]); } catch (Exception e) { imagePaths[0] = "/r0.png"; }
            imagePaths[1] = "/g" + settings[2] + ".png";
            try { Image.createImage(imagePaths[1]); } catch (Exception e) { imagePaths[1] = "/g0.png"; }
            imagePaths[2] = "/fr" + settings[2] + ".png";
            try { Image.createImage(imagePaths[2]); } catch (Exception e) { imagePaths[2] = "/fr0.png"; }
            return;
        }
        settings[1] = (byte) (settings[1] & 254);
        if (soundOn) settings[1] = (byte) (settings[1] | 1);
        if ((settings[1] & 1) != 0) {
            sound.enable();
        } else {
            sound.disable();
        }
        requestScreen(3);
    }

    void drawHighScores() {
        graphics.setColor(16711422);
        int titleWidth = font.stringWidth(TextTable.texts[38 + Menu.selection[1]]);
        int title = (240 - titleWidth) >> 1;
        drawText(title, 4, TextTable.texts[38 + Menu.selection[1]]);
        drawTile(0, 0, 127, arrowCoords[2], arrowCoords[3], 8, 8);
        drawTile(0, 232, 127, arrowCoords[0], arrowCoords[1], 8, 8);
        // The up arrow shows only when scrolled. The down arrow shows only while content
        // (counters[13]) extends past the 196 px view.
        if (counters[11] > 0) drawTile(0, 116, 30, arrowCoords[4], arrowCoords[5], 8, 8);
        if (counters[11] < counters[13] - 196) drawTile(0, 116, 238, arrowCoords[6], arrowCoords[7], 8, 8);
        graphics.setClip(offsetX + 12, offsetY + 40, 216, 196);
        int y = 40 - counters[11] + 2 + 52 * 5;
        for (int i = 9; i >= 0; i--) {
            graphics.setColor(16711422);
            y -= 26;
            if (y < 16 || y > 236) continue;
            drawPlace(32, y, i + 1);
            // Each entry is 5 bytes: three nameLetters indices, then a big-endian score. The high
            // byte is signed, so a negative score marks an empty slot.
            int score = highScores[i * 5 + 3] << 8 | highScores[i * 5 + 4] & 255;
            if (score < 0) {
                graphics.setColor(10526880);
                int emptyWidth = font.stringWidth(TextTable.texts[19]);
                drawText(216 - emptyWidth, y, TextTable.texts[19]);
                graphics.setColor(16711422);
            } else {
                String nameStr = nameLetters[highScores[i * 5]] + nameLetters[highScores[i * 5 + 1]] + nameLetters[highScores[i * 5 + 2]];
                drawText(76, y, nameStr);
                graphics.setColor(16711680);
                // Category 3 shows a plain integer with texts[8]. The others use formatDecimal
                // with texts[3].
                String scoreStr = (Menu.selection[1] != 3) ? (formatDecimal(score) + " " + TextTable.texts[3]) : (Integer.toString(score) + " " + TextTable.texts[8]);
                int scoreWidth = font.stringWidth(scoreStr);
                drawText(216 - scoreWidth, y, scoreStr);
            }
        }
        graphics.setClip(offsetX, offsetY, 240, 262);
    }

    void updateScroll(int viewHeight) {
        if (isJustPressed(15) || isRepeating(15)) {
            counters[11] -= counters[12];
            if (counters[11] < 0) counters[11] = 0;
        } else if (isJustPressed(16) || isRepeating(16)) {
            counters[11] += counters[12];
            int maxScroll = counters[13] - viewHeight;
            if (maxScroll < 0) maxScroll = 0;
            if (counters[11] > maxScroll) counters[11] = (short) maxScroll;
        }
        if (isRepeating(15) || isRepeating(16)) {
            if (counters[12] < 14) {
                counters[12] = (short) (counters[12] + 1);
            }
        } else {
            counters[12] = 2;
        }
    }

    void handleScoresInput() {
        if (isJustPressed(17)) {
            sound.play(3, true);
            leaveHighScores();
        } else {
            if (isJustPressed(13)) {
                sound.play(4, true);
                Menu.selection[0] = (byte) (Menu.selection[0] - 1);
                if (Menu.selection[0] < 0) Menu.selection[0] = 3;
                loadScores(Menu.selection[0], 0);
                counters[11] = 0;
            } else if (isJustPressed(14)) {
                sound.play(4, true);
                Menu.selection[0] = (byte) (Menu.selection[0] + 1);
                if (Menu.selection[0] - 4 >= 0) Menu.selection[0] = 0;
                loadScores(Menu.selection[0], 0);
                counters[11] = 0;
            }
            // selection[1] mirrors the selection for the drawing code.
            Menu.selection[1] = Menu.selection[0];
            updateScroll(196);
        }
    }

    void leaveHighScores() {
        Menu.selection[1] = Menu.selection[0];
        Menu.selection[0] = 1;
        // The screen that opened this one is kept in requestedScreen before prevScreen is cleared.
        requestedScreen = prevScreen;
        prevScreen = -1;
        playMusic(20, true);
    }

    void drawHelp(boolean flag) {
        int base = flag ? 0 : 8;
        graphics.setColor(16711422);
        int titleWidth = font.stringWidth(TextTable.texts[33]);
        int title = (240 - titleWidth) >> 1;
        drawText(title, 2, TextTable.texts[33]);
        if (counters[9] > 0) drawTile(0, 116, 30, arrowCoords[4 + base], arrowCoords[5 + base], 8, 8);
        if (counters[9] < TextTable.lineCount * 26 - 194) drawTile(0, 116, 238, arrowCoords[6 + base], arrowCoords[7 + base], 8, 8);
        graphics.setClip(offsetX + 8, offsetY + 40, 232, 194);
        for (int i = TextTable.hints.length - 1; i >= 0; i--) {
            graphics.setColor(16711422);
            int y = 40 + i * 26 - counters[9];
            String s = TextTable.hints[i];
            if (y < 16) break;
            if (y > 234) continue;
            if (s.indexOf("%C%") == 0) {
                String centered = s.substring(3);
                int w = font.stringWidth(centered);
                int xc = (240 - w) >> 1;
                drawText(xc, y, centered);
            } else {
                if (s.endsWith(":") && !s.startsWith(" ")) {
                    graphics.setColor(6225518);
                }
                drawText(8, y, s);
            }
            graphics.setColor(16711680);
            // Key hints: '^', '<' and '>' are drawn as arrow tiles, digits, spaces and commas as text.
            for (int j = TextTable.entryCount - 1; j >= 0; j--) {
                if (TextTable.entryRows[j] != i) continue;
                byte[] sBytes = TextTable.entryTexts[j].getBytes();
                int leftBase = 8 + ((font.stringWidth("          ") - font.stringWidth(TextTable.entryTexts[j])) >> 1);
                int left = leftBase;
                for (int k = 0; k < sBytes.length; k++) {
                    if (sBytes[k] == 94) {
                        drawTile(0, left, y + fontMetrics[2], arrowCoords[4 + base], arrowCoords[5 + base], 8, 6);
                        left += 8;
                    }
                    if (sBytes[k] == 60) {
                        drawTile(0, left, y + fontMetrics[2], arrowCoords[2 + base], arrowCoords[3 + base], 6, 8);
                        left += 6;
                    }
                    if (sBytes[k] == 62) {
                        drawTile(0, left + 2, y + fontMetrics[2], arrowCoords[base] + 2, arrowCoords[1 + base], 6, 8);
                        left += 6;
                    }
                    if ((sBytes[k] >= 48 && sBytes[k] <= 57) || sBytes[k] == 32 || sBytes[k] == 44) {
                        String ch = TextTable.entryTexts[j].substring(k, k + 1);
                        drawText(left, y, ch);
                        left += font.stringWidth(ch);
                    }
                }
            }
        }
        graphics.setClip(offsetX, offsetY, 240, 262);
    }

    void updateHelpScroll() {
        if (isJustPressed(17)) {
            sound.play(3, true);
            leaveHelp();
        } else {
            if (isJustPressed(15) || isRepeating(15)) {
                counters[9] -= counters[10];
                if (counters[9] < 0) counters[9] = 0;
            } else if (isJustPressed(16) || isRepeating(16)) {
                counters[9] += counters[10];
                if (counters[9] > TextTable.lineCount * 26 - 194) {
                    counters[9] = (short) (TextTable.lineCount * 26 - 194);
                }
            }
            if (isRepeating(15) || isRepeating(16)) {
                if (counters[10] < 14) {
                    counters[10] = (short) (counters[10] + 1);
                }
            } else {
                counters[10] = 2;
            }
        }
    }

    void leaveHelp() {
        Menu.selection[1] = Menu.selection[0];
        // Exit depends on the prevScreen saved when the screen was entered. Screen 4 returns to menu page 0
        // at item 3, and screen 15 returns to page 2 at item 2.
        if (prevScreen == 4) {
            state[30] = 1;
            playMusic(20, true);
            Menu.selection[0] = 3;
            Menu.current = 0;
        }
        if (prevScreen == 15) {
            pauseState[0] = 0;
            Menu.selection[0] = 2;
            Menu.current = 2;
        }
        requestedScreen = prevScreen;
        prevScreen = -1;
    }

    void drawPage(boolean flag) {
        // pauseState[0] picks the page: 0 is the main menu, 1 the options, and 2 and 3 show
        // messages.
        if (pauseState[0] == 0) {
            drawMenu(flag);
        }
        if (pauseState[0] == 1) {
            drawOptionsMenu(flag);
        }
        if (pauseState[0] == 2) {
            showMessage(TextTable.texts[18]);
        }
        if (pauseState[0] == 3) {
            showMessage(TextTable.texts[17]);
        }
    }

    void handleNavigation() {
        if (isJustPressed(17)) {
            if (pauseState[0] != 2) sound.play(3, true);
            activateSelection();
        } else {
            if (pauseState[0] == 0) {
                if (isJustPressed(15)) {
                    sound.play(4, true);
                    Menu.selection[0] = (byte) (Menu.selection[0] - 1);
                    if (Menu.selection[0] < 0) Menu.selection[0] = (byte) (Menu.items[Menu.current].length - 1);
                } else if (isJustPressed(16)) {
                    sound.play(4, true);
                    Menu.selection[0] = (byte) (Menu.selection[0] + 1);
                    if (Menu.selection[0] - Menu.items[Menu.current].length >= 0) Menu.selection[0] = 0;
                }
                Menu.selection[1] = Menu.selection[0];
            }
            if (pauseState[0] == 1) handleOptionsInput();
        }
    }

    void activateSelection() {
        byte page = pauseState[0];
        byte sel = Menu.selection[0];
        if (page == 0) {
            if (sel == 0) {
                requestedScreen = pauseState[1];
                prevScreen = -1;
                resumeMusic();
                return;
            } else {
                if (sel == 1) {
                    Menu.current = 3;
                    Menu.selection[0] = 0;
                    pauseState[0] = 1;
                    setPendingLabels(5);
                    Menu.selection[1] = Menu.selection[0];
                    return;
                } else {
                    if (sel == 2) {
                        requestScreen(14);
                        return;
                    } else {
                        if (sel == 3) pauseState[0] = 3;
                        if (sel == 4) pauseState[0] = 2;
                        setPendingLabels(1);
                    }
                }
            }
        }
        if (page == 1) {
            setPendingLabels(4);
            pauseState[0] = 0;
            Menu.current = 2;
            Menu.selection[0] = 1;
        }
        if (page == 2) {
            saveSettings();
            quit = true;
        }
        if (page == 3) {
            state[30] = 0;
            requestScreen(4);
        }
        Menu.selection[1] = Menu.selection[0];
    }

    void drawScoreboard() {
        int logoW = images[1].getWidth();
        drawTile(1, (240 - logoW) >> 1, 4, 0, 0, logoW, 22);
        if (counters[11] > 0) drawTile(0, 116, 28, arrowCoords[4], arrowCoords[5], 8, 8);
        if (counters[11] < counters[13] - 188) drawTile(0, 116, 228, arrowCoords[6], arrowCoords[7], 8, 8);
        graphics.setClip(offsetX + 24, offsetY + 38, 192, 188);
        if (isEndlessMode()) {
            int y = 38 - counters[11] + 2 + 52 * 10;
            for (int i = 9; i >= 0; i--) {
                y -= 52;
                graphics.setColor(16711422);
                drawPlace(32, y, i + 1);
                int score = highScores[i * 5 + 3] << 8 | highScores[i * 5 + 4] & 255;
                if (score <= 0) {
                    graphics.setColor(10526880);
                    int emptyWidth = font.stringWidth(TextTable.texts[19]);
                    drawText(216 - emptyWidth, y + 24 + 2, TextTable.texts[19]);
                } else {
                    graphics.setColor(16711422);
                    if (i == highScores[50]) graphics.setColor(65280);
                    String nameStr = "" + nameLetters[highScores[i * 5]] + nameLetters[highScores[i * 5 + 1]] + nameLetters[highScores[i * 5 + 2]];
                    drawText(72, y + 24 + 2, nameStr);
                    graphics.setColor(16711422);
                    String scoreStr = Integer.toString(score);
                    int w1 = font.stringWidth(scoreStr + " " + TextTable.texts[8]);
                    drawText(216 - w1, y + 24 + 2, scoreStr);
                    graphics.setColor(16711680);
                    int w2 = font.stringWidth(TextTable.texts[8]);
                    drawText(216 - w2, y + 24 + 2, TextTable.texts[8]);
                }
            }
        } else {
            int y = (38 - counters[11] + 2) + 52 * (state[0] & 15);
            counters[8] = 0;
            for (int i = (state[0] & 15) - 1; i >= 0; i--) {
                String label;
                if (i < 9) {
                    label = TextTable.texts[4] + " " + (i + 1);
                } else {
                    label = TextTable.texts[4] + (i + 1);
                }
                y -= 52;
                graphics.setColor(16711422);
                drawText(32, y, label);
                int timeH = highScores[50 + i * 2] & 255;
                int timeL = highScores[50 + i * 2 + 1] & 255;
                int score = timeH << 8 | timeL;
                String tStr = formatDecimal(score);
                int tw = font.stringWidth(tStr);
                drawText(128 - tw, y + 24 + 2, tStr);
                graphics.setColor(16711680);
                drawText(132, y + 24 + 2, TextTable.texts[3]);
                // The running total in counters[8] is capped at 65534.
                score += counters[8] & 65535;
                if (score > 65534) score = 65534;
                counters[8] = (short) score;
                int rankState = state[35 + i] & 255;
                if (rankState < 10) {
                    drawPlace(184, y + 24 + 2, rankState + 1);
                }
            }
            if ((state[12] & 4) != 0) {
                graphics.setColor(16711422);
                y += 52 * (state[0] & 15);
                drawText(32, y, TextTable.texts[16]);
                int total = counters[8] & 65535;
                String tStr = formatDecimal(total);
                int tw = font.stringWidth(tStr);
                drawText(128 - tw, y + 24 + 2, tStr);
                graphics.setColor(16711680);
                drawText(132, y + 24 + 2, TextTable.texts[3]);
                int idx = 9;
                for (idx = 9; idx >= 0; idx--) {
                    int hs = (highScores[idx * 5 + 3] & 255) << 8 | (highScores[idx * 5 + 4] & 255);
                    if (hs <= total) break;
                }
                idx++;
                if (idx < 10) {
                    drawPlace(184, y + 24 + 2, idx + 1);
                }
            }
        }
        graphics.setClip(offsetX, offsetY, 240, 262);
        int blink = animTick & 15;
        if (state[30] == 1 && blink < 14) {
            drawTile(2, 86, 238,
                ((state[31] & 255) % 11) * 20,
                ((state[31] & 255) / 11) * 22, 20, 22);
        }
        if (state[30] == 2) {
            drawTile(2, 86, 238,
                ((state[31] & 255) % 11) * 20,
                ((state[31] & 255) / 11) * 22, 20, 22);
            if (blink < 14) {
                drawTile(2, 110, 238,
                    ((state[32] & 255) % 11) * 20,
                    ((state[32] & 255) / 11) * 22, 20, 22);
            }
        }
        if (state[30] == 3) {
            drawTile(2, 86, 238,
                ((state[31] & 255) % 11) * 20,
                ((state[31] & 255) / 11) * 22, 20, 22);
            drawTile(2, 110, 238,
                ((state[32] & 255) % 11) * 20,
                ((state[32] & 255) / 11) * 22, 20, 22);
            if (blink < 14) {
                drawTile(2, 134, 238,
                    ((state[33] & 255) % 11) * 20,
                    ((state[33] & 255) / 11) * 22, 20, 22);
            }
        }
    }

    String padTwoDigits(int n) {
        String padded = "";
        if (n < 10) {
            padded = padded + " ";
        }
        return padded + n;
    }





    String formatInt(int value) {
        String result = "";
        if (value == 0) {
            return "0";
        }
        for (int place = 10000; place > 0; place /= 10) {
            int digit = value / place % 10;
            if (digit > 0 || value >= place * 10) {
                result = new StringBuffer().append(result)
                        .append(Integer.toString(digit))
                        .toString();
            }
        }
        return result;
    }

    String formatDecimal(int value) {
        return new StringBuffer().append("")
                .append(value / 10)
                .append(".")
                .append(value % 10)
                .toString();
    }

    void drawPlace(int x, int y, int place) {
        if (place != 10) {
            drawText(x, y, new StringBuffer().append("")
                    .append(place)
                    .toString());
        } else {
            drawText(x - font.stringWidth("1"), y,
                    new StringBuffer().append("")
                    .append(place)
                    .toString());
        }
        graphics.setColor(16711422);
        String label = "";
        if (place - 3 <= 0) {
            if (TextTable.texts[34 + place - 1] != null) {
                label = TextTable.texts[34 + place - 1];
            }
        }
        if (place - 3 > 0) {
            if (TextTable.texts[37] != null) {
                label = TextTable.texts[37];
            }
        }
        drawText(x + font.stringWidth(new StringBuffer().append("")
                .append(place % 10)
                .toString()),
                y, label);
        graphics.setColor(16711680);
    }

    // Advances the name entry; once the name is complete the score tables are updated and saved.
    void saveHighScore() {
        animTick = 0;
        if (state[30 + state[30]] == 42) {
            if (state[30] > 1) {
                state[30]--;
            }
        } else {
            state[30]++;
            if (state[30] < 4) {
                state[30 + state[30]] = 0;
            }
            if (state[30] > 3 || state[30] > 1 && state[30 + state[30] - 1] == 43) {
                if (state[30 + state[30] - 1] == 43) {
                    for (int slot = state[30] - 1; slot < 4; slot++) {
                        state[30 + slot] = 42;
                    }
                }
                state[30] = 4;
                byte[] record = readRecord();
                if (isEndlessMode()) {
                    int base = 1654;
                    highScores[highScores[50] * 5 + 0] = state[31];
                    highScores[highScores[50] * 5 + 1] = state[32];
                    highScores[highScores[50] * 5 + 2] = state[33];
                    for (int k = 49; k >= 0; k--) {
                        record[base + k] = highScores[k];
                    }
                } else {
                    int mode = state[0] >> 4 & 15;
                    int base = 1003;
                    if (mode == 0) {
                        base = 1;
                    }
                    if (mode == 1) {
                        base = 452;
                    }
                    counters[9] = 0;
                    for (int row = (state[0] & 15) - 1; row >= 0; row--) {
                        if ((state[35 + row] & 255) < 10) {
                            for (int col = 8; col >= (state[35 + row] & 255); col--) {
                                for (int b = 4; b >= 0; b--) {
                                    record[base + 50 * (row + 1) + (col + 1) * 5 + b]
                                            = record[base + 50 * (row + 1) + col * 5 + b];
                                }
                            }
                            int col = state[35 + row] & 255;
                            record[base + 50 * (row + 1) + col * 5 + 0] = state[31];
                            record[base + 50 * (row + 1) + col * 5 + 1] = state[32];
                            record[base + 50 * (row + 1) + col * 5 + 2] = state[33];
                            record[base + 50 * (row + 1) + col * 5 + 3] = highScores[50 + row * 2];
                            record[base + 50 * (row + 1) + col * 5 + 4] = highScores[50 + row * 2 + 1];
                        }
                        counters[9] += (highScores[50 + row * 2] & 255) << 8 | highScores[50 + row * 2 + 1] & 255;
                    }
                    // The overall table changes only once the played row count equals
                    // getStageCount(). The total is summed before loadScores runs.
                    if ((state[0] & 15) == getStageCount()) {
                        loadScores(state[0] >> 4 & 15, 0);
                        int pos;
                        for (pos = 9; pos >= 0 && ((highScores[5 * pos + 3] & 255) << 8 | highScores[5 * pos + 4] & 255)
                                > (counters[9] & 65535); pos--);
                        if (++pos < 10) {
                            for (int col = 8; col >= pos; col--) {
                                for (int b = 4; b >= 0; b--) {
                                    record[base + (col + 1) * 5 + b] = record[base + col * 5 + b];
                                }
                            }
                            record[base + pos * 5 + 0] = state[31];
                            record[base + pos * 5 + 1] = state[32];
                            record[base + pos * 5 + 2] = state[33];
                            record[base + pos * 5 + 3] = (byte) (counters[9] >> 8 & 255);
                            record[base + pos * 5 + 4] = (byte) (counters[9] & 255);
                        }
                    }
                }
                saveProgress(record);
                requestScreen(12);
            }
        }
    }

    void updateNameEntry() {
        if (isJustPressed(17)) {
            sound.play(3, true);
            saveHighScore();
            return;
        }
        if (!isJustPressed(13) && !isRepeating(13)) {
            if (isJustPressed(14) || isRepeating(14)) {
                animTick = 0;
                state[30 + state[30]]++;
                if (state[30 + state[30]] > 43) {
                    state[30 + state[30]] = 0;
                }
            }
        } else {
            animTick = 0;
            state[30 + state[30]]--;
            if (state[30 + state[30]] < 0) {
                state[30 + state[30]] = 43;
            }
        }
        updateScroll(188);
    }

    void drawSprites() {
        for (int slot = 4; slot >= 0; slot--) {
            byte kind = stageSprites[60 + (state[27] & 255) * 5 + slot];
            if (kind < 0) {
                return;
            }
            for (int bit = stageSprites[state[27] * 5 + slot] - 1; bit >= 0; bit--) {
                if ((activeMask[slot] >> bit & 1) == 0) {
                    continue;
                }
                int base = slot * 9 * 6 + bit * 9;
                int type = spriteData[base + 1] & 15;
                if (type == 1 || type == 2 || type == 3) {
                    int x = (spriteData[base + 3] << 8 | spriteData[base + 4] & 255) / 10;
                    int y = (spriteData[base + 5] << 8 & 65535 | spriteData[base + 6] & 255) / 10
                            - getScrollPosition();
                    if (state[18] == 8 && (frameCounter & 1) == 0) {
                        y -= 8;
                    }
                    drawSpriteFrame(kind, type, x, y, spriteData[base + 2] & 255, (spriteData[base + 1] & 16) != 0);
                }
                if (screen != 15) {
                    if (type == 0) {
                        // During screen 5, flash and bonus kinds keep waiting.
                        if ((!isFlashType(kind) && !isBonusType(kind)) || screen != 5) {
                            spriteData[base + 2]--;
                            if (spriteData[base + 2] == 0) {
                                spriteData[base + 1] &= -16;
                                spriteData[base + 1] |= 1;
                                initSprite(kind, base, spriteKinds[kind * 8], spriteKinds[kind * 8 + 1]);
                                resetSprite(kind, base, spriteKinds[kind * 8], spriteKinds[kind * 8 + 0]);
                            }
                        }
                    } else if (type == 1) {
                        if (kind == 5) {
                            spriteData[base + 2]++;
                        } else if (kind == 20 || kind == 21) {
                            spriteData[base + 2] += 4;
                        } else {
                            spriteData[base + 2] -= spriteData[base + 7];
                        }
                    } else if (type == 2) {
                        spriteData[base + 2]++;
                        if (spriteData[base + 2] - 3 > 0) {
                            spriteData[base + 1] &= -16;
                            spriteData[base + 1] |= 1;
                            spriteData[base + 2] = 0;
                            if ((spriteData[base + 1] & 16) == 0) {
                                spriteData[base + 7] = spriteKinds[kind * 8 + 2];
                                spriteData[base + 1] |= 16;
                            } else {
                                spriteData[base + 7] = (byte) (-spriteKinds[kind * 8 + 2]);
                                spriteData[base + 1] &= -17;
                            }
                        }
                    } else if (type == 3) {
                        spriteData[base + 2]++;
                        if ((spriteData[base + 2] & 1) == 0) {
                            if (spriteData[base + 7] < 0) {
                                spriteData[base + 7]++;
                            } else if (spriteData[base + 7] > 0) {
                                spriteData[base + 7]--;
                            }
                        }
                        if (spriteData[base + 2] - 64 >= 0) {
                            spriteData[base + 1] &= -16;
                            spriteData[base + 1] |= 1;
                            spriteData[base + 2] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * spriteKinds holds 8 bytes per kind, so its 184 bytes cover 23 kinds. Bytes +0 and +1 size
     * the region and step between frames. Bytes +2 and +3 are the speeds that clampSpeed eases
     * toward. Bytes +4/+5 are the source for moving frames and +6/+7 for states 2 and 3. TRANS_MIRROR
     * is passed when the record is not flipped.
     */
    void drawSpriteFrame(int kind, int type, int x, int y, int phase, boolean flipped) {
        int transform = Sprite.TRANS_NONE;
        if (!flipped) {
            transform = Sprite.TRANS_MIRROR;
        }
        int index = kind * 8;
        if (type == 1) {
            if (kind == 5) {
                int frame = 0;
                if ((phase >> 2 & 7) == 6) {
                    frame = 1;
                }
                if ((phase >> 2 & 7) == 7) {
                    frame = 2;
                }
                drawTileRegion(7, x, y,
                        spriteKinds[index + 4], spriteKinds[index + 5]
                        + spriteKinds[index + 1] * frame, spriteKinds[index + 0], spriteKinds[index + 1],
                        transform);
            } else if (kind == 11) {
                int frame = phase >> 5 & 3;
                if (frame == 0) {
                    drawTileRegion(7, x, y,
                            spriteKinds[index + 4], spriteKinds[index + 5], spriteKinds[index + 0],
                            spriteKinds[index + 1], transform);
                } else if ((frame & 1) != 0) {
                    drawTileRegion(7, x, y,
                            spriteKinds[index + 4]
                            + spriteKinds[index + 0], spriteKinds[index + 5],
                            spriteKinds[index + 0], spriteKinds[index + 1], transform);
                } else {
                    drawTileRegion(7, x, y,
                            spriteKinds[index + 4], spriteKinds[index + 5]
                            + spriteKinds[index + 1], spriteKinds[index + 0], spriteKinds[index + 1],
                            transform);
                }
            } else if (kind == 14) {
                int frame = phase >> 5 & 3;
                if (frame == 0) {
                    drawTileRegion(7, x, y,
                            spriteKinds[index + 4], spriteKinds[index + 5], spriteKinds[index + 0],
                            spriteKinds[index + 1], transform);
                } else if ((frame & 1) != 0) {
                    drawTileRegion(7, x, y,
                            spriteKinds[index + 4], spriteKinds[index + 5]
                            + spriteKinds[index + 1], spriteKinds[index + 0], spriteKinds[index + 1],
                            transform);
                } else {
                    drawTileRegion(7, x, y,
                            spriteKinds[index + 4], spriteKinds[index + 5]
                            + spriteKinds[index + 1] * 2, spriteKinds[index + 0], spriteKinds[index + 1],
                            transform);
                }
            } else if (kind == 15) {
                drawTileRegion(7, x, y,
                        spriteKinds[index + 4] + spriteKinds[index + 0]
                        * (phase >> 5 & 1), spriteKinds[index + 5] + spriteKinds[index + 1]
                        * (phase >> 6 & 1), spriteKinds[index + 0], spriteKinds[index + 1],
                        transform);
            } else if (kind == 16 || kind == 19) {
                drawTileRegion(7, x, y,
                        spriteKinds[index + 4], spriteKinds[index + 5]
                        + spriteKinds[index + 1] * (phase >> 7 & 1), spriteKinds[index + 0],
                        spriteKinds[index + 1], transform);
            } else if (kind == 18 || kind == 20 || kind == 21) {
                drawTileRegion(7, x, y,
                        spriteKinds[index + 4] + spriteKinds[index + 0]
                        * (phase >> 5 & 3), spriteKinds[index + 5], spriteKinds[index + 0],
                        spriteKinds[index + 1], transform);
            } else {
                drawTileRegion(7, x, y,
                        spriteKinds[index + 4] + spriteKinds[index + 0]
                        * (phase >> 5 & 1), spriteKinds[index + 5], spriteKinds[index + 0],
                        spriteKinds[index + 1], transform);
            }
        } else if (type == 2) {
            drawTileRegion(7, x, y,
                    spriteKinds[index + 6] + spriteKinds[index + 0]
                    * (phase >> 1 & 1), spriteKinds[index + 7], spriteKinds[index + 0],
                    spriteKinds[index + 1], transform);
        } else if (type == 3) {
            if (phase - 4 < 0 || phase - 60 >= 0) {
                drawTileRegion(7, x, y,
                        spriteKinds[index + 6], spriteKinds[index + 7], spriteKinds[index + 0],
                        spriteKinds[index + 1], transform);
            } else {
                drawTileRegion(7, x, y,
                        spriteKinds[index + 6] + spriteKinds[index + 0], spriteKinds[index + 7],
                        spriteKinds[index + 0], spriteKinds[index + 1], transform);
            }
        }
    }

    void resetActiveFlags() {
        for (int slot = 4; slot >= 0; slot--) {
            activeMask[slot] = 0;
            if (stageSprites[60 + (state[27] & 255) * 5 + slot] < 0) {
                return;
            }
            for (int bit = stageSprites[state[27] * 5 + slot] - 1; bit >= 0; bit--) {
                spawnSprite(slot, bit);
            }
        }
    }

    void spawnSprite(int slot, int bit) {
        activeMask[slot] |= 1 << bit;
        int base = slot * 9 * 6 + bit * 9;
        spriteData[base + 2] = (byte) randomBelow(100);
        spriteData[base + 1] &= -16;
        spriteData[base + 1] |= 0;
    }

    boolean isFlashType(int kind) {
        if (kind == 20) {
            return true;
        }
        return false;
    }

    boolean isBonusType(int kind) {
        if (kind != 14 && kind != 21) {
            return false;
        }
        return true;
    }

    void initSprite(int kind, int base, int speed, int dir) {
        int value = (randomBelow(262 - dir) + (counters[5] >> 1)) * 10;
        if (isFlashType(kind)) {
            value = (262 + randomBelow(10) + (counters[5] >> 1)) * 10;
        }
        if (kind == 11) {
            value = (87 + (counters[5] >> 1)) * 10;
        }
        if (isBonusType(kind)) {
            int pos = (-dir + (counters[5] >> 1)) * 10;
            spriteData[base + 5] = (byte) (pos >> 8 & 255);
            spriteData[base + 6] = (byte) (pos & 255);
            spriteData[base + 8] = spriteKinds[kind * 8 + 3];
            spriteData[base + 1] &= -33;
        } else {
            spriteData[base + 5] = (byte) (value >> 8 & 255);
            spriteData[base + 6] = (byte) (value & 255);
            spriteData[base + 8] = spriteKinds[kind * 8 + 3];
            spriteData[base + 1] |= 32;
        }
    }

    void resetSprite(int kind, int base, int speed, int dir) {
        spriteData[base + 1] &= -17;
        if (isFlashType(kind) || isBonusType(kind)) {
            int rate = randomBelow(150 - speed * 2);
            if (rate > 90 - speed) {
                rate += 90 + speed;
            }
            spriteData[base + 3] = (byte) (rate * 10 >> 8 & 255);
            spriteData[base + 4] = (byte) (rate * 10 & 255);
            if (randomBelow(2) == 0) {
                spriteData[base + 7] = spriteKinds[kind * 8 + 2];
                spriteData[base + 1] |= 16;
            } else {
                spriteData[base + 7] = (byte) (-spriteKinds[kind * 8 + 2]);
            }
        } else if (randomBelow(2) == 0) {
            spriteData[base + 3] = 9;
            spriteData[base + 4] = 96;
            spriteData[base + 7] = spriteKinds[kind * 8 + 2];
            spriteData[base + 1] |= 16;
        } else {
            spriteData[base + 3] = (byte) (-speed * 10 >> 8 & 255);
            spriteData[base + 4] = (byte) (-speed * 10 & 255);
            spriteData[base + 7] = (byte) (-spriteKinds[kind * 8 + 2]);
        }
    }

    void moveSprites() {
        // Nothing moves without a level (state[27] negative), in screen 8, or in screen 15 while
        // pauseState[1] is 8.
        if (state[27] < 0 || screen == 8 || (screen == 15 && pauseState[1] == 8)) {
            return;
        }
        for (int slot = 4; slot >= 0; slot--) {
            byte kind = stageSprites[60 + (state[27] & 255) * 5 + slot];
            if (kind < 0) {
                return;
            }
            for (int bit = stageSprites[state[27] * 5 + slot] - 1; bit >= 0; bit--) {
                if ((activeMask[slot] >> bit & 1) == 0) {
                    if (state[18] < 8) {
                        spawnSprite(slot, bit);
                    }
                    continue;
                }
                int base = slot * 9 * 6 + bit * 9;
                if ((spriteData[base + 1] & 15) != 1) {
                    continue;
                }
                if (state[18] < 8) {
                    if (kind != 16 || (kind == 16 && (spriteData[base + 2] >> 5 & 1) != 0)) {
                        clampSpeed((spriteData[base + 1] & 16) != 0, base + 7, kind * 8 + 2);
                    }
                    clampSpeed((spriteData[base + 1] & 32) != 0, base + 8, kind * 8 + 3);
                }
                int posX = (spriteData[base + 3] << 8 | spriteData[base + 4] & 255);
                int newX;
                if (kind == 5) {
                    newX = posX + (spriteData[base + 7] - spriteData[base + 7] * (spriteData[base + 2] & 31) / 32);
                } else {
                    newX = posX + spriteData[base + 7];
                }
                spriteData[base + 3] = (byte) (newX >> 8 & 255);
                spriteData[base + 4] = (byte) (newX & 255);
                int cellX = newX / 10;
                if ((spriteData[base + 1] & 16) != 0) {
                    if (cellX + spriteKinds[kind * 8] < 0) {
                        activeMask[slot] &= ~(1 << bit);
                        continue;
                    }
                } else if (cellX - 240 >= 0) {
                    activeMask[slot] &= ~(1 << bit);
                    continue;
                }

                int posY = spriteData[base + 5] << 8 & 65535 | spriteData[base + 6] & 255;
                int newY;
                if (kind == 5) {
                    newY = posY + (spriteData[base + 8] - spriteData[base + 8] * (spriteData[base + 2] & 31) / 32);
                } else {
                    newY = posY + spriteData[base + 8];
                }
                spriteData[base + 5] = (byte) (newY >> 8 & 255);
                spriteData[base + 6] = (byte) (newY & 255);
                int cellY = newY / 10 - getScrollPosition();
                if ((spriteData[base + 1] & 32) != 0) {
                    if (cellY + spriteKinds[kind * 8 + 1] < 0) {
                        activeMask[slot] &= ~(1 << bit);
                    }
                } else if (cellY - 262 >= 0) {
                    activeMask[slot] &= ~(1 << bit);
                }
            }
        }
    }

    void stirSprites() {
        for (int slot = 4; slot >= 0; slot--) {
            byte kind = stageSprites[60 + (state[27] & 255) * 5 + slot];
            if (kind < 0) {
                return;
            }
            for (int bit = stageSprites[state[27] * 5 + slot] - 1; bit >= 0; bit--) {
                if ((activeMask[slot] >> bit & 1) == 0) {
                    continue;
                }
                int base = slot * 9 * 6 + bit * 9;
                int type = spriteData[base + 1] & 15;
                if (kind == 5) {
                    if (type == 1) {
                        accelerate((spriteData[base + 1] & 16) != 0, base + 7, kind * 8 + 2);
                        accelerate((spriteData[base + 1] & 32) != 0, base + 8, kind * 8 + 3);
                    }
                } else if (type == 1) {
                    int roll = randomBelow(10);
                    if (kind == 5 || kind == 10 || kind == 9 || kind == 11 || kind == 12 || kind == 14
                            || kind == 15 || kind == 16 || kind > 17) {
                        if (roll < 5 || state[18] >= 8) {
                            accelerate((spriteData[base + 1] & 16) != 0, base + 7, kind * 8 + 2);
                        }
                    } else if (roll < 3 || state[18] >= 8) {
                        accelerate((spriteData[base + 1] & 16) != 0, base + 7, kind * 8 + 2);
                    } else if (roll < 6) {
                        spriteData[base + 1] &= -16;
                        if (kind == 8) {
                            spriteData[base + 1] |= 3;
                        } else {
                            spriteData[base + 1] |= 2;
                        }
                        spriteData[base + 2] = 0;
                    }
                }
            }
        }
    }

    void accelerate(boolean negative, int index, int limit) {
        if (negative) {
            spriteData[index] -= -spriteKinds[limit] << 1;
        } else {
            spriteData[index] += -spriteKinds[limit] << 1;
        }
    }

    void clampSpeed(boolean positive, int index, int limit) {
        if (positive) {
            if (spriteData[index] < 0) {
                if (spriteData[index] < spriteKinds[limit]) {
                    spriteData[index]++;
                }
                if (spriteData[index] > spriteKinds[limit]) {
                    spriteData[index] = spriteKinds[limit];
                }
            } else {
                if (spriteData[index] > spriteKinds[limit]) {
                    spriteData[index]--;
                }
                if (spriteData[index] < spriteKinds[limit]) {
                    spriteData[index] = spriteKinds[limit];
                }
            }
        } else if (spriteData[index] < 0) {
            if (spriteData[index] < (byte) (-spriteKinds[limit])) {
                spriteData[index]++;
            }
            if (spriteData[index] > (byte) (-spriteKinds[limit])) {
                spriteData[index] = (byte) (-spriteKinds[limit]);
            }
        } else {
            if (spriteData[index] > (byte) (-spriteKinds[limit])) {
                spriteData[index]--;
            }
            if (spriteData[index] < (byte) (-spriteKinds[limit])) {
                spriteData[index] = (byte) (-spriteKinds[limit]);
            }
        }
    }

    /**
     * Bubble records are 8 bytes. Bytes 0-1 and 2-3 each build a 12-bit value from the first byte
     * times 16 plus the high nibble of the second, so 5 and 56 give 80 + 3 = 83. Bits 4-5 of byte
     * 7 pick one of four 16x16 cells in a 2x2 grid at 48, 64. A clear bit 7 passes TRANS_MIRROR.
     */
    void drawBubbles() {
        for (int slot = 3; slot >= 0; slot--) {
            int frame = bonusData[slot * 8 + 7] >> 4 & 3;
            int transform = Sprite.TRANS_NONE;
            if ((bonusData[slot * 8 + 7] & 128) == 0) {
                transform = Sprite.TRANS_MIRROR;
            }
            int x = bonusData[slot * 8 + 2] << 4 | (bonusData[slot * 8 + 3] & 255) >> 4;
            if (state[18] == 8 && (frameCounter & 1) == 0) {
                x -= 8;
            }
            drawTileRegion(0,
                    bonusData[slot * 8 + 0] << 4 | (bonusData[slot * 8 + 1] & 255) >> 4, x, 48
                    + frame % 2 * 16, 64 + frame / 2 * 16, 16, 16, transform);
        }
    }

    void initBubbles() {
        for (int slot = 3; slot >= 0; slot--) {
            initBubble(slot);
        }
    }

















	// Slot layout, 8 bytes: x and y as 16-bit values scaled by 16, x step, y step, phase step, flag bit and phase.
	void initBubble(int slot) {
	    int x = (this.randomBelow(241) - 8) << 4;
	    bonusData[slot * 8 + 0] = (byte)((x >> 8) & 0xFF);
	    bonusData[slot * 8 + 1] = (byte)(x & 0xFF);
	    int y = (262 + this.randomBelow(32)) << 4;
	    bonusData[slot * 8 + 2] = (byte)((y >> 8) & 0xFF);
	    bonusData[slot * 8 + 3] = (byte)(y & 0xFF);
	    bonusData[slot * 8 + 5] = (byte)(this.randomBelow(16) + 16);
	    bonusData[slot * 8 + 6] = (byte)(this.randomBelow(7) + 1);
	    int kind = this.randomBelow(12);
	    bonusData[slot * 8 + 4] = (byte)kind;
	    bonusData[slot * 8 + 7] =
	            (byte)((kind & 1) << 7);
	}

	void updateBubbles() {
	    for(int slot = 3; slot >= 0; slot--) {
	        int x = (bonusData[slot * 8 + 0] << 8 | bonusData[slot * 8 + 1] & 0xff)
	             + (bonusData[slot * 8 + 4] & 0xff);
	        boolean inLimit = x - 4096 >= 0;
	        if(inLimit)  {
	            this.initBubble(slot);
	        } else {
	            bonusData[slot * 8 + 0] = (byte)((x >> 8) & 0xFF);
	            bonusData[slot * 8 + 1] = (byte)(x & 0xFF);
	            int y = (bonusData[slot * 8 + 2] << 8 | bonusData[slot * 8 + 3] & 0xff)
	                 - (bonusData[slot * 8 + 5] & 0xff);
	            if(y - -256 < 0) {
	                this.initBubble(slot);
	            } else {
	                bonusData[slot * 8 + 2] = (byte)((y >> 8) & 0xFF);
	                bonusData[slot * 8 + 3] = (byte)(y & 0xFF);
	                int phase = (bonusData[slot * 8 + 7] & 127)
	                     + (bonusData[slot * 8 + 6] & 0xff);
	                bonusData[slot * 8 + 7] &= -128;
	                bonusData[slot * 8 + 7] |= (byte)(phase & 127);
	            }
	        }
	    }
	}

	private int randomBelow(int bound)
	{
		return (random.nextInt() & 32767) % bound;
	}

	private void drawFrame(int x, int y, int width, int height)
	{
		graphics.drawRect(offsetX + x, offsetY + y, width - 1, height - 1);
	}

	private void fillBox(int x, int y, int width, int height)
	{
		graphics.fillRect(offsetX + x, offsetY + y, width, height);
	}

	private void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2);
	}

	private void drawTileRegion(int index, int x, int y, int srcX, int srcY, int srcW, int srcH, int transform)
	{
		graphics.drawRegion(images[index], srcX, srcY, srcW, srcH, transform, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawTile(int index, int x, int y, int srcX, int srcY, int srcW, int srcH)
	{
		graphics.drawRegion(images[index], srcX, srcY, srcW, srcH, Sprite.TRANS_NONE, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawImageRegion(Image image, int x, int y, int srcX, int srcY, int srcW, int srcH)
	{
		graphics.drawRegion(image, srcX, srcY, srcW, srcH, Sprite.TRANS_NONE, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawText(int x, int y, String line)
	{
		// The anchor is TOP|LEFT, and fontMetrics[1] is added to y.
		graphics.drawString(line, offsetX + x, offsetY + y + fontMetrics[1], Graphics.TOP | Graphics.LEFT);
	}

	private void drawOutlinedText(int x, int y, String line, int textColor, int shadowColor)
	{
		int px = x + offsetX;
		int py = y + offsetY;

		graphics.setColor(shadowColor);
		graphics.drawString(line, px + 1, py + fontMetrics[1], Graphics.TOP | Graphics.LEFT);
		graphics.drawString(line, px, py + 1 + fontMetrics[1], Graphics.TOP | Graphics.LEFT);
		graphics.setColor(textColor);
		graphics.drawString(line, px, py + fontMetrics[1], Graphics.TOP | Graphics.LEFT);
	}
	private void vibrate(int units) {
        if((settings[1] & 2) != 0)
            AquaRush2d.display.vibrate(units * 50);
    }

	private int buildRepeatMask()
	{
		int mask = 0;

		// Bit n of the mask reflects byte n of bitMasks[0]. A value of 10 or more means about the
		// sixth step of holding. In screen 7 it needs 12, one step later.
		for (int bit = 0; bit < 8; bit++)
		{
			int value = (int)((bitMasks[0] >> (bit * 8)) & 255L);
			if(screen != 7) {
			    if ((value > 9) && (value < 128))
			        mask |= 1 << bit;
			} else {
			    if ((value > 11) && (value < 128))
			        mask |= 1 << bit;
			}
		}

		return mask;
	}

	private int buildHeldMask()
	{
		int mask = 0;

		for (int bit = 0; bit < 8; bit++)
		{
			int value = (int)((bitMasks[0] >> (bit * 8)) & 255L);
			if ((value > 1) && (value < 128))
				mask |= 1 << bit;
		}

		return mask;
	}

	private int buildPressedMask()
	{
		int mask = 0;

		for (int bit = 0; bit < 8; bit++)
		{
			if (((bitMasks[0] >> (bit * 8)) & 255L) == 1L)
				mask |= 1 << bit;
		}

		return mask;
	}

	private boolean isJustPressed(int keyCode)
	{
		return hasKeyBit(keyCode, buildPressedMask());
	}

	private boolean isRepeating(int keyCode)
	{
		return hasKeyBit(keyCode, buildRepeatMask());
	}

	private boolean isNotHeld(int keyCode)
	{
		if (hasKeyBit(keyCode, buildHeldMask()))
			return false;
		else
			return true;
	}

	private boolean hasKeyBit(int keyCode, int packedMask)
	{
		if (inputFlags != 0)
			return false;
		if ((keyCode == 15) && ((packedMask & 1) != 0))
			return true;
		else if ((keyCode == 16) && ((packedMask & 2) != 0))
			return true;
		else if ((keyCode == 13) && ((packedMask & 4) != 0))
			return true;
		else if ((keyCode == 14) && ((packedMask & 8) != 0))
			return true;
		else if ((keyCode == 17) && ((packedMask & 16) != 0))
			return true;
		else if ((keyCode == 2) && ((packedMask & 32) != 0))
			return true;
		else if ((keyCode == 3) && ((packedMask & 64) != 0))
			return true;
		else if ((keyCode == 4) && ((packedMask & 128) != 0))
			return true;
		else
			return false;
	}
	public void playMusic(int id, boolean restart)
    {
        if(!sound.isLoaded(id)) {
            // If the entry is not loaded, entries 19 through to the end of soundGroups are released
            // first.
            releaseMusic();
        }
        this.sound.play(id, restart);
        if(soundGroups[id] != null) {
            // Extra entries for an id are played in reverse order. Every row of soundGroups is
            // null, so only the main play happens.
            for(int i = soundGroups[id].length - 1; i >= 0; i--)
                this.sound.play(soundGroups[id][i], restart);
        }
    }
	public void releaseMusic()
    {
        for(int i = 19; i < soundGroups.length; i++) {
            this.sound.release(i);
        }
    }

	// Each key uses one byte: 0 idle, 1 just pressed, 2..126 held, 128 just released.
	private void updateKeyBits(int packedMask, int mask, int bitOffset, int timerIndex)
	{
		int current = (int)((bitMasks[timerIndex] >> bitOffset) & 255L);
		bitMasks[timerIndex] &= ~(255L << bitOffset);
		if ((mask & packedMask) != 0)
		{
			if ((current == 0) || (current == 128))
				bitMasks[timerIndex] |= 1L << bitOffset;
			if ((current >= 1) && (current < 128))
			{
				long level = (current >> 1) + 1;
				if (level > 63L)
					level = 63L;
				bitMasks[timerIndex] |= level << (1 + bitOffset);
			}
		}
		else if ((current >= 1) && (current < 128))
			bitMasks[timerIndex] |= 128L << bitOffset;
	}

	private void applyInputBits()
	{

		int packedMask = buildInputBits();

		updateKeyBits(packedMask, 2, 0, 0);
		updateKeyBits(packedMask, 4, 8, 0);
		updateKeyBits(packedMask, 8, 16, 0);
		updateKeyBits(packedMask, 16, 24, 0);
		updateKeyBits(packedMask, 1, 32, 0);
		updateKeyBits(packedMask, 32, 40, 0);
		updateKeyBits(packedMask, 64, 48, 0);
		updateKeyBits(packedMask, 128, 56, 0);

		if ((pendingLabels < 0) && (inputFlags == 0))
		{

		    // Soft keys keep their own press state in bytes 0 and 8 of bitMasks[6]. They are only
		    // sampled while no command is pending.
		    int soft = takeSoftKey();
            updateKeyBits(soft, 1, 0, 6);
            updateKeyBits(soft, 2, 8, 6);

		}
	}

	private int takeSoftKey() {
        int soft = 0;
        if ((bitMasks[1] & 4096L) != 0L)
        {
            soft |= 1;
            inputFlags = 1;
        }
        else if ((bitMasks[1] & 8192L) != 0L)
        {
            soft |= 2;
            inputFlags = 2;
        }
        if (inputFlags != 0)
        {
            // The low nibble records which soft key it was, and the bits above record the screen at
            // the moment it was taken.
            inputFlags |= screen << 4;
            bitMasks[1] &= ~4096L;
            bitMasks[1] &= ~8192L;
        }
        return soft;
    }

	private int buildInputBits() {
        int packedMask = 0;
        if ((bitMasks[1] & 16L) != 0)
            packedMask |= 2;
        if ((bitMasks[1] & 32L) != 0)
            packedMask |= 4;
        if ((bitMasks[1] & 64L) != 0)
            packedMask |= 8;
        if ((bitMasks[1] & 128L) != 0)
            packedMask |= 16;
        if ((bitMasks[1] & 256L) != 0)
            packedMask |= 1;
        if ((bitMasks[1] & 2L) != 0)
            packedMask |= 32;
        if ((bitMasks[1] & 4L) != 0)
            packedMask |= 64;
        if ((bitMasks[1] & 8L) != 0)
            packedMask |= 128;
        if ((bitMasks[1] & 1L) != 0)
            packedMask |= 32 | 64 | 128;
        return packedMask;
    }
	private void updateState()
	{

		// animTick is frozen in screens 14 and 15, and elsewhere wraps from 32767 back to 0.
		if ((screen != 15) && (screen != 14))
		{
			animTick = (short)(animTick + 1);
			animTick = (short)(animTick & 32767);
		}
		if (screen == 3)
		{
			if (animTick == 1)
			{
				sound.play(0, true);
			}
			if (animTick > 50)
    		{
    			state[30] = 0;
    			requestScreen(4);
    		}
		}
		if ((screen == 4) &&
		   (animTick == 1)) {
		    sound.play(1, true);
        }
		if ((screen == 5) && (counters[4] == counters[5])) {
		    requestScreen(6);
		}
		if (screen == 6)
        {
            state[28]++;
            if (state[28] > 56)
            {
                state[12] &= -65;
                state[12] &= -33;
                state[24] = -1;
                state[14] = 0;
                requestScreen(7);
            }
        }
		if (screen == 7)
        {

            if (state[28] < 72)
                state[28]++;

            if (((state[13] & 8) != 0) &&
               ((animTick & 1) != 0))
            {
                int count = counters[7] & 0xFFFF;
                if (count < 65535) {
                    count++;
                }
                counters[7] = (short)(count & 0xFFFF);
            }
            this.updateChainTimer();
            // The phases run 7 to 8 to 9 to 10 and then screen 8. Each transition resets
            // animTick, so the thresholds measure time within a phase.
            byte phase = state[18];
            if ((phase == 7) && (animTick > 16))
            {
                state[18] = 8;
                sound.play(10, true);
                queueEffect(0, state[24]);
                queueEffect(5, state[24]);
                vibrate(10);
                animTick = 0;
            }
            if (phase == 8)
            {
                if (animTick == 12) {}
                if (animTick > 48)
                {
                    state[18] = 9;
                    state[17] =  -128;
                    clearBoard();
                    state[27] = -1;
                    animTick = 0;
                }
            }
            if ((phase == 9) && (animTick > 4))
            {
                state[18] = 10;
                animTick = 0;
            }
            if ((phase == 10) && (animTick > 16))
            {
                requestScreen(8);
                state[18] = 0;
                state[30] = (byte)(((state[0] & 15) + 1));
            }

            for (int i = 0; i < 3; i++)
                if ((state[7 + i] & 15) > 0) {
                    int index = (7 + i);
                    state[index] = (byte)(state[index] & 240 | ((state[index] & 15) - 1));
                }
        }
		if ((screen == 8) &&
		   (animTick > 142)) {
            saveRecord();
        }
		if (screen == 9) {
		    this.updateChainTimer();
        }
		if ((screen == 10) && (animTick > 140)) {
		    this.chooseScoreScreen();
        }
		if (screen == 12)
		{
		    if (animTick == 20) {
		        setPendingLabels(10);
            }
            if (animTick > 100) {
                requestScreen(3);
            }
		}
	}
	void updateChainTimer() {
        if ((state[21] != 0) && (((state[12] & 16) == 0) || (state[24] >= 0)))
        {
            state[21]--;
            if (state[21] == 0)
            {
                state[20] = 0;
                state[13] &= -5;
            }
        }
        if (state[22] < 5)
            ++state[22];
    }
	public void run()
	{

		while (this.getHeight() - 260 <= 0)
			Thread.yield();

		frameDivisor = Byte.parseByte(midlet.getAppProperty("NAMCO-LOOP"));

		if (!initGame())
		{
			this.midlet.notifyDestroyed();
			return;
		}

		while (graphics == null)
			Thread.yield();
		graphics.setFont(font);

        requestScreen(1);
		updateScreen();
		System.gc();
		Thread.yield();


		while (!quit)
		{

		    if(!isShown()) {
		        Thread.yield();
		        continue;
		    }

			if (ticksPerFrame == 0)
				startTime = System.currentTimeMillis();

			if (loadErrors == 0)
			{
			    if(this.midlet.paused) {
			        if ((screen == 5) || (screen == 6) || (screen == 7) || (screen == 8))
					{
						requestScreen(15);
						updateScreen();
					}
					bitMasks[0] = 0L;
					bitMasks[1] = 0L;
					inputFlags = 0;

					this.midlet.paused = false;

					continue;
			    }

				applyInputBits();

				if (inputFlags != 0)
					processInput();
				else
					update();

				ticksPerFrame = (byte)(ticksPerFrame + 1);

				if (pendingLabels >= 0)
					applyPendingLabels();

				updateState();
				if (requestedScreen != -1)
					updateScreen();
			}
			else
			{
				loadImages();
			}

			// Some screens only redraw every "frameDivisor"-th logic step.
			if ((((screen == 7) && (state[18] < 8)) ||
			   (screen == 8) || (screen == 11) ||
			   (screen == 13) || (screen == 14)) && ((ticksPerFrame % frameDivisor) != 0))
			{
				Thread.yield();
			}
			else
			{

				this.render();
				this.flushGraphics();

				// Each logic step is budgeted at 50 ms. For example, frameDivisor 2 gives two steps per
				// render and a wait until about 100 ms have passed since startTime.
				long frameMillis = ticksPerFrame * 50;
				ticksPerFrame = 0;

				do
					Thread.yield();
				while (System.currentTimeMillis() - startTime < frameMillis - 1L);
			}
		}
		midlet.notifyDestroyed();
	}
	public void render()
	{

		if (screen != 0)
		{
			this.graphics.setFont(font);
			drawScreen();
			frameCounter++;
			frameCounter &= 0xAFFFFFFF;
			this.drawSoftKeyLabels();
		}
	}


	protected void keyPressed(int keyCode)
	{
	    if(keyCode == -6)
	        return;
	    if(keyCode == -7)
	        return;

	    if (keyCode == Canvas.KEY_NUM0) {
			   bitMasks[1] |= 1L;
			   return;
		}
		if ((keyCode == Canvas.KEY_NUM1) || (keyCode == Canvas.KEY_NUM4) ||
		   (keyCode == Canvas.KEY_NUM7)) {
		       bitMasks[1] |= 2L;
		       return;
        }
        if ((keyCode == Canvas.KEY_NUM2) || (keyCode == Canvas.KEY_NUM5) ||
           (keyCode == Canvas.KEY_NUM8)) {
            bitMasks[1] |= 4L;
		       return;
        }
        if ((keyCode == Canvas.KEY_NUM3) || (keyCode == Canvas.KEY_NUM6) ||
           (keyCode == Canvas.KEY_NUM9)) {
           bitMasks[1] |= 8L;
		       return;
        }

        try {
        keyCode = this.getGameAction(keyCode);
        } catch(Exception e) {}

		if (keyCode == Canvas.UP) {
		    bitMasks[1] |= 16L;
		    return;
        }
		if (keyCode == Canvas.DOWN) {
		    bitMasks[1] |= 32L;
		    return;
        }
		if (keyCode == Canvas.LEFT) {
		    bitMasks[1] |= 64L;
		    return;
        }
		if (keyCode == Canvas.RIGHT) {
		    bitMasks[1] |= 128L;
		    return;
        }
		if (keyCode == Canvas.FIRE) {
		    bitMasks[1] |= 256L;
		    return;
        }

	}
	public void keyReleased(int keyCode)
	{
	    if ((keyCode == -6) && (inputFlags == 0)) {
			   bitMasks[1] |= 4096L;
			   return;
		}
		if ((keyCode == -7) && (inputFlags == 0)) {
		       bitMasks[1] |= 8192L;
		       return;
		}
		// The '*' key toggles sound on release, using bit 1 of settings[1].
		if (keyCode == Canvas.KEY_STAR) {
		    settings[1] ^= 1;
            if((settings[1] & 1) != 0)
                    sound.enable();
            else
                    sound.disable();
		    return;
		}
	    if (keyCode == Canvas.KEY_NUM0) {
			   bitMasks[1] &= ~1L;
			   return;
		}
		if ((keyCode == Canvas.KEY_NUM1) || (keyCode == Canvas.KEY_NUM4) ||
		   (keyCode == Canvas.KEY_NUM7)) {
		       bitMasks[1] &= ~2L;
		       return;
        }
        if ((keyCode == Canvas.KEY_NUM2) || (keyCode == Canvas.KEY_NUM5) ||
           (keyCode == Canvas.KEY_NUM8)) {
            bitMasks[1] &= ~4L;
		       return;
        }
        if ((keyCode == Canvas.KEY_NUM3) || (keyCode == Canvas.KEY_NUM6) ||
           (keyCode == Canvas.KEY_NUM9)) {
           bitMasks[1] &= ~8L;
		       return;
        }

        try {
        keyCode = this.getGameAction(keyCode);
        } catch(Exception e) {}

		if (keyCode == Canvas.UP) {
		    bitMasks[1] &= ~16L;
		    return;
        }
		if (keyCode == Canvas.DOWN) {
		    bitMasks[1] &= ~32L;
		    return;
        }
		if (keyCode == Canvas.LEFT) {
		    bitMasks[1] &= ~64L;
		    return;
        }
		if (keyCode == Canvas.RIGHT) {
		    bitMasks[1] &= ~128L;
		    return;
        }
		if (keyCode == Canvas.FIRE) {
		    bitMasks[1] &= ~256L;
		    return;
        }

	}

	private void drawSoftKeyLabels()
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.setColor(16711422);
		if (softKeyLabels[0] != null)
			drawText(1, 278, softKeyLabels[0]);
		if (softKeyLabels[1] != null)
			this.drawText(240 - (font.stringWidth(softKeyLabels[1]) + 1), 278, softKeyLabels[1]);
	}

}
