import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main canvas: shared game state, the start-up, menu and play screen drawing, and input dispatch.
public final class GameCanvas extends FullCanvas implements Runnable {
    static GameMidlet midlet;
    static GameCanvas instance;
    static Random random = new Random(System.currentTimeMillis());
    static String message = "";
    static Thread thread;
    static boolean running2 = false;
    static boolean paused = false;
    static Image backBuffer;
    static boolean busy = false;
    static Graphics graphics;
    static int tileSize = 8;
    static boolean started = false;
    static int frameCounter = 0;
    /**
     * These eight-entry tables share one index, the level type. levelSizes is used as a divisor
     * and must stay nonzero.
     */
    public static final int costTable[][] = {{1000, 1500, 2000}, {1000, 1500, 2000}, {1500, 2000, 2500}, {1500, 2000, 2500}, {2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}};
    public static final int hpTable[] = {10, 10, 10, 15, 15, 18, 20, 20};
    public static final byte levelTypes[] = {0, 0, 0, 2, 2, 2, 1, 1};
    public static final int levelCounts[] = {1, 1, 1, 1, 1, 1, 1, 1};
    public static final byte costTable2[] = {23, 24, 43, 64, 64, 64, 32, 32};
    public static final short levelScores[] = {100, 500, 1000, 2000, 1000, 1500, 200, 200};
    public static final byte levelFlags[] = {1, 1, 2, 0, 0, 0, 0, 0};
    public static final short levelSizes[] = {512, 1024, 1024, 4096, 2048, 2048, 2048, 512};
    static boolean dirty2 = false;

    public static final int cheatCodes[][] = {{8, 3, 7, 6, 4, 6, 2, 8, 6, 7}, {7, 3, 8, 3, 2, 5, 6, 2, 7}, {7, 4, 6, 9, 6, 3, 8, 4, 3, 6, 6, 6, 3, 9}};
    /**
     * One entry per cheat sequence holds how many of its digits have been matched so far.
     */
    static int cellCounts[] = new int[cheatCodes.length];
    static int keyState = 0;
    static int keyCode = 0;
    static int actionCode = 0;
    static byte mapBytes[];
    static int cursorX, animFrame, cursorY, activeCount, pendingMode, flagCount, hoverUnit, gravity;

    static int scrollX = 0;

    static String labels[];
    static int cellFlags[][] = {{1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 0, 1, 1, 1, 0, 0}, {0, 0, 0, 1, 1, 0, 0}};
    static int layoutTable[][] = {{34, 0, 2, 0, 0, 32, 32}, {28, 2, 4, 0, 0, 20, 20}, {29, 1, 8, 63, 16, 21, 16}, {42, 8, 2, 32, 0, 32, 32}, {36, 9, 4, 40, 0, 20, 20}, {38, 7, 8, 0, 36, 48, 36}};
    static int effectX[] = new int[8];
    static int effectY[] = new int[8];
    static int effectFrame[] = new int[8];
    static int effectSpan, effectTail, effectCount;

    static byte fileData[] = new byte[384];
    public static int keyQueue[] = new int[10], keyQueueSize = 0;
    public static int itemCount, lastKey = 0;
    public long startTime = 0L;
    public long elapsedTime = 0L;
    public static int viewWidth = 400, gridHeight = 800;
    static long lastFrameTime2;
    static long maxFrameTime, elapsedMillis, frameCount = 0L, frameTime = 0L;
    static int loadedCount, imageCount, loadDone;
    static long sleepTime;
    static int lastCommand = 0;
    static boolean musicStarted;
    static Thread loopThread;
    static boolean running, soundReady;
    static int animFrame2 = 0;
    static long frameDelay = 100L;
    static int menuCursor = 0;
    static int pendingScene = -1;
    public static int tabIndex = 0;
    public static int soundVolumes[] = {1, 1, 1, 1};
    public static int actionCounts[] = {5, 0, 0, 0};
    static int soundIds[] = {13, 14, 15, 16};
    static int soundCursor = 0;
    static int sideIndex = 0;
    public static int musicIds[] = {1, 1}, musicVolumes[] = {5, 5};
    static boolean forceSound = false;
    static Sound soundClips[] = new Sound[16];
    static int currentSound = -1;
    static int cooldownA = 0, cooldownAlert = 0, combo = 0;
    static int barProgress = 0, barSubtick = 0;
    static int savedScene;
    static long lastFrameTime;
    static Vector messageLines;
    static int messageY = 54;
    static Vector pendingEvents;
    static Vector buildingList;
    static int maxTicks = 1200;
    static String lastMessage = "";
    static String flashText;
    static int flashTimer;
    static boolean dirty = false;

