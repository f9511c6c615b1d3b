/*
 * Runs a falling-block playfield: an 8-column by 14-row grid where three-cell pieces drop from the
 * top row, with a single block now and then. update drives everything. On each animation frame,
 * more than 35 ms apart, it lets loose cells fall and advances burn timers. On each slower step it
 * moves the active piece down or spawns the next one from a five-slot queue, then applies key
 * input. Landing cells are matched across rows and columns; runs of three or more turn into
 * burning types 4 to 7, which processExplosions clears for score and combo. Type 10 marks an empty
 * cell throughout, and initialize must run before any other method.
 */
import javax.microedition.lcdui.game.GameCanvas;

public class Board {
    /**
     * Indexed grid[column][row], with columns 0..7 and rows 0..13; row 0 is the top, where pieces
     * spawn, and row 13 is the floor. Flag bits: 1 marks a cell of the active piece, 2 a loose
     * cell still falling, 4 a clear animation, 8 and 16 the row and column blast specials, and
     * 0x20 and 0x40 a cell set alight by such a blast.
     */
    public Cell grid[][];
    /**
     * Cells of the active piece. For a single block only current is set and the other two are
     * null; all three are null once the piece has landed.
     */
    public Cell current;
    public Cell middle;
    public Cell right;
    /**
     * Scratch list of the cells in one run found by markRowRun or markColumnRun. Its 14 entries
     * fit the longest possible run, a full column, and only the first count entries of a scan mean
     * anything.
     */
    private Cell[] matchBuffer;
    /**
     * Set to 30 on every queue refill and lowered by 10 on each animation frame in update, so it
     * reaches 0 three frames later.
     */
    public byte previewOffset;
    /**
     * Orientation of a three-cell piece, 0..3, advanced only by a successful rotate. 0 is
     * horizontal with current on the left, 1 vertical with current on top, 2 horizontal with
     * current on the right, and 3 vertical with current at the bottom.
     */
    private byte rotation;
    /**
     * Hold the piece's cell types while its old cells are blanked during a move.
     */
    private short savedTypeA;
    private short savedTypeB;
    private short savedTypeC;
    /**
     * Times of the last piece step and the last animation frame, both taken from
     * System.currentTimeMillis.
     */
    public long lastStepTime;
    public long lastFrameTime;
    /**
     * update asks for a new piece only while this is false. The spawn checks, landings and match
     * marking set it, and update overwrites it on every frame with the result of applyGravity.
     */
    public boolean boardChanged;
    /**
     * Counts turns since the last single block; resolveTurn zeroes it whenever a single block
     * comes up.
     */
    private int spawnCounter;
    /**
     * Number of three-cell pieces still to be queued before the next single block.
     */
    private int rowCountdown;
    /**
     * Five-slot queue of upcoming pieces, with one pair of arrays per cell. Index 0 spawns next,
     * and index 4 is the newest entry, written by refillQueue.
     */
    public short nextTypeA[];
    public byte nextFlagsA[];
    public short nextTypeB[];
    public byte nextFlagsB[];
    public short nextTypeC[];
    public byte nextFlagsC[];

    /**
     * Creates each Cell once and stamps its fixed column and row. Later code in this class only
     * rewrites a cell's type, flags and timers, so Cell references taken from the grid keep
     * pointing at the same square.
     */
    public void initialize() {
        grid = new Cell[8][14];
        for (byte col = 0; col < 8; col++) {
            for (byte row = 0; row < 14; row++) {
                grid[col][row] = new Cell();
                grid[col][row].type = 10;
                grid[col][row].column = col;
                grid[col][row].row = row;
            }
        }

        int bufferSize = 14;
        matchBuffer = new Cell[bufferSize];
        for (int i = 0; i < bufferSize; i++) {
            matchBuffer[i] = new Cell();
        }

        nextTypeA = new short[5];
        nextFlagsA = new byte[5];
        nextTypeB = new short[5];
        nextFlagsB = new byte[5];
        nextTypeC = new short[5];
        nextFlagsC = new byte[5];

        reset();
    }

