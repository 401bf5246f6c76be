import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1 (Yes) and job 2 (skip): the start-up sound question and the intro's Skip key. */
public class SoundTest {

    @Test
    public void yesTurnsSoundOnAndLoadsTheSoundsAndSkipEndsTheIntro() {
        Game.start();
        assertEquals("Yes", Screen.paint().softLeft);
        // FIRE answers Yes.
        Game.key(Game.FIRE);
        Game.waitFor("the intro", () -> !GameScreen.confirmDialogOpen && GameScreen.introBegun, 5000);
        // a fresh install has no stored volume: 32 of 64, which the players get as 50 %
        assertEquals(1, GameScreen.settings[0]);
        assertEquals(32, GameScreen.settings[1]);
        assertEquals(50, GameScreen.volume);
        // Slot 0 is expected in state 2 once its sound is loaded.
        assertEquals("sound slot 0 loaded", 2, GameScreen.soundSlotStates[0]);

        assertEquals("Skip", Screen.paint().softLeft);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("the main menu", () -> !GameScreen.inStartup && Game.menu() == 0, 5000);
        // Skipping the intro keeps sound on.
        assertEquals(1, GameScreen.settings[0]);
    }
}
