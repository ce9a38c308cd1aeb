/*
 * Plays the game as a user on a fresh emulator for each test, with key presses and taps on the
 * canvas. It covers the cursor, selecting and refusing moves, the computer's reply, promotion
 * through DepthMenu and the end of the game. One test calls MoveSearch directly to check which
 * moves it keeps. Setup moves go straight to g.game through play, so they bring no computer
 * replies.
 */
package org.zalrelin.midp.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.zalrelin.midp.chess.Emulator.play;
import static org.zalrelin.midp.chess.Emulator.press;
import static org.zalrelin.midp.chess.Emulator.square;
import static org.zalrelin.midp.chess.Emulator.tap;
import static org.zalrelin.midp.chess.Emulator.waitForReply;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Jobs 1 to 6: the board, the cursor, moves, the computer's reply, promotion and the end. */
public class GameTest {

	GameMidlet g;

	@Before
	public void start() throws Exception {
		g = Emulator.start();
	}

	@Test
	public void startShowsNewGameAndCursorWraps() {
		assertSame(g, Emulator.current());
		assertArrayEquals(new Board().squares, g.game.squares);
		assertEquals(GameMidlet.phaseIdle, g.phase);
		assertTrue(g.isLightSquare(0, 0));
		// Row 6 is rank 2 and row 7 is rank 1, so rows count down from rank 8. LEFT from column 0
		// wraps to 7, DOWN from row 7 wraps to 0, and RIGHT and UP wrap back.
		g.cursorCol = 0;
		g.cursorRow = 7;
		press(g, Canvas.LEFT);
		press(g, Canvas.DOWN);
		assertEquals(7, g.cursorCol);
		assertEquals(0, g.cursorRow);
		press(g, Canvas.RIGHT);
		press(g, Canvas.UP);
		assertEquals(0, g.cursorCol);
		assertEquals(7, g.cursorRow);
	}

	@Test
	public void moveGetsComputerReply() throws Exception {
		g.cursorCol = 4;
		g.cursorRow = 6;
		press(g, Canvas.FIRE);
		// Column 4, row 6 is e2, and FIRE shows its name. Two UPs then reach e4.
		assertEquals("e2", g.statusText);
		press(g, Canvas.UP);
		press(g, Canvas.UP);
		press(g, Canvas.FIRE);
		assertEquals(GameMidlet.phaseThinking, g.phase);
		// keys are ignored while the computer thinks
		press(g, Canvas.LEFT);
		assertEquals(4, g.cursorCol);
		waitForReply(g);
		assertEquals(GameMidlet.phaseIdle, g.phase);
		assertEquals(2, g.game.ply);
		assertEquals(2, g.game.pieceAt(square("e4")));
		assertEquals(g.squareName(g.game.historyMove(1), false), g.statusText);
		assertEquals(0, g.game.sideToMove());
	}

	@Test
	public void refusedSelections() {
		tap(g, "e4"); // empty square: nothing happens
		assertEquals(GameMidlet.phaseIdle, g.phase);
		tap(g, "e7"); // black is not to move
		assertEquals(GameMidlet.phaseIdle, g.phase);
		tap(g, "e2");
		assertEquals(GameMidlet.phaseSelected, g.phase);
		// An illegal target drops the selection back to idle instead of keeping e2 selected.
		tap(g, "e5"); // illegal target
		assertEquals(GameMidlet.phaseIdle, g.phase);
		assertFalse(g.pieceSelected);
		assertEquals(0, g.game.ply);
	}

	@Test
	public void promotionChosenInDepthMenu() throws Exception {
		play(g.game, "d2d4 e7e5 d4e5 f7f6 e5f6 b8c6 f6g7 a7a6");
		tap(g, "g7");
		tap(g, "h8");
		DepthMenu menu = (DepthMenu) Emulator.waitForScreen(DepthMenu.class);
		// Capturing on h8 opens DepthMenu. Index 1 gives a knight, kind 8.
		menu.setSelectedIndex(1, true);
		menu.commandAction(List.SELECT_COMMAND, menu);
		assertEquals(8, g.game.pieceAt(square("h8")));
		assertEquals(0, g.game.ownerAt(square("h8")));
		waitForReply(g);
		// Eight setup moves, the promotion and the reply make ten plies.
		assertEquals(10, g.game.ply);
		assertEquals(GameMidlet.phaseIdle, g.phase);
	}

	@Test
	public void userMateEndsTheGame() {
		play(g.game, "f2f3 e7e5 g2g4");
		tap(g, "d8");
		tap(g, "h4");
		// The user's queen mates white, so result 0 puts the game in the announce phase and no
		// search starts. Later taps and a side change keep it there.
		assertEquals(0, g.game.result);
		assertEquals(GameMidlet.phaseAnnounce, g.phase);
		assertNull(g.searchThread);
		tap(g, "e2"); // the game is over
		assertEquals(GameMidlet.phaseAnnounce, g.phase);
		g.onOptionChanged(1); // the other side: nothing is left to play
		assertEquals(GameMidlet.phaseAnnounce, g.phase);
		assertNull(g.searchThread);
	}

	@Test
	public void searchKeepsOnlyCapturesPastItsDepth() {
		MoveSearch search = new MoveSearch(play(new Board(), "e2e4 d7d5 b1c3 g8f6"), g, 1);
		// filterMoves reads searchBoard, so it is pointed at the search's own board first. Of
		// white's moves only e4xd5 and Nc3xd5 capture, and both are kept.
		search.searchBoard = search.board;
		int[] m = search.filterMoves();
		assertEquals(2, m[0]);
		assertEquals(square("d5"), Board.toSquare(m[1]));
		assertEquals(square("d5"), Board.toSquare(m[2]));
	}

	@Test
	public void computerTakesFreeQueenAndMatesInOne() throws Exception {
		play(g.game, "e2e4 d7d6");
		tap(g, "d1");
		tap(g, "g4");
		waitForReply(g);
		// After e4 d6 the queen on g4 stands on the open c8 diagonal. The reply at index 3 lands
		// on g4 with a bishop, 10.
		assertEquals(square("g4"), Board.toSquare(g.game.historyMove(3)));
		assertEquals(10, g.game.pieceAt(square("g4")));

		g.newGame();
		g.level = 1;
		play(g.game, "e2e4 e7e5 d1h5 b8c6 f1c4");
		tap(g, "g8");
		tap(g, "f6");
		waitForReply(g);
		// After the setup and Nf6, the reply at index 6 is Qxf7, which mates and ends the game.
		assertEquals(square("f7"), Board.toSquare(g.game.historyMove(6)));
		assertEquals(0, g.game.result);
		assertEquals(GameMidlet.phaseAnnounce, g.phase);
	}
}
