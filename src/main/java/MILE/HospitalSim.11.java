package MILE;

final class HospitalSim {
    static int[] pendingValues = null;
    static int[] cachedValues = null;
    // Mood change applied to a patient, indexed by the attending staff member's charisma level
    static final int[] moodDeltas = {-2, 0, 2, 3, 4};
    static String[][] texts = (String[][]) null;
    static int[][][] rooms = (int[][][]) null;
    static int floorCount;
    static int[] indexTable = null;
    static int[] offsetTable = null;
    static int entryX = 0;
    static int entryY = 0;
    static int[][] roomTypes = (int[][]) null;
    static int[][] roomLayouts = (int[][]) null;
    static int achievementIndex = 0;
    static int[][][] roomSlots = (int[][][]) null;
    static int objBase = 0;
    // Offsets into a room object record, and the record size
    static int objX = 0;
    static int objY = 1;
    static int objWidth = 2;
    static int objHeight = 3;
    static int objTiles = 4;
    static int objOwner = 5;
    static int objStride = 6;
    static int[][][] roomObjects = (int[][][]) null;
    static int[][] staff = (int[][]) null;
    static int[][][] floorGrids = (int[][][]) null;
    static int staffCount = 0;
    static int[][] patients = (int[][]) null;
    static int mapId = 0;
    static final int[] scoreMilestones = {5000, 10000, 20000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 110000};
    static int[][] illnessInfo = (int[][]) null;
    static int[] treatmentFees = null;
    static int patientCount = 0;
    static int diagnosedCount = 0;
    static int treatedCount = 0;
    static int treatedTotal = 0;
    static int curedCount = 0;
    static int uncuredCount = 0;
    static int arrivedCount = 0;
    static int leftCount = 0;
    static int awaitingDiagnosis = 0;
    static int awaitingTreatment = 0;
    static int deathCount = 0;
    static int dischargedCount = 0;
    static int hazardsCleared = 0;
    static int starRating = 0;
    static int pointsToNextMilestone = -1;
    static int score = 0;
    static int bestScore = 0;
    static final int[] starThresholds = {10000, 25000};
    static int[][] illnessStats = (int[][]) null;
    static int treatedTypesMask = 0;
    static int scenarioId = -1;
    static boolean isPaused = false;
    static int selectedIndex = -1;
    static int[][][] floorMaps = (int[][][]) null;
    static boolean tutorialActive = false;
    static int mapWidth = 0;
    static int[] tileMap = null;
    static int day = 1;
    static int deltaTime = 0;
    static int earnings = 0;
    static int[] scoreHistory = new int[12];
    static final int[] treatedByType = new int[32];
    static int viewFloor = 0;
    static int viewRoom = 0;
    static boolean[] floorUnlocked = null;
    static boolean[] roomUnlocked = null;
    static boolean[] achievementsUnlocked = new boolean[10];
    static boolean[] diagnosedTypes = new boolean[32];
    static int[][] hazards = (int[][]) null;
    static int eventTimer = -1;

