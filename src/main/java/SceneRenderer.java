/*
 * Draws every screen of a sliding-tile puzzle game and turns touch and key events into highlights,
 * tile moves and screen changes, all keyed on the static GameFlow.state value. drawState draws for
 * the current state and handleInput routes each event to that state's handler, which may change
 * the state so the next drawState call shows another screen. Layout uses normalized coordinates
 * from -1 to 1 that toScreenX and toScreenY turn into pixels, and the handlers test the same
 * centers the drawing code uses, so a moved image needs its hit test moved too. The board, images,
 * move count, high scores and selectedItem all live on the PuzzleCanvas reference; selectedItem
 * carries a highlighted or armed choice from a press or key to the later release or select key.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Contains all state-specific rendering and input-handling logic of the game.
 * Each draw method corresponds to one {@link GameFlow} state, and each
 * {@code handleXInput} method processes touch/key events for that state.
 *
 * Shared resources (images, scores, save-store) are accessed through the
 * {@code game} reference passed in the constructor.
 */
public final class SceneRenderer {

    /** Reference to the owning canvas for shared resources and state. */
    private PuzzleCanvas game;

    /** Frame counter used for timed screen transitions. */
    int frameCount = 0;

    /**
     * Creates a new renderer bound to the given game instance.
     *
     * @param game The owning puzzle-canvas instance
     */
    SceneRenderer(PuzzleCanvas game) {
        this.game = game;
    }

    // ------------------------------------------------------------------
    //  Dispatcher – draw current state
    // ------------------------------------------------------------------

