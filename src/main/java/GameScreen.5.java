import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    protected Graphics graphics;
    public static Font font;
    public static byte[] bufferBytes;
    public static long[] rowMasks;
    public static Image[] images;
    public static String[] lastArgs;
    public static String[] labelsA;
    public static String[] imagePaths;
    public static byte pauseDelay;
    public static short originX;
    public static short originY;
    public static short frameCounter;
    public static short frameCounter2;
    public static byte stage;
    public static byte subMode;
    protected Menu menu;
    public static byte[] menuFlags;
    public static byte[] state;
    public static byte[] counters2;
    public static byte[] grid;
    public static byte[] colorTable;
    public static short[] counters;
    public static String[] labels;
    public static TextTable textTable;
    static final byte[][] cache = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    static short[] frameOffsets = {0, 16, 0, 24, 0, 32, 0, 40, 56, 48, 56, 56, 56, 64, 56, 72};
    int pendingKey = -1;
    public static final byte[] codes = {56, 23, 15, 15, 47, 63, 58, 60, 57, 61, 30, 51, 16};
    /**
     * Pairs of language code and display name: entry 2k is the code and 2k + 1 its name.
     */
    public static final String[] languages = {"en", "ENGLISH", "de", "DEUTSCH", "es", "ESPAÑOL", "fr", "FRANÇAIS", "it", "ITALIANO", "nl", "NEDERLANDS", "cs", "ČEŠTINA"};

    /**
     * Moves every block flagged with bit 3 by up to {@code speed} pixels. A block that
     * reaches the top, the limit row {@code state[17]} or an occupied unflagged cell is
     * placed there and loses its flag. Returns true while any flagged block remains.
     */
    public boolean shiftBlocks(int speed) {
        for (int col = 8; col >= 0; --col) {
            // Rows are scanned from row 0 upward, the direction blocks fall. A lower block
            // therefore settles before the block above it tests whether its target cell is
            // occupied.
            for (int row = 0; row < 24; ++row) {
                if ((grid[row * 9 + col] & 0x8) == 0) continue;
                int k;
                for (k = 0; k < speed; ++k) {
                    // state[30 + cell] is the cell's pixel offset. It is read unsigned, so it can
                    // reach 255.
                    int y = row * 8 - ((state[30 + row * 9 + col] & 0xFF) + k);
                    if (y < 0) y = 0;
                    // Offsets grow one pixel at a time, so the first pixel tested inside row r is
                    // y = r * 8 + 7, and (y + 1) / 8 gives r + 1, the row just above it. Example:
                    // from row 5, y = 39 tests row 4, and an occupied row 4 leaves the block in
                    // row 5. Stopping on the limit row likewise leaves it in row state[17] + 1.
                    if (y == 0 || y / 8 == state[17] || grid[y / 8 * 9 + col] != 0 && (grid[y / 8 * 9 + col] & 0x8) == 0) {
                        grid[(y + 1) / 8 * 9 + col] = (byte) (grid[row * 9 + col] & 0xFFFFFFF7);
                        grid[row * 9 + col] = 0;
                        state[30 + row * 9 + col] = 0;
                        break;
                    }
                }
                // Only a block that ran its full step without stopping keeps the larger offset. A
                // stopped block has already been moved and its offset cleared.
                if (k == speed) {
                    state[30 + row * 9 + col] = (byte) ((state[30 + row * 9 + col] & 0xFF) + k);
                }
            }
        }
        // Reports whether any block still carries the flag, so the caller keeps stepping until all
        // have landed.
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
        // When state[24] is non-negative, the chain goes to phase 7 and increments state[20]
        // without restarting it. It also sets bit 0x4 of state[13], so the next ordinary clear
        // starts the count over.
        if (state[24] >= 0) {
            state[18] = 7;
            state[13] = (byte) (state[13] & 0xFFFFFFF7);
            state[20] = (byte) (state[20] + 1);
            state[21] = 20;
            state[22] = 0;
            state[13] = (byte) (state[13] | 4);
            menu.setMenuItem(9, true);
            frameCounter = 0;
            return;
        }
        // Bit 0x4 of state[13] is set when a pass ends with no full row. Seeing it here restarts
        // state[20], the count of successive clears, at 1.
        if ((state[13] & 0x4) != 0) {
            state[20] = 0;
            state[13] = (byte) (state[13] & 0xFFFFFFFB);
        }
        state[20] = (byte) (state[20] + 1);
        state[21] = 20;
        state[22] = 0;
    }

    /**
     * Returns the higher clear bit of bits 1 and 0 in state[26], or -1 when both slots are taken.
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
     * Returns the middle of the highest run of set bits in rowMasks[2], rounded up, or -1 when
     * none of bits 0 to 23 is set. Example: bits 10 to 7 set give n2 = 10 and i = 7; the odd span
     * raises n2 to 11, and (11 + 7) >> 1 = 9.
     */
    int findCenterBit() {
        int n2 = 23;
        while (n2 >= 0) {
            if ((rowMasks[2] & (long) (1 << n2)) == 0L) {
                --n2;
                continue;
            }
            int i = n2;
            while (--i >= 0 && (rowMasks[2] & (long) (1 << i)) != 0L) {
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
            // Packed as x << 16 | y << 8 | 0x10 into rowMasks[4] or rowMasks[5]. y must fit in 8
            // bits or it spills into x. Example: x = 3, y = 9 gives 0x030910.
            rowMasks[4 + i] = (long) (x << 16 | y << 8 | 0x10);
        }
    }

    /** Advances the row-clear state machine one frame via phase switch. */
    void updateState() {
        // n is read once, so each call runs at most one phase even when a branch changes
        // state[18]. The next phase starts on the next call.
        int n = state[18] & 0xFF;
        if (n == 0) {
            rowMasks[2] = getFullRowMask();
            if (rowMasks[2] == 0L) {
                if ((state[12] & 0x80) == 0) {
                    state[12] = (byte) (state[12] & 0xFFFFFFDF);
                }
                // state[15] is the height set at the end of phase 6, the topmost non-empty row
                // plus one. A height above 21 switches to screen 9.
                if (state[15] > 21) {
                    this.requestScreen(9);
                }
                return;
            }
            this.startBlink();
            return;
        }
        if (n == 1) {
            rowMasks[2] = getFullRowMask();
            if (rowMasks[2] == 0L) {
                state[18] = 0;
                state[12] = (byte) (state[12] & 0xFFFFFFEF);
                state[12] = (byte) (state[12] | 0x80);
                state[13] = (byte) (state[13] | 4);
                onPieceLanded();
                if (stage != 5 && stage != 6) {
                    // Adds lockDelayFrames() minus (height - 1) to state[14] only when that is
                    // positive, so a tall stack adds nothing. Example: a value of 10 with height 4
                    // adds 7.
                    int n2 = lockDelayFrames() - (state[15] - 1);
                    if (n2 > 0) {
                        state[14] = (byte) (state[14] + n2);
                    }
                }
                return;
            }
            this.startBlink();
            return;
        }
        if (n == 2) {
            state[19] = (byte) (state[19] + 1);
            if (!this.tryClearRow()) {
                state[19] = 0;
                state[18] = 3;
            }
        }
        if (n == 3) {
            this.vibrate(6);
            menu.setMenuItem(8, true);
            // The effect's y is the middle of the highest run of full rows; x is random in 0 to 3.
            this.queueEffect(this.randomBelow(4), this.findCenterBit());
            state[18] = 4;
            // Phase 4 counts down 8 calls before the rows are removed.
            state[19] = 8;
        }
        if (n == 4) {
            state[19] = (byte) (state[19] - 1);
            if (state[19] <= 0) {
                state[18] = 5;
            }
        }
        if (n == 5) {
            this.clearMarkedRows();
            this.updateAnimation();
            rowMasks[2] = 0L;
            state[18] = 6;
            state[19] = 0;
        }
        if (n == 6) {
            state[19] = (byte) (state[19] + 1);
            // state[19] counts calls in this phase and sets the pixel step through
            // computeSpeedDelta.
            if (!this.shiftBlocks(this.computeSpeedDelta())) {
                state[18] = 1;
                state[19] = 0;
                // With an empty grid, i ends at -1 and the height becomes 0.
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
        if (n == 8) {
            int i = 8;
            while (i >= 0) {
                // Each call empties the whole row state[24] + frameCounter, skipping rows at 24 or
                // beyond. It also lowers the limit row state[17] until it reaches -1.
                int n4 = state[24] + frameCounter;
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
     * state[23] holds state[19] * 64 / 20, and the result is how much it grew since the last call,
     * capped at 8. Example: state[19] going from 4 to 5 moves it from 12 to 16, a step of 4, so
     * steps alternate between 3 and 4. The value fits a signed byte only while state[19] is below
     * 40.
     */
    int computeSpeedDelta() {
        int n = state[23];
        state[23] = (byte) ((state[19] & 0xFF) * 64 / 20);
        int n2 = state[23] - n;
        if (n2 > 8) {
            n2 = 8;
        }
        return n2;
    }

    /**
     * Levels come from counters[7] / 20: 30 per level up to level 10, 24 per level for levels 11
     * to 30, then 18 per level, capped at 59. Example: counters[7] = 12000 gives 600, and (600 -
     * 330) / 24 + 11 = 22.
     */
    void updateLevel() {
        int n = counters[7] / 20;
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
     * stageTable is read in triples of sheet column, sheet row and length in 14-pixel glyphs, with
     * a block of 28 entries per menuFlags[2] value. "/fr0.png" uses the first block and a fixed
     * width of 10 glyphs.
     */
    void drawScorePanel() {
        int n = 0;
        boolean bl = imagePaths[2].equals("/fr0.png");
        int n2 = 10;
        if (!bl) {
            n2 = stageTable[n + 21 + 2] + stageTable[n + 24 + 2];
            n = 28 * menuFlags[2];
        }
        if (imagePaths[2].equals("/fr6.png")) {
            ++n2;
        }
        // Total width in pixels. From 172 up the caption cannot be centred on the 176-pixel
        // screen, so it is split over two lines.
        int n3 = n2 * 14 + 22;
        if (n3 >= 172) {
            int n4 = 25;
            this.drawSpriteFrame(6, n4, 9, stageTable[n + 21] * 14, stageTable[n + 21 + 1] * 16, stageTable[n + 21 + 2] * 14, 16);
            if (imagePaths[2].equals("/fr6.png")) {
                this.drawSpriteFrame(6, n4 + 126 - (stageTable[n + 24 + 2] + 1) * 14, 27, stageTable[n + 24] * 14, stageTable[n + 24 + 1] * 16, stageTable[n + 24 + 2] * 14, 16);
                this.drawSpriteFrame(6, n4 + 126 - (stageTable[n + 24 + 2] + 1) * 14 + stageTable[n + 24 + 2] * 14, 14, 140, 16, 14, 16);
            } else {
                this.drawSpriteFrame(6, n4 + 126 - stageTable[n + 24 + 2] * 14, 27, stageTable[n + 24] * 14, stageTable[n + 24 + 1] * 16, stageTable[n + 24 + 2] * 14, 16);
            }
            // Two-digit values always use the glyph at sheet column 1 as the tens digit, then draw
            // the units digit.
            if (state[30] < 10) {
                this.drawSpriteFrame(6, n4 + (stageTable[n + 21 + 2] + 1) * 14, 9, state[30] % 10 * 14, stageTable[n + 27] * 16, 14, 16);
            } else {
                this.drawSpriteFrame(6, n4 + (stageTable[n + 21 + 2] + 1) * 14, 9, 14, stageTable[n + 27] * 16, 14, 16);
                this.drawSpriteFrame(6, n4 + (stageTable[n + 21 + 2] + 2) * 14, 9, state[30] % 10 * 14, stageTable[n + 27] * 16, 14, 16);
            }
        } else {
            int n4 = (176 - n3) / (1 + 1);
            this.drawSpriteFrame(6, n4, 14, stageTable[n + 21] * 14, stageTable[n + 21 + 1] * 16, stageTable[n + 21 + 2] * 14, 16);
            this.drawSpriteFrame(6, n4 + stageTable[n + 21 + 2] * 14 + 22, 14, stageTable[n + 24] * 14, stageTable[n + 24 + 1] * 16, stageTable[n + 24 + 2] * 14, 16);
            if (imagePaths[2].equals("/fr6.png")) {
                this.drawSpriteFrame(6, n4 + stageTable[n + 21 + 2] * 14 + 22 + stageTable[n + 24 + 2] * 14, 14, 140, 16, 14, 16);
            }
            if (state[30] < 10) {
                this.drawSpriteFrame(6, n4 + stageTable[n + 21 + 2] * 14 + 4, 14, state[30] % 10 * 14, stageTable[n + 27] * 16, 14, 16);
            } else {
                this.drawSpriteFrame(6, n4 + stageTable[n + 21 + 2] * 14 - 3, 14, 14, stageTable[n + 27] * 16, 14, 16);
                this.drawSpriteFrame(6, n4 + stageTable[n + 21 + 2] * 14 + 8, 14, state[30] % 10 * 14, stageTable[n + 27] * 16, 14, 16);
            }
        }
        graphics.setClip((int) (originX + 15), (int) (originY + 63), 146, 78);
        graphics.setColor(1052688);
        // For frameCounter 1 to 3 the box grows from about its centre. Example: frameCounter 2
        // gives x = 15 + 36 = 51 and a size of 73 by 39; at 4 the box fills 146 by 78.
        if (frameCounter != 0 && frameCounter - 4 < 0) {
            this.fillBox((int) (15 + (73 * (4 - frameCounter) >> 2)), (int) (63 + (39 * (4 - frameCounter) >> 2)), (int) (73 * frameCounter >> 1), (int) (39 * frameCounter >> 1));
        }
        if (frameCounter - 4 >= 0) {
            this.fillBox(15, 63, 146, 78);
            graphics.setColor(16666366);
            int n5 = 27 - font.stringWidth(labelsA[27]);
            TextTable textTable = GameScreen.textTable;
            this.drawText(n5, 65, TextTable.texts[13]);
            StringBuffer stringBuffer = new StringBuffer().append(this.formatScore(counters[7] & 0xFFFF)).append(" ");
            textTable = GameScreen.textTable;
            String string = stringBuffer.append(TextTable.texts[3]).toString();
            this.drawText(155 - font.stringWidth(string), 65, string);
        }
        if (frameCounter - 8 >= 0) {
            graphics.setClip((int) (originX + 15 + 6), (int) (originY + 63 + 22), 134, 56);
            int n5 = 0;
            // From frameCounter 16 the list scrolls 6 pixels a frame until it has moved state[28]
            // steps. Reaching that target jumps frameCounter to 25.
            if (frameCounter - 16 > 0) {
                n5 = state[28] & 0xFF;
                if (frameCounter - 25 < 0) {
                    n5 = frameCounter - 16;
                    if (n5 >= (state[28] & 0xFF)) {
                        frameCounter = 25;
                        n5 = state[28] & 0xFF;
                    }
                }
            }
            int n6 = n5 * 18 / 3;
            int n7 = 0;
            n5 = 0;
            // On frames 25 to 27, entries from rank state[27] on move down 6 pixels a frame until
            // there is an 18-pixel gap. On frames 28 to 35 the new entry slides in from the right
            // by 146 / 8 pixels a frame.
            if (frameCounter - 25 >= 0) {
                if (frameCounter - 28 < 0) {
                    n7 = (frameCounter - 25) * 18 / 3;
                } else {
                    n7 = 18;
                    if (frameCounter - 36 < 0) {
                        n5 = -(frameCounter - 28) * 146 / 8;
                    } else {
                        n5 = -146;
                    }
                }
            }
            graphics.setColor(16711680);
            int n8 = 9;
            while (n8 >= 0) {
                int n9 = 123 - 18 * (9 - n8) + n6;
                // The rank number is drawn before n9 is shifted, so only the name and score move
                // to open the gap.
                this.drawNumberedLabel(27, n9, n8 + 1);
                if (n8 >= (state[27] & 0xFF)) {
                    n9 += n7;
                }
                // colorTable holds 10 entries of 5 bytes each: three indexes into labelsA, then a
                // big-endian score. A negative first byte marks an empty entry.
                if (colorTable[n8 * 5] < 0) {
                    int n10 = 155 - font.stringWidth(TextTable.texts[19]);
                    TextTable textTable = GameScreen.textTable;
                    this.drawText(n10, n9, TextTable.texts[19]);
                }
                if (colorTable[n8 * 5] >= 0) {
                    graphics.setColor(16711422);
                    this.drawText(55, n9, new StringBuffer().append(labelsA[colorTable[n8 * 5]]).append(labelsA[colorTable[n8 * 5 + 1]]).append(labelsA[colorTable[n8 * 5 + 2]]).toString());
                    graphics.setColor(16711680);
                    int n11 = (colorTable[n8 * 5 + 3] & 0xFF) << 8 | colorTable[n8 * 5 + 4] & 0xFF;
                    StringBuffer stringBuffer = new StringBuffer().append(this.formatScore(n11)).append(" ");
                    TextTable textTable = GameScreen.textTable;
                    String string = stringBuffer.append(TextTable.texts[3]).toString();
                    this.drawText(155 - font.stringWidth(string), n9, string);
                }
                --n8;
            }
            int n12 = 123 - 18 * (9 - (state[27] & 0xFF)) + n6;
            graphics.setColor(65280);
            TextTable textTable = GameScreen.textTable;
            // At n5 = -146 the new name lands at x = 55 and the right edge of its score at 155,
            // the same columns the table rows use.
            this.drawText(201 + n5, n12, TextTable.texts[14]);
            graphics.setColor(16711680);
            StringBuffer stringBuffer = new StringBuffer().append(this.formatScore(counters[7] & 0xFFFF)).append(" ");
            textTable = GameScreen.textTable;
            String string = stringBuffer.append(TextTable.texts[3]).toString();
            this.drawText(301 - font.stringWidth(string) + n5, n12, string);
        }
        graphics.setClip((int) originX, (int) originY, 176, 204);
    }

    void handleFire() {
        if (this.isSetInOnes(17)) {
            this.saveScore();
        }
    }

    void saveScore() {
        // The low nibble of state[0] is the index of the finished level. Its score is stored
        // big-endian at colorTable[50 + 2 * index], and the nibble advances while the high nibble
        // is kept. Index 15 wraps to 0.
        int n = (state[0] & 0xF) + 1;
        colorTable[50 + (state[0] & 0xF) * 2] = (byte) (counters[7] >> 8 & 0xFF);
        colorTable[50 + (state[0] & 0xF) * 2 + 1] = (byte) (counters[7] & 0xFF);
        state[0] = (byte) (state[0] & 0xFFFFFFF0);
        state[0] = (byte) (state[0] | n & 0xF);
        state[12] = (byte) (state[12] | 4);
        // Once the count reaches dropDelay() the game goes to screen 10 instead of screen 5.
        if (n >= this.dropDelay()) {
            requestScreen(10);
            return;
        }
        this.requestScreen(5);
    }

    /** Shows localised text 15. */
    void showTitle() {
        TextTable textTable = GameScreen.textTable;
        this.drawPopupText(TextTable.texts[15]);
    }

    /** Sets menu item 3 and switches to screen 5 once {@code isSetInOnes(17)} holds. */
    void handleBack2() {
        if (this.isSetInOnes(17)) {
            menu.setMenuItem(3, true);
            this.goMenu();
        }
    }

    /** Switches to screen 5. */
    void goMenu() {
        this.requestScreen(5);
    }

    /** Compares the loaded score tables with the scores of the current run. */
    boolean isHighScore() {
        if (this.isBonusStage()) {
            loadScores(3, 0);
            // A bonus run with counters[8] equal to 0 never counts.
            if (counters[8] == 0) {
                return false;
            }
            int n = 9;
            while (n >= 0) {
                int n2 = colorTable[n * 5 + 3] << 8 | colorTable[n * 5 + 4] & 0xFF;
                if (n2 < (counters[8] & 0xFFFF)) {
                    return true;
                }
                --n;
            }
            return false;
        }
        // Walks the finished levels from the latest down, loading the table for (high nibble of
        // state[0], level). Returns true on the first entry greater than the score saved for that
        // level.
        int n = (state[0] & 0xF) - 1;
        while (n >= 0) {
            this.loadScores(state[0] >> 4 & 0xF, n + 1);
            int n3 = 9;
            while (n3 >= 0) {
                int n4 = (colorTable[n3 * 5 + 3] & 0xFF) << 8 | colorTable[n3 * 5 + 4] & 0xFF;
                int n5 = (colorTable[50 + n * 2] & 0xFF) << 8 | colorTable[50 + n * 2 + 1] & 0xFF;
                if (n4 > n5) {
                    return true;
                }
                --n3;
            }
            --n;
        }
        return false;
    }

    void drawNextPiece() {
        // n is the next level number. It is compared with dropDelay() to choose the final-level,
        // second-to-last or numbered caption, and n4 is that caption's width in 14-pixel glyphs.
        int n = (state[0] & 0xF) + 1;
        int n2 = this.dropDelay();
        int n3 = 0;
        boolean bl = imagePaths[2].equals("/fr0.png");
        if (!bl) {
            n3 = 28 * menuFlags[2];
        }
        int n4;
        if (n2 == n) {
            n4 = 11;
            if (!bl) {
                n4 = stageTable[n3 + 9 + 2] + stageTable[n3 + 12 + 2];
                if (stageTable[n3 + 12 + 2] != 0) {
                    ++n4;
                }
            }
            if (imagePaths[2].equals("/fr6.png")) {
                ++n4;
            }
        } else if (n2 - 1 == n) {
            n4 = 10;
            if (!bl) {
                n4 = stageTable[n3 + 3 + 2] + stageTable[n3 + 6 + 2];
                if (stageTable[n3 + 6 + 2] != 0) {
                    ++n4;
                }
            }
        } else {
            n4 = 7;
            if (!bl) {
                n4 = stageTable[n3 + 0 + 2] + 1 + 1;
            }
            if (n > 9) {
                ++n4;
            }
        }
        int n5 = n4 * 14;
        // With state[28] from 16 to 55, or 72 and above, the caption is drawn still. Below 16 it
        // closes in, and from 56 to 71 it spreads apart, through drawSliceV.
        if (state[28] >= 16 && (state[28] < 56 || state[28] >= 72)) {
            if (n5 >= 172) {
                int n6 = 32;
                if (n2 == n) {
                    this.drawSpriteFrame(6, n6, 46, stageTable[n3 + 9] * 14, stageTable[n3 + 9 + 1] * 16, stageTable[n3 + 9 + 2] * 14, 16);
                    if (imagePaths[2].equals("/fr6.png")) {
                        this.drawSpriteFrame(6, n6 + stageTable[n3 + 9 + 2] * 14, 46, 140, 16, 14, 16);
                    }
                    this.drawSpriteFrame(6, n6 + 112 - stageTable[n3 + 12 + 2] * 14, 64, stageTable[n3 + 12] * 14, stageTable[n3 + 12 + 1] * 16, stageTable[n3 + 12 + 2] * 14, 16);
                }
                if (n2 - 1 == n) {
                    this.drawSpriteFrame(6, n6, 46, stageTable[n3 + 3] * 14, stageTable[n3 + 3 + 1] * 16, stageTable[n3 + 3 + 2] * 14, 16);
                    this.drawSpriteFrame(6, n6 + 112 - stageTable[n3 + 6 + 2] * 14, 64, stageTable[n3 + 6] * 14, stageTable[n3 + 6 + 1] * 16, stageTable[n3 + 6 + 2] * 14, 16);
                }
            } else if (n2 == n) {
                int n6 = (176 - n5) / (1 + 1);
                this.drawSpriteFrame(6, n6, 64, stageTable[n3 + 9] * 14, stageTable[n3 + 9 + 1] * 16, stageTable[n3 + 9 + 2] * 14, 16);
                if (imagePaths[2].equals("/fr6.png")) {
                    this.drawSpriteFrame(6, n6 + stageTable[n3 + 9 + 2] * 14, 64, 140, 16, 14, 16);
                    this.drawSpriteFrame(6, n6 + (stageTable[n3 + 9 + 2] + 1 + 1) * 14, 64, stageTable[n3 + 12] * 14, stageTable[n3 + 12 + 1] * 16, stageTable[n3 + 12 + 2] * 14, 16);
                } else {
                    this.drawSpriteFrame(6, n6 + (stageTable[n3 + 9 + 2] + 1) * 14, 64, stageTable[n3 + 12] * 14, stageTable[n3 + 12 + 1] * 16, stageTable[n3 + 12 + 2] * 14, 16);
                }
            } else if (n2 - 1 == n) {
                int n6 = (176 - n5) / (1 + 1);
                this.drawSpriteFrame(6, n6, 64, stageTable[n3 + 3] * 14, stageTable[n3 + 3 + 1] * 16, stageTable[n3 + 3 + 2] * 14, 16);
                this.drawSpriteFrame(6, n6 + (stageTable[n3 + 3 + 2] + 1) * 14, 64, stageTable[n3 + 6] * 14, stageTable[n3 + 6 + 1] * 16, stageTable[n3 + 6 + 2] * 14, 16);
            } else if (n > 9) {
                int n6 = (176 - n5) / (1 + 1);
                this.drawSpriteFrame(6, n6, 64, stageTable[n3 + 0] * 14, stageTable[n3 + 0 + 1] * 16, stageTable[n3 + 0 + 2] * 14, 16);
                this.drawSpriteFrame(6, n6 + (stageTable[n3 + 0 + 2] + 1) * 14, 64, 14, stageTable[n3 + 27] * 16, 14, 16);
                this.drawSpriteFrame(6, n6 + (stageTable[n3 + 0 + 2] + 1 + 1) * 14, 64, n % 10 * 14, stageTable[n3 + 27] * 16, 14, 16);
            } else {
                int n6 = (176 - n5) / (1 + 1);
                this.drawSpriteFrame(6, n6, 64, stageTable[n3 + 0] * 14, stageTable[n3 + 0 + 1] * 16, stageTable[n3 + 0 + 2] * 14, 16);
                this.drawSpriteFrame(6, n6 + (stageTable[n3 + 0 + 2] + 1) * 14, 64, n % 10 * 14, stageTable[n3 + 27] * 16, 14, 16);
            }
        } else {
            // n7 runs from 16 down to 1 as state[28] goes from 0 to 15, and from 1 up to 16 as it
            // goes from 56 to 71. n8 scales n7 so that 16 moves the lines the full distance 176 -
            // n6.
            int n7 = 16 - state[28];
            if (state[28] >= 16) {
                n7 = state[28] + 1 - 56;
            }
            if (n5 >= 172) {
                int n6 = 32;
                int n8 = n7 * (176 - n6) / 16;
                if (n2 == n) {
                    this.drawSliceV(n6, 46, stageTable[n3 + 9] * 14, stageTable[n3 + 9 + 1] * 16, stageTable[n3 + 9 + 2] * 14, n8);
                    if (imagePaths[2].equals("/fr6.png")) {
                        this.drawSliceV(n6 + stageTable[n3 + 9 + 2] * 14, 46, 140, 16, 14, n8);
                    }
                    this.drawSliceV(n6 + 176 - stageTable[n3 + 12 + 2] * 14, 64, stageTable[n3 + 12] * 14, stageTable[n3 + 12 + 1] * 16, stageTable[n3 + 12 + 2] * 14, n8);
                }
                if (n2 - 1 == n) {
                    this.drawSliceV(n6, 46, stageTable[n3 + 3] * 14, stageTable[n3 + 3 + 1] * 16, stageTable[n3 + 3 + 2] * 14, n8);
                    this.drawSliceV(n6 + 176 - stageTable[n3 + 6 + 2] * 14, 64, stageTable[n3 + 6] * 14, stageTable[n3 + 6 + 1] * 16, stageTable[n3 + 6 + 2] * 14, n8);
                }
            } else if (n2 == n) {
                int n6 = (176 - n5) / (1 + 1);
                int n8 = n7 * (176 - n6) / 16;
                this.drawSliceV(n6, 64, stageTable[n3 + 9] * 14, stageTable[n3 + 9 + 1] * 16, stageTable[n3 + 9 + 2] * 14, n8);
                if (imagePaths[2].equals("/fr6.png")) {
                    this.drawSliceV(n6 + stageTable[n3 + 9 + 2] * 14, 64, 140, 16, 14, n8);
                    this.drawSliceV(n6 + (stageTable[n3 + 9 + 2] + 1 + 1) * 14, 64, stageTable[n3 + 12] * 14, stageTable[n3 + 12 + 1] * 16, stageTable[n3 + 12 + 2] * 14, n8);
                } else {
                    this.drawSliceV(n6 + (stageTable[n3 + 9 + 2] + 1) * 14, 64, stageTable[n3 + 12] * 14, stageTable[n3 + 12 + 1] * 16, stageTable[n3 + 12 + 2] * 14, n8);
                }
            } else if (n2 - 1 == n) {
                int n6 = (176 - n5) / (1 + 1);
                int n8 = n7 * (176 - n6) / 16;
                this.drawSliceV(n6, 64, stageTable[n3 + 3] * 14, stageTable[n3 + 3 + 1] * 16, stageTable[n3 + 3 + 2] * 14, n8);
                this.drawSliceV(n6 + (stageTable[n3 + 3 + 2] + 1) * 14, 64, stageTable[n3 + 6] * 14, stageTable[n3 + 6 + 1] * 16, stageTable[n3 + 6 + 2] * 14, n8);
            } else if (n > 9) {
                int n6 = (176 - n5) / (1 + 1);
                int n8 = n7 * (176 - n6) / 16;
                this.drawSliceV(n6, 64, 0, 0, 10 * 7, n8);
                this.drawSliceV(n6 + (stageTable[n3 + 0 + 2] + 1) * 14, 64, 14, stageTable[n3 + 27] * 16, 14, n8);
                this.drawSliceV(n6 + (stageTable[n3 + 0 + 2] + 1 + 1) * 14, 64, n % 10 * 14, stageTable[n3 + 27] * 16, 14, n8);
            } else {
                int n6 = (176 - n5) / (1 + 1);
                int n8 = n7 * (176 - n6) / 16;
                this.drawSliceV(n6, 64, 0, 0, 10 * 7, n8);
                this.drawSliceV(n6 + (stageTable[n3 + 0 + 2] + 1) * 14, 64, n % 10 * 14, stageTable[n3 + 27] * 16, 14, n8);
            }
        }
    }

    /**
     * Draws a 16-pixel-high strip of sheet 6 one line at a time, with even lines shifted right by
     * n6 and odd lines shifted left. With n6 = 0 the strip is drawn whole.
     */
    void drawSliceV(int n, int n2, int n3, int n4, int n5, int n6) {
        int n7 = 15;
        while (n7 >= 0) {
            if ((n7 & 1) == 0) {
                this.drawSpriteFrame(6, n + n6, n2 + n7, n3, n4 + n7, n5, 1);
            } else {
                this.drawSpriteFrame(6, n - n6, n2 + n7, n3, n4 + n7, n5, 1);
            }
            --n7;
        }
    }

}
