import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Exit from the menu saves the game; the next start offers Continue and resumes that game. */
public class ContinueTest
{
	@Test
	public void exitSavesAndANewStartContinuesRandomMapThenCampaign() throws Exception
	{
		Host.startRandomMap();
		exitAndContinue(true);

		Host.startMissionOne();
		exitAndContinue(false);
	}

	/** Plays, goes to the menu (maybe sets another map size), exits, starts anew, takes Continue. */
	private static void exitAndContinue(boolean changeMapSize) throws Exception
	{
		Thread.sleep(3000);
		Host.toMainMenu();
		Host.waitFor("the menu with Continue", () -> GameCore.screenState == 1 && GameCore.transitionTimer == 0 && GameCore.focusIndex == 0);
		Object[] before = snapshot();
		if (changeMapSize)
		{
			Host.focus(3); // Options
			Host.key(Host.FIRE);
			Host.waitFor("the options", () -> GameCore.screenState == 2 && GameCore.transitionTimer == 0);
			Host.key(Host.RIGHT); // the size of the next random map
			Host.key(Host.RIGHT_SOFT);
			Host.waitFor("the menu", () -> GameCore.screenState == 1 && GameCore.transitionTimer == 0);
		}
		Host.key(Host.RIGHT_SOFT); // Exit
		newStart();
		Host.waitFor("the menu with Continue after the new start", () -> GameCore.screenState == 1 && GameCore.transitionTimer == 0 && GameCore.focusIndex == 0);
		assertTrue(Arrays.deepEquals(before, snapshot()));
		Host.key(Host.FIRE); // Continue
		Host.waitFor("play", () -> GameCanvas.currentAction == 3);
		Host.toMainMenu();
		Host.focus(1); // from Continue to Play
	}

	/**
	 * A new start of the game on the same phone, whose record store stays: the emulator starts the
	 * MIDlet anew. A new JVM would also bring fresh memory, so what the game held is wiped first.
	 */
	private static void newStart() throws Exception
	{
		Host.waitFor("the game to stop", () -> !GameCanvas.running);
		Thread.sleep(500);
		GameCanvas.resetGameState();
		GameCanvas.gameInProgress = GameCanvas.campaignMode = false;
		GameCanvas.currentMission = -1;
		GameCanvas.mapSize = GameCanvas.mapSeed = 0;
		GameCanvas.cellStates = null;
		GameCore.scriptEvents = null;
		GameCore.store = null;
		GameCore.screenState = GameCore.pendingScreen = 0;
		GameCanvas.loopThread = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}

	private static Object[] snapshot()
	{
		Object[] parts = {GameCanvas.gold.clone(), GameCanvas.mapSize, GameCanvas.mapSeed, GameCanvas.campaignMode, GameCanvas.currentMission,
				GameCanvas.unitData, GameCanvas.buildingInfo, GameCanvas.cellStates, explored(), fired()};
		for (int i = 5; i < 9; i++) parts[i] = copy(parts[i]);
		// Of the cells the terrain and what was explored (the save keeps that) are compared;
		// building footprints (bit 4) and sight counts are not rebuilt alike on a restore.
		for (Object row : (Object[]) parts[7]) for (int i = 0; i < ((byte[]) row).length; i++) ((byte[]) row)[i] &= 3;
		return parts;
	}

	private static byte[] explored()
	{
		byte[] explored = new byte[GameCanvas.mapSize * GameCanvas.mapSize];
		for (int i = 0; i < explored.length; i++) explored[i] = (byte) Math.min(GameCanvas.getCellBits(i / GameCanvas.mapSize, i % GameCanvas.mapSize), 1);
		return explored;
	}

	private static boolean[] fired()
	{
		boolean[] fired = new boolean[GameCore.scriptEvents == null ? 0 : GameCore.scriptEventCount];
		for (int i = 0; i < fired.length; i++) fired[i] = GameCore.scriptEvents[i].fired;
		return fired;
	}

	private static Object copy(Object array)
	{
		if (array == null || array instanceof short[]) return array == null ? null : ((short[]) array).clone();
		if (array instanceof byte[]) return ((byte[]) array).clone();
		Object[] parts = new Object[((Object[]) array).length];
		for (int i = 0; i < parts.length; i++) parts[i] = copy(((Object[]) array)[i]);
		return parts;
	}
}
