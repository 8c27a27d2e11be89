/*
 * Pockets one ball from each side of a one-player match, lets the computer's turn begin, and
 * leaves to the main menu, which must then offer the continue items. Continuing must restore the
 * same level, difficulty, side to move, characters, counts and ball spots. Choosing the next item
 * instead asks first at state 11. Right soft there keeps the save, while left soft deletes it and
 * moves on to state 4.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SaveAndContinueTest {
    /** Side, count, characters, side to move and the spots of the balls still on the table. */
    private static List<Integer> match(GameCanvas table) {
        List<Integer> match = new ArrayList<Integer>();
        match.add(table.levelIndex);
        match.add(table.difficulty);
        match.add(table.activeSide);
        match.add(table.pickedA);
        match.add(table.pickedB);
        for (int side = 0; side < 2; side++) {
            match.add((int) table.sideCounts[side]);
            for (Ball ball : table.sides[side].balls) {
                if (!ball.isOut()) {
                    match.add(ball.fixX);
                    match.add(ball.fixY);
                }
            }
        }
        return match;
    }

    /**
     * Opens the in-game menu, takes the item above the first to reach state 12, confirms it with a
     * second left soft, and waits for the main menu.
     */
    private static void toMainMenu(Main app) {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> app.screenState == 1 && app.canvas.state == 0, 5000);
    }

    @Test
    public void aSavedMatchContinuesFromTheMainMenu() {
        Main app = Phone.startToMainMenu();
        GameCanvas table = app.canvas;
        Phone.newGame(app, false, 1, 1);
        Phone.waitForTurn(app, 0);
        Phone.rollIntoPocket(table.sides[0].balls[4], -1);
        Phone.rollIntoPocket(table.sides[1].balls[4], 1);
        // Fire ends side 0's turn, so the computer is the side to move when the match is left.
        Phone.press(Phone.FIRE);
        Phone.waitForTurn(app, 1);
        Phone.sleep(200);
        List<Integer> saved = match(table);
        assertTrue(table.sideCounts[0] < 5 && table.sideCounts[1] < 5);

        toMainMenu(app);
        assertArrayEquals(Constants.continueMenuIds, app.menuItems);
        Phone.press(Phone.LEFT_SOFT);
        // A side-1 count below 5 shows the saved counts were read back rather than a fresh table
        // set up.
        Phone.waitUntil(() -> app.screenState == 2 && table.sides != null && table.sideCounts[1] < 5, 5000);
        Phone.sleep(200);
        assertEquals(saved, match(table));
        Phone.waitUntil(() -> !table.turnReady, 10000);

        toMainMenu(app);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(11, table.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, table.state);
        assertTrue(Main.hasRecord("save"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(Main.hasRecord("save"));
        assertEquals(4, table.state);
    }
}
