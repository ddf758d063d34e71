/*
 * Runs a full-screen MIDP canvas for a sliding-tile puzzle. It loads every image resource up front
 * and keeps the board and the menu selection. Pointer and key events go either to its own
 * game-menu handler or to a SceneRenderer, chosen by the shared static GameFlow.state. A thread
 * running run() asks for a repaint every 50 ms, and paint clears the screen and lets the
 * SceneRenderer draw the current state. gridSize must be set before shuffleBoard or loadTiles,
 * because both size their work by it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PuzzleCanvas extends Canvas implements Runnable {
	MIDlet midlet;

	/**
	 * Draws every state and handles input for all states except the game menu (state 6); it stays
	 * null if its constructor throws, which paint checks for.
	 */
	private SceneRenderer gameView = null;

	private Random random = new Random();

	float screenWidth;
	float screenHeight;

	Image fontStrip;

	/**
	 * Entry i holds the tile cut from row i / gridSize, column i % gridSize; the 25 slots made in
	 * loadImages fit grids up to 5x5.
	 */
	Image[] tileImages;
	/**
	 * Nine wall thumbnails, filled lazily by loadWalls and kept across calls.
	 */
	Image[] wallImages;

	Image icon3x3;
	Image icon4x4;
	Image icon5x5;
	Image aboutIcon;
	Image back;
	Image backIcon;
	Image buttonDefault;
	Image about;
	Image buttonSelected;
	Image continueButton;
	Image easy;
	Image exitIcon;
	Image exit;
	Image hard;
	Image help;
	Image helpIcon;
	Image medium;
	Image menu;
	Image menuIcon;
	Image playIcon;
	Image preview;
	Image previewIcon;
	Image puzzle;
	Image puzzleIcon;
	Image reset;
	Image resetIcon;
	Image score;
	Image scoreBox;
	Image scoreIcon;
	Image skip;
	Image splash;
	Image uiBackground;
	Image banner;
	Image hand;
	Image tileSource;
	Image pause;
	Image smallButton;
	Image counterBox;
	Image aboutText;
	Image helpText;

	/**
	 * Tile numbers by board position; only the first gridSize * gridSize slots are shuffled, and
	 * the value gridSize * gridSize - 1 marks the empty tile.
	 */
	int[] board = new int[25];
	int gridSize = 2;
	/**
	 * 0 means nothing selected, 1 to 4 are the four stacked menu buttons and 5 is the small
	 * button, as set by handleGameMenuInput.
	 */
	int selectedItem = 0;
	/**
	 * shuffleBoard recomputes this as gridSize * gridSize - 1, the last cell of a solved board.
	 */
	int emptyTile = gridSize * gridSize;

	int[] highScores = new int[3];
	int moveCount;

	SaveStore saveStore;

	public PuzzleCanvas(MIDlet midlet) {
		this.midlet = midlet;
		// Full-screen mode is set first so getWidth and getHeight below report the whole display.
		setFullScreenMode(true);

		screenWidth = getWidth();
		screenHeight = getHeight();

		try {
			gameView = new SceneRenderer(this);

			loadImages();
		} catch (Exception e) {
		}
	}

	/**
	 * Loads all resources, then prepares the save store, shuffles a first board and copies the
	 * stored high scores before entering state 0. An exception at any step skips the rest without
	 * notice, while a missing image only leaves its field null through loadImage.
	 */
	private void loadImages() {
		try {
			fontStrip = loadImage("fontstrip.png");

			tileImages = new Image[25];
			wallImages = new Image[9];

			hand = loadImage("mano.png");
			pause = loadImage("pause.png");
			splash = loadImage("splash.jpg");
			banner = loadImage("zuluxadd.jpg");
			skip = loadImage("skip.png");
			uiBackground = loadImage("uibg.jpg");
			buttonDefault = loadImage("buttonde.png");
			buttonSelected = loadImage("buttonse.png");
			puzzle = loadImage("puzzle.png");
			puzzleIcon = loadImage("puzzleicon.png");
			help = loadImage("help.png");
			helpIcon = loadImage("helpicon.png");
			about = loadImage("buttons_25.png");
			aboutIcon = loadImage("abouticon.png");
			score = loadImage("score.png");
			scoreIcon = loadImage("scoreicon.png");
			exit = loadImage("exit.png");
			exitIcon = loadImage("exiticon.png");
			icon3x3 = loadImage("3x3icon.png");
			icon4x4 = loadImage("4x4icon.png");
			icon5x5 = loadImage("5x5icon.png");
			easy = loadImage("easy.png");
			medium = loadImage("medium.png");
			hard = loadImage("hard.png");
			back = loadImage("back.png");
			backIcon = loadImage("backicon.png");
			scoreBox = loadImage("scorebox.png");
			continueButton = loadImage("continue.png");
			playIcon = loadImage("palyicon.png");
			reset = loadImage("reset.png");
			resetIcon = loadImage("reseticon.png");
			preview = loadImage("preview.png");
			previewIcon = loadImage("previewicon.png");
			menu = loadImage("menu.png");
			menuIcon = loadImage("menuicon.png");
			smallButton = loadImage("smallbutton.png");
			counterBox = loadImage("moves.png");
			aboutText = loadImage("abouttext.png");
			helpText = loadImage("helptext.png");

			saveStore = new SaveStore();

			// A store with no records gets one record and three zero scores, so the getScore reads
			// below have data.
			if (saveStore.getCount() == 0) {
				saveStore.add("1");
				saveStore.saveScores(new int[3]);
			}

			shuffleBoard();

			for (int i = 0; i < highScores.length; i++) {
				highScores[i] = saveStore.getScore(i);
			}

			// State 0 is entered only after loading has finished; paint clears to white in this
			// state.
			GameFlow.state = 0;

		} catch (Exception e) {
		}
	}

	/**
	 * Starts from the solved order and makes 100 random attempts to slide the empty tile into a
	 * neighbour, so the result can always be slid back to solved. Attempts that would leave the
	 * grid are dropped, so fewer than 100 moves happen. For example, with gridSize 3 the empty
	 * value 8 starts at index 8; direction 0 swaps it with index 5, while direction 1 does nothing
	 * because (8 + 1) % 3 is 0.
	 */
	final void shuffleBoard() {
		emptyTile = gridSize * gridSize - 1;

		// Set tiles in order
		for (int i = 0; i < board.length; i++) {
			board[i] = i;
		}

		// Shuffle by moving the empty tile randomly
		for (int i = 0; i < 100; i++) {
			// Get the position of the empty tile
			int tile;
			int r;
			// Swaps stay inside the first gridSize * gridSize cells, so this search always finds
			// the empty value.
			for (r = 0; r < gridSize * gridSize; r++) {
				if (board[r] == emptyTile) {
					break;
				}
			}
			int direction = random.nextInt(4);
			switch (direction) {
			case 0: // Move tile up
				if (r >= gridSize) { // if not top row
					tile = board[r]; // Empty tile
					board[r] = board[r - gridSize]; // Move up
					board[r - gridSize] = tile;
				}
				break;
			case 1: // Move tile right
				if (((r + 1) % gridSize) != 0) { // if not right column
					tile = board[r]; // Empty tile
					board[r] = board[r + 1]; // Move right
					board[r + 1] = tile;
				}
				break;
			case 2: // Move tile left
				if (r % gridSize != 0) { // if not left column
					tile = board[r]; // Empty tile
					board[r] = board[r - 1]; // Move left
					board[r - 1] = tile;
				}
				break;
			case 3: // Move tile down
				if (r < gridSize * gridSize - gridSize) { // if not bottom row
					tile = board[r]; // Empty tile
					board[r] = board[r + gridSize]; // Move down
					board[r + gridSize] = tile;
				}
				break;
			}
		}
	}

	/**
	 * Cuts the picture row by row into gridSize by gridSize tiles, so tileImages[i] matches board
	 * value i. Each tile is 2 pixels narrower and shorter than its cell, which leaves a gap
	 * between tiles. For example, a 300 x 300 picture on a 3 x 3 grid gives 98 x 98 tiles starting
	 * at multiples of 100; transform 0 copies the region unrotated.
	 */
	final void loadTiles(String fileName) {
		Image image = loadImage(fileName);
		tileSource = image;

		// Integer division drops any leftover pixels at the right and bottom edges.
		int tileWidth = image.getWidth() / gridSize;
		int tileHeight = image.getHeight() / gridSize;

		// Extract image tiles
		int i = 0;
		for (int y = 0; y < gridSize; y++) {
			for (int x = 0; x < gridSize; x++) {
				tileImages[i] = Image.createImage(image, tileWidth * x, tileHeight * y, tileWidth
						- 2, tileHeight - 2, 0);
				i++;
			}
		}
	}

	/**
	 * Only empty slots are loaded, so repeated calls reuse earlier thumbnails. Each wall is shrunk
	 * per axis to a third of its size less 2 pixels: a 300-pixel-wide image gives (100 - 2) / 300,
	 * about 0.327, so about 98 pixels.
	 */
	final void loadWalls() {
		for (int i = 0; i < wallImages.length; i++) { // Load and shrink missing walls
			if (wallImages[i] == null) {
				Image image = loadImage("wall" + i + ".jpg");
				wallImages[i] = scaleImage(image, (image.getWidth() / 3 - 2.0f)
						/ image.getWidth(),
						(image.getHeight() / 3 - 2.0f) / image.getHeight());
			}
		}
	}

	/**
	 * Action codes 0, 1 and 2 mean press, drag and release here and in handleInput.
	 */
	public final void pointerPressed(int x, int y) {
		// Set proper state
		if (GameFlow.state == 6) {
			handleGameMenuInput(0, x, y);
		} else {
			gameView.handleInput(0, x, y);
		}
	}

	protected final void pointerDragged(int x, int y) {
		// Set proper state
		if (GameFlow.state == 6) {
			handleGameMenuInput(1, x, y);
		} else {
			gameView.handleInput(1, x, y);
		}
	}

	public final void pointerReleased(int x, int y) {
		// Set proper state
		if (GameFlow.state == 6) {
			handleGameMenuInput(2, x, y);
		} else {
			gameView.handleInput(2, x, y);
		}
	}

	/**
	 * Key presses are ignored; all key handling happens on release.
	 */
	protected final void keyPressed(int keyCode) {
	}

	protected final void keyReleased(int keyCode) {
		// Handlers receive action code 4, the game action as x and the raw key code as y.
		int keyAction = getGameAction(keyCode);

		// Set proper state
		switch (GameFlow.state) {
		case 1:
			gameView.handleTitleInput(4, keyAction, keyCode);
			break;
		case 2:
		case 3:
		case 5:
		case 11:
			gameView.handleBackInput(4, keyAction, keyCode);
			break;
		case 4:
			gameView.handlePauseInput(4, keyAction, keyCode);
			break;
		case 10:
			gameView.handleSelectInput(4, keyAction, keyCode);
			break;
		case 6:
			handleGameMenuInput(4, keyAction, keyCode);
			break;
		case 8:
			gameView.handleTileInput(4, keyAction, keyCode);
			break;
		// State 9 ignores keys, as do states with no case here, such as 0.
		case 9:
			break;
		case 12:
			gameView.handleWallInput(4, keyAction, keyCode);
			break;
		case 7:
			gameView.handleBannerInput(4, keyAction, keyCode);
			break;
		case 13:
			gameView.handlePreviewInput(4, keyAction, keyCode);
			break;
		}
	}

	/**
	 * Draws nothing over the cleared screen if the renderer failed to build.
	 */
	public final void paint(Graphics g) {
		if (GameFlow.state == 0) {
			g.setColor(255, 255, 255); // Set color to white
		} else {
			g.setColor(0, 0, 0); // Set color to black
		}
		g.fillRect(0, 0, getWidth(), getHeight());

		if (gameView != null) {
			gameView.drawState(g);
		}
	}

	/**
	 * Loops forever, so frames come at most about 20 times a second; an interrupt only cuts one
	 * sleep short.
	 */
	public final void run() {
		while (true) { // Thread to keep on painting
			try {
				Thread.sleep(50);
				repaint();
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * The leading slash resolves the name from the root of the application's resources; any
	 * failure returns null instead of throwing.
	 */
	private static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Resamples by nearest neighbour to (int)(scaleX * w) by (int)(scaleY * h) pixels, using
	 * integer error counters instead of per-pixel multiplication. A target width or height of 0
	 * makes the divisions below throw ArithmeticException.
	 */
	private static Image scaleImage(Image image, double scaleX, double scaleY) {
		System.out
				.println(scaleX + " ~~~~~~~~~~~~~~~ " + scaleY);
		int w = image.getWidth();
		int h = image.getHeight();

		int nw = (int) (scaleX * w);
		int nh = (int) (scaleY * h);

		int[] rgb = new int[w * h];

		// Pixels are read as ARGB with scan length w, so pixel (x, y) sits at y * w + x.
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		int[] nrgb = new int[nw * nh];

		// The row loop already moves srcIndex forward by exactly w (colStep * nw plus colRemainder
		// carries), so rowSkip skips the remaining whole source rows and rowRemainder carries the
		// fractional row. For example, h = 300 and nh = 98 gives rowSkip = 2w and rowRemainder = 6.
		int rowSkip = (h / nh) * w - w;
		int rowRemainder = h % nh;
		int srcIndex = 0;
		int rowError = 0;

		// Nearest-neighbour column stepping: colStep source pixels per output pixel, plus one extra
		// every time the colRemainder carries pass nw. For example, w = 300 and nw = 98 gives
		// colStep = 3 and colRemainder = 6, so one row covers 294 + 6 = 300 pixels.
		int colStep = w / nw;
		int colRemainder = w % nw;
		int dstIndex = 0;
		int rowsLeft = nh;

		while (rowsLeft > 0) {
			int colsLeft = nw;
			// Restarting colError on each row makes every row advance by exactly w; rowError
			// carries the fractional rows instead.
			int colError = 0;
			while (colsLeft > 0) {
				nrgb[dstIndex++] = rgb[srcIndex];
				srcIndex += colStep;
				if ((colError += colRemainder) >= nw) {
					colError -= nw;
					srcIndex++;
				}
				colsLeft--;
			}
			srcIndex += rowSkip;
			if ((rowError += rowRemainder) >= nh) {
				rowError -= nh;
				srcIndex += w;
			}
			rowsLeft--;
		}
		// With processAlpha true, the transparency read by getRGB is kept.
		return Image.createRGBImage(nrgb, nw, nh, true);
	}

	// action: 0 press, 1 drag, 2 release, 4 key release (x = game action, y = key code)
	private boolean handleGameMenuInput(int action, int x, int y) {
		// A press clears the selection; a press or drag over one of the four stacked buttons (y
		// 0.33, 0.04, -0.25, -0.54) selects 1 to 4, and one over the small button at (0.6, -0.9)
		// selects 5.
		if (action != 4) {
			if (action == 0) {
				selectedItem = 0;
			}
			for (int i = 0; i < 4; i++) {
				if (SceneRenderer.hitTest(gameView.toScreenX(0.00f), gameView
						.toScreenY(0.33f - i * 0.29f),
						buttonDefault.getWidth() / 2,
						buttonDefault.getHeight() / 2, x, y, 4f)) {
					selectedItem = i + 1;
				}

			}
			if (SceneRenderer.hitTest(gameView.toScreenX(0.600f), gameView
					.toScreenY(-0.9f),
					smallButton.getWidth() / 2, smallButton.getHeight() / 2, x,
					y, 4f)) {
				selectedItem = 5;
			}
		}
		// Game action 6 (Canvas.DOWN) or 56 steps down, wrapping 4 to 1; 1 (Canvas.UP) or 50 steps
		// up, wrapping 1 to 4. From 0 or 5, down gives 1 and up gives 4, so item 5 is reached only
		// by pointer.
		if (action == 4) {
			if (x == 6 || x == 56) {
				if (selectedItem < 4) {
					selectedItem = selectedItem + 1;
				} else {
					selectedItem = 1;
				}
			}
			if (x == 1 || x == 50) {
				if (selectedItem > 1) {
					selectedItem = selectedItem - 1;
				} else {
					selectedItem = 4;
				}
			}

			if (y == -7) {
				gameView.frameCount = 0;
				GameFlow.state = 0;
				midlet.notifyDestroyed();
			}
		}
		// A release acts only if it still lies on the selected button, so dragging away first
		// cancels; the selection is cleared after the switch in every case.
		if (action == 2
				|| (action == 4 && (x == 8 || x == 53))) {
			// Buttons 1 to 4 lead to states 10, 5, 11 and 3.
			switch (selectedItem) {
			case 1:
				if (SceneRenderer.hitTest(gameView.toScreenX(0.00f), gameView
						.toScreenY(0.33f),
						buttonDefault.getWidth() / 2,
						buttonDefault.getHeight() / 2, x, y, 4f)) {
					GameFlow.state = 10;
				}
				if (action == 4) {
					selectedItem = 1;
				}
				break;
			case 2:
				if (SceneRenderer.hitTest(gameView.toScreenX(0.00f), gameView
						.toScreenY(0.33f - 0.29f),
						buttonDefault.getWidth() / 2,
						buttonDefault.getHeight() / 2, x, y, 4f)) {
					GameFlow.state = 5;
				}
				if (action == 4) {
					selectedItem = 1;
				}
				break;
			case 3:
				if (SceneRenderer.hitTest(gameView.toScreenX(0.00f), gameView
						.toScreenY(0.33f - 2 * 0.29f),
						buttonDefault.getWidth() / 2,
						buttonDefault.getHeight() / 2, x, y, 4f)) {
					GameFlow.state = 11;
				}
				if (action == 4) {
					selectedItem = 1;
				}
				break;
			case 4:
				if (SceneRenderer.hitTest(gameView.toScreenX(0.00f), gameView
						.toScreenY(0.33f - 3 * 0.29f),
						buttonDefault.getWidth() / 2,
						buttonDefault.getHeight() / 2, x, y, 4f)) {
					GameFlow.state = 3;
				}
				if (action == 4) {
					selectedItem = 1;
				}
				break;
			case 5:
				if (SceneRenderer.hitTest(gameView.toScreenX(0.00f), gameView
						.toScreenY(0.33f - 4 * 0.29f),
						buttonDefault.getWidth() / 2,
						buttonDefault.getHeight() / 2, x, y, 4f)) {
					// The frame counter and state are reset before the MIDlet reports itself
					// destroyed.
					gameView.frameCount = 0;
					GameFlow.state = 0;
					midlet.notifyDestroyed();
				}
				break;
			}
			selectedItem = 0;

		}
		return true;
	}
}
