/*
 * Runs the game's front-end menus on a full-screen canvas: intro pages, title menu, options, save
 * slots, level and trial lists, and yes/no clear screens. One byte, type, selects the active
 * screen. keyPressed normalises the fire key, keyPress hands the key to that screen's handler, and
 * draw hands painting to that screen's painter. openScreen switches screens by resetting offset,
 * the cursor position and the background, and by loading any stored data the screen shows. A
 * callSerially loop started from showNotify ticks about every 33 ms and repaints when bit 1 of
 * dirty is set, while the tiled background built once into backBuffer is copied by painters and
 * used by redrawBG to erase the old cursor.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the same object serves both as the thread started in showNotify and as
 * the step re-queued with callSerially in run.
 */
public class MenuCanvas extends FullCanvas implements Runnable
{
    static final String IMG_INTRO_1_PATH = "/intro_publisher.png";
    static final String IMG_INTRO_2_PATH = "/intro_handheld.png";
    static final String[] MONSTER_IMG_FILENAMES = {
        "/sprite_tiny_spiders.png", "/sprite_tiny_snakes.png", "/sprite_wizard_animations.png", "/sprite_dementor_animations.png", "/sprite_bat.png"
    };
    static final byte[] MONSTER_FRAME_START = {
        0, 0, 0, 0, 0
    };
    static final byte[] MONSTER_FRAME_COUNT = {
        6, 2, 6, 3, 2
    };

    /**
     * Ticks between steps of the cursor animation; with blinkpos cycling through 3 frames, a full
     * cycle takes 12 ticks.
     */
    private static final int BLINKER_CYCLE_COUNT = 4;

    /**
     * Used only to queue run again through callSerially.
     */
    private Display display;
    private main game;
    // bit 1: repaint, bit 2: redraw background, bit 4: cursor moved
    public byte dirty;
    /**
     * Non-null while the canvas is shown; run stops rescheduling itself once hideNotify clears it.
     */
    private Thread thread = null;
    /**
     * Current screen id; keyPress, draw, tick and openScreen all switch on it, and it also indexes
     * cursorHomeX and cursorHomeY.
     */
    private byte type;
    /**
     * Ticks left on the current intro page; tickIntro counts it down from 60.
     */
    private int introTimer;
    /**
     * Time of the last tick in milliseconds, used by run to space ticks more than 33 ms apart.
     */
    private long time;
    /**
     * Intro images, loaded by drawIntro just before drawing and released right after.
     */
    private Image[] titles = new Image[3];
    /**
     * Vertical strip of 9 equal frames; drawCursor shows frames 3 to 5.
     */
    private Image cursorImg;
    public Image backBuffer;
    /**
     * Selected row on list screens, current page on the credits and help screens, and the shown
     * control scheme on the controls screens.
     */
    private byte offset = 0;
    private byte level = 0;
    /**
     * Save slot picked on the clear-saves screen, waiting for Yes or No on screen 20; -1 after a
     * deletion.
     */
    private byte savedOffset = 0;
    private int statusCode;
    /**
     * While positive, keyPress ignores every key; tick counts it down by one per tick.
     */
    private byte inputCooldown = 0;
    /**
     * drawX and drawY are where the cursor is painted now, cursorX and cursorY the home position
     * that row offsets are added to, and lastX and lastY the rectangle redrawBG must erase.
     */
    private int drawX;
    private int drawY;
    private int cursorX;
    private int cursorY;
    private int lastX;
    private int lastY;
    /**
     * Indexed by screen type; a zero pair belongs to a screen that draws no cursor, such as the
     * intro, high scores, credits, help or controls.
     */
    private int[] cursorHomeX = {
        0, 15, 15, 0, 0, 11, 0, 15, 0, 11, 
        11, 11, 11, 11, 0, 11, 11, 11, 11, 11, 
        11, 11
    };
    private int[] cursorHomeY = {
        0, 48, 48, 0, 0, 48, 0, 46, 0, 48, 
        48, 48, 48, 48, 0, 48, 48, 48, 48, 48, 
        48, 48
    };
    /**
     * Page of the level list: 0 shows levels 1 to 6 plus a Next Page row, 1 shows levels 7 to 10.
     */
    private int page = 0;
    /**
     * Ticks left before blinkpos advances.
     */
    private byte blinker;
    /**
     * Cursor animation step, 0 to 2; drawCursor adds 3 to it to pick the frame.
     */
    private byte blinkpos;
    /**
     * Per save slot, three slots: 0 empty, 1 arcade, 2 trials, 3 tutorial, as drawSlot reads them;
     * loadSlots fills this and the four arrays below together.
     */
    public byte[] exists = new byte[3];
    public byte[] levels = new byte[3];
    public byte[] difficulties = new byte[3];
    public byte[] trials = new byte[3];
    /**
     * Play time of each slot in milliseconds, shown as hours and minutes by formatClock.
     */
    public int[] times = new int[3];
    /**
     * Top five scores, filled by loadHighScores when screen 3 opens.
     */
    private int[] scores = new int[5];
    /**
     * Best time per trial in milliseconds; -1 means none recorded and is shown as dashes by
     * redrawTrials.
     */
    private int[] trialTimes = new int[7];
    private int unlockMask = 0;
    /**
     * Intro image that drawIntro shows: 0 the first, 1 the second; tickIntro advances it.
     */
    private byte introPage = 0;
    static short TILE_OFFSET_X = -11;
    static short TILE_OFFSET_Y = 0;
    static byte TILE_WIDTH = 22;
    static byte TILE_HEIGHT = 18;

    // tile indices of the menu backgrounds, indexed [map][column][row]
    private byte[][][] backgroundMaps = {
	    {
	        {
	            15, 13, 2, 10, 62, 63, 15, 15, 62, 63, 
	            10, 22
	        }, {
	            14, 1, 64, 65, 0, 2, 0, 0, 2, 0, 
	            2, 22
	        }, {
	            16, 1, 23, 82, 81, 81, 81, 81, 81, 81, 
	            2, 22
	        }, {
	            11, 64, 65, 80, 81, 81, 81, 81, 81, 81, 
	            2, 22
	        }, {
	            16, 1, 23, 82, 81, 81, 81, 81, 81, 81, 
	            0, 107
	        }, {
	            12, 64, 65, 80, 81, 81, 81, 81, 81, 81, 
	            2, 22
	        }, {
	            16, 1, 23, 82, 81, 81, 81, 81, 81, 81, 
	            2, 22
	        }, {
	            14, 1, 3, 9, 0, 2, 1, 0, 0, 0, 
	            2, 22
	        }, {
	            10, 11, 2, 10, 62, 63, 10, 10, 62, 63, 
	            15, 22
			}
	    }, {
	        {
	            15, 15, 15, 10, 10, 10, 22, 2, 15, 15, 
	            10, 15
	        }, {
	            23, 1, 0, 0, 0, 0, 23, 1, 10, 15, 
	            23, 82
	        }, {
	            23, 0, 1, 0, 0, 0, 0, 0, 2, 1, 
	            0, 1
	        }, {
	            23, 0, 1, 0, 1, 1, 0, 0, 2, 0, 
	            2, 1
	        }, {
	            22, 81, 81, 81, 81, 81, 81, 81, 81, 81, 
	            81, 81
	        }, {
	            23, 82, 81, 81, 81, 81, 81, 81, 81, 81, 
	            81, 81
	        }, {
	            22, 81, 81, 81, 81, 81, 81, 81, 81, 81, 
	            81, 81
	        }, {
	            23, 82, 23, 1, 2, 64, 65, 23, 82, 0, 
	            0, 80
	        }, {
	            10, 10, 15, 15, 10, 10, 15, 10, 15, 22, 
	            0, 15
			}
	    }, {
	        {
	            15, 15, 22, 0, 0, 0, 0, 0, 0, 0, 
	            0, 0
	        }, {
	            22, 81, 81, 0, 0, 80, 81, 81, 0, 0, 
	            0, 80
	        }, {
	            23, 82, 81, 0, 0, 80, 81, 81, 0, 0, 
	            0, 80
	        }, {
	            22, 81, 81, 81, 81, 81, 81, 81, 81, 81, 
	            81, 81
	        }, {
	            23, 82, 81, 81, 81, 81, 81, 81, 81, 81, 
	            81, 81
	        }, {
	            22, 81, 81, 81, 81, 81, 81, 81, 81, 81, 
	            81, 81
	        }, {
	            23, 82, 81, 81, 81, 81, 81, 81, 81, 81, 
	            81, 81
	        }, {
	            15, 23, 82, 81, 81, 81, 81, 81, 0, 23, 
	            82, 81
	        }, {
	            10, 10, 22, 0, 0, 0, 0, 0, 0, 0, 
	            0, 0
			}
	    }, {
	        {
	            15, 15, 22, 0, 0, 0, 0, 2, 15, 15, 
	            22, 0
	        }, {
	            15, 23, 82, 81, 81, 81, 81, 81, 81, 81, 
	            81, 81
	        }, {
	            23, 82, 81, 81, 81, 81, 81, 81, 81, 81, 
	            81, 81
	        }, {
	            22, 81, 81, 81, 81, 81, 81, 81, 81, 81, 
	            81, 81
	        }, {
	            23, 82, 81, 81, 81, 81, 81, 81, 81, 81, 
	            81, 81
	        }, {
	            22, 81, 81, 81, 81, 81, 81, 81, 81, 81, 
	            81, 81
	        }, {
	            23, 82, 81, 81, 81, 81, 81, 81, 81, 81, 
	            81, 81
	        }, {
	            15, 23, 82, 81, 81, 81, 81, 81, 81, 81, 
	            81, 81
	        }, {
	            10, 10, 22, 0, 0, 0, 0, 2, 15, 15, 
	            22, 0
			}
	    }
	};
	
	/**
	 * backBuffer is a screen-sized off-screen image that holds the menu background. dirty 3 requests a
	 * first paint with a rebuilt background.
	 */
	public MenuCanvas(main game)
    {   
		this.game = game;
        display = Display.getDisplay(game);
        // Seeds the tick clock so the first tick comes one period after construction.
        time = System.currentTimeMillis();
        dirty = 3;
        // Starting at the full count means the first cursor step comes after BLINKER_CYCLE_COUNT
        // ticks.
        blinker = (byte)BLINKER_CYCLE_COUNT;
        blinkpos = (byte)0;
        try
        {
            titles[0] = null;
            titles[1] = null;
            titles[2] = null;
            backBuffer = ResourceUtil.createImage(getWidth(), getHeight());
            cursorImg = ResourceUtil.loadImage("/sprite_harry_animations.png");
        }
        catch (IOException e) { }
	}
	
