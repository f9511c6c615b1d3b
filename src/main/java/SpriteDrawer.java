/*
 * Static helpers and shared state used by every screen: the key bits read once per frame with
 * readKeys and tested with isKeyDown or isKeyPressed, the per-level counters that GameState
 * raises, a random source, and a reader for text resources. Resource text is split into sections,
 * each a '#', a tag and '~', then the text and '~'; findText returns one section and getTextParts
 * splits it on commas.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SpriteDrawer {
    public static int strength;

    public static int stage;
    public static int energy;
    public static int points;
    public static boolean soundOn = true;
    public static int keyStates;
    public static int prevKeyStates;
    public static boolean utf8Encoding = false;

    public static Random random = new Random();


    public static final byte[] utf8LeadLengths = {1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 2, 2, 3, 4};
    public static final int[] utf8Masks = {0, 0, 31, 15, 7};
    public static int pendingCount = 0;
    public static int spareCount = 0;
    /**
     * A one-shot select: the next isKeyPressed(FIRE_PRESSED) returns true and clears it.
     */
    public static boolean pendingSelect = false;

    public static void readKeys(BrickGameCanvas canvas) {
        // The previous frame's mask must be saved before the new read, since isKeyPressed compares
        // the two.
        prevKeyStates = keyStates;
        keyStates = canvas.getKeyStates();
        if (BrickGameCanvas.leftKeyHeld) {
            // A held flag replaces the whole mask, not one bit; if both are set, 131072 wins. Both
            // flags are cleared so each sets the mask for one read only.
            keyStates = 65536;
        }
        if (BrickGameCanvas.rightKeyHeld) {
            keyStates = 131072;
        }
        BrickGameCanvas.leftKeyHeld = false;
        BrickGameCanvas.rightKeyHeld = false;
    }

    public static boolean isKeyDown(int key) {
        return (keyStates & key) != 0;
    }

    // True only on the frame the key goes down
    public static boolean isKeyPressed(int key) {
        if ((pendingSelect) && (key == GameCanvas.FIRE_PRESSED)) {
            pendingSelect = false;
            return true;
        }
        return ((keyStates & key) != 0) && ((prevKeyStates & key) == 0);
    }

    public static void drawRegion(Graphics g, Image img, int x, int y, int width, int height, int tx, int ty) {
        g.drawRegion(img, x, y, width, height, 0, tx, ty, 0);
    }

    public static int nextRandom(int range) {
        // The result lies in 0..range-1, for example 0..5 when range is 6; range must not be 0.
        return Math.abs(random.nextInt()) % range;
    }

    public static String getText(String filename, String tag) {
        return findText(filename, tag);
    }

    // Splits the tagged section into comma-separated parts
    public static String[] getTextParts(String filename, String tag, int count) {
        String ret = findText(filename, tag);
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        buffer.append(ret);
        String[] strings = new String[count];
        boolean done = false;
        int charIndex = 0;
        // Characters build up the current part until a comma, which is skipped, or the end of the
        // text. Example: "A,B,C" with count 3 gives "A", "B" and "C".
        for (int i = 0; i < count; i++) {
            strings[i] = "";
            done = false;
            while (!done) {
                if (buffer.charAt(charIndex) == ',') {
                    done = true;
                    charIndex++;
                } else {
                    strings[i] = strings[i] + buffer.charAt(charIndex);
                    charIndex++;
                    if (charIndex >= buffer.length()) {
                        done = true;
                    }
                }
            }
        }
        return strings;
    }

    // Reads one character, decoding UTF-8 sequences when utf8Encoding is set
    private static int readChar(InputStreamReader input) throws IOException {
        if (!utf8Encoding) {
            return input.read();
        }
        int c = input.read();
        if (c < 128) {
            return c;
        }
        // The top four bits of the lead byte index the table for the sequence kind; kinds 0 and 4
        // give a space (32).
        byte extra = utf8LeadLengths[(c >> 4)];
        if ((extra == 0) || (extra == 4)) {
            return 32;
        }
        // The mask keeps the lead byte's payload bits. Each following byte then adds its low six
        // bits, once for a two-byte sequence and twice for a three-byte one.
        int temp = c & utf8Masks[extra];
        if (extra == 3) {
            temp = temp << 6 | input.read() & 0x3F;
        }
        return (temp << 6 | input.read() & 0x3F);
    }

    // Sections start with '#', their tag and text each end with '~'
    private static String findText(String filename, String tag) {
        String ret = "";
        try {
            // A leading '/' makes the resource path absolute, so the class used to look it up does
            // not matter.
            InputStream myIs = filename.getClass().getResourceAsStream(filename);
            if (myIs == null) {
                System.out.println("Could not find file " + filename);
            }
            InputStreamReader reader = new InputStreamReader(myIs, "ISO8859_1");
            if (reader == null) {
                System.out.println("error opening file " + filename);
            }
            boolean tagFound = false;
            String str = "";
            int chr = readChar(reader);
            while ((chr != -1) && (!tagFound)) {
                if (chr == 35) {
                    str = readUntil(reader, '~');
                    // Tags are matched without regard to case.
                    if (str.toLowerCase().equals(tag.toLowerCase())) {
                        tagFound = true;
                    }
                }
                if (!tagFound) {
                    chr = readChar(reader);
                }
            }
            if (chr == -1) {
                reader.close();
                throw new Exception("unknown part of file" + tag);
            }
            ret = readUntil(reader, '~');
            reader.close();
        } catch (Exception e) {
        }
        // Any failure, including an unknown tag, is caught and yields the empty string.
        return ret;
    }

    /**
     * Returns the text before token and consumes the token itself. It returns null if the stream
     * ends first or a read fails.
     */
    private static String readUntil(InputStreamReader input, char token) {
        try {
            StringBuffer result = new StringBuffer();
            int chr = readChar(input);
            while (chr != -1) {
                if (chr == token) {
                    return result.toString();
                }
                result.append((char) chr);
                chr = readChar(input);
            }
            return null;
        } catch (IOException e) {
        }
        return null;
    }
}
