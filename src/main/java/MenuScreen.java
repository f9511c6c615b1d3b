/*
 * Holds the front-end menu's state and handles its input each frame. GameState.runFrontEnd passes
 * this object to the canvas for drawing and then calls update with the key bits. state picks the
 * screen (0 main list, 1 high scores, 2 and 5 sound choice, 3 help, 4 about, 6 quit prompt), and
 * subState is the item highlighted within it. Leaving a sub-screen restores subState to the
 * main-list item that opened it.
 */
import javax.microedition.lcdui.game.GameCanvas;

public class MenuScreen {
    public byte state;
    public byte subState;
    /**
     * Main-list selection kept while the quit prompt is up, restored if the user declines.
     */
    public byte savedSubState;
    /**
     * First visible line of the help or about text; GameState.runHelp also moves it for in-game
     * help.
     */
    public byte scrollIndex;
    public StringBuffer aboutText;
    public StringBuffer helpText;
    private LegoBricksMIDlet midlet;
    private GameState game;

    public MenuScreen(LegoBricksMIDlet midlet, GameState game) {
        this.midlet = midlet;
        this.game = game;
        helpText = new StringBuffer();
        aboutText = new StringBuffer();
        // loadText runs first because it fills the shared strings table that other screens read.
        loadText();
        aboutText.append("The Toyco Bricks mobile game is published by Examplesoft under license from Toyco, Northwind Studio Company and Fabrikam Corporation.\n\n");
        aboutText.append("(C)2006 Examplesoft Corp.\n\n");
        aboutText.append("HELP@EXAMPLESOFT.EXAMPLE WWW.EXAMPLESOFT.EXAMPLE\n\n");
        aboutText.append("Toyco, the Toyco logo and the Minifigure are trademarks of the Toyco Group.\n");
        aboutText.append("(c)2006 The Toyco Group.\n\n");
        aboutText.append("Version ").append("1.1.2");
    }

    public void setConfirming(boolean isFirst) {
        if (isFirst) {
            subState = 0;
            // First entry goes to the sound choice (state 5), which then leads to the main list.
            state = 5;
        } else {
            subState = 0;
            state = 0;
        }
    }

    public void update(int keys) {
        switch (state) {
            case 0:
                updateMenu(keys);
                break;
            case 1:
                updateHighScores(keys);
                break;
            case 2:
            case 5:
                updateConfirm(keys);
                break;
            case 3:
                updateHelp(keys);
                break;
            case 4:
                updateAbout(keys);
                break;
            case 6:
                updateQuitPrompt(keys);
        }
    }

    private void updateMenu(int keys) {
        // 65536 and 256 are the two select keys
        if (SpriteDrawer.isKeyPressed(65536) || SpriteDrawer.isKeyPressed(GameCanvas.FIRE_PRESSED)) {
            switch (subState) {
                case 0:
                    // Counters restart at 0 before setState(2) starts play.
                    SpriteDrawer.strength = 0;
                    SpriteDrawer.strength = Math.min(SpriteDrawer.strength, 10);
                    SpriteDrawer.stage = 0;
                    SpriteDrawer.stage = Math.min(SpriteDrawer.stage, 5);
                    SpriteDrawer.energy = 0;
                    SpriteDrawer.energy = Math.min(SpriteDrawer.energy, 10);
                    SpriteDrawer.points = 0;
                    SpriteDrawer.points = Math.min(SpriteDrawer.points, 450);
                    game.setState(2);
                    break;
                case 1:
                    state = 1;
                    break;
                case 2:
                    state = 2;
                    if (SpriteDrawer.soundOn) {
                        // subState preselects the current sound setting: 1 for on, 0 for off.
                        subState = 1;
                    } else {
                        subState = 0;
                    }
                    break;
                case 3:
                    state = 3;
                    scrollIndex = 0;
                    break;
                case 4:
                    state = 4;
                    scrollIndex = 0;
                    break;
            }
        } else if (SpriteDrawer.isKeyPressed(131072)) {
            // Key 131072 opens the quit prompt and remembers the highlighted item.
            savedSubState = subState;
            state = 6;
            subState = 0;
        } else {
            if (SpriteDrawer.isKeyPressed(GameCanvas.UP_PRESSED)) {
                // The main list has five items, 0..4, and both directions wrap.
                subState--;
                if (subState < 0) {
                    subState = 4;
                }
            }
            if (SpriteDrawer.isKeyPressed(GameCanvas.DOWN_PRESSED)) {
                subState++;
                if (subState >= 5) {
                    subState = 0;
                }
            }
        }
    }

    private void updateHighScores(int keys) {
        if (SpriteDrawer.isKeyPressed(131072)) {
            state = 0;
            // Back to the main list with item 1 highlighted, the one that opened this screen.
            subState = 1;
        }
    }

