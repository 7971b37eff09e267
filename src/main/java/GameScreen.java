import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {

    static short initialOffset = -11;
    static short offsetY = 13;
    static final byte gridRows = 9;
    static final byte COLS = 11;
    static byte tileWidth = 22;
    static byte tileHeight = 18;

    /**
     * Static initializers run in textual order, so this reads offsetY as 13, giving 211, and the
     * next line gives -11 + 198 = 187. They are computed once at class load; later changes to
     * offsetY or initialOffset do not move them.
     */
    static int centerX = offsetY + 198;
    static int centerY = initialOffset + 198;
    /**
     * These eight tables are parallel, ten entries each, read with one shared index. Keep their
     * lengths equal when adding an entry.
     */
    static byte[] baseHeights = {22, 18, 22, 16, 22, 22, 22, 22, 22, 22};
    static byte[] frameHeights = {32, 26, 18, 12, 18, 32, 32, 18, 32, 18};
    static byte[] anchorX = {1, 1, 1, 1, 1, 1, 1, 0, 1, 0};
    static byte[] flagsB = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] eatenFlags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static byte[] heightPad = {2, 2, 2, 2, 2, 2, 2, 1, 2, 1};
    static byte[] drawOffsetX = {0, 2, 0, 0, 0, 0, 0, 1, 0, 0};
    static byte[] drawOffsetY = {-14, -8, -5, -2, -5, -14, -14, 0, -14, 0};


    /**
     * Parallel three-entry tables. scaleByLevel indexes bonusCounts and layerIds with animB, so
     * animB must stay in 0..2.
     */
    static final byte[] bonusCounts = {3, 1, 3};
    static final byte[] layerIds = {2, 1, 8};
    static final short[] fastSpeeds = {1500, 1000, 500};
    static final short[] timeLimits = {750, 500, 300};
    private byte[] bufferU;
    private byte[] bufferV;
    private byte[] bufferW;
    private byte[] levelDataD;
    private ParticleSystem effects = new ParticleSystem();
    private byte currentLevel3;
    private main midlet;
    private Display display;
    private boolean dirty;
    private boolean clearBackground;
    private boolean dirty2;
    private boolean boardFresh;
    private byte bonusTimer;
    private Image backBuffer;
    private short score;
    private Thread gameThread;
    private Random random;
    /**
     * Nine rows of eleven cells, matching gridRows and COLS. itemLayout below has the same shape.
     */
    private byte levelLayout[][]
            = {
            {2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2},
            {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2},
            {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2},
            {1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1},
            {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2},
            {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2},
            {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2},
            {2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2},
            {2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2},};
    private byte itemLayout[][]
            = {
            {0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0},
            {0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 4, 0, 0, 0, 15, 0},
            {0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0},};
    private short[] cellValues;
    /**
     * This allocates 190 * 9 * 11 = 18810 bytes per instance at construction.
     */
    private byte[][][] tileMap = new byte[190][9][11];
    private short currentLevel = -1;
    private short nextLevelId = -1;
    private short lastLevel = -1;
    private byte currentLevel2 = 0;
    private boolean dirty3 = false;
    private short flagWord = -1;
    private byte savedRow = -1;
    private byte savedCol = -1;
    private boolean respawnPending = false;
    private byte[][] boardGrid;
    private byte[][] cellFlags;
    private byte mode;
    public static Image frameImages[];
    private Image shadowImage;
    private short actorXs[];
    private short actorYs[];
    private short actorFrames[];
    private byte actorStates[];
    private byte cellX[];
    private byte cellY[];
    private byte moveDir[];
    private byte actorAnimFrames[];
    private byte actorHitTimers[];
    private byte actorAlive[];
    private byte actorTimers[];
    private byte actorCooldown[];
    private byte actorDelayA[];
    private byte actorSpriteIds[];
    private byte actorDelayB[];
    private byte actorCounts[];
    private short subX[];
    private short subY[];
    private short actorVelXs[];
    private short actorVelYs[];
    private int posX[];
    private int posY[];
    private byte musicTrack;
    private byte col;
    private byte actorLayers[];
    private int actionMask[];
    private byte facingDir = -1;
    private byte hudIcons[];
    private byte hudValues[];
    private byte colHist[];
    private byte cursorLimit;
    private byte hudOffsets[];
    private int colorTable[][];
    private byte nextRowIdx[];
    private byte animPhase = 0;
    private byte frameRate = 80;
    private byte frameOffsets[][][];
    private byte frameEffects[][][];
    private byte frameCounts[][];
    private byte frameDurations[][];
    private short flags2;
    private byte bonusCount;
    private byte shakeTimer;

    private byte maxIndex = 4;
    private byte cellGap = 1;
    /**
     * Field initializers run in declaration order, so maxIndex and cellGap must stay above this
     * line. The result is 4 + 1 + 1 = 6.
     */
    private byte actorCapacity = (byte) (maxIndex + cellGap + 1);

    private byte boardMarginX = maxIndex;
    /**
     * 4 + 1 = 5, which is one below actorCapacity.
     */
    private byte playerIndex = (byte) (boardMarginX + cellGap);
    private short boardWidth;
    private byte bombSlots = 10;
    private byte magicShotCount = 1;
    private Image iconImages[];
    private short bombX[];
    private short bombY[];
    private byte bombState[];
    private byte bombOwner[];
    private byte itemFlags2[];
    /**
     * 6 + 10 = 16. This depends on actorCapacity and bombSlots being declared above it.
     */
    private byte boardHeight = (byte) (actorCapacity + bombSlots);
    private byte moveSpeed = 2;

    private byte SLOT_EMPTY = -1;
    private byte SLOT_SPRITE = 0;
    private byte SLOT_BLOCK = 1;
    private byte bossHealth[];
    private byte bossFrames[];
    private short bossXs[];
    private Image bossImage;
    public static Image bombImage;
    private byte bombCols[];
    private byte bombRows[];
    private byte bombTimers[];
    private short debrisXs[];
    private byte debrisCount;
    private int elapsedTime;
    private int score2;
    public int elapsedMillis;
    public int level;
    long currentTimeMillis;
    long lastTickMillis;
    private byte menuCursor;
    private byte pendingItemIndex;
    private byte difficulty;
    private byte foundRow;
    private byte foundCol;
    private byte gameState;
    private byte ghostTimer;

    static final byte GRID_HALF = 16;
    static final byte GRID_FULL = 24;
    static final byte GRID_EDGE = 27;
    /**
     * These copy the static values (-11 and 13) when the object is built. Later changes to the
     * statics do not reach these fields.
     */
    private short lastTile = initialOffset;
    private short moveCount = offsetY;
    private byte cursorX = 0;
    private byte animFrame = 0;
    private byte confirmCode = -1;
    private byte blinkTimer = 0;
    private byte hintState;
    private short slotValue;
    private int forcedKey;
    private boolean buttonsPressed = false;
    /**
     * Static arrays are shared by every GameScreen instance, and so is currentGraphics below.
     */
    public static Image[] digitImages = new Image[4];
    private byte[] itemCols2;
    private byte[] itemRows2;
    private byte[] frames2;
    private byte[] cellBuffer2;
    private byte[] itemFlags3;
    private short[] counters3;
    public static Image[] explosionImages = new Image[6];
    private byte fillColor = -1;
    private byte levelPhase = -1;
    private byte collectCount = 0;
    private byte bombCount = 0;
    private short collected = 0;
    private boolean inputLocked = false;
    private boolean painting = false;
    private boolean doubled = false;
    private Image messageBuffer;
    private Image boxPartsImage;
    private Image bubbleSmall;
    private Image bubbleLarge;
    private boolean hasSavedGame = false;
    private String message;
    private int lastTick = -1;
    private int lastFrame = -1;
    private String fullText;
    int introIndex = 0;
    private int[] counters2 = new int[4];
    private int[] inputB = new int[4];
    private byte remap = 0;
    private byte animA = 0;
    private byte animB = 0;
    private boolean isScaled = false;


    int lastKeyCode = 0;
    private byte dirs[];
    private byte moveState[];
    private int flags[];
    private byte actorPhase[];
    private byte actorBehavior[];
    private int actorTimer[];
    private int actorMode[];
    private byte rangeArr[];
    static final int scaleTable[][] = {
            {256, 512, 384},
            {256, 256, 640},
            {256, 384, 512},
            {256, 384, 512},
            {256, 256, 256},
            {256, 256, 256},
            {256, 256, 256}
    };
    static final byte flashPattern[] = {1, 1, 0, 1, 1, 1, 1};
    static final byte sizeFlags[] = {0, 1, 0, 1};


    int rowOffset = 0;
    boolean repeatInput = true;
    /**
     * These are parallel eight-entry arrays and must keep the same length.
     */
    int[] columnOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    boolean[] columnVisible = {true, true, true, true, true, true, true, true};
    int[] jitterTable = {5, 5, 4, 4, 3, 2, 1, 0, -1, -2, -3, -4, -4, -5, -5};
    byte screenHeightHint = 88;
    byte textY = 7;
    byte buttonGap = 17;
    byte buttonHeight = 25;

    public static Graphics currentGraphics;

    // value * 30 (with one extra step of 30 at 5), scaled by the ratio picked by animB
    private short scaleByLevel(byte var2) {
        // Example with animB 0: var2 5 gives 5*30 + 30 = 180, then 3*180/2 = 270. With animB 2,
        // the same var2 gives 3*180/8 = 67 because integer division truncates. A negative var2
        // yields a negative result. Any byte value stays well within short range. An animB outside
        // 0..2 throws ArrayIndexOutOfBoundsException.
        return (short) (bonusCounts[this.animB] * (var2 * 30 + (var2 == 5 ? 30 : 0)) / (int) layerIds[this.animB]);
    }

    /**
     * The value is stored without a range check.
     */
    public void setStateCode(byte state) {
        this.remap = state;
    }


}
