/*
 * Plays level 1 through to its win and notes the score, lives and coins shown on the map. It then
 * relaunches the program and checks that Continue, the first menu row, reopens the map at level 2
 * with the same figures.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue: a won level is saved, and after a new start Continue opens the map at the next level. */
public class ContinueTest {

    @Test
    public void continueAfterANewStartOpensTheNextLevelWithTheSavedFigures() throws Exception {
        Game.startToMenu();
        Game.choose(1);
        Game.waitFor("the first-play message", () -> GameScreen.state == 14, 15000);
        Game.keyUntil(Game.FIRE, "play", () -> GameScreen.state == 2);
        Play.toResults();
        Game.sleep(1500);
        Game.keyUntil(Game.FIRE, "the map", () -> GameScreen.state == 9 || GameScreen.state == 10);
        Game.waitFor("the map", () -> GameScreen.state == 9, 5000);
        int score = GameScreen.score;
        int lives = GameScreen.lives;
        int coins = GameScreen.coinsCaught;
        // Winning the first level leaves settings[5] at 1.
        assertEquals(1, GameScreen.settings[5]);

        // The relaunched program has static state of its own, so its fields are read by name
        // through next.
        Relaunched next = new Relaunched();
        next.toMenu(Game.SOFT_RIGHT);
        assertEquals("Continue is the first row", 0, ((int[]) next.get("rowEntries"))[0]);
        next.key(Game.FIRE);
        Game.waitFor("the map", () -> next.integer("state") == 9, 20000);
        assertEquals(2, next.integer("selectedLevel"));
        assertEquals(score, next.integer("score"));
        assertEquals(lives, next.integer("lives"));
        assertEquals(coins, next.integer("coinsCaught"));
    }
}
