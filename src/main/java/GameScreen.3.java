import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

/*
 * Full-screen gameplay canvas: holds the board layouts, the actor slots and the level state.
 */
public class GameScreen extends FullCanvas implements Runnable {

    private main
             midlet; // owning MIDlet

    private boolean
             dirty;

    static short
             initialOffset  = -11;

    private boolean
             clearBackground,
             dirty2,
             boardFresh;

    static final byte
             COLS           =  11;

    static byte
             tileHeight     =  18;

    static byte[] heightPad =
             { 2, 2, 2, 2, 2, 2, 2, 1, 2, 1 } ;
    static byte   drawOffsetY[] =
             {-14,-8,-5,-2,-5,-14,-14,0,-14,0 } ;

    static final byte[] frameCounts =
             { 3, 1, 3 } ;
    static final byte[] frameDelays =
             { 2, 1, 8 } ;


    private short[]
             cellValues;

    /**
     * Filled by loadLayout. Both start-cell scans read it, so it must be loaded before any level
     * starts.
     */
    private byte[][][]
              tileMap =                                   // 190 x 9 x 11
                 new byte[0xbe][9][0xb];

    private short
             currentLevel   = -1,
             nextLevelId = -1,
             lastLevel = -1;

    private byte
             currentLevel2   = 0;

    private boolean
             dirty3 = false;

    private short
             flagWord = -1;

    private byte
             savedRow = -1,
             savedCol = -1;

    private byte[][]
             cellFlags;                                       // 9 x 11

    private byte mode;

    private short[]
             actorYs,
             actorXs,
             actorFrames;

    private byte[]
            actorStates,
            cellY,
            cellX,
            moveDir,
            prevCellY,
            prevCellX,
            actorAlive,
            actorTimers,
            actorCooldown,
            actorDelayA,
            actorSpriteIds,
            actorDelayB;

    private short[]
            subX,
            subY,
            actorVelXs,
            actorVelYs;

    private byte
            startRow,
            startCol;

    private byte[]
            actorLayers;

    private int []
             actionMask;

    private short
             flags2;

    private byte bonusCount;


    private byte maxIndex = 4;
    private byte boardMarginX = (byte)(maxIndex);
    /**
     * Field initializers run in declaration order, so maxIndex and boardMarginX must stay above
     * this line. Slots 0 to 3 are the looped actors, slot 4 is boardMarginX, and the player sits
     * cellGap slots past it.
     */
    private byte playerIndex = (byte)(boardMarginX+cellGap);

    private byte bombSlots = (byte)(10);
    private short[]
             bombX,
             bombY;
    private byte[]
             bombState,
             bombOwner,
             itemFlags2;


    /**
     * bombSlots is declared above this line, so its value 10 is counted here.
     */
    private byte boardHeight = (byte)(actorCapacity + bombSlots);

    private byte SLOT_EMPTY = -1;
    private byte[]
             bossHealth,
             bossFrames;
    private short[]
             bossXs;
    private byte[]
             bombCols,
             bombRows,
             bombTimers;

    private short[]
             debrisXs;
        private byte
             debrisCount;

    private int
             elapsedTime,
             score2;

public int
            level;



    long lastTickMillis;

    private byte
    menuCursor;
    private byte  difficulty;

    private byte
             gameState;
    private byte
             hintState;
    private short
             slotValue;

    private int
             forcedKey;

    private byte[]
             cellBuffer;                                      // 20 bytes

    private byte
             fillColor     = -1,
             levelPhase    = -1,
             collectCount = 0,
             bombCount = 0;

    private short
             collected     = 0;

    private boolean
             inputLocked = false;

    private int lastTick = -1;
    private int lastFrame = -1;
    private String fullText;
    int
     introIndex = 0;
    private byte
     animB = 0;

