import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Bonus items: dropped by matches, they fall; caught ones credit their type, missed ones leave. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {

    @BeforeClass
    public static void toPlay() {
        Play.toPlay();
    }

    /** A long match: it and the pusher behind the chain drop an item each; they get the types. */
    static GameScreen.Bullet[] drop(int first, int second) {
        Play.matchWholeChain();
        Game.waitFor("two items", () -> Play.activeItems() >= 2, 10000);
        GameScreen.Bullet[] items = new GameScreen.Bullet[2];
        for (GameScreen.Bullet b : GameScreen.fallingItems) {
            // Takes the first two active items in pool order; once items[1] is set, the rest are
            // passed over.
            if (b.active && items[1] == null) {
                items[items[0] == null ? 0 : 1] = b;
            }
        }
        items[0].type = first;
        items[1].type = second;
        return items;
    }

    /** Stands where the first item's throw ends, sees it fall, and waits until both are gone. */
    static void catchFirst(GameScreen.Bullet[] items) {
        GameScreen.Bullet b = items[0];
        // The throw ends at startX + arcWidth; arcWidth may be negative, hence the abs below.
        GameScreen.playerX = b.startX + b.arcWidth;
        Game.waitFor("its fall", () -> Math.abs(b.x - b.startX) >= Math.abs(b.arcWidth), 10000);
        int y = b.y;
        // Either it is caught and gone at once, or it drops lower.
        Game.waitFor("it falls", () -> !b.active || b.y > y, 10000);
        Game.waitFor("the items' end", () -> Play.activeItems() == 0, 10000);
        GameScreen.playerX = GameScreen.startPlayerX;
    }

    /**
     * The a_ and b_ prefixes set the order under NAME_ASCENDING; b_ goes on from the play a_
     * leaves.
     */
    @Test
    public void a_aLongMatchDropsItemsThatFallACaughtCoinCountsAMissedOneLeaves() {
        // the 20th coin is a life too
        GameScreen.coinsCaught = 19;
        GameScreen.Bullet[] items = drop(15, 16);
        int score = GameScreen.score;
        catchFirst(items);
        assertEquals(20, GameScreen.coinsCaught);
        // The 20th coin adds a life.
        assertEquals(3, GameScreen.lives);
        assertEquals("a coin's points, none for the missed item", score + 250, GameScreen.score);
        assertTrue("the missed one fell below the field", items[1].y > 720896);
    }

    @Test
    public void b_caughtPointsAndColourItemsGivePointsAndARecolouringBall() {
        GameScreen.Bullet[] items = drop(17, 16);
        int score = GameScreen.score;
        catchFirst(items);
        assertEquals(score + 2000, GameScreen.score);
        catchFirst(drop(3, 16));
        // the recolouring ball of colour 3 waits as the next ball, or is loaded already
        assertTrue(GameScreen.nextPiece.type == 16 || GameScreen.currentPiece.type == 16);
        if (GameScreen.currentPiece.type != 16) {
            // DOWN swaps the loaded and next balls.
            Game.key(Game.DOWN);
            Game.waitFor("the swap", () -> GameScreen.currentPiece.type == 16, 10000);
        }
        Play.waitForBallOverShooter();
        // Every chain painted colour 0 first, so colour 3 showing up afterwards can only come from
        // the recolouring ball.
        Play.paintChains(0);
        Game.key(Game.FIRE);
        Game.waitFor("balls recoloured", () -> GameScreen.colorCounts[3] > 0, 10000);
        assertFalse(GameScreen.pieceInFlight);
    }
}
