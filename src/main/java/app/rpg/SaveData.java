package app.rpg;

import javax.microedition.rms.RecordStore;

/**
 * Persistent game state, serialized little-endian into a single RMS record.
 */
public class SaveData {
    boolean musicOn;

    boolean unlocked;
    boolean hasSave;
    boolean soundOn;
    boolean shown;
    boolean won;
    boolean started;
    boolean dirty;
    boolean checked;
    boolean lost;
    boolean hinted;
    boolean paused;
    boolean finished;
    /** Save/read buffer */
    private byte[] buffer;
    /** Read/write cursor position */
    private int position;
    /** Active record store instance */
    private RecordStore store;
    boolean enabled = true;
    boolean debug = false;
    /** Reference to main game */
    Game game;
    boolean ready;
    int stage;
    static int saveSlot;
    static boolean cheatMode = false;
    static String playerName = "";
    int score;
    int level;
    int turn;
    public static boolean soundEffects;
    int lives;
    int[] slots;
    public static int[] itemCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static String[] names = new String[8];
    /** Per-entry state; only columns 0, 4 and 5 are persisted */
    public static int[][] gridState = new int[8][8];
    static String title = "沈浪";
    int difficulty;
    int timeLimit;

    /**
     * Create a new SaveData instance and attempt to load existing save data.
     */
    public SaveData(Game game) {
        this.turn = 0;
        this.slots = new int[16];
        this.game = game;
        // Everything save() writes must fit here, or writeByte throws
        // ArrayIndexOutOfBoundsException. After a load, the buffer is replaced by the stored
        // record's bytes.
        this.buffer = new byte[8192];
        try {
            this.load();
        }
        catch (Exception ex) {
            // A half-read record is dropped, and the fields go back to a new game's values.
            this.deleteStore();
            this.reset();
        }
    }

