package MILE;

import javax.microedition.rms.RecordStore;

final class HospitalSim {
  static int[] tempValues;
  static TextStyle font = null;
  static int tick = 0;
  static boolean hasSaveData;
  static String[][] texts = (String[][]) null;
  static String[][] textBlocks = (String[][]) null;
  static char currencySymbol;
  static SpriteImage[][] images = new SpriteImage[5][];
  static int[][][] floorRooms = (int[][][]) null;
  static int floorCount;
  static int[][] roomBounds = (int[][]) null;
  static int cursor = 0;
  static int gameSpeed = 2;
  static int[][][] floorPaths = (int[][][]) null;
  static int[][] salaryRates = (int[][]) null;
  static int[][] staffTypes = (int[][]) null;
  static int[][] staff = (int[][]) null;
  static int[][][] floorGrids = (int[][][]) null;
  static int staffCount = 0;
  static int[][] patients = (int[][]) null;
  static final int[] diseasesPerLevel = new int[] {1, 4, 5, 9, 12, 15, 18, 21, 24, 27, 29, 32};
  static int level = 0;
  static final int[] bankruptcyLimits = new int[] {
      -10000,
      -10000,
      -10000,
      -10000,
      -10000,
      -20000,
      -20000,
      -20000,
      -20000,
      -30000,
      -30000,
      -40000,
      -40000};
  static int newDiseaseCount = 0;
  static int[] diseaseIcons = null;
  static int[][] diseaseLooks = (int[][]) null;
  static int[][] diseaseCauses = (int[][]) null;
  static int[][] diseaseCures = (int[][]) null;
  static int patientCount = 0;
  static int patientsCured = 0;
  static int patientsFailed = 0;
  static int patientsQueued = 0;
  static int patientsLeft = 0;
  static int patientsDied = 0;
  static int patientsTotal = 0;
  static int patientsToday = 0;
  static int patientsServed = 0;
  static int visitorCount = 0;
  static int selectedRoom = -1;
  static int selectedFloor = 0;
  static int patientQuota = 0;
  static int[][] diseaseStats = (int[][]) null;
  static int screen = -1;
  static int previousScreen = 0;
  static int scrollTop = 0;
  static int scrollMax = 0;
  static boolean confirmed = false;
  static int selection = 0;
  static int scrollOffset = 0;
  static boolean paused = false;
  static int highlightX = -1;
  static int highlightY = -1;
  static int cameraX = 0;
  static int cameraY = 0;
  static int hour = 0;
  static int day = 1;
  static int funds = 0;
  static int income = 0;
  static int expenses = 0;
  static int pendingIncome = 0;
  static int pendingCosts = 0;
  static final int[] requirementFlags = new int[32];
  static final int[] costBreakdown = new int[6];
  static int returnScreen = 0;
  static StringBuffer[] lineBuffers = new StringBuffer[2];
  static boolean tutorialActive = true;
  static final boolean[] tutorialPauses = new boolean[2];
  static boolean[] helpShown = (boolean[]) null;
  static int fame = 0;
  static int panelX = 0;
  static int panelY = 0;
  static int menuCount = 0;
  static int[] menuItems = (int[]) null;
  static int[][] discoveredPages = (int[][]) null;
  static int discoveredPageCount = 0;
  static int discoveredPageStart = 0;
  static int[][] diseasePages = (int[][]) null;
  static boolean[] cureKnown = new boolean[32];
  static int diseasePageCount = 0;
  static int diseasePageStart = 0;
  static int patientsRemaining = 0;
  static int celebrityPatientCountdown = -1;
  static int celebrityCount = 0;
  static int celebrityMarkerCount = 0;
  static int[][] celebrityMarkers = (int[][]) null;

