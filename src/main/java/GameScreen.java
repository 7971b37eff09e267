import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends FullCanvas implements Runnable {

    static short offsetX = -11;
    static short offsetY = 13;
    static final byte gridRows = 9;
    static final byte COLS = 11;
    static byte tileWidth = 22;
    static byte tileHeight = 18;

    /**
     * Static initializers run in textual order, so this reads offsetY as 13, giving 211, and the
     * next line gives -11 + 198 = 187. They are computed once at class load; later changes to
     * offsetY or offsetX do not move them.
     */
    static int boardEndY = offsetY + 198;
    static int boardEndX = offsetX + 198;
    /**
     * These eight tables are parallel, ten entries each, read with one shared index. Keep their
     * lengths equal when adding an entry.
     */
    static byte[] frameWidths = {22, 18, 22, 16, 22, 22, 22, 22, 22, 22};
    static byte[] frameHeights = {32, 26, 18, 12, 18, 32, 32, 18, 32, 18};
    static byte[] typeOffsetY = {1, 1, 1, 1, 1, 1, 1, 0, 1, 0};
    static byte[] typeOffsetX = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] typeWidth = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static byte[] typeHeight = {2, 2, 2, 2, 2, 2, 2, 1, 2, 1};
    static byte[] drawOffsetX = {0, 2, 0, 0, 0, 0, 0, 1, 0, 0};
    static byte[] drawOffsetY = {-14, -8, -5, -2, -5, -14, -14, 0, -14, 0};


    /**
     * Parallel three-entry tables. scaleByLevel indexes delayNumerators and delayDenominators with
     * difficultyLevel, so difficultyLevel must stay in 0..2.
     */
    static final byte[] delayNumerators = {3, 1, 3};
    static final byte[] delayDenominators = {2, 1, 8};
    static final short[] spawnPeriods = {1500, 1000, 500};
    static final short[] timeLimits = {750, 500, 300};
    private byte[] overlayCellX;
    private byte[] overlayCellY;
    private byte[] overlayTiles;
    private byte[] overlayDirty;
    private ParticleSystem effects = new ParticleSystem();
    private byte trailSystem;
    private main midlet;
    private Display display;
    private boolean dirty;
    private boolean clearBackground;
    private boolean hudDirty;
    private boolean boardFresh;
    private byte bonusTimer;
    private Image hudIconsImage;
    private short pendingScore;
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
    private short[] itemFlags;
    /**
     * This allocates 190 * 9 * 11 = 18810 bytes per instance at construction.
     */
    private byte[][][] tileMap = new byte[190][gridRows][COLS];
    private short currentLevel = -1;
    private short nextLevelId = -1;
    private short lastLevel = -1;
    private byte chapter = 0;
    private boolean resumeAtCheckpoint = false;
    private short checkpointLevel = -1;
    private byte savedRow = -1;
    private byte savedCol = -1;
    private boolean hazardDeath = false;
    private byte[][] boardGrid;
    private byte[][] cellFlags;
    private byte mode;
    public static Image frameImages[];
    private Image shadowImage;
    private short actorFrameIndex[];
    private short actorFrameTicks[];
    private short actorFrames[];
    private byte actorStates[];
    private byte cellX[];
    private byte cellY[];
    private byte moveDir[];
    private byte targetCellX[];
    private byte targetCellY[];
    private byte animStates[];
    private byte actorTimers[];
    private byte actorCooldown[];
    private byte cloakTimers[];
    private byte actorSpriteIds[];
    private byte graceTimers[];
    private byte stunTimers[];
    private short subX[];
    private short subY[];
    private short prevSubX[];
    private short prevSubY[];
    private int posX[];
    private int posY[];
    private byte startRow;
    private byte startCol;
    private byte deathPhases[];
    private int actionMask[];
    private byte facingDir = -1;
    private byte stashedStates[];
    private byte stashedCellX[];
    private byte stashedCellY[];
    private byte stashTimer;
    private byte bobTimers[];
    private int bobDirs[][];
    private byte waitCounters[];
    private byte sequenceIndex = 0;
    private byte sequenceTimer = 80;
    private byte frameOffsets[][][];
    private byte frameEffects[][][];
    private byte frameCounts[][];
    private byte frameDurations[][];
    private short inventory;
    private byte lives;
    private byte shakeTimer;

    private byte maxIndex = 4;
    private byte extraSlots = 1;
    /**
     * Field initializers run in declaration order, so maxIndex and extraSlots must stay above this
     * line. The result is 4 + 1 + 1 = 6.
     */
    private byte actorCapacity = (byte) (maxIndex + extraSlots + 1);

    private byte spawnSlot = maxIndex;
    /**
     * 4 + 1 = 5, which is one below actorCapacity.
     */
    private byte playerIndex = (byte) (spawnSlot + extraSlots);
    private short spawnTimer;
    private byte bombSlots = 10;
    private byte magicShotCount = 1;
    private Image shotImages[];
    private short bombX[];
    private short bombY[];
    private byte bombState[];
    private byte bombOwner[];
    private byte bombSubtype[];
    /**
     * 6 + 10 = 16. This depends on actorCapacity and bombSlots being declared above it.
     */
    private byte drawSlotCount = (byte) (actorCapacity + bombSlots);
    private byte moveSpeed = 2;

    private byte SLOT_EMPTY = -1;
    private byte SLOT_SPRITE = 0;
    private byte SLOT_BLOCK = 1;
    private byte drawSlotKinds[];
    private byte drawSlotIndexes[];
    private short drawSlotDepths[];
    private Image petImage;
    public static Image pickupImage;
    private byte pickupCols[];
    private byte pickupRows[];
    private byte pickupKinds[];
    private short debrisXs[];
    private byte debrisCount;
    private int tallyScore;
    private int totalScore;
    public int elapsedMillis;
    public int chapterMillis;
    long currentTimeMillis;
    long lastTickMillis;
    private byte menuCursor;
    private byte pendingSlot;
    private byte difficulty;
    private byte foundRow;
    private byte foundCol;
    private byte gameState;
    private byte resumeState;

    static final byte STATE_CONFIRM_OVERWRITE = 16;
    static final byte STATE_CONFIRM_LOAD = 24;
    static final byte STATE_CONFIRM_LOAD_GAME_OVER = 27;
    /**
     * These copy the static values (-11 and 13) when the object is built. Later changes to the
     * statics do not reach these fields.
     */
    private short lastTile = offsetX;
    private short transitionFrames = offsetY;
    private byte entryEdge = 0;
    private byte animFrame = 0;
    private byte confirmCode = -1;
    private byte blinkTimer = 0;
    private byte hintState;
    private short screenTimer;
    private int forcedKey;
    private boolean hasButtons = false;
    /**
     * Static arrays are shared by every GameScreen instance, and so is currentGraphics below.
     */
    public static Image[] itemImages = new Image[4];
    private byte[] itemCols;
    private byte[] itemRows;
    private byte[] itemFrames;
    private byte[] itemKinds;
    private byte[] itemActors;
    private short[] itemTimers;
    public static Image[] tileSetImages = new Image[6];
    private byte tileSet = -1;
    private byte nextTileSet = -1;
    private byte collectCount = 0;
    private byte bombCount = 0;
    private short stunCount = 0;
    private boolean inputLocked = false;
    private boolean painting = false;
    private boolean invulnerable = false;
    private Image messageBuffer;
    private Image boxPartsImage;
    private Image faceImage;
    private Image shieldImage;
    private boolean messageShowing = false;
    private String message;
    private int nextTextIndex = -1;
    private int pageStartIndex = -1;
    private String fullText;
    int lineY = 0;
    private int[] tallyShown = new int[4];
    private int[] tallyTargets = new int[4];
    private byte remap = 0;
    private byte animA = 0;
    private byte difficultyLevel = 0;
    private boolean showFace = false;


    int lastKeyCode = 0;
    private byte dirs[];
    private byte moveState[];
    private int flags[];
    private byte actorPhase[];
    private byte actorBehavior[];
    private int actorTimer[];
    private int actorMode[];
    private byte fireCooldowns[];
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
    int[] letterPhases = {0, 1, 2, 3, 4, 5, 6, 7};
    boolean[] letterRising = {true, true, true, true, true, true, true, true};
    int[] jitterTable = {5, 5, 4, 4, 3, 2, 1, 0, -1, -2, -3, -4, -4, -5, -5};
    byte textX = 88;
    byte textY = 7;
    byte textAnchor = Graphics.TOP | Graphics.HCENTER;
    byte lineLength = 25;

    public static Graphics currentGraphics;

    // value * 30 (with one extra step of 30 at 5), scaled by the ratio picked by difficultyLevel
    private short scaleByLevel(byte value) {
        // Example with difficultyLevel 0: value 5 gives 5*30 + 30 = 180, then 3*180/2 = 270. With
        // difficultyLevel 2, the same value gives 3*180/8 = 67 because integer division truncates.
        // A negative value yields a negative result. Any byte value stays well within short range.
        // A difficultyLevel outside 0..2 throws ArrayIndexOutOfBoundsException.
        return (short) (delayNumerators[this.difficultyLevel] * (value * 30 + (value == 5 ? 30 : 0)) / delayDenominators[this.difficultyLevel]);
    }

    /**
     * The value is stored without a range check.
     */
    public void setRemap(byte state) {
        this.remap = state;
    }

    public GameScreen(main midlet) {
        SplashCanvas.progress += 5;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        random = new Random();

        // This is a new static array on every construction, so the null checks on frameImages
        // below always load, and all instances share the replaced array.
        frameImages = new Image[9];

        // All loads share one try. The first IOException skips every load after it, leaves those
        // images null, and still lets construction continue.
        try {
            if (hudIconsImage == null) {
                hudIconsImage = ResourceUtil.loadImage("/hud_icons.png");
            }
            // tileSetImages is static, so an image loaded by an earlier instance is kept. Only
            // indexes 0, 2, 4 and 5 are filled here.
            if (tileSetImages[0] == null) {
                tileSetImages[0] = ResourceUtil.loadImage("/1_dungeon_tile_set.png");
            }
            SplashCanvas.progress += 5;
            if (tileSetImages[2] == null) {
                tileSetImages[2] = ResourceUtil.loadImage("/3_hogwarts_exterior_tile_set.png");
            }
            if (tileSetImages[4] == null) {
                tileSetImages[4] = ResourceUtil.loadImage("/5_dark_forest_tile_set.png");
            }
            SplashCanvas.progress += 5;
            if (tileSetImages[5] == null) {
                tileSetImages[5] = ResourceUtil.loadImage("/6_greenhouse_tile_set.png");
            }
            SplashCanvas.progress += 5;
            if (pickupImage == null) {
                pickupImage = ResourceUtil.loadImage("/sprite_pickups.png");
            }
            if (frameImages[0] == null) {
                frameImages[0] = ResourceUtil.loadImage("/sprite_harry_animations.png");
            }
            if (frameImages[8] == null) {
                frameImages[8] = ResourceUtil.loadImage("/sprite_harry_lantern_effect_animaitions.png");
            }
            SplashCanvas.progress += 5;
            if (frameImages[1] == null) {
                frameImages[1] = ResourceUtil.loadImage("/sprite_dementor_animations.png");
            }
            if (frameImages[2] == null) {
                frameImages[2] = ResourceUtil.loadImage("/sprite_spider_animations.png");
            }
            SplashCanvas.progress += 5;
            if (frameImages[3] == null) {
                frameImages[3] = ResourceUtil.loadImage("/sprite_tiny_spiders.png");
            }
            if (frameImages[4] == null) {
                frameImages[4] = ResourceUtil.loadImage("/sprite_cobra.png");
            }
            if (frameImages[5] == null) {
                frameImages[5] = ResourceUtil.loadImage("/sprite_blue_imp_animations.png");
            }
            SplashCanvas.progress += 5;
            if (frameImages[6] == null) {
                frameImages[6] = ResourceUtil.loadImage("/sprite_ogre_animations.png");
            }
            if (frameImages[7] == null) {
                frameImages[7] = ResourceUtil.loadImage("/sprite_owl.png");
            }
            if (petImage == null) {
                petImage = ResourceUtil.loadImage("/sprite_scabbers.png");
            }
            SplashCanvas.progress += 5;
            if (shadowImage == null) {
                shadowImage = ResourceUtil.loadImage("/shadow.png");
            }

            // No null check here, so these four images are reloaded on every construction. Index 1
            // is written last.
            itemImages[0] = ResourceUtil.loadImage("/sprite_trap_door_exit.png");
            itemImages[2] = ResourceUtil.loadImage("/sprite_cave_exit.png");
            itemImages[3] = ResourceUtil.loadImage("/sprite_green_house_exit.png");
            itemImages[1] = ResourceUtil.loadImage("/sprite_materialize_effect.png");
            SplashCanvas.progress += 5;

            messageBuffer = ResourceUtil.createImage(176, 48);
            boxPartsImage = ResourceUtil
                    .loadImage("/boxparts.png");
            faceImage = ResourceUtil
                    .loadImage("/HarryFace.png");
            shieldImage = ResourceUtil.loadImage("/shield.png");
        } catch (IOException ignored) {
        }

        SplashCanvas.progress += 5;

        bombX = new short[bombSlots];
        bombY = new short[bombSlots];
        bombState = new byte[bombSlots];
        bombOwner = new byte[bombSlots];
        bombSubtype = new byte[bombSlots];
        // Sized by magicShotCount, which is 1, so only shotImages[0] exists. It must be allocated
        // before the load below.
        shotImages = new Image[magicShotCount];
        drawSlotKinds = new byte[drawSlotCount];
        drawSlotIndexes = new byte[drawSlotCount];
        drawSlotDepths = new short[drawSlotCount];
        SplashCanvas.progress += 5;
        itemCols = new byte[20];
        itemRows = new byte[20];
        itemFrames = new byte[20];
        itemKinds = new byte[20];
        itemActors = new byte[20];
        itemTimers = new short[20];
        overlayCellX = new byte[10];
        overlayCellY = new byte[10];
        overlayTiles = new byte[10];
        overlayDirty = new byte[10];
        SplashCanvas.progress += 5;
        deathPhases = new byte[actorCapacity];
        cellX = new byte[actorCapacity];
        cellY = new byte[actorCapacity];
        actorFrameIndex = new short[actorCapacity];
        actorFrameTicks = new short[actorCapacity];
        actorFrames = new short[actorCapacity];
        moveDir = new byte[actorCapacity];
        actorTimers = new byte[actorCapacity];
        actorCooldown = new byte[actorCapacity];
        subX = new short[actorCapacity];
        subY = new short[actorCapacity];
        SplashCanvas.progress += 5;
        prevSubX = new short[actorCapacity];
        prevSubY = new short[actorCapacity];
        cloakTimers = new byte[actorCapacity];
        actorSpriteIds = new byte[actorCapacity];
        graceTimers = new byte[actorCapacity];
        targetCellX = new byte[actorCapacity];
        targetCellY = new byte[actorCapacity];
        animStates = new byte[actorCapacity];
        actorStates = new byte[actorCapacity];
        stunTimers = new byte[actorCapacity];
        SplashCanvas.progress += 5;
        // These three arrays have maxIndex + extraSlots = 5 entries, one fewer than the per-actor
        // arrays.
        stashedStates = new byte[maxIndex + extraSlots];
        stashedCellX = new byte[maxIndex + extraSlots];
        stashedCellY = new byte[maxIndex + extraSlots];
        posX = new int[actorCapacity];
        posY = new int[actorCapacity];
        SplashCanvas.progress += 5;
        // frameOffsets and frameEffects hold 9 sprites, which matches the 9 frameImages sheets.
        // Each has 9 animation slots and up to 7 frames. A frameCounts value above 7 would read
        // past the last frame index. Entries that are never set stay 0, which includes animations
        // 6 and 7 of every sprite.
        frameOffsets = new byte[9][9][7];
        frameEffects = new byte[9][9][7];
        frameCounts = new byte[9][9];
        frameDurations = new byte[9][9];
        SplashCanvas.progress += 5;
        actionMask = new int[actorCapacity];
        itemFlags = new short[219];
        boardGrid = new byte[gridRows][COLS];
        cellFlags = new byte[gridRows][COLS];

        // Called only after every array above it has been allocated.
        allocArrays();

        // This is its own try, so a failure in the first block does not skip this load, and a
        // failure here does not affect the earlier images.
        try {
            shotImages[0] = ResourceUtil.loadImage("/sprite_magic_shot_right.png");
        } catch (IOException ignored) {
        }
        SplashCanvas.progress += 10;
        // These are fixed at 16 by a literal. They do not follow drawSlotCount, even though that
        // value is also 16.
        pickupCols = new byte[16];
        pickupRows = new byte[16];
        pickupKinds = new byte[16];
        debrisXs = new short[16];

        trailSystem = effects.spawn((byte) 2, 0, 0, 0, (byte) 11);

        // Animation tables, indexed [sprite][animation][frame]
        frameOffsets[0][0][0] = 0;
        frameEffects[0][0][0] = 0;
        frameOffsets[0][0][1] = 1;
        frameEffects[0][0][1] = 0;
        frameOffsets[0][0][2] = 2;
        frameEffects[0][0][2] = 0;
        frameOffsets[0][0][3] = 1;
        frameEffects[0][0][3] = 0;
        frameCounts[0][0] = 4;
        frameDurations[0][0] = 1;

        frameOffsets[0][1][0] = 3;
        frameEffects[0][1][0] = 0;
        frameOffsets[0][1][1] = 4;
        frameEffects[0][1][1] = 0;
        frameOffsets[0][1][2] = 5;
        frameEffects[0][1][2] = 0;
        frameOffsets[0][1][3] = 4;
        frameEffects[0][1][3] = 0;
        frameCounts[0][1] = 4;
        frameDurations[0][1] = 1;

        // Animation 3 shows the same frames as animation 2 (6, 7), but with effect 5 instead of 0.
        frameOffsets[0][3][0] = 6;
        frameEffects[0][3][0] = 5;
        frameOffsets[0][3][1] = 7;
        frameEffects[0][3][1] = 5;
        frameCounts[0][3] = 2;
        frameDurations[0][3] = 1;

        frameOffsets[0][2][0] = 6;
        frameEffects[0][2][0] = 0;
        frameOffsets[0][2][1] = 7;
        frameEffects[0][2][1] = 0;
        frameCounts[0][2] = 2;
        frameDurations[0][2] = 1;

        // Animation 5 repeats animation 4's frames (8, 8, 7) with effect 5. Frame 8 is listed
        // twice, so it stays on screen for two steps of duration 4.
        frameOffsets[0][5][0] = 8;
        frameEffects[0][5][0] = 5;
        frameOffsets[0][5][1] = 8;
        frameEffects[0][5][1] = 5;
        frameOffsets[0][5][2] = 7;
        frameEffects[0][5][2] = 5;
        frameCounts[0][5] = 3;
        frameDurations[0][5] = 4;

        frameOffsets[0][4][0] = 8;
        frameEffects[0][4][0] = 0;
        frameOffsets[0][4][1] = 8;
        frameEffects[0][4][1] = 0;
        frameOffsets[0][4][2] = 7;
        frameEffects[0][4][2] = 0;
        frameCounts[0][4] = 3;
        frameDurations[0][4] = 4;

        // A seven-frame sequence uses the whole third dimension of the table. Only its fourth
        // frame (index 3) carries effect 5.
        frameOffsets[0][8][0] = 1;
        frameEffects[0][8][0] = 0;
        frameOffsets[0][8][1] = 7;
        frameEffects[0][8][1] = 0;
        frameOffsets[0][8][2] = 4;
        frameEffects[0][8][2] = 0;
        frameOffsets[0][8][3] = 7;
        frameEffects[0][8][3] = 5;
        frameOffsets[0][8][4] = 1;
        frameEffects[0][8][4] = 0;
        frameOffsets[0][8][5] = 7;
        frameEffects[0][8][5] = 0;
        frameOffsets[0][8][6] = 4;
        frameEffects[0][8][6] = 0;
        frameCounts[0][8] = 7;
        frameDurations[0][8] = 2;

        // Sprite 8 copies sprite 0 entry for entry. The one difference is frameDurations for
        // animation 8, which is 1 here and 2 for sprite 0.
        frameOffsets[8][0][0] = 0;
        frameEffects[8][0][0] = 0;
        frameOffsets[8][0][1] = 1;
        frameEffects[8][0][1] = 0;
        frameOffsets[8][0][2] = 2;
        frameEffects[8][0][2] = 0;
        frameOffsets[8][0][3] = 1;
        frameEffects[8][0][3] = 0;
        frameCounts[8][0] = 4;
        frameDurations[8][0] = 1;

        frameOffsets[8][1][0] = 3;
        frameEffects[8][1][0] = 0;
        frameOffsets[8][1][1] = 4;
        frameEffects[8][1][1] = 0;
        frameOffsets[8][1][2] = 5;
        frameEffects[8][1][2] = 0;
        frameOffsets[8][1][3] = 4;
        frameEffects[8][1][3] = 0;
        frameCounts[8][1] = 4;
        frameDurations[8][1] = 1;

        frameOffsets[8][3][0] = 6;
        frameEffects[8][3][0] = 5;
        frameOffsets[8][3][1] = 7;
        frameEffects[8][3][1] = 5;
        frameCounts[8][3] = 2;
        frameDurations[8][3] = 1;

        frameOffsets[8][2][0] = 6;
        frameEffects[8][2][0] = 0;
        frameOffsets[8][2][1] = 7;
        frameEffects[8][2][1] = 0;
        frameCounts[8][2] = 2;
        frameDurations[8][2] = 1;

        frameOffsets[8][5][0] = 8;
        frameEffects[8][5][0] = 5;
        frameOffsets[8][5][1] = 8;
        frameEffects[8][5][1] = 5;
        frameOffsets[8][5][2] = 7;
        frameEffects[8][5][2] = 5;
        frameCounts[8][5] = 3;
        frameDurations[8][5] = 4;

        frameOffsets[8][4][0] = 8;
        frameEffects[8][4][0] = 0;
        frameOffsets[8][4][1] = 8;
        frameEffects[8][4][1] = 0;
        frameOffsets[8][4][2] = 7;
        frameEffects[8][4][2] = 0;
        frameCounts[8][4] = 3;
        frameDurations[8][4] = 4;

        frameOffsets[8][8][0] = 1;
        frameEffects[8][8][0] = 0;
        frameOffsets[8][8][1] = 7;
        frameEffects[8][8][1] = 0;
        frameOffsets[8][8][2] = 4;
        frameEffects[8][8][2] = 0;
        frameOffsets[8][8][3] = 7;
        frameEffects[8][8][3] = 5;
        frameOffsets[8][8][4] = 1;
        frameEffects[8][8][4] = 0;
        frameOffsets[8][8][5] = 7;
        frameEffects[8][8][5] = 0;
        frameOffsets[8][8][6] = 4;
        frameEffects[8][8][6] = 0;
        frameCounts[8][8] = 7;
        frameDurations[8][8] = 1;

        // Each animation of sprite 1 is a single frame. Animations 2 and 3 share frame 2 and
        // differ only in effect.
        frameOffsets[1][0][0] = 0;
        frameEffects[1][0][0] = 0;
        frameCounts[1][0] = 1;
        frameDurations[1][0] = 1;

        frameOffsets[1][1][0] = 1;
        frameEffects[1][1][0] = 0;
        frameCounts[1][1] = 1;
        frameDurations[1][1] = 1;

        frameOffsets[1][3][0] = 2;
        frameEffects[1][3][0] = 5;
        frameCounts[1][3] = 1;
        frameDurations[1][3] = 1;

        frameOffsets[1][2][0] = 2;
        frameEffects[1][2][0] = 0;
        frameCounts[1][2] = 1;
        frameDurations[1][2] = 1;

        frameOffsets[2][0][0] = 0;
        frameEffects[2][0][0] = 0;
        frameOffsets[2][0][1] = 1;
        frameEffects[2][0][1] = 0;
        frameCounts[2][0] = 2;
        frameDurations[2][0] = 1;

        frameOffsets[2][1][0] = 2;
        frameEffects[2][1][0] = 0;
        frameOffsets[2][1][1] = 3;
        frameEffects[2][1][1] = 0;
        frameCounts[2][1] = 2;
        frameDurations[2][1] = 1;

        frameOffsets[2][3][0] = 4;
        frameEffects[2][3][0] = 5;
        frameOffsets[2][3][1] = 5;
        frameEffects[2][3][1] = 5;
        frameCounts[2][3] = 2;
        frameDurations[2][3] = 1;

        // Animation 2 plays animation 3's frames in reverse order (5, 4) and without effect 5.
        frameOffsets[2][2][0] = 5;
        frameEffects[2][2][0] = 0;
        frameOffsets[2][2][1] = 4;
        frameEffects[2][2][1] = 0;
        frameCounts[2][2] = 2;
        frameDurations[2][2] = 1;

        frameOffsets[3][0][0] = 2;
        frameEffects[3][0][0] = 0;
        frameOffsets[3][0][1] = 3;
        frameEffects[3][0][1] = 0;
        frameCounts[3][0] = 2;
        frameDurations[3][0] = 1;

        frameOffsets[3][1][0] = 4;
        frameEffects[3][1][0] = 0;
        frameOffsets[3][1][1] = 5;
        frameEffects[3][1][1] = 0;
        frameCounts[3][1] = 2;
        frameDurations[3][1] = 1;

        // Same pattern as the previous sprite: animation 3 is animation 2 reversed (1, 0), with
        // effect 5 added.
        frameOffsets[3][3][0] = 1;
        frameEffects[3][3][0] = 5;
        frameOffsets[3][3][1] = 0;
        frameEffects[3][3][1] = 5;
        frameCounts[3][3] = 2;
        frameDurations[3][3] = 1;

        frameOffsets[3][2][0] = 0;
        frameEffects[3][2][0] = 0;
        frameOffsets[3][2][1] = 1;
        frameEffects[3][2][1] = 0;
        frameCounts[3][2] = 2;
        frameDurations[3][2] = 1;

        frameOffsets[4][0][0] = 0;
        frameEffects[4][0][0] = 0;
        frameOffsets[4][0][1] = 1;
        frameEffects[4][0][1] = 0;
        frameOffsets[4][0][2] = 1;
        frameEffects[4][0][2] = 0;
        frameCounts[4][0] = 3;
        frameDurations[4][0] = 4;

        frameOffsets[4][1][0] = 0;
        frameEffects[4][1][0] = 0;
        frameOffsets[4][1][1] = 1;
        frameEffects[4][1][1] = 0;
        frameOffsets[4][1][2] = 1;
        frameEffects[4][1][2] = 0;
        frameCounts[4][1] = 3;
        frameDurations[4][1] = 4;

        frameOffsets[4][3][0] = 0;
        frameEffects[4][3][0] = 0;
        frameOffsets[4][3][1] = 1;
        frameEffects[4][3][1] = 0;
        frameOffsets[4][3][2] = 1;
        frameEffects[4][3][2] = 0;
        frameCounts[4][3] = 3;
        frameDurations[4][3] = 4;

        // For this sprite, animation 2 carries effect 5 rather than animation 3. Animations 0, 1
        // and 3 are identical.
        frameOffsets[4][2][0] = 0;
        frameEffects[4][2][0] = 5;
        frameOffsets[4][2][1] = 1;
        frameEffects[4][2][1] = 5;
        frameOffsets[4][2][2] = 1;
        frameEffects[4][2][2] = 5;
        frameCounts[4][2] = 3;
        frameDurations[4][2] = 4;

        frameOffsets[5][0][0] = 0;
        frameEffects[5][0][0] = 0;
        frameOffsets[5][0][1] = 1;
        frameEffects[5][0][1] = 0;
        frameCounts[5][0] = 2;
        frameDurations[5][0] = 4;

        frameOffsets[5][1][0] = 4;
        frameEffects[5][1][0] = 0;
        frameOffsets[5][1][1] = 5;
        frameEffects[5][1][1] = 0;
        frameCounts[5][1] = 2;
        frameDurations[5][1] = 4;

        frameOffsets[5][3][0] = 2;
        frameEffects[5][3][0] = 5;
        frameOffsets[5][3][1] = 3;
        frameEffects[5][3][1] = 5;
        frameCounts[5][3] = 2;
        frameDurations[5][3] = 4;

        frameOffsets[5][2][0] = 2;
        frameEffects[5][2][0] = 0;
        frameOffsets[5][2][1] = 3;
        frameEffects[5][2][1] = 0;
        frameCounts[5][2] = 2;
        frameDurations[5][2] = 4;

        // Each frame index appears twice, so with a duration of 1 every image still holds for two
        // steps.
        frameOffsets[6][0][0] = 0;
        frameEffects[6][0][0] = 0;
        frameOffsets[6][0][1] = 0;
        frameEffects[6][0][1] = 0;
        frameOffsets[6][0][2] = 1;
        frameEffects[6][0][2] = 0;
        frameOffsets[6][0][3] = 1;
        frameEffects[6][0][3] = 0;
        frameCounts[6][0] = 4;
        frameDurations[6][0] = 1;

        frameOffsets[6][1][0] = 2;
        frameEffects[6][1][0] = 0;
        frameOffsets[6][1][1] = 2;
        frameEffects[6][1][1] = 0;
        frameOffsets[6][1][2] = 3;
        frameEffects[6][1][2] = 0;
        frameOffsets[6][1][3] = 3;
        frameEffects[6][1][3] = 0;
        frameCounts[6][1] = 4;
        frameDurations[6][1] = 1;

        // Animation 3 is animation 2's sequence reversed (5, 5, 4, 4) with effect 5.
        frameOffsets[6][3][0] = 5;
        frameEffects[6][3][0] = 5;
        frameOffsets[6][3][1] = 5;
        frameEffects[6][3][1] = 5;
        frameOffsets[6][3][2] = 4;
        frameEffects[6][3][2] = 5;
        frameOffsets[6][3][3] = 4;
        frameEffects[6][3][3] = 5;
        frameCounts[6][3] = 4;
        frameDurations[6][3] = 1;

        frameOffsets[6][2][0] = 4;
        frameEffects[6][2][0] = 0;
        frameOffsets[6][2][1] = 4;
        frameEffects[6][2][1] = 0;
        frameOffsets[6][2][2] = 5;
        frameEffects[6][2][2] = 0;
        frameOffsets[6][2][3] = 5;
        frameEffects[6][2][3] = 0;
        frameCounts[6][2] = 4;
        frameDurations[6][2] = 1;

        // All four animations of sprite 7 are the same two frames with a duration of 8. Its
        // animation 1 is filled before animation 0.
        frameOffsets[7][1][0] = 0;
        frameEffects[7][1][0] = 0;
        frameOffsets[7][1][1] = 1;
        frameEffects[7][1][1] = 0;
        frameCounts[7][1] = 2;
        frameDurations[7][1] = 8;

        frameOffsets[7][0][0] = 0;
        frameEffects[7][0][0] = 0;
        frameOffsets[7][0][1] = 1;
        frameEffects[7][0][1] = 0;
        frameCounts[7][0] = 2;
        frameDurations[7][0] = 8;

        frameOffsets[7][3][0] = 0;
        frameEffects[7][3][0] = 0;
        frameOffsets[7][3][1] = 1;
        frameEffects[7][3][1] = 0;
        frameCounts[7][3] = 2;
        frameDurations[7][3] = 8;

        frameOffsets[7][2][0] = 0;
        frameEffects[7][2][0] = 0;
        frameOffsets[7][2][1] = 1;
        frameEffects[7][2][1] = 0;
        frameCounts[7][2] = 2;
        frameDurations[7][2] = 8;

        loadLayout();

        // This last step brings the total of the constructor's progress increments to 100.
        SplashCanvas.progress += 10;
    }

    /**
     * Starts the level chosen by startChapter and sets a fresh checkpoint at its start cell.
     * startDifficulty becomes the difficulty, and startScore seeds both tallyScore and totalScore.
     */
    public void startLevel(int i, int startChapter, int startDifficulty, int startScore)
    {
        chapter = (byte)startChapter;
        currentLevel = LevelData.firstLevel[chapter];
        nextLevelId = currentLevel;
        lastLevel = currentLevel;

        // tile value 125 marks the start cell
        for (byte y = 0; y < gridRows; y++)
            for (byte x = 0; x < COLS; x++)
                if (tileMap[LevelData.mapIndex[currentLevel]][y][x] == 125) { startRow = y; startCol = x; break; }

        resumeAtCheckpoint = false;

        // The start cell is the first 125 in the last row that holds one, because the break leaves
        // only the column loop. If the layout has no 125, startRow and startCol keep their old
        // values. Either way, that cell becomes the checkpoint here.
        checkpointLevel = currentLevel;
        savedRow = startRow;
        savedCol = startCol;

        difficultyLevel = midlet.selectedDifficulty;

        // Bit 64 of the level flags selects mode 1, which marks the whole 9 by 11 board and clears
        // every cell flag. Otherwise mode 0 places a rectangle over the same area.
        if ((LevelData.levelFlags[currentLevel] & 64) > 0) {
            mode = 1;
            markRegion(0, 0, gridRows, COLS);
            for(int y3 = 0;y3 < gridRows;y3++){
                for(int x3 = 0;x3 < COLS;x3++){
                    cellFlags[y3][x3] = 0;
                }
            }
        } else {
            mode =    0;
            placeRect(0, 0, gridRows, COLS, false, false);
        }

        tileSet = LevelData.levelColor[currentLevel];
        nextTileSet = LevelData.levelColor[currentLevel];

        dirty = true;
        boardFresh = false;

        difficulty = (byte)startDifficulty;

        // All 219 entries, from 218 down to 0, get the largest short value, so itemFlags must
        // hold at least 219.
        for (int i3 = 218; i3 >= 0; i3--) { itemFlags[i3]  = 32767; }

        for(byte i2 = 0; i2 < 20; i2++) {
            itemKinds[i2] = -1;
        }

        // Clears the first 16 entries of these four arrays. (byte)255 stores -1.
        for (int i3 = 15; i3 >= 0; i3--)
            { pickupRows[i3] = pickupCols[i3] = (byte)(debrisXs[i3] = 0); pickupKinds[i3] = (byte)(255); }
        // Runs once per bomb slot, 10 here. State and owner get -1 through the (byte)255 cast.
        for (int i3 = bombSlots - 1; i3 >= 0; i3--)
            { bombState[i3] = (byte)(255); bombY[i3] = bombX[i3] = 0; bombOwner[i3] = (byte)(255); bombSubtype[i3] = 0; }

        buildLevel(currentLevel);


        lives = 5;

        byte indx = playerIndex;

        cellX       [     indx]         = targetCellX[indx]     = startRow;
        cellY       [     indx]         = targetCellY[indx]     = startCol;
        actorFrameIndex     [     indx]         = 1;
        actorFrameTicks     [     indx]         = 0;
        moveDir     [     indx]         = 1;
        animStates  [     indx]         = 2;
        subX        [     indx]         =
        subY        [     indx]         =
        actorFrames [     indx]         =
        actorTimers [     indx]         =
        actorCooldown[    indx]         =
        cloakTimers [     indx]         =
        graceTimers [     indx]         =     0;
        prevSubX  [     indx]         =
        prevSubY  [     indx]         =     1;
        debrisCount                     =     0;
        tallyScore  =     startScore;
        totalScore  =     startScore;
        deathPhases [     indx]         =
        actorSpriteIds [  indx]         =
        actorStates[      indx]         =     0;

        actionMask[              indx ] =     1;


        inventory = 0;

        if(difficultyLevel==0)
        {
            inventory|=2;
        }

        // Counts down from maxIndex-1, so with maxIndex 4 it resets slots 3, 2, 1 and 0. Unlike
        // the player, these start with state -1 and a prevSubX of 256.
        for (byte i2 = (byte)(maxIndex-1); i2 >= 0; i2--) {
            cellX       [          i2]   =    targetCellX[         i2]   =    startRow;
            cellY       [          i2]   =    targetCellY[         i2]   =    startCol;
            actorFrameTicks     [          i2]   =    actorFrameIndex[           i2]   =    0;
            moveDir     [          i2]   =    1;

            animStates  [          i2]   =    2;

            subX        [          i2]   =    prevSubX[        i2]   =    256;
            subY        [          i2]   =    prevSubY[        i2]   =    0;

            actorFrames [          i2]   =
            actorTimers [          i2]   =     actorCooldown[    i2]   =
            cloakTimers [          i2]   =     graceTimers[      i2]   =
            deathPhases [          i2]   =
            actorSpriteIds [       i2]   =     0;
            actorStates[           i2]   =     -1;
        }

        cellX   [  spawnSlot]   =
        targetCellX[  spawnSlot]   =
        startRow;
        cellY   [  spawnSlot]   =
        targetCellY[  spawnSlot]   =
        startCol;
        actorFrameTicks[  spawnSlot]   =
        actorFrameIndex[  spawnSlot]   =
        0;
        moveDir[  spawnSlot]   =
        1;

        animStates[  spawnSlot]   =     2;

        subX[  spawnSlot]   =
        prevSubX[  spawnSlot]   =     256;

        subY[  spawnSlot]   =
        prevSubY[  spawnSlot]   =     0;

        actorFrames[  spawnSlot]   =
        actorTimers[  spawnSlot]   =
        actorCooldown[  spawnSlot]   =
        cloakTimers[  spawnSlot]   =
        graceTimers[  spawnSlot]   =
        deathPhases[  spawnSlot]   =
        actorSpriteIds[  spawnSlot]   =
        0;

        actorStates[  spawnSlot]   =    -1;

        // Every slot from drawSlotCount-1 down to 0 starts as SLOT_EMPTY.
        for (byte b1 = (byte)(drawSlotCount - 1); b1 >= 0; b1--) {
            drawSlotKinds[b1] = SLOT_EMPTY;
            drawSlotDepths[b1] = drawSlotIndexes[b1] = 0;
        }

        markRegion(0, 0, gridRows, COLS);
        stunCount =
                collectCount =
                        bombCount        = 0;
        chapterMillis = 0;




        // Only startChapter equal to 1 opens in state 29 with the intro text. Every other start goes straight
        // to state 2 with screenTimer 60.
        if(chapter==1)
        {

            gameState = 29;
            screenTimer = 0;



            menuCursor = 0;
            lineY = 0;
            nextTextIndex = 0;
            pageStartIndex   = 0;

            fullText = "Crookshanks, Hermione Granger's ginger cat, and Scabbers, Ron Weasley's pet rat, are at it again. Scabbers has been missing for a couple days and Ron is uneasy. Hermione insists that her cat has done nothing wrong, but, just in case, the three friends have agreed to split up and comb the area around Hogwarts for any sign of the missing rat. Harry Potter begins his search after wishing the others good luck...";
        }else{
            gameState = 2;
            screenTimer = 60;
        }

        lastTickMillis = System.currentTimeMillis();
        inputLocked = false;
        hintState = 2;

        clearBackground = true;
        hudDirty = true;
    }

    /**
     * Restarts the level chosen by startChapter. Unlike startLevel, it leaves itemFlags, lives, inventory,
     * difficultyLevel, chapterMillis and the collected counters as they were. It always enters state 2 and never
     * shows the intro text.
     */
    public void restartLevel(int i, int startChapter, int startDifficulty, int startScore)
    {
        chapter = (byte)startChapter;
        currentLevel = LevelData.firstLevel[chapter];
        nextLevelId = currentLevel;
        lastLevel = currentLevel;

        // tile value 125 marks the start cell
        for (byte y = 0; y < gridRows; y++)
            for (byte x = 0; x < COLS; x++)
                if (tileMap[LevelData.mapIndex[currentLevel]][y][x] == 125) { startRow = y; startCol = x; break; }

        // When resumeAtCheckpoint is set, the stored level and cell override the start cell just found.
        // Otherwise that level and start cell become the checkpoint.
        if(resumeAtCheckpoint)
        {
            currentLevel = checkpointLevel;
            nextLevelId = checkpointLevel;
            lastLevel = checkpointLevel;
            startRow = savedRow;
            startCol = savedCol;
        }else
        {
            checkpointLevel = currentLevel;
            savedRow = startRow;
            savedCol = startCol;
        }

        if ((LevelData.levelFlags[currentLevel] & 64) > 0) {
            mode = 1;
            markRegion(0, 0, gridRows, COLS);
            for(int y3 = 0;y3 < gridRows;y3++){
                for(int x3 = 0;x3 < COLS;x3++){
                    cellFlags[y3][x3] = 0;
                }
            }
        } else {
            mode =    0;
            placeRect(0, 0, gridRows, COLS, false, false);
        }

        tileSet = LevelData.levelColor[currentLevel];
        nextTileSet = LevelData.levelColor[currentLevel];

        dirty = true;
        boardFresh = false;

        difficulty = (byte)startDifficulty;

        for(byte i2 = 0; i2 < 20; i2++) {
            itemKinds[i2] = -1;
        }

        for (int i3 = 15; i3 >= 0; i3--)
            { pickupRows[i3] = pickupCols[i3] = (byte)(debrisXs[i3] = 0); pickupKinds[i3] = (byte)(255); }
        for (int i3 = bombSlots - 1; i3 >= 0; i3--)
            { bombState[i3] = (byte)(255); bombY[i3] = bombX[i3] = 0; bombOwner[i3] = (byte)(255); bombSubtype[i3] = 0; }

        buildLevel(currentLevel);


        byte indx = playerIndex;


        cellX       [     indx]         = targetCellX[indx]     = startRow;
        cellY       [     indx]         = targetCellY[indx]     = startCol;
        actorFrameIndex     [     indx]         = 1;
        actorFrameTicks     [     indx]         = 0;
        moveDir     [     indx]         = 1;
        animStates  [     indx]         = 2;
        subX        [     indx]         =
        subY        [     indx]         =
        actorFrames [     indx]         =
        actorTimers [     indx]         =
        actorCooldown[    indx]         =
        cloakTimers [     indx]         =
        graceTimers [     indx]         =     0;
        prevSubX  [     indx]         =
        prevSubY  [     indx]         =     1;
        debrisCount                     =     0;
        tallyScore  =     startScore;
        totalScore  =     startScore;
        deathPhases [     indx]         =
        actorSpriteIds [  indx]         =
        actorStates[      indx]         =     0;

        actionMask[              indx ] =     1;


        for (byte i2 = (byte)(maxIndex-1); i2 >= 0; i2--) {
            cellX       [          i2]   =    targetCellX[         i2]   =    startRow;
            cellY       [          i2]   =    targetCellY[         i2]   =    startCol;
            actorFrameTicks     [          i2]   =    actorFrameIndex[           i2]   =    0;
            moveDir     [          i2]   =    1;

            animStates  [          i2]   =    2;

            subX        [          i2]   =    prevSubX[        i2]   =    256;
            subY        [          i2]   =    prevSubY[        i2]   =    0;

            actorFrames [          i2]   =
            actorTimers [          i2]   =     actorCooldown[    i2]   =
            cloakTimers [          i2]   =     graceTimers[      i2]   =
            deathPhases [          i2]   =
            actorSpriteIds [       i2]   =     0;
            actorStates[           i2]   =     -1;
        }

        cellX   [  spawnSlot]   =
        targetCellX[  spawnSlot]   =
        startRow;
        cellY   [  spawnSlot]   =
        targetCellY[  spawnSlot]   =
        startCol;
        actorFrameTicks[  spawnSlot]   =
        actorFrameIndex[  spawnSlot]   =
        0;
        moveDir[  spawnSlot]   =
        1;

        animStates[  spawnSlot]   =     2;

        subX[  spawnSlot]   =
        prevSubX[  spawnSlot]   =     256;

        subY[  spawnSlot]   =
        prevSubY[  spawnSlot]   =     0;

        actorFrames[  spawnSlot]   =
        actorTimers[  spawnSlot]   =
        actorCooldown[  spawnSlot]   =
        cloakTimers[  spawnSlot]   =
        graceTimers[  spawnSlot]   =
        deathPhases[  spawnSlot]   =
        actorSpriteIds[  spawnSlot]   =
        0;

        actorStates[  spawnSlot]   =    -1;

        for (byte b1 = (byte)(drawSlotCount - 1); b1 >= 0; b1--) {
            drawSlotKinds[b1] = SLOT_EMPTY;
            drawSlotDepths[b1] = drawSlotIndexes[b1] = 0;
        }

        markRegion(0, 0, gridRows, COLS);

        gameState = 2;
        screenTimer = 60;

        lastTickMillis = System.currentTimeMillis();
        inputLocked = false;
        hintState = 2;

        clearBackground = true;
        hudDirty = true;

        // re-entering a saved position: step off the board edge once with a forced key
        if(resumeAtCheckpoint){
            // forcedKey is swapped only for the single handleMove call below and restored
            // afterwards, so the key held before the restart is kept.
            int savedKey = forcedKey;
            // Cleared before the move so that, unless something sets it again, the next restart
            // records the current level and start cell as a new checkpoint.
            resumeAtCheckpoint = false;

            // Rows are tested before columns, so a corner start cell gets the row's key. An
            // interior cell sets no key; instead it resets the player's moveDir, animStates,
            // actorFrameIndex and actorFrameTicks and marks the screen dirty.
            if(startRow == 0)           {                              // row 0 = top

                forcedKey = -4;
            }
            else if(startRow == 8)   {
                forcedKey = -3;
            }
            else if(startCol == 0)        {
                forcedKey = -2;
            }
            else if(startCol == 10)   {
                forcedKey = -1;
            }
            else                    {

                dirty        = true;

                moveDir[playerIndex]       = 1;
                animStates[playerIndex]       = 2;
                actorFrameIndex[playerIndex] = actorFrameTicks[playerIndex] = 0;
            }

            handleMove();
            forcedKey = savedKey;
        }
    }