    /**
     * Dispatches rendering to the appropriate draw method for the
     * current game state.  Called once per frame from the canvas paint loop.
     *
     * @param g The Graphics context for this frame
     */
    public final void drawState(Graphics g) {
        // States are plain int codes. Every draw call here passes anchor 3, which is
        // Graphics.HCENTER | Graphics.VCENTER, so each position is the image's center, and
        // toScreenX(0f), toScreenY(0f) is the middle of the screen.
        switch (GameFlow.state) {
            case 0x00: // STATE_LOGO_SPLASH
                // frameCount is shared by the logo, 0x09 and wall-select cases and is only set at
                // its declaration in this class, so the length of each timed wait depends on the
                // value it holds when the state is entered.
                frameCount++;
                g.drawImage(game.hand, toScreenX(0f), toScreenY(0f), 3);
                // The logo stays up until more than 50 frames have been counted, then the intro
                // banner takes over.
                if (frameCount > 50)
                    GameFlow.state = 7; // STATE_INTRO_SPLASH
                break;

            case 0x01: // STATE_TITLE
                g.drawImage(game.splash, toScreenX(0f), toScreenY(0f), 3);
                break;

            case 0x07: // STATE_INTRO_SPLASH
                // The banner stays until handleBannerInput changes the state.
                g.drawImage(game.banner, toScreenX(0f), toScreenY(0f), 3);
                break;

            // Draws nothing itself; it only counts frames and switches to gameplay once the count
            // passes 50.
            case 0x09: // waits, then returns to gameplay
                frameCount++;
                if (frameCount > 50)
                    GameFlow.state = 0x08; // STATE_GAMEPLAY
                break;

            // Difficulty screen: three rows for 3x3, 4x4 and 5x5 boards, each a button frame with
            // an icon at x -0.5 and a label at x 0.3. selectedItem 1 to 3 lights a row; 5, the
            // back button, adds no highlight here.
            case 0x0A: // STATE_SELECT_SIZE
                g.drawImage(game.uiBackground, toScreenX(0f), toScreenY(0f), 3);
                for (int i = 0; i < 3; i++) {
                    // Rows sit at 0.33, 0.04, -0.25 and -0.54. The cases below write out the same
                    // expressions. They must stay equal to them, or the highlight and
                    // icons drift off their button and away from the hit tests in the input
                    // handlers.
                    g.drawImage(game.buttonDefault, toScreenX(0f),
                             toScreenY(0.33f - i * 0.29f), 3);
                    // The highlight frame is drawn after the default frame so it covers it, and
                    // before the icon and label so they stay visible on top.
                    switch (i) {
                        case 0:
                            if (game.selectedItem == 1)
                                g.drawImage(game.buttonSelected, toScreenX(0f),
                                         toScreenY(0.33f), 3);
                            g.drawImage(game.icon3x3, toScreenX(-0.5f),
                                     toScreenY(0.33f), 3);
                            g.drawImage(game.easy, toScreenX(0.3f),
                                     toScreenY(0.33f), 3);
                            break;
                        case 1:
                            if (game.selectedItem == 2)
                                g.drawImage(game.buttonSelected, toScreenX(0f),
                                         toScreenY(0.33f - 0.29f), 3);
                            g.drawImage(game.icon4x4, toScreenX(-0.5f),
                                     toScreenY(0.33f - 0.29f), 3);
                            g.drawImage(game.medium, toScreenX(0.3f),
                                     toScreenY(0.33f - 0.29f), 3);
                            break;
                        default:
                            if (game.selectedItem == 3)
                                g.drawImage(game.buttonSelected, toScreenX(0f),
                                         toScreenY(0.33f - 2 * 0.29f), 3);
                            g.drawImage(game.icon5x5, toScreenX(-0.5f),
                                     toScreenY(0.33f - 2 * 0.29f), 3);
                            g.drawImage(game.hard, toScreenX(0.3f),
                                     toScreenY(0.33f - 2 * 0.29f), 3);
                            break;
                    }
                }
                // Back button cluster at y -0.9: frame at x 0.6 with the icon left of it and the
                // label right; handleSelectInput tests the frame's box around (0.6, -0.9).
                g.drawImage(game.smallButton, toScreenX(0.6f),
                         toScreenY(-0.9f), 3);
                g.drawImage(game.backIcon, toScreenX(0.4f),
                         toScreenY(-0.9f), 3);
                g.drawImage(game.back, toScreenX(0.7f),
                         toScreenY(-0.9f), 3);
                break;

            case 0x04: // STATE_PAUSE_MENU
                drawPauseMenu(g);
                break;

            // Help and about are static pages: background, one full text image centered, and the
            // same back button that handleBackInput tests at (0.6, -0.9).
            case 0x05: // STATE_HELP
                g.drawImage(game.uiBackground, toScreenX(0f), toScreenY(0f), 3);
                g.drawImage(game.helpText, toScreenX(0f), toScreenY(0f), 3);
                g.drawImage(game.smallButton, toScreenX(0.6f),
                         toScreenY(-0.9f), 3);
                g.drawImage(game.backIcon, toScreenX(0.4f),
                         toScreenY(-0.9f), 3);
                g.drawImage(game.back, toScreenX(0.7f),
                         toScreenY(-0.9f), 3);
                break;

            case 0x0B: // STATE_ABOUT
                g.drawImage(game.uiBackground, toScreenX(0f), toScreenY(0f), 3);
                g.drawImage(game.aboutText, toScreenX(0f), toScreenY(0f), 3);
                g.drawImage(game.smallButton, toScreenX(0.6f),
                         toScreenY(-0.9f), 3);
                g.drawImage(game.backIcon, toScreenX(0.4f),
                         toScreenY(-0.9f), 3);
                g.drawImage(game.back, toScreenX(0.7f),
                         toScreenY(-0.9f), 3);
                break;

            case 0x03: // STATE_BEST_SCORES
                drawBestScores(g);
                break;
            case 0x02: // STATE_COUNTER
                drawCounter(g);
                break;

            case 0x0D: // STATE_PREVIEW
                drawPreview(g);
                break;

            // Main menu with four rows, from top: puzzle, help, about, scores, using the same 0.29
            // row step as the other menus, plus an exit button at the bottom right.
            case 0x06: // STATE_GAME_MENU
                g.drawImage(game.uiBackground, toScreenX(0f), toScreenY(0f), 3);
                // Row i is centered at 0.33 - 0.29 * i, giving 0.33, 0.04, -0.25 and -0.54; on a
                // 320-pixel-high screen toScreenY turns these into 107, 153, 200 and 246.
                for (int i = 0; i < 4; i++) {
                    g.drawImage(game.buttonDefault, toScreenX(0f),
                             toScreenY(0.33f - i * 0.29f), 3);
                    switch (i) {
                        case 0:
                            if (game.selectedItem == 1)
                                g.drawImage(game.buttonSelected, toScreenX(0f),
                                         toScreenY(0.33f), 3);
                            g.drawImage(game.puzzleIcon, toScreenX(-0.5f),
                                     toScreenY(0.33f), 3);
                            g.drawImage(game.puzzle, toScreenX(0.3f),
                                     toScreenY(0.33f), 3);
                            break;
                        case 1:
                            if (game.selectedItem == 2)
                                g.drawImage(game.buttonSelected, toScreenX(0f),
                                         toScreenY(0.33f - 0.29f), 3);
                            g.drawImage(game.helpIcon, toScreenX(-0.5f),
                                     toScreenY(0.33f - 0.29f), 3);
                            g.drawImage(game.help, toScreenX(0.3f),
                                     toScreenY(0.33f - 0.29f), 3);
                            break;
                        case 2:
                            if (game.selectedItem == 3)
                                g.drawImage(game.buttonSelected, toScreenX(0f),
                                         toScreenY(0.33f - 2 * 0.29f), 3);
                            g.drawImage(game.aboutIcon, toScreenX(-0.5f),
                                     toScreenY(0.33f - 2 * 0.29f), 3);
                            g.drawImage(game.about, toScreenX(0.3f),
                                     toScreenY(0.33f - 2 * 0.29f), 3);
                            break;
                        default:
                            if (game.selectedItem == 4)
                                g.drawImage(game.buttonSelected, toScreenX(0f),
                                         toScreenY(0.33f - 3 * 0.29f), 3);
                            g.drawImage(game.scoreIcon, toScreenX(-0.5f),
                                     toScreenY(0.33f - 3 * 0.29f), 3);
                            g.drawImage(game.score, toScreenX(0.3f),
                                     toScreenY(0.33f - 3 * 0.29f), 3);
                            break;
                    }
                }
                g.drawImage(game.smallButton, toScreenX(0.6f),
                         toScreenY(-0.9f), 3);
                g.drawImage(game.exitIcon, toScreenX(0.42f),
                         toScreenY(-0.9f), 3);
                g.drawImage(game.exit, toScreenX(0.7f),
                         toScreenY(-0.9f), 3);
                break;

            // Wall picker: up to nine wall thumbnails in a 3 by 3 grid plus a back icon.
            case 0x0C: // STATE_WALL_SELECT
                frameCount++;
                {
                    // idx walks the cells row by row from 0 to 8, the same numbering
                    // handleWallInput uses to build the wall file name, so the cell a player sees
                    // and the file loaded stay aligned.
                    int idx = 0;
                    for (int y2 = 0; y2 < 3; y2++) {
                        for (int x2 = 0; x2 < 3; x2++) {
                            // A null thumbnail leaves its cell empty; every cell is still placed
                            // and spaced from wallImages[0], so all thumbnails are expected to
                            // share its size.
                            if (game.wallImages[idx] != null) {
                                // Column centers step by the thumbnail width in normalized units
                                // plus a 0.02 gap: a 72-pixel image on a 240-pixel screen gives 72
                                // / 120 + 0.02 = 0.62, which toScreenX turns into 74.4 pixels.
                                // Rows step downward by height / (screenHeight / 2) + 0.015.
                                g.drawImage(game.wallImages[idx],
                                         toScreenX(-1f + game.wallImages[0].getWidth() / game.screenWidth
                                                       + (game.wallImages[0].getWidth() / (0.5f * game.screenWidth) + 0.02f) * x2),
                                         toScreenY(1f - game.wallImages[0].getHeight() / game.screenHeight
                                                       - (game.wallImages[0].getHeight() / (0.5f * game.screenHeight) + 0.015f) * y2),
                                         3);
                            }
                            idx++;
                        }
                    }
                    // Drawn at x 0.8, the center handleWallInput tests for going back to the size
                    // screen.
                    g.drawImage(game.backIcon, toScreenX(0.8f),
                             toScreenY(-0.9f), 3);
                }
                break;

            // Draws the board and checks for a win in the same pass, so a solved board is detected
            // on the first frame drawn after the last move.
            case 0x08: // STATE_GAMEPLAY
                // tileIndex is the row-major cell index, 0 to gridSize * gridSize - 1, matching
                // how board is indexed throughout this class.
                int tileIndex = 0;
                int unsolved = 0;
                for (int y2 = 0; y2 < game.gridSize; y2++) {
                    for (int x2 = 0; x2 < game.gridSize; x2++) {
                        // board holds the tile number at each cell and tile numbers index
                        // tileImages; the cell holding emptyTile is skipped, as is a tile whose
                        // image is null.
                        if (game.board[tileIndex] != game.emptyTile
                                && game.tileImages[game.board[tileIndex]] != null) {
                            g.drawImage(game.tileImages[game.board[tileIndex]],
                                     toScreenX(-1f + game.tileImages[0].getWidth() / game.screenWidth
                                                   + (game.tileImages[0].getWidth() / (0.5f * game.screenWidth) + 0.02f) * x2),
                                     toScreenY(1f - game.tileImages[0].getHeight() / game.screenHeight
                                                   - (game.tileImages[0].getHeight() / (0.5f * game.screenHeight) + 0.015f) * y2),
                                     3);
                            // A tile is in place when its number equals its cell index. unsolved
                            // becomes 1 on any misplaced drawn tile; cells skipped above are not
                            // compared, so the board counts as solved once every drawn tile sits
                            // at its own index.
                            if (game.board[tileIndex] != tileIndex)
                                unsolved = 1;
                        }
                        tileIndex++;
                    }
                }
                // saveBest moves the state to the counter screen, so this branch runs on one frame
                // per solve; the rest of this frame still draws the pause button and move count.
                if (unsolved == 0)
                    saveBest();
                // Pause button at (0.9, -0.9), the center handleTileInput tests; the move count
                // goes at the top left.
                g.drawImage(game.pause, toScreenX(0.9f),
                         toScreenY(-0.9f), 3);
                drawNumber(g, game.moveCount, toScreenX(-0.9f),
                        toScreenY(0.9f));
                break;
        }
    }

