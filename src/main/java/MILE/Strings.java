package MILE;

/** Names of the images in panel slots 18 and 21, opened as the name plus ".png". */
final class Strings {

    /**
     * No extension here: ".png" is added when opened, giving "/bp.png".
     */
    static final String spritePath18 = "/bp";
    static final String spritePath21 = "/bq";
}
