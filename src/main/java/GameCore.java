/*
 * Static game logic shared with GameCanvas, whose per-team arrays indexed [team][field][slot] (50
 * slots each for units and buildings) are read and written throughout. The computer player works
 * in stages: resetMap sizes a grid of 8x8-cell chunks, updateCellStats fills its seven influence
 * layers from terrain, units and buildings, buildCandidates ranks up to ten possible actions, and
 * executeCandidates funds them and issues orders. The rest drives the screens GameCanvas
 * dispatches to: animated menus stepped by updateTransition and handleMenuInput, the briefing box,
 * minimap and group screen, and the per-frame unit, building and tower state machines run by
 * updateUnits. Campaign files, the RMS save record and the online campaign pages all arrive as
 * byte streams that are parsed here.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCore
{
	// === AI MAP SCORING ===
	static byte difficulty, chunkCount = 0;
	static long pollDelay = 3000L;
	static boolean updating = false;
	/**
	 * Rows are picked by applyInfluence (row 0 for team 1 workers, row 5 for team 0 workers) and
	 * by addStructureInfluence (team * 5 + tier); columns are picked by difficulty 0 to 2. Each
	 * entry is a percentage multiplier, and the char literal 'd' has the value 100, 'n' 110 and
	 * 'x' 120.
	 */
	static char[][] influenceWeights = { { 'd', 'd', 'd' }, { 'd', 'd', 'd' }, { 'd', 'd', 90 }, { 'd', 'd', 'n' }, { 'd', 'd', 'd' }, { 'd', 'd', 'n' }, { 'd', 'd', 130 }, { 'd', 'd', 'x' }, { 'd', 'd', 'x' }, { 'd', 'd', 140 }, { 'd', 'd', 'd' }, { 'd', 'd', 'd' }, { 'd', 'd', 'd' }, { 'd', 'd', 'd' }, { 'd', 'd', 'd' }, { 'd', 'd', 'd' }, { 'd', 'd', 'd' }, { 'd', 'd', 'd' }, { 'd', 'd', 'd' }, { 250, 250, 250 } };
	/**
	 * Only row 4 is read, by estimateCellValue, as the per-difficulty multiplier for chunk attack
	 * scores; 'd' again stands for the value 100.
	 */
	static char[][] scoreWeights = { { 200, 200, 170 }, { 150, 180, 220 }, { 150, 220, 130 }, { 230, 150, 130 }, { 'd', 80, 200 }, { 180, 250, 200 } };
	/**
	 * 128 signed entries read from the mat.bin resource by loadResources; lookupScaled mirrors
	 * them for negative indexes.
	 */
	static byte[] lookupTable;
	/**
	 * Indexed [first chunk coordinate][second chunk coordinate][layer]. Layer 0 sums terrain piece
	 * values, 1 and 5 hold team 1 attack, 2 team 1 worker and structure strength, 3 and 6 team 0
	 * attack, and 4 team 0 worker and structure strength. Null until resetMap runs.
	 */
	static int[][][] cellStats;
	/**
	 * Candidate objects kept in descending score order and never longer than ten; buildCandidates
	 * fills it and executeCandidates consumes it.
	 */
	static Vector candidateList = new Vector();
	/**
	 * Emptied together with candidateList whenever resetMap runs.
	 */
	static Vector pendingEvents = new Vector();
	/**
	 * Percentage that grows with the square of how far team 0 out-mines team 1; 100 means equal
	 * mining. Set by updateCellStats and multiplied into the threat term of estimateCellValue.
	 */
	static int miningRatio = 100;

	// === PERSISTENCE (RMS) ===
	static RecordStore store = null;
	/**
	 * Name of the single RMS record store that holds the save; openRecordStore creates it on first
	 * use.
	 */
	static String storeName = "yerssave";

	// === MENUS ===
	static String[] mainMenuItems;
	/**
	 * Tile indexes into the images[5] sprite sheet, which drawMenuItem cuts into 40x40 tiles five
	 * per row, so icon 7 is column 2, row 1. There is one entry per menu row, including the title
	 * row of sub-menus.
	 */
	public static final int[] mainMenuIcons = { 0, 1, 2, 3, 4 };
	static String[] playMenuItems;
	public static final int[] playMenuIcons = { 1, 10, 9, 11 };
	static String[] scoresMenuItems;
	public static final int[] scoresMenuIcons = { 2 };
	static String[] optionsMenuItems;
	/**
	 * drawMenuItem draws a slider only when a row has both an icon and a setting index, so on the
	 * options screen every row except the title gets one.
	 */
	public static final int[] optionsMenuIcons = { 3, 5, 6, 7, 8 };
	static String[] helpMenuItems;
	public static final int[] helpMenuIcons = { 2 };
	/**
	 * itemCount, currentItems and currentIcons describe whichever menu is on screen; every enter
	 * or show method sets all three together.
	 */
	static int itemCount;
	static String[] currentItems;
	static int[] currentIcons;
	/**
	 * Top y of the focused row, saved while rows collapse (transition types 4 and 5) so that types
	 * 6 and 7 can slide that row between here and the title position 34.
	 */
	static int focusedItemTop;
	/**
	 * Slider positions of options rows 1 to 4 (setting = row - 1). Entry 1 is copied into
	 * GameCanvas.aiLevel, and a change to entry 2 calls applyKeyTiming.
	 */
	static int[] settingValues = new int[] { 1, 1, 1, 0 };
	/**
	 * Number of positions per slider. A value must stay in 0 to max - 1, so the last setting only
	 * toggles between 0 and 1.
	 */
	static int[] settingMaxValues = new int[] { 4, 4, 4, 2 };
	/**
	 * screenState is 0 while loading, 1 main menu, 2 options, 3 help, 4 scores and 5 play.
	 * pendingScreen names the sub-screen to show once the collapse finishes. transitionTimer
	 * counts frames down from 4 (8 at startup), and transitionType selects the animation that
	 * drawMenu renders and updateTransition chains.
	 */
	static int screenState, pendingScreen, transitionTimer, transitionType;
	/**
	 * Index of the highlighted menu row. It starts at 1 because row 0 is the title on sub-menus
	 * and the continue item on the main menu.
	 */
	static int focusIndex = 1;
	static int prevFocusIndex = 1;
	/**
	 * Loaded as raw texts, then replaced by splitHelpPages with pre-wrapped pages of at most 15
	 * lines.
	 */
	static String[] helpPages;
	static int helpPage;
	/**
	 * Off-screen image that gathers the typewriter text one glyph per frame; textColumn and
	 * textRow are the pen position inside it in pixels.
	 */
	static Image textImage;
	static Graphics textGraphics;
	static int textX, textY, textWidth, textHeight;
	static String textString;
	static int textLength;
	static int textIndex;
	static int textColumn;
	static int textRow;
	static int textBackground;

	// === CAMPAIGN ENGINE ===
	static byte scriptEventCount;
	/**
	 * Runners for the current campaign, capped at 30 by loadCampaign; scriptEventCount is how many
	 * are filled.
	 */
	static EventRunner[] scriptEvents;
	/**
	 * Reentrancy guard so runScriptEvents cannot start again while an event is firing.
	 */
	static boolean runningScriptEvents = false;

	// === BRIEFING BOX ===
	static int briefingState, briefingX, briefingY, briefingWidth, briefingHeight, briefingAnimHeight, briefingScroll, briefingMaxScroll;
	/**
	 * Wrapped lines of the briefing text, drawn 9 pixels apart.
	 */
	static Vector briefingLines = null;
	/**
	 * GameCanvas action to resume when the briefing is dismissed with key 15. briefingNextAction
	 * is the action closeBriefing actually runs once the close animation ends.
	 */
	static int briefingReturnAction;
	static int briefingNextAction;

	// === MINIMAP ===
	static Image mapImage;
	/**
	 * Graphics of mapImage. plotMinimap draws into it and returns without drawing while it is
	 * null.
	 */
	static Graphics mapGraphics;
	/**
	 * 0 draws the plain minimap. 1 overlays per-chunk bars of the AI layers and also shows enemies
	 * whatever getCellBits returns.
	 */
	static byte minimapMode = 0;

	/**
	 * Language strings loaded by loadResources; indexes 37 to 44 and 54 are used here for score
	 * labels, the help hint and the briefing title.
	 */
	static String[] localStrings;
	/**
	 * True only while loadImage or loadCountedImage is creating an image.
	 */
	static boolean loadingImage = false;
	/**
	 * Event messages: 0 to 4 for finished buildings of kinds 3 to 7, 5 for a repaired building, 6
	 * for a repaired unit, 7 to 9 for trained units of kinds 0 to 2, and 10 for finished research.
	 */
	static String[] eventStrings;

	// === GRAPHICS ===
	static Image[] images = new Image[55];
	/**
	 * Lightning colours: drawLightning and drawMenuLightning draw one bolt per entry, and
	 * drawRingBuilding picks one per frame.
	 */
	public static final int[] sparkColors = new int[] { 0xFFFFFF, 0x8080FF, 0x80C0FF };
	/**
	 * Four points of (x, y, z) in pixels, copied into orbitPoints and rotated on every
	 * updateOrbits call.
	 */
	public static final int[] orbitBase = new int[] { 0, -20, 0, -12, 12, -12, 12, 12, -12, 0, 12, 20 };
	/**
	 * Rotated copies of orbitBase; orbitOrder lists the four point indexes sorted by ascending z.
	 */
	public static final int[] orbitPoints = new int[12];
	/**
	 * Rotation angles about x, y and z, advanced by 1, 2 and 3 per updateOrbits call, in the units
	 * GameCanvas.sine and cosine take.
	 */
	public static final int[] orbitAngles = new int[] { 0, 0, 0 };
	public static final int[] orbitOrder = new int[4];
	/**
	 * Per-frame scratch. drawArcBuilding stores each arc's offset and radius so the front halves
	 * reuse the shape of the back halves, and drawRingBuilding stores satellite offsets the same
	 * way.
	 */
	static int[] arcOffsets = new int[4];
	static int[] arcRadii = new int[4];
	static int[] satelliteX = new int[4];
	static int[] satelliteY = new int[4];

	// === GROUP SCREEN ===
	static int selectedGroup = 0;
	/**
	 * The group screen shows the minimap inside a 130x140 window at x 46. centerX and centerY hold
	 * the average world position of the selected group, and mapOffsetX/Y the translation that puts
	 * that point in the middle of the window.
	 */
	static int mapClipX = 46, mapClipY = 0, mapClipWidth = 130, mapClipHeight = 140, centerX = 0, centerY = 0, mapOffsetX = 0, mapOffsetY = 0;

	// === ONLINE CAMPAIGNS ===
	static Vector listTypes, listIds, listNames, listCounts;
	/**
	 * At most one connection is open at a time; openUrl closes the previous one first and fills
	 * httpStream on success.
	 */
	static HttpConnection httpConnection;
	static InputStream httpStream;
	/**
	 * Fields of the last campaign info reply; parseCampaignInfo resets them before each parse.
	 */
	static String mapType, mapSize, mapInstructions;
	static int highScore;
	static String recorderName;
	static String mapAuthor;
	static int downloads;
	/**
	 * Id and list row of the campaign picked on the list page, read by showCampaignInfo and
	 * downloadCampaign.
	 */
	static int selectedMapId, selectedListIndex;
	static String requestUrl;
	/**
	 * pageState 0 opens the box, 1 waits for input, and 2 closes it and then runs pendingAction.
	 * pageMode 0 is name entry, 1 the list, 2 info, 4 highscore and 5 a message; returnPageMode is
	 * the mode a message page returns to.
	 */
	static int pageState, pageMode, pendingAction, returnPageMode;
	static String pageTitle;
	/**
	 * Geometry and opening animation of the online page box, laid out like the briefing box.
	 */
	static int boxX, boxY, boxWidth, boxHeight, boxAnimHeight, scrollPosition, maxScroll;
	/**
	 * Nickname being typed with multi-tap; lastKeyTime and lastKey decide whether a key press
	 * cycles the last letter.
	 */
	static String typedName = "";
	static long lastKeyTime = 0;
	static int lastKey = -1;
	/**
	 * listCount mirrors listTypes.size(); listSelection is the highlighted row.
	 */
	static int listCount, listSelection = 0;
	/**
	 * Wrapped lines of the info or message page.
	 */
	static Vector textLines;
	/**
	 * Pixels scrolled off the top of the campaign list, adjusted so the selected row stays inside
	 * the box.
	 */
	static int listTopOffset = 0;

	/**
	 * Prepares the AI grid for a new map: mapSize cells per side are split into chunks of 8, so a
	 * 64-cell map gives 8x8 chunks of seven layers each. Also clears both candidate lists and
	 * stores the difficulty that selects the weight columns.
	 */
	static void resetMap(int difficultyLevel)
	{
		candidateList.removeAllElements();
		pendingEvents.removeAllElements();
		difficulty = (byte) difficultyLevel;

		// The byte cast limits maps to 127 chunks per side; for a map size that is not a multiple
		// of 8, the last partial chunk is left out.
		chunkCount = (byte) (GameCanvas.mapSize / 8);

		// The old grid is released and collected before the new one is allocated, so both never
		// have to fit in memory at the same time.
		cellStats = null;
		System.gc();
		cellStats = new int[chunkCount][chunkCount][7];
	}

	private static void setDifficultyLevel(int level)
	{
		// Only changes GameCanvas.aiLevel, which estimateCellValue reads; the difficulty column of
		// the weight tables is set separately by resetMap.
		GameCanvas.aiLevel = level;
	}

	private static void clearCellCounters()
	{
		// Zeros all seven layers of every chunk before updateCellStats rebuilds them.
		for (byte cx = 0; cx < chunkCount; cx++)
			for (byte cy = 0; cy < chunkCount; cy++)
			{
				cellStats[cx][cy][0] = 0;
				cellStats[cx][cy][1] = 0;
				cellStats[cx][cy][5] = 0;
				cellStats[cx][cy][6] = 0;
				cellStats[cx][cy][2] = 0;
				cellStats[cx][cy][3] = 0;
				cellStats[cx][cy][4] = 0;
			}
	}

	// Adds half the amount to the cell and to each of its neighbours (the cell itself gets it twice)
	private static void addCellValue(int cellX, int cellY, int amount, int layer)
	{
		// A centre outside the grid adds nothing at all. For a centre inside the grid, neighbours
		// outside it are skipped, so edge chunks spread less.
		if (cellX < 0 || cellX >= chunkCount || cellY < 0 || cellY >= chunkCount) return;

		// The shift rounds toward negative infinity: 7 gives 3 to each of the nine cells (6 to the
		// centre in total), while -7 gives -4 to each.
		int half = amount >> 1;
		cellStats[cellX][cellY][layer] += half;
		for (int dx = -1; dx <= 1; dx++)
			for (int dy = -1; dy <= 1; dy++)
			{
				if (cellX + dx < 0 || cellY + dy < 0 || cellX + dx >= chunkCount || cellY + dy >= chunkCount) continue;
				cellStats[cellX + dx][cellY + dy][layer] += half;
			}
	}

	static void updateCellStats()
	{
		try
		{
			// Rebuilds every layer from scratch on each call; does nothing before resetMap has
			// allocated the grid.
			if (cellStats == null) return;
			clearCellCounters();

			for (int row = 0; row < GameCanvas.mapSize; row++)
				for (int col = 0; col < GameCanvas.mapSize; col++)
				{
					// Cells whose low two state bits are 2 or 3 add their piece value to layer 0
					// of their chunk (col >> 3, row >> 3).
					if ((GameCanvas.cellStates[row][col] & 3) > 1) addCellValue(col >> 3, row >> 3, GameCanvas.getPieceCell(row, col), 0);
				}

			for (int team = 0; team < 2; team++)
			{
				for (int slot = 0; slot < 50; slot++)
				{
					// Field 8 equal to -1 marks an empty slot.
					if (GameCanvas.unitInfo[team][8][slot] == -1) continue;
					// World x >> 5 and y >> 4 give half-cell units; their difference and sum,
					// halved, give the two cell coordinates, and >> 3 turns cells into chunks.
					// Example: x 640, y 32 gives 20 and 2, so (20 - 2) >> 1 = 9 and (20 + 2) >> 1
					// = 11, which both fall in chunk 1.
					addUnitInfluence(slot, team, (GameCanvas.unitData[team][0][slot] >> 5) - (GameCanvas.unitData[team][1][slot] >> 4) >> 1 >> 3, (GameCanvas.unitData[team][0][slot] >> 5) + (GameCanvas.unitData[team][1][slot] >> 4) >> 1 >> 3);
				}
				for (int slot = 0; slot < 50; slot++)
				{
					if (GameCanvas.buildingInfo[team][8][slot] == -1) continue;
					// Buildings use the same world-to-chunk conversion and always add (sign 1).
					addStructureInfluence(slot, team, (GameCanvas.buildingData[team][0][slot] >> 5) - (GameCanvas.buildingData[team][1][slot] >> 4) >> 1 >> 3, (GameCanvas.buildingData[team][0][slot] >> 5) + (GameCanvas.buildingData[team][1][slot] >> 4) >> 1 >> 3, 1);
				}
			}

			// Both counts get 1 added so a team with nothing mined cannot cause a division by
			// zero. Example: team 0 mined 99 and team 1 mined 49, giving 100 * 100 / 50 = 200,
			// which squared and rescaled is 400; equal mining stays at 100.
			miningRatio = 100 * (GameCanvas.goldMined[0] + 1) / (GameCanvas.goldMined[1] + 1);
			miningRatio = miningRatio * miningRatio / 100;
		} catch (Exception e)
		{
			// Any exception abandons the rebuild, leaving the layers partly filled until the next
			// call.
			return;
		}
	}

	// Keeps the ten best candidates sorted by score, at most three of type 8 and of type 9
	private static void offerCandidate(int type, int cellX, int cellY, int extra, int score)
	{
		// Non-positive scores are never stored. Because the list stays sorted, the last type 8 or
		// type 9 entry found is the weakest of its type; when three of that type are already
		// present, a newcomer replaces it only by scoring strictly higher.
		try
		{
			if (score <= 0) return;

			if (type == 8)
			{
				int count = 0;
				int lastIndex = 0;
				for (int idx = 0; idx < candidateList.size(); idx++)
				{
					if (((Candidate) candidateList.elementAt(idx)).type == 8)
					{
						count++;
						lastIndex = idx;
					}
				}
				if (count > 2)
				{
					if (((Candidate) candidateList.elementAt(lastIndex)).score >= score) return;
					candidateList.removeElementAt(lastIndex);
				}
			} else if (type == 9)
			{
				int count = 0;
				int lastIndex = 0;
				for (int idx = 0; idx < candidateList.size(); idx++)
				{
					if (((Candidate) candidateList.elementAt(idx)).type == 9)
					{
						count++;
						lastIndex = idx;
					}
				}
				if (count > 2)
				{
					if (((Candidate) candidateList.elementAt(lastIndex)).score >= score) return;
					candidateList.removeElementAt(lastIndex);
				}
			}
			// Inserts before the first entry with a lower score, so equal scores keep arrival
			// order; if the list is already full and no entry scores lower, the candidate is
			// dropped. Example: with scores 90, 50, 50, a new 50 lands fourth.
			for (int idx = 0; idx < candidateList.size(); idx++)
			{
				if (score > ((Candidate) candidateList.elementAt(idx)).score)
				{
					candidateList.insertElementAt(new Candidate(type, cellX, cellY, extra, score), idx);
					// Each insertion can push only one element past the cap, so removing index 10
					// restores the limit.
					if (candidateList.size() > 10) candidateList.removeElementAt(10);
					return;
				}
			}
			if (candidateList.size() < 10) candidateList.addElement(new Candidate(type, cellX, cellY, extra, score));
		} catch (Exception e)
		{
			return;
		}
	}

	static void buildCandidates()
	{
		// Candidate types 0 to 7 are one-off choices (train a worker, train one of two unit kinds,
		// or build one of five building types), 10 to 12 are per-slot repair and construction
		// jobs, 8 is an attack on a chunk and 9 a research topic. updating stays true while the
		// list is rebuilt.
		updating = true;

		candidateList.removeAllElements();

		// Each scorer offers at most one candidate, with -1 placed in the position and slot fields
		// it does not use.
		offerCandidate(3, -1, -1, -1, scoreHeadquarters());
		offerCandidate(4, -1, -1, -1, scoreLab());
		offerCandidate(5, -1, -1, -1, scoreFactory());
		offerCandidate(6, -1, -1, -1, scoreDepot());
		offerCandidate(7, -1, -1, -1, scoreTower());
		offerCandidate(0, -1, -1, -1, scoreTrainWorker());
		offerCandidate(1, -1, -1, -1, scoreTrainUnit1());
		offerCandidate(2, -1, -1, -1, scoreTrainUnit2());

		// Every occupied team 1 unit slot is offered, but scoreUnitRepair returns 0 for units
		// without the alive bit, and offerCandidate rejects those.
		for (int slot = 0; slot < 50; slot++)
		{
			if (GameCanvas.unitInfo[1][8][slot] == -1) continue;
			offerCandidate(10, -1, -1, slot, scoreUnitRepair(slot));
		}

		for (int slot = 0; slot < 50; slot++)
		{
			if (GameCanvas.buildingInfo[1][8][slot] == -1) continue;
			offerCandidate(11, -1, -1, slot, scoreBuildingRepair(slot));
		}

		for (int slot = 0; slot < 50; slot++)
		{
			if (GameCanvas.buildingInfo[1][8][slot] == -1) continue;
			offerCandidate(12, -1, -1, slot, scoreConstruction(slot));
		}

		for (int row = 0; row < chunkCount; row++)
			for (int col = 0; col < chunkCount; col++)
			{
				try
				{
					// extra is the force an attack on this chunk needs: a quarter of team 0's
					// attack layer plus 10, so a layer 3 value of 40 needs 20. An exception for
					// one chunk only skips that chunk.
					offerCandidate(8, row, col, (cellStats[row][col][3] / 4) + 10, estimateCellValue(row, col));
				} catch (Exception e)
				{
				}
			}

		// Research topics 0 to 7; scoreResearch filters out finished, running and currently
		// impossible ones.
		for (int idx = 0; idx < 8; idx++)
			offerCandidate(9, -1, -1, idx, scoreResearch(idx));

		for (int idx = 0; idx < candidateList.size(); idx++)
		{
		}

		updating = false;
	}

	/**
	 * Decides which candidates can be afforded and records each approval as a non-empty options
	 * vector; executeCandidates skips any candidate whose vector is empty. It has to run after
	 * buildCandidates, because it also rewrites some attack scores.
	 */
	private static void computeCandidateScores()
	{
		int assignedForce = 0, armyForce = 0, scoreSum = 0, attackScoreSum = 0;
		GameCanvas.reservedForce = 0;
		// armyForce sums each team 1 combat unit's attack scaled by its remaining share of hit
		// points; workers (kind 0) are left out. Example: attack 10 at 30 of 60 hit points adds 5.
		for (int slot = 0; slot < 50; slot++)
		{
			if (GameCanvas.unitInfo[1][8][slot] == -1 || GameCanvas.unitInfo[1][0][slot] == 0) continue;
			armyForce += GameCanvas.unitData[1][2][slot] * GameCanvas.attackDamage[GameCanvas.unitInfo[1][0][slot]][1] / GameCanvas.maxHitPoints[GameCanvas.unitInfo[1][0][slot]];
		}
		for (int idx = 0; idx < candidateList.size(); idx++)
		{
			Candidate cand;
			switch ((cand = (Candidate) candidateList.elementAt(idx)).type)
			{
				case 8:
					// Attacks are funded in list order, highest score first, while their required
					// force still fits. One that does not fit drops to score 50, and its need is
					// added to reservedForce, which raises scoreFactory on the next round.
					if (cand.extra > armyForce - assignedForce)
					{
						cand.score = 50;
						GameCanvas.reservedForce += cand.extra;
					} else assignedForce += cand.extra;
					break;
			}
			// Score totals used as denominators below. scoreSum is positive whenever a non-attack
			// candidate exists, since every stored score is positive.
			if (cand.type != 8) scoreSum += cand.score;
			else attackScoreSum += cand.score;
		}

		Vector options = new Vector();

		for (int idx = 0; idx < candidateList.size(); idx++)
		{
			Candidate cand;
			cand = (Candidate) candidateList.elementAt(idx);
			cand.options = new Vector();
			switch (cand.type)
			{
				case 10:
				case 11:
				case 12:
					cand.options.addElement(new Boolean(true));
					break;
				case 0:
					// A worker is approved whenever the whole treasury covers its cost.
					if (GameCanvas.gold[1] >= GameCanvas.buildCosts[cand.type]) cand.options.addElement(new Boolean(true));
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					// Other builds get a share of the gold proportional to their score. Example: a
					// score of 100 out of a total 400 with 300 gold gives 75, so only a cost of 75
					// or less is approved.
					if (cand.score * GameCanvas.gold[1] / scoreSum >= GameCanvas.buildCosts[cand.type]) cand.options.addElement(new Boolean(true));
					break;
				case 8:
					// An attack is approved when its score share of the army covers its need. The
					// option then holds the force allotted, which executeCandidates uses as the
					// threshold for picking units.
					if (attackScoreSum != 0 && cand.score * armyForce / attackScoreSum >= cand.extra)
					{
						cand.options.addElement(new Integer(cand.score * armyForce / attackScoreSum));
						options.addElement(cand);
					}
					break;
				case 9:
					int research = cand.extra;
					// Research cost is looked up at the topic's current level for team 1.
					if (cand.score * GameCanvas.gold[1] / scoreSum >= GameCanvas.researchCosts[research][GameCanvas.researchLevels[research][1]]) cand.options.addElement(new Boolean(true));
					break;
			}
		}
	}

	// The site is packed as (cellX << 8 | cellY)
	private static void orderNewBuilding(int site, int buildingType)
	{
		// -1 from a site picker means no free area was found. The low byte is isolated by clearing
		// the high one with site ^ (site >> 8 << 8); for example 0x0A05 gives 10 and 5.
		if (site == -1) return;
		int unit;
		byte cellX = (byte) (site >> 8);
		byte cellY = (byte) (site ^ site >> 8 << 8);
		// If no team 1 worker is idle, moving or harvesting, the order is dropped.
		if ((unit = findNearestWorker(cellX, cellY)) <= -1) return;
		// Order 8 sends the worker to the site's world position, (x + y) << 5 plus footprint << 5
		// and (x - y) << 4. Example: 10, 5 with footprint 2 gives 480 + 64 = 544 and 80;
		// updateUnit case 8 subtracts the same footprint offset before testing the area.
		GameCanvas.commandUnit(8, unit, 1, buildingType, (short) ((cellX + cellY << 5) + (GameCanvas.footprintSizes[buildingType] << 5)), (short) (cellX - cellY << 4), -1, -1);
	}

	private static void orderWorkerTask(int kind, int slot)
	{
		// kind is the worker order: 9 constructs a building, 10 repairs a building and 11 repairs
		// a unit. x and y are the target's cell coordinates and are only used to pick the closest
		// worker.
		int x = 0, y = 0;
		switch (kind)
		{
			case 9:
			case 10:
				x = (GameCanvas.buildingData[1][0][slot] >> 5) + (GameCanvas.buildingData[1][1][slot] >> 4) >> 1;
				y = (GameCanvas.buildingData[1][0][slot] >> 5) - (GameCanvas.buildingData[1][1][slot] >> 4) >> 1;
				break;
			case 11:
				x = (GameCanvas.unitData[1][0][slot] >> 5) + (GameCanvas.unitData[1][1][slot] >> 4) >> 1;
				y = (GameCanvas.unitData[1][0][slot] >> 5) - (GameCanvas.unitData[1][1][slot] >> 4) >> 1;
				break;
		}
		int unit;
		if ((unit = findNearestWorker(x, y)) <= -1) return;
		// The target slot is passed as the order's argument; in updateUnit, cases 9 to 11 read
		// their target slot from field 6.
		GameCanvas.commandUnit((byte) kind, unit, 1, slot, -1, -1, -1, -1);
	}

	static void executeCandidates()
	{
		// Runs after buildCandidates in each AI turn. computeCandidateScores approves candidates,
		// and each approved one then issues at most one order; a missing site, worker or idle
		// building just skips that candidate for this turn.
		updating = true;

		computeCandidateScores();
		for (int idx = 0; idx < candidateList.size(); idx++)
		{
			Candidate cand;
			if ((cand = (Candidate) candidateList.elementAt(idx)).options.size() == 0) continue;
			int building, target;
			switch (cand.type)
			{
				case 3:
					orderNewBuilding(pickHeadquartersSite(), 3);
					break;
				case 4:
					orderNewBuilding(pickLabSite(), 4);
					break;
				case 5:
					orderNewBuilding(pickFactorySite(), 5);
					break;
				// Candidate 7 builds kind 6 and candidate 6 builds kind 7, which is why scoreTower
				// counts kind 6 buildings and scoreDepot kind 7.
				case 7:
					orderNewBuilding(pickTowerSite(), 6);
					break;
				case 6:
					orderNewBuilding(pickDepotSite(), 7);
					break;
				case 8:
					// A random tile inside the target chunk. The chunk coordinates are swapped
					// here, the same way findBuildSite maps chunks to tiles.
					int targetX = cand.cellY * 8 + GameCanvas.randomInt(8);
					int targetY = cand.cellX * 8 + GameCanvas.randomInt(8);
					int sum = 0;
					Vector chosenUnits = new Vector();
					for (int slot = 0; slot < 50; slot++)
					{
						// Takes live, trained combat units (alive bit 1 of field 11) not already
						// in order 3, lowest slots first. Once their summed health-weighted attack
						// exceeds the allotted force, slot is set to 50 to end the loop.
						if (GameCanvas.unitInfo[1][8][slot] != -1 && GameCanvas.unitInfo[1][0][slot] != 0 && (GameCanvas.unitData[1][11][slot] & 1) != 0 && GameCanvas.unitInfo[1][5][slot] != 3)
						{
							chosenUnits.addElement(new Integer(slot));
							if ((sum += GameCanvas.unitData[1][2][slot] * GameCanvas.attackDamage[GameCanvas.unitInfo[1][0][slot]][1] / GameCanvas.maxHitPoints[GameCanvas.unitInfo[1][0][slot]]) > ((Integer) cand.options.elementAt(0)).intValue()) slot = 50;
						}
					}
					for (int k = 0; k < chosenUnits.size(); k++)
					{
						// Order 3 is the attack-move state of updateUnit, which engages targets
						// met along the way.
						GameCanvas.commandUnit(3, ((Integer) chosenUnits.elementAt(k)).intValue(), 1, -1, targetX + targetY << 5, targetX - targetY << 4, -1, -1);
					}
					break;
				case 0:
					// Workers come from the first idle, completed kind 3 building. placeUnit
					// reserves the new unit's slot at that building, and setBuildingMode starts
					// training one unit; updateBuilding sets the unit's alive bit when training
					// ends.
					if ((building = findIdleBuilding(3)) == -1) break;
					if ((target = GameCanvas.placeUnit(0, 1, GameCanvas.buildingData[1][0][building], GameCanvas.buildingData[1][1][building], false)) <= -1) break;
					GameCanvas.setBuildingMode(1, building, 1, target, 1);
					break;
				case 1:
					if ((building = findIdleBuilding(5)) == -1) break;
					if ((target = GameCanvas.placeUnit(1, 1, GameCanvas.buildingData[1][0][building], GameCanvas.buildingData[1][1][building], false)) <= -1) break;
					GameCanvas.setBuildingMode(1, building, 1, target, 1);
					break;
				case 2:
					if ((building = findIdleBuilding(5)) == -1) break;
					if ((target = GameCanvas.placeUnit(2, 1, GameCanvas.buildingData[1][0][building], GameCanvas.buildingData[1][1][building], false)) <= -1) break;
					GameCanvas.setBuildingMode(1, building, 1, target, 1);
					break;
				case 9:
					// Research runs on an idle building of the kind findResearchBuilding picks,
					// with the topic as its argument.
					if ((building = findResearchBuilding(cand.extra)) == -1) break;
					GameCanvas.setBuildingMode(2, building, 1, (byte) cand.extra, 0);
					break;
				case 10:
					// Candidate 10 (unit repair) maps to worker order 11, candidate 11 (building
					// repair) to order 10, and candidate 12 (construction) to order 9.
					orderWorkerTask(11, cand.extra);
					break;
				case 11:
					orderWorkerTask(10, cand.extra);
					break;
				case 12:
					orderWorkerTask(9, cand.extra);
					break;
			}
		}
		updating = false;
	}

	/**
	 * Pairs with removeUnitInfluence, which applies the same amounts negated.
	 */
	static void addUnitInfluence(int unitIndex, int team, int cellX, int cellY)
	{
		applyInfluence(unitIndex, team, cellX, cellY, 1);
	}

	static void removeUnitInfluence(int unitIndex, int team, int cellX, int cellY)
	{
		applyInfluence(unitIndex, team, cellX, cellY, -1);
	}

	private static void applyInfluence(int unitIndex, int team, int cellX, int cellY, int sign)
	{
		// Team 1 workers add weighted maximum hit points to layer 2, and team 0 workers add them
		// to layer 4. Combat kinds 1 and 2 add their attack to two layers: 5 and 1 for team 1, 6
		// and 3 for team 0. Other kinds add nothing. Example: a team 1 worker with 40 maximum hit
		// points at weight 100 adds 40 to its chunk and 20 to each neighbour.
		if (team == 1)
		{
			switch (GameCanvas.unitInfo[1][0][unitIndex])
			{
				case 0:
					addCellValue(cellX, cellY, sign * influenceWeights[0][difficulty] * GameCanvas.maxHitPoints[GameCanvas.unitInfo[team][0][unitIndex]] / 100, 2);
					break;
				case 1:
				case 2:
					int attack = GameCanvas.attackDamage[GameCanvas.unitInfo[team][0][unitIndex]][team];
					addCellValue(cellX, cellY, sign * attack, 5);
					addCellValue(cellX, cellY, sign * attack, 1);
					break;
			}
			return;
		}
		switch (GameCanvas.unitInfo[0][0][unitIndex])
		{
			case 0:
				addCellValue(cellX, cellY, sign * influenceWeights[5][difficulty] * GameCanvas.maxHitPoints[GameCanvas.unitInfo[team][0][unitIndex]] / 100, 4);
				return;
			case 1:
			case 2:
				int attack = GameCanvas.attackDamage[GameCanvas.unitInfo[team][0][unitIndex]][team];
				addCellValue(cellX, cellY, sign * attack, 6);
				addCellValue(cellX, cellY, sign * attack, 3);
				break;
		}
	}

	static void addStructureInfluence(int slot, int team, int cellX, int cellY, int sign)
	{
		// row selects weight rows 0 to 4 for team 0 and 5 to 9 for team 1, and tier picks the row
		// within that block by building kind. strength is maxHP / 100 rounded down before
		// weighting, so 150 hit points count as 1.
		int row = team * 5;
		int strength = sign * GameCanvas.maxHitPoints[GameCanvas.buildingInfo[team][0][slot]] / 100;
		int tier = 0;
		switch (GameCanvas.buildingInfo[team][0][slot])
		{
			case 3:
				tier = 1;
				break;
			case 4:
				tier = 2;
				break;
			case 5:
				tier = 3;
				break;
			// Towers also add their attack to the same attack layers that combat units use.
			case 6:
				tier = 2;
				if (team == 1) addCellValue(cellX, cellY, sign * GameCanvas.attackDamage[6][team], 5);
				else addCellValue(cellX, cellY, sign * GameCanvas.attackDamage[6][team], 6);
				addCellValue(cellX, cellY, sign * GameCanvas.attackDamage[6][team], (byte) (team == 0 ? 3 : 1));
				break;
			case 7:
				tier = 2;
				break;
		}
		// Example: a team 1 kind 5 building with 500 hit points uses row 8. At difficulty 2 the
		// weight is 'x' (120), so 5 * 120 = 600 goes to layer 2.
		addCellValue(cellX, cellY, strength * influenceWeights[tier + row][difficulty], (byte) (team == 0 ? 4 : 2));
	}

	// Odd-symmetric table lookup, clamped to +-127
	private static int lookupScaled(int factor, int offset, int scaleValue)
	{
		// index = factor * scaleValue + offset. Example: factor -1 and scaleValue 40 give index
		// -40 and return -lookupTable[40]; any index beyond 127 in either direction returns entry
		// 127 with the matching sign. An exception, such as a table not yet loaded, gives 0.
		try
		{
			int index;
			if ((index = factor * scaleValue + offset) < -127) return -lookupTable[127];
			else if (index < 0) return -lookupTable[-index];
			else if (index > 127) return lookupTable[127];
			return lookupTable[index];
		} catch (Exception e)
		{
			return 0;
		}
	}

	private static int scoreHeadquarters()
	{
		// Every building scorer returns 0 once team 1 holds 50 buildings, the slot limit. This one
		// also needs at least one completed kind 0 unit, and it falls as kind 6 buildings are
		// added: none gives 100, two give 100 * 28 / 90 = 31.
		if (GameCanvas.buildingCount[1] == 50) return 0;
		if (GameCanvas.completedByType[1][0] > 0) return 100 * (30 - GameCanvas.countByType[1][6]) / ((GameCanvas.countByType[1][6] + 1) * 30);
		return 0;
	}

	private static int scoreLab()
	{
		// Needs a completed kind 3 building and a completed kind 0 unit. The score falls from 100
		// with each kind 4 building and reaches 0 at four; one existing building gives 100 * 3 / 8
		// = 37.
		if (GameCanvas.buildingCount[1] == 50) return 0;
		if (GameCanvas.completedByType[1][3] == 0) return 0;
		if (GameCanvas.completedByType[1][0] > 0) return 100 * (4 - GameCanvas.countByType[1][4]) / ((GameCanvas.countByType[1][4] + 1) * 4);
		return 0;
	}

	private static int scoreFactory()
	{
		// Reserved attack force from computeCandidateScores raises this score. Example:
		// reservedForce 50 and one kind 5 building give 3 * 150 * 9 / 20 = 202; no building and no
		// reserve give 300.
		if (GameCanvas.buildingCount[1] == 50) return 0;
		if (GameCanvas.completedByType[1][3] == 0) return 0;
		if (GameCanvas.completedByType[1][0] > 0) return 3 * (GameCanvas.reservedForce + 100) * (10 - GameCanvas.countByType[1][5]) / ((GameCanvas.countByType[1][5] + 1) * 10);
		return 0;
	}

	private static int scoreTower()
	{
		// Tops out at 60 with no kind 6 building and shrinks in the same way as scoreHeadquarters.
		if (GameCanvas.buildingCount[1] == 50) return 0;
		if (GameCanvas.completedByType[1][3] > 0 && GameCanvas.completedByType[1][0] > 0) return 60 * (30 - GameCanvas.countByType[1][6]) / ((GameCanvas.countByType[1][6] + 1) * 30);
		return 0;
	}

	private static int scoreDepot()
	{
		// Each completed kind 7 building adds 3 supply (see updateUnit case 9), so spare supply is
		// estimated as 3 * count - used and scaled per used point. Example: 2 buildings and 9 used
		// give (6 - 9) * 256 / 10 = -76, which factor -1 turns into lookupTable[76]. With spare
		// supply the result is a negated table entry.
		if (GameCanvas.supplyCap[1] >= 50) return 0;
		if (GameCanvas.buildingCount[1] == 50) return 0;
		if (GameCanvas.completedByType[1][3] > 0 && GameCanvas.completedByType[1][0] > 0) return lookupScaled(-1, 0, (GameCanvas.countByType[1][7] * 3 - GameCanvas.supplyUsed[1]) * 256 / (GameCanvas.supplyUsed[1] + 1));
		return 0;
	}

	private static int scoreResearch(int research)
	{
		// Returns 0 at level 2, while the topic is already being researched (its bit in
		// researchingMask), or when no idle building can run it. Example: 10 completed kind 0
		// units at level 0 give 127 * 10 / 15 = 84, and the score is lookupTable[84] / 6.
		if (GameCanvas.researchLevels[research][1] >= 2) return 0;
		if ((GameCanvas.researchingMask[1] & 1 << research) != 0) return 0;
		if (GameCanvas.completedByType[1][3] == 0) return 0;
		if (findResearchBuilding(research) == -1) return 0;
		return lookupScaled(1, 0, 127 * GameCanvas.completedByType[1][0] / ((GameCanvas.researchLevels[research][1] + 1) * 15)) / 6;
	}

	private static int scoreTrainWorker()
	{
		// Needs free supply for one worker and a completed kind 3 building. 0 workers score 350,
		// 15 score 10, and 16 go negative, which offerCandidate rejects.
		if (GameCanvas.supplyCap[1] - GameCanvas.supplyUsed[1] < GameCanvas.supplyCosts[0]) return 0;
		if (GameCanvas.completedByType[1][3] == 0) return 0;
		if (GameCanvas.completedByType[1][3] > 0) return 350 - GameCanvas.countByType[1][0] * 340 / 15;
		return 0;
	}

	private static int scoreTrainUnit1()
	{
		// Checks gold and supply before scoring. The score runs from 100 with no kind 1 units down
		// to 0 at 20.
		if (GameCanvas.gold[1] < GameCanvas.buildCosts[1]) return 0;
		if (GameCanvas.supplyCap[1] - GameCanvas.supplyUsed[1] < GameCanvas.supplyCosts[1]) return 0;
		if (GameCanvas.completedByType[1][3] == 0) return 0;
		if (GameCanvas.completedByType[1][5] > 0) return 100 * (20 - GameCanvas.countByType[1][1]) / 20;
		return 0;
	}

	private static int scoreTrainUnit2()
	{
		// Unlike scoreTrainUnit1, this checks neither gold nor supply; computeCandidateScores
		// still requires the gold share to cover the cost. The score runs from 100 down to 0 at 15
		// units of kind 2.
		if (GameCanvas.completedByType[1][3] == 0) return 0;
		if (GameCanvas.completedByType[1][5] > 0) return 100 * (15 - GameCanvas.countByType[1][2]) / 15;
		return 0;
	}

	private static int scoreUnitRepair(int slot)
	{
		// Units not yet trained score 0; damaged units score 10 and healthy ones 5.
		if (GameCanvas.unitInfo[1][8][slot] == -1 || (GameCanvas.unitData[1][11][slot] & 1) == 0) return 0;
		if (GameCanvas.maxHitPoints[GameCanvas.unitInfo[1][0][slot]] - GameCanvas.unitData[1][2][slot] > 0) return 10;
		return 5;
	}

	private static int scoreBuildingRepair(int slot)
	{
		if (GameCanvas.buildingInfo[1][8][slot] == -1) return 0;
		// Buildings still under construction (progress below 127 with no job) are left to
		// scoreConstruction.
		if (GameCanvas.buildingInfo[1][3][slot] < 127 && GameCanvas.buildingInfo[1][4][slot] == 0) return 0;
		if (GameCanvas.maxHitPoints[GameCanvas.buildingInfo[1][0][slot]] - GameCanvas.buildingData[1][2][slot] > 0) return 10;
		return 0;
	}

	private static int scoreConstruction(int slot)
	{
		if (GameCanvas.buildingInfo[1][8][slot] == -1) return 0;
		// Grows as construction nears completion: progress 0 gives 1, 100 gives 4, and 126 gives
		// 127. Completed or busy buildings score 0.
		if (GameCanvas.buildingInfo[1][3][slot] < 127 && GameCanvas.buildingInfo[1][4][slot] == 0) return 127 / (127 - GameCanvas.buildingInfo[1][3][slot]);
		return 0;
	}

	private static int estimateCellValue(int cellX, int cellY)
	{
		// mult combines aiLevel with the difficulty weight. The first matching case wins: team 0
		// attack outweighing team 1's where team 1 is present, then team 0 presence (layer 4),
		// then team 0 attack (layer 3), then team 1 presence. A higher aiLevel divides by less.
		// Example: aiLevel 1 and difficulty 1 give mult 2 * 80 = 160, and a layer 4 value of 500
		// scores 160 * 500 / 5000 = 16.
		int mult = (GameCanvas.aiLevel + 1) * scoreWeights[4][difficulty];
		if (cellStats[cellX][cellY][6] > cellStats[cellX][cellY][1] && cellStats[cellX][cellY][2] > 0)
		{
			if (GameCanvas.aiLevel == 0) return miningRatio * mult * cellStats[cellX][cellY][6] * cellStats[cellX][cellY][2] / 10000000;
			else if (GameCanvas.aiLevel == 1) return miningRatio * mult * cellStats[cellX][cellY][6] * cellStats[cellX][cellY][2] / 5000000;
			else if (GameCanvas.aiLevel == 2) return miningRatio * mult * cellStats[cellX][cellY][6] * cellStats[cellX][cellY][2] / 1000000;
			else return miningRatio * mult * cellStats[cellX][cellY][6] * cellStats[cellX][cellY][2] / 200000;
		}
		if (cellStats[cellX][cellY][4] > 0)
		{
			if (GameCanvas.aiLevel == 0) return mult * cellStats[cellX][cellY][4] / 10000;
			else if (GameCanvas.aiLevel == 1) return mult * cellStats[cellX][cellY][4] / 5000;
			else if (GameCanvas.aiLevel == 2) return mult * cellStats[cellX][cellY][4] / 1000;
			else return 5 * mult * cellStats[cellX][cellY][4] / 2000;
		}
		if (cellStats[cellX][cellY][3] > 0)
		{
			if (GameCanvas.aiLevel == 0) return mult * cellStats[cellX][cellY][3] / 10000;
			else if (GameCanvas.aiLevel == 1) return mult * cellStats[cellX][cellY][3] / 5000;
			else if (GameCanvas.aiLevel == 2) return mult * cellStats[cellX][cellY][3] / 1000;
			else return mult * cellStats[cellX][cellY][3] / 2000;
		}
		if (cellStats[cellX][cellY][2] > 0) return miningRatio * mult * cellStats[cellX][cellY][2] / 1000000;
		// A chunk with no activity scores 0 to 4 at random, and offerCandidate rejects a 0.
		return GameCanvas.randomInt(5);
	}

	// Searches growing square rings around the chunk centre for a free area
	private static short findBuildSite(int cellX, int cellY, int radius)
	{
		// The chunk's centre tile is (cellY * 8 + 4, cellX * 8 + 4), with chunk indexes swapped.
		// Each ring tests the left and right columns, then the top and bottom rows, of a square
		// with half-width ring; ring 0 tests nothing because its loops are empty. The tested area
		// is radius + 2 cells wide and starts one cell up and left, leaving a margin around the
		// footprint. Returns the first hit packed with packPoint, or -1 after mapSize / 2 rings.
		int px = cellY * 8 + 4;
		int py = cellX * 8 + 4;
		for (int ring = 0; ring < GameCanvas.mapSize / 2; ring++)
		{
			for (int t = py - ring; t < py + ring; t++)
			{
				if (GameCanvas.isAreaFree(px - ring - 1, t - 1, radius + 2, radius + 2)) return packPoint(px - ring, t);
				if (GameCanvas.isAreaFree(px + ring - 1, t - 1, radius + 2, radius + 2)) return packPoint(px + ring, t);
			}
			for (int t = px - ring; t < px + ring; t++)
			{
				if (GameCanvas.isAreaFree(t - 1, py - ring - 1, radius + 2, radius + 2)) return packPoint(t, py - ring);
				if (GameCanvas.isAreaFree(t - 1, py + ring - 1, radius + 2, radius + 2)) return packPoint(t, py + ring);
			}
		}
		return -1;
	}

	private static short pickHeadquartersSite()
	{
		// Chooses the chunk with the most terrain value per unit of own presence, scaled by 256.
		// Example: layer 0 of 30 and layer 2 of 9 give 7680 / 10 = 768. The strict comparison
		// keeps the first chunk in row order on ties.
		int bestScore = -1;
		int bestRow = -1;
		int bestCol = -1;
		for (int row = 0; row < chunkCount; row++)
			for (int col = 0; col < chunkCount; col++)
				if ((cellStats[row][col][0] << 8) / (cellStats[row][col][2] + 1) > bestScore)
				{
					bestRow = row;
					bestCol = col;
					bestScore = (cellStats[row][col][0] << 8) / (cellStats[row][col][2] + 1);
				}
		return findBuildSite(bestRow, bestCol, GameCanvas.footprintSizes[3] + 1);
	}

	private static short pickLabSite()
	{
		// Prefers chunks where own presence and own attack are high compared with team 0 attack.
		// Each layer gets 1 added, so empty chunks still score 1.
		int bestScore = -1;
		int bestRow = -1;
		int bestCol = -1;
		for (int row = 0; row < chunkCount; row++)
			for (int col = 0; col < chunkCount; col++)
				if ((cellStats[row][col][2] + 1) * (cellStats[row][col][5] + 1) / (cellStats[row][col][6] + 1) > bestScore)
				{
					bestRow = row;
					bestCol = col;
					bestScore = (cellStats[row][col][2] + 1) * (cellStats[row][col][5] + 1) / (cellStats[row][col][6] + 1);
				}
		return findBuildSite(bestRow, bestCol, GameCanvas.footprintSizes[4] + 1);
	}

	private static short pickFactorySite()
	{
		// Same metric as pickLabSite; only the footprint passed to findBuildSite differs.
		int bestScore = -1;
		int bestRow = -1;
		int bestCol = -1;
		for (int row = 0; row < chunkCount; row++)
			for (int col = 0; col < chunkCount; col++)
				if ((cellStats[row][col][2] + 1) * (cellStats[row][col][5] + 1) / (cellStats[row][col][6] + 1) > bestScore)
				{
					bestRow = row;
					bestCol = col;
					bestScore = (cellStats[row][col][2] + 1) * (cellStats[row][col][5] + 1) / (cellStats[row][col][6] + 1);
				}
		return findBuildSite(bestRow, bestCol, GameCanvas.footprintSizes[5] + 1);
	}

	private static short pickDepotSite()
	{
		// Same metric again, with the kind 7 footprint that candidate 6 builds.
		int bestScore = -1;
		int bestRow = -1;
		int bestCol = -1;
		for (int row = 0; row < chunkCount; row++)
			for (int col = 0; col < chunkCount; col++)
				if ((cellStats[row][col][2] + 1) * (cellStats[row][col][5] + 1) / (cellStats[row][col][6] + 1) > bestScore)
				{
					bestRow = row;
					bestCol = col;
					bestScore = (cellStats[row][col][2] + 1) * (cellStats[row][col][5] + 1) / (cellStats[row][col][6] + 1);
				}
		return findBuildSite(bestRow, bestCol, GameCanvas.footprintSizes[7] + 1);
	}

	private static short pickTowerSite()
	{
		// Picks the chunk with the most own presence.
		int bestScore = -1;
		int bestRow = -1;
		int bestCol = -1;
		for (int row = 0; row < chunkCount; row++)
			for (int col = 0; col < chunkCount; col++)
				if (cellStats[row][col][2] + 1 > bestScore)
				{
					bestRow = row;
					bestCol = col;
					bestScore = cellStats[row][col][2] + 1;
				}
		return findBuildSite(bestRow, bestCol, GameCanvas.footprintSizes[6] + 1);
	}

	// Prefers idle workers, then the nearest one that is moving or harvesting
	private static int findNearestWorker(int cellX, int cellY)
	{
		// Converts the cell coordinates to world coordinates the same way orderNewBuilding does
		// and compares squared distances. Only kind 0 units count: order 0 means idle, and orders
		// 1 and 7 are the busy states accepted. Returns -1 when no such worker exists.
		long idleDist = Long.MAX_VALUE;
		int idleSlot = -1;
		long busyDist = Long.MAX_VALUE;
		int busySlot = -1;
		int px = cellX + cellY << 5;
		int py = cellX - cellY << 4;
		for (int slot = 0; slot < 50; slot++)
		{
			if (GameCanvas.unitInfo[1][8][slot] == -1 || GameCanvas.unitInfo[1][0][slot] != 0) continue;
			long dist = (GameCanvas.unitData[1][0][slot] - px) * (GameCanvas.unitData[1][0][slot] - px) + (GameCanvas.unitData[1][1][slot] - py) * (GameCanvas.unitData[1][1][slot] - py);
			if (GameCanvas.unitInfo[1][5][slot] == 0 && dist < idleDist)
			{
				idleSlot = slot;
				idleDist = dist;
			}
			if ((GameCanvas.unitInfo[1][5][slot] == 1 || GameCanvas.unitInfo[1][5][slot] == 7) && dist < busyDist)
			{
				busySlot = slot;
				busyDist = dist;
			}
		}
		if (idleSlot != -1) return idleSlot;
		return busySlot;
	}

	private static int findIdleBuilding(int kind)
	{
		// Returns the lowest team 1 slot holding a completed (progress 127) building of the given
		// kind with no job, or -1.
		for (int slot = 0; slot < 50; slot++)
		{
			if (GameCanvas.buildingInfo[1][8][slot] == -1 || GameCanvas.buildingInfo[1][0][slot] != kind || GameCanvas.buildingInfo[1][4][slot] != 0 || GameCanvas.buildingInfo[1][3][slot] != 127) continue;
			return slot;
		}
		return -1;
	}

	private static int findResearchBuilding(int research)
	{
		// Topics 0 to 2 are researched in kind 3 buildings, topics 3 and up in kind 4.
		int kind = 3;
		if (research >= 3) kind = 4;
		return findIdleBuilding(kind);
	}

	// === FILE ACCESS ===
	private static void openRecordStore()
	{
		// Creates the store if it does not exist. On failure store stays null, and the record
		// calls in loadGame and saveGame then fail inside their own catch blocks.
		try
		{
			store = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreException e)
		{
			return;
		}
	}

	private static int findFirstRecordId()
	{
		// Only one record is kept, so the first enumerated id is the save. Returns -1 for an empty
		// store and 0 if the enumeration throws.
		try
		{
			RecordEnumeration enumeration;
			(enumeration = store.enumerateRecords(null, null, false)).reset();
			int id = -1;
			if (enumeration.hasNextElement()) id = enumeration.nextRecordId();
			enumeration.destroy();
			return id;
		} catch (Exception e)
		{
			return 0;
		}
	}

	// === BINARY I/O ===
	static void readIntArray(DataInputStream stream, int[] values, int offset, int count) throws Exception
	{
		// Each value is four big-endian bytes, as DataInputStream defines them. Each read method
		// here must match its write counterpart in count and order for saved data to load back.
		for (int i = 0; i < count; i++) values[offset + i] = stream.readInt();
	}

	static void writeIntArray(DataOutputStream stream, int[] values, int offset, int count) throws Exception
	{
		for (int i = 0; i < count; i++) stream.writeInt(values[offset + i]);
	}

	private static void readShortArray(DataInputStream stream, short[] values, int offset, int count) throws Exception
	{
		for (int i = 0; i < count; i++) values[offset + i] = stream.readShort();
	}

	private static void writeShortArray(DataOutputStream stream, short[] values, int offset, int count) throws Exception
	{
		for (int i = 0; i < count; i++) stream.writeShort(values[offset + i]);
	}

	static void readFully(InputStream stream, byte[] buffer, int offset, int count) throws Exception
	{
		// InputStream.read may return fewer bytes than asked for, so this loops until count bytes
		// are in; reaching the end of the stream first throws EOFException.
		int total = 0;
		while (total < count)
		{
			int read = stream.read(buffer, offset + total, count - total);
			if (read < 0) throw new EOFException();
			total += read;
		}
	}

	static void writeBytes(DataOutputStream stream, byte[] buffer, int offset, int count) throws Exception
	{
		stream.write(buffer, offset, count);
	}

	private static void readStringArray(DataInputStream stream, String[] values, int offset, int count) throws Exception
	{
		for (int i = 0; i < count; i++) values[offset + i] = readUtfString(stream);
	}

	static void readIntMatrix(DataInputStream stream, int[][] values, int rows, int cols) throws Exception
	{
		for (int i = 0; i < rows; i++) readIntArray(stream, values[i], 0, cols);
	}

	static void writeIntMatrix(DataOutputStream stream, int[][] values, int rows, int cols) throws Exception
	{
		for (int i = 0; i < rows; i++) writeIntArray(stream, values[i], 0, cols);
	}

	static void readShortMatrix(DataInputStream stream, short[][] values, int rows, int cols) throws Exception
	{
		for (int i = 0; i < rows; i++) readShortArray(stream, values[i], 0, cols);
	}

	static void writeShortMatrix(DataOutputStream stream, short[][] values, int rows, int cols) throws Exception
	{
		for (int i = 0; i < rows; i++) writeShortArray(stream, values[i], 0, cols);
	}

	static void readByteMatrix(DataInputStream stream, byte[][] values, int rows, int cols) throws Exception
	{
		for (int i = 0; i < rows; i++) readFully(stream, values[i], 0, cols);
	}

	static void writeByteMatrix(DataOutputStream stream, byte[][] values, int rows, int cols) throws Exception
	{
		for (int i = 0; i < rows; i++) stream.write(values[i], 0, cols);
	}

	static void readShortCube(DataInputStream stream, short[][][] values, int count, int rows, int cols) throws Exception
	{
		for (int i = 0; i < count; i++) readShortMatrix(stream, values[i], rows, cols);
	}

	static void writeShortCube(DataOutputStream stream, short[][][] values, int count, int rows, int cols) throws Exception
	{
		for (int i = 0; i < count; i++) writeShortMatrix(stream, values[i], rows, cols);
	}

	static void readByteCube(DataInputStream stream, byte[][][] values, int count, int rows, int cols) throws Exception
	{
		for (int i = 0; i < count; i++) readByteMatrix(stream, values[i], rows, cols);
	}

	static void writeByteCube(DataOutputStream stream, byte[][][] values, int count, int rows, int cols) throws Exception
	{
		for (int i = 0; i < count; i++) writeByteMatrix(stream, values[i], rows, cols);
	}

	private static int[] readPrefixedIntArray(DataInputStream stream) throws Exception
	{
		// Layout is a four-byte length followed by that many ints; a negative length makes the
		// array allocation throw.
		int[] values = new int[stream.readInt()];
		readIntArray(stream, values, 0, values.length);
		return values;
	}

	private static void writePrefixedIntArray(DataOutputStream stream, int[] values) throws Exception
	{
		int length = values.length;
		stream.writeInt(length);
		writeIntArray(stream, values, 0, length);
	}

	static byte[] readPrefixedByteArray(DataInputStream stream) throws Exception
	{
		byte[] buffer = new byte[stream.readInt()];
		readFully(stream, buffer, 0, buffer.length);
		return buffer;
	}

	static void writePrefixedByteArray(DataOutputStream stream, byte[] buffer) throws Exception
	{
		int length = buffer.length;
		stream.writeInt(length);
		writeBytes(stream, buffer, 0, length);
	}

	private static String[] readPrefixedStringArray(DataInputStream stream) throws Exception
	{
		String[] values = new String[stream.readInt()];
		readStringArray(stream, values, 0, values.length);
		return values;
	}

	private static String readUtfString(DataInputStream stream) throws Exception
	{
		// Standard readUTF: a two-byte length followed by modified UTF-8 bytes.
		return stream.readUTF();
	}

	static boolean loadGame()
	{
		// Record layout after GameCanvas.decompressBytes: gameInProgress, the prefixed
		// missionScores array, the nickname, then the game state only when a game was in progress.
		if (store == null) openRecordStore();
		int recordId;
		if ((recordId = findFirstRecordId()) < 0) return false;
		try
		{
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameCanvas.decompressBytes(store.getRecord(recordId))));
			System.gc();
			GameCanvas.gameInProgress = stream.readBoolean();
			GameCanvas.missionScores = readPrefixedIntArray(stream);
			GameCanvas.nickname = stream.readUTF();
			// Scores and nickname are already restored when this returns false, so the menus can
			// still show them.
			if (!GameCanvas.gameInProgress) return false;
			GameCanvas.loadState(stream);
			return true;
		} catch (Exception e)
		{
			// A corrupt or unreadable record is treated as having no game to continue.
			GameCanvas.gameInProgress = false;
			return false;
		}
	}

	static void saveGame()
	{
		if (store == null) openRecordStore();
		int recordId = findFirstRecordId();
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			// A downloaded campaign (mission -1) is never saved as resumable.
			if (GameCanvas.campaignMode && GameCanvas.currentMission == -1) GameCanvas.gameInProgress = false;
			stream.writeBoolean(GameCanvas.gameInProgress);
			writePrefixedIntArray(stream, GameCanvas.missionScores);
			stream.writeUTF(GameCanvas.nickname);
			if (GameCanvas.gameInProgress) GameCanvas.saveState(stream);
			byte[] packed = GameCanvas.compressBytes(bytes.toByteArray());
			System.gc();
			int length = packed.length;
			// The record is added the first time and overwritten afterwards, so the store keeps a
			// single save.
			if (recordId < 0) store.addRecord(packed, 0, length);
			else store.setRecord(recordId, packed, 0, length);
		} catch (Exception e)
		{
		}
	}

	// Reads a string prefixed by its byte length and encoded in UTF-8 (up to three bytes per char)
	private static String readCustomUtf(DataInputStream stream) throws Exception
	{
		// The two-byte length counts bytes, not chars: i also advances past continuation bytes
		// while outCount counts decoded chars, so the string can be shorter than length. Bytes
		// 110xxxxx 10yyyyyy give the value xxxxxyyyyyy, a 1110 lead byte takes two more, and any
		// other byte passes through as a char unchanged.
		int length;
		char[] chars = new char[length = ((stream.read() & 0xff) << 8) + (stream.read() & 0xff)];
		int outCount = 0;
		for (int i = 0; i < length; i++)
		{
			int read;
			if (((read = stream.read()) & 0xe0) == 192)
			{
				read = ((read & 0x1f) << 6) + (stream.read() & 0x3f);
				i++;
			} else if ((read & 0xf0) == 224)
			{
				read = ((read & 0xf) << 12) + ((stream.read() & 0x3f) << 6) + (stream.read() & 0x3f);
				i += 2;
			}
			chars[outCount++] = (char) read;
		}

		return new String(chars, 0, outCount);
	}

	static void drawPanel(int top, int height, int color)
	{
		// The fill uses the colour halved, so a single-channel colour such as 0x008000 fills with
		// 0x004000 inside a brighter border. The clip is left set to the inside of the border, so
		// callers must reset it after drawing their content.
		GameCanvas.graphics.setColor(color / 2);
		GameCanvas.graphics.fillRect(22, top, 132, height);
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawRect(22, top, 132, height);
		GameCanvas.graphics.setClip(23, top + 1, 130, height - 2);
	}

	// === MENUS ===
	private static void setTransition(int screen, int timer, int type)
	{
		// Every menu animation lasts transitionTimer frames; updateTransition counts the timer
		// down and chains the next type.
		screenState = screen;
		transitionTimer = timer;
		transitionType = type;
	}

	private static int getMinFocus()
	{
		// On the main menu, row 0 (continue) can take focus only while a saved game is in
		// progress. On other screens row 0 is the title and never takes focus.
		if (screenState == 1)
		{
			if (GameCanvas.gameInProgress) return 0;
			else return 1;
		}
		return 1;
	}

	private static int getTitleItem()
	{
		// -1 because the main menu has no title row.
		if (screenState == 1) return -1;
		return 0;
	}

	private static void moveFocus(int index)
	{
		int minFocus;
		// Does nothing if no row can take focus. Focus wraps: with five rows and minimum 1, up
		// from 1 goes to 4 and down from 4 goes to 1.
		if ((minFocus = getMinFocus()) >= itemCount) return;
		if (index < minFocus) index = itemCount - 1;
		else if (index >= itemCount) index = minFocus;
		prevFocusIndex = focusIndex;
		focusIndex = index;
		// A real change starts the 4-frame animation that grows the new focus row and shrinks the
		// old one.
		if (focusIndex != prevFocusIndex)
		{
			transitionType = 1;
			transitionTimer = 4;
		}
	}

	static void enterMainMenu()
	{
		GameCanvas.clearScreen();
		// Type 2 slides everything in after the loading screen; returning from a sub-screen uses
		// type 4, which slides only the soft key.
		setTransition(1, 4, pendingScreen == 0 ? 2 : 4);
		itemCount = mainMenuItems.length;
		currentItems = mainMenuItems;
		currentIcons = mainMenuIcons;
		focusIndex = getMinFocus();
		// Focus goes back to the row that opened the previous sub-screen: row 2 for scores, 3 for
		// options and 4 for help. The play menu falls back to the minimum focus.
		if (pendingScreen == 4) focusIndex = 2;
		else if (pendingScreen == 2) focusIndex = 3;
		else if (pendingScreen == 3) focusIndex = 4;
		prevFocusIndex = focusIndex;
	}

	private static void enterPlayMenu()
	{
		// Only starts the type 5 collapse on the main menu; updateTransition opens the play menu
		// when the collapse ends. The scores and options entries below work the same way.
		setTransition(1, 4, 5);
		pendingScreen = 5;
	}

	static void showPlayMenu()
	{
		// Type 6 then slides the focused title row up to the top before type 8 grows the new rows.
		setTransition(5, 4, 6);
		GameCanvas.clearScreen();
		itemCount = playMenuItems.length;
		currentItems = playMenuItems;
		currentIcons = playMenuIcons;
		focusIndex = 1;
		prevFocusIndex = 1;
	}

	private static void enterScoresMenu()
	{
		setTransition(1, 4, 5);
		pendingScreen = 4;
	}

	private static void showScoresMenu()
	{
		setTransition(4, 4, 6);
		GameCanvas.clearScreen();
		itemCount = scoresMenuItems.length;
		currentItems = scoresMenuItems;
		currentIcons = scoresMenuIcons;
		focusIndex = 1;
		prevFocusIndex = 1;
	}

	private static void drawSeparator(int x, int y)
	{
		// Three lines centred on the 176-pixel width, each 10 pixels shorter per side and brighter
		// than the one before, which gives a fading rule.
		GameCanvas.graphics.setColor(0x005000);
		GameCanvas.graphics.drawLine(x + 5, y, 176 - x - 5, y);
		GameCanvas.graphics.setColor(0x007000);
		GameCanvas.graphics.drawLine(x + 15, y, 176 - x - 15, y);
		GameCanvas.graphics.setColor(0x00A000);
		GameCanvas.graphics.drawLine(x + 25, y, 176 - x - 25, y);
	}

	private static void drawScoreList(int top)
	{
		// Five mission labels with their scores (non-positive shown as 0), one every 15 pixels
		// with a rule below each, then the best score on the sixth row.
		int line = 0;
		top += 4;
		String[] labels = new String[] { localStrings[40], localStrings[41], localStrings[42], localStrings[43], localStrings[44] };
		for (line = 0; line < labels.length; line++)
		{
			GameCanvas.drawAligned(30, top + line * 15, new StringBuffer().append(labels[line]).append(":").toString(), 0, 1);
			GameCanvas.drawAligned(146, top + line * 15, new StringBuffer().append("").append(GameCanvas.missionScores[line] > 0 ? GameCanvas.missionScores[line] : 0).toString(), 2, 1);
			drawSeparator(30, top + 10 + line * 15);
		}
		GameCanvas.drawAligned(30, top + line * 15, new StringBuffer().append(localStrings[37]).append(":").toString(), 0, 1);
		GameCanvas.drawAligned(146, top + line * 15, new StringBuffer().append("").append(GameCanvas.bestScore).toString(), 2, 1);
	}

	private static void enterOptionsMenu()
	{
		setTransition(1, 4, 5);
		pendingScreen = 2;
	}

	private static void showOptionsMenu()
	{
		setTransition(2, 4, 6);
		GameCanvas.clearScreen();
		itemCount = optionsMenuItems.length;
		currentItems = optionsMenuItems;
		currentIcons = optionsMenuIcons;
		focusIndex = 1;
		prevFocusIndex = 1;
	}

	private static void returnToMainMenu()
	{
		// Leaving help frees its text image. pendingScreen records the screen being left so
		// enterMainMenu can refocus its row, and type 9 closes the content panel first.
		if (screenState == 3) releaseTextImage();
		pendingScreen = screenState;
		setTransition(screenState, 4, 9);
	}

	private static void adjustSetting(int idx, int delta)
	{
		int value;
		// Out-of-range values are ignored rather than clamped: with a max of 4, values stay 0 to
		// 3.
		if ((value = settingValues[idx] + delta) < 0) return;
		if (value >= settingMaxValues[idx]) return;
		settingValues[idx] = value;
		if (idx == 1)
		{
			setDifficultyLevel(value);
			return;
		}
		if (idx == 2)
		{
			GameCanvas.applyKeyTiming();
		}
	}

	private static void drawShadowLine(int x, int y, int dx, int dy)
	{
		// A black copy one pixel down and right sits under the green line.
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.drawLine(x + 1, y + 1, x + dx + 1, y + dy + 1);
		GameCanvas.graphics.setColor(0x00FF00);
		GameCanvas.graphics.drawLine(x, y, x + dx, y + dy);
	}

	private static void drawSliderMarker(int x, int y)
	{
		// Outline of an upward arrow with its tip at (x, y): two sloped lines, two vertical sides
		// and a base.
		drawShadowLine(x, y, -5, 5);
		drawShadowLine(x, y, 5, 5);
		drawShadowLine(x - 5, y + 5, 0, 5);
		drawShadowLine(x + 5, y + 5, 0, 5);
		drawShadowLine(x - 5, y + 10, 10, 0);
	}

	private static void drawMenuItem(String label, int icon, int top, int color, int height, int setting)
	{
		drawPanel(top, height, color);
		int textTop = top;
		// Plain rows centre their 12-pixel label vertically; slider rows put the label near the
		// top to leave room for the slider.
		if (setting < 0) textTop += (height - 12) / 2 + 1;
		else textTop += 2;
		// Labels are drawn only on rows at least 18 pixels high, centred in the space to the right
		// of the 40-pixel icon when there is one.
		if (height >= 18) GameCanvas.drawAligned(22 + (icon >= 0 ? 40 : 0) + (132 - (icon >= 0 ? 40 : 0)) / 2, textTop, label, 1, 0);
		// Tile (icon % 5, icon / 5) of the 40x40 grid in images[5].
		if (icon >= 0) GameCanvas.drawImageClipped(GameCanvas.graphics, images[5], 23, top + 1, icon % 5 * 40, icon / 5 * 40, 40, 40);
		if (setting >= 0 && icon >= 0)
		{
			int sliderY = textTop + 12 + 1;
			drawShadowLine(67, sliderY, 80, 0);
			int value = settingValues[setting];
			int steps = settingMaxValues[setting];
			for (int step = 0; step < steps; step++)
			{
				int stepX;
				// Positions are spread over 80 pixels from x 67; with 4 positions they fall at 67,
				// 93, 120 and 147.
				drawShadowLine(stepX = 67 + step * 80 / (steps - 1), sliderY, 0, 8);
				if (step == value) drawSliderMarker(stepX, sliderY + 8 + 1);
			}
		}
		// Resets the clip that drawPanel left set.
		GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
	}

	static void drawMenu()
	{
		// Renders one frame of the current menu from screenState and the running transition;
		// updateTransition advances the animation separately.
		GameCanvas.drawSplitBackground();
		Image frame;
		if ((frame = images[13]) == null) return;
		GameCanvas.graphics.drawImage(frame, 8, 0, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.drawImage(frame, 168, 0, Graphics.TOP | Graphics.RIGHT);
		if (screenState == 0)
		{
			// While loading, the background split moves 10 pixels a frame, and the timer set by
			// startMenu counts down here rather than in updateTransition.
			GameCanvas.splitOffset += 10;
			GameCanvas.drawProgressBar();
			if (--transitionTimer == 0) enterMainMenu();
			return;
		}
		drawMenuLightning();
		if (images[3] != null) GameCanvas.graphics.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
		if (images[4] != null) GameCanvas.graphics.drawImage(images[4], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
		Image softKey = null;
		int rightShift = 0;
		int leftShift = 0;
		// Right soft key: images[8] on the main menu, images[7] elsewhere.
		if (screenState == 1) softKey = images[8];
		else if (screenState != 0) softKey = images[7];
		// Soft keys slide by up to 36 pixels. Both slide in during type 2; the right one slides
		// out during types 5 and 9, stays hidden during 6 and 7, and slides in during 4 and 8.
		// Example: timer 2 of 4 gives an 18-pixel shift.
		if (transitionType == 2) rightShift = leftShift = 36 * transitionTimer / 4;
		if (transitionType != 5 && transitionType != 9)
		{
			if (transitionType != 7 && transitionType != 6)
			{
				if (transitionType == 4 || transitionType == 8) rightShift = 36 * transitionTimer / 4;
			} else rightShift = 36;
		} else rightShift = 36 * (4 - transitionTimer) / 4;
		if (images[6] != null) GameCanvas.graphics.drawImage(images[6], -leftShift, 206, Graphics.BOTTOM | Graphics.LEFT);
		if (softKey != null) GameCanvas.graphics.drawImage(softKey, 176 + rightShift, 206, Graphics.BOTTOM | Graphics.RIGHT);
		int top = 34;
		for (int item = 0; item < itemCount; item++)
		{
			// Rows are 18 pixels high in green 0x008000. The focused row is 42 high in the
			// brighter 0x00F000 and is the only one tall enough to show its icon.
			int color = 32768;
			int height = 18;
			int itemTop = top;
			int advance = -1;
			if (item == focusIndex)
			{
				height = 42;
				color = 61440;
			}
			// Type 1 interpolates between the newly and previously focused rows: at timer 1 the
			// new one is 18 + 24 * 3 / 4 = 36 high.
			if (transitionType == 2) height = height * (4 - transitionTimer) / 4;
			else if (transitionType == 1)
			{
				if (item == getTitleItem()) color = 240;
				else if (item == focusIndex)
				{
					height = 18 + 24 * (4 - transitionTimer) / 4;
					color = 32768 + 28672 * (4 - transitionTimer) / 4;
				} else if (item == prevFocusIndex)
				{
					height = 18 + 24 * transitionTimer / 4;
					color = 32768 + 28672 * transitionTimer / 4;
				}
			} else if (transitionType != 4 && transitionType != 5)
			{
				if (transitionType != 6 && transitionType != 7)
				{
					if (transitionType != 8 && transitionType != 9)
					{
						if (screenState != 1 && item == 0) color = 240;
					} else
					{
						int progress = transitionType == 9 ? transitionTimer : 4 - transitionTimer;
						if (item == 0) color = 240;
						else height = height * progress / 4;
					}
				} else
				{
					int progress = transitionType == 7 ? transitionTimer : 4 - transitionTimer;
					if (item == 0)
					{
						// Types 6 and 7 draw only row 0, moving it between focusedItemTop and y 34
						// while its colour blends between focused green and the title blue 240.
						itemTop = 34 + (focusedItemTop - 34) * (4 - progress) / 4;
						color = (61440 + -61200 * progress / 4) & 0xf0f0f0;
					} else height = 0;
				}
			} else
			{
				// Types 4 and 5 grow or shrink every row but keep the full spacing in advance, so
				// the focused row stays in place. Its top is saved for the slide that follows.
				int progress = transitionType == 5 ? transitionTimer : 4 - transitionTimer;
				advance = height + 2;
				if (item == focusIndex)
				{
					height = 18 + 24 * progress / 4;
					color = 32768 + 28672 * progress / 4;
					focusedItemTop = top;
				} else height = 18 * progress / 4;
			}
			// The disabled continue row is drawn dark.
			if (screenState == 1 && item < getMinFocus()) color = 16384;
			int icon = height >= 42 ? currentIcons[item] : -1;
			if (advance == -1) advance = height + 2;
			int setting = -1;
			if (screenState == 2) setting = item - 1;
			if (height > 0) drawMenuItem(currentItems[item], icon, itemTop, color, height, setting);
			top += advance;
		}
		if (screenState == 4 || screenState == 3)
		{
			if (transitionType == 8 || transitionType == 9)
			{
				// The content panel of the scores and help screens grows to 116 pixels during type
				// 8 and shrinks during type 9, centred on the same area.
				int panelHeight = 116 * (transitionType == 9 ? transitionTimer : 4 - transitionTimer) / 4;
				drawPanel(54 + (116 - panelHeight) / 2, panelHeight, 32768);
				return;
			}
			if (transitionType == 0)
			{
				drawPanel(54, 116, 32768);
				if (screenState == 4)
				{
					drawScoreList(54);
					return;
				}
				drawTypewriterText();
				// The hint and page arrows blink, visible for 4 frames out of every 8.
				if ((GameCanvas.frameCounter >> 2) % 2 == 0)
				{
					GameCanvas.drawAligned(88, 161, localStrings[38], 1, 1);
					if (helpPage > 0) GameCanvas.drawAligned(24, 161, "<<", 0, 1);
					if (helpPage < helpPages.length - 1) GameCanvas.drawAligned(152, 161, ">>", 2, 1);
				}
			}
		}
	}

	static void startMenu()
	{
		// Shows the loading screen for 8 frames before the main menu opens; the repaint draws the
		// first frame at once.
		GameCanvas.runAction(2);
		setTransition(0, 8, 0);
		GameCanvas.repaintNow();
	}

	static void updateTransition()
	{
		// Only running animations are counted down. A finished type 5 opens the menu for
		// pendingScreen with type 6. Type 6 is followed by 8 (the panel opens), 9 by 7 (the title
		// slides back), and 7 by enterMainMenu; types 1, 2, 4 and 8 simply end.
		if (transitionTimer > 0 && transitionType != 0 && --transitionTimer == 0)
		{
			if (transitionType == 5)
			{
				if (pendingScreen == 5)
				{
					showPlayMenu();
					return;
				}
				if (pendingScreen == 4)
				{
					showScoresMenu();
					return;
				}
				if (pendingScreen == 2)
				{
					showOptionsMenu();
					return;
				}
				if (pendingScreen == 3)
				{
					showHelpMenu();
					return;
				}
			} else
			{
				if (transitionType == 6)
				{
					setTransition(screenState, 4, 8);
					return;
				}
				if (transitionType == 9)
				{
					setTransition(screenState, 4, 7);
					return;
				}
				if (transitionType == 7)
				{
					enterMainMenu();
					return;
				}
				transitionType = 0;
			}
		}
	}

	static void handleMenuInput()
	{
		// Input is ignored while an animation runs or during loading, and acts only when keyState
		// equals 32768.
		if ((transitionTimer > 0 && transitionType != 0) || screenState == 0) return;
		if (GameCanvas.keyState != 32768) return;

		// Besides the standard Canvas game actions, GameCanvas supplies action codes 14 and 15: 14
		// is handled like FIRE and 15 backs out.
		if (GameCanvas.actionCode == Canvas.UP) moveFocus(focusIndex - 1);
		else if (GameCanvas.actionCode == Canvas.DOWN) moveFocus(focusIndex + 1);
		else if (GameCanvas.actionCode == Canvas.FIRE || GameCanvas.actionCode == 14)
		{
			if (screenState == 1)
			{
				if (focusIndex == 0) GameCanvas.continueGame();
				else if (focusIndex == 1) enterPlayMenu();
				else if (focusIndex == 2) enterScoresMenu();
				else if (focusIndex == 3) enterOptionsMenu();
				else if (focusIndex == 4) enterHelpPages();
			} else if (screenState == 5)
			{
				if (focusIndex == 1)
				{
					// The previous map's cell array is dropped and collected before any new game
					// allocates one.
					GameCanvas.cellStates = null;
					System.gc();
					// Campaign index 0 starts through GameCanvas.newGame; later missions go
					// through startCampaign. nextCampaignIndex also resets progress once all five
					// are done, which leads back to index 0.
					if (nextCampaignIndex() == 0) GameCanvas.newGame();
					else
						startCampaign();
				} else if (focusIndex == 2)
				{
					GameCanvas.cellStates = null;
					System.gc();
					GameCanvas.startRandomGame();
				} else if (focusIndex == 3)
				{
					GameCanvas.cellStates = null;
					System.gc();
					// Online play needs a registered nickname first.
					if (GameCanvas.nickname.length() == 0) enterRegistration();
					else
						enterCampaignBrowse();
				}
			} else if (screenState == 2 || screenState == 4) returnToMainMenu();
		} else if (GameCanvas.actionCode == 15)
		{
			// Key 15 on the main menu exits the MIDlet.
			if (screenState == 1) GameMidlet.instance.exit();
			else
				returnToMainMenu();
		}
		if (screenState == 2)
		{
			if (GameCanvas.actionCode == Canvas.LEFT)
			{
				// Options rows 1 to 4 map to settings 0 to 3.
				adjustSetting(focusIndex - 1, -1);
				return;
			}
			if (GameCanvas.actionCode == Canvas.RIGHT)
			{
				adjustSetting(focusIndex - 1, 1);
				return;
			}
		} else if (screenState == 3)
		{
			if (GameCanvas.actionCode == Canvas.LEFT)
			{
				changeHelpPage(-1);
				return;
			}
			// On the help screen, FIRE and 14 also turn to the next page after the general
			// handling above.
			if (GameCanvas.actionCode == Canvas.RIGHT || GameCanvas.actionCode == Canvas.FIRE || GameCanvas.actionCode == 14)
			{
				changeHelpPage(1);
			}
		}
	}

	// === TYPEWRITER TEXT BOX ===
	static void openTextBox(int x, int y, int w, int h, String text, int color)
	{
		// Allocates an off-screen image the size of the box; it stays allocated until
		// releaseTextImage.
		textX = x;
		textY = y;
		textWidth = w;
		textHeight = h;
		textBackground = color;
		textImage = Image.createImage(w, h);
		textGraphics = textImage.getGraphics();
		setTextString(text);
	}

	private static void setTextString(String text)
	{
		// Restarts typing at the first character and clears the image to the background, so
		// switching pages erases the old text.
		textString = text;
		textLength = text.length();
		textIndex = 0;
		textColumn = 0;
		textRow = 0;
		textGraphics.setColor(textBackground);
		textGraphics.fillRect(0, 0, textWidth, textHeight);
	}

	private static void releaseTextImage()
	{
		// Drops the off-screen image so it can be collected.
		textImage = null;
		textGraphics = null;
		System.gc();
	}

	// Draws one more character per call
	static void drawTypewriterText()
	{
		if (textIndex < textLength)
		{
			char ch;
			if ((ch = textString.charAt(textIndex++)) == '\n')
			{
				textColumn = 0;
				textRow += 7;
			} else
			{
				GameCanvas.drawSmallChar(textGraphics, textColumn, textRow, ch);
				textColumn += 5;
			}
		}
		GameCanvas.graphics.drawImage(textImage, textX, textY, Graphics.TOP | Graphics.LEFT);
	}

	private static void enterHelpPages()
	{
		// Splits the help text into pages before the box is created, then opens on page 0; the box
		// is 128x112 at (24, 56) with background 0x004000.
		splitHelpPages();
		setTransition(1, 4, 5);
		pendingScreen = 3;
		helpPage = 0;
		openTextBox(24, 56, 128, 112, helpPages[helpPage], 0x4000);
	}

	private static void changeHelpPage(int delta)
	{
		int page;
		if ((page = helpPage + delta) >= 0 && page < helpPages.length)
		{
			helpPage = page;
			setTextString(helpPages[helpPage]);
		}
	}

	// Rewraps the help texts into pages of 15 lines
	private static void splitHelpPages()
	{
		// Width 256 gives wrapText a limit of (256 - 10) / 10 = 24 characters, 120 pixels of
		// 5-pixel glyphs, and 15 lines of 7 pixels fit the 112-pixel box. Each source text starts
		// a new page, so 20 lines give pages of 15 and 5.
		Vector pages = new Vector();
		for (int i = 0; i < helpPages.length; i++)
		{
			Vector lines = wrapText(helpPages[i], 256);
			String current = "";
			for (int j = 0; j < lines.size(); j++)
			{
				current = new StringBuffer().append(current).append((String) lines.elementAt(j)).append("\n").toString();
				// j % 15 == 14 closes a page after every fifteenth line.
				if (j % 15 == 14)
				{
					pages.addElement(current);
					current = "";
				}
			}
			if (current.length() > 0) pages.addElement(current);
		}
		helpPages = new String[pages.size()];
		for (int i = 0; i < pages.size(); i++) helpPages[i] = (String) pages.elementAt(i);
	}

	private static void showHelpMenu()
	{
		setTransition(3, 4, 6);
		GameCanvas.clearScreen();
		itemCount = helpMenuItems.length;
		currentItems = helpMenuItems;
		currentIcons = helpMenuIcons;
		focusIndex = 1;
		prevFocusIndex = 1;
	}

	// === CAMPAIGN LOADING ===
	private static void readScriptText(DataInputStream stream) throws Exception
	{
		// The string is always read so the stream stays aligned; it is stored only while the text
		// table has room.
		String text = readCustomUtf(stream);
		if (GameCanvas.scriptTextCount < 0 || GameCanvas.scriptTextCount >= GameCanvas.scriptTexts.length) return;
		GameCanvas.scriptTexts[GameCanvas.scriptTextCount] = text;
		GameCanvas.scriptTextCount++;
	}

	private static void readScriptArea(DataInputStream stream) throws Exception
	{
		// Areas are five ints cut down to bytes. When the table is full or a row is too short, the
		// ints are still consumed.
		if (GameCanvas.scriptAreaCount < 0 || GameCanvas.scriptAreaCount >= GameCanvas.scriptAreas.length || GameCanvas.scriptAreas[GameCanvas.scriptAreaCount].length < 5)
		{
			readIntArray(stream, new int[5], 0, 5);
			return;
		}
		for (int k = 0; k < 5; k++) GameCanvas.scriptAreas[GameCanvas.scriptAreaCount][k] = (byte) stream.readInt();
		GameCanvas.scriptAreaCount++;
	}

	private static void readCondition(DataInputStream stream, EventRunner runner) throws Exception
	{
		byte code;
		try
		{
			// If the stream ends before the opcode, this returns silently; readEventBody then hits
			// the end too and finishes.
			code = stream.readByte();
		} catch (Exception e)
		{
			return;
		}
		int argCount = 0;
		// Argument byte counts for condition opcodes 66 to 72; unknown opcodes take none.
		switch (code)
		{
			case 66:
				argCount = 2;
				break;
			case 67:
				argCount = 3;
				break;
			case 68:
			case 70:
				argCount = 4;
				break;
			case 69:
				argCount = 5;
				break;
			case 71:
			case 72:
				argCount = 1;
				break;
			default:
				break;
		}
		// A row holds the opcode at index 0 and the arguments after it, so it must be longer than
		// argCount; otherwise the arguments are read and thrown away.
		if (runner.conditionCount < 0 || runner.conditionCount >= runner.conditions.length || runner.conditions[runner.conditionCount].length <= argCount)
		{
			readFully(stream, new byte[argCount], 0, argCount);
			return;
		}
		runner.conditions[runner.conditionCount][0] = code;
		readFully(stream, runner.conditions[runner.conditionCount], 1, argCount);
		runner.conditionCount++;
	}

	private static void readAction(DataInputStream stream, EventRunner runner) throws Exception
	{
		byte code;
		try
		{
			code = stream.readByte();
		} catch (Exception e)
		{
			return;
		}
		int argCount = 0;
		// Action opcodes 97 to 105 with their argument byte counts, stored the same way as
		// conditions.
		switch (code)
		{
			case 97:
				argCount = 1;
				break;
			case 98:
			case 99:
				argCount = 4;
				break;
			case 100:
			case 101:
				argCount = 5;
				break;
			case 102:
			case 103:
				argCount = 1;
				break;
			case 104:
			case 105:
				argCount = 2;
				break;
			default:
				break;
		}
		if (runner.actionCount < 0 || runner.actionCount >= runner.actions.length || runner.actions[runner.actionCount].length <= argCount)
		{
			readFully(stream, new byte[argCount], 0, argCount);
			return;
		}
		runner.actions[runner.actionCount][0] = code;
		readFully(stream, runner.actions[runner.actionCount], 1, argCount);
		runner.actionCount++;
	}

	// '#' starts a condition, '$' an action; any other byte ends the event and is returned
	private static byte readEventBody(DataInputStream stream, EventRunner runner) throws Exception
	{
		// Returns 0 at the end of the stream, which loadCampaign treats as the end of the file;
		// any other returned byte becomes the next top-level record code.
		while (true)
		{
			byte code;
			try
			{
				code = stream.readByte();
			} catch (Exception e)
			{
				return 0;
			}
			if (code == 35)
			{
				readCondition(stream, runner);
				continue;
			}
			if (code != 36) return code;
			readAction(stream, runner);
		}
	}

	private static byte readEvent(DataInputStream stream, boolean repeating) throws Exception
	{
		// A runner beyond the 30-slot table is still parsed to keep the stream aligned but is not
		// kept. Code 33 creates repeatable runners and 34 one-shot ones.
		EventRunner runner = new EventRunner();
		if (scriptEventCount >= 0 && scriptEventCount < scriptEvents.length) scriptEvents[scriptEventCount++] = runner;
		runner.repeatable = repeating;
		return readEventBody(stream, runner);
	}

	// The terrain is stored with two bits per cell
	private static void readTerrain(DataInputStream stream) throws Exception
	{
		// Layout: a size byte (cells per side, 1 to 127; zero or negative keeps the current map),
		// then size * size / 4 packed bytes.
		try
		{
			byte size = stream.readByte();
			if (size <= 0) return;
			GameCanvas.mapSize = size;
			GameCanvas.cellStates = null;
			System.gc();
			GameCanvas.cellStates = new byte[GameCanvas.mapSize][GameCanvas.mapSize];
			byte[] packed = new byte[GameCanvas.mapSize * GameCanvas.mapSize >> 2];
			readFully(stream, packed, 0, packed.length);
			GameCanvas.repaintNow();
			for (int row = 0; row < GameCanvas.mapSize; row++)
			{
				for (int col = 0; col < GameCanvas.mapSize; col++)
				{
					int cell;
					// Cell n lives in byte n >> 2 at bit (n % 4) * 2. Example: row 0, col 6 is
					// cell 6, which sits in byte 1 at bits 4 and 5.
					int byteIndex = (cell = row * GameCanvas.mapSize + col) >> 2;
					int shift = cell % 4 << 1;
					GameCanvas.cellStates[row][col] = (byte) ((packed[byteIndex] & (byte) (3 << shift)) >> shift);
				}
			}
			// Once the cells are decoded, the map and the AI grid are rebuilt for the new size and
			// the old minimap image is released.
			GameCanvas.rebuildMap();
			resetMap(1);
			GameCanvas.releaseMinimap();
		} catch (Exception e)
		{
			// A truncated terrain section ends without an error, and the following sections read
			// from wherever the stream stopped.
			return;
		}
	}

	private static void readUnit(DataInputStream stream, boolean restoring) throws Exception
	{
		// Three bytes: tileY, tileX and kind * 2 + team, so 7 is kind 3 of team 1. When restoring
		// a save, the bytes are consumed and ignored.
		byte tileY = stream.readByte();
		byte tileX = stream.readByte();
		byte packed = stream.readByte();
		if (restoring) return;
		byte kind = (byte) (packed >> 1);
		byte team = (byte) (packed - (kind << 1));
		// Kinds outside footprintSizes and teams other than 0 and 1 are skipped.
		if (kind < 0 || kind >= GameCanvas.footprintSizes.length || team < 0 || team > 1) return;
		int index;
		if (GameCanvas.footprintSizes[kind] == 2)
		{
			// x gets 64 extra for size 2 footprints and 32 otherwise, the same footprint << 5
			// offset that orderNewBuilding adds for sizes 1 and 2.
			index = GameCanvas.placeUnit(kind, team, (tileX + tileY << 5) + 64, tileX - tileY << 4, true);
		} else
		{
			index = GameCanvas.placeUnit(kind, team, (tileX + tileY << 5) + 32, tileX - tileY << 4, true);
		}
		if (index == -1) return;
		// Kinds below 3 are units, placed finished and with the alive bit set; higher kinds are
		// buildings, placed complete.
		if (kind < 3)
		{
			GameCanvas.unitInfo[team][3][index] = 127;
			GameCanvas.unitData[team][11][index] |= 1;
			return;
		}
		GameCanvas.buildingInfo[team][3][index] = 127;
	}

	private static void readUnits(DataInputStream stream, boolean restoring) throws Exception
	{
		// A fresh load wipes all slots, unit counts and supply before placing anything; restoring
		// keeps the loaded state and only skips the entries.
		if (!restoring)
		{
			GameCanvas.clearUnitSlots();
			GameCanvas.clearStructureSlots();
			GameCanvas.unitCount[0] = 0;
			GameCanvas.unitCount[1] = 0;
			GameCanvas.supplyUsed[0] = 0;
			GameCanvas.supplyUsed[1] = 0;
			GameCanvas.supplyCap[0] = 0;
			GameCanvas.supplyCap[1] = 0;
		}
		// The count is a signed byte, so at most 127 entries are read, and a negative count reads
		// none.
		byte count = stream.readByte();
		for (int i = 0; i < count; i++)
		{
			readUnit(stream, restoring);
			GameCanvas.repaintNow();
		}
	}

	private static void loadCampaign(DataInputStream stream, boolean restoring) throws Exception
	{
		// Sections come in this order: an 8-byte header, terrain, units, pieces, then tagged
		// records until the stream ends. A header mismatch shows an error and loads nothing more.
		// An exception from any section after the terrain passes to the caller without
		// adjustBusy(false).
		GameCanvas.adjustBusy(true);
		if (!restoring) GameCanvas.resetGameState();
		GameCanvas.releaseMinimap();
		byte[] header = new byte[8];
		readFully(stream, header, 0, 8);
		String magic = new String();
		for (int i = 0; i < 8; i++)
			magic = new StringBuffer().append(magic).append((char) header[i]).toString();
		// Each header byte becomes one char before the comparison, so the tag must be plain
		// single-byte text.
		if (magic.compareTo("YERSMAP1") != 0)
		{
			GameCanvas.showMessage("Invalid campaign file!");
			GameCanvas.adjustBusy(false);
			return;
		}
		readTerrain(stream);
		readUnits(stream, restoring);
		GameCanvas.loadPieces(stream, restoring);
		GameCanvas.markPieceTerrain();
		GameCanvas.applyPlayerSight();
		// The script tables restart on every load, with room for at most 30 events.
		scriptEvents = new EventRunner[30];
		GameCanvas.scriptTextCount = 0;
		GameCanvas.scriptAreaCount = 0;
		scriptEventCount = 0;
		byte code = 0;
		int done = 0;
		int haveCode = 0;
		// Elimination stays off unless a code 10 record carries the byte 11.
		GameCanvas.noElimination = true;
		// haveCode says whether code already holds the next record tag; after an event it does,
		// because the event body returns the tag that ended it.
		while (done == 0)
		{
			if (haveCode == 0)
			{
				try
				{
					code = stream.readByte();
					haveCode = 1;
				} catch (Exception e)
				{
					done = 1;
				}
			}
			if (done == 0)
			{
				switch (code)
				{
					// Codes 1, 2, 3 and 5 carry data that is read and discarded to keep the stream
					// aligned.
					case 1:
						readCustomUtf(stream);
						haveCode = 0;
						continue;
					case 2:
						stream.readInt();
						haveCode = 0;
						continue;
					case 3:
						stream.readByte();
						haveCode = 0;
						continue;
					case 4:
						// Code 4 is the briefing text that openBriefing shows.
						GameCanvas.briefingText = readCustomUtf(stream);
						haveCode = 0;
						continue;
					case 5:
						readCustomUtf(stream);
						haveCode = 0;
						continue;
					case 7:
						readScriptArea(stream);
						haveCode = 0;
						continue;
					case 8:
						readScriptText(stream);
						haveCode = 0;
						continue;
					case 9:
					{
						byte tileX = stream.readByte();
						byte tileY = stream.readByte();
						// Code 9 centres the view on a tile, converted to world coordinates.
						GameCanvas.centerView(tileX + tileY << 5, tileX - tileY << 4);
						haveCode = 0;
						continue;
					}
					case 10:
						GameCanvas.noElimination = stream.readByte() != 11;
						haveCode = 0;
						continue;
					case 33:
						// Codes 33 and 34 start events; a returned 0 means the stream ended inside
						// the event.
						if ((code = readEvent(stream, true)) == 0) done = 1;
						haveCode = 1;
						continue;
					case 34:
						if ((code = readEvent(stream, false)) == 0) done = 1;
						haveCode = 1;
						continue;
					default:
						// An unknown code is replaced by the next byte, so it acts as a one-byte
						// tag with no data.
						code = stream.readByte();
						continue;
				}
			}
		}
		GameCanvas.adjustBusy(false);
	}

	static void clearScriptEvents()
	{
		scriptEventCount = 0;
		scriptEvents = null;
		System.gc();
	}

	static void runScriptEvents()
	{
		// Fires every event not yet marked as fired, in load order; the flag stops nested calls
		// while an event's actions run.
		if (runningScriptEvents) return;
		runningScriptEvents = true;
		for (int i = 0; i < scriptEventCount; i++)
		{
			if (!scriptEvents[i].fired) scriptEvents[i].fire();
		}
		runningScriptEvents = false;
	}

	static int nextCampaignIndex()
	{
		// Returns the first of the five missions not yet done. When all are done, progress is
		// cleared and mission 0 comes round again.
		for (int i = 0; i < 5; i++)
		{
			if (GameCanvas.missionsDone[i] == 0) return i;
		}
		resetCampaignProgress();
		return 0;
	}

	private static void resetCampaignProgress()
	{
		for (int i = 0; i < 5; i++) GameCanvas.missionsDone[i] = 0;
	}

	static void loadCampaignFile(int index, boolean restoring)
	{
		// The resource holds one block per mission, read in sequence; the block at position index
		// (counting from 0) is the last one read, so index 2 reads three blocks.
		GameCanvas.openResource("/res/c.dat");
		byte[] data = null;
		for (int entry = 0; entry <= index; entry++) data = GameCanvas.readResourceBlock();
		GameCanvas.closeResource();
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
		System.gc();
		if (!restoring)
		{
			// Script variables start at 0 for a new mission but keep their saved values when
			// restoring.
			for (int i = 0; i < GameCanvas.scriptVars.length; i++) GameCanvas.scriptVars[i] = 0;
		}
		try
		{
			loadCampaign(stream, restoring);
		} catch (Exception e)
		{
			// Load errors stop here, and play continues with whatever had been loaded.
			return;
		}
	}

	static void startCampaign()
	{
		// Picks the next unfinished mission, loads it from the bundled resource, clears
		// gameInProgress and shows the briefing.
		GameCanvas.campaignMode = true;
		GameCanvas.currentMission = nextCampaignIndex();
		loadCampaignFile(GameCanvas.currentMission, false);
		GameCanvas.gameInProgress = false;
		GameCanvas.prepareGame();
		GameCanvas.missionStarting = true;
		openBriefing();
	}

	// === BRIEFING BOX ===
	static void openBriefing()
	{
		// Remembers the action to return to, except that actions 2 and 11 fall back to 2. The
		// 128x112 box at (24, 56) opens from height 0 at 100 ms per frame, and state 0 starts the
		// animation.
		if (GameCanvas.currentAction != 2 && GameCanvas.currentAction != 11) briefingReturnAction = GameCanvas.currentAction;
		else briefingReturnAction = 2;
		GameCanvas.frameDelay = 100L;
		GameCanvas.runAction(15);
		briefingAnimHeight = 0;
		briefingScroll = 0;
		briefingX = 24;
		briefingY = 56;
		briefingWidth = 128;
		briefingHeight = 112;
		setBriefingText(GameCanvas.briefingText);
		briefingState = 0;
	}

	private static void closeBriefing()
	{
		// Leaving with FIRE goes to action 3 at a 10 ms frame delay; dismissing returns to the
		// remembered action at 100 ms.
		if (briefingNextAction == 3)
		{
			GameCanvas.frameDelay = 10L;
			GameCanvas.runAction(3);
			return;
		}
		GameCanvas.frameDelay = 100L;
		GameCanvas.runAction(briefingNextAction);
	}

	static void drawBriefing()
	{
		// Nothing is drawn before openBriefing has set the size.
		if (briefingHeight == 0) return;
		GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
		GameCanvas.drawSplitBackground();
		Image frame;
		if ((frame = images[13]) == null) return;
		GameCanvas.graphics.drawImage(frame, 8, 0, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.drawImage(frame, 168, 0, Graphics.TOP | Graphics.RIGHT);
		GameCanvas.graphics.setColor(16384);
		GameCanvas.graphics.fillRect(briefingX, briefingY, briefingWidth, briefingAnimHeight);
		GameCanvas.graphics.setClip(briefingX, briefingY, briefingWidth, briefingAnimHeight);
		GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
		if (briefingAnimHeight >= briefingHeight)
		{
			if (briefingLines != null)
			{
				for (int line = (briefingScroll + 7 + 1) / 9; line < Math.min(briefingLines.size(), (briefingScroll + briefingHeight) / 9); line++)
					GameCanvas.drawText(GameCanvas.graphics, briefingX + 3, briefingY + 2 + line * 9 - briefingScroll, (String) briefingLines.elementAt(line), 1);
			}
			if (briefingMaxScroll > 0)
			{
				GameCanvas.graphics.setColor(32768);
				GameCanvas.graphics.drawRect(briefingX + briefingWidth - 7, briefingY, 7, briefingAnimHeight);
				// The 15-pixel thumb moves along the track in proportion to the scroll. Example:
				// height 112 and scroll 25 of 50 put it at 48.
				int thumb = (briefingAnimHeight - 15) * briefingScroll / briefingMaxScroll;
				GameCanvas.graphics.setColor(120);
				GameCanvas.graphics.fillRect(briefingX + briefingWidth - 6, briefingY + thumb, 5, 15);
				GameCanvas.graphics.setColor(240);
				GameCanvas.graphics.drawRect(briefingX + briefingWidth - 6, briefingY + thumb, 5, 15);
				GameCanvas.graphics.drawLine(briefingX + briefingWidth - 4, briefingY + thumb + 7, briefingX + briefingWidth - 3, briefingY + thumb + 7);
				GameCanvas.graphics.drawLine(briefingX + briefingWidth - 4, briefingY + thumb + 9, briefingX + briefingWidth - 3, briefingY + thumb + 9);
			}
		}
		GameCanvas.graphics.setColor(32768);
		GameCanvas.graphics.drawRect(briefingX, briefingY, briefingWidth, briefingAnimHeight);
		drawMenuLightning();
		GameCanvas.graphics.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.drawImage(images[4], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
		// The soft keys slide in from 36 pixels off screen to 0 as the box opens.
		int slide = 36 - 36 * briefingAnimHeight / briefingHeight;
		if (images[6] != null && images[7] != null)
		{
			GameCanvas.graphics.drawImage(images[6], -slide, 206, Graphics.BOTTOM | Graphics.LEFT);
			// The right key is not drawn when the remembered action is 3.
			if (briefingReturnAction != 3) GameCanvas.graphics.drawImage(images[7], 176 + slide, 206, Graphics.BOTTOM | Graphics.RIGHT);
			int titleHeight = 20 * briefingAnimHeight / briefingHeight;
			drawPanel(briefingY - titleHeight - 4, titleHeight, 240);
			if (briefingAnimHeight >= briefingHeight) GameCanvas.drawTextAt(30, briefingY - titleHeight + 1, localStrings[54], 0);
		}
	}

	private static void setBriefingText(String text)
	{
		// Width 128 gives (117 * 10 / 5 - 10) / 10 = 22 characters per line. maxScroll is negative
		// when all lines fit, which hides the scroll bar; 20 lines give 180 - 112 = 68.
		briefingLines = wrapText(text, (briefingWidth - 11) * 10 / 5);
		briefingMaxScroll = briefingLines.size() * 9 - briefingHeight;
	}

	static void updateBriefing()
	{
		// The box opens and closes 10 pixels a frame, so 112 pixels take 12 frames. State 1 waits
		// for input, and closeBriefing runs once closing reaches 0.
		switch (briefingState)
		{
			case 0:
				if (briefingAnimHeight < briefingHeight)
				{
					briefingAnimHeight = Math.min(briefingAnimHeight + 10, briefingHeight);
					return;
				}
				briefingState = 1;
				return;
			case 1:
				return;
			case 2:
				if (briefingAnimHeight > 0)
				{
					briefingAnimHeight = Math.max(briefingAnimHeight - 10, 0);
					return;
				}
				closeBriefing();
				return;
			default:
				return;
		}
	}

	static void handleBriefingInput()
	{
		// Acts when keyState is 32768 or 8192. Scrolling moves 5 pixels per press, clamped to 0
		// and maxScroll.
		if (GameCanvas.keyState == 32768 || GameCanvas.keyState == 8192)
		{
			switch (GameCanvas.actionCode)
			{
				case Canvas.UP:
				case Canvas.LEFT:
					if (briefingScroll >= 0)
					{
						briefingScroll = Math.max(briefingScroll - 5, 0);
						return;
					}
					break;
				case Canvas.RIGHT:
				case Canvas.DOWN:
					if (briefingScroll <= briefingMaxScroll)
					{
						briefingScroll = Math.min(briefingScroll + 5, briefingMaxScroll);
						return;
					}
					break;
				case Canvas.FIRE:
				case 14:
					// FIRE and 14 close toward action 3; key 15 closes toward the remembered
					// action.
					briefingNextAction = 3;
					briefingState = 2;
					break;
				case 15:
					briefingNextAction = briefingReturnAction;
					briefingState = 2;
					return;
				default:
					break;
			}
		}
	}

	// === MINIMAP ===
	static void drawMinimap()
	{
		// The map image has 4 pixels per cell (plotMinimap fills 3x3 squares at col * 4, row * 4)
		// and is shown in a 176x140 area.
		if (mapImage == null) return;
		GameCanvas.drawSplitBackground();
		GameCanvas.graphics.setClip(0, 0, 176, 140);
		int clipWidth = GameCanvas.graphics.getClipWidth();
		int clipHeight = GameCanvas.graphics.getClipHeight();
		int width = mapImage.getWidth();
		int height = mapImage.getHeight();
		// A map smaller than the area is centred on black; a larger one has its scroll clamped
		// between area minus map size and 0. Example: 64 cells are 256 pixels, so scrollX stays
		// within -80 to 0.
		if (width <= clipWidth || height <= clipHeight)
		{
			GameCanvas.graphics.setColor(0, 0, 0);
			GameCanvas.graphics.fillRect(0, 0, clipWidth, clipHeight);
		}
		if (width <= clipWidth) GameCanvas.scrollX = clipWidth - width >> 1;
		else
		{
			if (GameCanvas.scrollX > 0) GameCanvas.scrollX = 0;
			if (GameCanvas.scrollX < clipWidth - GameCanvas.mapSize * 4) GameCanvas.scrollX = clipWidth - GameCanvas.mapSize * 4;
		}
		if (height <= clipHeight) GameCanvas.scrollY = clipHeight - height >> 1;
		else
		{
			if (GameCanvas.scrollY > 0) GameCanvas.scrollY = 0;
			if (GameCanvas.scrollY < clipHeight - GameCanvas.mapSize * 4) GameCanvas.scrollY = clipHeight - GameCanvas.mapSize * 4;
		}
		GameCanvas.graphics.translate(GameCanvas.scrollX, GameCanvas.scrollY);
		switch (minimapMode)
		{
			case 0:
				GameCanvas.graphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				GameCanvas.graphics.setColor(0x00FF00);
				GameCanvas.graphics.drawRect(0, 0, width - 1, height - 1);
				break;
			case 1:
				// Debug view: bars of the AI's per-chunk statistics
				GameCanvas.graphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				// Chunks are 8 cells, or 32 pixels. Only chunks in view are visited, and each
				// bar's height is a layer value divided by 256.
				for (byte cx = (byte) (-GameCanvas.scrollX >> 5); cx < (byte) Math.min(-GameCanvas.scrollX + 176 >> 5, chunkCount); cx++)
				{
					for (byte cy = (byte) (-GameCanvas.scrollY >> 5); cy < (byte) Math.min(-GameCanvas.scrollY + 140 >> 5, chunkCount); cy++)
					{
						GameCanvas.graphics.setColor(0, 100, 0);
						GameCanvas.graphics.drawRect(cx << 5, cy << 5, 32, 32);
						GameCanvas.graphics.setColor(0, 0, 250);
						GameCanvas.graphics.fillRect((cx << 5) + 1, (cy << 5) + 31 - (cellStats[cx][cy][2] >> 8), 5, cellStats[cx][cy][2] >> 8);
						GameCanvas.graphics.setColor(0, 250, 0);
						GameCanvas.graphics.fillRect((cx << 5) + 7, (cy << 5) + 31 - (cellStats[cx][cy][5] >> 8), 5, cellStats[cx][cy][5] >> 8);
						GameCanvas.graphics.setColor(250, 0, 0);
						GameCanvas.graphics.fillRect((cx << 5) + 12, (cy << 5) + 31 - (cellStats[cx][cy][6] >> 8), 5, cellStats[cx][cy][6] >> 8);
						GameCanvas.graphics.setColor(100, 0, 100);
						GameCanvas.graphics.fillRect((cx << 5) + 17, (cy << 5) + 31 - (cellStats[cx][cy][4] >> 8), 5, cellStats[cx][cy][4] >> 8);
						GameCanvas.graphics.setColor(100, 100, 100);
						GameCanvas.graphics.fillRect((cx << 5) + 22, (cy << 5) + 31 - (cellStats[cx][cy][3] >> 8), 5, cellStats[cx][cy][3] >> 8);
					}
				}
				break;
			default:
				break;
		}
		// Outline of the visible part of the isometric view
		GameCanvas.graphics.setColor(0, 200, 0);
		// World to minimap is ((x - 2y) >> 6) * 4 across and ((x + 2y) >> 6) * 4 down; the four
		// lines join the corners of the 176x140 screen area the camera shows.
		GameCanvas.graphics.drawLine((GameCanvas.cameraX - 2 * GameCanvas.cameraY >> 6) * 4, (GameCanvas.cameraX + 2 * GameCanvas.cameraY >> 6) * 4, (GameCanvas.cameraX + 176 - 2 * GameCanvas.cameraY >> 6) * 4, (GameCanvas.cameraX + 176 + 2 * GameCanvas.cameraY >> 6) * 4);
		GameCanvas.graphics.drawLine((GameCanvas.cameraX + 176 - 2 * GameCanvas.cameraY >> 6) * 4, (GameCanvas.cameraX + 176 + 2 * GameCanvas.cameraY >> 6) * 4, (GameCanvas.cameraX + 176 - 2 * (GameCanvas.cameraY + 140) >> 6) * 4, (GameCanvas.cameraX + 176 + 2 * (GameCanvas.cameraY + 140) >> 6) * 4);
		GameCanvas.graphics.drawLine((GameCanvas.cameraX + 176 - 2 * (GameCanvas.cameraY + 140) >> 6) * 4, (GameCanvas.cameraX + 176 + 2 * (GameCanvas.cameraY + 140) >> 6) * 4, (GameCanvas.cameraX - 2 * (GameCanvas.cameraY + 140) >> 6) * 4, (GameCanvas.cameraX + 2 * (GameCanvas.cameraY + 140) >> 6) * 4);
		GameCanvas.graphics.drawLine((GameCanvas.cameraX - 2 * (GameCanvas.cameraY + 140) >> 6) * 4, (GameCanvas.cameraX + 2 * (GameCanvas.cameraY + 140) >> 6) * 4, (GameCanvas.cameraX - 2 * GameCanvas.cameraY >> 6) * 4, (GameCanvas.cameraX + 2 * GameCanvas.cameraY >> 6) * 4);
		for (int team = 0; team < 2; team++)
		{
			for (int slot = 0; slot < 50; slot++)
			{
				if (GameCanvas.buildingInfo[team][8][slot] != -1)
				{
					if (team == 0) GameCanvas.graphics.setColor(0, 0, 220);
					else
					{
						// In the plain view, enemy buildings appear only where getCellBits returns
						// 2.
						if (minimapMode == 0 && GameCanvas.getCellBits((GameCanvas.buildingData[team][0][slot] >> 5) + (GameCanvas.buildingData[team][1][slot] >> 4) >> 1, (GameCanvas.buildingData[team][0][slot] >> 5) - (GameCanvas.buildingData[team][1][slot] >> 4) >> 1) != 2) continue;
						GameCanvas.graphics.setColor(220, 0, 0);
					}
					// Footprint 1 buildings are 4-pixel squares and larger ones 8-pixel squares,
					// centred on the building's position.
					if (GameCanvas.footprintSizes[GameCanvas.buildingInfo[team][0][slot]] == 1)
					{
						GameCanvas.graphics.fillRect((GameCanvas.buildingData[team][0][slot] - 2 * GameCanvas.buildingData[team][1][slot] >> 6) * 4 - 2, (GameCanvas.buildingData[team][0][slot] + 2 * GameCanvas.buildingData[team][1][slot] >> 6) * 4 - 2, 4, 4);
					} else
					{
						GameCanvas.graphics.fillRect((GameCanvas.buildingData[team][0][slot] - 2 * GameCanvas.buildingData[team][1][slot] >> 6) * 4 - 4, (GameCanvas.buildingData[team][0][slot] + 2 * GameCanvas.buildingData[team][1][slot] >> 6) * 4 - 4, 8, 8);
					}
				}
			}
			for (int slot = 0; slot < 50; slot++)
			{
				// Units still in training lack the alive bit and are not shown.
				if (GameCanvas.unitInfo[team][8][slot] != -1 && (GameCanvas.unitData[team][11][slot] & 1) != 0)
				{
					if (team == 0) GameCanvas.graphics.setColor(0, 0, 220);
					else
					{
						if (minimapMode == 0 && GameCanvas.getCellBits((GameCanvas.unitData[team][0][slot] >> 5) + (GameCanvas.unitData[team][1][slot] >> 4) >> 1, (GameCanvas.unitData[team][0][slot] >> 5) - (GameCanvas.unitData[team][1][slot] >> 4) >> 1) != 2) continue;
						GameCanvas.graphics.setColor(220, 0, 0);
					}
					GameCanvas.graphics.fillRect((GameCanvas.unitData[team][0][slot] - 2 * GameCanvas.unitData[team][1][slot] >> 6) * 4 - 2, (GameCanvas.unitData[team][0][slot] + 2 * GameCanvas.unitData[team][1][slot] >> 6) * 4 - 2, 4, 4);
				}
			}
		}
		GameCanvas.graphics.translate(-GameCanvas.scrollX, -GameCanvas.scrollY);
		GameCanvas.drawStatLine(3, 3, 0);
		// The countdown shows hours:minutes:seconds on black and turns red in the last minute.
		if (GameCanvas.timeLeft / 1000L > 0L)
		{
			if (GameCanvas.timeLeft / 1000L > 60L) GameCanvas.graphics.setColor(0);
			else GameCanvas.graphics.setColor(0xFF0000);
			GameCanvas.graphics.fillRect(141, 2, 35, 9);
			GameCanvas.drawTextAt(146, 3, formatTime(GameCanvas.timeLeft / 1000L), 1);
		}
		GameCanvas.drawCursor(GameCanvas.cursorX, GameCanvas.cursorY);
		GameCanvas.drawStatusBar();
		GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
	}

	// Moves the cursor, or scrolls the map when the cursor is at the edge
	private static void moveCursor(int dx, int dy)
	{
		// The cursor moves within 4 to 172 across and 4 to 136 down; beyond those limits it stays
		// put and the map scrolls the other way instead. drawMinimap clamps the scroll afterwards.
		if (GameCanvas.cursorX < 172 && dx > 0 || GameCanvas.cursorX > 4 && dx < 0) GameCanvas.cursorX += dx;
		else GameCanvas.scrollX -= dx;
		if (GameCanvas.cursorY < 136 && dy > 0 || GameCanvas.cursorY > 4 && dy < 0)
		{
			GameCanvas.cursorY += dy;
			return;
		}
		GameCanvas.scrollY -= dy;
	}

	static void setCursor(int x, int y)
	{
		// x and y are minimap pixels; on a map smaller than the area they get the same centring
		// offset drawMinimap uses. A point past the screen scrolls the map so the cursor sits 16
		// pixels inside: x 200 gives scrollX -40 and cursor 160, which is still map pixel 200.
		GameCanvas.cursorX = x;
		GameCanvas.cursorY = y;
		if (176 > GameCanvas.mapSize * 4) GameCanvas.cursorX += (176 - GameCanvas.mapSize * 4) / 2;
		if (140 > GameCanvas.mapSize * 4) GameCanvas.cursorY += (140 - GameCanvas.mapSize * 4) / 2;
		if (GameCanvas.cursorX > 176)
		{
			GameCanvas.scrollX = 176 - GameCanvas.cursorX - 16;
			GameCanvas.cursorX = 160;
		}
		if (GameCanvas.cursorY > 140)
		{
			GameCanvas.scrollY = 140 - GameCanvas.cursorY - 16;
			GameCanvas.cursorY = 124;
		}
	}

	static void updateMinimap()
	{
		// Checks for defeat first: team 0 defeated runs action 12, team 1 defeated runs action 13.
		// The game keeps running on this screen, so script events fire and updateUnits steps every
		// object.
		if (GameCanvas.isTeamDefeated(0))
		{
			GameCanvas.resetCounters();
			GameCanvas.runAction(12);
			return;
		}
		if (GameCanvas.isTeamDefeated(1))
		{
			GameCanvas.resetCounters();
			GameCanvas.runAction(13);
			return;
		}
		runScriptEvents();
		int moved = 0;
		// Held-key bits: 4 left, 0x20 right, 2 up, 0x40 down, and 8, 0x10, 0x80 and 0x2000 for the
		// four diagonals.
		if ((GameCanvas.heldKeys & 4) != 0)
		{
			moveCursor(-(GameCanvas.cursorSpeed >> 1), 0);
			moved = 1;
		}
		if ((GameCanvas.heldKeys & 0x20) != 0)
		{
			moveCursor(GameCanvas.cursorSpeed >> 1, 0);
			moved = 1;
		}
		if ((GameCanvas.heldKeys & 2) != 0)
		{
			moveCursor(0, -(GameCanvas.cursorSpeed >> 1));
			moved = 1;
		}
		if ((GameCanvas.heldKeys & 0x40) != 0)
		{
			moveCursor(0, GameCanvas.cursorSpeed >> 1);
			moved = 1;
		}
		if ((GameCanvas.heldKeys & 8) != 0)
		{
			moveCursor(-(GameCanvas.cursorSpeed >> 1), -(GameCanvas.cursorSpeed >> 1));
			moved = 1;
		}
		if ((GameCanvas.heldKeys & 0x10) != 0)
		{
			moveCursor(GameCanvas.cursorSpeed >> 1, -(GameCanvas.cursorSpeed >> 1));
			moved = 1;
		}
		if ((GameCanvas.heldKeys & 0x80) != 0)
		{
			moveCursor(-(GameCanvas.cursorSpeed >> 1), GameCanvas.cursorSpeed >> 1);
			moved = 1;
		}
		if ((GameCanvas.heldKeys & 0x2000) != 0)
		{
			moveCursor(GameCanvas.cursorSpeed >> 1, GameCanvas.cursorSpeed >> 1);
			moved = 1;
		}
		if (moved != 0)
		{
			// Speed grows 30 percent per held frame from 8 up to a cap of 24, and the cursor moves
			// by half of it: speeds 8, 10, 13, 16, 20 and 24 give steps of 4, 5, 6, 8, 10 and 12
			// pixels.
			GameCanvas.cursorSpeed = 13 * GameCanvas.cursorSpeed / 10;
			if (GameCanvas.cursorSpeed > 24) GameCanvas.cursorSpeed = 24;
		} else GameCanvas.cursorSpeed = 8;
		updateUnits();
	}

	static void updateUnits()
	{
		// Team 0 goes first, then team 1. Each team's buildings step before its units, so a unit
		// that finishes training in this frame is already updated in the same frame.
		for (byte team = 0; team < 2; team++)
		{
			for (byte slot = 0; slot < 50; slot++)
			{
				if (GameCanvas.buildingInfo[team][8][slot] > -1) updateBuilding(slot, team);
			}
			for (byte slot = 0; slot < 50; slot++)
			{
				if (GameCanvas.unitInfo[team][8][slot] > -1) updateUnit(slot, team);
			}
		}
	}

	private static void centerOnCursor()
	{
		// Reverses the minimap mapping: with map pixel (px, py) = cursor - scroll, world x = (px +
		// py) * 8 and y = (py - px) * 4. Example: (40, 20) gives 480 and -80, which is cell column
		// 10, row 5.
		GameCanvas.centerView((GameCanvas.cursorX - GameCanvas.scrollX + (GameCanvas.cursorY - GameCanvas.scrollY) << 5) / 4, (GameCanvas.cursorY - GameCanvas.scrollY - (GameCanvas.cursorX - GameCanvas.scrollX) << 4) / 4);
		GameCanvas.runAction(3);
	}

	static void handleMinimapInput()
	{
		// FIRE and 14 jump to the cursor; 15 and the # key just return to action 3.
		if (GameCanvas.keyState == 32768)
		{
			switch (GameCanvas.actionCode)
			{
				case Canvas.FIRE:
				case 14:
					centerOnCursor();
					return;
				case 15:
					GameCanvas.runAction(3);
					return;
				default:
					if (GameCanvas.keyCode == Canvas.KEY_POUND) GameCanvas.runAction(3);
					break;
			}
		}
	}

	static void plotMinimap(int row, int col)
	{
		// Draws in whatever colour the caller set on mapGraphics; the 3x3 square leaves a
		// one-pixel gap between cells.
		if (mapGraphics == null) return;
		mapGraphics.fillRect(col * 4, row * 4, 3, 3);
	}

	// === UNIT AND BUILDING LOGIC ===
	private static void resolveUnitAttack(byte unit, byte team)
	{
		// Called while bit 4 of unit field 11 (attacking) is set. Order 4 targets a unit and any
		// other order a building; field 6 is the target slot, and field 9 stores the shot state
		// returned by stepUnitShot, where 2 means a hit this frame.
		if (GameCanvas.unitInfo[team][5][unit] == 4)
		{
			GameCanvas.unitInfo[team][9][unit] = (byte) GameCanvas.stepUnitShot(unit, team, GameCanvas.unitData[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]], GameCanvas.unitData[(byte) (1 - team)][1][GameCanvas.unitInfo[team][6][unit]], (short) GameCanvas.shotSpeed[GameCanvas.unitInfo[team][0][unit]][team], (short) GameCanvas.shotSpeed[GameCanvas.unitInfo[team][0][unit]][team], (short) (2 * GameCanvas.spriteSizes[GameCanvas.unitInfo[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]]]));
			if (GameCanvas.unitInfo[team][9][unit] == 2)
			{
				if (team == 0) GameCanvas.playHitSound();
				else GameCanvas.playAlertSound();
				// Damage is the attack divided by the target's armour, rounded down, so 10 against
				// 3 removes 3.
				GameCanvas.unitData[(byte) (1 - team)][2][GameCanvas.unitInfo[team][6][unit]] -= GameCanvas.attackDamage[GameCanvas.unitInfo[team][0][unit]][team] / GameCanvas.armor[GameCanvas.unitInfo[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]]][(byte) (1 - team)];
				if (GameCanvas.unitData[(byte) (1 - team)][2][GameCanvas.unitInfo[team][6][unit]] <= 0)
				{
					// A target that is already dying (order 13) is not killed twice. Field 3 is
					// zeroed because the dying state counts frames in it.
					if (GameCanvas.unitInfo[(byte) (1 - team)][5][GameCanvas.unitInfo[team][6][unit]] != 13)
					{
						GameCanvas.playEffect(5);
						GameCanvas.releaseHarvestCell(GameCanvas.unitInfo[team][6][unit], (byte) (1 - team));
						GameCanvas.unitInfo[(byte) (1 - team)][5][GameCanvas.unitInfo[team][6][unit]] = 13;
						if (GameCanvas.unitInfo[(byte) (1 - team)][3][GameCanvas.unitInfo[team][6][unit]] == 127) GameCanvas.completedByType[(byte) (1 - team)][GameCanvas.unitInfo[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]]]--;
						GameCanvas.unitInfo[(byte) (1 - team)][3][GameCanvas.unitInfo[team][6][unit]] = 0;
						GameCanvas.unitsKilled[team]++;
						GameCanvas.killsByType[team][GameCanvas.unitInfo[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]]]++;
					}
					// The attacker resumes its saved order from field 4. A patrol (6) resumes as
					// state 3 with field 4 still 6, so it keeps patrolling.
					switch (GameCanvas.unitInfo[team][4][unit])
					{
						case 6:
							GameCanvas.unitInfo[team][5][unit] = 3;
							break;
						default:
							GameCanvas.unitInfo[team][5][unit] = GameCanvas.unitInfo[team][4][unit];
							break;
					}
				}
				// Setting and then toggling bit 4 always clears it, ending this attack until the
				// next one starts.
				GameCanvas.unitData[team][11][unit] |= 4;
				GameCanvas.unitData[team][11][unit] ^= 4;
				return;
			}
		} else
		{
			GameCanvas.unitInfo[team][9][unit] = (byte) GameCanvas.stepUnitShot(unit, team, GameCanvas.buildingData[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]], GameCanvas.buildingData[(byte) (1 - team)][1][GameCanvas.unitInfo[team][6][unit]], (short) GameCanvas.shotSpeed[GameCanvas.unitInfo[team][0][unit]][team], (short) GameCanvas.shotSpeed[GameCanvas.unitInfo[team][0][unit]][team], (short) (2 * GameCanvas.spriteSizes[GameCanvas.buildingInfo[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]]]));
			if (GameCanvas.unitInfo[team][9][unit] == 2)
			{
				if (team == 0) GameCanvas.playHitSound();
				else GameCanvas.playAlertSound();
				GameCanvas.buildingData[(byte) (1 - team)][2][GameCanvas.unitInfo[team][6][unit]] -= GameCanvas.attackDamage[GameCanvas.unitInfo[team][0][unit]][team] / GameCanvas.armor[GameCanvas.buildingInfo[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]]][(byte) (1 - team)];
				if (GameCanvas.buildingData[(byte) (1 - team)][2][GameCanvas.unitInfo[team][6][unit]] <= 0)
				{
					// Job 3 marks a destroyed building; if it was training (job 1), the unit in
					// training (field 9) is removed as well.
					if (GameCanvas.buildingInfo[(byte) (1 - team)][4][GameCanvas.unitInfo[team][6][unit]] != 3)
					{
						GameCanvas.playEffect(5);
						if (GameCanvas.buildingInfo[(byte) (1 - team)][4][GameCanvas.unitInfo[team][6][unit]] == 1) GameCanvas.removeUnit(GameCanvas.buildingInfo[(byte) (1 - team)][9][GameCanvas.unitInfo[team][6][unit]], (byte) (1 - team));
						GameCanvas.buildingInfo[(byte) (1 - team)][4][GameCanvas.unitInfo[team][6][unit]] = 3;
						if (GameCanvas.buildingInfo[(byte) (1 - team)][3][GameCanvas.unitInfo[team][6][unit]] == 127) GameCanvas.completedByType[(byte) (1 - team)][GameCanvas.buildingInfo[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]]]--;
						GameCanvas.buildingInfo[(byte) (1 - team)][3][GameCanvas.unitInfo[team][6][unit]] = 0;
						GameCanvas.buildingsDestroyed[team]++;
						GameCanvas.killsByType[team][GameCanvas.buildingInfo[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]]]++;
					}
					switch (GameCanvas.unitInfo[team][4][unit])
					{
						case 6:
							GameCanvas.unitInfo[team][5][unit] = 3;
							break;
						default:
							GameCanvas.unitInfo[team][5][unit] = GameCanvas.unitInfo[team][4][unit];
							break;
					}
				}
				GameCanvas.unitData[team][11][unit] |= 4;
				GameCanvas.unitData[team][11][unit] ^= 4;
			}
		}
	}

	private static void resolveTowerAttack(byte tower, byte team)
	{
		// The tower's field 9 holds its target unit and field 7 the shot state; damage lands only
		// while the target still has hit points.
		GameCanvas.buildingInfo[team][7][tower] = (byte) GameCanvas.stepTowerShot(tower, team, GameCanvas.unitData[(byte) (1 - team)][0][GameCanvas.buildingInfo[team][9][tower]], GameCanvas.unitData[(byte) (1 - team)][1][GameCanvas.buildingInfo[team][9][tower]], (short) GameCanvas.shotSpeed[GameCanvas.buildingInfo[team][0][tower]][team], (short) GameCanvas.shotSpeed[GameCanvas.buildingInfo[team][0][tower]][team], (short) (2 * GameCanvas.spriteSizes[GameCanvas.unitInfo[(byte) (1 - team)][0][GameCanvas.buildingInfo[team][9][tower]]]));
		if (GameCanvas.buildingInfo[team][7][tower] == 2 && GameCanvas.unitData[(byte) (1 - team)][2][GameCanvas.buildingInfo[team][9][tower]] > 0)
		{
			if (team == 0) GameCanvas.playHitSound();
			else GameCanvas.playAlertSound();
			GameCanvas.unitData[(byte) (1 - team)][2][GameCanvas.buildingInfo[team][9][tower]] -= GameCanvas.attackDamage[GameCanvas.buildingInfo[team][0][tower]][team] / GameCanvas.armor[GameCanvas.unitInfo[(byte) (1 - team)][0][GameCanvas.buildingInfo[team][9][tower]]][(byte) (1 - team)];
			// The kill is counted only if neither field 5 nor field 4 of the target is 13.
			if (GameCanvas.unitData[(byte) (1 - team)][2][GameCanvas.buildingInfo[team][9][tower]] <= 0 && GameCanvas.unitInfo[(byte) (1 - team)][5][GameCanvas.buildingInfo[team][9][tower]] != 13 && GameCanvas.unitInfo[(byte) (1 - team)][4][GameCanvas.buildingInfo[team][9][tower]] != 13)
			{
				GameCanvas.playEffect(5);
				GameCanvas.releaseHarvestCell(GameCanvas.buildingInfo[team][9][tower], (byte) (1 - team));
				GameCanvas.unitInfo[(byte) (1 - team)][5][GameCanvas.buildingInfo[team][9][tower]] = 13;
				if (GameCanvas.unitInfo[(byte) (1 - team)][3][GameCanvas.buildingInfo[team][9][tower]] == 127) GameCanvas.completedByType[(byte) (1 - team)][GameCanvas.unitInfo[(byte) (1 - team)][0][GameCanvas.buildingInfo[team][9][tower]]]--;
				GameCanvas.unitInfo[(byte) (1 - team)][3][GameCanvas.buildingInfo[team][9][tower]] = 0;
				GameCanvas.unitsKilled[team]++;
				GameCanvas.killsByType[team][GameCanvas.unitInfo[(byte) (1 - team)][0][GameCanvas.buildingInfo[team][9][tower]]]++;
			}
			// Clears bit 2, the tower's attacking flag, after the hit.
			GameCanvas.buildingData[team][3][tower] |= 2;
			GameCanvas.buildingData[team][3][tower] ^= 2;
		}
	}

	// State machine of a single unit; field 5 holds the current order, field 4 the order to resume
	private static void updateUnit(byte unit, byte team)
	{
		// Units still in training (alive bit 1 clear) do nothing. The push offsets in fields 9 and
		// 10 are applied when either is positive and then cleared; the saved values are used below
		// to back off when a move leaves the unit where it started the frame.
		if ((GameCanvas.unitData[team][11][unit] & 1) == 0) return;
		short pushX = GameCanvas.unitData[team][9][unit];
		short pushY = GameCanvas.unitData[team][10][unit];
		short oldX = GameCanvas.unitData[team][0][unit];
		short oldY = GameCanvas.unitData[team][1][unit];
		if (pushX > 0 || pushY > 0)
		{
			GameCanvas.moveUnit(unit, team, GameCanvas.unitData[team][0][unit] + pushX, GameCanvas.unitData[team][1][unit] + pushY, (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], 0);
			GameCanvas.unitData[team][9][unit] = 0;
			GameCanvas.unitData[team][10][unit] = 0;
		}
		// An attack in progress is resolved every frame before the order logic runs.
		if ((GameCanvas.unitData[team][11][unit] & 4) != 0) resolveUnitAttack(unit, team);
		switch (GameCanvas.unitInfo[team][5][unit])
		{
			case 0:
				// An idle team 1 worker starts harvesting on its own once team 1 has a completed
				// kind 3 building; findHarvestCell returns the tile packed as x << 8 | y.
				if (team == 1 && GameCanvas.unitInfo[team][0][unit] == 0 && GameCanvas.completedByType[1][3] > 0)
				{
					short cell = GameCanvas.findHarvestCell(unit, team);
					GameCanvas.commandUnit(7, unit, team, -1, (byte) (cell >> 8) + (byte) (cell ^ cell >> 8 << 8) << 5, (byte) (cell >> 8) - (byte) (cell ^ cell >> 8 << 8) << 4, -1, -1);
					return;
				}
				break;
			case 1:
			{
				// Workers do nothing in the guard state; combat units look for a tower first, then
				// a unit, then any building.
				if (GameCanvas.unitInfo[team][0][unit] == 0) return;
				byte tower;
				if ((tower = GameCanvas.findEnemyTower(unit, team)) != -1)
				{
					GameCanvas.unitInfo[team][5][unit] = 5;
					GameCanvas.unitInfo[team][6][unit] = tower;
					return;
				}
				byte enemy;
				if ((enemy = GameCanvas.findEnemyUnit(unit, team)) != -1)
				{
					GameCanvas.unitInfo[team][5][unit] = 4;
					GameCanvas.unitInfo[team][6][unit] = enemy;
					return;
				}
				byte building;
				if ((building = GameCanvas.findEnemyBuilding(unit, team)) != -1)
				{
					GameCanvas.unitInfo[team][5][unit] = 5;
					GameCanvas.unitInfo[team][6][unit] = building;
					return;
				}
				break;
			}
			case 2:
			{
				short speed = (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team];
				// Walks toward fields 3 and 4; moveUnit returns true on arrival.
				if (GameCanvas.moveUnit(unit, team, GameCanvas.unitData[team][3][unit], GameCanvas.unitData[team][4][unit], speed, GameCanvas.spriteSizes[GameCanvas.unitInfo[team][0][unit]]))
				{
					// A harvester reaching a drop-off that still exists delivers half of its load,
					// so 60 gives 30 gold, then walks back to the spot saved in fields 5 and 6.
					if (GameCanvas.unitInfo[team][4][unit] == 7)
					{
						if (GameCanvas.buildingInfo[team][8][GameCanvas.unitInfo[team][6][unit]] != -1)
						{
							GameCanvas.gold[team] += GameCanvas.unitInfo[team][10][unit] / 2;
							GameCanvas.goldMined[team] += GameCanvas.unitInfo[team][10][unit] / 2;
							GameCanvas.unitInfo[team][10][unit] = 0;
							GameCanvas.unitInfo[team][5][unit] = 7;
							GameCanvas.unitData[team][3][unit] = GameCanvas.unitData[team][5][unit];
							GameCanvas.unitData[team][4][unit] = GameCanvas.unitData[team][6][unit];
							return;
						}
						int dropOff;
						// If the drop-off is gone, another one is chosen; with none left, the unit
						// falls back to guarding.
						if ((dropOff = GameCanvas.findNearestDropOff(unit, team)) != -1)
						{
							GameCanvas.unitInfo[team][6][unit] = (byte) dropOff;
							GameCanvas.unitData[team][3][unit] = GameCanvas.buildingData[team][0][dropOff];
							GameCanvas.unitData[team][4][unit] = GameCanvas.buildingData[team][1][dropOff];
							return;
						}
						GameCanvas.unitInfo[team][5][unit] = 1;
						GameCanvas.unitInfo[team][4][unit] = 1;
						return;
					}
					GameCanvas.unitInfo[team][5][unit] = 1;
					GameCanvas.unitInfo[team][4][unit] = 1;
					return;
				}
				// No progress since the start of the frame, so the unit steps back against the
				// push to get unstuck.
				if (GameCanvas.unitData[team][0][unit] == oldX && GameCanvas.unitData[team][1][unit] == oldY)
				{
					GameCanvas.moveUnit(unit, team, GameCanvas.unitData[team][0][unit] - pushX, GameCanvas.unitData[team][1][unit] - pushY, (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], 0);
					return;
				}
				break;
			}
			case 3:
			{
				// Attack-move: scans for targets in the same order as the guard state and
				// otherwise keeps walking.
				if (GameCanvas.unitInfo[team][0][unit] == 0) return;
				byte tower;
				if ((tower = GameCanvas.findEnemyTower(unit, team)) != -1)
				{
					GameCanvas.unitInfo[team][5][unit] = 5;
					GameCanvas.unitInfo[team][6][unit] = tower;
					return;
				}
				byte enemy;
				if ((enemy = GameCanvas.findEnemyUnit(unit, team)) != -1)
				{
					GameCanvas.unitInfo[team][5][unit] = 4;
					GameCanvas.unitInfo[team][6][unit] = enemy;
					return;
				}
				byte building;
				if ((building = GameCanvas.findEnemyBuilding(unit, team)) != -1)
				{
					GameCanvas.unitInfo[team][5][unit] = 5;
					GameCanvas.unitInfo[team][6][unit] = building;
					return;
				}
				short speed = (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team];
				if (GameCanvas.moveUnit(unit, team, GameCanvas.unitData[team][3][unit], GameCanvas.unitData[team][4][unit], speed, GameCanvas.spriteSizes[GameCanvas.unitInfo[team][0][unit]]))
				{
					switch (GameCanvas.unitInfo[team][4][unit])
					{
						case 6:
						{
							// Patrol: swap the two way points
							short nextX = GameCanvas.unitData[team][5][unit];
							short nextY = GameCanvas.unitData[team][6][unit];
							GameCanvas.unitData[team][5][unit] = GameCanvas.unitData[team][3][unit];
							GameCanvas.unitData[team][6][unit] = GameCanvas.unitData[team][4][unit];
							GameCanvas.unitData[team][3][unit] = nextX;
							GameCanvas.unitData[team][4][unit] = nextY;
							return;
						}
						default:
							GameCanvas.unitInfo[team][5][unit] = 1;
							GameCanvas.unitInfo[team][4][unit] = 1;
							return;
					}
				}
				if (GameCanvas.unitData[team][0][unit] == oldX && GameCanvas.unitData[team][1][unit] == oldY)
				{
					GameCanvas.moveUnit(unit, team, GameCanvas.unitData[team][0][unit] - pushX, GameCanvas.unitData[team][1][unit] - pushY, (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], 0);
					return;
				}
				break;
			}
			case 4:
				if (GameCanvas.unitInfo[team][0][unit] == 0) return;
				// Squared distances avoid a square root: dx 30 and dy 40 give 2500, which is
				// within a range of 50 because 2500 is not greater than 50 * 50.
				if ((GameCanvas.unitData[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]] - GameCanvas.unitData[team][0][unit]) * (GameCanvas.unitData[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]] - GameCanvas.unitData[team][0][unit]) + (GameCanvas.unitData[(byte) (1 - team)][1][GameCanvas.unitInfo[team][6][unit]] - GameCanvas.unitData[team][1][unit]) * (GameCanvas.unitData[(byte) (1 - team)][1][GameCanvas.unitInfo[team][6][unit]] - GameCanvas.unitData[team][1][unit]) > GameCanvas.attackRanges[GameCanvas.unitInfo[team][0][unit]][team] * GameCanvas.attackRanges[GameCanvas.unitInfo[team][0][unit]][team])
				{
					GameCanvas.moveUnit(unit, team, GameCanvas.unitData[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]], GameCanvas.unitData[(byte) (1 - team)][1][GameCanvas.unitInfo[team][6][unit]], (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], GameCanvas.spriteSizes[GameCanvas.unitInfo[team][0][unit]]);
					if (GameCanvas.unitData[team][0][unit] == oldX && GameCanvas.unitData[team][1][unit] == oldY)
					{
						GameCanvas.moveUnit(unit, team, GameCanvas.unitData[team][0][unit] - pushX, GameCanvas.unitData[team][1][unit] - pushY, (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], 0);
					}
					return;
				}
				if ((GameCanvas.unitData[team][11][unit] & 4) == 0)
				{
					// Starting an attack sets the attacking bit, records the firing position in
					// fields 7 and 8, and resolves the first frame at once.
					GameCanvas.unitData[team][11][unit] |= 4;
					GameCanvas.unitData[team][7][unit] = GameCanvas.unitData[team][0][unit];
					GameCanvas.unitData[team][8][unit] = GameCanvas.unitData[team][1][unit];
					resolveUnitAttack(unit, team);
					return;
				}
				break;
			case 5:
				if (GameCanvas.unitInfo[team][0][unit] == 0) return;
				if ((GameCanvas.buildingData[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]] - GameCanvas.unitData[team][0][unit]) * (GameCanvas.buildingData[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]] - GameCanvas.unitData[team][0][unit]) + (GameCanvas.buildingData[(byte) (1 - team)][1][GameCanvas.unitInfo[team][6][unit]] - GameCanvas.unitData[team][1][unit]) * (GameCanvas.buildingData[(byte) (1 - team)][1][GameCanvas.unitInfo[team][6][unit]] - GameCanvas.unitData[team][1][unit]) > GameCanvas.attackRanges[GameCanvas.unitInfo[team][0][unit]][team] * GameCanvas.attackRanges[GameCanvas.unitInfo[team][0][unit]][team])
				{
					GameCanvas.moveUnit(unit, team, GameCanvas.buildingData[(byte) (1 - team)][0][GameCanvas.unitInfo[team][6][unit]], GameCanvas.buildingData[(byte) (1 - team)][1][GameCanvas.unitInfo[team][6][unit]], (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], GameCanvas.spriteSizes[GameCanvas.unitInfo[team][0][unit]]);
					if (GameCanvas.unitData[team][0][unit] == oldX && GameCanvas.unitData[team][1][unit] == oldY)
					{
						GameCanvas.moveUnit(unit, team, GameCanvas.unitData[team][0][unit] - pushX, GameCanvas.unitData[team][1][unit] - pushY, (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], 0);
					}
					return;
				}
				if ((GameCanvas.unitData[team][11][unit] & 4) == 0)
				{
					GameCanvas.unitData[team][11][unit] |= 4;
					GameCanvas.unitData[team][7][unit] = GameCanvas.unitData[team][0][unit];
					GameCanvas.unitData[team][8][unit] = GameCanvas.unitData[team][1][unit];
					resolveUnitAttack(unit, team);
					return;
				}
				break;
			case 7:
				if (GameCanvas.moveUnit(unit, team, GameCanvas.unitData[team][3][unit], GameCanvas.unitData[team][4][unit], (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], GameCanvas.spriteSizes[GameCanvas.unitInfo[team][0][unit]]))
				{
					// On arrival the harvest spot is converted from world to cell coordinates.
					byte cellX = (byte) ((GameCanvas.unitData[team][3][unit] >> 5) + (GameCanvas.unitData[team][4][unit] >> 4) >> 1);
					byte cellY = (byte) ((GameCanvas.unitData[team][3][unit] >> 5) - (GameCanvas.unitData[team][4][unit] >> 4) >> 1);
					if (GameCanvas.getPieceCell(cellX, cellY) > 0)
					{
						// Carries up to 60. The first gather takes one piece from the cell, and
						// each gather adds 1 plus the team's level of research 1, capped at what
						// the cell holds; at level 1 that is 2 per frame, or 30 frames to fill.
						if (GameCanvas.unitInfo[team][10][unit] < 60)
						{
							if (GameCanvas.unitInfo[team][10][unit] == 0) GameCanvas.setPieceCell(cellX, cellY, GameCanvas.getPieceCell(cellX, cellY) - 1);
							GameCanvas.unitInfo[team][10][unit] += Math.min(1 + GameCanvas.researchLevels[1][team], GameCanvas.getPieceCell(cellX, cellY));
							return;
						}
						int dropOff;
						// When full, heads to the nearest drop-off and keeps the harvest spot in
						// fields 5 and 6; with no drop-off, the worker goes idle.
						if ((dropOff = GameCanvas.findNearestDropOff(unit, team)) > -1)
						{
							GameCanvas.unitInfo[team][5][unit] = 2;
							GameCanvas.unitInfo[team][6][unit] = (byte) dropOff;
							GameCanvas.unitData[team][5][unit] = GameCanvas.unitData[team][3][unit];
							GameCanvas.unitData[team][6][unit] = GameCanvas.unitData[team][4][unit];
							GameCanvas.unitData[team][3][unit] = GameCanvas.buildingData[team][0][dropOff];
							GameCanvas.unitData[team][4][unit] = GameCanvas.buildingData[team][1][dropOff];
							return;
						}
						GameCanvas.unitInfo[team][5][unit] = 0;
						GameCanvas.unitInfo[team][4][unit] = 0;
						return;
					}
					// An exhausted cell is released, and the next one is reserved with tryFlag.
					GameCanvas.unflag(cellX, cellY);
					short cell;
					byte nextX = (byte) ((cell = GameCanvas.findHarvestCell(unit, team)) >> 8);
					byte nextY = (byte) (cell ^ cell >> 8 << 8);
					GameCanvas.unitData[team][3][unit] = (short) (nextX + nextY << 5);
					GameCanvas.unitData[team][4][unit] = (short) (nextX - nextY << 4);
					GameCanvas.tryFlag(nextX, nextY);
					return;
				}
				break;
			case 8:
				if (GameCanvas.moveUnit(unit, team, GameCanvas.unitData[team][3][unit], GameCanvas.unitData[team][4][unit], (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], GameCanvas.spriteSizes[GameCanvas.unitInfo[team][0][unit]]))
				{
					byte size = GameCanvas.footprintSizes[GameCanvas.unitInfo[team][6][unit]];
					// On arrival, the footprint's corner tile is found by subtracting the
					// footprint << 5 offset that was added when the order was given; if the area
					// is taken, the order is dropped.
					if (!GameCanvas.isAreaFree((GameCanvas.unitData[team][3][unit] - (GameCanvas.footprintSizes[GameCanvas.unitInfo[team][6][unit]] << 5) >> 5) + (GameCanvas.unitData[team][4][unit] >> 4) >> 1, (GameCanvas.unitData[team][3][unit] - (GameCanvas.footprintSizes[GameCanvas.unitInfo[team][6][unit]] << 5) >> 5) - (GameCanvas.unitData[team][4][unit] >> 4) >> 1, size, size))
					{
						GameCanvas.unitInfo[team][5][unit] = 0;
						GameCanvas.unitInfo[team][4][unit] = 0;
						return;
					}
					// Field 6 changes from the kind to build to the new building's slot, which
					// state 9 then constructs.
					GameCanvas.unitInfo[team][6][unit] = (byte) GameCanvas.placeUnit(GameCanvas.unitInfo[team][6][unit], team, GameCanvas.unitData[team][3][unit], GameCanvas.unitData[team][4][unit], false);
					if (GameCanvas.unitInfo[team][6][unit] > -1)
					{
						GameCanvas.unitInfo[team][5][unit] = 9;
						GameCanvas.unitInfo[team][4][unit] = 9;
						return;
					}
					GameCanvas.unitInfo[team][5][unit] = 0;
					GameCanvas.unitInfo[team][4][unit] = 0;
					return;
				}
				break;
			case 9:
				if (GameCanvas.moveUnit(unit, team, GameCanvas.buildingData[team][0][GameCanvas.unitInfo[team][6][unit]], GameCanvas.buildingData[team][1][GameCanvas.unitInfo[team][6][unit]], (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], GameCanvas.spriteSizes[GameCanvas.unitInfo[team][0][unit]]))
				{
					// Building field 3 keeps a timer in its high byte, capped below 32512 (0x7F00)
					// so adding to the short cannot overflow. Each frame adds 1 plus the research
					// 2 level; once buildTimes is reached the high byte is cleared, the low byte
					// is kept, and progress (buildingInfo field 3) rises by one. Example: build
					// time 4 at level 0 advances progress every 4 frames.
					if (GameCanvas.buildingData[team][3][GameCanvas.unitInfo[team][6][unit]] < 32512)
					{
						GameCanvas.buildingData[team][3][GameCanvas.unitInfo[team][6][unit]] += 1 + GameCanvas.researchLevels[2][team] << 8;
						if ((GameCanvas.buildingData[team][3][GameCanvas.unitInfo[team][6][unit]] & 0xff00) >> 8 >= GameCanvas.buildTimes[GameCanvas.buildingInfo[team][0][GameCanvas.unitInfo[team][6][unit]]])
						{
							GameCanvas.buildingData[team][3][GameCanvas.unitInfo[team][6][unit]] = (short) (byte) (0 + GameCanvas.buildingData[team][3][GameCanvas.unitInfo[team][6][unit]] % 256);
							if (GameCanvas.buildingInfo[team][3][GameCanvas.unitInfo[team][6][unit]] < 127)
							{
								GameCanvas.buildingInfo[team][3][GameCanvas.unitInfo[team][6][unit]]++;
								// Progress is still below 127, so construction continues.
								if (GameCanvas.buildingInfo[team][3][GameCanvas.unitInfo[team][6][unit]] < 127 && GameCanvas.buildingInfo[team][3][GameCanvas.unitInfo[team][6][unit]] >= 0) break;
								GameCanvas.buildingInfo[team][3][GameCanvas.unitInfo[team][6][unit]] = 127;
								GameCanvas.completedByType[team][GameCanvas.buildingInfo[team][0][GameCanvas.unitInfo[team][6][unit]]]++;
								// A finished kind 7 building raises supply by 3, capped at 50.
								if (GameCanvas.buildingInfo[team][0][GameCanvas.unitInfo[team][6][unit]] == 7) GameCanvas.supplyCap[team] = (byte) Math.min(GameCanvas.supplyCap[team] + 3, 50);
								GameCanvas.unitInfo[team][5][unit] = 0;
								GameCanvas.unitInfo[team][4][unit] = 0;
								if (team == 0)
								{
									// Event messages 0 to 4 belong to building kinds 3 to 7;
									// packPoint carries the building's tile with the message.
									GameCanvas.addMessage(eventStrings[0 + GameCanvas.buildingInfo[team][0][GameCanvas.unitInfo[team][6][unit]] - 3], packPoint((GameCanvas.buildingData[team][0][GameCanvas.unitInfo[team][6][unit]] >> 5) + (GameCanvas.buildingData[team][1][GameCanvas.unitInfo[team][6][unit]] >> 4) >> 1, (GameCanvas.buildingData[team][0][GameCanvas.unitInfo[team][6][unit]] >> 5) - (GameCanvas.buildingData[team][1][GameCanvas.unitInfo[team][6][unit]] >> 4) >> 1));
									GameCanvas.playBeepSound();
									return;
								}
								break;
							}
							// Reached only when the building was already complete.
							GameCanvas.unitInfo[team][5][unit] = 0;
							GameCanvas.unitInfo[team][4][unit] = 0;
							return;
						}
						break;
					}
					GameCanvas.unitInfo[team][5][unit] = 0;
					GameCanvas.unitInfo[team][4][unit] = 0;
					return;
				}
				if (GameCanvas.unitData[team][0][unit] == oldX && GameCanvas.unitData[team][1][unit] == oldY)
				{
					GameCanvas.moveUnit(unit, team, GameCanvas.unitData[team][0][unit] - pushX, GameCanvas.unitData[team][1][unit] - pushY, (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], 0);
					return;
				}
				break;
			case 10:
				if (GameCanvas.moveUnit(unit, team, GameCanvas.buildingData[team][0][GameCanvas.unitInfo[team][6][unit]], GameCanvas.buildingData[team][1][GameCanvas.unitInfo[team][6][unit]], (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], GameCanvas.spriteSizes[GameCanvas.unitInfo[team][0][unit]]))
				{
					// Repair uses the same timer and adds one hit point per cycle until the
					// maximum.
					if (GameCanvas.buildingData[team][2][GameCanvas.unitInfo[team][6][unit]] < GameCanvas.maxHitPoints[GameCanvas.buildingInfo[team][0][GameCanvas.unitInfo[team][6][unit]]])
					{
						GameCanvas.buildingData[team][3][GameCanvas.unitInfo[team][6][unit]] += 1 + GameCanvas.researchLevels[2][team] << 8;
						if ((GameCanvas.buildingData[team][3][GameCanvas.unitInfo[team][6][unit]] & 0xff00) >> 8 >= GameCanvas.buildTimes[GameCanvas.buildingInfo[team][0][GameCanvas.unitInfo[team][6][unit]]])
						{
							GameCanvas.buildingData[team][3][GameCanvas.unitInfo[team][6][unit]] = (short) (byte) (0 + GameCanvas.buildingData[team][3][GameCanvas.unitInfo[team][6][unit]] % 256);
							GameCanvas.buildingData[team][2][GameCanvas.unitInfo[team][6][unit]]++;
							if (GameCanvas.buildingData[team][2][GameCanvas.unitInfo[team][6][unit]] >= GameCanvas.maxHitPoints[GameCanvas.buildingInfo[team][0][GameCanvas.unitInfo[team][6][unit]]])
							{
								GameCanvas.buildingData[team][2][GameCanvas.unitInfo[team][6][unit]] = GameCanvas.maxHitPoints[GameCanvas.buildingInfo[team][0][GameCanvas.unitInfo[team][6][unit]]];
								if (team == 0)
								{
									GameCanvas.addMessage(eventStrings[5], packPoint((GameCanvas.buildingData[team][0][GameCanvas.unitInfo[team][6][unit]] >> 5) + (GameCanvas.buildingData[team][1][GameCanvas.unitInfo[team][6][unit]] >> 4) >> 1, (GameCanvas.buildingData[team][0][GameCanvas.unitInfo[team][6][unit]] >> 5) - (GameCanvas.buildingData[team][1][GameCanvas.unitInfo[team][6][unit]] >> 4) >> 1));
								}
								GameCanvas.unitInfo[team][5][unit] = 0;
								GameCanvas.unitInfo[team][4][unit] = 0;
								return;
							}
						}
						break;
					}
					GameCanvas.unitInfo[team][5][unit] = 0;
					GameCanvas.unitInfo[team][4][unit] = 0;
					return;
				}
				if (GameCanvas.unitData[team][0][unit] == oldX && GameCanvas.unitData[team][1][unit] == oldY)
				{
					GameCanvas.moveUnit(unit, team, GameCanvas.unitData[team][0][unit] - pushX, GameCanvas.unitData[team][1][unit] - pushY, (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], 0);
					return;
				}
				break;
			case 11:
				if (GameCanvas.moveUnit(unit, team, GameCanvas.unitData[team][0][GameCanvas.unitInfo[team][6][unit]], GameCanvas.unitData[team][1][GameCanvas.unitInfo[team][6][unit]], (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], GameCanvas.spriteSizes[GameCanvas.unitInfo[team][0][unit]]))
				{
					// Unit repair keeps its timer in the high byte of the target unit's field 11,
					// next to the flag bits in its low byte.
					if (GameCanvas.unitData[team][2][GameCanvas.unitInfo[team][6][unit]] < GameCanvas.maxHitPoints[GameCanvas.unitInfo[team][0][GameCanvas.unitInfo[team][6][unit]]])
					{
						GameCanvas.unitData[team][11][GameCanvas.unitInfo[team][6][unit]] += 1 + GameCanvas.researchLevels[2][team] << 8;
						if ((GameCanvas.unitData[team][11][GameCanvas.unitInfo[team][6][unit]] & 0xff00) >> 8 >= GameCanvas.buildTimes[GameCanvas.unitInfo[team][0][GameCanvas.unitInfo[team][6][unit]]])
						{
							GameCanvas.unitData[team][11][GameCanvas.unitInfo[team][6][unit]] = (short) (byte) (0 + GameCanvas.unitData[team][11][GameCanvas.unitInfo[team][6][unit]] % 256);
							GameCanvas.unitData[team][2][GameCanvas.unitInfo[team][6][unit]]++;
							if (GameCanvas.unitData[team][2][GameCanvas.unitInfo[team][6][unit]] >= GameCanvas.maxHitPoints[GameCanvas.unitInfo[team][0][GameCanvas.unitInfo[team][6][unit]]])
							{
								if (team == 0)
								{
									GameCanvas.addMessage(eventStrings[6], packPoint((GameCanvas.unitData[team][0][GameCanvas.unitInfo[team][6][unit]] >> 5) + (GameCanvas.unitData[team][1][GameCanvas.unitInfo[team][6][unit]] >> 4) >> 1, (GameCanvas.unitData[team][0][GameCanvas.unitInfo[team][6][unit]] >> 5) - (GameCanvas.unitData[team][1][GameCanvas.unitInfo[team][6][unit]] >> 4) >> 1));
								}
								GameCanvas.unitInfo[team][5][unit] = 0;
								GameCanvas.unitInfo[team][4][unit] = 0;
								return;
							}
						}
						break;
					}
					GameCanvas.unitInfo[team][5][unit] = 0;
					GameCanvas.unitInfo[team][4][unit] = 0;
					return;
				}
				if (GameCanvas.unitData[team][0][unit] == oldX && GameCanvas.unitData[team][1][unit] == oldY)
				{
					GameCanvas.moveUnit(unit, team, GameCanvas.unitData[team][0][unit] - pushX, GameCanvas.unitData[team][1][unit] - pushY, (short) GameCanvas.moveSpeed[GameCanvas.unitInfo[team][0][unit]][team], 0);
				}
				break;
			case 13:
				// Dying: removed after eight frames
				GameCanvas.unitInfo[team][3][unit]++;
				// Dying state: field 3 counts frames from the 0 set at the kill.
				if (GameCanvas.unitInfo[team][3][unit] >= 8)
				{
					GameCanvas.removeUnit(unit, team);
					return;
				}
				break;
			default:
				break;
		}
	}

	private static void updateTower(byte tower, byte team)
	{
		// Only completed towers act.
		if (GameCanvas.buildingInfo[team][3][tower] < 127) return;
		// While idle, field 7 cycles 0 to 63 and the facing in field 2 turns every 16 frames,
		// (count >> 4) % 4. Field 7 also holds the shot state while the tower attacks.
		if ((GameCanvas.buildingData[team][3][tower] & 2) == 0 && GameCanvas.buildingInfo[team][4][tower] != 3)
		{
			if (GameCanvas.buildingInfo[team][7][tower] < 127) GameCanvas.buildingInfo[team][7][tower]++;
			else GameCanvas.buildingInfo[team][7][tower] = 0;
			if (GameCanvas.buildingInfo[team][7][tower] == 64) GameCanvas.buildingInfo[team][7][tower] = 0;
			GameCanvas.buildingInfo[team][2][tower] = (byte) ((GameCanvas.buildingInfo[team][7][tower] >> 4) % 4);
		}
		if ((GameCanvas.buildingData[team][3][tower] & 2) != 0)
		{
			resolveTowerAttack(tower, team);
			int towerX = (GameCanvas.buildingData[team][0][tower] >> 5) + (GameCanvas.buildingData[team][1][tower] >> 4) >> 1;
			int towerY = (GameCanvas.buildingData[team][0][tower] >> 5) - (GameCanvas.buildingData[team][1][tower] >> 4) >> 1;
			int targetX = (GameCanvas.unitData[(byte) (1 - team)][0][GameCanvas.buildingInfo[team][9][tower]] >> 5) + (GameCanvas.unitData[(byte) (1 - team)][1][GameCanvas.buildingInfo[team][9][tower]] >> 4) >> 1;
			int targetY = (GameCanvas.unitData[(byte) (1 - team)][0][GameCanvas.buildingInfo[team][9][tower]] >> 5) - (GameCanvas.unitData[(byte) (1 - team)][1][GameCanvas.buildingInfo[team][9][tower]] >> 4) >> 1;
			int dx = targetX - towerX;
			int dy = targetY - towerY;
			// Turn the tower towards the target
			int direction = 0;
			// Each quadrant picks the facing by the larger axis: dx 3 and dy -5 give 1, dx 5 and
			// dy -3 give 0.
			if (dx <= 0 && dy < 0)
			{
				if (-dx < -dy) direction = 1;
				else direction = 2;
			}
			if (dx > 0 && dy < 0)
			{
				if (dx < -dy) direction = 1;
				else direction = 0;
			}
			if (dx <= 0 && dy >= 0)
			{
				if (-dx < dy) direction = 3;
				else direction = 2;
			}
			if (dx > 0 && dy >= 0)
			{
				if (dx < dy) direction = 3;
				else direction = 0;
			}
			GameCanvas.buildingInfo[team][2][tower] = (byte) direction;
			return;
		}
		byte target;
		// A new target sets attacking bit 2, records the tower position in fields 4 and 5, and
		// fires at once.
		if ((target = GameCanvas.findTargetInRange(tower, team)) != -1)
		{
			GameCanvas.buildingInfo[team][9][tower] = target;
			GameCanvas.buildingData[team][3][tower] |= 2;
			GameCanvas.buildingData[team][4][tower] = GameCanvas.buildingData[team][0][tower];
			GameCanvas.buildingData[team][5][tower] = GameCanvas.buildingData[team][1][tower];
			resolveTowerAttack(tower, team);
		}
	}

	// Field 4 holds the building's job: 1 training a unit, 2 researching, 3 being destroyed
	private static void updateBuilding(byte building, byte team)
	{
		// Training (job 1): the high byte of the unit's field 11 counts frames; every buildTimes
		// frames the building's progress (field 3) rises by one, and at 127 the unit gets its
		// alive bit and counts as completed.
		switch (GameCanvas.buildingInfo[team][4][building])
		{
			case 1:
				// The 32512 cap keeps the short timer from overflowing.
				if (GameCanvas.unitData[team][11][GameCanvas.buildingInfo[team][9][building]] < 32512)
				{
					GameCanvas.unitData[team][11][GameCanvas.buildingInfo[team][9][building]] += 256;
					if ((GameCanvas.unitData[team][11][GameCanvas.buildingInfo[team][9][building]] & 0xff00) >> 8 >= GameCanvas.buildTimes[GameCanvas.unitInfo[team][0][GameCanvas.buildingInfo[team][9][building]]])
					{
						GameCanvas.unitData[team][11][GameCanvas.buildingInfo[team][9][building]] = (short) (byte) (0 + GameCanvas.unitData[team][11][GameCanvas.buildingInfo[team][9][building]] % 256);
						GameCanvas.buildingInfo[team][3][building]++;
						if (GameCanvas.buildingInfo[team][3][building] >= 127)
						{
							GameCanvas.buildingInfo[team][4][building] = 0;
							GameCanvas.unitData[team][11][GameCanvas.buildingInfo[team][9][building]] |= 1;
							GameCanvas.completedByType[team][GameCanvas.unitInfo[team][0][GameCanvas.buildingInfo[team][9][building]]]++;
							if (team == 0)
							{
								// New team 0 combat units join a group automatically when
								// autoGroup is on.
								if (GameCanvas.autoGroup && GameCanvas.unitInfo[team][0][GameCanvas.buildingInfo[team][9][building]] != 0) autoAssignGroup(GameCanvas.buildingInfo[team][9][building]);
								switch (GameCanvas.unitInfo[team][0][GameCanvas.buildingInfo[team][9][building]])
								{
									case 0:
									{
										GameCanvas.addMessage(eventStrings[7], packPoint((GameCanvas.unitData[team][0][GameCanvas.buildingInfo[team][9][building]] >> 5) + (GameCanvas.unitData[team][1][GameCanvas.buildingInfo[team][9][building]] >> 4) >> 1, (GameCanvas.unitData[team][0][GameCanvas.buildingInfo[team][9][building]] >> 5) - (GameCanvas.unitData[team][1][GameCanvas.buildingInfo[team][9][building]] >> 4) >> 1));
										// Field 5 counts the units still queued. While any remain,
										// the next one is placed at the building and training
										// restarts with the remaining count.
										GameCanvas.buildingInfo[team][5][building]--;
										int slot;
										if (GameCanvas.buildingInfo[team][5][building] > 0 && (slot = GameCanvas.placeUnit(0, 0, GameCanvas.buildingData[0][0][GameCanvas.buildingInfo[team][8][building]], GameCanvas.buildingData[0][1][GameCanvas.buildingInfo[team][8][building]], false)) != -1)
										{
											GameCanvas.setBuildingMode(1, GameCanvas.buildingInfo[team][8][building], 0, slot, GameCanvas.buildingInfo[team][5][building]);
										}
										break;
									}
									case 1:
									{
										GameCanvas.addMessage(eventStrings[8], packPoint((GameCanvas.unitData[team][0][GameCanvas.buildingInfo[team][9][building]] >> 5) + (GameCanvas.unitData[team][1][GameCanvas.buildingInfo[team][9][building]] >> 4) >> 1, (GameCanvas.unitData[team][0][GameCanvas.buildingInfo[team][9][building]] >> 5) - (GameCanvas.unitData[team][1][GameCanvas.buildingInfo[team][9][building]] >> 4) >> 1));
										GameCanvas.buildingInfo[team][5][building]--;
										int slot;
										if (GameCanvas.buildingInfo[team][5][building] > 0 && (slot = GameCanvas.placeUnit(1, 0, GameCanvas.buildingData[0][0][GameCanvas.buildingInfo[team][8][building]], GameCanvas.buildingData[0][1][GameCanvas.buildingInfo[team][8][building]], false)) != -1)
										{
											GameCanvas.setBuildingMode(1, GameCanvas.buildingInfo[team][8][building], 0, slot, GameCanvas.buildingInfo[team][5][building]);
										}
										break;
									}
									case 2:
									{
										GameCanvas.addMessage(eventStrings[9], packPoint((GameCanvas.unitData[team][0][GameCanvas.buildingInfo[team][9][building]] >> 5) + (GameCanvas.unitData[team][1][GameCanvas.buildingInfo[team][9][building]] >> 4) >> 1, (GameCanvas.unitData[team][0][GameCanvas.buildingInfo[team][9][building]] >> 5) - (GameCanvas.unitData[team][1][GameCanvas.buildingInfo[team][9][building]] >> 4) >> 1));
										GameCanvas.buildingInfo[team][5][building]--;
										int slot;
										if (GameCanvas.buildingInfo[team][5][building] > 0 && (slot = GameCanvas.placeUnit(2, 0, GameCanvas.buildingData[0][0][GameCanvas.buildingInfo[team][8][building]], GameCanvas.buildingData[0][1][GameCanvas.buildingInfo[team][8][building]], false)) != -1)
										{
											GameCanvas.setBuildingMode(1, GameCanvas.buildingInfo[team][8][building], 0, slot, GameCanvas.buildingInfo[team][5][building]);
										}
										break;
									}
									default:
										break;
								}
							}
						}
					}
				}
				break;
			case 2:
				// Research (job 2) uses the same timer on the building's own field 3, with the
				// researchTimes entry for the topic in field 9.
				if (GameCanvas.buildingData[team][3][building] < 32512)
				{
					GameCanvas.buildingData[team][3][building] += 256;
					if ((GameCanvas.buildingData[team][3][building] & 0xff00) >> 8 >= GameCanvas.researchTimes[GameCanvas.buildingInfo[team][9][building]])
					{
						GameCanvas.buildingData[team][3][building] = (short) (byte) (0 + GameCanvas.buildingData[team][3][building] % 256);
						GameCanvas.buildingInfo[team][3][building]++;
						if (GameCanvas.buildingInfo[team][3][building] >= 127)
						{
							GameCanvas.researchLevels[GameCanvas.buildingInfo[team][9][building]][team]++;
							GameCanvas.buildingInfo[team][4][building] = 0;
							// The researching bit is flipped off only while the new level is below
							// 2, so a topic at level 2 keeps its bit set.
							if (GameCanvas.researchLevels[GameCanvas.buildingInfo[team][9][building]][team] < 2) GameCanvas.researchingMask[team] ^= 1 << GameCanvas.buildingInfo[team][9][building];
							if (team == 0)
							{
								GameCanvas.addMessage(eventStrings[10], packPoint((GameCanvas.buildingData[team][0][building] >> 5) + (GameCanvas.buildingData[team][1][building] >> 4) >> 1, (GameCanvas.buildingData[team][0][building] >> 5) - (GameCanvas.buildingData[team][1][building] >> 4) >> 1));
							}
							// applyUpgrade puts the finished level into effect for the team.
							GameCanvas.applyUpgrade(GameCanvas.buildingInfo[team][9][building], team);
						}
					}
				}
				break;
			case 3:
				// Destroyed (job 3): removed after 8 frames.
				GameCanvas.buildingInfo[team][3][building]++;
				if (GameCanvas.buildingInfo[team][3][building] >= 8) GameCanvas.removeStructure(building, team);
				break;
			default:
				break;
		}
		// Tower logic runs after any job handling.
		if (GameCanvas.buildingInfo[team][0][building] == 6) updateTower(building, team);
	}

	static boolean isOrderAllowed(int kind, int order)
	{
		// Workers accept every order, kinds 1 and 2 accept orders below 7 (which leaves out
		// harvesting and the building orders), and other kinds accept none.
		switch (kind)
		{
			case 0:
				return true;
			case 1:
			case 2:
				if (order < 7) return true;
				return false;
			default:
				return false;
		}
	}

	// === RESOURCES ===
	static Image loadImage(String path)
	{
		// Returns null when the image is missing or cannot be decoded.
		loadingImage = true;
		Image image = null;
		try
		{
			image = Image.createImage(path);
		} catch (Exception e)
		{
		}
		loadingImage = false;
		return image;
	}

	static Image loadCountedImage(String path)
	{
		loadingImage = true;
		Image image = null;
		try
		{
			image = Image.createImage(path);
		} catch (Exception e)
		{
		}
		// During action 1, each attempt counts toward loading progress, whether or not it
		// succeeded.
		if (GameCanvas.currentAction == 1) GameCanvas.loadedCount++;
		loadingImage = false;
		return image;
	}

	static void loadResources()
	{
		// Loads the packed image bundle, the language file, single images for slots still empty,
		// six sounds and the math tables, in that order. A failure in one step leaves its data
		// null and loading goes on.
		GameCanvas.adjustBusy(true);
		try
		{
			GameCanvas.loadImages("/res/img.dat");
			DataInputStream stream;
			// The language file is a run of prefixed string arrays that must be read in exactly
			// this order.
			localStrings = readPrefixedStringArray(stream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/res/l.lng")));
			eventStrings = readPrefixedStringArray(stream);
			mainMenuItems = readPrefixedStringArray(stream);
			playMenuItems = readPrefixedStringArray(stream);
			scoresMenuItems = readPrefixedStringArray(stream);
			optionsMenuItems = readPrefixedStringArray(stream);
			helpMenuItems = readPrefixedStringArray(stream);
			helpPages = readPrefixedStringArray(stream);
			GameCanvas.labels = readPrefixedStringArray(stream);
			stream.close();
			GameCanvas.loadFontTable();
		} catch (Exception e)
		{
		}
		for (int i = 0; i < images.length; i++)
		{
			if (images[i] == null)
			{
				String path = "/res/img0";
				// File names use a three-digit zero-padded index: slot 7 loads img007.png and slot
				// 42 loads img042.png.
				if (i < 10) path = new StringBuffer().append(path).append("0").toString();
				path = new StringBuffer().append(path).append(i).toString();
				Image image;
				if ((image = loadCountedImage(new StringBuffer().append(path).append(".png").toString())) != null) images[i] = image;
				GameCanvas.repaintNow();
			}
		}
		GameCanvas.openResource("/res/s.dat");
		for (int i = 0; i < 6; i++) GameCanvas.loadSound(i, GameCanvas.readResourceBlock());
		GameCanvas.closeResource();
		System.gc();
		DataInputStream stream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/res/mat.bin"));
		try
		{
			lookupTable = new byte[128];
			readFully(stream, lookupTable, 0, 128);
			GameCanvas.sineTable = new byte[33];
			// The table gets one more entry than the file provides, fixed at 127.
			readFully(stream, GameCanvas.sineTable, 0, 32);
			GameCanvas.sineTable[32] = 127;
			stream.close();
		} catch (Exception e)
		{
		}
		GameCanvas.adjustBusy(false);
	}

	// === TEXT HELPERS ===
	static Vector wrapText(String text, int width)
	{
		Vector lines = new Vector();
		String line = "";
		int lastSpace = -1;
		int lineStart = 0;
		// width is ten per character plus a margin of 10: maxChars = (width - 10) / 10. A full
		// line breaks at the last space after the line start, and the scan restarts after that
		// space; with no such space, the line is cut before the current character. Example with 5
		// characters: 'ab cdefg' becomes 'ab' and 'cdefg'.
		int maxChars = (width - 10) / 10;
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == ' ') lastSpace = i;
			if (text.charAt(i) == '\n')
			{
				lines.addElement(line);
				line = "";
				lineStart = i + 1;
				lastSpace = 0;
			} else if (line.length() < maxChars) line = new StringBuffer().append(line).append(text.charAt(i)).toString();
			else if (lineStart < lastSpace)
			{
				String part = text.substring(lineStart, lastSpace);
				i = lastSpace;
				lines.addElement(part);
				line = "";
				lineStart = i + 1;
			} else
			{
				lines.addElement(line);
				line = new StringBuffer().append("").append(text.charAt(i)).toString();
				lineStart = i;
			}
		}
		if (line != "") lines.addElement(line);
		return lines;
	}

	static short packPoint(int x, int y)
	{
		// x goes in the high byte and y in the low byte, so y must be in 0 to 255 for the pair to
		// unpack as written. Example: (10, 5) is 0x0A05 = 2565.
		return (short) (x << 8 | y);
	}

	static String formatTime(long seconds)
	{
		// No zero padding: 3725 seconds reads 1:2:5.
		long hours = seconds / 3600L;
		long minutes = seconds % 3600L / 60L;
		long secs = seconds % 60L;
		return new StringBuffer().append("").append(hours).append(":").append(minutes).append(":").append(secs).toString();
	}

	private static String padText(String text, int length)
	{
		// Short names are padded with spaces up to length. Names of length or more are cut to
		// length - 3 characters plus '...', so a 10-character name at length 10 also ends in
		// '...'.
		if (text.length() < length)
		{
			String padded = text;
			for (int i = 0; i < length - text.length(); i++) padded = new StringBuffer().append(padded).append(" ").toString();
			return padded;
		}
		return new StringBuffer().append(text.substring(0, length - 3)).append("...").toString();
	}

	// === EFFECTS ===
	static void drawSparkle(int x, int y, int col, int row)
	{
		if (images[25] == null) return;
		// Each tile gets a 4-bit slot from a hash of its column and row. It sparkles during the 8
		// frames when frameCounter >> 3 matches that slot, once every 128 frames.
		if ((GameCanvas.frameCounter >> 3 & 0xf) == ((col * 7 + row * 11 ^ col * 17 + row * 3) & 0xf))
		{
			int frame;
			// Steps through frames 0 to 3 and back down over those 8 frames.
			if ((frame = GameCanvas.frameCounter & 7) > 3) frame = 7 - frame;
			int sparkleX = x + (16 + GameCanvas.frameCounter / 127 % 32);
			int sparkleY = y + (GameCanvas.frameCounter / 17 % 16 - 8);
			GameCanvas.drawImageClipped(GameCanvas.graphics, images[25], sparkleX - 7, sparkleY - 7, frame * 16, 0, 16, 16);
		}
	}

	private static void drawMenuLightning()
	{
		// One random bolt per colour along y 180, so the three bolts overlap without matching.
		for (int i = 0; i < sparkColors.length; i++)
		{
			GameCanvas.graphics.setColor(sparkColors[i]);
			drawBolt(32, 180, 144, 180, 2);
		}
	}

	static void drawLightning(int x1, int y1, int x2, int y2, int depth)
	{
		for (int i = 0; i < sparkColors.length; i++)
		{
			GameCanvas.graphics.setColor(sparkColors[i]);
			drawBolt(x1, y1, x2, y2, depth);
		}
	}

	// Recursively splits the line at a randomly displaced midpoint
	private static void drawBolt(int x1, int y1, int x2, int y2, int depth)
	{
		if (depth == 0)
		{
			GameCanvas.graphics.drawLine(x1, y1, x2, y2);
			return;
		}
		// Each midpoint moves by randomSigned(4 * depth), so shifts shrink at each level down;
		// depth 2 gives four segments.
		int midX = (x1 + x2) / 2 + GameCanvas.randomSigned(4 * depth);
		int midY = (y1 + y2) / 2 + GameCanvas.randomSigned(4 * depth);
		depth--;
		drawBolt(x1, y1, midX, midY, depth);
		drawBolt(x2, y2, midX, midY, depth);
	}

	// Rotates a point about one axis using 16.16 fixed-point cosine and sine
	private static void rotatePoint(int[] points, int base, int cos, int sin, int axis)
	{
		// Axis 0 rotates y and z, axis 1 rotates z and x, and axis 2 rotates x and y. A value of
		// 65536 means 1.0, so cos 0 with sin 65536 (a quarter turn) turns the pair (a, b) into
		// (-b, a). The products are computed in long so they cannot overflow int.
		int first = base + (axis + 1) % 3;
		int second = base + (axis + 2) % 3;
		int newFirst = (int) ((long) points[first] * cos - (long) points[second] * sin >> 16);
		int newSecond = (int) ((long) points[first] * sin + (long) points[second] * cos >> 16);
		points[first] = newFirst;
		points[second] = newSecond;
	}

	static void updateOrbits()
	{
		// Starts from orbitBase on every call, so rounding errors never build up; the angles carry
		// the running totals.
		for (int i = 0; i < 12; i++) orbitPoints[i] = orbitBase[i];
		for (int axis = 0; axis < 3; axis++)
		{
			int cos = GameCanvas.cosine(orbitAngles[axis]);
			int sin = GameCanvas.sine(orbitAngles[axis]);
			for (int point = 0; point < 4; point++) rotatePoint(orbitPoints, point * 3, cos, sin, axis);
		}
		for (int i = 0; i < 4; i++) orbitOrder[i] = i;
		// Sort the points back to front by depth
		for (int i = 0; i < 3; i++)
		{
			for (int j = i + 1; j < 4; j++)
			{
				if (orbitPoints[orbitOrder[i] * 3 + 2] > orbitPoints[orbitOrder[j] * 3 + 2])
				{
					int swap = orbitOrder[i];
					orbitOrder[i] = orbitOrder[j];
					orbitOrder[j] = swap;
				}
			}
		}
		orbitAngles[0]++;
		orbitAngles[1] += 2;
		orbitAngles[2] += 3;
	}

	private static void drawOrbiter(Image image, int x, int y, int point)
	{
		if (image == null) return;
		// Points behind the core (z < 0) use the sprite row at y 16; the orbiter sprite sits at x
		// 32 in the sheet.
		int frameY = orbitPoints[point * 3 + 2] < 0 ? 16 : 0;
		int px = x + orbitPoints[point * 3 + 0];
		int py = y + orbitPoints[point * 3 + 1];
		GameCanvas.drawImageClipped(GameCanvas.graphics, image, px - 8, py - 8, 32, frameY, 16, 16);
	}

	static void drawOrbitBuilding(int x, int y, int team, int count)
	{
		Image image;
		if ((image = images[team == 0 ? 31 : 39]) == null) return;
		// Walking the points back to front, the core is drawn just before the first point with z
		// >= 0, so points with negative z end up behind it; if no such point is drawn, the core
		// comes after all of them. Only points with an index below count are drawn.
		int coreMissing = 1;
		for (int i = 0; i < 4; i++)
		{
			int point;
			if ((point = orbitOrder[i]) < count)
			{
				if (orbitPoints[point * 3 + 2] >= 0 && coreMissing != 0)
				{
					GameCanvas.drawImageClipped(GameCanvas.graphics, image, x - 16, y - 16, 0, 0, 32, 32);
					coreMissing = 0;
				}
				drawOrbiter(image, x, y, point);
			}
		}
		if (coreMissing != 0)
		{
			GameCanvas.drawImageClipped(GameCanvas.graphics, image, x - 16, y - 16, 0, 0, 32, 32);
			GameCanvas.drawImageClipped(GameCanvas.graphics, image, x - 16, y - 16, 0, 0, 32, 32);
		}
	}

	static void drawPartialOrbitBuilding(int x, int y, int slot, int team)
	{
		int count = 4;
		// During construction, the number of orbiters follows progress: 64 of 127 gives 2.
		if (GameCanvas.buildingInfo[team][3][slot] < 127 && GameCanvas.buildingInfo[team][4][slot] == 0) count = GameCanvas.buildingInfo[team][3][slot] * 4 / 127;
		drawOrbitBuilding(x, y, team, count);
	}

	static void drawArcBuilding(int x, int y, int slot, int team)
	{
		Image image;
		if ((image = images[team == 0 ? 33 : 41]) == null) return;
		// Team 0 arcs are blue 240 and team 1 arcs red. Dividing by 4 - i dims the earlier arcs,
		// to a quarter for the first one.
		int color = team == 0 ? 240 : 0xF00000;
		int count = 4;
		if (GameCanvas.buildingInfo[team][3][slot] < 127 && GameCanvas.buildingInfo[team][4][slot] == 0) count = GameCanvas.buildingInfo[team][3][slot] * 4 / 127;
		int frame = GameCanvas.frameCounter;
		for (int i = 0; i < count; i++)
		{
			// Arc i is shifted by sine >> 11 and sized by |cosine| >> 11. The back halves (from
			// 270 degrees) are drawn before the image and the front halves afterwards, reusing the
			// stored values.
			int angle = (frame + 4 * i) * 4;
			GameCanvas.graphics.setColor(color / (4 - i));
			arcOffsets[i] = GameCanvas.sine(angle) >> 11;
			int radius;
			if ((radius = GameCanvas.cosine(angle) >> 11) < 0) radius = -radius;
			arcRadii[i] = radius;
			GameCanvas.graphics.drawArc(x + arcOffsets[i] - radius / 4, y + arcOffsets[i] / 3 - radius, radius / 2, radius * 2, 270, 180);
		}
		GameCanvas.graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
		for (int i = 0; i < count; i++)
		{
			GameCanvas.graphics.setColor(color / (4 - i));
			int radius = arcRadii[i];
			GameCanvas.graphics.drawArc(x + arcOffsets[i] - radius / 4, y + arcOffsets[i] / 3 - radius, radius / 2, radius * 2, 90, 180);
		}
	}

	static void drawRingBuilding(int x, int y, int slot, int team)
	{
		Image image;
		if ((image = images[team == 0 ? 32 : 40]) == null) return;
		int count = 4;
		if (GameCanvas.buildingInfo[team][3][slot] < 127 && GameCanvas.buildingInfo[team][4][slot] == 0) count = GameCanvas.buildingInfo[team][3][slot] * 4 / 127;
		int frame = GameCanvas.frameCounter;
		for (int i = 0; i < count; i++)
		{
			// Satellites move on an ellipse 22 pixels wide and 8 high, 32 angle steps apart. Those
			// in the upper half are drawn behind the image and the rest in front of it.
			int angle = (frame + 32 * i) * 2;
			int offsetX = 22 * GameCanvas.cosine(angle) >> 16;
			int offsetY = 8 * GameCanvas.sine(angle) >> 16;
			satelliteX[i] = offsetX;
			satelliteY[i] = offsetY;
			if (offsetY < 0) GameCanvas.drawImageClipped(GameCanvas.graphics, image, x - 4 + offsetX, y - 12 + offsetY, 48, 0, 8, 24);
		}
		GameCanvas.drawImageClipped(GameCanvas.graphics, image, x - 24, y, 0, 0, 48, 24);
		for (int i = 0; i < count; i++)
		{
			if (satelliteY[i] >= 0) GameCanvas.drawImageClipped(GameCanvas.graphics, image, x - 4 + satelliteX[i], y - 12 + satelliteY[i], 48, 0, 8, 24);
		}
		// With two or more satellites, lightning links each to the next and closes the loop.
		if (count > 1)
		{
			for (int i = 0; i < count; i++)
			{
				int next = (i + 1) % count;
				int fromX = x + satelliteX[i];
				int fromY = y - 12 + satelliteY[i];
				int toX = x + satelliteX[next];
				int toY = y - 12 + satelliteY[next];
				GameCanvas.graphics.setColor(sparkColors[GameCanvas.frameCounter % sparkColors.length]);
				drawBolt(fromX, fromY, toX, toY, 2);
			}
		}
	}

	static void drawSmokeBuilding(int x, int y, int slot, int team)
	{
		Image image;
		if ((image = images[team == 0 ? 35 : 43]) == null) return;
		GameCanvas.graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
		int phase;
		// The phase mixes the frame count with the building's position, so buildings puff at
		// different times. 3 of the 16 phases draw the puff, at offsets (-6, -3), (0, 0) and (6,
		// 3).
		if ((phase = (GameCanvas.frameCounter >> 1) + 11 * GameCanvas.buildingData[team][0][slot] + 7 * GameCanvas.buildingData[team][1][slot] & 0xf) < 3)
		{
			phase--;
			GameCanvas.graphics.drawImage(images[26], x + phase * 6, y + phase * 3, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	// === GROUP SCREEN ===
	private static boolean isInGroup(int unit, int group)
	{
		// Groups exist for team 0 only, with 12 slots each and -1 marking an empty slot.
		for (int i = 0; i < 12; i++)
		{
			if (GameCanvas.unitGroups[0][group][i] == unit) return true;
		}
		return false;
	}

	static void focusGroup(int group)
	{
		selectedGroup = group;
		int size;
		// An empty group keeps the previous centre and offset. Example: centre (480, -80) lies at
		// minimap (40, 20), so the offsets become -40 + 65 = 25 and -20 + 70 = 50.
		if ((size = groupSize(group)) > 0)
		{
			centerX = 0;
			centerY = 0;
			for (int i = 0; i < 12; i++)
			{
				if (GameCanvas.unitGroups[0][group][i] != -1)
				{
					centerX += GameCanvas.unitData[0][0][GameCanvas.unitGroups[0][group][i]];
					centerY += GameCanvas.unitData[0][1][GameCanvas.unitGroups[0][group][i]];
				}
			}
			centerX /= size;
			centerY /= size;
			mapOffsetX = -((centerX - 2 * centerY >> 6) * 4) + mapClipWidth / 2;
			mapOffsetY = -((centerX + 2 * centerY >> 6) * 4) + mapClipHeight / 2;
		}
	}

	private static int groupSize(int group)
	{
		int size = 0;
		for (int i = 0; i < 12; i++)
		{
			if (GameCanvas.unitGroups[0][group][i] != -1) size++;
		}
		return size;
	}

	private static boolean groupHasType(int group, int type)
	{
		for (int i = 0; i < 12; i++)
		{
			if (GameCanvas.unitGroups[0][group][i] != -1 && GameCanvas.unitInfo[0][0][GameCanvas.unitGroups[0][group][i]] == type) return true;
		}
		return false;
	}

	// Puts a new unit into the first empty group or a non-full group with units of its type
	private static void autoAssignGroup(int unit)
	{
		// Groups are tried from 0 to 6; a unit that fits none stays ungrouped.
		for (int group = 0; group < 7; group++)
		{
			int size;
			if ((size = groupSize(group)) == 0 || size < 12 && groupHasType(group, GameCanvas.unitInfo[0][0][unit]))
			{
				GameCanvas.addToGroup(unit, 0, group);
				return;
			}
		}
	}

	static void drawGroupScreen()
	{
		// Draws a column of seven group buttons 18 pixels apart on the left and, on the right, the
		// minimap translated so the selected group is centred; members of the selected group are
		// cyan.
		if (mapImage == null) return;
		GameCanvas.clearScreen();
		GameCanvas.drawTiledBackground(0, 0);
		GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, 140);
		GameCanvas.graphics.setColor(0x00A000);
		GameCanvas.graphics.drawRect(0, 0, 43, 139);
		for (int group = 0; group < 7; group++)
		{
			int color;
			// Empty groups are drawn in 112 and occupied ones in 0x006000; the selected button
			// doubles that value to brighten it.
			if (groupSize(group) == 0) color = 112;
			else color = 24576;
			if (group == selectedGroup) color <<= 1;
			GameCanvas.graphics.setColor(color);
			GameCanvas.graphics.fillRect(2, 2 + group * 18, 39, 16);
			GameCanvas.graphics.setColor(0x00A000);
			GameCanvas.graphics.drawRect(2, 2 + group * 18, 39, 16);
			GameCanvas.drawTextAt(4, 2 + group * 18 + 6, new StringBuffer().append("").append(group).toString(), 1);
		}
		GameCanvas.graphics.setClip(mapClipX, mapClipY, mapClipWidth, mapClipHeight);
		GameCanvas.graphics.translate(mapClipX + mapOffsetX, mapClipY + mapOffsetY);
		GameCanvas.graphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int team = 0; team < 2; team++)
		{
			for (int slot = 0; slot < 50; slot++)
			{
				if (GameCanvas.buildingInfo[team][8][slot] != -1)
				{
					if (team == 0) GameCanvas.graphics.setColor(0, 0, 220);
					else
					{
						if (GameCanvas.getCellBits((GameCanvas.buildingData[team][0][slot] >> 5) + (GameCanvas.buildingData[team][1][slot] >> 4) >> 1, (GameCanvas.buildingData[team][0][slot] >> 5) - (GameCanvas.buildingData[team][1][slot] >> 4) >> 1) != 2) continue;
						GameCanvas.graphics.setColor(220, 0, 0);
					}
					if (GameCanvas.footprintSizes[GameCanvas.buildingInfo[team][0][slot]] == 1)
					{
						GameCanvas.graphics.fillRect((GameCanvas.buildingData[team][0][slot] - 2 * GameCanvas.buildingData[team][1][slot] >> 6) * 4 - 2, (GameCanvas.buildingData[team][0][slot] + 2 * GameCanvas.buildingData[team][1][slot] >> 6) * 4 - 2, 4, 4);
					} else
					{
						GameCanvas.graphics.fillRect((GameCanvas.buildingData[team][0][slot] - 2 * GameCanvas.buildingData[team][1][slot] >> 6) * 4 - 4, (GameCanvas.buildingData[team][0][slot] + 2 * GameCanvas.buildingData[team][1][slot] >> 6) * 4 - 4, 8, 8);
					}
				}
			}
			for (int slot = 0; slot < 50; slot++)
			{
				if (GameCanvas.unitInfo[team][8][slot] != -1 && (GameCanvas.unitData[team][11][slot] & 1) != 0)
				{
					if (team == 0)
					{
						if (isInGroup(slot, selectedGroup)) GameCanvas.graphics.setColor(0, 250, 250);
						else GameCanvas.graphics.setColor(0, 0, 220);
					} else
					{
						if (GameCanvas.getCellBits((GameCanvas.unitData[team][0][slot] >> 5) + (GameCanvas.unitData[team][1][slot] >> 4) >> 1, (GameCanvas.unitData[team][0][slot] >> 5) - (GameCanvas.unitData[team][1][slot] >> 4) >> 1) != 2) continue;
						GameCanvas.graphics.setColor(220, 0, 0);
					}
					GameCanvas.graphics.fillRect((GameCanvas.unitData[team][0][slot] - 2 * GameCanvas.unitData[team][1][slot] >> 6) * 4 - 2, (GameCanvas.unitData[team][0][slot] + 2 * GameCanvas.unitData[team][1][slot] >> 6) * 4 - 2, 4, 4);
				}
			}
		}
		GameCanvas.graphics.setColor(81920);
		// Outline of the whole map at 4 pixels per cell.
		GameCanvas.graphics.drawRect(0, 0, GameCanvas.mapSize << 2, GameCanvas.mapSize << 2);
		GameCanvas.graphics.translate(-(mapClipX + mapOffsetX), -(mapClipY + mapOffsetY));
		GameCanvas.graphics.setColor(0x00A000);
		GameCanvas.graphics.drawRect(mapClipX, mapClipY, mapClipWidth, mapClipHeight);
		GameCanvas.drawStatusBar();
	}

	private static void selectGroupUnits()
	{
		GameCanvas.selectGroup(selectedGroup);
	}

	private static void storeSelection()
	{
		GameCanvas.storeGroup(selectedGroup);
		// Stores the current selection as the group, then centres the view on it.
		focusGroup(selectedGroup);
	}

	private static void addSelectionToGroup()
	{
		for (byte i = 0; i < 12; i++)
		{
			if (GameCanvas.selectedUnits[i] != -1) GameCanvas.addToGroup(GameCanvas.selectedUnits[i], 0, selectedGroup);
		}
	}

	static void updateGroupScreen()
	{
		// Runs the same defeat checks and unit update as the minimap, and recentres every frame as
		// the group moves.
		if (GameCanvas.isTeamDefeated(0))
		{
			GameCanvas.resetCounters();
			GameCanvas.runAction(12);
			return;
		}
		if (GameCanvas.isTeamDefeated(1))
		{
			GameCanvas.resetCounters();
			GameCanvas.runAction(13);
			return;
		}
		updateUnits();
		focusGroup(selectedGroup);
	}

	static void handleGroupInput()
	{
		if (GameCanvas.keyState == 32768 || GameCanvas.keyState == 8192)
		{
			switch (GameCanvas.actionCode)
			{
				case Canvas.UP:
				case Canvas.LEFT:
					// Selection wraps around the seven groups.
					selectedGroup = (selectedGroup + 7 - 1) % 7;
					return;
				case Canvas.RIGHT:
				case Canvas.DOWN:
					selectedGroup = (selectedGroup + 1) % 7;
					return;
				case Canvas.FIRE:
				case 14:
					selectGroupUnits();
					GameCanvas.centerView(centerX, centerY);
					GameCanvas.runAction(3);
					return;
				case 15:
					GameCanvas.runAction(3);
					return;
				default:
					switch (GameCanvas.keyCode)
					{
						case Canvas.KEY_POUND:
							storeSelection();
							return;
						case Canvas.KEY_STAR:
							addSelectionToGroup();
							return;
						case Canvas.KEY_NUM0:
						case Canvas.KEY_NUM1:
						case Canvas.KEY_NUM2:
						case Canvas.KEY_NUM3:
						case Canvas.KEY_NUM4:
						case Canvas.KEY_NUM5:
						case Canvas.KEY_NUM6:
						case Canvas.KEY_NUM7:
						case Canvas.KEY_NUM8:
						case Canvas.KEY_NUM9:
							// Pressing the number of the selected group again jumps to it
							if (selectedGroup == (GameCanvas.keyCode - Canvas.KEY_NUM0) % 7)
							{
								selectGroupUnits();
								GameCanvas.centerView(centerX, centerY);
								GameCanvas.runAction(3);
								return;
							}
							// Keys 7, 8 and 9 wrap to groups 0, 1 and 2 through % 7.
							selectedGroup = (GameCanvas.keyCode - Canvas.KEY_NUM0) % 7;
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	// === ONLINE CAMPAIGNS ===
	private static boolean openUrl(String url)
	{
		// Any previous connection is closed first. Each failure puts a message page on screen and
		// returns false; on success httpStream is ready for readLine.
		closeConnection();
		try
		{
			httpConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, false);
		} catch (Exception e)
		{
			showPageMessage(new StringBuffer().append("Unable to open url[1]: ").append(url).append(e).toString());
			return false;
		}
		if (httpConnection == null)
		{
			showPageMessage(new StringBuffer().append("Unable to open url[2]: ").append(url).toString());
			return false;
		}
		int responseCode;
		try
		{
			responseCode = httpConnection.getResponseCode();
		} catch (Exception e)
		{
			closeConnection();
			try
			{
				showPageMessage(new StringBuffer().append("Unable to open url[3]: ").append(url).append(httpConnection.getResponseMessage()).toString());
			} catch (Exception e2)
			{
				showPageMessage(new StringBuffer().append("Unable to open url[3]: ").append(url).append("no response message").toString());
			}
			return false;
		}
		// Only HTTP 200 is accepted.
		if (responseCode != HttpConnection.HTTP_OK)
		{
			closeConnection();
			showPageMessage(new StringBuffer().append("Unable to open url (bad response code): ").append(url).toString());
			return false;
		}
		try
		{
			httpStream = httpConnection.openInputStream();
		} catch (Exception e)
		{
		}
		if (httpStream == null)
		{
			showPageMessage("Unable to open stream!");
			return false;
		}
		return true;
	}

	private static void closeConnection()
	{
		// Close errors are ignored; each reference is cleared once its close succeeds.
		try
		{
			if (httpStream != null)
			{
				httpStream.close();
				httpStream = null;
			}
			if (httpConnection != null)
			{
				httpConnection.close();
				httpConnection = null;
			}
		} catch (Exception e)
		{
		}
		System.gc();
	}

	// First letter on a phone keypad key
	private static char firstLetterForKey(int key)
	{
		// Keys 2 to 9 give the first letter of their keypad group; any other key gives '\0', which
		// typeKey ignores.
		switch (key)
		{
			case Canvas.KEY_NUM2:
				return 'a';
			case Canvas.KEY_NUM3:
				return 'd';
			case Canvas.KEY_NUM4:
				return 'g';
			case Canvas.KEY_NUM5:
				return 'j';
			case Canvas.KEY_NUM6:
				return 'm';
			case Canvas.KEY_NUM7:
				return 'p';
			case Canvas.KEY_NUM8:
				return 't';
			case Canvas.KEY_NUM9:
				return 'w';
			default:
				return '\0';
		}
	}

	// Cycles to the next letter on the same keypad key
	private static char nextLetter(char letter)
	{
		switch (letter)
		{
			case 'a':
			case 'b':
			case 'c':
				// Cycles within the key's letters: c wraps to a, and on the four-letter keys 7 and
				// 9, s wraps to p and z to w.
				return (char) (97 + (letter - 97 + 1) % 3);
			case 'd':
			case 'e':
			case 'f':
				return (char) (100 + (letter - 100 + 1) % 3);
			case 'g':
			case 'h':
			case 'i':
				return (char) (103 + (letter - 103 + 1) % 3);
			case 'j':
			case 'k':
			case 'l':
				return (char) (106 + (letter - 106 + 1) % 3);
			case 'm':
			case 'n':
			case 'o':
				return (char) (109 + (letter - 109 + 1) % 3);
			case 'p':
			case 'q':
			case 'r':
			case 's':
				return (char) (112 + (letter - 112 + 1) % 4);
			case 't':
			case 'u':
			case 'v':
				return (char) (116 + (letter - 116 + 1) % 3);
			case 'w':
			case 'x':
			case 'y':
			case 'z':
				return (char) (119 + (letter - 119 + 1) % 4);
			default:
				return '\0';
		}
	}

	private static void typeKey(int key)
	{
		// The same key pressed again within a second replaces the last letter with the next one on
		// that key, so pressing 2 twice quickly types b. Otherwise a new letter is appended, up to
		// 11 characters.
		if (System.currentTimeMillis() - lastKeyTime < 1000L && lastKey == key && typedName.length() > 0)
		{
			char last = typedName.charAt(typedName.length() - 1);
			typedName = new StringBuffer().append(typedName.substring(0, typedName.length() - 1)).append(nextLetter(last)).toString();
		} else
		{
			char letter;
			if (typedName.length() < 11 && (letter = firstLetterForKey(key)) > '\0') typedName = new StringBuffer().append(typedName).append(letter).toString();
		}
		lastKey = key;
		lastKeyTime = System.currentTimeMillis();
	}

	private static void deleteLetter()
	{
		if (typedName.length() > 0) typedName = typedName.substring(0, typedName.length() - 1);
	}

	private static void drawNameInput(String label, int x, int y, int width, int height, int color)
	{
		GameCanvas.drawTextAt(x + 2, y + 2, label, 0);
		GameCanvas.graphics.setColor(color >> 1);
		GameCanvas.graphics.fillRect(x, y + 13 + 2, width, height);
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawRect(x, y + 13 + 2, width, height);
		GameCanvas.drawTextAt(x + 2, y + 13 + 4, typedName, 0);
		// The cursor blinks 200 ms on and 200 ms off, placed after the text at 10 pixels per
		// character.
		if (System.currentTimeMillis() % 400L < 200L) GameCanvas.graphics.fillRect(x + typedName.length() * 10 + 3, y + 13 + 4, 4, 13);
	}

	private static void openPage()
	{
		// Runs action 16 and opens the box from height 0, the same way openBriefing does.
		GameCanvas.frameDelay = 100L;
		GameCanvas.runAction(16);
		boxAnimHeight = 0;
		scrollPosition = 0;
		boxX = 24;
		boxY = 56;
		boxWidth = 128;
		boxHeight = 112;
		pageState = 0;
	}

	private static void drawCampaignList()
	{
		// Rows are 20 pixels high, and the offset is adjusted so the selection stays inside the
		// box. Example: with the box 112 high and offset 0, selecting row 6 gives offset 7 * 20 -
		// 112 = 28.
		if (listSelection * 20 - listTopOffset > boxHeight - 20) listTopOffset = (listSelection + 1) * 20 - boxHeight;
		if (listSelection * 20 - listTopOffset < 0) listTopOffset = listSelection * 20;
		for (int i = 0; i < listCount; i++)
		{
			if (boxY + (i + 1) * 20 - listTopOffset >= boxY && boxY + i * 20 - listTopOffset <= boxY + boxHeight)
			{
				GameCanvas.graphics.setClip(boxX, boxY, boxWidth, boxHeight);
				GameCanvas.graphics.setClip(boxX, boxY, boxWidth, boxHeight);
				String line = new StringBuffer().append(padText((String) listNames.elementAt(i), 10)).append("   ").append((String) listCounts.elementAt(i)).toString();
				Image icon = null;
				// The type letters F, A, W and N choose the row icon; any other type passes a null
				// icon.
				if (((String) listTypes.elementAt(i)).compareTo("F") == 0) icon = images[49];
				else if (((String) listTypes.elementAt(i)).compareTo("A") == 0) icon = images[50];
				else if (((String) listTypes.elementAt(i)).compareTo("W") == 0) icon = images[52];
				else if (((String) listTypes.elementAt(i)).compareTo("N") == 0) icon = images[51];
				int color = i == listSelection ? 61440 : 32768;
				GameCanvas.graphics.setColor(color >> 1);
				GameCanvas.graphics.fillRect(boxX + (boxWidth - 124) / 2, boxY + i * 20 - listTopOffset + 1, 124, 18);
				GameCanvas.graphics.setColor(color);
				GameCanvas.graphics.drawRect(boxX + (boxWidth - 124) / 2, boxY + i * 20 - listTopOffset + 1, 124, 18);
				GameCanvas.drawTiledImage(GameCanvas.graphics, icon, boxX + (boxWidth - 124) / 2 + 2, boxY + i * 20 - listTopOffset + 1, false);
				// Text is drawn only when its 7-pixel line lies entirely inside the box.
				if (boxY + i * 20 - listTopOffset + 6 + 7 <= boxY + boxHeight && boxY + i * 20 - listTopOffset + 6 >= boxY) GameCanvas.drawTextAt(boxX + (boxWidth - 124) / 2 + 20, boxY + i * 20 - listTopOffset + 6, line, 1);
			}
		}
		GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
	}

	private static void closePage()
	{
		GameCanvas.frameDelay = 100L;
		// Returns to the menu action at the menu frame delay.
		GameCanvas.runAction(2);
	}

	static void drawPage()
	{
		// A zero boxHeight would divide by zero in the slide and title calculations below, so the
		// default size is restored.
		if (boxHeight == 0)
		{
			boxHeight = 112;
			boxWidth = 128;
		}
		GameCanvas.drawSplitBackground();
		Image frame;
		if ((frame = images[13]) == null) return;
		GameCanvas.graphics.drawImage(frame, 8, 0, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.drawImage(frame, 168, 0, Graphics.TOP | Graphics.RIGHT);
		GameCanvas.graphics.setColor(16384);
		GameCanvas.graphics.fillRect(boxX, boxY, boxWidth, boxAnimHeight);
		if (boxAnimHeight >= boxHeight)
		{
			// Mode 0 shows name entry, mode 1 the list, and any other mode the scrolling text from
			// setPageText, laid out like the briefing.
			if (pageMode == 0) drawNameInput("Name:", boxX + 2, boxY + 2, 120, 17, 33536);
			else if (pageMode == 1) drawCampaignList();
			else if (boxAnimHeight >= boxHeight)
			{
				if (textLines != null)
				{
					for (int line = (scrollPosition + 7 + 1) / 9; line < Math.min(textLines.size(), (scrollPosition + boxHeight) / 9); line++)
						GameCanvas.drawText(GameCanvas.graphics, boxX + 3, boxY + 2 + line * 9 - scrollPosition, (String) textLines.elementAt(line), 1);
				}
				if (maxScroll > 0)
				{
					GameCanvas.graphics.setColor(32768);
					GameCanvas.graphics.drawRect(boxX + boxWidth - 7, boxY, 7, boxAnimHeight);
					int thumb = (boxAnimHeight - 15) * scrollPosition / maxScroll;
					GameCanvas.graphics.setColor(120);
					GameCanvas.graphics.fillRect(boxX + boxWidth - 6, boxY + thumb, 5, 15);
					GameCanvas.graphics.setColor(240);
					GameCanvas.graphics.drawRect(boxX + boxWidth - 6, boxY + thumb, 5, 15);
					GameCanvas.graphics.drawLine(boxX + boxWidth - 4, boxY + thumb + 7, boxX + boxWidth - 3, boxY + thumb + 7);
					GameCanvas.graphics.drawLine(boxX + boxWidth - 4, boxY + thumb + 9, boxX + boxWidth - 3, boxY + thumb + 9);
				}
			}
		}
		GameCanvas.graphics.setColor(32768);
		GameCanvas.graphics.drawRect(boxX, boxY, boxWidth, boxAnimHeight);
		drawMenuLightning();
		GameCanvas.graphics.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.drawImage(images[4], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
		int slide = 36 - 36 * boxAnimHeight / boxHeight;
		GameCanvas.graphics.drawImage(images[6], -slide, 206, Graphics.BOTTOM | Graphics.LEFT);
		GameCanvas.graphics.drawImage(images[7], 176 + slide, 206, Graphics.BOTTOM | Graphics.RIGHT);
		int titleHeight = 20 * boxAnimHeight / boxHeight;
		drawPanel(boxY - 24, titleHeight, 240);
		if (boxAnimHeight >= boxHeight) GameCanvas.drawTextAt(30, boxY - 19, pageTitle, 0);
	}

	private static void setPageText(String text)
	{
		// Wraps the same way as setBriefingText: 22 characters per line, 9 pixels per line.
		textLines = wrapText(text, (boxWidth - 11) * 10 / 5);
		maxScroll = textLines.size() * 9 - boxHeight;
	}

	static void updatePage()
	{
		// After the box closes, pendingAction -1 returns to the menu, while 0 to 4 open
		// registration, the list, campaign info, a download or highscore registration.
		switch (pageState)
		{
			case 0:
				if (boxAnimHeight < boxHeight)
				{
					boxAnimHeight = Math.min(boxAnimHeight + 10, boxHeight);
					return;
				}
				pageState = 1;
				return;
			case 1:
				return;
			case 2:
				if (boxAnimHeight > 0)
				{
					boxAnimHeight = Math.max(boxAnimHeight - 10, 0);
					return;
				}
				if (pendingAction == -1)
				{
					closePage();
					return;
				}
				switch (pendingAction)
				{
					case 0:
						enterRegistration();
						return;
					case 1:
						enterCampaignBrowse();
						return;
					case 2:
						showCampaignInfo();
						return;
					case 3:
						downloadCampaign();
						return;
					case 4:
						showHighscoreRegistration();
						break;
					default:
						break;
				}
				return;
			default:
				return;
		}
	}

	static void handlePageInput()
	{
		// Mode 0: keypad 2 to 9 type letters, LEFT deletes, RIGHT sets lastKey to 0 so the same
		// key starts a new letter, FIRE or 14 registers and moves on to the list on success, and
		// 15 closes.
		if (pageMode == 0)
		{
			if (GameCanvas.keyState == 32768 || GameCanvas.keyState == 8192)
			{
				switch (GameCanvas.keyCode)
				{
					case Canvas.KEY_NUM2:
					case Canvas.KEY_NUM3:
					case Canvas.KEY_NUM4:
					case Canvas.KEY_NUM5:
					case Canvas.KEY_NUM6:
					case Canvas.KEY_NUM7:
					case Canvas.KEY_NUM8:
					case Canvas.KEY_NUM9:
						typeKey(GameCanvas.keyCode);
						return;
					default:
						switch (GameCanvas.actionCode)
						{
							case Canvas.LEFT:
								deleteLetter();
								break;
							case Canvas.RIGHT:
								lastKey = 0;
								break;
							case Canvas.FIRE:
							case 14:
								if (register(typedName))
								{
									pendingAction = 1;
									pageState = 2;
								}
								break;
							case 15:
								pendingAction = -1;
								pageState = 2;
								break;
							default:
								break;
						}
						return;
				}
			}
		} else if (pageMode == 1)
		{
			if (GameCanvas.keyState == 32768 || GameCanvas.keyState == 8192)
			{
				// An empty list has nothing to choose; only the right soft key (15) leaves it.
				if (listCount == 0 && GameCanvas.actionCode != 15) return;
				// FIRE and key 1 show the selected campaign's info, 14 downloads it, and 15
				// closes.
				switch (GameCanvas.actionCode)
				{
					case Canvas.UP:
					case Canvas.LEFT:
						listSelection = Math.max(0, listSelection - 1);
						return;
					case Canvas.RIGHT:
					case Canvas.DOWN:
						listSelection = Math.min(listCount - 1, listSelection + 1);
						return;
					case Canvas.FIRE:
						selectedListIndex = listSelection;
						selectedMapId = ((Integer) listIds.elementAt(listSelection)).intValue();
						pendingAction = 2;
						pageState = 2;
						return;
					case 14:
						selectedListIndex = listSelection;
						selectedMapId = ((Integer) listIds.elementAt(listSelection)).intValue();
						pendingAction = 3;
						pageState = 2;
						return;
					case 15:
						pendingAction = -1;
						pageState = 2;
						return;
					default:
						switch (GameCanvas.keyCode)
						{
							case Canvas.KEY_NUM1:
								selectedListIndex = listSelection;
								selectedMapId = ((Integer) listIds.elementAt(listSelection)).intValue();
								pendingAction = 2;
								pageState = 2;
								break;
							default:
								break;
						}
						return;
				}
			}
		} else if (GameCanvas.keyState == 32768 || GameCanvas.keyState == 8192)
		{
			// Text pages scroll 5 pixels per press. A message page (mode 5) returns to the mode it
			// interrupted, whose number is also the pendingAction that reopens it: 0 registration,
			// 1 list, 2 info, 4 highscore.
			switch (GameCanvas.actionCode)
			{
				case Canvas.UP:
				case Canvas.LEFT:
					if (scrollPosition >= 0)
					{
						scrollPosition = Math.max(scrollPosition - 5, 0);
						return;
					}
					break;
				case Canvas.RIGHT:
				case Canvas.DOWN:
					if (scrollPosition <= maxScroll)
					{
						scrollPosition = Math.min(scrollPosition + 5, maxScroll);
						return;
					}
					break;
				case Canvas.FIRE:
					switch (pageMode)
					{
						case 1:
							pendingAction = 2;
							break;
						case 2:
							pendingAction = 3;
							break;
						case 5:
							pendingAction = returnPageMode;
							break;
						default:
							break;
					}
					pageState = 2;
					return;
				case 14:
					switch (pageMode)
					{
						case 0:
							pendingAction = 1;
							break;
						case 1:
							pendingAction = 3;
							break;
						case 2:
							pendingAction = 3;
							break;
						case 5:
							pendingAction = returnPageMode;
							break;
						default:
							break;
					}
					pageState = 2;
					break;
				case 15:
					switch (pageMode)
					{
						case 2:
							pendingAction = 1;
							break;
						case 3:
							pendingAction = 1;
							break;
						case 4:
							pendingAction = 1;
							break;
						case 5:
							pendingAction = returnPageMode;
							break;
						default:
							break;
					}
					pageState = 2;
					return;
				default:
					break;
			}
		}
	}

	private static void enterRegistration()
	{
		openPage();
		pageTitle = "Registration";
		pageMode = 0;
	}

	static void enterCampaignBrowse()
	{
		// Fetches the list before opening the page; while listTypes is null, nothing opens here.
		fetchCampaignList();
		if (listTypes == null) return;
		listCount = listTypes.size();
		openPage();
		pageTitle = "Cmp. list";
		pageMode = 1;
	}

	private static void showCampaignInfo()
	{
		// Builds one labelled line per field of the last info reply; if the fetch fails before
		// parsing, the fields keep their earlier values.
		fetchCampaignInfo(selectedMapId);
		String text = new StringBuffer().append("Type:").append("   ").append(mapType).append("\n").toString();
		text = new StringBuffer().append(text).append("Mapsize:").toString();
		text = new StringBuffer().append(text).append("   ").append(mapSize).append("\n").toString();
		text = new StringBuffer().append(text).append("Instructions:").toString();
		text = new StringBuffer().append(text).append("   ").append(mapInstructions).append("\n").toString();
		text = new StringBuffer().append(text).append("Highscore:").toString();
		text = new StringBuffer().append(text).append("   ").append(highScore).append("\n").toString();
		text = new StringBuffer().append(text).append("Recorder:").toString();
		text = new StringBuffer().append(text).append("   ").append(recorderName).append("\n").toString();
		text = new StringBuffer().append(text).append("Author:").toString();
		text = new StringBuffer().append(text).append("   ").append(mapAuthor).append("\n").toString();
		text = new StringBuffer().append(text).append("Downloads:").toString();
		setPageText(new StringBuffer().append(text).append("   ").append(downloads).toString());
		openPage();
		pageTitle = "Info";
		pageMode = 2;
	}

	private static void showHighscoreRegistration()
	{
		openPage();
		pageTitle = "Reg. Highs.";
		pageMode = 4;
	}

	/**
	 * Remembers the current mode so FIRE, 14 or 15 can return to it.
	 */
	private static void showPageMessage(String text)
	{
		setPageText(text);
		openPage();
		pageTitle = "Message";
		returnPageMode = pageMode;
		pageMode = 5;
	}

	private static boolean register(String name)
	{
		// A reply starting with '1' means success. An empty reply makes readLine return null, and
		// the resulting exception is caught, returning false.
		requestUrl = new StringBuffer().append("http://server.example/yers/get.php?lang=en&phone=s60&nick=").append(name).append("&cmd=reg").toString();
		try
		{
			if (!openUrl(requestUrl)) return false;
			if (readLine().charAt(0) != '1')
			{
				showPageMessage("Unable to register!");
				return false;
			}
			GameCanvas.nickname = name;
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	private static void fetchCampaignList()
	{
		requestUrl = new StringBuffer().append("http://server.example/yers/get.php?lang=en&phone=s60&nick=").append(GameCanvas.nickname).append("&cmd=list").toString();
		try
		{
			// Only the first line of the reply is parsed; an exception while parsing leaves the
			// lists as far as they had got.
			if (!openUrl(requestUrl)) return;
			parseCampaignList(readLine());
		} catch (Exception e)
		{
			return;
		}
	}

	private static void fetchCampaignInfo(int mapId)
	{
		requestUrl = new StringBuffer().append("http://server.example/yers/get.php?lang=en&phone=s60&nick=").append(GameCanvas.nickname).append("&cmd=inf&map=").append(mapId).toString();
		try
		{
			if (!openUrl(requestUrl)) return;
			parseCampaignInfo(readLine());
		} catch (Exception e)
		{
			return;
		}
	}

	private static boolean downloadCampaign()
	{
		// Campaigns of type W are refused without sending a request.
		if (((String) listTypes.elementAt(selectedListIndex)).compareTo("W") != 0)
		{
			requestUrl = new StringBuffer().append("http://server.example/yers/get.php?lang=en&phone=s60&nick=").append(GameCanvas.nickname).append("&cmd=down&map=").append(selectedMapId).toString();
			try
			{
				if (!openUrl(requestUrl)) return false;
				DataInputStream stream = new DataInputStream(httpStream);
				String status;
				// Status '1' is followed on the same stream by a campaign file in the format
				// loadCampaign reads; '2' means the campaign is not available.
				if ((status = readLine()).charAt(0) != '1')
				{
					if (status.charAt(0) == '2') showPageMessage("This campaign is not available for you!");
					else showPageMessage("Unable to download!");
					closeConnection();
					return false;
				}
				loadCampaign(stream, false);
				// A downloaded campaign runs as mission -1, which saveGame never stores as
				// resumable, and starts with its briefing; the page is set to close toward the
				// list.
				GameCanvas.gameInProgress = true;
				try
				{
					stream.close();
				} catch (Exception e)
				{
				}
				try
				{
					httpStream.close();
				} catch (Exception e)
				{
				}
				httpStream = null;
				System.gc();
				closeConnection();
				GameCanvas.missionStarting = true;
				GameCanvas.campaignMode = true;
				GameCanvas.currentMission = -1;
				GameCanvas.prepareGame();
				openBriefing();
				pageState = 2;
				pendingAction = 1;
				return true;
			} catch (Exception e)
			{
				e.printStackTrace();
				// A level cut short stops loadCampaign with the game still marked busy.
				GameCanvas.busyCount = 0;
				showPageMessage("Unable to download!");
			}
		} else
		{
			showPageMessage("This campaign is not available for you!");
		}
		closeConnection();
		return false;
	}

	static boolean submitScore(int mapId, int score)
	{
		// A reply starting with '1' means the score was recorded as the new highscore.
		requestUrl = new StringBuffer().append("http://server.example/yers/get.php?lang=en&phone=s60&nick=").append(GameCanvas.nickname).append("&cmd=fini&map=").append(mapId).append("&score=").append(score).toString();
		try
		{
			if (!openUrl(requestUrl)) return false;
			if (readLine().charAt(0) == '1')
			{
				GameCanvas.showMessage("Congratulation! Your highscore was registered.");
				return true;
			}
			GameCanvas.showMessage("Sorry, your score isn't the highest one.");
			return false;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	// Fields are separated by '|'
	private static void parseCampaignList(String response)
	{
		// Each '|' ends a field, text after the last '|' is ignored, and fields longer than 511
		// bytes are truncated. Columns cycle through type, id and name, so 'F|12|Hills|A|7|Lake|'
		// gives two rows, and each name adds a count of '0'. A non-numeric id throws
		// NumberFormatException to the caller.
		listTypes = new Vector();
		listIds = new Vector();
		listNames = new Vector();
		listCounts = new Vector();
		byte[] bytes = response.getBytes();
		byte[] field = new byte[512];
		int fieldLength = 0;
		byte column = 0;
		for (int i = 0; i < bytes.length; i++)
		{
			byte ch;
			if ((ch = bytes[i]) == 124)
			{
				String value = "";
				if (fieldLength > 0) value = new String(field, 0, fieldLength);
				switch (column)
				{
					case 0:
						listTypes.addElement(value);
						break;
					case 1:
						listIds.addElement(Integer.valueOf(value));
						break;
					case 2:
						listNames.addElement(value);
						listCounts.addElement("0");
						break;
					case 3:
						listCounts.addElement(value);
						break;
					default:
						break;
				}
				column = (byte) ((column + 1) % 3);
				fieldLength = 0;
			} else if (fieldLength < field.length - 1) field[fieldLength++] = ch;
		}
	}

	private static void parseCampaignInfo(String response)
	{
		// Seven '|'-terminated fields in the order type, size, instructions, highscore, recorder,
		// author, downloads. All are reset first, so missing fields read as empty or 0.
		mapType = "";
		mapSize = "";
		mapInstructions = "";
		highScore = 0;
		recorderName = "";
		mapAuthor = "";
		downloads = 0;
		byte[] bytes;
		byte[] field = new byte[(bytes = response.getBytes()).length];
		int fieldLength = 0;
		byte column = 0;
		for (int i = 0; i < bytes.length; i++)
		{
			byte ch;
			if ((ch = bytes[i]) == 124)
			{
				String value = "";
				if (fieldLength > 0) value = new String(field, 0, fieldLength);
				switch (column)
				{
					case 0:
						mapType = value;
						break;
					case 1:
						mapSize = value;
						break;
					case 2:
						mapInstructions = value;
						break;
					case 3:
						highScore = Integer.valueOf(value).intValue();
						break;
					case 4:
						recorderName = value;
						break;
					case 5:
						mapAuthor = value;
						break;
					case 6:
						downloads = Integer.valueOf(value).intValue();
						break;
					default:
						break;
				}
				column = (byte) ((column + 1) % 7);
				fieldLength = 0;
			} else if (fieldLength < field.length - 1) field[fieldLength++] = ch;
		}
	}

	// Reads one line; a backslash before the line break continues it as an embedded newline
	private static String readLine()
	{
		// Printable bytes (32 and up) are kept, up to 512 chars. Control bytes before any text and
		// carriage returns are skipped; a line feed after a backslash turns the backslash into a
		// newline, and any other control byte or line feed ends the line. Example: a, backslash,
		// LF, b, LF gives 'a', newline, 'b'. Returns null when nothing was kept.
		char[] chars = new char[512];
		int length = 0;
		int read = 0;
		while (true)
		{
			try
			{
				read = httpStream.read();
			} catch (Exception e)
			{
				read = -1;
			}
			if (read < 0) break;
			if (read >= 32)
			{
				if (length < chars.length) chars[length++] = (char) read;
				continue;
			}
			if (length == 0 || read == 13) continue;
			if (read != 10 || chars[length - 1] != '\\') break;
			chars[length - 1] = '\n';
		}
		if (length == 0) return null;
		return new String(chars, 0, length);
	}
}
