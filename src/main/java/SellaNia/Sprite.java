package SellaNia;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture cut into frames; the font is one whose frames are glyphs.
 *
 * Layout read by load, every number a 2-byte little-endian signed value:
 *   the frame count F;
 *   F times x, y, w, h, the frame's rectangle in the image, then dx, dy, where that rectangle's
 *   top-left corner lies from the point the frame is drawn at;
 *   then, to the end of the data, the image as a PNG.
 * A font's fontData holds one byte per glyph frame, frame 0 first: the character it draws.
 */
class Sprite {
  static int lastTextWidth;

  byte[] fontData;
  Image image;
  short[] frames;
  int lineHeight;
  int spacing;
  int style;

  // Per text style: first glyph frame, last glyph frame (-1 through the last) and pixels between
  // glyphs (-1 those of setSpacing).
  int[][] styles = new int[3][];

  void load(byte[] data, int offset) {
    this.frames = new short[readShort(data, offset) * 6];

    for (int i = 0; i < this.frames.length; i++) {
      this.frames[i] = (short)readShort(data, offset + 2 + 2 * i);

      if ((i % 6 == 3) && (this.frames[i] > this.lineHeight)) {
        this.lineHeight = this.frames[i];
      }
    }
    int png = offset + 2 + 2 * this.frames.length;

    this.image = Image.createImage(data, png, data.length - png);
  }

  private static int readShort(byte[] data, int i) {
    return (data[i] & 0xFF) | (data[i + 1] << 8);
  }

  void draw(Graphics g, int frame, int x, int y, int transform, int dx, int dy) {
    int i = frame * 6;

    g.drawRegion(this.image, this.frames[i], this.frames[i + 1], this.frames[i + 2], this.frames[i + 3], transform, x + this.frames[i + 4] + dx, y + this.frames[i + 5] + dy, Graphics.TOP | Graphics.LEFT);
  }

  void drawFrame(Graphics g, int frame, int x, int y, int transform) {
    draw(g, frame, x, y, transform, 0, 0);
  }

  void setSpacing(int pixels) {
    this.spacing = pixels;
  }

  void setRange(int style, int first, int last, int pixels) {
    this.styles[style] = new int[] { first, last, pixels };
  }

  void setStyle(int style) {
    this.style = style;
  }

  /**
   * The frame that draws c in the current style, or -1 where the font or the style lacks it.
   */
  private int glyph(char c) {
    int[] range = this.styles[this.style];

    for (int i = 0; i < this.fontData.length; i++) {
      if ((this.fontData[i] & 0xFF) == c) {
        int frame = range[0] + i;

        return frame > (range[1] < 0 ? this.frames.length / 6 - 1 : range[1]) ? -1 : frame;
      }
    }
    return -1;
  }

  private int gap() {
    int pixels = this.styles[this.style][2];

    return pixels < 0 ? this.spacing : pixels;
  }

  private int width(String text) {
    int w = 0;

    for (int i = 0; i < text.length(); i++) {
      int frame = glyph(text.charAt(i));

      if (frame >= 0) {
        w += this.frames[frame * 6 + 2] + gap();
      }
    }
    return w > 0 ? w - gap() : 0;
  }

  void setText(String text) {
    lastTextWidth = width(text);
  }

  /**
   * One line, placed by MIDP's anchor bits: HCENTER or RIGHT, VCENTER or BOTTOM, else LEFT, TOP.
   */
  void drawText(Graphics g, String text, int x, int y, int anchor) {
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= width(text) / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= width(text);
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= this.lineHeight / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= this.lineHeight;
    }
    for (int i = 0; i < text.length(); i++) {
      int frame = glyph(text.charAt(i));

      if (frame >= 0) {
        draw(g, frame, x, y, 0, 0, 0);
        x += this.frames[frame * 6 + 2] + gap();
      }
    }
  }

  /**
   * Text broken at each "\n" and, between words, wherever a line would be wider than the screen;
   * the anchor places the whole block, and each line across.
   */
  void drawLabel(Graphics g, String text, int x, int y, int anchor) {
    Vector lines = new Vector();
    int start = 0;

    while (start <= text.length()) {
      int end = text.indexOf('\n', start);

      if (end < 0) {
        end = text.length();
      }
      String line = text.substring(start, end);

      while (width(line) > 176) {
        int k = line.lastIndexOf(' ');

        while ((k > 0) && (width(line.substring(0, k)) > 176)) {
          k = line.lastIndexOf(' ', k - 1);
        }
        if (k <= 0) {
          break;
        }
        lines.addElement(line.substring(0, k));
        line = line.substring(k + 1);
      }
      lines.addElement(line);
      start = end + 1;
    }
    int height = lines.size() * this.lineHeight;

    if ((anchor & Graphics.VCENTER) != 0) {
      y -= height / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= height;
    }
    for (int i = 0; i < lines.size(); i++) {
      drawText(g, (String)lines.elementAt(i), x, y + i * this.lineHeight, anchor & (Graphics.HCENTER | Graphics.RIGHT));
    }
  }
}
