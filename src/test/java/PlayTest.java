/*
 * Drives one running level through the Game and Play helpers, checking GameScreen's static state
 * and screen pixels after simulated keys. Play.toPlay runs once and the tests run in name order on
 * that same game, so each starts where the last stopped. Tests b and c keep their shots from
 * matching so that the progress bar is still empty when d checks it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play in level 1-1: rolling, moving, firing, swapping, matching, the status bar and the aim guide. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Colour of the progress bar's fill, counted in the bottom 16 screen rows.
     */
    static final int BAR_FILL = 0xF8CE30;
    /** White as the phone shows it (5-6-5 colour). */
    static final int WHITE = 0xF8FCF8;

    @BeforeClass
    public static void toPlay() {
        Play.toPlay();
    }

    static int front() {
        int d = 0;
        // Follows chain 0's balls through next links until a negative index, keeping each
        // distance; an empty chain gives 0, otherwise the last ball's distance.
        for (int b = GameScreen.chainHeads[0]; b >= 0; b = GameScreen.ballPool[b].next) {
            d = GameScreen.ballPool[b].distance;
        }
        return d;
    }

    @Test
    public void a_ballsRollInAndTheShooterMovesWhileLeftOrRightIsHeld() {
        assertTrue(Play.length(0) > 3);
        int rolled = front();
        Game.sleep(500);
        assertTrue("the chain rolls on", front() > rolled);
        int x = GameScreen.playerX;
        Game.press(Game.LEFT);
        // Requires playerX to fall by more than 10 * 3970, not just by any amount, before the key
        // is let go.
        Game.waitFor("the shooter moving left", () -> GameScreen.playerX < x - 10 * 3970, 10000);
        Game.release(Game.LEFT);
        int stood = GameScreen.playerX;
        Game.sleep(300);
        assertEquals("released, it stands", stood, GameScreen.playerX);
        Game.press(Game.LEFT);
        Game.waitFor("the left end of the field", () -> GameScreen.playerX == GameScreen.minPlayerX, 10000);
        Game.sleep(200);
        assertEquals("not past it", GameScreen.minPlayerX, GameScreen.playerX);
        Game.release(Game.LEFT);
        Game.press(Game.RIGHT);
        Game.waitFor("the shooter moving right", () -> GameScreen.playerX >= GameScreen.startPlayerX, 10000);
        Game.release(Game.RIGHT);
    }

    @Test
    public void b_fireSendsTheLoadedBallUpIntoAChainAndLoadsTheNextOne() {
        Play.waitForBallOverShooter();
        int loaded = GameScreen.currentPiece.type;
        int next = GameScreen.nextPiece.type;
        // colours in turn, so the shot joins without a match
        Play.paintChains(next, next == 0 || loaded == 0 ? (next == 1 || loaded == 1 ? 2 : 1) : 0, 1);
        int balls = Play.balls();
        Game.key(Game.FIRE);
        Game.waitFor("the shot going up", () -> GameScreen.pieceInFlight && GameScreen.currentPiece.y < GameScreen.playerY, 10000);
        Game.waitFor("the ball in the chain", () -> Play.balls() == balls + 1, 10000);
        Game.waitFor("a new ball", () -> GameScreen.pieceLoaded, 10000);
        assertEquals("the next ball is loaded", next, GameScreen.currentPiece.type);
        assertTrue(GameScreen.nextPiece.type >= 0 && GameScreen.nextPiece.type <= 6);
    }

    @Test
    public void c_swapExchangesTheLoadedAndTheNextBallTheShooterCarries() {
        // Fires up to ten non-matching shots until the loaded and next colours differ, since a
        // swap of equal colours could not be seen.
        for (int i = 0; i < 10 && GameScreen.currentPiece.type == GameScreen.nextPiece.type; i++) {
            // two other colours in turn, so the shot makes no match
            int loaded = GameScreen.currentPiece.type;
            // Both colours differ from loaded: loaded 0 gives 1 and 2, loaded 1 gives 0 and 2, and
            // loaded 2 gives 0 and 1.
            Play.paintChains(loaded == 0 ? 1 : 0, loaded == 2 ? 1 : 2, 1);
            Game.key(Game.FIRE);
            Game.waitFor("a new ball", () -> GameScreen.pieceLoaded, 10000);
        }
        int loaded = GameScreen.currentPiece.type;
        int next = GameScreen.nextPiece.type;
        assertTrue(loaded != next);
        Game.sleep(700);
        // the loaded ball over the shooter, the next one in it
        int x = (GameScreen.playerX - GameScreen.cameraX) * 33 >> 16;
        int h = GameScreen.screenHeight;
        // Samples 40 and 26 rows above the bottom, where the loaded and next balls are drawn;
        // after the swap the two colours must trade places.
        int over = Play.screen().getRGB(x, h - 40);
        int in = Play.screen().getRGB(x, h - 26);
        Game.key(Game.DOWN);
        Game.waitFor("the swap", () -> GameScreen.currentPiece.type == next, 10000);
        assertEquals(loaded, GameScreen.nextPiece.type);
        Game.sleep(200);
        assertEquals(in, Play.screen().getRGB(x, h - 40));
        assertEquals(over, Play.screen().getRGB(x, h - 26));
    }

    @Test
    public void d_threeOrMoreOfOneColourVanishWithPointsParticlesPopUpsAndTheBarGrows() {
        int h = GameScreen.screenHeight;
        assertEquals("empty progress bar", 0, Play.count(BAR_FILL, 0, h - 16, GameScreen.screenWidth, 16));
        Play.waitForBallOverShooter();
        int colour = GameScreen.currentPiece.type;
        Play.paintChains(colour);
        // colorCounts for this colour, read after painting, is the number of balls the match
        // should remove besides the shot.
        int run = GameScreen.colorCounts[colour];
        Play.matchWholeChain();
        Game.sleep(100);
        assertEquals("the run and the shot vanished", run + 1, GameScreen.progressCount);
        assertTrue("points", GameScreen.score >= 300);
        assertTrue("particles", GameScreen.activeParticles > 0);
        boolean popUp = false;
        // popupSlots holds 16 records of four ints; a pop-up counts if its third int equals the
        // score and its fourth is still later than gameTime.
        for (int i = 0; i < 64; i += 4) {
            popUp |= GameScreen.popupSlots[i + 2] == GameScreen.score && GameScreen.popupSlots[i + 3] > GameScreen.gameTime;
        }
        assertTrue("score pop-up", popUp);
        assertTrue("progress bar", Play.count(BAR_FILL, 0, h - 16, GameScreen.screenWidth, 16) > 0);
    }

    @Test
    public void e_theAimGuideShowsOnlyWhileItsOptionIsOn() {
        // The guide is sought in a 5-pixel-wide strip centred on this column, between 120 and 61
        // rows above the bottom.
        int x = (GameScreen.playerX - GameScreen.cameraX) * 33 >> 16;
        int h = GameScreen.screenHeight;
        GameScreen.settings[6] = 1;
        Game.sleep(300);
        assertTrue("dots", Play.count(WHITE, x - 2, h - 120, 5, 60) > 0);
        GameScreen.settings[6] = 0;
        Game.sleep(300);
        assertEquals("no dots", 0, Play.count(WHITE, x - 2, h - 120, 5, 60));
    }

    @Test
    public void f_everyReleaseReachesTheGameSoNoTappedKeyStaysHeld() {
        // keys arrive on another thread than the game's, as on the phone
        for (int i = 0; i < 150; i++) {
            int code = i % 2 == 0 ? Game.LEFT : Game.RIGHT;
            // Both calls come from the test thread; waiting for keyQueueSize 0 means the game
            // thread has taken both events before keyHeld is checked.
            GameScreen.instance.keyPressed(code);
            Game.sleep(15);
            GameScreen.instance.keyReleased(code);
            Game.waitFor("the keys taken", () -> GameScreen.keyQueueSize == 0, 10000);
            assertTrue("tap " + i + " released", !GameScreen.keyHeld[code + 50]);
        }
    }

    @Test
    public void g_whenTheGapLeftByAMatchClosesOneColourMeetingThereVanishesTooForDoublePoints() {
        // runs of two in turn: a shot of the first colour makes three, and the two runs of the
        // other colour on both sides of the gap meet
        boolean reaction = false;
        for (int shot = 0; shot < 8 && !reaction; shot++) {
            Play.waitForBallOverShooter();
            int b = GameScreen.currentPiece.type;
            Play.paintChains(b, b == 0 ? 1 : 0, 2);
            int progress = GameScreen.progressCount;
            int score = GameScreen.score;
            Game.key(Game.FIRE);
            Game.waitFor("the shot's end", () -> GameScreen.pieceLoaded && !GameScreen.pieceInFlight, 10000);
            try {
                // A run of three (two plus the shot) and then a run of four (the two pairs that
                // meet) make at least 7 more removed balls.
                Game.waitFor("two runs", () -> GameScreen.progressCount - progress >= 3 + 4, 3000);
            } catch (AssertionError missed) {
                continue; // the shot went in between two balls of the other colour
            }
            reaction = true;
            // The gain must be at least 1100: 300 for the first run and twice 400 for the second.
            assertTrue("the second for double points", GameScreen.score - score >= 300 + 2 * 400);
        }
        assertTrue("a second run vanished", reaction);
    }
}
