import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] imageTables;
    public static boolean initialized = false;
    public static byte[] resourceBuffer = new byte[577842];
    public static int[] resourceOffsets = new int[991];
    public static int resourceCount;
    public static int[] imageHandles;
    public static int loadProgress = 0;
    public static int volume = 100;
    public static Object[] images;
    public static int screenWidth;
    public static int screenHeight;
    public static Font font = Font.getFont(0, 0, 8);
    public static int textShadowColor;
    public static int pendingKey = -1;
    public static int keyState = 0;
    public static int lastKey = 0;
    public static int currentTime;
    public static int clockTime;
    public static int frameDelta;
    public static int frameCount;
    public static int fps;
    public static int[] softKeys = new int[4];
    public static byte[] settings;
    public static String[] texts = new String[121];
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean paused;
    public static boolean running;
    public static boolean redrawAll;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static int menuTop;
    public static int menuItemHeight;
    public static int menuWidth;
    public static int menuHeight;
    public static int[] levelTargets;
    public static String statusText;
    public static short[] levelLayout = new short[80];
    public static int terrainOffset;
    public static int backgroundOffset;
    public static int backgroundSpeed;
    public static int projectileCount;
    public static int effectCount;
    public static int soundTimer;
    public static int tileCount;
    public static int tileOffset;
    public static int levelStartTime;
    public static int loadingTier;
    public static int comboCount;
    public static boolean countdownShown;
    public static int effectTimer;
    public static short[] pathBuffer;
    public static int playerX;
    public static int playerY;
    public static int[] enemyData;
    public static GameObject[] objects;
    public static int[] effectData;
    public static int itemCount;
    public static int enemyCount;
    public static int enemySpawnTime;
    public static int effectFrame;
    public static int shotCount;
    public static int effectX;
    public static int aimAngle;
    public static int worldLeft;
    public static int worldRight;
    public static boolean aimLocked;
    public static short[] trailBuffer;
    public static int powerUpTime;
    public static int powerUpType;
    public static int playerHealth;
    public static int menuAnimation;
    public static int keyRepeatTime;
    public static boolean bossWarned;
    public static int hudScore;
    public static int hudLives;
    public static int respawnDelay;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int flashTime;
    public static int flashColor;
    public static int bossHealth;
    public static int bossX;
    public static int bossY;
    public static int bossPhase;
    public static int bossTimer;
    public static int waveIndex;
    public static int waveTimer;
    public static int spawnIndex;
    public static int spawnTimer;
    public static int spawnCount;
    public static boolean bossActive;
    public static int killCount;
    public static int bonusTimer;
    public static boolean extraResourcesLoaded;
    public static int lastScore;
    public static boolean dialogOpen;
    public static int progressValue;
    public static boolean showProgress;
    public static int scoreValue;
    public static int timeValue;
    public static int bonusValue;
    public static int totalValue;
    public static boolean showFinalMessage;
    public static int respawnTime;
    public static BossBody[] flock;
    public static boolean restartRequested;
    public static int targetScore;
    public static int score;
    public static int scoreAtPause;
    public static int stage;
    public static int tier;
    public static int currentTier;
    public static int gameState;
    public static int difficulty;
    public static int messageId;
    public static int messageUntil;
    public static int hitCount;
    public static int missCount;
    public static int shotsFired;
    public static int enemiesKilled;
    public static int itemsCollected;
    public static int comboBest;
    public static int bonusPoints;
    public static int lives;
    public static int travelled;
    public static int levelTime;
    public static int cameraX;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraCenterX;
    public static boolean shaking;
    public static int chainCount;
    public static int chainTimer;
    public static int selectedItem;
    public static int lastEventTime;
    public static int endingScroll;
    public static int endingStart;
    public static byte[] levelBytes;
    public static int stateTimer;
    public static int exitTimer;
    public static boolean levelCleared;
    public static boolean freshStart;
    public static int tierSpeed;
    public static boolean menuSoundsLoaded;
    public static boolean overlayLoaded;
    public static boolean themePlaying;
    public static int gameTime;
    public static int tickCount;
    public static int timeAccumulator;
    public static boolean survivalMode;
    public static short[] sineTable;
    public static short[] cosineTable;
    public static boolean bonusActive;
    public static boolean extraLifeActive;
    public static boolean alertPlaying;
    public static int lastHitTime;
    public static boolean inPlay;
    public static byte[] levelIndexTable;
    public static short[] shadeBuffer;
    public static boolean shadeReady;
    public static int[] survivalRecords;
    public static int[] randomTable;
    public static short randomIndex;
    public static short randomTapA;
    public static short randomTapB;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int lastScreenWidth;
    public static int lastScreenHeight;

    private static void drawStatsPanel(int x, int y, int w, int h) {
        // Tiles step by 33 px, so the last row and column can reach up to 32 px past w and h.
        for (int row = 0; row < h; row += 33) {
            for (int col = 0; col < w; col += 33) {
                drawSprite(91, x + col, y + row, 20, 0);
            }
        }
        for (int row = 0; row < h; row += 55) {
            drawSprite(139, x, y + row, 20, 0);
            drawSprite(139, x + w, y + row, 24, 0);
        }
        graphics.setColor(7487512);
        graphics.fillRect(x, y, w, 3);
        graphics.fillRect(x + 19, y, w - 38, 1);
        graphics.fillRect(x, y - 3 + h, w, 3);
        graphics.fillRect(x + 19, y + h - 1, w - 38, 1);
        graphics.setColor(15836991);
        graphics.fillRect(x + 1, y + 2, w - 2, 1);
        graphics.fillRect(x + 1, y - 3 + h, w - 2, 1);
        graphics.setColor(12808232);
        graphics.fillRect(x + 1, y + 1, w - 2, 1);
        graphics.fillRect(x + 1, y - 2 + h, w - 2, 1);
        graphics.setColor(16777215);
        textShadowColor = 5323287;
        // Text stays 28 px in from each side and 4 px in from top and bottom, clear of the edge
        // sprites and border lines.
        x += 28;
        w -= 56;
        y += 4;
        h -= 8;
        if (showProgress) {
            drawProgressPanel(512, x, y, progressValue);
            return;
        }
        // First pass only measures the lines, so they can be spread evenly over the panel
        int contentHeight = drawStatLine(texts[109], scoreValue, x, y, w, false)
                + drawStatLine(texts[110], timeValue, x, y, w, false)
                + drawStatLine(texts[111], bonusValue, x, y, w, false);
        if (showFinalMessage) {
            contentHeight = contentHeight + finalMessageHeight(0);
        } else {
            contentHeight = contentHeight + drawStatLine(texts[112], totalValue, x, y, w, false);
        }
        // Four gaps share the leftover height: half a gap above the first line, one between each
        // pair of lines and half below the last. With h = 100 and 60 px of text, gap is 10 and the
        // first line starts 5 px down. Text taller than the panel makes gap negative, and the
        // lines overlap.
        int gap = (h - contentHeight) / 4;
        int lineY = y + gap / 2;
        lineY += drawStatLine(texts[109], scoreValue, x, lineY, w, true) + gap;
        lineY += drawStatLine(texts[110], timeValue, x, lineY, w, true);
        graphics.setColor(7487512);
        // The divider sits centred in the gap between the time line and the bonus line.
        graphics.fillRect(x + 1, lineY + (gap >> 1) - 1, w - 2, 3);
        graphics.fillRect(x, lineY + (gap >> 1), w, 1);
        graphics.setColor(15836991);
        graphics.fillRect(x + 1, lineY + (gap >> 1), w - 2, 1);
        graphics.setColor(16777215);
        lineY += gap;
        lineY += drawStatLine(texts[111], bonusValue, x, lineY, w, true) + gap;
        graphics.setColor(16703560);
        if (showFinalMessage) {
            drawString(512, texts[113], screenWidth >> 1, lineY, 17);
            return;
        }
        drawStatLine(texts[112], totalValue, x, lineY, w, true);
    }

    private static void initFlock() {
        flock = new BossBody[20];
        for (int n = 0; n < 20; n++) {
            flock[n] = new BossBody();
            flock[n].id = -1;
        }
    }

    // Bodies push each other apart, steer towards a wandering target and drift with the group average
    private static void updateFlock() {
        int phase = gameTime / 30;
        // Indices are masked to 0..511, so both tables need at least 512 entries. The minus binds
        // tighter than the shift, so the sum is halved.
        int waveX = sineTable[phase & 0x1ff] - cosineTable[phase * 3 & 0x1ff] >> 1;
        int waveY = cosineTable[phase / 7 & 0x1ff] + sineTable[phase * 4 & 0x1ff] >> 1;
        // A wave value of 1024 moves the target 5 units in x and 3 units in y.
        int targetX = 458752 + (waveX * 327680 >> 10);
        int targetY = 458752 + (waveY * 196608 >> 10);
        // The sums are taken before each body moves, so the averages below describe the start of
        // this step. Bodies later in the array measure separation against earlier bodies that have
        // already moved.
        int sumX = 0;
        int sumY = 0;
        int sumVelX = 0;
        int sumVelY = 0;
        BossBody[] bodies = flock;
        for (int n = 0; n < 20; n++) {
            BossBody body = bodies[n];
            sumX += body.posX;
            sumY += body.posY;
            sumVelX += body.velX;
            sumVelY += body.velY;
            body.posX += body.velX;
            body.posY += body.velY;
            // Each step keeps 220/256 of the velocity, about 86%.
            body.velX = body.velX * 220 >> 8;
            body.velY = body.velY * 220 >> 8;
            for (int m = 0; m < 20; m++) {
                BossBody other = bodies[m];
                int dist;
                // Distance is taken on positions shifted down 6 bits, so 300 here is 19200 raw,
                // about 0.29 of a world unit. Pairs closer than 1 in these units are skipped, so
                // bodies that exactly coincide never push apart.
                if (n != m && (dist = distance(body.posX >> 6, body.posY >> 6, other.posX >> 6, other.posY >> 6)) < 300 && dist > 1) {
                    body.velX += body.posX - other.posX >> 5;
                    body.velY += body.posY - other.posY >> 5;
                }
            }
            int targetDist;
            // The extra shift of 4 makes one step 1024 raw. The guard keeps the division from
            // using 0 or 1 when a body is almost on the target.
            if ((targetDist = distance(body.posX >> 6, body.posY >> 6, targetX >> 6, targetY >> 6) >> 4) > 1) {
                body.velX -= (body.posX - targetX) / targetDist;
                body.velY -= (body.posY - targetY) / targetDist;
            }
        }
        int avgX = sumX / 20;
        int avgY = sumY / 20;
        int avgVelX = sumVelX / 20;
        int avgVelY = sumVelY / 20;
        for (int n = 0; n < 20; n++) {
            BossBody body = bodies[n];
            // Cohesion pulls each body by 1/16384 of its offset from the group centre. Alignment
            // adds 1/256 of the mean velocity to every body alike. The shifts round negative
            // values down, so small terms lean towards -1 rather than 0.
            body.velX += (avgVelX >> 8) + (avgX - body.posX >> 14);
            body.velY += (avgVelY >> 8) + (avgY - body.posY >> 14);
        }
    }

    private static void drawFlock() {
        graphics.setColor(2435101);
        BossBody[] bodies = flock;
        for (int n = 0; n < 20; n++) {
            BossBody body = bodies[n];
            // The horizontal offset is cameraCenterX plus 200/256 of the camera's distance from
            // it, so the flock scrolls at about 78% of camera speed. World y 720896 (11 units)
            // maps to screenHeight - 16, at 33 px per unit. The -1 centres the 2x2 dot.
            graphics.fillRect(((body.posX - (((cameraX - cameraCenterX) * 200 >> 8) + cameraCenterX)) * 33 >> 16) - 1,
                    ((body.posY - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16) - 1, 2, 2);
        }
    }

    /**
     * The result overwrites the current slot, so the table changes with every call. All indices
     * wrap at 256 and stay inside randomTable.
     */
    private static int nextRandom() {
        randomIndex++;
        randomIndex &= 0xff;
        randomTapA += 7;
        randomTapA &= 0xff;
        randomTapB += 31;
        randomTapB &= 0xff;
        return randomTable[randomIndex] = randomTable[randomIndex] ^ randomTable[randomTapA] ^ randomTable[randomTapB];
    }

    private static void resetGame() {
        randomTable = new int[256];
        for (int n = 0; n < 256; n++) {
            randomTable[n] = systemRandom();
        }
        // The taps start 17 and 85 slots ahead of randomIndex and move 6 and 30 further per call,
        // so both offsets stay odd. The gap between the two taps starts at 68 and moves by 24, so
        // it stays 4 mod 8. The three indices therefore never meet, and no slot is ever XORed with
        // itself. New seeds must keep this property.
        randomIndex = 18;
        randomTapA = 35;
        randomTapB = 103;
        comboCount = 0;
        trailBuffer = null;
        pathBuffer = null;
        tierSpeed = 342;
        lastEventTime = 0;
        gameTime = 0;
        tickCount = 0;
        timeAccumulator = 0;
        inPlay = true;
        lastHitTime = -2000;
        bonusActive = false;
        extraLifeActive = false;
        survivalMode = false;
        resetPlayer();
        resetEnemies();
        resetItems();
        menuSoundsLoaded = false;
        overlayLoaded = false;
        themePlaying = false;
        extraResourcesLoaded = false;
        gameState = 0;
        difficulty = settings[4];
        if (difficulty < 1) {
            difficulty = 1;
        }
        byte level;
        // A stored 0 is replaced by level 1 in settings. The local copy stays 0 until the clamp
        // below lifts it to 1.
        if ((level = settings[3]) == 0) {
            settings[6] = 1;
            settings[3] = 1;
        }
        if (level < 1) {
            level = 1;
        }
        if (level > 30) {
            level = 30;
        }
        currentTier = -1;
        // Level is 1..30 here. Level 25 gives tier 3, stage 5; level 10 gives tier 1, stage 10.
        tier = (level + 9) / 10;
        stage = 1 + (level - 1) % 10;
        resetEffects();
        resetTerrain();
        initFlock();
        resetProgress();
        initCameraBounds();
        cosineTable = buildWaveTable(10, false);
        sineTable = buildWaveTable(10, true);
        shadeBuffer = new short[768];
        levelIndexTable = loadBytes(0, 1962, 30, (byte[]) null);
        shadeReady = false;
    }

    private static void initCameraBounds() {
        cameraMinX = 0;
        // The world is 15 units (983040) wide, and the camera's left edge may reach that minus the
        // screen width in units. At 240 px, (240 << 16) / 33 = 476625, so cameraMaxX = 506415.
        cameraMaxX = 983040 - (screenWidth << 16) / 33;
        // A screen wider than the world pins both bounds to one negative value that centres the
        // midpoint (491520), so the camera cannot move.
        if (cameraMinX > 491520 - ((screenWidth << 16) / 33 >> 1)) {
            cameraMinX = 491520 - ((screenWidth << 16) / 33 >> 1);
            cameraMaxX = 491520 - ((screenWidth << 16) / 33 >> 1);
        }
        cameraCenterX = cameraMaxX + cameraMinX >> 1;
    }

    private static void updateViewport() {
        // Only whole world units count, because the shift drops fractions before the scaling by 33
        // px. The 363 px field is 11 units, kept flush with the bottom and clamped to the top on
        // short screens.
        viewX = (screenWidth - 33 * (worldRight - worldLeft >> 16)) / 2;
        viewY = screenHeight - 363;
        if (viewY < 0) {
            viewY = 0;
        }
        viewWidth = 33 * (worldRight - worldLeft >> 16);
        viewHeight = 363;
        // Recording the size lets updateFrame notice a resize and redo both this and the camera
        // bounds.
        lastScreenWidth = screenWidth;
        lastScreenHeight = screenHeight;
    }

    private static void resetProgress() {
        chainTimer = 0;
        chainCount = 0;
        comboBest = 0;
        bonusPoints = 0;
        itemsCollected = 0;
        enemiesKilled = 0;
        shotsFired = 0;
        hitCount = 0;
        missCount = 0;
        // Survival starts with no spare lives; other modes start with 2.
        lives = survivalMode ? 0 : 2;
        score = 0;
        scoreAtPause = 0;
        travelled = 0;
        levelTime = 0;
        shaking = false;
        bossActive = false;
        messageUntil = 0;
        levelCleared = false;
        bossY = 0;
        bossHealth = 0;
        freshStart = true;
        selectedItem = -1;
        gameTime = 0;
        timeAccumulator = 0;
        bonusTimer = 0;
        bossWarned = false;
    }

    private static void enterMenu() {
        loadSoundBank(3);
        playSound(3);
        playSound(4);
        if (!themePlaying) {
            playSound(9);
            themePlaying = true;
        }
        menuSoundsLoaded = true;
    }

    private static void openOverlay() {
        loadImageGroup(1);
        overlayLoaded = true;
    }

    private static void closeMenu() {
        unloadSoundBank(3);
        stopSound(4);
        stopSound(3);
        unloadImageGroup(1);
        if (themePlaying) {
            playSound(9);
            themePlaying = false;
        }
        menuSoundsLoaded = false;
        overlayLoaded = false;
    }

    private static void updateDifficulty() {
        if (alertPlaying) {
            alertPlaying = false;
            stopSound(5);
        }
        // currentTier is -1 after resetGame and endGame, so the first call after either always
        // runs this block.
        if (tier != currentTier) {
            loadingTier = 1;
            if (!menuSoundsLoaded) {
                enterMenu();
            }
            if (!overlayLoaded) {
                openOverlay();
            }
            if (!themePlaying) {
                playSound(9);
                themePlaying = true;
            }
            // The old tier's track stops before the new one starts.
            if (currentTier == 3) {
                stopSound(8);
            }
            if (currentTier == 2) {
                stopSound(6);
            }
            if (currentTier == 1) {
                stopSound(7);
            }
            // Tiers 1, 2 and 3 map to tracks 7, 6 and 8. Any other tier keeps the old tierSpeed
            // and starts no track.
            if (tier == 3) {
                tierSpeed = 574;
                playSound(8);
            } else if (tier == 1) {
                tierSpeed = 421;
                playSound(7);
            } else if (tier == 2) {
                tierSpeed = 342;
                playSound(6);
            }
            currentTier = tier;
            applyTierTheme();
            rebuildBackground();
        }
        loadingTier = 0;
    }

    private static void saveGame(int tierNumber, int stageNumber) {
        settings[5] = 1;
        try {
            // Entry (tier - 1) * 10 + stage - 1, so tier 3, stage 10 reads entry 29. Tier and
            // stage must both be at least 1. Any exception skips the rest of the block, but
            // refreshSaveState still runs.
            settings[3] = levelIndexTable[(tierNumber - 1) * 10 + (stageNumber - 1)];
            saveSettings();
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // A stage past 10 rolls into the next tier, so tier 1, stage 11 is stored as tier 2,
            // stage 1. loadGame reads these five ints back in this order.
            dataOut.writeInt(tierNumber + (stageNumber - 1) / 10);
            dataOut.writeInt(1 + (stageNumber - 1) % 10);
            dataOut.writeInt(score);
            dataOut.writeInt(lives);
            dataOut.writeInt(bonusPoints);
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("savegame", data);
        } catch (Exception e1) {}
        refreshSaveState();
    }

    private static boolean loadGame() {
        byte[] data;
        if ((data = readRecord("savegame")) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                tier = dataIn.readInt();
                stage = dataIn.readInt();
                score = dataIn.readInt();
                lives = dataIn.readInt();
                bonusPoints = dataIn.readInt();
                byteIn = null;
                dataIn = null;
                freshStart = false;
                return true;
            } catch (Exception e1) {}
        }
        // A missing record, or one too short to read, ends up here. resetProgress does not touch
        // tier or stage.
        resetProgress();
        return false;
    }

    private static void saveSurvival() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int n = 0; n < 30; n++) {
                dataOut.writeInt(survivalRecords[n]);
            }
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("survival", data);
        } catch (Exception e1) {
        }
    }

    private static boolean loadSurvival() {
        byte[] data;
        if ((data = readRecord("survival")) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                // survivalRecords must already hold 30 entries; startGame allocates it just before
                // this call.
                for (int n = 0; n < 30; n++) {
                    survivalRecords[n] = dataIn.readInt();
                }
                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e1) {}
        }
        // After a failed read all 30 entries are zeroed, including any already read.
        for (int n = 0; n < 30; n++) {
            survivalRecords[n] = 0;
        }
        return false;
    }

    private static void clearSave() {
        settings[3] = 0;
        settings[5] = 0;
        refreshSaveState();
        saveSettings();
    }

    private static void setDifficulty(int newDifficulty) {
        // In survival mode the difficulty is neither changed nor saved.
        if (!survivalMode) {
            settings[4] = (byte) newDifficulty;
            difficulty = newDifficulty;
            applyDifficulty();
            saveSettings();
        }
    }

    private static void startGame() {
        lastEventTime = -10000;
        loadingTier = 0;
        if (survivalMode) {
            survivalRecords = new int[30];
            loadSurvival();
        } else {
            loadLevel(0);
            targetScore = levelTargets[0];
        }
        extraLifeActive = false;
        alertPlaying = false;
        enterMenu();
        // Passing through state 0 makes 0 the state being left when state 9 is entered, which the
        // continue offer in setState checks for.
        setState(0);
        // Puts the world midpoint at mid-screen. At 240 px, cameraX = 491520 - (120 << 16) / 33 =
        // 253208.
        cameraX = 491520 - (screenWidth >> 1 << 16) / 33;
        levelStartTime = currentTime;
        gameTime = 0;
        timeAccumulator = 0;
        restartRequested = false;
        redrawAll = true;
        messageUntil = 0;
        initHud();
        loadPlayerGraphics();
        loadEnemyGraphics();
        loadEffectGraphics();
        loadTileGraphics();
        initPlayer();
        initEnemies();
        loadBackground();
        clearKeys();
        setState(9);
        // Runs last so the viewport matches the current screen size and the resize check starts
        // from it.
        updateViewport();
    }

    private static void endGame() {
        unloadEnemyGraphics();
        unloadPlayerGraphics();
        unloadEffectGraphics();
        unloadTileGraphics();
        unloadBackground();
        stopSound(8);
        stopSound(7);
        stopSound(6);
        closeMenu();
        if (themePlaying) {
            stopSound(9);
            themePlaying = false;
        }
        if (extraResourcesLoaded) {
            releaseExtraResources();
        }
        if (survivalMode) {
            survivalRecords = null;
        }
        currentTier = -1;
    }

    private static void requestRestart() {
        restartRequested = true;
    }

    private static void handleKeyPress(int key) {
        // An open dialog receives every key, whatever the game state.
        if (dialogOpen) {
            handleDialogKey(key);
            return;
        }
        if (gameState == 2) {
            if (isKey(key, 131084) || isKey(key, 131072)) {
                onFireKey();
            }
            if (isKey(key, 131074)) {
                onUpKey();
            }
            if (isKey(key, 43)) {
                openPauseMenu();
            }
            return;
        }
        if (gameState == 5) {
            if (isKey(key, 43)) {
                openPauseMenu();
            }
            return;
        }
        if (gameState == 9) {
            handleMenuKey(key);
            return;
        }
        if (gameState == 20) {
            handleEndingKey(key);
            return;
        }
        if (isKey(key, 43)) {
            openPauseMenu();
        }
    }

    private static void handleKeyRelease(int key) {
        if (gameState == 9) {
            updateMenuScroll();
        }
        // Aim moves only on key release, by 3970 per release, and not at all while aimLocked.
        if (gameState == 2 && !aimLocked) {
            if (isKey(key, 131076)) {
                aimAngle -= 3970;
            }
            if (isKey(key, 131078)) {
                aimAngle += 3970;
            }
        }
    }

    private static void scheduleMessage(int message, int delay) {
        // messageUntil is absolute on gameTime, which resetProgress and startGame set back to 0.
        messageUntil = gameTime + delay;
        messageId = message;
    }

    private static void setState(int newState) {
        clearKeys();
        if (gameState == newState) {
            return;
        }
        redrawAll = true;
        switch (newState) {
            case 1:
                inPlay = true;
                applyMusicState();
                stateTimer = gameTime + 700;
                resetRound();
                countdownShown = false;
                break;
            case 2:
                scoreAtPause = score;
                break;
            case 3:
                lives--;
                if (!extraLifeActive) {
                    scheduleRespawn();
                } else {
                    respawnTime = gameTime + 10000;
                }
                // objects must hold at least 120 entries.
                for (int n = 0; n < 120; n++) {
                    if (objects[n].active) {
                        objects[n].lap = 500;
                    }
                }
                clearProjectiles();
                stopEffects();
                shaking = false;
                break;
            case 4:
                stopGameSounds();
                selectedItem = -1;
                shotCount = 0;
                stopEffects();
                shaking = false;
                break;
            case 5:
                showResults(false);
                clearProjectiles();
                stopGameSounds();
                freshStart = false;
                break;
            case 6:
                stopEffects();
                clearSave();
                break;
            case 8:
            case 10:
                stopGameSounds();
                exitTimer = gameTime + 700;
                inPlay = false;
                applyMusicState();
                break;
            case 9:
                {
                    boolean offerContinue = false;
                    if (freshStart && difficulty > 1 && gameState == 0) {
                        offerContinue = true;
                    }
                    showMainMenu(offerContinue);
                    break;
                }
            case 14:
                stateTimer = gameTime + 30000;
                showResults(true);
                break;
            case 20:
                settings[3] = 1;
                saveSettings();
                clearSave();
                inPlay = false;
                applyMusicState();
                endingScroll = 0;
                endingStart = clockTime;
                break;
            default:
                break;
        }
        // Assigned only after the switch, so each case can still read the state being left, as
        // case 9 does.
        gameState = newState;
    }

    private static boolean updateFrame() {
        if (lastScreenWidth != screenWidth || lastScreenHeight != screenHeight) {
            updateViewport();
            initCameraBounds();
        }
        // Run fixed 25 ms steps, capping the elapsed time at 100 ms
        timeAccumulator += frameDelta < 100 ? frameDelta : 100;
        // At most 4 steps run per frame. If tick returns false, the rest of the time stays in the
        // accumulator and that step is not counted in tickCount.
        while (timeAccumulator >= 25) {
            timeAccumulator -= 25;
            if (!tick()) {
                return false;
            }
            tickCount++;
        }
        return true;
    }

    /**
     * updateFlock and drawFlock treat positions and velocities as 16.16 fixed point in world
     * units. initFlock sets id to -1.
     */
    private static final class BossBody {
        public int id;
        public int posX;
        public int posY;
        public int velX;
        public int velY;
        public int mass;
        public int radius;
        public int heat;
        public int tint;
        public int hitTimer;
        public int flash;
        public int lastTick;
    }
}
