import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignStartTest
{
	private static int units(int team)
	{
		int count = 0;
		for (int slot = 0; slot < 50; slot++) if (GameCanvas.animationFrames[team][8][slot] != -1) count++;
		return count;
	}

	private static int buildings(int team)
	{
		int count = 0;
		for (int slot = 0; slot < 50; slot++) if (GameCanvas.spriteFrames[team][8][slot] != -1) count++;
		return count;
	}

	@Test
	public void campaignRunsTheIntroAndBriefingToMissionOne() throws Exception
	{
		Host.start();
		Host.key('5');
		Host.waitFor("the play menu", () -> GameCore.screenState == 5 && GameCore.transitionTimer == 0);
		Host.key('5');
		Host.waitFor("the intro", () -> GameCanvas.currentAction == 11);
		Host.waitFor("the intro to play", () -> GameCanvas.animFrame > 4);
		Host.key('5');
		Host.waitFor("the briefing", () -> GameCanvas.currentAction == 15);
		assertTrue(GameCanvas.playerName.startsWith("Mission 1."));
		Host.key('5');
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3);
		assertEquals(0, GameCanvas.activeSlot);
		assertEquals(32, GameCanvas.mapSize);
		assertEquals(5, units(0));
		assertEquals(4, units(1));
		assertEquals(4, buildings(0));
		assertEquals(3, buildings(1));
	}
}
