/*
 * Plays one session in the emulator, starting from the main menu, in name order, reading and
 * writing the game's fields by reflection while its thread keeps running. Several tests set values
 * the game thread also uses. freeze sets SpriteDrawer's static points field, and shown writes only
 * while the game thread is blocked at the start of a frame, so a frame sees the whole change.
 * job13 restarts the MIDlet and replaces game. job14 then refetches sprites from the new run, and
 * job15 relies on the sound choice job14 makes at the prompt.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 9 to 15: play, its HUD and menu, game over, persistence, interruption and music.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Emulator {
    /**
     * Replaced by job13's restart; later tests use the new object.
     */
    private static Object game;
    /**
     * SpriteDrawer's Class object; get and set treat a Class target as a holder of static fields.
     */
    private static Class sprites;

    @BeforeClass
    public static void start() throws Exception {
        game = toMainMenu();
        sprites = type("SpriteDrawer");
    }

    /**
     * Read afresh on each call, so it follows whatever board the game holds at the moment.
     */
    private static Object board() throws Exception {
        return get(game, "board");
    }

    /**
     * Column or row of one of the board's piece cells, for example at("middle", "column").
     */
    private static int at(String piece, String axis) throws Exception {
        return getInt(get(board(), piece), axis);
    }

    /** Holds the falling piece still, so that the values the tests set are not changed by play. */
    private static void freeze() throws Exception {
        set(sprites, "points", Integer.valueOf(-10000000));
    }

    @Test
    public void job09PlaySpawnsAtTheTopCentreAndTheKeysMoveRotateAndDrop() throws Exception {
        // FIRE on item 0 starts play: state 2, score 0, level 1.
        press(FIRE);
        assertEquals(2, state(game));
        assertEquals(0, getInt(game, "score"));
        assertEquals(1, getInt(game, "level"));
        // The piece is present once its right cell is set; it spawns across columns 3 to 5 with
        // the middle cell at 4.
        waitFor("a piece", new Condition() {
            public boolean holds() throws Exception {
                return get(board(), "right") != null;
            }
        }, 2000);
        assertEquals(3, at("current", "column"));
        assertEquals(4, at("middle", "column"));
        assertEquals(5, at("right", "column"));
        // The test waits for the preview offset to reach 0 before the first key press.
        waitFor("the queue to slide in", new Condition() {
            public boolean holds() throws Exception {
                return getInt(board(), "previewOffset") == 0;
            }
        }, 500);
        // LEFT shifts every cell one column, so middle goes from 4 to 3.
        press(LEFT);
        assertEquals(3, at("middle", "column"));
        // Wait until the piece has stepped down at least one row before rotating.
        waitFor("a step down", new Condition() {
            public boolean holds() throws Exception {
                return at("middle", "row") > 0;
            }
        }, 1000);
        press(UP);
        // After UP, middle and current share a column, so the piece is vertical.
        assertEquals("vertical", at("middle", "column"), at("current", "column"));
        int row = at("middle", "row");
        hold(DOWN, 200);
        // One normal step was allowed up to 1 s; 200 ms of held DOWN must move it three rows or
        // more.
        assertTrue("a held down drops fast", at("middle", "row") >= row + 3);
        // Hold the piece so its landing cannot change the score or level that the next tests set.
        freeze();
    }

    @Test
    public void job10HudShowsScoreWithThePendingComboAndTheLevel() throws Exception {
        // The score line is redrawn when the score changes.
        shown("score", 1);
        set(game, "streak", Integer.valueOf(1000000));
        set(game, "combo", Integer.valueOf(3));
        // Score 1 was drawn first so that prevScore differs from 0. Otherwise this wait would pass
        // before any frame had drawn score 0 with combo 3.
        shown("score", 0);
        // Pixel rows 112 to 127 of the 128-pixel screen, where the score line is compared.
        int[] pending = bottom(screen());
        set(game, "combo", Integer.valueOf(0));
        // With combo cleared, score 30 must draw the same bottom rows as score 0 with combo 3
        // pending.
        shown("score", 30);
        int[] thirty = screen();
        assertArrayEquals("score 0 with combo 3 shows 30", bottom(thirty), pending);
        // Rows 96 to 111 must differ between level 1 and level 12, so the level is drawn there.
        // Level is reset to 1 right after.
        shown("level", 12);
        int[] twelve = screen();
        set(game, "level", Integer.valueOf(1));
        assertFalse(Arrays.equals(Arrays.copyOfRange(thirty, 96 * 128, 112 * 128), Arrays.copyOfRange(twelve, 96 * 128, 112 * 128)));
    }

    /**
     * Sets the score or the level before a frame reads it, so that frame draws it, and waits until
     * the HUD has drawn it, when the loop copies it to prevScore or prevLevel.
     */
    private static void shown(final String name, final int value) throws Exception {
        // For example, "score" becomes "prevScore".
        final String previous = "prev" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // The value is in place before that frame reads it, so no frame sees the old one.
        whileTheGameWaits(new Action() {
            public void run() throws Exception {
                set(game, name, Integer.valueOf(value));
            }
        });
        // The loop copies the value to the prev field after the HUD draws it, so equality means it
        // is on screen.
        waitFor(name + " drawn", new Condition() {
            public boolean holds() throws Exception {
                return getInt(game, previous) == value;
            }
        }, 2000);
    }

    /**
     * 101 is more than the 100 broken cells a level needs. The wait ends when the game has applied
     * the rise and cleared progress to 0.
     */
    private static void levelUp() throws Exception {
        set(game, "progress", Integer.valueOf(101));
        waitFor("the level counters", new Condition() {
            public boolean holds() throws Exception {
                return getInt(game, "progress") == 0;
            }
        }, 2000);
    }

    /**
     * The last 16 of the screen's 128 pixel rows.
     */
    private static int[] bottom(int[] screen) {
        return Arrays.copyOfRange(screen, 112 * 128, 128 * 128);
    }

    @Test
    public void job10LevelRisesAfter100BrokenCellsWithTheDifficultyUpTo99() throws Exception {
        // One rise gives level 2 and sets the difficulty fields strength 5, stage 1 and energy 1.
        levelUp();
        assertEquals(2, getInt(game, "level"));
        assertEquals(5, getInt(sprites, "strength"));
        assertEquals(1, getInt(sprites, "stage"));
        assertEquals(1, getInt(sprites, "energy"));
        set(game, "level", Integer.valueOf(99));
        // At level 99 a further rise leaves the level at 99.
        levelUp();
        assertEquals(99, getInt(game, "level"));
        // Hold the piece again before the next test sets the score.
        freeze();
    }

    @Test
    public void job11InGameMenuContinuesTogglesSoundShowsHelp() throws Exception {
        set(game, "score", Integer.valueOf(555));
        // SOFT_RIGHT during play opens the in-game menu (state 4). DOWN and FIRE on its second
        // item turn sound off.
        press(SOFT_RIGHT);
        assertEquals(4, state(game));
        press(DOWN);
        press(FIRE);
        assertEquals(Boolean.FALSE, get(sprites, "soundOn"));
        // The setting is stored the moment it is toggled, not when the menu closes.
        assertFalse("saved at once", storedSound());
        // The third item opens help (state 5), which scrolls to its last line like the front-end
        // help. SOFT_RIGHT returns to the menu.
        press(DOWN);
        press(FIRE);
        assertEquals(5, state(game));
        hold(DOWN, 1500);
        assertEquals(getInt(type("BrickGameCanvas"), "helpLineCount") - 1, getInt(get(game, "menu"), "scrollIndex"));
        press(SOFT_RIGHT);
        assertEquals(4, state(game));
        // Two UPs reach item 0, which resumes play with the score untouched.
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(2, state(game));
        assertEquals("the game goes on", 555, getInt(game, "score"));
    }

    @Test
    public void job12EndGameAndABlockedSpawnEnterTheScoreIntoTheTable() throws Exception {
        set(game, "score", Integer.valueOf(4321));
        set(game, "combo", Integer.valueOf(0));
        press(SOFT_RIGHT);
        // UP from item 0 wraps to the last item, which ends the game (state 3) with the score
        // already first in the table.
        press(UP);
        press(FIRE);
        assertEquals(3, state(game));
        assertEquals(4321, ((int[]) get(game, "highScores"))[0]);
        assertEquals("the score blinks", 2, frames().size());
        // FIRE leaves game over for main-menu item 0. The first stored int is the top score.
        press(FIRE);
        assertEquals(1, state(game));
        assertEquals(0, menuState(game));
        assertEquals(4321, stored().readInt());

        // A new game. A type-9 cell put at column 4, row 0 blocks the spawn, and the game reaches
        // game over by itself.
        press(FIRE);
        assertEquals(2, state(game));
        set(((Object[]) ((Object[]) get(board(), "grid"))[4])[0], "type", Short.valueOf((short) 9));
        waitFor("game over", new Condition() {
            public boolean holds() throws Exception {
                return state(game) == 3;
            }
        }, 2000);
        press(FIRE);
        assertEquals(1, state(game));
    }

    @Test
    public void job13ScoresAndSoundSurviveARestart() throws Exception {
        // A new start of the MIDlet. Only the record store carries the score and the sound setting
        // over.
        game = restart();
        assertEquals(4321, ((int[]) get(game, "highScores"))[0]);
        assertEquals(Boolean.FALSE, get(type("SpriteDrawer"), "soundOn"));
    }

    @Test
    public void job14HiddenCanvasStopsPlayAndShownAgainWaitsInTheMenuForAKey() throws Exception {
        // Refetched after the restart so the static fields read below belong to the running
        // MIDlet's classes.
        sprites = type("SpriteDrawer");
        // restart stops at the sound prompt. LEFT picks On, FIRE confirms, and FIRE on item 0
        // starts play.
        press(LEFT);
        press(FIRE);
        press(FIRE);
        assertEquals(2, state(game));
        Display display = Display.getDisplay((javax.microedition.midlet.MIDlet) get(game, "midlet"));
        Object view = canvas();
        // Making a Form current hides the canvas. The game must switch to the in-game menu and set
        // active to false.
        display.setCurrent(new Form("call"));
        waitFor("the canvas to hide", new Condition() {
            public boolean holds() throws Exception {
                return state(game) == 4 && get(game, "active") == Boolean.FALSE;
            }
        }, 2000);
        // Showing the canvas again sets active, but play does not resume.
        display.setCurrent((javax.microedition.lcdui.Displayable) view);
        waitFor("the canvas to show", new Condition() {
            public boolean holds() throws Exception {
                return get(game, "active") == Boolean.TRUE;
            }
        }, 2000);
        // 300 ms later the hidden flag is still set. The first key clears it, and the game stays
        // in the menu rather than playing.
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, get(type("BrickGameCanvas"), "wasHidden"));
        hold(DOWN, 250);
        assertEquals(Boolean.FALSE, get(type("BrickGameCanvas"), "wasHidden"));
        assertEquals(4, state(game));
    }

    @Test
    public void job15MusicStartsAndStopsWithSoundOnWithoutFailing() throws Exception {
        // Sound is on, as picked at the prompt in job14.
        assertEquals(Boolean.TRUE, get(sprites, "soundOn"));
        press(FIRE);
        assertEquals(2, state(game));
        // 300 ms of play with sound on, then pause and resume through the menu. running stays
        // true, so the music neither failed nor stopped the loop.
        Thread.sleep(300);
        press(SOFT_RIGHT);
        assertEquals(4, state(game));
        press(FIRE);
        assertEquals(2, state(game));
        assertEquals(Boolean.TRUE, get(game, "running"));
    }
}
