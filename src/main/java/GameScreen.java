import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable {

    public AquaRush2d app;                                      // parent midlet

    protected Graphics graphics;                                // graphics object
    public static Font font;                                    // text font

    public static boolean finished;
    public static byte[] bufferBytes;                           // font information
    public static long[] rowMasks;
    public static Image[] images;                               // images
    Image backBuffer;
    public static byte[] imageFlags;                            // image flags
    public static String[] lastArgs;                            // saved arguments
    public static String[] labelsA;
    public static String[] imagePaths;
    public static byte pauseDelay;                              // master action byte
    public static short inputCode;                              // 16-bit input code
    public static byte loadErrors;
    public static Random random;                                // random number generator
    public static short originX;                                // x offset
    public static short originY;                                // y offset
    public static short frameCounter;                           // general screen counter
    public static short frameCounter2;
    public static byte prevScreen;                              // previous screen
    public static byte level;
    public static byte hintCommand;
    public static byte[] menuFlags;                             // flags for menu/options
    public static byte[] state;
    public static byte[] pieceCells;
    public static byte[] counters2;
    public static byte[] grid;
    public static byte[] rankData;
    public static byte[] blockData;
    public static byte[] actionCodes;                           // actions
    public static byte[] colorTable;
    public static byte[] bonusTable;
    public static byte[] scratch;
    /**
     * 184 bytes; loadResource copies nothing into it if /fWH.bin is longer.
     */
    public static byte[] fileBuffer = new byte[184];
    public static byte[] animTable;
    public static byte[] palette;
    public static short[] counters;                             // second set of counters
    public static String[] labels;                              // string labels
    public static TextTable strings;                            // text table of strings
    public static String[] helpLines;
    protected Menu menu;                                        // menu

    /**
     * 25 slots; initGame sizes its sound name and preload arrays from this length.
     */
    static final byte[][] cache = {
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null
    };
    static short[] frameOffsets = {
        0, 16, 0, 24, 0, 32, 0, 40, 56, 48, 56, 56, 56, 64, 56, 72
    };

    public static byte difficulty;
    public static byte stage = 1;
    int pendingKey = -1;
    static final byte[] dirTable = {
        -1, -1, -1, -1, -1, -1, 0, 1, 0, 3,
        0, 5, 0, 7, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 2, 8, 4, 8, 6, 8
    };

    public static final byte[] codes = { 56, 23, 15, 15, 47, 63, 58, 60, 57, 61, 30, 51, 16 };
    static final byte[] stageTable = { 0, 0, 5, 0, 1, 4, 5, 1, 5, 5, 1, 5, 0, 0, 5, 0, 3, 5, 5, 3, 5, 0, 0, 5, 5, 0, 5, 2, 0, 0, 5, 0, 1, 4, 5, 1, 6, 0, 2, 6, 0, 0, 5, 0, 4, 6, 6, 4, 5, 0, 0, 5, 5, 0, 6, 3, 7, 0, 4, 0, 1, 4, 5, 1, 5, 0, 0, 6, 7, 0, 4, 0, 4, 5, 5, 4, 6, 7, 0, 4, 0, 2, 8, 3, 0, 0, 6, 0, 1, 4, 4, 1, 6, 0, 0, 6, 4, 1, 5, 0, 3, 4, 4, 3, 6, 0, 0, 6, 6, 0, 4, 2, 0, 0, 7, 0, 1, 4, 5, 1, 6, 0, 2, 6, 0, 0, 7, 0, 4, 6, 6, 4, 6, 8, 0, 4, 6, 2, 6, 3, 0, 0, 5, 0, 1, 5, 5, 1, 6, 0, 2, 9, 0, 0, 0, 0, 4, 5, 5, 4, 5, 0, 0, 5, 6, 0, 5, 3, 5, 0, 6, 0, 1, 10, 0, 0, 0, 4, 1, 5, 5, 0, 6, 0, 3, 5, 5, 3, 5, 0, 0, 5, 5, 0, 4, 2 };
    // color palette
    static final int[] colorPalette = { 16189295, 16189419, 5458935, 2529783, 518135, 651909, 3207689, 11794183, 16232199, 16189191 };
    /**
     * Pairs of language code and display name.
     */
    public static final String[] languages = { "en", "ENGLISH", "de", "DEUTSCH", "es", "ESPAÑOL", "fr", "FRANÇAIS", "it", "ITALIANO", "nl", "NEDERLANDS", "cs", "ČEŠTINA" };

    long startTime;

    public GameScreen(AquaRush2d ab) {
        // false keeps key events delivered to keyPressed and related callbacks.
        super(false);
        this.setFullScreenMode(true);
        this.app = ab;
        this.graphics = getGraphics();
    }

    public void hideNotify() {
        this.app.pauseApp();
    }

    public void showNotify() {
        // Restarts only when the midlet reports itself paused.
        if (app.paused) {
            this.app.startApp();
        }
    }

    public void paintSplash() {
        try {
            graphics.setColor(0x101010);
            fillBox(0, 0, 176, 204);

            graphics.setColor(0xFEFEFE);
            final String copyright = "©2000-2007 " + app.getAppProperty("MIDlet-Vendor");
            drawText((176 - font.stringWidth(copyright)) >> 1, 115, copyright);

            try {
                // strings may not be loaded yet; the inner catch still lets the loading bar be
                // drawn.
                drawText((176 - font.stringWidth(strings.texts[0])) >> 1, 73, strings.texts[0]);
            } catch (Exception ignore) {
            }
            // loading bar frame and fill
            drawFrame(37, 93, 102, 18);
            graphics.setColor(0xFF0000);
            // The frame at x 37, width 102 leaves 100 pixels of fill from x 38; the width comes
            // from pendingKey.
            fillBox(38, 94, pendingKey, 16);
        } catch (Exception ignore) {
        }
    }

    /**
     * Picks the action code for the screen just entered; state[30] selects between two codes for
     * screens 1 and 4.
     */
    private void mapKeyToAction(int oldVal, int newVal) {
        if (newVal == 1) {
            if (state[30] == 0) {
                setAction(11);
            } else {
                setAction(1);
            }
        }
        if (newVal == 3) {
            setAction(0); 
        }
        if (newVal == 4) {
            if (state[30] != 0) {
                setAction(3);
            } else {
                setAction(2);
            }
        }
        if (newVal == 5 || newVal == 6 || newVal == 7) {
            setAction(7); 
        }
        if (newVal == 8) {
            setAction(8); 
        }
        if (newVal == 11) {
            setAction(9); 
        }
        if (newVal == 9) {
            setAction(1); 
        }
        if (newVal == 13 || newVal == 14) {
            setAction(6); 
        }
        if (newVal == 15) {
            setAction(4); 
        }
        if (newVal == 10 || newVal == 12) {
            setAction(0); 
        }
    }

    void setAction(int value) {
        // Values above 127 wrap to negative bytes.
        pauseDelay = (byte)(value & 0xff);
    }

    void handleInput() {
        // Bits 4 to 11 carry the action; bits 0 and 1 choose the branch, and bit 0 wins when both
        // are set.
        final int action = inputCode >> 4 & 0xff;
        if ((inputCode & 1) != 0) {
            if (action == 1) {
                applyLanguage(true);
            }
            if (action == 4 && state[30] - 4 != 0) {
                activateMenuItem();
            }
            if (action == 8) {
                saveScore();
            }
            if (action == 15) {
                activateItem();
            }
            if (action == 9) {
                goMenu();
            }
            if (action == 11) {
                insertHighScore();
            }
            if (action == 12) {
                checkScoreExit();
            }
            // inputCode is cleared on both paths so each code is handled once.
            inputCode = 0;
            return;
        }
        if ((inputCode & 2) != 0) {
            if (action == 1 && state[30] - 1 == 0) {
                applyLanguage(false);
            }
            if (action == 4) {
                // The step is read once, so the state[30] writes below cannot make a later check
                // in this block fire; step 0 goes to 5, 1 and 5 go to 0, anything else ends at 1.
                int step = state[30] & 0xff;
                if (step == 0) {
                    setAction(1);
                    state[30] = 5;
                }
                if (step == 1 || step == 5) {
                    setAction(2);
                    state[30] = 0;
                }
                if (step == 2) {
                    if ((menuFlags[1] & 1) != 0) {
                        menu.startMusic();
                    } else {
                        menu.stopMusic();
                    }
                    MenuState.states[0] = 2;
                    MenuState.current = 0;
                }
                if (step == 3) {
                    MenuState.states[0] = 0;
                    MenuState.current = 0;
                }
                if (step != 0 && step != 1 && step != 5) {
                    setAction(3);
                    state[30] = 1;
                }
                MenuState.states[1] = MenuState.states[0];
            }
            if (action == 5 || action == 6 || action == 7 || action == 8 || action == 11) {
                requestScreen(15);
            }
            // Checked for every action in this branch, not only the ones above.
            if (level == 9) {
                if (isHighScore()) {
                    requestScreen(11);
                } else {
                    requestScreen(12);
                }
            }
            if (action == 13) {
                openSubmenu();
            }
            if (action == 14) {
                confirmKey();
            }
            if (action == 15) {
                final byte actionCode = actionCodes[0];
                if (actionCode - 1 == 0) {
                    if ((menuFlags[1] & 1) != 0) {
                        menu.startMusic();
                    } else {
                        menu.stopMusic();
                    }
                    MenuState.current = 2;
                    MenuState.states[0] = 1;
                }
                if (actionCode != 0) {
                    setAction(4);
                    actionCodes[0] = 0;
                }
                MenuState.states[1] = MenuState.states[0];
            }
        }
        inputCode = 0;
    }

    void runAction() {
        // Each code stores its label pair once; storeArgs returns -1, so pauseDelay goes idle
        // afterwards.
        final byte action = pauseDelay;
        if (action == 0) {
            pauseDelay = (byte) storeArgs("", "");
        }
        if (action == 1) {
            pauseDelay = (byte) storeArgs(strings.texts[20], strings.texts[21]);
        }
        if (action == 2) {
            pauseDelay = (byte) storeArgs(strings.texts[22], strings.texts[28]);
        }
        if (action == 3) {
            pauseDelay = (byte) storeArgs(strings.texts[22], strings.texts[23]);
        }
        if (action == 4) {
            pauseDelay = (byte)storeArgs(strings.texts[22], "");
        }
        if (action == 5) {
            pauseDelay = (byte) storeArgs(strings.texts[26], strings.texts[27]);
        }
        if (action == 6) {
            pauseDelay = (byte)storeArgs("", strings.texts[23]);
        }
        if (action == 7) {
            pauseDelay = (byte)storeArgs("", strings.texts[29]);
        }
        if (action == 8) {
            pauseDelay = (byte) storeArgs(strings.texts[30], strings.texts[29]);
        }
        if (action == 9) {
            pauseDelay = (byte) storeArgs(strings.texts[22], strings.texts[29]);
        }
        if (action == 10) {
            pauseDelay = (byte) storeArgs(strings.texts[30], "");
        }
        if (action == 11) {
            pauseDelay = (byte) storeArgs("OK", "");
        }
    }

    /**
     * Returns -1 on success; if anything throws it returns the current pauseDelay, so the same
     * action repeats on the next call.
     */
    private int storeArgs(String s, String s2) {
        try {
            boolean changedA = false;
            boolean changedB = false;
            if (!s.equals(lastArgs[0])) {
                changedA = true;
            }
            if (!s2.equals(lastArgs[1])) {
                changedB = true;
            }
            lastArgs[0] = null;
            lastArgs[1] = null;
            lastArgs[0] = s;
            lastArgs[1] = s2;
            return -1;
        } catch (Exception ignored) {
            return pauseDelay;
        }
    }

    private void updateScreen() {
        prevScreen = level;
        // Bits 0 to 6 hold the screen; bit 7 says the per-screen setup below should run.
        level = (byte) (hintCommand & 0x7f);
        mapKeyToAction(prevScreen, level);
        if ((hintCommand & 0x80) != 0) {
            // Screens 14 and 15 keep frameCounter running.
            if (level != 15 && level != 14) {
                frameCounter = 0;
            }
            if (level == 1) {
                showTitle();
            }
            if (level == 3) {
                resetMenuItems();
            }
            if (level == 4) {
                initSparkles();
                state[30] = 0;
                setMenuItem(20, true);
            }
            if (level == 5) {
                // Coming back from screen 15 keeps the board and counters as they were; only the
                // sound is restarted.
                if (prevScreen != 15) {
                    state[1] = 3;
                    // Clears every bit except 4, so that flag survives the reset and picks the
                    // counters[4]/[5] branch below.
                    state[12] &= ~0xfb;
                    state[12] |= 0x80;
                    state[12] |= 0x20;
                    state[13] = 0;
                    spawnPiece();
                    if (isBonusStage()) {
                        state[10] = 0;
                        loadResource("/rankE.bin", rankData);
                        counters[4] = 0;
                        counters[5] = 0;
                        state[27] = 8;
                    } else {
                        state[10] = (byte) getTileIndex();
                        loadResource("/rank.bin", rankData);
                        if ((state[12] & 4) == 0) {
                            // Offsets are in 204-pixel screen heights; counters[5] starts two
                            // heights (408) further on.
                            counters[4] = (short) (computeOffsetX() * 204);
                            counters[5] = (short) (counters[4] + 408);
                        } else {
                            counters[5] = (short) (computeOffsetX() * 204);
                        }
                        // The shift and mask give twice the high nibble; for state[0] = 0x23 this
                        // is 7 + 4 - 3 = 8.
                        state[27] = (byte) (7 + (state[0] >> 3 & 0x1e) - (state[0] & 0xf));
                    }
                    resetActiveFlags();
                    if (prevScreen != 8) {
                        initSparkles();
                    }
                    loadResource("/blockvari.bin", blockData);
                    state[17] = -128;
                    loadStageFile(0);
                    clearBoard();
                    counters[7] = 0;
                    counters[6] = 0;
                    counters[8] = 0;
                    state[11] = 0;
                    for (int i = 1; i >= 0; i--) {
                        rowMasks[4 + i] = 0L;
                    }
                    state[18] = 0;
                    state[19] = 0;
                    state[21] = 0;
                    state[20] = 0;
                    rowMasks[2] = 0L;
                }
                playSound(!menu.isUnlocked(19 + (state[0] >> 4 & 0xff)));
            }
            if (level == 6) {
                state[12] &= ~4;
                state[28] = 0;
                playSound(false);
            }
            if (level == 7) {
                counters[4] = counters[5];
                state[13] |= 8;
                playSound(false);
            }
            if (level == 8) {
                loadScores(state[0] >> 4 & 0xf, (state[0] & 0xf) + 1);
                state[27] = 10;
                for (int i = 9; i >= 0; i--) {
                    // Scanning from 9 down leaves state[27] at the lowest row whose score exceeds
                    // counters[7], or 10 when none does.
                    if (((colorTable[i * 5 + 3] & 0xff) << 8 | colorTable[i * 5 + 4] & 0xff) > counters[7]) {
                        state[27] = (byte) i;
                    }
                }
                if (state[27] < 3) {
                    state[28] = 21;
                } else if (state[27] > 8) {
                    state[28] = 0;
                } else {
                    // Row 3 gives 12, row 7 gives 0.
                    state[28] = (byte) ((7 - state[27]) * 3 & 0xff);
                }
                playSound(false);
            }
            if (level == 9) {
                state[13] |= 4;
                playSound(false);
            }
            if (level == 10) {
                setMenuItem(24, true);
            }
            if (level == 11) {
                counters[7] = 0;
                // Clears state[31] to state[34]; state[30] itself is set to 1 below.
                for (int i = 4; i > 0; i--) {
                    state[30 + i] = 0;
                }
                state[30] = 1;
                counters[11] = 0;
                counters[12] = 5;
                if (isBonusStage()) {
                    counters[13] = 360;
                    loadScores(3, 0);
                    state[35] = 10;
                    int slot;
                    // Scans from row 9 down while the row's score is below counters[8]; after
                    // ++slot this is the insertion row, and 10 means the score did not place.
                    for (slot = 9; slot >= 0 && (colorTable[5 * slot + 3] << 8 | colorTable[5 * slot + 4] & 0xff) < (counters[8] & 0xffff); slot--) {}
                    // shift lower entries down and insert the new score
                    if (++slot < 10) {
                        // Rows slot to 8 move down one, so row 9 drops off; each row is five bytes
                        // with its score big-endian in bytes 3 and 4.
                        for (int row = 8; row >= slot; row--) {
                            for (int col = 4; col >= 0; col--) {
                                colorTable[(row + 1) * 5 + col] = colorTable[row * 5 + col];
                            }
                        }
                        colorTable[slot * 5 + 0] = 24;
                        colorTable[slot * 5 + 1] = 14;
                        colorTable[slot * 5 + 2] = 20;
                        colorTable[slot * 5 + 3] = (byte) (counters[8] >> 8 & 0xff);
                        colorTable[slot * 5 + 4] = (byte) (counters[8] & 0xff);
                    }
                    // Byte 50 records the row the score went to, or 10 when it did not place.
                    colorTable[50] = (byte) slot;
                } else {
                    // Multiplication binds before the shift, so this is the low nibble times 36; a
                    // nibble of 3 gives 108, and flag 4 adds another 36.
                    counters[13] = (short) ((state[0] & 0xf) * 18 << 1);
                    if ((state[12] & 4) != 0) {
                        counters[13] += 36;
                        loadScores(state[0] >> 4 & 0xf, 0);
                    }
                    // For each layout below the low-nibble count, state[35 + idx] gets the lowest
                    // row whose score beats the 16-bit value at colorTable[50 + 2 * idx], or 10 if
                    // none does.
                    for (int idx = (state[0] & 0xf) - 1; idx >= 0; idx--) {
                        loadScores(state[0] >> 4 & 0xf, idx + 1);
                        state[35 + idx] = 10;
                        for (int rank = 9; rank >= 0; rank--) {
                            if (((colorTable[rank * 5 + 3] & 0xff) << 8 | colorTable[rank * 5 + 4] & 0xff) > ((colorTable[50 + idx * 2] & 0xff) << 8 | colorTable[50 + idx * 2 + 1] & 0xff)) {
                                state[35 + idx] = (byte) rank;
                            }
                        }
                    }
                }
                setMenuItem(23, true);
            }
            if (level == 12) {
                resetMenuItems();
                menu.showScreen(16, true);
            }
            if (level == 13) {
                counters[11] = 0;
                counters[12] = 5;
                counters[13] = 180;
                resetMenuItems();
                MenuState.states[1] = MenuState.states[0];
                MenuState.states[0] = 0;
                loadScores(MenuState.states[0], 0);
            }
            if (level == 14) {
                counters[9] = 0;
                counters[10] = 5;
                resetMenuItems();
            }
            if (level == 15) {
                actionCodes[0] = 0;
                actionCodes[1] = prevScreen;
                resetMenuItems();
                MenuState.states[1] = MenuState.states[0];
                MenuState.states[0] = 0;
                MenuState.current = 2;
            }
        }
        loadScreenImages();
        // -1 sets every bit, including the high bit that requestScreen uses to flag a change.
        hintCommand = -1;
    }

    void loadScores(int set, int level) {
        byte[] buf = null;
        buf = loadLayout(set, level);
        // Copies the ten five-byte rows (bytes 0 to 49); bytes 50 and up keep their contents.
        for (int i = 49; i >= 0; i--) {
            colorTable[i] = buf[i];
        }
        buf = null;
    }

    // the high bit marks a pending screen change
    private void requestScreen(int screen) {
        // Masked to 0..127 so the screen number never touches the flag bit.
        hintCommand = (byte)(screen & 0x7f);
        hintCommand |= (1 << 7);
    }

    boolean initGame() {
        try {
            System.gc();

            MenuState.setMode(5);

            initFont();
            
            images = new Image[8];
            imageFlags = new byte[8];
            for (int i = 7; i >= 0; i--) {
                // -1 in each of the eight image slots.
                imageFlags[i] = -1; 
            }
            
            rowMasks = new long[7];
            rowMasks[0] = 0;
            rowMasks[1] = 0;

            // Centres the fixed 176 by 204 area; on a narrower or shorter screen the origin goes
            // negative.
            originX = (short) ((getWidth() - 176) >> 1);
            originY = (short) ((getHeight() - 204) >> 1);
            if (graphics != null) {
                graphics.setClip(originX, originY, 176, 204);
            }

            lastArgs = new String[2];
            for (int i = 0; i < 2; i++) {
                lastArgs[i] = "";
            }

            // -1 matches no code in runAction, so nothing is pending.
            pauseDelay = -1;
            inputCode = 0;
            loadErrors = 0;
            random = new Random();

            menuFlags = new byte[3];
            for (int i = 1; i < 3; i++) {
                menuFlags[i] = 0;
            }
            // Default flags, replaced by loadRecordStore when saved ones exist.
            menuFlags[0] = 7;
            loadRecordStore();

            menu = new Menu();
            int[] loops = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1 };
            int[] priorities = { 5, 5, 3, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6 };
            // cache has 25 entries, so both arrays match the 25 values of loops and priorities.
            String[] s = new String[cache.length];
            int[] preload = new int[cache.length];

            for (int i = s.length - 1; i >= 0; i--) {
                // Slots 4, 5, 11 to 15, 17 and 18 get no name; 0 to 18 are .wav, 19 to 24 are .mid
                // and loop.
                if (i == 4 || i == 5 || i == 11 || i == 12 || i >= 13 && i <= 18 && i != 16) {
                    continue;
                }
                s[i] = i + (i >= 19 ? ".mid" : ".wav");
                // Every named slot below 19 is preloaded, plus 24.
                if (i < 19 || i == 24) {
                    preload[i] = 1;
                }
            }
            
            menu.loadSounds(s, loops, priorities, preload, null);
            int status;
            // Spins until updateLoading returns 0; an exception counts as not finished.
            do {
                status = -1;
                try {
                    status = menu.updateLoading();
                } catch (Exception ignored) {
                }
            } while (status != 0);

            if ((menuFlags[1] & 1) != 0) {
                menu.startMusic();
            } else {
                menu.stopMusic();
            }

            state = new byte[246];
            pieceCells = new byte[72];
            counters2 = new byte[128];
            grid = new byte[378];
            rankData = new byte[120];
            blockData = new byte[36];
            actionCodes = new byte[2];
            colorTable = new byte[74];
            scratch = new byte[5];
            bonusTable = new byte[432];
            animTable = new byte[120];

            loadResource("/fWH.bin", fileBuffer);
            loadResource("/fDat.bin", animTable);
            palette = new byte[32];

            counters = new short[14];

            labelsA = new String[44];
            loadLines("/abc.txt", labelsA);

            imagePaths = new String[3];

            backBuffer = Image.createImage("/mesh.png");

            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public void initFont() {
        // MIDP constants: proportional face, plain style, small size.
        font = Font.getFont(32, 0, 8);
        bufferBytes = new byte[3];
        bufferBytes[0] = (byte) font.getBaselinePosition();
        // Subtraction binds before the shift; a baseline of 12 gives 2, centring text in a
        // 16-pixel row.
        bufferBytes[1] = (byte)(16 - bufferBytes[0] >> 1);
        bufferBytes[2] = (byte) 4;
    }

    // splits the resource into lines at '@' or NUL, skipping CR/LF; stops when the buffer runs out
    void loadLines(String res, String[] array) {
        final byte[] buf = new byte[10240];
        int i = 0;
        array[0] = "";
        loadResource(res, buf);
        int k = 0;
        try {
            // The loop only ends through an exception; zero bytes past the data each open a new
            // entry, so every remaining slot of array becomes "" before the index overflows it.
            do {
                if (buf[i] != '\r' && buf[i] != '\n') {
                    if (buf[i] == '@' || buf[i] == 0) {
                        array[++k] = "";
                    } else {
                        // Each byte becomes a one-character string in the platform's default
                        // encoding.
                        array[k] = array[k] + new String(buf, i, 1);
                    }
                }
            } while (++i >= 0);
        } catch (Exception exception) {
        }
    }

    void loadResource(String res, byte[] data) {
        int i = 0;
        final byte[] buf = new byte[10240];
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(res);
            // A single read of at most 10240 bytes.
            i = is.read(buf);
            if (is != null) {
                is.close();
            }
            // arraycopy checks bounds before copying, so an absent or empty resource, or one
            // longer than data, leaves data unchanged.
            System.arraycopy(buf, 0, data, 0, i);
        } catch (Exception ex) {
        }
        is = null;
    }

    /**
     * Fills up to 42 three-byte slots after a two-byte count and returns idx advanced by the
     * triples copied. The break skips the increment, so a count of 10 with idx 0 returns 10, and a
     * count of 50 returns 42. An exception stops copying and returns idx as reached.
     */
    short loadRecordBlock(String path, byte[] data, int idx) {
        final byte[] buf = new byte[3303];
        try {
            loadResource(path, buf);
            data[0] = buf[0];
            data[1] = buf[1];
            for (int i = 41; i >= 0; i--) {
                // j counts back from the last triple of the resource, whose 16-bit big-endian
                // count sits in its first two bytes; slots fill from 41 down. With a count of 10
                // and idx 0, slots 41 to 32 get triples 9 to 0 and slot 31 is zeroed.
                int j = ((data[0] << 8 | data[1]) - idx - 1);
                if (j < 0) {
                    data[2 + i * 3 + 0] = 0;
                    data[2 + i * 3 + 1] = 0;
                    data[2 + i * 3 + 2] = 0;
                    break;
                } else {
                    data[2 + i * 3 + 0] = buf[3 + j * 3 + 0];
                    data[2 + i * 3 + 1] = buf[3 + j * 3 + 1];
                    data[2 + i * 3 + 2] = buf[3 + j * 3 + 2];
                }
                idx++;
            }
        } catch (Exception exception) {
        }
        return (short) (idx & 0xffff);
    }

    void loadRecordStore() {
        RecordStore r = null;
        byte[] buffer = null;
        try {
            r = RecordStore.openRecordStore("rd", true);
            int n = r.getNumRecords();
            // Only an empty store or one with exactly two records is kept; any other count deletes
            // it and recreates it empty.
            if (n < 0 || n == 1 || n > 2) {
                r.closeRecordStore();
                r = null;
                RecordStore.deleteRecordStore("rd");
                r = RecordStore.openRecordStore("rd", true);
                n = r.getNumRecords();
            }
            if (n == 2) {
                buffer = r.getRecord(1);
                // A first byte other than 7 makes the header and progress record be rewritten
                // before the flags are read from record 1.
                if (buffer[0] != 7) {
                    initSaveHeader(r, false);
                    writeProgressRecord(r, false);
                    buffer = r.getRecord(1);
                }
                for (int i = 2; i >= 0; i--) {
                    // The first three bytes of record 1 replace the default menu flags.
                    menuFlags[i] = buffer[i];
                }
            } else if (n == 0) {
                initSaveHeader(r, true);
                System.gc();
                Thread.yield();
                // The progress record is written only if the header became record 1.
                if (r.getNumRecords() == 1) {
                    writeProgressRecord(r, true);
                }
            }
        } catch (RecordStoreException recordstoreexception) {
        } finally {
            if (r != null) {
                try {
                    r.closeRecordStore();
                } catch (RecordStoreException ignore) {
                }
            }
            buffer = null;
            r = null;
        }
    }

    byte[] readRecordStore() {
        RecordStore r = null;
        byte[] buffer = null;
        try {
            r = RecordStore.openRecordStore("rd", true);
            // Returns null unless the store holds exactly two records.
            if (r.getNumRecords() == 2) {
                buffer = r.getRecord(2);
                if (buffer[0] != 7) {
                    writeProgressRecord(r, false);
                }
            }
        } catch (RecordStoreException recordstoreexception) {
        } finally {
            if (r != null) {
                try {
                    r.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
            r = null;
        }
        return buffer;
    }
}
