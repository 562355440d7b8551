import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The campaign's five missions end through their own event scripts and the end screens. */
public class MissionEndTest
{
	@Test
	public void missionsEndInStatsThenNextBriefingDefeatOnCountdownAndFinalText() throws Exception
	{
		Host.startMissionOne();
		// Mission 1 lost: the defeat screen, then the same mission again.
		destroy(0, 3);
		destroy(0, -1);
		Host.waitFor("the defeat", () -> GameCanvas.currentAction == 12);
		Host.key(Host.FIRE);
		boolean lost = false;
		for (int mission = 0; mission < 5; mission++)
		{
			final int m = mission;
			Host.waitFor("briefing " + m, () -> GameCanvas.currentAction == 15 && GameCanvas.currentMission == m);
			Host.key(Host.FIRE);
			Host.waitFor("play " + m, () -> GameCanvas.currentAction == 3 && GameCanvas.gold[0] >= 2000);
			if (m == 2 && !lost)
			{
				// The mission's start event sets 120 s; it runs down in play and is drawn top right.
				Host.waitFor("the countdown", () -> GameCanvas.timeLeft > 0 && GameCanvas.scriptVars[0] == 1);
				long start = GameCanvas.timeLeft;
				assertTrue(start <= 120000 && start > 100000);
				Host.waitFor("the countdown to run", () -> GameCanvas.timeLeft < start - 1000);
				GameCanvas.timeLeft = 5000; // skip to the last seconds, drawn red
				Host.waitFor("the red countdown box", () -> Host.pixel(143, 9) == 0xFF0000);
				Host.waitFor("the defeat when it runs out", () -> GameCanvas.currentAction == 12);
				assertEquals(0, GameCanvas.missionsDone[2]);
				Host.key(Host.FIRE); // the same mission again
				lost = true;
				mission--;
				continue;
			}
			destroy(1, 3);
			Host.waitFor("the victory stats " + m, () -> GameCanvas.currentAction == 13);
			assertEquals(1, GameCanvas.missionsDone[m]);
			Host.key(Host.FIRE);
		}
		Host.waitFor("the final text", () -> GameCanvas.currentAction == 17);
		for (int i = 0; i < 5; i++) assertEquals(0, GameCanvas.missionsDone[i]);
		Host.key(Host.FIRE);
		Host.waitFor("the menu", () -> GameCanvas.currentAction == 2);
		// Each start stopped the AI loop of the one before.
		assertEquals(1, Thread.getAllStackTraces().values().stream().filter(t -> java.util.Arrays.toString(t).contains("gameLoop")).count());
	}

	/** Sets a side's buildings of a kind (3 and up), or all its units (-1), dying as a killing blow does; the game removes them. */
	private static void destroy(int side, int kind)
	{
		for (int slot = 0; slot < 50; slot++)
			if (kind < 0 && GameCanvas.unitInfo[side][8][slot] > -1)
			{
				GameCanvas.unitInfo[side][5][slot] = 13;
				GameCanvas.unitInfo[side][3][slot] = 0;
			}
			else if (GameCanvas.buildingInfo[side][8][slot] > -1 && GameCanvas.buildingInfo[side][0][slot] == kind)
			{
				GameCanvas.buildingInfo[side][3][slot] = 0;
				GameCanvas.buildingInfo[side][4][slot] = 3;
			}
	}
}
