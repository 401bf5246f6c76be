import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas: per-tick state updates and screen rendering.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] tileData;
    public static int[] hashTable = new int[991];
    public static int[] blockIds;
    public static int startIndex = 0;
    public static int volume = 100;
    public static int screenWidth;
    public static int screenHeight;
    public static int fontStyle;
    public static int currentMillis;
    public static int auxValue;
    public static boolean optionEnabled;
    public static int spawnCount;
    public static int tileCount;
    public static int unitCount;
    public static int waveCount;
    public static byte[] settings;
    public static byte gameMode;
    public static String[] labels = new String[121];
    public static int menuIndex = 0;
    public static Graphics graphics;
    public static boolean painting;
    public static boolean tickDone;
    public static boolean transitionShown;
    public static int pressedKey;
    public static int releasedKey;
    public static String statusText;
    public static int pageCount;
    public static int timerValue;
    public static int bonusValue;
    public static int playerY;
    public static int comboCount;
    public static int actionCount;
    public static int shotCount;
    public static int effectCount;
    public static int flashCount;
    public static int itemTimer;
    public static int bulletCount;
    public static int laneCount;
    public static int animFrame;
    public static short[] auxTable;
    public static int explosionCount;
    public static int starCount;
    public static Entity[] enemies;
    public static int[] columnHeads;
    public static int markerX;
    public static int boostMode;
    public static int boostEndTime;
    public static int heightLimit;
    public static int itemCount;
    public static int pauseTimer;
    public static int titleTimer;
    public static int scrollSpeed;
    public static int enemySpeed;
    public static int bulletSpeed;
    public static int spawnRate;
    public static int powerMax;
    public static int bonusTimer;
    public static int endTimer;
    public static int recordIndex;
    public static int pointerRow;
    public static int pointerColumn;
    public static Entity flyingEnemy;
    public static boolean markerVisible;
    public static boolean flying;
    public static int menuCursor;
    public static int menuTop;
    public static int menuSize;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimit;
    public static String inputText;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTimer;
    public static int hintIndex;
    public static int hintTimer;
    public static int popupTimer;
    public static int popupType;
    public static boolean hintsDisabled;
    public static int pageIndex;
    public static int pageOffset;
    public static int loadProgress;
    public static int spawnPhase;
    public static int bonusEndTime;
    public static int bonusCount;
    public static boolean gameOver;
    public static int highScore;
    public static int score;
    public static int displayedScore;
    public static int level;
    public static int world;
    public static int state;
    public static int pendingState;
    public static int pendingStateTime;
    public static int levelScore;
    public static int coins;
    public static int lives;
    public static int power;
    public static int cameraX;
    public static int parallaxBase;
    public static boolean autoAim;
    public static int currentDepth;
    public static int targetLane;
    public static int messageEndTime;
    public static int depthLimit;
    public static byte[] levelMap;
    public static int introEndTime;
    public static int endTime;
    public static int tileImageBase;
    public static int blinkFlags;
    public static int barX;
    public static int gameTime;
    public static int frameCount;
    public static boolean endlessMode;
    public static boolean shadowsHidden;
    public static boolean simpleScenery;
    public static int transitionEnd;
    public static boolean transitionReversed;
    public static byte[] tileFlags;
    public static short[] tileList;
    public static int tileTotal;
    public static int baseTileCount;
    public static int overlayTileEnd;
    public static boolean introShown;
    public static int[] bestScores;
    public static short statusCode;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int digitX;
    public static int digitY;

    /**
     * Each tick advances gameTime by 25. Once gameOver is set it returns false and does nothing
     * else.
     */
    private static boolean tick() {
        gameTime += 25;
        if (gameOver) {
            return false;
        }
        tickDone = true;
        // A pendingStateTime of 0 means nothing is queued. Clearing it after use makes the switch
        // fire once.
        if (pendingStateTime != 0 && gameTime > pendingStateTime) {
            setState(pendingState);
            pendingStateTime = 0;
        }
        if (state != 9) {
            // Particles stay frozen while loading.
            updateParticles();
        }
        if (world == 1) {
            updateWorldOne();
        }
        switch (state) {
            case 1:
                if (gameTime > introEndTime) {
                    // The state 14 message shows only before the first start of world 1 level 1;
                    // introShown stops it repeating.
                    setState(!introShown && world == 1 && level == 1 ? 14 : 2);
                    introShown = true;
                }
                break;
            case 2:
                updateEntities();
                updateEffects();
                // Spawning, bullets and enemies advance only every fourth frame.
                if ((frameCount & 3) == 0) {
                    spawnEntities();
                    updateBullets();
                    updateEnemies(autoAim);
                }
                updateExplosions();
                // roll the displayed score towards the real one
                if (displayedScore < score - 101) {
                    displayedScore += 101;
                } else if (displayedScore < score - 11) {
                    displayedScore += 11;
                } else if (displayedScore < score) {
                    displayedScore++;
                }
                updatePlayer();
                updateItems();
                updateFlight();
                // In endless mode, every 1024 frames the four speeds grow by 144/128. For example,
                // 128 becomes 144. Values of 7 or less never grow because of truncation.
                if (endlessMode && (frameCount & 0x3ff) == 1023) {
                    scrollSpeed = scrollSpeed * 144 >> 7;
                    enemySpeed = enemySpeed * 144 >> 7;
                    bulletSpeed = bulletSpeed * 144 >> 7;
                    spawnRate = spawnRate * 144 >> 7;
                }
                break;
            case 3:
                {
                    // This is read before the updates so the bonus starts only on the tick the
                    // target becomes reached.
                    boolean wasReached = isTargetReached();
                    updateEntities();
                    updateFlight();
                    updateBullets();
                    updateExplosions();
                    updatePlayer();
                    updateItems();
                    updateEnemies(true);
                    if (!wasReached && isTargetReached()) {
                        // The bonus lasts 1200 time units, 48 ticks.
                        bonusEndTime = gameTime + 500 + 700;
                        startBonus();
                        break;
                    }
                    if (isSequenceDone()) {
                        // A negative lives count means no lives remain.
                        if (lives < 0) {
                            setState(5);
                            break;
                        }
                        transitionReversed = false;
                        startTransition();
                        setState(12);
                    }
                    break;
                }
            case 4:
                {
                    updateEntities();
                    updateEffects();
                    updateBullets();
                    updatePlayer();
                    updateExplosions();
                    updateItems();
                    if (displayedScore < score - 101) {
                        displayedScore += 101;
                    } else if (displayedScore < score - 11) {
                        displayedScore += 11;
                    } else if (displayedScore < score) {
                        displayedScore++;
                    }
                    int enemyIndex;
                    // The assignment inside the condition relies on short-circuit order.
                    // columnHeads is read only for a non-negative lane, and enemies only for a
                    // non-negative head.
                    if (targetLane >= 0 && (enemyIndex = columnHeads[targetLane]) >= 0 && enemies[enemyIndex].depth < currentDepth && enemies[enemyIndex].alive != 0) {
                        // Points scale with the depth left before depthLimit, at 50 per 33760
                        // units. Example: 67520 remaining gives 100.
                        int points = 50 * (depthLimit - currentDepth) / 33760;
                        showFloatingScore(enemies[enemyIndex].x, enemies[enemyIndex].y, points, 1400);
                        score += points;
                        levelScore += points;
                        enemies[enemyIndex].alive = 0;
                        clearLane(targetLane);
                        // Clearing the head makes the award happen once per lane.
                        columnHeads[targetLane] = -1;
                        startEffect(5, 3500);
                        updateHud();
                        playSound(29, 150, 1);
                    }
                    break;
                }
            case 5:
                if (isMessageDone()) {
                    if (lives < 0) {
                        setState(6);
                    } else {
                        // Finishing world 3 level 10 leads to the ending (20) instead of state 10.
                        setState(level == 10 && world == 3 ? 20 : 10);
                    }
                }
                updateBullets();
                updateExplosions();
                updateItems();
                updateEffects();
                break;
            case 6:
                setState(8);
                break;
            case 8:
                if (gameTime > endTime) {
                    gameOver = true;
                    if (endlessMode) {
                        // bestScores has ten slots per world, so world 2 level 3 is slot 12.
                        bestScores[(world - 1) * 10 + (level - 1)] = score;
                        saveRecords();
                    } else {
                        submitScore(score);
                    }
                    showGameOver();
                }
                break;
            case 9:
                if (!loadNextStep()) {
                    finishLoading();
                }
                break;
            case 10:
                if (gameTime > endTime) {
                    if (!endlessMode) {
                        if (lives < 0) {
                            setState(8);
                        } else {
                            // Levels run 1–10 and then roll over into the next world.
                            level++;
                            if (level > 10) {
                                level = 1;
                                world++;
                            }
                            loadLevel(world, level);
                        }
                    } else {
                        if (score > highScore) {
                            bestScores[(world - 1) * 10 + (level - 1)] = score;
                        }
                        saveRecords();
                    }
                    setState(9);
                }
                break;
            case 12:
                // Transitions are timed by currentMillis, not gameTime.
                if (transitionEnd < currentMillis) {
                    startLevel();
                    setState(1);
                }
                break;
            case 14:
                if (isMessageDone()) {
                    setState(2);
                }
                break;
            case 20:
                updateEnding();
                break;
            default:
                break;
        }
        return true;
    }

    private static void updateFlight() {
        if (isFrozen()) {
            return;
        }
        if (flying) {
            int startY = flyingEnemy.y;
            int fallSpeed;
            switch (flyingEnemy.type) {
                case 9:
                    fallSpeed = 1000;
                    break;
                case 12:
                    fallSpeed = 1000;
                    spawnEffect(flyingEnemy.x, flyingEnemy.y, 12, 0, 0);
                    break;
                default:
                    fallSpeed = 500;
                    break;
            }
            if (boostMode == 1) {
                fallSpeed = 750;
                // Speed 750 still applies on the tick the boost expires.
                if (gameTime >= boostEndTime) {
                    boostMode = 0;
                }
            } else if (flyingEnemy.type == 4) {
                fallSpeed = 750;
            }
            // The speed is multiplied by 25 per tick, and y decreases; for example, 500 lowers y
            // by 12500. groundCollision gets the pre-move y. The flight ends on a collision or
            // when y drops below 0.
            flyingEnemy.y -= 25 * fallSpeed;
            if (groundCollision(startY) == 0) {
                if (flyingEnemy.y < 0) {
                    endFlight();
                }
                return;
            }
            endFlight();
        }
    }

    private static void drawWorldThreeOverlay() {
        if (world == 3 && !simpleScenery) {
            // Positions are 16.16 fixed point. Multiplying by 33 and shifting by 16 converts them
            // to pixels at 33 px per unit.
            int spriteX = (524288 - cameraX) * 33 >> 16;
            int spriteY = (196608 - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16;
            drawSprite(654, spriteX, spriteY + 16, 20, 0);
            // This sprite uses a 300/256 parallax, so it moves faster than the camera.
            drawSprite(653, (524288 - (((cameraX - parallaxBase) * 300 >> 8) + parallaxBase)) * 33 >> 16, spriteY, 20, 0);
        }
    }

    private static void drawSimpleForeground() {
        int offset;
        // The offset lifts the image on screens shorter than 264 px. For example, a 208 px screen
        // gives 56, and taller screens give 0.
        if ((offset = 264 - screenHeight) < 0) {
            offset = 0;
        }
        drawSprite(340, (-cameraX * 33 >> 16) + 230, viewY - 1 - offset, 20, 0);
    }

    private static void paintScreen() {
        // Margins around the view are tiled with sprite 91 in 33 px steps. The right strip is
        // viewX wide, the same as the left one.
        if (state != 9 && (viewX > 0 || viewY > 0)) {
            // fill the borders around the play view
            for (int y = 0; y < screenHeight; y += 33) {
                for (int x = 0; x < screenWidth; x += 33) {
                    setClip(0, 0, viewX, screenHeight);
                    drawSprite(91, x, y, 20, 0);
                    setClip(viewX + viewWidth, 0, viewX, screenHeight);
                    drawSprite(91, x, y, 20, 0);
                    setClip(viewX, 0, viewWidth, viewY);
                    drawSprite(91, x, y, 20, 0);
                }
            }
        }
        // The scene is drawn inside the view rectangle only.
        setClip(viewX, viewY, viewWidth, viewHeight);
        switch (state) {
            case 0:
                break;
            case 1:
            case 8:
            case 10:
            case 14:
                drawBackground();
                if (!simpleScenery) {
                    drawTileLayer(-cameraX * 33 >> 16, 0);
                    drawTileLayer(-cameraX * 33 >> 16, 1);
                } else {
                    drawSimpleForeground();
                }
                drawForeground();
                drawWorldThreeOverlay();
                drawStatusBar();
                break;
            case 9:
                setClip(0, 0, screenWidth, screenHeight);
                drawLoading();
                break;
            case 20:
                drawEnding();
                break;
            default:
                drawSky();
                drawBackground();
                if (simpleScenery) {
                    // In state 4, back entities and shadows are left out.
                    if (state != 4) {
                        drawBackEntities();
                        drawShadows();
                    }
                    drawEntities(false);
                    drawSimpleForeground();
                } else {
                    int layerX = -cameraX * 33 >> 16;
                    drawTileLayer(layerX, 0);
                    if (!shadowsHidden && state != 4) {
                        drawShadows();
                    }
                    drawEntities(false);
                    drawTileLayer(layerX, 1);
                    drawEntities(true);
                }
                drawEffects();
                drawItems();
                drawForeground();
                drawBullets();
                drawParticles();
                drawWorldThreeOverlay();
                drawExplosions();
                if (settings[6] == 1 && markerVisible) {
                    drawMarker((markerX - cameraX) * 33 >> 16);
                }
                if ((blinkFlags & 1) != 0) {
                    // pointer towards the target, clamped to the screen edges
                    int pointerX = (((pointerColumn << 16) + 32767 - cameraX) * 33 >> 16) - 12;
                    int pointerY;
                    // The pointer is kept between the top and 52 px above the bottom, which clears
                    // the 16 px status bar.
                    if ((pointerY = (((pointerRow << 16) + 32767 - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16) - 18) < 0) {
                        pointerY = 0;
                    } else if (pointerY > screenHeight - 16 - 36) {
                        pointerY = screenHeight - 16 - 36;
                    }
                    // Near either edge, edge arrow 88 replaces the in-view pointer 87.
                    if (pointerX < 9) {
                        drawSprite(88, 0, pointerY, 20, 0);
                    } else if (pointerX > screenWidth - 33) {
                        drawSprite(88, screenWidth, pointerY, 24, 4);
                    } else {
                        drawSprite(87, pointerX, pointerY, 20, 0);
                    }
                }
                drawPlayer();
                drawStatusBar();
                drawScore();
                if (gameTime < messageEndTime) {
                    int halfTextWidth = textWidth(512, labels[103]) >> 1;
                    // frame advances every two frames through 0–5. The right-hand sprite runs the
                    // same cycle reversed as 5 - frame.
                    int frame = (frameCount >> 1) % 6;
                    drawSprite(116 + frame, (screenWidth >> 1) - 33 - halfTextWidth, (screenHeight >> 1) / 2, 20, 0);
                    drawSprite(116 + (5 - frame), (screenWidth >> 1) + 11 + halfTextWidth, (screenHeight >> 1) / 2, 20, 0);
                    graphics.setColor(16703560);
                    fontStyle = 0;
                    drawText(512, labels[103], screenWidth >> 1, (screenHeight >> 1) / 2, 17);
                }
                if (!hintsDisabled) {
                    drawHints();
                }
                break;
        }
        drawPopup();
        // The clip is reset so the soft-key bar and the transition can cover the status bar.
        setClip(0, 0, screenWidth, screenHeight);
        if (state == 14 || state == 5) {
            graphics.setColor(0);
            // This covers the bottom 17 px: the 16 px bar plus the line above it.
            graphics.fillRect(0, screenHeight - 16 - 1, screenWidth, screenHeight - (screenHeight - 16) + 1);
            drawSoftKeys(49, 50);
            // Page arrows appear only in state 14; state 5 gets the soft keys alone.
            if (state != 5) {
                boolean hasPrevious = false;
                if (pageIndex > 0) {
                    hasPrevious = true;
                }
                boolean hasNext = false;
                if (pageIndex < pageCount - 1) {
                    hasNext = true;
                }
                drawPageArrows(hasPrevious, hasNext);
            }
        }
        // The transition curtain is never drawn during play (state 2).
        if (state != 2) {
            drawTransition();
        }
    }

    private static void startTransition() {
        // With no transition running, a fresh 700 ms one starts. Otherwise the running one's
        // progress is mirrored: with 300 ms left, the new end is 400 ms away, so the curtain
        // retraces from where it stands.
        if (currentMillis > transitionEnd) {
            transitionEnd = currentMillis + 700;
            return;
        }
        // reverse a transition that is still running
        transitionEnd = currentMillis + 700 - (transitionEnd - currentMillis);
    }

    private static void drawTransition() {
        int step;
        // Remaining time maps to a step of 0–55, clamped. Example: 350 ms left gives 27. Unless
        // transitionReversed is set, it is flipped to 28, so the halves move inward as time
        // passes.
        if ((step = (transitionEnd - currentMillis) * 55 / 700) >= 55) {
            step = 55;
        } else if (step < 0) {
            step = 0;
        }
        if (!transitionReversed) {
            step = 55 - step;
        }
        // At step 0 nothing is drawn and transitionShown keeps its value. At step 55 it becomes
        // false.
        if (step > 0) {
            int offset = (screenWidth >> 1) - step * (screenWidth >> 1) / 55;
            // Enough columns are drawn to span half the width, in pairs mirrored about the centre.
            for (int column = 0; column < ((screenWidth >> 1) + 55 - 1) / 55; column++) {
                for (int y = 0; y < screenHeight; y += 113) {
                    drawSprite(10, (screenWidth >> 1) + offset, y, 20, 0);
                    drawSprite(10, (screenWidth >> 1) - offset, y, 24, 4);
                }
                offset += step;
            }
            boolean shown = false;
            if (step != 55) {
                shown = true;
            }
            transitionShown = shown;
            return;
        }
    }

    // Approximate distance between two points without a square root.
    private static int approxDistance(int x1, int y1, int x2, int y2) {
        // The estimate is about 0.43 of the shorter side plus 0.94 of the longer (441/1024 and
        // 967/1024), or 0.98 once the longer side is 16 times the shorter. Example: dx 3, dy 4
        // gives (1323 + 3868) >> 10 = 5. Differences above about two million overflow the int
        // products.
        int dx = x2 > x1 ? x2 - x1 : x1 - x2;
        int dy = y2 > y1 ? y2 - y1 : y1 - y2;
        if (dx < dy) {
            if (dy < dx << 4) {
                return dx * 441 + dy * 967 >> 10;
            }
            return dx * 441 + dy * 1007 >> 10;
        }
        if (dx < dy << 4) {
            return dy * 441 + dx * 967 >> 10;
        }
        return dy * 441 + dx * 1007 >> 10;
    }

    // Draws a number right-aligned at x, optionally with a marker in front.
    private static void drawNumberRight(int x, int y, int value, boolean marked) {
        // Digits come out least significant first while x moves left 10 px. The do-while still
        // draws one 0 for value 0, and the marker lands 3 px left of the leftmost digit.
        int numberY = y + 3;
        do {
            int digit = value % 10;
            value /= 10;
            drawSprite(digit, x, numberY, 24, 0);
            x -= 10;
        } while (value > 0);
        if (marked) {
            drawSprite(133, x - 3, y, 24, 0);
        }
    }

    private static void drawNumberAt(int x, int y, int value) {
        digitX = x;
        digitY = y;
        drawDigits(value);
    }

    private static void drawDigits(int value) {
        // Recursing first draws the most significant digit leftmost. Digits run 10 px apart from
        // digitX, which ends just past the last digit.
        if (value >= 10) {
            drawDigits(value / 10);
        }
        drawSprite(value % 10, digitX, digitY, 20, 0);
        digitX += 10;
    }

    private static void drawScore() {
        if (state == 2 || state == 4) {
            int x = screenWidth - 2;
            int shownScore = displayedScore;
            boolean newRecord = false;
            // The marker appears once the rolling score passes the stored best.
            if (displayedScore > highScore) {
                newRecord = true;
            }
            drawNumberRight(x, 1, shownScore, newRecord);
        }
    }

    private static void drawStatusBar() {
        // The status bar occupies the bottom 16 px, outside the view clip, so the clip is widened
        // first.
        setClip(0, 0, screenWidth, screenHeight);
        for (int x = 0; x < screenWidth; x += 248) {
            drawSprite(136, x, screenHeight - 16 - 1 + 0, 20, 0);
        }
        for (int x = 0; x < screenWidth; x += 16) {
            drawSprite(135, x, screenHeight - 16 + 0, 20, 0);
        }
        int x = screenWidth >> 5;
        int centerY = screenHeight - 16 + 8 + 0;
        drawSprite(134, screenWidth - (screenWidth >> 5), screenHeight - 16 + 0, 24, 0);
        if (!endlessMode) {
            drawSprite(138, x, centerY, 6, 0);
            x += 30;
            int shownLives = 0;
            // lives goes below zero when the last life is lost, so it is shown as 0.
            if (lives > 0) {
                shownLives = lives;
            }
            drawNumber(shownLives, x, centerY, 6, 123, 0);
            int coinX = x + (10 + (screenWidth >> 5) + 1);
            drawSprite(137, coinX, centerY, 6, 0);
            coinX += 14;
            // Only coins modulo 20 is shown.
            drawNumber(coins % 20, coinX, centerY, 6, 123, 0);
            barX = coinX + 10 + (screenWidth >> 5) + 1;
            int barY = screenHeight - 16 + 8 - 4 + 0;
            int barRight = screenWidth - (screenWidth >> 5) - 15 - 5;
            int barWidth = barRight - barX;
            graphics.setColor(5263456);
            graphics.fillRect(barX, barY, barWidth, 8);
            graphics.setColor(8421520);
            drawHLine(barX + 1, barY, barX + barWidth - 1);
            drawHLine(barX + 1, barY + 8 - 1, barX + barWidth - 1);
            drawVLine(barX, barY + 1, barY + 8 - 1);
            drawVLine(barX + barWidth - 1, barY + 1, barY + 8 - 1);
            graphics.setColor(4210768);
            drawHLine(barX + 1, barY + 1, barX + barWidth - 1);
            int innerWidth = barWidth - 2;
            int innerX = barX + 1;
            barY++;
            int barBottom = barY + 6;
            // powerMax is divided by only while power is below it. At or above it the full-bar
            // colours are drawn instead. Example: power 5, powerMax 10 and innerWidth 60 fill 30
            // px.
            if (power < powerMax) {
                int fillWidth = power * innerWidth / powerMax;
                graphics.setColor(13802776);
                graphics.fillRect(innerX, barY, fillWidth, 1);
                int rowY = barY + 1;
                graphics.setColor(16305712);
                graphics.fillRect(innerX, rowY, fillWidth, 1);
                int nextY;
                if ((nextY = rowY + 1) < barBottom) {
                    graphics.setColor(16774085);
                    graphics.fillRect(innerX, nextY, fillWidth, 1);
                    nextY++;
                }
                if (nextY < barBottom) {
                    graphics.setColor(15641606);
                    graphics.fillRect(innerX, nextY, fillWidth, 1);
                }
                // Returning here keeps the full-bar rows from drawing over the partial fill.
                return;
            }
            // full bar
            graphics.setColor(14731330);
            graphics.fillRect(innerX, barY, innerWidth, 1);
            int rowY = barY + 1;
            graphics.setColor(16703233);
            graphics.fillRect(innerX, rowY, innerWidth, 1);
            int nextY;
            if ((nextY = rowY + 1) < barBottom) {
                graphics.setColor(16699649);
                graphics.fillRect(innerX, nextY, innerWidth, 1);
                nextY++;
            }
            if (nextY < barBottom) {
                graphics.setColor(10850134);
                graphics.fillRect(innerX, nextY, innerWidth, 1);
            }
        }
    }

    private static void drawSimpleBackground() {
        int offset;
        if ((offset = 264 - screenHeight) < 0) {
            offset = 0;
        }
        drawSprite(339, -cameraX * 33 >> 16, viewY - offset, 20, 0);
    }

    private static void drawWorldTwoBackground() {
        drawSprite(420, -cameraX * 33 >> 16, screenHeight - 16, 36, 0);
        drawTileLayer(-cameraX * 33 >> 16, 2);
    }

    private static void drawWorldThreeBackground() {
        drawSprite(652, -cameraX * 33 >> 16, (16384 - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16, 20, 0);
        drawTileLayer(-cameraX * 33 >> 16, 2);
    }

    private static void drawWorldOneBackground() {
        int backX = -(((cameraX - parallaxBase) * 200 >> 8) + parallaxBase) * 33 >> 16;
        drawSprite(567, backX, screenHeight - 16, 36, 0);
        // A second copy 509 px further right fills the screen when the first ends before its right
        // edge.
        if (backX + 509 < screenWidth) {
            drawSprite(567, backX + 509, screenHeight - 16, 36, 0);
        }
        drawWorldOneLayer();
        int layerX = -(((cameraX - parallaxBase) * 200 >> 8) + parallaxBase) * 33 >> 16;
        drawParallaxTiles();
        // levelMap entries 330 and 331 follow the two 165-byte halves and place sprite 573 in 33
        // px units.
        drawSprite(573, layerX + levelMap[331] * 33, screenHeight - 16 - 363 + levelMap[330] * 33, 20, 0);
        int frame;
        // Bits 7–8 of gameTime give 0 to 3. Mapping 3 to 1 plays the frames as 0, 1, 2, 1, each
        // for 128 time units.
        if ((frame = gameTime >> 7 & 3) == 3) {
            frame = 1;
        }
        frame += 568;
        // The 67 px grid drifts one pixel left per 64 time units and wraps every 67 px.
        int startX = layerX - (gameTime >> 6) % 67;
        for (int y = 12; y < screenHeight - 16 - 12; y += 67) {
            for (int x = startX; x < screenWidth; x += 67) {
                drawSprite(frame, x, y, 20, 0);
            }
        }
        int edgeX = -(((cameraX - parallaxBase) * 200 >> 8) + parallaxBase) * 33 >> 16;
        int column = 0;
        while (edgeX < screenWidth) {
            int variant = 0;
            // column * 7 is odd exactly when column is odd, so the variant alternates 1, 0, 1, and
            // so on.
            if ((column * 7 & 1) == 0) {
                variant = 1;
            }
            drawSprite(variant + 571, edgeX, viewY, 20, 0);
            drawSprite(571, edgeX, screenHeight - 16, 36, 5);
            edgeX += 67;
            column++;
        }
        drawTileLayer(-(((cameraX - parallaxBase) * 200 >> 8) + parallaxBase) * 33 >> 16, 2);
        // Reapplies the view clip for the draws that follow.
        setClip(viewX, viewY, viewWidth, viewHeight);
    }

    private static void drawBackground() {
        if (simpleScenery) {
            drawSimpleBackground();
            return;
        }
        switch (world) {
            case 1:
                drawWorldOneBackground();
                return;
            case 2:
                drawWorldTwoBackground();
                return;
            case 3:
                drawWorldThreeBackground();
                break;
            default:
                break;
        }
    }

    // Draws the base tiles with the parallax offset.
    private static void drawParallaxTiles() {
        short[] tiles = tileList;
        int index = 0;
        int remaining = baseTileCount;
        // Camera movement beyond parallaxBase is scaled by 200/256, so this layer moves at about
        // 78% of the camera speed.
        int offsetX = -(((cameraX - parallaxBase) * 200 >> 8) + parallaxBase) * 33 >> 16;
        // Same row shift as drawTileLayer, moved 16 px down.
        int offsetY = (-(720896 - (screenHeight - 16 << 16) / 33) * 33 >> 16) + 16;
        while (--remaining >= 0) {
            short tile = tiles[index++];
            int x = offsetX + tiles[index++];
            int y = offsetY + tiles[index++];
            // Unlike drawTileLayer, this also skips tiles that start 32 px or more left of the
            // screen.
            if (x > -32 && x < screenWidth) {
                drawSprite(499 + tile, x, y, 20, 0);
            }
        }
    }

    // Draws one tile layer: 0 = base, 1 = overlay, other = front tiles.
    private static void drawTileLayer(int offsetX, int layer) {
        short[] tiles = tileList;
        int first;
        int remaining;
        switch (layer) {
            case 0:
                first = 0;
                remaining = baseTileCount;
                break;
            case 1:
                first = baseTileCount;
                remaining = overlayTileEnd - first;
                break;
            default:
                first = overlayTileEnd;
                remaining = tileTotal - first;
                break;
        }
        // Entries are triples, so entry n starts at index 3n.
        int index = first * 3;
        // 720896 is 11 << 16, matching the 11 map rows. Subtracting the playfield height above the
        // 16 px bar, measured in 33 px rows, leaves the rows above the screen, and the layer is
        // shifted up by that. Example: screenHeight 208 gives a shift of 171 px.
        int offsetY = -(720896 - (screenHeight - 16 << 16) / 33) * 33 >> 16;
        int imageBase = tileImageBase;
        while (--remaining >= 0) {
            short tile = tiles[index++];
            int x = offsetX + tiles[index++];
            int y = offsetY + tiles[index++];
            // Only tiles starting past the right edge are culled. Tiles off the left edge are
            // still drawn and left to the clip.
            if (x < screenWidth) {
                drawSprite(imageBase + tile, x, y, 20, 0);
            }
        }
    }

    // Builds the tile list (id, x, y triples) from the 15x11 level map, grouped by layer.
    private static void buildTileList() {
        // Three passes fill tileList with (id, x, y) triples, so each layer is a contiguous range:
        // base [0, baseTileCount), overlay [baseTileCount, overlayTileEnd) and front
        // [overlayTileEnd, tileTotal). drawTileLayer depends on this order. A cell yields at most
        // six triples, so tileList needs 165 * 18 = 2970 shorts.
        int cell = 0;
        byte[] map = levelMap;
        short[] tiles = tileList;
        int y = 0;
        int count = 0;
        int rows = 11;
        while (--rows >= 0) {
            int x = 0;
            int columns = 15;
            while (--columns >= 0) {
                byte tile;
                // Cells holding a front id (48–53 or 56–61) are skipped here and emitted in the
                // third pass. Every other id, including 0, becomes a base entry.
                if ((tile = map[cell]) != 51 && (tile < 48 || tile > 53) && (tile < 56 || tile > 61)) {
                    tiles[count++] = (short) tile;
                    tiles[count++] = (short) x;
                    tiles[count++] = (short) y;
                }
                byte corners;
                // The second 165 bytes of levelMap hold per-cell flags. The low four bits add
                // corner tiles 64–67, placed 0 or 18 px inside the 33 px cell.
                if (((corners = map[cell + 165]) & 1) != 0) {
                    tiles[count++] = 64;
                    tiles[count++] = (short) x;
                    tiles[count++] = (short) (y + 18);
                }
                if ((corners & 2) != 0) {
                    tiles[count++] = 65;
                    tiles[count++] = (short) x;
                    tiles[count++] = (short) y;
                }
                if ((corners & 4) != 0) {
                    tiles[count++] = 66;
                    tiles[count++] = (short) (x + 18);
                    tiles[count++] = (short) (y + 18);
                }
                if ((corners & 8) != 0) {
                    tiles[count++] = 67;
                    tiles[count++] = (short) (x + 18);
                    tiles[count++] = (short) y;
                }
                cell++;
                x += 33;
            }
            y += 33;
        }
        // Counts are kept in triples, hence the division by three.
        baseTileCount = count / 3;
        int overlayCell = 0;
        int overlayY = 0;
        int overlayRows = 11;
        while (--overlayRows >= 0) {
            int x = 0;
            int columns = 15;
            while (--columns >= 0) {
                int overlay;
                // A non-zero high nibble n selects overlay id 67 + n, so n = 1 gives 68 and n = 15
                // gives 82.
                if ((overlay = map[overlayCell + 165] >> 4 & 0xf) != 0) {
                    tiles[count++] = (short) (67 + overlay);
                    tiles[count++] = (short) x;
                    tiles[count++] = (short) overlayY;
                }
                overlayCell++;
                x += 33;
            }
            overlayY += 33;
        }
        overlayTileEnd = count / 3;
        int frontCell = 0;
        int frontY = 0;
        int frontRows = 11;
        while (--frontRows >= 0) {
            int x = 0;
            int columns = 15;
            while (--columns >= 0) {
                byte tile;
                if ((tile = map[frontCell]) >= 48 && tile <= 53 || tile >= 56 && tile <= 61) {
                    tiles[count++] = (short) tile;
                    tiles[count++] = (short) x;
                    tiles[count++] = (short) frontY;
                }
                frontCell++;
                x += 33;
            }
            frontY += 33;
        }
        tileTotal = count / 3;
    }
}
