package org.zalrelin.midp.chess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The chess rules on a 12 x 12 mailbox: square 26 + 12 * row + col, row 0 =
 * rank 1. A square holds its kind plus its side (pawn 2, rook 6, knight 8,
 * bishop 10, queen 12, king 14, +1 for black), 0 when empty. A move holds
 * its from-square in bits 0-7, its to-square in bits 8-15 and its type above:
 * 0 plain, 3 en passant, 5 and 7 castling short and long, 6, 8, 10 or 12 a
 * promotion to that kind.
 */
class Board {

	static final int OFF = 1; // outside the board

	static final int[] KING = { 1, -1, 12, -12, 11, 13, -11, -13 };
	static final int[] KNIGHT = { 10, -10, 14, -14, 23, -23, 25, -25 };
	static final int[] BACK_RANK = { 6, 8, 10, 12, 14, 10, 8, 6 };

	int[] squares = new int[144];
	int side; // side to move
	int castle; // 1, 2: white short, long; 4, 8: black short, long
	int epSquare; // square a pawn just passed over, 0 if none
	int[] kings = new int[2];

	/** After makeMove: 0 the side to move is mated, 2 stalemate, 1 play on. */
	int result;

	/** Moves made, and for each the state it changed. */
	int ply;
	int[] moves = new int[256];
	int[] undo = new int[256];

	Board() {
		reset();
	}

	Board(Board b) {
		squares = copyOf(b.squares, 144);
		moves = copyOf(b.moves, b.moves.length);
		undo = copyOf(b.undo, b.undo.length);
		kings = copyOf(b.kings, 2);
		side = b.side;
		castle = b.castle;
		epSquare = b.epSquare;
		result = b.result;
		ply = b.ply;
	}

	static int[] copyOf(int[] a, int length) {
		int[] c = new int[length];
		System.arraycopy(a, 0, c, 0, Math.min(length, a.length));
		return c;
	}

	void reset() {
		for (int i = 0; i < 144; i++) {
			boolean inside = i / 12 >= 2 && i / 12 <= 9 && i % 12 >= 2 && i % 12 <= 9;
			squares[i] = inside ? 0 : OFF;
		}
		for (int c = 0; c < 8; c++) {
			squares[26 + c] = BACK_RANK[c];
			squares[38 + c] = 2;
			squares[98 + c] = 3;
			squares[110 + c] = BACK_RANK[c] + 1;
		}
		kings[0] = 30;
		kings[1] = 114;
		side = 0;
		castle = 15;
		epSquare = 0;
		result = 1;
		ply = 0;
	}

	static int fromSquare(int m) {
		return m & 255;
	}

	static int toSquare(int m) {
		return (m >> 8) & 255;
	}

	static int moveType(int m) {
		return m >> 16;
	}

	int pieceAt(int sq) {
		return squares[sq] == 0 ? -1 : squares[sq] & ~1;
	}

	int ownerAt(int sq) {
		return squares[sq] == 0 ? -1 : squares[sq] & 1;
	}

	int sideToMove() {
		return side;
	}

	int historyMove(int i) {
		return moves[i];
	}

	boolean isInCheck(int s) {
		return isAttacked(kings[s], s ^ 1);
	}

	/** True if the side that just moved left its king attacked. */
	boolean opponentInCheck() {
		return isInCheck(side ^ 1);
	}

	boolean isAttacked(int sq, int by) {
		int pawn = sq + (by == 0 ? -12 : 12);
		if (squares[pawn - 1] == 2 + by || squares[pawn + 1] == 2 + by)
			return true;
		for (int i = 0; i < 8; i++) {
			if (squares[sq + KNIGHT[i]] == 8 + by || squares[sq + KING[i]] == 14 + by)
				return true;
			int t = sq + KING[i];
			while (squares[t] == 0)
				t += KING[i];
			if (squares[t] == 12 + by || squares[t] == (i < 4 ? 6 : 10) + by)
				return true;
		}
		return false;
	}

	/** Moves of the side to move, some of which may leave its king attacked. */
	int[] allMoves() {
		int[] list = new int[256];
		for (int sq = 26; sq < 118; sq++) {
			int p = squares[sq];
			if (p == 0 || p == OFF || (p & 1) != side)
				continue;
			int kind = p & ~1;
			if (kind == 2) {
				int t = sq + (side == 0 ? 12 : -12);
				if (squares[t] == 0) {
					addPawnMove(list, sq, t);
					int startRow = side == 0 ? 1 : 6;
					if ((sq - 26) / 12 == startRow && squares[2 * t - sq] == 0)
						list[++list[0]] = sq | (2 * t - sq) << 8;
				}
				for (int c = t - 1; c <= t + 1; c += 2) {
					if (isEnemy(squares[c]))
						addPawnMove(list, sq, c);
					else if (c == epSquare)
						list[++list[0]] = sq | c << 8 | 3 << 16;
				}
				continue;
			}
			int[] dirs = kind == 8 ? KNIGHT : KING;
			boolean slides = kind != 8 && kind != 14;
			for (int i = kind == 10 ? 4 : 0; i < (kind == 6 ? 4 : 8); i++) {
				for (int t = sq + dirs[i];; t += dirs[i]) {
					if (squares[t] != 0 && !isEnemy(squares[t]))
						break;
					list[++list[0]] = sq | t << 8;
					if (squares[t] != 0 || !slides)
						break;
				}
			}
			if (kind == 14 && (castle >> 2 * side & 3) != 0 && !isAttacked(sq, side ^ 1)) {
				if ((castle & 1 << 2 * side) != 0 && squares[sq + 1] == 0 && squares[sq + 2] == 0
						&& !isAttacked(sq + 1, side ^ 1))
					list[++list[0]] = sq | (sq + 2) << 8 | 5 << 16;
				if ((castle & 2 << 2 * side) != 0 && squares[sq - 1] == 0 && squares[sq - 2] == 0
						&& squares[sq - 3] == 0 && !isAttacked(sq - 1, side ^ 1))
					list[++list[0]] = sq | (sq - 2) << 8 | 7 << 16;
			}
		}
		return list;
	}

