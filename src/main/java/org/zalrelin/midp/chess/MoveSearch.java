/*
 * Picks the computer's move on its own thread. searchBestMove builds a search board, tries each
 * legal root move under alpha-beta negamax and hands the best one to the owner's
 * applyComputerMove. Plies below searchDepth search every legal move, best-scored first; from
 * there to DEPTH_LIMIT negamaxDeep follows only moves that scoreMoves rates at 50 or more;
 * quiescence then adds a static evaluation and recaptures on the last move's target square. Every
 * move list holds its count in element 0 and moves from index 1. The stopped flag and lock let
 * halt abandon a running search and wait for it.
 */
package org.zalrelin.midp.chess;

class MoveSearch extends Thread {

    /**
     * Plies, counted from 1 for the root's replies, that are searched full-width; deeper plies go
     * to negamaxDeep.
     */
    private int searchDepth = 1;
    static final int DEPTH_LIMIT = 6;
    /**
     * A mated side to move gets -MATE_SCORE, inside the root's -INFINITY bound; MAX_SCORE lies
     * beyond both, so its negation ranks below every reachable score.
     */
    static final int MATE_SCORE = 65534;
    static final int INFINITY = 65535;
    static final int MAX_SCORE = 65536;

    Board board;
    Board searchBoard;
    GameMidlet owner;

    /**
     * Pawn placement values indexed by square on the 144-entry board, filled once and shared by
     * all instances.
     */
    static int[] squareBonus;
    /**
     * Interior nodes visited; reset at each search and only logged.
     */
    int nodeCount;
    /**
     * Set by halt; every search routine returns 0 at once when it is true.
     */
    boolean stopped;

    // Held while the search runs
    Boolean lock = new Boolean(true);

    MoveSearch(Board b, GameMidlet owner, int depth) {
        searchDepth = depth;
        initTables();
        board = b;
        this.owner = owner;
        stopped = false;
    }

    /**
     * Squares run in rows of 12: evaluate walks rows starting at 24 through 108 and offsets 2..9
     * in each. The base value rises 5 per row, so square 26 gets 100 + (24/12)*5 = 110. Rows
     * starting at 84 and 96 are then overwritten with 160 and 240, and squares 65, 66, 77 and 78
     * with 180.
     */
    static void initTables() {
        if (squareBonus == null) {
            squareBonus = new int[144];
            for (int i = 0; i < 144; ++i) {
                squareBonus[i] = 100 + ((i - 2) / 12) * 5;
            }
            for (int i = 0; i < 12; ++i) {
                squareBonus[96 + i] = 240;
                squareBonus[84 + i] = 160;
            }
            squareBonus[66] = 180;
            squareBonus[65] = 180;
            squareBonus[77] = 180;
            squareBonus[78] = 180;
        }
    }

    public void run() {
        //Start this new thread to do all the movesearch
        searchBestMove();
    }

    /**
     * Setting stopped before taking the lock makes a running root loop unwind quickly, so halt
     * blocks only until the search leaves its synchronized block.
     */
    void halt() {
        stopped = true;
        // Wait until the search releases the lock
        DebugLog.log(xorDecode(""));
        synchronized (lock) {
            DebugLog.log(xorDecode(""));
        }
        DebugLog.log(xorDecode(""));
    }

    void searchBestMove() {

        nodeCount = 0;

        // Moves are made and unmade only on this separate Board, built from board.
        searchBoard = new Board(board);

        int movelist[] = searchBoard.legalMoves();

        int bestMove = -1;
        int bestScore = -INFINITY;
        long startTime = System.currentTimeMillis();

        // The upper bound passed to each root move is -bestScore, so a later move only has to beat
        // the best so far. bestMove records the list index, not the move.
        synchronized (lock) {
            for (int i = 1; i <= movelist[0]; ++i) {
                searchBoard.doMove(movelist[i]);
                int score = -negamax(-INFINITY, -bestScore, 1);
                searchBoard.unmakeMove();
                if (score > bestScore) {
                    bestScore = score;
                    bestMove = i;
                }
            }
            // An interrupted search returns here, before the timing pad and without applying its
            // partial result.
            if (stopped) {
                DebugLog.log(xorDecode(""));
                return;
            }
        }

        long endTime = System.currentTimeMillis();
        long ms = endTime - startTime;
        // Pads the think time to at least one second: a search that took 300 ms sleeps 700 ms
        // before the move is applied.
        if (ms < 1000) {
            DebugLog.log(xorDecode("") + (1000 - ms));
            try {
                Thread.sleep(1000 - ms);
            } catch (Exception e) {
            }
        }
        if (!stopped) {
            owner.applyComputerMove(movelist[bestMove]);
        }

        DebugLog.log(xorDecode("") + nodeCount);
    }

    void swapMoves(int m[], int s[], int i, int j) {
        int temp = m[i];
        m[i] = m[j];
        m[j] = temp;
        temp = s[i];
        s[i] = s[j];
        s[j] = temp;
    }

