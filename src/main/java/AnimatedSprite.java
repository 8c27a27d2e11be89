/**
 * A pocket animation. When active it plays frameCounts frames, each held frameDelays+1 ticks,
 * repeated repeatCounts+1 times, then shows the idle frame.
 */
public final class AnimatedSprite implements Constants {
  short posX;
  short posY;
  byte kind;
  byte frame;
  public byte active;
  /**
   * Ticks spent on the current frame; cleared each time the frame advances.
   */
  private byte ticks;
  private byte loops;
  /**
   * Ticks since activate, counted across all frames and loops; only the blink trigger at tick 10
   * reads it.
   */
  private byte animTicks;
  GameCanvas game;

  public AnimatedSprite(GameCanvas game, int x, int y, byte index) {
    this.posX = (short) x;
    this.posY = (short) y;
    this.kind = index;
    this.frame = 0;
    this.active = 0;
    this.game = game;
  }
  
  /**
   * While active, frame indexes frameSequences, so the image comes from the sequence table; while
   * idle, frame is used directly as an offset from the base image.
   */
  public final void draw() {
    int offset;
    if (this.active == 1) {
      // Kind 2 draws its base image and then overlays the sequence frame 10 px right and 10 px
      // down.
      if (this.kind == 2) {
        GameCanvas.graphics.drawImage(this.game.imageAt(baseFrames[this.kind]), this.posX, this.posY, 0);
        GameCanvas.graphics.drawImage(this.game.imageAt(baseFrames[this.kind] + frameSequences[this.kind][this.frame]), this.posX + 10, this.posY + 10, 0);
      } else if (this.kind == 4) {
        GameCanvas.graphics.drawImage(this.game.imageAt(baseFrames[this.kind] + frameSequences[this.kind][this.frame]), this.posX - 4, this.posY - 1, 0);
      } else {
        GameCanvas.graphics.drawImage(this.game.imageAt(baseFrames[this.kind] + frameSequences[this.kind][this.frame]), this.posX, this.posY, 0);
      }
    } else {
      offset = 0;
      if (this.kind == 0) {
        offset = 1;
      } else if (this.kind == 1) {
        offset = 4;
      }
      GameCanvas.graphics.drawImage(this.game.imageAt(baseFrames[this.kind] + this.frame), this.posX + offset, this.posY, 0);
    }
  }
  
  public final void update() {
    if (this.active == 1) {
      ++this.animTicks;
      // On the tenth tick of a kind 5 or kind 3 animation, the canvas blink restarts with index 0
      // for kind 5 and 1 for kind 3.
      if (this.kind == 5 && this.animTicks == 10 || this.kind == 3 && this.animTicks == 10) {
        this.game.blinkTimer = 0;
        this.game.blinkIndex = this.kind == 5 ? 0 : 1;
      }
      ++this.ticks;
      // With a delay of 2, the frame advances on the third tick, because the count must exceed the
      // delay.
      if (this.ticks > frameDelays[this.kind]) {
        this.ticks = 0;
        ++this.frame;
        if (this.frame >= frameCounts[this.kind]) {
          ++this.loops;
          // With a repeat count of 1, the second pass completes with loops at 2, which ends the
          // animation and returns it to idle frame 0.
          if (this.loops > repeatCounts[this.kind]) {
            this.frame = 0;
            this.active = 0;
            return;
          }
          this.frame = 0;
        }
      }
    }
  }

  /**
   * All counters are reset, so a marker triggered again mid-animation restarts from frame 0.
   */
  public final void activate() {
    this.active = 1;
    this.ticks = 0;
    this.loops = 0;
    this.frame = 0;
    this.animTicks = 0;
  }
}
