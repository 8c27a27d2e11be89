/*
 * Starts with no stored settings and checks the first-run path. The language list (state 9)
 * appears with every image named in images.map loaded and 68 English texts. Left soft opens a text
 * page at state 10, and a second left soft reaches the main menu with music on and the settings
 * record saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsLanguagesThenMusicPromptThenMainMenu() throws Exception {
        Main app = Phone.start();
        assertFalse(Main.hasRecord("nastaveni"));
        Phone.waitUntil(() -> app.canvas.state == 9 && app.menu != null && !app.loading, 20000);

        DataInputStream map = new DataInputStream(Main.class.getResourceAsStream("/images.map"));
        // images.map starts with a count byte, followed by one byte for each image index.
        int count = map.read();
        for (int i = 0; i < count; i++) {
            assertNotNull(app.canvas.imageAt(map.read()));
        }
        String[] english = Phone.texts(app);
        assertEquals(68, english.length);
        assertEquals("language", english[57]);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> app.canvas.state == 10 && app.textPaging, 2000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> app.canvas.state == 0 && !app.textPaging, 2000);

        assertArrayEquals(Constants.menuIds, app.menuItems);
        assertTrue(Main.musicOn);
        assertTrue(Main.hasRecord("nastaveni"));
    }
}
