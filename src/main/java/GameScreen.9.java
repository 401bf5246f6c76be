import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static short[][] tileData;
    public static byte[] spriteData = new byte[577842];
    public static int[] hashTable = new int[991];
    public static int levelIndex;
    public static int[] valueTable;
    public static int timeLimit = 0;
    public static Object[] cachedObjects;
    public static int screenWidth;
    public static int screenHeight;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int currentTime;
    public static int busyTime;
    public static boolean backspaceFlag;
    public static int elapsed;
    public static byte[] settings;
    public static boolean soundOn;
    public static DataInputStream dataStream;
    public static String[] labels = new String[121];
    public static Graphics graphics;
    public static boolean frozen;
    public static boolean gameRunning;
    public static int cursorX;
    public static int cursorY;
    public static int accelX;
    public static int accelY;
    public static int[] glyphOffsets;
    public static int comboCount;
    public static int hitPoints;
    public static short[] auxTable;
    public static int boardOffsetX;
    public static int playerX;
    public static int gravity;
    public static int dropX;
    public static int dropY;
    public static int lastCatchTick;
    public static String hintText;
    public static int hintX;
    public static int hintY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraLeft;
    public static int cameraAccum;
    public static int cameraCountdown;
    public static int bonusTimer;
    public static int bonusEndTick;
    public static int bonusScore;
    public static int bonusCount;
    public static Sprite currentUnit;
    public static boolean hasLeftTurn;
    public static boolean actionActive;
    public static int ammo;
    public static int comboTimer3;
    public static boolean gameOver;
    public static int bonusTimer6;
    public static int levelIndex2;
    public static int continueCount;
    public static int actionTime;
    public static int creditsScroll;
    public static boolean creditsDone;
    public static boolean hintShown;
    public static boolean messagePending;
    public static boolean introPlaying;
    public static String hudText;
    public static short[] introXs;
    public static short[] iconPositions;
    public static int introTimer;
    public static int feedbackDirection;
    public static int cameraXPos;
    public static int cameraYPos;
    public static int skyHeight;
    public static int slideIndex;
    public static int backdropMode;
    public static boolean fadeIn;
    public static int buildingIndex;
    public static int lastComboTime;
    public static boolean isFinalMessage;
    public static int cursorBlink;
    public static int blinkTimer;
    public static int hintIndex;
    public static int bgTick;
    public static boolean hintVisible;
    public static int comboTimer2;
    public static int comboLimit;
    public static boolean comboActive;
    public static int bestLevel;
    public static int bossMaxHealth;
    public static int bossTimer;
    public static int worldNumber;
    public static int bossSpeed;
    public static int bossDamage;
    public static int bossRage;
    public static int bonusCount2;
    public static int bestLevel2;
    public static int cameraX2;
    public static int gameTime;
    public static int frameParity;
    public static boolean hardMode;
    public static short[] sinTable;
    public static boolean dropReady;
    public static int clickCount;
    public static boolean bonusActive2;
    public static byte[] keyBuffer;
    public static int[] bestTimes;

    private static void drawMapMarkers() {
        if(actionActive) {
            if(currentUnit.id == 9) {
                // World coordinates are 16.16 fixed point at 33 px per unit, e.g. a difference of
                // 0x18000 (1.5 units) gives 49 px. The difference must stay below about 2^31/33
                // raw (about 993 units), or the product overflows.
                final int catX = ((playerX - cameraX2) * 33) >> 16;
                int topY = screenHeight - 16 - 33 + 16 - 8;
                // The marker settles from 16 px below over 640 ms, e.g. 200 ms after the catch it
                // is 11 px down. After that it stays at 0.
                int bobOffset = 16 - (gameTime - lastCatchTick) / 40;
                if(bobOffset < 0)
                    bobOffset = 0;
                topY += bobOffset;
                final int wobble = nextNoise() & 3;
                // Tiles the beam upward from topY in 33 px steps until it leaves the top of the
                // screen. Each step is drawn twice with a jitter of 0..3 px.
                for(int y = topY; y >= 0; y -= 33) {
                    drawSprite(219, catX - wobble, y, Graphics.LEFT | Graphics.BOTTOM, 0);
                    drawSprite(219, catX + wobble, y, Graphics.RIGHT | Graphics.BOTTOM, 4);
                }
                int rayX = catX - 1;
                for(int k = 0; k < 2; k++) {
                    drawJaggedLine(rayX, 0, rayX, topY, (screenHeight >> 4) - 1, 17, true, false);
                    rayX += 2;
                }
                final int targetX = ((playerX - cameraX2) * 33) >> 16;
                drawJaggedLine(targetX, 0, targetX, topY, screenHeight >> 4, 17, false, false);
                drawSprite(currentUnit.spriteId, targetX, topY, 3, 0);
                drawSprite(338, targetX, topY, 3, 0);
            } else {
                final int markerX = ((currentUnit.worldX - cameraX2) * 33) >> 16;
                // 720896 is 11 << 16. Subtracting the visible height above the bottom 16 px,
                // converted to world units, gives the world Y shown at the top of the screen.
                final int markerY = ((currentUnit.worldY - (720896 - (((screenHeight - 16) << 16) / 33))) * 33) >> 16;
                if(canRepeat()) {
                    drawSprite(currentUnit.spriteId, markerX, markerY, 3, 0);
                } else if(currentUnit.id == 12) {
                    final boolean count6done = dropReady || comboTimer3 > 0;
                    drawSprite(!count6done ? 150 : 148 + ((frameParity >> 3) & 1), markerX, markerY, 3, 0);
                } else {
                    drawSprite(currentUnit.spriteId, markerX, markerY, 3, 0);
                    if(currentUnit.id >= 0 && currentUnit.id <= 6) {
                        int phase = 0;
                        int period = 0;
                        phase = boardOffsetX - currentUnit.worldY;
                        period = 53051;
                        // Counts down 14..0 over one period of phase. A negative phase makes
                        // Java's % negative and pushes frameOffset above 14.
                        final int frameOffset = 14 - (phase % period * 15) / period;
                        // Offsets 0..7 draw frames 655..662 directly. Offsets 8..14 draw 661..655
                        // mirrored, so the animation runs back through the same frames.
                        if(frameOffset <= 7) {
                            final int frame = 655 + frameOffset;
                            drawSprite(frame, markerX, markerY, 3, 0);
                        } else {
                            final int mirroredFrame = 655 + (15 - frameOffset) - 1;
                            drawSprite(mirroredFrame, markerX, markerY, 3, 5);
                        }
                    }
                }
            }
        } else if(hasLeftTurn) {
            int bobOffset = 16 - (gameTime - lastCatchTick) / 40;
            if(bobOffset < 0)
                bobOffset = 0;
            final int markerX = ((playerX - cameraX2) * 33) >> 16;
            final int markerY = (screenHeight - 16 - 33 - 4 + 13) + bobOffset;
            if(currentUnit.id == 12) {
                final boolean markerActive = dropReady || comboTimer3 > 0;
                // When inactive, the mask & 2 alternates frames 148 and 150 every 8 ticks. When
                // active, it alternates 148 and 149.
                drawSprite(!markerActive ? 148 + ((frameParity >> 3) & 2) : 148 + ((frameParity >> 3) & 1), markerX, markerY, 3, 0);
            } else {
                drawSprite(currentUnit.spriteId, markerX, markerY, 3, 0);
                if(currentUnit.id >= 0 && currentUnit.id <= 6) {
                    // Steps once every 100 ms and cycles every 1500 ms. Offsets 8..14 here map to
                    // mirrored frames 662..656.
                    final int offset = 14 - (currentTime / 100) % 15;
                    if(offset <= 7) {
                        final int frame = 655 + offset;
                        drawSprite(frame, markerX, markerY, 3, 0);
                    } else {
                        final int mirroredFrame = 655 + (15 - offset);
                        drawSprite(mirroredFrame, markerX, markerY, 3, 5);
                    }
                }
            }
        }
    }

    private static void loadMapAssets() {
        introXs = readShortChunk(0, 606, 120, null);
        iconPositions = readShortChunk(0, 726, 120, null);
        // Coordinates are scaled by 70/50 with truncation, e.g. 37 -> 51. Index 0 is left as read.
        for(int i = 1; i < introXs.length; i++)
            introXs[i] = (short) (introXs[i] * 70 / 50);

        // entries are (sprite, x, y) triples; only the coordinates are scaled
        int j = 1;
        int k = 0;
        // k counts the coordinates scaled in the current triple. After two of them, j hops over
        // the next sprite id. The array length must be a multiple of 3, or the hop can index past
        // the end.
        for(; j < iconPositions.length; j++) {
            if(k == 2) {
                j++;
                k = 0;
            }
            iconPositions[j] = (short) (iconPositions[j] * 70 / 50);
            k++;
        }

        loadSpriteSet(2);
        // gameOver records whether the map assets are loaded. showLevelIntro loads them only when
        // it is false, and advanceMessage unloads them only when it is true.
        gameOver = true;
    }

    private static void unloadMapAssets() {
        introXs = null;
        iconPositions = null;
        releaseSpriteSet(2);
        gameOver = false;
    }

    private static void resetCamera() {
        levelIndex2 = 0;
        bonusTimer6 = 0;
        // Camera positions are in 10-bit fixed point. 251904 is 246 << 10 and 111616 is 109 << 10.
        // skyHeight and slideIndex hold the target that cameraXPos and cameraYPos ease toward.
        cameraXPos = 251904;
        cameraYPos = 111616;
        skyHeight = cameraXPos;
        slideIndex = cameraYPos;
        continueCount = 0;
        actionTime = 0;
        introXs = null;
    }

    private static void loadLevelConfig() {
        actionTime = 0;
        backdropMode = 0;
        int chapter = settings[3];
        if(chapter < 1)
            chapter = 1;

        if(chapter > 30)
            chapter = 30;

        // Remaps the clamped chapter through keyBuffer, which needs 30 entries. The first slot
        // holding that value gives chapter slot + 1, and with no match the chapter stays as is.
        for(int i = 0; i < 30; i++) {
            if(keyBuffer[i] != chapter)
                continue;

            chapter = i + 1;
            break;
        }

        levelIndex2 = chapter;
        if(levelIndex2 > 0 && !hardMode) {
            // Splits the level into world and stage, e.g. 23 gives world 3, stage 3. After the
            // clamp levelIndex2 is at least 1, so the else branch is taken only in hard mode.
            worldNumber = (levelIndex2 + 9) / 10;
            bossTimer = 1 + (levelIndex2 - 1) % 10;
        } else {
            worldNumber = 1;
            bossTimer = 1;
        }
    }

    private static void advanceMessage() {
        // The first call only arms the exit, 700 ms ahead. A second call before updateCamera
        // reaches it unloads the map at once.
        if(!messagePending) {
            bonusTimer6 = gameTime + 700;
            messagePending = true;
            return;
        }

        if(gameOver)
            unloadMapAssets();
    }

    private static boolean isReadyForInput() {
        boolean ready = false;
        boolean bonus_active = bonusActive2;
        if(bonus_active && bonusTimer6 == 0)
            ready = true;
        return ready;
    }

    private static void showLevelIntro(boolean replay) {
        if(!gameOver)
            loadMapAssets();

        if(hardMode)
            replay = true;

        int countDown = 0;
        if(!replay) {
            // A countDown of 0 means the map never closes on its own. Otherwise it closes 4400 or
            // 2400 ms from now.
            countDown = bossSpeed != 0 ? gameTime + 3000 + 1400 : gameTime + 1000 + 1400;
        }

        bonusTimer6 = countDown;
        // Inverse of the split in loadLevelConfig, e.g. world 3, stage 3 gives 23.
        levelIndex2 = bossTimer + 10 * (worldNumber - 1);
        changeLevel(0);

        if(replay)
            breakLines(0, 1024, "\026" + labels[54], screenWidth - 34, screenHeight, true, false);

        creditsDone = levelIndex2 > 1 && bossSpeed != 0 && !replay;
        hintShown = false;
        cameraXPos = skyHeight;
        cameraYPos = slideIndex;
        introPlaying = false;

        // bossDamage acts as the progress mark. Map nodes below it draw as completed, and reaching
        // a higher level raises it and plays the unlock animation.
        if(!hardMode && levelIndex2 > bossDamage && bossDamage <= 30 && bossSpeed != 0) {
            setDifficulty(levelIndex2);
            bossDamage = levelIndex2;
            introPlaying = true;
        }

        // continueCount is the start time of the unlock and slide animations, 1700 ms after the
        // intro begins.
        if(!replay && bossSpeed != 0)
            continueCount = gameTime + 700 + 1000;

        messagePending = false;
        introTimer = gameTime - 1000;
        bonusActive2 = true;
        resetTimer();
        clickCount += 100;
    }

    private static void changeLevel(int delta) {
        levelIndex2 += delta;
        // actionTime is -1 only while updateCamera replays a held key. Those steps, and any step
        // within 200 ms of the previous one (backdropMode), leave the title slide-in running
        // instead of restarting it.
        if(delta != 0 && actionTime != -1) {
            if(backdropMode < gameTime) {
                introTimer = gameTime;
                feedbackDirection = delta;
            }
        }

        backdropMode = gameTime + 200;
        String title = "";
        if(levelIndex2 > 0 && levelIndex2 <= 30)
            title = labels[55 + levelIndex2 - 1];

        breakLines(0, 1024, "\026" + title, screenWidth - 34, screenHeight, true, false);
        if(levelIndex2 > 30) {
            hudText = labels[85];
            return;
        } else {
            int world = 1;
            int stage = 1;
            if(levelIndex2 > 0) {
                world = (levelIndex2 + 9) / 10;
                stage = 1 + (levelIndex2 - 1) % 10;
            }
            hudText = replacePlaceholder(labels[52], "" + world, 1);
            hudText = replacePlaceholder(hudText, "" + stage, 2);
        }

        // levelIndex2 must be at least 1 here, or the index goes negative (level 0 gives -2).
        // Levels above 30 have already returned, so introXs needs at least 60 entries.
        final int skyX = introXs[(levelIndex2 - 1) << 1];
        int skyX_pixel = skyX << 10;
        // A non-zero delta only lets the camera target move in the direction of travel: stepping
        // right to a node left of the current target keeps the old target, and stepping left does
        // the reverse. delta 0 always takes the node's x.
        if((delta <= 0 || skyX_pixel <= skyHeight) && (delta >= 0 || skyX_pixel >= skyHeight) && delta != 0)
            skyX_pixel = skyHeight;

        skyHeight = skyX_pixel;
        // 190 << 9 is 95 px in 10-bit fixed point.
        slideIndex = 190 << (10 - 1);
    }

    private static void drawLevelMap() {
        if(bonusActive2) {
            // The background scrolls at a quarter of the camera speed (>> 12 against >> 10).
            final int bgOffsetX = -(cameraXPos >> 12);
            for(int y = -(cameraYPos >> 10); y < screenHeight; y += 33) {
                for(int x = bgOffsetX; x < screenWidth; x += 33)
                    drawSprite(60, x, y, 20, 0);
            }

            final int baseX = screenWidth / 2 - (cameraXPos >> 10);
            final int baseY = screenHeight / 2 - (cameraYPos >> 10);

            int circleX = baseX;
            int circleY = baseY;
            for(int m1 = 0; m1 < 3; m1++) {
                circleX = baseX;
                for(int m2 = 0; m2 < 6; m2++) {
                    drawSprite(61, circleX, circleY, 20, 0);
                    circleX += 70;
                }
                circleY += 72;
            }

            graphics.setColor(0xA8884A);
            drawHLine(baseX, baseY + 214, baseX + 414);
            graphics.setColor(0x72480F);
            drawHLine(baseX, baseY + 215, baseX + 414);

            int dataIdx = 0;
            for(int n1 = 0; n1 < 18; n1++) {
                final int iconId = iconPositions[dataIdx++];
                int iconX = iconPositions[dataIdx++];
                int iconY = iconPositions[dataIdx++];
                iconX += baseX;
                iconY += baseY;
                drawSprite(iconId, iconX, iconY, 20, 0);
            }

            for(int n1 = 0; n1 < 2; n1++) {
                final int iconId = iconPositions[dataIdx++];
                int iconX = iconPositions[dataIdx++];
                int iconY = iconPositions[dataIdx++];
                iconX += baseX;
                iconY += baseY;
                drawSprite(iconId, iconX, iconY, 20, 4);
            }

            int currentDiffLevel = levelIndex2 - 1;
            if(currentDiffLevel >= 29)
                currentDiffLevel = 29;

            for(int level = 0; level < 30; level++) {
                // The last node of each ten is not a dot. It appears as a world figure only once
                // completed and outside hard mode.
                if((level % 10) != 9) {
                    int completed = 0;
                    if(level < bossDamage)
                        completed = 1;

                    int levelSpriteId = completed + 68;
                    if((level % 5) == 4) {
                        levelSpriteId = level < bossDamage ? 50 : 48;
                        if(currentDiffLevel == level && introPlaying)
                            levelSpriteId = 48 + (gameTime - continueCount) / 200;
                        if(levelSpriteId > 50)
                            levelSpriteId = 50;
                        if(levelSpriteId < 48)
                            levelSpriteId = 48;
                    } else if(currentDiffLevel == level && introPlaying) {
                        // Sprites 70..74 each last 100 ms. Before the animation starts it shows
                        // 68, and after it ends it shows 69, the completed sprite.
                        levelSpriteId = 70 + (gameTime - continueCount) / 100;
                        if(levelSpriteId < 70)
                            levelSpriteId = 68;
                        else if(levelSpriteId > 74)
                            levelSpriteId = 69;
                    }
                    final int levelX = baseX + introXs[level << 1];
                    final int levelY = baseY + introXs[(level << 1) + 1];
                    drawSprite(levelSpriteId, levelX, levelY, 3, 0);
                } else if(level < bossDamage && !hardMode) {
                    int penguinFrame = 1;
                    if(currentDiffLevel == level && introPlaying)
                        penguinFrame = (gameTime - continueCount) / 100;

                    if(penguinFrame > 3)
                        penguinFrame = 1;

                    if(penguinFrame > 0) {
                        int penguinX = 0;
                        int penguinY = 0;
                        switch(level / 10) {
                            case 0:
                                penguinX = baseX + 57;
                                penguinY = baseY + 23;
                                penguinFrame += 44;
                                break;

                            case 1:
                                penguinX = baseX + 208;
                                penguinY = baseY + 166;
                                penguinFrame += 63;
                                break;

                            case 2:
                                penguinX = baseX + 338;
                                penguinY = baseY + 46;
                                penguinFrame += 40;
                                break;
                        }
                        drawSprite(penguinFrame, penguinX, penguinY, 20, 0);
                    }
                }
            }

            int currentLevelX = baseX + introXs[currentDiffLevel << 1];
            int currentLevelY = baseY + introXs[(currentDiffLevel << 1) + 1];
            if(creditsDone) {
                // slideOffset runs from 128 to 0 between 600 and 728 ms after continueCount. >> 7
                // interpolates from the previous node to the current one. creditsDone implies
                // levelIndex2 > 1, so currentDiffLevel - 1 is never negative.
                int slideOffset = 728 - (gameTime - continueCount);
                if(slideOffset < 0) {
                    slideOffset = 0;
                } else if(slideOffset > 128) {
                    slideOffset = 128;
                }
                currentLevelX += ((introXs[(currentDiffLevel - 1) << 1] - introXs[currentDiffLevel << 1]) * slideOffset) >> 7;
                currentLevelY += ((introXs[((currentDiffLevel - 1) << 1) + 1] - introXs[(currentDiffLevel << 1) + 1]) * slideOffset) >> 7;
            }

            if((currentDiffLevel % 5) != 4) {
                drawSprite(54, currentLevelX, currentLevelY, 3, 0);
            }

            // sinTable needs 512 entries. Indexed by gameTime >> 1, the bounce repeats every 1024
            // ms.
            int unitY = 9 - (sinTable[(gameTime >> 1) & 0x1ff] * 49 / 5 >> 10);
            drawSprite(53, currentLevelX, currentLevelY - unitY, 0x21, 0);
            drawSprite(55, currentLevelX - (unitY >> 1), currentLevelY + (unitY >> 1), 0x18, 0);
            graphics.setColor(0xFFFFCC);
            textColor = 0x46567A;
            if((gameTime - introTimer) < 256) {
                final int fx = 255 - (gameTime - introTimer);
                // The title slides in over 256 ms from up to a screen width away on the side given
                // by feedbackDirection, e.g. width 240 at 128 ms gives 119 px.
                final int dispX = feedbackDirection * (fx * screenWidth) >> 8;
                drawLines(1024, 16 + 1 - dispX, 11, 0);
            } else {
                drawLines(1024, 16 + 1, 11, 0);
            }
            if(hardMode) {
                final int bestTime = bestTimes[currentDiffLevel];
                if(bestTime > 0)
                    drawNumber((screenWidth >> 1) + 11 + measureNumber(bestTime, 0, -1) / 2, hitPoints + 16, bestTime, true);
                else {
                    textColor = 0;
                    graphics.setColor(0xFEE048);
                    final String best = labels[99];
                    drawStyledText(1024, best, screenWidth >> 1, hitPoints + 16, 16 + 1);
                }
            }
            // The arrows appear only where handleKeyAction would allow a step, and only while no
            // exit is counting down.
            if(bonusTimer6 == 0) {
                if(currentDiffLevel > 0 && backspaceFlag)
                    drawSprite(77, 2, 16, 20, 4);
                if(levelIndex2 < 30 && levelIndex2 < bossDamage && backspaceFlag)
                    drawSprite(77, screenWidth - 2, 16, 24, 0);
                drawSoftKeys(4, 5);
            }
        }
    }

    private static boolean updateCamera() {
        if(!hintShown && creditsDone && gameTime > continueCount) {
            playEffect(28, 128, 1);
            hintShown = true;
        }
        if(bonusTimer6 != 0) {
            if(gameTime > bonusTimer6) {
                unloadMapAssets();
                return false;
            }
            // Input stops 700 ms before the map closes.
            if(gameTime >= bonusTimer6 - 700 && bonusActive2) {
                bonusActive2 = false;
                resetTimer();
                clickCount -= 50;
            }
        }
        // Eases 60/256 (about 23 %) of the remaining distance per update.
        cameraXPos += ((skyHeight - cameraXPos) * 60) >> 8;
        cameraYPos += ((slideIndex - cameraYPos) * 60) >> 8;
        // The shift binds after the subtraction, so the limits are (w/2 - 36) << 10 and (492 - w/2
        // + 36) << 10, e.g. 84 and 408 px for a width of 240.
        if(cameraXPos < (screenWidth >> 1) - 72 / 2 << 10)
            cameraXPos = (screenWidth >> 1) - 72 / 2 << 10;
        if(cameraXPos > 492 - (screenWidth >> 1) + 72 / 2 << 10)
            cameraXPos = 492 - (screenWidth >> 1) + 72 / 2 << 10;

        // Key auto-repeat. The first press arms actionTime 500 ms ahead, and after that the stored
        // key fires every 100 ms. actionTime is -1 during the call so handleKeyAction does not
        // re-arm it and changeLevel does not restart the slide.
        if(actionTime > 0 && gameTime > actionTime) {
            actionTime = -1;
            handleKeyAction(creditsScroll);
            actionTime = gameTime + 100;
        }
        return true;
    }

    private static void handleKeyAction(int key) {
        final boolean ready = isReadyForInput();
        if(ready) {
            continueCount = gameTime;
        }
        if(actionTime == 0) {
            creditsScroll = key;
            actionTime = gameTime + 500;
        }
        if(matchesKeyCode(key, 131078)) {
            if(ready) {
                // In hard mode, stepping continues past levels that are multiples of 5.
                do {
                    if(levelIndex2 < 30 && levelIndex2 < bossDamage) {
                        changeLevel(1);
                    }
                } while(hardMode && (levelIndex2 % 5) == 0 && levelIndex2 < 30);
            }
            return;
        }

        if(matchesKeyCode(key, 131076)) {
            if(ready) {
                do {
                    if(levelIndex2 > 1) {
                        changeLevel(-1);
                    }
                } while(hardMode && (levelIndex2 % 5) == 0);
            }
            return;
        }

        if(matchesKeyCode(key, 262162)) {
            if(ready) {
                introTimer = 0;
                advanceMessage();
            }
            return;
        }

        if(matchesKeyCode(key, 43)) {
            requestRestart();
            bossSpeed = -1;
            return;
        } else {
            return;
        }
    }

    private static void clearActionTime() {
        actionTime = 0;
    }

    private static void resetSelection() {
        fadeIn = false;
        lastComboTime = -1000;
    }

    private static void showDialog(boolean isFinal) {
        buildingIndex = 0;
        fadeIn = true;
        lastComboTime = gameTime;
        cursorBlink = bossRage;
        blinkTimer = bonusCount2;
        hintIndex = bossMaxHealth;
        bgTick = bestLevel;
        hintVisible = false;
        isFinalMessage = isFinal;
        comboLimit = busyTime;
        comboTimer2 = busyTime + 2500 * 10;

        if(isFinal) {
            final String msg = hardMode ? labels[88] : labels[86];
            breakLines(2 * 2, 512, msg, screenWidth - 28 - 10 - 56, screenHeight - 16 - 5 - 44 - 16, true, false);
        }

        playEffect(26, 200, 1);
    }

    private static void endSelection() {
        fadeIn = false;
        lastComboTime = gameTime;
    }

    /**
     * True 800 ms after the selection closes. resetSelection's -1000 makes it true almost at once.
     */
    private static boolean isSelectionTimedOut() {
        boolean slide = false;
        if(!fadeIn && (lastComboTime + 800) < gameTime) {
            slide = true;
        }
        return slide;
    }

    private static void handleSelectionKey(int key) {
        if(fadeIn) {
            if(matchesKeyCode(key, 131072)) {
                buildingIndex--;
                if(buildingIndex < 0) {
                    buildingIndex = 0;
                }
            } else if(matchesKeyCode(key, 131074)) {
                buildingIndex++;
                // With comboCount 0 this leaves buildingIndex at -1.
                if(buildingIndex >= comboCount) {
                    buildingIndex = comboCount - 1;
                }
            } else if(matchesKeyCode(key, 262152)) {
                endSelection();
            } else if(matchesKeyCode(key, 43)) {
                exitLevel();
            }
        }
    }

    private static void drawDialogSlide() {
        // Opening runs 750 ms: the banner drops from -33 to 11 over 0..250, widens over 250..500,
        // and the panel slides down over 500..750. Closing replays this backwards.
        int curTime = gameTime - lastComboTime;
        if(!fadeIn) {
            if(curTime > (500 + 250))
                return;
            curTime = (500 + 250) - curTime;
        }
        final int offsetY = 0;
        final int panelWidth = screenWidth - 28 - 10;
        final int panelX = (screenWidth >> 1) - panelWidth / 2;
        final int panelY = (screenHeight - 16 - 5) - 44;

        int panelSlideIn = 250 - (curTime - 500);
        if(panelSlideIn < 0)
            panelSlideIn = 0;
        else if(panelSlideIn > 250)
            panelSlideIn = 250;

        // e.g. curTime 625 gives panelSlideIn 125, so the panel is offset by half of panelY + 3.
        final int slideHeight = ((panelSlideIn) * (panelY + 3)) / 250;

        setClipRect(panelX, 44, panelWidth, panelY - slideHeight);
        drawPanel(panelX, 44 - slideHeight, panelWidth, panelY);

        int lineHalfWidth = (curTime - 250);
        if(lineHalfWidth < 0)
            lineHalfWidth = 0;
        else if(lineHalfWidth > 250)
            lineHalfWidth = 250;

        if(curTime > 250)
            curTime = 250;

        lineHalfWidth = ((panelWidth / 2) * lineHalfWidth) / 250;

        final int lineY = -(32 + 1) + ((44 * curTime) / 250);

        final int lineX1 = (screenWidth >> 1) - lineHalfWidth;
        final int lineX2 = (screenWidth >> 1) + lineHalfWidth;
        setClipRect(lineX1, lineY, lineX2 - lineX1, 32 + 1);
        for(int drawX = 0; drawX < screenWidth; drawX += 11 * 2)
            drawSprite(14, drawX, lineY, 20, 0);

        if(isFinalMessage) {
            graphics.setColor(0xFFFFFF);
            drawStyledText(32 << 4, labels[87], screenWidth >> 1, lineY + 5, 0x10 | graphics.HCENTER);
        } else {
            graphics.setColor(0xFEE048);
            if(hardMode)
                drawStyledText(32 << 4, labels[102], screenWidth >> 1, lineY + 5, 0x10 | graphics.HCENTER);
            else
                drawStyledText(32 << 4, bestLevel2 < 0 ? labels[101] : labels[114], screenWidth >> 1, lineY + 5, 16 | graphics.HCENTER);
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        drawSprite(12, lineX1, lineY, 24, 0);
        drawSprite(13, lineX2, lineY, 20, 0);
    }

    private static int getZero() {
        return 0;
    }

    private static int getColorForState(int state) {
        switch(state) {
            case 1:
                return 0xFFFFFF;

            case 2:
                return 0xFEE048;
        }
        return 0;
    }

    // Packs the width into the upper 16 bits and the height into the lower 16 bits.
    private static int encodeIconInfo(int type, int index) {
        if(type >= 0) {
            int value;
            if(type == 8)
                value = bestLevel2 + 1;
            else if(type == 9)
                value = bossMaxHealth;
            else if(type == 5)
                value = index;
            else
                value = glyphOffsets[index] != 0 ? glyphOffsets[index] : timeLimitFor(index);
            // Numbers are 14 px high and 2 px wider than the digits, matching drawIcon's x + 2.
            // Sprite icons are 32x28. The value choice must stay in step with drawIcon.
            return (measureNumber(value, 0, -1) + 2) << 16 | 0xe;
        } else {
            return 32 << 16 | 28;
        }
    }

    private static void drawIcon(int type, int index, int x, int y) {
        if(type >= 0) {
            int value;
            if(type == 8)
                value = bestLevel2 + 1;
            else if(type == 9)
                value = bossMaxHealth;
            else if(type == 5)
                value = index;
            else
                value = glyphOffsets[index] != 0 ? glyphOffsets[index] : timeLimitFor(index);
            drawTextAt(x + 2, y, value);
        } else {
            drawSprite(16 + index, x, y, 20, 0);
        }
    }

    private static void resetFeedback() {
        comboTimer2 = 0;
        comboActive = false;
    }

    private static void markFeedbackStart() {
        comboLimit = gameTime;
        comboActive = false;
    }

    private static boolean isFeedbackExpired() {
        boolean seeking = false;
        // A negative comboTimer2 never expires. resetFeedback's 0 expires as soon as gameTime is
        // positive.
        if(comboTimer2 >= 0 && gameTime > comboTimer2) {
            seeking = true;
        }
        return seeking;
    }

    private static void startFeedback() {
        comboLimit = gameTime;
        comboTimer2 = gameTime + 2500 * 4;
        comboActive = true;
    }

    private static void drawFeedbackBanner() {
        if(!dropReady && bossSpeed == 3) {
            int curTime = gameTime - comboLimit;
            if(!comboActive) {
                if(curTime > 250 * 2)
                    return;
                curTime = (250 * 2) - curTime;
            }

            final int panel_width = screenWidth - 28 - 10;

            int halfW = curTime - 250;
            if(halfW < 0)
                halfW = 0;
            else if(halfW > 250)
                halfW = 250;

            if(curTime > 250)
                curTime = 250;

            halfW = ((panel_width / 2) * halfW) / 250;
            // Over 250 ms the banner moves from -(h/2 - 66) to +(h/2 - 66), e.g. -38 to 38 for a
            // height of 208.
            final int lineY = (-((screenHeight >> 1) - 33 * 2) + ((((screenHeight >> 1) - 33 * 2) * 2 * curTime) / 250));

            final int lineX1 = (screenWidth >> 1) - halfW;
            final int lineX2 = (screenWidth >> 1) + halfW;
            setClipRect(lineX1, lineY, lineX2 - lineX1, 32 + 1);
            for(int i = 0; i < screenWidth; i += 11 * 2) //绘制字体背景
                drawSprite(14, i, lineY, 20, 0);

            graphics.setColor(0xFEE048);
            if(bestLevel2 < 0)
                drawStyledText(32 << 4, labels[101], screenWidth >> 1, lineY + 5, 16 | graphics.HCENTER);
            else if(bestLevel2 < 1)
                drawStyledText(32 << 4, labels[107], screenWidth >> 1, lineY + 5, 16 | graphics.HCENTER);
            else
                drawStyledText(32 << 4, replacePlaceholder(labels[108], (bestLevel2 + 1) + "", 1), screenWidth >> 1, lineY + 5, 16 | graphics.HCENTER);
            setClipRect(0, 0, screenWidth, screenHeight);
            drawSprite(12, lineX1, lineY, 24, 0);
            drawSprite(13, lineX2, lineY, 20, 0);
        }
    }

    /**
     * Returns the height used. With draw false it only measures. The text and number share one
     * line when text + number + 4 is narrower than width, otherwise both are centred on two lines.
     * The line height is at least 14.
     */
    private static int drawLabel(String text, int value, int x, int y, int width,
                                 boolean draw) {
        final int textWidth = getTextWidth(32 << 4, text);
        final int valWidth = measureNumber(value, 0, -1);
        int lineHeight = getFontHeight(0);

        if(lineHeight < 14)
            lineHeight = 14;
        if(textWidth + valWidth + 4 < width) {
            if(draw) {
                drawStyledText(32 << 4, text, x, y, 20);
                drawNumber(x + width, y, value, false);
            }
            return lineHeight;
        } else {
            if(draw) {
                drawStyledText(32 << 4, text, x + ((width - textWidth) >> 1), y, 20);
                drawNumber(x + width - ((width - valWidth) >> 1), y + lineHeight, value, false);
            }
            return lineHeight * 2;
        }
    }

}
