/*
 * Owns the game's worker thread and its top-level flow. start() initializes the board, enters the
 * splash state and launches run(), which calls tick() every few milliseconds while active is true.
 * Each tick first refreshes the key bits held in SpriteDrawer's static fields, then hands the
 * frame to the routine for the current state, which draws through the canvas and reads input.
 * Transitions go through setState, which clears key state and loads or frees the images the next
 * screen needs. High scores and the sound flag persist in the record store "PB" through loadScores
 * and saveScores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Drives the game on its own thread. tick() runs one frame of the current state: 0 splash, 1 front
 * end, 2 play, 3 score insertion, 4 in-game menu, 5 in-game help.
 */
public class GameState implements Runnable {
    public BrickGameCanvas view;
    public MusicPlayer sound;
    public int level;
    /**
     * prevLevel and prevScore hold the values drawn last frame, so runPlayLoop can redraw a HUD
     * part only when it changed.
     */
    public int prevLevel;
    public int score;
    public int prevScore;
    public int combo;
    public int streak;
    /**
     * Time the current state was entered; the splash timeout, blink cycles and game-over animation
     * measure from it.
     */
    public long stateStartTime;
    /**
     * Raised outside this class; runPlayLoop turns a value above 100 into a level-up and sets it
     * back to 0.
     */
    public int progress;
    /**
     * True until the front end is entered once; that first entry opens the sound prompt instead of
     * the main list.
     */
    public boolean firstRun;
    public int[] highScores;
    public boolean needsRedraw;
    /**
     * Frames counted down during play; the in-game menu can't be opened by key until it reaches 0,
     * and a nonzero value sends the menu straight back to play.
     */
    public short pauseTimer;
    public boolean running;
    private int state;
    private MenuScreen menu;
    private boolean forceRedraw;
    /**
     * volatile so the loop thread sees the writes that pause and resume make.
     */
    private volatile boolean active;
    private Board board;
    private LegoBricksMIDlet midlet;
    private Display display;
    /**
     * Set by setState(3) so runGameOver inserts the score once per game over.
     */
    private boolean needsSetup = true;
    private boolean initialized = true;
    /**
     * Highlighted in-game menu row, 0..3.
     */
    private int selectedItem;

    public GameState(LegoBricksMIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        this.board = new Board();
        view = new BrickGameCanvas(this.midlet,this.display, this.board, this);
        menu = new MenuScreen(this.midlet, this);
        sound = new MusicPlayer();
        this.highScores = new int[5];
        // highScores must already exist here, because loadScores copies the stored table into it
        // and also sets SpriteDrawer.soundOn.
        loadScores();
        firstRun = true;
    }

    public void start() {
        this.board.initialize();
        setState(0);
        level = 1;
        running = true;
        new Thread(this).start();
    }

    /**
     * run() ticks only while active is true, so setting it here is what lets frames run after a
     * new game is set up.
     */
    public void resetGame(int startLevel) {
        this.view.onInit();
        this.board.reset();
        active = true;
    }

    public void tick() {
        // Reading keys once at the top shifts the previous frame's bits into prevKeyStates, which
        // is what makes isKeyPressed report only new presses for every state below.
        SpriteDrawer.readKeys(view);
        switch (state) {
            case 0:
                runIntro();
                break;
            case 1:
                // Menu states 2 and 5 are the sound on/off choice, so the music loop is not
                // started there.
                if ((menu.state != 5) && (menu.state != 2) && (SpriteDrawer.soundOn)) {
                    sound.playLooped(0);
                }
                runFrontEnd();
                break;
            case 2:
                if (SpriteDrawer.soundOn) {
                    sound.playLooped(0);
                }
                runPlayLoop();
                break;
            case 3:
                runGameOver();
                break;
            case 4:
                // Input runs before drawing so a selection that changes state takes effect before
                // this frame is drawn.
                updateGameMenu(0);
                drawGameMenu();
                break;
            case 5:
                runHelp();
        }
    }

    private void runIntro() {
        long now = System.currentTimeMillis();
        view.drawSplash(now - stateStartTime);
        // After 8000 ms the splash images are dropped and a collection is requested so their
        // memory is free before the front end loads.
        if (now - stateStartTime > 8000L) {
            view.splashImage = null;
            view.logoImage = null;
            view.reflectionImage = null;
            view.shadowImage = null;
            System.gc();
            try {
                setState(1);
            } catch (Exception e) {
            }
        }
    }

