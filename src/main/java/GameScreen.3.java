import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static short[][] cachedScore;
    public static int[] imageBuffer = new int[991];
    public static int bufHeight;
    public static int[] textBuffer;
    public static int speedX = 0;
    public static int captureTime = 0;
    public static int maxOffset = 100;
    public static Object[] gameObjects;
    public static boolean drawBlack = false;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * getFont(face, style, size): proportional bold medium, proportional bold large, system plain
     * small.
     */
    public static Font gameFont = Font.getFont(64, 1, 0);
    public static Font boldFont = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int textColor;
    public static Graphics gfx = null;
    public static int offsetX = 0;
    public static int workerTime = 0;
    public static int initialWidth = ((GameScreen) null).screenWidth;
    public static int initialHeight = ((GameScreen) null).screenHeight;
    public static int currentTime;
    public static int inputTimer;
    public static int frameCounter;
    public static boolean backspaceFlag;
    public static int lastMoveTime;
    public static boolean redrawFlag;
    public static int animFrame;
    public static int animStep;
    public static int keyState;
    public static int[] rectValues = new int[4];
    public static byte[] effectFlags;
    public static short[] dataTable;
    public static byte cameraMode;
    public static boolean frozen;
    public static String[] labels = new String[121];
    public static boolean[] mapFlags = new boolean[20];
    public static int atlasCount = 0;
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean continueAvailable;
    public static int menuResult;
    public static boolean drawingMenu;
    public static boolean exitRequested;
    public static boolean dialogOpen2;
    public static boolean introDone;
    public static boolean confirmReady;
    public static int bombCount;
    public static int[] heroStats = new int[5];
    public static int[] heroLevels = new int[5];
    public static int[] itemCounts = new int[30];
    public static int coinCount;
    public static int livesCount;
    public static int hitPoints;
    public static int cursorX;
    public static int cursorY;
    public static int hintX;
    public static int nextState;
    public static int lastState;
    public static int dialogCursor;
    public static int scoreTableId;
    // Ten rows per column: score, rank, level, timestamp, player id
    public static int[] scoreTable;
    // Ten rows per column: name, extra text
    public static String[] scoreNames;
    public static short[] shortValues = new short[140];
    public static int introStep;
    public static int bonusCount;
    public static int bonusTimer2;
    public static int cameraX;
    public static boolean fallingFlag;

    private static void applyAction(int entry, int action) {
        // Each entry has four shorts at 893 + entry * 4: type, value, lock flag and label id.
        short type = dataTable[893 + entry * 4];
        short value = dataTable[893 + (entry * 4 + 1)];

        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            // Flips the flag between 0 and 1 and persists it at once.
            effectFlags[value] = (byte) (1 - effectFlags[value]);
            saveOptions();
            if (value == 0) {
                clearInput();
            }
            drawHint(value);
        }
        if (type == 5) {
            if (action == 1) {
                adjustVolume(value, 100);
            }
            if (action == 2) {
                adjustVolume(value, 1);
            }
            if (action == 3) {
                adjustVolume(value, -1);
            }
            if (value == 0) {
                if (effectFlags[value] == 0) {
                    clearInput();
                }
            }
            saveOptions();
            drawHint(value);
        }
        if (type == 2) {
            if (action == 1) {
                if (showDialog(entry)) {
                    handleCommand(entry);
                }
            }
        }
        if (type == 3) {
            if (action == 1) {
                if (showDialog(entry)) {
                    setMode(entry);
                }
            }
        }
    }

    private static void handleCommand(int command) {
        if (command == 10) {
            exitRequested = true;
        }
        if (command == 5) {
            updateLogic();
        }
        if (command == 12) {
            popMenu();
        }
        if (command == 13) {
            applyAction(bombCount, 1);
            introDone = false;
        }
        if (command == 14) {
            introDone = false;
        }
        if (command == 7) {
            resetScores();
            startSurvival();
        }
        if (command == 9) {
            // Sound is enabled with cameraMode as the volume; 0 becomes 32 so sound never turns on
            // silent.
            effectFlags[1] = cameraMode;
            if (effectFlags[1] == 0) {
                effectFlags[1] = 32;
            }
            effectFlags[0] = 1;
            setSound(effectFlags[1]);
            refreshSound();
        }
    }

    private static void handleInput(int keys) {
        if (exitRequested) {
            return;
        }

        if (introDone) {
            if (matchesKeyCode(keys, 262162)) {
                applyAction(13, 1);
            }
            if (matchesKeyCode(keys, '+')) {
                applyAction(14, 1);
            }
            if (matchesKeyCode(keys, 131086)) {
                if (--dialogCursor < 0) {
                    dialogCursor = 0;
                }
            }
            if (matchesKeyCode(keys, 131088)) {
                // dialogCursor stays within 0..bonusTimer2-1. paintScreen scrolls by dialogCursor
                // * bonusCount lines.
                if (++dialogCursor >= bonusTimer2 - 1) {
                    dialogCursor = bonusTimer2 - 1;
                }
            }
            return;
        }

        if (dialogOpen2) {
            if (confirmReady) {
                if (matchesKeyCode(keys, 327704)) {
                    dialogOpen2 = false;
                    updateBuffer(1);
                    clearStrings(1);
                    drawScreen();
                    resetKeys();
                }
            }
            return;
        }

        switch (cursorX) {
        case 0:
        case 5:
            int dir = 0;
            if (matchesKeyCode(keys, 131086)) {
                dir = -1;
            }
            if (matchesKeyCode(keys, 131088)) {
                dir = 1;
            }
            // Skip locked rows unless the current menu is 10
            while (dir != 0) {
                backspaceFlag = true;
                lastMoveTime = currentTime;
                livesCount += dir;
                if (livesCount < 0) {
                    livesCount = hitPoints - 1;
                }
                if (livesCount >= hitPoints) {
                    livesCount = 0;
                }
                short blocked = dataTable[893 + (itemCounts[livesCount] * 4 + 2)];
                if (heroStats[coinCount] != 10 && blocked != 0) {
                    continue;
                }
                dir = 0;
            }
            int entry = itemCounts[livesCount];
            if (dataTable[893 + (entry * 4 + 2)] == 0) {
                if (matchesKeyCode(keys, 262162) || matchesKeyCode(keys, 131101) || matchesKeyCode(keys, 131103)) {
                    // Kind 1, 2 or 3 depends on which key matched. For a slider, 1 toggles mute, 2
                    // raises and 3 lowers the volume.
                    int kind = 1;
                    if (!matchesKeyCode(keys, 262162)) {
                        if (matchesKeyCode(keys, 131101)) {
                            kind = 2;
                        } else if (matchesKeyCode(keys, 131103)) {
                            kind = 3;
                        }
                    }
                    applyAction(entry, kind);
                }
            }
            break;

        case 1:
            if (matchesKeyCode(keys, 131088)) {
                // nextState scrolls by bonusCount and is clamped to 0..cameraX, the same bounds
                // that decide the scroll arrows.
                nextState += bonusCount;
            }
            if (matchesKeyCode(keys, 131086)) {
                nextState -= bonusCount;
            }
            if (nextState > cameraX) {
                nextState = cameraX;
            }
            if (nextState < 0) {
                nextState = 0;
            }
            break;

        case 2:
            handleKeyInput(keys, heroStats[coinCount]);
            if (matchesKeyCode(keys, 131086) || matchesKeyCode(keys, 131088)) {
                backspaceFlag = true;
                lastMoveTime = currentTime;
            }
            return;
        }

        if (matchesKeyCode(keys, '+')) {
            // '+' at the root never pops the stack. It runs command 10 or 5 instead, matching the
            // soft-key label chosen in paintScreen.
            if (coinCount == 0) {
                if (continueAvailable) {
                    applyAction(10, 1);
                } else {
                    applyAction(5, 1);
                }
            } else {
                applyAction(12, 1);
            }
            return;
        }
    }

    private static void resetMenuLevel() {
        coinCount = -1;
    }

    private static void refreshMenu() {
        int item = heroStats[coinCount];
        // The menu header at 794 + dataTable[882 + menu] holds the view kind, cursorY, the item
        // count and then the item ids; -1 ids are skipped.
        short entryType = dataTable[882 + item];

        cursorX = dataTable[794 + entryType];
        cursorY = dataTable[794 + (entryType + 1)];
        hitPoints = 0;
        hintX = 0;

        if (cursorX == 5) {
            // The number of rows that fit between the list top at y 109 and the soft-key line.
            // With screen height 320 and font height 16: (320 - 1 - 16 - 109) / 18 = 10 rows.
            lastState = (screenHeight - 1 - getFontHeight(512) - 109) / getRowHeight();
        } else {
            lastState = (screenHeight - 1 - getFontHeight(512) - 109) / (getFontHeight(512) + 2);
        }

        if (cursorX == 0 || cursorX == 5) {
            int firstSelectable = -1;
            for (int j = 3; j < dataTable[794 + (entryType + 2)] + 3; j++) {
                short itemId;
                if ((itemId = dataTable[794 + (entryType + j)]) != -1) {
                    // Items with lock flag 2 are left out of the list. Flag 1 rows stay listed but
                    // are drawn in a different colour and cannot be chosen.
                    if (dataTable[893 + (itemId * 4 + 2)] != 2) {
                        itemCounts[hitPoints] = itemId;
                        if (firstSelectable == -1 && dataTable[893 + (itemId * 4 + 2)] == 0) {
                            firstSelectable = hitPoints;
                        }
                        hitPoints++;
                    }
                }
            }
            // If the remembered row is now locked, the selection jumps to the first selectable
            // row. If there is none, it stays where it is.
            if (dataTable[893 + (itemCounts[livesCount] * 4 + 2)] != 0) {
                if (firstSelectable > -1) {
                    livesCount = firstSelectable;
                }
            }
        } else if (cursorX == 1) {
            String text = "";
            short subType = dataTable[794 + (entryType + 2)];
            short subValue = dataTable[794 + (entryType + 3)];
            switch (subType) {
            case 1:
                text = labels[subValue];
                if (item == 3) {
                    text += "\n\n" + labels[93];
                }
                break;
            case 2:
                if (subValue < 256) {
                    text = exportScores(subValue);
                }
                break;
            }
            // Text wraps to the screen width less a 34 px margin on each side, matching the x of
            // 34 used by drawLines.
            wrapAndDraw(512, text, screenWidth - 34 - 34, screenHeight - 1 - getFontHeight(512) - 109, false);
            nextState = 0;
            // A text page counts as a single row.
            hitPoints++;
        } else if (cursorX == 2) {
            showIntro(item);
        }
        onStateEnter(item);
    }

    /**
     * heroStats is a stack of menu ids indexed by coinCount, with -1 meaning empty. heroLevels
     * keeps each parent's selected row so popMenu can restore it. The arrays allow at most five
     * levels.
     */
    private static void pushMenu(int item) {
        if (coinCount >= 0) {
            heroLevels[coinCount] = livesCount;
        }
        coinCount++;
        heroStats[coinCount] = item;
        livesCount = 0;
        refreshMenu();
    }

    private static void popMenu() {
        coinCount--;
        livesCount = heroLevels[coinCount];
        refreshMenu();
    }

    private static int findItemIndex(int item, int value) {
        short entryType = dataTable[882 + item];
        for (int i = 0; i < dataTable[794 + (entryType + 2)]; i++) {
            // The index counts raw header items, including -1 slots. -1 means the value is not in
            // the menu.
            if (dataTable[794 + (entryType + 3 + i)] == value) {
                return i;
            }
        }
        return -1;
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (frozen) {
            return;
        }
        // Subtraction binds before the shift, so size is (font height + 1) / 2, half the soft-key
        // band. With font height 16 it is 8.
        int size = screenHeight - (screenHeight - 1 - getFontHeight(512)) >> 1;
        int centerY = screenHeight - size;
        int centerX = screenWidth >> 1;
        int halfWidth = size;
        // Shadow first, then the white arrows one pixel up and right
        graphics.setColor(0);
        if (showUp) {
            drawTriangle(centerX - halfWidth, centerY - 1, centerX, centerY - size - 1, centerX + halfWidth, centerY - 1);
        }
        if (showDown) {
            drawTriangle(centerX - halfWidth, centerY + 1, centerX, centerY + size + 1, centerX + halfWidth, centerY + 1);
        }
        centerX++;
        centerY--;
        graphics.setColor(0xffffff);
        if (showUp) {
            drawTriangle(centerX - halfWidth, centerY - 1, centerX, centerY - size - 1, centerX + halfWidth, centerY - 1);
        }
        if (showDown) {
            drawTriangle(centerX - halfWidth, centerY + 1, centerX, centerY + size + 1, centerX + halfWidth, centerY + 1);
        }
    }

    private static void drawSideArrows(boolean showLeft, boolean showRight, int spanWidth, int y) {
        if (frozen) {
            return;
        }
        int midY = y + (getFontHeight(512) + 2 >> 1);
        int halfHeight = getFontHeight(512) + 2 >> 1;
        int halfSpan = spanWidth >> 1;
        int leftX = (screenWidth >> 1) - halfSpan;
        int rightX = (screenWidth >> 1) + halfSpan;
        // The arrow width is forced odd so the tip sits on a whole pixel.
        int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
        int clipped = 0;
        if (leftX - arrowWidth < 0) {
            leftX = arrowWidth;
            clipped = 1;
        }
        if (rightX + arrowWidth >= screenWidth) {
            rightX = screenWidth - arrowWidth;
            clipped = 1;
        }
        // Arrows pulled in from the screen edge are drawn only while backspaceFlag is set, which
        // input handling sets on each move.
        if (clipped == 0 || backspaceFlag) {
            graphics.setColor(0xffffff);
            if (showLeft) {
                drawTriangle(leftX - 1, midY - halfHeight, leftX - arrowWidth, midY, leftX - 1, midY + halfHeight);
            }
            if (showRight) {
                drawTriangle(rightX + 1, midY - halfHeight, rightX + arrowWidth, midY, rightX + 1, midY + halfHeight);
            }
        }
    }

    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (frozen) {
            return;
        }
        textColor = 0;
        graphics.setColor(0xffffff);
        if (leftLabel != -1) {
            // In landscape the two labels sit on the right edge, left label at the bottom and
            // right label at the top. In portrait they sit in the bottom corners.
            if (screenWidth > screenHeight) {
                // Anchor 24 is RIGHT|TOP and 20 is LEFT|TOP in Graphics anchor bits.
                drawStyledText(512, labels[leftLabel], screenWidth - (screenWidth >> 6) - 1, screenHeight - 1 - getFontHeight(512),
                        24);
            } else {
                drawStyledText(512, labels[leftLabel], (screenWidth >> 6) + 1, screenHeight - 1 - getFontHeight(512), 20);
            }
        }
        if (rightLabel != -1) {
            if (screenWidth > screenHeight) {
                drawStyledText(512, labels[rightLabel], screenWidth - (screenWidth >> 6) - 1, screenHeight >> 6, 24);
            } else {
                drawStyledText(512, labels[rightLabel], screenWidth - (screenWidth >> 6) - 1, screenHeight - 1
                        - getFontHeight(512), 24);
            }
        }
    }

    private static void paintScreen() {
        setClipRect(0, 0, screenWidth, screenHeight);
        if (introDone) {
            renderBackdrop();
            int y = 0;
            textColor = 0;
            graphics.setColor(fallingFlag ? 0xffffcc : 0xffffff);
            drawLines(512, 34, 109, dialogCursor * bonusCount);
            boolean showUp = false;
            if (dialogCursor > 0) {
                showUp = true;
            }
            boolean showDown = false;
            if (dialogCursor < bonusTimer2 - 1) {
                showDown = true;
            }
            drawScrollArrows(showUp, showDown);
            drawSoftKeys(1, 2);
            return;
        }
        if (dialogOpen2) {
            drawIntroAnimation();
            drawSoftKeys(90, -1);
            return;
        }

        drawingMenu = true;
        renderBackdrop();
        int y = 109;
        int highlight = -1;
        int extra = 0;
        boolean showUp = false;
        boolean showDown = false;
        int softKey;
        if (coinCount > 0) {
            softKey = 5;
        } else if (continueAvailable) {
            softKey = 8;
        } else {
            softKey = 7;
        }
        switch (cursorX) {
        case 0:
            for (int row = hintX; row < hitPoints; row++) {
                if (row - hintX >= lastState) {
                    break;
                }
                int base = itemCounts[row] * 4;
                short type = dataTable[893 + base];
                short data = dataTable[893 + (base + 1)];
                short locked = dataTable[893 + (base + 2)];
                short labelId = dataTable[893 + (base + 3)];
                String text = labels[labelId];
                int color = 0xfee048;
                if (type == 4) {
                    text += " : ";
                    if (effectFlags[data] == 1) {
                        text += labels[9];
                    } else {
                        text += labels[10];
                    }
                }
                int textX = screenWidth >> 1;
                if (type == 5) {
                    text += " : ";
                    int labelWidth = getTextWidth(512, text);
                    int valWidth = labelWidth + getQuarterWidth();
                    int barX = (screenWidth >> 1) - (valWidth >> 1) + labelWidth;
                    textX = barX - (labelWidth >> 1);
                    // Slider value 0 shows the volume in effectFlags[1] rather than the on/off
                    // flag.
                    if (data == 0) {
                        drawBar(barX, y, getQuarterWidth(), getFontHeight(512) + 2, effectFlags[1]);
                    } else {
                        drawBar(barX, y, getQuarterWidth(), getFontHeight(512) + 2, effectFlags[data]);
                    }
                }
                if (locked == 1) {
                    color = 0xc3722a;
                } else if (row == livesCount) {
                    color = 0xffffff;
                    if (type == 4) {
                        highlight = 6;
                    } else if (type == 5) {
                        if (data == 0) {
                            // The highlight label depends on whether the volume is nonzero.
                            highlight = 9 + (effectFlags[1] != 0 ? 1 : 0);
                        } else {
                            highlight = 9 + (effectFlags[data] != 0 ? 1 : 0);
                        }
                    } else {
                        highlight = 4;
                    }
                }
                textColor = 0;
                graphics.setColor(color);
                // Anchor 17 is HCENTER|TOP.
                drawStyledText(512, text, textX, y, 17);
                if (type == 5 || type == 6) {
                    if (row == livesCount) {
                        // base >> 2 gives back the entry index, so this recomputes the label width
                        // shown above.
                        int labelWidth = getTextWidth(512, labels[dataTable[893 + ((base >> 2) * 4 + 3)]] + (type == 5 ? " : " : ""));
                        int barX = labelWidth + (type == 5 ? getQuarterWidth() : 1) + 2;
                        drawSideArrows(true, true, barX + (screenWidth >> 6), y);
                    }
                }
                y += getFontHeight(512) + 2;
            }
            if (hintX > 0) {
                showUp = true;
            }
            if (hintX < hitPoints - lastState) {
                showDown = true;
            }
            drawScrollArrows(showUp, showDown);
            drawSoftKeys(highlight, softKey);
            return;

        case 1:
            textColor = 0;
            graphics.setColor(0xfee048);
            drawLines(512, 34, 109, nextState);
            if (nextState > 0) {
                showUp = true;
            }
            if (nextState < cameraX) {
                showDown = true;
            }
            drawScrollArrows(showUp, showDown);
            drawSoftKeys(-1, softKey);
            return;

        case 2:
            drawTitleBar(heroStats[coinCount]);
            break;

        case 5:
            for (int row = hintX; row < hitPoints; row++) {
                if (row - hintX >= lastState) {
                    break;
                }
                int base = itemCounts[row] * 4;
                short type = dataTable[893 + base];
                short locked;
                if ((locked = dataTable[893 + (base + 2)]) != 1) {
                    if (row == livesCount) {
                        if (type != 4 && type != 5) {
                            highlight = 4;
                        } else {
                            highlight = 6;
                        }
                    }
                }
                drawLevelRow(y, base >> 2);
                y += getRowHeight();
            }
            if (hintX > 0) {
                showUp = true;
            }
            if (hintX < hitPoints - lastState) {
                showDown = true;
            }
            drawScrollArrows(showUp, showDown);
            drawSoftKeys(highlight, softKey);
            return;

        default:
            break;
        }
    }

    private static void adjustVolume(int channel, int step) {
        if (channel == 0) {
            byte previous = effectFlags[1];
            if (step == 100) {
                if (effectFlags[1] > 0) {
                    effectFlags[1] = 0;
                } else {
                    effectFlags[1] = 64;
                }
            } else if (step > 0) {
                // The volume in effectFlags[1] moves in steps of 8 through 0..64 and wraps: 64 + 8
                // = 72 becomes 0, and 0 - 8 = -8 becomes 64.
                if ((effectFlags[1] += 8) > 64) {
                    effectFlags[1] = 0;
                }
            } else if ((effectFlags[1] -= 8) < 0) {
                effectFlags[1] = 64;
            }
            // effectFlags[0] is the sound on/off flag and always follows whether the volume is
            // nonzero.
            if (effectFlags[1] == 0) {
                effectFlags[0] = 0;
            } else {
                effectFlags[0] = 1;
                refreshSound();
            }
            // The hint is redrawn only when the volume crosses zero in either direction.
            if (effectFlags[1] == 0 && previous != 0 || effectFlags[1] != 0 && previous == 0) {
                drawHint(1);
            }
            setSound(effectFlags[1]);
            return;
        }
    }

    private static int getQuarterWidth() {
        return screenWidth >> 2;
    }

    private static void drawBar(int x, int y, int width, int height, int level) {
        // Eight segments, lit in proportion to a level of 0..64
        int step = (width << 8) / 8;
        for (int segment = 0; segment < 8; segment++) {
            if (level * 8 >> 6 > segment) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0);
            }
            graphics.fillRect(x + segment * (step >> 8), y + 1 + (height >> 4) - 1, (step >> 8) - 1, height - 2 - (height >> 3));
        }
    }

    private static int insertScore(int tableId, String name, int score, int level, int playerId, String extra) {
        if (scoreTableId != tableId || scoreTable == null) {
            loadScores(tableId);
        }
        int inserted = -1;
        int pos = 0;
        while (pos < 10) {
            // Rows are kept in descending score order. A new score goes before the first row it
            // strictly beats, so a tie ranks below the older entry. If it beats none of the ten
            // rows, nothing changes and -1 is returned.
            if (score <= scoreTable[pos]) {
                pos++;
                continue;
            }
            // Player id 0 is anonymous and always gets a new row. Rows pos..8 shift down one and
            // row 9 falls off the table.
            if (playerId == 0) {
                for (int row = 8; row >= pos; row--) {
                    for (int column = 0; column < 5; column++) {
                        scoreTable[row + 1 + 10 * column] = scoreTable[row + 10 * column];
                    }
                    for (int column = 0; column < 2; column++) {
                        scoreNames[row + 1 + 10 * column] = scoreNames[row + 10 * column];
                    }
                }
            } else {
                // A player keeps a single entry: replace it if the new score ranks higher
                int existing = -1;
                for (int row = 0; row < 10; row++) {
                    if (scoreTable[row + 40] == playerId) {
                        existing = row;
                    }
                }
                if (existing == -1) {
                    for (int row = 8; row >= pos; row--) {
                        for (int column = 0; column < 5; column++) {
                            scoreTable[row + 1 + 10 * column] = scoreTable[row + 10 * column];
                        }
                        for (int column = 0; column < 2; column++) {
                            scoreNames[row + 1 + 10 * column] = scoreNames[row + 10 * column];
                        }
                    }
                } else {
                    // The player's existing entry already ranks at or above this position, so the
                    // new score is dropped and nothing is saved.
                    if (existing < pos) {
                        break;
                    }
                    // Rows pos..existing-1 shift down over the old entry, so the player still has
                    // only one row. When existing equals pos, the row is simply overwritten.
                    if (existing > pos) {
                        for (int row = existing - 1; row >= pos; row--) {
                            for (int column = 0; column < 5; column++) {
                                scoreTable[row + 1 + 10 * column] = scoreTable[row + 10 * column];
                            }
                            for (int column = 0; column < 2; column++) {
                                scoreNames[row + 1 + 10 * column] = scoreNames[row + 10 * column];
                            }
                        }
                    }
                }
            }
            scoreTable[pos] = score;
            // This is a placeholder rank; the loop below recomputes every rank.
            scoreTable[pos + 10] = pos;
            scoreTable[pos + 20] = level;
            // Seconds since the epoch, so the value fits the int column; loadScores and saveScores
            // must keep the same column layout.
            scoreTable[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreTable[pos + 40] = playerId;
            scoreNames[pos] = name;
            scoreNames[pos + 10] = extra == null ? "" : extra;
            inserted = pos;
            break;
        }
        if (inserted < 0) {
            return -1;
        }
        // Recompute ranks; equal scores of registered players share a rank
        int rank = 1;
        int lastScore = -1;
        for (int row = 0; row < 10; row++) {
            // For example, scores 500, 500, 400, where the second row has a nonzero player id,
            // give ranks 1, 1, 3. An anonymous tie still gets its own row number.
            if (scoreTable[row] == lastScore && scoreTable[row + 40] != 0) {
                scoreTable[row + 10] = rank;
            } else {
                scoreTable[row + 10] = row + 1;
                rank = row + 1;
                lastScore = scoreTable[row];
            }
        }
        saveScores();
        return inserted;
    }

    private static boolean loadScores(int tableId) {
        if (scoreTable == null) {
            scoreTable = new int[50];
            scoreNames = new String[20];
        }
        scoreTableId = tableId;
        byte[] data;
        // The record name is "420" followed by the table id. The read order (50 ints, then 20 UTF
        // strings) must match saveScores exactly.
        if ((data = loadRecord(new StringBuffer("420").append(scoreTableId).toString())) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                for (int i = 0; i < scoreTable.length; i++) {
                    scoreTable[i] = dataIn.readInt();
                }
                for (int i = 0; i < scoreNames.length; i++) {
                    scoreNames[i] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {}
            return true;
        }
        // When no record exists, defaults are written to storage and false is returned.
        resetScoreTable(tableId);
        return false;
    }

    private static boolean saveScores() {
        // A negative table id means no table is selected, and nothing is written.
        if (scoreTableId < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < scoreTable.length; i++) {
                dataOut.writeInt(scoreTable[i]);
            }
            for (int i = 0; i < scoreNames.length; i++) {
                dataOut.writeUTF(scoreNames[i]);
            }
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            return saveRecord(new StringBuffer("420").append(scoreTableId).toString(), data);
        } catch (Exception e) {}
        return saved;
    }

    private static void resetScores() {
        // resetScoreTable overwrites scoreTableId, so the current selection is restored
        // afterwards.
        int previousTable = scoreTableId;
        for (int table = 0; table < 1; table++) {
            resetScoreTable(table);
        }
        scoreTableId = previousTable;
    }

    private static void resetScoreTable(int tableId) {
        if (scoreTable == null) {
            scoreTable = new int[50];
            scoreNames = new String[20];
        }
        scoreTableId = tableId;
        for (int row = 0; row < 10; row++) {
            scoreTable[row + 10] = row + 1;
            scoreTable[row] = defaultScore(row);
            scoreTable[row + 20] = defaultLevel();
            scoreNames[row] = defaultName(row);
            scoreTable[row + 40] = 0;
            scoreTable[row + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[row + 10] = "";
        }
        saveScores();
    }

    private static String exportScores(int tableId) {
        if (scoreTableId != tableId) {
            loadScores(tableId);
        }
        StringBuffer buffer = new StringBuffer();
        for (int row = 0; row < 10; row++) {
            // Each row is the rank, a space and the name, then the score, separated by these two
            // control characters.
            buffer.append('\u0014');
            buffer.append(scoreTable[row + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[row]);
            buffer.append('\u0015');
            buffer.append(scoreTable[row]);
        }
        return buffer.toString();
    }

}