    // ------------------------------------------------------------------
    //  Dispatcher – handle input for current state
    // ------------------------------------------------------------------

    /**
     * Dispatches a touch or key event to the appropriate handler for the
     * current game state.
     *
     * @param type       Event type: 0 = touch-down, 1 = drag,
     *                   2 = touch-release, 4 = key release
     * @param screenX    X coordinate or key code
     * @param screenY    Y coordinate or soft-key code
     * @return           always {@code true}
     */
    public final boolean handleInput(int type, int screenX, int screenY) {
        // Each state routes to one handler and a state without a case here gets no handling from
        // this method. Counter, best scores, help and about only offer a back action, so they
        // share handleBackInput.
        switch (GameFlow.state) {
            case 0x01:
                handleTitleInput(type, screenX, screenY);
                break;
            case 0x02:
            case 0x03:
            case 0x05:
            case 0x0B:
                handleBackInput(type, screenX, screenY);
                break;
            case 0x04:
                handlePauseInput(type, screenX, screenY);
                break;
            case 0x07:
                handleBannerInput(type, screenX, screenY);
                break;
            case 0x08:
                handleTileInput(type, screenX, screenY);
                break;
            case 0x0A:
                handleSelectInput(type, screenX, screenY);
                break;
            case 0x0C:
                handleWallInput(type, screenX, screenY);
                break;
            case 0x0D:
                handlePreviewInput(type, screenX, screenY);
                break;
        }
        return true;
    }

    // ------------------------------------------------------------------
    //  Drawing methods
    // ------------------------------------------------------------------

    private void drawPauseMenu(Graphics g) {
        // Pause menu rows, top to bottom: continue, reset, preview, main menu; selectedItem 1 to 4
        // highlights one row, matching the row actions in handlePauseInput.
        g.drawImage(game.uiBackground, toScreenX(0f), toScreenY(0f), 3);
        for (int i = 0; i < 4; i++) {
            // These use the same row positions as the other menus. handlePauseInput
            // tests exactly these centers.
            g.drawImage(game.buttonDefault, toScreenX(0f),
                     toScreenY(0.33f - i * 0.29f), 3);
            switch (i) {
                case 0:
                    if (game.selectedItem == 1)
                        g.drawImage(game.buttonSelected, toScreenX(0f),
                                 toScreenY(0.33f), 3);
                    g.drawImage(game.playIcon, toScreenX(-0.5f),
                             toScreenY(0.33f), 3);
                    g.drawImage(game.continueButton, toScreenX(0.3f),
                             toScreenY(0.33f), 3);
                    break;
                case 1:
                    if (game.selectedItem == 2)
                        g.drawImage(game.buttonSelected, toScreenX(0f),
                                 toScreenY(0.33f - 0.29f), 3);
                    g.drawImage(game.resetIcon, toScreenX(-0.5f),
                             toScreenY(0.33f - 0.29f), 3);
                    g.drawImage(game.reset, toScreenX(0.3f),
                             toScreenY(0.33f - 0.29f), 3);
                    break;
                case 2:
                    if (game.selectedItem == 3)
                        g.drawImage(game.buttonSelected, toScreenX(0f),
                                 toScreenY(0.33f - 2 * 0.29f), 3);
                    g.drawImage(game.previewIcon, toScreenX(-0.5f),
                             toScreenY(0.33f - 2 * 0.29f), 3);
                    g.drawImage(game.preview, toScreenX(0.3f),
                             toScreenY(0.33f - 2 * 0.29f), 3);
                    break;
                default:
                    if (game.selectedItem == 4)
                        g.drawImage(game.buttonSelected, toScreenX(0f),
                                 toScreenY(0.33f - 3 * 0.29f), 3);
                    g.drawImage(game.menuIcon, toScreenX(-0.5f),
                             toScreenY(0.33f - 3 * 0.29f), 3);
                    g.drawImage(game.menu, toScreenX(0.3f),
                             toScreenY(0.33f - 3 * 0.29f), 3);
                    break;
            }
        }
    }

