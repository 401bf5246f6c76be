/*
 * Sets the quota so one whole-chain match ends level 1-1, then follows the end bonus and the
 * results panel. It checks the map, the unlock, the autosave record, and that level 1-2 starts by
 * itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;


import org.junit.Test;

/** Completing a level: the end bonus, the results panel, the autosave and the next level on the map. */
public class LevelEndTest {

    @Test
    public void theQuotaMetAndTheChainsClearedEndTheLevelAndTheMapShowsTheNextOne() throws Exception {
        Play.toPlay();
        GameScreen.levelQuota = 5;
        Play.matchWholeChain();
        Game.waitFor("the end bonus", () -> GameScreen.state == 4, 10000);
        int score = GameScreen.score;
        Game.waitFor("the runner's bonus", () -> GameScreen.score > score, 20000);
        Game.waitFor("the results panel", () -> GameScreen.state == 5, 10000);
        assertEquals("level score", GameScreen.levelScore, GameScreen.panelStageScore);
        assertEquals(GameScreen.score, GameScreen.panelScore);
        assertEquals(GameScreen.highScore, GameScreen.panelBestScore);
        assertTrue(GameScreen.panelStageScore > 0);
        // The panel must still be up after 1.5 s, because it closes only on a key.
        Game.sleep(1500);
        assertEquals("it waits for its key", 5, GameScreen.state);
        Game.key(Game.FIRE);
        Game.waitFor("the map", () -> GameScreen.state == 9, 10000);
        assertEquals("next level shown", 2, GameScreen.selectedLevel);
        assertEquals("and unlocked", 2, GameScreen.unlockedLevel);
        assertEquals(2, GameScreen.settings[4]);
        assertEquals("saved game", 1, GameScreen.settings[5]);
        // The save record is read as four ints in order, and the third must equal the current
        // score.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.record("savegame")));
        assertEquals(1, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(GameScreen.score, in.readInt());
        assertEquals(2, in.readInt());
        // No key is sent here: the map goes on to the level start on its own.
        Game.waitFor("level 1-2", () -> GameScreen.state == 1, 10000);
        assertEquals(2, GameScreen.currentStage);
    }
}
