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

	MemoryMonitor monitor;

	public static int debugCounter;

	static final int defaultKind = 1;

	static final String emptyText0 = "";

	static final int whiteKing = 1, whiteQueen = 2, whiteKnight = 3, whiteRook = 4, whiteBishop = 5, whitePawn = 6, blackKing = 7, blackQueen = 8, blackKnight = 9, blackRook = 10, blackBishop = 11, blackPawn = 12;

	static final int[] rowStartSquares = {110, 98, 86, 74, 62, 50, 38, 26};

	// the art can't be loaded: each piece is a blank placeholder
	Image blankPiece = Image.createImage(8, 9);

	Image blackPawnOnDark = blankPiece, blackPawnOnLight = blankPiece, whitePawnOnDark = blankPiece;
	Image whitePawnOnLight = blankPiece, whiteKnightOnDark = blankPiece, whiteKnightOnLight = blankPiece;
	Image blackKnightOnDark = blankPiece, blackKnightOnLight = blankPiece, whiteRookOnDark = blankPiece;
	Image whiteRookOnLight = blankPiece, blackRookOnDark = blankPiece, blackRookOnLight = blankPiece;
	Image whiteBishopOnDark = blankPiece, whiteBishopOnLight = blankPiece, blackBishopOnDark = blankPiece;
	Image blackBishopOnLight = blankPiece, whiteQueenOnDark = blankPiece, whiteQueenOnLight = blankPiece;
	Image blackQueenOnDark = blankPiece, blackQueenOnLight = blankPiece, whiteKingOnDark = blankPiece;
	Image whiteKingOnLight = blankPiece, blackKingOnDark = blankPiece, blackKingOnLight = blankPiece;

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
		this.monitor = midlet.monitor;

		display = Display.getDisplay(midlet);
		canvasWidth = getWidth();
		canvasHeight = getHeight();

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		cellWidth = (canvasWidth - 1) / boardCols;
		// need room at the bottom for the status line
		cellHeight = Math.max(boardRows,
				(canvasHeight - font.getHeight() - 1) / boardRows);

		// keep the squares square, using the smaller side

		if (cellHeight < cellWidth)
			cellWidth = cellHeight;
		else
			cellWidth = cellHeight;

		try {
			backBuffer = Image.createImage(canvasWidth, canvasHeight);
			blackPawnOnDark = Image.createImage(unscramble(emptyText1));
			blackPawnOnLight = Image.createImage(unscramble(emptyText2));
			whitePawnOnDark = Image.createImage(unscramble(emptyText3));
			whitePawnOnLight = Image.createImage(unscramble(emptyText4));
			whiteKnightOnDark = Image.createImage(unscramble(emptyText5));
			whiteKnightOnLight = Image.createImage(unscramble(emptyText6));
			blackKnightOnDark = Image.createImage(unscramble(emptyText0));
			blackKnightOnLight = Image.createImage(unscramble(emptyText0));
			whiteRookOnDark = Image.createImage(unscramble(emptyText0));
			whiteRookOnLight = Image.createImage(unscramble(emptyText0));
			blackRookOnDark = Image.createImage(unscramble(emptyText0));
			blackRookOnLight = Image.createImage(unscramble(emptyText0));
			whiteBishopOnDark = Image
					.createImage(unscramble(emptyText7));
			whiteBishopOnLight = Image
					.createImage(unscramble(emptyText8));
			blackBishopOnDark = Image.createImage(unscramble(emptyText0));
			blackBishopOnLight = Image.createImage(unscramble(emptyText0));
			whiteQueenOnDark = Image.createImage(unscramble(emptyText0));
			whiteQueenOnLight = Image.createImage(unscramble(emptyText0));
			blackQueenOnDark = Image.createImage(unscramble(emptyText0));
			blackQueenOnLight = Image.createImage(unscramble(emptyText0));
			whiteKingOnDark = Image.createImage(unscramble(emptyText0));
			whiteKingOnLight = Image.createImage(unscramble(emptyText0));
			blackKingOnDark = Image
					.createImage(unscramble(emptyText7));
			blackKingOnLight = Image
					.createImage(unscramble(emptyText9));
		} catch (Exception e) {
			System.out.println(unscramble(emptyText0) 
					+ e.getMessage());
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
				phase = i.readInt();

				DebugLog.log(unscramble(emptyText5));
				level = i.readInt();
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
		catch (Exception e) {

			DebugLog.log(e.toString());

			try {

				if (i != null)
					i.close();
				if (r != null)
					r.closeRecordStore();

				RecordStore.deleteRecordStore(unscramble(emptyText0));

				DebugLog.log(unscramble(emptyText2));

			} catch (Exception ignored) {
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
			} catch (Exception e) {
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
		case whiteKing:
			t = emptyText5;
			break;
		case whiteQueen:
			t = emptyText5;
			break;
		case whiteRook:
			t = emptyText5;
			break;
		case blackRook:
			t = emptyText5;
			break;
		case whiteKnight:
			t = emptyText5;
			break;
		case whitePawn:
			t = emptyText5;
			break;
		case whiteBishop:
			t = emptyText5;
			break;
		case blackBishop:
			t = emptyText5;
			break;
		case blackPawn:
			t = emptyText5;
			break;
		case blackKing:
			t = emptyText5;
			break;
		case blackQueen:
			t = emptyText5;
			break;
		case blackKnight:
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
						whiteKingOnDark, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						whiteKingOnLight, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 2:
			if (dk)
				g.drawImage(
						whiteQueenOnDark, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						whiteQueenOnLight, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 3:
			if (dk)
				g.drawImage(
						whiteKnightOnDark, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						whiteKnightOnLight, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 4:
			if (dk)
				g.drawImage(
						whiteRookOnDark, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						whiteRookOnLight, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 5:
			if (dk)
				g.drawImage(
						whiteBishopOnDark, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						whiteBishopOnLight, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 6:
			if (dk)
				g.drawImage(
						whitePawnOnDark, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						whitePawnOnLight, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 7:
			if (dk)
				g.drawImage(
						blackKingOnDark, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						blackKingOnLight, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 8:
			if (dk)
				g.drawImage(
						blackQueenOnDark, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						blackQueenOnLight, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 9:
			if (dk)
				g.drawImage(
						blackKnightOnDark, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						blackKnightOnLight, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 10:
			if (dk)
				g.drawImage(
						blackRookOnDark, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						blackRookOnLight, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 11:
			if (dk)
				g.drawImage(
						blackBishopOnDark, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						blackBishopOnLight, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			break;

		case 12:
			if (dk)
				g.drawImage(
						blackPawnOnDark, 
						fyle * cellWidth + dx, 
						rank * cellHeight + dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(
						blackPawnOnLight, 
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
			if (pType == 12
					|| pType == 6
					|| pType == 8
					|| pType == 10) {

				statusText = unscramble(emptyText2) ;
				drawBoard();
				repaint();
				phase = phaseMenu;

				display.setCurrent(new DepthMenu(
						this, 
						game.sideToMove() == 0 ? whiteQueenOnLight : blackQueenOnLight,
						game.sideToMove() == 0 ? whiteKnightOnLight : blackKnightOnLight,
						game.sideToMove() == 0 ? whiteBishopOnLight : blackBishopOnLight,
						game.sideToMove() == 0 ? whiteRookOnLight : blackRookOnLight));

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

		if (monitor != null) 
			monitor.reporting = true;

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

				if (monitor != null) 
					monitor.reporting = false;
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
	 * Return the move (or only its from-square if fromOnly is true) in
	 * algebraic form, eg "e2e4".
	 */
	String squareName(int mv, boolean fromOnly) {

		StringBuffer s = new StringBuffer(8);
		int fromIndex = Board.fromSquare(mv);
		int toIndex = Board.toSquare(mv);

		s.append((char) ('a' + colOf(fromIndex)));
		s.append((char) ('1' + rowOf(fromIndex)));

		if (!fromOnly) {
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
		return rowStartSquares[r] + c;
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
			return (owner == 0) ? whitePawn : blackPawn;
		case 6:
		case 106:
			return (owner == 0) ? whiteRook : blackRook;
		case 8:
			return (owner == 0) ? whiteKnight : blackKnight;
		case 10:
			return (owner == 0) ? whiteBishop : blackBishop;
		case 12:
			return (owner == 0) ? whiteQueen : blackQueen;
		case 14:
		case 114:
			return (owner == 0) ? whiteKing : blackKing;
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
