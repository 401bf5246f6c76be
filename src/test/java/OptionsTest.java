/*
 * Walks the options menu from a fresh start with sound off. After each key it checks that the
 * setting, the first two bytes of the ropt record and the player volume agree. It then starts the
 * game again to check what is restored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 4: the volume slider and the aim-guide toggle act at once, are saved to "ropt" at once and come back on the next start. */
public class OptionsTest {

    @Test
    public void changesActAreSavedAtOnceAndComeBackOnTheNextStart() throws Exception {
        Game.startToMenu();
        Game.choose(2);
        Game.key(Game.LEFT);
        assertSound("left from 0 wraps to full", 1, 64, 100);
        Game.key(Game.RIGHT);
        assertSound("right from full wraps to 0: sound off", 0, 0, 0);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        // From 0 each RIGHT adds 8, so three steps give 24. The asserted percents fit volume * 100
        // / 64 with the fraction dropped, so 24 gives 37.
        assertSound("three steps right", 1, 24, 37);
        Game.key(Game.FIRE);
        assertSound("select mutes", 0, 0, 0);
        Game.key(Game.FIRE);
        Game.key(Game.LEFT);
        assertSound("select turns it full, left takes a step", 1, 56, 87);
        assertEquals("slot 0 loaded once sound is on", 2, GameScreen.soundSlotStates[0]);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(0, GameScreen.settings[6]);
        assertEquals(0, Game.record("ropt")[6]);

        Relaunched game = new Relaunched();
        // After the relaunch, sound is off until the start question is answered, though the volume
        // 56 is kept.
        assertEquals("sound waits for the question", 0, game.settings()[0]);
        assertEquals(56, game.integer("savedVolume"));
        assertEquals(0, game.settings()[6]);
        // FIRE answers Yes, turning sound on at the stored 56, which is 87 percent.
        game.toMenu(Game.FIRE);
        assertEquals(1, game.settings()[0]);
        assertEquals("Yes uses the stored volume", 56, game.settings()[1]);
        assertEquals(87, game.integer("volume"));
    }

    private static void assertSound(String what, int on, int volume, int percent) throws Exception {
        assertArrayEquals(what, new byte[] {(byte) on, (byte) volume}, new byte[] {GameScreen.settings[0], GameScreen.settings[1]});
        assertArrayEquals(what + ": saved", new byte[] {(byte) on, (byte) volume}, Arrays.copyOf(Game.record("ropt"), 2));
        assertEquals(what + ": player level", percent, GameScreen.volume);
    }
}
