import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    static short OffsetX = -11;
    static short OffsetY = 13;
    static final byte gridRows = 9;
    static final byte COLS = 11;
    static byte tileWidth = 22;
    static byte tileHeight = 18;
    static int centerY = OffsetX + 198;
    static byte[] frameHeights = {32, 26, 18, 12, 18, 32, 32, 18, 32, 18};
    static byte[] anchorX = {1, 1, 1, 1, 1, 1, 1, 0, 1, 0};
    static byte[] flagsB = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] eatenFlags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static byte[] frameSpans = {2, 2, 2, 2, 2, 2, 2, 1, 2, 1};
    static byte[] frameOffsets = {0, 2, 0, 0, 0, 0, 0, 1, 0, 0};
    static byte[] drawOffsetsY = {-14, -8, -5, -2, -5, -14, -14, 0, -14, 0};
    static final byte[] layerIds = {2, 1, 8};

    private Effects effects = new Effects();
    private byte trailType;
    private main midlet;
    private boolean dirty;
    private boolean clearBackground;
    private boolean dirty2;
    private boolean keepMarks;
    private Random random;
    private short currentLevel = -1;
    private byte[][] boardGrid;
    private byte[][] cellFlags;
    private byte mode;
    private byte[] spriteState;
    private byte[] spriteX;
    private byte[] spriteY;
    private short[] spriteCenterX;
    private short[] spriteCenterY;
    private int[] spriteFlags;
    private byte facingDir = -1;
    private byte spriteCount = (byte) (maxIndex + cellGap + 1);
    private byte playerIndex = (byte) (boardMarginX + cellGap);
    private byte bombSlots = 10;
    private Image[] iconImages;
    private short[] bombX;
    private short[] bombY;
    private byte[] bombState;
    private byte[] bombOwner;
    private byte[] bombSubtype;
    private byte boardHeight = (byte) (spriteCount + bombSlots);
    private byte SLOT_EMPTY = -1;
    private byte SLOT_SPRITE = 0;
    private byte SLOT_BLOCK = 1;
    private byte[] bossHealth;
    private byte[] bossFrames;
    private short[] bossXs;
    private byte[] bombCols;
    private byte[] bombRows;
    private byte[] bombTimers;
    private int score;
    private byte gameState;
    private short timeLeft = OffsetY;
    public static Image[] explosionImages = new Image[6];
    private byte fillColor = -1;
    private boolean painting = false;
    public static Graphics currentGraphics;

    // Copies one strip of the source sheet into a temporary image with the given
    // manipulation applied, then draws that image to the target.
    private void drawStrip(Graphics g, Image src, int row, int step, int dstX, int dstY, int anchor, int manipulation) {
        Image tmpBuffer = DirectUtils.createImage(src.getWidth(), step, 0);
        DirectUtils.getDirectGraphics(tmpBuffer.getGraphics()).drawImage(src, 0, -row * step, 0, manipulation);
        DirectUtils.getDirectGraphics(g).drawImage(tmpBuffer, dstX, dstY, anchor, 0);
        tmpBuffer = null;
        System.gc();
    }

    private void prepareFrame() {
        Graphics bbGraphics = midlet.menu.backBuffer.getGraphics();
        markRegion(0, 0, gridRows, COLS);
        dirty2 = true;
        clearBackground = true;
        keepMarks = true;
        buildLevel();
        updateMarks();
        painting = true;
        paint(bbGraphics);
        painting = false;
        DirectGraphics gg = DirectUtils.getDirectGraphics(bbGraphics);
        int[] xPoints = {0, getWidth(), getWidth(), 0};
        int[] yPoints = {0, 0, getHeight(), getHeight()};
        int shadeColor = 0x7A000000;
        int pointCount = 4;
    }

    private void drawBoard(Graphics g) {
        int y = OffsetY;
        for (int row = 0; row < COLS; row++) {
            int x = OffsetX;
            for (int col = 0; col < gridRows; col++) {
                if (boardGrid[col][row] != 0) {
                    g.setClip(x, y, tileWidth, tileHeight);

                    if (cellFlags[col][row] != 0) {
                        g.drawImage(explosionImages[fillColor],
                                x, y - levelLayout[col][row] * tileHeight, 0);
                    }
                }
                x += tileWidth;
            }
            y += tileHeight;
        }
    }

    private void clearCells(Graphics g) {
        int y = OffsetY;
        g.setColor(0x000000);
        g.setClip(0, 0, getWidth(), getHeight());
        for (int row = 0; row < COLS; row++) {
            int x = OffsetX;
            for (int col = 0; col < gridRows; col++) {
                if (boardGrid[col][row] != 0) {
                    if (cellFlags[col][row] != 1) {
                        switch (cellFlags[col][row]) {
                            case 0:
                                g.fillRect(x, y, tileWidth, tileHeight);
                                break;
                            case 2:
                                g.fillRect(x, y, spriteCenterX[playerIndex] >> 8, tileHeight);
                                break;
                            case 3:
                                g.fillRect(x + (spriteCenterX[playerIndex] >> 8), y, tileWidth - (spriteCenterX[playerIndex] >> 8), tileHeight);
                                break;
                            case 4:
                                g.fillRect(x, y, tileWidth, spriteCenterY[playerIndex] >> 8);
                                break;
                            case 5:
                                g.fillRect(x, y +
                                        (spriteCenterY[playerIndex] >> 8), tileWidth, tileHeight - (spriteCenterY[playerIndex] >> 8));
                                break;

                        }

                    }
                }
                boardGrid[col][row] = 0;
                x += tileWidth;
            }
            y += tileHeight;
        }
    }

    private void drawIdle(Graphics g) {
    }

    private void resetGrid() {
        markRegion(0, 0, gridRows, COLS);
        for (int col = 0; col < gridRows; col++) {
            for (int row = 0; row < COLS; row++) {
                if (mode == 0) {
                    cellFlags[col][row] = 1;
                } else {
                    cellFlags[col][row] = 0;
                }
            }
        }
    }

    void buildLevel() {
        if (mode == 0) {
            for (int col = 0; col < gridRows; col++) {
                for (int row = 0; row < COLS; row++) {
                    cellFlags[col][row] = 1;
                }
            }
        } else {
            for (int col = 0; col < gridRows; col++) {
                for (int row = 0; row < COLS; row++) {
                    cellFlags[col][row] = 0;
                    if (!keepMarks) {
                        boardGrid[col][row] = 0;
                    }
                }
            }
            keepMarks = false;
            if (mode == 1) {
                if (spriteCenterX[playerIndex] > 0) {
                    placeRect(spriteX[playerIndex] - 1, spriteY[playerIndex] - 2, 4, 1, true, false);
                    placeRect(spriteX[playerIndex] - 2, spriteY[playerIndex] - 1, 6, 1, true, false);
                    placeRect(spriteX[playerIndex] - 2, spriteY[playerIndex] - 0, 6, 1, true, false);
                    placeRect(spriteX[playerIndex] - 2, spriteY[playerIndex] + 1, 6, 1, true, false);
                    placeRect(spriteX[playerIndex] - 1, spriteY[playerIndex] + 2, 4, 1, true, false);
                    dirty = true;
                } else if (spriteCenterY[playerIndex] > 0) {
                    placeRect(spriteX[playerIndex] - 2, spriteY[playerIndex] - 1, 1, 4, false, true);
                    placeRect(spriteX[playerIndex] - 1, spriteY[playerIndex] - 2, 1, 6, false, true);
                    placeRect(spriteX[playerIndex] - 0, spriteY[playerIndex] - 2, 1, 6, false, true);
                    placeRect(spriteX[playerIndex] + 1, spriteY[playerIndex] - 2, 1, 6, false, true);
                    placeRect(spriteX[playerIndex] + 2, spriteY[playerIndex] - 1, 1, 4, false, true);
                    dirty = true;
                } else {
                    placeRect(spriteX[playerIndex] - 1, spriteY[playerIndex] - 2, 3, 1, false, false);
                    placeRect(spriteX[playerIndex] - 2, spriteY[playerIndex] - 1, 5, 1, false, false);
                    placeRect(spriteX[playerIndex] - 2, spriteY[playerIndex] - 0, 5, 1, false, false);
                    placeRect(spriteX[playerIndex] - 2, spriteY[playerIndex] + 1, 5, 1, false, false);
                    placeRect(spriteX[playerIndex] - 1, spriteY[playerIndex] + 2, 3, 1, false, false);

                    switch (facingDir) {
                        case 0:
                            markRegion(spriteX[playerIndex] - 2, spriteY[playerIndex] + 2, 1, 1);
                            markRegion(spriteX[playerIndex] - 1, spriteY[playerIndex] + 3, 1, 1);
                            markRegion(spriteX[playerIndex] - 0, spriteY[playerIndex] + 3, 1, 1);
                            markRegion(spriteX[playerIndex] + 1, spriteY[playerIndex] + 3, 1, 1);
                            markRegion(spriteX[playerIndex] + 2, spriteY[playerIndex] + 2, 1, 1);
                            dirty = true;
                            break;
                        case 1:
                            markRegion(spriteX[playerIndex] - 2, spriteY[playerIndex] - 2, 1, 1);
                            markRegion(spriteX[playerIndex] - 1, spriteY[playerIndex] - 3, 1, 1);
                            markRegion(spriteX[playerIndex] - 0, spriteY[playerIndex] - 3, 1, 1);
                            markRegion(spriteX[playerIndex] + 1, spriteY[playerIndex] - 3, 1, 1);
                            markRegion(spriteX[playerIndex] + 2, spriteY[playerIndex] - 2, 1, 1);
                            dirty = true;
                            break;
                        case 2:
                            markRegion(spriteX[playerIndex] - 2, spriteY[playerIndex] - 2, 1, 1);
                            markRegion(spriteX[playerIndex] - 3, spriteY[playerIndex] - 1, 1, 1);
                            markRegion(spriteX[playerIndex] - 3, spriteY[playerIndex] - 0, 1, 1);
                            markRegion(spriteX[playerIndex] - 3, spriteY[playerIndex] + 1, 1, 1);
                            markRegion(spriteX[playerIndex] - 2, spriteY[playerIndex] + 2, 1, 1);
                            dirty = true;
                            break;
                        case 3:
                            markRegion(spriteX[playerIndex] + 2, spriteY[playerIndex] - 2, 1, 1);
                            markRegion(spriteX[playerIndex] + 3, spriteY[playerIndex] - 1, 1, 1);
                            markRegion(spriteX[playerIndex] + 3, spriteY[playerIndex] - 0, 1, 1);
                            markRegion(spriteX[playerIndex] + 3, spriteY[playerIndex] + 1, 1, 1);
                            markRegion(spriteX[playerIndex] + 2, spriteY[playerIndex] + 2, 1, 1);
                            dirty = true;
                            break;

                    }

                    facingDir = -1;
                }
            }
        }
    }

    private void drawOpening(Graphics g) {
        if (--timeLeft > 0) {
            g.setColor(0);
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            markRegion(0, 0, gridRows, COLS);
            dirty2 = true;
            clearBackground = true;
            gameState = 0;
            undoMove();
        }
    }

    private void drawClosing(Graphics g) {
        if (--timeLeft > 0) {
            g.setColor(0);
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            markRegion(0, 0, gridRows, COLS);
            dirty2 = true;
            clearBackground = true;
            gameState = 0;
            markMoved();
        }
    }

    private void markRegion(int x, int y, int w, int h) {
        if (h + y > COLS) {
            h = COLS - y;
        }
        if (w + x > gridRows) {
            w = gridRows - x;
        }
        int iy1 = y > 0 ? y : 0;
        for (int iy = iy1; iy < y + h; ++iy) {
            int ix1 = x > 0 ? x : 0;
            for (int ix = ix1; ix < x + w; ++ix) {
                boardGrid[ix][iy] = 1;
            }
        }
    }

    private boolean regionOccupied(int x, int y, int w, int h) {
        if (h + y > COLS) {
            h = COLS - y;
        }
        if (w + x > gridRows) {
            w = gridRows - x;
        }
        int iy1 = y > 0 ? y : 0;
        for (int iy = iy1; iy < y + h; ++iy) {
            int ix1 = x > 0 ? x : 0;
            for (int ix = ix1; ix < x + w; ++ix) {
                if (boardGrid[ix][iy] == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    private void placeRect(int x, int y, int w, int h, boolean useEdgesX, boolean useEdgesY) {
        int finalHeight = h;
        int finalWidth = w;
        if (h + y > COLS) {
            finalHeight = COLS - y;
        }
        if (w + x > gridRows) {
            finalWidth = gridRows - x;
        }
        int iy1 = y > 0 ? y : 0;
        for (int iy = iy1; iy < y + finalHeight; ++iy) {
            int ix1 = x > 0 ? x : 0;
            for (int ix = ix1; ix < x + finalWidth; ++ix) {
                boardGrid[ix][iy] = 1;
                cellFlags[ix][iy] = 1;
                if (useEdgesX && ix == x) {
                    cellFlags[ix][iy] = 2;
                } else if (useEdgesX && ix == x + w - 1) {
                    cellFlags[ix][iy] = 3;
                }
                if (useEdgesY && iy == y) {
                    cellFlags[ix][iy] = 4;
                } else if (useEdgesY && iy == y + h - 1) {
                    cellFlags[ix][iy] = 5;
                }
            }
        }
    }

    private void spawnSprite(byte state, short tx, short ty, byte owner) {
        for (int i = (int) (bombSlots - 1); i >= 0; --i) {
            if (this.bombState[i] != -1) continue;
            switch (state) {
                case 0:
                case 1:
                    this.bombState[i] = state;
                    this.bombX[i] = tx;
                    this.bombY[i] = ty;
                    this.bombOwner[i] = owner;
                    if (this.spriteState[this.bombOwner[i]] != 2 && this.spriteState[this.bombOwner[i]] != 3) {
                        this.bombSubtype[i] = 0;
                        break;
                    }
                    this.bombSubtype[i] = 1;
                    break;

            }
            break;
        }

    }


    private void convertCell(int x, int y) {
        if (levelLayout[x][y] == 'h') {
            clearMark(currentLevel, x, y);
            levelLayout[x][y] = 9;
            y--;
            if (y >= 0) {
                switch (levelLayout[x][y]) {
                    case '\n':
                    case '\u000f':
                    case '\u0015':
                    case '\u001e':
                    case '\u001f':
                        levelLayout[x][y] = 22;
                        boardGrid[x][y] = 1;
                        break;
                }
            }
        }
    }

    private int findCollision(int i) {
        int res = -1;
        for (int j = bombSlots - 1; j >= 0; --j) {
            if (j == i || bombState[j] == -1
                    || abs(bombX[i] - bombX[j]) >= tileWidth >> 1
                    || abs(bombY[i] - bombY[j]) >= tileHeight >> 1) {
                continue;
            }
            res = j;
            break;
        }

        return res;
    }

    private void moveSprite(int index, boolean left) {
        dirty = true;

        int x = bombX[index] / tileWidth;
        int y = bombY[index] / tileHeight;
        int py = bombY[index] - y * tileHeight;

        int col = left ? x : x + 1;
        boardGrid[x][y] = 1;
        if (x < 8) {
            boardGrid[x + 1][y] = 1;
        }
        if (y < 10) {
            if (py > 7) {
                boardGrid[x][y + 1] = 1;
                if (x < 8) {
                    boardGrid[x + 1][y + 1] = 1;
                }

            }
        }
        if (left && bombX[index] < OffsetX || !left && (bombX[index] >= centerY || x + 1 >= 9)) {
            bombState[index] = -1;
        } else if (!isPassable(col, y)) {
            bombState[index] = -1;
            effects.spawn((byte) 3, (x + 1) * tileWidth + OffsetX - 1, bombY[index] + 17, left ? 2 : 3, (byte) 11);
            convertCell(col, y);
        } else if (py > 7 && !isPassable(col, y + 1)) {
            bombState[index] = -1;
            effects.spawn((byte) 3, (x + 1) * tileWidth + OffsetX - 1, bombY[index] + 17, left ? 2 : 3, (byte) 11);
            convertCell(col, y + 1);
        } else {
            bombX[index] += (left ? -6 : 6);
        }
        if ((random.nextInt() & 1) == 0) {
            effects.spawn(trailType, bombX[index] + 10, bombY[index] + 17, bombY[index] + 21, (byte) 11);
        }
        int coll = findCollision(index);
        if (coll != -1) {
            if (coll < index) {
                int sx = bombX[coll] / tileWidth;
                int sy = bombY[coll] / tileHeight;
                boardGrid[sx][sy] = 1;
                if (sx < 8) {
                    boardGrid[sx + 1][sy] = 1;
                }
                if (sy < 10) {
                    if (((bombY[(int) coll] - sy * tileHeight)) > 0) {
                        boardGrid[sx][sy + 1] = 1;
                        if (sx < 8) {
                            boardGrid[sx + 1][sy + 1] = 1;
                        }
                    }
                }
            }
            this.bombState[index] = -1;
            this.bombState[coll] = -1;
            effects.spawn((byte) 0, (bombX[coll] - bombX[index] + tileWidth >> 1)
                    + bombX[index], (bombY[coll] - bombY[index] + tileHeight >> 1)
                            + bombY[index], 0, (byte) 11);
            midlet.playTrack(3, false);
        }
    }

    private void updateSprites() {
        for (int i = bombSlots - 1; i >= 0; --i) {
            switch (this.bombState[i]) {
                case 0:
                    moveSprite(i, true);
                    break;
                case 1:
                    moveSprite(i, false);
                    break;

            }
        }
    }

    private void drawSprite(Graphics g, int x) {
        currentGraphics = g;
        if (this.bombState[x] == -1) {
            return;
        }

        int py = bombY[x] / tileHeight;
        int dy = bombY[x] - py * tileHeight;
        switch (this.bombState[x]) {
            case 0: {
                if (regionOccupied(bombX[x] / tileWidth, py, 2, dy > 7 ? 2 : 1) == false) {
                    return;
                }
                markRegion(bombX[x] / tileWidth, py, 2, dy > 7 ? 2 : 1);
                if (painting) {
                    drawStrip(g, iconImages[0], 0,
                            iconImages[0].getHeight() / 3, bombX[x] + OffsetX,
                            bombY[x] + OffsetY - this.bombSubtype[x] * 9, 20, 0x2000);
                } else {
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                    g.setClip(bombX[x] + OffsetX, bombY[x] + OffsetY, 19, 9);
                    Image img = iconImages[0];
                    int dx = bombX[x] + OffsetX;
                    int y = bombY[x] + OffsetY - this.bombSubtype[x] * 9;
                    int transform = 0x2000;
                    int anchor = 20;
                    ImageCache.drawRotated(currentGraphics, img, dx, y, anchor, transform);
                }
                break;
            }
            case 1: {
                if (regionOccupied(bombX[x] / tileWidth, py, 2, dy > 7 ? 2 : 1) == false) {
                    return;
                }
                markRegion(bombX[x] / tileWidth, py, 2, dy > 7 ? 2 : 1);

                g.setClip(bombX[x] + OffsetX, bombY[x] + OffsetY, 19, 9);
                g.drawImage(iconImages[0], bombX[x] + OffsetX, bombY[x] + OffsetY - this.bombSubtype[x] * 9, 20);

                break;
            }
        }
    }

    // Collects live bombs and sprites into the draw slots and orders them by their y depth.
    private void sortSlots() {
        int j;
        int i;
        for (i = this.boardHeight - 1; i >= 0; --i) {
            this.bossFrames[i] = 0;
            this.bossXs[i] = 0;
            this.bossHealth[i] = this.SLOT_EMPTY;
        }
        for (i = this.bombSlots - 1; i >= 0; --i) {
            if (this.bombState[i] == -1) {
                continue;
            }
            for (int j2 = this.boardHeight - 1; j2 >= 0; --j2) {
                if (this.bossHealth[j2] != this.SLOT_EMPTY) {
                    continue;
                }
                this.bossHealth[j2] = this.SLOT_SPRITE;
                this.bossFrames[j2] = (byte) i;
                switch (this.bombState[i]) {
                    case 0:
                    case 1:
                        this.bossXs[j2] = this.bombY[i];
                        break;

                }
                break;
            }
        }
        for (i = spriteCount - 1; i >= 0; --i) {
            int j2;
            if (this.spriteState[i] == -1 || this.spriteState[i] == -2) continue;
            for (j2 = this.boardHeight - 1; j2 >= 0; --j2) {
                if (this.bossHealth[j2] != this.SLOT_EMPTY) continue;
                this.bossHealth[j2] = this.SLOT_BLOCK;
                this.bossFrames[j2] = (byte) i;
                if ((this.spriteFlags[i] & 4) > 0) {
                    this.bossXs[j2] = 210;
                    break;
                }
                this.bossXs[j2] = (short) (this.spriteY[i] * tileHeight + (this.spriteCenterY[i] >> 8));
                break;
            }
        }
        for (i = this.boardHeight - 1; i >= 0; --i) {
            if (this.bossHealth[i] == -1) continue;
            if (this.bossHealth[i] == -2) continue;
            for (j = i; j >= 0; --j) {
                short tmp;
                byte tmp2;
                byte tmp3;
                if (this.bossHealth[j] == -1 || this.bossHealth[j] == -2 || this.bossXs[i] >= this.bossXs[j])
                    continue;
                tmp = this.bossXs[i];
                this.bossXs[i] = this.bossXs[j];
                this.bossXs[j] = tmp;
                tmp2 = this.bossHealth[i];
                this.bossHealth[i] = this.bossHealth[j];
                this.bossHealth[j] = tmp2;
                tmp3 = this.bossFrames[i];
                this.bossFrames[i] = this.bossFrames[j];
                this.bossFrames[j] = tmp3;
            }
        }
    }

    private void addEffect(int x, int y, int type) {
        for (int j = 15; j >= 0; --j) {
            if (bombTimers[j] != -1) {
                continue;
            }
            bombTimers[j] = (byte) type;
            bombCols[j] = (byte) x;
            bombRows[j] = (byte) y;
            break;
        }
    }

    // Inserts the current score into the stored top five, keeping it sorted.
    private void recordScore() {
        int[] scrs = new int[5];
        midlet.readProgress(scrs);
        int pos;
        for (pos = 0; pos < 5 && score <= scrs[pos]; ++pos) {
            if (score != scrs[pos]) {
                continue;
            }
            return;
        }
        if (pos == 5) {
            return;
        }
        for (int i = 4; i > pos; --i) {
            scrs[i] = scrs[i - 1];
        }
        scrs[pos] = score;
        midlet.saveProgress(scrs);
    }

    private void updateStats(int index, int value) {
        int[] stats = new int[7];
        midlet.readScores(stats);
        if (stats[index] == -1 || value < stats[index]) {
            stats[index] = value;
        }
        midlet.saveScores(stats);
    }
}
