/*
 * Drives one online session through a loopback HTTP server, with tests a_ to f_ run in name order.
 * Each test starts from the screen the one before it left. The class setup starts the server on a
 * free port and makes it the JVM's HTTP proxy, so the game's requests reach it. The session then
 * registers a nick, lists and inspects campaigns, downloads and plays one, submits the winning
 * score, and finally stops the server to see the error page. The static server and the game's
 * static fields are the only state carried between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play > Online against the campaign server stand-in on loopback, reached through the HTTP proxy setting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest
{
	/**
	 * Kept static so that f_ can stop the server partway through the session.
	 */
	private static HttpServer server;

	@BeforeClass
	public static void startServerAndGame() throws Exception
	{
		// Port 0 lets the system pick a free port; the port actually bound is read back just
		// below.
		server = CampaignServer.start(0);
		// Both properties are set before Host.start, so the game's first request already goes to
		// the loopback server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Host.start();
	}

	@Test
	public void a_registersTheNickTypedOnTheKeypad() throws Exception
	{
		Host.focus(1);
		Host.openPlayMenu();
		Host.focus(3);
		Host.key(Host.FIRE);
		Host.pageOpen(0);
		// 2 pressed three times is c, right arrow ends the letter, then a, then b.
		Host.keys("222");
		Host.key(Host.RIGHT);
		Host.keys("2");
		Host.key(Host.RIGHT);
		Host.keys("22");
		// The name is checked before Fire confirms it; after the confirm, page 1 opening shows the
		// registration went through.
		assertEquals("cab", GameCore.typedName);
		Host.key(Host.FIRE);
		Host.pageOpen(1);
		assertEquals("cab", GameCanvas.nickname);
	}

	@Test
	public void b_listShowsTheOfferedCampaigns()
	{
		assertEquals(5, GameCore.listCount);
		assertEquals("First strike", GameCore.listNames.elementAt(0));
		assertEquals("Last stand", GameCore.listNames.elementAt(4));
	}

	@Test
	public void c_infoPageShowsACampaignsDetails() throws Exception
	{
		// Down moves to the second entry, whose level is 32 cells wide and whose briefing begins
		// "Mission 2."
		Host.key(Host.DOWN);
		Host.key('1');
		Host.pageOpen(2);
		assertEquals("Info", GameCore.pageTitle);
		assertEquals("32", GameCore.mapSize);
		assertTrue(GameCore.mapInstructions, GameCore.mapInstructions.startsWith("Mission 2."));
	}

	@Test
	public void d_downloadOpensItsBriefingThenItsPlayScreen() throws Exception
	{
		Host.key(Host.FIRE);
		Host.waitFor("the briefing", () -> GameCanvas.currentAction == 15 && GameCore.briefingState == 1);
		assertTrue(GameCanvas.briefingText.startsWith("Mission 2."));
		assertEquals(-1, GameCanvas.currentMission);
		Host.key(Host.FIRE);
		Host.waitFor("the play screen", () -> GameCanvas.currentAction == 3);
		// The level starts both sides with 2000 gold; the computer then trains and mines.
		Host.waitFor("the computer to play", () -> GameCanvas.gold[1] != 0 && GameCanvas.gold[1] != 2000);
	}

	@Test
	public void e_wonOnlineCampaignSubmitsItsScore() throws Exception
	{
		// The AI's headquarters is set to the game's destroyed-building state; the game removes it.
		for (int slot = 0; slot < 50; slot++)
			if (GameCanvas.buildingInfo[1][8][slot] > -1 && GameCanvas.buildingInfo[1][0][slot] == 3) GameCanvas.buildingInfo[1][4][slot] = 3;
		Host.waitFor("the server's answer", () -> GameCanvas.currentAction == 9 && Host.text(GameCanvas.messageLines).contains("Congratulation!Yourhighscorewasregistered."));
	}

	@Test
	public void f_stoppedServerShowsUnableToOpenUrl() throws Exception
	{
		Host.waitFor("the victory stats", () -> GameCanvas.currentAction == 13);
		Host.key(Host.FIRE);
		Host.pageOpen(1);
		// Stopping with no delay makes the left soft key's next request fail, which leads to page
		// 5.
		server.stop(0);
		Host.key(Host.LEFT_SOFT);
		Host.pageOpen(5);
		assertTrue(Host.text(GameCore.textLines), Host.text(GameCore.textLines).startsWith("Unabletoopenurl"));
	}
}
