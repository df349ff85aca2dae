/*
 * Runs the game: each update call turns a key code into one move of the current piece, lets
 * Playfield advance its row-clearing steps, and redraws. Every move follows one order: clearPiece
 * lifts the piece, Tetromino changes its pose, and placeIfFree writes it back; on failure the
 * change is undone and the old pose is rewritten. At Playfield state 6 the landing is scored and
 * the next piece is spawned. The state field tells TetrisMIDlet's loop to play (2), restart (1) or
 * record a high score (3).
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/*
 * GameMain.java
 *
 * Game logic loop.
 *
 * Interconnects the game modules: Canvas, Playfield, Audio, Timer, etc.
 * Processes the inputs and implements the logic accordingly.
 *
 */

public final class GameMain {

    public int state;
    public boolean gameOver;
    private GameCanvas canvas;
    private Playfield playfield;
    private Tetromino currentPiece;
    private Tetromino nextPiece;
    private GameStats stats;
    private TimerBank highScores;
    /**
     * While set, each update forces a one-row fall until the piece lands.
     */
    private boolean dropping;
    /**
     * Hard-drop bonus, 17 minus the starting row, added once by addScore.
     */
    private char pendingBonus;
    private boolean soundOn;
    private boolean musicOn;
    public Display display;
    public Random random;
    public Player player;