  private static boolean checkEndOfDay() {
    // While the report (87) or screen 34 is open, the day is not settled again.
    if (screen == 87)
      return false;
    if (screen == 34)
      return false;
    if (hour < 21) {
      return false;
    } else {
      // Wages are settled before the bankruptcy test so that today's costs count. At level 0 the
      // limit is -10000, and funds of exactly -10000 already end the game.
      settleDay();
      // Saved before switching so the report can return here when closed.
      returnScreen = screen;
      if (funds <= bankruptcyLimits[level])
        processCommand(34);
      else {
        GameScreen.playSound(2);
        GameScreen.openScreen(87);
        screen = 87;
        buildReportMenu();
      }
      return true;
    }
  }

  static void placePanel(boolean draw) {
    // Centers the panel on a 128 pixel wide area. The subtraction binds tighter than the shift, so
    // a width of 100 gives 14.
    panelX = 128 - images[0][12].width >> 1;
    panelY = 0;
    if (draw) {
      GameCanvas.drawImage(images[0][12], panelX, panelY);
    }
  }

  private static void drawInfoScreen() {
    selectStyle(1);
    placePanel(true);
    int y = panelY;
    y += 85;
    TextStyle.mode = 0;
    GameScreen.drawTextListAll(textBlocks[153], 0, textBlocks[153].length, 17, y, 93, font.color);
    drawDialog(5, -1);
    if (hasFlag(65584)) {
      GameScreen.openScreen(95);
      screen = 95;
    }
  }

  private static void deleteSave() {
    try {
      RecordStore.deleteRecordStore("8bithospv14");
      hasSaveData = false;
      updateLock(false);
    } catch (Exception exception) {}
  }

  private static void buildReportMenu() {
    // Patients who are neither gone, dead nor cured.
    patientsRemaining = patientsTotal - patientsLeft - patientsDied - patientsCured;
    for (int i = 0; i < menuItems.length; i++) {
      menuItems[i] = -1;
    }
    selection = 0;
    menuCount = 0;
    menuItems[menuCount++] = 48;
    discoveredPageCount = 0;
    diseasePageCount = 0;
    // The page tabs must stay contiguous after this start index, because drawing finds the row as
    // selection - discoveredPageStart.
    discoveredPageStart = menuCount;
    for (int i = 0; i < discoveredPages.length; ++i) {
      for (int j = 0; j < discoveredPages[i].length; ++j) {
        discoveredPages[i][j] = -1;
      }
    }
    int found = 0;
    for (int disease = 0; disease < 32; ++disease) {
      if (diseaseStats[disease][7] == 1) {
        // Each row of discoveredPages is one page. With rows of 3 and 7 marked diseases, rows 0 to
        // 2 are filled and three 152 tabs are added. The grid needs room for all 32 diseases.
        int row = found / discoveredPages[0].length;
        int col = found % discoveredPages[0].length;
        discoveredPages[row][col] = disease;
        // every new row of the grid opens a new page in the menu
        if (col == 0) {
          menuItems[menuCount] = 152;
          ++discoveredPageCount;
          ++menuCount;
        }
        ++found;
      }
    }
    // Tab order is totals, discovered pages, disease pages, finance (-1), statistics (-2), then
    // requirement codes on the report screen.
    menuCount = fillRoomMenu(true, menuCount);
    menuItems[menuCount++] = -1;
    menuItems[menuCount++] = -2;
    if (screen == 87)
      menuCount = appendRequirementCodes(menuCount, menuItems, requirementFlags, true);
    selection = 0;
    updateDay(true);
  }

