import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Part of the GameScreen class. It holds the shared state of the game canvas, the text
// layout routine that breaks a string into lines and runs, the text-drawing helper, the
// name-entry and key-handling code, and the loading screen, banner and background drawing.
public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortTables;
    public static int[] intTable = new int[991];
    public static int[] intBuffer;
    public static Player player;
    public static Object[] resources;

    public static int screenWidth;

    public static int screenHeight;
    /**
     * MIDP system face, plain style, small size.
     */
    public static Font systemFont = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int selection = -1;
    public static int startHeight = screenHeight;
    public static int tickCount;
    public static int currentTime;
    public static int stage;
    public static boolean inputChanged;
    public static int counter;
    public static byte[] settings;
    public static short[] stateTable;
    public static int[] keyCodes;
    public static boolean textPending;
    public static String[] labels = new String[121];
    public static boolean paintPending;

    public static Graphics graphics;
    public static boolean painted;
    public static boolean continueAvailable;
    public static boolean assetsLoaded;
    public static boolean paused;
    public static boolean fullRepaint;
    public static boolean promptShown;

    public static Thread gameThread;

    public static GameScreen instance;

    public static boolean exitRequested;
    public static int posX;
    public static int posY;
    public static int targetX;
    public static int targetY;
    public static int frame;
    public static int frameDelay;
    public static int timer;
    public static int phase;
    public static int[] iconTable;
    public static String titleText;

    // Text runs: six shorts per word, or a single negative entry that switches font or colour.
    public static short dataTable[] = new short[840];
    // Top offset of every laid-out line.
    public static short entityXs[] = new short[140];
    // Icons: four shorts per icon (id, x, y, height).
    public static short entityYs[] = new short[80];
    public static int bulletCount;
    public static int line_index;
    public static int comboCount;
    public static int entryCount;
    public static int maxWidth;
    public static int textHeight;
    public static int layoutIconSet;
    public static int savedIconSet;
    public static int text_columns;
    public static int bottomIndex;
    public static int rowbuffer;
    public static int savedFont;
    public static int savedWidth;
    public static int savedHeight;
    public static String savedText;
    public static boolean savedCentered;
    public static int textWidth;
    public static int rowcount;
    public static boolean optionChanged;
    public static String playerName;
    public static int type;
    public static boolean promptActive;
    public static int maxNameLength;
    public static int lastTapX;
    public static int action_arrow_active;
    public static int lastTapAnim;
    public static byte[] keyOffsets;
    public static byte[] keyChars;
    public static boolean facingLeft;
    public static boolean facingRight;
    public static int showing_itemboxes;
    public static int autoTimer;
    public static int animFrame;
    public static int animSpeed;
    public static boolean fallingFlag;
    public static int enemyCount;
    public static boolean bossDefeated;
    public static int roundCount;
    public static int lifeCount;
    public static int bombCount;
    public static int levelFactor;
    public static int streak;
    public static int bonusTime;
    public static short[] palette;
    public static int bossTimer;
    public static int worldNumber;
    public static int lastKeyCode;
    public static byte[] saveData;
    public static boolean hardMode;
    public static int splashEndTime;
    public static boolean bonusActive2;

    /**
     * Lays the text out for a box x wide (less 2) and y high, always centred, with align used as
     * the store flag. text_columns is then the number of whole lines that fit, at least 1.
     */
    private static void wrapAndDraw(int font, String text, int x, int y, boolean align) {
        breakLines(-1, font, text, x - 2, y, align, true);
        text_columns = y / getFontHeight(font);
        if (text_columns < 1)
            text_columns = 1;
        bottomIndex = 1;
        // Counts pages. A new page starts one line before the first line whose top is maxWidth or
        // more below the current page start. With tops 0, 14, 28, 42 and height 30, page 2 starts
        // at line 2.
        for (int i = 1; i < entryCount; i++)
            if (entityXs[i] - entityXs[rowcount] >= maxWidth) {
                rowcount = i - 1;
                bottomIndex++;
            }

        // rowbuffer is the last top line from which the rest of the text fits.
        rowbuffer = comboCount - 1;
    }

    private static void breakLines(int iconSet, int font, String text, int width, int height, boolean store,
            boolean centered) {
        rowcount = 0;
        entryCount = 0;
        int lastYield = (int) System.currentTimeMillis();
        optionChanged = false;
        // With store set, the arguments are kept in the saved fields; the layout itself does not
        // read them back.
        if (store) {
            savedIconSet = iconSet;
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        layoutIconSet = iconSet;
        titleText = null;
        titleText = text;
        // maxWidth holds the visible height, which drawLines and wrapAndDraw measure against.
        maxWidth = height;
        bulletCount = 0;
        comboCount = 0;
        textWidth = 0;
        int runPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(font);
        int spaceWidth = getTextWidth(font, " ");
        int lineHeight = 0;
        int align = centered ? 2 : 0;
        entityXs[0] = 0;
        int lineCount = 1;
        int x = 0;
        int right = width;
        int iconPos = 0;
        int indentLeft = 0;
        int indentRight = right;
        int floatBottom = -1;
        int iconVAlignStart = 0;
        int iconAlignStart = 0;
        int wordWidth = 0;
        int runVAlignStart = 0;
        boolean alignChanged = false;
        int runAlignStart = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            // Long texts: let the rest of the program run now and then.
            if ((!continueAvailable || !assetsLoaded && continueAvailable)
                    && (int) (System.currentTimeMillis() - lastYield) > 250) {
                serviceEvents();
                lastYield = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            boolean endLine = false;
            boolean hardBreak = false;
            switch (ch) {
                case '\n':
                    if (lineY < floatBottom - lineHeight) {
                        lineY = floatBottom - lineHeight;
                    }
                    floatBottom = -1;
                    endLine = true;
                    hardBreak = true;
                    break;
                // Tags of the form <code><number>: font (0x13), inline icon (0x19),
                // colour (0x1b) and floating icon (0x1c).
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    int tagStart = pos - 1;
                    int value = 0;
                    // The number runs up to a ':', so a tag must be closed by one or charAt throws
                    // at the end of the text. Each digit is taken as its char minus '0', with no
                    // check.
                    for (; text.charAt(pos) != ':'; pos++) {
                        value = value * 10 + (text.charAt(pos) - 48);
                    }
                    pos++;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // Colour tags are stored 16383 further down than font tags so that
                            // drawLines can tell them apart: -(v+1) for a font, -(v+1+16383) for a
                            // colour. A font value must stay below 16383 or it reads back as a
                            // colour, and a colour value above 16384 no longer fits in a short.
                            dataTable[runPos++] = (short) -(value + 1 + 16383);
                            break;
                        }
                        dataTable[runPos++] = (short) -(value + 1);
                        spaceWidth = getTextWidth(font = getStyleFont(), " ");
                        fontHeight = getFontHeight(font);
                        if (x == segmentStart) {
                            lineHeight = fontHeight;
                        }
                        break;
                    }
                    int iconSize = getIconSize(iconSet, value);
                    // getIconSize packs the width in the high 16 bits and the height in the low
                    // 16. For example, 0x00200010 gives 32 wide and 16 high.
                    int iconWidth = iconSize >> 16 & 0xFFFF;
                    int iconHeight = iconSize & 0xFFFF;
                    if (ch == '\u0019') {
                        itemX = x;
                        // An inline icon that overflows is retried on the next line by rewinding
                        // to its tag. One wider than the whole width is placed anyway, because a
                        // retry would never fit.
                        if ((x += iconWidth) > right && width >= iconWidth) {
                            pos = tagStart;
                            endLine = true;
                            break;
                        }
                        entityYs[iconPos++] = (short) value;
                        entityYs[iconPos++] = (short) itemX;
                        entityYs[iconPos++] = (short) lineY;
                        entityYs[iconPos++] = (short) iconHeight;
                        if (lineHeight < iconHeight) {
                            lineHeight = iconHeight;
                        }
                        segmentEnd = x;
                        if (pos == length) {
                            endLine = true;
                        }
                        break;
                    }
                    // A floating icon is placed only at the very start of a line. Anywhere else
                    // the line is ended and the tag is read again on the next line.
                    if (x == 0) {
                        switch (align) {
                            case 0:
                                itemX = 0;
                                // Left float: the icon sits at 0, and lines start after it until
                                // lineY passes floatBottom.
                                indentLeft = iconWidth;
                                x = iconWidth;
                                break;
                            case 1: {
                                // Right float: the icon sits at the right edge, and text wraps
                                // before it.
                                int left = width - iconWidth;
                                itemX = left;
                                indentRight = left;
                                right = left;
                                break;
                            }
                            case 2:
                                // A centred float gets a line of its own. A line top is added for
                                // every font height the icon covers, so scrolling by lines steps
                                // through it.
                                itemX = (width - iconWidth) / 2;
                                lineHeight = iconHeight;
                                endLine = true;
                                hardBreak = true;
                                for (int offset = fontHeight; offset < iconHeight; offset += fontHeight) {
                                    entityXs[lineCount] = (short) (lineY + offset);
                                    lineCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        segmentStart = x;
                        // Lines keep the float's indents until lineY passes this point, two pixels
                        // below the icon.
                        floatBottom = lineY + iconHeight + 2;
                        entityYs[iconPos++] = (short) value;
                        entityYs[iconPos++] = (short) itemX;
                        entityYs[iconPos++] = (short) lineY;
                        entityYs[iconPos++] = (short) iconHeight;
                        iconVAlignStart = iconPos;
                        iconAlignStart = iconPos;
                        break;
                    }
                    endLine = true;
                    hardBreak = true;
                    pos = tagStart;
                    break;
                }
                // Alignment switches: left, right, centre.
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    // 0x14, 0x15 and 0x16 become 0, 1 and 2.
                    nextAlign = ch - 20;
                    if (centered && align == 1 && nextAlign == 0 && x > segmentStart) {
                        endLine = true;
                    }
                    if (align == 2 && nextAlign != 2 && x > segmentStart) {
                        endLine = true;
                    }
                    break;
                case ' ':
                    // A space at the start of a segment adds no width, and a row of spaces counts
                    // once.
                    if (x > segmentStart) {
                        x += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default: {
                    pos--;
                    int wordStart = pos;
                    int lastFit = -1;
                    int available = right - x;
                    boolean breakAfter = false;
                    int fullWidth = indentRight - indentLeft;
                    // The scan carries on past spaces, so one run can hold several words. At each
                    // delimiter the text from wordStart is measured, and lastFit keeps the last
                    // delimiter that still fits.
                    for (; pos <= length; pos++) {
                        int code;
                        // Delimiters are space, newline, tab, the tag codes 19 to 28, and -1 for
                        // the end of the text.
                        if ((code = pos == length ? -1 : (int) text.charAt(pos)) == 32 || code == 10 || code == 9
                                || code >= 19 && code <= 28 || code == -1) {
                            int measured;
                            if ((measured = getTextWidth(font, text.substring(wordStart, pos))) > available) {
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    // The run was cut at an earlier space. If what overflowed
                                    // would fit on an empty line, end this line straight after the
                                    // run.
                                    if (code == 32 && measured - wordWidth < fullWidth) {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                // The word fits on an empty line but not in what is left, so
                                // rewind and place it on the next line.
                                if (available < fullWidth && measured < fullWidth) {
                                    pos = wordStart;
                                    endLine = true;
                                    break;
                                }
                                // The word is wider than a whole line: cut it where it fits.
                                pos = wordStart + 1;
                                int partWidth;
                                int fitWidth = partWidth = getTextWidth(font, text.substring(wordStart, pos));
                                for (; partWidth < available; partWidth = getTextWidth(font, text.substring(wordStart, pos))) {
                                    pos++;
                                    fitWidth = partWidth;
                                }
                                wordWidth = fitWidth;
                                // If not one character fits, end the line when a character would
                                // fit on an empty line. Otherwise take a single character anyway
                                // so that pos always moves on.
                                if (wordStart == --pos) {
                                    if (partWidth < fullWidth) {
                                        endLine = true;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = getTextWidth(font, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = measured;
                            if (code != 32) {
                                // Before a newline, tab, tag or the end of the text, trailing
                                // spaces are dropped from the width so they do not shift the
                                // alignment.
                                for (; text.charAt(pos - 1) == ' '; pos--) {}
                                int trimmedWidth = 0;
                                if (pos > wordStart) {
                                    trimmedWidth = getTextWidth(font, text.substring(wordStart, pos));
                                }
                                wordWidth = trimmedWidth;
                                break;
                            }
                        }
                    }
                    // If the scan ended the line, pos was rewound and nothing is stored, so the
                    // text is laid out again on the next line.
                    if (!endLine) {
                        itemX = x;
                        segmentEnd = x += wordWidth;
                        // A run is six shorts: start in text, length, x, y, width and height.
                        dataTable[runPos++] = (short) wordStart;
                        dataTable[runPos++] = (short) (pos - wordStart);
                        dataTable[runPos++] = (short) itemX;
                        dataTable[runPos++] = (short) lineY;
                        dataTable[runPos++] = (short) wordWidth;
                        dataTable[runPos++] = (short) fontHeight;
                        if (breakAfter) {
                            endLine = true;
                        }
                        if (lineHeight < fontHeight) {
                            lineHeight = fontHeight;
                        }
                    }
                    break;
                }
            }
            if (pos == length) {
                endLine = true;
            }
            if (alignChanged || endLine) {
                if (textWidth < x) {
                    textWidth = x;
                }
                if (align != 0) {
                    // Shift the finished segment to the right or to the centre.
                    int shift = right - segmentEnd;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    // Tag entries are a single short and are stepped over one at a time. Runs are
                    // moved by their x.
                    while (runAlignStart < runPos) {
                        if (dataTable[runAlignStart] >= 0) {
                            dataTable[runAlignStart + 2] += shift;
                            runAlignStart += 6;
                            continue;
                        }
                        runAlignStart++;
                    }
                    for (; iconAlignStart < iconPos; iconAlignStart += 4) {
                        entityYs[iconAlignStart + 1] += shift;
                    }
                    if (align == 1) {
                        textWidth = right;
                        x = segmentStart;
                        right = segmentStart + shift;
                    } else if (nextAlign == 1) {
                        x = segmentEnd;
                    } else {
                        x = segmentStart;
                        right -= segmentEnd;
                    }
                } else {
                    runAlignStart = runPos;
                    iconAlignStart = iconPos;
                }
                segmentStart = x;
                alignChanged = false;
                align = nextAlign;
            }
            if (endLine) {
                // Centre every run and icon of the line vertically.
                while (runVAlignStart < runPos) {
                    if (dataTable[runVAlignStart] >= 0) {
                        dataTable[runVAlignStart + 3] += (lineHeight - dataTable[runVAlignStart + 5]) / 2;
                        runVAlignStart += 6;
                        continue;
                    }
                    runVAlignStart++;
                }
                for (; iconVAlignStart < iconPos; iconVAlignStart += 4) {
                    entityYs[iconVAlignStart + 2] += (lineHeight - entityYs[iconVAlignStart + 3]) / 2;
                }
                lineY += lineHeight;
                if (hardBreak) {
                    lineY += 0;
                }
                lineHeight = fontHeight;
                // Once the line passes the bottom of a float, the full width comes back.
                if (lineY > floatBottom) {
                    x = 0;
                    right = width;
                    indentLeft = 0;
                    indentRight = width;
                } else {
                    x = indentLeft;
                    right = indentRight;
                }
                segmentStart = x;
                segmentEnd = x;
                entityXs[lineCount] = (short) lineY;
                lineCount++;
            }
        }
        // If a float reaches below the last line, line tops are added in font-height steps until
        // it is covered.
        while (lineY <= floatBottom) {
            lineY += fontHeight;
            entityXs[lineCount] = (short) lineY;
            lineCount++;
        }
        textHeight = lineY;
        bulletCount = runPos;
        line_index = iconPos;
        entryCount = lineCount;
        // Find the first line from which the rest of the text fits into the height.
        while (lineCount > 1) {
            lineCount--;
            if (entityXs[entryCount - 1] - entityXs[lineCount - 1] > height) {
                lineCount++;
                break;
            }
        }
        comboCount = lineCount;
        optionChanged = true;
        textPending = false;
    }

    private static void drawLines(int font, int x, int y, int topLine) {
        if (!optionChanged)
            return;

        int color = graphics.getColor();
        int baseFont = font;
        int pos = 0;
        short top = entityXs[topLine];
        while (pos < bulletCount) {
            if (dataTable[pos] >= 0) {
                int offsetY;
                // Only items whose whole height lies in the window from the top line down maxWidth
                // are drawn. Items are stored top to bottom, so the first one below the window
                // ends the loop. Font and colour tags before it have already been applied.
                if ((offsetY = dataTable[pos + 3] - top) >= 0 && offsetY <= maxWidth - dataTable[pos + 5]) {
                    int drawY = offsetY + y;
                    int drawX = x + dataTable[pos + 2];
                    short start = dataTable[pos];
                    drawStyledText(font, titleText.substring(start, start + dataTable[pos + 1]), drawX, drawY, 20);
                } else if (offsetY >= 0) {
                    break;
                }
                pos += 6;
                continue;
            }
            int tag;
            // Tag 0 restores the font passed in, or the colour found on entry.
            if ((tag = -dataTable[pos] - 1) < 16383) {
                font = tag == 0 ? baseFont : getStyleFont();
            } else {
                tag -= 16383;
                graphics.setColor(tag == 0 ? color : getColorForState(tag));
            }
            pos++;
        }
        for (int i = 0; i < line_index; i += 4) {
            int offsetY;
            if ((offsetY = entityYs[i + 2] - top) >= 0 && offsetY <= maxWidth - entityYs[i + 3]) {
                int drawX = x + entityYs[i + 1];
                drawIcon(layoutIconSet, entityYs[i], drawX, offsetY + y);
            } else if (offsetY >= 0) {
                break;
            }
        }
        // The caller's colour is put back even after colour tags.
        graphics.setColor(color);
    }

    /**
     * Clears the name once, on the first edit after promptText starts.
     */
    private static void clearInput() {
        if (!facingRight) {
            facingRight = true;
            playerName = "";
        }
    }

    /**
     * Runs its own frame loop until the confirm key sets facingLeft or gameThread becomes null,
     * then returns the name. assetsLoaded is cleared during the prompt and put back on exit.
     */
    private static String promptText(String text, String initial, int inputType, int maxLength) {
        type = inputType;
        keyChars = readChunk(0, 0, 51, (byte[]) null);
        // keyOffsets holds 11 bounds, so key i owns keyChars from keyOffsets[i] up to just before
        // keyOffsets[i + 1].
        keyOffsets = readChunk(0, 51, 11, (byte[]) null);
        maxNameLength = maxLength;
        if (initial == null) {
            playerName = "";
        } else {
            playerName = initial;
        }
        lastTapAnim = 0;
        promptActive = true;
        facingLeft = false;
        lastTapX = -1;
        action_arrow_active = currentTime;
        boolean wasLoaded = assetsLoaded;
        assetsLoaded = false;
        resetKeys();
        fullRepaint = true;
        promptShown = true;
        // With facingRight false, the first edit replaces the initial text (see clearInput).
        facingRight = false;
        while (!facingLeft && gameThread != null) {
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    break;
                }
            }
            processKeys();
            updateFrame();
            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();
            // Wait until the frame has been painted.
            do {
                // Clearing paintPending on every pass means a new repaint request restarts the
                // wait.
                paintPending = false;
                try {
                    Thread.yield();
                } catch (Exception e) {}
            } while (!painted || paintPending);
            fullRepaint = false;
        }
        keyChars = null;
        keyOffsets = null;
        promptActive = false;
        assetsLoaded = wasLoaded;
        return playerName;
    }

    private static void handleKey2(int keyCode) {
        // Key 46 ends the current multi-tap, so the next tap on the same key adds a new letter.
        if (matchesKeyCode(keyCode, 46)) {
            lastTapX = -1;
            return;
        }
        int tappedIndex;
        if ((tappedIndex = digitFromKey(keyCode)) != -1) {
            clearInput();
            // Multi-tap: the same key within a second cycles through its letters.
            if (lastTapX == tappedIndex && currentTime - action_arrow_active < 1000) {
                // Cycles through the key's letters. With keyOffsets 3 and 6 the index goes 0, 1,
                // 2, 0, and each step replaces the last character.
                if (++lastTapAnim == keyOffsets[tappedIndex + 1] - keyOffsets[tappedIndex]) {
                    lastTapAnim = 0;
                }
                if (playerName.length() > 0) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                String previous = playerName;
                playerName = new StringBuffer().append(previous).append((char) keyChars[keyOffsets[tappedIndex] + lastTapAnim]).toString();
            } else if (lastTapX != tappedIndex || currentTime - action_arrow_active >= 1000) {
                lastTapAnim = 0;
                // At maxNameLength the last character is replaced instead of the name growing.
                if (playerName.length() == maxNameLength) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                String previous = playerName;
                playerName = new StringBuffer().append(previous).append((char) keyChars[keyOffsets[tappedIndex] + lastTapAnim]).toString();
            }
            action_arrow_active = currentTime;
            lastTapX = tappedIndex;
            return;
        }
        // 262162 confirms the entry and ends the loop in promptText.
        if (matchesKeyCode(keyCode, 262162)) {
            facingLeft = true;
            return;
        }
        // 131105 deletes the last character and ends any multi-tap.
        if (matchesKeyCode(keyCode, 131105)) {
            clearInput();
            if (playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
                lastTapAnim = 0;
                inputChanged = true;
            }
            action_arrow_active = currentTime;
            lastTapX = -1;
        }
    }

    private static void tickTimers() {
        // If the clock is behind the last tick, the tick is moved back so the next check fires.
        if (showing_itemboxes > currentTime)
            showing_itemboxes = currentTime - 1000;
        // For 700 ms after animFrame while fallingFlag is set, the screen refreshes on every call.
        // Otherwise it refreshes every 500 ms, and autoTimer counts up then unless it is negative.
        if (fallingFlag && currentTime - animFrame < 700) {
            refreshScreen();
            return;
        }
        if (currentTime - showing_itemboxes > 500) {
            refreshScreen();
            showing_itemboxes = currentTime;
            if (autoTimer >= 0)
                autoTimer++;
        }
    }

    private static void drawMenu() {
        if (fallingFlag) {
            drawTransition();

            if (currentTime > splashEndTime) {
                boolean dialog = false;
                if (lastKeyCode == 9)
                    dialog = true;
                for (int i = 0; i < screenWidth; i += 22) {
                    drawTile(14, i, screenHeight >> 1, 36, 0);
                    if (dialog)
                        drawTile(14, i, screenHeight >> 1, 20, 0);
                }

                if (dialog) {
                    graphics.setColor(2831153);
                    graphics.fillRect(0, (screenHeight >> 1) - 16, screenWidth, 33);
                }
                textColor = 0;
                graphics.setColor(16777215);
                String string = labels[18];
                // Adds 0 to 3 dots, one more each second.
                for (int i = 0; i < (currentTime / 1000 & 3); i++) {
                    string = new StringBuffer().append(string).append('.').toString();
                }
                // Centred on the width without dots, so the text does not move as dots appear.
                drawStyledText(1024, string, (screenWidth >> 1) - (getTextWidth(1024, labels[18]) >> 1), (screenHeight >> 1) - 16 - 9 + (dialog ? 2 : 0), 20);

                if (dialog) {
                    graphics.setColor(16772778);
                    // levelFactor is taken as starting at 1 here.
                    drawStyledText(1024, labels[55 + levelFactor - 1], screenWidth >> 1, (screenHeight >> 1) + 16 - 9 - 2, 17);
                }
                return;
            }

            return;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        setClipRect((screenWidth >> 1) - screenWidth / 2 / 2, (screenHeight >> 1) - screenHeight / 15 - 1, screenWidth / 2 + 1, screenHeight / 15 + 1);
        for (int i = 0; i < screenHeight / 15; i++) {
            int i1 = (i << 8) / (screenHeight / 15);
            int j1 = 256 - i1;

            // Blends two colours by i1/256 in two multiplies. Red and blue share one (0x8800FF and
            // 0x330055, green zero, masked by ~0xff00ff) and green gets the other (masked by
            // 0xff0000); >> 8 brings both back to 0xRRGGBB. Row 0 gives 0x8888FF, and setColor
            // ignores the sign-extended high byte.
            graphics.setColor((8913151 * j1 + 3342421 * i1 & ~0xff00ff | 34816 * j1 + 17408 * i1 & 0xff0000) >> 8);

            drawHorizontalLine((screenWidth >> 1) - screenWidth / 2 / 2, (screenHeight >> 1) - screenHeight / 15 + i, (screenWidth >> 1) - screenWidth / 2 / 2 + screenWidth / 2);
        }

        // The stripe phase moves one pixel every 100 ms and repeats every two bar heights.
        int j = -(currentTime / 100) % (screenHeight / 15 * 2);

        for (; j < screenWidth / 2; j += screenHeight / 15 * 2) {
            for (int k = 0; k < screenHeight / 15; k++) {
                int l1 = (k << 8) / (screenHeight / 15);
                int i2 = 256 - l1;

                graphics.setColor((255 * i2 + 2228292 * l1 & ~0xff00ff | 13056 * l1 & 0xff0000) >> 8);
                // Each row starts one pixel further right, which slants the stripes.
                drawHorizontalLine((screenWidth >> 1) - screenWidth / 2 / 2 + k + j, (screenHeight >> 1) - screenHeight / 15 + k, (screenWidth >> 1) - screenWidth / 2 / 2 + screenHeight / 15 + k + j);
            }

        }

        graphics.setColor(0);
        graphics.drawRect((screenWidth >> 1) - screenWidth / 2 / 2, (screenHeight >> 1) - screenHeight / 15, screenWidth / 2, screenHeight / 15 - 1);
        setClipRect(0, 0, screenWidth, screenHeight);
    }

    private static void resetTimers() {
        fallingFlag = false;
        animSpeed = 0;
        showing_itemboxes = 0;
        // -1 stops autoTimer from counting in tickTimers.
        autoTimer = -1;
        enemyCount = 0;
        animFrame = 0;
    }

    private static void enterPlaying() {
        bossDefeated = false;
        updateOptionA();
        fallingFlag = true;
    }

    private static void updateOptionA() {
        if (settings[5] == 1) {
            stateTable[895] = 0;
            return;
        }
        stateTable[895] = 0x2;
    }

    /**
     * stateTable[971] is cleared only when settings[4] is above 1. It is set to 2 only while
     * continueAvailable holds and assets are not loaded; otherwise it is left as it is.
     */
    private static void updateOptionB() {
        if (!continueAvailable || assetsLoaded) {
            if (settings[4] > 1) {
                stateTable[971] = 0;
                return;
            }
            return;
        } else {
            stateTable[971] = 0x2;
            return;
        }
    }

    private static void startSurvival() {
        initScores(0);
        deleteRecord("survival");
    }

    /**
     * Each mode is tested on its own and other values do nothing. Mode 19 leaves exitRequested
     * unchanged.
     */
    private static void setMode(int mode) {
        if (mode == 1) {
            hardMode = false;
            clearSave();
            resetState3();
            bonusActive2 = false;
            resetTimer();
            animFrame = currentTime;
            exitRequested = true;
        }

        if (mode == 10) {
            resetMode(0);
            exitRequested = true;
        }

        if (mode == 0) {
            hardMode = false;
            loadGame();
            bonusActive2 = false;
            resetTimer();
            animFrame = currentTime;
            exitRequested = true;
        }

        if (mode == 11) {
            exitRequested = true;
            requestRestart();
        }

        if (mode == 19) {
            hardMode = false;
            setDifficulty(1);
            clearSave();
            bossTimer = 1;
            worldNumber = 1;
        }

        if (mode == 51) {
            hardMode = true;
            resetState3();
            bonusActive2 = false;
            resetTimer();
            animFrame = currentTime;
            exitRequested = true;
        }
    }

    private static void drawHint(int frame) {
        if (frame == 1) {
            if (settings[0] != 0)
                playTone(0, 128, 0);
        }
    }

    private static void drawBanner(String text, int width, int y, boolean align) {
        if (text == null || text.length() == 0) {
            return;
        }

        // Text width plus 8, rounded up to even: 51 gives 60 and 50 gives 58.
        int i1 = getTextWidth(1024, text) + 8 + 1 & -2;
        if (i1 < width) {
            i1 = width;
        }

        if (i1 > screenWidth) {
            i1 = screenWidth;
        }

        int j1 = (screenWidth >> 1) - (i1 >> 1);
        int k1 = j1 + i1;

        setClipRect(j1, 0, i1, screenHeight);
        for (int l1 = j1; l1 < k1; l1 += 22) {
            drawTile(14, l1, y, 20, 0);
        }

        setClipRect(0, 0, screenWidth, screenHeight);

        if (align && i1 <= screenWidth) {
            drawTile(12, j1, y, 24, 0);
            drawTile(13, k1, y, 20, 0);
        }

        textColor = 7487512;
        graphics.setColor(16703560);
        // Centres the text in a 33-pixel band, e.g. 9 for a 15-pixel font, never below 1.
        int i2 = 33 - getFontHeight(1024) >> 1;

        if (i2 < 1) {
            i2 = 1;
        }

        drawStyledText(1024, text, screenWidth >> 1, y + i2, 17);
    }

    private static void drawBackground(boolean isSplitscreen, boolean isDrawBoxAnimation, boolean invertAnim) {
        if (!isSplitscreen) {
            int l;
            if (invertAnim) {
                // The offset stays in [-66, 0] or [-67, -1], so the first row always covers the
                // top. The branch picks the scroll direction, one pixel per 100 ms.
                l = -(currentTime / 100) % 67;
            } else {
                l = ((currentTime / 100) % 67) - 67;
            }

            for (; l < screenHeight; l += 67) {
                for (int i1 = 0; i1 < screenWidth; i1 += 67) {
                    drawTile(15, i1, l, 20, 0);
                }
            }

        } else {
            graphics.setColor(14143663);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (isDrawBoxAnimation) {
            drawTile(11, screenWidth >> 1, 2, 17, 0);
        }

        int k;
        if (invertAnim) {
            // Side strips repeat every 113 pixels and move one pixel every 30 ms.
            k = -(currentTime / 30) % 113;
        } else {
            k = ((currentTime / 30) % 113) - 113;
        }

        for (; k < screenHeight; k += 113) {
            drawTile(16, 0, k, 20, 0);
            drawTile(16, screenWidth, k, 24, 4);
        }

    }

}