    static int handSlots[] = {-1, -1, -1, -1, -1};
    static boolean canContinue = true;
    static int scoreBase = 0, scoreBonus = 0, enemyCount = 0, bulletCount = 0;
    static int listAnim = 100;
    static int health = 0, moveCount = 0;
    static String playerName = "";
    static byte cardDeck[][] = new byte[15][5];
    static byte pendingEvent = 0;
    static String recordNames[] = new String[10];
    static byte difficulty = 0;
    static boolean mapLoaded = true;
    static boolean active = true;
    static byte cellStates[][];
    static byte mapRow[];
    static byte flagBits[];
    static boolean classicMode = true;
    static int focusIndex;
    static byte playerLives[] = new byte[2];
    static byte playerBombs[] = new byte[2];
    static byte ownerA[] = new byte[2];
    static byte ownerB[] = new byte[2];
    static int gold[] = new int[2];
    static short playerX[][] = new short[2][8];
    static short playerY[][] = new short[2][8];
    static short playerZ[][] = new short[2][8];
    static int cameraX = 0;
    static int cameraY = 0;
    static int cursorScreenX = 0;
    static int cursorScreenY = 0;
    static int mapSize = 0;
    static byte mapScale = 1;
    static int mapDepth = 1;
    static int hpA[] = new int[2];
    static int hpB[] = new int[2];
    static long pausedTime = 0L;
    static long lastUpdateTime = -1L;
    static long bestScore = 0L;
    static byte frameTiles[][][] = new byte[2][7][12];
    static short unitStats[][][] = new short[2][6][50];
    static byte spriteFrames[][][] = new byte[2][10][50];
    static int mode = 0;
    static int phaseCount = 0;
    static int hitPoints[] = new int[2];
    static int attackPower[] = new int[2];
    static int defensePower[] = new int[2];
    static int resD[] = new int[2];
    static byte flagsTable[][] = new byte[8][2];
    static int comboTimers[] = new int[5];
    static int attackA[][] = new int[8][2];
    static int attackB[][] = new int[8][2];
    static int defenseA[][] = new int[8][2];
    static int defenseB[][] = new int[8][2];
    static int elementHeights[][] = new int[8][2];
    static int itemBonuses[][] = new int[8][2];
    static int unlockMask[] = new int[2];
    static int pendingId = -1;
    static int activeSlot = -1;
    static byte cardIds[] = new byte[10];
    static byte cardBytes[];
    static byte cardSlots[] = new byte[12];
    static int cardMode = 0;
    static int cardSelA = -1;
    static int cardSelB = -1;
    static int cardSelC = -1;
    static short cardStats[][][] = new short[2][12][50];
    static byte animationFrames[][][] = new byte[2][11][50];
    static byte dataBytes[];
    static int bytePos = 0;
    static int bitPos = 0;
    static int currentAction = -1;
    static InputStream resourceStream;
    static int pieceCount = 0;
    static byte byteTables[][][];
    static byte byteRows[][];
    static int runEnd = 0;
    static byte cheatToken = 0;
    static byte cheatState = 0;
    static byte cheatLevel = 0;
    static byte cheatFlags = 0;
    static byte cheatCount = 0;
    static Vector cheatList = null;

    public GameCanvas(GameMidlet gameMidlet) {
        midlet = gameMidlet;
        instance = this;
    }

    static void startGame() {
        adjustBusy(true);
        stopGame();
        thread = new Thread(midlet);
        System.gc();
        running2 = true;
        thread.start();
        adjustBusy(false);
    }

    private static void stopGame() {
        adjustBusy(true);
        running2 = false;
        thread = null;
        System.gc();
        adjustBusy(false);
    }

