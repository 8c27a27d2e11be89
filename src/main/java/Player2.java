/**
 * Drives one side's balls: the constructor creates them, records them in the shared table.balls
 * array and lays them out for table.levelIndex. Each tick, update() turns the aim angle and
 * changes power from the table's key flags or, for a computer player, toward the targetAngle and
 * targetPower that aim() last chose. Both paths end in shoot(), which clears table.turnReady and
 * sets the selected ball's velocity, while draw() shows the aim only while turnReady is set. A
 * computer player needs aim() to run before update() steers, since update() reads the targets
 * aim() writes. aim() finds the other side through table.sides and ranks every live ball pair and
 * pocket with countBlockers and checkLine.
 */
public final class Player2 implements Constants {
    /** Pocket centres on the table. */
    private static final short[][] POCKETS = {{35, 264}, {35, 159}, {35, 55}, {197, 55}, {197, 159}, {197, 264}};
    /**
     * Written only by aim() and read by update() when computer is true; they stay 0 until aim()
     * has run.
     */
    private short targetAngle;
    private short targetPower;
    /**
     * Left null until aim() looks it up in table.sides.
     */
    Player2 partner;
    protected GameCanvas table;
    protected Ball[] balls;
    /**
     * Index into balls of the ball that draw(), shoot() and the selection methods act on.
     */
    protected int selected;
    protected short angle;
    protected short power;
    /**
     * Signed degrees added to angle per turning call, kept within -5..5 by turnLeft and turnRight.
     */
    private short turnSpeed;
    private short turnTicks;
    public int colour;
    public boolean computer;

    /**
     * Registers each ball in table.balls at offset + i, so the offsets of the two players must
     * not overlap.
     */
    public Player2(GameCanvas gameCanvas, int ballCount, int offset, int side, int color, boolean isComputer) {
        computer = isComputer;
        table = gameCanvas;
        colour = color;
        balls = new Ball[ballCount];
        for (int i = 0; i < ballCount; i++) {
            balls[i] = new Ball(table, (byte) side);
            table.balls[offset + i] = balls[i];
        }
        // The layouts for levels 0 and 3 write balls[0] to balls[4], so they need at least five
        // balls.
        switch (table.levelIndex) {
            case 0: {
                // Side 0 gives dir 1 and backY 126, so the balls go to (116,126), (136,134),
                // (96,134), (148,150) and (84,150); side 1 mirrors this about y 159 with backY
                // 192.
                int dir = (side == 0) ? 1 : -1;
                int backY = 159 - dir * 33;
                balls[0].setPos(116, backY);
                balls[1].setPos(136, backY + dir * 8);
                balls[2].setPos(96, backY + dir * 8);
                balls[3].setPos(148, backY + dir * 8 * 3);
                balls[4].setPos(84, backY + dir * 8 * 3);
                break;
            }
            case 1: {
                for (int i = 0; i < ballCount; i++) {
                    // One row spaced 20 apart: with 5 balls x runs 74, 94, 114, 134, 154, and y is
                    // 105 for side 0 or 213 for side 1.
                    int px = 116 - ballCount * 10 + i * 10 * 2 + 8;
                    int py = 51 + 217 * (side == 0 ? 1 : 3) / 4;
                    balls[i].setPos(px, py);
                }
                break;
            }
            case 2: {
                for (int i = 0; i < ballCount; i++) {
                    // The same offset goes to x and y, so the balls sit on a diagonal; with 5
                    // balls, -5/2 is -2, giving offsets -44, -20, 4, 28, 52 for side 0 and 12 less
                    // for side 1.
                    int px = 116 + ((-ballCount / 2 + i) * 24 - side * 24 / 2) + 4;
                    int py = 159 + ((-ballCount / 2 + i) * 24 - side * 24 / 2) + 4;
                    balls[i].setPos(px, py);
                }
                break;
            }
            case 3: {
                int x = (side == 0) ? 39 : 193;
                balls[0].setPos(x, 260);
                balls[1].setPos(x, 159);
                balls[2].setPos(x, 59);
                // 170*1/4 is 42 and 170*3/4 is 127, so these two balls stand at x 73 for side 0 or
                // 158 for side 1.
                balls[3].setPos(31 + 170 * (side == 0 ? 1 : 3) / 4, 105);
                balls[4].setPos(31 + 170 * (side == 0 ? 1 : 3) / 4, 213);
                break;
            }
            case 4: {
                for (int i = 0; i < balls.length; i++) {
                    // Each ball gets its global index in table.balls, the same offset + i used
                    // above.
                    balls[i].spawn(offset + i);
                }
                break;
            }
            default:
                break;
        }
        angle = (short) (Main.random() % 360);
        // For a non-negative random value power starts in 5..29, inside the 5..30 range that
        // increasePower and decreasePower keep.
        power = (short) (Main.random() % 25 + 5);
        turnSpeed = 0;
        turnTicks = 0;
    }

