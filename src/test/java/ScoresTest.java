/*
 * Checks the high-score table on a fresh install and the records reset from Options. To set up a
 * table and hard-mode bests, it writes record stores directly through the MIDP RecordStore API.
 * The main menu is reached once before the tests, and each test returns to menu 0 with SOFT_RIGHT.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 and 8: the high-score table and resetting the records. Each test starts and ends on the main menu. */
public class ScoresTest {
    /**
     * Default names, highest score first, one per table row.
     */
    private static final String[] NAMES = {"Anna", "Ben", "Carla", "David", "Emma", "Frank", "Greta", "Hugo", "Iris", "Jack"};

    @BeforeClass
    public static void toMainMenu() {
        Game.startToMenu();
    }

    @Test
    public void aFreshInstallShowsTheTenDefaultRows() throws Exception {
        Game.choose(4);
        assertEquals(5, Game.menu());
        Screen table = Screen.paint();
        for (int row = 0; row < 10; row++) {
            // Defaults fall by 100000 a row: 1600000 at row 0 down to 700000 at row 9.
            assertEquals(1600000 - 100000 * row, GameScreen.scoreTable[row]);
            assertTrue(NAMES[row], table.shows(NAMES[row]));
        }
        assertEquals("Back", table.softRight);
        assertTrue("the defaults are stored", Game.record("4200") != null);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.menu());
    }

    @Test
    public void resettingTheRecordsAsksThenBringsBackTheDefaultsAndDeletesTheHardModeBests() throws Exception {
        write("4200", table("Zed"));
        write("survival", new byte[30 * 4]);
        Game.choose(4);
        assertTrue(Screen.paint().shows("Zed"));
        Game.key(Game.SOFT_RIGHT);

        Game.choose(2);
        Game.choose(7);
        assertEquals("Reset high scores?", GameScreen.messageText);
        // SOFT_RIGHT answers No; with the dialog closed, the first FIRE selects the entry again
        // and the second answers Yes.
        Game.key(Game.SOFT_RIGHT);
        assertFalse("No keeps the records", GameScreen.confirmDialogOpen);
        assertTrue(Game.record("survival") != null);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        assertFalse(GameScreen.confirmDialogOpen);
        assertNull(Game.record("survival"));
        Game.key(Game.SOFT_RIGHT);

        Game.choose(4);
        Screen table = Screen.paint();
        assertFalse(table.shows("Zed"));
        assertTrue(table.shows("Anna"));
        assertEquals(1600000, GameScreen.scoreTable[0]);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.menu());
    }

    /** Table 0 as loadScores reads it: 50 ints (scores, ranks, levels, times, players), 20 strings. */
    private static byte[] table(String best) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 50; i++) {
            // Ints 0 to 9 are scores 9000000 down to 8999991, ints 10 to 19 are 1 to 10, and the
            // other thirty are 0.
            out.writeInt(i < 10 ? 9000000 - i : i < 20 ? i - 9 : 0);
        }
        for (int i = 0; i < 20; i++) {
            // All ten names are the given one, so any row shows it; the other ten strings are
            // empty.
            out.writeUTF(i < 10 ? best : "");
        }
        return bytes.toByteArray();
    }

    private static void write(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // A new store gets its first record; an existing store has record 1 overwritten.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }
}
