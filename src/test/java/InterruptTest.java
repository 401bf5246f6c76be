/*
 * Starts one game for both tests. It checks that hiding the canvas opens the pause menu and stops
 * the game thread's clock until the canvas is shown again. It also checks that a swapped screen
 * size lays the playfield out anew and is swapped back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: the canvas hidden and shown again during a game, and a new screen size. */
public class InterruptTest {

    @BeforeClass
    public static void startAGame() {
        Game.startToMenu();
        Game.choose(1);
        Game.waitFor("the game", () -> GameScreen.inPlay && GameScreen.state != 0, 10000);
    }

    @Test
    public void hidingPausesTheGameAndShowingLetsTheThreadGoOn() {
        GameScreen.instance.hideNotify();
        assertEquals("pause menu", 2, Game.menu());
        assertTrue(GameScreen.gameRunning && !GameScreen.inPlay);
        int hiddenAt = GameScreen.currentTime;
        Game.sleep(500);
        // While the canvas is hidden, currentTime stays put because the game thread does not
        // advance it.
        assertEquals("the game thread sleeps", hiddenAt, GameScreen.currentTime);

        GameScreen.instance.showNotify();
        Game.waitFor("the game thread", () -> GameScreen.currentTime > hiddenAt, 2000);
        assertEquals(2, Game.menu());
        assertEquals("Resume", Screen.paint().softRight);
        int gameTime = GameScreen.gameTime;
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("the game again", () -> GameScreen.inPlay && GameScreen.gameTime > gameTime, 3000);
    }

    @Test
    public void aNewScreenSizeLaysThePlayfieldOutAgain() {
        int width = GameScreen.screenWidth, height = GameScreen.screenHeight;
        try {
            // Passes height as width and width as height, as a rotated screen would. The finally
            // block restores the size even if an assertion fails.
            GameScreen.instance.sizeChanged(height, width);
            Game.waitFor("the new layout", () -> GameScreen.lastScreenWidth == height, 2000);
            assertEquals((height - GameScreen.viewWidth) / 2, GameScreen.viewX);
            // For a width of 220, (220 << 16) / 33 is 436906, so the expected limit would be
            // 983040 - 436906 = 546134.
            assertEquals(983040 - (height << 16) / 33, GameScreen.cameraMaxX);
        } finally {
            GameScreen.instance.sizeChanged(width, height);
        }
        Game.waitFor("the old layout", () -> GameScreen.lastScreenWidth == width, 2000);
    }
}
