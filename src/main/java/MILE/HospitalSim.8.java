package MILE;

final class HospitalSim {
    static int[] bufferB = null;
    static int[] scratchInts = null;
    static TextStyle font = null;
    static String[][] labels = null;
    static String[][] messages = null;
    static char separatorChar;
    static int[] cellValues = new int[10];
    static int[][][] roomData = null;
    static int[] bufferA2 = null;
    static int baseE = 0, cursorY2 = 0;
    static int[][] cachedCounts = null;
    static int flagMaskA = 1073740882;
    static int flagMaskB = 6307842;
    static int flagMaskC = 1067433557;
    static int[][][] cellRatings = null;
    static int enemyCount = 0;
    static int[][][] bedSlots = null;
    static int[][] extraPatients = null;
    static int[][][] animData = null;
    static int[][] hitGrid = null;
    static int patientCount = 0;
    static int[][] patients = null;
    /**
     * Only the first LEVEL_TABLE[levelIndex] rows of assignedRecords are searched when
     * canAddOfType checks a group C kind.
     */
    static final int[] LEVEL_TABLE = new int[]{1, 4, 5, 9, 12, 15, 18, 21, 24, 27, 29, 32};
    static int levelIndex = 0;
    static int[][] assignedRecords = null;
    static int[] skillSlots = null;
    static int bonus2 = 0;
    static int countK = 0;
    static int camX = 0;
    static int countUU = 0;
    static int animState = -1;
    static boolean redrawNeeded = false;
    static boolean flagB = false;
    static boolean dirty = false;
    static int eventIndex = 0;
    static int lastClick = -1;
    static int healthBar = 0;
    
    
    /**
     * Each language name is followed by its confirm word, so pair i lines up with
     * languageCodes[i].
     */
    static String[] languageNames = new String[]{"ENGLISH", "OK", "FRANÇAIS", "OUI", "ITALIANO", "SÌ", "DEUTSCH", "JA", "ESPAÑOL", "SÍ", "PORTUGUÊS", "SIM"};
    static String[] languageCodes = new String[]{"en", "fr", "it", "de", "es", "po"};
    static String langCode = null;
    
    static String[][] hints;
    static int bufferStride = 0;
    static int curRow = 0, curCol = 0;
    static int[] pixelBuffer = null;
    static int[] graphValues = new int[12];
    static int graphMin = 0, graphMax = 0;
    static final int[] menuCodes = new int[32];
    static final int[] pixelsB = new int[32];
    static final int[] categoryCounts = new int[6];
    static final int[] categoryCountsPrev = new int[6];
    /**
     * These are row indices into labels, one caption per category, read by drawEntries for
     * categories 1 to 5.
     */
    static final int[] PRICE_TABLE = new int[]{160, 161, 160, 138, 162, 100};
    static boolean[] flags = new boolean[10];
    static int activeClass = 0;
    static int curCol2 = 0;
    static int pendingAction = 0;
    static int partyCount = 0;
    static boolean helpEnabled = true;
    static boolean[] disabledRooms = null;
    static int goalTimer = 0;
    static int requiredC = 0;
    static int celebChance = 0;
    static int alertTimer = 0;
    static boolean[] achievements = new boolean[10];
    static int originX = 0;
    static int originY = 0;
    static int[][] doorGrid = null;
    static int bonusStart = 0;
    static boolean failed = false;

    /**
     * Detaches the extraPatients record linked at field 7 of object slot in room (row, col) and
     * returns its index. Returns -1 when slot is -1 or nothing is linked. Both sides of the link
     * are cleared.
     */
    static int removeRecord(int row, int col, int slot) {
        if (slot == -1) {
            return -1;
        } else {
            int r = bedSlots[row][col][7 + slot * 12];
            if (r == -1) {
                return -1;
            } else {
                stepPatient(extraPatients[r], 1);
                bedSlots[row][col][7 + slot * 12] = -1;
                extraPatients[r][7] = -1;
                dispatchEvent(extraPatients[r], 1);
                // When the leaving record has field 21 equal to 1, room field 6 drops from 3 back
                // to 0.
                if (extraPatients[r][21] == 1) {
                    if (roomData[row][col][6] == 3) {
                        roomData[row][col][6] = 0;
                    }
                }

                return r;
            }
        }
    }

