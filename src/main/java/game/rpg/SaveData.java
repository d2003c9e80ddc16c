/*
 * Saves and restores game progress through a single record in the MIDP record store. Fields are
 * written into a byte buffer at a shared cursor and read back in the identical order. Construction
 * loads at once: a missing store makes openStore write a default save, and a read failure deletes
 * the store and resets to new-game values. reset sets those defaults, save serializes the fields
 * and calls flush, and load consumes the buffer that openStore fetched.
 */
package game.rpg;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the game in one RMS record as a flat little-endian byte layout. userId, the names,
 * hasAccount, heroStats and opponentStats are static, so a load overwrites them for every
 * instance.
 */
public final class SaveData {

    /**
     * Sixteen counts, all of them read and written; reset gives slot 0 a count of 1 and zeroes the
     * rest.
     */
    int[] itemCounts;
    static int userId;
    int experience;
    public static int[] heroStats = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    static String password = "";
    static String heroName = "沈浪";
    public static String[] opponentNames = new String[8];
    int scene;
    int chapter;
    static boolean hasAccount = false;
    boolean chapter3Done;
    int rowIndex;
    boolean hardMode;
    boolean route1Open;
    boolean route3Open;
    boolean route2Open;
    boolean route12Open;
    boolean route10Open;
    boolean chapter2Pending;
    boolean route13Open;
    boolean route11Open;
    boolean route9Open;
    boolean route4Open;
    /**
     * Eight rows of eight, but only columns 0, 4 and 5 are saved and loaded; the other columns
     * keep whatever they held in memory across a load and are zeroed only by reset.
     */
    public static int[][] opponentStats = new int[8][8];
    GameCanvas canvas;
    boolean chapter5Played;
    boolean soundOn = true;
    boolean vibrationOn = false;
    boolean hasSave;
    int playerLevel;
    /**
     * Starts at 8192 bytes for writing; after a successful load it is the fetched record array
     * itself, so its length is whatever was last stored.
     */
    private byte[] buffer;
    private RecordStore store;
    int gold;
    int hp;
    public static boolean arenaBattle = false;
    /**
     * Read and write position shared by both directions; save and a successful openStore set it to
     * 0 before use.
     */
    private int cursor;

    /**
     * canvas.titleScreen must already be set, because reset writes to it on both the fresh-store
     * path and the failed-read path.
     */
    public SaveData(GameCanvas canvas) {
        experience = 0;
        itemCounts = new int[16];
        this.canvas = canvas;
        buffer = new byte[8192];
        // If reading throws, for example on a short record, the store is deleted and the fields
        // go back to a new game's values.
        try {
            load();
        } catch (Exception ex) {
            deleteStore();
            reset();
        }
    }

