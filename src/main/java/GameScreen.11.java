import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

public class GameScreen extends FullCanvas implements Runnable {

    static short baseOffset = -11;
    /**
     * The grid is 9 columns by 11 rows. At 18 pixels per tile that comes to 162 by 198 pixels.
     */
    static final byte GRID_COLUMNS = 9;
    static final byte GRID_ROWS = 11;
    static byte tileSize = 18;
    /**
     * Score values are stored from highest to lowest.
     */
    static final short[] SCORE_VALUES = {1500, 1000, 500};
    private Random random;
    private byte[] cellX;
    private byte[] cellY;
    private byte[] moveDir;      // direção que o ator está movendo
    private short[] subX;
    private short[] subY;
    private byte[] nextRowIdx;
    /**
     * The player uses the slot right after all enemy slots in the per-actor arrays, so every array
     * must hold enemyCount + extraEnemyCount + 1 entries.
     */
    private byte playerIndex = (byte) (enemyCount + extraEnemyCount);
    private byte[] dirs;         // direção desejada
    private byte[] moveState;
    private int[] flags;
    private byte[] actorPhase;
    private int[] actorTimer;
    private int[] actorMode;

    // Quando três das quatro direções estão livres, devolve qual delas falta (0 a 3); senão -1.
    private int findExitDirection(byte actor, int y) {
        // The result maps to the blocked side: 0 means 6 is blocked, 1 means 1, 2 means 2 and 3
        // means 5. When all four sides are open, no check passes and the result is -1.
        if (canMoveOrJump(actor, 1, y) && canMoveOrJump(actor, 2, y) && canMoveOrJump(actor, 5, y) && !canMoveOrJump(actor, 6, y)) {
            return 0;
        } else if (canMoveOrJump(actor, 6, y) && canMoveOrJump(actor, 2, y) && canMoveOrJump(actor, 5, y) && !canMoveOrJump(actor, 1, y)) {
            return 1;
        } else if (canMoveOrJump(actor, 1, y) && canMoveOrJump(actor, 6, y) && canMoveOrJump(actor, 5, y) && !canMoveOrJump(actor, 2, y)) {
            return 2;
        } else if (canMoveOrJump(actor, 1, y) && canMoveOrJump(actor, 6, y) && canMoveOrJump(actor, 2, y) && !canMoveOrJump(actor, 5, y)) {
            return 3;
        } else {
            return -1;
        }
    }

    // Classifica a célula pelo primeiro par de direções livres (0 a 3); -1 se nenhum par servir.
    private int findTurnDirection(byte actor, int y) {
        // The result maps to an open pair: 0 is 5 and 6, 1 is 2 and 6, 2 is 1 and 5, and 3 is 1
        // and 2. The first matching pair wins, so a cell with three open sides reports the
        // earliest pair in this order.
        if (canMoveOrJump(actor, 5, y) && canMoveOrJump(actor, 6, y)) {
            return 0;
        } else if (canMoveOrJump(actor, 2, y) && canMoveOrJump(actor, 6, y)) {
            return 1;
        } else if (canMoveOrJump(actor, 1, y) && canMoveOrJump(actor, 5, y)) {
            return 2;
        } else if (canMoveOrJump(actor, 1, y) && canMoveOrJump(actor, 2, y)) {
            return 3;
        } else {
            return -1;
        }
    }

    private int min(int i0, int i1) {
        return i0 < i1 ? i0 : i1;
    }

    // Troca 1 <-> 6 e 2 <-> 5; outros valores voltam sem mudança.
    private int oppositeDirection(int dir) {

        switch (dir) {
            case 1:
                dir = 6;
                break;
            case 2:
                dir = 5;
                break;
            case 6:
                dir = 1;
                break;
            case 5:
                dir = 2;
                break;
        }

        return dir;
    }

