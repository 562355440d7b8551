import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    static GameCanvas instance;
    static Random random = new Random(System.currentTimeMillis());
    static String textBuffer = "";
    static Thread mainThread;
    static Image offscreenImage;
    static boolean started = false;
    static Graphics graphics;
    static boolean paused = false;
    static int frameCounter = 0;
    public static final int[][] costTable = {{1000, 1500, 2000}, {1000, 1500, 2000}, {1500, 2000, 2500}, {1500, 2000, 2500},
            {2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}, {2000, 2500, 3000}};
    public static final int[] itemQuantities = {1, 1, 1, 1, 1, 1, 1, 1};
    public static final byte[] itemSizes = {23, 24, 43, 64, 64, 64, 32, 32};
    public static final short[] levelScores = {100, 500, 1000, 2000, 1000, 1500, 200, 200};
    public static final byte[] levelFlags = {1, 1, 2, 0, 0, 0, 0, 0};
    public static final short[] itemLimits = {512, 1024, 1024, 4096, 2048, 2048, 2048, 512};
    static int keyState = 0;
    static int keyCode = 0;
    static int actionCode = 0;
    static int offsetX;
    static int offsetY;
    public static int keyQueueSize = 0;
    static Thread loopThread;
    static int animFrame2 = 0;
    static long frameDelay = 100L;
    static int menuCursor = 0;
    static int pendingScene = -1;
    public static int tabIndex = 0;
    public static int[] soundVolumes = {1, 1, 1, 1};
    public static int[] actionCounts = {5, 0, 0, 0};
    static int[] soundIds = {13, 14, 15, 16};
    static int soundCursor = 0;
    static int sideIndex = 0;
    public static int[] musicIds = {1, 1};
    public static int[] musicVolumes = {5, 5};
    static boolean forceSound = false;
    static Sound[] soundClips = new Sound[16];
    static int currentSound = -1;
    static int cooldownA = 0;
    static int cooldownAlert = 0;
    static int combo = 0;
    static int barProgress = 0;
    static int barSubtick = 0;
    static int savedScene;
    static long lastFrameTime;
    static Vector messageLines;
    static int messageY = 54;
    static Vector pendingEvents;
    static Vector buildingList;
    static int maxTicks = 10 * 120;
    static String lastMessage = "";
    static String flashText;
    static int flashTimer;
    static boolean dirty = false;
    static int listAnim = 100;
    static int health = 0;
    static boolean classicMode = true;
    static int[] gold = new int[2];
    static int[] hpA = new int[2];
    static int[] hpB = new int[2];
    static short[][][] unitStats = new short[2][6][50];
    static int mode = 0;
    static int[] hitPoints = new int[2];
    static int[] attackPower = new int[2];
    static int[] defensePower = new int[2];
    static int[] resD = new int[2];
    static byte[][] flagsTable = new byte[8][2];
    static int[] unlockMask = new int[2];
    static int activeSlot = -1;
    static int cardSelA = -1;
    static int currentAction = -1;

    private static void navigateMenu()
    {
        if (keyState != 0x8000)
            return;
        switch (actionCode)
        {
        case Canvas.RIGHT:
        case Canvas.DOWN:
            // Five menu entries wrap around.
            menuCursor = (menuCursor + 1) % 5;
            return;

        case Canvas.UP:
        case Canvas.LEFT:
            // Adding 5 before % keeps the result nonnegative when stepping back from 0.
            menuCursor = (menuCursor + 5 - 1) % 5;
            return;

        case 8:
        case 14:
            mode = 5;
            keyQueueSize = 0;
            runAction(3);
            return;

        case 15:
            keyQueueSize = 0;
            runAction(3);
            return;
        default:
            return;
        }
    }

    private static void resetTabLevels()
    {
        for (int i = 0; i < soundVolumes.length; i++)
            soundVolumes[i] = 1;
    }

    private static void drawLevelBars(int active, int total)
    {
        for (int i = 0; i < total; i++)
        {
            // Each colour has a single nonzero channel, so >> 1 halves that channel for the fill
            // without spilling into another.
            int color = (i < active) ? 0xf0 : 0x8000;
            graphics.setColor(color >> 1);
            // Bars stack upward from y = 100 at 11 px steps with 9 px height, leaving a 2 px gap.
            graphics.fillRect(20, 100 - i * 0x0b, 16, 9);
            graphics.setColor(color);
            graphics.drawRect(20, 100 - i * 0x0b, 16, 9);
        }
    }

    private static void drawUpgradePanel()
    {
        clearScreen();
        showPanel(0, 0);
        Image iconImage = null;
        int iconRow = 0;
        int captionId = soundIds[tabIndex];
        int cost;
        boolean affordable;
        int iconW;
        int iconH;
        if (tabIndex == 0)
        {
            iconImage = GameCore.images[28];
            affordable = levelScores[0] <= gold[0];
            drawNumberLabel(88, 130, levelScores[0], 1);
            drawTildeLabel(88, 148, levelFlags[0], 1);
            iconH = iconImage.getHeight() / 2;
            iconW = iconH;
        }
        else
        {
            iconImage = GameCore.images[44];
            iconRow = tabIndex - 1;
            // A level index of 2 is the last column of costTable, so a next index of 3 gives cost
            // 0. Cost 0 then forces affordable to false.
            cost = flagsTable[iconRow][0] + 1 < 3 ? costTable[iconRow][flagsTable[iconRow][0] + 1] : 0;
            affordable = cost > 0 && cost <= gold[0];
            drawNumberLabel(88, 130, cost, 1);
            iconW = iconImage.getHeight();
            iconH = iconW;
        }
        drawLevelBars(soundVolumes[tabIndex], actionCounts[tabIndex]);
        drawStatLine(3, 3, 0);
        Vector lines = GameCore.wrapText(GameCore.localStrings[captionId], 156);
        drawListV(42 - lines.size() * 0x0d, lines, 1);
        // iconW * iconRow selects the frame for this tab from a horizontal strip in image 44.
        drawImagePartAlt(88, 61 + iconW / 2, iconImage, iconH, iconW, iconW * iconRow, 0, iconH / 2, iconW / 2);
        if (affordable)
            graphics.setColor(0, 100, 0);
        else
            graphics.setColor(200, 0, 0);
        // (176 - w) >> 1 centres a w-wide box on the 176 px screen.
        graphics.drawRect((176 - iconH) >> 1, 61, iconH, iconW);
        if (!affordable)
        {
            graphics.drawLine((176 - iconH) >> 1, 61, ((176 - iconH) >> 1) + iconH, 61 + iconW);
            graphics.drawLine(((176 - iconH) >> 1) + iconH, 61, (176 - iconH) >> 1, 61 + iconW);
        }
    }

    private static void buyUnit(int player, int level)
    {
        // placeUnit returning -1 means the unit was not placed. Nothing is charged and the panel
        // stays open.
        int slot = placeUnit(player, 0, unitStats[0][0][cardSelA], unitStats[0][1][cardSelA], false);
        if (slot == -1)
            return;
        setUnitMode(1, cardSelA, 0, slot, level);
        runAction(3);
        keyQueueSize = 0;
    }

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

            case 8:
            case 14:
                if (tabIndex == 0)
                    buyUnit(0, soundVolumes[0]);
                else
                    buyUpgrade(tabIndex - 1);
                break;

            case 15:
                runAction(3);
                break;
            }
        // UP and DOWN also respond to key state 0x2000, while the switch above needs 0x8000. The
        // level is clamped to 1..actionCounts[tabIndex].
        if (keyState == 0x8000 || keyState == 0x2000)
        {
            if (actionCode == Canvas.UP)
            {
                soundVolumes[tabIndex] = Math.min(soundVolumes[tabIndex] + 1, actionCounts[tabIndex]);
                return;
            }
            if (actionCode == Canvas.DOWN)
            {
                soundVolumes[tabIndex] = Math.max(soundVolumes[tabIndex] - 1, 1);
                return;
            }
        }
    }

    private static void buyUpgrade(int item)
    {
        // This must run before the costTable lookup below, because level 2 would index column 3,
        // which is out of range.
        if (flagsTable[item][0] >= 2 || (unlockMask[0] & (1 << item)) != 0)
            return;
        if (gold[0] < costTable[item][flagsTable[item][0] + 1])
        {
            showMessageId(24);
            return;
        }
        setUnitMode(2, cardSelA, 0, item, 0);
        gold[0] -= costTable[item][flagsTable[item][0] + 1];
        keyQueueSize = 0;
        runAction(3);
    }

    private static void drawBuyPanel()
    {
        clearScreen();
        showPanel(0, 0);
        int iconId = soundCursor + 3;
        int captionId = soundCursor + 17;
        int resIndex = soundCursor + 3;
        int cost = flagsTable[resIndex][0] + 1 < 3 ? costTable[resIndex][flagsTable[resIndex][0] + 1] : 0;
        boolean affordable = cost != 0 && cost <= gold[0];
        drawNumberLabel(88, 130, cost, 1);
        drawStatLine(3, 3, 0);
        drawStringId(88, 42, captionId, 1, 0);
        int imgW = GameCore.images[44].getHeight();
        int imgH = imgW;
        drawMarker(88, 61 + imgW / 2, iconId);
        if (affordable)
            graphics.setColor(0, 100, 0);
        else
            graphics.setColor(0, 200, 0);
        graphics.drawRect((176 - imgW) >> 1, 61, imgW, imgH);
        if (!affordable)
        {
            graphics.drawLine((176 - imgW) >> 1, 61, ((176 - imgW) >> 1) + imgW, 61 + imgH);
            graphics.drawLine(((176 - imgW) >> 1) + imgW, 61, (176 - imgW) >> 1, 61 + imgH);
        }
    }

    private static void resetSideLevels()
    {
        for (int i = 0; i < musicIds.length; i++)
            musicIds[i] = 1;
    }

    private static void drawSidePanel()
    {
        clearScreen();
        showPanel(0, 0);
        Image image = null;
        int captionId = 0;
        int resIndex = 0;
        switch (sideIndex)
        {
        case 0:
            image = GameCore.images[29];
            captionId = 22;
            resIndex = 1;
            break;

        case 1:
            image = GameCore.images[30];
            captionId = 23;
            resIndex = 2;
            break;
        }
        drawLevelBars(musicIds[sideIndex], musicVolumes[sideIndex]);
        int iconW = image.getHeight() / 2;
        int iconH = iconW;
        int cost = levelScores[resIndex];
        boolean affordable = cost <= gold[0];
        drawNumberLabel(88, 61 + iconW + 5, cost, 1);
        drawTildeLabel(88, 79 + iconW + 5, levelFlags[resIndex], 1);
        drawStatLine(3, 3, 0);
        drawStringId(88, 42, captionId, 1, 0);
        drawFrameSprite(0, 88, 61 + iconW / 2, resIndex, 0);
        if (affordable)
            graphics.setColor(0, 100, 0);
        else
            graphics.setColor(200, 0, 0);
        graphics.drawRect((176 - iconH) >> 1, 61, iconH, iconW);
        if (!affordable)
        {
            graphics.drawLine((176 - iconH) >> 1, 61, ((176 - iconH) >> 1) + iconH, 61 + iconW);
            graphics.drawLine(((176 - iconH) >> 1) + iconH, 61, (176 - iconH) >> 1, 61 + iconW);
        }
    }

    private static void handleUnitKeys()
    {
        if (keyState != 0x8000)
            return;
        switch (actionCode)
        {
        case Canvas.RIGHT:
        case Canvas.DOWN:
            soundCursor = (soundCursor + 1) % 5;
            break;

        case Canvas.UP:
        case Canvas.LEFT:
            soundCursor = (soundCursor + 5 - 1) % 5;
            break;

        case 8:
        case 14:
            buyUpgrade(soundCursor + 3);
            break;

        case 15:
            runAction(3);
            break;
        }
    }

    private static void handleSideKeys()
    {
        if (keyState == 0x8000)
            switch (actionCode)
            {
            case Canvas.LEFT:
                sideIndex = (sideIndex + 2 - 1) % 2;
                break;

            case Canvas.RIGHT:
                sideIndex = (sideIndex + 1) % 2;
                break;

            case 8:
            case 14:
                buyUnit(sideIndex == 0 ? 1 : 2, musicIds[sideIndex]);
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
                musicIds[sideIndex] = Math.min(musicIds[sideIndex] + 1, musicVolumes[sideIndex]);
                return;

            case Canvas.DOWN:
                // The DOWN case clamps the level at 1, and UP caps it at musicVolumes[sideIndex].
                musicIds[sideIndex] = Math.max(musicIds[sideIndex] - 1, 1);
                break;
            }
        }
    }

    static void loadSound(int slot, byte[] data)
    {
        try
        {
            soundClips[slot] = new Sound(data, 5);
        }
        catch (Exception e)
        {
        }
    }

    private static void startSound(int slot, boolean loop)
    {
        // A nonzero settingValues[3] silences every sound started here.
        if (GameCore.settingValues[3] != 0)
            return;
        try
        {
            // Only one clip plays at a time, so the current one is stopped before the next starts.
            // For Nokia Sound, play(0) loops until stopped and play(1) plays once.
            if (currentSound >= 0)
            {
                soundClips[currentSound].stop();
                currentSound = -1;
            }
            currentSound = slot;
            if (currentSound >= 0)
                soundClips[currentSound].play(loop ? 0 : 1);
        }
        catch (Exception e)
        {
        }
    }

    private static void playSoundOnce(int slot)
    {
        startSound(slot, false);
    }

    static void playEffect(int slot)
    {
        forceSound = true;
        playSoundOnce(slot);
        forceSound = false;
    }

    static void playCoinSound()
    {
        if (cooldownA > 0)
            return;
        // The coin sound can repeat at most once per 600 updates.
        cooldownA = 10 * 60;
        playEffect(1);
    }

    static void playAlertSound()
    {
        if (cooldownAlert > 0)
            return;
        // The cooldown is set even when the roll stays silent. randomInt(5) plays one of two
        // alerts on 0 or 1, so 2 in 5 alerts are heard.
        cooldownAlert = 10 * 20;
        int sound = randomInt(5);
        if (sound > 1)
            return;
        playEffect((sound == 0) ? 3 : 4);
    }

    private static void playClickSound()
    {
        if (combo > 0)
            return;
        combo = 10 * 2;
        playEffect(0);
    }

    static void playBeepSound()
    {
        playEffect(2);
    }

    static void resetCounters()
    {
        barProgress = 0;
        barSubtick = 0;
    }

    private static void drawStatBar(int x, int y, int w, int h, int min, int max, int value, int color)
    {
        graphics.setColor(0x8000);
        graphics.fillRoundRect(x, y, w - 40, h, 4, 4);
        graphics.setColor(0xf000);
        graphics.drawRoundRect(x, y, w - 40, h, 4, 4);
        int barWidth = 0;
        if (max > min)
            barWidth = ((value - min) * (w - 42)) / (max - min);
        graphics.setColor(color);
        graphics.fillRoundRect(x + 1, y + 1, barWidth, h - 2, 4, 4);
        drawTextAt((x + w) - 37, y, "" + value, 1);
    }

    private static void drawStatBars()
    {
        for (int side = 0; side < 2; side++)
        {
            int semiY = 0x23 + side * 10;
            if (side == 0)
                drawTextAt(10, semiY - 8, GameCore.localStrings[46], 1);
            int barColor = (side == 0) ? 160 : 0xa00000;
            // barProgress counts 0..65 and >> 6 divides by 64, so each bar grows from zero toward
            // its stat. For a stat of 200 at progress 32 the bar shows 100, and it ends at 203
            // when progress stops at 65.
            drawStatBar(10, semiY, 156, 8, 0, Math.max(hpA[0], hpA[1]), (barProgress * hpA[side]) >> 6, barColor);
            semiY += 30;
            if (side == 0)
                drawTextAt(10, semiY - 8, GameCore.localStrings[47], 1);
            drawStatBar(10, semiY, 156, 8, 0, Math.max(hitPoints[0], hitPoints[1]), (barProgress * hitPoints[side]) >> 6, barColor);
            semiY += 30;
            if (side == 0)
                drawTextAt(10, semiY - 8, GameCore.localStrings[48], 1);
            drawStatBar(10, semiY, 156, 8, 0, Math.max(attackPower[0], attackPower[1]), (barProgress * attackPower[side]) >> 6, barColor);
            semiY += 30;
            if (side == 0)
                drawTextAt(10, semiY - 8, GameCore.localStrings[49], 1);
            drawStatBar(10, semiY, 156, 8, 0, Math.max(defensePower[0], defensePower[1]), (barProgress * defensePower[side]) >> 6, barColor);
            semiY += 30;
            if (side == 0)
                drawTextAt(10, semiY - 8, GameCore.localStrings[50], 1);
            drawStatBar(10, semiY, 156, 8, 0, Math.max(resD[0], resD[1]), (barProgress * resD[side]) >> 6, barColor);
            semiY += 30;
            if (side == 0)
                drawTextAt(10, semiY - 8, GameCore.localStrings[51], 1);
            drawStatBar(10, semiY, 156, 8, 0, Math.max(hpB[0], hpB[1]), (barProgress * hpB[side]) >> 6, barColor);
        }
    }

    private static void drawStatsHeader()
    {
        showPanel(0, 0);
        drawAligned(88, 10, GameCore.localStrings[52], 1, 0);
        drawStatBars();
    }

    private static void drawSummaryHeader()
    {
        showPanel(0, 0);
        drawAligned(88, 10, GameCore.localStrings[53], 1, 0);
        drawStatBars();
    }

    private static void handleSaveKeys()
    {
        if (keyState != 0x8000)
            return;
        switch (actionCode)
        {
        case 8:
        case 14:
            if (activeSlot == -1)
            {
                GameCore.enterCampaignBrowse();
                return;
            }
            // A result of 0 from findFreeSlot diverts to action 17 instead of starting.
            if (GameCore.findFreeSlot() == 0)
            {
                runAction(17);
                return;
            }
            if (classicMode)
            {
                // adjustBusy(true) and adjustBusy(false) bracket the campaign start.
                adjustBusy(true);
                GameCore.startCampaign();
                adjustBusy(false);
                return;
            }
            frameDelay = 100L;
            runAction(2);
            GameCore.enterMapMenu();
            return;

        case 15:
            frameDelay = 100L;
            runAction(2);
            GameCore.enterMapMenu();
            return;

        default:
            return;
        }
    }

    private static void updateBars()
    {
        advanceBars();
    }

    private static void advanceBars()
    {
        dirty = false;
        // Progress stops once it passes 64, leaving barProgress at 65.
        if (barProgress <= 64)
        {
            barSubtick++;
            // With a divisor of 1 the subtick always resets to 0, so the bar advances one step per
            // call. Raising both 1s to n would advance it every n calls.
            if (barSubtick >= 1)
            {
                barSubtick %= 1;
                barProgress++;
            }
        }
    }

    private static void drawMessageBox()
    {
        GameCore.drawPanel(messageY, 10 + 13 * messageLines.size(), 0xf000);
        drawListV(messageY + 5, messageLines, 1);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(GameCore.images[10], 24, messageY - 8, Graphics.TOP | Graphics.LEFT);
    }

    private static void restoreScene()
    {
        currentAction = savedScene;
        // Dropping the wrapped lines before System.gc() lets that memory be reclaimed.
        messageLines = null;
        System.gc();
    }

    private static void waitMessage()
    {
        // The box closes by itself after 3 s. Until then each call sleeps 100 ms to pace the
        // waiting loop.
        if (System.currentTimeMillis() - lastFrameTime > 3000L)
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

    private static void dismissMessage()
    {
        keyQueueSize = 0;
        // Keys are drained even while ignored. For the first second nothing closes the box, and
        // after that only action 15 does.
        if (System.currentTimeMillis() - lastFrameTime < 1000L)
            return;
        if (actionCode != 15)
            return;
        restoreScene();
    }

    private static void showMessageId(int id)
    {
        showMessage(GameCore.localStrings[id]);
    }

    static void showMessage(String text)
    {
        keyQueueSize = 0;
        // Calling this again while a message is showing overwrites savedScene with 9, so
        // restoreScene then returns to the message scene.
        savedScene = currentAction;
        currentAction = 9;
        messageLines = GameCore.wrapText(text, 122);
        // The box is centred on the 208 px high screen using 13 px per line plus 20 px padding.
        // Three lines give (208 - 59) / 2 = 74.
        messageY = (208 - (messageLines.size() * 0x0d + 20)) / 2;
        lastFrameTime = System.currentTimeMillis();
    }

    private static void drawListItem(int index, int x, int y)
    {
        graphics.setColor(80, 80, 80);
        graphics.fillRoundRect(x, y, 117, 9, 3, 3);
        graphics.setColor(0x0000, 0x00c8, 0x0000);
        graphics.drawRoundRect(x, y, 117, 9, 3, 3);
        drawTextAt(x + 2, y + 2, (String) pendingEvents.elementAt(index), 1);
    }

    private static int drawExpandedItem(int index, int x, int y)
    {
        Vector lines = GameCore.wrapText((String) pendingEvents.elementAt(index), 107);
        int height = lines.size() * 0x0f + 5;
        graphics.setColor(128, 128, 128);
        graphics.fillRoundRect(x, y, 117, height, 5, 5);
        graphics.setColor(0, 200, 0);
        graphics.drawRoundRect(x, y, 117, height, 5, 5);
        drawListAt(x, y + 3, lines, 0);
        return height;
    }

    private static void rebuildMessageText()
    {
        lastMessage = "";
        if (pendingEvents.size() > 0)
            for (int i = 0; i < pendingEvents.size(); i++)
            {
                // The dots precede only the first entry. Entries are numbered from 1 in the
                // scrolling ticker text.
                if (i == 0)
                    lastMessage = lastMessage + "........";
                lastMessage = lastMessage + " " + (i + 1) + "." + (String) pendingEvents.elementAt(i);
            }
    }

    private static void removeMessage(int index)
    {
        pendingEvents.removeElementAt(index);
        buildingList.removeElementAt(index);
        rebuildMessageText();
    }

    static void addMessage(String text, int value)
    {
        pendingEvents.addElement(text);
        buildingList.addElement(new Integer(value));
        // Every new message restarts the 1200-tick timer, which delays expiry of the oldest entry.
        maxTicks = 10 * 120;
        // The list keeps at most 10 entries by dropping the oldest. pendingEvents and buildingList
        // must stay index-aligned, so both are trimmed together.
        if (pendingEvents.size() > 10)
        {
            pendingEvents.removeElementAt(0);
            buildingList.removeElementAt(0);
        }
        rebuildMessageText();
    }

    private static void updateMessageTimer()
    {
        if (flashTimer > 0)
            flashTimer--;
        if (maxTicks > 0)
        {
            maxTicks--;
            // At zero the oldest entry is removed. The timer restarts only if entries remain,
            // otherwise it stays at 0 until addMessage.
            if (maxTicks == 0)
            {
                if (pendingEvents.size() > 0)
                    removeMessage(0);
                if (pendingEvents.size() > 0)
                    maxTicks = 10 * 120;
            }
        }
    }

    private static void handleListKeys()
    {
        if (keyState != 0x8000 && keyState != 0x2000)
            return;
        switch (actionCode)
        {
        case Canvas.DOWN:
        case Canvas.RIGHT:
            health++;
            // This assumes pendingEvents is not empty, because a size of 0 makes % throw
            // ArithmeticException. From -1 (nothing expanded) it moves to item 0.
            health %= pendingEvents.size();
            return;

        case Canvas.UP:
        case Canvas.LEFT:
            health--;
            // Java's % keeps the sign of the dividend, so adding the size first stops -1 or -2
            // from staying negative.
            health += pendingEvents.size();
            health %= pendingEvents.size();
            return;

        case 8:
        case 14:
            // the stored value packs the row in the high byte and the column in the low byte
            int encoded = ((Integer) buildingList.elementAt(health)).intValue();
            byte gridRow = (byte) (encoded >> 8);
            // XOR with the high bits shifted back up leaves only the low 8 bits, so 0x0305 gives
            // row 3 and column 5.
            byte gridCol = (byte) (encoded ^ (encoded >> 8) << 8);
            // Below 50 the list is still sliding in, so confirm snaps it to the settled state
            // (100). Above 50 it jumps to the chosen cell and leaves. At exactly 50 it only
            // centres the view and starts the slide-out.
            if (listAnim < 50)
            {
                listAnim = 100;
                return;
            }
            if (listAnim > 50)
            {
                // Grid cells map to view coordinates as x = (row + col) * 32 and y = (row - col) *
                // 16. Row 3, column 5 centres on (256, -32).
                centerView(((gridRow + gridCol) << 5), ((gridRow - gridCol) << 4));
                runAction(3);
                return;
            }
            if (health != -1)
            {
                centerView(((gridRow + gridCol) << 5), ((gridRow - gridCol) << 4));
                listAnim = 50;
                health = -1;
            }
            return;

        case 15:
            listAnim = 50;
            health = -1;
            return;
        }
        // This is reached only when actionCode matched none of the cases above. The pound key then
        // collapses the list the same way as action 15.
        if (keyCode == Canvas.KEY_POUND)
        {
            listAnim = 50;
            health = -1;
        }
    }

    private static void updateListAnim()
    {
        if (listAnim == 100)
            return;
        listAnim++;
        if (listAnim == 50)
        {
            listAnim = 100;
            return;
        }
        if (listAnim == 100)
        {
            runAction(3);
            return;
        }
    }

    private static String cyclicSubstring(String text, int begin, int end)
    {
        int len = text.length();
        if (end < len)
            return text.substring(begin, end);
        // Reads past the end wrap to the start, recursing as many times as needed. "abc" with
        // begin 1 and end 5 gives "bc" + "ab".
        return text.substring(begin, len) + cyclicSubstring(text, 0, end - len);
    }

    private static void drawScrollText()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 196, 176, 12);
        if (flashTimer > 0)
            drawAligned(88, 197, flashText, 1, 1);
        else
        {
            int length = lastMessage.length();
            if (length > 0)
            {
                // Dividing the frame counter by 2 scrolls the ticker one character every two
                // frames. The window is 35 characters.
                int start = (frameCounter >> 1) % length;
                drawAligned(0, 197, cyclicSubstring(lastMessage, start, start + 35), 0, 1);
            }
            else
                drawAligned(88, 197, "YERS", 1, 1);
        }
    }

    private static void drawMessageList()
    {
        int listY = 45;
        clearScreen();
        showPanel(0, 0);
        graphics.setColor(0x4000);
        graphics.fillRect(2, 2, 172, 41);
        graphics.setColor(0x8000);
        graphics.drawRect(2, 2, 172, 41);
        drawAligned(88, 20, GameCore.localStrings[45], 1, 0);
        int animBase;
        int animVal;
        int count;
        if (listAnim >= 0 && listAnim < 50)
        {
            animBase = -115;
            animVal = 117;
            count = listAnim * 4;
            for (int i = 0; i < pendingEvents.size(); i++)
                if (health == i)
                    listY += drawExpandedItem(i, animBase + Math.min(animVal, count * 176 / 150 - i * 2 * 58 / 10), listY);
                else
                {
                    drawListItem(i, animBase + Math.min(animVal, count * 176 / 150 - i * 2 * 58 / 10), listY);
                    listY += 12;
                }
        }
        if (listAnim >= 50 && listAnim < 100)
        {
            animBase = 2;
            animVal = 119;
            count = listAnim - 50;
            count *= 4;
            for (int i = 0; i < pendingEvents.size(); i++)
                if (health == i)
                    listY += drawExpandedItem(i, animBase - Math.max(Math.min(animVal, count * 176 / 150 - i * 2 * 58 / 10), 0), listY);
                else
                {
                    // During slide-out the offset is clamped to 0..119, so rows move from x = 2 to
                    // at most x = -117, again staggered by row.
                    drawListItem(i, animBase - Math.max(Math.min(animVal, count * 176 / 150 - i * 2 * 58 / 10), 0), listY);
                    listY += 12;
                }
        }
        if (listAnim == 100)
            for (int i = 0; i < pendingEvents.size(); i++)
                if (health == i)
                    listY += drawExpandedItem(i, 2, listY) + 2;
                else
                {
                    drawListItem(i, 2, listY);
                    listY += 12;
                }
    }

}
