/*
 * The MIDlet that starts the game: it shows a splash screen, checks which audio formats the device
 * supports, opens the persistent record store and reads the saved settings. Later, in startApp, it
 * builds the menu and game screens and switches the display between them. Audio takes two paths:
 * WAV tracks played through SoundPlayer objects by playTrack, and a tone player whose listener
 * callbacks set and clear the shared playing flag. playTrack checks that flag, so a track never
 * starts over a sequence that is playing. Storage uses four records: three save slots, which the
 * game screen serializes through saveData, and one settings record cached in settingsData, which
 * every accessor rereads before it reads or changes a field.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class main extends MIDlet implements PlayerListener {
    Display display;
    private SplashCanvas splash;
    public MenuCanvas menu;
    public GameScreen canvas;
    private RecordStore recordStore;
    public boolean wavSupported;
    public boolean musicEnabled;
    public boolean playing;
    public boolean midiSupported;
    public boolean toneSupported;
    public boolean midiRepeating;
    public int midiRepeatCount;
    public boolean midiFinished;
    /**
     * Starts at -1 and is then loaded from settings byte 0, which initRecords also sets to -1, so
     * a fresh store still reports no chosen scheme.
     */
    public byte controlScheme = -1;
    public static byte gameMode = 0;
    public static byte selectedDifficulty = 0;
    public static byte lastSelection = -1;
    /**
     * Packed with extraFlag into settings byte 54 by saveSettings, so the value must stay within
     * 0-7.
     */
    public static byte difficulty = 0;
    public static boolean extraFlag = false;
    public static boolean isNokia = false;
    private Player[] players = new Player[2];
    private Player tonePlayer;
    private int nextPlayer = 0;
    public SoundPlayer[] tracks;
    /**
     * -1 means no track has been started, or the last one was seen to have finished.
     */
    public int currentTrack = -1;
    static final byte[] tuneOpening = {-2, 1, -3, 40, -4, 96, -5, 0, -8, 20, 69, 8, 70, 8, -6, 0, -7, 0};
    static final byte[] tuneAlert = {-2, 1, -3, 30, -4, 96, -5, 0, -8, 50, 75, 12, -6, 0, -7, 0};
    static final byte[] tuneSuccess = {-2, 1, -3, 30, -4, 96, -5, 0, -8, 50, 82, 12, -6, 0, -7, 0};
    static final byte[] tuneCaution = {-2, 1, -3, 30, -4, 96, -5, 0, -8, 50, 72, 12, -6, 0, -7, 0};
    static final byte[] tuneDanger = {-2, 1, -3, 30, -4, 96, -5, 0, -8, 50, 67, 12, -6, 0, -7, 0};
    static final byte[] tuneFinale = {-2, 1, -3, 40, -4, 96, -5, 0, -8, 50, 60, 8, 62, 8, -6, 0, -7, 0};
    /**
     * Record store ids in slot order: indexes 0-2 are the save slots and index 3 is settings. They
     * stay 0 until openRecordStore or initRecords fills them.
     */
    private int[] recordIds = {0, 0, 0, 0};
    /**
     * Shared by all slot operations: saveSlot serializes into it, and loadSlot and readSlot fill
     * it from a record, so its contents belong to whichever call ran last.
     */
    public byte[] saveData = new byte[467];
    private byte[] settingsData = new byte[55];

    public main() {
        // The splash is made current first, so it is the screen shown when the display first
        // paints while the store and audio checks run.
        this.display = Display.getDisplay(this);
        this.splash = new SplashCanvas(this);
        this.display.setCurrent(this.splash);
        
        String platform = System.getProperty("microedition.platform");
        // isNokia is true only when the platform property exactly equals one of the two model
        // strings. A null property leaves it false.
        boolean isNokiaDevice = platform != null && platform.equals("Nokia3660");
        if (!isNokiaDevice) {
            platform = System.getProperty("microedition.platform");
            isNokiaDevice = platform != null && platform.equals("Nokia3620");
        }
        isNokia = isNokiaDevice;
        
        // Must come before the settings getters below, because each of them looks up recordIds[3].
        openRecordStore();
        this.controlScheme = getControlScheme();
        difficulty = getDifficulty();
        extraFlag = isExtraFlag();
        
        this.wavSupported = supportsContentType("audio/x-wav");
        this.midiSupported = false;
        this.toneSupported = supportsContentType("audio/x-tone-seq");
        this.playing = false;
        
        // tracks exist only when WAV is supported. The Options screens can still switch
        // musicEnabled on, so playTrack also checks that the tracks exist.
        if (this.wavSupported) {
            createTracks();
            // Byte 1 of settings defaults to 1 on a fresh store, so music starts enabled wherever
            // WAV is supported.
            if (getMusicSetting() > 0) {
                this.musicEnabled = true;
            } else {
                this.musicEnabled = false;
            }
        } else {
            this.musicEnabled = false;
        }
        
        if (this.toneSupported) {
            // If creation or realize throws, the exception is swallowed, so tonePlayer may stay
            // null or may never get the listener that drives the playing flag.
            try {
                this.tonePlayer = Manager.createPlayer("device://tone");
                this.tonePlayer.realize();
                // Spins until the player reports REALIZED, and only then registers this MIDlet for
                // its events.
                while (this.tonePlayer.getState() != Player.REALIZED) {
                }
                this.tonePlayer.addPlayerListener(this);
            } catch (IOException e) {
            } catch (MediaException e2) {
            }
        }
        
        if (this.midiSupported) {
            hasFeature("/hptitle.mid", 0);
            hasFeature("/complete.mid", 1);
        }
    }

    /**
     * Linear search over every type the device reports for all protocols (the null argument),
     * using an exact, case-sensitive match. A null list or no match gives false; for example,
     * "audio/x-wav" is true only if that exact string is listed.
     */
    public boolean supportsContentType(String contentType) {
        boolean found = false;
        String[] contentTypes = Manager.getSupportedContentTypes(null);
        if (contentTypes != null) {
            int i = 0;
            while (true) {
                if (i >= contentTypes.length) {
                    break;
                } else if (contentTypes[i].compareTo(contentType) == 0) {
                    found = true;
                    break;
                } else {
                    i++;
                }
            }
        }
        return found;
    }

    public void clearState() {
    }

    /**
     * Builds four players, each tagged with its index and loaded from the file at the same index
     * of LevelData.soundFiles, so that array needs at least four entries.
     */
    private void createTracks() {
        this.tracks = new SoundPlayer[4];
        for (int i = 0; i < 4; i++) {
            this.tracks[i] = new SoundPlayer((byte) i);
            this.tracks[i].load(LevelData.soundFiles[i]);
        }
    }

    /**
     * Nothing plays while music is off, no tracks exist, or a tone or MIDI sequence has set
     * playing. trackIndex must be 0-3.
     */
    public void playTrack(int trackIndex, boolean large) {
        if (this.musicEnabled && this.tracks != null && !this.playing) {
            if (this.currentTrack != -1) {
                // A request made while another track still plays is dropped, not queued. For
                // example, with track 2 playing, playTrack(0) returns at once; after track 2 ends,
                // the same call clears currentTrack, starts track 0 and records 0.
                if (this.tracks[this.currentTrack].isPlaying()) {
                    return;
                }
                this.currentTrack = -1;
            }
            this.tracks[trackIndex].play();
            this.currentTrack = trackIndex;
        }
    }

    /**
     * Keeps playing in step with the tone and MIDI players: a start sets it and a stop or end of
     * media clears it, which is what lets playTrack start WAV tracks again.
     */
    public void playerUpdate(Player player, String event, Object data) {
        String contentType = player.getContentType();
        if (event == "started") {
            if (contentType.equals("audio/midi")) {
                this.playing = true;
            } else if (contentType.equals("audio/x-tone-seq")) {
                this.playing = true;
            }
        } else if (event == "stopped") {
            if (contentType.equals("audio/midi")) {
                this.playing = false;
                this.midiFinished = false;
                this.midiRepeating = false;
                this.midiRepeatCount = 0;
            } else if (contentType.equals("audio/x-tone-seq")) {
                // Deallocating returns the tone player to REALIZED so
                // its resources are released between sequences.
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                    while (player.getState() != Player.REALIZED) {
                    }
                }
                this.playing = false;
            }
        } else if (event == "endOfMedia") {
            if (contentType.equals("audio/midi")) {
                // Counts down the MIDI repeats on each end of media, and the repeat state resets
                // once the count passes zero. For example, a count of 1 falls to 0 on the first
                // end and to -1 on the second, which clears playing and the repeat fields.
                if (!this.midiFinished && this.midiRepeating) {
                    this.midiRepeatCount--;
                    if (this.midiRepeatCount == -1) {
                        this.playing = false;
                        this.midiFinished = false;
                        this.midiRepeating = false;
                        this.midiRepeatCount = 0;
                    }
                }
            } else if (contentType.equals("audio/x-tone-seq")) {
                // Same release as on stop, because a sequence that plays to its end posts
                // endOfMedia, not stopped.
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                    while (player.getState() != Player.REALIZED) {
                    }
                }
                this.playing = false;
            }
        } else if (event == "error") {
            // Any player error turns music off, so playTrack does nothing until something turns
            // musicEnabled back on.
            this.musicEnabled = false;
        }
    }

    public boolean hasFeature(String filename, int value) {
        return false;
    }

    public void onSoundChanged(int direction) {
    }

    public void onFocusChange(boolean moving, int value) {
    }

    public void releaseMedia() {
    }

    public void onStateChanged(int value) {
    }

    /**
     * Calls releaseMedia before starting the level, then hands the level and stage to the game
     * screen with the fixed arguments 5 and 0 and makes that screen current.
     */
    public void showLevel(int levelNumber, int stage) {
        releaseMedia();
        this.canvas.startLevel(levelNumber, stage, 5, 0);
        this.display.setCurrent(this.canvas);
    }

    public void showSavedGame(int slot) {
        releaseMedia();
        // Reads the slot into saveData and passes it to the game screen. If the read fails, the
        // screen keeps its current state.
        loadSlot(slot);
        // Loading from the game's own menus keeps the game screen current. A host that hides and
        // shows a screen set current again would stop the game's loop.
        if (this.display.getCurrent() != this.canvas) {
            this.display.setCurrent(this.canvas);
        }
    }

    public void showMenu(byte state) {
        onSoundChanged(0);
        onFocusChange(true, -1);
        this.menu.startMenu(state);
        this.display.setCurrent(this.menu);
        // The splash reference is dropped once the first menu is shown, and nothing in this class
        // uses it again.
        this.splash = null;
    }

    /**
     * Same steps as showMenu, but opens the menu at its title screen and leaves the splash
     * reference untouched.
     */
    public void showMenuDefault() {
        onSoundChanged(0);
        onFocusChange(true, -1);
        this.menu.showTitle();
        this.display.setCurrent(this.menu);
    }

    // Big-endian int encoding
    public void writeInt(int value, byte[] buffer, int offset) {
        buffer[0 + offset] = (byte) ((value >> 24) & 255);
        buffer[1 + offset] = (byte) ((value >> 16) & 255);
        buffer[2 + offset] = (byte) ((value >> 8) & 255);
        buffer[3 + offset] = (byte) (value & 255);
    }

    public int readInt(byte[] buffer, int offset) {
        // Each byte is first lifted to 0-255, so that a negative byte's sign bits do not spill
        // into the higher bytes. For example, 5000 is stored as 0, 0, 19, -120, and -120 + 256 =
        // 136, so 19 << 8 | 136 = 5000. Four -1 bytes give -1.
        return (buffer[0 + offset] < 0 ? buffer[0 + offset] + 256 : buffer[0 + offset]) << 24 | (buffer[1 + offset] < 0 ? buffer[1 + offset] + 256 : buffer[1 + offset]) << 16 | (buffer[2 + offset] < 0 ? buffer[2 + offset] + 256 : buffer[2 + offset]) << 8 | (buffer[3 + offset] < 0 ? buffer[3 + offset] + 256 : buffer[3 + offset]);
    }

    public void writeShort(short value, byte[] buffer, int offset) {
        // The casts keep only the low eight bits of each half, and readShort reverses this.
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }

    public short readShort(byte[] buffer, int offset) {
        // The cast back to short restores the sign: the bytes -1, -1 build 65535, which becomes
        // -1.
        return (short) ((buffer[0 + offset] < 0 ? buffer[0 + offset] + 256 : buffer[0 + offset]) << 8 | (buffer[1 + offset] < 0 ? buffer[1 + offset] + 256 : buffer[1 + offset]));
    }

    // Records 0-2 are save slots (467 bytes), record 3 holds settings and scores (55 bytes)
    public void openRecordStore() {
        try {
            // Creates the store if it does not exist, in which case it has no records and falls
            // through to initRecords.
            this.recordStore = RecordStore.openRecordStore("HarryPotterAzkaban", true);
            int recordCount = this.recordStore.getNumRecords();
            RecordEnumeration enumerator = this.recordStore.enumerateRecords(null, null, false);
            int i = 0;
            // Reads at most four ids; any records past the fourth are neither tracked nor checked.
            while (i < recordCount && i < 4) {
                this.recordIds[i] = enumerator.nextRecordId();
                // The enumeration has no set order, and the records were added in slot order, so
                // the ids are kept sorted.
                for (int j = i; j > 0 && this.recordIds[j - 1] > this.recordIds[j]; j--) {
                    int id = this.recordIds[j];
                    this.recordIds[j] = this.recordIds[j - 1];
                    this.recordIds[j - 1] = id;
                }
                i++;
            }
            System.out.println("placeholder");
            // The layout must match exactly: three records of 467 bytes, then one of 55. Fewer
            // than four records, or any size mismatch, sends the store through initRecords, which
            // rebuilds all four records and so discards existing saves and settings.
            if (recordCount >= 4) {
                int recordIndex = 0;
                while (true) {
                    if (recordIndex >= 4) {
                        break;
                    } else if ((recordIndex < 3 && this.recordStore.getRecordSize(this.recordIds[recordIndex]) != 467) || (recordIndex == 3 && this.recordStore.getRecordSize(this.recordIds[recordIndex]) != 55)) {
                        initRecords();
                        break;
                    } else {
                        recordIndex++;
                    }
                }
            } else {
                initRecords();
            }
            // Frees the enumeration's resources once the ids have been copied.
            enumerator.destroy();
            enumerator = null;
        } catch (RecordStoreException e) {
        }
    }

    public void initRecords() {
        try {
            int recordCount = this.recordStore.getNumRecords();
            // Deletes only the records whose ids were read, bounded by both the current count and
            // 4.
            for (int i = 0; i < recordCount && i < 4; i++) {
                this.recordStore.deleteRecord(this.recordIds[i]);
            }
            // On this path saveData is still the zero-filled array from construction, so each slot
            // starts as 467 zero bytes. addRecord returns fresh ids, which replace the old ones in
            // recordIds.
            this.recordIds[0] = this.recordStore.addRecord(this.saveData, 0, 467);
            this.recordIds[1] = this.recordStore.addRecord(this.saveData, 0, 467);
            this.recordIds[2] = this.recordStore.addRecord(this.saveData, 0, 467);
            // Record 3 layout: byte 0 control scheme, byte 1 music, ints at 2-18 high scores, ints at 22-46
            // trial times, int at 50 unlocked levels, byte 54 difficulty in bits 0-2 and extraFlag in bit
            // 3.
            this.settingsData[0] = -1;
            this.settingsData[1] = 1;
            writeInt(-1, this.settingsData, 22);
            writeInt(-1, this.settingsData, 26);
            writeInt(-1, this.settingsData, 30);
            writeInt(-1, this.settingsData, 34);
            writeInt(-1, this.settingsData, 38);
            writeInt(-1, this.settingsData, 42);
            writeInt(-1, this.settingsData, 46);
            writeInt(1, this.settingsData, 50);
            this.settingsData[54] = 0;
            writeInt(5000, this.settingsData, 2);
            writeInt(4000, this.settingsData, 6);
            writeInt(3000, this.settingsData, 10);
            writeInt(2000, this.settingsData, 14);
            writeInt(1000, this.settingsData, 18);
            this.recordIds[3] = this.recordStore.addRecord(this.settingsData, 0, 55);
        } catch (RecordStoreException e) {
        }
    }

    public void closeRecordStore() {
        try {
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * The game screen writes its state into saveData, then the whole 467-byte buffer replaces the
     * slot's record. slot must be 0-2, and store errors are ignored.
     */
    public void saveSlot(int slot) {
        try {
            this.canvas.saveState(this.saveData);
            this.recordStore.setRecord(this.recordIds[slot], this.saveData, 0, 467);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
    }

    public void loadSlot(int slot) {
        try {
            this.recordStore.getRecord(this.recordIds[slot], this.saveData, 0);
            this.canvas.loadState(this.saveData);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
    }

    public void clearSlot(int slot) {
        try {
            // Zeroing the shared buffer also drops any loaded game still held in saveData.
            for (int i = 0; i < 467; i++) {
                this.saveData[i] = 0;
            }
            this.recordStore.setRecord(this.recordIds[slot], this.saveData, 0, 467);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
    }

    /**
     * Only fills saveData; unlike loadSlot, it does not touch the game screen, so callers read the
     * buffer themselves.
     */
    public void readSlot(int slot) {
        try {
            this.recordStore.getRecord(this.recordIds[slot], this.saveData, 0);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
    }

    /**
     * Fills five entries, so the array needs room for at least five. If the read fails, the array
     * is left unchanged.
     */
    public void readHighScores(int[] highScores) {
        try {
            this.recordStore.getRecord(this.recordIds[3], this.settingsData, 0);
            highScores[0] = readInt(this.settingsData, 2);
            highScores[1] = readInt(this.settingsData, 6);
            highScores[2] = readInt(this.settingsData, 10);
            highScores[3] = readInt(this.settingsData, 14);
            highScores[4] = readInt(this.settingsData, 18);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
    }

    /**
     * Fills seven entries from offsets 22-46, four bytes apart; a fresh store gives -1 for each.
     */
    public void readTrialTimes(int[] trialTimes) {
        try {
            this.recordStore.getRecord(this.recordIds[3], this.settingsData, 0);
            trialTimes[0] = readInt(this.settingsData, 22);
            trialTimes[1] = readInt(this.settingsData, 26);
            trialTimes[2] = readInt(this.settingsData, 30);
            trialTimes[3] = readInt(this.settingsData, 34);
            trialTimes[4] = readInt(this.settingsData, 38);
            trialTimes[5] = readInt(this.settingsData, 42);
            trialTimes[6] = readInt(this.settingsData, 46);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
    }

    /**
     * If the read fails, returns whatever the cached settingsData still holds.
     */
    public byte getMusicSetting() {
        try {
            this.recordStore.getRecord(this.recordIds[3], this.settingsData, 0);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
        return this.settingsData[1];
    }

    public byte getControlScheme() {
        try {
            this.recordStore.getRecord(this.recordIds[3], this.settingsData, 0);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
        return this.settingsData[0];
    }

    public int getStatusCode(int value) {
        return 0;
    }

    public byte getDifficulty() {
        try {
            this.recordStore.getRecord(this.recordIds[3], this.settingsData, 0);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
        // The low three bits give a difficulty of 0-7; for example, a stored byte of 11 (8 | 3)
        // gives 3 here and true from isExtraFlag.
        return (byte) (this.settingsData[54] & 7);
    }

    public boolean isExtraFlag() {
        try {
            this.recordStore.getRecord(this.recordIds[3], this.settingsData, 0);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
        return (this.settingsData[54] & 8) > 0;
    }

    /**
     * Reads the record first so scores, trial times and unlocked levels are written back
     * unchanged. Byte 54 is rebuilt from the static difficulty and extraFlag, not from the
     * arguments.
     */
    public void saveSettings(byte musicSetting, byte controlScheme) {
        try {
            this.recordStore.getRecord(this.recordIds[3], this.settingsData, 0);
            this.settingsData[0] = controlScheme;
            this.settingsData[1] = musicSetting;
            this.settingsData[54] = (byte) (difficulty | (extraFlag ? 8 : 0));
            this.recordStore.setRecord(this.recordIds[3], this.settingsData, 0, 55);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
    }

    /**
     * The same read, change, write order as saveSettings, so only bytes 2-21 change.
     */
    public void saveHighScores(int[] highScores) {
        try {
            this.recordStore.getRecord(this.recordIds[3], this.settingsData, 0);
            writeInt(highScores[0], this.settingsData, 2);
            writeInt(highScores[1], this.settingsData, 6);
            writeInt(highScores[2], this.settingsData, 10);
            writeInt(highScores[3], this.settingsData, 14);
            writeInt(highScores[4], this.settingsData, 18);
            this.recordStore.setRecord(this.recordIds[3], this.settingsData, 0, 55);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
    }

    /**
     * Writes seven times four bytes apart, from offset 22 to 46.
     */
    public void saveTrialTimes(int[] trialTimes) {
        try {
            this.recordStore.getRecord(this.recordIds[3], this.settingsData, 0);
            writeInt(trialTimes[0], this.settingsData, 22);
            writeInt(trialTimes[1], this.settingsData, 26);
            writeInt(trialTimes[2], this.settingsData, 30);
            writeInt(trialTimes[3], this.settingsData, 34);
            writeInt(trialTimes[4], this.settingsData, 38);
            writeInt(trialTimes[5], this.settingsData, 42);
            writeInt(trialTimes[6], this.settingsData, 46);
            this.recordStore.setRecord(this.recordIds[3], this.settingsData, 0, 55);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
    }

    /**
     * Only the int at offset 50 changes; the rest of the record is written back as read.
     */
    public void saveUnlockedLevels(int unlockedLevels) {
        try {
            this.recordStore.getRecord(this.recordIds[3], this.settingsData, 0);
            writeInt(unlockedLevels, this.settingsData, 50);
            this.recordStore.setRecord(this.recordIds[3], this.settingsData, 0, 55);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
    }

    /**
     * Unlike the byte getters, which fall back on the cache, a failed read returns 0 here. A fresh
     * store returns 1.
     */
    public int getUnlockedLevels() {
        int unlockedLevels = 0;
        try {
            this.recordStore.getRecord(this.recordIds[3], this.settingsData, 0);
            unlockedLevels = readInt(this.settingsData, 50);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
        return unlockedLevels;
    }

    /**
     * The display paints nothing before the first startApp, so the menu and the game are built
     * here, under the splash and its progress bar. A later startApp, after a pause, builds nothing.
     */
    public void startApp() {
        if (this.canvas == null) {
            this.menu = new MenuCanvas(this);
            this.canvas = new GameScreen(this);
            showMenu((byte) 0);
            isNokia = true;
        }
    }

    public void pauseApp() {
    }

    /**
     * Calls hideNotify on each screen so its own teardown runs, then drops both references. The
     * null checks cover a destroy that comes before startApp built the screens.
     */
    public void destroyApp(boolean unconditional) {
        if (this.menu != null) {
            this.menu.hideNotify();
        }
        this.menu = null;
        if (this.canvas != null) {
            this.canvas.hideNotify();
        }
        this.canvas = null;
    }
}
