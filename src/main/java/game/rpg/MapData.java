/*
 * Static per-map tables read through a map index. Every outer array holds exactly five entries, so
 * valid indices run from 0 to 4, and a new map needs a row in each table.
 */
package game.rpg;

public final class MapData {
    static final String[][] mapNames = {
        new String[]{"map1_1","map1_2","map1_3","map1_4"},
        new String[]{"map1_1","map1_2","map1_3"},
        new String[]{"map1_1","map1_2","map1_3"},
        new String[]{"map2_1","map2_2","map1_3"},
        new String[]{"map2_1","map2_2","map1_3"}
    };

    static final int[][][] nearLayers = {
        new int[][]{ { 3,0,48,170 }, { 0,0,0,26 } },
        new int[][]{ { 0,0,0,26 } },
        new int[][]{ { 0,-10,0,26 } },
        new int[][]{ { 0,0,0,76 } },
        new int[][]{ { 0,0,0,76 } }
    };

    static final int[][][] middleLayers = {
        new int[][]{ { 1,0,48,176 } },
        new int[][]{ { 1,-40,48,176 } },
        new int[][]{ { 1,0,48,176 } },
        new int[][]{ { 1,0,42,176 } },
        new int[][]{ { 1,0,42,176 } }
    };

    static final int[][][] farLayers = {
        new int[][]{ { 2,0,113,176 } },
        new int[][]{ { 2,0,113,176 } },
        new int[][]{ { 2,-40,100,176 } },
        new int[][]{ { 2,-70,95,176 } },
        new int[][]{ { 2,-130,85,176 } }
    };

    /**
     * Map 4 has one item row and maps 0 to 3 have two; each row holds nine numbers.
     */
    static final int[][][] itemTable = {
        new int[][]{
            {0,47,6,47,1,1,1,0,0},{690,47,6,47,0,0,1,0,0}
        },
        new int[][]{
            {0,47,6,47,1,0,0,1,0},{732,47,6,47,0,1,3,0,5}
        },
        new int[][]{
            {0,47,6,47,1,1,1,0,0},{640,47,6,47,0,0,3,0,0}
        },
        new int[][]{
            {0,47,6,47,1,0,2,1,0},{740,47,6,47,0,2,3,0,0}
        },
        new int[][]{
            {0,47,6,47,1,1,1,0,0}
        }
    };

    /**
     * Creature reads each pair as {top, bottom} distances up from the screen bottom. The walkable
     * y band is H - top to H - bottom - body height, and top - bottom - 10 must stay positive
     * because spawning takes a random value modulo it, e.g. 44 - 2 - 10 = 32 for map 3.
     */
    static final int[][] ranges = {
        {46,12},{46,12},{46,12},{44,2},{44,2}
    };

    static final int[] mapWidths = {700,750,650,750,900};

    /**
     * Maps hold five to seven spawn rows of four numbers each.
     */
    static final int[][][] spawnPoints = {
        new int[][]{ {0,2,80,150},{0,0,180,0},{1,0,305,0},{0,1,540,60},{0,0,570,60} },
        new int[][]{ {0,2,150,60},{0,0,270,0},{1,0,390,0},{0,0,520,0},{1,2,650,40},{1,2,590,40} },
        new int[][]{ {0,0,150,60},{0,2,270,40},{0,1,390,50},{0,0,520,0},{0,2,600,40} },
        new int[][]{ {1,2,150,60},{0,0,270,50},{1,0,390,30},{0,1,520,50},{1,2,650,40},{0,1,600,40} },
        new int[][]{ {1,2,150,60},{1,0,270,0},{1,0,390,0},{1,0,520,0},{1,2,650,40},{1,2,600,40},{3,2,860,20} }
    };
}
