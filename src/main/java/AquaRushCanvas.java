import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AquaRushCanvas extends GameCanvas implements Runnable {

	public AquaRush2d GAME;

	// variable for the graphics context
	protected Graphics GRAPHICS;

	public static Font FONT;
	public static boolean quit;
	public static byte[] fontMetrics;

	public static long[] neededTimeWork;
	public static Image[] images;
	Image meshImage;
	public static byte[] flags2;
	// soft key labels
	public static String[] labels;
	public static String[] parts;
	public static String[] files;
	public static byte menuItem;
	public static short inputFlags;
	public static byte keyToUse;
	public static Random random;
	public static short shiftX;
	public static short shiftY;
	public static short iw;
	public static short flag;
	// previous, current and requested screen
	public static byte key;
	public static byte stage;
	public static byte gameState;
	public static byte[] flags;
	public static byte[] wishes;
	public static byte[] checks;
	public static byte[] soloteams;
	public static byte[] distribute;
	public static byte[] counters;
	public static byte[] states;
	public static byte[] arrays1;
	public static byte[] wars;
	public static byte[] levelBuffer;
	public static byte[] entryBuffer;
	public static byte[] scratchBuffer = new byte[184];
	public static byte[] fileData;
	public static byte[] procedures;
	public static short[] counters2;
	public static String[] names;
	public static TextTable strings;
	public static String[] hints;
	protected SoundManager SFX;
	static final byte[][] soundData = {null, null, null, null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, null, null};
	static short[] positions = {0, 16, 0, 24, 0, 32, 0, 40, 82, 40, 82, 48, 82, 56, 82, 64};
	public static byte counter;
	public static byte step = 1;
	int loadProgress = -1;
	static final byte[] offsetTable = {-1, -1, -1, -1, -1, -1, 0, 1, 0, 3, 0, 5, 0, 7, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 0,
			8, 2, 8, 4, 8, 6, 8};
	public static final byte[] fontCodes = {56, 23, 15, 15, 47, 63, 58, 60, 57, 61, 30, 51, 16};
	static final byte[] blockShapes = {0, 0, 5, 0, 1, 4, 5, 1, 5, 5, 1, 5, 0, 0, 5, 0, 3, 5, 5, 3, 5, 0, 0, 5, 5, 0, 5,
			2, 0, 0, 5, 0, 1, 4, 5, 1, 6, 0, 2, 6, 0, 0, 5, 0, 4, 6, 6, 4, 5, 0, 0, 5, 5, 0, 6, 3, 7, 0, 4, 0, 1, 4, 5,
			1, 5, 0, 0, 6, 7, 0, 4, 0, 4, 5, 5, 4, 6, 7, 0, 4, 0, 2, 8, 3, 0, 0, 6, 0, 1, 4, 4, 1, 6, 0, 0, 6, 4, 1, 5,
			0, 3, 4, 4, 3, 6, 0, 0, 6, 6, 0, 4, 2, 0, 0, 7, 0, 1, 4, 5, 1, 6, 0, 2, 6, 0, 0, 7, 0, 4, 6, 6, 4, 6, 8, 0,
			4, 6, 2, 6, 3, 0, 0, 5, 0, 1, 5, 5, 1, 6, 0, 2, 9, 0, 0, 0, 0, 4, 5, 5, 4, 5, 0, 0, 5, 6, 0, 5, 3, 5, 0, 6,
			0, 1, 10, 0, 0, 0, 4, 1, 5, 5, 0, 6, 0, 3, 5, 5, 3, 5, 0, 0, 5, 5, 0, 4, 2};
	static final int[] colors = {16189295, 16189419, 5458935, 2529783, 518135, 651909, 3207689, 11794183, 16232199,
			16189191};
	// language codes and their display names
	public static final String[] languages = {"en", "\u7b80\u4f53\u4e2d\u6587", "de", "DEUTSCH", "es",
			"ESPA\u00d1OL", "fr", "FRAN\u00c7AIS", "it", "ITALIANO", "nl", "NEDERLANDS", "cs",
			"\u010cE\u0160TINA"};
	long timestamp;

	/* constructor for the class */
	public AquaRushCanvas(AquaRush2d midlet) {
		// false keeps key events delivered to the key callbacks, not only to getKeyStates.
		super(false);
		setFullScreenMode(true);
		GAME = midlet;
		GRAPHICS = getGraphics();
	}

	public void hideNotify() {
		GAME.pauseApp();
	}

	public void showNotify() {
		// A resume before the game has started is ignored.
		if (GAME.started) {
			GAME.startApp();
		}
	}

	public void drawSplash() {
		try {
			GRAPHICS.setColor(1052688);
			fillRect(0, 0, 240, 262);
			GRAPHICS.setColor(16711422);
			String copyright = new StringBuffer().append("\u00a92000-2007 ")
					.append(GAME.getAppProperty("MIDlet-Vendor")).toString();
			// Subtraction binds before the shift, so this is (240 - width) / 2; a 100-pixel string
			// starts at 70.
			drawString(240 - FONT.stringWidth(copyright) >> 1, 144, copyright);
			try {
				drawString(240 - FONT.stringWidth(TextTable.texts[0]) >> 1, 94, TextTable.texts[0]);
			} catch (Exception e) {}
			// progress bar
			drawRect(69, 122, 102, 18);
			GRAPHICS.setColor(16711680);
			// The fill starts one pixel inside the 102-pixel outline, so widths from 0 to 100 stay
			// within it.
			fillRect(70, 123, loadProgress, 16);
		} catch (Exception e) {}
	}

	private void selectScreen(int previous, int newState) {
		if (newState == 1) {
			if (wishes[30] == 0) {
				setNextScreen(11);
			} else {
				setNextScreen(1);
			}
		}
		if (newState == 3) {
			setNextScreen(0);
		}
		if (newState == 4) {
			if (wishes[30] != 0) {
				setNextScreen(3);
			} else {
				setNextScreen(2);
			}
		}
		if (newState == 5 || newState == 6 || newState == 7) {
			setNextScreen(7);
		}
		if (newState == 8) {
			setNextScreen(8);
		}
		if (newState == 11) {
			setNextScreen(9);
		}
		if (newState == 9) {
			setNextScreen(1);
		}
		if (newState == 13 || newState == 14) {
			setNextScreen(6);
		}
		if (newState == 15) {
			setNextScreen(4);
		}
		if (newState == 10 || newState == 12) {
			setNextScreen(0);
		}
	}

	void setNextScreen(int newState) {
		// menuItem holds the label set that loadMenuText applies next; -1 means none is pending.
		menuItem = (byte) (newState & 0xff);
	}

	void processInput() {
		// Bits 4-11 carry the menu id, bit 0 is the left soft key and bit 1 the right; 0x41 means
		// menu 4, left key.
		int menuID = inputFlags >> 4 & 0xff;
		// left soft key
		if ((inputFlags & 1) != 0) {
			if (menuID == 1) {
				mainMenuAction(true);
			}
			if (menuID == 4 && wishes[30] - 4 != 0) {
				optionsAction();
			}
			if (menuID == 8) {
				levelEndAction();
			}
			if (menuID == 15) {
				pauseMenuAction();
			}
			if (menuID == 9) {
				levelLostAction();
			}
			if (menuID == 11) {
				resultsAction();
			}
			if (menuID == 12) {
				gameOverAction();
			}
			// Returns early so one input never triggers both the left and right branches.
			inputFlags = 0;
			return;
		}
		// right soft key
		if ((inputFlags & 2) != 0) {
			if (menuID == 1 && wishes[30] - 1 == 0) {
				mainMenuAction(false);
			}
			if (menuID == 4) {
				// wishes[30] is the options page: 0 moves to 5, 1 or 5 moves to 0, and anything
				// else moves to 1.
				int option = wishes[30] & 0xff;
				if (option == 0) {
					setNextScreen(1);
					wishes[30] = 5;
				}
				if (option == 1 || option == 5) {
					setNextScreen(2);
					wishes[30] = 0;
				}
				if (option == 2) {
					if ((flags[1] & 1) != 0) {
						SFX.enable();
					} else {
						SFX.disable();
					}
					Menu.cursor[0] = 2;
					Menu.offset = 0;
				}
				if (option == 3) {
					Menu.cursor[0] = 0;
					Menu.offset = 0;
				}
				if (option != 0 && option != 1 && option != 5) {
					setNextScreen(3);
					wishes[30] = 1;
				}
				Menu.cursor[1] = Menu.cursor[0];
			}
			if (menuID == 5 || menuID == 6 || menuID == 7 || menuID == 8 || menuID == 11) {
				requestState(15);
			}
			// This checks stage rather than menuID, so it applies on screen 9 whichever menu is
			// set.
			if (stage == 9) {
				if (isRankingScore()) {
					requestState(11);
				} else {
					requestState(12);
				}
			}
			if (menuID == 13) {
				rankingAction();
			}
			if (menuID == 14) {
				helpAction();
			}
			if (menuID == 15) {
				byte choice = arrays1[0];
				if (choice - 1 == 0) {
					if ((flags[1] & 1) != 0) {
						SFX.enable();
					} else {
						SFX.disable();
					}
					Menu.offset = 2;
					Menu.cursor[0] = 1;
				}
				if (choice != 0) {
					setNextScreen(4);
					arrays1[0] = 0;
				}
				Menu.cursor[1] = Menu.cursor[0];
			}
		}
		inputFlags = 0;
	}

	void loadMenuText() {
		byte current = menuItem;
		if (current == 0) {
			menuItem = (byte) setLabels("", "");
		}
		if (current == 1) {
			menuItem = (byte) setLabels(TextTable.texts[20], TextTable.texts[21]);
		}
		if (current == 2) {
			menuItem = (byte) setLabels(TextTable.texts[22], TextTable.texts[28]);
		}
		if (current == 3) {
			menuItem = (byte) setLabels(TextTable.texts[22], TextTable.texts[23]);
		}
		if (current == 4) {
			menuItem = (byte) setLabels(TextTable.texts[22], "");
		}
		if (current == 5) {
			menuItem = (byte) setLabels(TextTable.texts[26], TextTable.texts[27]);
		}
		if (current == 6) {
			menuItem = (byte) setLabels("", TextTable.texts[23]);
		}
		if (current == 7) {
			menuItem = (byte) setLabels("", TextTable.texts[29]);
		}
		if (current == 8) {
			menuItem = (byte) setLabels(TextTable.texts[30], TextTable.texts[29]);
		}
		if (current == 9) {
			menuItem = (byte) setLabels(TextTable.texts[22], TextTable.texts[29]);
		}
		if (current == 10) {
			menuItem = (byte) setLabels(TextTable.texts[30], "");
		}
		if (current == 11) {
			menuItem = (byte) setLabels("\u786e\u5b9a", "");
		}
	}

	/**
	 * Returns -1 after storing the labels, which loadMenuText writes to menuItem so the labels are
	 * not reapplied. If labels is still null, the exception path keeps menuItem so the labels are
	 * applied on a later call.
	 */
	private int setLabels(String left, String right) {
		try {
			int changedLeft = 0;
			int changedRight = 0;
			if (!left.equals(labels[0])) {
				int change = 1;
			}
			if (!right.equals(labels[1])) {
				int change = changedRight | 1;
			}
			labels[0] = null;
			labels[1] = null;
			labels[0] = left;
			labels[1] = right;
			return -1;
		} catch (Exception e) {
			return menuItem;
		}
	}

	private void updateScreen() {
		// key keeps the previous stage, so stage 5 can detect a resume and stage 15 can save its
		// return screen in arrays1[1].
		key = stage;
		// The low 7 bits carry the requested state, and requestState also sets bit 0x80.
		stage = (byte) (gameState & 0x7f);
		selectScreen(key, stage);
		// the high bit marks a pending screen change
		if ((gameState & 0x80) != 0) {
			if (stage != 15 && stage != 14) {
				iw = 0;
			}
			if (stage == 1) {
				enterMainMenu();
			}
			if (stage == 3) {
				resetMenu();
			}
			if (stage == 4) {
				initScreenData();
				wishes[30] = 0;
				loadGraphics(20, true);
			}
			if (stage == 5) {
				// Returning from the pause screen (15) skips the level reset and only restarts
				// play.
				if (key != 15) {
					wishes[1] = 3;
					// Clears every bit except bit 2 (value 4), then sets 0x80 and 0x20; 0x5F
					// becomes 0xA4.
					wishes[12] &= ~0xfb;
					wishes[12] |= 0x80;
					wishes[12] |= 0x20;
					wishes[13] = 0;
					resetLevel();
					if (isEndlessMode()) {
						wishes[10] = 0;
						loadResource("/rankE.bin", counters);
						counters2[4] = 0;
						counters2[5] = 0;
						wishes[27] = 8;
					} else {
						wishes[10] = (byte) getStartLevel();
						loadResource("/rank.bin", counters);
						if ((wishes[12] & 4) == 0) {
							// Positions are counted in 262-pixel screens, and the second limit
							// sits two screens (524) further on.
							counters2[4] = (short) (getLevelRow() * 262);
							counters2[5] = (short) (counters2[4] + 524);
						} else {
							counters2[5] = (short) (getLevelRow() * 262);
						}
						// (wishes[0] >> 3) & 0x1e is twice the high nibble; wishes[0] = 0x23 gives
						// 7 + 4 - 3 = 8.
						wishes[27] = (byte) (7 + (wishes[0] >> 3 & 0x1e) - (wishes[0] & 0xf));
					}
					buildLevel();
					if (key != 8) {
						initScreenData();
					}
					loadResource("/blockvari.bin", states);
					wishes[17] = -128;
					setScroll(0);
					resetPlayer();
					counters2[7] = 0;
					counters2[6] = 0;
					counters2[8] = 0;
					wishes[11] = 0;
					for (int i = 1; i >= 0; i--) {
						neededTimeWork[4 + i] = 0L;
					}
					wishes[18] = 0;
					wishes[19] = 0;
					wishes[21] = 0;
					wishes[20] = 0;
					neededTimeWork[2] = 0L;
				}
				// Music slots start at 19, the first .mid entry; startPlay gets the negation of
				// the playMusic result.
				startPlay(!SFX.playMusic(19 + (wishes[0] >> 4 & 0xff)));
			}
			if (stage == 6) {
				wishes[12] &= ~4;
				wishes[28] = 0;
				startPlay(false);
			}
			if (stage == 7) {
				counters2[4] = counters2[5];
				wishes[13] |= 8;
				startPlay(false);
			}
			if (stage == 8) {
				loadScores(wishes[0] >> 4 & 0xf, (wishes[0] & 0xf) + 1);
				wishes[27] = 10;
				for (int i = 9; i >= 0; i--) {
					// The score is big-endian in bytes 3-4 of each row. Scanning from row 9 up
					// leaves the best row whose score beats counters2[7], or 10 if none does.
					if (((wars[i * 5 + 3] & 0xff) << 8 | wars[i * 5 + 4] & 0xff) > counters2[7]) {
						wishes[27] = (byte) i;
					}
				}
				if (wishes[27] < 3) {
					wishes[28] = 15;
				} else if (wishes[27] > 6) {
					wishes[28] = 0;
				} else {
					// Ranks 3 to 6 map linearly: rank 3 gives 12 and rank 6 gives 3.
					wishes[28] = (byte) ((7 - wishes[27]) * 3 & 0xff);
				}
				startPlay(false);
			}
			if (stage == 9) {
				wishes[13] |= 4;
				startPlay(false);
			}
			if (stage == 10) {
				loadGraphics(24, true);
			}
			if (stage == 11) {
				counters2[7] = 0;
				for (int i = 4; i > 0; i--) {
					wishes[30 + i] = 0;
				}
				wishes[30] = 1;
				counters2[11] = 0;
				counters2[12] = 2;
				if (isEndlessMode()) {
					counters2[13] = 520;
					loadScores(3, 0);
					wishes[35] = 10;
					int rank;
					// Walks up from the last row while the stored score is below the new one;
					// after ++rank, rank is the insert position, and 10 means no entry.
					for (rank = 9; rank >= 0
							&& (wars[5 * rank + 3] << 8 | wars[5 * rank + 4] & 0xff) < (counters2[8] & 0xffff); rank--) {}
					// insert the new score into the table
					if (++rank < 10) {
						// Rows from the insert position move down one place, and the old row 9 is
						// dropped.
						for (int row = 8; row >= rank; row--) {
							for (int col = 4; col >= 0; col--) {
								wars[(row + 1) * 5 + col] = wars[row * 5 + col];
							}
						}
						wars[rank * 5 + 0] = 24;
						wars[rank * 5 + 1] = 14;
						wars[rank * 5 + 2] = 20;
						wars[rank * 5 + 3] = (byte) (counters2[8] >> 8 & 0xff);
						wars[rank * 5 + 4] = (byte) (counters2[8] & 0xff);
					}
					// wars[50] keeps the inserted row, or 10 when the score did not place.
					wars[50] = (byte) rank;
				} else {
					// The multiply happens before the shift, so this is low nibble times 52; 3
					// gives 156.
					counters2[13] = (short) ((wishes[0] & 0xf) * 26 << 1);
					if ((wishes[12] & 4) != 0) {
						counters2[13] += 52;
						loadScores(wishes[0] >> 4 & 0xf, 0);
					}
					for (int level = (wishes[0] & 0xf) - 1; level >= 0; level--) {
						loadScores(wishes[0] >> 4 & 0xf, level + 1);
						wishes[35 + level] = 10;
						for (int row = 9; row >= 0; row--) {
							// The score for each level is kept big-endian at wars[50 + 2 * level].
							if (((wars[row * 5 + 3] & 0xff) << 8 | wars[row * 5 + 4] & 0xff)
									> ((wars[50 + level * 2] & 0xff) << 8 | wars[50 + level * 2 + 1] & 0xff)) {
								wishes[35 + level] = (byte) row;
							}
						}
					}
				}
				loadGraphics(23, true);
			}
			if (stage == 12) {
				resetMenu();
				SFX.play(16, true);
			}
			if (stage == 13) {
				counters2[11] = 0;
				counters2[12] = 2;
				counters2[13] = 260;
				resetMenu();
				Menu.cursor[1] = Menu.cursor[0];
				Menu.cursor[0] = 0;
				loadScores(Menu.cursor[0], 0);
			}
			if (stage == 14) {
				counters2[9] = 0;
				counters2[10] = 2;
				resetMenu();
			}
			if (stage == 15) {
				arrays1[0] = 0;
				arrays1[1] = key;
				resetMenu();
				Menu.cursor[1] = Menu.cursor[0];
				Menu.cursor[0] = 0;
				Menu.offset = 2;
			}
		}
		refreshScreen();
		gameState = -1;
	}

	void loadScores(int table, int level) {
		Object released = null;
		byte[] scores = readScores(table, level);
		// Only the ten 5-byte rows (bytes 0-49) are replaced, so values kept in wars[50] and above
		// survive a reload.
		for (int i = 49; i >= 0; i--) {
			wars[i] = scores[i];
		}
		Object cleared = null;
	}

	private void requestState(int state) {
		gameState = (byte) (state & 0x7f);
		gameState |= 0x80;
	}

	boolean init() {
		try {
			System.gc();
			Menu.init(5);
			initFont();
			images = new Image[8];
			flags2 = new byte[8];
			for (int i = 7; i >= 0; i--) {
				flags2[i] = -1;
			}
			neededTimeWork = new long[7];
			neededTimeWork[0] = 0L;
			neededTimeWork[1] = 0L;
			// Centres the 240-pixel play area horizontally; a 320-wide screen gives (320 - 240) >>
			// 1 = 40, and a 240-wide screen gives 0.
			shiftX = (short) (getWidth() - 240 >> 1);
			// Vertical centring uses 287 rather than the 262-pixel clip height, so a 287-high
			// screen gives shiftY 0.
			shiftY = (short) (getHeight() - 287 >> 1);
			if (GRAPHICS != null) {
				GRAPHICS.setClip(shiftX, shiftY, 240, 262);
			}
			labels = new String[2];
			for (int i = 0; i < 2; i++) {
				labels[i] = "";
			}
			menuItem = -1;
			inputFlags = 0;
			keyToUse = 0;
			random = new Random();
			flags = new byte[3];
			for (int i = 1; i < 3; i++) {
				flags[i] = 0;
			}
			// 7 is the marker byte that loadRecords expects in record 1; a stored record whose
			// first byte differs is rewritten before it is read.
			flags[0] = 7;
			loadRecords();
			SFX = new SoundManager();
			int[] soundTypes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
			int[] priorities = {5, 5, 3, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6};
			String[] soundFiles = new String[soundData.length];
			int[] preload = new int[soundData.length];
			for (int i = soundFiles.length - 1; i >= 0; i--) {
				// Slots 5-7, 11-15, 17 and 18 get no file; slots 19 and above are .mid, and slots
				// below 19 plus slot 24 are preloaded.
				if (i != 11 && i != 12 && (i < 13 || i > 18 || i == 16) && i != 5 && i != 6 && i != 7) {
					soundFiles[i] = new StringBuffer().append(i).append(i >= 19 ? ".mid" : ".wav").toString();
					if (i < 19 || i == 24) {
						preload[i] = 1;
					}
				}
			}
			SFX.load(soundFiles, soundTypes, priorities, preload, null);
			int remaining;
			// A call that throws counts as unfinished (-1), so loading repeats until loadNext
			// reports 0.
			do {
				remaining = -1;
				try {
					remaining = SFX.loadNext();
				} catch (Exception e) {}
			} while (remaining != 0);
			if ((flags[1] & 1) != 0) {
				SFX.enable();
			} else {
				SFX.disable();
			}
			wishes = new byte[246];
			checks = new byte[72];
			soloteams = new byte[128];
			distribute = new byte[378];
			counters = new byte[120];
			states = new byte[36];
			arrays1 = new byte[2];
			wars = new byte[74];
			entryBuffer = new byte[5];
			levelBuffer = new byte[432];
			fileData = new byte[120];
			loadResource("/fWH.bin", scratchBuffer);
			loadResource("/fDat.bin", fileData);
			procedures = new byte[32];
			counters2 = new short[14];
			parts = new String[44];
			loadLines("/abc.txt", parts);
			files = new String[3];
			meshImage = Image.createImage("/mesh.png");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void initFont() {
		FONT = Font.getFont(32, 0, 0);
		fontMetrics = new byte[3];
		fontMetrics[0] = (byte) FONT.getBaselinePosition();
		// Half the space left under the baseline in a 24-pixel row; baseline 16 gives 4.
		fontMetrics[1] = (byte) (24 - fontMetrics[0] >> 1);
		fontMetrics[2] = 8;
	}

	// splits a text resource into lines; '@' or a zero byte starts a new entry
	void loadLines(String path, String[] lines) {
		// Parsing ends through the exception raised when pos passes the 10240-byte buffer or line
		// passes the end of lines. The zero padding after the text advances line on every byte.
		byte[] buffer = new byte[10240];
		int pos = 0;
		lines[0] = "";
		loadResource(path, buffer);
		int line = 0;
		try {
			while (true) {
				if (buffer[pos] != 13 && buffer[pos] != 10) {
					if (buffer[pos] != 64 && buffer[pos] != 0) {
						// Each byte becomes one character through the platform default encoding,
						// and carriage returns and line feeds are dropped.
						lines[line] = new StringBuffer().append(lines[line]).append(new String(buffer, pos, 1)).toString();
					} else {
						line++;
						lines[line] = "";
					}
				}
				pos++;
			}
		} catch (Exception e) {
			Object released = null;
			return;
		}
	}

	void loadResource(String path, byte[] target) {
		int unused = 0;
		byte[] buffer = new byte[10240];
		Object released = null;
		try {
			InputStream stream = getClass().getResourceAsStream(path);
			int read = stream.read(buffer);
			if (stream != null) {
				stream.close();
			}
			System.arraycopy(buffer, 0, target, 0, read);
		} catch (Exception e) {}
		Object cleared = null;
	}

	short loadRows(String path, byte[] target, int start) {
		byte[] buffer = new byte[3303];
		try {
			loadResource(path, buffer);
			target[0] = buffer[0];
			target[1] = buffer[1];
			for (int row = 41; row >= 0; row--) {
				// Bytes 0-1 hold the entry count, big-endian; rows are 3 bytes from offset 3. With
				// count 50 and start 0, row 41 gets entry 49 and row 0 gets entry 8, and 42 is
				// returned.
				int source = (target[0] << 8 | target[1]) - start - 1;
				// Once the entries run out, the current row is zeroed and filling stops, leaving
				// lower rows unchanged.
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
		Object released = null;
		return (short) (start & 0xffff);
	}

	void loadRecords() {
		RecordStore store = null;
		Object released = null;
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
					saveSettings(store, false);
					saveScores(store, false);
					Object cleared = null;
					record = store.getRecord(1);
				}
				for (int i = 2; i >= 0; i--) {
					flags[i] = record[i];
				}
			} else if (numRecords == 0) {
				saveSettings(store, true);
				System.gc();
				Thread.yield();
				// The scores record is added only after the settings record exists, so settings
				// stay record 1 and scores record 2.
				if (store.getNumRecords() == 1) {
					saveScores(store, true);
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
			Object cleared = null;
			Object emptied = null;
		}
	}
}
