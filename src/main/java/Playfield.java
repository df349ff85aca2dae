/*
 * Holds the 16-row, 10-column board and the steps that finish a landing. A cell holds 0 when
 * empty, a piece type when filled, or 8 while its row is being cleared. placeIfFree writes a piece
 * and clearPiece lifts it, and both wrap columns past the right edge to the left. After GameMain
 * sets state 3, each update call does one step: look for a full row, mark full rows one cell per
 * call (state 4), remove them one row per call (state 5), then report state 6 with clearedCount.
 * State 7 plays the game-over sound.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/*
 * Playfield.java
 *
 * 2D matrix to describe the gameplay scenario.
 * Represents the piece space, moves the pieces inside the matrix
 * Handles the collision detection and update the playfield state
 *
 */

public final class Playfield {

    /**
     * 0 accepts input; 1 and 2 return to 0 on the next update call; 3 to 6 are the clearing steps
     * and 7 is game over.
     */
    public char state;
    private char cells[][];
    public char clearedCount;
	public Player player;
	public Player gameOverPlayer;
	public char cellIndex = 0;
	/**
	 * Row being worked on in states 4 and 5, with cellIndex as the next column to mark.
	 */
	public char cursor = 0;
    public Playfield() {
        cells = new char[16][10];
        clear();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/linea.wav"), "audio/x-wav");
            player.prefetch();
		} catch(MediaException e) {
			System.out.println((new StringBuffer("Error al crear el player ")).append(e).toString());
		}
		catch (IOException e) {
            System.out.println((new StringBuffer("Error al crear el player ")).append(e).toString());
        }
    }

    public final boolean collides(char x, char y) {
        // Anything below the last row counts as solid, which stops a falling piece; x is expected
        // to be already wrapped into 0 to 9.
        return !(y < 16) || cells[y][x] != '\0';
    }

    public final void update() {
        switch (state) {
            case 1:
                idle();
                break;

            case 2:
                resetState();
                break;

            case 3:
                state = 6;
                for (char r = 0; r < 16; r++) {
                    if (!isRowFull(r))
                        continue;
                    state = 4;
                    cellIndex = 0;
                    cursor = r;
                    // Setting r past the end stops the scan at the first full row.
                    r = 16;
                }
                break;

            case 4:
                if (isRowFull(cursor)) {
                    // One cell per call becomes 8; the row stays full, so marking goes on until
                    // all 10 columns are done.
                    setCell(cellIndex, cursor, '\b');
                    cellIndex++;
                    
                    if (cellIndex >= 10) {
                    	try {
                    		if (player != null)
                    			player.start();
                    	} catch(MediaException e) {
                    		System.out.println((new StringBuffer("Error al reproducir el player ")).append(e).toString());
                    	}
                        cellIndex = 0;
                        cursor++;
                        clearedCount++;
                    }
                } else {
                    cursor++;
                }
                if (cursor == 16) {
                    cursor = 0;
                    cellIndex = 0;
                    state = 5;
                }
                break;

            case 5:
                if (isRowFull(cursor)) {
                    // Rows above shift down into this index, but they were already checked, so the
                    // downward pass sees each original row once.
                    removeRow(cursor);
                    cursor++;
                } else {
                    cursor++;
                }
                if (cursor >= 16) {
                    state = 6;
                }
                break;
            case 7:
            	if (gameOverPlayer != null)
            		break;
            	try {
            		gameOverPlayer = Manager.createPlayer(getClass().getResourceAsStream("/gameover.wav"), "audio/x-wav");
                	gameOverPlayer.start();
            	} catch(MediaException e) {
            		System.out.println((new StringBuffer("Error al reproducir el player ")).append(e).toString());
            	}
            	catch (IOException e) {
                    System.out.println((new StringBuffer("Error al crear el player ")).append(e).toString());
                }
            	break;
            default:
                break;
        }
    }

    public final char getCell(char x, char y) {
        if (inBounds(x, y))
            return cells[y][x];
        return 0;
    }

    public final boolean inBounds(char x, char y) {
        return x < 10 && x >= 0 && y < 16 && y >= 0;
    }

    public final void clear() {
        for (char y = 0; y != 16; y++)
            for (char x = 0; x != 10; x++)
                setCell(x, y, '\0');

        state = 0;
        clearedCount = 0;
        // Dropping the game-over player lets the next game over play its sound again.
        if (gameOverPlayer != null)
            gameOverPlayer.close();
        gameOverPlayer = null;
    }

    public final boolean placeIfFree(Tetromino tetromino) {
        boolean valid = true;
        // Phase 0 checks every filled piece cell and phase 1 writes the type only if none
        // collided, so the board changes fully or not at all. The piece must be lifted with
        // clearPiece first, or it collides with itself.
        for (char phase = 0; phase < 2 && valid; phase++) {
            for (char r = 0; r != 4 && valid; r++) {
                for (char c = 0; c != 4 && valid; c++) {
                    char xNorm = (char)(c + tetromino.column);
                    char yNorm = (char)(r + tetromino.row);
                    char xWrapped = wrapIndex(xNorm);
                    if (phase == 0 && tetromino.cell(c, r) != 0 && collides(xWrapped, yNorm))
                        valid = false;
                    if (phase == 1 && inBounds(xWrapped, yNorm) && tetromino.cell(c, r) != 0)
                        cells[yNorm][xWrapped] = (char)tetromino.type;
                }

            }

        }

        return valid;
    }

    public final void clearPiece(Tetromino tetromino) {
        for (char r = 0; r != 4; r++) {
            for (char c = 0; c != 4; c++) {
                char xAdj = (char)(c + tetromino.column);
                char yAdj = (char)(r + tetromino.row);
                char xWrap = wrapIndex(xAdj);
                if (tetromino.cell(c, r) != 0)
                    setCell(xWrap, yAdj, '\0');
            }

        }

    }

    public final void resetCleared() {
        clearedCount = 0;
    }

    public final void resetState() {
        state = 0;
    }

    public final void idle() {
        state = 0;
    }

    public final void setCell(char x, char y, char value) {
        if (inBounds(x, y))
            cells[y][x] = value;
    }

    private final void removeRow(char y) {
        if (!inBounds('\0', y))
            return;
        if (y > 0)
            for (char ys = y; ys != 0; ys--) {
                for (char x = 0; x != 10; x++)
                    cells[ys][x] = cells[ys - 1][x];

            }

        for (char x = 0; x != 10; x++)
            cells[0][x] = '\0';

    }

    private final boolean isRowFull(char y) {
        // Out-of-range rows, such as a cursor at 16, count as not full.
        if (!inBounds('\0', y))
            return false;
        for (char x = 0; x != 10; x++)
            if (cells[y][x] == '\0')
                return false;

        return true;
    }

    private final char wrapIndex(char x) {
        if (x < 0)
            x += 10;
        else if (x >= 10)
            x -= 10;
        return x;
    }
}
