import com.nokia.mid.ui.FullCanvas;

/**
 * A Nokia FullCanvas, so painting covers the whole screen without the standard command area. The
 * class also runs as a Runnable.
 */
public class GameScreen extends FullCanvas implements Runnable {

    /* ── Static configuration ──────────────────────────────────────────── */

    static short initialOffset = -11;
    static final byte COLS = 11;

    /* ── Layout constants ──────────────────────────────────────────────── */

    static byte tileHeight = 18;

    /* ── Sprite geometry tables ────────────────────────────────────────── */

    static byte[] baseHeights = { 22, 18, 22, 16, 22, 22, 22, 22, 22, 22 };
    static byte[] mapIconWidth = { 32, 26, 18, 12, 18, 32, 32, 18, 32, 18 };
    static byte[] actorHitboxInsetX = { 1, 1, 1, 1, 1, 1, 1, 0, 1, 0 };
    static byte[] spriteGoalMidlineExtraPx = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    static byte[] giantGrowScale = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    /**
     * Three values stored in descending order.
     */
    static final short[] fastSpeeds = {
            1500, 1000, 500
    };

    /* ── Runtime state ─────────────────────────────────────────────────── */

    /** Cell-based X positions for each actor. */
    private byte[]  cellX;
    /** Cell-based Y positions for each actor. */
    private byte[]  cellY;
    /** Movement direction per actor. */
    private byte[]  moveDir;
    /** Sub-tile X offset. */
    private short[]  subX;
    /** Sub-tile Y offset. */
    private short[]  subY;
    /** X position per actor. */
    private int[]  posX;
    /** Y position per actor. */
    private int[]  posY;
    /** Countdown until the actor's bobbing motion changes direction. */
    private byte[]  hudOffsets;
    /** Bobbing motion per actor: {vertical (0 = up, 1 = down), horizontal (-1 = none, 2 or 3)}. */
    private int[][] colorTable;

    private byte playerIndex = (byte)(boardMarginX + cellGap);
    /**
     * Current heading per actor, using the codes 1 up, 6 down, 2 left and 5 right passed to
     * canMove.
     */
    private byte[] dirs;
    /**
     * Per-actor bits passed to countExits, canMove, missingExit and cornerType. Bit 8 lets the
     * actor turn straight towards a player lined up in the same row or column.
     */
    private int[] flags;
    /**
     * Per-actor mode. Only value 0 is tested, and it changes the choice made at four-way
     * junctions.
     */
    private byte[] turnModes;

