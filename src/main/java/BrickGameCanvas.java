/*
 * Draws every screen of a 128x128 game on a full-screen GameCanvas: a timed splash sequence,
 * loading and progress screens, the menus with scrolling help and about text, the in-game board
 * and HUD, and the game-over high-score table. Images and the bitmap font are loaded in stages. A
 * reference is nulled and System.gc() is called before the next large load, so the sprite sheet
 * and the menu background need not be held together. Drawing reads the shared Board and GameState.
 * The graphics field is fetched lazily only by drawSplash, drawGameHud, drawGameOver and
 * loadGraphics, and the other draw methods assume one of these has already run. Key handlers store
 * the last pressed and released codes and two static held flags for a polling caller.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BrickGameCanvas extends GameCanvas {

    /**
     * Holds the most recent code from keyPressed; nothing in this class clears it.
     */
    public int keyCode = 0;
    /**
     * Holds the most recent code from keyReleased; like keyCode, it is never cleared here.
     */
    public int releasedKeyCode = 0;
    /**
     * Set by hideNotify and never cleared in this class, not even by showNotify.
     */
    public static boolean wasHidden = false;

    private LegoBricksMIDlet midlet;
    private GameState gameState;
    private Board board;
    /**
     * Shared drawing target, obtained once from getGraphics and reused by every draw method.
     */
    public Graphics graphics;

    public Image spriteSheet;

    public Image background;
    public Image splashImage;
    public Image logoImage;
    public Image reflectionImage;
    public Image shadowImage;

    /**
     * Four frames of the cell effect animation, indexed by a cell's timer divided by 3. Each frame
     * has a source rectangle on the sprite sheet and an offset that centres it on a point.
     * initSprites fills them.
     */
    public short[] spriteX;
    public short[] spriteY;
    public byte[] spriteW;
    public byte[] spriteH;
    public byte[] offsetX;
    public byte[] offsetY;
    private BitmapFont font;
    /**
     * Shared scratch buffer that every text method clears and refills. drawNumber therefore turns
     * it into a String before calling drawText, which clears it again.
     */
    private StringBuffer textBuffer;
    /**
     * Cached wrapped line counts for the help and about texts; 0 means not yet counted.
     */
    public static int helpLineCount = 0;
    public static int aboutLineCount = 0;

    /**
     * UI strings indexed by position; this class only reads them.
     */
    public static String[] strings;
    /**
     * Code -7 sets this in keyPressed and clears it in keyReleased; leftKeyHeld does the same for
     * -6.
     */
    public static boolean rightKeyHeld;
    public static boolean leftKeyHeld;

    public int stringWidth(String string) {
        return font.stringWidth(string);
    }

    /**
     * BitmapFont works on a StringBuffer, so the string is copied into the shared buffer first.
     */
    public int countLines(String string, int x, int y, int width) {
        textBuffer.setLength(0);
        textBuffer.append(string);
        return font.countLines(textBuffer, x, y, width);
    }

    public void drawText(Graphics graphics, String string, int x, int y) {
        textBuffer.setLength(0);
        textBuffer.append(string);
        font.drawString(graphics, textBuffer, x, y, 4);
    }

    public void drawAnchoredText(Graphics graphics, String string, int x, int y, int anchor) {
        textBuffer.setLength(0);
        textBuffer.append(string);
        font.drawString(graphics, textBuffer, x, y, anchor);
    }

    public void drawWrappedText(Graphics graphics, String string, int x, int y, int width) {
        textBuffer.setLength(0);
        textBuffer.append(string);
        font.drawWrapped(graphics, textBuffer, x, y, width);
    }

    public BrickGameCanvas(LegoBricksMIDlet midlet, Display display, Board board, GameState gameState) {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which the held-key
        // flags depend on.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        this.gameState = gameState;
        this.board = board;
        // The effect frame tables must exist before drawBoard runs.
        initSprites();

        // No font is made here; loadFrontend or loadSpriteSheet must run before any text or number
        // is drawn.
        textBuffer = new StringBuffer();
    }

    public void onInit() {
    }

    public void loadImages() {
        // Any failure ends loading silently, so the image that failed and every later one stay
        // null.
        try {
            splashImage = Image.createImage("/cobra_splash.png");
            logoImage = Image.createImage("/mf0.png");
            shadowImage = Image.createImage("/lego_130_130_below.png");
            reflectionImage = Image.createImage("/tt_reflection.png");
        } catch (Exception e) {
        }
    }

    /**
     * Each two-second phase shows one image centred. From 6000 ms on, the last image stays.
     */
    public void drawSplash(long time) {
        // All fills cover the full 128x128 area and each image is centred at (64,64).
        if (graphics == null) {
            graphics = getGraphics();
        }

        if (time < 2000L) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.drawImage(logoImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        } else if (time < 4000L) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 128, 128);
            graphics.drawImage(shadowImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        } else if (time < 6000L) {
            graphics.setColor(0xFF, 0xFF, 0xFF);
            graphics.fillRect(0, 0, 128, 128);
            graphics.drawImage(reflectionImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.drawImage(splashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
        flushGraphics();
    }

    public void drawLoading() {
        // Needs graphics and font set already; strings[11] is drawn centred at the screen's
        // middle.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        
        drawAnchoredText(graphics, strings[11], 64, 64, 1);
        flushGraphics();
    }

    public void drawProgressBar(int progress) {
        // Scales progress 0..100 to an inner bar 0..70 pixels wide. For example, 33 gives
        // 70*33/100 = 23 pixels and 100 gives 70.
        int width = 70 * progress / 100;
        graphics.setColor(0x232765);
        // The dark outer box is painted on every call, which wipes the previous fill before the
        // new width is drawn.
        graphics.fillRect(28, 89, 72, 5);
        graphics.setColor(0xBCFAFF);
        graphics.fillRect(29, 90, width, 3);
        flushGraphics();
    }

    public void loadFrontend() {
        // An exception stops the sequence silently, leaving the bar where it was and background
        // possibly null.
        try {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            drawProgressBar(33);
            flushGraphics();
            // Dropping the old font and collecting before building the new one keeps both from
            // being live at once.
            font = null;
            System.gc();
            // The menu font gets 0xFFFFFF as its second argument, while loadSpriteSheet builds the
            // in-game font with 0.
            font = new BitmapFont("font", 0xFFFFFF);
            drawAnchoredText(graphics, strings[11], 64, 64, 1);
            drawAnchoredText(graphics, strings[11], 64, 64, 1);
            drawAnchoredText(graphics, strings[11], 64, 64, 1);
            drawProgressBar(66);
            background = Image.createImage("/frontend_background.png");
            drawProgressBar(100);
        } catch (Exception e) {
        }
    }

    public void loadSpriteSheet() {
        // Also needs graphics set, since drawProgressBar draws straight to it.
        System.gc();
        try {
            font = null;
            System.gc();
            font = new BitmapFont("font", 0);
            drawProgressBar(50);
            spriteSheet = Image.createImage("/lego_OSD_spritesheet.png");
            drawProgressBar(100);
        } catch (Exception e) {
        }
    }

    public void unloadSpriteSheet() {
        // Clearing the reference and then collecting lets the image memory be reclaimed before the
        // next load.
        spriteSheet = null;
        System.gc();
    }

    public void unloadBackground() {
        background = null;
        System.gc();
    }

    public void drawGameHud(Board nextBoard, boolean showScore, boolean showNext, boolean showLevel) {
        if (graphics == null) {
            graphics = getGraphics();
        }
        // The 56x98 board area, 8 columns and 14 rows of 7 pixels, is restored from the sheet so
        // drawBoard paints the cells onto a clean background.
        SpriteDrawer.drawRegion(graphics, spriteSheet, 37, 18, 56, 98, 37, 18);

        if (showLevel) {
            // This copies the right panel, then blanks a white box for the two level digits.
            SpriteDrawer.drawRegion(graphics, spriteSheet, 93, 0, 35, 116, 93, 0);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(103, 96, 17, 16);
            // The level is drawn as two digits. Levels of 100 or more would put a multi-digit
            // quotient in the tens slot.
            drawNumber(gameState.level / 10, 105, 98);
            drawNumber(gameState.level % 10, 112, 98);
        }
        drawBoard(graphics);

        if (showScore) {
            SpriteDrawer.drawRegion(graphics, spriteSheet, 37, 116, 91, 12, 37, 116);
            int shownScore;
            if (gameState.combo > 0) {
                // For example, with score 50 and combo 3, the shown value is 50 + 3*(10*1) =
                // 80. A combo of 1 lowers the shown value by 10.
                shownScore = gameState.score + gameState.combo * (10 * (gameState.combo - 2));
            } else {
                shownScore = gameState.score;
            }
            drawNumber(shownScore, 42, 114);
            // The meter grows upward from y 77. Progress 50 gives 63*50/100 = 31 pixels, drawn
            // from y 46 to 76.
            int meterHeight = 63 * gameState.progress / 100;
            SpriteDrawer.drawRegion(graphics, spriteSheet, 167, 0, 5, meterHeight, 109, 77 - meterHeight);
        }
        if (showNext) {
            // The left panel and previews are drawn first, and the sheet region at x 128 goes
            // last, so it lies over the previews.
            SpriteDrawer.drawRegion(graphics, spriteSheet, 0, 0, 93, 18, 0, 0);
            SpriteDrawer.drawRegion(graphics, spriteSheet, 0, 18, 37, 98, 0, 18);
            drawNextPieces(graphics, nextBoard);
            SpriteDrawer.drawRegion(graphics, spriteSheet, 0, 116, 37, 12, 0, 116);
            SpriteDrawer.drawRegion(graphics, spriteSheet, 128, 0, 39, 116, 0, 0);
        }
        flushGraphics();
    }

    /**
     * Queue slots 1 and 0 form a row along the top, and slots 2 to 4 form a column on the left.
     * Each slot holds up to three pieces from nextTypeA, B and C, and type 10 is skipped.
     */
    private void drawNextPieces(Graphics graphics, Board nextBoard) {
        int xPos = 34;
        int yPos = 7;
        for (int i = 1; i >= 0; i--) {
            if (nextBoard.nextTypeA[i] != 10) {
                // previewOffset shifts the top row left, while the column below is shifted down by
                // the same amount.
                drawPiecePreview(graphics, xPos - nextBoard.previewOffset, yPos, nextBoard.nextTypeA[i], nextBoard.nextFlagsA[i], true);
            }
            xPos += 7;
            if (nextBoard.nextTypeB[i] != 10) {
                drawPiecePreview(graphics, xPos - nextBoard.previewOffset, yPos, nextBoard.nextTypeB[i], nextBoard.nextFlagsB[i], true);
            }
            xPos += 7;
            if (nextBoard.nextTypeC[i] != 10) {
                drawPiecePreview(graphics, xPos - nextBoard.previewOffset, yPos, nextBoard.nextTypeC[i], nextBoard.nextFlagsC[i], true);
            }
            // Pieces in a slot are 7 pixels apart, and 20 more separate the slots. Slot 1
            // therefore starts at x 34 and slot 0 at 34+7+7+20 = 68.
            xPos += 20;
        }

        int columnX = 10;
        yPos = 27;
        for (int i = 2; i < 5; i++) {
            if (nextBoard.nextTypeA[i] != 10) {
                drawPiecePreview(graphics, columnX, yPos + nextBoard.previewOffset, nextBoard.nextTypeA[i], nextBoard.nextFlagsA[i], false);
            }
            yPos += 7;
            if (nextBoard.nextTypeB[i] != 10) {
                drawPiecePreview(graphics, columnX, yPos + nextBoard.previewOffset, nextBoard.nextTypeB[i], nextBoard.nextFlagsB[i], false);
            }
            yPos += 7;
            if (nextBoard.nextTypeC[i] != 10) {
                drawPiecePreview(graphics, columnX, yPos + nextBoard.previewOffset, nextBoard.nextTypeC[i], nextBoard.nextFlagsC[i], false);
            }
            // The column's gap is 15, so its groups start at y 27, 56 and 85.
            yPos += 15;
        }
    }

    /**
     * Draws one 7x7 cell from the sheet row at y 128 and column 7*type. A non-zero style then adds
     * a 2-pixel stripe, horizontal when style is 8 and vertical otherwise.
     */
    private void drawPiecePreview(Graphics graphics, int x, int y, int type, int style, boolean horizontal) {
        // Type 8 moves one cell right in the horizontal row and never gets a stripe.
        if (horizontal && (type == 8)) {
            x += 7;
        }

        SpriteDrawer.drawRegion(graphics, spriteSheet, 7 * type, 128, 7, 7, x, y);
        if (type == 8) {
            return;
        }

        if (style != 0) {
            // The stripe here is black only for type 2, while drawBoard also uses black for type
            // 6.
            if (type != 2) {
                graphics.setColor(0xFFFFFF);
            } else {
                graphics.setColor(0);
            }
            if (style == 8) {
                graphics.fillRect(x, y + 2, 7, 2);
            } else {
                graphics.fillRect(x + 2, y, 2, 7);
            }
        }
    }

    /**
     * The board is 8 columns (i) by 14 rows (j) of 7-pixel cells, starting at (37,18). Index i
     * selects the column, so i==0 is the left side.
     */
    public void drawBoard(Graphics graphics) {
        int xPos = 37;
        int yPos = 18;
        int padding = 3;
        boolean boardLeftEdge = false;
        boolean boardRightEdge = false;
        boolean boardTopEdge = false;
        boolean boardBottomEdge = false;

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 14; j++) {
                Cell cell = board.grid[i][j];
                // A timer from 1 to 11 selects effect frame timer/3, from 0 to 3. Timer 7, for
                // example, gives frame 2. The frame is drawn at its offset plus padding 3 so it
                // centres near the cell's middle.
                if ((cell.timer > 0) && (cell.timer < 12)) {
                    int idx = cell.timer / 3;
                    // Effects are drawn before the cell's own sprite, so a cell that is still
                    // occupied covers its effect.
                    SpriteDrawer.drawRegion(graphics, spriteSheet, spriteX[idx], spriteY[idx], spriteW[idx], spriteH[idx], xPos + offsetX[idx] + padding, yPos + offsetY[idx] + padding);
                    if (i == 0) {
                        boardLeftEdge = true;
                    }

                    if (j == 0) {
                        boardTopEdge = true;
                    }

                    if (i == 7) {
                        boardRightEdge = true;
                    }

                    if (j == 13) {
                        boardBottomEdge = true;
                    }
                }

                // Type 10 is skipped, and any other type picks a 7-pixel column of the sheet row
                // at y 128.
                if (cell.type != 10) {
                    SpriteDrawer.drawRegion(graphics, spriteSheet, 7 * cell.type, 128, 7, 7, xPos, yPos);
                    // Flag 8 gives a horizontal stripe; flag 16 without 8 gives a vertical one.
                    if ((cell.flags & 0x18) != 0) {
                        if ((cell.type == 2) || (cell.type == 6)) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(0xFFFFFF);
                        }

                        if ((cell.flags & 8) != 0) {
                            graphics.fillRect(xPos, yPos + 2, 7, 2);
                        } else {
                            graphics.fillRect(xPos + 2, yPos, 2, 7);
                        }
                    }
                }
                yPos += 7;
            }
            xPos += 7;
            // yPos goes back to the top after each column, because the inner loop walks down the
            // rows.
            yPos = 18;
        }

        // Effects on border cells overdraw the frame, so those frame parts are redrawn.
        if (boardLeftEdge) {
            SpriteDrawer.drawRegion(graphics, spriteSheet, 32, 18, 5, 98, 32, 18);
        }
        if (boardTopEdge) {
            SpriteDrawer.drawRegion(graphics, spriteSheet, 34, 15, 62, 3, 34, 15);
        }
        if (boardRightEdge) {
            SpriteDrawer.drawRegion(graphics, spriteSheet, 93, 18, 5, 98, 93, 18);
        }
        if (boardBottomEdge) {
            SpriteDrawer.drawRegion(graphics, spriteSheet, 34, 116, 62, 2, 34, 116);
        }
    }

    /**
     * Repaints the whole background, then the screen for menuScreen.state. The item matching
     * subState is drawn only when isSelected is true and the others always, so a caller that
     * toggles isSelected makes that item flash.
     */
    public void drawMenu(MenuScreen menuScreen, boolean isSelected) {
        SpriteDrawer.drawRegion(graphics, background, 0, 0, 128, 128, 0, 0);

        switch (menuScreen.state) {
            case 0:
                drawText(graphics, strings[3], 8, 113);
                // Right-hand labels are right-aligned by subtracting the text width and an 8-pixel
                // margin from 128.
                drawText(graphics, strings[4], 128 - stringWidth(strings[4]) - 8, 113);
                // subState 0 to 4 selects rows at y 44, 57, 70, 83 and 96, showing strings 0, 1,
                // 10, 8 and 9. Any other subState draws no items.
                switch (menuScreen.subState) {
                    case 0:
                        if (isSelected) {
                            drawAnchoredText(graphics, strings[0], 64, 44, 1);
                        }
                        drawAnchoredText(graphics, strings[1], 64, 57, 1);
                        drawAnchoredText(graphics, strings[10], 64, 70, 1);
                        drawAnchoredText(graphics, strings[8], 64, 83, 1);
                        drawAnchoredText(graphics, strings[9], 64, 96, 1);
                        break;
                    case 1:
                        if (isSelected) {
                            drawAnchoredText(graphics, strings[1], 64, 57, 1);
                        }
                        drawAnchoredText(graphics, strings[0], 64, 44, 1);
                        drawAnchoredText(graphics, strings[10], 64, 70, 1);
                        drawAnchoredText(graphics, strings[8], 64, 83, 1);
                        drawAnchoredText(graphics, strings[9], 64, 96, 1);
                        break;
                    case 2:
                        if (isSelected) {
                            drawAnchoredText(graphics, strings[10], 64, 70, 1);
                        }
                        drawAnchoredText(graphics, strings[0], 64, 44, 1);
                        drawAnchoredText(graphics, strings[1], 64, 57, 1);
                        drawAnchoredText(graphics, strings[8], 64, 83, 1);
                        drawAnchoredText(graphics, strings[9], 64, 96, 1);
                        break;
                    case 3:
                        if (isSelected) {
                            drawAnchoredText(graphics, strings[8], 64, 83, 1);
                        }
                        drawAnchoredText(graphics, strings[0], 64, 44, 1);
                        drawAnchoredText(graphics, strings[1], 64, 57, 1);
                        drawAnchoredText(graphics, strings[10], 64, 70, 1);
                        drawAnchoredText(graphics, strings[9], 64, 96, 1);
                        break;
                    case 4:
                        if (isSelected) {
                            drawAnchoredText(graphics, strings[9], 64, 96, 1);
                        }
                        drawAnchoredText(graphics, strings[0], 64, 44, 1);
                        drawAnchoredText(graphics, strings[1], 64, 57, 1);
                        drawAnchoredText(graphics, strings[10], 64, 70, 1);
                        drawAnchoredText(graphics, strings[8], 64, 83, 1);
                        break;
                }
                break;

            case 1:
                drawText(graphics, strings[2], 128 - stringWidth(strings[2]) - 8, 113);
                drawAnchoredText(graphics, strings[1], 64, 41, 1);
                // The table gets time 0, and 0%600 is never above 300, so the matching entry never
                // hides here.
                drawScoreTable(0, 34, 56);
                break;

            case 2:
            case 5:
                // States 2 and 5 share this layout, but only state 2 gets the right-hand label.
                if (menuScreen.state == 2) {
                    drawText(graphics, strings[2], 128 - stringWidth(strings[2]) - 8, 113);
                }

                drawText(graphics, strings[3], 8, 113);
                drawAnchoredText(graphics, strings[7], 64, 42, 1);
                int txtYPos = 84;
                int txtPos2 = 88;
                int txtPos1 = 38;
                // The option matching SpriteDrawer.soundOn, strings[5] when true and strings[6]
                // when false, is the one gated by isSelected.
                if (SpriteDrawer.soundOn) {
                    if (isSelected) {
                        drawAnchoredText(graphics, strings[5], txtPos1, txtYPos, 1);
                    }
                    drawAnchoredText(graphics, strings[6], txtPos2, txtYPos, 1);
                } else {
                    if (isSelected) {
                        drawAnchoredText(graphics, strings[6], txtPos2, txtYPos, 1);
                    }
                    drawAnchoredText(graphics, strings[5], txtPos1, txtYPos, 1);
                }
                break;

            case 3:
                drawHelp(menuScreen, isSelected, true);
                break;

            case 4:
                drawText(graphics, strings[2], 128 - stringWidth(strings[2]) - 8, 113);
                int credX2 = 5;
                int credW = 118;
                int credY = 47;
                // The window height is rounded down to whole lines. With a 10-pixel line,
                // 128-(8+10+47) = 63 is trimmed to 60.
                int credH = 128 - (8 + font.getLineHeight() + credY);
                int credH2 = credH - (credH % font.getLineHeight());
                // The clip is saved and restored so the scrolled text stays inside its window.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipW = graphics.getClipWidth();
                int clipH = graphics.getClipHeight();
                graphics.setClip(credX2, credY, credW, credH2);
                // Scrolling raises the text by scrollIndex whole lines while the clip stays fixed.
                drawWrappedText(graphics, menuScreen.aboutText.toString(), credX2, credY - (menuScreen.scrollIndex * font.getLineHeight()), credW);
                graphics.setClip(clipX, clipY, clipW, clipH);

                // The line count is cached in a static field the first time it is computed. It
                // must be reset to 0 whenever aboutText changes, or the scroll arrows use a stale
                // count.
                if (aboutLineCount == 0) {
                    aboutLineCount = countLines(menuScreen.aboutText.toString(), credX2, credY - (menuScreen.scrollIndex * font.getLineHeight()), credW);
                }
                if (isSelected) {
                    graphics.setColor(0xFFFFFF);
                    if (menuScreen.scrollIndex > 0) {
                        graphics.drawLine(64, credY - 6, 61, credY - 3);
                        graphics.drawLine(64, credY - 6, 67, credY - 3);
                    }
                    // The down arrow shows while scrollIndex is below the last line index, and the
                    // up arrow while scrollIndex is above 0.
                    if (menuScreen.scrollIndex < (aboutLineCount - 1)) {
                        graphics.drawLine(64, 125, 61, 122);
                        graphics.drawLine(64, 125, 67, 122);
                    }
                }
                break;

            case 6:
                drawText(graphics, strings[3], 8, 113);
                // Both choices sit at y 80. subState 1 gates strings[20] on isSelected, and any
                // other subState gates strings[21].
                int txtYPos2 = 54;
                int txtPos1x = 36;
                int txtPos2x = 80;
                int txtYPos2x = 80;
                drawAnchoredText(graphics, strings[19], 64, txtYPos2, 1);

                if (isSelected) {
                    if (menuScreen.subState == 1) {
                        drawText(graphics, strings[20], txtPos1x, txtYPos2x);
                    } else {
                        drawText(graphics, strings[21], txtPos2x, txtYPos2x);
                    }
                }

                if (menuScreen.subState == 1) {
                    drawText(graphics, strings[21], txtPos2x, txtYPos2x);
                } else {
                    drawText(graphics, strings[20], txtPos1x, txtYPos2x);
                }
                break;
        }
        flushGraphics();
    }

    /**
     * Draws the scrolling help text. When isBorderless is false it first paints a framed light
     * panel over the whole screen, starts the text at y 6 instead of 47, and draws the arrows in
     * black so they show on the panel.
     */
    public void drawHelp(MenuScreen menuScreen, boolean isSelected, boolean isBorderless) {
        int credY = 47;

        if (!isBorderless) {
            credY = 6;
            int credY2 = 0;
            int boxHeight = 128;
            graphics.setColor(0x232765);
            graphics.drawRect(0, credY2, 127, boxHeight - 1);
            graphics.setColor(0xBCFAFF);
            graphics.fillRect(1, credY2 + 1, 126, boxHeight - 2);
        }

        drawText(graphics, strings[2], 128 - stringWidth(strings[2]) - 8, 113);

        int credW = 118;
        // Starting at y 6 gives a taller window: with a 10-pixel line, 128-(8+10+6) = 104 is
        // trimmed to 100, or ten lines.
        int credH = 128 - (8 + font.getLineHeight() + credY);
        int credH2 = credH - (credH % font.getLineHeight());

        graphics.setClip(5, credY, credW, credH2);
        drawWrappedText(graphics, menuScreen.helpText.toString(), 5, credY - (menuScreen.scrollIndex * font.getLineHeight()), credW);
        // The clip is reset to the full 128x128 screen, not restored to a saved value.
        graphics.setClip(0, 0, 128, 128);

        // The cached count must be reset to 0 whenever helpText changes, just like aboutLineCount.
        if (helpLineCount == 0) {
            helpLineCount = countLines(menuScreen.helpText.toString(), 5, credY - (menuScreen.scrollIndex * font.getLineHeight()), credW);
        }

        if (isSelected) {
            if (isBorderless) {
                graphics.setColor(0xFFFFFF);
            } else {
                graphics.setColor(0);
            }

            if (menuScreen.scrollIndex > 0) {
                graphics.drawLine(64, credY - 6, 61, credY - 3);
                graphics.drawLine(64, credY - 6, 67, credY - 3);
            }

            if (menuScreen.scrollIndex < (helpLineCount - 1)) {
                graphics.drawLine(64, 125, 61, 122);
                graphics.drawLine(64, 125, 67, 122);
            }
        }
    }

    /**
     * Redraws the HUD frame without the board and shows the raw score with no combo term. A framed
     * panel with the title and the score table follows, and time drives the table's blink.
     */
    public void drawGameOver(int time) {
        if (graphics == null) {
            graphics = getGraphics();
        }

        SpriteDrawer.drawRegion(graphics, spriteSheet, 93, 0, 35, 116, 93, 0);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(103, 96, 17, 16);
        drawNumber(gameState.level / 10, 105, 98);
        drawNumber(gameState.level % 10, 112, 98);

        SpriteDrawer.drawRegion(graphics, spriteSheet, 37, 116, 91, 12, 37, 116);
        int meterHeight = 63 * gameState.progress / 100;
        drawNumber(gameState.score, 42, 114);
        SpriteDrawer.drawRegion(graphics, spriteSheet, 167, 0, 5, meterHeight, 109, 77 - meterHeight);
        SpriteDrawer.drawRegion(graphics, spriteSheet, 0, 0, 93, 18, 0, 0);
        SpriteDrawer.drawRegion(graphics, spriteSheet, 0, 18, 37, 98, 0, 18);
        SpriteDrawer.drawRegion(graphics, spriteSheet, 0, 116, 37, 12, 0, 116);
        SpriteDrawer.drawRegion(graphics, spriteSheet, 128, 0, 39, 116, 0, 0);

        // Green boxes blank parts of the bottom strip before a 29x10 sprite is placed at its left.
        graphics.setColor(0, 115, 37);
        graphics.fillRect(99, 117, 29, 10);
        graphics.fillRect(0, 117, 36, 9);

        SpriteDrawer.drawRegion(graphics, spriteSheet, 167, 64, 29, 10, 0, 117);
        graphics.setColor(0x232765);
        graphics.drawRect(31, 18, 65, 97);
        graphics.setColor(0xBCFAFF);
        graphics.fillRect(32, 19, 64, 96);

        int textPosY = 22;
        String credTitle1 = strings[17];
        String credTitle2 = "";

        // Split the title at the first space into two lines.
        int spaceIndex = credTitle1.indexOf(' ');
        if (spaceIndex != -1) {
            // A title with no space stays on the first line, and the second line draws the empty
            // string.
            credTitle2 = credTitle1.substring(spaceIndex + 1, credTitle1.length());
            credTitle1 = credTitle1.substring(0, spaceIndex);
        }

        drawAnchoredText(graphics, credTitle1, 64, textPosY, 1);
        drawAnchoredText(graphics, credTitle2, 64, textPosY + 12, 1);
        textPosY += 28;
        drawScoreTable(time, 35, textPosY);
        flushGraphics();
    }

    /**
     * Draws five rank and score rows 10 pixels apart, with the score 15 pixels right of the rank.
     * highScores must hold at least five entries.
     */
    private void drawScoreTable(int time, int xPos, int yPos) {
        boolean highlightPending = true;
        boolean visible = true;
        int rowY = yPos;
        int count = 0;

        // The first entry equal to the current score blinks.
        while (count < 5) {
            if (highlightPending && (gameState.score == gameState.highScores[count])) {
                highlightPending = false;
                // The row hides in the later part of each 600-unit cycle. Time 450 gives 450 >
                // 300, so it is hidden, while time 650 gives 50, so it is shown.
                if (time % 600 > 300) {
                    visible = false;
                }
            }

            if (visible) {
                drawNumber(count + 1, xPos, rowY);
                drawNumber(gameState.highScores[count], xPos + 15, rowY);
            }

            // visible is reset on every row, so only the highlighted row can ever be hidden.
            visible = true;
            ++count;
            rowY += 10;
        }
    }

    /**
     * Frames 0 and 3 are 12x10, and frames 1 and 2 are 16x12. They lie left to right on the sheet
     * from (128,116). Each offset is minus half the frame size, so adding it centres the frame on
     * a point.
     */
    private void initSprites() {
        spriteX = new short[4];
        spriteY = new short[4];
        spriteW = new byte[4];
        spriteH = new byte[4];
        offsetX = new byte[4];
        offsetY = new byte[4];

        int base_x = 128;
        int base_y = 116;
        spriteX[0] = (short) base_x;
        spriteY[0] = (short) base_y;
        spriteW[0] = 12;
        spriteH[0] = 10;
        offsetX[0] = -6;
        offsetY[0] = -5;

        spriteX[1] = (short) (base_x + 13);
        spriteY[1] = (short) base_y;
        spriteW[1] = 16;
        spriteH[1] = 12;
        offsetX[1] = -8;
        offsetY[1] = -6;

        spriteX[2] = (short) (base_x + 32);
        spriteY[2] = (short) base_y;
        spriteW[2] = 16;
        spriteH[2] = 12;
        offsetX[2] = -8;
        offsetY[2] = -6;

        spriteX[3] = (short) (base_x + 48);
        spriteY[3] = (short) base_y;
        spriteW[3] = 12;
        spriteH[3] = 10;
        offsetX[3] = -6;
        offsetY[3] = -5;
    }

    public void hideNotify() {
        // The platform calls this when the canvas leaves the screen.
        midlet.onHide();
        wasHidden = true;
    }

    public void showNotify() {
        midlet.onShow();
    }

    public void keyPressed(int code) {
        super.keyPressed(code);
        keyCode = code;
        // Every code is stored, but only -6 and -7 change the held flags.
        if (code == -6) {
            leftKeyHeld = true;
        } else if (code == -7) {
            rightKeyHeld = true;
        }
    }

    public void keyReleased(int code) {
        super.keyReleased(code);
        releasedKeyCode = code;
        if (code == -6) {
            leftKeyHeld = false;
        } else if (code == -7) {
            rightKeyHeld = false;
        }
    }

    public void keyRepeated(int code) {
        super.keyRepeated(code);
    }

    /**
     * Writes the decimal digits of number. For 305, base climbs to 100. Digit 3 is appended and
     * remaining becomes 305%100 = 5. Digit 5/10 = 0 is appended and remaining becomes 305%10 = 5.
     * The final 5 gives "305", and 0 gives "0".
     */
    private void drawNumber(int number, int x, int y) {
        textBuffer.setLength(0);
        int base = 1;
        
        // Find the highest power of ten, then append the digits from the top down.
        while ((base * 10) <= number) {
            base *= 10;
        }

        int remaining = number;
        while (base > 1) {
            int digit = remaining / base;
            textBuffer.append(digit);
            remaining = number % base;
            base /= 10;
        }

        textBuffer.append(remaining);
        drawText(graphics, textBuffer.toString(), x, y);
    }

    /**
     * Callers can use this to fetch graphics before drawLoading, drawProgressBar or drawMenu,
     * which use the field without checking it.
     */
    public void loadGraphics() {
        if (graphics == null) {
            graphics = getGraphics();
        }
    }
}
