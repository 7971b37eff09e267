import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
   static short initialOffset = -11;
   static short offsetY = 13;
   static final byte gridRows = 9;
   static final byte COLS = 11;
   static byte tileWidth = 22;
   static byte tileHeight = 18;
   static byte[] baseHeights = {22, 18, 22, 16, 22, 22, 22, 22, 22, 22};
   static byte[] drawOffsetY = {-14, -8, -5, -2, -5, -14, -14, 0, -14, 0};
   static final byte[] bonusCounts = {3, 1, 3};
   static final byte[] layerIds = {2, 1, 8};
   /**
    * Indexed by animB, like timeLimits. updateUnits reloads its shared countdown from here. Each
    * timeLimits entry lies between 15 and the matching value, so one cycle passes all three
    * triggers. For animB 0 that is a state-7 actor at 750, the warning at 15 and the release below
    * 0.
    */
   static final short[] fastSpeeds = {1500, 1000, 500};
   static final short[] timeLimits = {750, 500, 300};
   /**
    * Parallel lists read at indices 0..9, holding column, row and kind.
    */
   private byte[] bufferU;
   private byte[] bufferV;
   private byte[] bufferW;
   private byte[] levelDataD;
   private main midlet;
   private boolean dirty;
   private Random random;
   /**
    * Maps are indexed [map][col][row] and LevelData.mapIndexes[currentLevel] picks one.
    * currentLevel must therefore be set from -1 before any lookup.
    */
   private byte[][][] tileMap = new byte[190][9][11];
   private short currentLevel = -1;
   private byte[][] boardGrid;
   private byte[][] cellFlags;
   private short[] actorOffsetX;
   private short[] actorOffsetY;
   private short[] actorTicks;
   private byte[] actorStates;
   private byte[] cellX;
   private byte[] cellY;
   private byte[] moveDir;
   private byte[] targetCellX;
   private byte[] targetCellY;
   private byte[] moveStep;
   private byte[] animFrameF;
   private byte[] actorDelayB;
   private byte[] actorCooldown;
   private byte[] actorDelayA;
   private byte[] actorHitTimers;
   private short[] subX;
   private short[] subY;
   private int[] posX;
   private int[] posY;
   private byte[] actorCounts;
   private int[] actorAnimFrames;
   private byte[] hudOffsets;
   private int[][] colorTable;
   private byte[] nextRowIdx;
   private byte maxIndex = 4;
   private byte cellGap = 1;
   // Actor slot that the spawn timer fills
   private byte spawnSlot = maxIndex;
   /**
    * Field initializers run in declaration order, so maxIndex and cellGap must stay above this
    * line. With the values here playerIndex is 4 + 1 = 5.
    */
   private byte playerIndex = (byte) (spawnSlot + cellGap);
   private short boardWidth;
   private byte[] itemCols;
   private byte[] itemRows;
   private byte[] frames;
   private byte[] cellBuffer;
   private byte[] itemFlags;
   private short[] counters;
   public static Image[] explosionImages = new Image[6];
   /**
    * Index into explosionImages, which stays -1 until it is set.
    */
   private byte fillColor = -1;
   private byte animB = 0;
   private byte[] dirs;
   private byte[] moveState;
   private int[] flags;
   private byte[] actorPhase;
   private byte[] actorBehavior;
   private int[] actorTimer;
   private int[] actorMode;
   private byte[] rangeArr;

   private void updateMarks() {
      // bufferW -1 marks an unused entry. Ten entries are scanned, highest first.
      for(int i = 9; i >= 0; --i) {
         if (this.bufferW[i] != -1) {
            // An entry under the player's cell is always marked, which forces a redraw.
            if (this.bufferU[i] == this.cellX[this.playerIndex] && this.bufferV[i] == this.cellY[this.playerIndex]) {
               this.boardGrid[this.bufferU[i]][this.bufferV[i]] = 1;
            }

            if (this.boardGrid[this.bufferU[i]][this.bufferV[i]] != 0) {
               if (this.cellFlags[this.bufferU[i]][this.bufferV[i]] == 1) {
                  this.boardGrid[this.bufferU[i]][this.bufferV[i]] = 0;
               }

               if (this.bufferV[i] > 0) {
                  // Tiles 109 and 127 above are excluded both here and in drawTiles, so both
                  // checks must change together.
                  if (this.tileMap[LevelData.mapIndexes[this.currentLevel]][this.bufferU[i]][this.bufferV[i] - 1] != 109 && this.tileMap[LevelData.mapIndexes[this.currentLevel]][this.bufferU[i]][this.bufferV[i] - 1] != 127 && this.cellFlags[this.bufferU[i]][this.bufferV[i] - 1] == 1) {
                     this.boardGrid[this.bufferU[i]][this.bufferV[i] - 1] = 0;
                  }
               }

               // drawTiles only draws entries flagged here, so this must run before it in a frame.
               this.levelDataD[i] = 1;
            } else {
               this.levelDataD[i] = 0;
            }
         }
      }

   }

   /**
    * fillColor must be set to 0..5 first, since its initial -1 would throw
    * ArrayIndexOutOfBoundsException. The clip is left at the last tile drawn.
    */
   private void drawTiles(Graphics graphics) {
      for(int i = 9; i >= 0; --i) {
         if (this.bufferW[i] != -1 && this.levelDataD[i] != 0) {
            // Column 2, row 3 gives x = -11 + 44 = 33 and y = 13 + 54 = 67.
            int x = initialOffset + this.bufferU[i] * tileWidth;
            int y = offsetY + this.bufferV[i] * tileHeight;
            graphics.setClip(x, y, tileWidth, tileHeight);
            // The image is a vertical strip of tileHeight-high frames. Shifting it up by frame *
            // tileHeight puts that frame in the clip, e.g. -105 * 18 = -1890 px. Entries of kind
            // 127 use frame 70.
            byte imageRow = (byte) (this.bufferW[i] != Byte.MAX_VALUE ? -105 : -70);
            graphics.drawImage(explosionImages[this.fillColor], x, y + imageRow * tileHeight, 0);
            if (this.bufferV[i] > 0) {
               if (this.tileMap[LevelData.mapIndexes[this.currentLevel]][this.bufferU[i]][this.bufferV[i] - 1] != 109 && this.tileMap[LevelData.mapIndexes[this.currentLevel]][this.bufferU[i]][this.bufferV[i] - 1] != 127) {
                  graphics.setClip(x, y - tileHeight, tileWidth, tileHeight);
                  // The cell above is redrawn inside a clip one tile higher, using its levelLayout
                  // value as the frame index.
                  graphics.drawImage(explosionImages[this.fillColor], x, y - tileHeight - this.levelLayout[this.bufferU[i]][this.bufferV[i] - 1] * tileHeight, 0);
                  if (this.cellFlags[this.bufferU[i]][this.bufferV[i] - 1] != 1) {
                     this.boardGrid[this.bufferU[i]][this.bufferV[i] - 1] = 1;
                  }
               }
            }
         }
      }

   }

   private void updateAnimations() {
      for(int i = 0; i < 20; ++i) {
         // Skips free slots (-1) and kinds 0 and 2.
         if (this.cellBuffer[i] != -1 && this.cellBuffer[i] != 2 && this.cellBuffer[i] != 0) {
            if (this.cellBuffer[i] == 103) {
               --this.counters[i];
               if (this.counters[i] < 0) {
                  this.counters[i] = 30;
                  // Advances 0, 1, 2, 3, 4, 5, then back to 0. The counter restarts at 30 and is
                  // tested after decrementing, so each frame lasts 31 calls.
                  this.frames[i] = (byte)(this.frames[i] == 0 ? 1 : (this.frames[i] == 1 ? 2 : (this.frames[i] == 2 ? 3 : (this.frames[i] == 3 ? 4 : (this.frames[i] == 4 ? 5 : 0)))));
                  // The tile cycles through 89..94 with the frame. isWalkable accepts it only as
                  // 89, 93 or 94, while isPassable accepts every frame.
                  this.levelLayout[this.itemCols[i]][this.itemRows[i]] = (byte)(this.frames[i] == 0 ? 89 : (this.frames[i] == 1 ? 90 : (this.frames[i] == 2 ? 91 : (this.frames[i] == 3 ? 92 : (this.frames[i] == 4 ? 93 : 94)))));
                  this.boardGrid[this.itemCols[i]][this.itemRows[i]] = 1;
                  this.dirty = true;
               }
            } else if (this.cellBuffer[i] == 1 && --this.counters[i] < 0) {
               // Each frame lasts three calls (1, 0, -1). The slot is freed after frame 5, which
               // is after 15 calls.
               this.counters[i] = 2;
               ++this.frames[i];
               this.boardGrid[this.itemCols[i]][this.itemRows[i]] = 1;
               // The effect overlaps the cell above, which row 0 does not have.
               if (this.itemRows[i] > 0) {
                  this.boardGrid[this.itemCols[i]][this.itemRows[i] - 1] = 1;
               }

               if (this.frames[i] == 5) {
                  this.cellBuffer[i] = -1;
               }

               this.dirty = true;
            }
         }
      }

   }

   /**
    * Returns the highest index below count that holds value. Returns -1 when nothing matches or
    * count is 0 or less.
    */
   private int findLastIndex(byte[] values, int count, int value) {
      int found = -1;
      int i = count - 1;

      while(i >= 0) {
         if (values[i] == value) {
            found = i;
            break;
         }

         --i;
      }

      return found;
   }

   // Counts down the spawn timer and lets spawner tiles (99..102) release actors into free slots
   private void updateUnits() {
      // Decremented once per call, before the loop, so every spawner tile sees the same value
      // within one call.
      --this.boardWidth;

      for(int i = 0; i < 20; ++i) {
         if (this.boardWidth == 15 && (this.cellBuffer[i] == 99 || this.cellBuffer[i] == 101 || this.cellBuffer[i] == 100 || this.cellBuffer[i] == 102)) {
            this.itemFlags[i] = this.actorStates[this.spawnSlot] == -1 ? this.spawnSlot : (byte) -1;
            if (this.itemFlags[i] != -1) {
               this.midlet.onStateChanged(5);
               int freeIndex = this.findLastIndex(this.cellBuffer, 20, -1);
               if (freeIndex != -1) {
                  // -2 marks the actor slot as reserved. Searches for -1 skip it, so no second
                  // spawner can claim it before the release.
                  this.actorStates[this.itemFlags[i]] = -2;
                  this.cellBuffer[freeIndex] = 1;
                  this.counters[freeIndex] = 2;
                  this.frames[freeIndex] = 0;
                  this.itemCols[freeIndex] = this.itemCols[i];
                  this.itemRows[freeIndex] = this.itemRows[i];
               }
            }
         } else if (this.boardWidth < 0 && (this.cellBuffer[i] == 99 || this.cellBuffer[i] == 101 || this.cellBuffer[i] == 100 || this.cellBuffer[i] == 102)) {
            // The reset happens inside the loop, so only the first spawner tile in slot order
            // takes this branch. The rest of this call falls through to their own countdowns.
            this.boardWidth = fastSpeeds[this.animB];
            // Restarts this spawner's own countdown as well, so the per-type branches below begin
            // a fresh cycle.
            this.counters[i] = this.scaleByLevel(this.frames[i]);
            byte slot = this.itemFlags[i];
            if (slot != -1) {
               this.cellX[slot] = this.targetCellX[slot] = this.itemCols[i];
               this.cellY[slot] = this.targetCellY[slot] = this.itemRows[i];
               this.actorOffsetY[slot] = 0;
               this.actorOffsetX[slot] = 0;
               this.moveDir[slot] = 1;
               this.moveStep[slot] = 0;
               // 256 is one pixel in the 8.8 fixed point that startMove also uses.
               this.subX[slot] = 256;
               this.subY[slot] = 0;
               this.animFrameF[slot] = 0;
               this.actorCooldown[slot] = 0;
               this.actorDelayB[slot] = 0;
               this.actorTicks[slot] = 0;
               this.actorCounts[slot] = 0;
               this.actorDelayA[slot] = 0;
               this.actorStates[slot] = 1;
               this.actorHitTimers[slot] = 0;
               this.actorPhase[slot] = 1;
               this.actorBehavior[slot] = 2;
               this.actorTimer[slot] = 10;
               this.actorMode[slot] = 1;
               this.flags[slot] = 1;
               this.actorAnimFrames[slot] = 1;
               this.rangeArr[slot] = 2;
            }
         } else if (this.boardWidth == timeLimits[this.animB] && (this.cellBuffer[i] == 99 || this.cellBuffer[i] == 101 || this.cellBuffer[i] == 100 || this.cellBuffer[i] == 102)) {
            this.counters[i] = this.scaleByLevel(this.frames[i]);
            // Takes spawnSlot without a prior reservation. Once it is set to 7, later spawners in
            // the same call find it taken.
            byte slot = this.actorStates[this.spawnSlot] == -1 ? this.spawnSlot : (byte) -1;
            if (slot != -1) {
               this.posX[slot] = 0;
               // Row position in 8.8 fixed point. * binds tighter than <<, so with cellY 4 and
               // subY 0 this is 72 << 8 = 18432.
               this.posY[slot] = (this.cellY[this.playerIndex] * tileHeight << 8) + this.subY[this.playerIndex];
               this.actorOffsetY[slot] = 0;
               this.actorOffsetX[slot] = 0;
               this.moveDir[slot] = 1;
               this.moveStep[slot] = 0;
               this.animFrameF[slot] = 0;
               this.actorCooldown[slot] = 0;
               this.actorDelayB[slot] = 0;
               this.actorTicks[slot] = 0;
               this.actorCounts[slot] = 0;
               this.actorDelayA[slot] = 0;
               this.actorStates[slot] = 7;
               this.actorHitTimers[slot] = 0;
               this.actorPhase[slot] = 1;
               this.actorBehavior[slot] = 3;
               this.actorTimer[slot] = 10;
               this.actorMode[slot] = 1;
               this.actorAnimFrames[slot] = 5;
               this.hudOffsets[slot] = 10;
               this.colorTable[slot][0] = 1;
               this.colorTable[slot][1] = 2;
            }
         } else if (this.cellBuffer[i] == 99) {
            --this.counters[i];
            if (this.counters[i] == 15) {
               // Searches actor slots below maxIndex, or below maxIndex - 2 when animB is 0. With
               // the values here that is slots 0..3 or 0..1, so spawnSlot is never picked.
               this.itemFlags[i] = (byte)this.findLastIndex(this.actorStates, this.maxIndex + (this.animB == 0 ? -2 : 0), -1);
               if (this.itemFlags[i] != -1) {
                  this.midlet.onStateChanged(5);
                  int freeIndex = this.findLastIndex(this.cellBuffer, 20, -1);
                  if (freeIndex != -1) {
                     this.actorStates[this.itemFlags[i]] = -2;
                     this.cellBuffer[freeIndex] = 1;
                     this.counters[freeIndex] = 2;
                     this.frames[freeIndex] = 0;
                     this.itemCols[freeIndex] = this.itemCols[i];
                     this.itemRows[freeIndex] = this.itemRows[i];
                  }
               }
            } else if (this.counters[i] == 0) {
               this.counters[i] = this.scaleByLevel(this.frames[i]);
               byte slot = this.itemFlags[i];
               if (slot != -1) {
                  this.cellX[slot] = this.targetCellX[slot] = this.itemCols[i];
                  this.cellY[slot] = this.targetCellY[slot] = this.itemRows[i];
                  this.actorOffsetY[slot] = 0;
                  this.actorOffsetX[slot] = 0;
                  this.moveDir[slot] = 1;
                  this.moveStep[slot] = 0;
                  this.subX[slot] = 256;
                  this.subY[slot] = 0;
                  this.animFrameF[slot] = 0;
                  this.actorCooldown[slot] = 0;
                  this.actorDelayB[slot] = 0;
                  this.actorTicks[slot] = 0;
                  this.actorCounts[slot] = 0;
                  this.actorDelayA[slot] = 0;
                  this.actorStates[slot] = 6;
                  this.actorHitTimers[slot] = 0;
                  this.actorPhase[slot] = 1;
                  this.actorBehavior[slot] = 1;
                  this.actorTimer[slot] = 10;
                  this.actorMode[slot] = 1;
                  this.flags[slot] = 16;
                  this.nextRowIdx[slot] = 10;
                  this.actorAnimFrames[slot] = 1;
                  this.rangeArr[slot] = 2;
                  this.midlet.onStateChanged(5);
               }
            }
         } else if (this.cellBuffer[i] == 101) {
            --this.counters[i];
            if (this.counters[i] == 15) {
               this.itemFlags[i] = (byte)this.findLastIndex(this.actorStates, this.maxIndex + (this.animB == 0 ? -2 : 0), -1);
               if (this.itemFlags[i] != -1) {
                  this.midlet.onStateChanged(5);
                  int freeIndex = this.findLastIndex(this.cellBuffer, 20, -1);
                  if (freeIndex != -1) {
                     this.actorStates[this.itemFlags[i]] = -2;
                     this.cellBuffer[freeIndex] = 1;
                     this.counters[freeIndex] = 2;
                     this.frames[freeIndex] = 0;
                     this.itemCols[freeIndex] = this.itemCols[i];
                     this.itemRows[freeIndex] = this.itemRows[i];
                  }
               }
            } else if (this.counters[i] == 0) {
               this.counters[i] = this.scaleByLevel(this.frames[i]);
               byte slot = this.itemFlags[i];
               if (slot != -1) {
                  this.cellX[slot] = this.targetCellX[slot] = this.itemCols[i];
                  this.cellY[slot] = this.targetCellY[slot] = this.itemRows[i];
                  this.actorOffsetY[slot] = 0;
                  this.actorOffsetX[slot] = 0;
                  this.moveDir[slot] = 1;
                  this.moveStep[slot] = 0;
                  this.subX[slot] = 256;
                  this.subY[slot] = 0;
                  this.animFrameF[slot] = 0;
                  this.actorCooldown[slot] = 0;
                  this.actorDelayB[slot] = 0;
                  this.actorTicks[slot] = 0;
                  this.actorCounts[slot] = 0;
                  this.actorDelayA[slot] = 0;
                  // nextInt() % 2 is -1, 0 or 1, so comparing with 0 still splits even values from
                  // odd ones.
                  this.actorStates[slot] = this.random.nextInt() % 2 == 0 ? (byte) 2 : (byte) 3;
                  this.actorHitTimers[slot] = 0;
                  this.actorPhase[slot] = 1;
                  this.actorBehavior[slot] = 2;
                  this.actorTimer[slot] = 10;
                  this.actorMode[slot] = 1;
                  this.flags[slot] = 0;
                  this.actorAnimFrames[slot] = 1;
                  this.rangeArr[slot] = 2;
                  if (main.savedStage == 2) {
                     // Sets bits 1 and 3 on top of the zero assigned above.
                     this.flags[slot] |= 0xa;
                  }
               }
            }
         } else if (this.cellBuffer[i] == 100) {
            --this.counters[i];
            if (this.counters[i] == 15) {
               this.itemFlags[i] = (byte)this.findLastIndex(this.actorStates, this.maxIndex + (this.animB == 0 ? -2 : 0), -1);
               if (this.itemFlags[i] != -1) {
                  this.midlet.onStateChanged(5);
                  int freeIndex = this.findLastIndex(this.cellBuffer, 20, -1);
                  if (freeIndex != -1) {
                     this.actorStates[this.itemFlags[i]] = -2;
                     this.cellBuffer[freeIndex] = 1;
                     this.counters[freeIndex] = 2;
                     this.frames[freeIndex] = 0;
                     this.itemCols[freeIndex] = this.itemCols[i];
                     this.itemRows[freeIndex] = this.itemRows[i];
                  }
               }
            } else if (this.counters[i] == 0) {
               this.counters[i] = this.scaleByLevel(this.frames[i]);
               byte slot = this.itemFlags[i];
               if (slot != -1) {
                  this.cellX[slot] = this.targetCellX[slot] = this.itemCols[i];
                  this.cellY[slot] = this.targetCellY[slot] = this.itemRows[i];
                  this.actorOffsetY[slot] = 0;
                  this.actorOffsetX[slot] = 0;
                  this.moveDir[slot] = 1;
                  this.moveStep[slot] = 0;
                  this.subX[slot] = 256;
                  this.subY[slot] = 0;
                  this.animFrameF[slot] = 0;
                  this.actorCooldown[slot] = 0;
                  this.actorDelayB[slot] = 0;
                  this.actorTicks[slot] = 0;
                  this.actorCounts[slot] = 0;
                  this.actorDelayA[slot] = 0;
                  this.actorStates[slot] = 5;
                  this.actorHitTimers[slot] = 0;
                  this.actorPhase[slot] = 0;
                  this.actorBehavior[slot] = 1;
                  this.actorTimer[slot] = 10;
                  this.actorMode[slot] = 1;
                  this.flags[slot] = 0;
                  this.actorAnimFrames[slot] = 1;
               }
            }
         } else if (this.cellBuffer[i] == 102) {
            --this.counters[i];
            if (this.counters[i] == 15) {
               this.itemFlags[i] = (byte)this.findLastIndex(this.actorStates, this.maxIndex + (this.animB == 0 ? -2 : 0), -1);
               if (this.itemFlags[i] != -1) {
                  this.midlet.onStateChanged(5);
                  int freeIndex = this.findLastIndex(this.cellBuffer, 20, -1);
                  if (freeIndex != -1) {
                     this.actorStates[this.itemFlags[i]] = -2;
                     this.cellBuffer[freeIndex] = 1;
                     this.counters[freeIndex] = 2;
                     this.frames[freeIndex] = 0;
                     this.itemCols[freeIndex] = this.itemCols[i];
                     this.itemRows[freeIndex] = this.itemRows[i];
                  }
               }
            } else if (this.counters[i] == 0) {
               this.counters[i] = this.scaleByLevel(this.frames[i]);
               byte slot = this.itemFlags[i];
               if (slot != -1) {
                  this.cellX[slot] = this.targetCellX[slot] = this.itemCols[i];
                  this.cellY[slot] = this.targetCellY[slot] = this.itemRows[i];
                  this.actorOffsetY[slot] = 0;
                  this.actorOffsetX[slot] = 0;
                  this.moveDir[slot] = 1;
                  this.moveStep[slot] = 0;
                  this.subX[slot] = 256;
                  this.subY[slot] = 0;
                  this.animFrameF[slot] = 0;
                  this.actorCooldown[slot] = 0;
                  this.actorDelayB[slot] = 0;
                  this.actorTicks[slot] = 0;
                  this.actorCounts[slot] = 0;
                  this.actorDelayA[slot] = 0;
                  this.actorStates[slot] = 4;
                  this.actorHitTimers[slot] = 0;
                  this.actorPhase[slot] = 1;
                  this.actorBehavior[slot] = 0;
                  this.actorTimer[slot] = 10;
                  this.actorMode[slot] = 1;
                  this.flags[slot] = 0;
                  this.actorAnimFrames[slot] = 1;
               }
            }
         }
      }

   }

   private void allocArrays() {
      // Each array gets maxIndex + cellGap entries, which is 5 with the values here and covers
      // both the reserve slots and spawnSlot. This must run before updateUnits writes to them.
      this.dirs = new byte[this.maxIndex + this.cellGap];
      this.moveState = new byte[this.maxIndex + this.cellGap];
      this.actorPhase = new byte[this.maxIndex + this.cellGap];
      this.actorBehavior = new byte[this.maxIndex + this.cellGap];
      this.actorTimer = new int[this.maxIndex + this.cellGap];
      this.actorMode = new int[this.maxIndex + this.cellGap];
      this.flags = new int[this.maxIndex + this.cellGap];
      this.rangeArr = new byte[this.maxIndex + this.cellGap];
      this.hudOffsets = new byte[this.maxIndex + this.cellGap];
      this.colorTable = new int[this.maxIndex + this.cellGap][2];
      this.nextRowIdx = new byte[this.maxIndex + this.cellGap];
   }

   /**
    * Columns 0..8 and rows 0..10 match the map size, so anything outside counts as a wall.
    */
   private boolean isWalkable(int col, int row) {
      if (col >= 0 && col < 9 && row >= 0 && row < 11 && (this.levelLayout[col][row] >= 0 && this.levelLayout[col][row] <= 9 || this.levelLayout[col][row] == 87
            || this.levelLayout[col][row] == 88 || this.levelLayout[col][row] == 89 || this.levelLayout[col][row] == 93 || this.levelLayout[col][row] == 94
            || this.levelLayout[col][row] >= 95 && this.levelLayout[col][row] <= 98 || this.levelLayout[col][row] == 99 || this.levelLayout[col][row] == 107 || this.levelLayout[col][row] == 108
            || this.levelLayout[col][row] >= 125 && this.levelLayout[col][row] <= 126 || this.levelLayout[col][row] >= 76 && this.levelLayout[col][row] <= 79)) {
         return true;
      }
      return false;
   }

   /**
    * Tiles 40..45 and 47 count as hazards. Out-of-range cells never do.
    */
   private boolean isHazard(int col, int row) {
      if (col >= 0 && col < 9 && row >= 0 && row < 11) {
         return this.levelLayout[col][row] >= 40 && this.levelLayout[col][row] <= 45 || this.levelLayout[col][row] == 47;
      }
      return false;
   }

   private boolean isPassable(int col, int row) {
      // Accepts everything isWalkable does, plus 80..84, 90..92 and 100..103.
      if (col >= 0 && col < 9 && row >= 0 && row < 11 && (this.levelLayout[col][row] >= 0 && this.levelLayout[col][row] <= 9
            || this.levelLayout[col][row] >= 80 && this.levelLayout[col][row] <= 82 || this.levelLayout[col][row] == 83 || this.levelLayout[col][row] == 84 || this.levelLayout[col][row] == 87
            || this.levelLayout[col][row] == 88 || this.levelLayout[col][row] >= 89 && this.levelLayout[col][row] <= 94 || this.levelLayout[col][row] >= 95 && this.levelLayout[col][row] <= 98
            || this.levelLayout[col][row] == 99 || this.levelLayout[col][row] == 107 || this.levelLayout[col][row] == 108 || this.levelLayout[col][row] >= 125 && this.levelLayout[col][row] <= 126
            || this.levelLayout[col][row] >= 76 && this.levelLayout[col][row] <= 79 || this.levelLayout[col][row] >= 100 && this.levelLayout[col][row] <= 103)) {
         return true;
      }
      return false;
   }

   private void setFacing(byte actor, int direction) {
      this.moveState[actor] = (byte)direction;
   }

   /**
    * Direction codes are 1 up, 2 left, 5 right, 6 down. Up and left move the cell coordinate into
    * the target at once and start the offset 2 px short of a full tile. Right and down keep the
    * cell and start 2 px in. No bounds or tile check is done here. Other codes return without
    * recording a direction.
    */
   private void startMove(byte actor, int direction) {
      switch (direction) {
         case 1:
            this.targetCellY[actor] = (byte)(this.cellY[actor] - 1);
            // Shift binds looser than subtraction, so (18 - 2) << 8 = 4096, which is 16 px in 8.8
            // fixed point.
            this.subY[actor] = (short)(tileHeight - 2 << 8);
            this.cellY[actor]--;
            this.moveDir[actor] = 0;
            this.moveStep[actor] = 0;
            break;
         case 2:
            this.targetCellX[actor] = (byte)(this.cellX[actor] - 1);
            this.subX[actor] = (short)(tileWidth - 2 << 8);
            this.cellX[actor]--;
            this.moveDir[actor] = 3;
            this.moveStep[actor] = 0;
            break;
         case 5:
            this.targetCellX[actor] = (byte)(this.cellX[actor] + 1);
            this.subX[actor] = 512;
            this.moveDir[actor] = 2;
            this.moveStep[actor] = 0;
            break;
         case 6:
            this.targetCellY[actor] = (byte)(this.cellY[actor] + 1);
            this.subY[actor] = 512;
            this.moveDir[actor] = 1;
            this.moveStep[actor] = 0;
            break;
         default:
            return;
      }

      this.dirs[actor] = (byte)direction;
   }

   private boolean canStep(byte actor, int direction) {
      switch (direction) {
         case 1:
            return this.isWalkable(this.cellX[actor], this.cellY[actor] - 1);
         case 2:
            return this.isWalkable(this.cellX[actor] - 1, this.cellY[actor]);
         case 5:
            return this.isWalkable(this.cellX[actor] + 1, this.cellY[actor]);
         case 6:
            return this.isWalkable(this.cellX[actor], this.cellY[actor] + 1);
         default:
            return false;
      }
   }

   /**
    * Setting bit 0 of mask also lets a hazard tile count as reachable. Unknown directions give
    * false.
    */
   private boolean canMoveOrJump(byte actor, int direction, int mask) {
      boolean possible = false;
      if (direction == 2) {
         possible = this.isWalkable(this.cellX[actor] - 1, this.cellY[actor]);
         if (!possible && (mask & 1) > 0) {
            possible = this.isHazard(this.cellX[actor] - 1, this.cellY[actor]);
         }
      } else if (direction == 5) {
         possible = this.isWalkable(this.cellX[actor] + 1, this.cellY[actor]);
         if (!possible && (mask & 1) > 0) {
            possible = this.isHazard(this.cellX[actor] + 1, this.cellY[actor]);
         }
      } else if (direction == 1) {
         possible = this.isWalkable(this.cellX[actor], this.cellY[actor] - 1);
         if (!possible && (mask & 1) > 0) {
            possible = this.isHazard(this.cellX[actor], this.cellY[actor] - 1);
         }
      } else if (direction == 6) {
         possible = this.isWalkable(this.cellX[actor], this.cellY[actor] + 1);
         if (!possible && (mask & 1) > 0) {
            possible = this.isHazard(this.cellX[actor], this.cellY[actor] + 1);
         }
      }

      return possible;
   }

   /**
    * Counts the walkable neighbours, 0..4.
    */
   private int countOpenSides(byte actor) {
      int count = 0;
      if (this.canStep(actor, 1)) {
         ++count;
      }

      if (this.canStep(actor, 6)) {
         ++count;
      }

      if (this.canStep(actor, 2)) {
         ++count;
      }

      if (this.canStep(actor, 5)) {
         ++count;
      }

      return count;
   }

   /**
    * Counts the neighbours, 0..4, that canMoveOrJump accepts with this mask.
    */
   private int countBlockedSides(byte actor, int mask) {
      int count = 0;
      if (this.canMoveOrJump(actor, 1, mask)) {
         ++count;
      }

      if (this.canMoveOrJump(actor, 6, mask)) {
         ++count;
      }

      if (this.canMoveOrJump(actor, 2, mask)) {
         ++count;
      }

      if (this.canMoveOrJump(actor, 5, mask)) {
         ++count;
      }

      return count;
   }

   /**
    * Returns the single closed side of a three-way junction: 0 for down, 1 for up, 2 for left, 3
    * for right. Any other shape gives -1, including all four sides open.
    */
   private int classifyTurn(byte actor) {
      if (this.canStep(actor, 1) && this.canStep(actor, 2) && this.canStep(actor, 5) && !this.canStep(actor, 6)) {
         return 0;
      } else if (this.canStep(actor, 6) && this.canStep(actor, 2) && this.canStep(actor, 5) && !this.canStep(actor, 1)) {
         return 1;
      } else if (this.canStep(actor, 1) && this.canStep(actor, 6) && this.canStep(actor, 5) && !this.canStep(actor, 2)) {
         return 2;
      } else {
         return this.canStep(actor, 1) && this.canStep(actor, 6) && this.canStep(actor, 2) && !this.canStep(actor, 5) ? 3 : -1;
      }
   }

   /**
    * Only two sides are tested, so cells with three or four open sides also match. The first pair
    * in this order wins, so all four open gives 0.
    */
   private int classifyCorner(byte actor) {
      if (this.canStep(actor, 5) && this.canStep(actor, 6)) {
         return 0;
      } else if (this.canStep(actor, 2) && this.canStep(actor, 6)) {
         return 1;
      } else if (this.canStep(actor, 1) && this.canStep(actor, 5)) {
         return 2;
      } else {
         return this.canStep(actor, 1) && this.canStep(actor, 2) ? 3 : -1;
      }
   }
}
