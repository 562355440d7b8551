/*
 * Starts a random-map game and checks that it is not a campaign, that the map size follows setting
 * 0, and that each side has units including exactly one worker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RandomMapTest
{
	@Test
	public void randomMapReachesPlayWithBothSidesFirstUnits() throws Exception
	{
		Host.startRandomMap();
		assertFalse(GameCanvas.campaignMode);
		// For example, setting 0 gives 32 + 8 × 1 = 40 cells, and setting 2 gives 56.
		assertEquals(32 + 8 * (GameCore.settingValues[0] + 1), GameCanvas.mapSize);
		assertTrue(Host.units(0, -1) > 0);
		assertTrue(Host.units(1, -1) > 0);
		// Each side starts with one worker, counted once.
		assertEquals(1, GameCanvas.completedByType[0][0]);
		assertEquals(1, GameCanvas.completedByType[1][0]);
	}
}
