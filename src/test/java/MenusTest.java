/*
 * Drives the main menu of the one started game by key presses. Each test opens one item from the
 * main menu and checks that screen. The @After step leaves with the right soft key and waits for
 * the menu to settle, so the next test begins at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenusTest
{
	@Before
	public void atMainMenu() throws Exception
	{
		Host.start();
	}

	@After
	public void backToMainMenu() throws Exception
	{
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor("the main menu", () -> GameCore.screenState == 1 && GameCore.transitionTimer == 0);
	}

	/** Opens the main menu item at the given focus, moving down from the first item. */
	private static void open(int item, int screen) throws Exception
	{
		while (GameCore.focusIndex != item) Host.key('8');
		// The wait needs both the target screen and an ended slide, since menus ignore keys while
		// they slide.
		Host.key('5');
		Host.waitFor("menu " + screen, () -> GameCore.screenState == screen && GameCore.transitionTimer == 0);
	}

	@Test
	public void optionsChangeASetting() throws Exception
	{
		open(3, 2);
		int mapSize = GameCore.settingValues[0];
		Host.key('6');
		assertEquals(mapSize + 1, GameCore.settingValues[0]);
	}

	@Test
	public void helpTurnsItsPages() throws Exception
	{
		open(4, 3);
		assertTrue(GameCore.helpPages.length > 1);
		Host.key('6');
		assertEquals(1, GameCore.helpPage);
		// Turning a page also puts that page's text in textString.
		assertEquals(GameCore.helpPages[1], GameCore.textString);
		Host.key('4');
		assertEquals(0, GameCore.helpPage);
	}

	@Test
	public void scoresScreenListsTheMissionsAndTheSkirmish() throws Exception
	{
		open(2, 4);
		// The pause lets the emulator frame be drawn before it is read.
		Thread.sleep(500);
		BufferedImage frame = Host.frame();
		int separators = 0;
		// Each row of column 88 in exactly that green counts once; five are expected.
		for (int y = 0; y < frame.getHeight(); y++) if ((frame.getRGB(88, y) & 0xffffff) == 0x00A000) separators++;
		assertEquals(5, separators);
	}
}
