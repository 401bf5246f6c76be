/*
 * Answers No to the sound question, then times the intro from its start until startup ends. Sound
 * stays off and its first slot is never loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 (No) and job 2: the intro plays without sound and ends by itself. */
public class IntroTest {

    @Test
    public void afterNoTheGameStaysSilentAndTheIntroEndsByItself() {
        Game.start();
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("the intro", () -> !GameScreen.confirmDialogOpen && GameScreen.introBegun, 5000);
        assertEquals(0, GameScreen.settings[0]);
        assertEquals("sound slot 0 requested, not loaded", 1, GameScreen.soundSlotStates[0]);

        // A one-element array lets the lambda keep the last measured length for the failure
        // message.
        int[] length = new int[1];
        Game.waitFor("the end of the intro", () -> {
            length[0] = GameScreen.currentTime - GameScreen.introStartTime;
            return !GameScreen.inStartup;
        }, 15000);
        assertTrue("ended after " + length[0] + " ms", length[0] >= 10600 && length[0] < 11500);
        assertEquals(0, Game.menu());
        assertEquals(0, GameScreen.settings[0]);
        assertEquals(1, GameScreen.soundSlotStates[0]);
    }
}
