import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: language selection, the high score and help screens with their
// scrolling, the menu handling, and the curtain, ribbon and color bar drawing.
public class AquaRushCanvas extends GameCanvas implements Runnable {

    public AquaRush2d game;
    protected Graphics graphics;
    public static Font font;
    public static boolean quit;
    public static byte[] offsets;
    public static long[] timers;
    public static Image[] images;
    Image image;
    public static String[] nameParts;
    public static String[] imagePaths;
    public static short offsetX;
    public static short offsetY;
    public static short animTick;
    public static short frameCounter;
    public static byte key;
    public static byte stage;
    public static byte cursor;
    public static byte[] flags;
    public static byte[] state;
    public static byte[] levelBuffer;
    public static byte[] counters;
    public static byte[] highScores;
    public static byte[] buffer;
    public static byte[] data;
    public static short[] counters2;
    public static String[] labels2;
    public static TextTable text;
    public static String[] hints;
    protected SoundPlayer sound;
    static short[] arrowCoords = {0, 16, 0, 24, 0, 32, 0, 40, 82, 40, 82, 48, 82, 56, 82, 64};
    public static byte version = (byte) 1;
    int lastKey = -1;
    static final int[] colorTable = {
        16189295, 16189419, 5458935, 2529783, 518135, 651909, 3207689, 11794183,
        16232199, 16189191
    };
    public static final String[] languages = {
        "en",      "\u7b80\u4f53\u4e2d\u6587",
        "de",      "DEUTSCH",
        "es",      "ESPA\u00d1OL",  // Español
        "fr",      "FRAN\u00c7AIS",  // Français
        "it",      "ITALIANO",
        "nl",      "NEDERLANDS",
        "cs",      "\u010cE\u0160TINA"  // ČEŠTINA
    };
    long startTime;

    /**
     * Draws a 22-row strip one pixel row at a time, with even rows shifted right and odd rows
     * shifted left by sway. With sway 0 the strip is drawn whole.
     */
    void drawRibbon(int x, int y, int srcX, int srcY, int width, int sway) {
        for (int i = 21; i >= 0; i--) {
            if ((i & 1) == 0) {
                drawTile(6, x + sway, y + i, srcX, srcY + i, width, 1);
            } else {
                drawTile(6, x - sway, y + i, srcX, srcY + i, width, 1);
            }
        }
    }

    void drawCurtain() {
        // The curtain runs while state[28] is 0..71 and draws nothing from 72 on.
        if (state[28] >= 72) return;
        if (!isTitleStage()) {
            drawRankList();
        }
        // With the "/fr0.png" fallback, base stays 0 and the centering width stays 5 tiles. The
        // drawn width is still read from patternTable.
        boolean isChinese = imagePaths[2].equals("/fr0.png");
        int base = 0;
        byte width = 5;
        if (!isChinese) {
            // Each language has 28 patternTable entries. The triples at +15 and +18 are source
            // column, source row and width, all in 20x22 tiles.
            base = 28 * flags[2];
        }
        // The phases are: 0..15 the first ribbon closes, 16..35 it holds, 36..55 the second ribbon
        // holds, and 56..71 it opens.
        if (state[28] < 16) {
            if (!isChinese) width = patternTable[base + 15 + 2];
            // For a width of 5 tiles, x = (240 - 100) >> 1 = 70.
            int x = (240 - width * 20) >> 1;
            drawRibbon(x, 102,
                patternTable[base + 15] * 20,
                patternTable[base + 15 + 1] * 22,
                patternTable[base + 15 + 2] * 20,
                ((16 - state[28]) * (240 - x)) / 16);
        } else if (state[28] < 36) {
            if (!isChinese) width = patternTable[base + 15 + 2];
            drawTile(6, (240 - width * 20) >> 1, 102,
                patternTable[base + 15] * 20,
                patternTable[base + 15 + 1] * 22,
                patternTable[base + 15 + 2] * 20, 22);
        } else if (state[28] < 56) {
            if (!isChinese) width = patternTable[base + 18 + 2];
            drawTile(6, (240 - width * 20) >> 1, 102,
                patternTable[base + 18] * 20,
                patternTable[base + 18 + 1] * 22,
                patternTable[base + 18 + 2] * 20, 22);
        } else if (state[28] < 72) {
            if (!isChinese) width = patternTable[base + 18 + 2];
            int x = (240 - width * 20) >> 1;
            drawRibbon(x, 102,
                patternTable[base + 18] * 20,
                patternTable[base + 18 + 1] * 22,
                patternTable[base + 18 + 2] * 20,
                (((state[28] + 1) - 56) * (240 - x)) / 16);
        }
    }

