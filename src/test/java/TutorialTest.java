/*
 * Walks the game's tutorial by key presses through the Phone helper, which presses keys and polls
 * a condition up to a timeout, and reads Main and GameCanvas fields after each step. It first
 * backs out early and expects screenState 1, state 0 and firstRun still true, then restarts
 * through startTutorial. Each later lesson is checked to ignore a key it does not teach and to act
 * on its own key. The end expects the tutorial flags cleared, a "save" record and the turn of side
 * 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    /**
     * Returns only once screenState is 2, sides exist and stage is 0, so callers can index
     * table.sides at once.
     */
    private static void startTutorial(Main app) {
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(7, app.canvas.state);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> app.screenState == 2 && app.canvas.sides != null && app.canvas.stage == 0, 5000);
    }

    @Test
    public void lessonsTakeOnlyTheirKeysThenPlayGoesOn() {
        Main app = Phone.startToMainMenu();
        GameCanvas table = app.canvas;
        startTutorial(app);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        assertEquals(2, table.stage);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(12, table.state);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> app.screenState == 1 && table.state == 0, 5000);
        assertTrue(app.firstRun);

        startTutorial(app);
        assertEquals(0, table.activeSide);
        Player2 player = table.sides[0];
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        int power = player.power;
        int angle = player.angle;
        // The same choice is made again below, so both presses push power the same way; here the
        // press must leave power unchanged, and later it must change it.
        Phone.press(power < 30 ? Phone.UP : Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press('#');
        assertEquals(power, player.power);
        assertTrue(table.turnReady);
        assertEquals(0, player.selected);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertNotEquals(angle, player.angle);
        Phone.waitUntil(() -> table.stage == 3, 5000);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(power < 30 ? Phone.UP : Phone.DOWN);
        assertNotEquals(power, player.power);
        Phone.waitUntil(() -> table.stage == 5, 5000);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press('#');
        assertEquals(0, player.selected);
        Phone.press(Phone.FIRE);
        assertFalse(table.turnReady);
        Phone.waitUntil(() -> table.stage == 7, 60000);
        assertEquals(0, table.activeSide);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        assertTrue(table.turnReady);
        Phone.press('#');
        assertNotEquals(0, player.selected);
        Phone.waitUntil(() -> table.stage == 9, 5000);

        Phone.press(Phone.LEFT_SOFT);
        assertEquals(-1, table.stage);
        assertFalse(table.runTutorial || app.busy || app.firstRun);
        Phone.waitUntil(() -> Main.hasRecord("save"), 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForTurn(app, 1);
    }
}