    /**
     * Errors while deleting, such as a store that does not exist, are printed and ignored, and the
     * success line prints either way.
     */
    private static void deleteStore() {
        try {
            RecordStore.deleteRecordStore("MET_WLWS_RMS_NET");
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("RMS deleted successfully!");
    }

    /**
     * Only the byte 1 reads as true; every other value reads as false.
     */
    private boolean readBool() {
        return (readByte() == 1);
    }

    private byte readByte() {
        return buffer[cursor++];
    }

    // Field order must match save().
    public final void load() {
        // When openStore returns false, the fields already hold the defaults it just saved, so
        // nothing is read.
        if (openStore()) {
            soundOn = readBool();
            vibrationOn = readBool();
            hasSave = readBool();
            route1Open = readBool();
            route2Open = readBool();
            route3Open = readBool();
            route4Open = readBool();
            route9Open = readBool();
            route10Open = readBool();
            route11Open = readBool();
            route12Open = readBool();
            route13Open = readBool();
            chapter2Pending = readBool();
            chapter3Done = readBool();
            hardMode = readBool();
            chapter5Played = readBool();
            rowIndex = readInt();
            heroName = readString();
            password = readString();
            playerLevel = readInt();
            experience = readInt();
            hp = readInt();
            gold = readInt();
            hasAccount = readBool();
            userId = readInt();
            scene = readInt();
            chapter = readInt();
            // With two empty strings the record holds 249 meaningful bytes: 16 flags, 8 ints (32),
            // 2 string lengths (8), 1 flag, 16 item counts (64), 8 hero stats (32) and 8 times 3
            // opponent values (96).
            for (int i = 0; i < 16; i++) {
                itemCounts[i] = readInt();
            }
            for (int i = 0; i < heroStats.length; i++) {
                heroStats[i] = readInt();
            }
            for (int i = 0; i < opponentStats.length; i++) {
                opponentStats[i][0] = readInt();
                opponentStats[i][4] = readInt();
                opponentStats[i][5] = readInt();
            }
        }
    }

    // Little-endian 32-bit integer.
    private int readInt() {
        // Each byte is masked into its own slot so that sign extension cannot spill into higher
        // bits; bytes 0x2C, 0x01, 0x00, 0x00 give 44 + 256 = 300.
        return ((readByte() & 255) | ((readByte() << 8) & 65280)
                | ((readByte() << 16) & 16711680)
                | ((readByte() << 24) & (0xff << 24)));
    }

    // Loads the record into the buffer; when missing, writes a fresh default save instead.
    private boolean openStore() {
        // Opening with create set to false throws if the store is absent, and getRecord throws if
        // record 1 is absent; both cases go to the catch.
        try {
            // Reads record 1, the store's only record, which flush adds or replaces.
            store = RecordStore.openRecordStore("MET_WLWS_RMS_NET", false);
            buffer = store.getRecord(1);
            store.closeRecordStore();
            store = null;
            // Reading restarts at the first byte of the fetched record.
            cursor = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            // A store that opened without a record 1 is closed before save writes to it.
            try {
                // If opening failed, store is still null, and the resulting exception is swallowed
                // here.
                store.closeRecordStore();
            } catch (Exception e) {
            }
            store = null;
            // Resetting before saving writes a complete default record, so the next launch finds
            // record 1.
            reset();
            save();
            cursor = 0;
            return false;
        }
        return true;
    }

    private String readString() {
        // A four-byte length prefix gives the byte count; a length of 0 yields an empty string.
        byte[] b = new byte[readInt()];
        for (int i = 0; i < b.length; i++) {
            b[i] = readByte();
        }
        try {
            return new String(b, "UTF-8");
        } catch (Exception ex) {
        }
        // Null comes back only if UTF-8 decoding throws.
        return null;
    }

    /**
     * New-game defaults are level 1, 30 gold, rowIndex 1, scene and chapter 1, every route flag
     * open, chapter2Pending set and one of item 0; the sound and vibration settings are left as
     * they are.
     */
    public final void reset() {
        chapter3Done = false;
        route1Open = true;
        route2Open = true;
        route3Open = true;
        route4Open = true;
        route9Open = true;
        route10Open = true;
        route11Open = true;
        route12Open = true;
        route13Open = true;
        chapter2Pending = true;
        hasSave = false;
        hardMode = false;
        chapter5Played = false;
        rowIndex = 1;
        heroName = "沈浪";
        password = "";
        playerLevel = 1;
        experience = 0;
        // Relies on playerLevel having been set to 1 just above.
        hp = GfxUtil.maxHpForLevel(playerLevel);
        gold = 30;
        userId = 0;
        hasAccount = false;
        canvas.titleScreen.registered = false;
        scene = 1;
        chapter = 1;
        itemCounts[0] = 1;
        for (int i = 1; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        for (int i = 0; i < heroStats.length; i++) {
            heroStats[i] = 0;
        }
        for (int i = 0; i < opponentStats.length; i++) {
            for (int j = 0; j < opponentStats[i].length; j++) {
                opponentStats[i][j] = 0;
            }
        }
    }

    private void writeBool(boolean v) {
        writeByte(v ? (byte) 1 : (byte) 0);
    }

    private void writeByte(byte v) {
        buffer[cursor] = v;
        cursor++;
    }

    /**
     * Writes from the start of the buffer in exactly load's order, then stores the buffer through
     * flush.
     */
    public final void save() {
        cursor = 0;
        writeBool(soundOn);
        writeBool(vibrationOn);
        writeBool(hasSave);
        writeBool(route1Open);
        writeBool(route2Open);
        writeBool(route3Open);
        writeBool(route4Open);
        writeBool(route9Open);
        writeBool(route10Open);
        writeBool(route11Open);
        writeBool(route12Open);
        writeBool(route13Open);
        writeBool(chapter2Pending);
        writeBool(chapter3Done);
        writeBool(hardMode);
        writeBool(chapter5Played);
        writeInt(rowIndex);
        writeString(heroName);
        writeString(password);
        writeInt(playerLevel);
        writeInt(experience);
        writeInt(hp);
        writeInt(gold);
        writeBool(hasAccount);
        writeInt(userId);
        writeInt(scene);
        writeInt(chapter);
        for (int i = 0; i < 16; i++) {
            writeInt(itemCounts[i]);
        }
        for (int i = 0; i < heroStats.length; i++) {
            writeInt(heroStats[i]);
        }
        for (int i = 0; i < opponentStats.length; i++) {
            writeInt(opponentStats[i][0]);
            writeInt(opponentStats[i][4]);
            writeInt(opponentStats[i][5]);
        }
        flush();
    }

    /**
     * Splits v into four bytes, lowest first; 300 writes 44, 1, 0, 0, and -1 writes four 0xFF
     * bytes.
     */
    private void writeInt(int v) {
        writeByte((byte) (v & 255));
        writeByte((byte) ((v & 65280) >> 8));
        writeByte((byte) ((v & 16711680) >> 16));
        writeByte((byte) ((v & -16777216) >> 24));
    }

    // Replaces the stored record with the whole buffer.
    private void flush() {
        try {
            // With create set to true, a missing store is made empty; its record count of 0
            // selects addRecord, and that first record gets ID 1.
            store = RecordStore.openRecordStore("MET_WLWS_RMS_NET", true);
            // Stores the whole buffer, not just the bytes up to cursor. Record 1 is replaced in
            // place, so a failed write leaves the previous save.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, buffer, 0, buffer.length);
            } else {
                store.addRecord(buffer, 0, buffer.length);
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            // Failures are printed and swallowed, so save gives its caller no signal.
            System.out.println("SAVE: " + e);
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
            store = null;
        }
    }

    /**
     * Writes the UTF-8 byte count as a four-byte prefix, then the bytes themselves, mirroring
     * readString.
     */
    private void writeString(String s) {
        byte[] b = null;
        try {
            b = s.getBytes("UTF-8");

        } catch (Exception e) {
            System.err.println("enc error");
        }
        writeInt(b.length);
        for (int i = 0; i < b.length; i++) {
            writeByte(b[i]);
        }
    }
}