    /** Picks the next direction for an actor at a junction, steering towards the player. */
    private void chooseDirection(byte actor) {
        // The target is the player's cell, pushed one cell further when the sub-tile offset's
        // whole part (>> 8) is positive and moveDir is 2. For example, subX 300 gives 300 >> 8 =
        // 1, so targetX = cellX + 1. The shift binds tighter than the comparison, which binds
        // tighter than &&.
        int targetX = cellX[playerIndex] + (subX[playerIndex] >> 8 > 0 && moveDir[playerIndex] == 2 ? 1 : 0);
        int targetY = cellY[playerIndex] + (subY[playerIndex] >> 8 > 0 && moveDir[playerIndex] == 1 ? 1 : 0);
        int newDir = -1;
        int exits = countExits(actor, flags[actor]);
        boolean canUp = canMove(actor, 1, flags[actor]);
        boolean canDown = canMove(actor, 6, flags[actor]);
        boolean canLeft = canMove(actor, 2, flags[actor]);
        boolean canRight = canMove(actor, 5, flags[actor]);
        // A straight corridor is not a corner
        if (exits == 2 && (canUp && canDown || canLeft && canRight)) {
            exits = 1;
        }
        // Ties go to 3 and 0: an actor in the target's column counts as right of it, and one in
        // the target's row counts as below it.
        int sideX;
        if (cellX[actor] >= targetX) {
            sideX = 3;
        } else {
            sideX = 2;
        }
        int sideY;
        if (cellY[actor] >= targetY) {
            sideY = 0;
        } else {
            sideY = 1;
        }
        // At a four-way junction the quadrant holding the target picks the two candidate
        // directions. When both are open, the larger pickDistance axis wins. When dx equals dy,
        // the current heading breaks the tie.
        if (exits == 4) {
            if (sideY == 0 && sideX == 2) {
                if (canUp && canRight) {
                    int dx = targetX - cellX[actor];
                    int dy = cellY[actor] - targetY;
                    if (dx == dy) {
                        if (dirs[actor] == 6) {
                            newDir = 5;
                        } else {
                            newDir = 1;
                        }
                    } else if (dx == 0) {
                        newDir = 1;
                    } else if (dy == 0) {
                        newDir = 5;
                    } else if (pickDistance(dx, dy) == dy) {
                        newDir = 1;
                    } else {
                        newDir = 5;
                    }
                } else if (canUp) {
                    newDir = 1;
                } else if (canRight) {
                    newDir = 5;
                }
                // In turn mode 0, newDir is replaced by reverseDir(newDir) unless reverseDir of
                // the current heading already equals reverseDir(newDir).
                if (turnModes[actor] == 0) {
                    int reversed = reverseDir(newDir);
                    if (reverseDir(dirs[actor]) != reversed) {
                        newDir = reverseDir(newDir);
                    }
                }
            } else if (sideY == 0 && sideX == 3) {
                if (canUp && canLeft) {
                    int dx = cellX[actor] - targetX;
                    int dy = cellY[actor] - targetY;
                    if (dx == dy) {
                        if (dirs[actor] == 5) {
                            newDir = 1;
                        } else {
                            newDir = 2;
                        }
                    } else if (dx == 0) {
                        newDir = 1;
                    } else if (dy == 0) {
                        newDir = 2;
                    } else if (pickDistance(dx, dy) == dy) {
                        newDir = 1;
                    } else {
                        newDir = 2;
                    }
                } else if (canUp) {
                    newDir = 1;
                } else if (canLeft) {
                    newDir = 2;
                }
                if (turnModes[actor] == 0) {
                    int reversed = reverseDir(newDir);
                    if (reverseDir(dirs[actor]) != reversed) {
                        newDir = reverseDir(newDir);
                    }
                }
            } else if (sideY == 1 && sideX == 2) {
                if (canDown && canRight) {
                    int dx = cellX[actor] - targetX;
                    int dy = cellY[actor] - targetY;
                    if (dx == dy) {
                        if (dirs[actor] == 1) {
                            newDir = 5;
                        } else {
                            newDir = 6;
                        }
                    } else if (dx == 0) {
                        newDir = 6;
                    } else if (dy == 0) {
                        newDir = 5;
                    } else if (pickDistance(dx, dy) == dy) {
                        newDir = 6;
                    } else {
                        newDir = 5;
                    }
                } else if (canDown) {
                    newDir = 6;
                } else if (canRight) {
                    newDir = 5;
                }
                if (turnModes[actor] == 0) {
                    int reversed = reverseDir(newDir);
                    if (reverseDir(dirs[actor]) != reversed) {
                        newDir = reverseDir(newDir);
                    }
                }
            } else if (sideY == 1 && sideX == 3) {
                if (canDown && canLeft) {
                    int dx = cellX[actor] - targetX;
                    int dy = targetY - cellY[actor];
                    if (dx == dy) {
                        if (dirs[actor] == 1) {
                            newDir = 2;
                        } else {
                            newDir = 6;
                        }
                    } else if (dx == 0) {
                        newDir = 2;
                    } else if (dx == 0) {
                        newDir = 6;
                    } else if (pickDistance(dx, dy) == dy) {
                        newDir = 6;
                    } else if (dirs[actor] == 5) {
                        newDir = 6;
                    } else {
                        newDir = 2;
                    }
                } else if (canDown) {
                    newDir = 6;
                } else if (canLeft) {
                    newDir = 2;
                }
                if (turnModes[actor] == 0) {
                    int reversed = reverseDir(newDir);
                    if (reverseDir(dirs[actor]) != reversed) {
                        newDir = reverseDir(newDir);
                    }
                }
            }
        } else if (exits == 3) {
            // At a T-junction the branch for each missing value only ever picks from three
            // directions. For missing 0 these are 2, 1 and 5, so down is the closed side. Missing
            // 1 uses 2, 6 and 5, missing 2 uses 5, 1 and 6, and missing 3 uses 2, 1 and 6.
            int missing = missingExit(actor, flags[actor]);
            if (missing == 0) {
                if (dirs[actor] != 6 && dirs[actor] != 1) {
                    if (dirs[actor] == 2) {
                        int dx;
                        if (sideX == 3) {
                            dx = cellX[actor] - targetX;
                        } else {
                            dx = targetX - cellX[actor];
                        }
                        int dy;
                        if (sideY == 1) {
                            dy = cellY[actor] - targetY;
                        } else {
                            dy = targetY - cellY[actor];
                        }
                        if (dx == 0) {
                            newDir = 2;
                        } else if (dy == 0) {
                            newDir = 1;
                        } else if (pickDistance(dx, dy) == dy) {
                            // The target is nearer along the vertical axis, but up is taken only
                            // if the run that way has a side opening. Otherwise the actor keeps
                            // going left.
                            if (noBranchUp(actor)) {
                                newDir = 2;
                            } else {
                                newDir = 1;
                            }
                        } else if (noBranchLeft(actor)) {
                            newDir = 1;
                        } else {
                            newDir = 2;
                        }
                        // Flag bit 8 overrides the chase choice. If the player is in the same row
                        // behind the actor, the actor turns straight back towards it.
                        if ((flags[actor] & 8) > 0 && cellY[playerIndex] == cellY[actor] && cellX[playerIndex] > cellX[actor]) {
                            newDir = 5;
                        }
                    } else if (dirs[actor] == 5) {
                        int dx;
                        if (sideX == 3) {
                            dx = cellX[actor] - targetX;
                        } else {
                            dx = targetX - cellX[actor];
                        }
                        int dy;
                        if (sideY == 1) {
                            dy = cellY[actor] - targetY;
                        } else {
                            dy = targetY - cellY[actor];
                        }
                        if (dx == 0) {
                            newDir = 5;
                        } else if (dy == 0) {
                            newDir = 1;
                        } else if (pickDistance(dx, dy) == dy) {
                            if (noBranchUp(actor)) {
                                newDir = 5;
                            } else {
                                newDir = 1;
                            }
                        } else if (noBranchRight(actor)) {
                            newDir = 1;
                        } else {
                            newDir = 5;
                        }
                        if ((flags[actor] & 8) > 0 && cellY[playerIndex] == cellY[actor] && cellX[playerIndex] < cellX[actor]) {
                            newDir = 2;
                        }
                    } else {
                        // This heading cannot arrive through this T. dirs is overwritten directly
                        // and newDir stays -1, so setDirection is not called on this pass.
                        dirs[actor] = 1;
                    }
                } else {
                    // Arriving vertically against the closed side, the actor turns towards the
                    // target's side. Ties go to 2, because sideX is 3 when the columns match.
                    if (sideX == 3) {
                        newDir = 2;
                    } else {
                        newDir = 5;
                    }
                    if ((flags[actor] & 8) > 0 && dirs[actor] == 6 && cellX[actor] == cellX[playerIndex] && cellY[playerIndex] < cellY[actor]) {
                        newDir = 1;
                    }
                }
            } else if (missing == 1) {
                if (dirs[actor] != 1 && dirs[actor] != 6) {
                    if (dirs[actor] == 2) {
                        int dx;
                        if (sideX == 3) {
                            dx = cellX[actor] - targetX;
                        } else {
                            dx = targetX - cellX[actor];
                        }
                        int dy;
                        if (sideY == 1) {
                            dy = cellY[actor] - targetY;
                        } else {
                            dy = targetY - cellY[actor];
                        }
                        if (dx == 0) {
                            newDir = 2;
                        } else if (dy == 0) {
                            newDir = 6;
                        } else if (pickDistance(dx, dy) == dy) {
                            if (noBranchDown(actor)) {
                                newDir = 2;
                            } else {
                                newDir = 6;
                            }
                        } else if (noBranchLeft(actor)) {
                            newDir = 6;
                        } else {
                            newDir = 2;
                        }
                        if ((flags[actor] & 8) > 0 && cellY[playerIndex] == cellY[actor] && cellX[playerIndex] > cellX[actor]) {
                            newDir = 5;
                        }
                    } else if (dirs[actor] == 5) {
                        int dx;
                        if (sideX == 3) {
                            dx = cellX[actor] - targetX;
                        } else {
                            dx = targetX - cellX[actor];
                        }
                        int dy;
                        if (sideY == 1) {
                            dy = cellY[actor] - targetY;
                        } else {
                            dy = targetY - cellY[actor];
                        }
                        if (dx == 0) {
                            newDir = 5;
                        } else if (dy == 0) {
                            newDir = 6;
                        } else if (pickDistance(dx, dy) == dy) {
                            if (noBranchDown(actor)) {
                                newDir = 5;
                            } else {
                                newDir = 6;
                            }
                        } else if (noBranchRight(actor)) {
                            newDir = 6;
                        } else {
                            newDir = 5;
                        }
                        if ((flags[actor] & 8) > 0 && cellY[playerIndex] == cellY[actor] && cellX[playerIndex] < cellX[actor]) {
                            newDir = 2;
                        }
                    } else {
                        // Same reset as for missing 0: dirs changes directly and no setDirection
                        // call is made this pass.
                        dirs[actor] = 6;
                    }
                } else {
                    if (sideX == 3) {
                        newDir = 2;
                    } else {
                        newDir = 5;
                    }
                    if ((flags[actor] & 8) > 0 && dirs[actor] == 1 && cellX[actor] == cellX[playerIndex] && cellY[playerIndex] > cellY[actor]) {
                        newDir = 6;
                    }
                }
            } else if (missing == 2) {
                if (dirs[actor] == 1) {
                    int dx;
                    if (sideX == 3) {
                        dx = cellX[actor] - targetX;
                    } else {
                        dx = targetX - cellX[actor];
                    }
                    int dy;
                    if (sideY == 1) {
                        dy = cellY[actor] - targetY;
                    } else {
                        dy = targetY - cellY[actor];
                    }
                    if (dx == 0) {
                        newDir = 5;
                    } else if (dy == 0) {
                        newDir = 1;
                    } else if (pickDistance(dx, dy) == dy) {
                        if (noBranchUp(actor)) {
                            newDir = 5;
                        } else {
                            newDir = 1;
                        }
                    } else if (noBranchRight(actor)) {
                        newDir = 1;
                    } else {
                        newDir = 5;
                    }
                    if ((flags[actor] & 8) > 0 && cellX[playerIndex] == cellX[actor] && cellY[playerIndex] > cellY[actor]) {
                        newDir = 6;
                    }
                } else if (dirs[actor] == 6) {
                    int dx;
                    if (sideX == 3) {
                        dx = cellX[actor] - targetX;
                    } else {
                        dx = targetX - cellX[actor];
                    }
                    int dy;
                    if (sideY == 1) {
                        dy = cellY[actor] - targetY;
                    } else {
                        dy = targetY - cellY[actor];
                    }
                    if (dx == 0) {
                        newDir = 5;
                    } else if (dy == 0) {
                        newDir = 6;
                    } else if (pickDistance(dx, dy) == dy) {
                        if (noBranchDown(actor)) {
                            newDir = 5;
                        } else {
                            newDir = 6;
                        }
                    } else if (noBranchRight(actor)) {
                        newDir = 6;
                    } else {
                        newDir = 5;
                    }
                    if ((flags[actor] & 8) > 0 && cellX[playerIndex] == cellX[actor] && cellY[playerIndex] < cellY[actor]) {
                        newDir = 1;
                    }
                } else if (dirs[actor] == 2) {
                    if (sideY == 1) {
                        newDir = 6;
                    } else {
                        newDir = 1;
                    }
                    if ((flags[actor] & 8) > 0 && cellY[playerIndex] == cellY[actor] && cellX[playerIndex] > cellX[actor]) {
                        newDir = 5;
                    }
                } else if (dirs[actor] == 5) {
                    if (sideY == 1) {
                        newDir = 6;
                    } else {
                        newDir = 1;
                    }
                } else {
                    // Same direct reset of dirs with newDir left at -1.
                    dirs[actor] = 5;
                }
            } else if (missing == 3) {
                if (dirs[actor] == 1) {
                    int dx;
                    if (sideX == 3) {
                        dx = cellX[actor] - targetX;
                    } else {
                        dx = targetX - cellX[actor];
                    }
                    int dy;
                    if (sideY == 1) {
                        dy = cellY[actor] - targetY;
                    } else {
                        dy = targetY - cellY[actor];
                    }
                    if (dx == 0) {
                        newDir = 2;
                    } else if (dy == 0) {
                        newDir = 1;
                    } else if (pickDistance(dx, dy) == dy) {
                        if (noBranchUp(actor)) {
                            newDir = 2;
                        } else {
                            newDir = 1;
                        }
                    } else if (noBranchLeft(actor)) {
                        newDir = 1;
                    } else {
                        newDir = 2;
                    }
                    if ((flags[actor] & 8) > 0 && cellX[playerIndex] == cellX[actor] && cellY[playerIndex] > cellY[actor]) {
                        newDir = 6;
                    }
                } else if (dirs[actor] == 6) {
                    int dx;
                    if (sideX == 3) {
                        dx = cellX[actor] - targetX;
                    } else {
                        dx = targetX - cellX[actor];
                    }
                    int dy;
                    if (sideY == 1) {
                        dy = cellY[actor] - targetY;
                    } else {
                        dy = targetY - cellY[actor];
                    }
                    if (dx == 0) {
                        newDir = 2;
                    } else if (dy == 0) {
                        newDir = 6;
                    } else if (pickDistance(dx, dy) == dy) {
                        if (noBranchDown(actor)) {
                            newDir = 2;
                        } else {
                            newDir = 6;
                        }
                    } else if (noBranchLeft(actor)) {
                        newDir = 6;
                    } else {
                        newDir = 2;
                    }
                    if ((flags[actor] & 8) > 0 && cellX[playerIndex] == cellX[actor] && cellY[playerIndex] < cellY[actor]) {
                        newDir = 1;
                    }
                } else if (dirs[actor] != 5 && dirs[actor] != 2) {
                    // Any heading other than 1, 6, 5 or 2 is reset to 2 without calling
                    // setDirection.
                    dirs[actor] = 2;
                } else {
                    if (sideY == 1) {
                        newDir = 6;
                    } else {
                        newDir = 1;
                    }
                    if ((flags[actor] & 8) > 0 && dirs[actor] == 5 && cellY[playerIndex] == cellY[actor] && cellX[playerIndex] < cellX[actor]) {
                        newDir = 2;
                    }
                }
            }
        } else if (exits == 2) {
            // At a corner the actor normally follows the bend. It turns back only when the bend
            // leads into a run with no side openings and the target is not in line with that run.
            int corner = cornerType(actor, flags[actor]);
            if (corner == 0) {
                if (dirs[actor] == 1) {
                    // Coming up into corner 0 means the exits are up-from-below (6) and right (5).
                    // The dead-end run to the right is taken only when the target shares the
                    // actor's row; otherwise the actor turns back down.
                    if (noBranchRight(actor)) {
                        if (targetY == cellY[actor]) {
                            newDir = 5;
                        } else {
                            newDir = 6;
                        }
                    } else {
                        newDir = 5;
                    }
                    // With flag bit 8, a player directly below in the same column makes the actor
                    // reverse down regardless of the corner rule.
                    if ((flags[actor] & 8) > 0 && cellX[playerIndex] == cellX[actor] && cellY[playerIndex] > cellY[actor]) {
                        newDir = 6;
                    }
                } else {
                    if (noBranchDown(actor)) {
                        if (targetX == cellX[actor]) {
                            newDir = 6;
                        } else {
                            newDir = 5;
                        }
                    } else {
                        newDir = 6;
                    }
                    if ((flags[actor] & 8) > 0 && cellY[playerIndex] == cellY[actor] && cellX[playerIndex] > cellX[actor]) {
                        newDir = 5;
                    }
                }
            } else if (corner == 1) {
                // Corner 1 bends between down and left (2). Here the dead-end check compares
                // columns rather than rows.
                if (dirs[actor] == 1) {
                    if (noBranchLeft(actor)) {
                        if (targetX == cellX[actor]) {
                            newDir = 2;
                        } else {
                            newDir = 6;
                        }
                    } else {
                        newDir = 2;
                    }
                    if ((flags[actor] & 8) > 0 && cellX[playerIndex] == cellX[actor] && cellY[playerIndex] > cellY[actor]) {
                        newDir = 6;
                    }
                } else {
                    if (noBranchDown(actor)) {
                        if (targetY == cellY[actor]) {
                            newDir = 6;
                        } else {
                            newDir = 2;
                        }
                    } else {
                        newDir = 6;
                    }
                    if ((flags[actor] & 8) > 0 && cellY[playerIndex] == cellY[actor] && cellX[playerIndex] < cellX[actor]) {
                        newDir = 2;
                    }
                }
            } else if (corner == 2) {
                // Corner 2 bends between up (1) and right (5).
                if (dirs[actor] == 6) {
                    if (noBranchRight(actor)) {
                        if (targetX == cellX[actor]) {
                            newDir = 5;
                        } else {
                            newDir = 1;
                        }
                    } else {
                        newDir = 5;
                    }
                    if ((flags[actor] & 8) > 0 && cellX[playerIndex] == cellX[actor] && cellY[playerIndex] < cellY[actor]) {
                        newDir = 1;
                    }
                } else {
                    if (noBranchUp(actor)) {
                        if (targetY == cellY[actor]) {
                            newDir = 1;
                        } else {
                            newDir = 5;
                        }
                    } else {
                        newDir = 1;
                    }
                    if ((flags[actor] & 8) > 0 && cellY[playerIndex] == cellY[actor] && cellX[playerIndex] > cellX[actor]) {
                        newDir = 5;
                    }
                }
            } else if (corner == 3) {
                // Corner 3 bends between right-into-corner and up or left.
                if (dirs[actor] == 5) {
                    if (noBranchUp(actor)) {
                        if (targetY == cellY[actor]) {
                            newDir = 1;
                        } else {
                            newDir = 2;
                        }
                    } else {
                        newDir = 1;
                    }
                    if ((flags[actor] & 8) > 0 && cellY[playerIndex] == cellY[actor] && cellX[playerIndex] < cellX[actor]) {
                        newDir = 2;
                    }
                } else {
                    if (noBranchLeft(actor)) {
                        if (targetX == cellX[actor]) {
                            newDir = 2;
                        } else {
                            newDir = 1;
                        }
                    } else {
                        newDir = 2;
                    }
                    if ((flags[actor] & 8) > 0 && cellX[playerIndex] == cellX[actor] && cellY[playerIndex] < cellY[actor]) {
                        newDir = 1;
                    }
                }
            }
        } else if (dirs[actor] == 1) {
            // Fallback for dead ends, straight corridors and unknown exit counts. The actor keeps
            // its heading if open, then tries the opposite direction, then the other axis. newDir
            // stays -1 only when no direction is open.
            if (canUp) {
                newDir = 1;
            } else if (canDown) {
                newDir = 6;
            } else if (canLeft) {
                newDir = 2;
            } else if (canRight) {
                newDir = 5;
            }
        } else if (dirs[actor] == 6) {
            if (canDown) {
                newDir = 6;
            } else if (canUp) {
                newDir = 1;
            } else if (canLeft) {
                newDir = 2;
            } else if (canRight) {
                newDir = 5;
            }
        } else if (dirs[actor] == 2) {
            if (canLeft) {
                newDir = 2;
            } else if (canRight) {
                newDir = 5;
            } else if (canUp) {
                newDir = 1;
            } else if (canDown) {
                newDir = 6;
            }
        } else if (dirs[actor] == 5) {
            if (canRight) {
                newDir = 5;
            } else if (canLeft) {
                newDir = 2;
            } else if (canUp) {
                newDir = 1;
            } else if (canDown) {
                newDir = 6;
            }
        } else if (canUp) {
            newDir = 1;
        } else if (canDown) {
            newDir = 6;
        } else if (canLeft) {
            newDir = 2;
        } else if (canRight) {
            newDir = 5;
        }
        // -1 means no choice was made, either because no direction was open or because dirs was
        // reset above. Then the actor's direction is left untouched here.
        if (newDir != -1) {
            setDirection(actor, newDir);
        }
    }

