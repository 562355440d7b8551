import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mission 1: the HQ, lab and factory panels train and research; supply limits are told. */
public class PanelsTest
{
	@Test
	public void buildingPanelsTrainAndResearch() throws Exception
	{
		Host.startMissionOne();
		Host.keys("74696384366639"); // the game's gold code, typed on the keypad
		Host.waitFor("the gold", () -> GameCanvas.gold[0] == 12000);
		int speed = GameCanvas.moveSpeed[0][0], range = GameCanvas.attackRanges[1][0];
		// HQ panel, 6 picks research 0 (worker speed).
		open(3, 6);
		Host.key('6');
		Host.key('5');
		// Workers build a lab and a factory meanwhile.
		Host.place(0, 4, 592, 40);
		Host.place(1, 5, 528, 72);
		Host.waitFor("lab and factory", () -> GameCanvas.completedByType[0][4] == 1 && GameCanvas.completedByType[0][5] == 1);
		// Lab: 6 picks research 4 (range).
		open(4, 7);
		Host.keys("65");
		// Factory: unit 2, then unit 1, then units 1 until the supply is full.
		train(1, 9);
		train(0, 8);
		while (GameCanvas.supplyUsed[0] < GameCanvas.supplyCap[0]) train(0, 8);
		// Unit 2 would pass the supply: the game says so.
		train(1, -1);
		assertEquals(GameCore.wrapText(GameCore.localStrings[28], 122), GameCanvas.messageLines);
		Host.waitFor("the panel again", () -> GameCanvas.currentAction == 8);
		Host.key(Host.RIGHT_SOFT);
		// A new depot raises the supply; then the HQ (tab 0) trains a worker.
		Host.place(0, 7, 464, 96);
		Host.waitFor("the depot", () -> GameCanvas.supplyCap[0] == 12);
		open(3, 6);
		Host.keys("45");
		Host.waitFor("the worker", () -> GameCanvas.eventMessages.contains(GameCore.eventStrings[7]));
		// The researches reach the side's tables.
		Host.waitFor("the HQ research", () -> GameCanvas.moveSpeed[0][0] == speed + 2);
		Host.waitFor("the lab research", () -> GameCanvas.attackRanges[1][0] == range + 16);
	}

	/** The factory trains unit 1 (side 0) or 2 (side 1) and tells it; with event -1 a message box is awaited. */
	private static void train(int side, int event) throws Exception
	{
		int b = open(5, 8);
		if (GameCanvas.factoryCursor != side) Host.key('6');
		Host.key('5');
		if (event < 0) Host.waitFor("a message box", () -> GameCanvas.currentAction == 9);
		if (event < 0) return;
		int u = GameCanvas.buildingInfo[0][9][b];
		Host.waitFor("the trained unit", () -> GameCanvas.buildingInfo[0][4][b] == 0 && (GameCanvas.unitData[0][11][u] & 1) != 0);
		assertEquals(side + 1, GameCanvas.unitInfo[0][0][u]);
		assertEquals(true, GameCanvas.eventMessages.contains(GameCore.eventStrings[event]));
	}

	/** Taps twice on the own idle building of the type, where no unit lies, to open its panel. */
	private static int open(int type, int panel) throws Exception
	{
		// Points in eight directions up to 27 px from the centre, as trained units may stand around it.
		int[][] directions = {{10, 0}, {-10, 0}, {0, 10}, {0, -10}, {8, 8}, {-8, -8}, {8, -8}, {-8, 8}};
		// A press queued while the game empties its key queue is lost, and units walk by, so this
		// tries again, letting go of whatever else the taps selected.
		attempts: for (int attempt = 0; attempt < 6; attempt++)
			for (int slot = 0; slot < 50; slot++)
				if (GameCanvas.buildingInfo[0][8][slot] != -1 && GameCanvas.buildingInfo[0][0][slot] == type)
					for (int o = 0; o < 32; o++)
					{
						int d = 27 - o / 8 * 6, x = GameCanvas.buildingData[0][0][slot] + directions[o % 8][0] * d / 10, y = GameCanvas.buildingData[0][1][slot] + directions[o % 8][1] * d / 10;
						if (hit(x, y) != slot) continue;
						int b = slot;
						Host.waitFor("the building idle", () -> GameCanvas.buildingInfo[0][4][b] == 0);
						if (GameCanvas.selectedBuilding != slot) Host.tap(x, y);
						Host.tap(x, y);
						if (GameCanvas.currentAction == panel) return b;
						if (GameCanvas.currentAction == 3 && GameCanvas.selectedBuilding != slot && GameCanvas.selectedUnits[0] != -1) Host.key(Host.RIGHT_SOFT);
						continue attempts;
					}
		throw new AssertionError("panel " + panel + " did not open on a building of type " + type);
	}

	/** The own building the game finds within the cursor's 4 px of the point; -1 when a unit may lie there first. */
	private static int hit(int x, int y)
	{
		for (int i = 0; i < 50; i++)
		{
			int h = 4 + GameCanvas.spriteSizes[GameCanvas.unitInfo[0][0][i]] / 2;
			if (GameCanvas.unitInfo[0][8][i] != -1 && Math.abs(GameCanvas.unitData[0][0][i] - x) <= h && Math.abs(GameCanvas.unitData[0][1][i] - y) <= h) return -1;
		}
		for (int i = 0; i < 50; i++)
			if (GameCanvas.buildingInfo[0][8][i] != -1 && Math.abs(GameCanvas.buildingData[0][0][i] - x) <= 36 && Math.abs(GameCanvas.buildingData[0][1][i] - y) <= 36) return i;
		return -1;
	}
}
