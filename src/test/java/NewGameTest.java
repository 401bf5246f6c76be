/*
 * Three tests in name order share one game. A first new game runs the map on to level 1-1. A
 * second, with levels unlocked, waits on the map. A third steps between levels by single and held
 * keys and starts level 1-2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game and the level map. One game runs per JVM, so the tests run in order, each going on
 * from the main menu that the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @BeforeClass
    public static void toMenu() {
        Game.startToMenu();
    }

    @Test
    public void a_newGameOpensTheMapAt1to1AndStartsItWithScore0TwoLivesAndItsMessage() {
        // figures left over from an earlier game must not carry into a new one
        GameScreen.score = 4321;
        GameScreen.lives = 0;
        int before = GameScreen.currentTime;
        Game.choose(1);
        // transitionEnd moving past the time before the choice shows that this choice started the
        // curtain.
        Game.waitFor("the curtain", () -> GameScreen.transitionEnd > before, 5000);
        Game.waitFor("the map", () -> GameScreen.state == 9, 10000);
        assertEquals("map at 1-1", 1, GameScreen.selectedLevel);
        assertEquals("level 1's node scaled to pixels as every other one", 30, GameScreen.mapNodePositions[0]);
        Game.waitFor("the level start", () -> GameScreen.state == 1, 10000);
        assertEquals(1, GameScreen.worldNumber);
        assertEquals(1, GameScreen.currentStage);
        assertEquals(0, GameScreen.score);
        assertEquals(2, GameScreen.lives);
        Game.waitFor("the message panel", () -> GameScreen.state == 14, 10000);
        // DOWN and LEFT must leave the message panel open; only FIRE closes it.
        Game.key(Game.DOWN);
        Game.key(Game.LEFT);
        Game.sleep(1000);
        assertEquals("other keys leave it open", 14, GameScreen.state);
        Game.key(Game.FIRE);
        Game.waitFor("the panel closed, play", () -> !GameScreen.panelOpen && GameScreen.state == 2, 10000);
        // Pauses, then row 11 and FIRE quit to the main menu.
        Game.key(Game.SOFT_RIGHT);
        Game.choose(11);
        Game.key(Game.FIRE);
        Game.waitFor("the main menu", () -> !GameScreen.inPlay && Game.menu() == 0, 10000);
    }

    @Test
    public void b_withLevelsUnlockedTheMapWaitsAndItsRightSoftKeyQuits() {
        // Progress up to level 3, both as the saved setting and in the running game, so the map
        // opens with a choice.
        GameScreen.settings[4] = 3;
        GameScreen.unlockedLevel = 3;
        Game.choose(1);
        Game.waitFor("the map", () -> GameScreen.state == 9, 10000);
        int shown = GameScreen.gameTime;
        // Waits on game time rather than wall time, allowing up to 20 s, so a slow thread still
        // gets its full 3 s.
        Game.waitFor("3 s on the map", () -> GameScreen.gameTime > shown + 3000, 20000);
        assertEquals("the map waits for a choice", 9, GameScreen.state);
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("the main menu", () -> !GameScreen.inPlay && Game.menu() == 0, 10000);
    }

    @Test
    public void c_leftAndRightStepThroughUnlockedLevelsAndSelectPlaysTheOneShown() {
        Game.choose(1);
        // Keys are sent only once the curtain is opening on the map.
        Game.waitFor("the map", () -> GameScreen.state == 9 && GameScreen.curtainOpening, 10000);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.waitFor("level 3", () -> GameScreen.selectedLevel == 3, 10000);
        // A short pause catches any late step past the limit before the check.
        Game.sleep(300);
        assertEquals("not past the highest unlocked", 3, GameScreen.selectedLevel);
        Game.key(Game.LEFT);
        Game.waitFor("level 2", () -> GameScreen.selectedLevel == 2, 10000);
        // a held key repeats, and stops with its release
        GameScreen.unlockedLevel = 10;
        Game.press(Game.RIGHT);
        Game.waitFor("level 5", () -> GameScreen.selectedLevel >= 5, 10000);
        Game.release(Game.RIGHT);
        int shown = GameScreen.selectedLevel;
        // 600 ms with the key up and no step shows that the repeat ended with the release.
        Game.sleep(600);
        assertEquals(shown, GameScreen.selectedLevel);
        Game.press(Game.LEFT);
        Game.waitFor("level 1", () -> GameScreen.selectedLevel == 1, 10000);
        Game.release(Game.LEFT);
        Game.key(Game.RIGHT);
        Game.waitFor("level 2", () -> GameScreen.selectedLevel == 2, 10000);
        // FIRE plays the level shown, 2. Level 1-2 has no opening message, so play follows the
        // start.
        Game.key(Game.FIRE);
        Game.waitFor("the level start", () -> GameScreen.state == 1, 10000);
        assertEquals(1, GameScreen.worldNumber);
        assertEquals(2, GameScreen.currentStage);
        Game.waitFor("play, with no message", () -> GameScreen.state == 2, 10000);
    }
}
