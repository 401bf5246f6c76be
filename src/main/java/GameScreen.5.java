import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
    implements Runnable {

    public static short[][] shortTables;
    public static int[] hashTable = new int[991];
    public static int[] intValues;
    public static int tickCounter = 0;
    public static int soundVolume = 100;
    public static Object[] objects;
    public static boolean frozen = false;
    public static int SCR_WIDTH;
    public static int SCR_HEIGHT;
    public static Font titleFont = Font.getFont(64, 1, 0);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int selectedIndex = -1;
    public static int cachedFontStamp = -1;
    public static int animTick = 0;
    public static int frameCount = 0;
    public static int currentTime;
    public static int resultCode;
    public static boolean busy;
    public static int menuX;
    public static int menuY;
    public static int menuStep;
    public static int[] cornerValues = new int[4];
    public static byte[] recordData;
    public static byte[] levelData;
    public static short[] dataTable;
    public static boolean dataLoaded;
    public static String[] labels = new String[121];
    public static boolean labelsLoaded;
    public static Graphics graphics;
    public static boolean hasTrail = false;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean storeOpen;
    public static GameScreen instance;
    public static boolean overlayActive;
    public static int[] heroStats = new int[5];
    public static int activePlayer;
    public static int cursorIndex;
    public static int titleLabel;
    public static int keyState;
    public static int menuItemCount;
    public static int menuOffset;
    public static int[] glyphOffsets;
    public static String[] highScoreNames;
    public static short[] lineStarts = new short[140];
    public static short[] lineWidths = new short[80];
    public static int menuTop;
    public static int menuBottom;
    public static int textLineCount;
    public static int menuCount;
    public static int firstVisible;
    public static int lastVisible;
    public static int textTop;
    public static int textHeight;
    public static int textWidth;
    public static int textLeft;
    public static String inputText;
    public static int leftSoftKey;
    public static int animStep;
    public static int scrollPos;
    public static boolean introStarted;
    public static boolean fallingFlag;
    public static int columnCount;
    public static String playerName;
    public static boolean newHighScore;
    public static int introStartTime;
    public static Random random;
    public static short[] effectTemplates;
    public static Particle[] enemyTypes;
    public static int nextParticle;
    public static int activeParticles;
    public static int[] slotData;
    public static int slotCount;
    public static int finalScore;
    public static int cameraX;
    public static int gameTime;
    public static boolean hardMode;
    public static short[] cosTable;
    public static short[] sinTable;
    public static int[] levelScores;

    private static void drawMenuBackground() {
        int mode = heroStats[activePlayer];
        boolean dimmed = false;
        // The background is dimmed only in modes 0 and 3 without an overlay. Those modes and mode
        // 5 also skip the title.
        if (!overlayActive && (mode == 0 || mode == 3)) {
            dimmed = true;
        }
        if (!fallingFlag) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
        } else {
            drawBackground(false, dimmed, true);
        }
        if (fallingFlag && mode != 0 && mode != 5 && mode != 3) {
            drawCenteredTitle(labels[titleLabel], 0, 54 - (_getFontHeight(fallingFlag ? 513 : 0) >> 1), true);
        }
    }

    private static void drawHighScoreScreen(int screen) {
        if (screen == 5) {
            graphics.setColor(16777164);
            drawScrollText(512, 34, (SCR_HEIGHT >> 3) + _getFontHeight(0), scrollPos);
            boolean canScrollUp = false;
            if (scrollPos > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (scrollPos < textLineCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            if (newHighScore) {
                drawSoftKeys(49, -1);
            } else {
                drawSoftKeys(-1, 5);
            }
            int fontHeight = _getFontHeight(0);
            int titleY;
            // This centres the title in the header band of SCR_HEIGHT/8 plus one font row, clamped
            // to the top edge.
            if ((titleY = ((SCR_HEIGHT >> 3) + _getFontHeight(0) >> 1) - (fontHeight >> 1)) < 0) {
                titleY = 0;
            }
            textColor = 0;
            graphics.setColor(fallingFlag ? 16703560 : 16777215);
            drawStyledText(1024, labels[42], SCR_WIDTH >> 1, titleY, 17);
        }
    }

    private static void handleHighScoreKey(int key, int screen) {
        if (screen == 5) {
            if (isKey(key, 262162) || isKey(key, 43)) {
                switchScreen(12, 1);
                return;
            }
            if (isKey(key, 131088)) {
                // scrollPos is kept between 0 and textLineCount - 1.
                if (++scrollPos >= textLineCount) {
                    scrollPos = textLineCount - 1;
                }
                return;
            }
            if (isKey(key, 131086) && --scrollPos < 0) {
                scrollPos = 0;
            }
        }
    }

    private static void updateScreen(int screen) {
        updateFrame();
        // introStarted keeps the music from restarting on later frames, and startIntro sets it as
        // well.
        if (screen == 0 && !introStarted) {
            playMusic(0, 128, 0);
            introStarted = true;
        }
    }

    private static void enterHighScoreScreen(int screen) {
        if (screen == 5) {
            clearInput(0);
            scrollPos = 0;
            // The text width leaves a 34-pixel margin on each side, matching the x used by
            // drawScrollText. The height excludes the header band and the soft-key row.
            layoutText(0, 512, buildHighScoreText(0), SCR_WIDTH - 34 - 34, SCR_HEIGHT - 1 - _getFontHeight(512) - ((SCR_HEIGHT >> 3) + _getFontHeight(0)), true, false);
        }
    }

    private static String defaultHighScoreName(int index) {
        return labels[20 + index];
    }

    private static int defaultIndex() {
        return 0;
    }

    private static int timeLimitFor(int level) {
        // Level 0 allows 1600000, and each level allows 100000 less. Level 16 reaches 0 and later
        // levels go negative.
        return 1600000 - level * 100000;
    }

    private static String buildHighScoreText(int mask) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            // Control characters are layout codes understood by the text renderer.
            buf.append('\u0014');
            buf.append('\u001b');
            buf.append("2:");
            buf.append(glyphOffsets[i + 10]);
            buf.append(". ");
            buf.append('\u001b');
            buf.append(":");
            if (glyphOffsets[i] != 0) {
                buf.append(highScoreNames[i]);
            } else {
                buf.append(defaultHighScoreName(i));
            }
            buf.append('\u0015');
            buf.append('\u0019');
            buf.append(new StringBuffer().append(i).toString());
            buf.append(":");
            buf.append('\n');
        }
        return buf.toString();
    }

    private static String loadPlayerName() {
        String name = "";
        byte[] data;
        // This returns an empty name when no record exists or it cannot be read.
        if ((data = loadRecord("hsname")) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                name = dataIn.readUTF();
                byteIn = null;
                dataIn = null;
            } catch (Exception e) {
            }
        }
        return name;
    }

    private static void savePlayerName(String name) {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(name);
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            saveRecord("hsname", data);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void submitScore(int score) {
        clearInput(0);
        // Only a score above glyphOffsets[9] is entered.
        if (score > glyphOffsets[9]) {
            playerName = loadPlayerName();
            playerName = promptText(labels[39], playerName, 45, 8);
            insertHighScore(0, playerName, score, 0, 0, null);
            // The name is stored after insertion, so the next prompt starts prefilled with it.
            savePlayerName(playerName);
            newHighScore = true;
            storeRecord(5);
            requestRepaint();
        }
    }

    private static void drawNameEntry() {
        // The width of eight 'W's, in whichever case is wider, is measured once and cached, with 0
        // meaning not yet measured. It is capped at SCR_WIDTH - 2.
        if (columnCount == 0) {
            StringBuffer probe = new StringBuffer();
            for (int i = 0; i < 8; i++) {
                probe.append('W');
            }
            String probeText = probe.toString();
            int upperWidth = getTextWidth(0, probeText);
            int lowerWidth = getTextWidth(0, probeText.toLowerCase());
            columnCount = upperWidth > lowerWidth ? upperWidth : lowerWidth;
            if (columnCount > SCR_WIDTH - 2) {
                columnCount = SCR_WIDTH - 2;
            }
        }
        int nameWidth = columnCount;
        int textX = (SCR_WIDTH >> 1) - (nameWidth >> 1);
        int boxWidth;
        // The box is padded by 1/16 of the screen width. When that does not fit, the box spans the
        // screen and the text starts at x 3 instead of centred.
        if ((boxWidth = nameWidth + (SCR_WIDTH >> 4)) > SCR_WIDTH - 2) {
            boxWidth = SCR_WIDTH - 2;
            textX = 3;
        }
        int rowHeight = _getFontHeight(0);
        int boxX = (SCR_WIDTH >> 1) - (boxWidth >> 1);
        int y = SCR_HEIGHT >> 4;
        String input = inputText;
        String scoreText = new StringBuffer().append(finalScore).toString();
        drawBackground(false, false, true);
        // Heading and score are drawn only when they fit above the soft-key row together with the
        // prompt and box. Otherwise the prompt starts at SCR_HEIGHT/16.
        if (y + 2 * _getFontHeight(fallingFlag ? 513 : 0) + 2 * rowHeight + (rowHeight >> 1) + (_getFontHeight(0) * 3 >> 1) <= SCR_HEIGHT - 1 - _getFontHeight(512)) {
            graphics.setColor(fallingFlag ? 16703560 : 16777215);
            textColor = 0;
            drawStyledText(fallingFlag ? 513 : 0, labels[43], SCR_WIDTH >> 1, y, 17);
            int scoreY = y + (_getFontHeight(fallingFlag ? 513 : 0) + (rowHeight >> 1));
            drawStyledText(fallingFlag ? 513 : 0, scoreText, SCR_WIDTH >> 1, scoreY, 17);
            y = scoreY + (_getFontHeight(fallingFlag ? 513 : 0) + rowHeight);
        }
        graphics.setColor(16703560);
        drawStyledText(0, labels[39], SCR_WIDTH >> 1, y, 17);
        int boxY;
        // The box, 1.5 font rows tall, is never placed higher than centred. A tall header pushes
        // it lower.
        if ((boxY = y + rowHeight + (rowHeight >> 3)) < (SCR_HEIGHT >> 1) - (_getFontHeight(0) * 3 >> 1 >> 1)) {
            boxY = (SCR_HEIGHT >> 1) - (_getFontHeight(0) * 3 >> 1 >> 1);
        }
        int textY = boxY + (_getFontHeight(0) * 3 >> 1 >> 1) - (rowHeight >> 1);
        graphics.setColor(16777164);
        graphics.fillRect(boxX, boxY, boxWidth - 1, _getFontHeight(0) * 3 >> 1);
        graphics.setColor(4210752);
        graphics.drawRect(boxX, boxY, boxWidth - 1, _getFontHeight(0) * 3 >> 1);
        graphics.setColor(16703560);
        drawStyledText(0, input, textX, textY, 20);
        String beforeCursor;
        int length;
        int cursorWidth;
        // The cursor underlines a placeholder, or the last typed character while it is fresh or the field is full.
        if ((length = (beforeCursor = inputText).length()) < 8 && (length <= 0 || currentTime - animStep > 1000)) {
            cursorWidth = getTextWidth(0, "_");
        } else {
            cursorWidth = getTextWidth(0, beforeCursor.substring(length - 1, length));
            beforeCursor = beforeCursor.substring(0, length - 1);
        }
        int cursorX = textX + getTextWidth(0, beforeCursor);
        int cursorY = textY + rowHeight;
        graphics.drawLine(cursorX, cursorY, cursorX + cursorWidth, cursorY);
        drawSoftKeys(leftSoftKey, 44);
    }

    private static void drawLevelEntry(int y, int entry) {
        int levelIndex;
        int shownIndex = levelIndex = findItemIndex(heroStats[activePlayer], entry);
        if (hardMode) {
            // In hard mode the shown index drops by one for every fifth level, and 29 adds one
            // back. So index 4 shows 3, 9 shows 7, and 29 shows 24.
            shownIndex -= (levelIndex + 1) / 5;
            if (levelIndex == 29) {
                shownIndex++;
            }
        }
        if (cursorIndex == shownIndex) {
            if (dataTable[893 + (entry * 4 + 2)] == 1) {
                graphics.setColor(15073280);
            } else {
                graphics.setColor(16777215);
            }
        } else if (dataTable[893 + (entry * 4 + 2)] == 1) {
            graphics.setColor(12808746);
        } else {
            graphics.setColor(16703560);
        }
        textColor = 0;
        // Five levels make up each group, so index 7 becomes "2-3".
        String levelName = new StringBuffer().append(levelIndex / 5 + 1).append('-').append(levelIndex % 5 + 1).toString();
        if (hardMode) {
            drawStyledText(512, new StringBuffer().append(levelName).append(' ').append(labels[55 + levelIndex]).toString(), SCR_WIDTH >> 1, y, 17);
            int best = levelScores[levelIndex];
            // A best of 0 or less shows labels[99] instead.
            drawStyledText(512, best > 0 ? new StringBuffer().append(best).toString() : labels[99], SCR_WIDTH >> 1, y + (_getFontHeight(512) + 2), 17);
            return;
        }
        drawStyledText(512, levelName, SCR_WIDTH >> 1, y, 17);
        drawStyledText(512, labels[55 + levelIndex], SCR_WIDTH >> 1, y + (_getFontHeight(512) + 2), 17);
    }

    private static int levelEntryHeight() {
        if (hardMode) {
            return 2 * (_getFontHeight(512) + 2);
        }
        return 2 * (_getFontHeight(512) + 2);
    }

    private static void startIntro() {
        introStartTime = currentTime;
        playMusic(0, 128, 0);
        introStarted = true;
    }

    private static void drawWipeFrame(int step, int sprite) {
        // edgeX moves from 4/5 of the width at step 0 to 0 at step 4, and is off screen at step 5.
        int edgeX = SCR_WIDTH - (1 + step) * SCR_WIDTH / 5;
        int frame;
        if ((frame = step * 3 / 6) == 3) {
            frame = 2;
        }
        frame += 37;
        for (int x = edgeX; x > 0; x -= 134) {
            drawSprite(35, x, SCR_HEIGHT >> 1, 10, 0);
        }
        drawSprite(frame, edgeX, SCR_HEIGHT >> 1, 6, 0);
        // Left of the edge the previous image is redrawn under a clip. The clip is then reset to
        // the full screen, which later drawing relies on.
        if (sprite >= 0) {
            setClip(0, 0, edgeX, SCR_HEIGHT);
            drawSprite(sprite, SCR_WIDTH >> 1, SCR_HEIGHT >> 1, 3, 0);
            drawSprite(38, edgeX, SCR_HEIGHT >> 1, 10, 4);
            setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
        }
    }

    /**
     * After a 1000 ms black lead-in, sprite 32 shows until 3000 ms, 33 until 4500, and 34 until
     * 6000, followed by the closing scene. At 3000, 4500 and 6000 ms a 600 ms wipe replaces the
     * previous image.
     */
    private static void drawIntro() {
        int elapsed = currentTime - introStartTime;
        elapsed -= 1000;
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
        if (elapsed < 0) {
            return;
        }
        int wipeStep = -1;
        int wipeSprite = -1;
        if (elapsed >= 6000) {
            for (int x = 0; x < SCR_WIDTH; x += 115) {
                drawSprite(36, x, SCR_HEIGHT >> 1, 6, 0);
            }
            drawSprite(11, SCR_WIDTH >> 1, SCR_HEIGHT >> 1, 3, 0);
            int sinceEnd;
            if ((sinceEnd = elapsed - 6000) >= 0) {
                wipeStep = sinceEnd * 6 / 600;
                wipeSprite = 34;
            }
        }
        if (elapsed < 6000) {
            for (int x = SCR_WIDTH; x > 0; x -= 134) {
                drawSprite(35, x, SCR_HEIGHT >> 1, 10, 0);
            }
            int sprite = -1;
            switch (elapsed / 1500) {
                case 0:
                case 1:
                    sprite = 32;
                    break;
                case 2:
                    sprite = 33;
                    break;
                case 3:
                case 4:
                    sprite = 34;
                    break;
                default:
                    break;
            }
            if ((sprite == 33 || sprite == 34) && elapsed % 1500 < 600) {
                // wipeStep runs 0..5 over 600 ms, and the outgoing image is one sprite index
                // lower.
                wipeStep = elapsed % 1500 * 6 / 600;
                wipeSprite = sprite - 1;
            }
            if (sprite >= 0) {
                drawSprite(sprite, SCR_WIDTH >> 1, SCR_HEIGHT >> 1, 3, 0);
            }
        }
        if (wipeStep >= 0 && wipeStep < 6) {
            drawWipeFrame(wipeStep, wipeSprite);
        }
        // For the first 2000 ms two black bars around the centre band shrink linearly to nothing.
        if (elapsed < 2000) {
            int barHeight = (SCR_WIDTH - 67 + 1) * (2000 - elapsed) / 2000;
            graphics.setColor(0);
            graphics.fillRect(0, (SCR_HEIGHT >> 1) - 67 - 1, SCR_WIDTH, barHeight + 1);
            graphics.fillRect(0, (SCR_HEIGHT >> 1) + 67 - barHeight, SCR_WIDTH, barHeight + 1);
        }
    }

    private static void updateIntroEnd() {
        // This is measured from startIntro, so it includes the 1000 ms lead-in. The closing wipe
        // has ended by 7600 ms.
        if (currentTime - introStartTime >= 10600) {
            // The flag is set before the synthetic key press so the handler already sees it.
            fallingFlag = true;
            instance.keyPressed(dataTable[18] - 50);
        }
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        // The result is non-negative except when nextInt returns Integer.MIN_VALUE, whose negation
        // overflows back to itself.
        return abs(random.nextInt());
    }

    // Fixed-point square root (Newton iteration) of value scaled by 256.
    private static int fixedSqrt(int value) {
        int guess = value;
        while (true) {
            // This guards the division when value is 0. The next step then yields 0 and returns.
            if (guess == 0) {
                guess = 1;
            }
            int next = guess + (value << 8) / guess >> 1;
            // The loop stops once two successive guesses differ by less than 256, i.e. less than
            // 1.0.
            if (guess - next < 256 && next - guess < 256) {
                return next;
            }
            guess = next;
        }
    }

    // Builds a 512-entry wave table by recurrence; the flag shifts the phase by a quarter turn.
    private static short[] buildSineTable(int precision, boolean phaseShifted) {
        // Entries are computed in fixed point scaled by 2^30 and then shifted down to 2^precision,
        // so precision 14 gives a peak of 16384. The multiplier 2147321946 is exactly twice the
        // second seed, so each step forms 2·c·current − previous from the two values before it.
        short[] table = new short[512];
        int shift = 30 - precision;
        int start = phaseShifted ? 128 : 0;
        long previous = 1073741824L;
        long current = 1073660973L;
        table[start] = (short) (int) (previous >> shift);
        table[start + 1] = (short) (int) (current >> shift);
        // Only the first 128 entries come from the recurrence. The rest are mirrored from them, so
        // rounding drift stays within one quarter.
        for (int i = 2; i < 128; i++) {
            long next = (current * 2147321946L >> 30) - previous;
            table[start + i & 0x1ff] = (short) (int) (next >> shift);
            previous = current;
            current = next;
        }
        // This reflects the first quarter into the second with a sign flip. Entry start+128 is
        // never written and keeps the array default of zero.
        for (int i = 127; i >= 0; i--) {
            table[start + 256 - i & 0x1ff] = (short) -table[start + i & 0x1ff];
        }
        // This negates the first half into the second half. The & 0x1ff wrap keeps a start of 128
        // inside the 512 entries.
        for (int i = 255; i > 0; i--) {
            table[start + 256 + i & 0x1ff] = (short) -table[start + i & 0x1ff];
        }
        return table;
    }

    private static void initParticles() {
        effectTemplates = readShortChunk(0, 62, 544, (short[]) null);
        // All 1000 particles are allocated once. Template -1 marks a free slot, which update and
        // draw both test.
        enemyTypes = new Particle[1000];
        for (int i = 0; i < 1000; i++) {
            enemyTypes[i] = new Particle();
            enemyTypes[i].template = -1;
        }
        nextParticle = 0;
        activeParticles = 0;
    }

    private static void clearParticles() {
        for (int i = 0; i < 1000; i++) {
            enemyTypes[i].template = -1;
        }
        nextParticle = 0;
        activeParticles = 0;
    }

    private static void spawnEffect(int x, int y, int template, int level, int delay) {
        spawnEffectWithVelocity(x, y, template, level, delay, 0, 0);
    }

    /**
     * Template layout, 16 shorts each: 0 kind, 1 count, 2 start spacing, 3 particles sharing one
     * angle, 4 speed scale (16384 = 1.0), 5 direction mode, 6 base lifetime, 7 spawn radius, 8
     * gravity, 9 swirl, 10 jitter, 11 effect on expiry, 12 emit interval, 13 emitted template, 14
     * follow-up template, 15 lifetime randomness. A negative effect index means none.
     */
    private static void spawnEffectWithVelocity(int x, int y, int template, int level, int delay, int velX, int velY) {
        short[] templates = effectTemplates;
        Particle[] particles = enemyTypes;
        // Level is capped at 6 because drawing offsets sprite indices by level * 8 or level * 3.
        if (level > 6) {
            level = 6;
        }
        // Start offsets are kept in sixteenths, since this << 7 is later shifted >> 4. Each delay
        // unit is therefore 8 time units, and spacing adds 1/16 unit per particle. Example: delay
        // 2 with spacing 32 starts particles at gameTime+16, +18, +20.
        int startOffset = delay << 7;
        // Each template occupies 16 shorts in the table.
        int base = 16 * template;
        int count = templates[base + 1];
        short spacing = templates[base + 2];
        int burst = 0;
        int angle = 0;
        while (count > 0) {
            Particle particle = particles[nextParticle];
            particle.template = template;
            particle.kind = templates[base];
            // A new angle is drawn only at the start of each burst, so templates[base+3]
            // consecutive particles share a direction. A value of 1 or less gives every particle
            // its own angle.
            if (burst == 0) {
                angle = randomInt() & 0x1ff;
            }
            burst++;
            if (burst >= templates[base + 3]) {
                burst = 0;
            }
            int speed = 5000 + randomInt() % 5000;
            particle.velX = cosTable[angle] * speed >> 10;
            particle.velY = sinTable[angle] * speed >> 10;
            short spread;
            if ((spread = templates[base + 7]) > 0) {
                int distance = randomInt() % (spread << 8);
                particle.x = x + (cosTable[angle] * distance >> 10);
                particle.y = y + (sinTable[angle] * distance >> 10);
            } else {
                particle.x = x;
                particle.y = y;
            }
            short speedScale = templates[base + 4];
            particle.velX = particle.velX * speedScale >> 14;
            particle.velY = particle.velY * speedScale >> 14;
            // Mode 1 forces upward motion with an extra 2000, mode 2 does the same downward, and
            // mode 3 forces upward without the extra. Mode 4 replaces the random velocity with the
            // caller's.
            switch (templates[base + 5]) {
                case 1:
                    particle.velY = -(abs(particle.velY) + 2000);
                    break;
                case 2:
                    particle.velY = abs(particle.velY) + 2000;
                    break;
                case 3:
                    particle.velY = -abs(particle.velY);
                    break;
                case 4:
                    particle.velX = velX;
                    particle.velY = velY;
                    break;
                default:
                    break;
            }
            particle.originX = x;
            particle.originY = y;
            particle.level = level;
            short lifeRange;
            int extraLife;
            if ((lifeRange = templates[base + 15]) > 0) {
                extraLife = randomInt() % lifeRange;
            } else {
                extraLife = randomInt() & 0xf;
            }
            particle.lifetime = templates[base + 6] + extraLife;
            particle.startTime = gameTime + (startOffset >> 4);
            // Starting one below the emit interval makes the first emission happen on the
            // particle's first update.
            particle.frames = templates[base + 12] - 1;
            // The pool is used round-robin. After 1000 spawns the next one reuses slot 0 whatever
            // its state.
            nextParticle++;
            nextParticle %= 1000;
            activeParticles++;
            count--;
            startOffset += spacing;
        }
        short followUp;
        // Follow-ups recurse with the same position and delay. A chain that leads back to an
        // earlier template never ends.
        if ((followUp = templates[base + 14]) >= 0) {
            spawnEffect(x, y, followUp, level, delay);
        }
    }

    private static void updateParticles() {
        if (activeParticles == 0) {
            return;
        }
        short[] templates = effectTemplates;
        Particle[] particles = enemyTypes;
        int now = gameTime;
        for (int i = 0; i < 1000; i++) {
            Particle particle;
            // Particles whose start time lies ahead are neither aged nor moved.
            if ((particle = particles[i]).template >= 0 && particle.startTime <= now) {
                int base = 16 * particle.template;
                if (now >= particle.startTime + particle.lifetime) {
                    particle.template = -1;
                    activeParticles--;
                    short endEffect;
                    if ((endEffect = templates[base + 11]) >= 0) {
                        // The expiry effect inherits the final position and velocity, which
                        // direction mode 4 picks up.
                        spawnEffectWithVelocity(particle.x, particle.y, endEffect, particle.level, 0, particle.velX, particle.velY);
                    }
                } else {
                    short emitInterval;
                    // Emission happens before the move, so emitted particles start from this
                    // particle's position before the update.
                    if ((emitInterval = templates[base + 12]) > 0 && ++particle.frames == emitInterval) {
                        particle.frames = 0;
                        spawnEffectWithVelocity(particle.x, particle.y, templates[base + 13], particle.level, 0, particle.velX, particle.velY);
                    }
                    particle.x += particle.velX;
                    particle.y += particle.velY;
                    short swirl;
                    if ((swirl = templates[base + 9]) != 0) {
                        // Swirl bends the velocity perpendicular to the offset from the origin.
                        // The offset drops 7 bits and is scaled by swirl/16384.
                        particle.velY -= (particle.originX - particle.x >> 7) * swirl >> 14;
                        particle.velX += (particle.originY - particle.y >> 7) * swirl >> 14;
                    }
                    short jitter;
                    if ((jitter = templates[base + 10]) != 0) {
                        // (rand & 0xfff) − 2047 spans −2047..2048, so each axis moves by at most
                        // about jitter/8 per update.
                        particle.velX += ((randomInt() & 0xfff) - 2047) * jitter >> 14;
                        particle.velY += ((randomInt() & 0xfff) - 2047) * jitter >> 14;
                    }
                    short gravity;
                    if ((gravity = templates[base + 8]) != 0) {
                        // Gravity 16384 adds 150 to velY every update. Positive values pull
                        // downward on screen.
                        particle.velY += 150 * gravity >> 14;
                    }
                }
            }
        }
    }

    private static void drawParticles() {
        if (activeParticles == 0) {
            return;
        }
        Particle[] particles = enemyTypes;
        for (int i = 0; i < 1000; i++) {
            Particle particle;
            if ((particle = particles[i]).template >= 0 && particle.startTime <= gameTime) {
                int progress;
                // progress runs 0..256 over the lifetime and is capped at 256. lifetime must be
                // nonzero here.
                if ((progress = (gameTime - particle.startTime << 8) / particle.lifetime) > 256) {
                    progress = 256;
                }
                // World coordinates are 16.16 fixed point scaled by 33/65536 onto the screen.
                // cameraX maps to the left edge, and world y 720896 (11 << 16) maps to about row
                // SCR_HEIGHT - 16.
                int screenX = (particle.x - cameraX) * 33 >> 16;
                int screenY = (particle.y - (720896 - (SCR_HEIGHT - 16 << 16) / 33)) * 33 >> 16;
                switch (particle.kind) {
                    case 2:
                        drawSprite(221 + (i & 3), screenX, screenY, 3, 0);
                        break;
                    case 3:
                        drawSprite(225 + (i & 3), screenX, screenY, 3, 0);
                        break;
                    case 4:
                        drawSprite(224, screenX, screenY, 3, 0);
                        break;
                    case 5:
                        // Frames advance every 80 time units through four images per level. Kind 5
                        // switches image set halfway through its life.
                        drawSprite((progress < 128 ? 282 : 286) + (particle.level << 3) + ((gameTime - particle.startTime) / 80 & 3), screenX, screenY, 3, 0);
                        break;
                    case 6:
                        drawSprite(286 + (particle.level << 3) + ((gameTime - particle.startTime) / 80 & 3), screenX, screenY, 3, 0);
                        break;
                    case 7:
                        drawSprite(338, screenX, screenY, 3, 0);
                        break;
                    case 8:
                        drawSprite(226 + (i & 1), screenX, screenY, 3, 0);
                        break;
                    case 9:
                        // XOR with six random bits makes the frame flicker near each 64-step
                        // boundary. The offset reaches 4 only at progress 256.
                        drawSprite(233 + ((progress ^ randomInt() & 0x3f) >> 6), screenX, screenY, 3, progress >> 1 & 3);
                        break;
                    case 11:
                        if (progress >= 128 && (randomInt() & 1) == 0) {
                            break;
                        }
                        drawSprite(286 + (particle.level << 3) + ((gameTime - particle.startTime) / 80 & 3), screenX, screenY, 3, 0);
                        break;
                    case 12:
                        // progress * 3 >> 8 gives frames 0..2 over the life, and 3 only at exactly
                        // 256.
                        drawSprite(237 + particle.level * 3 + (progress * 3 >> 8), screenX, screenY, 3, 0);
                        break;
                    case 13:
                        if ((randomInt() & 3) != 0) {
                            drawSprite(258 + particle.level * 3 + (progress * 3 >> 8), screenX, screenY, 3, 0);
                        }
                        break;
                    case 14:
                        if ((randomInt() & 1) == 0) {
                            drawSprite(279 + (progress * 3 >> 8), screenX, screenY, 3, 0);
                        }
                        break;
                    case 15:
                        drawSprite(229 + (i & 3), screenX, screenY, 3, 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void initSlots() {
        slotData = new int[64];
        slotCount = 0;
        for (int i = 0; i < 16; i++) {
            // There are 16 slots of four ints, and only the fourth int of each is cleared.
            // resetSlots needs initSlots to have run since the last freeSlots.
            slotData[4 * i + 3] = 0;
        }
    }

    private static void freeSlots() {
        slotData = null;
    }

    private static void resetSlots() {
        for (int i = 0; i < 16; i++) {
            slotData[4 * i + 3] = 0;
        }
    }

    /**
     * Template -1 means free. Positions are 16.16 world fixed point, and velocities are added once
     * per update.
     */
    private static class Particle {
        public int template;
        public int x;
        public int y;
        public int velX;
        public int velY;
        public int originX;
        public int originY;
        public int kind;
        public int startTime;
        public int lifetime;
        public int level;
        public int frames;
    }
}