    /**
     * Starts the level chosen by j and sets a fresh checkpoint at its start cell. k becomes the
     * difficulty, and l seeds both elapsedTime and score2.
     */
    public void startLevel(int i, int j, int k, int l)
    {
        currentLevel2 = (byte)j;
        currentLevel = LevelData.firstLevel[currentLevel2];
        nextLevelId = (short)currentLevel;
        lastLevel = (short)currentLevel;

        // tile value 125 marks the start cell
        for (byte y = 0; y < 9; y++)
            for (byte x = 0; x < 11; x++)
                if (tileMap[LevelData.layoutIndex[currentLevel]][y][x] == 125) { startRow = y; startCol = x; break; }

        dirty3 = false;

        // The start cell is the first 125 in the last row that holds one, because the break leaves
        // only the column loop. If the layout has no 125, startRow and startCol keep their old
        // values. Either way, that cell becomes the checkpoint here.
        flagWord = currentLevel;
        savedRow = startRow;
        savedCol = startCol;

        animB = midlet.savedStage;

        // Bit 64 of the level flags selects mode 1, which marks the whole 9 by 11 board and clears
        // every cell flag. Otherwise mode 0 places a rectangle over the same area.
        if ((LevelData.levelFlags[currentLevel] & 64) > 0) {
            mode = 1;
            markRegion(0, 0, 9, 11);
            for(int y3 = 0;y3 < 9;y3++){
                for(int x3 = 0;x3 < 11;x3++){
                    cellFlags[y3][x3] = 0;
                }
            }
        } else {
            mode =    0;
            placeRect(0, 0, 9, 11, false, false);
        }

        fillColor = LevelData.levelColor[currentLevel];
        levelPhase = LevelData.levelColor[currentLevel];

        dirty = true;
        boardFresh = false;

        difficulty = (byte)k;

        // All 219 entries, from 218 down to 0, get the largest short value, so cellValues must
        // hold at least 219.
        for (int i3 = 218; i3 >= 0; i3--) { cellValues[i3]  = 32767; }

        for(byte i2 = 0; i2 < 20; i2++) {
            cellBuffer[i2] = -1;
        }

        // Clears the first 16 entries of these four arrays. (byte)255 stores -1.
        for (int i3 = 15; i3 >= 0; i3--)
            { bombRows[i3] = bombCols[i3] = (byte)(debrisXs[i3] = 0); bombTimers[i3] = (byte)(255); }
        // Runs once per bomb slot, 10 here. State and owner get -1 through the (byte)255 cast.
        for (int i3 = bombSlots - 1; i3 >= 0; i3--)
            { bombState[i3] = (byte)(255); bombY[i3] = bombX[i3] = 0; bombOwner[i3] = (byte)(255); itemFlags2[i3] = 0; }

        buildLevel(currentLevel);


        bonusCount = 5;

        byte indx = playerIndex;

        cellY       [     indx]         = prevCellY[indx]     = startRow;
        cellX       [     indx]         = prevCellX[indx]     = startCol;
        actorYs     [     indx]         = 1;
        actorXs     [     indx]         = 0;
        moveDir     [     indx]         = 1;
        actorAlive  [     indx]         = 2;
        subX        [     indx]         =
        subY        [     indx]         =
        actorFrames [     indx]         =
        actorTimers [     indx]         =
        actorCooldown[    indx]         =
        actorDelayA [     indx]         =
        actorDelayB [     indx]         =     0;
        actorVelXs  [     indx]         =
        actorVelYs  [     indx]         =     1;
        debrisCount                     =     0;
        elapsedTime  =     l;
        score2  =     l;
        actorLayers [     indx]         =
        actorSpriteIds [  indx]         =
        actorStates[      indx]         =     0;

        actionMask[              indx ] =     1;


        flags2 = 0;

        if(animB==0)
        {
            flags2|=2;
        }

        // Counts down from maxIndex-1, so with maxIndex 4 it resets slots 3, 2, 1 and 0. Unlike
        // the player, these start with state -1 and an X velocity of 256.
        for (byte i2 = (byte)(maxIndex-1); i2 >= 0; i2--) {
            cellY       [          i2]   =    prevCellY[         i2]   =    startRow;
            cellX       [          i2]   =    prevCellX[         i2]   =    startCol;
            actorXs     [          i2]   =    actorYs[           i2]   =    0;
            moveDir     [          i2]   =    1;

            actorAlive  [          i2]   =    2;

            subX        [          i2]   =    actorVelXs[        i2]   =    256;
            subY        [          i2]   =    actorVelYs[        i2]   =    0;

            actorFrames [          i2]   =
            actorTimers [          i2]   =     actorCooldown[    i2]   =
            actorDelayA [          i2]   =     actorDelayB[      i2]   =
            actorLayers [          i2]   =
            actorSpriteIds [       i2]   =     0;
            actorStates[           i2]   =     -1;
        }

        cellY   [  boardMarginX]   =
        prevCellY[  boardMarginX]   =
        startRow;
        cellX   [  boardMarginX]   =
        prevCellX[  boardMarginX]   =
        startCol;
        actorXs[  boardMarginX]   =
        actorYs[  boardMarginX]   =
        0;
        moveDir[  boardMarginX]   =
        1;

        actorAlive[  boardMarginX]   =     2;

        subX[  boardMarginX]   =
        actorVelXs[  boardMarginX]   =     256;

        subY[  boardMarginX]   =
        actorVelYs[  boardMarginX]   =     0;

        actorFrames[  boardMarginX]   =
        actorTimers[  boardMarginX]   =
        actorCooldown[  boardMarginX]   =
        actorDelayA[  boardMarginX]   =
        actorDelayB[  boardMarginX]   =
        actorLayers[  boardMarginX]   =
        actorSpriteIds[  boardMarginX]   =
        0;

        actorStates[  boardMarginX]   =    -1;

        // Every slot from boardHeight-1 down to 0 starts with SLOT_EMPTY health.
        for (byte b1 = (byte)(boardHeight - 1); b1 >= 0; b1--) {
            bossHealth[b1] = SLOT_EMPTY;
            bossXs[b1] = bossFrames[b1] = 0;
        }

        markRegion(0, 0, 9, 11);
        collected =
                collectCount =
                        bombCount        = 0;
        level = 0;




        // Only j equal to 1 opens in state 29 with the intro text. Every other start goes straight
        // to state 2 with slotValue 60.
        if(currentLevel2==1)
        {

            gameState = 29;
            slotValue = 0;



            menuCursor = 0;
            introIndex = 0;
            lastTick = 0;
            lastFrame   = 0;

            fullText = "Crookshanks, Hermione Granger's ginger cat, and Scabbers, Ron Weasley's pet rat, are at it again. Scabbers has been missing for a couple days and Ron is uneasy. Hermione insists that her cat has done nothing wrong, but, just in case, the three friends have agreed to split up and comb the area around Hogwarts for any sign of the missing rat. Harry Potter begins his search after wishing the others good luck...";
        }else{
            gameState = 2;
            slotValue = 60;
        }

        lastTickMillis = System.currentTimeMillis();
        inputLocked = false;
        hintState = 2;

        clearBackground = true;
        dirty2 = true;
    }

