import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    public static short[][] palettes;
    public static boolean paletteLoaded = false;
    /**
     * Scratch space for one frame's raw pixel bytes; the largest ARGB frame needs width * height *
     * 4 bytes.
     */
    public static byte[] readBuffer = new byte[577842];
    public static int[] pixelBuffer;
    public static Image[] images = new Image[991];
    /**
     * Parallel to images and indexed the same way.
     */
    public static int[] frameTransforms = new int[991];
    public static int bufWidth;
    public static int bufHeight;
    public static int[] transformedPixels;
    public static int soundEndTime = 0;
    public static int soundPriority = 0;
    public static byte[] soundSlotStates;
    public static Player music;
    public static int volume = 100;
    public static Object[] sounds;
    public static boolean soundSlotsReady = false;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Proportional bold small, medium and large faces, then a plain system small face.
     */
    public static Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int outlineColor;
    public static int cachedFontId = -1;
    public static int cachedFontStamp = -1;
    public static Graphics cachedGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    /**
     * Set while screenWidth is still 0, so the clip is empty until setClipRect runs.
     */
    /**
     * Static fields initialise in order while screenWidth and screenHeight are still 0. These two
     * therefore start at 0 and do not follow later changes.
     */
    public static int clipWidth = screenWidth;
    /**
     * screenHeight still holds its default 0 when this initializer runs, so this starts as 0.
     */
    public static int clipHeight = screenHeight;
    public static int timingTicks;
    public static int currentTime;
    public static int playTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean needsRedraw;
    public static int measuredTime;
    public static int previousTime;
    public static int frameSampleCount;
    public static int averageFrameTime;
    public static int startTime;
    public static int[] frameTimestamps = new int[4];
    public static byte[] settings;
    public static byte[] soundTypes;
    public static short[] dataTable;
    public static int[] resourceTable;
    public static boolean initDone;
    public static byte savedVolume;
    public static boolean loadingBoxRequested;
    public static int dotPhase;
    public static DataInputStream dataStream;
    public static String[] labels = new String[121];
    public static int[] keyQueue = new int[20];
    public static boolean[] keyHeld = new boolean[110];
    public static boolean[] queuedPress = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean keyArrived;
    public static Graphics graphics;
    public static boolean paintRequested = false;
    public static boolean frameDrawn;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean gameRunning;
    public static boolean inPlay;
    public static boolean loadingRepaint;
    public static boolean screenHidden;
    public static boolean repaintWanted;
    public static boolean clipResetPending;
    public static GameApp gameApp;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int lastKeyTime;
    public static Object frameLock = new Object();
    public static boolean menuPainted;
    public static boolean playRequested;
    public static boolean inStartup;
    public static boolean confirmDialogOpen;
    public static boolean introBegun;
    public static boolean mainMenuEntered;
    public static int confirmEntry;
    public static String messageText;
    public static int[] menuStack = new int[5];
    public static int[] menuStackRows = new int[5];
    public static int[] rowEntries = new int[30];
    public static int menuDepth;
    public static int selectedRow;
    public static int menuRowCount;
    public static int menuViewKind;
    public static int menuTitleLabel;
    public static int firstVisibleRow;
    public static int textTopLine;
    public static int queuedMenu;
    public static int queuedPauseMenu;
    public static int visibleRows;
    public static int dialogPage;
    public static int scoreTableId;
    // Ten rows per column: score, rank, level, timestamp, player id
    public static int[] scoreTable;
    // Ten rows per column: name, extra text
    public static String[] scoreNames;
    public static String layoutText;
    // Text runs: six shorts per word, or a single negative entry that switches font or colour.
    public static short[] textRuns = new short[840];
    // Top offset of every laid-out line.
    public static short[] lineTops = new short[140];
    // Icons: four shorts per icon (id, x, y, height).
    public static short[] layoutIcons = new short[80];
    public static int textRunsLength;
    public static int layoutIconsLength;
    public static int topLineCount;
    public static int lineTopCount;
    public static int visibleHeight;
    public static int textHeight;
    public static int layoutIconSet;
    public static int savedIconSet;
    public static int linesPerPage;
    public static int pageCount;
    public static int maxTopLine;
    public static int savedFont;
    public static int savedWidth;
    public static int savedHeight;
    public static String savedText;
    public static boolean savedCentered;
    public static int textWidth;
    public static int pageStartLine;
    public static boolean layoutReady;
    public static String playerName;
    public static int confirmLabel;
    public static boolean inputMode;
    public static int maxNameLength;
    public static int lastTapKey;
    public static int lastTapTime;
    public static int tapLetterIndex;
    public static byte[] keyOffsets;
    public static byte[] keyChars;
    public static boolean nameConfirmed;
    public static boolean nameEdited;
    public static int loadingRefreshTime;
    public static int loadingTicks;
    public static int transitionStartTime;
    public static int scrollPos;
    public static boolean titleMusicStarted;
    public static boolean afterIntro;
    public static int nameFieldWidth;
    public static String lastPlayerName;
    public static boolean newHighScore;
    public static int introStartTime;
    public static Random random;
    public static short[] effectTemplates;
    public static Particle[] particlePool;
    public static int nextParticle;
    public static int activeParticles;
    // popups: x, y, value, expiry time per slot
    public static int[] popupSlots;
    public static int nextPopup;
    public static int specialAnimTime;
    /**
     * Shared pool of 120 balls; chains are singly linked through next, with -1 ending a chain.
     */
    public static Car[] ballPool;
    /**
     * Index of each of the three chains' first ball, or -1 when that chain is empty.
     */
    public static int[] chainHeads;
    public static int insertStartTime;
    public static int insertOffsetX;
    public static int insertOffsetY;
    public static boolean insertAfter;
    /**
     * Index of the ball being inserted, or -1 when there is none.
     */
    public static int insertingBall;
    public static int insertAngle;
    public static int lastColor;
    public static int[] colorCounts;
    public static int[] kindWeights;
    public static int leadingDistance;
    public static int[] insertSpacingTable;
    public static int[] slopeTable;
    public static int effectCounter;
    public static byte[] drawOrder;
    public static int playerY;
    public static int playerX;
    public static int playerState;
    public static int boostEndTime;
    public static int minPlayerX;
    public static int maxPlayerX;
    public static int startPlayerX;
    public static int reloadTime;
    public static boolean aimLocked;
    public static int lastSwapTime;
    public static short[] overlayData;
    public static int lastShotTime;
    public static int overlayAccelX;
    public static int overlayAccelY;
    public static Bullet[] fallingItems;
    public static String floatingText;
    public static int floatingTextX;
    public static int floatingTextY;
    public static int spawnSide;
    public static int[] commandQueue;
    public static int queueHead;
    public static int queueTail;
    public static boolean bossWarned;
    public static int spawnGroupSize;
    public static int maxSpeed;
    public static int speedAtMark1;
    public static int speedAtMark2;
    public static int speedAtEnd;
    public static int repeatChance;
    public static int nextBossScore;
    public static int[] bonusWeights;
    public static int[] bonusScores;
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
    public static Car currentPiece;
    public static Car nextPiece;
    public static boolean pieceLoaded;
    public static boolean pieceInFlight;
    public static int shadowSprite;
    public static int readyDelay;
    public static boolean mapAssetsLoaded;
    public static int mapCloseTime;
    public static int selectedLevel;
    public static int mapAnimStart;
    public static int keyRepeatTime;
    public static int repeatKey;
    public static boolean slideFromPrevious;
    public static boolean slideSoundPlayed;
    public static boolean mapExitArmed;
    public static boolean unlockAnimating;
    public static String mapHeading;
    public static short[] mapNodePositions;
    public static short[] iconPositions;
    public static int titleSlideStart;
    public static int titleSlideDirection;
    public static int cameraXPos;
    public static int cameraYPos;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int titleRestartTime;
    public static boolean panelOpen;
    public static int panelTopLine;
    public static int panelSlideTime;
    public static boolean showsInstructions;
    public static int panelStageScore;
    public static int panelItemCount;
    public static int panelScore;
    public static int panelBestScore;
    public static boolean showFinalMessage;
    public static int feedbackEndTime;
    public static int feedbackSlideTime;
    public static boolean feedbackShowing;
    public static BossBody[] flock;
    public static boolean endGameRequested;
    public static int highScore;
    public static int score;
    public static int displayedScore;
    public static int currentStage;
    public static int worldNumber;
    public static int loadedWorld;
    public static int state;
    public static int unlockedLevel;
    public static int pendingState;
    public static int pendingStateTime;
    public static int bestShotStreak;
    public static int levelScore;
    public static int largestGroup;
    public static int levelShotsFired;
    public static int itemsCollected;
    public static int comboBest;
    public static int coinsCaught;
    public static int lives;
    public static int shotsFired;
    public static int progressCount;
    public static int comboMultiplier;
    public static int shotStreak;
    public static int cameraX;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int parallaxBase;
    public static int spawnDistance;
    public static int secondMarkDistance;
    public static int thirdMarkDistance;
    public static boolean chainNearEnd;
    public static int finishDistance;
    public static int pulseTime;
    public static int warningFrame;
    public static int runnerLane;
    public static int bannerEndTime;
    public static int endingPhase;
    public static int endingPhaseStart;
    public static int nextItemDropTime;
    public static int[] pathPoints;
    public static int pathLength;
    public static int pathPointCount;
    public static int introMode;
    public static int introEndTime;
    public static int introSpeed;
    public static byte[] layoutData;
    public static int stateTimer;
    public static int exitTimer;
    public static int spawnChain;
    public static int jumpCharge;
    public static int leadingChain;
    public static boolean chainReachedEnd;
    public static boolean freshStart;
    public static int spawnStartTime;
    public static int tileImageBase;
    public static boolean gameAssetsLoaded;
    public static boolean gameSoundsLoaded;
    public static boolean highlightSheetLoaded;
    public static int spawnPointerBlinkTime;
    public static int spawnPointerBlink;
    public static int barX;
    public static int gameTime;
    public static int frameCount;
    public static int timeAccumulator;
    public static boolean chainFull;
    public static boolean hardMode;
    public static short[] sineTable;
    public static short[] cosineTable;
    public static boolean parallaxStage;
    public static boolean bossLevel;
    public static boolean bossSheetLoaded;
    public static int transitionEnd;
    public static boolean curtainOpening;
    public static byte[] levelIndexTable;
    public static short[] tileList;
    public static int tileTotal;
    public static int baseTileCount;
    public static int overlayTileEnd;
    public static boolean introShown;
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
    public static int digitX;
    public static int digitY;

    private static void loadPalettes() {
        // Loads only once. paletteLoaded is set only after every palette is read, so a failed read
        // is retried on the next call over a palettes that may be partly filled.
        if (paletteLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int paletteCount;
            // readByte is signed, so adding 256 gives the unsigned count; a stored -1 means 255.
            if ((paletteCount = dataStream.readByte()) < 0)
                paletteCount += 256;
            palettes = new short[paletteCount][];
            for (int palette = 0; palette < paletteCount; palette++) {
                int colorCount;
                if ((colorCount = dataStream.readByte()) < 0)
                    colorCount += 256;
                palettes[palette] = new short[colorCount];
                // entry 0 is left unset: colour index 0 is drawn transparent
                for (int entry = 1; entry < colorCount; entry++)
                    palettes[palette][entry] = dataStream.readShort();
            }
            paletteLoaded = true;
        } catch (Exception _ex) {
        }
    }

    /**
     * Copies pixelBuffer into transformedPixels at the same size; flipX writes each row right to left and flipY
     * fills rows from the bottom up. rowStep moves j after each row. With flipX alone, j ends one
     * before its row start, so adding 2 * bufWidth lands on the end of the next row. With flipY alone,
     * subtracting two rows lands on the start of the row above. With both, j just keeps counting
     * down from the last pixel.
     */
    private static void copyFlipped(boolean flipX, boolean flipY) {
        int pixelStep = 1;
        int rowStep = 0;
        int j = 0;
        int i = 0;
        if (flipX) {
            pixelStep = -1;
            j = bufWidth - 1;
            if (!flipY)
                rowStep = bufWidth * 2;
        }
        if (flipY) {
            j += bufWidth * (bufHeight - 1);
            if (!flipX)
                rowStep = -bufWidth * 2;
        }
        for (int k = 0; k < bufHeight; k++) {
            for (int column = 0; column < bufWidth; column++) {
                transformedPixels[j] = pixelBuffer[i];
                j += pixelStep;
                i++;
            }

            j += rowStep;
        }

    }

    /**
     * Copies pixelBuffer into transformedPixels transposed, so the result is bufHeight pixels wide and
     * bufWidth tall. pixelStep moves one row down an output column for each source pixel, and columnStep
     * jumps to the start of the next column. With no flags, source row r becomes output column r,
     * read top to bottom. flipX alone starts in the right column, flipY alone starts bottom-left and walks
     * up, and both start at the last cell and walk up. For a 3x2 source with no flags, k visits 0,
     * 2 and 4, then columnStep brings it back to 1.
     */
    private static void copyRotated(boolean flipX, boolean flipY) {
        int pixelStep = bufHeight;
        int columnStep = -bufWidth * bufHeight + 1;
        int k = 0;
        int source = 0;
        if (flipX && flipY) {
            pixelStep = -bufHeight;
            columnStep = bufHeight * bufWidth - 1;
            k = bufWidth * bufHeight - 1;
        } else if (flipX) {
            columnStep = -bufHeight * bufWidth - 1;
            k = bufHeight - 1;
        } else if (flipY) {
            columnStep = bufHeight * bufWidth + 1;
            pixelStep = -bufHeight;
            k = bufHeight * (bufWidth - 1);
        }
        for (int j = 0; j < bufHeight; j++) {
            for (int i = 0; i < bufWidth; i++) {
                transformedPixels[k] = pixelBuffer[source++];
                k += pixelStep;
            }

            k += columnStep;
        }

    }

    // returns true when the transform swaps width and height
    private static boolean applyTransform(int code) throws Exception {
        // Codes 1, 3, 6 and 7 rotate and 2, 4 and 5 flip. Code 0 and any other code write nothing,
        // so transformedPixels stays as it was.
        boolean swapsSize = false;
        switch (code) {
            case 1: // '\001'
                copyRotated(true, false);
                swapsSize = true;
                break;

            case 2: // '\002'
                copyFlipped(true, true);
                break;

            case 3: // '\003'
                copyRotated(false, true);
                swapsSize = true;
                break;

            case 4: // '\004'
                copyFlipped(true, false);
                break;

            case 5: // '\005'
                copyFlipped(false, true);
                break;

            case 6: // '\006'
                copyRotated(false, false);
                swapsSize = true;
                break;

            case 7: // '\007'
                copyRotated(true, true);
                swapsSize = true;
                break;

            default:
                break;
        }
        return swapsSize;
    }

    // frameTransforms[n] holds the transform of the image stored at n + 1; 15 ends the list
    private static int findFrameIndex(int id, int transform) {
        // Transform 0 returns the sheet's base image. Otherwise the scan returns one past the
        // matching entry, which is the copy with that transform. If 15 comes first, the result is
        // the last image of the group, which is the base image when there are no copies.
        int i = dataTable[51 + id];
        if (transform != 0) {
            int value;
            do {
                if ((value = frameTransforms[i]) == 15) {
                    return i;
                }
                i++;
            } while (value != transform);
            return i;
        }
        return i;
    }

    private static int getSpriteHeight(int id) {
        int i;
        // Reports the base frame's size, or 0 when the sheet is not loaded.
        if (images[i = findFrameIndex(id, 0)] == null) {
            return 0;
        } else {
            return images[i].getHeight();
        }
    }

    private static int getSpriteWidth(int id) {
        int i;
        if (images[i = findFrameIndex(id, 0)] == null) {
            return 0;
        } else {
            return images[i].getWidth();
        }
    }

    private static void loadSpriteSheet(int id) {
        int i = dataTable[40 + id];
        loadPalettes();
        // Images from dataTable[40 + id] up to dataTable[41 + id] belong to sheet id. The sheet
        // counts as loaded when its first image exists.
        if (images[i] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(id).toString(), 0L);
            // Each readSpriteFrames call consumes one base frame plus its copies and returns the
            // next free index.
            for (; i < dataTable[40 + (id + 1)]; i = readSpriteFrames(i))
                tickAndRedraw(2, i);

            closeDataStream();
        } catch (Exception _ex) {
        }
    }

    private static void unloadSpriteSheet(int id) {
        for (int i = dataTable[40 + id]; i < dataTable[40 + (id + 1)]; i++)
            images[i] = null;

    }

    private static int readSpriteFrames(int i) {
        try {
            int width = dataStream.readUnsignedShort();
            int height = dataStream.readUnsignedShort();
            int format;
            // The pixel data is width * height palette indices, or four bytes per pixel for format
            // 255; the +5 and -5 cancel. A 16x16 frame reads 256 or 1024 bytes, and readBuffer
            // must fit the largest frame.
            readFully(0, (5 + ((format = dataStream.readUnsignedByte()) != 255 ? width : width * 4) * height) - 5, readBuffer);
            boolean hasAlpha = false;

            pixelBuffer = new int[width * height];
            bufWidth = width;
            bufHeight = height;
            // Here transformedPixels aliases pixelBuffer. The copy routines read pixelBuffer and write
            // transformedPixels, so each copy gets a new array first.
            transformedPixels = pixelBuffer;

            // format 255 is raw ARGB, any other value selects a palette
            if (format == 255) {
                hasAlpha = true;
                for (int pixel = 0; pixel < width * height; pixel++) {
                    // Each stored pixel is blue, green, red, alpha, so byte 3 becomes the alpha
                    // byte of the ARGB int.
                    pixelBuffer[pixel] = ((readBuffer[pixel * 4 + 3] << 24) & 0xff000000)
                            | ((readBuffer[pixel * 4 + 2] << 16) & 0x00ff0000)
                            | ((readBuffer[pixel * 4 + 1] << 8) & 0x0000ff00) | ((readBuffer[pixel * 4]) & 0x000000ff);
                }
            } else {
                for (int pixel = 0; pixel < width * height; pixel++) {
                    int colorIndex = readBuffer[pixel] & 0xff;
                    // format picks the palette row, so palettes[format] must be longer than the largest
                    // index used.
                    short rgb565 = palettes[format][colorIndex];
                    int argb = 0;
                    if (colorIndex != 0) {
                        // Expands a 5-6-5 palette entry to opaque ARGB and leaves the low bits of
                        // each channel zero, so 0xFFFF becomes 0xFFF8FCF8. The masks also drop the
                        // sign extension of the short.
                        argb = argb | ((rgb565 << 3) & 0x000000f8) | ((rgb565 << 5) & 0x0000fc00) | ((rgb565 << 8) & 0x00f80000) | 0xff000000;
                    } else {
                        hasAlpha = true;
                    }
                    pixelBuffer[pixel] = argb;
                }

            }

            images[i] = Image.createRGBImage(pixelBuffer, width, height, hasAlpha);

            int copyCount;
            // The low four bits of the trailing byte give the number of transformed copies, each
            // read as one code; the high bits are ignored. Copies fill the image slots right after
            // the base. Their codes sit in frameTransforms one slot behind, and 15 ends the list, at
            // the base itself when there are none.
            if ((copyCount = dataStream.readByte() & 0xf) > 0) {

                for (int i1 = 0; i1 < copyCount; i1++) {
                    transformedPixels = new int[(width * height)];
                    byte code;
                    boolean rotated;
                    if (!(rotated = applyTransform(code = dataStream.readByte()))) {
                        images[i + 1] = Image.createRGBImage(transformedPixels, width, height, hasAlpha);
                    } else {
                        // Rotating transforms swap width and height.
                        images[i + 1] = Image.createRGBImage(transformedPixels, height, width, hasAlpha);
                    }
                    frameTransforms[i++] = code;

                    transformedPixels = null;
                }

            }
            frameTransforms[i] = 15;

        } catch (Exception _ex) {
        }

        pixelBuffer = null;
        // Returns the next free image index: one past the last copy, or base + 1 when the frame
        // has none.
        return i + 1;
    }

    private static void drawSpriteFrame(int spriteId, int x, int y, int anchor, int transform) {
        int width = getSpriteWidth(spriteId);
        int i;
        int height = getSpriteHeight(spriteId);
        // These are exactly the codes for which applyTransform returns true. The anchor must apply
        // to the drawn, rotated size, so both lists must change together.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            i = width;
            width = height;
            height = i;
        }
        int left = x - alignX(anchor, width);
        int top = y - alignY(anchor, height);
        int frameIndex = findFrameIndex(spriteId, transform);
        // The anchor offset is already applied, so the image is drawn with anchor 0, which MIDP
        // treats as top-left.
        graphics.drawImage(images[frameIndex], left, top, 0);
    }

    private static String mimeTypeFor(int soundType) {
        String s;
        switch (soundType) {
            case 1: // '\001'
                s = "audio/midi";
                break;

            case 3: // '\003'
                s = "audio/x-wav";
                break;

            case 4: // '\004'
                s = "audio/amr";
                break;

            case 9: // '\t'
                s = "audio/mpeg";
                break;

            case 15: // '\017'
                s = "audio/aac";
                break;

            case 16: // '\020'
                s = "audio/mp4";
                break;

            default:
                s = null;
                break;
        }
        return s;
    }

    private static void setVolume(int level) {
        // Maps a 0..64 level to 0..100 percent, so 32 gives 50 and 64 gives 100. The * 256 >> 8
        // leaves the value unchanged, and results outside 0..100 are clamped.
        if ((level = ((level * 100) >> 6) * 256 >> 8) > 100) {
            level = 100;
        } else if (level < 0) {
            level = 0;
        }
        volume = level;
        for (int i = 0; i < 31; i++) {
            // Only slots holding a Player get the level here; byte arrays get it when playSound
            // builds their player.
            if (sounds[i] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) sounds[i]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception _ex) {
                }
            }
        }

        if (music instanceof Player) {
            try {
                ((VolumeControl) music.getControl("VolumeControl")).setLevel(volume);
            } catch (Exception _ex) {
            }
        }
    }

    private static void initSoundSlots() {
        soundSlotStates = new byte[2];
        sounds = new Object[31];
        for (byte b = 0; b < 2; b++)
            soundSlotStates[b] = 0;

        soundSlotsReady = true;
    }

    /**
     * Slot states are 0 for not requested, 1 for requested but not loaded, and 2 for loaded. Only
     * state 1 slots are loaded here.
     */
    private static void loadSoundSlots() {
        for (int slot = 0; slot < 2; slot++) {
            if (soundSlotStates[slot] == 1) {
                // dataTable[761 + slot] is the slot's first sound and dataTable[759 + slot] its count.
                // openResource gets resourceTable[4 + firstSound] for the first sound, and the rest are read
                // in sequence.
                short firstSound = dataTable[761 + slot];
                short soundCount = dataTable[759 + slot];
                openResource("s", resourceTable[4 + firstSound]);
                System.gc();

                for (int soundId = firstSound; soundId < firstSound + soundCount; soundId++) {
                    tickAndRedraw(3, soundId);
                    byte soundType = soundTypes[soundId];
                    int length = resourceTable[66 + soundId];
                    short storeIndex = dataTable[763 + soundId];
                    try {
                        byte data[] = new byte[length];
                        // Bytes are read even for type 0, which stores null, so the stream stays
                        // lined up with the next sound.
                        readFully(0, length, data);

                        try {
                            // Wav sounds become prefetched players now; other types keep their raw
                            // bytes and get a player only when played.
                            if (soundType == 0) {
                                sounds[storeIndex] = null;
                            } else if (soundType == 3) {
                                sounds[storeIndex] = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypeFor(soundType));
                                ((Player) sounds[storeIndex]).prefetch();
                                try {
                                    ((VolumeControl) ((Player) sounds[storeIndex]).getControl("VolumeControl")).setLevel(volume);
                                } catch (Exception _ex) {
                                }
                            } else {
                                sounds[storeIndex] = data;
                            }
                        } catch (Exception _ex) {
                        }
                    } catch (Exception _ex) {
                    }
                }
                // The slot is marked loaded even if a sound failed to read or build.
                soundSlotStates[slot] = 2;
            }
        }
    }

    private static void prepareSoundSlot(int slot) {
        // soundSlotsReady becomes true once initSoundSlots has run, and it marks that the slot arrays
        // exist.
        if (!soundSlotsReady)
            initSoundSlots();
        if (soundSlotStates[slot] > 0)
            return;
        soundSlotStates[slot] = 1;
        // When settings[0] is zero, sound is off and the slot stays at 1, so a later
        // loadSoundSlots call loads it.
        if (settings[0] != 0)
            loadSoundSlots();
    }

    private static void releaseSoundSlot(int slot) {
        if (!soundSlotsReady)
            return;
        stopSoundSlot(slot);
        if (soundSlotStates[slot] == 2) {
            short firstSound = dataTable[761 + slot];
            short soundCount = dataTable[759 + slot];
            for (int soundId = firstSound; soundId < firstSound + soundCount; soundId++) {
                byte soundType;
                // Only these types hold data in sounds, so other types are skipped.
                if ((soundType = soundTypes[soundId]) != 1 && soundType != 4 && soundType != 3 && soundType != 9 && soundType != 16 && soundType != 15) {
                    continue;
                }
                short storeIndex = dataTable[763 + soundId];
                try {
                    if (sounds[storeIndex] instanceof Player) {
                        ((Player) sounds[storeIndex]).close();
                    }
                    sounds[storeIndex] = null;
                } catch (Exception _ex) {
                }
            }

        }
        soundSlotStates[slot] = 0;
    }

    /**
     * soundId is the sound id, priority its priority and loops the loop count. 0 loops forever, and 1 plays once
     * without touching the loop setting.
     */
    private static void playSound(int soundId, int priority, int loops) {
        byte soundType = soundTypes[soundId];
        if (settings[0] == 0 || soundType == 0) {
            return;
        }
        // Non-wav sounds share one player, so a request with a lower priority than the playing
        // one is dropped until that one's end time passes. Type 3 sounds have their own players
        // and skip this check.
        if (soundType != 3) {
            if (priority < soundPriority) {
                if (currentTime < soundEndTime) {
                    return;
                }
            }
        }
        if (soundType != 3) {
            // soundEndTime holds the end time of the current non-wav sound: the duration
            // resourceTable[35 + soundId] times the loop count. A duration of 500 with loops = 2 gives
            // currentTime + 1000. loops = 0 loops forever, so the maximum int never expires.
            soundEndTime = loops != 0 ? currentTime + resourceTable[35 + soundId] * loops : 0x7fffffff;
            soundPriority = priority;
        }
        short storeIndex = dataTable[763 + soundId];
        if (soundType != 1 && soundType != 4 && soundType != 3 && soundType != 9 && soundType != 16 && soundType != 15) {
            return;
        }
        try {
            // Prefetched players restart from the beginning on every call.
            if (sounds[storeIndex] instanceof Player) {
                if (loops != 1) {
                    try {
                        ((Player) sounds[storeIndex]).setLoopCount(loops != 0 ? loops : -1);
                    } catch (Exception _ex) {
                    }
                }
                ((Player) sounds[storeIndex]).setMediaTime(0L);
                ((Player) sounds[storeIndex]).start();
                return;
            }
            // Only one byte-array sound plays at a time. The previous music player is closed, and
            // a new one is built from the stored bytes on each call.
            if (music != null) {
                music.close();
            }
            music = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds[storeIndex]), mimeTypeFor(soundType));
            music.realize();
            try {
                ((VolumeControl) music.getControl("VolumeControl")).setLevel(volume);
            } catch (Exception _ex) {
            }
            music.prefetch();
            if (loops != 1) {
                music.setLoopCount(loops != 0 ? loops : -1);
            }
            music.setMediaTime(0L);
            music.start();
        } catch (Exception _ex) {
        }
    }

    private static void stopSound(int soundId) {
        short storeIndex = dataTable[763 + soundId];
        byte soundType = soundTypes[soundId];
        if (settings[0] == 0) {
            return;
        }
        if (soundType != 1 && soundType != 4 && soundType != 3 && soundType != 9 && soundType != 16 && soundType != 15) {
            return;
        }
        try {
            if (soundType != 3) {
                // One above the minimum int, so currentTime < soundEndTime fails and the next sound
                // of any priority may play.
                soundEndTime = 0x80000001;
            }
            if (sounds[storeIndex] instanceof Player) {
                ((Player) sounds[storeIndex]).stop();
            } else if (music != null) {
                music.close();
            }
        } catch (Exception _ex) {
        }
    }

    private static void stopSoundSlot(int slot) {
        if (soundSlotStates[slot] != 2)
            return;

        {
            short firstSound = dataTable[761 + slot];
            short soundCount = dataTable[759 + slot];
            for (int soundId = firstSound; soundId < firstSound + soundCount; soundId++) {
                stopSound(soundId);
            }

        }
    }

    private static void stopAllSlots() {
        if (!soundSlotsReady)
            return;

        {
            for (int i = 0; i < 2; i++)
                stopSoundSlot(i);
        }
    }

    private static int alignX(int anchor, int width) {
        // Centring wins if both are set. A width of 20, centred, gives 10.
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        } else {
            return 0;
        }
    }

    private static int alignY(int anchor, int height) {
        // Centring wins if both are set.
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return height;
        } else {
            return 0;
        }
    }

	private static void drawStyledText(int flags, String s, int x, int y, int anchor) {
		applyFont(graphics, flags & 0x7F);
		int prevColor = graphics.getColor();
		graphics.setColor(outlineColor);
		// Bit 0x200 adds a shadow one pixel down-left and bit 0x400 a four-way outline, both in
		// outlineColor; the text itself is drawn in the colour that was current before.
		if ((flags & 0x200) != 0) {
			graphics.drawString(s, x - 1, y + 1, anchor);
		}
		if ((flags & 0x400) != 0) {
			graphics.drawString(s, x - 1, y, anchor);
			graphics.drawString(s, x, y - 1, anchor);
			graphics.drawString(s, x + 1, y, anchor);
			graphics.drawString(s, x, y + 1, anchor);
		}
		graphics.setColor(prevColor);
		graphics.drawString(s, x, y, anchor);
	}

	private static int getTextWidth(int flags, String s) {
		return getFont(flags).stringWidth(s);
	}

	private static Font getFont(int flags) {
		// Only the low seven bits pick the font, so flags such as 512 choose font 0; ids other
		// than 0, 1, 2 and 16 give null.
		switch (flags & 0x7F) {
		case 0:
			return boldSmallFont;
		
		case 1:
			return titleFont;
		
		case 2:
			return boldLargeFont;
		
		case 16:
			return smallFont;
		}

		return null;
	}

	private static void applyFont(Graphics g, int flags) {
		int fontId = flags & 0x7F;
		// The font is set again only when the Graphics, the frame counter or the font id changes;
		// paint sets cachedFontId to -1 so every paint sets it afresh.
		if (cachedGraphics == g && cachedFontStamp == timingTicks && cachedFontId == fontId) {
			return;
		}

		cachedGraphics = g;
		cachedFontStamp = timingTicks;
		cachedFontId = fontId;
		g.setFont(getFont(fontId));
	}

	private static int getFontHeight(int flags) {
		switch (flags & 0x7F) {
		case 0:
			return boldSmallFont.getHeight();
		
		case 1:
			return titleFont.getHeight();
		
		case 2:
			return boldLargeFont.getHeight();
		
		case 16:
			return smallFont.getHeight();
		}

		return -1;
	}

	private static void setClipRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void drawHLine(int x1, int y, int x2) {
		if (x2 < x1) {
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
		graphics.fillRect(x1, y, x2 - x1, 1);
	}

	private static void drawVLine(int x, int y1, int y2) {
		if (y2 < y1) {
			int tmp = y1;
			y1 = y2;
			y2 = tmp;
		}
		graphics.fillRect(x, y1, 1, y2 - y1);
	}

	private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// sort the vertices by y
		if (y2 < y1) {
			int tmp = y2;
			y2 = y1;
			y1 = tmp;
			tmp = x2;
			x2 = x1;
			x1 = tmp;
		}
		if (y3 < y2) {
			int tmp = y3;
			y3 = y2;
			y2 = tmp;
			tmp = x3;
			x3 = x2;
			x2 = tmp;
		}
		if (y2 < y1) {
			int tmp = y2;
			y2 = y1;
			y1 = tmp;
			tmp = x2;
			x2 = x1;
			x1 = tmp;
		}

		// A triangle lying wholly above or below the screen draws nothing.
		if (y3 < 0 || y1 > screenHeight) {
			return;
		}

		int dy1 = y2 - y1;
		int dy2 = y3 - y1;
		int dy3 = y3 - y2;
		int invSlope12 = 0;
		int invSlope13 = 0;
		int invSlope23 = 0;

		// edge slopes in 8-bit fixed point
		if (dy1 != 0) {
			// Slopes are x-steps per row in 8.8 fixed point; x2-x1 = 10 over dy1 = 4 gives 640,
			// which is 2.5 pixels per row.
			invSlope12 = ((x2 - x1) << 8) / dy1;
		}
		if (dy2 != 0) {
			invSlope13 = ((x3 - x1) << 8) / dy2;
		}
		if (dy3 != 0) {
			invSlope23 = ((x3 - x2) << 8) / dy3;
		}

		int xLeft = 0;
		int xRight = 0;
		for (int row = y1; row < y2; row++) {
			drawHLine(x1 + (xLeft >> 8), row, x1 + (xRight >> 8));
			xLeft += invSlope12;
			xRight += invSlope13;
		}

		int xLower = 0;
		for (int row = y2; row < y3; row++) {
			// The long edge carries on from x1 with the xRight it reached at row y2, while the
			// short edge now starts at x2; the row y3 itself is never filled.
			drawHLine(x2 + (xLower >> 8), row, x1 + (xRight >> 8));
			xLower += invSlope23;
			xRight += invSlope13;
		}
	}

	private static void initTiming() {
		startTime = (int) System.currentTimeMillis();
		currentTime = 0;
		measuredTime = 0;
		previousTime = 0;
		resetTiming();
	}

	private static void resetTiming() {
		timingTicks = 0;
		frameSampleCount = 0;
		frameDelta = 0;
		playTime = 0;
		needsRedraw = false;
		currentTime = (int) System.currentTimeMillis() - startTime;
		for (int i = 0; i < 4; i++) {
			frameTimestamps[i] = 0;
		}

		blinkOn = true;
		lastBlinkTime = 0;
	}

	private static void updateTiming() {
		timingTicks++;
		previousTime = currentTime;
		measuredTime = (int) System.currentTimeMillis() - startTime;
		int drift = measuredTime - previousTime;

		for (int i = 0; i < 3; i++) {
			frameTimestamps[i] = frameTimestamps[i + 1];
		}

		frameTimestamps[3] = measuredTime;
		if (frameSampleCount < 4) {
			frameSampleCount++;
		}

		// average frame time over the last few samples
		if (frameSampleCount > 1) {
			// frameTimestamps keeps the last four timestamps, oldest first; with samples 0, 50, 100,
			// 150 the average is (150 - 0) / 3 = 50.
			averageFrameTime = (measuredTime - frameTimestamps[4 - frameSampleCount]) / (frameSampleCount - 1);
		} else {
			averageFrameTime = 0;
		}

		frameDelta = currentTime;
		currentTime += averageFrameTime;
		// After adding the average step, currentTime closes a quarter of the gap to the clock: at
		// 1000 with the clock at 1040 it becomes 1010.
		currentTime += (measuredTime - currentTime) >> 2;
		frameDelta = currentTime - frameDelta;

		// A jump of over a second either way, such as after a pause, counts as one 10 ms frame.
		if (drift < -1000 || drift > 1000) {
			frameDelta = 10;
		}

		if (frameDelta < 0) {
			frameDelta = 0;
		}

		if (inPlay && !needsRedraw) {
			playTime += frameDelta;
		}

		// Flips about every 300 ms of game time, which gives a blink phase.
		if (currentTime - lastBlinkTime > 300) {
			blinkOn = !blinkOn;
			lastBlinkTime = currentTime;
		}
	}

	private static void loadOptions() {
		settings = readRecord("ropt");
		// Anything but a 7-byte record is replaced by defaults.
		if (settings == null || settings.length != 7) {
			settings = new byte[7];
			for (int i = 0; i < 7; i++) {
				settings[i] = 0;
			}

			settings[0] = 1;
			settings[1] = 0;
		}

		// savedVolume takes the stored byte 1; bytes 0 and 1 are then zeroed so the next save
		// writes them as 0.
		settings[0] = 0;
		savedVolume = settings[1];
		settings[1] = 0;
	}

	private static void saveOptions() {
		writeRecord("ropt", settings);
	}

	private static void loadGameData() {
		try {
			openResource("i", 0L);
			soundTypes = new byte[31];
			// Resource "i" holds 31 bytes, then 1101 big-endian shorts, then 304 ints; an
			// IOException leaves the tables partly filled.
			readFully(0, 31, soundTypes);
			dataTable = new short[1101];
			for (int i = 0; i < 1101; i++) {
				dataTable[i] = dataStream.readShort();
			}

			resourceTable = new int[304];
			for (int i = 0; i < 304; i++) {
				resourceTable[i] = dataStream.readInt();
			}

			closeDataStream();
		} catch (IOException ex) {
			return;
		}
	}

	public final void sizeChanged(int newWidth, int newHeight) {
		screenWidth = newWidth;
		screenHeight = newHeight;
		// Makes the next frame reset the clip to the new size.
		clipResetPending = true;
	}

	private static void drawFrame() {
		if (clipResetPending) {
			setClipRect(0, 0, screenWidth, screenHeight);
		}

		if (loadingRepaint) {
			if (loadingBoxRequested) {
				String text = labels[18];
				for (int i = 0; i < 1 + dotPhase % 3; i++) {
					text = new StringBuffer().append(text).append('.').toString();
				}

				dotPhase++;
				// The box is sized for three dots so it keeps its width while the dots cycle from
				// one to three; a width of 80 becomes 100.
				int bw = getTextWidth(0, new StringBuffer().append(labels[18]).append("...").toString());
				bw += bw >> 2;
				int bh = boldSmallFont.getHeight();
				int by = (screenHeight >> 1) - (bh >> 1) - bh;

				graphics.setColor(0);
				graphics.fillRect((screenWidth >> 1) - (bw >> 1) - 1, by + 2, bw, bh << 1);
				graphics.setColor(0);
				graphics.fillRect((screenWidth >> 1) - (bw >> 1), by, bw, bh << 1);
				graphics.setColor(10327168);
				graphics.drawRect((screenWidth >> 1) - (bw >> 1), by, bw, bh << 1);
				graphics.setColor(10327168);
				drawStyledText(0, text, 
						(screenWidth >> 1) - (getTextWidth(0, new StringBuffer().append(labels[18]).append("...").toString()) >> 1), 
						screenHeight >> 1, Graphics.BOTTOM | Graphics.LEFT);
				loadingBoxRequested = false;
				return;
			}

			drawLoadingScreen();
			return;
		}

		if (inputMode) {
			drawNameEntry();
			return;
		}

		if (!inPlay) {
			drawMenuScreen();
			return;
		}

		drawScene();
	}

	private static void tickAndRedraw(int loadKind, int loadIndex) {
		if (!initDone) {
			return;
		}

		updateTiming();
		tickTimers();
		clipResetPending = true;
	}

	private static void showLoadingBox() {
		loadingBoxRequested = true;
		pauseForRepaint();
	}

	public final void hideNotify() {
		if (inStartup && !confirmDialogOpen) {
			instance.keyPressed(dataTable[18] - 50);
		}

		clipResetPending = true;
		stopAllSlots();
		if (inPlay) {
			openPauseMenu();
		}

		screenHidden = true;
	}

	public final void showNotify() {
		resetKeys();
		clipResetPending = true;
		repaintWanted = true;
		if (inStartup && !confirmDialogOpen) {
			instance.keyPressed(dataTable[18] - 50);
		}

		screenHidden = false;
	}

	private static byte[] readRecord(String s) {
		RecordStore rs = null;
		byte[] data = null;
		try {
			rs = RecordStore.openRecordStore(s, false);
			// Gives null when the store or record 1 cannot be read; the store is closed either
			// way.
			data = rs.getRecord(1);
		} catch (Exception ex) {
		}
	
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}

		} catch (Exception e) {
		}
	
		return data;
	}

	private static boolean writeRecord(String s, byte[] data) {
		RecordStore rs = null;
		boolean ok = true;
		try {
			rs = RecordStore.openRecordStore(s, true);
			// Only record id 1 is used: added to an empty store, overwritten otherwise.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
			ok = false;
		}
	
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	
		return ok;
	}

	private static void deleteRecord(String s) {
		try {
			RecordStore.deleteRecordStore(s);
		} catch (Exception ex) {
		}
	}

	private static void closeDataStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception e) {
			}
			dataStream = null;
		}
	}

	private static void openResource(String s, long pos) {
		try {
			// Once initDone is set, every resource open also advances timing.
			tickAndRedraw(4, (int) pos);
			closeDataStream();
			DataInputStream dis = new DataInputStream(
					instance.getClass().getResourceAsStream(new StringBuffer("/").append(s).toString()));
			long remaining = pos;
			// skip may skip fewer bytes than asked, so it is repeated until pos is reached.
			while (remaining > 0L) {
				remaining -= dis.skip(remaining);
			}

			dataStream = dis;
		} catch (Exception ex) {
		}
	}

	private static void readFully(int off, int len, byte[] dst) throws IOException {
		// read may return fewer bytes than asked, so it is repeated.
		while (len > 0) {
			int n = dataStream.read(dst, off, len);
			off += n;
			len -= n;
		}
	}

	private static byte[] readChunk(int resId, int offset, int len, byte[] dst) {
		if (dst == null || dst.length < len) {
			dst = new byte[len];
		}

		try {
			openResource(new StringBuffer("b").append(resId).toString(), offset);
			readFully(0, len, dst);
			closeDataStream();
		} catch (IOException ex) {
		}
	
		return dst;
	}

	private static short[] readShortChunk(int resId, int offset, int len, short[] dst) {
		if (dst == null || dst.length < len >> 1) {
			dst = new short[len >> 1];
		}
	
		byte[] bytes = readChunk(resId, offset, len, null);
		for (int i = 0; i < len; i += 2) {
			// Big-endian pairs: bytes 0x01, 0x02 give 258; len should be even.
			dst[i >> 1] = (short) (((bytes[i] & 0xFF) << 8) + (bytes[i + 1] & 0xFF));
		}
	
		return dst;
	}

	private static void clearStrings(int idx) {
		// dataTable[35 + idx] and dataTable[36 + idx] bound the label indices of string block idx.
		for (int i = dataTable[35 + idx]; i < dataTable[35 + (idx + 1)]; i++) {
			labels[i] = null;
		}
	}

	private static void loadStrings(int idx) {
		// A block counts as loaded when its first label is non-null; clearStrings makes the next
		// call read it again.
		if (labels[dataTable[35 + idx]] != null) {
			return;
		}
	
		try {
			// Block idx starts at byte offset resourceTable[idx] in resource "l".
			openResource("l", resourceTable[idx]);
			for (int i = dataTable[35 + idx]; i < dataTable[35 + (idx + 1)]; i++) {
				labels[i] = dataStream.readUTF();
			}
			closeDataStream();
		} catch (Exception e) {
		}
	}

	private static String replacePlaceholder(String s, String value, int idx) {
		// Only the first "%n" is replaced, and n must be one digit: "Got %1 coins" with "5" gives
		// "Got 5 coins".
		int pos = s.indexOf(new StringBuffer("%").append(idx).toString());
	
		if (pos == -1) {
			return s;
		}
	
		return new StringBuffer().append(s.substring(0, pos)).append(value).append(s.substring(pos + 2, s.length()))
				.toString();
	}

	private static void resetKeys() {
		keyQueueSize = 0;
		for (int i = 0; i < 110; i++) {
			keyHeld[i] = false;
		}

	}

	public final void keyPressed(int code) {
		lastKeyTime = (int) System.currentTimeMillis();
		// Wakes the idle wait in run at once.
		synchronized (frameLock) {
			frameLock.notifyAll();
		}

		// Only raw codes -50 to 59 are kept, stored as 0 to 109 so they index keyHeld.
		if (code + 50 >= 110 || code < -50) {
			return;
		}

		keyArrived = true;
		// The queue is shared with processKeys on the game thread, so it grows under its lock.
		synchronized (frameLock) {
			// Once 19 events are queued the queue and all held flags are dropped, so a burst loses
			// its earlier events.
			if (keyQueueSize >= 19) {
				resetKeys();
			}

			keyQueue[keyQueueSize] = code + 50;
			queuedPress[keyQueueSize] = true;
			keyQueueSize++;
		}
	}

	public final void keyReleased(int code) {
		if (code + 50 >= 110 || code < -50) {
			return;
		}

		keyArrived = true;
		synchronized (frameLock) {
			if (keyQueueSize >= 19) {
				resetKeys();
			}

			keyQueue[keyQueueSize] = code + 50;
			queuedPress[keyQueueSize] = false;
			keyQueueSize++;
		}
	}

	private static void processKeys() {
		for (int i = 0;; i++) {
			// Keys are queued on the system's thread: the queue is emptied under the same lock,
			// once no key is left in it, so a key queued meanwhile is not lost.
			synchronized (frameLock) {
				if (i >= keyQueueSize) {
					keyQueueSize = 0;
					return;
				}
			}
			int k = keyQueue[i];
			if (queuedPress[i]) {
				keyHeld[k] = true;
				if (inputMode) {
					handleNameKey(k);
				} else if (!inPlay) {
					handleInput(k);
				} else {
					handleKeyPress(k);
				}
			} else if (keyHeld[k]) {
				keyHeld[k] = false;
				if (!inputMode && inPlay) {
					handleKeyRelease(k);
				}
			}
		}
	}

	// codes of 65536 and above hold a count in the high half and a table offset in the low half
	private static boolean isKeyHeld(int code) {
		if (code < 65536) {
			return keyHeld[code];
		}

		for (int i = 0; i < code >> 16; i++) {
			if (keyHeld[dataTable[(code & 0xFFFF) + i]]) {
				return true;
			}
		}

		return false;
	}

	private static boolean matchesKeyCode(int code, int keyDef) {
		if (keyDef < 65536) {
			return code == keyDef;
		}

		for (int i = 0; i < keyDef >> 16; i++) {
			if (dataTable[(keyDef & 0xFFFF) + i] == code) {
				return true;
			}
		}

		return false;
	}

	private static int digitFromKey(int code) {
		// Stored codes are raw plus 50, so the MIDP number keys 48 to 57 arrive as 98 to 107.
		int digit = code - 98;
		if (digit >= 0 && digit <= 9) {
			return digit;
		}

		return -1;
	}

	private void requestRepaint() {
		frameDrawn = false;
		paintRequested = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		cachedFontId = -1;
		// Only paints asked for through requestRepaint draw; others leave the screen as it was.
		if (!paintRequested) {
			return;
		}

		paintRequested = false;
		graphics = g;
		drawFrame();
		frameDrawn = true;
	}

	private static void pauseForRepaint() {
		// If a frame is still pending, no new one is requested.
		if (!frameDrawn) {
			return;
		}

		repaintWanted = false;
		loadingRepaint = true;
		instance.requestRepaint();
		// Busy-yields until paint has run; loadingRepaint sends drawFrame to the loading or menu branch
		// meanwhile.
		while (true) {
			try {
				Thread.yield();
			} catch (Exception ex) {
			}

			if (frameDrawn) {
				break;
			}

		}
		loadingRepaint = false;
		clipResetPending = true;
	}

	private static void initGame() {
		if (initDone) {
			return;
		}
	
		initTiming();
		loadOptions();
		prepareSoundSlot(0);
		initState();
		resetGame();
		loadStrings(0);
		// Set before loadSpriteSheet, so resource reads after this point advance timing.
		initDone = true;
		loadSpriteSheet(0);
	}

	public final void run() { 
		screenWidth = getWidth();
		screenHeight = getHeight();
		initDone = false;
		scoreTableId = -1;
		frameDrawn = true;
		loadGameData();
		initGame();
		gameRunning = false;
		inPlay = false;
		loadingRepaint = false;
		repaintWanted = false;
		clipResetPending = true;
		inputMode = false;
		loadingBoxRequested = false;
		screenHidden = false;
		openMenus();
		resetKeys();
		while (gameThread != null) {
			menuPainted = false;
			// hideNotify sets screenHidden, so the loop sleeps while the screen is hidden.
			while (screenHidden) {
				try {
					Thread.sleep(100L);
				} catch (Exception ex) {
				}
				if (gameThread == null) {
					return;
				}
			}

			updateTiming();
			processKeys();
			if (gameThread == null) {
				return;
			}

			if (inputMode) {
				clipResetPending = false;
				repaintWanted = true;
			} else if (inPlay) {
				if (!updateFrame()) {
					if (gameThread == null) {
						return;
					}
					endGame();
					resetTiming();
					gameRunning = false;
					inPlay = false;
					clipResetPending = true;
					repaintWanted = false;
					openMenus();
					resetKeys();
				}
			} else if (!updateMenus()) {
				if (gameThread == null) {
					break;
				}
				repaintWanted = false;
				clipResetPending = true;
				inPlay = true;
				if (!gameRunning) {
					clearMessage();
					resetTiming();
					gameRunning = true;
					startGame();
				} else if (savedText != null) {
					breakLines(savedIconSet, savedFont, savedText, savedWidth, savedHeight, false, savedCentered);
				}

				resetKeys();
			}

			if (gameThread == null) {
				break;
			}

			if (repaintWanted) {
				instance.requestRepaint();
				// wait until the frame is painted and no key arrived meanwhile
				do {
					keyArrived = false;
					try {
						Thread.yield();
					} catch (Exception ex) {
					}
					if (frameDrawn) {
						if (!keyArrived) {
							break;
						}
					}
				} while (true);
				repaintWanted = false;
			} else {
				if (gameThread != null) {
					try {
						Thread.yield();
					} catch (Exception ex) {
					}
				} else {
					break;
				}
			}

			// Outside play, with menuPainted set and no key for 10 s, the thread waits up to 10 s
			// or until a key press notifies frameLock.
			if (!inPlay && menuPainted && lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
				synchronized (frameLock) {
					try {
						frameLock.wait(10000L);
					} catch (Exception ex) {
						lastKeyTime = (int) System.currentTimeMillis();
					}
				}
			}
		}
	}
	
	public static void shutDown() {
		// run returns at its next check of gameThread.
		gameThread = null;
		stopAllSlots();
		saveOptions();
	}

	private static void exitApp() {
		gameApp.exit();
	}

	private static void openPauseMenu() {
		stopAllSlots();
		// hideNotify runs this on another thread: the game thread, seeing the menu before
		// openMenus, would take the last resume's playRequested as a new Resume.
		playRequested = false;
		inPlay = false;
		clipResetPending = true;
		openMenus();
	}

	private static void initState() {
		inStartup = true;
		queuedMenu = -1;
		introBegun = false;
		mainMenuEntered = false;
		menuTitleLabel = -1;
		queuedPauseMenu = -1;
		confirmDialogOpen = false;
	}

	private static void queueMenu(int id) {
		queuedMenu = id;
	}

	private static void openMenus() {
		if (inStartup) {
			loadSpriteSheet(1);
			loadStrings(1);
			settings[0] = 0;
			showDialog(9);
			return;
		}

		// Rows that fit below a 109-pixel area: a height of 320 with 16-pixel text gives (320 - 1
		// - 16 - 109) / 18 = 10.
		visibleRows = (screenHeight - 1 - getFontHeight(512) - 109) / (getFontHeight(512) + 2);
		playRequested = false;
		resetMenuLevel();
		if (gameRunning) {
			if (queuedPauseMenu != -1) {
				pushMenu(queuedPauseMenu);
				queuedPauseMenu = -1;
			} else {
				pushMenu(2);
			}

			stopAllSlots();
			return;
		}

		loadStrings(2);
		if (!mainMenuEntered) {
			prepareMainMenu();
			mainMenuEntered = true;
		}

		pushMenu(0);
		if (queuedMenu != -1) {
			pushMenu(queuedMenu);
			queuedMenu = -1;
		}

	}

	private static void clearMessage() {
		clearStrings(2);
		messageText = null;
	}

	private static boolean updateMenus() {
		if (inStartup) {
			if (!confirmDialogOpen) {
				if (!introBegun) {
					startIntro();
					introBegun = true;
				}
				updateIntroEnd();
			}
			repaintWanted = true;
			return true;
		}

		if (playRequested) {
			return false;
		}

		// keep the highlighted entry inside the visible window
		while (firstVisibleRow > selectedRow) {
			firstVisibleRow--;
		}

		while (firstVisibleRow + visibleRows <= selectedRow) {
			firstVisibleRow++;
		}

		if (menuViewKind == 0 || menuViewKind == 5) {
			getFontHeight(512);
			if (menuViewKind == 5) {
				levelEntryHeight();
			}
		}

		repaintWanted = true;
		return true;
	}

	private static boolean showDialog(int entry) {
		// Entries start at 893 with four shorts each, word 1 the value and word 3 a label index;
		// entry 9 reads 930 and 932.
		short askFirst = dataTable[893 + (entry * 4 + 1)];
		// Only the first entry whose value is 1 is shown here; the call then returns false.
		if (!confirmDialogOpen && askFirst == 1) {
			confirmDialogOpen = true;
			confirmEntry = entry;
			messageText = replacePlaceholder(labels[3], labels[dataTable[893 + (entry * 4 + 3)]], 1);
			layoutPages(512, messageText, screenWidth - 34 - 34, screenHeight - 1 - getFontHeight(512) - 109, false);
			dialogPage = 0;
			return false;
		}

		return true;
	}

    private static void applyAction(int entry, int action) {
        // Each entry has four shorts at 893 + entry * 4: type, value, lock flag and label id.
        short type = dataTable[893 + entry * 4];
        short value = dataTable[893 + (entry * 4 + 1)];

        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            // Flips the flag between 0 and 1 and persists it at once.
            settings[value] = (byte) (1 - settings[value]);
            saveOptions();
            if (value == 0) {
                stopAllSlots();
            }
            replayTitleMusic(value);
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
                if (settings[value] == 0) {
                    stopAllSlots();
                }
            }
            saveOptions();
            replayTitleMusic(value);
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
            playRequested = true;
        }
        if (command == 5) {
            exitApp();
        }
        if (command == 12) {
            popMenu();
        }
        if (command == 13) {
            applyAction(confirmEntry, 1);
            confirmDialogOpen = false;
        }
        if (command == 14) {
            confirmDialogOpen = false;
        }
        if (command == 7) {
            resetScores();
            resetSurvivalRecords();
        }
        if (command == 9) {
            // Sound is enabled with savedVolume as the volume; 0 becomes 32 so sound never turns on
            // silent.
            settings[1] = savedVolume;
            if (settings[1] == 0) {
                settings[1] = 32;
            }
            settings[0] = 1;
            setVolume(settings[1]);
            loadSoundSlots();
        }
    }

    private static void handleInput(int key) {
        if (playRequested) {
            return;
        }

        if (confirmDialogOpen) {
            if (matchesKeyCode(key, 262162)) {
                applyAction(13, 1);
            }
            if (matchesKeyCode(key, '+')) {
                applyAction(14, 1);
            }
            if (matchesKeyCode(key, 131086)) {
                if (--dialogPage < 0) {
                    dialogPage = 0;
                }
            }
            if (matchesKeyCode(key, 131088)) {
                // dialogPage stays within 0..pageCount-1. drawMenuScreen scrolls by dialogPage
                // * linesPerPage lines.
                if (++dialogPage >= pageCount - 1) {
                    dialogPage = pageCount - 1;
                }
            }
            return;
        }

        if (inStartup) {
            if (introBegun) {
                if (matchesKeyCode(key, 327704)) {
                    inStartup = false;
                    unloadSpriteSheet(1);
                    clearStrings(1);
                    openMenus();
                    resetKeys();
                }
            }
            return;
        }

        switch (menuViewKind) {
        case 0:
        case 5:
            int dir = 0;
            if (matchesKeyCode(key, 131086)) {
                dir = -1;
            }
            if (matchesKeyCode(key, 131088)) {
                dir = 1;
            }
            // Skip locked rows unless the current menu is 10. When every row is locked, the search
            // stops after one lap, back on the row it started from.
            int startRow = selectedRow;
            while (dir != 0) {
                blinkOn = true;
                lastBlinkTime = currentTime;
                selectedRow += dir;
                if (selectedRow < 0) {
                    selectedRow = menuRowCount - 1;
                }
                if (selectedRow >= menuRowCount) {
                    selectedRow = 0;
                }
                short blocked = dataTable[893 + (rowEntries[selectedRow] * 4 + 2)];
                if (menuStack[menuDepth] != 10 && blocked != 0 && selectedRow != startRow) {
                    continue;
                }
                dir = 0;
            }
            int entry = rowEntries[selectedRow];
            if (dataTable[893 + (entry * 4 + 2)] == 0) {
                if (matchesKeyCode(key, 262162) || matchesKeyCode(key, 131101) || matchesKeyCode(key, 131103)) {
                    // Kind 1, 2 or 3 depends on which key matched. For a slider, 1 toggles mute, 2
                    // raises and 3 lowers the volume.
                    int kind = 1;
                    if (!matchesKeyCode(key, 262162)) {
                        if (matchesKeyCode(key, 131101)) {
                            kind = 2;
                        } else if (matchesKeyCode(key, 131103)) {
                            kind = 3;
                        }
                    }
                    applyAction(entry, kind);
                }
            }
            break;

        case 1:
            if (matchesKeyCode(key, 131088)) {
                // textTopLine scrolls by linesPerPage and is clamped to 0..maxTopLine, the same bounds
                // that decide the scroll arrows.
                textTopLine += linesPerPage;
            }
            if (matchesKeyCode(key, 131086)) {
                textTopLine -= linesPerPage;
            }
            if (textTopLine > maxTopLine) {
                textTopLine = maxTopLine;
            }
            if (textTopLine < 0) {
                textTopLine = 0;
            }
            break;

        case 2:
            handleHighScoreKey(key, menuStack[menuDepth]);
            if (matchesKeyCode(key, 131086) || matchesKeyCode(key, 131088)) {
                blinkOn = true;
                lastBlinkTime = currentTime;
            }
            return;
        }

        if (matchesKeyCode(key, '+')) {
            // '+' at the root never pops the stack. It runs command 10 or 5 instead, matching the
            // soft-key label chosen in drawMenuScreen.
            if (menuDepth == 0) {
                if (gameRunning) {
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
        menuDepth = -1;
    }

    private static void refreshMenu() {
        int menu = menuStack[menuDepth];
        // The menu header at 794 + dataTable[882 + menu] holds the view kind, menuTitleLabel, the menu
        // count and then the menu ids; -1 ids are skipped.
        short header = dataTable[882 + menu];

        menuViewKind = dataTable[794 + header];
        menuTitleLabel = dataTable[794 + (header + 1)];
        menuRowCount = 0;
        firstVisibleRow = 0;

        if (menuViewKind == 5) {
            // The number of rows that fit between the list top at y 109 and the soft-key line.
            // With screen height 320 and font height 16: (320 - 1 - 16 - 109) / 18 = 10 rows.
            visibleRows = (screenHeight - 1 - getFontHeight(512) - 109) / levelEntryHeight();
        } else {
            visibleRows = (screenHeight - 1 - getFontHeight(512) - 109) / (getFontHeight(512) + 2);
        }

        if (menuViewKind == 0 || menuViewKind == 5) {
            int firstSelectable = -1;
            for (int j = 3; j < dataTable[794 + (header + 2)] + 3; j++) {
                short itemId;
                if ((itemId = dataTable[794 + (header + j)]) != -1) {
                    // Items with lock flag 2 are left out of the list. Flag 1 rows stay listed but
                    // are drawn in a different colour and cannot be chosen.
                    if (dataTable[893 + (itemId * 4 + 2)] != 2) {
                        rowEntries[menuRowCount] = itemId;
                        if (firstSelectable == -1 && dataTable[893 + (itemId * 4 + 2)] == 0) {
                            firstSelectable = menuRowCount;
                        }
                        menuRowCount++;
                    }
                }
            }
            // If the remembered row is now locked, the selection jumps to the first selectable
            // row. If there is none, it stays where it is.
            if (dataTable[893 + (rowEntries[selectedRow] * 4 + 2)] != 0) {
                if (firstSelectable > -1) {
                    selectedRow = firstSelectable;
                }
            }
        } else if (menuViewKind == 1) {
            String text = "";
            short subType = dataTable[794 + (header + 2)];
            short subValue = dataTable[794 + (header + 3)];
            switch (subType) {
            case 1:
                text = labels[subValue];
                if (menu == 3) {
                    text += "\n\n" + labels[93];
                }
                break;
            case 2:
                if (subValue < 256) {
                    text = formatScores(subValue);
                }
                break;
            }
            // Text wraps to the screen width less a 34 px margin on each side, matching the x of
            // 34 used by drawLines.
            layoutPages(512, text, screenWidth - 34 - 34, screenHeight - 1 - getFontHeight(512) - 109, false);
            textTopLine = 0;
            // A text page counts as a single row.
            menuRowCount++;
        } else if (menuViewKind == 2) {
            enterHighScoreScreen(menu);
        }
        finishMenuRefresh(menu);
    }

    /**
     * menuStack is a stack of menu ids indexed by menuDepth, with -1 meaning empty. menuStackRows
     * keeps each parent's selected row so popMenu can restore it. The arrays allow at most five
     * levels.
     */
    private static void pushMenu(int menu) {
        if (menuDepth >= 0) {
            menuStackRows[menuDepth] = selectedRow;
        }
        menuDepth++;
        menuStack[menuDepth] = menu;
        selectedRow = 0;
        refreshMenu();
    }

    private static void popMenu() {
        menuDepth--;
        selectedRow = menuStackRows[menuDepth];
        refreshMenu();
    }

    private static int findItemIndex(int menu, int value) {
        short header = dataTable[882 + menu];
        for (int i = 0; i < dataTable[794 + (header + 2)]; i++) {
            // The index counts raw header items, including -1 slots. -1 means the value is not in
            // the menu.
            if (dataTable[794 + (header + 3 + i)] == value) {
                return i;
            }
        }
        return -1;
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (loadingBoxRequested) {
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
            fillTriangle(centerX - halfWidth, centerY - 1, centerX, centerY - size - 1, centerX + halfWidth, centerY - 1);
        }
        if (showDown) {
            fillTriangle(centerX - halfWidth, centerY + 1, centerX, centerY + size + 1, centerX + halfWidth, centerY + 1);
        }
        centerX++;
        centerY--;
        graphics.setColor(0xffffff);
        if (showUp) {
            fillTriangle(centerX - halfWidth, centerY - 1, centerX, centerY - size - 1, centerX + halfWidth, centerY - 1);
        }
        if (showDown) {
            fillTriangle(centerX - halfWidth, centerY + 1, centerX, centerY + size + 1, centerX + halfWidth, centerY + 1);
        }
    }

    private static void drawSideArrows(boolean showLeft, boolean showRight, int spanWidth, int y) {
        if (loadingBoxRequested) {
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
        // Arrows pulled in from the screen edge are drawn only while blinkOn is set, which
        // input handling sets on each move.
        if (clipped == 0 || blinkOn) {
            graphics.setColor(0xffffff);
            if (showLeft) {
                fillTriangle(leftX - 1, midY - halfHeight, leftX - arrowWidth, midY, leftX - 1, midY + halfHeight);
            }
            if (showRight) {
                fillTriangle(rightX + 1, midY - halfHeight, rightX + arrowWidth, midY, rightX + 1, midY + halfHeight);
            }
        }
    }

    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (loadingBoxRequested) {
            return;
        }
        outlineColor = 0;
        graphics.setColor(0xffffff);
        if (leftLabel != -1) {
            // In landscape the two labels sit on the right edge, left label at the bottom and
            // right label at the top. In portrait they sit in the bottom corners.
            if (screenWidth > screenHeight) {
                drawStyledText(512, labels[leftLabel], screenWidth - (screenWidth >> 6) - 1, screenHeight - 1 - getFontHeight(512),
                        Graphics.TOP | Graphics.RIGHT);
            } else {
                drawStyledText(512, labels[leftLabel], (screenWidth >> 6) + 1, screenHeight - 1 - getFontHeight(512), Graphics.TOP | Graphics.LEFT);
            }
        }
        if (rightLabel != -1) {
            if (screenWidth > screenHeight) {
                drawStyledText(512, labels[rightLabel], screenWidth - (screenWidth >> 6) - 1, screenHeight >> 6, Graphics.TOP | Graphics.RIGHT);
            } else {
                drawStyledText(512, labels[rightLabel], screenWidth - (screenWidth >> 6) - 1, screenHeight - 1
                        - getFontHeight(512), Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    private static void drawMenuScreen() {
        setClipRect(0, 0, screenWidth, screenHeight);
        if (confirmDialogOpen) {
            drawMenuBackground();
            outlineColor = 0;
            graphics.setColor(afterIntro ? 0xffffcc : 0xffffff);
            drawLines(512, 34, 109, dialogPage * linesPerPage);
            drawScrollArrows(dialogPage > 0, dialogPage < pageCount - 1);
            drawSoftKeys(1, 2);
            return;
        }
        if (inStartup) {
            drawIntro();
            drawSoftKeys(90, -1);
            return;
        }

        menuPainted = true;
        drawMenuBackground();
        int y = 109;
        int highlight = -1;
        boolean showUp = false;
        boolean showDown = false;
        int softKey;
        if (menuDepth > 0) {
            softKey = 5;
        } else if (gameRunning) {
            softKey = 8;
        } else {
            softKey = 7;
        }
        switch (menuViewKind) {
        case 0:
            for (int row = firstVisibleRow; row < menuRowCount; row++) {
                if (row - firstVisibleRow >= visibleRows) {
                    break;
                }
                int base = rowEntries[row] * 4;
                short type = dataTable[893 + base];
                short data = dataTable[893 + (base + 1)];
                short locked = dataTable[893 + (base + 2)];
                short labelId = dataTable[893 + (base + 3)];
                String text = labels[labelId];
                int color = 0xfee048;
                if (type == 4) {
                    text += " : ";
                    if (settings[data] == 1) {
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
                    // Slider value 0 shows the volume in settings[1] rather than the on/off
                    // flag.
                    if (data == 0) {
                        drawBar(barX, y, getQuarterWidth(), getFontHeight(512) + 2, settings[1]);
                    } else {
                        drawBar(barX, y, getQuarterWidth(), getFontHeight(512) + 2, settings[data]);
                    }
                }
                if (locked == 1) {
                    color = 0xc3722a;
                } else if (row == selectedRow) {
                    color = 0xffffff;
                    if (type == 4) {
                        highlight = 6;
                    } else if (type == 5) {
                        if (data == 0) {
                            // The highlight label depends on whether the volume is nonzero.
                            highlight = 9 + (settings[1] != 0 ? 1 : 0);
                        } else {
                            highlight = 9 + (settings[data] != 0 ? 1 : 0);
                        }
                    } else {
                        highlight = 4;
                    }
                }
                outlineColor = 0;
                graphics.setColor(color);
                drawStyledText(512, text, textX, y, Graphics.TOP | Graphics.HCENTER);
                if (type == 5 || type == 6) {
                    if (row == selectedRow) {
                        // base >> 2 gives back the entry index, so this recomputes the label width
                        // shown above.
                        int labelWidth = getTextWidth(512, labels[dataTable[893 + ((base >> 2) * 4 + 3)]] + (type == 5 ? " : " : ""));
                        int barX = labelWidth + (type == 5 ? getQuarterWidth() : 1) + 2;
                        drawSideArrows(true, true, barX + (screenWidth >> 6), y);
                    }
                }
                y += getFontHeight(512) + 2;
            }
            if (firstVisibleRow > 0) {
                showUp = true;
            }
            if (firstVisibleRow < menuRowCount - visibleRows) {
                showDown = true;
            }
            drawScrollArrows(showUp, showDown);
            drawSoftKeys(highlight, softKey);
            return;

        case 1:
            outlineColor = 0;
            graphics.setColor(0xfee048);
            drawLines(512, 34, 109, textTopLine);
            if (textTopLine > 0) {
                showUp = true;
            }
            if (textTopLine < maxTopLine) {
                showDown = true;
            }
            drawScrollArrows(showUp, showDown);
            drawSoftKeys(-1, softKey);
            return;

        case 2:
            drawHighScoreScreen(menuStack[menuDepth]);
            break;

        case 5:
            for (int row = firstVisibleRow; row < menuRowCount; row++) {
                if (row - firstVisibleRow >= visibleRows) {
                    break;
                }
                int base = rowEntries[row] * 4;
                short type = dataTable[893 + base];
                short locked;
                if ((locked = dataTable[893 + (base + 2)]) != 1) {
                    if (row == selectedRow) {
                        if (type != 4 && type != 5) {
                            highlight = 4;
                        } else {
                            highlight = 6;
                        }
                    }
                }
                drawLevelEntry(y, base >> 2);
                y += levelEntryHeight();
            }
            if (firstVisibleRow > 0) {
                showUp = true;
            }
            if (firstVisibleRow < menuRowCount - visibleRows) {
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
            byte previous = settings[1];
            if (step == 100) {
                if (settings[1] > 0) {
                    settings[1] = 0;
                } else {
                    settings[1] = 64;
                }
            } else if (step > 0) {
                // The volume in settings[1] moves in steps of 8 through 0..64 and wraps: 64 + 8
                // = 72 becomes 0, and 0 - 8 = -8 becomes 64.
                if ((settings[1] += 8) > 64) {
                    settings[1] = 0;
                }
            } else if ((settings[1] -= 8) < 0) {
                settings[1] = 64;
            }
            // settings[0] is the sound on/off flag and always follows whether the volume is
            // nonzero.
            if (settings[1] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
                loadSoundSlots();
            }
            // The hint is redrawn only when the volume crosses zero in either direction.
            if (settings[1] == 0 && previous != 0 || settings[1] != 0 && previous == 0) {
                replayTitleMusic(1);
            }
            setVolume(settings[1]);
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
        if ((data = readRecord(new StringBuffer("420").append(scoreTableId).toString())) != null) {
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
            return writeRecord(new StringBuffer("420").append(scoreTableId).toString(), data);
        } catch (Exception e) {}
        return false;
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
            scoreTable[row] = defaultHighScore(row);
            scoreTable[row + 20] = defaultHighScoreLevel();
            scoreNames[row] = defaultHighScoreName(row);
            scoreTable[row + 40] = 0;
            scoreTable[row + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[row + 10] = "";
        }
        saveScores();
    }

    private static String formatScores(int tableId) {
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

    /**
     * Lays the text out for a box width wide (less 2) and height high, always centred, with store used as
     * the store flag. linesPerPage is then the number of whole lines that fit, at least 1.
     */
    private static void layoutPages(int font, String text, int width, int height, boolean store) {
        breakLines(-1, font, text, width - 2, height, store, true);
        linesPerPage = height / getFontHeight(font);
        if (linesPerPage < 1)
            linesPerPage = 1;
        pageCount = 1;
        // Counts pages. A new page starts one line before the first line whose top is visibleHeight or
        // more below the current page start. With tops 0, 14, 28, 42 and height 30, page 2 starts
        // at line 2.
        for (int i = 1; i < lineTopCount; i++)
            if (lineTops[i] - lineTops[pageStartLine] >= visibleHeight) {
                pageStartLine = i - 1;
                pageCount++;
            }

        // maxTopLine is the last top line from which the rest of the text fits.
        maxTopLine = topLineCount - 1;
    }

    private static void breakLines(int iconSet, int font, String text, int width, int height, boolean store,
            boolean centered) {
        pageStartLine = 0;
        lineTopCount = 0;
        int lastYield = (int) System.currentTimeMillis();
        layoutReady = false;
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
        layoutText = null;
        layoutText = text;
        // visibleHeight holds the visible height, which drawLines and layoutPages measure against.
        visibleHeight = height;
        textRunsLength = 0;
        topLineCount = 0;
        textWidth = 0;
        int runPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(font);
        int spaceWidth = getTextWidth(font, " ");
        int lineHeight = 0;
        int align = centered ? 2 : 0;
        lineTops[0] = 0;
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
            if ((!gameRunning || !inPlay && gameRunning)
                    && (int) (System.currentTimeMillis() - lastYield) > 250) {
                showLoadingBox();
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
                        value = value * 10 + (text.charAt(pos) - '0');
                    }
                    pos++;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // Colour tags are stored 16383 further down than font tags so that
                            // drawLines can tell them apart: -(v+1) for a font, -(v+1+16383) for a
                            // colour. A font value must stay below 16383 or it reads back as a
                            // colour, and a colour value above 16384 no longer fits in a short.
                            textRuns[runPos++] = (short) -(value + 1 + 16383);
                            break;
                        }
                        textRuns[runPos++] = (short) -(value + 1);
                        spaceWidth = getTextWidth(font = tagFont(), " ");
                        fontHeight = getFontHeight(font);
                        if (x == segmentStart) {
                            lineHeight = fontHeight;
                        }
                        break;
                    }
                    int iconSize = measureIcon(iconSet, value);
                    // measureIcon packs the width in the high 16 bits and the height in the low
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
                        layoutIcons[iconPos++] = (short) value;
                        layoutIcons[iconPos++] = (short) itemX;
                        layoutIcons[iconPos++] = (short) lineY;
                        layoutIcons[iconPos++] = (short) iconHeight;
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
                                    lineTops[lineCount] = (short) (lineY + offset);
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
                        layoutIcons[iconPos++] = (short) value;
                        layoutIcons[iconPos++] = (short) itemX;
                        layoutIcons[iconPos++] = (short) lineY;
                        layoutIcons[iconPos++] = (short) iconHeight;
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
                    // The run takes its first character whatever it is, so a tab or an unhandled
                    // tag code that starts it still moves pos on. The scan starts after it.
                    int wordStart = pos - 1;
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
                        if ((code = pos == length ? -1 : text.charAt(pos)) == ' ' || code == '\n' || code == '\t'
                                || code >= 19 && code <= 28 || code == -1) {
                            int measured;
                            if ((measured = getTextWidth(font, text.substring(wordStart, pos))) > available) {
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    // The run was cut at an earlier space. If what overflowed
                                    // would fit on an empty line, end this line straight after the
                                    // run.
                                    if (code == ' ' && measured - wordWidth < fullWidth) {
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
                            if (code != ' ') {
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
                        textRuns[runPos++] = (short) wordStart;
                        textRuns[runPos++] = (short) (pos - wordStart);
                        textRuns[runPos++] = (short) itemX;
                        textRuns[runPos++] = (short) lineY;
                        textRuns[runPos++] = (short) wordWidth;
                        textRuns[runPos++] = (short) fontHeight;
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
                        if (textRuns[runAlignStart] >= 0) {
                            textRuns[runAlignStart + 2] += shift;
                            runAlignStart += 6;
                            continue;
                        }
                        runAlignStart++;
                    }
                    for (; iconAlignStart < iconPos; iconAlignStart += 4) {
                        layoutIcons[iconAlignStart + 1] += shift;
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
                    if (textRuns[runVAlignStart] >= 0) {
                        textRuns[runVAlignStart + 3] += (lineHeight - textRuns[runVAlignStart + 5]) / 2;
                        runVAlignStart += 6;
                        continue;
                    }
                    runVAlignStart++;
                }
                for (; iconVAlignStart < iconPos; iconVAlignStart += 4) {
                    layoutIcons[iconVAlignStart + 2] += (lineHeight - layoutIcons[iconVAlignStart + 3]) / 2;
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
                lineTops[lineCount] = (short) lineY;
                lineCount++;
            }
        }
        // If a float reaches below the last line, line tops are added in font-height steps until
        // it is covered.
        while (lineY <= floatBottom) {
            lineY += fontHeight;
            lineTops[lineCount] = (short) lineY;
            lineCount++;
        }
        textHeight = lineY;
        textRunsLength = runPos;
        layoutIconsLength = iconPos;
        lineTopCount = lineCount;
        // Find the first line from which the rest of the text fits into the height.
        while (lineCount > 1) {
            lineCount--;
            if (lineTops[lineTopCount - 1] - lineTops[lineCount - 1] > height) {
                lineCount++;
                break;
            }
        }
        topLineCount = lineCount;
        layoutReady = true;
        loadingBoxRequested = false;
    }

    private static void drawLines(int font, int x, int y, int topLine) {
        if (!layoutReady)
            return;

        int color = graphics.getColor();
        int baseFont = font;
        int pos = 0;
        short top = lineTops[topLine];
        while (pos < textRunsLength) {
            if (textRuns[pos] >= 0) {
                int offsetY;
                // Only items whose whole height lies in the window from the top line down visibleHeight
                // are drawn. Items are stored top to bottom, so the first one below the window
                // ends the loop. Font and colour tags before it have already been applied.
                if ((offsetY = textRuns[pos + 3] - top) >= 0 && offsetY <= visibleHeight - textRuns[pos + 5]) {
                    int drawY = offsetY + y;
                    int drawX = x + textRuns[pos + 2];
                    short start = textRuns[pos];
                    drawStyledText(font, layoutText.substring(start, start + textRuns[pos + 1]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else if (offsetY >= 0) {
                    break;
                }
                pos += 6;
                continue;
            }
            int tag;
            // Tag 0 restores the font passed in, or the colour found on entry.
            if ((tag = -textRuns[pos] - 1) < 16383) {
                font = tag == 0 ? baseFont : tagFont();
            } else {
                tag -= 16383;
                graphics.setColor(tag == 0 ? color : tagColor(tag));
            }
            pos++;
        }
        for (int i = 0; i < layoutIconsLength; i += 4) {
            int offsetY;
            if ((offsetY = layoutIcons[i + 2] - top) >= 0 && offsetY <= visibleHeight - layoutIcons[i + 3]) {
                int drawX = x + layoutIcons[i + 1];
                drawIcon(layoutIconSet, layoutIcons[i], drawX, offsetY + y);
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
        if (!nameEdited) {
            nameEdited = true;
            playerName = "";
        }
    }

    /**
     * Runs its own frame loop until the confirm key sets nameConfirmed or gameThread becomes null,
     * then returns the name. inPlay is cleared during the prompt and put back on exit.
     */
    private static String promptText(String text, String initial, int inputType, int maxLength) {
        confirmLabel = inputType;
        keyChars = readChunk(0, 0, 51, null);
        // keyOffsets holds 11 bounds, so key i owns keyChars from keyOffsets[i] up to just before
        // keyOffsets[i + 1].
        keyOffsets = readChunk(0, 51, 11, null);
        maxNameLength = maxLength;
        if (initial == null) {
            playerName = "";
        } else {
            playerName = initial;
        }
        tapLetterIndex = 0;
        inputMode = true;
        nameConfirmed = false;
        lastTapKey = -1;
        lastTapTime = currentTime;
        boolean wasLoaded = inPlay;
        inPlay = false;
        resetKeys();
        repaintWanted = true;
        clipResetPending = true;
        // With nameEdited false, the first edit replaces the initial text (see clearInput).
        nameEdited = false;
        while (!nameConfirmed && gameThread != null) {
            while (screenHidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    break;
                }
            }
            processKeys();
            updateTiming();
            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();
            // Wait until the frame has been painted.
            do {
                // Clearing keyArrived on every pass means a new repaint request restarts the
                // wait.
                keyArrived = false;
                try {
                    Thread.yield();
                } catch (Exception e) {}
            } while (!frameDrawn || keyArrived);
            repaintWanted = false;
        }
        keyChars = null;
        keyOffsets = null;
        inputMode = false;
        inPlay = wasLoaded;
        return playerName;
    }

    private static void handleNameKey(int keyCode) {
        // Key 46 ends the current multi-tap, so the next tap on the same key adds a new letter.
        if (matchesKeyCode(keyCode, 46)) {
            lastTapKey = -1;
            return;
        }
        int tappedIndex;
        if ((tappedIndex = digitFromKey(keyCode)) != -1) {
            clearInput();
            // Multi-tap: the same key within a second cycles through its letters.
            if (lastTapKey == tappedIndex && currentTime - lastTapTime < 1000) {
                // Cycles through the key's letters. With keyOffsets 3 and 6 the index goes 0, 1,
                // 2, 0, and each step replaces the last character.
                if (++tapLetterIndex == keyOffsets[tappedIndex + 1] - keyOffsets[tappedIndex]) {
                    tapLetterIndex = 0;
                }
                if (playerName.length() > 0) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                playerName = new StringBuffer().append(playerName).append((char) keyChars[keyOffsets[tappedIndex] + tapLetterIndex]).toString();
            } else if (lastTapKey != tappedIndex || currentTime - lastTapTime >= 1000) {
                tapLetterIndex = 0;
                // At maxNameLength the last character is replaced instead of the name growing.
                if (playerName.length() == maxNameLength) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                playerName = new StringBuffer().append(playerName).append((char) keyChars[keyOffsets[tappedIndex] + tapLetterIndex]).toString();
            }
            lastTapTime = currentTime;
            lastTapKey = tappedIndex;
            return;
        }
        // 262162 confirms the entry and ends the loop in promptText.
        if (matchesKeyCode(keyCode, 262162)) {
            nameConfirmed = true;
            return;
        }
        // 131105 deletes the last character and ends any multi-tap.
        if (matchesKeyCode(keyCode, 131105)) {
            clearInput();
            if (playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
                tapLetterIndex = 0;
                blinkOn = true;
            }
            lastTapTime = currentTime;
            lastTapKey = -1;
        }
    }

    private static void tickTimers() {
        // If the clock is behind the last tick, the tick is moved back so the next check fires.
        if (loadingRefreshTime > currentTime)
            loadingRefreshTime = currentTime - 1000;
        // For 700 ms after transitionStartTime while afterIntro is set, the screen refreshes on every call.
        // Otherwise it refreshes every 500 ms, and loadingTicks counts up then unless it is negative.
        if (afterIntro && currentTime - transitionStartTime < 700) {
            pauseForRepaint();
            return;
        }
        if (currentTime - loadingRefreshTime > 500) {
            pauseForRepaint();
            loadingRefreshTime = currentTime;
            if (loadingTicks >= 0)
                loadingTicks++;
        }
    }

    private static void drawLoadingScreen() {
        if (afterIntro) {
            drawTransition();

            if (currentTime > transitionEnd) {
                boolean showLevelName = false;
                if (state == 9)
                    showLevelName = true;
                for (int i = 0; i < screenWidth; i += 22) {
                    drawSpriteFrame(14, i, screenHeight >> 1, 36, 0);
                    if (showLevelName)
                        drawSpriteFrame(14, i, screenHeight >> 1, 20, 0);
                }

                if (showLevelName) {
                    graphics.setColor(2831153);
                    graphics.fillRect(0, (screenHeight >> 1) - 16, screenWidth, 33);
                }
                outlineColor = 0;
                graphics.setColor(16777215);
                String loadingText = labels[18];
                // Adds 0 to 3 dots, one more each second.
                for (int i = 0; i < (currentTime / 1000 & 3); i++) {
                    loadingText = new StringBuffer().append(loadingText).append('.').toString();
                }
                // Centred on the width without dots, so the text does not move as dots appear.
                drawStyledText(1024, loadingText, (screenWidth >> 1) - (getTextWidth(1024, labels[18]) >> 1), (screenHeight >> 1) - 16 - 9 + (showLevelName ? 2 : 0),
                        Graphics.TOP | Graphics.LEFT);

                if (showLevelName) {
                    graphics.setColor(16772778);
                    // selectedLevel is taken as starting at 1 here.
                    drawStyledText(1024, labels[55 + selectedLevel - 1], screenWidth >> 1, (screenHeight >> 1) + 16 - 9 - 2, Graphics.TOP | Graphics.HCENTER);
                }
                return;
            }

            return;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        setClipRect((screenWidth >> 1) - screenWidth / 2 / 2, (screenHeight >> 1) - screenHeight / 15 - 1, screenWidth / 2 + 1, screenHeight / 15 + 1);
        for (int i = 0; i < screenHeight / 15; i++) {
            int endWeight = (i << 8) / (screenHeight / 15);
            int startWeight = 256 - endWeight;

            // Blends two colours by endWeight/256 in two multiplies. Red and blue share one (0x8800FF and
            // 0x330055, green zero, masked by ~0xff00ff) and green gets the other (masked by
            // 0xff0000); >> 8 brings both back to 0xRRGGBB. Row 0 gives 0x8888FF, and setColor
            // ignores the sign-extended high byte.
            graphics.setColor((8913151 * startWeight + 3342421 * endWeight & ~0xff00ff | 34816 * startWeight + 17408 * endWeight & 0xff0000) >> 8);

            drawHLine((screenWidth >> 1) - screenWidth / 2 / 2, (screenHeight >> 1) - screenHeight / 15 + i, (screenWidth >> 1) - screenWidth / 2 / 2 + screenWidth / 2);
        }

        // The stripe phase moves one pixel every 100 ms and repeats every two bar heights.
        int stripeX = -(currentTime / 100) % (screenHeight / 15 * 2);

        for (; stripeX < screenWidth / 2; stripeX += screenHeight / 15 * 2) {
            for (int k = 0; k < screenHeight / 15; k++) {
                int endWeight = (k << 8) / (screenHeight / 15);
                int startWeight = 256 - endWeight;

                graphics.setColor((255 * startWeight + 2228292 * endWeight & ~0xff00ff | 13056 * endWeight & 0xff0000) >> 8);
                // Each row starts one pixel further right, which slants the stripes.
                drawHLine((screenWidth >> 1) - screenWidth / 2 / 2 + k + stripeX, (screenHeight >> 1) - screenHeight / 15 + k, (screenWidth >> 1) - screenWidth / 2 / 2 + screenHeight / 15 + k + stripeX);
            }

        }

        graphics.setColor(0);
        graphics.drawRect((screenWidth >> 1) - screenWidth / 2 / 2, (screenHeight >> 1) - screenHeight / 15, screenWidth / 2, screenHeight / 15 - 1);
        setClipRect(0, 0, screenWidth, screenHeight);
    }

    private static void resetTimers() {
        afterIntro = false;
        scrollPos = 0;
        loadingRefreshTime = 0;
        // -1 stops loadingTicks from counting in tickTimers.
        loadingTicks = -1;
        nameFieldWidth = 0;
        transitionStartTime = 0;
    }

    private static void prepareMainMenu() {
        newHighScore = false;
        updateContinueEntry();
        afterIntro = true;
    }

    private static void updateContinueEntry() {
        if (settings[5] == 1) {
            dataTable[895] = 0;
            return;
        }
        dataTable[895] = 0x2;
    }

    /**
     * dataTable[971] is cleared only when settings[4] is above 1. It is set to 2 only while
     * gameRunning holds and assets are not loaded; otherwise it is left as it is.
     */
    private static void updateResetProgressEntry() {
        if (!gameRunning || inPlay) {
            if (settings[4] > 1) {
                dataTable[971] = 0;
                return;
            }
            return;
        } else {
            dataTable[971] = 0x2;
            return;
        }
    }

    private static void resetSurvivalRecords() {
        resetScoreTable(0);
        deleteRecord("survival");
    }

    /**
     * Each mode is tested on its own and other values do nothing. Mode 19 leaves playRequested
     * unchanged.
     */
    private static void setMode(int mode) {
        if (mode == 1) {
            hardMode = false;
            clearSave();
            resetProgress();
            curtainOpening = false;
            startTransition();
            transitionStartTime = currentTime;
            playRequested = true;
        }

        if (mode == 10) {
            setKeyRepeatTime(0);
            playRequested = true;
        }

        if (mode == 0) {
            hardMode = false;
            loadGame();
            curtainOpening = false;
            startTransition();
            transitionStartTime = currentTime;
            playRequested = true;
        }

        if (mode == 11) {
            playRequested = true;
            requestGameEnd();
        }

        if (mode == 19) {
            hardMode = false;
            setUnlockedLevel(1);
            clearSave();
            currentStage = 1;
            worldNumber = 1;
        }

        if (mode == 51) {
            hardMode = true;
            resetProgress();
            curtainOpening = false;
            startTransition();
            transitionStartTime = currentTime;
            playRequested = true;
        }
    }

    // Play resumes with no key auto-repeat armed; 0 is the idle value of keyRepeatTime.
    private static void setKeyRepeatTime(int value) {
        keyRepeatTime = value;
    }

    private static void replayTitleMusic(int setting) {
        if (setting == 1) {
            if (settings[0] != 0)
                playSound(0, 128, 0);
        }
    }

    private static void drawBanner(String text, int width, int y, boolean drawEnds) {
        if (text == null || text.length() == 0) {
            return;
        }

        // Text width plus 8, rounded up to even: 51 gives 60 and 50 gives 58.
        int bannerWidth = getTextWidth(1024, text) + 8 + 1 & -2;
        if (bannerWidth < width) {
            bannerWidth = width;
        }

        if (bannerWidth > screenWidth) {
            bannerWidth = screenWidth;
        }

        int left = (screenWidth >> 1) - (bannerWidth >> 1);
        int right = left + bannerWidth;

        setClipRect(left, 0, bannerWidth, screenHeight);
        for (int x = left; x < right; x += 22) {
            drawSpriteFrame(14, x, y, 20, 0);
        }

        setClipRect(0, 0, screenWidth, screenHeight);

        if (drawEnds && bannerWidth <= screenWidth) {
            drawSpriteFrame(12, left, y, 24, 0);
            drawSpriteFrame(13, right, y, 20, 0);
        }

        outlineColor = 7487512;
        graphics.setColor(16703560);
        // Centres the text in a 33-pixel band, e.g. 9 for a 15-pixel font, never below 1.
        int textOffset = 33 - getFontHeight(1024) >> 1;

        if (textOffset < 1) {
            textOffset = 1;
        }

        drawStyledText(1024, text, screenWidth >> 1, y + textOffset, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawBackground(boolean plainFill, boolean showLogo, boolean scrollUp) {
        if (!plainFill) {
            int tileY;
            if (scrollUp) {
                // The offset stays in [-66, 0] or [-67, -1], so the first row always covers the
                // top. The branch picks the scroll direction, one pixel per 100 ms.
                tileY = -(currentTime / 100) % 67;
            } else {
                tileY = ((currentTime / 100) % 67) - 67;
            }

            for (; tileY < screenHeight; tileY += 67) {
                for (int tileX = 0; tileX < screenWidth; tileX += 67) {
                    drawSpriteFrame(15, tileX, tileY, 20, 0);
                }
            }

        } else {
            graphics.setColor(14143663);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (showLogo) {
            drawSpriteFrame(11, screenWidth >> 1, 2, 17, 0);
        }

        int stripY;
        if (scrollUp) {
            // Side strips repeat every 113 pixels and move one pixel every 30 ms.
            stripY = -(currentTime / 30) % 113;
        } else {
            stripY = ((currentTime / 30) % 113) - 113;
        }

        for (; stripY < screenHeight; stripY += 113) {
            drawSpriteFrame(16, 0, stripY, 20, 0);
            drawSpriteFrame(16, screenWidth, stripY, 24, 4);
        }

    }

    private static void drawMenuBackground() {
        int menu = menuStack[menuDepth];
        boolean showLogo = false;
        // The logo is shown only in menus 0 and 3 without an overlay. Those menus and menu
        // 5 also skip the title.
        if (!confirmDialogOpen && (menu == 0 || menu == 3)) {
            showLogo = true;
        }
        if (!afterIntro) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            drawBackground(false, showLogo, true);
        }
        if (afterIntro && menu != 0 && menu != 5 && menu != 3) {
            drawBanner(labels[menuTitleLabel], 0, 54 - (getFontHeight(afterIntro ? 513 : 0) >> 1), true);
        }
    }

    private static void drawHighScoreScreen(int screen) {
        if (screen == 5) {
            graphics.setColor(16777164);
            drawLines(512, 34, (screenHeight >> 3) + getFontHeight(0), scrollPos);
            boolean canScrollUp = false;
            if (scrollPos > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (scrollPos < topLineCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            if (newHighScore) {
                drawSoftKeys(49, -1);
            } else {
                drawSoftKeys(-1, 5);
            }
            int fontHeight = getFontHeight(0);
            int titleY;
            // This centres the title in the header band of SCR_HEIGHT/8 plus one font row, clamped
            // to the top edge.
            if ((titleY = ((screenHeight >> 3) + getFontHeight(0) >> 1) - (fontHeight >> 1)) < 0) {
                titleY = 0;
            }
            outlineColor = 0;
            graphics.setColor(afterIntro ? 16703560 : 16777215);
            drawStyledText(1024, labels[42], screenWidth >> 1, titleY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void handleHighScoreKey(int key, int screen) {
        if (screen == 5) {
            if (matchesKeyCode(key, 262162) || matchesKeyCode(key, 43)) {
                applyAction(12, 1);
                return;
            }
            if (matchesKeyCode(key, 131088)) {
                // scrollPos is kept between 0 and topLineCount - 1.
                if (++scrollPos >= topLineCount) {
                    scrollPos = topLineCount - 1;
                }
                return;
            }
            if (matchesKeyCode(key, 131086) && --scrollPos < 0) {
                scrollPos = 0;
            }
        }
    }

    private static void finishMenuRefresh(int screen) {
        updateResetProgressEntry();
        // titleMusicStarted keeps the music from restarting on later frames, and startIntro sets it as
        // well.
        if (screen == 0 && !titleMusicStarted) {
            playSound(0, 128, 0);
            titleMusicStarted = true;
        }
    }

    private static void enterHighScoreScreen(int screen) {
        if (screen == 5) {
            loadScores(0);
            scrollPos = 0;
            // The text width leaves a 34-pixel margin on each side, matching the x used by
            // drawLines. The height excludes the header band and the soft-key row.
            breakLines(0, 512, buildHighScoreText(0), screenWidth - 34 - 34, screenHeight - 1 - getFontHeight(512) - ((screenHeight >> 3) + getFontHeight(0)), true, false);
        }
    }

    private static String defaultHighScoreName(int index) {
        return labels[20 + index];
    }

    private static int defaultHighScoreLevel() {
        return 0;
    }

    private static int defaultHighScore(int row) {
        // Row 0 allows 1600000, and each row allows 100000 less. Row 16 reaches 0 and later
        // rows go negative.
        return 1600000 - row * 100000;
    }

    private static String buildHighScoreText(int mask) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            // Control characters are layout codes understood by the text renderer.
            buf.append('\u0014');
            buf.append('\u001b');
            buf.append("2:");
            buf.append(scoreTable[i + 10]);
            buf.append(". ");
            buf.append('\u001b');
            buf.append(":");
            if (scoreTable[i] != 0) {
                buf.append(scoreNames[i]);
            } else {
                buf.append(defaultHighScoreName(i));
            }
            buf.append('\u0015');
            buf.append('\u0019');
            buf.append(i);
            buf.append(":");
            buf.append('\n');
        }
        return buf.toString();
    }

    private static String loadPlayerName() {
        String name = "";
        byte[] data;
        // This returns an empty name when no record exists or it cannot be read.
        if ((data = readRecord("hsname")) != null) {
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
            writeRecord("hsname", data);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void submitScore(int score) {
        loadScores(0);
        // Only a score above scoreTable[9] is entered.
        if (score > scoreTable[9]) {
            lastPlayerName = loadPlayerName();
            lastPlayerName = promptText(labels[39], lastPlayerName, 45, 8);
            insertScore(0, lastPlayerName, score, 0, 0, null);
            // The name is stored after insertion, so the next prompt starts prefilled with it.
            savePlayerName(lastPlayerName);
            newHighScore = true;
            queueMenu(5);
            instance.requestRepaint();
        }
    }

    private static void drawNameEntry() {
        // The width of eight 'W's, in whichever case is wider, is measured once and cached, with 0
        // meaning not yet measured. It is capped at SCR_WIDTH - 2.
        if (nameFieldWidth == 0) {
            StringBuffer probe = new StringBuffer();
            for (int i = 0; i < 8; i++) {
                probe.append('W');
            }
            String probeText = probe.toString();
            int upperWidth = getTextWidth(0, probeText);
            int lowerWidth = getTextWidth(0, probeText.toLowerCase());
            nameFieldWidth = upperWidth > lowerWidth ? upperWidth : lowerWidth;
            if (nameFieldWidth > screenWidth - 2) {
                nameFieldWidth = screenWidth - 2;
            }
        }
        int nameWidth = nameFieldWidth;
        int textX = (screenWidth >> 1) - (nameWidth >> 1);
        int boxWidth;
        // The box is padded by 1/16 of the screen width. When that does not fit, the box spans the
        // screen and the text starts at x 3 instead of centred.
        if ((boxWidth = nameWidth + (screenWidth >> 4)) > screenWidth - 2) {
            boxWidth = screenWidth - 2;
            textX = 3;
        }
        int rowHeight = getFontHeight(0);
        int boxX = (screenWidth >> 1) - (boxWidth >> 1);
        int y = screenHeight >> 4;
        String scoreText = new StringBuffer().append(score).toString();
        drawBackground(false, false, true);
        // Heading and score are drawn only when they fit above the soft-key row together with the
        // prompt and box. Otherwise the prompt starts at SCR_HEIGHT/16.
        if (y + 2 * getFontHeight(afterIntro ? 513 : 0) + 2 * rowHeight + (rowHeight >> 1) + (getFontHeight(0) * 3 >> 1) <= screenHeight - 1 - getFontHeight(512)) {
            graphics.setColor(afterIntro ? 16703560 : 16777215);
            outlineColor = 0;
            drawStyledText(afterIntro ? 513 : 0, labels[43], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            int scoreY = y + (getFontHeight(afterIntro ? 513 : 0) + (rowHeight >> 1));
            drawStyledText(afterIntro ? 513 : 0, scoreText, screenWidth >> 1, scoreY, Graphics.TOP | Graphics.HCENTER);
            y = scoreY + (getFontHeight(afterIntro ? 513 : 0) + rowHeight);
        }
        graphics.setColor(16703560);
        drawStyledText(0, labels[39], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        int boxY;
        // The box, 1.5 font rows tall, is never placed higher than centred. A tall header pushes
        // it lower.
        if ((boxY = y + rowHeight + (rowHeight >> 3)) < (screenHeight >> 1) - (getFontHeight(0) * 3 >> 1 >> 1)) {
            boxY = (screenHeight >> 1) - (getFontHeight(0) * 3 >> 1 >> 1);
        }
        int textY = boxY + (getFontHeight(0) * 3 >> 1 >> 1) - (rowHeight >> 1);
        graphics.setColor(16777164);
        graphics.fillRect(boxX, boxY, boxWidth - 1, getFontHeight(0) * 3 >> 1);
        graphics.setColor(4210752);
        graphics.drawRect(boxX, boxY, boxWidth - 1, getFontHeight(0) * 3 >> 1);
        graphics.setColor(16703560);
        drawStyledText(0, playerName, textX, textY, Graphics.TOP | Graphics.LEFT);
        String beforeCursor;
        int length;
        int cursorWidth;
        // The cursor underlines a placeholder, or the last typed character while it is fresh or the field is full.
        if ((length = (beforeCursor = playerName).length()) < 8 && (length <= 0 || currentTime - lastTapTime > 1000)) {
            cursorWidth = getTextWidth(0, "_");
        } else {
            cursorWidth = getTextWidth(0, beforeCursor.substring(length - 1, length));
            beforeCursor = beforeCursor.substring(0, length - 1);
        }
        int cursorX = textX + getTextWidth(0, beforeCursor);
        int cursorY = textY + rowHeight;
        graphics.drawLine(cursorX, cursorY, cursorX + cursorWidth, cursorY);
        drawSoftKeys(confirmLabel, 44);
    }

    private static void drawLevelEntry(int y, int entry) {
        int levelIndex;
        int shownIndex = levelIndex = findItemIndex(menuStack[menuDepth], entry);
        if (hardMode) {
            // In hard mode the shown index drops by one for every fifth level, and 29 adds one
            // back. So index 4 shows 3, 9 shows 7, and 29 shows 24.
            shownIndex -= (levelIndex + 1) / 5;
            if (levelIndex == 29) {
                shownIndex++;
            }
        }
        if (selectedRow == shownIndex) {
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
        outlineColor = 0;
        // Five levels make up each group, so index 7 becomes "2-3".
        String levelName = new StringBuffer().append(levelIndex / 5 + 1).append('-').append(levelIndex % 5 + 1).toString();
        if (hardMode) {
            drawStyledText(512, new StringBuffer().append(levelName).append(' ').append(labels[55 + levelIndex]).toString(), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            int best = survivalRecords[levelIndex];
            // A best of 0 or less shows labels[99] instead.
            drawStyledText(512, best > 0 ? new StringBuffer().append(best).toString() : labels[99], screenWidth >> 1, y + (getFontHeight(512) + 2), Graphics.TOP | Graphics.HCENTER);
            return;
        }
        drawStyledText(512, levelName, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        drawStyledText(512, labels[55 + levelIndex], screenWidth >> 1, y + (getFontHeight(512) + 2), Graphics.TOP | Graphics.HCENTER);
    }

    private static int levelEntryHeight() {
        if (hardMode) {
            return 2 * (getFontHeight(512) + 2);
        }
        return 2 * (getFontHeight(512) + 2);
    }

    private static void startIntro() {
        introStartTime = currentTime;
        playSound(0, 128, 0);
        titleMusicStarted = true;
    }

    private static void drawWipeFrame(int step, int sprite) {
        // edgeX moves from 4/5 of the width at step 0 to 0 at step 4, and is off screen at step 5.
        int edgeX = screenWidth - (1 + step) * screenWidth / 5;
        int frame;
        if ((frame = step * 3 / 6) == 3) {
            frame = 2;
        }
        frame += 37;
        for (int x = edgeX; x > 0; x -= 134) {
            drawSpriteFrame(35, x, screenHeight >> 1, 10, 0);
        }
        drawSpriteFrame(frame, edgeX, screenHeight >> 1, 6, 0);
        // Left of the edge the previous image is redrawn under a clip. The clip is then reset to
        // the full screen, which later drawing relies on.
        if (sprite >= 0) {
            setClipRect(0, 0, edgeX, screenHeight);
            drawSpriteFrame(sprite, screenWidth >> 1, screenHeight >> 1, 3, 0);
            drawSpriteFrame(38, edgeX, screenHeight >> 1, 10, 4);
            setClipRect(0, 0, screenWidth, screenHeight);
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
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (elapsed < 0) {
            return;
        }
        int wipeStep = -1;
        int wipeSprite = -1;
        if (elapsed >= 6000) {
            for (int x = 0; x < screenWidth; x += 115) {
                drawSpriteFrame(36, x, screenHeight >> 1, 6, 0);
            }
            drawSpriteFrame(11, screenWidth >> 1, screenHeight >> 1, 3, 0);
            int sinceEnd;
            if ((sinceEnd = elapsed - 6000) >= 0) {
                wipeStep = sinceEnd * 6 / 600;
                wipeSprite = 34;
            }
        }
        if (elapsed < 6000) {
            for (int x = screenWidth; x > 0; x -= 134) {
                drawSpriteFrame(35, x, screenHeight >> 1, 10, 0);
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
                drawSpriteFrame(sprite, screenWidth >> 1, screenHeight >> 1, 3, 0);
            }
        }
        if (wipeStep >= 0 && wipeStep < 6) {
            drawWipeFrame(wipeStep, wipeSprite);
        }
        // For the first 2000 ms two black bars around the centre band shrink linearly to nothing.
        if (elapsed < 2000) {
            int barHeight = (screenWidth - 67 + 1) * (2000 - elapsed) / 2000;
            graphics.setColor(0);
            graphics.fillRect(0, (screenHeight >> 1) - 67 - 1, screenWidth, barHeight + 1);
            graphics.fillRect(0, (screenHeight >> 1) + 67 - barHeight, screenWidth, barHeight + 1);
        }
    }

    private static void updateIntroEnd() {
        // This is measured from startIntro, so it includes the 1000 ms lead-in. The closing wipe
        // has ended by 7600 ms.
        if (currentTime - introStartTime >= 10600) {
            // The flag is set before the synthetic key press so the handler already sees it.
            afterIntro = true;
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
        table[start] = (short) (previous >> shift);
        table[start + 1] = (short) (current >> shift);
        // Only the first 128 entries come from the recurrence. The rest are mirrored from them, so
        // rounding drift stays within one quarter.
        for (int i = 2; i < 128; i++) {
            long next = (current * 2147321946L >> 30) - previous;
            table[start + i & 0x1ff] = (short) (next >> shift);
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
        effectTemplates = readShortChunk(0, 62, 544, null);
        // All 1000 particles are allocated once. Template -1 marks a free slot, which update and
        // draw both test.
        particlePool = new Particle[1000];
        for (int i = 0; i < 1000; i++) {
            particlePool[i] = new Particle();
            particlePool[i].template = -1;
        }
        nextParticle = 0;
        activeParticles = 0;
    }

    private static void clearParticles() {
        for (int i = 0; i < 1000; i++) {
            particlePool[i].template = -1;
        }
        nextParticle = 0;
        activeParticles = 0;
    }

    private static void spawnEffect(int x, int y, int template, int color, int delay) {
        spawnEffectWithVelocity(x, y, template, color, delay, 0, 0);
    }

    /**
     * Template layout, 16 shorts each: 0 kind, 1 count, 2 start spacing, 3 particles sharing one
     * angle, 4 speed scale (16384 = 1.0), 5 direction mode, 6 base lifetime, 7 spawn radius, 8
     * gravity, 9 swirl, 10 jitter, 11 effect on expiry, 12 emit interval, 13 emitted template, 14
     * follow-up template, 15 lifetime randomness. A negative effect index means none.
     */
    private static void spawnEffectWithVelocity(int x, int y, int template, int color, int delay, int velX, int velY) {
        short[] templates = effectTemplates;
        Particle[] particles = particlePool;
        // color is capped at 6 because drawing offsets sprite indices by color * 8 or color * 3.
        if (color > 6) {
            color = 6;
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
            particle.velX = sineTable[angle] * speed >> 10;
            particle.velY = cosineTable[angle] * speed >> 10;
            short spread;
            if ((spread = templates[base + 7]) > 0) {
                int distance = randomInt() % (spread << 8);
                particle.x = x + (sineTable[angle] * distance >> 10);
                particle.y = y + (cosineTable[angle] * distance >> 10);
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
            particle.color = color;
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
            particle.emitCounter = templates[base + 12] - 1;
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
            spawnEffect(x, y, followUp, color, delay);
        }
    }

    private static void updateParticles() {
        if (activeParticles == 0) {
            return;
        }
        short[] templates = effectTemplates;
        Particle[] particles = particlePool;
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
                        spawnEffectWithVelocity(particle.x, particle.y, endEffect, particle.color, 0, particle.velX, particle.velY);
                    }
                } else {
                    short emitInterval;
                    // Emission happens before the move, so emitted particles start from this
                    // particle's position before the update.
                    if ((emitInterval = templates[base + 12]) > 0 && ++particle.emitCounter == emitInterval) {
                        particle.emitCounter = 0;
                        spawnEffectWithVelocity(particle.x, particle.y, templates[base + 13], particle.color, 0, particle.velX, particle.velY);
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
        Particle[] particles = particlePool;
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
                int screenY = (particle.y - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16;
                switch (particle.kind) {
                    case 2:
                        drawSpriteFrame(221 + (i & 3), screenX, screenY, 3, 0);
                        break;
                    case 3:
                        drawSpriteFrame(225 + (i & 3), screenX, screenY, 3, 0);
                        break;
                    case 4:
                        drawSpriteFrame(224, screenX, screenY, 3, 0);
                        break;
                    case 5:
                        // Frames advance every 80 time units through four images per level. Kind 5
                        // switches image set halfway through its life.
                        drawSpriteFrame((progress < 128 ? 282 : 286) + (particle.color << 3) + ((gameTime - particle.startTime) / 80 & 3), screenX, screenY, 3, 0);
                        break;
                    case 6:
                        drawSpriteFrame(286 + (particle.color << 3) + ((gameTime - particle.startTime) / 80 & 3), screenX, screenY, 3, 0);
                        break;
                    case 7:
                        drawSpriteFrame(338, screenX, screenY, 3, 0);
                        break;
                    case 8:
                        drawSpriteFrame(226 + (i & 1), screenX, screenY, 3, 0);
                        break;
                    case 9:
                        // XOR with six random bits makes the frame flicker near each 64-step
                        // boundary. The offset reaches 4 only at progress 256.
                        drawSpriteFrame(233 + ((progress ^ randomInt() & 0x3f) >> 6), screenX, screenY, 3, progress >> 1 & 3);
                        break;
                    case 11:
                        if (progress >= 128 && (randomInt() & 1) == 0) {
                            break;
                        }
                        drawSpriteFrame(286 + (particle.color << 3) + ((gameTime - particle.startTime) / 80 & 3), screenX, screenY, 3, 0);
                        break;
                    case 12:
                        // progress * 3 >> 8 gives frames 0..2 over the life, and 3 only at exactly
                        // 256.
                        drawSpriteFrame(237 + particle.color * 3 + (progress * 3 >> 8), screenX, screenY, 3, 0);
                        break;
                    case 13:
                        if ((randomInt() & 3) != 0) {
                            drawSpriteFrame(258 + particle.color * 3 + (progress * 3 >> 8), screenX, screenY, 3, 0);
                        }
                        break;
                    case 14:
                        if ((randomInt() & 1) == 0) {
                            drawSpriteFrame(279 + (progress * 3 >> 8), screenX, screenY, 3, 0);
                        }
                        break;
                    case 15:
                        drawSpriteFrame(229 + (i & 3), screenX, screenY, 3, 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void initPopups() {
        popupSlots = new int[64];
        nextPopup = 0;
        for (int i = 0; i < 16; i++) {
            // There are 16 slots of four ints, and only the fourth int of each is cleared.
            // resetPopups needs initPopups to have run since the last freePopups.
            popupSlots[4 * i + 3] = 0;
        }
    }

    private static void freePopups() {
        popupSlots = null;
    }

    private static void resetPopups() {
        for (int i = 0; i < 16; i++) {
            popupSlots[4 * i + 3] = 0;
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
        public int color;
        public int emitCounter;
    }

    /** A ball: one of a chain's, the shot or the next ball. */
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
        public int spinOffset;
        public int speed;
        public int timer;
        public boolean active;
        public boolean gapAfter;
        public boolean visible;
    }

    /** A falling bonus item; type is its bonus kind 0..19, drawn as sprite 162 + type. */
    public static final class Bullet {
        public boolean active;
        public int x;
        public int y;
        public int startX;
        public int startY;
        public int arcWidth;
        public int arcHeight;
        public int age;
        public int expireTime;
        public int spriteId;
        public int type;
    }


    /**
     * Stores a floating number in the next of 16 ring slots (4 ints each in popupSlots), overwriting
     * the oldest, and returns the slot index. It lives until gameTime reaches its
     * current value plus duration. Numbers <= 0 are not shown and give -1.
     */
    private static int spawnPopup(int worldX, int worldY, int number, int duration) {
        if (number > 0) {
            int base = nextPopup << 2;
            int halfWidth = measureNumber(number, 0, 0) >> 1;
            // World to screen is *33 >> 16; 1985 is about 65536/33, the reverse step, used below
            // to turn pixel limits back into world units.
            int screenX = (worldX - cameraX) * 33 >> 16;
            int screenY = (worldY - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16;
            // Clamp so the centred number keeps 2 pixels from either side and its y stays at least
            // 28 pixels down.
            if (screenX < halfWidth + 2) {
                worldX = cameraX + (halfWidth + 2) * 1985;
            } else if (screenX > screenWidth - halfWidth - 2) {
                worldX = cameraX + (screenWidth - halfWidth - 2) * 1985;
            }
            if (screenY < 28) {
                worldY = 720896 - (screenHeight - 16 << 16) / 33 + 28 * 1985;
            }
            popupSlots[base] = worldX;
            popupSlots[base + 1] = worldY;
            popupSlots[base + 3] = gameTime + duration;
            popupSlots[base + 2] = number;
            if (++nextPopup == 16) {
                nextPopup = 0;
            }
            return base >> 2;
        }
        return -1;
    }

    /**
     * Each live popup rises 750 world units per call, about 0.38 pixels at the *33>>16 scale.
     */
    private static void movePopups() {
        for (int i = 0; i < 64; i += 4) {
            if (gameTime < popupSlots[i + 3]) {
                popupSlots[i + 1] -= 750;
            }
        }
    }

    private static void drawPopups() {
        for (int i = 0; i < 64; i += 4) {
            if (gameTime < popupSlots[i + 3]) {
                int screenX = (popupSlots[i] - cameraX) * 33 >> 16;
                int screenY = (popupSlots[i + 1] - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16;
                drawNumber(popupSlots[i + 2], screenX, screenY, 33, 0, -1);
            }
        }
    }

    /**
     * anchor uses the Graphics HCENTER/LEFT/TOP/VCENTER/BOTTOM bits. x is first moved to the
     * number's right edge, then each digit is drawn right-aligned, keeping anchor's vertical part
     * (10, 24 or 40 = RIGHT with VCENTER, TOP or BOTTOM). Zero still draws one digit; xAdjust is
     * added after every digit width.
     */
    private static void drawNumber(int number, int x, int y, int anchor, int digitSprite, int xAdjust) {
        int width = measureNumber(number, digitSprite, xAdjust);
        switch (anchor) {
            case 1:
            case 3:
            case 17:
            case 33:
                x += width >> 1;
                break;
            case 4:
            case 6:
            case 20:
            case 36:
                x += width;
                break;
            default:
                break;
        }
        int digitAnchor = 0;
        switch (anchor) {
            case 2:
            case 3:
            case 6:
            case 10:
                digitAnchor = 10;
                break;
            case 16:
            case 17:
            case 20:
            case 24:
                digitAnchor = 24;
                break;
            default:
                digitAnchor = 40;
                break;
        }
        // digits are drawn right to left
        do {
            int digit = number % 10;
            number /= 10;
            drawSpriteFrame(digitSprite + digit, x, y, digitAnchor, 0);
            x -= getSpriteWidth(digitSprite + digit) + xAdjust;
        } while (number > 0);
    }

    /**
     * Sum of digit widths plus xSpacing per digit; must match drawNumber's advance so centring
     * lines up.
     */
    private static int measureNumber(int number, int digitSprite, int xSpacing) {
        int width = 0;
        do {
            width += getSpriteWidth(digitSprite + number % 10) + xSpacing;
        } while ((number /= 10) > 0);
        return width;
    }

    /**
     * drawOrder is a byte array, so the pool must stay under 128 cars. List heads start empty
     * (-1).
     */
    private static void initBalls() {
        specialAnimTime = 0;
        ballPool = new Car[120];
        for (int i = 0; i < 120; i++) {
            ballPool[i] = new Car();
            ballPool[i].active = false;
        }
        colorCounts = new int[20];
        kindWeights = new int[20];
        for (int i = 0; i < 20; i++) {
            colorCounts[i] = 0;
            kindWeights[i] = 0;
        }
        chainHeads = new int[3];
        for (int i = 0; i < 3; i++) {
            chainHeads[i] = -1;
        }
        drawOrder = new byte[120];
        for (int i = 0; i < 120; i++) {
            drawOrder[i] = (byte) i;
        }
        lastColor = -1;
        insertingBall = -1;
        insertSpacingTable = new int[8];
        insertSpacingTable[0] = 16880;
        insertSpacingTable[1] = 23210;
        insertSpacingTable[2] = 25320;
        insertSpacingTable[3] = 28485;
        insertSpacingTable[4] = 30331;
        insertSpacingTable[5] = 31650;
        insertSpacingTable[6] = 32441;
        insertSpacingTable[7] = 33232;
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
     * Returns the direction of (dx, dy) snapped to 15-degree steps, from +x toward +y:
     * (1,0) gives 0, (0,5) gives 90, (-1,0) gives 180, (0,-5) gives 270. A slightly negative y
     * with |dy<<15| < |dx| gives 360 rather than 0.
     */
    private static int computeAngle(int dx, int dy) {
        if (dx != 0) {
            int slope = abs((dy << 15) / dx);
            int degrees = 90;
            int steps = 0;
            // slope is |dy/dx| in 1<<15 units; each threshold it falls below takes 15 degrees off 90,
            // so a flat slope reaches 0 after six steps. slopeTable[6] is never read here.
            while (steps < 6 && slope < slopeTable[steps]) {
                steps++;
                degrees -= 15;
            }
            // Fold the first-quadrant angle into the quadrant given by the signs.
            if (dx < 0) {
                if (dy < 0) {
                    degrees = 180 + degrees;
                } else {
                    degrees = 180 - degrees;
                }
            } else if (dy < 0) {
                degrees = 360 - degrees;
            }
            return degrees;
        }
        if (dy >= 0) {
            return 90;
        }
        return 270;
    }

    /**
     * Frees every car and empties all three lists; drawOrder and spawn counters keep their values.
     */
    private static void resetBalls() {
        for (int i = 0; i < 3; i++) {
            chainHeads[i] = -1;
        }
        for (int i = 0; i < 120; i++) {
            ballPool[i].x = 0;
            ballPool[i].y = 0;
            ballPool[i].speed = 0;
            ballPool[i].active = false;
            ballPool[i].next = -1;
            ballPool[i].state = 0;
            ballPool[i].distance = 0;
            ballPool[i].segment = 0;
            ballPool[i].spriteId = -1;
            ballPool[i].timer = 0;
        }
        insertingBall = -1;
    }

    /**
     * State 6 marks a finished car, freed here. In scheme 4 a finished type-7 car clears every
     * car; in scheme 2 the level ends once progressCount reaches levelQuota and allChainsEmpty() holds, keeping
     * that car's distance in finishDistance.
     */
    private static void updateFinished() {
        Car[] pool = ballPool;
        for (int i = 0; i < 120; i++) {
            if (pool[i].state == 6) {
                pool[i].active = false;
                pool[i].next = -1;
                pool[i].state = 0;
                pool[i].gapAfter = false;
                pool[i].segment = 0;
                if (state == 4) {
                    if (pool[i].type == 7) {
                        resetBalls();
                    }
                } else if (state == 2 && progressCount >= levelQuota && allChainsEmpty()) {
                    clearPiece();
                    finishDistance = ballPool[i].distance;
                    scheduleState(4, 2000);
                }
            }
        }
    }

    /**
     * Walks list chain from its head. groupStart starts at the head and moves to the car after each
     * gapAfter car passed, so for a found ball the result is the head or the car right after the
     * nearest gapAfter car before ball. With ball -1 the whole list is walked and that last value
     * returned (-1 for an empty list); a ball not on the list gives -1.
     */
    private static int findGroupStart(int chain, int ball) {
        int groupStart;
        for (int current = groupStart = chainHeads[chain]; current >= 0; current = ballPool[current].next) {
            if (current == ball) {
                return groupStart;
            }
            if (ballPool[current].gapAfter && ballPool[current].next >= 0) {
                groupStart = ballPool[current].next;
            }
        }
        if (ball == -1) {
            return groupStart;
        }
        return -1;
    }

    /**
     * Moves ball by the signed distance along the trail from (fromX, fromY), where targetPoint is the index of
     * the trail point it heads for. Each point reached moves targetPoint on (back for negative distance) and
     * restarts from that point with the leftover distance. Returns the new target index, or -1
     * once past the last point.
     */
    private static int moveAlongTrack(int ball, int targetPoint, int fromX, int fromY, int distance) {
        if (distance == 0) {
            return targetPoint;
        }
        if (targetPoint < 0) {
            return targetPoint;
        }
        Car[] pool = ballPool;
        int remaining = distance >= 0 ? distance : -distance;
        // trail holds interleaved x, y pairs, so point p is at 2p and 2p+1.
        int targetX = pathPoints[targetPoint << 1];
        int targetY = pathPoints[(targetPoint << 1) + 1];
        int pointCount = pathPoints.length >> 1;
        do {
            remaining = moveBallToward(ball, fromX, fromY, targetX, targetY, remaining);
            if (pool[ball].x == targetX && pool[ball].y == targetY) {
                targetPoint += distance > 0 ? 1 : -1;
                if (targetPoint < 0) {
                    break;
                }
                if (targetPoint >= pointCount) {
                    return -1;
                }
                targetX = pathPoints[targetPoint << 1];
                targetY = pathPoints[(targetPoint << 1) + 1];
                fromX = pool[ball].x;
                fromY = pool[ball].y;
            }
        } while (remaining != 0);
        // Moving forward the car is on segment targetPoint-1, which ends at point targetPoint; moving backward it is
        // on segment targetPoint.
        pool[ball].segment = distance > 0 ? targetPoint - 1 : targetPoint;
        // Stepping back past the first point parks the car at trail point 0 and restarts its clock
        // from maxSpeed.
        if (pool[ball].segment < 0) {
            pool[ball].segment = 0;
            pool[ball].x = pathPoints[0];
            pool[ball].y = pathPoints[1];
            pool[ball].speed = maxSpeed;
        }
        return targetPoint;
    }

    /**
     * Moves ball from start toward end by step and returns the distance left once end is
     * reached, or 0 if the step stops short. Axis-aligned moves use the exact coordinate
     * difference; a zero-length move snaps to end and returns all of step.
     */
    private static int moveBallToward(int ball, int startX, int startY, int endX, int endY, int step) {
        int newX;
        int newY;
        int leftover = 0;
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
        if (dist != 0 && step <= dist) {
            if (dx == 0) {
                newX = endX;
                newY = startY + (dy > 0 ? step : -step);
            } else if (dy == 0) {
                newX = startX + (dx > 0 ? step : -step);
                newY = endY;
            } else {
                int moveX;
                int moveY;
                if (step > 32768) {
                    // scale down to avoid overflow
                    int scaledDist = dist >> 10;
                    // Dropping 10 bits from both step and distance keeps their ratio while keeping
                    // the product with dx or dy inside int range, at some loss of precision.
                    moveX = (step >> 10) * dx / scaledDist;
                    moveY = (step >> 10) * dy / scaledDist;
                } else {
                    moveX = step * dx / dist;
                    moveY = step * dy / dist;
                }
                newX = startX + moveX;
                newY = startY + moveY;
                // Rounding can overshoot end; each axis is clamped to it and only the unused part
                // of step is handed back.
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
                if (newY != startY + moveY || newX != startX + moveX) {
                    leftover = step - approxDistance(startX, startY, newX, newY);
                    if (leftover < 0) {
                        leftover = 0;
                    }
                }
            }
        } else {
            newX = endX;
            newY = endY;
            leftover = step - dist;
        }
        ballPool[ball].x = newX;
        ballPool[ball].y = newY;
        return leftover;
    }

    /**
     * False for a segment outside [0, lane-2) or inside a monster or obstacle range. On the
     * segment right before an obstacle range, rangeStartX and rangeEndX are the x of its first and last trail
     * points, their order giving the way it runs; false also once shotX is at or past rangeStartX that way, or
     * the car is within 16880 of rangeStartX and shotX does not back away (type 7 skips the direction test).
     * Otherwise true.
     */
    private static boolean canShotHit(int ball, int shotX) {
        int offset = thirdBlockOffset;
        int segment = ballPool[ball].segment;
        if (segment >= 0 && segment < pathPointCount - 2) {
            if (isHiddenSegment(segment)) {
                return false;
            }
            for (int j1 = 0; j1 < thirdBlockCount; j1++) {
                int rangeStart = layoutData[offset++] & 0xff;
                int rangeEnd = layoutData[offset++] & 0xff;
                if (segment >= rangeStart && segment < rangeEnd) {
                    return false;
                }
                if (segment == rangeStart - 1) {
                    int rangeStartX = pathPoints[rangeStart << 1];
                    int rangeEndX = pathPoints[rangeEnd << 1];
                    if (rangeStartX > rangeEndX && (shotX <= rangeStartX || ballPool[ball].x <= rangeStartX + 16880 && (shotX <= ballPool[ball].x || ballPool[ball].type == 7))) {
                        return false;
                    }
                    if (rangeStartX < rangeEndX && (shotX >= rangeStartX || ballPool[ball].x >= rangeStartX - 16880 && (shotX >= ballPool[ball].x || ballPool[ball].type == 7))) {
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
    private static boolean isBallOnOpenSegment(int ball) {
        return !isBlockedSegment(ballPool[ball].segment);
    }

    private static boolean isBlockedSegment(int segment) {
        int offset = thirdBlockOffset;
        if (segment < 0 || segment >= pathPointCount - 2) {
            return true;
        }
        if (isHiddenSegment(segment)) {
            return true;
        }
        for (int k = 0; k < thirdBlockCount; k++) {
            int start = layoutData[offset++] & 0xff;
            int end = layoutData[offset++] & 0xff;
            if (segment >= start && segment < end) {
                return true;
            }
        }

        return false;
    }

    /**
     * layoutData holds lists of unsigned byte pairs, each a [start, end) range of trail segments:
     * monster ranges at secondBlockOffset (aicon pairs), obstacle ranges at thirdBlockOffset (thirdBlockCount
     * pairs), and isBallOnTopLayer ranges at firstBlockOffset.
     */
    private static boolean isHiddenSegment(int segment) {
        int offset = secondBlockOffset;
        for (int k = 0; k < secondBlockCount; k++) {
            int start = layoutData[offset++] & 0xff;
            int end = layoutData[offset++] & 0xff;
            if (segment >= start && segment < end) {
                return true;
            }
        }

        return false;
    }

    private static boolean isBallHidden(int ball) {
        return isHiddenSegment(ballPool[ball].segment);
    }

    private static boolean isBallOnTopLayer(int ball) {
        int offset = firstBlockOffset;
        for (int k = 0; k < firstBlockCount; k++) {
            int start = layoutData[offset++] & 0xff;
            int end = layoutData[offset++] & 0xff;
            if (ballPool[ball].segment >= start && ballPool[ball].segment < end) {
                return true;
            }
        }

        return false;
    }

    private static void sortBallsByDepth() {
        Car[] pool = ballPool;
        for (int i = 120; --i >= 0; ) {
            Car ball;
            if ((ball = pool[i]).active && ball.state != 6 && ball.state != 11 && !isHiddenSegment(ball.segment)) {
                ball.visible = true;
                ball.screenX = (ball.x * 33 >> 16) - 8;
                ball.screenY = (ball.y * 33 >> 16) - ((720896 - (screenHeight - 16 << 16) / 33) * 33 >> 16) - 9;
            } else {
                ball.visible = false;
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
            if (pool[ci].y < pool[ci2].y) {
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
    private static void drawBallReflections() {
        Car[] pool = ballPool;
        int cameraPixelX = cameraX * 33 >> 16;
        for (int ball = 0; ball < 120; ball++) {
            if (!pool[ball].visible) {
                continue;
            }
            int x = pool[ball].screenX - cameraPixelX;
            int y = pool[ball].screenY + 11;
            if (pool[ball].type == 7) {
                int segment = pool[ball].segment;
                int startX = pathPoints[segment << 1];
                int startY = pathPoints[(segment << 1) + 1];
                segment++;
                // The angle times 1456 (about 65536/45), rounded, gives eighths of a turn, 0..8;
                // for 90 degrees (90*1456+32768)>>16 = 2. Bit 0 picks the straight or diagonal
                // frame and bits 1-2 the transform, so 8 (from 360) draws like 0.
                int direction = computeAngle(pathPoints[segment << 1] - startX, pathPoints[(segment << 1) + 1] - startY) * 1456 + 32768 >> 16;
                drawSpriteFrame(pool[ball].spriteId + (direction & 1), x, y, 20, direction >> 1 & 3);
            } else {
                drawSpriteFrame(pool[ball].spriteId, x, y, 20, 5);
            }
            drawSpriteFrame(341, x, y, 20, 0);
        }

    }

    private static void drawBallShadows() {
        Car[] pool = ballPool;
        int shadowOriginX = (cameraX * 33 >> 16) - 5;
        for (int i = 0; i < 120; i++) {
            if (!pool[i].visible) {
                continue;
            }
            drawSpriteFrame(shadowSprite, pool[i].screenX - shadowOriginX, pool[i].screenY + 5, 20, 0);
        }

    }

    /**
     * Draws one layer: topLayer true takes only cars inside isBallOnTopLayer ranges, false the rest.
     * Cars left or above by more than 17 pixels, past the right edge, or lower than 16 pixels
     * above the bottom are skipped.
     */
    private static void drawBalls(boolean topLayer) {
        byte raisedBall = -1;
        Car[] pool = ballPool;
        byte[] order = drawOrder;
        int cameraPixelX = cameraX * 33 >> 16;
        for (int rank = 0; rank < 120; rank++) {
            byte ball = order[rank];
            if (!pool[ball].visible || isBallOnTopLayer(ball) != topLayer) {
                continue;
            }
            int x = pool[ball].screenX - cameraPixelX;
            int y = pool[ball].screenY;
            if (x >= -17 && x <= screenWidth && y >= -17 && y <= screenHeight - 16) {
                if (pool[ball].type == 7) {
                    int segment = pool[ball].segment;
                    int startX = pathPoints[segment << 1];
                    int startY = pathPoints[(segment << 1) + 1];
                    segment++;
                    // Same eighth-of-a-turn conversion as in drawBallReflections.
                    int direction = computeAngle(pathPoints[segment << 1] - startX, pathPoints[(segment << 1) + 1] - startY) * 1456 + 32768 >> 16;
                    drawSpriteFrame(pool[ball].spriteId + (direction & 1), x, y, 20, direction >> 1 & 3);
                } else if (pool[ball].state >= 1 && pool[ball].state <= 3) {
                    // drawn again on top after the loop
                    raisedBall = ball;
                } else {
                    drawSpriteFrame(pool[ball].spriteId, x, y, 20, 0);
                }
                drawBallSpin(ball, x, y);
            }
        }

        // raisedBall holds the last car in states 1..3 met in draw order; its sprite and arrow go after
        // all others in this pass so it stays on top.
        if (raisedBall >= 0) {
            Car raised = pool[raisedBall];
            int raisedX = raised.screenX - cameraPixelX;
            int raisedY = raised.screenY;
            drawSpriteFrame(raised.spriteId, raisedX, raisedY, 20, 0);
            drawBallSpin(raisedBall, raisedX, raisedY);
        }
    }

    /**
     * Only types 0..6 get an arrow, drawn 1 pixel right and down from the car.
     */
    private static void drawBallSpin(int ball, int sx, int sy) {
        if (ballPool[ball].type >= 0 && ballPool[ball].type <= 6) {
            int transform = 0;
            int frame = 655;
            int segment = ballPool[ball].segment;
            int startX = pathPoints[segment << 1];
            int startY = pathPoints[(segment << 1) + 1];
            segment++;
            int endX = pathPoints[segment << 1];
            int endY = pathPoints[(segment << 1) + 1];
            // animation phase 0..14 from the distance walked
            int phase = abs(ballPool[ball].distance - ballPool[ball].spinOffset) % 53051 * 15 / 53051;
            int angle;
            // In states 1 and 2, a insertAngle other than -1 replaces the track direction.
            if (ballPool[ball].state >= 1 && ballPool[ball].state < 3 && insertAngle != -1) {
                angle = insertAngle;
            } else {
                // The y difference is start minus end, so here the angle counts y upward: 90 means
                // the next trail point is higher on screen, unlike drawBallReflections, which passes end
                // minus start.
                angle = computeAngle(endX - startX, startY - endY);
            }
            // Mirrored directions reuse the same frames with the phase run backwards (14 - phase) and
            // another transform in transform. An angle not listed, reachable only through insertAngle,
            // keeps frame 655 with transform 0.
            switch (angle) {
                case 0:
                case 360:
                    if (phase <= 7) {
                        frame = 92 + phase;
                        break;
                    }
                    transform = 4;
                    frame = 106 - phase;
                    break;
                case 15:
                    frame = 663 + (14 - phase);
                    transform = 1;
                    break;
                case 30:
                    frame = 678 + (14 - phase);
                    transform = 1;
                    break;
                case 45:
                    frame = 693 + (14 - phase);
                    transform = 1;
                    break;
                case 60:
                    frame = 678 + phase;
                    transform = 5;
                    break;
                case 75:
                    frame = 663 + phase;
                    transform = 5;
                    break;
                case 90:
                    {
                        int backPhase;
                        if ((backPhase = 14 - phase) <= 7) {
                            frame = 655 + backPhase;
                            break;
                        }
                        transform = 5;
                        frame = 669 - backPhase;
                        break;
                    }
                case 105:
                    frame = 663 + phase;
                    transform = 2;
                    break;
                case 120:
                    frame = 678 + phase;
                    transform = 2;
                    break;
                case 135:
                    frame = 693 + phase;
                    transform = 2;
                    break;
                case 150:
                    frame = 678 + (14 - phase);
                    transform = 6;
                    break;
                case 165:
                    frame = 663 + (14 - phase);
                    transform = 6;
                    break;
                case 180:
                    {
                        int backPhase;
                        if ((backPhase = 14 - phase) <= 7) {
                            frame = 92 + backPhase;
                            break;
                        }
                        transform = 4;
                        frame = 106 - backPhase;
                        break;
                    }
                case 195:
                    frame = 663 + (14 - phase);
                    transform = 3;
                    break;
                case 210:
                    frame = 678 + (14 - phase);
                    transform = 3;
                    break;
                case 225:
                    frame = 693 + (14 - phase);
                    transform = 3;
                    break;
                case 240:
                    frame = 678 + phase;
                    transform = 4;
                    break;
                case 255:
                    frame = 663 + phase;
                    transform = 4;
                    break;
                case 270:
                    if (phase <= 7) {
                        frame = 655 + phase;
                        break;
                    }
                    transform = 5;
                    frame = 669 - phase;
                    break;
                case 285:
                    frame = 663 + phase;
                    break;
                case 300:
                    frame = 678 + phase;
                    break;
                case 315:
                    frame = 693 + phase;
                    break;
                case 330:
                    frame = 678 + (14 - phase);
                    transform = 7;
                    break;
                case 345:
                    frame = 663 + (14 - phase);
                    transform = 7;
                    break;
                default:
                    break;
            }
            drawSpriteFrame(frame, sx + 1, sy + 1, 20, transform);
        }
    }

    /**
     * Returns how many links from the head of chain the ball sits (0 for the head), or -1 if it is
     * not on the list.
     */
    private static int positionInChain(int chain, int ball) {
        Car[] pool = ballPool;
        for (int current = chainHeads[chain], index = 0; current >= 0; current = pool[current].next, index++) {
            if (ball == current) {
                return index;
            }
        }

        return -1;
    }

    // Speed of a ball; recomputed every fourth tick while playing.
    private static int chainSpeed(int chain, int ball, int prev) {
        Car[] pool = ballPool;
        // Speeds are only recomputed every fourth tick during phase 2; otherwise the stored speed
        // is returned unchanged.
        if (state == 2 && (frameCount & 3) == 0) {
            int head;
            if ((head = chainHeads[chain]) < 0) {
                return 0;
            }
            int mark1 = secondMarkDistance;
            int mark2 = thirdMarkDistance;
            boolean leading = false;
            // A ball leads its group when it is the head, has no predecessor, or follows a gap.
            if (ball == head || prev < 0 || pool[prev].gapAfter) {
                leading = true;
            }
            int speed;
            if (gameTime < introEndTime && introMode == 1) {
                if (leading && ball == findLastSectionStart(chain)) {
                    int target = introSpeed;
                    // Speeds ease towards the target by a quarter per update: a current 100 and a
                    // target 200 give (300 + 200) >> 2 = 125.
                    speed = pool[ball].speed * 3 + target >> 2;
                } else {
                    speed = 0;
                }
            } else if (pool[ball].type == 7) {
                int dist;
                int target;
                // For kind 7 the target falls linearly with distance: from maxSpeed at the start
                // to speedAtMark1 at mark1, to speedAtMark2 at mark2, and to speedAtEnd at
                // pathLength. The divisors assume 0 < mark1 < mark2 < pathLength.
                if ((dist = pool[ball].distance) < mark1) {
                    target = speedAtMark1 + (maxSpeed - speedAtMark1) * (mark1 - dist) / mark1;
                } else if (dist < mark2) {
                    target = speedAtMark2 + (speedAtMark1 - speedAtMark2) * (mark2 - dist) / (mark2 - mark1);
                } else {
                    target = speedAtEnd + (speedAtMark2 - speedAtEnd) * (pathLength - dist) / (pathLength - mark2);
                }
                if (gameTime < introEndTime) {
                    target = introSpeed;
                }
                speed = pool[ball].speed * 3 + target >> 2;
            } else if (leading && prev >= 0) {
                // && binds tighter than ||, so the kind test only stops the group when the earlier
                // ball is not kind 7 and cannot join. The group also stops when either ball is in
                // state 6 or the gap is under half a spacing (16880).
                if (pool[prev].type != 7 && !canJoin(pool[prev].type, pool[ball].type) || pool[prev].state == 6
                        || pool[ball].state == 6 || pool[ball].distance - pool[prev].distance < 16880) {
                    speed = 0;
                } else if (pool[prev].type == 7) {
                    // A negative speed pulls the group backwards to close the gap, half again as
                    // fast while a combo is running.
                    speed = -(speedAtMark1 << 1);
                } else {
                    speed = -(speedAtMark1 << 1);
                    if (comboMultiplier > 1) {
                        speed = speed * 3 >> 1;
                    }
                }
            } else {
                speed = pool[head].speed;
            }
            // The result is kept between -2 * maxSpeed and maxSpeed.
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
            if (speed < -2 * maxSpeed) {
                speed = -2 * maxSpeed;
            }
            return speed;
        }
        return pool[ball].speed;
    }

    private static int insertSpacing() {
        int elapsed;
        // From 256 ticks on, the full spacing of 33760 between neighbouring balls applies.
        if ((elapsed = gameTime - insertStartTime) >= 256) {
            return 33760;
        }
        // Before 256 ticks the spacing comes from an 8-entry table indexed by elapsed / 32; for
        // 100 ticks elapsed the index is 800 >> 8 = 3.
        return insertSpacingTable[elapsed << 3 >> 8];
    }

    // Moves every ball of a chain along the path; returns the distance reached.
    private static int moveChain(int chain, int step) {
        int prev = -1;
        Car[] pool = ballPool;
        int head;
        if ((head = chainHeads[chain]) < 0) {
            return 0;
        }
        int pathIndex = pool[head].segment;
        int x = pool[head].x;
        int y = pool[head].y;
        int speed = pool[head].speed;
        int distance = pool[head].distance;
        int count = 0;
        if (step >= 0) {
            pathIndex++;
        }
        int current = head;
        while (current >= 0) {
            int next = pool[current].next;
            // Balls being inserted are not advanced along the path; once no insertion is running
            // they are switched to state 3.
            if (ballPool[current].state >= 1 && ballPool[current].state < 3) {
                if (insertingBall < 0) {
                    pool[current].state = 3;
                }
                if (!pool[prev].gapAfter) {
                    step = insertSpacing() << 1;
                }
            } else {
                pathIndex = moveAlongTrack(current, pathIndex, x, y, step);
                distance += step;
                // moveAlongTrack returns -1 past the end of the path. When moving forward outside
                // phase 4, the head is parked on the second-to-last point and removed, leaving the
                // chain empty; any other ball is unlinked and freed.
                if (pathIndex == -1) {
                    if (state != 4 && step >= 0) {
                        if (state != 3) {
                            chainReachedEnd = true;
                        }
                        if (current == head) {
                            pool[current].x = pathPoints[pathPointCount - 2 << 1];
                            pool[current].y = pathPoints[(pathPointCount - 2 << 1) + 1];
                            pool[current].segment = pathPointCount - 2;
                            removeHead(chain);
                            chainHeads[chain] = -1;
                        } else {
                            pool[current].next = -1;
                            pool[current].active = false;
                        }
                        if (current == insertingBall) {
                            insertingBall = -1;
                            return distance;
                        }
                    }
                    return distance;
                }
                x = pool[current].x;
                y = pool[current].y;
                // When moving backwards, the search for the next ball starts just after this
                // ball's path index.
                if (step < 0) {
                    pathIndex = pool[current].segment + 1;
                }
                // Every later ball in the same group sits one spacing (33760) behind the one
                // before.
                step = 33760;
                pool[current].distance = distance;
            }
            pool[current].speed = speed;
            if (current == insertingBall) {
                if (insertAfter) {
                    moveInsertingBall(next);
                } else {
                    moveInsertingBall(prev);
                }
            }
            if (next < 0) {
                break;
            }
            if (pool[current].gapAfter) {
                int spacing = 0;
                int front = current;
                int back = next;
                // A ball in state 1 or 2 is still sliding into place, so it is skipped as an end
                // of the gap and the insertion spacing is used instead.
                if (ballPool[current].state >= 1 && ballPool[current].state < 3) {
                    spacing = insertSpacing();
                    front = prev;
                } else if (ballPool[next].state >= 1 && ballPool[next].state < 3) {
                    spacing = insertSpacing();
                    back = pool[next].next;
                }
                speed = chainSpeed(chain, back, current);
                step = 25 * speed;
                x = pool[back].x;
                y = pool[back].y;
                distance = pool[back].distance;
                if (step < 0) {
                    pathIndex = pool[back].segment;
                } else {
                    pathIndex = pool[back].segment + 1;
                }
                boolean closed;
                if (spacing > 0) {
                    // Closing is tested one tick ahead. The back ball's distance after its step
                    // must come within one spacing of the front ball, or within two insertion
                    // spacings while a ball is being inserted at the gap.
                    closed = pool[back].distance + step - pool[front].distance <= spacing << 1;
                } else {
                    closed = pool[back].distance + step - pool[front].distance <= 33760;
                }
                if (closed) {
                    pool[current].gapAfter = false;
                    if (spacing == 0 && canJoin(ballPool[front].type, pool[back].type)) {
                        pool[front].state = 7;
                    }
                    int behind = 0;
                    for (int b = back; b >= 0; b = pool[b].next) {
                        behind++;
                        if (pool[b].gapAfter) {
                            break;
                        }
                    }
                    // Speeds of the two touching groups are averaged by ball count. With three
                    // balls ahead at 100 (count 2) and two behind at -200, the merged speed is
                    // (300 - 400) / 5 = -20.
                    int merged = (pool[front].speed * (count + 1) + pool[back].speed * behind) / (1 + count + behind);
                    int push = 25 * speed;
                    if (spacing == 0) {
                        if (merged < 0) {
                            step = pool[back].distance + push - pool[front].distance - 33760;
                        } else {
                            step = 0;
                        }
                    } else if (merged < 0) {
                        step = pool[back].distance + push - pool[front].distance - (spacing << 1);
                    } else {
                        step = 0;
                    }
                    // A negative step means the groups overlap, so the loop restarts from the
                    // start of the front group and moves that whole group back by the overlap at
                    // the merged speed.
                    if (step < 0) {
                        speed = merged;
                        int start = findGroupStart(chain, front);
                        x = pool[start].x;
                        y = pool[start].y;
                        distance = pool[start].distance;
                        if (step < 0) {
                            pathIndex = pool[start].segment;
                        } else {
                            pathIndex = pool[start].segment + 1;
                        }
                        current = start;
                        count = positionInChain(chain, start);
                        continue;
                    }
                    pool[findGroupStart(chain, front)].speed = merged;
                    x = pool[front].x;
                    y = pool[front].y;
                    if (spacing > 0) {
                        step = spacing << 1;
                    } else {
                        step = 33760;
                    }
                    pathIndex = pool[front].segment;
                    if (step >= 0) {
                        pathIndex++;
                    }
                    distance = pool[front].distance;
                }
            }
            count++;
            prev = current;
            current = next;
        }
        return distance;
    }

    // Slides a ball towards its slot beside the ball being inserted.
    private static void moveInsertingBall(int ball) {
        Car[] pool = ballPool;
        int anchor = insertingBall;
        int startX = pool[ball].x;
        int startY = pool[ball].y;
        int anchorX = pool[anchor].x;
        int anchorY = pool[anchor].y;
        int curX = anchorX + insertOffsetX;
        int curY = anchorY + insertOffsetY;
        int spacing = 33760;
        int targetDistance;
        // moveAlongTrack writes the slot one spacing after or before the anchor into the ball's x
        // and y, which become the target. The ball's current point is the anchor plus the stored
        // offset.
        if (insertAfter) {
            targetDistance = pool[anchor].distance + spacing;
            moveAlongTrack(ball, pool[anchor].segment + 1, anchorX, anchorY, spacing);
        } else {
            targetDistance = pool[anchor].distance - spacing;
            moveAlongTrack(ball, pool[anchor].segment, anchorX, anchorY, -spacing);
        }
        int targetX = pool[ball].x;
        int targetY = pool[ball].y;
        int dx = targetX - curX;
        int dy = targetY - curY;
        // The differences are shifted down by 8 before squaring to keep the products small.
        int shortDx = dx >> 8;
        int shortDy = dy >> 8;
        int stepX;
        int stepY;
        if (shortDx == 0) {
            stepX = 0;
            stepY = shortDy >= 0 ? 5000 : -5000;
        } else if (shortDy == 0) {
            stepY = 0;
            stepX = shortDx >= 0 ? 5000 : -5000;
        } else {
            int length;
            if ((length = fixedSqrt(shortDx * shortDx + shortDy * shortDy) >> 4) != 0) {
                stepX = 5000 * shortDx / length;
                stepY = 5000 * shortDy / length;
            } else {
                stepX = 0;
                stepY = 0;
            }
        }
        int newX = curX + stepX;
        int newY = curY + stepY;
        // Each axis is clamped so a step never passes the target slot.
        if (curX <= targetX && newX > targetX) {
            newX = targetX;
        }
        if (curX >= targetX && newX < targetX) {
            newX = targetX;
        }
        if (curY <= targetY && newY > targetY) {
            newY = targetY;
        }
        if (curY >= targetY && newY < targetY) {
            newY = targetY;
        }
        pool[ball].x = newX;
        pool[ball].y = newY;
        insertOffsetX = newX - anchorX;
        insertOffsetY = newY - anchorY;
        pool[ball].distance += approxDistance(startX, startY, newX, newY);
        if (newX == targetX && newY == targetY) {
            insertAngle = -1;
            if (pool[ball].spinOffset == 0) {
                // Leftover distance is folded into spin in [0, 53051) unless spin is already set,
                // and then the distance snaps to the slot.
                pool[ball].spinOffset = (targetDistance - pool[ball].distance) % 53051;
                if (pool[ball].spinOffset < 0) {
                    pool[ball].spinOffset += 53051;
                }
            }
            pool[ball].distance = targetDistance;
        } else {
            insertAngle = computeAngle(targetX - startX, startY - targetY);
        }
        // The insertion ends once the ball has arrived and 256 ticks have passed, or after 384
        // ticks whether it has arrived or not.
        if (newX == targetX && newY == targetY && gameTime - insertStartTime >= 256 || gameTime - insertStartTime >= 384) {
            if (pool[ball].spinOffset == 0) {
                pool[ball].spinOffset = (targetDistance - pool[ball].distance) % 53051;
                if (pool[ball].spinOffset < 0) {
                    pool[ball].spinOffset += 53051;
                }
            }
            pool[ball].distance = targetDistance;
            pool[ball].state = 3;
            insertingBall = -1;
        }
    }

    private static void updateChains() {
        int previous = -1;
        chainReachedEnd = false;
        chainNearEnd = false;
        leadingChain = -1;
        leadingDistance = 0;
        int chain;
        if ((chain = findLeadingChain()) < 0) {
            return;
        }
        int n = 0;
        while (n < 3) {
            int head;
            if ((head = chainHeads[chain]) >= 0 && head < 120) {
                int speed = chainSpeed(chain, head, -1);
                int step = 25 * speed;
                ballPool[head].speed = speed;
                int reached = moveChain(chain, step);
                // Effects spawn only in phase 4 and only when four random bits are all zero; every
                // fifth effect is a burst instead of a spark.
                if (state == 4 && (randomInt() & 0x78) == 0) {
                    if (++effectCounter == 5) {
                        queueItemDrop(ballPool[head].x, ballPool[head].y);
                        effectCounter = 0;
                    } else {
                        queueCoinDrop(ballPool[head].x, ballPool[head].y);
                    }
                }
                // join this chain's tail to the previous chain once they touch
                if ((state == 2 || state == 3) && previous >= 0 && chainHeads[previous] >= 0) {
                    int tail = head;
                    for (int b = head; b >= 0; b = ballPool[b].next) {
                        tail = b;
                    }
                    if (isTouching(tail, chainHeads[previous])) {
                        int otherHead = chainHeads[previous];
                        // The previous chain's head ball is dropped, and the rest of that chain is
                        // appended behind this tail, separated by a gap.
                        ballPool[tail].next = ballPool[otherHead].next;
                        removeBallAt(previous, 0);
                        chainHeads[previous] = -1;
                        ballPool[tail].gapAfter = true;
                    }
                }
                // Within 262144 of the path end in phase 2 the chain counts as near the end.
                // pulseTime is set only while it is 0, and the furthest such chain becomes
                // leadingChain.
                if (reached > pathLength - 262144 && state == 2) {
                    chainNearEnd = true;
                    if (pulseTime == 0) {
                        pulseTime = gameTime + 100;
                    }
                    if (reached > leadingDistance) {
                        leadingDistance = reached;
                        leadingChain = chain;
                    }
                }
                previous = chain;
            }
            n++;
            // Chains are visited cyclically starting from findLeadingChain(), three in all.
            chain = (chain + 1) % 3;
        }
        if (specialAnimTime != 0 && gameTime >= specialAnimTime) {
            specialAnimTime = 0;
            // Kind 10 balls cycle through frames 140 to 143, one step every 100 clock units while
            // any exist.
            for (int b = 0; b < 120; b++) {
                if (ballPool[b].type == 10) {
                    if (ballPool[b].spriteId == 143) {
                        ballPool[b].spriteId = 140;
                    } else {
                        ballPool[b].spriteId++;
                    }
                    specialAnimTime = gameTime + 100;
                }
            }
        }
        if ((frameCount & 3) == 0) {
            resolvePendingMatches();
        }
        // Reaching the end in phase 2 moves to phase 5 on the final attempt, otherwise to phase 3.
        if (state == 2 && chainReachedEnd) {
            if (bossLevel) {
                setState(5);
                return;
            }
            setState(3);
        }
    }

    private static void setKind(int ball, int kind) {
        ballPool[ball].type = kind;
        switch (kind) {
            case 7:
            case 12:
                ballPool[ball].spriteId = 85;
                return;
            case 10:
                ballPool[ball].spriteId = 140;
                specialAnimTime = gameTime + 100;
                return;
            case 11:
                ballPool[ball].spriteId = 273;
                return;
            default:
                // Kinds other than 7, 10, 11 and 12 are counted here; removal subtracts only kinds
                // 0 to 6.
                ballPool[ball].spriteId = 78 + kind;
                colorCounts[kind]++;
                return;
        }
    }

    private static int countUsedBalls() {
        Car[] pool = ballPool;
        int count = 0;
        for (int b = 0; b < 120; b++) {
            if (pool[b].active) {
                count++;
            }
        }
        return count;
    }

    private static int insertBall(int chain, int position, int kind, boolean afterAnchor, boolean option) {
        Car[] pool = ballPool;
        int slot = 0;
        while (slot < 120) {
            Car ball;
            if ((ball = pool[slot]).active) {
                slot++;
                continue;
            }
            int head = chainHeads[chain];
            // Position 0 without afterAnchor makes the ball the new head at the old head's point.
            // Otherwise the ball is linked after the ball reached by walking position links
            // (after) or position - 1 links (before); walking off the end returns -1.
            if (position != 0 || afterAnchor) {
                int at = head;
                int steps = afterAnchor ? position : position - 1;
                for (int n = 0; n < steps; n++) {
                    if (at < 0) {
                        return -1;
                    }
                    at = pool[at].next;
                }
                if (at >= 0) {
                    Car anchor;
                    int following = (anchor = pool[at]).next;
                    anchor.next = slot;
                    ball.next = following;
                    ball.gapAfter = false;
                    ball.speed = anchor.speed;
                    ball.distance = 0;
                    ball.spinOffset = nextRandom() % 106102;
                    if (afterAnchor) {
                        // A gap after the anchor moves to the new ball, so the gap stays at the
                        // end of the group.
                        if (anchor.gapAfter) {
                            anchor.gapAfter = false;
                            ball.gapAfter = true;
                        }
                    } else {
                        if (following >= 0) {
                            // A ball inserted before the following ball takes that ball's speed
                            // and a distance one spacing behind it.
                            ball.distance = pool[following].distance - 33760;
                            ball.speed = pool[following].speed;
                        }
                        if (anchor.gapAfter) {
                            anchor.gapAfter = true;
                            ball.gapAfter = false;
                        }
                    }
                }
            } else {
                if (head >= 0) {
                    ball.x = pool[head].x;
                    ball.y = pool[head].y;
                }
                ball.next = head;
                ball.gapAfter = false;
                ball.segment = 0;
                ball.distance = 0;
                ball.spinOffset = 0;
                chainHeads[chain] = slot;
            }
            ball.state = 0;
            ball.type = kind;
            ball.active = true;
            ball.segment = 0;
            setKind(slot, kind);
            break;
        }
        // The count check runs after the ball is linked and marked used, so returning -1 here does
        // not undo the insertion. chainFull is set at 110 used balls and cleared in removeBallAt
        // below 95.
        if (countUsedBalls() >= 110) {
            chainFull = true;
            return -1;
        }
        if (slot >= 120) {
            return -1;
        }
        return slot;
    }

    private static void removeHead(int chain) {
        int head = chainHeads[chain];
        Car ball;
        int kind = (ball = ballPool[head]).type;
        chainHeads[chain] = ball.next;
        ball.speed = 0;
        ball.next = -1;
        ball.state = 6;
        if (head == insertingBall) {
            int next;
            if ((next = chainHeads[chain]) >= 0) {
                ballPool[next].state = 3;
            }
            insertingBall = -1;
        }
        if (kind >= 0 && kind <= 6) {
            colorCounts[kind]--;
            return;
        }
        if (ball.type == 7) {
            if (state == 2) {
                queuePusherDrop(ball.x, ball.y);
                spawnEffect(ball.x, ball.y, 0, 0, 0);
            }
            if (state == 4) {
                playSound(14, 128, 1);
            }
        }
    }

    private static void removeNext(int index) {
        Car[] pool;
        Car ball;
        int removed = (ball = (pool = ballPool)[index]).next;
        Car victim = pool[removed];
        ball.next = victim.next;
        boolean gap = false;
        // The predecessor gets a gap when balls remain after the removed one, so the two parts
        // move separately until they touch again.
        if (victim.next >= 0) {
            gap = true;
        }
        ball.gapAfter = gap;
        // Removing the ball being inserted ends the insertion and settles the ball that was
        // sliding beside it.
        if (removed == insertingBall) {
            int moving;
            if ((moving = insertAfter ? victim.next : index) >= 0) {
                pool[moving].state = 3;
            }
            insertingBall = -1;
        }
        if (removed >= 0) {
            victim.speed = 0;
            victim.next = -1;
            victim.state = 6;
            int kind;
            if ((kind = victim.type) >= 0 && kind <= 6) {
                colorCounts[kind]--;
            } else if (victim.type == 7) {
                queuePusherDrop(victim.x, victim.y);
            }
            // progressCount ignores removals made while hardMode is set.
            if (!hardMode) {
                progressCount++;
            }
        }
    }

    private static void removeBallAt(int chain, int position) {
        Car[] pool = ballPool;
        if (position == 0) {
            removeHead(chain);
        } else {
            int head;
            int at = head = chainHeads[chain];
            int n = 0;
            // walk to the ball just before the one to remove
            for (; n < position - 1 && at >= 0; at = pool[at].next, n++) {}
            if (at >= 0) {
                removeNext(at);
                // If the ball before the removed one is kind 7 and now ends the chain, the chain's
                // head is removed too. Otherwise, when balls remain behind it, the head speeds up
                // by half, capped at maxSpeed.
                if (pool[at].type == 7 && pool[at].next < 0) {
                    removeHead(chain);
                } else if (pool[at].next >= 0) {
                    pool[head].speed = pool[head].speed * 3 / 2;
                    if (pool[head].speed > maxSpeed) {
                        pool[head].speed = maxSpeed;
                    }
                }
            }
        }
        if (chainFull && countUsedBalls() < 95) {
            chainFull = false;
        }
    }

    private static boolean canJoin(int kind1, int kind2) {
        // Kind 7 never joins, kind 10 joins any other kind, and all other kinds join only their
        // own kind.
        if (kind1 != 7 && kind2 != 7) {
            if (kind1 != 10 && kind2 != 10) {
                if (kind1 == kind2) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    // Looks for a run of three or more joined balls that contains the given ball.
    private static boolean checkMatch(int chain, int ball, boolean fromShot) {
        Car[] pool = ballPool;
        int runLength = 1;
        int index = 0;
        int runStart = 0;
        int head = chainHeads[chain];
        boolean found = false;
        if (ball == head) {
            found = true;
        }
        if (head < 0) {
            return false;
        }
        int next;
        for (int current = head; current >= 0; current = next) {
            found |= current == ball;
            if ((next = pool[current].next) < 0) {
                break;
            }
            // A run continues only between joinable balls, only when the earlier ball is not being
            // inserted (state 1 or 2), and across a gap only while the two balls touch. Once the
            // run holding the ball breaks, the walk stops.
            if (canJoin(pool[current].type, pool[next].type) && (pool[current].state < 1 || pool[current].state >= 3)
                    && (!pool[current].gapAfter || isTouching(current, next))) {
                runLength++;
                index++;
            } else {
                if (found) {
                    break;
                }
                runLength = 1;
                index++;
                runStart = index;
            }
        }
        // For kinds A A B B B with the ball at index 3, runStart is 2 and runLength is 3.
        if (found && runLength >= 3) {
            removeMatchedRun(chain, runStart, runLength, fromShot, pool[ball].x, pool[ball].y);
            return true;
        }
        // No match resets the combo to 1 and its score to 0.
        shotStreak = 0;
        comboMultiplier = 1;
        return false;
    }

    private static int pickNextColor() {
        int color = 0;
        boolean hasOther = false;
        // repeatChance is a chance per thousand.
        if (lastColor != -1 && nextRandom() % 1000 < repeatChance) {
            return lastColor;
        }
        // Every available colour weighs 1000. Up to ten draws try to avoid repeating lastColor
        // while another colour is available; with no colour available the scan ends with color 20.
        for (int attempt = 0; attempt < 10; attempt++) {
            int total = 0;
            for (int c = 0; c < 20; c++) {
                if (activeKinds[c] != 0) {
                    if (c != lastColor) {
                        hasOther = true;
                    }
                    total += 1000;
                }
            }
            if (total == 0) {
                total = 1;
            }
            int roll = nextRandom() % total;
            int sum = 0;
            for (color = 0; color < 20; color++) {
                if (activeKinds[color] != 0) {
                    sum += 1000;
                    if (roll <= sum) {
                        break;
                    }
                }
            }
            if (!hasOther || color != lastColor) {
                break;
            }
        }
        lastColor = color;
        return color;
    }

    private static boolean allChainsEmpty() {
        for (int chain = 0; chain < 3; chain++) {
            if (chainHeads[chain] >= 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isTouching(int first, int second) {
        Car[] pool = ballPool;
        boolean touching = false;
        // Both balls must be on the path (distance above 0), and first may be at most one spacing
        // (33760) behind second.
        if (pool[first].distance > 0 && pool[second].distance > 0 && pool[first].distance - pool[second].distance >= -33760) {
            touching = true;
        }
        return touching;
    }

    private static void initOverlay() {
        resetPlayer();
        overlayData = readShortChunk(0, 1992, 48, null);
    }

    private static void freeOverlay() {
        overlayData = null;
    }

    private static void resetPlayer() {
        playerX = 0;
        playerY = 720896 - (screenHeight - 16 << 16) / 33 + (screenHeight - 16 - 33 + 16) * 1985;
        boostEndTime = 0;
        playerState = 2;
        reloadTime = 0;
        minPlayerX = 0;
        maxPlayerX = 983040;
        startPlayerX = 491520;
        lastShotTime = 0;
        lastSwapTime = 0;
        overlayAccelX = 0;
        overlayAccelY = 0;
    }

    private static void queuePusherDrop(int x, int y) {
        enqueueCommand(3, x, y);
    }

    // A removed pusher drops a bonus item, thrown like those of command 1.
    private static void dropPusherItem(int x, int y) {
        dropBonusItem(x, y);
    }

    private static void queueCoinDrop(int x, int y) {
        enqueueCommand(2, x, y);
    }

    private static void dropCoin(int x, int y) {
        if (hardMode) {
            return;
        }

        int index = 0;

        while (true) {
            if (index < 24) {
                // A spawn takes the first free slot of the 24. When all slots are busy, the burst
                // is dropped.
                if (!fallingItems[index].active) {
                    setItemType(index, 15);
                    // For non-negative noise, the base speeds are 1200..1399 vertical and
                    // 800..1799 horizontal before the shift by 6 below; 1200 becomes 76800.
                    fallingItems[index].arcHeight = 1200 + randomInt() % 200;
                    fallingItems[index].arcWidth = 800 + randomInt() % 1000;
                    fallingItems[index].x = x;
                    fallingItems[index].y = y;
                    fallingItems[index].startX = x;
                    fallingItems[index].startY = y;
                    fallingItems[index].age = 0;
                    fallingItems[index].active = true;
                    fallingItems[index].expireTime = gameTime + 75;
                    fallingItems[index].arcHeight <<= 6;
                    fallingItems[index].arcWidth <<= 6;
                    // spawnSide alternates, so successive spawns fly in opposite directions; 0
                    // gives this one negative x velocity.
                    if (spawnSide == 0) {
                        fallingItems[index].arcWidth = -fallingItems[index].arcWidth;
                    }

                    spawnSide ^= 1;
                    playSound(21, 128, 1);
                    break;
                }

                ++index;
                continue;
            }

            return;
        }

    }

    private static void queueItemDrop(int x, int y) {
        enqueueCommand(1, x, y);
    }

    private static void dropBonusItem(int startX, int startY) {
        int type = pickBonusType();
        int index = 0;

        while (true) {
            if (index < 24) {
                if (!fallingItems[index].active) {
                    setItemType(index, type);
                    if (state == 20) {
                        // spread the start position across the visible width
                        int minX = cameraX + 65505;
                        int maxX = cameraX + (screenWidth - 33) * 1985;
                        // maxX must exceed minX. Equal values make the modulo throw, and a smaller
                        // maxX gives a negative range.
                        startX = minX + randomInt() % (maxX - minX);
                        fallingItems[index].arcHeight = 0;
                        fallingItems[index].arcWidth = 40 + randomInt() % 60;
                        // Forcing spawnSide to 1 keeps this spawn moving in +x. The toggle below
                        // leaves it at 0, so the next ordinary spawn goes in -x.
                        spawnSide = 1;
                    } else {
                        fallingItems[index].arcHeight = 1200 + randomInt() % 200;
                        fallingItems[index].arcWidth = 800 + randomInt() % 700;
                    }

                    fallingItems[index].x = startX;
                    fallingItems[index].y = startY;
                    fallingItems[index].startX = startX;
                    fallingItems[index].startY = startY;
                    fallingItems[index].age = 0;
                    fallingItems[index].active = true;
                    fallingItems[index].expireTime = gameTime + 75;
                    fallingItems[index].arcWidth <<= 6;
                    fallingItems[index].arcHeight <<= 6;
                    if (spawnSide == 0) {
                        fallingItems[index].arcWidth = -fallingItems[index].arcWidth;
                    }

                    spawnSide ^= 1;
                    if (state == 20) {
                        // The doubling comes after the shift by 6, so horizontal speed ends at
                        // (40..99) * 128; 40 becomes 5120. Vertical speed stays 0.
                        fallingItems[index].arcHeight *= 2;
                        fallingItems[index].arcWidth *= 2;
                    } else {
                        playSound(22, 128, 1);
                    }
                    break;
                }

                ++index;
                continue;
            }

            return;
        }

    }

    // A weighted pick among the enabled bonus kinds, never the coin (15), which command 2 drops.
    private static int pickBonusType() {
        int total = 0;
        for (int type = 0; type < 20; ++type) {
            if (activeBonuses[type] != 0 && type != 15) {
                total += bonusWeights[type];
            }
        }

        if (total == 0) {
            return 16;
        }

        int roll = randomInt() % total;
        int sum = 0;
        for (int type = 0; type < 20; ++type) {
            if (activeBonuses[type] != 0 && type != 15) {
                sum += bonusWeights[type];
                if (roll < sum) {
                    return type;
                }
            }
        }

        return 16;
    }

    private static void setItemType(int index, int type) {
        fallingItems[index].type = type;
        fallingItems[index].spriteId = 162 + type;
    }

    private static void drawItems() {
        int index = 0;

        while (true) {
            if (index < 24) {
                if (fallingItems[index].active) {
                    // world coordinates (16.16 fixed point) to screen pixels
                    int screenX = (fallingItems[index].x - cameraX) * 33 >> 16;
                    // The subtraction shifts the origin so that y = 720896 lands about 16 pixels
                    // above the bottom edge, whatever the screen height.
                    int screenY = (fallingItems[index].y - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16;
                    drawSpriteFrame(fallingItems[index].spriteId, screenX, screenY, 3, 0);
                }

                ++index;
                continue;
            }

            if (floatingText != null) {
                int textX = (floatingTextX - cameraX) * 33 >> 16;
                int textY = (floatingTextY - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16;
                graphics.setColor(16777164);
                drawStyledText(0, floatingText, textX, textY, Graphics.BOTTOM | Graphics.HCENTER);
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
                dropBonusItem(arg1, arg2);
            } else if (command == 2) {
                dropCoin(arg1, arg2);
            } else if (command == 3) {
                dropPusherItem(arg1, arg2);
            }

            if (queueTail == 24) {
                queueTail = 0;
            }
        }

    }

    private static void releaseLevelTable() {
        levelTable = null;
    }

    private static void initItems() {
        if (fallingItems == null) {
            fallingItems = new Bullet[24];
            for (int i = 0; i < 24; ++i) {
                fallingItems[i] = new Bullet();
            }
        }

        commandQueue = new int[24];
        queueHead = 0;
        queueTail = 0;
        spawnSide = 0;
        floatingText = null;
    }

    private static void loadLevelTable() {
        secondBlockCount = 0;
        layoutData = null;
        pathPoints = null;
        // The four kind arrays hold one entry per kind id 0..19.
        bonusWeights = new int[20];
        bonusScores = new int[20];
        activeKinds = new byte[20];
        activeBonuses = new byte[20];
        levelTable = readShortChunk(0, 846, 992, null);
    }

    private static void unloadLevel() {
        freeBuffers();
        activeBonuses = null;
        activeKinds = null;
        bonusWeights = null;
        bonusScores = null;
        levelTable = null;
        activeBonuses = null;
        activeKinds = null;
        bonusWeights = null;
        bonusScores = null;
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
        levelQuota = 60 + 20 * currentStage + (worldNumber - 1) * 80;
        repeatChance = 225;
        spawnGroupSize = 20;
        maxSpeed = 200;
        speedAtMark1 = 40;
        speedAtMark2 = 20;
        speedAtEnd = 5;
        firstMarkFraction = 154;
        secondMarkFraction = 51;
        thirdMarkFraction = 154;
        bonusWeights[0] = levelTable[0];
        bonusWeights[1] = levelTable[1];
        bonusWeights[2] = levelTable[2];
        bonusWeights[3] = levelTable[3];
        bonusWeights[4] = levelTable[4];
        bonusWeights[5] = levelTable[5];
        bonusWeights[6] = levelTable[6];
        bonusWeights[7] = 0;
        bonusWeights[8] = 0;
        bonusWeights[9] = 0;
        bonusWeights[10] = 0;
        bonusWeights[11] = 0;
        bonusWeights[12] = 0;
        bonusWeights[13] = levelTable[7];
        bonusWeights[14] = levelTable[8];
        bonusWeights[15] = levelTable[9];
        bonusWeights[16] = levelTable[10];
        bonusWeights[17] = levelTable[11];
        bonusWeights[18] = levelTable[12];
        bonusWeights[19] = levelTable[13];
        bonusScores[15] = 250;
        bonusScores[16] = 1000;
        bonusScores[17] = 2000;
        bonusScores[18] = 3000;
        bonusScores[19] = 4000;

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
        if (layoutData != null) {
            layoutData = null;
            layoutData = null;
        }

        if (pathPoints != null) {
            pathPoints = null;
            pathPoints = null;
        }

        // The buffers are dropped first so that a collection, which this only requests, can
        // reclaim them before the next stage allocates.
        System.gc();
    }

    // The shooter's range, in path units (1/1024 tile) like the path, scaled to world units.
    private static void setPlayerRange(int lo, int hi) {
        minPlayerX = lo << 6;
        maxPlayerX = hi << 6;
    }

    private static void setPlayerStart(int startX) {
        startPlayerX = startX << 6;
    }

    private static boolean loadStage() {
        // Each world has ten stages. Loading past stage 10 rolls over to stage 1 of the next
        // world, and past world 3 this returns false without touching level state.
        if (currentStage > 10) {
            ++worldNumber;
            currentStage = 1;
        }

        if (worldNumber > 3) {
            return false;
        } else {
            short[] path = null;
            // levelIndexTable is world-major with ten entries per world, so world 2, stage 3 reads
            // entry 12.
            byte layout = levelIndexTable[(worldNumber - 1) * 10 + (currentStage - 1)];
            freeBuffers();
            // setupLevel must run before the record below is read. It writes the world defaults
            // and the layout record then overrides them field by field. If an exception stops the
            // read partway, the fields not yet read keep the defaults.
            setupLevel();

            // Layout L reads resource entry 9 + 2(L-1) for the level bytes and entry 10 + 2(L-1)
            // for the path. Layout 1 uses ints 124..126 and 127..129.
            try {
                // each resource entry holds three ints starting at index 97
                layoutData = readChunk(resourceTable[97 + (9 + (layout - 1) * 2) * 3],
                        resourceTable[97 + ((9 + (layout - 1) * 2) * 3 + 1)],
                        resourceTable[97 + ((9 + (layout - 1) * 2) * 3 + 2)], null);
                path = readShortChunk(resourceTable[97 + (10 + (layout - 1) * 2) * 3],
                        resourceTable[97 + ((10 + (layout - 1) * 2) * 3 + 1)],
                        resourceTable[97 + ((10 + (layout - 1) * 2) * 3 + 2)], null);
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

                repeatChance = levelTable[offset++];
                levelQuota = levelTable[offset++];
                spawnGroupSize = levelTable[offset++];
                maxSpeed = levelTable[offset++];
                speedAtMark1 = levelTable[offset++];
                speedAtMark2 = levelTable[offset++];
                speedAtEnd = levelTable[offset++];
                firstMarkFraction = levelTable[offset++];
                secondMarkFraction = levelTable[offset++];
                thirdMarkFraction = levelTable[offset++];
                setPlayerRange(levelTable[offset], levelTable[offset + 1]);
                offset += 2;
                setPlayerStart(levelTable[offset]);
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
            spawnDistance = firstMarkFraction * pathLength >> 8;
            secondMarkDistance = secondMarkFraction * pathLength >> 8;
            thirdMarkDistance = thirdMarkFraction * pathLength >> 8;
            // layoutData holds a count byte at 333, then that many byte pairs, then the next count
            // and its block. With a first count of 3, the second count sits at 340 and its block
            // starts at 341. Counts are signed bytes, so values over 127 read as negative.
            firstBlockCount = layoutData[333];
            firstBlockOffset = 334;
            int position = 334 + firstBlockCount * 2;
            secondBlockCount = layoutData[position++];
            secondBlockOffset = position;
            int next = position + secondBlockCount * 2;
            thirdBlockCount = layoutData[next++];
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

    private static void initPieces() {
        pieceLoaded = false;
        pieceInFlight = false;
        currentPiece = new Car();
        nextPiece = new Car();
        resetPieceState();
        readyDelay = 0;
    }

    /**
     * resetPieceState dereferences currentPiece, so this must follow initPieces; after freePieces it
     * throws.
     */
    private static void resetPieces() {
        pieceLoaded = false;
        pieceInFlight = false;
        resetPieceState();
        readyDelay = 0;
    }

    private static void freePieces() {
        currentPiece = null;
        nextPiece = null;
    }

    private static void resetPieceState() {
        if (worldNumber == 3) {
            shadowSprite = 90;
        } else {
            shadowSprite = 89;
        }

        readyDelay = bossLevel ? 10 : 0;
        currentPiece.type = -1;
    }

    private static void clearPiece() {
        pieceLoaded = false;
        pieceInFlight = false;
    }

    private static void markPieceForUnload() {
        if (currentPiece.state != 6) {
            currentPiece.state = 6;
        }

    }

    private static void firePiece() {
        if (pieceLoaded) {
            switch (currentPiece.type) {
                case 8:
                    playSound(16, 128, 1);
                    break;
                case 9:
                    playSound(17, 128, 1);
                    break;
                case 10:
                    playSound(19, 128, 1);
                    break;
                case 12:
                    playSound(20, 128, 1);
                    break;
                default:
                    playSound(18, 128, 1);
                    break;
            }

            currentPiece.x = playerX;
            pieceInFlight = true;
            pieceLoaded = false;
            ++shotsFired;
            ++levelShotsFired;
            reloadTime = gameTime + 400;
            lastShotTime = gameTime;
        }

    }

    private static void swapPieces() {
        if (pieceLoaded) {
            // nextId is read first because setNextPieceKind overwrites nextPiece.id. Calling
            // setPieceKind first instead would leave the same kind in both slots.
            int nextId = nextPiece.type;
            setNextPieceKind(currentPiece.type);
            setPieceKind(nextId);
            lastSwapTime = gameTime;
        }
    }

    private static void setPieceKind(int kind) {
        currentPiece.type = kind;
        switch (currentPiece.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                currentPiece.spriteId = 78 + currentPiece.type;
                currentPiece.timer = 0;
                return;
            // Kind 8 sets no penalty, so it keeps whatever timer the previous kind left.
            case 8:
                currentPiece.spriteId = 144;
                return;
            case 9:
                currentPiece.spriteId = 146;
                currentPiece.timer = gameTime + 100;
                return;
            case 10:
                currentPiece.spriteId = 140;
                currentPiece.timer = gameTime + 100;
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
                currentPiece.spriteId = 65 + currentPiece.type;
                currentPiece.timer = gameTime + 100;
                return;
            // Any other kind, including -1, 7, 11 and 12, shows sprite 78 with no timer.
            default:
                currentPiece.spriteId = 78;
                currentPiece.timer = 0;
                return;
        }
    }

    private static void setNextPieceKind(int kind) {
        nextPiece.type = kind;
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                nextPiece.spriteId = 152 + kind;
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
                nextPiece.spriteId = 152 + kind - 13;
                return;
            default:
                nextPiece.spriteId = 151;
                return;
        }
    }

    private static boolean shouldRepeatAction() {
        return false;
    }

    private static void updatePiece() {
        if (!pieceInFlight && playerState == 2) {
            return;
        }

        // Particles spawn on even frames only. The emitter follows the piece while it is in flight
        // and the player otherwise.
        if (currentPiece.type == 8 && (frameCount & 1) == 0) {
            spawnEffect(pieceInFlight ? currentPiece.x : playerX, currentPiece.y, 6, 0, 0);
        } else if (currentPiece.type >= 13 && currentPiece.type <= 19 && (frameCount & 1) == 0) {
            spawnEffect(pieceInFlight ? currentPiece.x : playerX, currentPiece.y, 14, currentPiece.type - 13, 0);
        }

        if (currentPiece.timer != 0 && gameTime > currentPiece.timer) {
            // State 6, set by markPieceForUnload, is acted on only here. A piece whose penalty is 0, such
            // as kinds 0..6, is never unloaded this way.
            if (currentPiece.state == 6) {
                pieceLoaded = false;
                pieceInFlight = false;
                currentPiece.state = 0;
            }

            // cycle the animation frames of the animated kinds
            if (currentPiece.type == 10) {
                // Kind 10 cycles sprites 140..143 and kind 9 cycles 146..147, one step per timer
                // expiry.
                if (currentPiece.spriteId == 143) {
                    currentPiece.spriteId = 140;
                } else {
                    ++currentPiece.spriteId;
                }
            } else if (currentPiece.type == 9) {
                if (currentPiece.spriteId == 147) {
                    currentPiece.spriteId = 146;
                } else {
                    ++currentPiece.spriteId;
                }
            }

            if (shouldRepeatAction() && currentPiece.state != 6) {
                currentPiece.timer = gameTime + 100;
            } else {
                currentPiece.timer = gameTime + 100;
            }
        }

        if (!pieceLoaded) {
            return;
        }

        if (!pieceInFlight && playerState != 2) {
            // replace pieces whose kind is no longer on the board
            for (int pass = 0; pass < 2; ++pass) {
                if (colorCounts[currentPiece.type] == 0) {
                    setPieceKind(nextPiece.type);
                    setNextPieceKind(pickPieceKind(false));
                }

                if (colorCounts[nextPiece.type] == 0) {
                    setNextPieceKind(pickPieceKind(false));
                }
            }
            return;
        }
    }

    private static int pickPieceKind(boolean plainRandom) {
        if (!plainRandom && chainNearEnd) {
            return pickWeighted();
        } else {
            int total = 0;

            int kind;
            for (kind = 0; kind <= 6; ++kind) {
                // Every kind 0..6 still on the board gets the same weight of 1000; a higher count
                // does not raise it.
                if (colorCounts[kind] > 0) {
                    total += 1000;
                }
            }

            // With no kind 0..6 on the board, the current kind is kept once the quota is met;
            // otherwise pickNextColor supplies one.
            if (total == 0) {
                if (progressCount >= levelQuota) {
                    return currentPiece.type;
                } else {
                    return pickNextColor();
                }
            } else {
                int roll = randomInt() % total;
                int sum = 0;

                for (kind = 0; kind <= 6; ++kind) {
                    if (colorCounts[kind] > 0) {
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
        leadingChain = findLeadingChain();
        // A negative slot means there is no chain to draw on, so the plain random pick is used.
        if (leadingChain < 0) {
            return pickPieceKind(true);
        } else {
            for (int i = 0; i < 20; ++i) {
                kindWeights[i] = 0;
            }

            int length = 0;

            for (int node = chainHeads[leadingChain]; node >= 0; node = ballPool[node].next) {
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

            for (int node = chainHeads[leadingChain]; node >= 0; node = ballPool[node].next) {
                if (ballPool[node].type >= 0 && ballPool[node].type <= 6 && position >= firstCounted) {
                    kindWeights[ballPool[node].type] += position * 3 / 2;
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

            int roll = randomInt() % total;
            int sum = 1;
            if (roll <= 1) {
                return pickPieceKind(true);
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
            int pointX = x1 + segment * stepX + nextRandom() % jitter - (jitter >> 1);
            int pointY = y1 + segment * stepY + nextRandom() % jitter - (jitter >> 1);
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

    private static void drawShotShadow() {
        // Only kinds 0..6 in flight get a marker.
        if (pieceInFlight && currentPiece.type >= 0 && currentPiece.type <= 6) {
            int screenX = (currentPiece.x - cameraX) * 33 >> 16;
            int screenY = (currentPiece.y - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16;
            if (parallaxStage) {
                // Under parallax, the camera's offset from parallaxBase is scaled by 200/256, so
                // a camera 256 units past the base counts as 200.
                drawSpriteFrame(shadowSprite, ((currentPiece.x - (((cameraX - parallaxBase) * 200 >> 8) + parallaxBase)) * 33 >> 16) + 8 - 1, screenY + 8 - 1, 33, 0);
                return;
            }

            drawSpriteFrame(shadowSprite, screenX + 5, screenY + 5, 3, 0);
        }

    }

    private static void drawCurrentBall() {
        if(pieceInFlight) {
            if(currentPiece.type == 9) {
                // World coordinates are 16.16 fixed point at 33 px per unit, e.g. a difference of
                // 0x18000 (1.5 units) gives 49 px. The difference must stay below about 2^31/33
                // raw (about 993 units), or the product overflows.
                final int shooterX = ((playerX - cameraX) * 33) >> 16;
                int topY = screenHeight - 16 - 33 + 16 - 8;
                // The marker settles from 16 px below over 640 ms, e.g. 200 ms after the catch it
                // is 11 px down. After that it stays at 0.
                int bobOffset = 16 - (gameTime - lastShotTime) / 40;
                if(bobOffset < 0)
                    bobOffset = 0;
                topY += bobOffset;
                final int wobble = randomInt() & 3;
                // Tiles the beam upward from topY in 33 px steps until it leaves the top of the
                // screen. Each step is drawn twice with a jitter of 0..3 px.
                for(int y = topY; y >= 0; y -= 33) {
                    drawSpriteFrame(219, shooterX - wobble, y, Graphics.LEFT | Graphics.BOTTOM, 0);
                    drawSpriteFrame(219, shooterX + wobble, y, Graphics.RIGHT | Graphics.BOTTOM, 4);
                }
                int rayX = shooterX - 1;
                for(int k = 0; k < 2; k++) {
                    drawJaggedLine(rayX, 0, rayX, topY, (screenHeight >> 4) - 1, 17, true, false);
                    rayX += 2;
                }
                final int targetX = ((playerX - cameraX) * 33) >> 16;
                drawJaggedLine(targetX, 0, targetX, topY, screenHeight >> 4, 17, false, false);
                drawSpriteFrame(currentPiece.spriteId, targetX, topY, 3, 0);
                drawSpriteFrame(338, targetX, topY, 3, 0);
            } else {
                final int markerX = ((currentPiece.x - cameraX) * 33) >> 16;
                // 720896 is 11 << 16. Subtracting the visible height above the bottom 16 px,
                // converted to world units, gives the world Y shown at the top of the screen.
                final int markerY = ((currentPiece.y - (720896 - (((screenHeight - 16) << 16) / 33))) * 33) >> 16;
                if(shouldRepeatAction()) {
                    drawSpriteFrame(currentPiece.spriteId, markerX, markerY, 3, 0);
                } else if(currentPiece.type == 12) {
                    final boolean onBossLevel = bossLevel || readyDelay > 0;
                    drawSpriteFrame(!onBossLevel ? 150 : 148 + ((frameCount >> 3) & 1), markerX, markerY, 3, 0);
                } else {
                    drawSpriteFrame(currentPiece.spriteId, markerX, markerY, 3, 0);
                    if(currentPiece.type >= 0 && currentPiece.type <= 6) {
                        final int phase = playerY - currentPiece.y;
                        final int period = 53051;
                        // Counts down 14..0 over one period of phase. A negative phase makes
                        // Java's % negative and pushes frameOffset above 14.
                        final int frameOffset = 14 - (phase % period * 15) / period;
                        // Offsets 0..7 draw frames 655..662 directly. Offsets 8..14 draw 661..655
                        // mirrored, so the animation runs back through the same frames.
                        if(frameOffset <= 7) {
                            drawSpriteFrame(655 + frameOffset, markerX, markerY, 3, 0);
                        } else {
                            drawSpriteFrame(655 + (15 - frameOffset) - 1, markerX, markerY, 3, 5);
                        }
                    }
                }
            }
        } else if(pieceLoaded) {
            int bobOffset = 16 - (gameTime - lastShotTime) / 40;
            if(bobOffset < 0)
                bobOffset = 0;
            final int markerX = ((playerX - cameraX) * 33) >> 16;
            final int markerY = (screenHeight - 16 - 33 - 4 + 13) + bobOffset;
            if(currentPiece.type == 12) {
                final boolean onBossLevel = bossLevel || readyDelay > 0;
                // When inactive, the mask & 2 alternates frames 148 and 150 every 8 ticks. When
                // active, it alternates 148 and 149.
                drawSpriteFrame(!onBossLevel ? 148 + ((frameCount >> 3) & 2) : 148 + ((frameCount >> 3) & 1), markerX, markerY, 3, 0);
            } else {
                drawSpriteFrame(currentPiece.spriteId, markerX, markerY, 3, 0);
                if(currentPiece.type >= 0 && currentPiece.type <= 6) {
                    // Steps once every 100 ms and cycles every 1500 ms. Offsets 8..14 here map to
                    // mirrored frames 662..656.
                    final int offset = 14 - (currentTime / 100) % 15;
                    if(offset <= 7) {
                        drawSpriteFrame(655 + offset, markerX, markerY, 3, 0);
                    } else {
                        drawSpriteFrame(655 + (15 - offset), markerX, markerY, 3, 5);
                    }
                }
            }
        }
    }

    // Aim guide: dots from the shooter up to the first ball that a shot in this column would meet.
    private static void drawAimGuide(int x) {
        int topY = 0;
        for (int chain = 0; chain < 3; chain++) {
            for (int ball = chainHeads[chain]; ball >= 0; ball = ballPool[ball].next) {
                if (abs(ballPool[ball].x - playerX) < 29540 && isBallOnOpenSegment(ball)) {
                    int ballY = (ballPool[ball].y - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16;
                    if (ballY > topY) {
                        topY = ballY;
                    }
                }
            }
        }

        for (int y = screenHeight - 16 - 33 - 16; y > topY; y -= 12) {
            drawSpriteFrame(101, x, y, 3, 0);
        }
    }

    // The shooter, carrying the icon of the next ball (setNextPieceKind's sprite) that swap
    // exchanges with the loaded one; the ending has no next ball.
    private static void drawPlayer() {
        int x = (playerX - cameraX) * 33 >> 16;
        drawSpriteFrame(100, x, screenHeight - 16, 33, 0);
        if (state != 20 && nextPiece.type >= 0) {
            drawSpriteFrame(nextPiece.spriteId, x, screenHeight - 16 - 10, 3, 0);
        }
    }

    private static void loadMapAssets() {
        mapNodePositions = readShortChunk(0, 606, 120, null);
        iconPositions = readShortChunk(0, 726, 120, null);
        // Coordinates are scaled by 70/50 with truncation, e.g. 37 -> 51.
        for(int i = 0; i < mapNodePositions.length; i++)
            mapNodePositions[i] = (short) (mapNodePositions[i] * 70 / 50);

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

        loadSpriteSheet(2);
        // mapAssetsLoaded records whether the map assets are loaded. openLevelMap loads them only when
        // it is false, and leaveLevelMap unloads them only when it is true.
        mapAssetsLoaded = true;
    }

    private static void unloadMapAssets() {
        mapNodePositions = null;
        iconPositions = null;
        unloadSpriteSheet(2);
        mapAssetsLoaded = false;
    }

    private static void resetLevelMap() {
        selectedLevel = 0;
        mapCloseTime = 0;
        // Camera positions are in 10-bit fixed point. 251904 is 246 << 10 and 111616 is 109 << 10.
        // cameraTargetX and cameraTargetY hold the target that cameraXPos and cameraYPos ease toward.
        cameraXPos = 251904;
        cameraYPos = 111616;
        cameraTargetX = cameraXPos;
        cameraTargetY = cameraYPos;
        mapAnimStart = 0;
        keyRepeatTime = 0;
        mapNodePositions = null;
    }

    private static void loadLevelConfig() {
        keyRepeatTime = 0;
        titleRestartTime = 0;
        int level = settings[3];
        if(level < 1)
            level = 1;

        if(level > 30)
            level = 30;

        // Remaps the clamped level through levelIndexTable, which needs 30 entries. The first slot
        // holding that value gives level slot + 1, and with no match the level stays as is.
        for(int i = 0; i < 30; i++) {
            if(levelIndexTable[i] != level)
                continue;

            level = i + 1;
            break;
        }

        selectedLevel = level;
        if(selectedLevel > 0 && !hardMode) {
            // Splits the level into world and stage, e.g. 23 gives world 3, stage 3. After the
            // clamp selectedLevel is at least 1, so the else branch is taken only in hard mode.
            worldNumber = (selectedLevel + 9) / 10;
            currentStage = 1 + (selectedLevel - 1) % 10;
        } else {
            worldNumber = 1;
            currentStage = 1;
        }
    }

    private static void leaveLevelMap() {
        // The first call only arms the exit, 700 ms ahead. A second call before updateLevelMap
        // reaches it unloads the map at once.
        if(!mapExitArmed) {
            mapCloseTime = gameTime + 700;
            mapExitArmed = true;
            return;
        }

        if(mapAssetsLoaded)
            unloadMapAssets();
    }

    private static boolean isReadyForInput() {
        return curtainOpening && mapCloseTime == 0;
    }

    private static void openLevelMap(boolean waitForChoice) {
        if(!mapAssetsLoaded)
            loadMapAssets();

        if(hardMode)
            waitForChoice = true;

        int closeTime = 0;
        if(!waitForChoice) {
            // A closeTime of 0 means the map never closes on its own. Otherwise it closes 4400 or
            // 2400 ms from now.
            closeTime = state != 0 ? gameTime + 3000 + 1400 : gameTime + 1000 + 1400;
        }

        mapCloseTime = closeTime;
        // Inverse of the split in loadLevelConfig, e.g. world 3, stage 3 gives 23.
        selectedLevel = currentStage + 10 * (worldNumber - 1);
        changeLevel(0);

        if(waitForChoice)
            breakLines(0, 1024, "\026" + labels[54], screenWidth - 34, screenHeight, true, false);

        slideFromPrevious = selectedLevel > 1 && state != 0 && !waitForChoice;
        slideSoundPlayed = false;
        cameraXPos = cameraTargetX;
        cameraYPos = cameraTargetY;
        unlockAnimating = false;

        // unlockedLevel acts as the progress mark. Map nodes below it draw as completed, and reaching
        // a higher level raises it and plays the unlock animation.
        if(!hardMode && selectedLevel > unlockedLevel && unlockedLevel <= 30 && state != 0) {
            setUnlockedLevel(selectedLevel);
            unlockedLevel = selectedLevel;
            unlockAnimating = true;
        }

        // mapAnimStart is the start time of the unlock and slide animations, 1700 ms after the
        // intro begins.
        if(!waitForChoice && state != 0)
            mapAnimStart = gameTime + 700 + 1000;

        mapExitArmed = false;
        titleSlideStart = gameTime - 1000;
        curtainOpening = true;
        startTransition();
        transitionEnd += 100;
    }

    private static void changeLevel(int delta) {
        selectedLevel += delta;
        // keyRepeatTime is -1 only while updateLevelMap replays a held key. Those steps, and any step
        // within 200 ms of the previous one (titleRestartTime), leave the title slide-in running
        // instead of restarting it.
        if(delta != 0 && keyRepeatTime != -1) {
            if(titleRestartTime < gameTime) {
                titleSlideStart = gameTime;
                titleSlideDirection = delta;
            }
        }

        titleRestartTime = gameTime + 200;
        String title = "";
        if(selectedLevel > 0 && selectedLevel <= 30)
            title = labels[55 + selectedLevel - 1];

        breakLines(0, 1024, "\026" + title, screenWidth - 34, screenHeight, true, false);
        if(selectedLevel > 30) {
            mapHeading = labels[85];
            return;
        } else {
            int world = 1;
            int stage = 1;
            if(selectedLevel > 0) {
                world = (selectedLevel + 9) / 10;
                stage = 1 + (selectedLevel - 1) % 10;
            }
            mapHeading = replacePlaceholder(labels[52], "" + world, 1);
            mapHeading = replacePlaceholder(mapHeading, "" + stage, 2);
        }

        // selectedLevel must be at least 1 here, or the index goes negative (level 0 gives -2).
        // Levels above 30 have already returned, so mapNodePositions needs at least 60 entries.
        int targetX = mapNodePositions[(selectedLevel - 1) << 1] << 10;
        // A non-zero delta only lets the camera target move in the direction of travel: stepping
        // right to a node left of the current target keeps the old target, and stepping left does
        // the reverse. delta 0 always takes the node's x.
        if((delta <= 0 || targetX <= cameraTargetX) && (delta >= 0 || targetX >= cameraTargetX) && delta != 0)
            targetX = cameraTargetX;

        cameraTargetX = targetX;
        // 190 << 9 is 95 px in 10-bit fixed point.
        cameraTargetY = 190 << (10 - 1);
    }

    private static void drawLevelMap() {
        if(curtainOpening) {
            // The background scrolls at a quarter of the camera speed (>> 12 against >> 10).
            final int bgOffsetX = -(cameraXPos >> 12);
            for(int y = -(cameraYPos >> 10); y < screenHeight; y += 33) {
                for(int x = bgOffsetX; x < screenWidth; x += 33)
                    drawSpriteFrame(60, x, y, 20, 0);
            }

            final int baseX = screenWidth / 2 - (cameraXPos >> 10);
            final int baseY = screenHeight / 2 - (cameraYPos >> 10);

            int boardX = baseX;
            int boardY = baseY;
            for(int m1 = 0; m1 < 3; m1++) {
                boardX = baseX;
                for(int m2 = 0; m2 < 6; m2++) {
                    drawSpriteFrame(61, boardX, boardY, 20, 0);
                    boardX += 70;
                }
                boardY += 72;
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
                drawSpriteFrame(iconId, iconX, iconY, 20, 0);
            }

            for(int n1 = 0; n1 < 2; n1++) {
                final int iconId = iconPositions[dataIdx++];
                int iconX = iconPositions[dataIdx++];
                int iconY = iconPositions[dataIdx++];
                iconX += baseX;
                iconY += baseY;
                drawSpriteFrame(iconId, iconX, iconY, 20, 4);
            }

            int selectedNode = selectedLevel - 1;
            if(selectedNode >= 29)
                selectedNode = 29;

            for(int level = 0; level < 30; level++) {
                // The last node of each ten is not a dot. It appears as a world figure only once
                // completed and outside hard mode.
                if((level % 10) != 9) {
                    int levelSpriteId = level < unlockedLevel ? 69 : 68;
                    if((level % 5) == 4) {
                        levelSpriteId = level < unlockedLevel ? 50 : 48;
                        if(selectedNode == level && unlockAnimating)
                            levelSpriteId = 48 + (gameTime - mapAnimStart) / 200;
                        if(levelSpriteId > 50)
                            levelSpriteId = 50;
                        if(levelSpriteId < 48)
                            levelSpriteId = 48;
                    } else if(selectedNode == level && unlockAnimating) {
                        // Sprites 70..74 each last 100 ms. Before the animation starts it shows
                        // 68, and after it ends it shows 69, the completed sprite.
                        levelSpriteId = 70 + (gameTime - mapAnimStart) / 100;
                        if(levelSpriteId < 70)
                            levelSpriteId = 68;
                        else if(levelSpriteId > 74)
                            levelSpriteId = 69;
                    }
                    final int levelX = baseX + mapNodePositions[level << 1];
                    final int levelY = baseY + mapNodePositions[(level << 1) + 1];
                    drawSpriteFrame(levelSpriteId, levelX, levelY, 3, 0);
                } else if(level < unlockedLevel && !hardMode) {
                    int figureSprite = 1;
                    if(selectedNode == level && unlockAnimating)
                        figureSprite = (gameTime - mapAnimStart) / 100;

                    if(figureSprite > 3)
                        figureSprite = 1;

                    if(figureSprite > 0) {
                        int figureX = 0;
                        int figureY = 0;
                        switch(level / 10) {
                            case 0:
                                figureX = baseX + 57;
                                figureY = baseY + 23;
                                figureSprite += 44;
                                break;

                            case 1:
                                figureX = baseX + 208;
                                figureY = baseY + 166;
                                figureSprite += 63;
                                break;

                            case 2:
                                figureX = baseX + 338;
                                figureY = baseY + 46;
                                figureSprite += 40;
                                break;
                        }
                        drawSpriteFrame(figureSprite, figureX, figureY, 20, 0);
                    }
                }
            }

            int currentLevelX = baseX + mapNodePositions[selectedNode << 1];
            int currentLevelY = baseY + mapNodePositions[(selectedNode << 1) + 1];
            if(slideFromPrevious) {
                // slideOffset runs from 128 to 0 between 600 and 728 ms after mapAnimStart. >> 7
                // interpolates from the previous node to the current one. slideFromPrevious implies
                // selectedLevel > 1, so selectedNode - 1 is never negative.
                int slideOffset = 728 - (gameTime - mapAnimStart);
                if(slideOffset < 0) {
                    slideOffset = 0;
                } else if(slideOffset > 128) {
                    slideOffset = 128;
                }
                currentLevelX += ((mapNodePositions[(selectedNode - 1) << 1] - mapNodePositions[selectedNode << 1]) * slideOffset) >> 7;
                currentLevelY += ((mapNodePositions[((selectedNode - 1) << 1) + 1] - mapNodePositions[(selectedNode << 1) + 1]) * slideOffset) >> 7;
            }

            if((selectedNode % 5) != 4) {
                drawSpriteFrame(54, currentLevelX, currentLevelY, 3, 0);
            }

            // sineTable needs 512 entries. Indexed by gameTime >> 1, the bounce repeats every 1024
            // ms.
            int bounce = 9 - (sineTable[(gameTime >> 1) & 0x1ff] * 49 / 5 >> 10);
            drawSpriteFrame(53, currentLevelX, currentLevelY - bounce, 0x21, 0);
            drawSpriteFrame(55, currentLevelX - (bounce >> 1), currentLevelY + (bounce >> 1), 0x18, 0);
            graphics.setColor(0xFFFFCC);
            outlineColor = 0x46567A;
            if((gameTime - titleSlideStart) < 256) {
                final int slideRemaining = 255 - (gameTime - titleSlideStart);
                // The title slides in over 256 ms from up to a screen width away on the side given
                // by titleSlideDirection, e.g. width 240 at 128 ms gives 119 px.
                final int dispX = titleSlideDirection * (slideRemaining * screenWidth) >> 8;
                drawLines(1024, 16 + 1 - dispX, 11, 0);
            } else {
                drawLines(1024, 16 + 1, 11, 0);
            }
            if(hardMode) {
                final int bestTime = survivalRecords[selectedNode];
                if(bestTime > 0)
                    drawNumberRight((screenWidth >> 1) + 11 + measureNumber(bestTime, 0, -1) / 2, textHeight + 16, bestTime, true);
                else {
                    outlineColor = 0;
                    graphics.setColor(0xFEE048);
                    drawStyledText(1024, labels[99], screenWidth >> 1, textHeight + 16, Graphics.TOP | Graphics.HCENTER);
                }
            }
            // The arrows appear only where handleMapKey would allow a step, and only while no
            // exit is counting down.
            if(mapCloseTime == 0) {
                if(selectedNode > 0 && blinkOn)
                    drawSpriteFrame(77, 2, 16, 20, 4);
                if(selectedLevel < 30 && selectedLevel < unlockedLevel && blinkOn)
                    drawSpriteFrame(77, screenWidth - 2, 16, 24, 0);
                drawSoftKeys(4, 5);
            }
        }
    }

    private static boolean updateLevelMap() {
        if(!slideSoundPlayed && slideFromPrevious && gameTime > mapAnimStart) {
            playSound(28, 128, 1);
            slideSoundPlayed = true;
        }
        if(mapCloseTime != 0) {
            if(gameTime > mapCloseTime) {
                unloadMapAssets();
                return false;
            }
            // Input stops 700 ms before the map closes.
            if(gameTime >= mapCloseTime - 700 && curtainOpening) {
                curtainOpening = false;
                startTransition();
                transitionEnd -= 50;
            }
        }
        // Eases 60/256 (about 23 %) of the remaining distance per update.
        cameraXPos += ((cameraTargetX - cameraXPos) * 60) >> 8;
        cameraYPos += ((cameraTargetY - cameraYPos) * 60) >> 8;
        // The shift binds after the subtraction, so the limits are (w/2 - 36) << 10 and (492 - w/2
        // + 36) << 10, e.g. 84 and 408 px for a width of 240.
        if(cameraXPos < (screenWidth >> 1) - 72 / 2 << 10)
            cameraXPos = (screenWidth >> 1) - 72 / 2 << 10;
        if(cameraXPos > 492 - (screenWidth >> 1) + 72 / 2 << 10)
            cameraXPos = 492 - (screenWidth >> 1) + 72 / 2 << 10;

        // Key auto-repeat. The first press arms keyRepeatTime 500 ms ahead, and after that the stored
        // key fires every 100 ms. keyRepeatTime is -1 during the call so handleMapKey does not
        // re-arm it and changeLevel does not restart the slide.
        if(keyRepeatTime > 0 && gameTime > keyRepeatTime) {
            keyRepeatTime = -1;
            handleMapKey(repeatKey);
            keyRepeatTime = gameTime + 100;
        }
        return true;
    }

    private static void handleMapKey(int key) {
        final boolean ready = isReadyForInput();
        if(ready) {
            mapAnimStart = gameTime;
        }
        if(keyRepeatTime == 0) {
            repeatKey = key;
            keyRepeatTime = gameTime + 500;
        }
        if(matchesKeyCode(key, 131078)) {
            if(ready) {
                // In hard mode, stepping continues past levels that are multiples of 5, so one is
                // stepped onto only when the level past it is unlocked.
                do {
                    if(selectedLevel < 30 && selectedLevel < unlockedLevel && !(hardMode && (selectedLevel + 1) % 5 == 0
                            && selectedLevel + 1 < 30 && selectedLevel + 1 >= unlockedLevel)) {
                        changeLevel(1);
                    }
                } while(hardMode && (selectedLevel % 5) == 0 && selectedLevel < 30);
            }
            return;
        }

        if(matchesKeyCode(key, 131076)) {
            if(ready) {
                do {
                    if(selectedLevel > 1) {
                        changeLevel(-1);
                    }
                } while(hardMode && (selectedLevel % 5) == 0);
            }
            return;
        }

        if(matchesKeyCode(key, 262162)) {
            if(ready) {
                titleSlideStart = 0;
                leaveLevelMap();
            }
            return;
        }

        if(matchesKeyCode(key, 43)) {
            requestGameEnd();
            state = -1;
            return;
        } else {
            return;
        }
    }

    private static void stopKeyRepeat() {
        keyRepeatTime = 0;
    }

    private static void hidePanel() {
        panelOpen = false;
        panelSlideTime = -1000;
    }

    private static void openPanel(boolean instructions) {
        panelTopLine = 0;
        panelOpen = true;
        panelSlideTime = gameTime;
        panelStageScore = levelScore;
        panelItemCount = itemsCollected;
        panelScore = score;
        panelBestScore = highScore;
        showFinalMessage = false;
        showsInstructions = instructions;
        feedbackSlideTime = playTime;
        feedbackEndTime = playTime + 2500 * 10;

        if(instructions) {
            final String msg = hardMode ? labels[88] : labels[86];
            breakLines(2 * 2, 512, msg, screenWidth - 28 - 10 - 56, screenHeight - 16 - 5 - 44 - 16, true, false);
        }

        playSound(26, 200, 1);
    }

    private static void closePanel() {
        panelOpen = false;
        panelSlideTime = gameTime;
    }

    /**
     * True 800 ms after the selection closes. hidePanel's -1000 makes it true almost at once.
     */
    private static boolean isPanelGone() {
        return !panelOpen && (panelSlideTime + 800) < gameTime;
    }

    private static void handlePanelKey(int key) {
        if(panelOpen) {
            if(matchesKeyCode(key, 131072)) {
                panelTopLine--;
                if(panelTopLine < 0) {
                    panelTopLine = 0;
                }
            } else if(matchesKeyCode(key, 131074)) {
                panelTopLine++;
                // With topLineCount 0 this leaves panelTopLine at -1.
                if(panelTopLine >= topLineCount) {
                    panelTopLine = topLineCount - 1;
                }
            } else if(matchesKeyCode(key, 262152)) {
                closePanel();
            } else if(matchesKeyCode(key, 43)) {
                openPauseMenu();
            }
        }
    }

    private static void drawPanel() {
        // Opening runs 750 ms: the banner drops from -33 to 11 over 0..250, widens over 250..500,
        // and the panel slides down over 500..750. Closing replays this backwards.
        int curTime = gameTime - panelSlideTime;
        if(!panelOpen) {
            if(curTime > (500 + 250))
                return;
            curTime = (500 + 250) - curTime;
        }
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
        drawStatsPanel(panelX, 44 - slideHeight, panelWidth, panelY);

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
            drawSpriteFrame(14, drawX, lineY, 20, 0);

        if(showsInstructions) {
            graphics.setColor(0xFFFFFF);
            drawStyledText(32 << 4, labels[87], screenWidth >> 1, lineY + 5, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.setColor(0xFEE048);
            if(hardMode)
                drawStyledText(32 << 4, labels[102], screenWidth >> 1, lineY + 5, Graphics.TOP | Graphics.HCENTER);
            else
                drawStyledText(32 << 4, lives < 0 ? labels[101] : labels[114], screenWidth >> 1, lineY + 5, Graphics.TOP | Graphics.HCENTER);
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        drawSpriteFrame(12, lineX1, lineY, 24, 0);
        drawSpriteFrame(13, lineX2, lineY, 20, 0);
    }

    private static int tagFont() {
        return 0;
    }

    private static int tagColor(int code) {
        switch(code) {
            case 1:
                return 0xFFFFFF;

            case 2:
                return 0xFEE048;
        }
        return 0;
    }

    // Packs the width into the upper 16 bits and the height into the lower 16 bits.
    private static int measureIcon(int iconSet, int index) {
        if(iconSet >= 0) {
            int value;
            if(iconSet == 8)
                value = lives + 1;
            else if(iconSet == 9)
                value = score;
            else if(iconSet == 5)
                value = index;
            else
                value = scoreTable[index] != 0 ? scoreTable[index] : defaultHighScore(index);
            // Numbers are 14 px high and 2 px wider than the digits, matching drawIcon's x + 2.
            // Sprite icons are 32x28. The value choice must stay in step with drawIcon.
            return (measureNumber(value, 0, -1) + 2) << 16 | 0xe;
        } else {
            return 32 << 16 | 28;
        }
    }

    private static void drawIcon(int iconSet, int index, int x, int y) {
        if(iconSet >= 0) {
            int value;
            if(iconSet == 8)
                value = lives + 1;
            else if(iconSet == 9)
                value = score;
            else if(iconSet == 5)
                value = index;
            else
                value = scoreTable[index] != 0 ? scoreTable[index] : defaultHighScore(index);
            drawNumberAt(x + 2, y, value);
        } else {
            drawSpriteFrame(16 + index, x, y, 20, 0);
        }
    }

    private static void resetFeedback() {
        feedbackEndTime = 0;
        feedbackShowing = false;
    }

    private static void hideFeedback() {
        feedbackSlideTime = gameTime;
        feedbackShowing = false;
    }

    private static boolean isFeedbackExpired() {
        // A negative feedbackEndTime never expires. resetFeedback's 0 expires as soon as gameTime is
        // positive.
        return feedbackEndTime >= 0 && gameTime > feedbackEndTime;
    }

    private static void startFeedback() {
        feedbackSlideTime = gameTime;
        feedbackEndTime = gameTime + 2500 * 4;
        feedbackShowing = true;
    }

    private static void drawFeedbackBanner() {
        if(!bossLevel && state == 3) {
            int curTime = gameTime - feedbackSlideTime;
            if(!feedbackShowing) {
                if(curTime > 250 * 2)
                    return;
                curTime = (250 * 2) - curTime;
            }

            final int bannerWidth = screenWidth - 28 - 10;

            int halfW = curTime - 250;
            if(halfW < 0)
                halfW = 0;
            else if(halfW > 250)
                halfW = 250;

            if(curTime > 250)
                curTime = 250;

            halfW = ((bannerWidth / 2) * halfW) / 250;
            // Over 250 ms the banner moves from -(h/2 - 66) to +(h/2 - 66), e.g. -38 to 38 for a
            // height of 208.
            final int lineY = (-((screenHeight >> 1) - 33 * 2) + ((((screenHeight >> 1) - 33 * 2) * 2 * curTime) / 250));

            final int lineX1 = (screenWidth >> 1) - halfW;
            final int lineX2 = (screenWidth >> 1) + halfW;
            setClipRect(lineX1, lineY, lineX2 - lineX1, 32 + 1);
            for(int i = 0; i < screenWidth; i += 11 * 2) //绘制字体背景
                drawSpriteFrame(14, i, lineY, 20, 0);

            graphics.setColor(0xFEE048);
            if(lives < 0)
                drawStyledText(32 << 4, labels[101], screenWidth >> 1, lineY + 5, Graphics.TOP | Graphics.HCENTER);
            else if(lives < 1)
                drawStyledText(32 << 4, labels[107], screenWidth >> 1, lineY + 5, Graphics.TOP | Graphics.HCENTER);
            else
                drawStyledText(32 << 4, replacePlaceholder(labels[108], (lives + 1) + "", 1), screenWidth >> 1, lineY + 5, Graphics.TOP | Graphics.HCENTER);
            setClipRect(0, 0, screenWidth, screenHeight);
            drawSpriteFrame(12, lineX1, lineY, 24, 0);
            drawSpriteFrame(13, lineX2, lineY, 20, 0);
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
                drawStyledText(32 << 4, text, x, y, Graphics.TOP | Graphics.LEFT);
                drawNumberRight(x + width, y, value, false);
            }
            return lineHeight;
        } else {
            if(draw) {
                drawStyledText(32 << 4, text, x + ((width - textWidth) >> 1), y, Graphics.TOP | Graphics.LEFT);
                drawNumberRight(x + width - ((width - valWidth) >> 1), y + lineHeight, value, false);
            }
            return lineHeight * 2;
        }
    }

    private static void drawStatsPanel(int x, int y, int w, int h) {
        // Tiles step by 33 px, so the last row and column can reach up to 32 px past w and h.
        for (int row = 0; row < h; row += 33) {
            for (int col = 0; col < w; col += 33) {
                drawSpriteFrame(91, x + col, y + row, 20, 0);
            }
        }
        for (int row = 0; row < h; row += 55) {
            drawSpriteFrame(139, x, y + row, 20, 0);
            drawSpriteFrame(139, x + w, y + row, 24, 0);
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
        outlineColor = 5323287;
        // Text stays 28 px in from each side and 4 px in from top and bottom, clear of the edge
        // sprites and border lines.
        x += 28;
        w -= 56;
        y += 4;
        h -= 8;
        if (showsInstructions) {
            drawLines(512, x, y, panelTopLine);
            return;
        }
        // First pass only measures the lines, so they can be spread evenly over the panel
        int contentHeight = drawLabel(labels[109], panelStageScore, x, y, w, false)
                + drawLabel(labels[110], panelItemCount, x, y, w, false)
                + drawLabel(labels[111], panelScore, x, y, w, false);
        if (showFinalMessage) {
            contentHeight = contentHeight + getFontHeight(0);
        } else {
            contentHeight = contentHeight + drawLabel(labels[112], panelBestScore, x, y, w, false);
        }
        // Four gaps share the leftover height: half a gap above the first line, one between each
        // pair of lines and half below the last. With h = 100 and 60 px of text, gap is 10 and the
        // first line starts 5 px down. Text taller than the panel makes gap negative, and the
        // lines overlap.
        int gap = (h - contentHeight) / 4;
        int lineY = y + gap / 2;
        lineY += drawLabel(labels[109], panelStageScore, x, lineY, w, true) + gap;
        lineY += drawLabel(labels[110], panelItemCount, x, lineY, w, true);
        graphics.setColor(7487512);
        // The divider sits centred in the gap between the time line and the bonus line.
        graphics.fillRect(x + 1, lineY + (gap >> 1) - 1, w - 2, 3);
        graphics.fillRect(x, lineY + (gap >> 1), w, 1);
        graphics.setColor(15836991);
        graphics.fillRect(x + 1, lineY + (gap >> 1), w - 2, 1);
        graphics.setColor(16777215);
        lineY += gap;
        lineY += drawLabel(labels[111], panelScore, x, lineY, w, true) + gap;
        graphics.setColor(16703560);
        if (showFinalMessage) {
            drawStyledText(512, labels[113], screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        drawLabel(labels[112], panelBestScore, x, lineY, w, true);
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
                if (n != m && (dist = approxDistance(body.posX >> 6, body.posY >> 6, other.posX >> 6, other.posY >> 6)) < 300 && dist > 1) {
                    body.velX += body.posX - other.posX >> 5;
                    body.velY += body.posY - other.posY >> 5;
                }
            }
            int targetDist;
            // The extra shift of 4 makes one step 1024 raw. The guard keeps the division from
            // using 0 or 1 when a body is almost on the target.
            if ((targetDist = approxDistance(body.posX >> 6, body.posY >> 6, targetX >> 6, targetY >> 6) >> 4) > 1) {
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
            // The horizontal offset is parallaxBase plus 200/256 of the camera's distance from
            // it, so the flock scrolls at about 78% of camera speed. World y 720896 (11 units)
            // maps to screenHeight - 16, at 33 px per unit. The -1 centres the 2x2 dot.
            graphics.fillRect(((body.posX - (((cameraX - parallaxBase) * 200 >> 8) + parallaxBase)) * 33 >> 16) - 1,
                    ((body.posY - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16) - 1, 2, 2);
        }
    }

    /**
     * The result overwrites the current slot, so the table changes with every call. All indices
     * wrap at 256 and stay inside randomTable.
     */
    private static int randomInt() {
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
            randomTable[n] = nextRandom();
        }
        // The taps start 17 and 85 slots ahead of randomIndex and move 6 and 30 further per call,
        // so both offsets stay odd. The gap between the two taps starts at 68 and moves by 24, so
        // it stays 4 mod 8. The three indices therefore never meet, and no slot is ever XORed with
        // itself. New seeds must keep this property.
        randomIndex = 18;
        randomTapA = 35;
        randomTapB = 103;
        transitionStartTime = 0;
        overlayData = null;
        effectTemplates = null;
        tileImageBase = 342;
        bannerEndTime = 0;
        gameTime = 0;
        frameCount = 0;
        timeAccumulator = 0;
        curtainOpening = true;
        transitionEnd = -2000;
        parallaxStage = false;
        bossLevel = false;
        hardMode = false;
        resetTimers();
        initBalls();
        hidePanel();
        gameAssetsLoaded = false;
        gameSoundsLoaded = false;
        highlightSheetLoaded = false;
        mapAssetsLoaded = false;
        state = 0;
        unlockedLevel = settings[4];
        if (unlockedLevel < 1) {
            unlockedLevel = 1;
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
        loadedWorld = -1;
        // Level is 1..30 here. Level 25 gives tier 3, stage 5; level 10 gives tier 1, stage 10.
        worldNumber = (level + 9) / 10;
        currentStage = 1 + (level - 1) % 10;
        initParticles();
        resetFeedback();
        initFlock();
        resetProgress();
        initCameraBounds();
        cosineTable = buildSineTable(10, false);
        sineTable = buildSineTable(10, true);
        tileList = new short[768];
        levelIndexTable = readChunk(0, 1962, 30, null);
        introShown = false;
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
        parallaxBase = cameraMaxX + cameraMinX >> 1;
    }

    private static void updateViewport() {
        // Only whole world units count, because the shift drops fractions before the scaling by 33
        // px. The 363 px field is 11 units, kept flush with the bottom and clamped to the top on
        // short screens.
        viewX = (screenWidth - 33 * (maxPlayerX - minPlayerX >> 16)) / 2;
        viewY = screenHeight - 363;
        if (viewY < 0) {
            viewY = 0;
        }
        viewWidth = 33 * (maxPlayerX - minPlayerX >> 16);
        viewHeight = 363;
        // Recording the size lets updateFrame notice a resize and redo both this and the camera
        // bounds.
        lastScreenWidth = screenWidth;
        lastScreenHeight = screenHeight;
    }

    private static void resetProgress() {
        pulseTime = 0;
        finishDistance = 0;
        comboBest = 0;
        coinsCaught = 0;
        itemsCollected = 0;
        levelShotsFired = 0;
        largestGroup = 0;
        bestShotStreak = 0;
        levelScore = 0;
        // Survival starts with no spare lives; other modes start with 2.
        lives = hardMode ? 0 : 2;
        score = 0;
        displayedScore = 0;
        shotsFired = 0;
        progressCount = 0;
        chainNearEnd = false;
        pieceLoaded = false;
        pendingStateTime = 0;
        chainReachedEnd = false;
        thirdMarkFraction = 0;
        firstMarkFraction = 0;
        freshStart = true;
        runnerLane = -1;
        gameTime = 0;
        timeAccumulator = 0;
        readyDelay = 0;
        bossWarned = false;
    }

    private static void loadGameAssets() {
        loadStrings(3);
        loadSpriteSheet(3);
        loadSpriteSheet(4);
        if (!highlightSheetLoaded) {
            loadSpriteSheet(9);
            highlightSheetLoaded = true;
        }
        gameAssetsLoaded = true;
    }

    private static void loadGameSounds() {
        prepareSoundSlot(1);
        gameSoundsLoaded = true;
    }

    private static void unloadGameAssets() {
        clearStrings(3);
        unloadSpriteSheet(4);
        unloadSpriteSheet(3);
        releaseSoundSlot(1);
        if (highlightSheetLoaded) {
            loadSpriteSheet(9);
            highlightSheetLoaded = false;
        }
        gameAssetsLoaded = false;
        gameSoundsLoaded = false;
    }

    private static void loadWorldAssets() {
        if (bossSheetLoaded) {
            bossSheetLoaded = false;
            unloadSpriteSheet(5);
        }
        // loadedWorld is -1 after resetGame and endGame, so the first call after either always
        // runs this block.
        if (worldNumber != loadedWorld) {
            loadingTicks = 1;
            if (!gameAssetsLoaded) {
                loadGameAssets();
            }
            if (!gameSoundsLoaded) {
                loadGameSounds();
            }
            if (!highlightSheetLoaded) {
                loadSpriteSheet(9);
                highlightSheetLoaded = true;
            }
            // The old tier's track stops before the new one starts.
            if (loadedWorld == 3) {
                unloadSpriteSheet(8);
            }
            if (loadedWorld == 2) {
                unloadSpriteSheet(6);
            }
            if (loadedWorld == 1) {
                unloadSpriteSheet(7);
            }
            // Tiers 1, 2 and 3 map to tracks 7, 6 and 8. Any other tier keeps the old tileImageBase
            // and starts no track.
            if (worldNumber == 3) {
                tileImageBase = 574;
                loadSpriteSheet(8);
            } else if (worldNumber == 1) {
                tileImageBase = 421;
                loadSpriteSheet(7);
            } else if (worldNumber == 2) {
                tileImageBase = 342;
                loadSpriteSheet(6);
            }
            loadedWorld = worldNumber;
            applyTierTheme();
            scatterFlock();
        }
        loadingTicks = 0;
    }

    // The new world's sheet and tile base are set by loadWorldAssets, and its shadow sprite by
    // resetPieceState before it: no other part of the theme is kept in the game's state.
    private static void applyTierTheme() {
    }

    // Spreads the world 1 flock around its target, each body with a small drift of its own, so
    // updateFlock can push the bodies apart.
    private static void scatterFlock() {
        if (worldNumber == 1) {
            for (int n = 0; n < 20; n++) {
                flock[n].posX = 458752 + randomInt() % 131072 - 65536;
                flock[n].posY = 458752 + randomInt() % 131072 - 65536;
                flock[n].velX = randomInt() % 2048 - 1024;
                flock[n].velY = randomInt() % 2048 - 1024;
            }
        }
    }

    private static void saveGame(int tierNumber, int stageNumber) {
        settings[5] = 1;
        try {
            // Entry (tier - 1) * 10 + stage - 1, so tier 3, stage 10 reads entry 29. Tier and
            // stage must both be at least 1. Any exception skips the rest of the block, but
            // updateContinueEntry still runs.
            settings[3] = levelIndexTable[(tierNumber - 1) * 10 + (stageNumber - 1)];
            saveOptions();
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // A stage past 10 rolls into the next tier, so tier 1, stage 11 is stored as tier 2,
            // stage 1. loadGame reads these five ints back in this order.
            dataOut.writeInt(tierNumber + (stageNumber - 1) / 10);
            dataOut.writeInt(1 + (stageNumber - 1) % 10);
            dataOut.writeInt(score);
            dataOut.writeInt(lives);
            dataOut.writeInt(coinsCaught);
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("savegame", data);
        } catch (Exception e1) {}
        updateContinueEntry();
    }

    private static boolean loadGame() {
        byte[] data;
        if ((data = readRecord("savegame")) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                worldNumber = dataIn.readInt();
                currentStage = dataIn.readInt();
                score = dataIn.readInt();
                lives = dataIn.readInt();
                coinsCaught = dataIn.readInt();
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
        updateContinueEntry();
        saveOptions();
    }

    private static void setUnlockedLevel(int level) {
        // In survival mode the difficulty is neither changed nor saved.
        if (!hardMode) {
            settings[4] = (byte) level;
            unlockedLevel = level;
            updateResetProgressEntry();
            saveOptions();
        }
    }

    private static void startGame() {
        bannerEndTime = -10000;
        loadingTicks = 0;
        if (hardMode) {
            survivalRecords = new int[30];
            loadSurvival();
        } else {
            loadScores(0);
            highScore = scoreTable[0];
        }
        bossLevel = false;
        bossSheetLoaded = false;
        loadGameAssets();
        // Passing through state 0 makes 0 the state being left when state 9 is entered, which the
        // continue offer in setState checks for.
        setState(0);
        // Puts the world midpoint at mid-screen. At 240 px, cameraX = 491520 - (120 << 16) / 33 =
        // 253208.
        cameraX = 491520 - (screenWidth >> 1 << 16) / 33;
        loadingRefreshTime = currentTime;
        gameTime = 0;
        timeAccumulator = 0;
        endGameRequested = false;
        clipResetPending = true;
        pendingStateTime = 0;
        clearParticles();
        initOverlay();
        initPopups();
        initItems();
        loadLevelTable();
        resetLevelMap();
        loadLevelConfig();
        initPieces();
        resetKeys();
        setState(9);
        // Runs last so the viewport matches the current screen size and the resize check starts
        // from it.
        updateViewport();
    }

    private static void endGame() {
        freePopups();
        freeOverlay();
        releaseLevelTable();
        unloadLevel();
        freePieces();
        unloadSpriteSheet(8);
        unloadSpriteSheet(7);
        unloadSpriteSheet(6);
        unloadGameAssets();
        if (highlightSheetLoaded) {
            unloadSpriteSheet(9);
            highlightSheetLoaded = false;
        }
        if (mapAssetsLoaded) {
            unloadMapAssets();
        }
        if (hardMode) {
            survivalRecords = null;
        }
        loadedWorld = -1;
    }

    private static void requestGameEnd() {
        endGameRequested = true;
    }

    private static void handleKeyPress(int key) {
        // An open dialog receives every key, whatever the game state.
        if (panelOpen) {
            handlePanelKey(key);
            return;
        }
        if (state == 2) {
            if (matchesKeyCode(key, 131084) || matchesKeyCode(key, 131072)) {
                firePiece();
            }
            if (matchesKeyCode(key, 131074)) {
                swapPieces();
            }
            if (matchesKeyCode(key, 43)) {
                openPauseMenu();
            }
            return;
        }
        if (state == 5) {
            if (matchesKeyCode(key, 43)) {
                openPauseMenu();
            }
            return;
        }
        if (state == 9) {
            handleMapKey(key);
            return;
        }
        if (state == 20) {
            handleEndingKey(key);
            return;
        }
        if (matchesKeyCode(key, 43)) {
            openPauseMenu();
        }
    }

    private static void handleKeyRelease(int key) {
        if (state == 9) {
            stopKeyRepeat();
        }
        // Aim moves only on key release, by 3970 per release, and not at all while aimLocked.
        if (state == 2 && !aimLocked) {
            if (matchesKeyCode(key, 131076)) {
                playerX -= 3970;
            }
            if (matchesKeyCode(key, 131078)) {
                playerX += 3970;
            }
        }
    }

    private static void scheduleState(int newState, int delay) {
        // pendingStateTime is absolute on gameTime, which resetProgress and startGame set back to 0.
        pendingStateTime = gameTime + delay;
        pendingState = newState;
    }

    private static void setState(int newState) {
        resetKeys();
        if (state == newState) {
            return;
        }
        clipResetPending = true;
        switch (newState) {
            case 1:
                curtainOpening = true;
                startTransition();
                stateTimer = gameTime + 700;
                resetPopups();
                newHighScore = false;
                break;
            case 2:
                displayedScore = score;
                break;
            case 3:
                lives--;
                if (!bossLevel) {
                    startFeedback();
                } else {
                    feedbackEndTime = gameTime + 10000;
                }
                // objects must hold at least 120 entries.
                for (int n = 0; n < 120; n++) {
                    if (ballPool[n].active) {
                        ballPool[n].speed = 500;
                    }
                }
                clearPiece();
                markPieceForUnload();
                chainNearEnd = false;
                break;
            case 4:
                stopAllSlots();
                runnerLane = -1;
                effectCounter = 0;
                markPieceForUnload();
                chainNearEnd = false;
                break;
            case 5:
                openPanel(false);
                clearPiece();
                stopAllSlots();
                freshStart = false;
                break;
            case 6:
                markPieceForUnload();
                clearSave();
                break;
            case 8:
            case 10:
                stopAllSlots();
                exitTimer = gameTime + 700;
                curtainOpening = false;
                startTransition();
                break;
            case 9:
                {
                    boolean offerContinue = false;
                    if (freshStart && unlockedLevel > 1 && state == 0) {
                        offerContinue = true;
                    }
                    openLevelMap(offerContinue);
                    break;
                }
            case 14:
                stateTimer = gameTime + 30000;
                openPanel(true);
                break;
            case 20:
                settings[3] = 1;
                saveOptions();
                clearSave();
                curtainOpening = false;
                startTransition();
                endingPhase = 0;
                endingPhaseStart = playTime;
                break;
            default:
                break;
        }
        // Assigned only after the switch, so each case can still read the state being left, as
        // case 9 does.
        state = newState;
    }

    private static boolean updateFrame() {
        if (lastScreenWidth != screenWidth || lastScreenHeight != screenHeight) {
            updateViewport();
            initCameraBounds();
        }
        // Run fixed 25 ms steps, capping the elapsed time at 100 ms
        timeAccumulator += frameDelta < 100 ? frameDelta : 100;
        // At most 4 steps run per frame. If tick returns false, the rest of the time stays in the
        // accumulator and that step is not counted in frameCount.
        while (timeAccumulator >= 25) {
            timeAccumulator -= 25;
            if (!tick()) {
                return false;
            }
            frameCount++;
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

    /**
     * Each tick advances gameTime by 25. Once endGameRequested is set it returns false and does nothing
     * else.
     */
    private static boolean tick() {
        gameTime += 25;
        if (endGameRequested) {
            return false;
        }
        repaintWanted = true;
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
        if (worldNumber == 1) {
            updateFlock();
        }
        switch (state) {
            case 1:
                if (gameTime > stateTimer) {
                    // The state 14 message shows only before the first start of world 1 level 1;
                    // introShown stops it repeating.
                    setState(!introShown && worldNumber == 1 && currentStage == 1 ? 14 : 2);
                    introShown = true;
                }
                break;
            case 2:
                updateChains();
                movePopups();
                // Spawning, fallingItems and enemies advance only every fourth frame.
                if ((frameCount & 3) == 0) {
                    updateChainSpawns();
                    updateFinished();
                    advancePulse(chainNearEnd);
                }
                updatePiece();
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
                if (hardMode && (frameCount & 0x3ff) == 1023) {
                    maxSpeed = maxSpeed * 144 >> 7;
                    speedAtMark1 = speedAtMark1 * 144 >> 7;
                    speedAtMark2 = speedAtMark2 * 144 >> 7;
                    speedAtEnd = speedAtEnd * 144 >> 7;
                }
                break;
            case 3:
                {
                    // This is read before the updates so the bonus starts only on the tick the
                    // target becomes reached.
                    boolean chainsWereEmpty = allChainsEmpty();
                    updateChains();
                    updateFlight();
                    updateFinished();
                    updatePiece();
                    updatePlayer();
                    updateItems();
                    advancePulse(true);
                    if (!chainsWereEmpty && allChainsEmpty()) {
                        // The bonus lasts 1200 time units, 48 ticks.
                        feedbackEndTime = gameTime + 500 + 700;
                        hideFeedback();
                        break;
                    }
                    if (isFeedbackExpired()) {
                        // A negative lives count means no lives remain.
                        if (lives < 0) {
                            setState(5);
                            break;
                        }
                        curtainOpening = false;
                        startTransition();
                        setState(12);
                    }
                    break;
                }
            case 4:
                {
                    updateChains();
                    movePopups();
                    updateFinished();
                    updatePlayer();
                    updatePiece();
                    updateItems();
                    if (displayedScore < score - 101) {
                        displayedScore += 101;
                    } else if (displayedScore < score - 11) {
                        displayedScore += 11;
                    } else if (displayedScore < score) {
                        displayedScore++;
                    }
                    int runnerHead;
                    // The assignment inside the condition relies on short-circuit order.
                    // chainHeads is read only for a non-negative lane, and enemies only for a
                    // non-negative head.
                    if (runnerLane >= 0 && (runnerHead = chainHeads[runnerLane]) >= 0 && ballPool[runnerHead].distance < finishDistance && ballPool[runnerHead].active) {
                        // Points scale with the depth left before pathLength, at 50 per 33760
                        // units. Example: 67520 remaining gives 100.
                        int points = 50 * (pathLength - finishDistance) / 33760;
                        spawnPopup(ballPool[runnerHead].x, ballPool[runnerHead].y, points, 1400);
                        score += points;
                        levelScore += points;
                        ballPool[runnerHead].active = false;
                        removeHead(runnerLane);
                        // Clearing the head makes the award happen once per lane.
                        chainHeads[runnerLane] = -1;
                        scheduleState(5, 3500);
                        updateHud();
                        playSound(29, 150, 1);
                    }
                    break;
                }
            case 5:
                if (isPanelGone()) {
                    if (lives < 0) {
                        setState(6);
                    } else {
                        // Finishing world 3 level 10 leads to the ending (20) instead of state 10.
                        setState(currentStage == 10 && worldNumber == 3 ? 20 : 10);
                    }
                }
                updateFinished();
                updatePiece();
                updateItems();
                movePopups();
                break;
            case 6:
                setState(8);
                break;
            case 8:
                if (gameTime > exitTimer) {
                    endGameRequested = true;
                    if (hardMode) {
                        // survivalRecords has ten slots per world, so world 2 level 3 is slot 12.
                        survivalRecords[(worldNumber - 1) * 10 + (currentStage - 1)] = score;
                        saveSurvival();
                    } else {
                        submitScore(score);
                    }
                    showGameOver();
                }
                break;
            case 9:
                if (!updateLevelMap()) {
                    startSelectedLevel();
                }
                break;
            case 10:
                if (gameTime > exitTimer) {
                    if (!hardMode) {
                        if (lives < 0) {
                            setState(8);
                        } else {
                            // Levels run 1–10 and then roll over into the next world.
                            currentStage++;
                            if (currentStage > 10) {
                                currentStage = 1;
                                worldNumber++;
                            }
                            saveGame(worldNumber, currentStage);
                        }
                    } else {
                        if (score > highScore) {
                            survivalRecords[(worldNumber - 1) * 10 + (currentStage - 1)] = score;
                        }
                        saveSurvival();
                    }
                    setState(9);
                }
                break;
            case 12:
                // Transitions are timed by currentTime, not gameTime.
                if (transitionEnd < currentTime) {
                    resetLevel();
                    setState(1);
                }
                break;
            case 14:
                if (isPanelGone()) {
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

    private static void showGameOver() {
        showLoadingBox();
    }

    // The HUD score stops rolling and shows the final figure of the level.
    private static void updateHud() {
        displayedScore = score;
    }

    /**
     * Bonus items: one queued command a tick, then each item follows its arc (arcWidth wide,
     * arcHeight high) and falls; the shooter catches it, or it leaves below the field.
     */
    private static void updateItems() {
        processQueue();
        for (int i = 0; i < 24; i++) {
            Bullet item = fallingItems[i];
            if (!item.active) {
                continue;
            }
            item.age++;
            if (abs(item.x - item.startX) < abs(item.arcWidth)) {
                item.x += item.arcWidth >> 4;
                item.y = arcHeightAt(item.startX, item.startY, item.arcWidth, item.arcHeight, item.x);
            } else {
                item.y += 16384;
            }
            if (item.y > 720896) {
                item.active = false;
            } else if (item.y > playerY - 3 * 1985 && abs(item.x - playerX) < 18 * 1985) {
                item.active = false;
                itemsCollected++;
                int type = item.type;
                if (type >= 15) {
                    // Every 20th coin is an extra life, as the status bar counts coins modulo 20.
                    if (type == 15 && ++coinsCaught % 20 == 0) {
                        lives++;
                    }
                    score += bonusScores[type];
                    levelScore += bonusScores[type];
                    spawnPopup(item.x, item.y, bonusScores[type], 1400);
                } else {
                    // Colours 0..6 become the recolouring balls 13..19; the other kinds are
                    // special balls themselves. The ball waits in the next slot.
                    setNextPieceKind(type <= 6 ? 13 + type : type);
                }
            }
        }
    }

    /**
     * The shooter: moves while left or right is held, reloads in play, and starts the runner of
     * the level end once in state 4.
     */
    private static void updatePlayer() {
        if (isKeyHeld(131076)) {
            playerX -= 7940;
        }
        if (isKeyHeld(131078)) {
            playerX += 7940;
        }
        if (playerX < minPlayerX) {
            playerX = minPlayerX;
        }
        if (playerX > maxPlayerX) {
            playerX = maxPlayerX;
        }
        centerCamera();
        if (state == 2 && !pieceLoaded && !pieceInFlight && gameTime > reloadTime) {
            if (nextPiece.type == -1) {
                setNextPieceKind(pickPieceKind(false));
            }
            setPieceKind(nextPiece.type);
            setNextPieceKind(pickPieceKind(false));
            currentPiece.y = playerY;
            pieceLoaded = true;
            playerState = 0;
            lastShotTime = gameTime;
        }
        if (state == 4 && runnerLane < 0) {
            launchRunner();
        }
    }

    private static void updateFlight() {
        if (shouldRepeatAction()) {
            return;
        }
        if (pieceInFlight) {
            int startY = currentPiece.y;
            int speed;
            switch (currentPiece.type) {
                case 9:
                    speed = 1000;
                    break;
                case 12:
                    speed = 1000;
                    spawnEffect(currentPiece.x, currentPiece.y, 12, 0, 0);
                    break;
                default:
                    speed = 500;
                    break;
            }
            if (playerState == 1) {
                speed = 750;
                // Speed 750 still applies on the tick the boost expires.
                if (gameTime >= boostEndTime) {
                    playerState = 0;
                }
            } else if (currentPiece.type == 4) {
                speed = 750;
            }
            // The speed is multiplied by 25 per tick, and y decreases; for example, 500 lowers y
            // by 12500. checkShotHit gets the pre-move y. The flight ends on a collision or
            // when y drops below 0.
            currentPiece.y -= 25 * speed;
            if (checkShotHit(startY) == 0) {
                if (currentPiece.y < 0) {
                    clearPiece();
                }
                return;
            }
            clearPiece();
        }
    }

    private static void drawWorldThreeOverlay() {
        if (worldNumber == 3 && !bossLevel) {
            // Positions are 16.16 fixed point. Multiplying by 33 and shifting by 16 converts them
            // to pixels at 33 px per unit.
            int spriteX = (524288 - cameraX) * 33 >> 16;
            int spriteY = (196608 - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16;
            drawSpriteFrame(654, spriteX, spriteY + 16, 20, 0);
            // This sprite uses a 300/256 parallax, so it moves faster than the camera.
            drawSpriteFrame(653, (524288 - (((cameraX - parallaxBase) * 300 >> 8) + parallaxBase)) * 33 >> 16, spriteY, 20, 0);
        }
    }

    private static void drawBossForeground() {
        int offset;
        // The offset lifts the image on screens shorter than 264 px. For example, a 208 px screen
        // gives 56, and taller screens give 0.
        if ((offset = 264 - screenHeight) < 0) {
            offset = 0;
        }
        drawSpriteFrame(340, (-cameraX * 33 >> 16) + 230, viewY - 1 - offset, 20, 0);
    }

    private static void drawScene() {
        // Margins around the view are tiled with sprite 91 in 33 px steps. The right strip is
        // viewX wide, the same as the left one.
        if (state != 9 && (viewX > 0 || viewY > 0)) {
            // fill the borders around the play view
            for (int y = 0; y < screenHeight; y += 33) {
                for (int x = 0; x < screenWidth; x += 33) {
                    setClipRect(0, 0, viewX, screenHeight);
                    drawSpriteFrame(91, x, y, 20, 0);
                    setClipRect(viewX + viewWidth, 0, viewX, screenHeight);
                    drawSpriteFrame(91, x, y, 20, 0);
                    setClipRect(viewX, 0, viewWidth, viewY);
                    drawSpriteFrame(91, x, y, 20, 0);
                }
            }
        }
        // The scene is drawn inside the view rectangle only.
        setClipRect(viewX, viewY, viewWidth, viewHeight);
        switch (state) {
            case 0:
                break;
            case 1:
            case 8:
            case 10:
            case 14:
                drawBackground();
                if (!bossLevel) {
                    drawTileLayer(-cameraX * 33 >> 16, 0);
                    drawTileLayer(-cameraX * 33 >> 16, 1);
                } else {
                    drawBossForeground();
                }
                drawEndHole();
                drawWorldThreeOverlay();
                drawStatusBar();
                break;
            case 9:
                setClipRect(0, 0, screenWidth, screenHeight);
                drawLevelMap();
                break;
            case 20:
                drawEnding();
                break;
            default:
                sortBallsByDepth();
                drawBackground();
                if (bossLevel) {
                    // In state 4, back entities and shadows are left out.
                    if (state != 4) {
                        drawBallReflections();
                        drawBallShadows();
                    }
                    drawBalls(false);
                    drawBossForeground();
                } else {
                    int layerX = -cameraX * 33 >> 16;
                    drawTileLayer(layerX, 0);
                    if (!parallaxStage && state != 4) {
                        drawBallShadows();
                    }
                    drawBalls(false);
                    drawTileLayer(layerX, 1);
                    drawBalls(true);
                }
                drawPopups();
                drawItems();
                drawEndHole();
                drawShotShadow();
                drawParticles();
                drawWorldThreeOverlay();
                drawCurrentBall();
                if (settings[6] == 1 && pieceLoaded) {
                    drawAimGuide((playerX - cameraX) * 33 >> 16);
                }
                if ((spawnPointerBlink & 1) != 0) {
                    // pointer towards the target, clamped to the screen edges
                    int pointerX = (((startTileX << 16) + 32767 - cameraX) * 33 >> 16) - 12;
                    int pointerY;
                    // The pointer is kept between the top and 52 px above the bottom, which clears
                    // the 16 px status bar.
                    if ((pointerY = (((startTileY << 16) + 32767 - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16) - 18) < 0) {
                        pointerY = 0;
                    } else if (pointerY > screenHeight - 16 - 36) {
                        pointerY = screenHeight - 16 - 36;
                    }
                    // Near either edge, edge arrow 88 replaces the in-view pointer 87.
                    if (pointerX < 9) {
                        drawSpriteFrame(88, 0, pointerY, 20, 0);
                    } else if (pointerX > screenWidth - 33) {
                        drawSpriteFrame(88, screenWidth, pointerY, 24, 4);
                    } else {
                        drawSpriteFrame(87, pointerX, pointerY, 20, 0);
                    }
                }
                drawPlayer();
                drawStatusBar();
                drawScore();
                if (gameTime < bannerEndTime) {
                    int halfTextWidth = getTextWidth(512, labels[103]) >> 1;
                    // frame advances every two frames through 0–5. The right-hand sprite runs the
                    // same cycle reversed as 5 - frame.
                    int frame = (frameCount >> 1) % 6;
                    drawSpriteFrame(116 + frame, (screenWidth >> 1) - 33 - halfTextWidth, (screenHeight >> 1) / 2, 20, 0);
                    drawSpriteFrame(116 + (5 - frame), (screenWidth >> 1) + 11 + halfTextWidth, (screenHeight >> 1) / 2, 20, 0);
                    graphics.setColor(16703560);
                    outlineColor = 0;
                    drawStyledText(512, labels[103], screenWidth >> 1, (screenHeight >> 1) / 2, Graphics.TOP | Graphics.HCENTER);
                }
                if (!panelOpen) {
                    drawFeedbackBanner();
                }
                break;
        }
        drawPanel();
        // The clip is reset so the soft-key bar and the transition can cover the status bar.
        setClipRect(0, 0, screenWidth, screenHeight);
        if (state == 14 || state == 5) {
            graphics.setColor(0);
            // This covers the bottom 17 px: the 16 px bar plus the line above it.
            graphics.fillRect(0, screenHeight - 16 - 1, screenWidth, screenHeight - (screenHeight - 16) + 1);
            drawSoftKeys(49, 50);
            // Page arrows appear only in state 14; state 5 gets the soft keys alone.
            if (state != 5) {
                drawScrollArrows(panelTopLine > 0, panelTopLine < topLineCount - 1);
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
        if (currentTime > transitionEnd) {
            transitionEnd = currentTime + 700;
            return;
        }
        // reverse a transition that is still running
        transitionEnd = currentTime + 700 - (transitionEnd - currentTime);
    }

    private static void drawTransition() {
        int step;
        // Remaining time maps to a step of 0–55, clamped. Example: 350 ms left gives 27. Unless
        // curtainOpening is set, it is flipped to 28, so the halves move inward as time
        // passes.
        if ((step = (transitionEnd - currentTime) * 55 / 700) >= 55) {
            step = 55;
        } else if (step < 0) {
            step = 0;
        }
        if (!curtainOpening) {
            step = 55 - step;
        }
        // At step 0 nothing is drawn and clipResetPending keeps its value. At step 55 it becomes
        // false.
        if (step > 0) {
            int offset = (screenWidth >> 1) - step * (screenWidth >> 1) / 55;
            // Enough columns are drawn to span half the width, in pairs mirrored about the centre.
            for (int column = 0; column < ((screenWidth >> 1) + 55 - 1) / 55; column++) {
                for (int y = 0; y < screenHeight; y += 113) {
                    drawSpriteFrame(10, (screenWidth >> 1) + offset, y, 20, 0);
                    drawSpriteFrame(10, (screenWidth >> 1) - offset, y, 24, 4);
                }
                offset += step;
            }
            clipResetPending = step != 55;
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
            drawSpriteFrame(digit, x, numberY, 24, 0);
            x -= 10;
        } while (value > 0);
        if (marked) {
            drawSpriteFrame(133, x - 3, y, 24, 0);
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
        drawSpriteFrame(value % 10, digitX, digitY, 20, 0);
        digitX += 10;
    }

    private static void drawScore() {
        if (state == 2 || state == 4) {
            // The marker appears once the rolling score passes the stored best.
            drawNumberRight(screenWidth - 2, 1, displayedScore, displayedScore > highScore);
        }
    }

    private static void drawStatusBar() {
        // The status bar occupies the bottom 16 px, outside the view clip, so the clip is widened
        // first.
        setClipRect(0, 0, screenWidth, screenHeight);
        for (int x = 0; x < screenWidth; x += 248) {
            drawSpriteFrame(136, x, screenHeight - 16 - 1 + 0, 20, 0);
        }
        for (int x = 0; x < screenWidth; x += 16) {
            drawSpriteFrame(135, x, screenHeight - 16 + 0, 20, 0);
        }
        int x = screenWidth >> 5;
        int centerY = screenHeight - 16 + 8 + 0;
        drawSpriteFrame(134, screenWidth - (screenWidth >> 5), screenHeight - 16 + 0, 24, 0);
        if (!hardMode) {
            drawSpriteFrame(138, x, centerY, 6, 0);
            x += 30;
            int shownLives = 0;
            // lives goes below zero when the last life is lost, so it is shown as 0.
            if (lives > 0) {
                shownLives = lives;
            }
            drawNumber(shownLives, x, centerY, 6, 123, 0);
            int coinX = x + (10 + (screenWidth >> 5) + 1);
            drawSpriteFrame(137, coinX, centerY, 6, 0);
            coinX += 14;
            // Only coins modulo 20 is shown.
            drawNumber(coinsCaught % 20, coinX, centerY, 6, 123, 0);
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
            // levelQuota is divided by only while power is below it. At or above it the full-bar
            // colours are drawn instead. Example: power 5, levelQuota 10 and innerWidth 60 fill 30
            // px.
            if (progressCount < levelQuota) {
                int fillWidth = progressCount * innerWidth / levelQuota;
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

    private static void drawBossBackground() {
        int offset;
        if ((offset = 264 - screenHeight) < 0) {
            offset = 0;
        }
        drawSpriteFrame(339, -cameraX * 33 >> 16, viewY - offset, 20, 0);
    }

    private static void drawWorldTwoBackground() {
        drawSpriteFrame(420, -cameraX * 33 >> 16, screenHeight - 16, 36, 0);
        drawTileLayer(-cameraX * 33 >> 16, 2);
    }

    private static void drawWorldThreeBackground() {
        drawSpriteFrame(652, -cameraX * 33 >> 16, (16384 - (720896 - (screenHeight - 16 << 16) / 33)) * 33 >> 16, 20, 0);
        drawTileLayer(-cameraX * 33 >> 16, 2);
    }

    private static void drawWorldOneBackground() {
        int backX = -(((cameraX - parallaxBase) * 200 >> 8) + parallaxBase) * 33 >> 16;
        drawSpriteFrame(567, backX, screenHeight - 16, 36, 0);
        // A second copy 509 px further right fills the screen when the first ends before its right
        // edge.
        if (backX + 509 < screenWidth) {
            drawSpriteFrame(567, backX + 509, screenHeight - 16, 36, 0);
        }
        drawFlock();
        int layerX = -(((cameraX - parallaxBase) * 200 >> 8) + parallaxBase) * 33 >> 16;
        drawParallaxTiles();
        // layoutData entries 330 and 331 follow the two 165-byte halves and place sprite 573 in 33
        // px units.
        drawSpriteFrame(573, layerX + layoutData[331] * 33, screenHeight - 16 - 363 + layoutData[330] * 33, 20, 0);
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
                drawSpriteFrame(frame, x, y, 20, 0);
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
            drawSpriteFrame(variant + 571, edgeX, viewY, 20, 0);
            drawSpriteFrame(571, edgeX, screenHeight - 16, 36, 5);
            edgeX += 67;
            column++;
        }
        drawTileLayer(-(((cameraX - parallaxBase) * 200 >> 8) + parallaxBase) * 33 >> 16, 2);
        // Reapplies the view clip for the draws that follow.
        setClipRect(viewX, viewY, viewWidth, viewHeight);
    }

    private static void drawBackground() {
        if (bossLevel) {
            drawBossBackground();
            return;
        }
        switch (worldNumber) {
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
                drawSpriteFrame(499 + tile, x, y, 20, 0);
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
                drawSpriteFrame(imageBase + tile, x, y, 20, 0);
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
        byte[] map = layoutData;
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
                    tiles[count++] = tile;
                    tiles[count++] = (short) x;
                    tiles[count++] = (short) y;
                }
                byte corners;
                // The second 165 bytes of layoutData hold per-cell flags. The low four bits add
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
                    tiles[count++] = tile;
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

    private static void drawEndHole()
    {
        int y = layoutData[330] * 33;
        int x = layoutData[331] * 33;
        // World x converted to pixels: multiply by 33, then shift right by 16.
        x += (-cameraX * 33) >> 16;
        y += (screenHeight - 16) - 363;
        // Sprite base 191, plus 8 when bossLevel, plus 4 outside world 2. The switch adds a 0..3
        // frame offset.
        int holeSprite = 191 + (bossLevel ? 8 : worldNumber != 2 ? 4 : 0);
        switch(layoutData[332])
        {
        case 0:
            x -= 4;
            y -= 4;
            break;

        case 1:
            holeSprite++;
            x -= 4;
            y -= 4;
            break;

        case 2:
            holeSprite += 2;
            y -= 4;
            x -= 4;
            break;

        default:
            holeSprite += 3;
            y -= 4;
            x -= 4;
            break;
        }
        if(!parallaxStage && !bossLevel)
            drawSpriteFrame(217 + (1 - (worldNumber != 2 ? 0 : 1)), x, y, 20, 0);
        drawSpriteFrame(holeSprite, x, y, 20, 0);
        if(chainNearEnd)
            drawSpriteFrame((bossLevel ? 210 : 203) + warningFrame, x, y, 20, 0);
    }

    private static void updateChainSpawns()
    {
        if(gameTime > spawnStartTime)
        {
            // spawnPointerBlink counts 0..5, holding for 150 ms on even values and 700 ms on odd ones. It
            // then parks at -2, and the guard stops the cycle until a spawn resets it to 0.
            if(spawnPointerBlink >= 0)
            {
                if(gameTime > spawnPointerBlinkTime)
                {
                    spawnPointerBlink++;
                    if(spawnPointerBlink == 6)
                        spawnPointerBlink = -2;
                    spawnPointerBlinkTime = gameTime + ((spawnPointerBlink & 1) != 1 ? 150 : 700);
                }
            }
            // The slot spawned most recently, wrapping from 0 to 2.
            int lastActiveSlot = spawnChain != 0 ? spawnChain - 1 : 2;
            int previousHead = chainHeads[lastActiveSlot];
            boolean allEmpty = allChainsEmpty();
            // A new group spawns only while the level is unfinished, and either when every chain
            // is empty or when the previous slot's head is past spawnDistance and the current slot
            // is empty.
            if(progressCount < levelQuota && (allEmpty || previousHead >= 0 && ballPool[previousHead].distance > spawnDistance && chainHeads[spawnChain] < 0))
            {
                int newChain = launchChain(spawnGroupSize, maxSpeed);
                int excess = 0;
                // Group length plus one eighth. For 3 units: 101280 + 12660 = 113940.
                int groupLength = (spawnGroupSize * 33760) + ((spawnGroupSize * 33760) >> 3);
                // excess is how far the path start lies beyond its bound, less the group length.
                // Only a positive excess pulls the chain back.
                if(pathPoints[0] <= 0)
                {
                    if(allEmpty)
                        excess = cameraX - pathPoints[0];
                    else
                        excess = -pathPoints[0];
                    excess -= groupLength;
                } else
                if(pathPoints[0] >= 983040)
                {
                    if(allEmpty)
                        excess = pathPoints[0] - (cameraX + screenWidth * 1985);
                    else
                        excess = pathPoints[0] - 983040;
                    excess -= groupLength;
                } else
                if(pathPoints[1] <= 0)
                {
                    if(allEmpty)
                        excess = 720896 - (screenHeight - 16 << 16) / 33 - pathPoints[1];
                    else
                        excess = -pathPoints[1];
                    excess -= groupLength;
                }
                if(excess > 0)
                    moveChain(newChain, excess);
                spawnPointerBlink = 0;
                spawnPointerBlinkTime = gameTime + 150;
            }
        }
    }

    private static int findLastSectionStart(int chain)
    {
        return findGroupStart(chain, -1);
    }

    private static int findLeadingChain()
    {
        // Returns -1 when every chain is empty. On equal distance the lower slot is kept.
        int bestSlot = -1;
        int maxDistance = -1;
        for(int slot = 0; slot < 3; slot++)
        {
            int carId;
            if((carId = chainHeads[slot]) >= 0 && ballPool[carId].distance > maxDistance)
            {
                maxDistance = ballPool[carId].distance;
                bestSlot = slot;
            }
        }

        return bestSlot;
    }

    private static int launchChain(int ballCount, int speed)
    {
        insertBall(spawnChain, 0, 7, false, false);
        // Position 0 is always a kind-7 head. The loop stops early if insertBall returns -1, but
        // the head is still placed below.
        for(int i = 1; i < ballCount; i++)
        {
            int kind = pickNextColor();
            int ball;
            if((ball = insertBall(spawnChain, i, kind, false, false)) == -1)
                break;
            ballPool[ball].x = pathPoints[0];
            ballPool[ball].y = pathPoints[1];
            ballPool[ball].speed = speed;
            lastColor = kind;
        }

        int headId = chainHeads[spawnChain];
        ballPool[headId].x = pathPoints[0];
        ballPool[headId].y = pathPoints[1];
        ballPool[headId].speed = speed;
        int resultSlot = spawnChain;
        // Spawn slots rotate through 0, 1 and 2.
        if(++spawnChain >= 3)
            spawnChain = 0;

        playSound(23, 128, 1);
        return resultSlot;
    }

    private static void launchRunner()
    {
        runnerLane = spawnChain;
        insertBall(spawnChain, 0, 7, false, false);
        // Ten followers of kind 11 follow the head. Positions 7..10 use the next sprite id.
        for(int i = 1; i < 11; i++)
        {
            int ball = insertBall(spawnChain, i, 11, false, false);
            if(i >= 7)
                ballPool[ball].spriteId++;
        }

        int headId = chainHeads[spawnChain];
        ballPool[headId].distance = pathLength;
        // pathPoints holds x,y pairs, so point n starts at index n << 1.
        ballPool[headId].x = pathPoints[pathPointCount - 1 << 1];
        ballPool[headId].y = pathPoints[(pathPointCount - 1 << 1) + 1];
        ballPool[headId].segment = pathPointCount - 2;
        ballPool[headId].speed = -500;
        if(++spawnChain >= 3)
            spawnChain = 0;
        playSound(25, 140, 1);
    }

    private static int checkShotHit(int maxY)
    {
        if(!pieceInFlight)
            return 0;
        int minY = currentPiece.y - 16880;
        int x = currentPiece.type != 9 ? currentPiece.x : playerX;
        int maxYFound = 0;
        int maxDistance = currentPiece.type != 9 ? 29540 : 33760;
        int targetPosition = -1;
        int bestEntityId = -1;
        int bestSlot = -1;
        int slot = 0;
        int heads[] = chainHeads;
        Car pool[] = ballPool;
        while(slot < 3) 
        {
            int entityId = heads[slot];
            int position = 0;
            for(int nextId; entityId >= 0; entityId = nextId)
            {
                nextId = pool[entityId].next;
                int distance;
                if((distance = x - pool[entityId].x) < 0)
                    distance = -distance;
                // Unit 9 ignores the vertical window and clears every non-7 unit within range.
                if(maxY >= pool[entityId].y && minY <= pool[entityId].y + 33760 || currentPiece.type == 9)
                    if(distance < maxDistance && pool[entityId].state != 6 && canShotHit(entityId, x))
                        if(currentPiece.type == 9)
                        {
                            if(pool[entityId].type != 7)
                            {
                                removeBallAt(slot, position);
                                spawnEffect(pool[entityId].x, pool[entityId].y, 5, 0, 0);
                                spawnEffect(pool[entityId].x, pool[entityId].y, 10, pool[entityId].type, 0);
                                // Removing from the chain shifts the later units down, so position
                                // is stepped back to stay aligned.
                                position--;
                                if(position == 0)
                                    break;
                            }
                        } else
                        if((currentPiece.type != 12 || pool[entityId].type != 7) && pool[entityId].y > maxYFound)
                        {
                            maxYFound = pool[entityId].y;
                            targetPosition = position;
                            bestEntityId = entityId;
                            bestSlot = slot;
                        }
                position++;
            }

            slot++;
        }
        // targetPosition holds the target's chain position. It stays -1 when nothing qualified, including
        // for unit 9.
        if(targetPosition < 0)
            return 0;
        Car target = pool[bestEntityId];
        int trackIndex = target.segment;
        if(currentPiece.type == 12)
        {
            // Unit 12 removes the target unless it is the chain head, but it always counts as a
            // shot.
            if(targetPosition > 0)
            {
                removeBallAt(bestSlot, targetPosition);
                spawnEffect(target.x, target.y, 8, target.type, 0);
                score += 10;
                levelScore += 10;
            }
            playSound(13, 128, 1);
            return 1;
        }
        int dx = pathPoints[target.segment + 1 << 1] - pathPoints[target.segment << 1];
        int dy = pathPoints[(target.segment + 1 << 1) + 1] - pathPoints[(target.segment << 1) + 1];
        int ux = dx <= 0 ? dx >= 0 ? 0 : -1 : 1;
        int uy = dy <= 0 ? dy >= 0 ? 0 : -1 : 1;
        boolean forward = false;
        if(currentPiece.type == 8)
        {
            applySplash(x, target.y, -1);
            return 1;
        }
        // Units 13..19 recolor units within the splash to kinds 0..6. Unit 8 passes -1, which
        // removes them.
        if(currentPiece.type >= 13 && currentPiece.type <= 19)
        {
            applySplash(x, target.y, currentPiece.type - 13);
            return 1;
        }
        // Chain position 0 is the head, so an insert there always goes forward.
        if(targetPosition == 0)
        {
            forward = true;
        } else
        {
            // An upward segment steeper than 16 always inserts backward. If the next segment is a
            // hazard, the shot is refused without consuming the action.
            if(uy == -1 && dy < -16)
            {
                forward = false;
                if(isHiddenSegment(trackIndex + 1))
                    return 0;
            } else
            if(uy != 0 && abs(dy) >= abs(dx))
            {
                forward = uy == 1;
            } else
            if(x == target.x)
            {
                // Directly above the target, the side is chosen at random.
                forward = (randomInt() & 1) == 0;
            } else
            if(x > target.x)
                forward = ux == 1;
            else
                forward = ux != 1;
            // A blocked next segment overrides every rule above.
            if(isBlockedSegment(trackIndex + 1))
                forward = false;
        }
        int newId;
        if((newId = insertBall(bestSlot, targetPosition, currentPiece.type, forward, x < target.x)) >= 0)
        {
            int baseX = target.x;
            int baseY = target.y;
            int halfX = (x - baseX) >> 4;
            // 4452100 is 2110 squared, so this is a circle of radius 2110 in units of 1/16.
            // Callers only reach here with |x - baseX| under 33760, so halfX stays below 2110 and
            // the root's argument stays positive. For x - baseX = 16880: halfX = 1055, argument
            // 4452100 - 1113025 = 3339075.
            int offset = fixedSqrt(4452100 - halfX * halfX);
            pool[newId].x = x;
            pool[newId].y = baseY + offset;
            pool[newId].state = 1;
            pool[newId].distance = playerY - ballPool[newId].y;
            pool[newId].spinOffset = 0;
            insertStartTime = gameTime;
            insertOffsetX = x - baseX;
            insertOffsetY = offset;
            insertAfter = forward;
            insertingBall = bestEntityId;
            // Clearing pieceInFlight blocks further shots until it is set again.
            pieceInFlight = false;
        }
        playSound(15, 128, 1);
        return 1;
    }

    private static void applySplash(int splashX, int splashY, int kind)
    {
        int maxDistanceSq = 147456;
        int removed = 0;
        for(int slot = 0; slot < 3; slot++)
        {
            int position = 0;
            int nextId;
            for(int entityId = chainHeads[slot]; entityId >= 0; entityId = nextId)
            {
                nextId = ballPool[entityId].next;
                if(ballPool[entityId].type != 7 && !isBallHidden(entityId))
                {
                    int distanceX = abs(ballPool[entityId].x - splashX);
                    int distanceY = abs(ballPool[entityId].y - splashY);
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
                            // Only kinds 0..6 are recolored. The old kind's colorCounts count
                            // is decremented before the kind changes.
                            if(kind >= 0 && ballPool[entityId].type <= 6)
                            {
                                colorCounts[ballPool[entityId].type]--;
                                setKind(entityId, kind);
                            } else
                            {
                                removeBallAt(slot, position);
                                position--;
                                removed++;
                                spawnEffect(ballPool[entityId].x, ballPool[entityId].y, 8, ballPool[entityId].type, 0);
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
            spawnEffect(splashX, splashY, 7, kind, 0);
            return;
        }
        spawnPopup(splashX, splashY, 100 * removed, 600);
        score += 100 * removed;
        levelScore += 100 * removed;
        playSound(13, 128, 1);
        spawnEffect(splashX, splashY, 15, 0, 0);
    }

    private static void resolvePendingMatches()
    {
        for(int slot = 0; slot < 3; slot++)
        {
            int entityId;
            for(entityId = chainHeads[slot]; entityId >= 0; entityId = ballPool[entityId].next)
                if(ballPool[entityId].state == 3)
                {
                    // A unit in state 3 waits 300 ms after the last insertion before merging.
                    // State 7 merges at once.
                    if(gameTime - insertStartTime >= 300)
                    {
                        ballPool[entityId].state = 0;
                        checkMatch(slot, entityId, true);
                    }
                } else
                if(ballPool[entityId].state == 7)
                {
                    ballPool[entityId].state = 0;
                    checkMatch(slot, entityId, false);
                }

        }

    }

    private static void removeMatchedRun(int slot, int startPosition, int count, boolean fromShot, int matchX, int matchY)
    {
        int itemChance = 0;
        if(count > largestGroup)
            largestGroup = count;
        if(fromShot)
            shotStreak++;
        else
            comboMultiplier++;
        if(shotStreak > bestShotStreak)
            bestShotStreak = shotStreak;
        int startId = chainHeads[slot];
        // Walks startPosition links from the head, so startPosition must lie within the chain.
        for(int i = 0; i < startPosition; i++)
            startId = ballPool[startId].next;
        for(int i = 0; i < count; i++)
        {
            if(ballPool[startId].type <= 6 && !isBallHidden(startId))
                spawnEffect(ballPool[startId].x, ballPool[startId].y, 2, ballPool[startId].type, i);
            startId = ballPool[startId].next;
        }

        // Each removal shifts the next unit into startPosition, so the same position is removed
        // count times.
        for(int i = 0; i < count; i++)
            removeBallAt(slot, startPosition);

        int reward = computeMatchScore(count, fromShot);
        score += reward;
        levelScore += reward;
        spawnPopup(matchX, matchY, reward, 600);
        if(comboMultiplier > 1 && comboMultiplier % 3 == 0)
            queueCoinDrop(matchX, matchY);
        else
        if(shotStreak % 3 == 0)
            queueCoinDrop(matchX, matchY);
        if(count >= 3)
        {
            if(count >= 7)
                itemChance = 1000;
            else
            if(count == 6)
                itemChance = 750;
            else
            if(count == 5)
                itemChance = 500;
            else
            if(count == 4)
                itemChance = 250;
        }
        if(count >= 4)
            if(nextRandom() % 1000 <= itemChance)
                queueItemDrop(matchX, matchY);
        playSound(12, 128, 1);
    }

    private static int computeMatchScore(int count, boolean fromShot)
    {
        int streakBonus = 0;
        int baseReward = 100;
        int perUnitExtra = 100;
        int basePoints = baseReward * count;
        if(fromShot)
        {
            if(shotStreak > 2)
                streakBonus = perUnitExtra * (shotStreak - 2);
            basePoints += streakBonus;
        }
        // comboMultiplier and shotStreak were already incremented for this wave by removeMatchedRun.
        // Example: count 4, fromShot, shotStreak 4, comboMultiplier 2 gives (400 + 200) * 2 = 1200.
        basePoints *= comboMultiplier;
        return basePoints;
    }

    private static void startSelectedLevel()
    {
        // selectedLevel is 1-based. For example, 23 gives world 3 and stage 3, and entry 22 of the
        // per-level tables.
        worldNumber = (selectedLevel + 9) / 10;
        currentStage = 1 + ((selectedLevel - 1) % 10);
        if(hardMode)
        {
            score = 0;
            levelScore = 0;
            highScore = survivalRecords[(worldNumber - 1) * 10 + currentStage - 1];
        }
        // Stages 5 and 10 of each world are boss stages, except stage 10 of world 3.
        bossLevel = currentStage % 5 == 0 && (currentStage != 10 || worldNumber != 3);
        if(worldNumber == 1 && !bossLevel)
            parallaxStage = true;
        else
            parallaxStage = false;
        settings[3] = levelIndexTable[(worldNumber - 1) * 10 + currentStage - 1];
        saveOptions();
        resetBalls();
        freeBuffers();
        resetPieces();
        if(worldNumber != loadedWorld)
            loadWorldAssets();
        if(bossLevel && !bossSheetLoaded)
        {
            if(loadedWorld == 3)
                unloadSpriteSheet(8);
            if(loadedWorld == 2)
                unloadSpriteSheet(6);
            if(loadedWorld == 1)
                unloadSpriteSheet(7);
            loadSpriteSheet(5);
            bossSheetLoaded = true;
        } else
        if(!bossLevel && bossSheetLoaded)
        {
            unloadSpriteSheet(5);
            bossSheetLoaded = false;
            loadedWorld = -1;
            loadWorldAssets();
        }
        // A stage that fails to load goes to state 20 instead of starting the level.
        if(!loadStage())
        {
            setState(20);
            return;
        } else
        {
            buildTileList();
            lastScreenWidth = 0;
            lastScreenHeight = 0;
            resetLevel();
            return;
        }
    }

    // Centers the camera on the player. Half the screen width is converted with << 16 then /
    // 33. The clamp to cameraMaxX runs last, so it wins if the bounds cross.
    private static void centerCamera()
    {
        cameraX = playerX - ((screenWidth >> 1 << 16) / 33);
        if(cameraX < cameraMinX)
            cameraX = cameraMinX;
        if(cameraX > cameraMaxX)
            cameraX = cameraMaxX;
    }

    private static void resetLevel()
    {
        levelScore = 0;
        bestShotStreak = 0;
        largestGroup = 0;
        levelShotsFired = 0;
        itemsCollected = 0;
        comboBest = 0;
        resetPopups();
        resetBalls();
        clearParticles();
        playerX = startPlayerX;
        centerCamera();
        spawnChain = 0;
        for(int i = 0; i < 24; i++)
            fallingItems[i].active = false;

        // Kinds 0..6 start unavailable and 8..19 available. Kind 7 is cleared after the loop sets
        // it.
        int i;
        for(i = 0; i <= 6; i++)
            colorCounts[i] = 0;

        for(; i < 20; i++)
            colorCounts[i] = 1;

        colorCounts[7] = 0;
        nextPiece.type = -1;
        clearPiece();
        introMode = 0;
        introEndTime = 0;
        progressCount = 0;
        comboMultiplier = 1;
        shotStreak = 0;
        jumpCharge = 0;
        chainNearEnd = false;
        finishDistance = 0;
        chainReachedEnd = false;
        spawnPointerBlink = -2;
        chainFull = false;
        hideFeedback();
        startFastRollIn(4000);
        spawnStartTime = gameTime + 1000;
        setState(1);

    }

    // The first group rolls in at top speed until the delay ends.
    private static void startFastRollIn(int ms)
    {
        introEndTime = gameTime + ms;
        introMode = 1;
        introSpeed = maxSpeed;
    }

    private static void advancePulse(boolean nearEnd)
    {
        if(!nearEnd)
            return;
        if(gameTime <= pulseTime)
            return;
        // Cycles warningFrame through 0..6, at most one step per 100 ms, and only for nearEnd
        // waves.
        pulseTime = gameTime + 100;
        warningFrame++;
        if(warningFrame == 7)
            warningFrame = 0;
    }

    // Height on a parabola through (x0, y0) and (x0 + width, y0) that rises by height at its middle.
    private static int arcHeightAt(int x0, int y0, int width, int height, int x1)
    {
        // The shift applies after the subtraction: (2 * (x1 - x0) - width) >> 12.
        int dx = 2 * (x1 - x0) - width >> 12;
        int widthSquared;
        if((widthSquared = (width >> 12) * (width >> 12)) == 0)
            widthSquared = 1;
        // width is at least 4096 in practice, but widthSquared is forced to 1 so a shorter span cannot divide by
        // zero. At x1 = x0 the result is y0, and at x1 = x0 + width/2 it is y0 - height.
        return y0 - height + dx * dx * height / widthSquared;
    }

    private static void drawEnding()
    {
        // 0 is normal play. Any other value is a phase of the scripted sequence driven by
        // updateEnding.
        if(endingPhase == 0)
        {
            drawBackground();
            drawTileLayer((-cameraX * 33) >> 16, 0);
            drawTileLayer((-cameraX * 33) >> 16, 1);
            drawEndHole();
            drawWorldThreeOverlay();
            drawStatusBar();
            return;
        }
        drawBackground(false, false, false);
        graphics.setColor(0xffffff);
        outlineColor = 0;
        if(endingPhase == 2 || (endingPhase >= 5 && endingPhase <= 7) || endingPhase >= 10)
            drawLines(512, 33, 33, 0);
        if(endingPhase == 2)
            drawSoftKeys(49, -1);
        if(endingPhase >= 13)
            drawSoftKeys(7, -1);
        if(endingPhase > 2 && endingPhase <= 10)
        {
            drawItems();
            drawParticles();
            drawPlayer();
            drawPopups();
        }
        if(endingPhase == 8)
        {
            int secondsLeft = lives + 1;
            // Seconds left in phase 8. Example: lives 0 and 3500 ms elapsed show 10 - 3 = 7.
            secondsLeft = secondsLeft * 10 - (playTime - endingPhaseStart) / 1000;
            drawNumberAt((screenWidth >> 1) - (measureNumber(secondsLeft, 0, -1) >> 1), 2, secondsLeft);
        }
    }

    private static void handleEndingKey(int keyCode)
    {
        boolean fire = matchesKeyCode(keyCode, 262152);
        if(endingPhase == 2 && fire)
        {
            endingPhase++;
            endingPhaseStart = playTime;
            return;
        }
        // From phase 13, fire restarts and submits the score.
        if(endingPhase >= 13 && fire)
        {
            requestGameEnd();
            submitScore(score);
            return;
        }
        if(matchesKeyCode(keyCode, 43))
            openPauseMenu();
    }

    private static void updateEnding()
    {
        // Phases 0 and 1 each wait 400 ms after transitionEnd. Phase 2 waits for the fire key in
        // handleEndingKey.
        if(endingPhase < 2)
        {
            if(currentTime > transitionEnd + 400)
            {
                endingPhase++;
                endingPhaseStart = playTime;
                if(endingPhase == 1)
                {
                    curtainOpening = true;
                    startTransition();
                    cameraMinX = 0;
                    cameraMaxX = 0;
                    cameraX = 0;
                    minPlayerX = 0;
                    // 1985 is close to 65536 / 33, so this is the screen width in world units. The
                    // player starts centered.
                    maxPlayerX = cameraX + screenWidth * 1985;
                    playerX = maxPlayerX >> 1;
                    levelScore = 0;
                    breakLines(-1, 512, labels[105], screenWidth - 66, screenHeight - 16 - 66, true, false);
                    playSound(30, 300, 0);
                }
            }
            return;
        }
        if(endingPhase != 2)
        {
            if(endingPhase >= 3 && endingPhase <= 6)
            {
                if(playTime - endingPhaseStart > 1000)
                {
                    endingPhase++;
                    endingPhaseStart = playTime;
                    String text = null;
                    // Phases 5, 6 and 7 show labels 115..117 cumulatively. Phase 4 shows nothing
                    // new.
                    if(endingPhase >= 5)
                        text = labels[115];
                    if(endingPhase >= 6)
                        text = new StringBuffer().append(text).append(labels[116]).toString();
                    if(endingPhase >= 7)
                        text = new StringBuffer().append(text).append(labels[117]).toString();
                    if(text != null)
                        breakLines(8, 512, text, screenWidth - 66, screenHeight - 16 - 66, true, false);
                }
                return;
            }
            if(endingPhase == 7)
            {
                if(playTime - endingPhaseStart > 2000)
                {
                    endingPhase++;
                    endingPhaseStart = playTime;
                    nextItemDropTime = playTime;
                }
                return;
            }
            if(endingPhase == 8)
            {
                updateItems();
                updatePlayer();
                movePopups();
                updateParticles();
                // Catches up on every sound due since the last frame, spacing them 50..249 ms
                // apart.
                for(; playTime >= nextItemDropTime; nextItemDropTime += 50 + nextRandom() % 200)
                    dropBonusItem(0, 0);

                // Phase 8 lasts (1 + lives) * 10 s plus 1 s. Bullets still in flight are then
                // burst into particles.
                if(playTime - endingPhaseStart >= (1 + lives) * 10000 + 1000)
                {
                    for(int i = 0; i < 24; i++)
                        if(fallingItems[i].active)
                        {
                            fallingItems[i].active = false;
                            spawnEffect(fallingItems[i].x, fallingItems[i].y, 2, nextRandom() % 7, 0);
                        }
                    endingPhase++;
                    endingPhaseStart = playTime;
                }
                return;
            }
            if(endingPhase >= 9 && endingPhase <= 12)
            {
                updatePlayer();
                movePopups();
                updateParticles();
                if(playTime - endingPhaseStart > 1000)
                {
                    endingPhase++;
                    endingPhaseStart = playTime;
                    String text = null;
                    if(endingPhase >= 10)
                        text = labels[118];
                    if(endingPhase >= 11)
                        text = new StringBuffer().append(text).append(labels[119]).toString();
                    if(endingPhase >= 12)
                        text = new StringBuffer().append(text).append(labels[120]).toString();
                    if(text != null)
                        breakLines(9, 512, text, screenWidth - 66, screenHeight - 16 - 66, true, false);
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
        gameApp = app;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}
