/*
 * Unlocks every level, plays level 30 to its result, then sets a high score and no spare lives. It
 * drives the ending phase by phase with FIRE and the right key, and checks that name entry puts
 * the name and score at the top of the high-score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ending: winning world 3 stage 10 runs its phases, then name entry and the main menu. */
public class EndingTest {

    @Test
    public void winningTheLastLevelRunsTheEndingThenNameEntryAndTheMenu() {
        Game.startToMenu();
        // Progress so far: every level unlocked.
        Play.toMap(30, 1);
        Game.sleep(1500);
        // Steps right at most 60 times to reach level 30 on the map.
        for (int i = 0; i < 60 && GameScreen.selectedLevel != 30; i++) {
            Game.key(Game.RIGHT);
        }
        Game.waitFor("level 30 on the map", () -> GameScreen.selectedLevel == 30, 1000);
        Game.keyUntil(Game.FIRE, "the level", () -> GameScreen.state != 9);
        Play.toResults();
        // A score that makes the high-score table, and no spare life to shorten the item rain.
        GameScreen.score = 2000000;
        GameScreen.lives = 0;
        Game.sleep(1500);
        Game.keyUntil(Game.FIRE, "the panel closed", () -> GameScreen.state != 5);
        Game.waitFor("the ending's first text", () -> GameScreen.state == 20 && GameScreen.endingPhase == 2, 10000);
        // Winning the last level leaves settings[5] at 0.
        assertEquals(0, GameScreen.settings[5]);
        Game.keyUntil(Game.FIRE, "the ending's texts", () -> GameScreen.endingPhase > 2);
        Game.waitFor("the rain of items", () -> GameScreen.endingPhase == 8, 10000);
        int x = GameScreen.playerX;
        Game.hold(Game.RIGHT, 300);
        assertTrue("the shooter moves", GameScreen.playerX > x);
        Game.waitFor("items falling", () -> Play.activeItems() > 0, 5000);
        // The item rain and the final figures may take up to 30 seconds to finish.
        Game.waitFor("the final figures", () -> GameScreen.endingPhase >= 13, 30000);
        assertEquals("items left are burst", 0, Play.activeItems());
        int score = GameScreen.score;
        Game.keyUntil(Game.FIRE, "name entry", () -> GameScreen.inputMode);
        // Key code 50 is the 2 key: one press, a move right and two more presses enter the name
        // the test expects, AB.
        Game.key(50);
        Game.key(Game.RIGHT);
        Game.key(50);
        Game.key(50);
        Game.keyUntil(Game.FIRE, "the name", () -> !GameScreen.inputMode);
        Game.waitFor("the high-score table", () -> !GameScreen.inputMode && Game.menu() == 5, 10000);
        assertEquals("AB", GameScreen.scoreNames[0]);
        assertEquals(score, GameScreen.scoreTable[0]);
    }
}
