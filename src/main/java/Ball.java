/**
 * Moves one ball across the table in fixed point, bounces it, and drops it into pockets. The state
 * field drives everything: 4 is at rest, 5 is moving, 1 is falling into a pocket and 2 is gone,
 * and isOut treats both 1 and 2 as off the table. While moving, update hands the proposed
 * fixed-point position to moveWithCollision, which clamps against cushions, calls enterPocket
 * inside a pocket gap, and exchanges velocity with other balls. Friction then decays the velocity
 * until the ball rests. The class shares the canvas's balls array, occupied pair flags, markers
 * and blink fields.
 */
public final class Ball implements Constants {
  short posX;
  short posY = 0;
  byte type;
  public byte state;
  /**
   * Added to fixX/fixY in 1/1024 px units while moving; in the falling state update adds them to
   * posX/posY as whole pixels instead.
   */
  public int velX;
  public int velY;
  public int fixX;
  public int fixY;
  protected GameCanvas game;
  protected byte radius;
  protected byte imageIndex;
  protected byte kind;
  protected byte animFrame;
  protected byte timer;
  /**
   * Pixel coordinate the centre snaps to after a cushion bounce, or -1 for no snap; a ball contact
   * clears both.
   */
  protected int clampX;
  protected int clampY;

  public Ball(GameCanvas game, byte type) {
    posX = 0;
    this.type = type;
    this.game = game;
    radius = 8;
    this.state = 4;
  }
  
  public final void setPos(int x, int y) {
    this.posX = (short) x;
    this.posY = (short) y;
    this.syncFixed();
  }

  /**
   * Picks random centres until none of the first count balls is closer than the threshold. With
   * radius 8 the squared-distance threshold is 8*8*4+5 = 261, so centres end up at least about
   * 16.2 px apart.
   */
  public final void spawn(int count) {
    do {
      boolean overlap = false;
      this.posX = (short) (Main.random() % 140 + 31 + 15);
      this.posY = (short) (Main.random() % 187 + 51 + 15);
      for (int i = 0; i < count; i++) {
        int dx = this.game.balls[i].posX - this.posX;
        int dy = this.game.balls[i].posY - this.posY;
        if (dx * dx + dy * dy >= this.radius * this.radius * 4 + 5)
          continue;
        overlap = true;
        break;
      }
      if (overlap) continue;
      break;
    } while (true);
    this.syncFixed();
  }

  // fixX/fixY hold the position in fixed point with 10 fractional bits
  private void syncFixed() {
    // For example, posX 100 becomes fixX 102400.
    this.fixX = this.posX << 10;
    this.fixY = this.posY << 10;
  }

  public final void syncPos() {
    // The shift drops the 10 fractional bits, so fixX 102911 gives posX 100.
    this.posX = (short) (this.fixX >> 10);
    this.posY = (short) (this.fixY >> 10);
  }

  public final void drawBall() {
    if (this.state == 2 || this.state == 1) {
      return;
    }
    // The centre minus the radius gives the top-left corner, so posX/posY mark the ball's centre.
    GameCanvas.graphics.drawImage(this.game.imageAt(49), this.posX - this.radius, this.posY - this.radius, 0);
  }

  public final void drawIcon() {
    if (this.state == 2) {
      return;
    }
    if (this.state == 1) {
      // For a ball falling with imageIndex 2, the colour icon stays for the first timer ticks up
      // to 4; after that the pocket image at 45 + imageIndex is shown.
      if (this.imageIndex == 2 && this.timer <= 4) {
        GameCanvas.graphics.drawImage(this.game.imageAt(40 + this.game.sides[this.type].colour), this.posX - this.radius, this.posY - this.radius, 0);
      } else {
        GameCanvas.graphics.drawImage(this.game.imageAt(45 + this.imageIndex), this.posX - this.radius, this.posY - this.radius, 0);
      }
    } else {
      GameCanvas.graphics.drawImage(this.game.imageAt(40 + this.game.sides[this.type].colour), this.posX - this.radius, this.posY - this.radius, 0);
    }
  }

