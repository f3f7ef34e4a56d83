import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable {
   public AquaRush2d app;
   protected Graphics graphics;
   public static Font font;
   public static boolean flowActive;
   public static byte[] bufferBytes;
   public static Image[] images;
   public static byte[] imageIds;
   public static String[] labels;
   public static String[] imageFiles;
   public static byte subState;
   public static short tick;
   public static byte loadErrors;
   public static short offsetX;
   public static short offsetY;
   public static short frameCounter;
   public static short counter;
   public static byte prevScreen;
   public static byte stage;
   public static byte hintCommand;
   public static byte[] settings;
   public static byte[] state;
   public static byte[] actionCodes;
   public static byte[] colorTable;
   public static byte[] buffer;
   public static byte[] levelData;
   public static byte[] scores;
   public static String[] labelsA;
   public static TextTable strings;
   public static String[] messages;
   protected SoundPlayer sound;
   static final byte[][] cache = new byte[][]{null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
   static short[] frameOffsets = new short[]{0, 16, 0, 24, 0, 32, 0, 40, 56, 48, 56, 56, 56, 64, 56, 72};
   int pendingKey = -1;
   static final byte[] pathTable = new byte[]{-1, -1, -1, -1, -1, -1, 0, 1, 0, 3, 0, 5, 0, 7, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 2, 8, 4, 8, 6, 8};
   public static final byte[] codes = new byte[]{56, 23, 15, 15, 47, 63, 58, 60, 57, 61, 30, 51, 16};
   public static final String[] languages = new String[]{"en", "ENGLISH", "de", "DEUTSCH", "es", "ESPAÑOL", "fr", "FRANÇAIS", "it", "ITALIANO", "nl", "NEDERLANDS", "cs", "ČEŠTINA"};

   // Reads one 50-byte block of the second record; resets that record when its version byte is not 7.
   byte[] readScores(int slot, int idx) {
      RecordStore store = null;
      byte[] data = null;

      try {
         store = RecordStore.openRecordStore("rd", true);
         // Record 2 is read only when the store holds exactly two records. Otherwise, or on a
         // store error, the result is null. A slot outside 0 to 3 yields 50 zero bytes.
         if (store.getNumRecords() == 2) {
            byte[] raw = store.getRecord(2);
            // Only a record whose first byte is 7 is read; any other value rewrites record 2 with
            // the default layout, and this call still returns null.
            if (raw[0] == 7) {
               data = new byte[50];
               int k;
               // Slot 0 is ten 50-byte blocks starting at byte 1. Slot 1 starts at 452 and slot 2
               // at 1003, each block chosen by idx. For example, slot 1 with idx 2 copies bytes
               // 552 to 601.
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

               // Slot 3 ignores idx and always takes the last 50 bytes, 1654 to 1703, of the
               // 1705-byte record.
               if (slot == 3) {
                  for(k = 49; k >= 0; --k) {
                     data[k] = raw[1654 + k];
                  }
               }
            } else {
               this.resetScores(store, false);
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

   void saveSettings() {
      RecordStore store = null;

      try {
         // The store is not created here, so if it does not exist yet nothing is saved.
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

   void writeSettings(RecordStore store, boolean flag) {
      byte[] data = new byte[3];

      for(int i = 2; i >= 0; --i) {
         data[i] = settings[i];
      }

      try {
         // Record 1 holds the three settings bytes. The add path is for a fresh store; otherwise
         // the existing record is overwritten. Store errors are silently dropped.
         if (flag) {
            store.addRecord(data, 0, 3);
         } else {
            store.setRecord(1, data, 0, 3);
         }
      } catch (RecordStoreException e) {
         ;
      }

   }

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
      // Byte 0 is the settings version, matching the 7 used by the score record.
      settings[0] = 7;
      settings[1] = 0;
      // Bit 2 of settings[1] enables the softkey icon at x 8 in drawSoftkeys, and bit 1 the icon
      // at x 0. By default only bit 2 is set.
      settings[1] = (byte)(settings[1] | 2);
      settings[2] = 0;
      this.writeSettings(store, flag);
   }

   void resetScores(RecordStore store, boolean flag) {
      int i = 1704;

      byte[] data;
      // The loop stops before index 0, so the version byte is written separately, once the body is
      // filled.
      for(data = new byte[1705]; i > 0; --i) {
         data[i] = -1;
      }

      int n = 9;

      while(true) {
         if (n < 0) {
            // Writing 7 here is what makes readScores accept the record afterwards.
            data[0] = 7;

            try {
               // The add path only lands on record id 2 if the settings record was added first.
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

   void clearScreen() {
      int scrW = this.getWidth();
      int scrH = this.getHeight();
      this.graphics.setClip(0, 0, scrW, scrH);
      // The four bands outside the 176 by 204 play area are filled with 0x101010, and then drawing
      // is clipped to that area.
      this.graphics.setColor(1052688);
      this.graphics.fillRect(0, 0, scrW, offsetY);
      this.graphics.setColor(1052688);
      this.graphics.fillRect(0, offsetY, offsetX, 204);
      this.graphics.fillRect(offsetX + 176, offsetY, scrW - (offsetX + 176), 204);
      this.graphics.setColor(1052688);
      this.graphics.fillRect(0, offsetY + 204, scrW, scrH - 204 - offsetY);
      this.graphics.setClip(offsetX, offsetY, 176, 204);
      // The board stages paint the whole play area themselves, so only other stages get it
      // cleared.
      if (stage != 5 && stage != 6 && stage != 7 && stage != 8 && stage != 9) {
         this.graphics.setColor(1052688);
         this.fillArea(0, 0, 176, 204);
      }

   }

   void drawScreen() {
      this.clearScreen();
      if (stage == 4) {
         this.drawTitleBackground();
         this.drawTitle();
      }

      if (stage == 10) {
         this.drawEndScreen();
         this.drawTitleBackground();
      }

      if (stage == 5 || stage == 6 || stage == 7 || stage == 8 || stage == 9) {
         this.drawBoard();
         if (stage == 6) {
            this.drawPieces();
         }

         if (stage == 7 && state[28] != 0) {
            this.drawPieces();
         }

         if (stage == 8) {
            this.drawPauseOverlay();
         }

         if (stage == 9) {
            this.drawLevelEnd();
         }

         this.drawSoftkeys(false);
         return;
      }

      // actionCodes[1] holds the stage that the overlay covers, and that stage is drawn first.
      if (stage == 15) {
         boolean full = this.isScreenReady();
         if (full) {
            if (actionCodes[1] == 10) {
               this.drawEndScreen();
               this.drawTitleBackground();
            } else {
               this.drawResultScreen();
            }
         } else {
            this.drawBoard();
            if (actionCodes[1] - 6 == 0) {
               this.drawPieces();
            }

            if (actionCodes[1] - 7 == 0 && state[28] != 0) {
               this.drawPieces();
            }

            if (actionCodes[1] - 8 == 0) {
               this.drawPauseOverlay();
            }

            if (actionCodes[1] - 9 == 0) {
               this.drawLevelEnd();
            }
         }

         this.drawOverlay(full);
         this.drawSoftkeys(full);
         return;
      }

      if (stage == 11) {
         this.drawResultScreen();
      }

      if (stage == 12) {
         int w = images[1].getWidth();
         this.drawImage(1, 176 - w >> 1, 94, 0, 0, w, 16);
      }

      if (stage == 13) {
         this.drawScoreTable();
      }

      if (stage == 14) {
         boolean full = this.isScreenReady();
         this.drawSettings(full);
         this.drawSoftkeys(full);
         return;
      }

      if (stage == 1) {
         if (state[30] == 0) {
            if (pendingKey > 0) {
               this.drawPending();
            } else {
               this.drawMenu(true);
            }

            return;
         }

         this.graphics.setColor(16711422);
         this.drawText(176 - font.stringWidth(TextTable.texts[1]) >> 1, 94, TextTable.texts[1]);
         return;
      }

      if (stage == 3) {
         this.graphics.setColor(255, 255, 255);
         this.fillArea(0, 92, 176, 19);
         this.drawImage(1, 35, 94, 0, 0, 115, 15);
      } else {
         this.drawSoftkeys(true);
      }

   }

   boolean isScreenReady() {
      // Under overlay 15, or under settings reached from it, false means a game screen lies
      // beneath and must be redrawn first. Stages 10 and 11 underneath count as full screens.
      if (stage == 15 && actionCodes[1] != 11 && actionCodes[1] != 10) {
         return false;
      } else if (stage == 14 && (prevScreen == 15 || prevScreen < 0 && hintCommand == 15) && actionCodes[1] != 11 && actionCodes[1] != 10) {
         return false;
      } else {
         return true;
      }
   }

   void drawSoftkeys(boolean full) {
      int firstX;
      int secondY;
      int secondX;
      int firstY;
      // Full screens take both icons from the frame at 0,0 and 0,8. Over the board they come from
      // 56,40 and 56,32.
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
         this.drawImage(0, 8, 0, firstX, firstY, 8, 8);
      }

      if ((settings[1] & 1) != 0) {
         this.drawImage(0, 0, 0, secondX, secondY, 8, 8);
      }

   }

   void drawMenu(boolean full) {
      int numItems = Menu.items[Menu.current].length;
      boolean hasTitle = Menu.titles[Menu.current] != null;
      int numLines = 0;

      for(int i = 0; i < numItems; ++i) {
         // A line wider than 136 pixels takes two rows, so it is counted twice when sizing the
         // array.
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
            // This keeps a lone "?" from wrapping by itself: the word before it moves down with
            // it.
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
            // The title is compared with panelW + 40 because 40 pixels of padding are added to
            // panelW below.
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

      // Height is 6, plus 20 for a title and 16 if it wraps, plus 18 per item and 16 per wrapped
      // item, minus 2. For example, a one-line title and three single-line items give 78.
      for(int item = 0; item < numItems; ++item) {
         panelH += 18;
         if (wrapped[item]) {
            panelH += 16;
         }
      }

      panelH -= 2;
      panelW += 40;
      if (panelH < 0) {
         return;
      }

      int left = 176 - panelW >> 1;
      int top = 204 - panelH >> 1;
      this.graphics.setClip(offsetX + left, offsetY + top, panelW, panelH);
      if (hasTitle) {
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
               // For a wrapped item, the cursor moves down 8 pixels so it sits between its two
               // lines.
               this.drawImage(0, left - 14, top + 8 + bufferBytes[2], cursorU, cursorV, 8, 8);
            } else {
               this.drawImage(0, left - 14, top + bufferBytes[2], cursorU, cursorV, 8, 8);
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

      this.graphics.setClip(offsetX, offsetY, 176, 204);
   }

   // Index of the last space before the final character, or -1 when there is none.
   int lastSpace(String text) {
      // The search starts at length - 2, so a trailing space is never chosen.
      int space = text.length() - 2;

      while(true) {
         if (space < 0 || text.substring(space, space + 1).equals(" ")) {
            return space;
         }

         --space;
      }
   }

   void update() {
      if (stage == 4) {
         this.updateTitle();
      }

      if (stage == 5 || stage == 6 || stage == 7) {
         this.updateGame();
         this.updateInput();
         return;
      }

      if (stage == 8) {
         this.updatePause();
         this.updateAnimations();
         return;
      }

      if (stage == 9) {
         this.updateGame();
         this.updateLevelEnd();
         this.updateLevelEndInput();
         return;
      }

      if (stage == 10) {
         this.updateEndScreen();
      }

      if (stage == 11) {
         this.updateResultScreen();
      }

      if (stage == 12) {
         if (this.isKeyPressed(17)) {
            // Confirming on the splash is ignored for the first 20 frames, and both the sound and
            // leaveSplash check this.
            if (frameCounter > 20) {
               this.sound.play(3, true);
            }

            this.leaveSplash();
         }

         return;
      }

      if (stage == 13) {
         this.updateScoreTable();
      }

      if (stage == 14) {
         this.updateSettings();
      }

      if (stage == 15) {
         this.updateOverlay();
         return;
      }

      if (stage == 1) {
         this.updateLoading();
      }

      if (stage == 3 && frameCounter - 20 >= 0 && this.isKeyPressed(17)) {
         state[30] = 0;
         this.setStage(4);
      }

   }

   void leaveSplash() {
      if (frameCounter > 20) {
         this.setStage(3);
      }

   }

   boolean loadImage(int idx, int level, String name) {
      // imageIds remembers which tag each slot holds, so a slot is reloaded only when a different
      // tag is asked for.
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
      // A slot is cleared only when it does not already hold the tag the coming stage wants, so
      // shared images survive stage changes.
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

   void releaseBackground(int level) {
      // This uses the same tags as loadBackground, so the current level's strips are kept.
      for(int i = 0; i < 4 && loadErrors == 0; ++i) {
         this.releaseImage(i + 1, 1 + level + i);
      }

   }

   void releaseUnusedImages() {
      // After more than two load failures, every slot is dropped and the counter starts again.
      if (loadErrors > 2) {
         this.releaseImagesFrom(0);
         loadErrors = 0;
      } else {
         if (stage == 3) {
            this.releaseImage(0, 45);
            this.releaseImage(1, 47);
            this.releaseImagesFrom(2);
         } else if (stage == 4) {
            this.releaseImage(0, 45);
            this.releaseImage(1, 49);
            this.releaseImage(2, 50);
            this.releaseImage(3, 51);
            this.releaseImage(4, 52);
            this.releaseImagesFrom(5);
         } else if (stage == 5 || stage == 6 || stage == 7 || stage == 9) {
            this.releaseImage(0, 0);
            this.releaseBackground(this.currentLevel());
            this.releaseImage(5, 46);
            this.releaseImage(6, 31);
            this.releaseImage(7, 32 + this.currentSkin());
         } else if (stage == 8) {
            this.releaseImage(0, 0);
            this.releaseBackground(this.currentLevel());
            this.releaseImage(5, 46);
            this.releaseImage(6, 31);
            this.releaseImagesFrom(7);
         } else if (stage == 10) {
            this.releaseImage(0, 45);
            this.releaseImage(1, 27);
            this.releaseImage(2, 28);
            this.releaseImage(3, 29);
            this.releaseImagesFrom(4);
         } else if (stage == 11) {
            this.releaseImage(0, 45);
            this.releaseImage(1, 48);
            this.releaseImage(2, 30);
            this.releaseImagesFrom(3);
         } else if (stage == 12) {
            this.releaseImage(0, 45);
            this.releaseImage(1, 44);
            this.releaseImage(2, 30);
            this.releaseImagesFrom(3);
         } else if (stage == 1 || stage == 13) {
            this.releaseImage(0, 45);
            this.releaseImagesFrom(1);
         }

      }
   }

   boolean loadBackground(int pos) {
      // Slots 1 to 4 get tags pos+1 to pos+4. For example, pos 3 loads tags 4 to 7 from the files
      // for indices 3 to 6. The loop stops at the first failure.
      for(int i = 0; i < 4 && loadErrors == 0; ++i) {
         this.loadImage(1 + i, 1 + (pos + i), "/b" + this.formatIndex(pos + i) + ".png");
      }

      // This also fails if loadErrors was already nonzero from earlier loads.
      if (loadErrors == 0) {
         return true;
      } else {
         return false;
      }
   }

   void loadImages() {
      // Overlay stages 14 and 15 keep whatever images the screen beneath them loaded.
      if (stage == 15 || stage == 14) {
         return;
      }

      // Unneeded images are released and collected before loading, so the old and new sets are
      // never in memory together.
      this.releaseUnusedImages();
      System.gc();
      if (stage == 3) {
         if (this.loadImage(0, 45, "/ma.png")) {
            this.loadImage(1, 47, "/namco.png");
         }
      } else if (stage == 4) {
         if (this.loadImage(0, 45, "/ma.png") && this.loadImage(1, 49, "/t0.png") && this.loadImage(2, 50, "/t1.png") && this.loadImage(3, 51, "/t2.png")) {
            this.loadImage(4, 52, "/tl.png");
         }
      } else if (stage == 5 || stage == 6 || stage == 7 || stage == 9) {
         int n = this.currentSkin();
         if (this.loadImage(0, 0, "/b.png") && this.loadBackground(this.currentLevel()) && this.loadImage(5, 46, "/n.png") && this.loadImage(6, 31, imageFiles[2])) {
            this.loadImage(7, 32 + n, "/fs" + this.formatIndex(n) + ".png");
         }
      } else if (stage == 8) {
         if (this.loadImage(0, 0, "/b.png") && this.loadBackground(this.currentLevel()) && this.loadImage(5, 46, "/n.png")) {
            this.loadImage(6, 31, imageFiles[2]);
         }
      } else if (stage == 10) {
         if (this.loadImage(0, 45, "/ma.png") && this.loadImage(1, 27, "/e0.png") && this.loadImage(2, 28, "/e1_" + settings[2] + ".png")) {
            this.loadImage(3, 29, "/e2.png");
         }
      } else if (stage == 11) {
         if (this.loadImage(0, 45, "/ma.png") && this.loadImage(1, 48, imageFiles[0])) {
            this.loadImage(2, 30, "/f.png");
         }
      } else if (stage == 12) {
         if (this.loadImage(0, 45, "/ma.png") && this.loadImage(1, 44, imageFiles[1])) {
            this.loadImage(2, 30, "/f.png");
         }
      } else if (stage == 1 || stage == 13) {
         this.loadImage(0, 45, "/ma.png");
      }

   }

   void drawTitleBackground() {
      for(int pass = 0; pass < 3; ++pass) {
         // Three strips are drawn at y 0, 68 and 136 from slots 1 to 3.
         this.drawImage(1 + pass, 0, pass * 68, 0, 0, 176, images[1 + pass].getHeight());
      }

   }

   void drawTitle() {
      String cright = "©2000-2007 " + app.getAppProperty("MIDlet-Vendor");
      this.drawImage(4, 15, 10, 0, 0, 146, 56);
      this.drawImage(4, 51, 66, 36, 56, 112, 32);
      this.drawImage(4, 51, 98, 4, 56, 32, 5);
      this.drawImage(4, 28, 159, 32, 88, 80, 8);
      this.drawImage(4, 116, 159, 112, 88, 32, 8);
      this.drawImage(4, 35, 169, 32, 96, 116, 16);
      byte mode = state[30];
      if (mode == 0) {
         // The prompt blinks: it shows for 28 of every 32 frames and is hidden for 4.
         if ((frameCounter & 31) < 28) {
            this.graphics.setColor(16711422);
            this.drawText(176 - font.stringWidth(TextTable.texts[2]) >> 1, 128, TextTable.texts[2]);
         }
      }

      if (mode - 1 == 0 || mode - 3 == 0) {
         this.drawMenu(true);
      }

      if (mode - 2 == 0) {
         this.drawHelpPage(true);
      }

      if (mode - 4 == 0) {
         String[] mes = new String[]{TextTable.texts[31], app.getAppProperty("MIDlet-Name"), TextTable.texts[32] + " " + app.getAppProperty("MIDlet-Version"), cright};
         int mw = font.stringWidth(mes[3]);

         for(int i = 2; i >= 0; --i) {
            int mw0 = font.stringWidth(mes[i]);
            if (mw < mw0) {
               mw = mw0;
            }
         }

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

      if (mode - 5 == 0) {
         this.drawMessage(TextTable.texts[18]);
      }

      this.graphics.setClip(offsetX, offsetY, 176, 204);
   }

   void updateTitle() {
      if (this.isKeyPressed(17)) {
         if (state[30] == 3) {
            this.sound.play(2, true);
         } else {
            this.sound.play(3, true);
         }

         this.selectTitleItem();
      } else {
         if (state[30] == 1 || state[30] == 3) {
            if (this.isKeyPressed(15)) {
               this.sound.play(4, true);
               --Menu.selection[0];
               if (Menu.selection[0] < 0) {
                  Menu.selection[0] = (byte)(Menu.items[Menu.current].length - 1);
               }
            } else if (this.isKeyPressed(16)) {
               this.sound.play(4, true);
               ++Menu.selection[0];
               // The selection wraps around at both ends of the current menu.
               if (Menu.selection[0] - Menu.items[Menu.current].length >= 0) {
                  Menu.selection[0] = 0;
               }
            }

            Menu.selection[1] = Menu.selection[0];
         }

         if (state[30] == 2) {
            this.updateHelpPage();
         }

      }
   }

   void selectTitleItem() {
      // The mode is captured before any branch changes state[30], so one key press acts on the
      // starting mode only.
      byte m = state[30];
      if (m == 0) {
         this.loadTexts(3);
         state[30] = 1;
         Menu.current = 0;
         Menu.selection[0] = 0;
      }

      if (m - 1 == 0) {
         byte i = Menu.selection[0];
         if (i == 0) {
            Menu.current = 1;
            Menu.selection[0] = 0;
            state[30] = 3;
         }

         if (i == 1) {
            this.setStage(13);
         }

         if (i == 2) {
            Menu.current = 3;
            Menu.selection[0] = 0;
            state[30] = 2;
            this.loadTexts(5);
         }

         if (i == 3) {
            this.setStage(14);
         }

         if (i == 4) {
            this.loadTexts(6);
            state[30] = 4;
         }

         if (i == 5) {
            new Popup(app, -6, -7, 8, 2, 10, 5, 10, strings.languageCode()).show(this);
            this.repaint();
         }
      }

      if (m - 2 == 0) {
         this.loadTexts(3);
         state[30] = 1;
         Menu.current = 0;
         // Leaving help puts the cursor back on the help entry, which is item 2. Leaving the about
         // box does the same with item 4.
         Menu.selection[0] = 2;
      }

      if (m - 3 == 0) {
         // The low two bits of the chosen item go into bits 4 and 5. For example, item 2 gives
         // 0x20, or 32.
         state[0] = (byte)((Menu.selection[0] & 3) << 4);
         state[12] = 0;
         colorTable[50] = -1;
         colorTable[51] = -1;
         this.setStage(5);
      }

      if (m - 4 == 0) {
         this.loadTexts(3);
         state[30] = 1;
         Menu.selection[0] = 4;
      }

      if (m - 5 == 0) {
         this.saveSettings();
         flowActive = true;
      }

      // drawMenu highlights selection[1], so it has to mirror selection[0] after every change.
      Menu.selection[1] = Menu.selection[0];
   }
}
