package MILE;

final class HospitalSim {
   static int[] scratchInts = null;
   static int[] bufferB = null;
   static int patientCount = 0;
   static int[][] illnessTable = (int[][])null;
   static int surgeryCase;
   static int baseE = 0;
   static int cursorY2 = 0;
   static int flagMaskA = 1073740882;
   static int flagMaskB = 6307842;
   static int[][][] bedSlots = (int[][][])null;
   static int flagMaskC = 1067433557;
   static String[][] hints = (String[][])null;
   static int currentPage = 0;
   static int countP = 0;
   static int[] eventQueue = null;
   static int lastRow = 0;
   static int countV = 0;
   static final boolean[] flagsC = new boolean[2];
   static int countQ = 0;
   static int assignedRoom = 0;
   static int celebCount = 0;
   static boolean[] flags = new boolean[10];
   static int patientIndex = 0;

   static String[][] messages = (String[][])null;

   static int[] bufferA2 = null;
   static String[][] labels = (String[][])null;
   static int[][] patientTable = (int[][])null;
   static boolean alertPending = false;
   static int coins = 0;
   static int counter = 0;
   static int countL = 0;
   static int currentDisplay = -1;
   static int menuTarget = 0;
   static int firstRow = 0;
   static boolean eventPending = false;
   static final boolean[] buttonHeld = new boolean[2];
   static int menuHold = 0;
   static int bonusTimer = 0;
   static int[][] celebTable = (int[][])null;
   static int bonus = 0;
   static int treatmentCount = 0;
   static int[] bufferB2 = null;
   static TextStyle font = null;
   static int elapsed = 0;
   static int lastEvent = -1;
   static boolean finalPage = false;
   static int frameCount = 0;
   static int frameCounter = 0;
   static int celebCreated = 0;
   static int outputCount = 0;
   static int[][] diagnosisTable2 = (int[][])null;
   static int animTimer = 0;
   static int bgScale = 1;
   static int curCol2 = 0;
   static boolean[] achievements = new boolean[10];
   static boolean[] disabledRooms = null;
   static boolean redrawNeeded = false;
   static boolean dirty = false;
   static boolean flagO = false;
   static int originY = 0;
   static int[][] extraPatients = (int[][])null;
   static int activeClass = 0;
   static int[][][] roomData = (int[][][])null;
   static int activePatients = 0;
   static int cursorMode = 0;
   static int floorCount;
   static int[] historyValues = new int[10];
   static int[][] patients = (int[][])null;
   static int[][] assignedRecords = (int[][])null;
   static int camY = 0;
   static int countS = 0;
   static int countT = 0;
   static boolean helpEnabled = true;

   // Exchanges two patient rows and rewrites every reference to them.
   private static void swapPatients(int target, int source) {
      // Floor and room come from the source row. Only that location's bed slot and room entry are
      // rewritten below, so this assumes both rows refer to it or neither does.
      int floor = patients[source][0];
      int room = patients[source][1];

      for(int k = 0; k < activePatients; ++k) {
         int leader;
         // Column 31 is read once into leader so both tests see the original value. Rereading it
         // after the first write would flip a source reference straight back.
         if ((leader = patients[k][31]) == source) {
            patients[k][31] = target;
         }

         if (leader == target) {
            patients[k][31] = source;
         }
      }

      int slot;
      if ((slot = patients[source][7]) >= 0) {
         // each bed slot takes 12 ints
         int base = slot * 12;

         // Offsets 8 to 10 of a bed slot hold up to three occupant rows, with -1 marking an empty
         // place.
         for(int k = 8; k < 11; ++k) {
            int occupant;
            if ((occupant = bedSlots[floor][room][base + k]) == source) {
               bedSlots[floor][room][base + k] = target;
            }

            if (occupant == target) {
               bedSlots[floor][room][base + k] = source;
            }
         }
      }

      for(int k = 0; k < roomData[floor][room][1]; ++k) {
         int current;
         if ((current = roomData[floor][room][2]) == source) {
            roomData[floor][room][2] = target;
         }

         if (current == target) {
            roomData[floor][room][2] = source;
         }
      }

      for(int k = 0; k < celebCount; ++k) {
         int owner;
         if ((owner = celebTable[k][5]) == source) {
            celebTable[k][5] = target;
         }

         if (owner == target) {
            celebTable[k][5] = source;
         }
      }

      // All 46 columns trade places. Column 29 is then reset because it stores the row's own index
      // and must follow the position, not the content.
      for(int k = 0; k < 46; ++k) {
         int value = patients[target][k];
         patients[target][k] = patients[source][k];
         patients[source][k] = value;
      }

      patients[target][29] = target;
      patients[source][29] = source;
   }

