/*
 * Plays three one-player matches to their end by taking balls off directly instead of aiming real
 * shots, and checks the winner shown once screenState reaches 4. The winner is 0 when side 1 loses
 * its last ball, 1 in the reverse case, and -1 when both sides empty in the same turn. Left soft
 * on that screen starts another match; right soft returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GameOverTest {
    /**
     * Leaves the side one of its balls still on the table, rolling into the middle pocket on its
     * left (-1) or right (1).
     */
    private static void lastBallIntoPocket(GameCanvas table, int side, int direction) {
        Ball last = null;
        for (Ball ball : table.sides[side].balls) {
            if (last == null && !ball.isOut()) {
                last = ball;
            } else {
                // Every other ball is set to state 2, taking it off the table, and sideCounts is
                // then set by hand to match the single ball left.
                ball.state = 2;
            }
        }
        table.sideCounts[side] = 1;
        Phone.rollIntoPocket(last, direction);
    }

    @Test
    public void resultScreenThenPlayAgainOrMainMenu() {
        Main app = Phone.startToMainMenu();
        GameCanvas table = app.canvas;
        Phone.newGame(app, false, 0, 2);
        Phone.waitForTurn(app, 0);
        lastBallIntoPocket(table, 1, -1);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> app.screenState == 4, 20000);
        assertEquals(0, table.winner);
        assertFalse(Main.hasRecord("save"));

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> app.screenState == 2 && !app.loading && table.sides != null, 5000);
        assertEquals(1, table.levelIndex);
        assertEquals(5, table.sideCounts[1]);
        Phone.waitForTurn(app, 0);
        lastBallIntoPocket(table, 0, 1);
        // Clearing turnReady takes the place of the FIRE press used in the first match, so the
        // turn runs on while the rolled ball drops.
        table.turnReady = false;
        Phone.waitUntil(() -> app.screenState == 4, 20000);
        assertEquals(1, table.winner);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> app.screenState == 2 && !app.loading && table.sides != null, 5000);
        Phone.waitForTurn(app, 0);
        lastBallIntoPocket(table, 0, 1);
        lastBallIntoPocket(table, 1, -1);
        table.turnReady = false;
        Phone.waitUntil(() -> app.screenState == 4, 20000);
        assertEquals(-1, table.winner);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(() -> app.screenState == 1 && table.state == 0, 5000);
    }
}
