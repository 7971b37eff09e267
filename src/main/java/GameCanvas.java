import com.nokia.mid.ui.FullCanvas;

public class GameCanvas extends FullCanvas implements Runnable {
    // Screen position of the playfield's top-left corner
    static short originX = -11;
    static short originY = 13;
    static final byte GRID_WIDTH = 9;
    static final byte GRID_HEIGHT = 11;
    static byte tileWidth = 22;
    static byte tileHeight = 18;
    /**
     * 9 columns of 22 pixels and 11 rows of 18 pixels both span 198 pixels. This gives maxY = 13 +
     * 198 = 211 and maxX = -11 + 198 = 187.
     */
    static int maxY = originY + 198;
    static int maxX = originX + 198;
    // Per actor type: tile offsets and tile extent of the area redrawn around it
    static byte[] typeOffsetY = {1, 1, 1, 1, 1, 1, 1, 0, 1, 0};
    static byte[] typeOffsetX = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] typeWidth = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static byte[] typeHeight = {2, 2, 2, 2, 2, 2, 2, 1, 2, 1};
    static byte[] typeDrawOffset = {-14, -8, -5, -2, -5, -14, -14, 0, -14, 0};
    static final byte[] rankValues = {2, 1, 8};
    static final short[] rankScores = {1500, 1000, 500};
    private main midlet;
    private boolean repaintNeeded;
    private short[] itemFlags;
    private byte[][][] roomMaps = new byte[190][9][11];
    private short currentLevel = -1;
    private byte worldIndex = 0;
    private byte[][] dirtyTiles;
    private short[] actorFrameTimer;
    private short[] actorFrame;
    private byte[] actorType;
    private byte[] actorCellX;
    private byte[] actorCellY;
    private byte[] actorDirection;
    private byte[] actorTileX;
    private byte[] actorTileY;
    private byte[] actorState;
    private short[] actorSubX;
    private short[] actorSubY;
    private int[] actorX;
    private int[] actorY;
    private byte sequenceIndex = 0;
    private byte sequenceTimer = 80;
    private byte activeActor = (byte) (actorBase + actorSelection);
    private byte foundX;
    private byte foundY;
    private byte sequenceState;
    private int pressedKey;
    private byte floorStyle = -1;
    private byte theme = 0;

    public void handleMovement() {
        // Only accept a new direction once the actor is aligned to the grid
        if (actorSubX[activeActor] >> 8 == 0 && actorSubY[activeActor] >> 8 == 0 && actorDirection[activeActor] != 8) {
            // These are the Nokia FullCanvas arrow codes: -1 up, -2 down, -3 left, -4 right.
            switch (pressedKey) {
                case -4:
                    repaintNeeded = true;
                    // Turning redraws the old footprint and restarts the animation, even when the
                    // move that follows is blocked.
                    if (actorDirection[activeActor] != 2) {
                        actorDirection[activeActor] = 2;
                        actorState[activeActor] = 3;
                        actorFrameTimer[activeActor] = actorFrame[activeActor] = 0;
                        markDirty(actorCellX[activeActor] - typeOffsetX[actorType[activeActor]],
                                actorCellY[activeActor] - typeOffsetY[actorType[activeActor]],
                                typeWidth[actorType[activeActor]], typeHeight[actorType[activeActor]]);
                    }
                    // The tile X must stay within 0..8 and the tile Y within 0..10. canMove and
                    // startMove use their own direction codes: right is 5 there but 2 in
                    // actorDirection.
                    if (actorTileX[activeActor] < 8
                            && canMove(activeActor, actorTileX[activeActor] + 1, actorTileY[activeActor], 5)) {
                        startMove(activeActor, 5);
                        break;
                    }
                    // State 2 is set whenever the step cannot be taken, both at the edge and when
                    // canMove refuses.
                    actorState[activeActor] = 2;
                    break;
                case -3:
                    repaintNeeded = true;
                    if (actorDirection[activeActor] != 3) {
                        actorDirection[activeActor] = 3;
                        actorState[activeActor] = 3;
                        actorFrameTimer[activeActor] = actorFrame[activeActor] = 0;
                        markDirty(actorCellX[activeActor] - typeOffsetX[actorType[activeActor]],
                                actorCellY[activeActor] - typeOffsetY[actorType[activeActor]],
                                typeWidth[actorType[activeActor]], typeHeight[actorType[activeActor]]);
                    }
                    if (actorTileX[activeActor] > 0
                            && canMove(activeActor, actorTileX[activeActor] - 1, actorTileY[activeActor], 2)) {
                        startMove(activeActor, 2);
                        break;
                    }
                    actorState[activeActor] = 2;
                    break;
                case -2:
                    repaintNeeded = true;
                    if (actorDirection[activeActor] != 1) {
                        actorDirection[activeActor] = 1;
                        actorState[activeActor] = 3;
                        actorFrameTimer[activeActor] = actorFrame[activeActor] = 0;
                        markDirty(actorCellX[activeActor] - typeOffsetX[actorType[activeActor]],
                                actorCellY[activeActor] - typeOffsetY[actorType[activeActor]],
                                typeWidth[actorType[activeActor]], typeHeight[actorType[activeActor]]);
                    }
                    if (actorTileY[activeActor] < 10
                            && canMove(activeActor, actorTileX[activeActor], actorTileY[activeActor] + 1, 6)) {
                        startMove(activeActor, 6);
                        break;
                    }
                    actorState[activeActor] = 2;
                    break;
                case -1:
                    repaintNeeded = true;
                    if (actorDirection[activeActor] != 0) {
                        actorDirection[activeActor] = 0;
                        actorState[activeActor] = 3;
                        actorFrameTimer[activeActor] = actorFrame[activeActor] = 0;
                        markDirty(actorCellX[activeActor] - typeOffsetX[actorType[activeActor]],
                                actorCellY[activeActor] - typeOffsetY[actorType[activeActor]],
                                typeWidth[actorType[activeActor]], typeHeight[actorType[activeActor]]);
                    }
                    if (actorTileY[activeActor] > 0
                            && canMove(activeActor, actorTileX[activeActor], actorTileY[activeActor] - 1, 1)) {
                        startMove(activeActor, 1);
                        break;
                    }
                    actorState[activeActor] = 2;
                    break;
                default:
                    break;
            }
            return;
        }
    }

    private void updateSwitchPuzzle() {
        // Switch positions come from the room layout (roomMaps), while lit state comes from the
        // live tiles, where 99 means lit. Any unlit switch resets the room and replays the
        // demonstration from state 22.
        if ((LevelData.flags[currentLevel] & 0x20) > 0) {
            byte litCount = 0;
            byte switchCount = 0;
            for (byte x = 8; x >= 0; x--) {
                for (byte y = 10; y >= 0; y--) {
                    if (roomMaps[LevelData.roomOf[currentLevel]][x][y] == 95
                            || roomMaps[LevelData.roomOf[currentLevel]][x][y] == 96
                            || roomMaps[LevelData.roomOf[currentLevel]][x][y] == 97
                            || roomMaps[LevelData.roomOf[currentLevel]][x][y] == 98) {
                        switchCount++;
                        if (tiles[x][y] == 99) {
                            litCount++;
                        }
                    }
                }
            }
            if (litCount < switchCount) {
                resetSwitches(currentLevel);
                sequenceIndex = 0;
                sequenceState = 22;
                sequenceTimer = 80;
            } else {
                sequenceTimer = 80;
                sequenceState = 0;
            }
        } else {
            sequenceTimer = 80;
            sequenceState = 0;
        }
    }

    /**
     * The scan runs from (8,10) backwards, so the last matching cell in column-major order wins.
     * The result is left in foundX/foundY.
     */
    private boolean findTile(int level, int tile) {
        for (byte x = 8; x >= 0; x--) {
            for (byte y = 10; y >= 0; y--) {
                if (roomMaps[LevelData.roomOf[level]][x][y] == tile) {
                    foundX = x;
                    foundY = y;
                    return true;
                }
            }
        }
        return false;
    }

    private void stepSwitchSequence() {
        repaintNeeded = true;
        sequenceTimer--;
        // The timer counts down from 80 once per call, and nothing happens until 60. Each switch
        // is looked up by its layout tile (95, then 96, 97, 98) and lit for about seven ticks,
        // with sound 0 to 3. It then goes back to 95 before the next one is found. If a switch
        // number is missing from the room, the sequence ends early.
        switch (sequenceTimer) {
            case 0:
                tiles[foundX][foundY] = 95;
                dirtyTiles[foundX][foundY] = 1;
                sequenceTimer = 80;
                sequenceState = 0;
                break;
            case 7:
                tiles[foundX][foundY] = 99;
                midlet.lightSwitch(3);
                dirtyTiles[foundX][foundY] = 1;
                break;
            case 14:
                if (findTile(currentLevel, 98)) {
                    tiles[foundX][foundY] = 95;
                    dirtyTiles[foundX][foundY] = 1;
                    break;
                }
                sequenceTimer = 80;
                sequenceState = 0;
                break;
            case 15:
                tiles[foundX][foundY] = 95;
                dirtyTiles[foundX][foundY] = 1;
                break;
            case 22:
                tiles[foundX][foundY] = 99;
                midlet.lightSwitch(2);
                dirtyTiles[foundX][foundY] = 1;
                break;
            case 29:
                if (findTile(currentLevel, 97)) {
                    tiles[foundX][foundY] = 95;
                    dirtyTiles[foundX][foundY] = 1;
                    break;
                }
                sequenceTimer = 80;
                sequenceState = 0;
                break;
            case 30:
                tiles[foundX][foundY] = 95;
                dirtyTiles[foundX][foundY] = 1;
                break;
            case 37:
                tiles[foundX][foundY] = 99;
                midlet.lightSwitch(1);
                dirtyTiles[foundX][foundY] = 1;
                break;
            case 44:
                if (findTile(currentLevel, 96)) {
                    tiles[foundX][foundY] = 95;
                    dirtyTiles[foundX][foundY] = 1;
                    break;
                }
                sequenceTimer = 80;
                sequenceState = 0;
                break;
            case 45:
                tiles[foundX][foundY] = 95;
                dirtyTiles[foundX][foundY] = 1;
                break;
            case 53:
                // foundX/foundY still hold the switch found at 60, so the lookup and lighting
                // steps must stay in this order.
                tiles[foundX][foundY] = 99;
                midlet.lightSwitch(0);
                dirtyTiles[foundX][foundY] = 1;
                break;
            case 60:
                if (findTile(currentLevel, 95)) {
                    tiles[foundX][foundY] = 95;
                    dirtyTiles[foundX][foundY] = 1;
                    break;
                }
                sequenceTimer = 80;
                sequenceState = 0;
                break;
            default:
                break;
        }
    }

    private boolean isLevelFlagSet(int level) {
        // Worlds flagged in shareRoomState keep one flag word per room, so every level using that
        // room sees the same state. Bit 0 here is the same bit the item methods assign to the
        // extra item.
        if (LevelData.shareRoomState[worldIndex] == 1) {
            if ((itemFlags[LevelData.roomOf[level]] & 1) > 0) {
                return true;
            }
        } else if ((itemFlags[level] & 1) > 0) {
            return true;
        }
        return false;
    }

    private boolean isItemFlagSet(int level, int tileX, int tileY) {
        // Bit index of the item: counts item tiles from the given position to the end of the map
        int bit = LevelData.extraItem[level] != -1 ? 0 : -1;
        if (tileX != -1 || tileY != -1) {
            for (int x = 8; x >= 0; x--) {
                for (int y = 10; y >= 0; y--) {
                    byte tile = roomMaps[LevelData.roomOf[level]][x][y];
                    // Tiles -99..-90 are theme-dependent and are mapped through tileRemap before
                    // the item test.
                    if (tile >= -99 && tile <= -90) {
                        tile = LevelData.tileRemap[theme][tile - -99];
                    }
                    if ((x > tileX || x == tileX && y >= tileY) && (tile >= 110 && tile <= 120
                            || tile >= -104 && tile <= -100
                            || tile >= 40 && tile <= 45 || tile == 47 || tile >= 95 && tile <= 98 || tile == 104
                            || tile >= -79 && tile <= -68 || tile == -67)) {
                        bit++;
                    }
                }
            }
        }
        if (LevelData.shareRoomState[worldIndex] == 1) {
            return (itemFlags[LevelData.roomOf[level]] & 1 << bit) > 0;
        }
        return (itemFlags[level] & 1 << bit) > 0;
    }

    private void clearItemFlag(int level, int tileX, int tileY) {
        int bit = LevelData.extraItem[level] != -1 ? 0 : -1;
        if (tileX != -1 || tileY != -1) {
            for (int x = 8; x >= 0; x--) {
                for (int y = 10; y >= 0; y--) {
                    byte tile = roomMaps[LevelData.roomOf[level]][x][y];
                    if (tile >= -99 && tile <= -90) {
                        tile = LevelData.tileRemap[theme][tile - -99];
                    }
                    if ((x > tileX || x == tileX && y >= tileY) && (tile >= 110 && tile <= 120
                            || tile >= -104 && tile <= -100
                            || tile >= 40 && tile <= 45 || tile == 47 || tile >= 95 && tile <= 98 || tile == 104
                            || tile >= -79 && tile <= -68 || tile == -67)) {
                        bit++;
                    }
                }
            }
        }
        if (LevelData.shareRoomState[worldIndex] == 1) {
            itemFlags[LevelData.roomOf[level]] &= ~(1 << bit);
        } else {
            itemFlags[level] &= ~(1 << bit);
        }
    }

    private void checkSwitchesCleared(short level) {
        int bit = LevelData.extraItem[level] != -1 ? 0 : -1;
        int switchCount = 0;
        int clearedCount = 0;
        short flags;
        if (LevelData.shareRoomState[worldIndex] == 1) {
            flags = itemFlags[LevelData.roomOf[level]];
        } else {
            flags = itemFlags[level];
        }
        for (int x = 8; x >= 0; x--) {
            for (int y = 10; y >= 0; y--) {
                byte tile = roomMaps[LevelData.roomOf[level]][x][y];
                if (tile >= -99 && tile <= -90) {
                    tile = LevelData.tileRemap[theme][tile - -99];
                }
                if (tile >= 110 && tile <= 120 || tile >= -104 && tile <= -100 || tile >= 40 && tile <= 45
                        || tile == 47
                        || tile >= 95 && tile <= 98 || tile == 104 || tile >= -79 && tile <= -68 || tile == -67) {
                    bit++;
                    if (tile >= 95 && tile <= 98) {
                        switchCount++;
                        if ((flags & 1 << bit) == 0) {
                            clearedCount++;
                        }
                    }
                }
            }
        }
        // A switch counts as done when its bit is clear. A level with no switches passes this test
        // too, so its barriers open at once.
        if (switchCount == clearedCount) {
            // Every switch is done: open the barriers
            midlet.playSound(2, false);
            // Barrier tiles 40 and 47 lose their item bit and become floor (7 for floor style 2,
            // else 0). Tile 46 becomes 22 without any flag change.
            for (int x = 8; x >= 0; x--) {
                for (int y = 10; y >= 0; y--) {
                    if (tiles[x][y] == 40) {
                        clearItemFlag(level, x, y);
                        if (floorStyle == 2) {
                            tiles[x][y] = 7;
                        } else {
                            tiles[x][y] = 0;
                        }
                        dirtyTiles[x][y] = 1;
                        repaintNeeded = true;
                    } else if (tiles[x][y] == 47) {
                        clearItemFlag(level, x, y);
                        if (floorStyle == 2) {
                            tiles[x][y] = 7;
                        } else {
                            tiles[x][y] = 0;
                        }
                        dirtyTiles[x][y] = 1;
                        repaintNeeded = true;
                    } else if (tiles[x][y] == 46) {
                        tiles[x][y] = 22;
                        dirtyTiles[x][y] = 1;
                        repaintNeeded = true;
                    }
                }
            }
        } else if ((LevelData.flags[currentLevel] & 0x20) == 0) {
            midlet.playSound(1, false);
        }
    }

    private void resetSwitches(short level) {
        int bit = LevelData.extraItem[level] != -1 ? 0 : -1;
        short flags;
        if (LevelData.shareRoomState[worldIndex] == 1) {
            flags = itemFlags[LevelData.roomOf[level]];
        } else {
            flags = itemFlags[level];
        }
        for (int x = 8; x >= 0; x--) {
            for (int y = 10; y >= 0; y--) {
                byte tile = roomMaps[LevelData.roomOf[level]][x][y];
                if (tile >= -99 && tile <= -90) {
                    tile = LevelData.tileRemap[theme][tile - -99];
                }
                if (tile >= 110 && tile <= 120 || tile >= -104 && tile <= -100 || tile >= 40 && tile <= 45
                        || tile >= 95 && tile <= 98
                        || tile == 104 || tile >= -79 && tile <= -68 || tile == -67) {
                    bit++;
                    if (tile >= 95 && tile <= 98) {
                        // A set bit marks the switch as not yet done again. The compound
                        // assignment narrows to short, so only bits 0-15 are kept.
                        flags |= 1 << bit;
                        tiles[x][y] = 95;
                        dirtyTiles[x][y] = 1;
                    }
                }
            }
        }
        if (LevelData.shareRoomState[worldIndex] == 1) {
            itemFlags[LevelData.roomOf[level]] = flags;
        } else {
            itemFlags[level] = flags;
        }
        midlet.playSound(2, false);
    }

    private void updateActorCell(int actor) {
        repaintNeeded = true;
        // Positions are 8.8 fixed point. With actorX = 100 << 8, the pixel is 100, which is 111
        // past originX. That gives cell 111 / 22 = 5 and a sub offset of 1 << 8. Java division
        // truncates toward zero, so a Y a few pixels above originY still gives row 0 with a
        // negative sub offset.
        int screenX = actorX[actor] >> 8;
        int screenY = actorY[actor] >> 8;
        actorCellX[actor] = (byte) (((actorX[actor] >> 8) - originX) / tileWidth);
        actorCellY[actor] = (byte) (((actorY[actor] >> 8) - originY) / tileHeight);
        actorSubX[actor] = (short) (((actorX[actor] >> 8) - originX) % tileWidth << 8);
        actorSubY[actor] = (short) (((actorY[actor] >> 8) - originY) % tileHeight << 8);
        // The Y bound goes 32 pixels above the screen top so that tall sprites entering from above
        // still count as visible.
        if (screenX > 0 && screenX < maxX && screenY > -32 && screenY < maxY) {
            markDirty(actorCellX[actor] - typeOffsetX[actorType[actor]],
                    actorCellY[actor] - typeOffsetY[actorType[actor]],
                    typeWidth[actorType[actor]] + (actorSubX[actor] >> 8 == 0 ? 0 : 1),
                    typeHeight[actorType[actor]] + (actorSubY[actor] >> 8 == 0 ? 0 : 1));
        } else {
            // Actor left the visible playfield
            actorType[actor] = -1;
        }
    }
}
