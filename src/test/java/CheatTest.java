import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest
{
	/** Any key that is not a digit starts every sequence afresh, as a player clears a mistyped one. */
	private static void cheat(String digits) throws Exception
	{
		Host.key(Host.LEFT);
		Host.keys(digits);
	}

	/** Opens the minimap with '#', reads the colour of a map cell (4x4 pixels a cell) and closes it. */
	private static int minimap(int row, int col) throws Exception
	{
		Host.key('#');
		Host.waitFor("the minimap", () -> GameCanvas.currentAction == 4);
		int[] rgb = new int[1];
		GameCore.mapImage.getRGB(rgb, 0, 1, col * 4 + 1, row * 4 + 1, 1, 1);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void theThreeDigitSequencesGiveGoldRevealTheMapAndWin() throws Exception
	{
		Host.startRandomMap();

		int gold = GameCanvas.gold[0];
		cheat("74696384366639");
		assertEquals(gold + 10000, GameCanvas.gold[0]);

		// The start lies in an outer third, so one of two opposite corners is still in the fog.
		int corner = GameCanvas.getCellBits(0, 0) == 0 ? 0 : GameCanvas.mapSize - 1;
		assertEquals(0, minimap(corner, corner));
		// The 5 in it is fire: with the start worker let go it only selects, not opens the build menu.
		Host.key(Host.RIGHT_SOFT);
		cheat("738325627");
		assertTrue(GameCanvas.mapRevealed);
		assertEquals(2, GameCanvas.visibilityAt(corner, corner));
		assertNotEquals("the minimap shows the revealed corner", 0, minimap(corner, corner));

		cheat("8376462867");
		Host.waitFor("the victory statistics", () -> GameCanvas.currentAction == 13);
		// A won random map goes back to the play menu, not online nor to the campaign's end.
		Host.key(Host.FIRE);
		Host.waitFor("the play menu", () -> GameCanvas.currentAction == 2 && GameCore.screenState == 5);
	}
}
