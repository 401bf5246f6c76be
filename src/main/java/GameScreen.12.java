import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static short[][] tileData;
    public static boolean started = false;
    public static byte[] resourceBuffer = new byte[577842];
    public static int[] hashTable = new int[991];
    public static int frameCount;
    public static int[] keyQueue;
    public static int elapsed = 0;
    public static int volume = 100;
    public static Object[] cachedObjects;
    public static int screenWidth;
    public static int screenHeight;
    public static int textColor;
    public static int pressedKey = -1;
    public static int releasedKey = -1;
    public static int menuIndex = 0;
    public static int menuOffset = 0;
    /**
     * screenHeight still holds its default 0 when this initializer runs, so this starts as 0.
     */
    public static int initialHeight = screenHeight;
    public static int currentTime;
    public static int busyTime;
    public static boolean soundOn;
    public static int scrollY;
    public static int lastKey;
    public static int keyRepeat;
    public static byte[] settings;
    public static byte language;
    public static DataInputStream resourceStream;
    public static String[] labels = new String[121];
    public static int[] digitBuffer = new int[20];
    public static boolean backspaceFlag;
    public static Graphics graphics;
    public static boolean vibrationOn = false;
    public static DataInputStream levelStream;
    public static boolean needsRepaint;
    public static GameApp currentScene;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int delayTime;
    public static int[] menuItems = new int[5];
    public static int[] menuValues = new int[5];
    public static int gameState;
    public static int pendingState;
    public static short[] spriteRects = new short[840];
    public static short[] fontWidths = new short[80];
    public static int particleCount;
    public static int effectCount;
    public static int bannerTime;
    public static int hudFlash;
    public static int shakeTime;
    public static int carCount;
    public static byte[] segmentFlags;
    public static int playerVelocity;
    public static int hudScore;
    public static int menuTimer;
    public static int bonusSpawnTime;
    public static int spriteCount;
    public static Sprite[] enemies;
    public static int[] columnHeads;
    public static int actionTimer;
    public static int insertOffsetX;
    public static int feedbackDirection;
    public static boolean pendingReset;
    public static int insertTargetId;
    public static int lastSpawnKind;
    public static int[] availableActions;
    public static int enemyCount;
    public static int pathBaseY;
    public static int playerX;
    public static int flagCount;
    public static int minPlayerX;
    public static int maxPlayerX;
    public static int startPlayerX;
    public static Bullet[] bulletPool;
    public static int spawnGroupSize;
    public static int spawnGroupLap;
    public static int feedbackStart;
    public static byte[] kindTable;
    public static int levelLength;
    public static short[] kindWeights;
    public static int difficulty;
    public static Sprite currentUnit;
    public static Sprite enemyUnit;
    public static boolean actionActive;
    public static int restartTime;
    public static int bannerY;
    public static int levelIndex2;
    public static int timerStart;
    public static int hudBarWidth;
    public static int backdropOffset;
    public static int tableSize;
    public static int shotCount;
    public static int hitCount;
    public static int missCount;
    public static int bonusCount;
    public static int totalGroups;
    public static int totalTime;
    public static int bestLevel;
    public static int score;
    public static int bossTimer;
    public static int worldNumber;
    public static int bossY;
    public static int bestChain;
    public static int bonusTotal;
    public static int largestGroup;
    public static int ammoSpent;
    public static int bossIntro;
    public static int bossOutro;
    public static int bonusRound;
    public static int currentTick;
    public static int bonusLevel;
    public static int bonusCount4;
    public static int cameraX2;
    public static int cameraMin;
    public static int cameraMax;
    public static int spawnDistance;
    public static boolean hasBonus;
    public static int highlightIndex;
    public static int pulseTime;
    public static int maxTilesY;
    public static int focusTarget;
    public static int buttonWidth2;
    public static int buttonHeight;
    public static int buttonSpacing;
    public static int[] pathPoints;
    public static int buttonYStart;
    public static int buttonPressed;
    public static int buttonHover;
    public static int buttonTimer;
    public static byte[] keyBuffer;
    public static int activeTowerSlot;
    public static int jumpCharge;
    public static boolean listDirty;
    public static int nextStatusTime;
    public static int gaugeValue;
    public static int blinkFlags;
    public static int gameTime;
    public static boolean isBlinking;
    public static boolean hardMode;
    public static short[] sinTable;
    public static short[] cosTable;
    public static boolean dead;
    public static boolean dropReady;
    public static boolean bossMusicOn;
    public static int clickCount;
    public static boolean bonusActive2;
    public static byte[] levelPresets;
    public static int[] bestTimes;
    public static short alertSprite;
    public static int lastInputX;
    public static int lastHeight;

    private static void drawSelector2()
    {
        int y = keyBuffer[330] * 33;
        int x = keyBuffer[331] * 33;
        // World x converted to pixels: multiply by 33, then shift right by 16.
        x += (-cameraX2 * 33) >> 16;
        y += (screenHeight - 16) - 363;
        // Sprite base 191, plus 8 when dropReady, plus 4 outside world 2. The switch adds a 0..3
        // frame offset.
        int i = 191 + (dropReady ? 8 : worldNumber != 2 ? 4 : 0);
        switch((int)keyBuffer[332])
        {
        case 0:
            x -= 4;
            y -= 4;
            break;

        case 1:
            i++;
            x -= 4;
            y -= 4;
            break;

        case 2:
            i += 2;
            y -= 4;
            x -= 4;
            break;

        default:
            i += 3;
            y -= 4;
            x -= 4;
            break;
        }
        if(!dead && !dropReady)
            drawSprite(217 + (1 - (worldNumber != 2 ? 0 : 1)), x, y, 20, 0);
        drawSprite(i, x, y, 20, 0);
        if(hasBonus)
            drawSprite((dropReady ? 210 : 203) + maxTilesY, x, y, 20, 0);
    }

    private static void updateEnemySpawns()
    {
        if(gameTime > nextStatusTime)
        {
            // blinkFlags counts 0..5, holding for 150 ms on even values and 700 ms on odd ones. It
            // then parks at -2, and the guard stops the cycle until a spawn resets it to 0.
            if(blinkFlags >= 0)
            {
                if(gameTime > gaugeValue)
                {
                    blinkFlags++;
                    if(blinkFlags == 6)
                        blinkFlags = -2;
                    gaugeValue = gameTime + ((blinkFlags & 1) != 1 ? 150 : 700);
                }
            }
            // The slot spawned most recently, wrapping from 0 to 2.
            int lastActiveSlot = activeTowerSlot != 0 ? activeTowerSlot - 1 : 2;
            int lastCarId = columnHeads[lastActiveSlot];
            boolean allEmpty = allChainsEmpty();
            // A new group spawns only while the level is unfinished, and either when every chain
            // is empty or when the previous slot's head is past spawnDistance and the current slot
            // is empty.
            if(currentTick < levelLength && (allEmpty || lastCarId >= 0 && enemies[lastCarId].distance > spawnDistance && columnHeads[activeTowerSlot] < 0))
            {
                int index = planPathGroup(spawnGroupSize, spawnGroupLap);
                int excess = 0;
                // Group length plus one eighth. For 3 units: 101280 + 12660 = 113940.
                int move = (spawnGroupSize * 33760) + ((spawnGroupSize * 33760) >> 3);
                // excess is how far the path start lies beyond its bound, less the group length.
                // Only a positive excess pulls the chain back.
                if(pathPoints[0] <= 0)
                {
                    if(allEmpty)
                        excess = cameraX2 - pathPoints[0];
                    else
                        excess = -pathPoints[0];
                    excess -= move;
                } else
                if(pathPoints[0] >= 983040)
                {
                    if(allEmpty)
                        excess = pathPoints[0] - (cameraX2 + screenWidth * 1985);
                    else
                        excess = pathPoints[0] - 983040;
                    excess -= move;
                } else
                if(pathPoints[1] <= 0)
                {
                    if(allEmpty)
                        excess = 720896 - (screenHeight - 16 << 16) / 33 - pathPoints[1];
                    else
                        excess = -pathPoints[1];
                    excess -= move;
                }
                if(excess > 0)
                    relaxChain(index, excess);
                blinkFlags = 0;
                gaugeValue = gameTime + 150;
            }
        }
    }

    private static int findEnemyAt(int enemyId)
    {
        return findPredecessor(enemyId, -1);
    }

    private static int findLeadingEnemySlot()
    {
        // Returns -1 when every chain is empty. On equal distance the lower slot is kept.
        int bestSlot = -1;
        int maxDistance = -1;
        for(int slot = 0; slot < 3; slot++)
        {
            int carId;
            if((carId = columnHeads[slot]) >= 0 && enemies[carId].distance > maxDistance)
            {
                maxDistance = enemies[carId].distance;
                bestSlot = slot;
            }
        }

        return bestSlot;
    }

    private static int planPathGroup(int successors, int type)
    {
        spawnUnit(activeTowerSlot, 0, 7, false, false);
        // Position 0 is always a kind-7 head. The loop stops early if spawnUnit returns -1, but
        // the head is still placed below.
        for(int i = 1; i < successors; i++)
        {
            int kind = pickRandomKind();
            int entityId;
            if((entityId = spawnUnit(activeTowerSlot, i, kind, false, false)) == -1)
                break;
            enemies[entityId].worldX = pathPoints[0];
            enemies[entityId].worldY = pathPoints[1];
            enemies[entityId].lap = type;
            lastSpawnKind = kind;
        }

        int headId = columnHeads[activeTowerSlot];
        enemies[headId].worldX = pathPoints[0];
        enemies[headId].worldY = pathPoints[1];
        enemies[headId].lap = type;
        int resultSlot = activeTowerSlot;
        // Spawn slots rotate through 0, 1 and 2.
        if(++activeTowerSlot >= 3)
            activeTowerSlot = 0;

        playSound(23, 128, 1);
        return resultSlot;
    }

    private static void queueFirstWave()
    {
        focusTarget = activeTowerSlot;
        spawnUnit(activeTowerSlot, 0, 7, false, false);
        // Ten followers of kind 11 follow the head. Positions 7..10 use the next sprite id.
        for(int i = 1; i < 11; i++)
        {
            int entityId = spawnUnit(activeTowerSlot, i, 11, false, false);
            if(i >= 7)
                enemies[entityId].spriteId++;
        }

        int headId = columnHeads[activeTowerSlot];
        enemies[headId].distance = buttonYStart;
        // pathPoints holds x,y pairs, so point n starts at index n << 1.
        enemies[headId].worldX = pathPoints[buttonPressed - 1 << 1];
        enemies[headId].worldY = pathPoints[(buttonPressed - 1 << 1) + 1];
        enemies[headId].trackIndex = buttonPressed - 2;
        enemies[headId].lap = -500;
        if(++activeTowerSlot >= 3)
            activeTowerSlot = 0;
        playSound(25, 140, 1);
    }

    private static int fireTower(int maxY)
    {
        if(!actionActive)
            return 0;
        int minY = currentUnit.worldY - 16880;
        int x = currentUnit.id != 9 ? currentUnit.worldX : playerX;
        int maxYFound = 0;
        int maxDistance = currentUnit.id != 9 ? 29540 : 33760;
        int kind = -1;
        int bestEntityId = -1;
        int bestSlot = -1;
        int slot = 0;
        int ya[] = columnHeads;
        Sprite xa[] = enemies;
        while(slot < 3) 
        {
            int entityId = ya[slot];
            int position = 0;
            for(int nextId; entityId >= 0; entityId = nextId)
            {
                nextId = xa[entityId].nextIndex;
                int distance;
                if((distance = x - xa[entityId].worldX) < 0)
                    distance = -distance;
                // Unit 9 ignores the vertical window and clears every non-7 unit within range.
                if(maxY >= xa[entityId].worldY && minY <= xa[entityId].worldY + 33760 || currentUnit.id == 9)
                    if(distance < maxDistance && xa[entityId].state != 6 && isPathClear(entityId, x))
                        if(currentUnit.id == 9)
                        {
                            if(xa[entityId].id != 7)
                            {
                                removeFromChain(slot, position);
                                spawnParticles(xa[entityId].worldX, xa[entityId].worldY, 5, 0, 0);
                                spawnParticles(xa[entityId].worldX, xa[entityId].worldY, 10, xa[entityId].id, 0);
                                // Removing from the chain shifts the later units down, so position
                                // is stepped back to stay aligned.
                                position--;
                                if(position == 0)
                                    break;
                            }
                        } else
                        if((currentUnit.id != 12 || xa[entityId].id != 7) && xa[entityId].worldY > maxYFound)
                        {
                            maxYFound = xa[entityId].worldY;
                            kind = position;
                            bestEntityId = entityId;
                            bestSlot = slot;
                        }
                position++;
            }

            slot++;
        }
        // kind holds the target's chain position. It stays -1 when nothing qualified, including
        // for unit 9.
        if(kind < 0)
            return 0;
        Sprite target = xa[bestEntityId];
        int trackIndex = target.trackIndex;
        if(currentUnit.id == 12)
        {
            // Unit 12 removes the target unless it is the chain head, but it always counts as a
            // shot.
            if(kind > 0)
            {
                removeFromChain(bestSlot, kind);
                spawnParticles(target.worldX, target.worldY, 8, target.id, 0);
                score += 10;
                bonusTotal += 10;
            }
            playSound(13, 128, 1);
            return 1;
        }
        int dx = pathPoints[target.trackIndex + 1 << 1] - pathPoints[target.trackIndex << 1];
        int dy = pathPoints[(target.trackIndex + 1 << 1) + 1] - pathPoints[(target.trackIndex << 1) + 1];
        int ux = dx <= 0 ? dx >= 0 ? 0 : -1 : 1;
        int uy = dy <= 0 ? dy >= 0 ? 0 : -1 : 1;
        boolean forward = false;
        if(currentUnit.id == 8)
        {
            splashDamage(x, target.worldY, -1);
            return 1;
        }
        // Units 13..19 recolor units within the splash to kinds 0..6. Unit 8 passes -1, which
        // removes them.
        if(currentUnit.id >= 13 && currentUnit.id <= 19)
        {
            splashDamage(x, target.worldY, currentUnit.id - 13);
            return 1;
        }
        // Chain position 0 is the head, so an insert there always goes forward.
        if(kind == 0)
        {
            forward = true;
        } else
        {
            // An upward segment steeper than 16 always inserts backward. If the next segment is a
            // hazard, the shot is refused without consuming the action.
            if(uy == -1 && dy < -16)
            {
                forward = false;
                if(isInHazard(trackIndex + 1))
                    return 0;
            } else
            if(uy != 0 && absInt(dy) >= absInt(dx))
            {
                forward = uy == 1;
            } else
            if(x == target.worldX)
            {
                // Directly above the target, the side is chosen at random.
                forward = (nextNoise() & 1) == 0;
            } else
            if(x > target.worldX)
                forward = ux == 1;
            else
                forward = ux != 1;
            // A blocked next segment overrides every rule above.
            if(isOnBlockedSegment(trackIndex + 1))
                forward = false;
        }
        boolean reverse = false;
        if(x < target.worldX)
            reverse = true;
        int newId;
        if((newId = spawnUnit(bestSlot, kind, currentUnit.id, forward, reverse)) >= 0)
        {
            int baseX = target.worldX;
            int baseY = target.worldY;
            int halfX = (x - baseX) >> 4;
            // 4452100 is 2110 squared, so this is a circle of radius 2110 in units of 1/16.
            // Callers only reach here with |x - baseX| under 33760, so halfX stays below 2110 and
            // the root's argument stays positive. For x - baseX = 16880: halfX = 1055, argument
            // 4452100 - 1113025 = 3339075.
            int offset = sqrtApprox(4452100 - halfX * halfX);
            xa[newId].worldX = x;
            xa[newId].worldY = baseY + offset;
            xa[newId].state = 1;
            xa[newId].distance = pathBaseY - enemies[newId].worldY;
            xa[newId].prevDistance = 0;
            actionTimer = gameTime;
            insertOffsetX = x - baseX;
            feedbackDirection = offset;
            pendingReset = forward;
            insertTargetId = bestEntityId;
            // Clearing actionActive blocks further shots until it is set again.
            actionActive = false;
        }
        playSound(15, 128, 1);
        return 1;
    }

    private static void splashDamage(int splashX, int splashY, int kind)
    {
        int maxDistanceSq = 147456;
        int removed = 0;
        for(int slot = 0; slot < 3; slot++)
        {
            int position = 0;
            int nextId;
            for(int entityId = columnHeads[slot]; entityId >= 0; entityId = nextId)
            {
                nextId = enemies[entityId].nextIndex;
                if(enemies[entityId].id != 7 && !isCarInHazard(entityId))
                {
                    int distanceX = absInt(enemies[entityId].worldX - splashX);
                    int distanceY = absInt(enemies[entityId].worldY - splashY);
                    // Cheap box test before the squared-distance test, and it guarantees the
                    // shifted values are at most 384.
                    if(distanceX < 98304 && distanceY < 98304)
                    {
                        // Shifting by 8 keeps the squares inside int range: 98304 squared would
                        // overflow, but 384 squared is 147456, which is maxDistanceSq. The
                        // circle's radius therefore equals the half-width of the box test above.
                        distanceX >>= 8;
                        distanceY >>= 8;
                        if(distanceX * distanceX + distanceY * distanceY < maxDistanceSq)
                        {
                            // Only kinds 0..6 are recolored. The old kind's availableActions count
                            // is decremented before the kind changes.
                            if(kind >= 0 && enemies[entityId].id <= 6)
                            {
                                availableActions[enemies[entityId].id]--;
                                setKind(entityId, kind);
                            } else
                            {
                                removeFromChain(slot, position);
                                position--;
                                removed++;
                                spawnParticles(enemies[entityId].worldX, enemies[entityId].worldY, 8, enemies[entityId].id, 0);
                            }
                        }
                    }
                }
                position++;
            }
        }

        // A recolor awards no score and plays no removal sound.
        if(kind >= 0)
        {
            spawnParticles(splashX, splashY, 7, kind, 0);
            return;
        }
        spawnEffect(splashX, splashY, 100 * removed, 600);
        score += 100 * removed;
        bonusTotal += 100 * removed;
        playSound(13, 128, 1);
        spawnParticles(splashX, splashY, 15, 0, 0);
    }

    private static void updateEnemyCooldowns()
    {
        for(int slot = 0; slot < 3; slot++)
        {
            int entityId;
            for(entityId = columnHeads[slot]; entityId >= 0; entityId = enemies[entityId].nextIndex)
                if(enemies[entityId].state == 3)
                {
                    // A unit in state 3 waits 300 ms after the last insertion before merging.
                    // State 7 merges at once.
                    if(gameTime - actionTimer >= 300)
                    {
                        enemies[entityId].state = 0;
                        tryMerge(slot, entityId, true);
                    }
                } else
                if(enemies[entityId].state == 7)
                {
                    enemies[entityId].state = 0;
                    tryMerge(slot, entityId, false);
                }

        }

    }

    private static void launchUnitWave(int slot, int startPosition, int count, boolean predictive, int spawnX, int spawnY)
    {
        int multiplier = 0;
        int spawnSrcX = spawnX;
        int spawnSrcY = spawnY;
        int carId = columnHeads[slot];
        if(count > largestGroup)
            largestGroup = count;
        if(predictive)
            bonusCount4++;
        else
            bonusLevel++;
        if(bonusCount4 > bestChain)
            bestChain = bonusCount4;
        int startId = carId;
        // Walks startPosition links from the head, so startPosition must lie within the chain.
        for(int i = 0; i < startPosition; i++)
            startId = enemies[startId].nextIndex;
        for(int i = 0; i < count; i++)
        {
            if(enemies[startId].id <= 6 && !isCarInHazard(startId))
                spawnParticles(enemies[startId].worldX, enemies[startId].worldY, 2, enemies[startId].id, i);
            startId = enemies[startId].nextIndex;
        }

        // Each removal shifts the next unit into startPosition, so the same position is removed
        // count times.
        for(int i = 0; i < count; i++)
            removeFromChain(slot, startPosition);

        int reward = computeKillReward(count, predictive);
        score += reward;
        bonusTotal += reward;
        spawnEffect(spawnX, spawnY, reward, 600);
        if(bonusLevel > 1 && bonusLevel % 3 == 0)
            spawnSparks(spawnSrcX, spawnSrcY);
        else
        if(bonusCount4 % 3 == 0)
            spawnSparks(spawnSrcX, spawnSrcY);
        if(count >= 3)
        {
            if(count >= 7)
                multiplier = 1000;
            else
            if(count == 6)
                multiplier = 750;
            else
            if(count == 5)
                multiplier = 500;
            else
            if(count == 4)
                multiplier = 250;
        }
        if(count >= 4)
            if(randomNonNegative() % 1000 <= multiplier)
                queueEffect(spawnSrcX, spawnSrcY);
        playSound(12, 128, 1);
    }

    private static int computeKillReward(int count, boolean predictive)
    {
        int timeBonus = 0;
        int baseReward = 100;
        int perUnitExtra = 100;
        int reward = bonusLevel;
        int basePoints = baseReward * count;
        if(predictive)
        {
            if(bonusCount4 > 2)
                timeBonus = perUnitExtra * (bonusCount4 - 2);
            basePoints += timeBonus;
        }
        // bonusLevel and bonusCount4 were already incremented for this wave by launchUnitWave.
        // Example: count 4, predictive, bonusCount4 4, bonusLevel 2 gives (400 + 200) * 2 = 1200.
        basePoints *= reward;
        return basePoints;
    }

    private static void setupLevel2()
    {
        // levelIndex2 is 1-based. For example, 23 gives world 3 and stage 3, and entry 22 of the
        // per-level tables.
        worldNumber = (levelIndex2 + 9) / 10;
        bossTimer = 1 + ((levelIndex2 - 1) % 10);
        if(hardMode)
        {
            score = 0;
            bonusTotal = 0;
            bestLevel = bestTimes[(worldNumber - 1) * 10 + bossTimer - 1];
        }
        boolean isBossLevel = false;
        // Stages 5 and 10 of each world are boss stages, except stage 10 of world 3.
        if(bossTimer % 5 == 0 && (bossTimer != 10 || worldNumber != 3))
            isBossLevel = true;
        dropReady = isBossLevel;
        if(worldNumber == 1 && !dropReady)
            dead = true;
        else
            dead = false;
        settings[3] = levelPresets[(worldNumber - 1) * 10 + bossTimer - 1];
        saveOptions();
        resetCars();
        freeBuffers();
        resetUnits();
        if(worldNumber != bossY)
            updateDifficulty();
        if(dropReady && !bossMusicOn)
        {
            if(bossY == 3)
                playTrack(8);
            if(bossY == 2)
                playTrack(6);
            if(bossY == 1)
                playTrack(7);
            playBossTrack(5);
            bossMusicOn = true;
        } else
        if(!dropReady && bossMusicOn)
        {
            playTrack(5);
            bossMusicOn = false;
            bossY = -1;
            updateDifficulty();
        }
        // A stage that fails to load goes to state 20 instead of starting the level.
        if(!loadStage())
        {
            setState(20);
            return;
        } else
        {
            buildSpriteTables();
            lastInputX = 0;
            lastHeight = 0;
            resetLevel();
            return;
        }
    }

    private static void resetLevel()
    {
        bonusTotal = 0;
        bestChain = 0;
        largestGroup = 0;
        ammoSpent = 0;
        bossIntro = 0;
        bossOutro = 0;
        clearFlags();
        resetCars();
        resetParticles();
        playerX = startPlayerX;
        // Centers the camera on the player. Half the screen width is converted with << 16 then /
        // 33. The clamp to cameraMax runs last, so it wins if the bounds cross.
        cameraX2 = playerX - ((screenWidth >> 1 << 16) / 33);
        if(cameraX2 < cameraMin)
            cameraX2 = cameraMin;
        if(cameraX2 > cameraMax)
            cameraX2 = cameraMax;
        activeTowerSlot = 0;
        for(int i = 0; i < 24; i++)
            bulletPool[i].active = false;

        // Kinds 0..6 start unavailable and 8..19 available. Kind 7 is cleared after the loop sets
        // it.
        int i;
        for(i = 0; i <= 6; i++)
            availableActions[i] = 0;

        for(; i < 20; i++)
            availableActions[i] = 1;

        availableActions[7] = 0;
        enemyUnit.id = -1;
        resetToMenu();
        buttonHover = 0;
        buttonTimer = 0;
        currentTick = 0;
        bonusLevel = 1;
        bonusCount4 = 0;
        jumpCharge = 0;
        hasBonus = false;
        highlightIndex = 0;
        listDirty = false;
        blinkFlags = -2;
        isBlinking = false;
        markFeedbackStart();
        startDelay(4000);
        nextStatusTime = gameTime + 1000;
        setState(1);

    }

    private static void advancePulse(boolean predictive)
    {
        if(!predictive)
            return;
        if(gameTime <= pulseTime)
            return;
        // Cycles maxTilesY through 0..6, at most one step per 100 ms, and only for predictive
        // waves.
        pulseTime = gameTime + 100;
        maxTilesY++;
        if(maxTilesY == 7)
            maxTilesY = 0;
    }

    // Height on a parabola through (x0, v0) and (x0 + t, v0) that rises by g at its middle.
    private static int predictLanding(int x0, int v0, int t, int g, int x1)
    {
        // The shift applies after the subtraction: (2 * (x1 - x0) - t) >> 12.
        int dx = 2 * (x1 - x0) - t >> 12;
        int ux;
        if((ux = (t >> 12) * (t >> 12)) == 0)
            ux = 1;
        // t is at least 4096 in practice, but ux is forced to 1 so a shorter span cannot divide by
        // zero. At x1 = x0 the result is v0, and at x1 = x0 + t/2 it is v0 - g.
        return v0 - g + dx * dx * g / ux;
    }

    private static void drawGame()
    {
        // 0 is normal play. Any other value is a phase of the scripted sequence driven by
        // updateIntro.
        if(buttonWidth2 == 0)
        {
            drawBackdrop();
            drawSpriteLayer((-cameraX2 * 33) >> 16, 0);
            drawSpriteLayer((-cameraX2 * 33) >> 16, 1);
            drawSelector2();
            drawBanner();
            drawHudBar();
            return;
        }
        drawBackground(false, false, false);
        graphics.setColor(0xffffff);
        textColor = 0;
        if(buttonWidth2 == 2 || (buttonWidth2 >= 5 && buttonWidth2 <= 7) || buttonWidth2 >= 10)
            drawLines(512, 33, 33, 0);
        if(buttonWidth2 == 2)
            drawSoftKeys(49, -1);
        if(buttonWidth2 >= 13)
            drawSoftKeys(7, -1);
        if(buttonWidth2 > 2 && buttonWidth2 <= 10)
        {
            drawHud();
            drawParticles();
            drawSprites();
            drawEffects();
        }
        if(buttonWidth2 == 8)
        {
            int l = bonusRound + 1;
            // Seconds left in phase 8. Example: bonusRound 0 and 3500 ms elapsed show 10 - 3 = 7.
            l = l * 10 - (busyTime - buttonHeight) / 1000;
            int i1 = measureNumber(l, 0, -1);
            drawTextAt((screenWidth >> 1) - (i1 >> 1), 2, l);
        }
    }

    private static void handleKey(int keyCode)
    {
        boolean fire = matchesKeyCode(keyCode, 262152);
        if(buttonWidth2 == 2 && fire)
        {
            buttonWidth2++;
            buttonHeight = busyTime;
            return;
        }
        // From phase 13, fire restarts and submits the score.
        if(buttonWidth2 >= 13 && fire)
        {
            requestRestart();
            checkHighScore(score);
            return;
        }
        if(matchesKeyCode(keyCode, 43))
            exitLevel();
    }

    private static void updateIntro()
    {
        // Phases 0 and 1 each wait 400 ms after clickCount. Phase 2 waits for the fire key in
        // handleKey.
        if(buttonWidth2 < 2)
        {
            if(currentTime > clickCount + 400)
            {
                buttonWidth2++;
                buttonHeight = busyTime;
                if(buttonWidth2 == 1)
                {
                    bonusActive2 = true;
                    resetTimer();
                    cameraMin = 0;
                    cameraMax = 0;
                    cameraX2 = 0;
                    minPlayerX = 0;
                    // 1985 is close to 65536 / 33, so this is the screen width in world units. The
                    // player starts centered.
                    maxPlayerX = cameraX2 + screenWidth * 1985;
                    playerX = maxPlayerX >> 1;
                    bonusTotal = 0;
                    breakLines(-1, 512, labels[105], screenWidth - 66, screenHeight - 16 - 66, true, false);
                    playSound(30, 300, 0);
                }
            }
            return;
        }
        if(buttonWidth2 != 2)
        {
            if(buttonWidth2 >= 3 && buttonWidth2 <= 6)
            {
                if(busyTime - buttonHeight > 1000)
                {
                    buttonWidth2++;
                    buttonHeight = busyTime;
                    String stringId = null;
                    // Phases 5, 6 and 7 show labels 115..117 cumulatively. Phase 4 shows nothing
                    // new.
                    if(buttonWidth2 >= 5)
                        stringId = labels[115];
                    if(buttonWidth2 >= 6)
                        stringId = new StringBuffer().append(stringId).append(labels[116]).toString();
                    if(buttonWidth2 >= 7)
                        stringId = new StringBuffer().append(stringId).append(labels[117]).toString();
                    if(stringId != null)
                        breakLines(8, 512, stringId, screenWidth - 66, screenHeight - 16 - 66, true, false);
                }
                return;
            }
            if(buttonWidth2 == 7)
            {
                if(busyTime - buttonHeight > 2000)
                {
                    buttonWidth2++;
                    buttonHeight = busyTime;
                    buttonSpacing = busyTime;
                }
                return;
            }
            if(buttonWidth2 == 8)
            {
                updateParticles3();
                updatePlayerPhysics();
                moveEffects();
                updateParticles();
                // Catches up on every sound due since the last frame, spacing them 50..249 ms
                // apart.
                for(; busyTime >= buttonSpacing; buttonSpacing += 50 + randomNonNegative() % 200)
                    queueSound(0, 0);

                // Phase 8 lasts (1 + bonusRound) * 10 s plus 1 s. Bullets still in flight are then
                // burst into particles.
                if(busyTime - buttonHeight >= (1 + bonusRound) * 10000 + 1000)
                {
                    for(int i = 0; i < 24; i++)
                        if(bulletPool[i].active)
                        {
                            bulletPool[i].active = false;
                            spawnParticles(bulletPool[i].x, bulletPool[i].y, 2, randomNonNegative() % 7, 0);
                        }
                    buttonWidth2++;
                    buttonHeight = busyTime;
                }
                return;
            }
            if(buttonWidth2 >= 9 && buttonWidth2 <= 12)
            {
                updatePlayerPhysics();
                moveEffects();
                updateParticles();
                if(busyTime - buttonHeight > 1000)
                {
                    buttonWidth2++;
                    buttonHeight = busyTime;
                    String stringId = null;
                    if(buttonWidth2 >= 10)
                        stringId = labels[118];
                    if(buttonWidth2 >= 11)
                        stringId = new StringBuffer().append(stringId).append(labels[119]).toString();
                    if(buttonWidth2 >= 12)
                        stringId = new StringBuffer().append(stringId).append(labels[120]).toString();
                    if(stringId != null)
                        breakLines(9, 512, stringId, screenWidth - 66, screenHeight - 16 - 66, true, false);
                }
            }
        }
    }

    public GameScreen()
    {
        // In GameCanvas, false keeps the normal key event callbacks.
        super(false);
    }

    public GameScreen(GameApp app)
    {
        super(false);
        currentScene = app;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }

}
