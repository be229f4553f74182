package MILE;

final class HospitalSim {

    static int[] bufferB = null;
    static int[] scratchBuffer = null;

    static TextStyle font = null;
    static TextStyle[] fonts = null;

    static int frameCounter = 0;

    static String[][] labels = null;
    static String[][] messages = null;
    static int menuIndex = 0;

    static SpriteImage[][] panels = {null, null, null, null, null};

    static int[][][] roomData = null;
    static int floorCount;
    static String[][] entryLabels = null;

    static int[] bufferA2 = null;
    static int[] bufferB2 = null;

    // Entry position computed by loadRoomInfo()
    static int baseE = 0;
    static int cursorY2 = 0;
    static int[][] roomLayouts = null;
    static int[][] layoutData = null;
    static int enemyCount = 0;
    static int[][][] bedSlots = null;
    static int STATE_ONE = 1;
    static int STATE_TWO = 2;
    static int STATE_THREE = 3;
    static int[][][] entityTiles = null;

    static int[][] extraPatients = null;
    static int cursorX = 0;
    static int patientCount = 0;
    static int[][] patients = null;
    static int attackPower = 0;
    static int baseInt20 = 0;
    static int bonus2 = 0;
    static int combo = 0;
    static int[] itemSlots = null;
    static int[] equipSlots = null;
    static int activePatients = 0;
    static int exitCount = 0;
    static int camY = 0;
    static int minutesWorked = 0;
    static int baseZ = 0;
    static int flashCounter = 0;
    static int defaultCharacterIndex = 0;
    static int rand = 0;
    static int parallelElementsNum = 0;
    static int defaultTypePRG = 0;
    static int menuIndex2 = 0;
    static int[][] illnessTable = null;
    static int cursorIndex = 0;
    static int activeMenu = -1;
    static boolean dialogOpen = false;
    static int activeSubMenu = -1;
    static int flashTimer = 0;
    static int[][][] levelTable = null;
    static int[][] dialogTable = null;
    static int dialogIndex = 0;
    static int dialogLine = 0;
    static final int[] selectionList = new int[68];
    static String[] languageNames = {"ENGLISH", "OK", "FRAN\u00c7AIS", "OUI", "ITALIANO", "S\u00cc", "DEUTSCH", "JA",
            "ESPA\u00d1OL", "S\u00cd", "PORTUGU\u00caS", "SIM"};
    static int scrollX = 0;
    static int scrollY = 0;
    static int anchorX = 0;
    static int anchorY = 0;
    static int bufferStride = 0;
    static int hudPhase = 0;
    static int baseRow = 0;
    static int baseCol = 0;
    static int cursorOffsetX = 0;
    static int cursorOffsetY = 0;
    static boolean bgVisible = false;
    static boolean leaveRoomRequested = false;
    static boolean forceClose = false;
    static boolean dirty2 = false;
    static int hoverFlag = 0;
    static int cursorTarget = -1;
    static int activeClass = 0;
    static int curCol2 = 0;
    static int selectedObject = 0;
    static boolean helpEnabled = true;
    static final boolean[] triggerFlags = new boolean[2];
    static boolean[] disabledRooms = null;
    static int celebCount = 0;
    static int[][] celebTable = null;
    static int currentMainLevel = -1;
    static int currentMainArea = -1;