    private void runFrontEnd() {
        long now = System.currentTimeMillis();
        // blink is true for the first 500 ms of each 1000 ms cycle: at 700 ms it is false, and
        // past 1000 ms stateStartTime is reset so the cycle starts over.
        boolean blink = true;
        if (now - stateStartTime > 500L) {
            blink = false;
        }
        if (now - stateStartTime > 1000L) {
            stateStartTime = now;
        }
        view.drawMenu(menu, blink);
        menu.update(SpriteDrawer.keyStates);
    }

    private void runPlayLoop() {
        boolean scoreChanged = false;
        boolean queueSliding = false;
        boolean levelChanged = false;
        // Each flag tells drawGameHud which HUD part to redraw; forceRedraw, set on return from
        // the in-game menu, makes all three redraw once.
        if ((prevScore != score) || (forceRedraw)) {
            scoreChanged = true;
        }
        if ((board.previewOffset != 0) || (forceRedraw)) {
            queueSliding = true;
        }
        if ((prevLevel != level) || (forceRedraw)) {
            levelChanged = true;
        }

        view.drawGameHud(board, scoreChanged, queueSliding, levelChanged);
        prevLevel = level;
        prevScore = score;
        forceRedraw = false;
        if (pauseTimer > 0) {
            pauseTimer = (short) (pauseTimer - 1);
        }
        // Assigning state directly, instead of calling setState, keeps the board and key state
        // untouched so play can continue where it stopped.
        if ((pauseTimer == 0) && (SpriteDrawer.isKeyPressed(131072))) {
            state = 4;
            sound.stop();
        }

        this.board.update(this);
        // Board.update can add points, so the cap of 999999 is applied after it each frame.
        score = Math.min(score, 999999);
        // Once progress passes 100, the level rises and the counters step up: strength +5 to
        // its cap of 10 after two levels, stage +1 to 5, energy +1 to 10, and points +45 to 450
        // after ten levels.
        if (progress > 100) {
            progress = 0;
            level += 1;
            SpriteDrawer.strength += 5;
            SpriteDrawer.strength = Math.min(SpriteDrawer.strength, 10);
            SpriteDrawer.stage += 1;
            SpriteDrawer.stage = Math.min(SpriteDrawer.stage, 5);
            SpriteDrawer.energy += 1;
            SpriteDrawer.energy = Math.min(SpriteDrawer.energy, 10);
            SpriteDrawer.points += 45;
            SpriteDrawer.points = Math.min(SpriteDrawer.points, 450);
            // Level stops at 99 even though progress keeps cycling.
            level = Math.min(level, 99);
        }
    }

    /**
     * Uses the same 500 ms blink as runFrontEnd.
     */
    private void runHelp() {
        long now = System.currentTimeMillis();
        boolean blink = true;
        if (now - stateStartTime > 500L) {
            blink = false;
        }
        if (now - stateStartTime > 1000L) {
            stateStartTime = now;
        }
        view.drawHelp(menu, blink, false);
        view.flushGraphics();
        // Back to the in-game menu, with the HUD redrawn underneath so the menu box sits on a
        // complete play screen.
        if (SpriteDrawer.isKeyPressed(131072)) {
            needsRedraw = true;
            setState(4);
            view.drawGameHud(board, true, true, true);
        }
        // Scrolling is bounded to 0..helpLineCount-1, as in MenuScreen.updateHelp.
        if ((SpriteDrawer.isKeyDown(GameCanvas.DOWN_PRESSED)) && (menu.scrollIndex < BrickGameCanvas.helpLineCount - 1)) {
            menu.scrollIndex = (byte) (menu.scrollIndex + 1);
        } else if (SpriteDrawer.isKeyDown(GameCanvas.UP_PRESSED)) {
            menu.scrollIndex = (byte) (menu.scrollIndex - 1);
            if (menu.scrollIndex < 0) {
                menu.scrollIndex = 0;
            }
        }
    }

    private void runGameOver() {
        long now = System.currentTimeMillis();
        // Inserting only while needsSetup is set keeps the combo bonus from being added on every
        // frame of the game-over screen.
        if (needsSetup) {
            insertHighScore();
            needsSetup = false;
        }

        view.drawGameOver((int) (now - stateStartTime));
        if ((SpriteDrawer.isKeyPressed(65536)) || (SpriteDrawer.isKeyPressed(GameCanvas.FIRE_PRESSED))) {
            System.gc();
            // After insertion this holds whenever the score entered the table, so the store is
            // written only when the table may have changed.
            if (score >= highScores[4]) {
                saveScores();
            }
            setState(1);
            if (SpriteDrawer.soundOn) {
                sound.playLooped(0);
            }
        }
    }

