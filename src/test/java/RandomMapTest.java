import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RandomMapTest
{
	private static boolean hasUnit(int team)
	{
		for (int slot = 0; slot < 50; slot++) if (GameCanvas.animationFrames[team][8][slot] != -1) return true;
		return false;
	}

	@Test
	public void randomMapReachesPlayWithBothSidesFirstUnits() throws Exception
	{
		Host.start();
		Host.key('5');
		Host.waitFor("the play menu", () -> GameCore.screenState == 5 && GameCore.transitionTimer == 0);
		Host.key('8');
		Host.key('5');
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3 && GameCanvas.animFrame2 == 0);
		assertFalse(GameCanvas.classicMode);
		assertEquals(32 + 8 * (GameCore.settingValues[0] + 1), GameCanvas.mapSize);
		assertTrue(hasUnit(0));
		assertTrue(hasUnit(1));
		// Each side starts with one worker, counted once.
		assertEquals(1, GameCanvas.playerZ[0][0]);
		assertEquals(1, GameCanvas.playerZ[1][0]);
	}
}