    /**
     * Delete the entire save record store.
     */
    private void deleteStore() {
        try {
            RecordStore.deleteRecordStore("MET_WLWS_RMS_NET");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("RMS deleted successfully!");
    }

    /**
     * Read a boolean from the buffer.
     */
    private boolean readBool() {
        return this.readByte() == 1;
    }

    /**
     * Read a single byte from the buffer.
     */
    private byte readByte() {
        // There is no bounds check; reading past the end throws, and the constructor catches it.
        return this.buffer[this.position++];
    }

    /**
     * Read a single character from the buffer.
     */
    private char readChar() {
        char c = (char) this.readByte();
        // Low byte first, then high byte. Masking stops the sign extension of readByte from
        // leaking into the high bits.
        c = (char) ((char) (c & '\u00ff') | (char) ((char) this.readByte() << 8 & 65280));
        return c;
    }

    /**
     * Load all game state from the RMS store.
     */
    public void load() {
        // With no store, openStore() has already reset and saved defaults, so the fields hold
        // those values.
        if (!this.openStore()) {
            return;
        }
        this.enabled = this.readBool();
        this.debug = this.readBool();
        this.ready = this.readBool();
        this.musicOn = this.readBool();
        this.unlocked = this.readBool();
        this.hasSave = this.readBool();
        this.soundOn = this.readBool();
        this.shown = this.readBool();
        this.won = this.readBool();
        this.started = this.readBool();
        this.dirty = this.readBool();
        this.checked = this.readBool();
        this.lost = this.readBool();
        this.hinted = this.readBool();
        this.paused = this.readBool();
        this.finished = this.readBool();
        this.score = this.readInt();
        title = this.readString();
        playerName = this.readString();
        this.stage = this.readInt();
        this.turn = this.readInt();
        this.difficulty = this.readInt();
        this.timeLimit = this.readInt();
        cheatMode = this.readBool();
        saveSlot = this.readInt();
        this.level = this.readInt();
        this.lives = this.readInt();
        for (int i = 0; i < 16; ++i) {
            this.slots[i] = this.readInt();
        }
        for (int i = 0; i < SaveData.itemCounts.length; ++i) {
            SaveData.itemCounts[i] = this.readInt();
        }
        // Three ints per row, so 24 in all. Columns other than 0, 4 and 5 keep their in-memory
        // values.
        for (int i = 0; i < gridState.length; ++i) {
            gridState[i][0] = this.readInt();
            gridState[i][4] = this.readInt();
            gridState[i][5] = this.readInt();
        }
    }

    /**
     * Read an integer from the buffer (little-endian).
     */
    private int readInt() {
        int i = this.readByte();
        int n = this.readByte();
        int n2 = this.readByte();
        int n3 = this.readByte();
        // Each byte is masked because readByte sign-extends. For example, bytes 2C 01 00 00 decode
        // to 300, and a low byte of -1 contributes 255.
        return (i & 255) | (n << 8 & 65280) | (n2 << 16 & 16711680) | (n3 << 24 & 0xFF000000);
    }

    /**
     * Open the RMS record store for reading; on failure, reset to defaults and save.
     */
    private boolean openStore() {
        try {
            this.store = RecordStore.openRecordStore("MET_WLWS_RMS_NET", false);
            // This relies on the record being id 1, which holds because flushStore adds the only
            // record to a new store and replaces it after that.
            this.buffer = this.store.getRecord(1);
            this.store.closeRecordStore();
            this.store = null;
            this.position = 0;
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // A store that opened without a record 1 is closed before save() writes to it.
            try {
                this.store.closeRecordStore();
            }
            catch (Exception e) {
            }
            this.store = null;
            // After a reset, save() leaves position at the end of the data, so position must be
            // set back to 0 afterwards.
            this.reset();
            this.save();
            this.position = 0;
            return false;
        }
    }

    /**
     * Read a length-prefixed string from the buffer.
     */
    private String readString() {
        // The length counts UTF-8 bytes, not characters: "沈浪" is 2 characters but 6 bytes.
        int len = this.readInt();
        byte[] b = new byte[len];
        for (int i = 0; i < b.length; ++i) {
            b[i] = this.readByte();
        }
        try {
            return new String(b, "UTF-8");
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reset all game state to defaults.
     */
    public void reset() {
        this.ready = false;
        this.musicOn = true;
        this.unlocked = true;
        this.hasSave = true;
        this.soundOn = true;
        this.shown = true;
        this.won = true;
        this.started = true;
        this.dirty = true;
        this.checked = true;
        this.lost = true;
        this.hinted = false;
        this.paused = false;
        this.finished = false;

        this.score = 1;
        title = "沈浪";
        playerName = "";
        this.stage = 1;
        this.turn = 0;
        // Computed from stage, so stage must be set on the line above first.
        this.difficulty = Sprites.difficultyFor(this.stage);
        this.timeLimit = 30;
        SaveData.saveSlot = 0;
        cheatMode = false;

        // game.menu must already exist here, including when this runs from the constructor because
        // no store exists yet.
        this.game.menu.visible = false;
        this.level = 1;
        this.lives = 1;
        this.slots[0] = 1;
        for (int i = 1; i < this.slots.length; ++i) {
            this.slots[i] = 0;
        }
        for (int i = 0; i < itemCounts.length; ++i) {
            SaveData.itemCounts[i] = 0;
        }
        for (int i = 0; i < gridState.length; ++i) {
            for (int j = 0; j < gridState[i].length; ++j) {
                gridState[i][j] = 0;
            }
        }
    }

    /**
     * Write a boolean to the buffer.
     */
    private void writeBool(boolean value) {
        // readBool treats only 1 as true, so any other stored byte reads back as false.
        this.writeByte(value ? (byte) 1 : 0);
    }

    /**
     * Write a single byte to the buffer.
     */
    private void writeByte(byte value) {
        this.buffer[this.position] = value;
        ++this.position;
    }

    /**
     * Write a single character to the buffer.
     */
    private void writeChar(char value) {
        this.writeByte((byte) (value & 255));
        this.writeByte((byte) ((value & 65280) >> 8));
    }

    /**
     * Save all game state to the RMS store.
     */
    public void save() {
        // Writing restarts at offset 0. Bytes past the new end keep old contents, and they are
        // stored too because flushStore writes the whole buffer.
        this.position = 0;
        this.writeBool(this.enabled);
        this.writeBool(this.debug);
        this.writeBool(this.ready);
        this.writeBool(this.musicOn);
        this.writeBool(this.unlocked);
        this.writeBool(this.hasSave);
        this.writeBool(this.soundOn);
        this.writeBool(this.shown);
        this.writeBool(this.won);
        this.writeBool(this.started);
        this.writeBool(this.dirty);
        this.writeBool(this.checked);
        this.writeBool(this.lost);
        this.writeBool(this.hinted);
        this.writeBool(this.paused);
        this.writeBool(this.finished);

        this.writeInt(this.score);
        this.writeString(title);
        this.writeString(playerName);
        this.writeInt(this.stage);
        this.writeInt(this.turn);
        this.writeInt(this.difficulty);
        this.writeInt(this.timeLimit);
        this.writeBool(cheatMode);
        this.writeInt(SaveData.saveSlot);
        this.writeInt(this.level);
        this.writeInt(this.lives);

        for (int i = 0; i < 16; ++i) {
            this.writeInt(this.slots[i]);
        }
        for (int i = 0; i < SaveData.itemCounts.length; ++i) {
            this.writeInt(SaveData.itemCounts[i]);
        }
        for (int i = 0; i < gridState.length; ++i) {
            this.writeInt(gridState[i][0]);
            this.writeInt(gridState[i][4]);
            this.writeInt(gridState[i][5]);
        }
        this.flushStore();
    }

    /**
     * Write an integer to the buffer (little-endian).
     */
    private void writeInt(int value) {
        this.writeByte((byte) (value & 255));
        this.writeByte((byte) ((value & 65280) >> 8));
        this.writeByte((byte) ((value & 16711680) >> 16));
        // The cast to byte keeps only the low 8 bits, so the arithmetic shift on a negative value
        // is harmless. For example, 300 is written as 2C 01 00 00.
        this.writeByte((byte) ((value & 0xFF000000) >> 24));
    }

    /**
     * Write the buffer to the RMS record store.
     */
    private void flushStore() {
        try {
            this.store = RecordStore.openRecordStore("MET_WLWS_RMS_NET", true);
            // The store holds a single record with id 1, replaced in place, so a failed write
            // leaves the previous save.
            if (this.store.getNumRecords() > 0) {
                this.store.setRecord(1, this.buffer, 0, this.buffer.length);
            }
            else {
                this.store.addRecord(this.buffer, 0, this.buffer.length);
            }
            this.store.closeRecordStore();
            this.store = null;
        }
        catch (Exception ex) {
            System.out.println("SAVE: " + ex);
            try {
                this.store.closeRecordStore();
            }
            catch (Exception e) {
            }
            this.store = null;
        }
    }

    /**
     * Write a length-prefixed string to the buffer.
     */
    private void writeString(String value) {
        byte[] b = null;
        try {
            b = value.getBytes("UTF-8");
        }
        catch (Exception ex) {
            System.err.println("enc error");
        }
        // The prefix is the byte count, matching what readString expects.
        this.writeInt(b.length);
        for (int i = 0; i < b.length; ++i) {
            this.writeByte(b[i]);
        }
    }
}
