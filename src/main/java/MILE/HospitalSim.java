package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

final class HospitalSim {
  static int[] relationshipLevelThresholds = null;

  static int[] relationshipStepCooldowns = null;

  static int[] relationshipStepGains = null;

  static int[] relationshipDecayByStage = null;

  static final int[] RELATIONSHIP_STAFF_MOOD = new int[] {
      -200, -160, 0, 100, 200
  };

  static final int[] RELATIONSHIP_PATIENT_MOOD = new int[] {
      -2, 0, 2, 3, 4
  };

  static TextStyle savedFont = null;

  static TextStyle font = null;

  static TextStyle[] fonts = null;

  static int[] fontColors = null;

  static int saveRecordType = 0;

  static boolean hasSavedGame;

  static String[][] labels = null;

  static String[][] messages = null;

  static char currencySymbol;

  static int loadedSpriteGroups = 0;

  static SpriteImage[][] spriteSheets = new SpriteImage[][] {
      null, null, null, null, null
  };

  static int[] roomTypeCounts = new int[10];

  static int listedRoomType;

  static int[] defaultRoomTypes = null;

  static int[][][] roomData = null;

  static int floorCount;

  static String[][] entryLabels = null;

  static int[] roomTypeLabelIds = null;

  static int[] roomTypeMenuLabelIds = null;

  static int roomEntryX = 0;

  static int roomEntryY = 0;

  static int[][] roomLayouts = null;

  static int[][] buildableObjectTypes = null;

  static int roomNameFrames = 0;

  static int[][] objectLabelCounters = null;

  static int animatedTypeMask = 1073740882;

  static int bedTypeMask = 6307842;

  static int machineTypeMask = 1067433557;

  static int[][][] roomObjectPlacements = null;

  static int currentRoomObjectCount = 0;

  static int[][][] roomObjectRecords = null;

  static int selectedObjectType = 0;

  static int selectedObjectLevel = 0;

  static int tileObjectXField = 0;

  static int tileObjectYField = 1;

  static int tileObjectWidthField = 2;

  static int tileObjectHeightField = 3;

  static int tileObjectTileSetField = 4;

  static int tileObjectOwnerField = 5;

  static int tileObjectStride = 6;

  static int[][][] roomTileObjects = null;

  static int[] staffStatusLabelIds = null;

  static int[] staffTypeLabelIds = null;

  static int[][] objectTypesByStaffType = null;

  static int[][] staffWageRates = null;

  static int[][] staffTypeRanges = null;

  static int[][] staffRecords = null;

  static int[][][] hireCandidates = null;

  static int[][] hireCandidateSprites = null;

  static final int[] REPUTATION_TIERS = new int[] {
      0, 100, 50000
  };

  static int daysSinceProblem = 0;

  static int openProblemCount = 0;

  static int problemsRaisedToday = 0;

  static int staffCount = 0;

  static int[][] patients = null;

  static int unusedSaveValue1 = 0;

  static int unusedSaveValue2 = 0;

  static int unusedSaveValue3 = 0;

  static int celebrityOutcomeTimer = 0;

  static int celebrityOutcome = 0;

  static final int[] DISEASES_PER_LEVEL = new int[] {
      1, 4, 5, 9, 12, 15, 18, 21, 24, 27, 29, 32
  };

  static int hospitalLevel = 0;

  static final int[] SCORE_MILESTONES = new int[] {
      5000, 10000, 20000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 110000
  };

  static final int[] OBJECT_LEVEL_CAPS = new int[] {
      0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 3, 3
  };

  static final int[] BANKRUPTCY_LIMITS = new int[] {
      -10000, -10000, -10000, -10000, -10000, -20000, -20000, -20000, -20000, -30000, -30000, -40000, -40000
  };

  static int newDiseasesToday = 0;

  static int[] diseaseIcons = null;

  static int[][] diseaseLooks = null;

  static int[][] diagnosisRequirements = null;

  static int[][] treatmentRequirements = null;

  static int[] diagnosisDurations = null;

  static int[] treatmentDurations = null;

  static int[] treatmentFees = null;

  static int activePatients = 0;

  static int curedToday = 0;

  static int treatmentsCompletedToday = 0;

  static int closedCount = 0;

  static int patientsLeftToday = 0;

  static int uncuredToday = 0;

  static int arrivalsToday = 0;

  static int patientsSpawnedToday = 0;

  static int departuresToday = 0;

  static int patientsInDiagnosis = 0;

  static int patientsInTreatment = 0;

  static int sentToDiagnosisToday = 0;

  static int sentToTreatmentToday = 0;

  static int starRating = 0;

  static int celebrityCount = 0;

  static int diagnosedTotal = 0;

  static int reputation = 0;

  static int hazardsCleared = 0;

  static int problemsResolved = 0;

  static int firingCount = 0;

  static int nextScoreGoal = -1;

  static int currentScore = 0;

  static int bestScore = 0;

  static final int[] STAR_THRESHOLDS = new int[] {
      10000, 25000
  };

  static final int[] PATIENT_QUOTAS = new int[] {
      10, 20, 40, 60
  };

  static final int[] PATIENT_QUOTA_THRESHOLDS = new int[] {
      0, 15000, 30000, 50000
  };

  static int dailyPatientQuota = 0;

  static int[][] illnessTable = null;

  static int curedTypeMask = 0;

  static int screenState = -1;

  static boolean paused = false;

  static int loadProgress = 0;

  static int loadProgressStep = 0;

  static int cursorY = 0;

  static long splashPhaseStartTime = -1L;

  static long splashCurrentTime = -1L;

  static final int[] SPLASH_FILL_COLORS = new int[] {
      -1, -1, -16777216
  };

  static boolean redrawNeeded = false;

  static boolean pendingRedraw = false;

  static boolean dirty = false;

  static int pageIndex = 0;

  static int cursorIndex = 0;

  static boolean restoreMenuCursor = false;

  static boolean steppingBack = false;

  static int rightSoftkeyLabel = -1;

  static int leftSoftkeyLabel = -1;

  static boolean softkeysPending = false;

  static int activeMenu = -1;

  static int firstRow = 0;

  static int lastRow = 0;

  static final int[] backStack = new int[20];

  static int backStackTop = -1;

  static int cursorFrameHeight = 0;

  static int popupMenuTextWidth = 0;

  static int popupMenuWidth = 0;

  static int popupMenuTitleWidth = 0;

  static int popupMenuX = 0;

  static int cursorPopupMenuX = 0;

  static int softkeyBarY = 0;

  static int[][][] menuTables = null;

  static int[] savedMenuCursors = null;

  static int[][] targetList = null;

  static int targetListCount = 0;

  static int targetListRow = 0;

  static final int[] rowCategories = new int[10];

  static int[][] roomsByType = null;

  static final int[] rowCandidateIndexes = new int[24];

  static final int[] rowObjectLevels = new int[24];

  static final int[] staffListOrder = new int[68];

  static int languageIndex = 0;

  static boolean choosingLanguage = false;

  /**
   * Pairs of (language name, confirm word). Even indexes are listed as menu rows, and odd indexes
   * are shown for the highlighted row.
   */
  static String[] languageNames = new String[] {
      "ENGLISH",
      "OK",
      "FRAN\u00c7AIS",
      "OUI",
      "ITALIANO",
      "S\u00cc",
      "DEUTSCH",
      "JA",
      "ESPA\u00d1OL",
      "S\u00cd",
      "PORTUGU\u00caS",
      "SIM"
  };

  /**
   * Parallel to the pairs in languageNames: code k belongs to names index 2k. Both arrays must
   * keep the same order and count (6 codes, 12 names).
   */
  static String[] languageCodes = new String[] {
      "en", "fr", "it", "de", "es", "po"
  };

  static String langCode = null;

  static int displayTextIndex = -1;

  static final int[][] textScreens = new int[][] {
      {
          17, 171
      }, {
          13, 170
      }, {
          182, 172
      }
  };

  static String[][] displayTexts = null;

  static int viewTileX = 0;

  static int viewTileY = 0;

  static int scrollTileX = 0;

  static int scrollTileY = 0;

  static int cursorViewOffsetX = 0;

  static int visibleTileColumns = 0;

  static int visibleTileRows = 0;

  static int mapOffsetX = 0;

  static int mapOffsetY = 0;

  static int mapTileColumns = 0;

  static int mapTileRows = 0;

  static int columnClipMargin = 0;

  static int rowClipMargin = 0;

  static int cursorTileX = 0;

  static int cursorTileY = 0;

  static int cursorScrollMinX = 0;

  static int cursorScrollMaxX = 0;

  static int cursorScrollMinY = 0;

  static int cursorScrollMaxY = 0;

  static int cursorOffsetX = 0;

  static int cursorOffsetY = 0;

  static int[] roomTileMap = null;

  static int clockSeconds = 0;

  static int clockMinutes = 0;

  static int clockHour = 0;

  static int calendarDay = 0;

  static int calendarMonth = 0;

  static int calendarYear = 0;

  static int clockTicks = 0;

  static int dayNumber = 1;

  static int freePlayDay = 1;

  static int secondsPerTick = 0;

  static int walkSpeed = 0;

  static int gameSpeed = 1;

  static boolean hourChanged = false;

  static int funds = 0;

  static int fundsIn = 0;

  static int fundsOut = 0;

  static int pendingIncome = 0;

  static int pendingCosts = 0;

  /**
   * The record writes balanceHistory and scoreHistory by their length, so resizing either array
   * changes the layout.
   */
  static int[] balanceHistory = new int[12];

  static int[] scoreHistory = new int[12];

  static int graphMin = 0;

  static int graphMax = 0;

  static final int[] curesByIllness = new int[32];

  static final int[] previousCuresByIllness = new int[32];

  static final int[] amountsByCategory = new int[6];

  static final int[] previousAmountsByCategory = new int[6];

  static final int[] CATEGORY_LABEL_ROWS = new int[] {
      160, 161, 160, 138, 162, 100
  };

  static boolean messageIconBlinking = false;

  static boolean messagePopupPending = false;

  static int selectedMessage = 0;

  static int selectedMessageType = 0;

  static int messageCount = 0;

  static int messageDataLength = 0;

  static int[] messageData = null;

  static boolean[] messageSeen = new boolean[10];

  static final int[] EXTRA_PAIR_ACTION_THRESHOLDS = new int[] {
      38980, 50000
  };

  static int pairActionsPerDay;

  static int pairActionsUsed;

  static boolean unusedSavedFlag = false;

  static boolean lastForceCloseRequested = false;

  static boolean fullRedraw = false;

  static int floorMapSlideOffset = 0;

  static int floorMapCursorRoom = -1;

  static int currentFloor = 0;

  static int roomListFloor = 0;

  static int currentRoom = 0;

  static int selectedStaff = 0;

  static int hireRole = 0;

  static int hireCandidate = 0;

  static int viewedStaff = 0;

  static int staffGotoCommand = 0;

  static int staffCourseCommand = 0;

  static int itemListHeaderRows = 0;

  static int roomListHeaderRows = 0;

  static int roomListCommand = 0;

  static int optionsReturnState = 0;

  static int reportReturnState = 0;

  static StringBuffer[] labelBuffers = new StringBuffer[2];

  static boolean helpEnabled = true;

  static final boolean[] tutorialPhaseActive = new boolean[2];

  static final int[][] TIMED_HELP_MESSAGES = new int[][] {
      {
          1, 9, 0, 159
      }, {
          1, 20, 30, 44
      }
  };

  static final boolean[] timedHelpShown = new boolean[2];

  static final int[] HELP_TEXT_ROWS = new int[] {
      171, 164, 165, 160, 161,
      163, 166, 86, 88, 162, 90, 92, 94, 55, 57, 59, -1, 63, 65,
      67, 69, 71, 49, 6, 175, 176, 177, 180, 73, 70, 40, 75
  };

  static boolean[] helpShown = null;

  static boolean[] helpRead = null;

  static int help26Timer = 0;

  static int help3Timer = 0;

  static int help7Timer = 0;

  static int help7TimerLimit = 600;

  static int help4Timer = 0;

  static int help8Timer = 0;

  static int help10Timer = 0;

  static int help9Timer = 0;

  static int help12Timer = 0;

  static int help1Timer = 0;

  static int help15Timer = 0;

  static int hiredRole1 = 0;

  static int tutorialBuildCount = 0;

  static int help20Timer = 0;

  static int unusedSavedCounter = 0;

  static int help16Count = 0;

  static boolean[] achievements = new boolean[10];

  static final int[] GOAL_SCORES = new int[] {
      100, 200, 3000, 3000, 5000, 5000, 3000, 5000, 3000, 10000
  };

  static final int[] STAFF_PAGE_CODES = new int[] {
      126, 125, 143, 107
  };

  static int originX = 0;

  static int originY = 0;

  static int pageTabCount = 0;

  static int[] reportPageCodes = null;

  static int[][] discoveredPages = null;

  static int discoveredPageCount = 0;

  static int discoveredPageStart = 0;

  static int[][] diseasePages = null;

  static boolean[] cureKnown = new boolean[32];

  static int diseasePageCount = 0;

  static int diseasePageStart = 0;

  static int patientsRemaining = 0;

  static final int[] HIRE_PAGE_CODES = new int[] {
      -1, -1
  };

  static final int[] PAIR_PAGE_CODES = new int[] {
      -1
  };

  static final int[] FINANCE_PAGE_CODES = new int[] {
      128, 131, -1, -1, -1, -1, -1, -1
  };

  static int doorCount = 0;

  static int[][] curePages = null;

  static int curePageCount = 0;

  static int curePageStart = 0;

  static int celebCountdown = -1;

  static int activeCelebrities = 0;

  static int celebCount = 0;

  static int[][] celebTable = null;

  static int menuFrames = 60;

  static int splashFrames;

  static boolean hireLocked = false;

  static int pairCandidateCount = 0;

  static int pairCandidateIndex = 0;

  static int[] pairCandidates = null;

  static int[] pairCandidateMarks = null;

  static int playMenuIndex = -1;

  static int playMenuAllRowsMask = -1;

  static int headerLineY = -1;

  static boolean drawSoftkeyBar;

  static int patientSpawnTimer = -1;

  static boolean lastMessageReached = false;

  static boolean messageSoundPending = false;

  static int messageSound = 0;

  static int[] scoreBySource = new int[8];

  /** Draws the language list and lets the player pick one. **/
  private static void drawLanguageMenu() {
    TextStyle.alignment = 1;
    if (menuFrames < 30) {
      menuFrames++;
    }
    menuFrames = 30;
    drawBackground(30);
    selectFont(1);
    int row = 0;
    int textY = 84;
    // languageNames holds two strings per row, so the menu lists 12 >> 1 = 6 rows, stepping down 7
    // pixels from y = 84.
    while (row < languageNames.length >> 1) {
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(languageNames[row << 1]);
      GameCanvas.drawText(font, 64, textY);
      if (row == languageIndex) {
        // The marker is centred on the text line. The minus binds before >>, so with a font height
        // of 8 the offset is (8 - 2) >> 1 = 3.
        GameScreen.drawCursorIcon(1, 0, 20, textY + (font.cellHeight - 2 >> 1));
        GameScreen.drawCursorIcon(0, 1, 108, textY + (font.cellHeight - 2 >> 1));
      }
      row++;
      textY += 7;
    }
    if (languageIndex >= 0) {
      selectFont(1);
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(languageNames[(languageIndex << 1) + 1]);
      TextStyle.alignment = 2;
      // The panel is at least SpriteData.frames[0][2] wide, or the text width plus 8, whichever is
      // larger. It is drawn so its right edge stays at 128.
      int width = Math.max(GameCanvas.measureText(font) + 8, SpriteData.frames[0][2]);
      GameScreen.drawStretchedFrame(spriteSheets[0][0], 14, 128 - width, softkeyBarY, width);
      GameCanvas.drawText(font, 110, 148 - font.cellHeight);
    }
    if (menuFrames >= 30) {
      if (isKeyPressed(8193) && languageIndex > 0) {
        languageIndex--;
      }
      // The lower limit is the last row, (12 >> 1) - 1 = 5. Moving up stops at 0 on the line
      // above.
      if (isKeyPressed(524290) && languageIndex < (languageNames.length >> 1) - 1) {
        languageIndex++;
      }
      if (isKeyPressed(65584)) {
        choosingLanguage = false;
        // languageIndex is clamped to 0..5 by the moves above. It indexes languageCodes directly, so a
        // negative value would throw here.
        langCode = languageCodes[languageIndex];
        GameScreen.loadAllDictionaries();
      }
    }
  }

  /** Finds the index of the level table entry whose header row holds the given code, or -1. **/
  private static int findMenuTableIndex(int menuState) {
    // Stops at the first match. Every entry must be non-null here, because the header row is read
    // without a check.
    for (int i = 0; i < menuTables.length; i++) {
      if (menuTables[i][0][1] == menuState) {
        return i;
      }
    }
    return -1;
  }

  /** Sets up the level table and its flags, then selects the entry with code 100. **/
  private static void initMenuTables() {
    // The first row of each entry is a header whose second value is the code that findMenuTableIndex
    // matches. The following rows are pairs. Slots 0 to 5 are null until allocateMenuTable fills them.
    menuTables = new int[][][] {
        null,
        null,
        null,
        null,
        null,
        null,
        {
            { 0, 160, 0, -1, 0, 2 },
            { 2, 5 },
            { 3, 5 }
        },
        {
            { 1, 163, 0, -1, 0, 2 },
            { 2, 0 },
            { 3, 4 }
        },
        {
            { 106, 166, 0, -1, 0, 2 },
            { 3, 3 },
            { 2, 3 }
        },
        {
            { 1, 162, 0, -1, 0, 2 },
            { 2, 0 },
            { 3, 161 }
        },
        {
            { 8, 161, 0, -1, 0, 0 },
            { 10, 2 },
            { 11, 166 },
            { 12, 164 },
            { 13, 170 },
            { 17, 171 },
            { 191, 20 }
        },
        {
            { 78, 165, 0, -1, 0, 2 },
            { 3, 166 },
            { 2, 0 }
        },
        {
            { 12, 164, 0, -1, 0, 1 },
            { 15, 6 },
            { 182, 172 }
        },
        {
            { 35, 100, 0, -1, 0, 0 },
            { 46, 102 },
            { 165, 138 },
            { 25, 101 },
            { 178, 80 },
            { 113, 84 },
            { 164, 90 },
            { 190, 91 }
        },
        {
            { 46, 102, 0, -1, 0, 1 },
            { 47, 108 },
            { 176, 137 }
        },
        {
            { 165, 138, 0, -1, 0, 1 },
            { 40, 61 },
            { 41, 59 }
        },
        {
            { 46, 130, 0, -1, 0, 1 },
            { 174, 136 },
            { 48, 110 }
        },
        {
            { 174, 136, 0, -1, 0, 1 },
            { 56, 121 },
            { 53, 118 },
            { 104, 123 },
            { 76, 122 }
        },
        {
            { 48, 110, 0, -1, 0, 1 },
            { 19, 114 },
            { 42, 115 },
            { 52, 116 },
            { 132, 117 }
        },
        {
            { 49, 111, 0, -1, 0, 1 },
            { 53, 118 },
            { 54, 119 },
            { 55, 120 }
        },
        {
            { 50, 112, 0, -1, 0, 1 },
            { 56, 121 },
            { 76, 122 },
            { 104, 123 }
        },
        {
            { 51, 113, 0, -1, 0, 1 }
        },
        {
            { 12, 107, 0, -1, 0, 0 },
            { 31, 135 },
            { 46, 102 },
            { 8, 100 }
        },
        {
            { 31, 135, 0, -1, 0, 1 },
            { 140, 105 },
            { 141, 105 },
            { 142, 105 },
            { 143, 105 }
        },
        {
            { 139, 104, 0, -1, 0, 1 },
            { 140, 32 },
            { 141, 32 },
            { 142, 32 },
            { 143, 32 }
        },
        {
            { 12, 150, 0, -1, 0, 0 },
            { 70, 60 },
            { 38, 88 },
            { 39, 52 }
        },
        {
            { 12, 151, 0, -1, 0, 0 },
            { 27, 81 },
            { 163, 89 },
            { 150, 94 },
            { 138, 155 },
            { 159, 153 }
        },
        {
            { 138, 155, 0, -1, 0, 1 },
            { 141, 56 },
            { 142, 56 },
            { 143, 56 }
        },
        {
            { 9, 140, 0, -1, 0, 0 },
            { 13, 83 },
            { 15, 14 },
            { 151, 15 },
            { 81, 162 }
        }
    };
    // There is one flag per level table entry. initGame later sets them all to -1.
    savedMenuCursors = new int[menuTables.length];
    allocateMenuTable(0, 25, 101, 21, 2, 1);
    menuTables[0][0][4] = 0;
    allocateMenuTable(3, 31, 105, 30, 2, 1);
    allocateMenuTable(5, 176, 137, 68, 3, 1);
    allocateMenuTable(4, 36, 134, 23, 2, 1);
    allocateMenuTable(1, 36, 106, 30, 2, 1);
    allocateMenuTable(2, -1, 131, 22, 2, 1);
    // findMenuTableIndex reads the header of every entry. Slots 0 to 5 start as null, so all of them
    // must be filled before this call.
    playMenuIndex = findMenuTableIndex(100);
    // The mask has one bit per row after the header. Code 100 sits at index 13, which has 8 rows,
    // so the mask is (1 << 7) - 1 = 127. Shift binds after the minus, so this is 1 << (length -
    // 1). If no entry holds code 100, the index is -1 and this line throws.
    playMenuAllRowsMask = (1 << menuTables[playMenuIndex].length - 1) - 1;
  }

  /** Runs once when the game starts, setting up tables, buffers and fonts. **/
  static void initGame() {
    // Entry 0 is a zeroed 32 by 8 grid, and entry 1 has a single row.
    roomData = new int[][][] {
        new int[32][8],
        {
            { 9, 0, 0, 0, 0, 0, 0 }
        }
    };
    System.gc();
    GameCanvas.soundEnabled = false;
    GameScreen.loadSoundTracks();
    // Every slot gets a StringBuffer here, so later users never see null.
    for (int i = 0; i < labelBuffers.length; i++) {
      labelBuffers[i] = new StringBuffer();
    }
    GameScreen.wrapCache = new int[500][3];
    roomsByType = new int[10][23];
    diseasePages = new int[32][1];
    discoveredPages = new int[5][7];
    curePages = new int[12][3];
    celebTable = new int[10][10];
    GameScreen.queuedMessageIds = new int[10];
    GameScreen.messageLines = new StringBuffer[20];
    // Each line buffer is filled here for the same reason.
    for (int i = 0; i < GameScreen.messageLines.length; i++) {
      GameScreen.messageLines[i] = new StringBuffer();
    }
    initMenuTables();
    softkeyBarY = 149 - SpriteData.frames[1][3];
    // This is replaced by one code from languageCodes once a language is confirmed in
    // drawLanguageMenu.
    langCode = "efigsp";
    fonts = new TextStyle[3];
    // fontColors runs parallel to fonts, one entry per font slot.
    fontColors = new int[3];
    fonts[0] = tryLoadFont("/ai");
    fontColors[0] = 1;
    fonts[1] = GameCanvas.loadFontWithPalette("/ai", 393, new int[] {
        -16746495, -199165
    }, 41, 2, -1287067503);
    fontColors[1] = 1;
    fonts[2] = GameCanvas.loadFontWithPalette("/ai", 393, new int[] {
        -16746495, -2085347
    }, 41, 2, 362463473);
    fontColors[2] = 1;
    currencySymbol = '$';
    choosingLanguage = false;
    cursorFrameHeight = SpriteData.frames[7][3];
    detectSavedGame();
    // savedMenuCursors is created by initMenuTables, so this reset to -1 must come after that
    // call.
    for (int i = 0; i < savedMenuCursors.length; i++) {
      savedMenuCursors[i] = -1;
    }
    resetMenuCursor();
    loadSpriteGroups(61, true);
    changeScreenState(1);
    // One label slot per row of each roomData entry, sized from roomData as it stands after the
    // calls above.
    entryLabels = new String[roomData.length][0];
    for (int i = 0; i < roomData.length; i++) {
      entryLabels[i] = new String[roomData[i].length];
    }
    System.gc();
  }

  /** Frees and reloads the sprite groups needed by the current state. **/
  static void processState() {
    // Each case frees the old sprite groups before loading new ones. States with no case do
    // nothing.
    switch (screenState) {
      case 2:
        resetGame(2);
        changeScreenState(30);
        return;
      case 3:
        // helpEnabled must be set before resetGame runs.
        helpEnabled = cursorIndex == 0;
        resetGame(1);
        changeScreenState(30);
        return;
      case 7:
        freeResources(loadedSpriteGroups);
        loadSpriteGroups(60, false);
        return;
      case 12:
        freeResources(loadedSpriteGroups);
        loadSpriteGroups(60, false);
        goBack();
        return;
      case 30:
        freeResources(60);
        loadSpriteGroups(18, false);
        freeRoomSprites();
        // roomData[currentFloor][currentRoom] must exist here. Its first value is passed on as the tile
        // id.
        loadRoomSprites(roomData[currentFloor][currentRoom][0], currentFloor, currentRoom);
        return;
      case 83:
        freeResources(60);
        loadSpriteGroups(18, false);
        GameScreen.openScreen(83);
        return;
      case 140:
        freeResources(loadedSpriteGroups);
        loadSpriteGroups(60, false);
        return;
      case 161:
      case 162:
        // The reload is skipped when loadedSpriteGroups is already 60, the same group this branch loads.
        // roomTileMap is released only on that path.
        if (loadedSpriteGroups != 60) {
          freeResources(loadedSpriteGroups);
          loadSpriteGroups(60, false);
          roomTileMap = null;
          System.gc();
        }
        return;
    }
  }

  /** Draws and updates the screen for the current state. **/
  private static boolean updateState() {
    // Only states 170 and up repaint the background on a redraw or dirty flag.
    if ((redrawNeeded || dirty) && screenState >= 170) {
      drawBackground(30);
    }
    if (screenState >= 170) {
      drawHintScreen();
      return true;
    }
    if (screenState >= 160) {
      // Any exception from menu selection in states 160 to 169 is dropped, and the frame still
      // reports true.
      try {
        updateFullScreenMenu();
      } catch (Exception ex) {
      }
      return true;
    }
    // The state bands are tested from high to low, so each check only sees values below the one
    // before it: 140 to 149 is menu selection, 100 to 139 and 150 to 159 show the popup, 80 to 99
    // does nothing, and 30 to 79 runs dialog.
    if (screenState >= 30) {
      if (screenState >= 140 && screenState < 150) {
        if (redrawNeeded) {
          drawBackground(30);
        }
        updateFullScreenMenu();
        return true;
      }
      if (screenState >= 100) {
        if (redrawNeeded) {
          fullRedraw = true;
          tick(true);
        }
        updatePopupMenu(0);
        return false;
      }
      if (screenState >= 80) {
        return false;
      }
      // Queued dictionary ids are used first in, first out. An id is taken only when no dialog
      // lines are left, and the rest shift down one slot. With a count of 3, ids 1 and 2 move to 0
      // and 1 and the count becomes 2.
      if (GameScreen.messageLineCount <= 0 && GameScreen.queuedMessageCount > 0) {
        GameScreen.showLabelMessage(GameScreen.queuedMessageIds[0]);
        GameScreen.queuedMessageCount--;
        if (GameScreen.queuedMessageCount > 0) {
          System.arraycopy(GameScreen.queuedMessageIds, 1, GameScreen.queuedMessageIds, 0, GameScreen.queuedMessageCount);
        }
      }
      if (GameScreen.messageLineCount > 0) {
        tick(true);
        requestSoftkeys(5, -1);
        GameScreen.drawMessageBox();
        drawSoftkeys(rightSoftkeyLabel, leftSoftkeyLabel);
        // Returns true only while drawSoftkeys has left lines still to show.
        if (GameScreen.messageLineCount > 0) {
          return true;
        }
        return false;
      }
      // tick gets true only for states 50 to 79.
      tick(screenState >= 50);
      return false;
    }
    return false;
  }

  private static void showPressAnyKey() {
    boolean anyKey = false;
    drawBackground(30);
    selectFont(1);
    // Without labels, a fixed English prompt is shown and any key counts. With labels, only flag
    // 64 counts.
    if (labels == null) {
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append("PRESS ANY KEY");
      TextStyle.alignment = 1;
      GameCanvas.drawText(font, 64, 105);
      if (GameCanvas.pressedKeys != 0) {
        anyKey = true;
      }
    } else {
      drawTitle(9);
      drawSoftkeysWithoutBar(-1, 80);
      if (isKeyPressed(64)) {
        anyKey = true;
      }
    }
    if (anyKey) {
      // pressedKeys is cleared so the same press is not seen again after the switch to state 12.
      GameCanvas.pressedKeys = 0;
      screenState = 12;
      GameCanvas.frameDone = true;
    }
  }

    // Runs the action bound to the current state, then redraws the dialog if one was requested.
    static void update() {
        // A negative state means nothing is active, so the whole frame is skipped.
        if (screenState < 0) {
            return;
        }
        // Once choosingLanguage is set, every state except 7 is redirected to the language menu.
        if (screenState != 7 && choosingLanguage) {
            drawLanguageMenu();
            return;
        }
        GameCanvas.nextRandom();
        // These are reset every frame so that drawSoftkeys below only sees values set by this
        // frame's handler.
        rightSoftkeyLabel = -1;
        leftSoftkeyLabel = -1;
        softkeysPending = false;
        switch (screenState) {
            // States 8 and 9 only draw the progress bar. They skip updateState and the pendingRedraw
            // redraw promotion.
            case 8:
            case 9:
                drawProgressBar();
                return;
            default:
                // pendingRedraw requests a single redraw: it is turned into redrawNeeded and cleared.
                if (pendingRedraw) {
                    redrawNeeded = true;
                    pendingRedraw = false;
                }
                // When updateState reports true, the per-state handler and the dialog drawing are
                // both skipped.
                if (updateState()) {
                    return;
                }
                switch (screenState) {
                    case 1:
                        updateSplash();
                        break;
                    case 4:
                        GameCanvas.frameDone = true;
                        GameCanvas.quit = true;
                        break;
                    case 5:
                        setSoundEnabled(cursorIndex == 1);
                        changeScreenState(161);
                        // update() is re-entered at once so the state left by changeScreenState runs
                        // in this same frame. If screenState were still 5 it would recurse again;
                        // case 6 below works the same way.
                        update();
                        break;
                    case 6:
                        setSoundEnabled(!GameCanvas.soundEnabled);
                        goBack();
                        if (spriteSheets[1][0] != null) {
                            spriteSheets[1][0] = null;
                        }
                        if (spriteSheets[1][1] != null) {
                            spriteSheets[1][1] = null;
                        }
                        if (spriteSheets[4][0] != null) {
                            spriteSheets[4][0] = null;
                        }
                        update();
                        break;
                    case 7:
                        showPressAnyKey();
                        break;
                    case 20:
                        GameScreen.handleGmgPrompt();
                        break;
                    case 21:
                        GameScreen.drawGmgScreen();
                        break;
                    case 24:
                        GameScreen.tickLogoScreen();
                        break;
                    case 30:
                        if (GameScreen.logoImage != null) {
                            GameScreen.logoImage = null;
                        }
                        processRoomInput();
                        break;
                    case 34:
                        drawGameOverScreen();
                        break;
                    case 50:
                        // cursorIndex is offset by roomListHeaderRows here, so it must be at least
                        // roomListHeaderRows for the index to stay in range. The same holds for case 54.
                        goToRoom(roomListFloor, roomsByType[listedRoomType][cursorIndex - roomListHeaderRows], true);
                        changeScreenState(30);
                        break;
                    case 51:
                        goToRoom(0, 0, false);
                        changeScreenState(30);
                        break;
                    case 53:
                        sendToRoom(selectedStaff, 0, 0);
                        changeScreenState(30);
                        break;
                    case 54:
                        sendToRoom(selectedStaff, roomListFloor, roomsByType[listedRoomType][cursorIndex - roomListHeaderRows]);
                        changeScreenState(30);
                        break;
                    case 59:
                    case 61:
                        // State 59 clears code 2 and state 61 clears code 1.
                        enterEmptyRoomOfType(screenState == 59 ? 2 : 1);
                        break;
                    case 76:
                        goToRoom(0, 0, true);
                        changeScreenState(30);
                        break;
                    case 80:
                        GameScreen.drawFinanceScreen();
                        break;
                    case 81:
                        drawStaffInfo(true);
                        break;
                    case 82:
                        GameScreen.drawHiringScreen();
                        break;
                    case 83:
                        GameScreen.drawHelpPages();
                        break;
                    case 84:
                        drawMessagesScreen();
                        break;
                    case 87:
                        drawDayReport();
                        break;
                    case 88:
                        GameScreen.drawRoomInfo();
                        break;
                    case 89:
                        drawPairingScreen();
                        break;
                    case 90:
                        drawDiseaseScreen();
                        break;
                    case 91:
                        drawGoalsScreen();
                        break;
                    case 94:
                        GameScreen.drawTrainingScreen();
                        break;
                    case 95:
                        drawScoreScreen();
                        break;
                }
                // roomNameFrames counts down only on frames where a dialog is drawn. Level info is
                // drawn only while no cursor target and no hover is set.
                if (softkeysPending) {
                    drawSoftkeys(rightSoftkeyLabel, leftSoftkeyLabel);
                    drawDateTime();
                    if (roomNameFrames > 0) {
                        roomNameFrames--;
                        if (floorMapCursorRoom == -1 && floorMapSlideOffset == 0) {
                            drawRoomInfoPanel();
                        }
                    }
                }
                return;
        }
    }

    private static void enterEmptyRoomOfType(int roomType) {
        // Only the first room on floor roomListFloor whose code matches and whose field 1 is at or below
        // zero is entered. openBuildMenu runs even when no room matches.
        for (int i = 0; i < roomData[roomListFloor].length; i++) {
            if (roomData[roomListFloor][i][0] == roomType && roomData[roomListFloor][i][1] <= 0) {
                goToRoom(roomListFloor, i, false);
                refreshEntryLabels();
                break;
            }
        }
        openBuildMenu();
    }

    static void onVisibilityChange(int event) {
        switch (event) {
            case 1:
                // Events are ignored while no labels are loaded or the state is already 140.
                // States from 30 to 159 go to 140; all others go to 7.
                if (screenState != 140 && labels != null) {
                    int target = 7;
                    if (screenState < 160 && screenState >= 30) {
                        target = 140;
                    }
                    changeScreenState(target);
                    return;
                }
                break;
            case 2:
                redrawNeeded = true;
                break;
        }
    }

    static void drawBackground(int frame) {
        GameCanvas.setViewport(0, 0, 128, 149, 0, 0);
        GameCanvas.fillRect(0, 0, 128, 149, -13318460);
        // Subtraction binds tighter than the shift, so this centres the image: a width of 100
        // gives (128 - 100) >> 1 = 14. spriteSheets[4][4] must already be loaded.
        GameCanvas.drawImage(spriteSheets[4][4], 128 - spriteSheets[4][4].width >> 1, 0);
    }

    private static TextStyle tryLoadFont(String name) {
        // This returns null both for a null name and for any exception while loading, so callers
        // must handle null.
        if (name == null) {
            return null;
        }
        try {
            return GameCanvas.loadFont(name);
        } catch (Exception ex) {
            return null;
        }
    }

    private static void saveRecord(int recordMode, String name) {
        // save() and load() act only when saveRecordType is 0, so it is set before the storage call
        // that uses it.
        saveRecordType = recordMode;
        GameCanvas.writeSave(name);
    }

    private static void loadRecord(int recordMode, String name) {
        saveRecordType = recordMode;
        GameCanvas.readSave(name);
    }

    private static int readInt(DataInputStream stream) throws IOException {
        return stream.readInt();
    }

    private static void writeInt(DataOutputStream stream, int value) throws IOException {
        stream.writeInt(value);
    }

    // Reads back, in the same order, the state written by save().
    static void load(DataInputStream stream) throws IOException {
        // Only saveRecordType 0 reads anything; the value 2 just turns on hasSavedGame and consumes
        // nothing from the stream.
        if (saveRecordType == 2) {
            hasSavedGame = true;
        }
        if (saveRecordType == 0) {
            for (int index = 0; index < 8; index++) {
                scoreBySource[index] = readInt(stream);
            }
            for (int index = 0; index < 10; index++) {
                messageSeen[index] = readInt(stream) == 1;
            }
            help12Timer = readInt(stream);
            hazardsCleared = readInt(stream);
            problemsResolved = readInt(stream);
            pairActionsPerDay = readInt(stream);
            pairActionsUsed = readInt(stream);
            uncuredToday = readInt(stream);
            for (int index = 0; index < 10; index++) {
                achievements[index] = readInt(stream) == 1;
            }
            curedTypeMask = readInt(stream);
            unusedSavedFlag = readInt(stream) == 1;
            celebrityOutcomeTimer = readInt(stream);
            celebCountdown = readInt(stream);
            helpEnabled = readInt(stream) == 1;
            // This block is present only when the stored help flag was 1, so the same test must
            // gate it in save(). Reading it unconditionally would shift every later field.
            if (helpEnabled) {
                tutorialBuildCount = readInt(stream);
                hiredRole1 = readInt(stream);
                help15Timer = readInt(stream);
                help1Timer = readInt(stream);
                help3Timer = readInt(stream);
                help16Count = readInt(stream);
                help20Timer = readInt(stream);
                help7Timer = readInt(stream);
                help4Timer = readInt(stream);
                help8Timer = readInt(stream);
                help26Timer = readInt(stream);
                help10Timer = readInt(stream);
                help9Timer = readInt(stream);
                unusedSavedCounter = readInt(stream);
                for (int index = 0; index < 2; index++) {
                    timedHelpShown[index] = readInt(stream) == 1;
                }
                for (int index = 0; index < 32; index++) {
                    // helpShown and helpRead start out null. They must be allocated with at
                    // least 32 entries before loading a record that has the help block.
                    helpShown[index] = readInt(stream) == 1;
                    helpRead[index] = readInt(stream) == 1;
                }
                for (int index = 0; index < 2; index++) {
                    tutorialPhaseActive[index] = readInt(stream) == 1;
                }
            }
            celebCount = readInt(stream);
            // The count comes from the stream and bounds the loop. celebTable must already hold at
            // least this many rows of 10. The same holds below for messageData, for staffRecords
            // with 71 ints per row and for patients with 46 per row.
            for (int index = 0; index < celebCount; index++) {
                for (int sub = 0; sub < 10; sub++) {
                    celebTable[index][sub] = readInt(stream);
                }
            }
            daysSinceProblem = readInt(stream);
            openProblemCount = readInt(stream);
            hospitalLevel = readInt(stream);
            gameSpeed = readInt(stream);
            walkSpeed = readInt(stream);
            unusedSaveValue1 = readInt(stream);
            unusedSaveValue2 = readInt(stream);
            unusedSaveValue3 = readInt(stream);
            for (int index = 0; index < 32; index++) {
                for (int sub = 0; sub < 8; sub++) {
                    illnessTable[index][sub] = readInt(stream);
                    // cureKnown[index] is stored after each of the 8 illness values, so it takes
                    // 8 ints per row in the stream. The value read last is the one that stays.
                    cureKnown[index] = readInt(stream) == 1;
                }
            }
            messageCount = readInt(stream);
            messageDataLength = readInt(stream);
            for (int index = 0; index < messageDataLength; index++) {
                messageData[index] = readInt(stream);
            }
            staffCount = readInt(stream);
            for (int index = 0; index < staffCount; index++) {
                for (int sub = 0; sub < 71; sub++) {
                    staffRecords[index][sub] = readInt(stream);
                }
            }
            activePatients = readInt(stream);
            for (int index = 0; index < activePatients; index++) {
                for (int sub = 0; sub < 46; sub++) {
                    patients[index][sub] = readInt(stream);
                }
            }
            dailyPatientQuota = readInt(stream);
            starRating = readInt(stream);
            sentToDiagnosisToday = readInt(stream);
            sentToTreatmentToday = readInt(stream);
            patientsInDiagnosis = readInt(stream);
            patientsInTreatment = readInt(stream);
            patientsSpawnedToday = readInt(stream);
            departuresToday = readInt(stream);
            curedToday = readInt(stream);
            treatmentsCompletedToday = readInt(stream);
            closedCount = readInt(stream);
            patientsLeftToday = readInt(stream);
            arrivalsToday = readInt(stream);
            celebrityCount = readInt(stream);
            diagnosedTotal = readInt(stream);
            reputation = readInt(stream);
            currentScore = readInt(stream);
            bestScore = readInt(stream);
            floorCount = readInt(stream);
            // This runs once floorCount is known but before any room data is read, so it sees the
            // room contents from before this load.
            updateRating();
            for (int floor = 0; floor < floorCount; floor++) {
                // The number of rooms per floor comes from the current roomData allocation, not
                // from the stream. roomData must already have the same shape as when the record
                // was written.
                for (int room = 0; room < roomData[floor].length; room++) {
                    for (int k = 0; k < 8; k++) {
                        roomData[floor][room][k] = readInt(stream);
                    }
                    // Each room's block is 8 header ints, then 12 bed-slot ints per row, 3 data
                    // ints per row and tileObjectStride tile ints per unit of field 3. The header is read
                    // first because its fields 1 and 3 size the rest. A room with field 1 = 2 and
                    // field 3 = 3 takes 8 + 24 + 6 + 18 = 56 ints.
                    int wordCount = 12 * roomData[floor][room][1];
                    for (int w = 0; w < wordCount; w++) {
                        roomObjectRecords[floor][room][w] = readInt(stream);
                    }
                    int objectCount = roomData[floor][room][1];
                    for (int r = 0; r < objectCount; r++) {
                        setObjectPlacementAt(r, 0, readInt(stream), floor, room);
                        setObjectPlacementAt(r, 1, readInt(stream), floor, room);
                        setObjectPlacementAt(r, 2, readInt(stream), floor, room);
                    }
                    // tileObjectStride is a mutable static used as the tile stride. Changing it changes
                    // the record layout, so records written with the old value would no longer
                    // read back.
                    int tileCount = roomData[floor][room][3] * tileObjectStride;
                    for (int t = 0; t < tileCount; t++) {
                        roomTileObjects[floor][room][t] = readInt(stream);
                    }
                }
            }
            clockSeconds = readInt(stream);
            clockMinutes = readInt(stream);
            clockHour = readInt(stream);
            calendarDay = readInt(stream);
            calendarMonth = readInt(stream);
            calendarYear = readInt(stream);
            clockTicks = readInt(stream);
            dayNumber = readInt(stream);
            freePlayDay = readInt(stream);
            secondsPerTick = readInt(stream);
            for (int index = 0; index < 32; index++) {
                curesByIllness[index] = readInt(stream);
                previousCuresByIllness[index] = readInt(stream);
            }
            for (int index = 0; index < 6; index++) {
                amountsByCategory[index] = readInt(stream);
                previousAmountsByCategory[index] = readInt(stream);
            }
            pendingIncome = readInt(stream);
            funds = readInt(stream);
            fundsIn = readInt(stream);
            fundsOut = readInt(stream);
            graphMin = readInt(stream);
            graphMax = readInt(stream);
            for (int index = 0; index < balanceHistory.length; index++) {
                balanceHistory[index] = readInt(stream);
            }
            for (int index = 0; index < scoreHistory.length; index++) {
                scoreHistory[index] = readInt(stream);
            }
            // This runs only after all room and budget fields have been restored.
            computeDailyCosts();
            // The two ints written last by save() are currentFloor and then currentRoom. Java evaluates
            // arguments left to right, so they reach enterRoom in that order.
            GameScreen.enterRoom(readInt(stream), readInt(stream), true);
        }
    }

    // Writes the whole game state as a flat sequence of ints.
    static void save(DataOutputStream stream) throws IOException {
        // Field order here is the file format: every write must have a matching read at the same
        // position in load(). Only saveRecordType 0 writes anything; for any other value the stream
        // is left empty.
        if (saveRecordType == 0) {
            for (int index = 0; index < 8; index++) {
                writeInt(stream, scoreBySource[index]);
            }
            for (int index = 0; index < 10; index++) {
                writeInt(stream, messageSeen[index] ? 1 : 0);
            }
            writeInt(stream, help12Timer);
            writeInt(stream, hazardsCleared);
            writeInt(stream, problemsResolved);
            writeInt(stream, pairActionsPerDay);
            writeInt(stream, pairActionsUsed);
            writeInt(stream, uncuredToday);
            for (int index = 0; index < 10; index++) {
                writeInt(stream, achievements[index] ? 1 : 0);
            }
            writeInt(stream, curedTypeMask);
            writeInt(stream, unusedSavedFlag ? 1 : 0);
            writeInt(stream, celebrityOutcomeTimer);
            writeInt(stream, celebCountdown);
            writeInt(stream, helpEnabled ? 1 : 0);
            // This is gated by the flag just written, and load() tests the value it reads back.
            // Both sides therefore skip the same 82 ints together: 14 timers, 2 + 64 flag ints and
            // 2 button ints.
            if (helpEnabled) {
                writeInt(stream, tutorialBuildCount);
                writeInt(stream, hiredRole1);
                writeInt(stream, help15Timer);
                writeInt(stream, help1Timer);
                writeInt(stream, help3Timer);
                writeInt(stream, help16Count);
                writeInt(stream, help20Timer);
                writeInt(stream, help7Timer);
                writeInt(stream, help4Timer);
                writeInt(stream, help8Timer);
                writeInt(stream, help26Timer);
                writeInt(stream, help10Timer);
                writeInt(stream, help9Timer);
                writeInt(stream, unusedSavedCounter);
                for (int index = 0; index < 2; index++) {
                    writeInt(stream, timedHelpShown[index] ? 1 : 0);
                }
                for (int index = 0; index < 32; index++) {
                    writeInt(stream, helpShown[index] ? 1 : 0);
                    writeInt(stream, helpRead[index] ? 1 : 0);
                }
                for (int index = 0; index < 2; index++) {
                    writeInt(stream, tutorialPhaseActive[index] ? 1 : 0);
                }
            }
            writeInt(stream, celebCount);
            for (int index = 0; index < celebCount; index++) {
                for (int sub = 0; sub < 10; sub++) {
                    writeInt(stream, celebTable[index][sub]);
                }
            }
            writeInt(stream, daysSinceProblem);
            writeInt(stream, openProblemCount);
            writeInt(stream, hospitalLevel);
            writeInt(stream, gameSpeed);
            writeInt(stream, walkSpeed);
            writeInt(stream, unusedSaveValue1);
            writeInt(stream, unusedSaveValue2);
            writeInt(stream, unusedSaveValue3);
            for (int index = 0; index < 32; index++) {
                for (int sub = 0; sub < 8; sub++) {
                    writeInt(stream, illnessTable[index][sub]);
                    // This is written once per illness value, 8 times per row, to keep the layout
                    // load() expects.
                    writeInt(stream, cureKnown[index] ? 1 : 0);
                }
            }
            writeInt(stream, messageCount);
            writeInt(stream, messageDataLength);
            for (int index = 0; index < messageDataLength; index++) {
                writeInt(stream, messageData[index]);
            }
            writeInt(stream, staffCount);
            for (int index = 0; index < staffCount; index++) {
                for (int sub = 0; sub < 71; sub++) {
                    writeInt(stream, staffRecords[index][sub]);
                }
            }
            writeInt(stream, activePatients);
            for (int index = 0; index < activePatients; index++) {
                for (int sub = 0; sub < 46; sub++) {
                    writeInt(stream, patients[index][sub]);
                }
            }
            writeInt(stream, dailyPatientQuota);
            writeInt(stream, starRating);
            writeInt(stream, sentToDiagnosisToday);
            writeInt(stream, sentToTreatmentToday);
            writeInt(stream, patientsInDiagnosis);
            writeInt(stream, patientsInTreatment);
            writeInt(stream, patientsSpawnedToday);
            writeInt(stream, departuresToday);
            writeInt(stream, curedToday);
            writeInt(stream, treatmentsCompletedToday);
            writeInt(stream, closedCount);
            writeInt(stream, patientsLeftToday);
            writeInt(stream, arrivalsToday);
            writeInt(stream, celebrityCount);
            writeInt(stream, diagnosedTotal);
            writeInt(stream, reputation);
            writeInt(stream, currentScore);
            writeInt(stream, bestScore);
            writeInt(stream, floorCount);
            for (int floor = 0; floor < floorCount; floor++) {
                for (int room = 0; room < roomData[floor].length; room++) {
                    for (int k = 0; k < 8; k++) {
                        writeInt(stream, roomData[floor][room][k]);
                    }
                    // This must mirror load(). Field 1 gives the row count for both the 12-int
                    // bed-slot block and the 3-int data rows, so these sizes come from the header
                    // just written.
                    int wordCount = 12 * roomData[floor][room][1];
                    for (int w = 0; w < wordCount; w++) {
                        writeInt(stream, roomObjectRecords[floor][room][w]);
                    }
                    int objectCount = roomData[floor][room][1];
                    for (int r = 0; r < objectCount; r++) {
                        writeInt(stream, getObjectPlacementAt(r, 0, floor, room));
                        writeInt(stream, getObjectPlacementAt(r, 1, floor, room));
                        writeInt(stream, getObjectPlacementAt(r, 2, floor, room));
                    }
                    int tileCount = roomData[floor][room][3] * tileObjectStride;
                    for (int t = 0; t < tileCount; t++) {
                        writeInt(stream, roomTileObjects[floor][room][t]);
                    }
                }
            }
            writeInt(stream, clockSeconds);
            writeInt(stream, clockMinutes);
            writeInt(stream, clockHour);
            writeInt(stream, calendarDay);
            writeInt(stream, calendarMonth);
            writeInt(stream, calendarYear);
            writeInt(stream, clockTicks);
            writeInt(stream, dayNumber);
            writeInt(stream, freePlayDay);
            writeInt(stream, secondsPerTick);
            for (int index = 0; index < 32; index++) {
                writeInt(stream, curesByIllness[index]);
                writeInt(stream, previousCuresByIllness[index]);
            }
            for (int index = 0; index < 6; index++) {
                writeInt(stream, amountsByCategory[index]);
                writeInt(stream, previousAmountsByCategory[index]);
            }
            writeInt(stream, pendingIncome);
            writeInt(stream, funds);
            writeInt(stream, fundsIn);
            writeInt(stream, fundsOut);
            writeInt(stream, graphMin);
            writeInt(stream, graphMax);
            for (int index = 0; index < balanceHistory.length; index++) {
                writeInt(stream, balanceHistory[index]);
            }
            for (int index = 0; index < scoreHistory.length; index++) {
                writeInt(stream, scoreHistory[index]);
            }
            // These are the last two ints of the record. load() passes them straight to
            // GameScreen.enterRoom rather than storing them in fields.
            writeInt(stream, currentFloor);
            writeInt(stream, currentRoom);
            enableContinueItem();
        }
    }

    private static void openBuildMenu() {
        changeScreenState(30);
        changeScreenState(51);
        changeScreenState(135);
    }

    private static void prepareStateChange() {
        redrawNeeded = true;
        fullRedraw = true;
        floorMapSlideOffset = 0;
        floorMapCursorRoom = -1;
        GameCanvas.pressedKeys = 0;
    }

    static void cacheSprite(int row, int col, String name) {
        if (spriteSheets[row][col] == null) {
            spriteSheets[row][col] = GameCanvas.loadImage(name);
        }
    }

    private static void updateMenuMusic(int from, int to) {
        // Entering a state at or above 160 plays sound 0 when coming from 162 or from below 160,
        // except for the step from 140 to 162. Leaving that range for a nonzero state stops track
        // 0 when sound is on, except when coming from 163.
        if (to >= 160) {
            if (from == 162) {
                GameScreen.playSound(0);
            }
            if (from < 160) {
                if (from == 140 && to == 162) {
                    return;
                }
                GameScreen.playSound(0);
                return;
            }
        } else if (from >= 160 && to != 0 && GameCanvas.soundEnabled) {
            if (from == 163) {
                return;
            }
            GameScreen.stopTrack(0);
        }
    }

    private static void loadResourcesForState(int from, int to) {
        // Leaving 140 for a state from 31 to 159 reloads the sprites for the current room.
        // Resources are freed before the new groups are loaded.
        if (from == 140 && to != 30 && to >= 30 && to < 160) {
            freeResources(60);
            loadSpriteGroups(18, false);
            freeRoomSprites();
            loadRoomSprites(roomData[currentFloor][currentRoom][0], currentFloor, currentRoom);
        }
        GameScreen.openScreen(to);
    }

    private static void locateActiveStaff() {
        changeScreenState(30);
        targetList[0][0] = 1;
        targetList[0][1] = viewedStaff;
        targetListCount = 1;
        openTargetMenu(0);
        // Fields 0 and 1 of the entry's row fill the same two goToRoom arguments as roomListFloor and a
        // room index in enterEmptyRoomOfType.
        goToRoom(staffRecords[viewedStaff][0], staffRecords[viewedStaff][1], true);
    }

    private static void confirmCourseChoice() {
        if (helpEnabled) {
            tryUnlockHelp(27);
        }
        if (screenState == 155) {
            // In state 155 viewedStaff is switched to selectedStaff first, so the slot below is
            // computed from that entry's row.
            viewedStaff = selectedStaff;
            changeScreenState(30);
        } else {
            changeScreenState(81);
        }
        // Field 35 offsets the cursor: cursorIndex 1 with field 35 equal to 3 gives slot 0.
        int slot = cursorIndex + 2 - staffRecords[viewedStaff][35];
        sendOnCourse(viewedStaff, slot);
        changeScreenState(30);
    }

    private static void prepareRoomView() {
        if (screenState == 140) {
            GameCanvas.frameDone = true;
        }
        int step = -1;
        int item = -1;
        // Only state 151 builds the list forward from selectedStaff; every other state passes -1 for
        // both arguments.
        if (screenState == 151) {
            step = 1;
            item = selectedStaff;
        }
        buildTargetList(item, step);
        floorMapCursorRoom = -1;
    }

    private static void placeChosenObject() {
        if (addObject(selectedObjectType, selectedObjectLevel, ObjectData.objectDefs[selectedObjectType][0], ObjectData.objectDefs[selectedObjectType][1], true)) {
            if (selectedObjectLevel == 3) {
                unlockGoal(8);
            }
            // For selectedObjectType values 9, 0 and 2 the current room is entered again.
            if (selectedObjectType == 9 || selectedObjectType == 0 || selectedObjectType == 2) {
                goToRoom(currentFloor, currentRoom, false);
            }
            refreshEntryLabels();
            changeScreenState(30);
            // Saving with saveRecordType 0 makes the full state record get written.
            saveRecord(0, "8bithospv14");
            return;
        }
        // When addObject fails, floor 0, room 0 is entered instead and nothing is saved.
        goToRoom(0, 0, false);
        changeScreenState(30);
    }

    private static void prepareStaffPage() {
        viewedStaff = staffListOrder[cursorIndex];
        // STAFF_PAGE_CODES is final only as a reference, and its contents are rewritten on every call, so
        // the initializer values do not survive the first call. With a valid target 178 comes
        // first, otherwise 107; positions 2 and 3 stay 126 and 125.
        STAFF_PAGE_CODES[0] = 107;
        STAFF_PAGE_CODES[1] = 178;
        STAFF_PAGE_CODES[2] = 126;
        STAFF_PAGE_CODES[3] = 125;
        if (hasProblem(viewedStaff)) {
            STAFF_PAGE_CODES[0] = 178;
            STAFF_PAGE_CODES[1] = 107;
            STAFF_PAGE_CODES[2] = 126;
            STAFF_PAGE_CODES[3] = 125;
        }
        GameScreen.refreshStats(viewedStaff);
        pageIndex = 0;
        if (helpEnabled && viewedStaff == 0 && helpShown[17] && tryUnlockHelp(18)) {
            changeScreenState(84);
            return;
        }
    }

    private static void pickObjectFromBuildMenu() {
        int room = roomData[currentFloor][currentRoom][0];
        selectedObjectType = buildableObjectTypes[room][rowCandidateIndexes[cursorIndex]];
        // selectedObjectLevel is set only when the bit test passes; otherwise it keeps its previous value.
        if (testBit(selectedObjectType, machineTypeMask)) {
            selectedObjectLevel = 1;
        }
        changeScreenState(32);
    }

    static void changeScreenState(final int newState) {
        prepareStateChange();
        updateMenuMusic(screenState, newState);
        loadResourcesForState(screenState, newState);
        switch (newState) {
            case 0:
                goBack();
                return;
            case 7:
                GameCanvas.frameDone = true;
                break;
            case 14:
                setSoundEnabled(!GameCanvas.soundEnabled);
                return;
            case 15:
                cycleGameSpeed();
                return;
            case 20:
                GameScreen.restartTextWrap();
                break;
            case 30:
                prepareRoomView();
                break;
            case 55:
                locateActiveStaff();
                return;
            case 56:
                confirmCourseChoice();
                return;
            case 58:
                GameScreen.advanceRelationship();
                return;
            case 81:
                if (screenState == 151) {
                    staffListOrder[cursorIndex] = selectedStaff;
                }
                break;
            case 83:
                GameScreen.openFirstHelpPage();
                GameCanvas.frameDone = true;
                break;
            case 91:
                resetPageOffset();
                break;
            case 94:
                cursorIndex = staffRecords[selectedStaff][69];
                break;
            case 135:
                // OBJECT_LEVEL_CAPS maps hospitalLevel 0..11 to 0..3, so hospitalLevel must stay below 12. For
                // example, hospitalLevel 9 gives group 2 and a count of 3.
                disableItemRange(135, OBJECT_LEVEL_CAPS[hospitalLevel] + 1, -1);
                break;
            case 140:
                // Remembers the state the options menu was opened from. Back from menu 140 uses it
                // to return straight to state 87.
                optionsReturnState = screenState;
                GameCanvas.frameDone = true;
                break;
            case 150:
                setupObjectMenu();
                break;
            case 151:
                setupStaffMemberMenu(selectedStaff);
                break;
            case 155:
                setupCourseMenu(selectedStaff);
                break;
            default:
                break;
        }
        if (!steppingBack) {
            int index = 0;
            // Outside a replay, choosing a state already on the back stack unwinds the stack to
            // that entry and replays it, so a screen is never stacked twice.
            while (index <= backStackTop) {
                if (backStack[index] == newState) {
                    backStackTop = index;
                    goBack();
                    return;
                }
                ++index;
            }
        }
        dirty = true;
        switch (newState) {
            case 1:
                dirty = false;
                loadProgress = 0;
                splashPhaseStartTime = -1L;
                splashFrames = 0;
                menuFrames = 0;
                break;
            case 2:
            case 3:
            case 161:
                GameCanvas.frameDone = true;
                break;
            default:
                break;
        }
        // During a replay the stack is popped; otherwise the state being left is pushed, except
        // state 7, which is never pushed. The stack has room for 20 entries.
        if (steppingBack) {
            --backStackTop;
        } else if (screenState != 7) {
            ++backStackTop;
            backStack[backStackTop] = screenState;
        }
        if (screenState == 162 && newState == 161 && hasSavedGame) {
            // Moving from menu 162 to 161 while a saved game exists saves the game.
            saveRecord(0, "8bithospv14");
        }
        screenState = newState;
        // Commands 170 and up are display screens and 160 to 169 are level menus. 30 to 159 get
        // per-state setup below, and 100 to 159 also open a menu table.
        if (screenState >= 170) {
            dirty = false;
            GameScreen.restartTextWrap();
            displayTextIndex = findDisplayIndex(screenState);
            return;
        }
        if (screenState >= 160) {
            dirty = false;
            resetMenuCursor();
            if (screenState == 161) {
                backStackTop = -1;
            }
            activeMenu = findMenuTableIndex(screenState);
            cursorIndex = -1;
            return;
        }
        if (screenState >= 30) {
            switch (screenState) {
                case 32:
                    if (!steppingBack) {
                        placeChosenObject();
                        return;
                    }
                    break;
                case 52:
                    removeCurrentObject(selectedStaff);
                    resetRoom(currentFloor, currentRoom);
                    // The nested call goes through the same stack handling as any other command.
                    changeScreenState(51);
                    break;
                case 60:
                    requestRepair(selectedStaff);
                    break;
                case 80:
                    GameScreen.initStaffList();
                    break;
                case 81:
                    if (!steppingBack) {
                        prepareStaffPage();
                    }
                    break;
                case 84:
                    openMessages();
                    break;
                case 89:
                    buildPairCandidates();
                    break;
                case 90:
                    initDiseaseScreen();
                    break;
                case 100:
                    if (!steppingBack) {
                        // Overwrites the entry just pushed, so going back from help lands on state
                        // 30 rather than on the state help was opened from.
                        backStack[backStackTop] = 30;
                    }
                    runHelpSequence();
                    break;
                case 101:
                    buildRoomTypeMenu(101, 50, currentFloor);
                    break;
                case 102:
                    setupStaffMenu();
                    break;
                case 104:
                    if (!steppingBack) {
                        pickObjectFromBuildMenu();
                    }
                    break;
                case 105:
                    buildObjectListMenu(cursorIndex + 1);
                    break;
                case 106:
                    if (!steppingBack) {
                        buildRoomListMenu(rowCategories[cursorIndex - itemListHeaderRows]);
                    }
                    break;
                case 107:
                    updateBuyObjectItems();
                    break;
                case 108:
                    if (!steppingBack) {
                        prepareHiring();
                        // Returns before the menu setup, leaving screenState as set by the nested
                        // command 82.
                        changeScreenState(82);
                    }
                    return;
                case 109:
                    updateStaffRoleMenus(true);
                    // The menu lookup below then uses state 130's table, not 109's.
                    screenState = 130;
                    break;
                case 134:
                    if (!steppingBack) {
                        buildRoomsAtLevelMenu(listedRoomType, cursorIndex - roomListHeaderRows + 1);
                    }
                    break;
                case 137:
                    buildStaffListMenu();
                    break;
                case 138:
                    setupNewRoomMenu();
                    break;
                case 153:
                    removeStaffMember(selectedStaff);
                    break;
                default:
                    break;
            }
            if (screenState >= 100) {
                dirty = false;
                resetMenuCursor();
                if (screenState == 161) {
                    backStackTop = -1;
                }
                activeMenu = findMenuTableIndex(screenState);
                cursorIndex = -1;
            }
        }
    }

    /**
     * Steps back one level by re-running the top stack entry with steppingBack set, which
     * makes changeScreenState pop instead of push and skip several side effects. From menu 161 it
     * goes to 163 instead.
     */
    static void goBack() {
        if (screenState == 161) {
            changeScreenState(163);
            return;
        }
        if (screenState == 131) {
            // State 131 drops one extra entry, so going back skips the state beneath it.
            --backStackTop;
        }
        steppingBack = true;
        changeScreenState(backStack[backStackTop]);
        steppingBack = false;
        // Landing on a level menu sets restoreMenuCursor, so updateFullScreenMenu restores the cursor saved
        // in savedMenuCursors instead of resetting it.
        if (screenState >= 160 && screenState < 170) {
            restoreMenuCursor = true;
        }
    }

    /**
     * Picks a status message for slot n of the current room. It is 67 when the slot's value is
     * 100; otherwise 63, 64 or 65 for room state 1, 3 or 2, and 66 for state 0.
     */
    private static void requestRepair(final int objectSlot) {
        int messageId = 67;
        changeScreenState(30);
        // Slots are 12 ints apart in roomObjectRecords, so slot n's field sits at 1 + n*12.
        if (roomObjectRecords[currentFloor][currentRoom][1 + objectSlot * 12] != 100) {
            int roomState;
            if ((roomState = roomData[currentFloor][currentRoom][6]) == 0) {
                messageId = 66;
                // In room state 0, if any patient has field 67 at or below zero and field 21 equal
                // to 1, the room moves to state 1 and no message is added.
                for (int i = 0; i < staffCount; ++i) {
                    if (staffRecords[i][67] <= 0 && staffRecords[i][21] == 1) {
                        roomData[currentFloor][currentRoom][6] = 1;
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
        GameScreen.queueMessage(messageId);
    }

    // Insertion sort of consecutive staff indices by surname, then first name.
    private static void sortIndicesByName(final int[] staffOrder, final int firstStaff, final int count) {
        // staffOrder receives the count indices firstStaff, firstStaff+1, ... and must hold at least count entries. Surnames
        // sit 77 entries into labels[57].
        for (int i = 0; i < count; ++i) {
            staffOrder[i] = firstStaff + i;
        }
        for (int j = 1; j < count; ++j) {
            int insertAt = j;
            final int surname = 77 + staffRecords[staffOrder[j]][32];
            final int firstName = staffRecords[staffOrder[j]][31];
            for (; insertAt > 0; --insertAt) {
                final int prevSurname = 77 + staffRecords[staffOrder[insertAt - 1]][32];
                final int prevFirstName = staffRecords[staffOrder[insertAt - 1]][31];
                int surnameOrder;
                // An entry moves left past those whose surname sorts after its own, or whose
                // surname is equal and whose first name is not before its own. Equal full names
                // keep moving, so ties do not keep input order.
                if ((surnameOrder = labels[57][prevSurname].compareTo(labels[57][surname])) < 0
                        || surnameOrder == 0 && labels[57][prevFirstName].compareTo(labels[57][firstName]) < 0) {
                    break;
                }
            }
            if (insertAt < j) {
                final int movedStaff = staffOrder[j];
                System.arraycopy(staffOrder, insertAt, staffOrder, insertAt + 1, j - insertAt);
                staffOrder[insertAt] = movedStaff;
            }
        }
    }

    /**
     * Inclusive on both ends: randomInRange(3, 5) takes a remainder by 3 and yields 3, 4 or 5. max
     * must be at least n, since max = n - 1 divides by zero.
     */
    static int randomInRange(final int min, final int max) {
        return min + GameCanvas.abs(GameCanvas.nextRandom()) % (max + 1 - min);
    }

    /**
     * Three values per row in the flat cell array, so row 2, column 1 is element 7.
     */
    static int getObjectPlacement(final int objectIndex, final int field) {
        return roomObjectPlacements[currentFloor][currentRoom][field + objectIndex * 3];
    }

    static int getObjectPlacementAt(final int objectIndex, final int field, final int floor, final int room) {
        return roomObjectPlacements[floor][room][field + objectIndex * 3];
    }

    private static void setObjectPlacement(final int objectIndex, final int field, final int value) {
        roomObjectPlacements[currentFloor][currentRoom][field + objectIndex * 3] = value;
    }

    private static void setObjectPlacementAt(final int objectIndex, final int field, final int value, final int floor, final int room) {
        roomObjectPlacements[floor][room][field + objectIndex * 3] = value;
    }

    private static void appendStaffName(final int staffIndex) {
        GameCanvas.textBuffer.append(labels[57][staffRecords[staffIndex][31]]);
        GameCanvas.textBuffer.append(" ");
        GameCanvas.textBuffer.append(labels[57][77 + staffRecords[staffIndex][32]]);
    }

    private static void appendStaffNameSurnameFirst(final int staffIndex) {
        GameCanvas.textBuffer.append(labels[57][77 + staffRecords[staffIndex][32]]);
        GameCanvas.textBuffer.append(", ");
        GameCanvas.textBuffer.append(labels[57][staffRecords[staffIndex][31]]);
    }

    /**
     * True if any bit of the mask is set in pressedKeys, so one mask can combine several keys.
     */
    static boolean isKeyPressed(final int keyMask) {
        if ((GameCanvas.pressedKeys & keyMask) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Styles are numbered from 1. The colour is written into the shared TextStyle object itself.
     */
    static void selectFont(final int fontNumber) {
        font = fonts[fontNumber - 1];
        font.color = fontColors[fontNumber - 1];
    }

    /**
     * A negative table index measures an empty buffer.
     */
    private static int loadLabelAndMeasure(final int labelTable, final int labelRow) {
        GameCanvas.textBuffer.setLength(0);
        if (labelTable >= 0) {
            GameCanvas.textBuffer.append(labels[labelTable][labelRow]);
        }
        return GameCanvas.measureText(font);
    }

    private static void drawTextLines(final int labelTable, final int centerX, int lineY) {
        TextStyle.alignment = 1;
        for (int i = 0; i < labels[labelTable].length; ++i) {
            loadLabelAndMeasure(labelTable, i);
            GameCanvas.drawText(font, centerX, lineY);
            lineY += font.cellHeight;
        }
    }

    /**
     * Computed once on first use, with -1 marking it unset. Later panel or font changes do not
     * move it.
     */
    private static void initTitleY() {
        if (headerLineY == -1) {
            headerLineY = spriteSheets[4][4].height + (fonts[0].cellHeight >> 1);
        }
    }

    static void drawTitle(final int labelId) {
        initTitleY();
        drawTitleAt(labelId, headerLineY);
    }

    private static void drawTitleAt(final int labelId, final int y) {
        selectFont(1);
        drawTextLines(labelId, 64, y);
    }

    /**
     * Phases 0 and 1 show a fill and a centred frame for at least one second, and phase 2 shows
     * the background for up to five seconds. The key mask skips ahead in any phase. splashPhaseStartTime
     * holds the phase start time, with -1 meaning not yet stamped.
     */
    private static void updateSplash() {
        ++splashFrames;
        menuFrames = 0;
        if (loadProgress < 2) {
            GameCanvas.fillRect(0, 0, 128, 149, SPLASH_FILL_COLORS[loadProgress]);
            // The shift binds after the subtraction, so this centres: a frame 100 wide gives x =
            // 14 on the 128-pixel screen.
            GameScreen.drawFrame(spriteSheets[1][0], 18 + loadProgress, 128 - SpriteData.frames[18 + loadProgress][2] >> 1, 149 - SpriteData.frames[18 + loadProgress][3] >> 1, 0);
        }
        if (loadProgress == 2) {
            drawBackground(0);
        }
        if (splashPhaseStartTime < 0L) {
            splashPhaseStartTime = System.currentTimeMillis();
        }
        splashCurrentTime = System.currentTimeMillis();
        if ((splashCurrentTime - splashPhaseStartTime > 1000L && loadProgress < 2) || isKeyPressed(65552) || (splashCurrentTime - splashPhaseStartTime > 5000L && loadProgress == 2)) {
            GameCanvas.pressedKeys = 0;
            ++loadProgress;
            splashPhaseStartTime = -1L;
            splashPhaseStartTime = System.currentTimeMillis();
            splashFrames = 0;
            if (loadProgress >= 2) {
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.setViewport(0, 0, 128, 149, 0, 0);
                GameScreen.gmgMode = 0;
                // A missing or non-numeric Operator-Mode property leaves mode 0.
                try {
                    GameScreen.gmgMode = Integer.parseInt(MILEENTRY.midlet.getAppProperty("Operator-Mode"));
                }
                catch (Exception ex) {}
                GameScreen.loadOperatorLogo();
                // Mode 3 goes to state 24. Every other mode marks choosingLanguage and opens menu 160.
                if (GameScreen.gmgMode == 3) {
                    GameScreen.restartTextWrap();
                    changeScreenState(24);
                    menuFrames = 0;
                    return;
                }
                choosingLanguage = true;
                changeScreenState(160);
                menuFrames = 0;
            }
        }
    }

    /**
     * Label 15 shows sound on and 16 shows it off. Row 0 of each menu table is its header, so the
     * loops start at 1. In menu 164 only the first action-6 item changes; in menu 140 every
     * action-14 item does.
     */
    private static void setSoundEnabled(final boolean enabled) {
        final int soundLabel = enabled ? 15 : 16;
        GameCanvas.soundEnabled = enabled;
        final int mainOptionsTable = findMenuTableIndex(164);
        for (int i = 1; i < menuTables[mainOptionsTable].length; ++i) {
            if (menuTables[mainOptionsTable][i][1] == 6) {
                menuTables[mainOptionsTable][i][0] = soundLabel;
                break;
            }
        }
        final int gameOptionsTable = findMenuTableIndex(140);
        for (int j = 1; j < menuTables[gameOptionsTable].length; ++j) {
            if (menuTables[gameOptionsTable][j][1] == 14) {
                menuTables[gameOptionsTable][j][0] = soundLabel;
            }
        }
        if (!enabled) {
            GameScreen.stopTrack(0);
        }
    }

    /**
     * Cycles 1 → 2 → 0 → 1, keeping secondsPerTick at five times walkSpeed (60/12, 120/24, 30/6).
     * Any other gameSpeed leaves all three unchanged.
     */
    private static void cycleGameSpeed() {
        if (HospitalSim.gameSpeed == 0) {
            HospitalSim.gameSpeed = 1;
            secondsPerTick = 60;
            walkSpeed = 12;
        } else if (HospitalSim.gameSpeed == 1) {
            HospitalSim.gameSpeed = 2;
            secondsPerTick = 120;
            walkSpeed = 24;
        } else if (HospitalSim.gameSpeed == 2) {
            HospitalSim.gameSpeed = 0;
            secondsPerTick = 30;
            walkSpeed = 6;
            if (secondsPerTick <= 0) {
                secondsPerTick = 1;
            }
            if (walkSpeed <= 0) {
                walkSpeed = 1;
            }
        }
    }

    /**
     * Skips the softkey bar for one call; drawSoftkeys turns drawing back on itself.
     */
    static void drawSoftkeysWithoutBar(final int rightLabel, final int leftLabel) {
        drawSoftkeyBar = false;
        drawSoftkeys(rightLabel, leftLabel);
        drawSoftkeyBar = true;
    }

    static void requestSoftkeys(final int rightLabel, final int leftLabel) {
        rightSoftkeyLabel = rightLabel;
        leftSoftkeyLabel = leftLabel;
        softkeysPending = true;
    }

    /**
     * leftLabel is the left softkey label and rightLabel the right one; -1 omits it. Each box is the text width
     * plus 8, never narrower than frame 0. Text 30 wide with a 20-wide frame gives 38, with the
     * left text centred at 19 and the right at 109. The caller's font is restored on exit.
     */
    static void drawSoftkeys(final int rightLabel, final int leftLabel) {
        softkeysPending = false;
        if (drawSoftkeyBar) {
            if (screenState < 80 || screenState >= 100) {
                GameScreen.drawStretchedFrame(spriteSheets[0][0], 1, 0, softkeyBarY, 128);
            }
        }
        drawSoftkeyBar = true;
        savedFont = font;
        selectFont(1);
        TextStyle.alignment = 1;
        if (leftLabel != -1) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(labels[leftLabel][0]);
            final int leftWidth = Math.max(GameCanvas.measureText(font) + 8, SpriteData.frames[0][2]);
            final int leftX = leftWidth >> 1;
            GameScreen.drawStretchedFrame(spriteSheets[0][0], 14, 0, softkeyBarY, leftWidth);
            GameCanvas.drawText(font, leftX, 147 - font.cellHeight);
        }
        if (rightLabel != -1) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(labels[rightLabel][0]);
            final int rightWidth = Math.max(GameCanvas.measureText(font) + 8, SpriteData.frames[0][2]);
            final int rightX = 128 - (rightWidth >> 1);
            GameScreen.drawStretchedFrame(spriteSheets[0][0], 14, 128 - rightWidth, softkeyBarY, rightWidth);
            GameCanvas.drawText(font, rightX, 147 - font.cellHeight);
        }
        font = savedFont;
    }

    /**
     * Row 0 is the header {title label, state id, first item, last item (-1 = all), disabled-item
     * bit mask, softkey type}. Rows 1..itemRows are items of rowLength ints each {label, command, flags}.
     */
    private static void allocateMenuTable(final int tableIndex, final int titleLabel, final int menuState, final int itemRows, final int rowLength, final int softkeyType) {
        menuTables[tableIndex] = new int[itemRows + 1][rowLength];
        menuTables[tableIndex][0] = null;
        System.gc();
        menuTables[tableIndex][0] = new int[] { titleLabel, menuState, 0, -1, 0, softkeyType };
        System.gc();
    }

    private static void resetMenuCursor() {
        cursorIndex = 0;
    }

    /**
     * Header field 5 picks the back softkey label: 0 gives 7, 80 or 14 depending on the menu, and
     * 1 gives 6. Any other value gives -1, which also makes updateFullScreenMenu ignore the back
     * key.
     */
    private static int getBackSoftkeyLabel() {
        if (menuTables[activeMenu][0][5] == 0) {
            if (menuTables[activeMenu][0][1] == 161) {
                return 7;
            }
            if (menuTables[activeMenu][0][1] == 140) {
                return 80;
            }
            return 14;
        } else if (menuTables[activeMenu][0][5] == 1) {
            return 6;
        }
        return -1;
    }

    /**
     * Draws and runs a level menu; item i lives in table row i + 1. After a replay the cursor
     * returns to the item saved on selection, and -1 puts it on the first item.
     */
    private static void updateFullScreenMenu() {
        if (menuFrames < 30) {
            ++menuFrames;
        }
        int n = 0;
        final int backLabel = getBackSoftkeyLabel();
        if (restoreMenuCursor) {
            cursorIndex = savedMenuCursors[activeMenu];
            restoreMenuCursor = false;
            redrawNeeded = true;
        }
        if (cursorIndex == -1) {
            cursorIndex = menuTables[activeMenu][0][2];
            redrawNeeded = true;
        }
        redrawNeeded = false;
        firstRow = menuTables[activeMenu][0][2];
        lastRow = menuTables[activeMenu][0][3];
        if (lastRow == -1) {
            // Row 0 is the header and items count from 0, so the last item index is length - 2.
            lastRow = menuTables[activeMenu].length - 2;
        }
        // Menu 161 hides its last item unless gmgPresent is set and the mode is neither 0 nor 3.
        if (menuTables[activeMenu][0][1] == 161 && (!GameScreen.gmgPresent || GameScreen.gmgMode == 3 || GameScreen.gmgMode == 0)) {
            lastRow--;
        }
        final int itemTotal = 1 + lastRow - firstRow;
        selectFont(1);
        int headerTop = 77;
        int areaHeight = 57;
        int areaTop = 77;
        if (menuTables[activeMenu][0][1] != 161) {
            final int titleId = menuTables[activeMenu][0][0];
            final int titleHeight = labels[titleId].length * font.cellHeight;
            headerTop += 6;
            selectFont(1);
            areaTop = 83 + titleHeight;
            areaHeight = 57 - (titleHeight + 6);
        }
        selectFont(1);
        // Rows are spaced by a sixth of the list area less 12, but never less than one line plus a
        // pixel. A 57-pixel area gives 7, which is raised to 11 for a 10-pixel font.
        final int rowSpacing = Math.max((areaHeight - 12) / 6, font.cellHeight + 1);
        // The shift applies to the whole difference, centring the list vertically in its area.
        final int listTop = areaTop + (areaHeight - itemTotal * rowSpacing >> 1);
        if (activeMenu != -1) {
            drawBackground(menuFrames);
            if (menuTables[activeMenu][0][1] != 161) {
                selectFont(1);
                drawTitleAt(menuTables[activeMenu][0][0], headerTop);
            }
            int row = 0;
            for (int i = firstRow; i <= lastRow; ++i, ++row) {
                TextStyle.alignment = 0;
                if (i == cursorIndex) {
                    GameScreen.drawCursorIcon(1, 0, 22, 2 + listTop + row * rowSpacing + (font.cellHeight - 2 >> 1));
                    GameScreen.drawCursorIcon(0, 1, 106, 2 + listTop + row * rowSpacing + (font.cellHeight - 2 >> 1));
                }
                TextStyle.alignment = 1;
                final int labelId = menuTables[activeMenu][i + 1][0];
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(labels[labelId][0]);
                if (labelId == 151) {
                    GameCanvas.textBuffer.append(": ");
                    GameCanvas.textBuffer.append(labels[labelId][HospitalSim.gameSpeed + 1]);
                }
                GameCanvas.drawText(font, 64, listTop + row * rowSpacing);
            }
        }
        selectFont(1);
        drawSoftkeysWithoutBar(4, backLabel);
        if (isKeyPressed(8193)) {
            if (cursorIndex > firstRow) {
                --cursorIndex;
                redrawNeeded = true;
            }
        } else if (isKeyPressed(524290)) {
            if (cursorIndex < lastRow) {
                ++cursorIndex;
                redrawNeeded = true;
            }
        } else if (isKeyPressed(65584)) {
            // Saving the cursor before running the command lets a later replay restore it.
            savedMenuCursors[activeMenu] = cursorIndex;
            changeScreenState(menuTables[activeMenu][cursorIndex + 1][1]);
        } else if (isKeyPressed(64) && backLabel != -1) {
            // From options opened in state 87, back re-enters 87 directly rather than unwinding
            // the stack.
            if (screenState == 140 && optionsReturnState == 87) {
                changeScreenState(87);
                return;
            }
            goBack();
        }
    }

    // With render off, only measures the widest entry into popupMenuTextWidth.
    private static void drawMenuItems(final boolean render, int rowY, final int rowHeight, final int layout, final int firstItem, final int lastItem) {
        int textIndent = 0;
        popupMenuX = 0;
        selectFont(1);
        TextStyle.alignment = 0;
        if (screenState < 150) {
            TextStyle.alignment = 2;
        }
        if (render) {
            // Below state 150, text is right-aligned at x 123 in a box anchored right (layout 0) or
            // centred (layout 1). From 150 up, text is left-aligned from cursorPopupMenuX.
            if (screenState < 150) {
                if (layout == 0) {
                    popupMenuX = 128 - popupMenuWidth;
                }
                if (layout == 1) {
                    popupMenuX = 128 - popupMenuWidth >> 1;
                }
            }
            else {
                popupMenuX = cursorPopupMenuX;
            }
        }
        else {
            popupMenuTextWidth = 0;
        }
        // rowHeight is the row height and firstItem..lastItem the visible range. A hidden item above or below widens
        // the box by 15 and adds a row for its arrow, and an upper arrow also shifts the text
        // right by 15.
        if (render) {
            int width = popupMenuWidth;
            int listHeight;
            int boxHeight = listHeight = rowHeight * (lastItem + 1 - firstItem);
            if (firstItem > firstRow) {
                textIndent += 15;
                width += 15;
                boxHeight = listHeight + rowHeight;
            }
            if (lastItem < lastRow) {
                width += 15;
                boxHeight = listHeight + rowHeight;
            }
            GameScreen.drawBoxBorder(popupMenuX, rowY, width, boxHeight, 3);
            if (firstItem > firstRow) {
                GameScreen.drawCursorIcon(0, 7, popupMenuX, rowY + boxHeight);
            }
            if (lastItem < lastRow) {
                GameScreen.drawCursorIcon(1, 6, popupMenuX + width, rowY + boxHeight);
            }
        }
        for (int i = firstItem; i <= lastItem; ++i) {
            final int labelId = menuTables[activeMenu][i + 1][0];
            GameCanvas.textBuffer.setLength(0);
            if (labelId == -1) {
                GameCanvas.textBuffer.append(entryLabels[roomListFloor][roomsByType[listedRoomType][i - roomListHeaderRows]]);
            } else if (labelId == 57) {
                if (screenState == 137) {
                    int fontIndex = 1;
                    if ((menuTables[activeMenu][i + 1][2] & 0x1) != 0x0) {
                        fontIndex = 3;
                    }
                    selectFont(fontIndex);
                    appendStaffNameSurnameFirst(staffListOrder[i]);
                }
                else {
                    appendStaffName(staffListOrder[i]);
                }
            }
            else {
                if (screenState == 105 && roomData[currentFloor][currentRoom][0] == 1) {
                    GameCanvas.textBuffer.append(labels[193][selectedObjectLevel - 1]);
                }
                GameCanvas.textBuffer.append(labels[labelId][0]);
                if (screenState == 104) {
                    GameCanvas.textBuffer.append(' ');
                    GameCanvas.textBuffer.append(currencySymbol);
                    // Prices show in whole thousands, truncated, so 25500 prints as 25K.
                    GameCanvas.textBuffer.append(ObjectData.costs[selectedObjectType][i - firstItem] / 1000);
                    GameCanvas.textBuffer.append('K');
                }
                if (screenState == 105) {
                    final int roomType = roomData[currentFloor][currentRoom][0];
                    final int objectType = buildableObjectTypes[roomType][rowCandidateIndexes[i]];
                    GameCanvas.textBuffer.append(' ');
                    GameCanvas.textBuffer.append(currencySymbol);
                    GameCanvas.textBuffer.append(ObjectData.costs[objectType][rowObjectLevels[i]] / 1000);
                    GameCanvas.textBuffer.append('K');
                }
                if (screenState == 155) {
                    GameCanvas.textBuffer.append(" (");
                    // The k-th visible row shows 24 * k: 24, 48, 72 and so on.
                    GameCanvas.textBuffer.append(24 * (i + 1 - firstItem));
                    GameCanvas.textBuffer.append(' ');
                    GameCanvas.textBuffer.append(labels[148][0]);
                    GameCanvas.textBuffer.append(")");
                }
            }
            if (render) {
                // An item is disabled when its bit in the header mask or its 0x2 flag is set.
                // Disabled rows get no cursor and a 1-pixel line through the text.
                boolean itemEnabled = ((1 << i & menuTables[activeMenu][0][4]) == 0x0);
                if (menuTables[activeMenu][i + 1].length > 2 && (menuTables[activeMenu][i + 1][2] & 0x2) != 0x0) {
                    itemEnabled = false;
                }
                if (i == cursorIndex && itemEnabled) {
                    if (screenState < 150) {
                        GameScreen.drawFrame(spriteSheets[0][0], 7, 128 - popupMenuWidth, rowY, 0);
                    }
                    else {
                        GameScreen.drawFrame(spriteSheets[0][0], 7, popupMenuX + textIndent + 5 + popupMenuTextWidth + 4, rowY, 0);
                    }
                }
                boolean itemVisible = true;
                // While either button is held, enabled rows blink, hidden on 8 of every 16 frames.
                // Item 81 of menu 151 stays visible unless helpShown[19] is set.
                if (itemEnabled && helpEnabled) {
                    for (int j = 0; j < 2; ++j) {
                        if (tutorialPhaseActive[j] && (GameCanvas.frameCount & 0xF) > 7) {
                            itemVisible = false;
                            break;
                        }
                    }
                    if (menuTables[activeMenu][0][1] == 151 && menuTables[activeMenu][i + 1][1] == 81 && !helpShown[19]) {
                        itemVisible = true;
                    }
                }
                if (itemVisible) {
                    if (screenState < 150) {
                        GameCanvas.drawText(font, 123, rowY);
                    }
                    else {
                        GameCanvas.drawText(font, popupMenuX + textIndent + 5, rowY);
                    }
                }
                if (!itemEnabled) {
                    if (screenState < 150) {
                        GameCanvas.fillRect(123 - popupMenuTextWidth, rowY + (font.cellHeight >> 1), popupMenuTextWidth, 1, -65536);
                    }
                    else {
                        GameCanvas.fillRect(popupMenuX + textIndent + 5, rowY + (font.cellHeight >> 1), popupMenuTextWidth, 1, -65536);
                    }
                }
                rowY += rowHeight;
            }
            else {
                final int textWidth;
                if ((textWidth = GameCanvas.measureText(font)) > popupMenuTextWidth) {
                    popupMenuTextWidth = textWidth;
                }
            }
        }
        popupMenuTextWidth += 4;
    }

    // menuTables[menu][0]: [0] title text, [2] first item, [3] last item, [4] disabled-item mask

    /**
     * An item index maps to row item + 1, because row 0 of each menu is its header. The item is
     * off when its row flags carry bit value 2, or when its bit is set in the header mask at [4].
     */
    private static boolean isItemEnabled(int menu, int item) {
        if (menuTables[menu][item + 1].length > 2 && (menuTables[menu][item + 1][2] & 2) != 0) {
            return false;
        }
        if (testBit(item, menuTables[menu][0][4])) {
            return false;
        }
        return true;
    }

    private static void appendFunds(int menu) {
        if (menu == 105 || menu == 104) {
            GameCanvas.textBuffer.append(" (");
            // The label is left out in display modes 1, 4 and 5. Only menus 104 and 105 show the
            // amount.
            if (languageIndex != 1 && languageIndex != 5 && languageIndex != 4) {
                GameCanvas.textBuffer.append(labels[37][0]);
                GameCanvas.textBuffer.append(": ");
            }
            GameCanvas.textBuffer.append(currencySymbol);
            GameCanvas.textBuffer.append(funds);
            GameCanvas.textBuffer.append(')');
        }
    }

    private static void updatePopupMenu(int layout) {
        TextStyle.alignment = 0;
        int backLabel = getBackSoftkeyLabel();
        firstRow = menuTables[activeMenu][0][2];
        lastRow = menuTables[activeMenu][0][3];
        // A last item of -1 means the list runs to the final row. length - 2 turns the row count
        // into a zero-based item index past the header.
        if (lastRow == -1) {
            lastRow = menuTables[activeMenu].length - 2;
        }
        if (cursorIndex < firstRow) {
            if (cursorIndex == -1) {
                redrawNeeded = true;
            }
            cursorIndex = firstRow;
        }
        // items are shown in pages of eight
        int pageStart = firstRow + (cursorIndex - firstRow) / 8 * 8;
        // For example, first item 0 and cursor 11 give page 8..15, cut back to the last item when
        // the list is shorter.
        int pageEnd = pageStart + 8 - 1;
        if (pageEnd > lastRow) {
            pageEnd = lastRow;
        }
        int pageSize = pageEnd - pageStart + 1;
        // Restoring happens after the page was computed from the old cursor.
        if (restoreMenuCursor) {
            cursorIndex = savedMenuCursors[activeMenu];
            restoreMenuCursor = false;
            redrawNeeded = true;
        }
        int frame = GameCanvas.frameCount & 0xf;
        // The menu redraws twice every 16 frames even without input.
        if (frame == 0 || frame == 8) {
            redrawNeeded = true;
        }
        if (redrawNeeded) {
            if (activeMenu != -1) {
                int rowHeight = cursorFrameHeight + 2;
                int top = 0;
                if (layout == 0) {
                    top = softkeyBarY - rowHeight * pageSize;
                }
                drawMenuItems(false, top, rowHeight, layout, pageStart, pageEnd);
                if (layout == 1) {
                    // Subtraction binds before the shift, so this centres the block in 149 pixels.
                    // Row height 12 and five items give (149 - 60) >> 1 = 44.
                    top = 149 - rowHeight * pageSize >> 1;
                }
                top -= 3;
                selectFont(1);
                int titleId = menuTables[activeMenu][0][0];
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(labels[titleId][0]);
                appendFunds(screenState);
                popupMenuTitleWidth = GameCanvas.measureText(font) + 20;
                popupMenuWidth = popupMenuTextWidth + SpriteData.frames[7][2] + 8;
                // The menu widens so the frame is at least five pixels wider than the title.
                if (popupMenuWidth < popupMenuTitleWidth + 5) {
                    popupMenuTextWidth += popupMenuTitleWidth + 5 - popupMenuWidth;
                    popupMenuWidth = popupMenuTitleWidth + 5;
                }
                if (layout == 0) {
                    cursorPopupMenuX = 127;
                    if (screenState >= 150) {
                        // The title goes near the map cursor. It sits to the left when it fits, to
                        // the right when it stays within 128 pixels, and otherwise centres on the
                        // 16-pixel cell. It never passes the left edge.
                        cursorPopupMenuX = mapOffsetX + (cursorTileX - viewTileX) * 16;
                        if (cursorPopupMenuX > popupMenuTitleWidth) {
                            cursorPopupMenuX -= popupMenuWidth;
                        } else if (cursorPopupMenuX + 16 + popupMenuTitleWidth < 128) {
                            cursorPopupMenuX += 16;
                        } else {
                            cursorPopupMenuX += 8 - (popupMenuTitleWidth >> 1);
                        }
                        if (cursorPopupMenuX < 0) {
                            cursorPopupMenuX = 0;
                        }
                        int cursorY = mapOffsetY + (cursorTileY - viewTileY) * 16;
                        // The menu aligns with the cursor row only when the whole page still ends
                        // above softkeyBarY.
                        if (cursorY + rowHeight * pageSize < softkeyBarY) {
                            top = cursorY;
                        }
                    }
                }
                if (layout == 1) {
                    selectFont(1);
                    drawTitle(menuTables[activeMenu][0][0]);
                    drawSoftkeysWithoutBar(4, backLabel);
                }
                // An extra row is reserved above when the page does not show the whole list.
                if (pageStart != firstRow || pageEnd != lastRow) {
                    top -= rowHeight;
                }
                drawMenuItems(true, top, rowHeight, layout, pageStart, pageEnd);
                if (layout == 0) {
                    int titleHeight = SpriteData.frames[8][3];
                    if (screenState < 150) {
                        GameScreen.drawStretchedFrame(spriteSheets[0][0], 8, 128 - popupMenuTitleWidth + 3, top - titleHeight - 1, popupMenuTitleWidth);
                    } else {
                        GameScreen.drawStretchedFrame(spriteSheets[0][0], 8, cursorPopupMenuX - 3, top - titleHeight, popupMenuTitleWidth);
                    }
                    selectFont(1);
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(labels[titleId][0]);
                    appendFunds(screenState);
                    if (screenState < 150) {
                        GameCanvas.drawText(font, 127, top - titleHeight + 5);
                    } else {
                        GameCanvas.drawText(font, cursorPopupMenuX - 3 + 5, top - titleHeight + 5);
                    }
                }
            }
            if (screenState != 140 && layout != 1) {
                requestSoftkeys(4, backLabel);
            }
            redrawNeeded = false;
        }
        boolean skipItem = false;
        // Landing on a disabled first item of a page steps forward through the down-key branch.
        if (cursorIndex == pageStart) {
            skipItem = !isItemEnabled(activeMenu, cursorIndex);
        }
        if (isKeyPressed(64)) {
            // Handled keys are cleared from pressedKeys so the same press is not handled again
            // next frame.
            GameCanvas.pressedKeys &= ~0x40;
            if (backLabel != -1) {
                goBack();
                return;
            }
        } else if (isKeyPressed(32772)) {
            if (pageStart > firstRow) {
                cursorIndex = pageStart - 8;
                redrawNeeded = true;
                return;
            }
        } else if (isKeyPressed(131080)) {
            if (pageEnd < lastRow) {
                cursorIndex = pageStart + 8;
                redrawNeeded = true;
                return;
            }
        } else {
            if (isKeyPressed(8193)) {
                int start = cursorIndex;
                GameCanvas.pressedKeys &= ~0x2001;
                do {
                    cursorIndex--;
                    if (cursorIndex < pageStart) {
                        cursorIndex = pageEnd;
                    }
                } while (!isItemEnabled(activeMenu, cursorIndex) && cursorIndex != start);
                redrawNeeded = true;
                return;
            }
            if (isKeyPressed(524290) || skipItem) {
                int start = cursorIndex;
                GameCanvas.pressedKeys &= ~0x80002;
                do {
                    cursorIndex++;
                    if (cursorIndex > pageEnd) {
                        cursorIndex = pageStart;
                    }
                    redrawNeeded = true;
                    if (isItemEnabled(activeMenu, cursorIndex)) {
                        return;
                    }
                } while (cursorIndex != start);
                return;
            }
            if (isKeyPressed(65584)) {
                GameCanvas.pressedKeys &= ~0x10030;
                if (isItemEnabled(activeMenu, cursorIndex)) {
                    // The cursor is kept so finished can put it back later. Row [1] names the
                    // menu to open.
                    savedMenuCursors[activeMenu] = cursorIndex;
                    changeScreenState(menuTables[activeMenu][cursorIndex + 1][1]);
                }
            }
        }
    }

    private static void detectSavedGame() {
        // The flag is cleared before the record load, so setupMainMenuForSave sees only what the load
        // leaves.
        hasSavedGame = false;
        loadRecord(2, "8bithospv14");
        setupMainMenuForSave(hasSavedGame);
    }

    private static void setupMainMenuForSave(boolean saveExists) {
        int tableIndex = findMenuTableIndex(161);
        // While locked, menu 161 starts at item 1, so item 0 cannot be reached, nor restored as
        // the saved cursor.
        menuTables[tableIndex][0][2] = 1;
        savedMenuCursors[tableIndex] = -1;
        if (saveExists) {
            menuTables[tableIndex][0][2] = 0;
            for (int i = 1; i < menuTables[tableIndex].length; i++) {
                // Once unlocked, rows with text id 11 lead to menu 165.
                if (menuTables[tableIndex][i][0] == 11) {
                    menuTables[tableIndex][i][1] = 165;
                }
            }
        }
    }

    private static void enableContinueItem() {
        if (!hasSavedGame) {
            int tableIndex = findMenuTableIndex(161);
            menuTables[tableIndex][0][2] = 0;
            hasSavedGame = true;
        }
    }

    private static void buildRoomTypeMenu(int menuState, int listPurpose, int floor) {
        roomListCommand = listPurpose;
        roomListFloor = floor;

        countRoomsByType(floor);

        int tableIndex = findMenuTableIndex(menuState);
        menuTables[tableIndex][0][2] = 0;
        itemListHeaderRows = 0;

        int row = itemListHeaderRows + 1;
        int itemIndex = 0;

        for (int i = 0; i < 10; i++) {
            int roomCount = roomTypeCounts[i];

            // Cells 3, 4 and 5 are folded into cell 2 and get no row of their own. Cell 9 never
            // gets a row, nor cell 8 when roomListCommand is 50.
            if (i == 3 || i == 4 || i == 5) continue;
            if (i == 2) roomCount = roomTypeCounts[3] + roomTypeCounts[4] + roomTypeCounts[5] + roomTypeCounts[2];
            if (i == 9 || (roomListCommand == 50 && i == 8)) continue;
            // Empty cells are dropped, except cells 1 and 2, which always get a row.
            if (roomCount <= 0 && i != 1 && i != 2) continue;

            menuTables[tableIndex][row][0] = roomTypeMenuLabelIds[i];
            menuTables[tableIndex][row][1] = 0x6A;
            if (i == 0) {
                menuTables[tableIndex][row][1] = 0x35;
                if (roomListCommand == 50) {
                    menuTables[tableIndex][row][1] = 0x4C;
                }
            }

            // rowCategories maps each shown item back to its cell index.
            rowCategories[itemIndex] = i;

            row++;
            itemIndex++;
        }

        // For example, three rows written leave row at 4, so the last item is 2.
        menuTables[tableIndex][0][3] = row - 2;
    }

    private static boolean hasRoomAtLevel(int roomType, int level) {
        // This uses the same match rule as buildRoomsAtLevelMenu. Category 2 also takes types 3, 4 and 5,
        // and takes its level from ObjectData.objectLevels + 1 instead of entry [2]. Slots with a count of
        // zero at [1] are ignored.
        for (int j = 0; j < roomData[currentFloor].length; j++) {
            int type = roomData[currentFloor][j][0];
            boolean match = type == roomType;

            if (roomType == 2) {
                match = match || type == 3 || type == 5 || type == 4;
            }

            if (match && roomData[currentFloor][j][1] > 0) {
                int roomLevel = roomObjectRecords[currentFloor][j][2];

                if (roomType == 2) {
                    int objectType = roomObjectRecords[currentFloor][j][0];
                    roomLevel = ObjectData.objectLevels[objectType] + 1;
                }

                if (roomLevel == level) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void buildRoomsAtLevelMenu(int roomType, int level) {
        HospitalSim.listedRoomType = roomType;

        menuTables[4][0][2] = 0;
        int rowIndex = 1;
        roomListHeaderRows = 0;

        for (int i = 0; i < roomData[currentFloor].length; i++) {
            int type = roomData[currentFloor][i][0];
            boolean match = type == roomType;

            if (roomType == 2) {
                match = match || type == 3 || type == 5 || type == 4;
            }

            if (match && roomData[currentFloor][i][1] > 0) {
                int roomLevel = roomObjectRecords[currentFloor][i][2];

                if (roomType == 2) {
                    int objectType = roomObjectRecords[currentFloor][i][0];
                    roomLevel = ObjectData.objectLevels[objectType] + 1;
                }

                if (roomLevel == level) {
                    // This records which bed slot each shown row stands for.
                    roomsByType[roomType][rowIndex - 1] = i;

                    menuTables[4][rowIndex][0] = -1;
                    menuTables[4][rowIndex][1] = 0x36;
                    if (roomListCommand == 50)
                        menuTables[4][rowIndex][1] = 0x32;
                    rowIndex++;
                }

            }
        }

        // The floor at the first item keeps the last item from becoming -1 when nothing matches.
        // updatePopupMenu would read -1 as running to the end of the table.
        menuTables[4][0][3] = Math.max(rowIndex - 2, menuTables[4][0][2]);
    }


    private static void buildRoomListMenu(int roomType) {
        HospitalSim.listedRoomType = roomType;

        menuTables[1][0][4] = 0;
        menuTables[1][0][2] = 0;
        int rowIndex = 1;
        roomListHeaderRows = 0;

        // Categories 1 and 2 get four level rows, with text ids counting up from 170 or 166. Each
        // is disabled when no bed of that level matches. Other categories get one row per counted
        // entry.
        if (roomType == 2 || roomType == 1) {
            rowCategories[0] = roomType;

            for (int i = 0; i < 4; i++) {
                menuTables[1][rowIndex][0] = 166;
                if (roomType == 1)
                    menuTables[1][rowIndex][0] = 170;

                menuTables[1][rowIndex][0] += i;
                menuTables[1][rowIndex][1] = 0x86;

                if (!hasRoomAtLevel(roomType, i + 1))
                    menuTables[1][0][4] |= 1 << (rowIndex - 1);
                rowIndex++;
            }
        } else {
            for (int i = 0; i < roomTypeCounts[roomType]; i++) {
                menuTables[1][rowIndex][0] = -1;
                menuTables[1][rowIndex][1] = 0x36;
                if (roomListCommand == 50)
                    menuTables[1][rowIndex][1] = 0x32;
                rowIndex++;
            }
        }

        menuTables[1][0][3] = Math.max(rowIndex - 2, menuTables[1][0][2]);
    }

    static boolean roomHasObjectType(int objectType, int floor, int room) {
        // The entry count comes from roomData[floor][room][1]. Each entry's type sits at its
        // offset 0.
        int objectCount = roomData[floor][room][1];
        int objectOffset = 0;

        // each entry takes 12 ints
        for (int i = 0; i < objectCount; i++, objectOffset += 12) {
            if (roomObjectRecords[floor][room][objectOffset + 0] == objectType) {
                return true;
            }
        }

        return false;
    }

    private static int pickObjectLevel(int objectType, int floor, int room, boolean affordableOnly, boolean unlockedOnly) {
        int levelCount = ObjectData.costs[objectType].length;
        // OBJECT_LEVEL_CAPS has 12 entries against 13 in BANKRUPTCY_LIMITS, so hospitalLevel must stay below 12 when
        // unlockedOnly is set.
        if (unlockedOnly) levelCount = Math.min(OBJECT_LEVEL_CAPS[hospitalLevel] + 1, levelCount);

        int level = levelCount;

        if (affordableOnly) {
            int affordableCount = 0;

            for (int i = 0; i < levelCount; i++) {
                // BANKRUPTCY_LIMITS entries are negative, so the spendable amount exceeds funds. At level
                // index 0 with 500 funds, 10500 is compared against each tier's cost.
                if ((funds - BANKRUPTCY_LIMITS[hospitalLevel]) >= ObjectData.costs[objectType][i])
                    affordableCount++;
            }

            if (affordableCount <= 0) {
                return -1;
            }

            level = affordableCount;
        }

        int objectOffset;
        objectOffset = 0;

        // Only the first entry of this type in the slot is checked. If it already holds that level,
        // the result drops by one.
        for (int i = 0; i < roomData[floor][room][1]; i++, objectOffset += 12) {
            int currentLevel = roomObjectRecords[floor][room][objectOffset + 2];
            int currentType = roomObjectRecords[floor][room][objectOffset + 0];
            if (currentType == objectType) {
                if (currentLevel == level) {
                    level--;
                }
                break;
            }
        }

        // Zero or less is reported as -1, the same value returned when no tier is affordable.
        if (level <= 0) level = -1;

        return level;
    }

    private static void buildStaffListMenu() {
        boolean disableUntargeted = false;
        boolean disableAfterSecond = false;

        if (helpEnabled) {
            if (helpShown[17] && !helpShown[19]) {
                disableUntargeted = true;
            }
            if (helpShown[26] && !helpShown[31]) {
                disableAfterSecond = true;
            }
        }

        menuTables[5][0][2] = 0;
        menuTables[5][0][4] = 0;
        menuTables[5][0][3] = staffCount - 1;

        // Rows follow the sorted order in staffListOrder, not the staff index.
        sortIndicesByName(staffListOrder, 0, staffCount);

        int count = 0;
        for (int i = 0; i < staffCount; i++, count++) {
            int staffIndex = staffListOrder[i];

            menuTables[5][count + 1][0] = 0x39;
            menuTables[5][count + 1][1] = 0x51;
            menuTables[5][count + 1][2] = 0;

            // Bit value 1 marks a valid target. Bit value 2 disables the row in isItemEnabled.
            if (hasProblem(staffIndex)) {
                menuTables[5][count + 1][2] |= 1;
            }

            // In this help stage, rows without a valid target are disabled.
            if (disableUntargeted && menuTables[5][count + 1][2] == 0) {
                menuTables[5][count + 1][2] |= 2;
            }

            if (disableAfterSecond && staffIndex >= 2) {
                menuTables[5][count + 1][2] |= 2;
            }

            if (staffRecords[staffIndex][67] > 0) {
                menuTables[5][count + 1][2] |= 2;
            }
        }
    }

    private static void setupCourseMenu(int staffIndex) {
        if (staffRecords[staffIndex][35] <= 1) {
            enableAllItems(0x9B);
        } else {
            // For example, a value of 3 at [35] sets the bits of items 0 and 1 of menu 155. At 1
            // or less the mask is cleared instead.
            disableItemRange(155, 0, Math.min(staffRecords[staffIndex][35] - 2, 2));
        }
    }

    private static void setupStaffMemberMenu(int staffIndex) {
        if (helpEnabled) {
            if (!helpShown[18]) {
                // Only rows kept by the fixed commands in disableItemsExcept stay on.
                disableItemsExcept(0x97, -1, -1, -1);
                return;
            }
            if (staffIndex >= 2 && !helpShown[31]) {
                disableItemsExcept(0x97, -1, -1, -1);
                return;
            }
            if (help20Timer <= 0) {
                disableItemsExcept(0x97, -1, 0x1B, 0x59);
                return;
            }
            if (helpShown[26] && !helpShown[31]) {
                disableItemsExcept(0x97, -1, -1, 0x5E);
                return;
            }
        }
        int tableIndex = findMenuTableIndex(0x97);
        menuTables[tableIndex][0][4] = 0;
        boolean staffActive = isPaired(staffIndex);
        int itemBit = 1;
        int row = 1;

        while (row < menuTables[tableIndex].length) {
            if (menuTables[tableIndex][row][1] == 0x5E && !staffActive) {
                // Bits are added per row; itemBit is the bit for item r - 1.
                menuTables[tableIndex][0][4] += itemBit;
            }
            if (menuTables[tableIndex][row][1] == 0x59 && staffRecords[staffIndex][60] != -1) {
                menuTables[tableIndex][0][4] += itemBit;
            }
            if (helpEnabled && (menuTables[tableIndex][row][1] == 0x9B || menuTables[tableIndex][row][1] == 0x99) && (!helpShown[24] || !helpShown[2])) {
                menuTables[tableIndex][0][4] += itemBit;
            }
            row++;
            itemBit <<= 1;
        }
    }

    private static void setupObjectMenu() {
        int roomType = roomData[currentFloor][currentRoom][0];

        int tableIndex = findMenuTableIndex(150);

        menuTables[tableIndex][0][2] = 0;
        menuTables[tableIndex][0][4] = 0;
        menuTables[tableIndex][0][3] = -1;

        // Types other than 1 and 2 skip item 0.
        if (roomType != 1 && roomType != 2)
            menuTables[tableIndex][0][2] = 1;

        if (helpEnabled) {
            int itemBit = 1;
            int row = 1;
            while (row < menuTables[tableIndex].length) {
                if (menuTables[tableIndex][row][1] == 0x3C && help15Timer <= 0) {
                    menuTables[tableIndex][0][4] += itemBit;
                }
                if (tutorialPhaseActive[0] && menuTables[tableIndex][row][1] == 0x34) {
                    menuTables[tableIndex][0][4] += itemBit;
                }
                row++;
                itemBit <<= 1;
            }
        }
    }


    private static void buildObjectListMenu(int requestedLevel) {
        int roomType = roomData[currentFloor][currentRoom][0];

        selectedObjectLevel = requestedLevel;
        menuTables[3][0][2] = 0;
        int rowIndex = 1;

        int itemIndex = -1;
        menuTables[3][0][4] = 0;

        for (int i = 0; i < buildableObjectTypes[roomType].length; i++) {
            int objectType = buildableObjectTypes[roomType][i];

            // Every candidate writes into the current row, but the row advances only when
            // accepted. A rejected candidate is overwritten by the next.
            menuTables[3][rowIndex][0] = ObjectData.nameIds[objectType];
            menuTables[3][rowIndex][1] = 0x68;

            if (roomType != 2 || ObjectData.objectLevels[objectType] + 1 == requestedLevel) {

                boolean usesRequestedLevel = testBit(objectType, bedTypeMask);
                int level = pickObjectLevel(objectType, currentFloor, currentRoom, false, false);
                // Types in bedTypeMask use the requested slot as their level.
                if (usesRequestedLevel) level = requestedLevel;
                if (!canAddOfType(objectType, level)) continue;

                itemIndex++;
                // rowCandidateIndexes maps each shown item to its candidate index, and rowObjectLevels to its
                // zero-based level.
                rowCandidateIndexes[itemIndex] = i;
                rowObjectLevels[itemIndex] = level - 1;
                boolean affordable = false;
                if (usesRequestedLevel) rowObjectLevels[itemIndex] = requestedLevel - 1;
                // A level of 0 or less leaves the item unaffordable.
                if (level > 0) affordable = ObjectData.costs[objectType][level - 1] <= funds - BANKRUPTCY_LIMITS[hospitalLevel];

                if (helpEnabled) {
                    // In help mode, tutorialBuildCount 0 allows only type 1 once help 3 is shown, and
                    // tutorialBuildCount 1 allows only type 24 once help 4 is shown.
                    if (tutorialBuildCount == 0 && (objectType != 1 || !helpShown[3])) {
                        affordable = false;
                    }
                    if (tutorialBuildCount == 1 && (objectType != 24 || !helpShown[4])) {
                        affordable = false;
                    }
                }

                if (!affordable) {
                    menuTables[3][0][4] += 1 << itemIndex;
                }

                rowIndex++;
            }
        }

        if (rowIndex < 2) rowIndex = 2;

        // The floor of 2 keeps the last item at 0 or more, never -1.
        menuTables[3][0][3] = rowIndex - 2;
    }

    private static void setupNewRoomMenu() {
        countRoomsByType(currentFloor);

        int tableIndex = findMenuTableIndex(0x8A);

        menuTables[tableIndex][0][4] = 0;

        // Bit 0 disables the first item once roomTypeCounts[1] reaches 8. Bit 1 disables the second
        // once cells 2 to 5 total 23.
        boolean canBuildType1Room = roomTypeCounts[1] < 8;
        if (helpEnabled && (!helpShown[3] || tutorialBuildCount != 0 && tutorialBuildCount < 2)) {
            canBuildType1Room = false;
        }
        if (!canBuildType1Room) menuTables[tableIndex][0][4]++;

        boolean canBuildType2Room = roomTypeCounts[2] + roomTypeCounts[3] + roomTypeCounts[4] + roomTypeCounts[5] < 23;
        if (helpEnabled && (!helpShown[4] || tutorialBuildCount != 1 && tutorialBuildCount < 2)) {
            canBuildType2Room = false;
        }
        if (!canBuildType2Room) menuTables[tableIndex][0][4] += 2;
    }

    private static void updateBuyObjectItems() {
        boolean nothingToBuy = true;

        // Candidates are checked only when currentRoomObjectCount is below -3. Otherwise nothingToBuy stays
        // true and the 0x87 rows are disabled.
        if (currentRoomObjectCount < -3) {
            int roomType = roomData[currentFloor][currentRoom][0];

            for (int i = 0; i < buildableObjectTypes[roomType].length; i++) {
                int objectType = buildableObjectTypes[roomType][i];
                if (testBit(objectType, bedTypeMask)) {
                    nothingToBuy = false;
                    break;
                }
                if (canAddOfType(objectType, pickObjectLevel(objectType, currentFloor, currentRoom, false, false))) {
                    nothingToBuy = false;
                    break;
                }
            }
        }

        int tableIndex = playMenuIndex;

        for (int i = 1; i < menuTables[tableIndex].length; i++) {
            if (menuTables[tableIndex][i][1] == 0x87) {
                // The bit is cleared and then set again, so it follows nothingToBuy on each call.
                menuTables[tableIndex][0][4] &= ~(1 << (i - 1));
                if (nothingToBuy) menuTables[tableIndex][0][4] |= 1 << (i - 1);
            }
        }

        tableIndex = findMenuTableIndex(0x6B);

        for (int i = 1; i < menuTables[tableIndex].length; i++) {
            if (menuTables[tableIndex][i][1] == 0x87) {
                menuTables[tableIndex][0][4] &= ~(1 << (i - 1));
                if (nothingToBuy) menuTables[tableIndex][0][4] |= 1 << (i - 1);
            }
        }
    }

    private static void enableAllItems(int menu) {
        int index = findMenuTableIndex(menu);

        // An empty mask leaves only the per-row flags to disable items.
        menuTables[index][0][4] = 0;
    }

    static void disableItemsExcept(int menu, int keepItem, int keepLabel, int keepCommand) {
        int index = findMenuTableIndex(menu);

        // Every item's bit starts set: a header plus four rows gives 0b1111. The loop then clears
        // the bits of the rows it keeps.
        menuTables[index][0][4] = (1 << (menuTables[index].length - 1)) - 1;
        int itemBit = 1;
        int row = 1;
        while (row < menuTables[index].length) {
            int command = menuTables[index][row][1];
            int labelId = menuTables[index][row][0];

            // Rows with commands 0x1E, 0x64 and 0xA1 always stay on. A keepItem of -1 points at
            // the header row, which the loop never visits.
            if (row == keepItem + 1 || labelId == keepLabel || command == keepCommand ||
                    command == 0x1E || command == 0x64 || command == 0xA1) {
                menuTables[index][0][4] &= ~itemBit;
            }

            row++;
            itemBit <<= 1;
        }
    }

    static void disableItemRange(int menu, int firstItem, int lastItem) {
        int index = findMenuTableIndex(menu);

        if (lastItem == -1) lastItem = menuTables[index].length - 2;

        // For example, firstItem 1 and lastItem 2 give (1 << 2) - 1 = 3, shifted to 6. This sets the
        // bits of items 1 and 2, which isItemEnabled reads as disabled.
        menuTables[index][0][4] = (1 << (lastItem + 1 - firstItem)) - 1;
        menuTables[index][0][4] <<= firstItem;

        // A reversed range, or one reaching past the last item, leaves the mask empty instead.
        if (lastItem < firstItem || lastItem >= menuTables[index].length - 1) menuTables[index][0][4] = 0;
    }

    /**
     * Recomputes the option masks of menu entries 136, 110 and 130 from the
     * staff members' states. Returns true when entry 130 has any option cleared.
     */
    private static boolean updateStaffRoleMenus( boolean onlyPresentRoles )
    {
        int tableIndex = HospitalSim.findMenuTableIndex( 136 );
        HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] = 0;
        // With onlyPresentRoles false the mask stays 0, so entries 136 and 110 offer no options at all.
        if( onlyPresentRoles )
        {
            HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] = 15;
            for( int i = 0; i < HospitalSim.staffCount; i++ )
            {
                if( HospitalSim.staffRecords[ i ][ 21 ] == 7 )
                {
                    // Mask bits: &= -2 clears bit 0 (value 1), -3 clears bit 1, -5 bit 2 and -9
                    // bit 3. Starting from 15 all four options are off, and each listed staff
                    // state turns one on. Several staff members in the same state clear the same bit
                    // only once.
                    HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] &= -2;
                }
                if( HospitalSim.staffRecords[ i ][ 21 ] == 4 )
                {
                    HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] &= -3;
                }
                if( HospitalSim.staffRecords[ i ][ 21 ] == 9 )
                {
                    HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] &= -5;
                }
                if( HospitalSim.staffRecords[ i ][ 21 ] == 8 )
                {
                    HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] &= -9;
                }
            }
        }
        tableIndex = HospitalSim.findMenuTableIndex( 110 );
        HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] = 0;
        if( onlyPresentRoles )
        {
            HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] = 15;
            for( int i = 0; i < HospitalSim.staffCount; i++ )
            {
                if( HospitalSim.staffRecords[ i ][ 21 ] == 0 )
                {
                    HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] &= -2;
                }
                if( HospitalSim.staffRecords[ i ][ 21 ] == 1 )
                {
                    HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] &= -3;
                }
                if( HospitalSim.staffRecords[ i ][ 21 ] == 2 )
                {
                    HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] &= -5;
                }
                if( HospitalSim.staffRecords[ i ][ 21 ] == 3 )
                {
                    HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] &= -9;
                }
            }
        }
        // Entry 130 is recomputed whatever onlyPresentRoles is, and it starts from 15 rather than 0.
        tableIndex = HospitalSim.findMenuTableIndex( 130 );
        HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] = 15;
        for( int i = 0; i < HospitalSim.staffCount; i++ )
        {
            if( HospitalSim.staffRecords[ i ][ 22 ] == 2 )
            {
                HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] &= -3;
            }
            if( HospitalSim.staffRecords[ i ][ 22 ] == 0 )
            {
                // States 0 and 1 both clear bit 0, and no state clears bits 2 or 3 here, so this
                // mask never drops below 12.
                HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] &= -2;
            }
            if( HospitalSim.staffRecords[ i ][ 22 ] == 1 )
            {
                HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] &= -2;
            }
        }
        // Any staff member whose column 22 holds 0, 1 or 2 makes the mask differ from 15, so the result
        // is true. With no staff the result is false.
        if( HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] != 15 )
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the option mask of menu entry 102 from the help state and the
     * staff count.
     */
    private static void setupStaffMenu()
    {
        int tableIndex = HospitalSim.findMenuTableIndex( 102 );
        boolean hireDisabled = false;
        boolean staffListDisabled = false;
        // These checks run in order and later ones win. tutorialPhaseActive[1] overrides tutorialPhaseActive[0], and
        // help 26 shown while help 31 is not overrides both.
        if( HospitalSim.helpEnabled )
        {
            if( HospitalSim.tutorialPhaseActive[ 0 ] )
            {
                hireDisabled = false;
                staffListDisabled = true;
            }
            if( HospitalSim.tutorialPhaseActive[ 1 ] )
            {
                hireDisabled = true;
                staffListDisabled = false;
            }
            if( HospitalSim.helpShown[ 26 ] && !HospitalSim.helpShown[ 31 ] )
            {
                hireDisabled = true;
                staffListDisabled = false;
            }
        }
        // This check sits outside the help block and only sets bit 1, so with no staff bit 0
        // may still be set as well, giving mask 3.
        if( HospitalSim.staffCount <= 0 )
        {
            staffListDisabled = true;
        }
        HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] = 0;
        if( hireDisabled )
        {
            HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] |= 1;
        }
        if( staffListDisabled )
        {
            HospitalSim.menuTables[ tableIndex ][ 0 ][ 4 ] |= 2;
        }
    }

    /**
     * Draws the given lines as a text block below the header.
     */
    static void drawTextPanel( String[] lines )
    {
        initTitleY();
        // The panel starts 9 pixels below the header line and ends at y 140. With headerLineY 10
        // and font height 8, it starts at 27 and is 113 pixels tall.
        int top = HospitalSim.headerLineY + HospitalSim.fonts[ 0 ].cellHeight + 9;
        GameScreen.drawTextList( lines, 0, lines.length, 64, top, 88, 140 - top, 1 );
    }

    /**
     * Draws the hint text of the current display entry, with its row first
     * when a redraw is needed.
     */
    private static void drawHintScreen()
    {
        if( HospitalSim.redrawNeeded )
        {
            drawTitle( HospitalSim.textScreens[ HospitalSim.displayTextIndex ][ 0 ] );
            drawSoftkeysWithoutBar( -1, 6 );
        }
        selectFont(1);
        // displayTextIndex starts at -1, so it must be set to a row of textScreens (0 to 2) before
        // this runs.
        drawTextPanel( HospitalSim.displayTexts[ HospitalSim.displayTextIndex ] );
        if( isKeyPressed( 64 ) )
        {
            goBack();
        }
    }

    /**
     * Returns the icon table row whose second value matches the given one, or
     * -1 when none does.
     */
    private static int findDisplayIndex( int state )
    {
        for( int i = 0; i < HospitalSim.textScreens.length; i++ )
        {
            if( HospitalSim.textScreens[ i ][ 1 ] == state )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Steps the loading progress value and repaints one frame in the loading
     * state.
     */
    static void advanceLoadingProgress()
    {
        // The refresh is forced through state 9 so that it paints the loading frame. The previous
        // state is restored afterwards, so callers keep theirs.
        int savedState = HospitalSim.screenState;
        HospitalSim.loadProgress += HospitalSim.loadProgressStep;
        // The value bounces: the step flips sign once the value reaches 0 or 100. With step 10
        // from 0 it climbs 10, 20, ... 100 and then falls back. A step that does not divide 100
        // can leave the value briefly past an end before it turns.
        if( HospitalSim.loadProgress <= 0 || HospitalSim.loadProgress >= 100 )
        {
            HospitalSim.loadProgressStep = -HospitalSim.loadProgressStep;
        }
        HospitalSim.screenState = 9;
        GameCanvas.refresh();
        HospitalSim.screenState = savedState;
    }

    /**
     * Draws the loading bar for the current progress value.
     */
    private static void drawProgressBar()
    {
        if( GameCanvas.loadState != 1 )
        {
            // The bar width scales progress 0..100 to 0..52 and is centred in the 52 pixel frame
            // at x 38. At 50: width 26, x = 38 + 13 + 1 = 52, and the fill is 24 pixels. The shift
            // applies to (52 - barWidth) because - binds tighter than >>.
            int barWidth = 52 * HospitalSim.loadProgress / 100;
            int barX = 38 + ( 52 - barWidth >> 1 ) + 1;
            int fillWidth = barWidth - 2;
            // The message box shows only during a loading frame while paused.
            if( HospitalSim.screenState == 9 && HospitalSim.paused )
            {
                drawPausedMessage();
            }
            // Colours are ARGB ints: -1 is the white frame, -16777216 the opaque black inside and
            // -16776961 the opaque blue fill.
            GameCanvas.fillRect( 38, 139, 52, 5, -1 );
            GameCanvas.fillRect( 39, 140, 50, 3, -16777216 );
            GameCanvas.fillRect( barX, 140, fillWidth, 3, -16776961 );
        }
    }

    /**
     * Draws label 18 centered in a framed box above the loading bar.
     */
    private static void drawPausedMessage()
    {
        selectFont(1);
        TextStyle.alignment = 1;
        GameCanvas.textBuffer.setLength( 0 );
        GameCanvas.textBuffer.append( HospitalSim.labels[ 18 ][ 0 ] );
        int textWidth = GameCanvas.measureText( HospitalSim.font );
        // The box is centred on x 64. The black border is one pixel wider on each side than the
        // white box, which is one pixel wider on each side than the text.
        int boxX = 64 - ( textWidth >> 1 ) - 1;
        GameCanvas.fillRect( boxX - 1, 123, textWidth + 4, HospitalSim.font.cellHeight + 5, -16777216 );
        GameCanvas.fillRect( boxX, 124, textWidth + 2, HospitalSim.font.cellHeight + 3, -1 );
        GameCanvas.drawText( HospitalSim.font, 64, 126 );
    }

    /**
     * Loads the resource groups of the mask that are not loaded yet,
     * optionally restarting the progress value first.
     */
    static void loadSpriteGroups( int flags, boolean restartProgress )
    {
        // Only groups in flags that are not already in loadedSpriteGroups are loaded, so repeated calls
        // cost little. Bit 2 loads the base sprites, 32 loads table 4, 4 loads tables 2 and 0, 1
        // loads table 1 and 16 loads table 3. Bit 8 only marks itself as loaded.
        int toLoad = flags & ~HospitalSim.loadedSpriteGroups;
        if( restartProgress )
        {
            HospitalSim.loadProgress = 0;
            HospitalSim.loadProgressStep = 10;
        }
        if( ( toLoad & 2 ) != 0 )
        {
            loadBaseSprites();
            HospitalSim.loadedSpriteGroups |= 2;
        }
        if( ( toLoad & 32 ) != 0 )
        {
            // A table that already exists is kept as it is, even if its bit was cleared, so its
            // sprites are not reloaded.
            if( HospitalSim.spriteSheets[ 4 ] == null )
            {
                HospitalSim.spriteSheets[ 4 ] = new SpriteImage[ 5 ];
                cacheSprite( 4, 4, "/br" );
                advanceLoadingProgress();
            }
            HospitalSim.loadedSpriteGroups |= 32;
        }
        if( ( toLoad & 4 ) != 0 )
        {
            if( HospitalSim.spriteSheets[ 2 ] == null )
            {
                HospitalSim.spriteSheets[ 2 ] = new SpriteImage[ 0 ];
                advanceLoadingProgress();
            }
            // Table 0 may already exist from the base group; the null check keeps that table and
            // its sprites.
            if( HospitalSim.spriteSheets[ 0 ] == null )
            {
                HospitalSim.spriteSheets[ 0 ] = new SpriteImage[ 22 ];
                cacheSprite( 0, 0, "/bd" );
            }
            HospitalSim.loadedSpriteGroups |= 4;
        }
        if( ( toLoad & 1 ) != 0 )
        {
            if( HospitalSim.spriteSheets[ 1 ] == null )
            {
                HospitalSim.spriteSheets[ 1 ] = new SpriteImage[ 1 ];
                cacheSprite( 1, 0, "/aa" );
                advanceLoadingProgress();
            }
            HospitalSim.loadedSpriteGroups |= 1;
        }
        if( ( toLoad & 16 ) != 0 )
        {
            if( HospitalSim.spriteSheets[ 3 ] == null )
            {
                HospitalSim.spriteSheets[ 3 ] = new SpriteImage[ 2 ];
                advanceLoadingProgress();
            }
            HospitalSim.loadedSpriteGroups |= 16;
        }
        if( ( toLoad & 8 ) != 0 )
        {
            HospitalSim.loadedSpriteGroups |= 8;
        }
    }

    /**
     * Releases every loaded image in one resource group, then frees the table
     * itself.
     */
    private static void unloadGroup( int group )
    {
        if( HospitalSim.spriteSheets[ group ] != null )
        {
            for( int i = 0; i < HospitalSim.spriteSheets[ group ].length; i++ )
            {
                if( HospitalSim.spriteSheets[ group ][ i ] != null )
                {
                    HospitalSim.spriteSheets[ group ][ i ] = GameCanvas.unloadImage( HospitalSim.spriteSheets[ group ][ i ] );
                    HospitalSim.spriteSheets[ group ][ i ] = null;
                }
                // Progress steps once per slot, empty or not, so larger tables move the bar
                // further.
                advanceLoadingProgress();
            }
            HospitalSim.spriteSheets[ group ] = null;
            System.gc();
        }
    }

    /**
     * Releases the selected resource groups and clears them from the loaded
     * mask.
     */
    static void freeResources( int flags )
    {
        System.gc();
        // Only groups present in both flags and loadedSpriteGroups are freed. Each &= uses the
        // complement of its bit: -2 is ~1, -3 is ~2, -17 is ~16, -33 is ~32 and -9 is ~8.
        int toFree = flags & HospitalSim.loadedSpriteGroups;
        // Progress restarts at 0 with step 10 so the unload steps drive the bar.
        HospitalSim.loadProgress = 0;
        HospitalSim.loadProgressStep = 10;
        if( ( toFree & 1 ) != 0 )
        {
            unloadGroup( 1 );
            HospitalSim.loadedSpriteGroups &= -2;
        }
        if( ( toFree & 4 ) != 0 )
        {
            // Bits 4 and 2 both free table 0; whichever runs second finds it null and does
            // nothing. Table 0 holds the base sprites, so bit 2 is cleared too (-7 is ~6).
            unloadGroup( 2 );
            unloadGroup( 0 );
            HospitalSim.loadedSpriteGroups &= -7;
        }
        if( ( toFree & 2 ) != 0 )
        {
            unloadGroup( 0 );
            HospitalSim.messages = GameScreen.releaseDictionary( HospitalSim.messages );
            advanceLoadingProgress();
            HospitalSim.loadedSpriteGroups &= -3;
        }
        if( ( toFree & 16 ) != 0 )
        {
            unloadGroup( 3 );
            advanceLoadingProgress();
            HospitalSim.loadedSpriteGroups &= -17;
        }
        if( ( toFree & 32 ) != 0 )
        {
            unloadGroup( 4 );
            advanceLoadingProgress();
            HospitalSim.loadedSpriteGroups &= -33;
        }
        if( ( toFree & 8 ) != 0 )
        {
            HospitalSim.loadedSpriteGroups &= -9;
        }
        System.gc();
    }

    /**
     * Loads the base sprites of group 0.
     */
    private static void loadBaseSprites()
    {
        System.gc();
        // The table has 22 slots. This fills 0, 2, 3, 4, 13, 17, 18, 19 and 21; loadRoomSprites
        // fills the room-specific slots.
        if( HospitalSim.spriteSheets[ 0 ] == null )
        {
            HospitalSim.spriteSheets[ 0 ] = new SpriteImage[ 22 ];
        }
        cacheSprite( 0, 2, "/bi" );
        cacheSprite( 0, 3, "/bg" );
        cacheSprite( 0, 4, "/bh" );
        cacheSprite( 0, 0, "/bd" );
        cacheSprite( 0, 13, "/bf" );
        cacheSprite( 0, 17, "/bm" );
        cacheSprite( 0, 18, Strings.spritePath18 );
        cacheSprite( 0, 19, "/bo" );
        cacheSprite( 0, 21, Strings.spritePath21 );
        System.gc();
    }

    /**
     * Resets the game state; type 2 keeps the loaded state, any other value
     * starts a fresh game.
     */
    private static void resetGame( int startMode )
    {
        System.out.println( "###################" );
        // 60 is 32 + 16 + 8 + 4, so group 1 stays loaded across a reset. Group 2 stays only when
        // group 4 is not loaded, as both live in table 0.
        freeResources( 60 );
        System.out.println( "*******************" );
        System.out.println( "!!!!!!!!!!!!!!!!!!!!" );
        GameScreen.initGameTables();
        HospitalSim.roomNameFrames = 75;
        GameScreen.messageLineCount = 0;
        if( HospitalSim.roomTileMap == null )
        {
            HospitalSim.roomTileMap = new int[ 542 ];
        }
        HospitalSim.currentFloor = -1;
        HospitalSim.currentRoomObjectCount = 0;
        HospitalSim.hourChanged = false;
        GameScreen.eventPopupRequests = 0;
        GameScreen.messagePromptFlags = 0;
        // Type 2 keeps every counter and only re-enters the main screen. A messageCount above 0 brings
        // the menu back; with help on, the help sequence also replays, and an alert is raised when
        // tutorialPhaseActive[1] is set.
        if( startMode == 2 )
        {
            loadRecord( 0, "8bithospv14" );
            HospitalSim.messageIconBlinking = false;
            HospitalSim.messagePopupPending = false;
            if( HospitalSim.messageCount > 0 )
            {
                HospitalSim.messageIconBlinking = true;
                if( HospitalSim.helpEnabled )
                {
                    runHelpSequence();
                    if( HospitalSim.tutorialPhaseActive[ 1 ] )
                    {
                        HospitalSim.messagePopupPending = true;
                    }
                }
            }
        }
        else
        {
            HospitalSim.hazardsCleared = 0;
            HospitalSim.problemsResolved = 0;
            HospitalSim.pairActionsPerDay = 3;
            HospitalSim.pairActionsUsed = 0;
            HospitalSim.unusedSavedFlag = false;
            HospitalSim.curedTypeMask = 0;
            HospitalSim.celebrityOutcomeTimer = 0;
            HospitalSim.help16Count = 0;
            HospitalSim.help3Timer = 0;
            HospitalSim.help20Timer = 0;
            HospitalSim.hiredRole1 = 0;
            HospitalSim.help15Timer = 0;
            HospitalSim.help1Timer = 0;
            HospitalSim.help7Timer = 0;
            HospitalSim.help4Timer = 0;
            HospitalSim.help8Timer = 0;
            HospitalSim.help26Timer = 0;
            HospitalSim.help10Timer = 0;
            HospitalSim.help9Timer = 0;
            HospitalSim.help12Timer = 0;
            HospitalSim.unusedSavedCounter = 0;
            HospitalSim.tutorialBuildCount = 0;
            HospitalSim.openProblemCount = 0;
            HospitalSim.daysSinceProblem = 0;
            HospitalSim.hospitalLevel = 0;
            HospitalSim.gameSpeed = 1;
            HospitalSim.secondsPerTick = 60;
            HospitalSim.walkSpeed = 12;
            HospitalSim.messageCount = 0;
            HospitalSim.messageDataLength = 0;
            HospitalSim.pageIndex = 0;
            for( int i = 0; i < 2; i++ )
            {
                HospitalSim.timedHelpShown[ i ] = false;
            }
            // helpShown and helpRead start null and must hold at least 32 entries before a fresh
            // game starts.
            for( int i = 0; i < 32; i++ )
            {
                HospitalSim.helpShown[ i ] = false;
                HospitalSim.helpRead[ i ] = false;
            }
            for( int i = 0; i < 2; i++ )
            {
                HospitalSim.tutorialPhaseActive[ i ] = false;
            }
            HospitalSim.uncuredToday = 0;
            for( int i = 0; i < 10; i++ )
            {
                HospitalSim.achievements[ i ] = false;
            }
            for( int i = 0; i < HospitalSim.balanceHistory.length; i++ )
            {
                HospitalSim.balanceHistory[ i ] = 0;
            }
            for( int i = 0; i < HospitalSim.scoreHistory.length; i++ )
            {
                HospitalSim.scoreHistory[ i ] = 0;
            }
            HospitalSim.celebrityCount = 0;
            HospitalSim.diagnosedTotal = 0;
            HospitalSim.currentScore = 0;
            HospitalSim.bestScore = 0;
            HospitalSim.reputation = 0;
            // The daily patient quota starts at PATIENT_QUOTAS[0], which is 10.
            HospitalSim.dailyPatientQuota = PATIENT_QUOTAS[ 0 ];
            HospitalSim.staffCount = 0;
            HospitalSim.activePatients = 0;
            // floorCount is set to 1 before these loops, so only floor 0 takes its room kinds from
            // defaultRoomTypes and has its entries initialized.
            HospitalSim.floorCount = 1;
            for( int i = 0; i < 32; i++ )
            {
                // defaultRoomTypes needs at least 32 values and roomData[0] at least 32 rooms.
                HospitalSim.roomData[ 0 ][ i ][ 0 ] = HospitalSim.defaultRoomTypes[ i ];
            }
            for( int floor = 0; floor < HospitalSim.floorCount; floor++ )
            {
                for( int room = 0; room < HospitalSim.roomData[ floor ].length; room++ )
                {
                    resetRoom( floor, room );
                }
            }
            closeHospital( false );
            GameScreen.enterRoom( 0, 0, true );
            addDefaultObject( 5, 5, 5, false, true );
            resetCalendar();
            HospitalSim.curedToday = 0;
            HospitalSim.patientsInDiagnosis = 0;
            HospitalSim.patientsInTreatment = 0;
            HospitalSim.treatmentsCompletedToday = 0;
            HospitalSim.closedCount = 0;
            HospitalSim.patientsLeftToday = 0;
            HospitalSim.arrivalsToday = 0;
            HospitalSim.sentToDiagnosisToday = 0;
            HospitalSim.sentToTreatmentToday = 0;
            // A fresh game starts with 20000 funds and a graph range of -2000 to 2000.
            HospitalSim.funds = 20000;
            HospitalSim.fundsIn = 0;
            HospitalSim.fundsOut = 0;
            resetLedger();
            for( int i = 0; i < 32; i++ )
            {
                HospitalSim.cureKnown[ i ] = false;
            }
            // This runs after tutorialPhaseActive was cleared above, so a fresh game with help on starts
            // with the first help step held.
            if( HospitalSim.helpEnabled )
            {
                HospitalSim.tutorialPhaseActive[ 0 ] = true;
            }
            HospitalSim.graphMin = -2000;
            HospitalSim.graphMax = 2000;
            saveRecord( 0, "8bithospv14" );
        }
        // Both paths end by clearing the same menu masks and rebuilding the entry labels.
        HospitalSim.menuTables[ 0 ][ 0 ][ 4 ] = 0;
        enableAllItems( 100 );
        enableAllItems( 102 );
        enableAllItems( 130 );
        enableAllItems( 110 );
        enableAllItems( 112 );
        enableAllItems( 111 );
        refreshEntryLabels();
        updateLevelFromBestScore();
    }

    /**
     * Clears the ledger that load() restores: the per-category amounts and counts of the current
     * and the previous day, and the income not yet paid out.
     */
    private static void resetLedger()
    {
        for( int i = 0; i < HospitalSim.curesByIllness.length; i++ )
        {
            HospitalSim.curesByIllness[ i ] = 0;
            HospitalSim.previousCuresByIllness[ i ] = 0;
        }
        for( int i = 0; i < HospitalSim.amountsByCategory.length; i++ )
        {
            HospitalSim.amountsByCategory[ i ] = 0;
            HospitalSim.previousAmountsByCategory[ i ] = 0;
        }
        HospitalSim.pendingIncome = 0;
    }

    /**
     * Releases the room specific sprites of group 0.
     */
    static void freeRoomSprites()
    {
        // Only the room-specific slots filled by loadRoomSprites are released; the base slots from
        // loadBaseSprites stay loaded.
        HospitalSim.spriteSheets[ 0 ][ 1 ] = GameCanvas.unloadImage( HospitalSim.spriteSheets[ 0 ][ 1 ] );
        for( int i = 0; i < 6; i++ )
        {
            HospitalSim.spriteSheets[ 0 ][ 6 + i ] = GameCanvas.unloadImage( HospitalSim.spriteSheets[ 0 ][ 6 + i ] );
        }
        HospitalSim.spriteSheets[ 0 ][ 7 ] = GameCanvas.unloadImage( HospitalSim.spriteSheets[ 0 ][ 7 ] );
        HospitalSim.spriteSheets[ 0 ][ 15 ] = GameCanvas.unloadImage( HospitalSim.spriteSheets[ 0 ][ 15 ] );
        HospitalSim.spriteSheets[ 0 ][ 9 ] = GameCanvas.unloadImage( HospitalSim.spriteSheets[ 0 ][ 9 ] );
        HospitalSim.spriteSheets[ 0 ][ 6 ] = GameCanvas.unloadImage( HospitalSim.spriteSheets[ 0 ][ 6 ] );
        HospitalSim.spriteSheets[ 0 ][ 11 ] = GameCanvas.unloadImage( HospitalSim.spriteSheets[ 0 ][ 11 ] );
        HospitalSim.spriteSheets[ 0 ][ 14 ] = GameCanvas.unloadImage( HospitalSim.spriteSheets[ 0 ][ 14 ] );
        HospitalSim.spriteSheets[ 0 ][ 16 ] = GameCanvas.unloadImage( HospitalSim.spriteSheets[ 0 ][ 16 ] );
        System.gc();
    }

    /**
     * Loads the sprites needed for the selected room type into group 0.
     */
    static void loadRoomSprites( int roomType, int floor, int room )
    {
        int firstObjectType = -1;
        // The slot type is read before any sprite changes, and only for types 1 and 2 when the
        // room's second value is above 0. Otherwise it stays -1 and the final step loads nothing.
        if( ( roomType == 2 || roomType == 1 ) && HospitalSim.roomData[ floor ][ room ][ 1 ] > 0 )
        {
            firstObjectType = HospitalSim.roomObjectRecords[ floor ][ room ][ 0 ];
        }
        advanceLoadingProgress();
        // Type 0 drops slot 2 before loading its own sprites.
        if( roomType == 0 )
        {
            HospitalSim.spriteSheets[ 0 ][ 2 ] = GameCanvas.unloadImage( HospitalSim.spriteSheets[ 0 ][ 2 ] );
        }
        switch( roomType )
        {
            case 0:
                cacheSprite( 0, 1, "/al" );
                cacheSprite( 0, 10, "/at" );
                break;
            case 1:
                cacheSprite( 0, 1, "/am" );
                cacheSprite( 0, 6, "/ar" );
                break;
            case 2:
                cacheSprite( 0, 8, "/au" );
                cacheSprite( 0, 9, "/av" );
                cacheSprite( 0, 1, "/an" );
                break;
            case 3:
                cacheSprite( 0, 1, "/aq" );
                cacheSprite( 0, 7, "/as" );
                break;
            case 4:
                cacheSprite( 0, 1, "/ao" );
                cacheSprite( 0, 7, "/as" );
                break;
            case 5:
                cacheSprite( 0, 1, "/ap" );
                break;
        }
        advanceLoadingProgress();
        if( roomType != 0 )
        {
            cacheSprite( 0, 11, "/aw" );
            cacheSprite( 0, 14, "/bj" );
            cacheSprite( 0, 16, "/bl" );
            advanceLoadingProgress();
        }
        if( roomType == 4 )
        {
            // Slot 15 is loaded only once and kept across later calls.
            if( HospitalSim.spriteSheets[ 0 ][ 15 ] == null )
            {
                cacheSprite( 0, 15, "/bk" );
            }
            advanceLoadingProgress();
        }
        if( firstObjectType == 21 || firstObjectType == 6 )
        {
            cacheSprite( 0, 14, "/bj" );
            advanceLoadingProgress();
        }
    }

    /**
     * Shows one room and optionally enters the main screen.
     */
    static void goToRoom( int floor, int room, boolean saveAfterwards )
    {
        HospitalSim.fullRedraw = true;
        // Transition frames restart only when the target differs from the current room. The
        // comparison uses the values held before GameScreen.enterRoom runs.
        if( HospitalSim.currentFloor != floor || HospitalSim.currentRoom != room )
        {
            HospitalSim.roomNameFrames = 75;
        }
        GameScreen.enterRoom( floor, room, true );
        if( saveAfterwards )
        {
            saveRecord( 0, "8bithospv14" );
        }
    }

    /**
     * Scrolls the view so the cursor stays inside the visible box, clamping the
     * target to the allowed range.
     */
    private static void scrollToCursor()
    {
        if( HospitalSim.roomData[ HospitalSim.currentFloor ][ HospitalSim.currentRoom ][ 0 ] == 0 )
        {
            // Only rooms of kind 0 scroll. The visible box spans rows viewTileX to viewTileX + visibleTileColumns -
            // 1 and columns viewTileY to viewTileY + visibleTileRows - 1, and nothing moves while the cursor
            // stays inside it.
            if( HospitalSim.cursorTileX < HospitalSim.viewTileX || HospitalSim.cursorTileX >= HospitalSim.viewTileX + HospitalSim.visibleTileColumns || HospitalSim.cursorTileY < HospitalSim.viewTileY || HospitalSim.cursorTileY >= HospitalSim.viewTileY + HospitalSim.visibleTileRows )
            {
                int row;
                // The row is clamped to cursorScrollMinX..cursorScrollMaxX with the upper bound applied last, so
                // cursorScrollMaxX wins if the bounds cross. Example: cursorTileX 3, cursorScrollMinX 5 and cursorViewOffsetX 2
                // give row 5 and scrollTileX 3.
                if( ( row = HospitalSim.cursorTileX ) < HospitalSim.cursorScrollMinX )
                {
                    row = HospitalSim.cursorScrollMinX;
                }
                if( row > HospitalSim.cursorScrollMaxX )
                {
                    row = HospitalSim.cursorScrollMaxX;
                }
                HospitalSim.scrollTileX = row - HospitalSim.cursorViewOffsetX;
                // Only the first origin coordinate is set; -1 is passed for the second.
                GameScreen.setViewOrigin( HospitalSim.scrollTileX, -1, false );
            }
        }
    }

    /**
     * Draws the room info panel: name, rating and, for room types 1 and 2, a
     * condition bar.
     */
    private static void drawRoomInfoPanel()
    {
        int kind = HospitalSim.roomData[ HospitalSim.currentFloor ][ HospitalSim.currentRoom ][ 0 ];
        // Rooms whose second value is 0 or less show no panel.
        if( HospitalSim.roomData[ HospitalSim.currentFloor ][ HospitalSim.currentRoom ][ 1 ] <= 0 )
        {
            return;
        }
        selectFont(1);
        TextStyle.alignment = 1;
        GameCanvas.textBuffer.setLength( 0 );
        GameCanvas.textBuffer.append( HospitalSim.entryLabels[ HospitalSim.currentFloor ][ HospitalSim.currentRoom ] );
        int boxWidth = GameCanvas.measureText( HospitalSim.font );
        boxWidth += 12;
        // The box is right-aligned to x 126 and is 12 pixels wider than the name.
        int boxX = 126 - boxWidth;
        GameScreen.drawBox( boxX, 2, boxWidth, 1 + HospitalSim.font.cellHeight + 1 + HospitalSim.spriteSheets[ 0 ][ 19 ].height + 10 );
        int centerX = boxX + ( boxWidth >> 1 );
        GameCanvas.drawText( HospitalSim.font, centerX, 3 );
        int rowY = 3 + ( HospitalSim.font.cellHeight + 1 );
        GameScreen.drawStatusIcon( 0, 4, getRatingLevel( HospitalSim.currentFloor, HospitalSim.currentRoom ), centerX + 6, rowY );
        if( kind == 2 || kind == 1 )
        {
            rowY += HospitalSim.spriteSheets[ 0 ][ 19 ].height + 1;
            int barX = boxX + 5;
            // The bar sits 6 pixels inside each side, so it is 12 pixels narrower than the box.
            // With a 40 pixel name the box is 52 wide at x 74 and the bar is 40 wide at x 80. A
            // condition of 50 then fills 20 pixels in opaque green over the black background.
            int barWidth = boxWidth - 10;
            barWidth -= 2;
            barX++;
            rowY++;
            GameCanvas.fillRect( barX, rowY, barWidth, 3, -16777216 );
            GameCanvas.fillRect( barX, rowY, HospitalSim.roomObjectRecords[ HospitalSim.currentFloor ][ HospitalSim.currentRoom ][ 1 ] * barWidth / 100, 3, -16711936 );
        }
    }

    /**
     * Computes the effective rate of one room from its assigned slots; room
     * type 0 averages its two slots. A low condition halves or cancels it.
     */
    private static int computeRating( int floor, int room )
    {
        int condition = 100;
        int roomRating = 0;
        int kind = HospitalSim.roomData[ floor ][ room ][ 0 ];
        if( HospitalSim.roomData[ floor ][ room ][ 1 ] > 0 )
        {
            // The condition replaces the default 100 only for kinds 1 and 2 with a positive second
            // value; short-circuit evaluation keeps the assignment from running in other cases. A
            // negative condition counts as 0.
            if( ( kind == 1 || kind == 2 ) && ( condition = HospitalSim.roomObjectRecords[ floor ][ room ][ 1 ] ) < 0 )
            {
                condition = 0;
            }
            int assignedStaff;
            if( kind != 0 && ( assignedStaff = HospitalSim.roomObjectRecords[ floor ][ room ][ 7 ] ) != -1 )
            {
                roomRating = efficiency( assignedStaff, floor, room );
            }
        }
        if( kind == 0 )
        {
            int count = 0;
            int slotNumber = 0;
            // Kind 0 reads two slots, at indices 19 and 31, and averages the rates of those that
            // are assigned; -1 marks an empty slot. Rates 60 and 40 give 50, one empty slot gives
            // the other's rate, and both empty give 0.
            for( int offset = 12; slotNumber < 2; offset += 12 )
            {
                int slotStaff;
                if( ( slotStaff = HospitalSim.roomObjectRecords[ floor ][ room ][ offset + 7 ] ) != -1 )
                {
                    count++;
                    roomRating += efficiency( slotStaff, floor, room );
                }
                slotNumber++;
            }
            if( count > 0 )
            {
                roomRating /= count;
            }
        }
        // A condition below 12 cancels the rate and one below 25 halves it. Kind 0 keeps 100, so
        // it is never reduced.
        if( condition < 12 )
        {
            roomRating = 0;
        }
        else if( condition < 25 )
        {
            roomRating >>= 1;
        }
        return roomRating;
    }

    /**
     * Maps the rating of one room to its display band.
     */
    static int getRatingLevel( int floor, int room )
    {
        // Rates 0..100 map linearly to -200..200 before banding: 0 gives -200, 50 gives 0 and 100
        // gives 200.
        return moodBand( -200 + 400 * computeRating( floor, room ) / 100 );
    }

    /**
     * Queues the timed help messages that are due and advances the help
     * timers.
     */
    private static void updateHelpTimers()
    {
        if( !HospitalSim.helpEnabled )
        {
            return;
        }
        for( int i = 0; i < 2; i++ )
        {
            // A message fires once, only while its timedHelpShown entry is unset, and only when (dayNumber,
            // clockHour, clockMinutes) has reached its TIMED_HELP_MESSAGES row. That means dayNumber is at least the
            // first value, and clockHour is above the second, or equal to it with clockMinutes at least the
            // third. Row 1 needs dayNumber >= 1 and either clockHour > 20, or clockHour 20 with clockMinutes >=
            // 30. The fourth column is not read here.
            if( !HospitalSim.timedHelpShown[ i ] && HospitalSim.dayNumber >= HospitalSim.TIMED_HELP_MESSAGES[ i ][ 0 ] && ( HospitalSim.clockHour > HospitalSim.TIMED_HELP_MESSAGES[ i ][ 1 ] || HospitalSim.clockHour == HospitalSim.TIMED_HELP_MESSAGES[ i ][ 1 ] && HospitalSim.clockMinutes >= HospitalSim.TIMED_HELP_MESSAGES[ i ][ 2 ] ) && tryStartMessageRecord( 2048 ) )
            {
                // messageDataLength is both the fill level and the next write index of messageData.
                HospitalSim.messageData[ HospitalSim.messageDataLength++ ] = i;
                HospitalSim.messagePopupPending = true;
                HospitalSim.timedHelpShown[ i ] = true;
                System.out.println( "NEW TIMED HELP MESSAGE: " + i );
            }
        }
        if( HospitalSim.helpEnabled )
        {
            // Each help timer runs only while strictly between 0 and its limit, so 0 means not
            // started and a value at the limit means done. On the step that would reach the limit
            // the increment is undone, and the timer waits just below it until tryUnlockHelp
            // accepts; only then is it pinned at the limit, which stops it for good. With
            // secondsPerTick 60, a timer started at 60 reaches 1200 after 19 updates.
            if( HospitalSim.help3Timer > 0 && HospitalSim.help3Timer < 1200 )
            {
                HospitalSim.help3Timer += HospitalSim.secondsPerTick;
                if( HospitalSim.help3Timer >= 1200 )
                {
                    HospitalSim.help3Timer -= HospitalSim.secondsPerTick;
                    if( tryUnlockHelp( 3 ) )
                    {
                        HospitalSim.help3Timer = 1200;
                    }
                }
            }
            if( HospitalSim.help1Timer > 0 && HospitalSim.help1Timer < 1200 )
            {
                HospitalSim.help1Timer += HospitalSim.secondsPerTick;
                if( HospitalSim.help1Timer >= 1200 )
                {
                    HospitalSim.help1Timer -= HospitalSim.secondsPerTick;
                    if( tryUnlockHelp( 1 ) )
                    {
                        HospitalSim.help1Timer = 1200;
                        // Finishing this timer also arms celebCountdown.
                        HospitalSim.celebCountdown = 1;
                    }
                }
            }
            if( HospitalSim.help15Timer > 0 && HospitalSim.help15Timer < 1200 )
            {
                HospitalSim.help15Timer += HospitalSim.secondsPerTick;
                if( HospitalSim.help15Timer >= 1200 )
                {
                    HospitalSim.help15Timer -= HospitalSim.secondsPerTick;
                    if( tryUnlockHelp( 15 ) )
                    {
                        HospitalSim.help15Timer = 1200;
                    }
                }
            }
            // This timer ends at help7TimerLimit, which is 600 unless changed, so it finishes in half
            // the updates of the 1200 timers.
            if( HospitalSim.help7Timer > 0 && HospitalSim.help7Timer < HospitalSim.help7TimerLimit )
            {
                HospitalSim.help7Timer += HospitalSim.secondsPerTick;
                if( HospitalSim.help7Timer >= HospitalSim.help7TimerLimit )
                {
                    HospitalSim.help7Timer -= HospitalSim.secondsPerTick;
                    if( tryUnlockHelp( 7 ) )
                    {
                        HospitalSim.help7Timer = HospitalSim.help7TimerLimit;
                    }
                }
            }
            if( HospitalSim.help4Timer > 0 && HospitalSim.help4Timer < 1200 )
            {
                HospitalSim.help4Timer += HospitalSim.secondsPerTick;
                if( HospitalSim.help4Timer >= 1200 )
                {
                    HospitalSim.help4Timer -= HospitalSim.secondsPerTick;
                    if( tryUnlockHelp( 4 ) )
                    {
                        HospitalSim.help4Timer = 1200;
                    }
                }
            }
            if( HospitalSim.help8Timer > 0 && HospitalSim.help8Timer < 1200 )
            {
                HospitalSim.help8Timer += HospitalSim.secondsPerTick;
                if( HospitalSim.help8Timer >= 1200 )
                {
                    HospitalSim.help8Timer -= HospitalSim.secondsPerTick;
                    if( tryUnlockHelp( 8 ) )
                    {
                        HospitalSim.help8Timer = 1200;
                    }
                }
            }
            if( HospitalSim.help10Timer > 0 && HospitalSim.help10Timer < 1200 )
            {
                HospitalSim.help10Timer += HospitalSim.secondsPerTick;
                if( HospitalSim.help10Timer >= 1200 )
                {
                    HospitalSim.help10Timer -= HospitalSim.secondsPerTick;
                    if( tryUnlockHelp( 10 ) )
                    {
                        HospitalSim.help10Timer = 1200;
                    }
                }
            }
            if( HospitalSim.help9Timer > 0 && HospitalSim.help9Timer < 1200 )
            {
                HospitalSim.help9Timer += HospitalSim.secondsPerTick;
                if( HospitalSim.help9Timer >= 1200 )
                {
                    HospitalSim.help9Timer -= HospitalSim.secondsPerTick;
                    if( tryUnlockHelp( 9 ) )
                    {
                        HospitalSim.help9Timer = 1200;
                        // Finishing this timer resets freePlayDay, and sets dailyPatientQuota back to
                        // the first PATIENT_QUOTAS value, 10.
                        HospitalSim.freePlayDay = 1;
                        HospitalSim.dailyPatientQuota = PATIENT_QUOTAS[ 0 ];
                    }
                }
            }
            // The limit here is 600, unlike the 1200 of most timers.
            if( HospitalSim.help26Timer > 0 && HospitalSim.help26Timer < 600 )
            {
                HospitalSim.help26Timer += HospitalSim.secondsPerTick;
                if( HospitalSim.help26Timer >= 600 )
                {
                    HospitalSim.help26Timer -= HospitalSim.secondsPerTick;
                    if( tryUnlockHelp( 26 ) )
                    {
                        HospitalSim.help26Timer = 600;
                        // Finishing this timer starts the help sequence.
                        runHelpSequence();
                    }
                }
            }
            if( HospitalSim.help12Timer > 0 && HospitalSim.help12Timer < 1200 )
            {
                HospitalSim.help12Timer += HospitalSim.secondsPerTick;
                if( HospitalSim.help12Timer >= 1200 )
                {
                    HospitalSim.help12Timer -= HospitalSim.secondsPerTick;
                    if( tryUnlockHelp( 12 ) )
                    {
                        HospitalSim.help12Timer = 1200;
                    }
                }
            }
            if( HospitalSim.help20Timer > 0 && HospitalSim.help20Timer < 1200 )
            {
                HospitalSim.help20Timer += HospitalSim.secondsPerTick;
                if( HospitalSim.help20Timer >= 1200 )
                {
                    HospitalSim.help20Timer -= HospitalSim.secondsPerTick;
                    if( tryUnlockHelp( 20 ) )
                    {
                        HospitalSim.help20Timer = 1200;
                    }
                }
            }
        }
    }

    private static void tick(boolean forceCloseRequested) {
        GameScreen.clearTopArea();

        GameScreen.drawRoomMap();

        // Forced closed while tutorial help 9 is shown and help 23 is not.
        if (helpEnabled && helpShown[9] && !helpShown[23]) {
            forceCloseRequested = true;
        }

        boolean dayEnded = checkEndOfDay();

        lastForceCloseRequested = forceCloseRequested;

        if (!forceCloseRequested && !dayEnded) {
            resetRoomFlags();

            if (GameScreen.queuedMessageCount == 0) {
                updateHelpTimers();
            }

            // queuedMessageCount is read again after updateHelpTimers, so the update sequence runs only if
            // it is still zero.
            if (GameScreen.queuedMessageCount == 0) {
                updateAllStaff();
                updatePatients();
                updateHazards();
                GameScreen.updateEvents();
            }
        }

        GameScreen.drawCharacters();

        GameCanvas.setViewport(0, 0, 128, 149, 0, 0);
        if (floorMapCursorRoom == -1 && floorMapSlideOffset == 0) {
            GameScreen.drawMoneyHud(forceCloseRequested);
        }

        if (!forceCloseRequested) {
            if (dayEnded) {
                return;
            }
            advanceClock();

            if (hourChanged) {
                if (helpShown[31] || !helpEnabled) {
                    // Only fires once every staff member has a non-zero value in field 21
                    boolean noRoleZeroStaff = true;
                    // With no staff the loop never runs and the sound plays. It also plays
                    // again on every tick while the condition holds.
                    for (int staffIndex = 0; staffIndex < staffCount; staffIndex++) {
                        if (staffRecords[staffIndex][21] == 0) {
                            noRoleZeroStaff = false;
                        }
                    }
                    if (noRoleZeroStaff) {
                        postMessage(183, true, false);
                    }
                }
            }
        }
    }

    private static void clearStaleLinks() {
        for (int floor = 0; floor < floorCount; floor++) {
            for (int room = 0; room < roomData[floor].length; room++) {
                if (roomData[floor][room][1] > 0) {
                    int type = roomData[floor][room][0];
                    int linkedPatient = roomData[floor][room][2];
                    // A room with no link (-1) counts as satisfied. Otherwise the linked patient
                    // must still appear in some slot, or types other than 0 and 4 lose the link
                    // below.
                    int linkFound = (linkedPatient == -1) ? 1 : 0;

                    int objectOffset = 0;
                    for (int objectIndex = 0; objectIndex < roomData[floor][room][1]; objectIndex++) {
                        for (int patientField = 8; patientField < 11; patientField++) {
                            int patientIndex = roomObjectRecords[floor][room][objectOffset + patientField];
                            if (patientIndex != -1) {
                                if (patientIndex == linkedPatient) {
                                    linkFound = 1;
                                }

                                // A patient listed in this slot whose field 7 names a different
                                // slot has moved on, so the stale entry is cleared.
                                if (patients[patientIndex][7] != objectIndex) {
                                    roomObjectRecords[floor][room][objectOffset + patientField] = -1;

                                    // Slot field 11 holds the offset (8 to 10) of the linked
                                    // entry. If it pointed at the entry just cleared, both that
                                    // link and the room link in roomData field 2 are dropped.
                                    int linkSlot = roomObjectRecords[floor][room][objectOffset + 11];
                                    if (linkSlot == patientField) {
                                        roomObjectRecords[floor][room][objectOffset + 11] = -1;
                                        roomData[floor][room][2] = -1;
                                    }
                                }
                            }
                        }
                        objectOffset += 12; // values per slot
                    }

                    if (type != 0 && type != 4 && linkFound == 0) {
                        roomData[floor][room][2] = -1;
                    }
                }
            }
        }
    }

    private static void animateAllObjects() {
        for (int floor = 0; floor < floorCount; floor++) {
            for (int room = 0; room < roomData[floor].length; room++) {
                for (int objectIndex = 0; objectIndex < roomData[floor][room][1]; objectIndex++) {
                    animateSlot(floor, room, objectIndex);
                }
            }
        }
    }

    private static boolean checkBreakdowns() {
        for (int floor = 0; floor < floorCount; floor++) {
            for (int room = 0; room < roomData[floor].length; room++) {
                int objectOffset = 0;
                int type = roomData[floor][room][0];

                for (int objectIndex = 0; objectIndex < roomData[floor][room][1]; objectIndex++) {
                    if (type == 1 || type == 2) {
                        // A negative field 1 is a countdown that grows more negative once per
                        // call. It starts at -1, set at the end of the zero branch, so the timeout
                        // fires about 300 calls later.
                        if (roomObjectRecords[floor][room][objectOffset + 1] < 0) {
                            roomObjectRecords[floor][room][objectOffset + 1]--;

                            if (roomObjectRecords[floor][room][objectOffset + 1] < -300) {
                                int removedObject = objectIndex;
                                int objectType = roomObjectRecords[floor][room][objectOffset + 0];

                                // Slot kinds 7 and 8 name the object to remove in field 6 instead
                                // of using the slot index.
                                if (objectType == 7 || objectType == 8) {
                                    removedObject = roomObjectRecords[floor][room][objectOffset + 6];
                                }

                                removeObject(removedObject, floor, room);

                                resetRoom(currentFloor, currentRoom);

                                int lineIndex;
                                // After this loop lineIndex equals labels[83].length, which is then
                                // passed to removeCurrentObject. messageLines must hold one more
                                // line than the label, for the room name.
                                for (lineIndex = 0; lineIndex < labels[83].length; lineIndex++) {
                                    GameScreen.messageLines[lineIndex].setLength(0);
                                    GameScreen.messageLines[lineIndex].append(labels[83][lineIndex]);
                                }
                                int lineCount = labels[83].length;
                                GameScreen.messageLines[lineCount].setLength(0);
                                GameScreen.messageLines[lineCount++].append(entryLabels[floor][room]);
                                GameScreen.playSound(3);
                                GameScreen.openMessageBox(lineCount);

                                if (floor == currentFloor && room == currentRoom) {
                                    removeCurrentObject(lineIndex);
                                    resetRoom(currentFloor, currentRoom);
                                    changeScreenState(51);
                                }

                                // Only one timeout or release is handled per call. The caller
                                // stops input handling for the frame when this returns true.
                                return true;
                            }
                        } else if (roomObjectRecords[floor][room][objectOffset + 1] == 0) {
                            boolean occupied = false;
                            for (int patientField = 8; patientField < 11; patientField++) {
                                if (roomObjectRecords[floor][room][objectOffset + patientField] != -1) {
                                    occupied = true;
                                }
                            }

                            // The slot is released only when all three patient entries (8 to 10)
                            // are empty. The patient in field 7 then gets event 1.
                            if (!occupied) {
                                int staffIndex = roomObjectRecords[floor][room][objectOffset + 7];
                                if (staffIndex != -1) {
                                    stepOutOfSlot(staffRecords[staffIndex], 1);
                                    releaseObjectUser(floor, room, objectIndex);
                                    setAction(staffRecords[staffIndex], 1);
                                }

                                for (int lineIndex = 0; lineIndex < labels[82].length; lineIndex++) {
                                    GameScreen.messageLines[lineIndex].setLength(0);
                                    GameScreen.messageLines[lineIndex].append(labels[82][lineIndex]);
                                }
                                int lineCount = labels[82].length;
                                GameScreen.messageLines[lineCount].setLength(0);
                                GameScreen.messageLines[lineCount++].append(entryLabels[floor][room]);
                                GameScreen.openMessageBox(lineCount);
                                // Moving field 1 from 0 to -1 starts the countdown handled by the
                                // branch above.
                                roomObjectRecords[floor][room][objectOffset + 1]--;
                                return true;
                            }
                        }
                    }
                    objectOffset += 12; // values per slot
                }
            }
        }
        return false;
    }

    private static void processRoomInput() {
        int freeJanitorFound = 0;
        int janitorCount = 0;
        int celebritiesInRoom = 0;

        if (roomData[currentFloor][currentRoom][0] == 4) {
            int roomStatus = roomData[currentFloor][currentRoom][7];

            for (int staffIndex = 0; staffIndex < staffCount; staffIndex++) {
                if (staffRecords[staffIndex][21] == 3) {
                    janitorCount++;

                    if (isJanitorFree(staffIndex)) {
                        freeJanitorFound = 1;
                    }
                }
            }

            for (int patient = 0; patient < activePatients; patient++) {
                if (patients[patient][40] == 1 && patients[patient][0] == currentFloor && patients[patient][1] == currentRoom) {
                    celebritiesInRoom++;
                }
            }

            // For room type 4, field 7 holds a status. A waiting status of 3 becomes 2 once any
            // illness-3 patient is ready, and drops to 0 when no patient with field 40 set is in
            // this room.
            if (roomStatus == 3 && freeJanitorFound != 0) {
                roomStatus = 2;
            }
            if (celebritiesInRoom <= 0) {
                roomStatus = 0;
            }

            roomData[currentFloor][currentRoom][7] = roomStatus;
        }

        int celebrityWaiting = (roomData[currentFloor][currentRoom][7] == 2) ? 1 : 0;
        int cursorIcon = celebrityWaiting != 0 ? 132 : 35;

        if (helpEnabled) {
            for (int buttonIndex = 0; buttonIndex < 2; buttonIndex++) {
                if (tutorialPhaseActive[buttonIndex] && menuTables[playMenuIndex][0][4] != 0
                        && menuTables[playMenuIndex][0][4] != playMenuAllRowsMask) {
                    cursorIcon = 35;
                    // blink
                    if ((GameCanvas.frameCount & 0xf) > 7) {
                        cursorIcon = -1;
                    }
                    break;
                }
            }
        }

        requestSoftkeys(cursorIcon, 79);

        animateAllObjects();
        clearStaleLinks();

        if (checkBreakdowns()) {
            return;
        }

        if (messagePopupPending) {
            changeScreenState(84);
            update();
            return;
        }

        showHelpIfNeeded();

        if (isKeyPressed(64)) {
            changeScreenState(140);
        } else if (isKeyPressed(32)) {
            if (celebrityWaiting != 0) {
                // Re-checked because showHelpIfNeeded runs between computing celebrityWaiting and this test.
                if (roomData[currentFloor][currentRoom][7] == 2) {
                    if (janitorCount != 0) {
                        boolean found = false;
                        for (int staffIndex = 0; staffIndex < staffCount; staffIndex++) {
                            if (isJanitorFree(staffIndex)) {
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            roomData[currentFloor][currentRoom][7] = 1;
                        } else {
                            roomData[currentFloor][currentRoom][7] = 3;
                            postMessage(53, true, false);
                        }
                    } else {
                        roomData[currentFloor][currentRoom][7] = 3;
                        postMessage(52, true, false);
                    }
                }
            } else {
                changeScreenState(100);
            }
        } else {
            boolean shortcutsEnabled = true;
            if (helpEnabled && !helpShown[31]) {
                shortcutsEnabled = false;
            }
            if (shortcutsEnabled) {
                // key flag -> command
                final int[][] shortcutCommands = {{4096, 108}, {8192, 137}, {16384, 84}, {32768, 138}, {131072, 51},
                        {262144, 80}, {524288, 90}, {1048576, 91}};
                for (int shortcutIndex = 0; shortcutIndex < shortcutCommands.length; ++shortcutIndex) {
                    if (isKeyPressed(shortcutCommands[shortcutIndex][0])) {
                        // Keys are cleared before each command is dispatched.
                        GameCanvas.pressedKeys = 0;
                        changeScreenState(shortcutCommands[shortcutIndex][1]);
                    }
                }
            }
        }

        boolean gridLocked = false;

        // Until tutorial help 9 is shown the grid is kept closed and cannot be opened.
        if (helpEnabled && !helpShown[9]) {
            floorMapCursorRoom = -1;
            gridLocked = true;
        }

        if (floorMapCursorRoom == -1) {
            updateTargetCursor(true);
        }

        if (floorMapCursorRoom == -1) {
            if (!gridLocked) {
                if (helpEnabled && !helpShown[23] && GameCanvas.pressedKeys != 0
                        && (GameCanvas.pressedKeys & ~0x80002) != 0) {
                    postMessage(68, true, true);
                }

                if (isKeyPressed(524290)) {
                    floorMapCursorRoom = currentRoom;
                    fullRedraw = true;
                }
            }
        } else {
            if (isKeyPressed(65552)) {
                if (floorMapCursorRoom != currentRoom) {
                    GameCanvas.pressedKeys = 0;

                    if (helpEnabled && helpShown[9] && !helpShown[23] && roomData[currentFloor][floorMapCursorRoom][1] == 0) {
                        postMessage(179, true, true);
                    } else {
                        // Rooms with no slots are entered with the third argument false, and then
                        // get fresh labels and menus.
                        boolean roomEmpty = roomData[currentFloor][floorMapCursorRoom][1] <= 0;

                        tryUnlockHelp(23);
                        goToRoom(currentFloor, floorMapCursorRoom, !roomEmpty);

                        if (roomData[currentFloor][floorMapCursorRoom][0] != 0) {
                            fullRedraw = true;

                            if (roomEmpty) {
                                refreshEntryLabels();
                                openBuildMenu();
                            }
                        }
                        buildTargetList(-1, -1);
                    }
                }
                floorMapCursorRoom = -1;
            }

            if (isKeyPressed(32772)) {
                // The room grid is 4 rows of 8 (0 to 31). Left wraps within the row, for example
                // 16 becomes 23. The clamp keeps the result at 31 or below.
                int rowStart = ((floorMapCursorRoom / 8) * 8);
                floorMapCursorRoom %= 8;
                floorMapCursorRoom--;
                if (floorMapCursorRoom < 0) {
                    floorMapCursorRoom = 7;
                }
                floorMapCursorRoom += rowStart;
                if (floorMapCursorRoom >= 32) {
                    floorMapCursorRoom = 31;
                }

                fullRedraw = true;
                // 0xaa00f is the union of the four direction masks 32772, 131080, 8193 and 524290.
                // Clearing them stops the other direction handlers below from acting on the same
                // press.
                GameCanvas.pressedKeys &= ~0xaa00f;
            }

            if (isKeyPressed(131080)) {
                int rowStart = ((floorMapCursorRoom / 8) * 8);
                // Right from 31 wraps to 24, the start of the last row. Otherwise it wraps within
                // the row, for example 15 becomes 8.
                if (floorMapCursorRoom >= 31) {
                    floorMapCursorRoom = rowStart;
                } else {
                    floorMapCursorRoom %= 8;
                    floorMapCursorRoom++;
                    if (floorMapCursorRoom >= 8) {
                        floorMapCursorRoom = 0;
                    }
                    floorMapCursorRoom += rowStart;
                }
                fullRedraw = true;
                GameCanvas.pressedKeys &= ~0xaa00f;
            }

            if (isKeyPressed(8193)) {
                GameCanvas.pressedKeys &= ~0xaa00f;

                boolean canMoveUp = true;
                if (helpEnabled && helpShown[9] && !helpShown[23] && floorMapCursorRoom < 8) {
                    canMoveUp = false;
                }

                if (canMoveUp) {
                    fullRedraw = true;

                    // Up from the top row leaves the grid (-1) and rebuilds the target list. The
                    // tutorial gate above blocks this while room 9 is unlocked and 23 is not.
                    floorMapCursorRoom -= 8;
                    if (floorMapCursorRoom < 0) {
                        floorMapCursorRoom = -1;
                        buildTargetList(-1, -1);
                    }
                }
            }

            // Down works only above the last row. With no grid open, the same key opens it on the
            // current room.
            if (floorMapCursorRoom < 24 && isKeyPressed(524290)) {
                fullRedraw = true;
                GameCanvas.pressedKeys &= ~0xaa00f;

                floorMapCursorRoom += 8;
            }
        }

        if (floorMapCursorRoom != -1 || floorMapSlideOffset != 0) {
            GameScreen.drawFloorMap(floorMapSlideOffset);
        }
    }

    /**
     * Row layout of targetList: [0] kind (0 object, 1 staff member, 4 quit), [1] index, [2] sort key.
     * The table needs room for currentRoomObjectCount plus staff in the room plus 1.
     */
    private static void buildTargetList(int selectId, int selectKind) {
        int selectedRow = -1;
        targetListCount = 0;

        if (currentFloor != 0 || currentRoom != 0) {
            for (int objectIndex = 0; objectIndex < currentRoomObjectCount; objectIndex++) {
                targetList[targetListCount][0] = 0;
                targetList[targetListCount][1] = objectIndex;
                targetList[targetListCount][2] = getObjectPlacement(objectIndex, 1);
                targetListCount += 1;
            }
        }

        // staff in the current room
        for (int staffIndex = 0; staffIndex < staffCount; staffIndex++) {
            if (currentFloor == staffRecords[staffIndex][0] && currentRoom == staffRecords[staffIndex][1]) {
                targetList[targetListCount][0] = 1;
                targetList[targetListCount][1] = staffIndex;
                targetList[targetListCount][2] = staffRecords[staffIndex][3];
                targetListCount += 1;
            }
        }

        GameScreen.sortRows(targetList, targetListCount, 2);

        // Quit room
        targetList[targetListCount][0] = 4;
        targetList[targetListCount][1] = 0;
        targetListCount++;

        if (targetListCount > 0) {
            selectedRow = 0;
        }

        targetListRow = 0;

        boolean targetNotFound = true;

        if (selectId != -1) {
            for (int row = 0; row < targetListCount; row++) {
                if (targetList[row][1] == selectId && targetList[row][0] == selectKind) {
                    targetNotFound = false;
                    selectedRow = row;
                }
            }
        }
        if (selectedRow != -1) {
            targetListRow = selectedRow;
            moveSelection(0);
        }

        // A target that is found selects its row and skips the nested updateTargetCursor call.
        if (targetNotFound) {
            updateTargetCursor(false);
        }
    }

    private static void updateTargetCursor(boolean draw) {
        int staffIndex;

        cursorOffsetX = 0;
        cursorOffsetY = 0;

        int selectedId = -1;
        int selectedKind = 0;
        if (targetListCount > 0) {
            selectedId = targetList[targetListRow][1];
            selectedKind = targetList[targetListRow][0];
        }

        if (isKeyPressed(163852) && selectedId >= 0) {
            buildTargetList(selectedId, selectedKind);
        }

        if (targetListCount > 0) {
            if (isKeyPressed(32772)) {
                moveSelection(-1);
                fullRedraw = true;
            } else if (isKeyPressed(131080)) {
                moveSelection(+1);
                fullRedraw = true;
            } else if (isKeyPressed(65552)) {
                if (targetList[targetListRow][0] == 4) {
                    changeScreenState(84);
                } else {
                    openTargetMenu(0);
                }
            } else if (targetList[targetListRow][0] == 1) {
                staffIndex = targetList[targetListRow][1];
                // staff member has left the current room
                if (staffRecords[staffIndex][0] != currentFloor || staffRecords[staffIndex][1] != currentRoom) {
                    buildTargetList(-1, -1);
                    updateTargetCursor(draw);
                    return;
                }

                cursorTileX = staffRecords[staffIndex][3];
                cursorTileY = staffRecords[staffIndex][4];
                scrollToCursor();

                cursorOffsetX = staffRecords[staffIndex][17];
            }
        } else {
            // With no entries the view centre is used. Room type 0 uses the fixed tile 12,4
            // instead.
            cursorTileX = mapTileColumns >> 1;
            cursorTileY = mapTileRows >> 1;

            if (roomData[currentFloor][currentRoom][0] == 0) {
                cursorTileX = 12;
                cursorTileY = 4;
            }

            scrollToCursor();
        }

        if (draw) {
            GameScreen.clearTopArea();

            if (targetList[targetListRow][0] == 4) {
                GameScreen.drawCursorIcon(2, 2,
                        5 + (spriteSheets[0][13].width >> 3),
                        8 + font.cellHeight + 5 + spriteSheets[0][13].height);
            } else {
                // Tile to pixel at 16 px per tile. The x offset of 8 centres the cursor and the y
                // offset of 16 puts it at the tile's bottom. For example, with cursorTileX 5 and
                // viewTileX 3, x is mapOffsetX + cursorOffsetX + 40.
                GameScreen.drawCursorIcon(2, 2,
                        mapOffsetX + cursorOffsetX + (cursorTileX - viewTileX) * 16 + 8,
                        mapOffsetY + cursorOffsetY + (cursorTileY - viewTileY) * 16 + 16);
            }

            GameCanvas.setViewport(0, 0, 128, 149, 0, 0);
        }
    }

    private static void moveSelection(int moveBy) {
        if (targetListCount == 0) {
            return;
        }

        // Wraps both ways. A moveBy of 0 just re-centres on the current row.
        int moveTo = targetListRow + moveBy;
        if (moveTo >= targetListCount) {
            moveTo = 0;
        }
        if (moveTo < 0) {
            moveTo = targetListCount - 1;
        }

        targetListRow = moveTo;
        int objectIndex = targetList[targetListRow][1];

        if (targetList[targetListRow][0] == 1) {
            cursorTileX = staffRecords[objectIndex][3];
            cursorTileY = staffRecords[objectIndex][4];
        } else {
            if (targetList[targetListRow][0] != 0) {
                // The quit row has no map position, so the scroll is left unchanged.
                return;
            }
            int objectType = getObjectPlacement(objectIndex, 0);
            int objectX = getObjectPlacement(objectIndex, 1);
            int objectY = getObjectPlacement(objectIndex, 2);

            int objectWidth = ObjectData.objectDefs[objectType][3];
            int objectHeight = ObjectData.objectDefs[objectType][4];

            // Objects are centred on their footprint. For example, x 4 and width 3 give 4 + 1 = 5.
            // Type 9 is centred horizontally on the view instead.
            cursorTileX = (objectX + (objectWidth >> 1));
            cursorTileY = (objectY + (objectHeight >> 1));

            if (objectType == 9) {
                cursorTileX = mapTileColumns >> 1;
            }
        }

        scrollToCursor();
    }

    private static void openTargetMenu(int moveBy) {
        if (moveBy != 0 && targetListCount <= 1) {
            return;
        }

        // Adding targetListCount keeps the modulo non-negative for moveBy -1. For example, row 0 of 5
        // becomes 4. This needs targetListCount above 0.
        targetListRow = (targetListRow + moveBy + targetListCount) % targetListCount;

        if (targetList[targetListRow][0] == 0) {
            selectedStaff = targetList[targetListRow][1];
            changeScreenState(150);
            return;
        }

        if (targetList[targetListRow][0] == 1) {
            selectedStaff = targetList[targetListRow][1];
            changeScreenState(151);
            cursorIndex = 0;
            staffListOrder[cursorIndex] = selectedStaff;
        }
    }

    private static void removeStaffMember(int staffIndex) {
        int objectSlot = staffRecords[staffIndex][7];

        int floor = staffRecords[staffIndex][0];
        int room = staffRecords[staffIndex][1];

        if (objectSlot != -1) {
            releaseObjectUser(floor, room, objectSlot);
        }

        // drop links from other staff members to this one
        for (int other = 0; other < staffCount; other++) {
            if (other == staffIndex) {
                continue;
            }
            int linkCleared = 0;
            // linkOffset steps 0 then 2, covering the link pairs 53/54 and 55/56. The index is cleared to
            // -1 and its paired value to 0.
            for (int linkOffset = 0, pairIndex = 0; pairIndex < 2; pairIndex++, linkOffset += 2) {
                int linkedStaff = staffRecords[other][53 + linkOffset];

                if (linkedStaff == staffIndex) {
                    linkCleared = 1;

                    staffRecords[other][53 + linkOffset] = -1;
                    staffRecords[other][54 + linkOffset] = 0;
                }
            }

            if (staffRecords[other][60] == staffIndex) {
                linkCleared = 1;
                staffRecords[other][60] = -1;
            }

            if (linkCleared == 1) {
                GameScreen.refreshStats(other);
            }
        }

        // Move the last staff member into the freed index
        int lastIndex = staffCount - 1;

        // Swap-remove: the last staff member's 71 fields overwrite the removed one, so indices stay
        // dense from 0 to staffCount-1. When staffIndex is the last index it copies onto itself and the
        // fixups below do nothing that matters.
        System.arraycopy(staffRecords[lastIndex], 0, staffRecords[staffIndex], 0, 71);

        int movedObjectSlot = staffRecords[staffIndex][7];
        int movedFloor = staffRecords[staffIndex][0];
        int movedRoom = staffRecords[staffIndex][1];

        if (movedObjectSlot != -1) {
            // The moved patient keeps its bed slot, but that slot's field 7 still holds the old
            // last index, so it is pointed at eli here.
            roomObjectRecords[movedFloor][movedRoom][movedObjectSlot * 12 + 7] = staffIndex;
        }

        // Every link to the old last index in fields 53, 55 or 60 is renamed to staffIndex. Index lastIndex
        // is skipped because it is about to fall off the end.
        for (int other = 0; other < lastIndex; other++) {
            if (other == staffIndex) {
                continue;
            }

            for (int linkOffset = 0, pairIndex = 0; pairIndex < 2; pairIndex++, linkOffset += 2) {
                int linkedStaff = staffRecords[other][53 + linkOffset];

                if (linkedStaff == lastIndex) {
                    staffRecords[other][53 + linkOffset] = staffIndex;
                }
            }

            if (staffRecords[other][60] == lastIndex) {
                staffRecords[other][60] = staffIndex;
            }
        }

        // Field 29 holds the patient's own index and must follow the move.
        staffRecords[staffIndex][29] = staffIndex;

        staffCount--;

        changeScreenState(30);
    }

    static void findRoomDoor(int roomType, boolean farSide) {
        roomEntryX = roomLayouts[roomType][0];
        roomEntryY = roomLayouts[roomType][1];

        // The entry row is one below the stored row.
        roomEntryY++;

        if (roomType != 0) {
            roomEntryX = roomLayouts[roomType][2];

            if (farSide) {
                // With farSide the entry x is field 6 - 1 - field 4. For example, 10 and 3 give 6.
                // Level 0 always uses field 0.
                roomEntryX = roomLayouts[roomType][6] - 1 - roomLayouts[roomType][4];
            }
        }
    }

    static void setAction(int[] person, int action) {
        switch (action) {
            case 7:
                System.out.println("patient [" + person[42] + "] joined reception queue");
                assignSlot(person, 60);
                break;
            case 8:
                // A negative illness uses a fixed 6000 instead of indexing the table.
                if (person[21] < 0) {
                    assignSlot(person, 6000);
                    break;
                }
                assignSlot(person, diagnosisDurations[person[21]]);
                break;
            case 9:
                if (person[21] < 0) {
                    assignSlot(person, 6000);
                    break;
                }
                assignSlot(person, treatmentDurations[person[21]]);
                break;
            case 12: {
                int targetFloor = person[23];
                int targetRoom = person[24];
                person[0] = targetFloor;
                person[1] = targetRoom;
                // Moves the patient into the room named by fields 23/24 and places it at that
                // room's entry. It then recurses with event 11, which sets the common state, so
                // this case returns.
                findRoomDoor(roomData[targetFloor][targetRoom][0], false);
                person[3] = roomEntryX;
                person[4] = roomEntryY;
                person[36] = 1;
                setAction(person, 11);
                return;
            }
            case 13:
                // already at the entrance: leave the hospital
                if (person[0] == 0 && person[1] == 0) {
                    departuresToday++;
                    illnessTable[person[21]][0]++;
                    dischargePatient(person);
                    return;
                }
                person[0] = 0;
                person[1] = 0;
                findRoomDoor(0, false);
                person[3] = roomEntryX;
                person[4] = roomEntryY;
                sendPatientHome(person);
                return;
            case 15: {
                int floor = person[23];
                int room = person[24];
                person[0] = floor;
                person[1] = room;
                int roomType = roomData[floor][room][0];
                placeInRoom(person, floor, room, 1);
                setAction(person, 1);
                if (roomType == 8) {
                    person[63] = 3600;
                }
                return;
            }
            case 19: {
                int hazard = person[6];
                if (hazard != -1) {
                    celebTable[hazard][4] = 2;
                }
                break;
            }
            case 20:
                person[61] = 1;
                break;
            default:
                break;
        }

        // Field 5 records the event, and 9 and 10 restart for it.
        person[5] = action;
        person[9] = 0;
        person[10] = 0;

        switch (action) {
            case 0:
                // Field 8 is 0 for event 0 unless fields 17 and 18 are both zero, 4 for event 1
                // and 11 for event 7. Everything else gets 8.
                if (person[17] == 0 && person[18] == 0) {
                    break;
                }
                person[8] = 0;
                return;
            case 1:
                person[8] = 4;
                return;
            case 7:
                person[8] = 11;
                return;
            default:
                break;
        }
        person[8] = 8;
    }

    private static void updateHazards() {
        for (int i = 0; i < celebCount; i++) {
            updateHazard(i);
        }
    }

    private static void updateAllStaff() {
        // Walks downward. If a patient is removed during the walk, removeStaffMember fills its index
        // from the end, and the downward walk has already visited that index.
        for (int staffIndex = staffCount - 1; staffIndex >= 0; staffIndex--) {
            updateStaffMember(staffIndex);
        }
    }

    static boolean isPaired(int staffIndex) {
        // Active needs one of bits 2 to 6 of field 54 set and a link in field 53.
        if ((staffRecords[staffIndex][54] & 0x7c) == 0 || partnerOf(staffIndex) == -1) {
            return false;
        }

        return true;
    }

    static int partnerOf(int staffIndex) {
        return staffRecords[staffIndex][53];
    }

private static boolean tryPair(int staffIndex) {
  int floor = staffRecords[staffIndex][0];
  int room = staffRecords[staffIndex][1];
  if (!isPaired(staffIndex)) {
    int bestScore = -1;
    int bestPartner = -1;
    for (int candidate = 0; candidate < staffCount; candidate++) {
      if ((candidate == staffIndex) || (staffRecords[candidate][0] != floor) || (staffRecords[candidate][1] != room)) {
        continue;
      }
      int candidateRating;
      if ((candidateRating = pairScore(candidate, staffIndex)) == -1) {
        continue;
      }
      int rating;
      if ((rating = pairScore(staffIndex, candidate)) == -1) {
        continue;
      }
      // An already active candidate is taken only if it rates this member at 6 or more. Given the
      // scores pairScore yields, that means at least one target match.
      if (isPaired(candidate) && candidateRating < 6) {
        continue;
      }
      // Candidates are ranked by how this member rates them; on equal scores the earlier index is
      // kept.
      if ((bestPartner == -1) || (rating > bestScore)) {
        bestScore = rating;
        bestPartner = candidate;
      }
    }

    if (bestPartner != -1) {
      requestPairing(staffIndex, bestPartner);
      // Zeroing field 63 on both ends the type-8 room countdown for both. The caller then moves
      // this member to state 1.
      staffRecords[staffIndex][63] = 0;
      staffRecords[bestPartner][63] = 0;
      return true;
    }
  }
  return false;
}

// Rates how well two staff members fit together; -1 if they cannot be paired.
private static int pairScore(int staffIndex, int candidate) {
  int problemMatches = 0;
  int score = 0;
  int sameTrait = 0;
  if ((staffIndex == -1) || (candidate == -1)) {
    return -1;
  }
  // A member already linked (field 60 not -1) cannot be paired again, nor can anyone another
  // member already points at.
  if (staffRecords[staffIndex][60] != -1) {
    return -1;
  }
  if (staffRecords[candidate][60] != -1) {
    return -1;
  }
  if (((isPaired(staffIndex)) && (partnerOf(staffIndex) == candidate))) {
    return -1;
  }
  for (int other = 0; other < staffCount; other++) {
    if (staffRecords[other][60] == candidate) {
      return -1;
    }
  }

  int staffTrait = staffRecords[staffIndex][45];
  int candidateTrait = staffRecords[candidate][45];
  if (staffTrait == candidateTrait) {
    sameTrait++;
  }
  int candidateProblem;
  if ((candidateProblem = getProblem(candidate)) != -1) {
    if (staffTrait == candidateProblem) {
      problemMatches++;
    }
  }
  int staffProblem;
  if ((staffProblem = getProblem(staffIndex)) != -1) {
    if (candidateTrait == staffProblem) {
      problemMatches++;
    }
  }
  if (problemMatches != 0) {
    problemMatches *= 20;
  }
  if ((problemMatches > 0) || (sameTrait > 0)) {
    // Each mutual target match is multiplied by 20 twice, so it is worth 400 and outweighs the
    // single point for an equal field 45. One match plus equal values gives 401, and two matches
    // give 800. With neither the score is 0, which is not -1, so the pair can still be linked.
    score = (problemMatches * 20) + sameTrait;
  }
  return score;
}

private static void requestPairing(int staffIndex, int partner) {
  // Links are stored on both sides. The four values are queued only if tryStartMessageRecord(2) allows it,
  // but the link is made either way.
  staffRecords[staffIndex][60] = partner;
  staffRecords[partner][60] = staffIndex;
  if (tryStartMessageRecord(2)) {
    messageData[messageDataLength++] = staffRecords[staffIndex][31];
    messageData[messageDataLength++] = staffRecords[staffIndex][32];
    messageData[messageDataLength++] = staffRecords[partner][31];
    messageData[messageDataLength++] = staffRecords[partner][32];
  }
}

static boolean isProblemSolvedBy(int staffIndex, int helper) {
  if ((!hasProblem(staffIndex)) || (helper == -1)) {
    return false;
  }
  // Field 43 of staffIndex is tested against both fields 45 and 46 of helper.
  for (int traitSlot = 0; traitSlot < 2; traitSlot++) {
    if (traitMatchesProblem(staffRecords[staffIndex][43], staffRecords[helper][45 + traitSlot])) {
      return true;
    }
  }

  return false;
}

private static boolean traitMatchesProblem(int problem, int trait) {
  int traitProblem;
  if ((traitProblem = GameScreen.slotToIndex(trait)) == -1) {
    return false;
  }
  if (traitProblem == problem) {
    return true;
  }
  return false;
}

static void resolveProblem(int staffIndex) {
  if (hasProblem(staffIndex)) {
    // Only the first 10 calls with a valid target are counted; every later one calls
    // unlockGoal(7). The target is cleared in all cases.
    if (problemsResolved < 10) {
      problemsResolved++;
    } else {
      unlockGoal(7);
    }
  }
  clearProblem(staffIndex);
}

static void recomputeMood(int staffIndex) {
  staffRecords[staffIndex][38] = staffRecords[staffIndex][39] + staffRecords[staffIndex][40];
  // The result is clamped to -200..200, the range efficiency expects. A value below 1 in field 70
  // overrides it with a fixed 100.
  if (staffRecords[staffIndex][38] < -200) {
    staffRecords[staffIndex][38] = -200;
  }
  if (staffRecords[staffIndex][38] > 200) {
    staffRecords[staffIndex][38] = 200;
  }
  if (staffRecords[staffIndex][70] < 1) {
    staffRecords[staffIndex][38] = 100;
  }
}

private static boolean isSpotOccupied(int person[]) {
  int floor = person[0];
  int room = person[1];
  int recordKind = person[22];
  int selfIndex = person[29];
  for (int staff = 0; staff < staffCount; staff++) {
    // The record itself is recognised by index person[29] together with a matching field 22 and
    // skipped; the same index is tested in both arrays.
    if ((staff == selfIndex) && (staffRecords[staff][22] == recordKind)) {
      continue;
    }
    // Records with field 5 at 0 never count. A duplicate needs fields 0, 1, 3 and 4 all equal.
    if (staffRecords[staff][5] == 0) {
      continue;
    }
    if (staffRecords[staff][0] != floor) {
      continue;
    }
    if (staffRecords[staff][1] != room) {
      continue;
    }
    if (staffRecords[staff][3] != person[3]) {
      continue;
    }
    if (staffRecords[staff][4] == person[4]) {
      return true;
    }
  }

  for (int patient = 0; patient < activePatients; patient++) {
    if ((patient == selfIndex) && (patients[patient][22] == recordKind)) {
      continue;
    }
    if (patients[patient][5] == 0) {
      continue;
    }
    if (patients[patient][0] != floor) {
      continue;
    }
    if (patients[patient][1] != room) {
      continue;
    }
    if (patients[patient][3] != person[3]) {
      continue;
    }
    if (patients[patient][4] == person[4]) {
      return true;
    }
  }

  return false;
}

private static void updateStaffMember(int staffIndex) {
    final int floor, room, type;
    int i;
    floor = staffRecords[staffIndex][0];
    room = staffRecords[staffIndex][1];
    type = staffRecords[staffIndex][21];
    // A pending countdown in field 67 suspends every other update. When it runs out, the record is
    // reset to 0,0 in state 1 and bit 0x10 of field 65 is set for the dialog pass below.
    if(staffRecords[staffIndex][67] > 0) {
        staffRecords[staffIndex][67] -= secondsPerTick;
        if(staffRecords[staffIndex][67] <= 0) {
            staffRecords[staffIndex][67] = 0;
            staffRecords[staffIndex][5] = 1;
            staffRecords[staffIndex][65] |= 0x10;
            staffRecords[staffIndex][0] = 0;
            staffRecords[staffIndex][1] = 0;
            placeInRoom(staffRecords[staffIndex], 0, 0, 1);
        }
        return;
    }
    if(GameScreen.messageLineCount == 0 && (i = staffRecords[staffIndex][65]) > 0) {
        GameCanvas.textBuffer.setLength(0);
        appendStaffName(staffIndex);
        GameScreen.messageLines[2].setLength(0);
        GameScreen.messageLines[2].append(GameCanvas.textBuffer);
        // Bit 0x10 replaces lines 0 and 1 with labels[137] once and is then cleared.
        if((i & 0x10) != 0) {
            for(int j = 0; j < 2; j++) {
                GameScreen.messageLines[j].setLength(0);
                GameScreen.messageLines[j].append(labels[137][j]);
            }
            staffRecords[staffIndex][65] &= ~0x10;
        }
        GameScreen.messageLines[1].append(':');
        GameScreen.openMessageBox(3);
    }
    // Subtracting 43200 instead of zeroing keeps any overshoot. Field 35 grows by one per step up
    // to staffTypeRanges[type][3] and scales the work done in state 2.
    if(staffRecords[staffIndex][67] <= 0 && staffRecords[staffIndex][64] >= 43200) {
        staffRecords[staffIndex][64] -= 43200;
        staffRecords[staffIndex][35]++;
        if(staffRecords[staffIndex][35] >= staffTypeRanges[type][3])
            staffRecords[staffIndex][35] = staffTypeRanges[type][3];
    }
    if(staffRecords[staffIndex][68] > 0)
        staffRecords[staffIndex][68] -= secondsPerTick;
    // In a type-8 room field 63 counts down by one per call, not by secondsPerTick, with a pairing
    // attempt each time. At zero the member returns to state 1.
    if(floor < floorCount && roomData[floor][room][0] == 8 && staffRecords[staffIndex][63] > 0) {
        tryPair(staffIndex);
        if(staffRecords[staffIndex][63] > 0) {
            staffRecords[staffIndex][63]--;
            return;
        }
        setAction(staffRecords[staffIndex], 1);
        return;
    }
    // Staff of type 2 skip the room check.
    if(staffRecords[staffIndex][21] != 2)
        updateRoomTimer(floor, room, staffRecords[staffIndex], false);
    switch(staffRecords[staffIndex][5]) {
        case 0:
            if((floor != currentFloor || room != currentRoom) && staffRecords[staffIndex][13] == 1) {
                placeInRoom(staffRecords[staffIndex], floor, room, 1);
                setAction(staffRecords[staffIndex], 1);
                return;
            }
                if(staffRecords[staffIndex][21] == 2 && !isTileFree(staffRecords[staffIndex][11], staffRecords[staffIndex][12])) {
                    setAction(staffRecords[staffIndex], 1);
                    return;
                }
            walkStaffMember(staffIndex);
            return;

        case 1:
            if(type == 3) {
                if((i = staffRecords[staffIndex][6]) >= 0 && roomData[celebTable[i][8]][celebTable[i][9]][7] == 1) {
                    staffRecords[staffIndex][13] = 19;
                    staffRecords[staffIndex][11] = celebTable[i][0] + 1;
                    staffRecords[staffIndex][12] = celebTable[i][1];
                    setAction(staffRecords[staffIndex], 0);
                }
            } else if(staffRecords[staffIndex][21] == 1) {
                if(GameScreen.assignFreeObject(staffIndex))
                    return;
            } else if(staffRecords[staffIndex][21] == 2) {
                if(GameScreen.findFreeSpot(staffIndex))
                    return;
            } else if(staffRecords[staffIndex][21] == 4)
                startAssisting(staffIndex);
            else
                GameScreen.assignWork(staffIndex);
            if(staffRecords[staffIndex][5] == 1) {
                if(staffRecords[staffIndex][21] == 3) {
                    goToHazardRoom(staffIndex);
                    return;
                }
                int staffFloor = staffRecords[staffIndex][0];
                int staffRoom = staffRecords[staffIndex][1];
                if(staffRecords[staffIndex][21] == 4) {
                    findWorkToAssist(staffIndex);
                    return;
                }
                if(roomData[staffFloor][staffRoom][0] != 0) {
                    sendToRoom(staffIndex, 0, 0);
                    return;
                }
            }
            break;

        case 2:
            if(staffRecords[staffIndex][21] == 1) {
                if(staffRecords[staffIndex][7] != -1)
                    roomData[floor][room][6] = 3;
                staffRecords[staffIndex][2] += workAmount(secondsPerTick, staffIndex, -1, floor, room) * staffRecords[staffIndex][35];
                i = staffRecords[staffIndex][7] * 12;
                // Progress out of 21600 is shown as a percentage, e.g. 10800 gives 50; on
                // completion it is set to exactly 100.
                roomObjectRecords[floor][room][i + 1] = (100 * staffRecords[staffIndex][2]) / 21600;
                if(roomObjectRecords[floor][room][i + 1] < 0)
                    roomObjectRecords[floor][room][i + 1] = 0;
                if(roomObjectRecords[floor][room][i + 1] > 21600)
                    roomObjectRecords[floor][room][i + 1] = 21600;
                if(staffRecords[staffIndex][2] >= 21600) {
                    unlockGoal(2);
                    roomData[floor][room][6] = 0;
                    roomObjectRecords[floor][room][i + 1] = 100;
                    stepOutOfSlot(staffRecords[staffIndex], 1);
                    releaseObjectUser(floor, room, staffRecords[staffIndex][7]);
                    return;
                }
            } else
            if(staffRecords[staffIndex][21] == 2) {
                staffRecords[staffIndex][2] += workAmount(secondsPerTick, staffIndex, -1, floor, room) * staffRecords[staffIndex][35];
                if(staffRecords[staffIndex][2] >= 7200) {
                    setAction(staffRecords[staffIndex], 1);
                    removeTileObject(staffRecords[staffIndex][0], staffRecords[staffIndex][1], staffRecords[staffIndex][6]);
                    staffRecords[staffIndex][6] = -1;
                    return;
                }
            } else
            if(staffRecords[staffIndex][21] == 4) {
                stopAssisting(staffIndex);
                return;
            } else {
                operateMachine(staffIndex);
                return;
            }
            break;

        case 3:
        	operateMachine(staffIndex);
            break;

        case 17:
            staffRecords[staffIndex][61] += secondsPerTick;
            if(staffRecords[staffIndex][61] >= 10800) {
                if(staffRecords[staffIndex][21] == 1)
                    staffRecords[staffIndex][61] = 5;
                if(staffRecords[staffIndex][21] == 2)
                    staffRecords[staffIndex][61] = 5;
                setAction(staffRecords[staffIndex], 1);
            }
            break;

        case 19:
            if((i = staffRecords[staffIndex][6]) != -1 && celebTable[i][4] == 3) {
                int nextAction = 1;
                roomData[floor][room][7] = 0;
                // The next state is 20 when randomInRange(1, 100) returns 40 or less, otherwise 1.
                if(randomInRange(1, 100) <= 40)
                    nextAction = 20;
                staffRecords[staffIndex][6] = -1;
                setAction(staffRecords[staffIndex], nextAction);
            }
            break;

        case 20:
            if(type == 3) {
                staffRecords[staffIndex][61] += secondsPerTick;
                if(staffRecords[staffIndex][61] >= 3600) {
                    // The entry is removed once 3600 has accumulated, whether or not the event
                    // could be queued.
                    if(tryStartMessageRecord(0x200000)) {
                        messageData[messageDataLength++] = staffRecords[staffIndex][31];
                        messageData[messageDataLength++] = staffRecords[staffIndex][32];
                        messageData[messageDataLength++] = randomInRange(0, 2);
                        messagePopupPending = true;
                    }
                    removeStaffMember(staffIndex);
                }
            }
            break;
    }
}

private static void goToHazardRoom(int janitor) {
  int targetFloor = 0;
  int targetRoom = 0;
  int floor = staffRecords[janitor][0];
  int room = staffRecords[janitor][1];
  // A member already holding an object (field 6 not negative) stays put.
  if (staffRecords[janitor][6] >= 0) {
    return;
  }
  for (int hazard = 0; hazard < celebCount; hazard++) {
    if (celebTable[hazard][4] != 0) {
      continue;
    }
    int hazardFloor = celebTable[hazard][8];
    int hazardRoom = celebTable[hazard][9];
    if ((hazardFloor == 0) && (hazardRoom == 0)) {
      continue;
    }
    if (roomData[hazardFloor][hazardRoom][7] != 1) {
      continue;
    }
    targetFloor = celebTable[hazard][8];
    targetRoom = celebTable[hazard][9];
    // If any usable object is in the current room the member stays; otherwise the last usable one
    // found wins.
    if ((hazardFloor == floor) && (hazardRoom == room)) {
      return;
    }
  }

  // With no usable object, targetFloor and targetRoom stay 0, so the member is sent to room 0,0 unless already there.
  if ((targetFloor != floor) || (targetRoom != room)) {
    sendToRoom(janitor, targetFloor, targetRoom);
  }
}

// Counts type-4 staff in the room other than the given one, optionally only those in the given state.
private static int countAssistants(int floor, int room, int excludedStaff, int state) {
  int count = 0;
  for (int other = 0; other < staffCount; other++) {
    if (other == excludedStaff) {
      continue;
    }
    if (staffRecords[other][0] != floor) {
      continue;
    }
    if (staffRecords[other][1] != room) {
      continue;
    }
    if (staffRecords[other][21] != 4) {
      continue;
    }
    if (staffRecords[other][5] == state) {
      count++;
      continue;
    }
    // An l of -1 counts type-4 staff in any state; a k of -1 excludes nobody.
    if (state == -1) {
      count++;
    }
  }

  return count;
}

private static int countWorkers(int floor, int room) {
  int count = 0;
  for (int other = 0; other < staffCount; other++) {
    if (staffRecords[other][0] != floor) {
      continue;
    }
    if (staffRecords[other][1] != room) {
      continue;
    }
    if (testBit(staffRecords[other][21], 640)) {
      count++;
    }
  }

  return count;
}

private static void startAssisting(int assistant) {
  int floor = staffRecords[assistant][0];
  int room = staffRecords[assistant][1];
  int roomType;
  if (testBit(roomType = roomData[floor][room][0], 46))
  {
    int workers = countWorkers(floor, room);
    int busyAssistants = countAssistants(floor, room, assistant, 2);
    // Assisting starts only where at least one worker is present and no other assistant is already
    // in state 2.
    if ((workers > 0) && (busyAssistants == 0)) {
      staffRecords[assistant][13] = 2;
      staffRecords[assistant][11] = roomLayouts[roomType][2];
      staffRecords[assistant][12] = roomLayouts[roomType][3];
      setAction(staffRecords[assistant], 0);
    }
  }
}

private static void stopAssisting(int assistant) {
  int floor = staffRecords[assistant][0];
  int room = staffRecords[assistant][1];
  int roomType;
  if (testBit(roomType = roomData[floor][room][0], 46))
  {
    int workers = countWorkers(floor, room);
    int busyAssistants = countAssistants(floor, room, assistant, 2);
    // The assistant stays while workers remain and no other assistant is in state 2; otherwise it
    // heads back with field 13 set to 1.
    if ((workers != 0) && (busyAssistants <= 0)) {
      return;
    }
    staffRecords[assistant][13] = 1;
    findRoomDoor(roomType, true);
    staffRecords[assistant][11] = staffRecords[assistant][3];
    staffRecords[assistant][12] = roomEntryY;
    setAction(staffRecords[assistant], 0);
  }
}

private static void findWorkToAssist(int assistant) {
  int floor = staffRecords[assistant][0];
  int room = staffRecords[assistant][1];
  int roomType;
  if ((roomType = roomData[floor][room][0]) != 0 && roomData[floor][room][1] > 0) {
    int workers = countWorkers(floor, room);
    if (countAssistants(floor, room, assistant, 2) == 0 && workers > 0) {
      startAssisting(assistant);
      return;
    }
  }
  // The first room with workers but no assistant in state 2 is chosen. The current room is skipped
  // because it was checked above.
  for (int otherFloor = 0; otherFloor < floorCount; otherFloor++) {
    for (int otherRoom = 0; otherRoom < roomData[otherFloor].length; otherRoom++) {
      if (roomData[otherFloor][otherRoom][0] == 0) {
        continue;
      }
      if (roomData[otherFloor][otherRoom][1] <= 0) {
        continue;
      }
      if ((otherFloor == floor) && (otherRoom == room)) {
        continue;
      }
      int workers = countWorkers(otherFloor, otherRoom);
      if (workers <= 0) {
        continue;
      }
      int busyAssistants = countAssistants(otherFloor, otherRoom, assistant, 2);
      if (busyAssistants != 0) {
        continue;
      }
      sendToRoom(assistant, otherFloor, otherRoom);
      return;
    }

  }

  // With no such room, the member goes to 0,0 unless its own room has type 0.
  if (roomType != 0) {
    sendToRoom(assistant, 0, 0);
  }
}

private static void operateMachine(int staffIndex) {
  int objectSlot = staffRecords[staffIndex][7];
  if (objectSlot < 0) {
    return;
  }
  int floor = staffRecords[staffIndex][0];
  int room = staffRecords[staffIndex][1];
  // Each slot takes 12 ints in roomObjectRecords.
  int slotOffset = 12 * objectSlot;
  if (roomObjectRecords[floor][room][slotOffset + 7] != staffIndex) {
    if (roomObjectRecords[floor][room][slotOffset + 7] == -1 && roomObjectRecords[floor][room][slotOffset + 1] > 0) {
      roomObjectRecords[floor][room][slotOffset + 7] = staffIndex;
    } else {
      setAction(staffRecords[staffIndex], 1);
    }
  }
  // For slot type 7 the fields read below come from the block two slots (24 ints) further on.
  if (roomObjectRecords[floor][room][slotOffset + 0] == 7) {
    slotOffset += 24;
  }
  int patientField;
  int patient;
  // Field 11 names which entry holds the patient index. Progress and wait time change only while
  // both are set and efficiency is positive.
  if ((patientField = roomObjectRecords[floor][room][slotOffset + 11]) >= 0 && (patient = roomObjectRecords[floor][room][slotOffset + patientField]) >= 0) {
    int efficiencyPercent;
    if ((efficiencyPercent = efficiency(staffIndex, floor, room)) <= 0) {
      return;
    }
    int work = scaleByPercent(secondsPerTick, efficiencyPercent);
    int objectKind = roomObjectRecords[floor][room][slotOffset + 0];
    if (RoomAnims.frames[objectKind] != null) {
      roomObjectRecords[floor][room][slotOffset + 4] += work;
    }
    if (roomObjectRecords[floor][room][slotOffset + 5] == 2) {
      patients[patient][32] -= work;
      if (roomObjectRecords[floor][room][slotOffset + 0] == 8) {
        System.out.println(new StringBuffer().append("patient [").append(patients[patient][42]).append("] wait time: ").append(patients[patient][32]).toString());
      }
    }
  }
  int roomState;
  if ((roomState = roomData[floor][room][6]) != 0) {
	// Only release the slot once all three of its occupant entries are empty.
	for (int occupantField = 8; occupantField < 11; occupantField++)
      if (roomObjectRecords[floor][room][slotOffset + occupantField] != -1) {
		return;
      }
	releaseObjectUser(floor, room, objectSlot);
  }
}

// Advances the animation frame of one slot in a room.
private static void animateSlot(int floor, int room, int objectIndex) {
  int slotOffset = objectIndex * 12;
  int type;
  if (!testBit(type = roomObjectRecords[floor][room][slotOffset + 0], animatedTypeMask)) {
    return;
  }
  int slotState = roomObjectRecords[floor][room][slotOffset + 5];
  boolean primaryAnim = testBit(type, bedTypeMask);
  boolean secondaryAnim = testBit(type, machineTypeMask);
  if (slotState == 2) {
    // In state 2 the timer in field 4 is advanced by operateMachine, not here, and the frame steps
    // each time it reaches 120.
    if (roomObjectRecords[floor][room][slotOffset + 4] >= 120) {
      int nextFrame = roomObjectRecords[floor][room][slotOffset + 3];
      int frameLimit;
      if ((frameLimit = RoomAnims.frames[type].length - 1) == 1) {
        if (primaryAnim) {
          frameLimit = RoomAnims.idleBedFrames.length;
        }
        if (secondaryAnim) {
          frameLimit = RoomAnims.idleMachineFrames.length;
        }
      }
      nextFrame++;
      // Past the last frame, a non-looping slot holds the second-to-last frame. Looping slots
      // restart at 0, in state 1 when this room is on screen and in state 2 otherwise.
      if (nextFrame >= frameLimit) {
        nextFrame = RoomAnims.frames[type].length - 1;
        nextFrame -= 1;
        if (primaryAnim || secondaryAnim) {
          nextFrame = 0;
          roomObjectRecords[floor][room][slotOffset + 5] = 2;
          if (floor == currentFloor && room == currentRoom) {
            roomObjectRecords[floor][room][slotOffset + 5] = 1;
          }
        }
      }
      roomObjectRecords[floor][room][slotOffset + 3] = nextFrame;
      roomObjectRecords[floor][room][slotOffset + 4] = 0;
      drawReceptionSeats();
      return;
    }
  } else {
    roomObjectRecords[floor][room][slotOffset + 4] += secondsPerTick;
    // A slot not on screen is reset to state 2, frame 0.
    if (floor != currentFloor || room != currentRoom) {
      roomObjectRecords[floor][room][slotOffset + 5] = 2;
      roomObjectRecords[floor][room][slotOffset + 3] = 0;
      roomObjectRecords[floor][room][slotOffset + 4] = 0;
      drawReceptionSeats();
      return;
    }
    if (roomObjectRecords[floor][room][slotOffset + 4] >= 120) {
      int activeFrame = roomObjectRecords[floor][room][slotOffset + 3];
      if (primaryAnim || secondaryAnim) {
        int cycleLength = RoomAnims.activeBedFrames.length;
        if (secondaryAnim) {
          cycleLength = RoomAnims.activeMachineFrames.length;
        }
        activeFrame++;
        int patient;
        if ((patient = roomObjectRecords[floor][room][slotOffset + 11]) != -1 && (patient = roomObjectRecords[floor][room][slotOffset + patient]) >= 0) {
          patients[patient][36] = 1;
          if (slotState == 0) {
            patients[patient][36] = 0;
          }
          // The patient's field 36 flips for the second half of the cycle, e.g. from frame 4 of 8.
          // It starts at 0 in state 0 and at 1 otherwise.
          if (activeFrame >= (cycleLength >> 1)) {
            patients[patient][36] ^= 1;
          }
        }
        if (activeFrame >= cycleLength) {
          activeFrame = 0;
          // Finishing a cycle in state 1 clears the patient's field 32.
          if (slotState == 1 && patient != -1) {
            patients[patient][32] = 0;
          }
          roomObjectRecords[floor][room][slotOffset + 5] = 2;
        }
      }
      roomObjectRecords[floor][room][slotOffset + 3] = activeFrame;
      roomObjectRecords[floor][room][slotOffset + 4] = 0;
      drawReceptionSeats();
    }
  }
}

private static int workAmount(int amount, int staffIndex, int unused, int floor, int room) {
  return scaleByPercent(amount, efficiency(staffIndex, floor, room));
}

/**
 * Truncates toward zero, e.g. 33 at 50 percent gives 16.
 */
private static int scaleByPercent(int value, int percent) {
  return (value * percent) / 100;
}

// Efficiency in percent, derived from the mood value in the range -200..200.
private static int efficiency(int staffIndex, int unusedFloor, int unusedRoom) {
  if (staffIndex != -1) {
    int floor = staffRecords[staffIndex][0];
    int room = staffRecords[staffIndex][1];
    GameScreen.refreshStats(staffIndex);
    // Maps mood -200..200 onto 0..100: mood 0 gives 50, 100 gives 75, and -200 gives 0.
    int percent = ((staffRecords[staffIndex][38] - -200) * 100) / 400;
  
    // Staff whose type passes testBit with 640 work at half efficiency when their room holds no
    // type-4 staff at all.
    if (testBit(staffRecords[staffIndex][21], 640)) {
  	  if (countAssistants(floor, room, -1, -1) <= 0) {
  		percent >>= 1;
      }
    }
    return percent;
  }

  return 0;
}

private static int efficiencyBand() {
  int efficiencyPercent = efficiency(viewedStaff, -1, -1);
  
  // Converts efficiency back to the mood scale, e.g. 75 becomes 100. The integer round trip can
  // drop up to 3 points, so mood 3 comes back as 0.
  return moodBand(-200 + ((400 * efficiencyPercent) / 100));
}

private static void walkStaffMember(int staffIndex) {
  GameScreen.snapOrStep(staffRecords[staffIndex], walkSpeed, 1);
}

static boolean isAssigned(int floor, int room, int tileObject) {
  for (int staff = 0; staff < staffCount; staff++) {
    if (staffRecords[staff][21] != 2) {
      continue;
    }
    // Only type-2 staff count as assigned.
    if ((staffRecords[staff][0] == floor) && (staffRecords[staff][1] == room) && (staffRecords[staff][6] == tileObject)) {
      return true;
    }
  }

  return false;
}

// A tile of the map on view is free while it holds a floor tile (sheet 0, ids below 256), with no
// object, icon or room object drawn over it.
static boolean isTileFree(int tileX, int tileY) {
  return roomTileMap[2 + mapTileColumns * tileY + tileX] < 256;
}

static void assignStaffToObject(int floor, int room, int slot, int staffIndex, int mode) {
  if (GameScreen.sendToObject(floor, room, slot, staffRecords[staffIndex], mode, staffIndex, 1)) {
    // Field 6 of the room is cleared only when the placement succeeds.
    roomData[floor][room][6] = 0;
  }
}

    /**
     * Detaches the staffRecords record linked at field 7 of object slot in room (floor, room) and
     * returns its index. Returns -1 when slot is -1 or nothing is linked. Both sides of the link
     * are cleared.
     */
    static int releaseObjectUser(int floor, int room, int slot) {
        if (slot == -1) {
            return -1;
        } else {
            int user = roomObjectRecords[floor][room][7 + slot * 12];
            if (user == -1) {
                return -1;
            } else {
                stepOutOfSlot(staffRecords[user], 1);
                roomObjectRecords[floor][room][7 + slot * 12] = -1;
                staffRecords[user][7] = -1;
                setAction(staffRecords[user], 1);
                // When the leaving record has field 21 equal to 1, room field 6 drops from 3 back
                // to 0.
                if (staffRecords[user][21] == 1) {
                    if (roomData[floor][room][6] == 3) {
                        roomData[floor][room][6] = 0;
                    }
                }

                return user;
            }
        }
    }

    /**
     * Here row indexes staffRecords. Any existing slot link is removed first, using the room
     * stored in fields 0 and 1, so the record is never linked to two objects.
     */
    private static void sendToRoom(int staffIndex, int floor, int room) {
        stepOutOfSlot(staffRecords[staffIndex], 1);
        int currentSlot;
        if ((currentSlot = staffRecords[staffIndex][7]) >= 0) {
            releaseObjectUser(staffRecords[staffIndex][0], staffRecords[staffIndex][1], currentSlot);
        }

        staffRecords[staffIndex][13] = 15;
        findRoomDoor(roomData[staffRecords[staffIndex][0]][staffRecords[staffIndex][1]][0], true);
        // roomEntryX and roomEntryY are read straight after findRoomDoor, so that call has to come first.
        staffRecords[staffIndex][11] = roomEntryX;
        staffRecords[staffIndex][12] = roomEntryY;
        staffRecords[staffIndex][23] = floor;
        staffRecords[staffIndex][24] = room;
        setAction(staffRecords[staffIndex], 0);
    }

    /**
     * Rooms of non-zero type put the record at the room's base point and always succeed. Only type
     * 0 rooms search for a free spot.
     */
    static boolean placeInRoom(int[] person, int floor, int room, int width) {
        int roomType;
        findRoomDoor(roomType = roomData[floor][room][0], false);
        int baseX = roomEntryX;
        int baseY = roomEntryY;
        if (roomType != 0) {
            person[3] = baseX;
            person[4] = baseY;

            return true;
        } else {
            return findFreeTileNear(person, floor, room, baseX, baseY, width);
        }
    }

    static boolean placeStaffNear(int staffIndex, int floor, int room, int x, int y) {
        return findFreeTileNear(staffRecords[staffIndex], floor, room, x, y, 1);
    }

    /**
     * Copies the sprite of object objectIndex of the current room into roomTileMap. tileX is
     * added as the horizontal offset and tileY is scaled by mapTileColumns, past a 2-cell
     * margin. Sprite data holds width at [3], height at [4] and row-major pixels from [5].
     * Negative pixels are transparent but still advance the index.
     */
    private static void drawObjectTiles(int objectIndex, int tileX, int tileY) {
        int slotOffset = objectIndex * 12;
        int spriteId = roomObjectRecords[currentFloor][currentRoom][slotOffset + 0];
        int spriteWidth = ObjectData.objectDefs[spriteId][3];
        int spriteHeight = ObjectData.objectDefs[spriteId][4];
        int pixelOffset = 2 + mapTileColumns * tileY;
        boolean hasFlagMaskB = testBit(spriteId, bedTypeMask);
        boolean hasFlagMaskC = testBit(spriteId, machineTypeMask);
        boolean hasFlagMaskA = testBit(spriteId, animatedTypeMask);
        int assetIndex = 5;

        for (int row = 0; row < spriteHeight; ++row) {
            int bufferIndex = pixelOffset + tileX;

            for (int col = 0; col < spriteWidth; ++col) {
                if (ObjectData.objectDefs[spriteId][assetIndex] >= 0) {
                    int remappedColor = ObjectData.objectDefs[spriteId][assetIndex];
                    int bufferFlag = 1;
                    if (hasFlagMaskB) {
                        bufferFlag = 0;
                    }

                    if (hasFlagMaskC && hasFlagMaskA) {
                        bufferFlag = 2;
                    }

                    if (ObjectData.variantTiles[spriteId] != null) {
                        if (roomObjectRecords[currentFloor][currentRoom][slotOffset + 5] == 2) {
                            if (hasFlagMaskC) {
                                if (col == 3 && row == 1) {
                                    int variant = roomObjectRecords[currentFloor][currentRoom][slotOffset + 3];
                                    int remapped;
                                    // Tables with at most two entries hold a single variant, so
                                    // index 1 is always used.
                                    if (ObjectData.variantTiles[spriteId].length <= 2) {
                                        variant = 0;
                                    }

                                    if ((remapped = ObjectData.variantTiles[spriteId][1 + variant]) >= 0) {
                                        remappedColor = remapped;
                                        // Each threshold crossed shifts the colour by 9: sprites
                                        // 13 to 18 add 9, 19 to 25 add 18, 26 and up add 27.
                                        if (spriteId >= 13) {
                                            remappedColor += 9;
                                        }

                                        if (spriteId >= 19) {
                                            remappedColor += 9;
                                        }

                                        if (spriteId >= 26) {
                                            remappedColor += 9;
                                        }

                                        bufferFlag = 3;
                                    }
                                }

                                if (col == 4 && row == 1) {
                                    int variant = roomObjectRecords[currentFloor][currentRoom][slotOffset + 3];
                                    // The modulo wraps any variant into the cycle table.
                                    remappedColor = ObjectData.cycleTiles[variant % ObjectData.cycleTiles.length];
                                }
                            }
                        } else {
                            if (hasFlagMaskB && col == 1) {
                                int tileRow = row - 1;
                                int variant = roomObjectRecords[currentFloor][currentRoom][slotOffset + 3];
                                // Rows outside the tile table keep the sprite's own colour.
                                if (tileRow >= 0 && tileRow < ObjectData.workingBedTiles[variant].length) {
                                    remappedColor = ObjectData.workingBedTiles[variant][tileRow];
                                }
                            }

                            if (hasFlagMaskC && col == 1) {
                                int tileRow = row - 1;
                                int variant = roomObjectRecords[currentFloor][currentRoom][slotOffset + 3];
                                if (tileRow >= 0 && tileRow < ObjectData.workingMachineTiles[variant].length) {
                                    remappedColor = ObjectData.workingMachineTiles[variant][tileRow];
                                }
                            }
                        }
                    }

                    // Stored as colour + (flag + 1) * 256; colour 40 with flag 1 gives 40 + 512 =
                    // 552.
                    roomTileMap[bufferIndex] = remappedColor + (bufferFlag + 1) * 256;
                }

                ++assetIndex;
                ++bufferIndex;
            }

            pixelOffset += mapTileColumns;
        }

    }

    /**
     * Only room (0, 0) has this bar. It shows the patient slots (fields 8 to 10) of objects 3 and
     * 4 as six tiles, starting at column 7 of row 3.
     */
    static void drawReceptionSeats() {
        if (currentFloor == 0 && currentRoom == 0) {
            int recordStart = 36;
            int bufferIndex = 7 + mapTileColumns * 3;

            for (int side = 0; side < 2; ++side) {
                for (int slot = 8; slot < 11; ++slot) {
                    int tile = 7;
                    int patient = roomObjectRecords[currentFloor][currentRoom][recordStart + slot];
                    if (side == 0) {
                        // left side is drawn mirrored
                        patient = roomObjectRecords[currentFloor][currentRoom][recordStart + 8 + 11 - 1 - slot];
                    }

                    if (patient != -1) {
                        // Occupied slots draw 1280 plus the patient's field 35; empty ones draw
                        // tile 7.
                        tile = patients[patient][35] + 1280;
                    }

                    roomTileMap[bufferIndex++] = tile;
                }

                recordStart += 12;
            }

        }
    }

    /**
     * flag is ignored and sub is always 1.
     */
    private static boolean addDefaultObject(int kind, int x, int y, boolean unusedFlag, boolean checkLimit) {
        return addObject(kind, 1, x, y, checkLimit);
    }

    /**
     * Adds an object to the current room at index currentRoomObjectCount. With checkLimit set it is a player
     * placement: a room of non-zero type takes only one such object, the record is reset and its
     * cost is charged. Without it nothing is charged and fields 1, 3, 4 and 5 keep what the slot
     * held.
     */
    static boolean addObject(int kind, int sub, int x, int y, boolean checkLimit) {
        if (!checkLimit || roomData[currentFloor][currentRoom][0] == 0 || currentRoomObjectCount < 1) {
            setObjectPlacement(currentRoomObjectCount, 0, kind);
            setObjectPlacement(currentRoomObjectCount, 1, x);
            setObjectPlacement(currentRoomObjectCount, 2, y);
            int slotOffset = currentRoomObjectCount * 12;
            roomObjectRecords[currentFloor][currentRoom][slotOffset + 0] = kind;
            roomObjectRecords[currentFloor][currentRoom][slotOffset + 2] = sub;
            if (checkLimit) {
                clearObjectLinks(currentFloor, currentRoom, currentRoomObjectCount);
                roomObjectRecords[currentFloor][currentRoom][slotOffset + 1] = 100;
                roomObjectRecords[currentFloor][currentRoom][slotOffset + 3] = 0;
                roomObjectRecords[currentFloor][currentRoom][slotOffset + 4] = 0;
                roomObjectRecords[currentFloor][currentRoom][slotOffset + 5] = 2;
            }

            drawObjectTiles(currentRoomObjectCount, x, y);
            // newCount is the index of the new object. currentRoomObjectCount and room field 1 stay equal for
            // the current room.
            int newCount = currentRoomObjectCount++;
            roomData[currentFloor][currentRoom][1] = currentRoomObjectCount;
            if (checkLimit) {
                int cost;
                // sub is 1-based, so its cost is in column sub - 1.
                reduceFunds(cost = ObjectData.costs[kind][sub - 1]);
                amountsByCategory[2] += cost;
                // addDefaultObject does not reset links, so each part slot is cleared by hand first.
                // Parts cost nothing.
                if (kind == 5) {
                    // this object brings four attached parts with it
                    clearObjectLinks(currentFloor, currentRoom, currentRoomObjectCount);
                    addDefaultObject(7, x + 4, y + 0, false, false);
                    clearObjectLinks(currentFloor, currentRoom, currentRoomObjectCount);
                    addDefaultObject(7, x + 5, y + 0, false, false);
                    clearObjectLinks(currentFloor, currentRoom, currentRoomObjectCount);
                    addDefaultObject(8, x + 2, y + 0, false, false);
                    clearObjectLinks(currentFloor, currentRoom, currentRoomObjectCount);
                    addDefaultObject(8, x + 3, y + 0, false, false);

                    // The parts take indices newCount + 1 to newCount + 4 and store the parent
                    // index in field 6. removeObject relies on this order.
                    for (int part = 0; part < 4; ++part) {
                        roomObjectRecords[currentFloor][currentRoom][slotOffset + 1 + (part + 1) * 12] = 100;
                        roomObjectRecords[currentFloor][currentRoom][slotOffset + 6 + (part + 1) * 12] = newCount;
                    }
                } else {
                    // Help tips fire only for the first 100 placements while help is on.
                    if (helpEnabled && tutorialBuildCount < 100) {
                        ++tutorialBuildCount;
                        if (kind == 1 && help7Timer == 0) {
                            help7Timer = 1;
                            roomObjectRecords[currentFloor][currentRoom][slotOffset + 1] = 50;
                            runHelpSequence();
                        }

                        if (kind == 24 && help8Timer == 0) {
                            help8Timer = 1;
                            tryUnlockHelp(21);
                            runHelpSequence();
                        }
                    }

                    if (kind == 0 && help12Timer == 0) {
                        help12Timer = 1;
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
        removeObject(slot, currentFloor, currentRoom);
    }

    /**
     * Removes object index from room (floor, room). It refunds getRefund of the object's kind and
     * sub, unlinks everything that points at it and compacts the record list. Indices outside
     * 0..count-1 are ignored.
     */
    private static void removeObject(int index, int floor, int room) {
        int count = roomData[floor][room][1];
        if (index >= 0 && index < count) {
            int recordAddr = index * 12;
            int recordType = roomObjectRecords[floor][room][0 + recordAddr];
            int recordSub = roomObjectRecords[floor][room][2 + recordAddr];
            if (recordType == 5) {
                // Parts go from the highest index down. Compaction only disturbs indices at or
                // above the removed one, so index + part stays valid for the lower parts and index
                // stays valid for the parent.
                for (int part = 4; part > 0; --part) {
                    removeObject(index + part, floor, room);
                }
            }

            int refund;
            increaseFunds(refund = getRefund(recordType, recordSub - 1));
            amountsByCategory[0] += refund;
            int slotOffset = index * 12;

            int linked;
            if ((linked = roomObjectRecords[floor][room][7 + slotOffset]) >= 0) {
                releaseObjectUser(floor, room, index);
            }

            // This loops until releaseSlot sets field 11 to -1, so each call has to clear it or the
            // loop never ends.
            while ((linked = roomObjectRecords[floor][room][11 + slotOffset]) != -1) {
                releaseSlot(floor, room, index);
            }

            for (int slot = 8; slot < 11; ++slot) {
                int patient;
                if ((patient = roomObjectRecords[floor][room][slotOffset + slot]) != -1) {
                    // Evicted patients lose their slot and are sent to room (0, 0).
                    patients[patient][7] = -1;
                    moveToRoom(patient, 0, 0);
                    roomObjectRecords[floor][room][slotOffset + slot] = -1;
                }
            }

            clearObjectLinks(floor, room, index);
            roomData[floor][room][2] = -1;
            if (count > 1) {
                int last = count - 1;
                // If the last record is a kind 8 part, every later record shifts down one so kind
                // 5 parts stay right after their parent. Otherwise the last record fills the hole.
                if (roomObjectRecords[floor][room][0 + last * 12] == 8) {
                    for (int i = index; i < last; ++i) {
                        copyObject(floor, room, i + 1, i);
                    }
                } else {
                    copyObject(floor, room, last, index);
                }
            }

            --roomData[floor][room][1];
            if (recordType != 7 && recordType != 8) {
                if (floor == currentFloor && room == currentRoom) {
                    int roomType;
                    // A room of type 3, 4 or 5 falls back to type 2 when a non-part object leaves.
                    if ((roomType = roomData[floor][room][0]) == 4 || roomType == 5 || roomType == 3) {
                        roomData[floor][room][0] = 2;
                    }

                    int remaining = roomData[currentFloor][currentRoom][1];
                    // The current room is rebuilt from scratch. Count and currentRoomObjectCount go to 0,
                    // enterRoom reloads the room, and each stored object is re-added with its
                    // stored subtype and no charge, as enterRoom does. cursorTileX and cursorTileY are saved
                    // around enterRoom so the cursor stays put.
                    roomData[currentFloor][currentRoom][1] = currentRoomObjectCount = 0;
                    int savedRow = cursorTileX;
                    int savedCol = cursorTileY;
                    GameScreen.enterRoom(currentFloor, currentRoom, false);
                    cursorTileX = savedRow;
                    cursorTileY = savedCol;

                    // rebuild the room from the stored object data
                    for (int i = 0; i < remaining; ++i) {
                        addObject(getObjectPlacement(i, 0), roomObjectRecords[currentFloor][currentRoom][i * 12 + 2], getObjectPlacement(i, 1), getObjectPlacement(i, 2), false);
                    }

                    redrawRoom();
                }

                roomData[floor][room][2] = -1;
            }

        }
    }

    /**
     * Moves record src onto dst together with its three roomObjectPlacements values. It then repoints field
     * 7 of the linked staffRecords record and of the three patients to dst.
     */
    private static void copyObject(int floor, int room, int src, int dst) {
        int dstOffset = dst * 12;
        System.arraycopy(roomObjectPlacements[floor][room], src * 3, roomObjectPlacements[floor][room], dst * 3, 3);
        System.arraycopy(roomObjectRecords[floor][room], src * 12, roomObjectRecords[floor][room], dstOffset, 12);

        int user;
        if ((user = roomObjectRecords[floor][room][7 + dstOffset]) >= 0) {
            staffRecords[user][7] = dst;
        }

        for (int slot = 8; slot < 11; ++slot) {
            int patient;
            if ((patient = roomObjectRecords[floor][room][slot + dstOffset]) >= 0) {
                patients[patient][7] = dst;
            }
        }

    }

    /**
     * Sets link fields 7 to 11 to -1 in the current room's record and resets room field 2 for
     * (floor, room).
     */
    private static void clearObjectLinks(int floor, int room, int index) {
        int slotOffset = 12 * index;
        roomObjectRecords[currentFloor][currentRoom][7 + slotOffset] = -1;

        for (int slot = 8; slot < 11; ++slot) {
            roomObjectRecords[currentFloor][currentRoom][slot + slotOffset] = -1;
        }

        roomObjectRecords[currentFloor][currentRoom][slotOffset + 11] = -1;
        roomData[floor][room][2] = -1;
    }

    /**
     * Counts objects in room (floor, room) that count against kind's limit. For a kind outside
     * group B this means the same kind with sub equal to matchSub. A group C kind also counts
     * every other group C kind, and a group B kind counts every other group B kind.
     */
    private static int countObjectsAgainstLimit(int floor, int room, int kind, int matchSub) {
        int count = 0;
        int addr = 0;
        boolean matchGroupB = testBit(kind, bedTypeMask);
        boolean matchGroupC = testBit(kind, machineTypeMask);

        // addr steps in the loop header and i at the end of the body, so both advance once per
        // record.
        for (int i = 0; i < roomData[floor][room][1]; addr += 12) {
            int sub = roomObjectRecords[floor][room][addr + 2];
            int type;
            if ((type = roomObjectRecords[floor][room][addr + 0]) == kind) {
                if (!matchGroupB && sub == matchSub) {
                    ++count;
                }
            } else {
                if (matchGroupB && testBit(type, bedTypeMask)) {
                    ++count;
                }

                if (matchGroupC && testBit(type, machineTypeMask)) {
                    ++count;
                }
            }

            ++i;
        }

        return count;
    }

    /**
     * A sub below 1 is refused. A group C kind is allowed only if one of the first
     * DISEASES_PER_LEVEL[hospitalLevel] treatmentRequirements has that kind in field 1. A negative typeLimits
     * entry means no limit.
     */
    private static boolean canAddOfType(int kind, int sub) {
        if (sub < 1) {
            return false;
        } else {
            int level = DISEASES_PER_LEVEL[hospitalLevel];
            int count2;
            if (testBit(kind, machineTypeMask)) {
                count2 = 0;

                for (int idx = 0; idx < level; ++idx) {
                    if (treatmentRequirements[idx][1] == kind) {
                        count2 = 1;
                    }
                }

                if (count2 == 0) {
                    return false;
                }
            }

            int capacity;
            if ((capacity = ObjectData.typeLimits[kind]) >= 0 && (count2 = countObjectsAgainstLimit(currentFloor, currentRoom, kind, sub)) >= capacity) {
                return false;
            } else {
                return true;
            }
        }
    }

    static boolean alwaysAllowed(int kind, int sub) {
        return true;
    }

    private static boolean isAnyHireRoleUnlocked() {
        int savedRole = hireRole;

        // fails when a retry leaves the pending action unchanged
        for (int attempt = 0; !GameScreen.cycleHireRole(attempt); attempt = 1) {
            if (hireRole == savedRole && attempt != 0) {
                return false;
            }
        }

        hireRole = savedRole;
        return true;
    }

    /**
     * Derives hireRole from the current room type, and at most one type block applies. In a
     * type 0 room the action is 1 when at least two records have field 21 at 0. It becomes 2 if
     * records with field 21 at 1 also outnumber those at 2. Types 1, 4 and 2/3/5 switch to 4, 3
     * and 4 once object 0 has a linked record.
     */
    private static void prepareHiring() {
        int roomType = roomData[currentFloor][currentRoom][0];
        int objectCount = roomData[currentFloor][currentRoom][1];
        hireRole = 0;
        if (roomType == 0) {
            int countType0 = 0;
            int countType1 = 0;
            int countType2 = 0;

            for (int idx = 0; idx < staffCount; ++idx) {
                if (staffRecords[idx][21] == 0) {
                    ++countType0;
                }

                if (staffRecords[idx][21] == 1) {
                    ++countType1;
                }

                if (staffRecords[idx][21] == 2) {
                    ++countType2;
                }
            }

            if (countType0 >= 2) {
                hireRole = 1;
                if (countType1 > countType2) {
                    hireRole = 2;
                }
            }
        }

        if (roomType == 1) {
            hireRole = 7;
            if (objectCount > 0 && roomObjectRecords[currentFloor][currentRoom][7] != -1) {
                hireRole = 4;
            }
        }

        if (roomType == 4) {
            hireRole = 8;
            if (objectCount > 0 && roomObjectRecords[currentFloor][currentRoom][7] != -1) {
                hireRole = 3;
            }
        }

        if (roomType == 2 || roomType == 5 || roomType == 3) {
            hireRole = 9;
            if (objectCount > 0 && roomObjectRecords[currentFloor][currentRoom][7] != -1) {
                hireRole = 4;
            }
        }

        // Every empty staff slot is filled, type by type in this fixed order, before waiting for
        // input.
        generateMissingCandidates(1);
        generateMissingCandidates(0);
        generateMissingCandidates(8);
        generateMissingCandidates(7);
        generateMissingCandidates(2);
        generateMissingCandidates(3);
        generateMissingCandidates(9);
        generateMissingCandidates(4);
        hireLocked = !isAnyHireRoleUnlocked();
        if (!hireLocked) {
            // After success the advance is retried until it goes through.
            for (int attempt = 0; !GameScreen.cycleHireRole(attempt); attempt = 1) {
            }
        }

    }

    /**
     * A slot whose field 1 is -1 is empty and gets a generated staff member. hireCandidate and
     * pageIndex are reset on every call.
     */
    private static void generateMissingCandidates(int staffType) {
        for (int slot = 0; slot < 3; ++slot) {
            if (hireCandidates[staffType][slot][1] == -1) {
                GameScreen.generateStaff(staffType, slot);
            }
        }

        hireCandidate = 0;
        pageIndex = 0;
    }

    /**
     * True when a record (fields 31, 32) or any of the 10 by 3 staff slots (fields 1, 2) stands at
     * (firstName, lastName).
     */
    static boolean isNameTaken(int firstName, int lastName) {
        int found = 0;

        for (int idx = 0; idx < staffCount; ++idx) {
            if (staffRecords[idx][31] == firstName && staffRecords[idx][32] == lastName) {
                found = 1;
            }
        }

        if (found == 0) {
            for (int staffType = 0; staffType < 10; ++staffType) {
                for (int slot = 0; slot < 3; ++slot) {
                    if (hireCandidates[staffType][slot][1] == firstName && hireCandidates[staffType][slot][2] == lastName) {
                        found = 1;
                    }
                }
            }
        }

        return found != 0;
    }

    /**
     * amounts receives per-category amounts and counts a multiplier per item. Codes 102/172 and
     * 103/173 select the two lists. Returns the y below the last line drawn.
     */
    private static int drawAccountEntries(int[] pageCodes, int[] amounts, int[] counts, int x, int y, boolean recomputeCosts) {
        if (pageCodes[pageIndex] == 102 || pageCodes[pageIndex] == 172) {
            int entry;
            // Before curePageStart only the category 0 amount is shown, and only when positive.
            if (pageIndex < curePageStart) {
                if (amounts[0] > 0) {
                    printPrefixedText(labels[160][0], currencySymbol, amounts[0], x, y);
                    y += 14;
                }
            } else {
                // The empty message shows once, on the first bonus entry, when the first curePages
                // row is empty.
                if (pageIndex == curePageStart && curePages[0][0] == -1) {
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(messages[96][0]);
                    GameCanvas.drawText(font, x, y);
                    y += 14;
                }

                int item = 0;

                // A row ends at its length or at the first -1.
                for (entry = 0; entry < curePages[pageIndex - curePageStart].length && (item = curePages[pageIndex - curePageStart][entry]) != -1; ++entry) {
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(labels[85][item]);
                    GameCanvas.drawText(font, x, y);
                    y += 7;
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append('(');
                    GameCanvas.textBuffer.append(currencySymbol);
                    GameCanvas.textBuffer.append(treatmentFees[item]);
                    GameCanvas.textBuffer.append(" X ");
                    // The line reads "(<sep>skill X count)" with the product right-aligned at
                    // originX + 116, so skill 3 and count 4 show 12.
                    GameCanvas.textBuffer.append(counts[item]);
                    GameCanvas.textBuffer.append(')');
                    GameCanvas.drawText(font, x, y);
                    TextStyle.alignment = 2;
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(currencySymbol);
                    GameCanvas.textBuffer.append(counts[item] * treatmentFees[item]);
                    GameCanvas.drawText(font, originX + 116, y);
                    // Alignment is shared static state, so it goes back to 0 for later text.
                    TextStyle.alignment = 0;
                    y += 14;
                }
            }
        }

        if (pageCodes[pageIndex] == 103 || pageCodes[pageIndex] == 173) {
            if (recomputeCosts) {
                // Totals are recomputed only for amountsByCategory, not when previousAmountsByCategory is
                // shown.
                computeDailyCosts();
            }

            int shown = 0;

            for (int category = 1; category <= 5; ++category) {
                if (amounts[category] > 0) {
                    printPrefixedText(labels[CATEGORY_LABEL_ROWS[category]][0], currencySymbol, amounts[category], x, y);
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
    static void drawFinanceDetails(int x, int y, int[] pageCodes) {
        int prevX;
        int prevY;
        int nextX;
        int value;
        if (pageCodes[pageIndex] == 131) {
            GameCanvas.fillRect(originX + 14, originY + 68, 1, 58, -16777216);
            GameCanvas.fillRect(originX + 14, originY + 97, 60, 1, -16777216);
            prevX = originX + 14;
            prevY = originY + 97;

            for (int point = 0; point < 12; ++point) {
                GameCanvas.fillRect(nextX = prevX + 5, originY + 97 - 5, 1, 5, -16777216);
                value = balanceHistory[point];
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

        // screenState 80 shows previousAmountsByCategory with the static previousCuresByIllness as multipliers. Otherwise
        // it shows amountsByCategory with curesByIllness.
        if (screenState == 80) {
            drawAccountEntries(pageCodes, previousAmountsByCategory, previousCuresByIllness, x, y, false);
        } else {
            drawAccountEntries(pageCodes, amountsByCategory, curesByIllness, x, y, true);
        }

    }

    /**
     * Draws the summary rows: balance change, score change, total and the remaining count.
     */
    private static void drawTotals()
    {
        // This is read before updateRating runs, so the row shows the value as it stood beforehand.
        int scoreDelta = scoreBySource[4];
        updateRating();
        // The change is measured against the newest scoreHistory entry, which updateDailyStats
        // sets to currentScore. For example, 5200 now, 5000 stored and a score change of 50 gives
        // a balance of 150.
        int budgetDelta = currentScore - scoreHistory[scoreHistory.length - 1];
        int balance = budgetDelta - scoreDelta;
        int rowX = originX + 14;
        int rowY = originY + 75;
        TextStyle.alignment = 0;
        rowY = GameScreen.drawLines(messages[50], rowX, rowY, 7);
        GameCanvas.textBuffer.setLength(0);
        // Only positive values get a '+'. Zero prints bare and negatives carry their own '-'.
        if(balance > 0) GameCanvas.textBuffer.append('+');
        GameCanvas.textBuffer.append(balance);
        TextStyle.alignment = 2;
        GameCanvas.drawText(font, originX + 116, rowY);
        rowY += 14;
        TextStyle.alignment = 0;
        rowY = GameScreen.drawLines(messages[184], rowX, rowY, 7);
        GameCanvas.textBuffer.setLength(0);
        if(scoreDelta > 0) GameCanvas.textBuffer.append('+');
        GameCanvas.textBuffer.append(scoreDelta);
        TextStyle.alignment = 2;
        GameCanvas.drawText(font, originX + 116, rowY);
        rowY += 14;
        TextStyle.alignment = 0;
        rowY = GameScreen.drawLines(messages[56], rowX, rowY, 7);
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(currentScore);
        TextStyle.alignment = 2;
        GameCanvas.drawText(font, originX + 116, rowY);
        rowY += 14;
        TextStyle.alignment = 0;
        // The remaining-count row is drawn only for positive counts, so the starting value of -1
        // hides it.
        if(nextScoreGoal > 0)
        {
            rowY = GameScreen.drawTextListLines(messages[111], 0, rowX, rowY, 80);
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(nextScoreGoal);
            GameCanvas.textBuffer.append(' ');
            GameCanvas.textBuffer.append(messages[110][0]);
            GameCanvas.drawText(font, rowX, rowY);
        }
    }

    /**
     * Appends the entry's yearly amount, prefixed and with a thousands separator.
     */
    private static void appendYearlyWage(int staffIndex)
    {
        // The remainder is zero-padded to three digits after the comma. For example, 12045 prints
        // as 12,045 and 5007 as 5,007.
        int yearlyWage = dailyWage(staffIndex) * 365;
        GameCanvas.textBuffer.append(currencySymbol);
        if(yearlyWage >= 1000)
        {
            GameCanvas.textBuffer.append(yearlyWage / 1000);
            GameCanvas.textBuffer.append(',');
            yearlyWage %= 1000;
            if(yearlyWage < 100) GameCanvas.textBuffer.append('0');
            if(yearlyWage < 10) GameCanvas.textBuffer.append('0');
        }
        GameCanvas.textBuffer.append(yearlyWage);
    }

    private static void sendOnCourse(int staffIndex, int courseLevels)
    {
        // type and room must be read before fields 0 and 1 are overwritten below, because
        // releaseObjectUser needs the old values.
        int floor = staffRecords[staffIndex][0];
        int room = staffRecords[staffIndex][1];
        // Each courseLevels unit is 43200, which is twelve of the 3600 steps the info page divides field 67
        // by. For example, courseLevels = 2 and field 35 = 3 gives 4 * 43200 = 172800, shown as 48.
        staffRecords[staffIndex][67] = (courseLevels + staffRecords[staffIndex][35] - 1) * 43200;
        staffRecords[staffIndex][64] += courseLevels * 43200;
        int objectSlot;
        // A negative field 7 means there is no record to remove.
        if((objectSlot = staffRecords[staffIndex][7]) >= 0) releaseObjectUser(floor, room, objectSlot);
        if(staffRecords[staffIndex][21] == 2) staffRecords[staffIndex][6] = -1;
        staffRecords[staffIndex][0] = 1;
        staffRecords[staffIndex][1] = 0;
        // The event is sent after the entry has been reset to state 1/0, so the handler sees the
        // new state.
        setAction(staffRecords[staffIndex], 5);
    }

    static int moodIconOf(int[] staff)
    {
        // Stats are refreshed first so that field 38 is current when it is banded.
        GameScreen.refreshStats(staff[29]);
        return moodBand(staff[38]);
    }

    /**
     * Bands: 100 or more gives 0, 50 to 99 gives 1, -49 to 49 gives 2, -99 to -50 gives 3, and
     * -100 or less gives 4.
     */
    private static int moodBand(int mood)
    {
        if(mood <= -50)
        {
            if(mood <= -100) return 4;
            return 3;
        }
        if(mood >= 50)
        {
            if(mood >= 100) return 0;
            return 1;
        }
        return 2;
    }

    /**
     * Prints a localized label with one value appended.
     */
    static void printLabel(int textIdx, int value, int x, int y)
    {
        printPrefixedText(messages[textIdx][0], ' ', value, x, y);
    }

    private static void printPrefixed(int textIdx, char sep, int value, int x, int y)
    {
        printPrefixedText(messages[textIdx][0], sep, value, x, y);
    }

    /**
     * Fills the value buffer with sep followed by value, then prints it beside name.
     */
    private static void printPrefixedText(String name, char sep, int value, int x, int y)
    {
        labelBuffers[1].setLength(0);
        labelBuffers[1].append(sep);
        labelBuffers[1].append(value);
        printField(name, x, y);
    }

    /**
     * Writes a label and draws the value as an icon in the value column.
     */
    private static void printIconRow(String label, int icon, int x, int y)
    {
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(label);
        GameCanvas.textBuffer.append(':');
        GameCanvas.drawText(font, x, y);
        // The icon is centred half a text line below y, so it lines up with the label.
        GameScreen.drawStatusIcon(0, 1, icon, originX + 116, y + (font.cellHeight >> 1));
    }

    /**
     * Writes an optional label and the text of the second label buffer in the value column.
     */
    private static void printField(String name, int x, int y)
    {
        if(name != null)
        {
            TextStyle.alignment = 0;
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(name);
            GameCanvas.textBuffer.append(':');
            GameCanvas.drawText(font, x, y);
        }
        TextStyle.alignment = 2;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(labelBuffers[1]);
        GameCanvas.drawText(font, originX + 116, y);
        TextStyle.alignment = 0;
    }

    /**
     * Draws the selected page of a person-info screen and, when asked, handles its keys.
     */
    private static void drawStaffInfo(boolean handleKeys)
    {
        int problem = getProblem(viewedStaff);
        int staffType = staffRecords[viewedStaff][21];
        int roleLabel = staffTypeLabelIds[staffType];
        int totalPages = STAFF_PAGE_CODES.length;
        GameCanvas.textBuffer.setLength(0);
        appendStaffName(viewedStaff);
        GameScreen.drawPageHeader(STAFF_PAGE_CODES, totalPages);
        int x = originX + 14;
        int y = originY + 75;
        if(STAFF_PAGE_CODES[pageIndex] == 125)
        {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(labels[roleLabel][0]);
            GameCanvas.drawText(font, x, y);
            y += 14;
            printPrefixedText(messages[145][1], ' ', staffRecords[viewedStaff][35], x, y);
            y += 14;
            y = GameScreen.drawLines(messages[124], x, y, 7);
            GameCanvas.textBuffer.setLength(0);
            appendYearlyWage(viewedStaff);
            TextStyle.alignment = 2;
            GameCanvas.drawText(font, originX + 116, y);
            TextStyle.alignment = 0;
            y += 14;
            int action = staffRecords[viewedStaff][5];
            labelBuffers[1].setLength(0);
            // State 0/33 shows its own message instead of the queue status label.
            if(staffRecords[viewedStaff][0] == 0 && staffRecords[viewedStaff][1] == 33)
            {
                labelBuffers[1].append(messages[147][0]);
            }
            else
            {
                labelBuffers[1].append(labels[staffStatusLabelIds[action]][0]);
            }
            if(action == 5)
            {
                // This rounds up: 7201 gives 3, 7200 gives 2.
                int courseHours = staffRecords[viewedStaff][67] / 3600;
                if(staffRecords[viewedStaff][67] % 3600 > 0) ++courseHours;
                labelBuffers[1].append(" (");
                labelBuffers[1].append(courseHours);
                labelBuffers[1].append(' ');
                labelBuffers[1].append(labels[148][0]);
                labelBuffers[1].append(')');
            }
            printField(labels[27][0], x, y);
        }
        if(STAFF_PAGE_CODES[pageIndex] == 126)
        {
            int mood = staffRecords[viewedStaff][36];
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(messages[42][0]);
            GameCanvas.textBuffer.append(": ");
            GameCanvas.drawText(font, x, y);
            y += 14;
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(messages[43][mood]);
            GameCanvas.drawText(font, x, y);
            y += 14;
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(labels[68][0]);
            GameCanvas.textBuffer.append(": ");
            GameCanvas.drawText(font, x, y);
            y += 14;
            int traitsShown = 0;
            TextStyle.alignment = 0;
            for(int i = 0; i < 2; ++i)
            {
                int trait;
                // A negative item id means the slot is empty. Up to two items are listed.
                if((trait = staffRecords[viewedStaff][45 + i]) >= 0)
                {
                    GameScreen.drawTextListLines(messages[0], trait, x, y, 80);
                    ++traitsShown;
                }
            }
            if(traitsShown == 0)
            {
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(messages[115][0]);
                GameCanvas.drawText(font, 64, y);
                y += 7;
            }
            TextStyle.alignment = 0;
        }
        if(STAFF_PAGE_CODES[pageIndex] == 178)
        {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(messages[178][0]);
            GameCanvas.textBuffer.append(": ");
            GameCanvas.drawText(font, x, y);
            if(problem == -1)
            {
                TextStyle.alignment = 2;
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(messages[115][0]);
                GameCanvas.drawText(font, originX + 116, y);
                TextStyle.alignment = 0;
                y += 14;
            }
            else
            {
                y += 7;
                y = GameScreen.drawTextListLines(messages[1], problem, x, y, 80);
                y += 7;
            }
            if(isPaired(viewedStaff))
            {
                GameCanvas.textBuffer.setLength(0);
                int relationLabel = 66;
                if(staffRecords[viewedStaff][69] < 4) relationLabel = 121;
                GameCanvas.textBuffer.append(messages[relationLabel][0]);
                GameCanvas.textBuffer.append(':');
                GameCanvas.drawText(font, x, y);
                y += 7;
                GameCanvas.textBuffer.setLength(0);
                appendStaffName(partnerOf(viewedStaff));
                GameCanvas.drawText(font, x, y);
                y += 14;
            }
            else
            {
                labelBuffers[1].setLength(0);
                labelBuffers[1].append(messages[12][0]);
                printField(labels[27][0], x, y);
                y += 14;
            }
        }
        if(STAFF_PAGE_CODES[pageIndex] == 107)
        {
            printLabel(110, staffRecords[viewedStaff][38], x, y);
            y += 14;
            int efficiencyIcon = efficiencyBand();
            printIconRow(messages[148][0], efficiencyIcon, x, y);
            y += 14;
            int moodIcon = moodIconOf(staffRecords[viewedStaff]);
            printIconRow(messages[107][0], moodIcon, x, y);
            y += 14;
            y = drawRelationshipRow(x, y, viewedStaff, true);
            if(hasProblem(viewedStaff))
            {
                GameScreen.drawTextListLines(messages[13], 0, x, y, 80);
            }
        }
        if(handleKeys)
        {
            boolean problemKeyActive = false;
            // Only in this tutorial state does a key press on this page trigger command 84 for the
            // requested room.
            if(problem >= 0 && helpEnabled && !helpShown[19] && helpShown[17] && !helpShown[25])
            {
                problemKeyActive = true;
            }
            updateStaffInfoCommands(viewedStaff);
            if(staffGotoCommand == -1 && staffCourseCommand == -1)
            {
                drawSoftkeys(-1, 6);
            }
            else
            {
                int commandSlot = 12;
                // The command slot blinks, hidden for 8 of every 16 frames, until the tutorial
                // step is done. It stays hidden while the key prompt is active.
                if(helpEnabled && helpShown[17] && !helpShown[19] && ((GameCanvas.frameCount & 15) > 7 || problemKeyActive))
                    commandSlot = -1;
                drawSoftkeys(commandSlot, 6);
            }
            if(problemKeyActive && GameCanvas.pressedKeys != 0)
            {
                // If help 25 cannot be unlocked, the remaining key handling is skipped for this
                // frame.
                if(!tryUnlockHelp(25)) return;
                // The room id is queued before command 84 runs, so the command can read it.
                messageData[messageDataLength++] = problem;
                GameCanvas.pressedKeys = 0;
                changeScreenState(84);
            }
            if(isKeyPressed(0x8004))
            {
                // Paging stops at the first page and at the last page; it does not wrap.
                if(pageIndex > 0) --pageIndex;
                return;
            }
            if(isKeyPressed(0x20008))
            {
                if(pageIndex < totalPages - 1) ++pageIndex;
                return;
            }
            if(isKeyPressed(65584))
            {
                changeScreenState(55);
                return;
            }
            if(isKeyPressed(64)) goBack();
        }
    }

    private static int drawRelationshipRow(int x, int y, int staffIndex, boolean optional)
    {
        if(optional)
        {
            clampAffinityAndSync(staffIndex);
            int relationshipLevel = staffRecords[staffIndex][54];
            int icon = 4;
            if(isPaired(staffIndex))
            {
                // Energy values 8, 16, 32 and 64 map to icons 3 to 0. Any other value shows icon
                // 4.
                if(relationshipLevel == 8) icon = 3;
                if(relationshipLevel == 16) icon = 2;
                if(relationshipLevel == 32) icon = 1;
                if(relationshipLevel == 64) icon = 0;
                printIconRow(messages[143][0], icon, x, y);
            }
            else
            {
                labelBuffers[1].setLength(0);
                labelBuffers[1].append(messages[115][0]);
                printField(messages[143][0], x, y);
            }
            // y advances one row only when the row is drawn; otherwise it is returned unchanged.
            y += 14;
        }
        return y;
    }

    private static void updateStaffInfoCommands(int staffIndex)
    {
        staffGotoCommand = 0;
        staffCourseCommand = -1;
        // -1 marks a missing command. When both are -1, the first slot is cleared.
        if(staffRecords[staffIndex][0] >= floorCount) staffGotoCommand = -1;
        if(staffRecords[staffIndex][67] == 0) staffCourseCommand = 56;
    }

    private static void resetCalendar()
    {
        clockTicks = 0;
        hourChanged = false;
        dayNumber = 1;
        // In tutorial mode, -1 keeps advanceDay from counting free-play days and makes resetDayCounters
        // skip the unlock check and sound.
        freePlayDay = helpEnabled ? -1 : 1;
        startDay();
        calendarDay = 1;
        calendarMonth = 1;
        calendarYear = 2007;
    }

    private static void startDay()
    {
        clockSeconds = 0;
        clockMinutes = 0;
        // Each reset restarts the clock at 09:00.
        clockHour = 9;
        resetDayCounters();
        pageIndex = 0;
    }

    private static void resetDayCounters()
    {
        dailyPatientQuota = 0;
        // The last threshold met sets the quota. For example, a best score of 30000 gives 40, and a
        // negative best score gives 0.
        for(int i = 0; i < PATIENT_QUOTA_THRESHOLDS.length; ++i)
        {
            if(bestScore >= PATIENT_QUOTA_THRESHOLDS[i]) dailyPatientQuota = PATIENT_QUOTAS[i];
        }
        sentToTreatmentToday = 0;
        newDiseasesToday = 0;
        patientsInTreatment = 0;
        sentToDiagnosisToday = 0;
        // These are copied after being zeroed, so the saved totals also start at 0.
        arrivalsToday = patientsInTreatment;
        patientsSpawnedToday = sentToDiagnosisToday;
        fundsIn = 0;
        fundsOut = 0;
        for(int i = 0; i < 6; ++i) amountsByCategory[i] = 0;
        for(int i = 0; i < 32; ++i) curesByIllness[i] = 0;
        for(int i = 0; i < 8; ++i) scoreBySource[i] = 0;
        if(freePlayDay == 1)
        {
            updateLevelFromBestScore();
            postMessage(174, true, false);
        }
        problemsRaisedToday = 0;
        pairActionsUsed = 0;
        pairActionsPerDay = 3;
        // The limit starts at 3 and gains one per limit reached. For example, a best score of 50000
        // gives 5.
        for(int i = 0; i < EXTRA_PAIR_ACTION_THRESHOLDS.length; ++i)
        {
            if(bestScore >= EXTRA_PAIR_ACTION_THRESHOLDS[i]) ++pairActionsPerDay;
        }
    }

    private static void updateLevelFromBestScore()
    {
        hospitalLevel = 0;
        // The level is the number of thresholds met, 0 to 11. For example, a best score of 45000 gives
        // 4.
        for(int i = 0; i < SCORE_MILESTONES.length; ++i)
        {
            if(bestScore >= SCORE_MILESTONES[i]) ++hospitalLevel;
        }
    }

    private static void advanceClock()
    {
        hourChanged = false;
        // In tutorial mode the clock freezes while the listed help steps are pending. On day 1 it
        // jumps to 14:00 once it is past five minutes before that hour.
        if(helpEnabled)
        {
            if(tutorialPhaseActive[0]) return;
            if(dayNumber == 1 && clockHour < 14 && clockMinutes > 5)
            {
                clockSeconds = 0;
                clockMinutes = 0;
                clockHour = 14;
                return;
            }
            if(dayNumber == 2)
            {
                if(!helpShown[19]) return;
                if(helpShown[20] && clockHour < 17) clockHour = 17;
            }
            if(helpShown[26] && !helpShown[31]) return;
        }
        ++clockTicks;
        // Overflow carries into minutes and hours. For example, 30 s plus a 90 s step gives two
        // more minutes and 0 s. Hours are not wrapped here; hourChanged reports the carry.
        clockSeconds += secondsPerTick;
        if(clockSeconds >= 60)
        {
            clockMinutes += clockSeconds / 60;
            clockSeconds %= 60;
            if(clockMinutes >= 60)
            {
                clockHour += clockMinutes / 60;
                clockMinutes %= 60;
                hourChanged = true;
            }
        }
    }

    private static void advanceDay()
    {
        ++calendarDay;
        ++dayNumber;
        if(freePlayDay >= 1) ++freePlayDay;
        // months with 31 days
        if(calendarDay == 32 && (1 << calendarMonth & 0x15aa) != 0)
        {
            ++calendarMonth;
            calendarDay = 1;
            if(calendarMonth > 12)
            {
                calendarMonth = 1;
                ++calendarYear;
            }
        }

        // months with 30 days
        if(calendarDay == 31 && (1 << calendarMonth & 0xa50) != 0)
        {
            ++calendarMonth;
            calendarDay = 1;
        }

        if(calendarMonth == 2)
        {
            // February rolls over on reaching day 29, or day 30 in any year divisible by 4. For
            // example, 2008 runs to 29 February and 2009 does not.
            int daysInMonth = 29;
            if((calendarYear & 3) == 0) daysInMonth = 30;
            if(calendarDay == daysInMonth)
            {
                calendarMonth = 3;
                calendarDay = 1;
            }
        }
        updateDailyStats();
    }

    private static void updateDailyStats()
    {
        int balance = fundsIn - fundsOut;
        int maxProblems = 2;
        // The cap on open problems grows with the day number: 2, then 3 from day 16, then 5 from
        // day 30.
        if(dayNumber >= 16) maxProblems = 3;
        if(dayNumber >= 30) maxProblems = 5;
        for(int i = 0; i < messageCount; ++i) messageSeen[i] = true;
        daysSinceProblem++;
        // The graph range always covers at least -2000 to 2000 and widens to fit the new balance
        // and the older values.
        graphMin = Math.min(-2000, balance);
        graphMax = Math.max(2000, balance);
        // Values shift left by one, dropping the oldest. The newest goes in the last slot.
        for(int i = 0; i < balanceHistory.length - 1; ++i)
        {
            balanceHistory[i] = balanceHistory[i + 1];
            if(balanceHistory[i] < graphMin) graphMin = balanceHistory[i];
            if(balanceHistory[i] > graphMax) graphMax = balanceHistory[i];
        }
        balanceHistory[balanceHistory.length - 1] = balance;
        for(int i = 0; i < scoreHistory.length - 1; ++i) scoreHistory[i] = scoreHistory[i + 1];
        scoreHistory[scoreHistory.length - 1] = currentScore;
        for(int i = 0; i < amountsByCategory.length; ++i) previousAmountsByCategory[i] = amountsByCategory[i];
        for(int i = 0; i < curesByIllness.length; ++i) previousCuresByIllness[i] = curesByIllness[i];
        curedToday = 0;
        departuresToday = 0;
        patientsInDiagnosis = 0;
        treatmentsCompletedToday = 0;
        closedCount = 0;
        patientsLeftToday = 0;
        uncuredToday = 0;
        for(int i = 0; i < 32; ++i)
        {
            for(int k = 0; k < 8; ++k) illnessTable[i][k] = 0;
        }
        messageIconBlinking = false;
        System.out.println("updating joy and problems.\nnumStaff:" + staffCount + "\nnumExistingProblems:" + openProblemCount + "\nmaxProblems:" + maxProblems);
        int i = 0;
        // The index is advanced by hand at the bottom of the loop, because removing an entry
        // shifts the next one into the same slot.
        while(i < staffCount)
        {
            staffRecords[i][68] = 0;
            // The counter stops at 20000.
            if(staffRecords[i][70] < 20000) ++staffRecords[i][70];

            if(staffRecords[i][21] == 3 && staffRecords[i][6] != -1)
            {
                staffRecords[i][6] = -1;
                setAction(staffRecords[i], 1);
            }
            if(staffRecords[i][67] == 0)
            {
                staffRecords[i][40] += staffRecords[i][41];
                recomputeMood(i);
                if(isPaired(i) && staffRecords[i][59] < relationshipLevelThresholds[relationshipLevelThresholds.length - 1] && staffRecords[i][68] <= 0)
                {
                    staffRecords[i][68] = 0;
                    removeAffinity(i, relationshipDecayByStage[staffRecords[i][69]]);
                }

                if(staffRecords[i][38] <= -200)
                {
                    if(helpEnabled && !helpShown[20]) continue;
                    if(tryStartMessageRecord(128))
                    {
                        // Each event takes two queue slots, holding fields 31 and 32 of the entry.
                        messageData[messageDataLength++] = staffRecords[i][31];
                        messageData[messageDataLength++] = staffRecords[i][32];
                        messagePopupPending = true;
                    }
                    // the entry is removed, so the same index is examined again
                    removeStaffMember(i);
                    continue;
                }

                // problemsRaisedToday is cleared only by resetDayCounters, so at most one problem is raised
                // between those resets. openProblemCount caps the total at maxProblems.
                if(openProblemCount < maxProblems && problemsRaisedToday < 1 && staffRecords[i][69] < 4 && staffRecords[i][43] >= 0 && staffRecords[i][44] > 0)
                {
                    staffRecords[i][44]--;
                    if(staffRecords[i][44] <= 0)
                    {
                        staffRecords[i][44] = 1;
                        if(helpEnabled)
                        {
                            if(!helpShown[20])
                            {
                                staffRecords[i][44] = 2;
                                if(i == 0 && !helpShown[16] && !tutorialPhaseActive[0] && help16Count == 0 && tryUnlockHelp(16))
                                {
                                    ++help16Count;
                                    staffRecords[i][44] = 1;
                                }
                            }
                            else if(hiredRole1 == 0)
                            {
                                staffRecords[i][44] = 2;
                                if(i == 2 && help10Timer == 0)
                                {
                                    help10Timer = 1;
                                    staffRecords[i][44] = 1;
                                }
                            }
                        }
                        if(staffRecords[i][44] <= 1)
                        {
                            if(tryStartMessageRecord(512))
                            {
                                System.out.println("problem message added");
                                messageData[messageDataLength++] = staffRecords[i][31];
                                messageData[messageDataLength++] = staffRecords[i][32];
                                ++openProblemCount;
                                ++problemsRaisedToday;
                                daysSinceProblem = 0;
                                staffRecords[i][44] = 0;
                                messagePopupPending = true;
                            }
                        }
                        else staffRecords[i][44] = 1;
                    }
                }
            }
            ++i;
        }
        // Once the cap is reached, every pending countdown restarts from its cost tier. The
        // entries the tutorial is holding back (entry 2 before the first step, entry 0 before help
        // 20) are left as they are.
        if(openProblemCount >= maxProblems || problemsRaisedToday >= 1)
        {
            for(int k = 0; k < staffCount; ++k)
            {
                if(staffRecords[k][44] > 0 && (!helpEnabled || (hiredRole1 != 0 || k != 2) && (helpShown[20] || k != 0)))
                {
                    staffRecords[k][44] = GameScreen.slotCostTier(staffRecords[k][43]);
                }
            }
        }
        diseasePageStart = 0;
        diseasePageCount = 0;
    }

    /**
     * Appends the game date and time to the text buffer.
     */
    static void appendDateTime()
    {
        if(calendarDay < 10) GameCanvas.textBuffer.append('0');
        GameCanvas.textBuffer.append(calendarDay);
        GameCanvas.textBuffer.append(' ');
        // The month name is looked up by calendarMonth - 1, so the month must be 1 to 12.
        GameCanvas.textBuffer.append(labels[131][calendarMonth - 1]);
        GameCanvas.textBuffer.append(' ');
        // This appends the digit 0, giving for example "05 <month> 09:07".
        if(clockHour < 10) GameCanvas.textBuffer.append(0);
        GameCanvas.textBuffer.append(clockHour);
        GameCanvas.textBuffer.append(':');
        if(clockMinutes < 10) GameCanvas.textBuffer.append(0);
        GameCanvas.textBuffer.append(clockMinutes);
    }

    private static void drawDateTime()
    {
        GameCanvas.textBuffer.setLength(0);
        appendDateTime();
        selectFont(1);
        GameCanvas.measureText(font);
        TextStyle.alignment = 1;
        // The text is placed so its bottom edge sits at 147.
        GameCanvas.drawText(font, 64, 147 - font.cellHeight);
    }

  private static boolean checkEndOfDay() {
    // While the report (87) or screen 34 is open, the day is not settled again.
    if (screenState == 87)
      return false;
    if (screenState == 34)
      return false;
    if (clockHour < 21) {
      return false;
    } else {
      // Wages are settled before the bankruptcy test so that today's costs count. At level 0 the
      // limit is -10000, and funds of exactly -10000 already end the game.
      settleDay();
      // Saved before switching so the report can return here when closed.
      reportReturnState = screenState;
      if (funds <= BANKRUPTCY_LIMITS[hospitalLevel])
        changeScreenState(34);
      else {
        GameScreen.playSound(2);
        GameScreen.openScreen(87);
        screenState = 87;
        buildReportMenu();
      }
      return true;
    }
  }

  static void placePanel(boolean draw) {
    // Centers the panel on a 128 pixel wide area. The subtraction binds tighter than the shift, so
    // a width of 100 gives 14.
    originX = 128 - spriteSheets[0][12].width >> 1;
    originY = 0;
    if (draw) {
      GameCanvas.drawImage(spriteSheets[0][12], originX, originY);
    }
  }

  private static void drawGameOverScreen() {
    selectFont(1);
    placePanel(true);
    int y = originY;
    y += 85;
    TextStyle.alignment = 0;
    GameScreen.drawTextListAll(messages[153], 0, messages[153].length, 17, y, 93, font.color);
    drawSoftkeys(5, -1);
    if (isKeyPressed(65584)) {
      GameCanvas.pressedKeys = 0;
      GameScreen.openScreen(95);
      screenState = 95;
    }
  }

  private static void deleteSave() {
    try {
      RecordStore.deleteRecordStore("8bithospv14");
      hasSavedGame = false;
      setupMainMenuForSave(false);
    } catch (Exception exception) {}
  }

  private static void buildReportMenu() {
    // Patients who are neither gone, dead nor cured.
    patientsRemaining = arrivalsToday - patientsLeftToday - uncuredToday - curedToday;
    for (int i = 0; i < reportPageCodes.length; i++) {
      reportPageCodes[i] = -1;
    }
    pageIndex = 0;
    pageTabCount = 0;
    reportPageCodes[pageTabCount++] = 48;
    discoveredPageCount = 0;
    diseasePageCount = 0;
    // The page tabs must stay contiguous after this start index, because drawing finds the row as
    // selection - discoveredPageStart.
    discoveredPageStart = pageTabCount;
    for (int i = 0; i < discoveredPages.length; ++i) {
      for (int j = 0; j < discoveredPages[i].length; ++j) {
        discoveredPages[i][j] = -1;
      }
    }
    int found = 0;
    for (int disease = 0; disease < 32; ++disease) {
      if (illnessTable[disease][7] == 1) {
        // Each row of discoveredPages is one page. With rows of 3 and 7 marked diseases, rows 0 to
        // 2 are filled and three 152 tabs are added. The grid needs room for all 32 diseases.
        int row = found / discoveredPages[0].length;
        int col = found % discoveredPages[0].length;
        discoveredPages[row][col] = disease;
        // every new row of the grid opens a new page in the menu
        if (col == 0) {
          reportPageCodes[pageTabCount] = 152;
          ++discoveredPageCount;
          ++pageTabCount;
        }
        ++found;
      }
    }
    // Tab order is totals, discovered pages, disease pages, finance (-1), statistics (-2), then
    // requirement codes on the report screen.
    pageTabCount = addDiseasePageTabs(true, pageTabCount);
    reportPageCodes[pageTabCount++] = -1;
    reportPageCodes[pageTabCount++] = -2;
    if (screenState == 87)
      pageTabCount = appendCurePageCodes(pageTabCount, reportPageCodes, curesByIllness, true);
    pageIndex = 0;
    closeHospital(true);
  }

  /**
   * With markedOnly set, only diseases marked in field 7 are listed. Otherwise every disease of the
   * current level is listed. One 164 tab is added per row of diseasePages.
   */
  private static int addDiseasePageTabs(boolean markedOnly, int tabIndex) {
    diseasePageCount = 0;
    for (int i = 0; i < diseasePages.length; ++i) {
      for (int j = 0; j < diseasePages[i].length; ++j) {
        diseasePages[i][j] = -1;
      }
    }
    diseasePageStart = tabIndex;
    int found = 0;
    // hospitalLevel indexes DISEASES_PER_LEVEL, which has 12 entries, so it must stay within 0..11.
    for (int disease = 0; disease < DISEASES_PER_LEVEL[hospitalLevel]; ++disease) {
      if (!markedOnly || illnessTable[disease][7] != 0) {
        int row = found / diseasePages[0].length;
        int col = found % diseasePages[0].length;
        diseasePages[row][col] = disease;
        if (col == 0) {
          reportPageCodes[tabIndex] = 164;
          ++tabIndex;
          ++diseasePageCount;
        }
        ++found;
      }
    }
    return tabIndex;
  }

  private static void drawDiseasePage() {
    int x = originX + 14;
    int y = originY + 54;
    GameCanvas.textBuffer.setLength(0);
    GameCanvas.textBuffer.append(labels[164][0]);
    GameCanvas.drawText(font, x, y);
    y += 10;
    for (int k = 0; k < diseasePages[pageIndex - diseasePageStart].length; ++k) {
      int disease;
      if ((disease = diseasePages[pageIndex - diseasePageStart][k]) == -1) {
        // An empty slot always draws at the same fixed height, whichever slot it is.
        int emptyY = originY + 89;
        y = GameScreen.drawLines(messages[97], x, emptyY, 7);
      } else {
        int cause = diagnosisRequirements[disease][1];
        int causePrefix = diagnosisRequirements[disease][0];
        int cure = treatmentRequirements[disease][1];
        // Stored levels are 0-based, and the player sees them plus one.
        int cureLevel = ObjectData.objectLevels[cure] + 1;
        int icon;
        if ((icon = diseaseIcons[disease]) != -1) {
          int figure = 3;
          if (diseaseLooks[disease][0] == 1)
            figure = 5;
          y = GameScreen.drawStaffBadge(figure, icon, -1, y, -1, 0, true);
        }
        // snap to the 7 pixel line grid
        int offset;
        // Rounds y up to the next 7 pixel line, then skips a further line when the overshoot was
        // large. At y - top = 18, offset is 4, so y rises by 3 to 21 and then by 7 to 28.
        if ((offset = (y - (originY + 54)) % 7) != 0)
          y += 7 - offset;
        if (offset > 3)
          y += 7;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(labels[85][disease]);
        GameCanvas.drawText(font, x, y);
        y += 7;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(messages[157][0]);
        GameCanvas.textBuffer.append(':');
        GameCanvas.drawText(font, x, y);
        y += 7;
        GameCanvas.textBuffer.setLength(0);
        // The cause prefix is 1-based, so a value of 0 would index -1.
        GameCanvas.textBuffer.append(labels[193][causePrefix - 1]);
        GameCanvas.textBuffer.append(labels[ObjectData.nameIds[cause]][0]);
        GameCanvas.drawText(font, x, y);
        y += 7;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(messages[158][0]);
        GameCanvas.textBuffer.append(':');
        GameCanvas.drawText(font, x, y);
        y += 7;
        if (cureKnown[disease]) {
          GameCanvas.textBuffer.setLength(0);
          GameCanvas.textBuffer.append(labels[ObjectData.nameIds[cure]][0]);
          GameCanvas.textBuffer.append('(');
          GameCanvas.textBuffer.append(labels[139][0]);
          GameCanvas.textBuffer.append(cureLevel);
          GameCanvas.textBuffer.append(')');
          GameCanvas.drawText(font, x, y);
          y += 14;
          continue;
        }
        for (int line = 0; line < messages[51].length; ++line) {
          GameCanvas.textBuffer.setLength(0);
          GameCanvas.textBuffer.append(messages[51][line]);
          GameCanvas.drawText(font, x, y);
          y += 7;
        }
      }
      y += 7;
    }

  }

  private static void drawDayReport() {
    int count = pageTabCount;
    int left = patientsLeftToday;
    int died = uncuredToday;
    int cured = curedToday;
    int failed = treatmentsCompletedToday;
    // On the report screen every patient not yet cured counts as failed, including those still in
    // the hospital.
    if (screenState == 87)
      failed = arrivalsToday - cured;
    GameCanvas.textBuffer.setLength(0);
    GameCanvas.textBuffer.append(messages[37][0]);
    GameCanvas.textBuffer.append(' ');
    GameCanvas.textBuffer.append(dayNumber);
    GameScreen.drawPageHeader(reportPageCodes, count);
    int x = originX;
    x += 14;
    int y = originY + 75;
    if (reportPageCodes[pageIndex] == -1) {
      int top = originY + 54;
      int trend = 0;
      if (fundsIn < fundsOut)
        trend = 1;
      if (fundsIn > fundsOut)
        trend = 2;
      y = GameScreen.drawTextListAll(messages[101], trend, 1, x, top, 80, 7);
      y += 14;
      printPrefixed(102, currencySymbol, fundsIn, x, y);
      y += 14;
      printPrefixed(103, currencySymbol, fundsOut, x, y);
      y += 14;
      printPrefixed(104, currencySymbol, funds, x, y);
    }
    if (reportPageCodes[pageIndex] == -2) {
      int top = originY + 54;
      int totalY = GameScreen.drawLines(messages[141], x, top, 7);
      TextStyle.alignment = 2;
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(arrivalsToday);
      GameCanvas.drawText(font, originX + 116, totalY);
      TextStyle.alignment = 0;
      totalY += 14;
      labelBuffers[1].setLength(0);
      labelBuffers[1].append(cured);
      labelBuffers[1].append('/');
      labelBuffers[1].append(cured + failed);
      printField(messages[108][0], x, totalY);
      totalY += 14;
      int failedY = GameScreen.drawLines(messages[142], x, totalY, 7);
      TextStyle.alignment = 2;
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(failed);
      GameCanvas.textBuffer.append('/');
      GameCanvas.textBuffer.append(cured + failed);
      GameCanvas.drawText(font, originX + 116, failedY);
      TextStyle.alignment = 0;
      failedY += 14;
      int remainingY = GameScreen.drawLines(messages[149], x, failedY, 7);
      TextStyle.alignment = 2;
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(patientsRemaining);
      GameCanvas.drawText(font, originX + 116, remainingY);
      TextStyle.alignment = 0;
      remainingY += 14;
      int leftY = GameScreen.drawLines(messages[168], x, remainingY, 7);
      TextStyle.alignment = 2;
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(left);
      GameCanvas.drawText(font, originX + 116, leftY);
      TextStyle.alignment = 0;
      leftY += 14;
      y = GameScreen.drawLines(messages[169], x, leftY, 7);
      TextStyle.alignment = 2;
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(died);
      GameCanvas.drawText(font, originX + 116, y);
      TextStyle.alignment = 0;
      y += 14;
    }
    if (reportPageCodes[pageIndex] == 48)
      drawTotals();
    if (reportPageCodes[pageIndex] == 152) {
      int disease;
      for (int k = 0; k < discoveredPages[pageIndex - discoveredPageStart].length
          && (disease = discoveredPages[pageIndex - discoveredPageStart][k]) != -1; ++k) {
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(labels[85][disease]);
        GameCanvas.drawText(font, x, y);
        y += 7;
      }

    }
    if (reportPageCodes[pageIndex] == 164)
      drawDiseasePage();
    drawFinanceDetails(x, y, reportPageCodes);
    if (isKeyPressed(32772) && pageIndex > 0)
      --pageIndex;
    if (isKeyPressed(131080) && pageIndex < count - 1)
      ++pageIndex;
    int dialog = 28;
    // Confirming on the last tab closes the report and restores the saved screen. Confirming on
    // any other tab moves to the next one.
    if (pageIndex == count - 1) {
      dialog = 5;
      if (isKeyPressed(65584)) {
        redrawNeeded = true;
        if (screenState == 87) {
          GameCanvas.pressedKeys = 0;
          GameScreen.openScreen(reportReturnState);
          screenState = reportReturnState;
          advanceDay();
          startDay();
          countExistingProblems();
          GameScreen.restartTextWrap();
          GameScreen.processPairings();
          queueUnhappyStaffMessages();
        }
      }
    } else if (isKeyPressed(65584)) {
      ++pageIndex;
    }
    drawSoftkeys(dialog, -1);
  }

  private static void settleDay() {
    computeDailyCosts();
    increaseFunds(pendingIncome);
    reduceFunds(pendingCosts);
    // pendingCosts is not cleared here because computeDailyCosts rebuilds it at the start of each
    // settlement.
    pendingIncome = 0;
  }

  private static int dailyWage(int staffIndex) {
    int type = staffRecords[staffIndex][21];
    // Daily wage is base plus rate times (fields 62 + 35 minus the type's field 2). Base 100, rate
    // 10, 3 + 2 - 1 gives 140. The result goes below base when the sum is under the type value.
    return staffWageRates[type][0] + staffWageRates[type][1] * (staffRecords[staffIndex][62] + staffRecords[staffIndex][35] - staffTypeRanges[type][2]);
  }

  static void reduceFunds(int amount) {
    System.out.println((new StringBuffer()).append("reduceFunds: ").append(amount).toString());
    funds -= amount;
    fundsOut += amount;
    // Fires only when this call takes funds from zero or more to below zero. For example, 500
    // minus 800 gives -300, and -300 + 800 is still at least 0.
    if (funds < 0 && funds + amount >= 0)
      tryUnlockHelp(30);
  }

  static void increaseFunds(int amount) {
    System.out.println((new StringBuffer()).append("increaseFunds: ").append(amount).toString());
    funds += amount;
    fundsIn += amount;
    // Checked on every increase once funds reach 500000, not only when crossing it.
    if (funds >= 0x7a120)
      unlockGoal(5);
  }

  private static void computeDailyCosts() {
    pendingCosts = 0;
    amountsByCategory[4] = 0;
    // Slot 4 of amountsByCategory holds only the wage total, and the other slots are left untouched.
    for (int i = 0; i < staffCount; i++)
      amountsByCategory[4] += dailyWage(i);

    pendingCosts += amountsByCategory[4];
  }

  private static void resetRoomFlags() {
    for (int i = 0; i < floorCount; ++i) {
      for (int j = 0; j < roomData[i].length; ++j) {
        roomData[i][j][5] = 1;
      }

    }

  }

  // Searches outward in growing squares around (x, y) for a free tile of the room.
  private static boolean findFreeTileNear(int[] person, int floor, int room, int x, int y, int width) {
    // Searches rings of growing radius. Only tiles on the current ring's edge are tested for
    // occupants, because inner tiles were tested on earlier rings. The search ends once the square
    // overhangs the room bounds on all four sides. It then falls back to the least occupied tile
    // (true), or to (x, y) itself if no tile was ever in bounds (false).
    int radius = 0;
    int bestCount = -1;
    int bestX = -1;
    int bestY = -1;
    int type = roomData[floor][room][0];
    int minY = roomLayouts[type][3];
    int minX = roomLayouts[type][2];
    int maxY = roomLayouts[type][7] - 1 - roomLayouts[type][5];
    // The right edge is pulled in by width - 1 so that a person wider than one tile still fits
    // inside the room.
    int maxX = roomLayouts[type][6] - 1 - roomLayouts[type][4] - (width - 1);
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
            for (int k = 0; k < roomData[floor][room][1]; ++k) {
              int objectType = getObjectPlacementAt(k, 0, floor, room);
              int objectX = getObjectPlacementAt(k, 1, floor, room);
              int objectY = getObjectPlacementAt(k, 2, floor, room);
              int objectWidth = ObjectData.objectDefs[objectType][3];
              int objectHeight = ObjectData.objectDefs[objectType][4];
              if (objectY <= row && objectY + objectHeight > row && objectX <= col && objectX + objectWidth > col)
                ++occupied;
            }

            for (int k = 0; k < staffCount; ++k)
              if (staffRecords[k] != person && staffRecords[k][0] == floor && staffRecords[k][1] == room && staffRecords[k][3] == col
                  && staffRecords[k][4] == row)
                ++occupied;

            for (int k = 0; k < activePatients; ++k)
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
    if (helpEnabled && tutorialPhaseActive[0])
      return false;
    // Spawning stops once the quota is met, once the 30 patient slots are full, or while field 3
    // of room 0 on floor 0 is above 4.
    if (dailyPatientQuota <= arrivalsToday)
      return false;
    if (activePatients >= 30)
      return false;
    if (roomData[0][0][3] > 4)
      return false;
    patients[activePatients][0] = 0;
    patients[activePatients][1] = 0;
    setAction(patients[activePatients], 6);
    patients[activePatients][31] = -1;
    patients[activePatients][30] = 1;
    patients[activePatients][7] = -1;
    patients[activePatients][22] = 3;
    updateLevelFromBestScore();
    int maxDisease = DISEASES_PER_LEVEL[hospitalLevel] - 1;
    // a disease not seen before is only taken while fewer than 8 new ones have appeared
    while (true) {
      patients[activePatients][21] = randomInRange(0, maxDisease);
      if (illnessTable[patients[activePatients][21]][6] != 0)
        break;
      if (newDiseasesToday < 8) {
        newDiseasesToday++;
        break;
      }
    }
    // Counts spawns per disease. A non-zero count is what lets the loop above accept a disease
    // without using up a new disease allowance.
    illnessTable[patients[activePatients][21]][6]++;
    int hasDoctor = 0;
    for (int i = 0; i < staffCount; i++)
      if (staffRecords[i][21] == 0 && staffRecords[i][7] != -1)
        hasDoctor = 1;

    // The disease is marked in field 7 only when no staff member of type 0 has field 7 other than
    // -1. buildReportMenu later lists the diseases marked this way.
    if (hasDoctor == 0)
      illnessTable[patients[activePatients][21]][7] = 1;
    int look = diseaseLooks[patients[activePatients][21]][0];
    patients[activePatients][44] = look;
    if (look == 0) {
      int variant = diseaseLooks[patients[activePatients][21]][1];
      int sprite = 0 + variant;
      if (variant >= 2)
        sprite = 67;
      // Sprite ids are figure << 7 plus frame + 1, so 384 = 3 << 7 and 640 = 5 << 7. Variant 1 on
      // look 0 gives 384 + 1 + 1 = 386, and any variant of 2 or more uses frame 67.
      patients[activePatients][25] = 384 + sprite + 1;
    } else {
      int variant = diseaseLooks[patients[activePatients][21]][1];
      int sprite = 2 + variant;
      if (variant >= 2)
        sprite = 67;
      patients[activePatients][25] = 640 + sprite + 1;
    }
    patients[activePatients][35] = randomInRange(0, 5);
    patients[activePatients][2] = 0;
    patients[activePatients][36] = 0;
    // Field 29 keeps the slot index, and field 42 the zero-based serial taken before arrivalsToday
    // grows.
    patients[activePatients][29] = activePatients;
    patients[activePatients][45] = 0;
    patients[activePatients][37] = 0;
    patients[activePatients][38] = 0;
    patients[activePatients][43] = 0;
    patients[activePatients][39] = 0;
    patients[activePatients][40] = 0;
    patients[activePatients][41] = 0;
    System.out.println((new StringBuffer()).append("PATIENT [").append(arrivalsToday).append("] CREATED: ")
        .append(labels[85][patients[activePatients][21]]).toString());
    System.out.print((new StringBuffer()).append("celebrityPatientCountdown: ").append(celebCountdown)
        .append(",").toString());
    // The countdown drops by one per spawn. At 0 a celebrity is attempted. On failure it is set to
    // 1, so the next spawn takes it back to 0 and the one after retries. On success it goes back
    // to -1 to start a new count.
    if (celebCountdown == -1)
      celebCountdown = randomInRange(5, 5);
    else if (celebCountdown == 0) {
      celebCountdown = 1;
      if (setCelebrityFlag(activePatients, 1))
        celebCountdown = -1;
    } else {
      celebCountdown--;
    }
    System.out.println(celebCountdown);
    placePatientNear(activePatients, 0, 0, 1, 5);
    patients[activePatients][42] = arrivalsToday;
    activePatients++;
    patientsSpawnedToday++;
    arrivalsToday++;
    return true;
  }

  private static boolean setCelebrityFlag(int patient, int value) {
    if (value == 1) {
      // A celebrity needs help26Timer running, an hour before 17, no current celebrity, the tutorial hint already
      // shown, a disease whose cure field 1 is 0, and a free marker.
      if (help26Timer > 0 && clockHour < 17 && activeCelebrities < 1) {
        if (helpEnabled && !helpShown[1])
          return false;
        if (treatmentRequirements[patients[patient][21]][1] == 0 && addCelebrity(patient)) {
          patients[patient][40] = 1;
          int look = 3;
          if (patients[patient][44] == 1)
            look = 5;
          // Same sprite id scheme as at spawn. Figure 3 gives (3 << 7) + 67 + 1 = 452.
          patients[patient][25] = (look << 7) + 67 + 1;
          activeCelebrities++;
          System.out.println("CELEBRITY CREATED");
          return true;
        }
      }
      return false;
    } else {
      // Any state other than 1 is stored directly and always succeeds.
      patients[patient][40] = value;
      return true;
    }
  }

  private static boolean addCelebrity(int patient) {
    // At most 10 markers. Each is placed one tile left of its patient, and slot 5 points back to
    // the patient index.
    if (patient < 0 || celebCount >= 10)
      return false;
    celebTable[celebCount][8] = patients[patient][0];
    celebTable[celebCount][9] = patients[patient][1];
    celebTable[celebCount][0] = patients[patient][3] - 1;
    celebTable[celebCount][1] = patients[patient][4];
    celebTable[celebCount][2] = 0;
    celebTable[celebCount][3] = 0;
    celebTable[celebCount][4] = 0;
    celebTable[celebCount][5] = patient;
    celebTable[celebCount][6] = 0;
    celebTable[celebCount][7] = 0;
    celebCount++;
    return true;
  }

    /**
     * Hazard state in field 4 runs 0 (waiting), 1 (janitor assigned), 2 (being cleaned), 3
     * (cleared); field 6 is an animation frame and field 7 its timer.
     */
    private static void updateHazard(int hazard) {
        // While waiting, the hazard follows its patient: its floor, room and position are copied
        // each update, one tile left of the patient.
        if (celebTable[hazard][4] == 0) {
            int patient = celebTable[hazard][5];
            int floor = patients[patient][0];
            int room = patients[patient][1];
            int roomType = roomData[floor][room][0];
            celebTable[hazard][8] = floor;
            celebTable[hazard][9] = room;
            celebTable[hazard][0] = patients[patient][3] - 1;
            celebTable[hazard][1] = roomLayouts[roomType][1] + 1;
            celebTable[hazard][2] = patients[patient][17];
            // Idle frames hold at 0 for 480 ticks, then show frame 3 for 180 ticks before starting
            // over.
            if (celebTable[hazard][2] == 0 && celebTable[hazard][3] == 0) {
                celebTable[hazard][7] += secondsPerTick;
                if (celebTable[hazard][6] == 3) {
                    if (celebTable[hazard][7] >= 180) {
                        celebTable[hazard][6] = 0;
                        celebTable[hazard][7] = 0;
                    }
                } else if (celebTable[hazard][7] >= 480) {
                    celebTable[hazard][6] = 3;
                    celebTable[hazard][7] = 0;
                }
                // A janitor is only dispatched in a room of type 4 whose field 7 is 1; the first
                // free janitor by index is chosen.
                if (roomData[floor][room][0] == 4 && roomData[floor][room][7] == 1) {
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
                        staffRecords[freeStaff][6] = hazard;
                        staffRecords[freeStaff][5] = 1;
                        celebTable[hazard][4] = 1;
                        celebTable[hazard][7] = 0;
                        celebTable[hazard][6] = 0;
                    }
                    return;
                }
            } else if (celebTable[hazard][7] >= 180) {
                celebTable[hazard][6]++;
                if (celebTable[hazard][6] >= 3) {
                    celebTable[hazard][6] = 0;
                }
            }
            return;
        }
        if (celebTable[hazard][4] == 1) {
            celebTable[hazard][6] = 0;
            return;
        }
        // Cleaning takes three steps of 180 ticks, 540 ticks in all, before the hazard is marked
        // cleared.
        if (celebTable[hazard][4] == 2) {
            celebTable[hazard][7] += secondsPerTick;
            if (celebTable[hazard][7] >= 180) {
                celebTable[hazard][7] = 0;
                celebTable[hazard][6]++;
                if (celebTable[hazard][6] >= 3) {
                    celebTable[hazard][6] = 0;
                    celebTable[hazard][4] = 3;
                    // Clears are counted up to 25. Once the count has reached 25, each further
                    // clear unlocks achievement 6.
                    if (hazardsCleared < 25) {
                        hazardsCleared++;
                        return;
                    }
                    unlockGoal(6);
                }
            }
        }
    }

    /**
     * A janitor is staff with role 3. They count as free when field 5 is already 1, or when idle
     * with field 13 at 15 inside a room of type 0.
     */
    private static boolean isJanitorFree(int member) {
        if (staffRecords[member][21] == 3) {
            if (staffRecords[member][5] == 1) {
                return true;
            }
            if (staffRecords[member][5] == 0 && staffRecords[member][13] == 15) {
                int floor = staffRecords[member][23];
                int room = staffRecords[member][24];
                if (roomData[floor][room][0] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean placePatientNear(int patient, int floor, int room, int x, int y) {
        return findFreeTileNear(patients[patient], floor, room, x, y, 1);
    }

    private static void updatePatients() {
        // In scenario 30 an event timer is armed with a random 900 to 1200 ticks. It fires when
        // less than one tick step remains, then rearms on the next call.
        if (screenState == 30) {
            if (patientSpawnTimer < 0) {
                patientSpawnTimer = randomInRange(900, 1200);
            } else if (patientSpawnTimer < secondsPerTick) {
                spawnPatient();
                patientSpawnTimer = -1;
            } else {
                patientSpawnTimer -= secondsPerTick;
            }
        }
        for (int patient = 0; patient < activePatients; patient++) {
            tickPatient(patient);
        }
    }

    /**
     * Slot records are 12 ints long; field 7 of a record holds its occupant.
     */
    private static boolean joinStaffedReceptionQueue(int patient) {
        int floor = patients[patient][0];
        int room = patients[patient][1];
        int slot;
        if ((slot = patients[patient][7]) >= 0) {
            int pairedSlot = slot - 2;
            if (roomObjectRecords[floor][room][7 + pairedSlot * 12] >= 0) {
                return false;
            }
            int pairedDeskStaff;
            if ((pairedDeskStaff = roomObjectRecords[floor][room][7 + pairedSlot * 12]) == -1) {
                int offset = 0;
                int otherSlot = 0;
                while (otherSlot < roomData[floor][room][1]) {
                    if (otherSlot != pairedSlot && roomObjectRecords[floor][room][0 + offset] == 7 && roomObjectRecords[floor][room][7 + offset] != -1) {
                        // The linked record lies two records (24 ints) after this one; its field
                        // 11 indexes into that record's queue.
                        int linkedOffset = offset + 24;
                        int queueIndex;
                        if ((queueIndex = roomObjectRecords[floor][room][11 + linkedOffset]) == -1) {
                            releaseSlot(floor, room, slot);
                            trySendToObject(8, 1, patient, 7, floor, room);
                            return true;
                        }
                        int linkedPatient = roomObjectRecords[floor][room][queueIndex + linkedOffset];
                        if (patients[linkedPatient][30] < 3) {
                            releaseSlot(floor, room, slot);
                            trySendToObject(8, 1, patient, 7, floor, room);
                            return true;
                        }
                    }
                    otherSlot++;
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
    private static void removeTileObject(int floor, int room, int index) {
        if (index >= roomData[floor][room][3]) {
            return;
        }
        roomData[floor][room][3]--;
        int last = roomData[floor][room][3];
        int target = index;
        int base;
        int ownerIndex = (base = tileObjectStride * target) + tileObjectOwnerField;
        int owner;
        // Staff who owned the removed object lose their link and go back to state 6.
        if ((owner = roomTileObjects[floor][room][ownerIndex]) != -1) {
            staffRecords[owner][6] = -1;
            setAction(staffRecords[owner], 6);
        }
        if (last != target) {
            // Move the last object record into the freed place
            System.arraycopy(roomTileObjects[floor][room], last * tileObjectStride, roomTileObjects[floor][room], target * tileObjectStride, tileObjectStride);
            int movedOwner;
            // ownerIndex still points at the target record, which now holds the moved object, so
            // this reads the moved object's owner.
            if ((movedOwner = roomTileObjects[floor][room][ownerIndex]) != -1) {
                staffRecords[movedOwner][6] = target;
            }
        }
        if (floor == currentFloor && room == currentRoom) {
            int previousFloor = currentFloor;
            currentFloor = -1;
            GameScreen.enterRoom(previousFloor, currentRoom, false);
            redrawRoom();
        }
    }

    /**
     * Field 5 is a one-shot flag: each set adds one tick step to the room timer, unless the room
     * has feature 32.
     */
    private static void updateRoomTimer(int floor, int room, int[] patient, boolean canPlace) {
        if (roomData[floor][room][5] == 1) {
            roomData[floor][room][5] = 0;
            if (!roomHasObjectType(32, floor, room)) {
                roomData[floor][room][4] += secondsPerTick;
            }
        }
        // After 43200 ticks a new object is tried at the patient's position. The timer resets only
        // when placement succeeds, so a blocked room retries on every update.
        if (canPlace && roomData[floor][room][4] >= 43200 && (patient[5] == 0 || patient[5] == 6 || patient[5] == 1 || patient[5] == 7)
                && tryPlaceObject(floor, room, patient[3], patient[4])) {
            roomData[floor][room][4] = 0;
            for (int member = 0; member < staffCount; member++) {
                GameScreen.findFreeSpot(member);
            }
        }
    }

    /**
     * A room holds at most 3 objects, and none appear until day 6.
     */
    private static boolean tryPlaceObject(int floor, int room, int x, int y) {
        if (roomData[floor][room][3] >= 3) {
            return false;
        }
        if (dayNumber <= 5) {
            return false;
        }
        int roomType;
        findRoomDoor(roomType = roomData[floor][room][0], false);
        // Objects only go on the entry row, with x strictly between the room type's side limits.
        if (y == roomEntryY && x > roomLayouts[roomType][2] + 1 && x < roomLayouts[roomType][6] - 1 - roomLayouts[roomType][4] - 1) {
            int tileSet = roomLayouts[roomType][8];
            int length = TileSets.objectTiles[tileSet].length;
            int count = roomData[floor][room][3];
            int newX = x;
            int newY = y;
            int offset = 0;
            int fits = 1;
            int index = 0;
            // Reject the place if it overlaps any existing object
            while (index < count) {
                int left = roomTileObjects[floor][room][offset + tileObjectXField];
                int top = roomTileObjects[floor][room][offset + tileObjectYField];
                int width = roomTileObjects[floor][room][offset + tileObjectWidthField];
                int height = roomTileObjects[floor][room][offset + tileObjectHeightField];
                // Box overlap test; new objects are one tile high and as wide as their tile set.
                if (newX < left + width && newX + length > left && newY < top + height && newY + 1 > top) {
                    fits = 0;
                }
                index++;
                offset += tileObjectStride;
            }
            if (fits == 0) {
                return false;
            }
            int base = tileObjectStride * count;
            roomTileObjects[floor][room][base + tileObjectXField] = newX;
            roomTileObjects[floor][room][base + tileObjectYField] = newY;
            roomTileObjects[floor][room][base + tileObjectWidthField] = length;
            roomTileObjects[floor][room][base + tileObjectHeightField] = 1;
            roomTileObjects[floor][room][base + tileObjectTileSetField] = tileSet;
            roomTileObjects[floor][room][base + tileObjectOwnerField] = -1;
            roomData[floor][room][3]++;
            if (floor == currentFloor && room == currentRoom) {
                redrawRoom();
            }
            return true;
        }
        return false;
    }

    /**
     * Tiles are written row by row starting at map index 2 + mapTileColumns * top + left, using the tile
     * set in order.
     */
    private static void drawObject(int index, int floor, int room) {
        int base = index * tileObjectStride;
        int width = roomTileObjects[floor][room][base + tileObjectWidthField];
        int height = roomTileObjects[floor][room][base + tileObjectHeightField];
        int left = roomTileObjects[floor][room][base + tileObjectXField];
        int top = roomTileObjects[floor][room][base + tileObjectYField];
        int tileSet = roomTileObjects[floor][room][base + tileObjectTileSetField];
        int rowStart = 2 + mapTileColumns * top;
        int tile = 0;
        for (int row = 0; row < height; row++) {
            int cell = rowStart + left;
            for (int column = 0; column < width; column++) {
                roomTileMap[cell++] = TileSets.objectTiles[tileSet][tile++] + 1536;
            }
            rowStart += mapTileColumns;
        }
    }

    static void redrawRoom() {
        for (int index = 0; index < roomData[currentFloor][currentRoom][3]; index++) {
            drawObject(index, currentFloor, currentRoom);
        }
        for (int slot = 0; slot < roomData[currentFloor][currentRoom][1]; slot++) {
            drawSlotObject(slot);
        }
        drawReceptionSeats();
    }

    private static void tickPatient(int patient) {
        int floor = patients[patient][0];
        int room = patients[patient][1];
        // Field 41 makes this alert fire once per patient. Field 44 selects which alert bit is
        // raised, and the room's field 7 becomes 2.
        if (patients[patient][41] != 1 && patients[patient][40] == 1 && roomData[floor][room][0] == 4) {
            patients[patient][41] = 1;
            if (patients[patient][44] == 0) {
                GameScreen.eventPopupRequests |= 1;
            } else {
                GameScreen.eventPopupRequests |= 2;
            }
            roomData[floor][room][7] = 2;
            GameScreen.promptRoomLocation[0] = floor;
            GameScreen.promptRoomLocation[1] = room;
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
                walkPatient(patient);
                return;
            case 6:
                {
                    if (tryJoinReceptionQueue(patient)) {
                        // A patient who has arrived on floor 0, room 0 snaps to its stored target
                        // position.
                        if (patients[patient][0] == 0 && patients[patient][1] == 0) {
                            patients[patient][3] = patients[patient][11];
                            patients[patient][4] = patients[patient][12];
                            return;
                        }
                        break;
                    }
                    if (currentFloor == 0 && currentRoom == 0) {
                        break;
                    }
                    if (isSpotOccupied(patients[patient])) {
                        findFreeTileNear(patients[patient], floor, room, patients[patient][3], patients[patient][4], 1);
                        break;
                    }
                    if (floor != currentFloor || room != currentRoom) {
                        placeInRoom(patients[patient], floor, room, 1);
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
                        drawReceptionSeats();
                        return;
                    }
                    joinStaffedReceptionQueue(patient);
                    return;
                }
            case 8:
                if (patients[patient][32] <= 0) {
                    if (currentFloor == floor && currentRoom == room) {
                        GameScreen.playSound(1);
                    }
                    patients[patient][32] = 0;
                    patients[patient][36] = 0;
                    roomData[floor][room][2] = -1;
                    patients[patient][37] = 1;
                    cureKnown[patients[patient][21]] = true;
                    int illness = patients[patient][21];
                    if (diagnosisRequirements[illness][0] >= 2) {
                        unlockGoal(4);
                    }
                    int attendingStaff = findAttendingStaff(patient);
                    System.out.println(new StringBuffer().append("PATIENT [").append(patients[patient][42])
                            .append("] HAS BEEN DIAGNOSED. floor: ").append(floor).append(", room: ").append(room).toString());
                    diagnosedTotal++;
                    illnessTable[patients[patient][21]][3]++;
                    patientsInDiagnosis--;
                    if (sendToTreatment(patient)) {
                        return;
                    }
                    // An illness with no treatment available costs 9 mood, and the patient leaves
                    // uncured.
                    System.out.println(new StringBuffer().append("PATIENT TYPE NOT CURED(DIAGNOSED): ")
                            .append(labels[85][patients[patient][21]]).append(",").append(patients[patient][42]).toString());
                    illnessTable[patients[patient][21]][7] = 1;
                    adjustMood(patient, attendingStaff, -9, false, true);
                    sendPatientHome(patients[patient]);
                    uncuredToday++;
                    return;
                }
                break;
            case 9:
                if (patients[patient][32] <= 0) {
                    if (currentFloor == floor && currentRoom == room) {
                        GameScreen.playSound(1);
                    }
                    patients[patient][32] = 0;
                    roomData[floor][room][2] = -1;
                    pendingIncome += treatmentFees[patients[patient][21]];
                    curesByIllness[patients[patient][21]]++;
                    patients[patient][36] = 0;
                    patients[patient][38] = 1;
                    illnessTable[patients[patient][21]][7] = 0;
                    int attendingStaff = findAttendingStaff(patient);
                    System.out.println(new StringBuffer().append("PATIENT [").append(patients[patient][42])
                            .append("] HAS BEEN TREATED. floor: ").append(floor).append(", room: ").append(room).toString());
                    System.err.println(new StringBuffer().append("17258: ").append(curedTypeMask).append(",").append(-1).toString());
                    // The mask has one bit per illness type (32). Message 39 is shown once, when
                    // the last bit is set and the mask becomes -1; after that the block is
                    // skipped.
                    if (curedTypeMask != -1) {
                        System.err.println(new StringBuffer().append("17261: ").append(patients[patient][21]).toString());
                        curedTypeMask |= 1 << patients[patient][21];
                        System.err.println(new StringBuffer().append("17263: ").append(curedTypeMask).append(",").append(-1)
                                .toString());
                        if (curedTypeMask == -1) {
                            postMessage(39, true, false);
                        }
                    }
                    illnessTable[patients[patient][21]][4]++;
                    illnessTable[patients[patient][21]][5]++;
                    treatmentsCompletedToday++;
                    closedCount++;
                    // The cure count stops at 20000; achievement 0 unlocks on the fifth cure.
                    if (curedToday < 20000) {
                        curedToday++;
                        if (curedToday == 5) {
                            unlockGoal(0);
                        }
                    }
                    adjustMood(patient, attendingStaff, 8, false, true);
                    patientsInTreatment--;
                    patients[patient][43] = 0;
                    sendPatientHome(patients[patient]);
                    return;
                }
                break;
            case 11:
                retryRoomAssignment(patient);
                break;
            case 14:
                patients[patient][32] -= secondsPerTick;
                if (patients[patient][32] <= 0) {
                    patients[patient][32] = 0;
                    if (floor == currentFloor && room == currentRoom) {
                        stepOutOfSlot(patients[patient], 2);
                    }
                    int slot;
                    if ((slot = patients[patient][7]) >= 0) {
                        releaseSlot(floor, room, slot);
                    }
                    setAction(patients[patient], 6);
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
            if (roomObjectRecords[floor][room][offset + 0] == 8) {
                offset -= 24;
            }
            int member;
            if (isValidStaff(member = roomObjectRecords[floor][room][offset + 7])) {
                int charisma = staffRecords[member][54];
                // Relationship-level values 4, 8, 16, 32, 64 map to RELATIONSHIP_PATIENT_MOOD entries; for example 16 gives
                // level 2, a +2 patient change and +1 staff change.
                for (int level = 0; level < 5; level++) {
                    if (charisma == 4 << level) {
                        adjustMood(patient, member, RELATIONSHIP_PATIENT_MOOD[level], false, false);
                    }
                }
            }
            return member;
        }
        return -1;
    }

    /**
     * A slot's field 7 holds the index of its linked staff member, or -1 when none is linked.
     */
    private static boolean isValidStaff(int member) {
        return member >= 0 && member < staffCount;
    }

    private static void adjustMood(int patient, int member, int delta, boolean resetPositive, boolean notify) {
        if (member >= 0) {
            // Staff mood moves by half the delta, rounded down by the shift (-9 becomes -5), and
            // is kept in -10..20.
            staffRecords[member][42] = Math.max(Math.min(staffRecords[member][42] + (delta >> 1), 20), -10);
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
                    addScore(10, 0);
                }
                if (patients[patient][39] >= 10) {
                    addScore(60, 1);
                }
            }
        }
    }

    private static void closeHospital(boolean immediate) {
        for (int patient = 0; patient < activePatients; patient++) {
            if (patients[patient][37] == 0) {
                adjustMood(patient, -1, -15, false, true);
            } else if (patients[patient][37] == 0) {
                adjustMood(patient, -1, -9, false, true);
            }
        }
        // Slot links are cleared before removal, so removal does not see patients still holding
        // slots.
        for (int patient = 0; patient < activePatients; patient++) {
            if (patients[patient][7] >= 0) {
                int offset = patients[patient][7] * 12;
                int floor = patients[patient][0];
                int room = patients[patient][1];
                roomObjectRecords[floor][room][11 + offset] = -1;
                for (int queued = 0; queued < 3; queued++) {
                    roomObjectRecords[floor][room][8 + queued + offset] = -1;
                }
                patients[patient][7] = -1;
            }
        }
        // Removing a patient shrinks the list, so keep taking the first one
        while (0 < activePatients) {
            dischargePatient(patients[0]);
        }
        for (int floor = 0; floor < floorCount; floor++) {
            for (int room = 0; room < roomData[floor].length; room++) {
                if (roomData[floor][room][1] > 0) {
                    if (roomData[floor][room][3] <= 1) {
                        addScore(20, 2);
                    }
                    if (roomData[floor][room][3] <= 5) {
                        addScore(0, 3);
                    }
                }
            }
        }
        // The score is clamped before updateRating so the rating never reflects a negative close.
        if (currentScore < 0) {
            currentScore = 0;
        }
        updateRating();
    }

    /**
     * Stars are 1 plus one for each threshold strictly passed, at most 3; for example a score of
     * 30000 gives 3 stars.
     */
    static void updateRating() {
        starRating = 1;
        if (screenState != 87 && currentScore < 0) {
            currentScore = 0;
        }
        // A drop of 500 or more below the last history entry triggers event 29.
        if (currentScore - scoreHistory[scoreHistory.length - 1] <= -500) {
            tryUnlockHelp(29);
        }
        if (currentScore > bestScore) {
            // Only milestones crossed by this rise above the previous best count, so each message
            // is shown once.
            int milestoneReached = 0;
            for (int milestone = 0; milestone < SCORE_MILESTONES.length; milestone++) {
                if (currentScore >= SCORE_MILESTONES[milestone] && bestScore < SCORE_MILESTONES[milestone]) {
                    milestoneReached = 1;
                }
            }
            bestScore = currentScore;
            if (milestoneReached != 0) {
                int messageId = 174;
                updateLevelFromBestScore();
                if (hospitalLevel == 3 || hospitalLevel == 8 || hospitalLevel == 10) {
                    messageId = 185;
                }
                postMessage(messageId, true, false);
            }
        }
        for (int threshold = 0; threshold < STAR_THRESHOLDS.length; threshold++) {
            if (currentScore > STAR_THRESHOLDS[threshold]) {
                starRating++;
            }
        }
        if (starRating > 3) {
            starRating = 3;
        }
        // Distance is from the current score to the first milestone above the best. For example,
        // with best 12000 and score 11000 it is 20000 - 12000 + 1000 = 9000. It is -1 once the
        // best reaches 110000.
        nextScoreGoal = -1;
        for (int milestone = 0; milestone < SCORE_MILESTONES.length; milestone++) {
            if (bestScore < SCORE_MILESTONES[milestone]) {
                nextScoreGoal = SCORE_MILESTONES[milestone] - bestScore;
                break;
            }
        }
        if (nextScoreGoal != -1) {
            nextScoreGoal += bestScore - currentScore;
        }
        if (bestScore >= SCORE_MILESTONES[SCORE_MILESTONES.length - 1] && !achievements[9]) {
            unlockGoal(9);
        }
    }

    /**
     * Releases the patient's slot. A patient in room 0 on floor 0 moves straight to state 13;
     * otherwise they walk to the room type's entry first, with 13 stored as the state to reach.
     */
    private static void sendPatientHome(int[] patient) {
        patient[43] = 0;
        int floor = patient[0];
        int room = patient[1];
        stepOutOfSlot(patient, 2);
        releaseSlot(floor, room, patient[7]);
        patient[23] = 0;
        patient[24] = 0;
        if (floor == 0 && room == 0) {
            setAction(patient, 13);
            return;
        }
        findRoomDoor(roomData[floor][room][0], true);
        patient[11] = roomEntryX;
        patient[12] = roomEntryY;
        patient[13] = 13;
        setAction(patient, 0);
    }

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
            if ((occupant = roomObjectRecords[floor][room][base + k]) == source) {
               roomObjectRecords[floor][room][base + k] = target;
            }

            if (occupant == target) {
               roomObjectRecords[floor][room][base + k] = source;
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
      // When columns 40 and 41 are both 1, celebrityOutcomeTimer becomes 3600 and celebrityOutcome 1. It is cleared again
      // if a celebTable entry with column 4 equal to 0 still points at this row.
      if (patient[40] == 1) {
         if (patient[41] == 1) {
            celebrityOutcomeTimer = 3600;
            celebrityOutcome = 1;

            for(int k = 0; k < celebCount; ++k) {
               if (celebTable[k][4] == 0 && celebTable[k][5] == index) {
                  celebrityOutcomeTimer = 3600;
                  celebrityOutcome = 0;
               }
            }

            --activeCelebrities;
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
      return canRoomAccept(floor, room, illness, diagnosisRequirements);
   }

   private static boolean canTreatAt(int floor, int room, int illness) {
      return canRoomAccept(floor, room, illness, treatmentRequirements);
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
               if (roomObjectRecords[floor][room][base + 0] != table[illness][need]) {
                  ++bed;
                  base += 12;
                  continue;
               }

               found = true;
               // The first required type also needs a level of at least the minimum, a link
               // (offset 7) of 0 or more, and at least one free occupant place.
               if (need == 1) {
                  if (roomObjectRecords[floor][room][base + 2] < table[illness][0]) {
                     return false;
                  }

                  found = false;
                  if (roomObjectRecords[floor][room][base + 7] >= 0) {
                     for(int k = 8; k < 11; ++k) {
                        if (roomObjectRecords[floor][room][base + k] == -1) {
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
      if (diagnosisRequirements[illness][1] == -1) {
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
                     ++patientsInDiagnosis;
                     ++sentToDiagnosisToday;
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
      releaseSlot(patients[patient][0], patients[patient][1], patients[patient][7]);
      setAction(patients[patient], 6);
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
                  ++patientsInTreatment;
                  ++sentToTreatmentToday;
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
            if (patients[patient][0] == currentFloor && patients[patient][1] == currentRoom && (currentFloor != 0 || currentRoom != 0)) {
               stepOutOfSlot(patients[patient], 2);
               releaseSlot(patients[patient][0], patients[patient][1], slot);
               findRoomDoor(roomData[currentFloor][currentRoom][0], true);
               patients[patient][11] = roomEntryX;
               patients[patient][12] = roomEntryY;
               patients[patient][23] = floor;
               patients[patient][24] = room;
               patients[patient][13] = 12;
               setAction(patients[patient], 0);
            } else {
               // The bed is freed while columns 0 and 1 still name the old room. Updating them
               // first would free a slot in the destination.
               releaseSlot(patients[patient][0], patients[patient][1], slot);
               patients[patient][0] = floor;
               patients[patient][1] = room;
               placeInRoom(patients[patient], floor, room, 1);
               patients[patient][23] = floor;
               patients[patient][24] = room;
               setAction(patients[patient], 12);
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
   static void stepOutOfSlot(int[] person, int mode) {
      try {
         int slot = person[7];
         int floor = person[0];
         int room = person[1];
         person[17] = 0;
         person[18] = 0;
         if (slot < 0) {
            return;
         }

         int type = getObjectPlacementAt(slot, 0, floor, room);
         int x = getObjectPlacementAt(slot, 1, floor, room);
         int y = getObjectPlacementAt(slot, 2, floor, room);
         int width = ObjectData.objectDefs[type][3];
         int height = ObjectData.objectDefs[type][4];
         int oldX = person[3];
         int oldY = person[4];
         // For a type-0 bed in mode 2, the patient goes left of the bed. If its previous tile
         // matches one of the three neighbour offsets, it uses the paired alternative offset
         // instead.
         if (type == 0) {
            if (mode == 2) {
               person[3] = x - 1;

               for(int k = 0; k < 3; ++k) {
                  int nearX = x + ObjectData.seatOffsets[k << 1];
                  int nearY = y + ObjectData.seatOffsets[(k << 1) + 1];
                  if (nearX == oldX && nearY == oldY) {
                     person[3] = x + ObjectData.useOffsets[k << 1];
                     person[4] = y + ObjectData.useOffsets[(k << 1) + 1];
                     return;
                  }
               }

               return;
            }

            person[3] = x + 4;
            person[4] = y + 2;
            return;
         }

         if (testBit(type, bedTypeMask) && mode == 2) {
            person[3] = x + 1;
            person[4] = y + 4;
            return;
         }

         if (testBit(type, machineTypeMask) && mode == 2) {
            person[3] = x + 1;
            person[4] = y + 4;
            return;
         }

         int sides;
         // Side flag 8 places the patient below the bed and flag 4 above it.
         if (((sides = ObjectData.objectDefs[type][2]) & 8) != 0) {
            person[4] = y + height;
         } else if ((sides & 4) != 0) {
            person[4] = y - 1;
         } else {
            if ((sides & (1 | 2)) == 0) {
               person[3] = x;
               person[4] = y + height;
               return;
            }

            person[4] = y + height;
            // Otherwise the patient goes left or right, depending on which half it stands in. For
            // example, with x 10 and width 4, a patient at 11 moves to 9 and one at 12 moves to
            // 14.
            if (person[3] < x + (width >> 1)) {
               person[3] = x - 1;
            } else {
               person[3] = x + width;
            }
         }
      } catch (Exception ignored) {
      }

   }

   private static boolean releaseSlot(int floor, int room, int slot) {
      return releaseSlotOccupants(floor, room, slot, true);
   }

   /**
    * Offset 11 of a slot holds the position (8 to 10) of the leading occupant, or -1. With no
    * leader, strict mode refuses, while non-strict mode clears every occupant and unlinks their
    * column 7.
    */
   private static boolean releaseSlotOccupants(int floor, int room, int slot, boolean strict) {
      if (slot < 0) {
         return false;
      } else {
         int base = slot * 12;
         int leader = -1;
         int leaderSlot;
         if ((leaderSlot = roomObjectRecords[floor][room][base + 11]) >= 0) {
            leader = roomObjectRecords[floor][room][base + leaderSlot];
         }

         if (leader == -1) {
            if (strict) {
               return false;
            }

            for(int k = 8; k < 11; ++k) {
               int occupant;
               if ((occupant = roomObjectRecords[floor][room][base + k]) != -1) {
                  patients[occupant][7] = -1;
                  roomObjectRecords[floor][room][base + k] = -1;
               }
            }

            return true;
         } else {
            // Column 31 is followed one step to reach the group's leader.
            if (patients[leader][31] != -1) {
               leader = patients[leader][31];
            }

            patients[leader][7] = -1;
            setAction(patients[leader], 6);
            int newLeader = -1;
            int leaderPos = -1;
            int lastPos = -1;
            roomObjectRecords[floor][room][base + 11] = -1;

            for(int k = 8; k < 11; ++k) {
               int occupant;
               if ((occupant = roomObjectRecords[floor][room][base + k]) != -1) {
                  lastPos = k;
                  if (occupant == leader) {
                     leaderPos = k;
                  } else if (patients[occupant][31] == leader && (patients[occupant][5] != 0 || !strict)) {
                     if (newLeader == -1) {
                        newLeader = occupant;
                        patients[occupant][31] = -1;
                        patients[occupant][30] = patients[leader][30] - 1;
                        roomObjectRecords[floor][room][base + 11] = k;
                     } else {
                        patients[occupant][31] = newLeader;
                     }
                  }
               }
            }

            patients[leader][30] = 1;
            if (leaderPos >= 0 && lastPos >= 0) {
               roomObjectRecords[floor][room][base + leaderPos] = -1;
            }

            roomObjectRecords[floor][room][base + 3] = 0;
            roomObjectRecords[floor][room][base + 4] = 0;
            roomObjectRecords[floor][room][base + 5] = 2;
            redrawRoom();
            // Room column 2 copies offset 11, or becomes -1 for a type-0 bed.
            roomData[floor][room][2] = roomObjectRecords[floor][room][base + 11];
            if (roomObjectRecords[floor][room][base + 0] == 0) {
               roomData[floor][room][2] = -1;
            }

            return true;
         }
      }
   }

   private static boolean tryJoinReceptionQueue(int patient) {
      // Only a patient at floor 0, room 0 is tried, against a type-8 bed of level 1 or more with
      // event 7.
      return patients[patient][0] == 0 && patients[patient][1] == 0 ? trySendToObject(8, 1, patient, 7, 0, 0) : false;
   }

   private static void retryRoomAssignment(int patient) {
      int floor = patients[patient][0];
      int room = patients[patient][1];
      int illness = patients[patient][21];
      patients[patient][36] = 0;
      int objectType;
      int minLevel;
      int eventType;
      // Column 34 selects the stage: 0 for diagnosis, 1 for treatment. Any other value does
      // nothing.
      if (patients[patient][34] == 0) {
         objectType = diagnosisRequirements[illness][1];
         minLevel = diagnosisRequirements[illness][0];
         eventType = 8;
         patients[patient][36] = 1;
      } else {
         if (patients[patient][34] != 1) {
            return;
         }

         objectType = treatmentRequirements[illness][1];
         minLevel = treatmentRequirements[illness][0];
         eventType = 9;
         if (objectType != 0) {
            patients[patient][36] = 1;
         }
      }

      // Nothing is retried while the patient is at floor 0, room 0.
      if (patients[patient][0] == 0) {
         if (patients[patient][1] == 0) {
            return;
         }
      }

      // On failure, the stage counter raised when the patient was sent (patientsInDiagnosis or patientsInTreatment) is given
      // back. The patient then moves to floor 0, room 0 and arrivalsToday counts it.
      if (!trySendToObject(objectType, minLevel, patient, eventType, floor, room)) {
         if (patients[patient][34] == 0) {
            --patientsInDiagnosis;
         }

         if (patients[patient][34] == 1) {
            --patientsInTreatment;
         }

         moveToRoom(patient, 0, 0);
         ++arrivalsToday;
      }
   }

   private static boolean trySendToObject(int objectType, int minLevel, int patient, int eventType, int floor, int room) {
      int chosen = -1;

      for(int bed = 0; bed < roomData[floor][room][1]; ++bed) {
         int base = bed * 12;
         int type = roomObjectRecords[floor][room][base + 0];
         int level = roomObjectRecords[floor][room][base + 2];
         // A bed qualifies when its type matches, its level is high enough and offset 1 is
         // positive.
         if (type == objectType && level >= minLevel && roomObjectRecords[floor][room][base + 1] > 0) {
            for(int k = 0; k < 3; ++k) {
               if (roomObjectRecords[floor][room][base + 8 + k] == -1) {
                  int linked;
                  // Type-8 beds read their link from the bed two slots earlier, since 24 is 2 × 12
                  // ints.
                  if (objectType == 8) {
                     linked = roomObjectRecords[floor][room][base - 24 + 7];
                  } else {
                     linked = roomObjectRecords[floor][room][base + 7];
                  }

                  // A free place on a linked bed is taken at once. An unlinked candidate is only
                  // remembered, so the last unlinked one is used only when no linked bed was
                  // found.
                  if (linked >= 0) {
                     GameScreen.sendToObject(floor, room, bed, patients[patient], eventType, patient, 2);
                     return true;
                  }

                  chosen = bed;
                  break;
               }
            }
         }
      }

      if (chosen != -1) {
         GameScreen.sendToObject(floor, room, chosen, patients[patient], eventType, patient, 2);
         return true;
      } else {
         return false;
      }
   }

   private static void walkPatient(int patient) {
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
            if (roomObjectRecords[floor][room][0 + base] == 0) {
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
         if (slot >= 0 && roomObjectRecords[floor][room][5 + base] != 2) {
            return;
         }
      }

      GameScreen.snapOrStep(patients[patient], walkSpeed, 2);
   }

   /**
    * Requires column 7 to be 0 or more. If the bed has a leader, the patient follows it and the
    * leader's count in column 30 grows. Otherwise the patient becomes the leader at its own place.
    * Offset 5 is 0 rather than 2 when the room is in the active view and the bed type's bit is set
    * in animatedTypeMask.
    */
   private static void assignSlot(int[] patient, int duration) {
      int floor = patient[0];
      int room = patient[1];
      int base = patient[7] * 12;
      patient[32] = duration;
      int leaderSlot;
      if ((leaderSlot = roomObjectRecords[floor][room][base + 11]) >= 0) {
         int leader = roomObjectRecords[floor][room][base + leaderSlot];
         patient[31] = leader;
         ++patients[leader][30];
      } else {
         for(int k = 8; k < 11; ++k) {
            if (roomObjectRecords[floor][room][base + k] == patient[29]) {
               roomObjectRecords[floor][room][base + 11] = k;
               roomObjectRecords[floor][room][base + 3] = 0;
               roomObjectRecords[floor][room][base + 4] = 0;
               roomObjectRecords[floor][room][base + 5] = 2;
               if (floor == currentFloor && room == currentRoom && testBit(roomObjectRecords[floor][room][base + 0], animatedTypeMask)) {
                  roomObjectRecords[floor][room][base + 5] = 0;
               }

               redrawRoom();
               return;
            }
         }

      }
   }

   private static void drawSlotObject(int slot) {
      drawObjectTiles(slot, getObjectPlacement(slot, 1), getObjectPlacement(slot, 2));
   }

   static boolean postMessage(int messageId, boolean alert, boolean urgent) {
      int type = 8192;
      if (urgent) {
         type = 1048576;
      }

      // The header (dayNumber, type) is written by tryStartMessageRecord before the value, so each entry
      // takes three ints.
      if (tryStartMessageRecord(type)) {
         messageData[messageDataLength++] = messageId;
         if (alert) {
            messagePopupPending = true;
         }

         return true;
      } else {
         return false;
      }
   }

   static boolean tryStartMessageRecord(int recordType) {
      if (helpEnabled && tutorialPhaseActive[0]) {
         // 1054720 is 0x101800, so 1048576 passes and is written as 8192, while a plain 8192 is
         // rejected.
         if ((recordType & 1054720) == 0) {
            return false;
         }

         if (recordType == 1048576) {
            recordType = 8192;
         }
      }

      // messageCount counts pages and is capped at 10, the length of messageSeen. Each accepted entry opens
      // an unseen page.
      if (messageCount == 10 && !GameScreen.processMessageRecord(0, 1)) {
         return false;
      } else if (messageCount < 10) {
         messageIconBlinking = true;
         messageData[messageDataLength++] = dayNumber;
         messageData[messageDataLength++] = recordType;
         messageSeen[messageCount] = false;
         ++messageCount;
         messageSoundPending = true;
         messageSound = 5;
         if (recordType == 128) {
            messageSound = 3;
         }

         return true;
      } else {
         return false;
      }
   }

   private static void countExistingProblems() {
      openProblemCount = 0;

      for(int k = 0; k < staffCount; ++k) {
         if (hasProblem(k)) {
            ++openProblemCount;
         }
      }

   }

   private static void queueUnhappyStaffMessages() {
      for(int k = 0; k < staffCount; ++k) {
         // Entries whose column 38 is -100 or lower queue columns 31 and 32 after a type-256
         // header.
         if (staffRecords[k][38] <= -100) {
            if (tryStartMessageRecord(256)) {
               messageData[messageDataLength++] = staffRecords[k][31];
               messageData[messageDataLength++] = staffRecords[k][32];
               messagePopupPending = true;
            }
         }
      }

   }

   private static boolean selectMessage(int message) {
      return GameScreen.processMessageRecord(message, 0);
   }

   private static void openMessages() {
      messageIconBlinking = false;
      lastMessageReached = false;
      // Plays the first unseen page. Once all have been seen, it replays the last page, and clears
      // the menu if that fails.
      if (selectFirstUnreadMessage()) {
         return;
      } else {
         if (!selectMessage(messageCount - 1)) {
            messageCount = 0;
         }

      }
   }

   private static boolean selectFirstUnreadMessage() {
      for(int message = 0; message < messageCount; ++message) {
         if (!messageSeen[message]) {
            if (selectMessage(message)) {
               return true;
            }
         }
      }

      return false;
   }

   private static void drawMessagesScreen() {
      int advance = 0;
      // Captured before the block below clears redrawNeeded, so the dialog is still drawn on this
      // frame.
      boolean wasRedraw = redrawNeeded;
      selectFont(1);
      int lineStep = font.cellHeight + 1;
      placePanel(redrawNeeded);
      int top = originY;
      int textHeight;
      // Text fits in 55 pixels minus two line steps. For example, cellHeight 8 gives step 9,
      // textHeight 37 and 4 visible lines.
      int visibleLines = (textHeight = 55 - (lineStep << 1)) / font.cellHeight;
      if (messageSoundPending) {
         messageSoundPending = false;
         GameScreen.playSound(messageSound);
      }

      if (redrawNeeded) {
         TextStyle.alignment = 1;
         if (messageCount <= 0) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(messages[117][0]);
            GameCanvas.drawText(font, 64, top + 85);
            redrawNeeded = false;
         }
      }

      if (messageCount > 0) {
         top += 85;
         if (isKeyPressed(65616)) {
            GameCanvas.pressedKeys |= 0x80002;
         }

         // The page can close once its last visible lines reach the end of the cached text.
         if (GameScreen.cacheIndex + visibleLines >= GameScreen.cacheCount) {
            advance = 1;
         }

         int arrowY = top + textHeight + 10;
         selectFont(1);
         GameScreen.drawTextListWindow(displayTexts[displayTextIndex], 0, 1, 17, top, 93, textHeight, 0, textHeight + 10, 10);
         if (!messagePopupPending) {
            if (selectedMessage > 0) {
               if (!GameScreen.wrapPending) {
                  GameScreen.drawCursorIcon(0, 1, 55, arrowY);
               }

               TextStyle.alignment = 2;
               GameCanvas.textBuffer.setLength(0);
               GameCanvas.textBuffer.append(labels[192][0]);
               GameCanvas.drawText(font, 42, arrowY - 5);
               if (isKeyPressed(32772)) {
                  GameCanvas.pressedKeys = 0;
                  advance = 0;
                  selectMessage(selectedMessage - 1);
               }
            }

            if (selectedMessage < messageCount - 1) {
               if (!GameScreen.wrapPending) {
                  GameScreen.drawCursorIcon(1, 0, 73, arrowY);
               }

               TextStyle.alignment = 0;
               GameCanvas.textBuffer.setLength(0);
               GameCanvas.textBuffer.append(labels[28][0]);
               GameCanvas.drawText(font, 86, arrowY - 5);
               if (isKeyPressed(131080)) {
                  GameCanvas.pressedKeys = 0;
                  advance = 0;
                  selectMessage(selectedMessage + 1);
               }
            }
         }
      }

      TextStyle.alignment = 0;
      int closeMode = 28;
      int confirmed = 0;
      if (advance != 0) {
         // The close mode is 28 by default and 6 once the page has ended. With an alert pending it
         // is 14, or 5 when more pages follow.
         int lastPage = selectedMessage == messageCount - 1 ? 1 : 0;
         closeMode = messagePopupPending ? 14 : 6;
         messageSeen[selectedMessage] = true;
         if (lastPage != 0) {
            lastMessageReached = true;
         }

         if (messagePopupPending && !lastMessageReached) {
            closeMode = 5;
         }

         if (isKeyPressed(65616)) {
            // Mode 5 never confirms. Pressing instead shows the next unseen page, or replays the
            // last one.
            if (closeMode != 5) {
               confirmed = 1;
            } else if (!selectFirstUnreadMessage()) {
               selectMessage(messageCount - 1);
            }
         }
      }

      if (wasRedraw) {
         drawSoftkeys(-1, closeMode);
      }

      if (confirmed != 0) {
         messagePopupPending = false;
         runHelpSequence();
         if (selectedMessageType == 16) {
            tryUnlockHelp(24);
            if (help26Timer <= 0) {
               help26Timer = 1;
            }
         }

         goBack();
      }

   }

	private static void showHelpIfNeeded() {
		// Help 5 is offered only when the current entry's field 3 is positive.
		if (helpEnabled && roomData[currentFloor][currentRoom][3] > 0) {
			tryUnlockHelp(5);
		}
	}

	private static void runHelpSequence() {
		enableAllItems(100);
		if (!helpEnabled) {
			return;
		}
		tutorialPhaseActive[0] = !helpShown[23];
		tutorialPhaseActive[1] = (helpShown[17] && !helpShown[19])
			|| (helpShown[24] && !helpShown[31]);

		// Each step in this chain checks one progress condition. The first one not met picks the
		// disableItemsExcept code and returns, so the order sets which hint shows.
		if (tutorialPhaseActive[0]) {
			if (!helpShown[0]) {
				if (tryUnlockHelp(0)) {
					disableItemsExcept(100, -1, -1, 0x54);
					messagePopupPending = false;
					return;
				}
			} else if (!helpRead[0]) {
				disableItemsExcept(100, -1, -1, 0x54);
				return;
			} else if (help3Timer <= 0) {
				disableItemsExcept(100, -1, -1, 0x66);
				return;
			} else if (!helpShown[3]) {
				disableItemsExcept(100, -1, -1, 0xffffffff);
				return;
			} else if (help7Timer <= 0) {
				disableItemsExcept(100, -1, -1, 0x8a);
				return;
			} else if (!helpShown[7]) {
				disableItemsExcept(100, -1, -1, 0xffffffff);
				return;
			} else if (!helpShown[14]) {
				disableItemsExcept(100, -1, -1, 0x66);
				return;
			} else if (!helpShown[4]) {
				disableItemsExcept(100, -1, -1, 0xffffffff);
				return;
			} else if (help8Timer <= 0) {
				disableItemsExcept(100, -1, -1, 0x8a);
				return;
			} else if (!helpShown[8]) {
				disableItemsExcept(100, -1, -1, 0xffffffff);
				return;
			} else if (help9Timer <= 0) {
				disableItemsExcept(100, -1, -1, 0x66);
				return;
			} else if (tutorialPhaseActive[0]) {
				disableItemsExcept(100, -1, -1, 0xffffffff);
				if (helpShown[9] && !helpShown[23]) {
					floorMapCursorRoom = currentRoom;
					fullRedraw = true;
					return;
				}
			}
		} else {
			// Help 17 becomes available only after help 16 has been shown.
			if (helpShown[16] && !helpShown[17]) {
				if (tryUnlockHelp(17)) {
					messageData[messageDataLength++] = staffRecords[0][31];
					messageData[messageDataLength++] = staffRecords[0][32];
					tutorialPhaseActive[1] = true;
				}
			}
			if (helpShown[19] && !helpShown[26]) {
				enableAllItems(100);
				return;
			}
			if (tutorialPhaseActive[1]) {
				disableItemsExcept(100, -1, -1, 0x66);
			}
		}
	}

	private static void countRoomsByType(int floor) {
		for (int type = 0; type < 10; type++) {
			roomTypeCounts[type] = 0;
			for (int room = 0; room < roomData[floor].length; room++) {
				// Uses the same counting rule as refreshEntryLabels, but for one room only.
				if (roomData[floor][room][0] == type
					&& (type == 2 || type == 1 ? roomData[floor][room][1] > 0 : true)) {
					roomTypeCounts[type]++;
				}
			}
		}
	}

	static void refreshEntryLabels() {
		int type;

		for (type = 0; type < 10; type++) {
			roomTypeCounts[type] = 0;
		}
		// Counters are reset once, so item numbering runs across all rooms, not per room.
		for (int c = 0; c < objectLabelCounters.length; c++) {
			objectLabelCounters[c][1] = 0;
		}
		for (int floor = 0; floor < floorCount; floor++) {
			for (int room = 0; room < roomData[floor].length; room++) {
				// Types 1 and 2 count only when their slot count in field 1 is positive; every
				// other type always counts.
				if ((type = roomData[floor][room][0]) == 2 || type == 1
					? roomData[floor][room][1] > 0 : true) {
					roomTypeCounts[type]++;
					GameCanvas.textBuffer.setLength(0);
					GameCanvas.textBuffer.append(labels[roomTypeLabelIds[type]][0]);
					if (type != 0) {
						GameCanvas.textBuffer.append(' ');
						GameCanvas.textBuffer.append(roomTypeCounts[type]);
					}
					// For types 1 and 2, each slot whose code matches an item counter replaces the
					// label with that item's name and running count. The last matching slot wins.
					if (type == 1 || type == 2) {
						for (int slot = 0, offset = 0; slot < roomData[floor][room][1]; slot++, offset += 12) {
							int code = roomObjectRecords[floor][room][(0) + offset];
							for (int k = 0; k < objectLabelCounters.length; k++) {
								if (code == objectLabelCounters[k][0]) {
									GameCanvas.textBuffer.setLength(0);
									GameCanvas.textBuffer.append(labels[objectLabelCounters[k][2]][0]);
									GameCanvas.textBuffer.append(' ');
									GameCanvas.textBuffer.append(++objectLabelCounters[k][1]);
								}
							}
						}
					}
					entryLabels[floor][room] = GameCanvas.textBuffer.toString();
				}
			}
		}

		System.gc();
	}

	static void addAffinity(int staff, int amount){
		staffRecords[staff][59] += amount;
		clampAffinityAndSync(staff);
	}
	private static void removeAffinity(int staff, int amount){
		int before = staffRecords[staff][59];

		staffRecords[staff][59] -= amount;
		clampAffinityAndSync(staff);

		// Queues only when affinity crosses down through 0x14, measured after clamping. For example,
		// 25 to 15 queues, but 15 to 10 does not.
		if(before > 0x14 && staffRecords[staff][59] <= 0x14){
			if(tryStartMessageRecord(32768)){
				messageData[messageDataLength++] = staffRecords[staff][31];
				messageData[messageDataLength++] = staffRecords[staff][32];
			}
		}
	}
	static void clampAffinityAndSync(int staff) {
		final int linked;
		// Rows with no link target return before clamping, so their affinity is left as it is.
		if ((linked = partnerOf(staff)) < 0) {
			return;
		}

		if(staffRecords[staff][59] <= 0){
			staffRecords[staff][59] = 0;
		}

		// Caps affinity at the last level. A value between the second-to-last and last level snaps
		// down to the second-to-last, e.g. with levels ending {50, 100}, 75 becomes 50 and 120
		// becomes 100.
		if(staffRecords[staff][59] >= relationshipLevelThresholds[relationshipLevelThresholds.length-1]){
			staffRecords[staff][59] = relationshipLevelThresholds[relationshipLevelThresholds.length-1];
		}else if(staffRecords[staff][59] >= relationshipLevelThresholds[relationshipLevelThresholds.length-2]){
			staffRecords[staff][59] = relationshipLevelThresholds[relationshipLevelThresholds.length-2];
		}

		// Field 0x36 becomes 4 << (level+1) for the highest level reached. With affinity at or above
		// levels[0] and levels[1] but below levels[2], it becomes 16; below every level it stays
		// 4.
		staffRecords[staff][0x36] = 0x4;
		for(int level = 0; level < relationshipLevelThresholds.length; level++){
			if(staffRecords[staff][0x3B] >= relationshipLevelThresholds[level]){
				staffRecords[staff][0x36] = (0x4)<<(level+1);
			}
		}

		// Mirrors the clamped affinity and its derived value onto the linked row so both halves of
		// the pair agree.
		staffRecords[linked][0x36] = staffRecords[staff][0x36];
		staffRecords[linked][0x3B] = staffRecords[staff][0x3B];
	}
	static int getRefund(int objectType, int level) {
		return ObjectData.costs[objectType][level] >> 1;
	}
	static boolean testBit(int bit, int flags) {
		if (bit >= 31) {
			return false;
		}

		// Bits 31 and above always report false, so the sign bit of flags is never tested.
		return (1 << bit & flags) != 0;
	}
	private static void initDiseaseScreen() {
		addDiseasePageTabs(false, 0);
		firstRow = 0;
		cursorIndex = 0;
	}
	private static void drawSelectedDiseasePage() {
		// The page under the cursor is drawn as a disease page of the report.
		pageIndex = cursorIndex;
		drawDiseasePage();
	}
	private static void drawDiseaseScreen() {
		GameCanvas.textBuffer.setLength(0);
		GameScreen.drawPageHeader(null, 32);
		drawSelectedDiseasePage();
		drawSoftkeys(-1, 6);

		if (isKeyPressed(32772)) {
			if (cursorIndex > 0) {
				cursorIndex--;
			}
		}

		if (isKeyPressed(131080)) {
			// The cursor stops at 31.
			if (cursorIndex < 31) {
				cursorIndex++;
			}
		}

		if (isKeyPressed(64)) {
			changeScreenState(0);
		}
	}
	private static void buildPairCandidates() {
		cursorIndex = 0;
		pairCandidateIndex = 0;
		pairCandidateCount = 0;
		// Lists every patient except the selected one whose pairScore is not -1, and restarts the
		// selection at the first entry.
		for (int i = 0; i < staffCount; i++) {
			int score;
			if (i != selectedStaff && (score = pairScore(i, selectedStaff)) != -1) {
				pairCandidates[pairCandidateCount] = i;
				pairCandidateMarks[pairCandidateCount] = 1;
				pairCandidateCount++;
			}
		}
	}
	private static void drawPairingScreen() {
		int x,
		 y,
		 iconWidth,
		 iconHeight,
		 skillCount,
		 k;
		final int staff = selectedStaff;

		GameCanvas.textBuffer.setLength(0);

		if (pairCandidateCount > 0) {
			final int candidate = pairCandidates[pairCandidateIndex];
			appendStaffName(candidate);
			GameScreen.drawPageHeader(PAIR_PAGE_CODES, PAIR_PAGE_CODES.length);

			x = originX + 85;
			y = originY + 83;
			iconWidth = 16;
			iconHeight = 32;
			System.out.println("%%%%%%%%%%%%%%%%%%%%%%");
			GameScreen.drawFigure(x, y, iconWidth, iconHeight, staffRecords[candidate][25], 4,
							 0, 0);

			x = originX + 14;
			y = originY + 54;

			if (pairCandidateCount > 1) {
				final int arrowX = originX + 85 + 8;
				GameScreen.drawCursorIcon(2, 3, arrowX, originY + 83 - 5);
				GameScreen.drawCursorIcon(3, 2, arrowX, originY + 83 + 32 + 5);
			}

			GameCanvas.textBuffer.setLength(0);
			if (isPaired(candidate)) {
				int msg = 0x42;
				// A value in field 0x45 below 4 switches the heading to message 0x79.
				if(staffRecords[viewedStaff][0x45] < 0x4){
					msg = 0x79;
				}

				GameCanvas.textBuffer.append(messages[msg][0]).append(':');
				GameCanvas.drawText(font, x, y);
				y += 7;
				GameCanvas.textBuffer.setLength(0);
				appendStaffName(partnerOf(candidate));
			} else {
				GameCanvas.textBuffer.append(messages[0x79][0]).append(':');
				GameCanvas.drawText(font, x, y);
				y += 7;
				GameCanvas.textBuffer.setLength(0);
				GameCanvas.textBuffer.append(messages[0x81][0]);
			}

			GameCanvas.drawText(font, x, y);
			y += 14;
			skillCount = 0;
			for (k = 0; k < 2; k++) {
				final int skill = staffRecords[candidate][45+k];

				// A negative value in fields 45 or 46 means nothing to list. When both are
				// negative, message 0x73 is shown instead.
				if (skill >= 0) {
					y = GameScreen.drawTextListLines(messages[0], skill, x, y, 65);
					skillCount++;
				}
			}
			if (skillCount == 0) {
				GameCanvas.textBuffer.setLength(0);
				GameCanvas.textBuffer.append(messages[0x73][0]);
				GameCanvas.drawText(font, x, y);
				y += 7;
			}
			TextStyle.alignment = 0;

			y += 14;
			final int kind = staffRecords[candidate][36];
			GameCanvas.textBuffer.setLength(0);
			GameCanvas.textBuffer.append(messages[0x2a][0]);
			GameCanvas.drawText(font, x, y);

			y += 14;
			GameCanvas.textBuffer.setLength(0);
			// The kind in field 36 selects the row of messages[0x2b].
			GameCanvas.textBuffer.append(messages[0x2b][kind]);
			GameCanvas.drawText(font, x, y);

			drawSoftkeys(4, 6);

			if (isKeyPressed(64)) {
				changeScreenState(0);
				return;
			}
			// The key bits are cleared from pressedKeys so later checks do not see the same press
			// again. The selection wraps at both ends.
			if (isKeyPressed(8193)) {
				GameCanvas.pressedKeys &= ~8193;
				pairCandidateIndex--;
				if (pairCandidateIndex < 0) {
					pairCandidateIndex = pairCandidateCount - 1;
				}
				return;
			}
			if (isKeyPressed(524290)) {
				GameCanvas.pressedKeys &= ~524290;
				pairCandidateIndex++;
				if (pairCandidateIndex >= pairCandidateCount) {
					pairCandidateIndex = 0;
				}
				return;
			}
			if (isKeyPressed(32772)) {
				if (cursorIndex > 0) {
					cursorIndex--;
				}
				return;
			}
			if (isKeyPressed(131080)) {
				if (cursorIndex < PAIR_PAGE_CODES.length-1) {
					cursorIndex++;
				}
				return;
			}
			// While help is on and help 19 is not yet shown, a row with a valid target that does
			// not match sel's room type is not linked. Help 28 is forced instead.
			if (isKeyPressed(65584)) {
				if(helpEnabled && !helpShown[19]){
					if (hasProblem(staff) && !isProblemSolvedBy(staff, candidate)) {
						if(unlockHelp(28, true)){
							messageData[messageDataLength++] = staffRecords[staff][43];
						}
						changeScreenState(84);
						return;
					}
				}

				// 0x10030 equals the 65584 tested above, so this consumes the confirm press.
				GameCanvas.pressedKeys &= ~0x10030;
				requestPairing(staff, candidate);
				staffRecords[staff][63] = 0;
				staffRecords[candidate][63] = 0;

				if(helpEnabled && !helpShown[19]){
					if (tryUnlockHelp(19)) {
						help20Timer = 1;
						changeScreenState(0x1e);
						return;
					}
				}

				changeScreenState(0);
				return;
			}
		} else {
			GameScreen.drawPageHeader(null, 1);
			x = originX + 14;
			y = originY + 75;
			for (int i = 0; i < messages[0x9a].length; i++) {
				GameCanvas.textBuffer.setLength(0);
				GameCanvas.textBuffer.append(messages[0x9a][i]);

				GameCanvas.drawText(font, x, y);
				y += 7;
			}

			drawSoftkeys(-1, 6);
			if (isKeyPressed(64)) {
				changeScreenState(0);
				return;
			}
		}
	}
	static int appendCurePageCodes(int pos, int[] pageCodes, int[] cureCounts, boolean useAlt) {
		int codeOn = 0xac;
		int codeOff = 0xad;
		if (useAlt) {
			codeOn = 0x66;
			codeOff = 0x67;
		}else if (dayNumber <= 1) {
			return pos;
		}
		if (amountsByCategory[0] > 0) {
			pageCodes[pos++] = codeOn;
		}
		curePageStart = pos;
		curePageCount = 0;
		for (int r = 0; r < curePages.length; r++) {
			for (int c = 0; c < curePages[r].length; c++) {
				curePages[r][c] = -1;
			}
		}

		int listedCount = 0;
		// Set flags are placed row-major into curePages, and one codeOn is emitted per started row.
		// The number of set flags must not exceed curePages's cells. For example, 4 columns and 6
		// set flags give 2 rows.
		for (int k = 0; k < 32; k++) {
			if (cureCounts[k] > 0) {
				int row = listedCount / curePages[0].length;
				int col = listedCount % curePages[0].length;
				curePages[row][col] = k;
				if (col == 0) {
					pageCodes[pos++] = codeOn;
					curePageCount++;
				}
				listedCount++;
			}
		}

		// At least one row is always reported, even when no flag is set.
		if (curePageCount == 0) {
			pageCodes[pos++] = codeOn;
			curePageCount = 1;
		}
		pageCodes[pos++] = codeOff;
		return pos;
	}

	static boolean tryUnlockHelp(int id) {
		return unlockHelp(id, false);
	}
	private static boolean unlockHelp(int id, boolean force) {

		if (!helpEnabled) {
			return false;
		}

		// Id 7 is refused outside tutorial stage 1, even when forced.
		if (id == 7 && tutorialBuildCount != 1) {
			return false;
		}
		// Force re-shows an id already marked. Ids whose HELP_TEXT_ROWS entry is -1 need no queue
		// space.
		if (!helpShown[id] || force) {
			int ok = 0;
			if (HELP_TEXT_ROWS[id] == -1) {
				ok = 1;
				messagePopupPending = true;
			} else if (tryStartMessageRecord(4096)) {
				messageData[messageDataLength++] = id;
				ok = 1;
				messagePopupPending = true;
			}
			if (ok != 0) {
				// Marked before runHelpSequence, which reads helpShown[23]. After this,
				// tutorialPhaseActive[0] is false there.
				helpShown[id] = true;
				if (id == 23) {
					runHelpSequence();
				}
				System.out.println("NEW MISC HELP MESSAGE");
				return true;
			}
		}
		return false;
	}
	static void resetPageOffset() {
		firstRow = 0;
	}
	private static void drawGoalsScreen() {
		int goalsShown = 3, 
		 y,
		 x,
		 rows = 3,
		 rightX;
		cursorIndex = firstRow / 3;

		// Ten goals are shown three per page. For example, pageStart 9 gives goalsShown 1.
		if(3 + firstRow > 10){
			goalsShown = 10 - firstRow;
		}

		if(3*goalsShown != 10){
			rows++;
		}

		GameCanvas.textBuffer.setLength(0);
		GameCanvas.textBuffer.append(labels[0xbe][0]);

		GameScreen.drawPageHeader(null, rows);
		y = originY + 40;
		x = originX + 14;
		y += 21;
		TextStyle.alignment = 0;
		rightX = originX + 116 - 7 - SpriteData.frames[7][2];

		int pad = (7 - SpriteData.frames[7][3]) >> 1;
		int goal = firstRow;
		for(int n = 0; n < goalsShown; n++, goal++) {
			final int boxY = y + pad;
			y = GameScreen.drawTextListAll(messages[46], goal, 1, x, y, rightX-1 - x, 7);
			y += 7;
			GameCanvas.drawRect(rightX, boxY, SpriteData.frames[7][2], SpriteData.frames[7][3], 0xffff0000);
			if(achievements[goal]){
				GameScreen.drawFrame(spriteSheets[0][0], 7, rightX, boxY, 0);
			}
		}

		drawSoftkeys(-1, 6);
		if (isKeyPressed(32772)) {
			firstRow -= 3;
			if (firstRow < 0) {
				firstRow = 0;
			}
		} else if (isKeyPressed(131080)) {
			// Paging down only happens while goals remain past the current page.
			if (firstRow + goalsShown < 10) {
				firstRow += goalsShown;
			}
		} else if (isKeyPressed(64)) {
			goBack();
		}
	}
	private static void resetRoom(int floor, int room) {
		roomData[floor][room][1] = 0;
		roomData[floor][room][2] = -1;
		roomData[floor][room][3] = 0;
		roomData[floor][room][4] = 0;
		roomData[floor][room][5] = 0;
		roomData[floor][room][6] = 0;
		roomData[floor][room][7] = 0;
		// The entry type is restored from defaultRoomTypes by room index, and field 2 is reset
		// to -1.
		roomData[floor][room][0] = defaultRoomTypes[room];
		removePeopleFromRoom(floor, room);
	}
	private static void removePeopleFromRoom(int floor, int room) {
		// Room 0, entry 0 is never cleared.
		if (floor != 0 || room != 0) {
			for (int i = activePatients - 1; i >= 0; i--){
				if (patients[i][0] == floor && patients[i][1] == room){
					setAction(patients[i], 6);
					moveToRoom(i, 0, 0);
				}
			}
			for (int i = staffCount - 1; i >= 0; i--){
				if (staffRecords[i][0] == floor && staffRecords[i][1] == room){
					// Rows whose field 21 is 2 also lose field 6 before being dispatched and
					// reset.
					if(staffRecords[i][21] == 2){
						staffRecords[i][6] = -1;
					}
					staffRecords[i][7] = -1;
					setAction(staffRecords[i], 1);
					sendToRoom(i, 0, 0);
				}
			}
		}
	}

	static void unlockGoal(int goal){
		// Goals 10 and above are ignored, and each reward is paid once.
		if(goal < 10 && !achievements[goal]){
			achievements[goal] = true;
			addScore(GOAL_SCORES[goal], 4);

			if(tryStartMessageRecord(524288)){
				messageData[messageDataLength++] = goal;
				messagePopupPending = true;
			}

			// The sound plays only on the call that completes the last of the ten goals.
			for(int i = 0; i < achievements.length; i++){
				if(!achievements[i]){
					return;
				}
			}

			postMessage(62, true, false);
		}
	}
	/**
	 * Slot indexes scoreBySource and must be from 0 to 7.
	 */
	static void addScore(int amount, int source){
		scoreBySource[source] += amount;
		currentScore += amount;
		updateRating();
	}
	private static void drawScoreScreen() {
		int nextY,
		 x,
		 y;
		GameCanvas.textBuffer.setLength(0);
		GameCanvas.textBuffer.append(messages[181][0]);
		GameScreen.drawPageHeader(null, 1);

		x = originX + 14;
		y = originY + 75;

		printLabel(182, dayNumber, x, y);

		y += 14;
		nextY = GameScreen.drawLines(messages[56], x, y, 7);

		GameCanvas.textBuffer.setLength(0);
		GameCanvas.textBuffer.append(currentScore);

		TextStyle.alignment = 2;
		GameCanvas.drawText(font, originX+116, nextY);

		drawSoftkeys(5, -1);

		// The saved game is deleted before changeScreenState(0xa1) runs.
		if (isKeyPressed(65584)) {
			deleteSave();
			changeScreenState(0xa1);
		}
	}
	static boolean hasProblem(int staff) {
		if (getProblem(staff) != -1) {
			return true;
		}
		return false;
	}
	private static int getProblem(int staff) {
		// A row has no target when field 43 is -1 or field 44 is positive.
		if (staffRecords[staff][43] == -1 || staffRecords[staff][44] > 0) {
			return -1;
		}
		return staffRecords[staff][43];
	}
	static void clearProblem(int staff) {
		if (hasProblem(staff)) {
			// openProblemCount drops only for a row that had a valid target, and never goes below zero.
			openProblemCount--;
			if (openProblemCount < 0) {
				openProblemCount = 0;
			}
		}
		staffRecords[staff][43] = -1;
		staffRecords[selectedStaff][40] = 0;
	}

  /**
   * Called once the current room's objects are rebuilt from the stored list. Objects whose state
   * only the room on screen tracks (the seat types) restart it when they are in use, as assignSlot
   * does for the room on screen.
   */
  static void refreshObjects() {
    for (int index = 0; index < roomData[currentFloor][currentRoom][1]; index++) {
      int base = index * 12;
      if (roomObjectRecords[currentFloor][currentRoom][base + 11] >= 0 && testBit(roomObjectRecords[currentFloor][currentRoom][base + 0], animatedTypeMask)) {
        roomObjectRecords[currentFloor][currentRoom][base + 5] = 0;
      }
    }
  }

  /** A use of the special object (type 8) earns its goal. */
  static void useSpecialObject() {
    unlockGoal(3);
  }

  /**
   * The tutorial's first hire of role 7 must bring a skill, since staff 0 is then set to learn it.
   * A candidate without one gets skill slot 1, as the tutorial's first role 0 hire does.
   */
  static void assignTutorialStaff(int staff) {
    if (staffRecords[staff][45] < 0) {
      staffRecords[staff][45] = 1;
    }
  }

  /** Word row of the running event popup: 144 or 145 (GameScreen.updateEvents). */
  static int eventTextRow = 0;

  /** Entry of word row eventTextRow shown in the event popup. */
  static int eventVariant = 0;

  /** Entry of word row 146 named in the event popup. */
  static int eventSubject = 0;

  static int bookingCount = 0;

  static boolean textDirty = false;

  /** Set once loadAllDictionaries has read the word and display text dictionaries. */
  static boolean textLoaded = false;
}