	/**
	 * Sets up an intro screen. The firstPage argument picks which intro image shows first.
	 */
	public void startMenu(byte firstPage)
    {
        dirty = 3;
        // Screen 0 is the intro; tickIntro and any key move on from it to the title menu.
        this.type = 0;
        introTimer = 60;
        introPage = firstPage;
        statusCode = game.getStatusCode(0);
        dirty = 3;
        blinker = (byte)(BLINKER_CYCLE_COUNT);
        blinkpos = (byte)0;
    }
	
	/**
	 * The title menu state is set up here and then again by openScreen(1).
	 */
	public void showTitle()
    {
        dirty = 3;
        type = 1;
        introTimer = 60;
        introPage = 0;
        offset = 0;
        statusCode = game.getStatusCode(0);
        openScreen((byte)1);
    }
	
	/**
	 * Switches to the given screen: picks the starting row, rebuilds backBuffer, loads the data
	 * the screen shows and places the cursor at the screen's home position, setting dirty 3 so the
	 * next paint redraws everything.
	 */
	private void openScreen(byte type)
    {
        dirty = 3;
        this.type = type;
        // The yes/no screens 10, 15, 16 and 20 and the difficulty screen 12 start on row 1, which
        // is No or Normal; the controls screens 8 and 14 start on the current scheme; every other
        // screen starts on row 0.
        if(!(type == 12 || type == 15 || type == 10 || type == 15 || type == 16 || type == 20))
        {
            if(type == 14 || type == 8)
            {
                offset = game.controlScheme;
            } else
            {
                offset = 0;
            }
        } else
        {
			offset = 1;
        }
        // The level list always reopens on its first page.
        page = 0;
		
		// The help screen's first page uses background map 1; every other screen opens with map 0.
		if(type == 6) 
		{
			redrawMap((byte)1,(byte)0);		
		}
		else redrawMap((byte)0,(byte)0);
		
        // Only these screens read stored data, and they read it on each opening, so they show
        // fresh values after a clear or a save.
        if(type == 5 || type == 9)
        {
            loadSlots();
        } else
        if(type == 3)
        {
            loadHighScores();
        } else
        if(type == 13)
        {
            loadTrialTimes();
        } else
        if(type == 7)
        {
            loadUnlocks();
        }
        
        // cursorHomeX and cursorHomeY hold the cursor home position for each screen type and have 22 entries.
        // openScreen must therefore only get types below 22. Setting drawX, cursorX and lastX
        // together means the first redrawBG on the new screen erases nothing stale.
        drawX = cursorX = lastX = cursorHomeX[type];
        drawY = cursorY = lastY = cursorHomeY[type];
        // Screens that start on row 1 draw the cursor one 16-pixel row lower, e.g. 48 + 1 * 16 =
        // 64 on the difficulty screen, while cursorY keeps the home row that later moves add
        // offsets to.
        if(type == 12 || type == 15 || type == 10 || type == 15 || type == 16 || type == 20)
        {
            drawY = cursorHomeY[type] + offset * 16;
        }
    }
	
	/**
	 * Records the drawn position in lastX and lastY before moving, so the next redrawBG erases the
	 * cursor where it was; bit 4 of dirty requests that erase.
	 */
	private void moveCursor(int x, int y)
    {
        lastX = drawX;
        lastY = drawY;
        drawX = x;
        drawY = y;
        dirty = (byte)(dirty | 4);
    }

	/**
	 * Rebuilds the off-screen background image backBuffer. The map must be 0 to 3, the number of maps in
	 * backgroundMaps.
	 */
	private void redrawMap(byte map, byte chapter)
    {
        drawMap(backBuffer.getGraphics(), map, chapter);
    }

	/**
	 * Erases the old cursor by copying only its rectangle back from backBuffer, then marks the
	 * current position as the one to erase next time. draw calls it before the screen's text and
	 * drawCursor so both end up on top of the restored background.
	 */
	private void redrawBG(Graphics g)
    {
        if((dirty & 4) > 0)
        {
            dirty = (byte)(dirty & -5);
            // The clip uses the whole strip height, not one frame, so the background below the
            // cursor is restored as well.
            g.setClip(lastX, lastY, cursorImg.getWidth(), cursorImg.getHeight());
            g.drawImage(backBuffer, 0, 0, 0);
            lastX = drawX;
            lastY = drawY;
        }
    }

    /**
     * Routes a key to the handler of the current screen; types with no case here ignore it.
     */
    protected void keyPress(int keyCode)
    {
        if(inputCooldown > 0)
        {
            return;
        }
        switch(type)
        {
        case 0:
            // Any key on an intro screen sets introTimer to 1, so the next tick ends that screen early.
            introTimer = 1;
            dirty = (byte)(dirty | 1);
            break;

        case 1:
            titleKeys(keyCode);
            break;

        case 2:
            menuKeys(keyCode);
            break;

        case 3:
            highScoreKey(keyCode);
            break;

        case 4:
            creditKey(keyCode);
            break;

        case 5:
            loadKeys(keyCode);
            break;

        case 6:
            helpKey(keyCode);
            break;

        case 7:
            levelKey(keyCode);
            break;

        case 8:
        case 14:
            configKey(keyCode);
            break;

        case 9:
            clearSaveKey(keyCode);
            break;

        case 10:
            clearScoreKey(keyCode);
            break;

        case 11:
            modeKey(keyCode);
            break;

        case 12:
            difficultyKey(keyCode);
            break;

        case 13:
            trialKey(keyCode);
            break;

        case 15:
            clearTimesKey(keyCode);
            break;

        case 16:
            clearLevelKey(keyCode);
            break;

        case 19:
            clearMenuKeys(keyCode);
            break;

        case 20:
            confirmKey(keyCode);
            break;

        case 21:
            aboutKey(keyCode);
            break;

        case 22:
            debugKey(keyCode);
            break;

        default:
            break;
        }
    }

