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
    public static long[] rowMasks;
    public static Image[] images;
    Image backBuffer;

    public static String[] labelsA;
    public static String[] imagePaths;

    public static short originX;
    public static short originY;
    public static short frameCounter;
    public static short frameCounter2;

    public static byte prevScreen;

    public static byte stage;
    public static byte hintCommand;
    public static byte[] menuFlags;
    public static byte[] state;
    public static byte[] counters2;
    public static byte[] actionCodes;
    public static byte[] colorTable;
    public static byte[] bonusTable;
    public static byte[] animTable;
    public static byte[] palette;

    public static short[] counters;

    public static String[] labels;
    public static TextTable strings;
    public static String[] helpLines;
    protected Menu menu;


    static final byte[][] cache = {null, null, null, null, null, null, null, null, null, null, null, null, null,
                              null, null, null, null, null, null, null, null, null, null, null, null};

    /**
     * x,y pairs into image 0 for arrow sprites: 0/1 right, 2/3 left, 4/5 up, 6/7 down. Entries
     * 8..15 are the second set, used by drawHelp when crimson is false.
     */
    static short[] frameOffsets = new short[]{0, 16, 0, 24, 0, 32, 0, 40, 56, 48, 56, 56, 56, 64, 56, 72};


    public static byte level = 1;

    int pendingKey = -1;


    /**
     * Ten colors cycled by drawColorBars, whose modulo assumes exactly ten.
     */
    static final int[] colorPalette = {16189295, 16189419, 5458935, 2529783, 518135, 651909, 3207689, 11794183, 16232199, 16189191};

    /**
     * Pairs of code and display name. Language number n refers to entries 2n and 2n+1.
     */
    public static final String[] languages = {"en", "ENGLISH", "de", "DEUTSCH", "es", "ESPA\u00d1OL", "fr", "FRAN\u00c7AIS", "it", "ITALIANO", "nl", "NEDERLANDS", "cs", "\u010cE\u0160TINA"};


    long startTime;

    /**
     * Draws the two framed images driven by state[28]: the first slides in and is held,
     * then the second is held and slides out.
     */
    void drawTransition() {
        // state[28] runs 0..71 in four phases: 0-15, 16-35, 36-55 and 56-71. At 72 and above
        // nothing is drawn.
        if (this.state[28] >= 72) {
            return;
        }
        if (!isBonusStage()) {
            drawNextPiece();
        }
        // True when the third image path is the default /fr0.png. Then the centering width stays 5
        // and the row offset stays 0.
        boolean frenchLocale = this.imagePaths[2].equals("/fr0.png");
        int transitionRow = 0;
        byte width = 5;
        if (!frenchLocale) {
            // Each language has 28 stageTable entries. Offsets 15..17 and 18..20 hold the two
            // frames' column, row and width in 14x16 cells.
            transitionRow = 28 * this.menuFlags[2];
        }

        if (this.state[28] < 16) {
            if (!frenchLocale) {
                width = this.stageTable[transitionRow + 15 + 2];
            }
            // Centered in the 176-pixel width: width 5 gives x = (176 - 70) >> 1 = 53.
            int x = (176 - width * 14) >> 1;
            // The last argument shrinks from 176 - x (123 for x = 53) at step 0 to 123/16 = 7 at
            // step 15.
            drawSliceV(x, 96,
                    this.stageTable[transitionRow + 15] * 14,
                    this.stageTable[transitionRow + 15 + 1] * 16,
                    this.stageTable[transitionRow + 15 + 2] * 14,
                    (16 - this.state[28]) * (176 - x) / 16);
            return;
        } else if (this.state[28] < 36) {
            if (!frenchLocale) {
                width = this.stageTable[transitionRow + 15 + 2];
            }
            drawSpriteFrame(6, (176 - width * 14) >> 1, 96,
                    this.stageTable[transitionRow + 15] * 14,
                    this.stageTable[transitionRow + 15 + 1] * 16,
                    this.stageTable[transitionRow + 15 + 2] * 14,
                    16);
            return;
        } else if (this.state[28] < 56) {
            if (!frenchLocale) {
                width = this.stageTable[transitionRow + 18 + 2];
            }
            drawSpriteFrame(6, (176 - width * 14) >> 1, 96,
                    this.stageTable[transitionRow + 18] * 14,
                    this.stageTable[transitionRow + 18 + 1] * 16,
                    this.stageTable[transitionRow + 18 + 2] * 14,
                    16);
            return;
        } else if (this.state[28] < 72) {
            if (!frenchLocale) {
                width = this.stageTable[transitionRow + 18 + 2];
            }
            int x = (176 - width * 14) >> 1;
            // Grows from 1/16 of 176 - x at step 56 to the full 176 - x at step 71.
            drawSliceV(x, 96,
                    this.stageTable[transitionRow + 18] * 14,
                    this.stageTable[transitionRow + 18 + 1] * 16,
                    this.stageTable[transitionRow + 18 + 2] * 14,
                    (this.state[28] + 1 - 56) * (176 - x) / 16);
        }
    }


    void drawColorBars() {
        // Colors advance one slot every two frames. Ten 14-pixel bars cover x 18..157 and are
        // drawn right to left.
        int f = (frameCounter >> 1) % 10;

        for (int i = 9; i >= 0; i--) {
            graphics.setColor(colorPalette[(f + i) % 10]);
            fillBox(18 + i * 14, 68, 14, 68);
        }
    }


    void handleBack() {

        // Key 17 is ignored until frameCounter passes 40.
        if (isSetInOnes(17) && frameCounter > 40) {
            handleSelect();
        }
    }


    void handleSelect() {
        if (isHighScore()) {
            requestScreen(11);
        } else {
            requestScreen(12);
        }
    }

    void loadLanguages() {
        try {
            String avail = this.app.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
            this.state[30] = 0;
            // state[30] == 0 means the language list is open for choosing. With no list, the
            // default language is loaded and the list is skipped.
            if (avail == null) {
                String def = this.app.getAppProperty("NAMCO-DEFAULT-LANGUAGES");
                if (def == null) {
                    def = "en";
                }
                strings = new TextTable(def);
                this.menuFlags[2] = 0;
                this.state[30] = 1;
                setAction(1);
                return;
            }

            // Codes are two letters with one separator, so "en,de,fr" (8 chars) gives 8/3+1 = 3
            // entries. A trailing separator makes the last substring run past the end, and the
            // catch below abandons the list.
            labels = new String[avail.length() / 3 + 1];
            MenuState.items[4] = new String[labels.length];
            MenuState.selection = new byte[2];
            MenuState.selection[0] = 0;
            for (int i = 0; i < labels.length; i++) {
                labels[i] = avail.substring(i * 3, 2 + i * 3);
                int j = 0;
                // Every code must be listed in languages. The search has no bound, so an unknown
                // code throws and ends in the catch.
                while (!languages[j].equals(labels[i])) {
                    j += 2;
                }
                MenuState.items[4][i] = languages[j + 1];
                // j is the array index of the code, twice the language number kept in
                // menuFlags[2], so the current language starts selected.
                if (j == this.menuFlags[2] << 1) {
                    MenuState.selection[0] = (byte) i;
                }
            }
            MenuState.current = 4;
            MenuState.selection[1] = MenuState.selection[0];
        } catch (Exception e) {
        }
    }

    void updateLanguageMenu() {
        if (isSetInOnes(17)) {
            applyLanguage(true);
            return;
        }
        if (this.state[30] == 0) {
            if (isSetInOnes(15)) {
                MenuState.selection[0] = (byte) (MenuState.selection[0] - 1);
                if (MenuState.selection[0] < 0) {
                    MenuState.selection[0] = (byte) (MenuState.items[MenuState.current].length - 1);
                }
            } else if (isSetInOnes(16)) {
                MenuState.selection[0] = (byte) (MenuState.selection[0] + 1);
                if (MenuState.selection[0] > MenuState.items[MenuState.current].length - 1) {
                    MenuState.selection[0] = 0;
                }
            }
            MenuState.selection[1] = MenuState.selection[0];
        }
    }


    void applyLanguage(boolean playSound) {

        // The first call, with state[30] == 0, loads the chosen language. A later call only sets
        // sound and moves to screen 3.
        if (this.state[30] == 0) {
            setAction(0);
            runAction();
            strings = new TextTable(labels[MenuState.selection[0]]);
            this.state[30] = 1;

            rowMasks[0] = 0L;
            rowMasks[1] = 0L;

            int i = 0;
            while ((i < languages.length) &&
                    (!languages[(i << 1)].equals(labels[MenuState.selection[0]]))) {
                i++;
            }
            if (i >= languages.length) {
                i = 0;
            }
            // menuFlags[2] holds the language number, which picks the /r, /g and /fr images and
            // the 28-entry stageTable row in drawTransition.
            this.menuFlags[2] = (byte) i;

            setAction(1);
            MenuState.items[4] = null;
            labels = null;
            System.gc();
            Thread.yield();

            // Fall back to the default images when no localized one exists.
            this.imagePaths[0] = ("/r" + this.menuFlags[2] + ".png");
            try {
                Image.createImage(this.imagePaths[0]);
            } catch (Exception e) {
                this.imagePaths[0] = "/r0.png";
            }

            this.imagePaths[1] = ("/g" + this.menuFlags[2] + ".png");
            try {
                Image.createImage(this.imagePaths[1]);
            } catch (Exception e) {
                this.imagePaths[1] = "/g0.png";
            }

            this.imagePaths[2] = ("/fr" + this.menuFlags[2] + ".png");
            try {
                Image.createImage(this.imagePaths[2]);
            } catch (Exception e) {
                this.imagePaths[2] = "/fr0.png";
            }

        } else {

            // Bit 0 of menuFlags[1] is the sound flag. It is cleared, then set again only when
            // playSound is true.
            this.menuFlags[1] = (byte) (this.menuFlags[1] & 0xFFFFFFFE);

            if (playSound) {
                this.menuFlags[1] = (byte) (this.menuFlags[1] | 0x1);
            }
            if ((this.menuFlags[1] & 0x1) != 0) {
                this.menu.showSoundOn();
            } else {
                this.menu.showSoundOff();
            }
            requestScreen(3);
        }
    }

    void drawScoreList() {
        this.graphics.setColor(16711422);
        // selection[1] cycles 0..3, picking the title from texts[38..41].
        int titleX = 176 - font.stringWidth(strings.texts[38 + MenuState.selection[1]]);
        titleX >>= 1;
        drawText(titleX, 4, strings.texts[38 + MenuState.selection[1]]);

        drawSpriteFrame(0, 0, 98, this.frameOffsets[2], this.frameOffsets[3], 8, 8);
        drawSpriteFrame(0, 168, 98, this.frameOffsets[0], this.frameOffsets[1], 8, 8);

        if (counters[11] > 0) {
            drawSpriteFrame(0, 84, 22, this.frameOffsets[4], this.frameOffsets[5], 8, 8);
        }
        if (counters[11] < counters[13] - 143) {
            drawSpriteFrame(0, 84, 177, this.frameOffsets[6], this.frameOffsets[7], 8, 8);
        }
        this.graphics.setClip(this.originX + 9, this.originY + 32, 158, 143);
        // Rows are 18 pixels apart. The first decrement puts row 9 at 196 - scroll, and row 0 ends
        // at 34 - scroll.
        int yOffset = -counters[11] + 32 + 2 + 180;
        for (int i = 9; i >= 0; i--) {
            this.graphics.setColor(16711422);
            yOffset -= 18;

            // Only rows whose top lies in 16..175 are drawn. The clip trims partly visible ones.
            if ((yOffset >= 16) && (yOffset <= 175)) {
                drawNumberedLabel(24, yOffset, i + 1);

                // Each entry is 5 bytes: three letter indices into labelsA, then a big-endian
                // score. The high byte stays signed, so a score with bit 15 set reads as negative
                // and shows the empty text.
                int score = (this.colorTable[(i * 5 + 3)] << 8 | this.colorTable[(i * 5 + 4)] & 0xFF);
                if (score < 0) {
                    this.graphics.setColor(10526880);
                    drawText(155 - font.stringWidth(strings.texts[19]), yOffset, strings.texts[19]);
                    this.graphics.setColor(16711422);
                } else {
                    drawText(57, yOffset, labelsA[this.colorTable[(i * 5)]] + labelsA[this.colorTable[(i * 5 + 1)]] + labelsA[this.colorTable[(i * 5 + 2)]]);
                    this.graphics.setColor(16711680);
                    // Table 3 shows the raw integer with texts[8]. The others show tenths through
                    // formatScore with texts[3].
                    String huh = MenuState.selection[1] == 3 ? Integer.toString(score) + " " + strings.texts[8] : formatScore(score) + " " + strings.texts[3];

                    drawText(155 - font.stringWidth(huh), yOffset, huh);
                }
            }
        }
        this.graphics.setClip(this.originX, this.originY, 176, 204);
    }

    void scrollScores(int boxHeight) {
        // counters[11] is the scroll offset and counters[12] the step: 5 on a fresh press, plus 1
        // per held frame up to 15.
        if ((isSetInOnes(15)) || (isSetInHeld(15))) {
            counters[11] = (short) (counters[11] - counters[12]);
            if (counters[11] < 0) {
                counters[11] = 0;
            }
        } else if ((isSetInOnes(16)) || (isSetInHeld(16))) {
            counters[11] = (short) (counters[11] + counters[12]);
            // Bounded below by 0, so a list shorter than the box cannot scroll.
            int limit = counters[13] - boxHeight;
            if (limit < 0) {
                limit = 0;
            }
            if (counters[11] > limit) {
                counters[11] = (short) limit;
            }
        }
        if ((!isSetInHeld(15)) && (!isSetInHeld(16))) {
            counters[12] = 5;
        } else if (counters[12] < 15) {
            counters[12] = (short) (counters[12] + 1);
        }
    }


    void updateMainMenu() {
        if (isSetInOnes(17)) {
            this.menu.setItem(3, true);
            openSubmenu();
            return;
        }
        if (isSetInOnes(13)) {
            this.menu.setItem(4, true);
            // Keys 13 and 14 cycle through the four tables 0..3, reload from entry 0 and reset the
            // scroll.
            MenuState.selection[0] = (byte) (MenuState.selection[0] - 1);
            if (MenuState.selection[0] < 0) {
                MenuState.selection[0] = 3;
            }
            loadScores(MenuState.selection[0], 0);
            counters[11] = 0;
        } else if (isSetInOnes(14)) {
            this.menu.setItem(4, true);
            MenuState.selection[0] = (byte) (MenuState.selection[0] + 1);
            if (MenuState.selection[0] - 4 >= 0) {
                MenuState.selection[0] = 0;
            }
            loadScores(MenuState.selection[0], 0);
            counters[11] = 0;
        }
        MenuState.selection[1] = MenuState.selection[0];
        scrollScores(143);
    }

    void openSubmenu() {
        MenuState.selection[1] = MenuState.selection[0];
        MenuState.selection[0] = 1;
        hintCommand = prevScreen;
        prevScreen = -1;
        changeState(20, true);
    }

    void drawHelp(boolean crimson) {

        // crimson selects arrow sprites 0..7, otherwise 8..15.
        int helpOffset = crimson ? 0 : 8;
        this.graphics.setColor(16711422);
        int titleX = 176 - font.stringWidth(strings.texts[33]);
        titleX >>= 1;
        drawText(titleX, 2, strings.texts[33]);
        if (counters[9] > 0) {
            drawSpriteFrame(0, 84, 22, this.frameOffsets[4 + helpOffset], this.frameOffsets[5 + helpOffset], 8, 8);
        }
        if (counters[9] < strings.lineCount * 18 - 143) {
            drawSpriteFrame(0, 84, 177, this.frameOffsets[6 + helpOffset], this.frameOffsets[7 + helpOffset], 8, 8);
        }
        this.graphics.setClip(this.originX + 1, this.originY + 32, 175, 143);
        for (int j = helpLines.length - 1; j >= 0; j--) {
            this.graphics.setColor(16711422);
            int y = j * 18 - counters[9] + 32;
            String temp = helpLines[j];
            // Lines are walked bottom-up, so the first line above y 16 ends the loop; every
            // earlier line is higher still.
            if (y < 16)
                break;
            if (y <= 175) {
                // Lines starting with "%C%" are centered.
                if (temp.indexOf("%C%") == 0) {
                    temp = temp.substring(3);
                    drawText(176 - font.stringWidth(temp) >> 1, y, temp);
                } else {
                    if ((temp.endsWith(":")) && (!temp.startsWith(" "))) {
                        this.graphics.setColor(6225518);
                    }
                    drawText(1, y, temp);
                }
                this.graphics.setColor(16711680);
                // Each entry tied to line j by entryLines is drawn over that line.
                for (int i = strings.entryCount - 1; i >= 0; i--) {
                    if (strings.entryLines[i] == j) {
                        // '^', '<' and '>' are drawn as arrow sprites, digits, spaces and commas as text.
                        byte[] b = strings.entryTexts[i].getBytes();
                        // Centered within the width of twelve spaces, plus 1.
                        int xpos = 1 + (font.stringWidth("            ") - font.stringWidth(strings.entryTexts[i]) >> 1);
                        for (int k = 0; k < b.length; k++) {
                            if (b[k] == 94) {
                                drawSpriteFrame(0, xpos, y + bufferBytes[2], this.frameOffsets[(4 + helpOffset)], this.frameOffsets[(5 + helpOffset)], 8, 6);
                                xpos += 8;
                            }
                            if (b[k] == 60) {
                                drawSpriteFrame(0, xpos, y + bufferBytes[2], this.frameOffsets[(2 + helpOffset)], this.frameOffsets[(3 + helpOffset)], 6, 8);
                                xpos += 6;
                            }
                            if (b[k] == 62) {
                                // The right arrow is drawn 2 pixels further in, taken from 2
                                // pixels into its sprite, and keeps the 6-pixel advance.
                                drawSpriteFrame(0, xpos + 2, y + bufferBytes[2], this.frameOffsets[(0 + helpOffset)] + 2, this.frameOffsets[(1 + helpOffset)], 6, 8);
                                xpos += 6;
                            }
                            // Any other character is skipped without advancing.
                            if (((b[k] >= 48) && (b[k] <= 57)) || (b[k] == 32) || (b[k] == 44)) {
                                String ch = strings.entryTexts[i].substring(k, k + 1);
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


    void scrollHelp() {
        if (isSetInOnes(17)) {

            this.menu.setItem(3, true);
            confirmKey();
            return;
        }
        if ((isSetInOnes(15)) || (isSetInHeld(15))) {
            counters[9] = (short) (counters[9] - counters[10]);
            if (counters[9] < 0) {
                counters[9] = 0;
            }
        } else if ((isSetInOnes(16)) || (isSetInHeld(16))) {
            counters[9] = (short) (counters[9] + counters[10]);
            if (counters[9] > strings.lineCount * 18 - 143) {
                counters[9] = (short) (strings.lineCount * 18 - 143);
            }
        }
        if ((!isSetInHeld(15)) && (!isSetInHeld(16))) {
            counters[10] = 5;
        } else if (counters[10] < 15) {
            counters[10] = (short) (counters[10] + 1);
        }
    }

    void confirmKey() {
        MenuState.selection[1] = MenuState.selection[0];
        if (prevScreen == 4) {
            this.state[30] = 1;

            changeState(20, true);
            MenuState.selection[0] = 3;
            MenuState.current = 0;
        }
        if (prevScreen == 15) {
            this.actionCodes[0] = 0;
            MenuState.selection[0] = 2;
            MenuState.current = 2;
        }
        hintCommand = prevScreen;
        prevScreen = -1;
    }

    void drawCurrentPage(boolean enhanced) {
        // actionCodes[0] is the page: 0 list, 1 frame, 2 and 3 popups.
        if (this.actionCodes[0] == 0) {
            drawMenuList(enhanced);
        }
        if (this.actionCodes[0] == 1) {
            drawMenuFrame(enhanced);
        }
        if (this.actionCodes[0] == 2) {
            drawPopupText(strings.texts[18]);
        }
        if (this.actionCodes[0] == 3) {
            drawPopupText(strings.texts[17]);
        }
    }

    void updatePage() {
        if (isSetInOnes(17)) {
            // Page 2 confirms without the setItem(3) call. Only page 0 moves the selection here.
            if (this.actionCodes[0] != 2) {
                this.menu.setItem(3, true);
            }
            activateItem();
            return;
        }
        if (this.actionCodes[0] == 0) {
            if (isSetInOnes(15)) {
                this.menu.setItem(4, true);
                MenuState.selection[0] = (byte) (MenuState.selection[0] - 1);
                if (MenuState.selection[0] < 0) {
                    MenuState.selection[0] = (byte) (MenuState.items[MenuState.current].length - 1);
                }
            } else if (isSetInOnes(16)) {
                this.menu.setItem(4, true);
                MenuState.selection[0] = (byte) (MenuState.selection[0] + 1);
                if (MenuState.selection[0] - MenuState.items[MenuState.current].length >= 0) {
                    MenuState.selection[0] = 0;
                }
            }
            MenuState.selection[1] = MenuState.selection[0];
        }
        if (this.actionCodes[0] == 1) {
            handleMenuInput();
        }
    }


    void activateItem() {
        // page is read once, so a branch that changes actionCodes[0] below never also runs another
        // page's branch in the same call. Slots 3 and 4 only switch to popup page 3 or 2 and then
        // fall through to setAction(1).
        byte page = this.actionCodes[0];
        byte slot = MenuState.selection[0];
        if (page == 0) {
            if (slot == 0) {
                hintCommand = this.actionCodes[1];
                prevScreen = -1;

                playEndSound();
                return;
            }
            if (slot == 1) {
                MenuState.current = 3;
                MenuState.selection[0] = 0;
                this.actionCodes[0] = 1;

                setAction(5);
                MenuState.selection[1] = MenuState.selection[0];
                return;
            }
            if (slot == 2) {
                requestScreen(14);
                return;
            }
            if (slot == 3) {
                this.actionCodes[0] = 3;
            }
            if (slot == 4) {
                this.actionCodes[0] = 2;
            }
            setAction(1);
        }
        if (page - 1 == 0) {
            setAction(4);
            this.actionCodes[0] = 0;
            MenuState.current = 2;
            MenuState.selection[0] = 1;
        }
        if (page - 2 == 0) {
            loadSaveData();

            finished = true;
        }
        if (page - 3 == 0) {
            this.state[30] = 0;
            requestScreen(4);
        }
        MenuState.selection[1] = MenuState.selection[0];
    }


    /**
     * Draws the result list: the high-score table in bonus mode, otherwise the
     * per-level results with their ranks and, if enabled, the total.
     */
    void drawHighScores() {

        int logoWidth = images[1].getWidth();
        drawSpriteFrame(1, 176 - logoWidth >> 1, 4, 0, 0, logoWidth, 16);

        if (counters[11] > 0) {
            drawSpriteFrame(0, 84, 22, this.frameOffsets[4], this.frameOffsets[5], 8, 8);
        }


        if (counters[11] < counters[13] - 142) {
            drawSpriteFrame(0, 84, 176, this.frameOffsets[6], this.frameOffsets[7], 8, 8);
        }


        this.graphics.setClip(this.originX + 18, this.originY + 32, 140, 142);
        if (isBonusStage()) {
            // Ten slots 36 pixels apart. Name and score sit on the second line, 18 below the rank.
            int yOffset = -counters[11] + 32 + 2 + 360;
            for (int i = 9; i >= 0; i--) {
                yOffset -= 36;

                this.graphics.setColor(16711422);
                drawNumberedLabel(24, yOffset, i + 1);
                int score = (this.colorTable[(i * 5 + 3)] << 8 | this.colorTable[(i * 5 + 4)] & 0xFF);
                // Here a zero score also counts as empty.
                if (score <= 0) {
                    this.graphics.setColor(10526880);
                    drawText(158 - font.stringWidth(strings.texts[19]), yOffset + 16 + 2, strings.texts[19]);
                } else {
                    this.graphics.setColor(16711422);
                    // The entry whose index equals colorTable[50] is drawn green.
                    if (i == this.colorTable[50]) {
                        this.graphics.setColor(65280);
                    }
                    drawText(54, yOffset + 16 + 2, "" + labelsA[this.colorTable[(i * 5)]] + labelsA[this.colorTable[i * 5 + 1]] + labelsA[this.colorTable[i * 5 + 2]]);
                    this.graphics.setColor(16711422);

                    String huh = Integer.toString(score);
                    drawText(158 - font.stringWidth(huh + " " + strings.texts[8]), yOffset + 16 + 2, huh);
                    this.graphics.setColor(16711680);
                    drawText(158 - font.stringWidth(strings.texts[8]), yOffset + 16 + 2, strings.texts[8]);
                }
            }
        } else {
            // The low nibble of state[0] is the number of level results, each stored unsigned at
            // colorTable[50 + 2i].
            int yOffset = -counters[11] + 32 + 2 + 36 * (state[0] & 0xF);
            this.counters[8] = 0;
            for (int i = (state[0] & 0xF) - 1; i >= 0; i--) {

                // Single-digit level numbers get a space after the label.
                String label = i < 9 ? strings.texts[4] + " " + (i + 1) : strings.texts[4] + (i + 1);
                yOffset -= 36;
                this.graphics.setColor(16711422);
                drawText(24, yOffset, label);
                int score = ((this.colorTable[50 + i * 2] & 0xFF) << 8) | this.colorTable[(50 + i * 2 + 1)] & 0xFF;

                String dist = formatScore(score);
                drawText(96 - font.stringWidth(dist), yOffset + 16 + 2, dist);
                this.graphics.setColor(16711680);
                drawText(100, yOffset + 16 + 2, strings.texts[3]);
                // The total is an unsigned 16-bit value that saturates: 40000 + 30000 gives 65534,
                // not a wrapped short.
                int tf = (this.counters[8] & 0xFFFF) + score;
                if (tf > 65534) {
                    tf = 65534;
                }
                this.counters[8] = ((short) tf);

                // state[35 + i] is the rank for level i. At 10 or more, no rank is drawn.
                int index = this.state[35 + i] & 0xFF;
                if (index < 10) {
                    drawNumberedLabel(138, yOffset + 16 + 2, index + 1);
                }
            }
            // Bit 2 of state[12] adds a total row. yOffset is back at the first row, so adding 36
            // per level puts it below the last.
            if ((this.state[12] & 0x4) != 0) {
                this.graphics.setColor(16711422);
                yOffset += 36 * (this.state[0] & 0xF);
                drawText(24, yOffset, strings.texts[16]);
                int score = this.counters[8] & 0xFFFF;
                String dist = formatScore(score);
                drawText(96 - font.stringWidth(dist), yOffset + 16 + 2, dist);
                this.graphics.setColor(16711680);
                drawText(100, yOffset + 16 + 2, strings.texts[3]);

                int index;
                // Scans from slot 9 down past every slot scoring more than the total. The slot
                // after the first that does not is the rank; 10 draws none.
                for (index = 9; (index >= 0) && ((this.colorTable[index * 5 + 3] & 0xFF) << 8 | this.colorTable[(index * 5 + 4)] & 0xFF) > score; index--) {
                }
                if (++index < 10) {
                    drawNumberedLabel(138, yOffset + 16 + 2, index + 1);
                }
            }
        }
        this.graphics.setClip(this.originX, this.originY, 176, 204);

        // The last entered character blinks.
        int f = frameCounter & 0xF;
        if ((this.state[30] == 1) && (f < 14)) {
            // The glyph sheet has 11 cells of 14x16 per row: index 25 is at x 42, y 32.
            drawSpriteFrame(2, 65, 186, (this.state[31] & 0xFF) % 11 * 14,
                    (this.state[31] & 0xFF) / 11 * 16, 14, 16);
        }
        if (this.state[30] == 2) {
            drawSpriteFrame(2, 65, 186, (this.state[31] & 0xFF) % 11 * 14,
                    (this.state[31] & 0xFF) / 11 * 16, 14, 16);
            if (f < 14) {
                drawSpriteFrame(2, 81, 186, (this.state[32] & 0xFF) % 11 * 14,
                        (this.state[32] & 0xFF) / 11 * 16, 14, 16);
            }
        }
        if (this.state[30] == 3) {
            drawSpriteFrame(2, 65, 186, (this.state[31] & 0xFF) % 11 * 14,
                    (this.state[31] & 0xFF) / 11 * 16, 14, 16);
            drawSpriteFrame(2, 81, 186, (this.state[32] & 0xFF) % 11 * 14,
                    (this.state[32] & 0xFF) / 11 * 16, 14, 16);
            if (f < 14) {
                drawSpriteFrame(2, 97, 186, (this.state[33] & 0xFF) % 11 * 14,
                        (this.state[33] & 0xFF) / 11 * 16, 14, 16);
            }
        }
    }

    String formatScore(int score) {
        // Scores are in tenths: 1234 gives "123.4".
        return "" + score / 10 + "." + score % 10;
    }

    void drawNumberedLabel(int x, int y, int num) {
        // 10 is moved left by one digit width so its units digit lines up with 1..9.
        if (num != 10) {
            drawText(x, y, "" + num);
        } else {
            drawText(x - font.stringWidth("1"), y, "" + num);
        }
        this.graphics.setColor(16711422);
        String str = "";
        // 1..3 take their own suffix from texts[34..36]. Larger numbers share texts[37].
        if ((num - 3 <= 0) && (strings.texts[(34 + num - 1)] != null)) {
            str = strings.texts[(34 + num - 1)];
        }
        if ((num - 3 > 0) && (strings.texts[37] != null)) {
            str = strings.texts[37];
        }
        // The suffix follows the units digit. The color is left red for the caller.
        drawText(x + font.stringWidth("" + num % 10), y, str);
        this.graphics.setColor(16711680);
    }

}
