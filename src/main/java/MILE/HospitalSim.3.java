package MILE;

import javax.microedition.midlet.MIDlet;

final class HospitalSim {

    static int[] bufferB = null;
    static int[] scratchInts = null;
    static TextStyle currentSprite = null;
    static TextStyle activeFont = null;
    static TextStyle[] trueFont = null;
    static int[] fontColors = null;
    static int frameCounter = 0;
    static boolean debugMode;
    static String[][] labels = null;
    static String[][] auxLabels = null;
    static char Leg;
    static SpriteImage[][] panels = {null, null, null, null, null};
    static int[] cellValues = new int[10];
    static int category;
    static int[][][] roomData = null;
    static int floorCount;
    static String[][] entryLabels = null;
    static int cursorY2 = 0;
    static int[][] candidates = null;
    static int[][][] cellRatings = null;
    static int[][][] bedSlots = null;
    static int priceTier = 0;
    static int menuId = 0;
    static int counter = 0;
    static int STATE_ONE = 1;
    static int STATE_TWO = 2;
    static int STATE_THREE = 3;
    static int STATE_FOUR = 4;
    static int STATE_FIVE = 5;
    static int STATE_SIX = 6;
    static int[][] extraPatients = null;
    static int dirX = 0;
    static int countV = 0;
    static int staffCount = 0;
    static int patientCount = 0;
    static int countY = 0;
    static int countZ = 0;
    static int attackPower = 0;
    static int bonusPoints = 0;
    static int levelIndex = 0;
    static final int[] EXP_GROUP = {0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 3, 3};
    static int activePatients = 0;
    static int countG = 0;
    static int countH = 0;
    static int bonus2 = 0;
    static int countUU = 0;
    static int reputation = 0;
    static int animState = -1;
    static int splashPhase = 0;
    static long keyMaskHeld = -1L;
    static long keyMaskPressed = -1L;
    static final int[] COLOR_MASKS = {-1, -1, -16777216};
    static boolean redrawNeeded = false;
    static boolean dirty = false;
    static int cursorIndex = 0;
    static boolean finished = false;
    static boolean celebrityAllowed = false;
    static int lastClick = -1;
    static int focusedTarget = -1;
    static boolean flagF = false;
    static int activeMenu = -1;
    static int startPos = 0;
    static int endPos = 0;
    static final int[] actionStack = new int[20];
    static int lastEvent = -1;
    static int maxItemWidth = 0;
    static int boxWidth = 0;
    static int boxY = 0;
    static int boxX = 0;
    static int boxLeft = 0;
    static int softkeyY = 0;
    static int[][][] levelTable = null;
    static int[] levelFlags = null;
    static int delayCount = 0;
    static final int[] charBuffer = new int[10];
    static int[][] indexTable = null;
    static final int[] columnA = new int[24];
    static final int[] columnB = new int[24];
    static final int[] flagBuffer = new int[68];
    static boolean gameOver = false;
    static int currentDisplay = -1;
    static int frameDelta = 0;
    static int assignedRoom = 0;
    static int bgIndex = 1;
    static int activeClass = 0;
    static int gridY = 0;
    static int curCol2 = 0;
    static int itemCount = 0;
    static int listOffset = 0;
    static int targetOffset = 0;
    static int enemySpeed = 0;
    static boolean helpEnabled = true;
    static final boolean[] buttonHeld = new boolean[2];
    static boolean[] disabledRooms = null;
    static int menuTimer = 60;
    static int splashFrames;
    static int headerY = -1;
    static boolean drawEnabled;

