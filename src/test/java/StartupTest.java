/*
 * Starts the game, answers the sound question to reach the main menu with sound off, and checks
 * the menu's labels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up: the game loads, asks about sound, plays its intro and shows the main menu. */
public class StartupTest {

    @Test
    public void loadsAsksAboutSoundSkipsTheIntroAndShowsTheMainMenu() {
        Game.start();
        assertEquals("Enable sound?", GameScreen.messageText);
        Game.startToMenuFromQuestion();
        assertEquals(0, GameScreen.settings[0]);
        String[] rows = new String[GameScreen.menuRowCount];
        for (int i = 0; i < rows.length; i++) {
            // Each row's entry number picks a group of four ints in dataTable from offset 893; the
            // fourth gives the label index.
            rows[i] = GameScreen.labels[GameScreen.dataTable[893 + GameScreen.rowEntries[i] * 4 + 3]];
        }
        assertEquals("New game,Challenge,Options,Help,High scores,About,Exit game", String.join(",", rows));
        assertTrue(GameScreen.labels[7] != null && GameScreen.labels[4] != null);
    }
}
