import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest
{
	/** Mission 1: the AI sends its two troopers against our base; our units fight them off by themselves. */
	@Test
	public void a_theAiAttacksAndTheLossesAreRemovedAndCounted() throws Exception
	{
		Host.startMissionOne();
		int ours = Host.units(0, -1);
		assertEquals(2, Host.units(1, 1));

		Host.waitFor("the enemy troopers to fall", () -> Host.units(1, 1) == 0);
		assertEquals(2, GameCanvas.killsByType[0][1]);
		assertEquals(GameCanvas.unitsKilled[0], GameCanvas.killsByType[0][0] + GameCanvas.killsByType[0][1] + GameCanvas.killsByType[0][2]);
		Host.waitFor("our fallen to be removed", () -> Host.units(0, -1) + GameCanvas.unitsKilled[1] == ours);
	}

	/** On a random map the AI thread mines, builds and trains on its own. */
	@Test
	public void b_onARandomMapTheAiMinesBuildsAndTrains() throws Exception
	{
		Host.start();
		Host.toMainMenu();
		Host.focus(1);
		Host.startRandomMap();
		assertEquals(1, Host.units(1, -1));

		Host.waitFor("gold mined", () -> GameCanvas.goldMined[1] > 0);
		Host.waitFor("a headquarters built", () -> GameCanvas.completedByType[1][3] > 0);
		Host.waitFor("workers trained", () -> Host.units(1, 0) >= 3);
		assertTrue(GameCanvas.unitsBuilt[1] >= 3);
		assertTrue(GameCanvas.buildingsBuilt[1] >= 1);
	}
}