    /**
     * Sorts indices 1..moves[0] of both arrays together, so scores[i] stays the score of moves[i].
     */
    void sortMoves(int moves[], int scores[]) {
        quickSort(moves, scores, 1, moves[0]);
    }

    void quickSort(int moves[], int scores[], int begin, int end) {
        if (begin < end) {
            int p = partition(moves, scores, begin, end);
            quickSort(moves, scores, begin, p);
            quickSort(moves, scores, p + 1, end);
        }
    }

    /**
     * Hoare partition with the first score as pivot. j stops on scores at or above the pivot and i
     * on scores at or below it, so larger scores move left and the list ends sorted in descending
     * order. Returning j keeps both recursive ranges smaller than the current one.
     */
    int partition(int moves[], int scores[], int begin, int end) {
        int pivot = scores[begin];
        int i = begin - 1;
        int j = end + 1;
        while (true) {
            do {
                --j;
            } while (scores[j] < pivot);
            do {
                ++i;
            } while (scores[i] > pivot);
            if (i < j) {
                swapMoves(moves, scores, i, j);
            } else {
                return j;
            }
        }
    }

    /**
     * Returns an array of move scores. The array is indexed the same way as the
     * moves array so that the score for a move can be found at the same index
     * as it is in the move array.
     */
    int[] scoreMoves(int moves[]) {
        // Element 0 repeats the move count so scores can be trimmed like a move list, as
        // filterMoves does.
        int scores[] = new int[moves[0] + 1];
        scores[0] = moves[0];
        for (int i = 1; i <= moves[0]; ++i) {
            if (moves[i] == 0) {
                scores[i] = 0;
                continue;
            }
            int mt = Board.moveType(moves[i]);
            // Type 0 scores the value of the piece on the target square, 0 for any code pieceValue
            // does not list. Types 3, 5 and 7 get fixed scores, and any other type is scored as
            // pieceValue of the type number itself.
            if (mt == 0) {
                scores[i] = pieceValue(searchBoard.pieceAt(Board.toSquare(moves[i])));
            } else if (mt == 3) {
                scores[i] = 110;
            } else if (mt == 5) {
                scores[i] = 20;
            } else if (mt == 7) {
                scores[i] = 16;
            } else {
                scores[i] = pieceValue(mt);
            }
        }
        return scores;
    }

    int[] generateMoves() {
        int m[] = searchBoard.legalMoves();
        sortMoves(m, scoreMoves(m));
        return m;
    }

    /**
     * Full-width alpha-beta in negamax form: each child's score is negated and the window swapped.
     * Root replies are depth 1, so with searchDepth 3, depths 1 and 2 search every legal move and
     * depth 3 goes to negamaxDeep. A score above beta returns at once; otherwise the raised alpha
     * is returned.
     */
    int negamax(int alpha, int beta, int depth) {
        if (stopped) {
            return 0;
        }
        int ret = 0;
        if (depth < searchDepth) {
            ++nodeCount;
            int m[] = generateMoves();
            if (m[0] == 0) {
                // No moves left: mate score when in check, otherwise zero
                if (searchBoard.isInCheck(searchBoard.sideToMove())) {
                    // The parent sees this negated as +MATE_SCORE, the best result short of
                    // MAX_SCORE.
                    return -MATE_SCORE;
                }
                return 0;
            }
            for (int i = 1; i <= m[0]; ++i) {
                searchBoard.doMove(m[i]);
                int score = -negamax(-beta, -alpha, depth + 1);
                searchBoard.unmakeMove();
                if (score > beta) {
                    return score;
                }
                if (score > alpha) {
                    alpha = score;
                }
            }
            ret = alpha;
        } else {
            ret = negamaxDeep(alpha, beta, depth);
        }
        return ret;
    }

    /**
     * Moves list with quiet moves filtered out.
     */
    int[] filterMoves() {
        // Starts from allMoves rather than legalMoves. Type-0 moves onto pieces that pieceValue
        // rates below 50, and types 5 and 7 (20 and 16), are dropped, while type 3 (110) always
        // stays.
        int m[] = searchBoard.allMoves();
        int s[] = scoreMoves(m);
        // i advances only when a move is kept; after a removal, the same index is tested again. m
        // and s are trimmed together, so s[i] keeps matching m[i].
        for (int i = 1; i <= m[0];) {
            if (s[i] >= 50) { // Keep moves scoring at least 50, drop the rest
                ++i;
                continue;
            }
            Board.removeMove(m, i);
            Board.removeMove(s, i);
        }
        Board.packMoves(m, 0);
        return m;
    }

    /**
     * Selective alpha-beta between searchDepth and DEPTH_LIMIT. Unlike negamax, it counts every
     * node, does not sort and has no mate test, since an empty list here only means nothing scored
     * 50 or more. At depth 6 it hands over to quiescence.
     */
    int negamaxDeep(int alpha, int beta, int depth) {
        if (stopped) {
            return 0;
        }
        ++nodeCount;
        if (depth >= DEPTH_LIMIT) {
            return quiescence(alpha, beta);
        }
        int m[] = filterMoves();
        if (m[0] == 0) {
            // Nothing to capture: score the position as at the horizon
            return quiescence(alpha, beta);
        }
        for (int i = 1; i <= m[0]; ++i) {
            searchBoard.doMove(m[i]);
            int score = -negamaxDeep(-beta, -alpha, depth + 1);
            searchBoard.unmakeMove();
            if (score > beta) {
                return score;
            }
            if (score > alpha) {
                alpha = score;
            }
        }
        return alpha;
    }