   /**
    * Removes a patient by moving the last active row into its place, so rows 0 to activePatients-1
    * stay packed. Column 29 must hold the row's current index.
    */
   private static void dischargePatient(int[] patient) {
      int index = patient[29];
      // When columns 40 and 41 are both 1, coins becomes 3600 and bonus 1. Bonus is cleared again
      // if a celebTable entry with column 4 equal to 0 still points at this row.
      if (patient[40] == 1) {
         if (patient[41] == 1) {
            coins = 3600;
            bonus = 1;

            for(int k = 0; k < celebCount; ++k) {
               if (celebTable[k][4] == 0 && celebTable[k][5] == index) {
                  coins = 3600;
                  bonus = 0;
               }
            }

            --celebCreated;
         }
      }

      // If the patient is already the last row, this swaps the row with itself, which changes
      // nothing.
      if (activePatients > 1) {
         swapPatients(index, activePatients - 1);
      }

      --activePatients;
   }

   private static boolean canDiagnoseAt(int floor, int room, int illness) {
      return canRoomAccept(floor, room, illness, diagnosisTable2);
   }

   private static boolean canTreatAt(int floor, int room, int illness) {
      return canRoomAccept(floor, room, illness, assignedRecords);
   }

   /**
    * table[illness][0] is a minimum level and entries 1 onward are bed types the room must
    * contain. A nonzero room column 6 rejects the room outright.
    */
   private static boolean canRoomAccept(int floor, int room, int illness, int[][] table) {
      if (roomData[floor][room][6] != 0) {
         return false;
      } else {
         for(int need = 1; need < table[illness].length; ++need) {
            boolean found = false;
            int base = 0;
            int bed = 0;

            // Only the first bed of the needed type is checked, because the loop breaks on the
            // first match.
            while(bed < roomData[floor][room][1]) {
               if (bedSlots[floor][room][base + 0] != table[illness][need]) {
                  ++bed;
                  base += 12;
                  continue;
               }

               found = true;
               // The first required type also needs a level of at least the minimum, a link
               // (offset 7) of 0 or more, and at least one free occupant place.
               if (need == 1) {
                  if (bedSlots[floor][room][base + 2] < table[illness][0]) {
                     return false;
                  }

                  found = false;
                  if (bedSlots[floor][room][base + 7] >= 0) {
                     for(int k = 8; k < 11; ++k) {
                        if (bedSlots[floor][room][base + k] == -1) {
                           found = true;
                        }
                     }
                  }
               }
               break;
            }

            if (!found) {
               return false;
            }
         }

         return true;
      }
   }

   private static void sendToDiagnosis(int patient) {
      int illness = patients[patient][21];
      // A diagnosis room type of -1 means the patient skips diagnosis. It is counted as diagnosed
      // and sent straight to treatment, and falls through to the no-room handling if that fails.
      if (diagnosisTable2[illness][1] == -1) {
         ++illnessTable[patients[patient][21]][3];
         ++illnessTable[patients[patient][21]][1];
         patients[patient][37] = 1;
         if (sendToTreatment(patient)) {
            return;
         }
      } else {
         // Rooms are tried floor by floor in index order. The first room that accepts and takes
         // the move wins.
         for(int floor = 0; floor < floorCount; ++floor) {
            for(int room = 0; room < roomData[floor].length; ++room) {
               if (canDiagnoseAt(floor, room, illness)) {
                  patients[patient][34] = 0;
                  if (moveToRoom(patient, floor, room)) {
                     System.out.println("Patient [" + patients[patient][42] + "] sent to diagnosis room. floor: " + floor + " , room: " + room);
                     ++illnessTable[patients[patient][21]][1];
                     ++camY;
                     ++countQ;
                     patients[patient][43] = 1;
                     patients[patient][45] = 1;
                     return;
                  }
               }
            }
         }
      }

      // Reached when no room took the patient. Sets column 7 of the illness entry, frees the
      // current bed and dispatches event 6.
      System.out.println("NO DIAGNOSIS ROOM FOUND FOR Patient [" + patients[patient][42] + "]");
      illnessTable[patients[patient][21]][7] = 1;
      freeRoom(patients[patient][0], patients[patient][1], patients[patient][7]);
      dispatchEvent(patients[patient], 6);
   }

