/*
 * On first start, moving through the language list (state 9) changes Main.language and entry 57 of
 * the loaded texts at once, and confirming keeps the choice. Reopened later from settings, the
 * list restores the earlier language when left with right soft. Confirming there saves the new
 * one, as loadSettings reading back 5 shows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguagesTest {
    @Test
    public void listSwitchesTextsAtOnceAndSelectKeepsTheLanguage() {
        Main app = Phone.start();
        Phone.waitUntil(() -> app.canvas.state == 9 && app.menu != null && !app.loading, 20000);
        Phone.press(Phone.DOWN);
        assertEquals(1, Main.language);
        assertEquals("jazyk", Phone.texts(app)[57]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("sprache", Phone.texts(app)[57]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(10, app.canvas.state);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> app.canvas.state == 0, 2000);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(9, app.canvas.state);
        Phone.press(Phone.UP);
        assertEquals("langue", Phone.texts(app)[57]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, app.canvas.state);
        assertEquals(3, Main.language);
        assertEquals("sprache", Phone.texts(app)[57]);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, app.canvas.state);
        assertEquals("idioma", Phone.texts(app)[57]);
        // Clearing the field first shows that the 5 comes from the stored settings and not from
        // memory.
        Main.language = 0;
        app.loadSettings();
        assertEquals(5, Main.language);
    }
}
