import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends Game {
    /**
     * Plain RGB without alpha, as drawn compares it.
     */
    static final int MENU = 0x5a1e46;              // the menu background's colour

    // arrows and '2'/'8' move the pointer and wrap; '5' selects; an entry with '*' is
    // skipped and not drawn
    @Test
    public void menuPointerMovesWrapsAndSkipsHiddenEntries() throws Exception {
        start();
        // DOWN and '8' move 0 to 2.
        key(DOWN, '8');
        assertEquals(2, get("menuSelection"));
        // Two steps up and one more wrap 2 below 0 to 4.
        key(UP, '2', UP);
        assertEquals(4, get("menuSelection"));
        // DOWN wraps 4 to 0, START; the submenu opens on 1 because CONTINUE at 0 is hidden with no
        // saved game.
        key(DOWN, '5');
        assertEquals(2, get("menuState"));
        assertEquals(1, get("menuSelection"));
        // UP from 1 skips the hidden entry and wraps to 2.
        key(UP);
        assertEquals(2, get("menuSelection"));
        key(DOWN);
        assertEquals(1, get("menuSelection"));
        // y 120 is the row of the hidden entry and y 150 the next one.
        assertFalse("hidden CONTINUE drawn", drawn(60, 120, 120, 15, MENU));
        assertTrue(drawn(60, 150, 120, 15, MENU));
        key(DOWN, SELECT);
        assertEquals(0, get("menuState"));
    }

    // the top five with their scores, ranks with 0 left out; DONE returns to the menu
    @Test
    public void highScoresShowRanksThatScored() throws Exception {
        start();
        RecordStore rs = RecordStore.openRecordStore("FloScoresDB", false);
        // Each record is 14 bytes: a 6-byte name, then the score low byte first, so 0x20, 0x4e is
        // 20000.
        rs.setRecord(1, new byte[] {'A', 'N', 'N', ' ', ' ', ' ', (byte) 0x20, 0x4e, 0, 0, 0, 0, 0, 0}, 0, 14);
        rs.setRecord(2, new byte[] {'B', 'O', ' ', ' ', ' ', ' ', 30, 0, 0, 0, 0, 0, 0, 0}, 0, 14);
        rs.closeRecordStore();
        key(DOWN, DOWN, SELECT);
        waitFor("the table", () -> get("state") == 5);
        for (int rank = 0; rank < 5; rank++) {
            // Only the two ranks with a score show pixels in the text colour.
            assertEquals("rank " + rank, rank < 2, drawn(60, 120 + rank * 15, 120, 12, 0xe6d2dc));
        }
        // RIGHT does nothing on the table.
        key(RIGHT);
        assertEquals(5, get("state"));
        key(LSK);
        assertEquals(1, get("state"));
        assertEquals(0, get("menuState"));
    }

    // seven help pages, RIGHT/'6' and LEFT/'4' page within them, DONE returns
    @Test
    public void helpPages() throws Exception {
        start();
        key(UP, UP, SELECT);
        assertEquals(3, get("state"));
        key(LEFT);
        assertEquals(0, get("helpPage"));
        key(RIGHT, '6', RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(6, get("helpPage"));
        key('4');
        assertEquals(5, get("helpPage"));
        key(LSK);
        assertEquals(1, get("state"));
        assertEquals(0, get("helpPage"));
    }

    // EXIT asks; NO returns to the menu, YES stops the music and destroys the MIDlet
    @Test
    public void exitAsksThenStopsMusicAndMidlet() throws Exception {
        start();
        soundOn();
        waitFor("the theme", () -> player(0) == Player.STARTED);
        // UP wraps to EXIT, and the question opens on NO.
        key(UP, SELECT, SELECT);
        assertEquals(0, get("menuState"));
        // Taken before exit so the MIDlet's context can be looked up after.
        MIDlet midlet = (MIDlet) obj("midlet");
        key(UP, SELECT, DOWN, SELECT);
        waitFor("exit", () -> get("running") == 0);
        assertNotEquals(Player.STARTED, player(0));
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
