/*
 * Drives the main menu with emulated key presses. Up then left soft reaches canvas state 8, and
 * left soft there goes back to state 0. Right soft there ends the MIDlet, which shows as its
 * emulator context turning null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() {
        Main app = Phone.startToMainMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(8, app.canvas.state);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, app.canvas.state);
        assertFalse(app.textPaging);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(8, app.canvas.state);
        assertNotNull(MIDletBridge.getMIDletContext(app));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(() -> MIDletBridge.getMIDletContext(app) == null, 2000);
    }
}