	private boolean isEnemy(int p) {
		return p != 0 && p != OFF && (p & 1) != side;
	}

	private static void addPawnMove(int[] list, int from, int to) {
		if (to >= 110 || to < 34) {
			for (int kind = 6; kind <= 12; kind += 2)
				list[++list[0]] = from | to << 8 | kind << 16;
		} else
			list[++list[0]] = from | to << 8;
	}

	/** Moves of the side to move that leave its king safe. */
	int[] legalMoves() {
		int[] list = allMoves();
		for (int i = list[0]; i >= 1; i--)
			if (!isLegal(list[i]))
				removeMove(list, i);
		return list;
	}

	private boolean isLegal(int m) {
		doMove(m);
		boolean legal = !opponentInCheck();
		unmakeMove();
		return legal;
	}

	static void removeMove(int[] list, int i) {
		System.arraycopy(list, i + 1, list, i, list[0] - i);
		list[0]--;
	}

	/** Drop every entry equal to the given move. */
	static void packMoves(int[] list, int move) {
		for (int i = list[0]; i >= 1; i--)
			if (list[i] == move)
				removeMove(list, i);
	}

	int findMove(int[] list, int from, int to) {
		return matchMove(list, from, to, -1);
	}

	/** Index of the move from-to of the given type (any if -1), or -1. */
	int matchMove(int[] list, int from, int to, int kind) {
		for (int i = 1; i <= list[0]; i++)
			if (fromSquare(list[i]) == from && toSquare(list[i]) == to
					&& (kind == -1 || moveType(list[i]) == kind))
				return i;
		return -1;
	}

	void makeMove(int m) {
		doMove(m);
		int[] list = allMoves();
		result = isInCheck(side) ? 0 : 2;
		for (int i = 1; i <= list[0] && result != 1; i++)
			if (isLegal(list[i]))
				result = 1;
	}

	/** Make the move without working out the result: the search's move. */
	void doMove(int m) {
		int from = fromSquare(m), to = toSquare(m), type = moveType(m);
		if (ply == moves.length) {
			moves = copyOf(moves, 2 * ply);
			undo = copyOf(undo, 2 * ply);
		}
		moves[ply] = m;
		undo[ply++] = squares[to] | castle << 4 | epSquare << 8 | result << 16;
		int piece = squares[from];
		squares[to] = piece;
		squares[from] = 0;
		epSquare = 0;
		if (type == 3)
			squares[to + (side == 0 ? -12 : 12)] = 0;
		else if (type == 5) {
			squares[to - 1] = squares[to + 1];
			squares[to + 1] = 0;
		} else if (type == 7) {
			squares[to + 1] = squares[to - 2];
			squares[to - 2] = 0;
		} else if (type != 0)
			squares[to] = type + side;
		else if (piece - side == 2 && (to - from == 24 || from - to == 24))
			epSquare = (from + to) / 2;
		if (piece - side == 14)
			kings[side] = to;
		castle &= ~(rightsOf(from) | rightsOf(to));
		side ^= 1;
	}

	/** The castling rights lost when this square is moved from or to. */
	private static int rightsOf(int sq) {
		switch (sq) {
		case 26: return 2;
		case 30: return 3;
		case 33: return 1;
		case 110: return 8;
		case 114: return 12;
		case 117: return 4;
		}
		return 0;
	}

	/** Take back the last move exactly. */
	void unmakeMove() {
		int m = moves[--ply], u = undo[ply];
		int from = fromSquare(m), to = toSquare(m), type = moveType(m);
		side ^= 1;
		int piece = squares[to];
		squares[from] = type > 0 && (type & 1) == 0 ? 2 + side : piece;
		squares[to] = u & 15;
		if (type == 3)
			squares[to + (side == 0 ? -12 : 12)] = 3 - side;
		else if (type == 5) {
			squares[to + 1] = squares[to - 1];
			squares[to - 1] = 0;
		} else if (type == 7) {
			squares[to - 2] = squares[to + 1];
			squares[to + 1] = 0;
		}
		if (piece - side == 14)
			kings[side] = from;
		castle = u >> 4 & 15;
		epSquare = u >> 8 & 255;
		result = u >> 16;
	}

	void writeTo(DataOutputStream o) throws IOException {
		for (int i = 0; i < 144; i++)
			o.writeByte(squares[i]);
		o.writeInt(side);
		o.writeInt(castle);
		o.writeInt(epSquare);
		o.writeInt(result);
		o.writeInt(kings[0]);
		o.writeInt(kings[1]);
		o.writeInt(ply);
		for (int i = 0; i < ply; i++) {
			o.writeInt(moves[i]);
			o.writeInt(undo[i]);
		}
	}

	void readFrom(DataInputStream in) throws IOException {
		for (int i = 0; i < 144; i++)
			squares[i] = in.readByte();
		side = in.readInt();
		castle = in.readInt();
		epSquare = in.readInt();
		result = in.readInt();
		kings[0] = in.readInt();
		kings[1] = in.readInt();
		ply = in.readInt();
		moves = new int[ply + 256];
		undo = new int[ply + 256];
		for (int i = 0; i < ply; i++) {
			moves[i] = in.readInt();
			undo[i] = in.readInt();
		}
	}
}
