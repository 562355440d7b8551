import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play > Online with a nick registered in an earlier game, when the network fails: no server, a
 * list cut short, a level cut short. A loopback server sends each request the answer set for it
 * and closes the connection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineErrorsTest
{
	private static volatile String answer;

	private static ServerSocket server;

	@BeforeClass
	public static void startServerAndGame() throws Exception
	{
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (true)
				try (Socket socket = server.accept())
				{
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
					while (!request.readLine().isEmpty())
						;
					socket.getOutputStream().write(answer.getBytes("ISO-8859-1"));
				} catch (Exception e)
				{
				}
		});
		thread.setDaemon(true);
		thread.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		Host.start();
		// The save record brings back the nick of an earlier game.
		GameCanvas.nickname = "cab";
		Host.focus(1);
		Host.openPlayMenu();
		Host.focus(3);
	}

	@Test
	public void a_firstListWithoutTheServerShowsUnableToOpenUrl() throws Exception
	{
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		Host.key(Host.FIRE);
		Host.pageOpen(5);
		assertTrue(Host.text(GameCore.textLines), Host.text(GameCore.textLines).startsWith("Unabletoopenurl"));
		// Fire goes back to the nick's page, and the right soft key back to the menu.
		Host.key(Host.FIRE);
		Host.pageOpen(0);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor("the play menu", () -> GameCanvas.currentAction == 2 && GameCore.transitionTimer == 0);
	}

	@Test
	public void b_listCutShortGivesAnEmptyListThatOnlyTheRightSoftKeyLeaves() throws Exception
	{
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
		answer = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n";
		Host.key(Host.FIRE);
		Host.pageOpen(1);
		assertEquals(0, GameCore.listCount);
		Host.key(Host.FIRE);
		Host.key(Host.RIGHT_SOFT);
		Host.waitFor("the play menu", () -> GameCanvas.currentAction == 2 && GameCore.transitionTimer == 0);
	}

	@Test
	public void c_levelCutShortShowsUnableToDownload() throws Exception
	{
		answer = "HTTP/1.1 200 OK\r\nContent-Length: 11\r\n\r\nF|1|First|\n";
		Host.key(Host.FIRE);
		Host.pageOpen(1);
		assertEquals(1, GameCore.listCount);
		answer = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n1\nYERS";
		Host.key(Host.LEFT_SOFT);
		Host.pageOpen(5);
		assertTrue(Host.text(GameCore.textLines), Host.text(GameCore.textLines).startsWith("Unabletodownload!"));
	}
}
