import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas. This part moves the units along the track, keeps their draw
 * order, renders them with their direction arrows, and shows the floating
 * number popups.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /** A unit walking along the track. */
    public static final class Car {
        public int type;
        public int spriteId;
        public int state;
        public int segment;
        public int x;
        public int y;
        public int screenX;
        public int screenY;
        public int next;
        public int distance;
        public int distanceMark;
        public int startTime;
        public int timer;
        public boolean active;
        public boolean skippable;
        public boolean visible;
    }

    public static short[][] shortTables;
    public static int[] pathHighlights = new int[991];
    public static int[] intTable;
    public static int nGameTime = 0;
    public static int screenW;
    public static int screenH;
    public static int gameLoopDelay;
    public static boolean paused;
    public static byte deathHoldTimer;
    public static DataInputStream dataInput;
    public static String[] trackNames = new String[121];
    public static int[] savedValues = new int[20];
    public static boolean[] flags = new boolean[110];
    public static boolean saveSlotsDirty;
    public static boolean optionFlag;
    public static DataInputStream secondInput;
    public static int[] slotValues = new int[5];
    public static int[] slotLimits = new int[5];
    public static String titleText;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static int menuScroll;
    public static int menuLeft;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuTimer;
    public static byte[] levelData;
    public static byte[] tileData;
    public static int frameIndex;
    // popups: x, y, value, expiry time per slot
    public static int[] coords;
    public static int bonusTimer3;
    public static int nCount;
    public static Car[] nCar;
    public static int[] enemyTrackIdx;
    public static int selectedCar;
    public static int forcedAngle;
    public static int pickedCar;
    public static int[] spawnCounts;
    public static int[] spawnTimers;
    public static int[] rangeTable;
    public static int[] slopeTable;
    public static byte[] drawOrder;
    public static int resetTime;
    public static int maxV;
    public static int minibossHeroDetected;
    public static int minibossHp;
    public static int aicon;
    public static int minibossActive;
    public static int tileW;
    public static int leftObstacle;
    public static int bonusCount3;
    public static int levelScheme;
    public static int totalAcc;
    public static int cameraX2;
    public static int levelProgressFrames;
    public static int[] trail;
    public static int lane;
    public static byte[] tesselation;
    public static int miniscreenHudRunning;
    public static short statusValue;

    /**
     * Stores a floating number in the next of 16 ring slots (4 ints each in coords), overwriting
     * the oldest, and returns the slot index. It lives until miniscreenHudRunning reaches its
     * current value plus idx. Numbers <= 0 are not shown and give -1.
     */
    private static int spawnEffect(int worldX, int bulletCount3, int number, int idx) {
        if (number > 0) {
            int n = bonusTimer3 << 2;
            int halfWidth = measureNumber(number, 0, 0) >> 1;
            // World to screen is *33 >> 16; 1985 is about 65536/33, the reverse step, used below
            // to turn pixel limits back into world units.
            int screenX = (worldX - cameraX2) * 33 >> 16;
            int screenY = (bulletCount3 - (720896 - (screenH - 16 << 16) / 33)) * 33 >> 16;
            // Clamp so the centred number keeps 2 pixels from either side and its y stays at least
            // 28 pixels down.
            if (screenX < halfWidth + 2) {
                worldX = cameraX2 + (halfWidth + 2) * 1985;
            } else if (screenX > screenW - halfWidth - 2) {
                worldX = cameraX2 + (screenW - halfWidth - 2) * 1985;
            }
            if (screenY < 28) {
                bulletCount3 = 720896 - (screenH - 16 << 16) / 33 + 28 * 1985;
            }
            coords[n] = worldX;
            coords[n + 1] = bulletCount3;
            coords[n + 3] = miniscreenHudRunning + idx;
            coords[n + 2] = number;
            if (++bonusTimer3 == 16) {
                bonusTimer3 = 0;
            }
            return n >> 2;
        }
        return -1;
    }

    /**
     * Each live popup rises 750 world units per call, about 0.38 pixels at the *33>>16 scale.
     */
    private static void moveEffects() {
        for (int i = 0; i < 64; i += 4) {
            if (miniscreenHudRunning < coords[i + 3]) {
                coords[i + 1] -= 750;
            }
        }
    }

    private static void drawEffects() {
        for (int i = 0; i < 64; i += 4) {
            if (miniscreenHudRunning < coords[i + 3]) {
                int screenX = (coords[i] - cameraX2) * 33 >> 16;
                int screenY = (coords[i + 1] - (720896 - (screenH - 16 << 16) / 33)) * 33 >> 16;
                drawNumber(coords[i + 2], screenX, screenY, 33, 0, -1);
            }
        }
    }

    /**
     * anchor uses the Graphics HCENTER/LEFT/TOP/VCENTER/BOTTOM bits. x is first moved to the
     * number's right edge, then each digit is drawn right-aligned, keeping anchor's vertical part
     * (10, 24 or 40 = RIGHT with VCENTER, TOP or BOTTOM). Zero still draws one digit; xAdjust is
     * added after every digit width.
     */
    private static void drawNumber(int number, int x, int y, int anchor, int startZero, int xAdjust) {
        int n = measureNumber(number, startZero, xAdjust);
        switch (anchor) {
            case 1:
            case 3:
            case 17:
            case 33:
                x += n >> 1;
                break;
            case 4:
            case 6:
            case 20:
            case 36:
                x += n;
                break;
            default:
                break;
        }
        int charHeight = 0;
        switch (anchor) {
            case 2:
            case 3:
            case 6:
            case 10:
                charHeight = 10;
                break;
            case 16:
            case 17:
            case 20:
            case 24:
                charHeight = 24;
                break;
            default:
                charHeight = 40;
                break;
        }
        // digits are drawn right to left
        do {
            int mod = number % 10;
            number /= 10;
            drawSprite(startZero + mod, x, y, charHeight, 0);
            x -= digitWidth(startZero + mod) + xAdjust;
        } while (number > 0);
    }

    /**
     * Sum of digit widths plus xSpacing per digit; must match drawNumber's advance so centring
     * lines up.
     */
    private static int measureNumber(int number, int startZero, int xSpacing) {
        int n = 0;
        do {
            n += digitWidth(startZero + number % 10) + xSpacing;
        } while ((number /= 10) > 0);
        return n;
    }

    /**
     * drawOrder is a byte array, so the pool must stay under 128 cars. List heads start empty
     * (-1).
     */
    private static void initCars() {
        nCount = 0;
        nCar = new Car[120];
        for (int i = 0; i < 120; i++) {
            nCar[i] = new Car();
            nCar[i].active = false;
        }
        spawnCounts = new int[20];
        spawnTimers = new int[20];
        for (int i = 0; i < 20; i++) {
            spawnCounts[i] = 0;
            spawnTimers[i] = 0;
        }
        enemyTrackIdx = new int[3];
        for (int i = 0; i < 3; i++) {
            enemyTrackIdx[i] = -1;
        }
        drawOrder = new byte[120];
        for (int i = 0; i < 120; i++) {
            drawOrder[i] = (byte) i;
        }
        pickedCar = -1;
        selectedCar = -1;
        rangeTable = new int[8];
        rangeTable[0] = 16880;
        rangeTable[1] = 23210;
        rangeTable[2] = 25320;
        rangeTable[3] = 28485;
        rangeTable[4] = 30331;
        rangeTable[5] = 31650;
        rangeTable[6] = 32441;
        rangeTable[7] = 33232;
        // slope thresholds for 15-degree steps, 15-bit fixed point
        slopeTable = new int[7];
        slopeTable[0] = 374539;
        slopeTable[1] = 90029;
        slopeTable[2] = 46796;
        slopeTable[3] = 27495;
        slopeTable[4] = 15279;
        slopeTable[5] = 5777;
        slopeTable[6] = 0;
    }

    /**
     * Returns the direction of (startX, startY) snapped to 15-degree steps, from +x toward +y:
     * (1,0) gives 0, (0,5) gives 90, (-1,0) gives 180, (0,-5) gives 270. A slightly negative y
     * with |startY<<15| < |startX| gives 360 rather than 0.
     */
    private static int computeAngle(int startX, int startY) {
        if (startX != 0) {
            int j = absInt((startY << 15) / startX);
            int i = 90;
            int angle = 0;
            // j is |dy/dx| in 1<<15 units; each threshold it falls below takes 15 degrees off 90,
            // so a flat slope reaches 0 after six steps. slopeTable[6] is never read here.
            while (angle < 6 && j < slopeTable[angle]) {
                angle++;
                i -= 15;
            }
            // Fold the first-quadrant angle into the quadrant given by the signs.
            if (startX < 0) {
                if (startY < 0) {
                    i = 180 + i;
                } else {
                    i = 180 - i;
                }
            } else if (startY < 0) {
                i = 360 - i;
            }
            return i;
        }
        if (startY >= 0) {
            return 90;
        }
        return 270;
    }

    /**
     * Frees every car and empties all three lists; drawOrder and spawn counters keep their values.
     */
    private static void resetCars() {
        for (int i = 0; i < 3; i++) {
            enemyTrackIdx[i] = -1;
        }
        for (int i = 0; i < 120; i++) {
            nCar[i].x = 0;
            nCar[i].y = 0;
            nCar[i].startTime = 0;
            nCar[i].active = false;
            nCar[i].next = -1;
            nCar[i].state = 0;
            nCar[i].distance = 0;
            nCar[i].segment = 0;
            nCar[i].spriteId = -1;
            nCar[i].timer = 0;
        }
        selectedCar = -1;
    }

    /**
     * State 6 marks a finished car, freed here. In scheme 4 a finished type-7 car clears every
     * car; in scheme 2 the level ends once totalAcc reaches maxV and atChainTail() holds, keeping
     * that car's distance in levelProgressFrames.
     */
    private static void updateFinished() {
        Car[] _nCar = nCar;
        for (int i = 0; i < 120; i++) {
            if (_nCar[i].state == 6) {
                _nCar[i].active = false;
                _nCar[i].next = -1;
                _nCar[i].state = 0;
                _nCar[i].skippable = false;
                _nCar[i].segment = 0;
                if (levelScheme == 4) {
                    if (_nCar[i].type == 7) {
                        resetCars();
                    }
                } else if (levelScheme == 2 && totalAcc >= maxV && atChainTail()) {
                    resetToMenu();
                    levelProgressFrames = nCar[i].distance;
                    scheduleMessage(4, 2000);
                }
            }
        }
    }

    /**
     * Walks list startedList from its head. i starts at the head and moves to the car after each
     * skippable car passed, so for a found pos the result is the head or the car right after the
     * nearest skippable car before pos. With pos -1 the whole list is walked and that last value
     * returned (-1 for an empty list); a pos not on the list gives -1.
     */
    private static int findPredecessor(int startedList, int pos) {
        int i;
        for (int j = i = enemyTrackIdx[startedList]; j >= 0; j = nCar[j].next) {
            if (j == pos) {
                return i;
            }
            if (nCar[j].skippable && nCar[j].next >= 0) {
                i = nCar[j].next;
            }
        }
        if (pos == -1) {
            return i;
        }
        return -1;
    }

    /**
     * Moves car iCar a signed distance i3 along the trail from (i1, i2), where i is the index of
     * the trail point it heads for. Each point reached moves i on (back for negative i3) and
     * restarts from that point with the leftover distance. Returns the new target index, or -1
     * once past the last point.
     */
    private static int moveAlongTrack(int iCar, int i, int i1, int i2, int i3) {
        if (i3 == 0) {
            return i;
        }
        if (i < 0) {
            return i;
        }
        Car[] _nCar = nCar;
        int j1 = i3 >= 0 ? i3 : -i3;
        // trail holds interleaved x, y pairs, so point p is at 2p and 2p+1.
        int k1 = trail[i << 1];
        int l1 = trail[(i << 1) + 1];
        int trackLength = trail.length >> 1;
        do {
            j1 = nCarSteer(iCar, i1, i2, k1, l1, j1);
            if (_nCar[iCar].x == k1 && _nCar[iCar].y == l1) {
                i += i3 > 0 ? 1 : -1;
                if (i < 0) {
                    break;
                }
                if (i >= trackLength) {
                    return -1;
                }
                k1 = trail[i << 1];
                l1 = trail[(i << 1) + 1];
                i1 = _nCar[iCar].x;
                i2 = _nCar[iCar].y;
            }
        } while (j1 != 0);
        // Moving forward the car is on segment i-1, which ends at target i; moving backward it is
        // on segment i.
        _nCar[iCar].segment = i3 > 0 ? i - 1 : i;
        // Stepping back past the first point parks the car at trail point 0 and restarts its clock
        // from resetTime.
        if (_nCar[iCar].segment < 0) {
            _nCar[iCar].segment = 0;
            _nCar[iCar].x = trail[0];
            _nCar[iCar].y = trail[1];
            _nCar[iCar].startTime = resetTime;
        }
        return i;
    }

    /**
     * Moves car iCar from start toward end by steerPower and returns the distance left once end is
     * reached, or 0 if the step stops short. Axis-aligned moves use the exact coordinate
     * difference; a zero-length move snaps to end and returns all of steerPower.
     */
    private static int nCarSteer(int iCar, int startX, int startY, int endX, int endY, int steerPower) {
        int newX;
        int newY;
        int steerAng2 = 0;
        int dy = endY - startY;
        int dx;
        int dist;
        if ((dx = endX - startX) == 0) {
            dist = dy;
        } else if (dy == 0) {
            dist = dx;
        } else {
            dist = approxDistance(startX, startY, endX, endY);
        }
        if (dist < 0) {
            dist = -dist;
        }
        if (dist != 0 && steerPower <= dist) {
            if (dx == 0) {
                newX = endX;
                newY = startY + (dy > 0 ? steerPower : -steerPower);
            } else if (dy == 0) {
                newX = startX + (dx > 0 ? steerPower : -steerPower);
                newY = endY;
            } else {
                int i3;
                int j4;
                if (steerPower > 32768) {
                    // scale down to avoid overflow
                    int l3 = dist >> 10;
                    // Dropping 10 bits from both step and distance keeps their ratio while keeping
                    // the product with dx or dy inside int range, at some loss of precision.
                    i3 = (steerPower >> 10) * dx / l3;
                    j4 = (steerPower >> 10) * dy / l3;
                } else {
                    i3 = steerPower * dx / dist;
                    j4 = steerPower * dy / dist;
                }
                newX = startX + i3;
                newY = startY + j4;
                // Rounding can overshoot end; each axis is clamped to it and only the unused part
                // of steerPower is handed back.
                if (endX > startX && newX > endX) {
                    newX = endX;
                }
                if (endX < startX && newX < endX) {
                    newX = endX;
                }
                if (endY > startY && newY > endY) {
                    newY = endY;
                }
                if (endY < startY && newY < endY) {
                    newY = endY;
                }
                if (newY != startY + j4 || newX != startX + i3) {
                    steerAng2 = steerPower - approxDistance(startX, startY, newX, newY);
                    if (steerAng2 < 0) {
                        steerAng2 = 0;
                    }
                }
            }
        } else {
            newX = endX;
            newY = endY;
            steerAng2 = steerPower - dist;
        }
        nCar[iCar].x = newX;
        nCar[iCar].y = newY;
        return steerAng2;
    }

    /**
     * False for a segment outside [0, lane-2) or inside a monster or obstacle range. On the
     * segment right before an obstacle range, j3 and k3 are the x of its first and last trail
     * points, their order giving the way it runs; false also once nx is at or past j3 that way, or
     * the car is within 16880 of j3 and nx does not back away (type 7 skips the direction test).
     * Otherwise true.
     */
    private static boolean trackWall(int iCar, int nx) {
        int k1 = leftObstacle;
        int i = nCar[iCar].segment;
        if (i >= 0 && i < lane - 2) {
            if (nMonsters(i)) {
                return false;
            }
            for (int j1 = 0; j1 < tileW; j1++) {
                int l1 = tesselation[k1++] & 0xff;
                int i3 = tesselation[k1++] & 0xff;
                if (i >= l1 && i < i3) {
                    return false;
                }
                if (i == l1 - 1) {
                    int j3 = trail[l1 << 1];
                    int k3 = trail[i3 << 1];
                    if (j3 > k3 && (nx <= j3 || nCar[iCar].x <= j3 + 16880 && (nx <= nCar[iCar].x || nCar[iCar].type == 7))) {
                        return false;
                    }
                    if (j3 < k3 && (nx >= j3 || nCar[iCar].x >= j3 - 16880 && (nx >= nCar[iCar].x || nCar[iCar].type == 7))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * So a car can yield only on a segment in [0, lane-2) outside every monster and obstacle
     * range.
     */
    private static boolean enemyCanYield(int iCar) {
        return !isNotBlocked(nCar[iCar].segment);
    }

    private static boolean isNotBlocked(int i) {
        int l = leftObstacle;
        if (i < 0 || i >= lane - 2) {
            return true;
        }
        if (nMonsters(i)) {
            return true;
        }
        for (int k = 0; k < tileW; k++) {
            int j = tesselation[l++] & 0xff;
            int i1 = tesselation[l++] & 0xff;
            if (i >= j && i < i1) {
                return true;
            }
        }

        return false;
    }

    /**
     * tesselation holds lists of unsigned byte pairs, each a [start, end) range of trail segments:
     * monster ranges at minibossActive (aicon pairs), obstacle ranges at leftObstacle (tileW
     * pairs), and isRegionDivided ranges at minibossHp.
     */
    private static boolean nMonsters(int i) {
        int l = minibossActive;
        for (int k = 0; k < aicon; k++) {
            int j = tesselation[l++] & 0xff;
            int i1 = tesselation[l++] & 0xff;
            if (i >= j && i < i1) {
                return true;
            }
        }

        return false;
    }

    private static boolean focus(int i) {
        return nMonsters(nCar[i].segment);
    }

    private static boolean isRegionDivided(int i) {
        int l = minibossHp;
        for (int k = 0; k < minibossHeroDetected; k++) {
            int j = tesselation[l++] & 0xff;
            int i1 = tesselation[l++] & 0xff;
            if (nCar[i].segment >= j && nCar[i].segment < i1) {
                return true;
            }
        }

        return false;
    }

    private static void sortCarsByDepth() {
        Car[] argN = nCar;
        for (int i = 120; --i >= 0; ) {
            Car n;
            if ((n = argN[i]).active && n.state != 6 && n.state != 11 && !nMonsters(n.segment)) {
                n.visible = true;
                n.screenX = (n.x * 33 >> 16) - 8;
                n.screenY = (n.y * 33 >> 16) - ((720896 - (screenH - 16 << 16) / 33) * 33 >> 16) - 9;
            } else {
                n.visible = false;
            }
        }

        // order by y so nearer units are drawn last
        byte[] order = drawOrder;
        // Insertion sort that steps back after each swap. drawOrder persists between frames, so
        // the nearly sorted list costs few swaps; strict < keeps equal y in their previous order.
        // Inactive cars are sorted too, by their last y.
        for (int i = 1; i < 120; ) {
            byte ci = order[i];
            byte ci2 = order[i - 1];
            if (argN[ci].y < argN[ci2].y) {
                order[i] = ci2;
                order[i - 1] = ci;
                if (i > 1) {
                    i--;
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Draws in pool order, not drawOrder, with sprite 341 over each visible car.
     */
    private static void drawCars() {
        Car[] n = nCar;
        int j1 = cameraX2 * 33 >> 16;
        for (int i2 = 0; i2 < 120; i2++) {
            if (!n[i2].visible) {
                continue;
            }
            int i = n[i2].screenX - j1;
            int j = n[i2].screenY + 11;
            if (n[i2].type == 7) {
                int k = n[i2].segment;
                int k1 = trail[k << 1];
                int l1 = trail[(k << 1) + 1];
                k++;
                // The angle times 1456 (about 65536/45), rounded, gives eighths of a turn, 0..8;
                // for 90 degrees (90*1456+32768)>>16 = 2. Bit 0 picks the straight or diagonal
                // frame and bits 1-2 the transform, so 8 (from 360) draws like 0.
                int j2 = computeAngle(trail[k << 1] - k1, trail[(k << 1) + 1] - l1) * 1456 + 32768 >> 16;
                drawSprite(n[i2].spriteId + (j2 & 1), i, j, 20, j2 >> 1 & 3);
            } else {
                drawSprite(n[i2].spriteId, i, j, 20, 5);
            }
            drawSprite(341, i, j, 20, 0);
        }

    }

    private static void drawMarkers() {
        Car[] n = nCar;
        int l1 = bonusCount3;
        int i2 = (cameraX2 * 33 >> 16) - 5;
        for (int i = 0; i < 120; i++) {
            if (!n[i].visible) {
                continue;
            }
            drawSprite(l1, n[i].screenX - i2, n[i].screenY + 5, 20, 0);
        }

    }

    /**
     * Draws one layer: flag true takes only cars inside isRegionDivided ranges, false the rest.
     * Cars left or above by more than 17 pixels, past the right edge, or lower than 16 pixels
     * above the bottom are skipped.
     */
    private static void drawSortedCars(boolean flag) {
        byte k2 = -1;
        Car[] n = nCar;
        byte[] order = drawOrder;
        int i4 = cameraX2 * 33 >> 16;
        for (int j1 = 0; j1 < 120; j1++) {
            byte l2 = order[j1];
            if (!n[l2].visible || isRegionDivided(l2) != flag) {
                continue;
            }
            int i = n[l2].screenX - i4;
            int j = n[l2].screenY;
            if (i >= -17 && i <= screenW && j >= -17 && j <= screenH - 16) {
                if (n[l2].type == 7) {
                    int k = n[l2].segment;
                    int k1 = trail[k << 1];
                    int l1 = trail[(k << 1) + 1];
                    k++;
                    // Same eighth-of-a-turn conversion as in drawCars.
                    int i3 = computeAngle(trail[k << 1] - k1, trail[(k << 1) + 1] - l1) * 1456 + 32768 >> 16;
                    drawSprite(n[l2].spriteId + (i3 & 1), i, j, 20, i3 >> 1 & 3);
                } else if (n[l2].state >= 1 && n[l2].state <= 3) {
                    // drawn again on top after the loop
                    k2 = l2;
                } else {
                    drawSprite(n[l2].spriteId, i, j, 20, 0);
                }
                drawArrow(l2, i, j);
            }
        }

        // k2 holds the last car in states 1..3 met in draw order; its sprite and arrow go after
        // all others in this pass so it stays on top.
        if (k2 >= 0) {
            Car n2 = n[k2];
            int j2 = n2.screenX - i4;
            int j3 = n2.screenY;
            drawSprite(n2.spriteId, j2, j3, 20, 0);
            drawArrow(k2, j2, j3);
        }
    }

    /**
     * Only types 0..6 get an arrow, drawn 1 pixel right and down from the car.
     */
    private static void drawArrow(int j, int sx, int sy) {
        if (nCar[j].type >= 0 && nCar[j].type <= 6) {
            int k = 0;
            int k2 = 655;
            int k3 = nCar[j].segment;
            int i = trail[k3 << 1];
            int k1 = trail[(k3 << 1) + 1];
            k3++;
            int l1 = trail[k3 << 1];
            int i2 = trail[(k3 << 1) + 1];
            // animation phase 0..14 from the distance walked
            int i5 = absInt(nCar[j].distance - nCar[j].distanceMark) % 53051 * 15 / 53051;
            int j5;
            // In states 1 and 2, a forcedAngle other than -1 replaces the track direction.
            if (nCar[j].state >= 1 && nCar[j].state < 3 && forcedAngle != -1) {
                j5 = forcedAngle;
            } else {
                // The y difference is start minus end, so here the angle counts y upward: 90 means
                // the next trail point is higher on screen, unlike drawCars, which passes end
                // minus start.
                j5 = computeAngle(l1 - i, k1 - i2);
            }
            // Mirrored directions reuse the same frames with the phase run backwards (14 - i5) and
            // another transform in k. An angle not listed, reachable only through forcedAngle,
            // keeps frame 655 with transform 0.
            switch (j5) {
                case 0:
                case 360:
                    if (i5 <= 7) {
                        k2 = 92 + i5;
                        break;
                    }
                    k = 4;
                    k2 = 106 - i5;
                    break;
                case 15:
                    k2 = 663 + (14 - i5);
                    k = 1;
                    break;
                case 30:
                    k2 = 678 + (14 - i5);
                    k = 1;
                    break;
                case 45:
                    k2 = 693 + (14 - i5);
                    k = 1;
                    break;
                case 60:
                    k2 = 678 + i5;
                    k = 5;
                    break;
                case 75:
                    k2 = 663 + i5;
                    k = 5;
                    break;
                case 90:
                    {
                        int i6;
                        if ((i6 = 14 - i5) <= 7) {
                            k2 = 655 + i6;
                            break;
                        }
                        k = 5;
                        k2 = 669 - i6;
                        break;
                    }
                case 105:
                    k2 = 663 + i5;
                    k = 2;
                    break;
                case 120:
                    k2 = 678 + i5;
                    k = 2;
                    break;
                case 135:
                    k2 = 693 + i5;
                    k = 2;
                    break;
                case 150:
                    k2 = 678 + (14 - i5);
                    k = 6;
                    break;
                case 165:
                    k2 = 663 + (14 - i5);
                    k = 6;
                    break;
                case 180:
                    {
                        int i6;
                        if ((i6 = 14 - i5) <= 7) {
                            k2 = 92 + i6;
                            break;
                        }
                        k = 4;
                        k2 = 106 - i6;
                        break;
                    }
                case 195:
                    k2 = 663 + (14 - i5);
                    k = 3;
                    break;
                case 210:
                    k2 = 678 + (14 - i5);
                    k = 3;
                    break;
                case 225:
                    k2 = 693 + (14 - i5);
                    k = 3;
                    break;
                case 240:
                    k2 = 678 + i5;
                    k = 4;
                    break;
                case 255:
                    k2 = 663 + i5;
                    k = 4;
                    break;
                case 270:
                    if (i5 <= 7) {
                        k2 = 655 + i5;
                        break;
                    }
                    k = 5;
                    k2 = 669 - i5;
                    break;
                case 285:
                    k2 = 663 + i5;
                    break;
                case 300:
                    k2 = 678 + i5;
                    break;
                case 315:
                    k2 = 693 + i5;
                    break;
                case 330:
                    k2 = 678 + (14 - i5);
                    k = 7;
                    break;
                case 345:
                    k2 = 663 + (14 - i5);
                    k = 7;
                    break;
                default:
                    break;
            }
            drawSprite(k2, sx + 1, sy + 1, 20, k);
        }
    }

    /**
     * Returns how many links from the head of list j car pos sits (0 for the head), or -1 if it is
     * not on the list.
     */
    private static int indexInDrawOrder(int j, int pos) {
        int k = enemyTrackIdx[j];
        Car[] argN = nCar;
        for (int i = k, index = 0; i >= 0; i = argN[i].next, index++) {
            if (pos == i) {
                return index;
            }
        }

        return -1;
    }
}