    /**
     * Here row indexes extraPatients. Any existing slot link is removed first, using the room
     * stored in fields 0 and 1, so the record is never linked to two objects.
     */
    private static void initRecord(int row, int col, int worldX) {
        stepPatient(extraPatients[row], 1);
        int currentSlot;
        if ((currentSlot = extraPatients[row][7]) >= 0) {
            removeRecord(extraPatients[row][0], extraPatients[row][1], currentSlot);
        }

        extraPatients[row][13] = 15;
        int roomType;
        loadRoomInfo(roomType = roomData[extraPatients[row][0]][extraPatients[row][1]][0], true);
        // baseE and cursorY2 are read straight after loadRoomInfo, so that call has to come first.
        extraPatients[row][11] = baseE;
        extraPatients[row][12] = cursorY2;
        extraPatients[row][23] = col;
        extraPatients[row][24] = worldX;
        dispatchEvent(extraPatients[row], 0);
    }

    /**
     * Rooms of non-zero type put the record at the room's base point and always succeed. Only type
     * 0 rooms search for a free spot.
     */
    static boolean placeRecord(int[] recordArray, int targetX, int targetY, int mode) {
        int roomType;
        loadRoomInfo(roomType = roomData[targetX][targetY][0], false);
        int baseX = baseE;
        int baseY = cursorY2;
        if (roomType != 0) {
            recordArray[3] = baseX;
            recordArray[4] = baseY;

            return true;
        } else {
            return findFreeSpot(recordArray, targetX, targetY, baseX, baseY, mode);
        }
    }

    static boolean moveUnit(int record, int row, int col, int newX, int newY) {
        return findFreeSpot(extraPatients[record], row, col, newX, newY, 1);
    }

    /**
     * Copies the sprite of object targetSlot of the current room into pixelBuffer. targetRow is
     * added as the horizontal offset and targetCol is scaled by bufferStride, past a 2-cell
     * margin. Sprite data holds width at [3], height at [4] and row-major pixels from [5].
     * Negative pixels are transparent but still advance the index.
     */
    private static void drawSlotCell(int targetSlot, int targetRow, int targetCol) {
        int slotOffset = targetSlot * 12;
        int spriteId = bedSlots[activeClass][curCol2][slotOffset + 0];
        int flip = 0;
        int spriteWidth = Assets.spriteData[spriteId][3];
        int spriteHeight = Assets.spriteData[spriteId][4];
        int pixelOffset = 2 + bufferStride * targetCol;
        boolean hasFlagMaskB = testBit(spriteId, flagMaskB);
        boolean hasFlagMaskC = testBit(spriteId, flagMaskC);
        boolean hasFlagMaskA = testBit(spriteId, flagMaskA);
        int assetIndex = 5;

        for (int row = 0; row < spriteHeight; ++row) {
            int bufferIndex = pixelOffset + targetRow;

            for (int col = 0; col < spriteWidth; ++col) {
                if (Assets.spriteData[spriteId][assetIndex] >= 0) {
                    int remappedColor = Assets.spriteData[spriteId][assetIndex];
                    int bufferFlag = 1;
                    if (hasFlagMaskB) {
                        bufferFlag = 0;
                    }

                    if (hasFlagMaskC && hasFlagMaskA) {
                        bufferFlag = 2;
                    }

                    if (Assets.variantTiles[spriteId] != null) {
                        if (bedSlots[activeClass][curCol2][slotOffset + 5] == 2) {
                            if (hasFlagMaskC) {
                                if (col == 3 && row == 1) {
                                    int variant = bedSlots[activeClass][curCol2][slotOffset + 3];
                                    int remapped;
                                    // Tables with at most two entries hold a single variant, so
                                    // index 1 is always used.
                                    if (Assets.variantTiles[spriteId].length <= 2) {
                                        variant = 0;
                                    }

                                    if ((remapped = Assets.variantTiles[spriteId][1 + variant]) >= 0) {
                                        remappedColor = remapped;
                                        // Each threshold crossed shifts the colour by 9: sprites
                                        // 13 to 18 add 9, 19 to 25 add 18, 26 and up add 27.
                                        if (spriteId >= 13) {
                                            remapped = remappedColor + 9;
                                            remappedColor = remapped;
                                        }

                                        if (spriteId >= 19) {
                                            remapped = remappedColor + 9;
                                            remappedColor = remapped;
                                        }

                                        if (spriteId >= 26) {
                                            remappedColor += 9;
                                        }

                                        bufferFlag = 3;
                                    }
                                }

                                if (col == 4 && row == 1) {
                                    int variant = bedSlots[activeClass][curCol2][slotOffset + 3];
                                    // The modulo wraps any variant into the cycle table.
                                    remappedColor = Assets.cycleTiles[variant % Assets.cycleTiles.length];
                                }
                            }
                        } else {
                            if (hasFlagMaskB && col == 1) {
                                int tileRow = row - 1;
                                int variant = bedSlots[activeClass][curCol2][slotOffset + 3];
                                // Rows outside the tile table keep the sprite's own colour.
                                if (tileRow >= 0 && tileRow < Assets.groupBTiles[variant].length) {
                                    remappedColor = Assets.groupBTiles[variant][tileRow];
                                }
                            }

                            if (hasFlagMaskC && col == 1) {
                                int tileRow = row - 1;
                                int variant = bedSlots[activeClass][curCol2][slotOffset + 3];
                                if (tileRow >= 0 && tileRow < Assets.groupCTiles[variant].length) {
                                    remappedColor = Assets.groupCTiles[variant][tileRow];
                                }
                            }
                        }
                    }

                    // Stored as colour + (flag + 1) * 256; colour 40 with flag 1 gives 40 + 512 =
                    // 552.
                    pixelBuffer[bufferIndex] = remappedColor + (bufferFlag + 1) * 256;
                }

                ++assetIndex;
                ++bufferIndex;
            }

            pixelOffset += bufferStride;
        }

    }

