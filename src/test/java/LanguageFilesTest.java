/*
 * Reads every language resource in Constants.textPaths as UTF-8 and checks it holds 68 entries,
 * each ended by a bar. Every non-space character must encode to a glyph in the font its entry is
 * drawn with.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LanguageFilesTest {
    /** Ids drawn with font 0, the menus and titles. */
    private static final List<Integer> FONT_0 = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15,
            18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 56, 57, 64, 66);

    @Test
    public void everyLanguageHasAllEntriesInCharactersTheFontsDraw() throws Exception {
        for (String path : Constants.textPaths) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = Main.class.getResourceAsStream(path)) {
                for (int b; (b = in.read()) != -1;) {
                    bytes.write(b);
                }
            }
            String text = new String(bytes.toByteArray(), "UTF-8");
            assertTrue(path, text.endsWith("|"));
            // The -1 limit keeps the empty string after the final bar, so 68 bar-ended entries
            // split into 69 parts.
            String[] entries = text.split("\\|", -1);
            assertEquals(path, 69, entries.length);
            for (int id = 0; id < 68; id++) {
                int font = FONT_0.contains(id) ? 0 : 1;
                // Spaces are skipped because they too encode to -1, the byte this check rejects.
                for (char c : entries[id].replace(" ", "").toCharArray()) {
                    for (byte glyph : Phone.encode(String.valueOf(c), font)) {
                        assertTrue(path + " entry " + id + " '" + c + "'", glyph != -1);
                    }
                }
            }
        }
    }
}
