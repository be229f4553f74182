/*
 * Formats, wraps and draws game text, draws sprites, frames and tile maps, and runs staff,
 * character and hiring logic. Everything is static and shares state through the fields below and
 * through HospitalSim and GameCanvas. Text comes from dictionary files that loadDictionary reads
 * into HospitalSim.labels, displayTexts and messages. processMessageRecord turns packed integer
 * records in HospitalSim.messageData into prose, and fillWrapCache with drawTextListWindow
 * word-wraps and pages that prose, where a '[' forces a break. GameCanvas.textBuffer is the one
 * scratch buffer for nearly every text step, so each caller fills it right before the draw or
 * measure that reads it. loadAllDictionaries must run before loadGmgData, because loadGmgData
 * overwrites rows of both dictionaries.
 */
package MILE;

import java.io.InputStream;
import java.util.Vector;

/**
 * All members are static. Screens reach the class only through its static routines and fields,
 * reading and writing them one after another.
 */
final class GameScreen {
    /**
     * Time in milliseconds of the last accepted playSound call. The value -1 means none yet, which
     * lets the first call through whatever the gap.
     */
    static long lastSoundTime = -1L;

    /**
     * Seven slots, of which loadSoundTracks fills 0 to 5. playSound skips null slots when it stops
     * the other tracks.
     */
    static Sound soundTracks[];

    /**
     * Number of ids held at the front of queuedMessageIds. queueMessage never lets it pass 10, so
     * the array must be allocated with at least 10 entries before the first call.
     */
    static int queuedMessageCount;

    static int queuedMessageIds[];

    /**
     * Reusable line buffers for the message box. showLabelMessage, sendToObject and updateEvents
     * fill them, openMessageBox measures them and drawMessageBox prints them, so they must exist
     * and be numerous enough for the longest message before any of these run.
     */
    static StringBuffer messageLines[];

    /**
     * Index of the first line shown when a message has more than five lines. drawMessageBox moves
     * it in steps of five.
     */
    static int messageFirstLine;

    /**
     * Lines in the open message box. A value of 0 means no box is open, and sendToObject and
     * updateEvents only open a new box while it is 0.
     */
    static int messageLineCount;

    /**
     * Left edge of the box, centred on the 128-pixel-wide screen by openMessageBox.
     */
    static int messageBoxX;

    /**
     * Top edge, centred on the 149-pixel-high screen and raised by three rows when prompt bit 1 or
     * 2 is set.
     */
    static int messageBoxY;

    /**
     * Widest line plus 10 pixels of padding.
     */
    static int messageBoxWidth;

    /**
     * Height for the text lines only. drawMessageBox adds the prompt rows on every frame from
     * messagePromptFlags.
     */
    static int messageBoxHeight;

    /**
     * Bits 1 and 2 add the prompt with labels row 187, which leads to the room list. Bit 4 adds
     * the prompt with labels row 116, which jumps to promptRoomLocation. Answering either prompt
     * clears the whole field, and openMessageBox reads it, so it must be set before that call.
     */
    static int messagePromptFlags;

    /**
     * Bit 2 and bit 1 each ask updateEvents to open one event popup. Bit 2 is served first, and
     * each served bit is cleared.
     */
    static int eventPopupRequests;

    /**
     * Floor and room that the room prompt refers to, written together with prompt bit 4 by
     * sendToObject.
     */
    static int promptRoomLocation[] = new int[2];

    /**
     * True while the wrap cache is being rebuilt. In that state drawTextListWindow draws nothing
     * and handles no keys, and drawHelpPages hides its page arrows.
     */
    static boolean wrapPending;

    /**
     * Picks between two scrolling styles in drawTextListWindow: row by row on held keys when true,
     * page by page on presses when false. restartTextWrap resets it to false.
     */
    static boolean scrolling;

    /**
     * Number of filled rows in wrapCache once wrapping has finished.
     */
    static int cacheCount;

    /**
     * Has two roles. While wrapping it is the next wrapCache row to fill; afterwards it is the
     * first row shown, that is, the scroll position. restartTextWrap and the end of a wrap set it
     * back to 0.
     */
    static int cacheIndex;

    /**
     * Each row holds the source line index, the start column and the end column (exclusive) of one
     * wrapped display row. A start column of -1 marks an empty row that is not drawn but still
     * takes vertical space.
     */
    static int wrapCache[][];

    /**
     * displayTexts row shown on each help page, indexed by HospitalSim.cursorIndex. There are ten
     * pages, so page 0 shows row 4 and page 9 shows row 13.
     */
    static final int helpPageTextRows[] = {
            4, 5, 6, 7, 8, 9, 10, 11, 12, 13
    };

    /**
     * Set by loadGmgData when the mode is valid and the needed properties were found. Any
     * exception there clears it.
     */
    static boolean gmgPresent;

    /**
     * Image loaded once by loadOperatorLogo, or null when the property names no loadable image.
     */
    static SpriteImage logoImage;

    /**
     * Link read from the Operator-URL-gn property. It is handed to platformRequest and also
     * appended to the message text.
     */
    static String gmgUrl;

    /**
     * Menu title from Operator-Menu-<langCode> or Operator-Menu-gn, after escape decoding and
     * upper-casing.
     */
    static String gmgMenuTitle;

    /**
     * loadGmgData keeps only values 1 to 3 and turns anything else into 0 with the feature off.
     * After the link is opened, mode 1 returns to screen state 4 and the others to 161. Only modes
     * 1 and 2 require a link.
     */
    static int gmgMode;

    /**
     * True once logoImage has loaded. The logo screens then draw the image instead of displayTexts
     * row 14.
     */
    static boolean logoPresent;

    /**
     * Cleared when neither message property gives text of at least four characters. In mode 3,
     * this together with a missing logo turns the feature off.
     */
    static boolean messagePresent = true;

    /**
     * Cleared when neither prompt property gives text of at least four characters. handleGmgPrompt
     * then opens the link without asking.
     */
    static boolean promptPresent = true;

    /**
     * Frames drawn by tickLogoScreen. Its key check waits until this count passes 4.
     */
    static int logoFrameCount;

    /**
     * Makes loadOperatorLogo do its work only on the first call.
     */
    static boolean gmgInitPending = true;

    /**
     * Number of schedule slot indexes open at each reputation tier. The middle entry, 16, is also
     * the split point w of the slot encoding. Slot numbers below 3*w = 48 pack three sub-slots per
     * index: the index is slot/3 and the sub-slot slot%3. Numbers from 48 up map one-to-one to
     * index slot - 2*w. So slot 7 is index 2, sub-slot 1, and slot 50 is index 18.
     */
    static final int slotWidths[] = {12, 16, 20};

    /**
     * Pairs of [sheet group, sheet] into HospitalSim.spriteSheets. In drawTiledSprites, a tile
     * value divided by 256 picks the pair.
     */
    static final int tileSheets[][] = {{0, 1}, {0, 6}, {0, 7}, {0, 8}, {0, 9}, {0, 10}, {0, 11}};

    /**
     * Column of the cell picture in the floor-map strip for each of the nine room types, indexed
     * by roomData[..][..][0].
     */
    static final int roomIconIndex[] = {3, 1, 2, 0, 4, 5, 3, 3, 3};

    /**
     * Stable insertion sort of rows by ascending value in one column, moving whole row references.
     * Only the first count rows take part. For keys 5, 2, 5, 1 the result is 1, 2, 5, 5, with the
     * two 5 rows in their original order; drawCharacters relies on this for characters at equal
     * depth.
     */
    static void sortRows(int rows[][], int count, int column) {
        int scratch[] = null;
        for (int i = 1; i < count; i++) {
            int key = rows[i][column];
            int pos = i;
            // Strict greater-than stops before equal keys, so a row never passes one with the same
            // key, which keeps the sort stable.
            while (pos > 0 && rows[pos - 1][column] > key) {
                pos--;
            }
            if (pos < i) {
                scratch = rows[i];
                // Shifts rows pos to i-1 one place right. System.arraycopy copies overlapping
                // ranges as if through a temporary array, so no row is lost before the saved one
                // is put back at pos.
                System.arraycopy(rows, pos, rows, pos + 1, i - pos);
                rows[pos] = scratch;
            }
        }
        System.gc();
    }

    /**
     * Replaces each backslash followed by the letter u and four hexadecimal digits with the char
     * those digits encode, and copies every other character as is. A backslash not followed by u,
     * or with fewer than five characters after it, is copied literally. Non-hexadecimal digits
     * make Integer.parseInt throw NumberFormatException, and a null argument throws
     * NullPointerException at length().
     */
    private static String convertUnicodeEscapes(String text) {
        System.out.println("converting " + text);
        int i = 0;
        int length = text.length();
        StringBuffer buffer = new StringBuffer();
        while (i < length) {
            char ch = text.charAt(i);
            // The test i + 6 <= length guarantees that the backslash, the u and all four digits
            // exist before the substring is taken.
            if (ch == '\\' && i + 6 <= length && text.charAt(i + 1) == 'u') {
                String hex = text.substring(i + 2, i + 6);
                buffer.append((char) Integer.parseInt(hex, 16));
                // Skips the whole six-character sequence so none of its digits is copied as text.
                i += 6;
            } else {
                buffer.append(ch);
                i++;
            }
        }
        return buffer.toString();
    }

    /**
     * Runs its body only once. The logo name comes from the Operator-Logo application property and
     * falls back to gmg.png when the property is missing or reading it throws. The part before the
     * first '.' is prefixed with '/' and loaded, so gmg.png becomes /gmg. Any failure, including a
     * name without a '.', which makes substring throw, leaves logoImage null and logoPresent
     * false.
     */
    public static void loadOperatorLogo() {
        if (gmgInitPending) {
            gmgInitPending = false;
            String logoName = "gmg.png";
            try {
                // getAppProperty returns null for a missing property, which the next test turns
                // back into the default name.
                logoName = MILEENTRY.midlet.getAppProperty("Operator-Logo");
            } catch (Exception exception) {
            }
            if (logoName == null) {
                logoName = "gmg.png";
            }
            try {
                logoImage = GameCanvas.loadImage("/" + logoName.substring(0, logoName.indexOf(".")));
            } catch (Exception exception) {
            }
            if (logoImage != null) {
                logoPresent = true;
            }
        }
    }

