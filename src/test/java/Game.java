import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Runs GameApp under MicroEmulator's headless launcher in this JVM and plays it as a player does:
 * keys go through keyPressed/keyReleased, results are read from GameScreen's static fields.
 * GameScreen's state is static, so a JVM holds one game. The record stores are files under
 * user.home (set by the build to a folder in target/), emptied when a game starts.
 */
final class Game {
    /**
     * Negative key codes for the emulator's arrow, fire and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start() {
        // Deleting MicroEmulator's folder under user.home empties the record stores for every new
        // game.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        // --usesystemclassloader loads GameApp through the test's own class loader, so the
        // GameScreen static fields read here belong to the running game.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "GameApp"});
        // confirmDialogOpen is set before the question's text is laid out (pageCount = its pages), and
        // run() drops the keys pressed until then
        waitFor("the sound question", () -> GameScreen.inStartup && GameScreen.confirmDialogOpen && GameScreen.pageCount > 0, 20000);
    }

    /** Starts the game, answers the sound question with No, skips the intro: the main menu. */
    static void startToMenu() {
        start();
        startToMenuFromQuestion();
    }

    static void startToMenuFromQuestion() {
        keyUntil(SOFT_RIGHT, "the intro", () -> !GameScreen.confirmDialogOpen && GameScreen.introBegun);
        keyUntil(FIRE, "the main menu", () -> !GameScreen.inStartup && menu() == 0);
    }

    /**
     * Sends the key again until the condition holds: a key that arrives while the game changes
     * screens is cleared with the rest of its queue, as on the phone.
     */
    static void keyUntil(int code, String what, BooleanSupplier condition) {
        // Up to 5 sends, each followed by up to 2 s of waiting. The final waitFor with 0 ms fails
        // at once if the condition still does not hold.
        for (int i = 0; i < 5 && !condition.getAsBoolean(); i++) {
            key(code);
            long end = System.currentTimeMillis() + 2000;
            while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
                sleep(20);
            }
        }
        waitFor(what, condition, 0);
    }

    static void key(int code) {
        press(code);
        release(code);
    }

    static void press(int code) {
        GameScreen.instance.keyPressed(code);
        // The pauses give the game thread time to take each key.
        sleep(100);
    }

    static void release(int code) {
        GameScreen.instance.keyReleased(code);
        sleep(150);
    }

    static void hold(int code, int ms) {
        GameScreen.instance.keyPressed(code);
        sleep(ms);
        release(code);
    }

    /** The menu on top of the menu stack (menuStack, indexed by menuDepth), -1 while the stack is empty. */
    static int menu() {
        int depth = GameScreen.menuDepth;
        return depth < 0 ? -1 : GameScreen.menuStack[depth];
    }

    /** The menu entry of the highlighted row (rowEntries, indexed by selectedRow). */
    static int entry() {
        return GameScreen.rowEntries[GameScreen.selectedRow];
    }

    /** Moves the highlight down to the row of the entry and selects it. */
    static void choose(int entry) {
        // At most 30 presses. The assertion fails if the entry never gets highlighted.
        for (int i = 0; i < 30 && entry() != entry; i++) {
            key(DOWN);
        }
        Assert.assertEquals("row of entry " + entry, entry, entry());
        key(FIRE);
    }

    static void waitFor(String what, BooleanSupplier condition, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            sleep(20);
        }
        // The game clears its key queue right after it changes screens: let that pass.
        sleep(300);
    }

    /**
     * Closes the program through the main menu's exit command and starts it again. The new start
     * loads its classes anew (fresh static state) and keeps the record stores; read it through
     * the returned class.
     */
    static Class<?> relaunch() throws Exception {
        // exit() shuts the game down and ends the MIDlet.
        GameScreen.gameApp.exit();
        sleep(500);
        // Without --usesystemclassloader the new start loads its classes in a new class loader.
        Headless.main(new String[] {"--rms", "file", "GameApp"});
        Object midlet = null;
        // A GameApp from the new class loader is a different class, so instanceof fails once the
        // new MIDlet is current. This waits up to 200 * 50 ms = 10 s.
        for (int i = 0; i < 200 && (midlet == null || midlet instanceof GameApp); i++) {
            sleep(50);
            midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        }
        return midlet.getClass().getClassLoader().loadClass("GameScreen");
    }

    /** Record 1 of the game's record store of that name, or null when the store does not exist. */
    static byte[] record(String name) throws Exception {
        try {
            // With false, a missing store throws RecordStoreNotFoundException instead of being
            // created.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first, since a directory must be empty to be deleted.
        file.delete();
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Unchecked, so callers and the BooleanSupplier lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
