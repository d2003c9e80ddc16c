/*
 * Holds static lookup tables and named int constants, with no behaviour of its own. moveTable
 * holds 23 rows of five ints, and transitionTable holds rows whose lengths are multiples of five.
 * The MOVE_ and TRANSITION_ constants name row indices into those tables. Several table cells are
 * written with MODE_ names, so those constants and the tables must change together.
 */
package app.rpg;

public class GameTables {

    /**
     * Each MODE_ constant equals its own number, and cells in both tables use these names, so
     * changing one value silently changes those cells.
     */
    public static final int MODE_6 = 6;
    public static final int MODE_1 = 1;
    public static final int MODE_4 = 4;
    public static final int MODE_0 = 0;
    /**
     * The final modifier fixes only the reference: any class can still overwrite the seven
     * elements.
     */
    public static final byte[] directionSteps = new byte[]{-1, -1, 1, -1, 1, 1, 1};
    public static final int MODE_5 = 5;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_7 = 7;

    /**
     * Has no initializer, so it stays null until assigned, and indexing it before then throws
     * NullPointerException.
     */
    static int[][] stateTable;

    /**
     * Every row has five columns, and row 0 is all zeros. After row 0, column 0 holds only 1 or 2.
     * Column 4 mixes MODE_ names with plain literals such as 8 or 14, which read as the same kind
     * of int.
     */
    static int[][] moveTable = new int[][]{
            {0,     0,    0, 0, 0},
            {1,     1, 1, 0, MODE_5},
            {1,     1, 2, 1, MODE_6},
            {1,     1, 1, 2, MODE_7},
            {1,     1, 3, 3, 8},

            {2,     1, 1, 4, MODE_1},
            {2,     1, 2, 5, MODE_2},
            {2,     1, 1, 6, MODE_3},
            {2,     1, 3, 7, MODE_4},

            {1,     3, 1, 17, 14},
            {1,     3, 0, 18, 15},
            {1,     3, 0, 19, 16},
            {1,     3, 0, 20, 17},
            {1,     3, 0, 21, 18},

            {2,     3, 1, 22, MODE_5},
            {2,     3, 0, 23, MODE_6},
            {2,     3, 0, 24, MODE_7},
            {2,     3, 0, 25, 8},
            {2,     3, 0, 26, 9},

            {1,     3, 0, 35, 14},
            {1,     3, 0, 36, 17},
            {1,     1, 2, 35, MODE_5},
            {1,     2, 1, 27, MODE_5},
    };

    // Row indices into moveTable
    public static final int MOVE_3 = 3;
    /**
     * The MOVE_ constants run from 0 through 22, one for each of the 23 rows, so a row appended to
     * moveTable has no name here.
     */
    public static final int MOVE_4 = 4;
    public static final int MOVE_2 = 2;
    public static final int MOVE_11 = 11;
    public static final int MOVE_9 = 9;
    public static final int MOVE_13 = 13;
    public static final int MOVE_12 = 12;
    public static final int MOVE_10 = 10;
    public static final int MOVE_1 = 1;
    public static final int MOVE_19 = 19;
    public static final int MOVE_21 = 21;
    public static final int MOVE_20 = 20;
    public static final int MOVE_7 = 7;
    public static final int MOVE_8 = 8;
    public static final int MOVE_6 = 6;
    public static final int MOVE_16 = 16;
    public static final int MOVE_14 = 14;
    public static final int MOVE_18 = 18;
    public static final int MOVE_17 = 17;
    public static final int MOVE_15 = 15;
    public static final int MOVE_22 = 22;
    public static final int MOVE_5 = 5;
    public static final int MOVE_0 = 0;

    /**
     * Like stateTable, it is null until assigned.
     */
    static int[][] actionTable;

