import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Makes the resource banks /d1 to /d4 and /logo_se.png in the folder it is given:
 *   java tools/MakeResources.java src/main/resources
 * The pictures are blank placeholders; the font's glyphs are rendered from a system font.
 */
public class MakeResources {
  // Index i is text i; every index left out is an empty text.
  static final String[] TEXTS = new String[61];

  static {
    TEXTS[0] = "ESCOLHA SEU JOGO";
    TEXTS[1] = "VOCE ESCOLHEU:";
    TEXTS[3] = "ATIVAR O SOM?";
    TEXTS[4] = "APERTE O BOTAO";
    TEXTS[7] = "PARA ESCOLHER";
    TEXTS[8] = "DETALHES";
    TEXTS[9] = "BAIXAR";
    TEXTS[13] = "CARREGANDO...";
    TEXTS[15] = "PARA VER MAIS";
    TEXTS[17] = "PARA BAIXAR";
    TEXTS[18] = "AGUARDE...";
    TEXTS[19] = "PODE HAVER CUSTO DE DADOS";
    TEXTS[20] = "DESEJA SAIR?";
    TEXTS[21] = "LOJA DE JOGOS\nVERSAO ";
    TEXTS[22] = "TODOS OS\nDIREITOS\nRESERVADOS";
    TEXTS[26] = "SIM";
    TEXTS[27] = "NAO";
    TEXTS[28] = "VOLTAR";
    TEXTS[29] = "CONTINUAR";
    TEXTS[30] = "INICIO";
    TEXTS[31] = "SOBRE";
    TEXTS[32] = "SAIR";
    TEXTS[38] = "MAIS JOGOS\nNA LOJA DA\nOPERADORA";
    TEXTS[39] = "BOA DIVERSAO!";
    TEXTS[40] = "JOGO ESCOLHIDO:\n%s";
    TEXTS[45] = "CREDITOS";
    TEXTS[47] = "CORRIDA LUNAR";
    TEXTS[48] = "CORRA PELAS CRATERAS DA LUA";
    TEXTS[51] = "PIRATAS DO SOL";
    TEXTS[52] = "NAVEGUE ATE O TESOURO";
    TEXTS[55] = "FUTEBOL DE RUA";
    TEXTS[56] = "MARQUE GOLS NA CIDADE";
    TEXTS[59] = "DRAGAO DE PAPEL";
    TEXTS[60] = "VOE ACIMA DAS NUVENS";
  }

  public static void main(String[] args) throws IOException {
    File dir = new File(args[0]);
    dir.mkdirs();

    byte[] font = new byte[95];
    for (int i = 0; i < font.length; i++) {
      font[i] = (byte) (32 + i);
    }
    write(new File(dir, "d1"), bank(box(100, 36, 1, -50, -18), font, glyphs(font), box(120, 50, 1, -72, -25)));
    write(new File(dir, "d2"), bank(box(32, 32, 1, -16, -16), box(14, 20, 2, 0, -10), box(15, 15, 5, 0, 0), jingle()));
    byte[] picture = box(120, 100, 2, -60, -50);
    write(new File(dir, "d3"), bank(picture, null, picture, null, picture, null, picture, null));

    ByteArrayOutputStream texts = new ByteArrayOutputStream();
    ByteArrayOutputStream table = new ByteArrayOutputStream();
    short16(table, TEXTS.length);
    for (String text : TEXTS) {
      texts.write((text == null ? "" : text).getBytes("US-ASCII"));
      texts.write(0);
      short16(table, texts.size());
    }
    write(new File(dir, "d4"), bank(texts.toByteArray(), table.toByteArray()));
    write(new File(dir, "logo_se.png"), png(blank(120, 60)));
  }

  /** Entry count + 1, one 4-byte offset per entry and one past the last, then the entries. */
  static byte[] bank(byte[]... entries) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    short16(out, entries.length + 1);
    int offset = 0;
    for (int i = 0; i <= entries.length; i++) {
      short16(out, offset);
      short16(out, offset >> 16);
      if (i < entries.length && entries[i] != null) {
        offset += entries[i].length;
      }
    }
    for (byte[] entry : entries) {
      if (entry != null) {
        out.write(entry, 0, entry.length);
      }
    }
    return out.toByteArray();
  }

  /** A sprite of a blank w x h box, its frames all that box drawn at offset (dx, dy). */
  static byte[] box(int w, int h, int frames, int dx, int dy) throws IOException {
    int[][] rects = new int[frames][];
    for (int i = 0; i < frames; i++) {
      rects[i] = new int[] { 0, 0, w, h, dx, dy };
    }
    return sprite(rects, blank(w, h));
  }

  static BufferedImage blank(int w, int h) {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(0xC8C8C8));
    g.fillRect(0, 0, w, h);
    g.setColor(new Color(0x808080));
    g.drawRect(0, 0, w - 1, h - 1);
    return image;
  }

  /** One glyph frame per character of font, white with a black outline, side by side. */
  static byte[] glyphs(byte[] font) throws IOException {
    Font face = new Font(Font.SANS_SERIF, Font.BOLD, 9);
    FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(face);
    FontRenderContext context = new FontRenderContext(null, false, false);
    // A capital letter and its outline fill the 9 pixels a main menu row shows; 2 more part the lines.
    int base = 1 - face.createGlyphVector(context, "H").getPixelBounds(context, 0, 0).y;
    int h = base + 3;
    int[][] rects = new int[font.length][];
    int[] left = new int[font.length];
    int x = 0;
    for (int i = 0; i < font.length; i++) {
      // A glyph is as wide as its ink, the space as its advance.
      Rectangle ink = face.createGlyphVector(context, String.valueOf((char) font[i])).getPixelBounds(context, 0, 0);
      int w = (ink.width > 0 ? ink.width : metrics.charWidth(' ')) + 2;
      left[i] = x - ink.x;
      rects[i] = new int[] { x, 0, w, h, 0, 0 };
      x += w;
    }
    BufferedImage image = new BufferedImage(x, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setFont(face);
    for (int i = 0; i < font.length; i++) {
      String c = String.valueOf((char) font[i]);
      g.setColor(Color.BLACK);
      for (int d = 0; d < 9; d++) {
        g.drawString(c, left[i] + d % 3, base - 1 + d / 3);
      }
      g.setColor(Color.WHITE);
      g.drawString(c, left[i] + 1, base);
    }
    return sprite(rects, image);
  }

  static byte[] sprite(int[][] rects, BufferedImage image) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    short16(out, rects.length);
    for (int[] rect : rects) {
      for (int value : rect) {
        short16(out, value);
      }
    }
    out.write(png(image));
    return out.toByteArray();
  }

  /** A Standard MIDI File, format 0: a rising four-note jingle on a piano. */
  static byte[] jingle() {
    ByteArrayOutputStream track = new ByteArrayOutputStream();
    track.write(new byte[] { 0, (byte) 0xC0, 0 }, 0, 3);
    int[] notes = { 60, 64, 67, 72 };
    for (int note : notes) {
      track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 64 }, 0, 8);
    }
    track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 }, 0, 4);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.size() }, 0, 22);
    out.write(track.toByteArray(), 0, track.size());
    return out.toByteArray();
  }

  static void short16(ByteArrayOutputStream out, int value) {
    out.write(value);
    out.write(value >> 8);
  }

  static byte[] png(BufferedImage image) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  static void write(File file, byte[] data) throws IOException {
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(data);
    }
  }
}
