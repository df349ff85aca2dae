/*
 * GameStats.java
 *
 * Store gameplay metrics.
 *
 * Tracks how well the player is performing based on
 * Cleared rows, Level, Score and Individual piece count.
 *
 */

public final class GameStats {

    public int score;
    public int lines;
    public int level;
    /**
     * Index is piece type minus one, for the seven types.
     */
    public int piecesCount[];
    public int pieceTotal;

    public GameStats() {
        piecesCount = new int[7];
    }
}