    /**
     * Marca o ator quando (playerX, playerY) é a própria célula dele ou uma vizinha ortogonal.
     */
    private void flagIfAdjacent(byte actor, int termWidth, int termHeight,
            int playerX, int playerY) {
        int found = 0;
        // The checks cover the actor's own cell and its four orthogonal neighbours. Diagonal cells
        // never match.
        if (termWidth == playerX && termHeight == playerY) {
            found = 1;
        } else if (termWidth - 1 == playerX && termHeight == playerY) {
            found = 1;
        } else if (termWidth + 1 == playerX && termHeight == playerY) {
            found = 1;
        } else if (termWidth == playerX && termHeight - 1 == playerY) {
            found = 1;
        } else if (termWidth == playerX && termHeight + 1 == playerY) {
            found = 1;
        }

        // A match only sets the phase, timer and mode and never clears them. A player who is not
        // adjacent leaves the previous state as it was.
        if (found == 1) {
            actorPhase[actor] = 1;
            actorTimer[actor] = 10;
            actorMode[actor] = 2;
        }
    }

    // Escolhe a direção do ator conforme a posição do jogador.
    private void steerTowardTarget(byte actor) {
        int targetX = cellX[playerIndex]
                + ((subX[playerIndex] >> 8 <= 0 || moveDir[playerIndex] != 2) ? 0 : 1);
        int targetY = cellY[playerIndex]
                + ((subY[playerIndex] >> 8 <= 0 || moveDir[playerIndex] != 1) ? 0 : 1);
        int dir = -1;
        int corner1;
        int corner2;
        boolean toPlayerRight;
        boolean toPlayerDown;
        int dx;
        int count = countOpenSides(actor);
        boolean t1 = canStep(actor, 1);
        boolean t6 = canStep(actor, 6);
        boolean t2 = canStep(actor, 2);
        boolean t5 = canStep(actor, 5);

        // Two open sides that are opposite form a straight corridor, so this case is handled like
        // a single exit by the fallback branch at the end.
        if (count == 2 && ((t1 && t6) || (t2 && t5))) {
            count = 1;
        }

        // With four exits the player's quadrant picks the two candidate directions. Because 1 is
        // chosen when the player's Y is smaller and 2 when its X is smaller, 1 and 6 form the Y
        // pair and 2 and 5 form the X pair.
        if (count == 4) {
            // O inimigo está em uma área com 4 saídas.
            // Decidir para qual direção continuar baseado na posição do jogador
            toPlayerRight = cellX[actor] >= targetX ? true : false; // jogador à esquerda ou direita
            // This is true when the player is in the same row or above, meaning a smaller or equal
            // Y.
            toPlayerDown = cellY[actor] >= targetY ? true : false;  // jogador acima ou abaixo

            // Each quadrant block mirrors the others, differing only in its candidate pair and in
            // the signs used to keep both distances non-negative.
            if (toPlayerDown == true && toPlayerRight == false) {
                if (t1 && t5) {
                    // Para normalizar as coordenadas
                    corner1 = targetX - cellX[actor];
                    corner2 = cellY[actor] - targetY;

                    if (corner1 == corner2) {
                        if (dirs[actor] == 6) {
                            dir = 5;
                        } else {
                            dir = 1;
                        }
                    } else if (corner1 == 0) {
                        if (dirs[actor] == 6) {
                            dir = 5;
                        } else {
                            dir = 1;
                        }
                    } else if (corner2 == 0) {
                        if (dirs[actor] == 2) {
                            dir = 6;
                        } else {
                            dir = 5;
                        }
                    } else if (min(corner1, corner2) == corner2) {  // Escolher direção com menor distância em relação à outra
                        if (dirs[actor] == 6) {
                            dir = 5;
                        } else {
                            dir = 1;
                        }
                    } else {
                        if (dirs[actor] == 2) {
                            dir = 5;
                        } else {
                            dir = 1;
                        }
                    }
                } else if (t1) {
                    dir = 1;
                } else if (t5) {
                    dir = 5;
                }

                // In phase 0 any chosen direction other than the current one is reversed, so the
                // actor steers away from the player instead of toward it. When dir is still -1 it
                // stays -1, because oppositeDirection leaves -1 unchanged.
                if (actorPhase[actor] == 0) {
                    boolean flag = oppositeDirection(dir) == oppositeDirection(dirs[actor])
                            ? false : true;
                    if (flag == true) {
                        dir = oppositeDirection(dir);
                    }
                }

            } else if (toPlayerDown == true && toPlayerRight == true) {
                if (t1 && t2) {
                    // Para normalizar as coordenadas
                    corner1 = cellX[actor] - targetX;
                    corner2 = cellY[actor] - targetY;

                    if (corner1 == corner2) {
                        if (dirs[actor] == 5) {
                            dir = 1;
                        } else {
                            dir = 2;
                        }
                    } else if (corner1 == 0) {
                        if (dirs[actor] == 6) {
                            dir = 2;
                        } else {
                            dir = 1;
                        }
                    } else if (corner2 == 0) {
                        if (dirs[actor] == 5) {
                            dir = 1;
                        } else {
                            dir = 2;
                        }
                    } else if (min(corner1, corner2) == corner2) {
                        if (dirs[actor] == 6) {
                            dir = 2;
                        } else {
                            dir = 1;
                        }
                    } else {
                        if (dirs[actor] == 5) {
                            dir = 1;
                        } else {
                            dir = 2;
                        }
                    }
                } else if (t1) {
                    dir = 1;
                } else if (t2) {
                    dir = 2;
                }

                if (actorPhase[actor] == 0) {
                    boolean flag = oppositeDirection(dir) == oppositeDirection(dirs[actor])
                            ? false : true;
                    if (flag == true) {
                        dir = oppositeDirection(dir);
                    }
                }
            } else if (toPlayerDown == false && toPlayerRight == false) {
                if (canStep(actor, 6) && canStep(actor, 5)) {
                    corner1 = cellX[actor] - targetX;
                    // When neither flag is set, the player's X and Y are both larger, so these
                    // differences are zero or negative.
                    corner2 = cellY[actor] - targetY;

                    if (corner1 == corner2) {
                        if (dirs[actor] == 1) {
                            dir = 5;
                        } else {
                            dir = 6;
                        }
                    } else if (corner1 == 0) {
                        if (dirs[actor] == 1) {
                            dir = 5;
                        } else {
                            dir = 6;
                        }
                    } else if (corner2 == 0) {
                        if (dirs[actor] == 2) {
                            dir = 6;
                        } else {
                            dir = 5;
                        }
                    } else if (min(corner1, corner2) == corner2) {
                        if (dirs[actor] == 1) {
                            dir = 5;
                        } else {
                            dir = 6;
                        }
                    } else {
                        if (dirs[actor] == 2) {
                            dir = 6;
                        } else {
                            dir = 5;
                        }
                    }
                } else if (t6) {
                    dir = 6;
                } else if (t5) {
                    dir = 5;
                }

                if (actorPhase[actor] == 0) {
                    boolean flag = oppositeDirection(dir) == oppositeDirection(dirs[actor])
                            ? false : true;
                    if (flag == true) {
                        dir = oppositeDirection(dir);
                    }
                }
            } else if (toPlayerDown == false && toPlayerRight == true) {
                if (t6 && t2) {
                    corner1 = cellX[actor] - targetX;
                    // Here the player is to the left and below, so corner1 uses actor minus target
                    // and corner2 uses target minus actor.
                    corner2 = targetY - cellY[actor];

                    if (corner1 == corner2) {
                        if (dirs[actor] == 1) {
                            dir = 2;
                        } else {
                            dir = 6;
                        }
                    } else if (corner1 == 0) {
                        if (dirs[actor] == 1) {
                            dir = 2;
                        } else {
                            dir = 6;
                        }
                    } else if (corner1 == 0) {
                        if (dirs[actor] == 5) {
                            dir = 6;
                        } else {
                            dir = 2;
                        }
                    } else if (min(corner1, corner2) == corner2) {
                        if (dirs[actor] == 1) {
                            dir = 2;
                        } else {
                            dir = 6;
                        }
                    } else {
                        if (dirs[actor] == 5) {
                            dir = 6;
                        } else {
                            dir = 2;
                        }
                    }
                } else if (t6) {
                    dir = 6;
                } else if (t2) {
                    dir = 2;
                }

                if (actorPhase[actor] == 0) {
                    boolean flag = oppositeDirection(dir) == oppositeDirection(dirs[actor])
                            ? false : true;
                    if (flag == true) {
                        dir = oppositeDirection(dir);
                    }
                }
            }
        } else if (count == 3) {
            // Each turn case picks between continuing and turning toward the nearer axis of the
            // player. The axis distances are taken as absolute values through the sign checks.
            dx = classifyTurn(actor);
            toPlayerRight = (cellX[actor] >= targetX) ? true : false; // jogador à esquerda ou direita
            toPlayerDown = (cellY[actor] >= targetY) ? true : false;

            if (dx == 0) {
                if (dirs[actor] == 6 || dirs[actor] == 1) {
                    if (toPlayerRight == true) {
                        dir = 2;
                    } else {
                        dir = 5;
                    }
                } else if (dirs[actor] == 2) {
                    // corner1 is the X distance, made non-negative through the side flag.
                    if (toPlayerRight == true) {
                        corner1 = cellX[actor] - targetX;
                    } else {
                        corner1 = targetX - cellX[actor];
                    }

                    // corner2 is the Y distance, made non-negative the same way.
                    if (toPlayerDown == false) {
                        corner2 = cellY[actor] - targetY;
                    } else {
                        corner2 = targetY - cellY[actor];
                    }

                    // When the Y distance is not larger than the X distance, the actor turns onto
                    // the vertical exit. Otherwise it keeps its horizontal direction.
                    if (min(corner1, corner2) == corner2) {
                        dir = 1;
                    } else {
                        dir = 2;
                    }
                } else if (dirs[actor] == 5) {
                    if (toPlayerRight == true) {
                        corner1 = cellX[actor] - targetX;
                    } else {
                        corner1 = targetX - cellX[actor];
                    }

                    if (toPlayerDown == false) {
                        corner2 = cellY[actor] - targetY;
                    } else {
                        corner2 = targetY - cellY[actor];
                    }

                    if (min(corner1, corner2) == corner2) {
                        dir = 1;
                    } else {
                        dir = 5;
                    }
                } else {
                    dirs[actor] = 1;
                }
            } else if (dx == 1) {
                if (dirs[actor] == 1 || dirs[actor] == 6) {
                    if (toPlayerRight == true) {
                        dir = 2;
                    } else {
                        dir = 5;
                    }

                } else if (dirs[actor] == 2) {
                    if (toPlayerRight == true) {
                        corner1 = cellX[actor] - targetX;
                    } else {
                        corner1 = targetX - cellX[actor];
                    }

                    if (toPlayerDown == false) {
                        corner2 = cellY[actor] - targetY;
                    } else {
                        corner2 = targetY - cellY[actor];
                    }

                    if (min(corner1, corner2) == corner2) {
                        dir = 6;
                    } else {
                        dir = 2;
                    }
                } else if (dirs[actor] == 5) {
                    if (toPlayerRight == true) {
                        corner1 = cellX[actor] - targetX;
                    } else {
                        corner1 = targetX - cellX[actor];
                    }

                    if (toPlayerDown == false) {
                        corner2 = cellY[actor] - targetY;
                    } else {
                        corner2 = targetY - cellY[actor];
                    }

                    if (min(corner1, corner2) == corner2) {
                        dir = 6;
                    } else {
                        dir = 5;
                    }
                } else {
                    dirs[actor] = 6;
                }
            } else if (dx == 2) {
                if (dirs[actor] == 1) {
                    if (toPlayerRight == true) {
                        corner1 = cellX[actor] - targetX;
                    } else {
                        corner1 = targetX - cellX[actor];
                    }

                    if (toPlayerDown == false) {
                        corner2 = cellY[actor] - targetY;
                    } else {
                        corner2 = targetY - cellY[actor];
                    }

                    if (min(corner1, corner2) == corner2) {
                        dir = 1;
                    } else {
                        dir = 5;
                    }
                } else if (dirs[actor] == 6) {
                    if (toPlayerRight == true) {
                        corner1 = cellX[actor] - targetX;
                    } else {
                        corner1 = targetX - cellX[actor];
                    }

                    if (toPlayerDown == false) {
                        corner2 = cellY[actor] - targetY;
                    } else {
                        corner2 = targetY - cellY[actor];
                    }

                    if (min(corner1, corner2) == corner2) {
                        dir = 6;
                    } else {
                        dir = 5;
                    }
                } else if (dirs[actor] == 2 || dirs[actor] == 5) {
                    if (toPlayerDown == false) {
                        dir = 6;
                    } else {
                        dir = 1;
                    }
                } else {
                    dirs[actor] = 5;
                }
            } else if (dx == 3) {
                if (dirs[actor] == 1) {
                    if (toPlayerRight == true) {
                        corner1 = cellX[actor] - targetX;
                    } else {
                        corner1 = targetX - cellX[actor];
                    }

                    if (toPlayerDown == false) {
                        corner2 = cellY[actor] - targetY;
                    } else {
                        corner2 = targetY - cellY[actor];
                    }

                    if (min(corner1, corner2) == corner2) {
                        dir = 1;
                    } else {
                        dir = 2;
                    }
                } else if (dirs[actor] == 6) {
                    if (toPlayerRight == true) {
                        corner1 = cellX[actor] - targetX;
                    } else {
                        corner1 = targetX - cellX[actor];
                    }

                    if (toPlayerDown == false) {
                        corner2 = cellY[actor] - targetY;
                    } else {
                        corner2 = targetY - cellY[actor];
                    }

                    if (min(corner1, corner2) == corner2) {
                        dir = 6;
                    } else {
                        dir = 2;
                    }
                } else if (dirs[actor] == 5 || dirs[actor] == 2) {
                    if (toPlayerDown == false) {
                        dir = 6;
                    } else {
                        dir = 1;
                    }
                } else {
                    dirs[actor] = 2;
                }
            }
        } else if (count == 2) {
            // O ator está numa curva: duas saídas que não são opostas
            dx = classifyCorner(actor);

            if (dx == 0) {
                if (dirs[actor] == 1) {
                    dir = 5;
                } else {
                    dir = 6;
                }
            } else if (dx == 1) {
                if (dirs[actor] == 1) {
                    dir = 2;
                } else {
                    dir = 6;
                }
            } else if (dx == 2) {
                if (dirs[actor] == 6) {
                    dir = 5;
                } else {
                    dir = 1;
                }
            } else if (dx == 3) {
                if (dirs[actor] == 5) {
                    dir = 1;
                } else {
                    dir = 2;
                }
            }
        } else {
            // This branch is reached with one exit or a straight corridor. It prefers the current
            // direction, then its reverse, then the side directions in a fixed order. A direction
            // outside 1, 2, 5 and 6 uses the order 1, 6, 2, 5.
            if (dirs[actor] == 1) {
                if (t1) {
                    dir = 1;
                } else if (t6) {
                    dir = 6;
                } else if (t2) {
                    dir = 2;
                } else if (t5) {
                    dir = 5;
                }
            } else if (dirs[actor] == 6) {
                if (t6) {
                    dir = 6;
                } else if (t1) {
                    dir = 1;
                } else if (t2) {
                    dir = 2;
                } else if (t5) {
                    dir = 5;
                }
            } else if (dirs[actor] == 2) {
                if (t2) {
                    dir = 2;
                } else if (t5) {
                    dir = 5;
                } else if (t1) {
                    dir = 1;
                } else if (t6) {
                    dir = 6;
                }
            } else if (dirs[actor] == 5) {
                if (t5) {
                    dir = 5;
                } else if (t2) {
                    dir = 2;
                } else if (t1) {
                    dir = 1;
                } else if (t6) {
                    dir = 6;
                }
            } else {
                if (t1) {
                    dir = 1;
                } else if (t6) {
                    dir = 6;
                } else if (t2) {
                    dir = 2;
                } else if (t5) {
                    dir = 5;
                }
            }
        }
        // Facing changes only when a direction was chosen. Otherwise dirs keeps its old value for
        // the next call.
        if (dir != -1) {
            setFacing(actor, dir);
        }
    }

