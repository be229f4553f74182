package MILE;

import javax.microedition.lcdui.Image;

/** An image with its size, as GameCanvas loads and draws it. */
final class SpriteImage {
    Image image;
    /**
     * Set by whoever loads the image; nothing here keeps them in step with it.
     */
    int width;
    int height;
}
