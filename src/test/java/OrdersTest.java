import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/** Mission 1 from the keypad: select, move, mine, attack a unit and a building, repair. */
public class OrdersTest
{
	@Test
	public void ordersGivenFromTheKeypadAreCarriedOut() throws Exception
	{
		play();
		// Worker 1: 5 selects it and the HUD shows its health bar.
		tap(GameCanvas.cardStats[0][0][1], GameCanvas.cardStats[0][1][1]);
		assertEquals(1, GameCanvas.cardSlots[0]);
		Host.waitFor("the HUD bar", () -> pixel(88, 143) == 0x00ff00);
		// Move to free ground at cell (11, 1).
		tap(416, 168);
		Host.waitFor("the worker to arrive", () -> Math.abs(GameCanvas.cardStats[0][0][1] - 416) < 24 && Math.abs(GameCanvas.cardStats[0][1][1] - 168) < 24);
		// Mine the deposit cell (9, 2): the gold is carried to the HQ.
		int gold = GameCanvas.gold[0];
		tap(352, 120);
		assertEquals(7, GameCanvas.animationFrames[0][4][1]);
		Host.waitFor("mined gold at the HQ", () -> GameCanvas.gold[0] > gold && GameCanvas.hpB[0] > 0);
		// The heavy unit 4 attacks an enemy unit, then the enemy HQ.
		tap(GameCanvas.cardStats[0][0][4], GameCanvas.cardStats[0][1][4]);
		for (int i = 0; GameCanvas.animationFrames[0][5][4] != 4 && i < 5; i++)
			tap(GameCanvas.cardStats[1][0][2], GameCanvas.cardStats[1][1][2]);
		int enemy = GameCanvas.animationFrames[0][6][4];
		assertEquals(4, GameCanvas.animationFrames[0][5][4]);
		Host.waitFor("the enemy unit hit", () -> GameCanvas.cardStats[1][2][enemy] < 1024 || GameCanvas.animationFrames[1][8][enemy] == -1);
		tap(GameCanvas.unitStats[1][0][0], GameCanvas.unitStats[1][1][0]);
		assertEquals(5, GameCanvas.animationFrames[0][5][4]);
		Host.waitFor("the enemy HQ hit", () -> GameCanvas.unitStats[1][2][0] < 4096);
		// Repair: a depot is damaged; worker 0 is sent to it and mends it.
		GameCanvas.unitStats[0][2][1] = 256;
		tap(GameCanvas.cardStats[0][0][0], GameCanvas.cardStats[0][1][0]);
		tap(GameCanvas.unitStats[0][0][1], GameCanvas.unitStats[0][1][1]);
		assertEquals(10, GameCanvas.animationFrames[0][5][0]);
		Host.waitFor("the depot repaired", () -> GameCanvas.unitStats[0][2][1] == 512);
		assertTrue(GameCanvas.pendingEvents.contains(GameCore.eventStrings[5]));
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

	private static int pixel(int x, int y)
	{
		J2SEMutableImage image = (J2SEMutableImage) ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent()).getDisplayImage();
		return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
	}
}
