package MILE;

final class HospitalSim {
  static int[] bufferA = null;

  static int[] bufferB = null;

  static int[] bufferC = null;

  static int[] scratchInts = null;

  static final int[] OFFSETS_X = new int[] {
      -200, -160, 0, 100, 200
  };

  static final int[] OFFSETS_Y = new int[] {
      -2, 0, 2, 3, 4
  };

  static TextStyle currentSprite = null;

  static TextStyle font = null;

  static TextStyle[] fonts = null;

  static int[] imageFlags = null;

  static int frameCounter = 0;

  static boolean debugMode;

  static String[][] labels = (String[][]) null;

  static String[][] messages = (String[][]) null;

  static char separatorChar;

  static int menuIndex = 0;

  static SpriteImage[][] panels = new SpriteImage[][] {
      null, null, null, null, null
  };

  static int[] cellValues = new int[10];

  static int category;

  static int[] stageRow = null;

  static int[][][] roomData = (int[][][]) null;

  static int floorCount;

  static String[][] entryLabels = (String[][]) null;

  static int[] bufferA2 = null;

  static int[] bufferB2 = null;

  static int baseE = 0;

  static int cursorY2 = 0;

  static int[][] roomLayouts = (int[][]) null;

  static int[][] candidates = (int[][]) null;

  static int frameDelay = 0;

  static int[][] cachedCounts = (int[][]) null;

  static int flagMaskA = 1073740882;

  static int flagMaskB = 6307842;

  static int flagMaskC = 1067433557;

  static int[][][] cellRatings = (int[][][]) null;

  static int enemyCount = 0;

  static int[][][] bedSlots = (int[][][]) null;

  static int elapsed = 0;

  static int menuId = 0;

  static int counter = 0;

  static int STATE_ONE = 1;

  static int STATE_TWO = 2;

  static int STATE_THREE = 3;

  static int STATE_FOUR = 4;

  static int STATE_FIVE = 5;

  static int STATE_SIX = 6;

  static int[][][] entityTiles = (int[][][]) null;

  static int[] lastEvents = null;

  static int[] categoryIndexes = null;

  static int[][] patientTable = (int[][]) null;

  static int[][] ageGroups = (int[][]) null;

  static int[][] flagTable = (int[][]) null;

  static int[][] extraPatients = (int[][]) null;

  static int[][][] animData = (int[][][]) null;

  static int[][] hitGrid = (int[][]) null;

  static final int[] SCORE_STEPS = new int[] {
      0, 100, 50000
  };

  static int cursorX = 0;

  static int countV = 0;

  static int dirX = 0;

  static int patientCount = 0;

  static int[][] patients = (int[][]) null;

  static int countY = 0;

  static int countZ = 0;

  static int attackPower = 0;

  static int coins = 0;

  static int bonus = 0;

  static final int[] LEVEL_TABLE = new int[] {
      1, 4, 5, 9, 12, 15, 18, 21, 24, 27, 29, 32
  };

  static int levelIndex = 0;

  static final int[] EXP_TABLE = new int[] {
      5000, 10000, 20000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 110000
  };

  static final int[] EXP_GROUP = new int[] {
      0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 3, 3
  };

  static final int[] GOLD_TABLE = new int[] {
      -10000, -10000, -10000, -10000, -10000, -20000, -20000, -20000, -20000, -30000, -30000, -40000, -40000
  };

  static int delayCount = 0;

  static int[] hpBuffer = null;

  static int[][] diagnosisTable = (int[][]) null;

  static int[][] diagnosisTable2 = (int[][]) null;

  static int[][] assignedRecords = (int[][]) null;

  static int[] itemSlots = null;

  static int[] equipSlots = null;

  static int[] skillSlots = null;

  static int activePatients = 0;

  static int countG = 0;

  static int countH = 0;

  static int closedCount = 0;

  static int bonus2 = 0;

  static int countK = 0;

  static int countL = 0;

  static int combo = 0;

  static int camX = 0;

  static int camY = 0;

  static int countP = 0;

  static int countQ = 0;

  static int spawnIndex = 0;

  static int animTimer = 0;

  static int celebrityCount = 0;

  static int countUU = 0;

  static int comboCount = 0;

  static int alertLevel = 0;

  static int countXX = 0;

  static int firingCount = 0;

  static int nextScoreGoal = -1;

  static int minutesWorked = 0;

  static int budget = 0;

  static final int[] DAMAGE_TABLE = new int[] {
      10000, 25000
  };

  static final int[] SPEED_TABLE = new int[] {
      10, 20, 40, 60
  };

