/*
 * Composes each frame in an off-screen image, copies it to the full screen on repaint, and turns
 * key events into one pending key code. GameMain draws the board, stats and preview into the
 * buffer, then calls refresh to show it. Cell values index tileImages directly.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * GameCanvas.java
 *
 * Provide a canvas to draw the game elements.
 *
 * The GUI used for drawing the game elements. All graphics are based on
 * images in predetermined locations. Keypad Input is also handled here.
 *
 */

public final class GameCanvas extends FullCanvas {

    public Image buffer;
    public Image background;
    public Image nextImage;
    public Graphics bufferGraphics;
    public int keyState;
    public int keyCode;
    /**
     * Loaded from /0.png to /8.png; a cell value of 0 to 8 picks its image, 8 being what Playfield
     * writes into rows being cleared.
     */
    public Image tileImages[];
    /**
     * Trails stats.score, so a rise counts up over several frames.
     */
    public int displayedScore;

    public GameCanvas(GameMain game) {
        keyState = 0;
        keyCode = 0;
        displayedScore = 0;
        tileImages = new Image[9];
        try {
            buffer = Image.createImage(getWidth(), getHeight());
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
            for (int i = 0; i < tileImages.length; i++)
                tileImages[i] = Image.createImage((new StringBuffer("/")).append(i).append(".png").toString());

            background = Image.createImage("/background.png");
            nextImage = Image.createImage("/next.png");
        } catch (Exception e) {
            System.out.println((new StringBuffer("Error creando imagenes: ")).append(e.toString()).toString());
        }
    }

    public final void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, 0);
    }

    public final void keyPressed(int key) {
        keyCode = key;
        // A press is kept only when no key is down; a further press or a repeat before release
        // clears keyCode and just counts, so a held key is delivered once.
        if (keyState == 0) {
            keyState = 1;
        } else {
            keyCode = 0;
            keyState++;
        }
    }

    public final void keyReleased(int key) {
        keyState = 0;
        keyCode = 0;
    }

    public final void keyRepeated(int key) {
        keyPressed(key);
    }

    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    public final void drawBoard(Playfield playfield) {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        // The board is 10 cells of 8 pixels, 80 wide, so the side panel starts at x = 80.
        bufferGraphics.drawImage(background, 80, 0, 0);
        for (char y = 0; y != 16; y++) {
            for (char x = 0; x != 10; x++)
                drawTile(playfield.getCell(x, y), x * 8, y * 8);

        }

    }

    public final void drawStats(GameStats stats) {
        if (stats.score > displayedScore)
            displayedScore += (stats.score - displayedScore + 9) / 10;
        if (stats.score < displayedScore && displayedScore > 0)
            displayedScore = stats.score;
        bufferGraphics.setColor(0x00FF00);
        bufferGraphics.drawString("XOCO", 85, 65, 0);
        bufferGraphics.drawString((new StringBuffer()).append(displayedScore).toString(), 85, 80, 0);
        bufferGraphics.drawString((new StringBuffer("LN:")).append(stats.lines).toString(), 85, 95, 0);
        bufferGraphics.drawString((new StringBuffer("LV:")).append(stats.level).toString(), 85, 110, 0);
    }

    public final void drawPiece(Tetromino tetromino) {
        bufferGraphics.drawImage(nextImage, 85, 0, 0);
        for (char y = 0; y < 4; y++) {
            for (char x = 0; x < 4; x++)
                if (tetromino.cell(x, y) != 0)
                    drawTile((char)tetromino.type, 8 * x + 89, y * 8);

        }

    }

    private final void drawTile(char tile, int x, int y) {
        bufferGraphics.drawImage(tileImages[tile], x, y, 0);
    }
}
