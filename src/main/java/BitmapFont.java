import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A proportional font drawn from an image. The font file holds: the characters it covers
 * (writeUTF), the glyph height (byte), one width byte per character, the length of the image
 * (int) and the image (PNG): the glyphs side by side in the order of the characters.
 * A text is encoded as one glyph code a character; -1 stands for a line break.
 */
public final class BitmapFont {
	static final byte NEWLINE = -1;

	private String chars;
	private byte[] widths;
	private short[] glyphX;
	private Image image;
	private int height;
	private int lineHeight;
	private int spacing;
	private byte space;

	public BitmapFont(String resource) {
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resource));
			chars = dis.readUTF();
			height = dis.readByte();
			widths = new byte[chars.length()];
			glyphX = new short[chars.length()];
			dis.readFully(widths);
			for (int i = 1; i < widths.length; i++) {
				// Each glyph starts where the glyphs before it end: widths 3, 5 and 4 put the
				// glyphs at x 0, 3 and 8.
				glyphX[i] = (short) (glyphX[i - 1] + widths[i - 1]);
			}
			byte[] png = new byte[dis.readInt()];
			dis.readFully(png);
			dis.close();
			image = Image.createImage(png, 0, png.length);
		} catch (Exception e) {
			System.out.println("Failed to load " + resource + " " + e);
		}
		// Characters the font lacks are drawn as this code, and wrap breaks lines only at it.
		space = (byte) chars.indexOf(' ');
		lineHeight = height;
	}

	// size: the line height in pixels (at least the glyph height); spacing: pixels between glyphs
	public void setup(int size, int spacing) {
		lineHeight = size > height ? size : height;
		this.spacing = spacing;
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public byte[] encode(String text) {
		byte[] codes = new byte[text.length()];
		for (int i = 0; i < codes.length; i++) {
			char c = text.charAt(i);
			int code = chars.indexOf(c);
			// A newline becomes NEWLINE even if the font covers it; any other character the font
			// lacks becomes the space code.
			codes[i] = c == '\n' ? NEWLINE : (byte) (code < 0 ? space : code);
		}
		return codes;
	}

	private int advance(byte code) {
		// Codes are stored as signed bytes, so the mask reads codes above 127 back as indexes 128
		// to 255.
		return widths[code & 0xff] + spacing;
	}

	// break the text in place at spaces so that no line is wider than width; returns the line count
	public int wrap(byte[] text, int width) {
		int lines = 1;
		int lineWidth = 0;
		int lastSpace = -1;
		int widthAtSpace = 0;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == NEWLINE) {
				lines++;
				lineWidth = 0;
				lastSpace = -1;
				continue;
			}
			if (text[i] == space) {
				lastSpace = i;
				widthAtSpace = lineWidth;
			}
			lineWidth += advance(text[i]);
			// A word wider than the line, with no space before it on that line, is left unbroken
			// and overflows.
			if (lineWidth > width && lastSpace >= 0) {
				text[lastSpace] = NEWLINE;
				lines++;
				// The new line holds only what followed the space: for "ab cd" with 5 pixels a
				// glyph and width 18, "c" brings the line to 20, minus 10 before the space and 5
				// for the space, leaves 5.
				lineWidth -= widthAtSpace + advance(space);
				lastSpace = -1;
			}
		}
		return lines;
	}

	private int lineWidth(byte[] text, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			w += advance(text[i]);
		}
		return w;
	}

	private void drawLine(Graphics g, byte[] text, int start, int end, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			// The line is centred on x; with an odd width the extra pixel falls on the right.
			x -= lineWidth(text, start, end) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= lineWidth(text, start, end);
		}
		for (int i = start; i < end; i++) {
			int code = text[i] & 0xff;
			// A zero-width glyph draws nothing but still takes the spacing.
			if (widths[code] > 0) {
				g.drawRegion(image, glyphX[code], 0, widths[code], height, Sprite.TRANS_NONE, x, y,
						Graphics.TOP | Graphics.LEFT);
			}
			x += widths[code] + spacing;
		}
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		byte[] codes = encode(text);
		if ((anchor & Graphics.BOTTOM) != 0) {
			// Only the glyph height is used here, so a string with line breaks is placed by its
			// first line.
			y -= height;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		}
		// One line per code plus one is more than the string can hold, so no line is left out;
		// width is not read by drawBlock.
		drawBlock(g, codes, x, y, 0, (codes.length + 1) * lineHeight, 0, anchor);
	}

	// draws string id wrapped to width, the block placed on y by the anchor
	public void drawText(Graphics g, int id, int x, int y, int width, int anchor) {
		byte[] codes = encode(GameScreen.getString(id));
		int blockHeight = wrap(codes, width) * lineHeight;
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= blockHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= blockHeight >> 1;
		}
		drawBlock(g, codes, x, y, width, blockHeight, 0, anchor);
	}

	// draws the lines of a wrapped text, line i at y + i * lineHeight - offset, those within height
	public void drawBlock(Graphics g, byte[] text, int x, int y, int width, int height, int offset, int anchor) {
		int lineY = y - offset;
		int start = 0;
		// Running on to text.length closes the last line, which has no NEWLINE; an empty text is
		// one empty line.
		for (int i = 0; i <= text.length; i++) {
			if (i == text.length || text[i] == NEWLINE) {
				// A line partly above y is still drawn, as is one that starts just before y +
				// height.
				if (lineY > y - lineHeight && lineY < y + height) {
					drawLine(g, text, start, i, x, lineY, anchor);
				}
				lineY += lineHeight;
				start = i + 1;
			}
		}
	}
}