    static void gameLoop() {
        paused = true;
        // The loop ends as soon as either flag is cleared. paused stays true only while it runs.
        while (running && running2) {
            // Updates run only while the state is dirty and the current action passes isSolidTile.
            // Otherwise the loop only sleeps.
            if (dirty && isSolidTile(currentAction)) {
                GameCore.updateCellStats();
                GameCore.buildCandidates();
                GameCore.executeCandidates();
            }
            Thread.yield();
            try {
                Thread.sleep(GameCore.pollDelay);
            } catch (Exception _ex) {
            }
        }
        paused = false;
    }

    private static void drawLogoScreen() {
        // The logo is loaded once and cached in backBuffer. If loading fails, nothing is drawn and
        // the load is retried on the next frame.
        if (backBuffer == null)
            backBuffer = GameCore.loadImage("/res/logo.png");
        if (backBuffer == null) {
            return;
        } else {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 208);
            // Anchor 3 centres the image on the 176x208 screen. Anchor 33 (HCENTER | BOTTOM) sets
            // the text on the bottom edge.
            graphics.drawImage(backBuffer, 88, 104, 3);
            graphics.setColor(0xfb7115);
            // Monospace face, plain style, small size.
            graphics.setFont(Font.getFont(32, 0, 8));
            graphics.drawString("www.developer.example", 88, 208, 33);
            return;
        }
    }

    private static void handlePending() {
        if (keyQueueSize > 0) {
            // On the logo screen, any queued key sets busy and clears input.
            showBanner();
            return;
        } else {
            return;
        }
    }

    private static void showBanner() {
        busy = true;
        resetInput();
    }

    static void drawStatusBar() {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 140, 176, 68);
        graphics.drawImage(GameCore.images[9], 0, 130, 20);
        drawHudSlots();
    }

    private static void drawProgressBar(int x, int y, int barW, int barH, int value, int max) {
        int fillW = barW, fillH = barH;
        // A bar taller than wide is vertical and fills from the bottom up. For example, height 33
        // at 50 of 100 gives fillH 16, drawn 17 px lower. max must be nonzero.
        if (barH > barW) {
            fillH = (barH * value) / max;
            y += barH - fillH;
        } else {
            fillW = (barW * value) / max;
        }
        // The y position is relative to the HUD image top at 130. The HUD image is redrawn over
        // the fill inside the clip so its frame covers the bar edges.
        graphics.setClip(x, 130 + y, barW, barH);
        graphics.setColor(0xff00);
        graphics.fillRect(x, 130 + y, fillW, fillH);
        graphics.drawImage(GameCore.images[9], 0, 130, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawBar(int value, int max, int kind) {
        // Kind 0 is the left vertical bar, kind 1 the right vertical bar, and any other value the
        // horizontal bar along the top of the HUD.
        if (kind == 0) {
            drawProgressBar(5, 33, 15, 33, value, max);
        } else if (kind == 1) {
            drawProgressBar(156, 33, 15, 33, value, max);
        } else {
            drawProgressBar(23, 10, 130, 6, value, max);
        }
    }

    private static void drawHudSlots() {
        // Only one panel is shown, in priority order: cardSelA, cardSelB, cardSelC, then the
        // packed pendingId.
        if (cardMode == 0) {
            if (cardSelA != -1) {
                drawEventPanel(cardSelA, 0);
            } else if (cardSelB != -1) {
                drawEventPanel(cardSelB, 1);
            } else if (cardSelC != -1) {
                drawCardPanel(cardSelC, 1);
            } else if (pendingId != -1) {
                // pendingId packs the row in the high byte and the column in the low byte
                drawMoneyPanel((byte) (pendingId >> 8), (byte) (pendingId ^ ((pendingId >> 8) << 8)));
            }
        } else if (cardMode == 1) {
            for (int slot = 0; slot < 12; slot++)
                if (cardSlots[slot] != -1 && animationFrames[0][0x08][cardSlots[slot]] > -1)
                    drawCardPanel(cardSlots[slot], 0);
        } else {
            int drawn = 0;
            int total = 0;
            for (int slot = 0; slot < 12; slot++) {
                if (cardSlots[slot] != -1) {
                    // Sprites fill a grid six per row, spaced 76/6 px apart horizontally and 10 px
                    // apart vertically.
                    drawFrameSprite(0, 50 + (76 * (drawn % 6)) / 6, 169 + (drawn / 6) * 10,
                            animationFrames[0][0][cardSlots[slot]], 0);
                    drawn++;
                    // Each card's stat is scaled to 0..256 of its type's levelSizes entry and then
                    // averaged. For example, 512 of 1024 adds 128. With no cards the bar shows 0.
                    total += cardStats[0][2][cardSlots[slot]] * 256 / levelSizes[animationFrames[0][0][cardSlots[slot]]];
                }
            }
            if (drawn > 0)
                total /= drawn;
            drawBar(total, 256, 2);
        }
    }

    private static void drawCardPanel(int slot, int side) {
        drawFrameSprite(side, 88, 177, animationFrames[side][0][slot], 0);
        drawBar(cardStats[side][2][slot], levelSizes[animationFrames[side][0][slot]], 2);
        drawBar(attackA[animationFrames[side][0][slot]][side], 108, 1);
        drawBar(attackB[animationFrames[side][0][slot]][side], 14, 0);
    }

    private static void drawMoneyPanel(int row, int col) {
        int state = 0;
        // Only the low two bits of the cell state choose the icon: 3 gives icon 1, 2 gives icon 2,
        // and anything else gives icon 0.
        if ((cellStates[row][col] & 3) == 3)
            state = 1;
        else if ((cellStates[row][col] & 3) == 2)
            state = 2;
        else
            state = 0;
        drawIcon(27, 177, state);
        drawTextAt(88, 156, "$" + (getPieceCell(row, col) / 2), 0);
    }

    private static void drawEventPanel(int slot, int side) {
        drawAnimSprite(side, 42, 177, spriteFrames[side][0][slot], 0);
        drawBar(unitStats[side][2][slot], levelSizes[spriteFrames[side][0][slot]], 2);
        drawBar(attackA[spriteFrames[side][0][slot]][side], 108, 1);
        drawBar(attackB[spriteFrames[side][0][slot]][side], 14, 0);
        if (spriteFrames[side][3][slot] < 127) {
            // Values 0 to 126 select 0 to 7 segments of 9 px out of the 72 px frame. For example,
            // 64 gives 8*64 >> 7 = 4 segments, 36 px. The shift applies after the multiply.
            int width = (8 * spriteFrames[side][3][slot] >> 7) * 9;
            Image icon = GameCore.images[23];
            drawImageClipped(graphics, icon, 78, 152, 0, 0, 72, 8);
            drawImageClipped(graphics, icon, 78, 152, 0, 8, width, 8);
        }
        switch (spriteFrames[side][4][slot]) {
            case 0:
                break;

            case 1:
                drawAligned(24, 192, (new StringBuffer()).append("").append(spriteFrames[side][5][slot]).append("x").toString(), 0, 0);
                drawFrameSprite(side, 88, 182, animationFrames[side][0][spriteFrames[side][9][slot]], 0);
                break;

            case 2:
                drawMarker(88, 177, spriteFrames[side][9][slot]);
                break;
        }
    }

    static void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
    }

    public final void paint(Graphics graphics) {
        try {
            renderFrame(graphics);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void renderFrame(Graphics canvasGraphics) {
        try {
            frameCounter++;
            // Helper draw methods use the static graphics field, so it is refreshed from the
            // canvas before any drawing.
            graphics = canvasGraphics;
            // While animFrame2 is positive on screens above 1, only the "Please wait" strip is
            // drawn and the scene is skipped. The dots blink 10 frames on and 10 off.
            if (animFrame2 > 0 && currentAction > 1 && GameCore.images[14] != null) {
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
            switch (currentAction) {
                case -1:
                    drawIntroScreen();
                    break;
                case 0:
                    drawLogoScreen();
                    break;
                case 1:
                    drawMenuScreen();
                    break;
                case 2:
                    GameCore.drawScreen();
                    break;
                case 3:
                    measureFrame();
                    break;
                case 4:
                    GameCore.drawMap();
                    break;
                case 5:
                    drawLevelSelect();
                    break;
                case 6:
                    drawUpgradePanel();
                    break;
                case 7:
                    drawBuyPanel();
                    break;
                case 8:
                    drawSidePanel();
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
                    drawSummaryHeader();
                    break;
                case 13:
                    drawStatsHeader();
                    break;
                case 14:
                    GameCore.drawMinimap();
                    break;
                case 15:
                    GameCore.drawProgressScreen();
                    break;
                case 16:
                    try {
                        GameCore.drawListScreen();
                    } catch (Exception _ex) {
                    }
                    break;
                case 17:
                    drawMenuTitle();
                    break;
            }
        } catch (Exception _ex) {
        }
    }

    static void startSoundThread() {
        loadDone = 0;
        imageCount = 55;
        loadedCount = 0;
        // The loop thread is started only when none exists. Counters reset on every call.
        if (loopThread == null) {
            loopThread = new Thread(instance);
            loopThread.start();
        }
    }

    static void stopSoundThread() {
        running = false;
    }

    static void restartGame() {
        runAction(3);
        startGame2();
        dirty = true;
        // A restart uses a 10 ms frame delay. resetGame restores 100 ms.
        frameDelay = 10L;
    }

    static void restartFromPause() {
        runAction(3);
        frameDelay = 10L;
        startGame();
    }

    private static void updateFrame() {
        repaintNow();
    }

    private static void tick() {
        // While animFrame2 is positive, queued keys are neither processed nor cleared, and no
        // repaint is requested.
        if (animFrame2 > 0)
            return;
        switch (currentAction) {
            case 0:
                handlePending();
                break;

            case 2:
                GameCore.updateTransition();
                break;

            case 3:
                updateScroll();
                break;

            case 4:
                GameCore.handleMapKeys();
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
                GameCore.handleSelectInput();
                break;

            case 15:
                GameCore.updateScrollAnim();
                break;

            case 16:
                GameCore.updateListAnimation();
                break;
        }
        // Input is handled after the per-screen update and before the repaint, so the repaint
        // reflects the keys just read.
        processEvents();
        updateFrame();
    }

    /**
     * The index is the row of cheatCodes whose whole sequence was just entered.
     */
    private static void handleCheat(int index) {
        switch (index) {
            case 0:
                barProgress = 0;
                runAction(13);
                break;
            case 1:
                dirty2 = !dirty2;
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
            for (int index = 0; index < cellCounts.length; index++)
                if (keyCode >= 48 && keyCode <= 57) {
                    int digit = keyCode - 48;
                    if (digit == cheatCodes[index][cellCounts[index]]) {
                        cellCounts[index]++;
                        if (cellCounts[index] == cheatCodes[index].length) {
                            cellCounts[index] = 0;
                            handleCheat(index);
                        }
                    } else {
                        // A wrong digit resets the count to 0 without testing it as the first
                        // digit of a new attempt.
                        cellCounts[index] = 0;
                    }
                } else {
                    cellCounts[index] = 0;
                }
        }
        switch (currentAction) {
            case -1:
                break;

            case 0:
                showBanner();
                break;

            case 1:
                handleSelectInputMenu();
                break;

            case 2:
                GameCore.handleInput();
                break;

            case 3:
                handleKeyPress();
                break;

            case 4:
                GameCore.handleMapSelection();
                break;

            case 5:
                navigateMenu();
                break;

            case 6:
                handleUpgradeKeys();
                break;

            case 7:
                handleUnitKeys();
                break;

            case 8:
                handleSideKeys();
                break;

            case 9:
                dismissMessage();
                break;

            case 10:
                handleListKeys();
                break;

            case 11:
                checkEndState();
                break;

            case 12:
            case 13:
                handleSaveKeys();
                break;

            case 14:
                GameCore.handleSelectNavigation();
                break;

            case 15:
                GameCore.handleScrollKeys();
                break;

            case 16:
                GameCore.handleListInput();
                break;

            case 17:
                resetGame2();
                break;
        }
    }

    private static void processEvents() {
        for (int index = 0; index < keyQueueSize; index++) {
            keyCode = keyQueue[index];
            // Queue entries carry the key state in the top four bits (0xf000). decodeKey and
            // mapKeyCode then derive the key and action.
            keyState = keyCode & 0xf000;
            keyCode = decodeKey(keyCode);
            actionCode = mapKeyCode(keyCode);
            processInput();
        }

        // The queue is emptied only after every entry has been dispatched in arrival order.
        keyQueueSize = 0;
    }

    // Sine over a 256-step circle, read from a quarter-wave table and scaled by 512.
    public static int sine(int angle) {
        int idx;
        // Each quadrant mirrors or negates the first: 65 to 128 read the table backwards, 129 to
        // 192 read it forwards negated, and 193 to 255 read it backwards negated.
        if ((idx = angle & 0xff) <= 64)
            return mapBytes[idx >> 1] << 9;
        if (idx <= 128)
            return mapBytes[64 - (idx >> 1)] << 9;
        if (idx <= 192)
            return -mapBytes[(idx - 128) >> 1] << 9;
        else
            return -mapBytes[128 - (idx >> 1)] << 9;
    }

    public static int cosine(int angle) {
        // Adding 64, a quarter of the 256-step circle, turns the sine into the cosine.
        return sine(angle + 64);
    }

    private static void resetGame() {
        resetInput();
        setScene(0);
        runAction(11);
        dirty = false;
        frameDelay = 100L;
    }

    private static void setScene(int scene) {
        cursorX = scene;
        animFrame = 0;
        if (scene == 0) {
            // Scene 0 start values in 16.16: x = -48 px, y = -18 px, x speed 2 px per frame, y
            // speed 0.5 px per frame. cursorY 0 means the flyer has not crossed its mark yet.
            activeCount = -3145728;
            pendingMode = -1179648;
            flagCount = 131072;
            hoverUnit = 32768;
            resetEffects();
            cursorY = 0;
        } else if (scene == 1) {
            clearEffects();
        } else if (scene == 2)
            gravity = -300;
        // labels must hold an entry for every scene number passed here.
        GameCore.initTextPanel(0, 176, 176, 32, labels[scene], 0);
    }

    static void newGame() {
        resetGame();
    }

    private static void checkEndState() {
        // Only these two action codes react here. The campaign starts only once more than 4 frames
        // have passed, and earlier presses just clear input.
        if (actionCode == 8 || actionCode == 14) {
            resetInput();
            if (animFrame > 4)
                GameCore.startCampaign();
        }
    }

    private static void drawBackground() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        Image background = GameCore.images[12];
        int tileWidth = background.getWidth();
        int tileHeight = background.getHeight();
        // Rounding up covers the full width. For example, 40 px tiles give (176 + 39) / 40 = 5
        // columns.
        int cols = (176 + tileWidth - 1) / tileWidth;
        int rows = (144 + tileHeight - 1) / tileHeight;
        // The clip stays on the 176x144 scene area after this returns.
        graphics.setClip(scrollX, 32, 176, 144);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++)
                graphics.drawImage(background, scrollX + col * tileWidth, 32 + row * tileHeight, 20);
        }

    }

    private static void drawCharacter(int poseIndex, boolean flipped) {
        // A flipped draw always uses strip frame 0 plus a 22x11 overlay taken from x 230 (5 * 46).
        // Unflipped poses 0 to 3 shift to frames 1 to 4.
        if (flipped) {
            poseIndex = 0;
        } else {
            poseIndex++;
        }
        drawImageClipped(graphics, GameCore.images[22], scrollX + 120, 78, poseIndex * 46, 0, 46, 42);
        if (flipped)
            drawImageClipped(graphics, GameCore.images[22], scrollX + 80, 76, 230, 0, 22, 11);
    }

    private static void drawAnimation() {
        // The animation advances every 4 frames over a 32-step cycle. Bit 4 marks the second half
        // of the cycle.
        int frameIndex = animFrame / 4 & 31;
        boolean flip = (frameIndex & 0x10) != 0;
        int pose = frameIndex &= 0xf;
        // Steps 8 to 11 map to poses 3 down to 0, and 12 to 15 go negative (-1 to -4). Steps 4 to
        // 7 are held at pose 3 by the next clamp.
        if (pose >= 8)
            pose = 0xb - pose;
        boolean toggle = false;
        if (pose > 3)
            pose = 3;
        // A negative pose becomes the flipped frame only for even values in the second half of the
        // cycle (steps 29 and 31). The rest show pose 0.
        if (pose < 0) {
            toggle = (pose & 1) == 0 && flip;
            pose = 0;
        }
        drawCharacter(pose, toggle);
    }

    private static void drawFlyer() {
        // Positions and speeds are 16.16 fixed point.
        int x = activeCount >> 16;
        int y;
        // The frame when the flyer's lower edge (y + 18) first passes 80 is stored in cursorY,
        // only once. The rings and the scene switch time from it.
        if ((y = pendingMode >> 16) + 18 > 80 && cursorY == 0)
            cursorY = animFrame;
        y += 32;
        if (animFrame % 4 == 0)
            addEffect(x + 12, y + 9);
        drawImageClipped(graphics, GameCore.images[38], scrollX + x, y, 0, 0, 48, 36);
        activeCount += flagCount;
        pendingMode += hoverUnit;
        // Vertical speed grows by 2048 (1/32 px) every frame. Starting at 32768 (0.5 px), the path
        // curves downward.
        hoverUnit += 2048;
    }

    private static void drawRings() {
        // Both half-discs grow 20 px per frame from the frame stored in cursorY. Three frames
        // later the radius is 80. The arc from 0 to 180 degrees draws the upper half only.
        int radius = (1 + animFrame - cursorY) * 20;
        int radiusH = radius;
        graphics.setColor(0xf0f000);
        graphics.fillArc(scrollX + 88 - radiusH, 132 - radius, radiusH * 2, radius * 2, 0, 180);
        graphics.setColor(0xf0f0f0);
        graphics.fillArc(scrollX + 88 - radiusH / 2, 132 - radius / 2, radiusH, radius, 0, 180);
    }

    private static void drawIntroScene() {
        if (animFrame % 2 == 0)
            GameCore.updateRotation();
        GameCore.drawSelectionRing(scrollX + 0 + 140, 52, 0, 4);
        graphics.drawImage(GameCore.images[46], scrollX + 0, 126, 36);
        if (cursorY > 0)
            drawRings();
        if (animFrame > 100 && pendingMode >> 16 < 80)
            drawFlyer();
        if (cursorY == 0)
            updateEffects();
        graphics.drawImage(GameCore.images[45], scrollX + 0, 176, 36);
        drawAnimation();
        // Ten frames after the flyer crosses its mark, the intro moves on to scene 1.
        if (cursorY > 0 && animFrame > cursorY + 10)
            setScene(1);
    }

    private static void drawCountdown() {
        if (GameCore.images[47] == null)
            return;
        if (effectCount > 0)
            drawRing(88, 104, effectCount * 20);
        drawEffectsByParity(0);
        graphics.drawImage(GameCore.images[47], 88, 104, 3);
        drawEffectsByParity(1);
        if (effectCount > 0)
            drawRing(88, 104, effectCount * 10);
        // While effectTail is positive, an effect spawns every effectTail frames. effectTail
        // shrinks on spawns where animFrame / effectTail is a multiple of 3, so spawns come
        // faster. The > 0 test also keeps the modulo from dividing by zero.
        if (effectTail > 0) {
            if (animFrame % effectTail == 0) {
                spawnEffect();
                if (animFrame / effectTail % 3 == 0)
                    effectTail--;
            }
        } else {
            // Once spawning ends, the rings grow one step per frame. After 16 frames the scene
            // switches to 2.
            effectCount++;
            if (effectCount > 15)
                setScene(2);
        }
    }

    private static void drawSceneImage(Image img, int destX, int destY, int offsetX, int offsetY, int width, int height) {
        // The clip is the scene area intersected with the destination rectangle. The offset picks
        // the sub-image shown there, and the full-screen clip is restored afterwards.
        graphics.setClip(scrollX + 0, 32, 176, 144);
        graphics.clipRect(scrollX + destX, destY, width, height);
        graphics.drawImage(img, scrollX + destX - offsetX, destY - offsetY, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawPanelImage(int x, int y) {
        drawSceneImage(GameCore.images[15], x, y, 0, 0, 64, 32);
    }
}
