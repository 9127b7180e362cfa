import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet in MicroEmulator's headless mode with the handset profile. The MIDlet's
 * classes come from the emulator's class loader, so the canvas is read by reflection.
 */
public class Game {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, LSK = -21, RSK = -22;

    // starts the MIDlet, with its record stores in memory, and waits for the main menu
    static void start() {
        Headless.main(new String[] {"--device", "motorola/device.xml", "GlamourHeels320"});
        waitFor("state == 1", () -> canvas() != null && get("state") == 1);
    }

    // starts the MIDlet with its record stores in files under target/, which survive a restart
    static void startKept(boolean fresh) {
        File home = new File("target/home").getAbsoluteFile();
        if (fresh) {
            delete(new File(home, ".microemulator"));
        }
        System.setProperty("user.home", home.getPath());
        Headless.main(new String[] {"--rms", "file", "--device", "motorola/device.xml", "GlamourHeels320"});
        waitFor("state == 1", () -> canvas() != null && get("state") == 1);
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object canvas() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    // presses and releases a key, then lets the game loop take it
    static void key(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
            sleep(160);
        }
    }

    static Field field(String name) {
        try {
            Field f = canvas().getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static int get(String name) {
        try {
            Field f = field(name);
            return f.getType() == boolean.class ? (f.getBoolean(canvas()) ? 1 : 0) : f.getInt(canvas());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object obj(String name) {
        try {
            return field(name).get(canvas());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas(), value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) {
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
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }
}
