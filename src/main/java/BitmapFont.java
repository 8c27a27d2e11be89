/*
 * Draws text from three bitmap font strips and loads the string table for the current language.
 * encode lowercases the text, expands accented letters, and maps each character to a glyph index.
 * measure adds up advance widths. drawText shows each glyph by clipping to its cell and drawing
 * the whole strip shifted, then restores the clip. init loads the fonts before the strings, and
 * drawText writes centring offsets into GameCanvas.menuOffsetA/B.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont implements Constants {
  private Main game;
  private Image[] images;
  /**
   * Row height of each strip: the image height divided by the number of alphabet rows.
   */
  private int[] lineHeights;
  /**
   * Per glyph, whether it belongs to the font's accent set; such marks take no advance of their
   * own and are drawn over the previous glyph.
   */
  private boolean[][] combining;
  /**
   * String table indexed by text id; filled by reloadStrings.
   */
  private String[] texts;

  public BitmapFont(Main game) {
    this.game = game;
  }

  public final void drawText(Graphics g, String text, int fontIndex, int x, int y, boolean centered, boolean alignBottom, boolean shake) {
    drawText(g, encode(text, fontIndex), fontIndex, x, y, centered, alignBottom, shake);
  }
  
  public final void drawText(Graphics g, int id, int fontIndex, int x, int y, boolean center, boolean bottom, boolean jitter) {
    drawText(g, encode(this.texts[id], fontIndex), fontIndex, x, y, center, bottom, jitter);
  }
  
  public final void drawText(Graphics g, byte[] encodedText, int fontIndex, int x, int y, boolean center, boolean bottom, boolean jitter) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    
    if (bottom) {
      // Moves the text up by half the font height.
      y -= fontHeight(fontIndex) >> 1;
    }
    
    if (center) {
      // Half the text width is subtracted from x and also published in menuOffsetA.
      int width = measure(fontIndex, encodedText) >> 1;
      x -= width;
      GameCanvas.menuOffsetA = width;
    }
    
    if (jitter) {
      x += Main.random() % 5 - 2;
      y += Main.random() % 7 - 3;
    }
    
    GameCanvas.menuOffsetB = x;
    int textLength = encodedText.length;
    
    for (int i = 0; i < textLength; i++) {
      if (encodedText[i] == -1) {
        // A space advances by the width of glyph 0.
        x += glyphWidths[fontIndex][0][1];
      } else {
        int drawX = x;
        // combining marks are centred over the previous glyph
        if (combining[fontIndex][encodedText[i]]) {
          drawX += (glyphWidths[fontIndex][encodedText[i - 1]][1] >> 1) - (glyphWidths[fontIndex][encodedText[i]][1] >> 1);
        }
        
        g.setClip(drawX, y, glyphWidths[fontIndex][encodedText[i]][1], this.lineHeights[fontIndex]);
        // Strip row is index / alphabetSize: with 20 glyphs per row, glyph 45 is in row 2, so the
        // strip is drawn two line heights higher. Column 0 of glyphWidths gives the glyph's x
        // position inside the strip.
        g.drawImage(this.images[fontIndex], drawX - glyphWidths[fontIndex][encodedText[i]][0], y - encodedText[i] / alphabetSizes[fontIndex] * this.lineHeights[fontIndex], Graphics.TOP | Graphics.LEFT);
        
        // A glyph followed by a combining mark does not advance, so the mark centres over it; the
        // mark then advances by that previous glyph's width. The last glyph never advances.
        if (i < textLength - 1) {
          if (combining[fontIndex][encodedText[i]]) {
            x += glyphWidths[fontIndex][encodedText[i - 1]][1];
          } else if ((encodedText[i + 1] == -1 && !combining[fontIndex][encodedText[i]]) || (encodedText[i + 1] != -1 && !combining[fontIndex][encodedText[i + 1]])) {
            x += glyphWidths[fontIndex][encodedText[i]][1];
          }
        }
      }
    }
    
    // The caller's clip is restored after the per-glyph clips.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  public final int fontHeight(int fontIndex) {
    return this.lineHeights[fontIndex];
  }
  
  private int measure(int fontIndex, String text) {
    return measure(fontIndex, encode(text, fontIndex));
  }
  
  public final int stringWidth(int fontIndex, int id) {
    return measure(fontIndex, this.texts[id]);
  }
  
  public final int measure(int fontIndex, byte[] encodedText) {
    return measure(fontIndex, encodedText, encodedText.length);
  }
  
  public final int measure(int fontIndex, byte[] encodedText, int length) {
    int width = 0;
    
    for (int i = 0; i < length; i++) {
      // Combining marks add no width, and a space counts the width of glyph 0, matching how
      // drawText advances.
      if (!(encodedText[i] != -1 && this.combining[fontIndex][encodedText[i]])) {
        width += glyphWidths[fontIndex][encodedText[i] == -1 ? (byte) 0 : encodedText[i]][1];
      }
    }
    
    return width;
  }
  
  public final byte[] encodeText(int fontIndex, int id) {
    return encode(this.texts[id], fontIndex);
  }
  
  // Maps text to glyph indices: space is -1, '~' is -2, accented letters are expanded first
  private static byte[] encode(String text, int fontIndex) {
    String lower = text.toLowerCase();
    StringBuffer sb = new StringBuffer();
    
    int accentIndex;
    for (int i = 0; i < lower.length(); i++) {
      // An accented letter is replaced by its one or two accentChars, a base letter plus an
      // optional mark.
      if ((accentIndex = "\u011b\u0161\u010d\u0159\u017e\u00fd\u00e1\u00ed\u00e9\u00fa\u016f\u010f\u0165\u0148\u00e8\u00e0\u00ea\u00b4\u00fb\u00e4\u00fc\u00f6\u00f9\u00f1\u00f3\u00ec"
          .indexOf(lower.charAt(i))) == -1) {
        sb.append(lower.charAt(i));
      } else {
        sb.append(accentChars[accentIndex][0]);
        if (accentChars[accentIndex].length == 2) {
          sb.append(accentChars[accentIndex][1]);
        }
      }
    }
    
    byte[] encoded = new byte[sb.length()];
    
    for (int i = 0; i < encoded.length; i++) {
      char c;
      if ((c = sb.charAt(i)) == ' ') {
        encoded[i] = -1;
      } else if (c == '~') {
        encoded[i] = -2;
      } else {
        // A character missing from the alphabet gets indexOf's -1, the same code as a space.
        encoded[i] = (byte) alphabets[fontIndex].indexOf(c);
      }
    }
    
    return encoded;
  }
  
  /**
   * There are exactly three fonts, taken from image resources 100 to 102. Strings load last
   * because they call canvas loadCachedImages.
   */
  public final void init() {
    images = new Image[3];
    lineHeights = new int[3];
    combining = new boolean[3][];
    loadFont(0, 100);
    loadFont(1, 101);
    loadFont(2, 102);
    reloadStrings();
    System.gc();
  }
  
  public final void reloadStrings() {
    // The old table is released before reading, so two tables are never held at once.
    this.texts = null;
    System.gc();
    
    InputStream is = null;
    
    try {
      is = game.getClass().getResourceAsStream(textPaths[Main.language]);
      Vector vec = new Vector();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      
      int ch;
      while (true) {
        if ((ch = is.read()) == -1) {
          // Only text ending in '|' becomes an entry, so bytes after the last separator are
          // dropped.
          this.texts = new String[vec.size()];
          
          for (int i = 0; i < this.texts.length; i++) {
            this.texts[i] = (String) vec.elementAt(i);
          }
          break;
        }
        
        // entries are separated by '|'
        if (ch == 124) {
          // Each entry is decoded from UTF-8 only once its separator is reached, so multibyte
          // characters stay whole.
          vec.addElement(new String(baos.toByteArray(), "UTF-8"));
          baos.reset();
        } else {
          baos.write(ch);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        is.close();
      } catch (IOException ignore) {
      }
    }
    
    // Entry 32 is prefixed with the MIDlet-Version application property.
    this.texts[32] = "zoopaloola~v " + game.getAppProperty("MIDlet-Version") + this.texts[32];
    game.canvas.loadCachedImages();
  }
  
  private void loadFont(int index, int resId) {
    this.images[index] = game.canvas.imageAt(resId);
    // Rows are rounded up: 45 glyphs at 20 per row need 3 rows.
    int rows = alphabets[index].length() / alphabetSizes[index];
    
    if (alphabets[index].length() % alphabetSizes[index] != 0) {
      rows++;
    }
    
    this.lineHeights[index] = this.images[index].getHeight() / rows;
    this.combining[index] = new boolean[alphabets[index].length()];
    
    for (int i = 0; i < this.combining[index].length; i++) {
      this.combining[index][i] = accentSets[index].indexOf(alphabets[index].charAt(i)) != -1;
    }
  }
}