    /** Moves an actor along its bobbing path, switching phase every 10 ticks. */
    private void updateFloatMotion(byte actor) {
        // The count is pre-decremented, so a value of 1 switches phase on this tick. A value of 0
        // wraps the byte to -1 and needs 256 more ticks before the next switch.
        if (--hudOffsets[actor] == 0) {
            // After a switch each phase lasts 10 ticks, or 10 × 256 = 2560 units along each active
            // axis.
            hudOffsets[actor] = 10;
            if (colorTable[actor][0] == 0 && colorTable[actor][1] == -1) {
                colorTable[actor][0] = 0;
                colorTable[actor][1] = -1;
            } else if (colorTable[actor][0] == 0 && colorTable[actor][1] == 2) {
                colorTable[actor][0] = 1;
                colorTable[actor][1] = 2;
            } else if (colorTable[actor][0] == 0 && colorTable[actor][1] == 3) {
                colorTable[actor][0] = 1;
                colorTable[actor][1] = 3;
            } else if (colorTable[actor][0] == 1 && colorTable[actor][1] == -1) {
                colorTable[actor][0] = 1;
                colorTable[actor][1] = -1;
            } else if (colorTable[actor][0] == 1 && colorTable[actor][1] == 2) {
                colorTable[actor][0] = 0;
                colorTable[actor][1] = 2;
            } else if (colorTable[actor][0] == 1 && colorTable[actor][1] == 3) {
                colorTable[actor][0] = 0;
                colorTable[actor][1] = 2;
            }
        }
        // Each tick moves 256 units on every axis the phase uses. Horizontal -1 means vertical
        // only, 2 adds to posX and 3 subtracts from posX.
        int step = 256;
        // This test stands apart from the chain below. The pairs are mutually exclusive, so at
        // most one movement applies per tick.
        if (colorTable[actor][0] == 0 && colorTable[actor][1] == -1) {
            posY[actor] -= step;
        }
        if (colorTable[actor][0] == 0 && colorTable[actor][1] == 2) {
            posX[actor] += step;
            posY[actor] -= step;
        } else if (colorTable[actor][0] == 0 && colorTable[actor][1] == 3) {
            posX[actor] -= step;
            posY[actor] -= step;
        } else if (colorTable[actor][0] == 1 && colorTable[actor][1] == -1) {
            posY[actor] += step;
        } else if (colorTable[actor][0] == 1 && colorTable[actor][1] == 2) {
            posX[actor] += step;
            posY[actor] += step;
        } else if (colorTable[actor][0] == 1 && colorTable[actor][1] == 3) {
            posX[actor] -= step;
            posY[actor] += step;
        }
    }

    /** True if the open run of cells to the actor's right has no side openings. */
    private boolean noBranchRight(byte actor) {
        // The scan walks right through consecutive open cells and stops at the first closed cell
        // or at column 8. It returns false at the first cell with an open cell directly above or
        // below. If the neighbouring cell is already closed, the run is empty and the result is
        // true.
        for (int x = cellX[actor] + 1; x < 9 && isOpenCell(x, cellY[actor]); x++) {
            if (isOpenCell(x, cellY[actor] + 1) || isOpenCell(x, cellY[actor] - 1)) {
                return false;
            }
        }
        return true;
    }

    /** True if the open run of cells to the actor's left has no side openings. */
    private boolean noBranchLeft(byte actor) {
        // Mirror of noBranchRight, scanning left down to column 0 inclusive. An empty run also
        // gives true.
        for (int x = cellX[actor] - 1; x >= 0 && isOpenCell(x, cellY[actor]); x--) {
            if (isOpenCell(x, cellY[actor] + 1) || isOpenCell(x, cellY[actor] - 1)) {
                return false;
            }
        }
        return true;
    }
}
