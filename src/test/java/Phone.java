import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the program runs (MicroEmulator's headless mode, in this JVM,
 * records in memory) and presses its keys as a user would.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static Main start() {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Main",
                "--propertiesjad", System.getProperty("microemu.jad")});
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Main, 10000);
        return (Main) MIDletBridge.getCurrentMIDlet();
    }

    /** Holds a key for more than one 50 ms tick, then lets it go. */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        sleep(120);
        display.keyReleased(key);
        sleep(120);
    }

    static void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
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
