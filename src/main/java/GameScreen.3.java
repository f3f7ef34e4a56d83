import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    // --- Fields ---
    public AquaRush2d app;
    protected Graphics graphics;
    public static Font font;
    public static byte[] bufferBytes;
    public static long[] rowMasks;
    Image backBuffer;
    public static short originX;
    public static short originY;
    public static short frameCounter;
    public static short frameCounter2;
    public static byte stage;
    public static byte hintCommand;
    public static byte[] menuFlags;
    public static byte[] state;
    public static byte[] pieceCells;
    public static byte[] grid;
    public static byte[] actionCodes;
    public static byte[] bonusTable;
    public static byte[] spareBytes;
    public static short[] counters;
    public static String[] labels;
    public static TextTable strings;
    public static String[] helpLines;
    protected Menu menu;

    // --- Resource tables ---
    static final byte[][] cache = {
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null
    };

    static short[] frameOffsets = {
        0, 16, 0, 24, 0, 32, 0, 40,
        56, 48, 56, 56, 56, 64, 56, 72
    };

    int currentIndex = -1;

    static final byte[] dirTable = {
        -1, -1, -1, -1, -1, -1, 0, 1, 0, 3, 0, 5,
        0, 7, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8,
        0, 8, 2, 8, 4, 8, 6, 8
    };

    void drawPopup(String text) {
        String[] lines = new String[2];
        lines[0] = text;
        lines[1] = null;
        int width = 0;
        int height = 22;
        // Text wider than 150 px is split at findWordBreak. The character at the split index goes
        // on neither line, and the second line adds 16 px of height.
        if (font.stringWidth(lines[0]) > 150) {
            int split = findWordBreak(lines[0]);
            lines[1] = lines[0].substring(split + 1, lines[0].length());
            lines[0] = lines[0].substring(0, split);
            if (lines[1].equals("?")) {
                // keep a lone question mark together with the last word
                int split2 = findWordBreak(lines[0]);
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
        // The popup is centred in the 176 by 204 view. For example, a one-line text 100 px wide
        // gives width 126, left 25, height 22 and top 91.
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

    void drawPanel(int x, int y, int width, int height) {
        graphics.setColor(1052688);
        fillBox(x, y, width, height);
        graphics.setColor(16711422);
        drawFrame(x, y, width, height);
    }

    void drawMenuFrame(boolean hasSubMenu) {
        int frameIndex = hasSubMenu ? 0 : 8;
        int rows = MenuState.items[MenuState.index].length + 1;
        int valueWidth = font.stringWidth(strings.entries[24]);
        int otherWidth = font.stringWidth(strings.entries[25]);
        if (valueWidth < otherWidth) {
            valueWidth = otherWidth;
        }

        // This reduces to 18 * rows + 8, where rows counts the items plus the title. For example,
        // two items give a box 62 px high.
        int boxHeight = 7 + 18 * rows - 2 + 3;
        int boxWidth = MenuState.measure(font) - 18 + valueWidth + 28 + 8;
        int x = (176 - boxWidth) >> 1;
        int y = (204 - boxHeight) >> 1;
        // Drawing is clipped to the box and reset to the full view at the end, so later drawing is
        // not cut off.
        graphics.setClip(originX + x, originY + y, boxWidth, boxHeight);
        drawPanel(x, y, boxWidth, boxHeight);
        graphics.setColor(16711422);
        y += 3;
        drawText((176 - font.stringWidth(MenuState.titles[MenuState.index])) >> 1,
                 y, MenuState.titles[MenuState.index]);
        y += 20;
        x += 8;
        // frameOffsets holds (x, y) source pairs. frameIndex is 0 or 8, and the pair after it
        // (frameIndex + 2, + 3) is the alternate arrow frame.
        short srcX = frameOffsets[frameIndex];
        short srcY = frameOffsets[frameIndex + 1];
        drawSpriteFrame(0, x, y + 18 * MenuState.cursor[1] + bufferBytes[2],
                        srcX, srcY, 8, 8);
        x += 14;

        // Items are drawn bottom-up, and the row under the cursor is drawn in red.
        for (int item = MenuState.items[MenuState.index].length - 1; item >= 0; --item) {
            graphics.setColor(16711422);
            if (item == MenuState.cursor[1]) {
                graphics.setColor(16711680);
            }

            drawText(x, y + 18 * item, MenuState.items[MenuState.index][item]);
        }

        // valueX is the left edge of the right-hand column that shows entries 24 and 25. Row 0
        // follows bit 1 of menuFlags[1] and row 1 follows bit 2.
        int valueX = ((176 - boxWidth) >> 1) + boxWidth - (valueWidth + 28 + 8);
        graphics.setColor(16711680);
        if (MenuState.cursor[1] == 0) {
            // Only the selected row gets an arrow. It appears on the right while the bit is clear
            // and on the left while it is set, matching which of keys 13 and 14 would change it.
            if ((menuFlags[1] & 1) == 0) {
                drawSpriteFrame(0, valueX + 18 + valueWidth, y + bufferBytes[2],
                                srcX + 2, srcY, 6, 8);
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(strings.entries[25])) >> 1), y,
                         strings.entries[25]);
            } else {
                short altSrcX = frameOffsets[frameIndex + 2];
                short altSrcY = frameOffsets[frameIndex + 3];
                drawSpriteFrame(0, valueX + 4, y + bufferBytes[2], altSrcX, altSrcY, 6, 8);
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(strings.entries[24])) >> 1), y,
                         strings.entries[24]);
            }

            graphics.setColor(16711422);
            if ((menuFlags[1] & 2) == 0) {
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(strings.entries[25])) >> 1),
                         y + 18, strings.entries[25]);
            } else {
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(strings.entries[24])) >> 1),
                         y + 18, strings.entries[24]);
            }
        } else {
            if ((menuFlags[1] & 2) == 0) {
                drawSpriteFrame(0, valueX + 18 + valueWidth, y + 18 + bufferBytes[2],
                                srcX + 2, srcY, 6, 8);
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(strings.entries[25])) >> 1),
                         y + 18, strings.entries[25]);
            } else {
                short altSrcX = frameOffsets[frameIndex + 2];
                short altSrcY = frameOffsets[frameIndex + 3];
                drawSpriteFrame(0, valueX + 4, y + 18 + bufferBytes[2], altSrcX, altSrcY, 6, 8);
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(strings.entries[24])) >> 1),
                         y + 18, strings.entries[24]);
            }

            graphics.setColor(16711422);
            if ((menuFlags[1] & 1) == 0) {
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(strings.entries[25])) >> 1),
                         y, strings.entries[25]);
            } else {
                drawText(valueX + 14 + ((valueWidth - font.stringWidth(strings.entries[24])) >> 1),
                         y, strings.entries[24]);
            }
        }

        graphics.setClip(originX, originY, 176, 204);
    }

    void handleMenuInput() {
        if (isSetInOnes(15) || isSetInOnes(16)) {
            menu.playSound(4, true);
            // Keys 15 and 16 both toggle the cursor between the two rows, and cursor[1] mirrors
            // cursor[0].
            MenuState.cursor[0] ^= 1;
            MenuState.cursor[1] = MenuState.cursor[0];
        } else if (isSetInOnes(13)) {
            if (MenuState.cursor[0] == 0) {
                // Clearing bit 1 calls stopAll without playing the click. Setting it plays the
                // click first and then calls resumeAll.
                if ((menuFlags[1] & 1) != 0) {
                    menuFlags[1] = (byte) (menuFlags[1] & ~1);
                    menu.stopAll();
                }
            } else if ((menuFlags[1] & 2) != 0) {
                menu.playSound(4, true);
                menuFlags[1] = (byte) (menuFlags[1] & ~2);
            }
        } else if (isSetInOnes(14)) {
            if (MenuState.cursor[0] == 0) {
                if ((menuFlags[1] & 1) == 0) {
                    menu.playSound(4, true);
                    menuFlags[1] = (byte) (menuFlags[1] | 1);
                    menu.resumeAll();
                }
            } else if ((menuFlags[1] & 2) == 0) {
                menu.playSound(4, true);
                menuFlags[1] = (byte) (menuFlags[1] | 2);
            }
        }
    }

    void renderFrame() {
        int viewHeight = 204;
        drawBackground();
        if (state[27] >= 0 && stage != 8
            && (stage != 15 || actionCodes[1] != 8)) {
            drawOverlay();
        }

        drawSparkles();
        graphics.setColor(1052688);
        int tileHeight = backBuffer.getHeight();
        int sliceHeight;

        // The back buffer is tiled down the 72 px playfield at x 52. For example, with a tile
        // height of 64 the slices start at 0, 64, 128 and 192 with heights 64, 64, 64 and 12.
        for (int sliceY = 0; sliceY < viewHeight; sliceY += sliceHeight) {
            sliceHeight = viewHeight - sliceY;
            if (sliceHeight > tileHeight) {
                sliceHeight = tileHeight;
            }

            drawImageRegion(backBuffer, 52, sliceY, 0, 0, 72, sliceHeight);
        }

        graphics.setColor(2068287);
        drawLineAt(52 + state[1] * 8, 0, 52 + state[1] * 8, viewHeight);
        drawLineAt(52 + (state[1] + 3) * 8 - 1, 0, 52 + (state[1] + 3) * 8 - 1, viewHeight);
        graphics.setColor(16711680);
        drawLineAt(51, 0, 51, viewHeight);
        drawLineAt(124, 0, 124, viewHeight);
        int shake = 0;
        // While state[18] is 8, everything below is raised 6 px on every other frame.
        if (state[18] == 8 && (frameCounter2 & 1) == 0) {
            shake -= 6;
        }

        drawLineAt(51, 168 + shake, 124, 168 + shake);
        // The short counters are masked to read as unsigned values from 0 to 65535.
        int scoreValue = counters[7] & '\uffff';
        int scoreOffset = 20;

        // Each digit beyond two adds 8 px, so the counter's leftmost digit always starts at x 4.
        // For example, 12345 loops three times, giving offset 44 and right edge 48, and the first
        // digit lands at 48 - 44 = 4.
        for (; scoreValue >= 100; scoreValue /= 10) {
            scoreOffset += 8;
        }

        drawSpriteFrame(5, 4, 167 + shake, 74, 0, 8, 8);
        drawCounter(counters[7] & '\uffff', 4 + scoreOffset, 177 + shake);
        if (!isBonusStage()) {
            // The level is the low nibble plus one, giving 1..16.
            int level = (state[0] & 15) + 1;
            dropDelay();
            // Digit sprites are 8 px wide at source row 80. Because each value here is a single
            // digit, digit / 10 is always 0.
            int tens = level / 10 % 10;
            if (tens > 0) {
                drawSpriteFrame(5, 132, 177 + shake, 0 + tens % 10 * 8, 80 + tens / 10 * 8, 8, 8);
            }

            int ones = level % 10;
            if (ones >= 0) {
                drawSpriteFrame(5, 140, 177 + shake, 0 + ones % 10 * 8, 80 + ones / 10 * 8, 8, 8);
            }

            drawSpriteFrame(5, 148, 177 + shake, 80, 80, 8, 8);
            int delay = dropDelay();
            int delayTens = delay / 10 % 10;
            if (delayTens > 0) {
                drawSpriteFrame(5, 156, 177 + shake, 0 + delayTens % 10 * 8, 80 + delayTens / 10 * 8, 8, 8);
            }

            int delayOnes = delay % 10;
            if (delayOnes >= 0) {
                drawSpriteFrame(5, 164, 177 + shake, 0 + delayOnes % 10 * 8, 80 + delayOnes / 10 * 8, 8, 8);
            }
        } else {
            drawCounterRight(counters[8] & '\uffff', 172, 177 + shake);
        }

        markConnections(grid, 9);
        markConnections(pieceCells, 3);

        // The grid is 9 columns by 42 rows (378 cells). The high nibble holds the shape, bit 3
        // marks a cell whose drop offset is in state[30 + cell], and the low 3 bits select the
        // sprite row. Value 4 instead cycles through four frames with frameCounter.
        for (int cell = 377; cell >= 0; --cell) {
            if (grid[cell] != 0) {
                int shape = (grid[cell] & 240) >> 4;
                int drop = 0;
                if ((grid[cell] & 8) != 0) {
                    drop = state[30 + cell] & 255;
                }

                if ((grid[cell] & 7) == 4) {
                    drawSpriteFrame(0, 52 + cell % 9 * 8, cell / 9 * 8 - drop + shake,
                                    (4 + shape % 4) * 8, (shape / 4 + frameCounter % 4) * 8 + 96, 8, 8);
                } else {
                    drawSpriteFrame(0, 52 + cell % 9 * 8, cell / 9 * 8 - drop + shake,
                                    shape % 4 * 8, shape / 4 * 8 + (grid[cell] & 7) * 4 * 8, 8, 8);
                }
            }
        }

        // pieceCells is 3 columns by 24 rows. state[2..4] hold the row in each column whose cell
        // is squashed by state[7..9], which lowers its top by 2 px per unit and shortens it by the
        // same amount.
        for (int cell = 71; cell >= 0; --cell) {
            if (pieceCells[cell] != 0) {
                int shape = (pieceCells[cell] & 240) >> 4;
                byte squash = 0;
                if (cell == state[2] * 3) {
                    squash = state[7];
                }

                if (cell == state[3] * 3 + 1) {
                    squash = state[8];
                }

                if (cell == state[4] * 3 + 2) {
                    squash = state[9];
                }

                drawSpriteFrame(0, 52 + (cell % 3 + state[1]) * 8,
                                cell / 3 * 8 + 2 * squash + counters[3] + shake,
                                shape % 4 * 8, shape / 4 * 8 + 32, 8,
                                8 - 2 * squash);
            }
        }

        int stripe = 3;

        // Stripes run from the bottom row up as 3, 2, 1, 0 and then alternate 1, 0.
        for (int row = state[17]; row >= 0; --row) {
            drawSpriteFrame(0, 52, row * 8 + shake, 0, stripe * 8, 72, 8);
            if (--stripe < 0) {
                stripe = 1;
            }
        }

        if (state[21] != 0) {
            // For example, state[20] = 9 gives rank 7 and badgeY 58 - 35 = 23. After the
            // increment, rank is 8, which draws one full row of five stars and then 8 % 5 + 1 = 4
            // stars centred at x (52 - 40) >> 1 = 6.
            int rank = state[20] - 2;
            if (rank >= 0) {
                int badgeY = 58 - rank * 5;
                if (badgeY < 6) {
                    badgeY = 6;
                }

                drawSpriteFrame(5, 2, badgeY, 0, 68, 21, 6);
                int starsY = drawRankBadge(rank, badgeY);
                if (rank > 14) {
                    rank = 14;
                }

                rank++;
                // state[22] % 6 >> 1 cycles 0, 1, 2, holding each star frame for two ticks.
                int starSrcX = 32 + (state[22] % 6 >> 1) * 10;
                int starX = 1;
                if (rank > 9) {
                    for (int star = 0; star < 5; ++star) {
                        drawSpriteFrame(0, starX + 10 * star, starsY + 10,
                                        starSrcX, 86, 10, 10);
                    }
                }

                if (rank > 4) {
                    for (int star = 0; star < 5; ++star) {
                        drawSpriteFrame(0, starX + 10 * star, starsY + 0,
                                        starSrcX, 86, 10, 10);
                    }
                }

                int lastRowX = (52 - (10 + 10 * (rank % 5))) >> 1;

                for (int star = 0; star < rank % 5 + 1; ++star) {
                    drawSpriteFrame(0, lastRowX + 10 * star,
                                    starsY + 10 * (rank / 5), starSrcX, 86, 10, 10);
                }
            }
        }

        drawEffects();
        if (state[24] < 0) {
            return;
        }

        // lineY is the vertical centre of row state[24], because rows are 8 px tall.
        int lineY = state[24] * 8 + 4 + 0;
        if (state[18] == 8) {
            if (frameCounter == 16) {
                graphics.setColor(16711422);
                drawLineAt(0, lineY, 176, lineY);
            }

            if (frameCounter > 16) {
                graphics.setColor(16711422);
                // After frame 16, the white fill grows 204/32 px per frame in each direction from
                // lineY.
                int lowerY = lineY + (frameCounter - 16) * 204 / 32;
                fillBox(0, lineY, 176, lowerY - lineY);
                fillBox(0, lowerY + 6, 240, 2);
                drawLineAt(0, lowerY + 21, 240, lowerY + 21);
                int upperY = lineY - (frameCounter - 16) * 204 / 32;
                fillBox(0, upperY, 176, lineY - upperY);
                fillBox(0, upperY - 8, 240, 2);
                drawLineAt(0, upperY - 22, 240, upperY - 22);
            }
        }

        if (state[18] == 9) {
            graphics.setColor(16711422);
            fillBox(0, 0, 176, 204);
        }

        if (state[18] == 10) {
            graphics.setColor(16711422);
            // This spreads 204/16 px per frame away from lineY. For example, frame 8 is 102 px
            // out. The checks skip any part that has already left the 204 px view.
            int lowerY = lineY + frameCounter * 204 / 16;
            if (lowerY - 22 < 204) {
                drawLineAt(0, lowerY - 22, 176, lowerY - 22);
            }

            if (lowerY - 8 < 204) {
                fillBox(0, lowerY - 8, 176, 2);
            }

            if (lowerY < 204) {
                fillBox(0, lowerY, 176, 204 - lowerY);
            }

            int upperY = lineY - frameCounter * 204 / 16;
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
            drawSpriteFrame(5, right - 44, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        digit = value / 1000 % 10;
        if (digit > 0 || value >= 10000) {
            drawSpriteFrame(5, right - 36, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        digit = value / 100 % 10;
        if (digit > 0 || value >= 1000) {
            drawSpriteFrame(5, right - 28, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        digit = value / 10 % 10;
        if (digit >= 0) {
            drawSpriteFrame(5, right - 20, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        // This is the decimal point, a 3 by 3 sprite set 5 px down.
        drawSpriteFrame(5, right - 12, y + 5, 80, 73, 3, 3);
        digit = value % 10;
        drawSpriteFrame(5, right - 8, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
    }

    // Draws an integer right-aligned at the given x
    void drawCounterRight(int value, int right, int y) {
        int digit = value / 10000 % 10;
        if (digit > 0) {
            drawSpriteFrame(5, right - 40, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        digit = value / 1000 % 10;
        if (digit > 0 || value >= 10000) {
            drawSpriteFrame(5, right - 32, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        digit = value / 100 % 10;
        if (digit > 0 || value >= 1000) {
            drawSpriteFrame(5, right - 24, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        digit = value / 10 % 10;
        if (digit > 0 || value >= 100) {
            drawSpriteFrame(5, right - 16, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }

        digit = value % 10;
        if (digit >= 0) {
            drawSpriteFrame(5, right - 8, y, 0 + digit % 10 * 8, 80 + digit / 10 * 8, 8, 8);
        }
    }

    void drawEffects() {
        // originX and originY are static and shared by all drawing, so the effects below draw
        // relative to a moved origin and must put both values back before returning.
        short savedX = originX;
        short savedY = originY;
        int rowY = 0;
        // Highlight the rows flagged in the row mask
        if (state[18] == 4 || state[18] == 7) {
            for (int row = 0; row < 24; row++) {
                // rowMasks[2] holds one bit per row for rows 0..23. When state[24] is above 0,
                // only the first flagged row is highlighted.
                if ((rowMasks[2] >> row & 1L) != 0L) {
                    for (int part = 2; part >= 0; part--) {
                        drawSpriteFrame(0, 52 + part * 24, rowY, 32, 32 + (frameCounter2 & 1) * 8, 24, 8);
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
                // Each rowMasks[4 + slot] packs a kind in bits 16-23, a row in bits 8-15 and a
                // countdown in bits 0-7. Kind 4 draws nothing, kind 5 draws vertically and every
                // other kind draws horizontally.
                int kind = (int) (rowMasks[4 + slot] >> 16 & 0xffL);
                if (kind != 4) {
                    int horizontal = kind != 5 ? 1 : 0;
                    originY = (short) (savedY + 0 + 4 + (int) (rowMasks[4 + slot] >> 8 & 0xffL) * 8);
                    // The countdown is turned into progress 0..15, so dirIndex stays within 0..30
                    // and dirIndex + 1 stays within the 32-entry dirTable.
                    int progress = 15 - ((int) rowMasks[4 + slot] & 0xff);
                    if (progress < 0) {
                        progress = 0;
                    }

                    int dirIndex = progress << 1;
                    // dirTable entries are in eighths of the half extent, and a negative entry
                    // means no line for that progress. For example, progress 5 reads (0, 5) and
                    // gives a horizontal line from x 0 to 5 * 88 >> 3 = 55.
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

                    // The centre sprite shows only during the first progress values, 0 to 5.
                    if (progress <= 5) {
                        drawSpriteFrame(5, -10, -10, 54, 0, 20, 20);
                    }

                    // Progress 3..15 gives step 0..12, which moves linearly from the start point
                    // to the end point. For example, horizontal step 6 gives px = (6*81 + 6*4) /
                    // 12 = 42 and py = (-108 - 36) / 12 = -12.
                    int step = progress - 3;
                    if (step >= 0) {
                        int transform;
                        int srcX;
                        int startX;
                        int endX;
                        int startY;
                        int endY;
                        if (horizontal != 0) {
                            transform = (frameCounter2 & 1) == 0 ? 0 : 1;
                            srcX = 21;
                            startX = 4;
                            endX = 81;
                            startY = -6;
                            endY = -18;
                        } else {
                            transform = (frameCounter2 & 1) == 0 ? 0 : 2;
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

                        // The same sprite is drawn in all four quadrants by negating px and py.
                        // Horizontal effects advance srcX by 24 per copy, while vertical ones undo
                        // every other step.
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
                            transform2 = transform == 0 ? 1 : 0;
                            srcX -= 24;
                            startX2 = 6;
                            endX2 = 82;
                            startY2 = -4;
                            endY2 = -6;
                        } else {
                            transform2 = transform == 0 ? 2 : 0;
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
    int drawRankBadge(int rank, int y) {
        y += 8;
        if (rank < 2) {
            drawSpriteFrame(5, 20, y, 0 + rank * 12, 0, 12, 17);
            return y + 17 + 2;
        }

        if (rank < 4) {
            drawSpriteFrame(5, 18, y, 24 + (rank - 2) * 15, 0, 15, 20);
            return y + 20 + 2;
        }

        // Ranks 4..7 share one 16 px strip, while rank 8 uses a wider 24 px frame shifted 4 px
        // left.
        if (rank < 9) {
            if (rank != 8) {
                drawSpriteFrame(5, 18, y, 0 + (rank - 4) * 16, 20, 16, 22);
            } else {
                drawSpriteFrame(5, 14, y, 64, 20, 24, 22);
            }

            return y + 22 + 2;
        }

        if (rank == 9) {
            drawSpriteFrame(5, 13, y, 0, 42, 25, 26);
            return y + 26 + 2;
        }

        if (rank < 12) {
            drawSpriteFrame(5, 10, y, 25 + (rank - 9) * 17, 42, 31, 26);
            return y + 26 + 2;
        }

        return y;
    }

}