    /**
     * Only room (0, 0) has this bar. It shows the patient slots (fields 8 to 10) of objects 3 and
     * 4 as six tiles, starting at column 7 of row 3.
     */
    static void drawBottomBar() {
        if (activeClass == 0 && curCol2 == 0) {
            int recordStart = 36;
            int bufferIndex = 7 + bufferStride * 3;

            for (int side = 0; side < 2; ++side) {
                for (int slot = 8; slot < 11; ++slot) {
                    int tile = 7;
                    int patient = bedSlots[activeClass][curCol2][recordStart + slot];
                    if (side == 0) {
                        // left side is drawn mirrored
                        patient = bedSlots[activeClass][curCol2][recordStart + 8 + 11 - 1 - slot];
                    }

                    if (patient != -1) {
                        // Occupied slots draw 1280 plus the patient's field 35; empty ones draw
                        // tile 7.
                        tile = 0 + patients[patient][35] + 1280;
                    }

                    pixelBuffer[bufferIndex++] = tile;
                }

                bufferIndex += 0;
                recordStart += 12;
            }

        }
    }

    /**
     * flag is ignored and sub is always 1.
     */
    private static boolean addRecord(int kind, int x, int y, boolean flag, boolean checkLimit) {
        return addObject(kind, 1, x, y, checkLimit);
    }

