/*
 * From the settings screen (state 2), fire and right toggle music off and on, left on the next row
 * clears firstRun, and fire on the row after turns vibration off. Three up presses then bring the
 * cursor back to 0. Overwriting the fields and calling loadSettings shows every change was stored,
 * along with language 0 and volume 10, and right soft returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void switchesToggleAreSavedAndReadBack() {
        Main app = Phone.startToMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, app.canvas.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(Main.musicOn);
        assertFalse(Phone.musicPlaying(app));
        Phone.press(Phone.RIGHT);
        assertTrue(Main.musicOn);
        Phone.waitUntil(() -> Phone.musicPlaying(app), 2000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertFalse(app.firstRun);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(Main.vibrationOn);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, app.selected);

        Main.musicOn = false;
        app.firstRun = true;
        Main.vibrationOn = true;
        Main.language = 5;
        app.loadSettings();
        assertTrue(Main.musicOn);
        assertFalse(app.firstRun);
        assertFalse(Main.vibrationOn);
        assertEquals(0, Main.language);
        assertEquals(10, Main.volume);

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, app.canvas.state);
        assertTrue(app.refresh);
    }
}
