/*
 * Starts a two-player game and works through the menu that right soft opens during play (menuId
 * 1). That menu stops the music and sets refresh and busy until left soft resumes. The test then
 * opens and cancels the entries further down, reads a text page with titleId 4, and restarts the
 * level through state 13. It finally leaves through state 12 to the main menu with music playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void menuItemsDuringPlay() {
        Main app = Phone.startToMainMenu();
        GameCanvas table = app.canvas;
        Phone.newGame(app, true, 0, 1);
        Phone.waitForMusicStart(app);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(app.refresh && app.busy);
        assertEquals(1, app.menuId);
        assertFalse(Phone.musicPlaying(app));
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(app.refresh || app.busy);
        Phone.waitUntil(() -> Phone.musicPlaying(app), 5000);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, table.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(app.refresh && table.state == -1 && app.menuId == 1);

        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(app.textPaging && app.titleId == 4);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(app.refresh && !app.textPaging);

        // Holding the old first ball lets the wait below detect the rebuilt level, since a restart
        // puts a new object in table.balls[0].
        Ball ball = table.balls[0];
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(13, table.state);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> table.balls != null && table.balls[0] != ball && !app.loading, 5000);
        assertEquals(-1, table.state);
        assertFalse(app.busy);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(12, table.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(app.refresh && table.state == -1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> app.screenState == 1 && table.state == 0, 5000);
        assertTrue(Phone.musicPlaying(app));
    }
}