    /**
     * Best-scores page: one row per board size, slot 0 for 3x3, 1 for 4x4 and 2 for 5x5, with the
     * stored move count in a box at x -0.42 and the size label at x 0.3.
     */
    private void drawBestScores(Graphics g) {
        g.drawImage(game.uiBackground, toScreenX(0f), toScreenY(0f), 3);
        for (int i = 0; i < 3; i++) {
            // Each score is read from saveStore on every frame and copied into highScores before
            // drawing, so the page and the in-memory array show what the store returns.
            game.highScores[i] = game.saveStore.getScore(i);
            g.drawImage(game.buttonDefault, toScreenX(0f),
                     toScreenY(0.33f - i * 0.29f), 3);
            switch (i) {
                case 0:
                    g.drawImage(game.scoreBox, toScreenX(-0.42f),
                             toScreenY(0.33f - i * 0.29f), 3);
                    g.drawImage(game.easy, toScreenX(0.3f),
                             toScreenY(0.33f - i * 0.29f), 3);
                    // A zero score means no record yet, so the box is left empty.
                    if (game.highScores[0] != 0) {
                        // w is half the digits' combined width, since fontStrip holds ten equal
                        // glyphs: with a 100-pixel strip and a score of 123, w = 3 * 100 / 10 / 2
                        // = 15, and the first digit is centered 7 pixels (15 / 2 in integer
                        // division) left of x -0.52.
                        int w = String.valueOf(game.highScores[0]).length()
                                * game.fontStrip.getWidth() / 10 / 2;
                        drawNumber(g, game.highScores[0],
                                toScreenX(-0.52f) - w / 2,
                                toScreenY(0.33f - i * 0.29f));
                    }
                    break;
                case 1:
                    g.drawImage(game.scoreBox, toScreenX(-0.42f),
                             toScreenY(0.33f - i * 0.29f), 3);
                    g.drawImage(game.medium, toScreenX(0.3f),
                             toScreenY(0.33f - i * 0.29f), 3);
                    if (game.highScores[1] != 0) {
                        int w = String.valueOf(game.highScores[1]).length()
                                * game.fontStrip.getWidth() / 10 / 2;
                        drawNumber(g, game.highScores[1],
                                toScreenX(-0.52f) - w / 2,
                                toScreenY(0.33f - i * 0.29f));
                    }
                    break;
                case 2:
                    g.drawImage(game.scoreBox, toScreenX(-0.42f),
                             toScreenY(0.33f - i * 0.29f), 3);
                    g.drawImage(game.hard, toScreenX(0.3f),
                             toScreenY(0.33f - i * 0.29f), 3);
                    if (game.highScores[2] != 0) {
                        int w = String.valueOf(game.highScores[2]).length()
                                * game.fontStrip.getWidth() / 10 / 2;
                        drawNumber(g, game.highScores[2],
                                toScreenX(-0.52f) - w / 2,
                                toScreenY(0.33f - i * 0.29f));
                    }
                    break;
            }
        }
        g.drawImage(game.smallButton, toScreenX(0.6f),
                 toScreenY(-0.9f), 3);
        g.drawImage(game.backIcon, toScreenX(0.4f),
                 toScreenY(-0.9f), 3);
        g.drawImage(game.back, toScreenX(0.7f),
                 toScreenY(-0.9f), 3);
    }

    /**
     * Shows tileSource centered, with a small button at x 0.85 and the back label at 0.7;
     * handlePreviewInput listens on that small button.
     */
    private void drawPreview(Graphics g) {
        g.drawImage(game.tileSource, toScreenX(0f), toScreenY(0f), 3);
        g.drawImage(game.smallButton, toScreenX(0.85f),
                toScreenY(-0.9f), 3);
        g.drawImage(game.back, toScreenX(0.7f), toScreenY(-0.9f), 3);
    }

    // ------------------------------------------------------------------
    //  Input handlers
    // ------------------------------------------------------------------