    void drawColorBars() {
        // The palette shifts one slot every two ticks and wraps after ten colors.
        int offset = (animTick >> 1) % 10;
        for (int i = 9; i >= 0; i--) {
            graphics.setColor(colorTable[(offset + i) % 10]);
            // Ten bars, each 20 px wide, span x = 20..219.
            fillBox(20 + i * 20, 87, 20, 87);
        }
    }

    void updateIntro() {
        if (isOneTriggered(17)) {
            // Confirm is ignored for the first 40 ticks of the intro.
            if (animTick > 40) {
                chooseStartScreen();
            }
        }
    }

    void chooseStartScreen() {
        if (hasHigherScore()) {
            queueCommand(11);
        } else {
            queueCommand(12);
        }
    }

    void loadLanguages() {
        try {
            String available = game.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
            state[30] = (byte) 0;
            if (available != null) {
                // Each code takes two letters plus one separator.
                labels2 = new String[(available.length() / 3) + 1];
                Menu.pageTitles[4] = new String[labels2.length];
                Menu.menuItems = new byte[2];
                Menu.menuItems[0] = (byte) 0;
                for (int i = 0; i < labels2.length; i++) {
                    labels2[i] = available.substring(i * 3, (i * 3) + 2);
                    // An unknown code runs past the table and ends in the catch below.
                    int idx;
                    for (idx = 0; !languages[idx].equals(labels2[i]); idx += 2) {
                    }
                    Menu.pageTitles[4][i] = languages[idx + 1];
                    // A code's index in languages is twice its language number. The entry for the
                    // current flags[2] is preselected.
                    if (idx == (flags[2] << 1)) {
                        Menu.menuItems[0] = (byte) i;
                    }
                }
                Menu.currentPage = (byte) 4;
                Menu.menuItems[1] = Menu.menuItems[0];
            } else {
                String def = game.getAppProperty("NAMCO-DEFAULT-LANGUAGES");
                if (def == null) def = "en";
                text = new TextTable(def);
                flags[2] = (byte) 0;
                // With no list property there is nothing to choose. The default language is
                // loaded, and state[30] = 1 marks the choice as made.
                state[30] = (byte) 1;
                setNextScreen(1);
            }
        } catch (Exception e) {
        }
    }

    void navigateLanguages() {
        if (isOneTriggered(17)) {
            applyLanguage(true);
        } else {
            // The cursor only moves while the language list is open (state[30] == 0). Up and down
            // both wrap around.
            if (state[30] == 0) {
                if (isOneTriggered(15)) {
                    Menu.menuItems[0] = (byte) (Menu.menuItems[0] - 1);
                    if (Menu.menuItems[0] < 0) {
                        Menu.menuItems[0] = (byte) (Menu.pageTitles[Menu.currentPage].length - 1);
                    }
                } else if (isOneTriggered(16)) {
                    Menu.menuItems[0] = (byte) (Menu.menuItems[0] + 1);
                    if (Menu.menuItems[0] > Menu.pageTitles[Menu.currentPage].length - 1) {
                        Menu.menuItems[0] = (byte) 0;
                    }
                }
                Menu.menuItems[1] = Menu.menuItems[0];
            }
        }
    }