    private void insertHighScore() {
        boolean found = false;
        int tmpScore = 0;
        if (combo > 0) {
            // Bonus is combo times (combo - 2) times 10; for combo 4 that is 4 * 20 = 80 points.
            score += combo * ((combo - 2) * 10);
        }
        // Insert the score into the sorted table, shifting lower entries down
        for (int i = 0; i < 5; i++) {
            if (!found) {
                if (score > highScores[i]) {
                    found = true;
                    tmpScore = highScores[i];
                    highScores[i] = score;
                }
            } else {
                int tmp = highScores[i];
                highScores[i] = tmpScore;
                tmpScore = tmp;
            }
        }
    }

    public void pause() {
        active = false;
        if (SpriteDrawer.soundOn) {
            sound.stop();
        }
        // Interrupting play leaves the game in the in-game menu, so it comes back paused.
        if (state == 2) {
            setState(4);
        }
    }

    public void resume() {
        active = true;
        if (state == 2) {
            setState(4);
        }
        SpriteDrawer.readKeys(view);
        // Clearing both masks after reading keeps a key held across the interruption from counting
        // as a new press.
        SpriteDrawer.prevKeyStates = 0;
        SpriteDrawer.keyStates = 0;
    }

    public void setState(int state) {
        boolean firstTime = false;
        this.state = state;
        // Keys and held flags are cleared on every change so the press that caused the change is
        // not seen again by the new state.
        SpriteDrawer.keyStates = 0;
        SpriteDrawer.prevKeyStates = 0;
        BrickGameCanvas.leftKeyHeld = false;
        BrickGameCanvas.rightKeyHeld = false;
        SpriteDrawer.readKeys(view);
        switch (state) {
            case 0:
                display.setCurrent(view);
                view.loadImages();
                stateStartTime = System.currentTimeMillis();
                break;
            case 1:
                if (firstRun) {
                    view.loadFrontend();
                    firstTime = true;
                    firstRun = false;
                } else {
                    // On later entries the play sprite sheet is freed before the front-end images
                    // load.
                    view.unloadSpriteSheet();
                    view.loadFrontend();
                }
                menu.setConfirming(firstTime);
                selectedItem = 0;
                progress = 0;
                stateStartTime = System.currentTimeMillis();
                break;
            case 2:
                level = 1;
                prevLevel = 0;
                resetGame(level - 1);
                view.drawLoading();
                view.unloadBackground();
                view.loadSpriteSheet();
                score = 0;
                // -1 can never equal a real score, so the first play frame always draws the score.
                prevScore = -1;
                combo = 0;
                streak = 0;
                forceRedraw = false;
                // Blocks the key that opens the in-game menu for the first 10 play frames.
                pauseTimer = 10;
                needsRedraw = true;

                // These counters step up on each level-up in runPlayLoop and restart from 0 for
                // each new game.
                SpriteDrawer.strength = 0;
                SpriteDrawer.stage = 0;
                SpriteDrawer.energy = 0;
                SpriteDrawer.points = 0;

                // Key state is cleared again after the image loading above.
                SpriteDrawer.keyStates = 0;
                SpriteDrawer.prevKeyStates = 0;
                BrickGameCanvas.leftKeyHeld = false;
                BrickGameCanvas.rightKeyHeld = false;
                SpriteDrawer.readKeys(view);
                break;
            case 3:
                stateStartTime = System.currentTimeMillis();
                needsSetup = true;
                break;
            case 4:
                if (pauseTimer != 0) {
                    needsRedraw = true;
                }
                break;
            case 5:
                // Help always opens at its top line.
                menu.scrollIndex = 0;
                break;
            case 6:
                // Closing screen, then the application exits
                try {
                    // This closing screen assumes a 128x128 canvas. It stays up for 2000 ms before
                    // quitting, and errors are swallowed.
                    this.view.graphics.setColor(0);
                    this.view.graphics.fillRect(0, 0, 128, 128);
                    this.view.logoImage = Image.createImage("/mf0.png");
                    this.view.graphics.drawImage(this.view.logoImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    this.view.graphics.setColor(16777215);
                    this.view.graphics.setFont(font);
                    this.view.graphics.drawString("(c)2006", 64, 16, Graphics.HCENTER | Graphics.TOP);
                    this.view.graphics.drawString("Examplesoft Corp.", 64, 16 + font.getHeight(), Graphics.HCENTER | Graphics.TOP);
                    this.view.graphics.drawString("www.examplesoft.example", 64, 112, Graphics.HCENTER | Graphics.BOTTOM);
                    this.view.flushGraphics();
                    Thread.sleep(2000L);
                    this.midlet.quit();
                } catch (Exception e) {
                }
        }
    }

    /**
     * Draws the top and left edges in one colour and the bottom and right edges in another, giving
     * a bevel. It does nothing if the canvas has no graphics yet.
     */
    private void drawBevelRect(int x, int y, int w, int h) {
        Graphics g = view.graphics;
        if (g == null) {
            return;
        }
        g.setColor(11184810);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y, x, y + h);
        g.setColor(5592405);
        g.drawLine(x, y + h, x + w, y + h);
        g.drawLine(x + w, y, x + w, y + h);
    }

