/*
 * Plays one MIDI track, /music.mid, through player slot 0 and repeats it. play creates and
 * realizes the player, and startPlayer prefetches it, sets the volume and starts it once. On end
 * of media, playerUpdate rewinds and restarts it from a new thread after 100 ms, so the track
 * repeats while music stays enabled. If start fails, run rebuilds the player on a background
 * thread and retries once. release stops, deallocates and closes the player; the playing flag
 * pairs play with release.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener, Runnable {
  private Player[] players;
  /**
   * True between play and release; each of those methods returns early if the flag already
   * matches.
   */
  private boolean playing;
  /**
   * Set during run's own start attempt, so a second failure does not spawn another retry thread.
   */
  private boolean retrying;

  /**
   * Builds a fresh player but does not start it; startPlayer is still needed.
   */
  public final void restart() {
    release();
    play();
  }

  public final void play() {
    if (this.playing) {
      return;
    }
    if (this.players == null) {
      this.players = new Player[1];
    }
    load(0, "/music.mid", "audio/midi");
    this.playing = true;
  }

  public final void release() {
    if (!this.playing) {
      return;
    }
    if (this.players == null) {
      return;
    }
    this.playing = false;
    for (int i = 0; i < this.players.length; i++) {
      if (this.players[i] != null) {
        try {
          this.players[i].stop();
        } catch (Exception e) {
        }
        try {
          this.players[i].deallocate();
        } catch (Exception e) {
        }
        try {
          this.players[i].close();
        } catch (Exception e) {
        }
        this.players[i] = null;
      }
    }
  }

  private void load(int index, String path, String type) {
    InputStream in = null;
    // Failures are swallowed at each step, so players[index] may stay null.
    try {
      in = Main.class.getResourceAsStream(path);
    } catch (Exception e) {
    }
    try {
      this.players[index] = Manager.createPlayer(in, type);
    } catch (Exception e) {
    }
    try {
      this.players[index].realize();
    } catch (Exception e) {
    }
    try {
      in.close();
    } catch (Exception e) {
    }
    if (this.players[index] != null) {
      this.players[index].addPlayerListener(this);
    }
  }

  public final void startPlayer(int index, int toneLevel) {
    // Music plays only when Main.musicOn is set.
    if (!Main.musicOn) {
      return;
    }
    // An already-running track is left alone, as is a slot that failed to load.
    if (this.players[index] == null || this.players[index].getState() == Player.STARTED) {
      return;
    }
    try {
      try {
        this.players[index].prefetch();
      } catch (Exception e) {
      }
      // The level is Main.volume * 10, so volume 7 gives 70 on VolumeControl's 0 to 100 scale.
      setVolume(0, Main.volume * 10);
      try {
        // Plays the track once; the repetition comes from playerUpdate.
        this.players[index].setLoopCount(1);
      } catch (Exception e) {
      }
      try {
        this.players[index].start();
      } catch (Exception e) {
        // recreate the player on a separate thread and try again, once
        if (!this.retrying) {
          new Thread(this).start();
        }
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  public final void run() {
    release();
    play();
    this.retrying = true;
    startPlayer(0, 0);
    this.retrying = false;
  }

  public final void setVolume(int index, int volume) {
    try {
      VolumeControl volumeControl = (VolumeControl) ((Controllable) this.players[index]).getControl("VolumeControl");
      volumeControl.setLevel(volume);
    } catch (Exception e) {
    }
  }

  public final void stopPlayer(int index) {
    try {
      if (this.players != null && this.players[index] != null) {
        this.players[index].stop();
      }
    } catch (Exception e) {
    }
  }

  public final void playerUpdate(Player player, String event, Object data) {
    // Events other than END_OF_MEDIA are ignored.
    if (event != PlayerListener.END_OF_MEDIA) {
      return;
    }
    // rewind and replay after a short pause
    new Thread(new Runnable() {
      public final void run() {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        try {
          MusicPlayer.this.players[0].setMediaTime(-1);
        } catch (Exception e) {
        }
        // startPlayer checks Main.musicOn again, so turning music off ends the replay chain at the
        // next track end.
        MusicPlayer.this.startPlayer(0, 0);
      }
    }).start();
  }
}