    public final void update() {
        // When computer is true the player follows the targets set by aim(). It does one adjustment
        // per call, and shoots only after both angle and power match.
        if (computer) {
            // step towards the target chosen by aim()
            if (angle != targetAngle) {
                // The wrapped difference decides the turn: angle 10 and target 350 give 10 - 350 =
                // -340, which wraps to 20, below 180, so turnLeft lowers angle through 0 to 350.
                if (GameCanvas.normalizeAngle(angle - targetAngle) < 180) {
                    turnLeft();
                } else {
                    turnRight();
                }
                return;
            }
            if (power != targetPower) {
                if (power < targetPower) {
                    increasePower();
                } else {
                    decreasePower();
                }
                return;
            }
            shoot();
            return;
        }
        // Releasing both turn keys resets turnSpeed, so the next press starts slowly again.
        if (table.keyLeft) {
            turnLeft();
        } else if (table.keyRight) {
            turnRight();
        } else {
            resetTurnSpeed();
        }
        // Holding up or down returns early, so fire, # and * are not read in the same call; those
        // three flags are cleared so that one press acts only once.
        if (table.keyUp) {
            increasePower();
            return;
        }
        if (table.keyDown) {
            decreasePower();
            return;
        }
        if (table.keyFire) {
            table.keyFire = false;
            shoot();
            return;
        }
        if (table.keyHash) {
            table.keyHash = false;
            nextBall();
            return;
        }
        if (table.keyStar) {
            table.keyStar = false;
            previousBall();
        }
    }

    private void shoot() {
        table.turnReady = false;
        balls[selected].state = 5;
        // Java divides left to right, so a component of 300 gives -59700 / 200 = -298 and then
        // -29; the minus sign sends the ball opposite the vector, the same way checkLine walks
        // when aim() tests an angle.
        int[] vel = GameCanvas.toVector(angle, power, true);
        balls[selected].velX = -vel[0] * 199 / 200 / 10;
        balls[selected].velY = -vel[1] * 199 / 200 / 10;
    }

    public final void draw() {
        if (table.turnReady) {
            GameCanvas.graphics.setColor(255, 0, 0);
            int[] dir = GameCanvas.toVector(angle, power, false);
            // A length-3 offset at right angles widens the red arrow into three lines.
            int[] side = GameCanvas.toVector(angle + 90, 3, false);
            GameCanvas.graphics.drawLine(balls[selected].posX, balls[selected].posY, dir[0] + balls[selected].posX, dir[1] + balls[selected].posY);
            GameCanvas.graphics.drawLine(balls[selected].posX, balls[selected].posY, dir[0] + side[0] + balls[selected].posX, dir[1] + side[1] + balls[selected].posY);
            GameCanvas.graphics.drawLine(balls[selected].posX, balls[selected].posY, dir[0] - side[0] + balls[selected].posX, dir[1] - side[1] + balls[selected].posY);
            GameCanvas.graphics.setColor(223, 255, 193);
            // The long light line points the opposite way to the red arrow.
            int[] backDir = GameCanvas.toVector(angle, -300, false);
            GameCanvas.graphics.drawLine(balls[selected].posX, balls[selected].posY, backDir[0] + balls[selected].posX, backDir[1] + balls[selected].posY);
        }
    }

