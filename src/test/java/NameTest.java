import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NameTest extends Game {
    // plays a new game with the given level score until the bar is empty, and waits for the name
    // entry
    static void gameOver(int points) {
        newGame();
        set("levelScore", points);
        emptyBar();
    }

    static void emptyBar() {
        set("barTarget", 0);
        // The name entry waits for state 6 and for the first shoe sprite to reach y 300 before
        // keys are sent.
        waitFor("name entry", () -> get("state") == 6 && ((Sprite) obj("firstShoeSprite")).getY() == 300);
    }

    static char current() {
        return ((char[]) obj("nameChars"))[get("nameCursor")];
    }

    // an empty bar leads to the name entry: multi-tap letters, '1' for '-', a pause moves
    // on, LSK clears, RSK stores the score (not without a name) and the table shows; CONTINUE
    // is gone
    @Test
    public void gameOverNameEntryStoresScore() throws Exception {
        start();
        newGame();
        scoreOf(UP, 0, 0, 1, 0, 2, 1);
        int points = get("levelScore");
        emptyBar();
        // The first RSK opens the entry; another RSK after the letters stores the score.
        key(RSK);
        assertEquals(1, get("enteringName"));
        // Two taps of '4' give G, then H.
        key('4', '4');
        assertEquals('H', current());
        // A 3.2 s pause accepts the letter and moves the cursor on.
        sleep(3200);
        assertEquals(1, get("nameCursor"));
        // '1' writes '-' and moves on at once, so '2' gives 'A' at the third place.
        key('1', '2');
        assertEquals('A', current());
        key(LSK);
        assertEquals(' ', current());
        key(RSK);
        waitFor("high scores", () -> get("state") == 5);
        byte[] best = record("FloScoresDB", 1);
        // The name is six bytes padded with spaces.
        assertEquals("H-    ", new String(best, 0, 6));
        assertEquals(points, best[6] & 0xff | (best[7] & 0xff) << 8);
        // Game over resets the saved level in byte 0 to 0.
        assertEquals(0, record("FloDB", 1)[0]);
        // The '*' prefix hides CONTINUE.
        assertEquals("*CONTINUE", ((String[]) obj("continueMenu"))[0]);
    }

    // each key gives its letters, then its digit, then starts over
    @Test
    public void multiTapLettersOfEachKey() throws Exception {
        start();
        gameOver(0);
        // Letters, then the digit, then the first letter again: five taps of '2' give A, B, C, 2,
        // A. Keys 7 and 9 have four letters.
        String[] taps = {"ABC2A", "DEF3D", "GHI4G", "JKL5J", "MNO6M", "PQRS7P", "TUV8T", "WXYZ9W"};
        for (int k = 0; k < taps.length; k++) {
            for (char c : taps[k].toCharArray()) {
                key('2' + k);
                assertEquals(c, current());
            }
        }
    }

    // LSK empties the current letter, or on a blank one steps back and empties the one before
    @Test
    public void clearLetters() throws Exception {
        start();
        gameOver(0);
        // Another key moves the cursor on, so '3' puts D at 1.
        key('2', '3');
        assertEquals(1, get("nameCursor"));
        // The first LSK clears D and keeps the cursor; the second, on a blank, steps back.
        key(LSK);
        assertEquals(1, get("nameCursor"));
        assertEquals(' ', current());
        key(LSK);
        assertEquals(0, get("nameCursor"));
        assertEquals(' ', current());
    }

    // a new score lands in the top five in its place and the lower ones move down
    @Test
    public void newScoreMovesLowerOnesDown() throws Exception {
        start();
        int[] table = {500, 300, 100, 50, 0};
        RecordStore rs = RecordStore.openRecordStore("FloScoresDB", false);
        for (int i = 0; i < 5; i++) {
            // Scores are written low byte first, so 500 is 0xF4, 0x01.
            byte[] rank = {(byte) ('A' + i), ' ', ' ', ' ', ' ', ' ', (byte) table[i], (byte) (table[i] >> 8), 0, 0, 0, 0, 0, 0};
            rs.setRecord(i + 1, rank, 0, 14);
        }
        rs.closeRecordStore();
        // 200 falls between 300 and 100, and the last 0 drops out.
        gameOver(200);
        key('4', '5', RSK);
        waitFor("high scores", () -> get("state") == 5);
        String names = "";
        for (int i = 1; i <= 5; i++) {
            byte[] rank = record("FloScoresDB", i);
            names += (char) rank[0];
            assertEquals(new int[] {500, 300, 200, 100, 50}[i - 1], rank[6] & 0xff | (rank[7] & 0xff) << 8);
        }
        // '4' makes the new name start with G, which lands third.
        assertEquals("ABGCD", names);
    }
}