    // Escolhe a direção do ator ao acaso nos cruzamentos e segue o caminho livre nos demais casos.
    private void steerRandomly(byte actor) {
        int dir = -1;
        int count = countOpenSides(actor);
        // rand is used only through the range checks below.
        int rand = countOpenSides(random.nextInt()) & 0x64;
        boolean t1 = canStep(actor, 1);
        boolean t6 = canStep(actor, 6);
        boolean t2 = canStep(actor, 2);
        boolean t5 = canStep(actor, 5);

        // Opposite exits count as a corridor here as well, so the fallback keeps the current
        // direction.
        if (count == 2 && ((t1 && t6) || (t2 && t5))) {
            count = 1;
        }

        // With flag 0x10 set, an actor away from a plain corridor waits, marked by moveState -1,
        // until the counter reads 0. It then reloads 10 and steers. A counter of n therefore makes
        // it wait n calls before it moves.
        if ((flags[actor] & 0x10) > 0) {
            if (count != 1) {
                // The counter is read before it is decremented, so it reloads at 0 and never goes
                // below zero here.
                if (nextRowIdx[actor]-- == 0) {
                    nextRowIdx[actor] = 10;
                } else {
                    moveState[actor] = -1;
                    return;
                }
            } else {
                // In a corridor the flagged actor keeps its current direction and still falls
                // through to the steering below.
                setFacing(actor, dirs[actor]);
            }
        }

        // At a four-way crossing the reverse of the current direction is never among the three
        // choices. rand falls into one of three bands: up to 33, 34 to 67, or above.
        if (count == 4 && dirs[actor] != 0) {
            // está em um cruzamento
            if (dirs[actor] == 1) {
                if (rand <= 33) {
                    dir = 1;
                } else if (rand >= 34 && rand <= 67) {
                    dir = 2;
                } else {
                    dir = 5;
                }
            } else if (dirs[actor] == 6) {
                if (rand <= 33) {
                    dir = 6;
                } else if (rand >= 34 && rand <= 67) {
                    dir = 2;
                } else {
                    dir = 5;
                }

            } else if (dirs[actor] == 2) {
                if (rand <= 33) {
                    dir = 1;
                } else if (rand >= 34 && rand <= 67) {
                    dir = 6;
                } else {
                    dir = 2;
                }
            } else if (dirs[actor] == 5) {
                if (rand <= 33) {
                    dir = 1;
                } else if (rand >= 34 && rand <= 67) {
                    dir = 6;
                } else {
                    dir = 5;
                }
            }
        } else if (count == 3 && dirs[actor] != 0) {
            int dx = classifyTurn(actor);
            if (dx == 0) {
                if (dirs[actor] == 6 || dirs[actor] == 1) {
                    if (rand <= 49) {
                        dir = 2;
                    } else {
                        dir = 5;
                    }
                } else if (dirs[actor] == 2) {
                    if (rand <= 49) {
                        dir = 2;
                    } else {
                        dir = 1;
                    }
                } else if (dirs[actor] == 5) {
                    if (rand <= 49) {
                        dir = 5;
                    } else {
                        dir = 1;
                    }
                }
            } else if (dx == 1) {
                if (dirs[actor] == 1 || dirs[actor] == 6) {
                    if (rand <= 49) {
                        dir = 2;
                    } else {
                        dir = 5;
                    }
                } else if (dirs[actor] == 2) {
                    if (rand <= 49) {
                        dir = 2;
                    } else {
                        dir = 6;
                    }
                } else if (dirs[actor] == 5) {
                    if (rand <= 49) {
                        dir = 5;
                    } else {
                        dir = 6;
                    }
                }
            } else if (dx == 2) {
                if (dirs[actor] == 1) {
                    if (rand <= 49) {
                        dir = 5;
                    } else {
                        dir = 1;
                    }
                } else if (dirs[actor] == 6) {
                    if (rand <= 49) {
                        dir = 5;
                    } else {
                        dir = 6;
                    }
                } else if (dirs[actor] == 2) {
                    if (rand <= 49) {
                        dir = 6;
                    } else {
                        dir = 1;
                    }
                } else if (dirs[actor] == 5) {
                    if (rand <= 49) {
                        dir = 6;
                    } else {
                        dir = 1;
                    }
                }
            } else if (dx == 3) {
                if (dirs[actor] == 1) {
                    if (rand <= 49) {
                        dir = 2;
                    } else {
                        dir = 1;
                    }
                } else if (dirs[actor] == 6) {
                    if (rand <= 49) {
                        dir = 2;
                    } else {
                        dir = 6;
                    }
                } else if (dirs[actor] == 5 || dirs[actor] == 2) {
                    if (rand <= 49) {
                        dir = 6;
                    } else {
                        dir = 1;
                    }
                }
            }
        } else if (count == 2 && dirs[actor] != 0) {
            // Curva: duas saídas que não são opostas.
            int dx = classifyCorner(actor);
            if (dx == 0) {
                if (dirs[actor] == 1) {
                    dir = 5;
                } else {
                    dir = 6;
                }
            } else if (dx == 1) {
                if (dirs[actor] == 1) {
                    dir = 2;
                } else {
                    dir = 6;
                }
            } else if (dx == 2) {
                if (dirs[actor] == 6) {
                    dir = 5;
                } else {
                    dir = 1;
                }
            } else if (dx == 3) {
                if (dirs[actor] == 5) {
                    dir = 1;
                } else {
                    dir = 2;
                }
            }
        } else {
            // The fallback keeps the current direction if it is open. Otherwise it tries the
            // reverse before either side direction. If nothing is open, dir stays -1 and the
            // facing is left unchanged.
            if (dirs[actor] == 1) {
                if (t1) {
                    dir = 1;
                } else if (t6) {
                    dir = 6;
                } else if (t2) {
                    dir = 2;
                } else if (t5) {
                    dir = 5;
                }
            } else if (dirs[actor] == 6) {
                if (t6) {
                    dir = 6;
                } else if (t1) {
                    dir = 1;
                } else if (t2) {
                    dir = 2;
                } else if (t5) {
                    dir = 5;
                }
            } else if (dirs[actor] == 2) {
                if (t2) {
                    dir = 2;
                } else if (t5) {
                    dir = 5;
                } else if (t1) {
                    dir = 1;
                } else if (t6) {
                    dir = 6;
                }
            } else if (dirs[actor] == 5) {
                if (t5) {
                    dir = 5;
                } else if (t2) {
                    dir = 2;
                } else if (t1) {
                    dir = 1;
                } else if (t6) {
                    dir = 6;
                }
            } else {
                if (t1) {
                    dir = 1;
                } else if (t6) {
                    dir = 6;
                } else if (t2) {
                    dir = 2;
                } else if (t5) {
                    dir = 5;
                }
            }
        }

        // Facing changes only when a direction was chosen, so a blocked actor keeps its previous
        // heading.
        if (dir != -1) {
            setFacing(actor, dir);
        }
    }

}
