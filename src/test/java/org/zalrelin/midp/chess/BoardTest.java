/*
 * Checks Board on positions built by replaying coordinate moves through Emulator.play, which plays
 * the first legal match of each from-to pair. Tests then read squares, results, move lists and
 * history. Copies from the Board copy constructor let one position feed several branches without
 * replaying it. Move lists keep their count in entry 0 and their moves from entry 1.
 */
package org.zalrelin.midp.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.zalrelin.midp.chess.Emulator.play;
import static org.zalrelin.midp.chess.Emulator.square;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class BoardTest {

	/**
	 * Index of the first legal move between the two named squares, of any type, or -1 when there
	 * is none, so a test can assert that a move is refused.
	 */
	static int find(Board b, String move) {
		return b.findMove(b.legalMoves(), square(move.substring(0, 2)), square(move.substring(2, 4)));
	}

	@Test
	public void startHasTwentyMoves() {
		Board b = new Board();
		// Sixteen pawn steps plus four knight moves make the count of 20.
		assertEquals(20, b.legalMoves()[0]);
		assertEquals(0, b.sideToMove());
		assertEquals(6, b.pieceAt(square("a1")));
		assertEquals(1, b.ownerAt(square("e8")));
		assertEquals(-1, b.ownerAt(square("e4")));
	}

	@Test
	public void mateAndStalemateEndTheGame() {
		Board mate = play(new Board(), "f2f3 e7e5 g2g4 d8h4");
		assertEquals(0, mate.result);
		assertEquals(0, mate.legalMoves()[0]);
		Board stale = play(new Board(), "e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7"
				+ " d7b7 d8d3 b7b8 d3h7 b8c8 f7g6 c8e6");
		// The nineteenth move is white's and leaves black, to move, out of check but with no legal
		// move, which makeMove records as 2.
		assertEquals(2, stale.result);
		assertEquals(1, play(new Board(), "e2e4").result);
	}

	@Test
	public void castling() {
		Board b = play(new Board(), "e2e4 e7e5 g1f3 b8c6 f1c4 f8c5");
		Board castled = play(new Board(b), "e1g1");
		assertEquals(14, castled.pieceAt(square("g1")));
		assertEquals(6, castled.pieceAt(square("f1")));
		// historyMove(6) is the move just made, after the six before it. Below, the rook leaving
		// h1 clears the short right for good, and a bishop on a6 attacks f1, the square the king
		// crosses.
		assertEquals(5, Board.moveType(castled.historyMove(6)));
		// not after the rook has moved, even when it is back
		assertEquals(-1, find(play(new Board(b), "h1g1 g8f6 g1h1 f6g8"), "e1g1"));
		// not through a square that a black bishop attacks
		assertEquals(-1, find(play(new Board(), "e2e4 b7b6 g1f3 c8a6 g2g3 b8c6 f1h3 c6d4"), "e1g1"));
	}

	@Test
	public void enPassant() {
		Board b = play(new Board(), "e2e4 a7a6 e4e5 d7d5");
		int[] list = b.legalMoves();
		int m = list[b.findMove(list, square("e5"), square("d6"))];
		assertEquals(3, Board.moveType(m));
		b.makeMove(m);
		assertEquals(-1, b.pieceAt(square("d5")));
		assertEquals(2, b.pieceAt(square("d6")));
		// only right after the double step
		assertEquals(-1, find(play(new Board(), "e2e4 d7d5 e4e5 a7a6"), "e5d6"));
	}

	@Test
	public void promotionsToldApartByMatchMove() {
		// The pawn can now capture the h8 rook, giving four g7-h8 entries of types 6, 8, 10 and
		// 12. findMove would return only the first, so matchMove picks each one by its type.
		Board b = play(new Board(), "d2d4 e7e5 d4e5 f7f6 e5f6 b8c6 f6g7 a7a6");
		int[] list = b.legalMoves();
		for (int kind = 6; kind <= 12; kind += 2) {
			int i = b.matchMove(list, square("g7"), square("h8"), kind);
			assertEquals(kind, Board.moveType(list[i]));
			Board promoted = new Board(b);
			promoted.makeMove(list[i]);
			assertEquals(kind, promoted.pieceAt(square("h8")));
		}
	}

	@Test
	public void unmakeMoveRestoresThePosition() {
		// castling, en passant, captures and a promotion on the way
		Board b = play(new Board(), "e2e4 g8f6 e4e5 d7d5 e5d6 e7e6 d6c7 f8e7 g1f3 e8g8");
		// Each pass makes and unmakes every pseudo-legal move and compares the result with a copy
		// taken beforehand. It then takes back one played move, so ten passes walk back to the
		// start.
		for (int ply = 0; ply < 10; ply++) {
			int[] list = b.allMoves();
			for (int i = 1; i <= list[0]; i++) {
				Board before = new Board(b);
				b.makeMove(list[i]);
				b.unmakeMove();
				assertArrayEquals(before.squares, b.squares);
				assertEquals(before.castle, b.castle);
				assertEquals(before.epSquare, b.epSquare);
				assertEquals(before.result, b.result);
				assertEquals(before.sideToMove(), b.sideToMove());
				assertEquals(before.legalMoves()[0], b.legalMoves()[0]);
			}
			b.unmakeMove();
		}
		assertArrayEquals(new Board().squares, b.squares);
	}

	@Test
	public void writeToReadFromRoundTrip() throws Exception {
		Board b = play(new Board(), "e2e4 g8f6 e4e5 h8g8 a2a3 d7d5");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		b.writeTo(new DataOutputStream(bytes));
		Board read = new Board();
		read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertArrayEquals(b.squares, read.squares);
		assertEquals(b.castle, read.castle);
		assertEquals(b.epSquare, read.epSquare);
		assertArrayEquals(b.legalMoves(), read.legalMoves());
		for (int i = 0; i < 6; i++)
			read.unmakeMove();
		assertArrayEquals(new Board().squares, read.squares);
	}
}
