import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class AquaRushCanvas extends GameCanvas implements Runnable {

    protected Graphics graphics;
    public static Font font;
    public static Image[] images;
    public static short offsetX;
    public static short animTick;
    public static short frameCounter;
    public static byte key;
    public static byte stage;
    public static byte cursor;

    public static byte[] flags;
    public static byte[] state;
    public static byte[] cellTable;
    public static byte[] counters;
    public static byte[] highScores;
    // Sprite records: 9 bytes each, 6 per slot.
    public static byte[] buffer;
    public static byte[] activeMask;
    public static byte[] scratchBuffer = new byte[184];
    public static byte[] fileData;
    public static byte[] bonusData;
    public static short[] counters2;
    public static String[] messages;
    public static TextTable text;

    protected SoundManager sound;
    public static byte version = 1;

    int lastKey = -1;

    /**
     * Prints up to five digits with no leading zeros, and keeps inner zeros once a higher digit
     * exists, so 1050 gives "1050". Digits above ten-thousands are dropped, and a negative value
     * gives an empty string.
     */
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

    /**
     * Shows a value held in tenths, so 125 becomes "12.5".
     */
    String formatDecimal(int value) {
        return new StringBuffer().append("")
                .append(value / 10)
                .append(".")
                .append(value % 10)
                .toString();
    }

    void drawScoreRow(int x, int y, int place) {
        // Place 10 is shifted left by the width of "1" so its units digit lines up with places 1
        // to 9.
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
        // Places 1 to 3 use labels 34 to 36, and all later places share label 37. Labels draw
        // near-white, then the colour returns to red.
        if (place - 3 <= 0) {
            TextTable table = text;
            if (table.offsetY[34 + place - 1] != null) {
                TextTable table2 = text;
                label = table.offsetY[34 + place - 1];
            }
        }
        if (place - 3 > 0) {
            TextTable table = text;
            if (table.offsetY[37] != null) {
                TextTable table2 = text;
                label = table.offsetY[37];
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
        Object placeholder = null;
        animTick = 0;
        // state[30] is the cursor, from 1 to 4, and state[31..33] hold the name characters.
        // Character 42 at the cursor steps back instead of confirming, never below position 1.
        if (state[30 + state[30]] == 42) {
            if (state[30] > 1) {
                state[30]--;
            }
        } else {
            state[30]++;
            if (state[30] < 4) {
                state[30 + state[30]] = 0;
            }
            // The name ends after three characters or when the previous character is 43. That 43
            // and every later character are replaced with 42 before saving.
            if (state[30] > 3 || state[30] > 1 && state[30 + state[30] - 1] == 43) {
                if (state[30 + state[30] - 1] == 43) {
                    for (int slot = state[30] - 1; slot < 4; slot++) {
                        state[30 + slot] = 42;
                    }
                }
                state[30] = 4;
                byte[] record = readRecord();
                if (isTitleStage()) {
                    // Writes the name into entry highScores[50], then copies all 50 table bytes to
                    // offset 1654.
                    int base = 1654;
                    highScores[highScores[50] * 5 + 0] = state[31];
                    highScores[highScores[50] * 5 + 1] = state[32];
                    highScores[highScores[50] * 5 + 2] = state[33];
                    for (int k = 49; k >= 0; k--) {
                        record[base + k] = highScores[k];
                    }
                } else {
                    // The high nibble of state[0] selects the block: mode 0 starts at 1, mode 1 at
                    // 452 and any other mode at 1003. The low nibble is the number of rows. Each
                    // block is a 50-byte overall table followed by one 50-byte table per row. Each
                    // table has ten 5-byte entries: three name bytes and a big-endian score.
                    int mode = state[0] >> 4 & 15;
                    int base = 1003;
                    if (mode == 0) {
                        base = 1;
                    }
                    if (mode - 1 == 0) {
                        base = 452;
                    }
                    counters2[9] = 0;
                    for (int row = (state[0] & 15) - 1; row >= 0; row--) {
                        if ((state[35 + row] & 255) < 10) {
                            // Copies run from the last entry upward so each 5-byte entry moves
                            // before it is overwritten, and the entry at column 9 is dropped. For
                            // base 452, row 1 and column 2, the entry starts at 452 + 50*2 + 2*5 =
                            // 562.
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
                        // The row score is an unsigned 16-bit pair. The total is kept in a short
                        // and compared as unsigned, so totals over 65535 wrap.
                        counters2[9] += (highScores[50 + row * 2] & 255) << 8 | highScores[50 + row * 2 + 1] & 255;
                    }
                    // The overall table changes only once the played row count equals
                    // getRowLength(). The total is summed before loadScores runs.
                    if ((state[0] & 15) == getRowLength()) {
                        loadScores(state[0] >> 4 & 15, 0);
                        int pos;
                        // Scans upward while the stored big-endian score is greater than the
                        // total, so a new entry lands below any equal score. A pos of 10 after the
                        // increment means the total did not qualify.
                        for (pos = 9; pos >= 0 && ((highScores[5 * pos + 3] & 255) << 8 | highScores[5 * pos + 4] & 255)
                                > (counters2[9] & 65535); pos--);
                        if (++pos < 10) {
                            for (int col = 8; col >= pos; col--) {
                                for (int b = 4; b >= 0; b--) {
                                    record[base + (col + 1) * 5 + b] = record[base + col * 5 + b];
                                }
                            }
                            record[base + pos * 5 + 0] = state[31];
                            record[base + pos * 5 + 1] = state[32];
                            record[base + pos * 5 + 2] = state[33];
                            record[base + pos * 5 + 3] = (byte) (counters2[9] >> 8 & 255);
                            record[base + pos * 5 + 4] = (byte) (counters2[9] & 255);
                        }
                    }
                }
                saveProgress(record);
                queueCommand(12);
            }
        }
    }

    void cycleNameChar() {
        if (isOneTriggered(17)) {
            sound.play(3, true);
            saveHighScore();
            return;
        }
        // Keys 13 and 14 step the character down or up through 0 to 43 with wraparound. Each
        // change resets animTick.
        if (!isOneTriggered(13) && !isMidTriggered(13)) {
            if (isOneTriggered(14) || isMidTriggered(14)) {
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

    /**
     * In a sprite record, the low nibble of byte 1 is the state: 0 waiting, 1 moving, 2 and 3
     * timed. Bits 16 and 32 are the horizontal and vertical flags. Byte 2 is a timer or phase.
     * Bytes 3-4 and 5-6 hold x and y in tenths of a pixel, and bytes 7 and 8 the velocities. A
     * negative kind stops the walk, so that slot and every lower slot are skipped.
     */
    void drawSprites() {
        for (int slot = 4; slot >= 0; slot--) {
            byte kind = fileData[60 + (state[27] & 255) * 5 + slot];
            if (kind < 0) {
                return;
            }
            for (int bit = fileData[state[27] * 5 + slot] - 1; bit >= 0; bit--) {
                if ((activeMask[slot] >> bit & 1) == 0) {
                    continue;
                }
                // Slot 2, bit 3 starts at 108 + 27 = 135.
                int base = slot * 9 * 6 + bit * 9;
                int type = buffer[base + 1] & 15;
                if (type == 1 || type == 2 || type == 3) {
                    // x is read as signed 16-bit and y as unsigned, and both are divided by 10.
                    int x = (buffer[base + 3] << 8 | buffer[base + 4] & 255) / 10;
                    int y = (buffer[base + 5] << 8 & 65535 | buffer[base + 6] & 255) / 10
                            - getScrollPosition();
                    // While state[18] is 8, every other frame is drawn 8 pixels higher.
                    if (state[18] == 8 && (frameCounter & 1) == 0) {
                        y -= 8;
                    }
                    drawSpriteFrame(kind, type, x, y, buffer[base + 2] & 255, (buffer[base + 1] & 16) != 0);
                }
                if (stage != 15) {
                    if (type == 0) {
                        // During stage 5, flash and bonus kinds keep waiting.
                        if ((!isFlashType(kind) && !isBonusType(kind)) || stage != 5) {
                            buffer[base + 2]--;
                            // A timer that starts at 0 reaches 0 again only after 256 decrements,
                            // because the byte wraps.
                            if (buffer[base + 2] == 0) {
                                buffer[base + 1] &= -16;
                                buffer[base + 1] |= 1;
                                initSprite(kind, base, scratchBuffer[kind * 8], scratchBuffer[kind * 8 + 0]);
                                resetSprite(kind, base, scratchBuffer[kind * 8], scratchBuffer[kind * 8 + 0]);
                            }
                        }
                    } else if (type == 1) {
                        if (kind == 5) {
                            buffer[base + 2]++;
                        } else if (kind == 20 || kind == 21) {
                            buffer[base + 2] += 4;
                        } else {
                            buffer[base + 2] -= buffer[base + 7];
                        }
                    } else if (type == 2) {
                        buffer[base + 2]++;
                        // State 2 lasts four ticks before the sprite returns to moving.
                        if (buffer[base + 2] - 3 > 0) {
                            buffer[base + 1] &= -16;
                            buffer[base + 1] |= 1;
                            buffer[base + 2] = 0;
                            buffer[base + 1] &= -17;
                            if ((buffer[base + 1] & 16) == 0) {
                                buffer[base + 7] = scratchBuffer[kind * 8 + 2];
                                buffer[base + 1] |= 16;
                            } else {
                                buffer[base + 7] = (byte) (-scratchBuffer[kind * 8 + 2]);
                            }
                        }
                    } else if (type == 3) {
                        buffer[base + 2]++;
                        // Eases x velocity one step toward zero every second tick. The sprite
                        // returns to moving after 64 ticks.
                        if ((buffer[base + 2] & 1) == 0) {
                            if (buffer[base + 7] < 0) {
                                buffer[base + 7]++;
                            } else if (buffer[base + 7] > 0) {
                                buffer[base + 7]--;
                            }
                        }
                        if (buffer[base + 2] - 64 >= 0) {
                            buffer[base + 1] &= -16;
                            buffer[base + 1] |= 1;
                            buffer[base + 2] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * scratchBuffer holds 8 bytes per kind, so its 184 bytes cover 23 kinds. Bytes +0 and +1 size
     * the region and step between frames. Bytes +2 and +3 are the speeds that clampSpeed eases
     * toward. Bytes +4/+5 are the source for moving frames and +6/+7 for states 2 and 3. Offset 2
     * is passed when the record is not flipped.
     */
    void drawSpriteFrame(int kind, int type, int x, int y, int phase, boolean flipped) {
        int offset = 0;
        if (!flipped) {
            offset = 2;
        }
        int index = kind * 8;
        if (type == 1) {
            if (kind == 5) {
                int frame = 0;
                // Kind 5 advances its phase by one per tick, so bits 2 to 4 repeat every 32 ticks
                // and frames 1 and 2 appear only in the last 8.
                if ((phase >> 2 & 7) == 6) {
                    frame = 1;
                }
                if ((phase >> 2 & 7) == 7) {
                    frame = 2;
                }
                drawTileRegion(7, x, y,
                        scratchBuffer[index + 4], scratchBuffer[index + 5]
                        + scratchBuffer[index + 1] * frame, scratchBuffer[index + 0], scratchBuffer[index + 1],
                        offset);
            } else if (kind == 11) {
                int frame = phase >> 5 & 3;
                if (frame == 0) {
                    drawTileRegion(7, x, y,
                            scratchBuffer[index + 4], scratchBuffer[index + 5], scratchBuffer[index + 0],
                            scratchBuffer[index + 1], offset);
                } else if ((frame & 1) != 0) {
                    drawTileRegion(7, x, y,
                            scratchBuffer[index + 4]
                            + scratchBuffer[index + 0], scratchBuffer[index + 5],
                            scratchBuffer[index + 0], scratchBuffer[index + 1], offset);
                } else {
                    drawTileRegion(7, x, y,
                            scratchBuffer[index + 4], scratchBuffer[index + 5]
                            + scratchBuffer[index + 1], scratchBuffer[index + 0], scratchBuffer[index + 1],
                            offset);
                }
            } else if (kind == 14) {
                int frame = phase >> 5 & 3;
                if (frame == 0) {
                    drawTileRegion(7, x, y,
                            scratchBuffer[index + 4], scratchBuffer[index + 5], scratchBuffer[index + 0],
                            scratchBuffer[index + 1], offset);
                } else if ((frame & 1) != 0) {
                    drawTileRegion(7, x, y,
                            scratchBuffer[index + 4], scratchBuffer[index + 5]
                            + scratchBuffer[index + 1], scratchBuffer[index + 0], scratchBuffer[index + 1],
                            offset);
                } else {
                    drawTileRegion(7, x, y,
                            scratchBuffer[index + 4], scratchBuffer[index + 5]
                            + scratchBuffer[index + 1] * 2, scratchBuffer[index + 0], scratchBuffer[index + 1],
                            offset);
                }
            } else if (kind == 15) {
                drawTileRegion(7, x, y,
                        scratchBuffer[index + 4] + scratchBuffer[index + 0]
                        * (phase >> 5 & 1), scratchBuffer[index + 5] + scratchBuffer[index + 1]
                        * (phase >> 6 & 1), scratchBuffer[index + 0], scratchBuffer[index + 1],
                        offset);
            } else if (kind == 16 || kind == 19) {
                drawTileRegion(7, x, y,
                        scratchBuffer[index + 4], scratchBuffer[index + 5]
                        + scratchBuffer[index + 1] * (phase >> 7 & 1), scratchBuffer[index + 0],
                        scratchBuffer[index + 1], offset);
            } else if (kind == 18 || kind == 20 || kind == 21) {
                drawTileRegion(7, x, y,
                        scratchBuffer[index + 4] + scratchBuffer[index + 0]
                        * (phase >> 5 & 3), scratchBuffer[index + 5], scratchBuffer[index + 0],
                        scratchBuffer[index + 1], offset);
            } else {
                drawTileRegion(7, x, y,
                        scratchBuffer[index + 4] + scratchBuffer[index + 0]
                        * (phase >> 5 & 1), scratchBuffer[index + 5], scratchBuffer[index + 0],
                        scratchBuffer[index + 1], offset);
            }
        } else if (type == 2) {
            drawTileRegion(7, x, y,
                    scratchBuffer[index + 6] + scratchBuffer[index + 0]
                    * (phase >> 1 & 1), scratchBuffer[index + 7], scratchBuffer[index + 0],
                    scratchBuffer[index + 1], offset);
        } else if (type == 3) {
            // The first four and last four ticks of the 64-tick state show the base frame.
            if (phase - 4 < 0 || phase - 60 >= 0) {
                drawTileRegion(7, x, y,
                        scratchBuffer[index + 6], scratchBuffer[index + 7], scratchBuffer[index + 0],
                        scratchBuffer[index + 1], offset);
            } else {
                drawTileRegion(7, x, y,
                        scratchBuffer[index + 6] + scratchBuffer[index + 0], scratchBuffer[index + 7],
                        scratchBuffer[index + 0], scratchBuffer[index + 1], offset);
            }
        }
    }

    /**
     * Clears each slot's mask before respawning. Stops at the first slot with a negative kind,
     * leaving lower slots untouched.
     */
    void resetActiveMask() {
        for (int slot = 4; slot >= 0; slot--) {
            activeMask[slot] = 0;
            if (fileData[60 + (state[27] & 255) * 5 + slot] < 0) {
                return;
            }
            for (int bit = fileData[state[27] * 5 + slot] - 1; bit >= 0; bit--) {
                spawnSprite(slot, bit);
            }
        }
    }

    void spawnSprite(int slot, int bit) {
        activeMask[slot] |= 1 << bit;
        int base = slot * 9 * 6 + bit * 9;
        buffer[base + 2] = (byte) randomBelow(100);
        buffer[base + 1] &= -16;
        buffer[base + 1] |= 0;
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
        // Positions are stored times ten in 16 bits, so the value before scaling must stay below
        // 6554.
        int value = (randomBelow(262 - dir) + (counters2[5] >> 1)) * 10;
        // Flash kinds start at 262 to 271 plus the offset. Bonus kinds start dir above the offset
        // and are the only kinds with bit 32 cleared. Kind 11 always uses row 87.
        if (isFlashType(kind)) {
            value = (262 + randomBelow(10) + (counters2[5] >> 1)) * 10;
        }
        if (kind == 11) {
            value = (87 + (counters2[5] >> 1)) * 10;
        }
        if (isBonusType(kind)) {
            int pos = (-dir + (counters2[5] >> 1)) * 10;
            buffer[base + 5] = (byte) (pos >> 8 & 255);
            buffer[base + 6] = (byte) (pos & 255);
            buffer[base + 8] = scratchBuffer[kind * 8 + 3];
            buffer[base + 1] &= -33;
        } else {
            buffer[base + 5] = (byte) (value >> 8 & 255);
            buffer[base + 6] = (byte) (value & 255);
            buffer[base + 8] = scratchBuffer[kind * 8 + 3];
            buffer[base + 1] |= 32;
        }
    }

    void resetSprite(int kind, int base, int speed, int dir) {
        buffer[base + 1] &= -17;
        if (isFlashType(kind) || isBonusType(kind)) {
            // Keeps x out of a middle band. With speed 20, randomBelow(110) results from 71 to 109
            // move to 181 to 219, so x never lands between 71 and 180.
            int rate = randomBelow(150 - speed * 2);
            if (rate > 90 - speed) {
                rate += 90 + speed;
            }
            buffer[base + 3] = (byte) (rate * 10 >> 8 & 255);
            buffer[base + 4] = (byte) (rate * 10 & 255);
            if (randomBelow(2) == 0) {
                buffer[base + 7] = scratchBuffer[kind * 8 + 2];
                buffer[base + 1] |= 16;
            } else {
                buffer[base + 7] = (byte) (-scratchBuffer[kind * 8 + 2]);
            }
        } else if (randomBelow(2) == 0) {
            // Bytes 9 and 96 make 2400, which is x 240. Flagged sprites are removed once they pass
            // the left edge, and unflagged ones once x reaches 240. Unflagged ones start at x =
            // -speed.
            buffer[base + 3] = 9;
            buffer[base + 4] = 96;
            buffer[base + 7] = scratchBuffer[kind * 8 + 2];
            buffer[base + 1] |= 16;
        } else {
            buffer[base + 3] = (byte) (-speed * 10 >> 8 & 255);
            buffer[base + 4] = (byte) (-speed * 10 & 255);
            buffer[base + 7] = (byte) (-scratchBuffer[kind * 8 + 2]);
        }
    }

    void moveSprites() {
        // Nothing moves without a level (state[27] negative), in stage 8, or in stage 15 while
        // counters[1] is 8.
        if (state[27] < 0 || stage == 8 || (stage == 15 && counters[1] == 8)) {
            return;
        }
        for (int slot = 4; slot >= 0; slot--) {
            byte kind = fileData[60 + (state[27] & 255) * 5 + slot];
            if (kind < 0) {
                return;
            }
            for (int bit = fileData[state[27] * 5 + slot] - 1; bit >= 0; bit--) {
                if ((activeMask[slot] >> bit & 1) == 0) {
                    // Freed records refill only while state[18] is below 8.
                    if (state[18] < 8) {
                        spawnSprite(slot, bit);
                    }
                    continue;
                }
                int base = slot * 9 * 6 + bit * 9;
                if ((buffer[base + 1] & 15) != 1) {
                    continue;
                }
                if (state[18] < 8) {
                    // Kind 16 eases its x speed only while phase bit 5 is set.
                    if (kind != 16 || (kind == 16 && (buffer[base + 2] >> 5 & 1) != 0)) {
                        clampSpeed((buffer[base + 1] & 16) != 0, base + 7, kind * 8 + 2);
                    }
                    clampSpeed((buffer[base + 1] & 32) != 0, base + 8, kind * 8 + 3);
                }
                int posX = (buffer[base + 3] << 8 | buffer[base + 4] & 255);
                int newX;
                if (kind == 5) {
                    // Kind 5 scales its velocity by 1 - (phase & 31)/32. Velocity 16 at phase 8
                    // moves 16 - 16*8/32 = 12.
                    newX = posX + (buffer[base + 7] - buffer[base + 7] * (buffer[base + 2] & 31) / 32);
                } else {
                    newX = posX + buffer[base + 7];
                }
                buffer[base + 3] = (byte) (newX >> 8 & 255);
                buffer[base + 4] = (byte) (newX & 255);
                int cellX = newX / 10;
                if ((buffer[base + 1] & 16) != 0) {
                    if (cellX + scratchBuffer[kind * 8] < 0) {
                        activeMask[slot] &= ~(1 << bit);
                        // The continue skips the vertical update for a sprite that was just
                        // removed.
                        continue;
                    }
                } else if (cellX - 240 >= 0) {
                    activeMask[slot] &= ~(1 << bit);
                    continue;
                }

                int posY = buffer[base + 5] << 8 & 65535 | buffer[base + 6] & 255;
                int newY;
                if (kind == 5) {
                    newY = posY + (buffer[base + 8] - buffer[base + 8] * (buffer[base + 2] & 31) / 32);
                } else {
                    newY = posY + buffer[base + 8];
                }
                buffer[base + 5] = (byte) (newY >> 8 & 255);
                buffer[base + 6] = (byte) (newY & 255);
                int cellY = newY / 10 - getScrollPosition();
                if ((buffer[base + 1] & 32) != 0) {
                    if (cellY + scratchBuffer[kind * 8 + 1] < 0) {
                        activeMask[slot] &= ~(1 << bit);
                    }
                } else if (cellY - 262 >= 0) {
                    activeMask[slot] &= ~(1 << bit);
                }
            }
        }
    }

    void updateShooting() {
        for (int slot = 4; slot >= 0; slot--) {
            byte kind = fileData[60 + (state[27] & 255) * 5 + slot];
            if (kind < 0) {
                return;
            }
            for (int bit = fileData[state[27] * 5 + slot] - 1; bit >= 0; bit--) {
                if ((activeMask[slot] >> bit & 1) == 0) {
                    continue;
                }
                int base = slot * 9 * 6 + bit * 9;
                int type = buffer[base + 1] & 15;
                if (kind == 5) {
                    if (type == 1) {
                        accelerate((buffer[base + 1] & 16) != 0, base + 7, kind * 8 + 2);
                        accelerate((buffer[base + 1] & 32) != 0, base + 8, kind * 8 + 3);
                    }
                } else if (type == 1) {
                    // Listed kinds accelerate when the roll is below 5. Other kinds accelerate
                    // below 3, and on rolls 3 to 5 switch to state 2, or state 3 for kind 8. When
                    // state[18] is 8 or more, acceleration always happens.
                    int roll = randomBelow(10);
                    if (kind == 5 || kind == 10 || kind == 9 || kind == 11 || kind == 12 || kind == 14
                            || kind == 15 || kind == 16 || kind > 17) {
                        if (roll < 5 || state[18] >= 8) {
                            accelerate((buffer[base + 1] & 16) != 0, base + 7, kind * 8 + 2);
                        }
                    } else if (roll < 3 || state[18] >= 8) {
                        accelerate((buffer[base + 1] & 16) != 0, base + 7, kind * 8 + 2);
                    } else if (roll < 6) {
                        buffer[base + 1] &= -16;
                        if (kind == 8) {
                            buffer[base + 1] |= 3;
                        } else {
                            buffer[base + 1] |= 2;
                        }
                        buffer[base + 2] = 0;
                    }
                }
            }
        }
    }

    /**
     * A flagged velocity grows by twice the table value and an unflagged one shrinks by it. The
     * byte wraps past 127 or -128.
     */
    void accelerate(boolean negative, int index, int limit) {
        if (negative) {
            buffer[index] -= -scratchBuffer[limit] << 1;
        } else {
            buffer[index] += -scratchBuffer[limit] << 1;
        }
    }

    /**
     * The target is the table value when the flag is set and its negation otherwise. A negative
     * velocity climbs toward the target one step per call and snaps down if it is above it. A
     * non-negative velocity descends one step per call and snaps up if it is below it. With target
     * 3, 9 goes 8, 7 and on to 3, while -2 goes -1, 0 and then snaps to 3.
     */
    void clampSpeed(boolean positive, int index, int limit) {
        if (positive) {
            if (buffer[index] < 0) {
                if (buffer[index] < scratchBuffer[limit]) {
                    buffer[index]++;
                }
                if (buffer[index] > scratchBuffer[limit]) {
                    buffer[index] = scratchBuffer[limit];
                }
            } else {
                if (buffer[index] > scratchBuffer[limit]) {
                    buffer[index]--;
                }
                if (buffer[index] < scratchBuffer[limit]) {
                    buffer[index] = scratchBuffer[limit];
                }
            }
        } else if (buffer[index] < 0) {
            if (buffer[index] < (byte) (-scratchBuffer[limit])) {
                buffer[index]++;
            }
            if (buffer[index] > (byte) (-scratchBuffer[limit])) {
                buffer[index] = (byte) (-scratchBuffer[limit]);
            }
        } else {
            if (buffer[index] > (byte) (-scratchBuffer[limit])) {
                buffer[index]--;
            }
            if (buffer[index] < (byte) (-scratchBuffer[limit])) {
                buffer[index] = (byte) (-scratchBuffer[limit]);
            }
        }
    }

    /**
     * Bonus records are 8 bytes. Bytes 0-1 and 2-3 each build a 12-bit value from the first byte
     * times 16 plus the high nibble of the second, so 5 and 56 give 80 + 3 = 83. Bits 4-5 of byte
     * 7 pick one of four 16x16 cells in a 2x2 grid at 48, 64. A clear bit 7 passes offset 2.
     */
    void drawBonuses() {
        for (int slot = 3; slot >= 0; slot--) {
            int frame = bonusData[slot * 8 + 7] >> 4 & 3;
            int offset = 0;
            if ((bonusData[slot * 8 + 7] & 128) == 0) {
                offset = 2;
            }
            int x = bonusData[slot * 8 + 2] << 4 | (bonusData[slot * 8 + 3] & 255) >> 4;
            // The shake offset applies to the value built from bytes 2 and 3.
            if (state[18] == 8 && (frameCounter & 1) == 0) {
                x -= 8;
            }
            drawTileRegion(0,
                    bonusData[slot * 8 + 0] << 4 | (bonusData[slot * 8 + 1] & 255) >> 4, x, 48
                    + frame % 2 * 16, 64 + frame / 2 * 16, 16, 16, offset);
        }
    }

    void drawCounters() {
        for (int slot = 3; slot >= 0; slot--) {
            initSlot(slot);
        }
    }

}
