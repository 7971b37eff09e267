/**
 * The level tables. A level is one 9 x 11 room; mapIndex gives its layout in /layout. A chapter
 * ("Level N" in the menu) starts at firstLevel: 0 is the tutorial, 1 to 10 the arcade game and 11
 * the time trials.
 */
public class LevelData {

    public static final String[] soundFiles = {"/shot.wav", "/menu.wav", "/door.wav", "/stun.wav"};

    /** Chapters 1 to 5 start in the rooms on chapter 1's way out; 6 to 10 share level 6. */
    public static final short[] firstLevel = {0, 1, 2, 3, 4, 5, 6, 6, 6, 6, 6, 7};
    public static final short[] scabbersLevels = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 7};
    public static final String[] levelNames = {"Tutorial", "Level 1", "Level 2", "Level 3", "Level 4",
            "Level 5", "Level 6", "Level 7", "Level 8", "Level 9", "Level 10", "Time Trial"};
    /** Milliseconds under which the time bonus is given. */
    public static final int[] bonusTimes = {120000, 300000, 60000, 60000, 60000, 60000, 60000, 60000,
            60000, 60000, 60000, 60000};
    /** 1 keeps item, door and switch state per layout rather than per level. */
    public static final byte[] shareRoomState = new byte[12];

    /** Per level: its layout, theme (tile set 0, 2, 4 or 5), flag bits and entry text. */
    public static final short[] mapIndex = new short[219];
    public static final byte[] levelColor = new byte[219];
    /** Bit 0x20: ordered switch puzzle; bit 0x40: dark room. */
    public static final byte[] levelFlags = new byte[219];
    /** The message shown once on entering the level, or -1. */
    public static final byte[] textIndices = new byte[219];
    /** The neighbour level to the north, south, east and west, or -1. */
    public static final short[][] levelNext = new short[219][4];

    /** Per trial, what layout codes -99 to -90 become: here the pet stands on one of seven cells. */
    public static final byte[][] tileRemap = {
            {-67, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, -67, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, -67, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, -67, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, -67, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, -67, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, -67, 0, 0, 0}};

    /**
     * Per chapter: texts 0 to 9 belong to the repeating message tiles and signs, 10 to 21 to the
     * one-shot message tiles. A flag of 0 shows the text with the shield portrait, any other
     * value with the player's face.
     */
    public static final String[][] messages = new String[12][22];
    public static final byte[][] messageFlags = new byte[12][22];

    static {
        for (int i = 0; i < 219; i++) {
            textIndices[i] = -1;
            levelNext[i][0] = levelNext[i][1] = levelNext[i][2] = levelNext[i][3] = -1;
        }
        for (int i = 0; i < 8; i++) {
            mapIndex[i] = (short) i;
        }
        levelColor[2] = 2;
        levelColor[3] = 4;
        levelColor[4] = 5;
        levelColor[7] = 2;
        levelFlags[4] = 0x20;
        levelFlags[5] = 0x40;
        textIndices[1] = 1;
        levelNext[1][2] = 2;
        levelNext[2][3] = 1;
        levelNext[2][0] = 3;
        levelNext[3][1] = 2;
        levelNext[3][2] = 4;
        levelNext[4][3] = 3;
        levelNext[4][2] = 5;
        levelNext[5][3] = 4;

        for (int c = 0; c < 12; c++) {
            for (int k = 0; k < 22; k++) {
                messages[c][k] = "";
            }
        }
        messages[0][0] = "Signs are read by walking up against them.";
        messages[0][10] = "Collect everything you find, then walk onto the exit.";
        messageFlags[0][10] = 1;
        messages[1][1] = "Somebody has been here before me. I had better look around.";
        messageFlags[1][1] = 1;
        messages[1][0] = "Every door opens with a key of its own colour.";
        messages[1][10] = "The stairs in the corner lead further on.";
        messageFlags[1][10] = 1;
        // Chapters 2 to 10 play in the same rooms.
        for (int c = 2; c < 11; c++) {
            messages[c] = messages[1];
            messageFlags[c] = messageFlags[1];
        }
    }
}
