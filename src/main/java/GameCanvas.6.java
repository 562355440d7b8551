import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends FullCanvas
implements Runnable {
    static GameCanvas instance;
    static Random random = new Random(System.currentTimeMillis());
    static String message = "";
    static Thread thread;
    static boolean running2 = false;
    static boolean paused = false;
    static Image backBuffer;
    static Graphics graphics;
    static int tileSize = 8;
    static boolean started = false;
    public static final int[][] costTable = {{1000, 1500, 2000}, {1000, 1500, 2000}, {1500, 2000, 2500}, {1500, 2000, 2500},
            {2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}};
    public static final int[] hpTable = {10, 10, 10, 15, 15, 18, 20, 20};
    /**
     * Per-type size used as separation radius, hit-box width and bar width.
     */
    public static final byte[] costTable2 = {23, 24, 43, 64, 64, 64, 32, 32};
    /**
     * Per-type full row-2 value, used as the divisor of the health bar fill.
     */
    public static final short[] levelSizes = {512, 1024, 1024, 4096, 2048, 2048, 2048, 512};
    static int[] perTypeCounts = new int[8];
    static int[] perTypeTotals = new int[8];
    public static int counterStart = 800;
    static int tickCount = 0;
    static byte[][] cellStates;
    static int cameraX = 0;
    static int cameraY = 0;
    static int mapSize = 0;
    /**
     * Unit data is stored as [side][row][slot] with 50 slots per side. A slot whose row 8 is -1 is
     * empty.
     */
    static short[][][] unitStats = new short[2][6][50];
    static byte[][][] spriteFrames = new byte[2][10][50];
    static int[][] elementHeights = new int[8][2];
    static int[] unlockMask = new int[2];
    static short[][][] cardStats = new short[2][12][50];
    static byte[][][] animationFrames = new byte[2][11][50];

    private static void drawMarker(int index, int side) {
        byte frame = spriteFrames[side][7][index];
        // Frames are squares as wide as the image is high, laid side by side, so frame n starts at
        // x = n * height.
        int height = GameEngine.images[16].getHeight();
        int width = height;
        drawImagePartAlt(unitStats[side][4][index] - cameraX, unitStats[side][5][index] - cameraY, GameEngine.images[16], width, height, frame * width, 0, width / 2, height / 2);
    }

    static boolean moveUnit(int index, int side, int targetX, int targetY, int speed, int stopRadius) {
        int dx = targetX - cardStats[side][0][index];
        int dy = targetY - cardStats[side][1][index];
        short x = cardStats[side][0][index];
        short y = cardStats[side][1][index];
        // World to cell is an isometric mapping. Because + and - bind tighter than >>, each line
        // is (x/32 ± y/16) / 2. For x=320, y=64 this gives cell (7, 3), and findBestCell inverts
        // it with x = (7+3)<<5 = 320 and y = (7-3)<<4 = 64.
        int oldCellX = (x >> 5) + (y >> 4) >> 1;
        int oldCellY = (x >> 5) - (y >> 4) >> 1;
        // Blocks are 8x8 cells, so influence moves only when a unit crosses a block edge, not on
        // every cell change.
        int oldBlockY = (x >> 5) - (y >> 4) >> 1 >> 3;
        int oldBlockX = (x >> 5) + (y >> 4) >> 1 >> 3;
        int range = elementHeights[animationFrames[side][0][index]][side] >> 5;
        // Arrival is checked before moving, so a unit already inside stopRadius returns true
        // without moving, updating influence or being separated.
        if (dx * dx + dy * dy < stopRadius * stopRadius) {
            return true;
        }
        if (dx == 0) {
            cardStats[side][1][index] += dy > 0 ? speed : -speed;
            animationFrames[side][2][index] = dy > 0 ? (byte) 1 : (byte) 5;
            int newCellX = (x >> 5) + (cardStats[side][1][index] >> 4) >> 1;
            int newCellY = (x >> 5) - (cardStats[side][1][index] >> 4) >> 1;
            // Only side 0 marks the ring, sized from the type's range shifted right by 5, and only
            // when the unit enters a new cell.
            if ((newCellX != oldCellX || newCellY != oldCellY) && side == 0) {
                markRing(oldCellX, oldCellY, newCellX, newCellY, range);
            }
        } else if (dy == 0) {
            cardStats[side][0][index] += dx > 0 ? speed : -speed;
            animationFrames[side][2][index] = dx > 0 ? (byte) 7 : (byte) 3;
            int newCellX = (cardStats[side][0][index] >> 5) + (y >> 4) >> 1;
            int newCellY = (cardStats[side][0][index] >> 5) - (y >> 4) >> 1;
            if ((newCellX != oldCellX || newCellY != oldCellY) && side == 0) {
                markRing(oldCellX, oldCellY, newCellX, newCellY, range);
            }
        } else if (Math.abs(dx) < Math.abs(dy)) {
            cardStats[side][1][index] += dy > 0 ? speed : -speed;
            // The major axis moves by the full speed and the minor one by the same slope. Integer
            // division truncates, so dx=3, dy=40, speed=4 gives an x step of 12/40 = 0, and the
            // unit moves straight until the ratio grows.
            cardStats[side][0][index] += (dx >= 0 ? 1 : -1) * Math.abs(dx * speed / dy);
            int newCellX = (cardStats[side][0][index] >> 5) + (cardStats[side][1][index] >> 4) >> 1;
            int newCellY = (cardStats[side][0][index] >> 5) - (cardStats[side][1][index] >> 4) >> 1;
            if ((newCellX != oldCellX || newCellY != oldCellY) && side == 0) {
                markRing(oldCellX, oldCellY, newCellX, newCellY, range);
            }
            // Facing becomes pure vertical when |dx| is at most half of |dy|. Line 103 needs |dy|
            // at most a quarter of |dx| for pure horizontal. Frames 1/5 are vertical, 7/3
            // horizontal, and 0, 2, 4, 6 diagonal.
            if (Math.abs(dx) << 1 <= Math.abs(dy)) {
                animationFrames[side][2][index] = dy > 0 ? (byte) 1 : (byte) 5;
            } else if (dx > 0 && dy > 0) {
                animationFrames[side][2][index] = 0;
            } else if (dx < 0 && dy > 0) {
                animationFrames[side][2][index] = 2;
            } else if (dx < 0 && dy < 0) {
                animationFrames[side][2][index] = 4;
            } else if (dx > 0 && dy < 0) {
                animationFrames[side][2][index] = 6;
            }
        } else {
            cardStats[side][0][index] += dx > 0 ? speed : -speed;
            cardStats[side][1][index] += (dy >= 0 ? 1 : -1) * Math.abs(speed * dy / dx);
            int newCellX = (cardStats[side][0][index] >> 5) + (cardStats[side][1][index] >> 4) >> 1;
            int newCellY = (cardStats[side][0][index] >> 5) - (cardStats[side][1][index] >> 4) >> 1;
            if ((newCellX != oldCellX || newCellY != oldCellY) && side == 0) {
                markRing(oldCellX, oldCellY, newCellX, newCellY, range);
            }
            if (Math.abs(dy) << 2 <= Math.abs(dx)) {
                animationFrames[side][2][index] = dx > 0 ? (byte) 7 : (byte) 3;
            } else if (dx > 0 && dy > 0) {
                animationFrames[side][2][index] = 0;
            } else if (dx < 0 && dy > 0) {
                animationFrames[side][2][index] = 2;
            } else if (dx < 0 && dy < 0) {
                animationFrames[side][2][index] = 4;
            } else if (dx > 0 && dy < 0) {
                animationFrames[side][2][index] = 6;
            }
        }
        int newBlockY = (cardStats[side][0][index] >> 5) - (cardStats[side][1][index] >> 4) >> 1 >> 3;
        int newBlockX = (cardStats[side][0][index] >> 5) + (cardStats[side][1][index] >> 4) >> 1 >> 3;
        if (newBlockY != oldBlockY || newBlockX != oldBlockX) {
            // Removal from the old block must come before adding to the new one. Both calls take
            // (blockY, blockX) in that order.
            GameEngine.removeUnitInfluence(index, side, oldBlockY, oldBlockX);
            GameEngine.addUnitInfluence(index, side, newBlockY, newBlockX);
        }
        applySeparation(index, side);
        return false;
    }

    // Pushes overlapping units apart by accumulating repulsion into rows 9 and 10.
    private static void applySeparation(int index, int side) {
        // The radius is the per-type size, e.g. 23 for type 0, so pushes scale with r² = 529.
        byte radius = costTable2[animationFrames[side][0][index]];
        for (int otherSide = 0; otherSide < 2; otherSide++) {
            for (int other = 0; other < 50; other++) {
                // The unit itself and the slot held in its row 6 (on either side) are excluded.
                // The range test below is a square of half-width radius, not a circle.
                if (animationFrames[side][8][index] != -1 && (other != index || otherSide != side)
                        && (other != animationFrames[side][6][index] || otherSide != (byte) (1 - side))
                        && (other != animationFrames[side][6][index] || otherSide != side)) {
                    int dx = cardStats[side][0][index] - cardStats[otherSide][0][other];
                    int dy = cardStats[side][1][index] - cardStats[otherSide][1][other];
                    if (Math.abs(dx) <= radius && Math.abs(dy) <= radius) {
                        // The +1 in the divisor keeps units at the same point from dividing by
                        // zero. The parity of row 8 biases one axis by -1 and the other by +1, so
                        // with dx=dy=0 and an even row 8 the push is (-r², +r²) rather than
                        // nothing.
                        int pushX = (dx >= 0 ? 1 : -1) * (Math.abs(dx) + 2 * (animationFrames[side][8][index] % 2) - 1) * radius * radius
                                / (dx * dx + dy * dy + 1);
                        int pushY = (dy >= 0 ? 1 : -1) * (Math.abs(dy) + 2 * ((animationFrames[side][8][index] + 1) % 2) - 1) * radius * radius
                                / (dx * dx + dy * dy + 1);
                        // The other unit gets equal and opposite amounts, so a pair's pushes
                        // cancel in total.
                        cardStats[side][9][index] += pushX;
                        cardStats[side][10][index] += pushY;
                        cardStats[otherSide][9][other] -= pushX;
                        cardStats[otherSide][10][other] -= pushY;
                    }
                }
            }
        }
    }

    // Returns 2 when arrived or overshot, 1 when within nearRadius, 0 otherwise.
    private static int stepUnitOnSide(int index, int side, int targetX, int targetY, int speed, int arriveRadius, int nearRadius, boolean onCard) {
        // -1 means undecided. The axis-aligned branches set it from the distance before the move.
        // The diagonal branches leave it for the fallback check on line 201.
        int result = -1;
        short x;
        short y;
        // Card units keep this position in rows 7 and 8 of cardStats, other units in rows 4 and 5
        // of unitStats. Both are shorts, so the compound adds below wrap past 32767.
        if (onCard) {
            x = cardStats[side][7][index];
            y = cardStats[side][8][index];
        } else {
            x = unitStats[side][4][index];
            y = unitStats[side][5][index];
        }
        int dx = targetX - x;
        int dy = targetY - y;
        if (dx * dx + dy * dy < arriveRadius * arriveRadius) {
            return 2;
        }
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
            x += (dx >= 0 ? 1 : -1) * Math.abs(dx * speed / dy);
        } else {
            x += dx > 0 ? speed : -speed;
            y += (dy >= 0 ? 1 : -1) * Math.abs(dy * speed / dx);
        }
        if (onCard) {
            cardStats[side][7][index] = x;
            cardStats[side][8][index] = y;
        } else {
            unitStats[side][4][index] = x;
            unitStats[side][5][index] = y;
        }
        // A sign change between the old and new offset on either axis means the step passed the
        // target. That counts as arrival even outside arriveRadius.
        if (dx * (targetX - x) < 0 || dy * (targetY - y) < 0) {
            result = 2;
        }
        if (result != -1) {
            return result;
        }
        if (dx * dx + dy * dy < nearRadius * nearRadius) {
            return 1;
        }
        return 0;
    }

    static int stepUnit(int index, int side, int targetX, int targetY, int speed, int arriveRadius, int nearRadius) {
        return stepUnitOnSide(index, side, targetX, targetY, speed, arriveRadius, nearRadius, true);
    }

    static int stepSavedUnit(byte index, byte side, short targetX, short targetY, short speed, short arriveRadius, short nearRadius) {
        return stepUnitOnSide(index, side, targetX, targetY, speed, arriveRadius, nearRadius, false);
    }

    /**
     * Candidates are live enemies with bit 1 of row 11 set and inside this unit's range. The
     * choice is the lowest row-2 value, not the shortest distance, and any non-type-0 unit wins
     * over every type-0 one. Ties keep the lower slot, and -1 means none qualify.
     */
    static byte findNearestEnemy(byte index, byte side) {
        byte bestOther = -1;
        byte bestBasic = -1;
        short lowestOther = 32767;
        short lowestBasic = 32767;
        for (byte other = 0; other < 50; other++) {
            if (animationFrames[(byte) (1 - side)][8][other] > -1 && (cardStats[(byte) (1 - side)][11][other] & 1) != 0 && (cardStats[(byte) (1 - side)][0][other]
                    - cardStats[side][0][index]) * (cardStats[(byte) (1 - side)][0][other] - cardStats[side][0][index])
                    + (cardStats[(byte) (1 - side)][1][other] - cardStats[side][1][index]) * (cardStats[(byte) (1 - side)][1][other] - cardStats[side][1][index])
                    < elementHeights[animationFrames[side][0][index]][side] * elementHeights[animationFrames[side][0][index]][side]) {
                if (animationFrames[(byte) (1 - side)][0][other] != 0) {
                    if (cardStats[(byte) (1 - side)][2][other] < lowestOther) {
                        bestOther = other;
                        lowestOther = cardStats[(byte) (1 - side)][2][other];
                    }
                } else if (cardStats[(byte) (1 - side)][2][other] < lowestBasic) {
                    bestBasic = other;
                    lowestBasic = cardStats[(byte) (1 - side)][2][other];
                }
            }
        }
        if (bestOther != -1) {
            return bestOther;
        }
        return bestBasic;
    }

    /**
     * This is the same selection measured from the unitStats position and type, with no preference
     * by type.
     */
    static byte findTargetInRange(byte index, byte side) {
        byte best = -1;
        short lowest = 32767;
        for (byte other = 0; other < 50; other++) {
            if (animationFrames[(byte) (1 - side)][8][other] > -1 && (cardStats[(byte) (1 - side)][11][other] & 1) != 0 && (cardStats[(byte) (1 - side)][0][other]
                    - unitStats[side][0][index]) * (cardStats[(byte) (1 - side)][0][other] - unitStats[side][0][index])
                    + (cardStats[(byte) (1 - side)][1][other] - unitStats[side][1][index]) * (cardStats[(byte) (1 - side)][1][other] - unitStats[side][1][index])
                    < elementHeights[spriteFrames[side][0][index]][side] * elementHeights[spriteFrames[side][0][index]][side] && cardStats[(byte) (1 - side)][2][other] < lowest) {
                best = other;
                lowest = cardStats[(byte) (1 - side)][2][other];
            }
        }
        return best;
    }

    /**
     * Only enemy entries of type 6 are considered. The lowest row-2 value wins, and -1 means none.
     */
    static byte findNearestSpecialTarget(byte index, byte side) {
        byte best = -1;
        short lowest = 32767;
        for (byte other = 0; other < 50; other++) {
            if (spriteFrames[(byte) (1 - side)][8][other] > -1 && (unitStats[(byte) (1 - side)][0][other] - cardStats[side][0][index])
                    * (unitStats[(byte) (1 - side)][0][other] - cardStats[side][0][index])
                    + (unitStats[(byte) (1 - side)][1][other] - cardStats[side][1][index]) * (unitStats[(byte) (1 - side)][1][other] - cardStats[side][1][index])
                    < elementHeights[animationFrames[side][0][index]][side] * elementHeights[animationFrames[side][0][index]][side] && spriteFrames[(byte) (1 - side)][0][other] == 6
                    && unitStats[(byte) (1 - side)][2][other] < lowest) {
                best = other;
                lowest = unitStats[(byte) (1 - side)][2][other];
            }
        }
        return best;
    }

    static byte findNearestUnit(byte index, byte side) {
        byte best = -1;
        short lowest = 32767;
        for (byte other = 0; other < 50; other++) {
            if (spriteFrames[(byte) (1 - side)][8][other] > -1 && (unitStats[(byte) (1 - side)][0][other] - cardStats[side][0][index])
                    * (unitStats[(byte) (1 - side)][0][other] - cardStats[side][0][index])
                    + (unitStats[(byte) (1 - side)][1][other] - cardStats[side][1][index]) * (unitStats[(byte) (1 - side)][1][other] - cardStats[side][1][index])
                    < elementHeights[animationFrames[side][0][index]][side] * elementHeights[animationFrames[side][0][index]][side] && unitStats[(byte) (1 - side)][2][other] < lowest) {
                best = other;
                lowest = unitStats[(byte) (1 - side)][2][other];
            }
        }
        return best;
    }

    /**
     * Returns -1 when no qualifying own structure exists. Otherwise it scores each flaggable cell
     * whose state bits 0-1 exceed 1 by squared distance to that structure times one plus the
     * side's influence in its block. If no cell qualifies, the unit's own cell is returned.
     */
    static short findBestCell(byte index, byte side) {
        char bestX = (char) ((cardStats[side][0][index] >> 5) + (cardStats[side][1][index] >> 4) >> 1);
        char bestY = (char) ((cardStats[side][0][index] >> 5) - (cardStats[side][1][index] >> 4) >> 1);
        long bestCost = Long.MAX_VALUE;
        int structure;
        if ((structure = findNearestStructure(index, side)) == -1) {
            return -1;
        }
        for (char cellX = '\0'; cellX < mapSize; cellX++) {
            for (char cellY = '\0'; cellY < mapSize; cellY++) {
                if (canFlag(cellX, cellY)) {
                    long distance = ((cellX + cellY << 5) - unitStats[side][0][structure]) * ((cellX + cellY << 5) - unitStats[side][0][structure])
                            + ((cellX - cellY << 4) - unitStats[side][1][structure]) * ((cellX - cellY << 4) - unitStats[side][1][structure]);
                    long cost;
                    if (side == 0) {
                        // cellStats is indexed block row first, so cellY/8 precedes cellX/8. Side
                        // 0 reads entry 1 and side 1 reads entry 6.
                        cost = distance * (1 + GameEngine.cellStats[cellY / 8][cellX / 8][1]);
                    } else {
                        cost = distance * (1 + GameEngine.cellStats[cellY / 8][cellX / 8][6]);
                    }
                    if ((cellStates[cellX][cellY] & 3) > 1 && cost < bestCost) {
                        bestX = cellX;
                        bestY = cellY;
                        bestCost = cost;
                    }
                }
            }
        }
        return GameEngine.cellIndex(bestX, bestY);
    }

    /**
     * Picks the nearest live own type-3 unit whose row 4 is non-zero or whose row 3 has reached
     * 127, the byte maximum. Returns -1 when none.
     */
    static int findNearestStructure(int index, int side) {
        byte best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (byte other = 0; other < 50; other++) {
            long distance;
            if (spriteFrames[side][8][other] != -1 && spriteFrames[side][0][other] == 3 && (spriteFrames[side][4][other] != 0 || spriteFrames[side][3][other] >= 127)
                    && (distance = (unitStats[side][0][other] - cardStats[side][0][index]) * (unitStats[side][0][other] - cardStats[side][0][index])
                    + (unitStats[side][1][other] - cardStats[side][1][index]) * (unitStats[side][1][other] - cardStats[side][1][index])) < bestDistance) {
                best = other;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static void drawUnit(int index, int side, int x, int y, boolean hideBars) {
        byte type;
        if ((type = spriteFrames[side][0][index]) == 3) {
            GameEngine.drawUnitRing(x, y, index, side);
        } else if (type == 5) {
            GameEngine.drawWispEffect(x, y, index, side);
        } else if (type == 4) {
            GameEngine.drawChainEffect(x, y, index, side);
        } else if (type == 7) {
            GameEngine.drawBuildingMarker(x, y, index, side);
        } else {
            // The 12-pixel lift applies only to plain sprites, and both bars below are placed from
            // the lifted y.
            y -= 12;
            drawAnimSprite(side, x, y, type, spriteFrames[side][2][index]);
        }
        if (hideBars) {
            return;
        }
        if ((unitStats[side][3][index] & 1) != 0) {
            graphics.setColor(255, 255, 255);
            graphics.drawRect(x - (costTable2[spriteFrames[side][0][index]] >> 1), y + (costTable2[spriteFrames[side][0][index]] >> 1), costTable2[spriteFrames[side][0][index]], 5);
            graphics.setColor(0, 255, 0);
            // Fill width is the type size times row 2 over the type's levelSizes entry. For
            // example, size 64 with 1024 of 2048 gives 32.
            graphics.fillRect(x - (costTable2[spriteFrames[side][0][index]] >> 1) + 1, y + (costTable2[spriteFrames[side][0][index]] >> 1) + 1,
                    costTable2[spriteFrames[side][0][index]] * unitStats[side][2][index] / levelSizes[spriteFrames[side][0][index]], 4);
        }
        if (spriteFrames[side][3][index] < 127 && spriteFrames[side][4][index] != 3) {
            graphics.setColor(10, 10, 200);
            graphics.drawRect(x - (costTable2[spriteFrames[side][0][index]] >> 1), y - (costTable2[spriteFrames[side][0][index]] >> 1) - 5, costTable2[spriteFrames[side][0][index]], 5);
            graphics.setColor(0, 255, 0);
            // Row 3 tops out at 127, so >>7 scales it onto the bar: 64 on a 32-wide bar fills 16.
            graphics.fillRect(x - (costTable2[spriteFrames[side][0][index]] >> 1) + 1, y - (costTable2[spriteFrames[side][0][index]] >> 1) - 4,
                    costTable2[spriteFrames[side][0][index]] * spriteFrames[side][3][index] >> 7, 4);
        }
    }

    private static int findPlayerUnitAt(int x, int y, int side) {
        for (int i = 0; i < 50; ++i) {
            // A hit is the lowest live slot with bit 1 of row 11 set whose centre lies within half
            // its type size on both axes.
            if (animationFrames[side][8][i] == -1 || (cardStats[side][11][i] & 1) == 0 || Math.abs(cardStats[side][0][i] - x) > costTable2[animationFrames[side][0][i]] >> 1 || Math.abs(cardStats[side][1][i] - y) > costTable2[animationFrames[side][0][i]] >> 1) continue;
            return i;
        }
        return -1;
    }

    private static int findEnemyUnitAt(int x, int y, int side) {
        for (int i = 0; i < 50; ++i) {
            if (spriteFrames[side][8][i] == -1 || Math.abs(unitStats[side][0][i] - x) > costTable2[spriteFrames[side][0][i]] >> 1 || Math.abs(unitStats[side][1][i] - y) > costTable2[spriteFrames[side][0][i]] >> 1) continue;
            return i;
        }
        return -1;
    }

    static void commandUnit(int mode, int slot, int side, int targetSlot, int destX, int destY, int originX, int originY) {
        // Slots in state 13, and modes the type cannot take, ignore the command. The click still
        // plays for side 0 even when the slot is empty.
        if (animationFrames[side][5][slot] == 13) {
            return;
        }
        if (!GameEngine.isPassable(animationFrames[side][0][slot], mode)) {
            return;
        }
        if (side == 0) {
            playClickSound();
        }
        if (animationFrames[side][8][slot] != -1) {
            // A pending state-7 order had flagged its destination cell, so that flag is released
            // before the new order replaces it.
            if (animationFrames[side][5][slot] == 7) {
                unflag((cardStats[side][3][slot] >> 5) + (cardStats[side][4][slot] >> 4) >> 1, (cardStats[side][3][slot] >> 5) - (cardStats[side][4][slot] >> 4) >> 1);
            }
            // Mode 6 uses state 3 and records the current position as origin, ignoring originX and
            // originY.
            if (mode == 6) {
                animationFrames[side][5][slot] = 3;
                animationFrames[side][4][slot] = 6;
                // clear the 4 bit
                cardStats[side][11][slot] |= 4;
                cardStats[side][11][slot] ^= 4;
                animationFrames[side][6][slot] = (byte) targetSlot;
                cardStats[side][3][slot] = (short) destX;
                cardStats[side][4][slot] = (short) destY;
                cardStats[side][5][slot] = cardStats[side][0][slot];
                cardStats[side][6][slot] = cardStats[side][1][slot];
                return;
            }
            animationFrames[side][5][slot] = (byte) mode;
            animationFrames[side][4][slot] = (byte) mode;
            // The 4 bit is cleared only when the target slot changes, so re-issuing an order on
            // the same target keeps it.
            if (animationFrames[side][6][slot] != targetSlot) {
                // clear the 4 bit
                cardStats[side][11][slot] |= 4;
                cardStats[side][11][slot] ^= 4;
                animationFrames[side][6][slot] = (byte) targetSlot;
            }
            cardStats[side][3][slot] = (short) destX;
            cardStats[side][4][slot] = (short) destY;
            cardStats[side][5][slot] = (short) originX;
            cardStats[side][6][slot] = (short) originY;
            // A mode-7 order stands only if its cell can be flagged. Otherwise state and mode fall
            // back to 0.
            if (mode == 7) {
                int cellX = (destX >> 5) + (destY >> 4) >> 1;
                int cellY = (destX >> 5) - (destY >> 4) >> 1;
                if (canFlag(cellX, cellY)) {
                    tryFlag(cellX, cellY);
                    return;
                }
                animationFrames[side][5][slot] = 0;
                animationFrames[side][4][slot] = 0;
            }
        }
    }

    static void setUnitMode(int mode, int slot, int side, int param, int state) {
        spriteFrames[side][4][slot] = (byte) mode;
        spriteFrames[side][9][slot] = (byte) param;
        spriteFrames[side][5][slot] = (byte) state;
        // Resetting row 3 brings back the bar drawUnit shows while row 3 is below 127.
        spriteFrames[side][3][slot] = 0;
        if (mode == 2) {
            // This always sets side 0's mask whatever side is passed. param must be 0 to 31, since
            // Java uses only the low five bits of a shift count.
            unlockMask[0] |= 1 << param;
        }
    }
}