    /**
     * Precondition for this and for nextBall and previousBall: at least one ball must not be out,
     * or the do-while loop never ends.
     */
    public final void skipBlockedBall() {
        if (balls[selected].isOut()) {
            nextBall();
        }
    }

    private void nextBall() {
        do {
            selected++;
            if (selected >= balls.length) {
                selected = 0;
            }
        } while (balls[selected].isOut());
    }

    private void previousBall() {
        do {
            selected--;
            if (selected < 0) {
                selected = balls.length - 1;
            }
        } while (balls[selected].isOut());
    }

    private void increasePower() {
        if (power < 30) {
            power++;
        }
    }

    private void decreasePower() {
        if (power > 5) {
            power--;
        }
    }

    private void resetTurnSpeed() {
        turnSpeed = 0;
    }

    private void turnLeft() {
        // Reversing direction drops the speed to 0 first, so a turn never continues at the old
        // speed in the other direction.
        if (turnSpeed > 0) {
            turnSpeed = 0;
            turnTicks = 0;
        }
        angle += turnSpeed;
        angle = GameCanvas.normalizeAngle(angle);
        turnTicks++;
        // turnTicks goes back to 0 whenever this fires and the next call raises it to 1 again, so
        // the speed changes on every call: angle moves by 0, then 1, 2, 3, 4 and after that 5
        // degrees per call.
        if (turnTicks >= 3 || turnTicks == 1) {
            turnTicks = 0;
            if (turnSpeed > -5) {
                turnSpeed--;
            }
        }
    }

    private void turnRight() {
        if (turnSpeed < 0) {
            turnSpeed = 0;
            turnTicks = 0;
        }
        angle += turnSpeed;
        angle = GameCanvas.normalizeAngle(angle);
        turnTicks++;
        if (turnTicks >= 3 || turnTicks == 1) {
            turnTicks = 0;
            if (turnSpeed < 5) {
                turnSpeed++;
            }
        }
    }