    void applyLanguage(boolean soundOn) {
        // The first confirm commits the language. A later confirm, with state[30] already 1,
        // applies bit 0 of flags[1] as the sound switch.
        if (state[30] == 0) {
            setNextScreen(0);
            loadMenuText();
            text = new TextTable(labels2[Menu.menuItems[0]]);
            state[30] = (byte) 1;
            timers[0] = 0L;
            timers[1] = 0L;
            int langIdx = 0;
            for (langIdx = 0; langIdx < languages.length; langIdx++) {
                if (languages[langIdx << 1].equals(labels2[Menu.menuItems[0]])) {
                    break;
                }
            }
            if (langIdx >= languages.length) langIdx = 0;
            flags[2] = (byte) langIdx;
            setNextScreen(1);
            // The list strings are dropped before the image probes below so they can be reclaimed
            // first.
            Menu.pageTitles[4] = null;
            labels2 = null;
            System.gc();
            Thread.yield();
            // Fall back to the first language's images when a localized one is missing.
            imagePaths[0] = "/r" + flags[2] + ".png";
            try { Image.createImage(imagePaths[0]); } catch (Exception e) { imagePaths[0] = "/r0.png"; }
            imagePaths[1] = "/g" + flags[2] + ".png";
            try { Image.createImage(imagePaths[1]); } catch (Exception e) { imagePaths[1] = "/g0.png"; }
            imagePaths[2] = "/fr" + flags[2] + ".png";
            try { Image.createImage(imagePaths[2]); } catch (Exception e) { imagePaths[2] = "/fr0.png"; }
            return;
        }
        flags[1] = (byte) (flags[1] & 254);
        if (soundOn) flags[1] = (byte) (flags[1] | 1);
        if ((flags[1] & 1) != 0) {
            sound.enable();
        } else {
            sound.disable();
        }
        queueCommand(3);
    }

    void drawHighScores() {
        graphics.setColor(16711422);
        int titleWidth = font.stringWidth(TextTable.labels[38 + Menu.menuItems[1]]);
        int title = (240 - titleWidth) >> 1;
        drawText(title, 4, TextTable.labels[38 + Menu.menuItems[1]]);
        drawTile(0, 0, 127, arrowCoords[2], arrowCoords[3], 8, 8);
        drawTile(0, 232, 127, arrowCoords[0], arrowCoords[1], 8, 8);
        // The up arrow shows only when scrolled. The down arrow shows only while content
        // (counters2[13]) extends past the 196 px view.
        if (counters2[11] > 0) drawTile(0, 116, 30, arrowCoords[4], arrowCoords[5], 8, 8);
        if (counters2[11] < counters2[13] - 196) drawTile(0, 116, 238, arrowCoords[6], arrowCoords[7], 8, 8);
        graphics.setClip(offsetX + 12, offsetY + 40, 216, 196);
        // Row i lands at y = 42 - scroll + 26 * i. Rows outside 16..236 are skipped.
        int y = 40 - counters2[11] + 2 + 52 * 5;
        for (int i = 9; i >= 0; i--) {
            graphics.setColor(16711422);
            y -= 26;
            if (y < 16 || y > 236) continue;
            drawScoreRow(32, y, i + 1);
            // Each entry is 5 bytes: three nameParts indices, then a big-endian score. The high
            // byte is signed, so a negative score marks an empty slot.
            int score = highScores[i * 5 + 3] << 8 | highScores[i * 5 + 4] & 255;
            if (score < 0) {
                graphics.setColor(10526880);
                int emptyWidth = font.stringWidth(TextTable.labels[19]);
                drawText(216 - emptyWidth, y, TextTable.labels[19]);
                graphics.setColor(16711422);
            } else {
                String nameStr = nameParts[highScores[i * 5]] + nameParts[highScores[i * 5 + 1]] + nameParts[highScores[i * 5 + 2]];
                drawText(76, y, nameStr);
                graphics.setColor(16711680);
                // Category 3 shows a plain integer with labels[8]. The others use formatDecimal
                // with labels[3].
                String scoreStr = (Menu.menuItems[1] - 3 != 0) ? (formatDecimal(score) + " " + TextTable.labels[3]) : (Integer.toString(score) + " " + TextTable.labels[8]);
                int scoreWidth = font.stringWidth(scoreStr);
                drawText(216 - scoreWidth, y, scoreStr);
            }
        }
        graphics.setClip(offsetX, offsetY, 240, 262);
    }

    void updateScroll(int viewHeight) {
        if (isOneTriggered(15) || isMidTriggered(15)) {
            // The scroll is clamped to 0..max(0, content - viewHeight).
            counters2[11] -= counters2[12];
            if (counters2[11] < 0) counters2[11] = 0;
        } else if (isOneTriggered(16) || isMidTriggered(16)) {
            counters2[11] += counters2[12];
            int maxScroll = counters2[13] - viewHeight;
            if (maxScroll < 0) maxScroll = 0;
            if (counters2[11] > maxScroll) counters2[11] = (short) maxScroll;
        }
        // Holding a key speeds the step by 1 per frame, up to 14. A release resets it to 2.
        if (isMidTriggered(15) || isMidTriggered(16)) {
            if (counters2[12] < 14) {
                counters2[12] = (short) (counters2[12] + 1);
            }
        } else {
            counters2[12] = 2;
        }
    }

