import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the program runs (MicroEmulator's headless mode, in this JVM,
 * records in memory) and presses its keys as a user would.
 */
final class Phone {
    /**
     * Key codes the emulator passes for the soft keys, fire and the arrows.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static Main start() {
        // Uses a resizable device at 240×320. The JAD path comes from the microemu.jad system
        // property.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Main",
                "--propertiesjad", System.getProperty("microemu.jad")});
        // The MIDlet is started on another thread, so it is polled for.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Main, 10000);
        return (Main) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and answers the first start: English, music on. */
    static Main startToMainMenu() {
        Main app = start();
        // State 9 is the language list on a first start. Keys are ignored until loading ends.
        waitUntil(() -> app.canvas.state == 9 && app.menu != null && !app.loading, 20000);
        // The first left soft keeps English, and the second answers yes to the music prompt.
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitUntil(() -> app.canvas.state == 0 && app.refresh, 2000);
        return app;
    }

    /** From the main menu with no save: new game, players, difficulty, characters, table item. */
    static void newGame(Main app, boolean twoPlayers, int difficulty, int tableItem) {
        press(LEFT_SOFT);
        // State 7 shows only before the first game, and right soft passes it.
        if (app.canvas.state == 7) {
            press(RIGHT_SOFT);
        }
        waitUntil(() -> app.canvas.state == 4, 2000);
        // Two players is the second item and skips the difficulty choice. One player moves down
        // once per difficulty step from the first.
        if (twoPlayers) {
            press(DOWN);
            press(LEFT_SOFT);
            press(LEFT_SOFT);
        } else {
            press(LEFT_SOFT);
            for (int i = 0; i < difficulty; i++) {
                press(DOWN);
            }
            press(LEFT_SOFT);
        }
        // Confirms the character, which leads on to the table menu (state 6).
        press(LEFT_SOFT);
        waitUntil(() -> app.canvas.state == 6, 2000);
        for (int i = 0; i < tableItem; i++) {
            press(DOWN);
        }
        press(LEFT_SOFT);
        waitUntil(() -> app.screenState == 2 && !app.loading && app.canvas.sides != null, 5000);
    }

    /** Waits until every ball has stopped and the side to move may play. */
    static void waitForTurn(Main app, int side) {
        // Sixty seconds leaves room for a computer shot and for every ball to stop.
        waitUntil(() -> app.canvas.turnReady && app.canvas.activeSide == side, 60000);
    }

    /**
     * Rolls the resting ball into the middle pocket on the table's left (-1) or right (1), as a shot
     * does. The game loop sets it moving itself, so no write here can undo the pocketing; this
     * returns once it has.
     */
    static void rollIntoPocket(Ball ball, int direction) {
        // Direction -1 puts the ball at x 40 and 1 puts it at x 192, both on row 160. The speed
        // 3072 is enough to reach the pocket.
        ball.setPos(116 + direction * 76, 160);
        ball.velX = direction * 3072;
        waitUntil(() -> ball.state != 4, 2000);
    }

    /** The glyph bytes that the font draws for the text. */
    static byte[] encode(String text, int font) {
        try {
            // encode is private to BitmapFont, so it is reached by reflection. Any failure becomes
            // an assertion error.
            java.lang.reflect.Method encode = BitmapFont.class.getDeclaredMethod("encode", String.class, int.class);
            encode.setAccessible(true);
            return (byte[]) encode.invoke(null, text, font);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the language in use. */
    static String[] texts(Main app) {
        try {
            java.lang.reflect.Field texts = BitmapFont.class.getDeclaredField("texts");
            texts.setAccessible(true);
            // texts lives on the BitmapFont held in app.menu.
            return (String[]) texts.get(app.menu);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static javax.microedition.media.Player music(Main app) {
        try {
            java.lang.reflect.Field players = MusicPlayer.class.getDeclaredField("players");
            players.setAccessible(true);
            javax.microedition.media.Player[] all = (javax.microedition.media.Player[]) players.get(app.player);
            // players is null until the music is loaded, and entry 0 is the music track.
            return all == null ? null : all[0];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the music player is playing. */
    static boolean musicPlaying(Main app) {
        javax.microedition.media.Player player = music(app);
        return player != null && player.getState() == javax.microedition.media.Player.STARTED;
    }

    /** Waits for the start of a pass of the music, so that no end of it races with what follows. */
    static void waitForMusicStart(Main app) {
        // 400000 µs is 0.4 s into a pass, far enough from the end that the track cannot wrap
        // during the steps that follow.
        waitUntil(() -> musicPlaying(app) && mediaTime(app) > 0 && mediaTime(app) < 400000, 5000);
    }

    /** How far the music has played, in microseconds. */
    static long mediaTime(Main app) {
        javax.microedition.media.Player player = music(app);
        return player == null ? 0 : player.getMediaTime();
    }

    /** Holds a key for more than one 50 ms tick, then lets it go. */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        sleep(160);
        display.keyReleased(key);
        // The 100 ms after release keeps the next press out of the same tick.
        sleep(100);
    }

    static void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so it is polled every 20 ms and a true
        // result wins even at timeout.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