    private void drawGameMenu() {
        Graphics g = view.graphics;
        if (g == null) {
            return;
        }
        int padding = 2;
        int centerY = 64;
        int buttonWidth = 100;
        int lineHeight = 10;
        int itemCount = 4;
        int buttonWidth2 = Math.max(64, buttonWidth);
        // Worked numbers: buttonWidth2 = 100, so x = (128 - 100) / 2 = 14. itemHeight = 10 + 4 * 2
        // = 18, and the first row starts at y2 = 64 - 4 * 14 / 2 + 2 = 38.
        int itemHeight = lineHeight + padding + padding + padding + padding;

        int x = (128 - buttonWidth2) / 2;
        int y2 = centerY - itemCount * (lineHeight + padding + padding) / 2 + padding;
        // The frame encloses all four rows: 4 * 18 = 72 pixels tall, from y 37 to y 110 in the
        // first-row case above.
        drawBevelRect(x - 1, y2 - 1, buttonWidth2 + 1, (itemHeight * 4) + 1);
        for (int i = 0; i < 4; i++) {
            g.setColor(12385023);
            g.fillRect(x, y2, buttonWidth2, itemHeight);
            // The selected row is outlined one pixel outside a filled area that is inset by
            // padding.
            if (selectedItem == i) {
                g.setColor(2303845);
                g.drawRect(x + padding - 1, y2 + padding - 1, buttonWidth2 - padding * 2 + 1, itemHeight - padding * 2 + 1);
                g.setColor(16777215);
                g.fillRect(x + padding, y2 + padding, buttonWidth2 - padding * 2, itemHeight - padding * 2);
            }
            int textY = y2 + (padding + padding);
            // Rows: 0 returns to play, 1 toggles sound and shows its current label, 2 opens help
            // (state 5), 3 ends the game (state 3).
            if (i == 3) {
                view.drawAnchoredText(g, BrickGameCanvas.strings[13], 64, textY - 1, 1);
            } else if (i == 2) {
                view.drawAnchoredText(g, BrickGameCanvas.strings[8], 64, textY - 1, 1);
            } else if (i == 1) {
                view.drawText(g, BrickGameCanvas.strings[7], 39, textY - 1);
                if (SpriteDrawer.soundOn) {
                    view.drawText(g, BrickGameCanvas.strings[5], 77, textY - 1);
                } else {
                    view.drawText(g, BrickGameCanvas.strings[6], 77, textY - 1);
                }
            } else {
                view.drawAnchoredText(g, BrickGameCanvas.strings[12], 64, textY - 1, 1);
            }
            // textY is y2 + 4 and this adds 14, so each row starts 18 pixels below the last,
            // matching itemHeight.
            y2 = textY + (lineHeight + padding + padding);
        }
        // Fills both bottom corners, then copies a sprite-sheet region into the lower-left one.
        g.setColor(0, 115, 37);
        g.fillRect(99, 117, 29, 10);
        g.fillRect(0, 117, 36, 9);
        SpriteDrawer.drawRegion(g, view.spriteSheet, 167, 76, 29, 10, 0, 117);
        view.flushGraphics();
    }

