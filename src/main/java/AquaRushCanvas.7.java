import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class AquaRushCanvas
    extends GameCanvas
    implements Runnable
{

	public AquaRush2d game;

	protected Graphics graphics;


	public static Font font;
	public static boolean quit = false;

	public static byte[] fontMetrics;

	public static long[] timers;

	public static Image[] images;
	public static String[] labels;

	public static byte menuState;
	public static short inputFlags;

	public static byte loadErrors;
	public static Random random;

	public static short offsetX, offsetY;
	public static short animTick, frameCounter;
	public static byte stage, cursor;

	public static byte[] flags;

	public static byte[] state;
	public static byte[] board;
	public static byte[] blockVariants;
	public static byte[] auxData;
	public static byte[] bonusData;
	public static short[] counters2;
	public static String[] labels2;
	public static TextTable text;

	protected SoundPlayer sound;

	static final byte[][] emptyRows = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
	        null, null, null, null, null, null, null, null, null, null};

	static final byte[] pairTable = {-1, -1, -1, -1, -1, -1, 0, 1, 0, 3, 0, 5, 0, 7, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 0, 8, 2, 8,
	        4, 8, 6, 8};

	// Slot layout, 8 bytes: x and y as 16-bit values scaled by 16, x step, y step, phase step, flag bit and phase.
	void initSlot(int slot) {
	    // x lies in -8..232 and y in 262..293, both scaled by 16. For example, -8 is stored as
	    // -128 and 262 as 4192. Byte 4 is both the kind (0..11) and the x step added each update.
	    int x = (this.randomBelow(241) - 8) << 4;
	    bonusData[slot * 8 + 0] = (byte)((x >> 8) & 0xFF);
	    bonusData[slot * 8 + 1] = (byte)(x & 0xFF);
	    int y = (262 + this.randomBelow(32)) << 4;
	    bonusData[slot * 8 + 2] = (byte)((y >> 8) & 0xFF);
	    bonusData[slot * 8 + 3] = (byte)(y & 0xFF);
	    bonusData[slot * 8 + 5] = (byte)(this.randomBelow(16) + 16);
	    bonusData[slot * 8 + 6] = (byte)(this.randomBelow(7) + 1);
	    int kind = this.randomBelow(12);
	    bonusData[slot * 8 + 4] = (byte)kind;
	    bonusData[slot * 8 + 7] =
	            (byte)((kind & 1) << 7);
	}

	void updateSlots() {
	    for(int slot = 3; slot >= 0; slot--) {
	        // The high byte is sign-extended and the low byte masked, so negative x survives. For
	        // example, bytes 0xFF and 0x80 give -128.
	        int x = (bonusData[slot * 8 + 0] << 8 | bonusData[slot * 8 + 1] & 0xff)
	             + (bonusData[slot * 8 + 4] & 0xff);
	        // A slot respawns once x reaches 4096 (256 units unscaled) or y falls below -256 (-16
	        // unscaled).
	        boolean inLimit = x - 4096 >= 0;
	        if(inLimit)  {
	            this.initSlot(slot);
	        } else {
	            bonusData[slot * 8 + 0] = (byte)((x >> 8) & 0xFF);
	            bonusData[slot * 8 + 1] = (byte)(x & 0xFF);
	            int y = (bonusData[slot * 8 + 2] << 8 | bonusData[slot * 8 + 3] & 0xff)
	                 - (bonusData[slot * 8 + 5] & 0xff);
	            if(y - -256 < 0) {
	                this.initSlot(slot);
	            } else {
	                bonusData[slot * 8 + 2] = (byte)((y >> 8) & 0xFF);
	                bonusData[slot * 8 + 3] = (byte)(y & 0xFF);
	                int phase = (bonusData[slot * 8 + 7] & 127)
	                     + (bonusData[slot * 8 + 6] & 0xff);
	                // The phase wraps modulo 128. Bit 7, the flag set from the kind's low bit, is
	                // preserved.
	                bonusData[slot * 8 + 7] &= -128;
	                bonusData[slot * 8 + 7] |= (byte)(phase & 127);
	            }
	        }
	    }
	}

	private int randomBelow(int bound)
	{
		// Masking to 0..32767 keeps the result non-negative before the modulo.
		return (random.nextInt() & 32767) % bound;
	}

	private void drawFrame(int x, int y, int width, int height)
	{
		// drawRect covers width+1 pixels, hence the -1.
		graphics.drawRect(offsetX + x, offsetY + y, width - 1, height - 1);
	}

	private void fillBox(int x, int y, int width, int height)
	{
		graphics.fillRect(offsetX + x, offsetY + y, width, height);
	}

	private void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2);
	}

	private void drawTileRegion(int index, int x, int y, int srcX, int srcY, int srcW, int srcH, int transform)
	{
		graphics.drawRegion(images[index], srcX, srcY, srcW, srcH, transform, offsetX + x, offsetY + y, 20);
	}

	private void drawTile(int index, int x, int y, int srcX, int srcY, int srcW, int srcH)
	{
		graphics.drawRegion(images[index], srcX, srcY, srcW, srcH, 0, offsetX + x, offsetY + y, 20);
	}

	private void drawImageRegion(Image image, int x, int y, int srcX, int srcY, int srcW, int srcH)
	{
		graphics.drawRegion(image, srcX, srcY, srcW, srcH, 0, offsetX + x, offsetY + y, 20);
	}

	private void drawText(int x, int y, String line)
	{
		// Anchor 20 is TOP|LEFT, and fontMetrics[1] is added to y.
		graphics.drawString(line, offsetX + x, offsetY + y + fontMetrics[1], 20);
	}

	private void drawOutlinedText(int x, int y, String line, int textColor, int shadowColor)
	{
		int px = x + offsetX;
		int py = y + offsetY;

		// The shadow is drawn offset right and offset down, then the text goes on top. The
		// graphics colour is left at textColor.
		graphics.setColor(shadowColor);
		graphics.drawString(line, px + 1, py + fontMetrics[1], 20);
		graphics.drawString(line, px, py + 1 + fontMetrics[1], 20);
		graphics.setColor(textColor);
		graphics.drawString(line, px, py + fontMetrics[1], 20);
	}
	private void vibrate(int units) {
        if((flags[1] & 2) != 0)
            AquaRush2d.display.vibrate(units * 50);
    }

	private int buildMaskHigh()
	{
		int mask = 0;

		// Bit n of the mask reflects byte n of timers[0]. A value of 10 or more means about the
		// sixth step of holding. In stage 7 it needs 12, one step later.
		for (int bit = 0; bit < 8; bit++)
		{
			int value = (int)((timers[0] >> (bit * 8)) & 255L);
			if(stage != 7) {
			    if ((value > 9) && (value < 128))
			        mask |= 1 << bit;
			} else {
			    if ((value > 11) && (value < 128))
			        mask |= 1 << bit;
			}
		}

		return mask;
	}

	private int buildMaskRange()
	{
		int mask = 0;

		for (int bit = 0; bit < 8; bit++)
		{
			int value = (int)((timers[0] >> (bit * 8)) & 255L);
			// True only while held past the first step. A key that was just pressed, idle or
			// released does not count.
			if ((value > 1) && (value < 128))
				mask |= 1 << bit;
		}

		return mask;
	}

	private int buildMaskOne()
	{
		int mask = 0;

		for (int bit = 0; bit < 8; bit++)
		{
			if (((timers[0] >> (bit * 8)) & 255L) == 1L)
				mask |= 1 << bit;
		}

		return mask;
	}

	private boolean isOneTriggered(int keyCode)
	{
		return hasKeyBit(keyCode, buildMaskOne());
	}

	private boolean isMidTriggered(int keyCode)
	{
		return hasKeyBit(keyCode, buildMaskHigh());
	}

	private boolean isNotTriggered(int keyCode)
	{
		if (hasKeyBit(keyCode, buildMaskRange()))
			return false;
		else
			return true;
	}

	private boolean hasKeyBit(int keyCode, int packedMask)
	{
		// While a soft-key command is pending in inputFlags, every key test reports false.
		if (inputFlags != 0)
			return false;
		if ((keyCode == 15) && ((packedMask & 1) != 0))
			return true;
		else if ((keyCode == 16) && ((packedMask & 2) != 0))
			return true;
		else if ((keyCode == 13) && ((packedMask & 4) != 0))
			return true;
		else if ((keyCode == 14) && ((packedMask & 8) != 0))
			return true;
		else if ((keyCode == 17) && ((packedMask & 16) != 0))
			return true;
		else if ((keyCode == 2) && ((packedMask & 32) != 0))
			return true;
		else if ((keyCode == 3) && ((packedMask & 64) != 0))
			return true;
		else if ((keyCode == 4) && ((packedMask & 128) != 0))
			return true;
		else
			return false;
	}
	public void setMenuEntry(int type, boolean menuLoad)
    {
        if(!sound.isLoaded(type)) {
            // If the entry is not loaded, entries 19 through to the end of emptyRows are released
            // first.
            hideMenuEntries();
        }
        this.sound.play(type, menuLoad);
        if(emptyRows[type] != null) {
            // Extra entries for a type are played in reverse order. Every row of emptyRows is
            // null, so only the main play happens.
            for(int i = emptyRows[type].length - 1; i >= 0; i--)
                this.sound.play(emptyRows[type][i], menuLoad);
        }
    }
	public void hideMenuEntries()
    {
        for(int i = 19; i < emptyRows.length; i++) {
            this.sound.release(i);
        }
    }

	// Each key uses one byte: 0 idle, 1 just pressed, 2..126 held, 128 just released.
	private void updateKeyBits(int packedMask, int mask, int bitOffset, int timerIndex)
	{
		// Clearing the byte first lets each branch below OR in a fresh value. A key that is idle
		// and not pressed ends at 0, and so does one that sat at 128 (released) for a step.
		int current = (int)((timers[timerIndex] >> bitOffset) & 255L);
		timers[timerIndex] &= ~(255L << bitOffset);
		if ((mask & packedMask) != 0)
		{
			if ((current == 0) || (current == 128))
				timers[timerIndex] |= 1L << bitOffset;
			if ((current >= 1) && (current < 128))
			{
				// A held key advances 1, 2, 4, 6, 8 and so on. For example, current 4 gives level
				// 3, stored shifted left as 6. The cap of 63 stops it at 126, which stays below
				// the 128 release marker.
				long level = (current >> 1) + 1;
				if (level > 63L)
					level = 63L;
				timers[timerIndex] |= level << (1 + bitOffset);
			}
		}
		else if ((current >= 1) && (current < 128))
			timers[timerIndex] |= 128L << bitOffset;
	}

	private void applyInputBits()
	{

		int packedMask = buildInputBits();

		updateKeyBits(packedMask, 2, 0, 0);
		updateKeyBits(packedMask, 4, 8, 0);
		updateKeyBits(packedMask, 8, 16, 0);
		updateKeyBits(packedMask, 16, 24, 0);
		updateKeyBits(packedMask, 1, 32, 0);
		updateKeyBits(packedMask, 32, 40, 0);
		updateKeyBits(packedMask, 64, 48, 0);
		updateKeyBits(packedMask, 128, 56, 0);

		if ((menuState < 0) && (inputFlags == 0))
		{

		    // Soft keys keep their own press state in bytes 0 and 8 of timers[6]. They are only
		    // sampled while no command is pending.
		    int soft = takeSoftKey();
            updateKeyBits(soft, 1, 0, 6);
            updateKeyBits(soft, 2, 8, 6);

		}
	}

	private int takeSoftKey() {
        int soft = 0;
        // The 4096 soft key wins if both are pending. Clearing both pending bits means one release
        // triggers only once.
        if ((timers[1] & 4096L) != 0L)
        {
            soft |= 1;
            inputFlags = 1;
        }
        else if ((timers[1] & 8192L) != 0L)
        {
            soft |= 2;
            inputFlags = 2;
        }
        if (inputFlags != 0)
        {
            // The low nibble records which soft key it was, and the bits above record the stage at
            // the moment it was taken.
            inputFlags |= stage << 4;
            timers[1] &= ~4096L;
            timers[1] &= ~8192L;
        }
        return soft;
    }

	private int buildInputBits() {
        int packedMask = 0;
        if ((timers[1] & 16L) != 0)
            packedMask |= 2;
        if ((timers[1] & 32L) != 0)
            packedMask |= 4;
        if ((timers[1] & 64L) != 0)
            packedMask |= 8;
        if ((timers[1] & 128L) != 0)
            packedMask |= 16;
        if ((timers[1] & 256L) != 0)
            packedMask |= 1;
        if ((timers[1] & 2L) != 0)
            packedMask |= 32;
        if ((timers[1] & 4L) != 0)
            packedMask |= 64;
        if ((timers[1] & 8L) != 0)
            packedMask |= 128;
        // Key 0 acts as all three digit columns at once.
        if ((timers[1] & 1L) != 0)
            packedMask |= 32 | 64 | 128;
        return packedMask;
    }
	private void updateState()
	{

		// animTick is frozen in stages 14 and 15, and elsewhere wraps from 32767 back to 0.
		if ((stage != 15) && (stage != 14))
		{
			animTick = (short)(animTick + 1);
			animTick = (short)(animTick & 32767);
		}
		if (stage == 3)
		{
			if (animTick - 1 == 0)
			{
				sound.play(0, true);
			}
			if (animTick > 50)
    		{
    			state[30] = 0;
    			queueCommand(4);
    		}
		}
		if ((stage == 4) &&
		   (animTick - 1 == 0)) {
		    sound.play(1, true);
        }
		if ((stage == 5) && (counters2[4] == counters2[5])) {
		    queueCommand(6);
		}
		if (stage == 6)
        {
            state[28]++;
            if (state[28] > 56)
            {
                state[12] &= -65;
                state[12] &= -33;
                state[24] = -1;
                state[14] = 0;
                queueCommand(7);
            }
        }
		if (stage == 7)
        {

            if (state[28] < 72)
                state[28]++;

            if (((state[13] & 8) != 0) &&
               ((animTick & 1) != 0))
            {
                // An unsigned counter that saturates at 65535. It advances on every other tick
                // while bit 8 of state[13] is set.
                int count = counters2[7] & 0xFFFF;
                if (count < 65535) {
                    count++;
                }
                counters2[7] = (short)(count & 0xFFFF);
            }
            this.updateTimers2();
            // The phases run 7 to 8 to 9 to 10 and then command 8. Each transition resets
            // animTick, so the thresholds measure time within a phase.
            byte phase = state[18];
            if ((phase == 7) && (animTick > 16))
            {
                state[18] = 8;
                sound.play(10, true);
                drawStateSlot(0, state[24]);
                drawStateSlot(5, state[24]);
                vibrate(10);
                animTick = 0;
            }
            if (phase == 8)
            {
                if (animTick == 12) {}
                if (animTick > 48)
                {
                    state[18] = 9;
                    state[17] =  -128;
                    clearBoard();
                    state[27] = -1;
                    animTick = 0;
                }
            }
            if ((phase == 9) && (animTick > 4))
            {
                state[18] = 10;
                animTick = 0;
            }
            if ((phase == 10) && (animTick > 16))
            {
                queueCommand(8);
                state[18] = 0;
                state[30] = (byte)(((state[0] & 15) + 1));
            }

            for (int i = 0; i < 3; i++)
                if ((state[7 + i] & 15) > 0) {
                    int index = (7 + i);
                    // This counts the low nibble down to 0 and keeps the high nibble.
                    state[index] = (byte)(state[index] & 240 | ((state[index] & 15) - 1));
                }
        }
		if ((stage == 8) &&
		   (animTick > 142)) {
            saveRecord();
        }
		if (stage == 9) {
		    this.updateTimers2();
        }
		if ((stage == 10) && (animTick > 140)) {
		    this.chooseStartScreen();
        }
		if (stage == 12)
		{
		    if (animTick == 20) {
		        setNextScreen(10);
            }
            if (animTick > 100) {
                queueCommand(3);
            }
		}
	}
	void updateTimers2() {
        // The countdown pauses while bit 16 of state[12] is set and state[24] is negative.
        // Reaching 0 clears state[20] and bit 4 of state[13].
        if ((state[21] != 0) && (((state[12] & 16) == 0) || (state[24] >= 0)))
        {
            state[21]--;
            if (state[21] == 0)
            {
                state[20] = 0;
                state[13] &= -5;
            }
        }
        if (state[22] < 5)
            ++state[22];
    }
	public void run()
	{

		// The loop waits until the canvas is taller than 260.
		while (this.getHeight() - 260 <= 0)
			Thread.yield();

		version = Byte.parseByte(game.getAppProperty("NAMCO-LOOP"));

		if (!initGame())
		{
			this.game.notifyDestroyed();
			return;
		}

		while (graphics == null)
			Thread.yield();
		graphics.setFont(font);

        queueCommand(1);
		updateScreen();
		System.gc();
		Thread.yield();

		long lastTick = 0L;

		while (!quit)
		{

		    if(!isShown()) {
		        Thread.yield();
		        continue;
		    }

			// startTime is taken only on the first logic step of a batch, so the wait below covers
			// the whole batch.
			if (extraMode == 0)
				startTime = System.currentTimeMillis();

			if (loadErrors == 0)
			{
			    if(this.game.paused) {
			        if ((stage == 5) || (stage == 6) || (stage == 7) || (stage == 8))
					{
						queueCommand(15);
						updateScreen();
					}
					// Input is wiped so keys held across the pause do not carry over. The continue
					// skips rendering for this pass.
					timers[0] = 0L;
					timers[1] = 0L;
					inputFlags = 0;

					this.game.paused = false;

					continue;
			    }

				applyInputBits();

				if (inputFlags != 0)
					processInput();
				else
					update();

				extraMode = (byte)(extraMode + 1);

				if (menuState >= 0)
					loadMenuText();

				updateState();
				if (cursor != -1)
					updateScreen();
			}
			else
			{
				loadImages();
			}

			// Some stages only redraw every "version"-th logic step.
			if ((((stage == 7) && (state[18] < 8)) ||
			   (stage == 8) || (stage == 11) ||
			   (stage == 13) || (stage == 14)) && ((extraMode % version) != 0))
			{
				Thread.yield();
			}
			else
			{

				this.render();
				this.flushGraphics();

				// Each logic step is budgeted at 50 ms. For example, version 2 gives two steps per
				// render and a wait until about 100 ms have passed since startTime.
				long frameMillis = extraMode * 50;
				extraMode = 0;

				do
					Thread.yield();
				while (System.currentTimeMillis() - startTime < frameMillis - 1L);
			}
		}
		game.notifyDestroyed();
	}
	public void render()
	{

		if (stage != 0)
		{
			this.graphics.setFont(font);
			drawState();
			frameCounter++;
			frameCounter &= 0xAFFFFFFF;
			this.drawStatusLine();
		}
	}
	public static byte version = 1;

	long startTime;

	public static byte extraMode;
	public static final String[] languages = {"en", "简体中文", "de", "DEUTSCH", "es", "ESPAÑOL", "fr", "FRANÇAIS", "it", "ITALIANO", "nl", "NEDERLANDS", "cs", "ČEŠTINA"};
	protected void keyPressed(int keyCode)
	{
	    // The soft keys are ignored on press and only take effect on release, in keyReleased.
	    if(keyCode == -6)
	        return;
	    if(keyCode == -7)
	        return;

	    if (keyCode == 48) {
			   timers[1] |= 1L;
			   return;
		}
		// Digit keys are grouped by keypad column: 1/4/7, 2/5/8 and 3/6/9.
		if ((keyCode == 49) || (keyCode == 52) ||
		   (keyCode == 55)) {
		       timers[1] |= 2L;
		       return;
        }
        if ((keyCode == 50) || (keyCode == 53) ||
           (keyCode == 56)) {
            timers[1] |= 4L;
		       return;
        }
        if ((keyCode == 51) || (keyCode == 54) ||
           (keyCode == 57)) {
           timers[1] |= 8L;
		       return;
        }

        try {
        // If getGameAction throws, keyCode keeps its raw value for the tests below.
        keyCode = this.getGameAction(keyCode);
        } catch(Exception e) {}

		if (keyCode == 1) {
		    timers[1] |= 16L;
		    return;
        }
		if (keyCode == 6) {
		    timers[1] |= 32L;
		    return;
        }
		if (keyCode == 2) {
		    timers[1] |= 64L;
		    return;
        }
		if (keyCode == 5) {
		    timers[1] |= 128L;
		    return;
        }
		if (keyCode == 8) {
		    timers[1] |= 256L;
		    return;
        }

	}
	int lastKey = -1;
	public void keyReleased(int keyCode)
	{
	    // A soft-key release is dropped while a previous one is still pending.
	    if ((keyCode == -6) && (inputFlags == 0)) {
			   timers[1] |= 4096L;
			   return;
		}
		if ((keyCode == -7) && (inputFlags == 0)) {
		       timers[1] |= 8192L;
		       return;
		}
		// The '*' key toggles sound on release, using bit 1 of flags[1].
		if (keyCode == 42) {
		    flags[1] ^= 1;
            if((flags[1] & 1) != 0)
                    sound.enable();
            else
                    sound.disable();
		    return;
		}
	    if (keyCode == 48) {
			   timers[1] &= ~1L;
			   return;
		}
		if ((keyCode == 49) || (keyCode == 52) ||
		   (keyCode == 55)) {
		       timers[1] &= ~2L;
		       return;
        }
        if ((keyCode == 50) || (keyCode == 53) ||
           (keyCode == 56)) {
            timers[1] &= ~4L;
		       return;
        }
        if ((keyCode == 51) || (keyCode == 54) ||
           (keyCode == 57)) {
           timers[1] &= ~8L;
		       return;
        }

        try {
        keyCode = this.getGameAction(keyCode);
        } catch(Exception e) {}

		if (keyCode == 1) {
		    timers[1] &= ~16L;
		    return;
        }
		if (keyCode == 6) {
		    timers[1] &= ~32L;
		    return;
        }
		if (keyCode == 2) {
		    timers[1] &= ~64L;
		    return;
        }
		if (keyCode == 5) {
		    timers[1] &= ~128L;
		    return;
        }
		if (keyCode == 8) {
		    timers[1] &= ~256L;
		    return;
        }

	}

	private void drawStatusLine()
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.setColor(16711422);
		if (labels[0] != null)
			drawText(1, 278, labels[0]);
		if (labels[1] != null)
			this.drawText(240 - (font.stringWidth(labels[1]) + 1), 278, labels[1]);
	}

}
