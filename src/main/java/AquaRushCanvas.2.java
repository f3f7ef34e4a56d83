import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class AquaRushCanvas extends GameCanvas implements Runnable {
 public AquaRush2d midlet;
 protected Graphics g;
 public static Font font;
 public static boolean selectMode;
 public static byte[] offsets;
 public static long[] timers;
 Image image;
 public static short offsetX;
 public static short offsetY;
 public static short animTick;
 public static short frameCounter;
 public static byte gameMode;
 public static byte subState;
 public static byte[] flags;
 public static byte[] state;
 public static byte[] cellTable;
 public static byte[] board;
 public static byte[] counters;
 public static byte[] markers;
 public static byte[] workBuffer;
 public static byte[] recordBuffer;
 public static short[] counters2;
 public static String[] stringTable;
 public static Texts textStore;
 public static String[] lineTable;
 protected SoundManager sound;
 static short[] arrowCoords = {0, 16, 0, 24, 0, 32, 0, 40, 82, 40, 82, 48, 82, 56, 82, 64};
 static final byte[] directions = {-1, -1, -1, -1, -1, -1, 0, 1, 0, 3, 0, 5, 0, 7, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 2, 8,
   4, 8, 6, 8};

 void updateMenuState() {
  // The step is read once, so a block that changes state[30] only takes effect on the next call;
  // at most one block runs per call.
  byte step = this.state[30];
  if (step == 0) {
   this.openScreen(3);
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
    this.enterMode(13);
   }
   if (choice == 2) {
    Menu.current = 3;
    Menu.selection[0] = 0;
    this.state[30] = 2;
    this.openScreen(5);
   }
   if (choice == 3) {
    this.enterMode(14);
   }
   if (choice == 4) {
    this.openScreen(6);
    this.state[30] = 4;
   }
   if (choice == 5) {
    new Popup(this.midlet, -6, -7, 8, 2, 10, 5, 10, this.textStore.selectedIndex()).show(this);
    this.repaint();
   }
  }
  if (step == 2) {
   this.openScreen(3);
   this.state[30] = 1;
   Menu.current = 0;
   Menu.selection[0] = 2;
  }
  if (step == 3) {
   // The chosen item (0-3) goes in the high nibble and the low nibble is cleared; renderFrame
   // shows (state[0] & 15) + 1 as the current count.
   this.state[0] = (byte) ((Menu.selection[0] & 3) << 4);
   this.state[12] = 0;
   this.markers[50] = -1;
   this.markers[51] = -1;
   this.enterMode(5);
  }
  if (step == 4) {
   this.openScreen(3);
   this.state[30] = 1;
   Menu.selection[0] = 4;
  }
  if (step == 5) {
   this.shutdown();
   this.selectMode = true;
  }
  // The options drawing reads the cursor from selection[1].
  Menu.selection[1] = Menu.selection[0];
 }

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
   // Keeps a lone "?" off the second line by moving the preceding word down with it.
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
  // Subtraction binds tighter than the shift, so this is (262 - height) / 2; for two lines, (262 -
  // 54) / 2 = 104.
  int y = 262 - height >> 1;
  int x = 240 - width >> 1;
  this.drawPanel(x, y, width, height);
  x += 13;
  this.g.setColor(0xfefefe);
  this.drawText(x, y + 3, lines[0]);
  if (lines[1] != null) {
   this.drawText(x, y + 3 + 24, lines[1]);
  }
 }

 void drawPanel(int x, int y, int w, int h) {
  this.g.setColor(0x101010);
  this.fillBox(x, y, w, h);
  this.g.setColor(0xfefefe);
  this.drawBox(x, y, w, h);
 }

 void drawOptionsMenu(boolean s) {
  // Selects which group of (x, y) source pairs in arrowCoords the arrows use: 0 for the first four
  // pairs, 8 for the last four.
  int baseIndex = s ? 0 : 8;
  // One extra row for the title.
  int rows = Menu.items[Menu.current].length + 1;
  int w1 = this.font.stringWidth(Texts.strings[24]);
  int w2 = this.font.stringWidth(Texts.strings[25]);
  if (w1 < w2) {
   w1 = w2;
  }
  int h = 7 + 26 * rows - 2 + 3;
  int w = Menu.maxItemWidth(this.font) - 18 + w1 + 28 + 8;
  int x = 240 - w >> 1;
  int y = 262 - h >> 1;
  this.g.setClip(this.offsetX + x, this.offsetY + y, w, h);
  this.drawPanel(x, y, w, h);
  this.g.setColor(0xfefefe);
  y += 3;
  this.drawText(240 - this.font.stringWidth(Menu.titles[Menu.current]) >> 1, y, Menu.titles[Menu.current]);
  y += 28;
  x += 8;
  short tileX = this.arrowCoords[baseIndex];
  short tileY = this.arrowCoords[1 + baseIndex];
  this.drawTile(0, x, y + 26 * Menu.selection[1] + this.offsets[2], tileX, tileY, 8, 8);
  x += 14;
  for (int i = Menu.items[Menu.current].length - 1; i >= 0; i--) {
   this.g.setColor(0xfefefe);
   if (i == Menu.selection[1]) {
    this.g.setColor(0xff0000);
   }
   this.drawText(x, y + 26 * i, Menu.items[Menu.current][i]);
  }
  // Right column: the selected row is red and has an arrow; the arrow's side and the label follow
  // flag bit 1 for row 0 and bit 2 for row 1.
  x = (240 - w >> 1) + w - (w1 + 28 + 8);
  this.g.setColor(0xff0000);
  if (Menu.selection[1] == 0) {
   if ((this.flags[1] & 1) == 0) {
    this.drawTile(0, x + 18 + w1, y + this.offsets[2], tileX + 2, tileY, 6, 8);
    this.drawText(x + 14 + (w1 - this.font.stringWidth(Texts.strings[25]) >> 1), y,
     Texts.strings[25]);
   } else {
    tileX = this.arrowCoords[2 + baseIndex];
    tileY = this.arrowCoords[3 + baseIndex];
    this.drawTile(0, x + 4, y + this.offsets[2], tileX, tileY, 6, 8);
    this.drawText(x + 14 + (w1 - this.font.stringWidth(Texts.strings[24]) >> 1), y,
     Texts.strings[24]);
   }
   this.g.setColor(0xfefefe);
   if ((this.flags[1] & 2) == 0) {
    this.drawText(x + 14 + (w1 - this.font.stringWidth(Texts.strings[25]) >> 1), y + 26,
     Texts.strings[25]);
   } else {
    this.drawText(x + 14 + (w1 - this.font.stringWidth(Texts.strings[24]) >> 1), y + 26,
     Texts.strings[24]);
   }
  } else {
   if ((this.flags[1] & 2) == 0) {
    this.drawTile(0, x + 18 + w1, y + 26 + this.offsets[2], tileX + 2, tileY, 6, 8);
    this.drawText(x + 14 + (w1 - this.font.stringWidth(Texts.strings[25]) >> 1), y + 26,
     Texts.strings[25]);
   } else {
    tileX = this.arrowCoords[2 + baseIndex];
    tileY = this.arrowCoords[3 + baseIndex];
    this.drawTile(0, x + 4, y + 26 + this.offsets[2], tileX, tileY, 6, 8);
    this.drawText(x + 14 + (w1 - this.font.stringWidth(Texts.strings[24]) >> 1), y + 26,
     Texts.strings[24]);
   }
   this.g.setColor(0xfefefe);
   if ((this.flags[1] & 1) == 0) {
    this.drawText(x + 14 + (w1 - this.font.stringWidth(Texts.strings[25]) >> 1), y,
     Texts.strings[25]);
   } else {
    this.drawText(x + 14 + (w1 - this.font.stringWidth(Texts.strings[24]) >> 1), y,
     Texts.strings[24]);
   }
  }
  // Restores the full-screen clip that later drawing expects.
  this.g.setClip(this.offsetX, this.offsetY, 240, 262);
 }

 void handleInput() {
  if (this.isOneTriggered(15) || this.isOneTriggered(16)) {
   this.sound.play(4, true);
   // Only two rows, so XOR toggles between them; selection[1] mirrors it for drawing.
   Menu.selection[0] ^= 1;
   Menu.selection[1] = Menu.selection[0];
  } else if (this.isOneTriggered(13)) {
   if (Menu.selection[0] == 0) {
    // Music is stopped or started only when the bit actually changes.
    if ((this.flags[1] & 1) != 0) {
     this.flags[1] &= ~1;
     this.sound.stopMusic();
    }
   } else if ((this.flags[1] & 2) != 0) {
    this.sound.play(4, true);
    this.flags[1] &= ~2;
   }
  } else if (this.isOneTriggered(14)) {
   if (Menu.selection[0] == 0) {
    if ((this.flags[1] & 1) == 0) {
     this.sound.play(4, true);
     this.flags[1] |= 1;
     this.sound.startMusic();
    }
   } else if ((this.flags[1] & 2) == 0) {
    this.sound.play(4, true);
    this.flags[1] |= 2;
   }
  }
 }

 void renderFrame() {
  int pixels;
  this.drawScrollingBoard();
  if (this.state[27] >= 0 && this.gameMode != 8 && (this.gameMode != 15 || this.counters[1] != 8)) {
   this.drawBackground();
  }
  this.drawBonuses();
  this.g.setColor(0x101010);
  int delta = 0;
  int currentPixels;
  // The strip image is repeated down the board, and the last copy is cut to fit 262 px.
  for (pixels = this.image.getHeight(); delta < 262; delta += currentPixels) {
   currentPixels = pixels;
   if (262 - delta < pixels) {
    currentPixels = 262 - delta;
   }
   this.drawImageRegion(this.image, 75, delta, 0, 0, 90, currentPixels);
  }
  this.g.setColor(0x1f8f3f);
  this.drawLine(75 + this.state[1] * 10, 0, 75 + this.state[1] * 10, 262);
  this.drawLine(75 + 10 * (3 + this.state[1]) - 1, 0, 75 + 10 * (3 + this.state[1]) - 1, 262);
  this.g.setColor(0xff0000);
  this.drawLine(74, 0, 74, 262);
  this.drawLine(165, 0, 165, 262);
  int gap = 0;
  // While state[18] is 8 the whole board jumps up 8 px on every even frame.
  if (this.state[18] == 8 && (this.frameCounter & 1) == 0) {
   gap -= 8;
  }
  this.drawLine(74, 210 + gap, 165, 210 + gap);
  this.g.setClip(this.offsetX, this.offsetY, 240, this.getHeight());
  this.drawOutlinedText(2, 258 + gap, Texts.strings[3], 0xff0000, 0x101010);
  this.drawOutlinedText(2 + this.font.stringWidth(Texts.strings[3] + 5), 258 + gap,
   this.formatDecimal(this.counters2[7] & 0xffff) + "0", 0xff0000, 0x101010);
  if (!this.isTitleStage()) {
   pixels = (this.state[0] & 15) + 1;
   delta = this.getRowLength();
   // When the current count reaches the row length, a fixed label replaces the "nn/mm" form.
   if (pixels == delta) {
    int lenfth = 240 - this.font.stringWidth(Texts.strings[4]) - 2;
    int position = lenfth - this.font.stringWidth(Texts.strings[5]);
    this.drawOutlinedText(position, 258 + gap, Texts.strings[5], 0xff0000, 0x101010);
    this.drawOutlinedText(lenfth, 258 + gap, Texts.strings[4], 0xff0000, 0x101010);
   } else {
    String s = this.padTwoDigits(pixels) + "/" + this.padTwoDigits(delta);
    int position = 240 - this.font.stringWidth(s) - 2;
    int lenfth = position - this.font.stringWidth(Texts.strings[4]);
    this.drawOutlinedText(lenfth, 258 + gap, Texts.strings[4], 0xff0000, 0x101010);
    this.drawOutlinedText(position, 258 + gap, s, 0xff0000, 0x101010);
   }
   this.g.setClip(this.offsetX, this.offsetY, 240, 262);
  } else {
   String s = this.formatInt(this.counters2[8] & 0xffff);
   int position = 240 - this.font.stringWidth(s);
   int lenfth = position - this.font.stringWidth(Texts.strings[8] + " ");
   this.drawOutlinedText(lenfth, 258 + gap, Texts.strings[8], 0xff0000, 0x101010);
   this.drawOutlinedText(position, 258 + gap, s, 0xff0000, 0x101010);
  }
  this.computeTileEdges(this.board, 9);
  // The board is 9 columns of 10 px starting at x = 75; the falling piece is 3 columns wide in a
  // 3-wide table, drawn at column state[1].
  this.computeTileEdges(this.cellTable, 3);
  for (delta = 377; delta >= 0; delta--) {
   if (this.board[delta] != 0) {
    // Cell byte: high nibble picks the tile, bit 3 raises the cell by state[30 + cell] px, low 3
    // bits pick the tile set; set 4 cycles through 4 animation frames.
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
    // Each piece column has its own row and step; every step moves the tile down 3 px and cuts 3
    // px from its drawn height.
    if (delta == this.state[2] * 3) {
     increment = this.state[7];
    }
    if (delta == this.state[3] * 3 + 1) {
     increment = this.state[8];
    }
    if (delta == this.state[4] * 3 + 2) {
     increment = this.state[9];
    }
    this.drawTile(0, 75 + (delta % 3 + this.state[1]) * 10, delta / 3 * 10 + 3 * increment + this.counters2[3] + gap,
     count % 4 * 10, count / 4 * 10 + 40, 10, 10 - 3 * increment);
   }
  }
  delta = 3;
  // Rows are drawn bottom-up with tile rows 3, 2, 1, 0, then alternating 1 and 0.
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
    count = this.drawRow(delta, count);
    if (delta > 14) {
     delta = 14;
    }
    // Icon count runs 1 to 15, five per row; the last row is centred in 75 px. Example: 8 gives a
    // full row, then 3 icons from x = (75 - 36) / 2 = 19.
    delta++;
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
    this.g.setColor(0xfefefe);
    this.drawLine(0, off, 240, off);
   }
   if (this.animTick > 16) {
    this.g.setColor(0xfefefe);
    // The bands spread from the marked row by 262/32 px per tick past 16.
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
   this.g.setColor(0xfefefe);
   this.fillBox(0, 0, 240, 262);
  }
  if (this.state[18] == 10) {
   this.g.setColor(0xfefefe);
   // The bands sweep out at 262/16 px per tick; each part is skipped once it leaves the screen.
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
    // timers[2] is a 24-bit mask of flashing rows, 10 px each; if state[24] is positive, only the
    // first flagged row flashes.
    if ((this.timers[2] >> i & 1L) != 0L) {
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
  this.g.setColor(0xfefefe);
  // Shifting offsetX by 120 makes x relative to the screen centre, so each copy is mirrored by
  // negating a coordinate; both offsets must be restored at the end or every later draw is
  // displaced.
  this.offsetX = (short) (currentOffsetX + 120);
  for (int side = 1; side >= 0; side--) {
   if ((this.state[26] & 1 << side) == 0) {
    continue;
   }
   // Each timers[4 + side] packs three bytes: bits 16-23 pick the kind (4 skips the side, 5 is
   // vertical, anything else horizontal), bits 8-15 the row, and bits 0-7 a tick count that is
   // turned into a countdown from 15, clamped at 0.
   int data = (int) (this.timers[4 + side] >> 16 & 0xffL);
   if (data == 4) {
    continue;
   }
   boolean horizontal = data != 5;
   this.offsetY = (short) (currentOffsetY + 5 + (int) (this.timers[4 + side] >> 8 & 0xffL) * 10);
   int period = 15 - ((int) this.timers[4 + side] & 0xff);
   if (period < 0) {
    period = 0;
   }
   int i2 = period << 1;
   // The table is read in pairs per period; a negative first entry means no line. Example: period
   // 7 reads 0 and 8, a line from 0 to 8*120/8 = 120 px right of centre.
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
    int tile;
    int blinkU;
    int startX;
    int endX;
    int startY;
    int endY;
    if (horizontal) {
     tile = (this.frameCounter & 1) == 0 ? 0 : 1;
     blinkU = 24;
     startX = 5;
     endX = 111;
     startY = -9;
     endY = -24;
    } else {
     tile = (this.frameCounter & 1) == 0 ? 0 : 2;
     blinkU = 72;
     startX = -9;
     endX = -24;
     startY = 11;
     endY = -255;
    }
    // Linear blend over 12 steps from start to end. Example: k = 6, horizontal, gives xq = (6*111
    // + 6*5)/12 = 58.
    int xq = (k * endX + (12 - k) * startX) / 12;
    int yq = (k * endY + (12 - k) * startY) / 12;
    this.drawTileTransformed(5, xq - 8, yq - 8, blinkU, 90, 16, 16, tile);
    if (!horizontal) {
     blinkU -= 32;
    }
    this.drawTileTransformed(5, xq - 8, -yq - 8, blinkU, 90, 16, 16, tile);
    blinkU += 32;
    this.drawTileTransformed(5, -xq - 8, yq - 8, blinkU, 90, 16, 16, tile);
    if (!horizontal) {
     blinkU -= 32;
    }
    this.drawTileTransformed(5, -xq - 8, -yq - 8, blinkU, 90, 16, 16, tile);
    if (horizontal) {
     tile = tile == 0 ? 1 : 0;
     blinkU -= 32;
     startX = 8;
     endX = 112;
     startY = -6;
     endY = -8;
    } else {
     tile = tile == 0 ? 2 : 0;
     blinkU += 32;
     startX = -6;
     endX = -8;
     startY = 8;
     endY = -254;
    }
    xq = (k * endX + (12 - k) * startX) / 12;
    yq = (k * endY + (12 - k) * startY) / 12;
    this.drawTileTransformed(5, xq - 8, yq - 8, blinkU, 90, 16, 16, tile);
    if (!horizontal) {
     blinkU -= 32;
    }
    this.drawTileTransformed(5, xq - 8, -yq - 8, blinkU, 90, 16, 16, tile);
    blinkU += 32;
    this.drawTileTransformed(5, -xq - 8, yq - 8, blinkU, 90, 16, 16, tile);
    if (!horizontal) {
     blinkU -= 32;
    }
    this.drawTileTransformed(5, -xq - 8, -yq - 8, blinkU, 90, 16, 16, tile);
   }
  }
  this.offsetX = currentOffsetX;
  this.offsetY = currentOffsetY;
 }

 /**
  * Draws item i at x 33 and returns the y for the next item, leaving 2 px. Items 0-1 are 22 px
  * tall, 2-3 26, 4-8 30, and 9 and up 34; from 12 on nothing is drawn but y still advances 36.
  */
 int drawRow(int i, int y) {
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
}