    private static void tick(boolean forceCloseRequested) {
        GameScreen.drawBackground();

        GameScreen.drawMap();

        // Forced closed while tutorial room 9 is unlocked and room 23 is not.
        if (helpEnabled && disabledRooms[9] && !disabledRooms[23]) {
            forceCloseRequested = true;
        }

        boolean itemsPrinted = checkDayEnd();

        forceClose = forceCloseRequested;

        if (!forceCloseRequested && itemsPrinted == false) {
            resetRoomFlags();

            if (GameScreen.recentIdCount == 0) {
                updateTimers();
            }

            // recentIdCount is read again after updateTimers, so the update sequence runs only if
            // it is still zero.
            if (GameScreen.recentIdCount == 0) {
                refreshSequence();
                updateEvents();
                refreshSlots();
                GameScreen.updateDebug();
            }
        }

        GameScreen.drawVisibleObjects();

        GameCanvas.setViewport(0, 0, 128, 149, 0, 0);
        if (cursorTarget == -1 && hoverFlag == 0) {
            GameScreen.drawHeader(forceCloseRequested);
        }

        if (forceCloseRequested == false) {
            if (itemsPrinted) {
                return;
            }
            handleMenus();

            if (bgVisible) {
                if (disabledRooms[31] || helpEnabled == false) {
                    // Only fires once every patient has a non-zero value in field 21
                    boolean higherContentFlag = true;
                    // With no patients the loop never runs and the sound plays. It also plays
                    // again on every tick while the condition holds.
                    for (int daLoop1 = 0; daLoop1 < patientCount; daLoop1++) {
                        if (extraPatients[daLoop1][21] == 0) {
                            higherContentFlag = false;
                        }
                    }
                    if (higherContentFlag) {
                        enqueueSound(183, true, false);
                    }
                }
            }
        }
    }

    private static void clearStaleLinks() {
        for (int baseLoop5 = 0; baseLoop5 < floorCount; baseLoop5++) {
            for (int intLoop6 = 0; intLoop6 < roomData[baseLoop5].length; intLoop6++) {
                if (roomData[baseLoop5][intLoop6][1] > 0) {
                    int type = roomData[baseLoop5][intLoop6][0];
                    int linked = roomData[baseLoop5][intLoop6][2];
                    // A room with no link (-1) counts as satisfied. Otherwise the linked patient
                    // must still appear in some slot, or types other than 0 and 4 lose the link
                    // below.
                    int checked = (linked == -1) ? 1 : 0;

                    int ofset = 0;
                    for (int intLoop5 = 0; intLoop5 < roomData[baseLoop5][intLoop6][1]; intLoop5++) {
                        for (int intLoop = 8; intLoop < 11; intLoop++) {
                            int er = bedSlots[baseLoop5][intLoop6][ofset + intLoop];
                            if (er != -1) {
                                if (er == linked) {
                                    checked = 1;
                                }

                                // A patient listed in this slot whose field 7 names a different
                                // slot has moved on, so the stale entry is cleared.
                                if (patients[er][7] != intLoop5) {
                                    bedSlots[baseLoop5][intLoop6][ofset + intLoop] = -1;

                                    // Slot field 11 holds the offset (8 to 10) of the linked
                                    // entry. If it pointed at the entry just cleared, both that
                                    // link and the room link in roomData field 2 are dropped.
                                    int linkSlot = bedSlots[baseLoop5][intLoop6][ofset + 11];
                                    if (linkSlot != -1 && bedSlots[baseLoop5][intLoop6][ofset + linkSlot] == intLoop) {
                                        bedSlots[baseLoop5][intLoop6][ofset + 11] = -1;
                                        roomData[baseLoop5][intLoop6][2] = -1;
                                    }
                                }
                            }
                        }
                        ofset += 12; // values per slot
                    }

                    if (type != 0 && type != 4 && checked == 0) {
                        roomData[baseLoop5][intLoop6][2] = -1;
                    }
                }
            }
        }
    }

    private static void refreshLinks() {
        for (int baseLoop5 = 0; baseLoop5 < floorCount; baseLoop5++) {
            for (int intLoop6 = 0; intLoop6 < roomData[baseLoop5].length; intLoop6++) {
                for (int intLoop5 = 0; intLoop5 < roomData[baseLoop5][intLoop6][1]; intLoop5++) {
                    updateSlotLink(baseLoop5, intLoop6, intLoop5);
                }
            }
        }
    }