    void handleMenuInput2() {
        if (isOneTriggered(17)) {
            sound.play(3, true);
            enterSubmenu();
        } else {
            if (isOneTriggered(13)) {
                sound.play(4, true);
                Menu.menuItems[0] = (byte) (Menu.menuItems[0] - 1);
                // Four score categories, 0..3, wrap in both directions. A change reloads the
                // scores and returns to the top.
                if (Menu.menuItems[0] < 0) Menu.menuItems[0] = (byte) 3;
                loadScores(Menu.menuItems[0], 0);
                counters2[11] = 0;
            } else if (isOneTriggered(14)) {
                sound.play(4, true);
                Menu.menuItems[0] = (byte) (Menu.menuItems[0] + 1);
                if (Menu.menuItems[0] - 4 >= 0) Menu.menuItems[0] = (byte) 0;
                loadScores(Menu.menuItems[0], 0);
                counters2[11] = 0;
            }
            // menuItems[1] mirrors the selection for the drawing code.
            Menu.menuItems[1] = Menu.menuItems[0];
            updateScroll(196);
        }
    }

    void enterSubmenu() {
        Menu.menuItems[1] = Menu.menuItems[0];
        Menu.menuItems[0] = (byte) 1;
        // The key that opened this screen is kept in cursor before key is cleared.
        cursor = key;
        key = (byte) -1;
        setMenuEntry(20, true);
    }

