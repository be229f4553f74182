package MILE;

/**
 * The one-tile-high objects that appear on a room's entry row, one set per room type's tile
 * set; each entry is a cell of tile sheet 6.
 */
final class TileSets {

    /**
     * Three sets of one, two and three cells. Sheet 6 cells 0 to 5 each belong to one set.
     */
    static final int[][] objectTiles = {{0}, {1, 2}, {3, 4, 5}};
}
