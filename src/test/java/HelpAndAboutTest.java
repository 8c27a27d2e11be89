/*
 * Opens the help and about texts from the main menu and checks their scrolling, then calls
 * splitText directly on a long line. The app starts once for both tests, so the first test must
 * end back on the main menu at state 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpAndAboutTest {
    private static Main app;

    @BeforeClass
    public static void startPhone() {
        app = Phone.startToMainMenu();
    }

    @Test
    public void helpScrollsAndAboutShowsTheVersion() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(app.textPaging);
        // Help must need more lines than fit on screen, or the down presses below would have
        // nothing to scroll.
        assertTrue(app.textLines.length > Main.visibleLines);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertTrue(app.textScroll > 0);
        int scroll = app.textScroll;
        Phone.press(Phone.UP);
        assertTrue(app.textScroll < scroll);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(app.textPaging);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(app.textPaging);
        assertEquals("1.0.0", app.getAppProperty("MIDlet-Version"));
        // The second text line carries the version read from the JAD's MIDlet-Version property.
        assertArrayEquals(Phone.encode("v 1.0.0", 1), app.textLines[1]);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(app.textPaging);
        assertEquals(0, app.canvas.state);
    }

    @Test
    public void splitTextBreaksOnWordsAndTildeWithinTheScreen() {
        String text = "one two three four five six seven eight nine ten eleven twelve thirteen~fourteen";
        byte[][] lines = app.splitText(Phone.encode(text, 1));
        StringBuilder words = new StringBuilder();
        for (byte[] line : lines) {
            assertTrue(app.menu.measure(1, line) <= GameCanvas.screenWidth - 10);
            // No line may end in -1, the byte a space encodes to, so a break drops the space it
            // falls on.
            assertTrue(line.length > 0 && line[line.length - 1] != -1);
            words.append(line.length).append(' ');
        }
        assertTrue(lines.length >= 3);
        // The tilde forces a break and is itself dropped, leaving fourteen alone on the last line.
        assertArrayEquals(Phone.encode("fourteen", 1), lines[lines.length - 1]);
        assertArrayEquals(Phone.encode("one two three four five six seven eight nine ten eleven twelve thirteen", 1),
                join(java.util.Arrays.copyOf(lines, lines.length - 1)));
    }

    /**
     * Concatenates the lines with one -1 byte between each pair, undoing breaks made at spaces; an
     * empty array gives an empty result.
     */
    private static byte[] join(byte[][] lines) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                out.write(-1);
            }
            out.write(lines[i], 0, lines[i].length);
        }
        return out.toByteArray();
    }
}
