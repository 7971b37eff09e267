import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Full-canvas game board: layout, player, bombs, and timers.
public class GameScreen extends FullCanvas implements Runnable {
    static short initialOffset = -11;
    static short offsetY = 13;
    final static byte ROWS = 9;
    final static byte COLS = 11;
    static byte tileWidth = 22;
    static byte tileHeight = 18;
    /**
     * -11 + 198 = 187.
     */
    static int boardEndX = initialOffset + 198;
    /**
     * The tables below are indexed by actor state 0 to 9. baseHeights is used as the clip width of
     * one frame and frameHeights as its height.
     */
    static byte[] baseHeights = {22, 18, 22, 16, 22, 22, 22, 22, 22, 22};
    static byte[] frameHeights = {32, 26, 18, 12, 18, 32, 32, 18, 32, 18};
    /**
     * flagsB and anchorX are subtracted from the actor's cell to give the region origin.
     * eatenFlags and heightPad give its width and height in cells.
     */
    static byte[] anchorX = {1, 1, 1, 1, 1, 1, 1, 0, 1, 0};
    static byte[] flagsB = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] eatenFlags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static byte[] heightPad = {2, 2, 2, 2, 2, 2, 2, 1, 2, 1};
    /**
     * Pixel offsets added to the actor position before drawing, per state.
     */
    static byte[] drawOffsetX = {0, 2, 0, 0, 0, 0, 0, 1, 0, 0};
    static byte[] drawOffsetY = {-14, -8, -5, -2, -5, -14, -14, 0, -14, 0};
    static final byte[] stepSizes = {2, 1, 8};
    private EffectLayer effects = new EffectLayer();
    private main midlet;
    private boolean dirty;
    private boolean clearBackground;
    private boolean dirty2;
    private short currentLevel = -1;
    private byte[][] boardGrid;
    private byte[][] cellFlags;
    public static Image[] frameImages; // Cached frame strip images keyed by entity type
    private Image shadowImage;
    private short[] actorXs;
    private byte[] actorStates;
    private byte[] cellX;
    private byte[] cellY;
    private byte[] moveDir;
    private byte[] actorDelayA;
    private short[] subX;
    private short[] subY;
    private int[] posX;
    private int[] posY;
    private int[] actionMask;
    private byte[][][] frameOffsets;
    private byte[][][] frameEffects;
    /**
     * The player's index follows the enemy and item actors in the actor arrays.
     */
    private byte playerIndex = (byte) (enemyCount + itemActorCount);
    /**
     * Number of sorted draw slots walked in paint.
     */
    private byte boardHeight = (byte) (actorSlotCount + extraSlotCount);
    private byte SLOT_EMPTY = -1;
    private byte SLOT_SPRITE = 0;
    private byte SLOT_BLOCK = 1;
    private byte[] bossHealth;
    private byte[] bossFrames;
    public static Image bombImage;
    private byte[] bombCols;
    private byte[] bombRows;
    private byte[] bombTimers;
    private byte menuCursor;
    private byte pendingItemIndex;
    private byte gameState;
    private byte animFrame = 0;
    public static Image[] digitImages = new Image[4];
    private byte[] itemCols;
    private byte[] itemRows;
    private byte[] frames;
    private byte[] cellBuffer;
    private boolean painting = false;
    private Image messageBuffer;
    private boolean hasSavedGame = false;
    public static Graphics currentGraphics;

    /**
     * Loading and level-end screens set dirty so the next frame repaints in full. Every menu state
     * returns before the board, and only the in-game state falls through to the board pass.
     */
    public void paint(Graphics g) {
        if (gameState == 19) {
            drawLoadingScreen(g);
            dirty = true;
            return;
        }
        if (gameState == 21) {
            drawLevelEndScreen(g);
            dirty = true;
            return;
        }
        // One-shot: cleared after the background has been drawn once.
        if (clearBackground) {
            drawBackground(g);
            clearBackground = false;
        }
        if (gameState == 2) {
            drawMainMenu(g);
            return;
        }
        if (gameState == 29) {
            drawSubMenu(g);
            return;
        }
        if (gameState == 1) {
            drawSplashScreen(g);
            return;
        }
        if (gameState == 14) {
            drawInfoScreen(g);
            return;
        }
        if (gameState == 4) {
            midlet.menu.dirtyFlags |= 2;
            midlet.menu.drawHelpPage(g, this.menuCursor);
            return;
        }
        if (gameState == 5) {
            // Each menu resets the clip first, since earlier passes can leave it narrowed to one
            // sprite or cursor cell.
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // Titles are drawn black one pixel right and down, then light yellow on top, giving a
            // drop shadow.
            g.setColor(0);
            g.drawString("Options", 89, 6, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Options", 88, 5, Graphics.TOP | Graphics.HCENTER);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            midlet.menu.drawMenuItem(g, midlet.musicEnabled ? "Sound: On" : "Sound: Off", 88, 70, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 0);
            midlet.menu.drawBackButton(g);
            this.setSelectionColor(g, this.menuCursor);
            midlet.menu.drawLeftSoftKey(g, "Select");
            // The cursor icon is frame strip 0 clipped to one frame. Its frame comes from
            // frameOffsets[0][1] and changes every 4 ticks of animFrame. Cursor 2 gives y = 57 +
            // 40 = 97.
            g.setClip(17, 57 + this.menuCursor * 20, baseHeights[0], frameHeights[0]);
            g.drawImage(frameImages[0], 17, 57 + this.menuCursor * 20 - (int) this.frameOffsets[0][1][this.animFrame >> 2] * (int) frameHeights[0], Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (gameState == 3) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString("GAME PAUSED", 89, 6, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("GAME PAUSED", 88, 5, Graphics.TOP | Graphics.HCENTER);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            midlet.menu.drawMenuItem(g, "Continue", 88, 55, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 0);
            midlet.menu.drawMenuItem(g, "Help", 88, 75, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 1);
            midlet.menu.drawMenuItem(g, "Save Game", 88, 95, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 2);
            midlet.menu.drawMenuItem(g, "Load Game", 88, 115, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 3);
            midlet.menu.drawMenuItem(g, "Options", 88, 135, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 4);
            midlet.menu.drawMenuItem(g, "Quit to Menu", 88, 155, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 5);
            midlet.menu.drawMenuItem(g, "Quit Game", 88, 175, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 6);
            midlet.menu.drawLeftSoftKey(g, "Select");
            // Pause items start at y 55 and step 20, so the cursor is lifted 15 px: cursor 0 sits
            // at y 42.
            g.setClip(17, 57 + this.menuCursor * 20 - 15, baseHeights[0], frameHeights[0]);
            g.drawImage(frameImages[0], 17, 57 + this.menuCursor * 20 - 15 - (int) this.frameOffsets[0][1][this.animFrame >> 2] * (int) frameHeights[0], Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (gameState == 6) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString("GAME OVER", 89, 26, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("GAME OVER", 88, 25, Graphics.TOP | Graphics.HCENTER);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            midlet.menu.drawMenuItem(g, "Restart Level", 88, 70, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 0);
            midlet.menu.drawMenuItem(g, "Load Game", 88, 90, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 1);
            midlet.menu.drawMenuItem(g, "Quit to Menu", 88, 110, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 2);
            midlet.menu.drawLeftSoftKey(g, "Select");
            g.setClip(17, 57 + this.menuCursor * 20, baseHeights[0], frameHeights[0]);
            g.drawImage(frameImages[0], 17, 57 + this.menuCursor * 20 - (int) this.frameOffsets[0][1][this.animFrame >> 2] * (int) frameHeights[0], Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (15 == gameState) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString("Save Game", 89, 6, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Save Game", 88, 5, Graphics.TOP | Graphics.HCENTER);
            midlet.menu.drawSaveSlot(g, (byte) 0, 32, 56, 0, this.menuCursor == 0);
            midlet.menu.drawSaveSlot(g, (byte) 1, 32, 96, 0, this.menuCursor == 1);
            midlet.menu.drawSaveSlot(g, (byte) 2, 32, 136, 0, this.menuCursor == 2);
            midlet.menu.drawBackButton(g);
            midlet.menu.drawLeftSoftKey(g, "Select");
            this.setSelectionColor(g, this.menuCursor);
            // Cursor 3 is the back button, which gets no icon.
            if (this.menuCursor < 3) {
                g.setClip(8, 48 + this.menuCursor * 40, baseHeights[0], frameHeights[0]);
                g.drawImage(frameImages[0], 8, 48 + this.menuCursor * 40 - (int) this.frameOffsets[0][1][this.animFrame >> 2] * (int) frameHeights[0], Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (25 == gameState || 26 == gameState) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString("Load Game", 89, 6, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Load Game", 88, 5, Graphics.TOP | Graphics.HCENTER);
            midlet.menu.drawSaveSlot(g, (byte) 0, 32, 56, 0, this.menuCursor == 0);
            midlet.menu.drawSaveSlot(g, (byte) 1, 32, 96, 0, this.menuCursor == 1);
            midlet.menu.drawSaveSlot(g, (byte) 2, 32, 136, 0, this.menuCursor == 2);
            midlet.menu.drawLeftSoftKey(g, "Select");
            midlet.menu.drawBackButton(g);
            this.setSelectionColor(g, this.menuCursor);
            if (this.menuCursor < 3) {
                g.setClip(8, 44 + this.menuCursor * 40, baseHeights[0], frameHeights[0]);
                g.drawImage(frameImages[0], 8, 44 + this.menuCursor * 40 - (int) this.frameOffsets[0][1][this.animFrame >> 2] * (int) frameHeights[0], Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (16 == gameState) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            // pendingItemIndex is 0-based and is shown 1-based.
            g.drawString("Overwrite Slot " + (this.pendingItemIndex + 1), 89, 49, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Overwrite Slot " + (this.pendingItemIndex + 1), 88, 48, Graphics.TOP | Graphics.HCENTER);
            midlet.menu.drawMenuItem(g, "No", 48, 120, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 0);
            midlet.menu.drawMenuItem(g, "Yes", 128, 120, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 1);
            midlet.menu.drawLeftSoftKey(g, "Select");
            MenuCanvas menu = midlet.menu;
            Graphics g2 = g;
            MenuCanvas menu2 = menu;
            // No and Yes are 80 px apart while the icon moves 76 per step: x 17 for No, 93 for
            // Yes.
            g.setClip(17 + this.menuCursor * 76, 107, (int) baseHeights[0], frameHeights[0]);
            g.drawImage(frameImages[0], 17 + this.menuCursor * 76, 107 - frameOffsets[0][1][this.animFrame >> 2] * frameHeights[0], Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (24 == gameState || 27 == gameState) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString("Current Data", 89, 29, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Current Data", 88, 28, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.drawString("Will Be Lost!", 89, 49, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Will Be Lost!", 88, 48, Graphics.TOP | Graphics.HCENTER);
            midlet.menu.drawMenuItem(g, "No", 48, 120, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 0);
            midlet.menu.drawMenuItem(g, "Yes", 128, 120, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 1);
            midlet.menu.drawLeftSoftKey(g, "Select");
            MenuCanvas menu3 = midlet.menu;
            Graphics g2 = g;
            MenuCanvas menu4 = menu3;
            g.setClip(17 + this.menuCursor * 76, 107, (int) baseHeights[0], frameHeights[0]);
            g.drawImage(frameImages[0], 17 + this.menuCursor * 76, 107 - frameOffsets[0][1][this.animFrame >> 2] * frameHeights[0], Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (gameState == 13) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString("Do you really", 89, 49, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Do you really", 88, 48, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.drawString("want to Quit?", 89, 65, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("want to Quit?", 88, 64, Graphics.TOP | Graphics.HCENTER);
            midlet.menu.drawMenuItem(g, "No", 48, 120, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 0);
            midlet.menu.drawMenuItem(g, "Yes", 128, 120, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 1);
            MenuCanvas menu5 = midlet.menu;
            Graphics g2 = g;
            MenuCanvas menu6 = menu5;
            midlet.menu.drawLeftSoftKey(g, "Select");
            g.setClip(17 + this.menuCursor * 76, 107, (int) baseHeights[0], frameHeights[0]);
            g.drawImage(frameImages[0], 17 + this.menuCursor * 76, 107 - frameOffsets[0][1][this.animFrame >> 2] * frameHeights[0], Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (gameState == 11) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString("Save Successful", 89, 49, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Save Successful", 88, 48, Graphics.TOP | Graphics.HCENTER);
            midlet.menu.drawLeftSoftKey(g, "Select");
            return;
        }
        this.drawBoard(g);
        // 20 item slots. Empty (-1) and codes 99 to 103 are skipped, and a slot draws only when
        // regionOccupied holds for its one cell.
        for (int i = 0; i < 20; ++i) {
            if (this.cellBuffer[i] != -1 && this.cellBuffer[i] != 99 && this.cellBuffer[i] != 103 && this.cellBuffer[i] != 102 && this.cellBuffer[i] != 101 && this.cellBuffer[i] != 100 && this.regionOccupied(this.itemCols[i], this.itemRows[i], 1, 1)) {
                // Types 0, 2 and 3 use 18 px frames clipped to the whole row band. Type 1 uses 25
                // px frames starting 7 px above the cell and draws only while cellFlags for that
                // cell is 1. The type also indexes digitImages, which holds 4 images.
                if (this.cellBuffer[i] == 0 || this.cellBuffer[i] == 2 || this.cellBuffer[i] == 3) {
                    g.setClip(0, this.itemRows[i] * tileHeight + offsetY, this.getWidth(), 18);
                    g.drawImage(digitImages[this.cellBuffer[i]], this.itemCols[i] * tileWidth + initialOffset, this.itemRows[i] * tileHeight - this.frames[i] * 18 + offsetY, Graphics.TOP | Graphics.LEFT);
                } 
                else if (this.cellBuffer[i] == 1 && cellFlags[this.itemCols[i]][this.itemRows[i]] == 1) {
                    g.setClip(this.itemCols[i] * tileWidth + initialOffset, this.itemRows[i] * tileHeight + offsetY - 7, 22, 25);
                    g.drawImage(digitImages[this.cellBuffer[i]], this.itemCols[i] * tileWidth + initialOffset, this.itemRows[i] * tileHeight - 7 - this.frames[i] * 25 + offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // 16 bomb slots, walked from the last down. A timer of -1 marks a free slot.
        for (int i = 15; i >= 0; --i) {
            if (this.bombTimers[i] != -1 && this.regionOccupied(this.bombCols[i], this.bombRows[i], 1, 1)) {
                g.setClip(this.bombCols[i] * tileWidth + initialOffset, this.bombRows[i] * tileHeight + offsetY, tileWidth, tileHeight);
                // The timer picks the frame: timer 3 lifts the strip by 3 * 18 = 54 px.
                g.drawImage(bombImage, this.bombCols[i] * tileWidth + initialOffset, this.bombRows[i] * tileHeight + offsetY - tileHeight * ((this.bombTimers[i] == 16) ? 16 : this.bombTimers[i]), Graphics.TOP | Graphics.LEFT);
            }
        }
        // Slots are sorted before drawing so overlapping sprites and units paint in that order.
        // bossHealth holds each slot's kind and bossFrames the index it draws.
        this.sortSlots();
        for (int i = 0; i < this.boardHeight; ++i) {
            if (this.bossHealth[i] != this.SLOT_EMPTY) {
                if (this.bossHealth[i] == this.SLOT_SPRITE) {
                    this.drawSprite(g, this.bossFrames[i]);
                } 
                else if (this.bossHealth[i] == this.SLOT_BLOCK) {
                    // Each unit's own actionMask is passed as its effect flags.
                    this.drawUnit(g, this.bossFrames[i], actionMask[this.bossFrames[i]]);
                }
            }
        }
        // Tiles go over the units, then the clip is reset so effects can draw anywhere on screen.
        this.drawTiles(g);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.effects.draw(g, boardGrid);
        this.clearCells(g);
        this.drawIdle(g);
        // The HUD is redrawn when flagged or while the player stands in row 0 or 1. dirty2 is
        // cleared once drawn.
        if (this.dirty2 || cellY[this.playerIndex] == 0 || cellY[this.playerIndex] == 1) {
            this.drawHud(g);
            this.dirty2 = false;
        }
        else if (main.savedLevel == 1) {
            this.drawLevelBadge(g);
        }
        if (this.hasSavedGame) {
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.drawImage(this.messageBuffer, 0, 160, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Draws actor idx. effectFlags bit 4 means position comes from posX/posY. Bit 1 means draw the
     * sprite rather than its shadow.
     */
    private void drawUnit(Graphics g, int idx, int effectFlags) {
        // On levels flagged 0x40 the player is drawn with sprite set 8 for this frame
        if (idx == playerIndex && (LevelData.levelFlags[currentLevel] & 64) > 0) {
            actorStates[idx] = 8;
        }
        int drawX;
        int drawY;
        if ((effectFlags & 4) > 0) {
            // Positions are fixed point with 8 fraction bits, so >>8 gives pixels. With effect
            // flag 4 the cell and sub-cell are rebuilt from the free position: a pixel x of 100
            // gives (100 + 11) / 22 = cell 5 with remainder 1, stored as subX 256.
            drawX = (posX[idx] >> 8) + drawOffsetX[actorStates[idx]];
            drawY = (posY[idx] >> 8) + drawOffsetY[actorStates[idx]];
            cellX[idx] = (byte) (((posX[idx] >> 8) - initialOffset) / tileWidth);
            cellY[idx] = (byte) (((posY[idx] >> 8) - offsetY) / tileHeight);
            subX[idx] = (short) ((((posX[idx] >> 8) - initialOffset) % tileWidth) << 8);
            subY[idx] = (short) ((((posY[idx] >> 8) - offsetY) % tileHeight) << 8);
        }
        else {
            // Without flag 4 the pixel position is rebuilt the other way: cell times tile size,
            // plus the sub-cell offset, the board origin and the per-state draw offset.
            drawX = cellX[idx] * tileWidth
                + (subX[idx] >> 8) + initialOffset
                + drawOffsetX[actorStates[idx]];
            drawY = cellY[idx] * tileHeight
                + (subY[idx] >> 8) + offsetY
                + drawOffsetY[actorStates[idx]];
        }
        // The region tested here and marked below starts flagsB and anchorX cells up and left of
        // the actor's cell and is eatenFlags by heightPad cells. A non-zero sub-cell offset widens
        // it by one cell because the sprite then straddles the next cell. Both calls must take the
        // same rectangle.
        if (this.regionOccupied(cellX[idx] - flagsB[actorStates[idx]], cellY[idx] - anchorX[actorStates[idx]], eatenFlags[actorStates[idx]] + ((subX[idx] >> 8 == 0) ? 0 : 1), heightPad[actorStates[idx]] + ((subY[idx] >> 8 == 0) ? 0 : 1))) {
            this.markRegion(cellX[idx] - flagsB[actorStates[idx]], cellY[idx] - anchorX[actorStates[idx]], eatenFlags[actorStates[idx]] + ((subX[idx] >> 8 == 0) ? 0 : 1), heightPad[actorStates[idx]] + ((subY[idx] >> 8 == 0) ? 0 : 1));
            // baseHeights serves as the clip width and frameHeights as the height of one frame, so
            // only one frame of the strip shows.
            g.setClip(drawX, drawY, (int) baseHeights[actorStates[idx]], frameHeights[actorStates[idx]]);
            if (this.frameEffects[actorStates[idx]][moveDir[idx]][actorXs[idx]] == 0) {
                if ((effectFlags & 0x1) > 0) {
                    // The strip is shifted up by frame index times frame height. 20 is TOP | LEFT.
                    g.drawImage(frameImages[actorStates[idx]], drawX, drawY - frameOffsets[actorStates[idx]][moveDir[idx]][actorXs[idx]] * frameHeights[actorStates[idx]], 20);
                }
                else if ((this.actionMask[idx] & 2) <= 0 && (this.actorDelayA[idx] >= 30 || (this.actorDelayA[idx] < 30 && this.actorDelayA[idx] % 2 == 1))) {
                    g.drawImage(shadowImage, drawX - 4, drawY + 7, 20);
                }
            }
            else if ((effectFlags & 0x1) > 0) {
                // painting picks the drawStrip path, which takes frame index and height. Otherwise
                // the ImageCache path is used, which takes a y already shifted to the frame.
                if (this.painting) {
                    this.drawRotatedSprite(g, idx, drawX, drawY);
                }
                else {
                    this.drawRotatedFrame(g, idx, drawX, drawY);
                }
            }
            else if ((this.actionMask[idx] & 2) <= 0 && (this.actorDelayA[idx] >= 30 || (this.actorDelayA[idx] < 30 && this.actorDelayA[idx] % 2 == 1))) {
                g.drawImage(shadowImage, drawX - 4, drawY + 7, 20);
            }
            // Undoes the state 8 swap made above by setting state 0.
            if (idx == playerIndex && (LevelData.levelFlags[currentLevel] & 64) > 0) {
                actorStates[idx] = 0;
            }
        }
    }

    /**
     * Draws a transformed frame through ImageCache with the strip's y already shifted to the
     * wanted frame, so the caller's clip must already cover one frame.
     */
    private void drawRotatedFrame(Graphics g, int idx, int drawX, int drawY) {
        // Stored in the static field so ImageCache draws onto the current frame's Graphics.
        currentGraphics = g;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        // Codes 1 to 3 rotate by 90, 180 and 270 degrees. Codes 4 and 5 pass DirectGraphics
        // FLIP_VERTICAL (16384) and FLIP_HORIZONTAL (8192). Code 0 never reaches here.
        switch (this.frameEffects[actorStates[idx]][moveDir[idx]][actorXs[idx]]) {
            case 1: {
                Image image = frameImages[actorStates[idx]];
                int y = drawY - frameOffsets[actorStates[idx]][moveDir[idx]][actorXs[idx]] * frameHeights[actorStates[idx]];
                int n = 90;
                int n2 = 20;
                int transform = n;
                int x = drawX;
                Image obj = image;
                DirectGraphics g2 = directGraphics;
                ImageCache.drawRotated(currentGraphics, obj, x, y, n2, transform);
                break;
            }
            case 2: {
                Image image2 = frameImages[actorStates[idx]];
                int y2 = drawY - frameOffsets[actorStates[idx]][moveDir[idx]][actorXs[idx]] * frameHeights[actorStates[idx]];
                int n3 = 180;
                int n4 = 20;
                int transform2 = n3;
                int x = drawX;
                Image obj2 = image2;
                DirectGraphics g3 = directGraphics;
                ImageCache.drawRotated(currentGraphics, obj2, x, y2, n4, transform2);
                break;
            }
            case 3: {
                Image image = frameImages[actorStates[idx]];
                int y = drawY - frameOffsets[actorStates[idx]][moveDir[idx]][actorXs[idx]] * frameHeights[actorStates[idx]];
                int n = 270;
                int n2 = 20;
                int transform = n;
                int x = drawX;
                Image obj = image;
                DirectGraphics g2 = directGraphics;
                ImageCache.drawRotated(currentGraphics, obj, x, y, n2, transform);
                break;
            }
            case 4: {
                Image image2 = frameImages[actorStates[idx]];
                int y2 = drawY - frameOffsets[actorStates[idx]][moveDir[idx]][actorXs[idx]] * frameHeights[actorStates[idx]];
                int n3 = 16384;
                int n4 = 20;
                int transform2 = n3;
                int x = drawX;
                Image obj2 = image2;
                DirectGraphics g3 = directGraphics;
                ImageCache.drawRotated(currentGraphics, obj2, x, y2, n4, transform2);
                break;
            }
            case 5: {
                Image image = frameImages[actorStates[idx]];
                int y = drawY - frameOffsets[actorStates[idx]][moveDir[idx]][actorXs[idx]] * frameHeights[actorStates[idx]];
                int n = 8192;
                int n2 = 20;
                int transform = n;
                int x = drawX;
                Image obj = image;
                DirectGraphics g2 = directGraphics;
                ImageCache.drawRotated(currentGraphics, obj, x, y, n2, transform);
            }
        }
    }

    /**
     * Same effect codes as drawRotatedFrame, but drawStrip receives the frame index and frame
     * height instead of a pre-shifted y.
     */
    private void drawRotatedSprite(Graphics g, int idx, int drawX, int drawY) {
        switch (this.frameEffects[actorStates[idx]][moveDir[idx]][actorXs[idx]]) {
            case 1: {
                Image sourceImage = frameImages[actorStates[idx]];
                int frameIdx = this.frameOffsets[actorStates[idx]][moveDir[idx]][actorXs[idx]];
                int h = frameHeights[actorStates[idx]];
                int  b = 20;
                int  degrees = 90;
                int degrees2 = degrees;
                int anchor = b;
                int h2 = h;
                int frame = frameIdx;
                Image obj = sourceImage;
                this.drawStrip(g, obj, frame, h2, drawX, drawY, anchor, degrees2);
                break;
            }
            case 2: {
                Image sourceImage2 = frameImages[actorStates[idx]];
                int frameIdx2 = this.frameOffsets[actorStates[idx]][moveDir[idx]][actorXs[idx]];
                int h3 = frameHeights[actorStates[idx]];
                int  b2 = 20;
                int degrees2 = b2;
                int anchor2 = degrees2;
                int h4 = h3;
                int frame2 = frameIdx2;
                Image obj2 = sourceImage2;
                this.drawStrip(g, obj2, frame2, h4, drawX, drawY, anchor2, 180);
                break;
            }
            case 3: {
                Image sourceImage3 = frameImages[actorStates[idx]];
                int frameIdx3 = this.frameOffsets[actorStates[idx]][moveDir[idx]][actorXs[idx]];
                int h5 = frameHeights[actorStates[idx]];
                int  b3 = 20;
                int degrees3 = b3;
                int anchor3 = degrees3;
                int h6 = h5;
                int frame3 = frameIdx3;
                Image obj3 = sourceImage3;
                this.drawStrip(g, obj3, frame3, h6, drawX, drawY, anchor3, 270);
                break;
            }
            case 4: {
                Image sourceImage4 = frameImages[actorStates[idx]];
                int frameIdx4 = this.frameOffsets[actorStates[idx]][moveDir[idx]][actorXs[idx]];
                int h7 = frameHeights[actorStates[idx]];
                int  b4 = 20;
                int degrees4 = b4;
                int anchor4 = degrees4;
                int h8 = h7;
                int frame4 = frameIdx4;
                Image obj4 = sourceImage4;
                this.drawStrip(g, obj4, frame4, h8, drawX, drawY, anchor4, 16384);
                break;
            }
            case 5: {
                Image sourceImage5 = frameImages[actorStates[idx]];
                int frameIdx5 = this.frameOffsets[actorStates[idx]][moveDir[idx]][actorXs[idx]];
                int h9 = frameHeights[actorStates[idx]];
                int  b5 = 20;
                int degrees5 = b5;
                int anchor5 = degrees5;
                int h10 = h9;
                int frame5 = frameIdx5;
                Image obj5 = sourceImage5;
                this.drawStrip(g, obj5, frame5, h10, drawX, drawY, anchor5, 8192);
            }
        }
    }
}
