import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet in MicroEmulator in this JVM (once per test class, as Surefire runs
 * each class in its own JVM) and presses the phone's keys as a player would.
 */
final class Host
{
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static boolean started;

	private static int lastKey;

	private static long lastPress;

	private Host()
	{
	}

	/** Starts the game with its record store in memory and waits for the main menu. */
	static synchronized void start() throws Exception
	{
		if (started) return;
		started = true;
		System.setProperty("user.home", Files.createTempDirectory("game-home").toString());
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
		waitFor("the main menu", () -> GameCanvas.currentAction == 2 && GameCore.screenState == 1 && GameCore.transitionTimer == 0);
	}

	/** Presses and releases one key, as a player does, and waits until the game has taken it. */
	static void key(int code) throws Exception
	{
		// A second press of the same key within the double-press window counts as a double press.
		long wait = lastKey == code ? lastPress + GameCanvas.viewWidth + 50 - System.currentTimeMillis() : 0;
		if (wait > 0) Thread.sleep(wait);
		GameCanvas.instance.keyPressed(code);
		GameCanvas.instance.keyReleased(code);
		lastKey = code;
		lastPress = System.currentTimeMillis();
		waitFor("the key to be taken", () -> GameCanvas.keyQueueSize == 0);
		// Menus ignore keys while they slide.
		waitFor("the menu to settle", () -> GameCanvas.currentAction != 2 || GameCore.transitionTimer == 0);
		Thread.sleep(150);
	}

	/** Presses the keys of a text, digits and '*' and '#' as they are. */
	static void keys(String text) throws Exception
	{
		for (char c : text.toCharArray()) key(c);
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.currentAction + ", menu " + GameCore.screenState + ", focus " + GameCore.focusIndex + ", busy " + GameCanvas.animFrame2 + ")");
			Thread.sleep(20);
		}
	}
}
