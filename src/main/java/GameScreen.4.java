import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
	public AquaRush2d       app;
	protected Graphics      graphics;
	public static byte[]    bufferBytes;
	public static long[]    rowMasks;
	Image backBuffer;
	public static String[]  lastArgs;
	public static String[]  imagePaths;
	public static Random    random;
	public static short     frameCounter;
	public static short     frameCounter2;
	public static byte      stage;
	public static byte hintCommand;
	public static byte[]    menuFlags;
	public static byte[]    state;
	public static byte[]    pieceCells;	// [24][3] falling piece cells
	public static byte[]    counters2;	// stage file data: row count, then packed rows
	public static byte[]    grid;	// [24][9] board cells
	public static byte[]    rankData;
	public static byte[]    blockData;
	public static byte[]    actionCodes;
	public static byte[]    colorTable;
	public static byte[]    bonusTable;
	public static byte[]    fileBuffer = new byte[184];
	public static byte[]    palette;
	public static short[]   counters;
	public static String[]  labels;
	protected Menu menu;
	static final byte[][] cache= {null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null};

	public static byte   difficulty;

	public static byte   level    = 1;
	int pendingKey= -1;
	public static final byte[]	codes          = {56,23,15,15,47,63,58,60,57,61,30,51,16};
	static final int[] colorPalette = {16189295,16189419,5458935,2529783,518135,651909,3207689,11794183,16232199,16189191};
	long startTime;
	int dropDelay(){ int kind=(state[0]>>4)&0xf; if(kind==1) return 10; if(kind==0) return 8; return 12; }
	/**
	 * A value of 7 gives "07".
	 */
	String twoDigits(int value){ return new StringBuffer().append(Integer.toString(value/10)).append(Integer.toString(value%10)).toString(); }
	int pieceWidth(){ if(isBonusStage()) return 3; return 4-((state[0]>>3)&0x1e)+(state[0]&0xf); }
	int computeOffsetX(){ if((state[12]&4)==0) return((dropDelay()-(state[0]&0xf))<<1)-2; return((dropDelay()-((state[0]&0xf)-1))<<1)-2; }
	int scrollPosition(){ return(counters[4]+counters[6])>>1; }
	void drawBackground(){ if(isBonusStage()){
			graphics.setColor(0x101010);
			fillBox(0,0,176,204);
			return;
		}
		int scroll=scrollPosition();
		if(state[18]==8&&(frameCounter2&1)==0) scroll+=6;
		int column=scroll/102-computeOffsetX()+1;
		int offset=scroll%102;
		if(column<=0) column=1;
		if(offset<0) offset=0;
		// Two 102-pixel strips fill the 204-pixel height. A nonzero offset needs a third strip to
		// cover the bottom.
		if(offset==0){
			drawSpriteFrame(column,0,0,0,0,176,102);
			drawSpriteFrame(column+1,0,102,0,0,176,102);
		} else {
			drawSpriteFrame(column,0,0,0,offset,176,102-offset);
			drawSpriteFrame(column+1,0,102-offset,0,0,176,102);
			if(column-3<0) drawSpriteFrame(column+2,0,(102-offset)+102,0,0,176,offset);
		}
	}

	// Sets the neighbour link bits (0x10 left, 0x20 right, 0x40 up, 0x80 down) between equal cells
	void markConnections(byte[] cells,int width){ int row; int col;
		// Link bits are cleared first because they are always derived again from the current
		// cells.
		for(row=23;row>=0;row--) for(col=width-1;col>=0;col--) cells[row*width+col]&=~0xf0;
		// Any row containing a value-4 cell turns every non-empty cell in that row into 4.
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
					// Cells with bit 8 set are never linked sideways.
					if(col<width-1&&(cells[row*width+col+1]&7)==(cells[row*width+col]&7)&&(cells[row*width+col+1]&8)==0&&(cells[row*width+col]&8)==0){
						cells[row*width+col]|=0x20; cells[row*width+col+1]|=0x10;
					}
					// A cell with bit 4 set is never linked downward.
					if(row<23&&(cells[row*width+col]&4)==0&&(cells[(row+1)*width+col]&7)==(cells[row*width+col]&7)){
						cells[row*width+col]|=0x80; cells[(row+1)*width+col]|=0x40;
					}
				}
	}
	void updateFrame(){
		state[12]&=~2;
		state[12]&=~1;
		processKeys();
		if((state[12]&0x20)==0){
			if(state[29]==0) applyGravity();
			if(state[29]!=0) state[29]--;
		}
		if((state[12]&2)==0&&(state[12]&0x40)==0&&(state[12]&0x10)==0){
			scrollBoardDown(updateLockTimer());
			if((state[12]&0x80)!=0&&state[15]>lockDelayFrames()){ state[12]&=~0x80; onPieceLanded();
				if(stage==5||stage==6) state[12]|=0x40;
			}
		}
		if((state[12]&1)!=0){
			int minRow=5;
			int maxRow=8;
			if(!isBonusStage()){ minRow=(rankData[state[10]*3+2]>>4)&0xf; maxRow=rankData[state[10]*3+2]&0xf; }
			// Holding key 15 pushes state[6] past maxRow, which forces the lock on this frame.
			if(isSetInOnes(15)||isSetInHeld(15)) state[6]=(byte)(minRow+maxRow+1);
			if((state[6]&0xff)>minRow){
				if((state[12]&8)==0){ state[12]|=8; menu.trigger(6,true); }
				if((state[6]&0xff)>maxRow&&state[7]==0&&state[8]==0&&state[9]==0){ menu.trigger(7,true);
					// counters[3] counts eighths of a row, so dividing by 8 turns it into a row
					// shift for stamping the piece into the grid.
					int shift=counters[3]/8;
					for(int row=23;row>=0;row--){
						if(shift+row>=0)
							for(int col=2;col>=0;col--)
								if(pieceCells[row*3+col]!=0) grid[(shift+row)*9+(state[1]+col)]=3;
					}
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
		if(stage != 5 && stage != 6) updateState();
		updateTimers();
		if(isBonusStage()) updateLevel();
	}
	void updateTimers(){
		if(state[18]<9) updateMotion();
		tickSlots();
		for(int i=1;i>=0;i--){
			if((state[26]&(1<<i))!=0){
				// The low byte of rowMasks[4+i] is a countdown. The flag bit is dropped when it
				// goes below 0.
				int count=(int)(rowMasks[4+i]&0xffl);
				count--;
				rowMasks[4+i]&=~0xffl;
				if(count<0) state[26]&=~(1<<i);
				else rowMasks[4+i]|=(count&0xffl);
			}
		}
	}
	int lockDelayFrames(){
		if(isBonusStage()){
			if(state[10]-20<0) return 10;
			if(state[10]-40<0) return 11;
			return 12;
		}
		return(byte)(10+(state[0]>>4));
	}
	void smoothScroll(){
		if(counters[5] != counters[4]){
			int distance=counters[4] - counters[5];
			if(distance<0) distance *= -1;
			int limit = counters[6]<<1;
			if(limit<0) limit *= -1;
			if(distance>limit){
				// The scroll speed in state[11] grows up to 59 while the target is more than twice
				// the current lag away. Otherwise it shrinks toward 1, and the scroll snaps to the
				// target once it overshoots.
				if(state[11]<59) state[11]++;
			} else { if(state[11]>1) state[11]--; }
			if(counters[4]-counters[5]<0){
				counters[6]+=state[11];
				if(counters[5]>counters[4]+counters[6]) return;
			} else { counters[6]-=state[11]; if(counters[5]<counters[4]+counters[6]) return; }
			counters[4]=counters[5]; counters[6]=0; state[11]=0;
		}
	}
	byte computeTileIndex(){
		int slot=randomBelow(12);
		if(!isBonusStage()){
			int kind=(state[0]>>4)&0xf;
			// Kind 2 on stage 11 draws from the table of kind 3.
			if(kind==2&&(state[0]&0xf)==11) kind=3;
			// Each kind owns 6 bytes holding 12 nibbles. Odd slots take the low nibble and even
			// slots take the high nibble.
			if((slot&1)!=0) return(byte)(blockData[kind*6+slot/2]&0xf);
			return(byte)((blockData[kind*6+slot/2]>>4)&0xf);
		}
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
	void processKeys(){
		if(!isSetInOnes(15)&&isClearInAlive(15)&&(state[12]&8)==0){
			if(isSetInOnes(13)||isSetInHeld(13)){ if(canMoveLeft()) state[1]--; }
			else if(isSetInOnes(14)||isSetInHeld(14)){ if(canMoveRight()) state[1]++; }
		}
		if(stage!=7) return;
		boolean moved=false;
		if(isSpecialPiece()){
			if(isSetInOnes(2)||isSetInHeld(2)||isSetInOnes(3)||isSetInHeld(3)||isSetInOnes(4)||isSetInHeld(4)) moved=tryShiftPiece(1);
		} else {
			if(isSetInOnes(2)||isSetInHeld(2)) moved=tryShiftPiece(0);
			if(isSetInOnes(3)||isSetInHeld(3)) moved=tryShiftPiece(1);
			if(isSetInOnes(4)||isSetInHeld(4)) moved=tryShiftPiece(2);
		}
		if(moved) menu.trigger(5,true);
	}
	boolean tryShiftPiece(int lane){
		if(state[7+lane]==0){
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
	boolean canMoveLeft(){
		for(int row=0;row<24;row++){
			int col; for(col=0;col<3&&pieceCells[row*3+col]==0;col++){}
			if(col!=3){
				int pos=row*8+counters[3];
				// The piece falls in eighths of a row, so it can straddle two rows. Both the row
				// at pos/8 and the row at (pos+4)/8 must be free.
				if(pos>=0){ if(state[1]+col-1<0) return false; if(grid[pos/8*9+state[1]+col-1]!=0) return false; if(grid[((pos+4)/8*9)+state[1]+col-1]!=0) return false; }
			}
		}
		return true;
	}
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
	int getTileIndex(){
		int kind=(state[0]>>4)&0xf;
		int offset=0;
		if(kind==1) offset=8;
		if(kind==2) offset=18;
		return offset+(state[0]&0xf);
	}
	void spawnPiece(){
		for(int i=71;i>=0;i--) pieceCells[i]=0;
		state[6]=0;
		counters[2]=0;
		counters[3]=0;
		state[12]|=0x20;
		state[29]=4;
		state[5]=computeTileIndex();
		state[12]&=~8;
		for(int lane=2;lane>=0;lane--) state[7+lane]=0;
		int base=71;
		// The low 6 bits of the code fill the last two piece rows, indices 66..71, highest bit
		// first. A code of 56 sets cells 66, 67 and 68.
		for(int bit=5;bit>=0;bit--) pieceCells[base-bit]=(byte)((codes[state[5]]>>bit)&1);
		if(!isSpecialPiece()){ if(state[1]==-1) state[1]=0; if(state[1]>6) state[1]=6; }
		// A lane with no cells gets row 24.
		for(int lane=2;lane>=0;lane--){ state[2+lane]=24; for(int row=0;row<24;row++){ if((pieceCells[row*3+lane]&7)!=0){ state[2+lane]=(byte)row; break; } } }
		resetDropTimer();
	}
	boolean isSpecialPiece(){
		if(state[5]==12) return true;
		return false;
	}
	boolean isBonusStage(){
		if(((state[0]>>4)&0xf)==3) return true;
		return false;
	}
	void clearBoard(){
		for(int i=377;i>=0;i--) grid[i]=0;
		state[15]=0;
	}
	void scrollBoardDown(int rows){
		// Copying from the bottom row upward reads every source row before a higher row overwrites
		// it.
		for(int row=23;row>=0;row--){
			if(row+rows<24) for(int col=0;col<9;col++) grid[(row+rows)*9+col]=grid[row*9+col];
		}
		state[15]+=(byte)rows;
		if(state[15]>24) state[15]=24;
		if((state[17]&0xff)!=128) state[17]+=(byte)rows;
		// unpack new top rows from the stage data, 2 bits per cell
		for(int row=rows-1;row>=0&&counters[1]>=0;row--){
			grid[row*9+0]=(byte)((counters2[2+counters[1]*3]>>6)&3);
			grid[row*9+1]=(byte)((counters2[2+counters[1]*3]>>4)&3);
			grid[row*9+2]=(byte)((counters2[2+counters[1]*3]>>2)&3);
			grid[row*9+3]=(byte)(counters2[2+counters[1]*3]&3);
			grid[row*9+4]=(byte)((counters2[2+counters[1]*3+1]>>6)&3);
			grid[row*9+5]=(byte)((counters2[2+counters[1]*3+1]>>4)&3);
			grid[row*9+6]=(byte)((counters2[2+counters[1]*3+1]>>2)&3);
			grid[row*9+7]=(byte)(counters2[2+counters[1]*3+1]&3);
			grid[row*9+8]=(byte)((counters2[2+counters[1]*3+2]>>6)&3);
			for(int col=0;col<9;col++) if(grid[row*9+col]==3) grid[row*9+col]=4;
			counters[1]--;
			if(counters[1]<0){
				// Once the row count is used up, normal stages stop feeding rows, while bonus
				// stages wrap back to file 0.
				if(counters[0]>=readStageRowCount()){ if(!isBonusStage()) return; counters[0]=0; }
				loadStageFile(counters[0]);
			}
		}
	}
	void loadStageFile(int index){
		for(int i=127; i>=0; i--) counters2[i]=0;
		counters[0]=loadRecordBlock(new StringBuffer().append("/s").append(Integer.toHexString(state[0]>>4)).append(Integer.toHexString(state[0]&0xf)).append(".bin").toString(), counters2, index);
		// Rows are read from index 41 down to 0. The highest row starts at byte 2+41*3=125, so two
		// header bytes plus 42 rows of three bytes fill the 128 cleared bytes.
		counters[1]=24+17;
		if (counters[0] >= readStageRowCount()) state[17]=(byte)(index - counters[0] - 1);
	}
	boolean canDropPiece(){
		int lane=2;
		int minLane=0;
		if(isSpecialPiece()){ lane=1; minLane=1; }
		for(;lane>=minLane;lane--){
			if((state[2+lane]*8+counters[3]-1)/8<=state[17]) return false;
			if(grid[(state[2+lane]-1)*9+(state[1]+lane)]!=0) return false;
		}
		return true;
	}
	byte updateLockTimer(){
		if(canDropPiece()){
			state[16]--;
			if(state[16]<0){
				onPieceLanded();
				if(stage != 5 && stage != 6 && !isBonusStage() && state[14]!=0){
					// The scroll target is pulled back in proportion to the pieces landed. With 76
					// stage rows and 2 landings this is 408*2/100=8 pixels, never below
					// computeOffsetX()*204.
					counters[5]-=(408*(state[14]&0xff))/(readStageRowCount()+24);
					int offset = computeOffsetX();
					int pixelOffset = offset * 204;
					if(counters[5]<pixelOffset) counters[5]=(short)(pixelOffset&0xffff);
					state[14]=0;
				}
				return 1;
			}
		} else {
			state[12]&=~0x80;
			state[14]=0;
		}
		return 0;
	}
	int readStageRowCount(){
		return((counters2[0]&0xff)<<8)|(counters2[1]&0xff);
	}
	void resetDropTimer(){
		if((state[12]&0x80)!=0){
			state[16]=4;
			return;
		}
		if(!isBonusStage()){
			state[16]=rankData[state[10]*3+1];
			return;
		}
		// The bonus rank table uses 2 bytes per level, whereas normal stages use 3.
		state[16]=rankData[state[10]*2+1];
	}
	void onPieceLanded(){
		resetDropTimer();
		state[14]++;
	}
	void playSound(boolean loop){
		setMenuItem(19+((state[0]>>4)&0xff),loop);
	}
	void playEndSound(){
		if(actionCodes[1]==11) setMenuItem(23,false);
		else if(actionCodes[1]==12) resetMenuItems();
		else if(actionCodes[1]==10) setMenuItem(24,false);
		else playSound(false);
	}
	void applyGravity(){
		int step=10;
		if(!isSetInOnes(15)&&isClearInAlive(15)){
			if(isBonusStage()) step=1000/(rankData[state[10]*2+0]&0xff);
			else step=1000/(rankData[state[10]*3+0]&0xff);
		}
		counters[2]+=50;
		// With a speed byte of 100, step is 10 and perRow is 12. Adding 50 per frame then moves 4
		// units and leaves 2 for the next frame; a single frame moves at most 8 units.
		int perRow=(step*10)/8;
		int rows=counters[2]/perRow;
		if(rows>8) rows=8;
		int moved=countFreeCells(rows);
		if(counters[2]/perRow<moved) moved=counters[2]/perRow;
		counters[3]-=moved;
		counters[2]%=perRow;
		// A second call at the new position refreshes the blocked bits 2 and 1 in state[12]. Both
		// were cleared at the start of the frame.
		countFreeCells(8);
	}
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
			// A lane that stops short of maxRows lowers the limit for the remaining lanes, so all
			// lanes move together.
			if(maxRows>n){ state[12]|=2; maxRows=n; }
		}
		if(maxRows==0) state[12]|=1;
		return maxRows;
	}
	public long getFullRowMask(){
		int limit=counters[8]&0xffff;
		long mask=0;
		int hasSpecial=0;
		for(int row=23;row>=0;row--){
			int col;
			for(col=8;col>=0;col--){
				int cell=grid[row*9+col]&7;
				if(cell==0) break;
				if(cell-4==0) hasSpecial=1;
			}
			if(col<0){
				mask|=(1<<row);
				// The full-row counter saturates at 0xfffe and is never allowed to wrap.
				if(limit<0xfffe) limit++;
				if(hasSpecial!=0) state[24]=(byte)(row&0xff);
			}
		}
		counters[8]=(short)(limit&0xffff);
		return mask;
	}
	public boolean tryClearRow(){
		int row=state[19];
		for(int bit=0;bit<24;bit++){
			if(((rowMasks[2]>>bit)&1l)!=0){ row+=bit; break; }
		}
		if(row>=state[15]) return false;
		int below;
		for(below=row+1;below<24;below++){
			for(int col=8;col>=0&&(grid[below*9+col]&7)==0;col--){}
		}
		if(below!=24) return false;
		if(((rowMasks[2]>>row)&1l)==0){
			for(int col=8;col>=0;col--){
				if((grid[row*9+col]&7)!=0){ grid[row*9+col]|=8; state[30+row*9+col]=0; } }
		}
		return true;
	}
	void clearMarkedRows(){
		if(rowMasks[2]!=0l){
			for(int row=0;row<24;row++){
				if(((rowMasks[2]>>row)&1l)!=0l){
					for(int col=8;col>=0;col--){
						// Clearing a cell also drops the matching link on its upper and lower
						// neighbours, so no link points into an emptied cell.
						if((grid[row*9+col]&0x40)!=0) grid[(row-1)*9+col]&=~0x80;
						if((grid[row*9+col]&0x80)!=0) grid[(row+1)*9+col]&=~0x40;
						grid[row*9+col]=0;
					}
				}
			}
		}
	}

}
