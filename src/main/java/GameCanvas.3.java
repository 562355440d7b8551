import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The per-type tables below are indexed by the type stored in unitInfo[side][0] or
 * buildingInfo[side][0], so every table needs eight entries, one per type 0..7.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   static GameCanvas instance;
   static Random random = new Random(System.currentTimeMillis());
   static String message = "";
   static Thread thread;
   static boolean running2 = false;
   static boolean paused = false;
   static Image backBuffer;
   static boolean skipSplash = false;
   static Graphics graphics;
   static int tileSize = 8;
   static boolean started = false;
   static int frameCounter = 0;
   public static final int[] hpTable = {10, 10, 10, 15, 15, 18, 20, 20};
   /**
    * Tiles per side of a square footprint. A size of 0 means isBuildingVisible has no tile to test
    * and returns false.
    */
   public static final byte[] footprintSizes = {0, 0, 0, 2, 2, 2, 1, 1};
   public static final byte[] spriteSizes = {23, 24, 43, 64, 64, 64, 32, 32};
   public static final short[] buildCosts = {100, 500, 1000, 2000, 1000, 1500, 200, 200};
   public static final byte[] levelFlags = {1, 1, 2, 0, 0, 0, 0, 0};
   public static final short[] levelSizes = {512, 1024, 1024, 4096, 2048, 2048, 2048, 512};
   static boolean dirty2 = false;
   public static final int[][] cheatCodes = {{8, 3, 7, 6, 4, 6, 2, 8, 6, 7}, {7, 3, 8, 3, 2, 5, 6, 2, 7},
         {7, 4, 6, 9, 6, 3, 8, 4, 3, 6, 6, 6, 3, 9}};
   /**
    * One counter per row of cheatCodes.
    */
   static int[] cellCounts = new int[cheatCodes.length];
   static int keyState = 0;
   static int keyCode = 0;
   static int actionCode = 0;
   static byte[] mapBytes;
   static int cursorX;
   static int animFrame;
   static int cursorY;
   static int hoverUnit;
   static int[] effectX = new int[8];
   static int[] effectY = new int[8];
   static byte[] fileData = new byte[384];
   public static int keyQueueSize = 0;
   public long startTime = 0L;
   public static int gridHeight = 800;
   static long lastFrameTime;
   static long maxFrameTime;
   static long frameStartTime;
   static long frameCount = 0L;
   static long totalFrameTime = 0L;
   static int loadedCount;
   static int loadTarget;
   static int loadStart;
   static long phaseStart;
   static int splashOffset = 0;
   static boolean waitingForKey;
   static Thread loopThread;
   static boolean running;
   static boolean tickEnabled;
   static int busyCount = 0;
   static long frameDelay = 100L;
   static int menuCursor = 0;
   static int selectedType = -1;
   static Vector pendingEvents;
   static boolean active = true;
   static byte[][] cellStates;
   static int[] gold = new int[2];
   static int cameraX = 0;
   static int cameraY = 0;
   static int cursorScreenX = 0;
   static int cursorScreenY = 0;
   static int mapSize = 0;
   static long playTime = 0L;
   static long timeLeft = -1L;
   /**
    * Layout is [side][field][slot] with 50 slots per side. Fields 0 and 1 are the world pixel x
    * and y that the drawing code offsets by the camera.
    */
   static short[][][] buildingStats = new short[2][6][50];
   static byte[][][] buildingInfo = new byte[2][10][50];
   static int mode = 0;
   static int[][] sightRanges = new int[8][2];
   static short[][][] unitStats = new short[2][12][50];
   static byte[][][] unitInfo = new byte[2][11][50];
   static int gameState = -1;
   
   private static boolean isBuildingVisible(int slot, int side) {
      // World pixels to isometric tile: ((x>>5) + (y>>4)) >> 1 and ((x>>5) - (y>>4)) >> 1. For
      // x=96, y=16 that gives tile (2, 1).
      int px = (buildingStats[side][0][slot] >> 5) + (buildingStats[side][1][slot] >> 4) >> 1;
      int py = (buildingStats[side][0][slot] >> 5) - (buildingStats[side][1][slot] >> 4) >> 1;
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

   private static boolean isUnitVisible(int slot, int side) {
      // Only the single tile under the unit is tested, whatever the sprite size.
      if(visibilityAt((unitStats[side][0][slot] >> 5) + (unitStats[side][1][slot] >> 4) >> 1, (unitStats[side][0][slot] >> 5) - (unitStats[side][1][slot] >> 4) >> 1) == 2) {
         return true;
      }

      return false;
   }

   private static int tileKindAt(int tx, int ty) {
      if(!inBounds(tx, ty)) {
         return 0;
      } else {
         // The low two bits hold the terrain kind, and 0 draws nothing. Unseen tiles (fog 0) use
         // kind 5 whatever the terrain, so the layout stays hidden.
         final int cell = cellStates[tx][ty] & 3;
         if(cell == 0) {
            return 0;
         } else if(visibilityAt(tx, ty) == 0) {
            return 5;
         } else {
            return cell == 2?3:(cell == 3?2:1);
         }
      }
   }

   private static void drawTile(int tx, int ty, int sx, int sy) {
      // Kind 1..5 picks a 64x32 column of images[15]. Kind 0 becomes -1 and draws no tile.
      int kind = tileKindAt(tx, ty) - 1;
      Image tex = Resources.images[15];
      if(kind >= 0) {
         drawRegion(graphics, tex, sx, sy, kind * 64, 0, 64, 32);
      }

      if(kind == 2 || kind == 3) {
         Resources.drawSparkle(sx - cameraX, sy - cameraY, tx, ty);
      }

   }

   private static void drawWorld() {
      int screenX = 0 + cameraX;
      int screenY = 0 + cameraY;
      // While a busy section such as a minimap rebuild is open, the world is not drawn and the
      // screen is cleared instead.
      if(cellStates != null && busyCount <= 0) {
         graphics.setClip(0, 0, 176, 140);
         // The background scrolls at one eighth of the camera speed.
         drawBackground(-(cameraX >> 3), -(cameraY >> 3));

         int tx;
         int ty;
         int sx;
         int sy;
         // The screen is walked in 64x32 cells from one row above to one row below the 176x140
         // view. Each cell covers two map tiles, the second offset by half a tile (32, 16).
         for(ty = (screenY >> 5) - 1; ty <= (screenY + 140 >> 5) + 1; ty++) {
            for(tx = (screenX >> 6) - 1; tx <= screenX + 176 >> 6; tx++) {
               sx = (tx << 6) - cameraX;
               sy = (ty << 5) - cameraY - 16;
               drawTile(ty + tx, tx - ty, sx, sy);
               drawTile(ty + tx + 1, tx - ty, sx + 32, sy + 16);
            }
         }

         byte slot;
         byte side;
         // Entities are drawn after the tiles and before the fog, so the fog layers cover them.
         for(slot = 0; slot < 50; slot++) {
            for(side = 0; side < 2; side++) {
               // A value of -1 in field 8 marks an empty slot. The margin is half the sprite size,
               // so sprites that partly overlap the edge still draw.
               if(buildingInfo[side][8][slot] > -1 && inViewMargin(buildingStats[side][0][slot], buildingStats[side][1][slot], spriteSizes[buildingInfo[side][0][slot]] >> 1) && isBuildingVisible(slot, side)) {
                  final short sx1 = (short)(buildingStats[side][0][slot] - cameraX);
                  final short sy1 = (short)(buildingStats[side][1][slot] - cameraY);
                  drawBuilding(slot, side, sx1, sy1, false);
               }

               if(buildingInfo[side][4][slot] == 3) {
                  drawRegion(graphics, Resources.images[27], buildingStats[side][0][slot] - cameraX - 20, buildingStats[side][1][slot] - cameraY - 20, buildingInfo[side][3][slot] * 40, 0, 40, 40);
               } else if(buildingInfo[side][8][slot] > -1 && (buildingStats[side][3][slot] & 2) != 0 && inView(buildingStats[side][4][slot], buildingStats[side][5][slot]) && isPointVisible(buildingStats[side][4][slot], buildingStats[side][5][slot])) {
                  drawBuildingShot(slot, side);
               }
            }
         }

         for(slot = 0; slot < 50; slot++) {
            for(side = 0; side < 2; side++) {
               // Units also need bit 1 of field 11 set to be drawn at all.
               if(unitInfo[side][8][slot] > -1 && (unitStats[side][11][slot] & 1) != 0) {
                  if(inViewMargin(unitStats[side][0][slot], unitStats[side][1][slot], spriteSizes[unitInfo[side][0][slot]] >> 1) && isUnitVisible(slot, side)) {
                     final short sx2 = (short)(unitStats[side][0][slot] - cameraX);
                     final short sy2 = (short)(unitStats[side][1][slot] - cameraY);
                     drawUnit(slot, side, sx2, sy2);
                  }

                  if(unitInfo[side][5][slot] == 13) {
                     drawRegion(graphics, Resources.images[27], unitStats[side][0][slot] - cameraX - 20, unitStats[side][1][slot] - cameraY - 20, unitInfo[side][3][slot] * 40, 0, 40, 40);
                  } else if((unitStats[side][11][slot] & 4) != 0 && inView(unitStats[side][7][slot], unitStats[side][8][slot]) && isPointVisible(unitStats[side][7][slot], unitStats[side][8][slot])) {
                     drawUnitShot(slot, side);
                  }
               }
            }
         }

         // With the map revealed there is no fog to draw. Dim tiles (fog 1) are overlaid with
         // frame 3 first, then unseen tiles (fog 0) with frame 4.
         if(!dirty2) {
            for(ty = (screenY >> 5) - 1; ty <= (screenY + 140 >> 5) + 1; ty++) {
               for(tx = (screenX >> 6) - 1; tx <= screenX + 176 >> 6; tx++) {
                  sx = tx << 6;
                  sy = ty << 5;
                  // Both tile indices are bounds-checked here because visibilityAt treats off-map
                  // tiles as visible.
                  if(tx - ty >= 0 && tx - ty < mapSize) {
                     if(ty + tx >= 0 && ty + tx < mapSize && visibilityAt(ty + tx, tx - ty) == 1) {
                        drawFogTile(sx - cameraX, sy - cameraY, 3);
                     }

                     if(ty + tx + 1 < mapSize && ty + tx + 1 >= 0 && visibilityAt(ty + tx + 1, tx - ty) == 1) {
                        drawFogTile(sx - cameraX + 32, sy - cameraY + 16, 3);
                     }
                  }
               }
            }

            for(ty = (screenY >> 5) - 1; ty <= (screenY + 140 >> 5) + 1; ty++) {
               for(tx = (screenX >> 6) - 1; tx <= screenX + 176 >> 6; tx++) {
                  sx = tx << 6;
                  sy = ty << 5;
                  if(tx - ty >= 0 && tx - ty < mapSize) {
                     if(ty + tx >= 0 && ty + tx < mapSize && visibilityAt(ty + tx, tx - ty) == 0) {
                        drawFogTile(sx - cameraX, sy - cameraY, 4);
                     }

                     if(ty + tx + 1 < mapSize && ty + tx + 1 >= 0 && visibilityAt(ty + tx + 1, tx - ty) == 0) {
                        drawFogTile(sx - cameraX + 32, sy - cameraY + 16, 4);
                     }
                  }
               }
            }
         }

         drawStatusBar(3, 3, 0);
         // A negative timeLeft (no limit) or under one second shows nothing. The last 60 seconds
         // are drawn red (16711680 is 0xFF0000).
         if(timeLeft / 1000L > 0L) {
            if(timeLeft / 1000L > 60L) {
               graphics.setColor(0);
            } else {
               graphics.setColor(16711680);
            }

            graphics.fillRect(141, 2, 35, 9);
            drawText(146, 3, Resources.formatTime(timeLeft / 1000L), 1);
         }

         switch(mode) {
         case 0:
            drawCursor(cursorScreenX, cursorScreenY);
            break;
         case 5:
            // Placement mode turns the cursor's world position into a tile, using the same mapping
            // as isBuildingVisible.
            tx = (cursorScreenX + cameraX >> 5) + (cursorScreenY + cameraY >> 4) >> 1;
            ty = (cursorScreenX + cameraX >> 5) - (cursorScreenY + cameraY >> 4) >> 1;
            sx = (((cursorScreenX + cameraX >> 5) + (cursorScreenY + cameraY >> 4) >> 1) + ((cursorScreenX + cameraX >> 5) - (cursorScreenY + cameraY >> 4) >> 1) << 5) - cameraX;
            sy = (((cursorScreenY + cameraY >> 5) + (cursorScreenY + cameraY >> 4) >> 1) - ((cursorScreenY + cameraY >> 5) - (cursorScreenY + cameraY >> 4) >> 1) << 4) - cameraY;
            byte size = footprintSizes[selectedType];
            // Green when every footprint tile is free and already seen, red otherwise.
            if(canPlace(tx, ty, size, size)) {
               graphics.setColor(0, 255, 0);
            } else {
               graphics.setColor(255, 0, 0);
            }

            // outline of the placement footprint
            graphics.drawLine(sx, sy, sx + size * 32, sy - size * 16);
            // Diamond from the left corner: top, right and bottom corners lie at size*32 and
            // size*16 offsets.
            graphics.drawLine(sx + size * 32, sy - size * 16, sx + size * 64, sy);
            graphics.drawLine(sx + size * 64, sy, sx + size * 32, sy + size * 16);
            graphics.drawLine(sx + size * 32, sy + size * 16, sx, sy);
         }

         drawScrollText();
         drawPanel();
      } else {
         clearScreen();
      }

   }

   /**
    * The cursor moves freely between 26 and 150 horizontally and between 26 and 114 vertically.
    * Past those limits the camera scrolls instead, so the cursor stays inside the play area.
    */
   private static void scrollView(int dx, int dy) {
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

   static void centerView(int tx, int ty) {
      // (88, 70) is the centre of the 176x140 play area.
      cameraX = tx - 88;
      cameraY = ty - 70;
      cursorScreenX = 88;
      cursorScreenY = 70;
   }

   private static boolean isFreeTile(int tx, int ty) {
      // A tile is free only when its terrain kind is 1 and bit value 4 is clear.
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

   private static boolean canPlace(int tx, int ty, int w, int h) {
      // The whole footprint must lie inside the map, e.g. size 2 on mapSize 32 allows tx 0..30.
      if(tx >= 0 && tx <= mapSize - w && ty >= 0 && ty <= mapSize - h) {
         for(int y = ty; y < ty + w; y++) {
            for(int x = tx; x < tx + h; x++) {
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

   static boolean isAreaFree(int tx, int ty, int w, int h) {
      // Only the origin is bounds-checked here. Other tiles that fall outside fail in isFreeTile.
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

   private static void clearFog() {
      for(int i = 0; i < mapSize; ++i) {
         for(int j = 0; j < mapSize; ++j) {
            setFog(i, j, 0);
         }
      }

   }

   // Tiles outside the map, or any tile while the map is revealed, count as visible (2).
   static int visibilityAt(int tx, int ty) {
      if(!inBounds(tx, ty)) {
         return 2;
      } else {
         return dirty2?2:fogAt(tx, ty);
      }
   }

   private static void renderMinimap() {
      for(int i = 0; i < mapSize; ++i) {
         for(int j = 0; j < mapSize; ++j) {
            switch(visibilityAt(i, j)) {
            case 0:
               Resources.minimapGraphics.setColor(0, 0, 0);
               Resources.minimapGraphics.fillRect(j * 4, i * 4, 4, 4);
               break;
            case 1:
               if((cellStates[i][j] & 3) == 0) {
                  Resources.minimapGraphics.setColor(60, 60, 60);
               } else if((cellStates[i][j] & 3) == 1) {
                  Resources.minimapGraphics.setColor(128, 128, 128);
               } else {
                  Resources.minimapGraphics.setColor(0, 0, 128);
               }

               Resources.plotMiniPixel(i, j);
               break;
            case 2:
               if((cellStates[i][j] & 3) == 0) {
                  Resources.minimapGraphics.setColor(100, 100, 100);
               } else if((cellStates[i][j] & 3) == 1) {
                  Resources.minimapGraphics.setColor(160, 160, 160);
               } else {
                  Resources.minimapGraphics.setColor(0, 0, 160);
               }

               Resources.plotMiniPixel(i, j);
            }
         }

         repaintNow();
      }

   }

   private static void markCircle(int ox, int oy, int radius, int type) {
      // The loop bounds are clamped to 0..mapSize inclusive. Type 1 marks cells as seen before,
      // type 2 as visible now.
      for(int i = Math.max(0, ox - radius); i <= Math.min(mapSize, ox + radius); ++i) {
         for(int j = Math.max(0, oy - radius); j <= Math.min(mapSize, oy + radius); ++j) {
            if((i - ox) * (i - ox) + (j - oy) * (j - oy) <= radius * radius) {
               updateFog(i, j, type);
            }
         }
      }

   }

   private static void clearUnitSight(int i, int j) {
      // Sight is tracked only for side 0. Calls for side 1 do nothing.
      if(j != 0) {
         ;
      } else {
         final int ox = (unitStats[j][0][i] >> 5) + (unitStats[j][1][i] >> 4) >> 1;
         final int oy = (unitStats[j][0][i] >> 5) - (unitStats[j][1][i] >> 4) >> 1;
         // Sight range is stored in pixels, and >> 5 turns it into tiles, e.g. 96 gives a radius
         // of 3.
         int radius = sightRanges[unitInfo[j][0][i]][j] >> 5;
         markCircle(ox, oy, radius, 1);
      }
   }

   private static void applyUnitSight(int i, int j) {
      if(j != 0) {
         ;
      } else {
         final int ox = (unitStats[j][0][i] >> 5) + (unitStats[j][1][i] >> 4) >> 1;
         final int oy = (unitStats[j][0][i] >> 5) - (unitStats[j][1][i] >> 4) >> 1;
         int radius = sightRanges[unitInfo[j][0][i]][j] >> 5;
         markCircle(ox, oy, radius, 2);
      }
   }

   // Updates only the cells that leave or enter a sight circle moved from (ox, oy) to (tx, ty).
   private static void shiftSight(int ox, int oy, int tx, int ty, int radius) {
      // Covers a (2r+3)-square around the old centre, so it is complete only for moves of at most
      // one tile on each axis.
      int dx = tx - ox;
      int dy = ty - oy;
      int r2 = radius * radius;
      if(dx == 0 && dy == 0) {
         ;
      } else {
         for(int i = 0; i < 2 * radius + 3; ++i) {
            for(int j = 0; j < 2 * radius + 3; ++j) {
               // The old circle scores 2 and the new one 1. A total of -1 means the cell is newly
               // entered and becomes visible. A total of 2 means it was left and drops to seen.
               // Totals of 0 and 1 leave the cell unchanged.
               int input1 = ((i - radius - 1) * (i - radius - 1) + (j - radius - 1) * (j - radius - 1) <= r2?1:0) * 2;
               int input2 = (i - dx - radius - 1) * (i - dx - radius - 1) + (j - dy - radius - 1) * (j - dy - radius - 1) <= r2?1:0;
               switch(input1 - input2) {
               case -1:
                  updateFog(ox - radius - 1 + i, oy - radius - 1 + j, 2);
                  break;
               case 2:
                  updateFog(ox - radius - 1 + i, oy - radius - 1 + j, 1);
               }
            }
         }
      }

   }

   private static void clearBuildingSight(int i, int j) {
      if(j != 0) {
         ;
      } else {
         final int ox = (buildingStats[j][0][i] >> 5) + (buildingStats[j][1][i] >> 4) >> 1;
         final int oy = (buildingStats[j][0][i] >> 5) - (buildingStats[j][1][i] >> 4) >> 1;
         int radius = sightRanges[buildingInfo[j][0][i]][j] >> 5;
         markCircle(ox, oy, radius, 1);
      }
   }

   private static void applyBuildingSight(int i, int j) {
      if(j != 0) {
         ;
      } else {
         final int ox = (buildingStats[j][0][i] >> 5) + (buildingStats[j][1][i] >> 4) >> 1;
         final int oy = (buildingStats[j][0][i] >> 5) - (buildingStats[j][1][i] >> 4) >> 1;
         int radius = sightRanges[buildingInfo[j][0][i]][j] >> 5;
         markCircle(ox, oy, radius, 2);
      }
   }

   private static void buildMinimap() {
      // The busy count suppresses drawWorld while the minimap image is replaced. The old image is
      // released before the new one is allocated, so both are never held at once.
      adjustBusy(true);
      releaseMinimap();
      // Four pixels per tile.
      Resources.minimapImage = Image.createImage(mapSize * 4, mapSize * 4);
      Resources.minimapGraphics = Resources.minimapImage.getGraphics();
      Resources.minimapGraphics.setColor(0, 0, 0);
      Resources.minimapGraphics.fillRect(0, 0, mapSize * 4, mapSize * 4);
      renderMinimap();
      adjustBusy(false);
   }

   private static void releaseMinimap() {
      Resources.minimapGraphics = null;
      Resources.minimapImage = null;
      System.gc();
   }

   static void rebuildMap() {
      System.gc();
      initCellBits();
      initFlagBits();
      clearFog();
   }

   private static void measureFrame() {
      frameStartTime = System.currentTimeMillis();
      drawWorld();
      lastFrameTime = System.currentTimeMillis() - frameStartTime;
      ++frameCount;
      totalFrameTime += lastFrameTime;
      // Frames of a second or more are left out of the maximum.
      if(lastFrameTime > maxFrameTime && lastFrameTime < 1000L) {
         maxFrameTime = lastFrameTime;
      }

   }

   private static void drawLoadingScreen() {
      if(Resources.images[0] != null && Resources.images[1] != null && Resources.images[2] != null && Resources.images[3] != null && Resources.images[4] != null) {
         clearScreen();
         drawSplitBackground();
         drawProgressBar();
      }
   }

   private static void drawIntroScreen() {
      clearScreen();
      if(Resources.images[54] != null) {
         graphics.drawImage(Resources.images[54], 88, 104, 3);
      }

   }

   static void drawSplitBackground() {
      if(Resources.images[0] != null) {
         // Anchor 36 is BOTTOM|LEFT and 20 is TOP|LEFT. A growing splashOffset pushes the upper
         // and lower halves apart.
         graphics.drawImage(Resources.images[0], 0, 80 - splashOffset, 36);
      }

      if(Resources.images[1] != null) {
         graphics.drawImage(Resources.images[1], 0, 128 + splashOffset, 20);
      }

      if(Resources.images[3] != null) {
         graphics.drawImage(Resources.images[3], 0, 80 - splashOffset, 20);
      }

      if(Resources.images[4] != null) {
         graphics.drawImage(Resources.images[4], 0, 128 + splashOffset, 36);
      }

   }

   private static void drawProgressBar() {
      Image bar = Resources.images[2];
      if(bar == null) {
         ;
      } else {
         // Progress in 16 steps of 11 px fills the 176 px width, e.g. start 0, target 32, loaded
         // 16 gives 88 px. loadTarget must differ from loadStart.
         int seg = 16 * (loadedCount - loadStart) / (loadTarget - loadStart);
         int fill = seg * 11;
         drawRegion(graphics, bar, 0, 186 + splashOffset, 0, 0, 176, 16);
         drawRegion(graphics, bar, 0, 186 + splashOffset, 0, 16, fill, 16);
      }
   }

   private static void setProgress(int start, int target) {
      loadStart = start;
      loadTarget = target;
   }

   /**
    * The phases run in order: state 0 for up to 2 s, then image 54 until a key or 5 s, then
    * resource loading with up to 5 s more while state stays 1.
    */
   private static void runIntro() {
      setState(0);
      phaseStart = System.currentTimeMillis();

      while(System.currentTimeMillis() < phaseStart + 2000L && !skipSplash) {
         handlePending();
         waitFrame();
      }

      backBuffer = null;
      System.gc();
      repaintNow();
      setState(-1);
      phaseStart = System.currentTimeMillis();
      Resources.images[54] = Resources.loadImage("/res/img054.png");
      waitingForKey = true;

      while(System.currentTimeMillis() < phaseStart + 5000L && waitingForKey) {
         checkSplashKey();
         waitFrame();
      }

      Resources.images[54] = null;
      System.gc();
      repaintNow();
      setState(1);
      phaseStart = System.currentTimeMillis();
      Resources.loadResources();
      // Set only after loading, so keys pressed during loading cannot trigger skipLoading.
      started = true;

      while(System.currentTimeMillis() < phaseStart + 5000L && gameState == 1) {
         waitFrame();
         checkLoadingSkip();
      }

   }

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

   private static void skipLoading() {
      resetInput();
      Resources.startGame();
   }

   private static void dismissSplash() {
      resetInput();
      waitingForKey = false;
   }

   public final void run() {
      try {
         runIntro();
         Resources.loadGame();
         Resources.startGame();
         tickEnabled = true;
         running = true;
         long last = System.currentTimeMillis();

         try {
            while(running) {
               long begin;
               // A tick is followed by a wait of 1 ms sleeps until frameDelay has passed, about 10
               // ticks per second at 100 ms. The wait also ends if the clock steps backwards.
               long end = (begin = System.currentTimeMillis()) + frameDelay;
               long now = System.currentTimeMillis();
               if(tickEnabled) {
                  try {
                     tick();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               do {
                  Thread.sleep(1L);
                  Thread.yield();
               } while((now = System.currentTimeMillis()) >= begin && now <= end);

               if(gameState == 3) {
                  // Play time and the countdown advance only in state 3. timeLeft counts down only
                  // while it is positive.
                  playTime += now - begin;
                  if(timeLeft > 0L) {
                     timeLeft += begin - now;
                  }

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

   private static void drawBuildMenu() {
      clearScreen();
      drawBackground(0, 0);
      graphics.setColor(0, 100, 0);
      // menuCursor must be 0..4: the entry uses image 31+menuCursor and building type
      // 3+menuCursor.
      Image img = Resources.images[31 + (menuCursor - 0)];
      int bg = 3 + (menuCursor - 0);
      int label = 7 + (menuCursor - 0);
      selectedType = 3 + menuCursor;
      drawStatusBar(3, 3, 0);
      int h = img.getHeight();
      int w = h;
      short cost = buildCosts[selectedType];
      // Affordability is checked against side 0's gold.
      boolean affordable = cost <= gold[0];
      // Entries 1 and 4 get a double-width frame.
      if(menuCursor == 1 || menuCursor == 4) {
         w *= 2;
      }

      drawStringId(88, 42, label, 1, 0);
      drawAnimSprite(0, 88, 61 + h / 2, bg, 0);
      if(affordable) {
         graphics.setColor(0, 100, 0);
      } else {
         graphics.setColor(200, 0, 0);
      }

      // The frame is centred on the 176 px screen, and a cross is drawn through it when the cost
      // is out of reach.
      graphics.drawRect(176 - w >> 1, 61, w, h);
      if(!affordable) {
         graphics.drawLine(176 - w >> 1, 61, (176 - w >> 1) + w, 61 + h);
         graphics.drawLine((176 - w >> 1) + w, 61, 176 - w >> 1, 61 + h);
      }

      drawNumberLabel(88, 61 + h + 5, cost, 1);
      drawTildeLabel(88, 79 + h + 5, levelFlags[selectedType], 1);
   }
}
