/*
 * Starts a two-player game from the main menu by keys, checks that a pick can be undone and that
 * the two picks differ and both sides are human, then has each side fire once. The RIGHT_SOFT
 * after a pick must reset pickedA to -1 and put menuCursor back where it stood before the LEFT
 * presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TwoPlayersGameTest {
    @Test
    public void bothSidesTakeTurnsByKeys() {
        Main app = Phone.startToMainMenu();
        GameCanvas table = app.canvas;
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, table.state);
        int first = table.menuCursor;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(first, table.pickedA);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.LEFT);
            assertNotEquals(first, table.menuCursor);
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, table.pickedA);
        assertEquals(first, table.menuCursor);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertNotEquals(table.pickedA, table.pickedB);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> app.screenState == 2 && !app.loading && table.sides != null, 5000);
        assertFalse(table.sides[0].computer);
        assertFalse(table.sides[1].computer);

        for (int turn = 0; turn < 2; turn++) {
            int side = table.activeSide;
            Phone.press(Phone.FIRE);
            assertFalse(table.turnReady);
            // 1 - side maps 0 to 1 and 1 to 0, so the two rounds give each side one shot.
            Phone.waitForTurn(app, 1 - side);
        }
    }
}
