import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessagesTest
{
	@Test
	public void theMissionsMessageBoxTheEventListAndTheTicker() throws Exception
	{
		Host.toMissionOneBriefing();
		Host.key(Host.FIRE);

		// The mission's start event opens the message box over the play screen; after a second the
		// right soft key closes it.
		Host.waitFor("the message box", () -> GameCanvas.currentAction == 9);
		assertNotNull(GameCanvas.messageLines);
		Thread.sleep(1100);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3);

		// Fire on the headquarters selects it, fire again opens its panel, fire trains a worker.
		int hq = 0;
		assertEquals(3, GameCanvas.buildingInfo[0][0][hq]);
		for (int step = 0; step < 30 && Math.abs(GameCanvas.buildingData[0][0][hq] - GameCanvas.cursorScreenX - GameCanvas.cameraX) > 16; step++)
			Host.nudge(GameCanvas.buildingData[0][0][hq] < GameCanvas.cursorScreenX + GameCanvas.cameraX ? Host.LEFT : Host.RIGHT);
		Host.key(Host.FIRE);
		Host.key(Host.FIRE);
		Host.waitFor("the headquarters panel", () -> GameCanvas.currentAction == 6);
		Host.key(Host.FIRE);
		Host.waitFor("the worker trained", () -> GameCanvas.eventMessages.size() > 0);
		assertEquals(GameCore.eventStrings[7], GameCanvas.eventMessages.lastElement());
		assertTrue("the ticker", GameCanvas.tickerText.endsWith(" 1." + GameCore.eventStrings[7]));

		// '0' lists the events; fire settles the list, fire again shows the event's place.
		Host.key('0');
		Host.waitFor("the event list", () -> GameCanvas.currentAction == 10 && GameCanvas.listAnim == 100);
		int place = ((Integer) GameCanvas.messagePlaces.elementAt(0)).intValue(), row = place >> 8, col = place & 0xff;
		Host.key(Host.FIRE);
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3);
		assertEquals((row + col << 5) - 88, GameCanvas.cameraX);
		assertEquals((row - col << 4) - 70, GameCanvas.cameraY);

		// The right soft key cancels the list; fire while it slides out leaves it at once, the view
		// where it was.
		Host.key('0');
		Host.waitFor("the event list", () -> GameCanvas.currentAction == 10 && GameCanvas.listAnim == 100);
		GameCanvas.instance.keyPressed(Host.RIGHT_SOFT);
		GameCanvas.instance.keyReleased(Host.RIGHT_SOFT);
		Host.waitFor("the slide-out", () -> GameCanvas.listAnim > 50 && GameCanvas.listAnim < 100);
		Host.key(Host.FIRE);
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3);
		assertTrue("left before the slide-out ended", GameCanvas.listAnim < 100);
		assertEquals((row + col << 5) - 88, GameCanvas.cameraX);
	}
}
