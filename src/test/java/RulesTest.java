import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules that buying, pushing apart and the computer's board estimates rest on, on a 32x32 board without the host. */
public class RulesTest
{
	@Before
	public void newBoard()
	{
		GameCanvas.mapSize = 32;
		GameCanvas.cellStates = new byte[32][32];
		GameCanvas.initCellBits();
		GameCanvas.resetGameState();
		GameCore.resetMap(0);
	}

	private static int[][][] copy(int[][][] stats)
	{
		int[][][] copy = new int[stats.length][stats.length][];
		for (int x = 0; x < stats.length; x++)
			for (int y = 0; y < stats.length; y++)
				copy[x][y] = stats[x][y].clone();
		return copy;
	}

	/** The computer's side is refused a unit it can't pay for, or one past its supply, as ours is. */
	@Test
	public void theComputerCanBuyOnlyWhatItsGoldAndSupplyAllow()
	{
		assertEquals(-1, GameCanvas.placeUnit(0, 1, 512, 0, false));
		assertEquals(0, GameCanvas.gold[1]);
		assertEquals(0, Host.units(1, -1));

		GameCanvas.gold[1] = 10000;
		GameCanvas.supplyUsed[1] = GameCanvas.supplyCap[1];
		assertEquals(-1, GameCanvas.placeUnit(0, 1, 512, 0, false));
		assertEquals(10000, GameCanvas.gold[1]);
		assertEquals(0, Host.units(1, -1));
	}

	/** A building's loss takes back what its placing added to the computer's board estimates. */
	@Test
	public void aLostBuildingTakesBackItsInfluence()
	{
		int[][][] before = copy(GameCore.cellStats);
		for (int type = 3; type < 8; type++)
		{
			int slot = GameCanvas.placeUnit(type, 1, 512, 0, true);
			GameCanvas.removeStructure(slot, 1);
			assertArrayEquals("type " + type, before, GameCore.cellStats);
		}
	}

	/** Working the estimates out again from the same board gives the same figures. */
	@Test
	public void theBoardEstimatesDoNotPileUp()
	{
		// A trooper and a tower of the computer's, and one cell of gold.
		GameCanvas.placeUnit(1, 1, 512, 0, true);
		GameCanvas.placeUnit(6, 1, 768, 0, true);
		GameCanvas.pieceCount = 1;
		GameCanvas.pieceBounds = new byte[][] {{4, 4, 1, 1}};
		GameCanvas.pieceCells = new byte[][][] {{{60}}};
		GameCanvas.cellStates[4][4] = 2;
		GameCore.updateCellStats();
		int[][][] once = copy(GameCore.cellStats);
		GameCore.updateCellStats();
		assertArrayEquals(once, GameCore.cellStats);
	}

	/** Units push each other apart, but an empty slot left where a unit fell pushes nothing. */
	@Test
	public void onlyLiveUnitsPushEachOther()
	{
		GameCanvas.removeUnit(GameCanvas.placeUnit(1, 0, 512, 0, true), 0);
		int unit = GameCanvas.placeUnit(1, 1, 516, 0, true);
		assertEquals(0, GameCanvas.unitData[1][9][unit]);
		assertEquals(0, GameCanvas.unitData[1][10][unit]);

		int other = GameCanvas.placeUnit(1, 1, 512, 0, true);
		assertTrue(GameCanvas.unitData[1][9][other] != 0);
		assertEquals(-GameCanvas.unitData[1][9][other], GameCanvas.unitData[1][9][unit]);
	}
}
