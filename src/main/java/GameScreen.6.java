import com.nokia.mid.ui.FullCanvas;

public class GameScreen extends FullCanvas implements Runnable {
	static short initialOffset = -11;
	static short offsetY = 13;

	static final byte MAP_ROWS = 9;
	static final byte COLS = 11;
	static byte tileWidth = 22;
	static byte tileHeight = 18;
	static byte baseHeights[] = { 22, 18, 22, 16, 22, 22, 22, 22, 22, 22 };
	static byte frameHeights[] = { 32, 26, 18, 12, 18, 32, 32, 18, 32, 18 };
	static byte anchorX[] = { 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x00,
			0x01, 0x00 };
	static byte flagsB[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	static byte eatenFlags[] = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	static byte heightPad[] = { 2, 2, 2, 2, 2, 2, 2, 1, 2, 1 };
	static byte drawOffsetX[] = { 0, 2, 0, 0, 0, 0, 0, 1, 0, 0 };
	static byte drawOffsetY[] = { -14, -8, -5, -2, -5, -14, -14, 0, -14, 0 };
	static final byte DIFFICULTY_BYTES[] = { 2, 1, 8 };
	static final short DIFFICULTY_DELAYS[] = { 750, 500, 300 };

	private ParticleSystem effects = new ParticleSystem();
	private byte currentLevel3;
	private main midlet;
	private boolean dirty;
	private boolean dirty2;
	private byte bonusTimer;
	private short score;
	/**
	 * Indexed as [map][cellX][cellY], so cellX runs 0..8 (MAP_ROWS) and cellY runs 0..10 (COLS);
	 * the edge checks below test cellX == 8 and cellY == 10 for the same reason.
	 */
	private byte tileMap[][][] = new byte[190][MAP_ROWS][COLS];
	private short currentLevel = -1;

	private byte currentLevel2 = 0;
	private boolean dirty3 = false;
	private boolean respawnPending = false;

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
	private byte actorDelayB[];
	private byte actorCounts[];
	// sub-tile offsets in 8.8 fixed point
	private short subX[];
	private short subY[];
	private short actorVelXs[];
	private short actorVelYs[];
	private byte actorLayers[];
	private int actionMask[];

	private byte facingDir = -1;
	private byte animPhase = 0;
	private byte frameRate = 80;
	private short flags2;
	private byte bonusCount;
	/**
	 * The player slot comes right after the enemy slots in every per-actor array.
	 */
	private byte playerIndex = (byte) (enemyBaseIndex + maxActiveEnemies);
	private byte bombSlots = 10;
	private short bombX[];
	private short bombY[];
	private byte bombState[];
	private byte bombOwner[];
	private int displayScore;
	private byte difficulty;
	private byte gameState;
	private int forcedKey;
	private short collected = 0;
	private boolean doubled = false;
	private String message;
	private int lastTick = -1;
	private byte remap = 0;
	private byte animB = 0;
	private boolean isScaled = false;
	private int[] actorMode;
	/**
	 * Rows are indexed by actorStates - 1, so only states 1..7 are valid there; columns are
	 * indexed by actorMode, which must stay in 0..2.
	 */
	static final int[][] scaleTable = { { 256, 512, 384 }, { 256, 256, 640 },
			{ 256, 384, 512 }, { 256, 384, 512 }, { 256, 256, 256 },
			{ 256, 256, 256 }, { 256, 256, 256 } };

	private void updateSprite(int idx) {
		if (moveDir[idx] == 8) {
			// The redraw area is one cell larger in each axis where the actor is mid-tile.
			markRegion(cellX[idx] - flagsB[actorStates[idx]], cellY[idx]
					- anchorX[actorStates[idx]], eatenFlags[actorStates[idx]]
					+ ((subX[idx] >> 8) == 0 ? 0 : 1), heightPad[actorStates[idx]]
					+ ((subY[idx] >> 8) == 0 ? 0 : 1));
			// Dying takes two passes: the first (actorLayers 0 -> 1) resets the animation and
			// spawns the death effect, and the second restarts the level.
			if (actorAlive[idx] == 2 && actorLayers[idx] == 0) {
				actorLayers[idx]++;
				moveDir[idx] = 8;
				actorAlive[idx] = 1;
				actorXs[idx] = (actorYs[idx] = 0);
				dirty = true;
				actionMask[idx] = 2;
				// Set when the player stepped onto a 90-92 or 80-82 tile; that death gets two
				// effect-4 bursts at the player instead of the usual effect-0 burst.
				if (respawnPending) {
					respawnPending = false;
					// Example for state 0: x centre adds 22 >> 1 = 11, and y adds 32 - (32 >> 2) =
					// 24, three quarters down the frame.
					effects.spawn((byte) 4, (cellX[playerIndex] * tileWidth)
							+ subX[playerIndex] + initialOffset
							+ drawOffsetX[0]
							+ (baseHeights[0] >> 1),
							(cellY[playerIndex] * tileHeight)
									+ subY[playerIndex] + offsetY
									+ drawOffsetY[0]
									+ (frameHeights[0] - (frameHeights[0] >> 2)),
							0, (byte) 11);
					effects.spawn((byte) 4, (cellX[playerIndex] * tileWidth)
							+ subX[playerIndex] + initialOffset
							+ drawOffsetX[0]
							+ (baseHeights[0] >> 1),
							(cellY[playerIndex] * tileHeight)
									+ subY[playerIndex] + offsetY
									+ drawOffsetY[0]
									+ (frameHeights[0] - (frameHeights[0] >> 2)),
							0, (byte) 11);
				} else {
					effects.spawn((byte) 0,
							(cellX[idx] * tileWidth) + (subX[idx] >> 8) + 3,
							(cellY[idx] * tileHeight) + (subY[idx] >> 8) + 10,
							0, (byte) 0);
				}
				// bonusCount drops by one per completed death unless main.savedLevel is 1.
				if (main.savedLevel != 1) {
					bonusCount--;
					updateBonusCount();
				}
				// With animB at 0, each death grants the one-hit shield bit in flags2.
				if (animB == 0)
					flags2 |= 2;
			} else if (actorAlive[idx] == 2 && actorLayers[idx] == 1) {
				actorLayers[idx] = 0;
				actionMask[idx] = 1;
				restartLevel(idx, currentLevel2, difficulty, displayScore);
			}
			return;
		}
		if (actorAlive[idx] == 2
				&& (moveDir[idx] == 5 || moveDir[idx] == 4)) {
			if (moveDir[idx] == 5) {
				moveDir[idx] = 3;
				actorXs[idx] = (actorYs[idx] = 1);
				dirty = true;
			} else {
				moveDir[idx] = 2;
				actorXs[idx] = (actorYs[idx] = 1);
				dirty = true;
			}
		} else if (actorDelayA[idx] > 0) {
			markRegion(cellX[idx] - flagsB[actorStates[idx]], cellY[idx]
					- anchorX[actorStates[idx]], eatenFlags[actorStates[idx]]
					+ ((subX[idx] >> 8) == 0 ? 0 : 1), heightPad[actorStates[idx]]
					+ ((subY[idx] >> 8) == 0 ? 0 : 1));
			dirty = true;
		}
		// Speeds are 8.8 fixed point: the player and state-0 actors move 768 (3 px) per tick;
		// scaleTable gives 256 = 1 px, 384 = 1.5 px, 512 = 2 px, 640 = 2.5 px.
		short step = (short) ((idx != playerIndex && actorStates[idx] != 0) ? scaleTable[actorStates[idx] - 1][actorMode[idx]]
				: 768);
		int extra = 0;
		// Keep the pre-move offsets so the code below can tell whether the actor arrived on a cell
		// this tick (was mid-tile, now aligned) or was already standing still.
		actorVelXs[idx] = subX[idx];
		actorVelYs[idx] = subY[idx];

		// Bit 64 of actorAlive disables the actor: it neither moves, touches the player nor takes
		// bomb hits.
		if ((actorAlive[idx] & 64) <= 0) {
			if (subX[idx] >> 8 != 0) {
				int moved = 1;
				// A moving sprite overlaps the next cell, so the redraw region is one tile wider
				// (one taller in the Y branch).
				markRegion(cellX[idx] - flagsB[actorStates[idx]], cellY[idx]
						- anchorX[actorStates[idx]],
						eatenFlags[actorStates[idx]] + 1, heightPad[actorStates[idx]]);
				if (cellX[idx] < actorAnimFrames[idx]) {
					if (idx == playerIndex)
						facingDir = 2;
					subX[idx] += step;
					// Crossing a full tile (22 px, i.e. 5632 in 8.8) resets the offset and
					// advances the cell, which keeps subX within a short.
					if (subX[idx] >> 8 >= tileWidth) {
						subX[idx] = 0;
						cellX[idx]++;
					}
				} else {
					if (idx == playerIndex)
						facingDir = 3;
					subX[idx] -= step;
					// Moving back only shrinks the offset; reaching zero leaves the actor on its
					// current cell.
					if (subX[idx] >> 8 <= 0)
						subX[idx] = 0;
				}
				dirty = true;
			} else if (subY[idx] >> 8 != 0) {
				int moved = 1;
				markRegion(cellX[idx] - flagsB[actorStates[idx]], cellY[idx]
						- anchorX[actorStates[idx]], eatenFlags[actorStates[idx]],
						heightPad[actorStates[idx]] + 1);
				if (cellY[idx] < actorHitTimers[idx]) {
					if (idx == playerIndex)
						facingDir = 1;
					subY[idx] += step;
					if (subY[idx] >> 8 >= tileHeight) {
						subY[idx] = 0;
						cellY[idx]++;
					}
				} else {
					if (idx == playerIndex)
						facingDir = 0;
					subY[idx] -= step;
					if (subY[idx] >> 8 <= 0)
						subY[idx] = 0;
				}
				dirty = true;
			}
		}
		// contact between this actor and the player
		if (!doubled && idx != playerIndex
				&& (actionMask[playerIndex] & 1) > 0
				&& moveDir[playerIndex] != 8 && (actorDelayB[playerIndex] == 0)
				&& (actorAlive[idx] & 64) == 0
				&& abs((cellX[idx] * tileWidth) + (subX[idx] >> 8)
						- (cellX[playerIndex] * tileWidth)
						- (subX[playerIndex] >> 8)) < 16 && (abs((cellY[idx] * tileHeight) + (subY[idx] >> 8) - (cellY[playerIndex] * tileHeight) - (subY[playerIndex] >> 8)) < 12)) {
			// Shield bit 2 absorbs one hit and gives 80 ticks of actorDelayB grace, during which
			// this contact test is skipped.
			if ((flags2 & 2) > 0) {
				flags2 &= ~2;
				dirty2 = true;
				actorDelayB[playerIndex] = 80;
			} else {
				// Otherwise the player enters the dying state (moveDir 8) handled at the top of
				// this method.
				dirty3 = true;
				bonusTimer = 127;
				moveDir[playerIndex] = 8;
				actorAlive[playerIndex] = 1;
				actorXs[playerIndex] = (actorYs[playerIndex] = 0);
				dirty = true;
			}
		}
		if ((subX[idx] >> 8) == 0 && (subY[idx] >> 8) == 0) {
			if (actorAlive[idx] != 2 || actorDelayB[playerIndex] > 0)
				markRegion(cellX[idx] - flagsB[actorStates[idx]], cellY[idx]
						- anchorX[actorStates[idx]],
						eatenFlags[actorStates[idx]], heightPad[actorStates[idx]]);
			if ((actorVelXs[idx] >> 8) == 0 && (actorVelYs[idx] >> 8) == 0) {
				if (actorAlive[idx] == 2) {
					if ((subX[idx] >> 8) == 0 && (subY[idx] >> 8) == 0) {
						if (idx == playerIndex) {
							// When doubled is set, hazard tiles, enemy contact and bombs never
							// kill the player.
							if (!doubled
									&& (levelLayout[cellX[idx]][cellY[idx]] == 90
											|| levelLayout[cellX[idx]][cellY[idx]] == 91
											|| levelLayout[cellX[idx]][cellY[idx]] == 92
											|| levelLayout[cellX[idx]][cellY[idx]] == 80
											|| levelLayout[cellX[idx]][cellY[idx]] == 81 || levelLayout[cellX[idx]][cellY[idx]] == 82)) {
								moveDir[playerIndex] = 8;
								actorAlive[playerIndex] = 1;
								actorXs[playerIndex] = (actorYs[playerIndex] = 0);
								dirty = true;
								dirty3 = true;
								respawnPending = true;
							} else if (cellY[idx] == 0
									&& moveDir[idx] == 0
									&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105)) {
								// Leaving through a map edge is allowed only when the tile is not
								// one of the -112..-105 direction tiles, which are handled by the
								// switch further down.
								selectTarget((int) moveDir[idx]);
								// forcedKey is swapped only for the handleMove call so the
								// synthetic value (-1..-4 per edge) never outlives it.
								int savedKey = forcedKey;
								forcedKey = -1;
								handleMove();
								forcedKey = savedKey;
							} else {
								if (cellY[idx] == 10
										&& moveDir[idx] == 1
										&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105)) {
									selectTarget((int) moveDir[idx]);
									int savedKey = forcedKey;
									forcedKey = -2;
									handleMove();
									forcedKey = savedKey;
								} else {
									if (cellX[idx] == 0
											&& moveDir[idx] == 3
											&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105)) {
										int savedKey = forcedKey;
										selectTarget((int) moveDir[idx]);
										forcedKey = -3;
										handleMove();
										forcedKey = savedKey;
									} else {
										if (cellX[idx] == 8
												&& moveDir[idx] == 2
												&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105)) {
											int savedKey = forcedKey;
											selectTarget((int) moveDir[idx]);
											forcedKey = -4;
											handleMove();
											forcedKey = savedKey;
										}
									}
								}
							}
						}
					} else if (levelLayout[cellX[idx]][cellY[idx]] == 90
							|| levelLayout[cellX[idx]][cellY[idx]] == 91
							|| levelLayout[cellX[idx]][cellY[idx]] == 92
							|| levelLayout[cellX[idx]][cellY[idx]] == 80
							|| levelLayout[cellX[idx]][cellY[idx]] == 81
							|| levelLayout[cellX[idx]][cellY[idx]] == 82) {
						effects.spawn((byte) 4,
								(cellX[idx] * tileWidth)
										+ subX[idx] + initialOffset
										+ drawOffsetX[actorStates[idx]]
										+ (baseHeights[actorStates[idx]] >> 1),
								(cellY[idx] * tileHeight)
										+ subY[idx] + offsetY
										+ drawOffsetY[actorStates[idx]]
										+ (frameHeights[actorStates[idx]] - (frameHeights[actorStates[idx]] >> 2)),
								0, (byte) 11);
						actorStates[idx] = -1;
					}
				}
			} else {
				// Arrival on a new cell: the arrival checks run only once per step, not every tick
				// the actor rests there.
				if (actorAlive[idx] != 2
						&& actorAlive[idx] != 1)
					actorAlive[idx] = 2;
				dirty = true;
				if (idx == playerIndex) {
					processTriggers(idx);
					if (levelLayout[cellX[idx]][cellY[idx]] == 95) {
						// With level flag 32, switches 95..98 must be taken in order using
						// animPhase 0..3; a wrong one resets the sequence and sets gameState 22.
						if ((LevelData.levelFlags[currentLevel] & 32) > 0) {
							// switches must be stepped on in order
							if ((tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] == 95 && animPhase == 0)
									|| (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] == 96 && animPhase == 1)
									|| (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] == 97 && animPhase == 2)
									|| (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] == 98 && animPhase == 3)) {
								switch (animPhase) {
								case 0:
									midlet.onStateChanged(0);
									break;
								case 1:
									midlet.onStateChanged(1);
									break;
								case 2:
									midlet.onStateChanged(2);
									break;
								case 3:
									midlet.onStateChanged(3);
									break;
								default:
									break;
								}
								// Tile 99 marks the switch as used, so stepping on it again does
								// nothing here.
								animPhase++;
								levelLayout[cellX[idx]][cellY[idx]] = 99;
								clearMark(currentLevel, cellX[idx], cellY[idx]);
								completeLevel(currentLevel);
							} else {
								markBoxes(currentLevel);
								animPhase = 0;
								gameState = 22;
								frameRate = 80;
							}
						} else {
							levelLayout[cellX[idx]][cellY[idx]] = 99;
							clearMark(currentLevel, cellX[idx], cellY[idx]);
							completeLevel(currentLevel);
						}
					} else {
						if (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] == 126) {
							startLevel();
						} else {
							// Tiles -99..-90 go through tileRemap at index tile + 99 (0..9);
							// results -79..-68 map to message slots 10..21 via + 89.
							if (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] >= -99
									&& tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] <= -90) {
								if (LevelData.tileRemap[remap][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 99] == 126) {
									startLevel();
								} else {
									if (LevelData.tileRemap[remap][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 99] >= -79
											&& LevelData.tileRemap[remap][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 99] <= -68
											&& isMarked(
													currentLevel,
													cellX[idx],
													cellY[idx])) {
										message = LevelData.messages[currentLevel2][LevelData.tileRemap[remap][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 99] + 89];
										isScaled = LevelData.messageFlags[currentLevel2][LevelData.tileRemap[remap][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 99] + 89] != 0;
										lastTick = showMessage(0);
										clearMark(currentLevel, cellX[idx],
												cellY[idx]);
									}
								}
							} else {
								if (levelLayout[cellX[idx]][cellY[idx]] != 107
										&& levelLayout[cellX[idx]][cellY[idx]] != 108) {
									if (!doubled
											&& (levelLayout[cellX[idx]][cellY[idx]] == 90
													|| levelLayout[cellX[idx]][cellY[idx]] == 91 || levelLayout[cellX[idx]][cellY[idx]] == 92)) {
										moveDir[playerIndex] = 8;
										actorAlive[playerIndex] = 1;
										actorXs[playerIndex] = (actorYs[playerIndex] = 0);
										dirty = true;
										dirty3 = true;
										respawnPending = true;
									} else {
										// Tiles -89..-80 map to message slots 0..9; these show
										// every time and are not cleared.
										if (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] >= -89
												&& tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] <= -80) {
											if (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx] - 1] != 106) {
												message = LevelData.messages[currentLevel2][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 89];
												isScaled = LevelData.messageFlags[currentLevel2][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 89] != 0;
												lastTick = showMessage(0);
											}
										} else {
											// Tiles -79..-68 (slots 10..21) show only while
											// isMarked holds, and clearMark makes them one-shot.
											if (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] >= -79
													&& tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] <= -68) {
												if (isMarked(currentLevel,
														cellX[idx],
														cellY[idx])) {
													message = LevelData.messages[currentLevel2][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 89];
													isScaled = LevelData.messageFlags[currentLevel2][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 89] != 0;
													lastTick = showMessage(0);
													clearMark(currentLevel,
															cellX[idx],
															cellY[idx]);
												}
											} else {
												if (cellY[idx] == 0
														&& moveDir[idx] == 0
														&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105))
													selectTarget((int) moveDir[idx]);
												else {
													if (cellY[idx] == 10
															&& moveDir[idx] == 1
															&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105))
														selectTarget((int) moveDir[idx]);
													else {
														if (cellX[idx] == 0
																&& moveDir[idx] == 3
																&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105))
															selectTarget((int) moveDir[idx]);
														else {
															if (cellX[idx] == 8
																	&& moveDir[idx] == 2
																	&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105))
																selectTarget((int) moveDir[idx]);
														}
													}
												}
											}
										}
									}
								} else {
									// Direction tiles come in pairs: -112/-111 -> 0, -110/-109 ->
									// 1, -108/-107 -> 3, -106/-105 -> 2.
									switch (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]]) {
									case -112:
									case -111:
										gameState = 21;
										selectTarget(0);
										break;
									case -110:
									case -109:
										gameState = 21;
										selectTarget(1);
										break;
									case -108:
									case -107:
										gameState = 21;
										selectTarget(3);
										break;
									case -106:
									case -105:
										gameState = 21;
										selectTarget(2);
										break;
									default:
										break;
									}
								}
							}
						}
					}
				} else if (levelLayout[cellX[idx]][cellY[idx]] == 90
						|| levelLayout[cellX[idx]][cellY[idx]] == 91
						|| levelLayout[cellX[idx]][cellY[idx]] == 92) {
					effects.spawn((byte) 4,
							(cellX[idx] * tileWidth)
									+ subX[idx] + initialOffset
									+ drawOffsetX[actorStates[idx]]
									+ (baseHeights[actorStates[idx]] >> 1),
							(cellY[idx] * tileHeight)
									+ subY[idx] + offsetY
									+ drawOffsetY[actorStates[idx]]
									+ (frameHeights[actorStates[idx]] - (frameHeights[actorStates[idx]] >> 2)),
							0, (byte) 11);
					actorStates[idx] = -1;
				}
			}
		}
		int px = (cellX[idx] * tileWidth) + (subX[idx] >> 8);
		int py = (cellY[idx] * tileHeight) + (subY[idx] >> 8);
		// hits from active bombs
		for (int slot = bombSlots - 1; slot >= 0; slot--) {
			// A bomb hits within 12 px horizontally and 9 px vertically; its owner, disabled
			// actors and actors with a running delay are immune.
			if (bombState[slot] == -1
					|| (actorDelayB[idx] != 0)
					|| (actorDelayA[idx] != 0)
					|| (actorAlive[idx] & 64) != 0
					|| bombOwner[slot] == idx
					|| abs(px - bombX[slot]) >= 12
					|| abs(py - bombY[slot]) >= 9
					|| (actionMask[idx] & 1) <= 0)
				continue;
			effects.spawn(
					(byte) 5,
					(cellX[idx] * tileWidth)
							+ (subX[idx] >> 8)
							+ (baseHeights[actorStates[idx]] >> 1)
							+ drawOffsetX[actorStates[idx]] + initialOffset,
					(cellY[idx] * tileHeight) + (subY[idx] >> 8)
							+ (frameHeights[actorStates[idx]] >> 1)
							+ drawOffsetY[actorStates[idx]] + offsetY,
					90, (byte) 14);
			if (idx == playerIndex && !doubled) {
				if ((flags2 & 2) > 0) {
					flags2 &= ~2;
					dirty2 = true;
					actorDelayB[playerIndex] = 80;
				} else {
					dirty3 = true;
					moveDir[playerIndex] = 8;
					actorAlive[playerIndex] = 1;
					actorXs[playerIndex] = (actorYs[playerIndex] = 0);
					dirty = true;
				}
			} else if (idx == playerIndex || actorStates[idx] == 1) {
				// State-1 enemies are only disabled for 60 ticks and score nothing.
				if (idx != playerIndex && actorStates[idx] == 1) {
					actorAlive[idx] |= 64;
					actorCounts[idx] = 60;
					dirty = true;
				}
			} else {
				// Only kills by the player's own bombs score 100 and count toward collected; any
				// actor is disabled for 80 ticks.
				if (bombOwner[slot] == playerIndex) {
					collected++;
					score += 100;
				}
				actorAlive[idx] |= 64;
				actorCounts[idx] = 80;
				dirty = true;
				midlet.playSound(3, false);
			}
			// Each hit consumes the bomb, so one bomb hits one actor at most.
			bonusTimer = 127;
			bombState[slot] = -1;
		}
	}

}