    /**
     * Hazard state in field 4 runs 0 (waiting), 1 (janitor assigned), 2 (being cleaned), 3
     * (cleared); field 6 is an animation frame and field 7 its timer.
     */
    private static void updateHazard(int hazard) {
        // While waiting, the hazard follows its patient: its floor, room and position are copied
        // each update, one tile left of the patient.
        if (hazards[hazard][4] == 0) {
            int patient = hazards[hazard][5];
            int floor = patients[patient][0];
            int room = patients[patient][1];
            int roomType = rooms[floor][room][0];
            hazards[hazard][8] = floor;
            hazards[hazard][9] = room;
            hazards[hazard][0] = patients[patient][3] - 1;
            hazards[hazard][1] = roomTypes[roomType][1] + 1;
            hazards[hazard][2] = patients[patient][17];
            // Idle frames hold at 0 for 480 ticks, then show frame 3 for 180 ticks before starting
            // over.
            if (hazards[hazard][2] == 0 && hazards[hazard][3] == 0) {
                hazards[hazard][7] += deltaTime;
                if (hazards[hazard][6] == 3) {
                    if (hazards[hazard][7] >= 180) {
                        hazards[hazard][6] = 0;
                        hazards[hazard][7] = 0;
                    }
                } else if (hazards[hazard][7] >= 480) {
                    hazards[hazard][6] = 3;
                    hazards[hazard][7] = 0;
                }
                // A janitor is only dispatched in a room of type 4 whose field 7 is 1; the first
                // free janitor by index is chosen.
                if (rooms[floor][room][0] == 4 && rooms[floor][room][7] == 1) {
                    int freeStaff = -1;
                    for (int candidate = 0; candidate < staffCount; candidate++) {
                        if (isJanitorFree(candidate)) {
                            freeStaff = candidate;
                            break;
                        }
                    }
                    // With no free janitor the hazard stays waiting and its timer keeps running,
                    // so dispatch is retried on the next update.
                    if (freeStaff != -1) {
                        staff[freeStaff][6] = hazard;
                        staff[freeStaff][5] = 1;
                        hazards[hazard][4] = 1;
                        hazards[hazard][7] = 0;
                        hazards[hazard][6] = 0;
                    }
                    return;
                }
            } else if (hazards[hazard][7] >= 180) {
                hazards[hazard][6]++;
                if (hazards[hazard][6] >= 3) {
                    hazards[hazard][6] = 0;
                }
            }
            return;
        }
        if (hazards[hazard][4] == 1) {
            hazards[hazard][6] = 0;
            return;
        }
        // Cleaning takes three steps of 180 ticks, 540 ticks in all, before the hazard is marked
        // cleared.
        if (hazards[hazard][4] == 2) {
            hazards[hazard][7] += deltaTime;
            if (hazards[hazard][7] >= 180) {
                hazards[hazard][7] = 0;
                hazards[hazard][6]++;
                if (hazards[hazard][6] >= 3) {
                    hazards[hazard][6] = 0;
                    hazards[hazard][4] = 3;
                    // Clears are counted up to 25. Once the count has reached 25, each further
                    // clear unlocks achievement 6.
                    if (hazardsCleared < 25) {
                        hazardsCleared++;
                        return;
                    }
                    unlockAchievement(6);
                }
            }
        }
    }