    /**
     * Codes not listed, including -1, score 0. These values only order and filter moves; evaluate
     * uses its own figures, 280 and 300 for codes 8 and 10.
     */
    int pieceValue(int code) {
        switch (code) {
            case -1:
                return (0);
            case 2:
                return (105);
            case 6:
                return (500);
            case 8:
                return (300);
            case 10:
                return (320);
            case 12:
                return (900);
            case 14:
                return (3200);
        }
        return 0;
    }

    /**
     * Extend captures at search horizon.
     */
    int quiescence(int alpha, int beta) {
        if (stopped) {
            return 0;
        }
        // The parent negates MAX_SCORE to -MAX_SCORE, below -INFINITY, so a move leading to such a
        // position never raises the parent's alpha.
        boolean inCheck = searchBoard.opponentInCheck();

        // Opponent left in check: return the highest score
        if (inCheck) {
            return (MAX_SCORE);
        }

        // Target square of the last move
        int hang = Board.toSquare(searchBoard.historyMove(searchBoard.ply - 1));
        // Stand-pat: the side to move may decline every capture, so the static score is a lower
        // bound, and above beta it cuts off at once.
        int score = evaluate();
        if (score > beta) {
            return score;
        }
        if (score > alpha) {
            alpha = score;
        }

        // Search recaptures only when that square is attacked
        if (searchBoard.isAttacked(hang, searchBoard.sideToMove())) {
            // Only moves onto that one square are tried, so each level of recursion continues a
            // capture sequence there.
            int captures[] = generateCaptures();
            for (int i = 1; i <= captures[0]; ++i) {
                searchBoard.doMove(captures[i]);
                score = -quiescence(-beta, -alpha);
                searchBoard.unmakeMove();
                if (score > beta) {
                    return score;
                }
                if (score > alpha) {
                    alpha = score;
                }
            }
        }

        return alpha;
    }

    // Moves that land on the target square of the last move
    int[] generateCaptures() {
        // Filters allMoves down to moves ending on the last move's target, using the same
        // keep-or-retest loop as filterMoves; the result is not sorted.
        int m[] = searchBoard.allMoves();
        int target = Board.toSquare(searchBoard.historyMove(searchBoard.ply - 1));
        for (int i = 1; i <= m[0];) {
            if (Board.toSquare(m[i]) == target) {
                ++i;
                continue;
            }
            Board.removeMove(m, i);
        }
        Board.packMoves(m, 0);
        return m;
    }

    /**
     * Sums material and pawn placement over the 64 squares evaluate walks. Color 0 reads
     * squareBonus directly and color 1 reads the mirrored index 144 - f, so a color-0 pawn on 98
     * and a color-1 pawn on 46 both get squareBonus[98] = 240.
     */
    int evaluate() {
        int scores[] = new int[2];
        for (int r = 24; r < 120; r += 12) {
            for (int f = r + 2; f < r + 10; ++f) {
                int color = searchBoard.ownerAt(f);
                if (color == -1) {
                    continue;
                }
                int piece = searchBoard.pieceAt(f);
                switch (piece) {
                    case 2: {
                        if (color == 0) {
                            scores[color] += squareBonus[f];
                        } else {
                            scores[color] += squareBonus[144 - f];
                        }
                        // Penalty depending on the square one rank ahead
                        if (searchBoard.squares[f + 12] == 2 + color) {
                            scores[color] -= 20;
                        }
                        break;
                    }
                    case 8: {
                        scores[color] += 280;
                        break;
                    }
                    case 10: {
                        scores[color] += 300;
                        break;
                    }
                    case 6: {
                        scores[color] += 500;
                        break;
                    }
                    case 12: {
                        scores[color] += 900;
                        break;
                    }
                    case 14: {
                        scores[color] += 3200;
                        break;
                    }
                }
            }
        }

        // The difference is taken for color 0 and negated when the other color is to move, giving
        // negamax a score for the side to move: 3900 against 3600 with color 1 to move returns
        // -300.
        int score = (scores[0] - scores[1]);
        int c = searchBoard.sideToMove();
        if (c != 0) {
            score = -score;
        }
        return score;
    }

    /**
     * Each character is XORed with one of five keys picked by its index mod 5; the transform is
     * its own inverse.
     */
    private static String xorDecode(String c){final char[] B=c.toCharArray();for(int d=0;d<B.length;d++){final int longInt=d%5;final int CHAR_KEY=(longInt==0)?45:(longInt==1)?86:(longInt==2)?74:(longInt==3)?70:89;B[d]^=CHAR_KEY;}return new String(B);}
}
