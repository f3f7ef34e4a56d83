import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AquaRushCanvas extends GameCanvas implements Runnable
{
	public AquaRush2d game;
	protected Graphics graphics;
	public static Font font;
	public static byte[] fontMetrics;
	public static Image[] images;
	public static byte[] flags2;
	public static String[] nameParts;
	public static String[] imagePaths;
	public static byte menuState;
	public static short inputFlags;
	public static byte loadErrors;
	public static short offsetX;
	public static short offsetY;
	public static short animTick;
	public static short frameCounter;
	public static byte key;
	public static byte stage;
	public static byte cursor;
	public static byte[] flags;
	public static byte[] state;
	public static byte[] counters;
	public static byte[] buffer;
	public static byte[] fileData;
	public static String[] labels2;
	public static TextTable text;
	public static String[] hints;
	protected SoundManager sound;
	static short[] arrowCoords = {0, 16, 0, 24, 0, 32, 0, 40, 82, 40, 82, 48, 82, 56, 82, 64};
	int lastKey = -1;
	static final byte[] directions = {-1, -1, -1, -1, -1, -1, 0, 1, 0, 3, 0, 5, 0, 7, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 2, 8, 4, 8, 6, 8};
	public static final byte[] keyCodes = new byte[] {56, 23, 15, 15, 47, 63, 58, 60, 57, 61, 30, 51, 16};
	public static final String[] languages = {"en", "简体中文", "de", "DEUTSCH", "es", "ESPAÑOL", "fr", "FRANÇAIS", "it", "ITALIANO", "nl", "NEDERLANDS", "cs", "ČEŠTINA"};
	
	
	/**
	 * Returns the raw progress record, or null unless the store holds exactly two records. If the
	 * marker byte is not 7, the stored record is reset to defaults.
	 */
	byte[] readRecord()
	{
		byte[] buffer = null;
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("rd", true);
			if (store.getNumRecords() == 2)
			{
				buffer = store.getRecord(2);
				if (buffer[0] != 7)
				{
					this.resetProgress(store, false);
				}
			}
		}
		catch (RecordStoreException e)
		{
	
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (RecordStoreException e2)
				{
	
				}
			}
			store = null;
		}
		return buffer;
	}

	/**
	 * Returns null when the store does not hold exactly two records, when the marker is not 7 (the
	 * progress record is then rewritten as blank), or when RMS fails.
	 */
	byte[] readLevelRecord(int stageIndex, int levelIndex)
	{
		byte[] buffer = null;
		RecordStore store = null;
		store = null;
		byte[] src = null;
		int i;
		try
		{
			store = RecordStore.openRecordStore("rd", true);
			if (store.getNumRecords() == 2)
			{
				src = store.getRecord(2);
				if (src[0] == 7)
				{
					buffer = new byte[50];
					if (stageIndex == 0)
					{
						i = 49;
						while (i >= 0)
						{
							// Record 2 keeps a marker byte 7 at index 0, then 50-byte blocks per
							// level. Stage 0 starts at 1, stage 1 at 452, stage 2 at 1003. For
							// example, stage 1, level 2 copies src[552..601].
							buffer[i] = src[1+ levelIndex * 5 * 10 + i];
							i--;
						}
					}
					if (stageIndex == 1)
					{
						i = 49;
						while (i >= 0)
						{
							buffer[i] = src[452 + levelIndex * 5 * 10 + i];
							i--;
						}
					}
					if (stageIndex == 2)
					{
						i = 49;
						while (i >= 0)
						{
							buffer[i] = src[1003 + levelIndex * 5 * 10 + i];
							i--;
						}
					}
					if (stageIndex == 3)
					{
						i = 49;
						while (i >= 0)
						{
							// Stage 3 has a single 50-byte block at 1654, so levelIndex is ignored
							// here.
							buffer[i] = src[1654 + i];
							i--;
						}
					}
				}
				else
				{
					this.resetProgress(store, false);
				}
			}
		}
		catch (RecordStoreException e)
		{
	
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (RecordStoreException e2)
				{
	
				}
			}
			store = null;
			src = null;
		}
		return buffer;
	}

	
	void saveSettings()
	{
		RecordStore store = null;
		try
		{
			// Opened with createIfNecessary false, so nothing is written if the store does not
			// exist yet.
			store = RecordStore.openRecordStore("rd", false);
			this.writeSettings(store, false);
		}
		catch (RecordStoreException e)
		{
	
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (RecordStoreException e2)
				{
	
				}
			}
			store = null;
		}
	}

	
	/**
	 * Record 1 holds the three settings bytes flags[0..2]. Flag true appends them to a new store.
	 * Otherwise record 1 is overwritten, and that fails silently if it is absent.
	 */
	void writeSettings(RecordStore store, boolean flag)
	{
		byte[] buffer = null;
		buffer = new byte[3];
		
		for(int i = 2; i >= 0; i--)
		{
			buffer[i] = flags[i];
		}
		try
		{
			if (flag)
			{
				store.addRecord(buffer, 0, buffer.length);
			}
			else
			{
				store.setRecord(1, buffer, 0, buffer.length);
			}
		}
		catch (RecordStoreException e)
		{
	
		}
	}

	
	void saveProgress(byte[] buffer)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("rd", false);
			store.setRecord(2, buffer, 0, buffer.length);
	
		}
		catch (RecordStoreException e)
		{
	
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (RecordStoreException e2)
				{
	
				}
			}
			store = null;
		}
	}

	
	/**
	 * Default settings: marker 7, only bit 2 of flags[1] set (drawCursors reads it), and flags[2]
	 * = 0, which selects the "/e1_0.png" intro image.
	 */
	void resetSettings(RecordStore store, boolean flag)
	{
		flags[0] = 7;
		flags[1] = 0;
		flags[1] |= 2;
		flags[2] = 0;
		this.writeSettings(store, flag);
	}

	
	/**
	 * Builds the blank 1705-byte progress record: marker 7 at index 0, every other byte -1. With
	 * flag true it is appended, which relies on the settings record being added first so that this
	 * one gets ID 2.
	 */
	void resetProgress(RecordStore store, boolean flag)
	{
		byte[] buffer = null;
		buffer = new byte[1705];
		int i;
		for(i = 1704; i > 0; i--)
		{
			buffer[i] = -1;
		}
		for(i = 9; i >= 0; i--)
		{
			buffer[1654 + 5 * i + 3] = -1;
			buffer[1654 + 5 * i + 4] = -1; 
		}
		buffer[0] = 7;
		try
		{
			if (flag)
			{
				store.addRecord(buffer, 0, buffer.length);
			}
			else
			{
				store.setRecord(2, buffer, 0, buffer.length);
			}
		}
		catch (RecordStoreException e)
		{
	
		}
		buffer = null;
	}

	
	/**
	 * The play area is 240x262 at offsetX/offsetY. The margins around it are filled dark, and
	 * later drawing is clipped to it.
	 */
	void drawFrame()
	{
		int w = this.getWidth();
		int h = this.getHeight();
		graphics.setClip(0, 0, w, h);
		graphics.setColor(0x101010);
		graphics.fillRect(0, 0, w, offsetY);
		graphics.setColor(0x101010);
		graphics.fillRect(0, offsetY, offsetX, 262);
		graphics.fillRect(offsetX + 240, offsetY, w - (offsetX + 240), 262);
		graphics.setColor(0x101010);
		graphics.fillRect(0, offsetY + 262, w, h - 262 - offsetY);
		graphics.setClip(offsetX, offsetY, 240, 262);
		// In stages 5-9 renderFrame covers the whole area, so it is not cleared first.
		if (stage != 5 && stage != 6 && stage != 7 && stage != 8 && stage != 9)
		{
			graphics.setColor(0x101010);
			this.fillBox(0, 0, 240, 262);
		}
	}

	
	void drawState()
	{
		int i;
		boolean flag;
		this.drawFrame();
		if (stage == 4)
		{
			this.drawBackground();
			this.drawCredits();
		}
		if (stage == 10)
		{
			this.drawColorBars();
			this.drawBackground();
		}
		if (stage == 5 || stage == 6 || stage == 7 || stage == 8 || stage == 9)
		{
			this.renderFrame();
			if (stage == 6)
			{
				this.drawFlagWipe();
			}
			if (stage == 7 && state[28] != 0)
			{
				this.drawFlagWipe();
			}
			if (stage == 8)
			{
				this.drawResultPanel();
			}
			if (stage == 9)
			{
				this.showMessage();
			}
			this.drawCursors(false);
		}
		else if (stage == 15)
		{
			flag = this.isLevelReady();
			if (flag)
			{
				if (counters[1] == 10)  
				{
					this.drawColorBars();
					this.drawBackground();
				}
				else
				{
					this.drawScoreboard();
				}
			}
			else
			{
				this.renderFrame();
				// counters[1] takes the same values as stage, so stage 15 overlays the screen of
				// that stage.
				if (counters[1] - 6 == 0)
				{
					this.drawFlagWipe();
				}
				if (counters[1] - 7 == 0 && state[28] != 0)
				{
					this.drawFlagWipe();
				}
				if (counters[1] - 8 == 0)
				{
					this.drawResultPanel();
				}
				if (counters[1] - 9 == 0)
				{
					this.showMessage();
				}
			}
			this.drawPage(flag);
			this.drawCursors(flag);
		}
		else
		{
			if (stage == 11)
			{
				this.drawScoreboard();
			}
			if (stage == 12)
			{
				i = images[1].getWidth();
				this.drawTile(1, (240 - i) >> 1, 120, 0, 0, i, 22);
			}
			if (stage == 13)
			{
				this.drawHighScores();
			}
			if (stage == 14)
			{
				flag = this.isLevelReady();
				this.drawHelp(flag);
				this.drawCursors(flag);
			}
			else if (stage == 1)
			{
				if (state[30] == 0)
				{
					if (lastKey > 0)
					{
						this.drawSplash();
					}
					else
					{
						this.drawMenu(true);
					}
				}
				else
				{
					graphics.setColor(0xfefefe);
					i = (240 - font.stringWidth(text.strings[1])) >> 1;
					this.drawText(i, 119, text.strings[1]);
				}
			}
			else if (stage == 3)
			{
				graphics.setColor(255, 255, 255);
				this.fillBox(0, 118, 240, 26);
				this.drawTile(1, 41, 120, 0, 0, 168, 22);
			}
			else
			{
				this.drawCursors(true);
			}
		}
	}

	
	/**
	 * False only in stage 15, or in stage 14 on entry 15, while counters[1] is neither 10 nor 11.
	 * The game frame is then drawn under the page.
	 */
	boolean isLevelReady()
	{
		if (stage == 15)
		{
			if (counters[1] != 11 && counters[1] != 10)
			{
				return false;
			}
		}
		else if (stage == 14 && (key == 15 || (key < 0 && cursor == 15)))
		{
			if (counters[1] != 11 && counters[1] != 10)
			{
				return false;
			}
		}
		return true;
	}

	
	void drawCursors(boolean menuMode)
	{
		int cursorX;
		int cursorY;
		int keyX;
		int keyY;
		if (menuMode)
		{
			cursorX = 0;
			cursorY = 0;
			keyX = 0;
			keyY = 8;
		}
		else
		{
			keyX = 70;
			cursorY = 40;
			cursorX = 70;
			keyY = 48;
		}
		// Bit 2 of flags[1] draws the tile at x 8, and bit 1 draws it at x 0.
		if ((flags[1] & 2) != 0)
		{
			this.drawTile(0, 8, 0, cursorX, keyY, 8, 8);
		}
		if ((flags[1] & 1) != 0)
		{
			this.drawTile(0, 0, 0, keyX, cursorY, 8, 8);
		}
	}

	
	/**
	 * Lays out the current menu as a centred panel. A title or item wider than 200 px is split at
	 * its last space onto two rows.
	 */
	void drawMenu(boolean flag)
	{
		String[] buffer = GameFlow.menuItems[GameFlow.currentMenu];
		boolean hasTitle = GameFlow.menuTitles[GameFlow.currentMenu] != null;
		int rows = 0;
		int i;
		
		for(i = 0; i < buffer.length; i++)
		{
			if (font.stringWidth(GameFlow.menuItems[GameFlow.currentMenu][i]) > 200)
			{
				rows++;
			}
			rows++;
		}
		if (hasTitle)
		{
			if (font.stringWidth(GameFlow.menuTitles[GameFlow.currentMenu]) > 200)
			{
				rows++;
			}
			rows++;
		}
		String[] strings = new String[rows];
		boolean[] wrapped = new boolean[buffer.length];
		
		for(i = buffer.length - 1; i >= 0; i--)
		{
			wrapped[i] = false;
		}
		int maxWidth = 0;
		int width;
	
		int k = 0;
		for(i = 0; i < buffer.length; i++)
		{
			strings[k] = GameFlow.menuItems[GameFlow.currentMenu][i];
			if (font.stringWidth(strings[k]) > 200)
			{
				wrapped[i] = true;
				width = this.lastSpaceIndex(strings[k]);
				strings[k + 1] = strings[k].substring(width + 1, strings[k].length());
				strings[k] = strings[k].substring(0, width);
				// Keeps a lone "?" from sitting on its own line by moving the split back one word,
				// giving "word ?".
				if (strings[k + 1].equals("?"))
				{
					width = this.lastSpaceIndex(strings[k]);
					strings[k + 1] = new StringBuffer().append(strings[k].substring(width + 1, strings[k].length())).append(" ?").toString();
					strings[k] = strings[k].substring(0, width);
				}
				width = font.stringWidth(strings[k + 1]);
				if (width >= maxWidth)
				{
					maxWidth = width;
				}
				k++;
			}
			width = font.stringWidth(strings[k]);
			if (width >= maxWidth)
			{
				maxWidth = width;
			}
			k++;
		}
		// Height is 6, plus 28 for a title (24 more if it wraps), plus 26 per item (24 more per
		// wrapped item), minus 2. For example, a title with three items, one of them wrapped,
		// gives 134.
		int h = 3 * 2;
		String[] sArray = new String[2];
		if (hasTitle)
		{
			sArray[0] = GameFlow.menuTitles[GameFlow.currentMenu];
			sArray[1] = null;
			h += 28; 
			if (font.stringWidth(sArray[0]) > 200)
			{
				width = this.lastSpaceIndex(sArray[0]);
				sArray[1] = sArray[0].substring(width + 1, sArray[0].length());
				sArray[0] = sArray[0].substring(0, width);
				width = font.stringWidth(sArray[1]);
				if (width >= maxWidth + 2 * 10 * 2)
				{
					maxWidth = width;
				}
				h += 24;
			}
			width = font.stringWidth(sArray[0]);
			if (width >= maxWidth + 2 * 10 * 2)
			{
				maxWidth = width;
			}
		}
		i = 0;
		while (i < buffer.length)
		{
			h += 26;
			if (wrapped[i]) 
			{
				h += 24;
			}
	
			i++;
		}
		h -= 2;
		// Adds 20 px of padding on each side.
		maxWidth += 2 * 10 * 2;
		if (h < 0)
		{
			return;
		}
		int panelX = (240 - maxWidth) >> 1;
		int panelY = (262 - h) >> 1;
		graphics.setClip(offsetX + panelX, offsetY + panelY, maxWidth, h);
		if (hasTitle)
		{
			// The framed panel is drawn only for menus that have a title.
			this.drawPanel(panelX, panelY, maxWidth, h);
		}
		panelY += 3;
		if (hasTitle)
		{
			graphics.setColor(0xfefefe);
			width = font.stringWidth(sArray[0]);
			if (sArray[1] != null)
			{
				int width2 = font.stringWidth(sArray[1]);
				if (width < width2)
				{
					width = width2;
				}
			}
			int x = (240 - width) >> 1;
			this.drawText(x, panelY, sArray[0]);
			if (sArray[1] != null)
			{
				panelY += 24;
				this.drawText(x, panelY, sArray[1]);
			}
			panelY += 28;
		}
		short cursorX;
		short cursorY;
		if (flag)
		{
			cursorX = arrowCoords[(0)];
			cursorY = arrowCoords[(1)];
		}
		else
		{
			cursorX = arrowCoords[(8)];
			cursorY = arrowCoords[(9)];
		}
		panelX += 22;
		k = 0;
		i = 0;
		while (i < buffer.length)
		{
			graphics.setColor(0xfefefe);
			if (i == GameFlow.selection[1])
			{
				graphics.setColor(0xff0000);
				int y = panelY;
				if (wrapped[i]) 
				{
					// On a wrapped item the arrow drops 12 px, halfway between its two 24-px
					// lines.
					y += 12;
	
				}
				this.drawTile(0, panelX - 14, y + fontMetrics[(2)], cursorX, cursorY, 8, 8);
			}
			this.drawText(panelX, panelY, strings[k]);
			k++;
			if (wrapped[i])
			{
				panelY += 24;
				this.drawText(panelX, panelY, strings[k]);
				k++;
			}
			panelY += 26;
			i++;
		}
		// Restores the full play-area clip that this method narrowed.
		graphics.setClip(offsetX, offsetY, 240, 262);
		buffer = null;
		strings = null;
		wrapped = null;
	}

	
	int lastSpaceIndex(String text)
	{
		// Starts one character before the end so a trailing space is not chosen. Returns -1 when
		// there is no space.
		int i = text.length() - 2;
		while (i >= 0)
		{
			if (text.substring(i, i + 1).equals(" "))
			{
				return i;
			}
			i--;
		}
		return i;
	}

	
	void update()
	{
		if (stage == 4)
		{
			this.handleMenuInput();
		}
		if (stage == 5 || stage == 6 || stage == 7)
		{
			this.smoothScroll();
			this.updateGame();
		}
		else if (stage == 8)
		{
			this.checkRecord();
			this.updateSlots();
		}
		else if (stage == 9)
		{
			this.smoothScroll();
			this.updateTimers();
			this.onRetry();
		}
		else
		{
			if (stage == 10)
			{
				this.updateIntro();
			}
			if (stage == 11)
			{
				this.cycleNameChar();
			}
			if (stage == 12)
			{
				if (this.isOneTriggered(17))
				{
					// Input before 20 ticks plays no sound, and unlockHint ignores it too.
					if (animTick > 20)
					{
						sound.play(3, true);
					}
					this.unlockHint();
				}
			}
			else
			{
				if (stage == 13)
				{
					this.handleMenuInput2();
				}
				if (stage == 14)
				{
					this.updateHelpScroll();
				}
				if (stage == 15)
				{
					this.handleNavigation();
				}
				else
				{
					if (stage == 1)
					{
						this.navigateLanguages();
					}
					if (stage == 3)
					{
						// Confirm is accepted only after 20 ticks on this screen.
						if ((animTick - 20) >= 0)
						{
							if (this.isOneTriggered(17))
							{
								state[30] = 0;
								this.queueCommand(4);
							}
						}
					}
				}
			}
		}
	}

	
	void unlockHint()
	{
		if (animTick > 20)
		{
			this.queueCommand(3);
		}
	}

	
	boolean loadImage(int index, int flag, String path)
	{
		// flags2 holds the tag of the image in each slot. A slot that already has this tag is not
		// reloaded, so images shared between stages (tag 45, "/ma.png") stay in memory.
		if (flags2[(index)] != (byte)(flag & 0xff))
		{
			try
			{
				images[(index)] = Image.createImage(path);
				flags2[(index)] = (byte)(flag & 0xff);
			}
			catch (Exception e)
			{
				// The slot and its tag are left unchanged. The error count is what stops the later
				// loads in loadSprites and loadLevelImages.
				loadErrors++;
				return(false);
			}
		}
		return(true);
	}

	
	/**
	 * Frees a slot only when it holds something other than the tag about to be loaded. Tag -1
	 * forces the next loadImage to read the file again.
	 */
	void unloadImage(int index, int flag)
	{
		if (flags2[index] != (byte)(flag & 0xff))
		{
			try
			{
				images[index] = null;
				flags2[index] = -1;
			}
			catch (Exception e)
			{

			}
		}
	}

	
	void unloadImagesFrom(int index)
	{
		int i = index;
		// The image table has eight slots, 0-7.
		while (i < 8)
		{
			images[i] = null;
			flags2[i] =  -1;
			i++;
		}
	}

	
	void loadSprites(int level)
	{
		for (int i = 0; i < 4; i++)
		{
			if (loadErrors != 0)
			{
				break;
			}
			// Uses the same tags as loadLevelImages, so the strips for the coming level survive.
			this.unloadImage(i + 1, 1 + level + i);
		}
	}

	
	void loadStateImages()
	{
		// More than two failed loads drop every slot and clear the count, so the next pass starts
		// from nothing.
		if (loadErrors > 2)
		{
			this.unloadImagesFrom(0);
			loadErrors = 0;
			return;
		}
		else if (stage == 3)
		{
			this.unloadImage(0, 45);
			this.unloadImage(1, 47);
			this.unloadImagesFrom(2);
			return;
		}
		else if (stage == 4)
		{
			this.unloadImage(0, 45); 
			this.unloadImage(1, 49);
			this.unloadImage(2, 50);
			this.unloadImage(3, 51);
			this.unloadImage(4, 52);
			this.unloadImagesFrom(5);
			return;
		}
		else if (stage == 5 || stage == 6 || stage == 7 || stage == 9)
		{
			this.unloadImage(0, 0);
			this.loadSprites(this.getStartColumn());
			this.unloadImage(5, 46);
			this.unloadImage(6, 31);
			this.unloadImage(7, 32 + this.getMoveDelay());
			return;
		}
		else if (stage == 8)
		{
			this.unloadImage(0, 0);
			this.loadSprites(this.getStartColumn());
			this.unloadImage(5, 46);
			this.unloadImage(6, 31);
			this.unloadImagesFrom(7);
			return;
		}
		else if (stage == 10)
		{
			this.unloadImage(0, 45);
			this.unloadImage(1, 27);
			this.unloadImage(2, 28);
			this.unloadImage(3, 29);
			this.unloadImagesFrom(4);
			return;
		}
		else if (stage == 11)
		{
			this.unloadImage(0, 45); 
			this.unloadImage(1, 48);
			this.unloadImage(2, 30);
			this.unloadImagesFrom(3);
			return;
		}
		else if (stage == 12)
		{
			this.unloadImage(0, 45); 
			this.unloadImage(1, 44);
			this.unloadImage(2, 30);
			this.unloadImagesFrom(3);
			return;
		}
		else if (stage != 1 && stage != 13)
		{
			return;
		}
		this.unloadImage(0, 45);
		this.unloadImagesFrom(1);
	}

	
	boolean loadLevelImages(int level)
	{
		for (int i = 0; i < 4; i++)
		{
			if (loadErrors != 0)
			{
				break;
			}
			// Slots 1-4 get consecutive level strips. For example, level 3 uses tags 4..7 and file
			// numbers 3..6 passed through formatTwoDigits.
			this.loadImage(i + 1, 1 + level + i, new StringBuffer().append("/b").append(this.formatTwoDigits(level + i)).append(".png").toString());
		}
		// False if any error has been counted, including errors from before this call, since the
		// loop then loads nothing.
		return(loadErrors == 0);
	}

	
	void loadImages()
	{
		// Stages 14 and 15 draw over whatever is on screen, so they keep the current images.
		if (stage != 15 && stage != 14)
		{
			// Unneeded slots are released and collected before the new images are created, so the
			// old and new sets are never both in memory.
			this.loadStateImages();
			System.gc();
			if (stage == 3)
			{
				// Each load in these chains runs only if the one before it succeeded.
				if (this.loadImage(0, 45, "/ma.png"))
				{
					this.loadImage(1, 47, "/namco.png");
				}
			}
			else if (stage == 4)
			{
				if (this.loadImage(0, 45, "/ma.png")) 
				{
					if (this.loadImage(1, 49, "/t0.png"))
					{
						if (this.loadImage(2, 50, "/t1.png"))
						{
							if (this.loadImage(3, 51, "/t2.png"))
							{
								this.loadImage(4, 52, "/tl.png");
							}
						}
					}
				}
			}
			else if (stage == 5 || stage == 6 || stage == 7 || stage == 9) 
			{
				int level = this.getMoveDelay();
				if (this.loadImage(0, 0, "/b.png"))
				{
					if (this.loadLevelImages(this.getStartColumn()))
					{
						if (this.loadImage(5, 46, "/n.png"))
						{
							if (this.loadImage(6, 31, imagePaths[(2)]))
							{
								this.loadImage(7, 32 + level, new StringBuffer().append("/fs").append(this.formatTwoDigits(level)).append(".png").toString());
							}
						}
					}
				}
			}
			else if (stage == 8)
			{
				if (this.loadImage(0, 0, "/b.png"))
				{
					if (this.loadLevelImages(this.getStartColumn()))
					{
						if (this.loadImage(5, 46, "/n.png"))
						{
							this.loadImage(6, 31, imagePaths[(2)]);
						}
					}
				}
			}
			else if (stage == 10)
			{
				if (this.loadImage(0, 45, "/ma.png"))
				{
					if (this.loadImage(1, 27, "/e0.png"))
					{
						if (this.loadImage(2, 28, new StringBuffer().append("/e1_").append(flags[2]).append(".png").toString()))
						{
							this.loadImage(3, 29, "/e2.png");
						}
					}
				}
			}
			else if (stage == 11)
			{
				if (this.loadImage(0, 45, "/ma.png"))
				{
					if (this.loadImage(1, 48, imagePaths[(0)]))
					{
						this.loadImage(2, 30, "/f.png");
					}
				}
			}
			else if (stage == 12)
			{
				if (this.loadImage(0, 45, "/ma.png"))
				{
					if (this.loadImage(1, 44, imagePaths[(1)]))
					{
						this.loadImage(2, 30, "/f.png");
					}
				}
			}
			else if (stage == 1 || stage == 13)
			{
				this.loadImage(0, 45, "/ma.png");
			}
		}
	}

	
	void drawBackground()
	{
		int i = 0;
		while (i < 3)
		{
			// Three strips from slots 1-3 are stacked at y 0, 87 and 174.
			this.drawTile(1 + i, 0, i * 87, 0, 0, 240, images[(1 + i)].getHeight());
			i++;
		}
	}

	
	void drawCredits()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("\u00A9");
		buffer.append("2000-2007 ");
		buffer.append(game.getAppProperty("MIDlet-Vendor"));
		String feedback = buffer.toString();
		this.drawTile(4, 30, 20, 8, 0, 34, 67);
		this.drawTile(4, 22, 44, 0, 24, 42, 43);
		this.drawTile(4, 64, 20, 42, 0, 112, 124);
		this.drawTile(4, 176, 67, 0, 68, 42, 77);
		this.drawTile(4, 60, 204, 42, 124, 80, 8);
		this.drawTile(4, 148, 204, 122, 124, 32, 8);
		this.drawTile(4, 67, 218, 42, 132, 106, 16);
		this.drawTile(4, 177, 217, 0, 0, 8, 8);
		// state[30] selects the title overlay: 0 prompt, 1 or 3 menu, 2 options, 4 about panel, 5
		// message.
		byte mode = state[30];
		int i;
		if (mode == 0)
		{
			// The prompt blinks: hidden for 4 of every 32 ticks.
			if ((animTick & 31) < 28)
			{
				graphics.setColor(0xfefefe);
				i = (240 - font.stringWidth(text.strings[2])) >> 1;
				this.drawText(i, 160, text.strings[2]);
			}
		}
		if (mode - 1 == 0 || mode - 3 == 0)
		{
			this.drawMenu(true);
		}
		if (mode - 2 == 0)
		{
			this.drawOptionsMenu(true);
		}
		if (mode - 4 == 0)
		{
			String[] rows = new String[4];
			rows[(0)] = text.strings[31];
			rows[(1)] = game.getAppProperty("MIDlet-Name");
			buffer = new StringBuffer(); 
			rows[(2)] = buffer.append(text.strings[32]).append(" ").append(game.getAppProperty("MIDlet-Version")).toString();
			rows[(3)] = feedback;
			int maxWidth = font.stringWidth(rows[(3)]);
			int width;
	
			i = 2;
			while (i >= 0)
			{
				width = font.stringWidth(rows[(i)]);
				if (maxWidth < width)
				{
					maxWidth = width;
				}
				i--;
			}
			// The about panel is the widest of its four rows plus 13 px each side. Rows are 26 px
			// apart, so the panel is 106 px tall.
			maxWidth += 2 * 13;
			int h = 106;
			int panelX = (240 - maxWidth) >> 1;
			int panelY = (262 - h) >> 1;
			this.drawPanel(panelX, panelY, maxWidth, h);
			graphics.setColor(0xfefefe);
			i = 3;
			while (i >= 0)
			{
				this.drawText((240 - font.stringWidth(rows[i])) >> 1, panelY + 2 + 26 * i, rows[i]);
				i--;
			}
		}
		if (mode - 5 == 0)
		{
			this.showMessage(text.strings[18]);
		}
		graphics.setClip(offsetX, offsetY, 240, 262);
	}

	
	void handleMenuInput()
	{
		if (this.isOneTriggered(17))
		{
			if (state[30] == 3)
			{
				sound.play(2, true);
			}
			else
			{
				sound.play(3, true);
			}
			this.updateMenuState();
		}
		else
		{
			if (state[30] == 1 || state[30] == 3)
			{
				if (this.isOneTriggered(15))
				{ 
					sound.play(4, true);
					// Up and down wrap around. With four items, pressing up at 0 selects 3.
					GameFlow.selection[(0)]--;
					if (GameFlow.selection[(0)] < 0)
					{
						GameFlow.selection[(0)] = (byte)(GameFlow.menuItems[GameFlow.currentMenu].length - 1);
					}
				}
				else if (this.isOneTriggered(16))
				{
					sound.play(4, true);
					GameFlow.selection[(0)]++;
					if (GameFlow.selection[(0)] - GameFlow.menuItems[GameFlow.currentMenu].length >= 0)
					{
						GameFlow.selection[(0)] = 0;
					}
				}
				// drawMenu highlights selection[1], so it mirrors selection[0].
				GameFlow.selection[(1)] = GameFlow.selection[(0)];
			}
			if (state[30] == 2)
			{
				this.handleInput();
			}
		}
	}
}
