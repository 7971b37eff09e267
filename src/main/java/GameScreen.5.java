import com.nokia.mid.ui.FullCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas: handles key input, menus and level progression.
 */
public class GameScreen
        extends FullCanvas
        implements Runnable {

    // Board geometry constants --------------------------------------------------
    static short initialOffset = -11;
    static short offsetY = 13;
    final static byte gridRows = 9;
    final static byte COLS = 11;
    static byte tileWidth = 22;
    static byte tileHeight = 18;
    /**
     * Works out to 187 with initialOffset at -11.
     */
    static int centerY = initialOffset + 198;
    // Actor animation frame metadata. -------------------------------------------
    static byte[] baseHeights = {22, 18, 22, 16, 22, 22, 22, 22, 22, 22};
    static byte[] frameHeights = {32, 26, 18, 12, 18, 32, 32, 18, 32, 18};
    static byte[] anchorX = {1, 1, 1, 1, 1, 1, 1, 0, 1, 0};
    static byte[] flagsB = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] drawOffsetX = {0, 2, 0, 0, 0, 0, 0, 1, 0, 0};
    static byte[] drawOffsetY = {-14, -8, -5, -2, -5, -14, -14, 0, -14, 0};
    final static byte bonusCounts[] = {3, 1, 3};
    final static short timeLimits[] = {750, 500, 300};

    private byte[] levelDataD;
    private EffectManager effects = new EffectManager();
    private main midlet;
    private boolean dirty;
    private boolean clearBackground;
    private boolean dirty2;
    private byte bonusTimer;
    private short score;
    /**
     * One 9 by 11 layer per map, matching gridRows by COLS; interactWithTile picks the layer
     * through LevelData.mapIndex[currentLevel].
     */
    private byte[][][] tileMap = new byte[190][9][11];
    private short currentLevel = -1;
    private byte currentLevel2 = 0;
    private short actorXs[];
    private short actorYs[];
    private byte actorStates[];
    private byte cellX[];
    private byte cellY[];
    private byte moveDir[];
    private byte actorAnimFrames[];
    private byte actorHitTimers[];
    private byte actorAlive[];
    private byte actorDelayA[];
    private byte actorCounts[];
    private short subX[];
    private short subY[];
    private int actorFlags[];
    private short flags2;
    private byte maxIndex = 4;
    private byte playerIndex = (byte) (playerBaseIndex + playerIndexOffset);
    private byte bombSlots = 10;
    private byte bombState[];
    private byte bombOwner[];
    private int elapsedTime;
    public int level;
    long lastTickMillis;
    private byte menuCursor;
    private byte pendingItemIndex;
    private byte difficulty;
    private byte gameState;
    private byte ghostTimer;
    // Game states in which the left soft key is remapped
    final static byte GRID_HALF = 16;
    final static byte GRID_FULL = 24;
    final static byte GRID_EDGE = 27;
    /**
     * -1 means no confirmation is pending; the menu handlers arm it only from that value.
     */
    private byte confirmCode = -1;
    private byte blinkTimer = 0;
    private short slotValue;
    private int forcedKey;
    private boolean buttonsPressed = false;
    private byte frames[];
    private byte cellBuffer[];
    private short counters[];
    private byte stage = -1;
    private short collected = 0;
    private boolean hasSavedGame = false;
    private String message;
    private int lastTick = -1;
    private int lastFrame = -1;
    private int[] counters2 = new int[4];
    private int[] inputB = new int[4];
    private byte animA = 0;
    private boolean isScaled = false;
    int lastKeyCode = 0;

    /**
     * Checks whether an actor may enter the given tile; handles locked doors,
     * the level exit and signs along the way.
     */
    private boolean interactWithTile(int owner, int row, int col, int flag) {

        // Walkable tiles need no interaction. Every other path below returns false unless a door
        // is opened.
        if (isWalkable(row, col)) {
            return true;
        }
        // Only the player opens doors. Each of tiles 41 to 45 needs its own bit of flags2: 0x0001,
        // 0x0004, 0x0008, 0x0010 or 0x0020. Bit 0x0002 belongs to no door here.
        if (owner == playerIndex
                && ((levelLayout[row][col] == 41
                && (flags2 & 0x0001) > 0)
                || (levelLayout[row][col] == 42
                && (flags2 & 0x0004) > 0)
                || (levelLayout[row][col] == 43
                && (flags2 & 0x0008) > 0)
                || (levelLayout[row][col] == 44
                && (flags2 & 0x0010) > 0)
                || (levelLayout[row][col] == 45
                && (flags2 & 0x0020) > 0))) {
            // Opening a door spends the matching bit, so one key opens one door.
            switch (levelLayout[row][col]) {
                case 41:
                    flags2 &= ~0x0001;
                    break;
                case 42:
                    flags2 &= ~0x0004;
                    break;
                case 43:
                    flags2 &= ~0x0008;
                    break;
                case 44:
                    flags2 &= ~0x0010;
                    break;
                case 45:
                    flags2 &= ~0x0020;
                    break;
            }
            // The tile is cleared before clearMark so the same door cannot be opened twice.
            // Returning true lets the player step into the now empty cell.
            levelLayout[row][col] = 0;
            dirty2 = true;
            clearMark(currentLevel, (byte) row, (byte) col);
            midlet.playTrack(2, false);
            return true;
        }
        // This is reached only when the bit is missing, so the player gets the colour-specific
        // hint and stays put.
        if (owner == playerIndex
                && ((levelLayout[row][col] == 41)
                || (levelLayout[row][col] == 42)
                || (levelLayout[row][col] == 43)
                || (levelLayout[row][col] == 44)
                || (levelLayout[row][col] == 45))) {
            message = "You need a ";
            switch (levelLayout[row][col]) {
                case 41:
                    message += "yellow";
                    break;
                case 42:
                    message += "red";
                    break;
                case 43:
                    message += "blue";
                    break;
                case 44:
                    message += "green";
                    break;
                case 45:
                    message += "purple";
                    break;
            }
            message += " key to open this door!";
            isScaled = false;
            lastTick = showMessage(0);
            return false;
        }
        // Tiles 47 and 40 stop the player while buttonsPressed is set.
        if (owner == playerIndex && buttonsPressed
                && ((levelLayout[row][col] == 47) || (levelLayout[row][col] == 40))) {
            message = "I need to press the buttons first.";
            isScaled = true;
            lastTick = showMessage(0);
            return false;
        }
        // In stage 2 of game mode 1, tile 57 ends the stage only when bit 0x0100 of flags2 is set.
        // The call returns false in both outcomes, so the player never walks onto this tile.
        if (owner == playerIndex && stage == 2
                && levelLayout[row][col] == 57
                && main.gameMode == 1) {
            if ((flags2 & 0x0100) > 0) {
                completeStage();
            } else {
                message = "I must find Scabbers before I can enter Hogwarts.";
                isScaled = true;
                lastTick = showMessage(0);
            }
            return false;
        }
        // Signs only answer when flag is 1. The text index comes from the tile one column to the
        // right, so a sign in the last column would index past COLS. Values -89 to -80 give
        // indices 0 to 9; for example -87 - -89 = 2.
        if (flag == 1 && levelLayout[row][col] == 106) {
            if (tileMap[LevelData.mapIndex[currentLevel]][row][col + 1] >= -89
                    && tileMap[LevelData.mapIndex[currentLevel]][row][col + 1] <= -80) {
                message = LevelData.signTexts[currentLevel2][((int) tileMap[LevelData.mapIndex[currentLevel]][row][col + 1] - -89)];
                isScaled = (LevelData.signFlags[currentLevel2][((int) tileMap[LevelData.mapIndex[currentLevel]][row][col + 1] - -89)] != 0);
                lastTick = showMessage(0);
            }
            // A sign is solid whether or not it carries a readable text.
            return false;
        }
        return false;
    }

    /**
     * Remaps number keys according to the selected key layout; keys that are
     * disabled in that layout map to 7425813.
     */
    private int mapKey(int key) {
        // soundSetting picks the key layout here. Layout 0 leaves every key unchanged. In every
        // layout, keys outside 48 to 57, such as the soft and direction keys, pass through
        // untouched.
        switch (midlet.soundSetting) {
            case 0:
                return key;
            case 1:
                // Layout 1 moves actions onto other digits; for example 53 becomes 51, which
                // handleKeyInput treats as the sprite key for type 1. Keys 49, 50, 51, 54 and 57
                // are disabled.
                switch (key) {
                    case 49:
                        return 7425813;
                    case 50:
                        return 7425813;
                    case 51:
                        return 7425813;
                    case 52:
                        key = 48;
                        break;
                    case 53:
                        key = 51;
                        break;
                    case 54:
                        return 7425813;
                    case 55:
                        key = 50;
                        break;
                    case 56:
                        key = 55;
                        break;
                    case 57:
                        return 7425813;
                    case 48:
                        key = 53;
                        break;
                }
                return key;
            case 2:
                // Layout 2 maps 49 to 50, 50 to 48, 53 to 55 and 48 to 53. Key 51 keeps its own
                // action, and 52 and 54 to 57 are disabled.
                switch (key) {
                    case 49:
                        key = 50;
                        break;
                    case 50:
                        key = 48;
                        break;
                    case 51:
                        key = 51;
                        break;
                    case 52:
                        return 7425813;
                    case 53:
                        key = 55;
                        break;
                    case 54:
                        return 7425813;
                    case 55:
                        return 7425813;
                    case 56:
                        return 7425813;
                    case 57:
                        return 7425813;
                    case 48:
                        key = 53;
                        break;
                }
                return key;
        }
        return key;
    }

    /**
     * Handles a key press according to the current game state.
     */
    protected void handleKeyInput(int key) {
        // In states 16, 24 and 27 the left soft key is turned into -10. mapKey never alters
        // negative codes, so doing this before remapping does not change the result.
        if ((gameState == GRID_HALF) && (key == -6)) {
            key = -10;
        }
        if (((gameState == GRID_FULL)
                || (gameState == GRID_EDGE))
                && (key == -6)) {
            key = -10;
        }
        key = mapKey(key);
        // Keys disabled by the layout are dropped before any state sees them, so they do not even
        // set dirty.
        if (key == 7425813) {
            return;
        }
        // State 2 ignores all input.
        if (gameState == 2) {
            return;
        }
        dirty = true;
        // Any key except the four direction keys leaves state 14 for the menu; animA counts those
        // presses.
        if (gameState == 14) {
            if ((key != -3) && (key != -4)
                    && (key != -1) && (key != -2)) {
                animA++;
                midlet.showMenuDefault();
            }
            return;
        }
        if (gameState == 0) {
            // With hasSavedGame set, state 0 only pages through the current message. A positive
            // lastTick shows the next part; anything else ends the message with resetDisplay.
            if (hasSavedGame) {
                if ((key != -3) && (key != -4)
                        && (key != -1) && (key != -2)) {
                    if (lastTick > 0) {
                        lastTick = showMessage(lastTick);
                    } else {
                        resetDisplay();
                    }
                }
                return;
            } else if ((key == -6)
                    || (key == -7)) {
                // Either soft key opens the main menu. ghostTimer is set to 0 so that the first
                // menu entry returns to state 0.
                prepareFrame();
                menuCursor = 0;
                ghostTimer = 0;
                gameState = 3;
                int zero = 0;
                return;
            }
        }
        // States 23 and 28 page through a message the same way. Once it ends, they reset the board
        // and re-check the level state.
        if (gameState == 23) {
            if ((key != -3) && (key != -4)
                    && (key != -1) && (key != -2)) {
                if (lastTick > 0) {
                    lastTick = showMessage(lastTick);
                } else {
                    resetDisplay();
                    resetGrid();
                    checkLevelState();
                }
            }
            return;
        }
        if (gameState == 28) {
            if ((key != -3) && (key != -4)
                    && (key != -1) && (key != -2)) {
                if (lastTick > 0) {
                    lastTick = showMessage(lastTick);
                } else {
                    resetDisplay();
                    resetGrid();
                    checkLevelState();
                }
            }
        } else if (gameState == 29) {
            // State 29 reacts only once slotValue has reached 100. If lastTick is -1 at that
            // point, it moves on to state 2 with slotValue restarted at 60.
            if (slotValue == 100) {
                slotValue = 0;
                lastFrame = lastTick;
                if (lastTick == -1) {
                    slotValue = 60;
                    gameState = 2;
                    menuCursor = 0;
                }
                return;
            }
            return;
        } else {
            if (gameState == 1) {
                // The level ends only once all four entries of counters2 match inputB.
                if ((counters2[0] == inputB[0])
                        && (counters2[1] == inputB[1])
                        && (counters2[2] == inputB[2])
                        && (counters2[3] == inputB[3])) {
                    midlet.releaseMedia();
                    midlet.playing = false;
                    if (main.gameMode == 2) {
                        midlet.showMenuDefault();
                    } else if (main.gameMode == 0) {
                        // currentLevel2 runs from 0 to 10. At 10 the check 10 + 1 < 11 fails, so
                        // the score is recorded and state 14 shows instead of another level.
                        if (currentLevel2 + 1 < 11) {
                            startLevel(playerIndex, ++this.currentLevel2,
                                    difficulty, elapsedTime);
                        } else {
                            recordScore();
                            gameState = 14;
                            dirty = true;
                        }
                    } else {
                        updateStats((int) main.lastSelection, level);
                        midlet.showMenuDefault();
                    }
                    return;
                }
                return;
            }
            if (gameState == 13) {
                handleExitKey(key);
                return;
            }
            if (gameState == 11) {
                handleSelectKey(key);
                return;
            }
            if (gameState == 5) {
                handleOptionKey(key);
                return;
            }
            if (gameState == 3) {
                lastKeyCode = key;
                handleMainMenuKey(key);
                return;
            }
            if (gameState == 16) {
                // Action 2 picks the first option and action 5 the second. Any other non-direction
                // key arms confirmCode once; further presses are ignored until confirmCode is back
                // at -1.
                markRegion(0, 0,
                        gridRows, COLS);
                dirty2 = true;
                if (ResourceUtil.toGameAction(this, key) == 2) {
                    midlet.playTrack(1, false);
                    menuCursor = 0;
                } else if (ResourceUtil.toGameAction(this, key) == 5) {
                    midlet.playTrack(1, false);
                    menuCursor = 1;
                } else if ((((key != -3) && (key != -4))
                        && (key != -1)) && (key != -2)) {
                    if (confirmCode == -1) {
                        blinkTimer = 30;
                        confirmCode = 6;
                        midlet.playTrack(1, false);
                    }
                }
                return;
            }
            if (15 == gameState) {
                handleStageKey(key);
                return;
            }
            if ((25 == gameState)
                    || (26 == gameState)) {
                handleItemKey(key);
                return;
            }
            if (gameState == 6) {
                markRegion(0, 0, gridRows, COLS);
                dirty2 = true;
                if ((key == -1) && (menuCursor > 0)) {
                    menuCursor--;
                    midlet.playTrack(1, false);
                } else if ((key == -2)
                        && (menuCursor < 2)) {
                    menuCursor++;
                    midlet.playTrack(1, false);
                } else if ((((key != -3) && (key != -4))
                        && (key != -1)) && (key != -2)) {
                    if (confirmCode == -1) {
                        blinkTimer = 30;
                        confirmCode = 6;
                        midlet.playTrack(1, false);
                    }
                }
                return;
            }
            if ((gameState == 24)
                    || (gameState == 27)) {
                markRegion(0, 0, gridRows, COLS);
                dirty2 = true;
                if (ResourceUtil.toGameAction(this, key) == 2) {
                    midlet.playTrack(1, false);
                    menuCursor = 0;
                } else if (ResourceUtil.toGameAction(this, key) == 5) {
                    midlet.playTrack(1, false);
                    menuCursor = 1;
                } else if ((((key != -3) && (key != -4))
                        && (key != -1)) && (key != -2)) {
                    if (confirmCode == -1) {
                        blinkTimer = 30;
                        confirmCode = 6;
                        midlet.playTrack(1, false);
                    }
                }
                return;
            }
            if (gameState == 4) {
                // Keys other than -7 and -3 page forward, and those two page back. Running past 2
                // or below 0 returns to main menu state 3 with cursor 1.
                if ((key != -7) && (key != -3)) {
                    midlet.playTrack(1, false);
                    if (++menuCursor > 2) {
                        menuCursor = 1;
                        gameState = 3;
                    }
                } else if ((key == -7) || (key == -3)) {
                    midlet.playTrack(1, false);
                    if (--menuCursor < 0) {
                        menuCursor = 1;
                        gameState = 3;
                    }
                } else if (key == -5) {
                    gameState = 3;
                    menuCursor = 1;
                    midlet.playTrack(1, false);
                }
                return;
            }
        }
        // Gameplay keys are taken only in state 0, and not while the player's moveDir is 8.
        if ((moveDir[playerIndex] == 8)
                || (gameState != 0)) {
            return;
        }
        int keyCopy = key;
        switch (key) {
            case 48:
            case 49:
                // Keys 48 and 49 spend bit 0x0080 of flags2. Each actor not in state -1, -2, 1 or
                // 7 gives 100 points and gets an effect at its centre.
                if ((flags2 & 0x0080) > 0) {
                    flags2 &= ~0x0080;
                    dirty2 = true;
                    for (int idx = maxIndex; idx >= 0; idx--) {
                        if (((this.actorStates[idx] != -1)
                                && (actorStates[idx] != -2))
                                && ((actorStates[idx] != 1)
                                && (actorStates[idx] != 7))) {
                            score += 100;
                            collected++;
                            dirty2 = true;
                            dirty = true;
                            bonusTimer = 127;
                            actorAlive[idx] |= 0x0040;
                            actorCounts[idx] = 80;
                            // Positions are cell times tile size plus the high byte of the 8.8
                            // offset. For state 0 with cellX 3 and subX 0x0500: 3 * 22 + 5 + 22 /
                            // 2 + 0 - 11 = 71. With cellY 2 and subY 0x0300: 2 * 18 + 3 + 32 / 2 -
                            // 14 + 13 = 54.
                            effects.spawn((byte) 5,
                                    (cellX[idx]
                                    * tileWidth)
                                    + (subX[idx] >> 8) + (baseHeights[actorStates[idx]] >> 1)
                                    + drawOffsetX[actorStates[idx]] + initialOffset,
                                    (cellY[idx]
                                    * tileHeight)
                                    + (subY[idx] >> 8) + (frameHeights[actorStates[idx]] >> 1)
                                    + drawOffsetY[actorStates[idx]] + offsetY,
                                    90,
                                    (byte) 14);
                        }
                    }
                    // All 20 buffer cells holding 99 to 102 get their counters restarted at
                    // scaleByLevel(frames[idx]) + 120.
                    for (int idx = 19; idx >= 0; idx--) {
                        if ((cellBuffer[idx] == 99)
                                || (cellBuffer[idx]
                                == 102)) {
                            counters[idx] = (short) (scaleByLevel(frames[idx]) + 120);
                        } else if ((cellBuffer[idx] == 100)
                                || (cellBuffer[idx] == 101)) {
                            counters[idx] = (short) (scaleByLevel(frames[idx]) + 120);
                        }
                    }
                    midlet.playTrack(3, false);
                }
                return;
            case 50:
            case 57:
                // Only one bomb per player: any slot owned by the player in state 0 or 1 blocks a
                // new one.
                for (int idx = bombSlots - 1; idx >= 0; idx--) {
                    if ((bombOwner[idx] == playerIndex)
                            && ((bombState[idx] == 0)
                            || (bombState[idx] == 1))) {
                        return;
                    }
                }
                moveDir[playerIndex] = 5;
                actorAlive[playerIndex] = 1;
                // Both pixel fields are zeroed in one chained assignment before the sprite is
                // spawned at the player's pixel position.
                this.actorYs[playerIndex] = (this.actorXs[playerIndex] = (short) 0);
                spawnSprite((byte) 0, (short) ((cellX[playerIndex] * tileWidth) + (subX[playerIndex] >> 8)),
                        (short) ((cellY[playerIndex] * tileHeight) + (subY[playerIndex] >> 8)), playerIndex);
                midlet.playTrack(0, false);
                return;
            case 51:
            case 56:
                for (int idx = bombSlots - 1; idx >= 0; idx--) {
                    if ((bombOwner[idx] == playerIndex)
                            && ((bombState[idx] == 0)
                            || (bombState[idx] == 1))) {
                        return;
                    }
                }
                // Same as the previous key pair, but with moveDir 4 and sprite type 1.
                moveDir[playerIndex] = 4;
                actorAlive[playerIndex] = 1;
                this.actorYs[playerIndex] = (this.actorXs[playerIndex] = (short) 0);
                spawnSprite((byte) 1, (short) ((cellX[playerIndex] * tileWidth) + (subX[playerIndex] >> 8)),
                        (short) ((cellY[playerIndex] * tileHeight) + (subY[playerIndex] >> 8)), playerIndex);
                midlet.playTrack(0, false);
                return;
            case 52:
            case 55:
                // Keys 52 and 55 spend bit 0x0040 of flags2, clearing the player's actorFlags and
                // setting actorDelayA to 120.
                if ((flags2 & 0x0040) > 0) {
                    flags2 &= ~0x0040;
                    dirty2 = true;
                    actorFlags[playerIndex] = 0;
                    actorDelayA[playerIndex] = 120;
                }
                return;
            case 53:
        }
        // Only keys that fall out of the switch, such as 53 and the direction keys, become the
        // held key. handleKeyRelease clears it when that same key is released.
        forcedKey = keyCopy;
    }

    /**
     * Clears the held key once it is released.
     */
    protected void handleKeyRelease(int key) {
        if (key == forcedKey) {
            forcedKey = 0;
        }
    }

    /**
     * Handles the save slot menu.
     */
    private void handleStageKey(int key) {
        // Marks the whole 9 by 11 board for redraw; every menu handler starts this way.
        markRegion(0, 0, gridRows, COLS);
        dirty2 = true;
        if ((key == -1) && (menuCursor > 0)) {
            menuCursor--;
            midlet.playTrack(1, false);
        } else if ((key == -2) && (menuCursor < 2)) {
            menuCursor++;
            midlet.playTrack(1, false);
        } else if (key == -7) {
            gameState = 3;
            markRegion(0,
                    0,
                    gridRows, COLS);
            dirty2 = true;
            menuCursor = 0;
            clearBackground = true;
            midlet.playTrack(1, false);
        } else if ((((key != -3) && (key != -4))
                && (key != -1)) && (key != -2)) {
            midlet.playTrack(1, false);
            pendingItemIndex = menuCursor;
            // An occupied slot goes to state 16 before anything is written. An empty one is saved
            // at once and state 11 follows.
            if (midlet.menu.slotUsed[pendingItemIndex] != 0) {
                gameState = 16;
            } else {
                midlet.saveSlot(pendingItemIndex);
                pendingItemIndex = -1;
                gameState = 11;
            }
            markRegion(0,
                    0,
                    gridRows, COLS);
            dirty2 = true;
            menuCursor = 0;
            clearBackground = true;
        }
    }

    private void handleSelectKey(int key) {
        markRegion(0, 0, gridRows, COLS);
        dirty2 = true;
        // Any key in state 11 returns to the slot list, reloading the slot data first so the new
        // save shows.
        midlet.playTrack(1, false);
        gameState = 15;
        midlet.menu.loadSlots();
        menuCursor = 0;
    }

    private void handleExitKey(int key) {
        dirty2 = true;
        // The left soft key becomes -10, and the right soft key is ignored on this screen.
        if (key == -6) {
            key = -10;
        } else if (key == -7) {
            return;
        }
        markRegion(0, 0, gridRows,
                COLS);
        dirty2 = true;
        if (ResourceUtil.toGameAction(this, key) == 2) {
            midlet.playTrack(1, false);
            menuCursor = 0;
        } else if (ResourceUtil.toGameAction(this, key) == 5) {
            midlet.playTrack(1, false);
            menuCursor = 1;
        } else if (key == -7) {
            gameState = 3;
            markRegion(0, 0, gridRows, COLS);
            dirty2 = true;
            menuCursor = 0;
            clearBackground = true;
        } else if ((((key != -3) && (key != -4))
                && (key != -1)) && (key != -2)) {
            midlet.playTrack(1, false);
            // Cursor 1 records the score and closes the record store before notifyDestroyed.
            if (menuCursor == 1) {
                recordScore();
                midlet.closeRecordStore();
                midlet.notifyDestroyed();
            } else if (menuCursor == 0) {
                gameState = 3;
                markRegion(0, 0,
                        gridRows,
                        COLS);
                dirty2 = true;
                menuCursor = 0;
                clearBackground = true;
            }
        }
    }

    /**
     * Handles the saved game selection screen.
     */
    private void handleItemKey(int key) {
        markRegion(0, 0, gridRows, COLS);
        dirty2 = true;
        if ((key == -1) && (menuCursor > 0)) {
            menuCursor--;
            midlet.playTrack(1, false);
        } else if ((key == -2)
                && (menuCursor < 2)) {
            menuCursor++;
            midlet.playTrack(1, false);
        } else if (key == -7) {
            // States 25 and 26 share this handler. Backing out returns to 3 or 6, and a confirmed
            // occupied slot leads to 24 or 27 respectively.
            if (gameState == 25) {
                gameState = 3;
            } else {
                gameState = 6;
            }
            markRegion(0, 0,
                    gridRows, COLS);
            dirty2 = true;
            menuCursor = 0;
            clearBackground = true;
            midlet.playTrack(1, false);
        } else if (((((key != -3)
                && (key != -4))
                && (key != -1)) && (key != -2)) && (midlet.menu.slotUsed[menuCursor] != 0)) {
            // Only occupied slots can be chosen; pendingItemIndex keeps the slot for the next
            // state.
            pendingItemIndex = menuCursor;
            if (gameState == 25) {
                gameState = 24;
            } else {
                gameState = 27;
            }
            markRegion(0, 0, gridRows, COLS);
            dirty2 = true;
            menuCursor = 0;
            clearBackground = true;
            midlet.playTrack(1, false);
        }
    }

    /**
     * Handles the music toggle inside the options menu.
     */
    private void handleOptionKey(int key) {
        markRegion(0, 0,
                gridRows, COLS);
        dirty2 = true;
        if ((key == -1) && (menuCursor > 0)) {
            menuCursor--;
            midlet.playTrack(1, false);
        } else if ((key == -2)
                && (menuCursor < (1 - 1))) {
            menuCursor++;
            midlet.playTrack(1, false);
        } else if (key == -7) {
            gameState = 3;
            markRegion(0, 0, gridRows, COLS);
            dirty2 = true;
            menuCursor = 0;
            clearBackground = true;
            midlet.playTrack(1, false);
        } else if ((((key != -3)
                && (key != -4))
                && (key != -1)) && (key != -2)) {
            // Entry 0 toggles music and redraws the whole screen.
            switch (menuCursor) {
                case 0:
                    midlet.music = !midlet.music;
                    markRegion(0, 0, gridRows, COLS);
                    clearBackground = true;
                    dirty2 = true;
                    break;
                case 1:
                    break;
            }
            midlet.playTrack(1, false);
        }
    }

    private void handleMainMenuKey(int key) {
        markRegion(0, 0,
                gridRows, COLS);
        dirty2 = true;
        // Seven entries wrap around: up from 0 goes to 6, and down from 6 goes to 0.
        if (key == -1) {
            if (menuCursor > 0) {
                menuCursor--;
            } else {
                menuCursor = (7 - 1);
            }
            midlet.playTrack(1, false);
        } else if (key == -2) {
            if (menuCursor < (7 - 1)) {
                menuCursor++;
            } else {
                menuCursor = 0;
            }
            midlet.playTrack(1, false);
        } else if ((((key != -3)
                && (key != -4))
                && (key != -1)) && (key != -2)) {
            midlet.playTrack(1, false);
            switch (menuCursor) {
                case 0:
                    // Resumes the state saved in ghostTimer and restarts lastTickMillis from the
                    // current time.
                    gameState = ghostTimer;
                    lastTickMillis = System.currentTimeMillis();
                    markRegion(0, 0, gridRows, COLS);
                    clearBackground = true;
                    dirty2 = true;
                    break;
                case 1:
                    gameState = 4;
                    menuCursor = 0;
                    dirty = true;
                    break;
                case 2:
                    gameState = 15;
                    midlet.menu.loadSlots();
                    markRegion(0, 0,
                            gridRows, COLS);
                    dirty2 = true;
                    menuCursor = 0;
                    clearBackground = true;
                    break;
                case 3:
                    gameState = 25;
                    midlet.menu.loadSlots();
                    markRegion(0, 0,
                            gridRows, COLS);
                    dirty2 = true;
                    menuCursor = 0;
                    clearBackground = true;
                    break;
                case 4:
                    gameState = 5;
                    markRegion(0, 0, gridRows, COLS);
                    dirty2 = true;
                    menuCursor = 0;
                    clearBackground = true;
                    break;
                case 5:
                    recordScore();
                    midlet.showMenuDefault();
                    break;
                case 6:
                    gameState = 13;
                    markRegion(0, 0,
                            gridRows, COLS);
                    dirty2 = true;
                    menuCursor = 0;
                    clearBackground = true;
                    break;
            }
        }
    }

    private void adjustMove(byte actor, int move) {
        // Offsets within a cell are 8.8 fixed point. Moves 1 and 2 step into the cell above or to
        // the left and place the offset 2 pixels before its far edge: (18 - 2) << 8 = 0x1000 for
        // rows and (22 - 2) << 8 = 0x1400 for columns. Moves 5 and 6 keep the cell and set the
        // offset to 0x200, 2 pixels in. Moves 3, 4 and any other value change nothing.
        switch (move) {
            case 1:
                actorHitTimers[actor]--;
                subY[actor] = (short) ((tileHeight - 2) << 8);
                cellY[actor]--;
                actorAlive[actor] = 0;
                break;
            case 2:
                actorAnimFrames[actor]--;
                subX[actor] = (short) ((tileWidth - 2) << 8);
                cellX[actor]--;
                actorAlive[actor] = 0;
                break;
            case 3:
            case 4:
            default:
                break;
            case 5:
                actorAnimFrames[actor]++;
                subX[actor] = (short) (0x200);
                actorAlive[actor] = 0;
                break;
            case 6:
                actorHitTimers[actor]++;
                subY[actor] = (short) (0x200);
                actorAlive[actor] = 0;
                break;
        }
    }
}