  static final int[] DISTANCE_TABLE = new int[] {
      0, 15000, 30000, 50000
  };

  static int budgetBonus = 0;

  static int[][] illnessTable = (int[][]) null;

  static int curedTypeMask = 0;

  static int animState = -1;

  static boolean paused = false;

  static int menuSelection = 0;

  static int idleFrames = 0;

  static int cursorY = 0;

  static long keyMaskHeld = -1L;

  static long keyMaskPressed = -1L;

  static final int[] COLOR_MASKS = new int[] {
      -1, -1, -16777216
  };

  static boolean redrawNeeded = false;

  static boolean flagB = false;

  static boolean dirty = false;

  static int eventIndex = 0;

  static int cursorIndex = 0;

  static boolean finished = false;

  static boolean celebrityAllowed = false;

  static int lastClick = -1;

  static int focusedTarget = -1;

  static boolean flagF = false;

  static int activeMenu = -1;

  static int firstRow = 0;

  static int lastRow = 0;

  static final int[] actionStack = new int[20];

  static int lastEvent = -1;

  static int frameCount = 0;

  static int flashTimer = 0;

  static int healthBar = 0;

  static int idleTimer = 0;

  static int blinkTimer = 0;

  static int itemOffset = 0;

  static int delayTimer = 0;

  static int[][][] levelTable = (int[][][]) null;

  static int[] levelFlags = null;

  static int[][] dialogTable = (int[][]) null;

  static int dialogIndex = 0;

  static int dialogLine = 0;

  static final int[] charBuffer = new int[10];

  static int[][] indexTable = (int[][]) null;

  static final int[] columnA = new int[24];

  static final int[] columnB = new int[24];

  static final int[] flagBuffer = new int[68];

  static int fadeTimer = 0;

  static boolean gameOver = false;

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

  static int currentDisplay = -1;

  static final int[][] iconTable = new int[][] {
      {
          17, 171
      }, {
          13, 170
      }, {
          182, 172
      }
  };

  static String[][] hints = (String[][]) null;

  static int baseRow = 0;

  static int baseCol = 0;

  static int hudWidth = 0;

  static int hudHeight = 0;

  static int hudAlpha = 0;

  static int boxW = 0;

  static int boxH = 0;

  static int anchorX = 0;

  static int anchorY = 0;

  static int bufferStride = 0;

  static int hudPhase = 0;

  static int hudCount = 0;

  static int hudIndex = 0;

  static int curRow = 0;

  static int curCol = 0;

  static int hudStyle = 0;

  static int hudFrame = 0;

  static int hudBlink = 0;

  static int hudScroll = 0;

  static int cursorOffsetX = 0;

  static int cursorOffsetY = 0;

  static int[] pixelBuffer = null;

  static int bgX = 0;

  static int bgY = 0;

  static int bgWidth = 0;

  static int bgHeight = 0;

  static int bgColor = 0;

  static int bgAlpha = 0;

  static int bgFrame = 0;

  static int bgScale = 1;

  static int bgStep = 1;

  static int frameDelta = 0;

  static int assignedRoom = 0;

  static int bgIndex = 1;

  static boolean bgVisible = false;

  static int funds = 0;

  static int fundsIn = 0;

  static int fundsOut = 0;

  static int pendingIncome = 0;

  static int costTotal = 0;

  static int[] graphValues = new int[12];

  static int[] budgetHistory = new int[12];

  static int graphMin = 0;

  static int graphMax = 0;

  static final int[] menuCodes = new int[32];

  static final int[] pixelsB = new int[32];

  static final int[] categoryCounts = new int[6];

  static final int[] categoryCountsPrev = new int[6];

  static final int[] PRICE_TABLE = new int[] {
      160, 161, 160, 138, 162, 100
  };

  static boolean eventPending = false;

  static boolean alertPending = false;

  static int currentPage = 0;

  static int menuTarget = 0;

  static int menuHold = 0;

  static int outputCount = 0;

  static int[] eventQueue = null;

  static boolean[] flags = new boolean[10];

  static final int[] BATTLE_LIMITS = new int[] {
      38980, 50000
  };

  static int loadSlot;

  static int monthlyTotal;

  static boolean flagI = false;

  static boolean flagJ = false;

  static boolean dirty2 = false;

  static int hoverFlag = 0;

  static int cursorTarget = -1;

  static int activeClass = 0;

  static int gridY = 0;

  static int curCol2 = 0;

  static int itemCount = 0;

  static int pendingAction = 0;

  static int partyCount = 0;

  static int activeEntry = 0;

  static int enemyAtk = 0;

