import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mission 1: a worker builds from the build menu; blocked ground and too little gold are refused. */
public class BuildTest
{
	@Test
	public void aWorkerBuildsWhatTheMenuPlacesAndIsRefusedWhereItCannot() throws Exception
	{
		play();
		// Worker 0: 5 selects it, 5 again opens the build menu; the factory goes on cell (10, 6).
		place(0, 5, 528, 72);
		assertEquals(8, GameCanvas.animationFrames[0][5][0]);
		Host.waitFor("the factory built", () -> GameCanvas.playerZ[0][5] == 1);
		assertEquals(2000 - 1500, GameCanvas.gold[0]);
		assertEquals(GameCore.eventStrings[2], GameCanvas.pendingEvents.lastElement());
		// A depot on the HQ's ground is refused: no order, placement ends.
		place(0, 7, 320, 0);
		assertEquals(0, GameCanvas.mode);
		assertEquals(0, GameCanvas.animationFrames[0][5][0]);
		assertEquals(3, GameCanvas.playerY[0][7]);
		// A lab (1000) with 500 gold: the worker goes, and the game says there is not enough gold.
		place(0, 4, 592, 40);
		Host.waitFor("the gold message", () -> GameCanvas.currentAction == 9);
		assertEquals(GameCore.wrapText(GameCore.localStrings[24], 122), GameCanvas.messageLines);
		assertEquals(0, GameCanvas.playerY[0][4]);
		assertEquals(500, GameCanvas.gold[0]);
	}

	/** Selects the worker, opens the build menu with 5, picks the type with 6 and places it at (x, y). */
	private static void place(int worker, int type, int x, int y) throws Exception
	{
		for (int i = 0; i < 3 && GameCanvas.currentAction != 5; i++)
		{
			if (GameCanvas.cardSlots[0] != worker) tap(GameCanvas.cardStats[0][0][worker], GameCanvas.cardStats[0][1][worker]);
			tap(GameCanvas.cardStats[0][0][worker], GameCanvas.cardStats[0][1][worker]);
		}
		for (int i = 0; GameCanvas.menuCursor + 3 != type && i < 5; i++) Host.key('6');
		Host.key('5');
		assertEquals(5, GameCanvas.mode);
		tap(x, y);
	}

	/** Main menu, Play, Campaign, past the intro and the briefing into mission 1. */
	private static void play() throws Exception
	{
		Host.start();
		Host.key(Host.FIRE);
		Host.waitFor("the play menu", () -> GameCore.screenState == 5 && GameCore.transitionTimer == 0);
		Host.key(Host.FIRE);
		Host.waitFor("the intro", () -> GameCanvas.currentAction == 11 && GameCanvas.animFrame > 4);
		Host.key(Host.FIRE);
		Host.waitFor("the briefing", () -> GameCanvas.currentAction == 15);
		Host.key(Host.FIRE);
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3 && GameCanvas.gold[0] > 0);
	}

	/** Holds 4/6 and 2/8 until the cursor is within 4 px of the world point (one step at a time near it), then presses 5. */
	private static void tap(int x, int y) throws Exception
	{
		for (int n = 0; n < 60; n++)
		{
			int dx = x - GameCanvas.cameraX - GameCanvas.cursorScreenX, dy = y - GameCanvas.cameraY - GameCanvas.cursorScreenY;
			if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4)
			{
				Host.key('5');
				return;
			}
			boolean across = Math.abs(dx) > 4;
			int e0 = across ? dx : dy, key = across ? (dx > 0 ? '6' : '4') : (dy > 0 ? '8' : '2');
			GameCanvas.instance.keyPressed(key);
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(1))
			{
				int e = across ? x - GameCanvas.cameraX - GameCanvas.cursorScreenX : y - GameCanvas.cameraY - GameCanvas.cursorScreenY;
				if (e != e0 && (Math.abs(e) <= 12 || Integer.signum(e) != Integer.signum(e0))) break;
			}
			GameCanvas.instance.keyReleased(key);
			Thread.sleep(100);
		}
		throw new AssertionError("the cursor did not reach " + x + "," + y);
	}
}
