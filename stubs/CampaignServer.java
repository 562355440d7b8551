import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the game's online campaign server (the real one can't be had), on loopback.
 * It offers the missions of the game's own /res/c.dat (read from the classpath) and answers the
 * game's five commands (reg, list, inf, down, fini) from what it is sent and what it holds:
 * the registered nicks, each campaign's high score and holder, and its download count.
 * The game reaches it through the JVM's HTTP proxy setting. Start: java -cp target/classes CampaignServer PORT
 */
public class CampaignServer implements HttpHandler
{
	private final List levels = new ArrayList(); // level bodies; the campaign id is the index + 1

	private final List titles = new ArrayList(), briefings = new ArrayList();

	private final Set nicks = new HashSet();

	private final Map scores = new HashMap(), holders = new HashMap(), downloads = new HashMap();

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new CampaignServer());
		server.start();
		return server;
	}

	CampaignServer() throws IOException
	{
		DataInputStream in = new DataInputStream(CampaignServer.class.getResourceAsStream("/res/c.dat"));
		while (in.available() > 0)
		{
			byte[] body = new byte[in.read() | in.read() << 8];
			in.readFully(body);
			levels.add(body);
			readTexts(body);
		}
	}

	/** Reads the level's title (record 1) and briefing (record 4), skipping its map, units and deposits. */
	private void readTexts(byte[] body)
	{
		int size = body[8], at = 9 + size * size / 4;
		at += 1 + 3 * body[at];
		int pieces = body[at++], cells = 0;
		for (int i = 0; i < pieces; i++) cells += body[at + 4 * i + 2] * body[at + 4 * i + 3];
		at += 4 * pieces + cells;
		String title = "", briefing = "";
		while (at < body.length && (body[at] == 1 || body[at] == 4))
		{
			int length = (body[at + 1] & 255) << 8 | body[at + 2] & 255;
			String text = new String(body, at + 3, length, java.nio.charset.StandardCharsets.UTF_8).replace('|', '/').replace('\n', ' ');
			if (body[at] == 1) title = text;
			else briefing = text;
			at += 3 + length;
		}
		titles.add(title);
		briefings.add(briefing);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		Map query = new HashMap();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String cmd = (String) query.get("cmd"), nick = (String) query.get("nick");
		Integer id = number((String) query.get("map"));
		boolean known = id != null && id.intValue() >= 1 && id.intValue() <= levels.size();
		byte[] level = known ? (byte[]) levels.get(id.intValue() - 1) : null;
		String text = null;
		if ("reg".equals(cmd))
		{
			boolean ok = nick != null && nick.length() > 0;
			if (ok) nicks.add(nick);
			text = ok ? "1" : "0";
		} else if ("list".equals(cmd))
		{
			StringBuffer list = new StringBuffer();
			for (int i = 0; i < levels.size(); i++) list.append("F|").append(i + 1).append('|').append(titles.get(i)).append('|');
			text = list.toString();
		} else if ("inf".equals(cmd) && known)
		{
			text = "F|" + level[8] + "|" + briefings.get(id.intValue() - 1) + "|" + count(scores, id) + "|"
				+ (holders.containsKey(id) ? holders.get(id) : "") + "||" + count(downloads, id) + "|";
		} else if ("down".equals(cmd))
		{
			if (known) downloads.put(id, Integer.valueOf(count(downloads, id) + 1));
			text = known ? "1" : "2";
		} else if ("fini".equals(cmd))
		{
			Integer score = number((String) query.get("score"));
			boolean best = known && score != null && score.intValue() > count(scores, id);
			if (best)
			{
				scores.put(id, score);
				holders.put(id, nick);
			}
			text = best ? "1" : "0";
		}
		byte[] head = text == null ? new byte[0] : (text + "\n").getBytes("UTF-8");
		byte[] tail = "down".equals(cmd) && known ? level : new byte[0];
		exchange.sendResponseHeaders(text == null ? 404 : 200, text == null ? -1 : head.length + tail.length);
		OutputStream out = exchange.getResponseBody();
		out.write(head);
		out.write(tail);
		out.close();
	}

	private static int count(Map map, Integer id)
	{
		return map.containsKey(id) ? ((Integer) map.get(id)).intValue() : 0;
	}

	private static Integer number(String text)
	{
		try
		{
			return Integer.valueOf(text);
		} catch (Exception e)
		{
			return null;
		}
	}
}
