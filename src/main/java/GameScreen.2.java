import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas that also serves as a Runnable. The constructor loads every image,
 * sizes the parallel actor, bomb and item arrays, and fills the animation tables. It advances
 * SplashCanvas.progress as it goes, and the steps add up to 100.
 */
public class GameScreen extends FullCanvas implements Runnable {
   static short initialOffset = -11;
   static byte tileHeight = 18;
   static final short[] fastSpeeds = new short[] { 1500, 1000, 500 };
   private byte[] bufferU;
   private byte[] bufferV;
   private byte[] bufferW;
   private byte[] levelDataD;
   private ParticleSystem effects = new ParticleSystem();
   private byte currentLevel3;
   private main midlet;
   private Display display;
   private Image backBuffer;
   private Random random;
   private short[] cellValues;
   private byte[][] boardGrid;
   private byte[][] cellFlags;
   public static Image[] frameImages;
   private Image shadowImage;
   private short[] actorXs;
   private short[] actorYs;
   private short[] actorFrames;
   private byte[] actorStates;
   private byte[] cellX;
   private byte[] cellY;
   private byte[] moveDir;
   private byte[] actorAnimFrames;
   private byte[] actorHitTimers;
   private byte[] actorAlive;
   private byte[] actorTimers;
   private byte[] actorCooldown;
   private byte[] actorDelayA;
   private byte[] actorSpriteIds;
   private byte[] actorDelayB;
   private byte[] actorCounts;
   private short[] subX;
   private short[] subY;
   private short[] actorVelXs;
   private short[] actorVelYs;
   private int[] posX;
   private int[] posY;
   private byte[] actorLayers;
   private int[] actionMask;
   private byte[] hudIcons;
   private byte[] hudValues;
   private byte[] colHist;
   private byte[][][] frameOffsets;
   private byte[][][] frameEffects;
   private byte[][] frameCounts;
   private byte[][] frameDurations;
   private byte maxIndex = 4;
   private byte cellGap = 1;
   /**
    * Works out to 4 + 1 + 1 = 6, the length of every per-actor array. It has to be declared after
    * maxIndex and cellGap, because Java rejects a forward reference in a field initializer.
    */
   private byte actorCapacity = (byte) (maxIndex + cellGap + 1);
   private byte bombSlots = 10;
   private byte magicShotCount = 1;
   private Image[] iconImages;
   private short[] bombX;
   private short[] bombY;
   private byte[] bombState;
   private byte[] bombOwner;
   private byte[] itemFlags2;
   /**
    * Works out to 6 + 10 = 16 and sizes bossHealth, bossFrames and bossXs. It must stay below
    * actorCapacity and bombSlots in the declaration order.
    */
   private byte boardHeight = (byte) (actorCapacity + bombSlots);
   private byte[] bossHealth;
   private byte[] bossFrames;
   private short[] bossXs;
   private Image bossImage;
   public static Image bombImage;
   private byte[] bombCols;
   private byte[] bombRows;
   private byte[] bombTimers;
   private short[] debrisXs;
   public static Image[] digitImages = new Image[4];
   private byte[] itemCols;
   private byte[] itemRows;
   private byte[] frames;
   private byte[] cellBuffer;
   private byte[] itemFlags;
   private short[] counters;
   public static Image[] explosionImages = new Image[6];
   private Image messageBuffer;
   private Image boxPartsImage;
   private Image bubbleSmall;
   private Image bubbleLarge;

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
            if (backBuffer == null) {
                backBuffer = ResourceUtil.loadImage("/hud_icons.png");
            }
            // explosionImages is static, so an image loaded by an earlier instance is kept. Only
            // indexes 0, 2, 4 and 5 are filled here.
            if (explosionImages[0] == null) {
                explosionImages[0] = ResourceUtil.loadImage("/1_dungeon_tile_set.png");
            }
            SplashCanvas.progress += 5;
            if (explosionImages[2] == null) {
                explosionImages[2] = ResourceUtil.loadImage("/3_hogwarts_exterior_tile_set.png");
            }
            if (explosionImages[4] == null) {
                explosionImages[4] = ResourceUtil.loadImage("/5_dark_forest_tile_set.png");
            }
            SplashCanvas.progress += 5;
            if (explosionImages[5] == null) {
                explosionImages[5] = ResourceUtil.loadImage("/6_greenhouse_tile_set.png");
            }
            SplashCanvas.progress += 5;
            if (bombImage == null) {
                bombImage = ResourceUtil.loadImage("/sprite_pickups.png");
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
            if (bossImage == null) {
                bossImage = ResourceUtil.loadImage("/sprite_scabbers.png");
            }
            SplashCanvas.progress += 5;
            if (shadowImage == null) {
                shadowImage = ResourceUtil.loadImage("/shadow.png");
            }

            // No null check here, so these four images are reloaded on every construction. Index 1
            // is written last.
            digitImages[0] = ResourceUtil.loadImage("/sprite_trap_door_exit.png");
            digitImages[2] = ResourceUtil.loadImage("/sprite_cave_exit.png");
            digitImages[3] = ResourceUtil.loadImage("/sprite_green_house_exit.png");
            digitImages[1] = ResourceUtil.loadImage("/sprite_materialize_effect.png");
            SplashCanvas.progress += 5;

            messageBuffer = ResourceUtil.createImage(176, 48);
            boxPartsImage = ResourceUtil
                    .loadImage("/boxparts.png");
            bubbleSmall = ResourceUtil
                    .loadImage("/HarryFace.png");
            bubbleLarge = ResourceUtil.loadImage("/shield.png");
        } catch (IOException ignored) {
        }

