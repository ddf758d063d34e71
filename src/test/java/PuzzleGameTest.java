/*
 * Plays the MIDlet end to end in MicroEmulator's headless host: start boots it once, notes the
 * state at launch and how long the logo lasts, then keeps the canvas for the tests. Each test
 * forces GameFlow.state to a screen, feeds taps or key releases straight into the canvas and
 * checks the new state and the canvas fields. The canvas, its board and the record store are
 * static and shared, so each test sets up the state it needs itself. waitFor polls for changes
 * that the repaint thread makes, while taps and keys change state at once on the test thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Plays the real MIDlet in MicroEmulator's Headless host on a 240x320 touch
 * screen, tapping the buttons at their screen positions.
 */
public class PuzzleGameTest {

    // Centres of the four menu rows, the small button and the pause button on a 240x320 screen.
    static final int[] ROW = {107, 153, 200, 246};
    static final int SMALL_X = 192, BOTTOM_Y = 304, PAUSE_X = 228;

    /**
     * Taken after the banner state is reached; the cast holds only while the MIDlet's current
     * displayable is its PuzzleCanvas.
     */
    static PuzzleCanvas canvas;
    static int stateAtStart;
    static long logoMillis;
    /**
     * Vector's methods are synchronized, so the listener and the polling test can share it.
     */
    static final Vector messages = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        // Registered before Headless.main so that messages raised while the MIDlet runs are
        // caught.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        // The in-memory record store means the seeding count checked in
        // bestScoresKeepTheLowestPerSize depends on this JVM's run only.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "PuzzleMIDlet"});
        // Read as soon as main returns, before the repaint thread moves past the first screen.
        stateAtStart = GameFlow.state;
        long started = System.currentTimeMillis();
        waitFor(7);
        logoMillis = System.currentTimeMillis() - started;
        canvas = (PuzzleCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /**
     * Calls the handlers directly on the test thread, so the state has changed by the time tap
     * returns.
     */
    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    /**
     * Gives up after 400 polls of 25 ms, about 10 seconds, and then fails on the assert.
     */
    static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 400 && GameFlow.state != state; i++) {
            Thread.sleep(25);
        }
        assertEquals(state, GameFlow.state);
    }

    static void key(int gameAction) {
        // Turns a game action into this device's key code, so the key handler sees it as that
        // action.
        canvas.keyReleased(canvas.getKeyCode(gameAction));
    }

    /** From the size select, picks a size row and the first wall, and waits for play. */
    static void startBoard(int sizeRow) throws InterruptedException {
        GameFlow.state = 10;
        // Size row 0, 1 or 2 gives a 3, 4 or 5 grid, and state 12 is the wall choice.
        tap(120, ROW[sizeRow]);
        assertEquals(12, GameFlow.state);
        // The first wall's thumbnail sits in the top-left corner; the board is then built and
        // play, state 8, begins.
        tap(38, 38);
        waitFor(8);
    }

    /** Opens the pause menu and lets a paint of the board that was under way finish. */
    static void pause() throws InterruptedException {
        tap(PAUSE_X, BOTTOM_Y);
        assertEquals(4, GameFlow.state);
        Thread.sleep(100);
    }

    /** Pauses, lays the board out one slide from solved, resumes and taps the last tile. */
    static void solveLastTile(int movesBefore, int lastTileCentre) throws InterruptedException {
        pause();
        // The board holds tile numbers 0 to n-1 by cell. For a 3x3 board it becomes 0 to 6, the
        // gap, then 7, so sliding the last cell's tile into the gap solves it.
        int n = canvas.gridSize * canvas.gridSize;
        for (int i = 0; i < n; i++) {
            canvas.board[i] = i;
        }
        canvas.board[n - 2] = canvas.emptyTile;
        canvas.board[n - 1] = n - 2;
        canvas.moveCount = movesBefore;
        // Row 0 of the pause menu resumes without touching the board or the count.
        tap(120, ROW[0]);
        assertEquals(8, GameFlow.state);
        // 199 is the centre of the last cell on a 3x3 board (80 px cells), and 210 on a 4x4 board
        // (60 px cells).
        tap(lastTileCentre, lastTileCentre);
        // State 2 is the solved screen, and the slide that solves the board adds one move.
        waitFor(2);
        assertEquals(movesBefore + 1, canvas.moveCount);
    }

    @Test
    public void startShowsLogoThenBannerFullScreen() {
        // The logo stays for 50 paints of the 50 ms repaint loop.
        assertEquals(0, stateAtStart);
        assertTrue(logoMillis > 2000);
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        assertNotNull(canvas.hand);
    }

    @Test
    public void bannerOpensLinkOrSkipsToTitle() throws InterruptedException {
        GameFlow.state = 7;
        tap(60, 100);
        // Tapping the link area keeps the banner up and shows the link through the emulator's
        // messages.
        assertEquals(7, GameFlow.state);
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(messages.toString(), messages.toString().contains("/publisher/"));
        tap(200, 290);
        assertEquals(1, GameFlow.state);
        GameFlow.state = 7;
        // Key code -7 skips the banner just as the on-screen button does.
        canvas.keyReleased(-7);
        assertEquals(1, GameFlow.state);
    }

    @Test
    public void titleSkipLeadsToGameMenu() {
        GameFlow.state = 1;
        tap(120, 300);
        assertEquals(6, GameFlow.state);
        GameFlow.state = 1;
        canvas.keyReleased(-7);
        assertEquals(6, GameFlow.state);
    }

    @Test
    public void gameMenuRowsOpenTheirScreens() {
        // Rows 0 to 3 lead to size select, help, about and best scores.
        int[] screens = {10, 5, 11, 3};
        for (int i = 0; i < 4; i++) {
            GameFlow.state = 6;
            tap(120, ROW[i]);
            assertEquals(screens[i], GameFlow.state);
        }
    }

    @Test
    public void gameMenuKeysWrapTheHighlight() {
        GameFlow.state = 6;
        // Items run from 1 to 4, so DOWN from 4 wraps to 1 and UP from 1 wraps back to 4.
        canvas.selectedItem = 4;
        key(Canvas.DOWN);
        assertEquals(1, canvas.selectedItem);
        key(Canvas.UP);
        assertEquals(4, canvas.selectedItem);
    }

    @Test
    public void tapMissingEveryButtonChangesNothing() {
        GameFlow.state = 6;
        tap(5, 5);
        assertEquals(6, GameFlow.state);
        assertEquals(0, canvas.selectedItem);
    }

    @Test
    public void helpAndAboutLeadBackToGameMenu() {
        GameFlow.state = 5;
        tap(SMALL_X, BOTTOM_Y);
        assertEquals(6, GameFlow.state);
        GameFlow.state = 11;
        canvas.keyReleased(-7);
        assertEquals(6, GameFlow.state);
    }

    @Test
    public void sizeSelectLoadsShrunkWallsAndSetsGridSize() {
        int[] sizes = {3, 4, 5};
        for (int i = 0; i < 3; i++) {
            GameFlow.state = 10;
            tap(120, ROW[i]);
            assertEquals(12, GameFlow.state);
            assertEquals(sizes[i], canvas.gridSize);
        }
        for (int i = 0; i < 9; i++) {
            // Each of the 9 wall images is scaled to about a third of the 240 px width, within 3
            // px.
            assertTrue(Math.abs(canvas.wallImages[i].getWidth() - 240 / 3) <= 3);
        }
        GameFlow.state = 10;
        tap(SMALL_X, BOTTOM_Y);
        assertEquals(6, GameFlow.state);
        GameFlow.state = 10;
        canvas.keyReleased(-7);
        assertEquals(6, GameFlow.state);
    }

    @Test
    public void wallSelectCutsTilesAndShufflesBoard() throws InterruptedException {
        startBoard(1);
        assertEquals(0, canvas.moveCount);
        // On a 4x4 board a cell is 60 px and a tile is cut 2 px narrower, so 58.
        assertEquals(240 / 4 - 2, canvas.tileImages[0].getWidth());
        // The shuffle must leave a permutation: each of 0 to 15 appears once.
        boolean[] seen = new boolean[16];
        for (int i = 0; i < 16; i++) {
            seen[canvas.board[i]] = true;
        }
        for (int i = 0; i < 16; i++) {
            assertTrue(seen[i]);
        }
        GameFlow.state = 12;
        // This button on the wall choice goes back to size select.
        tap(216, BOTTOM_Y);
        assertEquals(10, GameFlow.state);
        GameFlow.state = 12;
        canvas.selectedItem = 0;
        // RIGHT moves the highlight to the second wall and FIRE picks it.
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        assertEquals(8, GameFlow.state);
    }

    @Test
    public void tapBesideGapSlidesTileAndCounts() throws InterruptedException {
        startBoard(0);
        pause();
        // Gap in the centre, tile 3 on its left.
        for (int i = 0; i < 9; i++) {
            canvas.board[i] = i;
        }
        canvas.board[4] = canvas.emptyTile;
        canvas.board[8] = 4;
        canvas.moveCount = 0;
        tap(120, ROW[0]);
        // Centre of cell 3, the left middle cell, on the 80 px grid.
        tap(39, 119);
        assertEquals(3, canvas.board[4]);
        assertEquals(canvas.emptyTile, canvas.board[3]);
        assertEquals(1, canvas.moveCount);
        // Keys slide tiles without counting: UP pulls the tile below the gap up.
        key(Canvas.UP);
        assertEquals(6, canvas.board[3]);
        assertEquals(1, canvas.moveCount);
    }

    @Test
    public void solvedBoardShowsCounterThenMenu() throws InterruptedException {
        startBoard(0);
        solveLastTile(6, 199);
        assertNotNull(canvas.counterBox);
        tap(SMALL_X, BOTTOM_Y);
        assertEquals(6, GameFlow.state);
    }

    @Test
    public void pauseMenuContinuesResetsPreviewsAndLeaves() throws InterruptedException {
        startBoard(0);
        pause();
        // Kept so the test can check that resuming leaves the board unchanged.
        int[] board = (int[]) canvas.board.clone();
        canvas.moveCount = 3;
        tap(120, ROW[0]);
        assertEquals(8, GameFlow.state);
        assertArrayEquals(board, canvas.board);
        assertEquals(3, canvas.moveCount);

        tap(PAUSE_X, BOTTOM_Y);
        // Restarting keeps play going and zeroes the count.
        tap(120, ROW[1]);
        assertEquals(8, GameFlow.state);
        assertEquals(0, canvas.moveCount);

        tap(PAUSE_X, BOTTOM_Y);
        tap(120, ROW[2]);
        // State 13 shows the preview, and its button returns to the pause menu.
        assertEquals(13, GameFlow.state);
        tap(222, BOTTOM_Y);
        assertEquals(4, GameFlow.state);
        tap(120, ROW[3]);
        assertEquals(6, GameFlow.state);
    }

    @Test
    public void bestScoresKeepTheLowestPerSize() throws InterruptedException {
        // Seeded once: the first-run record and the three slots.
        assertEquals(4, new SaveStore().getCount());
        // Slots are zeroed so that the first solve of each size sets its best score.
        for (int slot = 0; slot < 3; slot++) {
            canvas.saveStore.saveScore(0, slot);
            canvas.highScores[slot] = 0;
        }
        startBoard(0);
        solveLastTile(4, 199);
        // Slide 4 plus the solving slide gives 5 moves; the later run of 10 is higher, so 5 stays.
        // Then 3 replaces it, and the 4x4 run stores 7.
        assertEquals(5, new SaveStore().getScore(0));
        startBoard(0);
        solveLastTile(9, 199);
        assertEquals(5, new SaveStore().getScore(0));
        startBoard(0);
        solveLastTile(2, 199);
        startBoard(1);
        solveLastTile(6, 210);

        // The best-scores screen reads the store on every paint.
        canvas.highScores[0] = canvas.highScores[1] = 0;
        GameFlow.state = 6;
        tap(120, ROW[3]);
        waitFor(3);
        // Lets at least one paint of the best-scores screen run before the check.
        Thread.sleep(200);
        assertArrayEquals(new int[] {3, 7, 0}, canvas.highScores);
        tap(SMALL_X, BOTTOM_Y);
        assertEquals(6, GameFlow.state);
    }
}
