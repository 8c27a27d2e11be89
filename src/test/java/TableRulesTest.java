/*
 * Builds fresh GameCanvas tables on an app started once and steps their balls by hand. It checks a
 * cushion bounce and a pocketing, a collision between two balls, the hard computer's shot, and the
 * static angle, vector and segment helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, on a table of its own, stepped as the game loop steps it. */
public class TableRulesTest {
    private static Main app;

    @BeforeClass
    public static void startPhone() {
        app = Phone.start();
        Phone.waitUntil(() -> app.canvas.state == 9 && app.menu != null && !app.loading, 20000);
    }

    /** A one-player table on layout 1 with only the given balls left on it (at least one a side). */
    private static GameCanvas tableWith(int... kept) {
        GameCanvas table = new GameCanvas(app);
        table.loadLevel(1);
        table.sideCounts = new byte[2];
        // Every ball is set to state 2 and each kept one back to 4, counted for side i / 5, so
        // balls 0 to 4 belong to side 0 and 5 to 9 to side 1; tableWith(0, 1, 9) gives counts 2
        // and 1.
        for (int i = 0; i < table.balls.length; i++) {
            table.balls[i].state = 2;
        }
        for (int i : kept) {
            table.balls[i].state = 4;
            table.sideCounts[i / 5]++;
        }
        return table;
    }

    /** One 50 ms tick of the game loop's ball stepping. */
    private static void tick(GameCanvas table) {
        // A tick is ten sub-steps, and the occupied grid is cleared before each so that contacts
        // recorded by update belong to that sub-step alone.
        for (int step = 0; step < 10; step++) {
            for (boolean[] row : table.occupied) {
                java.util.Arrays.fill(row, false);
            }
            for (int i = 0; i < table.balls.length; i++) {
                table.balls[i].update(i, step);
            }
        }
    }

    @Test
    public void cushionBouncesAndPocketTakesTheBallOnce() {
        GameCanvas table = tableWith(0, 1, 9);
        Ball ball = table.balls[0];
        ball.setPos(185, 120);
        ball.velX = 4096;
        ball.state = 5;
        int speed = 0;
        for (int i = 0; i < 20 && ball.velX > 0; i++) {
            speed = ball.velX;
            ball.update(0, 0);
        }
        // The ball stops at 192 and velX is the last positive speed reversed, cut to three
        // quarters and then by 149/150; a speed of 4096 would give -3072, then -3051 after integer
        // division.
        assertEquals(192, ball.posX);
        assertEquals(speed * -3 / 4 * 149 / 150, ball.velX);

        // Rolling left from 40, 160, the spot Phone.rollIntoPocket uses, reaches the left middle
        // pocket within ten ticks.
        ball.setPos(40, 160);
        ball.velX = -3072;
        for (int i = 0; i < 10; i++) {
            tick(table);
        }
        assertTrue(ball.isOut());
        // Side 0 drops from 2 to 1 and side 1 keeps its one ball, so the pocket took the ball only
        // once.
        assertEquals(1, table.markers[1].active);
        assertEquals(1, table.sideCounts[0]);
        assertEquals(1, table.sideCounts[1]);
    }

    @Test
    public void touchingBallsExchangeSpeedAlongTheLineOfCentres() {
        GameCanvas table = tableWith(0, 5);
        Ball moving = table.balls[0];
        Ball still = table.balls[5];
        moving.setPos(100, 160);
        still.setPos(118, 160);
        moving.velX = 2048;
        moving.state = 5;
        tick(table);
        assertTrue(Math.abs(moving.velX) < 50);
        assertTrue(still.velX > 1900);
        assertEquals(0, moving.velY);
        assertEquals(0, still.velY);
        assertEquals(5, still.state);

        // Centres only 2 apart must still set the resting ball to state 5, the state given to
        // moving balls above.
        moving.setPos(100, 160);
        still.setPos(102, 160);
        moving.velX = 2048;
        still.velX = 0;
        still.state = 4;
        tick(table);
        assertEquals(5, still.state);
    }

    @Test
    public void hardComputerStrikesTheBallItAimedAt() {
        GameCanvas table = tableWith(0, 5);
        table.difficulty = 2;
        table.balls[0].setPos(150, 110);
        table.balls[5].setPos(60, 230);
        Player2 computer = table.sides[1];
        computer.aim();
        table.turnReady = true;
        for (int i = 0; i < 500 && table.turnReady; i++) {
            computer.update();
        }
        assertFalse(table.turnReady);
        boolean hit = false;
        for (int i = 0; i < 200 && !hit; i++) {
            for (int step = 0; step < 10 && !hit; step++) {
                for (boolean[] row : table.occupied) {
                    java.util.Arrays.fill(row, false);
                }
                for (int b = 0; b < table.balls.length; b++) {
                    table.balls[b].update(b, step);
                }
                hit = table.occupied[5][0];
            }
        }
        assertTrue(hit);
    }

    @Test
    public void anglesVectorsAndSegments() {
        // angleOf(0, 0) gives 180 and angleOf(0, 7) gives 270. In the scaled form of toVector, 390
        // wraps to 30 degrees, and length 10 gives about 10·cos 30°·1024 ≈ 8868 and 10·sin
        // 30°·1024 = 5120.
        assertEquals(194, GameCanvas.angleOf(40, 10));
        assertEquals(180, GameCanvas.angleOf(0, 0));
        assertEquals(270, GameCanvas.angleOf(0, 7));
        assertArrayEquals(new int[] {-9, -5}, GameCanvas.toVector(210, 10, false));
        assertArrayEquals(new int[] {8868, 5120}, GameCanvas.toVector(30 + 360, 10, true));
        // A circle of radius 4 at (5, 3) reaches the segment from (0, 0) to (10, 0). At (5, 5) it
        // is 5 away, and at (14, 0) it lies 4 past the end, beyond its radius of 3.
        assertTrue(GameCanvas.circleHitsSegment(5, 3, 4, 0, 0, 10, 0));
        assertFalse(GameCanvas.circleHitsSegment(5, 5, 4, 0, 0, 10, 0));
        assertFalse(GameCanvas.circleHitsSegment(14, 0, 3, 0, 0, 10, 0));
    }
}
