import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet in MicroEmulator's headless mode with the handset profile. The MIDlet's
 * classes come from the emulator's class loader, so the canvas is read by reflection.
 */
public class Game {
    /**
     * Negative codes are the handset's arrow, select and soft keys; digit keys are sent as their
     * character codes, such as '2'.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, LSK = -21, RSK = -22;
    /**
     * Overwritten by each launch; every reflection helper below reads it.
     */
    static Object game;                            // the canvas of the last start

    // starts the MIDlet, with its record stores in memory, and waits for the main menu
    static void start() {
        launch("--device", "motorola/device.xml", "GlamourHeels320");
    }

    // starts the MIDlet with its record stores in files under target/, which survive a restart
    static void startKept(boolean fresh) {
        File home = new File("target/home").getAbsoluteFile();
        if (fresh) {
            // Removing the emulator's folder under this home gives empty record stores.
            delete(new File(home, ".microemulator"));
        }
        // Must be set before launch so the emulator keeps its file stores under this folder.
        System.setProperty("user.home", home.getPath());
        launch("--rms", "file", "--device", "motorola/device.xml", "GlamourHeels320");
    }

    static void launch(String... args) {
        Headless.main(args);
        // While the current screen has no state field, get throws and waitFor counts that as not
        // yet.
        waitFor("the main menu", () -> (game = canvas()) != null && get("state") == 1);
    }

    @After
    public void stop() throws Exception {
        // A test that exits the MIDlet leaves no access behind, so there is nothing to destroy.
        if (MIDletBridge.getMIDletAccess() != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    // OPTIONS, SOUNDS, LOW, BACK from the main menu
    static void soundOn() {
        key(DOWN, SELECT, SELECT, DOWN, SELECT, DOWN, DOWN, SELECT);
    }

    // START, NEW GAME from the main menu with no saved game, and waits for the board
    static void newGame() {
        key(SELECT, SELECT);
        waitFor("play", () -> get("state") == 9);
    }

    // the state of one of the game's eight players
    static int player(int i) {
        // Index runs 0 to 7; any other throws ArrayIndexOutOfBoundsException.
        return ((Player[]) obj("players"))[i].getState();
    }

    // the menu entry the pointer stands on
    static String selected() {
        return ((String[]) obj("menuItems"))[get("menuSelection")];
    }

    static TiledLayer grid() {
        return (TiledLayer) obj("gridLayer");
    }

    // true if the board holds three alike in a row or a column
    static boolean triplet() {
        TiledLayer g = grid();
        for (int a = 0; a < 8; a++) {
            // b stops at 5 so b + 2 stays on the 8 by 8 board; each pass checks a column and a
            // row.
            for (int b = 0; b < 6; b++) {
                if (g.getCell(a, b) == g.getCell(a, b + 1) && g.getCell(a, b) == g.getCell(a, b + 2)
                        || g.getCell(b, a) == g.getCell(b + 1, a) && g.getCell(b, a) == g.getCell(b + 2, a)) {
                    return true;
                }
            }
        }
        return false;
    }

    // lays a board with no two alike side by side, then shoe 7 in the given cells (col, row pairs)
    static void arrange(int... sevens) {
        TiledLayer g = grid();
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                // Side neighbours differ by 1 and those above or below by 2, modulo 6, so no two
                // alike touch: (0,0)=1, (1,0)=2, (0,1)=3. Kinds are 1 to 6, so 7 lies only where
                // placed.
                g.setCell(c, r, 1 + (c + 2 * r) % 6);
            }
        }
        // Values come in col, row pairs; an odd count throws.
        for (int i = 0; i < sevens.length; i += 2) {
            g.setCell(sevens[i], sevens[i + 1], 7);
        }
    }

    // moves the cursor with the arrows, which wrap, to a cell
    static void moveTo(int col, int row) {
        // Adding 8 keeps the remainder non-negative: from column 6 to 1 is (1 - 6 + 8) % 8 = 3
        // presses, wrapping 6, 7, 0, 1. Only wrapping moves work, so call this before SELECT.
        for (int i = (col - get("cursorCol") + 8) % 8; i > 0; i--) {
            key(RIGHT);
        }
        for (int i = (row - get("cursorRow") + 8) % 8; i > 0; i--) {
            key(DOWN);
        }
    }

    // picks the shoe at a cell and swaps it with the neighbour in the direction, then waits for play
    static void swap(int col, int row, int direction) {
        moveTo(col, row);
        key(SELECT, direction);
        // A rolled back swap also ends here, with the board as before.
        waitFor("the swap", () -> get("state") == 9 && get("animProgress") == 0);
    }

    // lays shoe 7 in the cells, the last of which is swapped in the direction, and returns the
    // points of the first explosion
    static int scoreOf(int direction, int... sevens) {
        arrange(sevens);
        int before = get("levelScore");
        // The last pair is the cell that is swapped.
        moveTo(sevens[sevens.length - 2], sevens[sevens.length - 1]);
        key(SELECT, direction);
        // The score is read as soon as it changes; the wait on play lets cascades settle before
        // the next call.
        waitFor("a score", () -> get("levelScore") != before);
        int points = get("levelScore") - before;
        waitFor("play", () -> get("state") == 9);
        return points;
    }

    // true if any sample of the screen shows a pixel of another colour than bg in the rectangle
    static boolean drawn(int x, int y, int w, int h, int bg) throws Exception {
        // The emulator's private buffer holds the frame the game drew last.
        Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        int[] rgb = new int[w * h];
        // Up to ten samples 30 ms apart give the game about 300 ms to draw.
        for (int n = 0; n < 10; n++) {
            ((Image) f.get(game)).getRGB(rgb, 0, w, x, y, w, h);
            for (int p : rgb) {
                // Alpha is masked off, so bg is given as 0xRRGGBB.
                if ((p & 0xffffff) != bg) {
                    return true;
                }
            }
            sleep(30);
        }
        return false;
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        // Children go first because a directory must be empty to be deleted.
        f.delete();
    }

    static DisplayAccess display() {
        // Null before the MIDlet starts and after it is destroyed.
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object canvas() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    // presses and releases keys, each held for more than a frame as a thumb does
    static void key(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            // 80 ms each way, so a press takes 160 ms.
            sleep(80);
            display().keyReleased(code);
            sleep(80);
        }
    }

    static Field field(String name) {
        try {
            // Only the canvas class's own fields are found, not those of its superclasses.
            Field f = game.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static int get(String name) {
        try {
            Field f = field(name);
            // Booleans read as 1 or 0 so every check compares ints; getInt throws on a long field.
            return f.getType() == boolean.class ? (f.getBoolean(game) ? 1 : 0) : f.getInt(game);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object obj(String name) {
        try {
            return field(name).get(game);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(game, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) {
        // A check that keeps throwing fails only at this 20 s limit.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] record(String store, int id) throws Exception {
        // The store must already exist; it is closed in finally even when the read fails.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }
}