  /**
   * With flag set, only diseases marked in field 7 are listed. Otherwise every disease of the
   * current level is listed. One 164 tab is added per row of diseasePages.
   */
  private static int fillRoomMenu(boolean flag, int l) {
    diseasePageCount = 0;
    for (int i = 0; i < diseasePages.length; ++i) {
      for (int j = 0; j < diseasePages[i].length; ++j) {
        diseasePages[i][j] = -1;
      }
    }
    diseasePageStart = l;
    int found = 0;
    // level indexes diseasesPerLevel, which has 12 entries, so level must stay within 0..11.
    for (int disease = 0; disease < diseasesPerLevel[level]; ++disease) {
      if (!flag || diseaseStats[disease][7] != 0) {
        int row = found / diseasePages[0].length;
        int col = found % diseasePages[0].length;
        diseasePages[row][col] = disease;
        if (col == 0) {
          menuItems[l] = 164;
          ++l;
          ++diseasePageCount;
        }
        ++found;
      }
    }
    return l;
  }

  private static void drawDiseasePage() {
    int x = panelX + 14;
    int y = panelY + 54;
    GameCanvas.textBuffer.setLength(0);
    GameCanvas.textBuffer.append(texts[164][0]);
    GameCanvas.drawText(font, x, y);
    y += 10;
    for (int k = 0; k < diseasePages[selection - diseasePageStart].length; ++k) {
      int disease;
      if ((disease = diseasePages[selection - diseasePageStart][k]) == -1) {
        // An empty slot always draws at the same fixed height, whichever slot it is.
        int emptyY = panelY + 89;
        y = GameScreen.drawLines(textBlocks[97], x, emptyY, 7);
      } else {
        int cause = diseaseCauses[disease][1];
        int causePrefix = diseaseCauses[disease][0];
        int cure = diseaseCures[disease][1];
        // Stored levels are 0-based, and the player sees them plus one.
        int cureLevel = Catalog.levels[cure] + 1;
        int icon;
        if ((icon = diseaseIcons[disease]) != -1) {
          int figure = 3;
          if (diseaseLooks[disease][0] == 1)
            figure = 5;
          y = GameScreen.drawFigure(figure, icon, -1, y, -1, 0, true);
        }
        // snap to the 7 pixel line grid
        int offset;
        // Rounds y up to the next 7 pixel line, then skips a further line when the overshoot was
        // large. At y - top = 18, offset is 4, so y rises by 3 to 21 and then by 7 to 28.
        if ((offset = (y - (panelY + 54)) % 7) != 0)
          y += 7 - offset;
        if (offset > 3)
          y += 7;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(texts[85][disease]);
        GameCanvas.drawText(font, x, y);
        y += 7;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(textBlocks[157][0]);
        GameCanvas.textBuffer.append(':');
        GameCanvas.drawText(font, x, y);
        y += 7;
        GameCanvas.textBuffer.setLength(0);
        // The cause prefix is 1-based, so a value of 0 would index -1.
        GameCanvas.textBuffer.append(texts[193][causePrefix - 1]);
        GameCanvas.textBuffer.append(texts[Catalog.nameIds[cause]][0]);
        GameCanvas.drawText(font, x, y);
        y += 7;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(textBlocks[158][0]);
        GameCanvas.textBuffer.append(':');
        GameCanvas.drawText(font, x, y);
        y += 7;
        if (cureKnown[disease]) {
          GameCanvas.textBuffer.setLength(0);
          GameCanvas.textBuffer.append(texts[Catalog.nameIds[cure]][0]);
          GameCanvas.textBuffer.append('(');
          GameCanvas.textBuffer.append(texts[139][0]);
          GameCanvas.textBuffer.append(cureLevel);
          GameCanvas.textBuffer.append(')');
          GameCanvas.drawText(font, x, y);
          y += 14;
          continue;
        }
        for (int line = 0; line < textBlocks[51].length; ++line) {
          GameCanvas.textBuffer.setLength(0);
          GameCanvas.textBuffer.append(textBlocks[51][line]);
          GameCanvas.drawText(font, x, y);
          y += 7;
        }
      }
      y += 7;
    }

  }