    final boolean handlePauseInput(int type, int screenX, int screenY) {
        // Touch events select from scratch: selectedItem is cleared and then set to the row whose
        // box contains the point, so a press or drag outside every row leaves nothing selected.
        if (type != 4) {
            game.selectedItem = 0;
            for (int i = 0; i < 4; i++) {
                // Each row's box is half the button size plus hitTest's 4-pixel margin around the
                // row center.
                if (hitTest(toScreenX(0f), toScreenY(0.33f - i * 0.29f),
                        game.buttonDefault.getWidth() / 2,
                        game.buttonDefault.getHeight() / 2,
                        screenX, screenY, 4f)) {
                    // If a point falls in two boxes through the margin, the lower row wins because
                    // the loop keeps the last match.
                    game.selectedItem = i + 1;
                }
            }
        }
        // Key codes 1, 2, 5, 6 and 8 are the MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE; 50,
        // 52, 53, 54 and 56 are the number keys 2, 4, 5, 6 and 8. Down moves the highlight one row
        // with 4 wrapping to 1, up the reverse.
        if (type == 4) {
            if (screenX == 6 || screenX == 56) {
                if (game.selectedItem < 4)
                    game.selectedItem++;
                else
                    game.selectedItem = 1;
            }
            if (screenX == 1 || screenX == 50) {
                if (game.selectedItem > 1)
                    game.selectedItem--;
                else
                    game.selectedItem = 4;
            }
        }
        // Confirms on touch release or on the select key (FIRE or 5). Each row's action also
        // requires the event point to lie in that row's box, and selectedItem is cleared
        // afterwards whether or not an action ran.
        if (type == 2 || (type == 4 && (screenX == 8 || screenX == 53))) {
            switch (game.selectedItem) {
                case 1:
                    if (hitTest(toScreenX(0f), toScreenY(0.33f),
                            game.buttonDefault.getWidth() / 2,
                            game.buttonDefault.getHeight() / 2,
                            screenX, screenY, 4f))
                        GameFlow.state = 0x08; // STATE_GAMEPLAY
                    break;
                case 2:
                    if (hitTest(toScreenX(0f), toScreenY(0.33f - 0.29f),
                            game.buttonDefault.getWidth() / 2,
                            game.buttonDefault.getHeight() / 2,
                            screenX, screenY, 4f)) {
                        // The move count is zeroed before the board is reshuffled, then play
                        // resumes on the reshuffled board.
                        game.moveCount = 0;
                        game.shuffleBoard();
                        GameFlow.state = 0x08;
                    }
                    break;
                case 3:
                    if (hitTest(toScreenX(0f), toScreenY(0.33f - 2 * 0.29f),
                            game.buttonDefault.getWidth() / 2,
                            game.buttonDefault.getHeight() / 2,
                            screenX, screenY, 4f))
                        GameFlow.state = 0x0D; // STATE_PREVIEW
                    break;
                case 4:
                    if (hitTest(toScreenX(0f), toScreenY(0.33f - 3 * 0.29f),
                            game.buttonDefault.getWidth() / 2,
                            game.buttonDefault.getHeight() / 2,
                            screenX, screenY, 4f))
                        GameFlow.state = 0x06; // STATE_GAME_MENU
                    break;
            }
            game.selectedItem = 0;
        }
        return true;
    }

    /**
     * Title screen: a press inside the box around the skip image at (0, -0.88) arms selectedItem
     * 1, and a release inside that box while armed, or soft key -7, opens the main menu. A press
     * that misses clears the arm, so dragging onto the button and releasing does not count.
     */
    final boolean handleTitleInput(int type, int screenX, int screenY) {
        if (type == 0) {
            game.selectedItem = 0;
            if (hitTest(toScreenX(0f), toScreenY(-0.88f),
                    game.skip.getWidth() / 2,
                    game.skip.getHeight() / 2,
                    screenX, screenY, 4f))
                game.selectedItem = 1;
        }
        if ((type == 2 && game.selectedItem == 1
                && hitTest(toScreenX(0f), toScreenY(-0.88f),
                        game.skip.getWidth() / 2,
                        game.skip.getHeight() / 2,
                        screenX, screenY, 4f))
                || (type == 4 && -7 == screenY)) {
            GameFlow.state = 0x06; // STATE_GAME_MENU
            game.selectedItem = 0;
        }
        return true;
    }

    /**
     * Intro banner: touch events set selectedItem to 1 inside a box near the bottom-right corner
     * and to 2 anywhere else. The box is centered at (screenWidth - skipWidth / 2, screenHeight -
     * skipHeight) in pixels, and its half-extents are the full skip width and height, so it spans
     * twice the image size plus 4 pixels each way.
     */
    final boolean handleBannerInput(int type, int screenX, int screenY) {
        if (type != 4) {
            game.selectedItem = 0;
            if (hitTest(game.screenWidth - game.skip.getWidth() / 2,
                    game.screenHeight - game.skip.getHeight(),
                    game.skip.getWidth(),
                    game.skip.getHeight(),
                    screenX, screenY, 4f))
                game.selectedItem = 1;
            else
                game.selectedItem = 2;
        }
        // On a release or key release: a release in the box, selectedItem 1 or soft key -7 goes to
        // the title; selectedItem 2 or soft key -6 asks the platform to open a web page, so a
        // touch released anywhere outside the box opens it. Key events leave selectedItem as the
        // last reset set it, 0.
        if (type == 2 || type == 4) {
            if (hitTest(game.screenWidth - game.skip.getWidth() / 2,
                    game.screenHeight - game.skip.getHeight(),
                    game.skip.getWidth(),
                    game.skip.getHeight(),
                    screenX, screenY, 4f)) {
                if (type == 2) GameFlow.state = 0x01; // STATE_TITLE
            }
            if (game.selectedItem == 1 || (-7 == screenY && type == 4))
                GameFlow.state = 0x01; // STATE_TITLE
            if (game.selectedItem == 2 || (-6 == screenY && type == 4)) {
                // platformRequest hands the URL to the device; any exception it throws is dropped
                // and the state is left as set above.
                try {
                    game.midlet.platformRequest("http://store.ovi.com/publisher/Example%20Studio/");
                } catch (Exception e) {}
            }
            game.selectedItem = 0;
        }
        return true;
    }

    /**
     * Arm-and-release back button: a press inside the box arms selectedItem 1, and a release
     * inside it while armed, or soft key -7, leaves the preview. The box is half of
     * buttonDefault's width by half of smallButton's height, plus the 4-pixel margin.
     */
    final boolean handlePreviewInput(int type, int screenX, int screenY) {
        // The touch area is centered at 0.85, where drawPreview places its small button.
        if (type == 0
                && hitTest(toScreenX(0.85f), toScreenY(-0.9f),
                        game.buttonDefault.getWidth() / 2,
                        game.smallButton.getHeight() / 2,
                        screenX, screenY, 4f))
            game.selectedItem = 1;

        if ((type == 2 && hitTest(toScreenX(0.85f), toScreenY(-0.9f),
                        game.buttonDefault.getWidth() / 2,
                        game.smallButton.getHeight() / 2,
                        screenX, screenY, 4f) && game.selectedItem == 1)
                || (type == 4 && -7 == screenY)) {
            // The preview returns to the pause menu rather than the game menu.
            GameFlow.state = 0x04; // STATE_PAUSE_MENU
            game.selectedItem = 0;
        }
        return true;
    }

