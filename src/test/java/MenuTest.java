/*
 * Drives the menus by key and checks the selected entry id after each step. Rows are known by
 * entry id, not position: the main menu starts 1, 51, 2, 3 and ends with 5. Each test first walks
 * up to entry 1 and leaves by the right soft key, so the next test finds the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: moving in the menus, selecting a row, going back, and the soft-key labels. Each test starts and ends on the main menu. */
public class MenuTest {

    @BeforeClass
    public static void toMainMenu() {
        Game.startToMenu();
    }

    @Test
    public void upAndDownMoveAndWrapSelectOpensTheSubMenuAndBackReturnsToItsRow() {
        firstRow();
        Game.key(Game.DOWN);
        assertEquals(51, Game.entry());
        Game.key(Game.UP);
        Game.key(Game.UP);
        // Two UPs from 51 pass 1 and wrap to the last row, entry 5.
        assertEquals("wrapped to the last row", 5, Game.entry());
        Game.key(Game.DOWN);
        assertEquals("wrapped to the first row", 1, Game.entry());
        Game.choose(3);
        assertEquals(4, Game.menu());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.menu());
        assertEquals(3, Game.entry());
    }

    @Test
    public void theSoftKeysShowWhatTheyDo() {
        firstRow();
        Screen root = Screen.paint();
        assertEquals("Select", root.softLeft);
        assertEquals("Exit", root.softRight);
        Game.choose(2);
        Screen slider = Screen.paint();
        assertEquals("sound is off: the left soft key turns it on", "On", slider.softLeft);
        assertEquals("Back", slider.softRight);
        Game.key(Game.SOFT_LEFT);
        // Turning sound on sets the volume to 64. The second press puts it back to 0, so sound is
        // left as found.
        assertEquals(64, GameScreen.settings[1]);
        assertEquals("Off", Screen.paint().softLeft);
        Game.key(Game.SOFT_LEFT);
        assertEquals(0, GameScreen.settings[1]);
        Game.key(Game.DOWN);
        assertEquals("Change", Screen.paint().softLeft);
        Game.key(Game.SOFT_LEFT);
        assertEquals(0, GameScreen.settings[6]);
        Game.key(Game.SOFT_LEFT);
        assertEquals(1, GameScreen.settings[6]);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.menu());
    }

    @Test
    public void aDimmedRowIsListedButSkipped() {
        // The shipped menus have no dimmed row (lock 1): dim Options, then leave Help so that the
        // main menu is built again.
        firstRow();
        // Lock value of entry 2, Options: the code reads entries as four values each from index
        // 893, with the lock third.
        GameScreen.dataTable[893 + 2 * 4 + 2] = 1;
        try {
            Game.choose(3);
            // Leaving Help builds the main menu again, now with Options dimmed, yet it still
            // counts among the 7 rows.
            Game.key(Game.SOFT_RIGHT);
            assertEquals(7, GameScreen.menuRowCount);
            Game.key(Game.UP);
            assertEquals(51, Game.entry());
            Game.key(Game.DOWN);
            assertEquals("Options skipped", 3, Game.entry());
            Game.key(Game.UP);
            assertEquals(51, Game.entry());
            dimRows(1);
            Game.key(Game.DOWN);
            // With every row locked, no row can be taken, so DOWN goes one full lap and stays on
            // 51.
            assertEquals("every row dimmed: one lap back to the row", 51, Game.entry());
        } finally {
            // Unlocks every listed row, Options included. Help is then opened and left again so
            // the menu is rebuilt without locks.
            dimRows(0);
        }
        Game.choose(3);
        Game.key(Game.SOFT_RIGHT);
    }

    private static void dimRows(int lock) {
        for (int row = 0; row < GameScreen.menuRowCount; row++) {
            GameScreen.dataTable[893 + GameScreen.rowEntries[row] * 4 + 2] = (short) lock;
        }
    }

    private static void firstRow() {
        // At most 8 presses, which with 7 rows reaches entry 1 from any row.
        for (int i = 0; i < 8 && Game.entry() != 1; i++) {
            Game.key(Game.UP);
        }
    }
}
