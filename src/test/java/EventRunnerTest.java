/*
 * Tests EventRunner on its own, without a running game: each test builds an event from raw
 * condition and action byte rows, calls fire, and reads the result from GameCanvas's static
 * arrays. The two gold tests share goldEvent and differ only in repeatable. The orders test sets
 * mapSize and clears the unit slots first, because fire works on that shared state.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventRunnerTest
{
	/** An event that gives side 0 1000 gold when side 0 has less than 5000. */
	private static EventRunner goldEvent(boolean repeatable)
	{
		EventRunner event = new EventRunner();
		event.repeatable = repeatable;
		event.conditions[0] = new byte[] {67, 0, 1, 5, 0, 0};
		event.conditionCount = 1;
		event.actions[0] = new byte[] {104, 0, 1, 0, 0, 0};
		event.actionCount = 1;
		return event;
	}

	/** Area -1 is the whole map: the attack and the move orders send the side's units to its centre. */
	@Test
	public void ordersToTheWholeMapGoToItsCentre()
	{
		// The whole-map orders aim at the map's centre, so the size must be set before fire; the
		// check below expects 32 << 5.
		GameCanvas.mapSize = 32;
		GameCanvas.clearUnitSlots();
		for (int slot = 0; slot < 2; slot++)
		{
			GameCanvas.unitInfo[1][8][slot] = (byte) slot;
			GameCanvas.unitInfo[1][0][slot] = (byte) (slot + 1);
			GameCanvas.unitData[1][0][slot] = 512;
		}
		EventRunner event = new EventRunner();
		event.actions[0] = new byte[] {100, 1, 1, -1, -1, -1};
		event.actions[1] = new byte[] {101, 1, 2, -1, -1, -1};
		event.actionCount = 2;
		event.fire();
		for (int slot = 0; slot < 2; slot++)
		{
			assertEquals(3 - slot, GameCanvas.unitInfo[1][5][slot]);
			assertEquals(32 << 5, GameCanvas.unitData[1][3][slot]);
			assertEquals(0, GameCanvas.unitData[1][4][slot]);
		}
	}

	@Test
	public void oneShotEventFiresOnce()
	{
		GameCanvas.gold[0] = 0;
		EventRunner event = goldEvent(false);
		event.fire();
		// The second fire adds nothing, as a one-shot event stays spent, so gold ends at 1000.
		event.fire();
		assertEquals(1000, GameCanvas.gold[0]);
	}

	@Test
	public void repeatableEventFiresWhileItsConditionsHold()
	{
		GameCanvas.gold[0] = 3000;
		EventRunner event = goldEvent(true);
		// Gold goes 3000, 4000, 5000; the third and fourth fire find no less than 5000, so it
		// stops there.
		for (int i = 0; i < 4; i++) event.fire();
		assertEquals(5000, GameCanvas.gold[0]);
	}
}
