package MILE;

final class HospitalSim  {

    static int[] levelData = null;

    static int[] levelTargets = null;

    static String[][] texts = null;

    static int[] recentValues = new int[10];

    static int[][][] rooms = null;

    static int floorCount;

    static int[] roomOrder = null;

    static int cursorY2 = 0;

    static int[][] roomTypeInfo = null;

    static int[][] roomCosts = null;

    static int tickCount = 0;

    static int animatedRoomMask = 1073740882;

    static int primaryAnimMask = 6307842;

    static int secondaryAnimMask = 1067433557;

    static int[][][] roomLayouts = null;

    static int selectedIndex = 0;

    static int[][][] roomSlots = null;

    static int speedFactor = 1;

    static int[] unlockedItems = null;

    static int[][] staffTypes = null;

    static int[][] staff = null;

    static int staffCount = 0;

    static int[][] patients = null;

    static int cash = 0;

    static int income = 0;

    static int expenses = 0;

    static int reputation = 0;

    static int patientCount = 0;

    static int curedCount = 0;

    static int lostCount = 0;

    static int visitorCount = 0;

    static int assignmentCount = 0;

    static boolean paused = false;

    static long startTime = -1L;

    static long lastTime = -1L;

    static boolean initialized = false;

    /**
     * Each language name is followed by its word for yes; pair n matches languageCodes[n].
     */
    static String languageNames[] =
    {
        "ENGLISH", "OK", "FRANÇAIS", "OUI", "ITALIANO", "SÌ", "DEUTSCH", "JA", "ESPAÑOL", "SÍ",
        "PORTUGUÊS", "SIM"
    };

    static String languageCodes[] =
    {
        "en", "fr", "it", "de", "es", "po"
    };

    static String localizedTexts[][] = null;

    static int deltaTime = 0;

    static int frameTick = 0;

    static boolean eventPending = false;

    static int eventCount = 0;

    static int eventQueue[] = null;

    static int curFloor = 0;

    static int curCol2 = 0;

    static int activeEntry = 0;

    static boolean[] flags = new boolean[32];

    static int objectCount = 0;