    /**
     * Uses isKeyDown, not isKeyPressed, so a held key scrolls one step per frame. scrollIndex
     * stays in 0..helpLineCount-1, and that upper bound must fit in a byte.
     */
    private void updateHelp(int keys) {
        // Each branch returns, so at most one action is taken per frame.
        if (SpriteDrawer.isKeyPressed(131072)) {
            state = 0;
            subState = 3;
            return;
        }
        if (SpriteDrawer.isKeyDown(GameCanvas.DOWN_PRESSED)) {
            scrollIndex = (byte) (scrollIndex + 1);
            // Example with helpLineCount 20: pressing down at 18 or later leaves scrollIndex at
            // 19.
            if (scrollIndex >= BrickGameCanvas.helpLineCount - 1) {
                scrollIndex = (byte) (BrickGameCanvas.helpLineCount - 1);
            }
            return;
        }
        if (SpriteDrawer.isKeyDown(GameCanvas.UP_PRESSED)) {
            scrollIndex = (byte) (scrollIndex - 1);
            if (scrollIndex < 0) {
                scrollIndex = 0;
            }
        }
    }

    /**
     * Scrolls the same way as updateHelp, bounded by aboutLineCount - 1.
     */
    private void updateAbout(int keys) {
        if (SpriteDrawer.isKeyPressed(131072)) {
            // Back to the main list with the about item (4) highlighted.
            state = 0;
            subState = 4;
            return;
        }
        if (SpriteDrawer.isKeyDown(GameCanvas.DOWN_PRESSED)) {
            scrollIndex = (byte) (scrollIndex + 1);
            if (scrollIndex >= BrickGameCanvas.aboutLineCount - 1) {
                scrollIndex = (byte) (BrickGameCanvas.aboutLineCount - 1);
            }
            return;
        }
        if (SpriteDrawer.isKeyDown(GameCanvas.UP_PRESSED)) {
            scrollIndex = (byte) (scrollIndex - 1);
            if (scrollIndex < 0) {
                scrollIndex = 0;
            }
        }
    }

    private void updateConfirm(int keys) {
        // Right and left change soundOn at once, and subState mirrors it: 0 off, 1 on.
        if (SpriteDrawer.isKeyPressed(GameCanvas.RIGHT_PRESSED)) {
            subState = 0;
            SpriteDrawer.soundOn = false;
        } else if (SpriteDrawer.isKeyPressed(GameCanvas.LEFT_PRESSED)) {
            subState = 1;
            SpriteDrawer.soundOn = true;
        }
        // The first-run prompt (state 5) has no back exit; select saves, applies the music choice
        // and opens the main list at item 0.
        if (state == 5) {
            if (SpriteDrawer.isKeyPressed(65536) || SpriteDrawer.isKeyPressed(GameCanvas.FIRE_PRESSED)) {
                game.saveScores();
                state = 0;
                subState = 0;
                if (SpriteDrawer.soundOn) {
                    game.sound.playLooped(0);
                } else {
                    game.sound.stop();
                }
            }
            return;
        }
        if (SpriteDrawer.isKeyPressed(65536) || SpriteDrawer.isKeyPressed(GameCanvas.FIRE_PRESSED)) {
            game.saveScores();
            state = 0;
            subState = 2;
            if (SpriteDrawer.soundOn) {
                game.sound.playLooped(0);
            } else {
                game.sound.stop();
            }
        } else if (SpriteDrawer.isKeyPressed(131072)) {
            state = 0;
            subState = 2;
        }
    }

    private void updateQuitPrompt(int keys) {
        // Right highlights 0 (stay), left highlights 1 (quit).
        if (SpriteDrawer.isKeyPressed(GameCanvas.RIGHT_PRESSED)) {
            subState = 0;
        } else if (SpriteDrawer.isKeyPressed(GameCanvas.LEFT_PRESSED)) {
            subState = 1;
        }
        if (SpriteDrawer.isKeyPressed(65536) || SpriteDrawer.isKeyPressed(GameCanvas.FIRE_PRESSED)) {
            if (subState == 0) {
                state = 0;
                subState = savedSubState;
            } else {
                // setState(6) shows the closing screen, waits and asks the midlet to quit before
                // the sound is stopped.
                game.setState(6);
                game.sound.stop();
            }
        }
    }

    /**
     * strings gets exactly 22 comma-separated parts from the "misc" section; the in-game menu
     * reads indexes up to 13.
     */
    private void loadText() {
        String path = "/text_en.loc";
        BrickGameCanvas.strings = SpriteDrawer.getTextParts(path, "misc", 22);
        helpText.setLength(0);
        // Help text is the whole "help" section, cleared first so a reload does not append twice.
        helpText.append(SpriteDrawer.getText(path, "help"));
    }
}
