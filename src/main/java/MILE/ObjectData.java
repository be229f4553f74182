package MILE;

/**
 * The tables of the 30 object types that rooms hold, filled by init() when a game starts.
 * Types 1, 14, 21 and 22 are beds, drawn from tile sheet 1; the other animated types are
 * machines, drawn from sheet 3; the rest come from sheet 2. Each starts at x 1, y 4 so that
 * the places beside it stay inside an 8 by 9 room.
 */
final class ObjectData {

    /**
     * Per type: default x and y in the room, side flags, width and height in tiles, then
     * width * height tile cells of its sheet, row by row.
     */
    static int[][] objectDefs;

    /** Per type: the text row of its name. */
    static int[] nameIds;

    /** Per type: the level, 0 to 3, that it belongs to. */
    static int[] objectLevels;

    /**
     * Per type: the price at each of its levels, four for the beds (types 1, 14, 21, 22) and one
     * for the others; removing an object refunds half.
     */
    static int[][] costs;

    /**
     * Per type: how many one room takes, -1 for any number. Machines count every machine in the
     * room, other types their own type at the same level.
     */
    static int[] typeLimits;

    /**
     * Per animated type, else null: a count, then the screen cell of sheet 4 shown at column 3,
     * row 1 of an idle machine for each frame; the cell moves 9 on per level.
     */
    static int[][] variantTiles;

    /** The sheet cells shown in turn at column 4, row 1 of an idle machine. */
    static int[] cycleTiles;

    /** Per frame: the sheet cells of a working bed's column 1, from row 1 down. */
    static int[][] workingBedTiles;

    /** Per frame: the sheet cells of a working machine's column 1, from row 1 down. */
    static int[][] workingMachineTiles;

    /** x and y, from a type-0 object, of the three places where people wait for it. */
    static int[] seatOffsets;

    /** x and y, from a type-0 object, of the place each waiting person steps to, just below it. */
    static int[] useOffsets;

    /** Per frame of a ward's first bed: the pixel row of its light in the tile, -1 for none. */
    static int[] indicatorOffsets;

    /** Per frame of a ward's first bed: the colour of its light. */
    static int[] indicatorColors;

    /**
     * Must run before any table here is read. Each call builds new arrays, so it also resets them.
     */
    static void init() {
        // Each row is 5 values then width * height cells. Type 0 is 4 by 2, so 8 cells follow, 0
        // to 7 of sheet 2. Type 1, a bed, is 3 by 3, so 9 cells of sheet 1 follow.
        objectDefs = new int[][] {
                {1, 4, 0, 4, 2, 0, 1, 2, 3, 4, 5, 6, 7}, {1, 4, 0, 3, 3, 0, 1, 2, 3, 4, 5, 6, 7, 8},
                {1, 4, 0, 2, 2, 8, 9, 10, 11}, {1, 4, 0, 2, 2, 12, 13, 14, 15},
                {1, 4, 0, 5, 2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 4, 0, 2, 2, 16, 17, 18, 19},
                {1, 4, 0, 5, 2, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19}, {1, 4, 0, 1, 1, 20},
                {1, 4, 0, 1, 1, 21}, {1, 4, 0, 2, 2, 22, 23, 24, 25},
                {1, 4, 0, 5, 2, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29}, {1, 4, 0, 5, 2, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39},
                {1, 4, 0, 5, 2, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49}, {1, 4, 0, 5, 2, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59},
                {1, 4, 0, 3, 3, 9, 10, 11, 12, 13, 14, 15, 16, 17}, {1, 4, 0, 5, 2, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69},
                {1, 4, 0, 5, 2, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79}, {1, 4, 0, 5, 2, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89},
                {1, 4, 0, 5, 2, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99}, {1, 4, 0, 5, 2, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109},
                {1, 4, 0, 5, 2, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119}, {1, 4, 0, 3, 3, 18, 19, 20, 21, 22, 23, 24, 25, 26},
                {1, 4, 0, 3, 3, 27, 28, 29, 30, 31, 32, 33, 34, 35}, {1, 4, 0, 5, 2, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129},
                {1, 4, 0, 5, 2, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139}, {1, 4, 0, 5, 2, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149},
                {1, 4, 0, 5, 2, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159}, {1, 4, 0, 5, 2, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169},
                {1, 4, 0, 5, 2, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179}, {1, 4, 0, 5, 2, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189}
        };
        // Indexed by type, like every table here, so it must keep 30 entries in the order of
        // objectDefs.
        nameIds = new int[] {
                77, 97, 34, 22, 96, 24, 45, 24, 24, 23, 110, 153, 126, 127, 98,
                128, 129, 88, 107, 112, 108, 120, 121, 122, 123, 124, 125, 155, 156, 157
        };
        // Only types 23, 28 and 29 are at level 3.
        objectLevels = new int[] {
                0, 0, 1, 0, 1, 0, 1, 0, 0, 2, 1, 1, 1, 1, 0, 1, 1, 2, 1, 0, 2, 0, 0, 3, 0, 1, 0, 2, 3, 3
        };
        // Read as costs[type][level - 1]. A bed at level 3 costs 6000, and removing it refunds
        // 3000. Types 7 and 8 cost nothing and refund nothing.
        costs = new int[][] {
                {3000}, {2000, 4000, 6000, 8000}, {3000}, {3000}, {5000}, {3000},
                {5000}, {0}, {0}, {3000}, {5000}, {5000},
                {5000}, {10000}, {2000, 4000, 6000, 8000}, {10000}, {10000}, {10000},
                {10000}, {15000}, {15000}, {2000, 4000, 6000, 8000}, {2000, 4000, 6000, 8000}, {15000},
                {15000}, {15000}, {20000}, {20000}, {20000}, {20000}
        };
        // The only -1 entries are the four bed types, so a room may hold any number of beds.
        typeLimits = new int[] {
                1, -1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, 1, 1, 1, 1, 1, 1, -1, -1, 1, 1, 1, 1, 1, 1, 1
        };
        // This one array is shared by every animated type, so changing it changes them all. 4 is
        // the count, then screen cells 0 to 3.
        int[] idleScreenCells = {4, 0, 1, 2, 3};
        variantTiles = new int[][] {
                null, idleScreenCells, null, null, idleScreenCells, null, idleScreenCells, null, null, null,
                idleScreenCells, idleScreenCells, idleScreenCells, idleScreenCells, idleScreenCells, idleScreenCells, idleScreenCells, idleScreenCells, idleScreenCells, idleScreenCells,
                idleScreenCells, idleScreenCells, idleScreenCells, idleScreenCells, idleScreenCells, idleScreenCells, idleScreenCells, idleScreenCells, idleScreenCells, idleScreenCells
        };
        cycleTiles = new int[] {194, 195};
        // Four frames, as many as activeBedFrames. Each gives two cells: column 1, rows 1 and 2.
        workingBedTiles = new int[][] {{36, 37}, {38, 39}, {40, 41}, {42, 43}};
        // One cell per frame, so only row 1 of a working machine's column 1 changes.
        workingMachineTiles = new int[][] {{190}, {191}, {192}, {193}};
        // x, y pairs: the three seats at (1,3), (2,3) and (3,3).
        seatOffsets = new int[] {1, 3, 2, 3, 3, 3};
        // Paired with seatOffsets by index. Each place is one less in y than its seat.
        useOffsets = new int[] {1, 2, 2, 2, 3, 2};
        // Frame 0 lights pixel row 2 in opaque green, and frame 1 shows no light, so the light
        // blinks.
        indicatorOffsets = new int[] {2, -1};
        indicatorColors = new int[] {0xff00ff00, 0};
    }
}
