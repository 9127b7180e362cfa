import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelTest extends Game {
    // the bar holds until something is scored, then scoring fills it and it recedes every
    // 1.5 s; empty, it ends the game
    @Test
    public void barFillsRecedesAndEndsTheGame() throws Exception {
        start();
        newGame();
        // Longer than one 1.5 s period, so an unchanged bar shows it holds before any score.
        sleep(1700);
        assertEquals(20, get("barTarget"));
        scoreOf(UP, 0, 0, 1, 0, 2, 1);
        int filled = get("barTarget");
        assertTrue(filled > 20);
        waitFor("the bar to recede", () -> get("barTarget") == filled - 1);
        // Still one step down 1 s later, within the same period.
        sleep(1000);
        assertEquals(filled - 1, get("barTarget"));
        set("barTarget", 0);
        // State 6 is game over.
        waitFor("game over", () -> get("state") == 6);
    }

    // the bar recedes by level / 10 + 1 below level 200 and by level / 20 + 1 from there
    @Test
    public void decayGrowsWithLevel() throws Exception {
        start();
        newGame();
        // 199 / 10 + 1 = 20, while 200 / 20 + 1 = 11, so the step drops at 200.
        assertEquals(20, decay(199));
        assertEquals(11, decay(200));
    }

    static int decay(int level) {
        set("level", level);
        set("barTarget", 100);
        set("scoreDecayDeadline", 1L);
        // A deadline of 1 ms is long past, so the next frame recedes at once.
        waitFor("decay", () -> get("barTarget") != 100);
        return 100 - get("barTarget");
    }

    // a bar past 230 completes the level; a key starts the next one, saved with its total
    @Test
    public void levelCompleteLeadsToNextLevel() throws Exception {
        start();
        newGame();
        set("barTarget", 230);
        sleep(300);
        // Exactly 230 leaves the level in play; it completes only past 230.
        assertEquals(9, get("state"));
        int points = completeLevel();
        assertEquals(2, get("level"));
        assertEquals(points, get("totalScore"));
        assertEquals(0, get("levelScore"));
        byte[] saved = record("FloDB", 1);
        // Byte 0 holds the level, bytes 2 and 3 the total low byte first: 300 is 0x2C, 0x01.
        assertEquals(2, saved[0]);
        assertEquals(points, saved[2] & 0xff | (saved[3] & 0xff) << 8);
    }

    // fills the bar past 230 with a swap, then starts the next level with a key; returns the
    // points of the level
    static int completeLevel() {
        set("barTarget", 230);
        // The scoring swap pushes the bar past 230.
        scoreOf(UP, 0, 0, 1, 0, 2, 1);
        waitFor("level complete", () -> get("state") == 8);
        int points = get("levelScore");
        sleep(1500);
        key(SELECT);
        waitFor("the next level", () -> get("state") == 9);
        return points;
    }

    // after a restart CONTINUE resumes at the level reached with the total saved then;
    // NEW GAME asks first and NO goes back
    @Test
    public void continueAfterRestart() throws Exception {
        startKept(true);
        newGame();
        int total = completeLevel();
        // Pause, MAIN MENU, YES, which back at the main menu sets menuState 0.
        key(RSK, DOWN, DOWN, SELECT, DOWN, SELECT);
        assertEquals(0, get("menuState"));
        // UP wraps to EXIT, then YES.
        key(UP, SELECT, DOWN, SELECT);
        waitFor("exit", () -> get("running") == 0);
        startKept(false);
        key(SELECT);
        assertEquals("CONTINUE", selected());
        key(DOWN, SELECT);
        // NEW GAME with a saved game asks first (menuState 6); NO returns to the submenu
        // (menuState 2).
        assertEquals(6, get("menuState"));
        key(SELECT);
        assertEquals(2, get("menuState"));
        key(SELECT);
        waitFor("play", () -> get("state") == 9);
        assertEquals(2, get("level"));
        assertEquals(total, get("totalScore"));
    }

    // a saved game read back after a restart: a 7th kind of shoe from level 20, an 8th from 40,
    // and a total of three bytes
    @Test
    public void kindsOfShoeGrowWithLevel() throws Exception {
        startKept(true);
        assertEquals(7, kindsAt(20, 0));
        // 70000 is 0x011170 and needs all three bytes.
        assertEquals(8, kindsAt(40, 70000));
        assertEquals(70000, get("totalScore"));
    }

    // pauses the game, writes the saved game, restarts and continues it
    int kindsAt(int level, int total) throws Exception {
        key(RSK);
        RecordStore rs = RecordStore.openRecordStore("FloDB", true);
        // Level in byte 0, total in bytes 2 to 4 low byte first.
        byte[] progress = {(byte) level, 0, (byte) total, (byte) (total >> 8), (byte) (total >> 16), 0};
        // A fresh store may hold no record yet; the saved game is record 1.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(progress, 0, 6);
        } else {
            rs.setRecord(1, progress, 0, 6);
        }
        rs.closeRecordStore();
        // The MIDlet is destroyed so the relaunch reads the record just written.
        stop();
        startKept(false);
        // START, then CONTINUE, the first entry once a game is saved.
        key(SELECT, SELECT);
        waitFor("play", () -> get("state") == 9);
        assertEquals(level, get("level"));
        return get("shoeKinds");
    }
}
