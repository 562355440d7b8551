import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class MinimapGroupsTest
{
	/** Holds a key down until the game shows the wanted result, then lets it go. */
	private static void hold(int code, String what, BooleanSupplier until) throws Exception
	{
		GameCanvas.instance.keyPressed(code);
		try
		{
			Host.waitFor(what, until);
		} finally
		{
			GameCanvas.instance.keyReleased(code);
		}
		Thread.sleep(GameCanvas.doublePressWindow + 50);
	}

	@Test
	public void minimapMovesTheViewAndAGroupRecallsTheSelection() throws Exception
	{
		Host.startRandomMap();
		int worker = GameCanvas.selectedUnits[0];
		assertTrue("the start worker is selected", worker >= 0);

		// The minimap: 4x4 pixels a cell, the worker's cell seen, the far corner still in the fog.
		Host.key('#');
		Host.waitFor("the minimap", () -> GameCanvas.currentAction == 4);
		int x = GameCanvas.unitData[0][0][worker], y = GameCanvas.unitData[0][1][worker];
		int row = (x >> 5) + (y >> 4) >> 1, col = (x >> 5) - (y >> 4) >> 1;
		int corner = row < GameCanvas.mapSize / 2 ? GameCanvas.mapSize - 1 : 0;
		int[] rgb = new int[2];
		GameCore.mapImage.getRGB(rgb, 0, 1, col * 4 + 1, row * 4 + 1, 1, 1);
		GameCore.mapImage.getRGB(rgb, 1, 1, corner * 4 + 1, corner * 4 + 1, 1, 1);
		assertNotEquals(0, rgb[0] & 0xffffff);
		assertEquals(0, rgb[1] & 0xffffff);

		// The cursor moves over the map; fire centres the play view there.
		int cursor = GameCanvas.cursorX - GameCanvas.scrollX, cameraX = GameCanvas.cameraX;
		hold(cursor < 80 ? Host.RIGHT : Host.LEFT, "the minimap cursor to move", () -> Math.abs(GameCanvas.cursorX - GameCanvas.scrollX - cursor) >= 20);
		Host.key(Host.FIRE);
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3);
		assertTrue("the view moved", Math.abs(GameCanvas.cameraX - cameraX) >= 100);
		int movedX = GameCanvas.cameraX;
		Host.key('#');
		Host.waitFor("the minimap", () -> GameCanvas.currentAction == 4);
		Host.key('#');
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3);
		assertEquals("'#' returns without moving the view", movedX, GameCanvas.cameraX);

		// '*' opens the groups, '#' stores the selection in the group; later fire recalls it.
		Host.key('*');
		Host.waitFor("the groups", () -> GameCanvas.currentAction == 14);
		int group = GameCore.selectedGroup;
		Host.key('#');
		assertEquals(worker, GameCanvas.unitGroups[0][group][0]);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3);
		Host.key(Host.RIGHT_SOFT);
		assertEquals("the selection is let go", 0, GameCanvas.selectedUnitCount);
		Host.key('*');
		Host.waitFor("the groups", () -> GameCanvas.currentAction == 14);
		Host.key(Host.FIRE);
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3);
		assertEquals(1, GameCanvas.selectedUnitCount);
		assertEquals(worker, GameCanvas.selectedUnits[0]);
		assertEquals("the view is on the group", GameCanvas.unitData[0][0][worker], GameCanvas.cameraX + 88, 8);
	}
}
