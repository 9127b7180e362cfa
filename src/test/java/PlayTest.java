import static org.junit.Assert.*;

import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Test;

public class PlayTest extends Game {
    // START, NEW GAME starts level 1 with a clean board of six kinds of shoe and the HUD
    @Test
    public void newGameStartsLevelOne() throws Exception {
        start();
        key(SELECT);
        // The submenu opens on NEW GAME because CONTINUE is hidden with no saved game.
        assertEquals("NEW GAME", selected());
        newGame();
        assertEquals(1, get("level"));
        assertEquals(6, get("shoeKinds"));
        assertEquals(20, get("barTarget"));
        assertFalse(triplet());
        // Any pixel other than the colour 0x6e285a in the top 240 by 28 strip counts as the HUD.
        assertTrue("HUD", drawn(0, 0, 240, 28, 0x6e285a));
    }

    // a swap that lines up three scores and explodes; one that makes no line rolls back;
    // one with a shoe of the same kind does nothing
    @Test
    public void swapsScoreRollBackOrDoNothing() throws Exception {
        start();
        newGame();
        TiledLayer g = grid();
        int[] same = null, none = null, match = null;
        // a board with no swap that lines up three is rare: LSK shuffles it then
        for (int tries = 0; match == null; tries++) {
            if (tries > 0) {
                key(LSK);
                // A shuffle makes the earlier pair stale.
                same = null;
            }
            // Each cell is swapped with its right neighbour in place, tested and put back, so the
            // board is unchanged.
            for (int c = 0; c < 7; c++) {
                for (int r = 0; r < 8; r++) {
                    int a = g.getCell(c, r), b = g.getCell(c + 1, r);
                    if (a == b) {
                        same = new int[] {c, r};
                        continue;
                    }
                    g.setCell(c, r, b);
                    g.setCell(c + 1, r, a);
                    if (triplet()) {
                        match = new int[] {c, r};
                    } else {
                        none = new int[] {c, r};
                    }
                    g.setCell(c, r, a);
                    g.setCell(c + 1, r, b);
                }
            }
        }
        int[] before = cells();
        // This swap makes no line, so it must roll back with no points.
        swap(none[0], none[1], RIGHT);
        assertArrayEquals(before, cells());
        assertEquals(0, get("levelScore"));
        // A board may hold no two alike side by side; this step is then skipped.
        if (same != null) {
            moveTo(same[0], same[1]);
            key(SELECT, RIGHT);
            assertEquals(9, get("state"));
            assertArrayEquals(before, cells());
        }
        swap(match[0], match[1], RIGHT);
        // At least the 30 of a run of three; cascades can add more.
        assertTrue(get("levelScore") >= 30);
        assertTrue(get("barTarget") > 20);
        assertFalse(triplet());
    }

    // LSK refills the board at random with no triplet on it and takes 500 points, the level
    // score first, then the total, which stops at 0
    @Test
    public void shuffleRefillsCleanBoardForPoints() throws Exception {
        start();
        newGame();
        set("levelScore", 50000);
        // 100 shuffles of 500 take 50000 down to 0.
        for (int i = 1; i <= 100; i++) {
            int[] before = cells();
            // Pressed without release; the wait on the score paces each shuffle.
            display().keyPressed(LSK);
            // After shuffle 1, 50000 - 500 = 49500 is left.
            int left = 50000 - 500 * i;
            waitFor("shuffle " + i, () -> get("levelScore") == left);
            assertFalse("triplet after shuffle " + i, triplet());
            assertFalse(java.util.Arrays.equals(before, cells()));
        }
        set("levelScore", 100);
        set("totalScore", 300);
        // 500 takes the level's 100, then 400 from a total of 300, which stops at 0.
        key(LSK);
        assertEquals(0, get("levelScore"));
        assertEquals(0, get("totalScore"));
    }

    // RSK pauses into RESUME / SETTINGS / MAIN MENU, MAIN MENU asks, NO and RESUME return
    // to the same game; a pause by the phone saves the level being played
    @Test
    public void pauseAndResume() throws Exception {
        start();
        newGame();
        int[] board = cells();
        key(RSK);
        assertEquals(1, get("state"));
        assertEquals(1, get("paused"));
        // The pause menu opens on RESUME, at index 1.
        assertEquals(1, get("menuSelection"));
        key(DOWN, DOWN, SELECT);
        assertEquals(6, get("menuState"));
        // The question opens on NO, and SELECT returns to the pause menu (menuState 1).
        assertEquals("NO", selected());
        key(SELECT);
        assertEquals(1, get("menuState"));
        key(SELECT);
        assertEquals(9, get("state"));
        assertArrayEquals(board, cells());
        // A pause by the phone opens the menu and saves level 1 in byte 0 of the saved game.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(1, get("state"));
        assertEquals(1, record("FloDB", 1)[0]);
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        sleep(160);
        key(SELECT);
        assertEquals(9, get("state"));
        assertArrayEquals(board, cells());
    }

    // a run of 3 scores 30, 4 scores 80 and 5 scores 150, in a row or a column
    @Test
    public void runScores() throws Exception {
        start();
        newGame();
        // Sevens at (0,0) and (1,0); swapping (2,1) UP puts a third at (2,0), a run of 3 in row 0.
        assertEquals(30, scoreOf(UP, 0, 0, 1, 0, 2, 1));
        assertEquals(80, scoreOf(UP, 0, 0, 1, 0, 3, 0, 2, 1));
        assertEquals(150, scoreOf(UP, 0, 0, 1, 0, 3, 0, 4, 0, 2, 1));
        // Sevens at (0,0) and (0,1); swapping (1,2) LEFT completes column 0.
        assertEquals(30, scoreOf(LEFT, 0, 0, 0, 1, 1, 2));
    }

    // new shoes that line up explode and score again
    @Test
    public void cascadesScore() throws Exception {
        start();
        newGame();
        set("shoeKinds", 1);
        arrange(0, 0, 1, 0, 2, 1);
        moveTo(2, 1);
        key(SELECT, UP);
        waitFor("a cascade", () -> get("levelScore") >= 60);
        set("shoeKinds", 6);
        waitFor("play", () -> get("state") == 9);
    }

    // with nothing selected the cursor wraps; with a shoe selected it stays at the edge and
    // nothing is swapped
    @Test
    public void cursorWrapsOnlyWithoutSelection() throws Exception {
        start();
        newGame();
        int[] board = cells();
        // UP and LEFT from (0,0) wrap to (7,7).
        key(UP, LEFT);
        assertEquals(7, get("cursorRow"));
        assertEquals(7, get("cursorCol"));
        // With a shoe selected, arrows at the edge keep the cursor there.
        key(SELECT, DOWN, SELECT, RIGHT);
        assertEquals(7, get("cursorRow"));
        assertEquals(7, get("cursorCol"));
        // DOWN and RIGHT wrap back to (0,0); arrows with a selection at that edge neither move nor
        // swap.
        key(DOWN, RIGHT, SELECT, UP, SELECT, LEFT);
        assertEquals(0, get("cursorRow"));
        assertEquals(0, get("cursorCol"));
        assertEquals(9, get("state"));
        assertEquals(0, get("selecting"));
        assertArrayEquals(board, cells());
    }

    static int[] cells() {
        int[] all = new int[64];
        for (int i = 0; i < 64; i++) {
            // Row-major: i = 9 is column 1, row 1.
            all[i] = grid().getCell(i % 8, i / 8);
        }
        return all;
    }
}