  private static void drawScreen() {
    int count = menuCount;
    int left = patientsLeft;
    int died = patientsDied;
    int cured = patientsCured;
    int failed = patientsFailed;
    // On the report screen every patient not yet cured counts as failed, including those still in
    // the hospital.
    if (screen == 87)
      failed = patientsTotal - cured;
    GameCanvas.textBuffer.setLength(0);
    GameCanvas.textBuffer.append(textBlocks[37][0]);
    GameCanvas.textBuffer.append(' ');
    GameCanvas.textBuffer.append(day);
    GameScreen.drawMenuTabs(menuItems, count);
    int x = panelX;
    x += 14;
    int y = panelY + 75;
    if (menuItems[selection] == -1) {
      int top = panelY + 54;
      int trend = 0;
      if (income < expenses)
        trend = 1;
      if (income > expenses)
        trend = 2;
      y = GameScreen.drawTextListAll(textBlocks[101], trend, 1, x, top, 80, 7);
      y += 14;
      printPrefixed(102, currencySymbol, income, x, y);
      y += 14;
      printPrefixed(103, currencySymbol, expenses, x, y);
      y += 14;
      printPrefixed(104, currencySymbol, funds, x, y);
    }
    if (menuItems[selection] == -2) {
      int top = panelY + 54;
      int totalY = GameScreen.drawLines(textBlocks[141], x, top, 7);
      TextStyle.mode = 2;
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(patientsTotal);
      GameCanvas.drawText(font, panelX + 116, totalY);
      TextStyle.mode = 0;
      totalY += 14;
      lineBuffers[1].setLength(0);
      lineBuffers[1].append(cured);
      lineBuffers[1].append('/');
      lineBuffers[1].append(cured + failed);
      printField(textBlocks[108][0], x, totalY);
      totalY += 14;
      int failedY = GameScreen.drawLines(textBlocks[142], x, totalY, 7);
      TextStyle.mode = 2;
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(failed);
      GameCanvas.textBuffer.append('/');
      GameCanvas.textBuffer.append(cured + failed);
      GameCanvas.drawText(font, panelX + 116, failedY);
      TextStyle.mode = 0;
      failedY += 14;
      int remainingY = GameScreen.drawLines(textBlocks[149], x, failedY, 7);
      TextStyle.mode = 2;
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(patientsRemaining);
      GameCanvas.drawText(font, panelX + 116, remainingY);
      TextStyle.mode = 0;
      remainingY += 14;
      int leftY = GameScreen.drawLines(textBlocks[168], x, remainingY, 7);
      TextStyle.mode = 2;
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(left);
      GameCanvas.drawText(font, panelX + 116, leftY);
      TextStyle.mode = 0;
      leftY += 14;
      y = GameScreen.drawLines(textBlocks[169], x, leftY, 7);
      TextStyle.mode = 2;
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(died);
      GameCanvas.drawText(font, panelX + 116, y);
      TextStyle.mode = 0;
      y += 14;
    }
    if (menuItems[selection] == 48)
      drawTotals();
    if (menuItems[selection] == 152) {
      int disease;
      for (int k = 0; k < discoveredPages[selection - discoveredPageStart].length
          && (disease = discoveredPages[selection - discoveredPageStart][k]) != -1; ++k) {
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(texts[85][disease]);
        GameCanvas.drawText(font, x, y);
        y += 7;
      }

    }
    if (menuItems[selection] == 164)
      drawDiseasePage();
    paint(x, y, menuItems);
    if (hasFlag(32772) && selection > 0)
      --selection;
    if (hasFlag(131080) && selection < count - 1)
      ++selection;
    int dialog = 28;
    // Confirming on the last tab closes the report and restores the saved screen. Confirming on
    // any other tab moves to the next one.
    if (selection == count - 1) {
      dialog = 5;
      if (hasFlag(65584)) {
        confirmed = true;
        if (screen == 87) {
          GameScreen.openScreen(returnScreen);
          screen = returnScreen;
          reset();
          clearSelection();
          resetSpawnTimers();
          GameScreen.resetView();
          refreshRooms();
          resetAllRooms();
        }
      }
    } else if (hasFlag(65584)) {
      ++selection;
    }
    drawDialog(dialog, -1);
  }