    /**
     * Draws one frame of the opening logo screen and counts it. With a logo, the screen is filled
     * with one colour and the image is centred; without one, the menu background and displayTexts
     * row 14 are drawn. From the fifth call on, a press in mask 65584 moves to screen state 160
     * with the language choice flag set. Any exception in drawing or input is swallowed, so a
     * failing frame simply changes nothing.
     */
    static void tickLogoScreen() {
        try {
            logoFrameCount++;
            if (logoPresent) {
                GameCanvas.fillRect(0, 0, 128, 149, -13318460);
                // Centring uses half the spare space: an image 100 by 60 on the 128 by 149 screen
                // lands at x 14, y 44.
                GameCanvas.drawImageRegion(logoImage, (128 - logoImage.width) >> 1, (149 - logoImage.height) >> 1, logoImage.width, logoImage.height, 0, 0, 0);
            } else {
                HospitalSim.drawBackground(HospitalSim.menuFrames);
                HospitalSim.selectFont(1);
                HospitalSim.drawTextPanel(HospitalSim.displayTexts[14]);
            }
            // logoFrameCount is raised before this test, so the first call sees 1 and the fifth
            // call is the first that can leave the screen.
            if (logoFrameCount > 4 && HospitalSim.isKeyPressed(65584)) {
                HospitalSim.choosingLanguage = true;
                HospitalSim.changeScreenState(160);
                // Resets the counter that drawBackground is given, so the next screen starts it
                // from 0.
                HospitalSim.menuFrames = 0;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * When a prompt text exists, shows the confirmation screen for the operator link and reacts to
     * keys on the same frame. The screen uses title row 191, which loadGmgData filled with the
     * menu title, and displayTexts row 15. Without a prompt, it opens the link at once on every
     * call. The back bit 0x40 and the accept bits are tested separately, so one frame with both
     * pressed calls goBack and then opens the link.
     */
    static void handleGmgPrompt() {
        if (promptPresent) {
            // Requests a full redraw on every frame because the whole screen is repainted below.
            HospitalSim.redrawNeeded = true;
            HospitalSim.drawBackground(HospitalSim.menuFrames);
            HospitalSim.selectFont(1);
            HospitalSim.drawTitle(191);
            HospitalSim.selectFont(1);
            HospitalSim.drawTextPanel(HospitalSim.displayTexts[15]);
            HospitalSim.drawSoftkeysWithoutBar(4, 6);
            if ((GameCanvas.pressedKeys & 0x40) != 0) {
                HospitalSim.goBack();
            }
            if ((GameCanvas.pressedKeys & 0x10010) != 0 || (GameCanvas.pressedKeys & 0x20) != 0) {
                openOperatorUrl();
            }
        } else {
            openOperatorUrl();
        }
    }

    /**
     * Hands gmgUrl to MIDlet.platformRequest, then leaves to screen state 4 for mode 1 or 161
     * otherwise. The same screen change runs when the request throws, so a refused or invalid link
     * never keeps the player on this screen.
     */
    private static void openOperatorUrl() {
        try {
            MILEENTRY.midlet.platformRequest(gmgUrl);
            if (gmgMode == 1) {
                HospitalSim.changeScreenState(4);
            } else {
                HospitalSim.changeScreenState(161);
            }
        } catch (Exception exception) {
            if (gmgMode == 1) {
                HospitalSim.changeScreenState(4);
            } else {
                HospitalSim.changeScreenState(161);
            }
        }
    }

    /**
     * Shows the operator logo, or the operator message when no logo loaded, with a single softkey.
     * A press in mask 65584 goes to screen state 161. Unlike tickLogoScreen there is no frame
     * delay, and without a logo no background is painted first.
     */
    static void drawGmgScreen() {
        if (logoPresent) {
            GameCanvas.fillRect(0, 0, 128, 149, -13318460);
            GameCanvas.drawImageRegion(logoImage, (128 - logoImage.width) >> 1, (149 - logoImage.height) >> 1, logoImage.width, logoImage.height, 0, 0, 0);
        } else {
            HospitalSim.selectFont(1);
            HospitalSim.drawTextPanel(HospitalSim.displayTexts[14]);
        }
        HospitalSim.drawSoftkeysWithoutBar(4, -1);
        if (HospitalSim.isKeyPressed(65584)) {
            HospitalSim.changeScreenState(161);
        }
    }

    /**
     * Reads the operator menu title, link, message and prompt from application properties for the
     * current language, falling back to the -gn properties. It stores decoded upper-case copies in
     * labels row 191 and displayTexts rows 14 and 15. It needs both dictionaries loaded by
     * loadAllDictionaries and gmgMode already set. Any exception ends the method with gmgPresent
     * false; the println calls only trace values to standard output.
     */
    private synchronized static void loadGmgData() {
        System.out.println("getGMGData()");
        try {
            gmgPresent = true;
            // Only modes 1, 2 and 3 are accepted; any other value is normalised to 0 and disables
            // the feature.
            if (gmgMode < 1 || gmgMode > 3) {
                gmgMode = 0;
                gmgPresent = false;
            }
            System.out.println("gmgMode = " + gmgMode);
            System.out.println("language    " + HospitalSim.langCode);
            if (gmgPresent) {
                gmgMenuTitle = MILEENTRY.midlet.getAppProperty("Operator-Menu-" + HospitalSim.langCode);
                System.out.println("gmgMenue = " + gmgMenuTitle);
                if (gmgMenuTitle == null) {
                    // The language-specific title is tried first, then the -gn one. If both are
                    // missing, the null reaches convertUnicodeEscapes and the outer catch turns
                    // the feature off.
                    gmgMenuTitle = MILEENTRY.midlet.getAppProperty("Operator-Menu-gn");
                }
                gmgMenuTitle = convertUnicodeEscapes(gmgMenuTitle).toUpperCase();
                System.out.println("gmgMenu = " + gmgMenuTitle);
                // handleGmgPrompt draws labels row 191 as its title, so the menu title becomes
                // that screen's heading.
                HospitalSim.labels[191][0] = gmgMenuTitle;
                try {
                    gmgUrl = MILEENTRY.midlet.getAppProperty("Operator-URL-gn");
                    System.out.println(gmgUrl);
                } catch (Exception exception) {
                }
                // Modes 1 and 2 need a link; mode 3 can run with only the logo or the message.
                if (gmgUrl == null && gmgMode < 3) {
                    gmgPresent = false;
                }
                try {
                    // Replaces dictionary row 14 with a one-line array. The logo screens show this
                    // row when there is no image.
                    HospitalSim.displayTexts[14] = new String[]{
                            MILEENTRY.midlet.getAppProperty("Operator-Message-" + HospitalSim.langCode)
                    };
                    System.out.println("message " + HospitalSim.displayTexts[14][0]);
                } catch (Exception exception) {
                    System.out.println("mess " + exception);
                }
                // Texts shorter than four characters count as missing, and the -gn property is
                // tried instead.
                if (HospitalSim.displayTexts[14][0] == null || HospitalSim.displayTexts[14][0].length() < 4) {
                    try {
                        HospitalSim.displayTexts[14] = new String[]{MILEENTRY.midlet.getAppProperty("Operator-Message-gn")};
                        System.out.println("gn message " + HospitalSim.displayTexts[14][0]);
                    } catch (Exception exception) {
                    }
                }
                if (HospitalSim.displayTexts[14][0] != null && HospitalSim.displayTexts[14][0].length() >= 4) {
                    // The link, if any, is appended before escapes are decoded and the text is
                    // upper-cased, so the shown link is upper case too.
                    if (gmgUrl != null) {
                        HospitalSim.displayTexts[14][0] = HospitalSim.displayTexts[14][0] + " " + gmgUrl;
                    }
                    HospitalSim.displayTexts[14][0] = convertUnicodeEscapes(HospitalSim.displayTexts[14][0]).toUpperCase();
                } else {
                    // Leaves displayTexts row 14 as it is, possibly null or short. Here, only the
                    // mode 3 test at the end reads this flag.
                    messagePresent = false;
                }
                // A missing message prints length 0; only the message is missing then.
                System.out.println("message length " + (HospitalSim.displayTexts[14][0] == null ? 0 : HospitalSim.displayTexts[14][0].length()));
                System.out.println("gmgmessage " + HospitalSim.displayTexts[14][0] + "<<<<");
                try {
                    // Row 15 receives the prompt text that handleGmgPrompt shows under the title.
                    HospitalSim.displayTexts[15] = new String[]{MILEENTRY.midlet.getAppProperty("Operator-Prompt-" + HospitalSim.langCode)};
                    System.out.println("prompt " + HospitalSim.displayTexts[15][0]);
                } catch (Exception exception) {
                }
                // Same four-character rule and -gn fallback as for the message.
                if (HospitalSim.displayTexts[15][0] == null || HospitalSim.displayTexts[15][0].length() < 4) {
                    try {
                        HospitalSim.displayTexts[15] = new String[]{MILEENTRY.midlet.getAppProperty("Operator-Prompt-gn")};
                        System.out.println("gn prompt " + HospitalSim.displayTexts[15][0]);
                    } catch (Exception exception) {
                        System.out.println("caught in gmg" + exception);
                    }
                }
                if (HospitalSim.displayTexts[15][0] == null || HospitalSim.displayTexts[15][0].length() < 4) {
                    // Without a usable prompt, handleGmgPrompt skips its confirmation screen and
                    // opens the link directly.
                    promptPresent = false;
                } else {
                    HospitalSim.displayTexts[15][0] = convertUnicodeEscapes(HospitalSim.displayTexts[15][0]).toUpperCase();
                }
                System.out.println("gmgPromptPresent " + promptPresent);
                System.out.println("prompt length " + (HospitalSim.displayTexts[15][0] == null ? 0 : HospitalSim.displayTexts[15][0].length()));
                System.out.println("gmgptompt " + HospitalSim.displayTexts[15][0] + "<<<<");
                // Mode 3 has nothing to show without a logo or a message, so the feature is turned
                // off.
                if (gmgMode == 3 && !logoPresent && !messagePresent) {
                    gmgPresent = false;
                }
                System.out.println("gmgPresent = " + gmgPresent);
                System.out.println("gmgLogoPresent = " + logoPresent);
            }
        } catch (Exception exception) {
            System.out.println("caught in gmg" + exception);
            gmgPresent = false;
        }
    }

    /**
     * Appends the strings in order with the separator between them, but adds no separator right
     * after a '[', because fillWrapCache already breaks there. For values A and B with a newline
     * separator it appends A, a newline, then B. An empty array appends nothing.
     */
    private static void appendJoined(String values[], char separator) {
        for (int i = 0; i < values.length; i++) {
            try {
                // On an empty buffer, charAt(-1) throws; the catch drops the separator in that
                // case and the value is still appended.
                if (i > 0 && GameCanvas.textBuffer.charAt(GameCanvas.textBuffer.length() - 1) != '[') {
                    GameCanvas.textBuffer.append(separator);
                }
            } catch (Exception exception) {
            }
            GameCanvas.textBuffer.append(values[i]);
        }
    }

    /**
     * Appends one line of the form first last <messages row 110> : +value. Callers pass the
     * last-name index already offset by 77 into labels row 57.
     */
    private static void appendNameGainLine(int firstNameIndex, int lastNameIndex, int value) {
        GameCanvas.textBuffer.append(HospitalSim.labels[57][firstNameIndex]).append(' ');
        GameCanvas.textBuffer.append(HospitalSim.labels[57][lastNameIndex]).append(' ');
        GameCanvas.textBuffer.append(HospitalSim.messages[110][0]).append(" : +").append(value);
    }

    // mode 0 builds the text of the selected message, mode 1 removes it from the list
    static boolean processMessageRecord(int targetLine, int mode) {
        // Walks HospitalSim.messageData, a packed list of messageCount records. Each record starts
        // with a number shown in its heading and a type code, followed by a payload whose length
        // depends on the type. So every branch must advance record past its payload, even for
        // lines it does not format. With mode 0 the record at targetLine is formatted into
        // GameCanvas.textBuffer and published as displayTexts row 3. With mode 1 it is cut out of
        // messageData and messageSeen. Returns false when targetLine is outside 0 to
        // messageCount-1, or when mode is neither 0 nor 1.
        int record = 0;
        boolean wantText = mode == 0;
        boolean wantRemove = mode == 1;
        int messageRecords[] = HospitalSim.messageData;
        boolean flags[] = HospitalSim.messageSeen;
        if (targetLine >= 0 && targetLine < HospitalSim.messageCount) {
            for (int line = 0; line < HospitalSim.messageCount; line++) {
                // Start of this record, kept so remove mode can cut from here.
                int recordStart = record;
                if (line == targetLine) {
                    GameCanvas.textBuffer.setLength(0);
                    // Every text begins with labels[84][0], a space, the record's first int and a
                    // newline. The buffer is cleared first, so anything earlier calls left in it
                    // is discarded.
                    GameCanvas.textBuffer.append(HospitalSim.labels[84][0]).append(' ').append(messageRecords[record + 0]).append('\n');
                }
                // The second int selects the branch below; the payload starts at record + 2.
                int recordType = messageRecords[record + 1];
                record += 2;
                // Four ints written by updateEvents: text row, variant, subject and outcome. The
                // text names the event from labels[textRow][variant] and labels[146][status], then
                // adds messages row 54 when the outcome is 1 and row 100 otherwise.
                if (recordType == 262144) {
                    if (line != targetLine || !wantText) {
                    } else {
                        int textRow = messageRecords[record];
                        int textVariant = messageRecords[record + 1];
                        int status = messageRecords[record + 2];
                        GameCanvas.textBuffer.append(HospitalSim.messages[99][0]).append(":\n");
                        GameCanvas.textBuffer.append(HospitalSim.labels[textRow][textVariant]).append(' ').append(HospitalSim.labels[146][status]).append('\n');
                        int dataIndex = 100;
                        if (messageRecords[record + 3] == 1) {
                            dataIndex = 54;
                        }
                        appendJoined(HospitalSim.messages[dataIndex], '\n');
                    }
                    record += 4;
                } else if (recordType == 32) {
                    if (line == targetLine && wantText) {
                        // Names here and below come from labels row 57. A first-name index is used
                        // as is and a last-name index is offset by 77, the same layout
                        // generateStaff draws names from.
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][messageRecords[record]]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][77 + messageRecords[record + 1]]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[130][2]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][messageRecords[record + 2]]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][77 + messageRecords[record + 3]]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.messages[10][0]);
                    }
                    record += 4;
                } else if (recordType == 2) {
                    if (line == targetLine && wantText) {
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][messageRecords[record]]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][77 + messageRecords[record + 1]]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[130][2]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][messageRecords[record + 2]]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][77 + messageRecords[record + 3]]).append(' ');
                        appendJoined(HospitalSim.messages[118], '\n');
                        if (HospitalSim.languageIndex != 4) {
                            GameCanvas.textBuffer.append('!');
                        }
                    }
                    record += 4;
                } else if (recordType == 16) {
                    if (line == targetLine && wantText) {
                        int outcomeFlags = messageRecords[record];
                        int gain1 = messageRecords[record + 1];
                        int gain2 = messageRecords[record + 2];
                        int firstName1 = messageRecords[record + 3];
                        int lastName1 = 77 + messageRecords[record + 4];
                        int firstName2 = messageRecords[record + 5];
                        int lastName2 = 77 + messageRecords[record + 6];
                        // A gain of zero or less is shown as +20.
                        if (gain2 <= 0) {
                            gain2 = 20;
                        }
                        if (gain1 <= 0) {
                            gain1 = 20;
                        }
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName1]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName1]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[130][2]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName2]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName2]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[130][4]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.messages[119][0]).append('!').append('\n');
                        appendNameGainLine(firstName1, lastName1, gain1);
                        GameCanvas.textBuffer.append('\n');
                        appendNameGainLine(firstName2, lastName2, gain2);
                        // In a paged window, the '[' makes fillWrapCache start a new page, so the
                        // outcome lines appear apart from the greeting.
                        if (outcomeFlags != 0) {
                            GameCanvas.textBuffer.append('[');
                            if ((outcomeFlags & 3) != 0) {
                                if ((outcomeFlags & 1) != 0) {
                                    GameCanvas.textBuffer.append(HospitalSim.messages[58][0]);
                                } else if ((outcomeFlags & 2) != 0) {
                                    GameCanvas.textBuffer.append(HospitalSim.messages[60][0]);
                                }
                                GameCanvas.textBuffer.append(' ');
                                GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName1]).append(' ');
                                GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName1]);
                                if ((outcomeFlags & 2) != 0) {
                                    GameCanvas.textBuffer.append('\n');
                                    GameCanvas.textBuffer.append(HospitalSim.messages[60][1]);
                                }
                                GameCanvas.textBuffer.append('\n');
                            }
                            if ((outcomeFlags & 12) != 0) {
                                if ((outcomeFlags & 4) != 0) {
                                    GameCanvas.textBuffer.append(HospitalSim.messages[58][0]);
                                } else if ((outcomeFlags & 8) != 0) {
                                    GameCanvas.textBuffer.append(HospitalSim.messages[60][0]);
                                }
                                GameCanvas.textBuffer.append(' ');
                                GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName2]).append(' ');
                                GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName2]);
                                if ((outcomeFlags & 8) != 0) {
                                    GameCanvas.textBuffer.append('\n');
                                    GameCanvas.textBuffer.append(HospitalSim.messages[60][1]);
                                }
                            }
                        }
                    }
                    record += 7;
                } else if (recordType == 4) {
                    if (line == targetLine && wantText) {
                        int outcomeFlags = messageRecords[record];
                        int firstName1 = messageRecords[record + 1];
                        int lastName1 = 77 + messageRecords[record + 2];
                        int firstName2 = messageRecords[record + 3];
                        int lastName2 = 77 + messageRecords[record + 4];
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName1]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName1]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[130][2]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName2]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName2]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[130][4]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.messages[120][0]).append('!');
                        if (outcomeFlags != 0) {
                            GameCanvas.textBuffer.append('[');
                            if ((outcomeFlags & 2) != 0) {
                                GameCanvas.textBuffer.append(HospitalSim.messages[60][0]).append(' ');
                                GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName1]).append(' ');
                                GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName1]);
                            }
                            if ((outcomeFlags & 8) != 0) {
                                GameCanvas.textBuffer.append(HospitalSim.messages[60][0]).append(' ');
                                GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName2]).append(' ');
                                GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName2]);
                            }
                            GameCanvas.textBuffer.append('\n');
                        }
                    }
                    record += 5;
                } else if (recordType == 16384) {
                    if (line == targetLine && wantText) {
                        int textChoice = messageRecords[record + 4];
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][messageRecords[record]]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][77 + messageRecords[record + 1]]).append(' ');
                        if (textChoice == 7) {
                            GameCanvas.textBuffer.append(HospitalSim.messages[4][0]).append(' ');
                            GameCanvas.textBuffer.append(HospitalSim.labels[57][messageRecords[record + 2]]).append(' ');
                            GameCanvas.textBuffer.append(HospitalSim.labels[57][77 + messageRecords[record + 3]]).append(' ');
                            GameCanvas.textBuffer.append(HospitalSim.messages[5][0]).append(' ').append(HospitalSim.messages[7][0]);
                        } else {
                            GameCanvas.textBuffer.append(HospitalSim.messages[3][0]).append(' ');
                            GameCanvas.textBuffer.append(HospitalSim.messages[5][0]);
                        }
                    }
                    record += 5;
                } else if (recordType == 32768) {
                    if (line == targetLine && wantText) {
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][messageRecords[record]]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][77 + messageRecords[record + 1]]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.messages[8][0]);
                    }
                    record += 2;
                } else if (recordType == 65536) {
                    if (line == targetLine && wantText) {
                        int firstName1 = messageRecords[record];
                        int lastName1 = 77 + messageRecords[record + 1];
                        int firstName2 = messageRecords[record + 2];
                        int lastName2 = 77 + messageRecords[record + 3];
                        int gain1 = messageRecords[record + 4];
                        int gain2 = messageRecords[record + 5];
                        if (gain1 <= 0) {
                            gain1 = 20;
                        }
                        if (gain2 <= 0) {
                            gain2 = 20;
                        }
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName1]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName1]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.messages[9][0]).append('\n');
                        appendNameGainLine(firstName1, lastName1, gain1);
                        GameCanvas.textBuffer.append('\n');
                        GameCanvas.textBuffer.append('\n');
                        appendNameGainLine(firstName2, lastName2, gain2);
                    }
                    record += 6;
                } else if (recordType == 131072) {
                    if (line == targetLine && wantText) {
                        int firstName1 = messageRecords[record];
                        int lastName1 = 77 + messageRecords[record + 1];
                        int firstName2 = messageRecords[record + 2];
                        int lastName2 = 77 + messageRecords[record + 3];
                        int gain1 = messageRecords[record + 4];
                        int gain2 = messageRecords[record + 5];
                        if (gain1 <= 0) {
                            gain1 = 20;
                        }
                        if (gain2 <= 0) {
                            gain2 = 20;
                        }
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName1]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName1]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[130][2]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName2]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName2]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.messages[11][0]).append('[');
                        appendNameGainLine(firstName1, lastName1, gain1);
                        GameCanvas.textBuffer.append('\n');
                        appendNameGainLine(firstName2, lastName2, gain2);
                    }
                    record += 6;
                } else if (recordType == 256) {
                    if (line == targetLine && wantText) {
                        GameCanvas.textBuffer.append(HospitalSim.messages[139][0]).append(" (").append(HospitalSim.labels[57][messageRecords[record]]).append(' ').append(HospitalSim.labels[57][77 + messageRecords[record + 1]]).append("). ").append(HospitalSim.messages[139][1]);
                    }
                    record += 2;
                } else if (recordType == 128) {
                    if (line == targetLine && wantText) {
                        GameCanvas.textBuffer.append(HospitalSim.messages[140][0]).append(" (").append(HospitalSim.labels[57][messageRecords[record]]).append(' ').append(HospitalSim.labels[57][77 + messageRecords[record + 1]]).append("). ").append(HospitalSim.messages[140][1]);
                    }
                    record += 2;
                } else if (recordType == 512) {
                    if (line == targetLine && wantText) {
                        appendJoined(HospitalSim.messages[74], '\n');
                        GameCanvas.textBuffer.append(" (").append(HospitalSim.labels[57][messageRecords[record]]).append(' ').append(HospitalSim.labels[57][77 + messageRecords[record + 1]]).append("). ");
                    }
                    record += 2;
                } else if (recordType == 524288) {
                    if (line == targetLine && wantText) {
                        int text = messageRecords[record];
                        GameCanvas.textBuffer.append(HospitalSim.messages[45][0]).append('\n').append(HospitalSim.messages[46][text]).append('\n').append(HospitalSim.messages[47][0]).append(' ').append(HospitalSim.GOAL_SCORES[text]).append('!');
                    }
                    // Payload of 1: an award index used in both the text row and GOAL_SCORES.
                    record++;
                } else if (recordType == 2097152) {
                    if (line == targetLine && wantText) {
                        int firstName = messageRecords[record];
                        int lastName = 77 + messageRecords[record + 1];
                        int textIndex = 184 + messageRecords[record + 2];
                        GameCanvas.textBuffer.append(HospitalSim.labels[183][0]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName]).append(' ');
                        GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName]).append(' ');
                        appendJoined(HospitalSim.labels[textIndex], ' ');
                    }
                    record += 3;
                } else if (recordType == 2048) {
                    if (line == targetLine && wantText) {
                        int profile = messageRecords[record];
                        int text = HospitalSim.TIMED_HELP_MESSAGES[profile][3];
                        appendJoined(HospitalSim.messages[text], '\n');
                    }
                    record++;
                } else if (recordType == 4096) {
                    int event = messageRecords[record];
                    int text = HospitalSim.HELP_TEXT_ROWS[event];
                    if (event == 17) {
                        if (line == targetLine && wantText) {
                            appendJoined(HospitalSim.messages[text], '\n');
                            GameCanvas.textBuffer.append(HospitalSim.labels[57][messageRecords[record + 1]]).append(' ');
                            GameCanvas.textBuffer.append(HospitalSim.labels[57][77 + messageRecords[record + 2]]).append(". ");
                            text++;
                            appendJoined(HospitalSim.messages[text], '\n');
                            HospitalSim.helpRead[event] = true;
                        }
                        record += 3;
                    } else if (event == 2) {
                        if (line == targetLine && wantText) {
                            boolean bonus = messageRecords[record + 1] == 1;
                            appendJoined(HospitalSim.messages[text], '\n');
                            if (bonus) {
                                int firstName = messageRecords[record + 2];
                                int lastName = 77 + messageRecords[record + 3];
                                GameCanvas.textBuffer.append('\n');
                                GameCanvas.textBuffer.append(HospitalSim.messages[186][0]).append(' ');
                                GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName]).append(' ');
                                GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName]);
                            }
                            HospitalSim.helpRead[event] = true;
                        }
                        record += 4;
                    } else if (event == 26) {
                        // Event 26 reads the names of staff records 0 and 1 at display time
                        // instead of storing them in the record.
                        if (line == targetLine && wantText) {
                            int firstName1 = HospitalSim.staffRecords[0][31];
                            int lastName1 = 77 + HospitalSim.staffRecords[0][32];
                            int firstName2 = HospitalSim.staffRecords[1][31];
                            int lastName2 = 77 + HospitalSim.staffRecords[1][32];
                            appendJoined(HospitalSim.messages[177], '\n');
                            GameCanvas.textBuffer.append('\n');
                            GameCanvas.textBuffer.append(HospitalSim.messages[72][0]).append(' ');
                            GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName1]).append(' ');
                            GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName1]).append(' ');
                            GameCanvas.textBuffer.append(HospitalSim.labels[130][2]).append(' ');
                            GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName2]).append(' ');
                            GameCanvas.textBuffer.append(HospitalSim.labels[57][lastName2]).append(' ');
                            GameCanvas.textBuffer.append(HospitalSim.messages[72][1]).append('\n');
                            GameCanvas.textBuffer.append(HospitalSim.messages[72][2]);
                            HospitalSim.helpRead[event] = true;
                        }
                        record++;
                    } else if (event == 25) {
                        if (line == targetLine && wantText) {
                            GameCanvas.textBuffer.append(HospitalSim.messages[text][0]).append('\n');
                            GameCanvas.textBuffer.append(HospitalSim.messages[1][messageRecords[record + 1]]).append('[').append(HospitalSim.messages[text][1]);
                            HospitalSim.helpRead[event] = true;
                        }
                        record += 2;
                    } else if (event == 28) {
                        // Event 28 uses three lines of its messages row, with '[' breaks between
                        // them, and an entry of messages row 1 before the last line.
                        if (line == targetLine && wantText) {
                            GameCanvas.textBuffer.append(HospitalSim.messages[text][0]).append('[').append(HospitalSim.messages[text][1]).append('\n');
                            GameCanvas.textBuffer.append(HospitalSim.messages[1][messageRecords[record + 1]]).append('[').append(HospitalSim.messages[text][2]);
                            HospitalSim.helpRead[event] = true;
                        }
                        record += 2;
                    } else {
                        if (line == targetLine && wantText) {
                            appendJoined(HospitalSim.messages[text], '\n');
                            HospitalSim.helpRead[event] = true;
                        }
                        record++;
                    }
                } else if (recordType == 8192) {
                    if (line == targetLine && wantText) {
                        int textIndex = messageRecords[record];
                        appendJoined(HospitalSim.messages[textIndex], '\n');
                    }
                    record++;
                }
                // Only the chosen record ends the walk; all earlier ones were skipped by their
                // sizes.
                if (line == targetLine) {
                    if (wantText) {
                        HospitalSim.displayTexts[3][0] = null;
                        // loadAllDictionaries reallocated displayTexts row 3 with 100 slots; only
                        // element 0 is used here.
                        HospitalSim.displayTexts[3][0] = GameCanvas.textBuffer.toString();
                        System.gc();
                        HospitalSim.textDirty = false;
                        // The new text needs a new wrap, so the cache is reset. displayTextIndex 3
                        // then points the text window at this text.
                        restartTextWrap();
                        HospitalSim.displayTextIndex = 3;
                        HospitalSim.selectedMessage = targetLine;
                        HospitalSim.selectedMessageType = recordType;
                        return true;
                    }
                    if (wantRemove) {
                        // Cuts the record out by moving every int after it down to recordStart.
                        // For a record spanning 6 to 11 in 20 used ints, record is 12: eight ints
                        // move from 12 to 6 and messageDataLength drops to 14.
                        System.arraycopy(messageRecords, record, messageRecords, recordStart, HospitalSim.messageDataLength - record);
                        if (line < HospitalSim.messageCount - 1) {
                            // Shifts the per-line seen flags after this line one place down; the
                            // last line has nothing after it to move.
                            System.arraycopy(flags, line + 1, flags, line, HospitalSim.messageCount - line - 1);
                        }
                        HospitalSim.messageDataLength += recordStart - record;
                        HospitalSim.messageCount--;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears each row so its strings can be collected even if another reference to the outer array
     * survives, then returns null for the caller to store, as in messages =
     * releaseDictionary(messages). A null argument is accepted and does nothing.
     */
    static String[][] releaseDictionary(String dictionary[][]) {
        if (dictionary != null) {
            for (int i = 0; i < dictionary.length; i++) {
                dictionary[i] = null;
            }
            System.gc();
        }
        return null;
    }

    // entries are separated by '|', lines inside an entry by newlines
    private static String[][] loadDictionary(String[][] dictionary, String path) {
        // Returns the given array unchanged when it is not null, so each dictionary is read only
        // once until it is released. Otherwise it reads the resource byte by byte. Carriage
        // returns are dropped, a newline ends a line, and '|' ends an entry made of the lines
        // collected so far. Each byte becomes one char with no multi-byte decoding. The bytes a,
        // newline, b, newline, |, c give {{a, b}, {c}}.
        if (dictionary != null) {
            return dictionary;
        }
        String filename = path;
        StringBuffer word = new StringBuffer();
        Vector entry = null;
        Vector lines = null;
        String chunk[] = null;
        InputStream inputStream = GameCanvas.openResource(filename);
        try {
            int character;
            while ((character = inputStream.read()) != -1) {
                if (character == 13) {
                    continue;
                }
                if (character == 10) {
                    if (lines == null) {
                        lines = new Vector();
                    }
                    lines.addElement(word.toString());
                    word.setLength(0);
                } else if (character == 124) {
                    // Text after the last newline of an entry is discarded here, so every entry's
                    // last line must end with a newline before the '|'.
                    word.setLength(0);
                    // A '|' with no lines before it creates no entry, which shifts the indexes of
                    // all later entries.
                    if (lines != null && lines.size() > 0) {
                        chunk = new String[lines.size()];
                        lines.copyInto(chunk);
                        lines.setSize(0);
                        if (entry == null) {
                            entry = new Vector(50);
                        }
                        entry.addElement(chunk);
                    }
                } else {
                    word.append((char) character);
                }
            }
            // At end of input, the unfinished word becomes the last line and closes the last
            // entry, so a file need not end with '|' or a newline.
            if (lines == null) {
                lines = new Vector();
            }
            lines.addElement(word.toString());
            word.setLength(0);
            if (lines != null && lines.size() > 0) {
                chunk = new String[lines.size()];
                lines.copyInto(chunk);
                lines.setSize(0);
                if (entry == null) {
                    entry = new Vector(50);
                }
                entry.addElement(chunk);
            }
            inputStream.close();
            dictionary = new String[entry.size()][];
            entry.copyInto(dictionary);
        } catch (Exception exception) {
            System.out.println("Error loading Dictionary: " + filename + " : " + exception.toString());
            exception.printStackTrace();
        }
        return dictionary;
    }

    /**
     * Draws the frame of animation kind chosen by the global frame counter, so the icon cycles
     * once every animations[kind][0] frames. With 4 frames and frameCount 10, it draws frame 2.
     */
    static void drawCursorIcon(int kind, int anchor, int x, int y) {
        int animationFrames = SpriteData.animations[kind][0];
        int frameIndex = GameCanvas.frameCount % animationFrames;
        drawAlignedSprite(kind, anchor, x, y, frameIndex);
    }

    /**
     * Positions one animation frame by an anchor code, using the size of the animation's first
     * cell, animations[kind][3], so all frames share one reference box. Anchor 0 treats (x, y) as
     * left-middle, 1 as right-middle, 2 as top-centre, 3 as bottom-centre, 5 as top-right, 6 as
     * bottom-right, 7 as bottom-left, and any other value as top-left. The frame's own offsets in
     * cells[..][4] and [5] are then subtracted. For a 10 by 6 box with anchor 3 at (64, 100), the
     * start before those offsets is (59, 94).
     */
    private static void drawAlignedSprite(int kind, int anchor, int x, int y, int frameIndex) {
        int layoutIndex = SpriteData.animations[kind][3];
        int layoutWidth = SpriteData.cells[layoutIndex][2];
        int layoutHeight = SpriteData.cells[layoutIndex][3];
        int frameHandle = SpriteData.animations[kind][3 + frameIndex];
        int frameWidth = SpriteData.cells[frameHandle][2];
        int frameHeight = SpriteData.cells[frameHandle][3];
        int sheetX = SpriteData.cells[frameHandle][0];
        int sheetY = SpriteData.cells[frameHandle][1];
        if (anchor == 0) {
            y -= layoutHeight >> 1;
        }
        if (anchor == 1) {
            x -= layoutWidth;
            y -= layoutHeight >> 1;
        }
        if (anchor == 2) {
            x -= layoutWidth >> 1;
        }
        if (anchor == 3) {
            x -= layoutWidth >> 1;
            y -= layoutHeight;
        }
        if (anchor == 5) {
            x -= layoutWidth;
        }
        if (anchor == 6) {
            x -= layoutWidth;
            y -= layoutHeight;
        }
        if (anchor == 7) {
            y -= layoutHeight;
        }
        x -= SpriteData.cells[frameHandle][4];
        y -= SpriteData.cells[frameHandle][5];
        GameCanvas.drawImageRegion(HospitalSim.spriteSheets[0][0], x, y, frameWidth, frameHeight, sheetX, sheetY, 0);
    }

    /**
     * Draws one of five icons laid side by side in sprite sheet 19. iconIndex picks the column, so
     * with a 50-pixel-wide sheet, icon 2 is taken from x 20. Anchors 0 (left-middle), 1
     * (right-middle), 3 (bottom-centre) and 8 (centre) shift the position; any other value draws
     * from the top-left. The first parameter is not read.
     */
    static void drawStatusIcon(int unusedIndex, int anchor, int iconIndex, int x, int y) {
        int iconCount = 5;
        int spriteWidth = HospitalSim.spriteSheets[0][19].width / iconCount;
        int spriteHeight = HospitalSim.spriteSheets[0][19].height;
        int iconSheetX = spriteWidth * iconIndex;
        if (anchor == 0) {
            y -= spriteHeight >> 1;
        }
        if (anchor == 1) {
            x -= spriteWidth;
            y -= spriteHeight >> 1;
        }
        if (anchor == 3) {
            x -= spriteWidth >> 1;
            y -= spriteHeight;
        }
        if (anchor == 8) {
            x -= spriteWidth >> 1;
            y -= spriteHeight >> 1;
        }
        GameCanvas.drawImageRegion(HospitalSim.spriteSheets[0][19], x, y, spriteWidth, spriteHeight, iconSheetX, 0, 0);
    }

    // spriteCode packs the sprite set in the high bits and the frame in the low 7 bits
    static void drawFigure(int leftX, int topY, int spriteWidth, int spriteHeight, int spriteCode, int staff, int day, int orientation) {
        // Splits the code and centres the figure on the given box. Code 397 is set 3 (397 >> 7)
        // and look 12 ((397 & 127) - 1). Bit 2 of orientation moves the reference up by
        // spriteHeight. drawStaffBadge draws sets 3, 5 and 13 as layered bodies and drawSlotIcon
        // draws all other sets. staff and day are passed on, where they choose the badge and the
        // animation row.
        int spriteSet = spriteCode >> 7;
        int spriteLook = (spriteCode & 127) - 1;
        int x = leftX + (spriteWidth >> 1);
        int y = topY;
        if ((orientation & 2) != 0) {
            y -= spriteHeight;
        }
        if (spriteSet == 3 || spriteSet == 5 || spriteSet == 13) {
            drawStaffBadge(spriteSet, spriteLook, x, y, day, staff, false);
        } else {
            drawSlotIcon(spriteSet, spriteLook, orientation, x, y, staff, day);
        }
    }

    /**
     * Draws a body from SpriteData.bodyLayouts, or from the special layout for slot 104, and
     * returns the y that drawTileRow returns. Set 13 is shifted 8 pixels right. Without
     * alignBottom, the reference moves 32 pixels down. With alignBottom, a head filter is used,
     * which makes drawTileRow draw a single matching cell centred on the screen. Set 5 uses the
     * next layout for looks from 4 on, except looks 63 and 65. When staff is 7 and alignBottom is
     * false, a badge from sheet 15 is drawn on top.
     */
    static int drawStaffBadge(int profile, int slot, int x, int referenceY, int variant, int staff, boolean alignBottom) {
        int headCellFilter[] = null;
        if (profile == 13) {
            x += 8;
        }
        if (!alignBottom) {
            referenceY += 32;
        }
        if (slot == 104) {
            if (alignBottom) {
                headCellFilter = SpriteData.altHeadFilter;
            }
            return drawTileRow(14, SpriteData.specialCells, SpriteData.specialLayout, headCellFilter, x, referenceY, variant, 1);
        }
        int layoutIndex = slot;
        if (alignBottom) {
            headCellFilter = SpriteData.headFilter;
        }
        if (slot >= 4 && slot != 65 && slot != 63 && profile == 5) {
            layoutIndex++;
        }
        int row = drawTileRow(2, SpriteData.bodyCells, SpriteData.bodyLayouts[layoutIndex], headCellFilter, x, referenceY, variant, 1);
        if (!alignBottom && staff == 7) {
            drawBadgeRow(x, row, variant);
        }
        return row;
    }

    /**
     * Draws badge variant 0, 1 or 2 from the three-column sheet 15, centred 5 pixels right of x
     * and 30 pixels above y. Variants of 3 and up fall back to badge 0.
     */
    private static void drawBadgeRow(int x, int y, int variant) {
        int badgeIndex = variant;
        if (badgeIndex >= 3) {
            badgeIndex = 0;
        }
        int badgeWidth = HospitalSim.spriteSheets[0][15].width / 3;
        int badgeHeight = HospitalSim.spriteSheets[0][15].height;
        GameCanvas.drawImageRegion(HospitalSim.spriteSheets[0][15], x + (5 - (badgeWidth >> 1)), y + (-30 - (badgeHeight >> 1)), badgeWidth, badgeHeight, badgeWidth * badgeIndex, 0, 0);
    }

    /**
     * Draws two overlays for the sets that drawSlotIcon hands over. One is an arrow from the
     * three-row sheet 16, with sheet choosing the row. The other is a marker from the four-column
     * sheet 17, whose column comes from the set: 12 gives 1; 2, 6 and 11 give 0; 9 gives 3; 4
     * gives 2. Any other set, or a missing sheet 16, draws nothing. The pair sits 16 pixels left
     * for facing 0 and right otherwise, 24 pixels down; set 11 uses 26 pixels sideways and 8 down.
     */
    private static void drawRoomArrows(int x, int y, int sheet, int spriteSet, int facing) {
        int direction = -1;
        if (spriteSet == 12) {
            direction = 1;
        }
        if (spriteSet == 2 || spriteSet == 11 || spriteSet == 6) {
            direction = 0;
        }
        if (spriteSet == 9) {
            direction = 3;
        }
        if (spriteSet == 4) {
            direction = 2;
        }
        if (direction == -1 || HospitalSim.spriteSheets[0][16] == null) {
            return;
        }
        int arrowW = HospitalSim.spriteSheets[0][16].width;
        int arrowH = HospitalSim.spriteSheets[0][16].height / 3;
        int sheetX = 0;
        int sheetY = arrowH * sheet;
        int arrowCenterX;
        int arrowCenterY;
        if (facing == 0) {
            arrowCenterX = x - 16;
            arrowCenterY = y + 24;
            if (spriteSet == 11) {
                arrowCenterX = x - 26;
                arrowCenterY = y + 8;
            }
        } else {
            arrowCenterX = x + 16;
            arrowCenterY = y + 24;
            if (spriteSet == 11) {
                arrowCenterX = x + 26;
                arrowCenterY = y + 8;
            }
        }
        GameCanvas.drawImageRegion(HospitalSim.spriteSheets[0][16], arrowCenterX + (-(arrowW >> 1)), arrowCenterY + (-(arrowH >> 1)), arrowW, arrowH, sheetX, sheetY, 0);
        int netW = HospitalSim.spriteSheets[0][17].width / 4;
        int netH = HospitalSim.spriteSheets[0][17].height;
        GameCanvas.drawImageRegion(HospitalSim.spriteSheets[0][17], arrowCenterX + (0 - (netW >> 1)), arrowCenterY + (0 - (netH >> 1)), netW, netH, netW * direction, 0, 0);
    }

    /**
     * Maps a set and look to a row of the small or large cell layouts and draws it 32 pixels below
     * alignY. Sets 12, 4 and 9 use the large layouts at offsets 0, 2 and 1. Sets 7, 1, 6, 2 and 11
     * use the small layouts at offsets 0, 10, 20, 28 and 36, and any other set uses the small
     * layout at the look itself. Set 11 is always drawn unmirrored and 8 pixels right. For staff
     * 5, the body always uses animation row 0 while the original row picks the arrow in
     * drawRoomArrows.
     */
    private static void drawSlotIcon(int profile, int slot, int orientation, int x, int alignY, int staff, int day) {
        int offset = slot;
        int layoutType = 1;
        int arrowRow = day;
        if (staff == 5) {
            day = 0;
        }
        if (profile == 12) {
            offset += 0;
            layoutType = 2;
        }
        if (profile == 4) {
            offset += 2;
            layoutType = 2;
        }
        if (profile == 9) {
            offset += 1;
            layoutType = 2;
        }
        if (profile == 7) {
            offset += 0;
        }
        if (profile == 1) {
            offset += 10;
        }
        if (profile == 6) {
            offset += 20;
        }
        if (profile == 2) {
            offset += 28;
        }
        if (profile == 11) {
            offset += 36;
            orientation = 0;
            x += 8;
        }
        if (layoutType == 1) {
            drawTileRow(3, SpriteData.smallCells, SpriteData.smallLayouts[offset], null, x, alignY + 32, day, orientation);
        } else {
            drawTileRow(4, SpriteData.largeCells, SpriteData.largeLayouts[offset], null, x, alignY + 32, day, orientation);
        }
        if (staff == 5) {
            drawRoomArrows(x, alignY, arrowRow, profile, orientation);
        }
    }

    // with a filter only the first matching tile is drawn, centred, and the row below is returned
    private static int drawTileRow(int textureIndex, int metrics[][], int layout[], int filter[], int x, int y, int variant, int orientation) {
        // layout[0] is the number of variant rows and layout[1] the cells per row; cells start at
        // layout[3], row by row. -1 marks an empty cell, and layout[2] is not read. Without a
        // filter, only the chosen variant row is drawn, each cell offset by its trims and mirrored
        // when orientation is 1, and y is returned unchanged. A variant out of range falls back to
        // row 0. With a filter, the search starts at row 0 and moves down until a cell index lies
        // within one of the filter's [low, high] pairs.
        int frameHeight = 0;
        int tileColumns = layout[1];
        int tileRows = layout[0];
        boolean matched = false;
        if (variant >= tileRows) {
            variant = 0;
        }
        if (filter != null) {
            variant = 0;
        }
        // Without a filter, the body returns during the first pass, so only the variant row is
        // ever drawn.
        for (int row = 0; row < tileRows && !matched; row++) {
            for (int column = 0; column < tileColumns; column++) {
                int metricIndex = layout[3 + column + variant * tileColumns];
                if (metricIndex == -1) {
                    continue;
                }
                if (filter != null) {
                    for (int i = 0; i < filter.length; i += 2) {
                        if (metricIndex >= filter[i] && metricIndex <= filter[i + 1]) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        continue;
                    }
                }
                int sheetX = metrics[metricIndex][0];
                int sheetY = metrics[metricIndex][1];
                int frameWidth = metrics[metricIndex][2];
                frameHeight = metrics[metricIndex][3];
                int trimLeft = metrics[metricIndex][4];
                int trimTop = metrics[metricIndex][5];
                int tileX = x - trimLeft;
                int outY = y - trimTop;
                if (orientation == 1) {
                    // Mirroring measures the trim from the right edge: a 10-pixel cell with trim 2
                    // at x 50 starts at 42 instead of 48.
                    tileX = (x + trimLeft) - frameWidth;
                }
                if (filter != null) {
                    // A matched filter cell ignores x and the trims and is centred, unmirrored, on
                    // the 128-pixel screen.
                    tileX = (128 - frameWidth) >> 1;
                    outY = y;
                    orientation = 0;
                }
                GameCanvas.drawImageRegion(HospitalSim.spriteSheets[0][textureIndex], tileX, outY, frameWidth, frameHeight, sheetX, sheetY, orientation);
                if (filter != null) {
                    break;
                }
            }
            if (filter == null) {
                return y;
            }
            if (matched) {
                y += frameHeight;
                return y;
            }
            // No match in this row, so the next row is searched; y comes back unchanged if no row
            // matches.
            variant++;
        }
        return y;
    }

    /**
     * Opens the help pages at the first page and restarts the text wrap for it.
     */
    static void openFirstHelpPage() {
        selectHelpPage(0);
    }

    /**
     * Selects a help page and its displayTexts row. The wrap is restarted so the next draw
     * rebuilds rows for that text.
     */
    private static void selectHelpPage(int index) {
        HospitalSim.cursorIndex = index;
        HospitalSim.displayTextIndex = helpPageTextRows[HospitalSim.cursorIndex];
        restartTextWrap();
    }

    /**
     * Draws the current help page in a wrapped text window with arrows to the neighbouring pages.
     * The window height is 55 minus two line heights. With a 7-pixel font, lines are 8 pixels and
     * the window is 39 pixels high, so it fits five rows, of which drawTextListWindow shows four.
     * The page arrows sit 49 pixels below the window top. Left and right presses change page, and
     * the back press calls goBack.
     */
    static void drawHelpPages() {
        HospitalSim.selectFont(1);
        int lineHeight = HospitalSim.font.cellHeight + 1;
        HospitalSim.placePanel(HospitalSim.redrawNeeded);
        int indicatorY = HospitalSim.originY;
        int leftIndicatorX = 55 - (lineHeight << 1);
        indicatorY += 85;
        // controlsY is 49 pixels below the window top in the 7-pixel example, the row where both
        // page arrows go.
        int controlsY = indicatorY + leftIndicatorX + 10;
        // The same value serves as the window height and, plus 10, as the top marker offset. With
        // a bottom offset of 10, both scroll-arrow markers also land on the controlsY row.
        drawTextListWindow(HospitalSim.displayTexts[HospitalSim.displayTextIndex], 0, HospitalSim.displayTexts[HospitalSim.displayTextIndex].length, 17, indicatorY, 93, leftIndicatorX, 0, leftIndicatorX + 10, 10);
        if (HospitalSim.cursorIndex > 0) {
            // Arrows are hidden while wrapPending is set, which is also when the window draws no
            // text.
            if (!wrapPending) {
                drawCursorIcon(0, 1, 55, controlsY);
            }
            if (HospitalSim.isKeyPressed(32772)) {
                selectHelpPage(HospitalSim.cursorIndex - 1);
            }
        }
        if (HospitalSim.cursorIndex < helpPageTextRows.length - 1) {
            if (!wrapPending) {
                drawCursorIcon(1, 0, 73, controlsY);
            }
            if (HospitalSim.isKeyPressed(131080)) {
                // Clears from pressedKeys the bits that the previous-page test reads.
                GameCanvas.pressedKeys &= ~0x8004;
                selectHelpPage(HospitalSim.cursorIndex + 1);
            }
        }
        HospitalSim.drawSoftkeys(-1, 6);
        if (HospitalSim.isKeyPressed(64)) {
            HospitalSim.goBack();
        }
    }

    /**
     * Sets wrapPending so the next draw rebuilds the wrap cache from the start before any text is
     * shown.
     */
    static void restartTextWrap() {
        HospitalSim.redrawNeeded = true;
        wrapPending = true;
        // Starting from row 0 makes fillWrapCache begin at the text's startLine instead of
        // continuing the old rows.
        cacheIndex = 0;
        scrolling = false;
    }

    /**
     * Text window without custom marker offsets. The -1 values select the defaults: one pixel
     * above the top and one pixel below the bottom.
     */
    static void drawTextList(String text[], int startLine, int lineCount, int textX, int textTopY, int wrapWidth, int textHeight, int textAlignment) {
        drawTextListWindow(text, startLine, lineCount, textX, textTopY, wrapWidth, textHeight, textAlignment, -1, -1);
    }

    /**
     * topMarkerOffset and bottomMarkerOffset are marker offsets (-1 means default).
     * While wrapPending is set, each call wraps one more row into the cache and draws nothing until
     * the text runs out.
     */
    static void drawTextListWindow(String text[], int startLine, int lineCount, int textX, int textTopY, int wrapWidth, int textHeight, int textAlignment, int topMarkerOffset, int bottomMarkerOffset) {
        // Rows are counted from the font height, and one is held back: a 39-pixel window with a
        // 7-pixel font fits five rows and shows four. The shown count is also the page size that
        // fillWrapCache uses for '[' breaks. So the window must be at least two rows high, since a
        // page size of 0 makes the modulo there throw ArithmeticException.
        int fullRows = textHeight / HospitalSim.font.cellHeight;
        int visibleRows = fullRows - 1;
        if (wrapPending) {
            // Wrapping runs to completion within this one call through the recursion below, one
            // row per level, so long texts recurse deeply. The call that finishes returns without
            // drawing, so the text first appears on the next call.
            if (!fillWrapCache(text, startLine, lineCount, visibleRows, wrapWidth)) {
                wrapPending = false;
                // The filled count becomes the row total and the view returns to the first row.
                cacheCount = cacheIndex;
                cacheIndex = 0;
                for (int lastRow = 0; lastRow < cacheCount; lastRow++) {
                }
            } else {
                // This recursion only adds another wrapped row; it never draws while wrapPending is
                // set.
                drawTextList(text, startLine, lineCount, textX, textTopY, wrapWidth, textHeight, textAlignment);
            }
            return;
        }
        int drawX = textX;
        int drawY = textTopY + 2;
        int count = visibleRows;
        // The last page may hold fewer rows than the window: with 10 rows and four shown, the page
        // starting at row 8 draws only two.
        if (cacheIndex + visibleRows > cacheCount) {
            count = cacheCount - cacheIndex;
        }
        TextStyle.alignment = textAlignment;
        // Rows are drawn only when a redraw was requested; the scroll keys below run on every
        // call.
        if (HospitalSim.redrawNeeded) {
            int row = 0;
            int visible = cacheIndex;
            while (row < count) {
                int lineIndex = wrapCache[visible][0];
                int startColumn = wrapCache[visible][1];
                int endColumn = wrapCache[visible][2];
                // A start of -1 marks an empty row: nothing is drawn, but the next row still moves
                // down one line.
                if (startColumn != -1) {
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(text[lineIndex]);
                    // Cutting the buffer at the end column and deleting up to the start column
                    // leaves exactly that slice. For AB CDE FGHIJ with start 7 and end 12, it
                    // leaves FGHIJ.
                    GameCanvas.textBuffer.setLength(endColumn);
                    GameCanvas.textBuffer.delete(0, startColumn);
                    GameCanvas.drawText(HospitalSim.font, drawX, drawY);
                }
                drawY += HospitalSim.font.cellHeight;
                row++;
                visible++;
            }
        }
        // In scrolling mode, each call with a held key moves one row and returns at once, so no
        // arrows are drawn on that call.
        if (scrolling) {
            if ((GameCanvas.currentKeys & 0x80002) != 0) {
                if (cacheIndex < cacheCount - visibleRows) {
                    cacheIndex++;
                    HospitalSim.redrawNeeded = true;
                    return;
                }
            } else if ((GameCanvas.currentKeys & 0x2001) != 0 && cacheIndex > 0) {
                cacheIndex--;
                HospitalSim.redrawNeeded = true;
                return;
            }
        } else {
            // In page mode, a press moves by a whole window. Scrolling up clamps at row 0.
            // Scrolling down is offered only while rows remain below, and the row count above
            // handles a shorter last page.
            int step = visibleRows;
            boolean scrollUp = HospitalSim.isKeyPressed(8193);
            boolean scrollDown = HospitalSim.isKeyPressed(524290);
            int topOffset = -1;
            if (topMarkerOffset != -1) {
                topOffset = topMarkerOffset;
            }
            int bottomOffset = 1;
            if (bottomMarkerOffset != -1) {
                bottomOffset = bottomMarkerOffset;
            }
            int topMarker = topOffset + textTopY;
            int bottomMarker = bottomOffset + (textTopY + textHeight);
            if (cacheIndex > 0) {
                // Screen states 170, 171, 172 and 20 draw the up arrow 2 pixels below the top
                // marker instead of 2 above it.
                if (((HospitalSim.screenState == 170 ? 1 : 0) | (HospitalSim.screenState == 171 ? 1 : 0) | (HospitalSim.screenState == 172 ? 1 : 0) | (HospitalSim.screenState == 20 ? 1 : 0)) != 0) {
                    drawCursorIcon(2, 3, 64, topMarker + 2);
                } else {
                    drawCursorIcon(2, 3, 64, topMarker - 2);
                }
                if (scrollUp) {
                    // Clears from pressedKeys the bits that the page-down test reads. scrollDown
                    // was taken earlier, so this clearing does not affect the page-down step below
                    // in the same call.
                    GameCanvas.pressedKeys &= ~0x80002;
                    cacheIndex -= step;
                    if (cacheIndex < 0) {
                        cacheIndex = 0;
                    }
                    HospitalSim.redrawNeeded = true;
                }
            }
            if (cacheIndex + visibleRows < cacheCount) {
                // The down arrow is lifted 5 pixels for screen states 170 to 172 and 2 pixels
                // otherwise.
                if (((HospitalSim.screenState == 170 ? 1 : 0) | (HospitalSim.screenState == 171 ? 1 : 0) | (HospitalSim.screenState == 172 ? 1 : 0)) != 0) {
                    drawCursorIcon(3, 2, 64, bottomMarker - 5);
                } else {
                    drawCursorIcon(3, 2, 64, bottomMarker - 2);
                }
                if (scrollDown) {
                    cacheIndex += step;
                    HospitalSim.redrawNeeded = true;
                }
            }
        }
    }

    /**
     * Wraps the whole text with no paging: pageRows -1 never matches the page-break test, and
     * sourceLineCount is passed on as the line count. Rows are then drawn at rowY, a y position stepped
     * by rowHeight, with textX as x. Returns the y after the last row.
     */
    static int drawTextListAll(String text[], int startLine, int sourceLineCount, int textX, int rowY, int wrapWidth, int rowHeight) {
        // This uses the same fields in which drawTextListWindow keeps its rows and scroll
        // position. It leaves wrapPending set and cacheIndex equal to the row count.
        restartTextWrap();
        // With pageRows -1, cacheIndex % pageRows is always 0 in fillWrapCache. So a '[' at the
        // start of a row is always skipped and never pads a page.
        while (fillWrapCache(text, startLine, sourceLineCount, -1, wrapWidth)) {
        }
        cacheCount = cacheIndex;
        int row = 0;
        int visible = 0;
        while (row < cacheCount) {
            int lineIndex = wrapCache[visible][0];
            int startColumn = wrapCache[visible][1];
            int endColumn = wrapCache[visible][2];
            if (startColumn != -1) {
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(text[lineIndex]);
                GameCanvas.textBuffer.setLength(endColumn);
                GameCanvas.textBuffer.delete(0, startColumn);
                // Rows step by rowHeight, independent of the font height used while wrapping.
                GameCanvas.drawText(HospitalSim.font, textX, rowY);
            }
            rowY += rowHeight;
            row++;
            visible++;
        }
        return rowY;
    }

    /**
     * Rows are 7 pixels apart. Wraps from startLine over one line and returns the y below the
     * last row.
     */
    static int drawTextListLines(String text[], int startLine, int textX, int textTopY, int wrapWidth) {
        // Wraps a single source line from startLine and draws it. With the 7-pixel step, three
        // wrapped rows starting at y 100 return 121.
        drawTextListAll(text, startLine, 1, textX, textTopY, wrapWidth, 7);
        return textTopY + cacheCount * 7;
    }

    // wraps the next display row into wrapCache; returns false when the text is exhausted
    private static boolean fillWrapCache(String text[], int startLine, int lineCount, int pageRows, int maxWidth) {
        // One past the last source line that may be wrapped.
        int endLine = startLine + lineCount;
        int lineIndex = startLine;
        int startColumn = 0;
        // Continues after the previous row, from that row's source line and end column. Once that
        // column reaches the end of the line, it moves to the next line; running past endLine
        // means the text is finished.
        if (cacheIndex > 0) {
            lineIndex = wrapCache[cacheIndex - 1][0];
            startColumn = wrapCache[cacheIndex - 1][2];
            if (startColumn >= text[lineIndex].length()) {
                lineIndex++;
                startColumn = 0;
                if (lineIndex >= endLine) {
                    return false;
                }
            }
        }
        while (true) {
            // An empty source line becomes one blank row with end column 1. Since 1 is past the
            // end of the empty line, the next call moves to the following line.
            if (startColumn >= text[lineIndex].length()) {
                if (startColumn == 0) {
                    wrapCache[cacheIndex][0] = lineIndex;
                    wrapCache[cacheIndex][1] = -1;
                    wrapCache[cacheIndex][2] = 1;
                    cacheIndex++;
                    return true;
                }
                // Reaching the end of a non-empty line while skipping separators emits nothing and
                // moves on to the next line.
                startColumn = 0;
                if (++lineIndex >= endLine) {
                    return false;
                }
                continue;
            }
            char character = text[lineIndex].charAt(startColumn);
            // Spaces at the start of a row are skipped.
            if (" ".indexOf(character) != -1) {
                startColumn++;
                continue;
            }
            // A newline at the start of a row is skipped unless the character before it is '['. In
            // that case the newline is kept and forms a row of its own.
            if (startColumn > 0 && "\n".indexOf(character) != -1 && "[".indexOf(text[lineIndex].charAt(startColumn - 1)) == -1) {
                startColumn++;
                continue;
            }
            // A '[' at the start of a row is a page break. It is skipped only when this row opens
            // a page, that is, when cacheIndex is a multiple of pageRows. Otherwise the scan below
            // emits an empty row that ends before the '[', and the next call finds the same '['
            // again. So blank rows fill the page until the next page begins with the text after
            // the '['.
            if (character != '[' || cacheIndex % pageRows != 0) {
                break;
            }
            startColumn++;
        }
        // breakColumn is the last column the row will include, and lastBreakColumn is the last
        // character of the word being read. GameCanvas.textBuffer collects the row's finished
        // words and spaces, and labelBuffers[0] the current word.
        int breakColumn = startColumn;
        int lastBreakColumn = startColumn;
        int scanColumn = startColumn;
        GameCanvas.textBuffer.setLength(0);
        HospitalSim.labelBuffers[0].setLength(0);
        while (true) {
            if (scanColumn < text[lineIndex].length()) {
                char character = text[lineIndex].charAt(scanColumn);
                // At a space, newline or '[', the finished word is measured together with the
                // words before it. If it no longer fits, the row ends after the previous word;
                // otherwise the word is accepted.
                if (" \n[".indexOf(character) != -1) {
                    GameCanvas.textBuffer.append(HospitalSim.labelBuffers[0]);
                    if (GameCanvas.measureText(HospitalSim.font) >= maxWidth) {
                        break;
                    }
                    breakColumn = lastBreakColumn;
                    if (character == '[') {
                        // A '[' right at the row start gives the empty padding row described
                        // above.
                        if (startColumn == scanColumn) {
                            breakColumn = scanColumn - 1;
                        }
                        break;
                    }
                    if (character == '\n') {
                        break;
                    }
                    HospitalSim.labelBuffers[0].setLength(0);
                    GameCanvas.textBuffer.append(character);
                } else {
                    lastBreakColumn = scanColumn;
                    HospitalSim.labelBuffers[0].append(character);
                    // While the first word is still being read, its width alone is checked. So a
                    // word wider than the row is cut inside itself, at the column where it reaches
                    // maxWidth, instead of overflowing.
                    if (breakColumn == startColumn && scanColumn > startColumn) {
                        GameCanvas.textBuffer.setLength(0);
                        GameCanvas.textBuffer.append(HospitalSim.labelBuffers[0]);
                        int lineWidth = GameCanvas.measureText(HospitalSim.font);
                        GameCanvas.textBuffer.setLength(0);
                        if (lineWidth >= maxWidth) {
                            breakColumn = scanColumn;
                            break;
                        }
                    }
                }
                scanColumn++;
                continue;
            }
            // At the end of the line, the final word is accepted only if the whole row still fits;
            // otherwise the row ends after the previous word and the final word starts the next
            // row. For example, with 5-pixel characters and maxWidth 40, the line AB CDE FGHIJ
            // gives the row AB CDE (columns 0 to 5) and then FGHIJ.
            if (lastBreakColumn == scanColumn - 1) {
                GameCanvas.textBuffer.append(HospitalSim.labelBuffers[0]);
                int lineWidth = GameCanvas.measureText(HospitalSim.font);
                if (lineWidth < maxWidth) {
                    breakColumn = lastBreakColumn;
                }
            }
            break;
        }
        wrapCache[cacheIndex][0] = lineIndex;
        wrapCache[cacheIndex][1] = startColumn;
        // Stored end columns are exclusive, one past breakColumn.
        wrapCache[cacheIndex][2] = breakColumn + 1;
        // A row that starts at or past the end of its line is stored as blank.
        if (startColumn == breakColumn && breakColumn >= text[lineIndex].length()) {
            wrapCache[cacheIndex][1] = -1;
        }
        cacheIndex++;
        return true;
    }

    static void drawFrame(SpriteImage source, int frameIndex, int x, int y, int orientation) {
        int fieldX = SpriteData.frames[frameIndex][2];
        int fieldY = SpriteData.frames[frameIndex][3];
        int srcX = SpriteData.frames[frameIndex][0];
        int srcY = SpriteData.frames[frameIndex][1];
        if (fieldX == 0 || fieldY == 0) {
            return;
        }
        if (x < 0) {
            fieldX += x;
            srcX -= x;
            x = 0;
        }
        if (x + fieldX > 128) {
            fieldX = 128 - x;
        }
        if (y < 0) {
            fieldY += y;
            srcY -= y;
            y = 0;
        }
        if (y + fieldY > 149) {
            fieldY = 149 - y;
        }
        GameCanvas.drawImageRegion(source, x, y, fieldX, fieldY, srcX, srcY, orientation);
    }

    static void drawStretchedFrame(SpriteImage source, int frameIndex, int x, int y, int width) {
        int endX = x + width - SpriteData.frames[frameIndex + 2][2];
        drawFrame(source, frameIndex, x, y, 0);
        drawFrame(source, frameIndex + 2, endX, y, 0);
        int currentX = x + SpriteData.frames[frameIndex][2];
        int innerWidth = SpriteData.frames[frameIndex + 1][2];
        int innerHeight = SpriteData.frames[frameIndex + 1][3];
        int innerSrcX = SpriteData.frames[frameIndex + 1][0];
        int innerSrcY = SpriteData.frames[frameIndex + 1][1];
        while (currentX < endX) {
            if (currentX + innerWidth > endX) {
                innerWidth = endX - currentX;
            }
            GameCanvas.drawImageRegion(source, currentX, y, innerWidth, innerHeight, innerSrcX, innerSrcY, 0);
            currentX += innerWidth;
        }
    }

    private static void drawNineSlice(SpriteImage source, int cornerIndex, int fillIndex, int x, int y, int width, int height) {
        int cornerWidth = SpriteData.frames[cornerIndex][2];
        int cornerHeight = SpriteData.frames[cornerIndex][3];
        int fillMinWidth = SpriteData.frames[fillIndex][2];
        int fillMinHeight = SpriteData.frames[fillIndex][3];
        int centerWidth = (width - fillMinWidth) - cornerWidth;
        int centerHeight = (height - fillMinHeight) - cornerHeight;
        int topStripHeight = (SpriteData.frames[fillIndex][0] - SpriteData.frames[cornerIndex][2]) - SpriteData.frames[cornerIndex][0];
        int leftStripWidth = (SpriteData.frames[fillIndex][1] - SpriteData.frames[cornerIndex][3]) - SpriteData.frames[cornerIndex][1];
        int drawX = x;
        int rightDrawX = x + SpriteData.frames[cornerIndex][2] + centerWidth;
        int drawY = y;
        int bottomDrawY = y + SpriteData.frames[cornerIndex][3] + centerHeight;
        GameCanvas.drawImageRegion(source, drawX, drawY, SpriteData.frames[cornerIndex][2], SpriteData.frames[cornerIndex][3], SpriteData.frames[cornerIndex][0], SpriteData.frames[cornerIndex][1], 0);
        GameCanvas.drawImageRegion(source, drawX, bottomDrawY, SpriteData.frames[cornerIndex][2], SpriteData.frames[fillIndex][3], SpriteData.frames[cornerIndex][0], SpriteData.frames[fillIndex][1], 0);
        GameCanvas.drawImageRegion(source, rightDrawX, drawY, SpriteData.frames[fillIndex][2], SpriteData.frames[cornerIndex][3], SpriteData.frames[fillIndex][0], SpriteData.frames[cornerIndex][1], 0);
        GameCanvas.drawImageRegion(source, rightDrawX, bottomDrawY, SpriteData.frames[fillIndex][2], SpriteData.frames[fillIndex][3], SpriteData.frames[fillIndex][0], SpriteData.frames[fillIndex][1], 0);
        int tileX = x + SpriteData.frames[cornerIndex][2];
        int tileY = y + SpriteData.frames[cornerIndex][3] + centerHeight;
        int stripTileWidth = topStripHeight;
        int srcStripX = SpriteData.frames[cornerIndex][0] + SpriteData.frames[cornerIndex][2];
        int srcStripY = SpriteData.frames[cornerIndex][1] + SpriteData.frames[cornerIndex][3];
        while (tileX < rightDrawX) {
            if (tileX + stripTileWidth > rightDrawX) {
                stripTileWidth = rightDrawX - tileX;
            }
            GameCanvas.drawImageRegion(source, tileX, drawY, stripTileWidth, SpriteData.frames[cornerIndex][3], srcStripX, SpriteData.frames[cornerIndex][1], 0);
            GameCanvas.drawImageRegion(source, tileX, bottomDrawY, stripTileWidth, SpriteData.frames[fillIndex][3], srcStripX, SpriteData.frames[fillIndex][1], 0);
            int sideTileY = y + SpriteData.frames[cornerIndex][3];
            int sideTileHeight = leftStripWidth;
            while (sideTileY < bottomDrawY) {
                if (sideTileY + sideTileHeight > bottomDrawY) {
                    sideTileHeight = bottomDrawY - sideTileY;
                }
                GameCanvas.drawImageRegion(source, tileX, sideTileY, stripTileWidth, sideTileHeight, srcStripX, srcStripY, 0);
                sideTileY += sideTileHeight;
            }
            tileX += stripTileWidth;
        }
        int tileX2;
        tileX2 = x;
        tileY = y + SpriteData.frames[cornerIndex][3];
        int stripHeight = leftStripWidth;
        while (tileY < bottomDrawY) {
            if (tileY + stripHeight > bottomDrawY) {
                stripHeight = bottomDrawY - tileY;
            }
            GameCanvas.drawImageRegion(source, tileX2, tileY, SpriteData.frames[cornerIndex][2], stripHeight, SpriteData.frames[cornerIndex][0], srcStripY, 0);
            GameCanvas.drawImageRegion(source, rightDrawX, tileY, SpriteData.frames[fillIndex][2], stripHeight, SpriteData.frames[fillIndex][0], srcStripY, 0);
            tileY += stripHeight;
        }
    }

    // tile values hold the sheet in the high byte and the cell in the low byte
    private static void drawTiledSprites(int tiles[], int sheets[][], int x, int y, int startColumn, int startRow, int columns, int rows, int headerSize, int stride) {
        int rowStart = headerSize + startRow * stride;
        int drawWidth = 0;
        int sheetColumns[] = new int[sheets.length];
        for (int i = 0; i < sheets.length; i++) {
            if (HospitalSim.spriteSheets[sheets[i][0]][sheets[i][1]] != null) {
                sheetColumns[i] = HospitalSim.spriteSheets[sheets[i][0]][sheets[i][1]].width / 16;
            }
        }
        int drawY = y;
        for (int row = 0; row < rows; row++) {
            int drawX = x;
            int index = rowStart + startColumn;
            int drawHeight = 16;
            int clipTop = 0;
            if (drawY < 0 && drawY > -16) {
                drawHeight = 16 + drawY;
                clipTop = 0 - drawY;
                drawY = 0;
            }
            if ((drawY + drawHeight >= 149) & (drawY < 149)) {
                drawHeight = 149 - drawY;
            }
            for (int column = 0; column < columns; column++) {
                try {
                    int tile;
                    if ((tile = tiles[index]) != -1) {
                        drawWidth = 16;
                        int sheet = tile / 256;
                        int cell = tile % 256;
                        int srcX = cell % sheetColumns[sheet] * 16;
                        int srcY = clipTop + cell / sheetColumns[sheet] * 16;
                        if (drawX < 0 && drawX > -16) {
                            drawWidth = 16 + drawX;
                            srcX -= drawX;
                            drawX = 0;
                        }
                        GameCanvas.drawImageRegion(HospitalSim.spriteSheets[sheets[sheet][0]][sheets[sheet][1]], drawX, drawY, drawWidth, drawHeight, srcX, srcY, 0);
                    }
                } catch (Exception exception) {
                }
                drawX += drawWidth;
                index++;
            }
            drawY += drawHeight;
            rowStart += stride;
        }
    }

    /**
     * Draws the shared page header. The title must already be in GameCanvas.textBuffer; count above 1 adds
     * "n/count" with arrows.
     */
    static void drawPageHeader(int pages[], int count) {
        int n = HospitalSim.pageIndex;
        try {
            GameCanvas.fillRect(0, 0, 128, 149, -7885617);
            int avatarW = HospitalSim.spriteSheets[0][5].width;
            HospitalSim.selectFont(1);
            HospitalSim.originY = -18;
            HospitalSim.originX = 128 - avatarW >> 1;
            GameCanvas.drawImage(HospitalSim.spriteSheets[0][5], HospitalSim.originX, HospitalSim.originY);
            TextStyle.alignment = 1;
            if (GameCanvas.measureText(HospitalSim.font) > 0) {
                int nameX = HospitalSim.originX + 65;
                GameCanvas.drawText(HospitalSim.font, nameX, HospitalSim.originY + 40);
            }
            HospitalSim.originY -= 8;
            if (count > 1) {
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(HospitalSim.messages[170][0]).append(' ').append(n + 1).append('/').append(count);
                GameCanvas.drawText(HospitalSim.font, 64, HospitalSim.originY + 140 + 12);
                int arrowY = HospitalSim.originY + 140 + (HospitalSim.font.cellHeight >> 1) + 12;
                int textW = GameCanvas.measureText(HospitalSim.font);
                if (n > 0) {
                    drawCursorIcon(0, 1, (128 - textW >> 1) - 5, arrowY);
                }
                if (n < count - 1) {
                    drawCursorIcon(1, 0, (128 + textW >> 1) + 5, arrowY);
                }
            }
            TextStyle.alignment = 0;
            if (pages != null) {
                int sid = pages[n];
                int sy = HospitalSim.originY + 54;
                GameCanvas.textBuffer.setLength(0);
                if (sid == 152) {
                    GameCanvas.textBuffer.append(HospitalSim.messages[152][0]);
                    if (HospitalSim.discoveredPageCount > 1) {
                        GameCanvas.textBuffer.append('(').append(n - HospitalSim.discoveredPageStart + 1).append('/').append(HospitalSim.discoveredPageCount).append(')');
                    }
                } else if (sid != 164 && sid >= 0) {
                    GameCanvas.textBuffer.append(HospitalSim.messages[sid][0]);
                }
                GameCanvas.drawText(HospitalSim.font, HospitalSim.originX + 14, sy);
            }
        } catch (Exception exception) {
        }
    }

    static void initGameTables() {
        ObjectData.init();
        SpriteData.init();
        HospitalSim.roomTileObjects = new int[1][32][3 * HospitalSim.tileObjectStride];
        HospitalSim.hireCandidateSprites = new int[10][3];
        HospitalSim.targetList = new int[70][3];
        HospitalSim.messageData = new int[100];
        HospitalSim.reportPageCodes = new int[100];
        HospitalSim.roomObjectRecords = new int[1][32][12];
        HospitalSim.roomObjectRecords[0][0] = null;
        HospitalSim.roomObjectRecords[0][0] = new int[60];
        HospitalSim.roomObjectPlacements = new int[1][32][3];
        HospitalSim.roomObjectPlacements[0][0] = null;
        HospitalSim.roomObjectPlacements[0][0] = new int[15];
        HospitalSim.hireCandidates = new int[10][3][22];
        HospitalSim.pairCandidates = new int[68];
        HospitalSim.pairCandidateMarks = new int[68];
        HospitalSim.illnessTable = new int[32][8];
        HospitalSim.helpShown = new boolean[32];
        HospitalSim.helpRead = new boolean[32];
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 3; j++) {
                HospitalSim.hireCandidates[i][j][1] = -1;
            }
        }
        HospitalSim.staffRecords = new int[68][71];
        HospitalSim.patients = new int[30][46];
        HospitalSim.relationshipLevelThresholds = new int[]{2, 50, 100, 10000};
        HospitalSim.relationshipStepCooldowns = new int[]{43200, 43200, 43200, 43200};
        HospitalSim.relationshipStepGains = new int[]{100, 100, 100, 10000};
        HospitalSim.relationshipDecayByStage = new int[]{5, 5, 5, 0};
        HospitalSim.buildableObjectTypes = new int[][]{new int[0], {1, 21, 22, 14},
                {0, 23, 24, 25, 26, 4, 12, 13, 15, 16, 6, 10, 18, 19, 17, 20, 11, 27, 28, 29, 9, 2}, {2}, {0}, {9},
                new int[0], new int[0], new int[0]};
        HospitalSim.roomLayouts = new int[][]{{0, 5, 0, 5, 0, 0, 18, 9, 1}, {0, 5, 0, 5, 0, 0, 8, 9, 0}, {0, 5, 0, 5, 0, 0, 8, 9, 2},
                {0, 6, 0, 5, 0, 0, 8, 9, 2}, {0, 5, 0, 5, 0, 0, 8, 9, 1}, {0, 5, 0, 5, 0, 0, 8, 9, 1},
                {0, 0, 0, 5, 0, 0, 8, 9, 1}, {0, 0, 0, 5, 0, 0, 8, 9, 1}, {0, 0, 0, 5, 0, 0, 8, 9, 1}};
        HospitalSim.diseaseIcons = new int[]{6, 17, 53, 61, 65, 63, 19, 10, 13, 33, 59, 43, 104, 35, 25, 41, 39, 29, 55, 57, 23, 51, 47,
                27, 4, 45, 15, 37, 8, 21, 49, 31};
        HospitalSim.diseaseLooks = new int[][]{{0, 0}, {0, 0}, {1, 0}, {0, 1}, {1, 0}, {1, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 1},
                {0, 0}, {1, 0}, {0, 0}, {0, 0}, {0, 0}, {1, 0}, {1, 0}, {1, 1}, {0, 0}, {0, 0}, {0, 0}, {1, 0}, {1, 0},
                {1, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {1, 1}, {0, 0}, {1, 0}};
        HospitalSim.diagnosisRequirements = new int[][]{{1, 1}, {1, 14}, {1, 14}, {1, 21}, {1, 14}, {2, 14}, {2, 22}, {2, 14}, {2, 21}, {2, 14},
                {2, 14}, {2, 14}, {2, 21}, {2, 14}, {2, 14}, {2, 22}, {2, 22}, {2, 14}, {2, 14}, {2, 14}, {2, 21},
                {3, 14}, {3, 1}, {3, 21}, {3, 1}, {3, 1}, {3, 22}, {4, 1}, {4, 21}, {4, 22}, {4, 14}, {4, 1}};
        HospitalSim.treatmentRequirements = new int[][]{{1, 24}, {1, 0}, {1, 0}, {1, 19}, {1, 26}, {1, 26}, {1, 4}, {1, 12}, {1, 13}, {1, 15},
                {1, 0}, {1, 16}, {1, 6}, {1, 0}, {1, 11}, {1, 10}, {1, 2}, {1, 0}, {1, 0}, {1, 18}, {1, 25}, {1, 20},
                {1, 9}, {1, 17}, {1, 2}, {1, 9}, {1, 27}, {1, 9}, {1, 28}, {1, 29}, {1, 2}, {1, 23}};
        HospitalSim.diagnosisDurations = new int[]{2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700,
                2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700};
        HospitalSim.treatmentDurations = new int[]{2700, 8100, 8100, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 8100, 2700, 2700, 8100, 2700,
                2700, 2700, 8100, 8100, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700};
        HospitalSim.treatmentFees = new int[]{1200, 1200, 1200, 1200, 1200, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000,
                2000, 2000, 2000, 2000, 2000, 2000, 6000, 6000, 6000, 6000, 6000, 6000, 18000, 18000, 18000, 18000,
                18000};
        HospitalSim.objectTypesByStaffType = new int[][]{{7}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                {1, 21, 22, 14}, {0},
                {25, 26, 4, 12, 13, 15, 16, 11, 10, 28, 23, 4, 27, 29, 24, 18, 19, 6, 17, 20, 2, 9}};
        HospitalSim.staffWageRates = new int[][]{{60, 60}, {60, 60}, {60, 60}, {65, 65}, {75, 75}, {85, 85}, {75, 75}, {200, 200},
                {300, 300}, {400, 400}};
        HospitalSim.staffTypeRanges = new int[][]{{20, 40, 1, 4}, {20, 40, 1, 4}, {20, 40, 1, 4}, {45, 55, 1, 4}, {21, 40, 1, 4},
                {30, 40, 1, 4}, {23, 40, 1, 4}, {25, 50, 1, 4}, {30, 60, 1, 4}, {25, 40, 1, 4}};
        int costTable[][] = {{100, 200, 300}, {100, 200, 300}, {100, 200, 300}, {300, 500, 600}, {500, 1000, 1500},
                {800, 1500, 2000}, {500, 1000, 1500}, {1000, 2000, 2500}, {1200, 2400, 3000}, {1200, 2400, 3000}};
        HospitalSim.objectLabelCounters = new int[][]{{21, 0, 120}, {22, 0, 121}, {14, 0, 98}, {1, 0, 97}, {0, 0, 77}, {23, 0, 122}, {24, 0, 123},
                {25, 0, 124}, {26, 0, 125}, {4, 0, 96}, {12, 0, 126}, {13, 0, 127}, {15, 0, 128}, {16, 0, 129},
                {6, 0, 45}, {11, 0, 153}, {10, 0, 110}, {2, 0, 34}, {9, 0, 23}, {18, 0, 107}, {19, 0, 112},
                {20, 0, 108}, {17, 0, 88}, {27, 0, 155}, {28, 0, 156}, {29, 0, 157}};
        HospitalSim.staffTypeLabelIds = new int[]{19, 42, 52, 132, 53, 54, 55, 56, 76, 104};
        HospitalSim.staffStatusLabelIds = new int[]{72, 59, 58, 60, 72, 138, 59, 19, 40, 41, 72, 72, 72, 72, 74, 72, 74, 58, 72, 58, 59};
        HospitalSim.roomTypeMenuLabelIds = new int[]{19, 20, 21, 22, 77, 23, 24, 93, 62};
        HospitalSim.roomTypeLabelIds = new int[]{19, 40, 41, 22, 77, 23, 42, 93, 62};
        HospitalSim.defaultRoomTypes = new int[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                2};
        System.out.println("GAME2.3750");
        for (int i = 0; i < HospitalSim.diagnosisDurations.length; i++) {
            HospitalSim.diagnosisDurations[i] /= 2;
            HospitalSim.treatmentDurations[i] /= 2;
        }
        System.out.println("GAME2.3756");
        System.gc();
    }

    private static int collectOccupiedSlots(int mask[]) {
        int occupied = 0;
        for (int i = 0; i < HospitalSim.hireCandidates.length; i++) {
            for (int j = 0; j < HospitalSim.hireCandidates[i].length; j++) {
                if (HospitalSim.hireCandidates[i][j][1] == -1) {
                    continue;
                }
                occupied = addOccupied(occupied, mask, HospitalSim.hireCandidates[i][j][15]);
            }
        }

        for (int i = 0; i < HospitalSim.staffCount; i++) {
            occupied = addOccupied(occupied, mask, HospitalSim.staffRecords[i][45]);
        }

        return occupied;
    }

    private static int addOccupied(int occupied, int mask[], int slot) {
        if (slot >= 0) {
            int w = slotWidths[slotWidths.length - 2];
            int o;
            if (slot >= w * 3) {
                o = slot - (2 * w);
                if (mask != null) {
                    mask[o] = 7;
                }
            } else {
                o = slot / 3;
                if (mask != null) {
                    mask[o] |= 1 << (slot % 3);
                }
            }

            occupied |= 1 << o;
        }

        return occupied;
    }

    static int slotToIndex(int s) {
        if (s < 0) {
            return -1;
        } else {
            int w = slotWidths[slotWidths.length - 2];
            int o = s / 3;
            if (s >= w * 3) {
                o = s - 2 * w;
            }

            return o;
        }
    }

    private static int slotSubIndex(int s) {
        if (s < 0) {
            return -1;
        } else {
            int w = slotWidths[slotWidths.length - 2];
            int o = s % 3;
            if (s >= w * 3) {
                o = 0;
            }

            return o;
        }
    }

    private static int indexToSlot(int max) {
        int w = slotWidths[slotWidths.length - 2];
        int r = HospitalSim.randomInRange(0, max - 1);
        int s;
        if (r >= w) {
            s = r + 2 * w;
        } else {
            s = r * 3 + HospitalSim.randomInRange(0, 2);
        }

        return s;
    }

    static boolean queueMessage(int id) {
        if (queuedMessageCount < 10) {
            for (int i = 0; i < queuedMessageCount; i++) {
                if (queuedMessageIds[i] == id) {
                    return true;
                }
            }

            queuedMessageIds[queuedMessageCount++] = id;
            return true;
        } else {
            return false;
        }
    }

    /**
     * messageLines must have at least as many entries as the source row.
     */
    static void showLabelMessage(int sourceIndex) {
        for (int i = 0; i < HospitalSim.labels[sourceIndex].length; i++) {
            messageLines[i].setLength(0);
            messageLines[i].append(HospitalSim.labels[sourceIndex][i]);
        }

        openMessageBox(HospitalSim.labels[sourceIndex].length);
    }

    static void openMessageBox(int lines) {
        messageLineCount = lines;
        messageBoxWidth = 0;
        HospitalSim.selectFont(1);
        for (int i = 0; i < lines; i++) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(messageLines[i]);
            int textW = GameCanvas.measureText(HospitalSim.font);
            if (textW > messageBoxWidth) {
                messageBoxWidth = textW;
            }
        }

        messageFirstLine = 0;
        int maxLines = lines;
        if (lines > 5) {
            maxLines = 5;
        }

        messageBoxWidth += 10;
        messageBoxHeight = 5 + 33;
        messageBoxHeight += (1 + HospitalSim.font.cellHeight) * maxLines;
        messageBoxX = 128 - messageBoxWidth >> 1;
        messageBoxY = 149 - messageBoxHeight >> 1;
        if ((messagePromptFlags & 3) != 0) {
            messageBoxY -= 3 * (1 + HospitalSim.font.cellHeight);
        }

        HospitalSim.cursorIndex = 0;
        playSound(4);
    }

    static void drawMessageBox() {
        int h = messageBoxHeight;
        int lines = messageLineCount;
        if ((messagePromptFlags & 3) != 0) {
            h += 3 * (1 + HospitalSim.font.cellHeight);
        }

        if ((messagePromptFlags & 4) != 0) {
            h += 2 * (1 + HospitalSim.font.cellHeight);
        }

        if (messageLineCount > 5) {
            lines = 5;
            if (messageFirstLine + 5 > messageLineCount) {
                lines = messageLineCount - messageFirstLine;
            }
        }

        HospitalSim.redrawNeeded = false;
        HospitalSim.fullRedraw = false;
        drawBox(messageBoxX, messageBoxY, messageBoxWidth, h);
        int y = messageBoxY + 10 + 1 + 9;
        HospitalSim.selectFont(1);
        TextStyle.alignment = 1;
        for (int i = 0; i < lines; i++) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(messageLines[messageFirstLine + i]);
            GameCanvas.drawText(HospitalSim.font, 64, y);
            y += 1 + HospitalSim.font.cellHeight;
        }

        if (messageFirstLine > 0) {
            drawCursorIcon(2, 2, 64, messageBoxY + 1);
        }

        if (messageFirstLine < messageLineCount - 5) {
            drawCursorIcon(3, 3, 64, messageBoxY + h - 1);
        }

        if ((messagePromptFlags & 3) != 0) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(HospitalSim.labels[187][0]);
            GameCanvas.drawText(HospitalSim.font, 64, y);
            y += (1 + HospitalSim.font.cellHeight) << 1;
            HospitalSim.requestSoftkeys(3, 2);
            if (HospitalSim.isKeyPressed(65648)) {
                messagePromptFlags = 0;
                messageLineCount = 0;
                HospitalSim.redrawNeeded = true;
                HospitalSim.fullRedraw = true;
                if (HospitalSim.isKeyPressed(65584)) {
                    HospitalSim.listedRoomType = 2;
                    HospitalSim.roomListFloor = promptRoomLocation[0];
                    HospitalSim.roomsByType[2][0] = promptRoomLocation[1];
                    HospitalSim.cursorIndex = 0;
                    HospitalSim.changeScreenState(50);
                }

                GameCanvas.pressedKeys &= ~0x10070;
            }
        }

        if ((messagePromptFlags & 4) != 0) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(HospitalSim.labels[116][0]);
            GameCanvas.drawText(HospitalSim.font, 64, y);
            HospitalSim.requestSoftkeys(3, 2);
            if (HospitalSim.isKeyPressed(65648)) {
                messagePromptFlags = 0;
                messageLineCount = 0;
                HospitalSim.redrawNeeded = true;
                HospitalSim.fullRedraw = true;
                if (HospitalSim.isKeyPressed(65584)) {
                    if (HospitalSim.currentFloor != promptRoomLocation[0] || HospitalSim.currentRoom != promptRoomLocation[1]) {
                        HospitalSim.goToRoom(promptRoomLocation[0], promptRoomLocation[1], false);
                    }

                    HospitalSim.changeScreenState(30);
                    for (int i = 0; i < HospitalSim.targetListCount; i++) {
                        if (HospitalSim.targetList[i][0] == 0) {
                            HospitalSim.targetListRow = i;
                        }
                    }
                }

                GameCanvas.pressedKeys &= ~0x10070;
                if (HospitalSim.tryUnlockHelp(2)) {
                    // Completes the help-2 record that tryUnlockHelp has just queued: the flag 1,
                    // then the name of staff member 2.
                    HospitalSim.messageData[HospitalSim.messageDataLength++] = 1;
                    HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[2][31];
                    HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[2][32];
                    if (HospitalSim.clockHour < 17) {
                        HospitalSim.clockHour = 17;
                    }
                }
            }
        }

        if (HospitalSim.isKeyPressed(8193) && messageFirstLine >= 5) {
            messageFirstLine -= 5;
        }

        if (HospitalSim.isKeyPressed(524290) && messageFirstLine < messageLineCount - 5) {
            messageFirstLine += 5;
        }

        if (HospitalSim.isKeyPressed(65584)) {
            messageLineCount = 0;
            GameCanvas.pressedKeys &= ~0x10030;
            HospitalSim.redrawNeeded = true;
            HospitalSim.fullRedraw = true;
        }
    }

    static void drawBox(int x, int y, int w, int h) {
        drawBoxBorder(x, y, w, h, 3);
    }

    static void drawBoxBorder(int x, int y, int w, int h, int border) {
        drawNineSlice(HospitalSim.spriteSheets[0][0], 5, 6, x - border, y - border, w + (border << 1), h + (border << 1));
        GameCanvas.fillRect(x, y, w, h, -1);
    }

    static void loadSoundTracks() {
        soundTracks = new Sound[7];
        soundTracks[0] = GameCanvas.loadSound("/ab.mid");
        soundTracks[1] = GameCanvas.loadSound("/ac.mid");
        soundTracks[2] = GameCanvas.loadSound("/ad.mid");
        soundTracks[3] = GameCanvas.loadSound("/ae.mid");
        soundTracks[4] = GameCanvas.loadSound("/af.mid");
        soundTracks[5] = GameCanvas.loadSound("/ag.mid");
    }

    static void playSound(int track) {
        long now;
        if ((now = System.currentTimeMillis()) - lastSoundTime >= 500L ||
                lastSoundTime == -1L ||
                track == 0) {
            lastSoundTime = now;
            int i = 0;
            for (i = 0; i < soundTracks.length; i++) {
                if (i == track || soundTracks[i] == null) {
                    continue;
                }

                GameCanvas.stopSound(soundTracks[i]);
            }

            GameCanvas.playSound(soundTracks[track], track == 0 ? -1 : 1);
        }
    }

    static void stopTrack(int track) {
        GameCanvas.stopSound(soundTracks[track]);
    }

    /**
     * Works through each pending pairing (field 60). At 25% chance a rejection message is posted,
     * otherwise the two are linked and a success message is posted. Same value in field 36, an
     * existing link either way, or a tutorial timer not yet started forces the link.
     */
    static void processPairings() {
        for (int i = 0; i < HospitalSim.staffCount; i++) {
            int partner;
            if ((partner = HospitalSim.staffRecords[i][60]) == -1) {
                continue;
            }
            int positionX = HospitalSim.staffRecords[i][38];
            int positionY = HospitalSim.staffRecords[partner][38];
            boolean changed = false;
            int chance = 25;
            if (HospitalSim.staffRecords[i][36] == HospitalSim.staffRecords[partner][36]) {
                chance = -1;
            }

            if (HospitalSim.isProblemSolvedBy(i, partner)) {
                chance = -1;
            }

            if (HospitalSim.isProblemSolvedBy(partner, i)) {
                chance = -1;
            }

            if (HospitalSim.helpEnabled &&
                    HospitalSim.help26Timer <= 0) {
                chance = -1;
            }

            int links = 0;
            if (HospitalSim.hasProblem(i)) {
                links = 2;
            }

            if (HospitalSim.hasProblem(partner)) {
                links |= 8;
            }

            if (HospitalSim.randomInRange(1, 100) < chance) {
                if (HospitalSim.tryStartMessageRecord(4)) {
                    if (!HospitalSim.hasProblem(i) &&
                            (links & 2) != 0) {
                        links &= ~2;
                    }

                    if (!HospitalSim.hasProblem(partner) &&
                            (links & 8) != 0) {
                        links &= ~8;
                    }

                    changed = true;
                    HospitalSim.messagePopupPending = true;
                    HospitalSim.messageData[HospitalSim.messageDataLength++] = links;
                }
            } else {
                pairStaff(i, partner);
                if (HospitalSim.tryStartMessageRecord(16)) {
                    if (!HospitalSim.hasProblem(i) &&
                            (links & 2) != 0) {
                        links = links & ~2 | 1;
                    }

                    if (!HospitalSim.hasProblem(partner) &&
                            (links & 8) != 0) {
                        links = links & ~8 | 4;
                    }

                    changed = true;
                    HospitalSim.messagePopupPending = true;
                    HospitalSim.messageData[HospitalSim.messageDataLength++] = links;
                    HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[i][38] - positionX;
                    HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[partner][38] - positionY;
                }
            }

            if (changed) {
                HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[i][31];
                HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[i][32];
                HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[partner][31];
                HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[partner][32];
            }

            HospitalSim.staffRecords[i][60] = -1;
            HospitalSim.staffRecords[partner][60] = -1;
        }

    }

    private static void pairStaff(int staff, int partner) {
        if (HospitalSim.isPaired(staff)) {
            unpairPartner(staff, HospitalSim.partnerOf(staff));
        }

        if (HospitalSim.isPaired(partner)) {
            unpairPartner(partner, HospitalSim.partnerOf(partner));
        }

        clearPairingFields(staff);
        clearPairingFields(partner);
        HospitalSim.staffRecords[staff][54] = 32;
        HospitalSim.staffRecords[partner][54] = 32;
        HospitalSim.staffRecords[staff][59] = 100;
        HospitalSim.staffRecords[partner][59] = 100;
        HospitalSim.staffRecords[staff][53] = partner;
        HospitalSim.staffRecords[partner][53] = staff;
        refreshSchedule(staff);
        refreshSchedule(partner);
        refreshStats(staff);
        refreshStats(partner);
    }

    private static void unpairPartner(int staff, int oldPartner) {
        if (oldPartner < 0) {
            return;
        }

        clearPairingFields(oldPartner);
        refreshStats(oldPartner);
        if (HospitalSim.tryStartMessageRecord(32)) {
            HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[oldPartner][31];
            HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[oldPartner][32];
            HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[staff][31];
            HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[staff][32];
        }

        refreshSchedule(oldPartner);
    }

    private static void clearPairingFields(int staff) {
        int i = 0;
        for (int j = 0; i < 2; j += 2) {
            HospitalSim.staffRecords[staff][0 + (j + 54)] = 0;
            HospitalSim.staffRecords[staff][0 + (j + 53)] = -1;
            i++;
        }

        HospitalSim.staffRecords[staff][68] = 0;
        HospitalSim.staffRecords[staff][69] = 0;
    }

    static void refreshStats(int staff) {
        int access = HospitalSim.staffRecords[staff][54];
        int statA = 100;
        int statB = 0;
        int i;
        if (HospitalSim.isPaired(staff)) {
            HospitalSim.clampAffinityAndSync(staff);
            for (i = 0; i < 5; i++) {
                if (access == 4 << i) {
                    statA += HospitalSim.RELATIONSHIP_STAFF_MOOD[i];
                }
            }
        } else {
            statA -= 50;
        }

        if (HospitalSim.hasProblem(staff)) {
            statB -= 50;
        }

        HospitalSim.staffRecords[staff][39] = statA;
        HospitalSim.staffRecords[staff][41] = statB;
        if (statB == 0) {
            HospitalSim.staffRecords[staff][40] = 0;
        }

        HospitalSim.recomputeMood(staff);
    }

    /**
     * Keeps drawing slots while none is set, until pickSlot gives up (every slot taken). When
     * paired, a slot already linked to the partner is refused, unless affinity has reached the top
     * threshold.
     */
    private static void refreshSchedule(int staff) {
        if (HospitalSim.staffRecords[staff][43] == -1) {
            boolean startOpen = HospitalSim.isPaired(staff);
            int group = HospitalSim.partnerOf(staff);
            while (HospitalSim.staffRecords[staff][43] == -1 &&
                    (!startOpen || HospitalSim.staffRecords[staff][59] < HospitalSim.relationshipLevelThresholds[HospitalSim.relationshipLevelThresholds.length - 1])) {
                HospitalSim.staffRecords[staff][43] = pickSlot(HospitalSim.staffRecords[staff], 0);
                HospitalSim.staffRecords[staff][44] = 0;
                if (HospitalSim.staffRecords[staff][43] == -1) {
                    break;
                }
                if (startOpen &&
                        HospitalSim.isProblemSolvedBy(staff, group)) {
                    HospitalSim.staffRecords[staff][43] = -1;
                }
            }

            HospitalSim.staffRecords[staff][44] = slotCostTier(HospitalSim.staffRecords[staff][43]);
        } else if (HospitalSim.isPaired(staff)) {
            maybeRelink(staff, HospitalSim.partnerOf(staff));
        }
    }

    private static void maybeRelink(int staff, int partner) {
        if (HospitalSim.isProblemSolvedBy(staff, partner)) {
            HospitalSim.clearProblem(staff);
        }
    }

    /**
     * Any real slot costs 3, or 2 once 16 days have passed without a new problem.
     */
    static int slotCostTier(int slot) {
        if (slot == -1) {
            return 0;
        }

        int c = 3;
        if (HospitalSim.daysSinceProblem >= 16) {
            c = 2;
        }

        return c;
    }

    private static int pickSlot(int values[], int offset) {
        int slot = -1;
        int tier = 0;
        for (int i = 0; i < HospitalSim.REPUTATION_TIERS.length; i++) {
            if (HospitalSim.reputation >= HospitalSim.REPUTATION_TIERS[i]) {
                tier = i;
            }
        }

        int max = slotWidths[tier] - 1;
        int mask = collectOccupiedSlots(null);
        int tries = 0;
        while (slot == -1) {
            slot = HospitalSim.randomInRange(0, max);
            if (offset == 0 &&
                    (mask & 1 << slot) != 0) {
                slot = -1;
                if (++tries >= 50) {
                    return -1;
                }

                continue;
            }

            for (int j = 0; j < 2; j++) {
                if (values[45 + j - offset] == slot) {
                    slot = -1;
                }
            }
        }

        return slot;
    }

    static void snapOrStep(int npc[], int speed, int characterKind) {
        if (npc[0] != HospitalSim.currentFloor ||
                npc[1] != HospitalSim.currentRoom ||
                npc[11] == npc[3] &&
                        npc[12] == npc[4]) {
            npc[17] = 0;
            npc[18] = 0;
            if (npc[13] == 18) {
                int targetX = npc[23];
                int targetY = npc[24];
                npc[0] = targetX;
                npc[1] = targetY;
                int roomType;
                HospitalSim.findRoomDoor(roomType = HospitalSim.roomData[targetX][targetY][0], false);
                npc[3] = HospitalSim.roomEntryX;
                npc[4] = HospitalSim.roomEntryY;
                npc[11] = npc[14];
                npc[12] = npc[15];
                npc[13] = npc[16];
                HospitalSim.setAction(npc, 0);
            } else {
                npc[3] = npc[11];
                npc[4] = npc[12];
                snapSprite(npc, characterKind);
                HospitalSim.setAction(npc, npc[13]);
            }

            return;
        }
        if (npc[17] == 0 && npc[18] == 0) {
            npc[19] = 0;
            if (npc[3] < npc[11]) {
                npc[17] = 1;
                return;
            }

            if (npc[3] > npc[11]) {
                npc[17] = -1;
                return;
            }

            if (npc[4] < npc[12]) {
                npc[18] = 1;
                return;
            }

            if (npc[4] > npc[12]) {
                npc[18] = -1;
            }

            return;
        }
        if (npc[17] > 0) {
            npc[8] = 0;
            npc[17] += speed;
            if (npc[17] >= 16) {
                npc[3]++;
                npc[17] = 0;
                npc[18] = 0;
            }

            return;
        }
        if (npc[17] < 0) {
            npc[8] = 0;
            npc[17] -= speed;
            if (npc[17] <= -16) {
                npc[3]--;
                npc[17] = 0;
                npc[18] = 0;
            }

            return;
        }
        if (npc[18] > 0) {
            npc[8] = 0;
            npc[18] += speed;
            if (npc[18] >= 16) {
                npc[4]++;
                npc[17] = 0;
                npc[18] = 0;
            }

            return;
        }
        if (npc[18] < 0) {
            npc[8] = 1;
            npc[18] -= speed;
            if (npc[18] <= -16) {
                npc[4]--;
                npc[17] = 0;
                npc[18] = 0;
            }

        }
    }

    private static void snapSprite(int npc[], int characterKind) {
        int room = npc[0];
        int layout = npc[1];
        int staff = npc[7];
        if (staff < 0) {
            return;
        }

        int base = staff * 12;
        int theme;
        if ((theme = HospitalSim.roomObjectRecords[room][layout][0 + base]) == 9) {
            if (characterKind == 2) {
                npc[3] = HospitalSim.getObjectPlacementAt(staff, 1, room, layout);
                npc[4] = 3 + HospitalSim.getObjectPlacementAt(staff, 2, room, layout);
            } else {
                npc[3] = 3 + HospitalSim.getObjectPlacementAt(staff, 1, room, layout);
                npc[4] = 3 + HospitalSim.getObjectPlacementAt(staff, 2, room, layout);
            }

            return;
        }
        if (theme == 0) {
            int midX = HospitalSim.getObjectPlacementAt(staff, 1, room, layout);
            int midY = HospitalSim.getObjectPlacementAt(staff, 2, room, layout);
            npc[3] = 4 + midX;
            npc[4] = 1 + midY;
            if (characterKind == 2) {
                for (int s = 0; s < 3; s++) {
                    if (HospitalSim.roomObjectRecords[room][layout][8 + base + s] == npc[29]) {
                        npc[3] = midX + ObjectData.seatOffsets[s << 1];
                        npc[4] = midY + ObjectData.seatOffsets[(s << 1) + 1];
                        return;
                    }
                }

            }

            return;
        }
        if (theme == 7) {
            npc[3] = HospitalSim.getObjectPlacementAt(staff, 1, room, layout);
            npc[4] = HospitalSim.getObjectPlacementAt(staff, 2, room, layout);
            return;
        }
        if (HospitalSim.testBit(theme, HospitalSim.bedTypeMask)) {
            npc[3] = HospitalSim.getObjectPlacementAt(staff, 1, room, layout);
            npc[4] = HospitalSim.getObjectPlacementAt(staff, 2, room, layout);
            if (characterKind == 2) {
                npc[3]++;
                npc[4] += 3;
            } else {
                npc[3] += 4;
                npc[4] += 3;
            }

            return;
        }
        if (HospitalSim.testBit(theme, HospitalSim.animatedTypeMask)) {
            npc[3] = HospitalSim.getObjectPlacementAt(staff, 1, room, layout);
            npc[4] = HospitalSim.getObjectPlacementAt(staff, 2, room, layout);
            if (characterKind == 2) {
                npc[3]++;
                npc[4] += 3;
            } else {
                npc[3] += 5;
                npc[4] += 3;
            }

            return;
        }
        if ((ObjectData.objectDefs[theme][2] & 3) != 0) {
            if (characterKind == 1) {
                npc[3] = HospitalSim.getObjectPlacementAt(staff, 1, room, layout) + ObjectData.objectDefs[theme][3];
                npc[4] = HospitalSim.getObjectPlacementAt(staff, 2, room, layout) + ObjectData.objectDefs[theme][4] - 1;
            } else {
                npc[3] = HospitalSim.getObjectPlacementAt(staff, 1, room, layout);
                npc[4] = HospitalSim.getObjectPlacementAt(staff, 2, room, layout) + (ObjectData.objectDefs[theme][4] - 1);
            }

            return;
        }
        npc[3] = HospitalSim.getObjectPlacementAt(staff, 1, room, layout);
        npc[4] = HospitalSim.getObjectPlacementAt(staff, 2, room, layout) + ObjectData.objectDefs[theme][4];
        if (characterKind == 2) {
            npc[3] += ObjectData.objectDefs[theme][3] - 1;
        }

        if (theme == 31 ||
                theme == 14) {
            npc[4]--;
        }
    }

    /**
     * Books a use slot on the object (characterKind 2) or sets its user, then sets the walk target
     * beside it. A target in another room sends the character to that room's door first, using
     * action 18.
     */
    static boolean sendToObject(int floor, int room, int objectIndex, int character[], int action, int characterIndex, int characterKind) {
        int base = objectIndex * 12;
        int theme = HospitalSim.roomObjectRecords[floor][room][0 + base];
        int ownerRoom = HospitalSim.roomData[floor][room][0];
        if (characterKind == 2) {
            if (HospitalSim.roomObjectRecords[floor][room][1 + base] <= 0) {
                return false;
            }

            int slot = -1;
            int index = 8 + base;
            for (int i = 0; i < 3; i++) {
                if (HospitalSim.roomObjectRecords[floor][room][index] == -1) {
                    slot = index;
                    break;
                }

                index++;
            }

            if (slot == -1) {
                return false;
            }

            HospitalSim.roomObjectRecords[floor][room][slot] = characterIndex;
            if (theme == 8) {
                HospitalSim.useSpecialObject();
            }

            if (theme != 5 && theme != 7 &&
                    theme != 8 && (
                    ownerRoom == 1 || ownerRoom == 2)) {
                boolean consume = true;
                if (HospitalSim.roomObjectRecords[floor][room][1 + base] > 10 &&
                        HospitalSim.roomObjectRecords[floor][room][1 + base] - 1 <= 10) {
                    consume = false;
                }

                if (HospitalSim.bookingCount > 0 &&
                        theme == 1 &&
                        !HospitalSim.helpShown[2]) {
                    consume = false;
                }

                if (!consume && messageLineCount == 0) {
                    consume = true;
                    int count = 0;
                    messageLines[count++].setLength(0);
                    messageLines[0].append(HospitalSim.entryLabels[floor][room]);
                    for (int i = 0; i < HospitalSim.labels[117].length; i++) {
                        messageLines[count].setLength(0);
                        messageLines[count++].append(HospitalSim.labels[117][i]);
                    }

                    messagePromptFlags = 4;
                    promptRoomLocation[0] = floor;
                    promptRoomLocation[1] = room;
                    openMessageBox(count);
                }

                if (consume) {
                    HospitalSim.roomObjectRecords[floor][room][1 + base]--;
                    if (HospitalSim.dayNumber <= 14 &&
                            HospitalSim.roomObjectRecords[floor][room][1 + base] == 0) {
                        HospitalSim.roomObjectRecords[floor][room][1 + base] = 1;
                    }

                }
            }
        } else {
            HospitalSim.roomObjectRecords[floor][room][7 + base] = characterIndex;
        }

        int visual = ObjectData.objectDefs[theme][2];
        int x;
        int y;
        if (theme == 9) {
            x = HospitalSim.getObjectPlacementAt(objectIndex, 1, floor, room);
            y = HospitalSim.getObjectPlacementAt(objectIndex, 2, floor, room);
            if (characterKind == 2) {
                x += 0;
                y += 4;
            } else {
                x += 3;
                y += 4;
            }
        } else if (theme == 0) {
            x = HospitalSim.getObjectPlacementAt(objectIndex, 1, floor, room) + 4;
            y = HospitalSim.getObjectPlacementAt(objectIndex, 2, floor, room) + 2;
            if (characterKind == 2) {
                for (int i = 0; i < 3; i++) {
                    if (HospitalSim.roomObjectRecords[floor][room][base + 8 + i] == character[29]) {
                        x = HospitalSim.getObjectPlacementAt(objectIndex, 1, floor, room) + ObjectData.useOffsets[i << 1];
                        y = HospitalSim.getObjectPlacementAt(objectIndex, 2, floor, room) + ObjectData.useOffsets[(i << 1) + 1];
                    }
                }

            }
        } else if (HospitalSim.testBit(theme, HospitalSim.bedTypeMask)) {
            if (characterKind == 2) {
                x = HospitalSim.getObjectPlacementAt(objectIndex, 1, floor, room);
                y = HospitalSim.getObjectPlacementAt(objectIndex, 2, floor, room) + 4;
            } else {
                x = HospitalSim.getObjectPlacementAt(objectIndex, 1, floor, room) + 3;
                y = HospitalSim.getObjectPlacementAt(objectIndex, 2, floor, room) + 3;
            }

        } else if (HospitalSim.testBit(theme, HospitalSim.animatedTypeMask)) {
            if (characterKind == 2) {
                x = HospitalSim.getObjectPlacementAt(objectIndex, 1, floor, room);
                y = HospitalSim.getObjectPlacementAt(objectIndex, 2, floor, room) + 4;
            } else {
                x = HospitalSim.getObjectPlacementAt(objectIndex, 1, floor, room) + 5;
                y = HospitalSim.getObjectPlacementAt(objectIndex, 2, floor, room) + 3;
            }

        } else if ((visual & 3) != 0) {
            if (characterKind == 1) {
                x = HospitalSim.getObjectPlacementAt(objectIndex, 1, floor, room) + ObjectData.objectDefs[theme][3];
            } else {
                x = HospitalSim.getObjectPlacementAt(objectIndex, 1, floor, room) - 1;
            }

            y = HospitalSim.getObjectPlacementAt(objectIndex, 2, floor, room) + ObjectData.objectDefs[theme][4];
        } else {
            x = HospitalSim.getObjectPlacementAt(objectIndex, 1, floor, room);
            y = HospitalSim.getObjectPlacementAt(objectIndex, 2, floor, room) + ObjectData.objectDefs[theme][4];
            if (characterKind == 2) {
                x += ObjectData.objectDefs[theme][3] - 1;
            }

        }
        int baseX = HospitalSim.getObjectPlacementAt(objectIndex, 1, floor, room);
        int baseY = HospitalSim.getObjectPlacementAt(objectIndex, 2, floor, room);
        int width = ObjectData.objectDefs[theme][3];
        int height = ObjectData.objectDefs[theme][4];
        if (theme != 8 && theme == 7)
            y -= ObjectData.objectDefs[7][4];
        if ((visual & 12) != 0) {
            int minY = HospitalSim.roomLayouts[ownerRoom][3];
            int maxY = (HospitalSim.roomLayouts[ownerRoom][7] - 1) - HospitalSim.roomLayouts[ownerRoom][5];
            if (y == baseY && y > minY) {
                y--;
            }

            if (y == (baseY + height) - 1 && y < maxY) {
                y++;
            }

        }
        if ((visual & 3) != 0) {
            int maxX = HospitalSim.roomLayouts[ownerRoom][6] - 1 - HospitalSim.roomLayouts[ownerRoom][4];
            // This pulls x left, off the object's left edge, while the room goes on further left.
            if (x == baseX && x > HospitalSim.roomLayouts[ownerRoom][2]) {
                x--;
            }

            if (x == (baseX + width) - 1 && x < maxX) {
                x++;
            }

        }
        character[11] = x;
        character[12] = y;
        HospitalSim.stepOutOfSlot(character, characterKind);
        character[7] = objectIndex;
        character[13] = action;
        if (character[0] != floor || character[1] != room) {
            int doorRoom;
            HospitalSim.findRoomDoor(doorRoom = HospitalSim.roomData[character[0]][character[1]][0], true);
            character[11] = HospitalSim.roomEntryX;
            character[12] = HospitalSim.roomEntryY;
            character[14] = x;
            character[15] = y;
            character[23] = floor;
            character[24] = room;
            character[16] = character[13];
            character[13] = 18;
        }
        HospitalSim.setAction(character, 0);
        return true;
    }

    static void drawRoomInfo() {
        int type = HospitalSim.selectedStaff * 12;
        int view = HospitalSim.roomObjectRecords[HospitalSim.currentFloor][HospitalSim.currentRoom][0 + type];
        int tileIndex = HospitalSim.roomObjectRecords[HospitalSim.currentFloor][HospitalSim.currentRoom][2 + type] - 1;
        int price = HospitalSim.getRefund(view, tileIndex);
        int maxStaff = tileIndex + 1;
        int roomClass = HospitalSim.roomData[HospitalSim.currentFloor][HospitalSim.currentRoom][0];
        HospitalSim.selectFont(1);
        int lineHeight = HospitalSim.font.cellHeight + 1;
        int rows = 20 + lineHeight * 4;
        if (roomClass == 1 || roomClass == 2) {
            rows += lineHeight;
        }

        if (HospitalSim.testBit(view, HospitalSim.machineTypeMask)) {
            maxStaff = ObjectData.objectLevels[view] + 1;
        }

        drawBox(12, 40, 98, rows);
        int ty = 50;
        TextStyle.alignment = 1;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(HospitalSim.labels[179][0]).append(":");
        if (roomClass == 1)
            GameCanvas.textBuffer.append(HospitalSim.labels[193][tileIndex]);
        GameCanvas.textBuffer.append(HospitalSim.labels[ObjectData.nameIds[view]][0]);
        GameCanvas.drawText(HospitalSim.font, 64, ty);
        ty += lineHeight;
        if (roomClass == 1 ||
                roomClass == 2) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(HospitalSim.labels[188][0]).append(":");
            GameCanvas.textBuffer.append((HospitalSim.roomObjectRecords[HospitalSim.currentFloor][HospitalSim.currentRoom][1 + type] * 100) / 100).append('%');
            GameCanvas.drawText(HospitalSim.font, 64, ty);
            ty += lineHeight;
        }

        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(HospitalSim.labels[27][0]).append(":");
        int statusIndex = 59;
        if ((roomClass == 1 ||
                roomClass == 2) &&
                HospitalSim.roomObjectRecords[HospitalSim.currentFloor][HospitalSim.currentRoom][1 + type] <= 0) {
            statusIndex = 181;
            for (int n = 8; n < 11; n++) {
                if (HospitalSim.roomObjectRecords[HospitalSim.currentFloor][HospitalSim.currentRoom][n + type] != -1) {
                    statusIndex = 59;
                }
            }

        }
        if (HospitalSim.roomObjectRecords[HospitalSim.currentFloor][HospitalSim.currentRoom][11 + type] != -1) {
            statusIndex = 180;
        }

        GameCanvas.textBuffer.append(HospitalSim.labels[statusIndex][0]);
        GameCanvas.drawText(HospitalSim.font, 64, ty);
        ty += lineHeight;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(HospitalSim.labels[139][0]).append(":").append(maxStaff);
        GameCanvas.drawText(HospitalSim.font, 64, ty);
        ty += lineHeight;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(HospitalSim.labels[152][0]).append(":").append(HospitalSim.currencySymbol).append(price);
        GameCanvas.drawText(HospitalSim.font, 64, ty);
        HospitalSim.drawSoftkeys(5, -1);
        if (HospitalSim.isKeyPressed(65584)) {
            HospitalSim.changeScreenState(0);
        }

    }

    static void generateStaff(int role, int candidateSlot) {
        int tagIndex = -1;
        int slotMasks[] = new int[20];
        int firstName;
        int lastName;
        do {
            if (role != 0 && (role < 4 || role > 6)) {
                firstName = HospitalSim.randomInRange(0, 40);
            } else {
                firstName = HospitalSim.randomInRange(41, 76);
            }
            lastName = GameCanvas.abs(GameCanvas.nextRandom()) % 84;
        } while (HospitalSim.isNameTaken(firstName, lastName));
        HospitalSim.hireCandidates[role][candidateSlot][1] = firstName;
        HospitalSim.hireCandidates[role][candidateSlot][2] = lastName;
        if (firstName >= 41) {
            HospitalSim.hireCandidates[role][candidateSlot][4] = 1;
        } else {
            HospitalSim.hireCandidates[role][candidateSlot][4] = 0;
        }

        HospitalSim.hireCandidates[role][candidateSlot][3] = HospitalSim.randomInRange(HospitalSim.staffTypeRanges[role][0], HospitalSim.staffTypeRanges[role][1]);
        int v = HospitalSim.staffTypeRanges[role][2];
        HospitalSim.hireCandidates[role][candidateSlot][5] = v;
        HospitalSim.hireCandidates[role][candidateSlot][12] = 0;
        HospitalSim.hireCandidateSprites[role][candidateSlot] = -1;
        if (role == 1) {
            tagIndex = HospitalSim.randomInRange(0, 0);
            HospitalSim.hireCandidateSprites[role][candidateSlot] = 512 + tagIndex + 1;
        }
        if (role == 2) {
            tagIndex = HospitalSim.randomInRange(0, 0);
            HospitalSim.hireCandidateSprites[role][candidateSlot] = 1536 + tagIndex + 1;
        }
        if (tagIndex == -1) {
            boolean retry = true;
            while (retry) {
                if (role >= 7 &&
                        role <= 8) {
                    tagIndex = HospitalSim.randomInRange(0, 7);
                    HospitalSim.hireCandidateSprites[role][candidateSlot] = 256 + tagIndex + 1;
                } else if (role == 0) {
                    tagIndex = HospitalSim.randomInRange(0, 9);
                    HospitalSim.hireCandidateSprites[role][candidateSlot] = 896 + tagIndex + 1;
                } else if (role == 3) {
                    tagIndex = HospitalSim.randomInRange(0, 0);
                    HospitalSim.hireCandidateSprites[role][candidateSlot] = 1152 + tagIndex + 1;
                } else if (role == 9) {
                    tagIndex = HospitalSim.randomInRange(0, 7);
                    HospitalSim.hireCandidateSprites[role][candidateSlot] = 768 + tagIndex + 1;
                } else {
                    tagIndex = HospitalSim.randomInRange(0, 9);
                    HospitalSim.hireCandidateSprites[role][candidateSlot] = 128 + tagIndex + 1;
                }
                retry = false;
                if (role != 3) {
                    for (int i = 0; i < 3; i++) {
                        if (i != candidateSlot &&
                                HospitalSim.hireCandidates[role][i][1] != -1 &&
                                HospitalSim.hireCandidateSprites[role][i] == HospitalSim.hireCandidateSprites[role][candidateSlot]) {
                            retry = true;
                        }
                    }
                }
            }
        }
        HospitalSim.hireCandidates[role][candidateSlot][15] = -1;
        int need = HospitalSim.randomInRange(1, 1);
        int done = 0;
        for (int i = 0; i < HospitalSim.REPUTATION_TIERS.length; i++) {
            if (HospitalSim.reputation >= HospitalSim.REPUTATION_TIERS[i]) {
                done = i;
            }
        }

        int limit = slotWidths[done];
        for (int i = 0; i < 20; i++) {
            slotMasks[i] = 0;
        }

        int occupied = collectOccupiedSlots(slotMasks);
        int attempt = 0;
        while (attempt < need) {
            boolean someFull = (occupied & (1 << limit) - 1) == (1 << limit) - 1;
            boolean allFull = true;
            for (int i = 0; i < limit; i++) {
                if (slotMasks[i] != 7) {
                    allFull = false;
                }
            }
            int slot = -1;
            while (slot == -1) {
                if (HospitalSim.helpEnabled &&
                        HospitalSim.hiredRole1 == 0 &&
                        role == 1) {
                    int offset = HospitalSim.randomInRange(0, 2);
                    slot = 0 + offset;
                    if ((slotMasks[0] & 7) != 7 &&
                            (slotMasks[0] & 1 << offset) != 0) {
                        slot = -1;
                    }
                    continue;
                }
                slot = indexToSlot(limit);
                int w = slotSubIndex(slot);
                int level = slotToIndex(slot);
                if (!someFull) {
                    if ((occupied & 1 << level) != 0) {
                        slot = -1;
                    }
                } else if (!allFull &&
                        (slotMasks[level] & 1 << w) != 0) {
                    slot = -1;
                }
                if (HospitalSim.helpEnabled &&
                        HospitalSim.hiredRole1 == 0 &&
                        role != 1 &&
                        level == 0) {
                    slot = -1;
                }
            }
            HospitalSim.hireCandidates[role][candidateSlot][45 + attempt - 30] = slot;
            occupied = addOccupied(occupied, slotMasks, slot);
            attempt++;
        }
        for (int i = need; i < 2; i++) {
            HospitalSim.hireCandidates[role][candidateSlot][45 + i - 30] = -1;
        }
        int pickedSlot = pickSlot(HospitalSim.hireCandidates[role][candidateSlot], 30);
        HospitalSim.hireCandidates[role][candidateSlot][14] = slotCostTier(pickedSlot);
        HospitalSim.hireCandidates[role][candidateSlot][13] = pickedSlot;
        for (int i = 0; i < 5; i++) {
            HospitalSim.hireCandidates[role][candidateSlot][47 + i - 30] = -1;
        }
        if (role >= 4) {
            int offset = 0;
            int first = -1;
            for (int i = 0; i < HospitalSim.objectTypesByStaffType[role].length; i++) {
                if (HospitalSim.testBit(1 << HospitalSim.objectTypesByStaffType[role][i], HospitalSim.bedTypeMask | HospitalSim.machineTypeMask)) {
                    if (first == -1) {
                        first = HospitalSim.objectTypesByStaffType[role][i];
                    }
                    HospitalSim.hireCandidates[role][candidateSlot][47 + offset - 30] = HospitalSim.objectTypesByStaffType[role][i];
                    offset++;
                }
            }

            if (offset == 0) {
                HospitalSim.hireCandidates[role][candidateSlot][17] = first;
            }
        }
        HospitalSim.hireCandidates[role][candidateSlot][6] = HospitalSim.randomInRange(0, 4);
    }

    private static void drawPatient(int patientIndex) {
        int room = HospitalSim.patients[patientIndex][0];
        int layout = HospitalSim.patients[patientIndex][1];
        int oldIndex = HospitalSim.patients[patientIndex][25];
        int oldType = HospitalSim.patients[patientIndex][21];
        HospitalSim.patients[patientIndex][8] = 0;
        int newIndex = HospitalSim.diseaseIcons[oldType];
        if (HospitalSim.patients[patientIndex][40] == 1)
            newIndex = 67;
        if (newIndex != -1) {
            boolean found = false;
            if (HospitalSim.patients[patientIndex][38] == 1) {
                found = true;
            } else {
                int s;
                if (HospitalSim.patients[patientIndex][5] == 9 &&
                        (s = HospitalSim.patients[patientIndex][7]) != -1) {
                    int base = s * 12;
                    int el;
                    if ((el = HospitalSim.roomObjectRecords[room][layout][base + 11]) != -1 &&
                            HospitalSim.roomObjectRecords[room][layout][base + el] == patientIndex &&
                            HospitalSim.roomObjectRecords[room][layout][base + 5] == 1) {
                        found = true;
                    }
                }
            }
            if (!found) {
                if (newIndex != 65 && newIndex != 63) {
                    int base = 3;
                    if (HospitalSim.patients[patientIndex][44] == 1) {
                        base = 5;
                    }

                    if (HospitalSim.patients[patientIndex][5] == 9) {
                        if (newIndex == 17) {
                            base = 13;
                            newIndex = 77;
                        }

                        if (newIndex == 53) {
                            base = 13;
                            newIndex = 79;
                        }

                        if (newIndex == 29) {
                            base = 13;
                            newIndex = 69;
                        }

                        if (newIndex == 55) {
                            base = 13;
                            newIndex = 71;
                        }

                        if (newIndex == 59) {
                            base = 13;
                            newIndex = 73;
                        }

                        if (newIndex == 35) {
                            base = 13;
                            newIndex = 75;
                        }

                        if (newIndex == 67) {
                            base = 13;
                            newIndex = 81;
                        }

                        if (base == 13 &&
                                HospitalSim.diseaseLooks[oldType][0] == 1) {
                            newIndex++;
                        }

                    }
                    // Packs the set in the high bits and the one-based frame in the low 7, as
                    // drawFigure reads it.
                    HospitalSim.patients[patientIndex][25] = (base << 7) + newIndex + 1;
                }
            } else if (newIndex == 65 ||
                    newIndex == 63) {
                HospitalSim.patients[patientIndex][25] = 384;
                if (HospitalSim.patients[patientIndex][44] == 1) {
                    HospitalSim.patients[patientIndex][25] = 640;
                }

                HospitalSim.patients[patientIndex][25] += newIndex + 1;
            }
        }
        if (HospitalSim.patients[patientIndex][36] == 0) {
            if (HospitalSim.patients[patientIndex][40] == 1 &&
                    HospitalSim.patients[patientIndex][41] == 1) {
                int queue = -1;
                for (int i = 0; i < HospitalSim.celebCount; i++) {
                    if (HospitalSim.celebTable[i][4] == 0 && HospitalSim.celebTable[i][5] == patientIndex) {
                        queue = i;
                        break;
                    }
                }

                if (queue != -1) {
                    int oldSprite = HospitalSim.patients[patientIndex][25];
                    int oldReq = HospitalSim.patients[patientIndex][9];
                    int oldX = HospitalSim.patients[patientIndex][3];
                    int oldY = HospitalSim.patients[patientIndex][4];
                    HospitalSim.patients[patientIndex][25] = 397;
                    HospitalSim.patients[patientIndex][9] = HospitalSim.celebTable[queue][6];
                    HospitalSim.patients[patientIndex][3] = HospitalSim.celebTable[queue][0];
                    HospitalSim.patients[patientIndex][4] = HospitalSim.celebTable[queue][1];
                    drawCharacter(HospitalSim.patients[patientIndex], 16, 32, 16, 32, 1, -1, 2, false);
                    HospitalSim.patients[patientIndex][25] = oldSprite;
                    HospitalSim.patients[patientIndex][9] = oldReq;
                    HospitalSim.patients[patientIndex][3] = oldX;
                    HospitalSim.patients[patientIndex][4] = oldY;
                }
            }
            int direction = 1;
            if (HospitalSim.roomData[room][layout][0] == 0) {
                direction = HospitalSim.patients[patientIndex][30];
                if (HospitalSim.patients[patientIndex][31] != -1) {
                    HospitalSim.patients[patientIndex][25] = oldIndex;
                    return;
                }
            }
            int staffSlot = HospitalSim.patients[patientIndex][7];
            int staffBase = staffSlot * 12;
            if (staffSlot != -1 &&
                    HospitalSim.testBit(HospitalSim.roomObjectRecords[HospitalSim.currentFloor][HospitalSim.currentRoom][0 + staffBase], HospitalSim.animatedTypeMask) &&
                    HospitalSim.roomObjectRecords[HospitalSim.currentFloor][HospitalSim.currentRoom][5 + staffBase] == 2 &&
                    HospitalSim.patients[patientIndex][5] != 0) {
                HospitalSim.patients[patientIndex][25] = oldIndex;
                return;
            }
            int managerSlot = HospitalSim.patients[patientIndex][8];
            if (HospitalSim.patients[patientIndex][5] == 9 &&
                    HospitalSim.treatmentRequirements[HospitalSim.patients[patientIndex][21]][1] == 0) {
                HospitalSim.patients[patientIndex][8] = 7;
            }
            drawCharacter(HospitalSim.patients[patientIndex], 16, 32, 16, 32, direction, -1, 2, true);
            HospitalSim.patients[patientIndex][8] = managerSlot;
        }
        HospitalSim.patients[patientIndex][25] = oldIndex;
    }

    private static void loadMapFile(int setId, int tiles[]) {
        if (setId == 8) {
            HospitalSim.mapTileColumns = HospitalSim.roomLayouts[setId][6];
            HospitalSim.mapTileRows = HospitalSim.roomLayouts[setId][7];
        } else if (tiles != null) {
            byte data[] = new byte[tiles.length];
            String files[] = {
                    "/ax", "/ay", "/az", "/bb", "/ba", "/bc", "/130x130_LowEnd/tileset/maintenance",
                    "/130x130_LowEnd/tileset/bathroom", null
            };
            GameCanvas.readResource(files[setId] + ".map", data);
            for (int i = 0; i < data.length; i++) {
                tiles[i] = data[i];
                if (tiles[i] < 0) {
                    tiles[i] += 256;
                }
            }
            HospitalSim.mapTileColumns = tiles[0];
            HospitalSim.mapTileRows = tiles[1];
        }
        HospitalSim.scrollTileX = 0;
        HospitalSim.scrollTileY = 0;
        HospitalSim.mapOffsetX = (128 - (HospitalSim.mapTileColumns * 16)) >> 1;
        HospitalSim.mapOffsetY = (149 - (HospitalSim.mapTileRows * 16)) >> 1;
        HospitalSim.visibleTileColumns = HospitalSim.mapTileColumns;
        if (HospitalSim.mapOffsetX < 0) {
            int previousOffsetX = HospitalSim.mapOffsetX;
            HospitalSim.mapOffsetX = -(-HospitalSim.mapOffsetX % 16);
            HospitalSim.scrollTileX += (HospitalSim.mapOffsetX - previousOffsetX) / 16;
            if (setId != 0) {
                HospitalSim.mapOffsetX = 0;
                HospitalSim.scrollTileX = 0;
            }
            HospitalSim.visibleTileColumns = (128 - HospitalSim.mapOffsetX) / 16;
            if (HospitalSim.mapOffsetX + (HospitalSim.visibleTileColumns * 16) < 128) {
                HospitalSim.visibleTileColumns++;
            }
        }
        HospitalSim.visibleTileRows = HospitalSim.mapTileRows;
        if (HospitalSim.mapOffsetY < 0) {
            int previousOffsetY = HospitalSim.mapOffsetY;
            HospitalSim.mapOffsetY = -(-HospitalSim.mapOffsetY % 16);
            HospitalSim.scrollTileY += (HospitalSim.mapOffsetY - previousOffsetY) / 16;
            HospitalSim.visibleTileRows = (149 - HospitalSim.mapOffsetY) / 16;
            if (HospitalSim.mapOffsetY + (HospitalSim.visibleTileRows * 16) < 149) {
                HospitalSim.visibleTileRows++;
            }
        }
        HospitalSim.cursorOffsetX = 0;
        HospitalSim.cursorOffsetY = 0;
        HospitalSim.cursorTileX = HospitalSim.scrollTileX + (HospitalSim.visibleTileColumns >> 1);
        HospitalSim.cursorTileY = HospitalSim.scrollTileY + (HospitalSim.visibleTileRows >> 1);
        if (128 < (HospitalSim.mapTileColumns + 2) * 16) {
            HospitalSim.cursorScrollMinX = HospitalSim.cursorTileX - HospitalSim.scrollTileX;
            if (128 < (HospitalSim.mapTileColumns - 1) * 16 && (HospitalSim.mapTileColumns & 1) == 1 && HospitalSim.mapOffsetX < 0) {
                HospitalSim.cursorScrollMinX--;
            }
            HospitalSim.cursorScrollMaxX = (HospitalSim.mapTileColumns - (HospitalSim.scrollTileX + HospitalSim.visibleTileColumns)) + HospitalSim.cursorTileX;
            if (HospitalSim.visibleTileColumns * 16 > 128) {
                HospitalSim.cursorScrollMaxX++;
            }
            if (128 < (HospitalSim.mapTileColumns - 1) * 16) {
                HospitalSim.cursorScrollMaxX++;
            }
            HospitalSim.columnClipMargin = 1;
        } else {
            HospitalSim.cursorScrollMinX = HospitalSim.cursorTileX;
            HospitalSim.cursorScrollMaxX = HospitalSim.cursorTileX;
            HospitalSim.scrollTileX = 0;
            HospitalSim.columnClipMargin = 50;
        }
        if (149 < (HospitalSim.mapTileRows + 2) * 16) {
            HospitalSim.cursorScrollMinY = HospitalSim.cursorTileY - HospitalSim.scrollTileY;
            if (149 < (HospitalSim.mapTileRows - 1) * 16 && (HospitalSim.mapTileRows & 1) == 1 && HospitalSim.mapOffsetY < 0) {
                HospitalSim.cursorScrollMinY--;
            }
            HospitalSim.cursorScrollMaxY = (HospitalSim.mapTileRows - (HospitalSim.scrollTileY + HospitalSim.visibleTileRows)) + HospitalSim.cursorTileY;
            if (HospitalSim.visibleTileRows * 16 > 149) {
                HospitalSim.cursorScrollMaxY++;
            }
            HospitalSim.cursorScrollMinY--;
            if (149 < (HospitalSim.mapTileRows - 1) * 16) {
                HospitalSim.cursorScrollMaxY++;
            }
            HospitalSim.rowClipMargin = 1;
            HospitalSim.cursorScrollMaxY++;
        } else {
            HospitalSim.cursorScrollMinY = HospitalSim.cursorTileY;
            HospitalSim.cursorScrollMaxY = HospitalSim.cursorTileY;
            HospitalSim.scrollTileY = 0;
            HospitalSim.rowClipMargin = 50;
        }
        HospitalSim.cursorViewOffsetX = HospitalSim.cursorTileX - HospitalSim.scrollTileX;
        setViewOrigin(HospitalSim.scrollTileX, HospitalSim.scrollTileY, true);
    }

    static void setViewOrigin(int x, int y, boolean includeVertical) {
        HospitalSim.scrollTileX = x;
        HospitalSim.viewTileX = HospitalSim.scrollTileX;
        if (includeVertical) {
            HospitalSim.scrollTileY = y;
            HospitalSim.viewTileY = HospitalSim.scrollTileY;
        }
    }

    static void loadAllDictionaries() {
        System.out.println("loading Dictionaries");
        HospitalSim.labels = loadDictionary(HospitalSim.labels, "/aa." + HospitalSim.langCode);
        HospitalSim.displayTexts = loadDictionary(HospitalSim.displayTexts, "/ac." + HospitalSim.langCode);
        HospitalSim.displayTexts[0][1] = HospitalSim.displayTexts[0][1] + " 1.0.0";
        System.out.println("main text loaded");
        HospitalSim.displayTexts[3] = new String[100];
        System.out.println("#############. DisplayText: " + HospitalSim.displayTexts + "," + HospitalSim.displayTexts.length);
        HospitalSim.textLoaded = true;
        System.out.println("all dictionaries Loaded");
        loadGmgData();
    }

    /**
     * Swaps images and story text depending on the screen group. Screens 34 and 80-99 load story
     * text and the info portraits; leaving for 30-159 frees them and reloads room art. Nothing happens
     * unless memory flag 2 is set.
     */
    static void openScreen(int index) {
        if (index == 140 || index == 14) {
            return;
        }
        if ((HospitalSim.loadedSpriteGroups & 2) == 0) {
            return;
        }
        HospitalSim.loadProgress = 0;
        HospitalSim.loadProgressStep = 10;
        if (index >= 80 && index < 100 || index == 34) {
            if (HospitalSim.messages == null) {
                try {
                    HospitalSim.freeRoomSprites();
                    HospitalSim.spriteSheets[0][2] = GameCanvas.unloadImage(HospitalSim.spriteSheets[0][2]);
                    HospitalSim.spriteSheets[0][3] = GameCanvas.unloadImage(HospitalSim.spriteSheets[0][3]);
                    HospitalSim.spriteSheets[0][4] = GameCanvas.unloadImage(HospitalSim.spriteSheets[0][4]);
                    HospitalSim.messages = loadDictionary(HospitalSim.messages, "/ab." + HospitalSim.langCode);
                } catch (Exception exception) {
                }
            }
            HospitalSim.advanceLoadingProgress();
            if (index == 84 || index == 34 || index == 83) {
                HospitalSim.spriteSheets[0][5] = GameCanvas.unloadImage(HospitalSim.spriteSheets[0][5]);
                HospitalSim.cacheSprite(0, 12, "/be");
            } else {
                HospitalSim.spriteSheets[0][12] = GameCanvas.unloadImage(HospitalSim.spriteSheets[0][12]);
                HospitalSim.cacheSprite(0, 5, "/bn");
            }
            HospitalSim.advanceLoadingProgress();
            if (index == 82 || index == 89) {
                HospitalSim.cacheSprite(0, 3, "/bg");
                HospitalSim.cacheSprite(0, 4, "/bh");
                HospitalSim.advanceLoadingProgress();
            }
            if (index == 87 || index == 90) {
                HospitalSim.cacheSprite(0, 2, "/bi");
                HospitalSim.cacheSprite(0, 14, "/bj");
                HospitalSim.advanceLoadingProgress();
            }
        } else if (index >= 30 && index < 160 && HospitalSim.messages != null) {
            int roomType = HospitalSim.roomData[HospitalSim.currentFloor][HospitalSim.currentRoom][0];
            HospitalSim.messages = releaseDictionary(HospitalSim.messages);
            HospitalSim.advanceLoadingProgress();
            HospitalSim.spriteSheets[0][5] = GameCanvas.unloadImage(HospitalSim.spriteSheets[0][5]);
            HospitalSim.spriteSheets[0][12] = GameCanvas.unloadImage(HospitalSim.spriteSheets[0][12]);
            HospitalSim.advanceLoadingProgress();
            System.gc();
            HospitalSim.cacheSprite(0, 2, "/bi");
            HospitalSim.cacheSprite(0, 3, "/bg");
            HospitalSim.cacheSprite(0, 4, "/bh");
            HospitalSim.advanceLoadingProgress();
            HospitalSim.freeRoomSprites();
            HospitalSim.loadRoomSprites(roomType, HospitalSim.currentFloor, HospitalSim.currentRoom);
            HospitalSim.advanceLoadingProgress();
        }
    }

    static void advanceRelationship() {
        int partner = HospitalSim.partnerOf(HospitalSim.selectedStaff);
        HospitalSim.pairActionsUsed++;
        if (partner >= 0) {
            int before = HospitalSim.staffRecords[HospitalSim.selectedStaff][38];
            int partnerBefore = HospitalSim.staffRecords[partner][38];
            if (HospitalSim.staffRecords[HospitalSim.selectedStaff][69] >= HospitalSim.cursorIndex && HospitalSim.staffRecords[HospitalSim.selectedStaff][68] <= 0) {
                if (HospitalSim.staffRecords[HospitalSim.selectedStaff][69] >= 3) {
                    if (HospitalSim.funds < 0) {
                        if (HospitalSim.postMessage(2, true, false)) {
                            HospitalSim.changeScreenState(30);
                            HospitalSim.changeScreenState(84);
                        }
                        return;
                    }
                    if (HospitalSim.funds - HospitalSim.BANKRUPTCY_LIMITS[HospitalSim.hospitalLevel] < 0) {
                        if (HospitalSim.postMessage(114, true, false)) {
                            HospitalSim.changeScreenState(30);
                            HospitalSim.changeScreenState(84);
                        }
                        return;
                    }
                }
                playSound(1);
                HospitalSim.staffRecords[HospitalSim.selectedStaff][68] = HospitalSim.relationshipStepCooldowns[HospitalSim.cursorIndex];
                HospitalSim.addAffinity(HospitalSim.selectedStaff, HospitalSim.relationshipStepGains[HospitalSim.cursorIndex]);
                refreshStats(HospitalSim.selectedStaff);
                refreshStats(partner);
                int selfGain = HospitalSim.staffRecords[HospitalSim.selectedStaff][38] - before;
                // Each gain is measured from that person's own value before the change.
                int partnerGain = HospitalSim.staffRecords[partner][38] - partnerBefore;
                if (HospitalSim.cursorIndex < 4) {
                    HospitalSim.staffRecords[HospitalSim.selectedStaff][69]++;
                }
                HospitalSim.staffRecords[partner][68] = HospitalSim.staffRecords[HospitalSim.selectedStaff][68];
                HospitalSim.staffRecords[partner][69] = HospitalSim.staffRecords[HospitalSim.selectedStaff][69];
                if (HospitalSim.staffRecords[HospitalSim.selectedStaff][69] >= 4) {
                    HospitalSim.addScore(1000, 5);
                    HospitalSim.clearProblem(HospitalSim.selectedStaff);
                    HospitalSim.clearProblem(partner);
                    playSound(3);
                    if (HospitalSim.tryStartMessageRecord(131072)) {
                        HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[partner][31];
                        HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[partner][32];
                        HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[HospitalSim.selectedStaff][31];
                        HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[HospitalSim.selectedStaff][32];
                        HospitalSim.messageData[HospitalSim.messageDataLength++] = partnerGain;
                        HospitalSim.messageData[HospitalSim.messageDataLength++] = selfGain;
                        HospitalSim.increaseFunds(5000);
                        HospitalSim.amountsByCategory[5] += 5000;
                        HospitalSim.tryUnlockHelp(31);
                        HospitalSim.messagePopupPending = true;
                        HospitalSim.changeScreenState(30);
                        HospitalSim.changeScreenState(84);
                        return;
                    }
                } else if (HospitalSim.tryStartMessageRecord(65536)) {
                    HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[partner][31];
                    HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[partner][32];
                    HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[HospitalSim.selectedStaff][31];
                    HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[HospitalSim.selectedStaff][32];
                    HospitalSim.messageData[HospitalSim.messageDataLength++] = partnerGain;
                    HospitalSim.messageData[HospitalSim.messageDataLength++] = selfGain;
                    if (HospitalSim.tryUnlockHelp(31) && HospitalSim.clockHour < 17) {
                        HospitalSim.clockHour = 17;
                    }
                    HospitalSim.changeScreenState(30);
                    HospitalSim.changeScreenState(84);
                    return;
                }
            } else if (HospitalSim.tryStartMessageRecord(16384)) {
                HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[partner][31];
                HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[partner][32];
                HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[HospitalSim.selectedStaff][31];
                HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.staffRecords[HospitalSim.selectedStaff][32];
                HospitalSim.messageData[HospitalSim.messageDataLength] = 3;
                if (HospitalSim.staffRecords[HospitalSim.selectedStaff][69] < HospitalSim.cursorIndex) {
                    HospitalSim.messageData[HospitalSim.messageDataLength] = 7;
                }
                HospitalSim.messageDataLength++;
                clearPairingFields(HospitalSim.selectedStaff);
                clearPairingFields(partner);
                HospitalSim.messagePopupPending = true;
                HospitalSim.changeScreenState(30);
                HospitalSim.changeScreenState(84);
                return;
            }
        }
    }

    static void drawMoneyHud(boolean still) {
        HospitalSim.selectFont(2);
        TextStyle.alignment = 2;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(HospitalSim.currencySymbol);
        GameCanvas.textBuffer.append(HospitalSim.funds);
        GameCanvas.drawText(HospitalSim.font, 124, 8);
        int frame = 0;
        if (HospitalSim.messageIconBlinking && !still) {
            frame = (GameCanvas.frameCount & 0xf) >> 2;
        }
        int iconWidth = HospitalSim.spriteSheets[0][13].width >> 2;
        int iconHeight = HospitalSim.spriteSheets[0][13].height;
        int iconY = 8 + (HospitalSim.font.cellHeight + 5);
        GameCanvas.drawImageRegion(HospitalSim.spriteSheets[0][13], 5, iconY, iconWidth, iconHeight, iconWidth * frame, 0, 0);
    }

    static void clearTopArea() {
        if (HospitalSim.floorMapCursorRoom == -1 && HospitalSim.floorMapSlideOffset == 0) {
            GameCanvas.setViewport(0, 0, 128, 149, 0, 0);
            return;
        }
        GameCanvas.setViewport(0, 0, 128, HospitalSim.softkeyBarY - 14 - 84 + HospitalSim.floorMapSlideOffset, 0, 0);
    }

    static void drawRoomMap() {
        int offsetX = HospitalSim.mapOffsetX;
        int offsetY = HospitalSim.mapOffsetY;
        int tileX;
        if ((tileX = HospitalSim.scrollTileX) < 0) {
            offsetX -= tileX * 16;
            tileX = 0;
        }
        int tileY;
        if ((tileY = HospitalSim.scrollTileY) < 0) {
            offsetY -= tileY * 16;
            tileY = 0;
        }
        int columns = HospitalSim.visibleTileColumns;
        int rows = HospitalSim.visibleTileRows;
        if (columns + tileX >= HospitalSim.mapTileColumns + HospitalSim.columnClipMargin) {
            columns = HospitalSim.mapTileColumns + HospitalSim.columnClipMargin - 1 - tileX;
        }
        if (rows + tileY >= HospitalSim.mapTileRows + HospitalSim.rowClipMargin) {
            rows = HospitalSim.mapTileRows + HospitalSim.rowClipMargin - 1 - tileY;
        }
        GameCanvas.fillRect(0, 0, 128, 149, -16777216);
        if (HospitalSim.roomData[HospitalSim.currentFloor][HospitalSim.currentRoom][0] != 8) {
            drawTiledSprites(HospitalSim.roomTileMap, tileSheets, offsetX, offsetY, tileX, tileY, columns, rows, 2, HospitalSim.mapTileColumns);
            if (HospitalSim.roomData[HospitalSim.currentFloor][HospitalSim.currentRoom][0] == 1 && HospitalSim.roomData[HospitalSim.currentFloor][HospitalSim.currentRoom][1] > 0
                    && HospitalSim.roomObjectRecords[HospitalSim.currentFloor][HospitalSim.currentRoom][5] == 2) {
                int markerX = HospitalSim.getObjectPlacement(0, 1) + 2;
                int markerY = HospitalSim.getObjectPlacement(0, 2) + 1;
                if (markerX >= tileX && markerY >= tileY) {
                    int state = HospitalSim.roomObjectRecords[HospitalSim.currentFloor][HospitalSim.currentRoom][3];
                    int indicator = state % ObjectData.indicatorOffsets.length;
                    int indicatorOffset;
                    if ((indicatorOffset = ObjectData.indicatorOffsets[indicator % ObjectData.indicatorOffsets.length]) != -1) {
                        GameCanvas.fillRect(5 + (offsetX + (markerX - tileX) * 16), indicatorOffset + (offsetY + (markerY - tileY) * 16), 12, 1,
                                ObjectData.indicatorColors[indicator]);
                    }
                }
            }
        }
    }

    // draws staff and guests of the current room sorted by their screen depth
    static void drawCharacters() {
        int count = 0;
        int roomType = HospitalSim.roomData[HospitalSim.currentFloor][HospitalSim.currentRoom][0];
        int entries[][] = new int[98][3];
        for (int i = 0; i < HospitalSim.staffCount; i++) {
            if (HospitalSim.staffRecords[i][0] == HospitalSim.currentFloor && HospitalSim.staffRecords[i][1] == HospitalSim.currentRoom
                    && (roomType != 8 || HospitalSim.screenState == 151) && HospitalSim.staffRecords[i][3] >= HospitalSim.viewTileX
                    && HospitalSim.staffRecords[i][3] < HospitalSim.viewTileX + HospitalSim.visibleTileColumns) {
                entries[count][0] = 1;
                entries[count][1] = i;
                entries[count][2] = HospitalSim.staffRecords[i][18] + HospitalSim.staffRecords[i][4] * 16;
                count++;
            }
        }
        if (HospitalSim.currentFloor != 0 || HospitalSim.currentRoom != 0) {
            for (int i = 0; i < HospitalSim.activePatients; i++) {
                if (HospitalSim.patients[i][0] == HospitalSim.currentFloor && HospitalSim.patients[i][1] == HospitalSim.currentRoom
                        && HospitalSim.patients[i][3] >= HospitalSim.viewTileX && HospitalSim.patients[i][3] < HospitalSim.viewTileX + HospitalSim.visibleTileColumns) {
                    entries[count][0] = 2;
                    entries[count][1] = i;
                    entries[count][2] = HospitalSim.patients[i][18] + HospitalSim.patients[i][4] * 16;
                    count++;
                }
            }
        }
        sortRows(entries, count, 2);
        for (int i = 0; i < count; i++) {
            if (entries[i][0] == 1) {
                drawStaffMember(entries[i][1]);
            }
            if (entries[i][0] == 2) {
                drawPatient(entries[i][1]);
            }
        }
    }

    private static void drawStaffMember(int staffIndex) {
        int role = HospitalSim.staffRecords[staffIndex][5];
        int mood = HospitalSim.moodIconOf(HospitalSim.staffRecords[staffIndex]);
        int oldIndex = HospitalSim.staffRecords[staffIndex][25];
        int staffSlot;
        if (HospitalSim.staffRecords[staffIndex][21] == 8 && (role == 2 || role == 3) && (staffSlot = HospitalSim.staffRecords[staffIndex][7]) != -1
                && HospitalSim.roomObjectRecords[HospitalSim.currentFloor][HospitalSim.currentRoom][0 + staffSlot * 12] == 0) {
            HospitalSim.staffRecords[staffIndex][25] = 1408 + (HospitalSim.staffRecords[staffIndex][25] & 0x7f);
        }
        int queueIndex;
        if (HospitalSim.staffRecords[staffIndex][21] == 3 && (queueIndex = HospitalSim.staffRecords[staffIndex][6]) >= 0) {
            int oldReq = HospitalSim.staffRecords[staffIndex][9];
            int oldX = HospitalSim.staffRecords[staffIndex][3];
            int oldY = HospitalSim.staffRecords[staffIndex][4];
            int oldStepX = HospitalSim.staffRecords[staffIndex][17];
            int oldStepY = HospitalSim.staffRecords[staffIndex][18];
            HospitalSim.staffRecords[staffIndex][25] = 397;
            HospitalSim.staffRecords[staffIndex][9] = HospitalSim.celebTable[queueIndex][6];
            HospitalSim.staffRecords[staffIndex][3] = HospitalSim.celebTable[queueIndex][0];
            HospitalSim.staffRecords[staffIndex][4] = HospitalSim.celebTable[queueIndex][1];
            HospitalSim.staffRecords[staffIndex][17] = HospitalSim.celebTable[queueIndex][2];
            HospitalSim.staffRecords[staffIndex][18] = HospitalSim.celebTable[queueIndex][3];
            drawCharacter(HospitalSim.staffRecords[staffIndex], 16, 32, 16, 32, 1, -1, 2, false);
            HospitalSim.staffRecords[staffIndex][9] = oldReq;
            HospitalSim.staffRecords[staffIndex][3] = oldX;
            HospitalSim.staffRecords[staffIndex][4] = oldY;
            HospitalSim.staffRecords[staffIndex][17] = oldStepX;
            HospitalSim.staffRecords[staffIndex][18] = oldStepY;
            HospitalSim.staffRecords[staffIndex][25] = oldIndex;
        }
        drawCharacter(HospitalSim.staffRecords[staffIndex], 16, 32, 16, 32, 1, mood, 1, true);
        HospitalSim.staffRecords[staffIndex][25] = oldIndex;
    }

    private static void drawCharacter(int object[], int width, int height, int unusedWidth, int spriteHeight, int labelMode, int moodIcon, int animationMode, boolean animate) {
        int orientation = 1;
        if (object[5] == 2 || object[5] == 3 || object[5] == 19) {
            if (object[21] != 4) {
                orientation = 0;
            }
        }
        int tileX = HospitalSim.mapOffsetX + 8 + (object[3] - HospitalSim.viewTileX) * 16;
        int tileY = HospitalSim.mapOffsetY + 16 + (object[4] - HospitalSim.viewTileY) * 16;
        int x = tileX + object[17];
        int y = tileY + object[18];
        int halfWidth = width >> 1;
        if (x >= -halfWidth && x <= 128 + halfWidth) {
            if (y >= 0 && y <= 149 + height) {
                System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^");
                drawFigure(x - halfWidth, y - height, width, spriteHeight, object[25], object[8], object[9], orientation);
                if (labelMode > 1) {
                    HospitalSim.selectFont(1);
                    TextStyle.alignment = 1;
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(object[30]);
                    GameCanvas.drawText(HospitalSim.font, x, y - height - HospitalSim.font.cellHeight);
                }
                if (moodIcon >= 0) {
                    drawStatusIcon(1, 3, moodIcon, x, y - height);
                }
                if (animate) {
                    animateCharacter(object, animationMode);
                }
            }
        }
    }

    private static void animateCharacter(int object[], int mode) {
        if (HospitalSim.paused) {
            return;
        }
        int role = object[21];
        switch (object[5]) {
            case 0: {
                int firstFrame = 1;
                int lastFrame = 4;
                if (mode == 2) {
                    int spriteIndex;
                    if ((spriteIndex = HospitalSim.diseaseIcons[object[21]]) == 104) {
                        firstFrame = 0;
                        lastFrame = SpriteData.specialLayout[0] - 1;
                    } else if (spriteIndex == 47) {
                        firstFrame = 0;
                        lastFrame = SpriteData.bodyLayouts[spriteIndex][0] - 1;
                    } else {
                        firstFrame = 1;
                        lastFrame = SpriteData.bodyLayouts[spriteIndex][0] - 1;
                    }
                } else if (object[21] == 4) {
                    lastFrame = 3;
                }
                object[8] = 0;
                object[10]++;
                if (object[10] >= 3) {
                    object[10] = 0;
                    object[9]++;
                }
                if (object[9] > lastFrame) {
                    object[9] = firstFrame;
                }
                if (object[9] < firstFrame) {
                    object[9] = firstFrame;
                    return;
                }
                break;
            }
            case 2:
            case 3:
            case 19:
                if (role != 4 && role != 0) {
                    boolean working = true;
                    if (object[5] != 19) {
                        working = false;
                        int objectSlot;
                        if ((objectSlot = object[7]) != -1) {
                            int base = objectSlot * 12;
                            if (HospitalSim.roomObjectRecords[object[0]][object[1]][base + 11] != -1) {
                                working = true;
                            }
                        }
                        if (role == 1) {
                            working = true;
                        }
                        if (role == 2) {
                            working = true;
                        }
                    }
                    if (working) {
                        object[10]++;
                        object[8] = 5;
                        if (object[10] >= 3) {
                            object[9]++;
                            object[10] = 0;
                        }
                        if (object[9] >= 3) {
                            object[9] = 0;
                            return;
                        }
                        break;
                    }
                }
                object[9] = 0;
                object[8] = 0;
                return;
            default:
                if (object[5] == 9 && HospitalSim.treatmentRequirements[object[21]][1] == 0) {
                    object[10]++;
                    if (object[10] >= 3) {
                        object[10] = 0;
                        object[9]++;
                    }
                    if (object[9] >= 3) {
                        object[9] = 0;
                        return;
                    }
                    break;
                }
                object[10] = 0;
                object[8] = 0;
                object[9] = 0;
                break;
        }
    }

    static void drawFloorMap(int slide) {
        int top = slide + HospitalSim.softkeyBarY - 14 - 84;
        int background = -16777216;
        if (HospitalSim.floorMapCursorRoom != -1) {
            background = -476876;
        }
        int y = top;
        HospitalSim.fullRedraw = true;
        if (HospitalSim.fullRedraw) {
            GameCanvas.setViewport(0, 0, 128, 149, 0, 0);
            fillRectClipped(0, y, 128, 84, -16777216);
            fillRectClipped(0, y + 2, 128, 80, background);
        }
        y += 84;
        int barWidth = 0;
        int barX = 0;
        if (HospitalSim.floorMapCursorRoom >= 24) {
            barWidth = 64;
            if (HospitalSim.floorMapCursorRoom - 8 >= 4) {
                barX = 64;
            }
        }
        if (HospitalSim.fullRedraw) {
            barX = 0;
            barWidth = 128;
        }
        if (barWidth > 0) {
            fillRectClipped(barX, y, barWidth, 14, -6502946);
            y++;
            fillRectClipped(barX, y, barWidth, 12, -3285258);
            fillRectClipped(barX, y, barWidth, 1, -1638401);
        }
        int cellWidth = SpriteData.frames[17][2];
        int cellHeight = SpriteData.frames[17][3];
        int gridX = 128 - 8 * cellWidth >> 1;
        int gridY = top + (84 - 4 * cellHeight >> 1);
        int srcX = SpriteData.frames[17][0];
        int rowY = gridY;
        int room = 0;
        for (int row = 0; row < 4; row++) {
            int cellX = gridX;
            int markerY = rowY;
            int srcY = SpriteData.frames[17][1];
            if ((row & 1) == 1) {
                srcY += cellHeight;
            }
            for (int column = 0; column < 8; column++) {
                if (room < 32) {
                    int roomType = HospitalSim.roomData[HospitalSim.currentFloor][room][0];
                    int icon = -1;
                    int iconIndex = roomIconIndex[roomType];
                    boolean redraw = HospitalSim.fullRedraw;
                    if (HospitalSim.roomData[HospitalSim.currentFloor][room][1] > 0) {
                        icon = HospitalSim.getRatingLevel(HospitalSim.currentFloor, room);
                    }
                    if (redraw) {
                        GameCanvas.drawImageRegion(HospitalSim.spriteSheets[0][0], cellX, rowY, cellWidth, cellHeight, srcX + iconIndex * cellWidth, srcY, 0);
                        if (icon != -1) {
                            drawStatusIcon(0, 8, icon, cellX + (cellWidth >> 1), rowY + (cellHeight >> 1));
                        }
                        if (room == HospitalSim.currentRoom) {
                            GameCanvas.drawImageRegion(HospitalSim.spriteSheets[0][0], cellX, rowY, cellWidth, cellHeight, srcX + 7 * cellWidth, srcY, 0);
                        }
                    }
                    if (room == HospitalSim.floorMapCursorRoom && HospitalSim.screenState == 30) {
                        int arrowX = cellX + (cellWidth >> 1);
                        if (slide == 0) {
                            drawCursorIcon(3, 3, arrowX, markerY);
                        }
                    }
                }
                cellX += cellWidth;
                room++;
            }
            rowY += cellHeight;
        }
        if (HospitalSim.fullRedraw) {
            HospitalSim.selectFont(1);
            int textY = top + 84 + (14 - HospitalSim.font.cellHeight >> 1);
            if (HospitalSim.screenState == 30 && HospitalSim.floorMapCursorRoom != -1) {
                GameCanvas.textBuffer.setLength(0);
                if (HospitalSim.roomData[HospitalSim.currentFloor][HospitalSim.floorMapCursorRoom][1] > 0) {
                    GameCanvas.textBuffer.append(HospitalSim.entryLabels[HospitalSim.currentFloor][HospitalSim.floorMapCursorRoom]);
                } else {
                    int type = HospitalSim.roomData[HospitalSim.currentFloor][HospitalSim.floorMapCursorRoom][0];
                    GameCanvas.textBuffer.append(HospitalSim.labels[HospitalSim.roomTypeLabelIds[type]][0]);
                }
                TextStyle.alignment = 0;
                GameCanvas.drawText(HospitalSim.font, 10, textY);
            }
        }
        HospitalSim.fullRedraw = false;
    }

    private static void fillRectClipped(int x, int y, int width, int height, int color) {
        if (y + height >= 149) {
            height = 149 - y;
        }
        GameCanvas.fillRect(x, y, width, height, color);
    }

    static void initStaffList() {
        HospitalSim.pageIndex = 0;
        HospitalSim.pageTabCount = HospitalSim.appendCurePageCodes(2, HospitalSim.FINANCE_PAGE_CODES, HospitalSim.curesByIllness, false);
        HospitalSim.resetPageOffset();
    }

    static int drawLines(String lines[], int x, int y, int lineStep) {
        for (int i = 0; i < lines.length; i++) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(lines[i]);
            GameCanvas.drawText(HospitalSim.font, x, y);
            y += lineStep;
        }
        return y - lineStep;
    }

    static void drawFinanceScreen() {
        int pages = HospitalSim.pageTabCount;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(HospitalSim.labels[178][0]);
        drawPageHeader(HospitalSim.FINANCE_PAGE_CODES, pages);
        int x = HospitalSim.originX + 14;
        int y = HospitalSim.originY + 75;
        TextStyle.alignment = 0;
        if (HospitalSim.pageIndex == 0) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(HospitalSim.labels[37][0]);
            GameCanvas.textBuffer.append(": ");
            TextStyle.alignment = 0;
            GameCanvas.drawText(HospitalSim.font, x, y);
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(HospitalSim.currencySymbol);
            GameCanvas.textBuffer.append(HospitalSim.funds);
            if (HospitalSim.funds <= 0) {
                HospitalSim.selectFont(1);
            }
            TextStyle.alignment = 2;
            GameCanvas.drawText(HospitalSim.font, HospitalSim.originX + 116, y);
            TextStyle.alignment = 0;
            if (HospitalSim.funds <= 0) {
                HospitalSim.selectFont(1);
            }
            y += 7;
            TextStyle.alignment = 0;
            y = drawLines(HospitalSim.messages[155], x, y, 7);
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(HospitalSim.currencySymbol);
            GameCanvas.textBuffer.append(HospitalSim.BANKRUPTCY_LIMITS[HospitalSim.hospitalLevel] / 1000);
            GameCanvas.textBuffer.append('K');
            TextStyle.alignment = 2;
            GameCanvas.drawText(HospitalSim.font, HospitalSim.originX + 116, y);
            y += 7;
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(HospitalSim.messages[105][0]);
            GameCanvas.textBuffer.append(": ");
            TextStyle.alignment = 0;
            GameCanvas.drawText(HospitalSim.font, x, y);
            GameCanvas.textBuffer.setLength(0);
            HospitalSim.appendDateTime();
            TextStyle.alignment = 2;
            GameCanvas.drawText(HospitalSim.font, HospitalSim.originX + 116, y);
            y += 7;
            HospitalSim.printLabel(106, HospitalSim.daysSinceProblem, x, y);
            y += 14;
            HospitalSim.printLabel(48, HospitalSim.starRating, x, y);
        }
        HospitalSim.drawFinanceDetails(x, y, HospitalSim.FINANCE_PAGE_CODES);
        if (HospitalSim.isKeyPressed(32772)) {
            if (HospitalSim.pageIndex > 0) {
                HospitalSim.pageIndex--;
            }
        } else if (HospitalSim.isKeyPressed(131080) && HospitalSim.pageIndex < pages - 1) {
            HospitalSim.pageIndex++;
        }
        HospitalSim.drawSoftkeys(-1, 6);
        if (HospitalSim.isKeyPressed(64)) {
            HospitalSim.goBack();
        }
    }

    /**
     * Sends a character to the nearest free tile in any open record of its room. Failing that,
     * when the player is viewing another room, it moves the character to another room that has
     * records and none of the objects checked by roomHasObjectType(32), provided no staff member of
     * role 2 is there.
     */
    static boolean findFreeSpot(int index) {
        int floor = HospitalSim.staffRecords[index][0];
        int room = HospitalSim.staffRecords[index][1];
        int bestRecord = -1;
        int bestDistance = -1;
        int fromX = HospitalSim.staffRecords[index][3];
        int fromY = HospitalSim.staffRecords[index][4];
        int spotX = 0;
        int spotY = 0;
        int record = 0;
        int offset = 0;
        while (record < HospitalSim.roomData[floor][room][3]) {
            if (!HospitalSim.isAssigned(floor, room, record)) {
                int recordX = HospitalSim.roomTileObjects[floor][room][offset + HospitalSim.tileObjectXField];
                int recordY = HospitalSim.roomTileObjects[floor][room][offset + HospitalSim.tileObjectYField];
                int recordWidth = HospitalSim.roomTileObjects[floor][room][offset + HospitalSim.tileObjectWidthField];
                int recordHeight = HospitalSim.roomTileObjects[floor][room][offset + HospitalSim.tileObjectHeightField];
                int distance;
                if ((distance = GameCanvas.abs(recordX - fromX) + GameCanvas.abs(recordY - fromY)) < bestDistance || bestDistance == -1) {
                    for (int dy = 0; dy < recordHeight; dy++) {
                        for (int dx = 0; dx < recordWidth; dx++) {
                            if (HospitalSim.isTileFree(recordX + dx + 1, recordY + dy)) {
                                bestRecord = record;
                                bestDistance = distance;
                                spotX = recordX + dx + 1;
                                spotY = recordY + dy;
                                dx += recordWidth;
                                dy += recordHeight;
                            }
                        }
                    }
                }
            }
            record++;
            offset += HospitalSim.tileObjectStride;
        }
        if (bestRecord != -1) {
            HospitalSim.staffRecords[index][6] = bestRecord;
            HospitalSim.staffRecords[index][11] = spotX;
            HospitalSim.staffRecords[index][12] = spotY;
            HospitalSim.staffRecords[index][13] = 2;
            HospitalSim.setAction(HospitalSim.staffRecords[index], 0);
            HospitalSim.staffRecords[index][2] = 0;
            return true;
        }
        if (HospitalSim.currentFloor != floor || HospitalSim.currentRoom != room) {
            for (int otherFloor = 0; otherFloor < HospitalSim.floorCount; otherFloor++) {
                for (int otherRoom = 0; otherRoom < HospitalSim.roomData[otherFloor].length; otherRoom++) {
                    if ((otherFloor != floor || otherRoom != room) && HospitalSim.roomData[otherFloor][otherRoom][3] > 0
                            && !HospitalSim.roomHasObjectType(32, otherFloor, otherRoom)) {
                        int other;
                        for (other = 0; other < HospitalSim.staffCount; other++) {
                            if (HospitalSim.staffRecords[other][0] == otherFloor && HospitalSim.staffRecords[other][1] == otherRoom && HospitalSim.staffRecords[other][21] == 2) {
                                other = -1;
                                break;
                            }
                        }
                        if (other >= 0) {
                            HospitalSim.staffRecords[index][0] = otherFloor;
                            HospitalSim.staffRecords[index][1] = otherRoom;
                            HospitalSim.placeInRoom(HospitalSim.staffRecords[index], otherFloor, otherRoom, 1);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    static boolean assignFreeObject(int index) {
        int foundFloor = -1;
        int foundRoom = -1;
        int foundSlot = -1;
        for (int floor = 0; floor < HospitalSim.floorCount; floor++) {
            for (int room = 0; room < HospitalSim.roomData[floor].length; room++) {
                int type;
                if ((type = HospitalSim.roomData[floor][room][0]) == 1 || type == 2) {
                    int base = 0;
                    int slot = 0;
                    while (slot < HospitalSim.roomData[floor][room][1]) {
                        if (HospitalSim.roomData[floor][room][6] == 1 && HospitalSim.roomObjectRecords[floor][room][base + 7] == -1) {
                            boolean used = false;
                            for (int k = 8; k < 11; k++) {
                                if (HospitalSim.roomObjectRecords[floor][room][base + k] != -1) {
                                    used = true;
                                }
                            }
                            if (!used) {
                                foundFloor = floor;
                                foundRoom = room;
                                foundSlot = slot;
                            }
                        }
                        slot++;
                        base += 12;
                    }
                }
            }
        }
        if (foundFloor != -1) {
            HospitalSim.assignStaffToObject(foundFloor, foundRoom, foundSlot, index, 2);
            HospitalSim.staffRecords[index][2] = HospitalSim.roomObjectRecords[foundFloor][foundRoom][1 + foundSlot * 12] * 21600 / 100;
            if (HospitalSim.staffRecords[index][2] < 0) {
                HospitalSim.staffRecords[index][2] = 0;
            }
            if (HospitalSim.staffRecords[index][2] >= 21599) {
                HospitalSim.staffRecords[index][2] = 21599;
            }
            HospitalSim.roomData[foundFloor][foundRoom][6] = 2;
            return true;
        }
        return false;
    }

    static void assignWork(int index) {
        int role = HospitalSim.staffRecords[index][21];
        int freeRoom = -1;
        int freeFloor = -1;
        int freeSlot = -1;
        int usedRoom = -1;
        int usedFloor = -1;
        int usedSlot = -1;
        int anyFloor = -1;
        int anyRoom = -1;
        int anySlot = -1;
        int readyFloor = -1;
        int readyRoom = -1;
        int readySlot = -1;
        for (int floor = 0; floor < HospitalSim.floorCount; floor++) {
            for (int room = 0; room < HospitalSim.roomData[floor].length; room++) {
                if (HospitalSim.roomData[floor][room][6] == 0) {
                    int slot = 0;
                    int base = 0;
                    while (slot < HospitalSim.roomData[floor][room][1]) {
                        int user = HospitalSim.roomObjectRecords[floor][room][base + 7];
                        int type = HospitalSim.roomObjectRecords[floor][room][base + 0];
                        int level = HospitalSim.roomObjectRecords[floor][room][base + 2];
                        if (HospitalSim.testBit(type, HospitalSim.machineTypeMask)) {
                            level = ObjectData.objectLevels[type] + 1;
                        }
                        if (HospitalSim.roomObjectRecords[floor][room][base + 1] > 0) {
                            if (user == -1) {
                                if (anySlot == -1) {
                                    for (int k = 0; k < HospitalSim.objectTypesByStaffType[role].length; k++) {
                                        if (HospitalSim.objectTypesByStaffType[role][k] == type && HospitalSim.staffRecords[index][35] >= level) {
                                            anySlot = slot;
                                            anyFloor = floor;
                                            anyRoom = room;
                                        }
                                    }
                                }
                                int bestType;
                                int bestLevel;
                                if (freeSlot >= 0) {
                                    int bestBase = freeSlot * 12;
                                    bestType = HospitalSim.roomObjectRecords[freeFloor][freeRoom][bestBase + 0];
                                    bestLevel = HospitalSim.roomObjectRecords[freeFloor][freeRoom][bestBase + 2];
                                } else {
                                    bestType = -1;
                                    bestLevel = -1;
                                }
                                for (int k = 0; k < HospitalSim.objectTypesByStaffType[role].length; k++) {
                                    if (HospitalSim.objectTypesByStaffType[role][k] == type && HospitalSim.staffRecords[index][35] >= level) {
                                        if (readySlot == -1 && HospitalSim.roomObjectRecords[floor][room][base + 11] != -1) {
                                            readySlot = slot;
                                            readyFloor = floor;
                                            readyRoom = room;
                                        } else {
                                            freeSlot = slot;
                                            freeFloor = floor;
                                            freeRoom = room;
                                        }
                                        break;
                                    }
                                    if (HospitalSim.objectTypesByStaffType[role][k] == bestType && HospitalSim.staffRecords[index][35] >= bestLevel) {
                                        break;
                                    }
                                }
                                if (readySlot != -1) {
                                    break;
                                }
                            } else {
                                int bestType;
                                int bestLevel;
                                if (usedSlot >= 0) {
                                    int bestBase = usedSlot * 12;
                                    bestType = HospitalSim.roomObjectRecords[usedFloor][usedRoom][bestBase + 0];
                                    bestLevel = HospitalSim.roomObjectRecords[usedFloor][usedRoom][bestBase + 2];
                                } else {
                                    bestType = -1;
                                    bestLevel = -1;
                                }
                                for (int k = 0; k < HospitalSim.objectTypesByStaffType[role].length; k++) {
                                    if (HospitalSim.objectTypesByStaffType[role][k] == type && HospitalSim.staffRecords[index][35] >= level && HospitalSim.staffRecords[user][5] == 3) {
                                        usedSlot = slot;
                                        usedFloor = floor;
                                        usedRoom = room;
                                        break;
                                    }
                                    if (HospitalSim.objectTypesByStaffType[role][k] == bestType && HospitalSim.staffRecords[index][35] >= bestLevel) {
                                        break;
                                    }
                                }
                            }
                        }
                        slot++;
                        base += 12;
                    }
                }
            }
        }
        int floor;
        int room;
        int slot;
        int who;
        int mode;
        if (readySlot >= 0) {
            floor = readyFloor;
            room = readyRoom;
            slot = readySlot;
            who = index;
            mode = 2;
        } else if (freeSlot >= 0) {
            floor = freeFloor;
            room = freeRoom;
            slot = freeSlot;
            who = index;
            mode = 2;
        } else {
            if (usedSlot >= 0) {
                int previous = HospitalSim.releaseObjectUser(usedFloor, usedRoom, usedSlot);
                HospitalSim.assignStaffToObject(usedFloor, usedRoom, usedSlot, index, 2);
                if (previous >= 0) {
                    if (usedFloor == HospitalSim.currentFloor && usedRoom == HospitalSim.currentRoom) {
                        HospitalSim.staffRecords[previous][29] = -1;
                        HospitalSim.placeStaffNear(previous, usedFloor, usedRoom, HospitalSim.staffRecords[previous][3], HospitalSim.staffRecords[previous][4]);
                        HospitalSim.staffRecords[previous][29] = previous;
                        return;
                    }
                    HospitalSim.placeInRoom(HospitalSim.staffRecords[previous], usedFloor, usedRoom, 1);
                    return;
                }
                return;
            }
            if (anySlot < 0) {
                return;
            }
            floor = anyFloor;
            room = anyRoom;
            slot = anySlot;
            who = index;
            mode = role == 0 ? 2 : 3;
        }
        HospitalSim.assignStaffToObject(floor, room, slot, who, mode);
    }

    static void drawTrainingScreen() {
        int remaining = HospitalSim.pairActionsPerDay - HospitalSim.pairActionsUsed;
        int level = HospitalSim.staffRecords[HospitalSim.selectedStaff][69];
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(HospitalSim.labels[150][0]);
        drawPageHeader(null, 1);
        int x = HospitalSim.originX + 14;
        int y = HospitalSim.originY + 54;
        int lineY = drawLines(HospitalSim.messages[112], x, y, 7);
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(remaining);
        TextStyle.alignment = 2;
        GameCanvas.drawText(HospitalSim.font, HospitalSim.originX + 116, lineY);
        TextStyle.alignment = 0;
        lineY += 14;
        if (remaining > 0) {
            lineY += 3;
            int labelX = x + SpriteData.cells[0][2];
            if (HospitalSim.cursorIndex < level) {
                HospitalSim.cursorIndex = level;
            }
            for (int option = 0; option < 4; option++) {
                if (option == HospitalSim.cursorIndex) {
                    drawCursorIcon(1, 0, x, lineY);
                }
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(HospitalSim.messages[150][option]);
                int width = GameCanvas.measureText(HospitalSim.font);
                GameCanvas.drawText(HospitalSim.font, labelX, lineY - (HospitalSim.font.cellHeight >> 1));
                if (option < level) {
                    GameCanvas.fillRect(labelX, lineY - 1, width, 2, -65536);
                }
                if (HospitalSim.helpEnabled && option > 0 && !HospitalSim.helpShown[31]) {
                    GameCanvas.fillRect(labelX, lineY - 1, width, 2, -65536);
                }
                lineY += 14;
            }
            boolean canTrain = level < 4;
            HospitalSim.drawSoftkeys(canTrain ? 4 : -1, 6);
            if (HospitalSim.isKeyPressed(65584)) {
                if (canTrain) {
                    HospitalSim.changeScreenState(58);
                    return;
                }
            } else {
                if (HospitalSim.isKeyPressed(64)) {
                    HospitalSim.goBack();
                    return;
                }
                if (!HospitalSim.helpEnabled || HospitalSim.helpShown[31]) {
                    if (HospitalSim.isKeyPressed(8193)) {
                        if (HospitalSim.cursorIndex > level) {
                            HospitalSim.cursorIndex--;
                            return;
                        }
                    } else if (HospitalSim.isKeyPressed(524290) && HospitalSim.cursorIndex < 3) {
                        HospitalSim.cursorIndex++;
                        return;
                    }
                }
            }
        } else {
            lineY += 14;
            drawTextListLines(HospitalSim.messages[113], 0, x, lineY, 80);
            HospitalSim.drawSoftkeys(-1, 6);
            if (HospitalSim.isKeyPressed(64)) {
                HospitalSim.goBack();
            }
        }
    }

    static void enterRoom(int floor, int room, boolean load) {
        int type;
        if ((type = HospitalSim.roomData[floor][room][0]) == 2) {
            if (HospitalSim.roomHasObjectType(0, floor, room)) {
                type = 4;
            }
            if (HospitalSim.roomHasObjectType(9, floor, room)) {
                type = 5;
            }
            if (HospitalSim.roomHasObjectType(2, floor, room)) {
                type = 3;
            }
            HospitalSim.roomData[floor][room][0] = type;
        }
        if (HospitalSim.currentFloor != floor || HospitalSim.currentRoom != room || HospitalSim.screenState == 52 || HospitalSim.screenState == 32) {
            if (load) {
                HospitalSim.freeResources(2);
            }
            loadMapFile(type, HospitalSim.roomTileMap);
            if (load) {
                HospitalSim.loadSpriteGroups(2, true);
                HospitalSim.freeRoomSprites();
                HospitalSim.loadRoomSprites(type, floor, room);
            }
            if (floor != HospitalSim.currentFloor) {
                for (int i = 0; i < 10; i++) {
                    HospitalSim.roomTypeCounts[i] = 0;
                }
                for (int i = 0; i < HospitalSim.roomData[floor].length; i++) {
                    int roomType;
                    if ((roomType = HospitalSim.roomData[floor][i][0]) != 2 && roomType != 1 || HospitalSim.roomData[floor][i][1] > 0) {
                        HospitalSim.roomsByType[roomType][HospitalSim.roomTypeCounts[roomType]] = i;
                        HospitalSim.roomTypeCounts[roomType]++;
                    }
                }
            }
        }
        HospitalSim.currentFloor = floor;
        HospitalSim.currentRoom = room;
        int objectCount = HospitalSim.roomData[HospitalSim.currentFloor][HospitalSim.currentRoom][1];
        int roomData[] = HospitalSim.roomData[HospitalSim.currentFloor][HospitalSim.currentRoom];
        HospitalSim.currentRoomObjectCount = 0;
        roomData[1] = 0;
        int i = 0;
        int base = 0;
        while (i < objectCount) {
            HospitalSim.addObject(HospitalSim.getObjectPlacement(i, 0), HospitalSim.roomObjectRecords[floor][room][base + 2], HospitalSim.getObjectPlacement(i, 1), HospitalSim.getObjectPlacement(i, 2), false);
            i++;
            base += 12;
        }
        HospitalSim.refreshObjects();
        HospitalSim.redrawRoom();
    }

    static void updateEvents() {
        if (messageLineCount == 0) {
            if (HospitalSim.celebrityOutcomeTimer > 0) {
                HospitalSim.celebrityOutcomeTimer -= HospitalSim.secondsPerTick;
                if (HospitalSim.celebrityOutcomeTimer <= 0) {
                    if (HospitalSim.tryStartMessageRecord(262144)) {
                        HospitalSim.messagePopupPending = true;
                        HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.eventTextRow;
                        HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.eventVariant;
                        HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.eventSubject;
                        HospitalSim.messageData[HospitalSim.messageDataLength++] = HospitalSim.celebrityOutcome;
                    }
                    if (HospitalSim.celebrityOutcome == 0) {
                        HospitalSim.addScore(-1000, 7);
                    } else {
                        HospitalSim.addScore(1000, 6);
                    }
                    HospitalSim.celebrityOutcomeTimer = 0;
                }
            }
            if ((eventPopupRequests & 3) != 0) {
                int length = HospitalSim.labels[147].length;
                HospitalSim.eventSubject = HospitalSim.randomInRange(0, HospitalSim.labels[146].length - 1);
                if ((eventPopupRequests & 2) != 0) {
                    HospitalSim.eventTextRow = 145;
                    eventPopupRequests &= ~2;
                    messagePromptFlags = 2;
                } else {
                    HospitalSim.eventTextRow = 144;
                    eventPopupRequests &= ~1;
                    messagePromptFlags = 1;
                }
                HospitalSim.eventVariant = HospitalSim.randomInRange(0, HospitalSim.labels[HospitalSim.eventTextRow].length - 1);
                for (int i = 0; i < length; i++) {
                    messageLines[i].setLength(0);
                    messageLines[i].append(HospitalSim.labels[147][i]);
                }
                messageLines[length - 1].append(':');
                messageLines[length].setLength(0);
                messageLines[length].append(HospitalSim.labels[HospitalSim.eventTextRow][HospitalSim.eventVariant]);
                messageLines[length].append(' ');
                messageLines[length++].append(HospitalSim.labels[146][HospitalSim.eventSubject]);
                openMessageBox(length);
            }
        }
    }

    private static void popScreens(int count) {
        for (int i = 0; i < count; i++) {
            HospitalSim.goBack();
        }
    }

    // moves to the next hiring role; returns false when that role is locked in the tutorial
    static boolean cycleHireRole(int step) {
        int roles[] = {0, 1, 2, 8, 3, 7, 4, 9};
        boolean locked[] = new boolean[roles.length];
        for (int i = 0; i < locked.length; i++) {
            locked[i] = false;
        }
        if (HospitalSim.helpEnabled) {
            if (!HospitalSim.helpShown[0]) {
                for (int i = 0; i < locked.length; i++) {
                    locked[i] = true;
                }
            } else if (HospitalSim.help3Timer <= 0) {
                for (int i = 0; i < locked.length; i++) {
                    locked[i] = roles[i] != 0;
                }
            } else if (!HospitalSim.helpShown[7]) {
                for (int i = 0; i < locked.length; i++) {
                    locked[i] = true;
                }
            } else if (HospitalSim.help4Timer <= 0) {
                for (int i = 0; i < locked.length; i++) {
                    locked[i] = roles[i] != 7;
                }
            } else if (!HospitalSim.helpShown[8]) {
                HospitalSim.disableItemRange(130, 0, 1);
            } else if (HospitalSim.help9Timer <= 0) {
                for (int i = 0; i < locked.length; i++) {
                    locked[i] = roles[i] != 9;
                }
            } else if (!HospitalSim.helpShown[10]) {
                for (int i = 0; i < locked.length; i++) {
                    locked[i] = true;
                }
            } else if (HospitalSim.help15Timer <= 0) {
                for (int i = 0; i < locked.length; i++) {
                    locked[i] = roles[i] != 4;
                }
            }
            for (int i = 0; i < locked.length; i++) {
                if (roles[i] == 1 && !HospitalSim.helpShown[2]) {
                    locked[i] = true;
                }
                if (roles[i] == 2 && !HospitalSim.helpShown[5]) {
                    locked[i] = true;
                }
                if ((roles[i] == 8 || roles[i] == 3) && HospitalSim.tutorialBuildCount <= 0) {
                    locked[i] = true;
                }
            }
        }
        int current = 0;
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] == HospitalSim.hireRole) {
                current = i;
            }
        }
        int next;
        if ((next = current + step) < 0) {
            next = roles.length - 1;
        }
        if (next >= roles.length) {
            next = 0;
        }
        HospitalSim.hireRole = roles[next];
        if (!locked[next]) {
            return true;
        }
        return false;
    }

    static void drawHiringScreen() {
        int firstName = HospitalSim.hireCandidates[HospitalSim.hireRole][HospitalSim.hireCandidate][1];
        int lastName = HospitalSim.hireCandidates[HospitalSim.hireRole][HospitalSim.hireCandidate][2];
        int commands = 4;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(HospitalSim.labels[57][firstName]);
        GameCanvas.textBuffer.append(' ');
        GameCanvas.textBuffer.append(HospitalSim.labels[57][77 + lastName]);
        int length = HospitalSim.HIRE_PAGE_CODES.length;
        if (HospitalSim.hireLocked) {
            GameCanvas.pressedKeys &= 0x40;
            commands = -1;
            GameCanvas.textBuffer.setLength(0);
            drawPageHeader(null, 1);
            int x = HospitalSim.originX + 14;
            int y = HospitalSim.originY + 75;
            GameCanvas.textBuffer.setLength(0);
            drawTextListLines(HospitalSim.messages[41], 0, x, y, 80);
        } else {
            drawPageHeader(HospitalSim.HIRE_PAGE_CODES, length);
            int spriteX = HospitalSim.originX + 85;
            int spriteY = HospitalSim.originY + 83;
            System.out.println("&&&&&&&&&&&&&&");
            drawFigure(spriteX, spriteY, 16, 32, HospitalSim.hireCandidateSprites[HospitalSim.hireRole][HospitalSim.hireCandidate], 4, 0, 0);
            int arrowX = HospitalSim.originX + 85 + 8;
            drawCursorIcon(2, 3, arrowX, spriteY - 5);
            drawCursorIcon(3, 2, arrowX, spriteY + 32 + 5);
            int x = HospitalSim.originX + 14;
            int y = HospitalSim.originY + 75;
            if (HospitalSim.pageIndex == 0) {
                int count = 0;
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(HospitalSim.labels[HospitalSim.staffTypeLabelIds[HospitalSim.hireRole]][0]);
                GameCanvas.drawText(HospitalSim.font, x, y);
                y += 14;
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(HospitalSim.labels[68][0]);
                GameCanvas.drawText(HospitalSim.font, x, y);
                y += 14;
                for (int k = 0; k < 2; k++) {
                    int slot;
                    if ((slot = HospitalSim.hireCandidates[HospitalSim.hireRole][HospitalSim.hireCandidate][45 + k - 30]) >= 0) {
                        y = drawTextListLines(HospitalSim.messages[0], slot, x, y, 65);
                        count++;
                    }
                }
                if (count == 0) {
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(HospitalSim.messages[115][0]);
                    GameCanvas.drawText(HospitalSim.font, x, y);
                }
            }
            if (HospitalSim.pageIndex == 1) {
                int skill = HospitalSim.hireCandidates[HospitalSim.hireRole][HospitalSim.hireCandidate][6];
                int salary = HospitalSim.staffWageRates[HospitalSim.hireRole][0] * 365;
                int lineY = drawLines(HospitalSim.messages[124], x, y, 7);
                lineY += 14;
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(HospitalSim.currencySymbol);
                if (salary >= 1000) {
                    GameCanvas.textBuffer.append(salary / 1000);
                    GameCanvas.textBuffer.append(',');
                    if ((salary %= 1000) < 100) {
                        GameCanvas.textBuffer.append('0');
                    }
                    if (salary < 10) {
                        GameCanvas.textBuffer.append('0');
                    }
                }
                GameCanvas.textBuffer.append(salary);
                GameCanvas.drawText(HospitalSim.font, x, lineY);
                lineY += 14;
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(HospitalSim.messages[42][0]);
                GameCanvas.drawText(HospitalSim.font, x, lineY);
                lineY += 14;
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(HospitalSim.messages[43][skill]);
                GameCanvas.drawText(HospitalSim.font, x, lineY);
            }
        }
        HospitalSim.drawSoftkeys(commands, 6);
        if (HospitalSim.isKeyPressed(64)) {
            popScreens(2);
            return;
        }
        if (HospitalSim.isKeyPressed(8193)) {
            GameCanvas.pressedKeys &= ~0x2001;
            HospitalSim.hireCandidate--;
            if (HospitalSim.hireCandidate < 0) {
                while (!cycleHireRole(-1)) {
                }
                HospitalSim.hireCandidate = 2;
                return;
            }
        } else if (HospitalSim.isKeyPressed(524290)) {
            GameCanvas.pressedKeys &= ~0x80002;
            HospitalSim.hireCandidate++;
            if (HospitalSim.hireCandidate >= 3) {
                while (!cycleHireRole(1)) {
                }
                HospitalSim.hireCandidate = 0;
                return;
            }
        } else if (HospitalSim.isKeyPressed(32772)) {
            if (HospitalSim.pageIndex > 0) {
                HospitalSim.pageIndex--;
                return;
            }
        } else if (HospitalSim.isKeyPressed(131080)) {
            if (HospitalSim.pageIndex < length - 1) {
                HospitalSim.pageIndex++;
                return;
            }
        } else if (HospitalSim.isKeyPressed(65584)) {
            GameCanvas.pressedKeys &= ~0x10030;
            if (hireStaff(HospitalSim.hireRole, HospitalSim.hireCandidate, HospitalSim.currentFloor, HospitalSim.currentRoom)) {
                HospitalSim.hireCandidates[HospitalSim.hireRole][HospitalSim.hireCandidate][1] = -1;
                HospitalSim.changeScreenState(30);
            }
        }
    }

    private static void setRole(int index, int role) {
        HospitalSim.staffRecords[index][21] = role;
        if (role < 4) {
            HospitalSim.staffRecords[index][22] = 2;
            return;
        }
        if (role < 7) {
            HospitalSim.staffRecords[index][22] = 0;
            return;
        }
        HospitalSim.staffRecords[index][22] = 1;
    }

    private static void assignSlot(int index, int slot, int cost) {
        if (!HospitalSim.hasProblem(index) && slot != -1 && cost > 0) {
            HospitalSim.staffRecords[index][43] = slot;
            HospitalSim.staffRecords[index][44] = cost;
        }
    }

    private static boolean hireStaff(int role, int candidate, int floor, int room) {
        if (HospitalSim.staffCount >= 68) {
            System.out.println("Staff roster full");
            queueMessage(114);
            return false;
        }
        setRole(HospitalSim.staffCount, role);
        HospitalSim.staffRecords[HospitalSim.staffCount][0] = floor;
        HospitalSim.staffRecords[HospitalSim.staffCount][1] = room;
        HospitalSim.staffRecords[HospitalSim.staffCount][29] = HospitalSim.staffCount;
        if (!HospitalSim.placeInRoom(HospitalSim.staffRecords[HospitalSim.staffCount], floor, room, 1)) {
            System.out.println("No space for new staff in this room");
            queueMessage(115);
            return false;
        }
        HospitalSim.staffRecords[HospitalSim.staffCount][61] = 0;
        if (role == 1) {
            HospitalSim.staffRecords[HospitalSim.staffCount][61] = 5;
        }
        if (role == 2) {
            HospitalSim.staffRecords[HospitalSim.staffCount][61] = 5;
        }
        HospitalSim.setAction(HospitalSim.staffRecords[HospitalSim.staffCount], 1);
        HospitalSim.staffRecords[HospitalSim.staffCount][7] = -1;
        clearPairingFields(HospitalSim.staffCount);
        HospitalSim.staffRecords[HospitalSim.staffCount][60] = -1;
        System.arraycopy(HospitalSim.hireCandidates[role][candidate], 0, HospitalSim.staffRecords[HospitalSim.staffCount], 30, 22);
        if (HospitalSim.hireCandidateSprites[role][candidate] >= 0) {
            HospitalSim.staffRecords[HospitalSim.staffCount][25] = HospitalSim.hireCandidateSprites[role][candidate];
        }
        HospitalSim.staffRecords[HospitalSim.staffCount][62] = 0;
        HospitalSim.staffRecords[HospitalSim.staffCount][39] = 0;
        HospitalSim.staffRecords[HospitalSim.staffCount][40] = 0;
        HospitalSim.staffRecords[HospitalSim.staffCount][41] = 0;
        refreshStats(HospitalSim.staffCount);
        HospitalSim.staffRecords[HospitalSim.staffCount][64] = 0;
        HospitalSim.staffRecords[HospitalSim.staffCount][65] = 0;
        HospitalSim.staffRecords[HospitalSim.staffCount][66] = 0;
        HospitalSim.staffRecords[HospitalSim.staffCount][67] = 0;
        HospitalSim.staffRecords[HospitalSim.staffCount][68] = 0;
        HospitalSim.staffRecords[HospitalSim.staffCount][69] = 0;
        HospitalSim.staffRecords[HospitalSim.staffCount][70] = 0;
        HospitalSim.staffRecords[HospitalSim.staffCount][6] = -1;
        if (HospitalSim.helpEnabled) {
            if (role == 0 && HospitalSim.help3Timer == 0) {
                HospitalSim.staffRecords[HospitalSim.staffCount][45] = 1;
                HospitalSim.help3Timer = 1;
                HospitalSim.tryUnlockHelp(13);
            }
            if (role == 3 && HospitalSim.help1Timer == 0) {
                HospitalSim.help1Timer = 1;
                HospitalSim.tryUnlockHelp(13);
            }
            if (role == 1 && HospitalSim.hiredRole1 == 0) {
                HospitalSim.hiredRole1 = 1;
            }
            if (role == 7 && HospitalSim.help4Timer == 0) {
                HospitalSim.assignTutorialStaff(HospitalSim.staffCount);
                HospitalSim.help4Timer = 1;
                assignSlot(0, slotToIndex(HospitalSim.staffRecords[HospitalSim.staffCount][45]), 1);
                HospitalSim.tryUnlockHelp(14);
            }
            if (role == 9 && HospitalSim.help9Timer == 0) {
                HospitalSim.help9Timer = 1;
                if (HospitalSim.staffCount == 2) {
                    assignSlot(2, 0, 2);
                }
            }
            if (role == 4 && HospitalSim.help15Timer == 0) {
                HospitalSim.help15Timer = 1;
                HospitalSim.disableItemsExcept(100, -1, -1, -1);
                HospitalSim.tryUnlockHelp(22);
            }
        }
        HospitalSim.staffCount++;
        return true;
    }
}