  static int enemyDef = 0;

  static int enemyExp = 0;

  static int enemyGold = 0;

  static int enemyLevel = 0;

  static int enemySpeed = 0;

  static int enemyStatus = 0;

  static StringBuffer[] labelBuffers = new StringBuffer[2];

  static boolean helpEnabled = true;

  static final boolean[] buttonHeld = new boolean[2];

  static final int[][] ROOM_RECTS = new int[][] {
      {
          1, 9, 0, 159
      }, {
          1, 20, 30, 44
      }
  };

  static final boolean[] flagsC = new boolean[2];

  static final int[] KEY_CODES = new int[] {
      171, 164, 165, 160, 161,
      163, 166, 86, 88, 162, 90, 92, 94, 55, 57, 59, -1, 63, 65,
      67, 69, 71, 49, 6, 175, 176, 177, 180, 73, 70, 40, 75
  };

  static boolean[] disabledRooms = null;

  static boolean[] flagsB = null;

  static int bonusTimer = 0;

  static int hitPoints = 0;

  static int goalTimer = 0;

  static int goalLimit = 600;

  static int alarmTimer = 0;

  static int requiredC = 0;

  static int lockTimer = 0;

  static int boostTimer = 0;

  static int celebChance = 0;

  static int doorIndex = 0;

  static int doorState = 0;

  static int exitIndex = 0;

  static int alertTimer = 0;

  static int ammo = 0;

  static int healTimer = 0;

  static int idleTimer2 = 0;

  static boolean[] achievements = new boolean[10];

  static final int[] SPAWN_TABLE = new int[] {
      100, 200, 3000, 3000, 5000, 5000, 3000, 5000, 3000, 10000
  };

  static final int[] SPAWN_IDS = new int[] {
      126, 125, 143, 107
  };

  static int originX = 0;

  static int originY = 0;

  static int menuLength = 0;

  static int[] menuItems = null;

  static int[][] rowMenu = (int[][]) null;

  static int chestIndex = 0;

  static int chestState = 0;

  static int[][] chestGrid = (int[][]) null;

  static boolean[] chestFlags = new boolean[32];

  static int npcIndex = 0;

  static int npcState = 0;

  static int npcCount = 0;

  static final int[] NPC_IDS = new int[] {
      -1, -1
  };

  static final int[] NPC_EXTRA = new int[] {
      -1
  };

  static final int[] NPC_FLAGS = new int[] {
      128, 131, -1, -1, -1, -1, -1, -1
  };

  static int doorCount = 0;

  static int[][] doorGrid = (int[][]) null;

  static int gridRows = 0;

  static int bonusStart = 0;

  static int celebCountdown = -1;

  static int celebCreated = 0;

  static int celebCount = 0;

  static int[][] celebTable = (int[][]) null;

  static int MAX_TIME = 60;

  static int finalScore;

  static boolean failed = false;

  static int endingIndex = 0;

  static int endingState = 0;

  static int[] endingItems = null;

  static int[] endingFlags = null;

  static int lastSelectedRoom = -1;

  static int lastSelectedTarget = -1;

  static int levelIndexC = -1;

  static boolean drawEnabled;

  static int alarmTimer2 = -1;

  static boolean finalPage = false;

  static boolean flagO = false;

  static int cursorMode = 0;

  static int[] cursorHistory = new int[8];

  /** Draws the language list and lets the player pick one. **/
  private static void drawLanguageMenu() {
    TextStyle.align = 1;
    if (MAX_TIME < 30) {
      MAX_TIME++;
    }
    MAX_TIME = 30;
    drawBackground(30);
    selectStyle(1);
    int row = 0;
    int textY = 84;
    // languageNames holds two strings per row, so the menu lists 12 >> 1 = 6 rows, stepping down 7
    // pixels from y = 84.
    while (row < languageNames.length >> 1) {
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(languageNames[row << 1]);
      GameCanvas.drawText(font, 64, textY);
      if (row == fadeTimer) {
        // The marker is centred on the text line. The minus binds before >>, so with a font height
        // of 8 the offset is (8 - 2) >> 1 = 3.
        GameUi.drawMarker(1, 0, 20, textY + (font.height - 2 >> 1));
        GameUi.drawMarker(0, 1, 108, textY + (font.height - 2 >> 1));
      }
      row++;
      textY += 7;
    }
    if (fadeTimer >= 0) {
      selectStyle(1);
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(languageNames[(fadeTimer << 1) + 1]);
      TextStyle.align = 2;
      // The panel is at least Layout.metrics[0][2] wide, or the text width plus 8, whichever is
      // larger. It is drawn so its right edge stays at 128.
      int width = Math.max(GameCanvas.textWidth(font) + 8, Layout.metrics[0][2]);
      GameUi.drawPanel(panels[0][0], 14, 128 - width, delayTimer, width);
      GameCanvas.drawText(font, 110, 148 - font.height);
    }
    if (MAX_TIME >= 30) {
      if (hasFlag(8193) && fadeTimer > 0) {
        fadeTimer--;
      }
      // The lower limit is the last row, (12 >> 1) - 1 = 5. Moving up stops at 0 on the line
      // above.
      if (hasFlag(524290) && fadeTimer < (languageNames.length >> 1) - 1) {
        fadeTimer++;
      }
      if (hasFlag(65584)) {
        gameOver = false;
        // fadeTimer is clamped to 0..5 by the moves above. It indexes languageCodes directly, so a
        // negative value would throw here.
        langCode = languageCodes[fadeTimer];
        GameUi.reloadTexts();
      }
    }
  }

