/*
 * Runs a two-side strategy game on a 176x208 full-screen canvas, keeping nearly all game, map and
 * screen state in static fields shared with GameCore and with a second thread. Key callbacks pack
 * each event with a press, release, double-press or repeat flag into keyQueue. The frame thread in
 * run plays the logo, splash and loading phases, then calls tick every frameDelay ms; tick updates
 * the screen named by currentAction, drains the queue through processEvents into that screen's
 * handler, and repaints, while paint draws the same screen through renderFrame. gameLoop keeps
 * calling GameCore's candidate updates while gameInProgress is set, and startAiLoop waits out any
 * earlier loop before starting a new thread. Units and structures sit in [side][row][slot] arrays
 * of 50 slots, and the cell grids hold terrain, sight counts, visibility and flag counts;
 * saveState and loadState serialize all of this in one shared order, using encodeMap's bit
 * packing.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main canvas: shared game state, the start-up, menu and play screen drawing, and input dispatch.
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Set by the constructor; startAiLoop passes it to a new Thread as that thread's Runnable.
     */
    static GameMidlet midlet;
    /**
     * The single canvas object that the static helpers use for repaint, getGameAction and
     * getResourceAsStream; the constructor overwrites it, so a later canvas replaces an earlier
     * one.
     */
    static GameCanvas instance;
    /**
     * Seeded from the clock here, but generateMap reseeds it with the map seed, so the terrain,
     * pieces and starting places drawn after that follow the seed.
     */
    static Random random = new Random(System.currentTimeMillis());
    static String nickname = "";
    static Thread aiThread;
    static boolean aiEnabled = false;
    /**
     * Written only by gameLoop, true while its while loop runs. It is volatile because stopAiLoop
     * spins on it from another thread and must see the change.
     */
    static volatile boolean aiLoopRunning = false;
    static Image logoImage;
    /**
     * Set by skipLogo; it ends the two-second logo wait in runIntro early.
     */
    static boolean logoSkipped = false;
    /**
     * The Graphics of the paint in progress. renderFrame stores it on every frame so the static
     * draw helpers need no parameter; outside a paint it still points at the last frame's object.
     */
    static Graphics graphics;
    /**
     * Pixels per tick that the cursor or camera moves. updatePlay raises it by 30% per tick while
     * a direction is held, so it goes 8, 10, 13, 16, 20, then caps at 24, and drops back to 8 on
     * release.
     */
    static int cursorSpeed = 8;
    static boolean started = false;
    /**
     * Counts every renderFrame call; the wait-strip dots, unit blink markers and ticker scroll
     * take their timing from it.
     */
    static int frameCounter = 0;
    /**
     * These eight-entry tables are indexed by type (0-2 units, 3-7 buildings), the two research
     * tables by research item. maxHitPoints is used as a divisor and must stay nonzero.
     */
    public static final int researchCosts[][] = {{1000, 1500, 2000}, {1000, 1500, 2000}, {1500, 2000, 2500}, {1500, 2000, 2500}, {2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}};
    /**
     * Build time in seconds per research item, one entry for each of the eight items that
     * researchCosts also indexes.
     */
    public static final int researchTimes[] = {10, 10, 10, 15, 15, 18, 20, 20};
    /**
     * Side length, in cells, of the square a type occupies when placed; 0 for the three unit
     * types, which reserve no cells.
     */
    public static final byte footprintSizes[] = {0, 0, 0, 2, 2, 2, 1, 1};
    public static final int buildTimes[] = {1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Sprite size in pixels per type. Half of it is the hit box for cursor picks, the view margin
     * in drawWorld and the separation radius in applySeparation.
     */
    public static final byte spriteSizes[] = {23, 24, 43, 64, 64, 64, 32, 32};
    /**
     * Gold taken by trySpawnUnit when a type is bought; checkSpawn rejects the purchase when this
     * exceeds the side's gold.
     */
    public static final short buildCosts[] = {100, 500, 1000, 2000, 1000, 1500, 200, 200};
    /**
     * Supply each type adds to supplyUsed; only the unit types cost any, and checkSpawn compares
     * the total against supplyCap.
     */
    public static final byte supplyCosts[] = {1, 1, 2, 0, 0, 0, 0, 0};
    public static final short maxHitPoints[] = {512, 1024, 1024, 4096, 2048, 2048, 2048, 512};
    /**
     * Toggled by handleCheat(1). While set, visibilityAt reports 2 for every cell and drawWorld
     * skips both fog overlay passes.
     */
    static boolean mapRevealed = false;

    /**
     * Digit sequences matched by processInput against presses of the number keys; finishing row n
     * calls handleCheat(n).
     */
    public static final int cheatCodes[][] = {{8, 3, 7, 6, 4, 6, 2, 8, 6, 7}, {7, 3, 8, 3, 2, 5, 6, 2, 7}, {7, 4, 6, 9, 6, 3, 8, 4, 3, 6, 6, 6, 3, 9}};
    /**
     * Per sequence, how many of its digits have been matched in a row; sized from cheatCodes so
     * both stay the same length.
     */
    static int cheatProgress[] = new int[cheatCodes.length];
    /**
     * Flag nibble of the key event being handled: 0x8000 press, 0x4000 release, 0x2000 double
     * press, 0x1000 repeat, as set by the key callbacks.
     */
    static int keyState = 0;
    /**
     * Key code of the event being handled, with the flags removed and negative codes restored by
     * decodeKey.
     */
    static int keyCode = 0;
    /**
     * keyCode after mapKeyCode: a Canvas game action, or 14 and 15 for key codes -6 and -7, which
     * the handlers read as confirm and back.
     */
    static int actionCode = 0;
    /**
     * Quarter-wave table read by sine. sine only ever reads indices 0 to 32, so it needs at least
     * 33 entries.
     */
    static byte sineTable[];
    /**
     * Cutscene state. cursorX holds the scene number from setScene and animFrame the frame within
     * it; cursorY is the frame at which the flyer dropped past y 80, or 0 before that; the flyer
     * fields are 16.16 fixed point, and mapTop is the top edge of the scene-2 map.
     */
    static int cursorX, animFrame, cursorY, flyerX, flyerY, flyerSpeedX, flyerSpeedY, mapTop;

    /**
     * Horizontal offset added to every cutscene draw; startCutscene sets it to 0.
     */
    static int scrollX = 0;
    static int scrollY = 0;
    static int reservedForce = 0;

    /**
     * Text for each cutscene scene, passed to openTextBox by setScene, so it needs an entry for
     * scenes 0 to 2.
     */
    static String labels[];
    /**
     * 7x7 grid used by drawMap; a 1 draws a 64x32 ground tile at that spot and a 0 leaves it
     * empty.
     */
    static int introTiles[][] = {{1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 0, 1, 1, 1, 0, 0}, {0, 0, 0, 1, 1, 0, 0}};
    /**
     * One row per object drawn by drawMap: image index, x and y in 16-pixel steps, then the source
     * x, source y, width and height handed to drawSceneImage.
     */
    static int layoutTable[][] = {{34, 0, 2, 0, 0, 32, 32}, {28, 2, 4, 0, 0, 20, 20}, {29, 1, 8, 63, 16, 21, 16}, {42, 8, 2, 32, 0, 32, 32}, {36, 9, 4, 40, 0, 20, 20}, {38, 7, 8, 0, 36, 48, 36}};
    /**
     * Ring buffer of eight effects shared by the cutscene scenes: position in effectX and effectY,
     * age in effectFrame, with -1 marking a free slot.
     */
    static int effectX[] = new int[8];
    static int effectY[] = new int[8];
    static int effectFrame[] = new int[8];
    /**
     * effectHead is the next slot addEffect writes, spawnInterval the frames between spawns in
     * scene 1, and ringStep the growing ring count once spawning stops.
     */
    static int effectHead, spawnInterval, ringStep;

    /**
     * Loaded from /res/f.dat by loadFontTable: bytes 0 to 191 are accent indices and 192 to 383
     * base characters for character codes 192 to 383.
     */
    static byte accentTable[] = new byte[384];
    /**
     * Events queued by keyPressed, keyReleased and keyRepeated and drained by processEvents on
     * each tick; with 10 pending, queueKey drops new ones.
     */
    public static int keyQueue[] = new int[10], keyQueueSize = 0;
    /**
     * Bitmask of held keys, one bit per mapped action code, set on press and cleared on release;
     * updatePlay reads its direction bits every tick. lastKey is the last key pressed, used for
     * double-press and repeat checks.
     */
    public static int heldKeys, lastKey = 0;
    /**
     * Time of the last press event, compared against doublePressWindow and repeatWindow.
     */
    public long lastPressTime = 0L;
    public long lastReleaseTime = 0L;
    /**
     * Double-press and repeat windows in ms, rewritten by applyKeyTiming from a setting.
     */
    public static int doublePressWindow = 400, repeatWindow = 800;
    /**
     * Duration of the last world frame as measured by measureFrame.
     */
    static long lastDrawTime;
    /**
     * Frame timing kept by measureFrame: longest frame under one second, start of the current
     * frame, frame count and summed time.
     */
    static long maxFrameTime, frameStartTime, frameCount = 0L, totalFrameTime = 0L;
    /**
     * Inputs of drawProgressBar: items loaded so far and the start and target of the current
     * progress range.
     */
    static int loadedCount, progressTarget, progressStart;
    /**
     * Start time of the current runIntro phase; each wait loop measures its 2 or 5 second limit
     * from it.
     */
    static long phaseStart;
    /**
     * How far the two halves of the loading background, and the progress bar, are pushed apart
     * vertically.
     */
    static int splitOffset = 0;
    /**
     * Held true during the splash phase of runIntro; dismissSplash clears it to end that wait.
     */
    static boolean waitingForKey;
    /**
     * The frame thread; startMainLoop creates and starts it only when it is still null.
     */
    static Thread loopThread;
    /**
     * running keeps both run's loop and gameLoop alive and is cleared by stopMainLoop; tickEnabled
     * gates tick inside run.
     */
    static boolean running, tickEnabled;
    /**
     * Nesting count raised and lowered in pairs by adjustBusy around slow work. While it is
     * positive, tick does nothing, drawWorld clears the screen, and renderFrame shows only the
     * wait strip on screens above 1.
     */
    static int busyCount = 0;
    /**
     * Target length of one run-loop pass in ms: 10 during play and 100 on the menu, cutscene and
     * finale screens.
     */
    static long frameDelay = 100L;
    /**
     * Build menu choice 0 to 4, which stands for structure types 3 to 7.
     */
    static int menuCursor = 0;
    /**
     * Structure type being placed while mode is 5; drawBuildMenu sets it to 3 + menuCursor.
     */
    static int buildType = -1;
    /**
     * Upgrade panel tab 0 to 3: tab 0 buys a type 0 unit and tabs 1 to 3 start research items 0 to
     * 2.
     */
    public static int tabIndex = 0;
    /**
     * Level chosen on each tab, kept between 1 and the matching tabMaxLevels entry by
     * handleUpgradeKeys and set back to 1 by resetTabLevels.
     */
    public static int tabLevels[] = {1, 1, 1, 1};
    public static int tabMaxLevels[] = {5, 0, 0, 0};
    /**
     * localStrings ids of the tab captions, indexed by tabIndex.
     */
    static int tabCaptions[] = {13, 14, 15, 16};
    /**
     * Lab choice 0 to 4, which stands for research items 3 to 7.
     */
    static int researchCursor = 0;
    /**
     * Factory choice: 0 for unit type 1, 1 for unit type 2.
     */
    static int factoryCursor = 0;
    /**
     * Level chosen per factory choice, between 1 and the matching factoryMaxLevels entry.
     */
    public static int factoryLevels[] = {1, 1}, factoryMaxLevels[] = {5, 5};
    static boolean forceSound = false;
    /**
     * Up to 16 clips filled by loadSound; a slot stays null when decoding failed.
     */
    static Sound soundClips[] = new Sound[16];
    /**
     * Index of the clip last started, or -1; startSound stops it before it starts another.
     */
    static int currentSound = -1;
    /**
     * Tick counters that throttle sounds; updatePlay lowers each by one per tick, and a sound
     * plays only once its counter is 0.
     */
    static int hitCooldown = 0, cooldownAlert = 0, clickCooldown = 0;
    /**
     * End-screen animation: barProgress runs 0 to 64 and scales every stat bar; barSubtick counts
     * ticks between steps.
     */
    static int barProgress = 0, barSubtick = 0;
    /**
     * Screen to return to when the message box closes; showMessage saves it and restoreScene puts
     * it back.
     */
    static int savedScene;
    /**
     * When the current message box opened; it sets both the one-second guard before dismissal and
     * the three-second auto close.
     */
    static long messageShownTime;
    /**
     * Wrapped lines of the open message box; restoreScene sets it to null.
     */
    static Vector messageLines;
    /**
     * Top y of the message box, computed by showMessage so the box is centred vertically.
     */
    static int messageY = 54;
    /**
     * Event texts, oldest first, with the packed cell of each at the same index in messagePlaces.
     */
    static Vector eventMessages;
    static Vector messagePlaces;
    /**
     * Ticks until the oldest event message is dropped; addMessage and updateMessageTimer set it
     * back to 1200.
     */
    static int expiryTicks = 1200;
    /**
     * All event messages joined into one line, built by rebuildMessageText and scrolled by
     * drawScrollText.
     */
    static String tickerText = "";
    /**
     * Text drawn in place of the ticker while flashTimer is positive; updateMessageTimer counts
     * the timer down.
     */
    static String flashText;
    static int flashTimer;
    /**
     * Lets gameLoop run its updates. prepareGame also uses it to tell a fresh start from a reload,
     * and advanceBars clears it on the end screens.
     */
    static boolean gameInProgress = false;

    /**
     * Best side-0 score per campaign mission, -1 until that mission has been won once; saveScore
     * updates it.
     */
    static int missionScores[] = {-1, -1, -1, -1, -1};
    static boolean autoGroup = true;
    static int scoreBase = 0, scoreBonus = 0, enemyCount = 0, bulletCount = 0;
    /**
     * Message list animation: 0 to 49 slide in, 50 to 99 slide out, 100 settled.
     */
    static int listAnim = 100;
    /**
     * Index of the event message drawn expanded in the list, or -1 for none.
     */
    static int expandedMessage = 0, moveCount = 0;
    static String briefingText = "";
    static byte scriptAreas[][] = new byte[15][5];
    static byte scriptAreaCount = 0;
    static String scriptTexts[] = new String[10];
    static byte scriptTextCount = 0;
    /**
     * Cleared by the first updatePlay tick.
     */
    static boolean missionStarting = true;
    /**
     * While set in campaign mode, isTeamDefeated never reports a loss.
     */
    static boolean noElimination = true;
    /**
     * One byte per cell, indexed [x][y] in cell coordinates: bits 0 and 1 are terrain (0 none, 1
     * ground, 2 and 3 the two piece-value bands), bit 2 marks a structure footprint, and bits 3 to
     * 7 count the player sight circles covering the cell.
     */
    static byte cellStates[][];
    /**
     * Two bits per cell: 0 never seen, 1 seen before but out of sight now, 2 in sight. paintCell
     * writes it and visibilityAt reads it.
     */
    static byte cellBits[];
    /**
     * Two bits per cell counting claimed flags from 0 to 3; tryFlag raises the count, unflag
     * lowers it, and canFlag refuses at 3.
     */
    static byte flagBits[];
    static boolean campaignMode = true;
    /**
     * Seed of the generated terrain, kept and saved so regenerateTerrain can rebuild the same base
     * map.
     */
    static int mapSeed;
    /**
     * Per-side counts of live units, live structures, used supply and supply limit, kept as bytes.
     */
    static byte unitCount[] = new byte[2];
    static byte buildingCount[] = new byte[2];
    static byte supplyUsed[] = new byte[2];
    static byte supplyCap[] = new byte[2];
    /**
     * Gold per side.
     */
    static int gold[] = new int[2];
    /**
     * Per side and per type: kills, live count and free placements.
     */
    static short killsByType[][] = new short[2][8];
    static short countByType[][] = new short[2][8];
    static short completedByType[][] = new short[2][8];
    /**
     * Camera position in world pixels; the play view shows world x from cameraX to cameraX + 176
     * and world y from cameraY to cameraY + 140.
     */
    static int cameraX = 0;
    static int cameraY = 0;
    /**
     * Cursor position on screen; adding the camera gives the world point under the cursor.
     */
    static int cursorScreenX = 0;
    static int cursorScreenY = 0;
    /**
     * Map side length in cells. generateMap sets it to 40 + 8 times the map-size setting, so
     * setting 2 gives 56.
     */
    static int mapSize = 0;
    static byte savedDifficulty = 1;
    static int aiLevel = 1;
    /**
     * Per side, the sum of maxHitPoints of everything addUnit has created; used as the score.
     */
    static int sideScores[] = new int[2];
    static int goldMined[] = new int[2];
    static long playTime = 0L;
    static long timeLeft = -1L;
    static long bestScore = 0L;
    /**
     * Seven groups of up to 12 unit slots per side; -1 marks an empty entry.
     */
    static byte unitGroups[][][] = new byte[2][7][12];
    /**
     * Structure shorts per [side][row][slot]: rows 0 and 1 world x and y, 2 hit points, 3 flags
     * (bit 0 selected, bit 1 shot in flight), 4 and 5 shot position.
     */
    static short buildingData[][][] = new short[2][6][50];
    /**
     * Structure bytes per [side][row][slot]: 0 type, 2 frame, 3 build progress (127 done), 4
     * activity (0 idle, 1 producing, 2 research, 3 plays the 40-pixel strip from images[27]), 5
     * level, 6 owner, 7 shot frame, 8 its own slot or -1 when free, 9 activity parameter.
     */
    static byte buildingInfo[][][] = new byte[2][10][50];
    /**
     * Play sub-mode: 0 shows the cursor, 5 shows the placement outline for buildType and makes the
     * next confirm place it.
     */
    static int mode = 0;
    static int phaseCount = 0;
    static int unitsBuilt[] = new int[2];
    static int unitsKilled[] = new int[2];
    static int buildingsBuilt[] = new int[2];
    static int buildingsDestroyed[] = new int[2];
    /**
     * Research level 0 to 2 per item and side.
     */
    static byte researchLevels[][] = new byte[8][2];
    static int missionsDone[] = new int[5];
    /**
     * Per-type, per-side stat tables filled by resetGameState and raised by applyUpgrade.
     */
    static int attackDamage[][] = new int[8][2];
    static int armor[][] = new int[8][2];
    static int moveSpeed[][] = new int[8][2];
    static int shotSpeed[][] = new int[8][2];
    static int sightRanges[][] = new int[8][2];
    static int attackRanges[][] = new int[8][2];
    /**
     * Bit n is set while research item n is in progress for that side.
     */
    static int researchingMask[] = new int[2];
    /**
     * Selected empty cell packed as row << 8 | column, or -1.
     */
    static int selectedCell = -1;
    /**
     * Index of the running campaign mission, or -1.
     */
    static int currentMission = -1;
    static byte scriptVars[] = new byte[10];
    /**
     * Bit-packed cell visibility, flag counts and script event state, built by encodeMap and read
     * back by decodeMap.
     */
    static byte encodedMap[];
    /**
     * Up to 12 selected side-0 unit slots; -1 marks a free entry.
     */
    static byte selectedUnits[] = new byte[12];
    static int selectedUnitCount = 0;
    static int selectedBuilding = -1;
    static int selectedEnemyBuilding = -1;
    static int selectedEnemyUnit = -1;
    /**
     * Unit shorts per [side][row][slot]: 0 and 1 world x and y, 2 hit points, 3 to 6 two target
     * points, 7 and 8 shot position, 9 and 10 separation pushes, 11 flags (bit 0 must be set for
     * the unit to be drawn, picked or targeted, bit 1 selected, bit 2 shot in flight).
     */
    static short unitData[][][] = new short[2][12][50];
    /**
     * Unit bytes per [side][row][slot]: 0 type, 2 facing 0 to 7, 4 standing order, 5 current
     * order, 6 target slot, 7 owner, 8 its own slot or -1 when free, 9 shot frame, 10 indicator
     * count.
     */
    static byte unitInfo[][][] = new byte[2][11][50];
    /**
     * Buffer and read or write position of the bit packer used by encodeMap and decodeMap.
     */
    static byte bitBuffer[];
    static int bytePos = 0;
    static int bitPos = 0;
    /**
     * Which screen is active; renderFrame, tick and processInput all dispatch on it. -1 splash, 0
     * logo, 1 loading, 2 menu, 3 play, 4 minimap, 5 to 8 build and upgrade panels, 9 message box,
     * 10 message list, 11 cutscene, 12 defeat, 13 victory, 14 groups, 15 briefing, 16 page, 17
     * finale.
     */
    static int currentAction = -1;
    static InputStream resourceStream;
    /**
     * Number of resource pieces: rectangles of byte values laid over the map, with pieceBounds
     * holding {left, top, width, height} for each.
     */
    static int pieceCount = 0;
    static byte pieceCells[][][];
    static byte pieceBounds[][];
    /**
     * Scratch state shared by findRun, encodeRun and compressBytes: where the next run starts, its
     * value and length, and the counts handed to the output.
     */
    static int runEnd = 0;
    static byte foundRunValue = 0;
    static byte foundRunLength = 0;
    static byte runValue = 0;
    static byte runLength = 0;
    static byte literalCount = 0;
    /**
     * Wrapped finale text, built on the first drawFinale and cleared by handleFinaleKeys.
     */
    static Vector finaleLines = null;

    /**
     * Stores itself and the midlet in the statics that every static helper reads.
     */
    public GameCanvas(GameMidlet gameMidlet) {
        midlet = gameMidlet;
        instance = this;
    }

    /**
     * Wrapped in adjustBusy, so the wait strip shows while an old loop is stopped and the new
     * thread starts.
     */
    static void startAiLoop() {
        adjustBusy(true);
        stopAiLoop();
        aiThread = new Thread(midlet);
        System.gc();
        // Must be set before start: gameLoop tests aiEnabled at once and would end immediately if
        // it were still false.
        aiEnabled = true;
        aiThread.start();
        adjustBusy(false);
    }

    /**
     * Clearing aiEnabled makes gameLoop leave its loop on its next test.
     */
    private static void stopAiLoop() {
        adjustBusy(true);
        aiEnabled = false;
        // The old loop is woken and waited for, so that only one AI loop runs.
        if (aiThread != null) aiThread.interrupt();
        while (aiLoopRunning) Thread.yield();
        // Reached only after aiLoopRunning is false, so the old loop has finished and the thread
        // reference can be dropped.
        aiThread = null;
        System.gc();
        adjustBusy(false);
    }

    /**
     * One pass runs GameCore's cell statistics, candidate building and candidate execution in that
     * order, then sleeps.
     */
    static void gameLoop() {
        aiLoopRunning = true;
        // The loop ends as soon as either flag is cleared. aiLoopRunning stays true only while it runs.
        while (running && aiEnabled) {
            // Updates run only while gameInProgress is set and the current action passes aiRunsIn.
            // Otherwise the loop only sleeps.
            if (gameInProgress && aiRunsIn(currentAction)) {
                GameCore.updateCellStats();
                GameCore.buildCandidates();
                GameCore.executeCandidates();
            }
            Thread.yield();
            try {
                // An interrupt from stopAiLoop ends this sleep early; the catch swallows it so the
                // loop re-tests its flags at once.
                Thread.sleep(GameCore.pollDelay);
            } catch (Exception _ex) {
            }
        }
        aiLoopRunning = false;
    }

    private static void drawLogoScreen() {
        // The logo is loaded once and cached in logoImage. If loading fails, nothing is drawn and
        // the load is retried on the next frame.
        if (logoImage == null)
            logoImage = GameCore.loadImage("/res/logo.png");
        if (logoImage == null) {
            return;
        } else {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // (88, 104) is the centre of the 176x208 screen.
            graphics.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setColor(0xfb7115);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString("www.developer.example", 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
    }

    /**
     * Called by runIntro's logo loop and by tick on screen 0.
     */
    private static void checkLogoSkip() {
        if (keyQueueSize > 0) {
            // On the logo screen, any queued key sets logoSkipped and clears input.
            skipLogo();
            return;
        } else {
            return;
        }
    }

    private static void skipLogo() {
        logoSkipped = true;
        resetInput();
    }

    /**
     * A black strip covers rows 140 to 208, then the HUD frame image goes at y 130 and the panel
     * for the current selection is drawn over it.
     */
    static void drawStatusBar() {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(0, 140, 176, 68);
        graphics.drawImage(GameCore.images[9], 0, 130, Graphics.TOP | Graphics.LEFT);
        drawHudSlots();
    }

    /**
     * x and y are relative to the HUD frame at y 130; max must not be 0.
     */
    private static void drawProgressBar(int x, int y, int barW, int barH, int value, int max) {
        int fillW = barW, fillH = barH;
        // A bar taller than wide fills from the bottom up, otherwise from the left. For example
        // barW 130 with value 128 of 256 fills 65 pixels.
        if (barH > barW) {
            fillH = (barH * value) / max;
            y += barH - fillH;
        } else {
            fillW = (barW * value) / max;
        }
        graphics.setClip(x, 130 + y, barW, barH);
        graphics.setColor(0xff00);
        graphics.fillRect(x, 130 + y, fillW, fillH);
        // The HUD image is redrawn inside the bar's clip so its frame edges cover the green fill.
        graphics.drawImage(GameCore.images[9], 0, 130, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * kind 0 is the left vertical bar (armor in the panels), kind 1 the right vertical bar
     * (damage), any other kind the wide hit-point bar.
     */
    private static void drawBar(int value, int max, int kind) {
        if (kind == 0) {
            drawProgressBar(5, 33, 15, 33, value, max);
        } else if (kind == 1) {
            drawProgressBar(156, 33, 15, 33, value, max);
        } else {
            drawProgressBar(23, 10, 130, 6, value, max);
        }
    }

    private static void drawHudSlots() {
        // Only one panel is shown, in priority order: selectedBuilding, selectedEnemyBuilding, selectedEnemyUnit, then the
        // packed selectedCell.
        if (selectedUnitCount == 0) {
            if (selectedBuilding != -1) {
                drawBuildingPanel(selectedBuilding, 0);
            } else if (selectedEnemyBuilding != -1) {
                drawBuildingPanel(selectedEnemyBuilding, 1);
            } else if (selectedEnemyUnit != -1) {
                drawUnitPanel(selectedEnemyUnit, 1);
            } else if (selectedCell != -1) {
                // selectedCell packs the row in the high byte and the column in the low byte
                drawCellPanel((byte) (selectedCell >> 8), (byte) (selectedCell ^ ((selectedCell >> 8) << 8)));
            }
        } else if (selectedUnitCount == 1) {
            // Each later valid slot draws over the earlier one, so with one unit selected its own
            // panel is what remains.
            for (int slot = 0; slot < 12; slot++)
                if (selectedUnits[slot] != -1 && unitInfo[0][0x08][selectedUnits[slot]] > -1)
                    drawUnitPanel(selectedUnits[slot], 0);
        } else {
            int drawn = 0;
            int total = 0;
            for (int slot = 0; slot < 12; slot++) {
                if (selectedUnits[slot] != -1) {
                    // Icons go six to a row across 76 pixels from x 50, rows 10 pixels apart; the
                    // fourth icon (drawn 3) lands at x 50 + 228 / 6 = 88.
                    drawUnitSprite(0, 50 + (76 * (drawn % 6)) / 6, 169 + (drawn / 6) * 10,
                            unitInfo[0][0][selectedUnits[slot]], 0);
                    drawn++;
                    // Each selected unit's hp is scaled to 0..256 of its type's maxHitPoints entry and then
                    // averaged. For example, 512 of 1024 adds 128. With none selected the bar shows 0.
                    total += unitData[0][2][selectedUnits[slot]] * 256 / maxHitPoints[unitInfo[0][0][selectedUnits[slot]]];
                }
            }
            if (drawn > 0)
                total /= drawn;
            drawBar(total, 256, 2);
        }
    }

    /**
     * Hit points are scaled against the type's maxHitPoints, damage against 108 and armor against
     * 14.
     */
    private static void drawUnitPanel(int slot, int side) {
        drawUnitSprite(side, 88, 177, unitInfo[side][0][slot], 0);
        drawBar(unitData[side][2][slot], maxHitPoints[unitInfo[side][0][slot]], 2);
        drawBar(attackDamage[unitInfo[side][0][slot]][side], 108, 1);
        drawBar(armor[unitInfo[side][0][slot]][side], 14, 0);
    }

    /**
     * Terrain 3 shows tile frame 1, terrain 2 frame 2, anything else frame 0. The label is half
     * the piece value, so a value of 100 shows "$50".
     */
    private static void drawCellPanel(int row, int col) {
        int state = 0;
        if ((cellStates[row][col] & 3) == 3)
            state = 1;
        else if ((cellStates[row][col] & 3) == 2)
            state = 2;
        else
            state = 0;
        drawTileFrame(27, 177, state);
        drawTextAt(88, 156, "$" + (getPieceCell(row, col) / 2), 0);
    }

    private static void drawBuildingPanel(int slot, int side) {
        drawBuildingSprite(side, 42, 177, buildingInfo[side][0][slot], 0);
        drawBar(buildingData[side][2][slot], maxHitPoints[buildingInfo[side][0][slot]], 2);
        drawBar(attackDamage[buildingInfo[side][0][slot]][side], 108, 1);
        drawBar(armor[buildingInfo[side][0][slot]][side], 14, 0);
        // Row 3 below 127 means still under construction. The bar grows in 9-pixel steps: progress
        // 64 gives (512 >> 7) * 9 = 36 pixels, and 126 gives 63.
        if (buildingInfo[side][3][slot] < 127) {
            int width = (8 * buildingInfo[side][3][slot] >> 7) * 9;
            Image barImage = GameCore.images[23];
            drawImageClipped(graphics, barImage, 78, 152, 0, 0, 72, 8);
            drawImageClipped(graphics, barImage, 78, 152, 0, 8, width, 8);
        }
        // Row 4 is the activity. Producing shows the level from row 5 as "Nx" and the type of the
        // unit slot in row 9; research draws the icon of the item in row 9.
        switch (buildingInfo[side][4][slot]) {
            case 0:
                break;

            case 1:
                drawAligned(24, 192, (new StringBuffer()).append("").append(buildingInfo[side][5][slot]).append("x").toString(), 0, 0);
                drawUnitSprite(side, 88, 182, unitInfo[side][0][buildingInfo[side][9][slot]], 0);
                break;

            case 2:
                drawResearchIcon(88, 177, buildingInfo[side][9][slot]);
                break;
        }
    }

    static void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Exceptions are caught and printed here so a drawing error never leaves paint.
     */
    public final void paint(Graphics graphics) {
        try {
            renderFrame(graphics);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stores the canvas Graphics in the static field first, because every draw helper below uses
     * that field.
     */
    private static void renderFrame(Graphics canvasGraphics) {
        try {
            frameCounter++;
            graphics = canvasGraphics;
            // While busyCount is positive on screens above 1, only the "Please wait" strip is
            // drawn and the scene is skipped. The dots blink 10 frames on and 10 off.
            if (busyCount > 0 && currentAction > 1 && GameCore.images[14] != null) {
                int color = 0xc20000;
                canvasGraphics.setColor(color);
                canvasGraphics.fillRect(0, 0, 176, 16);
                canvasGraphics.setColor(color >> 1);
                canvasGraphics.drawRect(0, 0, 176, 16);
                Graphics previous = graphics;
                graphics = canvasGraphics;
                drawAligned(88, 2, "Please wait", 1, 0);
                if (frameCounter % 20 < 10) {
                    drawAligned(0, 2, "...", 0, 0);
                    drawAligned(176, 2, "...", 2, 0);
                }
                graphics = previous;
                return;
            }
            // One draw method per screen; screen 3 goes through measureFrame, which draws the
            // world and times it.
            switch (currentAction) {
                case -1:
                    drawIntroScreen();
                    break;
                case 0:
                    drawLogoScreen();
                    break;
                case 1:
                    drawLoadingScreen();
                    break;
                case 2:
                    GameCore.drawMenu();
                    break;
                case 3:
                    measureFrame();
                    break;
                case 4:
                    GameCore.drawMinimap();
                    break;
                case 5:
                    drawBuildMenu();
                    break;
                case 6:
                    drawUpgradePanel();
                    break;
                case 7:
                    drawLabPanel();
                    break;
                case 8:
                    drawFactoryPanel();
                    break;
                case 9:
                    drawMessageBox();
                    break;
                case 10:
                    drawMessageList();
                    break;
                case 11:
                    drawCutscene();
                    break;
                case 12:
                    drawDefeatScreen();
                    break;
                case 13:
                    drawVictoryScreen();
                    break;
                case 14:
                    GameCore.drawGroupScreen();
                    break;
                case 15:
                    GameCore.drawBriefing();
                    break;
                case 16:
                    try {
                        GameCore.drawPage();
                    } catch (Exception _ex) {
                    }
                    break;
                case 17:
                    drawFinale();
                    break;
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Resets the loading progress range to 0 to 55 and starts the frame thread only on the first
     * call.
     */
    static void startMainLoop() {
        progressStart = 0;
        progressTarget = 55;
        loadedCount = 0;
        if (loopThread == null) {
            loopThread = new Thread(instance);
            loopThread.start();
        }
    }

    /**
     * Clearing running ends both the run loop and gameLoop.
     */
    static void stopMainLoop() {
        running = false;
    }

    /**
     * The screen switches to play before startNewGame builds the map and units.
     */
    static void startRandomGame() {
        runAction(3);
        startNewGame();
        gameInProgress = true;
        // A restart uses a 10 ms frame delay. startCutscene restores 100 ms.
        frameDelay = 10L;
    }

    /**
     * Returns to play on the existing state and starts a fresh AI loop, since leaving play does
     * not keep one running.
     */
    static void continueGame() {
        runAction(3);
        frameDelay = 10L;
        startAiLoop();
    }

    private static void updateFrame() {
        repaintNow();
    }

    /**
     * Order per tick: the screen's own update, then queued input, then a repaint that waits until
     * painting is done.
     */
    private static void tick() {
        // While busyCount is positive, queued keys are neither processed nor cleared, and no
        // repaint is requested.
        if (busyCount > 0)
            return;
        switch (currentAction) {
            case 0:
                checkLogoSkip();
                break;

            case 2:
                GameCore.updateTransition();
                break;

            case 3:
                updatePlay();
                break;

            case 4:
                GameCore.updateMinimap();
                break;

            case 9:
                waitMessage();
                break;

            case 10:
                updateListAnim();
                break;

            case 12:
                updateBars();
                break;

            case 13:
                advanceBars();
                break;

            case 14:
                GameCore.updateGroupScreen();
                break;

            case 15:
                GameCore.updateBriefing();
                break;

            case 16:
                GameCore.updatePage();
                break;
        }
        // Runs after the screen update, so keys handled here first show on this tick's repaint.
        processEvents();
        updateFrame();
    }

    /**
     * Index 0 shows the victory screen with the bars starting from 0, index 1 toggles full
     * visibility and repaints an existing minimap, index 2 adds 10000 gold to side 0.
     */
    private static void handleCheat(int index) {
        switch (index) {
            case 0:
                barProgress = 0;
                runAction(13);
                break;
            case 1:
                mapRevealed = !mapRevealed;
                if (GameCore.mapGraphics != null)
                    renderMinimap();
                break;
            case 2:
                gold[0] += 10000;
                break;
        }
    }

    private static void processInput() {
        // Each digit key advances every cheat sequence it matches; any other key resets it.
        if (keyState == 0x8000) {
            // Only press events (0x8000) count toward the sequences; release, repeat and
            // double-press events neither advance nor reset them.
            for (int index = 0; index < cheatProgress.length; index++)
                if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                    int digit = keyCode - Canvas.KEY_NUM0;
                    // Matched against the next expected digit of this sequence; a completed
                    // sequence starts over at 0 before its action runs.
                    if (digit == cheatCodes[index][cheatProgress[index]]) {
                        cheatProgress[index]++;
                        if (cheatProgress[index] == cheatCodes[index].length) {
                            cheatProgress[index] = 0;
                            handleCheat(index);
                        }
                    } else {
                        cheatProgress[index] = 0;
                    }
                } else {
                    cheatProgress[index] = 0;
                }
        }
        // Events are handed to the handler of the current screen, so a key that changes the screen
        // sends the remaining events to the new one.
        switch (currentAction) {
            case -1:
                break;

            case 0:
                skipLogo();
                break;

            case 1:
                checkLoadingSkip();
                break;

            case 2:
                GameCore.handleMenuInput();
                break;

            case 3:
                handlePlayKeys();
                break;

            case 4:
                GameCore.handleMinimapInput();
                break;

            case 5:
                handleBuildMenuKeys();
                break;

            case 6:
                handleUpgradeKeys();
                break;

            case 7:
                handleLabKeys();
                break;

            case 8:
                handleFactoryKeys();
                break;

            case 9:
                dismissMessage();
                break;

            case 10:
                handleListKeys();
                break;

            case 11:
                handleCutsceneKeys();
                break;

            case 12:
            case 13:
                handleEndScreenKeys();
                break;

            case 14:
                GameCore.handleGroupInput();
                break;

            case 15:
                GameCore.handleBriefingInput();
                break;

            case 16:
                GameCore.handlePageInput();
                break;

            case 17:
                handleFinaleKeys();
                break;
        }
    }

    /**
     * A handler that sets keyQueueSize to 0 (showMessage, resetInput and others) also ends this
     * loop early, because index < keyQueueSize then fails and later events are dropped.
     */
    private static void processEvents() {
        for (int index = 0; index < keyQueueSize; index++) {
            keyCode = keyQueue[index];
            // The top nibble holds the event kind.
            keyState = keyCode & 0xf000;
            // Restores the key code before mapping: flags stripped, negative codes shifted back.
            keyCode = decodeKey(keyCode);
            actionCode = mapKeyCode(keyCode);
            processInput();
        }

        // Cleared after the loop, so events queued by key callbacks during processing are also
        // dropped.
        keyQueueSize = 0;
    }

    // Sine over a 256-step circle, read from a quarter-wave table and scaled by 512.
    public static int sine(int angle) {
        // Mirroring makes angle 56 and angle 72 both read entry 28, while 184 and 200 read the
        // same entry negated.
        int idx;
        if ((idx = angle & 0xff) <= 64)
            return sineTable[idx >> 1] << 9;
        if (idx <= 128)
            return sineTable[64 - (idx >> 1)] << 9;
        if (idx <= 192)
            return -sineTable[(idx - 128) >> 1] << 9;
        else
            return -sineTable[128 - (idx >> 1)] << 9;
    }

    /**
     * 64 steps is a quarter turn, so cosine(0) = sine(64), which reads entry 32, the peak of the
     * table.
     */
    public static int cosine(int angle) {
        return sine(angle + 64);
    }

    /**
     * Leaves play: drops pending input, opens scene 0 on screen 11, stops AI updates through
     * gameInProgress and slows the frame rate.
     */
    private static void startCutscene() {
        resetInput();
        scrollX = 0;
        setScene(0);
        runAction(11);
        gameInProgress = false;
        frameDelay = 100L;
    }

    /**
     * cursorX and animFrame double as the scene number and the frame within the scene.
     */
    private static void setScene(int scene) {
        cursorX = scene;
        animFrame = 0;
        if (scene == 0) {
            // In 16.16 fixed point the flyer starts at (-48, -18) pixels, moving 2 pixels right
            // and half a pixel down per frame.
            flyerX = -3145728;
            flyerY = -1179648;
            flyerSpeedX = 131072;
            flyerSpeedY = 32768;
            resetEffects();
            cursorY = 0;
        } else if (scene == 1) {
            // Scene 1 empties the effects and sets spawnInterval to 8 so spawning starts at once.
            clearEffects();
        } else if (scene == 2)
            mapTop = -300;
        // Every scene change opens a new text box at the bottom with the scene's label.
        GameCore.openTextBox(0, 176, 176, 32, labels[scene], 0);
    }

    static void newGame() {
        startCutscene();
    }

    /**
     * FIRE or code 14 always clears input, but only starts the campaign after the first 4 frames
     * of the scene.
     */
    private static void handleCutsceneKeys() {
        if (actionCode == Canvas.FIRE || actionCode == 14) {
            resetInput();
            if (animFrame > 4)
                GameCore.startCampaign();
        }
    }

    /**
     * Tiles images[12] over the 176x144 area from y 32. The count rounds up, so a 50-pixel-wide
     * tile needs (176 + 49) / 50 = 4 columns.
     */
    private static void drawBackground() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        Image background = GameCore.images[12];
        int tileWidth = background.getWidth();
        int tileHeight = background.getHeight();
        int cols = (176 + tileWidth - 1) / tileWidth;
        int rows = (144 + tileHeight - 1) / tileHeight;
        graphics.setClip(scrollX, FILL_Y, SCREEN_WIDTH, FILL_H);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++)
                graphics.drawImage(background, scrollX + col * tileWidth, 32 + row * tileHeight, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Frames are 46 pixels wide. Unflipped shows frame pose + 1; flipped shows frame 0 plus a
     * 22x11 overlay taken from x 230, 40 pixels to the left.
     */
    private static void drawCharacter(int poseIndex, boolean flipped) {
        if (flipped) {
            poseIndex = 0;
        } else {
            poseIndex++;
        }
        drawImageClipped(graphics, GameCore.images[22], scrollX + 120, 78, poseIndex * 46, 0, 46, 42);
        if (flipped)
            drawImageClipped(graphics, GameCore.images[22], scrollX + 80, 76, 230, 0, 22, 11);
    }

    /**
     * The animation advances every 4 frames and repeats every 128. Bit 4 marks the second half,
     * and poses 8 to 15 fold to 11 - pose, so they walk back down from 3.
     */
    private static void drawAnimation() {
        int frameIndex = animFrame / 4 & 31;
        boolean flip = (frameIndex & 0x10) != 0;
        int pose = frameIndex &= 0xf;
        // Clamping above 3 holds pose 3 for frames 4 to 8 of each half; folded values below 0
        // become pose 0, and in the second half an even one (13 and 15 fold to -2 and -4) sets
        // toggle.
        if (pose >= 8)
            pose = 0xb - pose;
        boolean toggle = false;
        if (pose > 3)
            pose = 3;
        if (pose < 0) {
            toggle = (pose & 1) == 0 && flip;
            pose = 0;
        }
        drawCharacter(pose, toggle);
    }

    private static void drawFlyer() {
        // Positions and speeds are 16.16 fixed point.
        int x = flyerX >> 16;
        int y;
        // The first frame with the flyer's bottom, y + 18, past 80 is saved in cursorY; that
        // starts the rings and, 10 frames later, scene 1.
        if ((y = flyerY >> 16) + 18 > 80 && cursorY == 0)
            cursorY = animFrame;
        y += 32;
        // Leaves a trail effect near the flyer's nose every 4 frames.
        if (animFrame % 4 == 0)
            addEffect(x + 12, y + 9);
        drawImageClipped(graphics, GameCore.images[38], scrollX + x, y, 0, 0, 48, 36);
        flyerX += flyerSpeedX;
        flyerY += flyerSpeedY;
        // 2048 in 16.16 fixed point adds 1/32 pixel per frame to the fall speed.
        flyerSpeedY += 2048;
    }

    private static void drawRings() {
        // Radius grows 20 pixels per frame from the impact frame, starting at 20.
        int radius = (1 + animFrame - cursorY) * 20;
        graphics.setColor(0xf0f000);
        // Start angle 0 with a 180-degree span draws upper half discs centred on (88, 132).
        graphics.fillArc(scrollX + 88 - radius, 132 - radius, radius * 2, radius * 2, 0, 180);
        graphics.setColor(0xf0f0f0);
        graphics.fillArc(scrollX + 88 - radius / 2, 132 - radius / 2, radius, radius, 0, 180);
    }

    /**
     * The flyer only appears after frame 100 and disappears below y 80; trail effects age only
     * before impact.
     */
    private static void drawIntroScene() {
        if (animFrame % 2 == 0)
            GameCore.updateOrbits();
        // Orbit animation steps every second frame, through GameCore.
        GameCore.drawOrbitBuilding(scrollX + 140, 52, 0, 4);
        graphics.drawImage(GameCore.images[46], scrollX, 126, Graphics.BOTTOM | Graphics.LEFT);
        if (cursorY > 0)
            drawRings();
        if (animFrame > 100 && flyerY >> 16 < 80)
            drawFlyer();
        if (cursorY == 0)
            updateEffects();
        graphics.drawImage(GameCore.images[45], scrollX, 176, Graphics.BOTTOM | Graphics.LEFT);
        drawAnimation();
        // Ten frames after impact the scene moves to the countdown.
        if (cursorY > 0 && animFrame > cursorY + 10)
            setScene(1);
    }

    /**
     * Skips the whole scene until images[47] exists.
     */
    private static void drawCountdown() {
        if (GameCore.images[47] == null)
            return;
        if (ringStep > 0)
            drawRing(88, 104, ringStep * 20);
        // Even effects are drawn behind images[47] and odd ones in front, so splashes appear on
        // both sides of it.
        drawEffectsByParity(0);
        graphics.drawImage(GameCore.images[47], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        drawEffectsByParity(1);
        if (ringStep > 0)
            drawRing(88, 104, ringStep * 10);
        // While spawnInterval is positive, an effect spawns every spawnInterval frames. spawnInterval
        // shrinks on spawns where animFrame / spawnInterval is a multiple of 3, so spawns come
        // faster. The > 0 test also keeps the modulo from dividing by zero.
        if (spawnInterval > 0) {
            if (animFrame % spawnInterval == 0) {
                spawnEffect();
                if (animFrame / spawnInterval % 3 == 0)
                    spawnInterval--;
            }
        } else {
            // After spawning stops, ringStep grows by one per frame; at 16 the scene moves to the
            // map.
            ringStep++;
            if (ringStep > 15)
                setScene(2);
        }
    }

    /**
     * The clip is the cutscene area intersected with the target rectangle; shifting the image left
     * and up by the offset shows only the source window (offsetX, offsetY, width, height).
     */
    private static void drawSceneImage(Image img, int destX, int destY, int offsetX, int offsetY, int width, int height) {
        graphics.setClip(scrollX, FILL_Y, SCREEN_WIDTH, FILL_H);
        // clipRect narrows the clip instead of replacing it, so nothing is drawn outside the
        // cutscene area.
        graphics.clipRect(scrollX + destX, destY, width, height);
        graphics.drawImage(img, scrollX + destX - offsetX, destY - offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Draws the first 64x32 frame of images[15], the ground tile.
     */
    private static void drawSceneTile(int x, int y) {
        drawSceneImage(GameCore.images[15], x, y, 0, 0, 64, 32);
    }
    /**
     * The cutscene draws into rows 32 to 175 of the 176x208 screen.
     */
    static final int FILL_Y = 32;
    static final int FILL_H = 144;
    static final int SCREEN_WIDTH = 176;
    static final int SCREEN_HEIGHT = 208;
    /**
     * Size of the effect ring buffer and the number of frames an effect lives.
     */
    static final int PARTICLE_COUNT = 8;
    static final int PARTICLE_LIFE = 8;
    /**
     * Capacity of keyQueue; queueKey drops events past it.
     */
    static final int KEY_QUEUE_SIZE = 10;

    /**
     * Tiles go 32 pixels apart from x -32. Odd columns sit 16 pixels lower, which staggers the
     * 64x32 tiles into an isometric sheet.
     */
    private static void drawMap(int baseY) {
        for (int row = 0; row < introTiles.length; row++) {
            int[] tiles = introTiles[row];
            for (int col = 0; col < tiles.length; col++) {
                int px = -32 + 32 * col;
                int py = baseY + 32 * row;
                if ((col & 1) == 1) {
                    py += 16;
                }
                if (tiles[col] == 1) {
                    drawSceneTile(px, py);
                }
            }
        }
        // Objects from layoutTable are drawn after all tiles, so they cover them.
        for (int i = 0; i < layoutTable.length; i++) {
            int[] obj = layoutTable[i];
            int objX = obj[1] * 16;
            int objY = baseY + obj[2] * 16;
            int imgId = obj[0];
            drawSceneImage(GameCore.images[imgId], objX, objY, obj[3], obj[4], obj[5], obj[6]);
        }

    }

    private static void drawMapScene() {
        if (animFrame < 8) {
            // Fade the background from light grey to black over the first frames
            int g = 32 * (7 - animFrame);
            // g runs from 224 at frame 0 down to 32 at frame 6, a grey that darkens each frame.
            int c = g << 16 | g << 8 | g;
            graphics.setColor(c);
            graphics.fillRect(0, FILL_Y, SCREEN_WIDTH, FILL_H);
        }
        // mapTop is the map's top edge. It climbs 4 px per frame until it is no longer negative.
        drawMap(mapTop);
        if (mapTop < 0) {
            mapTop += 4;
        }
    }

    /**
     * animFrame rises on every paint, so cutscene speed follows the repaint rate set by
     * frameDelay.
     */
    private static void drawCutscene() {
        drawBackground();
        if (cursorX == 0) {
            drawIntroScene();
        } else if (cursorX == 1) {
            drawCountdown();
        } else if (cursorX == 2) {
            drawMapScene();
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        GameCore.drawTypewriterText();
        animFrame++;
    }

    /**
     * Marks every slot free and starts writing from slot 0; spawnInterval and ringStep are left as
     * they were.
     */
    private static void resetEffects() {
        effectHead = 0;
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            effectFrame[i] = -1;
        }

    }

    /**
     * With all slots busy, the slot at effectHead is overwritten, which is always the oldest
     * effect.
     */
    private static void addEffect(int ex, int ey) {
        effectX[effectHead] = ex;
        effectY[effectHead] = ey;
        effectFrame[effectHead] = 0;
        effectHead = (1 + effectHead) % PARTICLE_COUNT;
    }

    /**
     * The effect is centred on (ex, ey), frame n being the 32x32 cell at x n * 32 in images[48].
     */
    private static void drawEffect(int ex, int ey, int frame) {
        drawImageClipped(graphics, GameCore.images[48], scrollX + ex - 16, ey - 16, frame * 32, 0, 32, 32);
    }

    private static void updateEffects() {
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            // Walks from the newest slot back to the oldest, so older effects are drawn over newer
            // ones.
            int idx = (effectHead + PARTICLE_COUNT - i - 1) % PARTICLE_COUNT;
            if (effectFrame[idx] >= 0) {
                // Each image frame shows for two ticks, so a life of 8 ticks shows frames 0 to 3.
                drawEffect(effectX[idx], effectY[idx], effectFrame[idx] / 2);
                // Drifts 0 to 2 pixels up and left each tick.
                effectX[idx] -= randomInt(3);
                effectY[idx] -= randomInt(3);
                effectFrame[idx]++;
                if (effectFrame[idx] >= PARTICLE_LIFE) {
                    effectFrame[idx] = -1;
                }
            }
        }
    }

    /**
     * Besides freeing every slot, this gives scene 1 its initial spawn interval.
     */
    private static void clearEffects() {
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            effectFrame[i] = -1;
        }
        ringStep = 0;
        // Unlike resetEffects, this also resets ringStep and spawnInterval.
        spawnInterval = PARTICLE_COUNT;
    }

    /**
     * Alternates by slot parity: even slots spawn on a 50-pixel circle, odd slots anywhere from 0
     * to 49 pixels from the centre (88, 104).
     */
    private static void spawnEffect() {
        int odd = effectHead & 1;
        int r = 50;
        if (odd != 0) {
            r = randomInt(50);
        }
        int a = randomInt(256);
        // >> 16 removes the fixed-point scale of the r * cosine product.
        int spawnX = (r * cosine(a) >> 16) + 88;
        int spawnY = ((r * sine(a)) >> 16) + 104;
        addEffect(spawnX, spawnY);
    }

    /**
     * Draws a yellow disc with a pale disc of half its diameter inside.
     */
    private static void drawRing(int cx, int cy, int r) {
        // d = 4 * (r + 1), so drawCountdown's r of 20 at ringStep 1 gives d 84 and a 168-pixel
        // disc.
        int d = 4 * (r + 1);
        graphics.setColor(0xF0F000);
        graphics.fillArc(cx - d, cy - d, d * 2, d * 2, 0, 360);
        graphics.setColor(0xF0F0F0);
        graphics.fillArc(cx - d / 2, cy - d / 2, d, d, 0, 360);
    }

    /**
     * Frames past 7 draw nothing; each frame is a 40x40 cell of images[27].
     */
    private static void drawSplash(int cx, int cy, int frame) {
        if (frame > 7) {
            return;
        }
        int size = 40;
        drawImageClipped(graphics, GameCore.images[27], cx - size / 2, cy - size / 2, frame * size, 0, size, size);
    }

    /**
     * drawCountdown calls this once for each parity, so every live effect still ages exactly once
     * per frame.
     */
    private static void drawEffectsByParity(int parity) {
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            if ((i & 1) == parity && effectFrame[i] >= 0) {
                drawSplash(effectX[i], effectY[i], effectFrame[i] / 2);
                effectFrame[i]++;
                if (effectFrame[i] >= PARTICLE_LIFE) {
                    effectFrame[i] = -1;
                }
            }
        }

    }

    /**
     * Repaints and pauses about 10 ms; runIntro's wait loops call it so the screen keeps updating
     * while they poll.
     */
    private static void waitFrame() {
        try {
            repaintNow();
            Thread.yield();
            Thread.sleep(10L);
        } catch (Exception e) {
            // Ignore sleep interruption.
        }
    }

    /**
     * Tiles images[12] across the current clip, aligned to (x, y).
     */
    static void drawTiledBackground(int x, int y) {
        drawSpriteAt(12, x, y, true);
    }

    static void showMenu() {
        drawTiledBackground(0, 0);
    }

    /**
     * Result lies between -(range - 1) and range - 1 and takes the sign of nextInt.
     */
    static int randomSigned(int range) {
        return random.nextInt() % range;
    }

    /**
     * Masking off the sign bit keeps the result in 0 to range - 1; range must be positive.
     */
    static int randomInt(int range) {
        return (random.nextInt() & Integer.MAX_VALUE) % range;
    }

    /**
     * serviceRepaints returns only after the pending paint has run, so the frame is on screen when
     * this returns.
     */
    static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Fills all 384 bytes of accentTable; readFully throws if the resource is shorter.
     */
    static void loadFontTable() throws Exception {
        DataInputStream in;
        GameCore.readFully(in = new DataInputStream(instance.getClass().getResourceAsStream("/res/f.dat")), accentTable, 0, accentTable.length);
        in.close();
    }

    /**
     * Glyphs are 10x12, 16 to a row of images[14]: 'A' (index 10) is at (100, 0) and 'a' (index
     * 36) at (40, 24).
     */
    private static void drawBigChar(Graphics graphics, int x, int y, char ch) {
        int accent = 9;
        if (ch >= 192) {
            // Extended characters: accent index and base character come from the font table
            int i;
            if ((i = ch - 192) >= 192) {
                return;
            }
            // accentTable bytes 0 to 191 hold an accent index and bytes 192 to 383 a base character,
            // for codes 192 to 383. A value of 9 means no accent.
            accent = accentTable[i];
            // The cast narrows the table byte to a char before the lookup below.
            ch = (char) accentTable[192 + i];
        }
        int index;
        // A character not in this set draws nothing, but drawText still advances past it.
        if ((index = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!,.?<>:~$@/".indexOf(ch)) < 0) {
            return;
        }
        int sx = (index & 15) * 10;
        int sy = (index >> 4) * 12;
        int w = 10;
        int h = 12;
        drawImageClipped(graphics, GameCore.images[14], x, y, sx, sy, w, h);
        // The accent glyph sits in row y 48, column 9 + accent, drawn 2 pixels above the letter.
        if (accent != 9) {
            drawImageClipped(graphics, GameCore.images[14], x, y - 2, (9 + accent) * 10, 48, 10, 12);
        }
    }

    /**
     * Small font: 5x6 glyphs from images[24], upper case only, with accents dropped, so 'é' draws
     * its plain base letter.
     */
    static void drawSmallChar(Graphics graphics, int x, int y, char ch) {
        if (ch >= 192) {
            int i;
            if ((i = ch - 192) >= 192) {
                return;
            }
            ch = (char) accentTable[192 + i];
        }
        int index;
        // '.' is index 36, so it is taken from (20, 12).
        if ((index = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:?!#*[]/-+".indexOf(Character.toUpperCase(ch))) < 0) {
            return;
        }
        int sx = (index & 15) * 5;
        int sy = (index >> 4) * 6;
        int w = 5;
        int h = 6;
        drawImageClipped(graphics, GameCore.images[24], x, y, sx, sy, w, h);
    }

    /**
     * Fixed advance of 10 pixels for size 0 and 5 otherwise, whether or not a glyph was found.
     */
    static void drawText(Graphics graphics, int x, int y, String text, int size) {
        int w = size == 0 ? 10 : 5;

        for (int i = 0; i < text.length(); i++) {
            if (size == 0) {
                drawBigChar(graphics, x, y, text.charAt(i));
            } else {
                drawSmallChar(graphics, x, y, text.charAt(i));
            }
            x += w;
        }

    }

    /**
     * Uses the static graphics field set by renderFrame.
     */
    static void drawTextAt(int x, int y, String text, int size) {
        drawText(graphics, x, y, text, size);
    }

    /**
     * Draws localStrings entry id.
     */
    private static void drawStringId(int x, int y, int id, int align, int size) {
        drawAligned(x, y, GameCore.localStrings[id], align, size);
    }

    /**
     * align 0 is left, 1 centre, 2 right, using the fixed advance: "Please wait" is 11 * 10 = 110
     * pixels, so centred at 88 it starts at 33.
     */
    static void drawAligned(int x, int y, String text, int align, int size) {
        int w = size == 0 ? 10 : 5;
        int width = text.length() * w;
        if (align == 1) {
            x -= width / 2;
        } else if (align == 2) {
            x -= width;
        }

        drawTextAt(x, y, text, size);
    }

    private static void drawListV(int y, java.util.Vector items, int align) {
        for (int i = 0; i < items.size(); i++) {
            String s = (String) items.elementAt(i);
            // A line fully above the screen is skipped but still advances y.
            if (y < -13) {
                y += 13;
            } else {
                int x = 5;
                int w = s.length() * 10;
                if (align == 1) {
                    x = (SCREEN_WIDTH - w) / 2;
                } else if (align == 2) {
                    x = 171 - w;
                }

                drawTextAt(x, y, s, 0);
                y += 13;
                // Stops once a line starts below the screen.
                if (y > SCREEN_HEIGHT) {
                    break;
                }
            }
        }

    }

    /**
     * Unlike drawListV, draws every line without skipping or stopping, offsetting the left and
     * centre positions by x.
     */
    private static void drawListAt(int x, int y, java.util.Vector items, int align) {
        for (int i = 0; i < items.size(); i++) {
            String s = (String) items.elementAt(i);
            int tx = x + 5;
            int w = s.length() * 10;
            if (align == 1) {
                tx = x + (SCREEN_WIDTH - w) / 2;
            } else if (align == 2) {
                // This reduces to SCREEN_WIDTH - w, so right alignment ignores x.
                tx = x + SCREEN_WIDTH - x - w;
            }

            drawTextAt(tx, y, s, 0);
            y += 13;
        }

    }

    /**
     * The same as drawListV in the small font, 7 pixels per line.
     */
    private static void drawListSmall(int y, java.util.Vector items, int align) {
        for (int i = 0; i < items.size(); i++) {
            String s = (String) items.elementAt(i);
            if (y < -7) {
                y += 7;
            } else {
                int x = 5;
                int w = s.length() * 5;
                if (align == 1) {
                    x = (SCREEN_WIDTH - w) / 2;
                } else if (align == 2) {
                    x = 171 - w;
                }

                drawTextAt(x, y, s, 1);
                y += 7;
                if (y > SCREEN_HEIGHT) {
                    break;
                }
            }
        }

    }

    /**
     * Shows a value after "$", the prefix used for gold and costs.
     */
    private static void drawNumberLabel(int x, int y, int value, int align) {
        drawAligned(x, y, new StringBuffer().append("$").append(value).toString(), align, 0);
    }

    /**
     * Shows a value after "~", the prefix used for supply.
     */
    private static void drawTildeLabel(int x, int y, int value, int align) {
        drawAligned(x, y, new StringBuffer().append("~").append(value).toString(), align, 0);
    }

    /**
     * One line: gold, then used and maximum supply, for example "$2200 ~1/5".
     */
    static void drawStatLine(int x, int y, int side) {
        drawTextAt(x, y, new StringBuffer().append("$").append(gold[side]).append(" ~").append(supplyUsed[side]).append("/").append(supplyCap[side]).toString(), 0);
    }

    /**
     * Calls must pair up; the repaint shows the wait strip at once when the count becomes
     * positive.
     */
    static void adjustBusy(boolean up) {
        busyCount += up ? 1 : -1;
        repaintNow();
    }

    /**
     * Draws the w x h window at (sx, sy) of image to (x, y), trimming the window at the screen
     * edges; afterwards the clip is the full screen, not whatever it was before.
     */
    static void drawImageClipped(Graphics graphics, Image image, int x, int y, int sx, int sy, int w, int h) {
        if (image == null) {
            return;
        }
        // A left overhang narrows the window and moves its source start: x -5, w 20, sx 40 becomes
        // x 0, w 15, sx 45.
        if (x < 0) {
            if (x <= -w) {
                return;
            }
            w += x;
            sx -= x;
            x = 0;
        } else if (x + w > SCREEN_WIDTH) {
            if (x >= SCREEN_WIDTH) {
                return;
            }
            w = SCREEN_WIDTH - x;
        }
        // The same trimming vertically.
        if (y < 0) {
            if (y <= -h) {
                return;
            }
            h += y;
            sy -= y;
            y = 0;
        } else if (y + h > SCREEN_HEIGHT) {
            if (y >= SCREEN_HEIGHT) {
                return;
            }
            h = SCREEN_HEIGHT - y;
        }

        // Drawing the whole image shifted by the source origin under this clip shows only the
        // window.
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * With tile unset, draws the image once at (x, y); otherwise repeats it over the whole current
     * clip, keeping tiles aligned with (x, y).
     */
    static void drawTiledImage(Graphics graphics, Image image, int x, int y, boolean tile) {
        if (image == null) {
            return;
        }
        if (!tile) {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            // Starts one tile before the clip so partial tiles fill the edge: width 32, clip x 0
            // and x 10 give -32 - (-10 % 32) = -22, then -22, 10, 42 and so on.
            int sx = clipX - image.getWidth() - (clipX - x) % image.getWidth();
            int sy = clipY - image.getHeight() - (clipY - y) % image.getHeight();

            for (int drawX = sx; drawX < clipX + clipW; drawX += image.getWidth()) {
                for (int drawY = sy; drawY < clipY + clipH; drawY += image.getHeight()) {
                    graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }

        }
    }

    /**
     * Draws images[id] through drawTiledImage.
     */
    private static void drawSpriteAt(int id, int x, int y, boolean tile) {
        drawTiledImage(graphics, GameCore.images[id], x, y, tile);
    }

    /**
     * Draws the srcW x srcH window at (cropX, cropY) with its anchor point (ax, ay) at (x, y),
     * clipped to the intersection with the current clip, then puts the previous clip back.
     */
    private static void drawImagePart(int x, int y, Image img, int srcW, int srcH, int cropX, int cropY, int ax, int ay) {
        if (img == null) {
            return;
        }
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // Top-left corner of the window on screen.
        int drawLeft = x - ax;
        int drawTop = y - ay;
        int left = Math.max(drawLeft, clipX);
        int right = Math.min(drawLeft + srcW, clipX + clipW);
        int top = Math.max(drawTop, clipY);
        int bottom = Math.min(drawTop + srcH, clipY + clipH);
        graphics.setClip(left, top, right - left, bottom - top);
        graphics.drawImage(img, drawLeft - cropX, drawTop - cropY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Passes its arguments unchanged to drawImagePart.
     */
    private static void drawImagePartAlt(int x, int y, Image img, int srcW, int srcH, int cropX, int cropY, int ax, int ay) {
            drawImagePart(x, y, img, srcW, srcH, cropX, cropY, ax, ay);
    }

    /**
     * Unit types 0 to 2 use images 28 to 30 for side 0 and 36 to 38 for side 1; other types draw
     * nothing. The frame is centred on (x, y).
     */
    private static void drawUnitSprite(int side, int x, int y, int type, int frame) {
        Image img = null;
        switch (type) {
            case 0:
                img = GameCore.images[28 + 8 * side];
                break;
            case 1:
                img = GameCore.images[29 + 8 * side];
                break;
            case 2:
                img = GameCore.images[30 + 8 * side];
                break;
            default:
                return;
        }

        if (img == null) {
            return;
        }
        // The sheet is a 4x2 grid, so frame 0 to 7 picks a frame row by row.
        int frameW = img.getWidth() / 4;
        int frameH = img.getHeight() / 2;
        int sx = frameW * (frame % 4);
        int sy = frameH * (frame / 4);
        drawImagePart(x, y, img, frameW, frameH, sx, sy, frameW / 2, frameH / 2);
    }

    /**
     * Structure types 3 to 7 use images 31 to 35, plus 8 for side 1. Types 4 and 7 have frames
     * twice as wide as they are high; 3 and 5 have square frames.
     */
    private static void drawBuildingSprite(int side, int x, int y, int type, int frame) {
        Image img = null;
        int srcX = 0;
        int srcY = 0;

        int frameH;
        int frameW;
        switch (type) {
            case 3:
                img = GameCore.images[31 + 8 * side];
                frameH = img.getHeight();
                // A square frame the full image height, taken from the left edge.
                frameW = frameH;
                break;
            case 4:
                img = GameCore.images[32 + 8 * side];
                frameH = img.getHeight();
                frameW = frameH * 2;
                break;
            case 5:
                img = GameCore.images[33 + 8 * side];
                frameH = img.getHeight();
                frameW = frameH;
                break;
            case 6:
                img = GameCore.images[34 + 8 * side];
                // Only type 6 uses frame: a two-column grid of square frames half the image
                // wide. Other types always draw the first frame.
                frameW = img.getWidth() / 2;
                frameH = frameW;
                srcX = frameW * (frame % 2);
                srcY = frameH * (frame / 2);
                break;
            case 7:
                img = GameCore.images[35 + 8 * side];
                frameH = img.getHeight();
                frameW = frameH * 2;
                break;
            default:
                return;
        }

        if (img == null) {
            return;
        }
        drawImagePart(x, y, img, frameW, frameH, srcX, srcY, frameW / 2, frameH / 2);
    }

    /**
     * Icons are squares as wide as images[44] is high; index picks the column.
     */
    private static void drawResearchIcon(int x, int y, int index) {
        Image img;
        if ((img = GameCore.images[44]) == null) {
            return;
        }
        int sz = img.getHeight();
        drawImagePartAlt(x, y, img, sz, sz, sz * index, 0, sz / 2, sz / 2);
    }

    /**
     * Frames of images[15] are twice as wide as high, anchored at their left edge and vertical
     * middle; drawWorld uses frame 3 for seen fog and 4 for unseen.
     */
    private static void drawTileFrame(int x, int y, int index) {
        Image img;
        if ((img = GameCore.images[15]) == null) {
            return;
        }
        int h = img.getHeight();
        int w = h * 2;
        drawImagePartAlt(x, y, img, w, h, w * index, 0, 0, h / 2);
    }

    /**
     * The cursor image is square and drawn with its top-left corner at (x, y).
     */
    static void drawCursor(int x, int y) {
        Image img;
        if ((img = GameCore.images[11]) == null) {
            return;
        }
        int sz = img.getHeight();
        drawImagePartAlt(x, y, img, sz, sz, 0, 0, 0, 0);
    }

    /**
     * The number pad gives the four directions on 2, 4, 6 and 8 and FIRE on 5. The corner keys
     * give 3, 4, 7 and 13, which updatePlay reads from heldKeys as the four diagonals (bits 8,
     * 0x10, 0x80 and 0x2000).
     */
    private static int mapKeyCode(int code) {
        if (code == Canvas.KEY_NUM0) {
            return 48;
        } else if (code == Canvas.KEY_NUM1) {
            return 3;
        } else if (code == Canvas.KEY_NUM3) {
            return 4;
        } else if (code == Canvas.KEY_NUM7) {
            return 7;
        } else if (code == Canvas.KEY_NUM9) {
            return 13;
        } else if (code == Canvas.KEY_POUND) {
            return 35;
        } else if (code == Canvas.KEY_STAR) {
            return 42;
        } else if (code == Canvas.KEY_NUM5) {
            return Canvas.FIRE;
        } else if (code == Canvas.KEY_NUM2) {
            return Canvas.UP;
        } else if (code == Canvas.KEY_NUM4) {
            return Canvas.LEFT;
        } else if (code == Canvas.KEY_NUM6) {
            return Canvas.RIGHT;
        } else if (code == Canvas.KEY_NUM8) {
            return Canvas.DOWN;
        } else if (code == -6) {
            return 14;
        } else if (code == -7) {
            return 15;
        } else {
            // Any other key gets the device's own game action.
            return instance.getGameAction(code);
        }
    }

    public final void keyPressed(int key) {
        int mapped;
        // A key whose mapped code is 0 leaves heldKeys untouched; otherwise bit number mapped is
        // set, so LEFT (2) sets 4.
        if ((mapped = mapKeyCode(key)) != 0) {
            heldKeys |= 1 << mapped;
        }
        // A quick second press of the same key counts as a double press
        if (lastKey == key && System.currentTimeMillis() - this.lastPressTime < (long) doublePressWindow && System.currentTimeMillis() - this.lastReleaseTime < (long) doublePressWindow) {
            // A double press is queued with 0x2000 instead of 0x8000 and lastKey stays the same;
            // with a 400 ms window, press at 0, release at 100 and press at 300 counts.
            queueKey(combineKey(key, 8192));
            this.lastPressTime = System.currentTimeMillis();
            return;
        }
        // An ordinary press also becomes the reference for the next double-press and repeat
        // checks.
        queueKey(combineKey(key, 32768));
        lastKey = key;
        this.lastPressTime = System.currentTimeMillis();
    }

    /**
     * Setting the bit and then toggling it clears it whatever its state was before.
     */
    public final void keyReleased(int key) {
        int mapped;
        if ((mapped = mapKeyCode(key)) != 0) {
            heldKeys |= 1 << mapped;
            heldKeys ^= 1 << mapped;
        }
        // Releases are always queued, and their time is the second condition of the double-press
        // test.
        queueKey(combineKey(key, 16384));
        this.lastReleaseTime = System.currentTimeMillis();
    }

    /**
     * Repeats come from the platform; ones outside the window, or for another key, are dropped.
     */
    public final void keyRepeated(int key) {
        // A repeat is queued only within repeatWindow ms of the latest press of this same key.
        if (lastKey == key && System.currentTimeMillis() - this.lastPressTime < (long) repeatWindow) {
            queueKey(combineKey(key, 4096));
        }
    }

    // Packs a key code with event flags; negative codes are shifted into the low range
    private static int combineKey(int key, int flags) {
        // The shift keeps negative codes below 0x1000, clear of the flag bits: -6 becomes 3834.
        if (key < 0) {
            key = 3840 + key;
        }
        return key | flags;
    }

    /**
     * Strips the flag nibble; a result above 255 is a shifted negative code, so 3834 turns back
     * into -6. Positive key codes must stay at or below 255 to survive.
     */
    private static int decodeKey(int raw) {
        int decoded;
        if ((decoded = (raw | 0xf000) ^ 0xf000) > 255) {
            decoded -= 3840;
        }
        return decoded;
    }

    /**
     * Events beyond the tenth are dropped until the next processEvents.
     */
    private static void queueKey(int key) {
        if (keyQueueSize < KEY_QUEUE_SIZE) {
            keyQueue[keyQueueSize++] = key;
        }

    }

    /**
     * Drops pending events and the current action code, so a key already handled cannot fire again
     * on the next screen.
     */
    static void resetInput() {
        actionCode = 0;
        keyQueueSize = 0;
    }

    /**
     * doublePressWindow is the double-press window in ms and repeatWindow the repeat window. Settings 0 to 4
     * shorten both, and any other value falls back to the setting-2 timings.
     */
    static void applyKeyTiming() {
        switch (GameCore.settingValues[2]) {
            case 0:
                doublePressWindow = 400;
                repeatWindow = 800;
                return;
            case 1:
                doublePressWindow = 300;
                repeatWindow = 700;
                return;
            case 2:
                doublePressWindow = 200;
                repeatWindow = 500;
                return;
            case 3:
                doublePressWindow = 150;
                repeatWindow = 400;
                return;
            case 4:
                doublePressWindow = 100;
                repeatWindow = 300;
                return;
            default:
                doublePressWindow = 200;
                repeatWindow = 500;
        }
    }

    /**
     * Turns every in-map cell within radius r of (cx, cy) into ground (terrain 1); r 5 covers
     * cells with dx² + dy² ≤ 25. The other bits are kept.
     */
    private static void carveCircle(int cx, int cy, int r) {
        for (int i = cx - r; i <= cx + r; i++) {
            for (int j = cy - r; j <= cy + r; j++) {
                if (inBounds(i, j) && (i - cx) * (i - cx) + (j - cy) * (j - cy) <= r * r) {
                    cellStates[i][j] = (byte) (cellStates[i][j] & -4);
                    cellStates[i][j] = (byte) (cellStates[i][j] | 1);
                }
            }
        }

    }

    /**
     * Sets terrain to 0 (empty) in every cell and leaves the upper bits.
     */
    private static void clearGrid() {
        for (int i = 0; i < mapSize; i++) {
            for (int j = 0; j < mapSize; j++) {
                cellStates[i][j] = (byte) (cellStates[i][j] & -4);
                cellStates[i][j] = (byte) (cellStates[i][j] | 0);
            }
        }

    }

    /**
     * Same seed and size setting give the same map, which regenerateTerrain relies on.
     */
    private static void generateMap(int seed) {
        random.setSeed(seed);
        // Setting 0 gives 40 cells a side, setting 2 gives 56.
        mapSize = 32 + 8 * (GameCore.settingValues[0] + 1);
        // Dropping the old grid before allocating the new one lets the collector free it first.
        cellStates = null;
        System.gc();
        cellStates = new byte[mapSize][mapSize];
        clearGrid();

        // 28 ground disks of radius 5 to 9 on an empty grid; whatever they miss stays empty
        // terrain.
        for (int blob = 0; blob < 28; blob++) {
            carveCircle(Math.abs(random.nextInt()) % mapSize, Math.abs(random.nextInt()) % mapSize, 5 + Math.abs(random.nextInt()) % 5);
        }

    }

    /**
     * The pieces are drawn from the same reseeded Random right after the terrain and overwrite
     * terrain inside their ellipses; rebuildMap then resets fog and flags.
     */
    private static void createRandomMap() {
        adjustBusy(true);
        // The truncated clock value is the map seed, kept in mapSeed.
        mapSeed = (int) System.currentTimeMillis();
        generateMap(mapSeed);
        generatePieces();
        rebuildMap();
        adjustBusy(false);
    }

    /**
     * True only for cells inside the mapSize x mapSize grid.
     */
    private static boolean inBounds(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapSize && y < mapSize) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean inView(int x, int y) {
        return inViewMargin(x, y, 0);
    }

    /**
     * Tests a world point against the 176x140 play view widened by margin on every side.
     */
    private static boolean inViewMargin(int x, int y, int margin) {
        if (x < cameraX - margin) {
            return false;
        } else if (x > cameraX + SCREEN_WIDTH + margin) {
            return false;
        } else if (y < cameraY - margin) {
            return false;
        } else if (y > cameraY + 140 + margin) {
            return false;
        } else {
            return true;
        }
    }

    // Converts isometric world coordinates to tile coordinates
    private static boolean isPointVisible(int worldX, int worldY) {
        // For example world (96, 32) gives 96 >> 5 = 3 and 32 >> 4 = 2, so cell ((3 + 2) >> 1, (3
        // - 2) >> 1) = (2, 0).
        int tileX = (worldX >> 5) + (worldY >> 4) >> 1;
        int tileY = (worldX >> 5) - (worldY >> 4) >> 1;
        if (visibilityAt(tileX, tileY) == 2) {
            return true;
        } else {
            return false;
        }
    }

   
   /**
    * True when any cell of the structure's footprint, starting at the cell under its position, is
    * in sight.
    */
   private static boolean isBuildingVisible(int slot, int side) {
      int px = (buildingData[side][0][slot] >> 5) + (buildingData[side][1][slot] >> 4) >> 1;
      int py = (buildingData[side][0][slot] >> 5) - (buildingData[side][1][slot] >> 4) >> 1;
      byte sz = footprintSizes[buildingInfo[side][0][slot]];
      for(int cx = px; cx < px + sz; cx++) {
         for(int cy = py; cy < py + sz; cy++) {
            if(visibilityAt(cx, cy) == 2) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * True when the cell under the unit's position is in sight.
    */
   private static boolean isUnitVisible(int slot, int side) {
      if(visibilityAt((unitData[side][0][slot] >> 5) + (unitData[side][1][slot] >> 4) >> 1, (unitData[side][0][slot] >> 5) - (unitData[side][1][slot] >> 4) >> 1) == 2) {
         return true;
      }

      return false;
   }

   /**
    * 0 for no tile, 5 for unseen, 1 for ground, 3 for terrain 2, 2 for terrain 3; drawTile
    * subtracts 1 to get the frame of images[15].
    */
   private static int tileKindAt(int tx, int ty) {
      if(!inBounds(tx, ty)) {
         return 0;
      } else {
         final int cell = cellStates[tx][ty] & 3;
         if(cell == 0) {
            return 0;
         } else if(visibilityAt(tx, ty) == 0) {
            return 5;
         } else {
            // The swap maps terrain 2 to tile kind 3 and terrain 3 to kind 2.
            return cell == 2?3:(cell == 3?2:1);
         }
      }
   }

   /**
    * Nothing is drawn for kind 0 (empty); the frame is the 64x32 cell at kind * 64.
    */
   private static void drawTile(int tx, int ty, int sx, int sy) {
      int kind = tileKindAt(tx, ty) - 1;
      Image tex = GameCore.images[15];
      if(kind >= 0) {
         drawImageClipped(graphics, tex, sx, sy, kind * 64, 0, 64, 32);
      }

      // Kind 2, which is terrain 2, also gets a sparkle from GameCore.drawSparkle.
      if(kind == 2 || kind == 3) {
         GameCore.drawSparkle(sx - cameraX, sy - cameraY, tx, ty);
      }

   }

   /**
    * Draw order: parallax background, tiles, structures with their shots, units with their shots,
    * fog, then the stat line, timer, placement outline, HUD and ticker. Nothing but a clear screen
    * is drawn while busyCount is positive.
    */
   private static void drawWorld() {
      int screenX = 0 + cameraX;
      int screenY = 0 + cameraY;
      // The map has to exist, and no slow work may be in progress.
      if(cellStates != null && busyCount <= 0) {
         graphics.setClip(0, 0, SCREEN_WIDTH, 140);
         // The background moves at one eighth of the camera speed.
         drawTiledBackground(-(cameraX >> 3), -(cameraY >> 3));

         int tx;
         int ty;
         int sx;
         int sy;
         // Walks screen rows of 32 pixels and columns of 64 pixels covering the view, with one
         // extra on each side.
         for(ty = (screenY >> 5) - 1; ty <= (screenY + 140 >> 5) + 1; ty++) {
            for(tx = (screenX >> 6) - 1; tx <= screenX + SCREEN_WIDTH >> 6; tx++) {
               sx = (tx << 6) - cameraX;
               sy = (ty << 5) - cameraY - 16;
               // Each screen step holds two diamonds: cell (ty + tx, tx - ty) at its top-left
               // corner and cell (ty + tx + 1, tx - ty) half a tile right and down.
               drawTile(ty + tx, tx - ty, sx, sy);
               drawTile(ty + tx + 1, tx - ty, sx + 32, sy + 16);
            }
         }

         byte slot;
         byte side;
         // Both sides are interleaved by slot, so overlap order does not follow side.
         for(slot = 0; slot < 50; slot++) {
            for(side = 0; side < 2; side++) {
               // A structure is drawn only when its slot is in use, it lies within half its sprite
               // size of the view, and part of its footprint is in sight.
               if(buildingInfo[side][8][slot] > -1 && inViewMargin(buildingData[side][0][slot], buildingData[side][1][slot], spriteSizes[buildingInfo[side][0][slot]] >> 1) && isBuildingVisible(slot, side)) {
                  final short sx1 = (short)(buildingData[side][0][slot] - cameraX);
                  final short sy1 = (short)(buildingData[side][1][slot] - cameraY);
                  drawBuilding(slot, side, sx1, sy1, false);
               }

               // Activity 3 draws its images[27] frame even when the structure is out of sight;
               // otherwise the tower shot is drawn only while bit 1 is set and its point is
               // visible.
               if(buildingInfo[side][4][slot] == 3) {
                  drawImageClipped(graphics, GameCore.images[27], buildingData[side][0][slot] - cameraX - 20, buildingData[side][1][slot] - cameraY - 20, buildingInfo[side][3][slot] * 40, 0, 40, 40);
               } else if(buildingInfo[side][8][slot] > -1 && (buildingData[side][3][slot] & 2) != 0 && inView(buildingData[side][4][slot], buildingData[side][5][slot]) && isPointVisible(buildingData[side][4][slot], buildingData[side][5][slot])) {
                  drawTowerShot(slot, side);
               }
            }
         }

         // Units go after structures, so they are drawn on top.
         for(slot = 0; slot < 50; slot++) {
            for(side = 0; side < 2; side++) {
               // Flag bit 0 of row 11 must be set for a unit to be drawn at all.
               if(unitInfo[side][8][slot] > -1 && (unitData[side][11][slot] & 1) != 0) {
                  if(inViewMargin(unitData[side][0][slot], unitData[side][1][slot], spriteSizes[unitInfo[side][0][slot]] >> 1) && isUnitVisible(slot, side)) {
                     final short sx2 = (short)(unitData[side][0][slot] - cameraX);
                     final short sy2 = (short)(unitData[side][1][slot] - cameraY);
                     drawUnit(slot, side, sx2, sy2);
                  }

                  // Order 13 plays the images[27] strip with row 3 as its frame, whatever the fog.
                  if(unitInfo[side][5][slot] == 13) {
                     drawImageClipped(graphics, GameCore.images[27], unitData[side][0][slot] - cameraX - 20, unitData[side][1][slot] - cameraY - 20, unitInfo[side][3][slot] * 40, 0, 40, 40);
                  } else if((unitData[side][11][slot] & 4) != 0 && inView(unitData[side][7][slot], unitData[side][8][slot]) && isPointVisible(unitData[side][7][slot], unitData[side][8][slot])) {
                     drawUnitShot(slot, side);
                  }
               }
            }
         }

         // Seen-but-out-of-sight cells get frame 3 in the first pass and never-seen cells frame 4
         // in the second; both use the same two-diamond walk as the tile loop.
         if(!mapRevealed) {
            for(ty = (screenY >> 5) - 1; ty <= (screenY + 140 >> 5) + 1; ty++) {
               for(tx = (screenX >> 6) - 1; tx <= screenX + SCREEN_WIDTH >> 6; tx++) {
                  sx = tx << 6;
                  sy = ty << 5;
                  if(tx - ty >= 0 && tx - ty < mapSize) {
                     if(ty + tx >= 0 && ty + tx < mapSize && visibilityAt(ty + tx, tx - ty) == 1) {
                        drawTileFrame(sx - cameraX, sy - cameraY, 3);
                     }

                     if(ty + tx + 1 < mapSize && ty + tx + 1 >= 0 && visibilityAt(ty + tx + 1, tx - ty) == 1) {
                        drawTileFrame(sx - cameraX + 32, sy - cameraY + 16, 3);
                     }
                  }
               }
            }

            for(ty = (screenY >> 5) - 1; ty <= (screenY + 140 >> 5) + 1; ty++) {
               for(tx = (screenX >> 6) - 1; tx <= screenX + SCREEN_WIDTH >> 6; tx++) {
                  sx = tx << 6;
                  sy = ty << 5;
                  if(tx - ty >= 0 && tx - ty < mapSize) {
                     if(ty + tx >= 0 && ty + tx < mapSize && visibilityAt(ty + tx, tx - ty) == 0) {
                        drawTileFrame(sx - cameraX, sy - cameraY, 4);
                     }

                     if(ty + tx + 1 < mapSize && ty + tx + 1 >= 0 && visibilityAt(ty + tx + 1, tx - ty) == 0) {
                        drawTileFrame(sx - cameraX + 32, sy - cameraY + 16, 4);
                     }
                  }
               }
            }
         }

         drawStatLine(3, 3, 0);
         // Only shown while at least a second is left; red once 60 seconds or fewer remain.
         if(timeLeft / 1000L > 0L) {
            if(timeLeft / 1000L > 60L) {
               graphics.setColor(0);
            } else {
               graphics.setColor(16711680);
            }

            // Dark box behind the small mm:ss text from GameCore.formatTime.
            graphics.fillRect(141, 2, 35, 9);
            drawTextAt(146, 3, GameCore.formatTime(timeLeft / 1000L), 1);
         }

         // Mode 0 draws the cursor; mode 5 draws a diamond outline of the footprint of buildType
         // at the cell under the cursor.
         switch(mode) {
         case 0:
            drawCursor(cursorScreenX, cursorScreenY);
            break;
         case 5:
            // Same cell the placement will use in handleCursorPress.
            tx = (cursorScreenX + cameraX >> 5) + (cursorScreenY + cameraY >> 4) >> 1;
            ty = (cursorScreenX + cameraX >> 5) - (cursorScreenY + cameraY >> 4) >> 1;
            sx = (((cursorScreenX + cameraX >> 5) + (cursorScreenY + cameraY >> 4) >> 1) + ((cursorScreenX + cameraX >> 5) - (cursorScreenY + cameraY >> 4) >> 1) << 5) - cameraX;
            sy = (((cursorScreenY + cameraY >> 5) + (cursorScreenY + cameraY >> 4) >> 1) - ((cursorScreenY + cameraY >> 5) - (cursorScreenY + cameraY >> 4) >> 1) << 4) - cameraY;
            byte size = footprintSizes[buildType];
            // Green when canPlace accepts the footprint, red otherwise.
            if(canPlace(tx, ty, size, size)) {
               graphics.setColor(0, 255, 0);
            } else {
               graphics.setColor(255, 0, 0);
            }

            // outline of the placement footprint
            graphics.drawLine(sx, sy, sx + size * 32, sy - size * 16);
            graphics.drawLine(sx + size * 32, sy - size * 16, sx + size * 64, sy);
            graphics.drawLine(sx + size * 64, sy, sx + size * 32, sy + size * 16);
            graphics.drawLine(sx + size * 32, sy + size * 16, sx, sy);
         }

         // The HUD and ticker are drawn last, over the lower part of the world.
         drawStatusBar();
         drawScrollText();
      } else {
         clearScreen();
      }

   }

   /**
    * Moves the cursor while it sits inside the 26 to 150 by 26 to 114 box and otherwise moves the
    * camera: at x 150 moving right the camera scrolls, at 149 the cursor moves on to 157.
    */
   private static void scrollView(int dx, int dy) {
      // The right or down test and the left or up test are separate, so a cursor past a limit can
      // still move back inward.
      if(cursorScreenX < 150 && dx > 0 || cursorScreenX > 26 && dx < 0) {
         cursorScreenX += dx;
      } else {
         cameraX += dx;
      }

      if(cursorScreenY < 114 && dy > 0 || cursorScreenY > 26 && dy < 0) {
         cursorScreenY += dy;
      } else {
         cameraY += dy;
      }

   }

   /**
    * Puts the world point in the middle of the 176x140 play view, with the cursor on it.
    */
   static void centerView(int worldX, int worldY) {
      cameraX = worldX - 88;
      cameraY = worldY - 70;
      cursorScreenX = 88;
      cursorScreenY = 70;
   }

   /**
    * Free means ground terrain (1) with no structure footprint bit.
    */
   private static boolean isFreeTile(int tx, int ty) {
      if(inBounds(tx, ty) && (cellStates[tx][ty] & 3) == 1) {
         if((cellStates[tx][ty] & 4) != 0) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Needs the whole footprint inside the map, every cell free ground, and no cell still unseen.
    */
   private static boolean canPlace(int tx, int ty, int w, int h) {
      if(tx >= 0 && tx <= mapSize - w && ty >= 0 && ty <= mapSize - h) {
         for(int y = ty; y < ty + w; y++) {
            for(int x = tx; x < tx + h; x++) {
               // An unseen cell also blocks placement, so structures cannot go into unexplored
               // ground.
               if(!isFreeTile(x, y) || visibilityAt(x, y) == 0) {
                  return false;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Only the first cell is bounds-checked here; isFreeTile rejects any later cell outside the
    * map.
    */
   static boolean isAreaFree(int tx, int ty, int w, int h) {
      if(!inBounds(tx, ty)) {
         return false;
      } else {
         for(int y = ty; y < ty + w; y++) {
            for(int x = tx; x < tx + h; x++) {
               if(!isFreeTile(x, y)) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   /**
    * Every cell becomes unseen (0).
    */
   private static void clearFog() {
      for(int i = 0; i < mapSize; ++i) {
         for(int j = 0; j < mapSize; ++j) {
            setCellBits(i, j, 0);
         }
      }

   }

   // Tiles outside the map, or any tile while the map is revealed, count as visible (2).
   static int visibilityAt(int tx, int ty) {
      if(!inBounds(tx, ty)) {
         return 2;
      } else {
         return mapRevealed?2:getCellBits(tx, ty);
      }
   }

   /**
    * Paints the minimap at 4x4 pixels per cell, with the first cell index as the row; seen cells
    * are dimmer than cells in sight.
    */
   private static void renderMinimap() {
      for(int i = 0; i < mapSize; ++i) {
         for(int j = 0; j < mapSize; ++j) {
            switch(visibilityAt(i, j)) {
            case 0:
               GameCore.mapGraphics.setColor(0, 0, 0);
               // Unseen cells are black.
               GameCore.mapGraphics.fillRect(j * 4, i * 4, 4, 4);
               break;
            case 1:
               if((cellStates[i][j] & 3) == 0) {
                  GameCore.mapGraphics.setColor(60, 60, 60);
               } else if((cellStates[i][j] & 3) == 1) {
                  GameCore.mapGraphics.setColor(128, 128, 128);
               } else {
                  GameCore.mapGraphics.setColor(0, 0, 128);
               }

               GameCore.plotMinimap(i, j);
               break;
            case 2:
               if((cellStates[i][j] & 3) == 0) {
                  GameCore.mapGraphics.setColor(100, 100, 100);
               } else if((cellStates[i][j] & 3) == 1) {
                  GameCore.mapGraphics.setColor(160, 160, 160);
               } else {
                  GameCore.mapGraphics.setColor(0, 0, 160);
               }

               GameCore.plotMinimap(i, j);
            }
         }

         // Repaints after each row so the wait screen keeps updating during a long redraw.
         repaintNow();
      }

   }

   /**
    * Type 1 lowers the sight count of every cell in the disk and type 2 raises it; paintCell
    * ignores cells outside the map, which covers the inclusive mapSize bound.
    */
   private static void markCircle(int ox, int oy, int radius, int type) {
      for(int i = Math.max(0, ox - radius); i <= Math.min(mapSize, ox + radius); ++i) {
         for(int j = Math.max(0, oy - radius); j <= Math.min(mapSize, oy + radius); ++j) {
            if((i - ox) * (i - ox) + (j - oy) * (j - oy) <= radius * radius) {
               paintCell(i, j, type);
            }
         }
      }

   }

   /**
    * Only side 0 keeps fog; the radius is sightRanges / 32 cells, so 128 gives 4.
    */
   private static void clearUnitSight(int slot, int side) {
      if(side != 0) {
         ;
      } else {
         final int ox = (unitData[side][0][slot] >> 5) + (unitData[side][1][slot] >> 4) >> 1;
         final int oy = (unitData[side][0][slot] >> 5) - (unitData[side][1][slot] >> 4) >> 1;
         // Must use the same radius as the matching applyUnitSight, or sight counts drift;
         // raiseUnitSightRange keeps the pair around its change.
         int radius = sightRanges[unitInfo[side][0][slot]][side] >> 5;
         markCircle(ox, oy, radius, 1);
      }
   }

   /**
    * The add half of the pair with clearUnitSight, again only for side 0.
    */
   private static void applyUnitSight(int slot, int side) {
      if(side != 0) {
         ;
      } else {
         final int ox = (unitData[side][0][slot] >> 5) + (unitData[side][1][slot] >> 4) >> 1;
         final int oy = (unitData[side][0][slot] >> 5) - (unitData[side][1][slot] >> 4) >> 1;
         int radius = sightRanges[unitInfo[side][0][slot]][side] >> 5;
         markCircle(ox, oy, radius, 2);
      }
   }

   // Updates only the cells that leave or enter a sight circle moved from (ox, oy) to (tx, ty).
   private static void shiftSight(int ox, int oy, int tx, int ty, int radius) {
      int dx = tx - ox;
      int dy = ty - oy;
      int r2 = radius * radius;
      // Nothing changes when the cell did not change.
      if(dx == 0 && dy == 0) {
         ;
      } else {
         // The window is (2r + 3) cells square around the old centre, which covers the old disk
         // and one cell of movement in any direction.
         for(int i = 0; i < 2 * radius + 3; ++i) {
            for(int j = 0; j < 2 * radius + 3; ++j) {
               // Inside the old disk scores 2 and inside the new one 1, so a difference of -1
               // means new only (add sight), 2 means old only (remove), and 1 or 0 need nothing.
               int oldScore = ((i - radius - 1) * (i - radius - 1) + (j - radius - 1) * (j - radius - 1) <= r2?1:0) * 2;
               int newScore = (i - dx - radius - 1) * (i - dx - radius - 1) + (j - dy - radius - 1) * (j - dy - radius - 1) <= r2?1:0;
               switch(oldScore - newScore) {
               case -1:
                  paintCell(ox - radius - 1 + i, oy - radius - 1 + j, 2);
                  break;
               case 2:
                  paintCell(ox - radius - 1 + i, oy - radius - 1 + j, 1);
               }
            }
         }
      }

   }

   /**
    * The structure counterpart of clearUnitSight, using the structure's position and type.
    */
   private static void clearBuildingSight(int slot, int side) {
      if(side != 0) {
         ;
      } else {
         final int ox = (buildingData[side][0][slot] >> 5) + (buildingData[side][1][slot] >> 4) >> 1;
         final int oy = (buildingData[side][0][slot] >> 5) - (buildingData[side][1][slot] >> 4) >> 1;
         int radius = sightRanges[buildingInfo[side][0][slot]][side] >> 5;
         markCircle(ox, oy, radius, 1);
      }
   }

   /**
    * The structure counterpart of applyUnitSight.
    */
   private static void applyBuildingSight(int slot, int side) {
      if(side != 0) {
         ;
      } else {
         final int ox = (buildingData[side][0][slot] >> 5) + (buildingData[side][1][slot] >> 4) >> 1;
         final int oy = (buildingData[side][0][slot] >> 5) - (buildingData[side][1][slot] >> 4) >> 1;
         int radius = sightRanges[buildingInfo[side][0][slot]][side] >> 5;
         markCircle(ox, oy, radius, 2);
      }
   }

   /**
    * Allocates a 4-pixel-per-cell image for the map and paints it from the current visibility;
    * runAction calls this on entering screens 4 and 14.
    */
   private static void buildMinimap() {
      adjustBusy(true);
      releaseMinimap();
      // The old image is released first so the two never exist at the same time.
      GameCore.mapImage = Image.createImage(mapSize * 4, mapSize * 4);
      GameCore.mapGraphics = GameCore.mapImage.getGraphics();
      GameCore.mapGraphics.setColor(0, 0, 0);
      GameCore.mapGraphics.fillRect(0, 0, mapSize * 4, mapSize * 4);
      renderMinimap();
      adjustBusy(false);
   }

   /**
    * With mapGraphics null, paintCell and handleCheat stop drawing to the minimap.
    */
   static void releaseMinimap() {
      GameCore.mapGraphics = null;
      GameCore.mapImage = null;
      System.gc();
   }

   /**
    * Fresh visibility and flag grids, everything unseen; the sight counts in cellStates are reset
    * by initCellBits.
    */
   static void rebuildMap() {
      System.gc();
      initCellBits();
      initFlagBits();
      clearFog();
   }

   /**
    * Draws the world and keeps the timing figures used for frame statistics.
    */
   private static void measureFrame() {
      frameStartTime = System.currentTimeMillis();
      drawWorld();
      lastDrawTime = System.currentTimeMillis() - frameStartTime;
      ++frameCount;
      totalFrameTime += lastDrawTime;
      // Frames of a second or more are left out of the maximum.
      if(lastDrawTime > maxFrameTime && lastDrawTime < 1000L) {
         maxFrameTime = lastDrawTime;
      }

   }

   /**
    * Nothing is drawn until images 0 to 4 exist.
    */
   private static void drawLoadingScreen() {
      if(GameCore.images[0] != null && GameCore.images[1] != null && GameCore.images[2] != null && GameCore.images[3] != null && GameCore.images[4] != null) {
         clearScreen();
         drawSplitBackground();
         drawProgressBar();
      }
   }

   /**
    * Shows images[54] centred once runIntro has loaded it.
    */
   private static void drawIntroScreen() {
      clearScreen();
      if(GameCore.images[54] != null) {
         graphics.drawImage(GameCore.images[54], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   /**
    * Top halves are anchored above y 80 and bottom halves below y 128, each moved away from the
    * middle by splitOffset.
    */
   static void drawSplitBackground() {
      if(GameCore.images[0] != null) {
         graphics.drawImage(GameCore.images[0], 0, 80 - splitOffset, Graphics.BOTTOM | Graphics.LEFT);
      }

      if(GameCore.images[1] != null) {
         graphics.drawImage(GameCore.images[1], 0, 128 + splitOffset, Graphics.TOP | Graphics.LEFT);
      }

      if(GameCore.images[3] != null) {
         graphics.drawImage(GameCore.images[3], 0, 80 - splitOffset, Graphics.TOP | Graphics.LEFT);
      }

      if(GameCore.images[4] != null) {
         graphics.drawImage(GameCore.images[4], 0, 128 + splitOffset, Graphics.BOTTOM | Graphics.LEFT);
      }

   }

   /**
    * Draws the empty bar and then a filled part from the lower half of images[2].
    */
   static void drawProgressBar() {
      Image bar = GameCore.images[2];
      if(bar == null) {
         ;
      } else {
         // Progress in 16 steps, 11 pixels each, up to 176: with range 0 to 55 and 22 loaded, 16 *
         // 22 / 55 = 6, so 66 pixels.
         int seg = 16 * (loadedCount - progressStart) / (progressTarget - progressStart);
         int fill = seg * 11;
         drawImageClipped(graphics, bar, 0, 186 + splitOffset, 0, 0, 176, 16);
         drawImageClipped(graphics, bar, 0, 186 + splitOffset, 0, 16, fill, 16);
      }
   }

   /**
    * Sets the range that drawProgressBar measures loadedCount against.
    */
   private static void setProgress(int start, int target) {
      progressStart = start;
      progressTarget = target;
   }

   /**
    * Three timed phases: the logo up to 2 s, the splash up to 5 s, and loading with up to 5 s of
    * wait afterwards. A key ends each phase early, and the images of the first two are dropped
    * when their phase ends.
    */
   private static void runIntro() {
      runAction(0);
      phaseStart = System.currentTimeMillis();

      // The loop polls keys itself because tick is not running yet.
      while(System.currentTimeMillis() < phaseStart + 2000L && !logoSkipped) {
         checkLogoSkip();
         waitFrame();
      }

      // The logo is released before the splash image loads, to save memory.
      logoImage = null;
      System.gc();
      repaintNow();
      runAction(-1);
      phaseStart = System.currentTimeMillis();
      GameCore.images[54] = GameCore.loadImage("/res/img054.png");
      waitingForKey = true;

      while(System.currentTimeMillis() < phaseStart + 5000L && waitingForKey) {
         checkSplashKey();
         waitFrame();
      }

      GameCore.images[54] = null;
      System.gc();
      repaintNow();
      // Switches to the loading screen before loadResources, so its progress shows while loading.
      runAction(1);
      phaseStart = System.currentTimeMillis();
      GameCore.loadResources();
      // Only after loading may a key skip this phase; earlier keys stay queued.
      started = true;

      // skipLoading starts the menu, which changes currentAction and ends this wait.
      while(System.currentTimeMillis() < phaseStart + 5000L && currentAction == 1) {
         waitFrame();
         checkLoadingSkip();
      }

   }

   /**
    * Keys are honoured only once resources are loaded.
    */
   private static void checkLoadingSkip() {
      if(started && keyQueueSize > 0) {
         skipLoading();
      }
   }

   private static void checkSplashKey() {
      if(keyQueueSize > 0) {
         dismissSplash();
      }
   }

   /**
    * Drops input and opens the menu, which changes currentAction.
    */
   private static void skipLoading() {
      resetInput();
      GameCore.startMenu();
   }

   /**
    * Drops input and ends runIntro's splash wait.
    */
   private static void dismissSplash() {
      resetInput();
      waitingForKey = false;
   }

   /**
    * Body of the frame thread: intro, saved game, menu, then the tick loop until running is
    * cleared. Any exception that escapes ends the thread quietly.
    */
   public final void run() {
      try {
         runIntro();
         // The saved game is loaded before the menu opens.
         GameCore.loadGame();
         GameCore.startMenu();
         // Both flags are set only now, so tick cannot run before the menu exists.
         tickEnabled = true;
         running = true;
         long last = System.currentTimeMillis();

         try {
            while(running) {
               long begin;
               // Each pass aims to take frameDelay ms from its start.
               long end = (begin = System.currentTimeMillis()) + frameDelay;
               long now = System.currentTimeMillis();
               if(tickEnabled) {
                  try {
                     tick();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               // Sleeps in 1 ms steps until the time is up; a clock reading earlier than begin
               // also ends the wait.
               do {
                  Thread.sleep(1L);
                  Thread.yield();
               } while((now = System.currentTimeMillis()) >= begin && now <= end);

               // Time counts only on the play screen: playTime grows by the real length of the
               // pass and a running countdown shrinks by the same amount.
               if(currentAction == 3) {
                  playTime += now - begin;
                  if(timeLeft > 0L) {
                     timeLeft += begin - now;
                  }

                  // last is written here and not used anywhere else.
                  if(System.currentTimeMillis() - last > 10000L) {
                     last = System.currentTimeMillis() - 5000L;
                  }
               }
            }
         } catch (Exception ignored) {
            ;
         }
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * menuCursor 0 to 4 stands for structure types 3 to 7, images 31 to 35 and labels 7 to 11;
    * opening the menu also sets buildType.
    */
   private static void drawBuildMenu() {
      clearScreen();
      drawTiledBackground(0, 0);
      graphics.setColor(0, 100, 0);
      Image img = GameCore.images[31 + menuCursor];
      int buildingType = 3 + menuCursor;
      int label = 7 + menuCursor;
      buildType = 3 + menuCursor;
      drawStatLine(3, 3, 0);
      int h = img.getHeight();
      int w = h;
      short cost = buildCosts[buildType];
      boolean affordable = cost <= gold[0];
      // Cursor values 1 and 4 are types 4 and 7, whose frames are double width in
      // drawBuildingSprite.
      if(menuCursor == 1 || menuCursor == 4) {
         w *= 2;
      }

      drawStringId(88, 42, label, 1, 0);
      // The sprite is anchored at its centre, so y is shifted down by half its height to put its
      // top at 61.
      drawBuildingSprite(0, 88, 61 + h / 2, buildingType, 0);
      if(affordable) {
         graphics.setColor(0, 100, 0);
      } else {
         graphics.setColor(200, 0, 0);
      }

      // Green box when affordable; red box with a cross when not.
      graphics.drawRect(SCREEN_WIDTH - w >> 1, 61, w, h);
      if(!affordable) {
         graphics.drawLine(SCREEN_WIDTH - w >> 1, 61, (SCREEN_WIDTH - w >> 1) + w, 61 + h);
         graphics.drawLine((SCREEN_WIDTH - w >> 1) + w, 61, SCREEN_WIDTH - w >> 1, 61 + h);
      }

      // Cost below the box, supply cost 18 pixels lower.
      drawNumberLabel(88, 61 + h + 5, cost, 1);
      drawTildeLabel(88, 79 + h + 5, supplyCosts[buildType], 1);
   }

    /**
     * Only presses count; directions cycle through the five types in either direction.
     */
    private static void handleBuildMenuKeys()
    {
        if (keyState != 0x8000)
            return;
        switch (actionCode)
        {
        case Canvas.RIGHT:
        case Canvas.DOWN:
            menuCursor = (menuCursor + 1) % 5;
            return;

        case Canvas.UP:
        case Canvas.LEFT:
            menuCursor = (menuCursor + 5 - 1) % 5;
            return;

        // Confirm returns to play in mode 5, where the next confirm places the structure.
        case Canvas.FIRE:
        case 14:
            mode = 5;
            // Queued keys are dropped so the same press is not handled again on the play screen.
            keyQueueSize = 0;
            runAction(3);
            return;

        // Back returns to play without placing.
        case 15:
            keyQueueSize = 0;
            runAction(3);
            return;
        default:
            return;
        }
    }

    /**
     * Every tab starts at level 1 when the panel opens.
     */
    private static void resetTabLevels()
    {
        for (int i = 0; i < tabLevels.length; i++)
            tabLevels[i] = 1;
    }

    /**
     * Draws total bars stacked upward from y 100, 11 pixels apart; the first noElimination are lit
     * and the rest dim.
     */
    private static void drawLevelBars(int noElimination, int total)
    {
        for (int i = 0; i < total; i++)
        {
            // color >> 1 gives a darker fill under a brighter outline.
            int color = (i < noElimination) ? 0xf0 : 0x8000;
            graphics.setColor(color >> 1);
            // Bar i is at y 100 - 11i, so the fifth bar sits at y 56.
            graphics.fillRect(20, 100 - i * 0x0b, 16, 9);
            graphics.setColor(color);
            graphics.drawRect(20, 100 - i * 0x0b, 16, 9);
        }
    }

    /**
     * Tab 0 shows the type 0 unit with its cost and supply; tabs 1 to 3 show research items 0 to 2
     * with the next level's cost.
     */
    private static void drawUpgradePanel()
    {
        clearScreen();
        drawTiledBackground(0, 0);
        Image iconImage = null;
        int iconRow = 0;
        int captionId = tabCaptions[tabIndex];
        int cost;
        boolean affordable;
        int iconW;
        int iconH;
        // The unit icon is the top-left quarter-height square of images[28], the unit's sprite
        // sheet.
        if (tabIndex == 0)
        {
            iconImage = GameCore.images[28];
            affordable = buildCosts[0] <= gold[0];
            drawNumberLabel(88, 130, buildCosts[0], 1);
            drawTildeLabel(88, 148, supplyCosts[0], 1);
            iconH = iconImage.getHeight() / 2;
            iconW = iconH;
        }
        else
        {
            iconImage = GameCore.images[44];
            iconRow = tabIndex - 1;
            // A level index of 2 is the last column of researchCosts, so a next index of 3 gives cost
            // 0. Cost 0 then forces affordable to false.
            cost = researchLevels[iconRow][0] + 1 < 3 ? researchCosts[iconRow][researchLevels[iconRow][0] + 1] : 0;
            affordable = cost > 0 && cost <= gold[0];
            drawNumberLabel(88, 130, cost, 1);
            iconW = iconImage.getHeight();
            iconH = iconW;
        }
        // Tabs 1 to 3 have a maximum of 0, so no level bars appear on them.
        drawLevelBars(tabLevels[tabIndex], tabMaxLevels[tabIndex]);
        drawStatLine(3, 3, 0);
        Vector lines = GameCore.wrapText(GameCore.localStrings[captionId], 156);
        // The caption ends at y 42 however many lines it wraps to.
        drawListV(42 - lines.size() * 0x0d, lines, 1);
        // Draws the tab's icon centred horizontally with its top at y 61.
        drawImagePartAlt(88, 61 + iconW / 2, iconImage, iconH, iconW, iconW * iconRow, 0, iconH / 2, iconW / 2);
        if (affordable)
            graphics.setColor(0, 100, 0);
        else
            graphics.setColor(200, 0, 0);
        graphics.drawRect((SCREEN_WIDTH - iconH) >> 1, 61, iconH, iconW);
        if (!affordable)
        {
            graphics.drawLine((SCREEN_WIDTH - iconH) >> 1, 61, ((SCREEN_WIDTH - iconH) >> 1) + iconH, 61 + iconW);
            graphics.drawLine(((SCREEN_WIDTH - iconH) >> 1) + iconH, 61, (SCREEN_WIDTH - iconH) >> 1, 61 + iconW);
        }
    }

    /**
     * Creates the unit at the selected structure's position, paying its cost, and sets that
     * structure to producing with the new slot and level; selectedBuilding must be a live slot.
     */
    private static void buyUnit(int unitType, int level)
    {
        // A paid placement, so checkSpawn's limits apply and side 0 sees a message on failure.
        int slot = placeUnit(unitType, 0, buildingData[0][0][selectedBuilding], buildingData[0][1][selectedBuilding], false);
        // On failure the panel stays open and queued keys remain.
        if (slot == -1)
            return;
        // Activity 1 stores the unit slot in row 9 and the level in row 5, which drawBuildingPanel
        // shows.
        setBuildingMode(1, selectedBuilding, 0, slot, level);
        runAction(3);
        keyQueueSize = 0;
    }

    /**
     * Left and right cycle the four tabs, confirm buys on the current tab, back returns to play.
     */
    private static void handleUpgradeKeys()
    {
        if (keyState == 0x8000)
            switch (actionCode)
            {
            case Canvas.RIGHT:
                tabIndex = (tabIndex + 1) % 4;
                break;

            case Canvas.LEFT:
                tabIndex = (tabIndex + 4 - 1) % 4;
                break;

            case Canvas.FIRE:
            case 14:
                // Tab 0 buys a unit at the chosen level; tabs 1 to 3 start research items 0 to 2.
                if (tabIndex == 0)
                    buyUnit(0, tabLevels[0]);
                else
                    buyUpgrade(tabIndex - 1);
                break;

            case 15:
                runAction(3);
                break;
            }
        // UP and DOWN also respond to key state 0x2000, while the switch above needs 0x8000. The
        // level is clamped to 1..tabMaxLevels[tabIndex].
        if (keyState == 0x8000 || keyState == 0x2000)
        {
            if (actionCode == Canvas.UP)
            {
                tabLevels[tabIndex] = Math.min(tabLevels[tabIndex] + 1, tabMaxLevels[tabIndex]);
                return;
            }
            if (actionCode == Canvas.DOWN)
            {
                tabLevels[tabIndex] = Math.max(tabLevels[tabIndex] - 1, 1);
                return;
            }
        }
    }

    /**
     * Starts research of item on the selected structure for side 0 and pays for it.
     */
    private static void buyUpgrade(int item)
    {
        // This must run before the researchCosts lookup below, because level 2 would index column 3,
        // which is out of range.
        if (researchLevels[item][0] >= 2 || (researchingMask[0] & (1 << item)) != 0)
            return;
        if (gold[0] < researchCosts[item][researchLevels[item][0] + 1])
        {
            // Message 24 is the one trySpawnUnit also shows when gold is short.
            showMessageId(24);
            return;
        }
        // Activity 2 with item as parameter; setBuildingMode also sets the item's bit in
        // researchingMask.
        setBuildingMode(2, selectedBuilding, 0, item, 0);
        // Paid only after the checks above, so a refused start costs nothing.
        gold[0] -= researchCosts[item][researchLevels[item][0] + 1];
        keyQueueSize = 0;
        runAction(3);
    }

    /**
     * researchCursor 0 to 4 stands for research items 3 to 7, icons 3 to 7 and captions 17 to 21.
     */
    private static void drawLabPanel()
    {
        clearScreen();
        drawTiledBackground(0, 0);
        int iconId = researchCursor + 3;
        int captionId = researchCursor + 17;
        int resIndex = researchCursor + 3;
        // No more levels past index 2, so cost 0 marks the item as finished.
        int cost = researchLevels[resIndex][0] + 1 < 3 ? researchCosts[resIndex][researchLevels[resIndex][0] + 1] : 0;
        boolean affordable = cost != 0 && cost <= gold[0];
        drawNumberLabel(88, 130, cost, 1);
        drawStatLine(3, 3, 0);
        drawStringId(88, 42, captionId, 1, 0);
        int imgW = GameCore.images[44].getHeight();
        int imgH = imgW;
        drawResearchIcon(88, 61 + imgW / 2, iconId);
        if (affordable)
            graphics.setColor(0, 100, 0);
        else
            graphics.setColor(200, 0, 0);
        graphics.drawRect((SCREEN_WIDTH - imgW) >> 1, 61, imgW, imgH);
        if (!affordable)
        {
            graphics.drawLine((SCREEN_WIDTH - imgW) >> 1, 61, ((SCREEN_WIDTH - imgW) >> 1) + imgW, 61 + imgH);
            graphics.drawLine(((SCREEN_WIDTH - imgW) >> 1) + imgW, 61, (SCREEN_WIDTH - imgW) >> 1, 61 + imgH);
        }
    }

    /**
     * Both factory choices start at level 1 when the panel opens.
     */
    private static void resetFactoryLevels()
    {
        for (int i = 0; i < factoryLevels.length; i++)
            factoryLevels[i] = 1;
    }

    /**
     * Choice 0 is unit type 1 (images[29], caption 22), choice 1 type 2 (images[30], caption 23).
     */
    private static void drawFactoryPanel()
    {
        clearScreen();
        drawTiledBackground(0, 0);
        Image image = null;
        int captionId = 0;
        int unitType = 0;
        switch (factoryCursor)
        {
        case 0:
            image = GameCore.images[29];
            captionId = 22;
            unitType = 1;
            break;

        case 1:
            image = GameCore.images[30];
            captionId = 23;
            unitType = 2;
            break;
        }
        // Level bars for the current choice, up to its maximum of 5.
        drawLevelBars(factoryLevels[factoryCursor], factoryMaxLevels[factoryCursor]);
        // Unit sheets are 4 by 2 frames, so half the sheet height is one frame square.
        int iconW = image.getHeight() / 2;
        int iconH = iconW;
        int cost = buildCosts[unitType];
        boolean affordable = cost <= gold[0];
        drawNumberLabel(88, 61 + iconW + 5, cost, 1);
        drawTildeLabel(88, 79 + iconW + 5, supplyCosts[unitType], 1);
        drawStatLine(3, 3, 0);
        drawStringId(88, 42, captionId, 1, 0);
        drawUnitSprite(0, 88, 61 + iconW / 2, unitType, 0);
        if (affordable)
            graphics.setColor(0, 100, 0);
        else
            graphics.setColor(200, 0, 0);
        graphics.drawRect((SCREEN_WIDTH - iconH) >> 1, 61, iconH, iconW);
        if (!affordable)
        {
            graphics.drawLine((SCREEN_WIDTH - iconH) >> 1, 61, ((SCREEN_WIDTH - iconH) >> 1) + iconH, 61 + iconW);
            graphics.drawLine(((SCREEN_WIDTH - iconH) >> 1) + iconH, 61, (SCREEN_WIDTH - iconH) >> 1, 61 + iconW);
        }
    }

    /**
     * Directions cycle through the five items; confirm starts research on item researchCursor + 3.
     */
    private static void handleLabKeys()
    {
        if (keyState != 0x8000)
            return;
        switch (actionCode)
        {
        case Canvas.RIGHT:
        case Canvas.DOWN:
            researchCursor = (researchCursor + 1) % 5;
            break;

        case Canvas.UP:
        case Canvas.LEFT:
            researchCursor = (researchCursor + 5 - 1) % 5;
            break;

        case Canvas.FIRE:
        case 14:
            buyUpgrade(researchCursor + 3);
            break;

        case 15:
            runAction(3);
            break;
        }
    }

    /**
     * Left and right switch between the two unit types; up and down, also on double press, change
     * the level.
     */
    private static void handleFactoryKeys()
    {
        if (keyState == 0x8000)
            switch (actionCode)
            {
            case Canvas.LEFT:
                // Adding 2 before subtracting keeps the modulo from going negative.
                factoryCursor = (factoryCursor + 2 - 1) % 2;
                break;

            case Canvas.RIGHT:
                factoryCursor = (factoryCursor + 1) % 2;
                break;

            case Canvas.FIRE:
            case 14:
                // Choice 0 buys unit type 1 and choice 1 type 2.
                buyUnit(factoryCursor == 0 ? 1 : 2, factoryLevels[factoryCursor]);
                break;

            case 15:
                runAction(3);
                break;
            }
        if (keyState == 0x8000 || keyState == 0x2000)
        {
            switch (actionCode)
            {
            case Canvas.UP:
                factoryLevels[factoryCursor] = Math.min(factoryLevels[factoryCursor] + 1, factoryMaxLevels[factoryCursor]);
                return;

            case Canvas.DOWN:
                // The DOWN case clamps the level at 1, and UP caps it at factoryMaxLevels[factoryCursor].
                factoryLevels[factoryCursor] = Math.max(factoryLevels[factoryCursor] - 1, 1);
                break;
            }
        }
    }

    /**
     * A clip that fails to decode leaves its slot null.
     */
    static void loadSound(int slot, byte[] data)
    {
        try
        {
            // The second argument is the clip format code passed to Sound.
            soundClips[slot] = new Sound(data, 5);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * A nonzero sound setting silences everything, and nothing starts or stops.
     */
    private static void startSound(int slot, boolean loop)
    {
        if (GameCore.settingValues[3] != 0)
            return;
        try
        {
            // Only one clip plays at a time; the previous one is stopped first.
            if (currentSound >= 0)
            {
                soundClips[currentSound].stop();
                currentSound = -1;
            }
            currentSound = slot;
            // The loop count is 0 when loop is set and 1 otherwise.
            if (currentSound >= 0)
                soundClips[currentSound].play(loop ? 0 : 1);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Plays a clip once.
     */
    private static void playSoundOnce(int slot)
    {
        startSound(slot, false);
    }

    /**
     * forceSound is set only around this call.
     */
    static void playEffect(int slot)
    {
        forceSound = true;
        playSoundOnce(slot);
        forceSound = false;
    }

    /**
     * After a hit sound, no other plays for 600 play ticks.
     */
    static void playHitSound()
    {
        if (hitCooldown > 0)
            return;
        hitCooldown = 10 * 60;
        playEffect(1);
    }

    /**
     * Rolls only when the 200-tick cooldown is over; then 2 rolls in 5 play clip 3 or 4 and the
     * rest play nothing, though the cooldown is taken either way.
     */
    static void playAlertSound()
    {
        if (cooldownAlert > 0)
            return;
        cooldownAlert = 10 * 20;
        // randomInt(5) gives 0 to 4: 0 plays clip 3, 1 clip 4, and 2 to 4 nothing.
        int sound = randomInt(5);
        if (sound > 1)
            return;
        playEffect((sound == 0) ? 3 : 4);
    }

    /**
     * At most one click every 20 play ticks, so an order sent to many units clicks once.
     */
    private static void playClickSound()
    {
        if (clickCooldown > 0)
            return;
        clickCooldown = 10 * 2;
        playEffect(0);
    }

    /**
     * Plays clip 2 with no cooldown.
     */
    static void playBeepSound()
    {
        playEffect(2);
    }

    /**
     * Starts the end-screen bars from zero.
     */
    static void resetCounters()
    {
        barProgress = 0;
        barSubtick = 0;
    }

    /**
     * The frame is w - 40 wide and the fill at most w - 42, leaving room for the value at the
     * right: with w 156, a value of 50 out of 100 fills 57 of 114 pixels.
     */
    private static void drawStatBar(int x, int y, int w, int h, int min, int max, int value, int color)
    {
        graphics.setColor(0x8000);
        graphics.fillRoundRect(x, y, w - 40, h, 4, 4);
        graphics.setColor(0xf000);
        graphics.drawRoundRect(x, y, w - 40, h, 4, 4);
        int barWidth = 0;
        // With max not above min the bar stays empty, which also avoids a division by zero.
        if (max > min)
            barWidth = ((value - min) * (w - 42)) / (max - min);
        graphics.setColor(color);
        graphics.fillRoundRect(x + 1, y + 1, barWidth, h - 2, 4, 4);
        // Prints the value shown, which grows along with the bar.
        drawTextAt((x + w) - 37, y, "" + value, 1);
    }

    /**
     * Six stats, each with both sides' bars 10 pixels apart and groups 30 pixels apart; the label
     * is drawn once, above side 0's bar.
     */
    private static void drawStatBars()
    {
        for (int side = 0; side < 2; side++)
        {
            // Side 1's rows start 10 pixels below side 0's.
            int rowY = 0x23 + side * 10;
            if (side == 0)
                drawTextAt(10, rowY - 8, GameCore.localStrings[46], 1);
            // Side 0's bars are blue and side 1's red.
            int barColor = (side == 0) ? 160 : 0xa00000;
            // barProgress counts 0..64 and >> 6 divides by 64, so each bar grows from zero toward
            // its stat. For a stat of 200 at progress 32 the bar shows 100, and it ends at 200
            // when progress stops at 64.
            drawStatBar(10, rowY, 156, 8, 0, Math.max(sideScores[0], sideScores[1]), (barProgress * sideScores[side]) >> 6, barColor);
            rowY += 30;
            if (side == 0)
                drawTextAt(10, rowY - 8, GameCore.localStrings[47], 1);
            drawStatBar(10, rowY, 156, 8, 0, Math.max(unitsBuilt[0], unitsBuilt[1]), (barProgress * unitsBuilt[side]) >> 6, barColor);
            rowY += 30;
            if (side == 0)
                drawTextAt(10, rowY - 8, GameCore.localStrings[48], 1);
            drawStatBar(10, rowY, 156, 8, 0, Math.max(unitsKilled[0], unitsKilled[1]), (barProgress * unitsKilled[side]) >> 6, barColor);
            rowY += 30;
            if (side == 0)
                drawTextAt(10, rowY - 8, GameCore.localStrings[49], 1);
            drawStatBar(10, rowY, 156, 8, 0, Math.max(buildingsBuilt[0], buildingsBuilt[1]), (barProgress * buildingsBuilt[side]) >> 6, barColor);
            rowY += 30;
            if (side == 0)
                drawTextAt(10, rowY - 8, GameCore.localStrings[50], 1);
            drawStatBar(10, rowY, 156, 8, 0, Math.max(buildingsDestroyed[0], buildingsDestroyed[1]), (barProgress * buildingsDestroyed[side]) >> 6, barColor);
            rowY += 30;
            if (side == 0)
                drawTextAt(10, rowY - 8, GameCore.localStrings[51], 1);
            drawStatBar(10, rowY, 156, 8, 0, Math.max(goldMined[0], goldMined[1]), (barProgress * goldMined[side]) >> 6, barColor);
        }
    }

    /**
     * Victory screen: title string 52 over the stat bars.
     */
    private static void drawVictoryScreen()
    {
        drawTiledBackground(0, 0);
        drawAligned(88, 10, GameCore.localStrings[52], 1, 0);
        drawStatBars();
    }

    private static void drawDefeatScreen()
    {
        drawTiledBackground(0, 0);
        drawAligned(88, 10, GameCore.localStrings[53], 1, 0);
        drawStatBars();
    }

    /**
     * Confirm: a campaign with no mission opens the mission browser, a campaign with more missions
     * starts the next, and a classic game returns to the play menu. Back always returns to the
     * menu.
     */
    private static void handleEndScreenKeys()
    {
        if (keyState != 0x8000)
            return;
        switch (actionCode)
        {
        case Canvas.FIRE:
        case 14:
            // Covers a campaign started from its browser with no mission chosen.
            if (campaignMode && currentMission == -1)
            {
                GameCore.enterCampaignBrowse();
                return;
            }
            // After a campaign victory, a result of 0 from nextCampaignIndex (every mission done)
            // diverts to action 17 instead of starting.
            if (campaignMode && currentAction == 13 && GameCore.nextCampaignIndex() == 0)
            {
                runAction(17);
                return;
            }
            // startCampaign runs inside a busy pair so the wait strip shows while it loads.
            if (campaignMode)
            {
                adjustBusy(true);
                GameCore.startCampaign();
                adjustBusy(false);
                return;
            }
            // The menu runs at the slower 100 ms frame.
            frameDelay = 100L;
            runAction(2);
            GameCore.showPlayMenu();
            return;

        // Back skips the campaign branches and goes straight to the play menu.
        case 15:
            frameDelay = 100L;
            runAction(2);
            GameCore.showPlayMenu();
            return;

        default:
            return;
        }
    }

    /**
     * The defeat screen advances the bars the same way the victory screen does.
     */
    private static void updateBars()
    {
        advanceBars();
    }

    /**
     * Each tick also clears gameInProgress, keeping AI updates stopped on the end screens.
     */
    private static void advanceBars()
    {
        gameInProgress = false;
        // Progress stops at 64, where each bar shows its whole stat.
        if (barProgress < 64)
        {
            barSubtick++;
            // barSubtick % 1 is always 0, so progress steps on every tick and reaches 64 after 64
            // ticks.
            if (barSubtick >= 1)
            {
                barSubtick %= 1;
                barProgress++;
            }
        }
    }

    /**
     * Draws the box over whatever the frame already shows, with a decoration image at its top
     * edge.
     */
    private static void drawMessageBox()
    {
        // Height fits 13 pixels per line plus 10.
        GameCore.drawPanel(messageY, 10 + 13 * messageLines.size(), 0xf000);
        drawListV(messageY + 5, messageLines, 1);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(GameCore.images[10], 24, messageY - 8, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets currentAction directly instead of calling runAction, so no score save or minimap change
     * happens on return.
     */
    private static void restoreScene()
    {
        // Goes back to the screen saved by showMessage.
        currentAction = savedScene;
        messageLines = null;
        System.gc();
    }

    /**
     * The box closes by itself after 3 seconds.
     */
    private static void waitMessage()
    {
        // Ticks on this screen also sleep 100 ms, slowing the loop while a message is shown.
        if (System.currentTimeMillis() - messageShownTime > 3000L)
        {
            restoreScene();
            return;
        }
        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Only code 15 closes the box, and only after it has been open a second; every other key is
     * eaten.
     */
    private static void dismissMessage()
    {
        keyQueueSize = 0;
        // Pending keys were already cleared above, so an early press is lost, not delayed.
        if (System.currentTimeMillis() - messageShownTime < 1000L)
            return;
        // Code 15 is the back key in every handler.
        if (actionCode != 15)
            return;
        restoreScene();
    }

    private static void showMessageId(int id)
    {
        showMessage(GameCore.localStrings[id]);
    }

    /**
     * Can be called while processEvents is running; clearing keyQueueSize drops the rest of that
     * batch of keys.
     */
    static void showMessage(String text)
    {
        // Any pending key would otherwise go to the message screen at once.
        keyQueueSize = 0;
        savedScene = currentAction;
        currentAction = 9;
        messageLines = GameCore.wrapText(text, 122);
        // The box is centred: 3 lines give (208 - (39 + 20)) / 2 = 74.
        messageY = (SCREEN_HEIGHT - (messageLines.size() * 0x0d + 20)) / 2;
        messageShownTime = System.currentTimeMillis();
    }

    /**
     * One collapsed message: a 117x9 bar with the text in the small font.
     */
    private static void drawListItem(int index, int x, int y)
    {
        graphics.setColor(80, 80, 80);
        graphics.fillRoundRect(x, y, 117, 9, 3, 3);
        graphics.setColor(0x0000, 0x00c8, 0x0000);
        graphics.drawRoundRect(x, y, 117, 9, 3, 3);
        drawTextAt(x + 2, y + 2, (String) eventMessages.elementAt(index), 1);
    }

    /**
     * Returns the height drawn so the list can move its next item down by that much.
     */
    private static int drawExpandedItem(int index, int x, int y)
    {
        Vector lines = GameCore.wrapText((String) eventMessages.elementAt(index), 107);
        // 15 pixels per wrapped line plus 5; two lines give 35.
        int height = lines.size() * 0x0f + 5;
        graphics.setColor(128, 128, 128);
        graphics.fillRoundRect(x, y, 117, height, 5, 5);
        graphics.setColor(0, 200, 0);
        graphics.drawRoundRect(x, y, 117, height, 5, 5);
        drawListAt(x, y + 3, lines, 0);
        return height;
    }

    /**
     * Builds "........ 1.first 2.second", numbering from 1 in list order, for the ticker.
     */
    private static void rebuildMessageText()
    {
        tickerText = "";
        if (eventMessages.size() > 0)
            for (int i = 0; i < eventMessages.size(); i++)
            {
                // The dots are added once, before the first message.
                if (i == 0)
                    tickerText = tickerText + "........";
                // Numbers start at 1.
                tickerText = tickerText + " " + (i + 1) + "." + (String) eventMessages.elementAt(i);
            }
    }

    /**
     * Removes from both vectors at the same index and rebuilds the ticker.
     */
    private static void removeMessage(int index)
    {
        eventMessages.removeElementAt(index);
        messagePlaces.removeElementAt(index);
        rebuildMessageText();
    }

    /**
     * packedCell is the cell the message list centres on when this message is confirmed.
     */
    static void addMessage(String text, int packedCell)
    {
        eventMessages.addElement(text);
        messagePlaces.addElement(new Integer(packedCell));
        expiryTicks = 10 * 120;
        // The list keeps at most 10 entries by dropping the oldest. eventMessages and messagePlaces
        // must stay index-aligned, so both are trimmed together.
        if (eventMessages.size() > 10)
        {
            eventMessages.removeElementAt(0);
            messagePlaces.removeElementAt(0);
        }
        rebuildMessageText();
    }

    /**
     * Every 1200 play ticks the oldest message is dropped; the countdown restarts only if messages
     * remain.
     */
    private static void updateMessageTimer()
    {
        if (flashTimer > 0)
            flashTimer--;
        // The countdown stays at 0 once it ends with an empty list, until addMessage restarts it.
        if (expiryTicks > 0)
        {
            expiryTicks--;
            if (expiryTicks == 0)
            {
                if (eventMessages.size() > 0)
                    removeMessage(0);
                // Restarts only while messages remain.
                if (eventMessages.size() > 0)
                    expiryTicks = 10 * 120;
            }
        }
    }

    /**
     * Presses and double presses both count, so fast double taps still move through the list.
     */
    private static void handleListKeys()
    {
        // Releases and repeats are ignored.
        if (keyState != 0x8000 && keyState != 0x2000)
            return;
        switch (actionCode)
        {
        case Canvas.DOWN:
        case Canvas.RIGHT:
            expandedMessage++;
            // This assumes eventMessages is not empty, because a size of 0 makes % throw
            // ArithmeticException. From -1 (nothing expanded) it moves to item 0.
            expandedMessage %= eventMessages.size();
            return;

        // Adding the size before the modulo keeps the index from going negative.
        case Canvas.UP:
        case Canvas.LEFT:
            expandedMessage--;
            expandedMessage += eventMessages.size();
            expandedMessage %= eventMessages.size();
            return;

        case Canvas.FIRE:
        case 14:
            // the stored value packs the row in the high byte and the column in the low byte; with
            // nothing chosen (-1) there is no cell
            int encoded = expandedMessage == -1 ? 0 : ((Integer) messagePlaces.elementAt(expandedMessage)).intValue();
            byte gridRow = (byte) (encoded >> 8);
            byte gridCol = (byte) (encoded ^ (encoded >> 8) << 8);
            // Below 50 the list is still sliding in, so confirm snaps it to the settled state
            // (100). Above 50 it jumps to the chosen cell, if any, and leaves. At exactly 50 it only
            // centres the view and starts the slide-out.
            if (listAnim < 50)
            {
                listAnim = 100;
                return;
            }
            if (listAnim > 50)
            {
                if (expandedMessage != -1)
                    centerView(((gridRow + gridCol) << 5), ((gridRow - gridCol) << 4));
                runAction(3);
                return;
            }
            if (expandedMessage != -1)
            {
                centerView(((gridRow + gridCol) << 5), ((gridRow - gridCol) << 4));
                listAnim = 50;
                expandedMessage = -1;
            }
            return;

        case 15:
            listAnim = 50;
            expandedMessage = -1;
            return;
        }
        // Pound also closes the list by starting the slide-out.
        if (keyCode == Canvas.KEY_POUND)
        {
            listAnim = 50;
            expandedMessage = -1;
        }
    }

    /**
     * Settled (100) does not move. Slide-in ticks from 0 and jumps to settled on reaching 50;
     * slide-out ticks from 50 and returns to play on reaching 100.
     */
    private static void updateListAnim()
    {
        if (listAnim == 100)
            return;
        // One step per tick.
        listAnim++;
        // The end of the slide-in.
        if (listAnim == 50)
        {
            listAnim = 100;
            return;
        }
        // The end of the slide-out.
        if (listAnim == 100)
        {
            runAction(3);
            return;
        }
    }

    /**
     * Returns the characters from begin to end as if text repeated forever: "ABCDE" from 3 to 7
     * gives "DE" + "AB".
     */
    private static String cyclicSubstring(String text, int begin, int end)
    {
        int len = text.length();
        if (end < len)
            return text.substring(begin, end);
        // The recursion handles an end that wraps more than once when the text is short.
        return text.substring(begin, len) + cyclicSubstring(text, 0, end - len);
    }

    /**
     * Flash text wins over the ticker; with no messages a fixed string is centred instead.
     */
    private static void drawScrollText()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 196, SCREEN_WIDTH, 12);
        // The flash text is centred in the small font.
        if (flashTimer > 0)
            drawAligned(88, 197, flashText, 1, 1);
        else
        {
            int length = tickerText.length();
            if (length > 0)
            {
                // The starting character moves by one every two frames and wraps around the text.
                int start = (frameCounter >> 1) % length;
                // 35 small characters fill 175 of the 176 pixels.
                drawAligned(0, 197, cyclicSubstring(tickerText, start, start + 35), 0, 1);
            }
            else
                drawAligned(88, 197, "YERS", 1, 1);
        }
    }

    /**
     * Title bar, then one row per message; the expanded message takes its wrapped height and the
     * others 12 pixels each.
     */
    private static void drawMessageList()
    {
        int listY = 45;
        clearScreen();
        drawTiledBackground(0, 0);
        graphics.setColor(0x4000);
        graphics.fillRect(2, 2, 172, 41);
        graphics.setColor(0x8000);
        graphics.drawRect(2, 2, 172, 41);
        drawAligned(88, 20, GameCore.localStrings[45], 1, 0);
        int animBase;
        int animVal;
        int count;
        // Slide-in: items move right from x -115 to x 2, each later item a little behind.
        if (listAnim >= 0 && listAnim < 50)
        {
            animBase = -115;
            animVal = 117;
            // At listAnim 10 the first item is at -115 + 40 * 176 / 150 = -69 and the second, 11
            // pixels behind, at -80.
            count = listAnim * 4;
            for (int i = 0; i < eventMessages.size(); i++)
                if (expandedMessage == i)
                    listY += drawExpandedItem(i, animBase + Math.min(animVal, count * 176 / 150 - i * 2 * 58 / 10), listY);
                else
                {
                    // The offset is capped at 117, so each item stops at x 2.
                    drawListItem(i, animBase + Math.min(animVal, count * 176 / 150 - i * 2 * 58 / 10), listY);
                    listY += 12;
                }
        }
        // Slide-out: items move left from x 2, again staggered, and never move right of 2.
        if (listAnim >= 50 && listAnim < 100)
        {
            animBase = 2;
            animVal = 119;
            count = listAnim - 50;
            count *= 4;
            for (int i = 0; i < eventMessages.size(); i++)
                if (expandedMessage == i)
                    listY += drawExpandedItem(i, animBase - Math.max(Math.min(animVal, count * 176 / 150 - i * 2 * 58 / 10), 0), listY);
                else
                {
                    // At listAnim 60 the first item is at 2 - 46 = -44.
                    drawListItem(i, animBase - Math.max(Math.min(animVal, count * 176 / 150 - i * 2 * 58 / 10), 0), listY);
                    listY += 12;
                }
        }
        // Settled: every item sits at x 2.
        if (listAnim == 100)
            for (int i = 0; i < eventMessages.size(); i++)
                if (expandedMessage == i)
                    listY += drawExpandedItem(i, 2, listY) + 2;
                else
                {
                    drawListItem(i, 2, listY);
                    listY += 12;
                }
    }


    /**
     * Puts both sides back to starting counts, stats and research, clears every slot, group and
     * selection, and empties the message list. Gold becomes 0 here; starting gold is added later.
     */
    static void resetGameState() {
        timeLeft = -1;
        for(int i = 0; i < 2; i++) {
            // Both sides start with a supplyCap limit of 5.
            supplyCap[i] = 5;
            unitCount[i] = buildingCount[i] = supplyUsed[i] = 0;
            for(int j = 0; j < 8; j++) {
                killsByType[i][j] = countByType[i][j] = completedByType[i][j] = 0;
            }
            sideScores[i] = 0;
            unitsBuilt[i] = unitsKilled[i] = buildingsBuilt[i] = buildingsDestroyed[i] = goldMined[i] = 0;
            // Damage, armor, speed, shot speed and range are set per type for each side;
            // applyUpgrade raises them later.
            attackDamage[0][i] = 4;
            attackDamage[1][i] = 32;
            attackDamage[2][i] = 64;
            attackDamage[6][i] = 96;
            armor[0][i] = 1;
            armor[1][i] = armor[3][i] = armor[4][i] = armor[5][i] = armor[7][i] = 2;
            armor[2][i] = 8;
            armor[6][i] = 4;
            moveSpeed[0][i] = moveSpeed[1][i] = 8;
            moveSpeed[2][i] = 5;
            shotSpeed[0][i] = shotSpeed[1][i] = shotSpeed[6][i] = 16;
            shotSpeed[2][i] = 12;
            // Sight is in world pixels; fog uses it divided by 32 as a radius in cells, so 128 is
            // 4 cells.
            sightRanges[0][i] = 128;
            sightRanges[2][i] = sightRanges[3][i] = sightRanges[4][i] = sightRanges[5][i] = 144;
            sightRanges[1][i] = sightRanges[6][i] = 160;
            sightRanges[7][i] = 100;
            attackRanges[0][i] = 16;
            attackRanges[1][i] = 128;
            attackRanges[2][i] = 150;
            attackRanges[6][i] = 144;
            for(int j = 0; j < 8; j++) {
                researchLevels[j][i] = 0;
            }
            researchingMask[i] = 0;
            gold[i] = 0;
        }
        selectedUnitCount = 0;
        selectedBuilding = selectedEnemyUnit = (selectedEnemyBuilding = -1);
        // Slot clears come before the selection clear, which reads selection indices only.
        clearUnitSlots();
        clearStructureSlots();
        clearAllGroups();
        clearSelection();
        // Fresh vectors, so messages from an earlier game disappear.
        eventMessages = new Vector();
        messagePlaces = new Vector();        
        tickerText = "";
        flashText = null;
    }
    /**
     * Order matters: state is reset before the map exists, the map before units can be placed on
     * it, and the AI loop starts before the starting units appear.
     */
    private static void startNewGame() {
        GameCore.clearScriptEvents();
        // Slots and counts must be empty before createRandomMap and placeInitialUnits fill them.
        resetGameState();
        // Sets mapSize and cellStates, which placeInitialUnits and the sight methods need.
        createRandomMap();
        GameCore.resetMap(1);
        // Restarts the AI thread for the new game.
        startAiLoop();
        // Uses the same Random that generateMap reseeded, so starting places depend on the map
        // seed.
        placeInitialUnits();
        campaignMode = false;
        // A classic game has no script events.
        GameCore.scriptEvents = null;
    }

    /**
     * Gives both sides their starting gold and places each side's first unit at a random spot
     * in one of the eight outer sectors of a 3x3 split of the map; the second side's sector lies
     * two to five steps around from the first.
     */
    private static void placeInitialUnits() {
        gold[0] = 2200;
        gold[1] = 2200;
        final int[] places = new int[2];
        places[0] = Math.abs(random.nextInt()) % 8;
        // Adding 2 to 5 steps around the ring of eight keeps the second side out of the first's
        // sector and its two neighbours.
        places[1] = (places[0] + Math.abs(random.nextInt()) % 4 + 2) % 8;
        final int[] bases = new int[]{0, 0}, rowBases = new int[]{0, 0};

        final int[] off1 = new int[]{Math.abs(random.nextInt()) % (mapSize / 3),
                Math.abs(random.nextInt()) % (mapSize / 3)};
        final int[] off2 = new int[]{Math.abs(random.nextInt()) % (mapSize / 3),
                Math.abs(random.nextInt()) % (mapSize / 3)};
        final int[] place_x = new int[]{0, 0}, place_y = new int[]{0, 0};
        // Sectors 0 to 7 walk the outer ring of the 3x3 split: this table gives the column third,
        // and reading it two steps further on gives the row third. Sector 0 is (0, 0), 2 is (0,
        // 2), 4 is (2, 2) and 6 is (2, 0); the centre is never used.
        final int[] slots = new int[]{0, 0, 0, 1, 2, 2, 2, 1};
        for (int i = 0; i < 2; i++) {
            // With mapSize 40 each third is 13 cells, and the random offsets are 0 to 12.
            bases[i] = slots[places[i]] * (mapSize / 3);
            rowBases[i] = slots[(places[i] + 2) % 8] * (mapSize / 3);
            place_x[i] = bases[i] + off1[i];
            place_y[i] = rowBases[i] + off2[i];
        }
        // Cell to world: ((x + y) << 5, (x - y) << 4), so cell (10, 4) becomes world (448, 96).
        final int slotA = placeUnit(0, 0, place_x[0] + place_y[0] << 5, place_x[0] - place_y[0] << 4, true);
        // Row 3 and flag bit 0 are set on both starting units.
        unitInfo[0][3][slotA] = 127;
        // Flag bit 0 makes the unit drawable, selectable and targetable.
        unitData[0][11][slotA] |= 1;
        // The player's starting unit is selected and the view centred on it.
        selectUnit(slotA, 0);
        centerView(place_x[0] + place_y[0] << 5, place_x[0] - place_y[0] << 4);
        // The second side's unit is placed last and not selected.
        final int slotB = placeUnit(0, 1, place_x[1] + place_y[1] << 5, place_x[1] - place_y[1] << 4, true);
        unitInfo[1][3][slotB] = 127;
        unitData[1][11][slotB] |= 1;
    }
    private static int checkSpawn(final int unitType, final int owner) {
        // Codes: -1 too little gold, -2 the 50-slot cap for units (types below 3) or structures is
        // reached, -3 supplyUsed plus the type's supplyCosts would pass supplyCap.
        if(buildCosts[unitType] > gold[owner])
            return -1;
        if(unitType < 3) {
            if(unitCount[owner] >= 50) return -2;
            if(supplyUsed[owner] + supplyCosts[unitType] > supplyCap[owner]) return -3;
        }
        else if(buildingCount[owner] >= 50) return -2;
        return 0;
    }
    /**
     * Fills a free slot with defaults for kind and returns it, or -1. Units (kind below 3) and
     * structures use separate slot tables and counts.
     */
    private static int addUnit(final int kind, final int owner) {
        // sideScores and the unit or structure count rise before the slot search, so they change even
        // when -1 comes back.
        sideScores[owner] += maxHitPoints[kind];
        int unitIndex;
        // Units and structures keep separate tables and counts.
        if(kind < 3) {
            unitCount[owner]++;
            unitIndex = findFreeUnitSlot(owner);
            if(unitIndex != -1) {
                unitInfo[owner][0][unitIndex] = (byte)kind;
                // Position starts at 0,0; placeUnit writes the real position after this returns.
                unitData[owner][0][unitIndex] = unitData[owner][1][unitIndex] = 0;
                unitInfo[owner][2][unitIndex] = 0;
                unitData[owner][2][unitIndex] = maxHitPoints[kind];
                // Row 3 starts at -1; placeInitialUnits sets the starting units' row 3 to 127.
                unitInfo[owner][3][unitIndex] = -1;
                unitInfo[owner][10][unitIndex] = 0;
                // Kind 0 starts with order 0 and the other unit kinds with order 1, standing and
                // current alike.
                if(kind == 0) {
                    unitInfo[owner][4][unitIndex] = 
                            unitInfo[owner][5][unitIndex] = 0;
                }
                else {
                    unitInfo[owner][4][unitIndex] =
                            unitInfo[owner][5][unitIndex] = 1;
                }
                // No target, and every target point unset.
                unitInfo[owner][6][unitIndex] = -1;
                unitData[owner][3][unitIndex] = unitData[owner][4][unitIndex] = unitData[owner][5][unitIndex] = unitData[owner][6][unitIndex] = -1;
                unitInfo[owner][7][unitIndex] = (byte)owner;
                // Row 8 holding the slot's own index marks the slot as in use; -1 marks it free.
                unitInfo[owner][8][unitIndex] = (byte)unitIndex;
                unitData[owner][11][unitIndex] = 0;
                unitData[owner][7][unitIndex] = -1;
                unitData[owner][8][unitIndex] = -1;
                // Supply and the per-type count change only when a slot was found.
                supplyUsed[owner] += supplyCosts[kind];
                countByType[owner][kind]++;
                unitsBuilt[owner]++;
            }
        }
        else {
            // Structures start at 0 build progress, idle, with full hit points.
            buildingCount[owner]++;
            unitIndex = findFreeStructureSlot(owner);
            if(unitIndex != -1) {
                buildingInfo[owner][0][unitIndex] = (byte)kind;
                buildingData[owner][0][unitIndex] = 0;
                buildingData[owner][1][unitIndex] = 0;
                buildingInfo[owner][2][unitIndex] = 0;
                buildingData[owner][2][unitIndex] = maxHitPoints[kind];
                buildingInfo[owner][3][unitIndex] = -1;
                buildingData[owner][3][unitIndex] = 0;
                buildingInfo[owner][4][unitIndex] = 0;
                buildingInfo[owner][5][unitIndex] = -1;
                buildingInfo[owner][6][unitIndex] = (byte)owner;
                // Marks the structure slot in use.
                buildingInfo[owner][8][unitIndex] = (byte)unitIndex;
                buildingData[owner][3][unitIndex] = (short)(byte)(0 + buildingData[owner][3][unitIndex] % 256);
                countByType[owner][kind]++;
                buildingsBuilt[owner]++;
            }
        }
        // -1 when every slot was taken.
        return unitIndex;
    }
    
    /**
     * side 0 gets an on-screen reason when checkSpawn refuses; side 1 fails silently. Gold is paid
     * before the slot search in addUnit.
     */
    private static int trySpawnUnit(final int kind, final int player) {
        final int error = checkSpawn(kind, player);
        // only the human side gets told why a purchase failed
        if(player == 0) {
            if(error == -1) {
                showMessageId(24);
                return -1;
            }
            if(error == -2) {
                showMessageId(kind < 3 ? 25 : 26);
                return -1;
            }
            if(error == -3) {
                // supplyCap never goes past 50, so at 50 a different message is shown than when it
                // can still be raised.
                showMessageId(supplyCap[player] == 50 ? 27 : 28);
                return -1;
            }
        }
        // Any refusal returns -1 without paying.
        if(error < 0) return -1;
        // Gold goes before addUnit, so it is spent even when addUnit then finds no free slot.
        gold[player] -= buildCosts[kind];
        return addUnit(kind, player);
    }
  
    /**
     * With free set, gold and the checkSpawn limits are skipped and the placement is counted in
     * completedByType. Returns the slot index, or -1 when no slot is free.
     */
    static int placeUnit(final int unitType, final int owner, final int x, final int y, final boolean free) {
        // free picks addUnit directly; otherwise trySpawnUnit checks the limits and takes the
        // gold.
        int slot = 0;
        if(!free) {
            slot = trySpawnUnit(unitType, owner);
        }
        else slot = addUnit(unitType, owner);
        // Nothing more happens when no slot was found.
        if(slot == -1) return slot;
        if(free) {
            // Only free placements are counted here.
            completedByType[owner][unitType]++;
        }
        // A unit gets its position, then its sight, its block influence and a first separation
        // push.
        if(unitType < 3) {
            unitData[owner][0][slot] = (short)x;
            unitData[owner][1][slot] = (short)y;
            applyUnitSight(slot, owner);
            // Influence uses 8-cell blocks, passing the second cell coordinate's block first.
            GameCore.addUnitInfluence(slot, owner, (x >> 5) - (y >> 4) >> 1 >> 3, (x >> 5) + (y >> 4) >> 1 >> 3);
            // Pushes apart any units already standing where it appears.
            applySeparation(slot, owner);
            return slot;
        }
        // A structure gets its position and sight before its footprint is marked.
        buildingData[owner][0][slot] = (short)x;
        buildingData[owner][1][slot] = (short)y;
        applyBuildingSight(slot, owner);
        // Only a free type 7 structure raises supplyCap, by 3 up to 50; removeStructure lowers it by
        // 3 down to 0.
        if(unitType == 7 && free) supplyCap[owner] = (byte)Math.min((int)supplyCap[owner] + 3, 50);
        // Footprint side length in cells for this type.
        final byte size = footprintSizes[unitType];
        // map tile of the footprint's corner, from the isometric position
        final int mx = (x - (size << 5) >> 5) + (y >> 4) >> 1;
        final int my = (x - (size << 5) >> 5) - (y >> 4) >> 1;
        // Marks each footprint cell inside the map with bit 2, which isFreeTile and canPlace then
        // reject.
        for(int i = 0; i < size; i++) {
            for(int j = 0; j < size; j++) {
                if(inBounds(mx + i, my + j))
                    cellStates[mx+ i][my + j] |= 4;
            }
        }
        // Same corner cell as the footprint, in 8-cell blocks; the last argument adds influence,
        // and removeStructure passes -1 to take it away.
        GameCore.addStructureInfluence(slot, owner, (x - (size << 5) >> 5) - (y >> 4) >> 1 >> 3, (x - (size << 5) >> 5) + (y >> 4) >> 1 >> 3, 1);
        return slot;
    }
    /**
     * The first slot whose row 8 is -1, or -1 when all 50 are used.
     */
    private static int findFreeUnitSlot(final int owner)
    {
        for(int i = 0; i < 50; i++) {
            if(unitInfo[owner][8][i] == -1)
                return i;
        }
        return -1;
    }
    /**
     * The structure counterpart of findFreeUnitSlot.
     */
    private static int findFreeStructureSlot(final int owner)
    {
        for(int i = 0; i < 50; i++) {
            if(buildingInfo[owner][8][i] == -1)
                return i;
        }
        return -1;
    }
    /**
     * Undoes placeUnit for a unit: references, groups, sight and selection first, then the slot is
     * freed and counts lowered. Type and position are read after freeing; the slot's data is still
     * there.
     */
    static void removeUnit(final int idx, final int owner) {
        // Other units aimed at this slot are retargeted before the slot is freed.
        unlinkUnitTargets(idx, owner);
        removeFromGroups(idx, owner);
        // Removes its sight circle so the fog counts stay balanced; this does nothing for side 1.
        clearUnitSight(idx, owner);
        // Side 0 drops it from the selection; side 1 only clears the enemy selection if it points
        // here.
        if(owner == 0)
            removeFromSelection(idx);
        else if(selectedEnemyUnit == idx) selectedEnemyUnit = -1;
        // Freed here; addUnit may reuse the slot later.
        unitInfo[owner][8][idx] = -1;
        unitCount[owner]--;
        final byte unitType = unitInfo[owner][0][idx];
        final int x = unitData[owner][0][idx];
        final int y = unitData[owner][1][idx];
        // Returns the unit's supply.
        supplyUsed[owner] -= supplyCosts[unitType];
        // Must use the same block as the last addUnitInfluence for this unit.
        GameCore.removeUnitInfluence(idx, owner, (x >> 5) - (y >> 4) >> 1 >> 3, (x >> 5) + (y >> 4) >> 1 >> 3);
        countByType[owner][unitType]--;
    }
    /**
     * Undoes placeUnit for a structure: retargets attackers, clears selection and sight, returns
     * supply, removes a unit it is producing, frees the footprint and influence, then the slot.
     */
    static void removeStructure(final int idx, final int owner) {
        byte type;
        // Retargets units aimed at this structure.
        unlinkStructureTargets(idx, owner);
        if(owner == 0) {
            if(selectedBuilding == idx) selectedBuilding = -1;
        }
        else if(selectedEnemyBuilding == idx) selectedEnemyBuilding = -1;
        clearBuildingSight(idx, owner);
        // Type 7 returns the 3 supply it granted, never going below 0.
        if((type = buildingInfo[owner][0][idx]) == 7) {
            supplyCap[owner] = (byte)Math.max(supplyCap[owner] - 3, 0);
        }
        // A structure still producing also removes its half-made unit, the slot held in row 9.
        if(buildingInfo[owner][4][idx] == 1) removeUnit(buildingInfo[owner][9][idx], owner);
        int x = buildingData[owner][0][idx];
        int y = buildingData[owner][1][idx];
        byte size = footprintSizes[type];
        int mx = (x - (size << 5) >> 5) + (y >> 4) >> 1;
        int my = (x - (size << 5) >> 5) - (y >> 4) >> 1;
        for(int i = 0; i < size; i++) {
            for(int j = 0; j < size; j++) {
                // Clears the footprint bit so the cells can be built on again.
                cellStates[mx + i][my + j] &= (byte)~4;
            }
        }
        // Same corner block as placeUnit, with -1 to remove the influence.
        GameCore.addStructureInfluence(idx, owner, (x - (size << 5) >> 5) - (y >> 4) >> 1 >> 3, (x - (size << 5) >> 5) + (y >> 4) >> 1 >> 3, -1);
        buildingInfo[owner][8][idx] = -1;
        buildingCount[owner]--;
        countByType[owner][type]--;
        // A structure that was researching clears that item's bit, so the item can be started
        // again.
        if(buildingInfo[owner][4][idx] == 2) researchingMask[owner] ^= 1 << buildingInfo[owner][9][idx];
    }

    /**
     * Returns a type 0 unit's flag claim: order 7 holds a claim on the cell at rows 3 and 4; order
     * 2 with standing order 7 holds one on the cell at rows 5 and 6.
     */
    static void releaseHarvestCell(int slot, int side) {
        if(unitInfo[side][0][slot] != 0)
            return;
        // Only this unit's own claim goes back.
        if(unitInfo[side][5][slot] == 7)
            unflag((byte)((unitData[side][3][slot] >> 5) + (unitData[side][4][slot] >> 4) >> 1), (byte)((unitData[side][3][slot] >> 5) - (unitData[side][4][slot] >> 4) >> 1));
        // The standing order tells the route back apart from a plain move.
        if(unitInfo[side][5][slot] == 2
                && unitInfo[side][4][slot] == 7)
            unflag((byte)((unitData[side][5][slot] >> 5) + (unitData[side][6][slot] >> 4) >> 1), (byte)((unitData[side][5][slot] >> 5) - (unitData[side][6][slot] >> 4) >> 1));
    }
    /**
     * Marks all 50 unit slots of both sides free.
     */
    static void clearUnitSlots() {
        for(int i = 0; i < 2; i++) {
            for(int j = 0; j < 50; j++)
                unitInfo[i][8][j] = -1;
        }
    }
    static void clearStructureSlots() {
        for(int i = 0; i < 2; i++) {
            for(int j = 0; j < 50; j++)
                buildingInfo[i][8][j] = -1;
        }
    }
    static boolean isTeamDefeated(int side) {
        // While campaignMode and noElimination are both set no side can lose; otherwise a side is defeated
        // with no units and no structures left.
        if(campaignMode && noElimination) {
            return false;
        }
        // No units and no structures left means the side has lost.
        if(buildingCount[side] == 0 && unitCount[side] == 0)
            return true;
        return false;
    }
    /**
     * Sets every entry of one group to -1.
     */
    private static void clearGroup(final int group, final int team) {
        // Lists outside 0..6 are ignored here; addToGroup does no such check.
        if(group < 0 || group >= 7) return;
        for(int i = 0; i < 12; i++) {
            unitGroups[team][group][i] = -1;
        }
    }
    private static void clearTeamGroups(final int team) {
        for(int idx = 0; idx < 7; idx++)
            clearGroup(idx, team);
    }
    private static void clearAllGroups() {
        clearTeamGroups(0);
        clearTeamGroups(1);
    }
    /**
     * Adds to the first empty entry; when all 12 are taken the unit is silently left out.
     */
    static void addToGroup(final int unitId, final int team, final int group) {
        for(int i = 0; i < 12; i++) {
            if(unitGroups[team][group][i] == -1){
                unitGroups[team][group][i] = (byte)unitId;
                return;
            }
        }
    }
    /**
     * Removes every occurrence, so a unit in several groups leaves all of them.
     */
    private static void removeFromGroups(final int unitId, final int team) {
        for(int idx = 0; idx < 7; idx++) {
            for(int i = 0; i < 12; i++) {
                if(unitGroups[team][idx][i] == unitId)
                    unitGroups[team][idx][i] = -1;
            }
        }
    }
    /**
     * Row 6 stores only a slot number, so which side the target is on comes from the order:
     * attack-unit order 4 aims at the other side, order 11 at the same side.
     */
    private static void unlinkUnitTargets(final int idx, final int team) {
        for(int i = 0; i < 2; i++) {
            for(int j = 0; j < 50; j++) {
                // Only live units whose target is this slot are touched.
                if(unitInfo[i][8][j] != -1 && unitInfo[i][6][j] == idx) {
                    // Row 5 is the current order.
                    switch (unitInfo[i][5][j]) {
                        case 4: {
                            // Order 4 aims at the other side, so same-side units with this target
                            // are skipped.
                            if(i == team) continue;
                            // Clears bit 2, dropping any shot in flight.
                            unitData[i][11][j] |= 4;
                            unitData[i][11][j] ^= 4;
                            switch (unitInfo[i][4][j]) {
                                // Falls back to order 3. Standing order 4 takes the unit's own
                                // position as its point and stays there; standing order 6 keeps
                                // its points; any other standing order becomes current again.
                                case 4: {
                                    unitInfo[i][5][j] = 3;
                                    unitData[i][3][j] = unitData[i][0][j];
                                    unitData[i][4][j] = unitData[i][1][j];
                                }
                                break;
                                // Standing order 6 keeps the points it already had.
                                case 6: unitInfo[i][5][j] = 3; break;
                                default: unitInfo[i][5][j] = unitInfo[i][4][j];
                            }
                            // No shot position remains.
                            unitData[i][7][j] = unitData[i][8][j] = -1;
                        }
                        break;
                        // Order 11 aims at the same side, so only same-side units with this target
                        // go idle.
                        case 11: {
                            // Other-side units are skipped.
                            if(i != team) continue;
                            unitInfo[i][5][j] = 0;
                            unitInfo[i][6][j] = -1;
                        }
                    }
                }
            }
            // Structures whose row 9 is this slot lose their shot-in-flight bit.
            for(int j = 0; j < 50; j++) {
                if(buildingInfo[i][8][j] != -1 && buildingInfo[i][9][j] == idx) {
                    // Clears bit 1.
                    buildingData[i][3][j] |= 2;
                    buildingData[i][3][j] ^= 2;
                }
            }
        }
    }
    /**
     * Same as unlinkUnitTargets for a structure target: order 5 from the other side, orders 9 and
     * 10 from the same side.
     */
    private static void unlinkStructureTargets(final int idx, final int team) {
        for(int i = 0; i < 2; i++) {
            for(int j = 0; j < 50; j++) {
                // Only live units whose target is this slot.
                if(unitInfo[i][8][j] != -1 && unitInfo[i][6][j] == idx) {
                    switch (unitInfo[i][5][j]) {
                    case 5: {
                        if(i == team) continue;
                        unitData[i][11][j] |= 4;
                        unitData[i][11][j] ^= 4;
                        switch (unitInfo[i][4][j]) {
                            case 5: {
                                unitInfo[i][5][j] = 3;
                                unitData[i][3][j] = unitData[i][0][j];
                                unitData[i][4][j] = unitData[i][1][j];
                            }
                            break;
                            case 6: unitInfo[i][5][j] = 3; break;
                            default: unitInfo[i][5][j] = unitInfo[i][4][j];
                        }
                        unitData[i][7][j] = unitData[i][8][j] = -1;
                    }
                    break;
                    // Orders 9 and 10 aim at the same side.
                    case 9: case 10: {
                        if(i != team) continue;
                        unitInfo[i][5][j] = 0;
                        unitInfo[i][6][j] = -1;
                    }
                    }
                }
            }
        }
    }
    /**
     * Draws the sprite facing its direction, plus, for type 0, a link to its target, a blinking
     * marker and the selected hit-point bar.
     */
    private static void drawUnit(int slot, int team, int x, int y) {
        final byte kind = unitInfo[team][0][slot], facing = unitInfo[team][2][slot];
        int target, sx, sy;
        if(kind == 0) {
            // Orders 9 and 10 link to the target structure's position.
            switch(unitInfo[team][5][slot]) {
                case 9: case 10: {
                    target = unitInfo[team][6][slot];
                    sx = buildingData[team][0][target] - cameraX;
                    sy = buildingData[team][1][target] - cameraY;
                    if((sx - x) * (sx - x) + (sy - y) * (sy - y) >> 10 < 1)
                        GameCore.drawLightning(x, y, sx, sy, 2);
                }
            }
            if(unitInfo[team][5][slot] == 11) {
                target = unitInfo[team][6][slot];
                // State 11 targets a unit, so its position comes from unitData instead of
                // buildingData.
                sx = unitData[team][0][target] - cameraX;
                sy = unitData[team][1][target] - cameraY;
                if((sx - x) * (sx - x) + (sy - y) * (sy - y) >> 10 < 1)
                    GameCore.drawLightning(x, y, sx, sy, 2);
            }
        }
        // Facing 0 to 7 picks the frame in the 4x2 sheet.
        drawUnitSprite(team, x, y, kind, facing);
        // Row 10 above 0 shows the blinking 5x5 marker above the unit.
        if(kind == 0 && unitInfo[team][10][slot] > 0) {
            // blinks between two 5x5 frames
            int blinkFrame = frameCounter >> 1 & 1;
            drawImageClipped(graphics, GameCore.images[21], x - 5, y - 14, blinkFrame
                    * 5, 0, 5, 5);
        }
        // halfSize is half the sprite size; type 0 gives 23 >> 1 = 11 and a 22-pixel bar.
        int halfSize = spriteSizes[unitInfo[team][0][slot]] >> 1;
        // Bit 1, the selected bit, shows the hit-point bar.
        if((unitData[team][11][slot] & 2) != 0) {
            graphics.setColor(255, 255, 255);
            // The bar is as wide as the sprite, just below it.
            graphics.drawRect(x - halfSize, y + halfSize, halfSize << 1, 5);
            graphics.setColor(0, 255, 0);
            // 256 of 512 hit points on type 0 fill 22 * 256 / 512 = 11 pixels.
            graphics.fillRect(x - halfSize + 1, y + halfSize + 1,
                    (halfSize << 1) * unitData[team][2][slot] / maxHitPoints[unitInfo[team][0][slot]], 4);
        }
    }
    /**
     * The shot frame comes from row 9.
     */
    private static void drawUnitShot(int slot, int side) {
        final int imgNum = 16;
        final int frame = unitInfo[side][9][slot];
        int height;
        // Frames are squares as wide as the image is high; the frame starts at frame * width and is
        // drawn centred on rows 7 and 8 of unitData.
        int width = height = GameCore.images[imgNum].getHeight();
        drawImagePartAlt(unitData[side][7][slot] - cameraX, unitData[side][8][slot] - cameraY, GameCore.images[imgNum], width, height, frame
                * width, 0, width / 2, height / 2);
    }

    /**
     * The tower's shot frame is row 7 and its position rows 4 and 5, drawn like a unit's shot.
     */
    private static void drawTowerShot(int index, int side) {
        byte frame = buildingInfo[side][7][index];
        int height = GameCore.images[16].getHeight();
        int width = height;
        drawImagePartAlt(buildingData[side][4][index] - cameraX, buildingData[side][5][index] - cameraY, GameCore.images[16], width, height, frame * width, 0, width / 2, height / 2);
    }

    /**
     * Moves one step of speed toward the target along the longer axis, with the other axis moved
     * in proportion. It returns true without moving once inside stopRadius, and keeps facing, fog
     * and influence up to date.
     */
    static boolean moveUnit(int index, int side, int targetX, int targetY, int speed, int stopRadius) {
        int dx = targetX - unitData[side][0][index];
        int dy = targetY - unitData[side][1][index];
        short x = unitData[side][0][index];
        short y = unitData[side][1][index];
        // World to cell is an isometric mapping. Because + and - bind tighter than >>, each line
        // is (x/32 ± y/16) / 2. For x=320, y=64 this gives cell (7, 3), and findHarvestCell inverts
        // it with x = (7+3)<<5 = 320 and y = (7-3)<<4 = 64.
        int oldCellX = (x >> 5) + (y >> 4) >> 1;
        int oldCellY = (x >> 5) - (y >> 4) >> 1;
        int oldBlockY = (x >> 5) - (y >> 4) >> 1 >> 3;
        int oldBlockX = (x >> 5) + (y >> 4) >> 1 >> 3;
        // Sight radius in cells, used to shift the fog circle.
        int range = sightRanges[unitInfo[side][0][index]][side] >> 5;
        // Arrival leaves the unit where it is.
        if (dx * dx + dy * dy < stopRadius * stopRadius) {
            return true;
        }
        // Straight along y: facing 1 going down the screen, 5 going up.
        if (dx == 0) {
            unitData[side][1][index] += dy > 0 ? speed : -speed;
            // Facing 1 is down and 5 is up.
            unitInfo[side][2][index] = dy > 0 ? (byte) 1 : (byte) 5;
            int newCellX = (x >> 5) + (unitData[side][1][index] >> 4) >> 1;
            int newCellY = (x >> 5) - (unitData[side][1][index] >> 4) >> 1;
            if ((newCellX != oldCellX || newCellY != oldCellY) && side == 0) {
                shiftSight(oldCellX, oldCellY, newCellX, newCellY, range);
            }
        } else if (dy == 0) {
            unitData[side][0][index] += dx > 0 ? speed : -speed;
            unitInfo[side][2][index] = dx > 0 ? (byte) 7 : (byte) 3;
            int newCellX = (unitData[side][0][index] >> 5) + (y >> 4) >> 1;
            int newCellY = (unitData[side][0][index] >> 5) - (y >> 4) >> 1;
            if ((newCellX != oldCellX || newCellY != oldCellY) && side == 0) {
                shiftSight(oldCellX, oldCellY, newCellX, newCellY, range);
            }
        } else if (Math.abs(dx) < Math.abs(dy)) {
            // Mostly vertical: for dx 30, dy 40, speed 8 the unit moves 8 in y and 30 * 8 / 40 = 6
            // in x.
            unitData[side][1][index] += dy > 0 ? speed : -speed;
            // x steps in proportion, keeping the sign of dx.
            unitData[side][0][index] += (dx >= 0 ? 1 : -1) * Math.abs(dx * speed / dy);
            int newCellX = (unitData[side][0][index] >> 5) + (unitData[side][1][index] >> 4) >> 1;
            int newCellY = (unitData[side][0][index] >> 5) - (unitData[side][1][index] >> 4) >> 1;
            if ((newCellX != oldCellX || newCellY != oldCellY) && side == 0) {
                shiftSight(oldCellX, oldCellY, newCellX, newCellY, range);
            }
            // Within about 27 degrees of vertical it faces straight; otherwise diagonal 0, 2, 4 or
            // 6 by quadrant, so dx 30, dy 40 faces 0.
            if (Math.abs(dx) << 1 <= Math.abs(dy)) {
                unitInfo[side][2][index] = dy > 0 ? (byte) 1 : (byte) 5;
            } else if (dx > 0 && dy > 0) {
                unitInfo[side][2][index] = 0;
            } else if (dx < 0 && dy > 0) {
                unitInfo[side][2][index] = 2;
            } else if (dx < 0 && dy < 0) {
                unitInfo[side][2][index] = 4;
            } else if (dx > 0 && dy < 0) {
                unitInfo[side][2][index] = 6;
            }
        } else {
            // Mostly horizontal: x moves by speed and y in proportion.
            unitData[side][0][index] += dx > 0 ? speed : -speed;
            unitData[side][1][index] += (dy >= 0 ? 1 : -1) * Math.abs(speed * dy / dx);
            int newCellX = (unitData[side][0][index] >> 5) + (unitData[side][1][index] >> 4) >> 1;
            int newCellY = (unitData[side][0][index] >> 5) - (unitData[side][1][index] >> 4) >> 1;
            if ((newCellX != oldCellX || newCellY != oldCellY) && side == 0) {
                shiftSight(oldCellX, oldCellY, newCellX, newCellY, range);
            }
            // Within about 14 degrees of horizontal it faces 7 (right) or 3 (left).
            if (Math.abs(dy) << 2 <= Math.abs(dx)) {
                unitInfo[side][2][index] = dx > 0 ? (byte) 7 : (byte) 3;
            } else if (dx > 0 && dy > 0) {
                unitInfo[side][2][index] = 0;
            } else if (dx < 0 && dy > 0) {
                unitInfo[side][2][index] = 2;
            } else if (dx < 0 && dy < 0) {
                unitInfo[side][2][index] = 4;
            } else if (dx > 0 && dy < 0) {
                unitInfo[side][2][index] = 6;
            }
        }
        // Influence moves only when the unit crosses into another 8-cell block.
        int newBlockY = (unitData[side][0][index] >> 5) - (unitData[side][1][index] >> 4) >> 1 >> 3;
        int newBlockX = (unitData[side][0][index] >> 5) + (unitData[side][1][index] >> 4) >> 1 >> 3;
        if (newBlockY != oldBlockY || newBlockX != oldBlockX) {
            GameCore.removeUnitInfluence(index, side, oldBlockY, oldBlockX);
            GameCore.addUnitInfluence(index, side, newBlockY, newBlockX);
        }
        // Every step re-pushes overlapping units.
        applySeparation(index, side);
        // false means still travelling.
        return false;
    }

    // Pushes overlapping units apart by accumulating repulsion into rows 9 and 10.
    private static void applySeparation(int index, int side) {
        // The square's half-width is the full sprite size of the unit's type.
        byte radius = spriteSizes[unitInfo[side][0][index]];
        for (int otherSide = 0; otherSide < 2; otherSide++) {
            for (int other = 0; other < 50; other++) {
                // Empty slots, the unit itself and the slot held in its row 6 (on either side) are
                // excluded. The range test below is a square of half-width radius, not a circle.
                if (unitInfo[side][8][index] != -1 && unitInfo[otherSide][8][other] != -1 && (other != index || otherSide != side)
                        && (other != unitInfo[side][6][index] || otherSide != (byte) (1 - side))
                        && (other != unitInfo[side][6][index] || otherSide != side)) {
                    // Offset from the other unit to this one.
                    int dx = unitData[side][0][index] - unitData[otherSide][0][other];
                    int dy = unitData[side][1][index] - unitData[otherSide][1][other];
                    if (Math.abs(dx) <= radius && Math.abs(dy) <= radius) {
                        // The push grows as the two come closer and points away from the other
                        // unit. The ±1 term comes from slot parity and is opposite on x and y, so
                        // two units on the same spot still separate.
                        int pushX = (dx >= 0 ? 1 : -1) * (Math.abs(dx) + 2 * (unitInfo[side][8][index] % 2) - 1) * radius * radius
                                / (dx * dx + dy * dy + 1);
                        int pushY = (dy >= 0 ? 1 : -1) * (Math.abs(dy) + 2 * ((unitInfo[side][8][index] + 1) % 2) - 1) * radius * radius
                                / (dx * dx + dy * dy + 1);
                        // Equal and opposite pushes are added to both units and applied elsewhere.
                        unitData[side][9][index] += pushX;
                        unitData[side][10][index] += pushY;
                        unitData[otherSide][9][other] -= pushX;
                        unitData[otherSide][10][other] -= pushY;
                    }
                }
            }
        }
    }

    // Returns 2 when arrived or overshot, 1 when within nearRadius, 0 otherwise.
    private static int stepShot(int index, int side, int targetX, int targetY, int speed, int arriveRadius, int nearRadius, boolean unitShot) {
        // -1 until a branch chooses a result.
        int result = -1;
        short x;
        short y;
        // A unit keeps its shot in rows 7 and 8 of unitData, a tower in rows 4 and 5
        // of buildingData. Both are shorts, so the compound adds below wrap past 32767.
        if (unitShot) {
            x = unitData[side][7][index];
            y = unitData[side][8][index];
        } else {
            x = buildingData[side][4][index];
            y = buildingData[side][5][index];
        }
        // Distance left before this step.
        int dx = targetX - x;
        int dy = targetY - y;
        // Close enough counts as arrived without moving.
        if (dx * dx + dy * dy < arriveRadius * arriveRadius) {
            return 2;
        }
        // Straight vertical or horizontal steps decide near or far from the distance before the
        // step.
        if (dx == 0) {
            y += dy > 0 ? speed : -speed;
            if (dy * dy < nearRadius * nearRadius) {
                result = 1;
            } else {
                result = 0;
            }
        } else if (dy == 0) {
            x += dx > 0 ? speed : -speed;
            if (dx * dx < nearRadius * nearRadius) {
                result = 1;
            } else {
                result = 0;
            }
        } else if (Math.abs(dx) < Math.abs(dy)) {
            y += dy > 0 ? speed : -speed;
            // Diagonal steps move the shorter axis in proportion, as moveUnit does.
            x += (dx >= 0 ? 1 : -1) * Math.abs(dx * speed / dy);
        } else {
            x += dx > 0 ? speed : -speed;
            y += (dy >= 0 ? 1 : -1) * Math.abs(dy * speed / dx);
        }
        // Writes the new position back to the table it came from.
        if (unitShot) {
            unitData[side][7][index] = x;
            unitData[side][8][index] = y;
        } else {
            buildingData[side][4][index] = x;
            buildingData[side][5][index] = y;
        }
        // A remaining distance whose sign flipped on either axis means the shot stepped past the
        // target, which counts as arrived.
        if (dx * (targetX - x) < 0 || dy * (targetY - y) < 0) {
            result = 2;
        }
        // A straight step or an overshoot already has its result.
        if (result != -1) {
            return result;
        }
        // Diagonal steps use the distance before the step.
        if (dx * dx + dy * dy < nearRadius * nearRadius) {
            return 1;
        }
        return 0;
    }

    /**
     * A unit's shot, kept in rows 7 and 8.
     */
    static int stepUnitShot(int index, int side, int targetX, int targetY, int speed, int arriveRadius, int nearRadius) {
        return stepShot(index, side, targetX, targetY, speed, arriveRadius, nearRadius, true);
    }

    /**
     * A tower's shot, kept in rows 4 and 5 of buildingData.
     */
    static int stepTowerShot(byte index, byte side, short targetX, short targetY, short speed, short arriveRadius, short nearRadius) {
        return stepShot(index, side, targetX, targetY, speed, arriveRadius, nearRadius, false);
    }

    /**
     * Of enemy units in play within the unit's sight range, picks the one with the fewest hit
     * points, preferring other types over type 0; -1 when none.
     */
    static byte findEnemyUnit(byte index, byte side) {
        // Type 0 targets are kept apart and used only when nothing else is in range.
        byte bestOther = -1;
        byte bestBasic = -1;
        short lowestOther = Short.MAX_VALUE;
        short lowestBasic = Short.MAX_VALUE;
        // Distance is compared squared against sight squared, so no square root is needed.
        for (byte other = 0; other < 50; other++) {
            if (unitInfo[(byte) (1 - side)][8][other] > -1 && (unitData[(byte) (1 - side)][11][other] & 1) != 0 && (unitData[(byte) (1 - side)][0][other]
                    - unitData[side][0][index]) * (unitData[(byte) (1 - side)][0][other] - unitData[side][0][index])
                    + (unitData[(byte) (1 - side)][1][other] - unitData[side][1][index]) * (unitData[(byte) (1 - side)][1][other] - unitData[side][1][index])
                    < sightRanges[unitInfo[side][0][index]][side] * sightRanges[unitInfo[side][0][index]][side]) {
                // Non-type-0 units go to the first list.
                if (unitInfo[(byte) (1 - side)][0][other] != 0) {
                    if (unitData[(byte) (1 - side)][2][other] < lowestOther) {
                        bestOther = other;
                        lowestOther = unitData[(byte) (1 - side)][2][other];
                    }
                } else if (unitData[(byte) (1 - side)][2][other] < lowestBasic) {
                    bestBasic = other;
                    lowestBasic = unitData[(byte) (1 - side)][2][other];
                }
            }
        }
        // The weakest non-type-0 target wins when there is one.
        if (bestOther != -1) {
            return bestOther;
        }
        return bestBasic;
    }

    /**
     * This is the same selection measured from the buildingData position and type, with no preference
     * by type.
     */
    static byte findTargetInRange(byte index, byte side) {
        // The weakest enemy unit in play within the structure's sight range, or -1.
        byte best = -1;
        short lowest = Short.MAX_VALUE;
        for (byte other = 0; other < 50; other++) {
            if (unitInfo[(byte) (1 - side)][8][other] > -1 && (unitData[(byte) (1 - side)][11][other] & 1) != 0 && (unitData[(byte) (1 - side)][0][other]
                    - buildingData[side][0][index]) * (unitData[(byte) (1 - side)][0][other] - buildingData[side][0][index])
                    + (unitData[(byte) (1 - side)][1][other] - buildingData[side][1][index]) * (unitData[(byte) (1 - side)][1][other] - buildingData[side][1][index])
                    < sightRanges[buildingInfo[side][0][index]][side] * sightRanges[buildingInfo[side][0][index]][side] && unitData[(byte) (1 - side)][2][other] < lowest) {
                best = other;
                lowest = unitData[(byte) (1 - side)][2][other];
            }
        }
        return best;
    }

    /**
     * The weakest enemy type 6 structure within the unit's sight range, or -1.
     */
    static byte findEnemyTower(byte index, byte side) {
        byte best = -1;
        short lowest = Short.MAX_VALUE;
        for (byte other = 0; other < 50; other++) {
            if (buildingInfo[(byte) (1 - side)][8][other] > -1 && (buildingData[(byte) (1 - side)][0][other] - unitData[side][0][index])
                    * (buildingData[(byte) (1 - side)][0][other] - unitData[side][0][index])
                    + (buildingData[(byte) (1 - side)][1][other] - unitData[side][1][index]) * (buildingData[(byte) (1 - side)][1][other] - unitData[side][1][index])
                    < sightRanges[unitInfo[side][0][index]][side] * sightRanges[unitInfo[side][0][index]][side] && buildingInfo[(byte) (1 - side)][0][other] == 6
                    && buildingData[(byte) (1 - side)][2][other] < lowest) {
                best = other;
                lowest = buildingData[(byte) (1 - side)][2][other];
            }
        }
        return best;
    }

    /**
     * The weakest enemy structure of any type within the unit's sight range, or -1.
     */
    static byte findEnemyBuilding(byte index, byte side) {
        byte best = -1;
        short lowest = Short.MAX_VALUE;
        for (byte other = 0; other < 50; other++) {
            if (buildingInfo[(byte) (1 - side)][8][other] > -1 && (buildingData[(byte) (1 - side)][0][other] - unitData[side][0][index])
                    * (buildingData[(byte) (1 - side)][0][other] - unitData[side][0][index])
                    + (buildingData[(byte) (1 - side)][1][other] - unitData[side][1][index]) * (buildingData[(byte) (1 - side)][1][other] - unitData[side][1][index])
                    < sightRanges[unitInfo[side][0][index]][side] * sightRanges[unitInfo[side][0][index]][side] && buildingData[(byte) (1 - side)][2][other] < lowest) {
                best = other;
                lowest = buildingData[(byte) (1 - side)][2][other];
            }
        }
        return best;
    }

    /**
     * Returns the packed cell to harvest: needs a drop-off, then picks the cell with the lowest
     * cost among cells with terrain 2 or 3 and fewer than 3 flags. If none qualifies it returns
     * the unit's own cell; with no drop-off it returns -1.
     */
    static short findHarvestCell(byte index, byte side) {
        // Starts as the unit's own cell.
        char bestX = (char) ((unitData[side][0][index] >> 5) + (unitData[side][1][index] >> 4) >> 1);
        char bestY = (char) ((unitData[side][0][index] >> 5) - (unitData[side][1][index] >> 4) >> 1);
        long bestCost = Long.MAX_VALUE;
        int structure;
        // Without a drop-off there is nowhere to bring anything, so the search is skipped.
        if ((structure = findNearestDropOff(index, side)) == -1) {
            return -1;
        }
        // Scans every cell of the map.
        for (char cellX = '\0'; cellX < mapSize; cellX++) {
            for (char cellY = '\0'; cellY < mapSize; cellY++) {
                // Cells with 3 flags are skipped.
                if (canFlag(cellX, cellY)) {
                    long distance = ((cellX + cellY << 5) - buildingData[side][0][structure]) * ((cellX + cellY << 5) - buildingData[side][0][structure])
                            + ((cellX - cellY << 4) - buildingData[side][1][structure]) * ((cellX - cellY << 4) - buildingData[side][1][structure]);
                    long cost;
                    if (side == 0) {
                        // Cost is squared distance from the drop-off times (1 + a
                        // GameCore.cellStats value for the cell's 8-cell block); side 0 reads
                        // column 1 and side 1 column 6.
                        cost = distance * (1 + GameCore.cellStats[cellY / 8][cellX / 8][1]);
                    } else {
                        cost = distance * (1 + GameCore.cellStats[cellY / 8][cellX / 8][6]);
                    }
                    // Only terrain 2 or 3 counts.
                    if ((cellStates[cellX][cellY] & 3) > 1 && cost < bestCost) {
                        bestX = cellX;
                        bestY = cellY;
                        bestCost = cost;
                    }
                }
            }
        }
        // Packed with GameCore.packPoint.
        return GameCore.packPoint(bestX, bestY);
    }

    /**
     * The nearest own type 3 structure that is either busy (row 4 not 0) or finished (row 3 at
     * 127), or -1.
     */
    static int findNearestDropOff(int index, int side) {
        byte best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (byte other = 0; other < 50; other++) {
            long distance;
            // Compares squared distances from the unit.
            if (buildingInfo[side][8][other] != -1 && buildingInfo[side][0][other] == 3 && (buildingInfo[side][4][other] != 0 || buildingInfo[side][3][other] >= 127)
                    && (distance = (buildingData[side][0][other] - unitData[side][0][index]) * (buildingData[side][0][other] - unitData[side][0][index])
                    + (buildingData[side][1][other] - unitData[side][1][index]) * (buildingData[side][1][other] - unitData[side][1][index])) < bestDistance) {
                best = other;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Types 3, 4, 5 and 7 draw through GameCore's animated routines; type 6 draws its sprite 12
     * pixels higher. Then, unless hideBars is set, the hit-point bar if selected and the progress
     * bar while building.
     */
    private static void drawBuilding(int index, int side, int x, int y, boolean hideBars) {
        byte type;
        // Type 3 is drawn by drawPartialOrbitBuilding.
        if ((type = buildingInfo[side][0][index]) == 3) {
            GameCore.drawPartialOrbitBuilding(x, y, index, side);
        } else if (type == 5) {
            GameCore.drawArcBuilding(x, y, index, side);
        } else if (type == 4) {
            GameCore.drawRingBuilding(x, y, index, side);
        } else if (type == 7) {
            GameCore.drawSmokeBuilding(x, y, index, side);
        } else {
            // The sprite is raised 12 pixels so its base sits on the position.
            y -= 12;
            drawBuildingSprite(side, x, y, type, buildingInfo[side][2][index]);
        }
        // hideBars skips both bars.
        if (hideBars) {
            return;
        }
        // Bit 0, the selected bit.
        if ((buildingData[side][3][index] & 1) != 0) {
            graphics.setColor(255, 255, 255);
            graphics.drawRect(x - (spriteSizes[buildingInfo[side][0][index]] >> 1), y + (spriteSizes[buildingInfo[side][0][index]] >> 1), spriteSizes[buildingInfo[side][0][index]], 5);
            graphics.setColor(0, 255, 0);
            // Fill width is the type size times row 2 over the type's maxHitPoints entry. For
            // example, size 64 with 1024 of 2048 gives 32.
            graphics.fillRect(x - (spriteSizes[buildingInfo[side][0][index]] >> 1) + 1, y + (spriteSizes[buildingInfo[side][0][index]] >> 1) + 1,
                    spriteSizes[buildingInfo[side][0][index]] * buildingData[side][2][index] / maxHitPoints[buildingInfo[side][0][index]], 4);
        }
        // The blue progress bar shows above the structure while row 3 is under 127, except for
        // activity 3; its fill is size * row 3 >> 7, so 64 * 64 >> 7 = 32 pixels.
        if (buildingInfo[side][3][index] < 127 && buildingInfo[side][4][index] != 3) {
            graphics.setColor(10, 10, 200);
            graphics.drawRect(x - (spriteSizes[buildingInfo[side][0][index]] >> 1), y - (spriteSizes[buildingInfo[side][0][index]] >> 1) - 5, spriteSizes[buildingInfo[side][0][index]], 5);
            graphics.setColor(0, 255, 0);
            graphics.fillRect(x - (spriteSizes[buildingInfo[side][0][index]] >> 1) + 1, y - (spriteSizes[buildingInfo[side][0][index]] >> 1) - 4,
                    spriteSizes[buildingInfo[side][0][index]] * buildingInfo[side][3][index] >> 7, 4);
        }
    }

    /**
     * The first live, drawable unit of side whose box of half its sprite size holds (x, y), in
     * slot order; -1 when none.
     */
    private static int findUnitAtPoint(int x, int y, int side) {
        for (int i = 0; i < 50; ++i) {
            if (unitInfo[side][8][i] == -1 || (unitData[side][11][i] & 1) == 0 || Math.abs(unitData[side][0][i] - x) > spriteSizes[unitInfo[side][0][i]] >> 1 || Math.abs(unitData[side][1][i] - y) > spriteSizes[unitInfo[side][0][i]] >> 1) continue;
            return i;
        }
        return -1;
    }

    /**
     * The first live structure whose box holds the point, or -1.
     */
    private static int findBuildingAtPoint(int x, int y, int side) {
        for (int i = 0; i < 50; ++i) {
            if (buildingInfo[side][8][i] == -1 || Math.abs(buildingData[side][0][i] - x) > spriteSizes[buildingInfo[side][0][i]] >> 1 || Math.abs(buildingData[side][1][i] - y) > spriteSizes[buildingInfo[side][0][i]] >> 1) continue;
            return i;
        }
        return -1;
    }

    /**
     * Gives a unit an order: mode becomes its current and standing order, targetSlot its target,
     * and the two points go to rows 3 to 6. Order 6 and order 7 are handled specially.
     */
    static void commandUnit(int mode, int slot, int side, int targetSlot, int destX, int destY, int originX, int originY) {
        // A unit with order 13 ignores all orders.
        if (unitInfo[side][5][slot] == 13) {
            return;
        }
        // GameCore.isOrderAllowed decides per type.
        if (!GameCore.isOrderAllowed(unitInfo[side][0][slot], mode)) {
            return;
        }
        // Only side 0 clicks, throttled by clickCooldown.
        if (side == 0) {
            playClickSound();
        }
        // Orders to a free slot are ignored after the checks above.
        if (unitInfo[side][8][slot] != -1) {
            // A unit leaving order 7 gives back its flag claim first.
            if (unitInfo[side][5][slot] == 7) {
                unflag((unitData[side][3][slot] >> 5) + (unitData[side][4][slot] >> 4) >> 1, (unitData[side][3][slot] >> 5) - (unitData[side][4][slot] >> 4) >> 1);
            }
            // Order 6 runs as order 3 with standing order 6, moving to the given point with the
            // current position saved in rows 5 and 6.
            if (mode == 6) {
                unitInfo[side][5][slot] = 3;
                unitInfo[side][4][slot] = 6;
                // clear the 4 bit
                unitData[side][11][slot] |= 4;
                unitData[side][11][slot] ^= 4;
                unitInfo[side][6][slot] = (byte) targetSlot;
                unitData[side][3][slot] = (short) destX;
                unitData[side][4][slot] = (short) destY;
                unitData[side][5][slot] = unitData[side][0][slot];
                unitData[side][6][slot] = unitData[side][1][slot];
                return;
            }
            // Every other order becomes both current and standing.
            unitInfo[side][5][slot] = (byte) mode;
            unitInfo[side][4][slot] = (byte) mode;
            // A change of target drops any shot in flight.
            if (unitInfo[side][6][slot] != targetSlot) {
                // clear the 4 bit
                unitData[side][11][slot] |= 4;
                unitData[side][11][slot] ^= 4;
                unitInfo[side][6][slot] = (byte) targetSlot;
            }
            // Destination and origin points.
            unitData[side][3][slot] = (short) destX;
            unitData[side][4][slot] = (short) destY;
            unitData[side][5][slot] = (short) originX;
            unitData[side][6][slot] = (short) originY;
            // Order 7 claims a flag on the cell at the destination; with 3 flags already there the
            // unit goes idle.
            if (mode == 7) {
                int cellX = (destX >> 5) + (destY >> 4) >> 1;
                int cellY = (destX >> 5) - (destY >> 4) >> 1;
                // canFlag guarantees tryFlag below succeeds.
                if (canFlag(cellX, cellY)) {
                    tryFlag(cellX, cellY);
                    return;
                }
                // The cell is full, so the order falls back to idle.
                unitInfo[side][5][slot] = 0;
                unitInfo[side][4][slot] = 0;
            }
        }
    }

    /**
     * Sets a structure's activity (1 producing, 2 research), its parameter in row 9 and its level
     * in row 5.
     */
    static void setBuildingMode(int mode, int slot, int side, int param, int state) {
        buildingInfo[side][4][slot] = (byte) mode;
        buildingInfo[side][9][slot] = (byte) param;
        buildingInfo[side][5][slot] = (byte) state;
        // Resetting row 3 brings back the bar drawBuilding shows while row 3 is below 127.
        buildingInfo[side][3][slot] = 0;
        // Research also sets the item's bit in researchingMask; removeStructure clears it again.
        if (mode == 2) {
            // param must be 0 to 31, since
            // Java uses only the low five bits of a shift count.
            researchingMask[side] |= 1 << param;
        }
    }

    // Applies the bonus of the given upgrade to one side's unit tables.
    static void applyUpgrade(int upgrade, int side) {
        // side picks the column (0 or 1) of the [8][2] tables; the row is the type affected.
        switch (upgrade) {
            // Upgrade 0 adds 2 to type 0's move speed.
            case 0:
                moveSpeed[0][side] += 2;
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                // Sight goes through raiseSightRange so fog circles are cleared before and
                // reapplied after the change, keeping the counts balanced.
                raiseSightRange(0, side);
                raiseSightRange(1, side);
                raiseSightRange(2, side);
                raiseSightRange(6, side);
                return;
            case 4:
                attackRanges[1][side] += 16;
                attackRanges[2][side] += 16;
                attackRanges[6][side] += 16;
                return;
            case 5:
                // 2 << 1 adds 4 damage to types 1, 2 and 6.
                attackDamage[1][side] += 2 << 1;
                attackDamage[2][side] += 2 << 1;
                attackDamage[6][side] += 2 << 1;
                return;
            case 6:
                armor[0][side] += 2;
                armor[1][side] += 2;
                armor[2][side] += 2;
                armor[3][side] += 2;
                armor[4][side] += 2;
                armor[5][side] += 2;
                armor[6][side] += 2;
                armor[7][side] += 2;
                return;
            case 7:
                moveSpeed[1][side] += 0;
                moveSpeed[2][side] += 0;
                return;
            default:
                return;
        }
    }

    /**
     * Clears every kind of selection and the selected flag on each selected unit and structure.
     */
    private static void clearSelection() {
        for (byte b = 0; b < 12; b++) {
            if (selectedUnits[b] != -1) {
                // Setting a bit and then toggling it always clears it. 16 >> 3 is 2, the same
                // selected bit that addToSelection sets with |= 2.
                unitData[0][11][selectedUnits[b]] |= 16 >> 3;
                unitData[0][11][selectedUnits[b]] ^= 16 >> 3;
                selectedUnits[b] = -1;
            }
        }
        // Every unit slot is emptied, so the count goes to 0.
        selectedUnitCount = 0;
        if (selectedBuilding != -1) {
            buildingData[0][3][selectedBuilding] |= 1;
            buildingData[0][3][selectedBuilding] ^= 1;
            selectedBuilding = -1;
        }
        if (selectedEnemyBuilding != -1) {
            buildingData[1][3][selectedEnemyBuilding] |= 1;
            buildingData[1][3][selectedEnemyBuilding] ^= 1;
            selectedEnemyBuilding = -1;
        }
        if (selectedEnemyUnit != -1) {
            unitData[1][11][selectedEnemyUnit] |= 16 >> 3;
            unitData[1][11][selectedEnemyUnit] ^= 16 >> 3;
            selectedEnemyUnit = -1;
        }
        if (selectedCell != -1) {
            selectedCell = -1;
        }
    }

    /**
     * True when anything at all is selected.
     */
    private static boolean hasSelection() {
        if (selectedUnitCount > 0) {
            return true;
        }
        if (selectedBuilding != -1) {
            return true;
        }
        if (selectedEnemyBuilding != -1) {
            return true;
        }
        if (selectedEnemyUnit != -1) {
            return true;
        }
        return selectedCell != -1;
    }

    /**
     * The first empty selection entry, or -1.
     */
    private static int findFreeSelectionSlot() {
        for (byte b = 0; b < 12; b++) {
            if (selectedUnits[b] == -1) {
                return b;
            }
        }
        return -1;
    }

    /**
     * Returns the slot used, or -1 when all 12 slots are taken. The same value can be added twice
     * and then takes two slots. selectedUnitCount must always equal the number of slots that are not -1.
     */
    private static int addToSelection(int unit) {
        // A full selection refuses the unit.
        int entry;
        if ((entry = findFreeSelectionSlot()) == -1) {
            return -1;
        }
        // The slot, the count and the unit's selected bit change together.
        selectedUnits[entry] = (byte) unit;
        selectedUnitCount++;
        unitData[0][11][unit] |= 2;
        return entry;
    }

    /**
     * Clears everything and selects just index; returns its selection slot.
     */
    private static int replaceSelection(int index) {
        clearSelection();
        return addToSelection(index);
    }

    /**
     * Clears every slot holding index and decrements selectedUnitCount once per slot, which keeps the count
     * right when duplicates were added.
     */
    private static void removeFromSelection(int index) {
        // Setting then toggling clears the selected bit.
        unitData[0][11][index] |= 2;
        unitData[0][11][index] ^= 2;
        for (byte b = 0; b < 12; b++) {
            if (selectedUnits[b] == index) {
                selectedUnitCount--;
                selectedUnits[b] = -1;
            }
        }
    }

    /**
     * Selects the side-0 units of one type near the view, up to 12.
     */
    private static void selectVisibleOfType(int unitType) {
        clearSelection();
        for (byte b = 0; b < 50; b++) {
            // Because of &&, addToSelection is called only when the unit's row 8 is at least 0, its
            // type is unitType and it lies within half its spriteSizes entry of the view. The loop stops
            // once the selection is full.
            if (unitInfo[0][8][b] > -1 && unitInfo[0][0][b] == unitType && inViewMargin(unitData[0][0][b], unitData[0][1][b], spriteSizes[unitInfo[0][0][b]] >> 1) && addToSelection(b) == -1) {
                return;
            }
        }
    }

    /**
     * Rewrites group n from the current selection, in slot order.
     */
    static void storeGroup(int group) {
        // clearGroup ignores a group outside 0 to 6 but addToGroup does not check, so group must
        // be in range.
        clearGroup(group, 0);
        for (byte b = 0; b < 12; b++) {
            if (selectedUnits[b] != -1) {
                addToGroup(selectedUnits[b], 0, group);
            }
        }
    }

    /**
     * Loads group n (0 to 6) from unitGroups. Entries of -1 are skipped, and loading stops when
     * the selection is full.
     */
    static void selectGroup(int group) {
        // Starts from an empty selection.
        clearSelection();
        for (byte b = 0; b < 12; b++) {
            // The loop stops once the selection is full.
            if (unitGroups[0][group][b] != -1 && addToSelection(unitGroups[0][group][b]) == -1) {
                return;
            }
        }
    }

    /**
     * clearSelection runs first so that only this building stays selected.
     */
    private static void selectBuilding(int slot, int side) {
        // Clears any other selection.
        clearSelection();
        if (side == 0) {
            selectedBuilding = slot;
        } else {
            selectedEnemyBuilding = slot;
        }
        // Bit 0 marks the structure selected, so its hit-point bar shows.
        buildingData[side][3][slot] |= 1;
    }

    /**
     * Side 0 goes through the selection, so several units can be held at once. Side 1 allows a single
     * unit, kept in selectedEnemyUnit.
     */
    private static void selectUnit(int index, int side) {
        // Side 0 replaces the whole selection with this unit.
        if (side == 0) {
            replaceSelection(index);
            return;
        }
        // An enemy unit is always selected alone.
        clearSelection();
        selectedEnemyUnit = index;
        // 16 >> 3 is 2, the selected bit.
        unitData[side][11][index] |= 16 >> 3;
    }

    /**
     * True when any selected unit is type 0.
     */
    private static boolean hasWorkerSelected() {
        if (selectedUnitCount == 0) {
            return false;
        }
        for (int i = 0; i < 12; i++) {
            if (selectedUnits[i] != -1 && unitInfo[0][0][selectedUnits[i]] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends order n to every selected unit; with an empty selection nothing happens.
     */
    private static void broadcastOrder(int order, int targetSlot, int destX, int destY, int originX, int originY) {
        // Each selected unit gets the order on its own; units that refuse it are skipped by
        // commandUnit.
        for (int i = 0; i < 12; i++) {
            if (selectedUnits[i] != -1) {
                commandUnit(order, selectedUnits[i], 0, targetSlot, destX, destY, originX, originY);
            }
        }
    }

    /**
     * Confirm in play. In placement mode it places buildType. Otherwise own units and structures
     * are checked before the other side's, units before structures; an empty cell gets a move or
     * harvest order, or becomes the selected cell.
     */
    private static void handleCursorPress() {
        // The world point under the cursor.
        short worldX = (short) (cursorScreenX + cameraX);
        short worldY = (short) (cursorScreenY + cameraY);
        // Placement uses the first selection entry as the builder, through order 8.
        if (mode == 5) {
            byte type = (byte) buildType;
            int siteX = (cursorScreenX + cameraX >> 5) + (cursorScreenY + cameraY >> 4) >> 1;
            int siteY = (cursorScreenX + cameraX >> 5) - (cursorScreenY + cameraY >> 4) >> 1;
            byte footprint;
            // Placement is checked on the cell under the cursor, with the footprint size as both
            // width and height.
            if (canPlace(siteX, siteY, footprint = footprintSizes[type], footprint)) {
                // Converts the cell back to a world position, with x moved right by the footprint
                // size in 32-pixel steps.
                commandUnit(8, selectedUnits[0], 0, type,
                        (short) ((((worldX >> 5) + (worldY >> 4) >> 1) + ((worldX >> 5) - (worldY >> 4) >> 1) << 5) + (footprint << 5)),
                        (short) (((worldX >> 5) + (worldY >> 4) >> 1) - ((worldX >> 5) - (worldY >> 4) >> 1) << 4), -1, -1);
            }
            // Placement mode ends whether or not the structure was placed.
            mode = 0;
            return;
        }
        // Side 0 first, so an own unit on top of an enemy wins the pick.
        for (int i = 0; i < 2; i++) {
            int unitSlot;
            // Units are tested before structures.
            if ((unitSlot = findUnitAtPoint(worldX, worldY, i)) > -1) {
                if (i == 0) {
                    // A tap on a unit that is already selected goes to handleCursorDoublePress.
                    if ((unitData[i][11][unitSlot] & 16 >> 3) != 0) {
                        handleCursorDoublePress();
                    } else if (unitData[i][2][unitSlot] < maxHitPoints[unitInfo[i][0][unitSlot]] && hasWorkerSelected()) {
                        broadcastOrder(11, unitSlot, -1, -1, -1, -1);
                    } else {
                        selectUnit(unitSlot, i);
                    }
                } else if (selectedUnitCount > 0) {
                    // An enemy unit tapped with units selected is attacked with order 4.
                    broadcastOrder(4, unitSlot, -1, -1, -1, -1);
                } else {
                    // With nothing selected, the enemy unit is selected alone.
                    clearSelection();
                    selectUnit(unitSlot, 1);
                }
                return;
            }
            int buildingSlot;
            // Structures are tested after units.
            if ((buildingSlot = findBuildingAtPoint(worldX, worldY, i)) > -1) {
                if (i == 0) {
                    // Tapping an already selected own structure opens its panel through the
                    // double-press handler.
                    if ((buildingData[i][3][buildingSlot] & 1) != 0) {
                        handleCursorDoublePress();
                    } else if (buildingInfo[i][3][buildingSlot] < 0x7F && buildingInfo[i][4][buildingSlot] == 0) {
                        // An unfinished idle structure gets order 9 from the selection.
                        broadcastOrder(9, buildingSlot, -1, -1, -1, -1);
                    } else if (buildingData[i][2][buildingSlot] < maxHitPoints[buildingInfo[i][0][buildingSlot]] && hasWorkerSelected()) {
                        // A damaged own structure with a type 0 unit selected gets order 10.
                        broadcastOrder(10, buildingSlot, -1, -1, -1, -1);
                    } else {
                        // Otherwise the structure is selected.
                        selectBuilding(buildingSlot, i);
                    }
                } else if (selectedUnitCount > 0) {
                    // An enemy structure with units selected is attacked with order 5.
                    broadcastOrder(5, buildingSlot, -1, -1, -1, -1);
                } else {
                    clearSelection();
                    selectBuilding(buildingSlot, 1);
                }
                return;
            }
        }
        int cellX;
        int cellY;
        // Only cells inside the map respond.
        if (inBounds(cellX = (worldX >> 5) + (worldY >> 4) >> 1, cellY = (worldX >> 5) - (worldY >> 4) >> 1)) {
            // A cell with a piece value above 0 is a harvest target, order 7.
            if (getPieceCell(cellX, cellY) > 0 && selectedUnitCount > 0) {
                // The world point is sent, so commandUnit claims its cell.
                broadcastOrder(7, -1, worldX, worldY, -1, -1);
                return;
            }
            if (selectedUnitCount > 0) {
                // Otherwise the selection moves there with order 2.
                broadcastOrder(2, -1, worldX, worldY, -1, -1);
            } else {
                clearSelection();
                // With nothing selected the cell itself becomes the selection.
                selectedCell = GameCore.packPoint(cellX, cellY);
            }
        }
    }

    /**
     * Double press. A type 0 unit opens the build menu, another own unit selects all visible units
     * of its type, a finished idle own structure opens its panel, an enemy unit is attacked, and
     * otherwise the selection gets order 3 at the point.
     */
    private static void handleCursorDoublePress() {
        short worldX = (short) (cursorScreenX + cameraX);
        short worldY = (short) (cursorScreenY + cameraY);
        int unitSlot;
        if ((unitSlot = findUnitAtPoint(worldX, worldY, 0)) > -1) {
            // Type 0 opens the build menu.
            if (unitInfo[0][0][unitSlot] == 0) {
                runAction(5);
                return;
            }
            // Other types select all visible units of the same type.
            selectVisibleOfType(unitInfo[0][0][unitSlot]);
            return;
        }
        int buildingSlot;
        if ((buildingSlot = findBuildingAtPoint(worldX, worldY, 0)) > -1) {
            // Unfinished structures open nothing.
            if (buildingInfo[0][3][buildingSlot] < 0x7F) {
                return;
            }
            // Busy structures open nothing.
            if (buildingInfo[0][4][buildingSlot] != 0) {
                return;
            }
            // Panel levels are reset before the panel opens.
            resetTabLevels();
            resetFactoryLevels();
            // Type 3 opens screen 6 (upgrades), 4 screen 7 (lab), 5 screen 8 (factory).
            runAction(6 + buildingInfo[0][0][buildingSlot] - 3);
            return;
        }
        int enemyUnit;
        // An enemy unit under the cursor is attacked.
        if ((enemyUnit = findUnitAtPoint(worldX, worldY, 1)) != -1) {
            broadcastOrder(4, (byte) enemyUnit, worldX, worldY, -1, -1);
            return;
        }
        // Empty ground gets order 3 at the point.
        broadcastOrder(3, -1, worldX, worldY, -1, -1);
    }

    /**
     * One play tick: message expiry, campaign script, orbits, defeat checks, cooldowns, scrolling,
     * then GameCore's unit update. A defeat ends the tick before units move.
     */
    private static void updatePlay() {
        // Messages expire before anything else runs.
        updateMessageTimer();
        // Campaign script events run only in campaign mode.
        if (campaignMode) {
            GameCore.runScriptEvents();
        }
        missionStarting = false;
        GameCore.updateOrbits();
        // Side 0 is checked first, so if both sides fall on the same tick the player loses.
        if (isTeamDefeated(0)) {
            resetCounters();
            runAction(12);
            return;
        }
        // Side 1 defeated means victory; runAction(13) also saves the score.
        if (isTeamDefeated(1)) {
            resetCounters();
            runAction(13);
            return;
        }
        // Each sound cooldown drops by one per tick.
        if (hitCooldown > 0) {
            hitCooldown--;
        }
        if (cooldownAlert > 0) {
            cooldownAlert--;
        }
        if (clickCooldown > 0) {
            clickCooldown--;
        }
        // Summed movement from held keys.
        int dx = 0;
        int dy = 0;
        // heldKeys is read as a bitmask of held directions. Diagonals move both axes, and
        // opposite directions cancel to zero, which also resets the speed.
        if ((heldKeys & 4) != 0) {
            dx += -cursorSpeed;
        }
        if ((heldKeys & 0x20) != 0) {
            dx += cursorSpeed;
        }
        if ((heldKeys & 2) != 0) {
            dy += -cursorSpeed;
        }
        if ((heldKeys & 0x40) != 0) {
            dy += cursorSpeed;
        }
        if ((heldKeys & 8) != 0) {
            dx += -cursorSpeed;
            dy += -cursorSpeed;
        }
        if ((heldKeys & 0x10) != 0) {
            dx += cursorSpeed;
            dy += -cursorSpeed;
        }
        if ((heldKeys & 0x80) != 0) {
            dx += -cursorSpeed;
            dy += cursorSpeed;
        }
        if ((heldKeys & 0x2000) != 0) {
            dx += cursorSpeed;
            dy += cursorSpeed;
        }
        // Scroll speed grows while a direction is held and resets when released.
        if (dx == 0 && dy == 0) {
            cursorSpeed = 8;
        } else {
            // Scrolls, then speeds up by 30% per tick up to 24.
            scrollView(dx, dy);
            // 8 becomes 10, then 13, 16, 20, 26, which is capped at 24.
            cursorSpeed = 13 * cursorSpeed / 10;
            if (cursorSpeed > 24) {
                cursorSpeed = 24;
            }
        }
        // GameCore moves units after input.
        GameCore.updateUnits();
    }

    /**
     * Play keys. Presses: back, confirm, and the pound, star, 0 and 1 keys. Double presses:
     * confirm and the 7 key.
     */
    private static void handlePlayKeys() {
        // Single presses.
        if (keyState == 32768) {
            if (actionCode == 15) {
                // Back first cancels placement, then clears a selection, and only with nothing
                // selected leaves for the menu.
                if (mode == 5) {
                    mode = 0;
                } else if (!hasSelection()) {
                    runAction(2);
                    GameCore.enterMainMenu();
                    frameDelay = 100L;
                } else {
                    clearSelection();
                }
                return;
            }
            if (actionCode == Canvas.FIRE || actionCode == 14) {
                handleCursorPress();
                return;
            }
            // Raw key codes, for keys that have no game action.
            switch (keyCode) {
                case Canvas.KEY_POUND:
                    runAction(4);
                    // Opens the minimap centred on the cursor's cell, 4 pixels per cell; the
                    // column comes from the second cell coordinate and the row from the first.
                    GameCore.setCursor((cursorScreenX + cameraX - 2 * (cursorScreenY + cameraY) >> 6) * 4, (cursorScreenX + cameraX + 2 * (cursorScreenY + cameraY) >> 6) * 4);
                    return;
                case Canvas.KEY_STAR:
                    // Opens the group screen on the last chosen group.
                    runAction(14);
                    GameCore.focusGroup(GameCore.selectedGroup);
                    return;
                case Canvas.KEY_NUM0:
                    // Opens the message list on the newest message; an empty list does nothing.
                    if (eventMessages.size() > 0) {
                        runAction(10);
                        listAnim = 0;
                        // The newest message starts expanded.
                        expandedMessage = eventMessages.size() - 1;
                    }
                    return;
                case Canvas.KEY_NUM1:
                    // The briefing exists only in campaigns.
                    if (campaignMode) {
                        GameCore.openBriefing();
                    }
                    return;
                default:
            }
        } else if (keyState == 8192) {
            // Double presses.
            if (actionCode == Canvas.FIRE || actionCode == 14) {
                handleCursorDoublePress();
                return;
            }
            switch (keyCode) {
                case Canvas.KEY_NUM7:
                    // Order 6 at the world point under the cursor.
                    broadcastOrder(6, -1, (short) (cursorScreenX + cameraX), (short) (cursorScreenY + cameraY), -1, -1);
                    return;
                default:
            }
        }
    }

    /**
     * Reads fields in exactly the order saveState writes them; any change to one must be made in
     * the other. Pieces are read before prepareGame so decodeMap can find piece cells.
     */
    static void loadState(DataInputStream dataInputStream) throws Exception {
        // The first field decides which branch prepareGame takes.
        campaignMode = dataInputStream.readBoolean();
        mapSeed = dataInputStream.readInt();
        GameCore.readIntArray(dataInputStream, GameCore.settingValues, 0, 4);
        GameCore.readFully(dataInputStream, unitCount, 0, 2);
        GameCore.readFully(dataInputStream, buildingCount, 0, 2);
        GameCore.readFully(dataInputStream, supplyUsed, 0, 2);
        GameCore.readFully(dataInputStream, supplyCap, 0, 2);
        GameCore.readIntArray(dataInputStream, gold, 0, 2);
        GameCore.readShortMatrix(dataInputStream, killsByType, 2, 8);
        GameCore.readShortMatrix(dataInputStream, countByType, 2, 8);
        GameCore.readShortMatrix(dataInputStream, completedByType, 2, 8);
        cameraX = dataInputStream.readInt();
        cameraY = dataInputStream.readInt();
        cursorScreenX = dataInputStream.readInt();
        cursorScreenY = dataInputStream.readInt();
        mapSize = dataInputStream.readInt();
        savedDifficulty = dataInputStream.readByte();
        aiLevel = dataInputStream.readInt();
        GameCore.readIntArray(dataInputStream, sideScores, 0, 2);
        GameCore.readIntArray(dataInputStream, goldMined, 0, 2);
        playTime = dataInputStream.readLong();
        timeLeft = dataInputStream.readLong();
        bestScore = dataInputStream.readLong();
        GameCore.readByteCube(dataInputStream, unitGroups, 2, 7, 12);
        GameCore.readShortCube(dataInputStream, buildingData, 2, 6, 50);
        GameCore.readByteCube(dataInputStream, buildingInfo, 2, 10, 50);
        mode = dataInputStream.readInt();
        phaseCount = dataInputStream.readInt();
        GameCore.readIntArray(dataInputStream, unitsBuilt, 0, 2);
        GameCore.readIntArray(dataInputStream, unitsKilled, 0, 2);
        GameCore.readIntArray(dataInputStream, buildingsBuilt, 0, 2);
        GameCore.readIntArray(dataInputStream, buildingsDestroyed, 0, 2);
        GameCore.readByteMatrix(dataInputStream, researchLevels, 8, 2);
        GameCore.readIntArray(dataInputStream, missionsDone, 0, 5);
        GameCore.readIntMatrix(dataInputStream, attackDamage, 8, 2);
        GameCore.readIntMatrix(dataInputStream, armor, 8, 2);
        GameCore.readIntMatrix(dataInputStream, moveSpeed, 8, 2);
        GameCore.readIntMatrix(dataInputStream, shotSpeed, 8, 2);
        GameCore.readIntMatrix(dataInputStream, sightRanges, 8, 2);
        GameCore.readIntMatrix(dataInputStream, attackRanges, 8, 2);
        GameCore.readIntArray(dataInputStream, researchingMask, 0, 2);
        selectedCell = dataInputStream.readInt();
        currentMission = dataInputStream.readInt();
        GameCore.readFully(dataInputStream, scriptVars, 0, 10);
        // The packed visibility and flag data is kept and decoded later in prepareGame.
        encodedMap = GameCore.readPrefixedByteArray(dataInputStream);
        System.gc();
        GameCore.readFully(dataInputStream, selectedUnits, 0, 12);
        selectedUnitCount = dataInputStream.readInt();
        selectedBuilding = dataInputStream.readInt();
        selectedEnemyBuilding = dataInputStream.readInt();
        selectedEnemyUnit = dataInputStream.readInt();
        GameCore.readShortCube(dataInputStream, unitData, 2, 12, 50);
        GameCore.readByteCube(dataInputStream, unitInfo, 2, 11, 50);
        // skip false replaces the current pieces with the saved ones.
        loadPieces(dataInputStream, false);
        // Rebuilds the map, fog and AI from the loaded fields.
        prepareGame();
    }

    /**
     * Sets up GameCore for the loaded map, starts a new AI loop and empties messages. After a game
     * has run once it also rebuilds terrain and decodes the saved fog and flags.
     */
    static void prepareGame() {
        // 8-cell blocks per side: 48 gives 6.
        GameCore.chunkCount = (byte) (mapSize / 8);
        GameCore.difficulty = savedDifficulty;
        // Resets GameCore's map state at the saved difficulty.
        GameCore.resetMap(GameCore.difficulty);
        startAiLoop();
        // Messages are not saved, so they start empty.
        eventMessages = new Vector();
        messagePlaces = new Vector();
        // gameInProgress starts false, so the first call only starts the game, and later calls also rebuild
        // the campaign or board. In classic mode with currentMission -1 it returns before rebuilding.
        if (gameInProgress) {
            if (campaignMode) {
                if (currentMission == -1) {
                    return;
                }
                GameCore.loadCampaignFile(currentMission, true);
            } else {
                regenerateTerrain();
            }
            decodeMap();
            applyPlayerSight();
        }
        gameInProgress = true;
    }

    /**
     * encodeMap runs first so encodedMap holds the current fog, flags and script state.
     */
    static void saveState(DataOutputStream dataOutputStream) throws Exception {
        // Refreshes encodedMap before it is written below.
        encodeMap();
        dataOutputStream.writeBoolean(campaignMode);
        dataOutputStream.writeInt(mapSeed);
        GameCore.writeIntArray(dataOutputStream, GameCore.settingValues, 0, 4);
        GameCore.writeBytes(dataOutputStream, unitCount, 0, 2);
        GameCore.writeBytes(dataOutputStream, buildingCount, 0, 2);
        GameCore.writeBytes(dataOutputStream, supplyUsed, 0, 2);
        GameCore.writeBytes(dataOutputStream, supplyCap, 0, 2);
        GameCore.writeIntArray(dataOutputStream, gold, 0, 2);
        GameCore.writeShortMatrix(dataOutputStream, killsByType, 2, 8);
        GameCore.writeShortMatrix(dataOutputStream, countByType, 2, 8);
        GameCore.writeShortMatrix(dataOutputStream, completedByType, 2, 8);
        dataOutputStream.writeInt(cameraX);
        dataOutputStream.writeInt(cameraY);
        dataOutputStream.writeInt(cursorScreenX);
        dataOutputStream.writeInt(cursorScreenY);
        dataOutputStream.writeInt(mapSize);
        dataOutputStream.writeByte(savedDifficulty);
        dataOutputStream.writeInt(aiLevel);
        GameCore.writeIntArray(dataOutputStream, sideScores, 0, 2);
        GameCore.writeIntArray(dataOutputStream, goldMined, 0, 2);
        dataOutputStream.writeLong(playTime);
        dataOutputStream.writeLong(timeLeft);
        dataOutputStream.writeLong(bestScore);
        GameCore.writeByteCube(dataOutputStream, unitGroups, 2, 7, 12);
        GameCore.writeShortCube(dataOutputStream, buildingData, 2, 6, 50);
        GameCore.writeByteCube(dataOutputStream, buildingInfo, 2, 10, 50);
        dataOutputStream.writeInt(mode);
        dataOutputStream.writeInt(phaseCount);
        GameCore.writeIntArray(dataOutputStream, unitsBuilt, 0, 2);
        GameCore.writeIntArray(dataOutputStream, unitsKilled, 0, 2);
        GameCore.writeIntArray(dataOutputStream, buildingsBuilt, 0, 2);
        GameCore.writeIntArray(dataOutputStream, buildingsDestroyed, 0, 2);
        GameCore.writeByteMatrix(dataOutputStream, researchLevels, 8, 2);
        GameCore.writeIntArray(dataOutputStream, missionsDone, 0, 5);
        GameCore.writeIntMatrix(dataOutputStream, attackDamage, 8, 2);
        GameCore.writeIntMatrix(dataOutputStream, armor, 8, 2);
        GameCore.writeIntMatrix(dataOutputStream, moveSpeed, 8, 2);
        GameCore.writeIntMatrix(dataOutputStream, shotSpeed, 8, 2);
        GameCore.writeIntMatrix(dataOutputStream, sightRanges, 8, 2);
        GameCore.writeIntMatrix(dataOutputStream, attackRanges, 8, 2);
        GameCore.writeIntArray(dataOutputStream, researchingMask, 0, 2);
        dataOutputStream.writeInt(selectedCell);
        dataOutputStream.writeInt(currentMission);
        GameCore.writeBytes(dataOutputStream, scriptVars, 0, 10);
        GameCore.writePrefixedByteArray(dataOutputStream, encodedMap);
        GameCore.writeBytes(dataOutputStream, selectedUnits, 0, 12);
        dataOutputStream.writeInt(selectedUnitCount);
        dataOutputStream.writeInt(selectedBuilding);
        dataOutputStream.writeInt(selectedEnemyBuilding);
        dataOutputStream.writeInt(selectedEnemyUnit);
        GameCore.writeShortCube(dataOutputStream, unitData, 2, 12, 50);
        GameCore.writeByteCube(dataOutputStream, unitInfo, 2, 11, 50);
        // Pieces go last, matching loadState.
        savePieces(dataOutputStream);
    }

    // Appends the low n bits of b to the bit buffer, splitting across bytes when needed.
    private static void writeBits(byte b, int n) {
        // Bits enter at the low end and push earlier ones left, so after flushBits the first bit
        // written is the most significant.
        if (8 - bitPos >= n) {
            // Makes room for n new bits.
            bitBuffer[bytePos] <<= n;
            // Keeps only the low n bits of b.
            byte mask = (byte) ~(byte) (-1 << n);
            bitBuffer[bytePos] |= b & mask;
            bitPos += n;
            if (bitPos == 8) {
                bitPos = 0;
                bytePos++;
            }
        } else {
            int room = 8 - bitPos;
            // When n bits do not fit, the high bits fill the rest of this byte and the low bits
            // start the next one. Example: bitPos 6 and n 4 give room 2, so bits 3..2 go here and
            // bits 1..0 go into the next byte.
            writeBits((byte) (b >> n - room), room);
            writeBits(b, n - room);
        }
    }

    // Reads the next n bits from the bit buffer.
    private static byte readBits(int n) {
        // Reads from the most significant end, the mirror of writeBits after flushBits.
        byte b = bitBuffer[bytePos];
        if (8 - bitPos >= n) {
            byte mask = (byte) ~(byte) (-1 << n);
            // Shifts the wanted bits to the bottom and masks them.
            byte bits = (byte) ((byte) (b >> 8 - bitPos - n) & mask);
            bitPos += n;
            if (bitPos == 8) {
                bitPos = 0;
                bytePos++;
            }
            return bits;
        }
        int room;
        // A split read takes the rest of this byte as the high part and the remainder from the
        // next.
        return (byte) (readBits(room = 8 - bitPos) << n - room | readBits(n - room));
    }

    /**
     * Left-aligns the last partial byte; bytePos is not advanced, so encodeMap adds one byte when
     * bitPos is positive.
     */
    private static void flushBits() {
        if (bitPos != 0) {
            bitBuffer[bytePos] <<= 8 - bitPos;
        }
    }

    // Packs the map cells, piece flags and campaign states into backupData.
    private static byte[] encodeMap() {
        // Starts at the first bit of a new buffer.
        bytePos = 0;
        bitPos = 0;
        // Sized at 2 bits per cell plus one bit per script event; the cell section uses 1 bit per
        // cell and the flag section 2 per piece cell.
        bitBuffer = new byte[mapSize * mapSize / 4 + (GameCore.scriptEventCount + 7) / 8];
        for (int i = 0; i < mapSize; i++) {
            for (int j = 0; j < mapSize; j++) {
                // The section order is fixed: first one bit for each of the mapSize² cells, then 2
                // bits only for cells holding a piece, then the campaign section only in classic
                // mode. A reader must apply the same piece and campaignMode tests, or every later
                // bit shifts.
                if (getCellBits(i, j) != 0) {
                    writeBits((byte) 1, 1);
                } else {
                    writeBits((byte) 0, 1);
                }
            }
        }
        // Flag counts are written only for piece cells, so decodeMap must see the same pieces to
        // stay in step.
        for (int k = 0; k < mapSize; k++) {
            for (int l = 0; l < mapSize; l++) {
                if (getPieceCell(k, l) > 0) {
                    writeBits((byte) getFlagCount(k, l), 2);
                }
            }
        }
        // Only campaign mode writes the script section.
        if (campaignMode) {
            writeBits(GameCore.scriptEventCount, 8);
            for (int n = 0; n < GameCore.scriptEventCount; n++) {
                if (GameCore.scriptEvents[n].fired) {
                    writeBits((byte) 1, 1);
                } else {
                    writeBits((byte) 0, 1);
                }
            }
        }
        // The last partial byte is left-aligned before copying.
        flushBits();
        // Includes the partial byte if any.
        int length = bytePos + (bitPos > 0 ? 1 : 0);
        encodedMap = new byte[length];
        System.arraycopy(bitBuffer, 0, encodedMap, 0, length);
        bitBuffer = null;
        System.gc();
        return encodedMap;
    }



	


	/**
	 * Reads back encodedMap in encodeMap's order into fresh flag and visibility grids. Pieces must
	 * already be loaded, and applyPlayerSight must run afterwards to restore cells in sight.
	 */
	private static void decodeMap() {
		bytePos = 0;
		bitPos = 0;
		// Reads straight from the saved array; no copy is made.
		bitBuffer = encodedMap;
		
		// Both grids are recreated, which also resets the sight counts.
		initFlagBits();
		initCellBits();

		for (int row = 0; row < mapSize; row++) {
			for (int col = 0; col < mapSize; col++) {
				// The bit order is fixed: one bit per cell, then two flag bits only for cells
				// whose piece value is positive, then the campaign parts. The writer must use the
				// same order. cellBits only gets 0 or 1 here.
				setCellBits(row, col, readBits(1));
			}
		}
		
		// Flags only for cells with a piece value above 0.
		for (int row = 0; row < mapSize; row++) {
			for (int col = 0; col < mapSize; col++) {
				if (getPieceCell(row, col) > 0) {
					setFlagBits(row, col, readBits(2));
				}
			}
		}
	
		// The script section is present only in campaign mode.
		if(campaignMode) {
			GameCore.scriptEventCount = readBits(8);
			for (int i = 0; i < GameCore.scriptEventCount; i++) {
				if (readBits(1) == 1) {
					GameCore.scriptEvents[i].fired = true;
				} else {
					GameCore.scriptEvents[i].fired = false;
				}
			}
		}
	}



	/**
	 * Sets the terrain of every piece cell from its value: 0 ground, 1 to 0x40 terrain 2, above
	 * that terrain 3, the same bands setPieceCell uses.
	 */
	static void markPieceTerrain() {
		for (int i = 0; i < pieceCount; i++) {
			byte[][] block = pieceCells[i];
			byte originX = pieceBounds[i][0];
			byte originY = pieceBounds[i][1];
			byte width = pieceBounds[i][2];
			byte height = pieceBounds[i][3];
			for (byte dy = 0; dy < height; dy++) {
				for (byte dx = 0; dx < width; dx++) {
					byte value;
					// Row index is top + dy and column left + dx, matching getPieceCell.
					if ((value = block[dy][dx]) == 0) {
						if (inBounds(originY + dy, originX + dx)) {
							cellStates[originY + dy][originX + dx] &= ~3;
							cellStates[originY + dy][originX + dx] |= 1;
						}
					} else if (value < 0x41) {
						if (inBounds(originY + dy, originX + dx)) {
							cellStates[originY + dy][originX + dx] &= ~3;
							cellStates[originY + dy][originX + dx] |= 2;
						}
					} else if (inBounds(originY + dy, originX + dx)) {
						cellStates[originY + dy][originX + dx] &= ~3;
						cellStates[originY + dy][originX + dx] |= 3;
					}
				}
			}
		}
	}



	/**
	 * Rebuilds the base terrain from the saved seed, then lays the saved pieces over it.
	 */
	private static void regenerateTerrain() {
		// Inverts generateMap's size formula: mapSize 56 gives setting 2, which gives 56 again.
		GameCore.settingValues[0] = (mapSize - 40) / 8;
		// Same seed, same base terrain.
		generateMap(mapSeed);
		// The saved piece values are painted over the base terrain.
		markPieceTerrain();
	}

	/**
	 * Reapplies every live side-0 unit's and structure's sight after a reload.
	 */
	static void applyPlayerSight() {
		for(int i = 0; i < 50; i++) {
			if(unitInfo[0][8][i] != -1) {
				applyUnitSight(i,0);
			}
		}
		for(int i = 0; i < 50; i++) {
			if(buildingInfo[0][8][i] != -1) {
				applyBuildingSight(i,0);
			}
		}
	}


	private static boolean aiRunsIn(int action) {
		// The AI runs in every state except 1 (loading), 2 (menu) and 16 (page).
		if (action != 1 && action != 2 && action != 16) return true;
		return false;
	}

	/**
	 * Each resource block becomes one image, in order; the progress bar tracks them and repaints
	 * after each.
	 */
	static void loadImages(String key) {
		setProgress(0, GameCore.images.length);
		openResource(key);
		progressTarget = GameCore.images.length;
		for (int i = 0; i < GameCore.images.length; i++) {
			// readResourceBlock returns null on a read error, and createImage then fails.
			byte[] block=readResourceBlock();
			GameCore.images[i] = Image.createImage(block, 0, block.length);
			loadedCount++;
			// Frees temporary buffers between images.
			System.gc();
			updateFrame();
		}
		closeResource();
	}

	/**
	 * Switches screens: entering victory (13) saves the score, and the minimap image exists only
	 * on screens 4 and 14. Errors are swallowed.
	 */
	static void runAction(int action) {
		try {
			currentAction = action;
			switch (action) {
				// Only victory saves a score.
				case 13:
					saveScore();
					break;
			}
			// The minimap is built or released inside a busy pair so the wait strip shows.
			adjustBusy(true);
			syncMinimap();
			adjustBusy(false);
		} catch (Exception e) {
		}
	}

	/**
	 * A campaign mission keeps its best side-0 score and is marked done; a campaign game with no
	 * mission submits the score; a classic game keeps the best score.
	 */
	private static void saveScore() {
		// Campaign games first.
		if (campaignMode) {
			if (currentMission != -1) {
				if (missionScores[currentMission] < sideScores[0]) {
					missionScores[currentMission] = sideScores[0];
				}
				missionsDone[currentMission] = 1;
				return;
			}
			// Submitted under GameCore.selectedMapId.
			GameCore.submitScore(GameCore.selectedMapId,sideScores[0]);
		} else if (sideScores[0] > bestScore) {
			bestScore = sideScores[0];
		}
	}

	/**
	 * Builds the minimap image on screens 4 and 14 and frees it everywhere else.
	 */
	private static void syncMinimap() {
		switch (currentAction) {
			case 4:
			case 14:
				buildMinimap();
				break;
			default:
				releaseMinimap();
		}
	}

	/**
	 * Opens the stream that readResourceBlock reads; a failure leaves resourceStream null.
	 */
	static void openResource(String key) {
		try {
			resourceStream = instance.getClass().getResourceAsStream(key);
		} catch (Exception e) {
		}
	}

	/**
	 * Closes and drops the stream; close errors are ignored.
	 */
	static void closeResource() {
		try {
			resourceStream.close();
		} catch (Exception e) {
		}
		resourceStream = null;
		System.gc();
	}

	// a block is a two-byte little-endian length followed by its data
	static byte[] readResourceBlock() {
		// Bytes 0x10 then 0x02 give (2 << 8) + 16 = 528 bytes.
		try {
			int low = resourceStream.read();
			int high = resourceStream.read();
			// A length above 65535 cannot be expressed.
			byte[] block=new byte[(high << 8) + low];
			GameCore.readFully(resourceStream, block, 0, block.length);
			return block;
		} catch (Exception e) {
			return null;
		}
	}

	// fills an ellipse with random values and marks the covered cells
	private static void drawBlob(byte[][] grid, int radiusX, int radiusY, int originX, int originY) {
		// The grid has (2 * radius + 1) cells a side with the ellipse centred in it; origin is the
		// grid's top-left map cell.
		int centerY = radiusY;
		int centerX = radiusX;
		for (int dy = centerY - radiusY; dy <= centerY + radiusY; dy++) {
			for (int dx = centerX - radiusX; dx <= centerX + radiusX; dx++) {
				// Ellipse test without division: inside when dy²rx² + dx²ry² ≤ rx²ry².
				if ((dy - centerY) * (dy - centerY) * radiusX * radiusX + (dx - centerX) * (dx - centerX) * radiusY * radiusY <= radiusX * radiusX * radiusY * radiusY) {
					byte value;

					// Values run from 3 to 126: below 0x41 gives terrain 2, the rest terrain 3.
					if ((value = (byte) (0x3 + (Math.abs(random.nextInt()) % 0x7c))) < 0x41) {
						if (inBounds(originX + dx, originY + dy)) {
							cellStates[originY + dy][originX + dx] &= ~3;
							cellStates[originY + dy][originX + dx] |= 2;
						}
					} else if (inBounds(originX + dx, originY + dy)) {
						cellStates[originY + dy][originX + dx] &= ~3;
						cellStates[originY + dy][originX + dx] |= 3;
					}
					// The value is stored in the piece so getPieceCell can read it.
					grid[dy][dx] = value;
				} else {
					// Corners outside the ellipse become ground, and their piece value stays 0.
					if (inBounds(originX + dx, originY + dy)) {
						cellStates[originY + dy][originX + dx] &= ~3;
						cellStates[originY + dy][originX + dx] |= 1;
					}
				}
			}
		}
	}

	/**
	 * Places 20 random pieces, 3 or 5 cells a side, anywhere on the map; parts outside the map are
	 * kept in the piece but not painted.
	 */
	private static void generatePieces() {
		int i;
		int centerX, centerY;
		int radiusX, radiusY;

		// Always 20 pieces here; loadPieces can set another count.
		pieceCount = 20;
		pieceCells = new byte[pieceCount][][];
		pieceBounds = new byte[pieceCount][4];
		for (i = 0; i < pieceCount; i++) {
			// Centres anywhere on the map, so pieces can reach past its edges.
			centerY = Math.abs(random.nextInt()) % mapSize;
			centerX = Math.abs(random.nextInt()) % mapSize;
			// Radii 1 or 2, so pieces are 3 or 5 cells a side.
			radiusY = 1 + Math.abs(random.nextInt()) % 2;
			radiusX = 1 + Math.abs(random.nextInt()) % 2;
			pieceCells[i] = new byte[2 * radiusY + 1][2 * radiusX + 1];
			// Bounds are bytes, so the map must stay below 128 cells for them to hold.
			pieceBounds[i][0] = (byte) (centerX - radiusX);
			pieceBounds[i][1] = (byte) (centerY - radiusY);
			pieceBounds[i][2] = (byte) (2 * radiusX + 1);
			pieceBounds[i][3] = (byte) (2 * radiusY + 1);
			// Paints the ellipse into both the piece and the terrain.
			drawBlob(pieceCells[i], radiusX, radiusY, pieceBounds[i][0], pieceBounds[i][1]);
		}
	}

	/**
	 * 0 when no piece covers the cell.
	 */
	static int getPieceCell(int row, int col) {
		int piece;

		// Uses the topmost piece.
		if ((piece = findPieceAt(row, col)) == -1) return 0;
		// Offsets into that piece's grid.
		return pieceCells[piece][row - pieceBounds[piece][1]][col - pieceBounds[piece][0]];
	}

	// the topmost piece covering the cell, or -1
	private static int findPieceAt(int row, int col) {
		// Later pieces are searched first, so they win where pieces overlap.
		for (int i = pieceCount - 1; i >= 0; i--) {
			if (col >= pieceBounds[i][0] && col < pieceBounds[i][0] + pieceBounds[i][2]
					&& row >= pieceBounds[i][1] && row < pieceBounds[i][1] + pieceBounds[i][3])
				return i;
		}
		return -1;
	}

	/**
	 * Writes the topmost piece's value at the cell and updates terrain: a value of 0 or less turns
	 * it to ground, 1 to 0x40 terrain 2, above that terrain 3. Cells outside every piece are left
	 * alone.
	 */
	static void setPieceCell(int row, int col, int value) {
		int piece;

		// No piece means nothing changes.
		if ((piece = findPieceAt(row, col)) == -1) return;
		pieceCells[piece][row - pieceBounds[piece][1]][col - pieceBounds[piece][0]] = (byte) value;
		// Same bands as drawBlob and markPieceTerrain.
		if (value >= 0x41) {
			cellStates[row][col] &= ~3;
			cellStates[row][col] |= 3;
		} else if (value < 0x41 && value > 0) {
			cellStates[row][col] &= ~3;
			cellStates[row][col] |= 2;
		} else {
			cellStates[row][col] &= ~3;
			cellStates[row][col] |= 1;
		}
	}

	/**
	 * Layout: a count byte, four bound bytes per piece, then each piece's rows. With skip set, the
	 * bytes are read and thrown away and the current pieces kept; that only stays in step when the
	 * current count and bounds match what was saved. Errors stop the read quietly.
	 */
	static void loadPieces(DataInputStream state,boolean skip) {
		int piece, row;
		byte left, top;
		byte width, height;

		try {
			// A fresh piece set.
			if (!skip) {
				pieceCount = state.readByte();
				pieceCells = new byte[pieceCount][][];
				pieceBounds = new byte[pieceCount][4];
			} else {
				// The saved count is discarded; the loops use the current pieceCount.
				state.readByte();
			}
			// Bounds for every piece come before any cell data.
			for (piece = 0; piece < pieceCount; piece++) {
				left = state.readByte();
				top = state.readByte();
				width = state.readByte();
				height = state.readByte();
				if (!skip) {
					pieceCells[piece] = new byte[height][width];
					pieceBounds[piece][0] = left;
					pieceBounds[piece][1] = top;
					pieceBounds[piece][2] = width;
					pieceBounds[piece][3] = height;
				}
			}
			// Then each piece's rows, height rows of width bytes.
			for (piece = 0; piece < pieceCount; piece++) {
				top = pieceBounds[piece][1];
				width = pieceBounds[piece][2];
				height = pieceBounds[piece][3];
				for (row = top; row < top + height; row++) {
					if (!skip) {
						// Reads one row of the piece.
						GameCore.readFully(state, pieceCells[piece][row - top], 0, width);
					} else {
						// A throwaway row keeps the stream position right.
						GameCore.readFully(state, new byte[width], 0, width);
						System.gc();
					}
				}
				// Repaints after each piece so the wait strip keeps updating.
				repaintNow();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes pieces in loadPieces's layout; the count is written as one byte.
	 */
	private static void savePieces(DataOutputStream state) {
		int piece, row;
		byte top;
		byte width, height;

		try {
			// write(int) keeps only the low 8 bits.
			state.write(pieceCount);
			for (piece = 0; piece < pieceCount; piece++) {
				// The four bounds as raw bytes.
				state.write(pieceBounds[piece], 0, 4);
			}
			for (piece = 0; piece < pieceCount; piece++) {
				top = pieceBounds[piece][1];
				width = pieceBounds[piece][2];
				height = pieceBounds[piece][3];
				for (row = top; row < top + height; row++) {
					state.write(pieceCells[piece][row - top], 0, width);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 2 bits per cell in a fresh array, and every cell's sight count set to 0.
	 */
	static void initCellBits() {

		// Four cells per byte.
		cellBits = new byte[mapSize * mapSize >> 2];
		for (int row = 0; row < mapSize; row++) {
			for (int col = 0; col < mapSize; col++) {
				// Sight counts live in cellStates, so they are reset here too.
				setSightCount(row, col, 0);
			}
		}
	}

	/**
	 * Cell (row, col) uses bits 2 * (row * mapSize + col): with mapSize 40, cell (1, 2) is bit 84,
	 * which is byte 10 at offset 4.
	 */
	static int getCellBits(int row, int col) {
		int bitIndex;
		int index;
		int offset;

		// Each cell takes 2 bits.
		index = (bitIndex = (row * mapSize + col) << 1) / 8;
		offset = bitIndex % 8;
		return (cellBits[index] >> offset) & 3;
	}

	/**
	 * Replaces the two bits of one cell and leaves the other three cells in the byte alone.
	 */
	private static void setCellBits(int row, int col, int bits) {
		int bitIndex;
		int index;
		int offset;
		byte mask;

		index = (bitIndex = (row * mapSize + col) << 1) / 8;
		offset = bitIndex % 8;
		// Mask for this cell's 2 bits.
		mask = (byte) (3 << offset);
		// Clears the old bits before the new ones go in.
		cellBits[index] &= ~mask;
		cellBits[index] |=  (mask & (bits << offset));
	}

	/**
	 * Lowers the cell's sight count by one, but a count of 31 stays at 31 and 0 stays at 0.
	 */
	private static void decrementSightCount(int row, int col) {
		byte count = (byte) getSightCount(row, col);

		// Clears bits 3 to 7, keeping terrain and the footprint bit.
		cellStates[row][col] &= 7;
		// A count of 31 is held there rather than lowered.
		if (count == 31) {
			count = (byte) maxSightCount();
		} else if (count > 0) {
			count -= 1;
		}
		cellStates[row][col] |= (count << 3);
	}

	/**
	 * Raises the count, up to 31.
	 */
	private static void incrementSightCount(int row, int col) {
		byte count = (byte) getSightCount(row, col);

		cellStates[row][col] &= 7;
		// Saturates at 31.
		if (count < 31) {
			count += 1;
		}
		cellStates[row][col] |= (count << 3);
	}

	/**
	 * Bits 3 to 7 as a number from 0 to 31.
	 */
	private static int getSightCount(int row, int col) {
		// The byte shift extends the sign, so counts of 16 and above come out negative.
		byte count = (byte) (cellStates[row][col] >> 3);

		// Adding 32 fixes that: 0xF8 gives -1 after the shift, then 31.
		if (count < 0) count += 32;
		return count;
	}

	/**
	 * Stores value in bits 3 to 7.
	 */
	private static void setSightCount(int row, int col, int value) {
		cellStates[row][col] &= 7;
		// The mask keeps the value out of the low three bits.
		cellStates[row][col] |= (((value << 3) & ~(7)));
	}

	/**
	 * The largest sight count, 31.
	 */
	private static int maxSightCount() {
		return 31;
	}

	/**
	 * Changes a cell's visibility and sight count, then repaints its minimap dot when a minimap
	 * exists. State 1 marks the cell seen only once no other sight still covers it; state 2 marks
	 * it in sight; state 0 marks it unseen.
	 */
	private static void paintCell(int row, int col, int state) {
		if (!inBounds(row, col)) return;
		// Lowers the count; while another sight still covers the cell it stays in sight.
		if (state == 1) {
			decrementSightCount(row, col);
			if (getSightCount(row, col) > 0) {
				return;
			}
		}
		// Raises the count.
		if (state == 2) {
			incrementSightCount(row, col);
		}
		setCellBits(row, col, state);
		// Unseen cells are drawn black.
		if (state == 0) {
			if (GameCore.mapGraphics != null) {
				GameCore.mapGraphics.setColor(0, 0, 0);
				GameCore.mapGraphics.fillRect(col * 4, row * 4, 4, 4);
			}
		} else {
			// Seen cells use the dim palette and cells in sight the bright one, matching
			// renderMinimap.
			if (state == 1) {
				if ((cellStates[row][col] & 3) == 0) {
					if (GameCore.mapGraphics != null) {
						GameCore.mapGraphics.setColor(60, 60, 60);
					}
				} else if ((cellStates[row][col] & 3) == 1) {
					if (GameCore.mapGraphics != null) {
						GameCore.mapGraphics.setColor(128, 128, 128);
					}
				} else {
					if (GameCore.mapGraphics != null) {
						GameCore.mapGraphics.setColor(0, 0, 128);
					}
				}
			} else {
				if ((cellStates[row][col] & 3) == 0) {
					if (GameCore.mapGraphics != null) {
						GameCore.mapGraphics.setColor(100, 100, 100);
					}
				} else if ((cellStates[row][col] & 3) == 1) {
					if (GameCore.mapGraphics != null) {
						GameCore.mapGraphics.setColor(160,160,160);
					}
				} else {
					if (GameCore.mapGraphics != null) {
						GameCore.mapGraphics.setColor(0, 0, 160);
					}
				}
			}
			// Plots the dot in the colour chosen above.
			GameCore.plotMinimap(row, col);
		}
	}

	private static void raiseSightRange(int type, int side) {
		// Types 0..2 use unitInfo, the rest use buildingInfo. sightRanges has rows for
		// types 0..7 and sides 0 and 1.
		if (type < 3) { 
			raiseUnitSightRange(type, side);
		} else {
			raiseBuildingSightRange(type, side);
		}
	}

	/**
	 * Clears every unit of the type's sight, raises the range by one cell (32 pixels), then
	 * reapplies it, so each cell's count drops and rises by matching amounts.
	 */
	private static void raiseUnitSightRange(int type, int side) {
		int index;

		// Clears with the old radius.
		for (index = 0; index < 50; index++) {
			if (unitInfo[side][0][index] == type) {
				clearUnitSight(index,side);
			}
		}
		// One cell more.
		sightRanges[type][side] += 0x20;
		for (index = 0; index < 50; index++) {
			if (unitInfo[side][0][index] == type) {
				applyUnitSight(index,side);
			}
		}
	}

	/**
	 * The structure counterpart of raiseUnitSightRange.
	 */
	private static void raiseBuildingSightRange(int type, int side) {
		int index;
		for (index = 0; index < 50; index++) {
			if (buildingInfo[side][0][index] == type) {
				clearBuildingSight(index,side);
			}
		}
		sightRanges[type][side] += 0x20;
		for (index = 0; index < 50; index++) {
			if (buildingInfo[side][0][index] == type) {
				applyBuildingSight(index,side);
			}
		}
	}

	/**
	 * Fresh flag counts, all 0.
	 */
	private static void initFlagBits() {

		// 2 bits per cell, 4 cells per byte.
		flagBits = new byte[mapSize * mapSize >> 2];
	}

	/**
	 * Cells outside the map count as having no flags.
	 */
	private static int getFlagCount(int x, int y) {
		if (!inBounds(x, y)) return 0;
	
		int bitIndex;
		int index;
		int offset;

		index = (bitIndex = (x * mapSize + y) << 1) / 8;
		offset = bitIndex % 8;
		
		return (flagBits[index] >> offset) & 3;
	}

	/**
	 * True while fewer than 3 flags are claimed.
	 */
	private static boolean canFlag(int x, int y) {
		if (getFlagCount(x, y) >= 3) return false;
		return true;
	}

	/**
	 * Claims one flag; false outside the map or at 3.
	 */
	static boolean tryFlag(int x, int y) {
		if (!inBounds(x, y)) return false;
		if (getFlagCount(x, y) >= 3) return false;
		adjustFlag(x, y, 1);
		return true;
	}

	/**
	 * Gives one flag back; nothing happens at 0.
	 */
	static void unflag(int x, int y) {
		if (getFlagCount(x, y) <= 0) return;
		adjustFlag(x, y,  -1);
	}

	/**
	 * Changes the count by delta without range checks; callers keep it in 0 to 3.
	 */
	private static void adjustFlag(int x, int y, int delta) {
		int count;

		count = getFlagCount(x, y) + delta;
		setFlagBits(x, y, count);
	}

	/**
	 * Replaces this cell's two bits, as setCellBits does.
	 */
	private static void setFlagBits(int x, int y, int count) {
		int bitIndex;
		int index;
		int offset;
		int mask;

		index = (bitIndex = (x * mapSize + y) << 1) / 8;
		offset = bitIndex % 8;
		mask = 3 << offset;
		flagBits[index] &= ~mask;
		flagBits[index] |=  (mask & (count << offset));
	}

	// finds the next run of at least three equal bytes from start
	private static int findRun(byte[] data, int start) {
		// Loop and run limits come from the data length.
		int length = data.length;
		int end;

		// A run must start before the last three bytes.
		for (int i = start; i < length - 3; i++) {
			if (data[i] == data[i + 1] && data[i + 1] == data[i + 2]) {
				// Packs the start in the upper bits and the length in the low byte.
				int result = i << 8;
				byte val = data[i];
				// Runs are capped at 126 bytes: end stops before i + 0x7f.
				for (end = i + 3; end < Math.min(length, i + 0x7f) && data[end] == val; end++);
				result += end - i;
				foundRunValue = val;
				foundRunLength = (byte) (end - i);
				runEnd = i;
				return result;
			}
		}
		// With no run, runEnd is the data length, so everything left is literals.
		runEnd = length;
		foundRunValue = 0;
		foundRunLength = 0;
		return -1;
	}

	/**
	 * Sets literalCount or runLength and runValue for the block at pos. When pos has passed the
	 * last run found, findRun searches again from pos and the call repeats.
	 */
	private static void encodeRun(byte[] data, int pos, boolean isRun) {
		// Run mode: at the run's start take the run, before it a zero-length run.
		if (isRun) {
			if (pos == runEnd) {
				runLength = foundRunLength;
				runValue = foundRunValue;
				return;
			} else if (pos < runEnd) {
				runLength = 0;
				runValue = 0;
				return;
			}
		} else {
			// Literal mode: at the run's start take no literals, before it take up to 127 bytes up
			// to the run.
			if (pos == runEnd) {
				literalCount = 0;
				return;
			} else if (pos < runEnd) {
				// Literals are capped at 127 to fit the count byte.
				if (runEnd > pos + 0x7f) {
					literalCount = 0x7f;
					return;
				}
				literalCount = (byte) (runEnd - pos);
				return;
			}
		}
		// pos is past the last run, so look for the next one.
		findRun(data, pos);
		encodeRun(data, pos, isRun);
	}

	// output: 4-byte length, then repeated (literal count, literals, run length, run value)
	static byte[] compressBytes(byte[] data) {
		// Each block is a literal count, the literals, then a run length and value.
		int length = data.length;
		// Worst case: the data, the 4-byte header and 3 overhead bytes per 127-byte block.
		byte[] output = new byte[length + 4 + 3 * (length / 127 + 1)];
		int pos = 0;
		int index = 0;

		// Length first, big-endian.
		output[pos++] = (byte) ((length & -16777216) >> 24);
		output[pos++] = (byte) ((length & 0xff0000) >> 16);
		output[pos++] = (byte) ((length & 65280) >> 8);
		output[pos++] = (byte) (length & 255);
		// Finds the first run before the loop starts.
		findRun(data, 0);
		// For [5,7,7,7,7,2] the output is 00 00 00 06, then 01 05, 04 07, 01 02, 00 00.
		while (index < length) {
			encodeRun(data, index, false);
			output[pos++] = literalCount;
			System.arraycopy(data,index,output,pos,literalCount);
			pos += literalCount;
			index += literalCount;

			// A run length of 0 is written when none follows the literals.
			encodeRun(data, index, true);
			output[pos++] = runLength;
			output[pos++] = runValue;
			index += runLength;
		}

		// Trims to the bytes actually used.
		byte[] trimmed = new byte[pos];
		System.arraycopy(output, 0, trimmed, 0, pos);
		return trimmed;
	}

	/**
	 * Reverses compressBytes: reads blocks until the input ends, trusting their counts.
	 */
	static byte[] decompressBytes(byte[] data) {
		// Big-endian length from the header.
		int length = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | (data[3] & 0xff) << 0;
		int index = 4;
		int pos = 0;
		byte[] output = new byte[length];

		// Each block is literals, then a run.
		while (index < data.length) {
			byte count = data[index++];
			byte value;

			// Copies count literal bytes.
			System.arraycopy(data,index,output,pos,count);
			index += count;
			pos += count;
			// Then the run length and its value.
			count = data[index++];
			value = data[index++];
			for (int i = 0; i < count; i++) {
				output[pos++] = value;
			}
		}
		return output;
	}

	/**
	 * Draws localStrings[55] wrapped in small text on a panel centred vertically.
	 */
	private static void drawFinale() {
		drawTiledBackground(0,0);
		// The wrapped text is kept until handleFinaleKeys clears it.
		if (finaleLines == null) {
			finaleLines = GameCore.wrapText(GameCore.localStrings[0x37],224);
		}
		// 7 pixels per line plus a 10-pixel margin above and below.
		int height = finaleLines.size() * 7 + 20;
		GameCore.drawPanel((SCREEN_HEIGHT - height) / 2, height, 0xf000);
		drawListSmall((SCREEN_HEIGHT - height) / 2 + 10, finaleLines, 1);
	}

	/**
	 * Confirm or back returns to the menu at the slower frame rate, dropping the wrapped text so
	 * the next finale wraps it again.
	 */
	private static void handleFinaleKeys() {
		if(keyState == 32768) {
			switch (actionCode) {
				case Canvas.FIRE:
				case 14:
				case 15:
						frameDelay = 100;
						finaleLines = null;
						System.gc();
						runAction(2);
						GameCore.showPlayMenu();
					break;
			}
		}
	}

}