   private static boolean sendToTreatment(int patient) {
      int illness = patients[patient][21];

      for(int floor = 0; floor < floorCount; ++floor) {
         for(int room = 0; room < roomData[floor].length; ++room) {
            if (canTreatAt(floor, room, illness)) {
               patients[patient][34] = 1;
               if (moveToRoom(patient, floor, room)) {
                  System.out.println("Patient [" + patients[patient][42] + "] sent to treatment room. floor: " + floor + " , room: " + room);
                  ++illnessTable[patients[patient][21]][2];
                  ++countP;
                  ++treatmentCount;
                  return true;
               }
            }
         }
      }

      return false;
   }

   private static boolean moveToRoom(int patient, int floor, int room) {
      if (patient >= 0) {
         // A room whose column 3 is above 4 never takes a patient.
         if (roomData[floor][room][3] > 4) {
            return false;
         } else {
            int slot = patients[patient][7];
            // A patient in the room shown in the active view, other than floor 0, room 0, is
            // stepped out and given a walk target with column 13 set to 12. It is not placed at
            // once.
            if (patients[patient][0] == activeClass && patients[patient][1] == curCol2 && (activeClass != 0 || curCol2 != 0)) {
               stepPatient(patients[patient], 2);
               freeRoom(patients[patient][0], patients[patient][1], slot);
               int roomType;
               loadRoomInfo(roomType = roomData[activeClass][curCol2][0], true);
               patients[patient][11] = baseE;
               patients[patient][12] = cursorY2;
               patients[patient][23] = floor;
               patients[patient][24] = room;
               patients[patient][13] = 12;
               dispatchEvent(patients[patient], 0);
            } else {
               // The bed is freed while columns 0 and 1 still name the old room. Updating them
               // first would free a slot in the destination.
               freeRoom(patients[patient][0], patients[patient][1], slot);
               patients[patient][0] = floor;
               patients[patient][1] = room;
               placeRecord(patients[patient], floor, room, 1);
               patients[patient][23] = floor;
               patients[patient][24] = room;
               dispatchEvent(patients[patient], 12);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Writes the tile next to the patient's bed slot into columns 3 and 4. Columns 17 and 18 are
    * zeroed even when the patient has no slot. Any exception leaves whatever was already written.
    */
   static void stepPatient(int[] patient, int mode) {
      try {
         int slot = patient[7];
         int floor = patient[0];
         int room = patient[1];
         patient[17] = 0;
         patient[18] = 0;
         if (slot < 0) {
            return;
         }

         int type = getDataValueAt(slot, 0, floor, room);
         int x = getDataValueAt(slot, 1, floor, room);
         int y = getDataValueAt(slot, 2, floor, room);
         int width = Layout.table[type][3];
         int height = Layout.table[type][4];
         int oldX = patient[3];
         int oldY = patient[4];
         // For a type-0 bed in mode 2, the patient goes left of the bed. If its previous tile
         // matches one of the three neighbour offsets, it uses the paired alternative offset
         // instead.
         if (type == 0) {
            if (mode == 2) {
               patient[3] = x - 1;

               for(int k = 0; k < 3; ++k) {
                  int nearX = x + Layout.neighborOffsets[k << 1];
                  int nearY = y + Layout.neighborOffsets[(k << 1) + 1];
                  if (nearX == oldX && nearY == oldY) {
                     patient[3] = x + Layout.altOffsets[k << 1];
                     patient[4] = y + Layout.altOffsets[(k << 1) + 1];
                     return;
                  }
               }

               return;
            }

            patient[3] = x + 4;
            patient[4] = y + 2;
            return;
         }

         if (testBit(type, flagMaskB) && mode == 2) {
            patient[3] = x + 1;
            patient[4] = y + 4;
            return;
         }

         if (testBit(type, flagMaskC) && mode == 2) {
            patient[3] = x + 1;
            patient[4] = y + 4;
            return;
         }

         int sides;
         // Side flag 8 places the patient below the bed and flag 4 above it.
         if (((sides = Layout.table[type][2]) & 8) != 0) {
            patient[4] = y + height;
         } else if ((sides & 4) != 0) {
            patient[4] = y - 1;
         } else {
            if ((sides & 1 | 2) == 0) {
               patient[3] = x;
               patient[4] = y + height;
               return;
            }

            patient[4] = y + height;
            // Otherwise the patient goes left or right, depending on which half it stands in. For
            // example, with x 10 and width 4, a patient at 11 moves to 9 and one at 12 moves to
            // 14.
            if (patient[3] < x + (width >> 1)) {
               patient[3] = x - 1;
            } else {
               patient[3] = x + width;
            }
         }
      } catch (Exception ignored) {
      }

   }

   private static boolean freeRoom(int floor, int room, int slot) {
      return releaseRoom(floor, room, slot, true);
   }

   /**
    * Offset 11 of a slot holds the position (8 to 10) of the leading occupant, or -1. With no
    * leader, strict mode refuses, while non-strict mode clears every occupant and unlinks their
    * column 7.
    */
   private static boolean releaseRoom(int floor, int room, int slot, boolean strict) {
      if (slot < 0) {
         return false;
      } else {
         int base = slot * 12;
         int leader = -1;
         int leaderSlot;
         if ((leaderSlot = bedSlots[floor][room][base + 11]) >= 0) {
            leader = bedSlots[floor][room][base + leaderSlot];
         }

         if (leader == -1) {
            if (strict) {
               return false;
            }

            for(int k = 8; k < 11; ++k) {
               int occupant;
               if ((occupant = bedSlots[floor][room][base + k]) != -1) {
                  patients[occupant][7] = -1;
                  bedSlots[floor][room][base + k] = -1;
               }
            }

            return true;
         } else {
            // Column 31 is followed one step to reach the group's leader.
            if (patients[leader][31] != -1) {
               leader = patients[leader][31];
            }

            patients[leader][7] = -1;
            dispatchEvent(patients[leader], 6);
            int newLeader = -1;
            int leaderPos = -1;
            int lastPos = -1;
            bedSlots[floor][room][base + 11] = -1;

            for(int k = 8; k < 11; ++k) {
               int occupant;
               if ((occupant = bedSlots[floor][room][base + k]) != -1) {
                  lastPos = k;
                  if (occupant == leader) {
                     leaderPos = k;
                  } else if (patients[occupant][31] == leader && (patients[occupant][5] != 0 || !strict)) {
                     if (newLeader == -1) {
                        newLeader = occupant;
                        patients[occupant][31] = -1;
                        patients[occupant][30] = patients[leader][30] - 1;
                        bedSlots[floor][room][base + 11] = k;
                     } else {
                        patients[occupant][31] = newLeader;
                     }
                  }
               }
            }

            patients[leader][30] = 1;
            if (leaderPos >= 0 && lastPos >= 0) {
               bedSlots[floor][room][base + leaderPos] = -1;
            }

            bedSlots[floor][room][base + 3] = 0;
            bedSlots[floor][room][base + 4] = 0;
            bedSlots[floor][room][base + 5] = 2;
            redrawView();
            // Room column 2 copies offset 11, or becomes -1 for a type-0 bed.
            roomData[floor][room][2] = bedSlots[floor][room][base + 11];
            if (bedSlots[floor][room][base + 0] == 0) {
               roomData[floor][room][2] = -1;
            }

            return true;
         }
      }
   }

   private static boolean isAtEntrance(int patient) {
      // Only a patient at floor 0, room 0 is tried, against a type-8 bed of level 1 or more with
      // event 7.
      return patients[patient][0] == 0 && patients[patient][1] == 0 ? tryAssignRoom(8, 1, patient, 7, 0, 0) : false;
   }

   private static void retryRoomAssignment(int patient) {
      int floor = patients[patient][0];
      int room = patients[patient][1];
      int illness = patients[patient][21];
      patients[patient][36] = 0;
      int roomType;
      int minLevel;
      int eventType;
      // Column 34 selects the stage: 0 for diagnosis, 1 for treatment. Any other value does
      // nothing.
      if (patients[patient][34] == 0) {
         roomType = diagnosisTable2[illness][1];
         minLevel = diagnosisTable2[illness][0];
         eventType = 8;
         patients[patient][36] = 1;
      } else {
         if (patients[patient][34] != 1) {
            return;
         }

         roomType = assignedRecords[illness][1];
         minLevel = assignedRecords[illness][0];
         eventType = 9;
         if (roomType != 0) {
            patients[patient][36] = 1;
         }
      }

      // Nothing is retried while the patient is at floor 0, room 0.
      if (patients[patient][0] == 0) {
         if (patients[patient][1] == 0) {
            return;
         }
      }

      // On failure, the stage counter raised when the patient was sent (camY or countP) is given
      // back. The patient then moves to floor 0, room 0 and countL counts it.
      if (!tryAssignRoom(roomType, minLevel, patient, eventType, floor, room)) {
         if (patients[patient][34] == 0) {
            --camY;
         }

         if (patients[patient][34] == 1) {
            --countP;
         }

         moveToRoom(patient, 0, 0);
         ++countL;
      }
   }

   private static boolean tryAssignRoom(int roomType, int minLevel, int patient, int eventType, int floor, int room) {
      int chosen = -1;

      for(int bed = 0; bed < roomData[floor][room][1]; ++bed) {
         int base = bed * 12;
         int type = bedSlots[floor][room][base + 0];
         int level = bedSlots[floor][room][base + 2];
         // A bed qualifies when its type matches, its level is high enough and offset 1 is
         // positive.
         if (type == roomType && level >= minLevel && bedSlots[floor][room][base + 1] > 0) {
            for(int k = 0; k < 3; ++k) {
               if (bedSlots[floor][room][base + 8 + k] == -1) {
                  int linked;
                  // Type-8 beds read their link from the bed two slots earlier, since 24 is 2 × 12
                  // ints.
                  if (roomType == 8) {
                     linked = bedSlots[floor][room][base - 24 + 7];
                  } else {
                     linked = bedSlots[floor][room][base + 7];
                  }

                  // A free place on a linked bed is taken at once. An unlinked candidate is only
                  // remembered, so the last unlinked one is used only when no linked bed was
                  // found.
                  if (linked >= 0) {
                     GameScreen.tryPlaceUnit(floor, room, bed, patients[patient], eventType, patient, 2);
                     return true;
                  }

                  chosen = bed;
                  break;
               }
            }
         }
      }

      if (chosen != -1) {
         GameScreen.tryPlaceUnit(floor, room, chosen, patients[patient], eventType, patient, 2);
         return true;
      } else {
         return false;
      }
   }

   private static void finishPatient(int patient) {
      // For states 8 and 9, room column 2 acts as a claim. A patient finding another claimant sets
      // column 36 and waits. Otherwise it claims the room, and still waits while bed offset 5 is
      // not 2.
      if (patients[patient][13] == 8 || patients[patient][13] == 9) {
         int floor = patients[patient][0];
         int room = patients[patient][1];
         int slot = patients[patient][7];
         int base = 0;
         if (slot >= 0) {
            base = slot * 12;
            if (bedSlots[floor][room][0 + base] == 0) {
               roomData[floor][room][2] = -1;
            }
         }

         if (roomData[floor][room][2] == -1) {
            patients[patient][36] = 0;
         } else if (roomData[floor][room][2] != patient) {
            patients[patient][36] = 1;
            return;
         }

         roomData[floor][room][2] = patient;
         if (slot >= 0 && bedSlots[floor][room][5 + base] != 2) {
            return;
         }
      }

      GameScreen.stepSprite(patients[patient], assignedRoom, 2);
   }

   /**
    * Requires column 7 to be 0 or more. If the bed has a leader, the patient follows it and the
    * leader's count in column 30 grows. Otherwise the patient becomes the leader at its own place.
    * Offset 5 is 0 rather than 2 when the room is in the active view and the bed type's bit is set
    * in flagMaskA.
    */
   private static void assignSlot(int[] patient, int state) {
      int floor = patient[0];
      int room = patient[1];
      int base = patient[7] * 12;
      patient[32] = state;
      int leaderSlot;
      if ((leaderSlot = bedSlots[floor][room][base + 11]) >= 0) {
         int leader = bedSlots[floor][room][base + leaderSlot];
         patient[31] = leader;
         ++patients[leader][30];
      } else {
         for(int k = 8; k < 11; ++k) {
            if (bedSlots[floor][room][base + k] == patient[29]) {
               bedSlots[floor][room][base + 11] = k;
               bedSlots[floor][room][base + 3] = 0;
               bedSlots[floor][room][base + 4] = 0;
               bedSlots[floor][room][base + 5] = 2;
               if (floor == activeClass && room == curCol2 && testBit(bedSlots[floor][room][base + 0], flagMaskA)) {
                  bedSlots[floor][room][base + 5] = 0;
               }

               redrawView();
               return;
            }
         }

      }
   }

   private static void updatePatientPosition(int patient) {
      drawSlotCell(patient, getDataValue(patient, 1), getDataValue(patient, 2));
   }

   static boolean enqueueSound(int value, boolean alert, boolean urgent) {
      int type = 8192;
      if (urgent) {
         type = 1048576;
      }

      // The header (bgScale, type) is written by canQueueEvent before the value, so each entry
      // takes three ints.
      if (canQueueEvent(type)) {
         eventQueue[outputCount++] = value;
         if (alert) {
            alertPending = true;
         }

         return true;
      } else {
         return false;
      }
   }

   static boolean canQueueEvent(int type) {
      if (helpEnabled && buttonHeld[0]) {
         // 1054720 is 0x101800, so 1048576 passes and is written as 8192, while a plain 8192 is
         // rejected.
         if ((type & 1054720) == 0) {
            return false;
         }

         if (type == 1048576) {
            type = 8192;
         }
      }

      // menuHold counts pages and is capped at 10, the length of flags. Each accepted entry opens
      // an unseen page.
      if (menuHold == 10 && !GameScreen.processPageLine(0, 1)) {
         return false;
      } else if (menuHold < 10) {
         eventPending = true;
         eventQueue[outputCount++] = bgScale;
         eventQueue[outputCount++] = type;
         flags[menuHold] = false;
         ++menuHold;
         flagO = true;
         cursorMode = 5;
         if (type == 128) {
            cursorMode = 3;
         }

         return true;
      } else {
         return false;
      }
   }

   private static void countVisible() {
      countV = 0;

      for(int k = 0; k < patientCount; ++k) {
         if (hasValidTarget(k)) {
            ++countV;
         }
      }

   }

   private static void queueDeadPatients() {
      for(int k = 0; k < patientCount; ++k) {
         // Entries whose column 38 is -100 or lower queue columns 31 and 32 after a type-256
         // header.
         if (extraPatients[k][38] <= -100) {
            if (canQueueEvent(256)) {
               eventQueue[outputCount++] = extraPatients[k][31];
               eventQueue[outputCount++] = extraPatients[k][32];
               alertPending = true;
            }
         }
      }

   }

   private static boolean playPage(int page) {
      return GameScreen.processPageLine(page, 0);
   }

   private static void updateMenu() {
      eventPending = false;
      finalPage = false;
      // Plays the first unseen page. Once all have been seen, it replays the last page, and clears
      // the menu if that fails.
      if (hasPendingPage()) {
         return;
      } else {
         if (!playPage(menuHold - 1)) {
            menuHold = 0;
         }

      }
   }

   private static boolean hasPendingPage() {
      for(int page = 0; page < menuHold; ++page) {
         if (!flags[page]) {
            if (playPage(page)) {
               return true;
            }
         }
      }

      return false;
   }

   private static void drawPage() {
      int advance = 0;
      // Captured before the block below clears redrawNeeded, so the dialog is still drawn on this
      // frame.
      boolean wasRedraw = redrawNeeded;
      selectStyle(1);
      int lineStep = font.lineHeight + 1;
      centerPanel(redrawNeeded);
      int top = originY;
      int textHeight;
      // Text fits in 55 pixels minus two line steps. For example, lineHeight 8 gives step 9,
      // textHeight 37 and 4 visible lines.
      int visibleLines = (textHeight = 55 - (lineStep << 1)) / font.lineHeight;
      if (flagO) {
         flagO = false;
         GameScreen.playSound(cursorMode);
      }

      if (redrawNeeded) {
         TextStyle.mode = 1;
         if (menuHold <= 0) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(messages[117][0]);
            GameCanvas.drawText(font, 64, top + 85);
            redrawNeeded = false;
         }
      }

      if (menuHold > 0) {
         top += 85;
         if (hasFlag(65616)) {
            GameCanvas.pressedKeys |= 0x80002;
         }

         // The page can close once its last visible lines reach the end of the cached text.
         if (GameScreen.cacheIndex + visibleLines >= GameScreen.cacheCount) {
            advance = 1;
         }

         int arrowY = top + textHeight + 10;
         selectStyle(1);
         GameScreen.drawTextListWindow(hints[currentDisplay], 0, 1, 17, top, 93, textHeight, 0, textHeight + 10, 10);
         if (!alertPending) {
            if (currentPage > 0) {
               if (!GameScreen.pageActive) {
                  GameScreen.drawCursorIcon(0, 1, 55, arrowY);
               }

               TextStyle.mode = 2;
               GameCanvas.textBuffer.setLength(0);
               GameCanvas.textBuffer.append(labels[192][0]);
               GameCanvas.drawText(font, 42, arrowY - 5);
               if (hasFlag(32772)) {
                  GameCanvas.pressedKeys = 0;
                  advance = 0;
                  playPage(currentPage - 1);
               }
            }

            if (currentPage < menuHold - 1) {
               if (!GameScreen.pageActive) {
                  GameScreen.drawCursorIcon(1, 0, 73, arrowY);
               }

               TextStyle.mode = 0;
               GameCanvas.textBuffer.setLength(0);
               GameCanvas.textBuffer.append(labels[28][0]);
               GameCanvas.drawText(font, 86, arrowY - 5);
               if (hasFlag(131080)) {
                  GameCanvas.pressedKeys = 0;
                  advance = 0;
                  playPage(currentPage + 1);
               }
            }
         }
      }

      TextStyle.mode = 0;
      int closeMode = 28;
      int confirmed = 0;
      if (advance != 0) {
         // The close mode is 28 by default and 6 once the page has ended. With an alert pending it
         // is 14, or 5 when more pages follow.
         int lastPage = currentPage == menuHold - 1 ? 1 : 0;
         closeMode = alertPending ? 14 : 6;
         flags[currentPage] = true;
         if (lastPage != 0) {
            finalPage = true;
         }

         if (alertPending && !finalPage) {
            closeMode = 5;
         }

         if (hasFlag(65616)) {
            // Mode 5 never confirms. Pressing instead shows the next unseen page, or replays the
            // last one.
            if (closeMode != 5) {
               confirmed = 1;
            } else if (!hasPendingPage()) {
               playPage(menuHold - 1);
            }
         }
      }

      if (wasRedraw) {
         drawDialog(-1, closeMode);
      }

      if (confirmed != 0) {
         alertPending = false;
         runHelpSequence();
         if (menuTarget == 16) {
            tryUnlockHelp(24);
            if (bonusTimer <= 0) {
               bonusTimer = 1;
            }
         }

         replayStack();
      }

   }

}
