/*
 * Runs in name order on one game. The first test loses a life and checks that the level restarts
 * with the score kept. The second plays on with no life left and checks the game-over path back to
 * the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Losing a life: a chain in the end hole costs one and the level starts again; none left ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LivesTest {

    @BeforeClass
    public static void toPlay() {
        Play.toPlay();
    }

    @Test
    public void a_aChainInTheHoleCostsALifeAndTheSameLevelStartsAgain() {
        // Clearing a chain first gives a score to check after the lost life.
        Play.matchWholeChain();
        int score = GameScreen.score;
        Play.rushToTheHole();
        // Right after the chain reaches the hole, the state is 3 and one of the two lives is gone.
        assertEquals(3, GameScreen.state);
        assertEquals(1, GameScreen.lives);
        Game.waitFor("the level again", () -> GameScreen.state == 1, 20000);
        assertEquals(1, GameScreen.worldNumber);
        assertEquals(1, GameScreen.currentStage);
        assertEquals("no chain left", 0, Play.balls());
        assertEquals("progress starts again", 0, GameScreen.progressCount);
        assertEquals("the score stays", score, GameScreen.score);
        Game.waitFor("play, without the first message", () -> GameScreen.state == 2, 10000);
        Game.waitFor("new chains", () -> Play.balls() > 0, 10000);
    }

    @Test
    public void b_withNoLifeLeftTheGameIsOver() {
        GameScreen.lives = 0;
        Play.rushToTheHole();
        Game.waitFor("the results panel", () -> GameScreen.state == 5, 20000);
        // Losing with 0 lives takes the count below zero.
        assertTrue(GameScreen.lives < 0);
        Game.waitFor("the panel open", () -> GameScreen.gameTime > GameScreen.panelSlideTime + 750, 10000);
        Game.key(Game.FIRE);
        Game.waitFor("the main menu", () -> !GameScreen.inPlay && Game.menu() == 0, 10000);
        assertEquals("no saved game", 0, GameScreen.settings[5]);
    }
}