  private static void settleDay() {
    computeDailyCosts();
    increaseFunds(pendingIncome);
    reduceFunds(pendingCosts);
    // pendingCosts is not cleared here because computeDailyCosts rebuilds it at the start of each
    // settlement.
    pendingIncome = 0;
  }

  private static int addRoomFloor(int i) {
    int type = staff[i][21];
    // Daily wage is base plus rate times (fields 62 + 35 minus the type's field 2). Base 100, rate
    // 10, 3 + 2 - 1 gives 140. The result goes below base when the sum is under the type value.
    return salaryRates[type][0] + salaryRates[type][1] * (staff[i][62] + staff[i][35] - staffTypes[type][2]);
  }

  static void reduceFunds(int i) {
    System.out.println((new StringBuffer()).append("reduceFunds: ").append(i).toString());
    funds -= i;
    expenses += i;
    // Fires only when this call takes funds from zero or more to below zero. For example, 500
    // minus 800 gives -300, and -300 + 800 is still at least 0.
    if (funds < 0 && funds + i >= 0)
      tryUnlockHelp(30);
  }

  private static void increaseFunds(int i) {
    System.out.println((new StringBuffer()).append("increaseFunds: ").append(i).toString());
    funds += i;
    income += i;
    // Checked on every increase once funds reach 500000, not only when crossing it.
    if (funds >= 0x7a120)
      unlockGoal(5);
  }

  private static void computeDailyCosts() {
    pendingCosts = 0;
    costBreakdown[4] = 0;
    // Slot 4 of costBreakdown holds only the wage total, and the other slots are left untouched.
    for (int i = 0; i < staffCount; i++)
      costBreakdown[4] += addRoomFloor(i);

    pendingCosts += costBreakdown[4];
  }

  private static void resetRoomFlags() {
    for (int i = 0; i < floorCount; ++i) {
      for (int j = 0; j < floorRooms[i].length; ++j) {
        floorRooms[i][j][5] = 1;
      }

    }

  }

  // Searches outward in growing squares around (x, y) for a free tile of the room.
  private static boolean isNearMatching(int[] person, int floor, int room, int x, int y, int width) {
    // Searches rings of growing radius. Only tiles on the current ring's edge are tested for
    // occupants, because inner tiles were tested on earlier rings. The search ends once the square
    // overhangs the room bounds on all four sides. It then falls back to the least occupied tile
    // (true), or to (x, y) itself if no tile was ever in bounds (false).
    int radius = 0;
    int bestCount = -1;
    int bestX = -1;
    int bestY = -1;
    int type = floorRooms[floor][room][0];
    int minY = roomBounds[type][3];
    int minX = roomBounds[type][2];
    int maxY = roomBounds[type][7] - 1 - roomBounds[type][5];
    // The right edge is pulled in by width - 1 so that a person wider than one tile still fits
    // inside the room.
    int maxX = roomBounds[type][6] - 1 - roomBounds[type][4] - (width - 1);
    while (true) {
      int left = x - radius;
      int top = y - radius;
      int right = x + radius;
      int bottom = y + radius;
      if (left < minX && right > maxX && top < minY && bottom > maxY) {
        if (bestCount >= 0) {
          person[3] = bestX;
          person[4] = bestY;
          person[17] = 0;
          person[18] = 0;
          return true;
        }
        person[3] = x;
        person[4] = y;
        person[17] = 0;
        person[18] = 0;
        return false;
      }
      if (left < minX)
        left = minX;
      if (right > maxX)
        right = maxX;
      if (top < minY)
        top = minY;
      if (bottom > maxY)
        bottom = maxY;
      for (int row = top; row <= bottom; ++row) {
        for (int col = left; col <= right; ++col) {
          int occupied = 0;
          // A tile counts as free only if no object footprint covers it and no other staff member
          // or patient stands on it in this room.
          if (GameCanvas.abs(col - x) == radius || GameCanvas.abs(row - y) == radius) {
            for (int k = 0; k < floorRooms[floor][room][1]; ++k) {
              int objectType = getDataValueAt(k, 0, floor, room);
              int objectX = getDataValueAt(k, 1, floor, room);
              int objectY = getDataValueAt(k, 2, floor, room);
              int objectWidth = Catalog.objects[objectType][3];
              int objectHeight = Catalog.objects[objectType][4];
              if (objectY <= row && objectY + objectHeight > row && objectX <= col && objectX + objectWidth > col)
                ++occupied;
            }

            for (int k = 0; k < staffCount; ++k)
              if (staff[k] != person && staff[k][0] == floor && staff[k][1] == room && staff[k][3] == col
                  && staff[k][4] == row)
                ++occupied;

            for (int k = 0; k < patientCount; ++k)
              if (patients[k] != person && patients[k][0] == floor && patients[k][1] == room
                  && patients[k][3] == col && patients[k][4] == row)
                ++occupied;

            if (occupied == 0) {
              person[3] = col;
              person[4] = row;
              person[17] = 0;
              person[18] = 0;
              return true;
            }
          }
          if (bestCount == -1 || occupied < bestCount) {
            bestCount = occupied;
            bestX = col;
            bestY = row;
          }
        }

      }

      ++radius;
    }
  }