    private static boolean checkTimeouts() {
        for (int baseLoop5 = 0; baseLoop5 < floorCount; baseLoop5++) {
            for (int intLoop6 = 0; intLoop6 < roomData[baseLoop5].length; intLoop6++) {
                int ofset = 0;
                int type = roomData[baseLoop5][intLoop6][0];

                for (int intLoop5 = 0; intLoop5 < roomData[baseLoop5][intLoop6][1]; intLoop5++) {
                    if (type == 1 || type == 2) {
                        // A negative field 1 is a countdown that grows more negative once per
                        // call. It starts at -1, set at the end of the zero branch, so the timeout
                        // fires about 300 calls later.
                        if (bedSlots[baseLoop5][intLoop6][ofset + 1] < 0) {
                            bedSlots[baseLoop5][intLoop6][ofset + 1]--;

                            if (bedSlots[baseLoop5][intLoop6][ofset + 1] < -300) {
                                int entry = intLoop5;
                                int check = bedSlots[baseLoop5][intLoop6][ofset + 0];

                                // Slot kinds 7 and 8 name the object to remove in field 6 instead
                                // of using the slot index.
                                if (check == 7 || check == 8) {
                                    entry = bedSlots[baseLoop5][intLoop6][ofset + 6];
                                }

                                removeObject(entry, baseLoop5, intLoop6);

                                initEntry(activeClass, curCol2);

                                int base;
                                // After this loop base equals labels[83].length, which is then
                                // passed to removeCurrentObject. lineBuffers must hold one more
                                // line than the label, for the room name.
                                for (base = 0; base < labels[83].length; base++) {
                                    GameScreen.lineBuffers[base].setLength(0);
                                    GameScreen.lineBuffers[base].append(labels[83][base]);
                                }
                                int length = labels[83].length;
                                GameScreen.lineBuffers[length].setLength(0);
                                GameScreen.lineBuffers[length++].append(entryLabels[baseLoop5][intLoop6]);
                                GameScreen.playSound(3);
                                GameScreen.layoutLines(length);

                                if (baseLoop5 == activeClass && intLoop6 == curCol2) {
                                    removeCurrentObject(base);
                                    initEntry(activeClass, curCol2);
                                    processCommand(51);
                                }

                                // Only one timeout or release is handled per call. The caller
                                // stops input handling for the frame when this returns true.
                                return true;
                            }
                        } else if (bedSlots[baseLoop5][intLoop6][ofset + 1] == 0) {
                            boolean full = false;
                            for (int intLoop = 8; intLoop < 11; intLoop++) {
                                if (bedSlots[baseLoop5][intLoop6][ofset + intLoop] != -1) {
                                    full = true;
                                }
                            }

                            // The slot is released only when all three patient entries (8 to 10)
                            // are empty. The patient in field 7 then gets event 1.
                            if (full == false) {
                                int del = bedSlots[baseLoop5][intLoop6][ofset + 7];
                                if (del != -1) {
                                    stepPatient(extraPatients[del], 1);
                                    removeRecord(baseLoop5, intLoop6, intLoop5);
                                    dispatchEvent(extraPatients[del], 1);
                                }

                                for (int base = 0; base < labels[82].length; base++) {
                                    GameScreen.lineBuffers[base].setLength(0);
                                    GameScreen.lineBuffers[base].append(labels[82][base]);
                                }
                                int length = labels[82].length;
                                GameScreen.lineBuffers[length].setLength(0);
                                GameScreen.lineBuffers[length++].append(entryLabels[baseLoop5][intLoop6]);
                                GameScreen.layoutLines(length);
                                // Moving field 1 from 0 to -1 starts the countdown handled by the
                                // branch above.
                                bedSlots[baseLoop5][intLoop6][ofset + 1]--;
                                return true;
                            }
                        }
                    }
                    ofset += 12; // values per slot
                }
            }
        }
        return false;
    }

