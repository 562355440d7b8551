import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class SoundTest
{
	private static void menu(int code, String what, BooleanSupplier until) throws Exception
	{
		Host.key(code);
		Host.waitFor(what, () -> until.getAsBoolean() && GameCore.transitionTimer == 0);
	}

	/** Options, down to setting 3 (sound), one step left or right, back to the main menu. */
	private static void soundOption(int leftOrRight) throws Exception
	{
		Host.focus(3);
		menu(Host.FIRE, "the options", () -> GameCore.screenState == 2);
		Host.focus(4);
		menu(leftOrRight, "the setting", () -> true);
		menu(Host.RIGHT_SOFT, "the main menu", () -> GameCore.screenState == 1);
	}

	/** Moves the cursor off the worker towards the middle of the map and gives it a move order there. */
	private static void orderWorker(int worker) throws Exception
	{
		int x = GameCanvas.unitData[0][0][worker], y = GameCanvas.unitData[0][1][worker];
		int key = (x >> 5) < GameCanvas.mapSize ? Host.RIGHT : Host.LEFT;
		GameCanvas.instance.keyPressed(key);
		Host.waitFor("the cursor to move", () -> Math.abs(GameCanvas.cursorScreenX + GameCanvas.cameraX - x) >= 40);
		GameCanvas.instance.keyReleased(key);
		Host.key(Host.FIRE);
		Host.waitFor("the worker to walk", () -> GameCanvas.unitData[0][0][worker] != x);
	}

	@Test
	public void ordersClickUnlessTheSoundOptionSilencesThem() throws Exception
	{
		Host.start();
		soundOption(Host.RIGHT);
		assertEquals(1, GameCore.settingValues[3]);
		Host.focus(1);
		Host.startRandomMap();
		int worker = GameCanvas.selectedUnits[0];
		orderWorker(worker);
		assertEquals("silent", -1, GameCanvas.currentSound);

		Host.toMainMenu();
		soundOption(Host.LEFT);
		assertEquals(0, GameCore.settingValues[3]);
		Host.focus(0);
		Host.key(Host.FIRE);
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3);
		// The worker walked to the cursor; fire there selects it again.
		// The worker stopped short of the cursor; small steps of the cursor put it on the worker.
		for (int step = 0; step < 20; step++)
		{
			int dx = GameCanvas.unitData[0][0][worker] - GameCanvas.cursorScreenX - GameCanvas.cameraX;
			int dy = GameCanvas.unitData[0][1][worker] - GameCanvas.cursorScreenY - GameCanvas.cameraY;
			if (Math.abs(dx) <= 8 && Math.abs(dy) <= 8) break;
			Host.nudge(Math.abs(dx) > 8 ? dx > 0 ? Host.RIGHT : Host.LEFT : dy > 0 ? Host.DOWN : Host.UP);
		}
		Host.key(Host.FIRE);
		assertEquals(worker, GameCanvas.selectedUnits[0]);
		orderWorker(worker);
		assertEquals("the order's click", 0, GameCanvas.currentSound);
		assertNotNull(GameCanvas.soundClips[0]);
	}
}