    /** Picks own ball, target ball and pocket, then computes the shot angle and power. */
    public final void aim() {
        // Assumes table.sides holds both players; whichever entry is not this becomes the partner.
        if (partner == null) {
            if (table.sides[0] == this) {
                partner = table.sides[1];
            } else {
                partner = table.sides[0];
            }
        }
        int myBallCount = balls.length;
        int partnerBallCount = partner.balls.length;
        int bestMyBall = 0;
        int bestTargetBall = 0;
        int bestPocket = 0;
        int bestScore = -1;
        // Every live own ball is paired with every live partner ball and each of the six pockets,
        // and the lowest score wins. With no candidate, all indices stay 0, so ball 0, target 0
        // and pocket 0 are used.
        for (int i = 0; i < myBallCount; i++) {
            if (balls[i].isOut()) {
                continue;
            }
            for (int j = 0; j < partnerBallCount; j++) {
                if (partner.balls[j].isOut()) {
                    continue;
                }
                int dx = partner.balls[j].posX - balls[i].posX;
                int dy = partner.balls[j].posY - balls[i].posY;
                int distSq = dx * dx + dy * dy;
                short angleToTarget = GameCanvas.angleOf(dx, dy);
                int myBlockers = countBlockers(balls[i], partner.balls[j], dx, dy, angleToTarget);
                for (int k = 0; k < 6; k++) {
                    int pdx = POCKETS[k][0] - partner.balls[j].posX;
                    int pdy = POCKETS[k][1] - partner.balls[j].posY;
                    short pocketAngle = GameCanvas.angleOf(pdx, pdy);
                    // Angles 350 and 10 give 340, folded to 20; only pockets within 80 degrees of
                    // the shot line count.
                    int angleDiff = Math.abs(angleToTarget - pocketAngle);
                    if (angleDiff > 180) {
                        angleDiff = 360 - angleDiff;
                    }
                    if (angleDiff <= 80) {
                        int pocketDistSq = pdx * pdx + pdy * pdy;
                        // distSq 10000, pocketDistSq 2500 and angleDiff 20 give (10000 + 5000 +
                        // 8000) = 23000 with no blockers, and 46000 with one blocker on either
                        // path.
                        int score = (distSq + pocketDistSq * 2 + angleDiff * angleDiff * angleDiff) * (myBlockers + countBlockers(partner.balls[j], null, pdx, pdy, pocketAngle) + 1);
                        if (bestScore == -1 || score < bestScore) {
                            bestScore = score;
                            bestMyBall = i;
                            bestTargetBall = j;
                            bestPocket = k;
                        }
                    }
                }
            }
        }
        selected = bestMyBall;
        int targetDx = partner.balls[bestTargetBall].posX - balls[bestMyBall].posX;
        int targetDy = partner.balls[bestTargetBall].posY - balls[bestMyBall].posY;
        int pocketDx = POCKETS[bestPocket][0] - partner.balls[bestTargetBall].posX;
        int pocketDy = POCKETS[bestPocket][1] - partner.balls[bestTargetBall].posY;
        // Aiming at points 24 to each side of the target centre starts both edge angles clear of
        // the target, since checkLine counts a hit only within 16.
        int[] perpendicular = GameCanvas.toVector(GameCanvas.angleOf(targetDx, targetDy) - 90, 24, false);
        short pocketDirection = GameCanvas.angleOf(pocketDx, pocketDy);
        int leftAngle = GameCanvas.angleOf(targetDx - perpendicular[0], targetDy - perpendicular[1]);
        int rightAngle = GameCanvas.angleOf(targetDx + perpendicular[0], targetDy + perpendicular[1]);
        // Moves leftAngle up and rightAngle down one degree at a time until checkLine first
        // reports a hit, giving the two angles that just graze the target.
        for (; checkLine(balls[bestMyBall].posX, balls[bestMyBall].posY, leftAngle, partner.balls[bestTargetBall].posX, partner.balls[bestTargetBall].posY, pocketDirection) == 0;
             leftAngle = GameCanvas.normalizeAngle(leftAngle + 1)) {
        }
        for (; checkLine(balls[bestMyBall].posX, balls[bestMyBall].posY, rightAngle, partner.balls[bestTargetBall].posX, partner.balls[bestTargetBall].posY, pocketDirection) == 0;
             rightAngle = GameCanvas.normalizeAngle(rightAngle - 1)) {
        }
        int leftResult = checkLine(balls[bestMyBall].posX, balls[bestMyBall].posY, leftAngle, partner.balls[bestTargetBall].posX, partner.balls[bestTargetBall].posY, pocketDirection);
        int rightResult = checkLine(balls[bestMyBall].posX, balls[bestMyBall].posY, rightAngle, partner.balls[bestTargetBall].posX, partner.balls[bestTargetBall].posY, pocketDirection);
        // An edge is used directly if it already puts the hit on the side its sign names;
        // otherwise the code bisects between the edges.
        if (leftResult < 0) {
            targetAngle = (short) leftAngle;
        } else if (rightResult > 0) {
            targetAngle = (short) rightAngle;
        } else {
            // bisect between the two edge angles
            int midAngle = GameCanvas.angleOf(targetDx, targetDy);
            for (int steps = 0; steps < 10; steps++) {
                // A result of 0, a miss, moves rightAngle like -1 does.
                if (checkLine(balls[bestMyBall].posX, balls[bestMyBall].posY, midAngle, partner.balls[bestTargetBall].posX, partner.balls[bestTargetBall].posY, pocketDirection) > 0) {
                    leftAngle = midAngle;
                } else {
                    rightAngle = midAngle;
                }
                midAngle = (leftAngle + rightAngle) / 2;
                // When the edges straddle 0, the plain mean lies opposite: 350 and 10 average 180,
                // and subtracting 180 gives 0.
                if (Math.abs(leftAngle - rightAngle) > 180) {
                    midAngle = GameCanvas.normalizeAngle(midAngle - 180);
                }
            }
            targetAngle = (short) midAngle;
        }
        // 15..29 for a non-negative random value, reachable within the 5..30 power range, so
        // update() can match it.
        targetPower = (short) (Main.random() % 15 + 15);
        // Difficulty 2 aims exactly; 1 adds an offset in -5..4 and 0 one in -10..9.
        int deviation = (2 - table.difficulty) * 5;
        if (deviation != 0) {
            targetAngle += (short) (Main.random() % (deviation * 2) - deviation);
            targetAngle = GameCanvas.normalizeAngle(targetAngle);
        }
    }

