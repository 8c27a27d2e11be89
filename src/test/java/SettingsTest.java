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
        assertFalse(Main.hardMode);
        assertFalse(Phone.musicPlaying(app));
        Phone.press(Phone.RIGHT);
        assertTrue(Main.hardMode);
        Phone.waitUntil(() -> Phone.musicPlaying(app), 2000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertFalse(app.firstRun);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(Main.musicOn);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, app.selected);

        Main.hardMode = false;
        app.firstRun = true;
        Main.musicOn = true;
        Main.level = 5;
        app.loadSettings();
        assertTrue(Main.hardMode);
        assertFalse(app.firstRun);
        assertFalse(Main.musicOn);
        assertEquals(0, Main.level);
        assertEquals(10, Main.volume);

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, app.canvas.state);
        assertTrue(app.refresh);
    }
}
