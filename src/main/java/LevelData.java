/**
 * The game's level tables.
 */
public class LevelData {

    public static final String[] soundFiles = {"/shot.wav", "/menu.wav", "/door.wav", "/stun.wav"};
    public static final short[] firstLevel = new short[12];
    public static final short[] mapIndex = new short[219];
    public static final byte[] levelColor = new byte[219];
    public static final byte[] levelFlags = new byte[219];
    public static final byte[] extraItem = new byte[219];
    public static final short[][] levelNext = new short[219][4];
    public static final byte[] shareRoomState = new byte[12];
    public static final byte[][] tileRemap = new byte[7][10];
    public static final String[][] messages = new String[12][22];
    public static final byte[][] messageFlags = new byte[12][22];
    public static final String[] levelNames = new String[12];
    public static final int[] bonusTimes = new int[12];
    public static final short[] scabbersLevels = new short[12];
}