  private static boolean spawnPatient() {
    if (tutorialActive && tutorialPauses[0])
      return false;
    // Spawning stops once the quota is met, once the 30 patient slots are full, or while field 3
    // of room 0 on floor 0 is above 4.
    if (patientQuota <= patientsTotal)
      return false;
    if (patientCount >= 30)
      return false;
    if (floorRooms[0][0][3] > 4)
      return false;
    patients[patientCount][0] = 0;
    patients[patientCount][1] = 0;
    dispatchEvent(patients[patientCount], 6);
    patients[patientCount][31] = -1;
    patients[patientCount][30] = 1;
    patients[patientCount][7] = -1;
    patients[patientCount][22] = 3;
    countThresholdsPassed();
    int maxDisease = diseasesPerLevel[level] - 1;
    // a disease not seen before is only taken while fewer than 8 new ones have appeared
    while (true) {
      patients[patientCount][21] = randomInRange(0, maxDisease);
      if (diseaseStats[patients[patientCount][21]][6] != 0)
        break;
      if (newDiseaseCount < 8) {
        newDiseaseCount++;
        break;
      }
    }
    // Counts spawns per disease. A non-zero count is what lets the loop above accept a disease
    // without using up a new disease allowance.
    diseaseStats[patients[patientCount][21]][6]++;
    int hasDoctor = 0;
    for (int i = 0; i < staffCount; i++)
      if (staff[i][21] == 0 && staff[i][7] != -1)
        hasDoctor = 1;

    // The disease is marked in field 7 only when no staff member of type 0 has field 7 other than
    // -1. buildReportMenu later lists the diseases marked this way.
    if (hasDoctor == 0)
      diseaseStats[patients[patientCount][21]][7] = 1;
    int look = diseaseLooks[patients[patientCount][21]][0];
    patients[patientCount][44] = look;
    if (look == 0) {
      int variant = diseaseLooks[patients[patientCount][21]][1];
      int sprite = 0 + variant;
      if (variant >= 2)
        sprite = 67;
      // Sprite ids are figure << 7 plus frame + 1, so 384 = 3 << 7 and 640 = 5 << 7. Variant 1 on
      // look 0 gives 384 + 1 + 1 = 386, and any variant of 2 or more uses frame 67.
      patients[patientCount][25] = 384 + sprite + 1;
    } else {
      int variant = diseaseLooks[patients[patientCount][21]][1];
      int sprite = 2 + variant;
      if (variant >= 2)
        sprite = 67;
      patients[patientCount][25] = 640 + sprite + 1;
    }
    patients[patientCount][35] = randomInRange(0, 5);
    patients[patientCount][2] = 0;
    patients[patientCount][36] = 0;
    // Field 29 keeps the slot index, and field 42 the zero-based serial taken before patientsTotal
    // grows.
    patients[patientCount][29] = patientCount;
    patients[patientCount][45] = 0;
    patients[patientCount][37] = 0;
    patients[patientCount][38] = 0;
    patients[patientCount][43] = 0;
    patients[patientCount][39] = 0;
    patients[patientCount][40] = 0;
    patients[patientCount][41] = 0;
    System.out.println((new StringBuffer()).append("PATIENT [").append(patientsTotal).append("] CREATED: ")
        .append(texts[85][patients[patientCount][21]]).toString());
    System.out.print((new StringBuffer()).append("celebrityPatientCountdown: ").append(celebrityPatientCountdown)
        .append(",").toString());
    // The countdown drops by one per spawn. At 0 a celebrity is attempted. On failure it is set to
    // 1, so the next spawn takes it back to 0 and the one after retries. On success it goes back
    // to -1 to start a new count.
    if (celebrityPatientCountdown == -1)
      celebrityPatientCountdown = randomInRange(5, 5);
    else if (celebrityPatientCountdown == 0) {
      celebrityPatientCountdown = 1;
      if (setPatientState(patientCount, 1))
        celebrityPatientCountdown = -1;
    } else {
      celebrityPatientCountdown--;
    }
    System.out.println(celebrityPatientCountdown);
    canPlaceObject(patientCount, 0, 0, 1, 5);
    patients[patientCount][42] = patientsTotal;
    patientCount++;
    patientsToday++;
    patientsTotal++;
    return true;
  }

