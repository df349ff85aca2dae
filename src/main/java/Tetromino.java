/**
 * Holds one falling piece: its type, rotation, board position, 4×4 cell grid and gravity interval.
 * spawn and the rotate methods reload the grid from shapes, and cell reads it for Playfield and
 * the preview drawing. Column moves wrap within 0 to 9 to match Playfield's wrapping, while row
 * moves are unbounded and left to Playfield's collision check. Each piece owns a timer: isDropDue
 * fires once per dropDelay, and moveDown restarts it.
 */
public final class Tetromino {

    /**
     * Indexed [type - 1][rotation][index], each entry holding 16 values where nonzero marks a
     * filled cell; loadShape reads index 4 × y + x into grid[x][y].
     */
    public static final int shapes[][][] = {
        {
            {
                0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 
                0, 0, 0, 1, 0, 0
            }, {
                0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 
                0, 0, 0, 0, 0, 0
            }, {
                0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 
                0, 0, 0, 1, 0, 0
            }, {
                0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 
                0, 0, 0, 0, 0, 0
            }
        }, {
            {
                0, 1, 0, 0, 0, 1, 0, 0, 1, 1, 
                0, 0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 
                1, 0, 0, 0, 0, 0
            }, {
                0, 1, 1, 0, 0, 1, 0, 0, 0, 1, 
                0, 0, 0, 0, 0, 0
            }, {
                1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 
                0, 0, 0, 0, 0, 0
            }
        }, {
            {
                0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 
                1, 0, 0, 0, 0, 0
            }, {
                0, 0, 1, 0, 1, 1, 1, 0, 0, 0, 
                0, 0, 0, 0, 0, 0
            }, {
                1, 1, 0, 0, 0, 1, 0, 0, 0, 1, 
                0, 0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 
                0, 0, 0, 0, 0, 0
            }
        }, {
            {
                0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 
                1, 0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 
                1, 0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 
                1, 0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 
                1, 0, 0, 0, 0, 0
            }
        }, {
            {
                0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 
                0, 0, 0, 0, 0, 0
            }, {
                0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 
                1, 0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 
                0, 0, 0, 0, 0, 0
            }, {
                0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 
                1, 0, 0, 0, 0, 0
            }
        }, {
            {
                0, 0, 0, 0, 1, 1, 1, 0, 0, 1, 
                0, 0, 0, 0, 0, 0
            }, {
                0, 1, 0, 0, 0, 1, 1, 0, 0, 1, 
                0, 0, 0, 0, 0, 0
            }, {
                0, 1, 0, 0, 1, 1, 1, 0, 0, 0, 
                0, 0, 0, 0, 0, 0
            }, {
                0, 1, 0, 0, 1, 1, 0, 0, 0, 1, 
                0, 0, 0, 0, 0, 0
            }
        }, {
            {
                0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 
                1, 0, 0, 0, 0, 0
            }, {
                0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 
                0, 0, 0, 0, 0, 0
            }, {
                0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 
                1, 0, 0, 0, 0, 0
            }, {
                0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 
                0, 0, 0, 0, 0, 0
            }
        }
    };
    public ElapsedTimer timer;
    public int type;
    public int rotation;
    public int dropDelay;
    public int column;
    public int row;
    /**
     * Indexed [x][y], the reverse of the board's [y][x] order.
     */
    private int grid[][];

    public Tetromino() {
        timer = new ElapsedTimer();
        grid = new int[4][4];
        dropDelay = 1000;
        type = 1;
        rotation = 0;
        column = 3;
        row = 0;
        loadShape(type, rotation);
    }

    public final void spawn(int pieceType, int level) {
        // Level 1 gives 1000 ms and each level takes 100 off: level 5 gives 600, and level 11 or
        // above would reach 0 or less, so the delay is held at 1.
        dropDelay = 1000 - (level - 1) * 100;
        if (dropDelay < 1)
            dropDelay = 1;
        type = pieceType;
        column = 3;
        row = 0;
        rotation = 0;
        loadShape(type, rotation);
    }

    public final boolean isDropDue() {
        // When due, the timer restarts, so the next fall is measured from this one.
        if (timer.hasElapsed(dropDelay))
            return true;
        return false;
    }

    public final void moveRight() {
        // Moves past either edge wrap: 9 goes to 0, and 0 goes to 9.
        column++;
        if (column >= 10)
            column = 0;
    }

    public final void moveLeft() {
        column--;
        if (column < 0)
            column = 9;
    }

    public final void moveUp() {
        row--;
    }

    public final void moveDown() {
        // Passing 0 restarts the timer, so a manual drop also delays the next gravity step by a
        // full dropDelay.
        timer.hasElapsed(0);
        row++;
    }

    public final void rotateRight() {
        // Rotation stays within 0 to 3 in both directions.
        rotation++;
        if (rotation == 4)
            rotation = 0;
        loadShape(type, rotation);
    }

    public final void rotateLeft() {
        rotation--;
        if (rotation == -1)
            rotation = 3;
        loadShape(type, rotation);
    }

    public final int cell(char x, char y) {
        // x comes first, matching grid's [x][y] layout.
        return grid[x][y];
    }

    private final void loadShape(int type, int rot) {
        char index = 0;
        for (char y = 0; y != 4; y++) {
            for (char x = 0; x != 4; x++) {
                try {
                    // A type or rotation outside the table is printed, and that cell keeps its old
                    // grid value.
                    grid[x][y] = shapes[type - 1][rot][index];
                } catch (Exception e) {
                    System.out.println((new StringBuffer("Fuera de rango: ")).append(type).append(",").append(rot).toString());
                }

                index++;
            }
        }

    }
}