    /**
     * Adds an object to the current room at index enemyCount. With checkLimit set it is a player
     * placement: a room of non-zero type takes only one such object, the record is reset and its
     * cost is charged. Without it nothing is charged and fields 1, 3, 4 and 5 keep what the slot
     * held.
     */
    static boolean addObject(int kind, int sub, int x, int y, boolean checkLimit) {
        if (!checkLimit || roomData[activeClass][curCol2][0] == 0 || enemyCount < 1) {
            setDataValue(enemyCount, 0, kind);
            setDataValue(enemyCount, 1, x);
            setDataValue(enemyCount, 2, y);
            int slotOffset = enemyCount * 12;
            bedSlots[activeClass][curCol2][slotOffset + 0] = kind;
            bedSlots[activeClass][curCol2][slotOffset + 2] = sub;
            if (checkLimit) {
                clearRecordLinks(activeClass, curCol2, enemyCount);
                bedSlots[activeClass][curCol2][slotOffset + 1] = 100;
                bedSlots[activeClass][curCol2][slotOffset + 3] = 0;
                bedSlots[activeClass][curCol2][slotOffset + 4] = 0;
                bedSlots[activeClass][curCol2][slotOffset + 5] = 2;
            }

            drawSlotCell(enemyCount, x, y);
            // newCount is the index of the new object. enemyCount and room field 1 stay equal for
            // the current room.
            int newCount = enemyCount++;
            roomData[activeClass][curCol2][1] = enemyCount;
            if (checkLimit) {
                int cost;
                // sub is 1-based, so its cost is in column sub - 1.
                reduceFunds(cost = Assets.objectCosts[kind][sub - 1]);
                categoryCounts[2] += cost;
                // addRecord does not reset links, so each part slot is cleared by hand first.
                // Parts cost nothing.
                if (kind == 5) {
                    // this object brings four attached parts with it
                    clearRecordLinks(activeClass, curCol2, enemyCount);
                    addRecord(7, x + 4, y + 0, false, false);
                    clearRecordLinks(activeClass, curCol2, enemyCount);
                    addRecord(7, x + 5, y + 0, false, false);
                    clearRecordLinks(activeClass, curCol2, enemyCount);
                    addRecord(8, x + 2, y + 0, false, false);
                    clearRecordLinks(activeClass, curCol2, enemyCount);
                    addRecord(8, x + 3, y + 0, false, false);

                    // The parts take indices newCount + 1 to newCount + 4 and store the parent
                    // index in field 6. removeObject relies on this order.
                    for (int part = 0; part < 4; ++part) {
                        bedSlots[activeClass][curCol2][slotOffset + 1 + (part + 1) * 12] = 100;
                        bedSlots[activeClass][curCol2][slotOffset + 6 + (part + 1) * 12] = newCount;
                    }
                } else {
                    // Help tips fire only for the first 100 placements while help is on.
                    if (helpEnabled && alertTimer < 100) {
                        ++alertTimer;
                        if (kind == 1 && goalTimer == 0) {
                            goalTimer = 1;
                            bedSlots[activeClass][curCol2][slotOffset + 1] = 50;
                            runHelpSequence();
                        }

                        if (kind == 24 && requiredC == 0) {
                            requiredC = 1;
                            tryUnlockHelp(21);
                            runHelpSequence();
                        }
                    }

                    if (kind == 0 && celebChance == 0) {
                        celebChance = 1;
                    }

                }
            }
            return true;
        } else {
            System.out.println("Object limit reached");
            return false;
        }
    }

    private static void removeCurrentObject(int slot) {
        removeObject(slot, activeClass, curCol2);
    }

    /**
     * Removes object index from room (row, col). It refunds getHalfStat of the object's kind and
     * sub, unlinks everything that points at it and compacts the record list. Indices outside
     * 0..count-1 are ignored.
     */
    private static void removeObject(int index, int row, int col) {
        int count = roomData[row][col][1];
        if (index >= 0 && index < count) {
            int recordAddr = index * 12;
            int recordType = bedSlots[row][col][0 + recordAddr];
            int recordSub = bedSlots[row][col][2 + recordAddr];
            if (recordType == 5) {
                // Parts go from the highest index down. Compaction only disturbs indices at or
                // above the removed one, so index + part stays valid for the lower parts and index
                // stays valid for the parent.
                for (int part = 4; part > 0; --part) {
                    removeObject(index + part, row, col);
                }
            }

            int refund;
            increaseFunds(refund = getHalfStat(recordType, recordSub - 1));
            categoryCounts[0] += refund;
            int slotOffset = index * 12;

            int linked;
            if ((linked = bedSlots[row][col][7 + slotOffset]) >= 0) {
                removeRecord(row, col, index);
            }

            // This loops until freeRoom sets field 11 to -1, so each call has to clear it or the
            // loop never ends.
            while ((linked = bedSlots[row][col][11 + slotOffset]) != -1) {
                freeRoom(row, col, index);
            }

            for (int slot = 8; slot < 11; ++slot) {
                int patient;
                if ((patient = bedSlots[row][col][slotOffset + slot]) != -1) {
                    // Evicted patients lose their slot and are sent to room (0, 0).
                    patients[patient][7] = -1;
                    moveToRoom(patient, 0, 0);
                    bedSlots[row][col][slotOffset + slot] = -1;
                }
            }

            clearRecordLinks(row, col, index);
            roomData[row][col][2] = -1;
            if (count > 1) {
                int last = count - 1;
                // If the last record is a kind 8 part, every later record shifts down one so kind
                // 5 parts stay right after their parent. Otherwise the last record fills the hole.
                if (bedSlots[row][col][0 + last * 12] == 8) {
                    for (int i = index; i < last; ++i) {
                        copyRecord(row, col, i + 1, i);
                    }
                } else {
                    copyRecord(row, col, last, index);
                }
            }

            --roomData[row][col][1];
            if (recordType != 7 && recordType != 8) {
                if (row == activeClass && col == curCol2) {
                    int roomType;
                    // A room of type 3, 4 or 5 falls back to type 2 when a non-part object leaves.
                    if ((roomType = roomData[row][col][0]) == 4 || roomType == 5 || roomType == 3) {
                        roomData[row][col][0] = 2;
                    }

                    int remaining = roomData[activeClass][curCol2][1];
                    // The current room is rebuilt from scratch. Count and enemyCount go to 0,
                    // enterRoom reloads the room, and each stored object is re-added through
                    // addRecord with no charge. curRow and curCol are saved around enterRoom so
                    // the cursor stays put.
                    roomData[activeClass][curCol2][1] = enemyCount = 0;
                    int savedRow = curRow;
                    int savedCol = curCol;
                    GameScreen.enterRoom(activeClass, curCol2, false);
                    curRow = savedRow;
                    curCol = savedCol;

                    // rebuild the room from the stored object data
                    for (int i = 0; i < remaining; ++i) {
                        addRecord(getDataValue(i, 0), getDataValue(i, 1), getDataValue(i, 2), false, false);
                    }

                    redrawView();
                }

                roomData[row][col][2] = -1;
            }

        }
    }

