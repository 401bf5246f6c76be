/*
 * Scrolls the help page a page at a time to each end and back, and checks that a tab stays with
 * its word. It also checks that the about page ends with its version line. Each test returns to
 * the main menu on the row it chose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: the help and about pages scroll by pages, show arrows only where there is more, and go back. */
public class PagesTest {

    @BeforeClass
    public static void toMainMenu() {
        Game.startToMenu();
    }

    @Test
    public void helpScrollsPageByPageWithArrowsOnlyWhereThereIsMore() {
        Game.choose(3);
        assertEquals(4, Game.menu());
        Screen first = Screen.paint();
        assertTrue(first.arrowDown);
        assertFalse(first.arrowUp);
        assertNull(first.softLeft);
        assertEquals("Back", first.softRight);
        int last = GameScreen.maxTopLine;
        assertTrue("the help text is longer than a page", last > 0);

        Game.key(Game.DOWN);
        // One DOWN moves the top line by a whole page, or only to the last top line when that is
        // nearer.
        assertEquals("one page", Math.min(GameScreen.linesPerPage, last), GameScreen.textTopLine);
        // The bound of 10 ends the loop even if the top line stops short of the last one.
        for (int i = 0; i < 10 && GameScreen.textTopLine < last; i++) {
            Game.key(Game.DOWN);
        }
        // One more DOWN must not move past the last top line.
        Game.key(Game.DOWN);
        assertEquals(last, GameScreen.textTopLine);
        Screen end = Screen.paint();
        assertTrue(end.arrowUp);
        assertFalse(end.arrowDown);
        assertTrue(end.shows("game."));

        for (int i = 0; i < 10 && GameScreen.textTopLine > 0; i++) {
            Game.key(Game.UP);
        }
        Game.key(Game.UP);
        assertEquals(0, GameScreen.textTopLine);
        assertFalse(Screen.paint().arrowUp);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.menu());
        assertEquals(3, Game.entry());
    }

    @Test
    public void aTabIsLaidOutWithTheWordThatItStarts() {
        String help = GameScreen.labels[36];
        // Swaps in a text that starts with a tab. The finally block puts the help text back even
        // if a check fails.
        GameScreen.labels[36] = "\tTabs\tapart";
        try {
            Game.choose(3);
            assertEquals(4, Game.menu());
            // The painted text keeps the second tab together with apart, the word it starts.
            assertTrue(Screen.paint().shows("\tapart"));
        } finally {
            GameScreen.labels[36] = help;
        }
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.menu());
    }

    @Test
    public void aboutEndsWithTheVersionLine() {
        Game.choose(6);
        assertEquals(3, Game.menu());
        for (int i = 0; i < 10 && GameScreen.textTopLine < GameScreen.maxTopLine; i++) {
            Game.key(Game.DOWN);
        }
        Screen end = Screen.paint();
        assertTrue(end.shows("Version 1.0"));
        assertFalse(end.arrowDown);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.menu());
        assertEquals(6, Game.entry());
    }
}
