import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest extends Game {
    // the intro plays, the main menu shows and a fresh store gets five blank high scores
    @Test
    public void introLeadsToMainMenuAndBlankScoreTable() throws Exception {
        start();
        // The main menu has no CONTINUE, as no game is saved.
        assertArrayEquals(new String[] {"START", "OPTIONS", "HIGHSCORES", "HELP", "EXIT"}, (String[]) obj("menuItems"));
        assertEquals(0, get("menuState"));
        RecordStore rs = RecordStore.openRecordStore("FloScoresDB", false);
        assertEquals(5, rs.getNumRecords());
        for (int i = 1; i <= 5; i++) {
            // All zero records are blank ranks: an empty name and score 0, which the table leaves
            // out.
            assertArrayEquals(new byte[14], rs.getRecord(i));
        }
        rs.closeRecordStore();
    }
}
