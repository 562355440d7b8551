import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    static GameCanvas instance;
    static Random random = new Random(System.currentTimeMillis());
    static String message = "";
    static Thread thread;
    static boolean running = false;
    static boolean paused = false;
    static Image backBuffer;
    static boolean busy = false;
    static Graphics graphics;
    static int tileSize = 8;
    /**
     * Each per-type table has 8 entries, for types 0 to 7. sizeTable and levelSizes are indexed by
     * the type byte in row 0 of animationFrames or spriteFrames, and levelTypes by pendingScene.
     */
    public static final int[][] costTable = {{1000, 1500, 2000}, {1000, 1500, 2000}, {1500, 2000, 2500}, {1500, 2000, 2500},
            {2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}};
    public static final int[] hpTable = {10, 10, 10, 15, 15, 18, 20, 20};
    public static final byte[] levelTypes = {0, 0, 0, 2, 2, 2, 1, 1};
    public static final byte[] sizeTable = {23, 24, 43, 64, 64, 64, 32, 32};
    public static final short[] levelScores = {100, 500, 1000, 2000, 1000, 1500, 200, 200};
    public static final byte[] levelFlags = {1, 1, 2, 0, 0, 0, 0, 0};
    public static final short[] levelSizes = {512, 1024, 1024, 4096, 2048, 2048, 2048, 512};
    static int[] cellCounts = new int[typeTable.length];
    static int keyState = 0;
    static int keyCode = 0;
    static int actionCode = 0;
    static byte[] mapBytes;
    static int cursorX;
    static int scrollX = 0;
    static int spareA;
    static int effectTail;
    static byte[] fileData = new byte[384];
    public static int itemCount;
    public static int lastKey = 0;
    public static int viewWidth = 400;
    static long frameDelay = 100L;
    static int pendingScene = -1;
    public static int[] actionCounts = {5, 0, 0, 0};
    static int cooldownA = 0;
    static int cooldownAlert = 0;
    static int combo = 0;
    static long lastFrameTime;
    static Vector pendingEvents;
    static Vector buildingList;
    static int flashTimer;
    static boolean dirty = false;
    static int[] handSlots = {-1, -1, -1, -1, -1};
    static boolean canContinue = true;
    static int scoreBase = 0;
    static int scoreBonus = 0;
    static int enemyCount = 0;
    static int bulletCount = 0;
    static int listAnim = 100;
    static int health = 0;
    static int moveCount = 0;
    static byte[][] cardDeck = new byte[15][5];
    static boolean mapLoaded = true;
    static boolean classicMode = true;
    static int focusIndex;
    static byte[] playerLives = new byte[2];
    static byte[] playerBombs = new byte[2];
    static byte[] ownerA = new byte[2];
    static byte[] ownerB = new byte[2];
    static int[] gold = new int[2];
    static short[][] playerX = new short[2][8];
    static short[][] playerY = new short[2][8];
    static short[][] playerZ = new short[2][8];
    static int cameraX = 0;
    static int cameraY = 0;
    static int cursorScreenX = 0;
    static int cursorScreenY = 0;
    static int mapSize = 0;
    static byte mapScale = 1;
    static int mapDepth = 1;
    static int[] hpA = new int[2];
    static int[] hpB = new int[2];
    static long pausedTime = 0L;
    static long lastUpdateTime = -1L;
    static long bestScore = 0L;
    static byte[][][] frameTiles = new byte[2][7][12];
    static short[][][] unitStats = new short[2][6][50];
    static byte[][][] spriteFrames = new byte[2][10][50];
    static int mode = 0;
    static int phaseCount = 0;
    static int[] hitPoints = new int[2];
    static int[] attackPower = new int[2];
    static int[] defensePower = new int[2];
    static int[] resD = new int[2];
    static byte[][] flagsTable = new byte[8][2];
    static int[] comboTimers = new int[5];
    static int[][] attackA = new int[8][2];
    static int[][] attackB = new int[8][2];
    static int[][] defenseA = new int[8][2];
    static int[][] defenseB = new int[8][2];
    static int[][] elementHeights = new int[8][2];
    static int[][] itemBonuses = new int[8][2];
    static int[] unlockMask = new int[2];
    static int pendingId = -1;
    static int activeSlot = -1;
    static byte[] cardIds = new byte[10];
    static byte[] backupData;
    static byte[] cardSlots = new byte[12];
    static int cardMode = 0;
    static int cardSelA = -1;
    static int cardSelB = -1;
    static int cardSelC = -1;
    static short[][][] cardStats = new short[2][12][50];
    static byte[][][] animationFrames = new byte[2][11][50];
    static byte[] bitBuffer;
    static int bytePos = 0;
    static int bitPos = 0;

    // Applies the bonus of the given upgrade to one side's unit tables.
    static void applyUpgrade(int index, int unit) {
        // unit picks the column (0 or 1) of the [8][2] tables; the row is the type affected.
        switch (index) {
            case 0:
                defenseA[0][unit] += 2;
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                animateElement(0, unit);
                animateElement(1, unit);
                animateElement(2, unit);
                animateElement(6, unit);
                return;
            case 4:
                itemBonuses[1][unit] += 16;
                itemBonuses[2][unit] += 16;
                itemBonuses[6][unit] += 16;
                return;
            case 5:
                // 2 << 1 adds 4.
                attackA[1][unit] += 2 << 1;
                attackA[2][unit] += 2 << 1;
                attackA[6][unit] += 2 << 1;
                return;
            case 6:
                attackB[0][unit] += 2;
                attackB[1][unit] += 2;
                attackB[2][unit] += 2;
                attackB[3][unit] += 2;
                attackB[4][unit] += 2;
                attackB[5][unit] += 2;
                attackB[6][unit] += 2;
                attackB[7][unit] += 2;
                return;
            case 7:
                defenseA[1][unit] += 0;
                defenseA[2][unit] += 0;
                return;
            default:
                return;
        }
    }

    private static void clearSelection() {
        for (byte b = 0; b < 12; b++) {
            if (cardSlots[b] != -1) {
                // Setting a bit and then toggling it always clears it. 16 >> 3 is 2, the same
                // in-hand bit that addToHand sets with |= 2.
                cardStats[0][11][cardSlots[b]] |= 16 >> 3;
                cardStats[0][11][cardSlots[b]] ^= 16 >> 3;
                cardSlots[b] = -1;
            }
        }
        cardMode = 0;
        if (cardSelA != -1) {
            // This uses the same set-then-toggle idiom to clear bit 1, which selectBuilding sets.
            unitStats[0][3][cardSelA] |= 1;
            unitStats[0][3][cardSelA] ^= 1;
            cardSelA = -1;
        }
        if (cardSelB != -1) {
            unitStats[1][3][cardSelB] |= 1;
            unitStats[1][3][cardSelB] ^= 1;
            cardSelB = -1;
        }
        if (cardSelC != -1) {
            cardStats[1][11][cardSelC] |= 16 >> 3;
            cardStats[1][11][cardSelC] ^= 16 >> 3;
            cardSelC = -1;
        }
        if (pendingId != -1) {
            pendingId = -1;
        }
    }

    private static boolean hasSelection() {
        if (cardMode > 0) {
            return true;
        }
        if (cardSelA != -1) {
            return true;
        }
        if (cardSelB != -1) {
            return true;
        }
        if (cardSelC != -1) {
            return true;
        }
        return pendingId != -1;
    }

    private static int findFreeSlot() {
        for (byte b = 0; b < 12; b++) {
            if (cardSlots[b] == -1) {
                return b;
            }
        }
        return -1;
    }

    /**
     * Returns the slot used, or -1 when all 12 slots are taken. The same value can be added twice
     * and then takes two slots. cardMode must always equal the number of slots that are not -1.
     */
    private static int addToHand(int value) {
        int n;
        if ((n = findFreeSlot()) == -1) {
            return -1;
        }
        cardSlots[n] = (byte) value;
        cardMode++;
        cardStats[0][11][value] |= 2;
        return n;
    }

    private static int replaceHand(int index) {
        clearSelection();
        return addToHand(index);
    }

    /**
     * Clears every slot holding index and decrements cardMode once per slot, which keeps the count
     * right when duplicates were added.
     */
    private static void removeFromHand(int index) {
        cardStats[0][11][index] |= 2;
        cardStats[0][11][index] ^= 2;
        for (byte b = 0; b < 12; b++) {
            if (cardSlots[b] == index) {
                cardMode--;
                cardSlots[b] = -1;
            }
        }
    }

    private static void deployUnit(int n2) {
        clearSelection();
        for (byte b = 0; b < 50; b++) {
            // Because of &&, addToHand is called only when the unit's row 8 is at least 0, its
            // type is n2 and it lies within half its sizeTable size of the view. The loop stops
            // once the hand is full.
            if (animationFrames[0][8][b] > -1 && animationFrames[0][0][b] == n2 && inViewMargin(cardStats[0][0][b], cardStats[0][1][b], sizeTable[animationFrames[0][0][b]] >> 1) && addToHand(b) == -1) {
                return;
            }
        }
    }

    /**
     * Rewrites group n from the current hand, in slot order.
     */
    static void flushHand(int n) {
        clearSlotList(n, 0);
        for (byte b = 0; b < 12; b++) {
            if (cardSlots[b] != -1) {
                addToSlotList(cardSlots[b], 0, n);
            }
        }
    }

    /**
     * Loads group n (0 to 6) from frameTiles. Entries of -1 are skipped, and loading stops when
     * the hand is full.
     */
    static void refillHand(int n) {
        clearSelection();
        for (byte b = 0; b < 12; b++) {
            if (frameTiles[0][n][b] != -1 && addToHand(frameTiles[0][n][b]) == -1) {
                return;
            }
        }
    }

    /**
     * The parameter shadows the field, hence the GameCanvas. qualifier. clearSelection runs first
     * so that only this building stays selected.
     */
    private static void selectBuilding(int cardSelA, int n) {
        clearSelection();
        if (n == 0) {
            GameCanvas.cardSelA = cardSelA;
        } else {
            GameCanvas.cardSelB = cardSelA;
        }
        unitStats[n][3][cardSelA] |= 1;
    }

    /**
     * Side 0 goes through the hand, so several units can be held at once. Side 1 allows a single
     * unit, kept in cardSelC.
     */
    private static void selectUnit(int index, int n) {
        if (n == 0) {
            replaceHand(index);
            return;
        }
        clearSelection();
        cardSelC = index;
        cardStats[n][11][index] |= 16 >> 3;
    }

    private static boolean hasIdleUnit() {
        if (cardMode == 0) {
            return false;
        }
        for (int i = 0; i < 12; i++) {
            if (cardSlots[i] != -1 && animationFrames[0][0][cardSlots[i]] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends order n to every unit in the hand; with an empty hand nothing happens.
     */
    private static void broadcastOrder(int n, int n2, int n3, int n4, int n5, int n6) {
        for (int i = 0; i < 12; i++) {
            if (cardSlots[i] != -1) {
                commandUnit(n, cardSlots[i], 0, n2, n3, n4, n5, n6);
            }
        }
    }

    private static void handleTouchPress() {
        short n = (short) (cursorScreenX + cameraX);
        short n2 = (short) (cursorScreenY + cameraY);
        if (mode == 5) {
            byte b = (byte) pendingScene;
            // Converts the world point to grid cells, using 32-pixel steps in x and 16-pixel steps
            // in y. Shift binds looser than + and -, so the sum and the difference are halved.
            // Example: world (96, 32) gives 3 + 2 >> 1 = 2 and 3 - 2 >> 1 = 0, which is cell (2,
            // 0).
            int n3 = (cursorScreenX + cameraX >> 5) + (cursorScreenY + cameraY >> 4) >> 1;
            int n4 = (cursorScreenX + cameraX >> 5) - (cursorScreenY + cameraY >> 4) >> 1;
            byte b2;
            if (canPlace(n3, n4, b2 = levelTypes[b], b2)) {
                // Converts the cell back to a world position, with x moved right by the footprint
                // b2 in 32-pixel steps.
                commandUnit(8, cardSlots[0], 0, b,
                        (short) ((((n >> 5) + (n2 >> 4) >> 1) + ((n >> 5) - (n2 >> 4) >> 1) << 5) + (b2 << 5)),
                        (short) (((n >> 5) + (n2 >> 4) >> 1) - ((n >> 5) - (n2 >> 4) >> 1) << 4), -1, -1);
            }
            // Placement mode ends after any tap, even when canPlace refuses the spot.
            mode = 0;
            return;
        }
        // Side 0 is tested before side 1, and within each side units come before buildings. The
        // first hit handles the tap and returns.
        for (int i = 0; i < 2; i++) {
            int playerUnitAt;
            if ((playerUnitAt = findPlayerUnitAt(n, n2, i)) > -1) {
                if (i == 0) {
                    // A tap on a unit that is already in the hand goes to handleEntityTap.
                    if ((cardStats[i][11][playerUnitAt] & 16 >> 3) != 0) {
                        handleEntityTap();
                    } else if (cardStats[i][2][playerUnitAt] < levelSizes[animationFrames[i][0][playerUnitAt]] && hasIdleUnit()) {
                        broadcastOrder(11, playerUnitAt, -1, -1, -1, -1);
                    } else {
                        selectUnit(playerUnitAt, i);
                    }
                } else if (cardMode > 0) {
                    broadcastOrder(4, playerUnitAt, -1, -1, -1, -1);
                } else {
                    clearSelection();
                    selectUnit(playerUnitAt, 1);
                }
                return;
            }
            int enemyUnitAt;
            if ((enemyUnitAt = findEnemyUnitAt(n, n2, i)) > -1) {
                if (i == 0) {
                    if ((unitStats[i][3][enemyUnitAt] & 1) != 0) {
                        handleEntityTap();
                    } else if (spriteFrames[i][3][enemyUnitAt] < 0x7F && spriteFrames[i][4][enemyUnitAt] == 0) {
                        broadcastOrder(9, enemyUnitAt, -1, -1, -1, -1);
                    } else if (unitStats[i][2][enemyUnitAt] < levelSizes[spriteFrames[i][0][enemyUnitAt]] && hasIdleUnit()) {
                        broadcastOrder(10, enemyUnitAt, -1, -1, -1, -1);
                    } else {
                        selectBuilding(enemyUnitAt, i);
                    }
                } else if (cardMode > 0) {
                    broadcastOrder(5, enemyUnitAt, -1, -1, -1, -1);
                } else {
                    clearSelection();
                    selectBuilding(enemyUnitAt, 1);
                }
                return;
            }
        }
        int n5;
        int n6;
        if (inBounds(n5 = (n >> 5) + (n2 >> 4) >> 1, n6 = (n >> 5) - (n2 >> 4) >> 1)) {
            if (getPieceCell(n5, n6) > 0 && cardMode > 0) {
                broadcastOrder(7, -1, n, n2, -1, -1);
                return;
            }
            if (cardMode > 0) {
                broadcastOrder(2, -1, n, n2, -1, -1);
            } else {
                clearSelection();
                pendingId = GameCore.packPoint(n5, n6);
            }
        }
    }

    private static void handleEntityTap() {
        short n = (short) (cursorScreenX + cameraX);
        short n2 = (short) (cursorScreenY + cameraY);
        int playerUnitAt;
        if ((playerUnitAt = findPlayerUnitAt(n, n2, 0)) > -1) {
            if (animationFrames[0][0][playerUnitAt] == 0) {
                changeState(5);
                return;
            }
            deployUnit(animationFrames[0][0][playerUnitAt]);
            return;
        }
        int enemyUnitAt;
        if ((enemyUnitAt = findEnemyUnitAt(n, n2, 0)) > -1) {
            if (spriteFrames[0][3][enemyUnitAt] < 0x7F) {
                return;
            }
            if (spriteFrames[0][4][enemyUnitAt] != 0) {
                return;
            }
            resetTabLevels();
            resetSideLevels();
            // Building types 3, 4 and 5 map to states 6, 7 and 8.
            changeState(6 + spriteFrames[0][0][enemyUnitAt] - 3);
            return;
        }
        int n3;
        if ((n3 = findPlayerUnitAt(n, n2, 1)) != -1) {
            broadcastOrder(4, (byte) n3, n, n2, -1, -1);
            return;
        }
        broadcastOrder(3, -1, n, n2, -1, -1);
    }

    private static void updateScroll() {
        updateMessageTimer();
        if (classicMode) {
            GameCore.updateParts();
        }
        mapLoaded = false;
        GameCore.updateRotation();
        // Side 0 is checked first, so if both teams are defeated in the same frame, state 12 wins
        // and nothing else updates that frame.
        if (isTeamDefeated(0)) {
            resetCounters();
            changeState(12);
            return;
        }
        if (isTeamDefeated(1)) {
            resetCounters();
            changeState(13);
            return;
        }
        if (cooldownA > 0) {
            cooldownA--;
        }
        if (cooldownAlert > 0) {
            cooldownAlert--;
        }
        if (combo > 0) {
            combo--;
        }
        int n = 0;
        int n2 = 0;
        // itemCount is read as a bitmask of held directions. Diagonals move both axes, and
        // opposite directions cancel to zero, which also resets the speed.
        if ((itemCount & 4) != 0) {
            n += -tileSize;
        }
        if ((itemCount & 0x20) != 0) {
            n += tileSize;
        }
        if ((itemCount & 2) != 0) {
            n2 += -tileSize;
        }
        if ((itemCount & 0x40) != 0) {
            n2 += tileSize;
        }
        if ((itemCount & 8) != 0) {
            n += -tileSize;
            n2 += -tileSize;
        }
        if ((itemCount & 0x10) != 0) {
            n += tileSize;
            n2 += -tileSize;
        }
        if ((itemCount & 0x80) != 0) {
            n += -tileSize;
            n2 += tileSize;
        }
        if ((itemCount & 0x2000) != 0) {
            n += tileSize;
            n2 += tileSize;
        }
        // Scroll speed grows while a direction is held and resets when released.
        if (n == 0 && n2 == 0) {
            tileSize = 8;
        } else {
            scrollView(n, n2);
            // Speed grows by 30% per frame with integer rounding: 8, 10, 13, 16, 20, then 26,
            // which is capped to 24.
            tileSize = 13 * tileSize / 10;
            if (tileSize > 24) {
                tileSize = 24;
            }
        }
        GameCore.updateUnits();
    }

    private static void handleKeyPress() {
        if (keyState == 32768) {
            // Back cancels the innermost state first: placement mode, then any selection. It
            // leaves for the menu only when nothing is selected.
            if (actionCode == 15) {
                if (mode == 5) {
                    mode = 0;
                } else if (!hasSelection()) {
                    changeState(2);
                    GameCore.enterMainMenu();
                    frameDelay = 100L;
                } else {
                    clearSelection();
                }
                return;
            }
            if (actionCode == 8 || actionCode == 14) {
                handleTouchPress();
                return;
            }
            // Key codes follow MIDP: 35 is '#', 42 is '*', 48 is '0', 49 is '1' and, below, 55 is
            // '7'.
            switch (keyCode) {
                case 35:
                    changeState(4);
                    // The shift covers the whole sum or difference, and the result is rounded down
                    // to a multiple of 4. Example: world (128, 32) gives (128 - 64 >> 6) * 4 = 4
                    // and (128 + 64 >> 6) * 4 = 12. Negative values round toward minus infinity.
                    GameCore.setViewOffset((cursorScreenX + cameraX - 2 * (cursorScreenY + cameraY) >> 6) * 4, (cursorScreenX + cameraX + 2 * (cursorScreenY + cameraY) >> 6) * 4);
                    return;
                case 42:
                    changeState(14);
                    GameCore.selectSlot(GameCore.selectedSlot);
                    return;
                case 48:
                    if (pendingEvents.size() > 0) {
                        changeState(10);
                        listAnim = 0;
                        // The list opens on its last element, and this state is not entered when
                        // the list is empty.
                        health = pendingEvents.size() - 1;
                    }
                    return;
                case 49:
                    if (classicMode) {
                        GameCore.resetCampaignState();
                    }
                    return;
                default:
            }
        } else if (keyState == 8192) {
            if (actionCode == 8 || actionCode == 14) {
                handleEntityTap();
                return;
            }
            switch (keyCode) {
                case 55:
                    broadcastOrder(6, -1, (short) (cursorScreenX + cameraX), (short) (cursorScreenY + cameraY), -1, -1);
                    return;
                default:
            }
        }
    }

    /**
     * The read order must match saveState field for field. A field added to one must go in the
     * same position in the other, or every later value is misread.
     */
    static void loadState(DataInputStream dataInputStream) throws Exception {
        classicMode = dataInputStream.readBoolean();
        focusIndex = dataInputStream.readInt();
        GameCore.readFully(dataInputStream, GameCore.settingValues, 0, 4);
        GameCore.readFully(dataInputStream, playerLives, 0, 2);
        GameCore.readFully(dataInputStream, playerBombs, 0, 2);
        GameCore.readFully(dataInputStream, ownerA, 0, 2);
        GameCore.readFully(dataInputStream, ownerB, 0, 2);
        GameCore.readIntArray(dataInputStream, gold, 0, 2);
        GameCore.readShortMatrix(dataInputStream, playerX, 2, 8);
        GameCore.readShortMatrix(dataInputStream, playerY, 2, 8);
        GameCore.readShortMatrix(dataInputStream, playerZ, 2, 8);
        cameraX = dataInputStream.readInt();
        cameraY = dataInputStream.readInt();
        cursorScreenX = dataInputStream.readInt();
        cursorScreenY = dataInputStream.readInt();
        mapSize = dataInputStream.readInt();
        mapScale = dataInputStream.readByte();
        mapDepth = dataInputStream.readInt();
        GameCore.readIntArray(dataInputStream, hpA, 0, 2);
        GameCore.readIntArray(dataInputStream, hpB, 0, 2);
        pausedTime = dataInputStream.readLong();
        lastUpdateTime = dataInputStream.readLong();
        bestScore = dataInputStream.readLong();
        GameCore.readByteCube(dataInputStream, frameTiles, 2, 7, 12);
        GameCore.readShortCube(dataInputStream, unitStats, 2, 6, 50);
        GameCore.readByteCube(dataInputStream, spriteFrames, 2, 10, 50);
        mode = dataInputStream.readInt();
        phaseCount = dataInputStream.readInt();
        GameCore.readIntArray(dataInputStream, hitPoints, 0, 2);
        GameCore.readIntArray(dataInputStream, attackPower, 0, 2);
        GameCore.readIntArray(dataInputStream, defensePower, 0, 2);
        GameCore.readIntArray(dataInputStream, resD, 0, 2);
        GameCore.readByteMatrix(dataInputStream, flagsTable, 8, 2);
        GameCore.readIntArray(dataInputStream, comboTimers, 0, 5);
        GameCore.readIntMatrix(dataInputStream, attackA, 8, 2);
        GameCore.readIntMatrix(dataInputStream, attackB, 8, 2);
        GameCore.readIntMatrix(dataInputStream, defenseA, 8, 2);
        GameCore.readIntMatrix(dataInputStream, defenseB, 8, 2);
        GameCore.readIntMatrix(dataInputStream, elementHeights, 8, 2);
        GameCore.readIntMatrix(dataInputStream, itemBonuses, 8, 2);
        GameCore.readIntArray(dataInputStream, unlockMask, 0, 2);
        pendingId = dataInputStream.readInt();
        activeSlot = dataInputStream.readInt();
        GameCore.readFully(dataInputStream, cardIds, 0, 10);
        backupData = GameCore.readPrefixedByteArray(dataInputStream);
        System.gc();
        GameCore.readFully(dataInputStream, cardSlots, 0, 12);
        cardMode = dataInputStream.readInt();
        cardSelA = dataInputStream.readInt();
        cardSelB = dataInputStream.readInt();
        cardSelC = dataInputStream.readInt();
        GameCore.readShortCube(dataInputStream, cardStats, 2, 12, 50);
        GameCore.readByteCube(dataInputStream, animationFrames, 2, 11, 50);
        loadPieces(dataInputStream, false);
        // This runs last so the rebuilt game uses the loaded fields.
        prepareGame();
    }

    static void prepareGame() {
        // Integer division: mapSize 64 gives 8 chunks. The byte cast holds at most 127, so a
        // mapSize of 1024 or more wraps.
        GameCore.chunkCount = (byte) (mapSize / 8);
        GameCore.difficulty = mapScale;
        GameCore.resetMap(GameCore.difficulty);
        startGame();
        pendingEvents = new Vector();
        buildingList = new Vector();
        // dirty starts false, so the first call only starts the game, and later calls also rebuild
        // the campaign or board. In classic mode with activeSlot -1 it returns before rebuilding.
        if (dirty) {
            if (classicMode) {
                if (activeSlot == -1) {
                    return;
                }
                GameCore.loadCampaign(activeSlot, true);
            } else {
                refreshBoard();
            }
            generateBoard();
            updateSprites();
        }
        dirty = true;
    }

    static void saveState(DataOutputStream dataOutputStream) throws Exception {
        // encodeMap refreshes backupData before it is written further down, so the saved map
        // matches the current one.
        encodeMap();
        dataOutputStream.writeBoolean(classicMode);
        dataOutputStream.writeInt(focusIndex);
        GameCore.writeBytes(dataOutputStream, GameCore.settingValues, 0, 4);
        GameCore.writeBytes(dataOutputStream, playerLives, 0, 2);
        GameCore.writeBytes(dataOutputStream, playerBombs, 0, 2);
        GameCore.writeBytes(dataOutputStream, ownerA, 0, 2);
        GameCore.writeBytes(dataOutputStream, ownerB, 0, 2);
        GameCore.writeIntArray(dataOutputStream, gold, 0, 2);
        GameCore.writeShortMatrix(dataOutputStream, playerX, 2, 8);
        GameCore.writeShortMatrix(dataOutputStream, playerY, 2, 8);
        GameCore.writeShortMatrix(dataOutputStream, playerZ, 2, 8);
        dataOutputStream.writeInt(cameraX);
        dataOutputStream.writeInt(cameraY);
        dataOutputStream.writeInt(cursorScreenX);
        dataOutputStream.writeInt(cursorScreenY);
        dataOutputStream.writeInt(mapSize);
        dataOutputStream.writeByte(mapScale);
        dataOutputStream.writeInt(mapDepth);
        GameCore.writeIntArray(dataOutputStream, hpA, 0, 2);
        GameCore.writeIntArray(dataOutputStream, hpB, 0, 2);
        dataOutputStream.writeLong(pausedTime);
        dataOutputStream.writeLong(lastUpdateTime);
        dataOutputStream.writeLong(bestScore);
        GameCore.writeByteCube(dataOutputStream, frameTiles, 2, 7, 12);
        GameCore.writeShortCube(dataOutputStream, unitStats, 2, 6, 50);
        GameCore.writeByteCube(dataOutputStream, spriteFrames, 2, 10, 50);
        dataOutputStream.writeInt(mode);
        dataOutputStream.writeInt(phaseCount);
        GameCore.writeIntArray(dataOutputStream, hitPoints, 0, 2);
        GameCore.writeIntArray(dataOutputStream, attackPower, 0, 2);
        GameCore.writeIntArray(dataOutputStream, defensePower, 0, 2);
        GameCore.writeIntArray(dataOutputStream, resD, 0, 2);
        GameCore.writeByteMatrix(dataOutputStream, flagsTable, 8, 2);
        GameCore.writeIntArray(dataOutputStream, comboTimers, 0, 5);
        GameCore.writeIntMatrix(dataOutputStream, attackA, 8, 2);
        GameCore.writeIntMatrix(dataOutputStream, attackB, 8, 2);
        GameCore.writeIntMatrix(dataOutputStream, defenseA, 8, 2);
        GameCore.writeIntMatrix(dataOutputStream, defenseB, 8, 2);
        GameCore.writeIntMatrix(dataOutputStream, elementHeights, 8, 2);
        GameCore.writeIntMatrix(dataOutputStream, itemBonuses, 8, 2);
        GameCore.writeIntArray(dataOutputStream, unlockMask, 0, 2);
        dataOutputStream.writeInt(pendingId);
        dataOutputStream.writeInt(activeSlot);
        GameCore.writeBytes(dataOutputStream, cardIds, 0, 10);
        GameCore.writePrefixedByteArray(dataOutputStream, backupData);
        GameCore.writeBytes(dataOutputStream, cardSlots, 0, 12);
        dataOutputStream.writeInt(cardMode);
        dataOutputStream.writeInt(cardSelA);
        dataOutputStream.writeInt(cardSelB);
        dataOutputStream.writeInt(cardSelC);
        GameCore.writeShortCube(dataOutputStream, cardStats, 2, 12, 50);
        GameCore.writeByteCube(dataOutputStream, animationFrames, 2, 11, 50);
        savePieces(dataOutputStream);
    }

    // Appends the low n bits of b to the bit buffer, splitting across bytes when needed.
    private static void writeBits(byte b, int n) {
        // Bits are packed most significant first: the byte shifts left and the new bits enter at
        // the bottom. n must be 1 to 8. The mask keeps only the low n bits of b, so wider values
        // are cut, e.g. a flag count of 5 written with n = 2 stores 1.
        if (8 - bitPos >= n) {
            bitBuffer[bytePos] <<= n;
            byte mask = (byte) ~(byte) (-1 << n);
            bitBuffer[bytePos] |= b & mask;
            bitPos += n;
            if (bitPos == 8) {
                bitPos = 0;
                bytePos++;
            }
        } else {
            int n2 = 8 - bitPos;
            // When n bits do not fit, the high bits fill the rest of this byte and the low bits
            // start the next one. Example: bitPos 6 and n 4 give n2 2, so bits 3..2 go here and
            // bits 1..0 go into the next byte.
            writeBits((byte) (b >> n - n2), n2);
            writeBits(b, n - n2);
        }
    }

    // Reads the next n bits from the bit buffer.
    private static byte readBits(int n) {
        byte b = bitBuffer[bytePos];
        if (8 - bitPos >= n) {
            byte mask = (byte) ~(byte) (-1 << n);
            // This reads from the top of the byte down, mirroring writeBits. It only lines up
            // because flushBits moved the last partial byte's bits to the top. Masking after the
            // shift drops the sign-extension bits of the signed byte.
            byte b2 = (byte) ((byte) (b >> 8 - bitPos - n) & mask);
            bitPos += n;
            if (bitPos == 8) {
                bitPos = 0;
                bytePos++;
            }
            return b2;
        }
        int n2;
        // This splits in the same order as writeBits, high part first, shifted up by the number of
        // bits still to read.
        return (byte) (readBits(n2 = 8 - bitPos) << n - n2 | readBits(n - n2));
    }

    private static void flushBits() {
        if (bitPos != 0) {
            // Left-aligns the final partial byte so readBits finds its bits in the high positions.
            // Example: bits 1, 0, 1 sit as 00000101 with bitPos 3, and shifting by 5 gives
            // 10100000.
            bitBuffer[bytePos] <<= 8 - bitPos;
        }
    }

    // Packs the map cells, piece flags and campaign states into backupData.
    private static byte[] encodeMap() {
        bytePos = 0;
        bitPos = 0;
        bitBuffer = new byte[mapSize * mapSize / 4 + (GameCore.campaignCount + 7) / 8];
        for (int i = 0; i < mapSize; i++) {
            for (int j = 0; j < mapSize; j++) {
                // The section order is fixed: first one bit for each of the mapSize² cells, then 2
                // bits only for cells holding a piece, then the campaign section only in classic
                // mode. A reader must apply the same piece and classicMode tests, or every later
                // bit shifts.
                if (getCellBits(i, j) != 0) {
                    writeBits((byte) 1, 1);
                } else {
                    writeBits((byte) 0, 1);
                }
            }
        }
        for (int k = 0; k < mapSize; k++) {
            for (int l = 0; l < mapSize; l++) {
                if (getPieceCell(k, l) > 0) {
                    writeBits((byte) getFlagCount(k, l), 2);
                }
            }
        }
        if (classicMode) {
            writeBits(GameCore.campaignCount, 8);
            for (int n = 0; n < GameCore.campaignCount; n++) {
                if (GameCore.campaignParts[n].enabled) {
                    writeBits((byte) 1, 1);
                } else {
                    writeBits((byte) 0, 1);
                }
            }
        }
        flushBits();
        // Keeps only the bytes actually used. Example: 19 bits written leave bytePos 2 and bitPos
        // 3, so length is 3.
        int length = bytePos + (bitPos > 0 ? 1 : 0);
        backupData = new byte[length];
        System.arraycopy(bitBuffer, 0, backupData, 0, length);
        bitBuffer = null;
        System.gc();
        return backupData;
    }

}
