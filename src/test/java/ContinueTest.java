import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue: a won level is saved, and after a new start Continue opens the map at the next level. */
public class ContinueTest {

    @Test
    public void continueAfterANewStartOpensTheNextLevelWithTheSavedFigures() throws Exception {
        Game.startToMenu();
        Game.choose(1);
        Game.waitFor("the first-play message", () -> GameScreen.state == 14, 15000);
        Game.key(Game.FIRE);
        Game.winLevel();
        Game.sleep(1500);
        Game.key(Game.FIRE);
        Game.waitFor("the map", () -> GameScreen.state == 9, 5000);
        int score = GameScreen.score;
        int lives = GameScreen.lives;
        int coins = GameScreen.bonusPoints;
        assertEquals(1, GameScreen.settings[5]);

        Class<?> game = Game.relaunch();
        Relaunched next = new Relaunched(game);
        next.waitFor("the sound question", () -> next.bool("dialogOpen2") && next.bool("introDone"));
        next.key(Game.SOFT_RIGHT);
        next.waitFor("the intro", () -> next.bool("confirmReady"));
        next.key(Game.FIRE);
        next.waitFor("the main menu", () -> !next.bool("dialogOpen2"));
        assertEquals("Continue is the first row", 0, ((int[]) next.get("itemCounts"))[0]);
        next.key(Game.FIRE);
        next.waitFor("the map", () -> next.integer("state") == 9);
        assertEquals(2, next.integer("levelIndex2"));
        assertEquals(score, next.integer("score"));
        assertEquals(lives, next.integer("lives"));
        assertEquals(coins, next.integer("bonusPoints"));
    }

    /** The game after a new start, whose classes are loaded anew: read through reflection. */
    static final class Relaunched {
        final Class<?> game;

        Relaunched(Class<?> game) {
            this.game = game;
        }

        Object get(String field) {
            try {
                return game.getField(field).get(null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        boolean bool(String field) {
            return (Boolean) get(field);
        }

        int integer(String field) {
            return (Integer) get(field);
        }

        void key(int code) throws Exception {
            Object screen = get("instance");
            screen.getClass().getMethod("keyPressed", int.class).invoke(screen, code);
            Game.sleep(100);
            screen.getClass().getMethod("keyReleased", int.class).invoke(screen, code);
            Game.sleep(150);
        }

        void waitFor(String what, java.util.function.BooleanSupplier condition) {
            Game.waitFor(what, () -> get("instance") != null && condition.getAsBoolean(), 20000);
        }
    }
}
