import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/*
 * TetrisMIDlet.java
 *
 * Bootstrap the Tetris game as a J2ME-compliant application model.
 *
 * When the application is started, the startApp() method is called;
 * it bootstraps the game object and then runs the main loop.
 */

public class TetrisMIDlet extends MIDlet {

    public GameMain game;

    public final void startApp() throws MIDletStateChangeException {
        game = new GameMain(this);
        if (!game.initCanvas())
            System.out.println("ERROR: GameMain.Init()");
        game.startGame();
        // The loop never exits, so startApp never returns. State 1 restarts the game at once, 2
        // runs one update per pass, 3 stores the score and goes to 1.
        for (;;)
            switch (game.state) {
                case 1:
                    game.startGame();
                    game.handleKeyPress(game.getKeyCode());
                    break;

                case 2:
                    game.update(game.getKeyCode());
                    break;

                case 3:
                    game.recordScore();
                    game.state = 1;
                    break;
            }

    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean flag) throws MIDletStateChangeException {
    }
}