  /** Finds the index of the level table entry whose header row holds the given code, or -1. **/
  private static int findLevelIndex(int levelCode) {
    // Stops at the first match. Every entry must be non-null here, because the header row is read
    // without a check.
    for (int i = 0; i < levelTable.length; i++) {
      if (levelTable[i][0][1] == levelCode) {
        return i;
      }
    }
    return -1;
  }

  /** Sets up the level table and its flags, then selects the entry with code 100. **/
  private static void initLevelTable() {
    // The first row of each entry is a header whose second value is the code that findLevelIndex
    // matches. The following rows are pairs. Slots 0 to 5 are null until allocateTable fills them.
    levelTable = new int[][][] {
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
    levelFlags = new int[levelTable.length];
    allocateTable(0, 25, 101, 21, 2, 1);
    levelTable[0][0][4] = 0;
    allocateTable(3, 31, 105, 30, 2, 1);
    allocateTable(5, 176, 137, 68, 3, 1);
    allocateTable(4, 36, 134, 23, 2, 1);
    allocateTable(1, 36, 106, 30, 2, 1);
    allocateTable(2, -1, 131, 22, 2, 1);
    // findLevelIndex reads the header of every entry. Slots 0 to 5 start as null, so all of them
    // must be filled before this call. Slot 0 is already dereferenced at 886.
    lastSelectedRoom = findLevelIndex(100);
    // The mask has one bit per row after the header. Code 100 sits at index 13, which has 8 rows,
    // so the mask is (1 << 7) - 1 = 127. Shift binds after the minus, so this is 1 << (length -
    // 1). If no entry holds code 100, the index is -1 and this line throws.
    lastSelectedTarget = (1 << levelTable[lastSelectedRoom].length - 1) - 1;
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
    GameUi.loadSoundTracks();
    // Every slot gets a StringBuffer here, so later users never see null.
    for (int i = 0; i < labelBuffers.length; i++) {
      labelBuffers[i] = new StringBuffer();
    }
    GameUi.wrapCache = new int[500][3];
    indexTable = new int[10][23];
    chestGrid = new int[32][1];
    rowMenu = new int[5][7];
    doorGrid = new int[12][3];
    celebTable = new int[10][10];
    GameUi.recentIds = new int[10];
    GameUi.lineBuffers = new StringBuffer[20];
    // Each line buffer is filled here for the same reason.
    for (int i = 0; i < GameUi.lineBuffers.length; i++) {
      GameUi.lineBuffers[i] = new StringBuffer();
    }
    initLevelTable();
    delayTimer = 149 - Layout.metrics[1][3];
    // This is replaced by one code from languageCodes once a language is confirmed in
    // drawLanguageMenu.
    langCode = "efigsp";
    fonts = new TextStyle[3];
    // imageFlags runs parallel to fonts, one entry per font slot.
    imageFlags = new int[3];
    fonts[0] = loadSprite("/ai");
    imageFlags[0] = 1;
    fonts[1] = GameCanvas.loadFontWithPalette("/ai", 393, new int[] {
        -16746495, -199165
    }, 41, 2, -1287067503);
    imageFlags[1] = 1;
    fonts[2] = GameCanvas.loadFontWithPalette("/ai", 393, new int[] {
        -16746495, -2085347
    }, 41, 2, 362463473);
    imageFlags[2] = 1;
    separatorChar = '$';
    gameOver = false;
    frameCount = Layout.metrics[7][3];
    setupMenu();
    // levelFlags is created by initLevelTable at 921, so this reset to -1 must come after that
    // call.
    for (int i = 0; i < levelFlags.length; i++) {
      levelFlags[i] = -1;
    }
    resetTableIndex();
    loadSpriteGroups(61, true);
    processCommand(1);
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
    switch (animState) {
      case 2:
        resetGame(2);
        processCommand(30);
        return;
      case 3:
        // helpEnabled must be set before resetGame runs.
        helpEnabled = cursorIndex == 0;
        resetGame(1);
        processCommand(30);
        return;
      case 7:
        freeResources(menuIndex);
        loadSpriteGroups(60, false);
        return;
      case 12:
        freeResources(menuIndex);
        loadSpriteGroups(60, false);
        replayStack();
        return;
      case 30:
        freeResources(60);
        loadSpriteGroups(18, false);
        freeBaseSprites();
        // roomData[activeClass][curCol2] must exist here. Its first value is passed on as the tile
        // id.
        loadTileSprites(roomData[activeClass][curCol2][0], activeClass, curCol2);
        return;
      case 83:
        freeResources(60);
        loadSpriteGroups(18, false);
        GameUi.openScreen(83);
        return;
      case 140:
        freeResources(menuIndex);
        loadSpriteGroups(60, false);
        return;
      case 161:
      case 162:
        // The reload is skipped when menuIndex is already 60, the same group this branch loads.
        // pixelBuffer is released only on that path.
        if (menuIndex != 60) {
          freeResources(menuIndex);
          loadSpriteGroups(60, false);
          pixelBuffer = null;
          System.gc();
        }
        return;
    }
  }

  /** Draws and updates the screen for the current state. **/
  private static boolean updateState() {
    // Only states 170 and up repaint the background on a redraw or dirty flag.
    if ((redrawNeeded || dirty) && animState >= 170) {
      drawBackground(30);
    }
    if (animState >= 170) {
      drawMenu();
      return true;
    }
    if (animState >= 160) {
      // Any exception from menu selection in states 160 to 169 is dropped, and the frame still
      // reports true.
      try {
        updateMenuSelection();
      } catch (Exception ex) {
      }
      return true;
    }
    // The state bands are tested from high to low, so each check only sees values below the one
    // before it: 140 to 149 is menu selection, 100 to 139 and 150 to 159 show the popup, 80 to 99
    // does nothing, and 30 to 79 runs dialog.
    if (animState >= 30) {
      if (animState >= 140 && animState < 150) {
        if (redrawNeeded) {
          drawBackground(30);
        }
        updateMenuSelection();
        return true;
      }
      if (animState >= 100) {
        if (redrawNeeded) {
          dirty2 = true;
          tick(true);
        }
        showPopup(0);
        return false;
      }
      if (animState >= 80) {
        return false;
      }
      // Queued dictionary ids are used first in, first out. An id is taken only when no dialog
      // lines are left, and the rest shift down one slot. With a count of 3, ids 1 and 2 move to 0
      // and 1 and the count becomes 2.
      if (GameUi.lineCount <= 0 && GameUi.recentIdCount > 0) {
        GameUi.fillLinesFromDict(GameUi.recentIds[0]);
        GameUi.recentIdCount--;
        if (GameUi.recentIdCount > 0) {
          System.arraycopy(GameUi.recentIds, 1, GameUi.recentIds, 0, GameUi.recentIdCount);
        }
      }
      if (GameUi.lineCount > 0) {
        tick(true);
        setPendingPosition(5, -1);
        GameUi.drawHud();
        drawDialog(lastClick, focusedTarget);
        // Returns true only while drawDialog has left lines still to show.
        if (GameUi.lineCount > 0) {
          return true;
        }
        return false;
      }
      // tick gets true only for states 50 to 79.
      tick(animState >= 50);
      return false;
    }
    return false;
  }

  private static void showPressAnyKey() {
    boolean anyKey = false;
    drawBackground(30);
    selectStyle(1);
    // Without labels, a fixed English prompt is shown and any key counts. With labels, only flag
    // 64 counts.
    if (labels == null) {
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append("PRESS ANY KEY");
      TextStyle.align = 1;
      GameCanvas.drawText(font, 64, 105);
      if (GameCanvas.pressedKeys != 0) {
        anyKey = true;
      }
    } else {
      drawRowAt(9);
      drawWithoutBackground(-1, 80);
      if (hasFlag(64)) {
        anyKey = true;
      }
    }
    if (anyKey) {
      // pressedKeys is cleared so the same press is not seen again after the switch to state 12.
      GameCanvas.pressedKeys = 0;
      animState = 12;
      GameCanvas.frameDone = true;
    }
  }
}