    static int[][] objects = null;

private static boolean tryPair(int i) {
  int j = staff[i][0];
  int k = staff[i][1];
  if (!isActive(i)) {
    int l = -1;
    int i1 = -1;
    for (int j1 = 0; j1 < staffCount; j1++) {
      if ((j1 == i) || (staff[j1][0] != j) || (staff[j1][1] != k)) {
        continue;
      }
      int k1;
      if ((k1 = pairScore(j1, i)) == -1) {
        continue;
      }
      int l1;
      if ((l1 = pairScore(i, j1)) == -1) {
        continue;
      }
      // An already active candidate is taken only if it rates this member at 6 or more. Given the
      // scores pairScore yields, that means at least one target match.
      if (isActive(j1) && k1 < 6) {
        continue;
      }
      // Candidates are ranked by how this member rates them; on equal scores the earlier index is
      // kept.
      if ((i1 == -1) || (l1 > l)) {
        l = l1;
        i1 = j1;
      }
    }

    if (i1 != -1) {
      linkPair(i, i1);
      // Zeroing field 63 on both ends the type-8 room countdown for both. The caller then moves
      // this member to state 1.
      staff[i][63] = 0;
      staff[i1][63] = 0;
      return true;
    }
  }
  return false;
}

// Rates how well two staff members fit together; -1 if they cannot be paired.
private static int pairScore(int i, int j) {
  int k = 0;
  int l = 0;
  int i1 = 0;
  if ((i == -1) || (j == -1)) {
    return -1;
  }
  // A member already linked (field 60 not -1) cannot be paired again, nor can anyone another
  // member already points at.
  if (staff[i][60] != -1) {
    return -1;
  }
  if (staff[j][60] != -1) {
    return -1;
  }
  if (((isActive(i)) && (getLinkTarget(i) == j))) {
    return -1;
  }
  for (int j1 = 0; j1 < staffCount; j1++) {
    if (staff[j1][60] == j) {
      return -1;
    }
  }

  int k1 = staff[i][45];
  int l1 = staff[j][45];
  if (k1 == l1) {
    i1++;
  }
  int i2;
  if ((i2 = getTargetId(j)) != -1) {
    if (k1 == i2) {
      k++;
    }
  }
  int j2;
  if ((j2 = getTargetId(i)) != -1) {
    if (l1 == j2) {
      k++;
    }
  }
  if (k != 0) {
    k *= 20;
  }
  if ((k > 0) || (i1 > 0)) {
    // Each mutual target match is multiplied by 20 twice, so it is worth 400 and outweighs the
    // single point for an equal field 45. One match plus equal values gives 401, and two matches
    // give 800. With neither the score is 0, which is not -1, so the pair can still be linked.
    l = (k * 20) + i1;
  }
  return l;
}

private static void linkPair(int i, int j) {
  // Links are stored on both sides. The four values are queued only if canQueueEvent(2) allows it,
  // but the link is made either way.
  staff[i][60] = j;
  staff[j][60] = i;
  if (canQueueEvent(2)) {
    eventQueue[eventCount++] = staff[i][31];
    eventQueue[eventCount++] = staff[i][32];
    eventQueue[eventCount++] = staff[j][31];
    eventQueue[eventCount++] = staff[j][32];
  }
}

static boolean matchesSkill(int i, int j) {
  if ((!hasValidTarget(i)) || (j == -1)) {
    return false;
  }
  // Field 43 of i is tested against both fields 45 and 46 of j.
  for (int k = 0; k < 2; k++) {
    if (slotMatches(staff[i][43], staff[j][45 + k])) {
      return true;
    }
  }

  return false;
}

private static boolean slotMatches(int i, int j) {
  int k;
  if ((k = Screen.slotToIndex(j)) == -1) {
    return false;
  }
  if (k == i) {
    return true;
  }
  return false;
}

static void stepPatient(int i) {
  if (hasValidTarget(i)) {
    // Only the first 10 calls with a valid target are counted; every later one calls
    // unlockGoal(7). The target is cleared in all cases.
    if (assignmentCount < 10) {
      assignmentCount++;
    } else {
      unlockGoal(7);
    }
  }
  clearTarget(i);
}

static void recomputeMood(int i) {
  staff[i][38] = staff[i][39] + staff[i][40];
  // The result is clamped to -200..200, the range efficiency expects. A value below 1 in field 70
  // overrides it with a fixed 100.
  if (staff[i][38] < -200) {
    staff[i][38] = -200;
  }
  if (staff[i][38] > 200) {
    staff[i][38] = 200;
  }
  if (staff[i][70] < 1) {
    staff[i][38] = 100;
  }
}

private static boolean isDuplicateRecord(int ai[]) {
  int i = ai[0];
  int j = ai[1];
  int k = ai[22];
  int l = ai[29];
  for (int i1 = 0; i1 < staffCount; i1++) {
    // The record itself is recognised by index ai[29] together with a matching field 22 and
    // skipped; the same index is tested in both arrays.
    if ((i1 == l) && (staff[i1][22] == k)) {
      continue;
    }
    // Records with field 5 at 0 never count. A duplicate needs fields 0, 1, 3 and 4 all equal.
    if (staff[i1][5] == 0) {
      continue;
    }
    if (staff[i1][0] != i) {
      continue;
    }
    if (staff[i1][1] != j) {
      continue;
    }
    if (staff[i1][3] != ai[3]) {
      continue;
    }
    if (staff[i1][4] == ai[4]) {
      return true;
    }
  }

  for (int j1 = 0; j1 < patientCount; j1++) {
    if ((j1 == l) && (patients[j1][22] == k)) {
      continue;
    }
    if (patients[j1][5] == 0) {
      continue;
    }
    if (patients[j1][0] != i) {
      continue;
    }
    if (patients[j1][1] != j) {
      continue;
    }
    if (patients[j1][3] != ai[3]) {
      continue;
    }
    if (patients[j1][4] == ai[4]) {
      return true;
    }
  }

  return false;
}

private static void updatePatient(int p) {
    final int floor, room, type;
    int i;
    floor = staff[p][0];
    room = staff[p][1];
    type = staff[p][21];
    // A pending countdown in field 67 suspends every other update. When it runs out, the record is
    // reset to 0,0 in state 1 and bit 0x10 of field 65 is set for the dialog pass below.
    if(staff[p][67] > 0) {
        staff[p][67] -= deltaTime;
        if(staff[p][67] <= 0) {
            staff[p][67] = 0;
            staff[p][5] = 1;
            staff[p][65] |= 0x10;
            staff[p][0] = 0;
            staff[p][1] = 0;
            placeRecord(staff[p], 0, 0, 1);
        }
        return;
    }
    if(Screen.dialogState == 0 && (i = staff[p][65]) > 0) {
        Canvas2.textBuffer.setLength(0);
        appendName(p);
        Screen.lines[2].setLength(0);
        Screen.lines[2].append(Canvas2.textBuffer);
        // Bit 0x10 replaces lines 0 and 1 with texts[137] once and is then cleared.
        if((i & 0x10) != 0) {
            for(int j = 0; j < 2; j++) {
                Screen.lines[j].setLength(0);
                Screen.lines[j].append(texts[137][j]);
            }
            staff[p][65] &= ~0x10;
        }
        Screen.lines[1].append(':');
        Screen.layoutLines(3);
    }
    // Subtracting 43200 instead of zeroing keeps any overshoot. Field 35 grows by one per step up
    // to staffTypes[type][3] and scales the work done in state 2.
    if(staff[p][67] <= 0 && staff[p][64] >= 43200) {
        staff[p][64] -= 43200;
        staff[p][35]++;
        if(staff[p][35] >= staffTypes[type][3])
            staff[p][35] = staffTypes[type][3];
    }
    if(staff[p][68] > 0)
        staff[p][68] -= deltaTime;
    // In a type-8 room field 63 counts down by one per call, not by deltaTime, with a pairing
    // attempt each time. At zero the member returns to state 1.
    if(floor < floorCount && rooms[floor][room][0] == 8 && staff[p][63] > 0) {
        tryPair(p);
        if(staff[p][63] > 0) {
            staff[p][63]--;
            return;
        }
        setState(staff[p], 1);
        return;
    }
    // Staff of type 2 skip the room check.
    if(staff[p][21] != 2)
        checkRoom(floor, room, staff[p], false);
    switch(staff[p][5]) {
        case 0:
            if((floor != curFloor || room != curCol2) && staff[p][13] == 1) {
                placeRecord(staff[p], floor, room, 1);
                setState(staff[p], 1);
                return;
            }
                if(staff[p][21] == 2 && !isRoomFree(staff[p][11], staff[p][12])) {
                    setState(staff[p], 1);
                    return;
                }
            rejectPatient(p);
            return;

        case 1:
            if(type == 3) {
                if((i = staff[p][6]) >= 0 && rooms[objects[i][8]][objects[i][9]][7] == 1) {
                    staff[p][13] = 19;
                    staff[p][11] = objects[i][0] + 1;
                    staff[p][12] = objects[i][1];
                    setState(staff[p], 0);
                }
            } else if(staff[p][21] == 1) {
                if(Screen.updateDoctor(p))
                    return;
            } else if(staff[p][21] == 2) {
                if(Screen.updateNurse(p))
                    return;
            } else if(staff[p][21] == 4)
                startAssisting(p);
            else
                Screen.updateWorker(p);
            if(staff[p][5] == 1) {
                if(staff[p][21] == 3) {
                    goToObject(p);
                    return;
                }
                int k = staff[p][0];
                int i1 = staff[p][1];
                if(staff[p][21] == 4) {
                    findWorkToAssist(p);
                    return;
                }
                if(rooms[k][i1][0] != 0) {
                    sendToRoom(p, 0, 0);
                    return;
                }
            }
            break;

        case 2:
            if(staff[p][21] == 1) {
                if(staff[p][7] != -1)
                    rooms[floor][room][6] = 3;
                staff[p][2] += workAmount(deltaTime, p, -1, floor, room) * staff[p][35];
                i = staff[p][7] * 12;
                // Progress out of 21600 is shown as a percentage, e.g. 10800 gives 50; on
                // completion it is set to exactly 100.
                roomSlots[floor][room][i + 1] = (100 * staff[p][2]) / 21600;
                if(roomSlots[floor][room][i + 1] < 0)
                    roomSlots[floor][room][i + 1] = 0;
                if(roomSlots[floor][room][i + 1] > 21600)
                    roomSlots[floor][room][i + 1] = 21600;
                if(staff[p][2] >= 21600) {
                    unlockGoal(2);
                    rooms[floor][room][6] = 0;
                    roomSlots[floor][room][i + 1] = 100;
                    completeTask(staff[p], 1);
                    removeRecord(floor, room, staff[p][7]);
                    return;
                }
            } else
            if(staff[p][21] == 2) {
                staff[p][2] += workAmount(deltaTime, p, -1, floor, room) * staff[p][35];
                if(staff[p][2] >= 7200) {
                    setState(staff[p], 1);
                    removeRecordByType(staff[p][0], staff[p][1], staff[p][6]);
                    staff[p][6] = -1;
                    return;
                }
            } else
            if(staff[p][21] == 4) {
                stopAssisting(p);
                return;
            } else {
                operateMachine(p);
                return;
            }
            break;

        case 3:
        	operateMachine(p);
            break;

        case 17:
            staff[p][61] += deltaTime;
            if(staff[p][61] >= 10800) {
                if(staff[p][21] == 1)
                    staff[p][61] = 5;
                if(staff[p][21] == 2)
                    staff[p][61] = 5;
                setState(staff[p], 1);
            }
            break;

        case 19:
            if((i = staff[p][6]) != -1 && objects[i][4] == 3) {
                int l = 1;
                rooms[floor][room][7] = 0;
                // The next state is 20 when randomRange(1, 100) returns 40 or less, otherwise 1.
                if(randomRange(1, 100) <= 40)
                    l = 20;
                staff[p][6] = -1;
                setState(staff[p], l);
            }
            break;

        case 20:
            if(type == 3) {
                staff[p][61] += deltaTime;
                if(staff[p][61] >= 3600) {
                    // The entry is removed once 3600 has accumulated, whether or not the event
                    // could be queued.
                    if(canQueueEvent(0x200000)) {
                        eventQueue[eventCount++] = staff[p][31];
                        eventQueue[eventCount++] = staff[p][32];
                        eventQueue[eventCount++] = randomRange(0, 2);
                        eventPending = true;
                    }
                    removeEntry(p);
                }
            }
            break;
    }
}

private static void goToObject(int i) {
  int j = 0;
  int k = 0;
  int l = staff[i][0];
  int i1 = staff[i][1];
  // A member already holding an object (field 6 not negative) stays put.
  if (staff[i][6] >= 0) {
    return;
  }
  for (int j1 = 0; j1 < objectCount; j1++) {
    if (objects[j1][4] != 0) {
      continue;
    }
    int k1 = objects[j1][8];
    int l1 = objects[j1][9];
    if ((k1 == 0) && (l1 == 0)) {
      continue;
    }
    if (rooms[k1][l1][7] != 1) {
      continue;
    }
    j = objects[j1][8];
    k = objects[j1][9];
    // If any usable object is in the current room the member stays; otherwise the last usable one
    // found wins.
    if ((k1 == l) && (l1 == i1)) {
      return;
    }
  }

  // With no usable object, j and k stay 0, so the member is sent to room 0,0 unless already there.
  if ((j != l) || (k != i1)) {
    sendToRoom(i, j, k);
  }
}

// Counts type-4 staff in the room other than the given one, optionally only those in the given state.
private static int countAssistants(int i, int j, int k, int l) {
  int i1 = 0;
  for (int j1 = 0; j1 < staffCount; j1++) {
    if (j1 == k) {
      continue;
    }
    if (staff[j1][0] != i) {
      continue;
    }
    if (staff[j1][1] != j) {
      continue;
    }
    if (staff[j1][21] != 4) {
      continue;
    }
    if (staff[j1][5] == l) {
      i1++;
      continue;
    }
    // An l of -1 counts type-4 staff in any state; a k of -1 excludes nobody.
    if (l == -1) {
      i1++;
    }
  }

  return i1;
}

private static int countWorkers(int i, int j) {
  int k = 0;
  for (int l = 0; l < staffCount; l++) {
    if (staff[l][0] != i) {
      continue;
    }
    if (staff[l][1] != j) {
      continue;
    }
    if (testBit(staff[l][21], 640)) {
      k++;
    }
  }

  return k;
}

private static void startAssisting(int i) {
  int j = staff[i][0];
  int k = staff[i][1];
  int l;
  if (testBit(l = rooms[j][k][0], 46))
  {
    int i1 = countWorkers(j, k);
    int j1 = countAssistants(j, k, i, 2);
    // Assisting starts only where at least one worker is present and no other assistant is already
    // in state 2.
    if ((i1 > 0) && (j1 == 0)) {
      staff[i][13] = 2;
      staff[i][11] = roomTypeInfo[l][2];
      staff[i][12] = roomTypeInfo[l][3];
      setState(staff[i], 0);
    }
  }
}

private static void stopAssisting(int i) {
  int j = staff[i][0];
  int k = staff[i][1];
  int l;
  if (testBit(l = rooms[j][k][0], 46))
  {
    int i1 = countWorkers(j, k);
    int j1 = countAssistants(j, k, i, 2);
    // The assistant stays while workers remain and no other assistant is in state 2; otherwise it
    // heads back with field 13 set to 1.
    if ((i1 != 0) && (j1 <= 0)) {
      return;
    }
    staff[i][13] = 1;
    updateRoomType(l, true);
    staff[i][11] = staff[i][3];
    staff[i][12] = cursorY2;
    setState(staff[i], 0);
  }
}

private static void findWorkToAssist(int i) {
  int j = staff[i][0];
  int k = staff[i][1];
  int l;
  if ((l = rooms[j][k][0]) != 0 && rooms[j][k][1] > 0) {
    int i1 = countWorkers(j, k);
    int j1;
    if ((j1 = countAssistants(j, k, i, 2)) == 0 && i1 > 0) {
      startAssisting(i);
      return;
    }
  }
  // The first room with workers but no assistant in state 2 is chosen. The current room is skipped
  // because it was checked above.
  for (int l1 = 0; l1 < floorCount; l1++) {
    for (int i2 = 0; i2 < rooms[l1].length; i2++) {
      if (rooms[l1][i2][0] == 0) {
        continue;
      }
      if (rooms[l1][i2][1] <= 0) {
        continue;
      }
      if ((l1 == j) && (i2 == k)) {
        continue;
      }
      int i1 = countWorkers(l1, i2);
      if (i1 <= 0) {
        continue;
      }
      int j1 = countAssistants(l1, i2, i, 2);
      if (j1 != 0) {
        continue;
      }
      sendToRoom(i, l1, i2);
      return;
    }

  }

  // With no such room, the member goes to 0,0 unless its own room has type 0.
  if (l != 0) {
    sendToRoom(i, 0, 0);
  }
}

private static void operateMachine(int i) {
  int j = staff[i][7];
  if (j < 0) {
    return;
  }
  int k = staff[i][0];
  int l = staff[i][1];
  // Each slot takes 12 ints in roomSlots.
  int i1 = 12 * j;
  if (roomSlots[k][l][i1 + 7] != i) {
    if (roomSlots[k][l][i1 + 7] == -1 && roomSlots[k][l][i1 + 1] > 0) {
      roomSlots[k][l][i1 + 7] = i;
    } else {
      setState(staff[i], 1);
    }
  }
  // For slot type 7 the fields read below come from the block two slots (24 ints) further on.
  if (roomSlots[k][l][i1 + 0] == 7) {
    i1 += 24;
  }
  int j1;
  int k1;
  // Field 11 names which entry holds the patient index. Progress and wait time change only while
  // both are set and efficiency is positive.
  if ((j1 = roomSlots[k][l][i1 + 11]) >= 0 && (k1 = roomSlots[k][l][i1 + j1]) >= 0) {
    int l1;
    if ((l1 = efficiency(i, k, l)) <= 0) {
      return;
    }
    int i2 = scaleByPercent(deltaTime, l1);
    int j2 = roomSlots[k][l][i1 + 0];
    if (RoomAnims.frames[j2] != null) {
      roomSlots[k][l][i1 + 4] += i2;
    }
    if (roomSlots[k][l][i1 + 5] == 2) {
      patients[k1][32] -= i2;
      if (roomSlots[k][l][i1 + 0] == 8) {
        System.out.println(new StringBuffer().append("patient [").append(patients[k1][42]).append("] wait time: ").append(patients[k1][32]).toString());
      }
    }
  }
  int k2;
  if ((k2 = rooms[k][l][6]) != 0) {
	// Only release the slot once all three of its occupant entries are empty.
	for (int j3 = 8; j3 < 11; j3++)
      if (roomSlots[k][l][i1 + j3] != -1) {
		return;
      }
	removeRecord(k, l, j);
  }
}

// Advances the animation frame of one slot in a room.
private static void animateSlot(int i, int j, int k) {
  int l = k * 12;
  int type;
  if (!testBit(type = roomSlots[i][j][l + 0], animatedRoomMask)) {
    return;
  }
  int i1 = roomSlots[i][j][l + 5];
  boolean flag = testBit(type, primaryAnimMask);
  boolean flag1 = testBit(type, secondaryAnimMask);
  if (i1 == 2) {
    // In state 2 the timer in field 4 is advanced by operateMachine, not here, and the frame steps
    // each time it reaches 120.
    if (roomSlots[i][j][l + 4] >= 120) {
      int k1 = roomSlots[i][j][l + 3];
      int i2;
      if ((i2 = RoomAnims.frames[type].length - 1) == 1) {
        if (flag) {
          i2 = RoomAnims.primaryIdle.length;
        }
        if (flag1) {
          i2 = RoomAnims.secondaryIdle.length;
        }
      }
      k1++;
      // Past the last frame, a non-looping slot holds the second-to-last frame. Looping slots
      // restart at 0, in state 1 when this room is on screen and in state 2 otherwise.
      if (k1 >= i2) {
        k1 = RoomAnims.frames[type].length - 1;
        k1 -= 1;
        if (flag || flag1) {
          k1 = 0;
          roomSlots[i][j][l + 5] = 2;
          if (i == curFloor && j == curCol2) {
            roomSlots[i][j][l + 5] = 1;
          }
        }
      }
      roomSlots[i][j][l + 3] = k1;
      roomSlots[i][j][l + 4] = 0;
      refreshView();
      return;
    }
  } else {
    roomSlots[i][j][l + 4] += deltaTime;
    // A slot not on screen is reset to state 2, frame 0.
    if (i != curFloor || j != curCol2) {
      roomSlots[i][j][l + 5] = 2;
      roomSlots[i][j][l + 3] = 0;
      roomSlots[i][j][l + 4] = 0;
      refreshView();
      return;
    }
    if (roomSlots[i][j][l + 4] >= 120) {
      int j1 = roomSlots[i][j][l + 3];
      if (flag || flag1) {
        int j2 = RoomAnims.primaryActive.length;
        if (flag1) {
          j2 = RoomAnims.secondaryActive.length;
        }
        j1++;
        int l2;
        if ((l2 = roomSlots[i][j][l + 11]) != -1 && (l2 = roomSlots[i][j][l + l2]) >= 0) {
          patients[l2][36] = 1;
          if (i1 == 0) {
            patients[l2][36] = 0;
          }
          // The patient's field 36 flips for the second half of the cycle, e.g. from frame 4 of 8.
          // It starts at 0 in state 0 and at 1 otherwise.
          if (j1 >= (j2 >> 1)) {
            patients[l2][36] ^= 1;
          }
        }
        if (j1 >= j2) {
          j1 = 0;
          // Finishing a cycle in state 1 clears the patient's field 32.
          if (i1 == 1 && l2 != -1) {
            patients[l2][32] = 0;
          }
          roomSlots[i][j][l + 5] = 2;
        }
      }
      roomSlots[i][j][l + 3] = j1;
      roomSlots[i][j][l + 4] = 0;
      refreshView();
    }
  }
}

private static int workAmount(int i, int j, int k, int l, int i1) {
  return scaleByPercent(i, efficiency(j, l, i1));
}

/**
 * Truncates toward zero, e.g. 33 at 50 percent gives 16.
 */
private static int scaleByPercent(int i, int j) {
  return (i * j) / 100;
}

// Efficiency in percent, derived from the mood value in the range -200..200.
private static int efficiency(int i, int j, int k) {
  if (i != -1) {
    int l = staff[i][0];
    int i1 = staff[i][1];
    Screen.refreshMood(i);
    // Maps mood -200..200 onto 0..100: mood 0 gives 50, 100 gives 75, and -200 gives 0.
    int j1 = ((staff[i][38] - -200) * 100) / 400;
  
    // Staff whose type passes testBit with 640 work at half efficiency when their room holds no
    // type-4 staff at all.
    if (testBit(staff[i][21], 640)) {
  	  if (countAssistants(l, i1, -1, -1) <= 0) {
  		j1 >>= 1;
      }
    }
    return j1;
  }

  return 0;
}

private static int pickRoomByLoad() {
  int i = efficiency(activeEntry, -1, -1);
  
  int j = 0;
  int k;
  // Converts efficiency back to the mood scale, e.g. 75 becomes 100. The integer round trip can
  // drop up to 3 points, so mood 3 comes back as 0.
  return k = moodIndex(-200 + ((400 * i) / 100));
}

private static void rejectPatient(int i) {
  Screen.stepSprite(staff[i], frameTick, 1);
}

static boolean isAssigned(int i, int j, int k) {
  for (int l = 0; l < staffCount; l++) {
    if (staff[l][21] != 2) {
      continue;
    }
    // Only type-2 staff count as assigned.
    if ((staff[l][0] == i) && (staff[l][1] == j) && (staff[l][6] == k)) {
      return true;
    }
  }

  return false;
}

static void tryPlace(int i, int j, int k, int l, int i1) {
  if (Screen.tryPlaceUnit(i, j, k, staff[l], i1, l, 1)) {
    // Field 6 of the room is cleared only when the placement succeeds.
    rooms[i][j][6] = 0;
  }
}

}
