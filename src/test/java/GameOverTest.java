/*
 * Finishes level 1-1 so a game is saved, then loses the last life on level 1-2 with a table-worthy
 * score. It types a name on the number keys and checks the table and the stored name. Each step
 * waits on GameScreen fields that the game thread sets, so the next key goes only to the state it
 * needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;


import org.junit.Test;

/** Game over: the saved game goes, a table score asks for a name, the table shows it, then the main menu. */
public class GameOverTest {
    /**
     * Key code that deletes the last letter: it turns BALW back into BAL.
     */
    static final int CLEAR = -8;

    static void digit(int d) {
        // Key code 48 + d is the character code of digit d.
        Game.key(48 + d);
    }

    static void name(String name) {
        Game.waitFor("the name " + name, () -> name.equals(GameScreen.playerName), 10000);
    }

    @Test
    public void aGameOverErasesTheSaveAndATableScoreIsEnteredWithItsName() throws Exception {
        Play.toPlay();
        Play.toResults();
        Game.key(Game.FIRE);
        Game.waitFor("level 1-2", () -> GameScreen.state == 2, 15000);
        assertEquals("a saved game", 1, GameScreen.settings[5]);
        // With no spare life, the next chain in the hole ends the game.
        GameScreen.lives = 0;
        GameScreen.score = 800000;
        Play.rushToTheHole();
        Game.waitFor("the results panel", () -> GameScreen.state == 5, 20000);
        Game.waitFor("the panel open", () -> GameScreen.gameTime > GameScreen.panelSlideTime + 750, 10000);
        Game.key(Game.FIRE);
        Game.waitFor("the name entry", () -> GameScreen.inputMode, 10000);
        assertEquals("the save is erased", 0, GameScreen.settings[5]);
        assertEquals("", GameScreen.playerName);
        digit(2);
        digit(2);
        name("B");
        // Two presses of 2 gave B. RIGHT closes that letter, so the next 2 starts a new one
        // instead of stepping on from B.
        Game.key(Game.RIGHT);
        digit(2);
        digit(5);
        digit(5);
        digit(5);
        name("BAL");
        digit(9);
        name("BALW");
        Game.key(CLEAR);
        name("BAL");
        Game.key(Game.FIRE);
        Game.waitFor("the high-score table", () -> !GameScreen.inputMode && Game.menu() == 5, 10000);
        int row = 0;
        // Finds the row holding BAL. The row below must score strictly less, so the entry sits
        // above lower scores.
        while (row < 9 && !"BAL".equals(GameScreen.scoreNames[row])) {
            row++;
        }
        assertEquals("BAL", GameScreen.scoreNames[row]);
        assertEquals(GameScreen.score, GameScreen.scoreTable[row]);
        assertTrue(GameScreen.scoreTable[row] > GameScreen.scoreTable[row + 1]);
        assertEquals("the name is kept for the next entry", "BAL", new DataInputStream(new ByteArrayInputStream(Game.record("hsname"))).readUTF());
        Game.key(Game.FIRE);
        Game.waitFor("the main menu", () -> Game.menu() == 0, 10000);
    }
}