        SplashCanvas.progress += 5;

        bombX = new short[bombSlots];
        bombY = new short[bombSlots];
        bombState = new byte[bombSlots];
        bombOwner = new byte[bombSlots];
        itemFlags2 = new byte[bombSlots];
        // Sized by magicShotCount, which is 1, so only iconImages[0] exists. It must be allocated
        // before the load below.
        iconImages = new Image[magicShotCount];
        bossHealth = new byte[boardHeight];
        bossFrames = new byte[boardHeight];
        bossXs = new short[boardHeight];
        SplashCanvas.progress += 5;
        itemCols = new byte[20];
        itemRows = new byte[20];
        frames = new byte[20];
        cellBuffer = new byte[20];
        itemFlags = new byte[20];
        counters = new short[20];
        bufferU = new byte[10];
        bufferV = new byte[10];
        bufferW = new byte[10];
        levelDataD = new byte[10];
        SplashCanvas.progress += 5;
        actorLayers = new byte[actorCapacity];
        cellX = new byte[actorCapacity];
        cellY = new byte[actorCapacity];
        actorXs = new short[actorCapacity];
        actorYs = new short[actorCapacity];
        actorFrames = new short[actorCapacity];
        moveDir = new byte[actorCapacity];
        actorTimers = new byte[actorCapacity];
        actorCooldown = new byte[actorCapacity];
        subX = new short[actorCapacity];
        subY = new short[actorCapacity];
        SplashCanvas.progress += 5;
        actorVelXs = new short[actorCapacity];
        actorVelYs = new short[actorCapacity];
        actorDelayA = new byte[actorCapacity];
        actorSpriteIds = new byte[actorCapacity];
        actorDelayB = new byte[actorCapacity];
        actorAnimFrames = new byte[actorCapacity];
        actorHitTimers = new byte[actorCapacity];
        actorAlive = new byte[actorCapacity];
        actorStates = new byte[actorCapacity];
        actorCounts = new byte[actorCapacity];
        SplashCanvas.progress += 5;
        // These three arrays have maxIndex + cellGap = 5 entries, one fewer than the per-actor
        // arrays.
        hudIcons = new byte[maxIndex + cellGap];
        hudValues = new byte[maxIndex + cellGap];
        colHist = new byte[maxIndex + cellGap];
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
        cellValues = new short[219];
        boardGrid = new byte[9][11];
        cellFlags = new byte[9][11];

        // Called only after every array above it has been allocated.
        allocArrays();

        // This is its own try, so a failure in the first block does not skip this load, and a
        // failure here does not affect the earlier images.
        try {
            iconImages[0] = ResourceUtil.loadImage("/sprite_magic_shot_right.png");
        } catch (IOException ignored) {
        }
        SplashCanvas.progress += 10;
        // These are fixed at 16 by a literal. They do not follow boardHeight, even though that
        // value is also 16.
        bombCols = new byte[16];
        bombRows = new byte[16];
        bombTimers = new byte[16];
        debrisXs = new short[16];

        currentLevel3 = effects.spawn((byte) 2, 0, 0, 0, (byte) 11);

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
}
