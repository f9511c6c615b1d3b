/*
 * Drives one start of the MIDlet through the front end with real key presses, from the splash to
 * quitting, and checks the game's fields by reflection after each step. The tests run in name
 * order and share one game object and its record store, so each one begins on the menu state and
 * item the previous one left. job2 leaves sound off and stored, which job5's preselection depends
 * on. job8 ends the MIDlet, so it must stay last. start times the restart so that job1 can check
 * the splash length.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1 to 8 of the front end, in the order a user meets them after one start of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest extends Emulator {
    private static Object game;
    /**
     * Milliseconds that restart took, splash included, since restart returns only once the sound
     * prompt (state 1, menu state 5) is up.
     */
    private static long startMillis;

    @BeforeClass
    public static void start() throws Exception {
        long t0 = System.currentTimeMillis();
        game = restart();
        startMillis = System.currentTimeMillis() - t0;
    }

    @Test
    public void job1StartShowsTheSplashThenLoadsTheFrontEndAndTheSoundPrompt() throws Exception {
        Object view = get(game, "view");
        // The prompt comes only after the splash, so the measured start time is a lower bound
        // check on the splash length.
        assertTrue("the splash lasts 8 s, took " + startMillis, startMillis >= 8000);
        // By the time the prompt shows, the logo image field is expected to be null and the
        // front-end background loaded.
        assertNull(get(view, "logoImage"));
        assertNotNull(get(view, "background"));
        assertEquals(5, menuState(game));
    }

    @Test
    public void job2SoundPromptPicksBlinksAndSavesTheChoice() throws Exception {
        Class sprites = type("SpriteDrawer");
        // RIGHT picks Off, and soundOn changes at once, before anything is confirmed.
        press(RIGHT);
        assertEquals(Boolean.FALSE, get(sprites, "soundOn"));
        // frames keeps only screens seen at least twice, so this set holds the steady states of
        // the blinking Off choice.
        Set off = frames();
        press(LEFT);
        assertEquals(Boolean.TRUE, get(sprites, "soundOn"));
        assertEquals(1, subState(game));
        Set on = frames();
        assertEquals("the choice blinks", 2, on.size());
        assertFalse("the blinking choice moves", on.equals(off));
        // RIGHT picks Off again and SOFT_LEFT confirms, so the prompt closes onto main-menu item 0
        // and the stored setting is false.
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals(0, menuState(game));
        assertEquals(0, subState(game));
        assertFalse(storedSound());
    }

    @Test
    public void job3MainMenuMovesAndWraps() throws Exception {
        // UP from item 0 wraps to item 4, so the menu has five items; two DOWNs then go 4 → 0 → 1.
        press(UP);
        assertEquals(4, subState(game));
        press(DOWN);
        press(DOWN);
        assertEquals(1, subState(game));
        // SOFT_RIGHT opens the quit screen (menu state 6). FIRE there takes the default answer and
        // returns to the menu with item 1 still selected.
        press(SOFT_RIGHT);
        assertEquals(6, menuState(game));
        press(FIRE);
        assertEquals(0, menuState(game));
        assertEquals(1, subState(game));
    }

    @Test
    public void job4HighScoresShowAndBackReturnsToTheItem() throws Exception {
        // The game's own array, not a copy, so writing to it changes what the table draws.
        int[] scores = (int[]) get(game, "highScores");
        press(FIRE);
        assertEquals(1, menuState(game));
        final int[] shown = screen();
        // Change the top score after capturing the screen; the screen must then differ, which
        // shows the table is redrawn from the array.
        scores[0] = 900;
        waitFor("the table to show the stored scores", new Condition() {
            public boolean holds() throws Exception {
                return !Arrays.equals(shown, screen());
            }
        }, 2000);
        // Restore the value so later tests see the table as it was.
        scores[0] = 0;
        press(SOFT_RIGHT);
        assertEquals(0, menuState(game));
        assertEquals(1, subState(game));
    }

    @Test
    public void job5SoundSettingsPreselectSaveOrGoBackUnsaved() throws Exception {
        press(DOWN);
        press(FIRE);
        assertEquals(2, menuState(game));
        // job2 stored false, so the settings screen opens on choice 0.
        assertEquals("sound is off, so Off is preselected", 0, subState(game));
        // LEFT moves the choice to On and SOFT_RIGHT leaves without saving, back on item 2.
        press(LEFT);
        press(SOFT_RIGHT);
        assertEquals(0, menuState(game));
        assertEquals(2, subState(game));
        assertFalse("back does not save", storedSound());
        // On reopening, choice 1 is selected (the one picked before going back). FIRE then saves
        // it and returns to item 2.
        press(FIRE);
        assertEquals(1, subState(game));
        press(FIRE);
        assertTrue(storedSound());
        assertEquals(2, subState(game));
    }

    @Test
    public void job6HelpWrapsAndScrollsWithinItsLines() throws Exception {
        // From item 2, the next item is 3, the help screen.
        int lines = openAndScrollDown(3, "helpLineCount");
        assertTrue("the help text is wrapped into more lines than it has paragraphs: " + lines, lines > 9);
        hold(UP, 1500);
        assertEquals(0, getInt(get(game, "menu"), "scrollIndex"));
        press(SOFT_RIGHT);
        assertEquals(3, subState(game));
    }

    @Test
    public void job7AboutWrapsAndScrollsWithinItsLines() throws Exception {
        int lines = openAndScrollDown(4, "aboutLineCount");
        assertTrue("the about text is wrapped: " + lines, lines > 10);
        press(SOFT_RIGHT);
        assertEquals(0, menuState(game));
        assertEquals(4, subState(game));
    }

    /** Opens the next menu item, which is screen, holds down, and returns the line count it stopped at. */
    private static int openAndScrollDown(int screen, String lineCount) throws Exception {
        press(DOWN);
        press(FIRE);
        assertEquals(screen, menuState(game));
        // 1.5 s of held DOWN is long enough to reach the last line whatever the count.
        hold(DOWN, 1500);
        // lineCount is a static field of the canvas class, read through type so the class is the
        // one the MIDlet's loader holds.
        int lines = getInt(type("BrickGameCanvas"), lineCount);
        // Scrolling stops at the index of the last line, lineCount - 1, not past it.
        assertEquals(lines - 1, getInt(get(game, "menu"), "scrollIndex"));
        return lines;
    }

    @Test
    public void job8QuitDefaultsToNoAndYesEndsTheMidletAfterTheClosingScreen() throws Exception {
        // From item 4, where job7 left the menu, the quit screen opens on No.
        press(SOFT_RIGHT);
        assertEquals(6, menuState(game));
        assertEquals("No is the default", 0, subState(game));
        // LEFT then RIGHT moves away and back to No, and FIRE on No returns to item 4.
        press(LEFT);
        press(RIGHT);
        press(FIRE);
        assertEquals(0, menuState(game));
        assertEquals(4, subState(game));
        press(SOFT_RIGHT);
        // Reopen, LEFT picks Yes, and time from the FIRE that confirms it.
        press(LEFT);
        long t0 = System.currentTimeMillis();
        press(FIRE);
        // The MIDlet has ended once the current Displayable is no longer the game's view.
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() throws Exception {
                return canvas() != get(game, "view");
            }
        }, 5000);
        // At least 2 s must pass for the closing screen. running is false because quit runs
        // destroyApp.
        assertTrue(System.currentTimeMillis() - t0 >= 2000);
        assertEquals(Boolean.FALSE, get(game, "running"));
    }
}