    /**
     * Moves record src onto dst together with its three cellRatings values. It then repoints field
     * 7 of the linked extraPatients record and of the three patients to dst.
     */
    private static void copyRecord(int row, int col, int src, int dst) {
        int dstOffset = dst * 12;
        System.arraycopy(cellRatings[row][col], src * 3, cellRatings[row][col], dst * 3, 3);
        System.arraycopy(bedSlots[row][col], src * 12, bedSlots[row][col], dstOffset, 12);

        int slotRef;
        if ((slotRef = bedSlots[row][col][7 + dstOffset]) >= 0) {
            extraPatients[slotRef][7] = dst;
        }

        for (int slot = 8; slot < 11; ++slot) {
            int patient;
            if ((patient = bedSlots[row][col][slot + dstOffset]) >= 0) {
                patients[patient][7] = dst;
            }
        }

    }

    /**
     * Sets link fields 7 to 11 to -1 in the current room's record and resets room field 2 for
     * (row, col).
     */
    private static void clearRecordLinks(int row, int col, int index) {
        int slotOffset = 12 * index;
        bedSlots[activeClass][curCol2][7 + slotOffset] = -1;

        for (int slot = 8; slot < 11; ++slot) {
            bedSlots[activeClass][curCol2][slot + slotOffset] = -1;
        }

        bedSlots[activeClass][curCol2][slotOffset + 11] = -1;
        roomData[row][col][2] = -1;
    }

    /**
     * Counts objects in room (row, col) that count against target's limit. For a target outside
     * group B this means the same kind with sub equal to ignoreSub. A group C target also counts
     * every other group C kind, and a group B target counts every other group B kind.
     */
    private static int countMatching2(int row, int col, int target, int ignoreSub) {
        int count = 0;
        int addr = 0;
        boolean matchGroupB = testBit(target, flagMaskB);
        boolean matchGroupC = testBit(target, flagMaskC);

        // addr steps in the loop header and i at the end of the body, so both advance once per
        // record.
        for (int i = 0; i < roomData[row][col][1]; addr += 12) {
            int sub = bedSlots[row][col][addr + 2];
            int type;
            if ((type = bedSlots[row][col][addr + 0]) == target) {
                if (!matchGroupB && sub == ignoreSub) {
                    ++count;
                }
            } else {
                if (matchGroupB && testBit(type, flagMaskB)) {
                    ++count;
                }

                if (matchGroupC && testBit(type, flagMaskC)) {
                    ++count;
                }
            }

            ++i;
        }

        return count;
    }

    /**
     * A sub below 1 is refused. A group C kind is allowed only if one of the first
     * LEVEL_TABLE[levelIndex] assignedRecords has that kind in field 1. A negative typeLimits
     * entry means no limit.
     */
    private static boolean canAddOfType(int kind, int sub) {
        if (sub < 1) {
            return false;
        } else {
            int level = LEVEL_TABLE[levelIndex];
            int count2;
            if (testBit(kind, flagMaskC)) {
                count2 = 0;

                for (int idx = 0; idx < level; ++idx) {
                    if (assignedRecords[idx][1] == kind) {
                        count2 = 1;
                    }
                }

                if (count2 == 0) {
                    return false;
                }
            }

            int capacity;
            if ((capacity = Assets.typeLimits[kind]) >= 0 && (count2 = countMatching2(activeClass, curCol2, kind, sub)) >= capacity) {
                return false;
            } else {
                return true;
            }
        }
    }