    /**
     * Restarts the level chosen by j. Unlike startLevel, it leaves cellValues, bonusCount, flags2,
     * animB, level and the collected counters as they were. It always enters state 2 and never
     * shows the intro text.
     */
    public void restartLevel(int i, int j, int k, int l)
    {
        currentLevel2 = (byte)j;
        currentLevel = LevelData.firstLevel[currentLevel2];
        nextLevelId = (short)currentLevel;
        lastLevel = (short)currentLevel;

        // tile value 125 marks the start cell
        for (byte y = 0; y < 9; y++)
            for (byte x = 0; x < 11; x++)
                if (tileMap[LevelData.layoutIndex[currentLevel]][y][x] == 125) { startRow = y; startCol = x; break; }

        // When dirty3 is set, the stored level and cell override the start cell just found.
        // Otherwise that level and start cell become the checkpoint.
        if(dirty3)
        {
            currentLevel = flagWord;
            nextLevelId = flagWord;
            lastLevel = flagWord;
            startRow = savedRow;
            startCol = savedCol;
        }else
        {
            flagWord = currentLevel;
            savedRow = startRow;
            savedCol = startCol;
        }

        if ((LevelData.levelFlags[currentLevel] & 64) > 0) {
            mode = 1;
            markRegion(0, 0, 9, 11);
            for(int y3 = 0;y3 < 9;y3++){
                for(int x3 = 0;x3 < 11;x3++){
                    cellFlags[y3][x3] = 0;
                }
            }
        } else {
            mode =    0;
            placeRect(0, 0, 9, 11, false, false);
        }

        fillColor = LevelData.levelColor[currentLevel];
        levelPhase = LevelData.levelColor[currentLevel];

        dirty = true;
        boardFresh = false;

        difficulty = (byte)k;

        for(byte i2 = 0; i2 < 20; i2++) {
            cellBuffer[i2] = -1;
        }

        for (int i3 = 15; i3 >= 0; i3--)
            { bombRows[i3] = bombCols[i3] = (byte)(debrisXs[i3] = 0); bombTimers[i3] = (byte)(255); }
        for (int i3 = bombSlots - 1; i3 >= 0; i3--)
            { bombState[i3] = (byte)(255); bombY[i3] = bombX[i3] = 0; bombOwner[i3] = (byte)(255); itemFlags2[i3] = 0; }

        buildLevel(currentLevel);


        byte indx = playerIndex;


        cellY       [     indx]         = prevCellY[indx]     = startRow;
        cellX       [     indx]         = prevCellX[indx]     = startCol;
        actorYs     [     indx]         = 1;
        actorXs     [     indx]         = 0;
        moveDir     [     indx]         = 1;
        actorAlive  [     indx]         = 2;
        subX        [     indx]         =
        subY        [     indx]         =
        actorFrames [     indx]         =
        actorTimers [     indx]         =
        actorCooldown[    indx]         =
        actorDelayA [     indx]         =
        actorDelayB [     indx]         =     0;
        actorVelXs  [     indx]         =
        actorVelYs  [     indx]         =     1;
        debrisCount                     =     0;
        elapsedTime  =     l;
        score2  =     l;
        actorLayers [     indx]         =
        actorSpriteIds [  indx]         =
        actorStates[      indx]         =     0;

        actionMask[              indx ] =     1;


        for (byte i2 = (byte)(maxIndex-1); i2 >= 0; i2--) {
            cellY       [          i2]   =    prevCellY[         i2]   =    startRow;
            cellX       [          i2]   =    prevCellX[         i2]   =    startCol;
            actorXs     [          i2]   =    actorYs[           i2]   =    0;
            moveDir     [          i2]   =    1;

            actorAlive  [          i2]   =    2;

            subX        [          i2]   =    actorVelXs[        i2]   =    256;
            subY        [          i2]   =    actorVelYs[        i2]   =    0;

            actorFrames [          i2]   =
            actorTimers [          i2]   =     actorCooldown[    i2]   =
            actorDelayA [          i2]   =     actorDelayB[      i2]   =
            actorLayers [          i2]   =
            actorSpriteIds [       i2]   =     0;
            actorStates[           i2]   =     -1;
        }

        cellY   [  boardMarginX]   =
        prevCellY[  boardMarginX]   =
        startRow;
        cellX   [  boardMarginX]   =
        prevCellX[  boardMarginX]   =
        startCol;
        actorXs[  boardMarginX]   =
        actorYs[  boardMarginX]   =
        0;
        moveDir[  boardMarginX]   =
        1;

        actorAlive[  boardMarginX]   =     2;

        subX[  boardMarginX]   =
        actorVelXs[  boardMarginX]   =     256;

        subY[  boardMarginX]   =
        actorVelYs[  boardMarginX]   =     0;

        actorFrames[  boardMarginX]   =
        actorTimers[  boardMarginX]   =
        actorCooldown[  boardMarginX]   =
        actorDelayA[  boardMarginX]   =
        actorDelayB[  boardMarginX]   =
        actorLayers[  boardMarginX]   =
        actorSpriteIds[  boardMarginX]   =
        0;

        actorStates[  boardMarginX]   =    -1;

        for (byte b1 = (byte)(boardHeight - 1); b1 >= 0; b1--) {
            bossHealth[b1] = SLOT_EMPTY;
            bossXs[b1] = bossFrames[b1] = 0;
        }

        markRegion(0, 0, 9, 11);

        gameState = 2;
        slotValue = 60;

        lastTickMillis = System.currentTimeMillis();
        inputLocked = false;
        hintState = 2;

        clearBackground = true;
        dirty2 = true;

        // re-entering a saved position: step off the board edge once with a forced key
        if(dirty3){
            // forcedKey is swapped only for the single handleMove call below and restored
            // afterwards, so the key held before the restart is kept.
            int savedKey = forcedKey;
            // Cleared before the move so that, unless something sets it again, the next restart
            // records the current level and start cell as a new checkpoint.
            dirty3 = false;

            // Rows are tested before columns, so a corner start cell gets the row's key. An
            // interior cell sets no key; instead it resets the player's moveDir, actorAlive,
            // actorYs and actorXs and marks the screen dirty.
            if(startRow == 0)           {                              // row 0 = top

                forcedKey = -4;
            }
            else if(startRow == 8)   {
                forcedKey = -3;
            }
            else if(startCol == 0)        {
                forcedKey = -2;
            }
            else if(startCol == 10)   {
                forcedKey = -1;
            }
            else                    {

                dirty        = true;

                moveDir[playerIndex]       = 1;
                actorAlive[playerIndex]       = 2;
                actorYs[playerIndex] = actorXs[playerIndex] = 0;
            }

            handleMove();
            forcedKey = savedKey;
        }
    }

void loadLayout() {

try {



    InputStream in=this.getClass().getResourceAsStream("/layout");
    // Reads 190 layouts of 9 rows by 11 cells, 17010 bytes in all, in the order tileMap is
    // indexed. An IOException ends the read and leaves the remaining tiles as they were.
    for(int a=0;a<190;a++)
    {
        for(int b=0;b<9;b++)
            for(int c=0;c<11;c++)
            {
                // Each stored byte is offset by 32, so byte 32 gives tile 0 and the start marker
                // 125 is stored as 157. Past the end of the stream, read returns -1, which is
                // stored as -33.
                tileMap[a][b][c]=(byte)( in.read()-32);
            }
    }

    in=null;

}
catch (IOException f) {}



    System.gc();



}

}