    /**
     * Size selection: touches highlight a row (1 to 3) or the back button (5). Unlike the pause
     * menu, a touch that misses everything keeps the previous selection.
     */
    final boolean handleSelectInput(int type, int screenX, int screenY) {
        if (type != 4) {
            for (int i = 0; i < 3; i++) {
                if (hitTest(toScreenX(0f), toScreenY(0.33f - i * 0.29f),
                        game.buttonDefault.getWidth() / 2,
                        game.buttonDefault.getHeight() / 2,
                        screenX, screenY, 4f))
                    game.selectedItem = i + 1;
            }
            // 5 marks the back button, kept apart from the row numbers so the confirm switch can
            // send it back without a row hit test.
            if (hitTest(toScreenX(0.6f), toScreenY(-0.9f),
                    game.smallButton.getWidth() / 2,
                    game.smallButton.getHeight() / 2,
                    screenX, screenY, 4f))
                game.selectedItem = 5;
        }
        // Up and down keys cycle 1 to 3 with wrap-around; soft key -7 jumps straight to the main
        // menu with its first row highlighted.
        if (type == 4) {
            if (screenX == 6 || screenX == 56) {
                if (game.selectedItem < 3)
                    game.selectedItem++;
                else
                    game.selectedItem = 1;
            }
            if (screenX == 1 || screenX == 50) {
                if (game.selectedItem > 1)
                    game.selectedItem--;
                else
                    game.selectedItem = 3;
            }
            if (screenY == -7) {
                GameFlow.state = 0x06; // STATE_GAME_MENU
                game.selectedItem = 1;
            }
        }
        // On release or select key, rows 1 to 3 open the wall picker only if the point is still on
        // that row, recording grid size 3, 4 or 5, which saveBest later maps to score slots 0, 1
        // and 2. Selection 5 goes back without rechecking the point.
        if (type == 2
                || (type == 4 && (screenX == 8 || screenX == 53))) {
            switch (game.selectedItem) {
                case 1:
                    if (hitTest(toScreenX(0f), toScreenY(0.33f),
                            game.buttonDefault.getWidth() / 2,
                            game.buttonDefault.getHeight() / 2,
                            screenX, screenY, 4f)) {
                        // loadWalls fills the thumbnails the wall picker draws; gridSize set here
                        // is read by the board drawing, tile input and saveBest.
                        game.loadWalls();
                        GameFlow.state = 0x0C; // STATE_WALL_SELECT
                        game.gridSize = 3;
                    }
                    break;
                case 2:
                    if (hitTest(toScreenX(0f), toScreenY(0.33f - 0.29f),
                            game.buttonDefault.getWidth() / 2,
                            game.buttonDefault.getHeight() / 2,
                            screenX, screenY, 4f)) {
                        game.loadWalls();
                        GameFlow.state = 0x0C; // STATE_WALL_SELECT
                        game.gridSize = 4;
                    }
                    break;
                case 3:
                    if (hitTest(toScreenX(0f), toScreenY(0.33f - 2 * 0.29f),
                            game.buttonDefault.getWidth() / 2,
                            game.buttonDefault.getHeight() / 2,
                            screenX, screenY, 4f)) {
                        game.loadWalls();
                        GameFlow.state = 0x0C; // STATE_WALL_SELECT
                        game.gridSize = 5;
                    }
                    break;
                case 5:
                    GameFlow.state = 0x06; // STATE_GAME_MENU
                    break;
            }
            game.selectedItem = 0;
        }
        return true;
    }

