import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    static final int FILL_Y = 32;
    static final int FILL_H = 144;
    static final int CLIP_W = 176;
    static final int CLIP_H = 208;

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
    public static final int[][] costTable = new int[][]{{1000, 1500, 2000}, {1000, 1500, 2000}, {1500, 2000, 2500}, {1500, 2000, 2500}, {2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}};
    public static final int[] hpTable = new int[]{10, 10, 10, 15, 15, 18, 20, 20};
    public static final byte[] levelTypes = new byte[]{0, 0, 0, 2, 2, 2, 1, 1};
    public static final int[] levelCounts = new int[]{1, 1, 1, 1, 1, 1, 1, 1};
    public static final byte[] costTable2 = new byte[]{23, 24, 43, 64, 64, 64, 32, 32};
    public static final short[] levelScores = new short[]{100, 500, 1000, 2000, 1000, 1500, 200, 200};
    public static final byte[] levelFlags = new byte[]{1, 1, 2, 0, 0, 0, 0, 0};
    public static final short[] levelSizes = new short[]{512, 1024, 1024, 4096, 2048, 2048, 2048, 512};
    static int actionCode = 0;
    static int cursorX;
    static int animFrame;
    static int gravity;
    static int scrollX = 0;
    static final int PARTICLE_COUNT = 8;
    static final int PARTICLE_LIFE = 8;
    static int[][] layoutTable = new int[][]{{34, 0, 2, 0, 0, 32, 32}, {28, 2, 4, 0, 0, 20, 20}, {29, 1, 8, 63, 16, 21, 16}, {42, 8, 2, 32, 0, 32, 32}, {36, 9, 4, 40, 0, 20, 20}, {38, 7, 8, 0, 36, 48, 36}};
    static int[] effectX = new int[8];
    static int[] effectY = new int[8];
    static int[] effectFrame = new int[8];
    static int effectHead;
    static int effectTail;
    static int effectCount;
    static byte[] fileData = new byte[384];
    static final int KEY_QUEUE_SIZE = 10;
    public static int[] keyQueue = new int[KEY_QUEUE_SIZE];
    public static int keyQueueSize = 0;
    public static int itemCount;
    public static int lastKey = 0;
    public long startTime = 0L;
    public long elapsedTime = 0L;
    public static int viewWidth = 400;
    public static int gridHeight = 800;
    static int animFrame2 = 0;
    static byte difficulty = 0;
    static byte[][] cellStates;
    static int focusIndex;
    static byte[] ownerA = new byte[2];
    static byte[] ownerB = new byte[2];
    static int[] gold = new int[2];
    static int cameraX = 0;
    static int cameraY = 0;
    static int mapSize = 0;

    private static void drawMap(int baseY) {
        for (int row = 0; row < markGrid.length; row++) {
            int[] tiles = markGrid[row];
            for (int col = 0; col < tiles.length; col++) {
                int px = -32 + 32 * col;
                int py = baseY + 32 * row;
                // Odd columns drop half a tile to form the staggered layout. Column 0 starts 32 px
                // left of the screen.
                if ((col & 1) == 1) {
                    py += 16;
                }
                if (tiles[col] == 1) {
                    drawGridCell(px, py);
                }
            }
        }
        for (int i = 0; i < layoutTable.length; i++) {
            int[] obj = layoutTable[i];
            // Entries are image index, x and y in 16-px units, then four values passed through to
            // drawLayoutImage.
            int objX = obj[1] * 16;
            int objY = baseY + obj[2] * 16;
            int imgId = obj[0];
            drawLayoutImage(GameCore.images[imgId], objX, objY, obj[3], obj[4], obj[5], obj[6]);
        }

    }

    private static void drawBackground2() {
        if (animFrame < 8) {
            // Fade the background from light grey to black over the first frames
            int g = 32 * (7 - animFrame);
            int c = g << 16 | g << 8 | g;
            graphics.setColor(c);
            graphics.fillRect(0, FILL_Y, CLIP_W, FILL_H);
        }
        // gravity is the map's top edge. It climbs 4 px per frame until it is no longer negative.
        drawMap(gravity);
        if (gravity < 0) {
            gravity += 4;
        }
    }

    private static void renderFrame() {
        drawBackground();
        if (cursorX == 0) {
            drawScenePartA();
        } else if (cursorX == 1) {
            drawScenePartB();
        } else if (cursorX == 2) {
            drawBackground2();
        }
        // Earlier drawing changes the clip, so it must be reset before the text.
        graphics.setClip(0, 0, CLIP_W, CLIP_H);
        GameCore.drawTypewriterText();
        animFrame++;
    }

    private static void resetEffects() {
        effectHead = 0;
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            effectFrame[i] = -1;
        }

    }

    private static void addEffect(int ex, int ey) {
        effectX[effectHead] = ex;
        effectY[effectHead] = ey;
        effectFrame[effectHead] = 0;
        // Ring of 8 slots: a new effect overwrites the oldest.
        effectHead = (1 + effectHead) % PARTICLE_COUNT;
    }

    private static void drawEffect(int ex, int ey, int frame) {
        drawImageClipped(graphics, GameCore.images[48], scrollX + ex - 16, ey - 16, frame * 32, 0, 32, 32);
    }

    private static void updateEffects() {
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            // Walks from newest to oldest. Example: head 3 visits 2, 1, 0, 7, and so on.
            int idx = (effectHead + PARTICLE_COUNT - i - 1) % PARTICLE_COUNT;
            if (effectFrame[idx] >= 0) {
                // Eight ticks of life at two ticks per frame give four sprite frames.
                drawEffect(effectX[idx], effectY[idx], effectFrame[idx] / 2);
                effectX[idx] -= randomInt(3);
                effectY[idx] -= randomInt(3);
                effectFrame[idx]++;
                if (effectFrame[idx] >= PARTICLE_LIFE) {
                    effectFrame[idx] = -1;
                }
            }
        }
    }

    private static void clearEffects() {
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            effectFrame[i] = -1;
        }
        effectCount = 0;
        // Unlike resetEffects, this also resets effectCount and effectTail.
        effectTail = PARTICLE_COUNT;
    }

    private static void spawnEffect() {
        // Odd slots spawn on the 50-px ring and even slots anywhere inside it.
        int odd = effectHead & 1;
        int r = 50;
        if (odd != 0) {
            r = randomInt(50);
        }
        int a = randomInt(256);
        // The trig values carry 16 fractional bits. The 256-step angle is centred on 88,104, the
        // middle of the 176x208 screen.
        int spawnX = (r * cosine(a) >> 16) + 88;
        int spawnY = ((r * sine(a)) >> 16) + 104;
        addEffect(spawnX, spawnY);
    }

    private static void drawRing(int cx, int cy, int r) {
        // Example: r=0 gives an outer diameter of 8 and a white core of 4.
        int d = 4 * (r + 1);
        graphics.setColor(0xF0F000);
        graphics.fillArc(cx - d, cy - d, d * 2, d * 2, 0, 360);
        graphics.setColor(0xF0F0F0);
        graphics.fillArc(cx - d / 2, cy - d / 2, d, d, 0, 360);
    }

    private static void drawSplash(int cx, int cy, int frame) {
        if (frame > 7) {
            return;
        }
        int size = 40;
        drawImageClipped(graphics, GameCore.images[27], cx - size / 2, cy - size / 2, frame * size, 0, size, size);
    }

    private static void drawEffectsByParity(int parity) {
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            // Splitting the slots by parity lets each half be drawn in a separate layer.
            if ((i & 1) == parity && effectFrame[i] >= 0) {
                drawSplash(effectX[i], effectY[i], effectFrame[i] / 2);
                effectFrame[i]++;
                if (effectFrame[i] >= PARTICLE_LIFE) {
                    effectFrame[i] = -1;
                }
            }
        }

    }

    private static void waitFrame() {
        try {
            // Repaints synchronously, then sleeps 10 ms so other threads can run.
            repaintNow();
            Thread.yield();
            Thread.sleep(10L);
        } catch (Exception e) {
            // Ignore sleep interruption.
        }
    }

    static void showPanel(int x, int y) {
        drawSpriteAt(12, x, y, true);
    }

    static void showMenu() {
        showPanel(0, 0);
    }

    static int randomSigned(int range) {
        // The result can be negative, anywhere from -(range-1) to range-1.
        return random.nextInt() % range;
    }

    static int randomInt(int range) {
        // Masking the sign bit gives 0 to range-1. A range of 0 throws ArithmeticException.
        return (random.nextInt() & Integer.MAX_VALUE) % range;
    }

    static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    static void loadResources() throws Exception {
        DataInputStream in;
        // Fills all 384 bytes of the font accent table.
        GameCore.readFully(in = new DataInputStream(instance.getClass().getResourceAsStream("/res/f.dat")), fileData, 0, fileData.length);
        in.close();
    }

    private static void drawBigChar(Graphics graphics, int x, int y, char ch) {
        int b = 9;
        if (ch >= 192) {
            // Extended characters: accent index and base character come from the font table
            int i;
            if ((i = ch - 192) >= 192) {
                return;
            }
            // fileData bytes 0 to 191 hold an accent index and bytes 192 to 383 a base character,
            // for codes 192 to 383. A value of 9 means no accent.
            b = fileData[i];
            ch = (char) fileData[192 + i];
        }
        int index;
        if ((index = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!,.?<>:~$@/".indexOf(ch)) < 0) {
            return;
        }
        // 16 glyphs per row in 10x12 cells. Example: index 17 gives sx 10, sy 12.
        int sx = (index & 15) * 10;
        int sy = (index >> 4) * 12;
        int w = 10;
        int h = 12;
        drawImageClipped(graphics, GameCore.images[14], x, y, sx, sy, w, h);
        if (b != 9) {
            // The accent is drawn 2 px higher, from the row at y=48, column 9+b.
            drawImageClipped(graphics, GameCore.images[14], x, y - 2, (9 + b) * 10, 48, 10, 12);
        }
    }

    static void drawSmallChar(Graphics graphics, int x, int y, char ch) {
        if (ch >= 192) {
            int i;
            if ((i = ch - 192) >= 192) {
                return;
            }
            // The small font uses the base character only and drops the accent.
            ch = (char) fileData[192 + i];
        }
        int index;
        if ((index = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:?!#*[]/-+".indexOf(Character.toUpperCase(ch))) < 0) {
            return;
        }
        int sx = (index & 15) * 5;
        int sy = (index >> 4) * 6;
        int w = 5;
        int h = 6;
        drawImageClipped(graphics, GameCore.images[24], x, y, sx, sy, w, h);
    }

    static void drawText(Graphics graphics, int x, int y, String text, int size) {
        int w = size == 0 ? 10 : 5;

        for (int i = 0; i < text.length(); i++) {
            if (size == 0) {
                drawBigChar(graphics, x, y, text.charAt(i));
            } else {
                drawSmallChar(graphics, x, y, text.charAt(i));
            }
            // Unknown characters still advance, which keeps the fixed widths used by drawAligned
            // correct.
            x += w;
        }

    }

    static void drawTextAt(int x, int y, String text, int size) {
        drawText(graphics, x, y, text, size);
    }

    private static void drawStringId(int x, int y, int id, int align, int size) {
        drawAligned(x, y, GameCore.localStrings[id], align, size);
    }

    static void drawAligned(int x, int y, String text, int align, int size) {
        int w = size == 0 ? 10 : 5;
        int width = text.length() * w;
        // 1 centres on x, 2 right-aligns on x, and anything else is left-aligned.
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
            // Rows fully above the screen only advance y. Drawing stops once y passes the bottom
            // edge of 208.
            if (y < -13) {
                y += 13;
            } else {
                int x = 5;
                int w = s.length() * 10;
                if (align == 1) {
                    x = (CLIP_W - w) / 2;
                } else if (align == 2) {
                    // 171 is the screen width less a 5 px margin.
                    x = 171 - w;
                }

                drawTextAt(x, y, s, 0);
                y += 13;
                if (y > CLIP_H) {
                    break;
                }
            }
        }

    }

    private static void drawListH(int x, int y, java.util.Vector items, int align) {
        for (int i = 0; i < items.size(); i++) {
            String s = (String) items.elementAt(i);
            int tx = x + 5;
            int w = s.length() * 10;
            if (align == 1) {
                tx = x + (CLIP_W - w) / 2;
            } else if (align == 2) {
                // This reduces to CLIP_W - w, so right alignment ignores x.
                tx = x + CLIP_W - x - w;
            }

            drawTextAt(tx, y, s, 0);
            y += 13;
        }

    }

    private static void drawListSmall(int y, java.util.Vector items, int align) {
        for (int i = 0; i < items.size(); i++) {
            String s = (String) items.elementAt(i);
            if (y < -7) {
                y += 7;
            } else {
                int x = 5;
                int w = s.length() * 5;
                if (align == 1) {
                    x = (CLIP_W - w) / 2;
                } else if (align == 2) {
                    x = 171 - w;
                }

                drawTextAt(x, y, s, 1);
                y += 7;
                if (y > CLIP_H) {
                    break;
                }
            }
        }

    }

    private static void drawNumberLabel(int x, int y, int value, int align) {
        drawAligned(x, y, new StringBuffer().append("$").append(value).toString(), align, 0);
    }

    private static void drawTildeLabel(int x, int y, int value, int align) {
        drawAligned(x, y, new StringBuffer().append("~").append(value).toString(), align, 0);
    }

    static void drawStatLine(int x, int y, int slot) {
        drawTextAt(x, y, new StringBuffer().append("$").append(gold[slot]).append(" ~").append(ownerA[slot]).append("/").append(ownerB[slot]).toString(), 0);
    }

    static void adjustBusy(boolean up) {
        animFrame2 += up ? 1 : -1;
        // Repaints at once so the change shows before the long work that follows.
        repaintNow();
    }

    /**
     * Clips by hand to the 176x208 screen and shifts the source offset to match. Example: x=-5,
     * w=32 gives w=27, sx+5, x=0. It resets the clip to the full screen, not to the caller's clip.
     */
    static void drawImageClipped(Graphics graphics, Image image, int x, int y, int sx, int sy, int w, int h) {
        if (image == null) {
            return;
        }
        if (x < 0) {
            if (x <= -w) {
                return;
            }
            w += x;
            sx -= x;
            x = 0;
        } else if (x + w > CLIP_W) {
            if (x >= CLIP_W) {
                return;
            }
            w = CLIP_W - x;
        }
        if (y < 0) {
            if (y <= -h) {
                return;
            }
            h += y;
            sy -= y;
            y = 0;
        } else if (y + h > CLIP_H) {
            if (y >= CLIP_H) {
                return;
            }
            h = CLIP_H - y;
        }

        graphics.setClip(x, y, w, h);
        // Anchor 20 is TOP|LEFT.
        graphics.drawImage(image, x - sx, y - sy, 20);
        graphics.setClip(0, 0, CLIP_W, CLIP_H);
    }

    static void drawTiledImage(Graphics graphics, Image image, int x, int y, boolean tile) {
        if (image == null) {
            return;
        }
        if (!tile) {
            graphics.drawImage(image, x, y, 20);
        } else {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            // Starts one tile before the clip, aligned to x, so partial tiles cover the left edge.
            // Example: clipX 0, x 10, width 32 gives -22, then 10.
            int sx = clipX - image.getWidth() - (clipX - x) % image.getWidth();
            int sy = clipY - image.getHeight() - (clipY - y) % image.getHeight();

            // The outer loop steps across columns and the inner loop down rows.
            for (int ty = sx; ty < clipX + clipW; ty += image.getWidth()) {
                for (int tx = sy; tx < clipY + clipH; tx += image.getHeight()) {
                    graphics.drawImage(image, ty, tx, 20);
                }
            }

        }
    }

    private static void drawSpriteAt(int id, int x, int y, boolean tile) {
        drawTiledImage(graphics, GameCore.images[id], x, y, tile);
    }

    /**
     * Intersects the frame with the current clip and restores that clip afterwards, so the
     * caller's clip survives. ax and ay give the anchor point inside the frame.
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
        int drawLeft = x - ax;
        int drawTop = y - ay;
        int left = Math.max(drawLeft, clipX);
        int right = Math.min(drawLeft + srcW, clipX + clipW);
        int top = Math.max(drawTop, clipY);
        int bottom = Math.min(drawTop + srcH, clipY + clipH);
        graphics.setClip(left, top, right - left, bottom - top);
        graphics.drawImage(img, drawLeft + 0 - cropX, drawTop + 0 - cropY, 20);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private static void drawImagePartAlt(int x, int y, Image img, int wParam, int hParam, int wParam2, int hParam2, int ax, int ay) {
            drawImagePart(x, y, img, wParam, hParam, wParam2, hParam2, ax, ay);
    }

    private static void drawFrameSprite(int kind, int x, int y, int variant, int index) {
        Image img = null;
        switch (variant) {
            case 0:
                img = GameCore.images[28 + 8 * kind];
                break;
            case 1:
                img = GameCore.images[29 + 8 * kind];
                break;
            case 2:
                img = GameCore.images[30 + 8 * kind];
                break;
            default:
                return;
        }

        if (img == null) {
            return;
        }
        // The sheet is a 4x2 grid, so index 0 to 7 picks a frame row by row.
        int frameW = img.getWidth() / 4;
        int frameH = img.getHeight() / 2;
        int sx = frameW * (index % 4);
        int sy = frameH * (index / 4);
        drawImagePart(x, y, img, frameW, frameH, sx, sy, frameW / 2, frameH / 2);
    }

    private static void drawAnimSprite(int kind, int x, int y, int variant, int index) {
        Image img = null;
        int srcW = 0;
        int srcH = 0;

        int frameCount;
        int frameSize;
        switch (variant) {
            case 3:
                img = GameCore.images[31 + 8 * kind];
                frameCount = img.getHeight();
                frameSize = frameCount;
                break;
            case 4:
                img = GameCore.images[32 + 8 * kind];
                frameCount = img.getHeight();
                frameSize = frameCount * 2;
                break;
            case 5:
                img = GameCore.images[33 + 8 * kind];
                frameCount = img.getHeight();
                frameSize = frameCount;
                break;
            case 6:
                img = GameCore.images[34 + 8 * kind];
                // Only variant 6 uses index: a two-column grid of square frames half the image
                // wide. Other variants always draw the first frame.
                frameSize = img.getWidth() / 2;
                frameCount = frameSize;
                srcW = frameSize * (index % 2);
                srcH = frameCount * (index / 2);
                break;
            case 7:
                img = GameCore.images[35 + 8 * kind];
                frameCount = img.getHeight();
                frameSize = frameCount * 2;
                break;
            default:
                return;
        }

        if (img == null) {
            return;
        }
        drawImagePart(x, y, img, frameSize, frameCount, srcW, srcH, frameSize / 2, frameCount / 2);
    }

    private static void drawMarker(int x, int y, int index) {
        Image img;
        if ((img = GameCore.images[44]) == null) {
            return;
        }
        int sz = img.getHeight();
        // Square frames in a horizontal strip, centred on x,y.
        drawImagePartAlt(x, y, img, sz, sz, sz * index, 0, sz / 2, sz / 2);
    }

    private static void drawIcon(int x, int y, int index) {
        Image img;
        if ((img = GameCore.images[15]) == null) {
            return;
        }
        int h = img.getHeight();
        // Frames are twice as wide as tall, anchored at the left and centred vertically.
        int w = h * 2;
        drawImagePartAlt(x, y, img, w, h, w * index, 0, 0, h / 2);
    }

    static void drawCursor(int x, int y) {
        Image img;
        if ((img = GameCore.images[11]) == null) {
            return;
        }
        int sz = img.getHeight();
        drawImagePartAlt(x, y, img, sz, sz, 0, 0, 0, 0);
    }

    /**
     * 48 to 57 are the digit keys; 2, 4, 6, 8 and 5 map to Canvas UP, LEFT, RIGHT, DOWN and FIRE.
     * -6 and -7 are the Nokia soft keys. Other codes use the device's game action.
     */
    private static int mapKeyCode(int code) {
        if (code == 48) {
            return 48;
        } else if (code == 49) {
            return 3;
        } else if (code == 51) {
            return 4;
        } else if (code == 55) {
            return 7;
        } else if (code == 57) {
            return 13;
        } else if (code == 35) {
            return 35;
        } else if (code == 42) {
            return 42;
        } else if (code == 53) {
            return 8;
        } else if (code == 50) {
            return 1;
        } else if (code == 52) {
            return 2;
        } else if (code == 54) {
            return 5;
        } else if (code == 56) {
            return 6;
        } else if (code == -6) {
            return 14;
        } else if (code == -7) {
            return 15;
        } else {
            return instance.getGameAction(code);
        }
    }

    public final void keyPressed(int key) {
        int mapped;
        if ((mapped = mapKeyCode(key)) != 0) {
            // Keeps one held bit per mapped action. Java uses only the low five bits of the shift
            // count, so 48, 42 and 35 set bits 16, 10 and 3.
            itemCount |= 1 << mapped;
        }
        // A quick second press of the same key counts as a double press
        if (lastKey == key && System.currentTimeMillis() - this.startTime < (long) viewWidth && System.currentTimeMillis() - this.elapsedTime < (long) viewWidth) {
            // lastKey stays the same, so a third quick press can count as another double press.
            queueKey(combineKey(key, 8192));
            this.startTime = System.currentTimeMillis();
            return;
        }
        queueKey(combineKey(key, 32768));
        lastKey = key;
        this.startTime = System.currentTimeMillis();
    }

    public final void keyReleased(int key) {
        int mapped;
        if ((mapped = mapKeyCode(key)) != 0) {
            // OR then XOR always clears the bit, even if the press was never seen.
            itemCount |= 1 << mapped;
            itemCount ^= 1 << mapped;
        }
        queueKey(combineKey(key, 16384));
        this.elapsedTime = System.currentTimeMillis();
    }

    public final void keyRepeated(int key) {
        // A repeat is queued only within gridHeight ms of the latest press of this same key.
        if (lastKey == key && System.currentTimeMillis() - this.startTime < (long) gridHeight) {
            queueKey(combineKey(key, 4096));
        }
    }

    // Packs a key code with event flags; negative codes are shifted into the low range
    private static int combineKey(int key, int flags) {
        if (key < 0) {
            // Example: -6 becomes 3834. That is still below 4096, so the flag bits added below
            // stay separate.
            key = 3840 + key;
        }
        return key | flags;
    }

    private static int decodeKey(int raw) {
        int copy = raw;
        int masked;
        int decoded;
        // Inverse of combineKey: OR then XOR with 0xf000 clears the four flag bits, and values
        // above 255 get 3840 taken back off. Example: -6 is stored as 3834|32768 and decodes to
        // 3834, then -6.
        if ((decoded = (masked = copy | 0xf000) ^ 0xf000) > 255) {
            decoded -= 3840;
        }
        return decoded;
    }

    private static void queueKey(int key) {
        // Once 10 events are waiting, further events are dropped until resetInput empties the
        // queue.
        if (keyQueueSize < KEY_QUEUE_SIZE) {
            keyQueue[keyQueueSize++] = key;
        }

    }

    static void resetInput() {
        actionCode = 0;
        keyQueueSize = 0;
    }

    /**
     * viewWidth is the double-press window in ms and gridHeight the repeat window. Settings 0 to 4
     * shorten both, and any other value falls back to the setting-2 timings.
     */
    static void applyDifficulty() {
        switch (GameCore.settingValues[2]) {
            case 0:
                viewWidth = 400;
                gridHeight = 800;
                return;
            case 1:
                viewWidth = 300;
                gridHeight = 700;
                return;
            case 2:
                viewWidth = 200;
                gridHeight = 500;
                return;
            case 3:
                viewWidth = 150;
                gridHeight = 400;
                return;
            case 4:
                viewWidth = 100;
                gridHeight = 300;
                return;
            default:
                viewWidth = 200;
                gridHeight = 500;
        }
    }

    private static void carveCircle(int cx, int cy, int r) {
        for (int i = cx - r; i <= cx + r; i++) {
            for (int j = cy - r; j <= cy + r; j++) {
                if (inBounds(i, j) && (i - cx) * (i - cx) + (j - cy) * (j - cy) <= r * r) {
                    // The low two bits hold the cell type. -4 clears only those, so the upper bits
                    // are kept.
                    cellStates[i][j] = (byte) (cellStates[i][j] & -4);
                    cellStates[i][j] = (byte) (cellStates[i][j] | 1);
                }
            }
        }

    }

    private static void clearGrid() {
        for (int i = 0; i < mapSize; i++) {
            for (int j = 0; j < mapSize; j++) {
                cellStates[i][j] = (byte) (cellStates[i][j] & -4);
                cellStates[i][j] = (byte) (cellStates[i][j] | 0);
            }
        }

    }

    private static void generateMap(int seed) {
        // Reseeding makes the map repeatable from the seed. The shared generator then keeps
        // following that seed for later random calls.
        random.setSeed(seed);
        // Setting 0 gives a 40x40 grid, and each step adds 8.
        mapSize = 32 + 8 * (GameCore.settingValues[0] + 1);
        // Dropping the old grid before allocating frees its memory first.
        cellStates = (byte[][]) null;
        System.gc();
        cellStates = new byte[mapSize][mapSize];
        clearGrid();

        for (int blob = 0; blob < 28; blob++) {
            // 28 blobs with radius 5 to 9.
            carveCircle(Math.abs(random.nextInt()) % mapSize, Math.abs(random.nextInt()) % mapSize, 5 + Math.abs(random.nextInt()) % 5);
        }

    }

    private static void startGame3() {
        adjustBusy(true);
        // The truncated clock value is both the map seed and what focusIndex keeps.
        focusIndex = (int) System.currentTimeMillis();
        generateMap(focusIndex);
        generatePieces();
        rebuildMap();
        adjustBusy(false);
    }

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

    private static boolean inViewMargin(int x, int y, int margin) {
        if (x < cameraX - margin) {
            return false;
        } else if (x > cameraX + CLIP_W + margin) {
            return false;
        } else if (y < cameraY - margin) {
            return false;
        } else if (y > cameraY + 140 + margin) {
            // The view is 140 px tall, and the edges count as inside.
            return false;
        } else {
            return true;
        }
    }

    // Converts isometric world coordinates to tile coordinates
    private static boolean isBlocked(int worldX, int worldY) {
        // + binds tighter than >>. Example: 64,32 gives tile 2,0. Tile type 2 is blocked.
        int tileX = (worldX >> 5) + (worldY >> 4) >> 1;
        int tileY = (worldX >> 5) - (worldY >> 4) >> 1;
        if (getTile(tileX, tileY) == 2) {
            return true;
        } else {
            return false;
        }
    }

}
