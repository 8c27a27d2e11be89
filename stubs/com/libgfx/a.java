/*
 * Stand-in for the image-pack reader library that the game jar carries (com.libgfx.a).
 * Pack format: per image a 4-byte big-endian length, then that many bytes of PNG.
 */
package com.libgfx;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class a {
  private DataInputStream in;

  /** Opens a pack that is a resource of the MIDlet jar. */
  public final void open(String path) {
    in = new DataInputStream(a.class.getResourceAsStream(path));
  }

  /** Reads the next image of the pack. */
  public final Image readImage() throws IOException {
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    return Image.createImage(data, 0, data.length);
  }

  public final void close() {
    try {
      in.close();
    } catch (Exception e) {
    }
  }
}