    static boolean alwaysAllowed(int kind, int sub) {
        return true;
    }

    private static boolean waitForInput() {
        int savedAction = pendingAction;

        // fails when a retry leaves the pending action unchanged
        for (int attempt = 0; !GameScreen.tryAdvance(attempt); attempt = 1) {
            if (pendingAction == savedAction && attempt != 0) {
                return false;
            }
        }

        pendingAction = savedAction;
        return true;
    }

    /**
     * Derives pendingAction from the current room type, and at most one type block applies. In a
     * type 0 room the action is 1 when at least two records have field 21 at 0. It becomes 2 if
     * records with field 21 at 1 also outnumber those at 2. Types 1, 4 and 2/3/5 switch to 4, 3
     * and 4 once object 0 has a linked record.
     */
    private static void recalcState() {
        int roomType = roomData[activeClass][curCol2][0];
        int objectCount = roomData[activeClass][curCol2][1];
        pendingAction = 0;
        if (roomType == 0) {
            int countType0 = 0;
            int countType1 = 0;
            int countType2 = 0;

            for (int idx = 0; idx < patientCount; ++idx) {
                if (extraPatients[idx][21] == 0) {
                    ++countType0;
                }

                if (extraPatients[idx][21] == 1) {
                    ++countType1;
                }

                if (extraPatients[idx][21] == 2) {
                    ++countType2;
                }
            }

            if (countType0 >= 2) {
                pendingAction = 1;
                if (countType1 > countType2) {
                    pendingAction = 2;
                }
            }
        }

        if (roomType == 1) {
            pendingAction = 7;
            if (objectCount > 0 && bedSlots[activeClass][curCol2][7] != -1) {
                pendingAction = 4;
            }
        }

        if (roomType == 4) {
            pendingAction = 8;
            if (objectCount > 0 && bedSlots[activeClass][curCol2][7] != -1) {
                pendingAction = 3;
            }
        }

        if (roomType == 2 || roomType == 5 || roomType == 3) {
            pendingAction = 9;
            if (objectCount > 0 && bedSlots[activeClass][curCol2][7] != -1) {
                pendingAction = 4;
            }
        }

        // Every empty staff slot is filled, type by type in this fixed order, before waiting for
        // input.
        linkSlots(1);
        linkSlots(0);
        linkSlots(8);
        linkSlots(7);
        linkSlots(2);
        linkSlots(3);
        linkSlots(9);
        linkSlots(4);
        failed = !waitForInput();
        if (!failed) {
            // After success the advance is retried until it goes through.
            for (int attempt = 0; !GameScreen.tryAdvance(attempt); attempt = 1) {
            }
        }

    }

    /**
     * A slot whose field 1 is -1 is empty and gets a generated staff member. partyCount and
     * eventIndex are reset on every call.
     */
    private static void linkSlots(int staffType) {
        for (int slot = 0; slot < 3; ++slot) {
            if (animData[staffType][slot][1] == -1) {
                GameScreen.generateStaff(staffType, slot);
            }
        }

        partyCount = 0;
        eventIndex = 0;
    }

    /**
     * True when a record (fields 31, 32) or any of the 10 by 3 staff slots (fields 1, 2) stands at
     * (targetX, targetY).
     */
    static boolean hasRecordAt(int targetX, int targetY) {
        int found = 0;

        for (int idx = 0; idx < patientCount; ++idx) {
            if (extraPatients[idx][31] == targetX && extraPatients[idx][32] == targetY) {
                found = 1;
            }
        }

        if (found == 0) {
            for (int staffType = 0; staffType < 10; ++staffType) {
                for (int slot = 0; slot < 3; ++slot) {
                    if (animData[staffType][slot][1] == targetX && animData[staffType][slot][2] == targetY) {
                        found = 1;
                    }
                }
            }
        }

        return found != 0;
    }