    void drawHelp(boolean flag) {
        // base 8 selects the second set of four arrow tile coordinates.
        int base = flag ? 0 : 8;
        graphics.setColor(16711422);
        int titleWidth = font.stringWidth(TextTable.labels[33]);
        int title = (240 - titleWidth) >> 1;
        drawText(title, 2, TextTable.labels[33]);
        if (counters2[9] > 0) drawTile(0, 116, 30, arrowCoords[4 + base], arrowCoords[5 + base], 8, 8);
        if (counters2[9] < TextTable.lineCount * 26 - 194) drawTile(0, 116, 238, arrowCoords[6 + base], arrowCoords[7 + base], 8, 8);
        graphics.setClip(offsetX + 8, offsetY + 40, 232, 194);
        // Line i sits at y = 40 + 26 * i - scroll. Because lines are visited bottom-up, the first
        // one above y = 16 ends the loop.
        for (int i = hints.length - 1; i >= 0; i--) {
            graphics.setColor(16711422);
            int y = 40 + i * 26 - counters2[9];
            String s = hints[i];
            if (y < 16) break;
            if (y > 234) continue;
            // A "%C%" prefix centers the rest of the line.
            if (s.indexOf("%C%") == 0) {
                String centered = s.substring(3);
                int w = font.stringWidth(centered);
                int xc = (240 - w) >> 1;
                drawText(xc, y, centered);
            } else {
                // A line ending in ':' and not indented is a heading and gets its own color.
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
                // An entry is centered within the width of ten spaces, starting at x = 8.
                int leftBase = 8 + ((font.stringWidth("          ") - font.stringWidth(TextTable.entryTexts[j])) >> 1);
                int left = leftBase;
                for (int k = 0; k < sBytes.length; k++) {
                    if (sBytes[k] == 94) {
                        drawTile(0, left, y + offsets[2], arrowCoords[4 + base], arrowCoords[5 + base], 8, 6);
                        left += 8;
                    }
                    if (sBytes[k] == 60) {
                        drawTile(0, left, y + offsets[2], arrowCoords[2 + base], arrowCoords[3 + base], 6, 8);
                        left += 6;
                    }
                    if (sBytes[k] == 62) {
                        // The '>' tile is cut 2 px in and drawn 2 px right, keeping a 6 px advance
                        // like '<'.
                        drawTile(0, left + 2, y + offsets[2], arrowCoords[base] + 2, arrowCoords[1 + base], 6, 8);
                        left += 6;
                    }
                    // Other characters are skipped and take no width.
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
        if (isOneTriggered(17)) {
            sound.play(3, true);
            handleKeyEvent();
        } else {
            if (isOneTriggered(15) || isMidTriggered(15)) {
                counters2[9] -= counters2[10];
                if (counters2[9] < 0) counters2[9] = 0;
            } else if (isOneTriggered(16) || isMidTriggered(16)) {
                counters2[9] += counters2[10];
                // Help text scrolls at most lineCount * 26 - 194, matching the down-arrow test in
                // drawHelp.
                if (counters2[9] > TextTable.lineCount * 26 - 194) {
                    counters2[9] = (short) (TextTable.lineCount * 26 - 194);
                }
            }
            if (isMidTriggered(15) || isMidTriggered(16)) {
                if (counters2[10] < 14) {
                    counters2[10] = (short) (counters2[10] + 1);
                }
            } else {
                counters2[10] = 2;
            }
        }
    }

    void handleKeyEvent() {
        Menu.menuItems[1] = Menu.menuItems[0];
        // Exit depends on the key saved when the screen was entered. Key 4 returns to menu page 0
        // at item 3, and key 15 returns to page 2 at item 2.
        if (key == 4) {
            state[30] = (byte) 1;
            setMenuEntry(20, true);
            Menu.menuItems[0] = 3;
            Menu.currentPage = 0;
        }
        if (key == 15) {
            counters[0] = 0;
            Menu.menuItems[0] = 2;
            Menu.currentPage = 2;
        }
        cursor = key;
        key = (byte) -1;
    }

    void drawPage(boolean flag) {
        // counters[0] picks the page: 0 is the main menu, 1 the options, and 2 and 3 show
        // messages.
        if (counters[0] == 0) {
            drawMenu(flag);
        }
        if (counters[0] == 1) {
            drawOptionsMenu(flag);
        }
        if (counters[0] == 2) {
            showMessage(TextTable.labels[18]);
        }
        if (counters[0] == 3) {
            showMessage(TextTable.labels[17]);
        }
    }

    void handleNavigation() {
        if (isOneTriggered(17)) {
            // Page 2 confirm ends in quit, so it plays no sound.
            if (counters[0] != 2) sound.play(3, true);
            activateSelection();
        } else {
            if (counters[0] == 0) {
                if (isOneTriggered(15)) {
                    sound.play(4, true);
                    Menu.menuItems[0] = (byte) (Menu.menuItems[0] - 1);
                    if (Menu.menuItems[0] < 0) Menu.menuItems[0] = (byte) (Menu.pageTitles[Menu.currentPage].length - 1);
                } else if (isOneTriggered(16)) {
                    sound.play(4, true);
                    Menu.menuItems[0] = (byte) (Menu.menuItems[0] + 1);
                    if (Menu.menuItems[0] - Menu.pageTitles[Menu.currentPage].length >= 0) Menu.menuItems[0] = (byte) 0;
                }
                Menu.menuItems[1] = Menu.menuItems[0];
            }
            if (counters[0] == 1) handleInput();
        }
    }

    void activateSelection() {
        // page is read before any change. A page set below, such as sel 3 setting page 3, is acted
        // on only at the next confirm.
        byte page = counters[0];
        byte sel = Menu.menuItems[0];
        if (page == 0) {
            if (sel == 0) {
                cursor = counters[1];
                key = (byte) -1;
                startNextScreen();
                return;
            } else {
                if (sel == 1) {
                    Menu.currentPage = (byte) 3;
                    Menu.menuItems[0] = 0;
                    counters[0] = (byte) 1;
                    setNextScreen(5);
                    Menu.menuItems[1] = Menu.menuItems[0];
                    return;
                } else {
                    if (sel == 2) {
                        queueCommand(14);
                        return;
                    } else {
                        if (sel == 3) counters[0] = (byte) 3;
                        if (sel == 4) counters[0] = (byte) 2;
                        setNextScreen(1);
                    }
                }
            }
        }
        if (page - 1 == 0) {
            setNextScreen(4);
            counters[0] = (byte) 0;
            Menu.currentPage = (byte) 2;
            Menu.menuItems[0] = 1;
        }
        if (page - 2 == 0) {
            // Settings are saved before quit is raised.
            saveSettings();
            quit = true;
        }
        if (page - 3 == 0) {
            state[30] = (byte) 0;
            queueCommand(4);
        }
        Menu.menuItems[1] = Menu.menuItems[0];
    }

    void drawScoreboard() {
        int logoW = images[1].getWidth();
        drawTile(1, (240 - logoW) >> 1, 4, 0, 0, logoW, 22);
        if (counters2[11] > 0) drawTile(0, 116, 28, arrowCoords[4], arrowCoords[5], 8, 8);
        if (counters2[11] < counters2[13] - 188) drawTile(0, 116, 228, arrowCoords[6], arrowCoords[7], 8, 8);
        graphics.setClip(offsetX + 24, offsetY + 38, 192, 188);
        if (isTitleStage()) {
            // Row i lands at y = 40 - scroll + 52 * i. Its name and score go 26 px lower.
            int y = 38 - counters2[11] + 2 + 52 * 10;
            for (int i = 9; i >= 0; i--) {
                y -= 52;
                graphics.setColor(16711422);
                drawScoreRow(32, y, i + 1);
                int score = highScores[i * 5 + 3] << 8 | highScores[i * 5 + 4] & 255;
                // Unlike drawHighScores, a zero score also shows as empty here.
                if (score <= 0) {
                    graphics.setColor(10526880);
                    int emptyWidth = font.stringWidth(TextTable.labels[19]);
                    drawText(216 - emptyWidth, y + 24 + 2, TextTable.labels[19]);
                } else {
                    graphics.setColor(16711422);
                    // highScores[50] holds the index of the entry to highlight.
                    if (i == highScores[50]) graphics.setColor(65280);
                    String nameStr = "" + nameParts[highScores[i * 5]] + nameParts[highScores[i * 5 + 1]] + nameParts[highScores[i * 5 + 2]];
                    drawText(72, y + 24 + 2, nameStr);
                    graphics.setColor(16711422);
                    String scoreStr = Integer.toString(score);
                    int w1 = font.stringWidth(scoreStr + " " + TextTable.labels[8]);
                    drawText(216 - w1, y + 24 + 2, scoreStr);
                    graphics.setColor(16711680);
                    int w2 = font.stringWidth(TextTable.labels[8]);
                    drawText(216 - w2, y + 24 + 2, TextTable.labels[8]);
                }
            }
        } else {
            // state[0] & 15 is the number of levels. Their times are 2-byte values from
            // highScores[50] on.
            int y = (38 - counters2[11] + 2) + 52 * (state[0] & 15);
            counters2[8] = (short) 0;
            for (int i = (state[0] & 15) - 1; i >= 0; i--) {
                String label;
                // Single-digit levels get a space so the numbers line up with level 10.
                if (i < 9) {
                    label = TextTable.labels[4] + " " + (i + 1);
                } else {
                    label = TextTable.labels[4] + (i + 1);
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
                drawText(132, y + 24 + 2, TextTable.labels[3]);
                // The running total in counters2[8] is capped at 65534.
                score += counters2[8] & 65535;
                if (score > 65534) score = 65534;
                counters2[8] = (short) score;
                int rankState = state[35 + i] & 255;
                // Values of 10 or more in state[35 + i] show no rank.
                if (rankState < 10) {
                    drawScoreRow(184, y + 24 + 2, rankState + 1);
                }
            }
            if ((state[12] & 4) != 0) {
                graphics.setColor(16711422);
                y += 52 * (state[0] & 15);
                drawText(32, y, TextTable.labels[16]);
                int total = counters2[8] & 65535;
                String tStr = formatDecimal(total);
                int tw = font.stringWidth(tStr);
                drawText(128 - tw, y + 24 + 2, tStr);
                graphics.setColor(16711680);
                drawText(132, y + 24 + 2, TextTable.labels[3]);
                int idx = 9;
                for (idx = 9; idx >= 0; idx--) {
                    // Here the high byte is unsigned, so empty slots read as 32768 or more.
                    int hs = (highScores[idx * 5 + 3] & 255) << 8 | (highScores[idx * 5 + 4] & 255);
                    if (hs <= total) break;
                }
                // The rank is one more than the last slot from the bottom whose score is at most
                // total. If slots 0..3 are at most total, the loop stops at 3 and gives rank 5. If
                // slot 9 already is, idx becomes 10 and no rank is shown.
                idx++;
                if (idx < 10) {
                    drawScoreRow(184, y + 24 + 2, idx + 1);
                }
            }
        }
        graphics.setClip(offsetX, offsetY, 240, 262);
        // The active glyph is visible for 14 of every 16 ticks.
        int blink = animTick & 15;
        // state[30] counts the initials entered, 1..3. Only the last one blinks.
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
        // Only values below 10 get a leading space: 7 gives " 7", 12 gives "12", and -3 gives "
        // -3".
        if (n < 10) {
            padded = padded + " ";
        }
        return padded + n;
    }
}
