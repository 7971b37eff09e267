import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    private byte[] levelDataD;

    private byte[] bufferV;

    private ParticleSystem effects = new ParticleSystem();

    static final byte gridRows = 9;
    static final byte COLS  = 11;
    static byte tileWidth = 22;
    static byte tileHeight = 18;
    static short initialOffset = -11;
    static short offsetY = 13;

    static byte[] baseHeights={22, 18, 22, 16, 22, 22, 22, 22, 22, 22};
    static byte[] frameHeights={32, 26, 18, 12, 18, 32, 32, 18, 32, 18};
    static byte[] anchorX={1, 1, 1, 1, 1, 1, 1, 0, 1, 0};
    static byte[] flagsB={0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] eatenFlags={1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static byte[] drawOffsetX={0, 2, 0, 0, 0, 0, 0, 1, 0, 0};
    static byte[] drawOffsetY={-14, -8, -5, -2, -5, -14, -14, 0, -14, 0};
    static final byte[] bonusCounts={3, 1, 3};
    static final short[] timeLimits={750, 500, 300};

    private byte currentLevel3 ;
    private main midlet;

    private boolean dirty;
    private boolean clearBackground;
    private boolean dirty2;
    private boolean boardFresh;
    private short[] cellValues;
    private short currentLevel = (short)-1;
    private byte currentLevel2 = 0;
    private boolean dirty3 = false;
    private short flagWord = (short)-1;
    private byte savedRow = (byte)-1;
    private byte savedCol = (byte)-1;
    private byte[][] boardGrid;
    public static Image[] frameImages;
    private short flags2;
    private byte bonusCount;
    private byte shakeTimer;
    private byte playerIndex = (byte)(boardMarginX + cellGap);
    private byte[] bombOwner;
    private Image bossImage;

    public static Image bombImage;

    private int elapsedTime;
    private int score2;
    public int elapsedMillis;
    public int level;

    private byte menuCursor;
    private byte difficulty;
    private byte gameState;
    private byte collectCount = 0;
    private byte bombCount = 0;
    private short collected = 0;

    private Image messageBuffer ;
    private Image boxPartsImage;
    private Image bubbleSmall;
    private Image bubbleLarge;

    private boolean hasSavedGame = false;
    private String message;

    private int lastTick = -1;

    private String fullText;

    int introIndex=0;

    private int [] counters2 = new int[4];
    private int [] inputB = new int[4];
    private byte animA=0;
    private byte animB=0;
    private boolean isScaled=false;
    int columnOrder[]={0,1,2,3,4,5,6,7};
    boolean columnVisible[]={true,true,true,true,true,true,true,true};
    int ycords[]={5,5,4,4,3,2,1,0,-1,-2,-3,-4,-4,-5,-5};

    byte screenHeightHint=88;
    byte textY=7;
    byte buttonGap=17;
    byte buttonHeight=25;

    private void drawEndScreen(Graphics g) {
        // Clears the 9 by 11 boardGrid before redrawing the board under the table. The literals 9
        // and 11 must stay equal to gridRows and COLS.
        markRegion(0, 0, gridRows, COLS);

        drawBoard(g);
        int row = 0;

        while(true) {
            if(row >= 9) {
                drawTiles(g);
                drawIdle(g);
                // dirty2 is used once. On that frame the top strip is blacked out and the full
                // screen dimmed; later frames skip this.
                if(this.dirty2) {
                    this.dirty2 = false;
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), this.offsetY);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    markRegion(0, 0, gridRows, COLS);

                    drawBoard(g);
                    row = 0;

                    while(true) {
                        if(row >= 9) {
                            drawTiles(g);
                            drawIdle(g);
                            g.setClip(0, 0, getWidth(), getHeight());
                            // 2046820352 is 0x7A000000, black with alpha 0x7A, so the whole screen
                            // is dimmed to a little under half brightness.
                            dg.fillPolygon(new int[]{0, getWidth(), getWidth(), 0}, 0, new int[]{0, 0, getHeight(), getHeight()}, 0, 4, 2046820352);
                            break;
                        }

                        int col = 0;

                        while(col < 11) {
                            this.boardGrid[row][col] = 0;
                            ++col;
                        }

                        ++row;
                    }
                }

                DirectGraphics dg = DirectUtils.getDirectGraphics(g);

                // darken the area behind the result table
                g.setClip(this.initialOffset + this.tileWidth * 5, this.offsetY + this.tileHeight * 4, this.tileWidth * 3, this.tileHeight * 5);
                // The clip is x 99, y 85, 66 by 90 (tile columns 5 to 7, rows 4 to 8), so this
                // fill dims only the table area.
                dg.fillPolygon(new int[]{0, getWidth(), getWidth(), 0}, 0, new int[]{0, 0, getHeight(), getHeight()}, 0, 4, 2046820352);
                g.setClip(0, 0, getWidth(),getHeight());

                // Font arguments are face, style and size, so 0, 1, 16 is system bold large.
                // Anchor 17 is TOP|HCENTER around x 88, half of 176; 24 is TOP|RIGHT and 20 is
                // TOP|LEFT.
                g.setFont(Font.getFont(0, 1, 16));
                g.setColor(0xFFFFDD);

                g.drawString("End Of", 88, 14, 17);
                g.drawString(LevelData.levelNames[currentLevel2], 88, 34, 17);

                g.setColor(0xFFFFDD);
                g.setFont(Font.getFont(0,2, 0));

                g.drawString("Time", 92, 71, 24);
                g.drawString("Time Bonus", 92, 86, 24);
                g.drawString("Stun Bonus", 92, 131, 24);
                g.drawString("Score", 92, 156, 24);
                g.drawString(":", 95, 70, 17);
                g.drawString(":", 95, 85, 17);
                g.drawString(":", 95, 100, 17);
                g.drawString(":", 95, 115, 17);
                g.drawString(":", 95, 130, 17);
                g.drawString(":", 95, 155, 17);

                g.setFont(Font.getFont(0, 0, 0));
                g.drawString(midlet.menu.formatTime(level), 101, 70, 20);
                g.setFont(Font.getFont(0, 1, 0));
                g.drawString(""+counters2[0], 101, 85, 20);
                g.drawString(""+counters2[1], 101, 100, 20);
                g.drawString(""+counters2[2], 101, 115, 20);
                g.drawString(""+counters2[3], 101, 130, 20);
                g.drawString(""+elapsedTime , 101, 155, 20);

                // The prompt appears only once every displayed counter equals its value in inputB.
                if(counters2[0]==inputB[0]&&counters2[1]==inputB[1]&&counters2[2]==inputB[2]&&counters2[3]==inputB[3]) {
                    g.setFont(Font.getFont(0, 0, 8));
                    g.setColor(0xFFFFDD);
                    g.drawString("(Press Any Button To Continue)", 88, 188, 17);
                }

                // bombImage is a strip of frames tileHeight tall. Inside a one-tile clip, drawing
                // at y minus tileHeight*k shows frame k. This row shows frames 0 to 2, and the
                // next row frames 3, 4, 7 and 9.
                g.setClip(0,96,getWidth(),tileHeight);
                g.drawImage(bombImage, 30, 96-tileHeight*0, 0);
                g.drawImage(bombImage, 50, 96-tileHeight*1, 0);
                g.drawImage(bombImage, 70, 96-tileHeight*2, 0);

                g.setClip(0,112,getWidth(),tileHeight);
                g.drawImage(bombImage, 16, 112-tileHeight*3, 0);
                g.drawImage(bombImage, 34, 112-tileHeight*4, 0);
                g.drawImage(bombImage, 52, 112-tileHeight*7, 0);
                g.drawImage(bombImage, 70, 112-tileHeight*9, 0);
                break;
            }

            int col = 0;

            while(col < 11) {
                this.boardGrid[row][col] = 0;
                ++col;
            }

            ++row;
        }
    }

    private void drawWinScreen(Graphics g) {
        //Clear the screen
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setFont(Font.getFont(0, 1, 16));
        String strWin = "YOU WIN!";

        // bounce every letter up and down
        for(int i=0;i<8;i++){
            // Each index climbs to 14 and falls back to 0, so it stays inside the 15 entries of
            // ycords. The start values 0 to 7 put the letters at different phases, which makes a
            // wave.
            columnOrder[i] += columnVisible[i]?1:-1;

            if(columnOrder[i]==(14) && columnVisible[i]) {
                columnVisible[i]=false;
            }
            else if(columnOrder[i]==(0) && !columnVisible[i]){
                columnVisible[i]=true;
            }
        }

        // The grey copy (0x666666) is drawn first, one pixel left and five pixels lower, as a
        // shadow under the light text (0xFFFFDD).
        g.setColor(6710886);
        g.drawString(strWin.substring(0, 1), 61, 29 + ycords[columnOrder[0]], 17);
        g.drawString(strWin.substring(1, 2), 71, 29 + ycords[columnOrder[1]], 17);
        g.drawString(strWin.substring(2, 3), 81, 29 + ycords[columnOrder[2]], 17);
        g.drawString(strWin.substring(3, 4), 91, 29 + ycords[columnOrder[3]], 17);
        g.drawString(strWin.substring(4, 5), 101, 29 + ycords[columnOrder[4]], 17);
        g.drawString(strWin.substring(5, 6), 109, 29 + ycords[columnOrder[5]], 17);
        g.drawString(strWin.substring(6, 7), 116, 29 + ycords[columnOrder[6]], 17);
        g.drawString(strWin.substring(7, 8), 123, 29 + ycords[columnOrder[7]], 17);

        g.setColor(16777181);
        g.drawString(strWin.substring(0, 1), 60, 24 + ycords[columnOrder[0]], 17);
        g.drawString(strWin.substring(1, 2), 70, 24 + ycords[columnOrder[1]], 17);
        g.drawString(strWin.substring(2, 3), 80, 24 + ycords[columnOrder[2]], 17);
        g.drawString(strWin.substring(3, 4), 90, 24 + ycords[columnOrder[3]], 17);
        g.drawString(strWin.substring(4, 5), 100, 24 + ycords[columnOrder[4]], 17);
        g.drawString(strWin.substring(5, 6), 108, 24 + ycords[columnOrder[5]], 17);
        g.drawString(strWin.substring(6, 7), 115, 24 + ycords[columnOrder[6]], 17);
        g.drawString(strWin.substring(7, 8), 122, 24 + ycords[columnOrder[7]], 17);

        // Positions scale from a 208-pixel-tall layout. At height 208 the first line is at y 60
        // and lines 15 apart are drawn while introIndex is below 153.
        this.introIndex = 45 * this.getHeight() / 208;
        this.fullText = "Congratulations, you've found Scabbers! Ron will be so pleased. Hopefully, this won't happen again.";
        this.lastTick = 0;

        //Draw the closing text line by line
        //Set white color.
        g.setColor(0xffffff);
        //Set the font size.
        g.setFont(Font.getFont(0,0,8));

        while (this.introIndex < (getHeight() - this.getHeight() * 55 / 208)){
            //Advance to the next line
            this.introIndex += 15;

            if (this.lastTick>=0) {
                this.lastTick = drawWrappedText(g, 47 *getWidth() / 176, this.introIndex, lastTick,20);
            }
        }

        // These clips show a 22 by 32 window of frameImages[0], from its row 192, and the top-left
        // 22 by 18 of bossImage.
        g.setClip(30, 170, 22, 32);
        g.drawImage(frameImages[0], 30, -22, 0);

        g.setClip(57, 184, 22, 18);
        g.drawImage(this.bossImage, 57, 184, 0);
    }

    /**
     * Draws one page of message, from startIndex, into messageBuffer. Returns the index in message
     * where the next page starts, or -1 when the rest fitted. screenHeightHint is the text x,
     * buttonGap its anchor and buttonHeight the line length in characters.
     */
    private int drawMessageBox(int startIndex, boolean withPortrait, boolean largePortrait) {
        if (withPortrait) {
            // With a portrait the text sits right of the bubble at x 35 with anchor TOP|LEFT (20),
            // instead of the default x 88 with TOP|HCENTER (17).
            screenHeightHint = 35;
            buttonGap = 20;
        }

        //Draw the box background and frame into the message buffer
        Graphics g = messageBuffer.getGraphics();
        g.setColor(1820149);
        g.setClip(0, 0, 176, 48);
        g.fillRect(0, 0, messageBuffer.getWidth(), messageBuffer.getHeight());

        //corners
        g.setClip(0, 0, 8, 8);
        g.drawImage(boxPartsImage, 0, 0, 0);
        g.setClip(168, 0, 8, 8);
        g.drawImage(boxPartsImage, 168, -8, 0);
        g.setClip(0, 40, 8, 8);
        g.drawImage(boxPartsImage, 0, 24, 0);
        g.setClip(168, 40, 8, 8);
        g.drawImage(boxPartsImage, 168, 16, 0);

        //top and bottom edges
        for (int x = 8; x < 168; x += 8) {
            g.setClip(x, 40, 8, 8);
            g.drawImage(boxPartsImage, x, 0, 0);
            g.setClip(x, 0, 8, 8);
            g.drawImage(boxPartsImage, x, -32, 0);
        }

        //left and right edges
        for (int y = 8; y < 40; y += 8) {
            g.setClip(0, y, 8, 8);
            g.drawImage(boxPartsImage, 0, y - 48, 0);
            g.setClip(168, y, 8, 8);
            g.drawImage(boxPartsImage, 168, y - 56, 0);
        }

        if (withPortrait) {
            if (largePortrait) {
                g.setClip(8, 9, bubbleLarge.getWidth(), bubbleLarge.getHeight());
                g.drawImage(bubbleLarge, 8, 8, 0);
            } else {
                g.setClip(8, 9, bubbleSmall.getWidth(), bubbleSmall.getHeight());
                g.drawImage(bubbleSmall, 8, 8, 0);
            }
        }

        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(0, 0, 8));

        String str = message.substring(startIndex);
        int length = str.length();
        int numberOfLines;

        //Count the lines the remaining text needs, at most three
        if (length >= buttonHeight) {
            int end = 0;
            // Steps from space to space and stops after the last space at index 25 or below, with
            // end just past it. For example, spaces at 5, 11, 20 and 27 give end 21, so the line
            // is characters 0 to 20.
            while (end < buttonHeight) {
                end++;
                int noWord = end;
                end = str.indexOf(' ', end);

                if (end > buttonHeight || end == -1) {
                    end = noWord;
                    break;
                }
            }

            if (length - end < buttonHeight) {
                numberOfLines = 2;
            } else {
                numberOfLines = 3;
            }
        } else {
            numberOfLines = 1;
        }

        //Center the text vertically in the box
        if (startIndex == 0) {
            if (numberOfLines == 1) {
                textY = 18;
            } else if (numberOfLines == 2) {
                textY = 12;
            } else {
                textY = 7;
            }
        }

        if (length < buttonHeight) {
            // A space exactly at index 25 ends the search with end on the space itself, so the
            // next line starts with it. It is dropped here.
            if (str.startsWith(" ")) {
                str = str.substring(1, length);
            }
            g.drawString(str, screenHeightHint, textY, buttonGap);
            str = null;
            System.gc();
            return -1;
        }

        int end1 = 0;
        while (end1 < buttonHeight) {
            end1++;
            int noWord = end1;
            end1 = str.indexOf(' ', end1);

            if (end1 > buttonHeight || end1 == -1) {
                end1 = noWord;
                break;
            }
        }

        String line1 = str.substring(0, end1);
        if (line1.startsWith(" ")) {
            line1 = line1.substring(1, end1);
        }
        g.drawString(line1, screenHeightHint, textY, buttonGap);

        int nextIndex = startIndex + end1;
        String rest1 = str.substring(end1);
        int length1 = rest1.length();

        if (length1 < buttonHeight) {
            if (rest1.startsWith(" ")) {
                rest1 = rest1.substring(1, length1);
            }
            g.drawString(rest1, screenHeightHint, textY + 12, buttonGap);
            rest1 = null;
            System.gc();
            return -1;
        }

        int end2 = 0;
        while (end2 < buttonHeight) {
            end2++;
            int noWord = end2;
            end2 = rest1.indexOf(' ', end2);

            if (end2 > buttonHeight || end2 == -1) {
                end2 = noWord;
                break;
            }
        }

        String line2 = rest1.substring(0, end2);
        if (line2.startsWith(" ")) {
            line2 = line2.substring(1, end2);
        }
        g.drawString(line2, screenHeightHint, textY + 12, buttonGap);

        nextIndex += end2;
        String rest2 = rest1.substring(end2);
        int length2 = rest2.length();

        if (length2 < buttonHeight) {
            if (rest2.startsWith(" ")) {
                rest2 = rest2.substring(1, length2);
            }
            g.drawString(rest2, screenHeightHint, textY + 24, buttonGap);
            rest2 = null;
            System.gc();
            return -1;
        }

        int end3 = 0;
        while (end3 < buttonHeight) {
            end3++;
            int noWord = end3;
            end3 = rest2.indexOf(' ', end3);

            if (end3 > buttonHeight || end3 == -1) {
                end3 = noWord;
                break;
            }
        }

        String line3 = rest2.substring(0, end3);
        if (line3.startsWith(" ")) {
            line3 = line3.substring(1, end3);
        }
        g.drawString(line3, screenHeightHint, textY + 24, buttonGap);

        //Index where the next page of text starts
        return nextIndex + end3;
    }

    private int showMessage(int startIndex) {
        // An empty message draws nothing and returns -1, the same as a finished page.
        if(message ==""){
            return -1;
        }

        hasSavedGame = true;

        return drawMessageBox(startIndex,true,!isScaled);
    }

    private void resetDisplay() {
        hasSavedGame = false;
        dirty = true;
        boardFresh = true;
        markRegion(0, 8, gridRows, 3);
    }

    private void advanceDialog() {
        if (LevelData.textIndices[currentLevel] !=-1) {
            if (isBlocked(currentLevel)) {
                clearMark(currentLevel,-1,-1);
                gameState = (byte)23;
                message = LevelData.texts[currentLevel2][(LevelData.textIndices[currentLevel])];
                isScaled = LevelData.extraFlags[currentLevel2][(LevelData.textIndices[currentLevel])] != 0;
                lastTick = showMessage(0);

                // While a text is showing, the method returns here, so resetGrid and
                // checkLevelState run only when no text is shown.
                if (message != "")
                    return ;
            }
        }

        resetGrid();
        checkLevelState();
    }

    /**
     * Save layout in bytes: 0 level+1, 1 currentLevel2, 2-3 flagWord, 4-5 saved row and column,
     * 6-7 flags2, 8 bonusCount, 9 shakeTimer, 10-13 score2, 14-17 elapsedMillis, 18-21 level, 22
     * animA, 23 collectCount, 24 bombCount, 25-26 collected, 27 animB, 28 lastSelection, then 219
     * shorts from 29. The last short ends at byte 466, so data needs at least 467 bytes, and
     * loadState must read the same offsets.
     */
    public void saveState(byte[] data) {
        // Stored one higher so that 0 can mean no saved game, and loadState returns at once on 0.
        data[0] = (byte)(midlet.savedLevel+1);
        data[1] = currentLevel2;
        this.midlet.writeShort(flagWord, data, 2);
        data[4] = (byte)savedRow;
        data[5] = (byte)savedCol;
        this.midlet.writeShort(flags2, data, 6);
        data[8] = (byte)bonusCount;
        data[9] = (byte)shakeTimer;
        this.midlet.writeInt(score2, data, 10);
        this.midlet.writeInt(elapsedMillis, data, 14);
        this.midlet.writeInt(level, data, 18);
        data[22] = (byte)animA;
        data[23] = (byte)collectCount;
        data[24] = (byte)(bombCount);
        this.midlet.writeShort(collected, data, 25);
        data[28] = (byte)midlet.lastSelection;
        data[27] = (byte)animB;

        // Two bytes per cell, so cell i sits at 29 + 2*i. For example, cell 218 uses bytes 465 and
        // 466.
        for(int i = 0; i < 219; ++i) {
            this.midlet.writeShort(cellValues[i], data, 29 + (i << 1));
        }
    }

    public void loadState(byte[] data) {
        if (data[0]==0){
            return;
        }

        currentLevel2 = data[1];
        flagWord = midlet.readShort(data, 2);
        savedRow = (byte)data[4];
        savedCol = (byte)data[5];
        flags2 = midlet.readShort(data, 6);
        bonusCount = (byte)data[8];
        shakeTimer = (byte)data[9];
        score2 = midlet.readInt(data, 10);
        elapsedMillis = midlet.readInt(data, 14);
        level = midlet.readInt(data, 18);
        animA= (byte)data[22];
        collectCount = (byte)data[23];
        bombCount = (byte)data[24];
        collected = (short)midlet.readShort(data, 25);
        midlet.lastSelection = (byte)data[28];
        // animB is also copied into midlet.savedStage.
        animB = midlet.savedStage = (byte)data[27];

        for(int i = 0; i < 219; ++i) {
            cellValues[i] = midlet.readShort(data, 29 + (i << 1));
        }

        // Only 1, 2 and 3 map back to savedLevel 0 to 2; any other nonzero value leaves savedLevel
        // unchanged.
        if (data[0]==1){
            midlet.savedLevel = 0;
        }else if (data[0]==2){
            midlet.savedLevel = 1;
            midlet.canvas.selectTarget(midlet.lastSelection);
        }else if (data[0]==3) {
            midlet.savedLevel = 2;
        }

        // Every saved field is restored before restartLevel runs. playerIndex and difficulty are
        // not in the save and keep their current values.
        dirty3 = true;
        restartLevel(playerIndex,currentLevel2,difficulty,score2);
    }


    private void checkDeath()
    {
        // A negative bonusCount is clamped to 0 and forces a full redraw, then switches to state 6
        // with the menu cursor at 0.
        if (bonusCount < 0)
        {
            bonusCount = 0;
            markRegion(0, 0, gridRows, COLS);
            dirty = true;
            dirty2 = true;
            clearBackground = true;
            prepareFrame();
            gameState = 6;
            menuCursor = 0;
        }
    }


    protected void keyPressed(int key) {
        // treat the select key like the 5 key
        switch (key) {
            case -5:
                key = 53;
                break;
            default:
                break;
        }
        handleKeyInput(key);
    }

    protected void keyReleased(int key) {
        // treat the select key like the 5 key
        switch (key) {
            case -5:
                key = 53;
                break;
            default:
                break;
        }
        clearLastKey(key);
    }
}