  /**
   * index is this ball's slot in game.balls and is used to skip itself in contact checks; the
   * falling animation advances only on calls with step at or below 0.
   */
  public final void update(int index, int step) {
    if (this.state == 2) {
      return;
    }
    
    if (this.state == 5) {
      // A collision can pocket the ball via enterPocket (state 1), and then its position has
      // already been set in pixels.
      if (this.moveWithCollision(this.fixX + this.velX, this.fixY + this.velY, index)) {
        if (this.state == 1) {
          return;
        }
        if (this.clampX != -1) {
          // The clamp is in pixels and is converted back to fixed point here, which replaces the
          // coordinate from the rejected move.
          this.fixX = this.clampX << 10;
        }
        if (this.clampY != -1) {
          this.fixY = this.clampY << 10;
        }
      } else {
        this.fixX += this.velX;
        this.fixY += this.velY;
      }
      this.syncPos();
      // The decay is 1/150 per call, so velX 1500 becomes 1490.
      this.velX = this.velX * 149 / 150;
      this.velY = this.velY * 149 / 150;
      // The ball stops once its squared speed drops below 100, meaning a speed under 10 fixed
      // units per call.
      if (this.velX * this.velX + this.velY * this.velY < 100) {
        this.velX = 0;
        this.velY = 0;
        this.state = 4;
      }
    } else if (this.state == 4) {
      if (this.velX != 0 || this.velY != 0) {
        this.state = 5;
        // The recursive call moves the ball in the same call that wakes it, instead of one call
        // later.
        this.update(index, step);
      }
    } else if (this.state == 1) {
      if (step > 0) {
        return;
      }
      // First waits the full marker duration, frameCounts*(delay+1)*(repeats+1) ticks, for example
      // 4*2*1 = 8. It then slides the ball by the velocity set in enterPocket for 20 steps before
      // it is gone.
      if (this.timer >= frameCounts[this.kind] * (frameDelays[this.kind] + 1) * (repeatCounts[this.kind] + 1)) {
        this.posX += this.velX;
        this.posY += this.velY;
        ++this.animFrame;
        if (this.animFrame >= 20) {
          this.state = 2;
          return;
        }
      } else {
        ++this.timer;
      }
    }
  }

  /**
   * x and y are the proposed fixed-point centre. The result is true when a cushion bounce, a
   * pocket or a ball contact happened; update then uses the clamps instead of simply adding the
   * velocity.
   */
  private boolean moveWithCollision(int x, int y, int index) {
    int j;
    boolean collided;
    collided = false;
    long closing;
    this.clampY = -1;
    this.clampX = -1;
    int px = x >> 10;
    int py = y >> 10;
    // Side cushions lie at x 31 and 201. Within a side pocket range there is a gap, where crossing
    // 26 or 206 means pocketing instead of a bounce.
    if (px - this.radius < 31 || px + this.radius >= 201) {
      boolean wall = true;
      for (j = 0; j < sidePocketRanges.length; ++j) {
        // A gap counts only when the centre plus or minus half the radius lies strictly inside the
        // range, so a ball clipping a range end still hits the cushion.
        if (py - this.radius / 2 <= sidePocketRanges[j][0] || py + this.radius / 2 >= sidePocketRanges[j][1]) continue;
        wall = false;
        if (px - this.radius < 26) {
          this.enterPocket(sidePocketRanges.length - j - 1);
          return true;
        }
        if (px + this.radius < 206) continue;
        this.enterPocket(j + sidePocketRanges.length + endPocketRanges.length - 2);
        return true;
      }
      if (wall) {
        // The side is chosen by position: radius 8 clamps to x 39 on the left or 192 on the right.
        if (px - this.radius < 32) {
          this.clampX = 31 + this.radius;
        } else {
          this.clampX = 201 - this.radius - 1;
        }
        // The bounce reverses and keeps three quarters, so velX 1000 becomes -750.
        this.velX = this.velX * -3 / 4;
        collided = true;
      }
    }
    // End cushions lie at y 51 and 268; inside an end pocket range, crossing 46 or 273 pockets the
    // ball instead.
    if (py - this.radius < 51 || py + this.radius >= 268) {
      boolean wall = true;
      for (j = 0; j < endPocketRanges.length; ++j) {
        if (px - this.radius / 2 <= endPocketRanges[j][0] || px + this.radius / 2 >= endPocketRanges[j][1]) continue;
        wall = false;
        if (py - this.radius < 46) {
          this.enterPocket(j + sidePocketRanges.length - 1);
          return true;
        }
        if (py + this.radius < 273) continue;
        // The modulo keeps the computed slot within the six cases that enterPocket and the markers
        // handle.
        this.enterPocket((endPocketRanges.length - j + endPocketRanges.length + sidePocketRanges.length * 2 - 4) % 6);
        return true;
      }
      if (wall) {
        if (py - this.radius < 52) {
          this.clampY = 51 + this.radius;
        } else {
          this.clampY = 268 - this.radius - 1;
        }
        this.velY = this.velY * -3 / 4;
        collided = true;
      }
    }
    for (j = 0; j < this.game.balls.length; ++j) {
      // Pairs are tested from the moving ball's side; balls that are out take no part.
      if (index == j || this.game.balls[j].isOut()) continue;
      long dx = this.game.balls[j].fixX - x;
      long dy = this.game.balls[j].fixY - y;
      
      if (dx == 0 && dy == 0) {
        // With identical centres the offset would be zero and give no contact direction, so a
        // minimal x offset is forced.
        dx = 1;
      }
      
      // Both coordinates carry 10 fractional bits, so the squared limit (2r)^2 is scaled by 2^20;
      // with radius 8 that is 256 << 20.
      if (dx * dx + dy * dy >= (this.radius * this.radius * 4 << 20)) continue;
      this.clampY = -1;
      this.clampX = -1;
      // A pair with both flags set has already been resolved and is only reported as a collision.
      // This stops repeated exchanges while the balls still overlap.
      if (this.game.occupied[index][j] && this.game.occupied[j][index]) {
        collided = true;
        continue;
      }
      this.game.occupied[j][index] = true;
      this.game.occupied[index][j] = true;
      // exchange the velocity components along the line between the centres
      if ((closing = ((this.game.balls[j].velX - this.velX) * dx + (this.game.balls[j].velY - this.velY) * dy >> 10)) <= 0) {
        long dot = Math.max(1, dx * dx + dy * dy >> 10);
        // kx and ky form the projection of the relative velocity onto the centre line,
        // dx*closing/|d|^2. The multiply by 2048 and shift by 11 keep integer precision. Adding it
        // to this ball and subtracting it from the other swaps the normal components, as in an
        // equal-mass elastic hit.
        long kx = 2048 * dx * closing / dot >> 11;
        long ky = 2048 * dy * closing / dot >> 11;
        this.velX = (int) (this.velX + kx);
        this.velY = (int) (this.velY + ky);
        this.game.balls[j].velX = (int) (this.game.balls[j].velX - kx);
        this.game.balls[j].velY = (int) (this.game.balls[j].velY - ky);
        if (this.state == 4) {
          this.state = 5;
        }
        if (this.game.balls[j].state == 4) {
          this.game.balls[j].state = 5;
        }
        collided = true;
      }
    }
    return collided;
  }

