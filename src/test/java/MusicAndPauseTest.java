/*
 * Watches the menu music's media time until it drops, which shows the track ended and began again.
 * Pausing the MIDlet must stop the player. Resuming in the main menu restarts the music, while
 * resuming during a game opens the pause menu and holds the music until left soft.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MusicAndPauseTest {
    @Test
    public void musicLoopsAndPausingReleasesIt() throws Exception {
        Main app = Phone.startToMainMenu();
        Phone.waitUntil(() -> Phone.musicPlaying(app), 2000);
        long played = 0;
        boolean ended = false;
        // Takes up to 250 samples 20 ms apart, about five seconds, looking for a time lower than
        // the one before.
        for (int i = 0; i < 250 && !ended; i++) {
            long now = Phone.mediaTime(app);
            ended = now < played;
            played = now;
            Phone.sleep(20);
        }
        assertTrue(ended);
        Phone.waitUntil(() -> Phone.musicPlaying(app) && Phone.mediaTime(app) > 0, 2000);

        MIDletAccess phone = MIDletBridge.getMIDletAccess(app);
        Phone.waitForMusicStart(app);
        phone.pauseApp();
        assertFalse(Phone.musicPlaying(app));
        phone.startApp();
        Phone.waitUntil(() -> Phone.musicPlaying(app), 2000);

        Phone.newGame(app, false, 0, 1);
        Phone.waitForMusicStart(app);
        phone.pauseApp();
        assertFalse(Phone.musicPlaying(app));
        phone.startApp();
        Phone.waitUntil(() -> app.refresh && app.menuId == 1 && app.busy, 2000);
        assertFalse(Phone.musicPlaying(app));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> Phone.musicPlaying(app), 2000);
        assertFalse(app.busy);
    }
}
