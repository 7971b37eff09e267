import com.nokia.mid.ui.FullCanvas;

public class GameScreen extends FullCanvas implements Runnable {
    static short initialOffset = -11;
    static final byte gridRows = 9;
    static final byte COLS = 11;
    static byte tileHeight = 18;
    static byte[] flagsB = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] eatenFlags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static byte[] drawOffsetY = {-14, -8, -5, -2, -5, -14, -14, 0, -14, 0};
    static final byte[] layerIds = {2, 1, 8};
    static final short[] fastSpeeds = {1500, 1000, 500};
    private byte[] bufferU;
    private byte[] bufferV;
    private byte[] bufferW;
    private EffectList effects = new EffectList();
    private boolean dirty;
    private short[] levelFlags;
    /**
     * This holds 190 maps of 9 rows by 11 columns. Levels reach their map through
     * LevelData.levelIndex, so several levels can share one map.
     */
    private byte[][][] tileMap = new byte[190][gridRows][COLS];
    private short currentLevel = -1;
    private short nextLevelId = -1;
    private short previousLevel = -1;
    private byte modeIndex = 0;
    private short savedLevel = -1;
    private byte savedRow = -1;
    private byte savedCol = -1;
    private byte[][] cellFlags;
    private byte mode;
    private short[] actorXs;
    private short[] actorYs;
    private short[] actorFrames;
    private byte[] actorStates;
    private byte[] cellX;
    private byte[] cellY;
    private byte[] moveDir;
    private byte[] actorAnimFrames;
    private byte[] actorHitTimers;
    private byte[] actorAlive;
    private byte[] actorTimers;
    private byte[] actorCooldown;
    private byte[] actorDelayA;
    private byte[] actorSpriteIds;
    private byte[] actorCounts;
    private short[] subX;
    private short[] subY;
    private short[] actorVelXs;
    private short[] actorVelYs;
    private byte[] actorLayers;
    private byte[] hudIcons;
    private byte[] hudValues;
    private byte[] colHist;
    private byte cursorLimit;
    private byte maxIndex = 4;
    private byte playerIndex = (byte) (boardMarginX + cellGap);
    private short boardWidth;
    private byte bombSlots = 10;
    private byte[] bombState;
    private byte[] bombTimers;
    private byte gameState;
    /**
     * initialOffset is static, so reading it through a null reference never throws, and lastTile
     * starts at -11.
     */
    private short lastTile = ((GameScreen) null).initialOffset;
    private short moveCount = ((GameScreen) null).offsetY;
    private byte cursorX = 0;
    private int forcedKey;
    private boolean buttonsPressed = false;
    private byte[] itemCols;
    private byte[] itemRows;
    private byte[] frames;
    private byte[] cellBuffer;
    private short[] counters;
    private byte fillColor = -1;
    private byte levelPhase = -1;
    private byte remap = 0;
    private byte speedIndex = 0;

    private void buildLevel(int level) {
        // A level with a time entry skips bit 0 of the mask, so its first masked tile tests bit 1.
        // When levelTimes is -1, the first masked tile tests bit 0.
        int bitIndex = LevelData.levelTimes[level] != -1 ? 0 : -1;
        int spawnCount = 0;
        buttonsPressed = false;
        short levelMask;
        if (LevelData.levelModes[modeIndex] == 1) {
            // In mode 1 the mask is looked up by map index, so levels that share a map also share
            // which masked tiles appear. Otherwise each level keeps its own mask.
            levelMask = levelFlags[LevelData.levelIndex[level]];
        } else {
            levelMask = levelFlags[level];
        }
        markRegion(0, 0, gridRows, COLS);
        // The pools are reset before the scan refills them: 16 bomb timers, bombSlots bomb states,
        // 20 item slots and 10 entries of bufferW.
        for (int row = 15; row >= 0; row--) {
            bombTimers[row] = -1;
        }
        effects.clear();
        for (int row = bombSlots - 1; row >= 0; row--) {
            bombState[row] = -1;
        }
        for (int row = 19; row >= 0; row--) {
            cellBuffer[row] = -1;
        }
        for (int row = 9; row >= 0; row--) {
            bufferW[row] = -1;
        }
        if ((LevelData.levelProperties[level] & 0x40) > 0) {
            mode = 1;
            markRegion(0, 0, gridRows, COLS);
            for (int row = 0; row < gridRows; row++) {
                for (int col = 0; col < COLS; col++) {
                    cellFlags[row][col] = 0;
                }
            }
        } else {
            mode = 0;
            placeRect(0, 0, gridRows, COLS, false, false);
        }
        // speedIndex 0, 1 or 2 selects 1500, 1000 or 500.
        boardWidth = fastSpeeds[speedIndex];
        for (int row = gridRows - 1; row >= 0; row--) {
            for (int col = COLS - 1; col >= 0; col--) {
                // Both layers are cleared first because the scan writes itemLayout only for items
                // whose bit is set. It can also write into a cell to its left before reaching that
                // cell.
                byte[] rowLayout = levelLayout[row];
                itemLayout[row][col] = 0;
                rowLayout[col] = 0;
            }
        }
        // Cells are scanned from the last row and column back to the first. Every masked tile
        // takes the next bit of levelMask in that order, so reversing either loop would hand the
        // bits to different tiles.
        for (int row = gridRows - 1; row >= 0; row--) {
            for (int col = COLS - 1; col >= 0; col--) {
                byte tile = tileMap[LevelData.levelIndex[level]][row][col];
                if (tile >= -99 && tile <= -90) { // tiles replaced through the remap table
                    // The tile is remapped before it is classified, so the replacement goes
                    // through the branches below like any other tile. Tile -99 reads column 0 of
                    // the chosen remap row and -90 reads column 9.
                    tile = LevelData.levelRemap[remap][tile - (-99)];
                }
                if (tile >= 40 && tile <= 45) {
                    bitIndex++;
                    if ((levelMask & 1 << bitIndex) > 0) {
                        levelLayout[row][col] = tile;
                    } else {
                        if (fillColor == 2) {
                            levelLayout[row][col] = 7;
                        } else {
                            levelLayout[row][col] = 0;
                        }
                    }
                } else if (tile == 47) {
                    bitIndex++;
                    if ((levelMask & 1 << bitIndex) > 0) {
                        levelLayout[row][col] = tile;
                    } else {
                        if (fillColor == 2) {
                            levelLayout[row][col] = 7;
                        } else {
                            levelLayout[row][col] = 0;
                        }
                        if (col > 0) {
                            // The left neighbour has not been scanned yet because columns run
                            // downward. When it holds 46, col stays one lower, so the loop skips
                            // that cell and the 22 written here survives. The other branches step
                            // col back so that the neighbour is still scanned as usual.
                            col--;
                            byte other = tileMap[LevelData.levelIndex[level]][row][col];
                            if (other == 47) {
                                col++;
                            } else if (other == 46) {
                                levelLayout[row][col] = 22;
                            } else {
                                col++;
                            }
                        }
                    }
                } else if (tile >= 95 && tile <= 98) { // Buttons
                    // Any button tile sets this flag, whatever its mask bit. The bit only chooses
                    // between 95 and 99.
                    buttonsPressed = true;
                    bitIndex++;
                    if ((levelMask & 1 << bitIndex) > 0) {
                        levelLayout[row][col] = 95;
                    } else {
                        levelLayout[row][col] = 99;
                    }
                } else if (tile == -128
                        || tile == -124
                        || tile == -120
                        || tile == -116) {
                    // Slots are claimed from 0 upward here, while tiles 126 and 89..94 claim them
                    // from 19 downward, so both share the 20 slots from opposite ends. When every
                    // slot is taken the tile is not recorded, but its cell is still set.
                    for (int slot = 0; slot < 20; slot++) {
                        if (cellBuffer[slot] != -1) {
                            continue;
                        }
                        cellBuffer[slot] = 100;
                        itemCols[slot] = (byte) row;
                        itemRows[slot] = (byte) col;
                        // Each group holds four tile values spaced 4 apart, and the position in
                        // the group gives frames 2 to 5. For example, -128 gives 0/4+2 = 2, -116
                        // gives 12/4+2 = 5, and -127 gives 1/4+2 = 2.
                        frames[slot] = (byte) ((tile - (-128)) / 4 + 2);
                        counters[slot] = scaleByLevel(frames[slot]);
                        break;
                    }
                    levelLayout[row][col] = 100;
                } else if (tile == -127
                        || tile == -123
                        || tile == -119
                        || tile == -115) {
                    for (int slot = 0; slot < 20; slot++) {
                        if (cellBuffer[slot] != -1) {
                            continue;
                        }
                        cellBuffer[slot] = 101;
                        itemCols[slot] = (byte) row;
                        itemRows[slot] = (byte) col;
                        frames[slot] = (byte) ((tile - (-128)) / 4 + 2);
                        counters[slot] = scaleByLevel(frames[slot]);
                        break;
                    }
                    levelLayout[row][col] = 101;
                } else if (tile == -126
                        || tile == -122
                        || tile == -118
                        || tile == -114) {
                    for (int slot = 0; slot < 20; slot++) {
                        if (cellBuffer[slot] != -1) {
                            continue;
                        }
                        cellBuffer[slot] = 99;
                        itemCols[slot] = (byte) row;
                        itemRows[slot] = (byte) col;
                        frames[slot] = (byte) ((tile - (-128)) / 4 + 2);
                        counters[slot] = scaleByLevel(frames[slot]);
                        break;
                    }
                    levelLayout[row][col] = 102;
                } else if (tile == -125
                        || tile == -121
                        || tile == -117
                        || tile == -113) {
                    for (int slot = 0; slot < 20; slot++) {
                        if (cellBuffer[slot] != -1) {
                            continue;
                        }
                        cellBuffer[slot] = 102;
                        itemCols[slot] = (byte) row;
                        itemRows[slot] = (byte) col;
                        frames[slot] = (byte) ((tile - (-128)) / 4 + 2);
                        counters[slot] = scaleByLevel(frames[slot]);
                        break;
                    }
                    levelLayout[row][col] = 103;
                } else if (tile == 125) {
                    if (fillColor == 2) {
                        levelLayout[row][col] = 7;
                    } else {
                        levelLayout[row][col] = 0;
                    }
                } else if (tile == 126) {
                    for (int slot = 19; slot >= 0; slot--) {
                        if (cellBuffer[slot] != -1) {
                            continue;
                        }
                        // The slot kind depends on fillColor: 5 gives 3, 4 gives 2, and anything
                        // else gives 0.
                        cellBuffer[slot] =
                                fillColor == 5
                                        ? (byte) 3
                                        : fillColor == 4
                                        ? (byte) 2
                                        : 0;
                        itemCols[slot] = (byte) row;
                        itemRows[slot] = (byte) col;
                        frames[slot] = 0;
                        counters[slot] = 3;
                        break;
                    }
                    levelLayout[row][col] = 0;
                } else if (tile >= 89 && tile <= 94) {
                    for (int slot = 19; slot >= 0; slot--) {
                        if (cellBuffer[slot] != -1) {
                            continue;
                        }
                        cellBuffer[slot] = 103;
                        itemCols[slot] = (byte) row;
                        itemRows[slot] = (byte) col;
                        // Tiles 89..94 give frames 0..5, and their counters start at 30.
                        frames[slot] = (byte) (tile - 89);
                        counters[slot] = 30;
                        break;
                    }
                    levelLayout[row][col] = tile;
                } else if (tile == -112
                        || tile == -110
                        || tile == -108
                        || tile == -106) {
                    levelLayout[row][col] = 107;
                } else if (tile == -107
                        || tile == -105
                        || tile == -111
                        || tile == -109) {
                    levelLayout[row][col] = 108;
                } else if (tile == 104) {
                    bitIndex++;
                    if ((levelMask & 1 << bitIndex) > 0) {
                        levelLayout[row][col] = tile;
                    } else {
                        levelLayout[row][col] = 9;
                        if (col > 0) {
                            // This uses the same neighbour rule as tile 47. A left cell holding
                            // 10, 15, 21, 30 or 31 becomes 22, and col stays one lower so the scan
                            // skips that cell and keeps the 22.
                            col--;
                            byte other = tileMap[LevelData.levelIndex[level]][row][col];
                            if (other == 10 || other == 15 || other == 21 || other == 30 || other == 31) {
                                levelLayout[row][col] = 22;
                            } else {
                                col++;
                            }
                        }
                    }
                } else if ((tile >= 110 && tile <= 120)
                        || (tile >= -104 && tile <= -100)
                        || tile == -67) {
                    bitIndex++;
                    if ((levelMask & 1 << bitIndex) > 0) {
                        // Items go into itemLayout only while their bit is set. The floor beneath
                        // them is laid either way.
                        itemLayout[row][col] = tile;
                    }
                    if (fillColor == 2) {
                        levelLayout[row][col] = 3;
                    } else {
                        levelLayout[row][col] = 0;
                    }
                } else if (tile == 127) {
                    // This pool has ten slots filled from 9 downward. A tile found when all ten
                    // are used is dropped, though its cell is still cleared.
                    for (int slot = 9; slot >= 0; slot--) {
                        if (bufferW[slot] == -1) {
                            bufferW[slot] = tile;
                            bufferU[slot] = (byte) row;
                            bufferV[slot] = (byte) col;
                            break;
                        }
                    }
                    levelLayout[row][col] = 0;
                } else if (tile == 109) {
                    for (int slot = 9; slot >= 0; slot--) {
                        if (bufferW[slot] == -1) {
                            bufferW[slot] = tile;
                            bufferU[slot] = (byte) row;
                            bufferV[slot] = (byte) col;
                            break;
                        }
                    }
                    levelLayout[row][col] = 0;
                } else if (tile >= -89 && tile <= -80) {
                    levelLayout[row][col] = 0;
                } else if (tile >= -79 && tile <= -68) {
                    // These tiles place nothing but still use up a mask bit, so the tiles scanned
                    // after them keep their bit positions.
                    bitIndex++;
                    levelLayout[row][col] = 0;
                } else {
                    levelLayout[row][col] = tile;
                }
                // Item values map in order to effect indexes: 110..120 to 0..10, -104..-100 to
                // 11..15, and -67 to 16. Any other nonzero item value clears the floor cell.
                switch (itemLayout[row][col]) {
                    case 110:
                        addEffect(row, col, 0);
                        break;
                    case 111:
                        addEffect(row, col, 1);
                        break;
                    case 112:
                        addEffect(row, col, 2);
                        break;
                    case 113:
                        addEffect(row, col, 3);
                        break;
                    case 114:
                        addEffect(row, col, 4);
                        break;
                    case 115:
                        addEffect(row, col, 5);
                        break;
                    case 116:
                        addEffect(row, col, 6);
                        break;
                    case 117:
                        addEffect(row, col, 7);
                        break;
                    case 118:
                        addEffect(row, col, 8);
                        break;
                    case 119:
                        addEffect(row, col, 9);
                        break;
                    case 120:
                        addEffect(row, col, 10);
                        break;
                    case -104:
                        addEffect(row, col, 11);
                        break;
                    case -103:
                        addEffect(row, col, 12);
                        break;
                    case -102:
                        addEffect(row, col, 13);
                        break;
                    case -101:
                        addEffect(row, col, 14);
                        break;
                    case -100:
                        addEffect(row, col, 15);
                        break;
                    case -67:
                        addEffect(row, col, 16);
                        break;
                    case 0:
                        break;
                    default:
                        levelLayout[row][col] = 0;
                }
            }
        }
    }
    
    private void selectTarget(int choice) {
        int target = 0;
        // Each choice fixes the entry side (cursorX) and which column of levelNext is followed.
        // Any other value keeps the nextLevelId left by the previous call, and that id is acted
        // on.
        switch (choice) {
            case 0:
                cursorX = 6;
                nextLevelId = LevelData.levelNext[currentLevel][0];
                break;
            case 1:
                cursorX = 1;
                nextLevelId = LevelData.levelNext[currentLevel][1];
                break;
            case 2:
                cursorX = 2;
                nextLevelId = LevelData.levelNext[currentLevel][2];
                break;
            case 3:
                cursorX = 5;
                nextLevelId = LevelData.levelNext[currentLevel][3];
                break;
            default:
                break;
        }
        // no neighbouring level in that direction
        if (nextLevelId == -1) {
            return;
        }
        // In state 21 cursorLimit is 1; in every other state it is 120.
        if (gameState == 21) {
            cursorLimit = 1;
        } else {
            cursorLimit = 120;
        }
        // This test must run before previousLevel is overwritten below. Returning to the level
        // just left swaps each actor's state and cell with the copy stashed on leaving, turning a
        // state of -2 into -1 first. It also resets motion: velocity X and subX to 256, everything
        // else to 0.
        if (previousLevel == nextLevelId) { // going back: swap the saved state in again
            for (int i3 = maxIndex; i3 >= 0; i3--) {
                byte tmpIcon = hudIcons[i3];
                if (actorStates[i3] == -2) {
                    actorStates[i3] = -1;
                }
                hudIcons[i3] = actorStates[i3];
                actorStates[i3] = tmpIcon;
                byte tmpValue = hudValues[i3];
                hudValues[i3] = cellX[i3];
                cellX[i3] = actorAnimFrames[i3] = tmpValue;
                tmpValue = colHist[i3];
                colHist[i3] = cellY[i3];
                cellY[i3] = actorHitTimers[i3] = tmpValue;
                actorCounts[i3] = 1;
                actorYs[i3] = actorXs[i3] = 0;
                moveDir[i3] = 1;
                subY[i3] = actorVelYs[i3] = 0;
                subX[i3] = actorVelXs[i3] = 256;
                actorFrames[i3] = actorTimers[i3] = actorCooldown[i3] = actorDelayA[i3] = actorLayers[i3] = actorSpriteIds[i3] = 0;
            }
        } else {
            // Moving on to any other level stashes each actor's state and cell in the hud arrays,
            // then sets every state to -1.
            for (int i3 = maxIndex; i3 >= 0; i3--) {
                hudIcons[i3] = actorStates[i3];
                actorStates[i3] = -1;
                hudValues[i3] = cellX[i3];
                colHist[i3] = cellY[i3];
            }
        }
        previousLevel = currentLevel;
        currentLevel = nextLevelId;
        for (int i4 = 19; i4 >= 0; i4--) {
            cellBuffer[i4] = -1;
        }
        levelPhase = LevelData.levelPhases[nextLevelId];
        // State 21 places the player by its paired tile. Any other state switches to 19 and places
        // the player on the edge given by cursorX.
        if (gameState == 21) {
            findPairedTile();
        } else {
            gameState = 19;
            applyTarget();
        }
    }

    private void applyTarget() {
        /* Update id and load and active level */
        fillColor = levelPhase;
        // buildLevel reads fillColor to choose the floor for cleared cells, so fillColor must be
        // set from levelPhase before this call.
        buildLevel(currentLevel);
        moveCount = 5;
        // cursorX names the entry edge: 1 is column 0, 2 is row 0, 5 is row 8 and 6 is column 10,
        // with the other coordinate kept. savedRow and savedCol record the entry cell. Any other
        // value leaves the player where it was.
        switch (cursorX) {
            case 1: // enter at column 0
                subX[playerIndex] = subY[playerIndex] = 0;
                actorHitTimers[playerIndex] = cellY[playerIndex] = 0;
                savedRow = cellX[playerIndex];
                savedCol = 0;
                break;
            case 2: // enter at row 0
                subX[playerIndex] = subY[playerIndex] = 0;
                actorAnimFrames[playerIndex] = cellX[playerIndex] = 0;
                savedRow = cellX[playerIndex];
                savedCol = cellY[playerIndex];
                break;
            case 5: // enter at row 8
                subX[playerIndex] = subY[playerIndex] = 0;
                actorAnimFrames[playerIndex] = cellX[playerIndex] = 8;
                savedRow = cellX[playerIndex];
                savedCol = cellY[playerIndex];
                break;
            case 6: // enter at column 10
                subX[playerIndex] = subY[playerIndex] = 0;
                actorHitTimers[playerIndex] = cellY[playerIndex] = 10;
                savedRow = cellX[playerIndex];
                savedCol = 10;
                break;
        }
    }

    private void undoMove() {
        int i = forcedKey;
        dirty = true;
        savedLevel = currentLevel;
        // forcedKey is set from the entry side only while handleMove runs, and the earlier value
        // is restored afterwards. A cursorX not listed here keeps the current key.
        switch (cursorX) {
            case 1:
                forcedKey = -2;
                break;
            case 2:
                forcedKey = -4;
                break;
            case 5:
                forcedKey = -3;
                break;
            case 6:
                forcedKey = -1;
                break;
        }
        handleMove();
        forcedKey = i;
        processTriggers((int) playerIndex);
        advanceDialog();
    }

    private void findPairedTile() {
        boolean found = false;
        // The tile is read from the previous level's map at the player's old cell, before
        // buildLevel runs. Here cellX is the row and cellY the column.
        lastTile = tileMap[LevelData.levelIndex[previousLevel]][cellX[playerIndex]][cellY[playerIndex]];
        fillColor = levelPhase;
        buildLevel(currentLevel);
        moveCount = 5;
        // look for the matching tile in the new level, first in the same row or column
        switch (lastTile) {
            case -112:
            case -111:
                // Tiles -112 and -111 pair with -110 and -109. The search runs along the player's
                // row first, then over the whole map, and the match with the highest row and
                // column wins. If nothing matches, the player's cell stays unchanged.
                for (int col = COLS - 1; col >= 0 && !found; col--) {
                    if (tileMap[LevelData.levelIndex[currentLevel]][cellX[playerIndex]][col] == -110 || tileMap[LevelData.levelIndex[currentLevel]][cellX[playerIndex]][col] == -109) {
                        subX[playerIndex] = subY[playerIndex] = 0;
                        actorAnimFrames[playerIndex] = cellX[playerIndex] = cellX[playerIndex];
                        actorHitTimers[playerIndex] = cellY[playerIndex] = (byte) col;
                        found = true;
                    }
                }
                for (int row = gridRows - 1; row >= 0 && !found; row--) {
                    for (int col = COLS - 1; col >= 0 && !found; col--) {
                        if (tileMap[LevelData.levelIndex[currentLevel]][row][col] == -110 || tileMap[LevelData.levelIndex[currentLevel]][row][col] == -109) {
                            subX[playerIndex] = subY[playerIndex] = 0;
                            actorAnimFrames[playerIndex] = cellX[playerIndex] = (byte) row;
                            actorHitTimers[playerIndex] = cellY[playerIndex] = (byte) col;
                            found = true;
                        }
                    }
                }
                break;
            case -110:
            case -109:
                for (int col = COLS - 1; col >= 0 && !found; col--) {
                    if (tileMap[LevelData.levelIndex[currentLevel]][cellX[playerIndex]][col] == -112 || tileMap[LevelData.levelIndex[currentLevel]][cellX[playerIndex]][col] == -111) {
                        subX[playerIndex] = subY[playerIndex] = 0;
                        actorAnimFrames[playerIndex] = cellX[playerIndex] = cellX[playerIndex];
                        actorHitTimers[playerIndex] = cellY[playerIndex] = (byte) col;
                        found = true;
                    }
                }
                for (int row = gridRows - 1; row >= 0 && !found; row--) {
                    for (int col = COLS - 1; col >= 0 && !found; col--) {
                        if (tileMap[LevelData.levelIndex[currentLevel]][row][col] == -112 || tileMap[LevelData.levelIndex[currentLevel]][row][col] == -111) {
                            subX[playerIndex] = subY[playerIndex] = 0;
                            actorAnimFrames[playerIndex] = cellX[playerIndex] = (byte) row;
                            actorHitTimers[playerIndex] = cellY[playerIndex] = (byte) col;
                            found = true;
                        }
                    }
                }
                break;
            case -108:
            case -107:
                // Tiles -108 and -107 pair with -106 and -105. The search runs down the player's
                // column first, then over the whole map.
                for (int row = gridRows - 1; row >= 0 && !found; row--) {
                    if (tileMap[LevelData.levelIndex[currentLevel]][row][cellY[playerIndex]] == -106 || tileMap[LevelData.levelIndex[currentLevel]][row][cellY[playerIndex]] == -105) {
                        subX[playerIndex] = subY[playerIndex] = 0;
                        actorAnimFrames[playerIndex] = cellX[playerIndex] = (byte) row;
                        actorHitTimers[playerIndex] = cellY[playerIndex] = cellY[playerIndex];
                        found = true;
                    }
                }
                for (int row = gridRows - 1; row >= 0 && !found; row--) {
                    for (int col = COLS - 1; col >= 0 && !found; col--) {
                        if (tileMap[LevelData.levelIndex[currentLevel]][row][col] == -106 || tileMap[LevelData.levelIndex[currentLevel]][row][col] == -105) {
                            subX[playerIndex] = subY[playerIndex] = 0;
                            actorAnimFrames[playerIndex] = cellX[playerIndex] = (byte) row;
                            actorHitTimers[playerIndex] = cellY[playerIndex] = (byte) col;
                            found = true;
                        }
                    }
                }
                break;
            case -106:
            case -105:
                for (int row = gridRows - 1; row >= 0 && !found; row--) {
                    if (tileMap[LevelData.levelIndex[currentLevel]][row][cellY[playerIndex]] == -108 || tileMap[LevelData.levelIndex[currentLevel]][row][cellY[playerIndex]] == -107) {
                        subX[playerIndex] = subY[playerIndex] = 0;
                        actorAnimFrames[playerIndex] = cellX[playerIndex] = (byte) row;
                        actorHitTimers[playerIndex] = cellY[playerIndex] = cellY[playerIndex];
                        found = true;
                    }
                }
                for (int row = gridRows - 1; row >= 0 && !found; row--) {
                    for (int col = COLS - 1; col >= 0 && !found; col--) {
                        if (tileMap[LevelData.levelIndex[currentLevel]][row][col] == -108 || tileMap[LevelData.levelIndex[currentLevel]][row][col] == -107) {
                            subX[playerIndex] = subY[playerIndex] = 0;
                            actorAnimFrames[playerIndex] = cellX[playerIndex] = (byte) row;
                            actorHitTimers[playerIndex] = cellY[playerIndex] = (byte) col;
                            found = true;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Records the current level and the player's cell as the save point, and resets the player's
     * position fields.
     */
    private void markMoved() {
        dirty = true;
        moveDir[playerIndex] = 1;
        actorAlive[playerIndex] = 2;
        actorYs[playerIndex] = actorXs[playerIndex] = 0;
        savedLevel = currentLevel;
        savedRow = cellX[playerIndex];
        savedCol = cellY[playerIndex];
        advanceDialog();
    }

    /**
     * For Integer.MIN_VALUE the negation overflows, so the result stays negative.
     */
    protected int abs(int value) {
        return value < 0 ? -value : value;
    }
}
