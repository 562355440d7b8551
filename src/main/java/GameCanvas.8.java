import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
	static GameCanvas instance;

	static Random random = new Random(System.currentTimeMillis());

	static String message = "";

	static boolean busy = false;

	static Graphics graphics;

	static int tileSize = 8;
	static boolean started = false;

	public static final byte[] levelTypes = {0,0,0,2,2,2,1,1};
	public static final int[] levelCounts = {1,1,1,1,1,1,1,1};
	public static final byte[] costTable2 = {23,24,43,64,64,64,32,32};
	
	public static final short[] levelScores = {100,500,1000,2000,1000,1500,200,200}; 
	public static final byte[] levelFlags = {1,1,2,0,0,0,0,0};
	
	static int keyState = 0;
	static int keyCode = 0;
	static int actionCode = 0;


	static byte[] mapBytes;
	
	static int cursorX;
	static int animFrame;
	static int cursorY;

	static int flagCount;
	static int effectCount;

	static byte[] fileData = new byte[3 * 128];
	
	public static int[] keyQueue = new int[10];
	public static int keyQueueSize = 0;
	
	
	public static int itemCount;
	public static int lastKey = 0;
	
	public long startTime = 0;
	
	public long elapsedTime = 0;
	public static int viewWidth = 400;
	public static int gridHeight = 800;
	
	static long elapsedMillis;
	static long frameCount = 0;
	
	static int loadedCount;
	static int imageCount;
	
	static long frameDelay = 100;
	
	static int[] handSlots = {-1,-1,-1,-1,-1};
	static int moveCount = 0;
	
	
	static String playerName = "";
	
	static byte[][] cardDeck = new byte[15][5];
	
	static byte pendingEvent=0;
	
	static String[] recordNames = new String[10];
	
	static byte difficulty=0;
	
	static boolean mapLoaded = true;
	static boolean active = true;

	// one byte per cell: low two bits hold the terrain, the upper bits the element level
	static byte[][] cellStates;
	
	// two bits per cell
	static byte[] mapRow;
	
	// two-bit flag count per cell
	static byte[] flagBits;


	static boolean classicMode = true;
	static int focusIndex;
	
	static int mapSize=0;

	static int[] hpA = new int[2];
	
	static long bestScore = 0;
	static byte[][][] spriteFrames = new byte[2][10][50];
	static int[] comboTimers = new int[5];
	

	static int[][] elementHeights = new int[8][2];


	static int activeSlot = -1;
	

	static byte[] backupData;
	
	static byte[][][] animationFrames = new byte[2][11][50];

	static byte[] bitBuffer;
	static int bytePos = 0;
	static int bitPos = 0;

	static int currentAction = -1;

	static InputStream resourceStream;

	static int pieceCount = 0;
	static byte[][][] pieceCells;
	static byte[][] pieceBounds;
	static int runEnd = 0;
	static byte cheatToken = (byte) 0;
	static byte cheatState = (byte) 0;
	static byte cheatLevel = (byte) 0;
	static byte cheatFlags = (byte) 0;
	static byte cheatCount = (byte) 0;
	static Vector cheatList = null;


	


	private static void generateBoard() {
		// Reading restarts at the first bit of backupData.
		bytePos = 0;
		bitPos = 0;
		bitBuffer = backupData;
		
		initFlagBits();
		initCellBits();

		for (int row = 0; row < mapSize; row++) {
			for (int col = 0; col < mapSize; col++) {
				// The bit order is fixed: one bit per cell, then two flag bits only for cells
				// whose piece value is positive, then the campaign parts. The writer must use the
				// same order. mapRow only gets 0 or 1 here.
				setCellBits(row, col, readBits(1));
			}
		}
		
		for (int row = 0; row < mapSize; row++) {
			for (int col = 0; col < mapSize; col++) {
				if (getPieceCell(row, col) > 0) {
					setFlagBits(row, col, readBits(2));
				}
			}
		}
	
		if(classicMode) {
			// Eight bits allow at most 255 parts, with one bit each for fired.
			Game.campaignPartCount = readBits(8);
			for (int i = 0; i < Game.campaignPartCount; i++) {
				if (readBits(1) == 1) {
					Game.campaignParts[i].fired = true;
				} else {
					Game.campaignParts[i].fired = false;
				}
			}
		}
	}



	private static void markRevealed() {
		for (int i = 0; i < pieceCount; i++) {
			byte[][] block = pieceCells[i];
			byte originX = pieceBounds[i][0];
			byte originY = pieceBounds[i][1];
			byte width = pieceBounds[i][2];
			byte height = pieceBounds[i][3];
			for (byte dy = 0; dy < height; dy++) {
				for (byte dx = 0; dx < width; dx++) {
					byte value;
					// Piece values map to terrain this way: 0 gives 1, values up to 0x40 give 2,
					// and 0x41 and above give 3.
					if ((value = block[dy][dx]) == 0) {
						if (inBounds(originY + dy, originX + dx)) {
							cellStates[originY + dy][originX + dx] &= ~3;
							cellStates[originY + dy][originX + dx] |= 1;
						}
					} else if (value < 0x41) {
						if (inBounds(originY + dy, originX + dx)) {
							cellStates[originY + dy][originX + dx] &= ~3;
							cellStates[originY + dy][originX + dx] |= 2;
						}
					} else if (inBounds(originY + dy, originX + dx)) {
						cellStates[originY + dy][originX + dx] &= ~3;
						cellStates[originY + dy][originX + dx] |= 3;
					}
				}
			}
		}
	}



	private static void refreshBoard() {
		generateMap(focusIndex);
		markRevealed();
	}

	static void updateSprites() {
		for(int i = 0; i < 50; i++) {
			// A -1 in row 8 skips the slot.
			if(animationFrames[0][8][i] != -1) {
				markEnemyAura(i,0);
			}
		}
		for(int i = 0; i < 50; i++) {
			if(spriteFrames[0][8][i] != -1) {
				markUnitAura(i,0);
			}
		}
	}


	private static boolean isSolidTile(int tile) {
		// Every tile except 1, 2 and 16 is solid.
		if (tile != 1 && tile != 2 && tile != 16) return true;
		return false;
	}

	static void loadImages(String key) {
		setProgress(0, Game.images.length);
		openResource(key);
		imageCount = Game.images.length;
		for (int i = 0; i < Game.images.length; i++) {
			byte[] block=readResourceBlock();
			Game.images[i] = Image.createImage(block, 0, block.length);
			loadedCount++;
			// Each image's data block is no longer referenced here, so it can be reclaimed before
			// the next read.
			System.gc();
			updateFrame();
		}
		closeResource();
	}

	static void runAction(int action) {
		try {
			currentAction = action;
			switch (action) {
				case 13:
					saveScore();
					break;
			}
			adjustBusy(true);
			finishAction();
			adjustBusy(false);
		} catch (Exception e) {
		}
	}

	private static void saveScore() {
		if (classicMode) {
			// With an active slot, the slot keeps the higher score and its timer is set to 1.
			// Nothing is submitted.
			if (activeSlot != -1) {
				if (handSlots[activeSlot] < hpA[0]) {
					handSlots[activeSlot] = hpA[0];
				}
				comboTimers[activeSlot] = 1;
				return;
			}
			Game.submitScore(Game.currentStage,hpA[0]);
		} else if (hpA[0] > bestScore) {
			bestScore = hpA[0];
		}
	}

	private static void finishAction() {
		switch (currentAction) {
			// Only actions 4 and 14 start the minimap. Every other action releases it.
			case 4:
			case 14:
				beginMinimap();
				break;
			default:
				releaseMinimap();
		}
	}

	static void openResource(String key) {
		try {
			resourceStream = instance.getClass().getResourceAsStream(key);
		} catch (Exception e) {
		}
	}

	static void closeResource() {
		try {
			resourceStream.close();
		} catch (Exception e) {
		}
		// The stream is dropped even when close throws.
		resourceStream = null;
		System.gc();
	}

	// a block is a two-byte little-endian length followed by its data
	static byte[] readResourceBlock() {
		try {
			int low = resourceStream.read();
			int high = resourceStream.read();
			// Example: bytes 0x10 then 0x02 give a length of 0x210, 528 bytes.
			byte[] block=new byte[(high << 8) + low];
			Game.readFully(resourceStream, block, 0, block.length);
			return block;
		} catch (Exception e) {
			return null;
		}
	}

	// fills an ellipse with random values and marks the covered cells
	private static void drawBlob(byte[][] grid, int radiusX, int radiusY, int originX, int originY) {
		int centerY = radiusY;
		int centerX = radiusX;
		for (int dy = centerY - radiusY; dy <= centerY + radiusY; dy++) {
			for (int dx = centerX - radiusX; dx <= centerX + radiusX; dx++) {
				// This is the ellipse test in integers: (dy-cy)^2*rx^2 + (dx-cx)^2*ry^2 <=
				// rx^2*ry^2. With rx 2 and ry 1, corner (0,0) scores 8 > 4, so its grid value
				// stays 0.
				if ((dy - centerY) * (dy - centerY) * radiusX * radiusX + (dx - centerX) * (dx - centerX) * radiusY * radiusY <= radiusX * radiusX * radiusY * radiusY) {
					byte value;

					// Values run from 3 to 126, so a filled cell is never 0. Values 3..64 give
					// terrain 2, the rest give 3.
					if ((value = (byte) (0x3 + (Math.abs(random.nextInt()) % 0x7c))) < 0x41) {
						if (inBounds(originX + dx, originY + dy)) {
							cellStates[originY + dy][originX + dx] &= ~3;
							cellStates[originY + dy][originX + dx] |= 2;
						}
					} else if (inBounds(originX + dx, originY + dy)) {
						cellStates[originY + dy][originX + dx] &= ~3;
						cellStates[originY + dy][originX + dx] |= 3;
					}
					grid[dy][dx] = value;
				} else {
					if (inBounds(originX + dx, originY + dy)) {
						cellStates[originY + dy][originX + dx] &= ~3;
						cellStates[originY + dy][originX + dx] |= 1;
					}
				}
			}
		}
	}

	private static void generatePieces() {
		int i;
		int centerX, centerY;
		int radiusX, radiusY;

		pieceCount = 20;
		pieceCells = new byte[pieceCount][][];
		pieceBounds = new byte[pieceCount][4];
		for (i = 0; i < pieceCount; i++) {
			// Radius is 1 or 2, so each piece is 3 or 5 cells wide and high. The origin goes
			// negative near the top or left edge: center 0 with radius 2 starts at -2.
			centerY = Math.abs(random.nextInt()) % mapSize;
			centerX = Math.abs(random.nextInt()) % mapSize;
			radiusY = 1 + Math.abs(random.nextInt()) % 2;
			radiusX = 1 + Math.abs(random.nextInt()) % 2;
			pieceCells[i] = new byte[2 * radiusY + 1][2 * radiusX + 1];
			pieceBounds[i][0] = (byte) (centerX - radiusX);
			pieceBounds[i][1] = (byte) (centerY - radiusY);
			pieceBounds[i][2] = (byte) (2 * radiusX + 1);
			pieceBounds[i][3] = (byte) (2 * radiusY + 1);
			drawBlob(pieceCells[i], radiusX, radiusY, pieceBounds[i][0], pieceBounds[i][1]);
		}
	}

	static int getPieceCell(int row, int col) {
		int piece;

		if ((piece = findPieceAt(row, col)) == -1) return 0;
		return pieceCells[piece][row - pieceBounds[piece][1]][col - pieceBounds[piece][0]];
	}

	// the topmost piece covering the cell, or -1
	private static int findPieceAt(int row, int col) {
		// Searching from the end makes the later piece win where pieces overlap.
		for (int i = pieceCount - 1; i >= 0; i--) {
			if (col >= pieceBounds[i][0] && col < pieceBounds[i][0] + pieceBounds[i][2]
					&& row >= pieceBounds[i][1] && row < pieceBounds[i][1] + pieceBounds[i][3])
				return i;
		}
		return -1;
	}

	static void setPieceCell(int row, int col, int value) {
		int piece;

		if ((piece = findPieceAt(row, col)) == -1) return;
		pieceCells[piece][row - pieceBounds[piece][1]][col - pieceBounds[piece][0]] = (byte) value;
		if (value > 0x41) {
			cellStates[row][col] &= ~3;
			cellStates[row][col] |= 3;
		} else if (value <= 0x41 && value > 0) {
			cellStates[row][col] &= ~3;
			cellStates[row][col] |= 2;
		} else {
			cellStates[row][col] &= ~3;
			cellStates[row][col] |= 1;
		}
	}

	static void loadPieces(DataInputStream state,boolean skip) {
		int piece, row;
		byte left, top;
		byte width, height;

		try {
			if (!skip) {
				// The layout mirrors savePieces: a count byte, four bound bytes per piece, then
				// each piece's rows.
				pieceCount = state.readByte();
				pieceCells = new byte[pieceCount][][];
				pieceBounds = new byte[pieceCount][4];
			} else {
				state.readByte();
			}
			// With skip set, the stored bounds are read and dropped, and rows are sized from the
			// pieces already in memory. The data must match those pieces.
			for (piece = 0; piece < pieceCount; piece++) {
				left = state.readByte();
				top = state.readByte();
				width = state.readByte();
				height = state.readByte();
				if (!skip) {
					pieceCells[piece] = new byte[height][width];
					pieceBounds[piece][0] = (byte) left;
					pieceBounds[piece][1] = (byte) top;
					pieceBounds[piece][2] = (byte) width;
					pieceBounds[piece][3] = (byte) height;
				}
			}
			for (piece = 0; piece < pieceCount; piece++) {
				top = pieceBounds[piece][1];
				width = pieceBounds[piece][2];
				height = pieceBounds[piece][3];
				for (row = top; row < top + height; row++) {
					if (!skip) {
						Game.readFully(state, pieceCells[piece][row - top], 0, width);
					} else {
						Game.readFully(state, new byte[width], 0, width);
						System.gc();
					}
				}
				repaintNow();
			}
		} catch (Exception e) {
		}
	}

	private static void savePieces(DataOutputStream state) {
		int piece, row;
		byte top;
		byte width, height;

		try {
			// write(int) keeps only the low byte, and loadPieces reads it back with readByte, so
			// pieceCount must stay below 128.
			state.write(pieceCount);
			for (piece = 0; piece < pieceCount; piece++) {
				state.write(pieceBounds[piece], 0, 4);
			}
			for (piece = 0; piece < pieceCount; piece++) {
				top = pieceBounds[piece][1];
				width = pieceBounds[piece][2];
				height = pieceBounds[piece][3];
				for (row = top; row < top + height; row++) {
					state.write(pieceCells[piece][row - top], 0, width);
				}
			}
		} catch (Exception e) {
		}
	}

	static void initCellBits() {
		int totalBits;

		mapRow = new byte[(totalBits = mapSize * mapSize) >> 2];
		for (int row = 0; row < mapSize; row++) {
			for (int col = 0; col < mapSize; col++) {
				// A new array starts all zero. This loop clears the level in cellStates and keeps
				// each cell's low three bits.
				setElement(row, col, 0);
			}
		}
	}

	private static int getCellBits(int row, int col) {
		int bitPos;
		int index;
		int offset;

		// Two bits per cell, four cells per byte. With mapSize 10, row 1 col 3 is cell 13, bit 26,
		// byte 3, offset 2.
		index = (bitPos = (row * mapSize + col) << 1) / 8;
		offset = bitPos % 8;
		// The mask drops the sign bits that shifting a negative byte brings in.
		return (mapRow[index] >> offset) & 3;
	}

	private static void setCellBits(int row, int col, int bits) {
		int bitPos;
		int index;
		int offset;
		byte mask;

		index = (bitPos = (row * mapSize + col) << 1) / 8;
		offset = bitPos % 8;
		mask = (byte) (3 << offset);
		mapRow[index] &= ~mask;
		mapRow[index] |=  (mask & (bits << offset));
	}

	private static void decrementElement(int row, int col) {
		byte element = (byte) getElement(row, col);

		cellStates[row][col] &= 7;
		// Level 31 stays at 31 here. Other levels fall by one and stop at 0.
		if (element == 31) {
			element = (byte) maxElement();
		} else if (element > 0) {
			element -= 1;
		}
		cellStates[row][col] |= (element << 3);
	}

	private static void incrementElement(int row, int col) {
		byte element = (byte) getElement(row, col);

		cellStates[row][col] &= 7;
		if (element < 31) {
			element += 1;
		}
		cellStates[row][col] |= (element << 3);
	}

	private static int getElement(int row, int col) {
		// The shift keeps the sign, so levels 16..31 come out negative and get 32 added. A cell
		// byte of -8 gives -1, then 31.
		byte element = (byte) (cellStates[row][col] >> 3);

		if (element < 0) element += 32;
		return element;
	}

	private static void setElement(int row, int col, int value) {
		cellStates[row][col] &= 7;
		// Masking keeps the three low bits. Values above 31 lose their upper bits once stored in
		// the byte.
		cellStates[row][col] |= (((value << 3) & ~(7)));
	}

	private static int maxElement() {
		return 31;
	}

	private static void paintCell(int row, int col, int state) {
		if (!inBounds(row, col)) return;
		if (state == 1) {
			// State 1 first wears the level down. The cell bits and the drawing change only once
			// it reaches 0.
			decrementElement(row, col);
			if (getElement(row, col) > 0) {
				return;
			}
		}
		if (state == 2) {
			incrementElement(row, col);
		}
		setCellBits(row, col, state);
		if (state == 0) {
			if (Game.mapGraphics != null) {
				Game.mapGraphics.setColor(0, 0, 0);
				// Each cell is a 4x4 pixel square at col*4, row*4.
				Game.mapGraphics.fillRect(col * 4, row * 4, 4, 4);
			}
		} else {
			if (state == 1) {
				if ((cellStates[row][col] & 3) == 0) {
					if (Game.mapGraphics != null) {
						Game.mapGraphics.setColor(60, 60, 60);
					}
				} else if ((cellStates[row][col] & 3) == 1) {
					if (Game.mapGraphics != null) {
						Game.mapGraphics.setColor(128, 128, 128);
					}
				} else {
					if (Game.mapGraphics != null) {
						Game.mapGraphics.setColor(0, 0, 128);
					}
				}
			} else {
				if ((cellStates[row][col] & 3) == 0) {
					if (Game.mapGraphics != null) {
						Game.mapGraphics.setColor(100, 100, 100);
					}
				} else if ((cellStates[row][col] & 3) == 1) {
					if (Game.mapGraphics != null) {
						Game.mapGraphics.setColor(160,160,160);
					}
				} else {
					if (Game.mapGraphics != null) {
						Game.mapGraphics.setColor(0, 0, 160);
					}
				}
			}
			Game.drawMapCell(row, col);
		}
	}

	private static void animateElement(int type, int side) {
		// Types 0..2 use animationFrames, the rest use spriteFrames. elementHeights has rows for
		// types 0..7 and sides 0 and 1.
		if (type < 3) { 
			animateLowElement(type, side);
		} else {
			animateHighElement(type, side);
		}
	}

	private static void animateLowElement(int type, int side) {
		int index;

		for (index = 0; index < 50; index++) {
			if (animationFrames[side][0][index] == type) {
				markEnemyRange(index,side);
			}
		}
		// The first pass sees the old height and the second sees the height raised by 0x20.
		// Swapping them would give both passes the new height.
		elementHeights[type][side] += 0x20;
		for (index = 0; index < 50; index++) {
			if (animationFrames[side][0][index] == type) {
				markEnemyAura(index,side);
			}
		}
	}

	private static void animateHighElement(int type, int side) {
		int index;
		for (index = 0; index < 50; index++) {
			if (spriteFrames[side][0][index] == type) {
				markUnitRange(index,side);
			}
		}
		elementHeights[type][side] += 0x20;
		for (index = 0; index < 50; index++) {
			if (spriteFrames[side][0][index] == type) {
				markUnitAura(index,side);
			}
		}
	}

	private static void initFlagBits() {
		int totalBits;

		// Two bits per cell, four per byte, and every count starts at 0.
		flagBits = new byte[(totalBits = mapSize * mapSize) >> 2];
	}

	private static int getFlagCount(int x, int y) {
		if (!inBounds(x, y)) return 0;
	
		int bitPos;
		int index;
		int offset;

		index = (bitPos = (x * mapSize + y) << 1) / 8;
		offset = bitPos % 8;
		
		return (flagBits[index] >> offset) & 3;
	}

	private static boolean canFlag(int x, int y) {
		if (getFlagCount(x, y) >= 3) return false;
		return true;
	}

	static boolean tryFlag(int x, int y) {
		if (!inBounds(x, y)) return false;
		// Counts live in two bits, so 3 is the ceiling. A fourth flag would wrap to 0.
		if (getFlagCount(x, y) >= 3) return false;
		adjustFlag(x, y, 1);
		return true;
	}

	static void unflag(int x, int y) {
		// Out-of-bounds cells read as 0, so this returns without writing there.
		if (getFlagCount(x, y) <= 0) return;
		adjustFlag(x, y,  -1);
	}

	private static void adjustFlag(int x, int y, int delta) {
		int count;

		count = getFlagCount(x, y) + delta;
		setFlagBits(x, y, count);
	}

	private static void setFlagBits(int x, int y, int count) {
		int bitPos;
		int index;
		int offset;
		int mask;

		index = (bitPos = (x * mapSize + y) << 1) / 8;
		offset = bitPos % 8;
		mask = 3 << offset;
		flagBits[index] &= ~mask;
		flagBits[index] |=  (mask & (count << offset));
	}

	// finds the next run of at least three equal bytes from start
	private static int findRun(byte[] data, int start) {
		int length = data.length;
		int end;

		// Scanning stops before the last three bytes, so a run there goes out as literals. Runs
		// stop at 126 bytes, so the count fits a signed byte.
		for (int i = start; i < length - 3; i++) {
			if (data[i] == data[i + 1] && data[i + 1] == data[i + 2]) {
				int result = i << 8;
				byte val = data[i];
				for (end = i + 3; end < Math.min(length, i + 0x7f) && data[end] == val; end++);
				result += end - i;
				cheatToken = val;
				cheatState = (byte) (end - i);
				runEnd = i;
				return result;
			}
		}
		runEnd = length;
		cheatToken = (byte) 0;
		cheatState = (byte) 0;
		return -1;
	}

	private static void encodeRun(byte[] data, int pos, boolean isRun) {
		if (isRun) {
			// pos equal to runEnd emits the run that was found. pos below runEnd means literals
			// come first, so the run pair here is 0,0.
			if (pos == runEnd) {
				cheatFlags = cheatState;
				cheatLevel = cheatToken;
				return;
			} else if (pos < runEnd) {
				cheatFlags = (byte) 0;
				cheatLevel = (byte) 0;
				return;
			}
		} else {
			if (pos == runEnd) {
				cheatCount = (byte) 0;
				return;
			} else if (pos < runEnd) {
				// Literal counts stop at 127, the largest positive byte, because decompressBytes
				// reads counts as signed bytes.
				if (runEnd > pos + 0x7f) {
					cheatCount = (byte) 0x7f;
					return;
				}
				cheatCount = (byte) (runEnd - pos);
				return;
			}
		}
		// pos has passed the last run found. One rescan from pos puts runEnd at or after pos, so
		// the retry returns directly.
		findRun(data, pos);
		encodeRun(data, pos, isRun);
	}

	// output: 4-byte length, then repeated (literal count, literals, run length, run value)
	static byte[] compressBytes(byte[] data) {
		int length = data.length;
		// Worst case is all literals: four header bytes, then for every 127 literals one count
		// byte and a two-byte empty run.
		byte[] output = new byte[length + 4 + 3 * (length / 127 + 1)];
		int pos = 0;
		int index = 0;

		output[pos++] = (byte) ((length & -16777216) >> 24);
		output[pos++] = (byte) ((length & 0xff0000) >> 16);
		output[pos++] = (byte) ((length & 65280) >> 8);
		output[pos++] = (byte) (length & 255);
		// Example: {5,5,5,7} becomes 0,0,0,4 | 0 | 3,5 | 1,7 | 0,0. The final 0,0 is an empty run.
		findRun(data, 0);
		while (index < length) {
			encodeRun(data, index, false);
			output[pos++] = cheatCount;
			System.arraycopy(data,index,output,pos,cheatCount);
			pos += cheatCount;
			index += cheatCount;

			encodeRun(data, index, true);
			output[pos++] = cheatFlags;
			output[pos++] = cheatLevel;
			index += cheatFlags;
		}

		byte[] trimmed = new byte[pos];
		System.arraycopy(output, 0, trimmed, 0, pos);
		return trimmed;
	}

	static byte[] decompressBytes(byte[] data) {
		int length = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | (data[3] & 0xff) << 0;
		int index = 4;
		int pos = 0;
		byte[] output = new byte[length];

		// Each pass consumes a literal count, the literals, then a run count and value. The data
		// must end on a complete group.
		while (index < data.length) {
			byte count = data[index++];
			byte value;

			System.arraycopy(data,index,output,pos,count);
			index += count;
			pos += count;
			count = data[index++];
			value = data[index++];
			for (int i = 0; i < count; i++) {
				output[pos++] = value;
			}
		}
		return output;
	}

	private static void drawMenuTitle() {
		showPanel(0,0);
		// The wrapped text is kept until resetGame2 clears it.
		if (cheatList == null) {
			cheatList = Game.wrapText(Game.texts[0x37],224);
		}
		// Each line takes seven pixels, plus 20 of margin, centred in 208. Four lines give a
		// height of 48 and a top of 80.
		int height = cheatList.size() * 7 + 20;
		Game.drawPanel((208 - height) / 2, height, 0xf000);
		drawListSmall((208 - height) / 2 + 10, cheatList, 1);
	}

	private static void resetGame2() {
		// The reset runs only for key state 32768 with action 8, 14 or 15.
		if(keyState == 32768) {
			switch (actionCode) {
				case 8:
				case 14:
				case 15:
						frameDelay = 100;
						cheatList = null;
						System.gc();
						runAction(2);
						Game.resume();
					break;
			}
		}
	}

}
