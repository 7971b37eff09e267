import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

///   GameScreen
/// Game canvas: renders the board and the status bar.
public class GameScreen extends FullCanvas implements Runnable {
	static final byte gridRows = 9;
	static final byte COLS = 11;
	private Image backBuffer; 
	private boolean dirty;
	private byte bonusTimer;
	private int score2;
	private short score;
	private byte bonusCount;
	public int level;
	private short currentLevel = -1;
	private byte gameState;
	private byte menuCursor;
	static short initialOffset = -11;
	static short offsetY = 13;
	static byte tileHeight = 18;
	static byte[] baseHeights = {22, 18, 22, 16, 22, 22, 22, 22, 22, 22};
	static byte[] drawOffsetY = {-14, -8, -5, -2, -5, -14, -14, 0, -14, 0}; 
	private short flags2;
	private byte[] cellX;
	private byte[] cellY;
	private short[] actorXs;
	private short[] actorYs;
	private byte[] actorStates;
	private byte[] actorAlive;
	private byte[] moveDir;
	private byte[] actorCounts;
	private byte[][] frameCounts;
	private byte[][] frameDurations;
	private byte[] bombCols;
	private byte[] bombRows;
	private byte[] bombTimers;
	private byte[][] boardGrid;
	private byte collectCount = 0;
	private byte bombCount = 0;
	private boolean doubled = false;
	private byte[] bufferV;
	private main midlet;
	private boolean dirty2;
	final static byte[] bonusCounts = {3, 1, 3};
	