    /**
     * Row 0 is empty, and every other row has 10, 15 or 25 ints that read as groups of five. For
     * example, row 1 splits into {8,1,MODE_6,0,0}, {9,1,7,0,0} and {10,1,8,0,0}, so length/5 gives
     * its group count: 15/5 = 3.
     */
    static int[][] transitionTable = new int[][]{
            {},
            {8, 1, MODE_6, 0, 0, 9, 1, 7, 0, 0, 10, 1, 8, 0, 0},
            {11, 3, 0, MODE_1, 0, 12, 3, MODE_1, 1, 0, 13, 1, 5, 0, 0},
            {14, MODE_7, 0, 0, 0, 15, 1, 5, 0, 0},
            {16, MODE_4, 0, 0, 0, 15, 1, 5, 0, 0},
            {31, 1, 19, 0, 0, 8, 1, 16, 0, 0, 33, 1, 18, 0, 0, 34, 1, 22, 0, 0, 32, 1, 17, 0, 0},
            {11, 3, 0, MODE_2, 0, 12, 3, MODE_1, MODE_2, 0, 13, 1, 14, 0, 0},
            {11, 3, 0, MODE_3, 0, 12, 3, MODE_1, MODE_3, 0, 13, 1, 14, 0, 0},
            {28, MODE_7, MODE_1, MODE_1, 0, 15, 1, 14, 0, 0},
            {16, MODE_4, 10, 0, 0, 30, 1, 14, 0, 0},
    };

    /**
     * Not final, so any class in the package can change it at run time.
     */
    static byte defaultWeight = 5;

    // Row indices into transitionTable
    public static final int TRANSITION_3 = 3;
    /**
     * TRANSITION_0 through TRANSITION_9 match transitionTable's ten rows, and TRANSITION_0 names
     * the empty row, which has no groups.
     */
    public static final int TRANSITION_7 = 7;
    public static final int TRANSITION_2 = 2;
    public static final int TRANSITION_9 = 9;
    public static final int TRANSITION_4 = 4;
    public static final int TRANSITION_6 = 6;
    public static final int TRANSITION_5 = 5;
    public static final int TRANSITION_1 = 1;
    public static final int TRANSITION_8 = 8;
    public static final int TRANSITION_0 = 0;

    /**
     * KIND_ and OPTION_ constants are plain values equal to their numbers, and neither table
     * refers to them.
     */
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_2 = 2;
    public static final int KIND_1 = 1;

    // Event codes used in moveTable and transitionTable
    public static final int EVENT_2 = 2;
    /**
     * EVENT_0 through EVENT_36 each equal their number. moveTable's fourth column holds plain
     * literals in that range, from 0 to 36, so renumbering a constant leaves the table unchanged.
     */
    public static final int EVENT_3 = 3;
    public static final int EVENT_1 = 1;
    public static final int EVENT_19 = 19;
    public static final int EVENT_17 = 17;
    public static final int EVENT_21 = 21;
    public static final int EVENT_20 = 20;
    public static final int EVENT_18 = 18;
    public static final int EVENT_0 = 0;
    public static final int EVENT_35 = 35;
    public static final int EVENT_36 = 36;
    public static final int EVENT_6 = 6;
    public static final int EVENT_7 = 7;
    public static final int EVENT_5 = 5;
    public static final int EVENT_24 = 24;
    public static final int EVENT_22 = 22;
    public static final int EVENT_26 = 26;
    public static final int EVENT_25 = 25;
    public static final int EVENT_23 = 23;
    public static final int EVENT_27 = 27;
    public static final int EVENT_4 = 4;
    public static final int EVENT_14 = 14;
    public static final int EVENT_10 = 10;
    public static final int EVENT_33 = 33;
    public static final int EVENT_9 = 9;
    public static final int EVENT_29 = 29;
    public static final int EVENT_8 = 8;
    public static final int EVENT_31 = 31;
    public static final int EVENT_34 = 34;
    public static final int EVENT_28 = 28;
    public static final int EVENT_32 = 32;
    public static final int EVENT_30 = 30;
    public static final int EVENT_11 = 11;
    public static final int EVENT_13 = 13;
    public static final int EVENT_12 = 12;
    public static final int EVENT_16 = 16;
    public static final int EVENT_15 = 15;

    public static final int OPTION_2 = 2;
    public static final int OPTION_7 = 7;
    public static final int OPTION_6 = 6;
    public static final int OPTION_1 = 1;
    public static final int OPTION_5 = 5;
    public static final int OPTION_3 = 3;
    public static final int OPTION_4 = 4;
}
