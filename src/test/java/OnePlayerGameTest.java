/*
 * Starts a one-player game on difficulty 2 and, once side 0 may move, checks the controls. Left
 * changes the aim angle, up or down changes power within 5 to 30, and the hash and star keys move
 * the selected index forward and back. Fire ends the turn, after which the computer side shoots
 * and play returns to side 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OnePlayerGameTest {
    @Test
    public void playerAimsAndShootsThenTheComputerShoots() {
        Main app = Phone.startToMainMenu();
        Phone.newGame(app, false, 2, 1);
        GameCanvas table = app.canvas;
        assertEquals(5, table.sideCounts[0]);
        assertEquals(159 - 33, table.sides[0].balls[0].posY);
        if (table.activeSide == 1) {
            Phone.waitUntil(() -> !table.turnReady, 10000);
        }
        Phone.waitForTurn(app, 0);
        Player2 player = table.sides[0];

        int angle = player.angle;
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertNotEquals(angle, player.angle);
        int power = player.power;
        // Up is pressed unless power is already at its top of 30, so the one press must change it.
        Phone.press(power < 30 ? Phone.UP : Phone.DOWN);
        assertNotEquals(power, player.power);
        assertTrue(player.power >= 5 && player.power <= 30);
        int selected = player.selected;
        Phone.press('#');
        assertNotEquals(selected, player.selected);
        Phone.press('*');
        assertEquals(selected, player.selected);

        Phone.press(Phone.FIRE);
        assertFalse(table.turnReady);
        Phone.waitForTurn(app, 1);
        Phone.waitUntil(() -> !table.turnReady, 10000);
        assertEquals(1, table.activeSide);
        Phone.waitUntil(() -> table.turnReady, 60000);
        assertEquals(0, table.activeSide);
    }
}