    /**
     * Empties the board and fills the queue. Each of the five shift-then-refill rounds pushes a
     * fresh entry in at slot 4, so afterwards every slot holds a generated piece.
     */
    public void reset() {
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 14; row++) {
                grid[col][row].type = 10;
                grid[col][row].countdown = 0;
                grid[col][row].flags = 0;
                grid[col][row].timer = 0;
            }
        }

        rotation = 0;
        long now = System.currentTimeMillis();
        lastFrameTime = now;
        lastStepTime = now;
        current = null;
        middle = null;
        right = null;
        boardChanged = false;

        for (int i = 0; i < 5; i++) {
            advanceQueue();
            refillQueue();
        }

        // The first single block arrives after 10 plus nextRandom(10) three-cell pieces.
        rowCountdown = 10 + SpriteDrawer.nextRandom(10);
    }

    /**
     * Types 4 to 7 are the burning forms of colours 0 to 3, set by the run markers.
     */
    private boolean isBurning(Cell cell) {
        if (cell.type == 4 || cell.type == 5
            || cell.type == 6 || cell.type == 7) {
            return true;
        }
        return false;
    }

    /**
     * Moves every queue slot down by one, dropping slot 0, which the caller has just spawned. Slot
     * 4 keeps its old values until refillQueue overwrites it.
     */
    private void advanceQueue() {
        for (int i = 0; i < 4; i++) {
            nextTypeA[i] = nextTypeA[i + 1];
            nextFlagsA[i] = nextFlagsA[i + 1];
            nextTypeB[i] = nextTypeB[i + 1];
            nextFlagsB[i] = nextFlagsB[i + 1];
            nextTypeC[i] = nextTypeC[i + 1];
            nextFlagsC[i] = nextFlagsC[i + 1];
        }
        previewOffset = 0;
    }

    private void refillQueue() {
        // When the countdown runs out, the new entry is a single block (type 8) with the other two
        // slots empty, and a new gap is drawn. Example: stage 2 and energy 5 give minGap 8 and
        // maxGap 15, so the countdown becomes 8 plus nextRandom(7).
        if (rowCountdown <= 0) {
            nextTypeA[4] = 8;
            nextTypeB[4] = 10;
            nextTypeC[4] = 10;
            int minGap = 10 - SpriteDrawer.stage;
            int maxGap = 20 - SpriteDrawer.energy;
            rowCountdown = minGap + SpriteDrawer.nextRandom(maxGap - minGap);
        } else {
            // Otherwise each of the three cells gets one of the four colours 0..3 and no flags.
            nextTypeA[4] = (short) SpriteDrawer.nextRandom(4);
            nextFlagsA[4] = 0;
            nextTypeB[4] = (short) SpriteDrawer.nextRandom(4);
            nextFlagsB[4] = 0;
            nextTypeC[4] = (short) SpriteDrawer.nextRandom(4);
            nextFlagsC[4] = 0;

            // A special is added when nextRandom(100) exceeds 90 minus strength. With strength 0
            // the draw must be above 90, and a higher strength widens the window. One randomly
            // chosen cell gets bit 8 (row blast) or bit 16 (column blast).
            if (SpriteDrawer.nextRandom(100) > 90 - SpriteDrawer.strength) {
                int mask;
                if (SpriteDrawer.nextRandom(2) == 0) {
                    mask = 8;
                } else {
                    mask = 16;
                }
                int slot = SpriteDrawer.nextRandom(3);
                if (slot == 0) {
                    nextFlagsA[4] = (byte) (nextFlagsA[4] | mask);
                } else if (slot == 1) {
                    nextFlagsB[4] = (byte) (nextFlagsB[4] | mask);
                } else {
                    nextFlagsC[4] = (byte) (nextFlagsC[4] | mask);
                }
            }
            rowCountdown--;
        }
        previewOffset = 30;
    }

    /**
     * Spawns the piece at the head of the queue. It returns false only when the spawn cells are
     * blocked, which update treats as the end of the game.
     */
    private boolean resolveTurn(GameState state) {
        spawnCounter++;
        boolean spawned;
        if (nextTypeA[0] == 8) {
            spawnCounter = 0;
            spawned = spawnSingle();
        } else {
            spawned = placePiece(state);
        }
        return spawned;
    }

    private boolean placePiece(GameState state) {
        // The piece spawns horizontally across columns 3, 4 and 5 of row 0; if any of those cells
        // is filled, the method returns false.
        int centerCol = 4;
        if (grid[centerCol - 1][0].type == 10
            && grid[centerCol][0].type == 10
            && grid[centerCol + 1][0].type == 10) {

            // The board must be at rest before a spawn. A loose falling cell, a burning cell, or
            // any non-countdown cell with an empty cell below means gravity or a burn is still
            // pending. In that case boardChanged is set and true is returned without spawning, so
            // the spawn is retried on a later step rather than counted as a loss.
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < 14; row++) {
                    Cell cell = grid[col][row];
                    if (cell.type != 10) {
                        if ((cell.flags & 2) != 0) {
                            boardChanged = true;
                            return true;
                        }
                        if (isBurning(cell)) {
                            boardChanged = true;
                            return true;
                        }
                        if (row < 13 && grid[col][row].type != 10
                            && grid[col][row].type != 9
                            && grid[col][row + 1].type == 10) {
                            boardChanged = true;
                            return true;
                        }
                    }
                }
            }

            // Countdown blocks tick only when a three-cell piece actually spawns.
            updateCountdowns(state);

            current = grid[centerCol - 1][0];
            middle = grid[centerCol][0];
            right = grid[centerCol + 1][0];

            // Flag 1 marks the cell as part of the active piece, combined with any special bits
            // queued for it.
            current.type = nextTypeA[0];
            current.flags = 1;
            current.flags |= nextFlagsA[0];
            savedTypeA = current.type;

            middle.type = nextTypeB[0];
            middle.flags = 1;
            middle.flags |= nextFlagsB[0];
            savedTypeB = middle.type;

            right.type = nextTypeC[0];
            right.flags = 1;
            right.flags |= nextFlagsC[0];
            savedTypeC = right.type;

            // The head of the queue has been used, so the queue shifts and refills. rotation
            // restarts at 0 because the piece always spawns horizontal.
            advanceQueue();
            refillQueue();
            rotation = 0;
            return true;
        }
        return false;
    }

    /**
     * Places a single block (type 8) in column 4 of row 0, and only that cell has to be empty. It
     * runs the same at-rest scan as placePiece and returns true without spawning while the board
     * is still settling.
     */
    public boolean spawnSingle() {
        int centerCol = 4;
        if (grid[centerCol][0].type != 10) {
            return false;
        }

        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 14; row++) {
                Cell cell = grid[col][row];
                if (cell.type != 10) {
                    if ((cell.flags & 2) != 0) {
                        boardChanged = true;
                        return true;
                    }
                    if (isBurning(cell)) {
                        boardChanged = true;
                        return true;
                    }
                    if (row < 13 && grid[col][row].type != 10
                        && grid[col][row].type != 9
                        && grid[col][row + 1].type == 10) {
                        boardChanged = true;
                        return true;
                    }
                }
            }
        }

        current = grid[centerCol][0];
        current.type = 8;
        current.flags = 1;
        savedTypeA = current.type;
        // The null middle and right, together with type 8, are how update, moveLeft and step tell
        // a single block apart.
        middle = null;
        right = null;
        rotation = 0;
        advanceQueue();
        refillQueue();
        return true;
    }

    /**
     * Ticks every countdown block that is not already clearing. A block that reaches 0 scores 100,
     * becomes empty and starts the clear animation (flag 4, timer 1), which processExplosions then
     * runs out. Rows made by step start at 6, so they vanish as the sixth following three-cell
     * piece spawns.
     */
    private void updateCountdowns(GameState state) {
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 14; row++) {
                Cell cell = grid[col][row];
                if (cell.type == 9 && !isBroken(cell)) {
                    cell.countdown--;
                    if (cell.countdown <= 0) {
                        state.score = state.score + 100;
                        cell.type = 10;
                        cell.countdown = 1;
                        cell.flags |= 4;
                        cell.timer = 1;
                    }
                }
            }
        }
    }

    /**
     * True while the cell carries the clear-animation flag 4.
     */
    private boolean isBroken(Cell cell) {
        if ((cell.flags & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Call once per game tick. Two clocks run here: animation frames more than 35 ms apart, and
     * piece steps more than 600 minus points ms apart. With points at 100, a step comes after more
     * than 500 ms.
     */
    public void update(GameState state) {
        boolean animated = false;
        long now = System.currentTimeMillis();

        if (now > lastFrameTime + 35L) {
            lastFrameTime = now;
            boardChanged = applyGravity(state);
            processExplosions(state);
            animated = true;
            // previewOffset slides down by 10 per frame and is held at 0.
            if (previewOffset > 0) {
                previewOffset -= 10;
            }
            if (previewOffset < 0) {
                previewOffset = 0;
            }
        }

        if (now > lastStepTime + 600 - SpriteDrawer.points) {
            lastStepTime = now;

            // An active piece exists when current is a single block or all three cells are set,
            // and it then falls one row. Otherwise, once boardChanged is false, the next piece is
            // spawned; a failed spawn switches the game state to 3 and ends the tick.
            if ((current != null && current.type == 8)
                || (current != null && middle != null && right != null)) {
                step(state);
            } else if (!boardChanged) {
                if (!resolveTurn(state)) {
                    state.setState(3);
                    return;
                }
            }
        }

        if ((current != null && current.type == 8)
            || (current != null && middle != null && right != null)) {
            // Left, right and up act once per press. A held down key drops the piece an extra row,
            // but only on ticks where an animation frame ran, so the soft drop follows the frame
            // clock.
            if (SpriteDrawer.isKeyPressed(GameCanvas.LEFT_PRESSED)) {
                moveLeft();
            }
            if (SpriteDrawer.isKeyPressed(GameCanvas.RIGHT_PRESSED)) {
                moveRight();
            }
            if (SpriteDrawer.isKeyPressed(GameCanvas.UP_PRESSED)) {
                rotate();
            }
            if (SpriteDrawer.isKeyDown(GameCanvas.DOWN_PRESSED) && animated) {
                step(state);
            }
        }
    }

    /**
     * A target cell is free when it is empty or belongs to the active piece itself. The second
     * case lets a horizontal piece slide into cells its own parts are about to leave.
     */
    private boolean isFree(Cell cell) {
        if ((cell.flags & 1) == 0 && cell.type != 10) {
            return false;
        }
        return true;
    }

    /**
     * Shifts the active piece one column left when every one of its cells has room.
     */
    private void moveLeft() {
        boolean single = false;
        if (current.type == 8) {
            single = true;
        }

        if (single) {
            if (current.column == 0) {
                return;
            }
        } else {
            // Any cell in column 0 blocks the move. This also covers a vertical piece, whose three
            // cells share one column.
            if (current.column == 0 || middle.column == 0 || right.column == 0) {
                return;
            }
        }

        if (!isFree(grid[current.column - 1][current.row])) {
            return;
        }

        if (!single) {
            if (!isFree(grid[middle.column - 1][middle.row])) {
                return;
            }
            if (!isFree(grid[right.column - 1][right.row])) {
                return;
            }
        }

        savedTypeA = current.type;
        if (!single) {
            savedTypeB = middle.type;
            savedTypeC = right.type;
        }

        short flagsA = 0;
        short flagsB = 0;
        short flagsC = 0;

        // All old cells are blanked before any new one is written, because a horizontal piece's
        // new cells overlap its old ones. Example: at columns 3, 4 and 5 the targets are 2, 3 and
        // 4, and blanking column 3 after middle had moved into it would erase middle.
        current.type = 10;
        flagsA = current.flags;
        current.flags = 0;

        if (!single) {
            middle.type = 10;
            flagsB = middle.flags;
            middle.flags = 0;
            right.type = 10;
            flagsC = right.flags;
            right.flags = 0;
        }

        // Each cell's target is found from its old cell's fixed column and row, which the blanking
        // leaves alone. Each part keeps its own flags, flag 1 and any special bit included.
        current = grid[current.column - 1][current.row];
        current.type = savedTypeA;
        current.flags = flagsA;

        if (!single) {
            middle = grid[middle.column - 1][middle.row];
            middle.type = savedTypeB;
            middle.flags = flagsB;
            right = grid[right.column - 1][right.row];
            right.type = savedTypeC;
            right.flags = flagsC;
        }
    }

    /**
     * Mirror of moveLeft toward column 7, with the same blank-then-write order for the same
     * overlap reason.
     */
    private void moveRight() {
        boolean single = false;
        if (current.type == 8) {
            single = true;
        }

        if (single) {
            if (current.column == 7) {
                return;
            }
        } else {
            if (current.column == 7
                || middle.column == 7
                || right.column == 7) {
                return;
            }
        }

        if (!isFree(grid[current.column + 1][current.row])) {
            return;
        }

        if (!single) {
            if (!isFree(grid[middle.column + 1][middle.row])) {
                return;
            }
            if (!isFree(grid[right.column + 1][right.row])) {
                return;
            }
        }

        savedTypeA = current.type;
        if (!single) {
            savedTypeB = middle.type;
            savedTypeC = right.type;
        }

        short flagsA = 0;
        short flagsB = 0;
        short flagsC = 0;

        current.type = 10;
        flagsA = current.flags;
        current.flags = 0;

        if (!single) {
            middle.type = 10;
            flagsB = middle.flags;
            middle.flags = 0;
            right.type = 10;
            flagsC = right.flags;
            right.flags = 0;
        }

        current = grid[current.column + 1][current.row];
        current.type = savedTypeA;
        current.flags = flagsA;

        if (!single) {
            middle = grid[middle.column + 1][middle.row];
            middle.type = savedTypeB;
            middle.flags = flagsB;
            right = grid[right.column + 1][right.row];
            right.type = savedTypeC;
            right.flags = flagsC;
        }
    }

    // Turns the outer cells of the piece around the middle cell.
    private void rotate() {
        // From a horizontal orientation (0 or 2), the outer cells move to the cells just above and
        // below middle; from a vertical one (1 or 3), to its left and right. Each path needs both
        // target cells empty and middle away from the matching edge; otherwise nothing changes and
        // rotation keeps its value.
        switch (rotation) {
        case 0:
        case 2:
            if (current.type == 8) {
                return;
            }
            // With middle on row 0 or 13 there is no room above or below, so a freshly spawned
            // piece cannot turn until it has dropped one row.
            if (middle.row >= 13) {
                return;
            }
            if (middle.row == 0) {
                return;
            }
            if (grid[middle.column][middle.row - 1].type != 10
                || grid[middle.column][middle.row + 1].type != 10) {
                return;
            }

            // From 0, current goes above middle and right below it; from 2 it is the reverse. So
            // current ends up on top in orientation 1 and at the bottom in orientation 3.
            if (rotation == 0) {
                short savedType = current.type;
                short savedFlags = current.flags;

                current.type = 10;
                current.flags = 0;
                current = grid[middle.column][middle.row - 1];
                current.type = savedType;
                current.flags = savedFlags;

                savedType = right.type;
                savedFlags = right.flags;

                right.type = 10;
                right.flags = 0;
                right = grid[middle.column][middle.row + 1];
                right.type = savedType;
                right.flags = savedFlags;
            } else {
                short savedType = current.type;
                short savedFlags = current.flags;

                current.type = 10;
                current.flags = 0;
                current = grid[middle.column][middle.row + 1];
                current.type = savedType;
                current.flags = savedFlags;

                savedType = right.type;
                savedFlags = right.flags;

                right.type = 10;
                right.flags = 0;
                right = grid[middle.column][middle.row - 1];
                right.type = savedType;
                right.flags = savedFlags;
            }
            break;

        case 1:
        case 3:
            if (current.type == 8) {
                return;
            }
            if (middle.column >= 7) {
                return;
            }
            if (middle.column == 0) {
                return;
            }
            if (grid[middle.column - 1][middle.row].type != 10
                || grid[middle.column + 1][middle.row].type != 10) {
                return;
            }

            // From 1, current goes to the right of middle and right to its left, giving
            // orientation 2. From 3, current goes to the left, which returns the piece to
            // orientation 0.
            if (rotation == 1) {
                short savedType = current.type;
                short savedFlags = current.flags;

                current.type = 10;
                current.flags = 0;
                current = grid[middle.column + 1][middle.row];
                current.type = savedType;
                current.flags = savedFlags;

                savedType = right.type;
                savedFlags = right.flags;

                right.type = 10;
                right.flags = 0;
                right = grid[middle.column - 1][middle.row];
                right.type = savedType;
                right.flags = savedFlags;
            } else {
                short savedType = current.type;
                short savedFlags = current.flags;

                current.type = 10;
                current.flags = 0;
                current = grid[middle.column - 1][middle.row];
                current.type = savedType;
                current.flags = savedFlags;

                savedType = right.type;
                savedFlags = right.flags;

                right.type = 10;
                right.flags = 0;
                right = grid[middle.column + 1][middle.row];
                right.type = savedType;
                right.flags = savedFlags;
            }
            break;
        }
        // Reached only after a successful turn; 3 wraps back to 0.
        rotation++;
        if (rotation > 3) {
            rotation = 0;
        }
    }

    private void step(GameState state) {
        // For a single block, landingRow is taken before the move. If the cell below was already
        // filled, the block stays put and lands in its own row; if not, settleCell moves it down
        // and it lands one row lower. Example: a block on row 5 with row 6 filled gives landingRow
        // 6, lowered to 5; with row 6 empty and row 7 filled, it moves to row 6 and landingRow
        // stays 6.
        if (current.type == 8) {
            int landingRow = current.row + 1;
            boolean blocked = false;
            if (grid[current.column][landingRow].type != 10) {
                blocked = true;
            }
            current = settleCell(state, current);
            if (current == null) {
                boardChanged = true;
                if (blocked) {
                    landingRow--;
                    if (landingRow < 0) {
                        landingRow = 0;
                    }
                }
                // a landed single block turns its whole row into countdown blocks
                for (int col = 0; col < 8; col++) {
                    // The block's own cell is among those overwritten, so the block becomes part
                    // of the countdown row. Countdown 6 is then ticked down by updateCountdowns.
                    grid[col][landingRow].flags = 0;
                    grid[col][landingRow].type = 9;
                    grid[col][landingRow].countdown = 6;
                }
            }
            return;
        }

        // Cells move bottom cell first, so each one moves into a cell its lower neighbour has just
        // left. settleCell treats a flag-1 cell below as passable and would otherwise copy over
        // it. In orientation 1 right is at the bottom, in 3 current is, and for horizontal pieces
        // the order does not matter.
        if (rotation == 1) {
            right = settleCell(state, right);
            middle = settleCell(state, middle);
            current = settleCell(state, current);
        } else {
            current = settleCell(state, current);
            middle = settleCell(state, middle);
            right = settleCell(state, right);
        }

        // As soon as one cell lands, the piece breaks up. The other cells lose flag 1, gain flag 2
        // and are left to applyGravity as loose cells. The piece references are cleared, so update
        // spawns again once the board settles.
        if (current == null || middle == null || right == null) {
            if (current != null) {
                current.flags &= ~1;
                current.flags |= 2;
                current = null;
            }
            if (middle != null) {
                middle.flags &= ~1;
                middle.flags |= 2;
                middle = null;
            }
            if (right != null) {
                right.flags &= ~1;
                right.flags |= 2;
                right = null;
            }
            boardChanged = true;
        }
    }

    /**
     * Moves one piece cell down a row and returns the cell it now occupies, or null once it has
     * come to rest.
     */
    private Cell settleCell(GameState state, Cell cell) {
        short col = cell.column;
        short row = cell.row;

        // The cell rests on the floor or on a solid cell: one that is filled, not part of the
        // piece and not still falling loose. Flags 1 and 2 are cleared before the match check
        // because the run scans stop at cells carrying either flag, and would stop at this very
        // cell.
        if (row == 13
            || (grid[col][row + 1].type != 10
                && (grid[col][row + 1].flags & 1) == 0
                && (grid[col][row + 1].flags & 2) == 0)) {
            cell.flags &= ~1;
            cell.flags &= ~2;
            // A cell resting on row 13 is not match-checked here.
            if (row < 13) {
                checkMatchAt(state, col, row, cell.type);
            }
            return null;
        }

        if (row < 13) {
            // The cell below is empty or another piece cell, so the type and flags are copied down
            // with flag 1 kept and flag 2 dropped, and the old cell is blanked.
            if (grid[col][row + 1].type == 10
                || (grid[col][row + 1].flags & 1) != 0) {
                grid[col][row + 1].type = cell.type;
                grid[col][row + 1].flags = cell.flags;
                grid[col][row + 1].flags |= 1;
                grid[col][row + 1].flags &= ~2;

                cell.type = 10;
                cell.flags &= ~1;
                cell.flags &= ~2;

                // Looks two rows down. If the cell would land on the next step anyway, because its
                // new row is 13 or the cell below is solid, it locks now and is match-checked.
                // Otherwise the new cell is returned so it keeps falling.
                if (row != 12
                    && (grid[col][row + 2].type == 10
                        || (grid[col][row + 2].flags & 1) != 0
                        || (grid[col][row + 2].flags & 2) != 0)) {
                    return grid[col][row + 1];
                } else {
                    grid[col][row + 1].flags &= ~1;
                    grid[col][row + 1].flags &= ~2;
                    checkMatchAt(state, col, (short) (row + 1), grid[col][row + 1].type);
                    return null;
                }
            }
        }
        // The cell below is filled and still falling loose, so this cell does not move; the null
        // result makes step treat it as landed.
        return null;
    }

    /**
     * Drops loose cells one row per frame. Empty cells, countdown blocks, burning cells and piece
     * cells are never moved here.
     */
    private boolean applyGravity(GameState state) {
        boolean changed = false;
        for (short col = 0; col < 8; col++) {
            // Each column is scanned bottom up so that a stack of loose cells all move one row in
            // the same pass: once the lower cell moves, the one above finds room.
            for (short row = 13; row >= 0; row--) {
                Cell cell = grid[col][row];
                if (cell.type != 10
                    && cell.type != 9
                    && cell.type != 4
                    && cell.type != 5
                    && cell.type != 6
                    && cell.type != 7
                    && (cell.flags & 1) == 0
                    && row < 13) {
                    if (grid[col][row + 1].type == 10) {
                        grid[col][row + 1].type = cell.type;
                        grid[col][row + 1].flags = cell.flags;
                        cell.type = 10;
                        cell.flags = 0;
                        // A cell that lands on the floor, or on a cell that is filled and not
                        // loose, drops flag 2 and is checked for matches.
                        if (row == 12
                            || (grid[col][row + 2].type != 10
                                && (grid[col][row + 2].flags & 2) == 0)) {
                            grid[col][row + 1].flags &= ~2;
                            checkMatchAt(state, col, (short) (row + 1), grid[col][row + 1].type);
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Runs once per frame. It advances clear animations, burns out burning cells, fires row and
     * column specials and settles the combo bonus.
     */
    private void processExplosions(GameState state) {
        int matchCount = 0;
        // streak counts down the frames since the last burn-out; it is set back to 10 whenever a
        // cell burns out.
        if (state.streak > 0) {
            state.streak--;
        }

        for (int col = 0; col < 8; col++) {
            for (int row = 13; row >= 0; row--) {
                Cell cell = grid[col][row];

                // A clear animation starts at timer 1 and ends when the timer reaches 12, eleven
                // frames later. Its flags are then dropped and progress is credited once.
                if (cell.timer > 0) {
                    cell.timer++;
                    if (cell.timer >= 12) {
                        cell.countdown = 0;
                        cell.timer = 0;
                        cell.flags &= ~4;
                        cell.flags &= ~0x20;
                        cell.flags &= ~0x40;
                        state.progress++;
                    }
                }

                // Resting burning cells count up from the 0 set by the run markers. On the sixth
                // increment countdown passes 5, and the cell empties and starts its own clear
                // animation.
                if (cell.type != 10 && (cell.flags & 1) == 0
                    && (cell.type == 4 || cell.type == 5
                        || cell.type == 6 || cell.type == 7)) {
                    cell.countdown++;

                    if (cell.countdown > 5) {
                        cell.flags &= ~2;
                        cell.flags |= 4;
                        cell.type = 10;
                        cell.countdown = 1;
                        cell.timer = 1;
                        state.streak = 10;
                        matchCount++;

                        // Flag 8 blasts the row for 100 points. Every cell in the row that is not
                        // a piece cell and not already burning is set alight with countdown 1, so
                        // it needs five more increments to burn out. Colours and countdown blocks
                        // become burning types; other types, empty included, keep their type but
                        // still get the animation. Flag 0x20 stops a cell lit this way from
                        // blasting its row again.
                        if ((cell.flags & 8) != 0
                            && (cell.flags & 0x20) == 0) {
                            state.score = state.score + 100;
                            for (int k = 0; k < 8; k++) {
                                Cell neighbor = grid[k][row];
                                if ((neighbor.flags & 1) == 0
                                    && neighbor.type != 4
                                    && neighbor.type != 5
                                    && neighbor.type != 6
                                    && neighbor.type != 7) {
                                    neighbor.countdown = 1;
                                    neighbor.timer = 1;
                                    switch (neighbor.type) {
                                    case 0:
                                    case 9:
                                        neighbor.type = 4;
                                        break;
                                    case 1:
                                        neighbor.type = 5;
                                        break;
                                    case 2:
                                        neighbor.type = 6;
                                        break;
                                    case 3:
                                        neighbor.type = 7;
                                        break;
                                    }
                                    neighbor.flags |= 4;
                                    neighbor.flags |= 0x20;
                                }
                            }
                        } else if ((cell.flags & 0x10) != 0
                            && (cell.flags & 0x40) == 0) {
                            state.score = state.score + 100;
                            for (int k = 0; k < 14; k++) {
                                Cell neighbor = grid[col][k];
                                if ((neighbor.flags & 1) == 0
                                    && neighbor.type != 4
                                    && neighbor.type != 5
                                    && neighbor.type != 6
                                    && neighbor.type != 7) {
                                    neighbor.countdown = 1;
                                    neighbor.timer = 1;
                                    switch (neighbor.type) {
                                    case 0:
                                    case 9:
                                        neighbor.type = 4;
                                        break;
                                    case 1:
                                        neighbor.type = 5;
                                        break;
                                    case 2:
                                        neighbor.type = 6;
                                        break;
                                    case 3:
                                        neighbor.type = 7;
                                        break;
                                    }
                                    neighbor.flags |= 4;
                                    neighbor.flags |= 0x40;
                                }
                            }
                        }
                    }
                }
            }
        }

        // While burn-outs keep coming within 10 frames of each other, each frame's count adds to
        // combo. When the streak lapses, combo times (combo minus 2) times 10 is paid once.
        // Example: combo 5 pays 5 * 30 = 150, combo 3 pays 30 and combo 2 pays nothing.
        if (state.streak > 0) {
            state.combo = state.combo + matchCount;
        } else {
            if (state.combo > 0) {
                state.score = state.score + state.combo * ((state.combo - 2) * 10);
                state.combo = 0;
            }
        }
    }

    /**
     * Checks the runs through a newly landed cell across its row and along its column. Both checks
     * may fire and they share matchBuffer, so the row result is applied before the column scan
     * reuses the buffer.
     */
    private void checkMatchAt(GameState state, short col, short row, short type) {
        markRowRun(state, col, row, type);
        markColumnRun(state, col, row, type);
    }

    /**
     * Finds the horizontal run through col that matches type and sets it burning once it reaches
     * three cells.
     */
    private void markRowRun(GameState state, short col, short row, short type) {
        int count = 0;
        int k = col;
        boolean valid = true;
        short flameType = 10;

        // Colours 0..3 map to their burning types 4..7, and a burning cell of the same colour also
        // extends a run.
        if (type == 0) {
            flameType = 4;
        } else if (type == 1) {
            flameType = 5;
        } else if (type == 2) {
            flameType = 6;
        } else if (type == 3) {
            flameType = 7;
        }

        // Scans left starting at col itself, so the landed cell counts, then right from col + 1.
        // Each side stops at the first cell that is empty, loose, of another colour or part of the
        // piece. Example: colour 1 at columns 2 and 3 and a landing colour 1 at column 4 give
        // count 3, and all three become type 5.
        while (k >= 0 && valid) {
            Cell neighbor = grid[k][row];
            if (neighbor.type == 10 || (neighbor.flags & 2) != 0) {
                valid = false;
            }
            if (neighbor.type != type && neighbor.type != flameType) {
                valid = false;
            }
            if ((neighbor.flags & 1) != 0) {
                valid = false;
            }
            if (valid) {
                matchBuffer[count] = neighbor;
                count++;
            }
            k--;
        }

        valid = true;
        k = col + 1;
        while (k < 8 && valid) {
            Cell neighbor = grid[k][row];
            if (neighbor.type == 10 || (neighbor.flags & 2) != 0) {
                valid = false;
            }
            if (neighbor.type != type && neighbor.type != flameType) {
                valid = false;
            }
            if ((neighbor.flags & 1) != 0) {
                valid = false;
            }
            if (valid) {
                matchBuffer[count] = neighbor;
                count++;
            }
            k++;
        }

        // Setting countdown to 0 restarts the burn-out count in processExplosions, also for
        // burning cells the run has taken in.
        if (count >= 3) {
            for (k = 0; k < count; k++) {
                matchBuffer[k].type = flameType;
                matchBuffer[k].countdown = 0;
            }
            boardChanged = true;
        }
    }

    /**
     * Same search along the column: upward toward row 0 starting at row itself, then downward from
     * row + 1.
     */
    private void markColumnRun(GameState state, int col, int row, short type) {
        int count = 0;
        int k = row;
        boolean valid = true;
        short flameType = type;

        if (type == 0) {
            flameType = 4;
        } else if (type == 1) {
            flameType = 5;
        } else if (type == 2) {
            flameType = 6;
        } else if (type == 3) {
            flameType = 7;
        }

        while (k >= 0 && valid) {
            Cell neighbor = grid[col][k];
            if (neighbor.type == 10 || (neighbor.flags & 2) != 0) {
                valid = false;
            }
            if (neighbor.type != type && neighbor.type != flameType) {
                valid = false;
            }
            if (valid) {
                matchBuffer[count] = neighbor;
                count++;
            }
            k--;
        }

        valid = true;
        k = row + 1;
        while (k < 14 && valid) {
            Cell neighbor = grid[col][k];
            if (neighbor.type == 10 || (neighbor.flags & 2) != 0) {
                valid = false;
            }
            if (neighbor.type != type && neighbor.type != flameType) {
                valid = false;
            }
            if (valid) {
                matchBuffer[count] = neighbor;
                count++;
            }
            k++;
        }

        // Three or more cells turn burning with countdown 0, just as in the row scan.
        if (count >= 3) {
            for (k = 0; k < count; k++) {
                matchBuffer[k].type = flameType;
                matchBuffer[k].countdown = 0;
            }
            boardChanged = true;
        }
    }
}