	/// Collects every pickup lying on the cell of the given actor
	private void processTriggers(int queryIdx) {
		// Scans all 16 pickup slots; a timer of -1 marks an empty slot, and any other value
		// selects the pickup kind. Every pickup on the actor's cell is collected in the same call.
		for (int i = 15; i >= 0; i--) {
			if (bombTimers[i] == -1) {
			} else if (cellX[queryIdx] != bombCols[i] || cellY[queryIdx] != bombRows[i]) {
			} else {
				// Kinds 0-2 add 20 points and count a bomb, kinds 3, 4, 7 and 9 add 50, and kind
				// 10 raises bonusCount. The other kinds each own one flags2 bit. They are only
				// removed while that bit is still clear, so a second copy stays on the board.
				switch (bombTimers[i]) {
					case 0:
					case 1:
					case 2:

						bombCount++;
						dirty2 = true;
						score += 20;
						midlet.onStateChanged(4);
						bombTimers[i] = -1;
						clearMark(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						// Setting the timer to 127 starts the transfer in updateState; each later
						// pickup restarts it.
						bonusTimer = 127;
						break;
					case 3:
					case 4:
					case 7:
					case 9:
						bonusTimer = 127;
						collectCount++;
						score += 50;
						midlet.onStateChanged(4);
				    bombTimers[i] = -1;
						clearMark(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						break;

					case 5:
						dirty2 = true;
						if ((flags2 & 2) == 0) {
							flags2 |= 2;
							midlet.onStateChanged(4);
							bombTimers[i] = -1;
							clearMark(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						}

						break;
					case 6:
						dirty2 = true;
						if ((128 & flags2) == 0) {
							flags2 |= 128;
							midlet.onStateChanged(4);
							bombTimers[i] = -1;
							clearMark(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						}

						break;
					case 8:
						dirty2 = true;
						if ((1 & flags2) == 0) {

							flags2 |= 1;
							midlet.onStateChanged(4);

							bombTimers[i] = -1;
							clearMark(currentLevel, cellX[queryIdx], cellY[queryIdx]);	
						}

						break;
					case 10:
						bonusTimer = 127;
						bonusCount++;

						midlet.onStateChanged(4);

						bombTimers[i] = -1;
						clearMark(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						break;
					case 11:
						dirty2 = true;
						if ((4 & flags2) == 0) {
							flags2 |= 4;
							midlet.onStateChanged(4);

							bombTimers[i] = -1;
							clearMark(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						}

						break;
					case 12:
						dirty2 = true;
						if ((8 & flags2) == 0) {
							flags2 |= 8;
							midlet.onStateChanged(4);

							bombTimers[i] = -1;
							clearMark(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						}

						break;
					case 13:
						dirty2 = true;
						if ((16 & flags2) == 0) {
							flags2 |= 16;
							midlet.onStateChanged(4);

							bombTimers[i] = -1;
							clearMark(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						}
						break;
					case 14:
						dirty2 = true;
						if ((32 & flags2) == 0) {
							flags2 |= 32;
							midlet.onStateChanged(4);

							bombTimers[i] = -1;
							clearMark(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						}
						break;
					case 15:
						dirty2 = true;
						if ((64 & flags2) == 0) {
							flags2 |= 64;
							midlet.onStateChanged(4);

							bombTimers[i] = -1;
							clearMark(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						}

						break;
					case 16:
						dirty2 = true;
						if ((256 & flags2) == 0) {

							flags2 |= 256;
							midlet.onStateChanged(4);
							bombTimers[i] = -1;
							clearMark(currentLevel, cellX[queryIdx], cellY[queryIdx]);	
						}

						break;
					default:
				}
				
			}
		}
	}   //end of processTriggers
	
	/// Moves pending bonus points into the score while the bonus timer runs
	private void updateState() {
		// A negative bonusTimer means no transfer is running.
		if (bonusTimer < 0) {
			if (midlet.savedLevel == 1) {
				dirty = true;
			}
	  } else {
			dirty2 = true;
			dirty = true;
			// Each tick moves 10 points from score into score2; for example, a pending 50 drains
			// in 5 ticks.
			if (score > 0) {
				if (score > 0) {

					if (score >= 10) {

						score = (short) (score - 10);
					}
					score2 += 10;
					

					// score2 is capped at 999999, and any remaining pending score is dropped.
					if (score2 >= 999999) {
						score2 = 999999;
						score = 0;
					}
				}
	    } else {

				// Set to 0 so the decrement below leaves -1, which ends the transfer.
				bonusTimer = 0;
	    }
			
			// Starting from 127, a transfer lasts at most 128 ticks after the last pickup.
			bonusTimer--;
			
  	}
	}  //end of updateState
	
	
	private void drawLevelBadge(Graphics renderer) {
		renderer.setClip(0, 0, getWidth(), getHeight());
		renderer.setColor(0);
		// Covers only the right 5/16 of the status bar; for example, on a 176-pixel-wide screen it
		// runs from x 121 and is 55 pixels wide.
		renderer.fillRect(getWidth()*11/16, 0, getWidth()*5/16, offsetY);
		renderer.setColor(0x00ffffff);
		renderer.setFont(Font.getFont(0, 1, 8));
		renderer.drawString(midlet.timeFormat.formatTime(level), getWidth()-4, 1, Graphics.RIGHT | Graphics.TOP);
		
	}

	/// Renders the status bar with the collected item icons, and dims the board when gameState is 1 or 2
	private void drawHud(Graphics g) {
		// Icons start 10 px left of the centre; for example, on a 176-pixel-wide screen that is x
		// 78.
		int i = (getWidth() >> 1) - 10;
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), offsetY);
		
		g.setColor(0x00ffffff);
		g.setFont(Font.getFont(0, 1, 8));

		if (midlet.savedLevel == 0 || midlet.savedLevel == 2) {
			 g.drawString("x " + (doubled ? "D" : String.valueOf(bonusCount)), 
			 getWidth()-4, 1, Graphics.RIGHT | Graphics.TOP);
		
			g.drawString("Score " + String.valueOf(score2), 4, 1, Graphics.TOP | Graphics.LEFT);

			g.setClip(142, 2, 10, 10);
			g.drawImage(backBuffer, 142, 2, Graphics.TOP | Graphics.LEFT);
			
		} else {
		
			g.drawString(midlet.timeFormat.formatTime(level), getWidth()-4, 1, Graphics.RIGHT | Graphics.TOP);
			g.drawString("Score " + String.valueOf(score2), 4, 1, Graphics.TOP | Graphics.LEFT);
		}
		// one icon per set flag, taken from a vertical strip of 10x10 icons
		if ((flags2 & 2) > 0) {
			g.setClip(i, 2, 10, 10);
			// Icon n occupies strip rows 10n to 10n+9, so it is drawn at y = 2 - 10n; for example,
			// -78 shows icon 8.
			g.drawImage(backBuffer, i, -8, Graphics.TOP | Graphics.LEFT);
			i = (i += 10);
		}
		if ((flags2 & 128) > 0) {
			g.setClip(i, 2, 10, 10);
			g.drawImage(backBuffer, i, -18, Graphics.TOP | Graphics.LEFT);
			i = (i += 10);
		}
		if ((flags2 & 64) > 0) {
			g.setClip(i, 2, 10, 10);
			g.drawImage(backBuffer, i, -78, Graphics.TOP | Graphics.LEFT);
			i = (i += 11);
		}
		if ((flags2 & 256) > 0) {
			g.setClip(i, 2, 10, 10);
			g.drawImage(backBuffer, i, -88, Graphics.TOP | Graphics.LEFT);
			i = (i += 10);
		}
		if ((flags2 & 1) > 0) {
			g.setClip(i, 2, 10, 10);
			g.drawImage(backBuffer, i, -28, Graphics.TOP | Graphics.LEFT);
			i = (i += 10);
		}
		if ((flags2 & 4) > 0) {
			g.setClip(i, 2, 10, 10);
			g.drawImage(backBuffer, i, -38, Graphics.TOP | Graphics.LEFT);
			i = (i += 10);
		}
		if ((flags2 & 8) > 0) {
			g.setClip(i, 2, 10, 10);
			g.drawImage(backBuffer, i, -48, Graphics.TOP | Graphics.LEFT);
			i = (i += 10);
		}
		if ((flags2 & 16) > 0) {
			g.setClip(i, 2, 10, 10);
			g.drawImage(backBuffer, i, -58, Graphics.TOP | Graphics.LEFT);
			i = (i += 10);
		}
		if ((flags2 & 32) > 0) {
			g.setClip(i, 2, 10, 10);
			g.drawImage(backBuffer, i, -68, Graphics.TOP | Graphics.LEFT);
			i = (i += 10);
		}
		
		
		// The overlay is drawn last, so it darkens both the board and the status bar.
		if (gameState == 2 || gameState == 1) {
			drawBoard(g);
			int row, col;
			for (row = 0; row < gridRows; row++)
				for (col = 0; col < COLS; col++)
					boardGrid[row][col] = 0;
			drawTiles(g);
			drawIdle(g);
			g.setClip(0, 0, getWidth(), getHeight());
			// The colour is ARGB; alpha 0x7a gives roughly 48% black.
			DirectUtils.getDirectGraphics(g).fillPolygon (new int[]{0, getWidth(), getWidth(), 0}, 0,
					new int[]{0, 0, getHeight(), getHeight()}, 
					0, 4, 0x7a000000);
		}
		
	} //end of drawHud

  /// Fills the canvas with black color
	private void clearScreen(Graphics g) {
		g.setColor(0, 0, 0);
		g.setClip(0, 0, getWidth(), getHeight());
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	/// Advances the animation frame of the given actor
	private void advanceAnimation(int pentaidx) {
		// State 2 means the animation has finished, and the actor stays on its last frame.
		if (actorAlive[pentaidx] == 2)
			return;
		else if ((actorAlive[pentaidx] & 64) > 0) {
			// Bit 64 holds the actor until actorCounts counts down to 0, and then animation
			// resumes.
			if (--actorCounts[pentaidx] == 0)
				actorAlive[pentaidx] &= ~64;
		} else {
			// actorYs counts ticks within a frame, and actorXs is the frame index. A frame lasts
			// duration+1 ticks; for example, a duration of 3 gives 4 ticks.
			++actorYs[pentaidx];
			if (actorYs[pentaidx] > frameDurations[actorStates[pentaidx]][moveDir[pentaidx]]) {
				actorYs[pentaidx] = 0;
				++actorXs[pentaidx];
				if (actorXs[pentaidx] >= frameCounts[actorStates[pentaidx]][moveDir[pentaidx]]) {
					// State 0 loops back to frame 0. Any other state stops on the last frame and
					// becomes 2.
					if (actorAlive[pentaidx] == 0)
						actorXs[pentaidx] = 0;
					else {
						--actorXs[pentaidx];
						actorAlive[pentaidx] = 2;
					}
				}

				dirty = true;
			}
		}
	
	}

	private void setSelectionColor(Graphics g, int i) {
		// The item under the cursor is drawn red, and the others yellow.
		if (menuCursor == i)
			g.setColor(0xFF1111);
		else
			g.setColor(0xFFFF11);
	}
	
}
