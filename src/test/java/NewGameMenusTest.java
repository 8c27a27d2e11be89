/*
 * Walks the new-game screens forward and back with the soft keys. It passes the player-count menu
 * (menuId 2) and the difficulty menu (menuId 3), where right soft steps back one screen. It then
 * reaches a character cursor at state 1 that wraps over five positions, and the table menu (menuId
 * 5). It ends on level 1 with only side 1 computer-controlled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameMenusTest {
    @Test
    public void menusStepForwardAndBackToAOnePlayerGame() {
        Main app = Phone.startToMainMenu();
        // The first new game passes through state 7, and right soft moves on from it.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> app.canvas.state == 7, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(() -> app.canvas.state == 4 && app.menuId == 2, 2000);
        assertFalse(app.firstRun);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, app.canvas.state);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, app.canvas.state);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, app.menuId);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, app.menuId);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, app.canvas.state);
        assertEquals(2, app.canvas.difficulty);

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, app.menuId);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, app.canvas.difficulty);
        int cursor = app.canvas.menuCursor;
        Phone.press(Phone.RIGHT);
        // One right press moves the cursor one place and wraps after the fifth, so 4 becomes 0.
        assertEquals((cursor + 1) % 5, app.canvas.menuCursor);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(6, app.canvas.state);
        assertEquals((cursor + 1) % 5, app.canvas.pickedA);
        // The other side must end up with a different character from the one picked.
        assertNotEquals(app.canvas.pickedA, app.canvas.pickedB);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, app.canvas.state);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(5, app.menuId);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> app.screenState == 2 && !app.loading && app.canvas.sides != null, 5000);
        assertEquals(1, app.canvas.levelIndex);
        assertEquals(-1, app.canvas.state);
        assertFalse(app.canvas.sides[0].computer);
        assertTrue(app.canvas.sides[1].computer);
    }
}