  private static boolean setPatientState(int i, int j) {
    if (j == 1) {
      // A celebrity needs fame, an hour before 17, no current celebrity, the tutorial hint already
      // shown, a disease whose cure field 1 is 0, and a free marker.
      if (fame > 0 && hour < 17 && celebrityCount < 1) {
        if (tutorialActive && !helpShown[1])
          return false;
        if (diseaseCures[patients[i][21]][1] == 0 && addCelebrity(i)) {
          patients[i][40] = 1;
          int look = 3;
          if (patients[i][44] == 1)
            look = 5;
          // Same sprite id scheme as at spawn. Figure 3 gives (3 << 7) + 67 + 1 = 452.
          patients[i][25] = (look << 7) + 67 + 1;
          celebrityCount++;
          System.out.println("CELEBRITY CREATED");
          return true;
        }
      }
      return false;
    } else {
      // Any state other than 1 is stored directly and always succeeds.
      patients[i][40] = j;
      return true;
    }
  }

  private static boolean addCelebrity(int i) {
    // At most 10 markers. Each is placed one tile left of its patient, and slot 5 points back to
    // the patient index.
    if (i < 0 || celebrityMarkerCount >= 10)
      return false;
    celebrityMarkers[celebrityMarkerCount][8] = patients[i][0];
    celebrityMarkers[celebrityMarkerCount][9] = patients[i][1];
    celebrityMarkers[celebrityMarkerCount][0] = patients[i][3] - 1;
    celebrityMarkers[celebrityMarkerCount][1] = patients[i][4];
    celebrityMarkers[celebrityMarkerCount][2] = 0;
    celebrityMarkers[celebrityMarkerCount][3] = 0;
    celebrityMarkers[celebrityMarkerCount][4] = 0;
    celebrityMarkers[celebrityMarkerCount][5] = i;
    celebrityMarkers[celebrityMarkerCount][6] = 0;
    celebrityMarkers[celebrityMarkerCount][7] = 0;
    celebrityMarkerCount++;
    return true;
  }

}
