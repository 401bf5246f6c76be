/*
 * Reaches the main menu and opens the exit question with the right soft key, then declines once.
 * On the second try it confirms and checks that the game thread ends, that the MIDlet is gone and
 * that the options record holds the expected bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;


import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 8: leaving the game from the main menu. */
public class ExitTest {

    @Test
    public void rightSoftKeyAtTheRootAsksThenEndsTheMidletAndSavesTheOptions() throws Exception {
        Game.start();
        // FIRE answers the startup sound question; the options record checked at the end reflects
        // that answer.
        Game.key(Game.FIRE);
        Game.waitFor("the intro", () -> !GameScreen.confirmDialogOpen && GameScreen.introBegun, 5000);
        Game.key(Game.FIRE);
        Game.waitFor("the main menu", () -> !GameScreen.inStartup && Game.menu() == 0, 5000);
        assertEquals("Exit", Screen.paint().softRight);

        Game.key(Game.SOFT_RIGHT);
        assertEquals("Exit game?", GameScreen.messageText);
        Game.key(Game.SOFT_RIGHT);
        assertFalse("No stays in the game", GameScreen.confirmDialogOpen);
        assertNotNull(GameScreen.gameThread);

        // Kept before confirming so the thread can still be joined after the game ends.
        Thread thread = GameScreen.gameThread;
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.FIRE);
        thread.join(5000);
        assertFalse("the game thread ended", thread.isAlive());
        assertFalse("the MIDlet is gone", MIDletBridge.getCurrentMIDlet() instanceof GameApp);
        // Yes to the sound question is saved only by shutDown
        assertEquals("[1, 32, 0, 1, 0, 0, 1]", java.util.Arrays.toString(Game.record("ropt")));
    }
}
