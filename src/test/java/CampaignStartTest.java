import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignStartTest
{
	private static int buildings(int team)
	{
		int count = 0;
		for (int slot = 0; slot < 50; slot++) if (GameCanvas.buildingInfo[team][8][slot] != -1) count++;
		return count;
	}

	@Test
	public void campaignRunsTheIntroAndBriefingToMissionOne() throws Exception
	{
		Host.toMissionOneBriefing();
		assertTrue(GameCanvas.briefingText.startsWith("Mission 1."));
		Host.key('5');
		// Not Host.startMissionOne's wait for the gold: once the start event has given it, side 1 has a fifth unit.
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3);
		assertEquals(0, GameCanvas.currentMission);
		assertEquals(32, GameCanvas.mapSize);
		assertEquals(5, Host.units(0, -1));
		assertEquals(4, Host.units(1, -1));
		assertEquals(4, buildings(0));
		assertEquals(3, buildings(1));
	}
}
