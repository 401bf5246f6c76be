import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static short[][] shortTables;
    public static int[] workBuffer = new int[991];
    public static int[] intBuffer;
    public static int scalePercent = 100;
    public static int screenWidth;
    public static int screenHeight;
    public static int selectedIndex = -1;
    public static int selectedOffset = 0;
    /**
     * Static fields initialise in order while screenWidth and screenHeight are still 0. These two
     * therefore start at 0 and do not follow later changes.
     */
    public static int viewWidth = screenWidth;
    public static int viewHeight = screenHeight;
    public static int auxIndex;
    public static int auxCount;
    public static int auxValue;
    public static int[] resourceTable;
    public static int auxState;
    public static Graphics graphics;
    public static ByteArrayInputStream resourceStream;
    public static boolean suspended;
    public static boolean optionFlag;
    public static int cursorColumn;
    public static int cursorRow;
    public static String statusText;
    public static short[] shortScratch = new short[80];
    public static short[] shortData;
    public static int menuIndex;
    public static Sprite[] historyNodes;
    public static int[] historyHeads;
    public static int timerStart;
    public static int timerEnd;
    public static int holdTime;
    public static int repeatTime;
    public static int lastKey;
    public static int keyState;
    public static int[] kindCounts;
    public static int[] kindWeights;
    public static int scoreValue;
    public static int bestScore;
    public static int bonusScore;
    public static int playerX;
    public static int playerState;
    public static int comboCount;
    public static int comboTimer;
    public static int chainCount;
    public static int chainTimer;
    public static int messageEndTime;
    public static int lastSwapTime;
    public static int lastShotTime;
    public static Bullet[] bullets;
    public static String floatingText;
    public static int floatingTextX;
    public static int floatingTextY;
    public static int spawnSide;
    public static int[] commandQueue;
    public static int queueHead;
    public static int queueTail;
    public static int levelRateLow;
    public static int levelRateHigh;
    public static int levelSpread;
    public static int levelStep;
    public static int levelMinimum;
    public static int levelTempo;
    public static int[] kindValues;
    public static int[] kindThresholds;
    public static byte[] activeKinds;
    public static byte[] activeBonuses;
    public static int levelQuota;
    public static int firstMarkFraction;
    public static int secondMarkFraction;
    public static int thirdMarkFraction;
    public static short[] levelTable;
    public static int firstBlockCount;
    public static int firstBlockOffset;
    public static int secondBlockCount;
    public static int secondBlockOffset;
    public static int thirdBlockCount;
    public static int thirdBlockOffset;
    public static int startTileY;
    public static int startTileX;
    public static int levelVariant;
    public static int levelOption;
    public static Sprite currentPiece;
    public static Sprite nextPiece;
    public static boolean pieceLoaded;
    public static boolean pieceInFlight;
    public static int markerSprite;
    public static int readyDelay;
    public static int stageNumber;
    public static int worldNumber;
    public static int gameMode;
    public static int shotsTotal;
    public static int shotsInStage;
    public static int progressCount;
    public static int cameraX;
    public static int parallaxBaseX;
    public static int firstMarkDistance;
    public static int secondMarkDistance;
    public static int thirdMarkDistance;
    public static boolean smartPicking;
    public static int[] pathPoints;
    public static int pathLength;
    public static int pathPointCount;
    public static byte[] levelData;
    public static int historySlot;
    public static int gameTime;
    public static int frameCount;
    public static boolean burstsSuppressed;
    public static boolean parallaxEnabled;
    public static boolean extendedDelay;
    public static byte[] stageLayouts;

    private static void queueBurst(int x, int y) {
        enqueueCommand(2, x, y);
    }

    private static void setupLevelData(int x, int y) {
        if (burstsSuppressed) {
            return;
        }

        int index = 0;

        while (true) {
            if (index < 24) {
                // A spawn takes the first free slot of the 24. When all slots are busy, the burst
                // is dropped.
                if (!bullets[index].active) {
                    setParticleType(index, 15);
                    // For non-negative noise, the base speeds are 1200..1399 vertical and
                    // 800..1799 horizontal before the shift by 6 below; 1200 becomes 76800.
                    bullets[index].velocityY = 1200 + nextNoise() % 200;
                    bullets[index].velocityX = 800 + nextNoise() % 1000;
                    bullets[index].x = x;
                    bullets[index].y = y;
                    bullets[index].startX = x;
                    bullets[index].startY = y;
                    bullets[index].age = 0;
                    bullets[index].active = true;
                    bullets[index].expireTime = gameTime + 75;
                    bullets[index].velocityY <<= 6;
                    bullets[index].velocityX <<= 6;
                    // spawnSide alternates, so successive spawns fly in opposite directions; 0
                    // gives this one negative x velocity.
                    if (spawnSide == 0) {
                        bullets[index].velocityX = -bullets[index].velocityX;
                    }

                    spawnSide ^= 1;
                    playEffect(21, 128, 1);
                    break;
                }

                ++index;
                continue;
            }

            return;
        }

    }

    private static void queueEnemy(int x, int y) {
        enqueueCommand(1, x, y);
    }

    private static void setupEnemyData(int startX, int startY) {
        int type = pickBonusType();
        int index = 0;

        while (true) {
            if (index < 24) {
                if (!bullets[index].active) {
                    setParticleType(index, type);
                    if (gameMode == 20) {
                        // spread the start position across the visible width
                        int minX = cameraX + 65505;
                        int maxX = cameraX + (screenWidth - 33) * 1985;
                        // maxX must exceed minX. Equal values make the modulo throw, and a smaller
                        // maxX gives a negative range.
                        startX = minX + nextNoise() % (maxX - minX);
                        bullets[index].velocityY = 0;
                        bullets[index].velocityX = 40 + nextNoise() % 60;
                        // Forcing spawnSide to 1 keeps this spawn moving in +x. The toggle below
                        // leaves it at 0, so the next ordinary spawn goes in -x.
                        spawnSide = 1;
                    } else {
                        bullets[index].velocityY = 1200 + nextNoise() % 200;
                        bullets[index].velocityX = 800 + nextNoise() % 700;
                    }

                    bullets[index].x = startX;
                    bullets[index].y = startY;
                    bullets[index].startX = startX;
                    bullets[index].startY = startY;
                    bullets[index].age = 0;
                    bullets[index].active = true;
                    bullets[index].expireTime = gameTime + 75;
                    bullets[index].velocityX <<= 6;
                    bullets[index].velocityY <<= 6;
                    if (spawnSide == 0) {
                        bullets[index].velocityX = -bullets[index].velocityX;
                    }

                    spawnSide ^= 1;
                    if (gameMode == 20) {
                        // The doubling comes after the shift by 6, so horizontal speed ends at
                        // (40..99) * 128; 40 becomes 5120. Vertical speed stays 0.
                        bullets[index].velocityY *= 2;
                        bullets[index].velocityX *= 2;
                    } else {
                        playEffect(22, 128, 1);
                    }
                    break;
                }

                ++index;
                continue;
            }

            return;
        }

    }

    private static void drawFrame() {
        int index = 0;

        while (true) {
            if (index < 24) {
                if (bullets[index].active) {
                    // world coordinates (16.16 fixed point) to screen pixels
                    int screenX = (bullets[index].x - cameraX) * 33 >> 16;
                    // The subtraction shifts the origin so that y = 720896 lands about 16 pixels
                    // above the bottom edge, whatever the screen height.
                    int screenY = (bullets[index].y - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16;
                    drawSpriteAt(bullets[index].spriteId, screenX, screenY, 3, 0);
                }

                ++index;
                continue;
            }

            if (floatingText != null) {
                int textX = (floatingTextX - cameraX) * 33 >> 16;
                int textY = (floatingTextY - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16;
                graphics.setColor(16777164);
                drawStyledText(0, floatingText, textX, textY, 33);
            }

            return;
        }

    }

    // Ring buffer of (command, x, y) triples; a full buffer drops the new entry.
    private static void enqueueCommand(int command, int arg1, int arg2) {
        int head = queueHead;
        commandQueue[head++] = command;
        commandQueue[head++] = arg1;
        commandQueue[head++] = arg2;
        // This wrap test works only because 24 is a multiple of the three-int step; with any other
        // length the head would step past the end.
        if (head == 24) {
            head = 0;
        }

        // Publishing a head equal to the tail would make a full ring read as empty, so the triple
        // is written but not published. Only seven of the eight triple slots can hold pending
        // commands at once.
        if (head != queueTail) {
            queueHead = head;
        }

    }

    private static void processQueue() {
        // Only one command is taken per call. queueTail moves by three before its wrap test,
        // mirroring enqueueCommand.
        if (queueHead != queueTail) {
            int command = commandQueue[queueTail++];
            int arg1 = commandQueue[queueTail++];
            int arg2 = commandQueue[queueTail++];
            if (command == 1) {
                setupEnemyData(arg1, arg2);
            } else if (command == 2) {
                setupLevelData(arg1, arg2);
            } else if (command == 3) {
                spawnSpecial(arg1, arg2);
            }

            if (queueTail == 24) {
                queueTail = 0;
            }
        }

    }

    private static void releaseMap() {
        levelTable = null;
    }

    private static void loadTileset() {
        secondBlockCount = 0;
        levelData = null;
        pathPoints = null;
        // The four kind arrays hold one entry per kind id 0..19.
        kindValues = new int[20];
        kindThresholds = new int[20];
        activeKinds = new byte[20];
        activeBonuses = new byte[20];
        levelTable = loadShorts(0, 846, 992, (short[]) null);
    }

    private static void unloadLevel() {
        freeBuffers();
        activeBonuses = null;
        activeKinds = null;
        kindValues = null;
        kindThresholds = null;
        levelTable = null;
        activeBonuses = null;
        activeKinds = null;
        kindValues = null;
        kindThresholds = null;
    }

    private static void setupLevel() {
        int activeCount;
        // Each world adds one active kind starting from four, capped at seven: world 1 gets 4 and
        // world 3 gets 6.
        if ((activeCount = 4 + (worldNumber - 1)) > 7) {
            activeCount = 7;
        }

        for (int i = 0; i < 20; ++i) {
            activeKinds[i] = (byte) (i >= activeCount ? 0 : 1);
        }

        // World 2, stage 3 gives 60 + 60 + 80 = 200.
        levelQuota = 60 + 20 * stageNumber + (worldNumber - 1) * 80;
        levelTempo = 225;
        levelRateLow = 20;
        levelRateHigh = 200;
        levelSpread = 40;
        levelStep = 20;
        levelMinimum = 5;
        firstMarkFraction = 154;
        secondMarkFraction = 51;
        thirdMarkFraction = 154;
        kindValues[0] = levelTable[0];
        kindValues[1] = levelTable[1];
        kindValues[2] = levelTable[2];
        kindValues[3] = levelTable[3];
        kindValues[4] = levelTable[4];
        kindValues[5] = levelTable[5];
        kindValues[6] = levelTable[6];
        kindValues[7] = 0;
        kindValues[8] = 0;
        kindValues[9] = 0;
        kindValues[10] = 0;
        kindValues[11] = 0;
        kindValues[12] = 0;
        kindValues[13] = levelTable[7];
        kindValues[14] = levelTable[8];
        kindValues[15] = levelTable[9];
        kindValues[16] = levelTable[10];
        kindValues[17] = levelTable[11];
        kindValues[18] = levelTable[12];
        kindValues[19] = levelTable[13];
        kindThresholds[15] = 250;
        kindThresholds[16] = 1000;
        kindThresholds[17] = 2000;
        kindThresholds[18] = 3000;
        kindThresholds[19] = 4000;

        // Bonuses 0..14 are on and 15 is off. 16 and 17 are always added, 18 from world 2 and 19
        // from world 3.
        for (int i = 0; i < 20; ++i) {
            activeBonuses[i] = (byte) (i >= 15 ? 0 : 1);
        }

        activeBonuses[16] = 1;
        activeBonuses[17] = 1;

        if (worldNumber > 1) {
            activeBonuses[18] = 1;
        }

        if (worldNumber > 2) {
            activeBonuses[19] = 1;
        }

    }

    private static void freeBuffers() {
        if (levelData != null) {
            levelData = null;
            levelData = null;
        }

        if (pathPoints != null) {
            pathPoints = null;
            pathPoints = null;
        }

        // The buffers are dropped first so that a collection, which this only requests, can
        // reclaim them before the next stage allocates.
        System.gc();
    }

    private static boolean loadStage() {
        // Each world has ten stages. Loading past stage 10 rolls over to stage 1 of the next
        // world, and past world 3 this returns false without touching level state.
        if (stageNumber > 10) {
            ++worldNumber;
            stageNumber = 1;
        }

        if (worldNumber > 3) {
            return false;
        } else {
            short[] path = null;
            // stageLayouts is world-major with ten entries per world, so world 2, stage 3 reads
            // entry 12.
            byte layout = stageLayouts[(worldNumber - 1) * 10 + (stageNumber - 1)];
            freeBuffers();
            // setupLevel must run before the record below is read. It writes the world defaults
            // and the layout record then overrides them field by field. If an exception stops the
            // read partway, the fields not yet read keep the defaults.
            setupLevel();

            // Layout L reads resource entry 9 + 2(L-1) for the level bytes and entry 10 + 2(L-1)
            // for the path. Layout 1 uses ints 124..126 and 127..129.
            try {
                // each resource entry holds three ints starting at index 97
                levelData = loadBytes(resourceTable[97 + (9 + (layout - 1) * 2) * 3],
                        resourceTable[97 + ((9 + (layout - 1) * 2) * 3 + 1)],
                        resourceTable[97 + ((9 + (layout - 1) * 2) * 3 + 2)], (byte[]) null);
                path = loadShorts(resourceTable[97 + (10 + (layout - 1) * 2) * 3],
                        resourceTable[97 + ((10 + (layout - 1) * 2) * 3 + 1)],
                        resourceTable[97 + ((10 + (layout - 1) * 2) * 3 + 2)], (short[]) null);
                // Each layout owns a 16-short record read in this order: kind count, tempo, quota,
                // two rates, spread, step, minimum, three mark fractions, the range pair, camera,
                // option and variant.
                int offset = layout * 16;
                short kindCount;
                if ((kindCount = levelTable[offset++]) > 7) {
                    kindCount = 7;
                }

                // This only sets flags and never clears them, so kinds that setupLevel enabled for
                // the world stay active when the record asks for fewer.
                for (int i = 0; i < kindCount; ++i) {
                    activeKinds[i] = 1;
                }

                levelTempo = levelTable[offset++];
                levelQuota = levelTable[offset++];
                levelRateLow = levelTable[offset++];
                levelRateHigh = levelTable[offset++];
                levelSpread = levelTable[offset++];
                levelStep = levelTable[offset++];
                levelMinimum = levelTable[offset++];
                firstMarkFraction = levelTable[offset++];
                secondMarkFraction = levelTable[offset++];
                thirdMarkFraction = levelTable[offset++];
                setLevelRange(levelTable[offset], levelTable[offset + 1]);
                offset += 2;
                setCamera(levelTable[offset]);
                ++offset;
                levelOption = levelTable[offset++];
                levelVariant = levelTable[offset];
            } catch (Exception e) {
            }

            pathLength = 0;
            // Path shorts are x,y pairs, and an odd trailing value is dropped. Each coordinate is
            // scaled by 64.
            pathPointCount = path.length >> 1;
            pathPoints = new int[pathPointCount << 1];

            for (int i = 0; i < pathPointCount << 1; ++i) {
                pathPoints[i] = path[i] << 6;
            }

            for (int i = 0; i < pathPointCount - 1; ++i) {
                pathLength += approxDistance(pathPoints[i << 1], pathPoints[(i << 1) + 1], pathPoints[i + 1 << 1], pathPoints[(i + 1 << 1) + 1]);
            }

            // Fractions are out of 256. With pathLength 100000, 154 gives 60156 and 51 gives
            // 19921. The product must fit in an int, so pathLength must stay below 2^31 divided by
            // the fraction.
            firstMarkDistance = firstMarkFraction * pathLength >> 8;
            secondMarkDistance = secondMarkFraction * pathLength >> 8;
            thirdMarkDistance = thirdMarkFraction * pathLength >> 8;
            // levelData holds a count byte at 333, then that many byte pairs, then the next count
            // and its block. With a first count of 3, the second count sits at 340 and its block
            // starts at 341. Counts are signed bytes, so values over 127 read as negative.
            firstBlockCount = levelData[333];
            firstBlockOffset = 334;
            int position = 334 + firstBlockCount * 2;
            secondBlockCount = levelData[position++];
            secondBlockOffset = position;
            int next = position + secondBlockCount * 2;
            thirdBlockCount = levelData[next++];
            thirdBlockOffset = next;
            // Shifting by 16 after the earlier shift by 6 gives the raw path value shifted right
            // by 10. X is clamped to 0..14; Y is clamped only from below.
            startTileX = pathPoints[0] >> 16;
            startTileY = pathPoints[1] >> 16;
            if (startTileX < 0) {
                startTileX = 0;
            }

            if (startTileX > 14) {
                startTileX = 14;
            }

            if (startTileY < 0) {
                startTileY = 0;
            }

            return true;
        }
    }

    private static void initUnits() {
        pieceLoaded = false;
        pieceInFlight = false;
        currentPiece = new Sprite();
        nextPiece = new Sprite();
        resetState();
        readyDelay = 0;
    }

    /**
     * resetState dereferences currentPiece, so this must follow initUnits; after clearUnits it
     * throws.
     */
    private static void resetUnits() {
        pieceLoaded = false;
        pieceInFlight = false;
        resetState();
        readyDelay = 0;
    }

    private static void clearUnits() {
        currentPiece = null;
        nextPiece = null;
    }

    private static void resetState() {
        if (worldNumber == 3) {
            markerSprite = 90;
        } else {
            markerSprite = 89;
        }

        readyDelay = extendedDelay ? 10 : 0;
        currentPiece.id = -1;
    }

    private static void goEndGame() {
        pieceLoaded = false;
        pieceInFlight = false;
    }

    private static void imlGameSave() {
        if (currentPiece.state != 6) {
            currentPiece.state = 6;
        }

    }

    private static void moveBullet() {
        if (pieceLoaded) {
            switch (currentPiece.id) {
                case 8:
                    playEffect(16, 128, 1);
                    break;
                case 9:
                    playEffect(17, 128, 1);
                    break;
                case 10:
                    playEffect(19, 128, 1);
                    break;
                case 12:
                    playEffect(20, 128, 1);
                    break;
                default:
                    playEffect(18, 128, 1);
                    break;
            }

            currentPiece.worldX = playerX;
            pieceInFlight = true;
            pieceLoaded = false;
            ++shotsInStage;
            ++shotsTotal;
            messageEndTime = gameTime + 400;
            lastShotTime = gameTime;
        }

    }

    private static void setPlayerAction() {
        if (pieceLoaded) {
            // nextId is read first because setEnemyAction overwrites nextPiece.id. Calling
            // setAnimAction first instead would leave the same kind in both slots.
            int nextId = nextPiece.id;
            setEnemyAction(currentPiece.id);
            setAnimAction(nextId);
            lastSwapTime = gameTime;
        }
    }

    private static void setAnimAction(int id) {
        currentPiece.id = id;
        switch (currentPiece.id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                currentPiece.spriteId = 78 + currentPiece.id;
                currentPiece.penalty = 0;
                return;
            // Kind 8 sets no penalty, so it keeps whatever timer the previous kind left.
            case 8:
                currentPiece.spriteId = 144;
                return;
            case 9:
                currentPiece.spriteId = 146;
                currentPiece.penalty = gameTime + 100;
                return;
            case 10:
                currentPiece.spriteId = 140;
                currentPiece.penalty = gameTime + 100;
                return;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Kinds 13..19 reuse the sprites of kinds 0..6 (65 + 13 = 78) but, unlike them,
                // start the 100-tick timer.
                currentPiece.spriteId = 65 + currentPiece.id;
                currentPiece.penalty = gameTime + 100;
                return;
            // Any other id, including -1, 7, 11 and 12, shows sprite 78 with no timer.
            default:
                currentPiece.spriteId = 78;
                currentPiece.penalty = 0;
                return;
        }
    }

    private static void setEnemyAction(int id) {
        nextPiece.id = id;
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                nextPiece.spriteId = 152 + id;
                return;
            case 8:
                nextPiece.spriteId = 160;
                return;
            case 9:
                nextPiece.spriteId = 161;
                return;
            case 10:
                nextPiece.spriteId = 159;
                return;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // This mirrors the 0..6 mapping, so kind 13 and kind 0 both show sprite 152.
                nextPiece.spriteId = 152 + id - 13;
                return;
            default:
                nextPiece.spriteId = 151;
                return;
        }
    }

    private static boolean shouldRepeatAction() {
        return false;
    }

    private static void doAction() {
        if (!pieceInFlight && playerState == 2) {
            return;
        }

        // Particles spawn on even frames only. The emitter follows the piece while it is in flight
        // and the player otherwise.
        if (currentPiece.id == 8 && (frameCount & 1) == 0) {
            spawnParticles(pieceInFlight ? currentPiece.worldX : playerX, currentPiece.worldY, 6, 0, 0);
        } else if (currentPiece.id >= 13 && currentPiece.id <= 19 && (frameCount & 1) == 0) {
            spawnParticles(pieceInFlight ? currentPiece.worldX : playerX, currentPiece.worldY, 14, currentPiece.id - 13, 0);
        }

        if (currentPiece.penalty != 0 && gameTime > currentPiece.penalty) {
            // State 6, set by imlGameSave, is acted on only here. A piece whose penalty is 0, such
            // as kinds 0..6, is never unloaded this way.
            if (currentPiece.state == 6) {
                pieceLoaded = false;
                pieceInFlight = false;
                currentPiece.state = 0;
            }

            // cycle the animation frames of the animated kinds
            if (currentPiece.id == 10) {
                // Kind 10 cycles sprites 140..143 and kind 9 cycles 146..147, one step per timer
                // expiry.
                if (currentPiece.spriteId == 143) {
                    currentPiece.spriteId = 140;
                } else {
                    ++currentPiece.spriteId;
                }
            } else if (currentPiece.id == 9) {
                if (currentPiece.spriteId == 147) {
                    currentPiece.spriteId = 146;
                } else {
                    ++currentPiece.spriteId;
                }
            }

            if (shouldRepeatAction() && currentPiece.state != 6) {
                currentPiece.penalty = gameTime + 100;
            } else {
                currentPiece.penalty = gameTime + 100;
            }
        }

        if (!pieceLoaded) {
            return;
        }

        if (!pieceInFlight && playerState != 2) {
            // replace pieces whose kind is no longer on the board
            for (int pass = 0; pass < 2; ++pass) {
                if (kindCounts[currentPiece.id] == 0) {
                    setAnimAction(nextPiece.id);
                    setEnemyAction(pickAction(false));
                }

                if (kindCounts[nextPiece.id] == 0) {
                    setEnemyAction(pickAction(false));
                }
            }
            return;
        }
    }

    private static int pickAction(boolean plainRandom) {
        if (!plainRandom && smartPicking) {
            return pickWeighted();
        } else {
            int total = 0;

            int kind;
            for (kind = 0; kind <= 6; ++kind) {
                // Every kind 0..6 still on the board gets the same weight of 1000; a higher count
                // does not raise it.
                if (kindCounts[kind] > 0) {
                    total += 1000;
                }
            }

            // With no kind 0..6 on the board, the current kind is kept once the quota is met;
            // otherwise pickRandomKind supplies one.
            if (total == 0) {
                if (progressCount >= levelQuota) {
                    return currentPiece.id;
                } else {
                    return pickRandomKind();
                }
            } else {
                int roll = nextNoise() % total;
                int sum = 0;

                for (kind = 0; kind <= 6; ++kind) {
                    if (kindCounts[kind] > 0) {
                        sum += 1000;
                        if (roll <= sum) {
                            return kind;
                        }
                    }
                }

                return kind;
            }
        }
    }

    private static int pickWeighted() {
        historySlot = findLeadingEnemySlot();
        // A negative slot means there is no chain to draw on, so the plain random pick is used.
        if (historySlot < 0) {
            return pickAction(true);
        } else {
            for (int i = 0; i < 20; ++i) {
                kindWeights[i] = 0;
            }

            int length = 0;

            for (int node = historyHeads[historySlot]; node >= 0; node = historyNodes[node].nextIndex) {
                ++length;
            }

            // only the last six entries of the chain count
            int firstCounted;
            // Positions run from 1 at the head, and every position from length - 6 upward counts.
            // With a chain of 10, positions 4..10 count, each adding position * 3 / 2, from 6 up
            // to 15, so later nodes weigh more.
            if ((firstCounted = length - 6) < 0) {
                firstCounted = 0;
            }

            int position = 1;

            for (int node = historyHeads[historySlot]; node >= 0; node = historyNodes[node].nextIndex) {
                if (historyNodes[node].id >= 0 && historyNodes[node].id <= 6 && position >= firstCounted) {
                    kindWeights[historyNodes[node].id] += position * 3 / 2;
                }

                ++position;
            }

            // total starts at 1, and rolls 0 and 1 go to the plain random pick, so any history
            // leaves a small chance of it. Weights of 6 for kind 2 and 3 for kind 5 give a total
            // of 901.
            int total = 1;

            for (int kind = 0; kind <= 6; ++kind) {
                if (kindWeights[kind] > 0) {
                    total += 100 * kindWeights[kind];
                }
            }

            int roll = nextNoise() % total;
            int sum = 1;
            if (roll <= 1) {
                return pickAction(true);
            } else {
                int kind;
                for (kind = 0; kind <= 6; ++kind) {
                    if (kindWeights[kind] > 0) {
                        sum += 100 * kindWeights[kind];
                        if (roll <= sum) {
                            return kind;
                        }
                    }
                }

                return kind;
            }
        }
    }

    private static void drawJaggedLine(int x1, int y1, int x2, int y2, int segments, int jitter, boolean glow, boolean grey) {
        int coreColor = 16777215;
        int glowColor = grey ? 13421772 : 12561407;
        // segments and jitter must both be above zero, or the division and the modulo below throw.
        int stepX = (x2 - x1) / segments;
        int stepY = (y2 - y1) / segments;
        int lastX = x1;
        int lastY = y1;

        for (int segment = 1; segment < segments; ++segment) {
            // Only interior points get jitter, roughly centred on the straight line. The last
            // segment runs to the exact endpoint, so rounding in stepX and stepY never leaves a
            // gap.
            int pointX = x1 + segment * stepX + nextJitter() % jitter - (jitter >> 1);
            int pointY = y1 + segment * stepY + nextJitter() % jitter - (jitter >> 1);
            graphics.setColor(coreColor);
            graphics.drawLine(lastX, lastY, pointX, pointY);
            // The glow is two extra lines, one pixel left and one pixel right of the core line.
            if (glow) {
                graphics.setColor(glowColor);
                graphics.drawLine(lastX - 1, lastY, pointX - 1, pointY);
                graphics.drawLine(lastX + 1, lastY, pointX + 1, pointY);
            }

            lastX = pointX;
            lastY = pointY;
        }

        graphics.setColor(coreColor);
        graphics.drawLine(lastX, lastY, x2, y2);
        if (glow) {
            graphics.setColor(glowColor);
            graphics.drawLine(lastX - 1, lastY, x2 - 1, y2);
            graphics.drawLine(lastX + 1, lastY, x2 + 1, y2);
        }

    }

    private static void drawSelector() {
        // Only kinds 0..6 in flight get a marker.
        if (pieceInFlight && currentPiece.id >= 0 && currentPiece.id <= 6) {
            int screenX = (currentPiece.worldX - cameraX) * 33 >> 16;
            int screenY = (currentPiece.worldY - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16;
            if (parallaxEnabled) {
                // Under parallax, the camera's offset from parallaxBaseX is scaled by 200/256, so
                // a camera 256 units past the base counts as 200.
                drawSpriteAt(markerSprite, ((currentPiece.worldX - (((cameraX - parallaxBaseX) * 200 >> 8) + parallaxBaseX)) * 33 >> 16) + 8 - 1, screenY + 8 - 1, 33, 0);
                return;
            }

            drawSpriteAt(markerSprite, screenX + 5, screenY + 5, 3, 0);
        }

    }
}