void loadLayout() {

try {



    InputStream in=this.getClass().getResourceAsStream("/layout");
    // Reads 190 layouts of 9 rows by 11 cells, 17010 bytes in all, in the order tileMap is
    // indexed. An IOException ends the read and leaves the remaining tiles as they were.
    for(int a=0;a<190;a++)
    {
        for(int b=0;b<9;b++)
            for(int c=0;c<11;c++)
            {
                // Each stored byte is offset by 32, so byte 32 gives tile 0 and the start marker
                // 125 is stored as 157. Past the end of the stream, read returns -1, which is
                // stored as -33.
                tileMap[a][b][c]=(byte)( in.read()-32);
            }
    }

    in.close();
    in=null;

}
catch (IOException f) {}



    System.gc();



}

    private void buildLevel(int level) {
        // A level with an entry text skips bit 0 of the mask, so its first masked tile tests bit 1.
        // When textIndices is -1, the first masked tile tests bit 0.
        int bitIndex = LevelData.textIndices[level] != -1 ? 0 : -1;
        hasButtons = false;
        short levelMask;
        if (LevelData.shareRoomState[chapter] == 1) {
            // With shareRoomState 1 the mask is looked up by map index, so levels that share a map also share
            // which masked tiles appear. Otherwise each level keeps its own mask.
            levelMask = itemFlags[LevelData.mapIndex[level]];
        } else {
            levelMask = itemFlags[level];
        }
        markRegion(0, 0, gridRows, COLS);
        // The pools are reset before the scan refills them: 16 bomb timers, bombSlots bomb states,
        // 20 item slots and 10 entries of overlayTiles.
        for (int row = 15; row >= 0; row--) {
            pickupKinds[row] = -1;
        }
        effects.clear();
        for (int row = bombSlots - 1; row >= 0; row--) {
            bombState[row] = -1;
        }
        for (int row = 19; row >= 0; row--) {
            itemKinds[row] = -1;
        }
        for (int row = 9; row >= 0; row--) {
            overlayTiles[row] = -1;
        }
        if ((LevelData.levelFlags[level] & 0x40) > 0) {
            mode = 1;
            markRegion(0, 0, gridRows, COLS);
            for (int row = 0; row < gridRows; row++) {
                for (int col = 0; col < COLS; col++) {
                    cellFlags[row][col] = 0;
                }
            }
        } else {
            mode = 0;
            placeRect(0, 0, gridRows, COLS, false, false);
        }
        // difficultyLevel 0, 1 or 2 selects 1500, 1000 or 500.
        spawnTimer = spawnPeriods[difficultyLevel];
        for (int row = gridRows - 1; row >= 0; row--) {
            for (int col = COLS - 1; col >= 0; col--) {
                // Both layers are cleared first because the scan writes itemLayout only for items
                // whose bit is set. It can also write into a cell to its left before reaching that
                // cell.
                itemLayout[row][col] = 0;
                levelLayout[row][col] = 0;
            }
        }
        // Cells are scanned from the last row and column back to the first. Every masked tile
        // takes the next bit of levelMask in that order, so reversing either loop would hand the
        // bits to different tiles.
        for (int row = gridRows - 1; row >= 0; row--) {
            for (int col = COLS - 1; col >= 0; col--) {
                byte tile = tileMap[LevelData.mapIndex[level]][row][col];
                if (tile >= -99 && tile <= -90) { // tiles replaced through the remap table
                    // The tile is remapped before it is classified, so the replacement goes
                    // through the branches below like any other tile. Tile -99 reads column 0 of
                    // the chosen remap row and -90 reads column 9.
                    tile = LevelData.tileRemap[remap][tile - (-99)];
                }
                if (tile >= 40 && tile <= 45) {
                    bitIndex++;
                    if ((levelMask & 1 << bitIndex) > 0) {
                        levelLayout[row][col] = tile;
                    } else {
                        if (tileSet == 2) {
                            levelLayout[row][col] = 7;
                        } else {
                            levelLayout[row][col] = 0;
                        }
                    }
                } else if (tile == 47) {
                    bitIndex++;
                    if ((levelMask & 1 << bitIndex) > 0) {
                        levelLayout[row][col] = tile;
                    } else {
                        if (tileSet == 2) {
                            levelLayout[row][col] = 7;
                        } else {
                            levelLayout[row][col] = 0;
                        }
                        if (col > 0) {
                            // The left neighbour has not been scanned yet because columns run
                            // downward. When it holds 46, col stays one lower, so the loop skips
                            // that cell and the 22 written here survives. The other branches step
                            // col back so that the neighbour is still scanned as usual.
                            col--;
                            byte other = tileMap[LevelData.mapIndex[level]][row][col];
                            if (other == 47) {
                                col++;
                            } else if (other == 46) {
                                levelLayout[row][col] = 22;
                            } else {
                                col++;
                            }
                        }
                    }
                } else if (tile >= 95 && tile <= 98) { // Buttons
                    // Any button tile sets this flag, whatever its mask bit. The bit only chooses
                    // between 95 and 99.
                    hasButtons = true;
                    bitIndex++;
                    if ((levelMask & 1 << bitIndex) > 0) {
                        levelLayout[row][col] = 95;
                    } else {
                        levelLayout[row][col] = 99;
                    }
                } else if (tile == -128
                        || tile == -124
                        || tile == -120
                        || tile == -116) {
                    // Slots are claimed from 0 upward here, while tiles 126 and 89..94 claim them
                    // from 19 downward, so both share the 20 slots from opposite ends. When every
                    // slot is taken the tile is not recorded, but its cell is still set.
                    for (int slot = 0; slot < 20; slot++) {
                        if (itemKinds[slot] != -1) {
                            continue;
                        }
                        itemKinds[slot] = 100;
                        itemCols[slot] = (byte) row;
                        itemRows[slot] = (byte) col;
                        // Each group holds four tile values spaced 4 apart, and the position in
                        // the group gives frames 2 to 5. For example, -128 gives 0/4+2 = 2, -116
                        // gives 12/4+2 = 5, and -127 gives 1/4+2 = 2.
                        itemFrames[slot] = (byte) ((tile - (-128)) / 4 + 2);
                        itemTimers[slot] = scaleByLevel(itemFrames[slot]);
                        break;
                    }
                    levelLayout[row][col] = 100;
                } else if (tile == -127
                        || tile == -123
                        || tile == -119
                        || tile == -115) {
                    for (int slot = 0; slot < 20; slot++) {
                        if (itemKinds[slot] != -1) {
                            continue;
                        }
                        itemKinds[slot] = 101;
                        itemCols[slot] = (byte) row;
                        itemRows[slot] = (byte) col;
                        itemFrames[slot] = (byte) ((tile - (-128)) / 4 + 2);
                        itemTimers[slot] = scaleByLevel(itemFrames[slot]);
                        break;
                    }
                    levelLayout[row][col] = 101;
                } else if (tile == -126
                        || tile == -122
                        || tile == -118
                        || tile == -114) {
                    for (int slot = 0; slot < 20; slot++) {
                        if (itemKinds[slot] != -1) {
                            continue;
                        }
                        itemKinds[slot] = 99;
                        itemCols[slot] = (byte) row;
                        itemRows[slot] = (byte) col;
                        itemFrames[slot] = (byte) ((tile - (-128)) / 4 + 2);
                        itemTimers[slot] = scaleByLevel(itemFrames[slot]);
                        break;
                    }
                    levelLayout[row][col] = 102;
                } else if (tile == -125
                        || tile == -121
                        || tile == -117
                        || tile == -113) {
                    for (int slot = 0; slot < 20; slot++) {
                        if (itemKinds[slot] != -1) {
                            continue;
                        }
                        itemKinds[slot] = 102;
                        itemCols[slot] = (byte) row;
                        itemRows[slot] = (byte) col;
                        itemFrames[slot] = (byte) ((tile - (-128)) / 4 + 2);
                        itemTimers[slot] = scaleByLevel(itemFrames[slot]);
                        break;
                    }
                    levelLayout[row][col] = 103;
                } else if (tile == 125) {
                    if (tileSet == 2) {
                        levelLayout[row][col] = 7;
                    } else {
                        levelLayout[row][col] = 0;
                    }
                } else if (tile == 126) {
                    for (int slot = 19; slot >= 0; slot--) {
                        if (itemKinds[slot] != -1) {
                            continue;
                        }
                        // The slot kind depends on tileSet: 5 gives 3, 4 gives 2, and anything
                        // else gives 0.
                        itemKinds[slot] =
                                tileSet == 5
                                        ? (byte) 3
                                        : tileSet == 4
                                        ? (byte) 2
                                        : 0;
                        itemCols[slot] = (byte) row;
                        itemRows[slot] = (byte) col;
                        itemFrames[slot] = 0;
                        itemTimers[slot] = 3;
                        break;
                    }
                    levelLayout[row][col] = 0;
                } else if (tile >= 89 && tile <= 94) {
                    for (int slot = 19; slot >= 0; slot--) {
                        if (itemKinds[slot] != -1) {
                            continue;
                        }
                        itemKinds[slot] = 103;
                        itemCols[slot] = (byte) row;
                        itemRows[slot] = (byte) col;
                        // Tiles 89..94 give frames 0..5, and their counters start at 30.
                        itemFrames[slot] = (byte) (tile - 89);
                        itemTimers[slot] = 30;
                        break;
                    }
                    levelLayout[row][col] = tile;
                } else if (tile == -112
                        || tile == -110
                        || tile == -108
                        || tile == -106) {
                    levelLayout[row][col] = 107;
                } else if (tile == -107
                        || tile == -105
                        || tile == -111
                        || tile == -109) {
                    levelLayout[row][col] = 108;
                } else if (tile == 104) {
                    bitIndex++;
                    if ((levelMask & 1 << bitIndex) > 0) {
                        levelLayout[row][col] = tile;
                    } else {
                        levelLayout[row][col] = 9;
                        if (col > 0) {
                            // This uses the same neighbour rule as tile 47. A left cell holding
                            // 10, 15, 21, 30 or 31 becomes 22, and col stays one lower so the scan
                            // skips that cell and keeps the 22.
                            col--;
                            byte other = tileMap[LevelData.mapIndex[level]][row][col];
                            if (other == 10 || other == 15 || other == 21 || other == 30 || other == 31) {
                                levelLayout[row][col] = 22;
                            } else {
                                col++;
                            }
                        }
                    }
                } else if ((tile >= 110 && tile <= 120)
                        || (tile >= -104 && tile <= -100)
                        || tile == -67) {
                    bitIndex++;
                    if ((levelMask & 1 << bitIndex) > 0) {
                        // Items go into itemLayout only while their bit is set. The floor beneath
                        // them is laid either way.
                        itemLayout[row][col] = tile;
                    }
                    if (tileSet == 2) {
                        levelLayout[row][col] = 3;
                    } else {
                        levelLayout[row][col] = 0;
                    }
                } else if (tile == 127) {
                    // This pool has ten slots filled from 9 downward. A tile found when all ten
                    // are used is dropped, though its cell is still cleared.
                    for (int slot = 9; slot >= 0; slot--) {
                        if (overlayTiles[slot] == -1) {
                            overlayTiles[slot] = tile;
                            overlayCellX[slot] = (byte) row;
                            overlayCellY[slot] = (byte) col;
                            break;
                        }
                    }
                    levelLayout[row][col] = 0;
                } else if (tile == 109) {
                    for (int slot = 9; slot >= 0; slot--) {
                        if (overlayTiles[slot] == -1) {
                            overlayTiles[slot] = tile;
                            overlayCellX[slot] = (byte) row;
                            overlayCellY[slot] = (byte) col;
                            break;
                        }
                    }
                    levelLayout[row][col] = 0;
                } else if (tile >= -89 && tile <= -80) {
                    levelLayout[row][col] = 0;
                } else if (tile >= -79 && tile <= -68) {
                    // These tiles place nothing but still use up a mask bit, so the tiles scanned
                    // after them keep their bit positions.
                    bitIndex++;
                    levelLayout[row][col] = 0;
                } else {
                    levelLayout[row][col] = tile;
                }
                // Item values map in order to effect indexes: 110..120 to 0..10, -104..-100 to
                // 11..15, and -67 to 16. Any other nonzero item value clears the floor cell.
                switch (itemLayout[row][col]) {
                    case 110:
                        addEffect(row, col, 0);
                        break;
                    case 111:
                        addEffect(row, col, 1);
                        break;
                    case 112:
                        addEffect(row, col, 2);
                        break;
                    case 113:
                        addEffect(row, col, 3);
                        break;
                    case 114:
                        addEffect(row, col, 4);
                        break;
                    case 115:
                        addEffect(row, col, 5);
                        break;
                    case 116:
                        addEffect(row, col, 6);
                        break;
                    case 117:
                        addEffect(row, col, 7);
                        break;
                    case 118:
                        addEffect(row, col, 8);
                        break;
                    case 119:
                        addEffect(row, col, 9);
                        break;
                    case 120:
                        addEffect(row, col, 10);
                        break;
                    case -104:
                        addEffect(row, col, 11);
                        break;
                    case -103:
                        addEffect(row, col, 12);
                        break;
                    case -102:
                        addEffect(row, col, 13);
                        break;
                    case -101:
                        addEffect(row, col, 14);
                        break;
                    case -100:
                        addEffect(row, col, 15);
                        break;
                    case -67:
                        addEffect(row, col, 16);
                        break;
                    case 0:
                        break;
                    default:
                        levelLayout[row][col] = 0;
                }
            }
        }
    }
    
    private void selectTarget(int choice) {
        // Each choice fixes the entry side (entryEdge) and which column of levelNext is followed.
        // Any other value keeps the nextLevelId left by the previous call, and that id is acted
        // on.
        switch (choice) {
            case 0:
                entryEdge = 6;
                nextLevelId = LevelData.levelNext[currentLevel][0];
                break;
            case 1:
                entryEdge = 1;
                nextLevelId = LevelData.levelNext[currentLevel][1];
                break;
            case 2:
                entryEdge = 2;
                nextLevelId = LevelData.levelNext[currentLevel][2];
                break;
            case 3:
                entryEdge = 5;
                nextLevelId = LevelData.levelNext[currentLevel][3];
                break;
            default:
                break;
        }
        // no neighbouring level in that direction
        if (nextLevelId == -1) {
            return;
        }
        // In state 21 stashTimer is 1; in every other state it is 120.
        if (gameState == 21) {
            stashTimer = 1;
        } else {
            stashTimer = 120;
        }
        // This test must run before lastLevel is overwritten below. Returning to the level
        // just left swaps each actor's state and cell with the copy stashed on leaving, turning a
        // state of -2 into -1 first. It also resets motion: prevSubX and subX to 256, everything
        // else to 0.
        if (lastLevel == nextLevelId) { // going back: swap the saved state in again
            for (int i3 = maxIndex; i3 >= 0; i3--) {
                byte tmpState = stashedStates[i3];
                if (actorStates[i3] == -2) {
                    actorStates[i3] = -1;
                }
                stashedStates[i3] = actorStates[i3];
                actorStates[i3] = tmpState;
                byte tmpCell = stashedCellX[i3];
                stashedCellX[i3] = cellX[i3];
                cellX[i3] = targetCellX[i3] = tmpCell;
                tmpCell = stashedCellY[i3];
                stashedCellY[i3] = cellY[i3];
                cellY[i3] = targetCellY[i3] = tmpCell;
                stunTimers[i3] = 1;
                actorFrameTicks[i3] = actorFrameIndex[i3] = 0;
                moveDir[i3] = 1;
                subY[i3] = prevSubY[i3] = 0;
                subX[i3] = prevSubX[i3] = 256;
                actorFrames[i3] = actorTimers[i3] = actorCooldown[i3] = cloakTimers[i3] = deathPhases[i3] = actorSpriteIds[i3] = 0;
            }
        } else {
            // Moving on to any other level stashes each actor's state and cell in the stash arrays,
            // then sets every state to -1.
            for (int i3 = maxIndex; i3 >= 0; i3--) {
                stashedStates[i3] = actorStates[i3];
                actorStates[i3] = -1;
                stashedCellX[i3] = cellX[i3];
                stashedCellY[i3] = cellY[i3];
            }
        }
        lastLevel = currentLevel;
        currentLevel = nextLevelId;
        for (int i4 = 19; i4 >= 0; i4--) {
            itemKinds[i4] = -1;
        }
        nextTileSet = LevelData.levelColor[nextLevelId];
        // State 21 places the player by its paired tile. Any other state switches to 19 and places
        // the player on the edge given by entryEdge.
        if (gameState == 21) {
            findPairedTile();
        } else {
            gameState = 19;
            applyTarget();
        }
    }

    private void applyTarget() {
        /* Update id and load and active level */
        tileSet = nextTileSet;
        // buildLevel reads tileSet to choose the floor for cleared cells, so tileSet must be
        // set from nextTileSet before this call.
        buildLevel(currentLevel);
        transitionFrames = 5;
        // entryEdge names the entry edge: 1 is column 0, 2 is row 0, 5 is row 8 and 6 is column 10,
        // with the other coordinate kept. savedRow and savedCol record the entry cell. Any other
        // value leaves the player where it was.
        switch (entryEdge) {
            case 1: // enter at column 0
                subX[playerIndex] = subY[playerIndex] = 0;
                targetCellY[playerIndex] = cellY[playerIndex] = 0;
                savedRow = cellX[playerIndex];
                savedCol = 0;
                break;
            case 2: // enter at row 0
                subX[playerIndex] = subY[playerIndex] = 0;
                targetCellX[playerIndex] = cellX[playerIndex] = 0;
                savedRow = cellX[playerIndex];
                savedCol = cellY[playerIndex];
                break;
            case 5: // enter at row 8
                subX[playerIndex] = subY[playerIndex] = 0;
                targetCellX[playerIndex] = cellX[playerIndex] = 8;
                savedRow = cellX[playerIndex];
                savedCol = cellY[playerIndex];
                break;
            case 6: // enter at column 10
                subX[playerIndex] = subY[playerIndex] = 0;
                targetCellY[playerIndex] = cellY[playerIndex] = 10;
                savedRow = cellX[playerIndex];
                savedCol = 10;
                break;
        }
    }

    private void enterLevel() {
        int savedKey = forcedKey;
        dirty = true;
        checkpointLevel = currentLevel;
        // forcedKey is set from the entry side only while handleMove runs, and the earlier value
        // is restored afterwards. A entryEdge not listed here keeps the current key.
        switch (entryEdge) {
            case 1:
                forcedKey = -2;
                break;
            case 2:
                forcedKey = -4;
                break;
            case 5:
                forcedKey = -3;
                break;
            case 6:
                forcedKey = -1;
                break;
        }
        handleMove();
        forcedKey = savedKey;
        processTriggers(playerIndex);
        advanceDialog();
    }

    private void findPairedTile() {
        boolean found = false;
        // The tile is read from the previous level's map at the player's old cell, before
        // buildLevel runs. Here cellX is the row and cellY the column.
        lastTile = tileMap[LevelData.mapIndex[lastLevel]][cellX[playerIndex]][cellY[playerIndex]];
        tileSet = nextTileSet;
        buildLevel(currentLevel);
        transitionFrames = 5;
        // look for the matching tile in the new level, first in the same row or column
        switch (lastTile) {
            case -112:
            case -111:
                // Tiles -112 and -111 pair with -110 and -109. The search runs along the player's
                // row first, then over the whole map, and the match with the highest row and
                // column wins. If nothing matches, the player's cell stays unchanged.
                for (int col = COLS - 1; col >= 0 && !found; col--) {
                    if (tileMap[LevelData.mapIndex[currentLevel]][cellX[playerIndex]][col] == -110 || tileMap[LevelData.mapIndex[currentLevel]][cellX[playerIndex]][col] == -109) {
                        subX[playerIndex] = subY[playerIndex] = 0;
                        targetCellX[playerIndex] = cellX[playerIndex] = cellX[playerIndex];
                        targetCellY[playerIndex] = cellY[playerIndex] = (byte) col;
                        found = true;
                    }
                }
                for (int row = gridRows - 1; row >= 0 && !found; row--) {
                    for (int col = COLS - 1; col >= 0 && !found; col--) {
                        if (tileMap[LevelData.mapIndex[currentLevel]][row][col] == -110 || tileMap[LevelData.mapIndex[currentLevel]][row][col] == -109) {
                            subX[playerIndex] = subY[playerIndex] = 0;
                            targetCellX[playerIndex] = cellX[playerIndex] = (byte) row;
                            targetCellY[playerIndex] = cellY[playerIndex] = (byte) col;
                            found = true;
                        }
                    }
                }
                break;
            case -110:
            case -109:
                for (int col = COLS - 1; col >= 0 && !found; col--) {
                    if (tileMap[LevelData.mapIndex[currentLevel]][cellX[playerIndex]][col] == -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[playerIndex]][col] == -111) {
                        subX[playerIndex] = subY[playerIndex] = 0;
                        targetCellX[playerIndex] = cellX[playerIndex] = cellX[playerIndex];
                        targetCellY[playerIndex] = cellY[playerIndex] = (byte) col;
                        found = true;
                    }
                }
                for (int row = gridRows - 1; row >= 0 && !found; row--) {
                    for (int col = COLS - 1; col >= 0 && !found; col--) {
                        if (tileMap[LevelData.mapIndex[currentLevel]][row][col] == -112 || tileMap[LevelData.mapIndex[currentLevel]][row][col] == -111) {
                            subX[playerIndex] = subY[playerIndex] = 0;
                            targetCellX[playerIndex] = cellX[playerIndex] = (byte) row;
                            targetCellY[playerIndex] = cellY[playerIndex] = (byte) col;
                            found = true;
                        }
                    }
                }
                break;
            case -108:
            case -107:
                // Tiles -108 and -107 pair with -106 and -105. The search runs down the player's
                // column first, then over the whole map.
                for (int row = gridRows - 1; row >= 0 && !found; row--) {
                    if (tileMap[LevelData.mapIndex[currentLevel]][row][cellY[playerIndex]] == -106 || tileMap[LevelData.mapIndex[currentLevel]][row][cellY[playerIndex]] == -105) {
                        subX[playerIndex] = subY[playerIndex] = 0;
                        targetCellX[playerIndex] = cellX[playerIndex] = (byte) row;
                        targetCellY[playerIndex] = cellY[playerIndex] = cellY[playerIndex];
                        found = true;
                    }
                }
                for (int row = gridRows - 1; row >= 0 && !found; row--) {
                    for (int col = COLS - 1; col >= 0 && !found; col--) {
                        if (tileMap[LevelData.mapIndex[currentLevel]][row][col] == -106 || tileMap[LevelData.mapIndex[currentLevel]][row][col] == -105) {
                            subX[playerIndex] = subY[playerIndex] = 0;
                            targetCellX[playerIndex] = cellX[playerIndex] = (byte) row;
                            targetCellY[playerIndex] = cellY[playerIndex] = (byte) col;
                            found = true;
                        }
                    }
                }
                break;
            case -106:
            case -105:
                for (int row = gridRows - 1; row >= 0 && !found; row--) {
                    if (tileMap[LevelData.mapIndex[currentLevel]][row][cellY[playerIndex]] == -108 || tileMap[LevelData.mapIndex[currentLevel]][row][cellY[playerIndex]] == -107) {
                        subX[playerIndex] = subY[playerIndex] = 0;
                        targetCellX[playerIndex] = cellX[playerIndex] = (byte) row;
                        targetCellY[playerIndex] = cellY[playerIndex] = cellY[playerIndex];
                        found = true;
                    }
                }
                for (int row = gridRows - 1; row >= 0 && !found; row--) {
                    for (int col = COLS - 1; col >= 0 && !found; col--) {
                        if (tileMap[LevelData.mapIndex[currentLevel]][row][col] == -108 || tileMap[LevelData.mapIndex[currentLevel]][row][col] == -107) {
                            subX[playerIndex] = subY[playerIndex] = 0;
                            targetCellX[playerIndex] = cellX[playerIndex] = (byte) row;
                            targetCellY[playerIndex] = cellY[playerIndex] = (byte) col;
                            found = true;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Records the current level and the player's cell as the save point, and resets the player's
     * position fields.
     */
    private void markMoved() {
        dirty = true;
        moveDir[playerIndex] = 1;
        animStates[playerIndex] = 2;
        actorFrameTicks[playerIndex] = actorFrameIndex[playerIndex] = 0;
        checkpointLevel = currentLevel;
        savedRow = cellX[playerIndex];
        savedCol = cellY[playerIndex];
        advanceDialog();
    }

    /**
     * For Integer.MIN_VALUE the negation overflows, so the result stays negative.
     */
    protected int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Checks whether an actor may enter the given tile; handles locked doors,
     * the level exit and signs along the way.
     */
    private boolean canMove(int owner, int row, int col, int move) {

        // Walkable tiles need no interaction. Every other path below returns false unless a door
        // is opened.
        if (isWalkable(row, col)) {
            return true;
        }
        // Only the player opens doors. Each of tiles 41 to 45 needs its own bit of inventory: 0x0001,
        // 0x0004, 0x0008, 0x0010 or 0x0020. Bit 0x0002 belongs to no door here.
        if (owner == playerIndex
                && ((levelLayout[row][col] == 41
                && (inventory & 0x0001) > 0)
                || (levelLayout[row][col] == 42
                && (inventory & 0x0004) > 0)
                || (levelLayout[row][col] == 43
                && (inventory & 0x0008) > 0)
                || (levelLayout[row][col] == 44
                && (inventory & 0x0010) > 0)
                || (levelLayout[row][col] == 45
                && (inventory & 0x0020) > 0))) {
            // Opening a door spends the matching bit, so one key opens one door.
            switch (levelLayout[row][col]) {
                case 41:
                    inventory &= ~0x0001;
                    break;
                case 42:
                    inventory &= ~0x0004;
                    break;
                case 43:
                    inventory &= ~0x0008;
                    break;
                case 44:
                    inventory &= ~0x0010;
                    break;
                case 45:
                    inventory &= ~0x0020;
                    break;
            }
            // The tile is cleared before clearItemFlag so the same door cannot be opened twice.
            // Returning true lets the player step into the now empty cell.
            levelLayout[row][col] = 0;
            hudDirty = true;
            clearItemFlag(currentLevel, (byte) row, (byte) col);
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
            showFace = false;
            nextTextIndex = showMessage(0);
            return false;
        }
        // Tiles 47 and 40 stop the player while hasButtons is set.
        if (owner == playerIndex && hasButtons
                && ((levelLayout[row][col] == 47) || (levelLayout[row][col] == 40))) {
            message = "I need to press the buttons first.";
            showFace = true;
            nextTextIndex = showMessage(0);
            return false;
        }
        // With tileSet 2 in game mode 1, tile 57 ends the stage only when bit 0x0100 of inventory is set.
        // The call returns false in both outcomes, so the player never walks onto this tile.
        if (owner == playerIndex && tileSet == 2
                && levelLayout[row][col] == 57
                && main.gameMode == 1) {
            if ((inventory & 0x0100) > 0) {
                completeStage();
            } else {
                message = "I must find Scabbers before I can enter Hogwarts.";
                showFace = true;
                nextTextIndex = showMessage(0);
            }
            return false;
        }
        // Signs only answer when move is 1. The text index comes from the tile one column to the
        // right, so a sign in the last column would index past COLS. Values -89 to -80 give
        // indices 0 to 9; for example -87 - -89 = 2.
        if (move == 1 && levelLayout[row][col] == 106) {
            if (tileMap[LevelData.mapIndex[currentLevel]][row][col + 1] >= -89
                    && tileMap[LevelData.mapIndex[currentLevel]][row][col + 1] <= -80) {
                message = LevelData.messages[chapter][(tileMap[LevelData.mapIndex[currentLevel]][row][col + 1] - -89)];
                showFace = (LevelData.messageFlags[chapter][(tileMap[LevelData.mapIndex[currentLevel]][row][col + 1] - -89)] != 0);
                nextTextIndex = showMessage(0);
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
        // controlScheme picks the key layout here. Layout 0 leaves every key unchanged. In every
        // layout, keys outside 48 to 57, such as the soft and direction keys, pass through
        // untouched.
        switch (midlet.controlScheme) {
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
        if ((gameState == STATE_CONFIRM_OVERWRITE) && (key == -6)) {
            key = -10;
        }
        if (((gameState == STATE_CONFIRM_LOAD)
                || (gameState == STATE_CONFIRM_LOAD_GAME_OVER))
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
            // With messageShowing set, state 0 only pages through the current message. A positive
            // nextTextIndex shows the next part; anything else ends the message with resetDisplay.
            if (messageShowing) {
                if ((key != -3) && (key != -4)
                        && (key != -1) && (key != -2)) {
                    if (nextTextIndex > 0) {
                        nextTextIndex = showMessage(nextTextIndex);
                    } else {
                        resetDisplay();
                    }
                }
                return;
            } else if ((key == -6)
                    || (key == -7)) {
                // Either soft key opens the pause menu. resumeState is set to 0 so that the first
                // menu entry returns to state 0.
                prepareFrame();
                menuCursor = 0;
                resumeState = 0;
                gameState = 3;
                return;
            }
        }
        // States 23 and 28 page through a message the same way. Once it ends, they reset the board
        // and re-check the level state.
        if (gameState == 23) {
            if ((key != -3) && (key != -4)
                    && (key != -1) && (key != -2)) {
                if (nextTextIndex > 0) {
                    nextTextIndex = showMessage(nextTextIndex);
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
                if (nextTextIndex > 0) {
                    nextTextIndex = showMessage(nextTextIndex);
                } else {
                    resetDisplay();
                    resetGrid();
                    checkLevelState();
                }
            }
        } else if (gameState == 29) {
            // State 29 reacts only once screenTimer has reached 100. If nextTextIndex is -1 at that
            // point, it moves on to state 2 with screenTimer restarted at 60.
            if (screenTimer == 100) {
                screenTimer = 0;
                pageStartIndex = nextTextIndex;
                if (nextTextIndex == -1) {
                    screenTimer = 60;
                    gameState = 2;
                    menuCursor = 0;
                }
                return;
            }
            return;
        } else {
            if (gameState == 1) {
                // The level ends only once all four entries of tallyShown match tallyTargets.
                if ((tallyShown[0] == tallyTargets[0])
                        && (tallyShown[1] == tallyTargets[1])
                        && (tallyShown[2] == tallyTargets[2])
                        && (tallyShown[3] == tallyTargets[3])) {
                    midlet.releaseMedia();
                    midlet.playing = false;
                    if (main.gameMode == 2) {
                        midlet.showMenuDefault();
                    } else if (main.gameMode == 0) {
                        // chapter runs from 0 to 10. At 10 the check 10 + 1 < 11 fails, so
                        // the score is recorded and state 14 shows instead of another level.
                        if (chapter + 1 < 11) {
                            startLevel(playerIndex, ++this.chapter,
                                    difficulty, tallyScore);
                        } else {
                            recordScore();
                            gameState = 14;
                            dirty = true;
                        }
                    } else {
                        updateStats(main.lastSelection, chapterMillis);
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
                handlePauseMenuKey(key);
                return;
            }
            if (gameState == 16) {
                // Action 2 picks the first option and action 5 the second. Any other non-direction
                // key arms confirmCode once; further presses are ignored until confirmCode is back
                // at -1.
                markRegion(0, 0,
                        gridRows, COLS);
                hudDirty = true;
                if (ResourceUtil.toGameAction(this, key) == Canvas.LEFT) {
                    midlet.playTrack(1, false);
                    menuCursor = 0;
                } else if (ResourceUtil.toGameAction(this, key) == Canvas.RIGHT) {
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
                handleSaveSlotKey(key);
                return;
            }
            if ((25 == gameState)
                    || (26 == gameState)) {
                handleLoadSlotKey(key);
                return;
            }
            if (gameState == 6) {
                markRegion(0, 0, gridRows, COLS);
                hudDirty = true;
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
                hudDirty = true;
                if (ResourceUtil.toGameAction(this, key) == Canvas.LEFT) {
                    midlet.playTrack(1, false);
                    menuCursor = 0;
                } else if (ResourceUtil.toGameAction(this, key) == Canvas.RIGHT) {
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
                // or below 0 returns to pause menu state 3 with cursor 1.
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
        switch (key) {
            case 48:
            case 49:
                // Keys 48 and 49 spend bit 0x0080 of inventory. Each actor not in state -1, -2, 1 or
                // 7 gives 100 points and gets an effect at its centre.
                if ((inventory & 0x0080) > 0) {
                    inventory &= ~0x0080;
                    hudDirty = true;
                    for (int idx = maxIndex; idx >= 0; idx--) {
                        if (((this.actorStates[idx] != -1)
                                && (actorStates[idx] != -2))
                                && ((actorStates[idx] != 1)
                                && (actorStates[idx] != 7))) {
                            pendingScore += 100;
                            stunCount++;
                            hudDirty = true;
                            dirty = true;
                            bonusTimer = 127;
                            animStates[idx] |= 0x0040;
                            stunTimers[idx] = 80;
                            // Positions are cell times tile size plus the high byte of the 8.8
                            // offset. For state 0 with cellX 3 and subX 0x0500: 3 * 22 + 5 + 22 /
                            // 2 + 0 - 11 = 71. With cellY 2 and subY 0x0300: 2 * 18 + 3 + 32 / 2 -
                            // 14 + 13 = 54.
                            effects.spawn((byte) 5,
                                    (cellX[idx]
                                    * tileWidth)
                                    + (subX[idx] >> 8) + (frameWidths[actorStates[idx]] >> 1)
                                    + drawOffsetX[actorStates[idx]] + offsetX,
                                    (cellY[idx]
                                    * tileHeight)
                                    + (subY[idx] >> 8) + (frameHeights[actorStates[idx]] >> 1)
                                    + drawOffsetY[actorStates[idx]] + offsetY,
                                    90,
                                    (byte) 14);
                        }
                    }
                    // All 20 buffer cells holding 99 to 102 get their counters restarted at
                    // scaleByLevel(itemFrames[idx]) + 120.
                    for (int idx = 19; idx >= 0; idx--) {
                        if ((itemKinds[idx] == 99)
                                || (itemKinds[idx]
                                == 102)) {
                            itemTimers[idx] = (short) (scaleByLevel(itemFrames[idx]) + 120);
                        } else if ((itemKinds[idx] == 100)
                                || (itemKinds[idx] == 101)) {
                            itemTimers[idx] = (short) (scaleByLevel(itemFrames[idx]) + 120);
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
                animStates[playerIndex] = 1;
                // Both pixel fields are zeroed in one chained assignment before the sprite is
                // spawned at the player's pixel position.
                this.actorFrameTicks[playerIndex] = (this.actorFrameIndex[playerIndex] = (short) 0);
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
                animStates[playerIndex] = 1;
                this.actorFrameTicks[playerIndex] = (this.actorFrameIndex[playerIndex] = (short) 0);
                spawnSprite((byte) 1, (short) ((cellX[playerIndex] * tileWidth) + (subX[playerIndex] >> 8)),
                        (short) ((cellY[playerIndex] * tileHeight) + (subY[playerIndex] >> 8)), playerIndex);
                midlet.playTrack(0, false);
                return;
            case 52:
            case 55:
                // Keys 52 and 55 spend bit 0x0040 of inventory, clearing the player's actionMask and
                // setting cloakTimers to 120.
                if ((inventory & 0x0040) > 0) {
                    inventory &= ~0x0040;
                    hudDirty = true;
                    actionMask[playerIndex] = 0;
                    cloakTimers[playerIndex] = 120;
                }
                return;
            case 53:
        }
        // Only keys that fall out of the switch, such as 53 and the direction keys, become the
        // held key. handleKeyRelease clears it when that same key is released.
        forcedKey = key;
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
    private void handleSaveSlotKey(int key) {
        // Marks the whole 9 by 11 board for redraw; every menu handler starts this way.
        markRegion(0, 0, gridRows, COLS);
        hudDirty = true;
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
            hudDirty = true;
            menuCursor = 0;
            clearBackground = true;
            midlet.playTrack(1, false);
        } else if ((((key != -3) && (key != -4))
                && (key != -1)) && (key != -2)) {
            midlet.playTrack(1, false);
            pendingSlot = menuCursor;
            // An occupied slot goes to state 16 before anything is written. An empty one is saved
            // at once and state 11 follows.
            if (midlet.menu.exists[pendingSlot] != 0) {
                gameState = 16;
            } else {
                midlet.saveSlot(pendingSlot);
                pendingSlot = -1;
                gameState = 11;
            }
            markRegion(0,
                    0,
                    gridRows, COLS);
            hudDirty = true;
            menuCursor = 0;
            clearBackground = true;
        }
    }

    private void handleSelectKey(int key) {
        markRegion(0, 0, gridRows, COLS);
        hudDirty = true;
        // Any key in state 11 returns to the slot list, reloading the slot data first so the new
        // save shows.
        midlet.playTrack(1, false);
        gameState = 15;
        midlet.menu.loadSlots();
        menuCursor = 0;
    }

    private void handleExitKey(int key) {
        hudDirty = true;
        // The left soft key becomes -10, and the right soft key is ignored on this screen.
        if (key == -6) {
            key = -10;
        } else if (key == -7) {
            return;
        }
        markRegion(0, 0, gridRows,
                COLS);
        hudDirty = true;
        if (ResourceUtil.toGameAction(this, key) == Canvas.LEFT) {
            midlet.playTrack(1, false);
            menuCursor = 0;
        } else if (ResourceUtil.toGameAction(this, key) == Canvas.RIGHT) {
            midlet.playTrack(1, false);
            menuCursor = 1;
        } else if (key == -7) {
            gameState = 3;
            markRegion(0, 0, gridRows, COLS);
            hudDirty = true;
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
                hudDirty = true;
                menuCursor = 0;
                clearBackground = true;
            }
        }
    }

    /**
     * Handles the saved game selection screen.
     */
    private void handleLoadSlotKey(int key) {
        markRegion(0, 0, gridRows, COLS);
        hudDirty = true;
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
            hudDirty = true;
            menuCursor = 0;
            clearBackground = true;
            midlet.playTrack(1, false);
        } else if (((((key != -3)
                && (key != -4))
                && (key != -1)) && (key != -2)) && (midlet.menu.exists[menuCursor] != 0)) {
            // Only occupied slots can be chosen; pendingSlot keeps the slot for the next
            // state.
            pendingSlot = menuCursor;
            if (gameState == 25) {
                gameState = 24;
            } else {
                gameState = 27;
            }
            markRegion(0, 0, gridRows, COLS);
            hudDirty = true;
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
        hudDirty = true;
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
            hudDirty = true;
            menuCursor = 0;
            clearBackground = true;
            midlet.playTrack(1, false);
        } else if ((((key != -3)
                && (key != -4))
                && (key != -1)) && (key != -2)) {
            // Entry 0 toggles music and redraws the whole screen.
            switch (menuCursor) {
                case 0:
                    midlet.musicEnabled = !midlet.musicEnabled;
                    markRegion(0, 0, gridRows, COLS);
                    clearBackground = true;
                    hudDirty = true;
                    break;
                case 1:
                    break;
            }
            midlet.playTrack(1, false);
        }
    }

    private void handlePauseMenuKey(int key) {
        markRegion(0, 0,
                gridRows, COLS);
        hudDirty = true;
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
                    // Resumes the state saved in resumeState and restarts lastTickMillis from the
                    // current time.
                    gameState = resumeState;
                    lastTickMillis = System.currentTimeMillis();
                    markRegion(0, 0, gridRows, COLS);
                    clearBackground = true;
                    hudDirty = true;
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
                    hudDirty = true;
                    menuCursor = 0;
                    clearBackground = true;
                    break;
                case 3:
                    gameState = 25;
                    midlet.menu.loadSlots();
                    markRegion(0, 0,
                            gridRows, COLS);
                    hudDirty = true;
                    menuCursor = 0;
                    clearBackground = true;
                    break;
                case 4:
                    gameState = 5;
                    markRegion(0, 0, gridRows, COLS);
                    hudDirty = true;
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
                    hudDirty = true;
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
                targetCellY[actor]--;
                subY[actor] = (short) ((tileHeight - 2) << 8);
                cellY[actor]--;
                animStates[actor] = 0;
                break;
            case 2:
                targetCellX[actor]--;
                subX[actor] = (short) ((tileWidth - 2) << 8);
                cellX[actor]--;
                animStates[actor] = 0;
                break;
            case 3:
            case 4:
            default:
                break;
            case 5:
                targetCellX[actor]++;
                subX[actor] = (short) (0x200);
                animStates[actor] = 0;
                break;
            case 6:
                targetCellY[actor]++;
                subY[actor] = (short) (0x200);
                animStates[actor] = 0;
                break;
        }
    }

	private void updateSprite(int idx) {
		if (moveDir[idx] == 8) {
			// The redraw area is one cell larger in each axis where the actor is mid-tile.
			markRegion(cellX[idx] - typeOffsetX[actorStates[idx]], cellY[idx]
					- typeOffsetY[actorStates[idx]], typeWidth[actorStates[idx]]
					+ ((subX[idx] >> 8) == 0 ? 0 : 1), typeHeight[actorStates[idx]]
					+ ((subY[idx] >> 8) == 0 ? 0 : 1));
			// Dying takes two passes: the first (deathPhases 0 -> 1) resets the animation and
			// spawns the death effect, and the second restarts the level.
			if (animStates[idx] == 2 && deathPhases[idx] == 0) {
				deathPhases[idx]++;
				moveDir[idx] = 8;
				animStates[idx] = 1;
				actorFrameIndex[idx] = (actorFrameTicks[idx] = 0);
				dirty = true;
				actionMask[idx] = 2;
				// Set when the player stepped onto a 90-92 or 80-82 tile; that death gets two
				// effect-4 bursts at the player instead of the usual effect-0 burst.
				if (hazardDeath) {
					hazardDeath = false;
					// Example for state 0: x centre adds 22 >> 1 = 11, and y adds 32 - (32 >> 2) =
					// 24, three quarters down the frame.
					effects.spawn((byte) 4, (cellX[playerIndex] * tileWidth)
							+ subX[playerIndex] + offsetX
							+ drawOffsetX[0]
							+ (frameWidths[0] >> 1),
							(cellY[playerIndex] * tileHeight)
									+ subY[playerIndex] + offsetY
									+ drawOffsetY[0]
									+ (frameHeights[0] - (frameHeights[0] >> 2)),
							0, (byte) 11);
					effects.spawn((byte) 4, (cellX[playerIndex] * tileWidth)
							+ subX[playerIndex] + offsetX
							+ drawOffsetX[0]
							+ (frameWidths[0] >> 1),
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
				// lives drops by one per completed death unless main.gameMode is 1.
				if (main.gameMode != 1) {
					lives--;
					checkDeath();
				}
				// With difficultyLevel at 0, each death grants the one-hit shield bit in inventory.
				if (difficultyLevel == 0)
					inventory |= 2;
			} else if (animStates[idx] == 2 && deathPhases[idx] == 1) {
				deathPhases[idx] = 0;
				actionMask[idx] = 1;
				restartLevel(idx, chapter, difficulty, totalScore);
			}
			return;
		}
		if (animStates[idx] == 2
				&& (moveDir[idx] == 5 || moveDir[idx] == 4)) {
			if (moveDir[idx] == 5) {
				moveDir[idx] = 3;
				actorFrameIndex[idx] = (actorFrameTicks[idx] = 1);
				dirty = true;
			} else {
				moveDir[idx] = 2;
				actorFrameIndex[idx] = (actorFrameTicks[idx] = 1);
				dirty = true;
			}
		} else if (cloakTimers[idx] > 0) {
			markRegion(cellX[idx] - typeOffsetX[actorStates[idx]], cellY[idx]
					- typeOffsetY[actorStates[idx]], typeWidth[actorStates[idx]]
					+ ((subX[idx] >> 8) == 0 ? 0 : 1), typeHeight[actorStates[idx]]
					+ ((subY[idx] >> 8) == 0 ? 0 : 1));
			dirty = true;
		}
		// Speeds are 8.8 fixed point: the player and state-0 actors move 768 (3 px) per tick;
		// scaleTable gives 256 = 1 px, 384 = 1.5 px, 512 = 2 px, 640 = 2.5 px.
		short step = (short) ((idx != playerIndex && actorStates[idx] != 0) ? scaleTable[actorStates[idx] - 1][actorMode[idx]]
				: 768);
		// Keep the pre-move offsets so the code below can tell whether the actor arrived on a cell
		// this tick (was mid-tile, now aligned) or was already standing still.
		prevSubX[idx] = subX[idx];
		prevSubY[idx] = subY[idx];

		// Bit 64 of animStates disables the actor: it neither moves, touches the player nor takes
		// bomb hits.
		if ((animStates[idx] & 64) <= 0) {
			if (subX[idx] >> 8 != 0) {
				// A moving sprite overlaps the next cell, so the redraw region is one tile wider
				// (one taller in the Y branch).
				markRegion(cellX[idx] - typeOffsetX[actorStates[idx]], cellY[idx]
						- typeOffsetY[actorStates[idx]],
						typeWidth[actorStates[idx]] + 1, typeHeight[actorStates[idx]]);
				if (cellX[idx] < targetCellX[idx]) {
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
				markRegion(cellX[idx] - typeOffsetX[actorStates[idx]], cellY[idx]
						- typeOffsetY[actorStates[idx]], typeWidth[actorStates[idx]],
						typeHeight[actorStates[idx]] + 1);
				if (cellY[idx] < targetCellY[idx]) {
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
		if (!invulnerable && idx != playerIndex
				&& (actionMask[playerIndex] & 1) > 0
				&& moveDir[playerIndex] != 8 && (graceTimers[playerIndex] == 0)
				&& (animStates[idx] & 64) == 0
				&& abs((cellX[idx] * tileWidth) + (subX[idx] >> 8)
						- (cellX[playerIndex] * tileWidth)
						- (subX[playerIndex] >> 8)) < 16 && (abs((cellY[idx] * tileHeight) + (subY[idx] >> 8) - (cellY[playerIndex] * tileHeight) - (subY[playerIndex] >> 8)) < 12)) {
			// Shield bit 2 absorbs one hit and gives 80 ticks of graceTimers grace, during which
			// this contact test is skipped.
			if ((inventory & 2) > 0) {
				inventory &= ~2;
				hudDirty = true;
				graceTimers[playerIndex] = 80;
			} else {
				// Otherwise the player enters the dying state (moveDir 8) handled at the top of
				// this method.
				resumeAtCheckpoint = true;
				bonusTimer = 127;
				moveDir[playerIndex] = 8;
				animStates[playerIndex] = 1;
				actorFrameIndex[playerIndex] = (actorFrameTicks[playerIndex] = 0);
				dirty = true;
			}
		}
		if ((subX[idx] >> 8) == 0 && (subY[idx] >> 8) == 0) {
			if (animStates[idx] != 2 || graceTimers[playerIndex] > 0)
				markRegion(cellX[idx] - typeOffsetX[actorStates[idx]], cellY[idx]
						- typeOffsetY[actorStates[idx]],
						typeWidth[actorStates[idx]], typeHeight[actorStates[idx]]);
			if ((prevSubX[idx] >> 8) == 0 && (prevSubY[idx] >> 8) == 0) {
				if (animStates[idx] == 2) {
					if ((subX[idx] >> 8) == 0 && (subY[idx] >> 8) == 0) {
						if (idx == playerIndex) {
							// When invulnerable is set, hazard tiles, enemy contact and bombs never
							// kill the player.
							if (!invulnerable
									&& (levelLayout[cellX[idx]][cellY[idx]] == 90
											|| levelLayout[cellX[idx]][cellY[idx]] == 91
											|| levelLayout[cellX[idx]][cellY[idx]] == 92
											|| levelLayout[cellX[idx]][cellY[idx]] == 80
											|| levelLayout[cellX[idx]][cellY[idx]] == 81 || levelLayout[cellX[idx]][cellY[idx]] == 82)) {
								moveDir[playerIndex] = 8;
								animStates[playerIndex] = 1;
								actorFrameIndex[playerIndex] = (actorFrameTicks[playerIndex] = 0);
								dirty = true;
								resumeAtCheckpoint = true;
								hazardDeath = true;
							} else if (cellY[idx] == 0
									&& moveDir[idx] == 0
									&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105)) {
								// Leaving through a map edge is allowed only when the tile is not
								// one of the -112..-105 direction tiles, which are handled by the
								// switch further down.
								selectTarget(moveDir[idx]);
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
									selectTarget(moveDir[idx]);
									int savedKey = forcedKey;
									forcedKey = -2;
									handleMove();
									forcedKey = savedKey;
								} else {
									if (cellX[idx] == 0
											&& moveDir[idx] == 3
											&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105)) {
										int savedKey = forcedKey;
										selectTarget(moveDir[idx]);
										forcedKey = -3;
										handleMove();
										forcedKey = savedKey;
									} else {
										if (cellX[idx] == 8
												&& moveDir[idx] == 2
												&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105)) {
											int savedKey = forcedKey;
											selectTarget(moveDir[idx]);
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
										+ subX[idx] + offsetX
										+ drawOffsetX[actorStates[idx]]
										+ (frameWidths[actorStates[idx]] >> 1),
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
				if (animStates[idx] != 2
						&& animStates[idx] != 1)
					animStates[idx] = 2;
				dirty = true;
				if (idx == playerIndex) {
					processTriggers(idx);
					if (levelLayout[cellX[idx]][cellY[idx]] == 95) {
						// With level flag 32, switches 95..98 must be taken in order using
						// sequenceIndex 0..3; a wrong one resets the sequence and sets gameState 22.
						if ((LevelData.levelFlags[currentLevel] & 32) > 0) {
							// switches must be stepped on in order
							if ((tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] == 95 && sequenceIndex == 0)
									|| (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] == 96 && sequenceIndex == 1)
									|| (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] == 97 && sequenceIndex == 2)
									|| (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] == 98 && sequenceIndex == 3)) {
								switch (sequenceIndex) {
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
								sequenceIndex++;
								levelLayout[cellX[idx]][cellY[idx]] = 99;
								clearItemFlag(currentLevel, cellX[idx], cellY[idx]);
								checkSwitchesCleared(currentLevel);
							} else {
								resetSwitches(currentLevel);
								sequenceIndex = 0;
								gameState = 22;
								sequenceTimer = 80;
							}
						} else {
							levelLayout[cellX[idx]][cellY[idx]] = 99;
							clearItemFlag(currentLevel, cellX[idx], cellY[idx]);
							checkSwitchesCleared(currentLevel);
						}
					} else {
						if (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] == 126) {
							completeStage();
						} else {
							// Tiles -99..-90 go through tileRemap at index tile + 99 (0..9);
							// results -79..-68 map to message slots 10..21 via + 89.
							if (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] >= -99
									&& tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] <= -90) {
								if (LevelData.tileRemap[remap][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 99] == 126) {
									completeStage();
								} else {
									if (LevelData.tileRemap[remap][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 99] >= -79
											&& LevelData.tileRemap[remap][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 99] <= -68
											&& isItemFlagSet(
													currentLevel,
													cellX[idx],
													cellY[idx])) {
										message = LevelData.messages[chapter][LevelData.tileRemap[remap][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 99] + 89];
										showFace = LevelData.messageFlags[chapter][LevelData.tileRemap[remap][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 99] + 89] != 0;
										nextTextIndex = showMessage(0);
										clearItemFlag(currentLevel, cellX[idx],
												cellY[idx]);
									}
								}
							} else {
								if (levelLayout[cellX[idx]][cellY[idx]] != 107
										&& levelLayout[cellX[idx]][cellY[idx]] != 108) {
									if (!invulnerable
											&& (levelLayout[cellX[idx]][cellY[idx]] == 90
													|| levelLayout[cellX[idx]][cellY[idx]] == 91 || levelLayout[cellX[idx]][cellY[idx]] == 92)) {
										moveDir[playerIndex] = 8;
										animStates[playerIndex] = 1;
										actorFrameIndex[playerIndex] = (actorFrameTicks[playerIndex] = 0);
										dirty = true;
										resumeAtCheckpoint = true;
										hazardDeath = true;
									} else {
										// Tiles -89..-80 map to message slots 0..9; these show
										// every time and are not cleared.
										if (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] >= -89
												&& tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] <= -80) {
											if (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx] - 1] != 106) {
												message = LevelData.messages[chapter][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 89];
												showFace = LevelData.messageFlags[chapter][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 89] != 0;
												nextTextIndex = showMessage(0);
											}
										} else {
											// Tiles -79..-68 (slots 10..21) show only while
											// isItemFlagSet holds, and clearItemFlag makes them one-shot.
											if (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] >= -79
													&& tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] <= -68) {
												if (isItemFlagSet(currentLevel,
														cellX[idx],
														cellY[idx])) {
													message = LevelData.messages[chapter][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 89];
													showFace = LevelData.messageFlags[chapter][tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] + 89] != 0;
													nextTextIndex = showMessage(0);
													clearItemFlag(currentLevel,
															cellX[idx],
															cellY[idx]);
												}
											} else {
												if (cellY[idx] == 0
														&& moveDir[idx] == 0
														&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105))
													selectTarget(moveDir[idx]);
												else {
													if (cellY[idx] == 10
															&& moveDir[idx] == 1
															&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105))
														selectTarget(moveDir[idx]);
													else {
														if (cellX[idx] == 0
																&& moveDir[idx] == 3
																&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105))
															selectTarget(moveDir[idx]);
														else {
															if (cellX[idx] == 8
																	&& moveDir[idx] == 2
																	&& (tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] < -112 || tileMap[LevelData.mapIndex[currentLevel]][cellX[idx]][cellY[idx]] > -105))
																selectTarget(moveDir[idx]);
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
									+ subX[idx] + offsetX
									+ drawOffsetX[actorStates[idx]]
									+ (frameWidths[actorStates[idx]] >> 1),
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
					|| (graceTimers[idx] != 0)
					|| (cloakTimers[idx] != 0)
					|| (animStates[idx] & 64) != 0
					|| bombOwner[slot] == idx
					|| abs(px - bombX[slot]) >= 12
					|| abs(py - bombY[slot]) >= 9
					|| (actionMask[idx] & 1) <= 0)
				continue;
			effects.spawn(
					(byte) 5,
					(cellX[idx] * tileWidth)
							+ (subX[idx] >> 8)
							+ (frameWidths[actorStates[idx]] >> 1)
							+ drawOffsetX[actorStates[idx]] + offsetX,
					(cellY[idx] * tileHeight) + (subY[idx] >> 8)
							+ (frameHeights[actorStates[idx]] >> 1)
							+ drawOffsetY[actorStates[idx]] + offsetY,
					90, (byte) 14);
			if (idx == playerIndex && !invulnerable) {
				if ((inventory & 2) > 0) {
					inventory &= ~2;
					hudDirty = true;
					graceTimers[playerIndex] = 80;
				} else {
					resumeAtCheckpoint = true;
					moveDir[playerIndex] = 8;
					animStates[playerIndex] = 1;
					actorFrameIndex[playerIndex] = (actorFrameTicks[playerIndex] = 0);
					dirty = true;
				}
			} else if (idx == playerIndex || actorStates[idx] == 1) {
				// State-1 enemies are only disabled for 60 ticks and score nothing.
				if (idx != playerIndex && actorStates[idx] == 1) {
					animStates[idx] |= 64;
					stunTimers[idx] = 60;
					dirty = true;
				}
			} else {
				// Only kills by the player's own bombs score 100 and count toward stunCount; any
				// actor is disabled for 80 ticks.
				if (bombOwner[slot] == playerIndex) {
					stunCount++;
					pendingScore += 100;
				}
				animStates[idx] |= 64;
				stunTimers[idx] = 80;
				dirty = true;
				midlet.playTrack(3, false);
			}
			// Each hit consumes the bomb, so one bomb hits one actor at most.
			bonusTimer = 127;
			bombState[slot] = -1;
		}
	}

	/// Collects every pickup lying on the cell of the given actor
	private void processTriggers(int queryIdx) {
		// Scans all 16 pickup slots; a kind of -1 marks an empty slot, and any other value
		// is the pickup kind. Every pickup on the actor's cell is collected in the same call.
		for (int i = 15; i >= 0; i--) {
			if (pickupKinds[i] == -1) {
			} else if (cellX[queryIdx] != pickupCols[i] || cellY[queryIdx] != pickupRows[i]) {
			} else {
				// Kinds 0-2 add 20 points and count a bomb, kinds 3, 4, 7 and 9 add 50, and kind
				// 10 raises lives. The other kinds each own one inventory bit. They are only
				// removed while that bit is still clear, so a second copy stays on the board.
				switch (pickupKinds[i]) {
					case 0:
					case 1:
					case 2:

						bombCount++;
						hudDirty = true;
						pendingScore += 20;
						midlet.onStateChanged(4);
						pickupKinds[i] = -1;
						clearItemFlag(currentLevel, cellX[queryIdx], cellY[queryIdx]);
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
						pendingScore += 50;
						midlet.onStateChanged(4);
				    pickupKinds[i] = -1;
						clearItemFlag(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						break;

					case 5:
						hudDirty = true;
						if ((inventory & 2) == 0) {
							inventory |= 2;
							midlet.onStateChanged(4);
							pickupKinds[i] = -1;
							clearItemFlag(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						}

						break;
					case 6:
						hudDirty = true;
						if ((128 & inventory) == 0) {
							inventory |= 128;
							midlet.onStateChanged(4);
							pickupKinds[i] = -1;
							clearItemFlag(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						}

						break;
					case 8:
						hudDirty = true;
						if ((1 & inventory) == 0) {

							inventory |= 1;
							midlet.onStateChanged(4);

							pickupKinds[i] = -1;
							clearItemFlag(currentLevel, cellX[queryIdx], cellY[queryIdx]);	
						}

						break;
					case 10:
						bonusTimer = 127;
						lives++;

						midlet.onStateChanged(4);

						pickupKinds[i] = -1;
						clearItemFlag(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						break;
					case 11:
						hudDirty = true;
						if ((4 & inventory) == 0) {
							inventory |= 4;
							midlet.onStateChanged(4);

							pickupKinds[i] = -1;
							clearItemFlag(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						}

						break;
					case 12:
						hudDirty = true;
						if ((8 & inventory) == 0) {
							inventory |= 8;
							midlet.onStateChanged(4);

							pickupKinds[i] = -1;
							clearItemFlag(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						}

						break;
					case 13:
						hudDirty = true;
						if ((16 & inventory) == 0) {
							inventory |= 16;
							midlet.onStateChanged(4);

							pickupKinds[i] = -1;
							clearItemFlag(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						}
						break;
					case 14:
						hudDirty = true;
						if ((32 & inventory) == 0) {
							inventory |= 32;
							midlet.onStateChanged(4);

							pickupKinds[i] = -1;
							clearItemFlag(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						}
						break;
					case 15:
						hudDirty = true;
						if ((64 & inventory) == 0) {
							inventory |= 64;
							midlet.onStateChanged(4);

							pickupKinds[i] = -1;
							clearItemFlag(currentLevel, cellX[queryIdx], cellY[queryIdx]);
						}

						break;
					case 16:
						hudDirty = true;
						if ((256 & inventory) == 0) {

							inventory |= 256;
							midlet.onStateChanged(4);
							pickupKinds[i] = -1;
							clearItemFlag(currentLevel, cellX[queryIdx], cellY[queryIdx]);	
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
			if (midlet.gameMode == 1) {
				dirty = true;
			}
	  } else {
			hudDirty = true;
			dirty = true;
			// Each tick moves 10 points from pendingScore into totalScore; for example, a pending 50 drains
			// in 5 ticks.
			if (pendingScore > 0) {
				if (pendingScore > 0) {

					if (pendingScore >= 10) {

						pendingScore = (short) (pendingScore - 10);
					}
					totalScore += 10;
					

					// totalScore is capped at 999999, and any remaining pending score is dropped.
					if (totalScore >= 999999) {
						totalScore = 999999;
						pendingScore = 0;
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
	
	
	private void drawTimer(Graphics renderer) {
		renderer.setClip(0, 0, getWidth(), getHeight());
		renderer.setColor(0);
		// Covers only the right 5/16 of the status bar; for example, on a 176-pixel-wide screen it
		// runs from x 121 and is 55 pixels wide.
		renderer.fillRect(getWidth()*11/16, 0, getWidth()*5/16, offsetY);
		renderer.setColor(0x00ffffff);
		renderer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		renderer.drawString(midlet.menu.formatTime(chapterMillis), getWidth()-4, 1, Graphics.RIGHT | Graphics.TOP);
		
	}

	/// Renders the status bar with the collected item icons, and dims the board when gameState is 1 or 2
	private void drawHud(Graphics g) {
		// Icons start 10 px left of the centre; for example, on a 176-pixel-wide screen that is x
		// 78.
		int iconX = (getWidth() >> 1) - 10;
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), offsetY);
		
		g.setColor(0x00ffffff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

		if (midlet.gameMode == 0 || midlet.gameMode == 2) {
			 g.drawString("x " + (invulnerable ? "D" : String.valueOf(lives)), 
			 getWidth()-4, 1, Graphics.RIGHT | Graphics.TOP);
		
			g.drawString("Score " + String.valueOf(totalScore), 4, 1, Graphics.TOP | Graphics.LEFT);

			g.setClip(142, 2, 10, 10);
			g.drawImage(hudIconsImage, 142, 2, Graphics.TOP | Graphics.LEFT);
			
		} else {
		
			g.drawString(midlet.menu.formatTime(chapterMillis), getWidth()-4, 1, Graphics.RIGHT | Graphics.TOP);
			g.drawString("Score " + String.valueOf(totalScore), 4, 1, Graphics.TOP | Graphics.LEFT);
		}
		// one icon per set flag, taken from a vertical strip of 10x10 icons
		if ((inventory & 2) > 0) {
			g.setClip(iconX, 2, 10, 10);
			// Icon n occupies strip rows 10n to 10n+9, so it is drawn at y = 2 - 10n; for example,
			// -78 shows icon 8.
			g.drawImage(hudIconsImage, iconX, -8, Graphics.TOP | Graphics.LEFT);
			iconX += 10;
		}
		if ((inventory & 128) > 0) {
			g.setClip(iconX, 2, 10, 10);
			g.drawImage(hudIconsImage, iconX, -18, Graphics.TOP | Graphics.LEFT);
			iconX += 10;
		}
		if ((inventory & 64) > 0) {
			g.setClip(iconX, 2, 10, 10);
			g.drawImage(hudIconsImage, iconX, -78, Graphics.TOP | Graphics.LEFT);
			iconX += 10;
		}
		if ((inventory & 256) > 0) {
			g.setClip(iconX, 2, 10, 10);
			g.drawImage(hudIconsImage, iconX, -88, Graphics.TOP | Graphics.LEFT);
			iconX += 10;
		}
		if ((inventory & 1) > 0) {
			g.setClip(iconX, 2, 10, 10);
			g.drawImage(hudIconsImage, iconX, -28, Graphics.TOP | Graphics.LEFT);
			iconX += 10;
		}
		if ((inventory & 4) > 0) {
			g.setClip(iconX, 2, 10, 10);
			g.drawImage(hudIconsImage, iconX, -38, Graphics.TOP | Graphics.LEFT);
			iconX += 10;
		}
		if ((inventory & 8) > 0) {
			g.setClip(iconX, 2, 10, 10);
			g.drawImage(hudIconsImage, iconX, -48, Graphics.TOP | Graphics.LEFT);
			iconX += 10;
		}
		if ((inventory & 16) > 0) {
			g.setClip(iconX, 2, 10, 10);
			g.drawImage(hudIconsImage, iconX, -58, Graphics.TOP | Graphics.LEFT);
			iconX += 10;
		}
		if ((inventory & 32) > 0) {
			g.setClip(iconX, 2, 10, 10);
			g.drawImage(hudIconsImage, iconX, -68, Graphics.TOP | Graphics.LEFT);
			iconX += 10;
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
	private void advanceAnimation(int idx) {
		// State 2 means the animation has finished, and the actor stays on its last frame.
		if (animStates[idx] == 2)
			return;
		else if ((animStates[idx] & 64) > 0) {
			// Bit 64 holds the actor until stunTimers counts down to 0, and then animation
			// resumes.
			if (--stunTimers[idx] == 0)
				animStates[idx] &= ~64;
		} else {
			// actorFrameTicks counts ticks within a frame, and actorFrameIndex is the frame index. A frame lasts
			// duration+1 ticks; for example, a duration of 3 gives 4 ticks.
			++actorFrameTicks[idx];
			if (actorFrameTicks[idx] > frameDurations[actorStates[idx]][moveDir[idx]]) {
				actorFrameTicks[idx] = 0;
				++actorFrameIndex[idx];
				if (actorFrameIndex[idx] >= frameCounts[actorStates[idx]][moveDir[idx]]) {
					// State 0 loops back to frame 0. Any other state stops on the last frame and
					// becomes 2.
					if (animStates[idx] == 0)
						actorFrameIndex[idx] = 0;
					else {
						--actorFrameIndex[idx];
						animStates[idx] = 2;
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

    /**
     * Loading and level-end screens set dirty so the next frame repaints in full. Every menu state
     * returns before the board, and only the in-game state falls through to the board pass.
     */
    public void paint(Graphics g) {
        if (gameState == 19) {
            drawOpening(g);
            dirty = true;
            return;
        }
        if (gameState == 21) {
            drawClosing(g);
            dirty = true;
            return;
        }
        // One-shot: cleared after the background has been drawn once.
        if (clearBackground) {
            clearScreen(g);
            clearBackground = false;
        }
        if (gameState == 2) {
            paintLevelIntro(g);
            return;
        }
        if (gameState == 29) {
            paintContinueScreen(g);
            return;
        }
        if (gameState == 1) {
            drawEndScreen(g);
            return;
        }
        if (gameState == 14) {
            drawWinScreen(g);
            return;
        }
        if (gameState == 4) {
            midlet.menu.dirty |= 2;
            midlet.menu.redrawHelp(g, this.menuCursor);
            return;
        }
        if (gameState == 5) {
            // Each menu resets the clip first, since earlier passes can leave it narrowed to one
            // sprite or cursor cell.
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // Titles are drawn black one pixel right and down, then light yellow on top, giving a
            // drop shadow.
            g.setColor(0);
            g.drawString("Options", 89, 6, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Options", 88, 5, Graphics.TOP | Graphics.HCENTER);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            midlet.menu.drawText(g, midlet.musicEnabled ? "Sound: On" : "Sound: Off", 88, 70, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 0);
            midlet.menu.drawBackButton(g);
            this.setSelectionColor(g, this.menuCursor);
            midlet.menu.softKey(g, "Select");
            // The cursor icon is frame strip 0 clipped to one frame. Its frame comes from
            // frameOffsets[0][1] and changes every 4 ticks of animFrame. Cursor 2 gives y = 57 +
            // 40 = 97.
            g.setClip(17, 57 + this.menuCursor * 20, frameWidths[0], frameHeights[0]);
            g.drawImage(frameImages[0], 17, 57 + this.menuCursor * 20 - this.frameOffsets[0][1][this.animFrame >> 2] * frameHeights[0], Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (gameState == 3) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString("GAME PAUSED", 89, 6, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("GAME PAUSED", 88, 5, Graphics.TOP | Graphics.HCENTER);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            midlet.menu.drawText(g, "Continue", 88, 55, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 0);
            midlet.menu.drawText(g, "Help", 88, 75, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 1);
            midlet.menu.drawText(g, "Save Game", 88, 95, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 2);
            midlet.menu.drawText(g, "Load Game", 88, 115, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 3);
            midlet.menu.drawText(g, "Options", 88, 135, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 4);
            midlet.menu.drawText(g, "Quit to Menu", 88, 155, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 5);
            midlet.menu.drawText(g, "Quit Game", 88, 175, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 6);
            midlet.menu.softKey(g, "Select");
            // Pause items start at y 55 and step 20, so the cursor is lifted 15 px: cursor 0 sits
            // at y 42.
            g.setClip(17, 57 + this.menuCursor * 20 - 15, frameWidths[0], frameHeights[0]);
            g.drawImage(frameImages[0], 17, 57 + this.menuCursor * 20 - 15 - this.frameOffsets[0][1][this.animFrame >> 2] * frameHeights[0], Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (gameState == 6) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString("GAME OVER", 89, 26, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("GAME OVER", 88, 25, Graphics.TOP | Graphics.HCENTER);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            midlet.menu.drawText(g, "Restart Level", 88, 70, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 0);
            midlet.menu.drawText(g, "Load Game", 88, 90, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 1);
            midlet.menu.drawText(g, "Quit to Menu", 88, 110, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 2);
            midlet.menu.softKey(g, "Select");
            g.setClip(17, 57 + this.menuCursor * 20, frameWidths[0], frameHeights[0]);
            g.drawImage(frameImages[0], 17, 57 + this.menuCursor * 20 - this.frameOffsets[0][1][this.animFrame >> 2] * frameHeights[0], Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (15 == gameState) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString("Save Game", 89, 6, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Save Game", 88, 5, Graphics.TOP | Graphics.HCENTER);
            midlet.menu.drawSlot(g, (byte) 0, 32, 56, 0, this.menuCursor == 0);
            midlet.menu.drawSlot(g, (byte) 1, 32, 96, 0, this.menuCursor == 1);
            midlet.menu.drawSlot(g, (byte) 2, 32, 136, 0, this.menuCursor == 2);
            midlet.menu.drawBackButton(g);
            midlet.menu.softKey(g, "Select");
            this.setSelectionColor(g, this.menuCursor);
            // Cursor 3 is the back button, which gets no icon.
            if (this.menuCursor < 3) {
                g.setClip(8, 48 + this.menuCursor * 40, frameWidths[0], frameHeights[0]);
                g.drawImage(frameImages[0], 8, 48 + this.menuCursor * 40 - this.frameOffsets[0][1][this.animFrame >> 2] * frameHeights[0], Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (25 == gameState || 26 == gameState) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString("Load Game", 89, 6, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Load Game", 88, 5, Graphics.TOP | Graphics.HCENTER);
            midlet.menu.drawSlot(g, (byte) 0, 32, 56, 0, this.menuCursor == 0);
            midlet.menu.drawSlot(g, (byte) 1, 32, 96, 0, this.menuCursor == 1);
            midlet.menu.drawSlot(g, (byte) 2, 32, 136, 0, this.menuCursor == 2);
            midlet.menu.softKey(g, "Select");
            midlet.menu.drawBackButton(g);
            this.setSelectionColor(g, this.menuCursor);
            if (this.menuCursor < 3) {
                g.setClip(8, 44 + this.menuCursor * 40, frameWidths[0], frameHeights[0]);
                g.drawImage(frameImages[0], 8, 44 + this.menuCursor * 40 - this.frameOffsets[0][1][this.animFrame >> 2] * frameHeights[0], Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (16 == gameState) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            // pendingSlot is 0-based and is shown 1-based.
            g.drawString("Overwrite Slot " + (this.pendingSlot + 1), 89, 49, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Overwrite Slot " + (this.pendingSlot + 1), 88, 48, Graphics.TOP | Graphics.HCENTER);
            midlet.menu.drawText(g, "No", 48, 120, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 0);
            midlet.menu.drawText(g, "Yes", 128, 120, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 1);
            midlet.menu.softKey(g, "Select");
            // No and Yes are 80 px apart while the icon moves 76 per step: x 17 for No, 93 for
            // Yes.
            g.setClip(17 + this.menuCursor * 76, 107, frameWidths[0], frameHeights[0]);
            g.drawImage(frameImages[0], 17 + this.menuCursor * 76, 107 - frameOffsets[0][1][this.animFrame >> 2] * frameHeights[0], Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (24 == gameState || 27 == gameState) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString("Current Data", 89, 29, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Current Data", 88, 28, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.drawString("Will Be Lost!", 89, 49, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Will Be Lost!", 88, 48, Graphics.TOP | Graphics.HCENTER);
            midlet.menu.drawText(g, "No", 48, 120, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 0);
            midlet.menu.drawText(g, "Yes", 128, 120, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 1);
            midlet.menu.softKey(g, "Select");
            g.setClip(17 + this.menuCursor * 76, 107, frameWidths[0], frameHeights[0]);
            g.drawImage(frameImages[0], 17 + this.menuCursor * 76, 107 - frameOffsets[0][1][this.animFrame >> 2] * frameHeights[0], Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (gameState == 13) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString("Do you really", 89, 49, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Do you really", 88, 48, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.drawString("want to Quit?", 89, 65, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("want to Quit?", 88, 64, Graphics.TOP | Graphics.HCENTER);
            midlet.menu.drawText(g, "No", 48, 120, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 0);
            midlet.menu.drawText(g, "Yes", 128, 120, Graphics.TOP | Graphics.HCENTER, this.menuCursor == 1);
            midlet.menu.softKey(g, "Select");
            g.setClip(17 + this.menuCursor * 76, 107, frameWidths[0], frameHeights[0]);
            g.drawImage(frameImages[0], 17 + this.menuCursor * 76, 107 - frameOffsets[0][1][this.animFrame >> 2] * frameHeights[0], Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (gameState == 11) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(midlet.menu.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(0);
            g.drawString("Save Successful", 89, 49, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776977);
            g.drawString("Save Successful", 88, 48, Graphics.TOP | Graphics.HCENTER);
            midlet.menu.softKey(g, "Select");
            return;
        }
        this.drawBoard(g);
        // 20 item slots. Empty (-1) and codes 99 to 103 are skipped, and a slot draws only when
        // regionOccupied holds for its one cell.
        for (int i = 0; i < 20; ++i) {
            if (this.itemKinds[i] != -1 && this.itemKinds[i] != 99 && this.itemKinds[i] != 103 && this.itemKinds[i] != 102 && this.itemKinds[i] != 101 && this.itemKinds[i] != 100 && this.regionOccupied(this.itemCols[i], this.itemRows[i], 1, 1)) {
                // Types 0, 2 and 3 use 18 px frames clipped to the whole row band. Type 1 uses 25
                // px frames starting 7 px above the cell and draws only while cellFlags for that
                // cell is 1. The type also indexes itemImages, which holds 4 images.
                if (this.itemKinds[i] == 0 || this.itemKinds[i] == 2 || this.itemKinds[i] == 3) {
                    g.setClip(0, this.itemRows[i] * tileHeight + offsetY, this.getWidth(), 18);
                    g.drawImage(itemImages[this.itemKinds[i]], this.itemCols[i] * tileWidth + offsetX, this.itemRows[i] * tileHeight - this.itemFrames[i] * 18 + offsetY, Graphics.TOP | Graphics.LEFT);
                } 
                else if (this.itemKinds[i] == 1 && cellFlags[this.itemCols[i]][this.itemRows[i]] == 1) {
                    g.setClip(this.itemCols[i] * tileWidth + offsetX, this.itemRows[i] * tileHeight + offsetY - 7, 22, 25);
                    g.drawImage(itemImages[this.itemKinds[i]], this.itemCols[i] * tileWidth + offsetX, this.itemRows[i] * tileHeight - 7 - this.itemFrames[i] * 25 + offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // 16 pickup slots, walked from the last down. A kind of -1 marks a free slot.
        for (int i = 15; i >= 0; --i) {
            if (this.pickupKinds[i] != -1 && this.regionOccupied(this.pickupCols[i], this.pickupRows[i], 1, 1)) {
                g.setClip(this.pickupCols[i] * tileWidth + offsetX, this.pickupRows[i] * tileHeight + offsetY, tileWidth, tileHeight);
                // The kind picks the frame: kind 3 lifts the strip by 3 * 18 = 54 px.
                g.drawImage(pickupImage, this.pickupCols[i] * tileWidth + offsetX, this.pickupRows[i] * tileHeight + offsetY - tileHeight * ((this.pickupKinds[i] == 16) ? 16 : this.pickupKinds[i]), Graphics.TOP | Graphics.LEFT);
            }
        }
        // Slots are sorted before drawing so overlapping sprites and units paint in that order.
        // drawSlotKinds holds each slot's kind and drawSlotIndexes the index it draws.
        this.sortSlots();
        for (int i = 0; i < this.drawSlotCount; ++i) {
            if (this.drawSlotKinds[i] != this.SLOT_EMPTY) {
                if (this.drawSlotKinds[i] == this.SLOT_SPRITE) {
                    this.drawSprite(g, this.drawSlotIndexes[i]);
                } 
                else if (this.drawSlotKinds[i] == this.SLOT_BLOCK) {
                    // Each unit's own actionMask is passed as its effect flags.
                    this.drawUnit(g, this.drawSlotIndexes[i], actionMask[this.drawSlotIndexes[i]]);
                }
            }
        }
        // Tiles go over the units, then the clip is reset so effects can draw anywhere on screen.
        this.drawTiles(g);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        this.effects.draw(g, boardGrid);
        this.clearCells(g);
        this.drawIdle(g);
        // The HUD is redrawn when flagged or while the player stands in row 0 or 1. hudDirty is
        // cleared once drawn.
        if (this.hudDirty || cellY[this.playerIndex] == 0 || cellY[this.playerIndex] == 1) {
            this.drawHud(g);
            this.hudDirty = false;
        }
        else if (main.gameMode == 1) {
            this.drawTimer(g);
        }
        if (this.messageShowing) {
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.drawImage(this.messageBuffer, 0, 160, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Draws actor idx. effectFlags bit 4 means position comes from posX/posY. Bit 1 means draw the
     * sprite rather than its shadow.
     */
    private void drawUnit(Graphics g, int idx, int effectFlags) {
        // On levels flagged 0x40 the player is drawn with sprite set 8 for this frame
        byte state = actorStates[idx];
        if (idx == playerIndex && (LevelData.levelFlags[currentLevel] & 64) > 0) {
            actorStates[idx] = 8;
        }
        int drawX;
        int drawY;
        if ((effectFlags & 4) > 0) {
            // Positions are fixed point with 8 fraction bits, so >>8 gives pixels. With effect
            // flag 4 the cell and sub-cell are rebuilt from the free position: a pixel x of 100
            // gives (100 + 11) / 22 = cell 5 with remainder 1, stored as subX 256.
            drawX = (posX[idx] >> 8) + drawOffsetX[actorStates[idx]];
            drawY = (posY[idx] >> 8) + drawOffsetY[actorStates[idx]];
            cellX[idx] = (byte) (((posX[idx] >> 8) - offsetX) / tileWidth);
            cellY[idx] = (byte) (((posY[idx] >> 8) - offsetY) / tileHeight);
            subX[idx] = (short) ((((posX[idx] >> 8) - offsetX) % tileWidth) << 8);
            subY[idx] = (short) ((((posY[idx] >> 8) - offsetY) % tileHeight) << 8);
        }
        else {
            // Without flag 4 the pixel position is rebuilt the other way: cell times tile size,
            // plus the sub-cell offset, the board origin and the per-state draw offset.
            drawX = cellX[idx] * tileWidth
                + (subX[idx] >> 8) + offsetX
                + drawOffsetX[actorStates[idx]];
            drawY = cellY[idx] * tileHeight
                + (subY[idx] >> 8) + offsetY
                + drawOffsetY[actorStates[idx]];
        }
        // The region tested here and marked below starts typeOffsetX cells left and typeOffsetY cells up of
        // the actor's cell and is typeWidth by typeHeight cells. A non-zero sub-cell offset widens
        // it by one cell because the sprite then straddles the next cell. Both calls must take the
        // same rectangle.
        if (this.regionOccupied(cellX[idx] - typeOffsetX[actorStates[idx]], cellY[idx] - typeOffsetY[actorStates[idx]], typeWidth[actorStates[idx]] + ((subX[idx] >> 8 == 0) ? 0 : 1), typeHeight[actorStates[idx]] + ((subY[idx] >> 8 == 0) ? 0 : 1))) {
            this.markRegion(cellX[idx] - typeOffsetX[actorStates[idx]], cellY[idx] - typeOffsetY[actorStates[idx]], typeWidth[actorStates[idx]] + ((subX[idx] >> 8 == 0) ? 0 : 1), typeHeight[actorStates[idx]] + ((subY[idx] >> 8 == 0) ? 0 : 1));
            // frameWidths serves as the clip width and frameHeights as the height of one frame, so
            // only one frame of the strip shows.
            g.setClip(drawX, drawY, frameWidths[actorStates[idx]], frameHeights[actorStates[idx]]);
            if (this.frameEffects[actorStates[idx]][moveDir[idx]][actorFrameIndex[idx]] == 0) {
                if ((effectFlags & 0x1) > 0) {
                    // The strip is shifted up by frame index times frame height.
                    g.drawImage(frameImages[actorStates[idx]], drawX, drawY - frameOffsets[actorStates[idx]][moveDir[idx]][actorFrameIndex[idx]] * frameHeights[actorStates[idx]], Graphics.TOP | Graphics.LEFT);
                }
                else if ((this.actionMask[idx] & 2) <= 0 && (this.cloakTimers[idx] >= 30 || (this.cloakTimers[idx] < 30 && this.cloakTimers[idx] % 2 == 1))) {
                    g.drawImage(shadowImage, drawX - 4, drawY + 7, Graphics.TOP | Graphics.LEFT);
                }
            }
            else if ((effectFlags & 0x1) > 0) {
                // painting picks the drawStrip path, which takes frame index and height. Otherwise
                // the ImageCache path is used, which takes a y already shifted to the frame.
                if (this.painting) {
                    this.drawRotatedSprite(g, idx, drawX, drawY);
                }
                else {
                    this.drawRotatedFrame(g, idx, drawX, drawY);
                }
            }
            else if ((this.actionMask[idx] & 2) <= 0 && (this.cloakTimers[idx] >= 30 || (this.cloakTimers[idx] < 30 && this.cloakTimers[idx] % 2 == 1))) {
                g.drawImage(shadowImage, drawX - 4, drawY + 7, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Undoes the state 8 swap made above by putting back the state it replaced.
        if (idx == playerIndex && (LevelData.levelFlags[currentLevel] & 64) > 0) {
            actorStates[idx] = state;
        }
    }

    /**
     * Draws a transformed frame through ImageCache with the strip's y already shifted to the
     * wanted frame, so the caller's clip must already cover one frame.
     */
    private void drawRotatedFrame(Graphics g, int idx, int drawX, int drawY) {
        // Stored in the static field so ImageCache draws onto the current frame's Graphics.
        currentGraphics = g;
        // Codes 1 to 3 rotate by 90, 180 and 270 degrees. Codes 4 and 5 pass DirectGraphics
        // FLIP_VERTICAL and FLIP_HORIZONTAL. Code 0 never reaches here.
        switch (this.frameEffects[actorStates[idx]][moveDir[idx]][actorFrameIndex[idx]]) {
            case 1: {
                ImageCache.drawRotated(currentGraphics, frameImages[actorStates[idx]], drawX, drawY - frameOffsets[actorStates[idx]][moveDir[idx]][actorFrameIndex[idx]] * frameHeights[actorStates[idx]], Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
                break;
            }
            case 2: {
                ImageCache.drawRotated(currentGraphics, frameImages[actorStates[idx]], drawX, drawY - frameOffsets[actorStates[idx]][moveDir[idx]][actorFrameIndex[idx]] * frameHeights[actorStates[idx]], Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
                break;
            }
            case 3: {
                ImageCache.drawRotated(currentGraphics, frameImages[actorStates[idx]], drawX, drawY - frameOffsets[actorStates[idx]][moveDir[idx]][actorFrameIndex[idx]] * frameHeights[actorStates[idx]], Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
                break;
            }
            case 4: {
                ImageCache.drawRotated(currentGraphics, frameImages[actorStates[idx]], drawX, drawY - frameOffsets[actorStates[idx]][moveDir[idx]][actorFrameIndex[idx]] * frameHeights[actorStates[idx]], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                break;
            }
            case 5: {
                ImageCache.drawRotated(currentGraphics, frameImages[actorStates[idx]], drawX, drawY - frameOffsets[actorStates[idx]][moveDir[idx]][actorFrameIndex[idx]] * frameHeights[actorStates[idx]], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
    }

    /**
     * Same effect codes as drawRotatedFrame, but drawStrip receives the frame index and frame
     * height instead of a pre-shifted y.
     */
    private void drawRotatedSprite(Graphics g, int idx, int drawX, int drawY) {
        switch (this.frameEffects[actorStates[idx]][moveDir[idx]][actorFrameIndex[idx]]) {
            case 1: {
                this.drawStrip(g, frameImages[actorStates[idx]], this.frameOffsets[actorStates[idx]][moveDir[idx]][actorFrameIndex[idx]], frameHeights[actorStates[idx]], drawX, drawY, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
                break;
            }
            case 2: {
                this.drawStrip(g, frameImages[actorStates[idx]], this.frameOffsets[actorStates[idx]][moveDir[idx]][actorFrameIndex[idx]], frameHeights[actorStates[idx]], drawX, drawY, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
                break;
            }
            case 3: {
                this.drawStrip(g, frameImages[actorStates[idx]], this.frameOffsets[actorStates[idx]][moveDir[idx]][actorFrameIndex[idx]], frameHeights[actorStates[idx]], drawX, drawY, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
                break;
            }
            case 4: {
                this.drawStrip(g, frameImages[actorStates[idx]], this.frameOffsets[actorStates[idx]][moveDir[idx]][actorFrameIndex[idx]], frameHeights[actorStates[idx]], drawX, drawY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                break;
            }
            case 5: {
                this.drawStrip(g, frameImages[actorStates[idx]], this.frameOffsets[actorStates[idx]][moveDir[idx]][actorFrameIndex[idx]], frameHeights[actorStates[idx]], drawX, drawY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
    }

    // Copies one strip of the source sheet into a temporary image with the given
    // manipulation applied, then draws that image to the target.
    private void drawStrip(Graphics g, Image src, int row, int step, int dstX, int dstY, int anchor, int manipulation) {
        Image tmpBuffer = DirectUtils.createImage(src.getWidth(), step, 0);
        DirectUtils.getDirectGraphics(tmpBuffer.getGraphics()).drawImage(src, 0, -row * step, 0, manipulation);
        DirectUtils.getDirectGraphics(g).drawImage(tmpBuffer, dstX, dstY, anchor, 0);
        tmpBuffer = null;
        System.gc();
    }

    private void prepareFrame() {
        Graphics bbGraphics = midlet.menu.backBuffer.getGraphics();
        markRegion(0, 0, gridRows, COLS);
        hudDirty = true;
        clearBackground = true;
        boardFresh = true;
        updateLightMask();
        updateMarks();
        painting = true;
        paint(bbGraphics);
        painting = false;
        DirectGraphics gg = DirectUtils.getDirectGraphics(bbGraphics);
        int[] xPoints = {0, getWidth(), getWidth(), 0};
        int[] yPoints = {0, 0, getHeight(), getHeight()};
        int shadeColor = 0x7A000000;
        int pointCount = 4;
        gg.fillPolygon(xPoints, 0, yPoints, 0, pointCount, shadeColor);
    }

    private void drawBoard(Graphics g) {
        int y = offsetY;
        for (int row = 0; row < COLS; row++) {
            int x = offsetX;
            for (int col = 0; col < gridRows; col++) {
                if (boardGrid[col][row] != 0) {
                    g.setClip(x, y, tileWidth, tileHeight);

                    if (cellFlags[col][row] != 0) {
                        g.drawImage(tileSetImages[tileSet],
                                x, y - levelLayout[col][row] * tileHeight, 0);
                    }
                }
                x += tileWidth;
            }
            y += tileHeight;
        }
    }

    private void clearCells(Graphics g) {
        int y = offsetY;
        g.setColor(0x000000);
        g.setClip(0, 0, getWidth(), getHeight());
        for (int row = 0; row < COLS; row++) {
            int x = offsetX;
            for (int col = 0; col < gridRows; col++) {
                if (boardGrid[col][row] != 0) {
                    if (cellFlags[col][row] != 1) {
                        switch (cellFlags[col][row]) {
                            case 0:
                                g.fillRect(x, y, tileWidth, tileHeight);
                                break;
                            case 2:
                                g.fillRect(x, y, subX[playerIndex] >> 8, tileHeight);
                                break;
                            case 3:
                                g.fillRect(x + (subX[playerIndex] >> 8), y, tileWidth - (subX[playerIndex] >> 8), tileHeight);
                                break;
                            case 4:
                                g.fillRect(x, y, tileWidth, subY[playerIndex] >> 8);
                                break;
                            case 5:
                                g.fillRect(x, y +
                                        (subY[playerIndex] >> 8), tileWidth, tileHeight - (subY[playerIndex] >> 8));
                                break;

                        }

                    }
                }
                boardGrid[col][row] = 0;
                x += tileWidth;
            }
            y += tileHeight;
        }
    }

    private void drawIdle(Graphics g) {
    }

    private void resetGrid() {
        markRegion(0, 0, gridRows, COLS);
        for (int col = 0; col < gridRows; col++) {
            for (int row = 0; row < COLS; row++) {
                if (mode == 0) {
                    cellFlags[col][row] = 1;
                } else {
                    cellFlags[col][row] = 0;
                }
            }
        }
    }

    void updateLightMask() {
        if (mode == 0) {
            for (int col = 0; col < gridRows; col++) {
                for (int row = 0; row < COLS; row++) {
                    cellFlags[col][row] = 1;
                }
            }
        } else {
            for (int col = 0; col < gridRows; col++) {
                for (int row = 0; row < COLS; row++) {
                    cellFlags[col][row] = 0;
                    if (!boardFresh) {
                        boardGrid[col][row] = 0;
                    }
                }
            }
            boardFresh = false;
            if (mode == 1) {
                if (subX[playerIndex] > 0) {
                    placeRect(cellX[playerIndex] - 1, cellY[playerIndex] - 2, 4, 1, true, false);
                    placeRect(cellX[playerIndex] - 2, cellY[playerIndex] - 1, 6, 1, true, false);
                    placeRect(cellX[playerIndex] - 2, cellY[playerIndex] - 0, 6, 1, true, false);
                    placeRect(cellX[playerIndex] - 2, cellY[playerIndex] + 1, 6, 1, true, false);
                    placeRect(cellX[playerIndex] - 1, cellY[playerIndex] + 2, 4, 1, true, false);
                    dirty = true;
                } else if (subY[playerIndex] > 0) {
                    placeRect(cellX[playerIndex] - 2, cellY[playerIndex] - 1, 1, 4, false, true);
                    placeRect(cellX[playerIndex] - 1, cellY[playerIndex] - 2, 1, 6, false, true);
                    placeRect(cellX[playerIndex] - 0, cellY[playerIndex] - 2, 1, 6, false, true);
                    placeRect(cellX[playerIndex] + 1, cellY[playerIndex] - 2, 1, 6, false, true);
                    placeRect(cellX[playerIndex] + 2, cellY[playerIndex] - 1, 1, 4, false, true);
                    dirty = true;
                } else {
                    placeRect(cellX[playerIndex] - 1, cellY[playerIndex] - 2, 3, 1, false, false);
                    placeRect(cellX[playerIndex] - 2, cellY[playerIndex] - 1, 5, 1, false, false);
                    placeRect(cellX[playerIndex] - 2, cellY[playerIndex] - 0, 5, 1, false, false);
                    placeRect(cellX[playerIndex] - 2, cellY[playerIndex] + 1, 5, 1, false, false);
                    placeRect(cellX[playerIndex] - 1, cellY[playerIndex] + 2, 3, 1, false, false);

                    switch (facingDir) {
                        case 0:
                            markRegion(cellX[playerIndex] - 2, cellY[playerIndex] + 2, 1, 1);
                            markRegion(cellX[playerIndex] - 1, cellY[playerIndex] + 3, 1, 1);
                            markRegion(cellX[playerIndex] - 0, cellY[playerIndex] + 3, 1, 1);
                            markRegion(cellX[playerIndex] + 1, cellY[playerIndex] + 3, 1, 1);
                            markRegion(cellX[playerIndex] + 2, cellY[playerIndex] + 2, 1, 1);
                            dirty = true;
                            break;
                        case 1:
                            markRegion(cellX[playerIndex] - 2, cellY[playerIndex] - 2, 1, 1);
                            markRegion(cellX[playerIndex] - 1, cellY[playerIndex] - 3, 1, 1);
                            markRegion(cellX[playerIndex] - 0, cellY[playerIndex] - 3, 1, 1);
                            markRegion(cellX[playerIndex] + 1, cellY[playerIndex] - 3, 1, 1);
                            markRegion(cellX[playerIndex] + 2, cellY[playerIndex] - 2, 1, 1);
                            dirty = true;
                            break;
                        case 2:
                            markRegion(cellX[playerIndex] - 2, cellY[playerIndex] - 2, 1, 1);
                            markRegion(cellX[playerIndex] - 3, cellY[playerIndex] - 1, 1, 1);
                            markRegion(cellX[playerIndex] - 3, cellY[playerIndex] - 0, 1, 1);
                            markRegion(cellX[playerIndex] - 3, cellY[playerIndex] + 1, 1, 1);
                            markRegion(cellX[playerIndex] - 2, cellY[playerIndex] + 2, 1, 1);
                            dirty = true;
                            break;
                        case 3:
                            markRegion(cellX[playerIndex] + 2, cellY[playerIndex] - 2, 1, 1);
                            markRegion(cellX[playerIndex] + 3, cellY[playerIndex] - 1, 1, 1);
                            markRegion(cellX[playerIndex] + 3, cellY[playerIndex] - 0, 1, 1);
                            markRegion(cellX[playerIndex] + 3, cellY[playerIndex] + 1, 1, 1);
                            markRegion(cellX[playerIndex] + 2, cellY[playerIndex] + 2, 1, 1);
                            dirty = true;
                            break;

                    }

                    facingDir = -1;
                }
            }
        }
    }

    private void drawOpening(Graphics g) {
        if (--transitionFrames > 0) {
            g.setColor(0);
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            markRegion(0, 0, gridRows, COLS);
            hudDirty = true;
            clearBackground = true;
            gameState = 0;
            enterLevel();
        }
    }

    private void drawClosing(Graphics g) {
        if (--transitionFrames > 0) {
            g.setColor(0);
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            markRegion(0, 0, gridRows, COLS);
            hudDirty = true;
            clearBackground = true;
            gameState = 0;
            markMoved();
        }
    }

    private void markRegion(int x, int y, int w, int h) {
        if (h + y > COLS) {
            h = COLS - y;
        }
        if (w + x > gridRows) {
            w = gridRows - x;
        }
        int iy1 = y > 0 ? y : 0;
        for (int iy = iy1; iy < y + h; ++iy) {
            int ix1 = x > 0 ? x : 0;
            for (int ix = ix1; ix < x + w; ++ix) {
                boardGrid[ix][iy] = 1;
            }
        }
    }

    private boolean regionOccupied(int x, int y, int w, int h) {
        if (h + y > COLS) {
            h = COLS - y;
        }
        if (w + x > gridRows) {
            w = gridRows - x;
        }
        int iy1 = y > 0 ? y : 0;
        for (int iy = iy1; iy < y + h; ++iy) {
            int ix1 = x > 0 ? x : 0;
            for (int ix = ix1; ix < x + w; ++ix) {
                if (boardGrid[ix][iy] == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    private void placeRect(int x, int y, int w, int h, boolean useEdgesX, boolean useEdgesY) {
        int finalHeight = h;
        int finalWidth = w;
        if (h + y > COLS) {
            finalHeight = COLS - y;
        }
        if (w + x > gridRows) {
            finalWidth = gridRows - x;
        }
        int iy1 = y > 0 ? y : 0;
        for (int iy = iy1; iy < y + finalHeight; ++iy) {
            int ix1 = x > 0 ? x : 0;
            for (int ix = ix1; ix < x + finalWidth; ++ix) {
                boardGrid[ix][iy] = 1;
                cellFlags[ix][iy] = 1;
                if (useEdgesX && ix == x) {
                    cellFlags[ix][iy] = 2;
                } else if (useEdgesX && ix == x + w - 1) {
                    cellFlags[ix][iy] = 3;
                }
                if (useEdgesY && iy == y) {
                    cellFlags[ix][iy] = 4;
                } else if (useEdgesY && iy == y + h - 1) {
                    cellFlags[ix][iy] = 5;
                }
            }
        }
    }

    private void spawnSprite(byte state, short tx, short ty, byte owner) {
        for (int i = bombSlots - 1; i >= 0; --i) {
            if (this.bombState[i] != -1) continue;
            switch (state) {
                case 0:
                case 1:
                    this.bombState[i] = state;
                    this.bombX[i] = tx;
                    this.bombY[i] = ty;
                    this.bombOwner[i] = owner;
                    if (this.actorStates[this.bombOwner[i]] != 2 && this.actorStates[this.bombOwner[i]] != 3) {
                        this.bombSubtype[i] = 0;
                        break;
                    }
                    this.bombSubtype[i] = 1;
                    break;

            }
            break;
        }

    }


    private void convertCell(int x, int y) {
        if (levelLayout[x][y] == 104) {
            clearItemFlag(currentLevel, x, y);
            levelLayout[x][y] = 9;
            y--;
            if (y >= 0) {
                switch (levelLayout[x][y]) {
                    case 10:
                    case 15:
                    case 21:
                    case 30:
                    case 31:
                        levelLayout[x][y] = 22;
                        boardGrid[x][y] = 1;
                        break;
                }
            }
        }
    }

    private int findCollision(int i) {
        int res = -1;
        for (int j = bombSlots - 1; j >= 0; --j) {
            if (j == i || bombState[j] == -1
                    || abs(bombX[i] - bombX[j]) >= tileWidth >> 1
                    || abs(bombY[i] - bombY[j]) >= tileHeight >> 1) {
                continue;
            }
            res = j;
            break;
        }

        return res;
    }

    private void moveSprite(int index, boolean left) {
        dirty = true;

        int x = bombX[index] / tileWidth;
        int y = bombY[index] / tileHeight;
        int py = bombY[index] - y * tileHeight;

        int col = left ? x : x + 1;
        boardGrid[x][y] = 1;
        if (x < 8) {
            boardGrid[x + 1][y] = 1;
        }
        if (y < 10) {
            if (py > 7) {
                boardGrid[x][y + 1] = 1;
                if (x < 8) {
                    boardGrid[x + 1][y + 1] = 1;
                }

            }
        }
        if (left && bombX[index] < offsetX || !left && (bombX[index] >= boardEndX || x + 1 >= gridRows)) {
            bombState[index] = -1;
        } else if (!isPassable(col, y)) {
            bombState[index] = -1;
            effects.spawn((byte) 3, (x + 1) * tileWidth + offsetX - 1, bombY[index] + 17, left ? 2 : 3, (byte) 11);
            convertCell(col, y);
        } else if (py > 7 && !isPassable(col, y + 1)) {
            bombState[index] = -1;
            effects.spawn((byte) 3, (x + 1) * tileWidth + offsetX - 1, bombY[index] + 17, left ? 2 : 3, (byte) 11);
            convertCell(col, y + 1);
        } else {
            bombX[index] += (left ? -6 : 6);
        }
        if ((random.nextInt() & 1) == 0) {
            effects.emit(trailSystem, bombX[index] + 10, bombY[index] + 17, bombY[index] + 21, (byte) 11);
        }
        int coll = findCollision(index);
        if (coll != -1) {
            if (coll < index) {
                int sx = bombX[coll] / tileWidth;
                int sy = bombY[coll] / tileHeight;
                boardGrid[sx][sy] = 1;
                if (sx < 8) {
                    boardGrid[sx + 1][sy] = 1;
                }
                if (sy < 10) {
                    if (((bombY[coll] - sy * tileHeight)) > 0) {
                        boardGrid[sx][sy + 1] = 1;
                        if (sx < 8) {
                            boardGrid[sx + 1][sy + 1] = 1;
                        }
                    }
                }
            }
            this.bombState[index] = -1;
            this.bombState[coll] = -1;
            effects.spawn((byte) 0, (bombX[coll] - bombX[index] + tileWidth >> 1)
                    + bombX[index], (bombY[coll] - bombY[index] + tileHeight >> 1)
                            + bombY[index], 0, (byte) 11);
            midlet.playTrack(3, false);
        }
    }

    private void updateSprites() {
        for (int i = bombSlots - 1; i >= 0; --i) {
            switch (this.bombState[i]) {
                case 0:
                    moveSprite(i, true);
                    break;
                case 1:
                    moveSprite(i, false);
                    break;

            }
        }
    }

    private void drawSprite(Graphics g, int index) {
        currentGraphics = g;
        if (this.bombState[index] == -1) {
            return;
        }

        int py = bombY[index] / tileHeight;
        int dy = bombY[index] - py * tileHeight;
        switch (this.bombState[index]) {
            case 0: {
                if (regionOccupied(bombX[index] / tileWidth, py, 2, dy > 7 ? 2 : 1) == false) {
                    return;
                }
                markRegion(bombX[index] / tileWidth, py, 2, dy > 7 ? 2 : 1);
                if (painting) {
                    drawStrip(g, shotImages[0], 0,
                            shotImages[0].getHeight() / 3, bombX[index] + offsetX,
                            bombY[index] + offsetY - this.bombSubtype[index] * 9, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    g.setClip(bombX[index] + offsetX, bombY[index] + offsetY, 19, 9);
                    ImageCache.drawRotated(currentGraphics, shotImages[0], bombX[index] + offsetX, bombY[index] + offsetY - this.bombSubtype[index] * 9, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                break;
            }
            case 1: {
                if (regionOccupied(bombX[index] / tileWidth, py, 2, dy > 7 ? 2 : 1) == false) {
                    return;
                }
                markRegion(bombX[index] / tileWidth, py, 2, dy > 7 ? 2 : 1);

                g.setClip(bombX[index] + offsetX, bombY[index] + offsetY, 19, 9);
                g.drawImage(shotImages[0], bombX[index] + offsetX, bombY[index] + offsetY - this.bombSubtype[index] * 9, Graphics.TOP | Graphics.LEFT);

                break;
            }
        }
    }

    // Collects live bombs and sprites into the draw slots and orders them by their y depth.
    private void sortSlots() {
        int j;
        int i;
        for (i = this.drawSlotCount - 1; i >= 0; --i) {
            this.drawSlotIndexes[i] = 0;
            this.drawSlotDepths[i] = 0;
            this.drawSlotKinds[i] = this.SLOT_EMPTY;
        }
        for (i = this.bombSlots - 1; i >= 0; --i) {
            if (this.bombState[i] == -1) {
                continue;
            }
            for (int slot = this.drawSlotCount - 1; slot >= 0; --slot) {
                if (this.drawSlotKinds[slot] != this.SLOT_EMPTY) {
                    continue;
                }
                this.drawSlotKinds[slot] = this.SLOT_SPRITE;
                this.drawSlotIndexes[slot] = (byte) i;
                switch (this.bombState[i]) {
                    case 0:
                    case 1:
                        this.drawSlotDepths[slot] = this.bombY[i];
                        break;

                }
                break;
            }
        }
        for (i = actorCapacity - 1; i >= 0; --i) {
            int slot;
            if (this.actorStates[i] == -1 || this.actorStates[i] == -2) continue;
            for (slot = this.drawSlotCount - 1; slot >= 0; --slot) {
                if (this.drawSlotKinds[slot] != this.SLOT_EMPTY) continue;
                this.drawSlotKinds[slot] = this.SLOT_BLOCK;
                this.drawSlotIndexes[slot] = (byte) i;
                if ((this.actionMask[i] & 4) > 0) {
                    this.drawSlotDepths[slot] = 210;
                    break;
                }
                this.drawSlotDepths[slot] = (short) (this.cellY[i] * tileHeight + (this.subY[i] >> 8));
                break;
            }
        }
        for (i = this.drawSlotCount - 1; i >= 0; --i) {
            if (this.drawSlotKinds[i] == this.SLOT_EMPTY) continue;
            if (this.drawSlotKinds[i] == -2) continue;
            for (j = i; j >= 0; --j) {
                short tmp;
                byte tmp2;
                byte tmp3;
                if (this.drawSlotKinds[j] == this.SLOT_EMPTY || this.drawSlotKinds[j] == -2 || this.drawSlotDepths[i] >= this.drawSlotDepths[j])
                    continue;
                tmp = this.drawSlotDepths[i];
                this.drawSlotDepths[i] = this.drawSlotDepths[j];
                this.drawSlotDepths[j] = tmp;
                tmp2 = this.drawSlotKinds[i];
                this.drawSlotKinds[i] = this.drawSlotKinds[j];
                this.drawSlotKinds[j] = tmp2;
                tmp3 = this.drawSlotIndexes[i];
                this.drawSlotIndexes[i] = this.drawSlotIndexes[j];
                this.drawSlotIndexes[j] = tmp3;
            }
        }
    }

    private void addEffect(int x, int y, int type) {
        for (int j = 15; j >= 0; --j) {
            if (pickupKinds[j] != -1) {
                continue;
            }
            pickupKinds[j] = (byte) type;
            pickupCols[j] = (byte) x;
            pickupRows[j] = (byte) y;
            break;
        }
    }

    // Inserts the current score into the stored top five, keeping it sorted.
    private void recordScore() {
        int[] scrs = new int[5];
        midlet.readHighScores(scrs);
        int pos;
        for (pos = 0; pos < 5 && totalScore <= scrs[pos]; ++pos) {
            if (totalScore != scrs[pos]) {
                continue;
            }
            return;
        }
        if (pos == 5) {
            return;
        }
        for (int i = 4; i > pos; --i) {
            scrs[i] = scrs[i - 1];
        }
        scrs[pos] = totalScore;
        midlet.saveHighScores(scrs);
    }

    private void updateStats(int index, int value) {
        int[] stats = new int[7];
        midlet.readTrialTimes(stats);
        if (stats[index] == -1 || value < stats[index]) {
            stats[index] = value;
        }
        midlet.saveTrialTimes(stats);
    }

   private void updateMarks() {
      // overlayTiles -1 marks an unused entry. Ten entries are scanned, highest first.
      for(int i = 9; i >= 0; --i) {
         if (this.overlayTiles[i] != -1) {
            // An entry under the player's cell is always marked, which forces a redraw.
            if (this.overlayCellX[i] == this.cellX[this.playerIndex] && this.overlayCellY[i] == this.cellY[this.playerIndex]) {
               this.boardGrid[this.overlayCellX[i]][this.overlayCellY[i]] = 1;
            }

            if (this.boardGrid[this.overlayCellX[i]][this.overlayCellY[i]] != 0) {
               if (this.cellFlags[this.overlayCellX[i]][this.overlayCellY[i]] == 1) {
                  this.boardGrid[this.overlayCellX[i]][this.overlayCellY[i]] = 0;
               }

               if (this.overlayCellY[i] > 0) {
                  // Tiles 109 and 127 above are excluded both here and in drawTiles, so both
                  // checks must change together.
                  if (this.tileMap[LevelData.mapIndex[this.currentLevel]][this.overlayCellX[i]][this.overlayCellY[i] - 1] != 109 && this.tileMap[LevelData.mapIndex[this.currentLevel]][this.overlayCellX[i]][this.overlayCellY[i] - 1] != 127 && this.cellFlags[this.overlayCellX[i]][this.overlayCellY[i] - 1] == 1) {
                     this.boardGrid[this.overlayCellX[i]][this.overlayCellY[i] - 1] = 0;
                  }
               }

               // drawTiles only draws entries flagged here, so this must run before it in a frame.
               this.overlayDirty[i] = 1;
            } else {
               this.overlayDirty[i] = 0;
            }
         }
      }

   }

   /**
    * tileSet must be set to 0..5 first, since its initial -1 would throw
    * ArrayIndexOutOfBoundsException. The clip is left at the last tile drawn.
    */
   private void drawTiles(Graphics graphics) {
      for(int i = 9; i >= 0; --i) {
         if (this.overlayTiles[i] != -1 && this.overlayDirty[i] != 0) {
            // Column 2, row 3 gives x = -11 + 44 = 33 and y = 13 + 54 = 67.
            int x = offsetX + this.overlayCellX[i] * tileWidth;
            int y = offsetY + this.overlayCellY[i] * tileHeight;
            graphics.setClip(x, y, tileWidth, tileHeight);
            // The image is a vertical strip of tileHeight-high frames. Shifting it up by frame *
            // tileHeight puts that frame in the clip, e.g. -105 * 18 = -1890 px. Entries of kind
            // 127 use frame 70.
            byte imageRow = (byte) (this.overlayTiles[i] != Byte.MAX_VALUE ? -105 : -70);
            graphics.drawImage(tileSetImages[this.tileSet], x, y + imageRow * tileHeight, 0);
            if (this.overlayCellY[i] > 0) {
               if (this.tileMap[LevelData.mapIndex[this.currentLevel]][this.overlayCellX[i]][this.overlayCellY[i] - 1] != 109 && this.tileMap[LevelData.mapIndex[this.currentLevel]][this.overlayCellX[i]][this.overlayCellY[i] - 1] != 127) {
                  graphics.setClip(x, y - tileHeight, tileWidth, tileHeight);
                  // The cell above is redrawn inside a clip one tile higher, using its levelLayout
                  // value as the frame index.
                  graphics.drawImage(tileSetImages[this.tileSet], x, y - tileHeight - this.levelLayout[this.overlayCellX[i]][this.overlayCellY[i] - 1] * tileHeight, 0);
                  if (this.cellFlags[this.overlayCellX[i]][this.overlayCellY[i] - 1] != 1) {
                     this.boardGrid[this.overlayCellX[i]][this.overlayCellY[i] - 1] = 1;
                  }
               }
            }
         }
      }

   }

   private void updateAnimations() {
      for(int i = 0; i < 20; ++i) {
         // Skips free slots (-1) and kinds 0 and 2.
         if (this.itemKinds[i] != -1 && this.itemKinds[i] != 2 && this.itemKinds[i] != 0) {
            if (this.itemKinds[i] == 103) {
               --this.itemTimers[i];
               if (this.itemTimers[i] < 0) {
                  this.itemTimers[i] = 30;
                  // Advances 0, 1, 2, 3, 4, 5, then back to 0. The counter restarts at 30 and is
                  // tested after decrementing, so each frame lasts 31 calls.
                  this.itemFrames[i] = (byte)(this.itemFrames[i] == 0 ? 1 : (this.itemFrames[i] == 1 ? 2 : (this.itemFrames[i] == 2 ? 3 : (this.itemFrames[i] == 3 ? 4 : (this.itemFrames[i] == 4 ? 5 : 0)))));
                  // The tile cycles through 89..94 with the frame. isWalkable accepts it only as
                  // 89, 93 or 94, while isPassable accepts every frame.
                  this.levelLayout[this.itemCols[i]][this.itemRows[i]] = (byte)(this.itemFrames[i] == 0 ? 89 : (this.itemFrames[i] == 1 ? 90 : (this.itemFrames[i] == 2 ? 91 : (this.itemFrames[i] == 3 ? 92 : (this.itemFrames[i] == 4 ? 93 : 94)))));
                  this.boardGrid[this.itemCols[i]][this.itemRows[i]] = 1;
                  this.dirty = true;
               }
            } else if (this.itemKinds[i] == 1 && --this.itemTimers[i] < 0) {
               // Each frame lasts three calls (1, 0, -1). The slot is freed after frame 5, which
               // is after 15 calls.
               this.itemTimers[i] = 2;
               ++this.itemFrames[i];
               this.boardGrid[this.itemCols[i]][this.itemRows[i]] = 1;
               // The effect overlaps the cell above, which row 0 does not have.
               if (this.itemRows[i] > 0) {
                  this.boardGrid[this.itemCols[i]][this.itemRows[i] - 1] = 1;
               }

               if (this.itemFrames[i] == 5) {
                  this.itemKinds[i] = -1;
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
      --this.spawnTimer;

      for(int i = 0; i < 20; ++i) {
         if (this.spawnTimer == 15 && (this.itemKinds[i] == 99 || this.itemKinds[i] == 101 || this.itemKinds[i] == 100 || this.itemKinds[i] == 102)) {
            this.itemActors[i] = this.actorStates[this.spawnSlot] == -1 ? this.spawnSlot : (byte) -1;
            if (this.itemActors[i] != -1) {
               this.midlet.onStateChanged(5);
               int freeIndex = this.findLastIndex(this.itemKinds, 20, -1);
               if (freeIndex != -1) {
                  // -2 marks the actor slot as reserved. Searches for -1 skip it, so no second
                  // spawner can claim it before the release.
                  this.actorStates[this.itemActors[i]] = -2;
                  this.itemKinds[freeIndex] = 1;
                  this.itemTimers[freeIndex] = 2;
                  this.itemFrames[freeIndex] = 0;
                  this.itemCols[freeIndex] = this.itemCols[i];
                  this.itemRows[freeIndex] = this.itemRows[i];
               }
            }
         } else if (this.spawnTimer < 0 && (this.itemKinds[i] == 99 || this.itemKinds[i] == 101 || this.itemKinds[i] == 100 || this.itemKinds[i] == 102)) {
            // The reset happens inside the loop, so only the first spawner tile in slot order
            // takes this branch. The rest of this call falls through to their own countdowns.
            this.spawnTimer = spawnPeriods[this.difficultyLevel];
            // Restarts this spawner's own countdown as well, so the per-type branches below begin
            // a fresh cycle.
            this.itemTimers[i] = this.scaleByLevel(this.itemFrames[i]);
            byte slot = this.itemActors[i];
            if (slot != -1) {
               this.cellX[slot] = this.targetCellX[slot] = this.itemCols[i];
               this.cellY[slot] = this.targetCellY[slot] = this.itemRows[i];
               this.actorFrameTicks[slot] = 0;
               this.actorFrameIndex[slot] = 0;
               this.moveDir[slot] = 1;
               this.animStates[slot] = 0;
               // 256 is one pixel in the 8.8 fixed point that startMove also uses.
               this.subX[slot] = 256;
               this.subY[slot] = 0;
               this.actorTimers[slot] = 0;
               this.actorCooldown[slot] = 0;
               this.graceTimers[slot] = 0;
               this.actorFrames[slot] = 0;
               this.deathPhases[slot] = 0;
               this.cloakTimers[slot] = 0;
               this.actorStates[slot] = 1;
               this.actorSpriteIds[slot] = 0;
               this.actorPhase[slot] = 1;
               this.actorBehavior[slot] = 2;
               this.actorTimer[slot] = 10;
               this.actorMode[slot] = 1;
               this.flags[slot] = 1;
               this.actionMask[slot] = 1;
               this.fireCooldowns[slot] = 2;
            }
         } else if (this.spawnTimer == timeLimits[this.difficultyLevel] && (this.itemKinds[i] == 99 || this.itemKinds[i] == 101 || this.itemKinds[i] == 100 || this.itemKinds[i] == 102)) {
            this.itemTimers[i] = this.scaleByLevel(this.itemFrames[i]);
            // Takes spawnSlot without a prior reservation. Once it is set to 7, later spawners in
            // the same call find it taken.
            byte slot = this.actorStates[this.spawnSlot] == -1 ? this.spawnSlot : (byte) -1;
            if (slot != -1) {
               this.posX[slot] = 0;
               // Row position in 8.8 fixed point. * binds tighter than <<, so with cellY 4 and
               // subY 0 this is 72 << 8 = 18432.
               this.posY[slot] = (this.cellY[this.playerIndex] * tileHeight << 8) + this.subY[this.playerIndex];
               this.actorFrameTicks[slot] = 0;
               this.actorFrameIndex[slot] = 0;
               this.moveDir[slot] = 1;
               this.animStates[slot] = 0;
               this.actorTimers[slot] = 0;
               this.actorCooldown[slot] = 0;
               this.graceTimers[slot] = 0;
               this.actorFrames[slot] = 0;
               this.deathPhases[slot] = 0;
               this.cloakTimers[slot] = 0;
               this.actorStates[slot] = 7;
               this.actorSpriteIds[slot] = 0;
               this.actorPhase[slot] = 1;
               this.actorBehavior[slot] = 3;
               this.actorTimer[slot] = 10;
               this.actorMode[slot] = 1;
               this.actionMask[slot] = 5;
               this.bobTimers[slot] = 10;
               this.bobDirs[slot][0] = 1;
               this.bobDirs[slot][1] = 2;
            }
         } else if (this.itemKinds[i] == 99) {
            --this.itemTimers[i];
            if (this.itemTimers[i] == 15) {
               // Searches actor slots below maxIndex, or below maxIndex - 2 when difficultyLevel is 0. With
               // the values here that is slots 0..3 or 0..1, so spawnSlot is never picked.
               this.itemActors[i] = (byte)this.findLastIndex(this.actorStates, this.maxIndex + (this.difficultyLevel == 0 ? -2 : 0), -1);
               if (this.itemActors[i] != -1) {
                  this.midlet.onStateChanged(5);
                  int freeIndex = this.findLastIndex(this.itemKinds, 20, -1);
                  if (freeIndex != -1) {
                     this.actorStates[this.itemActors[i]] = -2;
                     this.itemKinds[freeIndex] = 1;
                     this.itemTimers[freeIndex] = 2;
                     this.itemFrames[freeIndex] = 0;
                     this.itemCols[freeIndex] = this.itemCols[i];
                     this.itemRows[freeIndex] = this.itemRows[i];
                  }
               }
            } else if (this.itemTimers[i] == 0) {
               this.itemTimers[i] = this.scaleByLevel(this.itemFrames[i]);
               byte slot = this.itemActors[i];
               if (slot != -1) {
                  this.cellX[slot] = this.targetCellX[slot] = this.itemCols[i];
                  this.cellY[slot] = this.targetCellY[slot] = this.itemRows[i];
                  this.actorFrameTicks[slot] = 0;
                  this.actorFrameIndex[slot] = 0;
                  this.moveDir[slot] = 1;
                  this.animStates[slot] = 0;
                  this.subX[slot] = 256;
                  this.subY[slot] = 0;
                  this.actorTimers[slot] = 0;
                  this.actorCooldown[slot] = 0;
                  this.graceTimers[slot] = 0;
                  this.actorFrames[slot] = 0;
                  this.deathPhases[slot] = 0;
                  this.cloakTimers[slot] = 0;
                  this.actorStates[slot] = 6;
                  this.actorSpriteIds[slot] = 0;
                  this.actorPhase[slot] = 1;
                  this.actorBehavior[slot] = 1;
                  this.actorTimer[slot] = 10;
                  this.actorMode[slot] = 1;
                  this.flags[slot] = 16;
                  this.waitCounters[slot] = 10;
                  this.actionMask[slot] = 1;
                  this.fireCooldowns[slot] = 2;
                  this.midlet.onStateChanged(5);
               }
            }
         } else if (this.itemKinds[i] == 101) {
            --this.itemTimers[i];
            if (this.itemTimers[i] == 15) {
               this.itemActors[i] = (byte)this.findLastIndex(this.actorStates, this.maxIndex + (this.difficultyLevel == 0 ? -2 : 0), -1);
               if (this.itemActors[i] != -1) {
                  this.midlet.onStateChanged(5);
                  int freeIndex = this.findLastIndex(this.itemKinds, 20, -1);
                  if (freeIndex != -1) {
                     this.actorStates[this.itemActors[i]] = -2;
                     this.itemKinds[freeIndex] = 1;
                     this.itemTimers[freeIndex] = 2;
                     this.itemFrames[freeIndex] = 0;
                     this.itemCols[freeIndex] = this.itemCols[i];
                     this.itemRows[freeIndex] = this.itemRows[i];
                  }
               }
            } else if (this.itemTimers[i] == 0) {
               this.itemTimers[i] = this.scaleByLevel(this.itemFrames[i]);
               byte slot = this.itemActors[i];
               if (slot != -1) {
                  this.cellX[slot] = this.targetCellX[slot] = this.itemCols[i];
                  this.cellY[slot] = this.targetCellY[slot] = this.itemRows[i];
                  this.actorFrameTicks[slot] = 0;
                  this.actorFrameIndex[slot] = 0;
                  this.moveDir[slot] = 1;
                  this.animStates[slot] = 0;
                  this.subX[slot] = 256;
                  this.subY[slot] = 0;
                  this.actorTimers[slot] = 0;
                  this.actorCooldown[slot] = 0;
                  this.graceTimers[slot] = 0;
                  this.actorFrames[slot] = 0;
                  this.deathPhases[slot] = 0;
                  this.cloakTimers[slot] = 0;
                  // nextInt() % 2 is -1, 0 or 1, so comparing with 0 still splits even values from
                  // odd ones.
                  this.actorStates[slot] = this.random.nextInt() % 2 == 0 ? (byte) 2 : (byte) 3;
                  this.actorSpriteIds[slot] = 0;
                  this.actorPhase[slot] = 1;
                  this.actorBehavior[slot] = 2;
                  this.actorTimer[slot] = 10;
                  this.actorMode[slot] = 1;
                  this.flags[slot] = 0;
                  this.actionMask[slot] = 1;
                  this.fireCooldowns[slot] = 2;
                  if (main.selectedDifficulty == 2) {
                     // Sets bits 1 and 3 on top of the zero assigned above.
                     this.flags[slot] |= 0xa;
                  }
               }
            }
         } else if (this.itemKinds[i] == 100) {
            --this.itemTimers[i];
            if (this.itemTimers[i] == 15) {
               this.itemActors[i] = (byte)this.findLastIndex(this.actorStates, this.maxIndex + (this.difficultyLevel == 0 ? -2 : 0), -1);
               if (this.itemActors[i] != -1) {
                  this.midlet.onStateChanged(5);
                  int freeIndex = this.findLastIndex(this.itemKinds, 20, -1);
                  if (freeIndex != -1) {
                     this.actorStates[this.itemActors[i]] = -2;
                     this.itemKinds[freeIndex] = 1;
                     this.itemTimers[freeIndex] = 2;
                     this.itemFrames[freeIndex] = 0;
                     this.itemCols[freeIndex] = this.itemCols[i];
                     this.itemRows[freeIndex] = this.itemRows[i];
                  }
               }
            } else if (this.itemTimers[i] == 0) {
               this.itemTimers[i] = this.scaleByLevel(this.itemFrames[i]);
               byte slot = this.itemActors[i];
               if (slot != -1) {
                  this.cellX[slot] = this.targetCellX[slot] = this.itemCols[i];
                  this.cellY[slot] = this.targetCellY[slot] = this.itemRows[i];
                  this.actorFrameTicks[slot] = 0;
                  this.actorFrameIndex[slot] = 0;
                  this.moveDir[slot] = 1;
                  this.animStates[slot] = 0;
                  this.subX[slot] = 256;
                  this.subY[slot] = 0;
                  this.actorTimers[slot] = 0;
                  this.actorCooldown[slot] = 0;
                  this.graceTimers[slot] = 0;
                  this.actorFrames[slot] = 0;
                  this.deathPhases[slot] = 0;
                  this.cloakTimers[slot] = 0;
                  this.actorStates[slot] = 5;
                  this.actorSpriteIds[slot] = 0;
                  this.actorPhase[slot] = 0;
                  this.actorBehavior[slot] = 1;
                  this.actorTimer[slot] = 10;
                  this.actorMode[slot] = 1;
                  this.flags[slot] = 0;
                  this.actionMask[slot] = 1;
               }
            }
         } else if (this.itemKinds[i] == 102) {
            --this.itemTimers[i];
            if (this.itemTimers[i] == 15) {
               this.itemActors[i] = (byte)this.findLastIndex(this.actorStates, this.maxIndex + (this.difficultyLevel == 0 ? -2 : 0), -1);
               if (this.itemActors[i] != -1) {
                  this.midlet.onStateChanged(5);
                  int freeIndex = this.findLastIndex(this.itemKinds, 20, -1);
                  if (freeIndex != -1) {
                     this.actorStates[this.itemActors[i]] = -2;
                     this.itemKinds[freeIndex] = 1;
                     this.itemTimers[freeIndex] = 2;
                     this.itemFrames[freeIndex] = 0;
                     this.itemCols[freeIndex] = this.itemCols[i];
                     this.itemRows[freeIndex] = this.itemRows[i];
                  }
               }
            } else if (this.itemTimers[i] == 0) {
               this.itemTimers[i] = this.scaleByLevel(this.itemFrames[i]);
               byte slot = this.itemActors[i];
               if (slot != -1) {
                  this.cellX[slot] = this.targetCellX[slot] = this.itemCols[i];
                  this.cellY[slot] = this.targetCellY[slot] = this.itemRows[i];
                  this.actorFrameTicks[slot] = 0;
                  this.actorFrameIndex[slot] = 0;
                  this.moveDir[slot] = 1;
                  this.animStates[slot] = 0;
                  this.subX[slot] = 256;
                  this.subY[slot] = 0;
                  this.actorTimers[slot] = 0;
                  this.actorCooldown[slot] = 0;
                  this.graceTimers[slot] = 0;
                  this.actorFrames[slot] = 0;
                  this.deathPhases[slot] = 0;
                  this.cloakTimers[slot] = 0;
                  this.actorStates[slot] = 4;
                  this.actorSpriteIds[slot] = 0;
                  this.actorPhase[slot] = 1;
                  this.actorBehavior[slot] = 0;
                  this.actorTimer[slot] = 10;
                  this.actorMode[slot] = 1;
                  this.flags[slot] = 0;
                  this.actionMask[slot] = 1;
               }
            }
         }
      }

   }

   private void allocArrays() {
      // Each array gets maxIndex + extraSlots entries, which is 5 with the values here and covers
      // both the reserve slots and spawnSlot. This must run before updateUnits writes to them.
      this.dirs = new byte[this.maxIndex + this.extraSlots];
      this.moveState = new byte[this.maxIndex + this.extraSlots];
      this.actorPhase = new byte[this.maxIndex + this.extraSlots];
      this.actorBehavior = new byte[this.maxIndex + this.extraSlots];
      this.actorTimer = new int[this.maxIndex + this.extraSlots];
      this.actorMode = new int[this.maxIndex + this.extraSlots];
      this.flags = new int[this.maxIndex + this.extraSlots];
      this.fireCooldowns = new byte[this.maxIndex + this.extraSlots];
      this.bobTimers = new byte[this.maxIndex + this.extraSlots];
      this.bobDirs = new int[this.maxIndex + this.extraSlots][2];
      this.waitCounters = new byte[this.maxIndex + this.extraSlots];
   }

   /**
    * Columns 0..8 and rows 0..10 match the map size, so anything outside counts as a wall.
    */
   private boolean isWalkable(int col, int row) {
      if (col >= 0 && col < gridRows && row >= 0 && row < COLS && (this.levelLayout[col][row] >= 0 && this.levelLayout[col][row] <= 9 || this.levelLayout[col][row] == 87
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
      if (col >= 0 && col < gridRows && row >= 0 && row < COLS) {
         return this.levelLayout[col][row] >= 40 && this.levelLayout[col][row] <= 45 || this.levelLayout[col][row] == 47;
      }
      return false;
   }

   private boolean isPassable(int col, int row) {
      // Accepts everything isWalkable does, plus 80..84, 90..92 and 100..103.
      if (col >= 0 && col < gridRows && row >= 0 && row < COLS && (this.levelLayout[col][row] >= 0 && this.levelLayout[col][row] <= 9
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
            this.animStates[actor] = 0;
            break;
         case 2:
            this.targetCellX[actor] = (byte)(this.cellX[actor] - 1);
            this.subX[actor] = (short)(tileWidth - 2 << 8);
            this.cellX[actor]--;
            this.moveDir[actor] = 3;
            this.animStates[actor] = 0;
            break;
         case 5:
            this.targetCellX[actor] = (byte)(this.cellX[actor] + 1);
            this.subX[actor] = 512;
            this.moveDir[actor] = 2;
            this.animStates[actor] = 0;
            break;
         case 6:
            this.targetCellY[actor] = (byte)(this.cellY[actor] + 1);
            this.subY[actor] = 512;
            this.moveDir[actor] = 1;
            this.animStates[actor] = 0;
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
   private int countExits(byte actor, int mask) {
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

    // Quando três das quatro direções estão livres, devolve qual delas falta (0 a 3); senão -1.
    private int missingExit(byte actor, int mask) {
        // The result maps to the blocked side: 0 means 6 is blocked, 1 means 1, 2 means 2 and 3
        // means 5. When all four sides are open, no check passes and the result is -1.
        if (canMoveOrJump(actor, 1, mask) && canMoveOrJump(actor, 2, mask) && canMoveOrJump(actor, 5, mask) && !canMoveOrJump(actor, 6, mask)) {
            return 0;
        } else if (canMoveOrJump(actor, 6, mask) && canMoveOrJump(actor, 2, mask) && canMoveOrJump(actor, 5, mask) && !canMoveOrJump(actor, 1, mask)) {
            return 1;
        } else if (canMoveOrJump(actor, 1, mask) && canMoveOrJump(actor, 6, mask) && canMoveOrJump(actor, 5, mask) && !canMoveOrJump(actor, 2, mask)) {
            return 2;
        } else if (canMoveOrJump(actor, 1, mask) && canMoveOrJump(actor, 6, mask) && canMoveOrJump(actor, 2, mask) && !canMoveOrJump(actor, 5, mask)) {
            return 3;
        } else {
            return -1;
        }
    }

    // Classifica a célula pelo primeiro par de direções livres (0 a 3); -1 se nenhum par servir.
    private int cornerType(byte actor, int mask) {
        // The result maps to an open pair: 0 is 5 and 6, 1 is 2 and 6, 2 is 1 and 5, and 3 is 1
        // and 2. The first matching pair wins, so a cell with three open sides reports the
        // earliest pair in this order.
        if (canMoveOrJump(actor, 5, mask) && canMoveOrJump(actor, 6, mask)) {
            return 0;
        } else if (canMoveOrJump(actor, 2, mask) && canMoveOrJump(actor, 6, mask)) {
            return 1;
        } else if (canMoveOrJump(actor, 1, mask) && canMoveOrJump(actor, 5, mask)) {
            return 2;
        } else if (canMoveOrJump(actor, 1, mask) && canMoveOrJump(actor, 2, mask)) {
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
    private void flagIfAdjacent(byte actor, int actorCellX, int actorCellY,
            int playerX, int playerY) {
        int found = 0;
        // The checks cover the actor's own cell and its four orthogonal neighbours. Diagonal cells
        // never match.
        if (actorCellX == playerX && actorCellY == playerY) {
            found = 1;
        } else if (actorCellX - 1 == playerX && actorCellY == playerY) {
            found = 1;
        } else if (actorCellX + 1 == playerX && actorCellY == playerY) {
            found = 1;
        } else if (actorCellX == playerX && actorCellY - 1 == playerY) {
            found = 1;
        } else if (actorCellX == playerX && actorCellY + 1 == playerY) {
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
        int distX;
        int distY;
        boolean playerLeft;
        boolean playerAbove;
        int junction;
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
            playerLeft = cellX[actor] >= targetX ? true : false; // jogador à esquerda ou direita
            // This is true when the player is in the same row or above, meaning a smaller or equal
            // Y.
            playerAbove = cellY[actor] >= targetY ? true : false;  // jogador acima ou abaixo

            // Each quadrant block mirrors the others, differing only in its candidate pair and in
            // the signs used to keep both distances non-negative.
            if (playerAbove == true && playerLeft == false) {
                if (t1 && t5) {
                    // Para normalizar as coordenadas
                    distX = targetX - cellX[actor];
                    distY = cellY[actor] - targetY;

                    if (distX == distY) {
                        if (dirs[actor] == 6) {
                            dir = 5;
                        } else {
                            dir = 1;
                        }
                    } else if (distX == 0) {
                        if (dirs[actor] == 6) {
                            dir = 5;
                        } else {
                            dir = 1;
                        }
                    } else if (distY == 0) {
                        if (dirs[actor] == 2) {
                            dir = 6;
                        } else {
                            dir = 5;
                        }
                    } else if (min(distX, distY) == distY) {  // Escolher direção com menor distância em relação à outra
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
                    if (oppositeDirection(dir) != oppositeDirection(dirs[actor])) {
                        dir = oppositeDirection(dir);
                    }
                }

            } else if (playerAbove == true && playerLeft == true) {
                if (t1 && t2) {
                    // Para normalizar as coordenadas
                    distX = cellX[actor] - targetX;
                    distY = cellY[actor] - targetY;

                    if (distX == distY) {
                        if (dirs[actor] == 5) {
                            dir = 1;
                        } else {
                            dir = 2;
                        }
                    } else if (distX == 0) {
                        if (dirs[actor] == 6) {
                            dir = 2;
                        } else {
                            dir = 1;
                        }
                    } else if (distY == 0) {
                        if (dirs[actor] == 5) {
                            dir = 1;
                        } else {
                            dir = 2;
                        }
                    } else if (min(distX, distY) == distY) {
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
                    if (oppositeDirection(dir) != oppositeDirection(dirs[actor])) {
                        dir = oppositeDirection(dir);
                    }
                }
            } else if (playerAbove == false && playerLeft == false) {
                if (canStep(actor, 6) && canStep(actor, 5)) {
                    distX = targetX - cellX[actor];
                    // When neither flag is set, the player's X and Y are both larger, so the
                    // distances are taken as target minus actor.
                    distY = targetY - cellY[actor];

                    if (distX == distY) {
                        if (dirs[actor] == 1) {
                            dir = 5;
                        } else {
                            dir = 6;
                        }
                    } else if (distX == 0) {
                        if (dirs[actor] == 1) {
                            dir = 5;
                        } else {
                            dir = 6;
                        }
                    } else if (distY == 0) {
                        if (dirs[actor] == 2) {
                            dir = 6;
                        } else {
                            dir = 5;
                        }
                    } else if (min(distX, distY) == distY) {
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
                    if (oppositeDirection(dir) != oppositeDirection(dirs[actor])) {
                        dir = oppositeDirection(dir);
                    }
                }
            } else if (playerAbove == false && playerLeft == true) {
                if (t6 && t2) {
                    distX = cellX[actor] - targetX;
                    // Here the player is to the left and below, so distX uses actor minus target
                    // and distY uses target minus actor.
                    distY = targetY - cellY[actor];

                    if (distX == distY) {
                        if (dirs[actor] == 1) {
                            dir = 2;
                        } else {
                            dir = 6;
                        }
                    } else if (distX == 0) {
                        if (dirs[actor] == 1) {
                            dir = 2;
                        } else {
                            dir = 6;
                        }
                    } else if (distX == 0) {
                        if (dirs[actor] == 5) {
                            dir = 6;
                        } else {
                            dir = 2;
                        }
                    } else if (min(distX, distY) == distY) {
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
                    if (oppositeDirection(dir) != oppositeDirection(dirs[actor])) {
                        dir = oppositeDirection(dir);
                    }
                }
            }
        } else if (count == 3) {
            // Each turn case picks between continuing and turning toward the nearer axis of the
            // player. The axis distances are taken as absolute values through the sign checks.
            junction = classifyTurn(actor);
            playerLeft = (cellX[actor] >= targetX) ? true : false; // jogador à esquerda ou direita
            playerAbove = (cellY[actor] >= targetY) ? true : false;

            if (junction == 0) {
                if (dirs[actor] == 6 || dirs[actor] == 1) {
                    if (playerLeft == true) {
                        dir = 2;
                    } else {
                        dir = 5;
                    }
                } else if (dirs[actor] == 2) {
                    // distX is the X distance, made non-negative through the side flag.
                    if (playerLeft == true) {
                        distX = cellX[actor] - targetX;
                    } else {
                        distX = targetX - cellX[actor];
                    }

                    // distY is the Y distance, made non-negative the same way.
                    if (playerAbove == true) {
                        distY = cellY[actor] - targetY;
                    } else {
                        distY = targetY - cellY[actor];
                    }

                    // When the Y distance is not larger than the X distance, the actor turns onto
                    // the vertical exit. Otherwise it keeps its horizontal direction.
                    if (min(distX, distY) == distY) {
                        dir = 1;
                    } else {
                        dir = 2;
                    }
                } else if (dirs[actor] == 5) {
                    if (playerLeft == true) {
                        distX = cellX[actor] - targetX;
                    } else {
                        distX = targetX - cellX[actor];
                    }

                    if (playerAbove == true) {
                        distY = cellY[actor] - targetY;
                    } else {
                        distY = targetY - cellY[actor];
                    }

                    if (min(distX, distY) == distY) {
                        dir = 1;
                    } else {
                        dir = 5;
                    }
                } else {
                    dirs[actor] = 1;
                }
            } else if (junction == 1) {
                if (dirs[actor] == 1 || dirs[actor] == 6) {
                    if (playerLeft == true) {
                        dir = 2;
                    } else {
                        dir = 5;
                    }

                } else if (dirs[actor] == 2) {
                    if (playerLeft == true) {
                        distX = cellX[actor] - targetX;
                    } else {
                        distX = targetX - cellX[actor];
                    }

                    if (playerAbove == true) {
                        distY = cellY[actor] - targetY;
                    } else {
                        distY = targetY - cellY[actor];
                    }

                    if (min(distX, distY) == distY) {
                        dir = 6;
                    } else {
                        dir = 2;
                    }
                } else if (dirs[actor] == 5) {
                    if (playerLeft == true) {
                        distX = cellX[actor] - targetX;
                    } else {
                        distX = targetX - cellX[actor];
                    }

                    if (playerAbove == true) {
                        distY = cellY[actor] - targetY;
                    } else {
                        distY = targetY - cellY[actor];
                    }

                    if (min(distX, distY) == distY) {
                        dir = 6;
                    } else {
                        dir = 5;
                    }
                } else {
                    dirs[actor] = 6;
                }
            } else if (junction == 2) {
                if (dirs[actor] == 1) {
                    if (playerLeft == true) {
                        distX = cellX[actor] - targetX;
                    } else {
                        distX = targetX - cellX[actor];
                    }

                    if (playerAbove == true) {
                        distY = cellY[actor] - targetY;
                    } else {
                        distY = targetY - cellY[actor];
                    }

                    if (min(distX, distY) == distY) {
                        dir = 1;
                    } else {
                        dir = 5;
                    }
                } else if (dirs[actor] == 6) {
                    if (playerLeft == true) {
                        distX = cellX[actor] - targetX;
                    } else {
                        distX = targetX - cellX[actor];
                    }

                    if (playerAbove == true) {
                        distY = cellY[actor] - targetY;
                    } else {
                        distY = targetY - cellY[actor];
                    }

                    if (min(distX, distY) == distY) {
                        dir = 6;
                    } else {
                        dir = 5;
                    }
                } else if (dirs[actor] == 2 || dirs[actor] == 5) {
                    if (playerAbove == false) {
                        dir = 6;
                    } else {
                        dir = 1;
                    }
                } else {
                    dirs[actor] = 5;
                }
            } else if (junction == 3) {
                if (dirs[actor] == 1) {
                    if (playerLeft == true) {
                        distX = cellX[actor] - targetX;
                    } else {
                        distX = targetX - cellX[actor];
                    }

                    if (playerAbove == true) {
                        distY = cellY[actor] - targetY;
                    } else {
                        distY = targetY - cellY[actor];
                    }

                    if (min(distX, distY) == distY) {
                        dir = 1;
                    } else {
                        dir = 2;
                    }
                } else if (dirs[actor] == 6) {
                    if (playerLeft == true) {
                        distX = cellX[actor] - targetX;
                    } else {
                        distX = targetX - cellX[actor];
                    }

                    if (playerAbove == true) {
                        distY = cellY[actor] - targetY;
                    } else {
                        distY = targetY - cellY[actor];
                    }

                    if (min(distX, distY) == distY) {
                        dir = 6;
                    } else {
                        dir = 2;
                    }
                } else if (dirs[actor] == 5 || dirs[actor] == 2) {
                    if (playerAbove == false) {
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
            junction = classifyCorner(actor);

            if (junction == 0) {
                if (dirs[actor] == 1) {
                    dir = 5;
                } else {
                    dir = 6;
                }
            } else if (junction == 1) {
                if (dirs[actor] == 1) {
                    dir = 2;
                } else {
                    dir = 6;
                }
            } else if (junction == 2) {
                if (dirs[actor] == 6) {
                    dir = 5;
                } else {
                    dir = 1;
                }
            } else if (junction == 3) {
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
        int rand = abs(random.nextInt()) % 100;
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
                if (waitCounters[actor]-- == 0) {
                    waitCounters[actor] = 10;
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
            int junction = classifyTurn(actor);
            if (junction == 0) {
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
            } else if (junction == 1) {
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
            } else if (junction == 2) {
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
            } else if (junction == 3) {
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
            int junction = classifyCorner(actor);
            if (junction == 0) {
                if (dirs[actor] == 1) {
                    dir = 5;
                } else {
                    dir = 6;
                }
            } else if (junction == 1) {
                if (dirs[actor] == 1) {
                    dir = 2;
                } else {
                    dir = 6;
                }
            } else if (junction == 2) {
                if (dirs[actor] == 6) {
                    dir = 5;
                } else {
                    dir = 1;
                }
            } else if (junction == 3) {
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
        boolean canUp = canMoveOrJump(actor, 1, flags[actor]);
        boolean canDown = canMoveOrJump(actor, 6, flags[actor]);
        boolean canLeft = canMoveOrJump(actor, 2, flags[actor]);
        boolean canRight = canMoveOrJump(actor, 5, flags[actor]);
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
        // directions. When both are open, the larger min axis wins. When dx equals dy,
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
                    } else if (min(dx, dy) == dy) {
                        newDir = 1;
                    } else {
                        newDir = 5;
                    }
                } else if (canUp) {
                    newDir = 1;
                } else if (canRight) {
                    newDir = 5;
                }
                // When actorPhase is 0, newDir is replaced by oppositeDirection(newDir) unless oppositeDirection of
                // the current heading already equals oppositeDirection(newDir).
                if (actorPhase[actor] == 0) {
                    int reversed = oppositeDirection(newDir);
                    if (oppositeDirection(dirs[actor]) != reversed) {
                        newDir = oppositeDirection(newDir);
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
                    } else if (min(dx, dy) == dy) {
                        newDir = 1;
                    } else {
                        newDir = 2;
                    }
                } else if (canUp) {
                    newDir = 1;
                } else if (canLeft) {
                    newDir = 2;
                }
                if (actorPhase[actor] == 0) {
                    int reversed = oppositeDirection(newDir);
                    if (oppositeDirection(dirs[actor]) != reversed) {
                        newDir = oppositeDirection(newDir);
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
                    } else if (min(dx, dy) == dy) {
                        newDir = 6;
                    } else {
                        newDir = 5;
                    }
                } else if (canDown) {
                    newDir = 6;
                } else if (canRight) {
                    newDir = 5;
                }
                if (actorPhase[actor] == 0) {
                    int reversed = oppositeDirection(newDir);
                    if (oppositeDirection(dirs[actor]) != reversed) {
                        newDir = oppositeDirection(newDir);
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
                    } else if (min(dx, dy) == dy) {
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
                if (actorPhase[actor] == 0) {
                    int reversed = oppositeDirection(newDir);
                    if (oppositeDirection(dirs[actor]) != reversed) {
                        newDir = oppositeDirection(newDir);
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
                        } else if (min(dx, dy) == dy) {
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
                        } else if (min(dx, dy) == dy) {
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
                        // and newDir stays -1, so setFacing is not called on this pass.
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
                        } else if (min(dx, dy) == dy) {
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
                        } else if (min(dx, dy) == dy) {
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
                        // Same reset as for missing 0: dirs changes directly and no setFacing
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
                    } else if (min(dx, dy) == dy) {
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
                    } else if (min(dx, dy) == dy) {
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
                    } else if (min(dx, dy) == dy) {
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
                    } else if (min(dx, dy) == dy) {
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
                    // setFacing.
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
            setFacing(actor, newDir);
        }
    }

    /** Moves an actor along its bobbing path, switching phase every 10 ticks. */
    private void updateFloatMotion(byte actor) {
        // The count is pre-decremented, so a value of 1 switches phase on this tick. A value of 0
        // wraps the byte to -1 and needs 256 more ticks before the next switch.
        if (--bobTimers[actor] == 0) {
            // After a switch each phase lasts 10 ticks, or 10 × 256 = 2560 units along each active
            // axis.
            bobTimers[actor] = 10;
            if (bobDirs[actor][0] == 0 && bobDirs[actor][1] == -1) {
                bobDirs[actor][0] = 0;
                bobDirs[actor][1] = -1;
            } else if (bobDirs[actor][0] == 0 && bobDirs[actor][1] == 2) {
                bobDirs[actor][0] = 1;
                bobDirs[actor][1] = 2;
            } else if (bobDirs[actor][0] == 0 && bobDirs[actor][1] == 3) {
                bobDirs[actor][0] = 1;
                bobDirs[actor][1] = 3;
            } else if (bobDirs[actor][0] == 1 && bobDirs[actor][1] == -1) {
                bobDirs[actor][0] = 1;
                bobDirs[actor][1] = -1;
            } else if (bobDirs[actor][0] == 1 && bobDirs[actor][1] == 2) {
                bobDirs[actor][0] = 0;
                bobDirs[actor][1] = 2;
            } else if (bobDirs[actor][0] == 1 && bobDirs[actor][1] == 3) {
                bobDirs[actor][0] = 0;
                bobDirs[actor][1] = 3;
            }
        }
        // Each tick moves 256 units on every axis the phase uses. Horizontal -1 means vertical
        // only, 2 adds to posX and 3 subtracts from posX.
        int step = 256;
        // This test stands apart from the chain below. The pairs are mutually exclusive, so at
        // most one movement applies per tick.
        if (bobDirs[actor][0] == 0 && bobDirs[actor][1] == -1) {
            posY[actor] -= step;
        }
        if (bobDirs[actor][0] == 0 && bobDirs[actor][1] == 2) {
            posX[actor] += step;
            posY[actor] -= step;
        } else if (bobDirs[actor][0] == 0 && bobDirs[actor][1] == 3) {
            posX[actor] -= step;
            posY[actor] -= step;
        } else if (bobDirs[actor][0] == 1 && bobDirs[actor][1] == -1) {
            posY[actor] += step;
        } else if (bobDirs[actor][0] == 1 && bobDirs[actor][1] == 2) {
            posX[actor] += step;
            posY[actor] += step;
        } else if (bobDirs[actor][0] == 1 && bobDirs[actor][1] == 3) {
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
        for (int x = cellX[actor] + 1; x < gridRows && isWalkable(x, cellY[actor]); x++) {
            if (isWalkable(x, cellY[actor] + 1) || isWalkable(x, cellY[actor] - 1)) {
                return false;
            }
        }
        return true;
    }

    /** True if the open run of cells to the actor's left has no side openings. */
    private boolean noBranchLeft(byte actor) {
        // Mirror of noBranchRight, scanning left down to column 0 inclusive. An empty run also
        // gives true.
        for (int x = cellX[actor] - 1; x >= 0 && isWalkable(x, cellY[actor]); x--) {
            if (isWalkable(x, cellY[actor] + 1) || isWalkable(x, cellY[actor] - 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false if any open cell straight up has an open cell beside it before the column is
     * blocked. A blocked first cell returns true.
     */
    private boolean noBranchUp(byte actor) {
        for (int y = cellY[actor] - 1; y >= 0 && isWalkable(cellX[actor], y); --y) {
            if (isWalkable(cellX[actor] + 1, y) || isWalkable(cellX[actor] - 1, y)) {
                return false;
            }
        }
        return true;
    }

    private boolean noBranchDown(byte actor) {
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
        if (actorStates[actor] != 7 && animStates[actor] != 2) {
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
                    // -5 is ~4, so this clears only bit 4, the pursuit flag set further down in
                    // this method.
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
                updateFloatMotion(actor);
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
            // fireCooldowns counts down and, once reset to 2, fires on every second call.
            if (--fireCooldowns[actor] == 0) {
                fireCooldowns[actor] = 2;
                // Pixel position is cell times tile size plus the 8.8 fixed-point offset. Example:
                // cellX 3 with subX 0x0500 gives 66 + 5 = 71.
                spawnSprite((byte)0, (short)(cellX[actor] * tileWidth + (subX[actor] >> 8)), (short)(cellY[actor] * tileHeight + (subY[actor] >> 8)), actor);
            }
        } else if (moveState[actor] == 5) {
            if (--fireCooldowns[actor] == 0) {
                fireCooldowns[actor] = 2;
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
        // Restarting the clock here keeps the time spent hidden out of elapsedMillis and chapterMillis,
        // which add currentTimeMillis - lastTickMillis each tick.
        lastTickMillis = System.currentTimeMillis();
    }

    protected void hideNotify() {
        // Interrupting play or states 28 and 23 remembers that state in resumeState and moves to
        // state 3.
        if (gameState == 0 || gameState == 28 || gameState == 23) {
            resumeState = gameState;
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
            // The stash is cleared only on the tick stashTimer drops from 1 to 0. A timer already at
            // 0 clears nothing.
            if (stashTimer > 0 && --stashTimer == 0) {
                for (int i = maxIndex; i >= 0; --i) {
                    stashedStates[i] = -1;
                    stashedCellY[i] = -1;
                    stashedCellX[i] = -1;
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

                    hudDirty = true;
                    dirty = true;
                }

                if (animFrame < 11) {
                    ++animFrame;
                } else {
                    animFrame = 0;
                }
            }

            if (gameState == 22) {
                stepSwitchSequence();
            } else if (gameState == 23) {
                // do nothing
            } else if (gameState == 0 && !messageShowing) {
                // Accumulate elapsed milliseconds
                elapsedMillis += currentTimeMillis - lastTickMillis;
                chapterMillis += (int) (currentTimeMillis - lastTickMillis);

                if (actorCooldown[playerIndex] > 0) {
                    --actorCooldown[playerIndex];
                }

                if (cloakTimers[playerIndex] > 0) {
                    markRegion(cellX[playerIndex] - typeOffsetX[actorStates[playerIndex]], cellY[playerIndex] - typeOffsetY[actorStates[playerIndex]], typeWidth[actorStates[playerIndex]], typeHeight[actorStates[playerIndex]]);

                    // On the last delay tick the mask returns to 1. The player's region is marked
                    // every tick while the delay runs.
                    if (cloakTimers[playerIndex] == 1) {
                        actionMask[playerIndex] = 1;
                        dirty = true;
                    }

                    --cloakTimers[playerIndex];
                } else if (graceTimers[playerIndex] > 0) {
                    markRegion(cellX[playerIndex] - typeOffsetX[actorStates[playerIndex]], cellY[playerIndex] - typeOffsetY[actorStates[playerIndex]], typeWidth[actorStates[playerIndex]], typeHeight[actorStates[playerIndex]]);

                    if (graceTimers[playerIndex] == 1) {
                        actionMask[playerIndex] = 1;
                        dirty = true;
                    } else if (graceTimers[playerIndex] % 2 == 0) {
                        actionMask[playerIndex] = 2;
                        dirty = true;
                    } else {
                        actionMask[playerIndex] = 1;
                        dirty = true;
                    }

                    --graceTimers[playerIndex];
                }

                updateMarks();

                updateSprites();

                updateAnimations();

                handleMove();

                if (actorStates[playerIndex] != -1 && actorStates[playerIndex] != -2) {
                    updateSprite(playerIndex);
                }

                if (actorStates[playerIndex] != -1 && actorStates[playerIndex] != -2) {
                    advanceAnimation(playerIndex);
                }

                if (cellY[playerIndex] == 0 || cellY[playerIndex] == 1) {
                    hudDirty = true;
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

                    if (cloakTimers[i] > 0) {
                        --cloakTimers[i];
                    }

                    // The state is re-checked before each step because a previous step may set it
                    // to -1 or -2.
                    if  (actorStates[i] != -1 && actorStates[i] != -2) {
                        updateActor(i);
                    }

                    if (actorStates[i] != -1 && actorStates[i] != -2) {
                        if (actorStates[i] == 7) {
                            updateActorCell(i);
                        } else {
                            updateSprite(i);
                        }
                    }

                    if (actorStates[i] != -1 && actorStates[i] != -2) {
                        advanceAnimation(i);
                    }

                    // An actor in row 0 or 1 forces both redraw flags, the same as the player check
                    // above.
                    if (actorStates[i] == -1 || actorStates[i] == -2 || cellY[i] != 0 && cellY[i] != 1) {
                        continue;
                    }

                    dirty = true;
                    hudDirty = true;
                }

                updateState();

                effects.markOccupiedCells(gridRows, COLS, tileWidth, tileHeight, boardGrid, offsetX, offsetY);

                if (effects.update()) {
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
                            startLevel(playerIndex, chapter, 5, 0);
                            break;

                        case 1:
                            gameState = 26;
                            midlet.menu.loadSlots();
                            markRegion(0, 0, gridRows, COLS);
                            hudDirty = true;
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
                            midlet.saveSlot(pendingSlot);
                            pendingSlot = -1;
                            gameState = 11;
                            markRegion(0, 0, gridRows, COLS);
                            hudDirty = true;
                            clearBackground = true;
                            menuCursor = 0;
                        } else if (menuCursor == 0) {
                            gameState = 15;
                            midlet.menu.loadSlots();
                            markRegion(0, 0, gridRows, COLS);
                            hudDirty = true;
                            menuCursor = 0;
                            clearBackground = true;
                        }
                    }
                } else if ((24 == gameState || gameState == 27) && confirmCode == 6) {
                    dirty = true;
                    confirmCode = -1;

                    if (menuCursor == 1) {
                        recordScore();
                        midlet.showSavedGame(pendingSlot);
                        pendingSlot = -1;
                        gameState = 0;
                        markRegion(0, 0, gridRows, COLS);
                        hudDirty = true;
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
                        hudDirty = true;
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

            updateLightMask();

            updateMarks();

            repaint();
            serviceRepaints();
        }

        // The loop is kept alive by queuing run again on the display's event thread. Once
        // hideNotify clears gameThread, the check at the top ends it on the next call.
        display.callSerially(this);
    }

    void completeStage() {
        gameState = 1;

        if (main.gameMode == 0) {
            // `<<` binds tighter than `|`, so this sets bit chapter in the saved mask. For
            // example, chapter = 3 sets bit value 8.
            int unlockedLevels = midlet.getUnlockedLevels() | 1 << chapter;
            midlet.saveUnlockedLevels(unlockedLevels);
        }

        midlet.onSoundChanged(1);
        midlet.onFocusChange(false, 0);

        markRegion(0, 0, gridRows, COLS);

        screenTimer = 60;

        clearBackground = true;
        hudDirty = true;

        tallyShown[3] = tallyShown[2] = tallyShown[1] = tallyShown[0] = 0;

        // The 1000 bonus is given only when the accumulated level milliseconds are at or under
        // this level's bonus time.
        tallyTargets[0] = LevelData.bonusTimes[chapter] >= chapterMillis ? 1000 : 0;
        tallyTargets[1] = 20 * bombCount;
        tallyTargets[2] = 50 * collectCount;
        tallyTargets[3] = 100 * stunCount;
        // totalScore already includes the time bonus. tallyScore starts at totalScore minus every bonus,
        // so the tally ends exactly at totalScore. Example: totalScore 1500 after a 1000 bonus, 2 bombs
        // (40), 1 collect (50) gives a start of 410.
        totalScore += tallyTargets[0];
        tallyScore = totalScore - tallyTargets[0] - tallyTargets[1] - tallyTargets[2] - tallyTargets[3];
    }

    void raiseProgress() {
        dirty = true;

        if (screenTimer < 100) {
            ++screenTimer;
        }
    }

    void updateCountdown() {
        if (screenTimer > 0) {
            --screenTimer;
        } else if (main.gameMode == 1 && currentLevel == LevelData.scabbersLevels[chapter]) {
            gameState = 28;
            message = "Scabbers is missing again!  Ron will certainly be upset if he finds out.  Find Scabbers and bring him back through the front door of Hogwarts as fast as you can.";
            showFace = false;
            nextTextIndex = showMessage(0);
            clearBackground = true;
            hudDirty = true;
            markRegion(0, 0, gridRows, COLS);
            dirty = true;
        } else {
            gameState = 0;

            markMoved();

            clearBackground = true;
            hudDirty = true;
            markRegion(0, 0, gridRows, COLS);
            dirty = true;
        }
    }

    void animateScoreTally() {
        // Only one counter advances per tick, in order 0 to 3. A counter whose target is 0 is
        // skipped at once.
        if (tallyShown[0] < tallyTargets[0]) {
            dirty = true;
            markRegion(5, 4, 3, 5);
            // Each step is a 32nd of the target plus one, so a counter finishes in at most 32
            // ticks. For 1000: 31 steps of 32 reach 992, then the clamp below makes the last step
            // 8.
            int step = (tallyTargets[0] >> 5) + 1;
            if (tallyShown[0] + step > tallyTargets[0]) {
                step = tallyTargets[0] - tallyShown[0];
            }
            tallyShown[0] += step;
            tallyScore += step;
        } else if (tallyShown[1] < tallyTargets[1]) {
            dirty = true;
            markRegion(5, 4, 3, 5);
            int step = (tallyTargets[1] >> 5) + 1;
            if (tallyShown[1] + step > tallyTargets[1]) {
                step = tallyTargets[1] - tallyShown[1];
            }
            tallyShown[1] += step;
            tallyScore += step;
        } else if (tallyShown[2] < tallyTargets[2]) {
            dirty = true;
            markRegion(5, 4, 3, 5);
            int step = (tallyTargets[2] >> 5) + 1;
            if (tallyShown[2] + step > tallyTargets[2]) {
                step = tallyTargets[2] - tallyShown[2];
            }
            tallyShown[2] += step;
            tallyScore += step;
        } else if (tallyShown[3] < tallyTargets[3]) {
            dirty = true;
            markRegion(5, 4, 3, 5);
            int step = (tallyTargets[3] >> 5) + 1;
            if (tallyShown[3] + step > tallyTargets[3]) {
                step = tallyTargets[3] - tallyShown[3];
            }
            tallyShown[3] += step;
            tallyScore += step;
        }

        // The running total is capped at 999999.
        if (tallyScore > 999999) {
            tallyScore = 999999;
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
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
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

        g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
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
        g.setClip(0, 0, this.getWidth(), screenTimer * this.getHeight() / 100);
        lineY = 0;
        nextTextIndex = pageStartIndex;

        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        while (true) {
            // Lines sit 15 pixels apart until y reaches 55/208 of the height above the bottom. On
            // a 208-pixel screen the limit is 153, giving lines at y 15 to 165.
            if (lineY >= this.getHeight() - (55 * this.getHeight()) / 208) {
                break;
            }
            lineY += 15;
            if (nextTextIndex >= 0) {
                // Once a call returns -1 the text is finished, and the remaining loop passes draw
                // nothing.
                nextTextIndex = drawWrappedText(g, 10 * this.getWidth() / 176, lineY, nextTextIndex, 30);
            }
        }

        // Soft key label
        midlet.menu.softKey(g, "Continue");
    }

    void paintLevelIntro(Graphics g) {
        if (hudDirty) {
            hudDirty = false;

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
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.setColor(0xFFFFDD);

        if (main.gameMode == 0 || main.gameMode == 2) {
            g.drawString(LevelData.levelNames[chapter], 88, 87, Graphics.TOP | Graphics.HCENTER);

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setClip(61, 140, tileWidth, tileHeight);

            // pickupImage is a vertical strip of tile-sized frames. The clip shows one tile, and
            // shifting up 10 tile heights selects frame 10.
            g.drawImage(pickupImage, 61, 140 - 10 * tileHeight, Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.drawString("x", 88, 143, Graphics.TOP | Graphics.HCENTER);
            g.drawString(String.valueOf(lives), 95, 143, Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.drawString("Time Bonus Under:", 88, 163, Graphics.TOP | Graphics.HCENTER);
            g.drawString(midlet.menu.formatTime(LevelData.bonusTimes[chapter]), 88, 180, Graphics.TOP | Graphics.HCENTER);
        } else if (main.gameMode == 1) {
            g.drawString(LevelData.levelNames[chapter] + " " + (main.lastSelection + 1), 88, 87, Graphics.TOP | Graphics.HCENTER);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.drawString(midlet.menu.formatTime(chapterMillis), 88, 143, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Bring Scabbers", this.getWidth() / 2, 163, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Back to Hogwarts", this.getWidth() / 2, 183, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 161, this.getWidth(), tileHeight);
            // Same strip as above, shifted 16 tile heights to show frame 16 inside the one-tile
            // clip.
            g.drawImage(pickupImage, 136, 161 - 16 * tileHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawEndScreen(Graphics g) {
        // Clears the 9 by 11 boardGrid before redrawing the board under the table.
        markRegion(0, 0, gridRows, COLS);

        drawBoard(g);
        int row = 0;

        while(true) {
            if(row >= gridRows) {
                drawTiles(g);
                drawIdle(g);
                // hudDirty is used once. On that frame the top strip is blacked out and the full
                // screen dimmed; later frames skip this.
                if(this.hudDirty) {
                    this.hudDirty = false;
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), this.offsetY);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    markRegion(0, 0, gridRows, COLS);

                    drawBoard(g);
                    row = 0;

                    while(true) {
                        if(row >= gridRows) {
                            drawTiles(g);
                            drawIdle(g);
                            g.setClip(0, 0, getWidth(), getHeight());
                            // 2046820352 is 0x7A000000, black with alpha 0x7A, so the whole screen
                            // is dimmed to a little under half brightness.
                            dg.fillPolygon(new int[]{0, getWidth(), getWidth(), 0}, 0, new int[]{0, 0, getHeight(), getHeight()}, 0, 4, 2046820352);
                            break;
                        }

                        int col = 0;

                        while(col < COLS) {
                            this.boardGrid[row][col] = 0;
                            ++col;
                        }

                        ++row;
                    }
                }

                DirectGraphics dg = DirectUtils.getDirectGraphics(g);

                // darken the area behind the result table
                g.setClip(this.offsetX + this.tileWidth * 5, this.offsetY + this.tileHeight * 4, this.tileWidth * 3, this.tileHeight * 5);
                // The clip is x 99, y 85, 66 by 90 (tile columns 5 to 7, rows 4 to 8), so this
                // fill dims only the table area.
                dg.fillPolygon(new int[]{0, getWidth(), getWidth(), 0}, 0, new int[]{0, 0, getHeight(), getHeight()}, 0, 4, 2046820352);
                g.setClip(0, 0, getWidth(),getHeight());

                // Centred text is anchored on x 88, half of 176.
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                g.setColor(0xFFFFDD);

                g.drawString("End Of", 88, 14, Graphics.TOP | Graphics.HCENTER);
                g.drawString(LevelData.levelNames[chapter], 88, 34, Graphics.TOP | Graphics.HCENTER);

                g.setColor(0xFFFFDD);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));

                g.drawString("Time", 92, 71, Graphics.TOP | Graphics.RIGHT);
                g.drawString("Time Bonus", 92, 86, Graphics.TOP | Graphics.RIGHT);
                g.drawString("Stun Bonus", 92, 131, Graphics.TOP | Graphics.RIGHT);
                g.drawString("Score", 92, 156, Graphics.TOP | Graphics.RIGHT);
                g.drawString(":", 95, 70, Graphics.TOP | Graphics.HCENTER);
                g.drawString(":", 95, 85, Graphics.TOP | Graphics.HCENTER);
                g.drawString(":", 95, 100, Graphics.TOP | Graphics.HCENTER);
                g.drawString(":", 95, 115, Graphics.TOP | Graphics.HCENTER);
                g.drawString(":", 95, 130, Graphics.TOP | Graphics.HCENTER);
                g.drawString(":", 95, 155, Graphics.TOP | Graphics.HCENTER);

                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.drawString(midlet.menu.formatTime(chapterMillis), 101, 70, Graphics.TOP | Graphics.LEFT);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString(""+tallyShown[0], 101, 85, Graphics.TOP | Graphics.LEFT);
                g.drawString(""+tallyShown[1], 101, 100, Graphics.TOP | Graphics.LEFT);
                g.drawString(""+tallyShown[2], 101, 115, Graphics.TOP | Graphics.LEFT);
                g.drawString(""+tallyShown[3], 101, 130, Graphics.TOP | Graphics.LEFT);
                g.drawString(""+tallyScore , 101, 155, Graphics.TOP | Graphics.LEFT);

                // The prompt appears only once every displayed counter equals its value in tallyTargets.
                if(tallyShown[0]==tallyTargets[0]&&tallyShown[1]==tallyTargets[1]&&tallyShown[2]==tallyTargets[2]&&tallyShown[3]==tallyTargets[3]) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setColor(0xFFFFDD);
                    g.drawString("(Press Any Button To Continue)", 88, 188, Graphics.TOP | Graphics.HCENTER);
                }

                // pickupImage is a strip of frames tileHeight tall. Inside a one-tile clip, drawing
                // at y minus tileHeight*k shows frame k. This row shows frames 0 to 2, and the
                // next row frames 3, 4, 7 and 9.
                g.setClip(0,96,getWidth(),tileHeight);
                g.drawImage(pickupImage, 30, 96-tileHeight*0, 0);
                g.drawImage(pickupImage, 50, 96-tileHeight*1, 0);
                g.drawImage(pickupImage, 70, 96-tileHeight*2, 0);

                g.setClip(0,112,getWidth(),tileHeight);
                g.drawImage(pickupImage, 16, 112-tileHeight*3, 0);
                g.drawImage(pickupImage, 34, 112-tileHeight*4, 0);
                g.drawImage(pickupImage, 52, 112-tileHeight*7, 0);
                g.drawImage(pickupImage, 70, 112-tileHeight*9, 0);
                break;
            }

            int col = 0;

            while(col < COLS) {
                this.boardGrid[row][col] = 0;
                ++col;
            }

            ++row;
        }
    }

    private void drawWinScreen(Graphics g) {
        //Clear the screen
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        String strWin = "YOU WIN!";

        // bounce every letter up and down
        for(int i=0;i<8;i++){
            // Each index climbs to 14 and falls back to 0, so it stays inside the 15 entries of
            // jitterTable. The start values 0 to 7 put the letters at different phases, which makes a
            // wave.
            letterPhases[i] += letterRising[i]?1:-1;

            if(letterPhases[i]==(14) && letterRising[i]) {
                letterRising[i]=false;
            }
            else if(letterPhases[i]==(0) && !letterRising[i]){
                letterRising[i]=true;
            }
        }

        // The grey copy (0x666666) is drawn first, one pixel left and five pixels lower, as a
        // shadow under the light text (0xFFFFDD).
        g.setColor(6710886);
        g.drawString(strWin.substring(0, 1), 61, 29 + jitterTable[letterPhases[0]], Graphics.TOP | Graphics.HCENTER);
        g.drawString(strWin.substring(1, 2), 71, 29 + jitterTable[letterPhases[1]], Graphics.TOP | Graphics.HCENTER);
        g.drawString(strWin.substring(2, 3), 81, 29 + jitterTable[letterPhases[2]], Graphics.TOP | Graphics.HCENTER);
        g.drawString(strWin.substring(3, 4), 91, 29 + jitterTable[letterPhases[3]], Graphics.TOP | Graphics.HCENTER);
        g.drawString(strWin.substring(4, 5), 101, 29 + jitterTable[letterPhases[4]], Graphics.TOP | Graphics.HCENTER);
        g.drawString(strWin.substring(5, 6), 109, 29 + jitterTable[letterPhases[5]], Graphics.TOP | Graphics.HCENTER);
        g.drawString(strWin.substring(6, 7), 116, 29 + jitterTable[letterPhases[6]], Graphics.TOP | Graphics.HCENTER);
        g.drawString(strWin.substring(7, 8), 123, 29 + jitterTable[letterPhases[7]], Graphics.TOP | Graphics.HCENTER);

        g.setColor(16777181);
        g.drawString(strWin.substring(0, 1), 60, 24 + jitterTable[letterPhases[0]], Graphics.TOP | Graphics.HCENTER);
        g.drawString(strWin.substring(1, 2), 70, 24 + jitterTable[letterPhases[1]], Graphics.TOP | Graphics.HCENTER);
        g.drawString(strWin.substring(2, 3), 80, 24 + jitterTable[letterPhases[2]], Graphics.TOP | Graphics.HCENTER);
        g.drawString(strWin.substring(3, 4), 90, 24 + jitterTable[letterPhases[3]], Graphics.TOP | Graphics.HCENTER);
        g.drawString(strWin.substring(4, 5), 100, 24 + jitterTable[letterPhases[4]], Graphics.TOP | Graphics.HCENTER);
        g.drawString(strWin.substring(5, 6), 108, 24 + jitterTable[letterPhases[5]], Graphics.TOP | Graphics.HCENTER);
        g.drawString(strWin.substring(6, 7), 115, 24 + jitterTable[letterPhases[6]], Graphics.TOP | Graphics.HCENTER);
        g.drawString(strWin.substring(7, 8), 122, 24 + jitterTable[letterPhases[7]], Graphics.TOP | Graphics.HCENTER);

        // Positions scale from a 208-pixel-tall layout. At height 208 the first line is at y 60
        // and lines 15 apart are drawn while lineY is below 153.
        this.lineY = 45 * this.getHeight() / 208;
        this.fullText = "Congratulations, you've found Scabbers! Ron will be so pleased. Hopefully, this won't happen again.";
        this.nextTextIndex = 0;

        //Draw the closing text line by line
        //Set white color.
        g.setColor(0xffffff);
        //Set the font size.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        while (this.lineY < (getHeight() - this.getHeight() * 55 / 208)){
            //Advance to the next line
            this.lineY += 15;

            if (this.nextTextIndex>=0) {
                this.nextTextIndex = drawWrappedText(g, 47 *getWidth() / 176, this.lineY, nextTextIndex,20);
            }
        }

        // These clips show a 22 by 32 window of frameImages[0], from its row 192, and the top-left
        // 22 by 18 of petImage.
        g.setClip(30, 170, 22, 32);
        g.drawImage(frameImages[0], 30, -22, 0);

        g.setClip(57, 184, 22, 18);
        g.drawImage(this.petImage, 57, 184, 0);
    }

    /**
     * Draws one page of message, from startIndex, into messageBuffer. Returns the index in message
     * where the next page starts, or -1 when the rest fitted. textX is the text x,
     * textAnchor its anchor and lineLength the line length in characters.
     */
    private int drawMessageBox(int startIndex, boolean withPortrait, boolean shieldPortrait) {
        if (withPortrait) {
            // With a portrait the text sits right of the bubble at x 35 with anchor TOP|LEFT,
            // instead of the default x 88 with TOP|HCENTER.
            textX = 35;
            textAnchor = Graphics.TOP | Graphics.LEFT;
        }

        //Draw the box background and frame into the message buffer
        Graphics g = messageBuffer.getGraphics();
        g.setColor(1820149);
        g.setClip(0, 0, 176, 48);
        g.fillRect(0, 0, messageBuffer.getWidth(), messageBuffer.getHeight());

        //corners
        g.setClip(0, 0, 8, 8);
        g.drawImage(boxPartsImage, 0, 0, 0);
        g.setClip(168, 0, 8, 8);
        g.drawImage(boxPartsImage, 168, -8, 0);
        g.setClip(0, 40, 8, 8);
        g.drawImage(boxPartsImage, 0, 24, 0);
        g.setClip(168, 40, 8, 8);
        g.drawImage(boxPartsImage, 168, 16, 0);

        //top and bottom edges
        for (int x = 8; x < 168; x += 8) {
            g.setClip(x, 40, 8, 8);
            g.drawImage(boxPartsImage, x, 0, 0);
            g.setClip(x, 0, 8, 8);
            g.drawImage(boxPartsImage, x, -32, 0);
        }

        //left and right edges
        for (int y = 8; y < 40; y += 8) {
            g.setClip(0, y, 8, 8);
            g.drawImage(boxPartsImage, 0, y - 48, 0);
            g.setClip(168, y, 8, 8);
            g.drawImage(boxPartsImage, 168, y - 56, 0);
        }

        if (withPortrait) {
            if (shieldPortrait) {
                g.setClip(8, 9, shieldImage.getWidth(), shieldImage.getHeight());
                g.drawImage(shieldImage, 8, 8, 0);
            } else {
                g.setClip(8, 9, faceImage.getWidth(), faceImage.getHeight());
                g.drawImage(faceImage, 8, 8, 0);
            }
        }

        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        String str = message.substring(startIndex);
        int length = str.length();
        int numberOfLines;

        //Count the lines the remaining text needs, at most three
        if (length >= lineLength) {
            int end = 0;
            // Steps from space to space and stops after the last space at index 25 or below, with
            // end just past it. For example, spaces at 5, 11, 20 and 27 give end 21, so the line
            // is characters 0 to 20.
            while (end < lineLength) {
                end++;
                int noWord = end;
                end = str.indexOf(' ', end);

                if (end > lineLength || end == -1) {
                    end = noWord;
                    break;
                }
            }

            if (length - end < lineLength) {
                numberOfLines = 2;
            } else {
                numberOfLines = 3;
            }
        } else {
            numberOfLines = 1;
        }

        //Center the text vertically in the box
        if (startIndex == 0) {
            if (numberOfLines == 1) {
                textY = 18;
            } else if (numberOfLines == 2) {
                textY = 12;
            } else {
                textY = 7;
            }
        }

        if (length < lineLength) {
            // A space exactly at index 25 ends the search with end on the space itself, so the
            // next line starts with it. It is dropped here.
            if (str.startsWith(" ")) {
                str = str.substring(1, length);
            }
            g.drawString(str, textX, textY, textAnchor);
            str = null;
            System.gc();
            return -1;
        }

        int end1 = 0;
        while (end1 < lineLength) {
            end1++;
            int noWord = end1;
            end1 = str.indexOf(' ', end1);

            if (end1 > lineLength || end1 == -1) {
                end1 = noWord;
                break;
            }
        }

        String line1 = str.substring(0, end1);
        if (line1.startsWith(" ")) {
            line1 = line1.substring(1, end1);
        }
        g.drawString(line1, textX, textY, textAnchor);

        int nextIndex = startIndex + end1;
        String rest1 = str.substring(end1);
        int length1 = rest1.length();

        if (length1 < lineLength) {
            if (rest1.startsWith(" ")) {
                rest1 = rest1.substring(1, length1);
            }
            g.drawString(rest1, textX, textY + 12, textAnchor);
            rest1 = null;
            System.gc();
            return -1;
        }

        int end2 = 0;
        while (end2 < lineLength) {
            end2++;
            int noWord = end2;
            end2 = rest1.indexOf(' ', end2);

            if (end2 > lineLength || end2 == -1) {
                end2 = noWord;
                break;
            }
        }

        String line2 = rest1.substring(0, end2);
        if (line2.startsWith(" ")) {
            line2 = line2.substring(1, end2);
        }
        g.drawString(line2, textX, textY + 12, textAnchor);

        nextIndex += end2;
        String rest2 = rest1.substring(end2);
        int length2 = rest2.length();

        if (length2 < lineLength) {
            if (rest2.startsWith(" ")) {
                rest2 = rest2.substring(1, length2);
            }
            g.drawString(rest2, textX, textY + 24, textAnchor);
            rest2 = null;
            System.gc();
            return -1;
        }

        int end3 = 0;
        while (end3 < lineLength) {
            end3++;
            int noWord = end3;
            end3 = rest2.indexOf(' ', end3);

            if (end3 > lineLength || end3 == -1) {
                end3 = noWord;
                break;
            }
        }

        String line3 = rest2.substring(0, end3);
        if (line3.startsWith(" ")) {
            line3 = line3.substring(1, end3);
        }
        g.drawString(line3, textX, textY + 24, textAnchor);

        //Index where the next page of text starts
        return nextIndex + end3;
    }

    private int showMessage(int startIndex) {
        // An empty message draws nothing and returns -1, the same as a finished page.
        if(message ==""){
            return -1;
        }

        messageShowing = true;

        return drawMessageBox(startIndex,true,!showFace);
    }

    private void resetDisplay() {
        messageShowing = false;
        dirty = true;
        boardFresh = true;
        markRegion(0, 8, gridRows, 3);
    }

    private void advanceDialog() {
        if (LevelData.textIndices[currentLevel] !=-1) {
            if (isLevelFlagSet(currentLevel)) {
                clearItemFlag(currentLevel,-1,-1);
                gameState = (byte)23;
                message = LevelData.messages[chapter][(LevelData.textIndices[currentLevel])];
                showFace = LevelData.messageFlags[chapter][(LevelData.textIndices[currentLevel])] != 0;
                nextTextIndex = showMessage(0);

                // While a text is showing, the method returns here, so resetGrid and
                // checkLevelState run only when no text is shown.
                if (message != "")
                    return ;
            }
        }

        resetGrid();
        checkLevelState();
    }

    /**
     * Save layout in bytes: 0 level+1, 1 chapter, 2-3 checkpointLevel, 4-5 saved row and column,
     * 6-7 inventory, 8 lives, 9 shakeTimer, 10-13 totalScore, 14-17 elapsedMillis, 18-21 chapterMillis, 22
     * animA, 23 collectCount, 24 bombCount, 25-26 stunCount, 27 difficultyLevel, 28 lastSelection, then 219
     * shorts from 29. The last short ends at byte 466, so data needs at least 467 bytes, and
     * loadState must read the same offsets.
     */
    public void saveState(byte[] data) {
        // Stored one higher so that 0 can mean no saved game, and loadState returns at once on 0.
        data[0] = (byte)(midlet.gameMode+1);
        data[1] = chapter;
        this.midlet.writeShort(checkpointLevel, data, 2);
        data[4] = savedRow;
        data[5] = savedCol;
        this.midlet.writeShort(inventory, data, 6);
        data[8] = lives;
        data[9] = shakeTimer;
        this.midlet.writeInt(totalScore, data, 10);
        this.midlet.writeInt(elapsedMillis, data, 14);
        this.midlet.writeInt(chapterMillis, data, 18);
        data[22] = animA;
        data[23] = collectCount;
        data[24] = bombCount;
        this.midlet.writeShort(stunCount, data, 25);
        data[28] = midlet.lastSelection;
        data[27] = difficultyLevel;

        // Two bytes per cell, so cell i sits at 29 + 2*i. For example, cell 218 uses bytes 465 and
        // 466.
        for(int i = 0; i < 219; ++i) {
            this.midlet.writeShort(itemFlags[i], data, 29 + (i << 1));
        }
    }

    public void loadState(byte[] data) {
        if (data[0]==0){
            return;
        }

        chapter = data[1];
        checkpointLevel = midlet.readShort(data, 2);
        savedRow = data[4];
        savedCol = data[5];
        inventory = midlet.readShort(data, 6);
        lives = data[8];
        shakeTimer = data[9];
        totalScore = midlet.readInt(data, 10);
        elapsedMillis = midlet.readInt(data, 14);
        chapterMillis = midlet.readInt(data, 18);
        animA= data[22];
        collectCount = data[23];
        bombCount = data[24];
        stunCount = midlet.readShort(data, 25);
        midlet.lastSelection = data[28];
        // difficultyLevel is also copied into midlet.selectedDifficulty.
        difficultyLevel = midlet.selectedDifficulty = data[27];

        for(int i = 0; i < 219; ++i) {
            itemFlags[i] = midlet.readShort(data, 29 + (i << 1));
        }

        // Only 1, 2 and 3 map back to gameMode 0 to 2; any other nonzero value leaves gameMode
        // unchanged.
        if (data[0]==1){
            midlet.gameMode = 0;
        }else if (data[0]==2){
            midlet.gameMode = 1;
            midlet.canvas.setRemap(midlet.lastSelection);
        }else if (data[0]==3) {
            midlet.gameMode = 2;
        }

        // Every saved field is restored before restartLevel runs. playerIndex and difficulty are
        // not in the save and keep their current values.
        resumeAtCheckpoint = true;
        restartLevel(playerIndex,chapter,difficulty,totalScore);
    }


    private void checkDeath()
    {
        // A negative lives is clamped to 0 and forces a full redraw, then switches to state 6
        // with the menu cursor at 0.
        if (lives < 0)
        {
            lives = 0;
            markRegion(0, 0, gridRows, COLS);
            dirty = true;
            hudDirty = true;
            clearBackground = true;
            prepareFrame();
            gameState = 6;
            menuCursor = 0;
        }
    }


    protected void keyPressed(int key) {
        // treat the select key like the 5 key
        switch (key) {
            case -5:
                key = Canvas.KEY_NUM5;
                break;
            default:
                break;
        }
        handleKeyInput(key);
    }

    protected void keyReleased(int key) {
        // treat the select key like the 5 key
        switch (key) {
            case -5:
                key = Canvas.KEY_NUM5;
                break;
            default:
                break;
        }
        handleKeyRelease(key);
    }

    public void handleMove() {
        // Only accept a new direction once the actor is aligned to the grid
        if (subX[playerIndex] >> 8 == 0 && subY[playerIndex] >> 8 == 0 && moveDir[playerIndex] != 8) {
            // These are the Nokia FullCanvas arrow codes: -1 up, -2 down, -3 left, -4 right.
            switch (forcedKey) {
                case -4:
                    dirty = true;
                    // Turning redraws the old footprint and restarts the animation, even when the
                    // move that follows is blocked.
                    if (moveDir[playerIndex] != 2) {
                        moveDir[playerIndex] = 2;
                        animStates[playerIndex] = 3;
                        actorFrameTicks[playerIndex] = actorFrameIndex[playerIndex] = 0;
                        markRegion(cellX[playerIndex] - typeOffsetX[actorStates[playerIndex]],
                                cellY[playerIndex] - typeOffsetY[actorStates[playerIndex]],
                                typeWidth[actorStates[playerIndex]], typeHeight[actorStates[playerIndex]]);
                    }
                    // The tile X must stay within 0..8 and the tile Y within 0..10. canMove and
                    // adjustMove use their own direction codes: right is 5 there but 2 in
                    // moveDir.
                    if (targetCellX[playerIndex] < 8
                            && canMove(playerIndex, targetCellX[playerIndex] + 1, targetCellY[playerIndex], 5)) {
                        adjustMove(playerIndex, 5);
                        break;
                    }
                    // State 2 is set whenever the step cannot be taken, both at the edge and when
                    // canMove refuses.
                    animStates[playerIndex] = 2;
                    break;
                case -3:
                    dirty = true;
                    if (moveDir[playerIndex] != 3) {
                        moveDir[playerIndex] = 3;
                        animStates[playerIndex] = 3;
                        actorFrameTicks[playerIndex] = actorFrameIndex[playerIndex] = 0;
                        markRegion(cellX[playerIndex] - typeOffsetX[actorStates[playerIndex]],
                                cellY[playerIndex] - typeOffsetY[actorStates[playerIndex]],
                                typeWidth[actorStates[playerIndex]], typeHeight[actorStates[playerIndex]]);
                    }
                    if (targetCellX[playerIndex] > 0
                            && canMove(playerIndex, targetCellX[playerIndex] - 1, targetCellY[playerIndex], 2)) {
                        adjustMove(playerIndex, 2);
                        break;
                    }
                    animStates[playerIndex] = 2;
                    break;
                case -2:
                    dirty = true;
                    if (moveDir[playerIndex] != 1) {
                        moveDir[playerIndex] = 1;
                        animStates[playerIndex] = 3;
                        actorFrameTicks[playerIndex] = actorFrameIndex[playerIndex] = 0;
                        markRegion(cellX[playerIndex] - typeOffsetX[actorStates[playerIndex]],
                                cellY[playerIndex] - typeOffsetY[actorStates[playerIndex]],
                                typeWidth[actorStates[playerIndex]], typeHeight[actorStates[playerIndex]]);
                    }
                    if (targetCellY[playerIndex] < 10
                            && canMove(playerIndex, targetCellX[playerIndex], targetCellY[playerIndex] + 1, 6)) {
                        adjustMove(playerIndex, 6);
                        break;
                    }
                    animStates[playerIndex] = 2;
                    break;
                case -1:
                    dirty = true;
                    if (moveDir[playerIndex] != 0) {
                        moveDir[playerIndex] = 0;
                        animStates[playerIndex] = 3;
                        actorFrameTicks[playerIndex] = actorFrameIndex[playerIndex] = 0;
                        markRegion(cellX[playerIndex] - typeOffsetX[actorStates[playerIndex]],
                                cellY[playerIndex] - typeOffsetY[actorStates[playerIndex]],
                                typeWidth[actorStates[playerIndex]], typeHeight[actorStates[playerIndex]]);
                    }
                    if (targetCellY[playerIndex] > 0
                            && canMove(playerIndex, targetCellX[playerIndex], targetCellY[playerIndex] - 1, 1)) {
                        adjustMove(playerIndex, 1);
                        break;
                    }
                    animStates[playerIndex] = 2;
                    break;
                default:
                    break;
            }
            return;
        }
    }

    private void checkLevelState() {
        // Switch positions come from the room layout (tileMap), while lit state comes from the
        // live tiles, where 99 means lit. Any unlit switch resets the room and replays the
        // demonstration from state 22.
        if ((LevelData.levelFlags[currentLevel] & 0x20) > 0) {
            byte litCount = 0;
            byte switchCount = 0;
            for (byte x = 8; x >= 0; x--) {
                for (byte y = 10; y >= 0; y--) {
                    if (tileMap[LevelData.mapIndex[currentLevel]][x][y] == 95
                            || tileMap[LevelData.mapIndex[currentLevel]][x][y] == 96
                            || tileMap[LevelData.mapIndex[currentLevel]][x][y] == 97
                            || tileMap[LevelData.mapIndex[currentLevel]][x][y] == 98) {
                        switchCount++;
                        if (levelLayout[x][y] == 99) {
                            litCount++;
                        }
                    }
                }
            }
            if (litCount < switchCount) {
                resetSwitches(currentLevel);
                sequenceIndex = 0;
                gameState = 22;
                sequenceTimer = 80;
            } else {
                sequenceTimer = 80;
                gameState = 0;
            }
        } else {
            sequenceTimer = 80;
            gameState = 0;
        }
    }

    /**
     * The scan runs from (8,10) backwards, so the last matching cell in column-major order wins.
     * The result is left in foundRow/foundCol.
     */
    private boolean findTile(int level, int tile) {
        for (byte x = 8; x >= 0; x--) {
            for (byte y = 10; y >= 0; y--) {
                if (tileMap[LevelData.mapIndex[level]][x][y] == tile) {
                    foundRow = x;
                    foundCol = y;
                    return true;
                }
            }
        }
        return false;
    }

    private void stepSwitchSequence() {
        dirty = true;
        sequenceTimer--;
        // The timer counts down from 80 once per call, and nothing happens until 60. Each switch
        // is looked up by its layout tile (95, then 96, 97, 98) and lit for about seven ticks,
        // with sound 0 to 3. It then goes back to 95 before the next one is found. If a switch
        // number is missing from the room, the sequence ends early.
        switch (sequenceTimer) {
            case 0:
                levelLayout[foundRow][foundCol] = 95;
                boardGrid[foundRow][foundCol] = 1;
                sequenceTimer = 80;
                gameState = 0;
                break;
            case 7:
                levelLayout[foundRow][foundCol] = 99;
                midlet.onStateChanged(3);
                boardGrid[foundRow][foundCol] = 1;
                break;
            case 14:
                if (findTile(currentLevel, 98)) {
                    levelLayout[foundRow][foundCol] = 95;
                    boardGrid[foundRow][foundCol] = 1;
                    break;
                }
                sequenceTimer = 80;
                gameState = 0;
                break;
            case 15:
                levelLayout[foundRow][foundCol] = 95;
                boardGrid[foundRow][foundCol] = 1;
                break;
            case 22:
                levelLayout[foundRow][foundCol] = 99;
                midlet.onStateChanged(2);
                boardGrid[foundRow][foundCol] = 1;
                break;
            case 29:
                if (findTile(currentLevel, 97)) {
                    levelLayout[foundRow][foundCol] = 95;
                    boardGrid[foundRow][foundCol] = 1;
                    break;
                }
                sequenceTimer = 80;
                gameState = 0;
                break;
            case 30:
                levelLayout[foundRow][foundCol] = 95;
                boardGrid[foundRow][foundCol] = 1;
                break;
            case 37:
                levelLayout[foundRow][foundCol] = 99;
                midlet.onStateChanged(1);
                boardGrid[foundRow][foundCol] = 1;
                break;
            case 44:
                if (findTile(currentLevel, 96)) {
                    levelLayout[foundRow][foundCol] = 95;
                    boardGrid[foundRow][foundCol] = 1;
                    break;
                }
                sequenceTimer = 80;
                gameState = 0;
                break;
            case 45:
                levelLayout[foundRow][foundCol] = 95;
                boardGrid[foundRow][foundCol] = 1;
                break;
            case 53:
                // foundRow/foundCol still hold the switch found at 60, so the lookup and lighting
                // steps must stay in this order.
                levelLayout[foundRow][foundCol] = 99;
                midlet.onStateChanged(0);
                boardGrid[foundRow][foundCol] = 1;
                break;
            case 60:
                if (findTile(currentLevel, 95)) {
                    levelLayout[foundRow][foundCol] = 95;
                    boardGrid[foundRow][foundCol] = 1;
                    break;
                }
                sequenceTimer = 80;
                gameState = 0;
                break;
            default:
                break;
        }
    }

    private boolean isLevelFlagSet(int level) {
        // Worlds flagged in shareRoomState keep one flag word per room, so every level using that
        // room sees the same state. Bit 0 here is the same bit the item methods assign to the
        // extra item.
        if (LevelData.shareRoomState[chapter] == 1) {
            if ((itemFlags[LevelData.mapIndex[level]] & 1) > 0) {
                return true;
            }
        } else if ((itemFlags[level] & 1) > 0) {
            return true;
        }
        return false;
    }

    private boolean isItemFlagSet(int level, int tileX, int tileY) {
        // Bit index of the item: counts item tiles from the given position to the end of the map
        int bit = LevelData.textIndices[level] != -1 ? 0 : -1;
        if (tileX != -1 || tileY != -1) {
            for (int x = 8; x >= 0; x--) {
                for (int y = 10; y >= 0; y--) {
                    byte tile = tileMap[LevelData.mapIndex[level]][x][y];
                    // Tiles -99..-90 are theme-dependent and are mapped through tileRemap before
                    // the item test.
                    if (tile >= -99 && tile <= -90) {
                        tile = LevelData.tileRemap[remap][tile - -99];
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
        if (LevelData.shareRoomState[chapter] == 1) {
            return (itemFlags[LevelData.mapIndex[level]] & 1 << bit) > 0;
        }
        return (itemFlags[level] & 1 << bit) > 0;
    }

    private void clearItemFlag(int level, int tileX, int tileY) {
        int bit = LevelData.textIndices[level] != -1 ? 0 : -1;
        if (tileX != -1 || tileY != -1) {
            for (int x = 8; x >= 0; x--) {
                for (int y = 10; y >= 0; y--) {
                    byte tile = tileMap[LevelData.mapIndex[level]][x][y];
                    if (tile >= -99 && tile <= -90) {
                        tile = LevelData.tileRemap[remap][tile - -99];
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
        if (LevelData.shareRoomState[chapter] == 1) {
            itemFlags[LevelData.mapIndex[level]] &= ~(1 << bit);
        } else {
            itemFlags[level] &= ~(1 << bit);
        }
    }

    private void checkSwitchesCleared(short level) {
        int bit = LevelData.textIndices[level] != -1 ? 0 : -1;
        int switchCount = 0;
        int clearedCount = 0;
        short flags;
        if (LevelData.shareRoomState[chapter] == 1) {
            flags = itemFlags[LevelData.mapIndex[level]];
        } else {
            flags = itemFlags[level];
        }
        for (int x = 8; x >= 0; x--) {
            for (int y = 10; y >= 0; y--) {
                byte tile = tileMap[LevelData.mapIndex[level]][x][y];
                if (tile >= -99 && tile <= -90) {
                    tile = LevelData.tileRemap[remap][tile - -99];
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
            midlet.playTrack(2, false);
            // Barrier tiles 40 and 47 lose their item bit and become floor (7 for tileSet 2,
            // else 0). Tile 46 becomes 22 without any flag change.
            for (int x = 8; x >= 0; x--) {
                for (int y = 10; y >= 0; y--) {
                    if (levelLayout[x][y] == 40) {
                        clearItemFlag(level, x, y);
                        if (tileSet == 2) {
                            levelLayout[x][y] = 7;
                        } else {
                            levelLayout[x][y] = 0;
                        }
                        boardGrid[x][y] = 1;
                        dirty = true;
                    } else if (levelLayout[x][y] == 47) {
                        clearItemFlag(level, x, y);
                        if (tileSet == 2) {
                            levelLayout[x][y] = 7;
                        } else {
                            levelLayout[x][y] = 0;
                        }
                        boardGrid[x][y] = 1;
                        dirty = true;
                    } else if (levelLayout[x][y] == 46) {
                        levelLayout[x][y] = 22;
                        boardGrid[x][y] = 1;
                        dirty = true;
                    }
                }
            }
        } else if ((LevelData.levelFlags[currentLevel] & 0x20) == 0) {
            midlet.playTrack(1, false);
        }
    }

    private void resetSwitches(short level) {
        int bit = LevelData.textIndices[level] != -1 ? 0 : -1;
        short flags;
        if (LevelData.shareRoomState[chapter] == 1) {
            flags = itemFlags[LevelData.mapIndex[level]];
        } else {
            flags = itemFlags[level];
        }
        for (int x = 8; x >= 0; x--) {
            for (int y = 10; y >= 0; y--) {
                byte tile = tileMap[LevelData.mapIndex[level]][x][y];
                if (tile >= -99 && tile <= -90) {
                    tile = LevelData.tileRemap[remap][tile - -99];
                }
                if (tile >= 110 && tile <= 120 || tile >= -104 && tile <= -100 || tile >= 40 && tile <= 45
                        || tile >= 95 && tile <= 98
                        || tile == 104 || tile >= -79 && tile <= -68 || tile == -67) {
                    bit++;
                    if (tile >= 95 && tile <= 98) {
                        // A set bit marks the switch as not yet done again. The compound
                        // assignment narrows to short, so only bits 0-15 are kept.
                        flags |= 1 << bit;
                        levelLayout[x][y] = 95;
                        boardGrid[x][y] = 1;
                    }
                }
            }
        }
        if (LevelData.shareRoomState[chapter] == 1) {
            itemFlags[LevelData.mapIndex[level]] = flags;
        } else {
            itemFlags[level] = flags;
        }
        midlet.playTrack(2, false);
    }

    private void updateActorCell(int actor) {
        dirty = true;
        // Positions are 8.8 fixed point. With posX = 100 << 8, the pixel is 100, which is 111
        // past offsetX. That gives cell 111 / 22 = 5 and a sub offset of 1 << 8. Java division
        // truncates toward zero, so a Y a few pixels above offsetY still gives row 0 with a
        // negative sub offset.
        int screenX = posX[actor] >> 8;
        int screenY = posY[actor] >> 8;
        cellX[actor] = (byte) (((posX[actor] >> 8) - offsetX) / tileWidth);
        cellY[actor] = (byte) (((posY[actor] >> 8) - offsetY) / tileHeight);
        subX[actor] = (short) (((posX[actor] >> 8) - offsetX) % tileWidth << 8);
        subY[actor] = (short) (((posY[actor] >> 8) - offsetY) % tileHeight << 8);
        // The Y bound goes 32 pixels above the screen top so that tall sprites entering from above
        // still count as visible.
        if (screenX > 0 && screenX < boardEndX && screenY > -32 && screenY < boardEndY) {
            markRegion(cellX[actor] - typeOffsetX[actorStates[actor]],
                    cellY[actor] - typeOffsetY[actorStates[actor]],
                    typeWidth[actorStates[actor]] + (subX[actor] >> 8 == 0 ? 0 : 1),
                    typeHeight[actorStates[actor]] + (subY[actor] >> 8 == 0 ? 0 : 1));
        } else {
            // Actor left the visible playfield
            actorStates[actor] = -1;
        }
    }
}