    /**
     * A janitor is staff with role 3. They count as free when field 5 is already 1, or when idle
     * with field 13 at 15 inside a room of type 0.
     */
    private static boolean isJanitorFree(int member) {
        if (staff[member][21] == 3) {
            if (staff[member][5] == 1) {
                return true;
            }
            if (staff[member][5] == 0 && staff[member][13] == 15) {
                int floor = staff[member][23];
                int room = staff[member][24];
                if (rooms[floor][room][0] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean walkPatientTo(int patient, int floor, int room, int x, int y) {
        return setDestination(patients[patient], floor, room, x, y, 1);
    }

    private static void updatePatients() {
        // In scenario 30 an event timer is armed with a random 900 to 1200 ticks. It fires when
        // less than one tick step remains, then rearms on the next call.
        if (scenarioId == 30) {
            if (eventTimer < 0) {
                eventTimer = randomRange(900, 1200);
            } else if (eventTimer < deltaTime) {
                triggerTimedEvent();
                eventTimer = -1;
            } else {
                eventTimer -= deltaTime;
            }
        }
        for (int patient = 0; patient < patientCount; patient++) {
            updatePatient(patient);
        }
    }

    /**
     * Slot records are 12 ints long; field 7 of a record holds its occupant.
     */
    private static boolean checkTreatmentSlot(int patient) {
        int floor = patients[patient][0];
        int room = patients[patient][1];
        int slot;
        if ((slot = patients[patient][7]) >= 0) {
            int pairedSlot = slot - 2;
            if (roomSlots[floor][room][7 + pairedSlot * 12] >= 0) {
                return false;
            }
            int occupant;
            if ((occupant = roomSlots[floor][room][7 + pairedSlot * 12]) == -1) {
                int offset = 0;
                int other = 0;
                while (other < rooms[floor][room][1]) {
                    if (other != pairedSlot && roomSlots[floor][room][0 + offset] == 7 && roomSlots[floor][room][7 + offset] != -1) {
                        // The linked record lies two records (24 ints) after this one; its field
                        // 11 indexes into that record's queue.
                        int linkedOffset = offset + 24;
                        int queueIndex;
                        if ((queueIndex = roomSlots[floor][room][11 + linkedOffset]) == -1) {
                            releaseSlot(floor, room, slot);
                            scheduleAction(8, 1, patient, 7, floor, room);
                            return true;
                        }
                        int linkedPatient = roomSlots[floor][room][queueIndex + linkedOffset];
                        if (patients[linkedPatient][30] < 3) {
                            releaseSlot(floor, room, slot);
                            scheduleAction(8, 1, patient, 7, floor, room);
                            return true;
                        }
                    }
                    other++;
                    offset += 12;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Removal swaps the last object record into the freed place, so object order is not kept.
     */
    private static void removeObject(int floor, int room, int index) {
        if (index >= rooms[floor][room][3]) {
            return;
        }
        rooms[floor][room][3]--;
        int last = rooms[floor][room][3];
        int target = index;
        int base;
        int ownerIndex = (base = objStride * target) + objOwner;
        int owner;
        // Staff who owned the removed object lose their link and go back to state 6.
        if ((owner = roomObjects[floor][room][ownerIndex]) != -1) {
            staff[owner][6] = -1;
            setState(staff[owner], 6);
        }
        if (last != target) {
            // Move the last object record into the freed place
            System.arraycopy(roomObjects[floor][room], last * objStride, roomObjects[floor][room], target * objStride, objStride);
            int movedOwner;
            // ownerIndex still points at the target record, which now holds the moved object, so
            // this reads the moved object's owner.
            if ((movedOwner = roomObjects[floor][room][ownerIndex]) != -1) {
                staff[movedOwner][6] = target;
            }
        }
        if (floor == viewFloor && room == viewRoom) {
            int previousFloor = viewFloor;
            viewFloor = -1;
            GameUi.showRoom(previousFloor, viewRoom, false);
            redrawRoom();
        }
    }

    /**
     * Field 5 is a one-shot flag: each set adds one tick step to the room timer, unless the room
     * has feature 32.
     */
    private static void updateRoomTimer(int floor, int room, int[] patient, boolean canPlace) {
        if (rooms[floor][room][5] == 1) {
            rooms[floor][room][5] = 0;
            if (!hasRoomFeature(32, floor, room)) {
                rooms[floor][room][4] += deltaTime;
            }
        }
        // After 43200 ticks a new object is tried at the patient's position. The timer resets only
        // when placement succeeds, so a blocked room retries on every update.
        if (canPlace && rooms[floor][room][4] >= 43200 && (patient[5] == 0 || patient[5] == 6 || patient[5] == 1 || patient[5] == 7)
                && tryPlaceObject(floor, room, patient[3], patient[4])) {
            rooms[floor][room][4] = 0;
            for (int member = 0; member < staffCount; member++) {
                GameUi.refreshStaff(member);
            }
        }
    }

    /**
     * A room holds at most 3 objects, and none appear until day 6.
     */
    private static boolean tryPlaceObject(int floor, int room, int x, int y) {
        if (rooms[floor][room][3] >= 3) {
            return false;
        }
        if (day <= 5) {
            return false;
        }
        int roomType;
        loadRoomType(roomType = rooms[floor][room][0], false);
        // Objects only go on the entry row, with x strictly between the room type's side limits.
        if (y == entryY && x > roomTypes[roomType][2] + 1 && x < roomTypes[roomType][6] - 1 - roomTypes[roomType][4] - 1) {
            int tileSet = roomTypes[roomType][8];
            int length = TileSets.objectTiles[tileSet].length;
            int count = rooms[floor][room][3];
            int newX = x;
            int newY = y;
            int offset = 0;
            int fits = 1;
            int index = 0;
            // Reject the place if it overlaps any existing object
            while (index < count) {
                int left = roomObjects[floor][room][offset + objX];
                int top = roomObjects[floor][room][offset + objY];
                int width = roomObjects[floor][room][offset + objWidth];
                int height = roomObjects[floor][room][offset + objHeight];
                // Box overlap test; new objects are one tile high and as wide as their tile set.
                if (newX < left + width && newX + length > left && newY < top + height && newY + 1 > top) {
                    fits = 0;
                }
                index++;
                offset += objStride;
            }
            if (fits == 0) {
                return false;
            }
            int base = objStride * count;
            roomObjects[floor][room][base + objX] = newX;
            roomObjects[floor][room][base + objY] = newY;
            roomObjects[floor][room][base + objWidth] = length;
            roomObjects[floor][room][base + objHeight] = 1;
            roomObjects[floor][room][base + objTiles] = tileSet;
            roomObjects[floor][room][base + objOwner] = -1;
            rooms[floor][room][3]++;
            if (floor == viewFloor && room == viewRoom) {
                redrawRoom();
            }
            return true;
        }
        return false;
    }

    /**
     * Tiles are written row by row starting at map index 2 + mapWidth * top + left, using the tile
     * set in order.
     */
    private static void drawObject(int index, int floor, int room) {
        int base = index * objStride;
        int width = roomObjects[floor][room][base + objWidth];
        int height = roomObjects[floor][room][base + objHeight];
        int left = roomObjects[floor][room][base + objX];
        int top = roomObjects[floor][room][base + objY];
        int tileSet = roomObjects[floor][room][base + objTiles];
        int rowStart = 2 + mapWidth * top;
        int tile = 0;
        for (int row = 0; row < height; row++) {
            int cell = rowStart + left;
            for (int column = 0; column < width; column++) {
                tileMap[cell++] = TileSets.objectTiles[tileSet][tile++] + 1536;
            }
            rowStart += mapWidth;
        }
    }

    static void redrawRoom() {
        for (int index = 0; index < rooms[viewFloor][viewRoom][3]; index++) {
            drawObject(index, viewFloor, viewRoom);
        }
        for (int slot = 0; slot < rooms[viewFloor][viewRoom][1]; slot++) {
            drawSlot(slot);
        }
        refreshView();
    }

    private static void updatePatient(int patient) {
        int floor = patients[patient][0];
        int room = patients[patient][1];
        // Field 41 makes this alert fire once per patient. Field 44 selects which alert bit is
        // raised, and the room's field 7 becomes 2.
        if (patients[patient][41] != 1 && patients[patient][40] == 1 && rooms[floor][room][0] == 4) {
            patients[patient][41] = 1;
            if (patients[patient][44] == 0) {
                GameUi.alertFlags |= 1;
            } else {
                GameUi.alertFlags |= 2;
            }
            rooms[floor][room][7] = 2;
            GameUi.alertLocation[0] = floor;
            GameUi.alertLocation[1] = room;
        }
        // Room 0 on floor 0 has no room timer.
        if (floor != 0 || room != 0) {
            updateRoomTimer(floor, room, patients[patient], true);
        }
        // While field 31 is set, the room timer still runs but no state is handled.
        if (patients[patient][31] != -1) {
            return;
        }
        switch (patients[patient][5]) {
            case 0:
                handleWaiting(patient);
                return;
            case 6:
                {
                    if (hasArrived(patient)) {
                        // A patient who has arrived on floor 0, room 0 snaps to its stored target
                        // position.
                        if (patients[patient][0] == 0 && patients[patient][1] == 0) {
                            patients[patient][3] = patients[patient][11];
                            patients[patient][4] = patients[patient][12];
                            return;
                        }
                        break;
                    }
                    if (viewFloor == 0 && viewRoom == 0) {
                        break;
                    }
                    boolean pathFound;
                    if (pathFound = hasPath(patients[patient])) {
                        setDestination(patients[patient], floor, room, patients[patient][3], patients[patient][4], 1);
                        break;
                    }
                    if (floor != viewFloor || room != viewRoom) {
                        walkToRoom(patients[patient], floor, room, 1);
                    }
                    return;
                }
            case 7:
                {
                    // Field 37 records diagnosis, so a finished stay goes to treatment if the
                    // patient is diagnosed, otherwise to diagnosis.
                    if (patients[patient][32] <= 0) {
                        patients[patient][32] = 0;
                        findAttendingStaff(patient);
                        if (patients[patient][37] == 0) {
                            sendToDiagnosis(patient);
                        } else {
                            sendToTreatment(patient);
                        }
                        refreshView();
                        return;
                    }
                    checkTreatmentSlot(patient);
                    return;
                }
            case 8:
                if (patients[patient][32] <= 0) {
                    if (viewFloor == floor && viewRoom == room) {
                        GameUi.playSound(1);
                    }
                    patients[patient][32] = 0;
                    patients[patient][36] = 0;
                    rooms[floor][room][2] = -1;
                    patients[patient][37] = 1;
                    diagnosedTypes[patients[patient][21]] = true;
                    int illness = patients[patient][21];
                    if (illnessInfo[illness][0] >= 2) {
                        unlockAchievement(4);
                    }
                    int attendingStaff = findAttendingStaff(patient);
                    System.out.println(new StringBuffer().append("PATIENT [").append(patients[patient][42])
                            .append("] HAS BEEN DIAGNOSED. floor: ").append(floor).append(", room: ").append(room).toString());
                    diagnosedCount++;
                    illnessStats[patients[patient][21]][3]++;
                    awaitingDiagnosis--;
                    if (sendToTreatment(patient)) {
                        return;
                    }
                    // An illness with no treatment available costs 9 mood, and the patient leaves
                    // uncured.
                    System.out.println(new StringBuffer().append("PATIENT TYPE NOT CURED(DIAGNOSED): ")
                            .append(texts[85][patients[patient][21]]).append(",").append(patients[patient][42]).toString());
                    illnessStats[patients[patient][21]][7] = 1;
                    adjustMood(patient, attendingStaff, -9, false, true);
                    dischargePatient(patients[patient]);
                    uncuredCount++;
                    return;
                }
                break;
            case 9:
                if (patients[patient][32] <= 0) {
                    if (viewFloor == floor && viewRoom == room) {
                        GameUi.playSound(1);
                    }
                    patients[patient][32] = 0;
                    rooms[floor][room][2] = -1;
                    earnings += treatmentFees[patients[patient][21]];
                    treatedByType[patients[patient][21]]++;
                    patients[patient][36] = 0;
                    patients[patient][38] = 1;
                    illnessStats[patients[patient][21]][7] = 0;
                    int attendingStaff = findAttendingStaff(patient);
                    System.out.println(new StringBuffer().append("PATIENT [").append(patients[patient][42])
                            .append("] HAS BEEN TREATED. floor: ").append(floor).append(", room: ").append(room).toString());
                    System.err.println(new StringBuffer().append("17258: ").append(treatedTypesMask).append(",").append(-1).toString());
                    // The mask has one bit per illness type (32). Message 39 is shown once, when
                    // the last bit is set and the mask becomes -1; after that the block is
                    // skipped.
                    if ((treatedTypesMask & ~0) != -1) {
                        System.err.println(new StringBuffer().append("17261: ").append(patients[patient][21]).toString());
                        treatedTypesMask |= 1 << patients[patient][21];
                        System.err.println(new StringBuffer().append("17263: ").append(treatedTypesMask).append(",").append(-1)
                                .toString());
                        if ((treatedTypesMask & ~0) == -1) {
                            showMessage(39, true, false);
                        }
                    }
                    illnessStats[patients[patient][21]][4]++;
                    illnessStats[patients[patient][21]][5]++;
                    treatedCount++;
                    treatedTotal++;
                    // The cure count stops at 20000; achievement 0 unlocks on the fifth cure.
                    if (curedCount < 20000) {
                        curedCount++;
                        if (curedCount == 5) {
                            unlockAchievement(0);
                        }
                    }
                    adjustMood(patient, attendingStaff, 8, false, true);
                    awaitingTreatment--;
                    patients[patient][43] = 0;
                    dischargePatient(patients[patient]);
                    return;
                }
                break;
            case 11:
                updateQueue(patient);
                break;
            case 14:
                patients[patient][32] -= deltaTime;
                if (patients[patient][32] <= 0) {
                    patients[patient][32] = 0;
                    if (floor == viewFloor && room == viewRoom) {
                        setAnimation(patients[patient], 2);
                    }
                    int slot;
                    if ((slot = patients[patient][7]) >= 0) {
                        releaseSlot(floor, room, slot);
                    }
                    setState(patients[patient], 6);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Slot 0 never has an attending staff member and yields -1.
     */
    private static int findAttendingStaff(int patient) {
        int slot = patients[patient][7];
        int floor = patients[patient][0];
        int room = patients[patient][1];
        if (slot > 0) {
            int offset = 12 * slot;
            // A record of kind 8 takes its staff from the record two places before it.
            if (roomSlots[floor][room][offset + 0] == 8) {
                offset -= 24;
            }
            int member;
            if (isValidStaff(member = roomSlots[floor][room][offset + 7])) {
                int charisma = staff[member][54];
                // Charisma values 4, 8, 16, 32, 64 map to moodDeltas entries; for example 16 gives
                // level 2, a +2 patient change and +1 staff change.
                for (int level = 0; level < 5; level++) {
                    if (charisma == 4 << level) {
                        adjustMood(patient, member, moodDeltas[level], false, false);
                    }
                }
            }
            return member;
        }
        return -1;
    }

    private static void adjustMood(int patient, int member, int delta, boolean resetPositive, boolean notify) {
        if (member >= 0) {
            // Staff mood moves by half the delta, rounded down by the shift (-9 becomes -5), and
            // is kept in -10..20.
            staff[member][42] = Math.max(Math.min(staff[member][42] + (delta >> 1), 20), -10);
        }
        if (patient >= 0) {
            if (resetPositive && patients[patient][39] > 0) {
                patients[patient][39] = 0;
            }
            // Patient mood is kept in -10..20. With notify set, -2 or less raises event 10, and 10
            // or more raises event 60.
            patients[patient][39] += delta;
            if (patients[patient][39] < -10) {
                patients[patient][39] = -10;
            }
            if (patients[patient][39] > 20) {
                patients[patient][39] = 20;
            }
            if (notify) {
                if (patients[patient][39] <= -2) {
                    notifyEvent(10, 0);
                }
                if (patients[patient][39] >= 10) {
                    notifyEvent(60, 1);
                }
            }
        }
    }

    private static void closeHospital(boolean immediate) {
        for (int patient = 0; patient < patientCount; patient++) {
            if (patients[patient][37] == 0) {
                adjustMood(patient, -1, -15, false, true);
            } else if (patients[patient][37] == 0) {
                adjustMood(patient, -1, -9, false, true);
            }
        }
        // Slot links are cleared before removal, so removal does not see patients still holding
        // slots.
        for (int patient = 0; patient < patientCount; patient++) {
            if (patients[patient][7] >= 0) {
                int offset = patients[patient][7] * 12;
                int floor = patients[patient][0];
                int room = patients[patient][1];
                roomSlots[floor][room][11 + offset] = -1;
                for (int queued = 0; queued < 3; queued++) {
                    roomSlots[floor][room][8 + queued + offset] = -1;
                }
                patients[patient][7] = -1;
            }
        }
        // Removing a patient shrinks the list, so keep taking the first one
        while (0 < patientCount) {
            removePatient(patients[0]);
        }
        for (int floor = 0; floor < floorCount; floor++) {
            for (int room = 0; room < rooms[floor].length; room++) {
                if (rooms[floor][room][1] > 0) {
                    if (rooms[floor][room][3] <= 1) {
                        notifyEvent(20, 2);
                    }
                    if (rooms[floor][room][3] <= 5) {
                        notifyEvent(0, 3);
                    }
                }
            }
        }
        // The score is clamped before updateRating so the rating never reflects a negative close.
        if (score < 0) {
            score = 0;
        }
        updateRating();
    }

    /**
     * Stars are 1 plus one for each threshold strictly passed, at most 3; for example a score of
     * 30000 gives 3 stars.
     */
    static void updateRating() {
        starRating = 1;
        if (scenarioId != 87 && score < 0) {
            score = 0;
        }
        // A drop of 500 or more below the last history entry triggers event 29.
        if (score - scoreHistory[scoreHistory.length - 1] <= -500) {
            triggerEvent(29);
        }
        if (score > bestScore) {
            // Only milestones crossed by this rise above the previous best count, so each message
            // is shown once.
            int milestoneReached = 0;
            for (int milestone = 0; milestone < scoreMilestones.length; milestone++) {
                if (score >= scoreMilestones[milestone] && bestScore < scoreMilestones[milestone]) {
                    milestoneReached = 1;
                }
            }
            bestScore = score;
            if (milestoneReached != 0) {
                int messageId = 174;
                onMilestoneReached();
                if (mapId == 3 || mapId == 8 || mapId == 10) {
                    messageId = 185;
                }
                showMessage(messageId, true, false);
            }
        }
        for (int threshold = 0; threshold < starThresholds.length; threshold++) {
            if (score > starThresholds[threshold]) {
                starRating++;
            }
        }
        if (starRating > 3) {
            starRating = 3;
        }
        // Distance is from the current score to the first milestone above the best. For example,
        // with best 12000 and score 11000 it is 20000 - 12000 + 1000 = 9000. It is -1 once the
        // best reaches 110000.
        pointsToNextMilestone = -1;
        for (int milestone = 0; milestone < scoreMilestones.length; milestone++) {
            if (bestScore < scoreMilestones[milestone]) {
                pointsToNextMilestone = scoreMilestones[milestone] - bestScore;
                break;
            }
        }
        if (pointsToNextMilestone != -1) {
            pointsToNextMilestone += bestScore - score;
        }
        if (bestScore >= scoreMilestones[scoreMilestones.length - 1] && !achievementsUnlocked[9]) {
            unlockAchievement(9);
        }
    }

    /**
     * Releases the patient's slot. A patient in room 0 on floor 0 moves straight to state 13;
     * otherwise they walk to the room type's entry first, with 13 stored as the state to reach.
     */
    private static void dischargePatient(int[] patient) {
        patient[43] = 0;
        int floor = patient[0];
        int room = patient[1];
        setAnimation(patient, 2);
        releaseSlot(floor, room, patient[7]);
        patient[23] = 0;
        patient[24] = 0;
        if (floor == 0 && room == 0) {
            setState(patient, 13);
            return;
        }
        int roomType;
        loadRoomType(roomType = rooms[floor][room][0], true);
        patient[11] = entryX;
        patient[12] = entryY;
        patient[13] = 13;
        setState(patient, 0);
    }
}
