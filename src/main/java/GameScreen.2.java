import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	public static short[][] tileData;
	public static byte[] spriteData = new byte[577842];
	public static Image[] images = new Image[991];
	public static int[] hashTable = new int[991];
	public static int bufWidth;
	public static int[] blockIds;
	public static int elapsed = 0;
	public static byte[] saveBuffer;
	public static Player music;
	public static int volume = 100;
	public static Object[] cachedObjects;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Proportional bold small, medium and large faces, then a plain system small face.
	 */
	public static Font boldSmallFont = Font.getFont(64, 1, 8);
	public static Font titleFont = Font.getFont(64, 1, 0);
	public static Font boldLargeFont = Font.getFont(64, 1, 16);
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static int textColor;
	public static int selectedIndex = -1;
	public static int cachedFontStamp = -1;
	public static Graphics cachedGraphics = null;
	public static int clipX = 0;
	public static int clipY = 0;
	/**
	 * Set while screenWidth is still 0, so the clip is empty until setClipRect runs.
	 */
	public static int clipWidth = screenWidth;
	public static int clipHeight = screenHeight;
	public static int bonus;
	public static int currentTime;
	public static int busyTime;
	public static int frameDelta;
	public static boolean backspaceFlag;
	public static int delayTicks;
	public static boolean needsRedraw;
	public static int measuredTime;
	public static int previousTime;
	public static int cameraLeft;
	public static int averageFrameTime;
	public static int startTime;
	public static int[] clearCounts = new int[4];
	public static byte[] settings;
	public static byte[] indexData;
	public static short[] dataTable;
	public static int[] keyMap;
	public static boolean gameOver2;
	public static byte cameraMode;
	public static boolean frozen;
	public static int dotPhase;
	public static DataInputStream dataStream;
	public static String[] labels = new String[121];
	public static int[] keyQueue = new int[20];
	public static boolean[] flagsArray = new boolean[110];
	public static boolean[] flagsSet = new boolean[20];
	public static int keyQueueSize = 0;
	public static boolean dialogOpen;
	public static Graphics graphics;
	public static boolean hasTrail = false;
	public static boolean frameDrawn;
	public static boolean continueAvailable;
	public static boolean assetsLoaded;
	public static boolean soundOn;
	public static boolean fireHeld;
	public static boolean frameDrawn2;
	public static boolean bossActive;
	public static GameApp currentScene;
	public static Thread gameThread;
	public static GameScreen instance;
	public static int lastKeyTime;
	public static Object frameLock = new Object();
	public static boolean drawingMenu;
	public static boolean exitRequested;
	public static boolean dialogOpen2;
	public static boolean introDone;
	public static boolean confirmReady;
	public static boolean keySoftLeft;
	public static int bombCount;
	public static String messageText;
	public static int coinCount;
	public static int livesCount;
	public static int cursorX;
	public static int cursorY;
	public static int hintX;
	public static int attackPower;
	public static int cursorY2;
	public static int lastState;
	public static int dialogCursor;
	public static int columnCount;
	public static short[] entityXs = new short[140];
	public static int bulletCount;
	public static int comboCount;
	public static int fireCooldown;
	public static int cameraY;
	public static int gravityValue;
	public static int bestLap;
	public static String nameInput;
	public static boolean nameEntered;
	public static boolean inputMode;
	public static int[] columnHeads;
	public static int bgmTrack;
	public static int cloudY;
	public static int cloudSpeed;
	public static int continueCount;

	private static void drawStyledText(int flags, String s, int x, int y, int anchor) {
		applyFont(graphics, flags & 0x7F);
		int prevColor = graphics.getColor();
		graphics.setColor(textColor);
		// Bit 0x200 adds a shadow one pixel down-left and bit 0x400 a four-way outline, both in
		// textColor; the text itself is drawn in the colour that was current before.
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
		// paint sets selectedIndex to -1 so every paint sets it afresh.
		if (cachedGraphics == g && cachedFontStamp == bonus && selectedIndex == fontId) {
			return;
		}

		cachedGraphics = g;
		cachedFontStamp = bonus;
		selectedIndex = fontId;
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
		bonus = 0;
		cameraLeft = 0;
		frameDelta = 0;
		busyTime = 0;
		needsRedraw = false;
		currentTime = (int) System.currentTimeMillis() - startTime;
		for (int i = 0; i < 4; i++) {
			clearCounts[i] = 0;
		}

		backspaceFlag = true;
		delayTicks = 0;
	}

	private static void updateTiming() {
		bonus++;
		previousTime = currentTime;
		measuredTime = (int) System.currentTimeMillis() - startTime;
		int drift = measuredTime - previousTime;

		for (int i = 0; i < 3; i++) {
			clearCounts[i] = clearCounts[i + 1];
		}

		clearCounts[3] = measuredTime;
		if (cameraLeft < 4) {
			cameraLeft++;
		}

		// average frame time over the last few samples
		if (cameraLeft > 1) {
			// clearCounts keeps the last four timestamps, oldest first; with samples 0, 50, 100,
			// 150 the average is (150 - 0) / 3 = 50.
			averageFrameTime = (measuredTime - clearCounts[4 - cameraLeft]) / (cameraLeft - 1);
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

		if (assetsLoaded && !needsRedraw) {
			busyTime += frameDelta;
		}

		// Flips about every 300 ms of game time, which gives a blink phase.
		if (currentTime - delayTicks > 300) {
			backspaceFlag = !backspaceFlag;
			delayTicks = currentTime;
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

		// cameraMode takes the stored byte 1; bytes 0 and 1 are then zeroed so the next save
		// writes them as 0.
		settings[0] = 0;
		cameraMode = settings[1];
		settings[1] = 0;
	}

	private static void saveOptions() {
		writeRecord("ropt", settings);
	}

	private static void loadGameData() {
		try {
			openResource("i", 0L);
			indexData = new byte[31];
			// Resource "i" holds 31 bytes, then 1101 big-endian shorts, then 304 ints; an
			// IOException leaves the tables partly filled.
			readFully(0, 31, indexData);
			dataTable = new short[1101];
			for (int i = 0; i < 1101; i++) {
				dataTable[i] = dataStream.readShort();
			}

			keyMap = new int[304];
			for (int i = 0; i < 304; i++) {
				keyMap[i] = dataStream.readInt();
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
		bossActive = true;
	}

	private static void drawFrame() {
		if (bossActive) {
			setClipRect(0, 0, screenWidth, screenHeight);
		}

		if (soundOn) {
			if (frozen) {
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
				// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
				drawStyledText(0, text, 
						(screenWidth >> 1) - (getTextWidth(0, new StringBuffer().append(labels[18]).append("...").toString()) >> 1), 
						screenHeight >> 1, 36);
				frozen = false;
				return;
			}

			drawMenu();
			return;
		}

		if (inputMode) {
			drawNameEntry();
			return;
		}

		if (!assetsLoaded) {
			paintScreen();
			return;
		}

		drawScene();
	}

	private static void tickAndRedraw(int a, int b) {
		if (!gameOver2) {
			return;
		}

		updateTiming();
		tickTimers();
		bossActive = true;
	}

	private static void requestLoading() {
		frozen = true;
		pauseForRepaint();
	}

	public final void hideNotify() {
		if (dialogOpen2 && !introDone) {
			instance.keyPressed(dataTable[18] - 50);
		}

		bossActive = true;
		releaseAll();
		if (assetsLoaded) {
			exitLevel();
		}

		fireHeld = true;
	}

	public final void showNotify() {
		resetKeys();
		bossActive = true;
		frameDrawn2 = true;
		if (dialogOpen2 && !introDone) {
			instance.keyPressed(dataTable[18] - 50);
		}

		fireHeld = false;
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
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(data, 0, data.length);
			byte[] bytes = bos.toByteArray();
			// Only record id 1 is used: added to an empty store, overwritten otherwise.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(bytes, 0, bytes.length);
			} else {
				rs.setRecord(1, bytes, 0, bytes.length);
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
			// Once gameOver2 is set, every resource open also advances timing.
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
	
		byte[] bytes = readChunk(resId, offset, len, (byte[]) null);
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
			// Block idx starts at byte offset keyMap[idx] in resource "l".
			openResource("l", keyMap[idx]);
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
	
		String result =
				new StringBuffer().append(s.substring(0, pos)).append(value).append(s.substring(pos + 2, s.length()))
						.toString();	
		return result;
	}

	private static void resetKeys() {
		keyQueueSize = 0;
		for (int i = 0; i < 110; i++) {
			flagsArray[i] = false;
		}

	}

	public final void keyPressed(int code) {
		lastKeyTime = (int) System.currentTimeMillis();
		// Wakes the idle wait in run at once.
		synchronized (frameLock) {
			frameLock.notifyAll();
		}

		// Only raw codes -50 to 59 are kept, stored as 0 to 109 so they index flagsArray.
		boolean invalid = (code + 50 >= 110) | (code < -50);
		if (invalid) {
			return;
		}

		dialogOpen = true;
		// Once 19 events are queued the queue and all held flags are dropped, so a burst loses its
		// earlier events.
		if (keyQueueSize >= 19) {
			resetKeys();
		}

		keyQueue[keyQueueSize] = code + 50;
		flagsSet[keyQueueSize] = true;
		keyQueueSize++;
	}

	public final void keyReleased(int code) {
		boolean invalid = (code + 50 >= 110) | (code < -50);
		if (invalid) {
			return;
		}

		dialogOpen = true;
		if (keyQueueSize >= 19) {
			resetKeys();
		}

		keyQueue[keyQueueSize] = code + 50;
		flagsSet[keyQueueSize] = false;
		keyQueueSize++;
	}

	private static void processKeys() {
		for (int i = 0; i < keyQueueSize; i++) {
			int k = keyQueue[i];
			if (flagsSet[i]) {
				flagsArray[k] = true;
				if (inputMode) {
					handleKey2(k);
				} else if (!assetsLoaded) {
					handleInput(k);
				} else {
					handleKeyPress(k);
				}
			} else if (flagsArray[k]) {
				flagsArray[k] = false;
				if (!inputMode && assetsLoaded) {
					handleKeyRelease(k);
				}
			}
		}
		keyQueueSize = 0;
	}

	// codes of 65536 and above hold a count in the high half and a table offset in the low half
	private static boolean isKeyHeld(int code) {
		if (code < 65536) {
			return flagsArray[code];
		}

		for (int i = 0; i < code >> 16; i++) {
			if (flagsArray[dataTable[(code & (char) -1) + i]]) {
				return true;
			}
		}

		return false;
	}

	private static boolean matchesKeyCode(int code, int keyDef) {
		if (keyDef < 65536) {
			boolean same = false;
			if (code == keyDef) {
				same = true;
			}

			return same;
		}

		for (int i = 0; i < keyDef >> 16; i++) {
			if (dataTable[(keyDef & (char) -1) + i] == code) {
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
		hasTrail = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		selectedIndex = -1;
		// Only paints asked for through requestRepaint draw; others leave the screen as it was.
		if (!hasTrail) {
			return;
		}

		hasTrail = false;
		graphics = g;
		drawFrame();
		frameDrawn = true;
	}

	private static void pauseForRepaint() {
		// If a frame is still pending, no new one is requested.
		if (!frameDrawn) {
			return;
		}

		frameDrawn2 = false;
		soundOn = true;
		instance.requestRepaint();
		// Busy-yields until paint has run; soundOn sends drawFrame to the loading or menu branch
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
		soundOn = false;
		bossActive = true;
	}

	private static void initGame2() {
		if (gameOver2) {
			return;
		}
	
		initTiming();
		loadOptions();
		initLevel(0);
		initState();
		initGame();
		loadStrings(0);
		// Set before loadSprites, so resource reads after this point advance timing.
		gameOver2 = true;
		loadSprites(0);
	}

	public final void run() { 
		screenWidth = getWidth();
		screenHeight = getHeight();
		gameOver2 = false;
		columnCount = -1;
		frameDrawn = true;
		loadGameData();
		initGame2();
		continueAvailable = false;
		assetsLoaded = false;
		soundOn = false;
		frameDrawn2 = false;
		bossActive = true;
		inputMode = false;
		frozen = false;
		fireHeld = false;
		drawScreen();
		resetKeys();
		while (gameThread != null) {
			drawingMenu = false;
			// hideNotify sets fireHeld, so the loop sleeps while the screen is hidden.
			while (fireHeld) {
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
				bossActive = false;
				frameDrawn2 = true;
			} else if (assetsLoaded) {
				if (!updateFrame()) {
					if (gameThread == null) {
						return;
					}
					endGame();
					resetTiming();
					continueAvailable = false;
					assetsLoaded = false;
					bossActive = true;
					frameDrawn2 = false;
					drawScreen();
					resetKeys();
				}
			} else if (!updateScene()) {
				if (gameThread == null) {
					break;
				}
				frameDrawn2 = false;
				bossActive = true;
				assetsLoaded = true;
				if (!continueAvailable) {
					clearMessage();
					resetTiming();
					continueAvailable = true;
					startGame();
				} else if (nameInput != null) {
					breakLines(fireCooldown, cameraY, nameInput, gravityValue, bestLap, false, nameEntered);
				}

				resetKeys();
			}

			if (gameThread == null) {
				break;
			}

			if (frameDrawn2) {
				instance.requestRepaint();
				// wait until the frame is painted and no key arrived meanwhile
				do {
					dialogOpen = false;
					try {
						Thread.yield();
					} catch (Exception ex) {
					}
					if (frameDrawn) {
						if (!dialogOpen) {
							break;
						}
					}
				} while (true);
				frameDrawn2 = false;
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

			boolean wantWait = !assetsLoaded & drawingMenu;
			boolean timedOut = false;
			// Outside play, with drawingMenu set and no key for 10 s, the thread waits up to 10 s
			// or until a key press notifies frameLock.
			if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
				timedOut = true;
			}
			
			if (wantWait & timedOut) {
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
	
	public static void stop2() {
		// run returns at its next check of gameThread.
		gameThread = null;
		releaseAll();
		saveOptions();
	}

	private static void updateLogic() {
		currentScene.update();
	}

	private static void exitLevel() {
		releaseAll();
		assetsLoaded = false;
		bossActive = true;
		drawScreen();
	}

	private static void initState() {
		dialogOpen2 = true;
		attackPower = -1;
		confirmReady = false;
		keySoftLeft = false;
		cursorY = -1;
		cursorY2 = -1;
		introDone = false;
	}

	private static void setQueuedMenuAction(int id) {
		attackPower = id;
	}

	private static void drawScreen() {
		if (dialogOpen2) {
			loadSprites(1);
			loadStrings(1);
			settings[0] = 0;
			showDialog(9);
			return;
		}

		// Rows that fit below a 109-pixel area: a height of 320 with 16-pixel text gives (320 - 1
		// - 16 - 109) / 18 = 10.
		lastState = (screenHeight - 1 - getFontHeight(512) - 109) / (getFontHeight(512) + 2);
		exitRequested = false;
		resetMenuLevel();
		if (continueAvailable) {
			if (cursorY2 != -1) {
				pushMenu(cursorY2);
				cursorY2 = -1;
			} else {
				pushMenu(2);
			}

			releaseAll();
			return;
		}

		loadStrings(2);
		if (!keySoftLeft) {
			enterPlaying();
			keySoftLeft = true;
		}

		pushMenu(0);
		if (attackPower != -1) {
			pushMenu(attackPower);
			attackPower = -1;
		}

	}

	private static void clearMessage() {
		clearStrings(2);
		messageText = null;
	}

	private static boolean updateScene() {
		if (dialogOpen2) {
			if (!introDone) {
				if (!confirmReady) {
					beginIntro();
					confirmReady = true;
				}
				checkSkipIntro();
			}
			frameDrawn2 = true;
			return true;
		}

		if (exitRequested) {
			return false;
		}

		// keep the highlighted entry inside the visible window
		while (hintX > livesCount) {
			hintX--;
		}

		while (hintX + lastState <= livesCount) {
			hintX++;
		}

		if (cursorX == 0 || cursorX == 5) {
			getFontHeight(512);
			if (cursorX == 5) {
				updateMenuScreen();
			}
		}

		frameDrawn2 = true;
		return true;
	}

	private static boolean showDialog(int code) {
		// Entries start at 893 with four shorts each, word 1 the type and word 3 a label index;
		// code 9 reads 930 and 932.
		short type = dataTable[893 + (code * 4 + 1)];
		// Only the first type-1 entry is shown here; the call then returns false.
		if (!introDone && type == 1) {
			introDone = true;
			bombCount = code;
			messageText = replacePlaceholder(labels[3], labels[dataTable[893 + (code * 4 + 3)]], 1);
			wrapAndDraw(512, messageText, screenWidth - 34 - 34, screenHeight - 1 - getFontHeight(512) - 109, false);
			dialogCursor = 0;
			return false;
		}

		return true;
	}
}
