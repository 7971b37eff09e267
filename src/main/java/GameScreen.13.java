import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {

    // Tile layout constants
    static short initialOffset = -11; // 0xFFF5
    static short offsetY = 13;
    static final byte gridRows = 9;
    static final byte COLS = 11;
    static byte tileWidth = 22;
    static byte tileHeight = 18;

    // Per-type tables, indexed by actor type
    static byte[] baseHeights   = {22, 18, 22, 16, 22, 22, 22,  22, 22, 22};
    static byte[] frameHeights  = {32, 26, 18, 12, 18, 32, 32,  18, 32, 18};
    static byte[] anchorX       = {1,  1,  1,  1,  1,  1,  1,   0,  1,  0};
    static byte[] flagsB        = {0,  0,  0,  0,  0,  0,  0,   0,  0,  0};
    static byte[] eatenFlags    = {1,  1,  1,  1,  1,  1,  1,   1,  1,  1};
    static byte[] heightPad     = {2,  2,  2,  2,  2,  2,  2,   1,  2,  1};
    static byte[] drawOffsetX   = {0,  2,  0,  0,  0,  0,  0,   1,  0,  0};
    static byte[] drawOffsetY   = {-14,-8, -5, -2, -5, -14,-14, 0,  -14,0};

    static final byte[] bonusCounts = {3, 1, 3};
    static final byte[] layerIds    = {2, 1,  8};
    static final short[] timeLimits = {750, 500, 300};

    private byte[] bufferU;
    private byte[] bufferV;
    private byte[] bufferW;

    private ParticleSystem effects = new ParticleSystem();
    private main midlet;
    private Display display;

    private boolean dirty;
    private boolean clearBackground;
    private boolean dirty2;

    private Thread gameThread;
    private short currentLevel = -1;
    private byte currentLevel2;

    private byte[][] boardGrid;

    private byte[] actorStates;
    private byte[] cellX;
    private byte[] cellY;
    private byte[] actorAlive;
    private byte[] actorCooldown;
    private byte[] actorDelayA;
    private byte[] actorDelayB;
    private short[] subX;
    private short[] subY;
    private int[] actionMask;

    private byte[] hudIcons;
    private byte[] hudValues;
    private byte[] colHist;
    private byte cursorLimit;
    private byte bonusCount;
    private byte maxIndex = 4;                  // highest actor index updated each tick
    private byte playerIndex = (byte) (actorSlots + extraSlots);
    public static Image bombImage;
    private int elapsedTime;
    private int score2;
    public int elapsedMillis;
    public int level;
    long currentTimeMillis;
    long lastTickMillis;
    private byte menuCursor;

    private byte pendingItemIndex;
    private byte gameState; // 0 = playing, other values are menus and overlays
    private byte ghostTimer;
    private byte animFrame;         // cycles 0..11
    private byte confirmCode = -1;
    private byte blinkTimer;
    private short  slotValue;
    private int forcedKey;

    private byte collectCount = 0;
    private byte bombCount = 0;
    private short  collected = 0;

    private boolean hasSavedGame;
    private String message;
    private int lastTick = -1;
    private int lastFrame = -1;
    private String fullText;

    int introIndex = 0;
    private int[] counters2 = new int[4];
    private int[] inputB = new int[4];
    private boolean isScaled;
    private byte[] dirs;
    private byte[] moveState;
    private int[] flags;
    private byte[] actorPhase;
    private byte[] actorBehavior;
    private int[] actorTimer;
    private int[] actorMode;
    private byte[] rangeArr;
    static final byte[] flashPattern = {1, 1, 0, 1, 1, 1, 1};

    /**
     * Returns false if any open cell straight up has an open cell beside it before the column is
     * blocked. A blocked first cell returns true.
     */
    private boolean isPathClearUp(byte actor) {
        for (int y = cellY[actor] - 1; y >= 0 && isWalkable(cellX[actor], y); --y) {
            if (isWalkable(cellX[actor] + 1, y) || isWalkable(cellX[actor] - 1, y)) {
                return false;
            }
        }
        return true;
    }

    private boolean isPathClearDown(byte actor) {
        for (int y = cellY[actor] + 1; y < COLS && isWalkable(cellX[actor], y); ++y) {
            if (isWalkable(cellX[actor] + 1, y) || isWalkable(cellX[actor] - 1, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans right along passable cells of the actor's row and reports whether the player stands on
     * one of them.
     */
    private boolean isPlayerToRight(byte actor) {
        for (int x = cellX[actor] + 1; x < gridRows && isPassable(x, cellY[actor]); ++x) {
            if (cellX[playerIndex] == x && cellY[playerIndex] == cellY[actor]) return true;
        }
        return false;
    }

    private boolean isPlayerToLeft(byte actor) {
        for (int x = cellX[actor] - 1; x >= 0 && isPassable(x, cellY[actor]); --x) {
            if (cellX[playerIndex] == x && cellY[playerIndex] == cellY[actor]) return true;
        }
        return false;
    }


    private void updateActor(byte actor) {
        if (actorStates[actor] != 7 && actorAlive[actor] != 2) {
            return;
        }

        if (actorStates[actor] == 3) {
            if (actorPhase[actor] == 1) {
                if (--actorTimer[actor] == 0) {
                    actorTimer[actor] = 10;
                    // actorStates is 3 here, so this reads flashPattern[2], which is 0.
                    actorPhase[actor] = GameScreen.flashPattern[actorStates[actor] - 1];
                    actorMode[actor] = 1;
                } else {
                    actorMode[actor] = 1;
                }
            } else {
                flagIfAdjacent(actor, cellX[actor], cellY[actor], cellX[playerIndex], cellY[playerIndex]);
            }
        }

        if (actorStates[actor] == 4) {
            if (actorMode[actor] == 2) {
                if (--actorTimer[actor] == 0) {
                    actorTimer[actor] = 10;
                    actorMode[actor] = 1;
                    // -5 is ~4, so this clears only bit 4, the pursuit flag set at 175.
                    flags[actor] &= -5;
                }
            } else if (cellY[actor] == cellY[playerIndex] &&
                    ((dirs[actor] == 2 && isPlayerToLeft(actor)) || (dirs[actor] == 5 && isPlayerToRight(actor)))) {
                actorMode[actor] = 2;
                flags[actor] |= 4;
            }
        }

        // -1 means no move this tick. startMove runs only if a behavior sets a direction.
        moveState[actor] = -1;

        switch (actorBehavior[actor]) {
            case 0: {
                if ((flags[actor] & 4) > 0) {
                    pursueTarget(actor);
                } else {
                    steerTowardTarget(actor);
                }
            }
            break;

            case 1: {
                steerRandomly(actor);
            }
            break;

            case 2: {
                chooseDirection(actor);
            }
            break;

            case 3: {
                advanceMotion(actor);
            }
            break;
        }

        if ((flags[actor] & 2) > 0 && (actionMask[actor] & 1) > 0) {
            fireProjectile(actor);
        }

        if (moveState[actor] != -1) {
            startMove(actor, moveState[actor]);
        }
    }

    /**
     * Keeps stepping in dirs while possible. A blocked or unset direction drops the pursuit bit
     * and sets the timer to 1.
     */
    private void pursueTarget(byte actor) {
        if (dirs[actor] != -1) {
            if (canStep(actor, dirs[actor])) {
                setFacing(actor, dirs[actor]);
            } else {
                flags[actor] &= -5;
                actorTimer[actor] = 1;
            }
        } else {
            flags[actor] &= -5;
            actorTimer[actor] = 1;
        }
    }

    private void fireProjectile(byte actor) {
        if (moveState[actor] == 2) {
            // rangeArr counts down and, once reset to 2, fires on every second call.
            if (--rangeArr[actor] == 0) {
                rangeArr[actor] = 2;
                // Pixel position is cell times tile size plus the 8.8 fixed-point offset. Example:
                // cellX 3 with subX 0x0500 gives 66 + 5 = 71.
                spawnSprite((byte)0, (short)(cellX[actor] * tileWidth + (subX[actor] >> 8)), (short)(cellY[actor] * tileHeight + (subY[actor] >> 8)), actor);
            }
        } else if (moveState[actor] == 5) {
            if (--rangeArr[actor] == 0) {
                rangeArr[actor] = 2;
                spawnSprite((byte)1, (short)(cellX[actor] * tileWidth + (subX[actor] >> 8)), (short)(cellY[actor] * tileHeight + (subY[actor] >> 8)), actor);
            }
        }
    }


    protected void showNotify() {
        markRegion(0, 0, gridRows, COLS);
        gameThread = new Thread(this);
        gameThread.start();
        dirty = true;
        repaint();
        serviceRepaints();

        midlet.playing = false;
        midlet.clearState();
        // Restarting the clock here keeps the time spent hidden out of elapsedMillis and level,
        // which add currentTimeMillis - lastTickMillis each tick.
        lastTickMillis = System.currentTimeMillis();
    }

    protected void hideNotify() {
        // Interrupting play or states 28 and 23 remembers that state in ghostTimer and moves to
        // state 3.
        if (gameState == 0 || gameState == 28 || gameState == 23) {
            ghostTimer = gameState;
            handleMove();
            gameState = 3;
        }

        if (gameState == 1 && midlet.musicEnabled) {
            midlet.releaseMedia();
        }

        gameThread = null;
        forcedKey = 0;
    }

    public void run() {
        if (gameThread == null) {
            return;
        }

        currentTimeMillis = System.currentTimeMillis();

        // Game logic advances only when more than 33 ms have passed since the last tick, about 30
        // ticks a second. Calls in between only repaint, and only if dirty is set.
        if (currentTimeMillis - lastTickMillis > 33L) {
            // HUD entries reset only on the tick cursorLimit drops from 1 to 0. A limit already at
            // 0 resets nothing.
            if (cursorLimit > 0 && --cursorLimit == 0) {
                for (int i = maxIndex; i >= 0; --i) {
                    hudIcons[i] = -1;
                    colHist[i] = -1;
                    hudValues[i] = -1;
                }
            }

            if (blinkTimer > 0) {
                --blinkTimer;
            }

            if (gameState == 3 || gameState == 6 || gameState == 5
                    || gameState == 15 || gameState == 25 || gameState == 13
                    || gameState == 24 || gameState == 16 || gameState == 26) {
                // animFrame runs 0 to 11, so overlay regions are redrawn on frames 0, 4 and 8,
                // every fourth tick.
                if (animFrame == 0 || animFrame == 4 || animFrame == 8) {
                    if (gameState == 3) {
                        markRegion(1, 2, 2, 8);
                    } else if (gameState == 5) {
                        markRegion(1, 2, 2, 2);
                    } else if (gameState == 15 || gameState == 25) {
                        markRegion(0, 2, 2, 7);
                    } else if (gameState == 6) {
                        markRegion(1, 2, 2, 5);
                    } else {
                        markRegion(1, 5, 2, 3);
                        markRegion(4, 5, 2, 3);
                    }

                    dirty2 = true;
                    dirty = true;
                }

                if (animFrame < 11) {
                    ++animFrame;
                } else {
                    animFrame = 0;
                }
            }

            if (gameState == 22) {
                stepAnimation();
            } else if (gameState == 23) {
                // do nothing
            } else if (gameState == 0 && !hasSavedGame) {
                // Accumulate elapsed milliseconds
                elapsedMillis += currentTimeMillis - lastTickMillis;
                level += (int) (currentTimeMillis - lastTickMillis);

                if (actorCooldown[playerIndex] > 0) {
                    --actorCooldown[playerIndex];
                }

                if (actorDelayA[playerIndex] > 0) {
                    markRegion(cellX[playerIndex] - flagsB[actorStates[playerIndex]], cellY[playerIndex] - anchorX[actorStates[playerIndex]], eatenFlags[actorStates[playerIndex]], heightPad[actorStates[playerIndex]]);

                    // On the last delay tick the mask returns to 1. The player's region is marked
                    // every tick while the delay runs.
                    if (actorDelayA[playerIndex] == 1) {
                        actionMask[playerIndex] = 1;
                        dirty = true;
                    }

                    --actorDelayA[playerIndex];
                } else if (actorDelayB[playerIndex] > 0) {
                    markRegion(cellX[playerIndex] - flagsB[actorStates[playerIndex]], cellY[playerIndex] - anchorX[actorStates[playerIndex]], eatenFlags[actorStates[playerIndex]], heightPad[actorStates[playerIndex]]);

                    if (actorDelayB[playerIndex] == 1) {
                        actionMask[playerIndex] = 1;
                        dirty = true;
                    } else if (actorDelayB[playerIndex] % 2 == 0) {
                        actionMask[playerIndex] = 2;
                        dirty = true;
                    } else {
                        actionMask[playerIndex] = 1;
                        dirty = true;
                    }

                    --actorDelayB[playerIndex];
                }

                updateMarks();

                updateSprites();

                updateAnimations();

                if (actorStates[playerIndex] != -1 && actorStates[playerIndex] != -2) {
                    updateSprite(playerIndex);
                }

                if (actorStates[playerIndex] != -1 && actorStates[playerIndex] != -2) {
                    advanceAnimation(playerIndex);
                }

                if (cellY[playerIndex] == 0 || cellY[playerIndex] == 1) {
                    dirty2 = true;
                    dirty = true;
                }

                updateUnits();

                // monster update loop
                for (byte i = maxIndex; i >= 0; --i) {
                    if (actorStates[i] == -1) {
                        continue;
                    }

                    if (actorCooldown[i] > 0) {
                        --actorCooldown[i];
                    }

                    if (actorDelayA[i] > 0) {
                        --actorDelayA[i];
                    }

                    // The state is re-checked before each step because a previous step may set it
                    // to -1 or -2.
                    if  (actorStates[i] != -1 && actorStates[i] != -2) {
                        updateActor(i);
                    }

                    if (actorStates[i] != -1 && actorStates[i] != -2) {
                        if (actorStates[i] == 7) {
                            updatePosition(i);
                        } else {
                            updateSprite(i);
                        }
                    }

                    if (actorStates[i] != -1 && actorStates[i] != -2) {
                        advanceAnimation(i);
                    }

                    // An actor in row 0 or 1 forces both redraw flags, the same as the player at
                    // 374.
                    if (actorStates[i] == -1 || actorStates[i] == -2 || cellY[i] != 0 && cellY[i] != 1) {
                        continue;
                    }

                    dirty = true;
                    dirty2 = true;
                }

                updateState();

                // 9 and 11 here match gridRows and COLS.
                effects.update((byte) 9, (byte) 11, tileWidth, tileHeight, boardGrid, initialOffset, offsetY);

                if (effects.hasChanged()) {
                    dirty = true;
                }
            } else if (gameState == 2) {
                updateCountdown();
            } else if (gameState == 29) {
                raiseProgress();
            } else if (gameState == 1) {
                animateScoreTally();
            } else if (gameState == 14) {
                dirty = true;
            } else if (gameState == 6) {
                // confirmCode 6 marks a confirmed choice. It is reset to -1 so the choice is
                // handled once.
                if (confirmCode == 6) {
                    dirty = true;
                    confirmCode = -1;

                    switch (menuCursor) {
                        case 0:
                            recordScore();
                            gameState = 0;
                            // Resuming from the menu restarts the clock for the same reason, so
                            // menu time is not counted as play time.
                            lastTickMillis = System.currentTimeMillis();
                            placeActor(playerIndex, currentLevel2, 5, 0);
                            break;

                        case 1:
                            gameState = 26;
                            midlet.menu.loadSlots();
                            markRegion(0, 0, gridRows, COLS);
                            dirty2 = true;
                            menuCursor = 0;
                            clearBackground = true;
                            break;

                        case 2:
                            recordScore();
                            midlet.showMenuDefault();
                    }
                }
            } else if (gameState != 15 && gameState != 25 && gameState != 26 && 13 != gameState) {
                if (16 == gameState) {
                    if (confirmCode == 6) {
                        dirty = true;
                        confirmCode = -1;

                        if (menuCursor == 1) {
                            midlet.saveSlot(pendingItemIndex);
                            pendingItemIndex = -1;
                            gameState = 11;
                            markRegion(0, 0, gridRows, COLS);
                            dirty2 = true;
                            clearBackground = true;
                            menuCursor = 0;
                        } else if (menuCursor == 0) {
                            gameState = 15;
                            midlet.menu.loadSlots();
                            markRegion(0, 0, gridRows, COLS);
                            dirty2 = true;
                            menuCursor = 0;
                            clearBackground = true;
                        }
                    }
                } else if ((24 == gameState || gameState == 27) && confirmCode == 6) {
                    dirty = true;
                    confirmCode = -1;

                    if (menuCursor == 1) {
                        recordScore();
                        midlet.showSavedGame(pendingItemIndex);
                        pendingItemIndex = -1;
                        gameState = 0;
                        markRegion(0, 0, gridRows, COLS);
                        dirty2 = true;
                        menuCursor = 0;
                        clearBackground = true;
                    } else if (menuCursor == 0) {
                        // Cancelling returns to the list state paired with this confirm: 27 to 26,
                        // 24 to 25.
                        if (27 == gameState) {
                            gameState = 26;
                        } else {
                            gameState = 25;
                        }

                        markRegion(0, 0, gridRows, COLS);
                        dirty2 = true;
                        menuCursor = 0;
                        clearBackground = true;
                    }
                }
            }

            // lastTickMillis moves only when a tick ran, so the next tick's elapsed time covers
            // the whole gap, including skipped calls.
            lastTickMillis = currentTimeMillis;
        } else if (dirty) {
            dirty = false;

            clearState();

            paintContinueScreenHelper();

            repaint();
            serviceRepaints();
        }

        // The loop is kept alive by queuing run again on the display's event thread. Once
        // hideNotify clears gameThread, the check at the top ends it on the next call.
        display.callSerially(this);
    }

    void startLevel() {
        gameState = 1;

        if (main.savedLevel == 0) {
            // `<<` binds tighter than `|`, so this sets bit currentLevel2 in the saved mask. For
            // example, currentLevel2 = 3 sets bit value 8.
            int levelIndex = midlet.getLevelBonus() | 1 << currentLevel2;
            midlet.saveLevelBonus(levelIndex);
        }

        midlet.onSoundChanged(1);
        midlet.onFocusChange(false, 0);

        markRegion(0, 0, gridRows, COLS);

        slotValue = 60;

        clearBackground = true;
        dirty2 = true;

        counters2[3] = counters2[2] = counters2[1] = counters2[0] = 0;

        // The 1000 bonus is given only when the accumulated level milliseconds are at or under
        // this level's bonus time.
        inputB[0] = LevelData.bonusTimes[currentLevel2] >= level ? 1000 : 0;
        inputB[1] = 20 * bombCount;
        inputB[2] = 50 * collectCount;
        inputB[3] = 100 * collected;
        // score2 already includes the time bonus. elapsedTime starts at score2 minus every bonus,
        // so the tally ends exactly at score2. Example: score2 1500 after a 1000 bonus, 2 bombs
        // (40), 1 collect (50) gives a start of 410.
        score2 += inputB[0];
        elapsedTime = score2 - inputB[0] - inputB[1] - inputB[2] - inputB[3];
    }

    void raiseProgress() {
        dirty = true;

        if (slotValue < 100) {
            ++slotValue;
        }
    }

    void updateCountdown() {
        if (slotValue > 0) {
            --slotValue;
        } else if (main.savedLevel == 1 && currentLevel == LevelData.scabbersLevels[currentLevel2]) {
            gameState = 28;
            message = "Scabbers is missing again!  Ron will certainly be upset if he finds out.  Find Scabbers and bring him back through the front door of Hogwarts as fast as you can.";
            isScaled = false;
            lastTick = showMessage(0);
            clearBackground = true;
            dirty2 = true;
            markRegion(0, 0, gridRows, COLS);
            dirty = true;
        } else {
            gameState = 0;

            beginPlay();

            clearBackground = true;
            dirty2 = true;
            markRegion(0, 0, gridRows, COLS);
            dirty = true;
        }
    }

    void animateScoreTally() {
        // Only one counter advances per tick, in order 0 to 3. A counter whose target is 0 is
        // skipped at once.
        if (counters2[0] < inputB[0]) {
            dirty = true;
            markRegion(5, 4, 3, 5);
            // Each step is a 32nd of the target plus one, so a counter finishes in at most 32
            // ticks. For 1000: 31 steps of 32 reach 992, then the clamp below makes the last step
            // 8.
            int step = (inputB[0] >> 5) + 1;
            if (counters2[0] + step > inputB[0]) {
                step = inputB[0] - counters2[0];
            }
            counters2[0] += step;
            elapsedTime += step;
        } else if (counters2[1] < inputB[1]) {
            dirty = true;
            markRegion(5, 4, 3, 5);
            int step = (inputB[1] >> 5) + 1;
            if (counters2[1] + step > inputB[1]) {
                step = inputB[1] - counters2[1];
            }
            counters2[1] += step;
            elapsedTime += step;
        } else if (counters2[2] < inputB[2]) {
            dirty = true;
            markRegion(5, 4, 3, 5);
            int step = (inputB[2] >> 5) + 1;
            if (counters2[2] + step > inputB[2]) {
                step = inputB[2] - counters2[2];
            }
            counters2[2] += step;
            elapsedTime += step;
        } else if (counters2[3] < inputB[3]) {
            dirty = true;
            markRegion(5, 4, 3, 5);
            int step = (inputB[3] >> 5) + 1;
            if (counters2[3] + step > inputB[3]) {
                step = inputB[3] - counters2[3];
            }
            counters2[3] += step;
            elapsedTime += step;
        }

        // The running total is capped at 999999.
        if (elapsedTime > 999999) {
            elapsedTime = 999999;
        }
    }

    /**
     * Draws one line of fullText starting at start, at most maxChars long. Returns -1 when the
     * rest fits, otherwise the fullText index of the next line.
     */
    private int drawWrappedText(Graphics g, int x, int y, int start, int maxChars) {
        String s = fullText.substring(start);
        int len = s.length();

        // Whole remaining string fits: draw as-is (strip single leading space)
        if (len < maxChars) {
            if (s.startsWith(" ")) {
                s = s.substring(1, len);
            }
            // 0x14 is Graphics.TOP | Graphics.LEFT. 0x11, used elsewhere, is TOP | HCENTER.
            g.drawString(s, x, y, 0x14);
            return -1;
        }

        // Find last space within maxChars to break on
        int end = 0;
        while (end < maxChars) {
            end++;
            int spaceIdx = s.indexOf(' ', end);
            // Stops at the last space before maxChars. A space beyond maxChars, or none at all,
            // keeps the previous break.
            if (spaceIdx > maxChars || spaceIdx == -1) break;
            end = spaceIdx;
        }

        String line = s.substring(0, end);
        if (line.startsWith(" ")) {
            line = line.substring(1, end);
        }

        g.drawString(line, x, y, 0x14);
        // The returned index points at the break space, which the next call strips as a leading
        // space.
        return start + end;
    }

    void paintContinueScreen(Graphics g) {
        // Clear screen
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0xFFFFDD);

        // Draw wrapped text lines
        g.setClip(0, 0, this.getWidth(), slotValue * this.getHeight() / 100);
        introIndex = 0;
        lastTick = lastFrame;

        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(0, 0, 8));

        while (true) {
            // Lines sit 15 pixels apart until y reaches 55/208 of the height above the bottom. On
            // a 208-pixel screen the limit is 153, giving lines at y 15 to 165.
            if (introIndex >= this.getHeight() - (55 * this.getHeight()) / 208) {
                break;
            }
            introIndex += 0xf;
            if (lastTick >= 0) {
                // Once a call returns -1 the text is finished, and the remaining loop passes draw
                // nothing.
                lastTick = drawWrappedText(g, 10 * this.getWidth() / 176, introIndex, lastTick, 30);
            }
        }

        // Soft key label
        midlet.menu.drawLeftSoftKey(g, "Continue");
    }

    void paintLevelIntro(Graphics g) {
        if (dirty2) {
            dirty2 = false;

            // Draw the board background
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), offsetY);
            drawBoard(g);
            drawTiles(g);

            // Clear intro board state
            for (int r = 0; r < gridRows; ++r) {
                for (int c = 0; c < COLS; ++c) {
                    boardGrid[r][c] = 0;
                }
            }

            drawIdle(g);

            g.setClip(0, 0, this.getWidth(), this.getHeight());
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.fillPolygon(
                    new int[]{0, this.getWidth(), this.getWidth(), 0}, 0,
                    new int[]{0, 0, this.getHeight(), this.getHeight()}, 0,
                    4, 0x7A000000);
        }

        // Text
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setFont(Font.getFont(0, 1, 0x10));
        g.setColor(0xFFFFDD);

        if (main.savedLevel == 0 || main.savedLevel == 2) {
            g.drawString(LevelData.levelNames[currentLevel2], 88, 87, 0x11);

            g.setFont(Font.getFont(0, 1, 0));
            g.setClip(61, 140, tileWidth, tileHeight);

            // bombImage is a vertical strip of tile-sized frames. The clip shows one tile, and
            // shifting up 10 tile heights selects frame 10.
            g.drawImage(bombImage, 61, 140 - 0xa * tileHeight, 0x14);

            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.drawString("x", 88, 143, 0x11);
            g.drawString(String.valueOf(bonusCount), 95, 143, 0x14);

            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.drawString("Time Bonus Under:", 88, 163, 0x11);
            g.drawString(midlet.menu.formatTime(LevelData.bonusTimes[currentLevel2]), 88, 180, 0x11);
        } else if (main.savedLevel == 1) {
            g.drawString(LevelData.levelNames[currentLevel2] + " " + (main.lastSelection + 1), 88, 87, 0x11);
            g.setFont(Font.getFont(0, 1, 0));
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.drawString(midlet.menu.formatTime(level), 88, 143, 0x11);
            g.drawString("Bring Scabbers", this.getWidth() / 2, 163, 0x11);
            g.drawString("Back to Hogwarts", this.getWidth() / 2, 183, 0x11);
            g.setClip(0, 161, this.getWidth(), tileHeight);
            // Same strip as above, shifted 16 tile heights to show frame 16 inside the one-tile
            // clip.
            g.drawImage(bombImage, 136, 161 - 16 * tileHeight, 0x14);
        }
    }
}