    public GameMain(MIDlet midlet) {
        soundOn = true;
        playfield = new Playfield();
        currentPiece = new Tetromino();
        nextPiece = new Tetromino();
        stats = new GameStats();
        highScores = new TimerBank();
        playfield.clear();
        currentPiece.spawn(1, 1);
        nextPiece.spawn(1, 1);
        stats.score = 0;
        stats.level = 0;
        stats.lines = 0;
        dropping = false;
        stats.pieceTotal = 0;
        for (int i = 0; i < 7; i++)
            stats.piecesCount[i] = 0;

        random = new Random(System.currentTimeMillis());
        display = Display.getDisplay(midlet);
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/bip.wav"), "audio/x-wav");
            player.prefetch();
        } catch (MediaException e) {
            System.out.println((new StringBuffer("Error al crear el player ")).append(e).toString());
        } catch (IOException e) {
            System.out.println((new StringBuffer("Error al crear el player ")).append(e).toString());
        }
    }

    /**
     * Must run before startGame, which shows this canvas, and before update, which draws on it.
     */
    public final boolean initCanvas() {
        canvas = new GameCanvas(this);
        highScores.reset();
        return true;
    }

    public final void startGame() {
        state = 2;
        gameOver = false;
        currentPiece.spawn(randomPieceType(), 1);
        nextPiece.spawn(randomPieceType(), 1);
        playfield.clear();
        playfield.placeIfFree(currentPiece);
        dropping = false;
        pendingBonus = 0;
        stats.score = 0;
        stats.level = 1;
        stats.lines = 0;
        stats.pieceTotal = 0;
        for (int i = 0; i < 7; i++)
            stats.piecesCount[i] = 0;

        display.setCurrent(canvas);
    }

    public final void handleKeyPress(int key) {
        if (key == ' ')
            state = 2;
        if (key == 'S')
            musicOn = !musicOn;
        if (key == 'M')
            soundOn = !soundOn;
        canvas.refresh();
    }

    public final void update(int key) {
        // After game over, the first nonzero key ends the game: state 3 if the score beats the
        // lowest stored score, else 1; the key is then discarded.
        if (gameOver) {
            playfield.state = 7;
            if (key != 0)
                if (highScores.exceeds(stats.score))
                    state = 3;
                else
                    state = 1;
            key = 0;
        }
        // Directional constants become keypad codes so one switch serves both.
        if (key == Canvas.LEFT)
            key = Canvas.KEY_NUM4;
        if (key == Canvas.RIGHT)
            key = Canvas.KEY_NUM6;
        if (key == Canvas.DOWN)
            key = Canvas.KEY_NUM5;
        if (key == Canvas.FIRE)
            key = Canvas.KEY_NUM8;
        // isDropDue restarts its timer when it fires, so a tick that arrives while Playfield is
        // busy (state not 0) is lost, since the switch runs only in state 0.
        if (dropping || currentPiece.isDropDue())
            key = Canvas.KEY_NUM5;
		if (playfield.state == 0) switch (key) {
			case Canvas.KEY_NUM3:
			playfield.clearPiece(currentPiece);
			currentPiece.rotateLeft();
			if (!playfield.placeIfFree(currentPiece)) {
				currentPiece.rotateRight();
				playfield.placeIfFree(currentPiece);
			}
			break;

			case Canvas.KEY_NUM1:
			playfield.clearPiece(currentPiece);
			currentPiece.rotateRight();
			if (!playfield.placeIfFree(currentPiece)) {
				currentPiece.rotateLeft();
				playfield.placeIfFree(currentPiece);
			}
			break;
			case Canvas.KEY_NUM4:
			playfield.clearPiece(currentPiece);
			currentPiece.moveLeft();
			if (playfield.placeIfFree(currentPiece)) {
				// Any nonzero state blocks input; Playfield.update later in this call returns 1 to
				// 0.
				playfield.state = 1;
			} else {
				currentPiece.moveRight();
				playfield.placeIfFree(currentPiece);
			}
			break;

			case Canvas.KEY_NUM6:
			playfield.clearPiece(currentPiece);
			currentPiece.moveRight();
			if (playfield.placeIfFree(currentPiece)) {
				playfield.state = 2;
			} else {
				currentPiece.moveLeft();
				playfield.placeIfFree(currentPiece);
			}
			break;
			case Canvas.KEY_NUM8:
			dropping = true;
			// Example: a drop begun at row 3 earns 14 extra points on landing.
			pendingBonus = (char)(17 - currentPiece.row);
			break;

			case Canvas.KEY_NUM5:
			playfield.clearPiece(currentPiece);
			currentPiece.moveDown();
			// Failing to move down means the piece has landed: it goes back up a row, the drop
			// ends, and state 3 starts the full-row scan in this call's update.
			if (!playfield.placeIfFree(currentPiece)) {
				currentPiece.moveUp();
				playfield.placeIfFree(currentPiece);
				if (soundOn && player != null)
					try {
						player.start();
					}
					catch (MediaException e) {
						System.out.println((new StringBuffer("Error al reproducir el player ")).append(e).toString());
					}
				dropping = false;
				playfield.state = 3;
			}
			break;

			case 'M':
			soundOn = !soundOn;
			break;
			case 'S':
			musicOn = !musicOn;
			break;
			default:
			break;
	}
        playfield.update();
        if (playfield.state == 6 && !gameOver) {
            // A piece that landed without leaving row 0 ends the game, and no new piece is
            // spawned.
            if (currentPiece.row <= 0)
                gameOver = true;
            playfield.state = 0;
            char lines = playfield.clearedCount;
            stats.lines += lines;
            addScore(lines);
            playfield.resetCleared();
            // At most one level per landing: at level 1 the step comes when lines pass 10.
            if (stats.lines > stats.level * 10)
                stats.level++;
            if (!gameOver)
                lockPiece();
        }
        refreshViews();
    }

    private final int randomPieceType() {
        // Math.abs and % 7 + 1 give a type counted from 1, as shapes[type - 1] and
        // piecesCount[type - 1] expect.
        return Math.abs(random.nextInt()) % 7 + 1;
    }

    private final void refreshViews() {
        canvas.drawBoard(playfield);
        canvas.drawStats(stats);
        canvas.drawPiece(nextPiece);
        canvas.refresh();
    }

    private final void addScore(char rows) {
        int base;
        switch (rows) {
            case 1:
                base = 10;
                break;

            case 2:
                base = 25;
                break;

            case 3:
                base = 75;
                break;

            case 4:
                base = 300;
                break;

            default:
                base = 1;
                break;
        }
        // Base times 1 + 4 × level, plus the drop bonus: 2 rows at level 3 with bonus 14 give 25 +
        // 300 + 14 = 339; a landing with no rows still adds 1 + 4 × level.
        stats.score += base + (stats.level * 4 * base + pendingBonus);
        pendingBonus = 0;
    }

    public final void recordScore() {
        highScores.insert(stats.score);
    }

    private final void lockPiece() {
        stats.piecesCount[currentPiece.type - 1]++;
        stats.pieceTotal++;
        currentPiece.spawn(nextPiece.type, stats.level);
        currentPiece.column = 3;
        nextPiece.spawn(randomPieceType(), stats.level);
        playfield.placeIfFree(currentPiece);
    }

    public final int getKeyCode() {
        // Reading clears the pending code, so each press reaches one update only.
        int key = canvas.keyCode;
        canvas.keyCode = 0;
        return key;
    }
}