    /**
     * Main menu rows: 0 New Game, 1 Load Game, 2 Help, 3 Options, 4 Exit. Up from row 0 wraps to 4
     * and down from 4 wraps to 0, e.g. stepUpOr(4, 4, 0) gives 0.
     */
    private void titleKeys(int keyCode)
    {
        if(keyCode == -1)
        {
            offset = stepDownOr(offset, (byte)0, (byte)4);
            // Rows are 16 pixels apart from the home y of 48, so row 2 puts the cursor at 48 + 32
            // = 80.
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 3);
        } else
        if(keyCode == -2)
        {
            offset = stepUpOr(offset, (byte)4, (byte)0);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 3);
        } else
        if(keyCode == 53 || keyCode == -5 || keyCode == -6)
        {
            if(offset == 0) 
            {
				// With no scheme chosen yet, New Game first sets scheme 0 and shows controls
				// screen 14; the assignment must come first because openScreen(14) copies
				// controlScheme into offset.
				if (game.controlScheme == -1)
				{
					game.controlScheme = 0;
					openScreen((byte) 14);
				}
				else { page = 0; openScreen((byte) 11); }
            } else if(offset == 1)
            {
                openScreen((byte) 5);
            } else
            if(offset == 2)
            {
                openScreen((byte) 6);
            } else
            if(offset == 3)
            {
                openScreen((byte) 2);
            } else
            if(offset == 4)
            {
                // Exit ends the MIDlet.
                game.notifyDestroyed();
            }
        }
    }

    /**
     * Moves between the three save slots 40 pixels apart, skipping empty ones, and loads the
     * chosen slot. Example with exists {1, 0, 0} and offset 0: down reaches empty slot 1, recurses
     * down to empty slot 2, which recurses up to 1 and then to 0, so the cursor stays on the only
     * saved game.
     */
    private void loadKeys(int key)
    {
        if(key == -1)
        {
            // Moving up stops at slot 0 even when it is empty.
            if(offset > 0)
            {
                offset = (byte)(offset - 1);
                moveCursor(cursorX, cursorY + offset * 40);
                dirty = (byte)(dirty | 1);
                dirty = (byte)(dirty | 2);
                if(exists[offset] == 0)
                {
                    loadKeys(-1);
                }
            }
        } else
        if(key == -2)
        {
            if(offset < 2)
            {
                offset = (byte)(offset + 1);
                moveCursor(cursorX, cursorY + offset * 40);
                dirty = (byte)(dirty | 1);
                dirty = (byte)(dirty | 2);
                if(exists[offset] == 0)
                {
                    if(offset == 2)
                    {
                        loadKeys(-1);
                    } else
                    {
                        loadKeys(-2);
                    }
                }
            }
        } else
        if(key != 53 && key != -5 && key != -6)
        {
            // The Back soft key -7 returns to the title menu; any other key does nothing here.
            if(key == -7)
            {
                openScreen((byte)1);
            }
        } else
        {
            byte slot = offset;
            // An empty slot cannot be loaded, so select does nothing on it.
            if(exists[slot] == 0)
            {
                return;
            }
            offset = 0;
            game.showSavedGame(slot);
        }
    }

    /**
     * Clear Options rows: 0 levels (screen 16), 1 times (15), 2 scores (10), 3 saves (9). The list
     * wraps at both ends and Back returns to Game Options.
     */
    private void clearMenuKeys(int key)
    {
        if(key == -7)
        {
            openScreen((byte)2);
        } else
        if(key == -1)
        {
            offset = stepDownOr(offset, (byte)0, (byte)3);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 3);
        } else
        if(key == -2)
        {
            offset = stepUpOr(offset, (byte)3, (byte)0);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 3);
        } else
        if(key == 53 || key == -5 || key == -6)
        {
            if(offset == 0)
            {
                openScreen((byte)16);
            } else
            if(offset == 1)
            {
                openScreen((byte)15);
            } else
            if(offset == 2)
            {
                openScreen((byte)10);
            } else
            if(offset == 3)
            {
                openScreen((byte)9);
            }
        }
    }

    /**
     * Game Options rows 0 to 5: sound toggle, controls, high scores, clear options, credits,
     * about. Leaving with Back stores the sound flag and control scheme through saveSettings,
     * which is where a scheme picked on screen 8 gets saved.
     */
    private void menuKeys(int keyCode)
    {
        if(keyCode == -7)
        {
            openScreen((byte)1);
            game.saveSettings((byte)(game.musicEnabled ? 1 : 0), game.controlScheme);
        } else
        if(keyCode == -1)
        {
            offset = stepDownOr(offset, (byte)0, (byte)5);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 3);
        } else
        if(keyCode == -2)
        {
            offset = stepUpOr(offset, (byte)5, (byte)0);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 3);
        } else
        if(keyCode == 53 || keyCode == -5 || keyCode == -6)
        {
            if(offset == 0)
            {
                if(game.musicEnabled)
                {
                    game.musicEnabled = false;
                    game.releaseMedia();
                } else
                {
                    game.musicEnabled = true;
                    game.onSoundChanged(0);
                    game.onFocusChange(true, -1);
                }
                // Bits 1 and 2 repaint the screen so the row text switches between On and Off.
                dirty = (byte)(dirty | 3);
            } else
            if(offset == 1)
            {
				// A control scheme of -1 means none has been chosen yet. The default is taken from
				// the microedition.platform property: one platform name gives 0, another gives 1,
				// and any other value, including a missing one, gives 2. openScreen(8) then opens
				// the controls screen on that scheme.
				if (game.controlScheme == -1)
				{
					// pick default controls from the handset model
					String platform = System.getProperty("microedition.platform");
				    // A missing property becomes an empty string so equals can be called on it.
				    if (platform == null) platform = "";
					if (platform.equals("Nokia3650"))
					{ game.controlScheme = 0; }
					else
					{
						platform = System.getProperty("microedition.platform");
					    if (platform == null) platform = "";
						if (platform.equals("NokiaN-Gage"))
						{ game.controlScheme = 1; }
						else { game.controlScheme = 2; }
					}
				}
                openScreen((byte) 8);
            } else
            if(offset == 2)
            {
                openScreen((byte) 3);
            } else
            if(offset == 3)
            {
                openScreen((byte) 19);
            } else
            if(offset == 4)
            {
                openScreen((byte) 4);
            } else
            if(offset == 5)
            {
                openScreen((byte) 21);
            }
        }
    }

    private void aboutKey(int key)
    {
        if(key == -7)
        {
            openScreen((byte)2);
        }
    }

    private void highScoreKey(int key)
    {
        if(key == -7)
        {
            openScreen((byte)2);
        }
    }

    /**
     * Eight credit pages, 0 to 7, kept in offset. Down or Back goes one page back and leaves for
     * Game Options from page 0; up or the Next soft key goes forward and leaves from page 7.
     */
    private void creditKey(int key)
    {
        if(key == -2 || key == -7)
        {
            if(offset > 0)
            {
                offset = (byte)(offset - 1);
                dirty = (byte)(dirty | 3);
            } else
            {
                openScreen((byte)2);
            }
        } else
        if(key == -1 || key == -6)
        {
            if(offset < 7)
            {
                offset = (byte)(offset + 1);
                dirty = (byte)(dirty | 3);
            } else
            {
                openScreen((byte)2);
            }
        }
    }

    /**
     * Three help pages, 0 to 2, turned with the left and right arrows -3 and -4 or the soft keys.
     * Leaving from either end returns to the title menu, the screen help is opened from.
     */
    private void helpKey(int key)
    {
        if(key == -3 || key == -7)
        {
            if(offset > 0)
            {
                offset = (byte)(offset - 1);
                dirty = (byte)(dirty | 3);
            } else
            {
                openScreen((byte)1);
            }
        } else
        if(key == -4 || key == -6)
        {
            if(offset < 2)
            {
                offset = (byte)(offset + 1);
                dirty = (byte)(dirty | 3);
            } else
            {
                openScreen((byte)1);
            }
        }
    }

    /**
     * Level list handler. countLevels reloads the unlock mask and counts consecutive unlocked
     * levels from level 1, and end becomes the last selectable row on the current page.
     */
    private void levelKey(int key)
    {
        byte levelCount = countLevels();
        int end;
        // On page 0, counts 1 to 6 give end = count - 1; any other count gives 6, the Next Page
        // row. With 8 levels unlocked, end is 6.
        if(page == 0)
        {
            switch(levelCount)
            {
            case 1:
                end = 0;
                break;

            case 2:
                end = 1;
                break;

            case 3:
                end = 2;
                break;

            case 4:
                end = 3;
                break;

            case 5:
                end = 4;
                break;

            case 6:
                end = 5;
                break;

            default:
                end = 6;
                break;
            }
        } else
        {
            // On page 1, counts 7 to 9 give rows 0 to 2 for levels 7 to 9; any other count gives
            // 3, the row of level 10.
            switch(levelCount)
            {
            case 7:
                end = 0;
                break;

            case 8:
                end = 1;
                break;

            case 9:
                end = 2;
                break;

            default:
                end = 3;
                break;
            }
        }
        if(key == -1)
        {
            offset = stepDownOr(offset, (byte)0, (byte)end);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == -2)
        {
            offset = stepUpOr(offset, (byte)end, (byte)0);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key != 53 && key != -5 && key != -6)
        {
            // Back on page 0 returns to the difficulty screen 12; on page 1 it goes back to page
            // 0.
            if(key == -7)
            {
                if(page == 0)
                {
                    openScreen((byte)12);
                } else
                {
                    page--;
                    dirty = (byte)(dirty | 3);
                }
            }
        } else
        {
            // type and the cursor are set to the title screen before a level starts, so the menu
            // shows the title when it comes back; the Next Page case below sets type back to 7.
            type = 1;
            drawX = cursorX = lastX = cursorHomeX[type];
            drawY = cursorY = lastY = cursorHomeY[type];
            game.canvas.elapsedMillis = 0;
            // Row r of page 0 starts level r + 1 only if bit r is set; row 6 checks bit 6, so Next
            // Page works only once level 7 is unlocked.
            if(page == 0 && (unlockMask & 1 << offset) > 0)
            {
                switch(offset)
                {
				case 0:
					game.showLevel(0,1);
					offset = 0;
					break;
				case 1:
					game.showLevel(0,2);
					offset = 0;
					break;
				case 2:
					game.showLevel(0,3);
					offset = 0;
					break;
				case 3:
					game.showLevel(0,4);
					offset = 0;
					break;
				case 4:
					game.showLevel(0,5);
					offset = 0;
					break;
				case 5:
					game.showLevel(0,6);
					offset = 0;
					break;
				case 6:
					// switch to the second page of levels instead of starting one
					if (page == 0 && countLevels() > 6)
					{
						page++;
						offset = 0;
						dirty = (byte)(dirty | 3);
						type = 7;
						drawX = cursorX = lastX = cursorHomeX[type];
						drawY = cursorY = lastY = cursorHomeY[type];
					}
					break;
				default:
					break;
                }    
            } else
            if(page == 1 && (unlockMask & 1 << offset + 6) > 0)
            {
                switch(offset)
                {
                case 0:
                    game.showLevel(0, 7);
                    break;

                case 1:
                    game.showLevel(0, 8);
                    break;
					
                case 2:
                    game.showLevel(0, 9);
                    break;

                case 3:
                    game.showLevel(0, 10);
                    break;

                default:
                    break;
                }
                offset = 0;
            }
        }
    }

    /**
     * Controls screen for both the first-run flow (14) and Game Options (8). Left and right arrows
     * step through schemes 0 to 2 without wrapping, and Select stores offset as controlScheme.
     */
    private void configKey(int key)
    {
        if(key == -7)
        {
            openScreen((byte)2);
        } else
        if(key == -6)
        {
            // The first-run pick saves settings at once and continues to game mode; a pick from
            // Game Options is saved later, when Back is pressed on that menu.
            if(14 == type)
            {
                game.controlScheme = offset;
                game.saveSettings((byte)(game.musicEnabled ? 1 : 0), game.controlScheme);
				openScreen((byte)11);
            } else
            {
                game.controlScheme = offset;
                openScreen((byte)2);
            }
        } else
        if(key == -3)
        {
            if(offset > 0)
            {
                offset = (byte)(offset - 1);
                dirty = (byte)(dirty | 3);
            }
        } else
        if(key == -4 && offset < 2)
        {
            offset = (byte)(offset + 1);
            dirty = (byte)(dirty | 3);
        }
    }

    /**
     * Game mode rows Arcade, Trials and Tutorial; the list wraps at both ends and Back returns to
     * the title menu.
     */
    private void modeKey(int key)
    {
        if(key == -7)
        {
            openScreen((byte)1);
        } else
        if(key == -1)
        {
            offset = stepDownOr(offset, (byte)0, (byte)2);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == -2)
        {
            offset = stepUpOr(offset, (byte)2, (byte)0);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == 53 || key == -5 || key == -6)
        {
			// main.gameMode records the chosen mode: 0 arcade, 1 trials, 2 tutorial. Trials go
			// straight to the trial list with selectedDifficulty set to 1. The tutorial starts level 0
			// without a difficulty choice.
			switch(offset)
            {
			case 0:
				main.gameMode = 0;
				openScreen((byte) 12);
				break;
			case 1:
				main.gameMode = 1;
				main.selectedDifficulty = 1;
				openScreen((byte) 13);
				break;
			case 2:
				main.gameMode = 2;
				main.selectedDifficulty = 1;
                game.showLevel(0,0);
				break;
			default:
				break;
            }    
        }
    }

    /**
     * Difficulty rows Easy, Normal and Hard; openScreen starts it on Normal, the list wraps, and
     * Back returns to game mode.
     */
    private void difficultyKey(int key)
    {
        if(key == -7)
        {
            openScreen((byte)11);
        } else
        if(key == -1)
        {
            offset = stepDownOr(offset, (byte)0, (byte)2);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == -2)
        {
            offset = stepUpOr(offset, (byte)2, (byte)0);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == 53 || key == -5 || key == -6)
        {
            // The chosen difficulty row, 0 to 2, is stored in main.selectedDifficulty. The next screen
            // depends on the mode picked earlier: arcade goes to level select, trials to the trial
            // list.
            main.selectedDifficulty = offset;
			if(main.gameMode == 0)
            { openScreen((byte)7); }
			else if (main.gameMode == 1)
			{ openScreen((byte)13); }
        }
    }

    /**
     * Seven trial rows that wrap at both ends. Every row starts level 11; only main.lastSelection
     * and the value passed to setRemap on game.canvas differ, each equal to the row.
     */
    private void trialKey(int key)
    {
        if(key == -7)
        {
            openScreen((byte)11);
        } else
        if(key == -1)
        {
            offset = stepDownOr(offset, (byte)0, (byte)6);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == -2)
        {
            offset = stepUpOr(offset, (byte)6, (byte)0);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == 53 || key == -5 || key == -6)
        {
            // Zeroes elapsedMillis before a trial starts, as levelKey does before a level.
            game.canvas.elapsedMillis = 0;
			switch(offset)
            {
			case 0:
				main.lastSelection = 0;
				game.canvas.setRemap((byte) 0);
				game.showLevel(0,11);
				break;
			case 1:
				main.lastSelection = 1;
				game.canvas.setRemap((byte) 1);
				game.showLevel(0,11);
				break;
			case 2:
				main.lastSelection = 2;
				game.canvas.setRemap((byte) 2);
				game.showLevel(0,11);
				break;
			case 3:
				main.lastSelection = 3;
				game.canvas.setRemap((byte) 3);
				game.showLevel(0,11);
				break;
			case 4:
				main.lastSelection = 4;
				game.canvas.setRemap((byte) 4);
				game.showLevel(0,11);
				break;
			case 5:
				main.lastSelection = 5;
				game.canvas.setRemap((byte) 5);
				game.showLevel(0,11);
				break;
			case 6:
				main.lastSelection = 6;
				game.canvas.setRemap((byte) 6);
				game.showLevel(0,11);
				break;
			default:
				break;
            }
			offset = 0;
        }
    }

    /**
     * Yes or No for deleting the slot in savedOffset. Yes clears it, sets savedOffset to -1,
     * reloads the slot arrays and returns to the clear-saves list; Back goes to Clear Options
     * instead.
     */
    private void confirmKey(int key)
    {
        if(key == -7)
        {
            openScreen((byte)19);
        } else
        if(key == -1)
        {
            offset = stepDownOr(offset, (byte)0, (byte)1);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == -2)
        {
            offset = stepUpOr(offset, (byte)1, (byte)0);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == 53 || key == -5 || key == -6)
        {
            if(offset == 0)
            {
                game.clearSlot(savedOffset);
                savedOffset = -1;
                loadSlots();
                dirty = (byte)(dirty | 3);
                openScreen((byte)9);
            } else
            if(offset == 1)
            {
                openScreen((byte)9);
            }
        }
    }

    /**
     * Slot picker for deletion, with the same 40-pixel steps and empty-slot skipping as the load
     * screen; it calls loadKeys for the repeated moves.
     */
    private void clearSaveKey(int key)
    {
        if(key == -7)
        {
            openScreen((byte)19);
        } else
        if(key == -1)
        {
            if(offset > 0)
            {
                offset = (byte)(offset - 1);
                moveCursor(cursorX, cursorY + offset * 40);
                dirty = (byte)(dirty | 1);
                dirty = (byte)(dirty | 2);
                if(exists[offset] == 0)
                {
                    loadKeys(-1);
                }
            }
        } else
        if(key == -2)
        {
            if(offset < 2)
            {
                offset = (byte)(offset + 1);
                moveCursor(cursorX, cursorY + offset * 40);
                dirty = (byte)(dirty | 1);
                dirty = (byte)(dirty | 2);
                if(exists[offset] == 0)
                {
                    if(offset == 2)
                    {
                        loadKeys(-1);
                    } else
                    {
                        loadKeys(-2);
                    }
                }
            }
        } else
        if(key == 53 || key == -5 || key == -6)
        {
            // The slot is kept in savedOffset because openScreen(20) resets offset to the No row.
            savedOffset = offset;
            openScreen((byte)20);
            dirty = (byte)(dirty | 3);
        }
    }

    private void clearScoreKey(int key)
    {
        if(key == -7)
        {
            openScreen((byte)19);
        } else
        if(key == -1)
        {
            offset = stepDownOr(offset, (byte)0, (byte)1);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == -2)
        {
            offset = stepUpOr(offset, (byte)1, (byte)0);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == 53 || key == -5 || key == -6)
        {
            if(offset == 0)
            {
                // Yes overwrites the five stored scores with zeros.
                int data[] = {
                    0, 0, 0, 0, 0
                };
                game.saveHighScores(data);
                openScreen((byte)19);
            } else
            if(offset == 1)
            {
                openScreen((byte)19);
            }
        }
    }

    private void clearTimesKey(int key)
    {
        if(key == -7)
        {
            openScreen((byte)19);
        } else
        if(key == -1)
        {
            offset = stepDownOr(offset, (byte)0, (byte)1);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == -2)
        {
            offset = stepUpOr(offset, (byte)1, (byte)0);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == 53 || key == -5 || key == -6)
        {
            if(offset == 0)
            {
                // -1 marks a trial with no time, which redrawTrials shows as dashes.
                int data[] = {
                    -1, -1, -1, -1, -1, -1, -1, -1
                };
                game.saveTrialTimes(data);
                openScreen((byte)19);
            } else
            if(offset == 1)
            {
                openScreen((byte)19);
            }
        }
    }

    private void clearLevelKey(int key)
    {
        if(key == -7)
        {
            openScreen((byte)19);
        } else
        if(key == -1)
        {
            offset = stepDownOr(offset, (byte)0, (byte)1);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == -2)
        {
            offset = stepUpOr(offset, (byte)1, (byte)0);
            moveCursor(cursorX, cursorY + offset * 16);
            dirty = (byte)(dirty | 1);
            dirty = (byte)(dirty | 2);
        } else
        if(key == 53 || key == -5 || key == -6)
        {
            if(offset == 0)
            {
                // A mask of 1 leaves only bit 0 set, so after countLevels reads it only level 1 is
                // selectable.
                game.saveUnlockedLevels(1);
                openScreen((byte)19);
            } else
            if(offset == 1)
            {
                openScreen((byte)19);
            }
        }
    }

    /**
     * Only the left soft key acts, returning to Game Options.
     */
    private void debugKey(int key)
    {
        if(key == -6)
        {
            openScreen((byte)2);
        }
    }

    public void paint(Graphics g)
    {
        draw(g);
    }

    /**
     * Cursor screens paint in three steps: redrawBG erases the old cursor, the screen's painter
     * draws background and text, and drawCursor draws the cursor on top. Screens without a cursor
     * paint only their content.
     */
    private void draw(Graphics g)
    {
        switch(type)
        {
        case 0:
            drawIntro(g);
            break;

        case 1:
            redrawBG(g);
            drawMainMenu(g);
            drawCursor(g);
            break;

        case 2:
            redrawBG(g);
            redrawMenu(g);
            drawCursor(g);
            break;

        case 3:
            redrawHighScores(g);
            break;

        case 4:
            redrawCredits(g, offset);
            break;

        case 5:
            redrawBG(g);
            drawLoad(g);
            drawCursor(g);
            break;

        case 6:
            redrawHelp(g, offset);
            break;

        case 7:
            redrawBG(g);
            redrawLevels(g, page);
            drawCursor(g);
            break;

        case 8:
        case 14:
            redrawConfig(g);
            break;

        case 9:
            redrawBG(g);
            redrawClearSaves(g);
            drawCursor(g);
            break;

        case 10:
            redrawBG(g);
            redrawClearScores(g);
            drawCursor(g);
            break;

        case 11:
            redrawBG(g);
            redrawMode(g);
            drawCursor(g);
            break;

        case 12:
            redrawBG(g);
            redrawDifficulty(g);
            drawCursor(g);
            break;

        case 13:
            redrawBG(g);
            redrawTrials(g);
            drawCursor(g);
            break;

        case 15:
            redrawBG(g);
            redrawClearTimes(g);
            drawCursor(g);
            break;

        case 16:
            redrawBG(g);
            redrawClearLevels(g);
            drawCursor(g);
            break;

        case 19:
            redrawBG(g);
            redrawClearMenu(g);
            drawCursor(g);
            break;

        case 20:
            redrawBG(g);
            redrawConfirm(g);
            drawCursor(g);
            break;

        case 21:
            redrawAbout(g);
            break;

        case 22:
            redrawBG(g);
            drawDebug(g);
            drawCursor(g);
            break;

        default:
            break;
        }
    }

    /**
     * Called from run about every 33 ms; the intro counts down its timer, and the screens listed
     * below animate their cursor.
     */
    private void tick()
    {
        if(inputCooldown > 0)
        {
            inputCooldown = (byte)(inputCooldown - 1);
        }
        switch(type)
        {
        case 0:
            tickIntro();
            break;

        case 1:
        case 2:
        case 5:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 15:
        case 16:
        case 19:
        case 22:
            tickBlink();
            break;

        default:
            break;
        }
    }

    /**
     * Every BLINKER_CYCLE_COUNT ticks advances blinkpos 0, 1, 2, 0 and sets bits 1 and 4, so the
     * old frame is erased and the new one painted; with the count at 4 the frame changes on every
     * fourth tick.
     */
    private void tickBlink()
    {
        blinker = (byte)(blinker - 1);
        if(blinker == 0)
        {
            blinker = (byte)BLINKER_CYCLE_COUNT;
            blinkpos = stepUpOr(blinkpos, (byte)2, (byte)0);
            dirty = (byte)(dirty | 5);
        }
    }

    /**
     * Moves through the intro when introTimer reaches zero. Pages 0 and 3 go to page 1 for another 60
     * ticks, and page 1 opens the title menu. Any other page stays on screen.
     */
    private void tickIntro()
    {
        introTimer = introTimer - 1;
        if(introTimer == 0)
        {
            if(introPage == 3)
            {
                introPage = 1;
                dirty = (byte)(dirty | 1);
                introTimer = 60;
            } else
            if(introPage == 0)
            {
                introPage = 1;
                dirty = (byte)(dirty | 1);
                introTimer = 60;
            } else
            if(introPage == 1)
            {
                dirty = (byte)(dirty | 1);
                introTimer = 60;
                openScreen((byte)1);
            }
        }
    }

    public void drawBackButton(Graphics g)
    {
        // Size 8 is the small font. The label is centred on the soft key area at x 145, y
        // 192, with its shadow 1 pixel to the right.
        g.setFont(Font.getFont(0, 1, 8));
        g.setColor(0);
        g.drawString("Back", 146, 192, 17);
        g.setColor(0xffff11);
        g.drawString("Back", 145, 192, 17);
    }

    /**
     * Draws the Next label at the left soft key position, x 30, with its shadow 1 pixel to the
     * right.
     */
    private void softKeyNext(Graphics g)
    {
        g.setFont(Font.getFont(0, 1, 8));
        g.setColor(0);
        g.drawString("Next", 31, 192, 17);
        g.setColor(0xffff11);
        g.drawString("Next", 30, 192, 17);
    }

    /**
     * Same as softKeyNext with any label; the menus pass Select.
     */
    public void softKey(Graphics g, String s)
    {
        g.setFont(Font.getFont(0, 1, 8));
        g.setColor(0);
        g.drawString(s, 31, 192, 17);
        g.setColor(0xffff11);
        g.drawString(s, 30, 192, 17);
    }

    /**
     * Loads the image for the current page on every paint, draws it on white, then drops the
     * reference and asks for garbage collection, so an intro image is held only while it is drawn.
     * Page 0 places its image a quarter of the way down with legal lines every 12 pixels below it;
     * page 1 centres its image on the screen.
     */
    public void drawIntro(Graphics g)
    {
        try
        {
            if(introPage == 0)
            {
                titles[0] = ResourceUtil.loadImage(IMG_INTRO_1_PATH);
            } else
            if(introPage == 1)
            {
                titles[1] = ResourceUtil.loadImage(IMG_INTRO_2_PATH);
            }
        }
        catch(Exception exception) { }
        if(introPage == 0)
        {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            // Anchor 20 is TOP|LEFT, so x and y are worked out as the image's top-left corner.
            g.drawImage(titles[introPage], getWidth() / 2 - titles[introPage].getWidth() / 2, getHeight() * 2 / 8 - titles[introPage].getHeight() / 2, 20);
            g.setColor(0);
            g.setFont(Font.getFont(0, 0, 8));
            // Anchor 17 is HCENTER|TOP, which centres each line on x = width / 2.
            g.drawString("2004 Bluefield Media", getWidth() >> 1, getHeight() * 2 / 8 + titles[introPage].getHeight() / 2 + 12, 17);
            g.drawString("Harry Potter Publishing", getWidth() >> 1, getHeight() * 2 / 8 + titles[introPage].getHeight() / 2 + 24, 17);
            g.drawString("Rights (c) M.T.L.", getWidth() >> 1, getHeight() * 2 / 8 + titles[introPage].getHeight() / 2 + 36, 17);
            g.drawString("Harry Potter characters,", getWidth() >> 1, getHeight() * 2 / 8 + titles[introPage].getHeight() / 2 + 48, 17);
            g.drawString("names and related indicia", getWidth() >> 1, getHeight() * 2 / 8 + titles[introPage].getHeight() / 2 + 60, 17);
            g.drawString("are trademarks of and (c)", getWidth() >> 1, getHeight() * 2 / 8 + titles[introPage].getHeight() / 2 + 72, 17);
            g.drawString("Bluefield Media", getWidth() >> 1, getHeight() * 2 / 8 + titles[introPage].getHeight() / 2 + 84, 17);
            g.drawString("All Rights Reserved.", getWidth() >> 1, getHeight() * 2 / 8 + titles[introPage].getHeight() / 2 + 96, 17);
        } else
        if(introPage == 1)
        {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setClip(getWidth() / 2 - titles[introPage].getWidth() / 2, getHeight() / 2 - titles[introPage].getHeight() / 2, titles[introPage].getWidth(), titles[introPage].getHeight());
            g.drawImage(titles[introPage], getWidth() / 2 - titles[introPage].getWidth() / 2, getHeight() / 2 - titles[introPage].getHeight() / 2, 20);
        }
        if(introPage == 0 || introPage == 1 || introPage == 2)
        {
            titles[introPage] = null;
        }
        System.gc();
    }

    /**
     * Large bold heading centred near x 88 with a black shadow 2 pixels right and 1 down.
     */
    private void drawTitle(Graphics g, String s)
    {
        g.setFont(Font.getFont(0, 1, 16));
        g.setColor(0);
        g.drawString(s, 89, 6, 17);
        g.setColor(0xffff11);
        g.drawString(s, 87, 5, 17);
    }

    /**
     * Shadowed medium text: a black copy 2 right and 1 down, then white when highlighted (isBold)
     * or yellow otherwise. refSize is passed to drawString as the anchor.
     */
    public void drawText(Graphics g, String s, int x, int y, int refSize, boolean isBold)
    {
        g.setFont(Font.getFont(0, isBold ? 1 : 0, 0));
        g.setColor(0);
        g.drawString(s, x + 2, y + 1, refSize);
        g.setColor(isBold ? 0xffffff : 0xffff11);
        g.drawString(s, x, y, refSize);
    }

    /**
     * Same as drawText but with a chosen font size; callers pass 8 for small.
     */
    private void drawShadowText8(Graphics g, String s, int x, int y, int refSize, boolean isBold, int fontSize)
    {
        g.setFont(Font.getFont(0, isBold ? 1 : 0, fontSize));
        g.setColor(0);
        g.drawString(s, x + 2, y + 1, refSize);
        g.setColor(isBold ? 0xffffff : 0xffff11);
        g.drawString(s, x, y, refSize);
    }

    /**
     * Clips to one frame at drawX and drawY and shifts the strip up so frame blinkpos + 3 shows;
     * with a 144-pixel strip, frames are 16 tall and blinkpos 1 draws the strip (1 + 3) * 16 = 64
     * pixels higher.
     */
    private void drawCursor(Graphics g)
    {
        int frameHeight = cursorImg.getHeight() / 9;
        g.setClip(drawX, drawY, cursorImg.getWidth(), frameHeight);
        g.drawImage(cursorImg, drawX, drawY - frameHeight * (blinkpos + 3), 0);
    }

    /**
     * Small centred "Page n/m" label between the soft keys at y 192.
     */
    private void displayPages(Graphics g, int current, int total)
    {
        drawShadowText8(g, "Page " + current + "/" + total, 88, 192, 17, false, 8);
    }

    /**
     * Copies the whole background every time and draws the five rows 16 pixels apart from y 64,
     * highlighting row offset.
     */
    private void drawMainMenu(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        // Bit 2 is cleared without rebuilding backBuffer, since the copy below repaints the whole
        // screen anyway.
        dirty = (byte)(dirty & -3);
        g.drawImage(backBuffer, 0, 0, 0);
        drawTitle(g, "Main Menu");
        drawText(g, "New Game", 44, 64, 0, offset == 0);
        drawText(g, "Load Game", 44, 80, 0, offset == 1);
        drawText(g, "Help", 44, 96, 0, offset == 2);
        drawText(g, "Options", 44, 112, 0, offset == 3);
        drawText(g, "Exit", 44, 128, 0, offset == 4);
        softKey(g, "Select");
    }

    /**
     * Rebuilds and copies the background only when bit 2 is set; otherwise it draws the slots over
     * what is already on screen.
     */
    private void drawLoad(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte) 0, (byte)0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "Load Game");
        drawSlot(g, (byte)0, 32, 56, 0, offset == 0);
        drawSlot(g, (byte)1, 32, 96, 0, offset == 1);
        drawSlot(g, (byte)2, 32, 136, 0, offset == 2);
        g.setClip(0, 0, getWidth(), getHeight());
        drawBackButton(g);
        softKey(g, "Select");
    }

    /**
     * Shows credit page 0 to 7 as centred small lines; the page indicator shows page + 1 of 8.
     */
    private void redrawCredits(Graphics g, int page)
    {
        int halfWidth = getWidth() >> 1;
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte) 0, (byte)0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "Credits");
        if(page == 0)
        {
			drawShadowText8(g, "Bluefield Interactive", halfWidth, 64, 17, false, 8);
			drawShadowText8(g, "Vice President, Wireless", halfWidth, 88, 17, false, 8);
			drawShadowText8(g, "Alan Brook", halfWidth, 104, 17, false, 8);
			drawShadowText8(g, "Manager of Product", halfWidth, 128, 17, false, 8);
			drawShadowText8(g, "Development, Wireless", halfWidth, 144, 17, false, 8);
			drawShadowText8(g, "Chris Dale", halfWidth, 160, 17, false, 8);
        } else
		if(page == 1)
        {
			drawShadowText8(g, "Bluefield Interactive", halfWidth, 64, 17, false, 8);
			drawShadowText8(g, "Sr. Project Manager - Wireless", halfWidth, 88, 17, false, 8);
			drawShadowText8(g, "Robin Hale", halfWidth, 104, 17, false, 8);
			drawShadowText8(g, "Manager of Business", halfWidth, 128, 17, false, 8);
			drawShadowText8(g, "Development, Wireless", halfWidth, 144, 17, false, 8);
			drawShadowText8(g, "Frank Moss", halfWidth, 160, 17, false, 8);
        } else
		if(page == 2)
        {
			drawShadowText8(g, "Bluefield Interactive", halfWidth, 64, 17, false, 8);
			drawShadowText8(g, "Special Thanks", halfWidth, 82, 17, false, 8);
			drawShadowText8(g, "Lena Ford", halfWidth, 104, 17, false, 8);
			drawShadowText8(g, "Paul Grant", halfWidth, 120, 17, false, 8);
			drawShadowText8(g, "Nora Quinn", halfWidth, 136, 17, false, 8);
			drawShadowText8(g, "Tara Lowe", halfWidth, 152, 17, false, 8);
        } else
		if(page == 3)
        {
			drawShadowText8(g, "Bluefield Interactive", halfWidth, 64, 17, false, 8);
			drawShadowText8(g, "Special Thanks", halfWidth, 82, 17, false, 8);
			drawShadowText8(g, "Owen Price", halfWidth, 104, 17, false, 8);
			drawShadowText8(g, "Hugo Reed", halfWidth, 120, 17, false, 8);
			drawShadowText8(g, "Ruth Cole", halfWidth, 136, 17, false, 8);
			drawShadowText8(g, "Ivy Marsh", halfWidth, 152, 17, false, 8);
        } else
		if(page == 4)
        {
			drawShadowText8(g, "Pocketforge Studio", halfWidth, 64, 17, false, 8);
			drawShadowText8(g, "Director", halfWidth, 96, 17, false, 8);
			drawShadowText8(g, "Victor N Shaw", halfWidth, 112, 17, false, 8);
			drawShadowText8(g, "Producer", halfWidth, 144, 17, false, 8);
			drawShadowText8(g, "Simon Blake", halfWidth, 160, 17, false, 8);
        } else
		if(page == 5)
        {
			drawShadowText8(g, "Pocketforge Studio", halfWidth, 64, 17, false, 8);
			drawShadowText8(g, "Designer", halfWidth, 96, 17, false, 8);
			drawShadowText8(g, "Victor N Shaw", halfWidth, 112, 17, false, 8);
			drawShadowText8(g, "Software Director", halfWidth, 144, 17, false, 8);
			drawShadowText8(g, "Gordon Pike", halfWidth, 160, 17, false, 8);
        } else
		if(page == 6)
        {
			drawShadowText8(g, "Pocketforge Studio", halfWidth, 64, 17, false, 8);
			drawShadowText8(g, "Software Engineers", halfWidth, 88, 17, false, 8);
			drawShadowText8(g, "Adam Finch", halfWidth, 104, 17, false, 8);
			drawShadowText8(g, "Derek Vance", halfWidth, 120, 17, false, 8);
			drawShadowText8(g, "Art Director", halfWidth, 152, 17, false, 8);
			drawShadowText8(g, "Colin Ashby", halfWidth, 168, 17, false, 8);
        } else
		if(page == 7)
        {
			drawShadowText8(g, "Pocketforge Studio", halfWidth, 64, 17, false, 8);
			drawShadowText8(g, "Special Thanks", halfWidth, 88, 17, false, 8);
			drawShadowText8(g, "Ben", halfWidth, 104, 17, false, 8);
			drawShadowText8(g, "Leo Hartman", halfWidth, 120, 17, false, 8);
			drawShadowText8(g, "Felix Dunn", halfWidth, 136, 17, false, 8);
			drawShadowText8(g, "Neil Parker", halfWidth, 152, 17, false, 8);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        displayPages(g, page + 1, 8);
        drawBackButton(g);
        softKeyNext(g);
    }

    /**
     * Scores are right-aligned with anchor 24 (TOP|RIGHT) 40 pixels from the right edge and ranks
     * left-aligned at x 40, rows 22 pixels apart.
     */
    private void redrawHighScores(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte)0,(byte) 0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "High Scores");
        
        drawText(g, String.valueOf(scores[0]), getWidth() - 40, 68, 24, true);
        drawText(g, String.valueOf(scores[1]), getWidth() - 40, 90, 24, true);
        drawText(g, String.valueOf(scores[2]), getWidth() - 40, 112, 24, true);
        drawText(g, String.valueOf(scores[3]), getWidth() - 40, 134, 24, true);
        drawText(g, String.valueOf(scores[4]), getWidth() - 40, 156, 24, true);
		
		drawText(g, "1.", 40, 68, 20, true);
		drawText(g, "2.", 40, 90, 20, true);
		drawText(g, "3.", 40, 112, 20, true);
		drawText(g, "4.", 40, 134, 20, true);
		drawText(g, "5.", 40, 156, 20, true);

        g.setClip(0, 0, getWidth(), getHeight());
        drawBackButton(g);
    }
	
	/**
	 * Shows the MIDlet-Version value read from the application descriptor through getAppProperty.
	 */
	private void redrawAbout(Graphics g)
    {
        int halfWidth = getWidth() >> 1;
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte)0,(byte) 0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "About");

		drawShadowText8(g, "Version", halfWidth, 70, 17, true, 8);
		drawShadowText8(g, game.getAppProperty("MIDlet-Version"), halfWidth, 84, 17, true, 8);
		drawShadowText8(g, "Date", halfWidth, 107, 17, true, 8);
		drawShadowText8(g, "6-21-04", halfWidth, 121, 17, true, 8);
        drawShadowText8(g, "For Support:", halfWidth, 144, 17, true, 8);
		drawShadowText8(g, "www.gamehelp.example/support", halfWidth, 158, 17, true, 8);
		
        g.setClip(0, 0, getWidth(), getHeight());
        drawBackButton(g);
    }

    /**
     * The sound row's text follows game.musicEnabled, which is why menuKeys sets bit 2 after
     * toggling it.
     */
    private void redrawMenu(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte) 0, (byte)0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "Game Options");
        if(game.musicEnabled)
        {
            drawText(g, "Sound: On", 44, 64, 0, offset == 0);
        } else
        {
            drawText(g, "Sound: Off", 44, 64, 0, offset == 0);
        }
        drawText(g, "Controls", 44, 80, 0, offset == 1);
        drawText(g, "Hi Scores", 44, 96, 0, offset == 2);
        drawText(g, "Clear Options", 44, 112, 0, offset == 3);
        drawText(g, "Credits", 44, 128, 0, offset == 4);
        drawText(g, "About", 44, 144, 0, offset == 5);
        g.setClip(0, 0, getWidth(), getHeight());
        drawBackButton(g);
        softKey(g, "Select");
    }

    // top of a sprite drawn so that the given frame shows at y
    private int frameTop(int y, int frame, int frameHeight)
    {
        return y - frame * frameHeight;
    }

    /**
     * Help page n rebuilds background map n + 1 when bit 2 is set, so helpPage must be 0 to 2.
     * Page 0 clips one band per creature and uses frameTop to show a chosen frame of each
     * GameScreen strip; page 1 cuts 22 by 18 tiles out of tileSetImages[0] the same way, e.g. tile
     * 41 is drawn 41 * 18 = 738 pixels up; page 2 lists the keys of the current scheme.
     */
    public void redrawHelp(Graphics g, int helpPage)
    {
        int halfWidth = getWidth() >> 1;
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte)(helpPage + 1), (byte)0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        if(helpPage == 0)
        {
            drawTitle(g, "Magical Creatures");
            drawShadowText8(g, "Spiders", halfWidth, 32, 0, false, 8);
            drawShadowText8(g, "Snakes", halfWidth, 59, 0, false, 8);
            drawShadowText8(g, "Cornish Pixies", halfWidth, 86, 0, false, 8);
            drawShadowText8(g, "Trolls", halfWidth, 113, 0, false, 8);
            drawShadowText8(g, "Dementors", halfWidth, 140, 0, false, 8);
            drawShadowText8(g, "Hedwig the Owl", halfWidth, 167, 0, false, 8);
            g.setClip(0, 29, getWidth(), GameScreen.frameHeights[2]);
            g.drawImage(GameScreen.frameImages[2], halfWidth - 32, frameTop(29, 5, GameScreen.frameHeights[2]), 17);
            g.setClip(0, 54, getWidth(), GameScreen.frameHeights[4]);
            g.drawImage(GameScreen.frameImages[4], halfWidth - 32, frameTop(54, 0, GameScreen.frameHeights[4]), 17);
            g.setClip(0, 77, getWidth(), GameScreen.frameHeights[5]);
            g.drawImage(GameScreen.frameImages[5], halfWidth - 32, frameTop(77, 0, GameScreen.frameHeights[5]), 17);
            g.setClip(0, 101, getWidth(), GameScreen.frameHeights[6]);
            g.drawImage(GameScreen.frameImages[6], halfWidth - 32, frameTop(101, 2, GameScreen.frameHeights[6]), 17);
            g.setClip(0, 130, getWidth(), GameScreen.frameHeights[1]);
            g.drawImage(GameScreen.frameImages[1], halfWidth - 32, frameTop(130, 1, GameScreen.frameHeights[1]), 17);
            g.setClip(0, 162, getWidth(), GameScreen.frameHeights[7]);
            g.drawImage(GameScreen.frameImages[7], halfWidth - 32, frameTop(162, 0, GameScreen.frameHeights[7]), 17);
        } else
        if(helpPage == 1)
        {
            drawTitle(g, "Special Items");
            drawShadowText8(g, "Keys & Doors", 64, 32, 0, false, 8);
            drawShadowText8(g, "Switches & Gates", 64, 64, 0, false, 8);
            drawShadowText8(g, "Risers & Sinkers", 64, 96, 0, false, 8);
            drawShadowText8(g, "Stairs", 64, 128, 0, false, 8);
            drawShadowText8(g, "Level Exits", 64, 160, 0, false, 8);
            g.setClip(halfWidth - GameScreen.pickupImage.getWidth() - 56, 32, 22, 18);
            g.drawImage(GameScreen.pickupImage, halfWidth - GameScreen.pickupImage.getWidth() - 56, frameTop(32, 8, 18), 0);
            g.setClip(halfWidth - GameScreen.tileSetImages[0].getWidth() - 32, 32, 22, 18);
            g.drawImage(GameScreen.tileSetImages[0], halfWidth - GameScreen.tileSetImages[0].getWidth() - 32, frameTop(32, 41, 18), 0);
            g.setClip(halfWidth - GameScreen.tileSetImages[0].getWidth() - 56, 64, 22, 18);
            g.drawImage(GameScreen.tileSetImages[0], halfWidth - GameScreen.tileSetImages[0].getWidth() - 56, frameTop(64, 95, 18), 0);
            g.setClip(halfWidth - GameScreen.tileSetImages[0].getWidth() - 32, 64, 22, 18);
            g.drawImage(GameScreen.tileSetImages[0], halfWidth - GameScreen.tileSetImages[0].getWidth() - 32, frameTop(64, 40, 18), 0);
            g.setClip(halfWidth - GameScreen.tileSetImages[0].getWidth() - 56, 96, 22, 18);
            g.drawImage(GameScreen.tileSetImages[0], halfWidth - GameScreen.tileSetImages[0].getWidth() - 56, frameTop(96, 89, 18), 0);
            g.setClip(halfWidth - GameScreen.tileSetImages[0].getWidth() - 32, 96, 22, 18);
            g.drawImage(GameScreen.tileSetImages[0], halfWidth - GameScreen.tileSetImages[0].getWidth() - 32, frameTop(96, 90, 18), 0);
            g.setClip(0, 128, getWidth(), 18);
            g.drawImage(GameScreen.tileSetImages[0], halfWidth - GameScreen.tileSetImages[0].getWidth() - 56, frameTop(128, 107, 18), 0);
            g.drawImage(GameScreen.tileSetImages[0], halfWidth - GameScreen.tileSetImages[0].getWidth() - 32, frameTop(128, 108, 18), 0);
            g.setClip(0, 160, getWidth(), 18);
            g.drawImage(GameScreen.itemImages[0], halfWidth - GameScreen.itemImages[0].getWidth() - 56, frameTop(160, 0, 18), 0);
            g.drawImage(GameScreen.itemImages[2], halfWidth - GameScreen.itemImages[2].getWidth() - 32, frameTop(160, 0, 18), 0);
        } else
        if(helpPage == 2)
        {
            drawTitle(g, "Controlling Harry");
			// Schemes 0 and -1 both fall to the last branch; 1 and 2 each have their own list.
			if (game.controlScheme != 0 && game.controlScheme != -1)
			{
				if (game.controlScheme == 1)
				{
					drawText(g, "Nokia N-GAGE", halfWidth, 32, 17, true);
					drawShadowText8(g, "Joystick Move Player", 40, 64, 0, false, 8);
					drawShadowText8(g, "4  Use Book", 40, 80, 0, false, 8);
					drawShadowText8(g, "7  Shoot Left", 40, 96, 0, false, 8);
					drawShadowText8(g, "5  Shoot Right", 40, 112, 0, false, 8);
					drawShadowText8(g, "8  Use Cloak", 40, 128, 0, false, 8);
					drawShadowText8(g, "L or R Softkey Pause", 40, 144, 0, false, 8);
				}
				else if (game.controlScheme == 2)
				{
					drawText(g, "General 10-Key", halfWidth, 32, 17, true);
					drawShadowText8(g, "Joystick Move Player", 40, 64, 0, false, 8);
					drawShadowText8(g, "2  Use Book", 40, 80, 0, false, 8);
					drawShadowText8(g, "1  Shoot Left", 40, 96, 0, false, 8);
					drawShadowText8(g, "3  Shoot Right", 40, 112, 0, false, 8);
					drawShadowText8(g, "5  Use Cloak", 40, 128, 0, false, 8);
					drawShadowText8(g, "L or R Softkey Pause", 40, 144, 0, false, 8);
				}
			}
			else
			{
				drawText(g, "Circular Pad", halfWidth, 32, 17, true);
				drawShadowText8(g, "Joystick Move Player", 40, 64, 0, false, 8);
				drawShadowText8(g, "0 or 1  Use Book", 40, 80, 0, false, 8);
				drawShadowText8(g, "2 or 9  Shoot Left", 40, 96, 0, false, 8);
				drawShadowText8(g, "3 or 8  Shoot Right", 40, 112, 0, false, 8);
				drawShadowText8(g, "4 or 7  Use Cloak", 40, 128, 0, false, 8);
				drawShadowText8(g, "L or R Softkey Pause", 40, 144, 0, false, 8);
			}
        }
        g.setClip(0, 0, getWidth(), getHeight());
        displayPages(g, helpPage + 1, 3);
        drawBackButton(g);
        softKeyNext(g);
    }

    /**
     * Draws only consecutive unlocked levels, stopping at the first locked one, so j ends as the
     * number of rows shown and Next Page lands right below them. With six levels and a seventh
     * unlocked, Next Page is row 6 at y 48 + 7 * 16 = 160. The selected row moves 3 pixels left.
     */
    private void redrawLevels(Graphics g, int levelPage)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte) 0, (byte)0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "Choose a Level");
        if(levelPage == 0)
        {
            int j;
            for(j = 0; j < 6 && (unlockMask & 1 << j) > 0; j++)
            {
                drawShadowText8(g, "Level " + String.valueOf(j + 1), 44 + (offset == j ? -3 : 0), 48 + (j + 1) * 16, 0, offset == j, 8);
            }

            if(countLevels() > 6)
            {
                drawShadowText8(g, "Next Page", 44 + (offset == j ? -3 : 0), 48 + (j + 1) * 16, 0, offset == j, 8);
            }
        } else
        if(levelPage == 1)
        {
            for(int k = 0; k < 4 && (unlockMask & 1 << 6 + k) > 0; k++)
            {
                drawShadowText8(g, "Level " + String.valueOf(6 + (k + 1)), 44 + (offset == k ? -3 : 0), 48 + (k + 1) * 16, 0, offset == k, 8);
            }
        }
        drawBackButton(g);
        softKey(g, "Select");
    }

    /**
     * Shows the key list for scheme offset; the arrows in each heading show which way left and
     * right can move. Screen 14 omits the Back label.
     */
    private void redrawConfig(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        int halfWidth = getWidth() >> 1;
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte)0, (byte)0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "Select Controls");
        if(offset == 0)
        {
			drawText(g, "Circular Pad ->", halfWidth, 32, 17, true);
			drawShadowText8(g, "Joystick Move Player", 40, 64, 0, false, 8);
			drawShadowText8(g, "0 or 1  Use Book", 40, 80, 0, false, 8);
			drawShadowText8(g, "2 or 9  Shoot Left", 40, 96, 0, false, 8);
			drawShadowText8(g, "3 or 8  Shoot Right", 40, 112, 0, false, 8);
			drawShadowText8(g, "4 or 7  Use Cloak", 40, 128, 0, false, 8);
			drawShadowText8(g, "L or R Softkey Pause", 40, 144, 0, false, 8);
        } else
        if(offset == 1)
        {
			drawText(g, "<- Nokia N-GAGE ->", halfWidth, 32, 17, true);
			drawShadowText8(g, "Joystick Move Player", 40, 64, 0, false, 8);
			drawShadowText8(g, "4  Use Book", 40, 80, 0, false, 8);
			drawShadowText8(g, "7  Shoot Left", 40, 96, 0, false, 8);
			drawShadowText8(g, "5  Shoot Right", 40, 112, 0, false, 8);
			drawShadowText8(g, "8  Use Cloak", 40, 128, 0, false, 8);
			drawShadowText8(g, "L or R Softkey Pause", 40, 144, 0, false, 8);
        } else
        if(offset == 2)
        {
			drawText(g, "<- General 10-Key", halfWidth, 32, 17, true);
			drawShadowText8(g, "Joystick Move Player", 40, 64, 0, false, 8);
			drawShadowText8(g, "2  Use Book", 40, 80, 0, false, 8);
			drawShadowText8(g, "1  Shoot Left", 40, 96, 0, false, 8);
			drawShadowText8(g, "3  Shoot Right", 40, 112, 0, false, 8);
			drawShadowText8(g, "5  Use Cloak", 40, 128, 0, false, 8);
			drawShadowText8(g, "L or R Softkey Pause", 40, 144, 0, false, 8);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        if(type != 14)
        {
            drawBackButton(g);
        }
        softKey(g, "Select");
    }

    /**
     * Same slot layout as drawLoad, 40 pixels apart, to match the cursor steps in clearSaveKey.
     */
    private void redrawClearSaves(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte) 0, (byte)0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "Clear Save Games");
        drawSlot(g, (byte)0, 32, 56, 0, offset == 0);
        drawSlot(g, (byte)1, 32, 96, 0, offset == 1);
        drawSlot(g, (byte)2, 32, 136, 0, offset == 2);
        g.setClip(0, 0, getWidth(), getHeight());
        drawBackButton(g);
        softKey(g, "Select");
    }

    /**
     * Yes and No sit at y 64 and 80, matching the cursor's home y of 48 plus 16 per row.
     */
    private void redrawConfirm(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte)0, (byte)0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "Are You Sure?");
        drawText(g, "Yes", 44, 64, 0, offset == 0);
        drawText(g, "No", 44, 80, 0, offset == 1);
        g.setClip(0, 0, getWidth(), getHeight());
        drawBackButton(g);
        softKey(g, "Select");
    }

    private void redrawClearScores(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte)0,(byte) 0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "Clear High Scores");
        drawText(g, "Yes", 44, 64, 0, offset == 0);
        drawText(g, "No", 44, 80, 0, offset == 1);
        g.setClip(0, 0, getWidth(), getHeight());
        drawBackButton(g);
        softKey(g, "Select");
    }

    private void redrawMode(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte) 0, (byte)0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "GAME MODE");
        drawText(g, "Arcade", 44, 64, 0, offset == 0);
        drawText(g, "Trials", 44, 80, 0, offset == 1);
        drawText(g, "Tutorial", 44, 96, 0, offset == 2);
        drawBackButton(g);
        softKey(g, "Select");
    }

    private void redrawDifficulty(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte) 0,(byte) 0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "Difficulty");
        drawText(g, "Easy", 44, 64, 0, offset == 0);
        drawText(g, "Normal", 44, 80, 0, offset == 1);
        drawText(g, "Hard", 44, 96, 0, offset == 2);
        drawBackButton(g);
        softKey(g, "Select");
    }

    /**
     * Seven rows, each with the best time formatted by formatTime or dashes for -1; the selected
     * row moves 6 pixels left.
     */
    private void redrawTrials(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte) 0,(byte) 0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "TIME TRIALS");
        for(int l = 0; l < 7; l++)
        {
            if(trialTimes[l] == -1)
            {
                drawShadowText8(g, "Time Trial " + String.valueOf(l + 1) + " " + "--:--:--", 44 + (offset == l ? -6 : 0), 48 + (l + 1) * 16, 0, offset == l, 8);
            } else
            {
                drawShadowText8(g, "Time Trial " + String.valueOf(l + 1) + " " + formatTime(trialTimes[l]), 44 + (offset == l ? -6 : 0), 48 + (l + 1) * 16, 0, offset == l, 8);
            }
        }

        drawBackButton(g);
        softKey(g, "Select");
    }

    private void redrawClearTimes(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte) 0, ( byte )0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "Clear Times");
        drawText(g, "Yes", 44, 64, 0, offset == 0);
        drawText(g, "No", 44, 80, 0, offset == 1);
        g.setClip(0, 0, getWidth(), getHeight());
        drawBackButton(g);
        softKey(g, "Select");
    }

    private void redrawClearLevels(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte) 0, (byte)0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "Clear Levels");
        drawText(g, "Yes", 44, 64, 0, offset == 0);
        drawText(g, "No", 44, 80, 0, offset == 1);
        g.setClip(0, 0, getWidth(), getHeight());
        drawBackButton(g);
        softKey(g, "Select");
    }

    private void redrawClearMenu(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte)0, (byte)0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "Clear Options");
        drawText(g, "Clear Levels", 44, 64, 0, offset == 0);
        drawText(g, "Clear Times", 44, 80, 0, offset == 1);
        drawText(g, "Clear Scores", 44, 96, 0, offset == 2);
        drawText(g, "Clear Save", 44, 112, 0, offset == 3);
        g.setClip(0, 0, getWidth(), getHeight());
        drawBackButton(g);
        softKey(g, "Select");
    }

    private void drawDebug(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        if((dirty & 2) > 0)
        {
            dirty = (byte)(dirty & -3);
            redrawMap((byte)0, (byte)0);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        drawTitle(g, "Debug");
        g.setClip(0, 0, getWidth(), getHeight());
        drawBackButton(g);
    }
	
	/**
	 * Starts a new thread each time the canvas is shown; its first run then keeps itself going
	 * through callSerially. It also sets game.playing to false and forces an immediate paint.
	 */
	protected void showNotify()
    {
        thread = new Thread(this);
		thread.start();
        game.playing = false;
        dirty = (byte)(dirty | 1);
        repaint();
        serviceRepaints();
    }

    /**
     * Clearing thread makes the next run return without rescheduling, which stops the loop; media
     * is released when music is on.
     */
    protected void hideNotify()
    {
        thread = null;
        if(game.musicEnabled)
        {
            game.releaseMedia();
        }
    }

    /**
     * One step of the menu loop: if more than 33 ms passed since the last tick it ticks, otherwise
     * it repaints when bit 1 is set. A tick never paints in the same call; the dirty bits it sets
     * are handled on a later call.
     */
    public void run()
    {
        if(thread != null)
        {
            // At one tick per 33 ms or more, introTimer = 60 lasts about two seconds, and a blinker
            // cycle of 4 ticks lasts about 132 ms.
            if(System.currentTimeMillis() - time > 33L)
            {
                time = System.currentTimeMillis();
                tick();
            } else
            if((dirty & 1) > 0)
            {
                dirty = (byte)(dirty & -2);
                repaint();
                serviceRepaints();
            }
            // callSerially queues this step again on the UI thread, so the loop repeats until
            // thread is cleared.
            display.callSerially(this);
        }
    }

	/**
	 * Fills the target with a 9-column by 12-row grid of 22×18 tiles from backgroundMaps[map],
	 * using column-major indexing [column][row]. It starts 11 pixels left of the edge, so the grid
	 * spans x -11 to 187 and y 0 to 216. Each tile index selects an 18-pixel band of the chapter's
	 * tile strip; tile 81, for example, draws the strip 1458 pixels up. A 3-pixel black border is
	 * drawn last so it overlaps the outer tiles.
	 */
	private void drawMap(Graphics g, byte map, byte chapter)
    {
        int pixelY = TILE_OFFSET_Y;
        for(int ty = 0; ty < 12; ty++)
        {
            int pixelX = TILE_OFFSET_X;
            for(int tx = 0; tx < 9; tx++)
            {
                g.setClip(pixelX, pixelY, TILE_WIDTH, TILE_HEIGHT);
                g.drawImage(GameScreen.tileSetImages[chapter], pixelX, pixelY - backgroundMaps[map][tx][ty] * TILE_HEIGHT, 0);
                pixelX += TILE_WIDTH;
            }
            pixelY += TILE_HEIGHT;
        }
		
        g.setColor(0);
        // The clip is reset so the border is not limited to the last tile drawn.
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, 3, getHeight());
        g.fillRect(getWidth() - 3, 0, 3, getHeight());
        g.fillRect(0, getHeight() - 3, getWidth(), 3);
        g.fillRect(0, 0, getWidth(), 3);
    }

    /**
     * Reads each of the three slots into game.saveData and copies out byte 0 (mode or empty), byte
     * 1 (index into LevelData.levelNames), the int read from index 14 (play time in ms), byte 27
     * (difficulty) and byte 28 (trial). Each read refills saveData, so a slot's values are copied
     * before the next read.
     */
    public void loadSlots()
    {
        for(int i = 0; i < 3; i++)
        {
			game.readSlot(i);
            exists[i] = game.saveData[0];
            levels[i] = game.saveData[1];
            times[i] = game.readInt(game.saveData, 14);
            difficulties[i] = game.saveData[27];
            trials[i] = game.saveData[28];
        }
    }
	
	public void loadHighScores()
    {
        game.readHighScores(scores);
    }
	
	public void loadTrialTimes()
    {
        game.readTrialTimes(trialTimes);
    }
	
    /**
     * Bit i of unlockMask marks level i + 1 as available. The application property check sets the low
     * 16 bits, which makes every level selectable.
     */
    public void loadUnlocks()
    {
		unlockMask = game.getUnlockedLevels();
		String s1 = game.getAppProperty("JumpCheat");		
        if(s1 != null && s1.equals("GotIt"))
        {
            unlockMask = 65535;
        }
    }

    /**
     * Grey variant of drawText, used for empty save slots.
     */
    private void drawShadowText(Graphics g, String s, int x, int y, int refSize, boolean isBold)
    {
        g.setFont(Font.getFont(0, isBold ? 1 : 0, 0));
        g.setColor(0);
        g.drawString(s, x + 2, y + 1, refSize);
        g.setColor(0xd0d0d0);
        g.drawString(s, x, y, refSize);
    }
	
	/**
	 * H:MM from milliseconds, dropping seconds; 3725000 ms gives 62 whole minutes, so "1:02".
	 */
	public String formatClock(int millis)
    {
        int totalMinutes = millis / 60000;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        if(minutes < 10)
        {
            return String.valueOf(hours) + ":0" + String.valueOf(minutes);
        } else
        {
            return String.valueOf(hours) + ":" + String.valueOf(minutes);
        }
    }
	
    /**
     * H:MM:SS with zero padding on minutes and seconds; 3725000 ms gives 3725 s and 62 min, so
     * hours 1, minutes 2, seconds 5 and "1:02:05".
     */
    public String formatTime(int millis)
    {
        int totalSeconds = millis / 1000;
        int totalMinutes = totalSeconds / 60;
        int hours = totalMinutes / 60;
        int seconds = totalSeconds % 60;
        int minutes = totalMinutes % 60;
        if(seconds < 10 && minutes < 10)
        {
            return String.valueOf(hours) + ":0" + String.valueOf(minutes) + ":0" + String.valueOf(seconds);
        }
        if(seconds < 10)
        {
            return String.valueOf(hours) + ":" + String.valueOf(minutes) + ":0" + String.valueOf(seconds);
        }
        if(minutes < 10)
        {
            return String.valueOf(hours) + ":0" + String.valueOf(minutes) + ":" + String.valueOf(seconds);
        } else
        {
            return String.valueOf(hours) + ":" + String.valueOf(minutes) + ":" + String.valueOf(seconds);
        }
    }

    public void drawSlot(Graphics g, byte slot, int x, int y, int refSize, boolean isBold)
    {
        if(exists[slot] == 0)
        {
            drawShadowText(g, String.valueOf(slot + 1) + ". (empty)", x, y, refSize, false);
        } else
        {
            drawText(g, String.valueOf(slot + 1) + ". " + LevelData.levelNames[levels[slot]] + "  (" + formatClock(times[slot]) + ")", x, y, refSize, isBold);
            if(exists[slot] == 1)
            {
                drawText(g, "   Arcade - " + difficultyName(difficulties[slot]), x, y + 16, refSize, isBold);
            } else
			if(exists[slot] == 2)
            {
                drawText(g, "   Trials " + (trials[slot] + 1) + " - " + difficultyName(difficulties[slot]), x, y + 16, refSize, isBold);
            } else
            if(exists[slot] == 3)
            {
                drawText(g, "   Tutorial", x, y + 16, refSize, isBold);
            }
        }
    }

    /**
     * Maps difficulties 0 to 2 to their labels; any other value gives null.
     */
    private String difficultyName(byte difficulty)
    {
        switch(difficulty)
        {
        case 0:
            return "Easy";

        case 1:
            return "Normal";

        case 2:
            return "Hard";

        default:
            return null;
        }
    }

    /**
     * Decrements unless val is already at min, in which case fallback is returned; list handlers
     * pass the last row as fallback to wrap, e.g. stepDownOr(0, 0, 4) gives 4.
     */
    private byte stepDownOr(byte val, byte min, byte fallback)
    {
        return val > min ? (byte)(val - 1) : fallback;
    }

    /**
     * Mirror of stepDownOr; stepUpOr(2, 2, 0) gives 0, and passing 0 as fallback with max equal to
     * a page's last row wraps back to the top.
     */
    private byte stepUpOr(byte val, byte max, byte fallback)
    {
        return val < max ? (byte)(val + 1) : fallback;
    }

    // number of consecutive unlocked levels from the first
    private byte countLevels()
    {
        // Reloads unlockMask first, then counts set bits from bit 0 until the first clear one, at
        // most 11; a mask of binary 1011 gives 2.
        byte levelCount = 0;
        loadUnlocks();
        for(int i = 0; i < 11 && (unlockMask & 1 << i) > 0; i++)
        {
            levelCount++;
        }

        return levelCount;
    }

    /**
     * Converts the fire key -5 to 53, the code of the 5 key, before dispatch, so both keys reach
     * the handlers as the same select code.
     */
    protected void keyPressed(int keyCode)
    {		
        switch (keyCode)
        {
            case -5:
                keyCode = '5';
                break;
            default:
                break;
        }
        keyPress(keyCode);
    }
}
