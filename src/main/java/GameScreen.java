/*
 * Runs a falling-block puzzle game on a full-screen GameCanvas. It draws into a 176 by 204 area
 * that originX and originY centre on the display. Each pass of the loop in run reads key state,
 * runs either handleInput (soft keys) or update (everything else), applies pending soft-key labels
 * and runs the timed events in updateStage. It then commits any screen change in updateScreen and
 * draws through render. Screens are byte numbers in `screen`: requestScreen stores the next one
 * with the high bit set, and updateScreen switches to it, runs that screen's setup and swaps
 * images. Nearly all game data lives in static arrays that the methods share by index, chiefly
 * state, grid, counters, bitMasks and highScores. Settings and score tables persist in the two
 * records of the RecordStore "rd".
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

/**
 * Extending GameCanvas gives an off-screen buffer that run pushes to the display with
 * flushGraphics, and implementing Runnable lets run hold the whole game loop.
 */
public class GameScreen extends GameCanvas implements Runnable {

    public AquaRush2d app;                                      // parent midlet

    protected Graphics graphics;                                // graphics object
    public static Font font;                                    // text font

    /**
     * Set by the quit confirmations on the title and pause menus; run leaves its loop when it is
     * true and calls notifyDestroyed.
     */
    public static boolean finished;
    /**
     * Three bytes: [0] is the font baseline, [1] the vertical offset that drawText adds to every
     * string, and [2] the 4-pixel offset used to line cursor tiles up with text.
     */
    public static byte[] fontMetrics;                           // font information
    /**
     * [0] holds eight 8-bit key counters and [1] the raw key-down bits set by keyPressed and
     * keyReleased. [2] is the mask of full rows, [4] and [5] are the two packed effect slots, and
     * [6] holds the soft-key counters.
     */
    public static long[] bitMasks;
    /**
     * Eight slots that loadImage fills and the release methods clear; drawTile and drawSprite take
     * a slot index, so a slot must hold the expected image before a screen draws.
     */
    public static Image[] images;                               // images
    /**
     * Loaded once in initGame and tiled down the 72-pixel playfield column by drawBoard.
     */
    Image meshImage;
    public static byte[] imageIds;                            // image tag in each slot
    public static String[] softKeyLabels;                            // left and right soft-key labels
    /**
     * 44 strings read from /abc.txt. A stored name is three indexes into this array, and name
     * entry cycles a letter through 0..43.
     */
    public static String[] nameLetters;
    /**
     * Three paths chosen in applyLanguage: [0] is loaded into slot 1 on screen 11, [1] into slot 1
     * on screen 12, and [2] into slot 6 as the caption sheet on the board screens.
     */
    public static String[] imagePaths;
    public static byte pendingLabels;                              // pending soft-key label set, -1 for none
    /**
     * Holds 1 or 2 for the soft key released, with the screen at release time in bits 4 and up.
     * While it is nonzero, checkFlag answers every key query with false.
     */
    public static short inputCode;                              // 16-bit input code
    /**
     * Counts failed image loads. While it is nonzero, run only retries loadScreenImages, and at
     * more than 2 releaseUnusedImages empties every slot and resets it.
     */
    public static byte loadErrors;
    public static Random random;                                // random number generator
    public static short originX;                                // x offset
    public static short originY;                                // y offset
    public static short animTick;                           // general screen counter
    /**
     * Incremented once per drawn frame in render; its lowest bit drives the row-highlight blink
     * and the 6-pixel shake on every other frame.
     */
    public static short frameCounter;
    public static byte prevScreen;                              // previous screen
    /**
     * The low 7 bits name the next screen; the high bit, set by requestScreen, also runs that
     * screen's setup in updateScreen. run treats -1 as no change pending.
     */
    public static byte requestedScreen;
    public static byte[] settings;                             // record 1: marker, sound and vibration bits, language
    /**
     * 246 bytes of game state read by index. [0] holds the mode in its high nibble and the level
     * in its low nibble, [1] the piece column, [12] and [13] flag bits, and [18] the row-clear
     * phase. [30] onward is per-screen scratch and the drop offsets of grid cells.
     */
    public static byte[] state;
    /**
     * The piece as 24 rows of 3 lanes (72 cells); spawnPiece fills only the last two rows, indexes
     * 66..71.
     */
    public static byte[] pieceCells;
    /**
     * A stage block loaded by loadBlock: a 16-bit row count, then 3 bytes per row that pack nine
     * 2-bit cells, up to 42 rows in 128 bytes.
     */
    public static byte[] levelBuffer;
    /**
     * 9 columns by 42 rows; the game logic reads and writes only the first 24 rows (216 cells).
     */
    public static byte[] grid;
    /**
     * Speed table loaded from /rank.bin (3 bytes per level) or /rankE.bin (2 bytes per level).
     * Byte 0 of a level sets fall speed and byte 1 the scroll timer.
     */
    public static byte[] rankData;
    /**
     * Six bytes per piece set, each holding two 4-bit piece types; getPieceType picks one of the
     * 12 nibbles of a set at random.
     */
    public static byte[] blockData;
    public static byte[] pauseState;                           // pause page and the screen under it
    /**
     * 74 bytes. Entries 0..49 are ten 5-byte table rows; from 50 on the array holds the big-endian
     * score of each finished level, or in endless mode the row just inserted.
     */
    public static byte[] highScores;
    /**
     * 9 bytes per sprite, 6 sprites per row and 5 rows, at offset row*54 + col*9. [1] holds the
     * mode and direction bits, [2] a counter, [3..4] x times 10, [5..6] y times 10, [7] the x
     * speed and [8] the y speed.
     */
    public static byte[] spriteData;
    /**
     * Filled from /fWH.bin with 8 bytes per sprite kind, so its 184 bytes cover kinds 0..22.
     */
    public static byte[] spriteKinds = new byte[184];
    /**
     * Filled from /fDat.bin. For each sprite set, numbered by state[27], it holds 5 slot counts,
     * and 60 bytes later 5 kinds, where a negative kind ends the set.
     */
    public static byte[] stageSprites;
    /**
     * Four bubbles of 8 bytes each, written by initBubble, moved by updateBubbles and drawn by
     * drawBubbles.
     */
    public static byte[] bonusData;
    /**
     * [0] is the next stage-file row index and [1] the slot being unpacked. [2..3] are the fall
     * sub-step and pixel offset, and [4..6] the committed scroll, scroll target and easing delta.
     * [7] is the run value shown by drawCounter, [8] the line count or total, and [9..13] the
     * scroll state of the lists.
     */
    public static short[] counters;
    public static String[] languageCodes;                              // codes of the available languages
    public static TextTable strings;                            // text table of strings
    protected SoundManager sound;                                // sound manager

    /**
     * One entry per sound id 0..24; its length bounds releaseMusic and sizes the file lists that
     * initGame builds.
     */
    static final byte[][] soundGroups = {
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null
    };
    /**
     * Pairs of source x and y in image 0 for the arrow tiles. Entries 0..7 are one set of four
     * arrows and 8..15 a second set, chosen by the full flag of the menu and help drawers.
     */
    static short[] frameOffsets = {
        0, 16, 0, 24, 0, 32, 0, 40, 56, 48, 56, 56, 56, 64, 56, 72
    };

    /**
     * Logic ticks run since the last drawn frame; run waits 50 ms per tick counted here before it
     * starts the next one.
     */
    public static byte ticksPerFrame;
    /**
     * Width of the splash progress bar in pixels; screen 1 draws paintSplash instead of the
     * language list only while it is above 0.
     */
    int loadProgress = -1;
    /**
     * Pairs of line end points in eighths, read by drawEffects at index progress*2; a negative
     * first value draws no lines for that step.
     */
    static final byte[] dirTable = {
        -1, -1, -1, -1, -1, -1, 0, 1, 0, 3,
        0, 5, 0, 7, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 2, 8, 4, 8, 6, 8
    };

    /**
     * One 6-bit pattern per piece type, indexed by state[5]; spawnPiece writes bits 5..0 into the
     * last six cells of pieceCells.
     */
    public static final byte[] pieceShapes = { 56, 23, 15, 15, 47, 63, 58, 60, 57, 61, 30, 51, 16 };
    /**
     * Caption layout for each language number, 28 entries per language, read by drawResultPanel,
     * drawStageTitle and drawFlagWipe.
     */
    static final byte[] titleTiles = { 0, 0, 5, 0, 1, 4, 5, 1, 5, 5, 1, 5, 0, 0, 5, 0, 3, 5, 5, 3, 5, 0, 0, 5, 5, 0, 5, 2, 0, 0, 5, 0, 1, 4, 5, 1, 6, 0, 2, 6, 0, 0, 5, 0, 4, 6, 6, 4, 5, 0, 0, 5, 5, 0, 6, 3, 7, 0, 4, 0, 1, 4, 5, 1, 5, 0, 0, 6, 7, 0, 4, 0, 4, 5, 5, 4, 6, 7, 0, 4, 0, 2, 8, 3, 0, 0, 6, 0, 1, 4, 4, 1, 6, 0, 0, 6, 4, 1, 5, 0, 3, 4, 4, 3, 6, 0, 0, 6, 6, 0, 4, 2, 0, 0, 7, 0, 1, 4, 5, 1, 6, 0, 2, 6, 0, 0, 7, 0, 4, 6, 6, 4, 6, 8, 0, 4, 6, 2, 6, 3, 0, 0, 5, 0, 1, 5, 5, 1, 6, 0, 2, 9, 0, 0, 0, 0, 4, 5, 5, 4, 5, 0, 0, 5, 6, 0, 5, 3, 5, 0, 6, 0, 1, 10, 0, 0, 0, 4, 1, 5, 5, 0, 6, 0, 3, 5, 5, 3, 5, 0, 0, 5, 5, 0, 4, 2 };
    // color palette
    static final int[] colorPalette = { 16189295, 16189419, 5458935, 2529783, 518135, 651909, 3207689, 11794183, 16232199, 16189191 };
    /**
     * Code and display-name pairs; a language's number, stored in settings[2], is the index of its
     * pair, so its code sits at twice that index.
     */
    public static final String[] languages = { "en", "ENGLISH", "de", "DEUTSCH", "es", "ESPAÑOL", "fr", "FRANÇAIS", "it", "ITALIANO", "nl", "NEDERLANDS", "cs", "ČEŠTINA" };

    /**
     * Time at the start of the current frame's first tick; run waits until 50 ms per tick have
     * passed since it.
     */
    long startTime;

    public GameScreen(AquaRush2d ab) {
        // Passing false to GameCanvas keeps keyPressed and keyReleased events delivered to this
        // canvas, which the input code relies on.
        super(false);
        this.setFullScreenMode(true);
        this.app = ab;
        // Fetched once and used by every draw helper; run waits until it is non-null before the
        // first frame.
        this.graphics = getGraphics();
    }

    /**
     * Hiding the canvas is forwarded to the parent MIDlet's pauseApp.
     */
    public void hideNotify() {
        this.app.pauseApp();
    }

    /**
     * startApp is called only once app.started is true, so a show during launch does not restart
     * the app.
     */
    public void showNotify() {
        if (app.started) {
            this.app.startApp();
        }
    }

    /**
     * Dark background, vendor line, text entry 0 and a red progress bar whose width is
     * loadProgress; an exception anywhere skips the rest of the drawing without a report.
     */
    public void paintSplash() {
        try {
            graphics.setColor(0x101010);
            fillBox(0, 0, 176, 204);

            graphics.setColor(0xFEFEFE);
            // The vendor comes from the MIDlet-Vendor application property and is centred by
            // halving 176 minus its width.
            final String copyright = "©2000-2007 " + app.getAppProperty("MIDlet-Vendor");
            drawText((176 - font.stringWidth(copyright)) >> 1, 115, copyright);

            try {
                // Its own catch lets the bar still be drawn when the text table cannot supply
                // entry 0.
                drawText((176 - font.stringWidth(TextTable.texts[0])) >> 1, 73, TextTable.texts[0]);
            } catch (Exception ignore) {
            }
            // loading bar frame and fill
            drawFrame(37, 93, 102, 18);
            graphics.setColor(0xFF0000);
            // The frame at x 37, width 102 leaves 100 pixels of fill from x 38; the width comes
            // from loadProgress.
            fillBox(38, 94, loadProgress, 16);
        } catch (Exception ignore) {
        }
    }

    /**
     * Picks the soft-key label set for the screen just entered; state[30] selects between two sets for
     * screens 1 and 4.
     */
    private void selectLabels(int oldVal, int newVal) {
        // Only the new screen number is tested; a screen with no case here leaves pendingLabels as
        // it was.
        if (newVal == 1) {
            if (state[30] == 0) {
                setPendingLabels(11);
            } else {
                setPendingLabels(1);
            }
        }
        if (newVal == 3) {
            setPendingLabels(0); 
        }
        if (newVal == 4) {
            if (state[30] != 0) {
                setPendingLabels(3);
            } else {
                setPendingLabels(2);
            }
        }
        if (newVal == 5 || newVal == 6 || newVal == 7) {
            setPendingLabels(7); 
        }
        if (newVal == 8) {
            setPendingLabels(8); 
        }
        if (newVal == 11) {
            setPendingLabels(9); 
        }
        if (newVal == 9) {
            setPendingLabels(1); 
        }
        if (newVal == 13 || newVal == 14) {
            setPendingLabels(6); 
        }
        if (newVal == 15) {
            setPendingLabels(4); 
        }
        if (newVal == 10 || newVal == 12) {
            setPendingLabels(0); 
        }
    }

    /**
     * Codes 0..11 are turned into label pairs by applyPendingLabels on the next tick of run; the
     * byte cast keeps -1 as the idle value.
     */
    void setPendingLabels(int value) {
        pendingLabels = (byte)(value & 0xff);
    }

    /**
     * Runs instead of update on a tick where a soft-key release set inputCode: code 1 comes from
     * key -6 and code 2 from key -7. Each action is chosen by the screen stored with the press,
     * not by the screen now shown.
     */
    void handleInput() {
        // action is the screen number stored above the two key bits, e.g. a left-key release on
        // screen 4 gives inputCode 0x41 and action 4.
        final int action = inputCode >> 4 & 0xff;
        if ((inputCode & 1) != 0) {
            if (action == 1) {
                applyLanguage(true);
            }
            // On the title with the about panel open (sub-mode 4), the first soft key does
            // nothing.
            if (action == 4 && state[30] != 4) {
                selectTitleItem();
            }
            if (action == 8) {
                saveScore();
            }
            if (action == 15) {
                activateItem();
            }
            if (action == 9) {
                restartStage();
            }
            if (action == 11) {
                insertHighScore();
            }
            if (action == 12) {
                leaveGameOver();
            }
            // Cleared so that checkFlag answers key queries again from the next tick.
            inputCode = 0;
            return;
        }
        // Second soft key: mostly back or cancel actions, chosen by screen and sub-mode.
        if ((inputCode & 2) != 0) {
            if (action == 1 && state[30] == 1) {
                applyLanguage(false);
            }
            if (action == 4) {
                // step is the title sub-mode: 0 is the press prompt, 1 the main menu, 2 options, 3
                // mode select, 4 the about panel and 5 the popup of text 18, whose confirm ends
                // the game.
                int step = state[30] & 0xff;
                // From the prompt the second key opens popup 5; from the main menu or from popup 5
                // it goes back to the prompt.
                if (step == 0) {
                    setPendingLabels(1);
                    state[30] = 5;
                }
                if (step == 1 || step == 5) {
                    setPendingLabels(2);
                    state[30] = 0;
                }
                // Leaving options applies the sound bit and puts the cursor on item 2 of menu 0,
                // the options entry.
                if (step == 2) {
                    if ((settings[1] & 1) != 0) {
                        sound.enable();
                    } else {
                        sound.disable();
                    }
                    Menu.selection[0] = 2;
                    Menu.current = 0;
                }
                // Leaving mode select returns to main menu item 0.
                if (step == 3) {
                    Menu.selection[0] = 0;
                    Menu.current = 0;
                }
                // Steps 2, 3 and 4 all end in the main menu with label set 3.
                if (step != 0 && step != 1 && step != 5) {
                    setPendingLabels(3);
                    state[30] = 1;
                }
                Menu.selection[1] = Menu.selection[0];
            }
            // On board screens 5..8 and on name entry the second key opens pause screen 15 over
            // them.
            if (action == 5 || action == 6 || action == 7 || action == 8 || action == 11) {
                requestScreen(15);
            }
            // This branch tests the live screen rather than action. On screen 9 the second key
            // settles the game over: name entry 11 when a score ranks, otherwise screen 12.
            if (screen == 9) {
                if (isHighScore()) {
                    requestScreen(11);
                } else {
                    requestScreen(12);
                }
            }
            if (action == 13) {
                leaveHighScores();
            }
            if (action == 14) {
                leaveHelp();
            }
            if (action == 15) {
                // On pause page 1 (options) the second key returns to page 0 with the cursor on
                // item 1; on popup pages 2 and 3 it returns with the cursor kept.
                final byte actionCode = pauseState[0];
                if (actionCode == 1) {
                    if ((settings[1] & 1) != 0) {
                        sound.enable();
                    } else {
                        sound.disable();
                    }
                    Menu.current = 2;
                    Menu.selection[0] = 1;
                }
                if (actionCode != 0) {
                    setPendingLabels(4);
                    pauseState[0] = 0;
                }
                Menu.selection[1] = Menu.selection[0];
            }
        }
        inputCode = 0;
    }

    void applyPendingLabels() {
        // Each code stores its label pair once; setLabels returns -1, so pendingLabels goes idle
        // afterwards.
        final byte action = pendingLabels;
        // Text indexes point into the loaded language's table; code 11 uses a fixed "OK" because
        // selectLabels requests it on the language list, before any table is loaded.
        if (action == 0) {
            pendingLabels = (byte) setLabels("", "");
        }
        if (action == 1) {
            pendingLabels = (byte) setLabels(TextTable.texts[20], TextTable.texts[21]);
        }
        if (action == 2) {
            pendingLabels = (byte) setLabels(TextTable.texts[22], TextTable.texts[28]);
        }
        if (action == 3) {
            pendingLabels = (byte) setLabels(TextTable.texts[22], TextTable.texts[23]);
        }
        if (action == 4) {
            pendingLabels = (byte)setLabels(TextTable.texts[22], "");
        }
        if (action == 5) {
            pendingLabels = (byte) setLabels(TextTable.texts[26], TextTable.texts[27]);
        }
        if (action == 6) {
            pendingLabels = (byte)setLabels("", TextTable.texts[23]);
        }
        if (action == 7) {
            pendingLabels = (byte)setLabels("", TextTable.texts[29]);
        }
        if (action == 8) {
            pendingLabels = (byte) setLabels(TextTable.texts[30], TextTable.texts[29]);
        }
        if (action == 9) {
            pendingLabels = (byte) setLabels(TextTable.texts[22], TextTable.texts[29]);
        }
        if (action == 10) {
            pendingLabels = (byte) setLabels(TextTable.texts[30], "");
        }
        if (action == 11) {
            pendingLabels = (byte) setLabels("OK", "");
        }
    }

    /**
     * Returns -1 on success; if anything throws it returns the current pendingLabels, so the same
     * label set is applied again on the next call.
     */
    private int setLabels(String s, String s2) {
        try {
            if (!s.equals(softKeyLabels[0])) {
            }
            if (!s2.equals(softKeyLabels[1])) {
            }
            softKeyLabels[0] = s;
            softKeyLabels[1] = s2;
            return -1;
        } catch (Exception ignored) {
            return pendingLabels;
        }
    }

    /**
     * Commits requestedScreen. Labels are picked for every change, but the setup below runs only
     * when the high bit is set. Returns from help, from the score list and from the pause menu's
     * resume carry no high bit, so they come back to the old screen without resetting it.
     */
    private void updateScreen() {
        prevScreen = screen;
        screen = (byte) (requestedScreen & 0x7f);
        selectLabels(prevScreen, screen);
        // Bit 7 marks a change requested through requestScreen, which needs the screen's setup.
        if ((requestedScreen & 0x80) != 0) {
            // Screens 14 and 15 keep animTick running.
            if (screen != 15 && screen != 14) {
                animTick = 0;
            }
            // Screen 1 builds the language list from the application properties.
            if (screen == 1) {
                loadLanguages();
            }
            if (screen == 3) {
                // Entering the splash stops the looping tracks, ids 19 and up.
                releaseMusic();
            }
            if (screen == 4) {
                // The title gets new bubbles, sub-mode 0 (the press prompt) and title track 20.
                initBubbles();
                state[30] = 0;
                playMusic(20, true);
            }
            if (screen == 5) {
                // Coming back from pause 15 keeps the stage as it was; any other entry starts the
                // stage from scratch.
                if (prevScreen != 15) {
                    // The piece starts at column 3, near the middle of the 9 columns.
                    state[1] = 3;
                    // Masking with ~0xfb keeps only bit 2, the carried-over continue flag; bit 7
                    // and bit 5 are then set for the start of play.
                    state[12] &= ~0xfb;
                    state[12] |= 0x80;
                    state[12] |= 0x20;
                    state[13] = 0;
                    spawnPiece();
                    // Endless mode starts at level 0 with the 2-byte speed table, scroll 0 and
                    // sprite set 8.
                    if (isEndlessMode()) {
                        state[10] = 0;
                        loadResource("/rankE.bin", rankData);
                        counters[4] = 0;
                        counters[5] = 0;
                        state[27] = 8;
                    } else {
                        // A normal stage starts at getStartLevel. With bit 2 (continuing) only the
                        // target counters[5] is set, so smoothScroll glides on from the previous
                        // level's position.
                        state[10] = (byte) getStartLevel();
                        loadResource("/rank.bin", rankData);
                        if ((state[12] & 4) == 0) {
                            // counters[5] starts 408 units past counters[4]. That is 204 px, two
                            // 102-px strips, and screen 5 lasts until smoothScroll has closed the
                            // gap.
                            counters[4] = (short) (getFirstStrip() * 204);
                            counters[5] = (short) (counters[4] + 408);
                        } else {
                            counters[5] = (short) (getFirstStrip() * 204);
                        }
                        // Sprite set 7 + 2*mode - level, e.g. mode 1 level 5 gives 7 + 2 - 5 = 4.
                        state[27] = (byte) (7 + (state[0] >> 3 & 0x1e) - (state[0] & 0xf));
                    }
                    resetActiveFlags();
                    // Bubbles are kept when arriving from result screen 8, so they carry on
                    // floating from one level into the next.
                    if (prevScreen != 8) {
                        initBubbles();
                    }
                    loadResource("/blockvari.bin", blockData);
                    // -128 marks no ceiling: scrollBoardDown leaves it alone and drawBoard draws
                    // no ceiling rows, since the loop starts below 0.
                    state[17] = -128;
                    loadStageFile(0);
                    clearBoard();
                    counters[7] = 0;
                    counters[6] = 0;
                    counters[8] = 0;
                    state[11] = 0;
                    // Both effect slots are emptied, as are the full-row mask and the row-clear
                    // phase below.
                    for (int i = 1; i >= 0; i--) {
                        bitMasks[4 + i] = 0L;
                    }
                    state[18] = 0;
                    state[19] = 0;
                    state[21] = 0;
                    state[20] = 0;
                    bitMasks[2] = 0L;
                }
                // The stage track restarts only when it is not already loaded, so after a level
                // clear the music carries on.
                playStageMusic(!sound.isLoaded(19 + (state[0] >> 4 & 0xff)));
            }
            if (screen == 6) {
                // Clears the continue bit and restarts the caption counter state[28] that
                // drawFlagWipe and updateStage use.
                state[12] &= ~4;
                state[28] = 0;
                playStageMusic(false);
            }
            if (screen == 7) {
                // Snaps the scroll to its target; bit 3 of state[13] makes updateStage add 1 to
                // counters[7] every other tick from now on.
                counters[4] = counters[5];
                state[13] |= 8;
                playStageMusic(false);
            }
            if (screen == 8) {
                // Loads the table of the level just cleared (low nibble + 1). state[27] ends as
                // the first row whose value exceeds counters[7], or 10 when none does, since
                // tables keep lower values first.
                loadScores(state[0] >> 4 & 0xf, (state[0] & 0xf) + 1);
                state[27] = 10;
                for (int i = 9; i >= 0; i--) {
                    if (((highScores[i * 5 + 3] & 0xff) << 8 | highScores[i * 5 + 4] & 0xff) > counters[7]) {
                        state[27] = (byte) i;
                    }
                }
                // state[28] is how far the list scrolls in drawResultPanel: 21 for rows 0..2, 0
                // for rows 9 and 10, else (9 - row) * 3.
                if (state[27] < 3) {
                    state[28] = 21;
                } else if (state[27] > 8) {
                    state[28] = 0;
                } else {
                    // Row 3 gives 18, row 8 gives 3.
                    state[28] = (byte) ((9 - state[27]) * 3 & 0xff);
                }
                playStageMusic(false);
            }
            if (screen == 9) {
                // Bit 2 of state[13] makes the next row clear restart the chain count.
                state[13] |= 4;
                playStageMusic(false);
            }
            if (screen == 10) {
                playMusic(24, true);
            }
            if (screen == 11) {
                // Name-entry setup: counters[7] cleared, letters state[31..34] set to 0, and
                // state[30] = 1 for the first letter position.
                counters[7] = 0;
                for (int i = 4; i > 0; i--) {
                    state[30 + i] = 0;
                }
                state[30] = 1;
                counters[11] = 0;
                // Scroll step for the list on this screen, raised by scrollScores while a key
                // repeats.
                counters[12] = 5;
                if (isEndlessMode()) {
                    // 360 is ten 36-px endless rows, the height that drawResultScreen lays out.
                    counters[13] = 360;
                    loadScores(3, 0);
                    state[35] = 10;
                    int slot;
                    // Walks up from row 9 while the stored value is below counters[8]. The high
                    // byte is read signed, so an empty 0xFFFF entry reads as -1 and is passed
                    // over.
                    for (slot = 9; slot >= 0 && (highScores[5 * slot + 3] << 8 | highScores[5 * slot + 4] & 0xff) < (counters[8] & 0xffff); slot--) {}
                    // shift lower entries down and insert the new score
                    if (++slot < 10) {
                        for (int row = 8; row >= slot; row--) {
                            for (int col = 4; col >= 0; col--) {
                                highScores[(row + 1) * 5 + col] = highScores[row * 5 + col];
                            }
                        }
                        // A new row gets letters 24, 14 and 20 as a placeholder; insertHighScore
                        // later overwrites them with the entered name.
                        highScores[slot * 5 + 0] = 24;
                        highScores[slot * 5 + 1] = 14;
                        highScores[slot * 5 + 2] = 20;
                        highScores[slot * 5 + 3] = (byte) (counters[8] >> 8 & 0xff);
                        highScores[slot * 5 + 4] = (byte) (counters[8] & 0xff);
                    }
                    // The inserted row, or 10 when none, is kept for the green highlight in
                    // drawResultScreen and for insertHighScore.
                    highScores[50] = (byte) slot;
                } else {
                    // Height of the list: 36 px per finished level, e.g. 3 levels give 108.
                    counters[13] = (short) ((state[0] & 0xf) * 18 << 1);
                    // With bit 2 set a total row is added and table 0 of the mode, the totals
                    // table, is loaded for ranking.
                    if ((state[12] & 4) != 0) {
                        counters[13] += 36;
                        loadScores(state[0] >> 4 & 0xf, 0);
                    }
                    // For each layout below the low-nibble count, state[35 + idx] gets the lowest
                    // row whose score beats the 16-bit value at highScores[50 + 2 * idx], or 10 if
                    // none does.
                    for (int idx = (state[0] & 0xf) - 1; idx >= 0; idx--) {
                        loadScores(state[0] >> 4 & 0xf, idx + 1);
                        state[35 + idx] = 10;
                        for (int rank = 9; rank >= 0; rank--) {
                            if (((highScores[rank * 5 + 3] & 0xff) << 8 | highScores[rank * 5 + 4] & 0xff) > ((highScores[50 + idx * 2] & 0xff) << 8 | highScores[50 + idx * 2 + 1] & 0xff)) {
                                state[35 + idx] = (byte) rank;
                            }
                        }
                    }
                }
                playMusic(23, true);
            }
            if (screen == 12) {
                releaseMusic();
                // Screen 12 plays sound 16 after stopping the tracks.
                sound.play(16, true);
            }
            // Score list: scroll 0, step 5 and a fixed height of 180 px. selection[0] becomes the
            // table set shown, starting with set 0.
            if (screen == 13) {
                counters[11] = 0;
                counters[12] = 5;
                counters[13] = 180;
                releaseMusic();
                Menu.selection[1] = Menu.selection[0];
                Menu.selection[0] = 0;
                loadScores(Menu.selection[0], 0);
            }
            if (screen == 14) {
                // Help scrolls from the top with step 5.
                counters[9] = 0;
                counters[10] = 5;
                releaseMusic();
            }
            if (screen == 15) {
                // Pause page 0, the screen beneath remembered in pauseState[1] for drawing and
                // resuming, and the cursor on item 0 of menu 2.
                pauseState[0] = 0;
                pauseState[1] = prevScreen;
                releaseMusic();
                Menu.selection[1] = Menu.selection[0];
                Menu.selection[0] = 0;
                Menu.current = 2;
            }
        }
        // Images are refreshed after every change, including returns without the high bit.
        loadScreenImages();
        requestedScreen = -1;
    }

