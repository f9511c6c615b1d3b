import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in one colour. The glyph images that name points to are not shipped, so
 * the text is drawn with the device's small font.
 */
public class BitmapFont {
    /**
     * The name passed to the constructor is never used; every BitmapFont draws with this one small
     * system font.
     */
    private Font font;
    private int colour;

    public BitmapFont(String name, int colour) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.colour = colour;
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int getLineHeight() {
        return font.getHeight();
    }

    /**
     * anchor is Graphics.LEFT or Graphics.HCENTER, and y is the top of the text.
     */
    public void drawString(Graphics g, StringBuffer text, int x, int y, int anchor) {
        g.setColor(colour);
        g.setFont(font);
        g.drawString(text.toString(), x, y, anchor | Graphics.TOP);
    }

    public void drawWrapped(Graphics g, StringBuffer text, int x, int y, int width) {
        wrap(g, text, x, y, width);
    }

    public int countLines(StringBuffer text, int x, int y, int width) {
        return wrap(null, text, x, y, width);
    }

    /**
     * Breaks the text at '\n', and at the last space that keeps a line within width (inside a
     * word when the line has none). Draws the lines when g is not null, and returns how many there are.
     */
    private int wrap(Graphics g, StringBuffer text, int x, int y, int width) {
        String s = text.toString();
        int length = s.length();
        int lines = 0;
        int start = 0;
        if (g != null) {
            g.setColor(colour);
            g.setFont(font);
        }
        // Empty text gives 0 lines. A trailing '\n' adds no blank line, because start reaches
        // length right after it.
        while (start < length) {
            int end = start;
            int space = -1;
            int next;
            while ((end < length) && (s.charAt(end) != '\n')
                    && ((end == start) || (font.substringWidth(s, start, end + 1 - start) <= width))) {
                if (s.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            // A break at '\n' or at a space drops that character, so the next line does not begin
            // with it.
            if ((end < length) && ((s.charAt(end) == '\n') || (s.charAt(end) == ' '))) {
                next = end + 1;
            } else if ((end < length) && (space > start)) {
                end = space;
                next = space + 1;
            } else {
                next = end;
            }
            if (g != null) {
                // Line n is drawn at y + n × the font height.
                g.drawSubstring(s, start, end - start, x, y + lines * getLineHeight(), Graphics.LEFT | Graphics.TOP);
            }
            lines++;
            start = next;
        }
        return lines;
    }
}
