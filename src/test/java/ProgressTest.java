/*
 * Relaunches the game with progress saved at level 12, resets progress from Options, and checks
 * the stored settings, the "ropt" record and the main menu rows.
 */
import static org.junit.Assert.assertEquals;


import org.junit.Test;

/** Job 7: resetting progress. */
public class ProgressTest {

    @Test
    public void resetProgressGoesBackToLevelOneClearsTheSaveAndHidesContinue() throws Exception {
        Game.startToMenu();
        // progress as after eleven levels: level 12 unlocked and a game saved there; the exit
        // that restarts the game writes it to "ropt"
        GameScreen.settings[3] = 12;
        GameScreen.settings[4] = 12;
        GameScreen.settings[5] = 1;
        Relaunched game = new Relaunched();
        game.toMenu(Game.SOFT_RIGHT);
        // Rows list entry numbers; entry 0 is listed here while a save exists, and the end of the
        // test checks that it is gone after the reset.
        assertEquals("Continue listed", "0 1 51 2 3 4 6 5", game.rows());
        assertEquals(12, game.integer("unlockedLevel"));

        game.choose(2);
        assertEquals("Reset progress listed", "8 15 19 7", game.rows());
        game.choose(19);
        assertEquals("Reset progress?", game.get("messageText"));
        game.key(Game.FIRE);
        assertEquals("unlocked level", 1, game.settings()[4]);
        assertEquals(1, game.integer("unlockedLevel"));
        assertEquals("save flag", 0, game.settings()[5]);
        assertEquals("saved level", 0, game.settings()[3]);
        // The stored record agrees with settings: unlocked level 1 at index 4, and saved level and
        // save flag 0 at indexes 3 and 5.
        assertEquals("[0, 0, 0, 0, 1, 0, 1]", java.util.Arrays.toString(Game.record("ropt")));

        game.key(Game.SOFT_RIGHT);
        assertEquals(0, game.menu());
        assertEquals("Continue gone", "1 51 2 3 4 6 5", game.rows());
    }
}