    static void processCommand(final int command) {
        prepareTransition();
        handleTransition(animState, command);
        checkTransition(animState, command);
        switch (command) {
            case 0:
                replayStack();
                return;
            case 7:
                Canvas2.dirty = true;
                break;
            case 14:
                setSoundEnabled(!Canvas2.soundEnabled);
                return;
            case 15:
                cycleDifficulty();
                return;
            case 20:
                GameScreen.resetScrollState();
                break;
            case 30:
                handleBack();
                break;
            case 55:
                startIntro();
                return;
            case 56:
                confirmSelection();
                return;
            case 58:
                GameScreen.tickStaffAction();
                return;
            case 81:
                if (animState == 151) {
                    flagBuffer[cursorIndex] = itemCount;
                }
                break;
            case 83:
                GameScreen.resetMenuSelection();
                Canvas2.dirty = true;
                break;
            case 91:
                resetPageOffset();
                break;
            case 94:
                cursorIndex = extraPatients[itemCount][69];
                break;
            case 135:
                // EXP_GROUP maps levelIndex 0..11 to 0..3, so levelIndex must stay below 12. For
                // example, levelIndex 9 gives group 2 and a count of 3.
                enableRange(135, EXP_GROUP[levelIndex] + 1, -1);
                break;
            case 140:
                // Remembers the state the options menu was opened from. Back from menu 140 uses it
                // to return straight to state 87.
                enemySpeed = animState;
                Canvas2.dirty = true;
                break;
            case 150:
                buildFilters();
                break;
            case 151:
                buildSkillMenu(itemCount);
                break;
            case 155:
                setLevelSlots(itemCount);
                break;
            default:
                break;
        }
        if (!celebrityAllowed) {
            int index = 0;
            // Outside a replay, choosing a state already on the back stack unwinds the stack to
            // that entry and replays it, so a screen is never stacked twice.
            while (index <= lastEvent) {
                if (actionStack[index] == command) {
                    lastEvent = index;
                    replayStack();
                    return;
                }
                ++index;
            }
        }
        dirty = true;
        switch (command) {
            case 1:
                dirty = false;
                splashPhase = 0;
                keyMaskHeld = -1L;
                splashFrames = 0;
                menuTimer = 0;
                break;
            case 2:
            case 3:
            case 161:
                Canvas2.dirty = true;
                break;
            default:
                break;
        }
        // During a replay the stack is popped; otherwise the state being left is pushed, except
        // state 7, which is never pushed. The stack has room for 20 entries.
        if (celebrityAllowed) {
            --lastEvent;
        } else if (animState != 7) {
            ++lastEvent;
            actionStack[lastEvent] = animState;
        }
        if (animState == 162 && command == 161 && debugMode) {
            // Debug-only hook, run when moving from menu 162 to 161.
            enterScreen(0, "8bithospv14");
        }
        animState = command;
        // Commands 170 and up are display screens and 160 to 169 are level menus. 30 to 159 get
        // per-state setup below, and 100 to 159 also open a menu table.
        if (animState >= 170) {
            dirty = false;
            GameScreen.resetScrollState();
            currentDisplay = findDisplayIndex(animState);
            return;
        }
        if (animState >= 160) {
            dirty = false;
            resetTableIndex();
            if (animState == 161) {
                lastEvent = -1;
            }
            activeMenu = findLevelIndex(animState);
            cursorIndex = -1;
            return;
        }
        if (animState >= 30) {
            switch (animState) {
                case 32:
                    if (!celebrityAllowed) {
                        finishStage();
                        return;
                    }
                    break;
                case 52:
                    removeCurrentObject(itemCount);
                    initEntry(activeClass, curCol2);
                    // The nested call goes through the same stack handling as any other command.
                    processCommand(51);
                    break;
                case 60:
                    showCharacterInfo(itemCount);
                    break;
                case 80:
                    GameScreen.initMenuLayout();
                    break;
                case 81:
                    if (!celebrityAllowed) {
                        prepareUnit();
                    }
                    break;
                case 84:
                    updateMenu();
                    break;
                case 89:
                    buildVisibleList();
                    break;
                case 90:
                    resetSelection();
                    break;
                case 100:
                    if (!celebrityAllowed) {
                        // Overwrites the entry just pushed, so going back from help lands on state
                        // 30 rather than on the state help was opened from.
                        actionStack[lastEvent] = 30;
                    }
                    runHelpSequence();
                    break;
                case 101:
                    buildItems(101, 50, activeClass);
                    break;
                case 102:
                    updateTopFlags();
                    break;
                case 104:
                    if (!celebrityAllowed) {
                        applyAttack();
                    }
                    break;
                case 105:
                    buildChoices(cursorIndex + 1);
                    break;
                case 106:
                    if (!celebrityAllowed) {
                        buildCategory(charBuffer[cursorIndex - listOffset]);
                    }
                    break;
                case 107:
                    updateToggles();
                    break;
                case 108:
                    if (!celebrityAllowed) {
                        recalcState();
                        // Returns before the menu setup, leaving animState as set by the nested
                        // command 82.
                        processCommand(82);
                    }
                    return;
                case 109:
                    updateMenuFlags(true);
                    // The menu lookup below then uses state 130's table, not 109's.
                    animState = 130;
                    break;
                case 134:
                    if (!celebrityAllowed) {
                        buildTargets(category, cursorIndex - targetOffset + 1);
                    }
                    break;
                case 137:
                    buildStats();
                    break;
                case 138:
                    refreshList();
                    break;
                case 153:
                    removeEntry(itemCount);
                    break;
                default:
                    break;
            }
            if (animState >= 100) {
                dirty = false;
                resetTableIndex();
                if (animState == 161) {
                    lastEvent = -1;
                }
                activeMenu = findLevelIndex(animState);
                cursorIndex = -1;
            }
        }
    }