    /**
     * excludeA must not be null, as its position is read. A ball is counted at most once, through
     * the else-if chain, if it touches the centre line or either side line. The side lines start 8
     * to each side of excludeA and end 16 to each side when excludeB is given, or meet at the end
     * point when it is null.
     */
    private int countBlockers(Ball excludeA, Ball excludeB, int dx, int dy, int angle) {
        int totalBalls = table.balls.length;
        int blocked = 0;
        int[] widthA = {0, 0};
        if (excludeB != null) {
            widthA = GameCanvas.toVector(angle - 90, 16, false);
        }
        int[] widthB = GameCanvas.toVector(angle - 90, 8, false);
        for (int k = 0; k < totalBalls; k++) {
            if (table.balls[k] == excludeA || table.balls[k] == excludeB || table.balls[k].isOut()) {
                continue;
            }
            if (GameCanvas.circleHitsSegment(table.balls[k].posX, table.balls[k].posY, 8, excludeA.posX - widthB[0], excludeA.posY - widthB[1], excludeA.posX + dx - widthA[0], excludeA.posY + dy - widthA[1])) {
                blocked++;
            } else if (GameCanvas.circleHitsSegment(table.balls[k].posX, table.balls[k].posY, 8, excludeA.posX + widthB[0], excludeA.posY + widthB[1], excludeA.posX + dx + widthA[0], excludeA.posY + dy + widthA[1])) {
                blocked++;
            } else if (GameCanvas.circleHitsSegment(table.balls[k].posX, table.balls[k].posY, 8, excludeA.posX, excludeA.posY, excludeA.posX + dx, excludeA.posY + dy)) {
                blocked++;
            }
        }
        return blocked;
    }

    /** Returns 0 if the line misses the target, otherwise -1 or 1 for the side of the hit relative to the pocket direction. */
    private static byte checkLine(int x1, int y1, int angle, int targetX, int targetY, int pocketAngle) {
        int[] dir = GameCanvas.toVector(angle, 300, false);
        // Walks up to 300 units from (x1, y1) opposite the toVector direction in steps of 2, and
        // stops at the first point within 16 of the target, as 256 is 16 squared.
        for (int step = 2; step <= 300; step += 2) {
            int cx = x1 - dir[0] * step / 300;
            int cy = y1 - dir[1] * step / 300;
            int dx = targetX - cx;
            int dy = targetY - cy;
            if (dx * dx + dy * dy < 256) {
                int pocketDiff = pocketAngle - GameCanvas.angleOf(dx, dy);
                // pocketAngle 90 with contact angle 60 gives 30, so -1; contact angle 120 gives
                // -30, so 1; pocketAngle 10 with contact angle 350 gives -340, below -180, so -1.
                if (pocketDiff > 0 && pocketDiff <= 180 || pocketDiff < 0 && pocketDiff < -180) {
                    return -1;
                }
                return 1;
            }
        }
        return 0;
    }
}
