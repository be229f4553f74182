package MILE;

/** A bitmap font, read by GameCanvas.readFont and drawn by GameCanvas.drawText. */
final class TextStyle {
    /** How drawText places text at x: 0 left, 1 centre, 2 right, 3 justified. */
    static int alignment;

    SpriteImage image;
    /** 0: per-character x, y and width tables; 1: fixed-size cells. */
    int mode;
    /**
     * The glyph size of mode 1's fixed cells.
     */
    int cellWidth;
    int cellHeight;
    String chars;
    /**
     * With charX and charY, the per-character tables of mode 0.
     */
    byte[] charWidths;
    byte[] charX;
    byte[] charY;
    int spacing;
    int missingCharWidth;
    int targetWidth;
    int extraPerSpace;
    int extraRemainder;
    int justifySpaceCount;
    int color;
}