    /**
     * Steps back one level by re-running the top stack entry with celebrityAllowed set, which
     * makes processCommand pop instead of push and skip several side effects. From menu 161 it
     * goes to 163 instead.
     */
    static void replayStack() {
        if (animState == 161) {
            processCommand(163);
            return;
        }
        if (animState == 131) {
            // State 131 drops one extra entry, so going back skips the state beneath it.
            --lastEvent;
        }
        celebrityAllowed = true;
        processCommand(actionStack[lastEvent]);
        celebrityAllowed = false;
        // Landing on a level menu sets finished, so updateMenuSelection restores the cursor saved
        // in levelFlags instead of resetting it.
        if (animState >= 160 && animState < 170) {
            finished = true;
        }
    }

    /**
     * Picks a status message for slot n of the current room. It is 67 when the slot's value is
     * 100; otherwise 63, 64 or 65 for room state 1, 3 or 2, and 66 for state 0.
     */
    private static void showCharacterInfo(final int n) {
        int messageId = 67;
        processCommand(30);
        // Slots are 12 ints apart in bedSlots, so slot n's field sits at 1 + n*12.
        if (bedSlots[activeClass][curCol2][1 + n * 12] != 100) {
            int roomState;
            if ((roomState = roomData[activeClass][curCol2][6]) == 0) {
                messageId = 66;
                // In room state 0, if any patient has field 67 at or below zero and field 21 equal
                // to 1, the room moves to state 1 and no message is added.
                for (int i = 0; i < patientCount; ++i) {
                    if (extraPatients[i][67] <= 0 && extraPatients[i][21] == 1) {
                        roomData[activeClass][curCol2][6] = 1;
                        return;
                    }
                }
            }
            if (roomState == 1) {
                messageId = 63;
            }
            if (roomState == 3) {
                messageId = 64;
            }
            if (roomState == 2) {
                messageId = 65;
            }
        }
        GameScreen.addRecentId(messageId);
    }

    // Insertion sort of consecutive patient indices by surname, then first name.
    private static void sortIndicesByName(final int[] array, final int n, final int n2) {
        // array receives the n2 indices n, n+1, ... and must hold at least n2 entries. Surnames
        // sit 77 entries into labels[57].
        for (int i = 0; i < n2; ++i) {
            array[i] = n + i;
        }
        for (int j = 1; j < n2; ++j) {
            int n3 = j;
            final int n4 = 77 + extraPatients[array[j]][32];
            final int n5 = extraPatients[array[j]][31];
            for (; n3 > 0; --n3) {
                final int prevSurname = 77 + extraPatients[array[n3 - 1]][32];
                final int prevName = extraPatients[array[n3 - 1]][31];
                int n6;
                // An entry moves left past those whose surname sorts after its own, or whose
                // surname is equal and whose first name is not before its own. Equal full names
                // keep moving, so ties do not keep input order.
                if ((n6 = labels[57][prevSurname].compareTo(labels[57][n4])) < 0
                        || n6 == 0 && labels[57][prevName].compareTo(labels[57][n5]) < 0) {
                    break;
                }
            }
            if (n3 < j) {
                final int n8 = array[j];
                System.arraycopy(array, n3, array, n3 + 1, j - n3);
                array[n3] = n8;
            }
        }
    }