    /**
     * Copies the 50-byte table of the given set and level from record 2 into highScores[0..49],
     * leaving the level scores from index 50 on untouched.
     */
    void loadScores(int set, int level) {
        byte[] buf = null;
        buf = readScores(set, level);
        for (int i = 49; i >= 0; i--) {
            highScores[i] = buf[i];
        }
    }

    // the high bit marks a pending screen change
    private void requestScreen(int screen) {
        requestedScreen = (byte)(screen & 0x7f);
        requestedScreen |= (1 << 7);
    }

    /**
     * Allocates every shared array, reads settings, loads all sounds and the data tables. Any
     * exception returns false, after which run destroys the app.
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
            bitMasks[0] = 0;
            bitMasks[1] = 0;

            // Centres the 176x204 area: on a larger display the offsets are positive, on a smaller
            // one negative.
            originX = (short) ((getWidth() - 176) >> 1);
            originY = (short) ((getHeight() - 204) >> 1);
            if (graphics != null) {
                graphics.setClip(originX, originY, 176, 204);
            }

            softKeyLabels = new String[2];
            for (int i = 0; i < 2; i++) {
                softKeyLabels[i] = "";
            }

            // -1 matches no code in applyPendingLabels, so nothing is pending.
            pendingLabels = -1;
            inputCode = 0;
            loadErrors = 0;
            random = new Random();

            settings = new byte[3];
            for (int i = 1; i < 3; i++) {
                settings[i] = 0;
            }
            // 7 is the marker that loadRecordStore expects in byte 0 of record 1; these defaults
            // stay in force when the store is empty.
            settings[0] = 7;
            loadRecordStore();

            sound = new SoundManager();
            // Loop flag and priority per sound id; only ids 19..24 get loop flag 1.
            int[] loops = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1 };
            int[] priorities = { 5, 5, 3, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6 };
            // soundGroups has 25 entries, so both arrays match the 25 values of loops and priorities.
            String[] s = new String[soundGroups.length];
            int[] preload = new int[soundGroups.length];

            for (int i = s.length - 1; i >= 0; i--) {
                // These ids get no file name, so their entries stay null in the list given to
                // load.
                if (i == 4 || i == 5 || i == 11 || i == 12 || i >= 13 && i <= 18 && i != 16) {
                    continue;
                }
                // e.g. id 3 becomes "3.wav" and id 20 becomes "20.mid".
                s[i] = i + (i >= 19 ? ".mid" : ".wav");
                // Ids below 19 and id 24 are marked for preloading.
                if (i < 19 || i == 24) {
                    preload[i] = 1;
                }
            }
            
            sound.load(s, loops, priorities, preload, null);
            int status;
            // Spins until loadNext returns 0; an exception counts as not finished.
            do {
                status = -1;
                try {
                    status = sound.loadNext();
                } catch (Exception ignored) {
                }
            } while (status != 0);

            // Sound bit 0 of settings[1] decides whether the manager starts enabled.
            if ((settings[1] & 1) != 0) {
                sound.enable();
            } else {
                sound.disable();
            }

            // Array sizes match the index ranges used elsewhere, e.g. 246 state bytes cover 30 +
            // 24 * 9 drop offsets, and 378 grid cells are 9 by 42.
            state = new byte[246];
            pieceCells = new byte[72];
            levelBuffer = new byte[128];
            grid = new byte[378];
            rankData = new byte[120];
            blockData = new byte[36];
            pauseState = new byte[2];
            highScores = new byte[74];
            activeMask = new byte[5];
            spriteData = new byte[432];
            stageSprites = new byte[120];

            // spriteKinds and stageSprites are filled by copying; a short file leaves the rest of
            // the array zero.
            loadResource("/fWH.bin", spriteKinds);
            loadResource("/fDat.bin", stageSprites);
            bonusData = new byte[32];

            counters = new short[14];

            nameLetters = new String[44];
            // Name letters are split from a text resource by loadLines.
            loadLines("/abc.txt", nameLetters);

            imagePaths = new String[3];

            // createImage throws when the file cannot be read, which fails the whole of initGame.
            meshImage = Image.createImage("/mesh.png");

            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public void initFont() {
        // MIDP constants: monospace face, plain style, small size.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontMetrics = new byte[3];
        fontMetrics[0] = (byte) font.getBaselinePosition();
        // (16 - baseline) >> 1 centres the font in a 16-pixel line, e.g. baseline 12 gives an
        // offset of 2.
        fontMetrics[1] = (byte)(16 - fontMetrics[0] >> 1);
        fontMetrics[2] = 4;
    }

    // splits the resource into lines at '@' or NUL, skipping CR/LF; stops when the buffer runs out
    void loadLines(String res, String[] array) {
        final byte[] buf = new byte[10240];
        int i = 0;
        // array[0] starts empty so that characters can be appended to it; each separator starts
        // the next entry as "".
        array[0] = "";
        loadResource(res, buf);
        int k = 0;
        try {
            do {
                if (buf[i] != '\r' && buf[i] != '\n') {
                    if (buf[i] == '@' || buf[i] == 0) {
                        // The zero padding after the data keeps starting new entries, so the loop
                        // ends only through the exception caught below: k runs past the array, or
                        // i reaches the end of the buffer.
                        array[++k] = "";
                    } else {
                        // Each byte is decoded on its own with the platform default encoding and
                        // appended.
                        array[k] = array[k] + new String(buf, i, 1);
                    }
                }
            } while (++i >= 0);
        } catch (Exception exception) {
        }
    }

    /**
     * Copies up to 10240 bytes of a resource into data. A missing resource, a read error or a
     * target too short for the bytes read leaves data partly or wholly unchanged without any
     * report.
     */
    void loadResource(String res, byte[] data) {
        int i = 0;
        final byte[] buf = new byte[10240];
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(res);
            // Reads until the end or 10240 bytes.
            for (int n; (n = is.read(buf, i, buf.length - i)) > 0; i += n) {}
            if (is != null) {
                is.close();
            }
            // i is the total read; data receives exactly that many bytes.
            System.arraycopy(buf, 0, data, 0, i);
        } catch (Exception ex) {
        }
    }

    /**
     * Copies the 2-byte row count and up to 42 three-byte rows into data, walking backward through
     * the file from row count - idx - 1 into slot 41. It returns idx advanced by the rows copied;
     * loadStageFile keeps that in counters[0].
     */
    short loadBlock(String path, byte[] data, int idx) {
        final byte[] buf = new byte[3303];
        try {
            loadResource(path, buf);
            data[0] = buf[0];
            data[1] = buf[1];
            for (int i = 41; i >= 0; i--) {
                // e.g. with 76 rows and idx 0, slot 41 gets row 75 and slot 0 row 34, and 42 is
                // returned. A second call with 42 fills slots 41..8 with rows 33..0, zeroes slot 7
                // and returns 76.
                int j = (((data[0] & 0xff) << 8 | data[1] & 0xff) - idx - 1);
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

    /**
     * Expects exactly two records, 1 with 3 settings bytes and 2 with 1705 score bytes. Any other
     * count deletes and recreates the store. A record 1 without marker 7 resets both records, and
     * an empty store gets both default records.
     */
    void loadRecordStore() {
        RecordStore r = null;
        byte[] buffer = null;
        try {
            r = RecordStore.openRecordStore("rd", true);
            int n = r.getNumRecords();
            // A single record, or a count that cannot occur, means the store is inconsistent, so
            // it is rebuilt empty.
            if (n < 0 || n == 1 || n > 2) {
                r.closeRecordStore();
                r = null;
                RecordStore.deleteRecordStore("rd");
                r = RecordStore.openRecordStore("rd", true);
                n = r.getNumRecords();
            }
            if (n == 2) {
                buffer = r.getRecord(1);
                // Byte 0 must be the marker 7; otherwise both records are rewritten with defaults
                // and record 1 is read again.
                if (buffer[0] != 7) {
                    resetSettings(r, false);
                    writeProgressRecord(r, false);
                    buffer = r.getRecord(1);
                }
                for (int i = 2; i >= 0; i--) {
                    // The first three bytes of record 1 replace the default settings.
                    settings[i] = buffer[i];
                }
            } else if (n == 0) {
                // resetSettings with true adds record 1; record 2 is added only when that worked,
                // so the ids come out as 1 and 2.
                resetSettings(r, true);
                System.gc();
                Thread.yield();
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
        }
    }

    /**
     * Returns the whole 1705-byte record 2, rewriting it with defaults first when its marker is
     * not 7. Returns null when the store does not hold two records or cannot be opened.
     */
    byte[] readRecordStore() {
        RecordStore r = null;
        byte[] buffer = null;
        try {
            r = RecordStore.openRecordStore("rd", true);
            if (r.getNumRecords() == 2) {
                buffer = r.getRecord(2);
                if (buffer[0] != 7) {
                    writeProgressRecord(r, false);
                    buffer = r.getRecord(2);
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
        }
        return buffer;
    }

   /**
    * The current screen number, read by nearly every update and draw method; updateScreen is the
    * only method that assigns it.
    */
   public static byte screen;

   // Reads one 50-byte block of the second record; resets that record when its version byte is not 7.
   byte[] readScores(int slot, int idx) {
      RecordStore store = null;
      byte[] data = null;

      try {
         store = RecordStore.openRecordStore("rd", true);
         if (store.getNumRecords() == 2) {
            byte[] raw = store.getRecord(2);
            if (raw[0] == 7) {
               data = new byte[50];
               int k;
               // Set 0 tables start at byte 1, set 1 at 452 and set 2 at 1003, each as consecutive
               // 50-byte tables chosen by idx; set 3 is the one endless table at 1654. e.g. set 1
               // idx 2 starts at 552.
               if (slot == 0) {
                  for(k = 49; k >= 0; --k) {
                     data[k] = raw[1 + idx * 5 * 10 + k];
                  }
               }

               if (slot == 1) {
                  for(k = 49; k >= 0; --k) {
                     data[k] = raw[452 + idx * 5 * 10 + k];
                  }
               }

               if (slot == 2) {
                  for(k = 49; k >= 0; --k) {
                     data[k] = raw[1003 + idx * 5 * 10 + k];
                  }
               }

               if (slot == 3) {
                  for(k = 49; k >= 0; --k) {
                     data[k] = raw[1654 + k];
                  }
               }
            } else {
               // A bad marker rewrites the record with defaults and returns null without copying.
               this.writeProgressRecord(store, false);
            }
         }
      } catch (RecordStoreException e) {
         return data;
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
               ;
            }
         }
      }

      return data;
   }

   /**
    * Writes settings into record 1. The store is opened without create, so nothing is written if
    * it does not exist.
    */
   void saveSettings() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("rd", false);
         this.writeSettings(store, false);
      } catch (RecordStoreException e) {
         return;
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
               ;
            }
         }
      }

   }

   /**
    * flag true appends a new record, as when the store is created; false overwrites record 1.
    */
   void writeSettings(RecordStore store, boolean flag) {
      byte[] data = new byte[3];

      for(int i = 2; i >= 0; --i) {
         data[i] = settings[i];
      }

      try {
         if (flag) {
            store.addRecord(data, 0, 3);
         } else {
            store.setRecord(1, data, 0, 3);
         }
      } catch (RecordStoreException e) {
         ;
      }

   }

   /**
    * Replaces record 2 with data, which is meant to be the full record from readRecordStore after
    * editing.
    */
   void writeScores(byte[] data) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("rd", false);
         store.setRecord(2, data, 0, data.length);
      } catch (RecordStoreException e) {
         return;
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
               ;
            }
         }
      }

   }

   void resetSettings(RecordStore store, boolean flag) {
      settings[0] = 7;
      settings[1] = 0;
      // Bit 2 of settings[1] enables the softkey icon at x 8 in drawSettingIcons, and bit 1 the icon
      // at x 0. By default only bit 2 is set.
      settings[1] = (byte)(settings[1] | 2);
      settings[2] = 0;
      this.writeSettings(store, flag);
   }

   /**
    * Builds a fresh 1705-byte record 2 with marker 7 in byte 0. flag true adds it as a new record,
    * false overwrites record 2.
    */
   void writeProgressRecord(RecordStore store, boolean flag) {
      int i = 1704;

      byte[] data;
      // Bytes 1..1704 become -1 (0xFF), so every name byte reads negative and every score reads
      // 0xFFFF, both shown as empty.
      for(data = new byte[1705]; i > 0; --i) {
         data[i] = -1;
      }

      int n = 9;

      while(true) {
         if (n < 0) {
            data[0] = 7;

            try {
               if (flag) {
                  store.addRecord(data, 0, 1705);
               } else {
                  store.setRecord(2, data, 0, 1705);
               }
            } catch (RecordStoreException e) {
               ;
            }

            return;
         }

         data[1654 + 5 * n + 3] = -1;
         data[1654 + 5 * n + 4] = -1;
         --n;
      }
   }

   /**
    * Fills the borders outside the 176x204 area with absolute coordinates, then restores the clip
    * to the area that all the draw helpers use.
    */
   void clearScreen() {
      int scrW = this.getWidth();
      int scrH = this.getHeight();
      this.graphics.setClip(0, 0, scrW, scrH);
      this.graphics.setColor(1052688);
      this.graphics.fillRect(0, 0, scrW, originY);
      this.graphics.setColor(1052688);
      this.graphics.fillRect(0, originY, originX, 204);
      this.graphics.fillRect(originX + 176, originY, scrW - (originX + 176), 204);
      this.graphics.setColor(1052688);
      this.graphics.fillRect(0, originY + 204, scrW, scrH - 204 - originY);
      this.graphics.setClip(originX, originY, 176, 204);
      // The board screens paint the whole play area themselves, so only other screens get it
      // cleared.
      if (screen != 5 && screen != 6 && screen != 7 && screen != 8 && screen != 9) {
         this.graphics.setColor(1052688);
         this.fillBox(0, 0, 176, 204);
      }

   }

   /**
    * Draws the current screen in layers: background, then board or lists, then overlays, then
    * setting icons. The board screens 5..9 and overlay screens 14 and 15 return early after their
    * own icons.
    */
   void drawScreen() {
      this.clearScreen();
      if (screen == 4) {
         this.drawTitleBackground();
         this.drawTitle();
      }

      if (screen == 10) {
         this.drawColorBars();
         this.drawTitleBackground();
      }

      if (screen == 5 || screen == 6 || screen == 7 || screen == 8 || screen == 9) {
         this.drawBoard();
         if (screen == 6) {
            this.drawFlagWipe();
         }

         if (screen == 7 && state[28] != 0) {
            this.drawFlagWipe();
         }

         if (screen == 8) {
            this.drawResultPanel();
         }

         if (screen == 9) {
            this.drawLevelEnd();
         }

         this.drawSettingIcons(false);
         return;
      }

      // pauseState[1] holds the screen that the overlay covers, and that screen is drawn first.
      if (screen == 15) {
         // full is false when the pause menu covers a game screen; that screen's board and
         // overlays are then redrawn under the menu, and the second cursor set is used.
         boolean full = this.isPlayHidden();
         if (full) {
            if (pauseState[1] == 10) {
               this.drawColorBars();
               this.drawTitleBackground();
            } else {
               this.drawResultScreen();
            }
         } else {
            this.drawBoard();
            if (pauseState[1] == 6) {
               this.drawFlagWipe();
            }

            if (pauseState[1] == 7 && state[28] != 0) {
               this.drawFlagWipe();
            }

            if (pauseState[1] == 8) {
               this.drawResultPanel();
            }

            if (pauseState[1] == 9) {
               this.drawLevelEnd();
            }
         }

         this.drawCurrentPage(full);
         this.drawSettingIcons(full);
         return;
      }

      if (screen == 11) {
         this.drawResultScreen();
      }

      if (screen == 12) {
         // Screen 12 shows only image 1 centred, 16 px tall at y 94.
         int w = images[1].getWidth();
         this.drawTile(1, 176 - w >> 1, 94, 0, 0, w, 16);
      }

      if (screen == 13) {
         this.drawScoreList();
      }

      if (screen == 14) {
         boolean full = this.isPlayHidden();
         this.drawHelp(full);
         this.drawSettingIcons(full);
         return;
      }

      // Sub-mode 0 of screen 1 is the language list; any other value shows text 1 centred, the
      // question answered through applyLanguage.
      if (screen == 1) {
         if (state[30] == 0) {
            // The splash is shown only while loadProgress is above 0; otherwise the language list
            // is drawn.
            if (loadProgress > 0) {
               this.paintSplash();
            } else {
               this.drawMenu(true);
            }

            return;
         }

         this.graphics.setColor(16711422);
         this.drawText(176 - font.stringWidth(TextTable.texts[1]) >> 1, 94, TextTable.texts[1]);
         return;
      }

      if (screen == 3) {
         this.graphics.setColor(255, 255, 255);
         this.fillBox(0, 92, 176, 19);
         this.drawTile(1, 35, 94, 0, 0, 115, 15);
      } else {
         // Every screen that reaches this point except screen 3 gets the setting icons.
         this.drawSettingIcons(true);
      }

   }

   boolean isPlayHidden() {
      // Under overlay 15, or under settings reached from it, false means a game screen lies
      // beneath and must be redrawn first. Screens 10 and 11 underneath hide the play as well.
      if (screen == 15 && pauseState[1] != 11 && pauseState[1] != 10) {
         return false;
      } else if (screen == 14 && (prevScreen == 15 || prevScreen < 0 && requestedScreen == 15) && pauseState[1] != 11 && pauseState[1] != 10) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * full picks icon tiles from the top-left of image 0, otherwise from column 56. The icon at x 8
    * follows bit 1 of settings[1], the bit vibrate also checks, and the one at x 0 follows sound
    * bit 0.
    */
   void drawSettingIcons(boolean full) {
      int firstX;
      int secondY;
      int secondX;
      int firstY;
      if (full) {
         firstX = 0;
         secondY = 0;
         secondX = 0;
         firstY = 8;
      } else {
         secondX = 56;
         secondY = 32;
         firstX = 56;
         firstY = 40;
      }

      if ((settings[1] & 2) != 0) {
         this.drawTile(0, 8, 0, firstX, firstY, 8, 8);
      }

      if ((settings[1] & 1) != 0) {
         this.drawTile(0, 0, 0, secondX, secondY, 8, 8);
      }

   }

   /**
    * Lays out the current Menu as a centred panel. Items wider than 136 px are split at their last
    * space onto two lines. The panel is the widest line plus 40 wide and 18 px tall per item (16
    * more per wrapped item), with 20 more for a title. The row at Menu.selection[1] gets the
    * highlight colour and a cursor tile 14 px to its left.
    */
   void drawMenu(boolean full) {
      int numItems = Menu.items[Menu.current].length;
      boolean hasTitle = Menu.titles[Menu.current] != null;
      int numLines = 0;

      // The first pass only counts lines, so the lines array can be sized before the split strings
      // are stored.
      for(int i = 0; i < numItems; ++i) {
         if (font.stringWidth(Menu.items[Menu.current][i]) > 136) {
            ++numLines;
         }

         ++numLines;
      }

      if (hasTitle) {
         if (font.stringWidth(Menu.titles[Menu.current]) > 136) {
            ++numLines;
         }

         ++numLines;
      }

      String[] lines = new String[numLines];
      boolean[] wrapped = new boolean[numItems];

      for(int i = numItems - 1; i >= 0; --i) {
         wrapped[i] = false;
      }

      int panelW = 0;
      int idx = 0;

      for(int item = 0; item < numItems; ++item) {
         lines[idx] = Menu.items[Menu.current][item];
         if (font.stringWidth(lines[idx]) > 136) {
            wrapped[item] = true;
            int sp = this.lastSpace(lines[idx]);
            lines[idx + 1] = lines[idx].substring(sp + 1, lines[idx].length());
            lines[idx] = lines[idx].substring(0, sp);
            // A lone "?" left on the second line is joined to the word before it, so the question
            // mark never stands by itself.
            if (lines[idx + 1].equals("?")) {
               sp = this.lastSpace(lines[idx]);
               lines[idx + 1] = lines[idx].substring(sp + 1, lines[idx].length()) + " ?";
               lines[idx] = lines[idx].substring(0, sp);
            }

            int lw = font.stringWidth(lines[idx + 1]);
            if (lw >= panelW) {
               panelW = lw;
            }

            ++idx;
         }

         int ll = font.stringWidth(lines[idx]);
         if (ll >= panelW) {
            panelW = ll;
         }

         ++idx;
      }

      int panelH = 6;
      String[] titleLines = new String[2];
      if (hasTitle) {
         titleLines[0] = Menu.titles[Menu.current];
         titleLines[1] = null;
         panelH += 20;
         if (font.stringWidth(titleLines[0]) > 136) {
            int sp = this.lastSpace(titleLines[0]);
            titleLines[1] = titleLines[0].substring(sp + 1, titleLines[0].length());
            titleLines[0] = titleLines[0].substring(0, sp);
            int tw = font.stringWidth(titleLines[1]);
            // Title lines only widen the panel when they are wider than the item width plus the
            // 40-px margin added below.
            if (tw >= panelW + 40) {
               panelW = tw;
            }

            panelH += 16;
         }

         int tw = font.stringWidth(titleLines[0]);
         if (tw >= panelW + 40) {
            panelW = tw;
         }
      }

      for(int item = 0; item < numItems; ++item) {
         panelH += 18;
         if (wrapped[item]) {
            panelH += 16;
         }
      }

      // e.g. a titled menu of 5 unwrapped items is 6 + 20 + 5 * 18 - 2 = 114 px tall.
      panelH -= 2;
      panelW += 40;
      if (panelH < 0) {
         return;
      }

      int left = 176 - panelW >> 1;
      int top = 204 - panelH >> 1;
      // Clipping to the panel keeps long text inside it; the full clip is restored at the end.
      this.graphics.setClip(originX + left, originY + top, panelW, panelH);
      if (hasTitle) {
         // Only titled menus get the panel background and frame.
         this.drawPanel(left, top, panelW, panelH);
      }

      top += 3;
      if (hasTitle) {
         this.graphics.setColor(16711422);
         int tw = font.stringWidth(titleLines[0]);
         if (titleLines[1] != null) {
            int tw1 = font.stringWidth(titleLines[1]);
            if (tw < tw1) {
               tw = tw1;
            }
         }

         int tx = 176 - tw >> 1;
         this.drawText(tx, top, titleLines[0]);
         if (titleLines[1] != null) {
            top += 16;
            this.drawText(tx, top, titleLines[1]);
         }

         top += 20;
      }

      short cursorU;
      short cursorV;
      if (full) {
         cursorU = frameOffsets[0];
         cursorV = frameOffsets[1];
      } else {
         cursorU = frameOffsets[8];
         cursorV = frameOffsets[9];
      }

      left += 22;
      idx = 0;

      for(int item = 0; item < numItems; ++item) {
         this.graphics.setColor(16711422);
         if (item == Menu.selection[1]) {
            this.graphics.setColor(16711680);
            if (wrapped[item]) {
               // A wrapped item puts the cursor 8 px lower, between its two lines.
               this.drawTile(0, left - 14, top + 8 + fontMetrics[2], cursorU, cursorV, 8, 8);
            } else {
               this.drawTile(0, left - 14, top + fontMetrics[2], cursorU, cursorV, 8, 8);
            }
         }

         this.drawText(left, top, lines[idx]);
         ++idx;
         if (wrapped[item]) {
            top += 16;
            this.drawText(left, top, lines[idx]);
            ++idx;
         }

         top += 18;
      }

      this.graphics.setClip(originX, originY, 176, 204);
   }

   // Index of the last space before the final character, or -1 when there is none.
   int lastSpace(String text) {
      // Starting at length - 2 skips the final character, so a trailing space never leaves an
      // empty second line.
      int space = text.length() - 2;

      while(true) {
         if (space < 0 || text.substring(space, space + 1).equals(" ")) {
            return space;
         }

         --space;
      }
   }

   /**
    * Per-tick logic for the current screen; run calls it only on ticks without a soft-key code.
    */
   void update() {
      if (screen == 4) {
         this.updateTitle();
      }

      if (screen == 5 || screen == 6 || screen == 7) {
         // Board screens 5..7 ease the background toward its target, then run the piece and board
         // step.
         this.smoothScroll();
         this.updateFrame();
         return;
      }

      if (screen == 8) {
         this.updateStageClear();
         this.updateBubbles();
         return;
      }

      if (screen == 9) {
         this.smoothScroll();
         this.updateTimers();
         this.updateRetryPrompt();
         return;
      }

      if (screen == 10) {
         this.updateEnding();
      }

      if (screen == 11) {
         this.updateNameEntry();
      }

      if (screen == 12) {
         // Index 17 is the fire key in checkFlag's mapping.
         if (this.isJustPressed(17)) {
            // Confirming on the splash is ignored for the first 20 frames, and both the sound and
            // leaveGameOver check this.
            if (animTick > 20) {
               this.sound.play(3, true);
            }

            this.leaveGameOver();
         }

         return;
      }

      if (screen == 13) {
         this.handleScoresInput();
      }

      if (screen == 14) {
         this.scrollHelp();
      }

      if (screen == 15) {
         this.updatePage();
         return;
      }

      if (screen == 1) {
         this.updateLanguageMenu();
      }

      // The splash can be skipped with fire after 20 ticks; updateStage moves on by itself after
      // 50.
      if (screen == 3 && animTick - 20 >= 0 && this.isJustPressed(17)) {
         state[30] = 0;
         this.requestScreen(4);
      }

   }

   /**
    * Ignored until animTick passes 20; both fire on screen 12 and the first soft key end up here.
    */
   void leaveGameOver() {
      if (animTick > 20) {
         this.requestScreen(3);
      }

   }

   /**
    * Loads name into slot idx unless the slot already holds tag level. A failure counts in
    * loadErrors and returns false, so the callers' && chains stop loading the rest of that
    * screen's images.
    */
   boolean loadImage(int idx, int level, String name) {
      if (imageIds[idx] != (byte)(level & 255)) {
         try {
            images[idx] = Image.createImage(name);
            imageIds[idx] = (byte)(level & 255);
         } catch (Exception e) {
            ++loadErrors;
            return false;
         }
      }

      return true;
   }

   void releaseImage(int idx, int level) {
      // A slot is cleared only when it does not already hold the tag the coming screen wants, so
      // shared images survive screen changes.
      if (imageIds[idx] != (byte)(level & 255)) {
         try {
            images[idx] = null;
            imageIds[idx] = -1;
         } catch (Exception e) {
            ;
         }
      }

   }

   void releaseImagesFrom(int from) {
      for(int i = from; i < 8; ++i) {
         images[i] = null;
         imageIds[i] = -1;
      }

   }

   /**
    * Keeps slots 1..4 only if they hold background strips level..level+3 (tags 1 + level..4 +
    * level); it stops early once any load has failed.
    */
   void releaseBackground(int level) {
      for(int i = 0; i < 4 && loadErrors == 0; ++i) {
         this.releaseImage(i + 1, 1 + level + i);
      }

   }

   /**
    * Runs before loading: each slot whose tag differs from what the new screen needs is freed, so
    * memory is released before new images are created. More than two failed loads free every slot
    * and reset the count.
    */
   void releaseUnusedImages() {
      if (loadErrors > 2) {
         this.releaseImagesFrom(0);
         loadErrors = 0;
      } else {
         if (screen == 3) {
            this.releaseImage(0, 45);
            this.releaseImage(1, 47);
            this.releaseImagesFrom(2);
         } else if (screen == 4) {
            this.releaseImage(0, 45);
            this.releaseImage(1, 49);
            this.releaseImage(2, 50);
            this.releaseImage(3, 51);
            this.releaseImage(4, 52);
            this.releaseImagesFrom(5);
         } else if (screen == 5 || screen == 6 || screen == 7 || screen == 9) {
            this.releaseImage(0, 0);
            this.releaseBackground(this.getFirstStrip());
            this.releaseImage(5, 46);
            this.releaseImage(6, 31);
            this.releaseImage(7, 32 + this.getSpriteSheet());
         } else if (screen == 8) {
            this.releaseImage(0, 0);
            this.releaseBackground(this.getFirstStrip());
            this.releaseImage(5, 46);
            this.releaseImage(6, 31);
            this.releaseImagesFrom(7);
         } else if (screen == 10) {
            this.releaseImage(0, 45);
            this.releaseImage(1, 27);
            this.releaseImage(2, 28);
            this.releaseImage(3, 29);
            this.releaseImagesFrom(4);
         } else if (screen == 11) {
            this.releaseImage(0, 45);
            this.releaseImage(1, 48);
            this.releaseImage(2, 30);
            this.releaseImagesFrom(3);
         } else if (screen == 12) {
            this.releaseImage(0, 45);
            this.releaseImage(1, 44);
            this.releaseImage(2, 30);
            this.releaseImagesFrom(3);
         } else if (screen == 1 || screen == 13) {
            this.releaseImage(0, 45);
            this.releaseImagesFrom(1);
         }

      }
   }

   /**
    * Loads four background strips pos..pos+3 into slots 1..4, e.g. pos 6 loads "/b06.png" to
    * "/b09.png" with tags 7..10.
    */
   boolean loadBackground(int pos) {
      for(int i = 0; i < 4 && loadErrors == 0; ++i) {
         this.loadImage(1 + i, 1 + (pos + i), "/b" + this.formatIndex(pos + i) + ".png");
      }

      if (loadErrors == 0) {
         return true;
      } else {
         return false;
      }
   }

   void loadScreenImages() {
      // Overlay screens 14 and 15 keep whatever images the screen beneath them loaded.
      if (screen == 15 || screen == 14) {
         return;
      }

      this.releaseUnusedImages();
      System.gc();
      // While loadErrors stays nonzero, run calls this every tick in place of the game logic.
      if (screen == 3) {
         if (this.loadImage(0, 45, "/ma.png")) {
            this.loadImage(1, 47, "/namco.png");
         }
      } else if (screen == 4) {
         if (this.loadImage(0, 45, "/ma.png") && this.loadImage(1, 49, "/t0.png") && this.loadImage(2, 50, "/t1.png") && this.loadImage(3, 51, "/t2.png")) {
            this.loadImage(4, 52, "/tl.png");
         }
      } else if (screen == 5 || screen == 6 || screen == 7 || screen == 9) {
         // getSpriteSheet picks both the file "/fsNN.png" and its tag 32 + n in slot 7.
         int n = this.getSpriteSheet();
         if (this.loadImage(0, 0, "/b.png") && this.loadBackground(this.getFirstStrip()) && this.loadImage(5, 46, "/n.png") && this.loadImage(6, 31, imagePaths[2])) {
            this.loadImage(7, 32 + n, "/fs" + this.formatIndex(n) + ".png");
         }
      } else if (screen == 8) {
         if (this.loadImage(0, 0, "/b.png") && this.loadBackground(this.getFirstStrip()) && this.loadImage(5, 46, "/n.png")) {
            this.loadImage(6, 31, imagePaths[2]);
         }
      } else if (screen == 10) {
         // The middle ending image is chosen by language number settings[2].
         if (this.loadImage(0, 45, "/ma.png") && this.loadImage(1, 27, "/e0.png") && this.loadImage(2, 28, "/e1_" + settings[2] + ".png")) {
            this.loadImage(3, 29, "/e2.png");
         }
      } else if (screen == 11) {
         if (this.loadImage(0, 45, "/ma.png") && this.loadImage(1, 48, imagePaths[0])) {
            this.loadImage(2, 30, "/f.png");
         }
      } else if (screen == 12) {
         if (this.loadImage(0, 45, "/ma.png") && this.loadImage(1, 44, imagePaths[1])) {
            this.loadImage(2, 30, "/f.png");
         }
      } else if (screen == 1 || screen == 13) {
         this.loadImage(0, 45, "/ma.png");
      }

   }

   /**
    * Stacks images 1..3 at y 0, 68 and 136 across the full width.
    */
   void drawTitleBackground() {
      for(int pass = 0; pass < 3; ++pass) {
         this.drawTile(1 + pass, 0, pass * 68, 0, 0, 176, images[1 + pass].getHeight());
      }

   }

   /**
    * Draws the title art from image 4 in six pieces, then the layer for sub-mode state[30].
    */
   void drawTitle() {
      String cright = "©2000-2007 " + app.getAppProperty("MIDlet-Vendor");
      this.drawTile(4, 15, 10, 0, 0, 146, 56);
      this.drawTile(4, 51, 66, 36, 56, 112, 32);
      this.drawTile(4, 51, 98, 4, 56, 32, 5);
      this.drawTile(4, 28, 159, 32, 88, 80, 8);
      this.drawTile(4, 116, 159, 112, 88, 32, 8);
      this.drawTile(4, 35, 169, 32, 96, 116, 16);
      byte mode = state[30];
      if (mode == 0) {
         // The prompt shows for 28 ticks and hides for 4 in every 32.
         if ((animTick & 31) < 28) {
            this.graphics.setColor(16711422);
            this.drawText(176 - font.stringWidth(TextTable.texts[2]) >> 1, 128, TextTable.texts[2]);
         }
      }

      if (mode == 1 || mode == 3) {
         this.drawMenu(true);
      }

      if (mode == 2) {
         this.drawOptionsMenu(true);
      }

      if (mode == 4) {
         String[] mes = new String[]{TextTable.texts[31], app.getAppProperty("MIDlet-Name"), TextTable.texts[32] + " " + app.getAppProperty("MIDlet-Version"), cright};
         int mw = font.stringWidth(mes[3]);

         for(int i = 2; i >= 0; --i) {
            int mw0 = font.stringWidth(mes[i]);
            if (mw < mw0) {
               mw = mw0;
            }
         }

         // The panel is the widest line plus 26 wide, and 74 px tall for four 18-px lines.
         mw += 26;
         int mh = 74;
         int mx = 176 - mw >> 1;
         int my = 204 - mh >> 1;
         this.drawPanel(mx, my, mw, mh);
         this.graphics.setColor(16711422);

         for(int i = 3; i >= 0; --i) {
            this.drawText(176 - font.stringWidth(mes[i]) >> 1, my + 2 + 18 * i, mes[i]);
         }
      }

      if (mode == 5) {
         this.drawPopupText(TextTable.texts[18]);
      }

      this.graphics.setClip(originX, originY, 176, 204);
   }

   /**
    * Fire confirms, with sound 2 in mode select and 3 elsewhere. Up and down move with wraparound
    * in menus 1 and 3, and in options the keys go to handleOptionsInput.
    */
   void updateTitle() {
      if (this.isJustPressed(17)) {
         if (state[30] == 3) {
            this.sound.play(2, true);
         } else {
            this.sound.play(3, true);
         }

         this.selectTitleItem();
      } else {
         if (state[30] == 1 || state[30] == 3) {
            if (this.isJustPressed(15)) {
               this.sound.play(4, true);
               --Menu.selection[0];
               if (Menu.selection[0] < 0) {
                  Menu.selection[0] = (byte)(Menu.items[Menu.current].length - 1);
               }
            } else if (this.isJustPressed(16)) {
               this.sound.play(4, true);
               ++Menu.selection[0];
               if (Menu.selection[0] - Menu.items[Menu.current].length >= 0) {
                  Menu.selection[0] = 0;
               }
            }

            Menu.selection[1] = Menu.selection[0];
         }

         if (state[30] == 2) {
            this.handleOptionsInput();
         }

      }
   }

   /**
    * Acts on sub-mode state[30] and cursor selection[0]; handleInput calls it for the first soft
    * key as well.
    */
   void selectTitleItem() {
      byte m = state[30];
      if (m == 0) {
         this.setPendingLabels(3);
         state[30] = 1;
         Menu.current = 0;
         Menu.selection[0] = 0;
      }

      if (m == 1) {
         // Main menu: 0 opens mode select, 1 the score list (13), 2 options, 3 help (14), 4 the
         // about panel, and 5 opens a Popup.
         byte i = Menu.selection[0];
         if (i == 0) {
            Menu.current = 1;
            Menu.selection[0] = 0;
            state[30] = 3;
         }

         if (i == 1) {
            this.requestScreen(13);
         }

         if (i == 2) {
            Menu.current = 3;
            Menu.selection[0] = 0;
            state[30] = 2;
            this.setPendingLabels(5);
         }

         if (i == 3) {
            this.requestScreen(14);
         }

         if (i == 4) {
            this.setPendingLabels(6);
            state[30] = 4;
         }

         if (i == 5) {
            // Opens a Popup with the current language code and repaints the canvas afterward.
            new Popup(app, -6, -7, 8, 2, 10, 5, 10, strings.languageCode()).show(this);
            this.repaint();
         }
      }

      if (m == 2) {
         this.setPendingLabels(3);
         state[30] = 1;
         Menu.current = 0;
         Menu.selection[0] = 2;
      }

      if (m == 3) {
         // Starts a run: the high nibble is the chosen mode 0..3 and the level nibble 0. Clearing
         // state[12] drops the continue bit, and highScores[50..51] = 0xFFFF leaves the first
         // level score empty.
         state[0] = (byte)((Menu.selection[0] & 3) << 4);
         state[12] = 0;
         highScores[50] = -1;
         highScores[51] = -1;
         this.requestScreen(5);
      }

      if (m == 4) {
         this.setPendingLabels(3);
         state[30] = 1;
         Menu.selection[0] = 4;
      }

      if (m == 5) {
         // The popup's confirm saves settings and sets finished, which ends run's loop.
         this.saveSettings();
         finished = true;
      }

      Menu.selection[1] = Menu.selection[0];
   }

    /**
     * Draws text in a centred panel 26 px wider than its longest line and 22 px tall, or 38 px
     * tall with two lines.
     */
    void drawPopupText(String text) {
        String[] lines = new String[2];
        lines[0] = text;
        lines[1] = null;
        int width = 0;
        int height = 22;
        // Text wider than 150 px is split at lastSpace. The character at the split index goes
        // on neither line, and the second line adds 16 px of height.
        if (font.stringWidth(lines[0]) > 150) {
            int split = lastSpace(lines[0]);
            lines[1] = lines[0].substring(split + 1, lines[0].length());
            lines[0] = lines[0].substring(0, split);
            if (lines[1].equals("?")) {
                // keep a lone question mark together with the last word
                int split2 = lastSpace(lines[0]);
                lines[1] =
                    new StringBuffer()
                        .append(lines[0].substring(split2 + 1, lines[0].length()))
                        .append(" ?")
                        .toString();
                lines[0] = lines[0].substring(0, split2);
            }

            int lineWidth = font.stringWidth(lines[1]);
            if (lineWidth >= width) {
                width = lineWidth;
            }

            height += 16;
        }

        int lineWidth = font.stringWidth(lines[0]);
        if (lineWidth >= width) {
            width = lineWidth;
        }

        width += 26;
        int top = (204 - height) >> 1;
        int left = (176 - width) >> 1;
        drawPanel(left, top, width, height);
        left += 13;
        graphics.setColor(16711422);
        drawText(left, top + 3, lines[0]);
        if (lines[1] != null) {
            drawText(left, top + 3 + 16, lines[1]);
        }
    }

    /**
     * Fills and then outlines the box, both in area coordinates.
     */
    void drawPanel(int x, int y, int width, int height) {
        graphics.setColor(1052688);
        fillBox(x, y, width, height);
        graphics.setColor(16711422);
        drawFrame(x, y, width, height);
    }

    /**
     * Two-column options panel: item names on the left, on/off words (texts 24 and 25) on the
     * right. A cursor arrow sits before the selected name and a direction arrow beside the
     * selected row's value. full picks the frameOffsets set as in drawMenu.
     */
    void drawOptionsMenu(boolean full) {
        int frameIndex = full ? 0 : 8;
        int rows = Menu.items[Menu.current].length + 1;
        int valueWidth = font.stringWidth(TextTable.texts[24]);
        int otherWidth = font.stringWidth(TextTable.texts[25]);
        if (valueWidth < otherWidth) {
            valueWidth = otherWidth;
        }

        // Title row plus one 18-px row per item, e.g. two items give 7 + 54 - 2 + 3 = 62.
        int boxHeight = 7 + 18 * rows - 2 + 3;
        // Widest item, plus the widest on/off word, plus margins for the cursor and arrows.
        int boxWidth = Menu.maxItemWidth(font) - 18 + valueWidth + 28 + 8;
        int x = (176 - boxWidth) >> 1;
        int y = (204 - boxHeight) >> 1;
        graphics.setClip(originX + x, originY + y, boxWidth, boxHeight);
        drawPanel(x, y, boxWidth, boxHeight);
        graphics.setColor(16711422);
        y += 3;
        drawText((176 - font.stringWidth(Menu.titles[Menu.current])) >> 1,
                 y, Menu.titles[Menu.current]);
        y += 20;
        x += 8;
        short srcX = frameOffsets[frameIndex];
        short srcY = frameOffsets[frameIndex + 1];
        // Cursor tile for the selected row, 18 px per row below the title.
        drawTile(0, x, y + 18 * Menu.selection[1] + fontMetrics[2],
                        srcX, srcY, 8, 8);
        x += 14;

        for (int item = Menu.items[Menu.current].length - 1; item >= 0; --item) {
            graphics.setColor(16711422);
            if (item == Menu.selection[1]) {
                graphics.setColor(16711680);
            }

            drawText(x, y + 18 * item, Menu.items[Menu.current][item]);
        }

        // valueX is the left edge of the right-hand column that shows entries 24 and 25. Row 0
        // follows bit 1 of settings[1] and row 1 follows bit 2.
        int valueX = ((176 - boxWidth) >> 1) + boxWidth - (valueWidth + 28 + 8);
        graphics.setColor(16711680);
        // In the selected row the arrow shows which way the value can go: when off it is drawn
        // right of the word, when on left of it. The other row is drawn without an arrow.
        if (Menu.selection[1] == 0) {
            if ((settings[1] & 1) == 0) {
                drawTile(0, valueX + 18 + valueWidth, y + fontMetrics[2],
                                srcX + 2, srcY, 6, 8);
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(TextTable.texts[25])) >> 1), y,
                         TextTable.texts[25]);
            } else {
                short altSrcX = frameOffsets[frameIndex + 2];
                short altSrcY = frameOffsets[frameIndex + 3];
                drawTile(0, valueX + 4, y + fontMetrics[2], altSrcX, altSrcY, 6, 8);
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(TextTable.texts[24])) >> 1), y,
                         TextTable.texts[24]);
            }

            graphics.setColor(16711422);
            if ((settings[1] & 2) == 0) {
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(TextTable.texts[25])) >> 1),
                         y + 18, TextTable.texts[25]);
            } else {
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(TextTable.texts[24])) >> 1),
                         y + 18, TextTable.texts[24]);
            }
        } else {
            if ((settings[1] & 2) == 0) {
                drawTile(0, valueX + 18 + valueWidth, y + 18 + fontMetrics[2],
                                srcX + 2, srcY, 6, 8);
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(TextTable.texts[25])) >> 1),
                         y + 18, TextTable.texts[25]);
            } else {
                short altSrcX = frameOffsets[frameIndex + 2];
                short altSrcY = frameOffsets[frameIndex + 3];
                drawTile(0, valueX + 4, y + 18 + fontMetrics[2], altSrcX, altSrcY, 6, 8);
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(TextTable.texts[24])) >> 1),
                         y + 18, TextTable.texts[24]);
            }

            graphics.setColor(16711422);
            if ((settings[1] & 1) == 0) {
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(TextTable.texts[25])) >> 1),
                         y, TextTable.texts[25]);
            } else {
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(TextTable.texts[24])) >> 1),
                         y, TextTable.texts[24]);
            }
        }

        graphics.setClip(originX, originY, 176, 204);
    }

    void handleOptionsInput() {
        if (isJustPressed(15) || isJustPressed(16)) {
            sound.play(4, true);
            // Keys 15 and 16 both toggle the cursor between the two rows, and selection[1] mirrors
            // selection[0].
            Menu.selection[0] ^= 1;
            Menu.selection[1] = Menu.selection[0];
        } else if (isJustPressed(13)) {
            if (Menu.selection[0] == 0) {
                // Clearing bit 1 calls disable without playing the click. Setting it plays the
                // click first and then calls enable.
                if ((settings[1] & 1) != 0) {
                    settings[1] = (byte) (settings[1] & ~1);
                    sound.disable();
                }
            } else if ((settings[1] & 2) != 0) {
                sound.play(4, true);
                settings[1] = (byte) (settings[1] & ~2);
            }
        } else if (isJustPressed(14)) {
            if (Menu.selection[0] == 0) {
                if ((settings[1] & 1) == 0) {
                    sound.play(4, true);
                    settings[1] = (byte) (settings[1] | 1);
                    sound.enable();
                }
            } else if ((settings[1] & 2) == 0) {
                sound.play(4, true);
                settings[1] = (byte) (settings[1] | 2);
            }
        }
    }

    /**
     * Draws the playfield in layers: background, sprites, bubbles, mesh column, guide lines,
     * digits, grid cells, piece, ceiling rows, chain badge and effects. The stage-end animation,
     * state[18] 8 to 10, is drawn last.
     */
    void drawBoard() {
        int viewHeight = 204;
        drawScrollingBoard();
        // Sprites are drawn and advanced only while a sprite set is active and result screen 8 is
        // not showing, either directly or under pause.
        if (state[27] >= 0 && screen != 8
            && (screen != 15 || pauseState[1] != 8)) {
            updateSprites();
        }

        drawBubbles();
        graphics.setColor(1052688);
        int tileHeight = meshImage.getHeight();
        int sliceHeight;

        // The mesh image is tiled down the 72 px playfield at x 52. For example, with a tile
        // height of 64 the slices start at 0, 64, 128 and 192 with heights 64, 64, 64 and 12.
        for (int sliceY = 0; sliceY < viewHeight; sliceY += sliceHeight) {
            sliceHeight = viewHeight - sliceY;
            if (sliceHeight > tileHeight) {
                sliceHeight = tileHeight;
            }

            drawImageRegion(meshImage, 52, sliceY, 0, 0, 72, sliceHeight);
        }

        graphics.setColor(2068287);
        // Guide lines mark the edges of the 3-wide piece, e.g. state[1] = 3 puts them at x 76 and
        // 99.
        drawLineAt(52 + state[1] * 8, 0, 52 + state[1] * 8, viewHeight);
        drawLineAt(52 + (state[1] + 3) * 8 - 1, 0, 52 + (state[1] + 3) * 8 - 1, viewHeight);
        graphics.setColor(16711680);
        // Border lines at x 51 and 124 frame the 72-pixel column that starts at x 52.
        drawLineAt(51, 0, 51, viewHeight);
        drawLineAt(124, 0, 124, viewHeight);
        int shake = 0;
        // During state[18] 8, even frames lift the board 6 px for a shake; the sprites and bubbles
        // use the same test.
        if (state[18] == 8 && (frameCounter & 1) == 0) {
            shake -= 6;
        }

        drawLineAt(51, 168 + shake, 124, 168 + shake);
        int scoreValue = counters[7] & '\uffff';
        int scoreOffset = 20;

        // scoreOffset grows 8 px per digit past two, e.g. 1234 gives 36, so drawCounter's right
        // edge moves out as the value grows.
        for (; scoreValue >= 100; scoreValue /= 10) {
            scoreOffset += 8;
        }

        drawTile(5, 4, 167 + shake, 74, 0, 8, 8);
        drawCounter(counters[7] & '\uffff', 4 + scoreOffset, 177 + shake);
        if (!isEndlessMode()) {
            // Normal stages show level / level count at x 132..164, e.g. "3", a separator tile and
            // "8"; a tens digit is drawn only when it is nonzero.
            int level = (state[0] & 15) + 1;
            int tens = level / 10 % 10;
            if (tens > 0) {
                // Digit d comes from x d%10*8, y 80 + d/10*8 of image 5, so 0..9 sit in one row.
                drawTile(5, 132, 177 + shake, 0 + tens % 10 * 8, 80 + tens / 10 * 8, 8, 8);
            }

            int ones = level % 10;
            if (ones >= 0) {
                drawTile(5, 140, 177 + shake, 0 + ones % 10 * 8, 80 + ones / 10 * 8, 8, 8);
            }

            drawTile(5, 148, 177 + shake, 80, 80, 8, 8);
            int delay = getStageCount();
            int delayTens = delay / 10 % 10;
            if (delayTens > 0) {
                drawTile(5, 156, 177 + shake, 0 + delayTens % 10 * 8, 80 + delayTens / 10 * 8, 8, 8);
            }

            int delayOnes = delay % 10;
            if (delayOnes >= 0) {
                drawTile(5, 164, 177 + shake, 0 + delayOnes % 10 * 8, 80 + delayOnes / 10 * 8, 8, 8);
            }
        } else {
            // Endless mode shows the line count right-aligned at x 172 instead.
            drawCounterRight(counters[8] & '\uffff', 172, 177 + shake);
        }

        // Link bits are rebuilt every frame from the current cells before they are drawn.
        markConnections(grid, 9);
        markConnections(pieceCells, 3);

        // The grid is 9 columns by 42 rows (378 cells). The high nibble holds the shape, bit 3
        // marks a cell whose drop offset is in state[30 + cell], and the low 3 bits select the
        // sprite row. Value 4 instead cycles through four frames with animTick.
        for (int cell = 377; cell >= 0; --cell) {
            if (grid[cell] != 0) {
                int shape = (grid[cell] & 240) >> 4;
                int drop = 0;
                if ((grid[cell] & 8) != 0) {
                    drop = state[30 + cell] & 255;
                }

                if ((grid[cell] & 7) == 4) {
                    drawTile(0, 52 + cell % 9 * 8, cell / 9 * 8 - drop + shake,
                                    (4 + shape % 4) * 8, (shape / 4 + animTick % 4) * 8 + 96, 8, 8);
                } else {
                    drawTile(0, 52 + cell % 9 * 8, cell / 9 * 8 - drop + shake,
                                    shape % 4 * 8, shape / 4 * 8 + (grid[cell] & 7) * 4 * 8, 8, 8);
                }
            }
        }

        for (int cell = 71; cell >= 0; --cell) {
            if (pieceCells[cell] != 0) {
                int shape = (pieceCells[cell] & 240) >> 4;
                byte squash = 0;
                // squash, from state[7..9], shrinks a lane's top cell by 2 px per step and pushes
                // it down, the animation started by tryShiftPiece.
                if (cell == state[2] * 3) {
                    squash = state[7];
                }

                if (cell == state[3] * 3 + 1) {
                    squash = state[8];
                }

                if (cell == state[4] * 3 + 2) {
                    squash = state[9];
                }

                // x follows the lane and state[1]; y adds counters[3], the piece's pixel offset
                // from its rows.
                drawTile(0, 52 + (cell % 3 + state[1]) * 8,
                                cell / 3 * 8 + 2 * squash + counters[3] + shake,
                                shape % 4 * 8, shape / 4 * 8 + 32, 8,
                                8 - 2 * squash);
            }
        }

        int stripe = 3;

        // Rows state[17]..0 are the ceiling, drawn from its lowest row up with stripe rows 3, 2,
        // 1, 0, 1, 0, and so on. At -128 the loop does not run.
        for (int row = state[17]; row >= 0; --row) {
            drawTile(0, 52, row * 8 + shake, 0, stripe * 8, 72, 8);
            if (--stripe < 0) {
                stripe = 1;
            }
        }

        if (state[21] != 0) {
            // For example, state[20] = 9 gives rank 7 and badgeY 58 - 35 = 23, which draws one full
            // row of five stars and then 7 % 5 + 1 = 3 stars centred at x (52 - 30) >> 1 = 11.
            int rank = state[20] - 2;
            // rank is the chain count state[20] minus 2; nothing is drawn for the first two clears
            // of a chain.
            if (rank >= 0) {
                // The badge rises 5 px per rank but stays at y 6 or below.
                int badgeY = 58 - rank * 5;
                if (badgeY < 6) {
                    badgeY = 6;
                }

                drawTile(5, 2, badgeY, 0, 68, 21, 6);
                int starsY = drawChainBadge(rank, badgeY);
                if (rank > 14) {
                    rank = 14;
                }

                // state[22] counts 0..5, so (x % 6) >> 1 gives star frames at source x 32, 42 and
                // 52.
                int starSrcX = 32 + (state[22] % 6 >> 1) * 10;
                int starX = 1;
                if (rank > 9) {
                    for (int star = 0; star < 5; ++star) {
                        drawTile(0, starX + 10 * star, starsY + 10,
                                        starSrcX, 86, 10, 10);
                    }
                }

                if (rank > 4) {
                    for (int star = 0; star < 5; ++star) {
                        drawTile(0, starX + 10 * star, starsY + 0,
                                        starSrcX, 86, 10, 10);
                    }
                }

                int lastRowX = (52 - (10 + 10 * (rank % 5))) >> 1;

                for (int star = 0; star < rank % 5 + 1; ++star) {
                    drawTile(0, lastRowX + 10 * star,
                                    starsY + 10 * (rank / 5), starSrcX, 86, 10, 10);
                }
            }
        }

        drawEffects();
        if (state[24] < 0) {
            return;
        }

        // lineY is the middle of row state[24], the row of the special clear.
        int lineY = state[24] * 8 + 4 + 0;
        if (state[18] == 8) {
            // State 8: at tick 16 a single line, afterwards bands spread up and down from it at
            // 204/32 px per tick.
            if (animTick == 16) {
                graphics.setColor(16711422);
                drawLineAt(0, lineY, 176, lineY);
            }

            if (animTick > 16) {
                graphics.setColor(16711422);
                // e.g. animTick 24 puts the lower band 8 * 204 / 32 = 51 px below the line.
                int lowerY = lineY + (animTick - 16) * 204 / 32;
                fillBox(0, lineY, 176, lowerY - lineY);
                fillBox(0, lowerY + 6, 240, 2);
                drawLineAt(0, lowerY + 21, 240, lowerY + 21);
                int upperY = lineY - (animTick - 16) * 204 / 32;
                fillBox(0, upperY, 176, lineY - upperY);
                fillBox(0, upperY - 8, 240, 2);
                drawLineAt(0, upperY - 22, 240, upperY - 22);
            }
        }

        // State 9 fills the whole area.
        if (state[18] == 9) {
            graphics.setColor(16711422);
            fillBox(0, 0, 176, 204);
        }

        // State 10: the filled area opens outward from lineY at 204/16 px per tick, uncovering the
        // board from the line.
        if (state[18] == 10) {
            graphics.setColor(16711422);
            int lowerY = lineY + animTick * 204 / 16;
            if (lowerY - 22 < 204) {
                drawLineAt(0, lowerY - 22, 176, lowerY - 22);
            }

            if (lowerY - 8 < 204) {
                fillBox(0, lowerY - 8, 176, 2);
            }

            if (lowerY < 204) {
                fillBox(0, lowerY, 176, 204 - lowerY);
            }

            int upperY = lineY - animTick * 204 / 16;
            if (upperY + 21 > 0) {
                drawLineAt(0, upperY + 21, 176, upperY + 21);
            }

            if (upperY + 6 > 0) {
                fillBox(0, upperY + 6, 176, 2);
            }

            if (upperY > 0) {
                fillBox(0, 0, 176, upperY);
            }
        }
    }

    // Draws a value with one decimal place, right-aligned at the given x
    void drawCounter(int value, int right, int y) {
        int digit = value / 10000 % 10;
        if (digit > 0) {
            drawTile(5, right - 44, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        digit = value / 1000 % 10;
        if (digit > 0 || value >= 10000) {
            drawTile(5, right - 36, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        digit = value / 100 % 10;
        if (digit > 0 || value >= 1000) {
            drawTile(5, right - 28, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        digit = value / 10 % 10;
        if (digit >= 0) {
            drawTile(5, right - 20, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        drawTile(5, right - 12, y + 5, 80, 73, 3, 3);
        digit = value % 10;
        drawTile(5, right - 8, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
    }

    // Draws an integer right-aligned at the given x
    void drawCounterRight(int value, int right, int y) {
        int digit = value / 10000 % 10;
        if (digit > 0) {
            drawTile(5, right - 40, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        digit = value / 1000 % 10;
        if (digit > 0 || value >= 10000) {
            drawTile(5, right - 32, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        digit = value / 100 % 10;
        if (digit > 0 || value >= 1000) {
            drawTile(5, right - 24, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        digit = value / 10 % 10;
        if (digit > 0 || value >= 100) {
            drawTile(5, right - 16, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        digit = value % 10;
        if (digit >= 0) {
            drawTile(5, right - 8, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }
    }

    /**
     * Draws the full-row blink and up to two queued burst effects. For the bursts, originX and
     * originY are moved to the burst centre so that negating coordinates mirrors the shapes; both
     * are restored at the end.
     */
    void drawEffects() {
        short savedX = originX;
        short savedY = originY;
        int rowY = 0;
        // Highlight the rows flagged in the row mask
        if (state[18] == 4 || state[18] == 7) {
            for (int row = 0; row < 24; row++) {
                // bitMasks[2] holds one bit per row for rows 0..23. When state[24] is above 0,
                // only the first flagged row is highlighted.
                if ((bitMasks[2] >> row & 1L) != 0L) {
                    for (int part = 2; part >= 0; part--) {
                        // Three 24-px pieces cover the 72-px column, and the source row alternates
                        // every frame.
                        drawTile(0, 52 + part * 24, rowY, 32, 32 + (frameCounter & 1) * 8, 24, 8);
                    }

                    if (state[24] > 0) {
                        break;
                    }
                }

                rowY += 8;
            }
        }

        graphics.setColor(16711422);
        originX = (short) (savedX + 88);
        for (int slot = 1; slot >= 0; slot--) {
            if ((state[26] & 1 << slot) != 0) {
                // Each bitMasks[4 + slot] packs a kind in bits 16-23, a row in bits 8-15 and a
                // countdown in bits 0-7. Kind 4 draws nothing, kind 5 draws vertically and every
                // other kind draws horizontally.
                int kind = (int) (bitMasks[4 + slot] >> 16 & 0xffL);
                if (kind != 4) {
                    int horizontal = kind != 5 ? 1 : 0;
                    originY = (short) (savedY + 0 + 4 + (int) (bitMasks[4 + slot] >> 8 & 0xffL) * 8);
                    // queueEffect starts the countdown at 16, so progress begins at -1, is clamped
                    // to 0, and rises by one per tick as updateTimers counts down.
                    int progress = 15 - ((int) bitMasks[4 + slot] & 0xff);
                    if (progress < 0) {
                        progress = 0;
                    }

                    // e.g. progress 3 reads dirTable[6] = 0 and [7] = 1, giving a line from x 0 to
                    // 11 and its mirror.
                    int dirIndex = progress << 1;
                    if (dirTable[dirIndex] >= 0) {
                        int x1;
                        int x2;
                        int y2;
                        int y1;
                        if (horizontal != 0) {
                            x1 = dirTable[dirIndex] * 88 >> 3;
                            x2 = dirTable[dirIndex + 1] * 88 >> 3;
                            y2 = 0;
                            y1 = 0;
                        } else {
                            x2 = 0;
                            x1 = 0;
                            y1 = dirTable[dirIndex] * 204 >> 3;
                            y2 = dirTable[dirIndex + 1] * 204 >> 3;
                        }

                        drawLineAt(x1, y1, x2, y2);
                        // mirror the line on the other side of the centre
                        if (horizontal != 0) {
                            x1 = -x1;
                            x2 = -x2;
                        } else {
                            y1 = -y1;
                            y2 = -y2;
                        }

                        drawLineAt(x1, y1, x2, y2);
                    }

                    // The 20x20 flash tile is drawn only for the first six progress steps.
                    if (progress <= 5) {
                        drawTile(5, -10, -10, 54, 0, 20, 20);
                    }

                    // step runs 0..12 and moves each sprite linearly from start to end, e.g.
                    // horizontal step 6 gives px = (6*81 + 6*4) / 12 = 42.
                    int step = progress - 3;
                    if (step >= 0) {
                        int transform;
                        int srcX;
                        int startX;
                        int endX;
                        int startY;
                        int endY;
                        if (horizontal != 0) {
                            transform = (frameCounter & 1) == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR_ROT180;
                            srcX = 21;
                            startX = 4;
                            endX = 81;
                            startY = -6;
                            endY = -18;
                        } else {
                            transform = (frameCounter & 1) == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
                            srcX = 57;
                            startX = -6;
                            endX = -18;
                            startY = 8;
                            endY = -199;
                        }

                        int px = (step * endX + (12 - step) * startX) / 12;
                        int py = (step * endY + (12 - step) * startY) / 12;
                        drawSprite(5, px - 6, py - 6, srcX, 68, 12, 12, transform);
                        if (horizontal == 0) {
                            srcX -= 24;
                        }

                        // The same sprite is drawn in all four quadrants by flipping the signs of
                        // px and py.
                        drawSprite(5, px - 6, -py - 6, srcX, 68, 12, 12, transform);
                        srcX += 24;
                        drawSprite(5, -px - 6, py - 6, srcX, 68, 12, 12, transform);
                        if (horizontal == 0) {
                            srcX -= 24;
                        }

                        drawSprite(5, -px - 6, -py - 6, srcX, 68, 12, 12, transform);
                        int transform2;
                        int startX2;
                        int endX2;
                        int startY2;
                        int endY2;
                        if (horizontal != 0) {
                            transform2 = transform == Sprite.TRANS_NONE ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
                            srcX -= 24;
                            startX2 = 6;
                            endX2 = 82;
                            startY2 = -4;
                            endY2 = -6;
                        } else {
                            transform2 = transform == Sprite.TRANS_NONE ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                            srcX += 24;
                            startX2 = -4;
                            endX2 = -6;
                            startY2 = 6;
                            endY2 = -198;
                        }

                        int px2 = (step * endX2 + (12 - step) * startX2) / 12;
                        int py2 = (step * endY2 + (12 - step) * startY2) / 12;
                        drawSprite(5, px2 - 6, py2 - 6, srcX, 68, 12, 12, transform2);
                        if (horizontal == 0) {
                            srcX -= 24;
                        }

                        drawSprite(5, px2 - 6, -py2 - 6, srcX, 68, 12, 12, transform2);
                        srcX += 24;
                        drawSprite(5, -px2 - 6, py2 - 6, srcX, 68, 12, 12, transform2);
                        if (horizontal == 0) {
                            srcX -= 24;
                        }

                        drawSprite(5, -px2 - 6, -py2 - 6, srcX, 68, 12, 12, transform2);
                    }
                }
            }
        }

        originX = savedX;
        originY = savedY;
    }

    // Draws the badge for the given rank and returns the y below it
    int drawChainBadge(int rank, int y) {
        y += 8;
        if (rank < 2) {
            drawTile(5, 20, y, 0 + rank * 12, 0, 12, 17);
            return y + 17 + 2;
        }

        if (rank < 4) {
            drawTile(5, 18, y, 24 + (rank - 2) * 15, 0, 15, 20);
            return y + 20 + 2;
        }

        if (rank < 9) {
            if (rank != 8) {
                drawTile(5, 18, y, 0 + (rank - 4) * 16, 20, 16, 22);
            } else {
                drawTile(5, 14, y, 64, 20, 24, 22);
            }

            return y + 22 + 2;
        }

        if (rank == 9) {
            drawTile(5, 13, y, 0, 42, 25, 26);
            return y + 26 + 2;
        }

        if (rank < 12) {
            drawTile(5, 10, y, 25 + (rank - 9) * 17, 42, 31, 26);
            return y + 26 + 2;
        }

        return y;
    }

	/**
	 * Read from an application property in run; on the listed screens only every frameDivisor-th
	 * tick is drawn.
	 */
	public static byte   frameDivisor    = 1;
	/**
	 * Levels per mode: 8 for mode 0, 10 for mode 1, 12 for modes 2 and 3.
	 */
	int getStageCount(){ int kind=(state[0]>>4)&0xf; if(kind==1) return 10; if(kind==0) return 8; return 12; }
	/**
	 * Two digits, e.g. 7 gives "07"; values over 99 give three digits.
	 */
	String formatIndex(int value){ return new StringBuffer().append(Integer.toString(value/10)).append(Integer.toString(value%10)).toString(); }
	/**
	 * Endless mode uses sheet 3, otherwise 4 - 2*mode + level, e.g. mode 1 level 5 gives 7.
	 */
	int getSpriteSheet(){ if(isEndlessMode()) return 3; return 4-((state[0]>>3)&0x1e)+(state[0]&0xf); }
	/**
	 * Background strips count down two per level, e.g. mode 0 level 0 gives (8 - 0)*2 - 2 = 14 and
	 * level 7 gives 0. With continue bit 2 set, the previous level's strip is used, where the
	 * scroll starts.
	 */
	int getFirstStrip(){ if((state[12]&4)==0) return((getStageCount()-(state[0]&0xf))<<1)-2; return((getStageCount()-((state[0]&0xf)-1))<<1)-2; }
	/**
	 * counters use 204 units per 102-px strip, so the pixel scroll is half of the committed
	 * position counters[4] plus the easing delta counters[6].
	 */
	int scrollPosition(){ return(counters[4]+counters[6])>>1; }
	/**
	 * Endless mode has no background image. Otherwise scroll / 102 picks the slot of the top
	 * strip, e.g. a start at 2856 units gives 1428 px, strip 14, and with first strip 14 slot 1 at
	 * offset 0.
	 */
	void drawScrollingBoard(){ if(isEndlessMode()){
			graphics.setColor(0x101010);
			fillBox(0,0,176,204);
			return;
		}
		int scroll=scrollPosition();
		// The same even-frame 6-px shake as drawBoard, applied to the background.
		if(state[18]==8&&(frameCounter&1)==0) scroll+=6;
		int column=scroll/102-getFirstStrip()+1;
		int offset=scroll%102;
		if(column<=0) column=1;
		if(offset<0) offset=0;
		if(offset==0){
			drawTile(column,0,0,0,0,176,102);
			drawTile(column+1,0,102,0,0,176,102);
		} else {
			drawTile(column,0,0,0,offset,176,102-offset);
			drawTile(column+1,0,102-offset,0,0,176,102);
			if(column-3<0) drawTile(column+2,0,(102-offset)+102,0,0,176,offset);
		}
	}

	// Sets the neighbour link bits (0x10 left, 0x20 right, 0x40 up, 0x80 down) between equal cells
	void markConnections(byte[] cells,int width){ int row; int col;
		// Link bits are cleared in the first 24 rows before they are rebuilt.
		for(row=23;row>=0;row--) for(col=width-1;col>=0;col--) cells[row*width+col]&=~0xf0;
		// A row holding any cell equal to 4 turns every nonempty cell in that row into 4.
		for(row=0;row<24;row++){ for(col=0;col<width&&cells[row*width+col]!=4;col++){}
			if(col!=width){
				for(int k=0;k<width;k++)
					if((cells[row*width+k]&7)!=0){ cells[row*width+k]&=~7; cells[row*width+k]=4; }
			}
		}
		for(row=0;row<24;row++)
			for(col=0;col<width;col++)
				if((cells[row*width+col]&7)==0){}
				else {
					// Horizontal links need equal low bits and neither cell flagged with bit 3; a
					// vertical link also needs bit 2 clear in the upper cell.
					if(col<width-1&&(cells[row*width+col+1]&7)==(cells[row*width+col]&7)&&(cells[row*width+col+1]&8)==0&&(cells[row*width+col]&8)==0){
						cells[row*width+col]|=0x20; cells[row*width+col+1]|=0x10;
					}
					if(row<23&&(cells[row*width+col]&4)==0&&(cells[(row+1)*width+col]&7)==(cells[row*width+col]&7)){
						cells[row*width+col]|=0x80; cells[(row+1)*width+col]|=0x40;
					}
				}
	}
	/**
	 * One board tick: clears bits 1 and 0 of state[12], moves the piece by keys, applies gravity
	 * unless bit 5 holds the piece, scrolls the board while nothing else is running, places a
	 * resting piece, then runs the row clear and timers.
	 */
	void updateFrame(){
		state[12]&=~2;
		state[12]&=~1;
		processKeys();
		if((state[12]&0x20)==0){
			// state[29] holds gravity back for 4 ticks after spawnPiece.
			if(state[29]==0) applyGravity();
			if(state[29]!=0) state[29]--;
		}
		// Scrolling needs a free move this tick (bit 1 clear) and bits 6 and 4 clear; startBlink
		// sets bit 4.
		if((state[12]&2)==0&&(state[12]&0x40)==0&&(state[12]&0x10)==0){
			scrollBoardDown(updateLockTimer());
			// While bit 7 is set and the stack depth state[15] passes getTargetHeight, one landing
			// is counted and bit 7 cleared; on screens 5 and 6 bit 6 then stops further scrolling.
			if((state[12]&0x80)!=0&&state[15]>getTargetHeight()){ state[12]&=~0x80; onPieceLanded();
				if(screen==5||screen==6) state[12]|=0x40;
			}
		}
		// Bit 0 means the piece cannot move at all. state[6] counts resting ticks against the
		// level's limits; up jumps it to min + max + 1 to place at once.
		if((state[12]&1)!=0){
			int minRow=5;
			int maxRow=8;
			if(!isEndlessMode()){ minRow=(rankData[state[10]*3+2]>>4)&0xf; maxRow=rankData[state[10]*3+2]&0xf; }
			// e.g. in endless mode, with limits 5 and 8, up sets the count to 14.
			if(isJustPressed(15)||isRepeating(15)) state[6]=(byte)(minRow+maxRow+1);
			if((state[6]&0xff)>minRow){
				// Past the first limit, left and right moves lock (bit 3) and sound 6 plays once.
				if((state[12]&8)==0){ state[12]|=8; sound.play(6,true); }
				if((state[6]&0xff)>maxRow&&state[7]==0&&state[8]==0&&state[9]==0){ sound.play(7,true);
					// shift converts the piece's pixel offset into rows, so each piece cell is
					// written into the grid as value 3 at its current row.
					int shift=counters[3]/8;
					for(int row=23;row>=0;row--){
						if(shift+row>=0)
							for(int col=2;col>=0;col--)
								if(pieceCells[row*3+col]!=0) grid[(shift+row)*9+(state[1]+col)]=3;
					}
					// state[15] becomes one past the deepest nonempty row at or below its old
					// value.
					int lastRow=state[15]-1;
					for(int row=state[15];row<24;row++){ for(int col=8;col>=0;col--) if(grid[row*9+col]!=0){ lastRow=row; break; } }
					state[15]=(byte)(lastRow+1);
					spawnPiece();
				}
			}
			state[6]++;
		} else {
			state[6]=0;
		}
		// update calls this for screens 5..7, so the row clear runs only on screen 7.
		if(screen != 5 && screen != 6) updateRowClear();
		updateTimers();
		// The endless level follows counters[7] through updateLevel.
		if(isEndlessMode()) updateLevel();
	}
	/**
	 * Sprites move while the stage-end phase is below 9; bubbles always move, and effect
	 * countdowns tick.
	 */
	void updateTimers(){
		if(state[18]<9) updateMotion();
		updateBubbles();
		for(int i=1;i>=0;i--){
			if((state[26]&(1<<i))!=0){
				// The low byte of bitMasks[4+i] is a countdown. The flag bit is dropped when it
				// goes below 0.
				int count=(int)(bitMasks[4+i]&0xffl);
				count--;
				bitMasks[4+i]&=~0xffl;
				if(count<0) state[26]&=~(1<<i);
				else bitMasks[4+i]|=(count&0xffl);
			}
		}
	}
	/**
	 * Endless mode: 10 below level 20, 11 below 40, then 12; normal stages use 10 + mode.
	 */
	int getTargetHeight(){
		if(isEndlessMode()){
			if(state[10]-20<0) return 10;
			if(state[10]-40<0) return 11;
			return 12;
		}
		return(byte)(10+(state[0]>>4));
	}
	/**
	 * Eases counters[6] across the gap between counters[4] and counters[5]. The speed state[11]
	 * rises by 1 (up to 59) while less than half the gap is covered and falls afterward. On
	 * reaching or passing the target the position is committed and both values reset.
	 */
	void smoothScroll(){
		if(counters[5] != counters[4]){
			int distance=counters[4] - counters[5];
			if(distance<0) distance *= -1;
			int limit = counters[6]<<1;
			if(limit<0) limit *= -1;
			// distance is the whole gap and limit twice the distance covered, so the switch from
			// speeding up to slowing happens at the midpoint.
			if(distance>limit){
				if(state[11]<59) state[11]++;
			} else { if(state[11]>1) state[11]--; }
			if(counters[4]-counters[5]<0){
				counters[6]+=state[11];
				if(counters[5]>counters[4]+counters[6]) return;
			} else { counters[6]-=state[11]; if(counters[5]<counters[4]+counters[6]) return; }
			counters[4]=counters[5]; counters[6]=0; state[11]=0;
		}
	}
	/**
	 * Picks one of the 12 nibbles of a 6-byte set: odd picks take the low nibble, even the high.
	 */
	byte getPieceType(){
		int slot=randomBelow(12);
		if(!isEndlessMode()){
			int kind=(state[0]>>4)&0xf;
			// Mode 2's last level, level index 11, draws from set 3 instead of set 2.
			if(kind==2&&(state[0]&0xf)==11) kind=3;
			if((slot&1)!=0) return(byte)(blockData[kind*6+slot/2]&0xf);
			return(byte)((blockData[kind*6+slot/2]>>4)&0xf);
		}
		// Endless sets by level: 2 below 12, 4 for 12..16, 2 for 17 and 18, 4 for 19..32, then 5.
		int kind=5;
		if(state[10]<33){
			kind=4;
			if(state[10]<19) kind=2;
			if(state[10]<17) kind=4;
			if(state[10]<12) kind=2;
		}
		if((slot&1)!=0) return(byte)(blockData[kind*6+slot/2]&0xf);
		return(byte)((blockData[kind*6+slot/2]>>4)&0xf);
	}
	/**
	 * Left and right move the piece only when up is neither just pressed nor held and bit 3 has
	 * not locked moves.
	 */
	void processKeys(){
		if(!isJustPressed(15)&&isNotHeld(15)&&(state[12]&8)==0){
			if(isJustPressed(13)||isRepeating(13)){ if(canMoveLeft()) state[1]--; }
			else if(isJustPressed(14)||isRepeating(14)){ if(canMoveRight()) state[1]++; }
		}
		// The number-key columns, checkFlag indexes 2..4, extend lanes only on screen 7.
		if(screen!=7) return;
		boolean moved=false;
		// The special piece uses only the middle lane, so any of the three columns extends it.
		if(isSpecialPiece()){
			if(isJustPressed(2)||isRepeating(2)||isJustPressed(3)||isRepeating(3)||isJustPressed(4)||isRepeating(4)) moved=tryShiftPiece(1);
		} else {
			if(isJustPressed(2)||isRepeating(2)) moved=tryShiftPiece(0);
			if(isJustPressed(3)||isRepeating(3)) moved=tryShiftPiece(1);
			if(isJustPressed(4)||isRepeating(4)) moved=tryShiftPiece(2);
		}
		if(moved) sound.play(5,true);
	}
	/**
	 * Grows a lane upward by one cell when its squash timer is idle and the cell above lies inside
	 * the board, below the ceiling and empty. The new top copies the old top's low bits, and the
	 * squash starts at 2.
	 */
	boolean tryShiftPiece(int lane){
		if(state[7+lane]==0){
			// The row just above the lane's top, allowing for the piece's pixel offset.
			int row=((state[2+lane]-1)*8+counters[3])/8;
			if(row>0&&row>state[17]&&grid[row*9+(state[1]+lane)]==0&&(grid[row*9+(state[1]+lane)]&8)==0){
				state[2+lane]--;
				pieceCells[state[2+lane]*3+lane]=(byte)(pieceCells[(state[2+lane]+1)*3+lane]&7);
				state[7+lane]=2;
				return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * For each row holding piece cells, checks the column left of its leftmost cell both at the
	 * row's pixel top and 4 px lower, because the piece can sit between grid rows.
	 */
	boolean canMoveLeft(){
		for(int row=0;row<24;row++){
			int col; for(col=0;col<3&&pieceCells[row*3+col]==0;col++){}
			if(col!=3){
				int pos=row*8+counters[3];
				if(pos>=0){ if(state[1]+col-1<0) return false; if(grid[pos/8*9+state[1]+col-1]!=0) return false; if(grid[((pos+4)/8*9)+state[1]+col-1]!=0) return false; }
			}
		}
		return true;
	}
	/**
	 * Mirror of canMoveLeft, testing right of each row's rightmost cell against column 8.
	 */
	boolean canMoveRight(){
		for(int row=0;row<24;row++){
			int col; for(col=2;col>=0&&pieceCells[row*3+col]==0;col--){}
			if(col>=0){
				int pos=row*8+counters[3];
				if(pos>=0){ if(state[1]+col+1>8) return false; if(grid[pos/8*9+state[1]+col+1]!=0) return false; if(grid[((pos+4)/8*9)+state[1]+col+1]!=0) return false; }
			}
		}
		return true;
	}
	/**
	 * Offsets into the normal speed table: 0 for mode 0, 8 for mode 1 and 18 for mode 2, e.g. mode
	 * 1 level 3 gives 11.
	 */
	int getStartLevel(){
		int kind=(state[0]>>4)&0xf;
		int offset=0;
		if(kind==1) offset=8;
		if(kind==2) offset=18;
		return offset+(state[0]&0xf);
	}
	/**
	 * Empties pieceCells, resets the fall counters, picks a random type and writes its pattern
	 * into rows 22..23. Bit 5 and state[29] = 4 hold gravity briefly, bit 3 and the squash timers
	 * are cleared, and each lane's top row goes into state[2..4], or 24 when the lane is empty.
	 */
	void spawnPiece(){
		for(int i=71;i>=0;i--) pieceCells[i]=0;
		state[6]=0;
		counters[2]=0;
		counters[3]=0;
		state[12]|=0x20;
		state[29]=4;
		state[5]=getPieceType();
		state[12]&=~8;
		for(int lane=2;lane>=0;lane--) state[7+lane]=0;
		int base=71;
		for(int bit=5;bit>=0;bit--) pieceCells[base-bit]=(byte)((pieceShapes[state[5]]>>bit)&1);
		// The special piece is exempt from the column clamp, so its middle lane can still reach
		// columns 0 and 8.
		if(!isSpecialPiece()){ if(state[1]==-1) state[1]=0; if(state[1]>6) state[1]=6; }
		for(int lane=2;lane>=0;lane--){ state[2+lane]=24; for(int row=0;row<24;row++){ if((pieceCells[row*3+lane]&7)!=0){ state[2+lane]=(byte)row; break; } } }
		resetDropTimer();
	}
	boolean isSpecialPiece(){
		if(state[5]==12) return true;
		return false;
	}
	/**
	 * Mode 3 in the high nibble of state[0] is endless mode.
	 */
	boolean isEndlessMode(){
		if(((state[0]>>4)&0xf)==3) return true;
		return false;
	}
	/**
	 * Empties all 378 cells and sets the stack depth to 0.
	 */
	void clearBoard(){
		for(int i=377;i>=0;i--) grid[i]=0;
		state[15]=0;
	}
	/**
	 * Moves the first 24 rows down by rows, which is 0 or 1 from updateLockTimer, dropping
	 * whatever passes row 23. The new top rows are filled from levelBuffer slot counters[1].
	 */
	void scrollBoardDown(int rows){
		for(int row=23;row>=0;row--){
			if(row+rows<24) for(int col=0;col<9;col++) grid[(row+rows)*9+col]=grid[row*9+col];
		}
		// The stack depth grows with the scroll but is held at 24.
		state[15]+=(byte)rows;
		if(state[15]>24) state[15]=24;
		// An active ceiling moves down with the board; -128 (no ceiling) stays as it is.
		if((state[17]&0xff)!=128) state[17]+=(byte)rows;
		// unpack new top rows from the stage data, 2 bits per cell
		for(int row=rows-1;row>=0&&counters[1]>=0;row--){
			// Cells are packed 2 bits each, high bits first, e.g. a byte of binary 01101100 gives
			// cells 1, 2, 3 and 0.
			grid[row*9+0]=(byte)((levelBuffer[2+counters[1]*3]>>6)&3);
			grid[row*9+1]=(byte)((levelBuffer[2+counters[1]*3]>>4)&3);
			grid[row*9+2]=(byte)((levelBuffer[2+counters[1]*3]>>2)&3);
			grid[row*9+3]=(byte)(levelBuffer[2+counters[1]*3]&3);
			grid[row*9+4]=(byte)((levelBuffer[2+counters[1]*3+1]>>6)&3);
			grid[row*9+5]=(byte)((levelBuffer[2+counters[1]*3+1]>>4)&3);
			grid[row*9+6]=(byte)((levelBuffer[2+counters[1]*3+1]>>2)&3);
			grid[row*9+7]=(byte)(levelBuffer[2+counters[1]*3+1]&3);
			grid[row*9+8]=(byte)((levelBuffer[2+counters[1]*3+2]>>6)&3);
			// Value 3 from the file is stored as 4, the value markConnections spreads across its
			// row.
			for(int col=0;col<9;col++) if(grid[row*9+col]==3) grid[row*9+col]=4;
			// Slots are used from 41 down; below 0 the next block of the file is loaded.
			counters[1]--;
			if(counters[1]<0){
				// Once the row count is used up, normal stages stop feeding rows, while endless
				// mode wraps back to file 0.
				if(counters[0]>=readStageRowCount()){ if(!isEndlessMode()) return; counters[0]=0; }
				loadStageFile(counters[0]);
			}
		}
	}
	/**
	 * Loads the block of stage file "/sMN.bin", M and N the mode and level in hex (e.g. mode 1
	 * level 10 gives "/s1a.bin"), starting at file row index. counters[1] = 41 points at the last
	 * slot.
	 */
	void loadStageFile(int index){
		for(int i=127; i>=0; i--) levelBuffer[i]=0;
		counters[0]=loadBlock(new StringBuffer().append("/s").append(Integer.toHexString(state[0]>>4)).append(Integer.toHexString(state[0]&0xf)).append(".bin").toString(), levelBuffer, index);
		counters[1]=24+17;
		// Once the file is used up, the ceiling is placed above the board, e.g. index 42 in a
		// 76-row file gives -35, and scrollBoardDown brings it down one row per scroll.
		if (counters[0] >= readStageRowCount()) state[17]=(byte)(index - counters[0] - 1);
	}
	/**
	 * True when every used lane has an empty cell just above its top and that cell lies below the
	 * ceiling.
	 */
	boolean canDropPiece(){
		int lane=2;
		int minLane=0;
		if(isSpecialPiece()){ lane=1; minLane=1; }
		for(;lane>=minLane;lane--){
			if((state[2+lane]*8+counters[3]-1)/8<=state[17]) return false;
			if(grid[(state[2+lane]*8+counters[3]-1)/8*9+(state[1]+lane)]!=0) return false;
		}
		return true;
	}
	/**
	 * Counts state[16] down while the piece can still move up. When it goes below 0 a landing is
	 * counted and 1 is returned, so the board scrolls one row. When the piece is blocked, bit 7
	 * and the landing count are cleared.
	 */
	byte updateLockTimer(){
		if(canDropPiece()){
			state[16]--;
			if(state[16]<0){
				onPieceLanded();
				if(screen != 5 && screen != 6 && !isEndlessMode() && state[14]!=0){
					// The scroll target is pulled back in proportion to the pieces landed. With 76
					// stage rows and 2 landings this is 408*2/100=8 pixels, never below
					// getFirstStrip()*204.
					counters[5]-=(408*(state[14]&0xff))/(readStageRowCount()+24);
					int offset = getFirstStrip();
					int pixelOffset = offset * 204;
					if(counters[5]<pixelOffset) counters[5]=(short)(pixelOffset&0xffff);
					state[14]=0;
				}
				return 1;
			}
		} else {
			// A blocked piece ends the bit 7 phase and drops the landings counted so far.
			state[12]&=~0x80;
			state[14]=0;
		}
		return 0;
	}
	/**
	 * Big-endian row count from the first two bytes of the stage block.
	 */
	int readStageRowCount(){
		return((levelBuffer[0]&0xff)<<8)|(levelBuffer[1]&0xff);
	}
	/**
	 * 4 ticks while bit 7 is set, otherwise byte 1 of the level's entry in the speed table.
	 */
	void resetDropTimer(){
		if((state[12]&0x80)!=0){
			state[16]=4;
			return;
		}
		if(!isEndlessMode()){
			state[16]=rankData[state[10]*3+1];
			return;
		}
		// The endless rank table uses 2 bytes per level, whereas normal stages use 3.
		state[16]=rankData[state[10]*2+1];
	}
	void onPieceLanded(){
		resetDropTimer();
		state[14]++;
	}
	/**
	 * Track 19 + mode, so modes 0..3 use ids 19..22.
	 */
	void playStageMusic(boolean restart){
		playMusic(19+((state[0]>>4)&0xff),restart);
	}
	/**
	 * Resumes the track of the screen under the pause menu: 23 for name entry, none for screen 12,
	 * 24 for the ending, otherwise the stage track.
	 */
	void resumeMusic(){
		if(pauseState[1]==11) playMusic(23,false);
		else if(pauseState[1]==12) releaseMusic();
		else if(pauseState[1]==10) playMusic(24,false);
		else playStageMusic(false);
	}
	/**
	 * Adds 50 to counters[2] each tick and moves the piece up by whole steps of perRow =
	 * step*10/8. e.g. speed byte 100 gives step 10 and perRow 12, so 4 px this tick, at most 8 and
	 * never past the free space. Holding or pressing up keeps step at 10.
	 */
	void applyGravity(){
		int step=10;
		if(!isJustPressed(15)&&isNotHeld(15)){
			if(isEndlessMode()) step=1000/(rankData[state[10]*2+0]&0xff);
			else step=1000/(rankData[state[10]*3+0]&0xff);
		}
		// The remainder left in counters[2] carries into the next tick, so slow speeds still move
		// on average.
		counters[2]+=50;
		int perRow=(step*10)/8;
		int rows=counters[2]/perRow;
		if(rows>8) rows=8;
		int moved=countFreeCells(rows);
		if(counters[2]/perRow<moved) moved=counters[2]/perRow;
		counters[3]-=moved;
		counters[2]%=perRow;
		// The final call sets bits 1 and 0 again for the new position with a full 8-pixel
		// look-ahead.
		countFreeCells(8);
	}
	/**
	 * Returns how many pixels, up to maxRows, every used lane can move up. Each lane is probed one
	 * pixel at a time above its top against row 0, the ceiling and occupied cells. Bit 1 is set
	 * when any lane stops short, bit 0 when no movement is possible.
	 */
	int countFreeCells(int maxRows){
		int lane=2;
		int minLane=0;
		if(isSpecialPiece()){ lane=1; minLane=1; }
		for(;lane>=minLane;lane--){
			int n;
			for(n=0;n<maxRows;n++){
				int pos=state[2+lane]*8+counters[3]-(n+1);
				if(pos<0||pos/8<=state[17]||grid[pos/8*9+(state[1]+lane)]!=0) break;
			}
			// maxRows shrinks to the most limited lane, so the result is the common free distance.
			if(maxRows>n){ state[12]|=2; maxRows=n; }
		}
		if(maxRows==0) state[12]|=1;
		return maxRows;
	}
	/**
	 * Returns a bit per full row among 0..23 and adds 1 per full row to counters[8], stopping at
	 * 0xFFFE.
	 */
	public long getFullRowMask(){
		int limit=counters[8]&0xffff;
		long mask=0;
		int hasSpecial=0;
		for(int row=23;row>=0;row--){
			hasSpecial=0;
			int col;
			for(col=8;col>=0;col--){
				int cell=grid[row*9+col]&7;
				if(cell==0) break;
				if(cell-4==0) hasSpecial=1;
			}
			if(col<0){
				// An int shift is enough since rows never exceed 23.
				mask|=(1<<row);
				if(limit<0xfffe) limit++;
				// Rows are scanned from 23 upward, so with several special rows the topmost one
				// ends in state[24].
				if(hasSpecial!=0) state[24]=(byte)(row&0xff);
			}
		}
		counters[8]=(short)(limit&0xffff);
		return mask;
	}
	/**
	 * Called in phase 2 with state[19] counting up from 1, so each call reaches one more row after
	 * the first full row. It returns false once that row reaches the stack depth. A row that is
	 * not full has every block flagged with bit 3 and its drop offset zeroed, ready for
	 * shiftBlocks.
	 */
	public boolean tryClearRow(){
		int row=state[19];
		for(int bit=0;bit<24;bit++){
			if(((bitMasks[2]>>bit)&1l)!=0){ row+=bit; break; }
		}
		if(row>=state[15]) return false;
		int below;
		for(below=row+1;below<24;below++){
			for(int col=8;col>=0&&(grid[below*9+col]&7)==0;col--){}
		}
		if(below!=24) return false;
		if(((bitMasks[2]>>row)&1l)==0){
			for(int col=8;col>=0;col--){
				if((grid[row*9+col]&7)!=0){ grid[row*9+col]|=8; state[30+row*9+col]=0; } }
		}
		return true;
	}
	/**
	 * Empties every row in the full-row mask and cuts the vertical link bits of the cells directly
	 * above and below it.
	 */
	void clearMarkedRows(){
		if(bitMasks[2]!=0l){
			for(int row=0;row<24;row++){
				if(((bitMasks[2]>>row)&1l)!=0l){
					for(int col=8;col>=0;col--){
						if((grid[row*9+col]&0x40)!=0) grid[(row-1)*9+col]&=~0x80;
						if((grid[row*9+col]&0x80)!=0) grid[(row+1)*9+col]&=~0x40;
						grid[row*9+col]=0;
					}
				}
			}
		}
	}

    /**
     * Moves every block flagged with bit 3 by up to {@code speed} pixels. A block that
     * reaches the top, the limit row {@code state[17]} or an occupied unflagged cell is
     * placed there and loses its flag. Returns true while any flagged block remains.
     */
    public boolean shiftBlocks(int speed) {
        for (int col = 8; col >= 0; --col) {
            for (int row = 0; row < 24; ++row) {
                if ((grid[row * 9 + col] & 0x8) == 0) continue;
                int k;
                for (k = 0; k < speed; ++k) {
                    // y is the pixel top the block would reach; its offset in state[30 + cell]
                    // grows by speed on each call until it stops.
                    int y = row * 8 - ((state[30 + row * 9 + col] & 0xFF) + k);
                    if (y < 0) y = 0;
                    if (y == 0 || y / 8 == state[17] || grid[y / 8 * 9 + col] != 0 && (grid[y / 8 * 9 + col] & 0x8) == 0) {
                        // e.g. a block in row 5 under an occupied row 4 reaches y 39 at once and
                        // is placed back in row (39 + 1) / 8 = 5.
                        grid[(y + 1) / 8 * 9 + col] = (byte) (grid[row * 9 + col] & 0xFFFFFFF7);
                        if ((y + 1) / 8 != row) grid[row * 9 + col] = 0;
                        state[30 + row * 9 + col] = 0;
                        break;
                    }
                }
                // A block that met nothing during this call keeps moving: the whole speed is added
                // to its offset.
                if (k == speed) {
                    state[30 + row * 9 + col] = (byte) ((state[30 + row * 9 + col] & 0xFF) + k);
                }
            }
        }
        // The second pass only reports whether any flagged block remains in the first 24 rows.
        for (int col = 8; col >= 0; --col) {
            for (int row = 23; row >= 0; --row) {
                if ((grid[row * 9 + col] & 0x8) == 0) continue;
                return true;
            }
        }
        return false;
    }

    /** Starts the row-clearing blink animation from the current state. */
    void startBlink() {
        state[12] = (byte) (state[12] | 0x10);
        state[18] = 2;
        // A special row (state[24] at 0 or above) goes to phase 7 with sound 9 and restarts
        // animTick for updateStage's timing, instead of phase 2.
        if (state[24] >= 0) {
            state[18] = 7;
            state[13] = (byte) (state[13] & 0xFFFFFFF7);
            state[20] = (byte) (state[20] + 1);
            state[21] = 20;
            state[22] = 0;
            state[13] = (byte) (state[13] | 4);
            sound.play(9, true);
            animTick = 0;
            return;
        }
        // Bit 2 of state[13] restarts the chain count at 1; otherwise the chain grows by one.
        // state[21] = 20 starts the badge timer.
        if ((state[13] & 0x4) != 0) {
            state[20] = 0;
            state[13] = (byte) (state[13] & 0xFFFFFFFB);
        }
        state[20] = (byte) (state[20] + 1);
        state[21] = 20;
        state[22] = 0;
    }

    /**
     * Returns the higher-numbered free slot of 1 and 0 in state[26], or -1 when both are busy, in
     * which case queueEffect does nothing.
     */
    int freeSlot() {
        int i = 1;
        while (i >= 0) {
            if ((state[26] & 1 << i) == 0) break;
            --i;
        }
        return i;
    }

    /**
     * Returns the middle of the highest run of set bits in bitMasks[2], rounded up, or -1 when
     * none of bits 0 to 23 is set. Example: bits 10 to 7 set give n2 = 10 and i = 7; the odd span
     * raises n2 to 11, and (11 + 7) >> 1 = 9.
     */
    int findCenterBit() {
        int n2 = 23;
        while (n2 >= 0) {
            if ((bitMasks[2] & (1 << n2)) == 0L) {
                --n2;
                continue;
            }
            int i = n2;
            while (--i >= 0 && (bitMasks[2] & (1 << i)) != 0L) {
            }
            ++i;
            if ((n2 - i & 1) != 0) {
                ++n2;
            }
            n2 = n2 + i >> 1;
            break;
        }
        return n2;
    }

    /** Stores an effect at {@code x}, {@code y} in a free slot marked in {@code state[26]}. */
    void queueEffect(int x, int y) {
        int i = this.freeSlot();
        if (i >= 0) {
            state[26] = (byte) (state[26] | 1 << i);
            // Packed as x << 16 | y << 8 | 0x10 into bitMasks[4] or bitMasks[5]. y must fit in 8
            // bits or it spills into x. Example: x = 3, y = 9 gives 0x030910.
            bitMasks[4 + i] = x << 16 | y << 8 | 0x10;
        }
    }

    /** Advances the row-clear state machine one frame via phase switch. */
    void updateRowClear() {
        int n = state[18] & 0xFF;
        // Phase 0: looks for full rows. With none, bit 5 is cleared unless bit 7 is set, and a
        // stack deeper than 21 rows requests screen 9.
        if (n == 0) {
            bitMasks[2] = getFullRowMask();
            if (bitMasks[2] == 0L) {
                if ((state[12] & 0x80) == 0) {
                    state[12] = (byte) (state[12] & 0xFFFFFFDF);
                }
                if (state[15] > 21) {
                    this.requestScreen(9);
                }
                return;
            }
            this.startBlink();
            return;
        }
        // Phase 1 runs after blocks have settled. No further full rows ends the clear: phase 0,
        // bit 4 off, bit 7 on, chain bit on and a landing counted. Otherwise another blink starts
        // and the chain continues.
        if (n == 1) {
            bitMasks[2] = getFullRowMask();
            if (bitMasks[2] == 0L) {
                state[18] = 0;
                state[12] = (byte) (state[12] & 0xFFFFFFEF);
                state[12] = (byte) (state[12] | 0x80);
                state[13] = (byte) (state[13] | 4);
                onPieceLanded();
                if (screen != 5 && screen != 6) {
                    // Adds getTargetHeight() minus (height - 1) to state[14] only when that is
                    // positive, so a tall stack adds nothing. Example: a value of 10 with height 4
                    // adds 7.
                    int n2 = getTargetHeight() - (state[15] - 1);
                    if (n2 > 0) {
                        state[14] = (byte) (state[14] + n2);
                    }
                }
                return;
            }
            this.startBlink();
            return;
        }
        // Phase 2 flags the blocks below the full rows, one row per tick, then moves to phase 3.
        if (n == 2) {
            state[19] = (byte) (state[19] + 1);
            if (!this.tryClearRow()) {
                state[19] = 0;
                state[18] = 3;
            }
        }
        // Phase 3 vibrates for 6 units (300 ms), plays sound 8 and queues a burst of random kind
        // 0..3 at the middle of the full rows, then shows the blink for 8 ticks.
        if (n == 3) {
            this.vibrate(6);
            sound.play(8, true);
            this.queueEffect(this.randomBelow(4), this.findCenterBit());
            state[18] = 4;
            state[19] = 8;
        }
        if (n == 4) {
            state[19] = (byte) (state[19] - 1);
            if (state[19] <= 0) {
                state[18] = 5;
            }
        }
        // Phase 5 clears the full rows, gives moving sprites a push and moves on to the block
        // shift.
        if (n == 5) {
            this.clearMarkedRows();
            this.stirSprites();
            bitMasks[2] = 0L;
            state[18] = 6;
            state[19] = 0;
        }
        if (n == 6) {
            state[19] = (byte) (state[19] + 1);
            // state[19] counts calls in this phase and sets the pixel step through
            // computeDropStep.
            if (!this.shiftBlocks(this.computeDropStep())) {
                state[18] = 1;
                state[19] = 0;
                // After the shift, the stack depth is found again by scanning up from row 23 for
                // the first nonempty row.
                int i = 23;
                while (i >= 0) {
                    int n3 = 8;
                    while (n3 >= 0 && grid[i * 9 + n3] == 0) {
                        --n3;
                    }
                    if (n3 >= 0) break;
                    --i;
                }
                state[15] = (byte) ((i + 1) & 0xFF);
            }
        }
        // Phase 8, the special clear, empties one more row below state[24] on each tick.
        if (n == 8) {
            int i = 8;
            while (i >= 0) {
                // Each call empties the whole row state[24] + animTick, skipping rows at 24 or
                // beyond. It also lowers the limit row state[17] until it reaches -1.
                int n4 = state[24] + animTick;
                if (n4 < 24) {
                    grid[n4 * 9 + i] = 0;
                }
                --i;
            }
            if (state[17] >= 0) {
                state[17] = (byte) (state[17] - 1);
            }
        }
    }

    /**
     * state[23] holds the distance reached after state[19] calls at 64/20 px per call; the step is
     * the gain since the previous call, capped at 8. e.g. call 3 reaches 9 after call 2's 6, a
     * step of 3.
     */
    int computeDropStep() {
        int n = state[23];
        state[23] = (byte) ((state[19] & 0xFF) * 64 / 20);
        int n2 = state[23] - n;
        if (n2 > 8) {
            n2 = 8;
        }
        return n2;
    }

    /**
     * Endless level from counters[7] / 20: 30 units per level up to level 10, 24 per level for
     * 11..30, 18 per level from 31, capped at 59. e.g. 12000 gives 600, and (600 - 330) / 24 + 11
     * = 22.
     */
    void updateLevel() {
        int n = (counters[7] & 0xFFFF) / 20;
        if (n < 330) {
            state[10] = (byte) (n / 30);
            return;
        }
        if (n < 810) {
            state[10] = (byte) ((n - 330) / 24 + 11);
            return;
        }
        n = (n - 810) / 18 + 31;
        if (n >= 60) {
            n = 59;
        }
        state[10] = (byte) (n & 0xFF);
    }

    /**
     * titleTiles is read in triples of sheet column, sheet row and length in 14-pixel glyphs, with
     * a block of 28 entries per settings[2] value. "/fr0.png" uses the first block and a fixed
     * width of 10 glyphs.
     */
    void drawResultPanel() {
        int n = 0;
        boolean bl = imagePaths[2].equals("/fr0.png");
        int n2 = 10;
        if (!bl) {
            n = 28 * settings[2];
            n2 = titleTiles[n + 21 + 2] + titleTiles[n + 24 + 2];
        }
        if (imagePaths[2].equals("/fr6.png")) {
            ++n2;
        }
        // n3 is the caption width in pixels; from 172 up it no longer fits on one line and is
        // split over y 9 and 27.
        int n3 = n2 * 14 + 22;
        if (n3 >= 172) {
            int n4 = 25;
            this.drawTile(6, n4, 9, titleTiles[n + 21] * 14, titleTiles[n + 21 + 1] * 16, titleTiles[n + 21 + 2] * 14, 16);
            if (imagePaths[2].equals("/fr6.png")) {
                this.drawTile(6, n4 + 126 - (titleTiles[n + 24 + 2] + 1) * 14, 27, titleTiles[n + 24] * 14, titleTiles[n + 24 + 1] * 16, titleTiles[n + 24 + 2] * 14, 16);
                this.drawTile(6, n4 + 126 - (titleTiles[n + 24 + 2] + 1) * 14 + titleTiles[n + 24 + 2] * 14, 27, 140, 16, 14, 16);
            } else {
                this.drawTile(6, n4 + 126 - titleTiles[n + 24 + 2] * 14, 27, titleTiles[n + 24] * 14, titleTiles[n + 24 + 1] * 16, titleTiles[n + 24 + 2] * 14, 16);
            }
            // state[30] is the level number set in updateStage's phase 10; from 10 up a second
            // glyph is drawn, the source at x 14 supplying the leading 1.
            if (state[30] < 10) {
                this.drawTile(6, n4 + (titleTiles[n + 21 + 2] + 1) * 14, 9, state[30] % 10 * 14, titleTiles[n + 27] * 16, 14, 16);
            } else {
                this.drawTile(6, n4 + (titleTiles[n + 21 + 2] + 1) * 14, 9, 14, titleTiles[n + 27] * 16, 14, 16);
                this.drawTile(6, n4 + (titleTiles[n + 21 + 2] + 2) * 14, 9, state[30] % 10 * 14, titleTiles[n + 27] * 16, 14, 16);
            }
        } else {
            int n4 = (176 - n3) / (1 + 1);
            this.drawTile(6, n4, 14, titleTiles[n + 21] * 14, titleTiles[n + 21 + 1] * 16, titleTiles[n + 21 + 2] * 14, 16);
            this.drawTile(6, n4 + titleTiles[n + 21 + 2] * 14 + 22, 14, titleTiles[n + 24] * 14, titleTiles[n + 24 + 1] * 16, titleTiles[n + 24 + 2] * 14, 16);
            if (imagePaths[2].equals("/fr6.png")) {
                this.drawTile(6, n4 + titleTiles[n + 21 + 2] * 14 + 22 + titleTiles[n + 24 + 2] * 14, 14, 140, 16, 14, 16);
            }
            if (state[30] < 10) {
                this.drawTile(6, n4 + titleTiles[n + 21 + 2] * 14 + 4, 14, state[30] % 10 * 14, titleTiles[n + 27] * 16, 14, 16);
            } else {
                this.drawTile(6, n4 + titleTiles[n + 21 + 2] * 14 - 3, 14, 14, titleTiles[n + 27] * 16, 14, 16);
                this.drawTile(6, n4 + titleTiles[n + 21 + 2] * 14 + 8, 14, state[30] % 10 * 14, titleTiles[n + 27] * 16, 14, 16);
            }
        }
        graphics.setClip(originX + 15, originY + 63, 146, 78);
        graphics.setColor(1052688);
        // For animTick 1 to 3 the box grows from about its centre. Example: animTick 2
        // gives x = 15 + 36 = 51 and a size of 73 by 39; at 4 the box fills 146 by 78.
        if (animTick != 0 && animTick - 4 < 0) {
            this.fillBox(15 + (73 * (4 - animTick) >> 2), 63 + (39 * (4 - animTick) >> 2), 73 * animTick >> 1, 39 * animTick >> 1);
        }
        if (animTick - 4 >= 0) {
            this.fillBox(15, 63, 146, 78);
            graphics.setColor(16666366);
            int n5 = 27 - font.stringWidth(nameLetters[27]);
            this.drawText(n5, 65, TextTable.texts[13]);
            // The run's value as one decimal place, followed by the unit text 3.
            StringBuffer stringBuffer = new StringBuffer().append(this.formatScore(counters[7] & 0xFFFF)).append(" ");
            String string = stringBuffer.append(TextTable.texts[3]).toString();
            this.drawText(155 - font.stringWidth(string), 65, string);
        }
        if (animTick - 8 >= 0) {
            graphics.setClip(originX + 15 + 6, originY + 63 + 22, 134, 56);
            int n5 = 0;
            // From animTick 16 the list scrolls 6 pixels a frame until it has moved state[28]
            // steps. Reaching that target jumps animTick to 25.
            if (animTick - 16 > 0) {
                n5 = state[28] & 0xFF;
                if (animTick - 25 < 0) {
                    n5 = animTick - 16;
                    if (n5 >= (state[28] & 0xFF)) {
                        animTick = 25;
                        n5 = state[28] & 0xFF;
                    }
                }
            }
            // n6 is the list scroll in pixels, 6 per step, e.g. 21 steps move it 126 px.
            int n6 = n5 * 18 / 3;
            int n7 = 0;
            n5 = 0;
            // From tick 25 the rows at or below the new rank slide 18 px down over 3 ticks to open
            // a gap. From tick 28 the new entry slides in from the right, 146 px over 8 ticks.
            if (animTick - 25 >= 0) {
                if (animTick - 28 < 0) {
                    n7 = (animTick - 25) * 18 / 3;
                } else {
                    n7 = 18;
                    if (animTick - 36 < 0) {
                        n5 = -(animTick - 28) * 146 / 8;
                    } else {
                        n5 = -146;
                    }
                }
            }
            graphics.setColor(16711680);
            int n8 = 9;
            while (n8 >= 0) {
                // Row y is 123 - 18*(9 - row) plus the scroll, so row 9 sits at 123 and row 0 at
                // -39 before scrolling.
                int n9 = 123 - 18 * (9 - n8) + n6;
                this.drawPlace(27, n9, n8 + 1);
                if (n8 >= (state[27] & 0xFF)) {
                    n9 += n7;
                }
                // highScores holds 10 entries of 5 bytes each: three indexes into nameLetters, then a
                // big-endian score. A negative first byte marks an empty entry.
                if (highScores[n8 * 5] < 0) {
                    int n10 = 155 - font.stringWidth(TextTable.texts[19]);
                    this.drawText(n10, n9, TextTable.texts[19]);
                }
                if (highScores[n8 * 5] >= 0) {
                    graphics.setColor(16711422);
                    this.drawText(55, n9, new StringBuffer().append(nameLetters[highScores[n8 * 5]]).append(nameLetters[highScores[n8 * 5 + 1]]).append(nameLetters[highScores[n8 * 5 + 2]]).toString());
                    graphics.setColor(16711680);
                    int n11 = (highScores[n8 * 5 + 3] & 0xFF) << 8 | highScores[n8 * 5 + 4] & 0xFF;
                    StringBuffer stringBuffer = new StringBuffer().append(this.formatScore(n11)).append(" ");
                    String string = stringBuffer.append(TextTable.texts[3]).toString();
                    this.drawText(155 - font.stringWidth(string), n9, string);
                }
                --n8;
            }
            // The new entry is drawn at the gap of its rank in green, with text 14 and its value.
            int n12 = 123 - 18 * (9 - (state[27] & 0xFF)) + n6;
            graphics.setColor(65280);
            this.drawText(201 + n5, n12, TextTable.texts[14]);
            graphics.setColor(16711680);
            StringBuffer stringBuffer = new StringBuffer().append(this.formatScore(counters[7] & 0xFFFF)).append(" ");
            String string = stringBuffer.append(TextTable.texts[3]).toString();
            this.drawText(301 - font.stringWidth(string) + n5, n12, string);
        }
        graphics.setClip(originX, originY, 176, 204);
    }

    /**
     * Fire ends the result panel early; updateStage also ends it after 142 ticks.
     */
    void updateStageClear() {
        if (this.isJustPressed(17)) {
            this.saveScore();
        }
    }

    void saveScore() {
        // The low nibble of state[0] is the index of the finished level. Its score is stored
        // big-endian at highScores[50 + 2 * index], and the nibble advances while the high nibble
        // is kept. Index 15 wraps to 0.
        int n = (state[0] & 0xF) + 1;
        highScores[50 + (state[0] & 0xF) * 2] = (byte) (counters[7] >> 8 & 0xFF);
        highScores[50 + (state[0] & 0xF) * 2 + 1] = (byte) (counters[7] & 0xFF);
        state[0] = (byte) (state[0] & 0xFFFFFFF0);
        state[0] = (byte) (state[0] | n & 0xF);
        state[12] = (byte) (state[12] | 4);
        // Once the count reaches getStageCount() the game goes to screen 10 instead of screen 5.
        if (n >= this.getStageCount()) {
            requestScreen(10);
            return;
        }
        this.requestScreen(5);
    }

    /** Shows localised text 15. */
    void drawLevelEnd() {
        this.drawPopupText(TextTable.texts[15]);
    }

    /** Plays sound 3 and switches to screen 5 once {@code isJustPressed(17)} holds. */
    void updateRetryPrompt() {
        if (this.isJustPressed(17)) {
            sound.play(3, true);
            this.restartStage();
        }
    }

    /** Switches to screen 5. */
    void restartStage() {
        this.requestScreen(5);
    }

    /** Compares the loaded score tables with the scores of the current run. */
    boolean isHighScore() {
        if (this.isEndlessMode()) {
            loadScores(3, 0);
            // An endless run with counters[8] equal to 0 never counts.
            if (counters[8] == 0) {
                return false;
            }
            // Endless mode: true if any row holds less than counters[8]. Empty rows read as -1
            // because the high byte stays signed.
            int n = 9;
            while (n >= 0) {
                int n2 = highScores[n * 5 + 3] << 8 | highScores[n * 5 + 4] & 0xFF;
                if (n2 < (counters[8] & 0xFFFF)) {
                    return true;
                }
                --n;
            }
            return false;
        }
        // Normal modes: true if some row of a finished level's table is greater than that level's
        // score; empty rows read as 0xFFFF.
        int n = (state[0] & 0xF) - 1;
        while (n >= 0) {
            this.loadScores(state[0] >> 4 & 0xF, n + 1);
            int n3 = 9;
            while (n3 >= 0) {
                int n4 = (highScores[n3 * 5 + 3] & 0xFF) << 8 | highScores[n3 * 5 + 4] & 0xFF;
                int n5 = (highScores[50 + n * 2] & 0xFF) << 8 | highScores[50 + n * 2 + 1] & 0xFF;
                if (n4 > n5) {
                    return true;
                }
                --n3;
            }
            --n;
        }
        return false;
    }

    void drawStageTitle() {
        // n is the next level number. It is compared with getStageCount() to choose the final-level,
        // second-to-last or numbered caption, and n4 is that caption's width in 14-pixel glyphs.
        int n = (state[0] & 0xF) + 1;
        int n2 = this.getStageCount();
        int n3 = 0;
        boolean bl = imagePaths[2].equals("/fr0.png");
        if (!bl) {
            n3 = 28 * settings[2];
        }
        int n4;
        if (n2 == n) {
            n4 = 11;
            if (!bl) {
                n4 = titleTiles[n3 + 9 + 2] + titleTiles[n3 + 12 + 2];
                if (titleTiles[n3 + 12 + 2] != 0) {
                    ++n4;
                }
            }
            if (imagePaths[2].equals("/fr6.png")) {
                ++n4;
            }
        } else if (n2 - 1 == n) {
            n4 = 10;
            if (!bl) {
                n4 = titleTiles[n3 + 3 + 2] + titleTiles[n3 + 6 + 2];
                if (titleTiles[n3 + 6 + 2] != 0) {
                    ++n4;
                }
            }
        } else {
            n4 = 7;
            if (!bl) {
                n4 = titleTiles[n3 + 0 + 2] + 1 + 1;
            }
            if (n > 9) {
                ++n4;
            }
        }
        int n5 = n4 * 14;
        // state[28] 16..55 and 72 onward show the caption still; below 16 it combs in and from 56
        // to 71 it combs out, as in drawFlagWipe.
        if (state[28] >= 16 && (state[28] < 56 || state[28] >= 72)) {
            if (n5 >= 172) {
                int n6 = 32;
                if (n2 == n) {
                    this.drawTile(6, n6, 46, titleTiles[n3 + 9] * 14, titleTiles[n3 + 9 + 1] * 16, titleTiles[n3 + 9 + 2] * 14, 16);
                    if (imagePaths[2].equals("/fr6.png")) {
                        this.drawTile(6, n6 + titleTiles[n3 + 9 + 2] * 14, 46, 140, 16, 14, 16);
                    }
                    this.drawTile(6, n6 + 112 - titleTiles[n3 + 12 + 2] * 14, 64, titleTiles[n3 + 12] * 14, titleTiles[n3 + 12 + 1] * 16, titleTiles[n3 + 12 + 2] * 14, 16);
                }
                if (n2 - 1 == n) {
                    this.drawTile(6, n6, 46, titleTiles[n3 + 3] * 14, titleTiles[n3 + 3 + 1] * 16, titleTiles[n3 + 3 + 2] * 14, 16);
                    this.drawTile(6, n6 + 112 - titleTiles[n3 + 6 + 2] * 14, 64, titleTiles[n3 + 6] * 14, titleTiles[n3 + 6 + 1] * 16, titleTiles[n3 + 6 + 2] * 14, 16);
                }
            } else if (n2 == n) {
                int n6 = (176 - n5) / (1 + 1);
                this.drawTile(6, n6, 64, titleTiles[n3 + 9] * 14, titleTiles[n3 + 9 + 1] * 16, titleTiles[n3 + 9 + 2] * 14, 16);
                if (imagePaths[2].equals("/fr6.png")) {
                    this.drawTile(6, n6 + titleTiles[n3 + 9 + 2] * 14, 64, 140, 16, 14, 16);
                    this.drawTile(6, n6 + (titleTiles[n3 + 9 + 2] + 1 + 1) * 14, 64, titleTiles[n3 + 12] * 14, titleTiles[n3 + 12 + 1] * 16, titleTiles[n3 + 12 + 2] * 14, 16);
                } else {
                    this.drawTile(6, n6 + (titleTiles[n3 + 9 + 2] + 1) * 14, 64, titleTiles[n3 + 12] * 14, titleTiles[n3 + 12 + 1] * 16, titleTiles[n3 + 12 + 2] * 14, 16);
                }
            } else if (n2 - 1 == n) {
                int n6 = (176 - n5) / (1 + 1);
                this.drawTile(6, n6, 64, titleTiles[n3 + 3] * 14, titleTiles[n3 + 3 + 1] * 16, titleTiles[n3 + 3 + 2] * 14, 16);
                this.drawTile(6, n6 + (titleTiles[n3 + 3 + 2] + 1) * 14, 64, titleTiles[n3 + 6] * 14, titleTiles[n3 + 6 + 1] * 16, titleTiles[n3 + 6 + 2] * 14, 16);
            } else if (n > 9) {
                int n6 = (176 - n5) / (1 + 1);
                this.drawTile(6, n6, 64, titleTiles[n3 + 0] * 14, titleTiles[n3 + 0 + 1] * 16, titleTiles[n3 + 0 + 2] * 14, 16);
                this.drawTile(6, n6 + (titleTiles[n3 + 0 + 2] + 1) * 14, 64, 14, titleTiles[n3 + 27] * 16, 14, 16);
                this.drawTile(6, n6 + (titleTiles[n3 + 0 + 2] + 1 + 1) * 14, 64, n % 10 * 14, titleTiles[n3 + 27] * 16, 14, 16);
            } else {
                int n6 = (176 - n5) / (1 + 1);
                this.drawTile(6, n6, 64, titleTiles[n3 + 0] * 14, titleTiles[n3 + 0 + 1] * 16, titleTiles[n3 + 0 + 2] * 14, 16);
                this.drawTile(6, n6 + (titleTiles[n3 + 0 + 2] + 1) * 14, 64, n % 10 * 14, titleTiles[n3 + 27] * 16, 14, 16);
            }
        } else {
            // n7 runs from 16 down to 1 while sliding in and from 1 up to 16 while sliding out.
            int n7 = 16 - state[28];
            if (state[28] >= 16) {
                n7 = state[28] + 1 - 56;
            }
            if (n5 >= 172) {
                int n6 = 32;
                // n8 is the comb offset in pixels, a sixteenth of the room to the right edge per
                // step.
                int n8 = n7 * (176 - n6) / 16;
                if (n2 == n) {
                    this.drawSliceV(n6, 46, titleTiles[n3 + 9] * 14, titleTiles[n3 + 9 + 1] * 16, titleTiles[n3 + 9 + 2] * 14, n8);
                    if (imagePaths[2].equals("/fr6.png")) {
                        this.drawSliceV(n6 + titleTiles[n3 + 9 + 2] * 14, 46, 140, 16, 14, n8);
                    }
                    this.drawSliceV(n6 + 176 - titleTiles[n3 + 12 + 2] * 14, 64, titleTiles[n3 + 12] * 14, titleTiles[n3 + 12 + 1] * 16, titleTiles[n3 + 12 + 2] * 14, n8);
                }
                if (n2 - 1 == n) {
                    this.drawSliceV(n6, 46, titleTiles[n3 + 3] * 14, titleTiles[n3 + 3 + 1] * 16, titleTiles[n3 + 3 + 2] * 14, n8);
                    this.drawSliceV(n6 + 176 - titleTiles[n3 + 6 + 2] * 14, 64, titleTiles[n3 + 6] * 14, titleTiles[n3 + 6 + 1] * 16, titleTiles[n3 + 6 + 2] * 14, n8);
                }
            } else if (n2 == n) {
                int n6 = (176 - n5) / (1 + 1);
                int n8 = n7 * (176 - n6) / 16;
                this.drawSliceV(n6, 64, titleTiles[n3 + 9] * 14, titleTiles[n3 + 9 + 1] * 16, titleTiles[n3 + 9 + 2] * 14, n8);
                if (imagePaths[2].equals("/fr6.png")) {
                    this.drawSliceV(n6 + titleTiles[n3 + 9 + 2] * 14, 64, 140, 16, 14, n8);
                    this.drawSliceV(n6 + (titleTiles[n3 + 9 + 2] + 1 + 1) * 14, 64, titleTiles[n3 + 12] * 14, titleTiles[n3 + 12 + 1] * 16, titleTiles[n3 + 12 + 2] * 14, n8);
                } else {
                    this.drawSliceV(n6 + (titleTiles[n3 + 9 + 2] + 1) * 14, 64, titleTiles[n3 + 12] * 14, titleTiles[n3 + 12 + 1] * 16, titleTiles[n3 + 12 + 2] * 14, n8);
                }
            } else if (n2 - 1 == n) {
                int n6 = (176 - n5) / (1 + 1);
                int n8 = n7 * (176 - n6) / 16;
                this.drawSliceV(n6, 64, titleTiles[n3 + 3] * 14, titleTiles[n3 + 3 + 1] * 16, titleTiles[n3 + 3 + 2] * 14, n8);
                this.drawSliceV(n6 + (titleTiles[n3 + 3 + 2] + 1) * 14, 64, titleTiles[n3 + 6] * 14, titleTiles[n3 + 6 + 1] * 16, titleTiles[n3 + 6 + 2] * 14, n8);
            } else if (n > 9) {
                int n6 = (176 - n5) / (1 + 1);
                int n8 = n7 * (176 - n6) / 16;
                this.drawSliceV(n6, 64, 0, 0, 10 * 7, n8);
                this.drawSliceV(n6 + (titleTiles[n3 + 0 + 2] + 1) * 14, 64, 14, titleTiles[n3 + 27] * 16, 14, n8);
                this.drawSliceV(n6 + (titleTiles[n3 + 0 + 2] + 1 + 1) * 14, 64, n % 10 * 14, titleTiles[n3 + 27] * 16, 14, n8);
            } else {
                int n6 = (176 - n5) / (1 + 1);
                int n8 = n7 * (176 - n6) / 16;
                this.drawSliceV(n6, 64, 0, 0, 10 * 7, n8);
                this.drawSliceV(n6 + (titleTiles[n3 + 0 + 2] + 1) * 14, 64, n % 10 * 14, titleTiles[n3 + 27] * 16, 14, n8);
            }
        }
    }

    /**
     * Draws a 16-px-tall region of image 6 one pixel row at a time, moving even rows right and odd
     * rows left by the offset. Offset 0 gives the plain image and larger offsets comb it apart,
     * e.g. offset 10 puts row 0 at x + 10 and row 1 at x - 10.
     */
    void drawSliceV(int n, int n2, int n3, int n4, int n5, int n6) {
        int n7 = 15;
        while (n7 >= 0) {
            if ((n7 & 1) == 0) {
                this.drawTile(6, n + n6, n2 + n7, n3, n4 + n7, n5, 1);
            } else {
                this.drawTile(6, n - n6, n2 + n7, n3, n4 + n7, n5, 1);
            }
            --n7;
        }
    }

    /**
     * Draws the two framed images driven by state[28]: the first slides in and is held,
     * then the second is held and slides out.
     */
    void drawFlagWipe() {
        if (this.state[28] >= 72) {
            return;
        }
        if (!isEndlessMode()) {
            drawStageTitle();
        }
        boolean frenchLocale = this.imagePaths[2].equals("/fr0.png");
        int transitionRow = 0;
        byte width = 5;
        if (!frenchLocale) {
            // Each language has 28 titleTiles entries. Offsets 15..17 and 18..20 hold the two
            // frames' column, row and width in 14x16 cells.
            transitionRow = 28 * this.settings[2];
        }

        // While combing in, the offset falls from 176 - x at state[28] 0 to 0 at 16, e.g. a
        // 5-glyph caption gives x 53 and a first offset of 123.
        if (this.state[28] < 16) {
            if (!frenchLocale) {
                width = this.titleTiles[transitionRow + 15 + 2];
            }
            int x = (176 - width * 14) >> 1;
            drawSliceV(x, 96,
                    this.titleTiles[transitionRow + 15] * 14,
                    this.titleTiles[transitionRow + 15 + 1] * 16,
                    this.titleTiles[transitionRow + 15 + 2] * 14,
                    (16 - this.state[28]) * (176 - x) / 16);
            return;
        } else if (this.state[28] < 36) {
            if (!frenchLocale) {
                width = this.titleTiles[transitionRow + 15 + 2];
            }
            drawTile(6, (176 - width * 14) >> 1, 96,
                    this.titleTiles[transitionRow + 15] * 14,
                    this.titleTiles[transitionRow + 15 + 1] * 16,
                    this.titleTiles[transitionRow + 15 + 2] * 14,
                    16);
            return;
        } else if (this.state[28] < 56) {
            if (!frenchLocale) {
                width = this.titleTiles[transitionRow + 18 + 2];
            }
            drawTile(6, (176 - width * 14) >> 1, 96,
                    this.titleTiles[transitionRow + 18] * 14,
                    this.titleTiles[transitionRow + 18 + 1] * 16,
                    this.titleTiles[transitionRow + 18 + 2] * 14,
                    16);
            return;
        } else if (this.state[28] < 72) {
            if (!frenchLocale) {
                width = this.titleTiles[transitionRow + 18 + 2];
            }
            int x = (176 - width * 14) >> 1;
            drawSliceV(x, 96,
                    this.titleTiles[transitionRow + 18] * 14,
                    this.titleTiles[transitionRow + 18 + 1] * 16,
                    this.titleTiles[transitionRow + 18 + 2] * 14,
                    (this.state[28] + 1 - 56) * (176 - x) / 16);
        }
    }

    /**
     * Ten 14-px bars from x 18 take colours from colorPalette, the pattern shifting by one colour
     * every 2 ticks.
     */
    void drawColorBars() {
        int f = (animTick >> 1) % 10;

        for (int i = 9; i >= 0; i--) {
            graphics.setColor(colorPalette[(f + i) % 10]);
            fillBox(18 + i * 14, 68, 14, 68);
        }
    }

    void updateEnding() {

        // Key 17 is ignored until animTick passes 40.
        if (isJustPressed(17) && animTick > 40) {
            chooseScoreScreen();
        }
    }

    /**
     * Name entry 11 when a score ranks, otherwise game-over screen 12.
     */
    void chooseScoreScreen() {
        if (isHighScore()) {
            requestScreen(11);
        } else {
            requestScreen(12);
        }
    }

    /**
     * Reads the available language codes from an application property, three characters per code,
     * e.g. an 8-character list gives 8/3 + 1 = 3 codes. Without that property the default
     * property, or "en", is loaded at once and state[30] = 1 skips the list.
     */
    void loadLanguages() {
        try {
            String avail = this.app.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
            this.state[30] = 0;
            if (avail == null) {
                String def = this.app.getAppProperty("NAMCO-DEFAULT-LANGUAGES");
                if (def == null) {
                    def = "en";
                }
                strings = new TextTable(def);
                this.settings[2] = 0;
                this.state[30] = 1;
                setPendingLabels(1);
                return;
            }

            // Each code is the first two characters of its three-character group.
            languageCodes = new String[avail.length() / 3 + 1];
            Menu.items[4] = new String[languageCodes.length];
            Menu.selection = new byte[2];
            Menu.selection[0] = 0;
            for (int i = 0; i < languageCodes.length; i++) {
                languageCodes[i] = avail.substring(i * 3, 2 + i * 3);
                int j = 0;
                while (!languages[j].equals(languageCodes[i])) {
                    j += 2;
                }
                Menu.items[4][i] = languages[j + 1];
                // j is the array index of the code, twice the language number kept in
                // settings[2], so the current language starts selected.
                if (j == this.settings[2] << 1) {
                    Menu.selection[0] = (byte) i;
                }
            }
            Menu.current = 4;
            Menu.selection[1] = Menu.selection[0];
        } catch (Exception e) {
        }
    }

    /**
     * Fire confirms the choice; up and down cycle the list only while the list is showing
     * (state[30] 0).
     */
    void updateLanguageMenu() {
        if (isJustPressed(17)) {
            applyLanguage(true);
            return;
        }
        if (this.state[30] == 0) {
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

    /**
     * In state 0 loads the chosen language, stores its number and localized image paths, then
     * shows the question of text 1 (state 1). In state 1 the answer sets sound bit 0 and moves to
     * splash screen 3: the first soft key or fire turns it on, the second soft key off.
     */
    void applyLanguage(boolean playSound) {

        if (this.state[30] == 0) {
            setPendingLabels(0);
            // Labels are emptied at once so none are shown while the text table loads.
            applyPendingLabels();
            strings = new TextTable(languageCodes[Menu.selection[0]]);
            this.state[30] = 1;

            // Key state is cleared so the confirming key does not carry into the question.
            bitMasks[0] = 0L;
            bitMasks[1] = 0L;

            int i = 0;
            // i counts pairs, e.g. "fr" at index 6 gives language number 3.
            while ((i < languages.length) &&
                    (!languages[i << 1].equals(languageCodes[Menu.selection[0]]))) {
                i++;
            }
            if (i >= languages.length) {
                i = 0;
            }
            // settings[2] holds the language number, which picks the /r, /g and /fr images and
            // the 28-entry titleTiles row in drawFlagWipe.
            this.settings[2] = (byte) i;

            setPendingLabels(1);
            // The list and codes are released once chosen and memory is collected.
            Menu.items[4] = null;
            languageCodes = null;
            System.gc();
            Thread.yield();

            // Fall back to the default images when no localized one exists.
            this.imagePaths[0] = ("/r" + this.settings[2] + ".png");
            // The image is created only to test that the file exists; the result is not kept.
            try {
                Image.createImage(this.imagePaths[0]);
            } catch (Exception e) {
                this.imagePaths[0] = "/r0.png";
            }

            this.imagePaths[1] = ("/g" + this.settings[2] + ".png");
            try {
                Image.createImage(this.imagePaths[1]);
            } catch (Exception e) {
                this.imagePaths[1] = "/g0.png";
            }

            this.imagePaths[2] = ("/fr" + this.settings[2] + ".png");
            try {
                Image.createImage(this.imagePaths[2]);
            } catch (Exception e) {
                this.imagePaths[2] = "/fr0.png";
            }

        } else {

            // Bit 0 of settings[1] is the sound flag. It is cleared, then set again only when
            // playSound is true.
            this.settings[1] = (byte) (this.settings[1] & 0xFFFFFFFE);

            if (playSound) {
                this.settings[1] = (byte) (this.settings[1] | 0x1);
            }
            if ((this.settings[1] & 0x1) != 0) {
                this.sound.enable();
            } else {
                this.sound.disable();
            }
            requestScreen(3);
        }
    }

    /**
     * Shows table set selection[1] under title texts 38..41, with left and right arrows and up and
     * down arrows when rows lie beyond the 143-px window. Rows are 18 px apart and scrolled by
     * counters[11].
     */
    void drawScoreList() {
        this.graphics.setColor(16711422);
        int titleX = 176 - font.stringWidth(TextTable.texts[38 + Menu.selection[1]]);
        titleX >>= 1;
        drawText(titleX, 4, TextTable.texts[38 + Menu.selection[1]]);

        drawTile(0, 0, 98, this.frameOffsets[2], this.frameOffsets[3], 8, 8);
        drawTile(0, 168, 98, this.frameOffsets[0], this.frameOffsets[1], 8, 8);

        if (counters[11] > 0) {
            drawTile(0, 84, 22, this.frameOffsets[4], this.frameOffsets[5], 8, 8);
        }
        if (counters[11] < counters[13] - 143) {
            drawTile(0, 84, 177, this.frameOffsets[6], this.frameOffsets[7], 8, 8);
        }
        this.graphics.setClip(this.originX + 9, this.originY + 32, 158, 143);
        // e.g. at scroll 0 row 9 lands at y 196, outside the window; the maximum scroll of 180 -
        // 143 = 37 brings it to 159.
        int yOffset = -counters[11] + 32 + 2 + 180;
        for (int i = 9; i >= 0; i--) {
            this.graphics.setColor(16711422);
            yOffset -= 18;

            if ((yOffset >= 16) && (yOffset <= 175)) {
                drawPlace(24, yOffset, i + 1);

                // Each entry is 5 bytes: three letter indices into nameLetters, then a big-endian
                // score. The high byte stays signed, so a score with bit 15 set reads as negative
                // and shows the empty text.
                int score = (this.highScores[i * 5 + 3] << 8 | this.highScores[i * 5 + 4] & 0xFF);
                if (score < 0) {
                    this.graphics.setColor(10526880);
                    drawText(155 - font.stringWidth(TextTable.texts[19]), yOffset, TextTable.texts[19]);
                    this.graphics.setColor(16711422);
                } else {
                    drawText(57, yOffset, nameLetters[this.highScores[i * 5]] + nameLetters[this.highScores[i * 5 + 1]] + nameLetters[this.highScores[i * 5 + 2]]);
                    this.graphics.setColor(16711680);
                    // Set 3, the endless table, shows a plain count with text 8; other sets show
                    // one decimal place with text 3.
                    String huh = Menu.selection[1] == 3 ? Integer.toString(score) + " " + TextTable.texts[8] : formatScore(score) + " " + TextTable.texts[3];

                    drawText(155 - font.stringWidth(huh), yOffset, huh);
                }
            }
        }
        this.graphics.setClip(this.originX, this.originY, 176, 204);
    }

    /**
     * Moves counters[11] by the step counters[12], clamped to 0..counters[13] - boxHeight. The
     * step grows by 1 per repeating tick, up to 15, and drops back to 5 once no key repeats.
     */
    void scrollScores(int boxHeight) {
        if ((isJustPressed(15)) || (isRepeating(15))) {
            counters[11] = (short) (counters[11] - counters[12]);
            if (counters[11] < 0) {
                counters[11] = 0;
            }
        } else if ((isJustPressed(16)) || (isRepeating(16))) {
            counters[11] = (short) (counters[11] + counters[12]);
            int limit = counters[13] - boxHeight;
            if (limit < 0) {
                limit = 0;
            }
            if (counters[11] > limit) {
                counters[11] = (short) limit;
            }
        }
        if ((!isRepeating(15)) && (!isRepeating(16))) {
            counters[12] = 5;
        } else if (counters[12] < 15) {
            counters[12] = (short) (counters[12] + 1);
        }
    }

    /**
     * Fire leaves; left and right cycle the four sets, reload the table and reset the scroll.
     */
    void handleScoresInput() {
        if (isJustPressed(17)) {
            this.sound.play(3, true);
            leaveHighScores();
            return;
        }
        if (isJustPressed(13)) {
            this.sound.play(4, true);
            Menu.selection[0] = (byte) (Menu.selection[0] - 1);
            if (Menu.selection[0] < 0) {
                Menu.selection[0] = 3;
            }
            loadScores(Menu.selection[0], 0);
            counters[11] = 0;
        } else if (isJustPressed(14)) {
            this.sound.play(4, true);
            Menu.selection[0] = (byte) (Menu.selection[0] + 1);
            if (Menu.selection[0] - 4 >= 0) {
                Menu.selection[0] = 0;
            }
            loadScores(Menu.selection[0], 0);
            counters[11] = 0;
        }
        Menu.selection[1] = Menu.selection[0];
        scrollScores(143);
    }

    /**
     * Returns to the screen it came from without the high bit, so no setup runs, with the cursor
     * on main menu item 1 and the title track playing.
     */
    void leaveHighScores() {
        Menu.selection[1] = Menu.selection[0];
        Menu.selection[0] = 1;
        requestedScreen = prevScreen;
        prevScreen = -1;
        playMusic(20, true);
    }

    void drawHelp(boolean full) {

        // full selects arrow sprites 0..7, otherwise 8..15.
        int helpOffset = full ? 0 : 8;
        this.graphics.setColor(16711422);
        int titleX = 176 - font.stringWidth(TextTable.texts[33]);
        titleX >>= 1;
        drawText(titleX, 2, TextTable.texts[33]);
        if (counters[9] > 0) {
            drawTile(0, 84, 22, this.frameOffsets[4 + helpOffset], this.frameOffsets[5 + helpOffset], 8, 8);
        }
        // The text is lineCount lines of 18 px; the down arrow shows while some of it lies below
        // the 143-px window.
        if (counters[9] < TextTable.lineCount * 18 - 143) {
            drawTile(0, 84, 177, this.frameOffsets[6 + helpOffset], this.frameOffsets[7 + helpOffset], 8, 8);
        }
        this.graphics.setClip(this.originX + 1, this.originY + 32, 175, 143);
        // Lines are drawn from the last upward, and the first line above y 16 ends the loop, since
        // every earlier line is higher still.
        for (int j = TextTable.hints.length - 1; j >= 0; j--) {
            this.graphics.setColor(16711422);
            int y = j * 18 - counters[9] + 32;
            String temp = TextTable.hints[j];
            if (y < 16)
                break;
            if (y <= 175) {
                // Lines starting with "%C%" are centered.
                if (temp.indexOf("%C%") == 0) {
                    temp = temp.substring(3);
                    drawText(176 - font.stringWidth(temp) >> 1, y, temp);
                } else {
                    // Lines ending in ':' that do not start with a space get a second colour.
                    if ((temp.endsWith(":")) && (!temp.startsWith(" "))) {
                        this.graphics.setColor(6225518);
                    }
                    drawText(1, y, temp);
                }
                this.graphics.setColor(16711680);
                // Each entry tied to line j by entryRows is drawn over that line.
                for (int i = TextTable.entryCount - 1; i >= 0; i--) {
                    if (TextTable.entryRows[i] == j) {
                        // '^', '<' and '>' are drawn as arrow sprites, digits, spaces and commas as text.
                        byte[] b = TextTable.entryTexts[i].getBytes();
                        // Each entry is centred in the width of twelve spaces, starting from x 1.
                        int xpos = 1 + (font.stringWidth("            ") - font.stringWidth(TextTable.entryTexts[i]) >> 1);
                        for (int k = 0; k < b.length; k++) {
                            if (b[k] == 94) {
                                drawTile(0, xpos, y + fontMetrics[2], this.frameOffsets[4 + helpOffset], this.frameOffsets[5 + helpOffset], 8, 6);
                                xpos += 8;
                            }
                            if (b[k] == 60) {
                                drawTile(0, xpos, y + fontMetrics[2], this.frameOffsets[2 + helpOffset], this.frameOffsets[3 + helpOffset], 6, 8);
                                xpos += 6;
                            }
                            if (b[k] == 62) {
                                drawTile(0, xpos + 2, y + fontMetrics[2], this.frameOffsets[0 + helpOffset] + 2, this.frameOffsets[1 + helpOffset], 6, 8);
                                xpos += 6;
                            }
                            if (((b[k] >= 48) && (b[k] <= 57)) || (b[k] == 32) || (b[k] == 44)) {
                                String ch = TextTable.entryTexts[i].substring(k, k + 1);
                                drawText(xpos, y, ch);
                                xpos += font.stringWidth(ch);
                            }
                        }
                    }
                }
            }
        }
        this.graphics.setClip(this.originX, this.originY, 176, 204);
    }

    /**
     * Same stepping as scrollScores, bounded by the help text height less the 143-px window.
     */
    void scrollHelp() {
        if (isJustPressed(17)) {

            this.sound.play(3, true);
            leaveHelp();
            return;
        }
        if ((isJustPressed(15)) || (isRepeating(15))) {
            counters[9] = (short) (counters[9] - counters[10]);
            if (counters[9] < 0) {
                counters[9] = 0;
            }
        } else if ((isJustPressed(16)) || (isRepeating(16))) {
            counters[9] = (short) (counters[9] + counters[10]);
            if (counters[9] > TextTable.lineCount * 18 - 143) {
                counters[9] = (short) (TextTable.lineCount * 18 - 143);
            }
        }
        if ((!isRepeating(15)) && (!isRepeating(16))) {
            counters[10] = 5;
        } else if (counters[10] < 15) {
            counters[10] = (short) (counters[10] + 1);
        }
    }

    /**
     * Restores the menu help was opened from: the title main menu on item 3, or the pause menu on
     * item 2. It then returns without the high bit.
     */
    void leaveHelp() {
        Menu.selection[1] = Menu.selection[0];
        if (prevScreen == 4) {
            this.state[30] = 1;

            playMusic(20, true);
            Menu.selection[0] = 3;
            Menu.current = 0;
        }
        if (prevScreen == 15) {
            this.pauseState[0] = 0;
            Menu.selection[0] = 2;
            Menu.current = 2;
        }
        requestedScreen = prevScreen;
        prevScreen = -1;
    }

    void drawCurrentPage(boolean full) {
        // pauseState[0] is the page: 0 list, 1 frame, 2 and 3 popups.
        if (this.pauseState[0] == 0) {
            drawMenu(full);
        }
        if (this.pauseState[0] == 1) {
            drawOptionsMenu(full);
        }
        if (this.pauseState[0] == 2) {
            drawPopupText(TextTable.texts[18]);
        }
        if (this.pauseState[0] == 3) {
            drawPopupText(TextTable.texts[17]);
        }
    }

    void updatePage() {
        if (isJustPressed(17)) {
            // Page 2 confirms without the play(3) call. Only page 0 moves the selection here.
            if (this.pauseState[0] != 2) {
                this.sound.play(3, true);
            }
            activateItem();
            return;
        }
        if (this.pauseState[0] == 0) {
            if (isJustPressed(15)) {
                this.sound.play(4, true);
                Menu.selection[0] = (byte) (Menu.selection[0] - 1);
                if (Menu.selection[0] < 0) {
                    Menu.selection[0] = (byte) (Menu.items[Menu.current].length - 1);
                }
            } else if (isJustPressed(16)) {
                this.sound.play(4, true);
                Menu.selection[0] = (byte) (Menu.selection[0] + 1);
                if (Menu.selection[0] - Menu.items[Menu.current].length >= 0) {
                    Menu.selection[0] = 0;
                }
            }
            Menu.selection[1] = Menu.selection[0];
        }
        if (this.pauseState[0] == 1) {
            handleOptionsInput();
        }
    }

    void activateItem() {
        // page is read once, so a branch that changes pauseState[0] below never also runs another
        // page's branch in the same call. Slots 3 and 4 only switch to popup page 3 or 2 and then
        // fall through to setPendingLabels(1).
        byte page = this.pauseState[0];
        byte slot = Menu.selection[0];
        if (page == 0) {
            if (slot == 0) {
                // Resume returns to the screen beneath without the high bit, keeping its state,
                // and restarts that screen's music.
                requestedScreen = this.pauseState[1];
                prevScreen = -1;

                resumeMusic();
                return;
            }
            // Opens the options page inside the pause menu with label set 5.
            if (slot == 1) {
                Menu.current = 3;
                Menu.selection[0] = 0;
                this.pauseState[0] = 1;

                setPendingLabels(5);
                Menu.selection[1] = Menu.selection[0];
                return;
            }
            if (slot == 2) {
                requestScreen(14);
                return;
            }
            if (slot == 3) {
                this.pauseState[0] = 3;
            }
            if (slot == 4) {
                this.pauseState[0] = 2;
            }
            setPendingLabels(1);
        }
        if (page == 1) {
            setPendingLabels(4);
            this.pauseState[0] = 0;
            Menu.current = 2;
            Menu.selection[0] = 1;
        }
        // Page 2 is the quit confirmation: settings are saved and run's loop ends.
        if (page == 2) {
            saveSettings();

            finished = true;
        }
        // Page 3 goes back to the title prompt with a full screen setup.
        if (page == 3) {
            this.state[30] = 0;
            requestScreen(4);
        }
        Menu.selection[1] = Menu.selection[0];
    }

    /**
     * Draws the result list: the high-score table in endless mode, otherwise the
     * per-level results with their ranks and, if enabled, the total.
     */
    void drawResultScreen() {

        int logoWidth = images[1].getWidth();
        drawTile(1, 176 - logoWidth >> 1, 4, 0, 0, logoWidth, 16);

        if (counters[11] > 0) {
            drawTile(0, 84, 22, this.frameOffsets[4], this.frameOffsets[5], 8, 8);
        }

        if (counters[11] < counters[13] - 142) {
            drawTile(0, 84, 176, this.frameOffsets[6], this.frameOffsets[7], 8, 8);
        }

        this.graphics.setClip(this.originX + 18, this.originY + 32, 140, 142);
        if (isEndlessMode()) {
            // Endless rows are 36 px apart, the rank line with the name and count 18 px below; ten
            // rows make the 360 px of counters[13].
            int yOffset = -counters[11] + 32 + 2 + 360;
            for (int i = 9; i >= 0; i--) {
                yOffset -= 36;

                this.graphics.setColor(16711422);
                drawPlace(24, yOffset, i + 1);
                int score = (this.highScores[i * 5 + 3] << 8 | this.highScores[i * 5 + 4] & 0xFF);
                // 0 or less counts as empty, which covers 0xFFFF since it reads -1.
                if (score <= 0) {
                    this.graphics.setColor(10526880);
                    drawText(158 - font.stringWidth(TextTable.texts[19]), yOffset + 16 + 2, TextTable.texts[19]);
                } else {
                    this.graphics.setColor(16711422);
                    // The entry whose index equals highScores[50] is drawn green.
                    if (i == this.highScores[50]) {
                        this.graphics.setColor(65280);
                    }
                    drawText(54, yOffset + 16 + 2, "" + nameLetters[this.highScores[i * 5]] + nameLetters[this.highScores[i * 5 + 1]] + nameLetters[this.highScores[i * 5 + 2]]);
                    this.graphics.setColor(16711422);

                    String huh = Integer.toString(score);
                    drawText(158 - font.stringWidth(huh + " " + TextTable.texts[8]), yOffset + 16 + 2, huh);
                    this.graphics.setColor(16711680);
                    drawText(158 - font.stringWidth(TextTable.texts[8]), yOffset + 16 + 2, TextTable.texts[8]);
                }
            }
        } else {
            // The low nibble of state[0] is the number of level results, each stored unsigned at
            // highScores[50 + 2i].
            int yOffset = -counters[11] + 32 + 2 + 36 * (state[0] & 0xF);
            // counters[8] is rebuilt on every draw as the sum of the level scores, capped at
            // 65534, and then ranked in the total row.
            this.counters[8] = 0;
            for (int i = (state[0] & 0xF) - 1; i >= 0; i--) {

                // Numbers below 10 get a space after the label.
                String label = i < 9 ? TextTable.texts[4] + " " + (i + 1) : TextTable.texts[4] + (i + 1);
                yOffset -= 36;
                this.graphics.setColor(16711422);
                drawText(24, yOffset, label);
                int score = ((this.highScores[50 + i * 2] & 0xFF) << 8) | this.highScores[50 + i * 2 + 1] & 0xFF;

                String dist = formatScore(score);
                drawText(96 - font.stringWidth(dist), yOffset + 16 + 2, dist);
                this.graphics.setColor(16711680);
                drawText(100, yOffset + 16 + 2, TextTable.texts[3]);
                int tf = (this.counters[8] & 0xFFFF) + score;
                if (tf > 65534) {
                    tf = 65534;
                }
                this.counters[8] = ((short) tf);

                // The rank computed in updateScreen; 10 means the score made no table, and no
                // place is drawn.
                int index = this.state[35 + i] & 0xFF;
                if (index < 10) {
                    drawPlace(138, yOffset + 16 + 2, index + 1);
                }
            }
            if ((this.state[12] & 0x4) != 0) {
                this.graphics.setColor(16711422);
                yOffset += 36 * (this.state[0] & 0xF);
                drawText(24, yOffset, TextTable.texts[16]);
                int score = this.counters[8] & 0xFFFF;
                String dist = formatScore(score);
                drawText(96 - font.stringWidth(dist), yOffset + 16 + 2, dist);
                this.graphics.setColor(16711680);
                drawText(100, yOffset + 16 + 2, TextTable.texts[3]);

                int index;
                // Stops at the first row from the bottom that is not above the total; the row
                // after it is where the total would rank.
                for (index = 9; (index >= 0) && ((this.highScores[index * 5 + 3] & 0xFF) << 8 | this.highScores[index * 5 + 4] & 0xFF) > score; index--) {
                }
                if (++index < 10) {
                    drawPlace(138, yOffset + 16 + 2, index + 1);
                }
            }
        }
        this.graphics.setClip(this.originX, this.originY, 176, 204);

        // The last entered character blinks.
        int f = animTick & 0xF;
        // state[30] is the letter position 1..3 and state[31..33] the letters, taken from image 2
        // at 11 glyphs per 14x16 row.
        if ((this.state[30] == 1) && (f < 14)) {
            drawTile(2, 65, 186, (this.state[31] & 0xFF) % 11 * 14,
                    (this.state[31] & 0xFF) / 11 * 16, 14, 16);
        }
        if (this.state[30] == 2) {
            drawTile(2, 65, 186, (this.state[31] & 0xFF) % 11 * 14,
                    (this.state[31] & 0xFF) / 11 * 16, 14, 16);
            if (f < 14) {
                drawTile(2, 81, 186, (this.state[32] & 0xFF) % 11 * 14,
                        (this.state[32] & 0xFF) / 11 * 16, 14, 16);
            }
        }
        if (this.state[30] == 3) {
            drawTile(2, 65, 186, (this.state[31] & 0xFF) % 11 * 14,
                    (this.state[31] & 0xFF) / 11 * 16, 14, 16);
            drawTile(2, 81, 186, (this.state[32] & 0xFF) % 11 * 14,
                    (this.state[32] & 0xFF) / 11 * 16, 14, 16);
            if (f < 14) {
                drawTile(2, 97, 186, (this.state[33] & 0xFF) % 11 * 14,
                        (this.state[33] & 0xFF) / 11 * 16, 14, 16);
            }
        }
    }

    /**
     * One decimal place, e.g. 1234 gives "123.4".
     */
    String formatScore(int score) {
        return "" + score / 10 + "." + score % 10;
    }

    /**
     * Draws 1..10 followed by suffix texts 34..36 for 1..3 and 37 for the rest. 10 is moved left
     * by the width of "1" so its last digit lines up with the others.
     */
    void drawPlace(int x, int y, int num) {
        if (num != 10) {
            drawText(x, y, "" + num);
        } else {
            drawText(x - font.stringWidth("1"), y, "" + num);
        }
        this.graphics.setColor(16711422);
        String str = "";
        if ((num - 3 <= 0) && (TextTable.texts[34 + num - 1] != null)) {
            str = TextTable.texts[34 + num - 1];
        }
        if ((num - 3 > 0) && (TextTable.texts[37] != null)) {
            str = TextTable.texts[37];
        }
        drawText(x + font.stringWidth("" + num % 10), y, str);
        this.graphics.setColor(16711680);
    }

    /**
     * One bit per sprite column in each of 5 rows; activate sets bits and updateMotion clears them
     * when a sprite leaves the screen.
     */
    public static byte[] activeMask;

    /**
     * Confirma la letra actual del nombre. Cuando el nombre está completo,
     * inserta el nombre y el puntaje en las tablas de clasificación y las
     * guarda.
     */
    void insertHighScore() {
        animTick = 0;
        // Confirming letter 42 moves back one position, never before position 1, instead of
        // advancing.
        if (this.state[30 + this.state[30]] == 42) {
            if (this.state[30] > 1) {
                this.state[30]--;
            }
        } else {
            // Advancing starts the next position at letter 0. After position 3, or after a
            // confirmed 43, the name is stored.
            this.state[30]++;
            if (this.state[30] < 4) {
                this.state[30 + this.state[30]] = 0;
            }
            if (this.state[30] > 3
                    || this.state[30] > 1
                    && this.state[30 + this.state[30] - 1] == 43) {
                if (this.state[30 + this.state[30] - 1] == 43) {
                    for (int k1 = this.state[30] - 1; k1 < 4; k1++) {
                        this.state[30 + k1] = 42;
                    }
                }
                this.state[30] = 4;
                // The whole record 2 is edited in memory and written back by writeScores at the
                // end.
                byte[] board = this.readRecordStore();
                // In endless mode the name goes into entry highScores[50] of highScores's 10 by 5
                // table, and all 50 bytes are copied to offset 1654 of the record.
                if (this.isEndlessMode()) {
                    int bonusBase = 1654;
                    this.highScores[this.highScores[50] * 5 + 0] = this.state[31];
                    this.highScores[this.highScores[50] * 5 + 1] = this.state[32];
                    this.highScores[this.highScores[50] * 5 + 2] = this.state[33];
                    for (int k2 = 49; k2 >= 0; k2--) {
                        board[bonusBase + k2] = this.highScores[k2];
                    }
                } else {
                    int mode = this.state[0] >> 4 & 0xf;
                    // Table bases per mode, the same as in readScores: 1, 452 and 1003.
                    int base = 1003;
                    if (mode == 0) {
                        base = 1;
                    }
                    if (mode == 1) {
                        base = 452;
                    }
                    this.counters[9] = 0;
                    // For each level with a rank below 10, rows rank..8 of its table move down one
                    // and the name and level score are written at the rank. counters[9] sums all
                    // the level scores.
                    for (int k3 = (this.state[0] & 0xf) - 1; k3 >= 0; k3--) {
                        if ((this.state[35 + k3] & 0xff) < 10) {
                            for (int k4 = 8; k4 >= (this.state[35 + k3] & 0xff); k4--) {
                                for (int k5 = 4; k5 >= 0; k5--) {
                                    board[base + 50 * (k3 + 1) + (k4 + 1) * 5 + k5] = board[base + 50 * (k3 + 1) + k4 * 5 + k5];
                                }
                            }
                            int k4 = this.state[35 + k3] & 0xff;
                            board[base + 50 * (k3 + 1) + k4 * 5 + 0] = this.state[31];
                            board[base + 50 * (k3 + 1) + k4 * 5 + 1] = this.state[32];
                            board[base + 50 * (k3 + 1) + k4 * 5 + 2] = this.state[33];
                            board[base + 50 * (k3 + 1) + k4 * 5 + 3] = this.highScores[50 + k3 * 2];
                            board[base + 50 * (k3 + 1) + k4 * 5 + 4] = this.highScores[50 + k3 * 2 + 1];
                        }
                        this.counters[9] += (this.highScores[50 + k3 * 2] & 0xff) << 8
                                | this.highScores[50 + k3 * 2 + 1] & 0xff;
                    }
                    // The total is ranked only when the number of levels played equals
                    // getStageCount().
                    if ((this.state[0] & 0xf) == this.getStageCount()) {
                        this.loadScores(this.state[0] >> 4 & 0xf, 0);
                        int rank;
                        // Finds the total's rank with the same walk as drawResultScreen and
                        // inserts it into table 0 of the mode.
                        for (rank = 9; rank >= 0 && ((this.highScores[5 * rank + 3] & 0xff) << 8 | this.highScores[5 * rank + 4] & 0xff) > (this.counters[9] & 0xffff); rank--) {
                        }
                        if (++rank < 10) {
                            for (int k4 = 8; k4 >= rank; k4--) {
                                for (int k5 = 4; k5 >= 0; k5--) {
                                    board[base + (k4 + 1) * 5 + k5] = board[base + k4 * 5 + k5];
                                }
                            }
                            board[base + rank * 5 + 0] = this.state[31];
                            board[base + rank * 5 + 1] = this.state[32];
                            board[base + rank * 5 + 2] = this.state[33];
                            board[base + rank * 5 + 3] = (byte) (this.counters[9] >> 8 & 0xff);
                            board[base + rank * 5 + 4] = (byte) (this.counters[9] & 0xff);
                        }
                    }
                }
                // Once saved, the game moves on to screen 12.
                this.writeScores(board);
                this.requestScreen(12);
            }
        }
    }

    /**
     * Procesa las teclas durante la entrada del nombre: 13 y 14 cambian la
     * letra actual, 17 la confirma.
     */
    void updateNameEntry() {
        if (this.isJustPressed(17)) {
            this.sound.play(3, true);
            this.insertHighScore();
            return;
        }
        if (this.isJustPressed(13) || this.isRepeating(13)) {
            GameScreen.animTick = 0;
            // Left and right cycle the letter through 0..43 with wraparound; resetting animTick
            // restarts the blink in its visible part.
            this.state[30 + this.state[30]]--;
            if (this.state[30 + this.state[30]] < 0) {
                this.state[30 + this.state[30]] = 43;
            }
        } else if (this.isJustPressed(14) || this.isRepeating(14)) {
            GameScreen.animTick = 0;
            this.state[30 + this.state[30]]++;
            if (this.state[30 + this.state[30]] > 43) {
                this.state[30 + this.state[30]] = 0;
            }
        }
        // Up and down still scroll the results list, within a 142-px window.
        this.scrollScores(142);
    }

    /**
     * Dibuja los sprites activos y avanza sus contadores de modo.
     */
    void updateSprites() {
        // Rows are scanned from 4 down, and the first row with a negative kind ends the whole
        // scan, so unused rows must be the highest ones. stageSprites holds each row's slot count at
        // state[27] * 5 + row and the row's kind 60 bytes further on.
        for (int row = 4; row >= 0; row--) {
            byte kind = GameScreen.stageSprites[60 + (this.state[27] & 0xff) * 5 + row];
            if (kind < 0) {
                return;
            }
            for (int col = GameScreen.stageSprites[this.state[27] * 5 + row] - 1; col >= 0; col--) {
                if ((this.activeMask[row] >> col & 1) != 0) {
                    int off = row * 9 * 6 + col * 9;
                    // The low nibble of byte 1 is the mode: 0 waiting, 1 moving, 2 turning and 3
                    // slowing. Bit 4 picks the x direction and bit 5 the edge that ends the sprite
                    // vertically.
                    int mode = this.spriteData[off + 1] & 0xf;
                    if (mode == 1 || mode == 2 || mode == 3) {
                        int sx = (this.spriteData[off + 3] << 8 | this.spriteData[off + 4] & 0xff) / 10; // Posición x, almacenada multiplicada por 10
                        int sy = (this.spriteData[off + 5] << 8 & 0xffff | this.spriteData[off + 6] & 0xff) / 10 - this.scrollPosition(); // Posición y relativa al desplazamiento
                        // While state[18] is 8, every other frame draws 6 pixels higher, the same
                        // shake drawBubbles uses.
                        if (this.state[18] == 8 && (GameScreen.frameCounter & 1) == 0) {
                            sy -= 6;
                        }
                        this.drawSpriteFrame(kind, mode, sx, sy, this.spriteData[off + 2] & 0xff, (this.spriteData[off + 1] & 0x10) != 0); // El último parámetro es si la velocidad x es positiva o negativa
                    }
                    // Screen 15 freezes every mode, but sprites are still drawn above.
                    if (GameScreen.screen != 15) {
                        if (mode == 0) { // Esperando
                            // On screen 5, kinds 20, 14 and 21 stay waiting.
                            if (!this.isFlashType(kind) && !this.isBonusType(kind) || GameScreen.screen != 5) {
                                this.spriteData[off + 2]--; // Cuenta atrás hasta que aparece
                                if (this.spriteData[off + 2] == 0) {
                                    this.spriteData[off + 1] &= ~0xf;
                                    this.spriteData[off + 1] |= 1; // Ahora moviéndose
                                    this.setSpritePosition(kind, off, GameScreen.spriteKinds[kind * 8], GameScreen.spriteKinds[kind * 8 + 1]);
                                    this.initSpriteMotion(kind, off, GameScreen.spriteKinds[kind * 8], GameScreen.spriteKinds[kind * 8 + 0]);
                                }
                            }
                        } else if (mode == 1) { // Moviéndose
                            // The counter also selects frames in drawSpriteFrame. For most kinds it
                            // moves by the x speed, so faster sprites animate faster.
                            if (kind == 5) {
                                this.spriteData[off + 2]++;
                            } else if (kind == 20 || kind == 21) {
                                this.spriteData[off + 2] += 4;
                            } else {
                                this.spriteData[off + 2] -= this.spriteData[off + 7];
                            }
                        } else if (mode == 2) {
                            // Mode 2 waits 4 ticks, then reverses the x direction at table speed
                            // and resumes moving.
                            this.spriteData[off + 2]++;
                            if (this.spriteData[off + 2] - 3 > 0) {
                                this.spriteData[off + 1] &= ~0xf;
                                this.spriteData[off + 1] |= 1; // Ahora moviéndose
                                this.spriteData[off + 2] = 0;
                                if ((this.spriteData[off + 1] & 0x10) == 0) {
                                    this.spriteData[off + 7] = GameScreen.spriteKinds[kind * 8 + 2]; // Velocidad x desde la tabla
                                    this.spriteData[off + 1] |= 0x10; // Velocidad x positiva
                                } else {
                                    this.spriteData[off + 7] = (byte) -GameScreen.spriteKinds[kind * 8 + 2]; // Velocidad x desde la tabla
                                    this.spriteData[off + 1] &= ~0x10;
                                }
                            }
                        } else if (mode == 3) {
                            // Mode 3 eases the x speed toward 0 every 2 ticks and resumes moving
                            // after 64 ticks, without setting a new speed.
                            this.spriteData[off + 2]++;
                            if ((this.spriteData[off + 2] & 1) == 0) { // Cada 2 fotogramas la velocidad x se acerca a 0
                                if (this.spriteData[off + 7] < 0) {
                                    this.spriteData[off + 7]++;
                                } else if (this.spriteData[off + 7] > 0) {
                                    this.spriteData[off + 7]--;
                                }
                            }
                            if (this.spriteData[off + 2] - 64 >= 0) {
                                this.spriteData[off + 1] &= ~0xf;
                                this.spriteData[off + 1] |= 1; // Ahora moviéndose
                                this.spriteData[off + 2] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dibuja un sprite en el juego.
     *
     * @param mode 1, 2 o 3; otros modos no se dibujan
     */
    void drawSpriteFrame(int kind, int mode, int x, int y, int phase, boolean flipped) {
        // spriteKinds holds 8 bytes per kind: width, height, x speed, y speed, then the base frame
        // position for moving (+4/+5) and for modes 2 and 3 (+6/+7). Other frames are reached by
        // adding multiples of the width or height.
        int transform = Sprite.TRANS_NONE;
        // The mirror transform is used when the x direction bit is clear.
        if (!flipped) {
            transform = Sprite.TRANS_MIRROR;
        }
        int base = kind * 8;
        if (mode == 1) {
            if (kind == 5) {
                int variant = 0;
                // Kind 5 steps its frame every 4 ticks; phase values 6 and 7 of the 3-bit count
                // show rows 1 and 2, the rest row 0.
                if ((phase >> 2 & 7) == 6) {
                    variant = 1;
                }
                if ((phase >> 2 & 7) == 7) {
                    variant = 2;
                }
                this.drawSprite(7, x, y, GameScreen.spriteKinds[base + 4], GameScreen.spriteKinds[base + 5] + GameScreen.spriteKinds[base + 1] * variant, GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 1], transform);
            } else if (kind == 11) {
                int variant = phase >> 5 & 3;
                if (variant == 0) {
                    this.drawSprite(7, x, y, GameScreen.spriteKinds[base + 4], GameScreen.spriteKinds[base + 5], GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 1], transform);
                } else {
                    if ((variant & 1) != 0) {
                        this.drawSprite(7, x, y, GameScreen.spriteKinds[base + 4] + GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 5], GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 1], transform);
                    } else {
                        this.drawSprite(7, x, y, GameScreen.spriteKinds[base + 4], GameScreen.spriteKinds[base + 5] + GameScreen.spriteKinds[base + 1], GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 1], transform);
                    }
                }
            } else if (kind == 14) {
                int variant = phase >> 5 & 3;
                if (variant == 0) {
                    this.drawSprite(7, x, y, GameScreen.spriteKinds[base + 4], GameScreen.spriteKinds[base + 5], GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 1], transform);
                } else {
                    if ((variant & 1) != 0) {
                        this.drawSprite(7, x, y, GameScreen.spriteKinds[base + 4], GameScreen.spriteKinds[base + 5] + GameScreen.spriteKinds[base + 1], GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 1], transform);
                    } else {
                        this.drawSprite(7, x, y, GameScreen.spriteKinds[base + 4], GameScreen.spriteKinds[base + 5] + GameScreen.spriteKinds[base + 1] * 2, GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 1], transform);
                    }
                }
            } else if (kind == 15) {
                this.drawSprite(7, x, y, GameScreen.spriteKinds[base + 4] + GameScreen.spriteKinds[base + 0] * (phase >> 5 & 1), GameScreen.spriteKinds[base + 5] + GameScreen.spriteKinds[base + 1] * (phase >> 6 & 1), GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 1], transform);
            } else if (kind == 16 || kind == 19) {
                this.drawSprite(7, x, y, GameScreen.spriteKinds[base + 4], GameScreen.spriteKinds[base + 5] + GameScreen.spriteKinds[base + 1] * (phase >> 7 & 1), GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 1], transform);
            } else if (kind == 18 || kind == 20 || kind == 21) {
                this.drawSprite(7, x, y, GameScreen.spriteKinds[base + 4] + GameScreen.spriteKinds[base + 0] * (phase >> 5 & 3), GameScreen.spriteKinds[base + 5], GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 1], transform);
            } else {
                this.drawSprite(7, x, y, GameScreen.spriteKinds[base + 4] + GameScreen.spriteKinds[base + 0] * (phase >> 5 & 1), GameScreen.spriteKinds[base + 5], GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 1], transform);
            }
        } else if (mode == 2) {
            this.drawSprite(7, x, y, GameScreen.spriteKinds[base + 6] + GameScreen.spriteKinds[base + 0] * (phase >> 1 & 1), GameScreen.spriteKinds[base + 7], GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 1], transform);
        } else if (mode == 3) {
            // Mode 3 shows the second frame from tick 4 to 59 and the first outside that range.
            if (phase - 4 < 0 || phase - 60 >= 0) {
                this.drawSprite(7, x, y, GameScreen.spriteKinds[base + 6], GameScreen.spriteKinds[base + 7], GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 1], transform);
            } else {
                this.drawSprite(7, x, y, GameScreen.spriteKinds[base + 6] + GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 7], GameScreen.spriteKinds[base + 0], GameScreen.spriteKinds[base + 1], transform);
            }
        }
    }

    /**
     * Clears each row's mask, then activates every slot of rows 4 down to the first unused row,
     * each waiting a random 0..99 ticks.
     */
    void resetActiveFlags() {
        for (int row = 4; row >= 0; row--) {
            this.activeMask[row] = 0;
            if (GameScreen.stageSprites[60 + (this.state[27] & 0xff) * 5 + row] < 0) {
                return;
            }
            for (int col = GameScreen.stageSprites[this.state[27] * 5 + row] - 1; col >= 0; col--) {
                this.activate(row, col);
            }
        }
    }

    /**
     * Puts the sprite in mode 0 with a random wait in byte 2; updateSprites counts it down to 0
     * before the sprite appears.
     */
    void activate(int row, int col) {
        this.activeMask[row] |= 1 << col;
        int off = row * 9 * 6 + col * 9;
        this.spriteData[off + 2] = (byte) this.randomBelow(100); // Fotogramas de espera antes de aparecer
        this.spriteData[off + 1] &= ~0xf;
        this.spriteData[off + 1] |= 0; // Modo 0: esperando
    }

    /**
     * Devuelve verdadero para el tipo 20.
     *
     * @param kind Tipo a verificar
     * @return Verdadero o falso
     */
    boolean isFlashType(int kind) {
        return kind == 20;
    }

    /**
     * Devuelve verdadero para los tipos 14 y 21.
     *
     * @param kind Tipo a verificar
     * @return Verdadero o falso
     */
    boolean isBonusType(int kind) {
        return kind == 14 || kind == 21;
    }

    /**
     * Establece la posición y y la velocidad vertical iniciales del sprite.
     *
     * @param kind Tipo de sprite
     * @param off Desplazamiento dentro de spriteData
     */
    void setSpritePosition(int kind, int off, int unused, int distance) {
        // Positions are stored times 10 in world pixels; counters[5] >> 1 turns the scroll target
        // into pixels, so the sprite appears within the view at that target.
        int posY = (this.randomBelow(204 - distance) + (GameScreen.counters[5] >> 1)) * 10;
        if (this.isFlashType(kind)) {
            posY = (204 + this.randomBelow(10) + (GameScreen.counters[5] >> 1)) * 10;
        }
        // Kind 11 always starts 68 px below the top of that view.
        if (kind == 11) {
            posY = (68 + (GameScreen.counters[5] >> 1)) * 10;
        }
        // Kinds 14 and 21 start one sprite height above the view, and bit 5 is cleared for them.
        if (this.isBonusType(kind)) {
            int posX = (-distance + (GameScreen.counters[5] >> 1)) * 10;
            this.spriteData[off + 5] = (byte) (posX >> 8 & 0xff);
            this.spriteData[off + 6] = (byte) (posX & 0xff);
            this.spriteData[off + 8] = GameScreen.spriteKinds[kind * 8 + 3]; // Velocidad y desde la tabla
            this.spriteData[off + 1] &= ~0x20;
        } else {
            this.spriteData[off + 5] = (byte) (posY >> 8 & 0xff);
            this.spriteData[off + 6] = (byte) (posY & 0xff);
            this.spriteData[off + 8] = GameScreen.spriteKinds[kind * 8 + 3]; // Velocidad y desde la tabla
            this.spriteData[off + 1] |= 0x20;
        }
    }

    /**
     * Establece la posición x y la velocidad horizontal iniciales del sprite.
     *
     * @param kind Tipo de sprite
     * @param off Desplazamiento dentro de spriteData
     */
    void initSpriteMotion(int kind, int off, int speedX, int speedY) {
        this.spriteData[off + 1] &= ~0x10;
        if (this.isFlashType(kind) || this.isBonusType(kind)) {
            // Kinds 20, 14 and 21 start at a random x and pick their side at random.
            int angle = this.randomBelow(86 - speedX * 2);
            if (angle > 90 - speedX) {
                angle += 90 + speedX;
            }
            this.spriteData[off + 3] = (byte) (angle * 10 >> 8 & 0xff);
            this.spriteData[off + 4] = (byte) (angle * 10 & 0xff);
            if (this.randomBelow(2) == 0) { // Mover a la izquierda o derecha
                this.spriteData[off + 7] = GameScreen.spriteKinds[kind * 8 + 2];
                this.spriteData[off + 1] |= 0x10;
            } else {
                this.spriteData[off + 7] = (byte) -GameScreen.spriteKinds[kind * 8 + 2];
            }
        } else {
            // Other kinds enter from x 176 or from one width left of 0, and the sign of the speed
            // and bit 4 are set to match the side.
            if (this.randomBelow(2) == 0) { // Mover a la izquierda o derecha
                this.spriteData[off + 3] = 6;
                this.spriteData[off + 4] = -32; // 1760, es decir 176 * 10
                this.spriteData[off + 7] = GameScreen.spriteKinds[kind * 8 + 2];
                this.spriteData[off + 1] |= 0x10;
            } else {
                this.spriteData[off + 3] = (byte) (-speedX * 10 >> 8 & 0xff);
                this.spriteData[off + 4] = (byte) (-speedX * 10 & 0xff);
                this.spriteData[off + 7] = (byte) -GameScreen.spriteKinds[kind * 8 + 2];
            }
        }
    }

    /**
     * Actualiza la posición de cada sprite móvil
     */
    void updateMotion() {
        // Motion stops entirely when state[27] is negative, on screen 8, and on screen 15 while
        // pauseState[1] is 8.
        if (this.state[27] < 0 || GameScreen.screen == 8 || GameScreen.screen == 15
                && GameScreen.pauseState[1] == 8) {
            return;
        }
        for (int row = 4; row >= 0; row--) {
            byte kind = GameScreen.stageSprites[60 + (this.state[27] & 0xff) * 5 + row];
            if (kind < 0) {
                return;
            }
            for (int col = GameScreen.stageSprites[this.state[27] * 5 + row] - 1; col >= 0; col--) {
                // Inactive slots are reactivated while the stage-end phase is below 8, so sprites
                // keep reappearing during play.
                if ((this.activeMask[row] >> col & 1) == 0) { // Inactivo
                    if (this.state[18] < 8) {
                        this.activate(row, col);
                    }
                } else { // Activo
                    int off = row * 9 * 6 + col * 9;
                    if ((this.spriteData[off + 1] & 0xf) == 1) { // En movimiento
                        // Speeds ease back toward the table values; kind 16 adjusts x only while
                        // bit 5 of its counter is set.
                        if (this.state[18] < 8) {
                            // El tipo 16 solo ajusta la velocidad x cuando el bit 5 del contador está activo
                            if (kind != 16 || kind == 16
                                    && (this.spriteData[off + 2] >> 5 & 1) != 0) {
                                this.approachTarget((this.spriteData[off + 1] & 0x10) != 0, off + 7, kind * 8 + 2);
                            }
                            this.approachTarget((this.spriteData[off + 1] & 0x20) != 0, off + 8, kind * 8 + 3);
                        }
                        // x and y are 16-bit values times 10, with the high byte read signed so
                        // positions may be negative.
                        int posX = this.spriteData[off + 3] << 8 | this.spriteData[off + 4] & 0xff;
                        int newX;
                        if (kind == 5) {
                            newX = posX + (this.spriteData[off + 7] - this.spriteData[off + 7]
                                    * (this.spriteData[off + 2] & 0x1f) / 32); // El tipo 5 frena según los 5 bits bajos del contador
                        } else {
                            newX = posX + this.spriteData[off + 7];
                        }
                        this.spriteData[off + 3] = (byte) (newX >> 8 & 0xff);
                        this.spriteData[off + 4] = (byte) (newX & 0xff);
                        int tileX = newX / 10;
                        // Si el sprite sale por un lado, se desactiva:
                        if ((this.spriteData[off + 1] & 0x10) != 0) {
                            if (tileX + GameScreen.spriteKinds[kind * 8] < 0) {
                                this.activeMask[row] &= ~(1 << col);
                                continue;
                            }
                        } else if (tileX - 176 >= 0) {
                            this.activeMask[row] &= ~(1 << col);
                            continue;
                        }
                        int posY = this.spriteData[off + 5] << 8 & 0xffff | this.spriteData[off + 6] & 0xff; // Posición y
                        int newY;
                        if (kind == 5) {
                            newY = posY + (this.spriteData[off + 8] - this.spriteData[off + 8]
                                    * (this.spriteData[off + 2] & 0x1f) / 32);
                        } else {
                            newY = posY + this.spriteData[off + 8];
                        }
                        this.spriteData[off + 5] = (byte) (newY >> 8 & 0xff);
                        this.spriteData[off + 6] = (byte) (newY & 0xff);
                        // tileY is screen-relative, so scrolling the background can also take a
                        // sprite off the top or bottom.
                        int tileY = newY / 10 - this.scrollPosition();
                        if ((this.spriteData[off + 1] & 0x20) != 0) {
                            // Se desactiva al salir por arriba
                            if (tileY + GameScreen.spriteKinds[kind * 8 + 1] < 0) {
                                this.activeMask[row] &= ~(1 << col);
                            }
                        } else { // Se desactiva al salir por abajo
                            if (tileY - 204 >= 0) {
                                this.activeMask[row] &= ~(1 << col);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Aplica cambios aleatorios de velocidad o de modo a los sprites en movimiento.
     */
    void stirSprites() {
        for (int row = 4; row >= 0; row--) {
            byte kind = GameScreen.stageSprites[60 + (this.state[27] & 0xff) * 5 + row];
            if (kind < 0) {
                return;
            }
            for (int col = GameScreen.stageSprites[this.state[27] * 5 + row] - 1; col >= 0; col--) {
                if ((this.activeMask[row] >> col & 1) != 0) {
                    int off = row * 9 * 6 + col * 9;
                    int mode = this.spriteData[off + 1] & 0xf;
                    // Kind 5 always gets a speed kick on both axes.
                    if (kind == 5) {
                        if (mode == 1) { // Moviéndose
                            this.applyBounce((this.spriteData[off + 1] & 0x10) != 0, off + 7, kind * 8 + 2);
                            this.applyBounce((this.spriteData[off + 1] & 0x20) != 0, off + 8, kind * 8 + 3);
                        }
                    } else {
                        if (mode == 1) { // Moviéndose
                            int roll = this.randomBelow(10);
                            if (kind == 5 || kind == 10 || kind == 9 || kind == 11 || kind == 12 || kind == 14 || kind == 15 || kind == 16 || kind > 17) {
                                if (roll < 5 || this.state[18] >= 8) { // Impulso aleatorio
                                    this.applyBounce((this.spriteData[off + 1] & 0x10) != 0, off + 7, kind * 8 + 2);
                                }
                            } else {
                                if (roll < 3 || this.state[18] >= 8) { // Impulso aleatorio
                                    this.applyBounce((this.spriteData[off + 1] & 0x10) != 0, off + 7, kind * 8 + 2);
                                } else if (roll < 6) { // Cambio al modo 3 (tipo 8) o al modo 2
                                    this.spriteData[off + 1] &= ~0xf;
                                    if (kind == 8) {
                                        this.spriteData[off + 1] |= 3;
                                    } else {
                                        this.spriteData[off + 1] |= 2;
                                    }
                                    this.spriteData[off + 2] = 0; // Reinicia el contador del modo
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Da un impulso a la velocidad x o y de un sprite: el doble de la
     * velocidad de la tabla, en el sentido indicado.
     */
    void applyBounce(boolean reverse, int off, int idx) {
        if (reverse) {
            this.spriteData[off] -= -GameScreen.spriteKinds[idx] << 1;
        } else {
            this.spriteData[off] += -GameScreen.spriteKinds[idx] << 1;
        }
    }

    /**
     * Acerca poco a poco la velocidad x o y de un sprite a la de la tabla.
     *
     * @param off Desplazamiento dentro de spriteData
     * @param idx Índice en spriteKinds de la velocidad objetivo
     */
    void approachTarget(boolean positive, int off, int idx) {
        // The goal is the table speed when positive is true, otherwise its negation; the stored
        // speed steps by 1 toward it and is snapped to it when it passes.
        if (positive) {
            if (this.spriteData[off] < 0) {
                if (this.spriteData[off] < GameScreen.spriteKinds[idx]) {
                    this.spriteData[off]++;
                }
                if (this.spriteData[off] > GameScreen.spriteKinds[idx]) {
                    this.spriteData[off] = GameScreen.spriteKinds[idx];
                }
            } else {
                if (this.spriteData[off] > GameScreen.spriteKinds[idx]) {
                    this.spriteData[off]--;
                }
                if (this.spriteData[off] < GameScreen.spriteKinds[idx]) {
                    this.spriteData[off] = GameScreen.spriteKinds[idx];
                }
            }
        } else {
            if (this.spriteData[off] < 0) {
                if (this.spriteData[off] < (byte) -GameScreen.spriteKinds[idx]) {
                    this.spriteData[off]++;
                }
                if (this.spriteData[off] > (byte) -GameScreen.spriteKinds[idx]) {
                    this.spriteData[off] = (byte) -GameScreen.spriteKinds[idx];
                }
            } else {
                if (this.spriteData[off] > (byte) -GameScreen.spriteKinds[idx]) {
                    this.spriteData[off]--;
                }
                if (this.spriteData[off] < (byte) -GameScreen.spriteKinds[idx]) {
                    this.spriteData[off] = (byte) -GameScreen.spriteKinds[idx];
                }
            }
        }
    }

    /**
     * Dibuja las cuatro burbujas animadas.
     */
    void drawBubbles() {
        for (int slot = 3; slot >= 0; slot--) {
            // bonusData holds 8 bytes per bubble: x at +0/+1 and y at +2/+3 as 16-bit values in
            // sixteenths of a pixel, and at +7 the frame in bits 4..5 and the mirror bit 0x80.
            int frame = GameScreen.bonusData[slot * 8 + 7] >> 4 & 3;
            int flip = Sprite.TRANS_NONE;
            if ((GameScreen.bonusData[slot * 8 + 7] & 0x80) == 0) {
                flip = Sprite.TRANS_MIRROR; // Voltear o no voltear
            }
            int y = GameScreen.bonusData[slot * 8 + 2] << 4 | (GameScreen.bonusData[slot * 8 + 3] & 0xff) >> 4;
            if (this.state[18] == 8 && (GameScreen.frameCounter & 1) == 0) {
                y -= 6;
            }
            this.drawSprite(0, GameScreen.bonusData[slot * 8 + 0] << 4 | (GameScreen.bonusData[slot * 8 + 1] & 0xff) >> 4, y, 32 + frame % 2 * 12, 48 + frame / 2 * 12, 12, 12, flip); // Cuadros de 12x12
        }
    }

    /**
     * Respawns all four bubbles below the area.
     */
    void initBubbles() {
        for (int slot = 3; slot >= 0; slot--) {
            this.initBubble(slot);
        }
    }

    /**
     * Genera una posición de burbuja aleatoria adecuada.
     *
     * @param slot Slot a inicializar
     */
    void initBubble(int slot) {
        // x is -6..170 px, stored times 16.
        int posX = this.randomBelow(177) - 6 << 4;
        GameScreen.bonusData[slot * 8 + 0] = (byte) (posX >> 8 & 0xff);
        GameScreen.bonusData[slot * 8 + 1] = (byte) (posX & 0xff);
        // y starts 204..235 px, just below the area, stored times 16.
        int posY = 204 + this.randomBelow(32) << 4;
        GameScreen.bonusData[slot * 8 + 2] = (byte) (posY >> 8 & 0xff);
        GameScreen.bonusData[slot * 8 + 3] = (byte) (posY & 0xff);
        // Rise speed of 16..31 sixteenths per tick, and a frame step of 1..7.
        GameScreen.bonusData[slot * 8 + 5] = (byte) (this.randomBelow(16) + 16);
        GameScreen.bonusData[slot * 8 + 6] = (byte) (this.randomBelow(7) + 1);
        // Sideways drift of 0..11 sixteenths per tick; its low bit also picks the mirror bit.
        int rnd = this.randomBelow(12);
        GameScreen.bonusData[slot * 8 + 4] = (byte) rnd;
        // Only the mirror bit is set, so every bubble starts on frame 0.
        GameScreen.bonusData[slot * 8 + 7] = (byte) ((rnd & 1) << 7); // 0x80 = mirror
    }

	void updateBubbles() {
		int slot;
		// bonusData needs at least 32 bytes, 8 per slot.
		for (slot = 3; slot >= 0; --slot) {
			int v30 = (bonusData[slot * 8 + 0] << 8 | bonusData[slot * 8 + 1] & 0xFF) + (bonusData[slot * 8 + 4] & 0xFF);
			// 0xBC0 sixteenths is 188 px: a bubble drifting past x 188 is respawned.
			if (v30 - 0xBC0 >= 0) {
				initBubble(slot);
			} else {
				bonusData[slot * 8 + 0] = (byte) (v30 >> 8 & 0xFF);
				bonusData[slot * 8 + 1] = (byte) (v30 & 0xFF);
				int v31 = (bonusData[slot * 8 + 2] << 8 | bonusData[slot * 8 + 3] & 0xFF) - (bonusData[slot * 8 + 5] & 0xFF);
				// -0xC0 sixteenths is -12 px: a bubble rising fully above the top is respawned.
				if (v31 - 0xFFFFFF40 < 0) {
					initBubble(slot);
				} else {
					bonusData[slot * 8 + 2] = (byte) (v31 >> 8 & 0xFF);
					bonusData[slot * 8 + 3] = (byte) (v31 & 0xFF);
					// The frame step accumulates in the low 7 bits of byte 7, so drawBubbles'
					// frame (bits 4..5) advances once per 16 units and wraps after 4 frames.
					int v32 = (bonusData[slot * 8 + 7] & 0x7F) + (bonusData[slot * 8 + 6] & 0xFF);
					bonusData[slot * 8 + 7] &= ~0x7F;
					bonusData[slot * 8 + 7] |= (byte) (v32 & 0x7F);
				}
			}
		}
	}

	/**
	 * Masking to 0..32767 before % keeps the result at 0 or above; bound must be positive.
	 */
	private int randomBelow(int bound) {
		return (random.nextInt() & 32767) % bound;
	}

	/**
	 * drawRect covers width + 1 by height + 1 pixels, so 1 is taken off each to match fillBox.
	 */
	private void drawFrame(int x, int y, int width, int height) {
		graphics.drawRect(originX + x, originY + y, width - 1, height - 1);
	}

	/**
	 * All the draw helpers add originX and originY, so callers pass coordinates inside the 176x204
	 * area.
	 */
	private void fillBox(int x, int y, int width, int height) {
		graphics.fillRect(originX + x, originY + y, width, height);
	}

	private void drawLineAt(int x1, int y1, int x2, int y2) {
		graphics.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
	}

	private void drawSprite(int imageIndex, int dstX, int dstY, int srcX, int srcY, int srcW, int srcH, int transform) {
		graphics.drawRegion(images[imageIndex], srcX, srcY, srcW, srcH, transform, originX + dstX, originY + dstY, Graphics.TOP | Graphics.LEFT);
	}

	private void drawTile(int imageIndex, int dstX, int dstY, int srcX, int srcY, int srcW, int srcH) {
		graphics.drawRegion(images[imageIndex], srcX, srcY, srcW, srcH, Sprite.TRANS_NONE, originX + dstX, originY + dstY, Graphics.TOP | Graphics.LEFT);
	}

	private void drawImageRegion(Image image, int dstX, int dstY, int srcX, int srcY, int srcW, int srcH) {
		graphics.drawRegion(image, srcX, srcY, srcW, srcH, Sprite.TRANS_NONE, originX + dstX, originY + dstY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Adds fontMetrics[1] so text sits vertically centred in a 16-px line.
	 */
	private void drawText(int x, int y, String text) {
		graphics.drawString(text, originX + x, originY + y + (fontMetrics[1]), Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Draws outline copies 1 px right and 1 px down, then the fill text on top at x.
	 */
	private void drawOutlinedText(int x, int y, String text, int fillColor, int outlineColor) {
		int baseX = x + originX;
		int baseY = y + originY;
		graphics.setColor(outlineColor);
		graphics.drawString(text, baseX - 1 + 2, baseY + (fontMetrics[1]), Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, baseX, baseY + 1 + (fontMetrics[1]), Graphics.TOP | Graphics.LEFT);
		graphics.setColor(fillColor);
		graphics.drawString(text, baseX - 1 + 1, baseY + (fontMetrics[1]), Graphics.TOP | Graphics.LEFT);
	}

	private void vibrate(int durationUnits) {
		// Vibrates only when settings[1] bit 0x02 is set, 50 ms per unit.
		if ((settings[1] & 0x02) != 0)
			AquaRush2d.display.vibrate(50 * durationUnits);
	}

	/**
	 * Bit i is set when counter i is between 10 and 127, from the sixth tick of holding, so
	 * isRepeating fires every tick after that.
	 */
	private int buildRepeatMask() {
		int i;
		int r = 0;
		for (i = 0; i < 8; ++i) {
			int v1 = (int) ((bitMasks[0] >> i * 8) & 0xFF);
			if (screen == 7) {
				if (v1 > 9 && v1 < 128) {
					r |= 1 << i;
				}
			} else {
				if (v1 > 9 && v1 < 128) {
					r |= 1 << i;
				}
			}
		}
		return r;
	}

	/**
	 * Bit i is set from the second tick of holding (counter 2..126).
	 */
	private int buildHeldMask() {
		int i;
		int r = 0;
		for (i = 0; i < 8; ++i) {
			int v1 = (int) ((bitMasks[0] >> i * 8) & 0xFF);
			if (v1 > 1 && v1 < 128) {
				r |= 1 << i;
			}
		}
		return r;
	}

	/**
	 * Bit i is set only on the first tick of a press (counter exactly 1).
	 */
	private int buildPressedMask() {
		int i;
		int r = 0;
		for (i = 0; i < 8; ++i) {
			if (((bitMasks[0] >> i * 8) & 0xFF) == 1) {
				r |= 1 << i;
			}
		}
		return r;
	}

	private boolean isJustPressed(int index) {
		return checkFlag(index, buildPressedMask());
	}

	private boolean isRepeating(int index) {
		return checkFlag(index, buildRepeatMask());
	}

	/**
	 * True when the key is not held past its first tick, or when a soft-key code blocks all
	 * queries.
	 */
	private boolean isNotHeld(int index) {
		if (checkFlag(index, buildHeldMask())) {
			return false;
		}
		return true;
	}

	/**
	 * While a soft-key code is pending every query is false, so isNotHeld then returns true.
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

	/**
	 * When id is not loaded, tracks 19..24 are released first, then id plays along with any ids
	 * grouped with it.
	 */
	public void playMusic(int id, boolean restart) {
		if (!sound.isLoaded(id)) {
			releaseMusic();
		}
		sound.play(id, restart);
		// A non-null soundGroups entry lists ids switched along with id.
		if (soundGroups[id] != null) {
			for (int i = soundGroups[id].length - 1; i >= 0; --i) {
				sound.play(soundGroups[id][i], restart);
			}
		}
	}

	/**
	 * Releases the looping tracks, ids 19 up to the last id.
	 */
	public void releaseMusic() {
		for (int id = 19; id < soundGroups.length; ++id) {
			sound.release(id);
		}
	}

	/**
	 * Each key has an 8-bit counter at shift. It is 0 when idle and 1 on the first tick down, then
	 * 2, 4, 6 and so on (up to 126) while held, 128 on the tick after release, and back to 0 after
	 * that.
	 */
	private void updateStateBits(int bits, int mask, int shift, int index) {
		int v1 = (int) ((bitMasks[index] >> shift) & 0xFF);
		bitMasks[index] &= 0L - ((0xFFL << shift) + 1L);
		if ((mask & bits) != 0) {
			if (v1 == 0 || v1 == 128) {
				bitMasks[index] |= 1L << shift;
			}
			if (v1 >= 1 && v1 < 128) {
				long v3 = (v1 >> 1) + 1L;
				if (v3 > 0x3F) {
					v3 = 0x3F;
				}
				bitMasks[index] |= v3 << (1 + shift);
			}
		} else {
			if (v1 >= 1 && v1 < 128) {
				bitMasks[index] |= 128L << shift;
			}
		}
	}

	/**
	 * One counter update per key per tick, so counters advance once per logic tick however many
	 * key events arrived.
	 */
	private void applyInputs() {
		int v14 = readInputBits();
		updateStateBits(v14, 2, 0, 0);
		updateStateBits(v14, 4, 8, 0);
		updateStateBits(v14, 8, 16, 0);
		updateStateBits(v14, 16, 24, 0);
		updateStateBits(v14, 1, 32, 0);
		updateStateBits(v14, 32, 40, 0);
		updateStateBits(v14, 64, 48, 0);
		updateStateBits(v14, 128, 56, 0);
		if (pendingLabels < 0 && inputCode == 0) {
			// Soft keys are turned into a code only when no label change is pending and no code is
			// waiting.
			int v6 = consumePendingPress();
			// Soft-key releases get their own counters in bitMasks[6], only while no code is
			// pending and pendingLabels is negative.
			updateStateBits(v6, 1, 0, 6);
			updateStateBits(v6, 2, 8, 6);
		}
	}

	/**
	 * Turns a recorded soft-key release (bit 12 for key -6, bit 13 for key -7) into inputCode 1 or
	 * 2; the first wins when both are set, and both bits are cleared.
	 */
	private int consumePendingPress() {
		int result = 0;
		if ((bitMasks[1] & 0x1000) != 0) {
			result |= 1;
			inputCode = 1;
		} else if ((bitMasks[1] & 0x2000) != 0) {
			result |= 2;
			inputCode = 2;
		}
		if (inputCode != 0) {
			// The screen goes in the high bits, e.g. a right soft key in screen 7 gives 0x72.
			inputCode |= screen << 4;
			bitMasks[1] &= ~0x1000L;
			bitMasks[1] &= ~0x2000L;
		}
		return result;
	}

	/**
	 * Maps bitMasks[1] to the counter order of applyInputs; key 0 sets all three number columns at
	 * once.
	 */
	private int readInputBits() {
		int bits = 0;
		if ((bitMasks[1] & 0x10) != 0) {
			bits |= 2;
		}
		if ((bitMasks[1] & 0x20) != 0) {
			bits |= 4;
		}
		if ((bitMasks[1] & 0x40) != 0) {
			bits |= 8;
		}
		if ((bitMasks[1] & 0x80) != 0) {
			bits |= 16;
		}
		if ((bitMasks[1] & 0x100) != 0) {
			bits |= (1 << 0);
		}
		if ((bitMasks[1] & (1 << 1)) != 0) {
			bits |= (1 << 5);
		}
		if ((bitMasks[1] & (1 << 2)) != 0) {
			bits |= (1 << 6);
		}
		if ((bitMasks[1] & (1 << 3)) != 0) {
			bits |= (1 << 7);
		}
		if ((bitMasks[1] & (1 << 0)) != 0) {
			bits |= (1 << 5) | (1 << 6) | (1 << 7);
		}
		return bits;
	}

	/**
	 * Timed events that follow update: splash sound and timeout, end of scroll on screen 5,
	 * caption timing on 6 and 7, stage-end phases 7 to 10, and the timeouts of screens 8, 10 and
	 * 12.
	 */
	private void updateStage() {
		if (screen != 15 && screen != 14) {
			// Wraps to 0 after 32767 and stays frozen in screens 14 and 15.
			++animTick;
			animTick &= 0x7FFF;
		}

		if (screen == 3) {
			if (animTick == 1) {
				// Each screen's opening sound plays on its first tick.
				sound.play(0, true);
			}
			if (animTick > 50) {
				state[30] = 0;
				requestScreen(4);
			}
		}
		if (screen == 4) {
			if (animTick == 1) {
				sound.play(1, true);
			}
		}
		if (screen == 5) {
			// Screen 5 ends when smoothScroll has reached the scroll target.
			if (counters[4] == counters[5]) {
				requestScreen(6);
			}
		}
		if (screen == 6) {
			// After 56 caption ticks, bits 6 and 5 are cleared so play starts, and the special row
			// state[24] is reset.
			state[28]++;
			if (state[28] > 56) {
				state[12] &= ~0x40;
				state[12] &= ~0x20;
				state[24] = -1;
				state[14] = 0;
				requestScreen(7);
			}
		}

		if (screen == 7) {
			if (state[28] < 72) {
				state[28]++;
			}

			// counters[7] grows by 1 every other tick while bit 3 is set, stopping at 0xFFFF.
			if ((state[13] & 0x08) != 0) {
				if ((animTick & 1) != 0) {
					int x = counters[7] & 0xFFFF;
					if (x < 0xFFFF) {
						x++;
					}
					counters[7] = (short) (x & 0xFFFF);
				}
			}

			updateChainTimer();

			byte phase = state[18];
			// Phase 7 becomes 8 after 16 ticks: sound 10, bursts of kinds 0 and 5 at the special
			// row, and 10 units (500 ms) of vibration.
			if (phase == 7 && animTick > 16) {
				state[18] = 8;
				sound.play(10, true);
				queueEffect(0, state[24]);
				queueEffect(5, state[24]);
				vibrate(10);
				animTick = 0;
			}
			// After 48 ticks of phase 8 the ceiling is removed (0x80 as a byte is -128), the board
			// is cleared and sprites are stopped (state[27] = -1).
			if (phase == 8) {
				if (animTick > 48) {
					state[18] = 9;
					state[17] = (byte) 0x80;
					clearBoard();
					state[27] = (byte) 0xFF;
					animTick = 0;
				}
			}
			if (phase == 9 && animTick > 4) {
				state[18] = 10;
				animTick = 0;
			}
			// Phase 10 ends after 16 ticks with screen 8; state[30] holds the next level number
			// for drawResultPanel.
			if (phase == 10 && animTick > 16) {
				requestScreen(8);
				state[18] = 0;
				int x = (state[0] & 0xF);
				x++;
				state[30] = (byte) x;
			}

			// The squash timers in the low nibbles count down once per tick.
			for (int v6 = 0; v6 < 3; ++v6) {
				if (((state[7 + v6]) & 0x0F) > 0) {
					state[7 + v6] = (byte) ((state[7 + v6] & 0xF0) | ((state[7 + v6] & 0x0F) - 1));
				}
			}
		}
		if (screen == 8) {
			// The result panel continues by itself after 142 ticks.
			if (animTick > 142) {
				saveScore();
			}
		}
		if (screen == 9) {
			updateChainTimer();
		}
		if (screen == 10) {
			if (animTick > 140) {
				chooseScoreScreen();
			}
		}
		if (screen == 12) {
			// After 20 ticks screen 12 gets label set 10; after 100 it returns to the splash.
			if (animTick == 20) {
				setPendingLabels(10);
			}
			if (animTick > 100) {
				requestScreen(3);
			}
		}

	}

	/**
	 * Counts down the badge timer state[21] unless a clear is running (bit 4), though a special
	 * clear (state[24] at 0 or above) counts anyway. At 0 the chain resets and the chain bit
	 * clears; state[22] steps the star animation up to 5.
	 */
	void updateChainTimer() {
		if (state[21] != 0) {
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

	/**
	 * Loops until finished: each tick reads input, runs logic, label updates, timed events and
	 * screen changes, then draws and waits so each tick takes 50 ms on average.
	 */
	public void run() {
		// Waits until the display reports more than 182 px of height before anything is sized from
		// it.
		while (getHeight() - 182 <= 0) {
			Thread.yield();
		}
		frameDivisor = Byte.parseByte(app.getAppProperty("NAMCO-LOOP"));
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

		long a1;

		while (!finished) {
			if (!isShown()) {
				Thread.yield();
				continue;
			}
			// ticksPerFrame counts logic ticks since startTime; the clock restarts only after a frame
			// is drawn and the count reset.
			if (ticksPerFrame == 0) {
				startTime = System.currentTimeMillis();
			}

			if (loadErrors == 0) {
				// A pause turns board screens 5..8 into pause screen 15 at once; key state is
				// cleared so no press carries over.
				if (app.paused) {
					if (screen == 5 || screen == 6 || screen == 7 || screen == 8) {
						requestScreen(15);
						updateScreen();
					}
					bitMasks[0] = 0L;
					bitMasks[1] = 0L;
					inputCode = 0;
					app.paused = false;
					continue;
				}
				applyInputs();
				if (inputCode != 0) {
					handleInput();
				} else {
					update();
				}
				ticksPerFrame++;
				// Labels are applied after the logic, so a handler that calls setPendingLabels
				// takes effect on the same tick.
				if (pendingLabels >= 0) {
					applyPendingLabels();
				}
				updateStage();
				// Screen changes are committed before drawing, so the new screen appears on this
				// frame.
				if (requestedScreen != -1) {
					updateScreen();
				}
			} else {
				// While loads are failing, only the image load is retried and the logic waits.
				loadScreenImages();
			}

			// in these screens only every frameDivisor-th logic tick is drawn
			if (((screen == 7 && state[18] < 8) || screen == 8 || screen == 11 || screen == 13 || screen == 14)
					&& ((ticksPerFrame % frameDivisor) != 0)) {
				Thread.yield();
				continue;
			}
			render();
			flushGraphics();

			// 50 ms per logic tick since the frame started
			a1 = ticksPerFrame * 50;
			ticksPerFrame = 0;
			// Example: with frameDivisor 2 two ticks run back to back, one frame is drawn, and the loop
			// waits until 100 ms after startTime, leaving up to 1 ms early.
			do {
				Thread.yield();
			} while (System.currentTimeMillis() - startTime < a1 - 1);
		}
		app.notifyDestroyed();
	}

	/**
	 * Screen 0 draws nothing; otherwise the screen is drawn and the soft-key labels go on top.
	 */
	public void render() {
		if (screen == 0) {
			return;
		}
		graphics.setFont(font);
		drawScreen();
		++frameCounter;
		frameCounter &= 0xAFFFFFFF;
		drawSoftKeyLabels();

	}

	/**
	 * Soft keys -6 and -7 are ignored on press and handled on release. Number keys set bits by
	 * column (1/4/7, 2/5/8, 3/6/9) as bits 1..3 and key 0 sets bit 0. Other keys go through
	 * getGameAction to bits 4..8.
	 */
	protected void keyPressed(int i) {
		if (i == -6) {
			return;
		}
		if (i == -7) {
			return;
		}

		if (i == Canvas.KEY_NUM0) {
			bitMasks[1] |= 1;
			return;
		}
		if (i == Canvas.KEY_NUM1 || i == Canvas.KEY_NUM4 || i == Canvas.KEY_NUM7) {
			bitMasks[1] |= 1 << 1;
			return;
		}
		if (i == Canvas.KEY_NUM2 || i == Canvas.KEY_NUM5 || i == Canvas.KEY_NUM8) {
			bitMasks[1] |= 1 << 2;
			return;
		}
		if (i == Canvas.KEY_NUM3 || i == Canvas.KEY_NUM6 || i == Canvas.KEY_NUM9) {
			bitMasks[1] |= 1 << 3;
			return;
		}

		// getGameAction can throw for a code with no game action; the key is then compared
		// unchanged.
		try {
			i = getGameAction(i);
		} catch (Exception e) {

		}
		if (i == Canvas.UP) {
			bitMasks[1] |= 1 << 4;
			return;
		}
		if (i == Canvas.DOWN) {
			bitMasks[1] |= 1 << 5;
			return;
		}
		if (i == Canvas.LEFT) {
			bitMasks[1] |= 1 << 6;
			return;
		}
		if (i == Canvas.RIGHT) {
			bitMasks[1] |= 1 << 7;
			return;
		}
		if (i == Canvas.FIRE) {
			bitMasks[1] |= 1 << 8;
			return;
		}
	}

	/**
	 * Soft-key releases are recorded only while no code is waiting; star toggles sound bit 0 at
	 * once.
	 */
	public void keyReleased(int key) {
		if (key == -6 && inputCode == 0) {
			bitMasks[1] |= 1 << 12;
			return;
		}
		if (key == -7 && inputCode == 0) {
			bitMasks[1] |= 1 << 13;
			return;
		}

		if (key == Canvas.KEY_STAR) {
			settings[1] ^= 0x01;
			if ((settings[1] & 0x01) != 0) {
				sound.enable();
			} else {
				sound.disable();
			}
			return;
		}
		if (key == Canvas.KEY_NUM0) {
			bitMasks[1] &= ~1;
			return;
		}
		if (key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM7) {
			bitMasks[1] &= ~(1 << 1);
			return;
		}
		if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM8) {
			bitMasks[1] &= ~(1 << 2);
			return;
		}
		if (key == Canvas.KEY_NUM3 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM9) {
			bitMasks[1] &= ~(1 << 3);
			return;
		}

		try {
			key = getGameAction(key);
		} catch (Exception e) {

		}
		if (key == Canvas.UP) {
			bitMasks[1] &= ~(1 << 4);
			return;
		}
		if (key == Canvas.DOWN) {
			bitMasks[1] &= ~(1 << 5);
			return;
		}
		if (key == Canvas.LEFT) {
			bitMasks[1] &= ~(1 << 6);
			return;
		}
		if (key == Canvas.RIGHT) {
			bitMasks[1] &= ~(1 << 7);
			return;
		}
		if (key == Canvas.FIRE) {
			bitMasks[1] &= ~(1 << 8);
			return;
		}
	}

	/**
	 * The left label is drawn at x 1 and the right one aligned to end at x 175, both at y 188.
	 */
	private void drawSoftKeyLabels() {
		if (softKeyLabels[0] != null) {
			drawOutlinedText(1, 188, softKeyLabels[0], 0x00FEFEFE, 0x00101010);
		}
		if (softKeyLabels[1] != null) {
			drawOutlinedText(176 - (font.stringWidth(softKeyLabels[1]) + 1), 188, softKeyLabels[1], 0x00FEFEFE, 0x00101010);
		}

	}
}
