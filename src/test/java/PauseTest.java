/*
 * Pauses one game three ways: during the first message, during play, and by hiding and showing the
 * canvas. Resuming must keep the panel, the state, the score and game time. Quitting must end the
 * game on the New game row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause: the right soft key or an interruption opens the pause menu; resume goes on, quit leaves. */
public class PauseTest {

    static void toPauseMenu() {
        Game.waitFor("the pause menu", () -> !GameScreen.inPlay && Game.menu() == 2, 10000);
    }

    @Test
    public void pauseResumesTheSameMomentAndQuitGoesToTheMainMenu() {
        Game.startToMenu();
        Game.choose(1);
        Game.waitFor("the message panel", () -> GameScreen.state == 14, 10000);
        Game.key(Game.SOFT_RIGHT);
        toPauseMenu();
        // On the pause menu, the right soft key resumes.
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("the game again", () -> GameScreen.inPlay, 10000);
        assertEquals("the panel still open", 14, GameScreen.state);
        assertTrue(GameScreen.panelOpen);
        Game.key(Game.FIRE);
        Game.waitFor("play", () -> GameScreen.state == 2, 10000);

        Play.matchWholeChain();
        Game.key(Game.SOFT_RIGHT);
        toPauseMenu();
        // Game time and score are taken while paused, and the 1.5 s sleep must not change game
        // time.
        int time = GameScreen.gameTime;
        int score = GameScreen.score;
        Game.sleep(1500);
        assertEquals("time stands", time, GameScreen.gameTime);
        Game.choose(10);
        Game.waitFor("the game again", () -> GameScreen.inPlay, 10000);
        assertEquals(2, GameScreen.state);
        assertEquals(score, GameScreen.score);
        // the pause (1.5 s and more) is not counted
        assertTrue("from the same moment", GameScreen.gameTime >= time && GameScreen.gameTime - time < 1000);

        // Hiding and showing again opens the pause menu by itself, with no key.
        GameScreen.instance.hideNotify();
        GameScreen.instance.showNotify();
        toPauseMenu();
        assertEquals(score, GameScreen.score);
        // Row 11, then FIRE, quits to the main menu.
        Game.choose(11);
        Game.key(Game.FIRE);
        Game.waitFor("the main menu", () -> !GameScreen.inPlay && Game.menu() == 0, 10000);
        assertFalse(GameScreen.gameRunning);
        assertEquals("row New game", 1, Game.entry());
    }
}
