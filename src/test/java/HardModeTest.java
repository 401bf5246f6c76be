import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hard mode: any unlocked level but a boss level, no spare life, faster chains, saved bests. */
public class HardModeTest {

    @Test
    public void picksUnlockedNonBossLevelsSpeedsUpAndSavesTheBest() throws Exception {
        Game.startToMenu();
        // Progress so far: levels 1 to 6 unlocked.
        Play.toMap(6, 51);
        // Lets the map settle before the first key.
        Game.sleep(1500);
        StringBuffer visited = new StringBuffer().append(GameScreen.selectedLevel);
        // Eight steps is more than the unlocked levels, so the selection reaches its end; a step
        // that does not move adds nothing.
        for (int i = 0, last = GameScreen.selectedLevel; i < 8; i++, last = GameScreen.selectedLevel) {
            Game.key(Game.RIGHT);
            Game.sleep(400);
            if (GameScreen.selectedLevel != last) {
                visited.append(',').append(GameScreen.selectedLevel);
            }
        }
        assertEquals("boss level 5 is skipped, 7 is locked", "1,2,3,4,6", visited.toString());
        // With the progress mark on boss level 5, level 4 is the last one to step to.
        GameScreen.unlockedLevel = 5;
        Game.key(Game.LEFT);
        Game.sleep(400);
        Game.key(Game.RIGHT);
        Game.sleep(400);
        assertEquals(4, GameScreen.selectedLevel);
        GameScreen.unlockedLevel = 6;
        for (int i = 0; i < 6 && GameScreen.selectedLevel != 3; i++) {
            Game.key(Game.LEFT);
            Game.sleep(400);
        }
        assertEquals(3, GameScreen.selectedLevel);
        Game.keyUntil(Game.FIRE, "the level", () -> GameScreen.state != 9);
        Game.waitFor("play", () -> GameScreen.state == 2, 15000);
        // Hard mode gives no spare life.
        assertEquals(0, GameScreen.lives);

        int speed = GameScreen.maxSpeed;
        // Frame count moved on so the speed-up runs: the new speed is speed * 144 / 128, so 1000
        // becomes 1125.
        GameScreen.frameCount = 1020;
        Game.sleep(500);
        assertEquals(speed * 144 >> 7, GameScreen.maxSpeed);

        // Removed balls count no progress here: the level goes on until a chain reaches the hole,
        // which with no spare life ends the challenge. Its score is the level's best.
        GameScreen.score = 4321;
        Play.rushToTheHole();
        Game.waitFor("the results panel", () -> GameScreen.state == 5, 20000);
        Game.sleep(1500);
        Game.keyUntil(Game.FIRE, "the panel closed", () -> GameScreen.state != 5);
        Game.waitFor("the main menu", () -> !GameScreen.inPlay && Game.menu() == 0, 10000);
        byte[] record = Game.record("survival");
        assertEquals(120, record.length);
        // Bytes 8 to 11 as a big-endian int: the third 4-byte entry, the one for level 3.
        assertEquals(4321, (record[8] & 0xff) << 24 | (record[9] & 0xff) << 16 | (record[10] & 0xff) << 8 | record[11] & 0xff);

        Game.choose(51);
        Game.waitFor("the map", () -> GameScreen.state == 9, 15000);
        assertEquals("the best shown on level 3's node", 4321, GameScreen.survivalRecords[2]);
    }
}
