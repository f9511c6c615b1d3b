/*
 * Checks the board rules and the text handling directly. Each test builds a fresh Board of the
 * game's classes, calls its methods by reflection with the running GameState as score keeper, and
 * reads the results from the grid and the game's fields. The GameState sits live in the main menu,
 * so newBoard zeroes its score, combo, streak and progress before each test. Some tests restore
 * shared statics or the high-score array when they finish. Timing is counted in calls of
 * processExplosions, not in time.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on a Board of the game's own classes with the running GameState
 * (sitting in the main menu) as its score keeper; and job 16, the text.
 */
public class RulesTest extends Emulator {
    private static Object game;
    private Object board;

    @BeforeClass
    public static void start() throws Exception {
        game = toMainMenu();
    }

    @Before
    public void newBoard() throws Exception {
        // Instantiated through type so it is the MIDlet loader's Board. initialize must run before
        // the grid is used.
        board = type("Board").newInstance();
        call(board, "initialize");
        set(game, "score", Integer.valueOf(0));
        set(game, "combo", Integer.valueOf(0));
        set(game, "streak", Integer.valueOf(0));
        set(game, "progress", Integer.valueOf(0));
    }

    /**
     * The grid is indexed by column, then row. The tests use columns 0 to 7 and rows 0 to 13.
     */
    private Object cell(int col, int row) throws Exception {
        return ((Object[]) ((Object[]) get(board, "grid"))[col])[row];
    }

    private void put(int col, int row, int type, int flags) throws Exception {
        set(cell(col, row), "type", Short.valueOf((short) type));
        set(cell(col, row), "flags", Short.valueOf((short) flags));
    }

    private int typeAt(int col, int row) throws Exception {
        return getInt(cell(col, row), "type");
    }

