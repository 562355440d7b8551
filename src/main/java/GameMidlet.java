/*
 * MIDlet entry point: the constructor builds the one GameCanvas and stores it and itself in static
 * fields, startApp shows the canvas and then starts GameCanvas's main loop, and exit saves the
 * game before destroyApp stops the loop and notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable
{
	public static GameMidlet instance;

	public static GameCanvas game;

	static
	{
		// Collecting first keeps reclaimable garbage out of the printed free-memory figure.
		System.gc();
		System.out.println("M::begin mem=" + Runtime.getRuntime().freeMemory());
	}

	public GameMidlet()
	{
		game = new GameCanvas(this);

		GameMidlet.instance = this;
	}

	public final void startApp()
	{
		showScreen(game);
		
		GameCanvas.startMainLoop();
	}

	public final void destroyApp(boolean unconditional)
	{
		GameCanvas.stopMainLoop();
		
		notifyDestroyed();
	}

	public final void pauseApp()
	{
	}

	private void showScreen(Displayable displayable)
	{
		Display.getDisplay(this).setCurrent(displayable);
	}

	public final void exit()
	{
		// Saving happens before destroyApp, which stops the main loop and tells the platform
		// the MIDlet has ended.
		GameCore.saveGame();

		destroyApp(false);
	}

	public final void run()
	{
		try
		{
			GameCanvas.gameLoop();
		}
		catch (Exception exception)
		{
			return;
		}
	}
}
