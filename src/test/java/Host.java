import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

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
		long wait = lastKey == code ? lastPress + GameCanvas.doublePressWindow + 50 - System.currentTimeMillis() : 0;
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
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.currentAction + ", menu " + GameCore.screenState + ", focus " + GameCore.focusIndex + ", busy " + GameCanvas.busyCount + ")");
			Thread.sleep(20);
		}
	}

	/** From the main menu with Play focused, fire opens the play menu. */
	static void openPlayMenu() throws Exception
	{
		key(FIRE);
		waitFor("the play menu", () -> GameCore.screenState == 5 && GameCore.transitionTimer == 0);
	}

	/** Main menu, Play, Campaign, past the intro to the briefing of mission 1. */
	static void toMissionOneBriefing() throws Exception
	{
		start();
		openPlayMenu();
		key(FIRE);
		waitFor("the intro", () -> GameCanvas.currentAction == 11 && GameCanvas.animFrame > 4);
		key(FIRE);
		// A key pressed while the game thread is still opening the box is lost.
		waitFor("the briefing", () -> GameCanvas.currentAction == 15 && GameCore.briefingState == 1);
	}

	/** Main menu, Play, Campaign, past the intro and the briefing into mission 1, its 2000 gold given. */
	static void startMissionOne() throws Exception
	{
		toMissionOneBriefing();
		key(FIRE);
		waitFor("the play screen", () -> GameCanvas.currentAction == 3 && GameCanvas.gold[0] >= 2000);
	}

	/** Main menu, Play, down to the random map item, fire: a new random map, loaded and in play. */
	static void startRandomMap() throws Exception
	{
		start();
		openPlayMenu();
		key(DOWN);
		waitFor("the random map item", () -> GameCore.focusIndex == 2 && GameCore.transitionTimer == 0);
		key(FIRE);
		waitFor("a random map", () -> GameCanvas.currentAction == 3 && GameCanvas.busyCount == 0);
	}

	/** Leaves play with the right soft key (a first press may only let a selection go) for the main menu. */
	static void toMainMenu() throws Exception
	{
		for (int i = 0; i < 3 && GameCanvas.currentAction == 3; i++) key(RIGHT_SOFT);
		waitFor("the main menu", () -> GameCanvas.currentAction == 2 && GameCore.screenState == 1 && GameCore.transitionTimer == 0);
	}

	/** Moves a menu's focus down or up to the item, letting the menu settle after each step. */
	static void focus(int index) throws Exception
	{
		while (GameCore.focusIndex != index)
		{
			key(GameCore.focusIndex < index ? DOWN : UP);
			waitFor("the menu to settle", () -> GameCore.transitionTimer == 0);
		}
	}

	/** Holds 4/6 and 2/8 until the cursor is within 4 px of the world point (one step at a time near it), then presses 5. */
	static void tap(int x, int y) throws Exception
	{
		for (int n = 0; n < 60; n++)
		{
			int dx = x - GameCanvas.cameraX - GameCanvas.cursorScreenX, dy = y - GameCanvas.cameraY - GameCanvas.cursorScreenY;
			if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4)
			{
				key('5');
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

	/** Taps the world point until the game shows the result, as a press may be lost (at most 5 taps). */
	static void tapUntil(int x, int y, BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 5 && !done.getAsBoolean(); i++) tap(x, y);
		if (!done.getAsBoolean()) throw new AssertionError("no result from tapping " + x + "," + y);
	}

	/** A short press moves the cursor one step (8 pixels, the slowest scroll). */
	static void nudge(int key) throws Exception
	{
		int x = GameCanvas.cursorScreenX + GameCanvas.cameraX, y = GameCanvas.cursorScreenY + GameCanvas.cameraY;
		long end = System.currentTimeMillis() + 5000;
		GameCanvas.instance.keyPressed(key);
		while (x == GameCanvas.cursorScreenX + GameCanvas.cameraX && y == GameCanvas.cursorScreenY + GameCanvas.cameraY && System.currentTimeMillis() < end) Thread.onSpinWait();
		GameCanvas.instance.keyReleased(key);
		Thread.sleep(100);
	}

	/** Selects the worker, opens the build menu with 5, picks the type with 6 and places it at (x, y). */
	static void place(int worker, int type, int x, int y) throws Exception
	{
		for (int i = 0; i < 3 && GameCanvas.currentAction != 5; i++)
		{
			if (GameCanvas.selectedUnits[0] != worker) tap(GameCanvas.unitData[0][0][worker], GameCanvas.unitData[0][1][worker]);
			tap(GameCanvas.unitData[0][0][worker], GameCanvas.unitData[0][1][worker]);
		}
		for (int i = 0; GameCanvas.menuCursor + 3 != type && i < 5; i++) key('6');
		key('5');
		assertEquals(5, GameCanvas.mode);
		tap(x, y);
	}

	/** Waits until Play > Online's page of the mode is open. */
	static void pageOpen(int mode) throws Exception
	{
		waitFor("page " + mode, () -> GameCanvas.currentAction == 16 && GameCore.pageMode == mode && GameCore.pageState == 1);
	}

	/** A page's or box's wrapped lines as one text without spaces (wrapping drops or splits at them). */
	static String text(java.util.Vector lines)
	{
		return lines == null ? "" : String.join("", lines).replace(" ", "");
	}

	/** The side's live units of the type, or of every type with -1. */
	static int units(int side, int type)
	{
		int count = 0;
		for (int i = 0; i < 50; i++)
			if (GameCanvas.unitInfo[side][8][i] != -1 && (type < 0 || GameCanvas.unitInfo[side][0][i] == type)) count++;
		return count;
	}

	/** The emulator's frame, as last drawn. */
	static BufferedImage frame()
	{
		return (BufferedImage) ((J2SEMutableImage) ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent()).getDisplayImage()).getImage();
	}

	/** The RGB of a pixel of the emulator's frame. */
	static int pixel(int x, int y)
	{
		return frame().getRGB(x, y) & 0xffffff;
	}
}
