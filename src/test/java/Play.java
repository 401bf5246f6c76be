import java.awt.image.BufferedImage;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Helpers for the play tests: reaching play, reading chains and the painted screen. */
final class Play {

    /** From the main menu: New game, the map closes, the first message is closed: play. */
    static void toPlay() {
        Game.startToMenu();
        Game.choose(1);
        Game.waitFor("the message panel", () -> GameScreen.state == 14, 10000);
        Game.key(Game.FIRE);
        Game.waitFor("play", () -> GameScreen.state == 2 && GameScreen.pieceLoaded, 10000);
    }

    /** From the main menu, with the first levels unlocked as progress so far: the entry opens its map. */
    static void toMap(int unlocked, int entry) {
        GameScreen.settings[4] = (byte) unlocked;
        GameScreen.unlockedLevel = unlocked;
        Game.choose(entry);
        Game.waitFor("the map", () -> GameScreen.state == 9, 15000);
    }

    /** The bonus items in the field. */
    static int activeItems() {
        int n = 0;
        for (GameScreen.Bullet b : GameScreen.fallingItems) {
            n += b.active ? 1 : 0;
        }
        return n;
    }

    static int length(int chain) {
        int n = 0;
        // A chain is a list linked through next; a negative index ends it.
        for (int b = GameScreen.chainHeads[chain]; b >= 0; b = GameScreen.ballPool[b].next) {
            n++;
        }
        return n;
    }

    static int balls() {
        // Three chains, 0 to 2.
        return length(0) + length(1) + length(2);
    }

    /** Waits until a ball of a chain is in the shooter's column, where a shot meets it. */
    static void waitForBallOverShooter() {
        Game.waitFor("a ball over the shooter", () -> {
            for (int c = 0; c < 3; c++) {
                for (int b = GameScreen.chainHeads[c]; b >= 0; b = GameScreen.ballPool[b].next) {
                    // Balls of type 7 are passed over; within 10000 of the shooter counts as over
                    // it.
                    if (GameScreen.ballPool[b].type != 7 && Math.abs(GameScreen.ballPool[b].x - GameScreen.playerX) < 10000) {
                        return true;
                    }
                }
            }
            return false;
        }, 15000);
    }

    static void paintChains(int colour) {
        paintChains(colour, colour, 1);
    }

    /** Gives the coloured balls on the path runs of the two colours in turn, as the colour counts expect. */
    static void paintChains(int first, int second, int run) {
        for (int c = 0; c < 3; c++) {
            int n = 0;
            for (int b = GameScreen.chainHeads[c]; b >= 0; b = GameScreen.ballPool[b].next) {
                GameScreen.Car ball = GameScreen.ballPool[b];
                // Only types 0 to 6 are recoloured; the old count goes down and the new one up, so
                // colorCounts stays in step.
                if (ball.type >= 0 && ball.type <= 6) {
                    // With run 2, colours go first, first, second, second, first and so on.
                    int colour = n++ / run % 2 == 0 ? first : second;
                    GameScreen.colorCounts[ball.type]--;
                    ball.type = colour;
                    // The sprite follows the colour: colour 3 gets sprite 81.
                    ball.spriteId = 78 + colour;
                    GameScreen.colorCounts[colour]++;
                }
            }
        }
    }

    /** Fires a ball of the loaded colour into a chain painted in that colour: the chain vanishes. */
    static void matchWholeChain() {
        waitForBallOverShooter();
        // Every chain in the loaded colour, so wherever the shot lands the match takes the whole
        // chain.
        paintChains(GameScreen.currentPiece.type);
        // A rise in progressCount marks the match.
        int progress = GameScreen.progressCount;
        Game.key(Game.FIRE);
        Game.waitFor("the match", () -> GameScreen.progressCount > progress, 10000);
    }

    /** Lets the chains race to the end hole, and waits until they reach it. */
    static void rushToTheHole() {
        // Kept and put back afterwards, so later play does not run at 1500.
        int[] speeds = {GameScreen.maxSpeed, GameScreen.speedAtMark1, GameScreen.speedAtMark2, GameScreen.speedAtEnd};
        GameScreen.maxSpeed = GameScreen.speedAtMark1 = GameScreen.speedAtMark2 = GameScreen.speedAtEnd = 1500;
        // Returns on any state other than play, not only a chain in the hole.
        Game.waitFor("a chain in the hole", () -> GameScreen.state != 2, 20000);
        GameScreen.maxSpeed = speeds[0];
        GameScreen.speedAtMark1 = speeds[1];
        GameScreen.speedAtMark2 = speeds[2];
        GameScreen.speedAtEnd = speeds[3];
    }

    /** With the quota nearly met, a match clears the chains: the level's end runs to its results. */
    static void toResults() {
        // A quota of 5, so the one match meets it.
        GameScreen.levelQuota = 5;
        matchWholeChain();
        Game.waitFor("the results panel", () -> GameScreen.state == 5, 30000);
        // 750 ms of game time after the slide starts, as the tests wait before pressing FIRE.
        Game.waitFor("the panel open", () -> GameScreen.gameTime > GameScreen.panelSlideTime + 750, 10000);
    }

    /** The painted screen, as the phone shows it (176 x 220 headless). */
    static BufferedImage screen() {
        // The cast holds only on the J2SE device.
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return (BufferedImage) image.getImage();
    }

    /** Pixels of the colour in the rectangle. */
    static int count(int rgb, int x0, int y0, int w, int h) {
        BufferedImage image = screen();
        int n = 0;
        // The rectangle must lie inside the image, or getRGB throws.
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                // Alpha masked off, so rgb is given as 0xRRGGBB.
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }
}
