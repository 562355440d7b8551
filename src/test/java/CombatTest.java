import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest
{
	private static int units(int side, int type)
	{
		int count = 0;
		for (int i = 0; i < 50; i++)
			if (GameCanvas.animationFrames[side][8][i] != -1 && (type < 0 || GameCanvas.animationFrames[side][0][i] == type)) count++;
		return count;
	}

	/** Mission 1: the AI sends its two troopers against our base; our units fight them off by themselves. */
	@Test
	public void a_theAiAttacksAndTheLossesAreRemovedAndCounted() throws Exception
	{
		Host.start();
		Host.key(Host.FIRE);
		Host.waitFor("the play menu", () -> GameCore.screenState == 5 && GameCore.transitionTimer == 0);
		Host.key(Host.FIRE);
		Host.waitFor("the intro", () -> GameCanvas.currentAction == 11 && GameCanvas.animFrame > 4);
		Host.key(Host.FIRE);
		Host.waitFor("the briefing", () -> GameCanvas.currentAction == 15);
		Host.key(Host.FIRE);
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3);
		int ours = units(0, -1);
		assertEquals(2, units(1, 1));

		Host.waitFor("the enemy troopers to fall", () -> units(1, 1) == 0);
		assertEquals(2, GameCanvas.playerX[0][1]);
		assertEquals(GameCanvas.attackPower[0], GameCanvas.playerX[0][0] + GameCanvas.playerX[0][1] + GameCanvas.playerX[0][2]);
		Host.waitFor("our fallen to be removed", () -> units(0, -1) + GameCanvas.attackPower[1] == ours);
	}

	/** On a random map the AI thread mines, builds and trains on its own. */
	@Test
	public void b_onARandomMapTheAiMinesBuildsAndTrains() throws Exception
	{
		Host.start();
		for (int i = 0; i < 3 && GameCanvas.currentAction == 3; i++) Host.key(Host.RIGHT_SOFT);
		Host.waitFor("the main menu", () -> GameCanvas.currentAction == 2 && GameCore.transitionTimer == 0);
		while (GameCore.focusIndex != 1)
		{
			Host.key(GameCore.focusIndex < 1 ? Host.DOWN : Host.UP);
			Host.waitFor("the menu", () -> GameCore.transitionTimer == 0);
		}
		Host.key(Host.FIRE);
		Host.waitFor("the play menu", () -> GameCore.screenState == 5 && GameCore.transitionTimer == 0);
		Host.key(Host.DOWN);
		Host.waitFor("the random map item", () -> GameCore.focusIndex == 2 && GameCore.transitionTimer == 0);
		Host.key(Host.FIRE);
		Host.waitFor("a random map", () -> GameCanvas.currentAction == 3);
		assertEquals(1, units(1, -1));

		Host.waitFor("gold mined", () -> GameCanvas.hpB[1] > 0);
		Host.waitFor("a headquarters built", () -> GameCanvas.playerZ[1][3] > 0);
		Host.waitFor("workers trained", () -> units(1, 0) >= 3);
		assertTrue(GameCanvas.hitPoints[1] >= 3);
		assertTrue(GameCanvas.defensePower[1] >= 1);
	}
}