    /**
     * The pixelsB and menuCodes parameters shadow the static fields of the same name. pixelsB
     * receives per-category amounts and menuCodes a multiplier per item. Codes 102/172 and 103/173
     * select the two lists. Returns the y below the last line drawn.
     */
    private static int drawEntries(int[] pixels, int[] pixelsB, int[] menuCodes, int x, int y, boolean drawHeader) {
        if (pixels[eventIndex] == 102 || pixels[eventIndex] == 172) {
            int entry;
            // Before bonusStart only the category 0 amount is shown, and only when positive.
            if (eventIndex < bonusStart) {
                if (pixelsB[0] > 0) {
                    printPrefixedText(labels[160][0], separatorChar, pixelsB[0], x, y);
                    y += 14;
                }
            } else {
                // The empty message shows once, on the first bonus entry, when the first doorGrid
                // row is empty.
                if (eventIndex == bonusStart && doorGrid[0][0] == -1) {
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(messages[96][0]);
                    GameCanvas.drawText(font, x, y);
                    y += 14;
                }

                int item = 0;

                // A row ends at its length or at the first -1.
                for (entry = 0; entry < doorGrid[eventIndex - bonusStart].length && (item = doorGrid[eventIndex - bonusStart][entry]) != -1; ++entry) {
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(labels[85][item]);
                    GameCanvas.drawText(font, x, y);
                    y += 7;
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append('(');
                    GameCanvas.textBuffer.append(separatorChar);
                    GameCanvas.textBuffer.append(skillSlots[item]);
                    GameCanvas.textBuffer.append(" X ");
                    // The line reads "(<sep>skill X count)" with the product right-aligned at
                    // originX + 116, so skill 3 and count 4 show 12.
                    GameCanvas.textBuffer.append(menuCodes[item]);
                    GameCanvas.textBuffer.append(')');
                    GameCanvas.drawText(font, x, y);
                    TextStyle.alignment = 2;
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(separatorChar);
                    GameCanvas.textBuffer.append(menuCodes[item] * skillSlots[item]);
                    GameCanvas.drawText(font, originX + 116, y);
                    // Alignment is shared static state, so it goes back to 0 for later text.
                    TextStyle.alignment = 0;
                    y += 14;
                }
            }
        }

        if (pixels[eventIndex] == 103 || pixels[eventIndex] == 173) {
            if (drawHeader) {
                // Totals are recomputed only for categoryCounts, not when categoryCountsPrev is
                // shown.
                sumCosts();
            }

            int shown = 0;

            for (int category = 1; category <= 5; ++category) {
                if (pixelsB[category] > 0) {
                    printPrefixedText(labels[PRICE_TABLE[category]][0], separatorChar, pixelsB[category], x, y);
                    y += 7;
                    ++shown;
                }
            }

            if (shown == 0) {
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(messages[96][0]);
                GameCanvas.drawText(font, x, y);
                y += 14;
            }
        }

        return y;
    }

    /**
     * Code 131 draws a 12-point line graph: axes in opaque black, a tick every 5 pixels, and a red
     * line starting at the axis corner.
     */
    static void paint(int x, int y, int[] drawCodes) {
        int prevX;
        int prevY;
        int nextX;
        int value;
        if (drawCodes[eventIndex] == 131) {
            GameCanvas.fillRect(originX + 14, originY + 68, 1, 58, -16777216);
            GameCanvas.fillRect(originX + 14, originY + 97, 60, 1, -16777216);
            prevX = originX + 14;
            prevY = originY + 97;

            for (int point = 0; point < 12; ++point) {
                GameCanvas.fillRect(nextX = prevX + 5, originY + 97 - 5, 1, 5, -16777216);
                value = graphValues[point];
                if (value < graphMin) {
                    value = graphMin;
                }

                if (value > graphMax) {
                    value = graphMax;
                }

                // Values are clamped to graphMin..graphMax and mapped onto 58 pixels, with
                // graphMin at originY + 126. With min 0, max 100 and value 50, y = originY + 126 -
                // 29 = originY + 97, on the horizontal axis. graphMax must differ from graphMin or
                // the division throws.
                int offset = value - graphMin;
                int nextY = originY + 126 - offset * 58 / (graphMax - graphMin);
                GameCanvas.drawLine(prevX, prevY, nextX, nextY, 0xff0000);
                prevX = nextX;
                prevY = nextY;
            }
        }

        // animState 80 shows categoryCountsPrev with the static pixelsB as multipliers. Otherwise
        // it shows categoryCounts with menuCodes.
        if (animState == 80) {
            drawEntries(drawCodes, categoryCountsPrev, pixelsB, x, y, false);
        } else {
            drawEntries(drawCodes, categoryCounts, menuCodes, x, y, true);
        }

    }

}