    /**
     * Inclusive on both ends: randomInRange(3, 5) takes a remainder by 3 and yields 3, 4 or 5. n2
     * must be at least n, since n2 = n - 1 divides by zero.
     */
    static int randomInRange(final int n, final int n2) {
        return n + Canvas2.abs(Canvas2.nextRandom()) % (n2 + 1 - n);
    }

    /**
     * Three values per row in the flat cell array, so row 2, column 1 is element 7.
     */
    static int getDataValue(final int n, final int n2) {
        return cellRatings[activeClass][curCol2][n2 + n * 3];
    }

    static int getDataValueAt(final int n, final int n2, final int n3, final int n4) {
        return cellRatings[n3][n4][n2 + n * 3];
    }

    private static void setDataValue(final int n, final int n2, final int n3) {
        cellRatings[activeClass][curCol2][n2 + n * 3] = n3;
    }

    private static void setDataValueAt(final int n, final int n2, final int n3, final int n4, final int n5) {
        cellRatings[n4][n5][n2 + n * 3] = n3;
    }

    private static void appendItemName(final int n) {
        Canvas2.textBuffer.append(labels[57][extraPatients[n][31]]);
        Canvas2.textBuffer.append(" ");
        Canvas2.textBuffer.append(labels[57][77 + extraPatients[n][32]]);
    }

    private static void appendItemNameReversed(final int n) {
        Canvas2.textBuffer.append(labels[57][77 + extraPatients[n][32]]);
        Canvas2.textBuffer.append(", ");
        Canvas2.textBuffer.append(labels[57][extraPatients[n][31]]);
    }