    /**
     * Each call is one explosion step of a frame.
     */
    private void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            call(board, "processExplosions", game);
        }
    }

    /**
     * Arguments go in as Short because call picks the method by name and argument count only, and
     * reflection unboxes a Short into a short parameter but not an Integer.
     */
    private void checkMatchAt(int col, int row, int type) throws Exception {
        call(board, "checkMatchAt", game, Short.valueOf((short) col), Short.valueOf((short) row), Short.valueOf((short) type));
    }

    @Test
    public void runsOfThreeBurnBreakAndScoreTheComboAndCountTowardTheLevel() throws Exception {
        // Two type-3 cells side by side: checking them leaves both unchanged.
        put(0, 13, 3, 0);
        put(1, 13, 3, 0);
        checkMatchAt(1, 13, 3);
        assertEquals("two do not burn", 3, typeAt(0, 13));
        // Three type-0 cells at columns 2 to 4 on row 13, ended by a type-1 cell at column 5,
        // checked from the middle.
        put(2, 13, 0, 0);
        put(3, 13, 0, 0);
        put(4, 13, 0, 0);
        put(5, 13, 1, 0);
        checkMatchAt(3, 13, 0);
        // A vertical run of three type-2 cells in column 6, rows 11 to 13, checked from its top
        // cell.
        put(6, 11, 2, 0);
        put(6, 12, 2, 0);
        put(6, 13, 2, 0);
        checkMatchAt(6, 11, 2);
        // Cells in the horizontal run become type 4, cells in the vertical run type 6, and the
        // type-1 neighbour is untouched.
        assertEquals(4, typeAt(2, 13));
        assertEquals(4, typeAt(4, 13));
        assertEquals(1, typeAt(5, 13));
        assertEquals(6, typeAt(6, 11));
        // Five calls leave the cells as they are; the sixth turns both runs into type 10 and sets
        // combo to the six broken cells.
        frames(5);
        assertEquals("flames burn six frames", 4, typeAt(3, 13));
        frames(1);
        assertEquals(10, typeAt(3, 13));
        assertEquals(10, typeAt(6, 12));
        assertEquals(6, getInt(game, "combo"));
        // After 11 more calls the combo is paid into the score and cleared. progress gains one per
        // broken cell, here 6.
        frames(11);
        assertEquals("combo 6 scores 6*4*10", 240, getInt(game, "score"));
        assertEquals(0, getInt(game, "combo"));
        assertEquals(6, getInt(game, "progress"));
    }

    @Test
    public void blastCellsBreakTheirRowOrColumn() throws Exception {
        // A row of cells on row 13: type 4 with flag 8 at column 0, then type 1 in columns 1 to 6.
        // A column of cells in column 7: type 7 with flag 0x10 at row 2, then type 2 in rows 3 to
        // 8.
        put(0, 13, 4, 8);
        for (int col = 1; col < 7; col++) {
            put(col, 13, 1, 0);
        }
        put(7, 2, 7, 0x10);
        for (int row = 3; row < 9; row++) {
            put(7, row, 2, 0);
        }
        // After six calls the score is 200. The row's cells are type 5 with bits 0x24 set under
        // mask 0x64; the column's cells are type 6 with 0x44.
        frames(6);
        assertEquals(200, getInt(game, "score"));
        assertEquals(5, typeAt(3, 13));
        assertEquals(0x24, getInt(cell(3, 13), "flags") & 0x64);
        assertEquals(6, typeAt(7, 5));
        assertEquals(0x44, getInt(cell(7, 5), "flags") & 0x64);
        // Five more calls break the row into type 10 while the score stays at 200.
        frames(5);
        assertEquals("a hit row does not blast again", 200, getInt(game, "score"));
        assertEquals(10, typeAt(3, 13));
    }

    @Test
    public void aSingleBlockMakesACountdownRowThatBreaksAfterSixSpawns() throws Exception {
        // A single block of type 8 with flag 1, made the current piece at row 12. One step lands
        // it on row 13.
        put(4, 12, 8, 1);
        set(board, "current", cell(4, 12));
        call(board, "step", game);
        // Landing turns every column of row 13 into type 9.
        for (int col = 0; col < 8; col++) {
            assertEquals(9, typeAt(col, 13));
        }
        // The row holds through six spawns. After each one the three spawn cells are set to type
        // 10, so the next placePiece finds them in that state.
        for (int spawn = 1; spawn <= 6; spawn++) {
            assertEquals(9, typeAt(2, 13));
            assertEquals(Boolean.TRUE, call(board, "placePiece", game));
            for (int col = 3; col < 6; col++) {
                put(col, 0, 10, 0);
            }
        }
        // After the sixth spawn the row breaks to type 10 and the score reaches 800.
        assertEquals(10, typeAt(2, 13));
        assertEquals(800, getInt(game, "score"));
    }

    @Test
    public void noSpawnWhenItsCellsAreBlocked() throws Exception {
        // One blocked cell at column 5, row 0 stops a piece spawn. Blocking column 4 as well stops
        // the single spawn and makes resolveTurn report failure.
        put(5, 0, 9, 0);
        assertEquals(Boolean.FALSE, call(board, "placePiece", game));
        put(4, 0, 9, 0);
        assertEquals(Boolean.FALSE, call(board, "spawnSingle"));
        assertEquals(Boolean.FALSE, call(board, "resolveTurn", game));
    }

    @Test
    public void aHeldDropThatLandsThePieceWithUpPressedInTheSameFrameGoesOn() throws Exception {
        // A horizontal piece of types 0, 1 and 2 with flag 1 on row 12, one row above the floor.
        // lastStepTime is set far in the future.
        for (int col = 3; col < 6; col++) {
            put(col, 12, col - 3, 1);
        }
        set(board, "current", cell(3, 12));
        set(board, "middle", cell(4, 12));
        set(board, "right", cell(5, 12));
        set(board, "lastStepTime", Long.valueOf(Long.MAX_VALUE / 2));
        set(board, "lastFrameTime", Long.valueOf(0));
        final Class sprites = type("SpriteDrawer");
        // update runs here with the game thread blocked, so it cannot change the key states set
        // below first. prevKeyStates 0 makes both key bits new in this frame.
        whileTheGameWaits(new Action() {
            public void run() throws Exception {
                set(sprites, "prevKeyStates", Integer.valueOf(0));
                set(sprites, "keyStates", Integer.valueOf(64 | 2));
                call(board, "update", game);
            }
        });
        // The piece turned and then landed: column 4, row 13 holds type 2, and column 5, row 13
        // shows type 10.
        assertNull("landed", get(board, "current"));
        assertEquals("turned, then landed", 2, typeAt(4, 13));
        assertEquals(10, typeAt(5, 13));
    }

    @Test
    public void aPieceCellThatLandsInPlaceBurnsTheRunThroughIt() throws Exception {
        // Cells of type 0 at columns 1 and 2 on row 11, and a type-1 cell at column 3, row 12
        // under the piece's left cell.
        put(1, 11, 0, 0);
        put(2, 11, 0, 0);
        put(3, 12, 1, 0);
        for (int col = 3; col < 6; col++) {
            put(col, 11, 0, 1);
        }
        set(board, "current", cell(3, 11));
        set(board, "middle", cell(4, 11));
        set(board, "right", cell(5, 11));
        // The left cell cannot fall. It lands where it is and completes a run of three type-0
        // cells with columns 1 and 2, while the support below stays type 1.
        call(board, "step", game);
        assertEquals("landed in place, in a run of three", 4, typeAt(3, 11));
        assertEquals(4, typeAt(1, 11));
        assertEquals(1, typeAt(3, 12));
    }

    @Test
    public void scoresGoIntoTheSortedTopFiveBelowEqualOnesWithThePendingCombo() throws Exception {
        // The game's own array. Score 5 with combo 3 enters as 35, between 40 and 30, and the old
        // last entry of 10 drops out.
        int[] scores = (int[]) get(game, "highScores");
        int[] before = {50, 40, 30, 20, 10};
        System.arraycopy(before, 0, scores, 0, 5);
        set(game, "score", Integer.valueOf(5));
        set(game, "combo", Integer.valueOf(3));
        call(game, "insertHighScore");
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, scores);
        set(game, "combo", Integer.valueOf(0));
        set(game, "score", Integer.valueOf(20));
        call(game, "insertHighScore");
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, scores);
        // Clear the live table so these values do not reach other tests or the stored scores.
        Arrays.fill(scores, 0);
    }

    @Test
    public void job16TextSectionsPartsAndEncodings() throws Exception {
        Class sprites = type("SpriteDrawer");
        assertTrue(((String) call(sprites, "getText", "/text_en.loc", "HELP")).startsWith("Bricks fall"));
        // The misc section split into 22 parts. Part 14 is empty and the last part is "No".
        String[] misc = (String[]) call(sprites, "getTextParts", "/text_en.loc", "misc", Integer.valueOf(22));
        assertEquals("Play", misc[0]);
        assertEquals("", misc[14]);
        assertEquals("No", misc[21]);
        // A missing tag gives "" from getText, but getTextParts throws. Reflection wraps the
        // exception in InvocationTargetException, hence the check on its cause.
        assertEquals("", call(sprites, "getText", "/text_en.loc", "none"));
        try {
            call(sprites, "getTextParts", "/text_en.loc", "none", Integer.valueOf(1));
            fail("a missing tag has no parts");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IndexOutOfBoundsException);
        }
        // With UTF-8 off, readChar returns the first byte as it is, 0xC3.
        assertEquals(0xC3, call(sprites, "readChar", latin1(new byte[] {(byte) 0xC3, (byte) 0xA9})));
        set(sprites, "utf8Encoding", Boolean.TRUE);
        try {
            assertEquals(0xE9, call(sprites, "readChar", latin1(new byte[] {(byte) 0xC3, (byte) 0xA9})));
            assertEquals(0x20AC, call(sprites, "readChar", latin1(new byte[] {(byte) 0xE2, (byte) 0x82, (byte) 0xAC})));
        } finally {
            set(sprites, "utf8Encoding", Boolean.FALSE);
        }
    }

    /**
     * ISO8859_1 maps each byte to the char of the same value, so readChar sees the raw bytes.
     */
    private static InputStreamReader latin1(byte[] bytes) throws Exception {
        return new InputStreamReader(new ByteArrayInputStream(bytes), "ISO8859_1");
    }

    @Test
    public void textWrapsAtSpacesAndNewlinesWithinItsWidth() throws Exception {
        // The constructor ignores the name and uses the small system font, so widths come from the
        // emulator's font.
        Object font = type("BitmapFont").getConstructor(String.class, int.class).newInstance("font", Integer.valueOf(0));
        // At exactly the width of "aa bb" the text fits on one line. One pixel less breaks it at
        // the space into two lines.
        int width = ((Integer) call(font, "stringWidth", "aa bb")).intValue();
        assertEquals(1, lines(font, "aa bb", width));
        assertEquals(2, lines(font, "aa bb", width - 1));
        // The second '\n' starts a line that ends at once, so "aa", an empty line and "bb" make
        // three.
        assertEquals("blank lines stay", 3, lines(font, "aa\n\nbb", width));
        int word = ((Integer) call(font, "stringWidth", "WWW")).intValue();
        // With no space to break at, each line takes characters while they fit: three Ws per line,
        // so nine Ws make three lines.
        assertEquals("a word wider than the line is broken", 3, lines(font, "WWWWWWWWW", word));
    }

    private static int lines(Object font, String text, int width) throws Exception {
        Integer zero = Integer.valueOf(0);
        // x and y only place drawn lines, so 0 is passed for counting.
        return ((Integer) call(font, "countLines", new StringBuffer(text), zero, zero, Integer.valueOf(width))).intValue();
    }
}
