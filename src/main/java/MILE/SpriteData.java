package MILE;

/**
 * Where the pictures lie in their images. frames and cells are in the panel image (slot 0),
 * except the two splash pictures; the figure tables are filled by init() when a game starts.
 */
final class SpriteData {

    /**
     * x, y, width and height of each frame. 1 to 3 and 14 to 16 are the left cap, middle and
     * right cap of the softkey bar and of a softkey label, whose whole is 0; 8 to 10 a title
     * tab; 5 and 6 the top left corner and the bottom right corner of the box border, with a
     * 3 pixel middle between them; 7 the menu cursor, as high as a menu row less 2; 17 the
     * first of 8 floor map cells, a second row of them below; 18 and 19 the splash pictures of
     * the splash image. Unused frames are empty.
     */
    static final int[][] frames = {
            {16, 32, 40, 14}, {0, 32, 4, 14}, {4, 32, 8, 14}, {12, 32, 4, 14}, {0, 0, 0, 0},
            {72, 32, 3, 3}, {78, 38, 3, 3}, {81, 32, 6, 10}, {56, 32, 4, 14}, {60, 32, 8, 14},
            {68, 32, 4, 14}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {16, 32, 4, 14},
            {20, 32, 32, 14}, {52, 32, 4, 14}, {0, 0, 16, 16}, {0, 0, 128, 64}, {0, 64, 128, 64}
    };

    /**
     * x, y, width, height, and the offsets taken off the drawing point, of each cursor cell:
     * left, right, up and down arrows, each at rest and moved one pixel on.
     */
    static final int[][] cells = {
            {87, 32, 5, 7, 0, 0}, {87, 32, 5, 7, 1, 0}, {92, 32, 5, 7, 0, 0}, {92, 32, 5, 7, -1, 0},
            {97, 32, 7, 5, 0, 0}, {97, 32, 7, 5, 0, 1}, {104, 32, 7, 5, 0, 0}, {104, 32, 7, 5, 0, -1}
    };

    /** Per cursor kind: the frame count, two unused values, then the cell of each frame. */
    static final int[][] animations = {
            {6, 0, 0, 0, 0, 0, 1, 1, 1}, {6, 0, 0, 2, 2, 2, 3, 3, 3},
            {6, 0, 0, 4, 4, 4, 5, 5, 5}, {6, 0, 0, 6, 6, 6, 7, 7, 7}
    };

    /**
     * Cells of the figure sheets, as cells above but the offsets are from the figure's bottom
     * centre.
     */
    static int[][] bodyCells;
    static int[][] smallCells;
    static int[][] largeCells;
    static int[][] specialCells;

    /**
     * Figure layouts: rows (frames), columns, an unused value, then the cell of each column of
     * each row. bodyLayouts has one per character look, smallLayouts and largeLayouts one per
     * staff look.
     */
    static int[][] bodyLayouts;
    static int[][] smallLayouts;
    static int[][] largeLayouts;
    static int[] specialLayout;

    /** Ranges, from and to, of the cells that make a portrait. */
    static int[] headFilter;
    static int[] altHeadFilter;

    /**
     * Every figure sheet holds one row of five frames, standing and four walking steps; the
     * large sheet's figures are 32 wide, the others 16. All looks of a sheet share them.
     */
    static void init() {
        // 5 rows of 1 column, an unused 0, then cells 0 to 4: standing and four walking steps.
        int[] layout = {5, 1, 0, 0, 1, 2, 3, 4};
        bodyCells = new int[5][];
        largeCells = new int[5][];
        for (int i = 0; i < 5; i++) {
            // Cell 2 of the body sheet is at x 32, 16 by 32. Taking 8, 32 off the drawing point
            // puts the figure's bottom centre on it.
            bodyCells[i] = new int[] {i * 16, 0, 16, 32, 8, 32};
            // Large figures are twice as wide: cell 2 starts at x 64, with its centre 16 in.
            largeCells[i] = new int[] {i * 32, 0, 32, 32, 16, 32};
        }
        // The same arrays are shared, not copied, so changing one sheet's cells changes all three.
        smallCells = bodyCells;
        specialCells = bodyCells;
        // 83 character looks and 46 and 3 staff looks, all holding the one layout array.
        bodyLayouts = new int[83][];
        smallLayouts = new int[46][];
        largeLayouts = new int[3][];
        // One loop fills all three, since the shorter tables end before bodyLayouts does.
        for (int i = 0; i < bodyLayouts.length; i++) {
            bodyLayouts[i] = layout;
            if (i < smallLayouts.length) {
                smallLayouts[i] = layout;
            }
            if (i < largeLayouts.length) {
                largeLayouts[i] = layout;
            }
        }
        specialLayout = layout;
        // A single range from 0 to 0. altHeadFilter is the same array.
        headFilter = new int[] {0, 0};
        altHeadFilter = headFilter;
    }
}