  /**
   * The slot selects the marker to activate and the start point and direction of the fall. Unit
   * directions are scaled by 5 at the end, so the ball slides 5 px per step outward, for example
   * (-5, 5) for slot 0.
   */
  private void enterPocket(int slot) {
    this.state = 1;
    this.game.vibrate(500);
    this.game.decrementCount(this.type);
    this.game.markers[slot].activate();
    this.kind = (byte) slot;
    this.animFrame = 0;
    this.timer = 0;
    switch (slot) {
      case 0: {
        this.imageIndex = 0;
        this.posX = 39;
        this.posY = 256;
        this.velX = -1;
        this.velY = 1;
        break;
      }
      case 1: {
        this.imageIndex = 1;
        this.posX = 21;
        this.posY = 159;
        this.velX = -1;
        this.velY = 0;
        this.posX -= 5;
        this.posY += 2;
        break;
      }
      case 2: {
        this.imageIndex = 2;
        this.posX = 39;
        this.posY = 59;
        this.velX = -1;
        this.velY = -1;
        this.posX -= 3;
        this.posY -= 2;
        break;
      }
      case 3: {
        this.imageIndex = 0;
        this.posX = 201;
        this.posY = 51;
        this.velX = 1;
        this.velY = -1;
        // Slots 3 and 5 record the pocket corner for the blink before any offset is applied.
        this.game.blinkX = this.posX;
        this.game.blinkY = this.posY;
        this.posX -= 5;
        this.posY += 5;
        break;
      }
      case 4: {
        this.imageIndex = 3;
        this.posX = 209;
        this.posY = 159;
        this.velX = 1;
        this.velY = 0;
        break;
      }
      case 5: {
        this.imageIndex = 0;
        this.posX = 202;
        this.posY = 264;
        this.velX = 1;
        this.velY = 1;
        this.game.blinkX = this.posX;
        this.game.blinkY = this.posY;
      }
    }
    this.velX *= 5;
    this.velY *= 5;
  }

  public final boolean isOut() {
    return this.state == 2 || this.state == 1;
  }
}
