import com.nokia.mid.ui.FullCanvas;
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
    static Graphics graphics;
    static boolean started = false;
    static int frameCounter = 0;
    
    public static final byte[] levelTypes = new byte[] {0, 0, 0, 2, 2, 2, 1, 1};
    public static final byte[] spriteSizes = new byte[] {23, 24, 43, 64, 64, 64, 32, 32};
    public static final short[] levelScores = new short[] {100, 500, 1000, 2000, 1000, 1500, 200, 200};
    public static final byte[] levelFlags = new byte[] {1, 1, 2, 0, 0, 0, 0, 0};
    public static final short[] levelSizes = new short[] {512, 1024, 1024, 4096, 2048, 2048, 2048, 512};
    static boolean dirty = false;
    public static final int[][] cheatCodes = new int[][] {
        {8, 3, 7, 6, 4, 6, 2, 8, 6, 7},
        {7, 3, 8, 3, 2, 5, 6, 2, 7},
        {7, 4, 6, 9, 6, 3, 8, 4, 3, 6, 6, 6, 3, 9},
        };
    static int[] cellCounts = new int[cheatCodes.length];
    static int actionCode = 0;
    static byte[] mapBytes;
    static int cursorX;
    static int animFrame;
    static int flagCount;
    static int hoverUnit;
    static int gravity;
    static int scrollX = 0;
    
    static String[] labels;
    static int[][] layoutTable = new int[][] {
        { 34, 0, 2, 0, 0, 32, 32 },
        { 28, 2, 4, 0, 0, 20, 20 },
        { 29, 1, 8, 63, 16, 21, 16 },
        { 42, 8, 2, 32, 0, 32, 32 },
        { 36, 9, 4, 40, 0, 20, 20 },
        { 38, 7, 8, 0, 36, 48, 36 }
    };
    
    static int[] effectX = new int[8];
    static int[] effectFrame = new int[8];
    static int effectTail;
    
    public static int viewWidth = 400;
    static Vector pendingEvents;
    static Vector buildingList;
    static int maxTicks = 1200;
    static String lastMessage = "";
    static String flashText;
    static int flashTimer;
    static boolean active = true;
    static byte[][] cellStates;
    static boolean classicMode = true;
    static byte[] playerLives = new byte[2];
    static byte[] playerBombs = new byte[2];
    static byte[] ownerA = new byte[2];
    static byte[] ownerB = new byte[2];
    static int[] gold = new int[]{0, 0};
    static short[][] playerX = new short[2][8];
    static short[][] playerY = new short[2][8];
    static short[][] playerZ = new short[2][8];
    static int cameraX = 0;
    static int cameraY = 0;
    static int mapSize = 0;
    static int[] hpA = new int[]{0, 0};
    static int[] hpB = new int[]{0, 0};
    static long lastUpdateTime = -1;
    static byte[][][] frameTiles = new byte[2][7][12];
    static short[][][] unitStats = new short[2][6][50];
    static byte[][][] spriteFrames = new byte[2][10][50];
    static int[] hitPoints = new int[]{0, 0},
                 attackPower = new int[]{0, 0},
                 defensePower = new int[]{0, 0},
                 resD = new int[]{0, 0};
    static byte[][] flagsTable = new byte[8][2];
    static int[][] attackA = new int[8][2],
                   attackB = new int[8][2],
                   defenseA = new int[8][2],
                   defenseB = new int[8][2];
    static int[][] elementHeights = new int[8][2],
                   itemBonuses = new int[8][2];
    static int[] unlockMask = new int[]{0, 0};
    
    static int cardMode = 0;
    static int cardSelA = -1,
               cardSelB = -1,
               cardSelC = -1;
    static short[][][] cardStats = new short[2][12][50];
    static byte[][][] animationFrames = new byte[2][11][50];

    static void resetGameState() {
        lastUpdateTime = -1;
        for(int i = 0; i < 2; i++) {
            // Both sides start with an ownerB limit of 5.
            ownerB[i] = 5;
            playerLives[i] = playerBombs[i] = (byte)(ownerA[i] = 0);
            for(int j = 0; j < 8; j++) {
                playerX[i][j] = playerY[i][j] = playerZ[i][j] = 0;
            }
            hpA[i] = 0;
            hitPoints[i] = attackPower[i] = defensePower[i] = resD[i] = hpB[i] = 0;
            attackA[0][i] = 4;
            attackA[1][i] = 32;
            attackA[2][i] = 64;
            attackA[6][i] = 96;
            attackB[0][i] = 1;
            attackB[1][i] = attackB[3][i] = attackB[4][i] = attackB[5][i] = attackB[7][i] = 2;
            attackB[2][i] = 8;
            attackB[6][i] = 4;
            defenseA[0][i] = defenseA[1][i] = 8;
            defenseA[2][i] = 5;
            defenseB[0][i] = defenseB[1][i] = defenseB[6][i] = 16;
            defenseB[2][i] = 12;
            elementHeights[0][i] = 128;
            elementHeights[2][i] = elementHeights[3][i] = elementHeights[4][i] = elementHeights[5][i] = 144;
            elementHeights[1][i] = elementHeights[6][i] = 160;
            elementHeights[7][i] = 100;
            itemBonuses[0][i] = 16;
            itemBonuses[1][i] = 128;
            itemBonuses[2][i] = 150;
            itemBonuses[6][i] = 144;
            for(int j = 0; j < 8; j++) {
                flagsTable[j][i] = 0;
            }
            unlockMask[i] = 0;
            gold[i] = 0;
        }
        cardMode = 0;
        cardSelA = cardSelC = (cardSelB = -1);
        clearUnitSlots();
        clearStructureSlots();
        clearAllSlots();
        clearSelection();
        // New vectors replace any events or buildings left from the previous game.
        pendingEvents = new Vector();
        buildingList = new Vector();        
        lastMessage = "";
        flashText = null;
    }
    private static void startNewGame() {
        GameWorld.clearParts();
        resetGameState();
        // Slots must be emptied before placeInitialUnits fills them, which is why the reset runs
        // first.
        prepareLevel();
        GameWorld.resetMap(1);
        startGame();
        placeInitialUnits();
        classicMode = false;
        GameWorld.campaignParts = null;
    }

    /**
     * Gives both sides their starting gold and places each side's first unit at a random spot
     * in one of the eight outer sectors of a 3x3 split of the map; the second side's sector lies
     * two to five steps around from the first.
     */
    private static void placeInitialUnits() {
        // The place indices below are the eight outer sectors in clockwise order; slots gives a
        // sector's column third and slots at index plus two gives its row third, so sector 0 is
        // the top-left corner, 3 is the right edge's middle, and the centre third is never picked.
        gold[0] = 2200;
        gold[1] = 2200;
        final int[] places = new int[2];
        places[0] = Math.abs(random.nextInt()) % 8;
        // Adding 2 to 5 steps around the ring keeps the second side out of the first side's sector
        // and the two beside it.
        places[1] = (places[0] + Math.abs(random.nextInt()) % 4 + 2) % 8;
        final int[] bases = new int[]{0, 0}, rowBases = new int[]{0, 0};

        // mapSize must be at least 3 here, or the modulo by mapSize / 3 throws
        // ArithmeticException.
        final int[] off1 = new int[]{Math.abs(random.nextInt()) % (mapSize / 3),
                Math.abs(random.nextInt()) % (mapSize / 3)};
        final int[] off2 = new int[]{Math.abs(random.nextInt()) % (mapSize / 3),
                Math.abs(random.nextInt()) % (mapSize / 3)};
        final int[] place_x = new int[]{0, 0}, place_y = new int[]{0, 0};
        final int[] slots = new int[]{0, 0, 0, 1, 2, 2, 2, 1};
        for (int i = 0; i < 2; i++) {
            bases[i] = slots[places[i]] * (mapSize / 3);
            rowBases[i] = slots[(places[i] + 2) % 8] * (mapSize / 3);
            place_x[i] = bases[i] + off1[i];
            place_y[i] = rowBases[i] + off2[i];
        }
        // Addition binds before the shift, so tile (x, y) goes to screen ((x + y) * 32, (x - y) *
        // 16); tile (20, 12) becomes (1024, 128).
        final int slotA = placeUnit(0, 0, place_x[0] + place_y[0] << 5, place_x[0] - place_y[0] << 4, true);
        playerZ[0][0]++;
        // Bought units get -1 in row 3 and 0 in row 11 from addUnit; the starting units are marked
        // with 127 and bit 1 instead.
        animationFrames[0][3][slotA] = 127;
        cardStats[0][11][slotA] |= 1;
        selectUnit(slotA, 0);
        centerView(place_x[0] + place_y[0] << 5, place_x[0] - place_y[0] << 4);
        final int slotB = placeUnit(0, 1, place_x[1] + place_y[1] << 5, place_x[1] - place_y[1] << 4, true);
        animationFrames[1][3][slotB] = 127;
        cardStats[1][11][slotB] |= 1;
        playerZ[1][0]++;
    }
    private static int checkSpawn(final int unitType, final int owner) {
        // Codes: -1 too little gold, -2 the 50-slot cap for units (types below 3) or structures is
        // reached, -3 ownerA plus the type's levelFlags would pass ownerB.
        if(levelScores[unitType] > gold[owner])
            return -1;
        if(unitType < 3) {
            if(playerLives[owner] >= 50) return -2;
            if(ownerA[owner] + levelFlags[unitType] > ownerB[owner]) return -3;
        }
        else if(playerBombs[owner] >= 50) return -2;
        return 0;
    }
    private static int addUnit(final int kind, final int owner) {
        // hpA and the unit or structure count rise before the slot search, so they change even
        // when -1 comes back.
        hpA[owner] += levelSizes[kind];
        int unitIndex;
        if(kind < 3) {
            playerLives[owner]++;
            unitIndex = findFreeUnitSlot(owner);
            if(unitIndex != -1) {
                // Row 8 holds a slot's own index while in use and -1 while free; findFreeUnitSlot
                // and findFreeStructureSlot depend on that.
                animationFrames[owner][0][unitIndex] = (byte)kind;
                cardStats[owner][0][unitIndex] = cardStats[owner][1][unitIndex] = 0;
                animationFrames[owner][2][unitIndex] = 0;
                cardStats[owner][2][unitIndex] = levelSizes[kind];
                animationFrames[owner][3][unitIndex] = -1;
                animationFrames[owner][10][unitIndex] = 0;
                if(kind == 0) {
                    animationFrames[owner][4][unitIndex] = 
                            animationFrames[owner][5][unitIndex] = 0;
                }
                else {
                    animationFrames[owner][4][unitIndex] =
                            animationFrames[owner][5][unitIndex] = 1;
                }
                animationFrames[owner][6][unitIndex] = -1;
                cardStats[owner][3][unitIndex] = cardStats[owner][4][unitIndex] = cardStats[owner][5][unitIndex] = cardStats[owner][6][unitIndex] = -1;
                animationFrames[owner][7][unitIndex] = (byte)owner;
                animationFrames[owner][8][unitIndex] = (byte)unitIndex;
                cardStats[owner][11][unitIndex] = 0;
                cardStats[owner][7][unitIndex] = -1;
                cardStats[owner][8][unitIndex] = -1;
                ownerA[owner] += levelFlags[kind];
                playerY[owner][kind]++;
                hitPoints[owner]++;
            }
        }
        else {
            playerBombs[owner]++;
            unitIndex = findFreeStructureSlot(owner);
            if(unitIndex != -1) {
                spriteFrames[owner][0][unitIndex] = (byte)kind;
                unitStats[owner][0][unitIndex] = 0;
                unitStats[owner][1][unitIndex] = 0;
                spriteFrames[owner][2][unitIndex] = 0;
                unitStats[owner][2][unitIndex] = levelSizes[kind];
                spriteFrames[owner][3][unitIndex] = -1;
                unitStats[owner][3][unitIndex] = 0;
                spriteFrames[owner][4][unitIndex] = 0;
                spriteFrames[owner][5][unitIndex] = -1;
                spriteFrames[owner][6][unitIndex] = (byte)owner;
                spriteFrames[owner][8][unitIndex] = (byte)unitIndex;
                unitStats[owner][3][unitIndex] = (short)(byte)(0 + unitStats[owner][3][unitIndex] % 256);
                playerY[owner][kind]++;
                defensePower[owner]++;
            }
        }
        return unitIndex;
    }
    
    private static int trySpawnUnit(final int kind, final int player) {
        final int error = checkSpawn(kind, player);
        // only the human side gets told why a purchase failed
        if(player == 0) {
            if(error == -1) {
                showMessage(24);
                return -1;
            }
            if(error == -2) {
                showMessage(kind < 3 ? 25 : 26);
                return -1;
            }
            if(error == -3) {
                // ownerB never goes past 50, so at 50 a different message is shown than when it
                // can still be raised.
                showMessage(ownerB[player] == 50 ? 27 : 28);
                return -1;
            }
        }
        gold[player] -= levelScores[kind];
        return addUnit(kind, player);
    }
  
    /**
     * With free set, gold and the checkSpawn limits are skipped and the placement is counted in
     * playerZ. Returns the slot index, or -1 when no slot is free.
     */
    static int placeUnit(final int unitType, final int owner, final int x, final int y, final boolean free) {
        int kind = 0;
        if(!free) {
            kind = trySpawnUnit(unitType, owner);
        }
        else kind = addUnit(unitType, owner);
        if(kind == -1) return kind;
        if(free) {
            playerZ[owner][unitType]++;
        }
        if(unitType < 3) {
            cardStats[owner][0][kind] = (short)x;
            cardStats[owner][1][kind] = (short)y;
            markEnemyAura(kind, owner);
            // Screen back to tile, then to an 8-tile block: (1024, 128) gives tile (20, 12),
            // passed as 12 >> 3 = 1 then 20 >> 3 = 2.
            GameWorld.addUnitInfluence(kind, owner, (x >> 5) - (y >> 4) >> 1 >> 3, (x >> 5) + (y >> 4) >> 1 >> 3);
            applyRepulsion(kind, owner);
            return kind;
        }
        unitStats[owner][0][kind] = (short)x;
        unitStats[owner][1][kind] = (short)y;
        markUnitAura(kind, owner);
        // Only a free type 7 structure raises ownerB, by 3 up to 50; removeStructure lowers it by
        // 3 down to 0.
        if(unitType == 7 && free) ownerB[owner] = (byte)Math.min((int)ownerB[owner] + 3, 50);
        final byte size = levelTypes[unitType];
        // map tile of the footprint's corner, from the isometric position
        final int mx = (x - (size << 5) >> 5) + (y >> 4) >> 1;
        final int my = (x - (size << 5) >> 5) - (y >> 4) >> 1;
        for(int i = 0; i < size; i++) {
            for(int j = 0; j < size; j++) {
                // Bit 4 is set only on solid tiles, but removeStructure clears it on every cell of
                // the footprint.
                if(isSolidTile(mx + i, my + j))
                    cellStates[mx+ i][my + j] |= 4;
            }
        }
        GameWorld.addStructureInfluence(kind, owner, (x - (size << 5) >> 5) - (y >> 4) >> 1 >> 3, (x - (size << 5) >> 5) + (y >> 4) >> 1 >> 3, 1);
        return kind;
    }
    private static int findFreeUnitSlot(final int owner)
    {
        for(int i = 0; i < 50; i++) {
            if(animationFrames[owner][8][i] == -1)
                return i;
        }
        return -1;
    }
    private static int findFreeStructureSlot(final int owner)
    {
        for(int i = 0; i < 50; i++) {
            if(spriteFrames[owner][8][i] == -1)
                return i;
        }
        return -1;
    }
    static void removeUnit(final int idx, final int owner) {
        // Links to this slot are dropped before the slot is freed; type and position are read
        // after freeing, which works because only row 8 is reset.
        unlinkUnitTargets(idx, owner);
        removeFromSlotLists(idx, owner);
        markUnitRange(idx, owner);
        if(owner == 0)
            removeFromHand(idx);
        else if(cardSelC == idx) cardSelC = -1;
        animationFrames[owner][8][idx] = -1;
        playerLives[owner]--;
        final byte unitType = animationFrames[owner][0][idx];
        final int x = cardStats[owner][0][idx];
        final int y = cardStats[owner][1][idx];
        ownerA[owner] -= levelFlags[unitType];
        GameWorld.removeUnitInfluence(idx, owner, (x >> 5) - (y >> 4) >> 1 >> 3, (x >> 5) + (y >> 4) >> 1 >> 3);
        playerY[owner][unitType]--;
    }
    static void removeStructure(final int idx, final int owner) {
        byte type;
        unlinkStructureTargets(idx, owner);
        if(owner == 0) {
            if(cardSelA == idx) cardSelA = -1;
        }
        else if(cardSelB == idx) cardSelB = -1;
        clearSelectionRefs(idx, owner);
        if((type = spriteFrames[owner][0][idx]) == 7) {
            ownerB[owner] = (byte)Math.max(ownerB[owner] - 3, 0);
        }
        // A structure whose row 4 is 1 takes the unit in its row 9 with it.
        if(spriteFrames[owner][4][idx] == 1) removeUnit(spriteFrames[owner][9][idx], owner);
        int x = unitStats[owner][0][idx];
        int y = unitStats[owner][1][idx];
        byte size = levelTypes[type];
        int mx = (x - (size << 5) >> 5) + (y >> 4) >> 1;
        int my = (x - (size << 5) >> 5) - (y >> 4) >> 1;
        for(int i = 0; i < size; i++) {
            for(int j = 0; j < size; j++) {
                cellStates[mx + i][my + j] &= (byte)~4;
            }
        }
        GameWorld.addStructureInfluence(idx, owner, (x - (size << 5) >> 5) - (y >> 4) >> 1 >> 3, (x - (size << 5) >> 5) + (y >> 4) >> 1 >> 3, -11);
        spriteFrames[owner][8][idx] = (byte) -1;
        playerBombs[owner]--;
        playerY[owner][type]--;
        // XOR toggles the bit, so this must run once per removed structure to undo the bit it
        // stands for.
        if(spriteFrames[owner][4][idx] == 2) unlockMask[owner] ^= 1 << spriteFrames[owner][9][idx];
    }

    static void updateUnitEffects(int index0, int index1) {
        // Only units of type 0 release flagged tiles; each stored position is turned back into
        // tile coordinates for unflag.
        if(animationFrames[index1][0][index0] != 0)
            return;
        if(animationFrames[index1][5][index0] == 7)
            unflag((byte)((cardStats[index1][3][index0] >> 5) + (cardStats[index1][4][index0] >> 4) >> 1), (byte)((cardStats[index1][3][index0] >> 5) - (cardStats[index1][4][index0] >> 4) >> 1));
        if(animationFrames[index1][5][index0] == 2
                && animationFrames[index1][4][index0] == 7)
            unflag((byte)((cardStats[index1][5][index0] >> 5) + (cardStats[index1][6][index0] >> 4) >> 1), (byte)((cardStats[index1][5][index0] >> 5) - (cardStats[index1][6][index0] >> 4) >> 1));
    }
    static void clearUnitSlots() {
        for(int i = 0; i < 2; i++) {
            for(int j = 0; j < 50; j++)
                animationFrames[i][8][j] = -1;
        }
    }
    static void clearStructureSlots() {
        for(int i = 0; i < 2; i++) {
            for(int j = 0; j < 50; j++)
                spriteFrames[i][8][j] = -1;
        }
    }
    static boolean isTeamDefeated(int index) {
        // While classicMode and active are both set no side can lose; otherwise a side is defeated
        // with no units and no structures left.
        if(classicMode && active) {
            return false;
        }
        if(playerBombs[index] == 0 && playerLives[index] == 0)
            return true;
        return false;
    }
    private static void clearSlotList(final int idx, final int team) {
        // Lists outside 0..6 are ignored here; addToSlotList does no such check.
        if(idx < 0 || idx >= 7) return;
        for(int i = 0; i < 12; i++) {
            frameTiles[team][idx][i] = -1;
        }
    }
    private static void clearTeamSlots(final int team) {
        for(int idx = 0; idx < 7; idx++)
            clearSlotList(idx, team);
    }
    private static void clearAllSlots() {
        clearTeamSlots(0);
        clearTeamSlots(1);
    }
    /**
     * With all 12 entries in use the id is silently dropped.
     */
    static void addToSlotList(final int unitId, final int team, final int idx) {
        for(int i = 0; i < 12; i++) {
            if(frameTiles[team][idx][i] == -1){
                frameTiles[team][idx][i] = (byte)unitId;
                return;
            }
        }
    }
    private static void removeFromSlotLists(final int unitId, final int team) {
        for(int idx = 0; idx < 7; idx++) {
            for(int i = 0; i < 12; i++) {
                // Every entry matching the id is cleared, in all seven lists of that team.
                if(frameTiles[team][idx][i] == unitId)
                    frameTiles[team][idx][i] = -1;
            }
        }
    }
    private static void unlinkUnitTargets(final int idx, final int team) {
        for(int i = 0; i < 2; i++) {
            for(int j = 0; j < 50; j++) {
                // Row 6 stores only a slot index, not a team, so the team test inside each case
                // decides which matches count.
                if(animationFrames[i][8][j] != -1 && animationFrames[i][6][j] == idx) {
                    switch (animationFrames[i][5][j]) {
                        case 4 -> {
                            // Inside the switch, continue moves on to the next j.
                            if(i == team) continue;
                            // Setting then toggling bit 4 always leaves it cleared, whatever it
                            // was before.
                            cardStats[i][11][j] |= 4;
                            cardStats[i][11][j] ^= 4;
                            // Enemy units chasing the removed unit go back to their row 4 state;
                            // state 4 or 6 falls back to 3, and for 4 the move target becomes the
                            // current position.
                            switch (animationFrames[i][4][j]) {
                                case 4 -> {
                                    animationFrames[i][5][j] = 3;
                                    cardStats[i][3][j] = cardStats[i][0][j];
                                    cardStats[i][4][j] = cardStats[i][1][j];
                                }
                                case 6 -> animationFrames[i][5][j] = 3;
                                default -> animationFrames[i][5][j] = animationFrames[i][4][j];
                            }
                            cardStats[i][7][j] = cardStats[i][8][j] = -1;
                        }
                        // Same-team units in state 11 on this slot become idle with no target.
                        case 11 -> {
                            if(i != team) continue;
                            animationFrames[i][5][j] = 0;
                            animationFrames[i][6][j] = -1;
                        }
                    }
                }
            }
            for(int j = 0; j < 50; j++) {
                // Structures of either team whose row 9 points at this index lose bit 2 in row 3.
                if(spriteFrames[i][8][j] != -1 && spriteFrames[i][9][j] == idx) {
                    unitStats[i][3][j] |= 2;
                    unitStats[i][3][j] ^= 2;
                }
            }
        }
    }
    private static void unlinkStructureTargets(final int idx, final int team) {
        for(int i = 0; i < 2; i++) {
            for(int j = 0; j < 50; j++) {
                if(animationFrames[i][8][j] != -1 && animationFrames[i][6][j] == idx) {
                    switch (animationFrames[i][5][j]) {
                    case 5 -> {
                        if(i == team) continue;
                        cardStats[i][11][j] |= 4;
                        cardStats[i][11][j] ^= 4;
                        switch (animationFrames[i][4][j]) {
                            case 5 -> {
                                animationFrames[i][5][j] = 3;
                                cardStats[i][3][j] = cardStats[i][0][j];
                                cardStats[i][4][j] = cardStats[i][1][j];
                            }
                            case 6 -> animationFrames[i][5][j] = 3;
                            default -> animationFrames[i][5][j] = animationFrames[i][4][j];
                        }
                        cardStats[i][7][j] = cardStats[i][8][j] = -1;
                    }
                    // States 9 and 10 on the same team point at the removed structure; they go
                    // idle like state 11 does for units.
                    case 9, 10 -> {
                        if(i != team) continue;
                        animationFrames[i][5][j] = 0;
                        animationFrames[i][6][j] = -1;
                    }
                    }
                }
            }
        }
    }
    private static void drawUnit(int unitType, int team, int x, int y) {
        final byte state = animationFrames[team][0][unitType], type = animationFrames[team][2][unitType];
        int index1, sx, sy;
        if(state == 0) {
            switch(animationFrames[team][5][unitType]) {
                // Target is a structure of the same team; the squared distance shifted right by 10
                // is below 1 under 1024, so the burst is drawn only within 32 pixels.
                case 9, 10 -> {
                    index1 = animationFrames[team][6][unitType];
                    sx = unitStats[team][0][index1] - cameraX;
                    sy = unitStats[team][1][index1] - cameraY;
                    if((sx - x) * (sx - x) + (sy - y) * (sy - y) >> 10 < 1)
                        GameWorld.drawStarBurst(x, y, sx, sy, 2);
                }
            }
            if(animationFrames[team][5][unitType] == 11) {
                index1 = animationFrames[team][6][unitType];
                // State 11 targets a unit, so its position comes from cardStats instead of
                // unitStats.
                sx = cardStats[team][0][index1] - cameraX;
                sy = cardStats[team][1][index1] - cameraY;
                if((sx - x) * (sx - x) + (sy - y) * (sy - y) >> 10 < 1)
                    GameWorld.drawStarBurst(x, y, sx, sy, 2);
            }
        }
        drawFrameSprite(team, x, y, state, type);
        if(state == 0 && animationFrames[team][10][unitType] > 0) {
            // blinks between two 5x5 frames
            int flag3 = frameCounter >> 1 & 1;
            drawImageClipped(graphics, GameWorld.images[21], x - 5, y - 14, flag3
                    * 5, 0, 5, 5);
        }
        // k is half the sprite size; type 0 gives 23 >> 1 = 11 and a 22-pixel bar.
        int k = spriteSizes[animationFrames[team][0][unitType]] >> 1;
        if((cardStats[team][11][unitType] & 2) != 0) {
            graphics.setColor(255, 255, 255);
            graphics.drawRect(x - k, y + k, k << 1, 5);
            graphics.setColor(0, 255, 0);
            // Multiplying before dividing keeps integer precision: 256 of 512 points on a 22-pixel
            // bar fills 11 pixels.
            graphics.fillRect(x - k + 1, y + k + 1,
                    (k << 1) * cardStats[team][2][unitType] / levelSizes[animationFrames[team][0][unitType]], 4);
        }
    }
    private static void drawStructure(int unitType, int ownerIndex) {
        final int imgNum = 16;
        final int i1 = animationFrames[ownerIndex][9][unitType];
        Image image;
        int height;
        // Frames are squares as wide as the image is high; frame i1 starts at i1 * height and is
        // drawn centred on rows 7 and 8 of cardStats.
        int j2 = height = (image = GameWorld.images[imgNum]).getHeight();
        drawImagePartAlt(cardStats[ownerIndex][7][unitType] - cameraX, cardStats[ownerIndex][8][unitType] - cameraY, GameWorld.images[imgNum], j2, height, i1
                * j2, 0, j2 / 2, height / 2);
    }
}