    private static void processRoomInput() {
        int toSeek = 0;
        int toHide = 0;
        int toDownload = 0;

        if (roomData[activeClass][curCol2][0] == 4) {
            int changeStatus = roomData[activeClass][curCol2][7];

            for (int patient = 0; patient < patientCount; patient++) {
                if (extraPatients[patient][21] == 3) {
                    toHide++;

                    if (isReadyForTreatment(patient)) {
                        toSeek = 1;
                    }
                }
            }

            for (int patient = 0; patient < activePatients; patient++) {
                if (patients[patient][40] == 1 && patients[patient][0] == activeClass && patients[patient][1] == curCol2) {
                    toDownload++;
                }
            }

            // For room type 4, field 7 holds a status. A waiting status of 3 becomes 2 once any
            // illness-3 patient is ready, and drops to 0 when no patient with field 40 set is in
            // this room.
            if (changeStatus == 3 && toSeek != 0) {
                changeStatus = 2;
            }
            if (toDownload <= 0) {
                changeStatus = 0;
            }

            roomData[activeClass][curCol2][7] = changeStatus;
        }

        int curr3 = (roomData[activeClass][curCol2][7] == 2) ? 1 : 0;
        int cursorIcon = curr3 != 0 ? 132 : 35;

        if (helpEnabled) {
            for (int trigger = 0; trigger < 2; trigger++) {
                if (triggerFlags[trigger] && levelTable[currentMainLevel][0][4] != 0
                        && levelTable[currentMainLevel][0][4] != currentMainArea) {
                    cursorIcon = 35;
                    // blink
                    if ((GameCanvas.frameCount & 0xf) > 7) {
                        cursorIcon = -1;
                    }
                    break;
                }
            }
        }

        setPendingPosition(cursorIcon, 79);

        refreshLinks();
        clearStaleLinks();

        if (checkTimeouts()) {
            return;
        }

        if (leaveRoomRequested) {
            processCommand(84);
            update();
            return;
        }

        processRoomEvents();

        if (hasFlag(64)) {
            processCommand(140);
        } else if (hasFlag(32)) {
            if (curr3 != 0) {
                // Re-checked because processRoomEvents runs between computing curr3 and this test.
                if (roomData[activeClass][curCol2][7] == 2) {
                    if (toHide != 0) {
                        boolean found = false;
                        for (int l = 0; l < patientCount; l++) {
                            if (isReadyForTreatment(l)) {
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            roomData[activeClass][curCol2][7] = 1;
                        } else {
                            roomData[activeClass][curCol2][7] = 3;
                            enqueueSound(53, true, false);
                        }
                    } else {
                        roomData[activeClass][curCol2][7] = 3;
                        enqueueSound(52, true, false);
                    }
                }
            } else {
                processCommand(100);
            }
        } else {
            boolean higherContentFlag2 = true;
            if (helpEnabled && !disabledRooms[31]) {
                higherContentFlag2 = false;
            }
            if (higherContentFlag2 == true) {
                // key flag -> command
                final int[][] RULEB = {{4096, 108}, {8192, 137}, {16384, 84}, {32768, 138}, {131072, 51},
                        {262144, 80}, {524288, 90}, {1048576, 91}};
                for (int intLoop = 0; intLoop < RULEB.length; ++intLoop) {
                    if (hasFlag(RULEB[intLoop][0])) {
                        // Keys are cleared before each command is dispatched.
                        GameCanvas.pressedKeys = 0;
                        processCommand(RULEB[intLoop][1]);
                    }
                }
            }
        }

        boolean result2 = false;

        // Until tutorial room 9 is unlocked the grid is kept closed and cannot be opened.
        if (helpEnabled && !disabledRooms[9]) {
            cursorTarget = -1;
            result2 = true;
        }

        if (cursorTarget == -1) {
            updateCursor(true);
        }

        if (cursorTarget == -1) {
            if (result2 == false) {
                if (helpEnabled && !disabledRooms[23] && GameCanvas.pressedKeys != 0
                        && (GameCanvas.pressedKeys & ~0x80002) != 0) {
                    enqueueSound(68, true, true);
                }

                if (hasFlag(524290)) {
                    cursorTarget = curCol2;
                    dirty2 = true;
                }
            }
        } else {
            if (hasFlag(65552)) {
                if (cursorTarget != curCol2) {
                    GameCanvas.pressedKeys = 0;

                    if (helpEnabled && disabledRooms[9] && !disabledRooms[23] && roomData[activeClass][cursorTarget][1] == 0) {
                        enqueueSound(179, true, true);
                    } else {
                        // Rooms with no slots are entered with the third argument false, and then
                        // get fresh labels and menus.
                        boolean x44 = roomData[activeClass][cursorTarget][1] <= 0;

                        tryUnlockHelp(23);
                        enterLevel(activeClass, cursorTarget, (x44 == false));

                        if (roomData[activeClass][cursorTarget][0] != 0) {
                            dirty2 = true;

                            if (x44) {
                                refreshEntryLabels();
                                showMenus();
                            }
                        }
                        buildTargetList(-1, -1);
                    }
                }
                cursorTarget = -1;
            }

            if (hasFlag(32772)) {
                // The room grid is 4 rows of 8 (0 to 31). Left wraps within the row, for example
                // 16 becomes 23. The clamp keeps the result at 31 or below.
                int baseY = ((cursorTarget / 8) * 8);
                cursorTarget %= 8;
                cursorTarget--;
                if (cursorTarget < 0) {
                    cursorTarget = 7;
                }
                cursorTarget += baseY;
                if (cursorTarget >= 32) {
                    cursorTarget = 31;
                }

                dirty2 = true;
                // 0xaa00f is the union of the four direction masks 32772, 131080, 8193 and 524290.
                // Clearing them stops the other direction handlers below from acting on the same
                // press.
                GameCanvas.pressedKeys &= ~0xaa00f;
            }

            if (hasFlag(131080)) {
                int baseY = ((cursorTarget / 8) * 8);
                // Right from 31 wraps to 24, the start of the last row. Otherwise it wraps within
                // the row, for example 15 becomes 8.
                if (cursorTarget >= 31) {
                    cursorTarget = baseY;
                } else {
                    cursorTarget %= 8;
                    cursorTarget++;
                    if (cursorTarget >= 8) {
                        cursorTarget = 0;
                    }
                    cursorTarget += baseY;
                }
                dirty2 = true;
                GameCanvas.pressedKeys &= ~0xaa00f;
            }

            if (hasFlag(8193)) {
                GameCanvas.pressedKeys &= ~0xaa00f;

                boolean higherContentFlag3 = true;
                if (helpEnabled && disabledRooms[9] && !disabledRooms[23] && cursorTarget < 8) {
                    higherContentFlag3 = false;
                }

                if (higherContentFlag3) {
                    dirty2 = true;

                    // Up from the top row leaves the grid (-1) and rebuilds the target list. The
                    // tutorial gate above blocks this while room 9 is unlocked and 23 is not.
                    cursorTarget -= 8;
                    if (cursorTarget < 0) {
                        cursorTarget = -1;
                        buildTargetList(-1, -1);
                    }
                }
            }

            // Down works only above the last row. With no grid open, the same key opens it on the
            // current room.
            if (cursorTarget < 24 && hasFlag(524290)) {
                dirty2 = true;
                GameCanvas.pressedKeys &= ~0xaa00f;

                cursorTarget += 8;
            }
        }

        if (cursorTarget != -1 || hoverFlag != 0) {
            GameScreen.drawRoomGrid(hoverFlag);
        }
    }

    /**
     * Row layout of dialogTable: [0] kind (0 object, 1 patient, 4 quit), [1] index, [2] sort key.
     * The table needs room for enemyCount plus patients in the room plus 1.
     */
    private static void buildTargetList(int targetObj, int targetObjType) {
        int selectedIndex5 = -1;
        dialogIndex = 0;

        if (activeClass != 0 || curCol2 != 0) {
            for (int intLoop5 = 0; intLoop5 < enemyCount; intLoop5++) {
                dialogTable[dialogIndex][0] = 0;
                dialogTable[dialogIndex][1] = intLoop5;
                dialogTable[dialogIndex][2] = getDataValue(intLoop5, 1);
                dialogIndex += 1;
            }
        }

        // patients in the current room
        for (int intLoop5 = 0; intLoop5 < patientCount; intLoop5++) {
            if (activeClass == extraPatients[intLoop5][0] && curCol2 == extraPatients[intLoop5][1]) {
                dialogTable[dialogIndex][0] = 1;
                dialogTable[dialogIndex][1] = intLoop5;
                dialogTable[dialogIndex][2] = extraPatients[intLoop5][3];
                dialogIndex += 1;
            }
        }

        GameScreen.sortRows(dialogTable, dialogIndex, 2);

        // Quit room
        dialogTable[dialogIndex][0] = 4;
        dialogTable[dialogIndex][1] = 0;
        dialogIndex++;

        if (dialogIndex > 0) {
            selectedIndex5 = 0;
        }

        dialogLine = 0;

        boolean intLoop3_2 = true;

        if (targetObj != -1) {
            for (int intLoop3 = 0; intLoop3 < dialogIndex; intLoop3++) {
                if (dialogTable[intLoop3][1] == targetObj && dialogTable[intLoop3][0] == targetObjType) {
                    intLoop3_2 = false;
                    selectedIndex5 = intLoop3;
                }
            }
        }
        if (selectedIndex5 != -1) {
            dialogLine = selectedIndex5;
            moveSelection(0);
        }

        // A target that is found selects its row and skips the nested updateCursor call.
        if (intLoop3_2) {
            updateCursor(false);
        }
    }

    private static void updateCursor(boolean draw) {
        int intLoop4;

        cursorOffsetX = 0;
        cursorOffsetY = 0;

        int otherObj = -1;
        int otherObjType = 0;
        if (dialogIndex > 0) {
            otherObj = dialogTable[dialogLine][1];
            otherObjType = dialogTable[dialogLine][0];
        }

        if (hasFlag(163852) && otherObj >= 0) {
            buildTargetList(otherObj, otherObjType);
        }

        if (dialogIndex > 0) {
            if (hasFlag(32772)) {
                moveSelection(-1);
                dirty2 = true;
            } else if (hasFlag(131080)) {
                moveSelection(+1);
                dirty2 = true;
            } else if (hasFlag(65552)) {
                if (dialogTable[dialogLine][0] == 4) {
                    processCommand(84);
                } else {
                    cycleSelection(0);
                }
            } else if (dialogTable[dialogLine][0] == 1) {
                intLoop4 = dialogTable[dialogLine][1];
                // patient has left the current room
                if (extraPatients[intLoop4][0] != activeClass || extraPatients[intLoop4][1] != curCol2) {
                    buildTargetList(-1, -1);
                    updateCursor(draw);
                    return;
                }

                baseRow = extraPatients[intLoop4][3];
                baseCol = extraPatients[intLoop4][4];
                scrollToCursor();

                cursorOffsetX = extraPatients[intLoop4][17];
            }
        } else {
            // With no entries the view centre is used. Room type 0 uses the fixed tile 12,4
            // instead.
            baseRow = bufferStride >> 1;
            baseCol = hudPhase >> 1;

            if (roomData[activeClass][curCol2][0] == 0) {
                baseRow = 12;
                baseCol = 4;
            }

            scrollToCursor();
        }

        if (draw) {
            GameScreen.drawBackground();

            if (dialogTable[dialogLine][0] == 4) {
                GameScreen.drawCursorIcon(2, 2,
                        5 + (panels[0][13].width >> 3),
                        8 + font.lineHeight + 5 + panels[0][13].height);
            } else {
                // Tile to pixel at 16 px per tile. The x offset of 8 centres the cursor and the y
                // offset of 16 puts it at the tile's bottom. For example, with baseRow 5 and
                // scrollX 3, x is anchorX + cursorOffsetX + 40.
                GameScreen.drawCursorIcon(2, 2,
                        anchorX + cursorOffsetX + (baseRow - scrollX) * 16 + 8,
                        anchorY + cursorOffsetY + (baseCol - scrollY) * 16 + 16);
            }

            GameCanvas.setViewport(0, 0, 128, 149, 0, 0);
        }
    }

    private static void moveSelection(int moveBy) {
        if (dialogIndex == 0) {
            return;
        }

        // Wraps both ways. A moveBy of 0 just re-centres on the current row.
        int moveTo = dialogLine + moveBy;
        if (moveTo >= dialogIndex) {
            moveTo = 0;
        }
        if (moveTo < 0) {
            moveTo = dialogIndex - 1;
        }

        dialogLine = moveTo;
        int objectIndex = dialogTable[dialogLine][1];

        if (dialogTable[dialogLine][0] == 1) {
            baseRow = extraPatients[objectIndex][3];
            baseCol = extraPatients[objectIndex][4];
        } else {
            if (dialogTable[dialogLine][0] != 0) {
                // The quit row has no map position, so the scroll is left unchanged.
                return;
            }
            int dt = getDataValue(objectIndex, 0);
            int dt2 = getDataValue(objectIndex, 1);
            int dt3 = getDataValue(objectIndex, 2);

            int roomW = Assets.info[dt][3];
            int roomH = Assets.info[dt][4];

            // Objects are centred on their footprint. For example, x 4 and width 3 give 4 + 1 = 5.
            // Type 9 is centred horizontally on the view instead.
            baseRow = (dt2 + (roomW >> 1));
            baseCol = (dt3 + (roomH >> 1));

            if (dt == 9) {
                baseRow = bufferStride >> 1;
            }
        }

        scrollToCursor();
    }

    private static void cycleSelection(int moveBy) {
        if (moveBy != 0 && dialogIndex <= 1) {
            return;
        }

        // Adding dialogIndex keeps the modulo non-negative for moveBy -1. For example, row 0 of 5
        // becomes 4. This needs dialogIndex above 0.
        dialogLine = (dialogLine + moveBy + dialogIndex) % dialogIndex;

        if (dialogTable[dialogLine][0] == 0) {
            selectedObject = dialogTable[dialogLine][1];
            processCommand(150);
            return;
        }

        if (dialogTable[dialogLine][0] == 1) {
            selectedObject = dialogTable[dialogLine][1];
            processCommand(151);
            cursorIndex = 0;
            selectionList[cursorIndex] = selectedObject;
        }
    }

    private static void removeEntry(int eli) {
        int slotModo = extraPatients[eli][7];

        int levelToUpdateId = extraPatients[eli][0];
        int levelToUpdateId2 = extraPatients[eli][1];

        if (slotModo != -1) {
            removeRecord(levelToUpdateId, levelToUpdateId2, slotModo);
        }

        // drop links from other patients to this one
        for (int l = 0; l < patientCount; l++) {
            if (l == eli) {
                continue;
            }
            int found1 = 0;
            // n steps 0 then 2, covering the link pairs 53/54 and 55/56. The index is cleared to
            // -1 and its paired value to 0.
            for (int n = 0, intLoop = 0; intLoop < 2; intLoop++, n += 2) {
                int er = extraPatients[l][53 + n];

                if (er == eli) {
                    found1 = 1;

                    extraPatients[l][53 + n] = -1;
                    extraPatients[l][54 + n] = 0;
                }
            }

            if (extraPatients[l][60] == eli) {
                found1 = 1;
                extraPatients[l][60] = -1;
            }

            if (found1 == 1) {
                GameScreen.refreshStats(l);
            }
        }

        // Move the last patient into the freed index
        int bottom = patientCount - 1;

        // Swap-remove: the last patient's 71 fields overwrite the removed one, so indices stay
        // dense from 0 to patientCount-1. When eli is the last index it copies onto itself and the
        // fixups below do nothing that matters.
        System.arraycopy(extraPatients[bottom], 0, extraPatients[eli], 0, 71);

        int slotMode2 = extraPatients[eli][7];
        int levelToUpdateId0 = extraPatients[eli][0];
        int levelToUpdateId1 = extraPatients[eli][1];

        if (slotMode2 != -1) {
            // The moved patient keeps its bed slot, but that slot's field 7 still holds the old
            // last index, so it is pointed at eli here.
            bedSlots[levelToUpdateId0][levelToUpdateId1][slotMode2 * 12 + 7] = eli;
        }

        // Every link to the old last index in fields 53, 55 or 60 is renamed to eli. Index bottom
        // is skipped because it is about to fall off the end.
        for (int l = 0; l < bottom; l++) {
            if (l == eli) {
                continue;
            }

            for (int n = 0, intLoop = 0; intLoop < 2; intLoop++, n += 2) {
                int er = extraPatients[l][53 + n];

                if (er == bottom) {
                    extraPatients[l][53 + n] = eli;
                }
            }

            if (extraPatients[l][60] == bottom) {
                extraPatients[l][60] = eli;
            }
        }

        // Field 29 holds the patient's own index and must follow the move.
        extraPatients[eli][29] = eli;

        patientCount--;

        processCommand(30);
    }

    static void loadRoomInfo(int levelId, boolean flagI) {
        baseE = roomLayouts[levelId][0];
        cursorY2 = roomLayouts[levelId][1];

        // The entry row is one below the stored row.
        cursorY2++;

        if (levelId != 0) {
            baseE = roomLayouts[levelId][2];

            if (flagI) {
                // With flagI the entry x is field 6 - 1 - field 4. For example, 10 and 3 give 6.
                // Level 0 always uses field 0.
                baseE = roomLayouts[levelId][6] - 1 - roomLayouts[levelId][4];
            }
        }
    }

    static void dispatchEvent(int[] patientFields, int columnId) {
        switch (columnId) {
            case 7:
                System.out.println("patient [" + patientFields[42] + "] joined reception queue");
                assignSlot(patientFields, 60);
                break;
            case 8:
                // A negative illness uses a fixed 6000 instead of indexing the table.
                if (patientFields[21] < 0) {
                    assignSlot(patientFields, 6000);
                    break;
                }
                assignSlot(patientFields, itemSlots[patientFields[21]]);
                break;
            case 9:
                if (patientFields[21] < 0) {
                    assignSlot(patientFields, 6000);
                    break;
                }
                assignSlot(patientFields, equipSlots[patientFields[21]]);
                break;
            case 12: {
                int patientLi = patientFields[23];
                int patientLi2 = patientFields[24];
                patientFields[0] = patientLi;
                patientFields[1] = patientLi2;
                // Moves the patient into the room named by fields 23/24 and places it at that
                // room's entry. It then recurses with event 11, which sets the common state, so
                // this case returns.
                loadRoomInfo(roomData[patientLi][patientLi2][0], false);
                patientFields[3] = baseE;
                patientFields[4] = cursorY2;
                patientFields[36] = 1;
                dispatchEvent(patientFields, 11);
                return;
            }
            case 13:
                // already at the entrance: leave the hospital
                if (patientFields[0] == 0 && patientFields[1] == 0) {
                    exitCount++;
                    illnessTable[patientFields[21]][0]++;
                    dischargePatient(patientFields);
                    return;
                }
                patientFields[0] = 0;
                patientFields[1] = 0;
                loadRoomInfo(0, false);
                patientFields[3] = baseE;
                patientFields[4] = cursorY2;
                resetPatient(patientFields);
                return;
            case 15: {
                int roomId = patientFields[23];
                int n = patientFields[24];
                patientFields[0] = roomId;
                patientFields[1] = n;
                int iType = roomData[roomId][n][0];
                assignRoom(patientFields, roomId, n, 1);
                dispatchEvent(patientFields, 1);
                if (iType == 8) {
                    patientFields[63] = 3600;
                }
                return;
            }
            case 19: {
                int slot = patientFields[6];
                if (slot != -1) {
                    celebTable[slot][4] = 2;
                }
                break;
            }
            case 20:
                patientFields[61] = 1;
                break;
            default:
                break;
        }

        // Field 5 records the event, and 9 and 10 restart for it.
        patientFields[5] = columnId;
        patientFields[9] = 0;
        patientFields[10] = 0;

        switch (columnId) {
            case 0:
                // Field 8 is 0 for event 0 unless fields 17 and 18 are both zero, 4 for event 1
                // and 11 for event 7. Everything else gets 8.
                if (patientFields[17] == 0 && patientFields[18] == 0) {
                    break;
                }
                patientFields[8] = 0;
                return;
            case 1:
                patientFields[8] = 4;
                return;
            case 7:
                patientFields[8] = 11;
                return;
            default:
                break;
        }
        patientFields[8] = 8;
    }

    private static void refreshSlots() {
        for (int i = 0; i < celebCount; i++) {
            updatePatientState(i);
        }
    }

    private static void refreshSequence() {
        // Walks downward. If a patient is removed during the walk, removeEntry fills its index
        // from the end, and the downward walk has already visited that index.
        for (int patient = patientCount - 1; patient >= 0; patient--) {
            updatePatient(patient);
        }
    }

    static boolean isActive(int patient) {
        // Active needs one of bits 2 to 6 of field 54 set and a link in field 53.
        if ((extraPatients[patient][54] & 0x7c) == 0 || getLinkTarget(patient) == -1) {
            return false;
        }

        return true;
    }

    static int getLinkTarget(int patient) {
        return extraPatients[patient][53];
    }
}
