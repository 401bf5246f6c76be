import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    public static short[][] tileData;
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
    public static int[] blockIds;
    public static int soundIndex = 0;
    public static int elapsed = 0;
    public static byte[] soundSlotStates;
    public static Player music;
    public static int volume = 100;
    public static Object[] sounds;
    public static boolean paused = false;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * The font arguments are MIDP constants: face 64 is proportional, style 1 is bold, and size 8
     * is small, 0 medium and 16 large.
     */
    public static Font boldSmallFont = Font.getFont(64, 1, 8);
    public static Font titleFont = Font.getFont(64, 1, 0);
    public static Font boldLargeFont = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int selectedIndex = -1;
    public static int cachedFontStamp = -1;
    public static Graphics cachedGraphics = null;
    public static int x2 = 0;
    public static int animTick = 0;
    public static int initialWidth = ((GameScreen) null).screenWidth;
    public static int initialHeight = ((GameScreen) null).screenHeight;
    public static int hitTimer;
    public static int currentTime;
    public static int frameDelta;
    public static int bonus;
    public static boolean backspaceFlag;
    public static int delayTicks;
    public static boolean needsRedraw;
    public static int layerOffset;
    public static int animFrame2;
    public static int cameraLeft;
    public static int averageFrameTime;
    public static int cameraRight;
    public static int[] enemyHealth = new int[4];
    public static byte[] settings;
    public static byte[] soundTypes;
    public static short[] indexTable;
    public static int[] resourceInfo;
    public static boolean gameOver2;
    public static byte cameraMode;
    public static boolean frozen;
    public static int dotPhase;
    public static DataInputStream dataStream;
    public static String[] labels = new String[121];
    public static int[] keyQueue = new int[20];
    public static boolean[] eventFlags = new boolean[110];
    public static boolean[] slotFlags = new boolean[20];
    public static int chapterIndex2 = 0;
    public static boolean dialogOpen;
    public static Graphics graphics;
    public static boolean hasTrail = false;
    public static boolean frameDrawn;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean continueAvailable;
    public static boolean assetsLoaded;
    public static boolean soundOn;
    public static boolean fireHeld;
    public static boolean frameDrawn2;
    public static boolean bossActive;
    public static GameApp currentScene;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int chapterIndex;
    public static Object frameLock = new Object();
    public static boolean drawingMenu;
    public static boolean exitRequested;
    public static boolean dialogOpen2;
    public static boolean introDone;
    public static boolean confirmReady;
    public static boolean keySoftLeft;
    public static int bombCount;
    public static String messageText;
    public static int[] heroStats = new int[5];
    public static int[] heroLevels = new int[5];
    public static int[] itemCounts = new int[30];
    public static int coinCount;
    public static int livesCount;
    public static int hitPoints;
    public static int attackBonus;
    public static int cursorX;
    public static int cursorY;
    public static int hintX;
    public static int attackPower;
    public static int nextState;
    public static int lastState;
    public static int dialogCursor;
    public static int columnCount;
    public static int[] glyphOffsets;
    public static String[] highScoreNames;
    public static String titleText;
    public static short[] lineRuns = new short[840];
    public static short[] entityXs = new short[140];
    public static short[] entityYs = new short[80];
    public static int lineCount;
    public static int comboCount;
    public static int rowCount;
    public static int maxWidth;
    public static int bonusScore;
    public static int bonusTimer;
    public static int bonusCount;
    public static int bonusTimer2;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int scrollSpeed;
    public static int scrollOffset;
    public static String nameInput;
    public static boolean nameEntered;
    public static int carSpeed;
    public static int carDistance;
    public static boolean optionChanged;
    public static String playerName;
    public static int carLane;
    public static boolean inputMode;
    public static int endTime;
    public static int bestScore;
    public static int animPhase;
    public static int animStep;
    public static byte[] bitmapA;
    public static byte[] bitmapB;
    public static boolean facingLeft;
    public static boolean facingRight;
    public static int comboTimer;
    public static int autoTimer;
    public static int animSpeed;
    public static int bonusDistance;
    public static boolean introShown;
    public static boolean fallingFlag;
    public static int introDelay;
    public static String dialogText;
    public static boolean bossDefeated;
    public static int bonusPoints2;
    public static Random randomSource;
    public static short[] auxTable;
    public static Sprite[] enemies;
    public static int enemyLimit;
    public static int comboTimer2;
    public static int[] spawnTable;
    public static int cameraY2;
    public static int bonusTimer3;
    public static Actor[] actors;
    public static int[] actorOrder;
    public static int actionTimer;
    public static int itemTimer;
    public static int hudTimer;
    public static boolean isChasing;
    public static int comboTimer3;
    public static int bonusTimer4;
    public static int coinCount2;
    public static int[] laneOffsets;
    public static int[] laneSpeeds;
    public static int bonusTimer5;
    public static int[] trackXs;
    public static int[] trackYs;
    public static int actionTime;
    public static byte[] mapData;
    public static int bestChainValue;
    public static int cameraMin;
    public static int bonusReadyTick;
    public static int gameState;
    public static int hazardEndTime;
    public static int dialogLine;
    public static int dialogChar;
    public static int boostTime;
    public static boolean boostActive;
    public static int boostLevel;
    public static short[] pathTable;
    public static int bulletCount;
    public static int effectCount;
    public static int effectIndex;
    public static Effect[] effects;
    public static String statusText;
    public static int cameraX2;
    public static int cameraY3;
    public static int dropTimer;
    public static int[] dropXs;
    public static int dropX;
    public static int accelX;
    public static boolean shaking;
    public static int accelY;
    public static int particleCount;
    public static int cameraXPos;
    public static int cameraYPos;
    public static int skyHeight;
    public static int backdropMode;
    public static int nextBossScore;
    public static int[] scoreTable;
    public static int[] rankTable;
    public static byte[] levelFlags;
    public static byte[] unlockFlags;
    public static int bonusC;
    public static int heroSleepCount;
    public static int currentTick;
    public static int bonusLevel;
    public static short[] waveTable;
    public static int bonusCount4;
    public static int aiState;
    public static int playerTowerIndex;
    public static int viewBase;
    public static int lastSavedScore;
    public static int lastSavedStage;
    public static int lastSavedLives;
    public static int jumpCharge;
    public static int listTop;
    public static int nextStatusTime;
    public static Actor player;
    public static Actor target;
    public static boolean autoDrive;
    public static boolean cursorLock;
    public static int skipFlags;
    public static int blinkFlags;
    public static boolean hudShown;
    public static int hudBarX;
    public static int frameParity;
    public static int menuTop;
    public static int menuSelection;
    public static int menuScroll;
    public static boolean cleared;
    public static boolean isBlinking;
    public static boolean hardMode;
    public static boolean listDirty;
    public static String hintText;
    public static short[] pathXs;
    public static short[] pathYs;
    public static int spawnX;
    public static int spawnY;
    public static int spawnTimer;
    public static int spawnCount;
    public static int waveIndex;
    public static int waveTimer;
    public static int waveCount;
    public static boolean stalled;
    public static int respawnTimer;
    public static int invincibleTimer;
    public static boolean respawning;
    public static int dropY;
    public static int dropSpeed;
    public static int dropCount;
    public static int dropType;
    public static boolean dropLanded;
    public static int landTimer;
    public static int landCount;
    public static boolean pickupActive;
    public static Sprite[] pickups;
    public static boolean pickupReady;
    public static int pickupTimer;
    public static int pickupCount;
    public static int shotX;
    public static int shotY;
    public static int shotSpeed;
    public static int shotTimer;
    public static int comboLevel;
    public static int comboBest;
    public static int chainCount;
    public static int chainTimer;
    public static int scoreMultiplier;
    public static int stageNumber;
    public static int stageTimer;
    public static int stageGoal;
    public static int distance;
    public static int speed;
    public static int maxSpeed;
    public static int fuel;
    public static int fuelMax;
    public static int lapCount;
    public static int lapTime;
    public static int bestLapTime;
    public static int raceTime;
    public static int position;
    public static int opponentCount;
    public static int opponentSpeed;
    public static int trackLength;
    public static int trackPosition;
    public static int roadCurve;
    public static boolean braking;
    public static int steerX;
    public static int steerSpeed;
    public static int skidTimer;
    public static int crashTimer;
    public static int crashCount;
    public static int boostCount;
    public static int nitroTimer;
    public static int nitroLevel;
    public static int[] opponentPositions;
    public static int weatherType;
    public static int weatherTimer;
    public static int flashTimer;
    public static int flashColor;
    public static int shakeAmount;
    public static byte[] saveData;
    public static int menuIndex;
    public static int menuItemCount;
    public static int menuOffset;
    public static int optionIndex;
    public static int optionCount;
    public static boolean musicOn;
    public static boolean vibrationOn;
    public static int loadProgress;
    public static int loadTotal;
    public static boolean loading;
    public static boolean loadFailed;
    public static boolean resumed;
    public static int pauseTimer;
    public static int idleTimer;
    public static int demoTimer;
    public static int creditsOffset;
    public static int helpPage;
    public static int helpPageCount;
    public static boolean demoMode;
    public static boolean creditsShown;
    public static short[] sinTable;
    public static short[] cosTable;
    public static boolean dead;
    public static boolean dropReady;
    public static boolean bossMusicOn;
    public static int clickCount;
    public static boolean bonusActive2;
    public static byte[] keyBuffer;
    public static short[] keyTimers;
    public static int keyRepeatDelay;
    public static int keyRepeatRate;
    public static int keyRepeatCount;
    public static boolean introStarted;
    public static int[] shadeTable;
    public static int[] noiseTable;
    public static short noiseIndexA;
    public static short noiseIndexB;
    public static short alertSprite;
    public static int horizonLine;
    public static int horizonHeight;
    public static int lastInputX;
    public static int lastInputY;
    public static int pointerX;
    public static int pointerY;
    public static int pointerStartX;
    public static int pointerStartY;

    private static void loadTileData() {
        // Loads only once. paletteLoaded is set only after every palette is read, so a failed read
        // is retried on the next call over a tileData that may be partly filled.
        if (paletteLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int i;
            // readByte is signed, so adding 256 gives the unsigned count; a stored -1 means 255.
            if ((i = dataStream.readByte()) < 0)
                i += 256;
            tileData = new short[i][];
            for (int b1 = 0; b1 < i; b1++) {
                int j;
                if ((j = dataStream.readByte()) < 0)
                    j += 256;
                tileData[b1] = new short[j];
                // entry 0 is left unset: colour index 0 is drawn transparent
                for (int b2 = 1; b2 < j; b2++)
                    tileData[b1][b2] = dataStream.readShort();
            }
            paletteLoaded = true;
        } catch (Exception _ex) {
        }
    }

    /**
     * Copies pixelBuffer into blockIds at the same size; l writes each row right to left and v
     * fills rows from the bottom up. rowStep moves j after each row. With l alone, j ends one
     * before its row start, so adding 2 * bufWidth lands on the end of the next row. With v alone,
     * subtracting two rows lands on the start of the row above. With both, j just keeps counting
     * down from the last pixel.
     */
    private static void copyFlipped(boolean l, boolean v) {
        int byte0 = 1;
        int rowStep = 0;
        int j = 0;
        int i = 0;
        if (l) {
            byte0 = -1;
            j = bufWidth - 1;
            if (!v)
                rowStep = bufWidth * 2;
        }
        if (v) {
            j += bufWidth * (bufHeight - 1);
            if (!l)
                rowStep = -bufWidth * 2;
        }
        for (int k = 0; k < bufHeight; k++) {
            for (int l1 = 0; l1 < bufWidth; l1++) {
                blockIds[j] = pixelBuffer[i];
                j += byte0;
                i++;
            }

            j += rowStep;
        }

    }

    /**
     * Copies pixelBuffer into blockIds transposed, so the result is bufHeight pixels wide and
     * bufWidth tall. byte0 moves one row down an output column for each source pixel, and byte1
     * jumps to the start of the next column. With no flags, source row r becomes output column r,
     * read top to bottom. l alone starts in the right column, v alone starts bottom-left and walks
     * up, and both start at the last cell and walk up. For a 3x2 source with no flags, k visits 0,
     * 2 and 4, then byte1 brings it back to 1.
     */
    private static void copyRotated(boolean l, boolean v) {
        int byte0 = bufHeight;
        int byte1 = -bufWidth * bufHeight + 1;
        int k = 0;
        int i1 = 0;
        if (l && v) {
            byte0 = -bufHeight;
            byte1 = bufHeight * bufWidth - 1;
            k = bufWidth * bufHeight - 1;
        } else if (l) {
            byte1 = -bufHeight * bufWidth - 1;
            k = bufHeight - 1;
        } else if (v) {
            byte1 = bufHeight * bufWidth + 1;
            byte0 = -bufHeight;
            k = bufHeight * (bufWidth - 1);
        }
        for (int j = 0; j < bufHeight; j++) {
            for (int i = 0; i < bufWidth; i++) {
                blockIds[k] = pixelBuffer[i1++];
                k += byte0;
            }

            k += byte1;
        }

    }

    // returns true when the transform swaps width and height
    private static boolean applyTransform(int i) throws Exception {
        // Codes 1, 3, 6 and 7 rotate and 2, 4 and 5 flip. Code 0 and any other code write nothing,
        // so blockIds stays as it was.
        boolean flag = false;
        switch (i) {
            case 1: // '\001'
                copyRotated(true, false);
                flag = true;
                break;

            case 2: // '\002'
                copyFlipped(true, true);
                break;

            case 3: // '\003'
                copyRotated(false, true);
                flag = true;
                break;

            case 4: // '\004'
                copyFlipped(true, false);
                break;

            case 5: // '\005'
                copyFlipped(false, true);
                break;

            case 6: // '\006'
                copyRotated(false, false);
                flag = true;
                break;

            case 7: // '\007'
                copyRotated(true, true);
                flag = true;
                break;

            default:
                break;
        }
        return flag;
    }

    // frameTransforms[n] holds the transform of the image stored at n + 1; 15 ends the list
    private static int findFrameIndex(int id, int transform) {
        // Transform 0 returns the sheet's base image. Otherwise the scan returns one past the
        // matching entry, which is the copy with that transform. If 15 comes first, the result is
        // the last image of the group, which is the base image when there are no copies.
        int i = indexTable[51 + id];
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
        int i = indexTable[40 + id];
        loadTileData();
        // Images from indexTable[40 + id] up to indexTable[41 + id] belong to sheet id. The sheet
        // counts as loaded when its first image exists.
        if (images[i] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(id).toString(), 0L);
            // Each readSpriteFrames call consumes one base frame plus its copies and returns the
            // next free index.
            for (; i < indexTable[40 + (id + 1)]; i = readSpriteFrames(i))
                tickAndRedraw(2, i);

            closeDataStream();
        } catch (Exception _ex) {
        }
    }

    private static void unloadSpriteSheet(int id) {
        for (int i = indexTable[40 + id]; i < indexTable[40 + (id + 1)]; i++)
            images[i] = null;

    }

    private static int readSpriteFrames(int i) {
        try {
            int width = dataStream.readUnsignedShort();
            int height = dataStream.readUnsignedShort();
            int j;
            // The pixel data is width * height palette indices, or four bytes per pixel for format
            // 255; the +5 and -5 cancel. A 16x16 frame reads 256 or 1024 bytes, and readBuffer
            // must fit the largest frame.
            readFully(0, (5 + ((j = dataStream.readUnsignedByte()) != 255 ? width : width * 4) * height) - 5, readBuffer);
            boolean hasAlpha = false;

            pixelBuffer = new int[width * height];
            bufWidth = width;
            bufHeight = height;
            // Here blockIds aliases pixelBuffer. The copy routines read pixelBuffer and write
            // blockIds, so each copy gets a new array first.
            blockIds = pixelBuffer;

            // format 255 is raw ARGB, any other value selects a palette
            if (j == 255) {
                hasAlpha = true;
                for (int k1 = 0; k1 < width * height; k1++) {
                    // Each stored pixel is blue, green, red, alpha, so byte 3 becomes the alpha
                    // byte of the ARGB int.
                    pixelBuffer[k1] = ((readBuffer[k1 * 4 + 3] << 24) & 0xff000000)
                            | ((readBuffer[k1 * 4 + 2] << 16) & 0x00ff0000)
                            | ((readBuffer[k1 * 4 + 1] << 8) & 0x0000ff00) | ((readBuffer[k1 * 4]) & 0x000000ff);
                }
            } else {
                for (int l1 = 0; l1 < width * height; l1++) {
                    int i2 = readBuffer[l1] & 0xff;
                    // j picks the palette row, so tileData[j] must be longer than the largest
                    // index used.
                    short u = tileData[j][i2];
                    int i3 = 0;
                    if (i2 != 0) {
                        // Expands a 5-6-5 palette entry to opaque ARGB and leaves the low bits of
                        // each channel zero, so 0xFFFF becomes 0xFFF8FCF8. The masks also drop the
                        // sign extension of the short.
                        i3 = i3 | ((u << 3) & 0x000000f8) | ((u << 5) & 0x0000fc00) | ((u << 8) & 0x00f80000) | 0xff000000;
                    } else {
                        hasAlpha = true;
                    }
                    pixelBuffer[l1] = i3;
                }

            }

            images[i] = Image.createRGBImage(pixelBuffer, width, height, hasAlpha);

            int maxTiles;
            // The low four bits of the trailing byte give the number of transformed copies, each
            // read as one code; the high bits are ignored. Copies fill the image slots right after
            // the base. Their codes sit in frameTransforms one slot behind, and 15 ends the list.
            if ((maxTiles = (j = dataStream.readByte()) & 0xf) > 0) {

                for (int i1 = 0; i1 < maxTiles; i1++) {
                    blockIds = new int[(width * height)];
                    byte k;
                    boolean flag;
                    if (!(flag = applyTransform(k = dataStream.readByte()))) {
                        images[i + 1] = Image.createRGBImage(blockIds, width, height, hasAlpha);
                    } else {
                        // Rotating transforms swap width and height.
                        images[i + 1] = Image.createRGBImage(blockIds, height, width, hasAlpha);
                    }
                    frameTransforms[i++] = k;

                    blockIds = null;
                }

                frameTransforms[i] = 15;

            }

        } catch (Exception _ex) {
        }

        pixelBuffer = null;
        // Returns the next free image index: one past the last copy, or base + 1 when the frame
        // has none.
        return i + 1;
    }

    private static void drawSpriteFrame(int spriteId, int x, int y, int anchor, int transform) {
        int stringWidth = getSpriteWidth(spriteId);
        int i;
        int fontHeight = getSpriteHeight(spriteId);
        // These are exactly the codes for which applyTransform returns true. The anchor must apply
        // to the drawn, rotated size, so both lists must change together.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            i = stringWidth;
            stringWidth = fontHeight;
            fontHeight = i;
        }
        int alignX = x - alignX(anchor, stringWidth);
        int alignY = y - alignY(anchor, fontHeight);
        int frameIndex = findFrameIndex(spriteId, transform);
        // The anchor offset is already applied, so the image is drawn with anchor 0, which MIDP
        // treats as top-left.
        graphics.drawImage(images[frameIndex], alignX, alignY, 0);
    }

    private static String mimeTypeFor(int i) {
        String s;
        switch (i) {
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

        paused = true;
    }

    /**
     * Slot states are 0 for not requested, 1 for requested but not loaded, and 2 for loaded. Only
     * state 1 slots are loaded here.
     */
    private static void loadSoundSlots() {
        for (int b = 0; b < 2; b++) {
            if (soundSlotStates[b] == 1) {
                // indexTable[761 + b] is the slot's first sound and indexTable[759 + b] its count.
                // openResource gets resourceInfo[4 + s] for the first sound, and the rest are read
                // in sequence.
                short s = indexTable[761 + b];
                short s1 = indexTable[759 + b];
                openResource("s", resourceInfo[4 + s]);
                System.gc();

                for (int k = s; k < s + s1; k++) {
                    tickAndRedraw(3, k);
                    byte byte1 = soundTypes[k];
                    int i = resourceInfo[66 + k];
                    short s2 = indexTable[763 + k];
                    try {
                        byte abyte0[] = new byte[i];
                        // Bytes are read even for type 0, which stores null, so the stream stays
                        // lined up with the next sound.
                        readFully(0, i, abyte0);

                        try {
                            // Wav sounds become prefetched players now; other types keep their raw
                            // bytes and get a player only when played.
                            if (byte1 == 0) {
                                sounds[s2] = null;
                            } else if (byte1 == 3) {
                                sounds[s2] = Manager.createPlayer(new ByteArrayInputStream(abyte0), mimeTypeFor(byte1));
                                ((Player) sounds[s2]).prefetch();
                                try {
                                    ((VolumeControl) ((Player) sounds[s2]).getControl("VolumeControl")).setLevel(volume);
                                } catch (Exception _ex) {
                                }
                            } else {
                                sounds[s2] = abyte0;
                            }
                        } catch (Exception _ex) {
                        }
                    } catch (Exception _ex) {
                    }
                }
                // The slot is marked loaded even if a sound failed to read or build.
                soundSlotStates[b] = 2;
            }
        }
    }

    private static void prepareSoundSlot(int i) {
        // paused becomes true once initSoundSlots has run, and it marks that the slot arrays
        // exist.
        if (!paused)
            initSoundSlots();
        if (soundSlotStates[i] > 0)
            return;
        soundSlotStates[i] = 1;
        // When settings[0] is zero, sound is off and the slot stays at 1, so a later
        // loadSoundSlots call loads it.
        if (settings[0] != 0)
            loadSoundSlots();
    }

    private static void releaseSoundSlot(int i) {
        if (!paused)
            return;
        stopSoundSlot(i);
        if (soundSlotStates[i] == 2) {
            short s = indexTable[761 + i];
            short s1 = indexTable[759 + i];
            for (int j = s; j < s + s1; j++) {
                byte byte0;
                // Only these types hold data in sounds, so other types are skipped.
                if ((byte0 = soundTypes[j]) != 1 && byte0 != 4 && byte0 != 3 && byte0 != 9 && byte0 != 16 && byte0 != 15) {
                    continue;
                }
                short s2 = indexTable[763 + j];
                try {
                    if (sounds[s2] instanceof Player) {
                        ((Player) sounds[s2]).close();
                    }
                    sounds[s2] = null;
                } catch (Exception _ex) {
                }
            }

        }
        soundSlotStates[i] = 0;
    }

    /**
     * j is the sound id, i its priority and k the loop count. 0 loops forever, and 1 plays once
     * without touching the loop setting.
     */
    private static void playSound(int j, int i, int k) {
        byte byte0 = soundTypes[j];
        if (settings[0] == 0 || byte0 == 0) {
            return;
        }
        // Non-wav sounds share one player, so a request with a lower priority i than the playing
        // one is dropped until that one's end time passes. Type 3 sounds have their own players
        // and skip this check.
        if (byte0 != 3) {
            if (i < elapsed) {
                if (currentTime < soundIndex) {
                    return;
                }
            }
        }
        if (byte0 != 3) {
            // soundIndex holds the end time of the current non-wav sound: the duration
            // resourceInfo[35 + j] times the loop count. A duration of 500 with k = 2 gives
            // currentTime + 1000. k = 0 loops forever, so the maximum int never expires.
            soundIndex = k != 0 ? currentTime + resourceInfo[35 + j] * k : 0x7fffffff;
            elapsed = i;
        }
        short s = indexTable[763 + j];
        if (byte0 != 1 && byte0 != 4 && byte0 != 3 && byte0 != 9 && byte0 != 16 && byte0 != 15) {
            return;
        }
        try {
            // Prefetched players restart from the beginning on every call.
            if (sounds[s] instanceof Player) {
                if (k != 1) {
                    try {
                        ((Player) sounds[s]).setLoopCount(k != 0 ? k : -1);
                    } catch (Exception _ex) {
                    }
                }
                ((Player) sounds[s]).setMediaTime(0L);
                ((Player) sounds[s]).start();
                return;
            }
            // Only one byte-array sound plays at a time. The previous music player is closed, and
            // a new one is built from the stored bytes on each call.
            if (music != null) {
                music.close();
            }
            music = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds[s]), mimeTypeFor(byte0));
            music.realize();
            try {
                ((VolumeControl) music.getControl("VolumeControl")).setLevel(volume);
            } catch (Exception _ex) {
            }
            music.prefetch();
            if (k != 1) {
                music.setLoopCount(k != 0 ? k : -1);
            }
            music.setMediaTime(0L);
            music.start();
        } catch (Exception _ex) {
        }
    }

    private static void stopSound(int j) {
        short s = indexTable[763 + j];
        byte byte0 = soundTypes[j];
        if (settings[0] == 0) {
            return;
        }
        if (byte0 != 1 && byte0 != 4 && byte0 != 3 && byte0 != 9 && byte0 != 16 && byte0 != 15) {
            return;
        }
        try {
            if (byte0 != 3) {
                // One above the minimum int, so currentTime < soundIndex fails and the next sound
                // of any priority may play.
                soundIndex = 0x80000001;
            }
            if (sounds[s] instanceof Player) {
                ((Player) sounds[s]).stop();
            } else if (music != null) {
                music.close();
            }
        } catch (Exception _ex) {
        }
    }

    private static void stopSoundSlot(int i) {
        if (soundSlotStates[i] != 2)
            return;

        {
            short s = indexTable[761 + i];
            short s1 = indexTable[759 + i];
            for (int j = s; j < s + s1; j++) {
                stopSound(j);
            }

        }
    }

    private static void stopAllSlots() {
        if (!paused)
            return;

        {
            for (int i = 0; i < 2; i++)
                stopSoundSlot(i);
        }
    }

    private static int alignX(int anchor, int i) {
        // In MIDP, bit 1 is HCENTER and 8 is RIGHT, and centring wins if both are set. A width of
        // 20, centred, gives 10.
        if ((anchor & 1) != 0) {
            return i >> 1;
        }
        if ((anchor & 8) != 0) {
            return i;
        } else {
            return 0;
        }
    }

    private static int alignY(int anchor, int j) {
        // In MIDP, bit 2 is VCENTER and 0x20 is BOTTOM, and centring wins if both are set.
        if ((anchor & 2) != 0) {
            return j >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return j;
        } else {
            return 0;
        }
    }
}