    private void updateGameMenu(int keys) {
        boolean startGame = false;
        boolean selectPressed = false;
        if ((SpriteDrawer.isKeyPressed(65536)) || (SpriteDrawer.isKeyPressed(GameCanvas.FIRE_PRESSED))) {
            selectPressed = true;
        }

        if (SpriteDrawer.isKeyPressed(GameCanvas.UP_PRESSED)) {
            // Up and down wrap around the four rows: up from 0 goes to 3, down from 3 goes to 0.
            selectedItem -= 1;
            if (selectedItem < 0) {
                selectedItem = 3;
            }
        } else if (SpriteDrawer.isKeyPressed(GameCanvas.DOWN_PRESSED)) {
            selectedItem += 1;
            if (selectedItem >= 4) {
                selectedItem = 0;
            }
        } else if (selectPressed) {
            if (selectedItem == 1) {
                // Toggling sound saves at once, because the flag is stored together with the high
                // scores.
                SpriteDrawer.soundOn = (SpriteDrawer.soundOn == false);
                if (SpriteDrawer.soundOn) {
                    saveScores();
                    sound.playLooped(0);
                } else {
                    saveScores();
                    sound.stop();
                }
            } else if (selectedItem == 2) {
                setState(5);
            } else if (selectedItem == 3) {
                setState(3);
            } else {
                startGame = true;
            }
        }

        // A nonzero pauseTimer returns to play at once, so the menu only stays open once the timer
        // has run out. state is assigned directly so the running game is kept.
        if ((startGame) || (pauseTimer != 0)) {
            if (SpriteDrawer.soundOn) {
                sound.restart();
            }
            state = 2;
            forceRedraw = true;
            needsRedraw = true;
        }
    }

    public void loadScores() {
        RecordStore rs = null;
        boolean music = true;
        int[] localScores = new int[5];
        for (int i = 0; i < 5; i++) {
            // Defaults when the store is empty: five zero scores and sound on.
            localScores[i] = 0;
        }
        try {
            rs = RecordStore.openRecordStore("PB", true);
            if (rs.getNumRecords() != 0) {
                // Record 1 holds five ints, the scores from best to worst, followed by one boolean
                // for sound.
                ByteArrayInputStream rawIn = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream in = new DataInputStream(rawIn);
                for (int i = 0; i < 5; i++) {
                    localScores[i] = in.readInt();
                }
                music = in.readBoolean();
                in.close();
                rawIn.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On a read failure the method returns here, so highScores and soundOn keep their
            // current values.
            return;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < 5; i++) {
            highScores[i] = localScores[i];
        }
        SpriteDrawer.soundOn = music;
    }

    // Stores the high scores and the sound setting.
    public void saveScores() {
        RecordStore rs = null;
        try {
            try {
                // Deleting the store first leaves a new, empty one to open, so the record is
                // rewritten from scratch each time.
                RecordStore.deleteRecordStore("PB");
            } catch (Exception e) {
                e.printStackTrace();
            }
            rs = RecordStore.openRecordStore("PB", true);
            ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(rawOut);
            for (int i = 0; i < 5; i++) {
                out.writeInt(highScores[i]);
            }
            out.writeBoolean(SpriteDrawer.soundOn);
            out.flush();
            byte[] data = rawOut.toByteArray();
            try {
                // In a new store record 1 does not exist yet and setRecord throws; addRecord then
                // creates it, and as the store's first record it gets id 1, which loadScores
                // reads.
                rs.setRecord(1, data, 0, data.length);
            } catch (Exception e) {
                rs.addRecord(data, 0, data.length);
            }
            out.close();
            rawOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * loadGraphics runs on this thread before the first frame. Frames run only while active is
     * true. While the canvas is hidden, keys are polled every 100 ms and any key resumes.
     */
    public void run() {
        try {
            this.view.loadGraphics();
            while (running) {
                if (active) {
                    // While the canvas is marked hidden, frames are replaced by a key poll every
                    // 100 ms. In state 4 the menu is redrawn each time, and the first key seen
                    // clears the flag and restarts front-end music.
                    if (BrickGameCanvas.wasHidden) {
                        SpriteDrawer.readKeys(view);
                        if (state == 4) {
                            drawGameMenu();
                        }
                        Thread.sleep(100L);
                        if (SpriteDrawer.keyStates != 0) {
                            BrickGameCanvas.wasHidden = false;
                            if ((SpriteDrawer.soundOn) && (state == 1)) {
                                sound.restart();
                            }
                        }
                    } else {
                        tick();
                    }
                    // Gives other threads time between iterations. Any exception ends the loop and
                    // this thread, after it is logged.
                    Thread.sleep(5L);
                }
            }
        } catch (Exception e) {
            System.out.print("MainLoop:" + e);
            e.printStackTrace();
            Logger.log("error", "legoBricks_low.Game", 1072, "MainLoop:", e);
            Logger.log("error", "legoBricks_low.Game", 1074, e);
        }
    }
}