    /**
     * True if any bit of the mask is set in pressedKeys, so one mask can combine several keys.
     */
    static boolean hasFlag(final int n) {
        if ((Canvas2.pressedKeys & n) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Styles are numbered from 1. The colour is written into the shared TextStyle object itself.
     */
    static void selectStyle(final int n) {
        activeFont = trueFont[n - 1];
        activeFont.color = fontColors[n - 1];
    }

    /**
     * A negative table index measures an empty buffer.
     */
    private static int drawText(final int n, final int n2) {
        Canvas2.textBuffer.setLength(0);
        if (n >= 0) {
            Canvas2.textBuffer.append(labels[n][n2]);
        }
        return Canvas2.measureText(activeFont);
    }

    private static void drawTextLines(final int n, final int n2, int loc) {
        TextStyle.alignment = 1;
        for (int i = 0; i < labels[n].length; ++i) {
            drawText(n, i);
            Canvas2.drawText(activeFont, n2, loc);
            loc += activeFont.lineHeight;
        }
    }

    /**
     * Computed once on first use, with -1 marking it unset. Later panel or font changes do not
     * move it.
     */
    private static void initLineHeight() {
        if (headerY == -1) {
            headerY = panels[4][4].height + (trueFont[0].lineHeight >> 1);
        }
    }

    static void drawRowAt(final int n) {
        initLineHeight();
        drawHeaderAt(n, headerY);
    }

    private static void drawHeaderAt(final int n, final int n2) {
        selectStyle(1);
        drawTextLines(n, 64, n2);
    }

    /**
     * Phases 0 and 1 show a fill and a centred frame for at least one second, and phase 2 shows
     * the background for up to five seconds. The key mask skips ahead in any phase. keyMaskHeld
     * holds the phase start time, with -1 meaning not yet stamped.
     */
    private static void updateSplash() {
        ++splashFrames;
        menuTimer = 0;
        if (splashPhase < 2) {
            Canvas2.fillRect(0, 0, 128, 149, COLOR_MASKS[splashPhase]);
            // The shift binds after the subtraction, so this centres: a frame 100 wide gives x =
            // 14 on the 128-pixel screen.
            GameScreen.drawFrame(panels[1][0], 18 + splashPhase, 128 - Layout.frameRects[18 + splashPhase][2] >> 1, 149 - Layout.frameRects[18 + splashPhase][3] >> 1, 0);
        }
        if (splashPhase == 2) {
            drawBackground(0);
        }
        if (keyMaskHeld < 0L) {
            keyMaskHeld = System.currentTimeMillis();
        }
        keyMaskPressed = System.currentTimeMillis();
        if ((keyMaskPressed - keyMaskHeld > 1000L && splashPhase < 2) || hasFlag(65552) || (keyMaskPressed - keyMaskHeld > 5000L && splashPhase == 2)) {
            Canvas2.pressedKeys = 0;
            ++splashPhase;
            keyMaskHeld = -1L;
            keyMaskHeld = System.currentTimeMillis();
            splashFrames = 0;
            if (splashPhase >= 2) {
                Canvas2.textBuffer.setLength(0);
                Canvas2.setViewport(0, 0, 128, 149, 0, 0);
                GameScreen.gmgMode = 0;
                // A missing or non-numeric Operator-Mode property leaves mode 0.
                try {
                    GameScreen.gmgMode = Integer.parseInt(((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Mode"));
                }
                catch (Exception ex) {}
                GameScreen.loadOperatorLogo();
                // Mode 3 goes to state 24. Every other mode marks gameOver and opens menu 160.
                if (GameScreen.gmgMode == 3) {
                    GameScreen.resetScrollState();
                    processCommand(24);
                    menuTimer = 0;
                    return;
                }
                gameOver = true;
                processCommand(160);
                menuTimer = 0;
            }
        }
    }

    /**
     * Label 15 shows sound on and 16 shows it off. Row 0 of each menu table is its header, so the
     * loops start at 1. In menu 164 only the first action-6 item changes; in menu 140 every
     * action-14 item does.
     */
    private static void setSoundEnabled(final boolean b) {
        final int n = b ? 15 : 16;
        Canvas2.soundEnabled = b;
        final int a = findLevelIndex(164);
        for (int i = 1; i < levelTable[a].length; ++i) {
            if (levelTable[a][i][1] == 6) {
                levelTable[a][i][0] = n;
                break;
            }
        }
        final int a2 = findLevelIndex(140);
        for (int j = 1; j < levelTable[a2].length; ++j) {
            if (levelTable[a2][j][1] == 14) {
                levelTable[a2][j][0] = n;
            }
        }
        if (!b) {
            GameScreen.stopTrack(0);
        }
    }

    /**
     * Cycles 1 → 2 → 0 → 1, keeping frameDelta at five times assignedRoom (60/12, 120/24, 30/6).
     * Any other bgIndex leaves all three unchanged.
     */
    private static void cycleDifficulty() {
        if (HospitalSim.bgIndex == 0) {
            HospitalSim.bgIndex = 1;
            frameDelta = 60;
            assignedRoom = 12;
        } else if (HospitalSim.bgIndex == 1) {
            HospitalSim.bgIndex = 2;
            frameDelta = 120;
            assignedRoom = 24;
        } else if (HospitalSim.bgIndex == 2) {
            HospitalSim.bgIndex = 0;
            frameDelta = 30;
            assignedRoom = 6;
            if (frameDelta <= 0) {
                frameDelta = 1;
            }
            if (assignedRoom <= 0) {
                assignedRoom = 1;
            }
        }
    }

    /**
     * Skips the softkey bar for one call; drawDialog turns drawing back on itself.
     */
    static void drawWithoutBackground(final int n, final int n2) {
        drawEnabled = false;
        drawDialog(n, n2);
        drawEnabled = true;
    }

    static void setPendingPosition(final int n, final int n2) {
        lastClick = n;
        focusedTarget = n2;
        flagF = true;
    }

    /**
     * n2 is the left softkey label and n the right one; -1 omits it. Each box is the text width
     * plus 8, never narrower than frame 0. Text 30 wide with a 20-wide frame gives 38, with the
     * left text centred at 19 and the right at 109. The caller's font is restored on exit.
     */
    static void drawDialog(final int n, final int n2) {
        flagF = false;
        if (drawEnabled) {
            if (animState < 80 || animState >= 100) {
                GameScreen.drawStretchedFrame(panels[0][0], 1, 0, softkeyY, 128);
            }
        }
        drawEnabled = true;
        currentSprite = activeFont;
        selectStyle(1);
        TextStyle.alignment = 1;
        if (n2 != -1) {
            Canvas2.textBuffer.setLength(0);
            Canvas2.textBuffer.append(labels[n2][0]);
            final int max = Math.max(Canvas2.measureText(activeFont) + 8, Layout.frameRects[0][2]);
            final int n3 = max >> 1;
            GameScreen.drawStretchedFrame(panels[0][0], 14, 0, softkeyY, max);
            Canvas2.drawText(activeFont, n3, 147 - activeFont.lineHeight);
        }
        if (n != -1) {
            Canvas2.textBuffer.setLength(0);
            Canvas2.textBuffer.append(labels[n][0]);
            final int max2 = Math.max(Canvas2.measureText(activeFont) + 8, Layout.frameRects[0][2]);
            final int n4 = 128 - (max2 >> 1);
            GameScreen.drawStretchedFrame(panels[0][0], 14, 128 - max2, softkeyY, max2);
            Canvas2.drawText(activeFont, n4, 147 - activeFont.lineHeight);
        }
        activeFont = currentSprite;
    }

    /**
     * Row 0 is the header {title label, state id, first item, last item (-1 = all), disabled-item
     * bit mask, softkey type}. Rows 1..n2 are items of n3 ints each {label, command, flags}.
     */
    private static void allocateTable(final int n, final int a, final int b, final int n2, final int n3, final int n4) {
        levelTable[n] = new int[n2 + 1][n3];
        levelTable[n][0] = null;
        System.gc();
        levelTable[n][0] = new int[] { a, b, 0, -1, 0, n4 };
        System.gc();
    }

    private static void resetTableIndex() {
        cursorIndex = 0;
    }

    /**
     * Header field 5 picks the back softkey label: 0 gives 7, 80 or 14 depending on the menu, and
     * 1 gives 6. Any other value gives -1, which also makes updateMenuSelection ignore the back
     * key.
     */
    private static int getMenuAction() {
        if (levelTable[activeMenu][0][5] == 0) {
            if (levelTable[activeMenu][0][1] == 161) {
                return 7;
            }
            if (levelTable[activeMenu][0][1] == 140) {
                return 80;
            }
            return 14;
        } else if (levelTable[activeMenu][0][5] == 1) {
            return 6;
        }
        return -1;
    }

    /**
     * Draws and runs a level menu; item i lives in table row i + 1. After a replay the cursor
     * returns to the item saved on selection, and -1 puts it on the first item.
     */
    private static void updateMenuSelection() {
        if (menuTimer < 30) {
            ++menuTimer;
        }
        int n = 0;
        final int menuAction = getMenuAction();
        if (finished) {
            cursorIndex = levelFlags[activeMenu];
            finished = false;
            redrawNeeded = true;
        }
        if (cursorIndex == -1) {
            cursorIndex = levelTable[activeMenu][0][2];
            redrawNeeded = true;
        }
        redrawNeeded = false;
        startPos = levelTable[activeMenu][0][2];
        endPos = levelTable[activeMenu][0][3];
        if (endPos == -1) {
            // Row 0 is the header and items count from 0, so the last item index is length - 2.
            endPos = levelTable[activeMenu].length - 2;
        }
        // Menu 161 hides its last item unless gmgPresent is set and the mode is neither 0 nor 3.
        if (levelTable[activeMenu][0][1] == 161 && (!GameScreen.gmgPresent || GameScreen.gmgMode == 3 || GameScreen.gmgMode == 0)) {
            endPos--;
        }
        final int itemTotal = 1 + endPos - startPos;
        selectStyle(1);
        int headerTop = 77;
        int areaHeight = 57;
        int areaTop = 77;
        if (levelTable[activeMenu][0][1] != 161) {
            final int titleId = levelTable[activeMenu][0][0];
            final int titleHeight = labels[titleId].length * activeFont.lineHeight;
            headerTop += 6;
            selectStyle(1);
            areaTop = 83 + titleHeight;
            areaHeight = 57 - (titleHeight + 6);
        }
        selectStyle(1);
        // Rows are spaced by a sixth of the list area less 12, but never less than one line plus a
        // pixel. A 57-pixel area gives 7, which is raised to 11 for a 10-pixel font.
        final int max = Math.max((areaHeight - 12) / 6, activeFont.lineHeight + 1);
        // The shift applies to the whole difference, centring the list vertically in its area.
        final int n4 = areaTop + (areaHeight - itemTotal * max >> 1);
        if (activeMenu != -1) {
            drawBackground(menuTimer);
            if (levelTable[activeMenu][0][1] != 161) {
                selectStyle(1);
                drawHeaderAt(levelTable[activeMenu][0][0], headerTop);
            }
            int n5 = 0;
            for (int i = startPos; i <= endPos; ++i, ++n5) {
                TextStyle.alignment = 0;
                if (i == cursorIndex) {
                    GameScreen.drawCursorIcon(1, 0, 22, 2 + n4 + n5 * max + (activeFont.lineHeight - 2 >> 1));
                    GameScreen.drawCursorIcon(0, 1, 106, 2 + n4 + n5 * max + (activeFont.lineHeight - 2 >> 1));
                }
                TextStyle.alignment = 1;
                final int n6 = levelTable[activeMenu][i + 1][0];
                Canvas2.textBuffer.setLength(0);
                Canvas2.textBuffer.append(labels[n6][0]);
                if (n6 == 151) {
                    Canvas2.textBuffer.append(": ");
                    Canvas2.textBuffer.append(labels[n6][HospitalSim.bgIndex + 1]);
                }
                Canvas2.drawText(activeFont, 64, n4 + n5 * max);
            }
        }
        selectStyle(1);
        drawWithoutBackground(4, menuAction);
        if (hasFlag(8193)) {
            if (cursorIndex > startPos) {
                --cursorIndex;
                redrawNeeded = true;
            }
        } else if (hasFlag(524290)) {
            if (cursorIndex < endPos) {
                ++cursorIndex;
                redrawNeeded = true;
            }
        } else if (hasFlag(65584)) {
            // Saving the cursor before running the command lets a later replay restore it.
            levelFlags[activeMenu] = cursorIndex;
            processCommand(levelTable[activeMenu][cursorIndex + 1][1]);
        } else if (hasFlag(64) && menuAction != -1) {
            // From options opened in state 87, back re-enters 87 directly rather than unwinding
            // the stack.
            if (animState == 140 && enemySpeed == 87) {
                processCommand(87);
                return;
            }
            replayStack();
        }
    }

    // With render off, only measures the widest entry into maxItemWidth.
    private static void drawMenuItems(final boolean render, int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        boxX = 0;
        selectStyle(1);
        TextStyle.alignment = 0;
        if (animState < 150) {
            TextStyle.alignment = 2;
        }
        if (render) {
            // Below state 150, text is right-aligned at x 123 in a box anchored right (n3 0) or
            // centred (n3 1). From 150 up, text is left-aligned from boxLeft.
            if (animState < 150) {
                if (n3 == 0) {
                    boxX = 128 - boxWidth;
                }
                if (n3 == 1) {
                    boxX = 128 - boxWidth >> 1;
                }
            }
            else {
                boxX = boxLeft + 0;
            }
        }
        else {
            maxItemWidth = 0;
        }
        // n2 is the row height and n4..n5 the visible range. A hidden item above or below widens
        // the box by 15 and adds a row for its arrow, and an upper arrow also shifts the text
        // right by 15.
        if (render) {
            int width = boxWidth;
            int n9;
            int n11 = n9 = n2 * (n5 + 1 - n4);
            if (n4 > startPos) {
                n8 += 15;
                width += 15;
                n11 = n9 + n2;
            }
            if (n5 < endPos) {
                width += 15;
                n11 = n9 + n2;
            }
            GameScreen.drawBoxBorder(boxX, n, width, n11, 3);
            if (n4 > startPos) {
                GameScreen.drawCursorIcon(0, 7, boxX + 0, n + n11);
            }
            if (n5 < endPos) {
                GameScreen.drawCursorIcon(1, 6, boxX + width - 0, n + n11);
            }
        }
        for (int i = n4; i <= n5; ++i) {
            final int n12 = levelTable[activeMenu][i + 1][0];
            Canvas2.textBuffer.setLength(0);
            if (n12 == -1) {
                Canvas2.textBuffer.append(entryLabels[gridY][indexTable[category][i - targetOffset]]);
            } else if (n12 == 57) {
                if (animState == 137) {
                    int a2 = 1;
                    if ((levelTable[activeMenu][i + 1][2] & 0x1) != 0x0) {
                        a2 = 3;
                    }
                    selectStyle(a2);
                    appendItemNameReversed(flagBuffer[i]);
                }
                else {
                    appendItemName(flagBuffer[i]);
                }
            }
            else {
                if (animState == 105 && roomData[activeClass][curCol2][0] == 1) {
                    Canvas2.textBuffer.append(labels[193][menuId - 1]);
                }
                Canvas2.textBuffer.append(labels[n12][0]);
                if (animState == 104) {
                    Canvas2.textBuffer.append(' ');
                    Canvas2.textBuffer.append(Leg);
                    // Prices show in whole thousands, truncated, so 25500 prints as 25K.
                    Canvas2.textBuffer.append(Assets.prices[priceTier][i - n4] / 1000);
                    Canvas2.textBuffer.append('K');
                }
                if (animState == 105) {
                    final int n13 = roomData[activeClass][curCol2][0];
                    final int n14 = candidates[n13][columnA[i]];
                    Canvas2.textBuffer.append(' ');
                    Canvas2.textBuffer.append(Leg);
                    Canvas2.textBuffer.append(Assets.prices[n14][columnB[i]] / 1000);
                    Canvas2.textBuffer.append('K');
                }
                if (animState == 155) {
                    Canvas2.textBuffer.append(" (");
                    // The k-th visible row shows 24 * k: 24, 48, 72 and so on.
                    Canvas2.textBuffer.append(24 * (i + 1 - n4));
                    Canvas2.textBuffer.append(' ');
                    Canvas2.textBuffer.append(labels[148][0]);
                    Canvas2.textBuffer.append(")");
                }
            }
            if (render) {
                // An item is disabled when its bit in the header mask or its 0x2 flag is set.
                // Disabled rows get no cursor and a 1-pixel line through the text.
                boolean b2 = ((1 << i & levelTable[activeMenu][0][4]) == 0x0);
                if (levelTable[activeMenu][i + 1].length > 2 && (levelTable[activeMenu][i + 1][2] & 0x2) != 0x0) {
                    b2 = false;
                }
                if (i == cursorIndex && b2) {
                    if (animState < 150) {
                        GameScreen.drawFrame(panels[0][0], 7, 128 - boxWidth, n, 0);
                    }
                    else {
                        GameScreen.drawFrame(panels[0][0], 7, boxX + n8 + 5 + maxItemWidth + 4, n, 0);
                    }
                }
                boolean b3 = true;
                // While either button is held, enabled rows blink, hidden on 8 of every 16 frames.
                // Item 81 of menu 151 stays visible unless disabledRooms[19] is set.
                if (b2 && helpEnabled) {
                    for (int j = 0; j < 2; ++j) {
                        if (buttonHeld[j] && (Canvas2.frameCount & 0xF) > 7) {
                            b3 = false;
                            break;
                        }
                    }
                    if (levelTable[activeMenu][0][1] == 151 && levelTable[activeMenu][i + 1][1] == 81 && !disabledRooms[19]) {
                        b3 = true;
                    }
                }
                if (b3) {
                    if (animState < 150) {
                        Canvas2.drawText(activeFont, 123, n + 0);
                    }
                    else {
                        Canvas2.drawText(activeFont, boxX + n8 + 5, n + 0);
                    }
                }
                if (!b2) {
                    if (animState < 150) {
                        Canvas2.fillRect(123 - maxItemWidth, n + 0 + (activeFont.lineHeight >> 1), maxItemWidth, 1, -65536);
                    }
                    else {
                        Canvas2.fillRect(boxX + n8 + 5, n + 0 + (activeFont.lineHeight >> 1), maxItemWidth, 1, -65536);
                    }
                }
                n += n2;
            }
            else {
                final int measureText;
                if ((measureText = Canvas2.measureText(activeFont)) > maxItemWidth) {
                    maxItemWidth = measureText;
                }
            }
        }
        maxItemWidth += 4;
    }
}
