import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mission 1 from the keypad: select, move, mine, attack a unit and a building, repair. */
public class OrdersTest
{
	@Test
	public void ordersGivenFromTheKeypadAreCarriedOut() throws Exception
	{
		Host.startMissionOne();
		// Worker 1: 5 selects it and the HUD shows its health bar.
		Host.tapUntil(GameCanvas.unitData[0][0][1], GameCanvas.unitData[0][1][1], () -> GameCanvas.selectedUnits[0] == 1);
		Host.waitFor("the HUD bar", () -> Host.pixel(88, 143) == 0x00ff00);
		// Move to free ground at cell (11, 1).
		Host.tap(416, 168);
		Host.waitFor("the worker to arrive", () -> Math.abs(GameCanvas.unitData[0][0][1] - 416) < 24 && Math.abs(GameCanvas.unitData[0][1][1] - 168) < 24);
		// Mine the deposit cell (9, 2): the gold is carried to the HQ.
		int gold = GameCanvas.gold[0];
		Host.tapUntil(352, 120, () -> GameCanvas.unitInfo[0][4][1] == 7);
		Host.waitFor("mined gold at the HQ", () -> GameCanvas.gold[0] > gold && GameCanvas.goldMined[0] > 0);
		// The heavy unit 4 attacks an enemy unit, then the enemy HQ.
		Host.tapUntil(GameCanvas.unitData[0][0][4], GameCanvas.unitData[0][1][4], () -> GameCanvas.selectedUnits[0] == 4);
		Host.tapUntil(GameCanvas.unitData[1][0][2], GameCanvas.unitData[1][1][2], () -> GameCanvas.unitInfo[0][5][4] == 4);
		int enemy = GameCanvas.unitInfo[0][6][4];
		Host.waitFor("the enemy unit hit", () -> GameCanvas.unitData[1][2][enemy] < 1024 || GameCanvas.unitInfo[1][8][enemy] == -1);
		Host.tapUntil(GameCanvas.buildingData[1][0][0], GameCanvas.buildingData[1][1][0], () -> GameCanvas.unitInfo[0][5][4] == 5);
		Host.waitFor("the enemy HQ hit", () -> GameCanvas.buildingData[1][2][0] < 4096);
		// Repair: a depot is damaged; worker 0 is sent to it and mends it.
		GameCanvas.buildingData[0][2][1] = 256;
		Host.tapUntil(GameCanvas.unitData[0][0][0], GameCanvas.unitData[0][1][0], () -> GameCanvas.selectedUnits[0] == 0);
		Host.tapUntil(GameCanvas.buildingData[0][0][1], GameCanvas.buildingData[0][1][1], () -> GameCanvas.unitInfo[0][5][0] == 10);
		Host.waitFor("the depot repaired", () -> GameCanvas.buildingData[0][2][1] == 512);
		assertTrue(GameCanvas.eventMessages.contains(GameCore.eventStrings[5]));
	}
}
