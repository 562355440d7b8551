import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mission 1: a worker builds from the build menu; blocked ground and too little gold are refused. */
public class BuildTest
{
	@Test
	public void aWorkerBuildsWhatTheMenuPlacesAndIsRefusedWhereItCannot() throws Exception
	{
		Host.startMissionOne();
		// Worker 0: 5 selects it, 5 again opens the build menu; the factory goes on cell (10, 6).
		Host.place(0, 5, 528, 72);
		assertEquals(8, GameCanvas.unitInfo[0][5][0]);
		Host.waitFor("the factory built", () -> GameCanvas.completedByType[0][5] == 1);
		assertEquals(2000 - 1500, GameCanvas.gold[0]);
		assertEquals(GameCore.eventStrings[2], GameCanvas.eventMessages.lastElement());
		// A depot on the HQ's ground is refused: no order, placement ends.
		Host.place(0, 7, 320, 0);
		assertEquals(0, GameCanvas.mode);
		assertEquals(0, GameCanvas.unitInfo[0][5][0]);
		assertEquals(3, GameCanvas.countByType[0][7]);
		// A lab (1000) with 500 gold: the worker goes, and the game says there is not enough gold.
		Host.place(0, 4, 592, 40);
		Host.waitFor("the gold message", () -> GameCanvas.currentAction == 9);
		assertEquals(GameCore.wrapText(GameCore.localStrings[24], 122), GameCanvas.messageLines);
		assertEquals(0, GameCanvas.countByType[0][4]);
		assertEquals(500, GameCanvas.gold[0]);
	}
}
