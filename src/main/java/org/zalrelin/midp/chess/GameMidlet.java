package org.zalrelin.midp.chess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameMidlet extends Canvas {

	// chess board components...
	Board game;
	int phase;
	int level = 0;

	static final int phaseIdle = 0;
	static final int phaseSelected = 1;
	static final int phaseMenu = 2;
	static final int phaseThinking = 3;
	static final int phaseEnded = 4;
	static final int phaseAnnounce = 5;

	static final int searchDepth = 3;

	int[] legalMoves = null;

	// the game before its last moves were taken back, for redoMove
	Board redoLine = null;

	MoveSearch searchThread = null;

	MemoryMonitor controller;

	public static int sharedValue;

	static final int defaultKind = 1;

	static final String emptyText0 = "";

	static final int pieceCode1 = 1, pieceCode2 = 2, pieceCode3 = 3, pieceCode4 = 4, pieceCode5 = 5, pieceCode6 = 6, pieceCode7 = 7, pieceCode8 = 8, pieceCode9 = 9, pieceCode10 = 10, pieceCode11 = 11, pieceCode12 = 12;

	static final int[] emptyKinds = {110, 98, 86, 74, 62, 50, 38, 26};

	// the art can't be loaded: each piece is a blank placeholder
	Image blankPiece = Image.createImage(8, 9);

	Image pieceImage01 = blankPiece, pieceImage02 = blankPiece, pieceImage03 = blankPiece;
	Image pieceImage04 = blankPiece, pieceImage05 = blankPiece, pieceImage06 = blankPiece;
	Image pieceImage07 = blankPiece, pieceImage08 = blankPiece, pieceImage09 = blankPiece;
	Image pieceImage10 = blankPiece, pieceImage11 = blankPiece, pieceImage12 = blankPiece;
	Image pieceImage13 = blankPiece, pieceImage14 = blankPiece, pieceImage15 = blankPiece;
	Image pieceImage16 = blankPiece, pieceImage17 = blankPiece, pieceImage18 = blankPiece;
	Image pieceImage19 = blankPiece, pieceImage20 = blankPiece, pieceImage21 = blankPiece;
	Image pieceImage22 = blankPiece, pieceImage23 = blankPiece, pieceImage24 = blankPiece;

	private static final String emptyText1 = "";
	private static final String emptyText2 = "";
	private static final String emptyText3 = "";
	private static final String emptyText4 = "";
	private static final String emptyText5 = "";
	private static final String emptyText6 = "";

	private static final String emptyText7 = "";
	private static final String emptyText8 = "";
	private static final String emptyText9 = "";

	// graphical properties

	Display display = null;
	SpruceChessMidlet midlet = null;
	Image backBuffer = null;
	Font font = null;

	/** The current game status string. */
	public String statusText = emptyText0;

	// measurements for the chessboard and the canvas...

	int cellWidth, cellHeight;
	int canvasWidth, canvasHeight;

	static final int boardRows = 8;
	static final int boardCols = 8;

	// the cursor location...

	int cursorRow = 5, cursorCol = 5;

	// ...and the selected piece's location

	boolean pieceSelected = false;
	int selectedRow = 5, selectedCol = 55555;

	/** Create a new GameMidlet. */
	GameMidlet(SpruceChessMidlet midlet) {
		super();

		this.midlet = midlet;
		this.controller = midlet.monitor;

		display = Display.getDisplay(midlet);
		canvasWidth = getWidth();
		canvasHeight = getHeight();

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		cellWidth = (canvasWidth - 1) / boardRows;
		// need room at the bottom for the status line
		cellHeight = Math.max(boardRows,
				(canvasHeight - font.getHeight() - 1) / boardCols);

		// keep the squares square, using the smaller side

		if (cellHeight < cellWidth)
			cellHeight = cellWidth = cellHeight;
		else
			cellWidth = cellHeight;

		try {
			backBuffer = Image.createImage(canvasWidth, canvasHeight);
			pieceImage01 = Image.createImage(unscramble(emptyText1));
			pieceImage02 = Image.createImage(unscramble(emptyText2));
			pieceImage03 = Image.createImage(unscramble(emptyText3));
			pieceImage04 = Image.createImage(unscramble(emptyText4));
			pieceImage05 = Image.createImage(unscramble(emptyText5));
			pieceImage06 = Image.createImage(unscramble(emptyText6));
			pieceImage07 = Image.createImage(unscramble(emptyText0));
			pieceImage08 = Image.createImage(unscramble(emptyText0));
			pieceImage09 = Image.createImage(unscramble(emptyText0));
			pieceImage10 = Image.createImage(unscramble(emptyText0));
			pieceImage11 = Image.createImage(unscramble(emptyText0));
			pieceImage12 = Image.createImage(unscramble(emptyText0));
			pieceImage13 = Image
					.createImage(unscramble(emptyText7));
			pieceImage14 = Image
					.createImage(unscramble(emptyText8));
			pieceImage15 = Image.createImage(unscramble(emptyText0));
			pieceImage16 = Image.createImage(unscramble(emptyText0));
			pieceImage17 = Image.createImage(unscramble(emptyText0));
			pieceImage18 = Image.createImage(unscramble(emptyText0));
			pieceImage19 = Image.createImage(unscramble(emptyText0));
			pieceImage20 = Image.createImage(unscramble(emptyText0));
			pieceImage21 = Image.createImage(unscramble(emptyText0));
			pieceImage22 = Image.createImage(unscramble(emptyText0));
			pieceImage23 = Image
					.createImage(unscramble(emptyText7));
			pieceImage24 = Image
					.createImage(unscramble(emptyText9));
		} catch (Exception chokedScaredNasty) {
			System.out.println(unscramble(emptyText0) 
					+ chokedScaredNasty.getMessage());
		}

		game = new Board();
		newGame();

	}

	///////////////
	// Game state 

	/**
	 * Initialize a new game (with pieces in starting positions)
	 */
	void newGame() {

		stopSearch();

		game.reset();
		redoLine = null;
		this.phase = phaseIdle;

		this.statusText = unscramble(emptyText2) ;
		pieceSelected = false;

		drawBoard();
		System.gc();
		repaint();

	}

	/**
	 * Load the saved game from the RMS; a broken record store is deleted.
	 */
	void loadGame() {

		stopSearch();

		Board g = null;
		RecordStore r = null;
		DataInputStream i = null;

		try {

			r = RecordStore.openRecordStore(unscramble(emptyText0), 
					false);

			// nothing saved yet: keep the current game

			if (r.getNumRecords() != 0) {

				byte[] b = r.getRecord(1);
				i = new DataInputStream(new ByteArrayInputStream(b));

				if (i.readLong() != 3L)
					throw new Exception(unscramble(emptyText0));

				DebugLog.log(unscramble(emptyText3));
				g = new Board();

				g.readFrom(i);

				DebugLog.log(unscramble(emptyText4));
				int w = i.readInt();
				phase = w;

				DebugLog.log(unscramble(emptyText5));
				int l = i.readInt();
				level = l;
				DebugLog.log(unscramble(emptyText6)  + level);

				i.close();
				i = null;

				r.closeRecordStore();
				r = null;

				game = g;
				redoLine = null;
			}
			else
				r.closeRecordStore();

		}
		catch (Exception portExit) {

			DebugLog.log(portExit.toString());

			try {

				if (i != null)
					i.close();
				if (r != null)
					r.closeRecordStore();

				RecordStore.deleteRecordStore(unscramble(emptyText0));

				DebugLog.log(unscramble(emptyText2));

			} catch (Exception portSquat) {
			}
		}

		refreshState();
	}

	/**
	 * Save the state to the RMS
	 */
	void saveGame() {

		stopSearch();

		RecordStore r = null;
		DataOutputStream o = null;

		try {

			r = RecordStore.openRecordStore(unscramble(emptyText0), true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
			o = new DataOutputStream(bos); // for rms writeback

			o.writeLong(3);
			game.writeTo(o);

			o.writeInt(phase);
			o.writeInt(level);

			if (r.getNumRecords() == 0)
				r.addRecord(bos.toByteArray(), 0, bos.size());
			else
				r.setRecord(1, bos.toByteArray(), 0, bos.size());

		}
		catch (Exception e) {
		} finally {

			try
			{
				if (o != null)
					o.close();
				o = null;
				if (r != null)
					r.closeRecordStore();
				r = null;
			} catch (Exception probeJoke) {
			}
		}

		if (phase == phaseThinking)
			startSearch();

	}

	/**
	 * Set the state to match the current phase field: restart the search, keep
	 * the end-of-game message or go back to the idle phase.
	 */
	void refreshState() {
		if (phase == phaseThinking) {
			startSearch();
			return;
		}
		else if (phase == phaseAnnounce)
			statusText = unscramble(emptyText7);
		else {
			phase = phaseIdle;
			statusText = unscramble(emptyText2)  ;
			pieceSelected = false;
		}
		drawBoard();
		repaint();
	}

	/**
	 * Write the label text for the given square kind in the square at the
	 * given column and row (in the foreground color for that square).
	 */
	public void drawLabel(Graphics g, int sq, int fyle, int rank) {

		if (!isLightSquare(fyle, rank))
			g.setColor(0x00FFFFFF);

		else
			g.setColor(0x00000000);

		String t = emptyText0;
		switch (sq)
		{
		case pieceCode1:
			t = emptyText5;
			break;
		case pieceCode2:
			t = emptyText5;
			break;
		case pieceCode4:
			t = emptyText5;
			break;
		case pieceCode10:
			t = emptyText5;
			break;
		case pieceCode3:
			t = emptyText5;
			break;
		case pieceCode6:
			t = emptyText5;
			break;
		case pieceCode5:
			t = emptyText5;
			break;
		case pieceCode11:
			t = emptyText5;
			break;
		case pieceCode12:
			t = emptyText5;
			break;
		case pieceCode7:
			t = emptyText5;
			break;
		case pieceCode8:
			t = emptyText5;
			break;
		case pieceCode9:
			t = emptyText5;
			break;
		
		}

		g.drawString(t, fyle * cellWidth + 2, rank * cellHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Refresh the graphics image of the chess board.
	 */
	public void paint(Graphics gView) {
		gView.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Refresh the off-screen graphics buffer for the chess board and message
	 * line.
	 */
	private void drawBoard() {

		Graphics g = backBuffer.getGraphics();
		int rank, fyle;

		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		g.setColor(0x00000000);
		g.setFont(font);

		for (fyle = 0; fyle < boardCols; ++fyle) {

			for (rank = 0; rank < boardRows; ++rank) {

				// fill the dark squares

				if (!isLightSquare(fyle, rank)) {
					g.setColor(0x00000000);
					g.fillRect(
							fyle * cellWidth + 1,
							rank * cellHeight + 1, 
							cellWidth,
							cellHeight);
				}

				// overlay the pieces over the light or dark squares alike

				int code = pieceImageIndex(fyle, rank);

				if (code != 0) 
					drawPiece(g, code, fyle, rank);

				// outline the square under the cursor

				if (fyle == cursorCol
						&& rank == cursorRow)
					if (isLightSquare(fyle, rank)) {
						g.setColor(0x00000000);
						g.drawRect(
								fyle * cellWidth + 2, 
								rank * cellHeight + 2,
								cellWidth - 3, 
								cellHeight - 3);
					} else {
						g.setColor(0x00FFFFFF);
						g.drawRect(
								fyle * cellWidth + 2, 
								rank * cellHeight + 2,
								cellWidth - 3, 
								cellHeight - 3);
					}


				// highlight the selected piece
				if (pieceSelected) 
					if (fyle == selectedCol) 
						if (rank == selectedRow) {
							
							if (isLightSquare(fyle, rank)) {
								g.setColor(0x00000000);
								g.drawRect(
									fyle * cellWidth + 2,
									rank * cellHeight + 2,
									cellWidth - 3,
									cellHeight - 3);
							}
							else {
								g.setColor(0x00FFFFFF);
								g.drawRect(
									fyle * cellWidth + 2, 
									rank * cellHeight + 2,
									cellWidth - 3,
									cellHeight - 3);
							}
						}
			}
		}

		// board border

		g.setColor(0x00000000);
		g.drawRect(0, 0, boardCols * cellWidth, boardRows * cellHeight);

		// status line below the board

		g.drawString(statusText, 5, boardRows * cellHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draw the image for the given piece code in the square at the given
	 * column and row, picking the variant for a dark or light square.
	 */
	public void drawPiece(Graphics g, int code, int fyle, int rank) {

		boolean dk = !isLightSquare(fyle, rank); 

		// center the image within the square

		int dx = Math.max(2, (cellWidth - 8) / 2);
		int dy = Math.max(1, (cellHeight - 9) / 2);

		switch (code) {
		case 1:
			if (dk)
				g.drawImage(
						pieceImage21, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						pieceImage22, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 2:
			if (dk)
				g.drawImage(
						pieceImage17, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						pieceImage18, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 3:
			if (dk)
				g.drawImage(
						pieceImage05, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						pieceImage06, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 4:
			if (dk)
				g.drawImage(
						pieceImage09, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						pieceImage10, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 5:
			if (dk)
				g.drawImage(
						pieceImage13, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						pieceImage14, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 6:
			if (dk)
				g.drawImage(
						pieceImage03, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						pieceImage04, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 7:
			if (dk)
				g.drawImage(
						pieceImage23, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						pieceImage24, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 8:
			if (dk)
				g.drawImage(
						pieceImage19, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						pieceImage20, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 9:
			if (dk)
				g.drawImage(
						pieceImage07, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						pieceImage08, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 10:
			if (dk)
				g.drawImage(
						pieceImage11, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						pieceImage12, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 11:
			if (dk)
				g.drawImage(
						pieceImage15, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						pieceImage16, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 12:
			if (dk)
				g.drawImage(
						pieceImage01, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						pieceImage02, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;
		
		}
	}

	/**
	 * Return true iff the given row, col is a light square (row+col is even).
	 */
	boolean isLightSquare(int r, int c) {
		return ((r + c) % 2) == 0;
	}

	//////////////
	// Responder 

	/**
	 * Move the cursor with the arrow keys and select with FIRE; keys are
	 * ignored while the computer is thinking.
	 */
	public void keyPressed(int key) {

		synchronized (this) {
			if (phase == phaseThinking)
				return;
		}

		switch (getGameAction(key)) {
		case FIRE:
			handleSelect();
			return;
		case UP:
			if (--cursorRow < 0)
				cursorRow = boardRows - 1;
			drawBoard();
			repaint();
			return;
		case DOWN:
			if (++cursorRow >= boardRows)
				cursorRow = 0;
			drawBoard();
			repaint();
			return;
		case LEFT:
			if (--cursorCol < 0)
				cursorCol = boardCols - 1;
			drawBoard();
			repaint();
			return;
		case RIGHT:
			if (++cursorCol >= boardCols)
				cursorCol = 0;
			drawBoard();
			repaint();
			return;
		
		}

		repaint();

	}

	/**
	 * Move the cursor to the tapped square and select it.
	 */
	protected void pointerPressed(int x, int y) {

		synchronized (this) {
			if (phase == phaseThinking)
				return;
		}

		int fyle = x / cellWidth;
		int rank = y / cellHeight;

		if (!(fyle >= boardCols || rank >= boardRows)) {

			cursorCol = fyle;
			cursorRow = rank;

			drawBoard();
			handleSelect();
			repaint();

		}

	}

	/**
	 * Handle a selection of the square under the cursor: pick up a piece or
	 * move the selected piece there.
	 * 
	 * @return true if the selection was accepted
	 */
	boolean handleSelect() {

		int sq = squareIndex(cursorCol, cursorRow);

		switch (phase) {
		case phaseIdle:

			DebugLog.log(unscramble(emptyText2));

			// empty square
			if (game.ownerAt(sq) == -1) {
				repaint();
				return false;
			}

			if (game.ownerAt(sq) != game.sideToMove()) {
				statusText = unscramble(emptyText2) ;
				drawBoard();
				repaint();
				return false;

			}

			phase = phaseSelected;
			legalMoves = null;
			statusText = squareName(sq, true);

			selectedRow = cursorRow;
			selectedCol = cursorCol;
			pieceSelected = true;

			drawBoard();
			repaint();
			return true;

		case phaseSelected:

			DebugLog.log(unscramble(emptyText2));

			int loc = squareIndex(selectedCol, selectedRow);
			if (legalMoves == null)
				legalMoves = game.legalMoves();
			int mi = game.findMove(legalMoves, loc, sq);

			if (mi == -1) {
				statusText = unscramble(emptyText2) ;
				phase = phaseIdle;
				pieceSelected = false;
				drawBoard();
				repaint();
				return false;

			}
			statusText = squareName(legalMoves[mi], false);
			drawBoard();
			repaint();
			serviceRepaints();

			int pType = Board.moveType(legalMoves[mi]);

			// promotions ask for the piece kind first
			if (pType == pieceCode12
					|| pType == pieceCode6
					|| pType == pieceCode8
					|| pType == pieceCode10) {

				statusText = unscramble(emptyText2) ;
				drawBoard();
				repaint();
				phase = phaseMenu;

				display.setCurrent(new DepthMenu(
						this, 
						game.sideToMove() == 0 ? pieceImage18 : pieceImage20,
						game.sideToMove() == 0 ? pieceImage06 : pieceImage08,
						game.sideToMove() == 0 ? pieceImage14 : pieceImage16,
						game.sideToMove() == 0 ? pieceImage10 : pieceImage12));

				return true;

			}
			else {
				game.makeMove(legalMoves[mi]);
				redoLine = null;
				legalMoves = null;
				pieceSelected = false;
				phase = phaseIdle;
				drawBoard();
				repaint();

				// the game goes on: let the computer reply
				if (game.result != 0 && game.result != 2) {
					startSearch();
					return true;
				}

				statusText = 
					( (game.result == 0) ?
					unscramble(emptyText0)
					: unscramble(emptyText2)  );
				phase = phaseAnnounce;
				drawBoard();
				repaint();

				return true;

			}

		case phaseEnded:
			throw new Error(unscramble(emptyText7));
		default:
			break;
		}

		return false;
	}

	/**
	 * Make the promotion move to the chosen piece kind and let the computer
	 * reply.
	 */
	public void choosePromotion(int pKind) {

		display.setCurrent(this);

		int loc = squareIndex(selectedCol, selectedRow);
		int sq = squareIndex(cursorCol, cursorRow);

		DebugLog.log(legalMoves.toString());
		int mi = game.matchMove(legalMoves, loc, sq, pKind);
		DebugLog.log(unscramble(emptyText3) 
				+ loc + unscramble(emptyText4) 
				+ sq + unscramble(emptyText5) 
				+ pKind + unscramble(emptyText6) + mi);

		if (mi != -1) {
			game.makeMove(legalMoves[mi]);
			redoLine = null;
			pieceSelected = false;
			legalMoves = null;
			drawBoard();
			repaint();
			serviceRepaints();
			// announce the end of the game or let the computer reply
			phase = (game.result == 0 || game.result == 2) ? phaseAnnounce : phaseThinking;
			refreshState();

		}
	}

	//////////////
	// Game state control 

	/**
	 * Show the side selection menu.
	 */
	public void showMenu() {
		stopSearch();

		display.setCurrent(new SideMenu(this, currentPlayer()));
	}

	/**
	 * Switch sides if the user picked the other side and the game goes on.
	 */
	public void onOptionChanged(int option) {
		if (option != currentPlayer() && phase != phaseAnnounce)
			startComputerTurn();
		else
			refreshState();
	}

	/**
	 * Return the side the user plays: 1 if the computer is thinking for side 0
	 * or the user is to move as side 1, else 0.
	 */
	public int currentPlayer() {
		if (game.sideToMove() == 0 && phase == phaseThinking
				|| game.sideToMove() == 1 && phase != phaseThinking)
			return 1;
		else
			return 0;
	}

	/**
	 * Switch sides in the middle of a game.
	 */
	void startComputerTurn() {
		stopSearch();
		phase = (phase == phaseThinking) ? phaseIdle : phaseThinking;
		refreshState();
	}

	/**
	 * Take back the last move; the side to move is then the user's to play.
	 */
	void undoMove() {
		if (game.ply == 0)
			return;
		stopSearch();
		if (redoLine == null)
			redoLine = new Board(game);
		game.unmakeMove();
		phase = phaseIdle;
		refreshState();
	}

	/**
	 * Play the last move taken back again.
	 */
	void redoMove() {
		if (redoLine == null || redoLine.ply == game.ply)
			return;
		stopSearch();
		game.makeMove(redoLine.historyMove(game.ply));
		phase = (game.result == 0 || game.result == 2) ? phaseAnnounce : phaseIdle;
		refreshState();
	}

	// //////////
	// Levels 

	/**
	 * Activate the level selection menu.
	 */
	public void showLevelScreen() {
		stopSearch();
		display.setCurrent(new LevelMenu(this, level));
	}

	/**
	 * Change the level to the given value.
	 */
	public void setLevel(int level) {
		this.level = level;
		refreshState(); // may restart the search
	}

	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Start a new thread to search for a move.
	 */
	void startSearch() {

		if (searchThread != null) {
			DebugLog.log(unscramble(emptyText3));
			throw new Error(unscramble(emptyText3));
		}

		phase = phaseThinking;
		statusText = unscramble(emptyText1);
		drawBoard();
		repaint();

		searchThread = new MoveSearch(
				game, 
				this, 
				level + 1);

		DebugLog.log(unscramble(emptyText4) + level);

		if (controller != null) 
			controller.reporting = true;

		searchThread.start();
	}

	/**
	 * Stop the search thread, if any.
	 */
	void stopSearch() {

		if (searchThread == null) 
			return;
		searchThread.halt();
		searchThread = null;
		DebugLog.log(unscramble(emptyText2));
	}

	/**
	 * Apply the move found by the search thread, if the computer is still
	 * thinking.
	 */
	public void applyComputerMove(int bestMove) {

		DebugLog.log(unscramble(emptyText2));

		synchronized (this) {
			if (phase == phaseThinking) {

				if (controller != null) 
					controller.reporting = false;
				game.makeMove(bestMove);
				redoLine = null;

				String sn = squareName(bestMove, false);

				if (game.result == 0 || game.result == 2) {
					statusText =
						(game.result == 0) ?
						unscramble(emptyText0)
						: unscramble(emptyText2)  ;

					phase = phaseAnnounce;
				}
				else {
					phase = phaseIdle;
					statusText = sn + unscramble(emptyText7) ;
				}
			}
		}

		searchThread = null;
		drawBoard();
		repaint();
	}

	/**
	 * Return the move (or only its from-square if inside is true) in
	 * algebraic form, eg "e2e4".
	 */
	String squareName(int mv, boolean inside) {

		StringBuffer s = new StringBuffer(8);
		int fromIndex = Board.fromSquare(mv);
		int toIndex = Board.toSquare(mv);

		s.append((char) ('a' + colOf(fromIndex)));
		s.append((char) ('1' + rowOf(fromIndex)));

		if (!inside) {
			s.append((char) ('a' + colOf(toIndex)));
			s.append((char) ('1' + rowOf(toIndex)));
			s.append(emptyText0);
		}

		return s.toString();
	}

	/**
	 * Map a (col,row) to a board position
	 */
	int squareIndex(int c, int r) {
		return emptyKinds[r] + c;
	}

	/**
	 * Convert a board position to its row and column.
	 */
	int rowOf(int index) {
		return (index - 26) / 12;
	}

	int colOf(int index) {
		return (index - 26) % 12;
	}

	/**
	 * Return the piece code to draw at the given column and row, or 0 for an
	 * empty square.
	 */
	int pieceImageIndex(int col, int row) {

		int i = squareIndex(col, row);
		int owner = game.ownerAt(i);
		int pieceType = game.pieceAt(i);

		if (owner == -1)
			return 0;

		switch (pieceType) {

		case 2:
			return (owner == 0) ? pieceCode6 : pieceCode12;
		case 6:
		case 106:
			return (owner == 0) ? pieceCode4 : pieceCode10;
		case 8:
			return (owner == 0) ? pieceCode3 : pieceCode9;
		case 10:
			return (owner == 0) ? pieceCode5 : pieceCode11;
		case 12:
			return (owner == 0) ? pieceCode2 : pieceCode8;
		case 14:
		case 114:
			return (owner == 0) ? pieceCode1 : pieceCode7;
		default:
			DebugLog.log(unscramble(emptyText2));
			throw new Error(unscramble(emptyText2));

		}
	}

	/**
	 * Reverses the XOR scrambling of the string constants.
	 */
	private static String unscramble(String text) {

		char[] ca = text.toCharArray();
		int cs = ca.length;

		int i = 0;

		while (i < cs) {
			int mul;
			switch (i % 5) {
			case 0:
				mul = 18;
				break;
			case 1:
				mul = 14;
				break;
			case 2:
				mul = 42;
				break;
			case 3:
				mul = 77;
				break;
			default:
				mul = 52;
				break;
			}

			ca[i] ^= mul;

			++i;

		}

		return new String(ca);
	}

}
