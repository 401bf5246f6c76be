import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of the menus, painted into a Graphics that keeps what a player reads: the texts, the
 * two soft-key labels and the white scroll arrows at the bottom centre. The game thread is held
 * while the frame is painted, as hideNotify holds it.
 */
final class Screen extends Graphics {
    final List<String> texts = new ArrayList<>();
    String softLeft, softRight;
    boolean arrowUp, arrowDown;
    private int color;
    private Font font = Font.getDefaultFont();

    static Screen paint() {
        // The game thread stays held only while this one frame is painted, then is let go.
        GameScreen.screenHidden = true;
        Game.sleep(300);
        Screen screen = new Screen();
        GameScreen.paintRequested = true;
        GameScreen.instance.paint(screen);
        GameScreen.screenHidden = false;
        return screen;
    }

    public void drawString(String s, int x, int y, int anchor) {
        texts.add(s);
        int w = GameScreen.screenWidth, h = GameScreen.screenHeight;
        // Soft-key labels are recognised only when the width is at most the height, on the line
        // one bold small font height above the bottom. They sit w / 64 + 1 in from either edge;
        // for example, width 240 gives x 4 on the left and 236 on the right.
        if (w <= h && y == h - 1 - GameScreen.boldSmallFont.getHeight()) {
            if (anchor == LEFT + TOP && x == (w >> 6) + 1) {
                softLeft = s;
            } else if (anchor == RIGHT + TOP && x == w - (w >> 6) - 1) {
                softRight = s;
            }
        }
    }

    public void fillRect(int x, int y, int w, int h) {
        // drawScrollArrows: white triangles of size (font height + 1) / 2 around the bottom centre
        int size = (GameScreen.boldSmallFont.getHeight() + 1) / 2;
        int centerX = (GameScreen.screenWidth >> 1) + 1, centerY = GameScreen.screenHeight - size - 1;
        // Only one-pixel-high white rects crossing the centre column count. Rows up to size + 2
        // above the centre mark the up arrow, and rows up to size + 1 below mark the down arrow.
        // For example, font height 13 gives size 7.
        if (color == 0xffffff && h == 1 && x <= centerX && centerX <= x + w) {
            arrowUp |= y < centerY && y >= centerY - size - 2;
            arrowDown |= y > centerY && y <= centerY + size + 1;
        }
    }

    /** Whether a drawn text ends with this one (how a text wraps depends on the font). */
    boolean shows(String text) {
        return texts.stream().anyMatch(t -> t.endsWith(text));
    }

    public void setColor(int rgb) {
        color = rgb & 0xffffff;
    }

    public void setColor(int r, int g, int b) {
        setColor(r << 16 | g << 8 | b);
    }

    public int getColor() {
        return color;
    }

    public void setFont(Font f) {
        font = f;
    }

    public Font getFont() {
        return font;
    }

    /**
     * Other drawing is ignored; only texts, soft keys and arrows are kept.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    public void drawRect(int x, int y, int w, int h) {
    }

    public void drawImage(Image img, int x, int y, int anchor) {
    }

    public void setClip(int x, int y, int w, int h) {
    }

    public void clipRect(int x, int y, int w, int h) {
    }
}
