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

	@Test
	public void oneShotEventFiresOnce()
	{
		GameCanvas.gold[0] = 0;
		EventRunner event = goldEvent(false);
		event.fire();
		event.fire();
		assertEquals(1000, GameCanvas.gold[0]);
	}

	@Test
	public void repeatableEventFiresWhileItsConditionsHold()
	{
		GameCanvas.gold[0] = 3000;
		EventRunner event = goldEvent(true);
		for (int i = 0; i < 4; i++) event.fire();
		assertEquals(5000, GameCanvas.gold[0]);
	}
}
