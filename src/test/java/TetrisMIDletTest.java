/*
 * JUnit tests that boot the Tetris MIDlet once in MicroEmulator's headless host and then drive the
 * live game from outside. startPhone waits until a game is running and takes its canvas, playfield
 * and stats by reflection. Each test first forces a fresh game through newGame, with a scripted
 * Random that fixes the piece order. It then sends keys through the canvas and polls the board
 * cells, score fields or screen pixels with await, since the game changes them on its own thread.
 * All tests share that one game, so each one resets it first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Random;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * The game as MicroEmulator's headless host runs it: one MIDlet for the JVM,
 * its never-ending startApp on a thread of its own, the keys pressed through
 * the canvas as the host presses them.
 */
public class TetrisMIDletTest {

    static GameMain game;
    static GameCanvas canvas;
    static Playfield playfield;
    static GameStats stats;

    @BeforeClass
    public static void startPhone() throws Exception {
        Thread phone = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "TetrisMIDlet"}));
        // A daemon thread, so the JVM can still exit after the tests although startApp never
        // returns.
        phone.setDaemon(true);
        phone.start();
        // State 2 is what the game reaches once a game has started, so the fields read below
        // already exist.
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof TetrisMIDlet
                && ((TetrisMIDlet) MIDletBridge.getCurrentMIDlet()).game != null
                && ((TetrisMIDlet) MIDletBridge.getCurrentMIDlet()).game.state == 2);
        game = ((TetrisMIDlet) MIDletBridge.getCurrentMIDlet()).game;
        // getDeclaredField looks only at the runtime class, so each name must be declared on that
        // exact class.
        canvas = (GameCanvas) field(game, "canvas");
        playfield = (Playfield) field(game, "playfield");
        stats = (GameStats) field(game, "stats");
    }

    @Test
    public void startShowsPieceFallingOnDrawnBoard() throws Exception {
        newGame(sequence());
        Tetromino piece = current();
        assertEquals(3, piece.column);
        assertEquals(1, piece.type);
        await(() -> piece.row == 1 && cells()[4][4] == 1 && cells()[0][4] == 0);
        // Cells are 8 pixels square, so (35, 35) lies 3 pixels inside cell (4, 4).
        await(() -> rgb(4 * 8 + 3, 4 * 8 + 3) == 0x00ffff);       // the falling I on the board
        await(() -> rgb(86, 1) == 0x505050 && rgb(99, 9) == 0x0000ff); // the next piece (a J) in its box
        await(() -> rgb(126, 50) == 0x282828);                      // the panel right of the board
        await(() -> greenPixels() > 0);                             // XOCO and the figures
    }

    @Test
    public void oneKeyPressMovesOrTurnsThePieceOnce() throws Exception {
        newGame(sequence());
        Tetromino piece = current();
        // A delay of 60000 ms keeps gravity from moving the piece during the presses.
        piece.dropDelay = 60000;
        press(52);
        assertEquals(2, piece.column);
        press(54);
        assertEquals(3, piece.column);
        // From column 3, four left moves go 2, 1, 0 and then wrap to 9.
        for (int i = 0; i < 4; i++)
            press(52);
        assertEquals(9, piece.column);
        assertEquals(1, cells()[0][0]); // past the left side, the I comes in at the right and wraps to column 0
        // Going right from 9 wraps back to 0.
        press(54);
        assertEquals(0, piece.column);
        press(49);
        assertEquals(1, piece.rotation);
        press(51);
        assertEquals(0, piece.rotation);
        press(53);
        assertEquals(1, piece.row);
        cells()[2][2] = 7;              // a move or a turn into blocks is undone
        press(54);
        press(49);
        assertEquals(0, piece.column);
        assertEquals(0, piece.rotation);
        assertEquals(7, cells()[2][2]);
        cells()[2][2] = 0;
        land();
        assertEquals(1, cells()[15][1]);
        assertEquals(1, cells()[12][1]);
    }

    @Test
    public void landedPieceLocksAndTheNextComesIn() throws Exception {
        newGame(sequence());
        current().dropDelay = 60000;
        land();
        for (int y = 12; y < 16; y++)
            assertEquals(1, cells()[y][4]);
        assertEquals(2, current().type);
        assertEquals(0, current().row);
        assertEquals(3, next().type);
        assertEquals(2, cells()[0][4]);          // the J is on the board
        assertEquals(1 * (1 + 4) + 17, stats.score); // the landing scores, with the drop bonus of row 0
    }

    @Test
    public void fullRowsAreClearedCountedScoredAndTheLevelRises() throws Exception {
        newGame(onlyI());
        current().dropDelay = 60000;
        char[][] cells = cells();
        for (int x = 0; x < 10; x++)
            if (x != 4)
                cells[14][x] = cells[15][x] = 7;
        cells[13][0] = 2;
        stats.lines = 9;
        playfield.player = null; // a line sound that could not be made
        land();
        // Both rows are cleared and everything above drops two: old row 13 becomes row 15 and old
        // row 12 (the I's top) becomes row 14.
        assertArrayEquals(new char[] {2, 0, 0, 0, 1, 0, 0, 0, 0, 0}, cells[15]);
        assertArrayEquals(new char[] {0, 0, 0, 0, 1, 0, 0, 0, 0, 0}, cells[14]);
        assertEquals(0, cells[13][0]);
        // The count of 9 plus 2 cleared rows gives 11, which crosses into level 2.
        assertEquals(11, stats.lines);
        assertEquals(25 * (1 + 4) + 17, stats.score);
        assertEquals(2, stats.level);
        assertEquals(900, current().dropDelay);
    }

    @Test
    public void shownScoreReachesTheScore() throws Exception {
        newGame(onlyI());
        land();
        land();
        // The shown score only catches up over time, so it is polled rather than compared at once.
        await(() -> canvas.displayedScore == stats.score);
        assertTrue(stats.score > 0);
    }

    @Test
    public void keyMTurnsTheLandingSoundOffAndOn() throws Exception {
        newGame(onlyI());
        final int[] starts = {0};
        // A proxy Player that only counts start calls and returns null from every method.
        game.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("start"))
                        starts[0]++;
                    return null;
                });
        // Key 77 (M) mutes, so the next landing must not start the sound.
        press(77);
        land();
        assertEquals(0, starts[0]);
        press(77);
        land();
        assertEquals(1, starts[0]);
        game.player = null; // a landing sound that could not be made
        // Landing with no player must not throw.
        land();
    }

    @Test
    public void gameOverThenAKeyRecordsTheScoreAndStartsAnew() throws Exception {
        newGame(onlyI());
        current().dropDelay = 60000;
        for (int y = 4; y < 16; y++)
            cells()[y][4] = 7;
        Player line = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> null);
        playfield.player = line;
        press(56);
        await(() -> game.gameOver && playfield.gameOverPlayer != null);
        Player over = playfield.gameOverPlayer;
        // The loop keeps running while the game is over; after 100 ms the game-over player must
        // still be the same instance.
        Thread.sleep(100);
        assertSame(over, playfield.gameOverPlayer); // the game-over sound is made once
        assertEquals(1, cells()[0][4]); // the board stays
        assertEquals(7, cells()[15][4]);
        int score = stats.score;
        press(53);
        await(() -> game.state == 2 && stats.score == 0 && stats.pieceTotal == 0);
        // The finished score goes into the best-scores bank; it is the highest recorded so far, so
        // it sits in slot 0.
        assertEquals(score, ((TimerBank) field(game, "highScores")).counters[0].value);
        assertFalse(game.gameOver);
        assertEquals(0, stats.lines);
        assertEquals(1, stats.level);
        assertEquals(0, cells()[15][4]);
        assertSame(line, playfield.player); // the rows keep their own sound
        assertNull(playfield.gameOverPlayer);
    }

    @Test
    public void bestScoresStayHighestFirst() {
        TimerBank bank = new TimerBank();
        for (int i = 1; i <= 10; i++)
            bank.insert(i * 10);
        // 55 goes between 60 and 50 and pushes 10 out of the ten slots.
        bank.insert(55);
        int[] values = new int[10];
        for (int i = 0; i < 10; i++)
            values[i] = bank.counters[i].value;
        assertArrayEquals(new int[] {100, 90, 80, 70, 60, 55, 50, 40, 30, 20}, values);
        // A score equal to the lowest kept score does not count as exceeding it.
        assertFalse(bank.exceeds(20));
        assertTrue(bank.exceeds(21));
    }

    // pieces I, J, L, O, S, T, Z, I, ... in turn
    static Random sequence() {
        return new Random() {
            // Starts at 0 and rises by one per call, which the game turns into the repeating order
            // above.
            int n;

            public int nextInt() {
                return n++;
            }
        };
    }

    static Random onlyI() {
        return new Random() {
            public int nextInt() {
                // Always 0, the I.
                return 0;
            }
        };
    }

    // a new game, as the loop starts one in state 1, with its pieces drawn from random and a full second before the first drop
    static void newGame(Random random) throws Exception {
        game.random = random;
        // A fresh timer restarts the wait before the first drop.
        current().timer = new ElapsedTimer();
        // A value no running game would hold, which is reset to 0 only when the loop starts the
        // new game, so the wait below tells when the restart is done.
        stats.piecesCount[6] = -100;
        game.state = 1;
        await(() -> stats.piecesCount[6] == 0);
    }

    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        // The pauses give the game's loop thread time to handle the press before the release and
        // the next key.
        Thread.sleep(50);
        canvas.keyReleased(key);
        Thread.sleep(50);
    }

    static void land() throws Exception {
        // Key 56 drops the piece; a landing is seen when the piece total goes up by one.
        int pieces = stats.pieceTotal;
        press(56);
        await(() -> stats.pieceTotal == pieces + 1);
        // Extra time for the lock, line clear and next piece to settle before the caller checks.
        Thread.sleep(50);
    }

    static Tetromino current() throws Exception {
        return (Tetromino) field(game, "currentPiece");
    }

    static Tetromino next() throws Exception {
        return (Tetromino) field(game, "nextPiece");
    }

    static char[][] cells() throws Exception {
        return (char[][]) field(playfield, "cells");
    }

    static int rgb(int x, int y) {
        int[] pixel = new int[1];
        canvas.buffer.getRGB(pixel, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, so alpha is masked off before comparing with plain RGB colours.
        return pixel[0] & 0xffffff;
    }

    static int greenPixels() {
        int[] pixels = new int[48 * 60];
        // A 48 by 60 pixel block of the side panel starting at (80, 65), one row of 48 per scan
        // line.
        canvas.buffer.getRGB(pixels, 0, 48, 80, 65, 48, 60);
        int n = 0;
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] & 0xffffff) == 0x00ff00)
                n++;
        return n;
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void await(Check check) throws Exception {
        // Polls every 5 ms for up to 5 seconds, and returns as soon as the check holds.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5))
            if (check.holds())
                return;
        // Fails the test once the 5 seconds are over.
        fail("no se cumplió a tiempo");
    }
}
