import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest extends Game {
    // SOUNDS opens on the current volume; each choice is saved and applied at once, and
    // OFF stops the theme that plays in the menu
    @Test
    public void soundVolumeIsSavedAndApplied() throws Exception {
        start();
        // OPTIONS, SOUNDS opens on the current volume, OFF at 0.
        key(DOWN, SELECT, SELECT);
        assertEquals(4, get("menuState"));
        assertEquals(0, get("menuSelection"));
        // LOW gives volume 33 and stores 1 in byte 5 of the saved game.
        key(DOWN, SELECT);
        assertEquals(33, get("volume"));
        assertEquals(1, record("FloDB", 1)[5]);
        waitFor("the theme", () -> player(0) == Player.STARTED);
        // SOUNDS reopens on the level chosen, LOW at 1.
        key(SELECT);
        assertEquals(1, get("menuSelection"));
        // HIGH gives 100 and stores 3; OFF gives 0 and stores 0.
        key(DOWN, DOWN, SELECT);
        assertEquals(100, get("volume"));
        assertEquals(3, record("FloDB", 1)[5]);
        key(SELECT, UP, UP, UP, SELECT);
        assertEquals(0, get("volume"));
        assertEquals(0, record("FloDB", 1)[5]);
        assertNotEquals(Player.STARTED, player(0));
    }

    // with sound on the theme stops as a level starts, and a scoring swap and a failed
    // swap start their players
    @Test
    public void soundsPlayInGame() throws Exception {
        start();
        soundOn();
        newGame();
        // The theme stops as the level starts, and player 3 waits for a score.
        assertNotEquals(Player.STARTED, player(0));
        assertNotEquals(Player.STARTED, player(3));
        scoreOf(UP, 0, 0, 1, 0, 2, 1);
        assertEquals(Player.STARTED, player(3));
        // Each explosion starts one of players 4 to 7, picked by sfxIndex.
        assertEquals(Player.STARTED, player(4 + get("sfxIndex")));
        assertNotEquals(Player.STARTED, player(1));
        // With no sevens no swap makes a line, so this one fails and starts player 1.
        arrange();
        swap(0, 0, RIGHT);
        assertEquals(Player.STARTED, player(1));
    }

    // VIBRATIONS opens on the current setting, and ON and OFF are saved
    @Test
    public void vibrationOpensOnCurrentSettingAndIsSaved() throws Exception {
        start();
        key(DOWN, SELECT, DOWN, SELECT);
        assertEquals(5, get("menuState"));
        assertEquals("OFF", selected());
        key(UP, SELECT);
        assertEquals(1, get("vibrationOn"));
        // Vibration adds 4 to byte 5, here with volume 0.
        assertEquals(4, record("FloDB", 1)[5]);
        key(DOWN, SELECT);
        assertEquals("ON", selected());
        key(DOWN, SELECT);
        assertEquals(0, get("vibrationOn"));
        assertEquals(0, record("FloDB", 1)[5]);
    }

    // volume and vibration are as they were left after a restart
    @Test
    public void settingsKeptAfterRestart() throws Exception {
        startKept(true);
        key(DOWN, SELECT, SELECT, DOWN, DOWN, SELECT, DOWN, SELECT, UP, SELECT);
        // The volume choice at index 2 stores 2, and vibration adds 4: 2 + 4 = 6.
        assertEquals(6, record("FloDB", 1)[5]);
        // Back to the main menu, then EXIT and YES.
        key(DOWN, DOWN, SELECT, UP, SELECT, DOWN, SELECT);
        waitFor("exit", () -> get("running") == 0);
        startKept(false);
        assertEquals(66, get("volume"));
        assertEquals(1, get("vibrationOn"));
        // The kept volume starts the theme again in the menu.
        waitFor("the theme", () -> player(0) == Player.STARTED);
    }
}
