/** Texts and constants. */
public interface Constants {
    /**
     * textPaths, langCodes and langNames each hold six entries in the same order, so one index
     * picks the same language in all three arrays.
     */
    String[] textPaths = {"/text_en.txb", "/text_cz.txb", "/text_fr.txb", "/text_ge.txb", "/text_it.txb", "/text_sp.txb"};
    String[] langCodes = {"en", "cs", "fr", "ge", "it", "sp"};
    String[] langNames = {"english", "čeština", "français", "deutsch", "italiano", "español"};
    /**
     * continueMenuIds is menuIds with 7 placed in front.
     */
    int[] continueMenuIds = {7, 2, 3, 4, 5, 6};
    int[] menuIds = {2, 3, 4, 5, 6};
    int[] gameMenuIds = {7, 8, 3, 4, 56};
    int[] playerMenuIds = {9, 10};
    int[] difficultyMenuIds = {11, 12, 13};
    int[] tableMenuIds = {23, 24, 25, 26, 28, 27};
    /**
     * A -1 entry marks a slot with no text id; the ten slots alternate from index 2 onward.
     */
    int[] stageTextIds = {33, 34, -1, 35, -1, 36, -1, 37, -1, 38};
    /**
     * Each row is a {letter, mark} pair, but the apostrophe row holds a single char, so code
     * reading index 1 must check the row length first.
     */
    char[][] accentChars = {{'e', 'ˇ'}, {'s', 'ˇ'}, {'c', 'ˇ'}, {'r', 'ˇ'}, {'z', 'ˇ'}, {'y', '´'}, {'a', '´'}, {'i', '´'}, {'e', '´'}, {'u', '´'}, {'u', '•'}, {'d', 'ˇ'}, {'t', 'ˇ'}, {'n', 'ˇ'}, {'e', '`'}, {'a', '`'}, {'e', '^'}, {'\''}, {'u', '^'}, {'a', '¨'}, {'u', '¨'}, {'o', '¨'}, {'u', '`'}, {'n', '♣'}, {'o', '´'}, {'i', '`'}};
    /**
     * alphabets, accentSets, alphabetSizes and glyphWidths are indexed alike. glyphWidths holds
     * {x, width} per glyph in alphabet order, so editing an alphabet means editing its row too.
     */
    String[] alphabets = {"abcdefghijklmnopqrstuvwxyz´ˇ1234567890ß`¨•!^♣¡'.", "abcdefghijklmnopqrstuvwxyz({[<!@#$%&*?_+-:,.'/>]})0123456789´ˇß`¨•^♣¡¿▼ç", "0123456789"};
    String[] accentSets = {"´ˇ`¨•^♣", "´ˇ`¨•^♣", ""};
    int[] alphabetSizes = {26, 26, 5};
    /**
     * Row 0 has 48 {x, width} entries, one per character of alphabets[0]; x restarts at 4 from the
     * 27th glyph on, as it does again in the other rows.
     */
    short[][][] glyphWidths = {{{4, 15}, {28, 14}, {50, 15}, {75, 12}, {98, 12}, {122, 13}, {141, 17}, {166, 13}, {192, 7}, {212, 13}, {235, 14}, {258, 12}, {280, 16}, {304, 14}, {325, 17}, {351, 12}, {371, 17}, {394, 17}, {416, 16}, {440, 16}, {464, 14}, {487, 16}, {508, 20}, {532, 17}, {558, 13}, {580, 14}, {4, 15}, {28, 14}, {51, 10}, {76, 12}, {99, 13}, {120, 14}, {143, 15}, {167, 13}, {191, 12}, {213, 13}, {236, 15}, {258, 16}, {280, 16}, {306, 6}, {323, 22}, {350, 12}, {375, 6}, {398, 8}, {417, 9}, {438, 6}, {451, 5}, {459, 6}}, {{0, 7}, {8, 7}, {16, 7}, {24, 7}, {32, 7}, {40, 7}, {48, 7}, {56, 7}, {65, 4}, {72, 7}, {80, 7}, {88, 7}, {95, 10}, {104, 7}, {112, 7}, {120, 7}, {128, 8}, {136, 7}, {144, 7}, {152, 8}, {160, 7}, {168, 7}, {175, 10}, {184, 7}, {192, 7}, {200, 7}, {0, 5}, {8, 6}, {16, 6}, {24, 7}, {34, 4}, {39, 10}, {48, 9}, {56, 9}, {64, 8}, {72, 9}, {80, 8}, {88, 7}, {96, 7}, {104, 8}, {112, 8}, {120, 7}, {130, 6}, {136, 6}, {146, 3}, {151, 10}, {160, 7}, {169, 6}, {177, 6}, {185, 6}, {192, 7}, {201, 5}, {-1, 7}, {7, 7}, {15, 7}, {23, 7}, {31, 7}, {39, 7}, {47, 7}, {55, 7}, {66, 3}, {73, 4}, {80, 7}, {89, 3}, {96, 8}, {106, 3}, {113, 4}, {121, 6}, {130, 3}, {136, 6}, {194, 6}, {144, 6}}, {{0, 10}, {12, 6}, {21, 7}, {31, 7}, {40, 9}, {1, 8}, {10, 10}, {20, 9}, {31, 8}, {40, 9}}};
    /**
     * Five {red, green, blue} triples, each component in 0..255.
     */
    int[][] colours = {{255, 50, 71}, {22, 83, 229}, {204, 107, 28}, {225, 188, 0}, {202, 39, 139}};
    short[][] sidePocketRanges = {{0, 71}, {145, 178}, {248, 1000}};
    short[][] endPocketRanges = {{0, 51}, {188, 1000}};
    /**
     * Six {x, y} pairs.
     */
    int[][] markerPositions = {{12, 236}, {8, 121}, {10, 30}, {174, 32}, {206, 120}, {151, 214}};
    int[][] scoreBoxes = {{78, 23, 25, 12}, {135, 23, 25, 12}};
    /**
     * Each count equals the length of the matching frameSequences row ({1, 2, 3, 2} has 4), and
     * frameCounts, frameSequences, repeatCounts, frameDelays and baseFrames all hold six entries
     * indexed alike, so change them together.
     */
    int[] frameCounts = {4, 1, 7, 5, 4, 2};
    int[][] frameSequences = {{1, 2, 3, 2}, {1}, {1, 2, 3, 4, 5, 6, 7}, {1, 2, 3, 2, 3}, {1, 2, 3, 2}, {1, 2}};
    int[] repeatCounts = {2, 0, 0, 1, 1, 5};
    int[] frameDelays = {1, 8, 1, 1, 1, 1};
    //index of sprite images
    int[] baseFrames = {50, 54, 56, 64, 68, 72};
    /**
     * Interface fields are implicitly public static final, so this runs once when Constants is
     * initialised, and because checkStarted() only returns true, started is always true.
     */
    boolean started = checkStarted();

    static boolean checkStarted() {
        return true;
    }
}
