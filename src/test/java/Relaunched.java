import java.util.function.BooleanSupplier;

/**
 * The game as started again by Game.relaunch(): its GameScreen is another class (another class
 * loader), so its fields are read and its keys pressed through reflection.
 */
final class Relaunched {
    /**
     * The GameScreen of the new class loader. Its fields are static, so they are read with a null
     * receiver.
     */
    private final Class<?> screen;

    /** Closes the running game through its exit command, starts it again, waits for the sound question. */
    Relaunched() throws Exception {
        screen = Game.relaunch();
        waitFor("the sound question", () -> bool("inStartup") && bool("confirmDialogOpen") && integer("pageCount") > 0);
    }

    Object get(String field) {
        try {
            return screen.getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes a test failure.
            throw new AssertionError(e);
        }
    }

    boolean bool(String field) {
        return (Boolean) get(field);
    }

    int integer(String field) {
        return ((Number) get(field)).intValue();
    }

    byte[] settings() {
        return (byte[]) get("settings");
    }

    /**
     * Press and release with pauses, so the game thread sees both before the next key.
     */
    void key(int code) {
        try {
            screen.getMethod("keyPressed", int.class).invoke(get("instance"), code);
            Game.sleep(100);
            screen.getMethod("keyReleased", int.class).invoke(get("instance"), code);
            Game.sleep(150);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int menu() {
        int depth = integer("menuDepth");
        // A depth below 0 means no menu is open, returned as -1.
        return depth < 0 ? -1 : ((int[]) get("menuStack"))[depth];
    }

    /** The menu entries listed in the current menu, in order. */
    String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < integer("menuRowCount"); i++) {
            rows.append(((int[]) get("rowEntries"))[i]).append(' ');
        }
        return rows.toString().trim();
    }

    /** Answers the sound question with the given key and skips the intro: the main menu. */
    void toMenu(int answer) {
        key(answer);
        waitFor("the intro", () -> !bool("confirmDialogOpen") && bool("introBegun"));
        key(Game.FIRE);
        waitFor("the main menu", () -> !bool("inStartup") && menu() == 0);
    }

    /** Moves down to the row of the entry and selects it. */
    void choose(int entry) {
        // Gives up after 30 presses and selects whatever row is current.
        for (int i = 0; i < 30 && ((int[]) get("rowEntries"))[integer("selectedRow")] != entry; i++) {
            key(Game.DOWN);
        }
        key(Game.FIRE);
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        Game.waitFor(what, condition, 20000);
    }
}