    /**
     * selectedItem here is a wall index from 0 to 8 in a 3 by 3 grid, row = index / 3 and column =
     * index % 3. Keys move inside the grid without wrapping: from 4, the center, up gives 1, left
     * 3, right 5 and down 7, while from 0 up and left change nothing.
     */
    final boolean handleWallInput(int type, int screenX, int screenY) {
        if (type == 4) {
            switch (screenX) {
                case 1:
                case 50:
                    if (game.selectedItem / 3 > 0)
                        game.selectedItem -= 3;
                    break;
                case 53:
                case 8:
                    // select key: load the highlighted wall and start a game
                    if (game.selectedItem >= 0 && game.selectedItem < 9) {
                        int wallNum = game.selectedItem;
                        game.loadTiles("wall" + wallNum + ".jpg");
                        game.moveCount = 0;
                        game.shuffleBoard();
                        GameFlow.state = 0x08; // STATE_GAMEPLAY
                    }
                    break;
                case 2:
                case 52:
                    if (game.selectedItem % 3 > 0)
                        game.selectedItem--;
                    break;
                case 54:
                case 5:
                    if (game.selectedItem % 3 < 2)
                        game.selectedItem++;
                    break;
                case 56:
                case 6:
                    if (game.selectedItem / 3 < 2)
                        game.selectedItem += 3;
                    break;
            }
        }
        // Touch release: the back icon's box, sized from the back image and centered at (0.8,
        // -0.9), returns to size selection. Otherwise the grid is searched with the same centers
        // drawState uses, and the loops stop once wallNum is set, so at most one wall is loaded,
        // reset and shuffled.
        switch (type) {
            case 2:
                if (hitTest(toScreenX(0.8f), toScreenY(-0.9f),
                        game.back.getWidth() / 2,
                        game.back.getHeight() / 2,
                        screenX, screenY, 4f)) {
                    GameFlow.state = 0x0A; // STATE_SELECT_SIZE
                    game.selectedItem = 0;
                } else {
                    int wallNum = -1;
                    int idx = 0;
                    for (int y = 0; y < 3 && wallNum == -1; y++) {
                        for (int x = 0; x < 3 && wallNum == -1; x++) {
                            if (hitTest(
                                    toScreenX(-1f + game.wallImages[0].getWidth() / game.screenWidth
                                                    + (game.wallImages[0].getWidth() / (0.5f * game.screenWidth) + 0.02f) * x),
                                    toScreenY(1f - game.wallImages[0].getHeight() / game.screenHeight
                                                    - (game.wallImages[0].getHeight() / (0.5f * game.screenHeight) + 0.015f) * y),
                                    game.wallImages[0].getWidth() / 2,
                                    game.wallImages[0].getHeight() / 2,
                                    screenX, screenY, 4f)) {
                                wallNum = idx;
                                game.loadTiles("wall" + wallNum + ".jpg");
                                game.moveCount = 0;
                                game.shuffleBoard();
                                GameFlow.state = 0x08; // STATE_GAMEPLAY
                            }
                            idx++;
                        }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Shared by counter, best scores, help and about: a press inside the small button's box at
     * (0.6, -0.9) arms selectedItem 1, and a release there while armed, or soft key -7, returns to
     * the main menu.
     */
    final boolean handleBackInput(int type, int screenX, int screenY) {
        if (type == 0
                && hitTest(toScreenX(0.6f), toScreenY(-0.9f),
                        game.smallButton.getWidth() / 2,
                        game.smallButton.getHeight() / 2,
                        screenX, screenY, 4f))
            game.selectedItem = 1;

        if ((type == 2 && game.selectedItem == 1
                && hitTest(toScreenX(0.6f), toScreenY(-0.9f),
                        game.smallButton.getWidth() / 2,
                        game.smallButton.getHeight() / 2,
                        screenX, screenY, 4f))
                || (type == 4 && -7 == screenY)) {
            GameFlow.state = 0x06; // STATE_GAME_MENU
            game.selectedItem = 0;
        }
        return false;
    }

    final boolean handleTileInput(int type, int screenX, int screenY) {
        // Key moves slide a tile into the gap; the gap's cell is found by a linear scan for
        // emptyTile over the gridSize * gridSize cells.
        if (type == 4) {
            // board-move handling (key events during gameplay)
            int emptyIdx = 0;
            while (emptyIdx < game.gridSize * game.gridSize
                    && game.board[emptyIdx] != game.emptyTile) {
                emptyIdx++;
            }
            // Each direction names the way the tile moves, so the gap moves the opposite way. On a
            // 4x4 board with the gap at 5: UP pulls tile 9 in because the gap is not in the last
            // row, LEFT pulls 6 since (5 + 1) % 4 is not 0, RIGHT pulls 4 since 5 % 4 is not 0,
            // and DOWN pulls 1 since 5 >= 4.
            switch (screenX) {
                case 1:
                case 50: // UP
                    if (emptyIdx < game.gridSize * game.gridSize - game.gridSize) {
                        game.board[emptyIdx] = game.board[emptyIdx + game.gridSize];
                        game.board[emptyIdx + game.gridSize] = game.emptyTile;
                    }
                    break;
                case 2:
                case 52: // LEFT
                    if ((emptyIdx + 1) % game.gridSize != 0) {
                        game.board[emptyIdx] = game.board[emptyIdx + 1];
                        game.board[emptyIdx + 1] = game.emptyTile;
                    }
                    break;
                case 5:
                case 54: // RIGHT
                    if (emptyIdx % game.gridSize != 0) {
                        game.board[emptyIdx] = game.board[emptyIdx - 1];
                        game.board[emptyIdx - 1] = game.emptyTile;
                    }
                    break;
                case 6:
                case 56: // DOWN
                    if (emptyIdx >= game.gridSize) {
                        game.board[emptyIdx] = game.board[emptyIdx - game.gridSize];
                        game.board[emptyIdx - game.gridSize] = game.emptyTile;
                    }
                    break;
            }
            // Key events return here so the touch branch below never sees them.
            return true;
        }
        switch (type) {
            case 2:
                // touch-up — handle tile selection, pause, etc.
                if (hitTest(toScreenX(0.9f), toScreenY(-0.9f),
                        game.back.getWidth() / 2,
                        game.back.getHeight() / 2,
                        screenX, screenY, 4f)) {
                    // The pause button leads to the pause menu, whose first row resumes this board.
                    GameFlow.state = 0x04; // STATE_PAUSE_MENU
                } else {
                    // tileNum becomes the first cell whose box contains the point, found with the
                    // same centers the board drawing uses and sized from tileImages[0].
                    int tileNum = -1;
                    int idx = 0;
                    for (int y = 0; y < game.gridSize && tileNum == -1; y++) {
                        for (int x = 0; x < game.gridSize && tileNum == -1; x++) {
                            if (hitTest(
                                    toScreenX(-1f + game.tileImages[0].getWidth() / game.screenWidth
                                                    + (game.tileImages[0].getWidth() / (0.5f * game.screenWidth) + 0.02f) * x),
                                    toScreenY(1f - game.tileImages[0].getHeight() / game.screenHeight
                                                    - (game.tileImages[0].getHeight() / (0.5f * game.screenHeight) + 0.015f) * y),
                                    game.tileImages[0].getWidth() / 2,
                                    game.tileImages[0].getHeight() / 2,
                                    screenX, screenY, 4f)) {
                                tileNum = idx;
                            }
                            idx++;
                        }
                    }
                    // Taps on the gap or outside the board do nothing. For a tile, moveCount is
                    // incremented before the neighbour checks, so a tap on a tile with no empty
                    // neighbour still counts. The checks run left, right, up, down, and the first
                    // neighbour holding emptyTile takes the tile.
                    if (tileNum != -1 && game.board[tileNum] != game.emptyTile) {
                        game.moveCount++;
                        // tileNum % gridSize != 0 keeps a tile in the first column from reaching
                        // the last cell of the row above: on 3x3, tile 3 skips this check.
                        // Likewise the right check excludes the last column, so index 2 cannot
                        // reach cell 3.
                        if (tileNum > 0 && tileNum % game.gridSize != 0 && game.board[tileNum - 1] == game.emptyTile) {
                            game.board[tileNum - 1] = game.board[tileNum];
                            game.board[tileNum] = game.emptyTile;
                        } else if (tileNum <= game.gridSize * game.gridSize - 2
                                && tileNum % game.gridSize != game.gridSize - 1
                                && game.board[tileNum + 1] == game.emptyTile) {
                            game.board[tileNum + 1] = game.board[tileNum];
                            game.board[tileNum] = game.emptyTile;
                        } else if (tileNum >= game.gridSize
                                && game.board[tileNum - game.gridSize] == game.emptyTile) {
                            // Up uses cell tileNum - gridSize: on a 3x3 board, a tap on 4 with the
                            // gap at 1 moves that tile to 1.
                            game.board[tileNum - game.gridSize] = game.board[tileNum];
                            game.board[tileNum] = game.emptyTile;
                        } else if (tileNum <= game.gridSize * game.gridSize - game.gridSize - 1
                                && game.board[tileNum + game.gridSize] == game.emptyTile) {
                            // Down needs tileNum <= gridSize * gridSize - gridSize - 1, that is
                            // any row above the last; on 3x3 that is indices 0 to 5.
                            game.board[tileNum + game.gridSize] = game.board[tileNum];
                            game.board[tileNum] = game.emptyTile;
                        }
                    }
                }
                break;
        }
        return false;
    }

    // ------------------------------------------------------------------
    //  Drawing utilities
    // ------------------------------------------------------------------

    private void drawCounter(Graphics g) {
        // w is half the move count's digit width, computed as in drawBestScores, and shifts the
        // number left so it sits inside the counter box.
        int w = String.valueOf(game.moveCount).length()
                * game.fontStrip.getWidth() / 10 / 2;
        // When tileSource is set it fills the background behind the counter.
        if (game.tileSource != null)
            g.drawImage(game.tileSource, toScreenX(0f), toScreenY(0f), 3);
        g.drawImage(game.counterBox, toScreenX(0f), toScreenY(-0.3f), 3);
        drawNumber(g, game.moveCount, toScreenX(-0.35f) - w / 2,
                toScreenY(-0.235f));
        // The bottom-right button shows the menu icon and label; handleBackInput sends it to the
        // main menu.
        g.drawImage(game.smallButton, toScreenX(0.6f),
                 toScreenY(-0.9f), 3);
        g.drawImage(game.menuIcon, toScreenX(0.4f),
                 toScreenY(-0.9f), 3);
        g.drawImage(game.menu, toScreenX(0.7f),
                 toScreenY(-0.9f), 3);
    }

    /**
     * Called from the board drawing once a solve is seen. It switches to the counter screen first,
     * then stores the move count in the slot for gridSize (3, 4, 5 to 0, 1, 2) when that slot is
     * 0, meaning empty, or holds a larger count. With 40 stored, a solve in 35 is kept in memory
     * and in saveStore, while 45 or a tie at 40 leaves it; other grid sizes store nothing.
     */
    private void saveBest() {
        GameFlow.state = 0x02; // STATE_COUNTER
        if (game.gridSize == 3 && (game.highScores[0] > game.moveCount || game.highScores[0] == 0)) {
            game.highScores[0] = game.moveCount;
            game.saveStore.saveScore(game.moveCount, 0);
        }
        if (game.gridSize == 4 && (game.highScores[1] > game.moveCount || game.highScores[1] == 0)) {
            game.highScores[1] = game.moveCount;
            game.saveStore.saveScore(game.moveCount, 1);
        }
        if (game.gridSize == 5 && (game.highScores[2] > game.moveCount || game.highScores[2] == 0)) {
            game.highScores[2] = game.moveCount;
            game.saveStore.saveScore(game.moveCount, 2);
        }
    }

    /**
     * Draws value one digit at a time from fontStrip, ten equal glyphs for 0 to 9 in order: with a
     * 100-pixel strip, digit 7 is the region from x 70, 10 pixels wide, and digit i is centered
     * (anchor 3) at x + 10 * i.
     */
    private void drawNumber(Graphics g, int value, int x, int y) {
        String numStr = String.valueOf(value);
        for (int i = 0; i < numStr.length(); i++) {
            char c = numStr.charAt(i);
            g.drawRegion(game.fontStrip,
                    (c - '0') * game.fontStrip.getWidth() / 10, 0,
                    game.fontStrip.getWidth() / 10,
                    game.fontStrip.getHeight(),
                    0,
                    x + i * game.fontStrip.getWidth() / 10, y, 3);
        }
    }

    /**
     * Simple hit-test rectangle check for button interaction.
     * Uses a fixed margin of 4 pixels.
     */
    static boolean hitTest(float cx, float cy, float hw, float hh,
            float x, float y, float tolerance) {
        // Point (x, y) hits when it lies within hw + 4 horizontally and hh + 4 vertically of (cx,
        // cy), edges included. With a 180-pixel button centered at x 120, hw is 90 and x from 26
        // to 214 counts.
        return Math.abs(x - cx) <= hw + 4f
                && Math.abs(y - cy) <= hh + 4f;
    }

    /**
     * Maps normalized x in -1..1 to pixels, -1 at the left edge and 1 at the right; on a 240-pixel
     * screen, 0.6 gives 1.6 * 240 / 2 = 192. The int cast drops the fraction.
     */
    final int toScreenX(float cx) {
        return (int) ((cx + 1f) * game.screenWidth / 2f);
    }

    /**
     * y is flipped: 1 is the top edge and -1 the bottom; on a 320-pixel screen, -0.9 gives 1.9 *
     * 160 = 304. Handlers map through these same functions so their boxes land on the drawn
     * images.
     */
    final int toScreenY(float cy) {
        return (int) ((1f - cy) * game.screenHeight / 2f);
    }
}
