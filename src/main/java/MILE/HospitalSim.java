package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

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

  static String[][] labels = null;

  static String[][] messages = null;

  static char separatorChar;

  static int menuIndex = 0;

  static SpriteImage[][] panels = new SpriteImage[][] {
      null, null, null, null, null
  };

  static int[] cellValues = new int[10];

  static int category;

  static int[] stageRow = null;

  static int[][][] roomData = null;

  static int floorCount;

  static String[][] entryLabels = null;

  static int[] bufferA2 = null;

  static int[] bufferB2 = null;

  static int baseE = 0;

  static int cursorY2 = 0;

  static int[][] roomLayouts = null;

  static int[][] candidates = null;

  static int frameDelay = 0;

  static int[][] cachedCounts = null;

  static int flagMaskA = 1073740882;

  static int flagMaskB = 6307842;

  static int flagMaskC = 1067433557;

  static int[][][] cellRatings = null;

  static int enemyCount = 0;

  static int[][][] bedSlots = null;

  static int elapsed = 0;

  static int menuId = 0;

  static int counter = 0;

  static int STATE_ONE = 1;

  static int STATE_TWO = 2;

  static int STATE_THREE = 3;

  static int STATE_FOUR = 4;

  static int STATE_FIVE = 5;

  static int STATE_SIX = 6;

  static int[][][] entityTiles = null;

  static int[] lastEvents = null;

  static int[] categoryIndexes = null;

  static int[][] patientTable = null;

  static int[][] ageGroups = null;

  static int[][] flagTable = null;

  static int[][] extraPatients = null;

  static int[][][] animData = null;

  static int[][] hitGrid = null;

  static final int[] SCORE_STEPS = new int[] {
      0, 100, 50000
  };

  static int cursorX = 0;

  static int countV = 0;

  static int dirX = 0;

  static int patientCount = 0;

  static int[][] patients = null;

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

  static int[][] diagnosisTable = null;

  static int[][] diagnosisTable2 = null;

  static int[][] assignedRecords = null;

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

  static int[][] illnessTable = null;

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

  static int[][][] levelTable = null;

  static int[] levelFlags = null;

  static int[][] dialogTable = null;

  static int dialogIndex = 0;

  static int dialogLine = 0;

  static final int[] charBuffer = new int[10];

  static int[][] indexTable = null;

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

  static String[][] hints = null;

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

  /**
   * The record writes graphValues and budgetHistory by their length, so resizing either array
   * changes the layout.
   */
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

  static int[][] rowMenu = null;

  static int chestIndex = 0;

  static int chestState = 0;

  static int[][] chestGrid = null;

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

  static int[][] doorGrid = null;

  static int gridRows = 0;

  static int bonusStart = 0;

  static int celebCountdown = -1;

  static int celebCreated = 0;

  static int celebCount = 0;

  static int[][] celebTable = null;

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
    TextStyle.alignment = 1;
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
        GameScreen.drawCursorIcon(1, 0, 20, textY + (font.cellHeight - 2 >> 1));
        GameScreen.drawCursorIcon(0, 1, 108, textY + (font.cellHeight - 2 >> 1));
      }
      row++;
      textY += 7;
    }
    if (fadeTimer >= 0) {
      selectStyle(1);
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(languageNames[(fadeTimer << 1) + 1]);
      TextStyle.alignment = 2;
      // The panel is at least SpriteData.frames[0][2] wide, or the text width plus 8, whichever is
      // larger. It is drawn so its right edge stays at 128.
      int width = Math.max(GameCanvas.measureText(font) + 8, SpriteData.frames[0][2]);
      GameScreen.drawStretchedFrame(panels[0][0], 14, 128 - width, delayTimer, width);
      GameCanvas.drawText(font, 110, 148 - font.cellHeight);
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
        GameScreen.loadAllDictionaries();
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
    GameScreen.loadSoundTracks();
    // Every slot gets a StringBuffer here, so later users never see null.
    for (int i = 0; i < labelBuffers.length; i++) {
      labelBuffers[i] = new StringBuffer();
    }
    GameScreen.wrapCache = new int[500][3];
    indexTable = new int[10][23];
    chestGrid = new int[32][1];
    rowMenu = new int[5][7];
    doorGrid = new int[12][3];
    celebTable = new int[10][10];
    GameScreen.recentIds = new int[10];
    GameScreen.lineBuffers = new StringBuffer[20];
    // Each line buffer is filled here for the same reason.
    for (int i = 0; i < GameScreen.lineBuffers.length; i++) {
      GameScreen.lineBuffers[i] = new StringBuffer();
    }
    initLevelTable();
    delayTimer = 149 - SpriteData.frames[1][3];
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
    frameCount = SpriteData.frames[7][3];
    resetBonus();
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
        GameScreen.openScreen(83);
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
        updateMenu(0);
        return false;
      }
      if (animState >= 80) {
        return false;
      }
      // Queued dictionary ids are used first in, first out. An id is taken only when no dialog
      // lines are left, and the rest shift down one slot. With a count of 3, ids 1 and 2 move to 0
      // and 1 and the count becomes 2.
      if (GameScreen.lineCount <= 0 && GameScreen.recentIdCount > 0) {
        GameScreen.fillLinesFromDict(GameScreen.recentIds[0]);
        GameScreen.recentIdCount--;
        if (GameScreen.recentIdCount > 0) {
          System.arraycopy(GameScreen.recentIds, 1, GameScreen.recentIds, 0, GameScreen.recentIdCount);
        }
      }
      if (GameScreen.lineCount > 0) {
        tick(true);
        setPendingPosition(5, -1);
        GameScreen.drawHud();
        drawDialog(lastClick, focusedTarget);
        // Returns true only while drawDialog has left lines still to show.
        if (GameScreen.lineCount > 0) {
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
      TextStyle.alignment = 1;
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

    // Runs the action bound to the current state, then redraws the dialog if one was requested.
    static void update() {
        // A negative state means nothing is active, so the whole frame is skipped.
        if (animState < 0) {
            return;
        }
        // Once gameOver is set, every state except 7 is redirected to the language menu.
        if (animState != 7 && gameOver) {
            drawLanguageMenu();
            return;
        }
        GameCanvas.nextRandom();
        // These are reset every frame so that drawDialog below only sees values set by this
        // frame's handler.
        lastClick = -1;
        focusedTarget = -1;
        flagF = false;
        switch (animState) {
            // States 8 and 9 only draw the progress bar. They skip updateState and the flagB
            // redraw promotion.
            case 8:
            case 9:
                drawProgressBar();
                return;
            default:
                // flagB requests a single redraw: it is turned into redrawNeeded and cleared.
                if (flagB) {
                    redrawNeeded = true;
                    flagB = false;
                }
                // When updateState reports true, the per-state handler and the dialog drawing are
                // both skipped.
                if (updateState()) {
                    return;
                }
                switch (animState) {
                    case 1:
                        updateSplash();
                        break;
                    case 4:
                        GameCanvas.frameDone = true;
                        GameCanvas.quit = true;
                        break;
                    case 5:
                        setSoundEnabled(cursorIndex == 1);
                        processCommand(161);
                        // update() is re-entered at once so the state left by processCommand runs
                        // in this same frame. If animState were still 5 it would recurse again;
                        // case 6 below works the same way.
                        update();
                        break;
                    case 6:
                        setSoundEnabled(!GameCanvas.soundEnabled);
                        replayStack();
                        if (panels[1][0] != null) {
                            panels[1][0] = null;
                        }
                        if (panels[1][1] != null) {
                            panels[1][1] = null;
                        }
                        if (panels[4][0] != null) {
                            panels[4][0] = null;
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
                        drawInfoScreen();
                        break;
                    case 50:
                        // cursorIndex is offset by enemyGold here, so it must be at least
                        // enemyGold for the index to stay in range. The same holds for case 54.
                        enterLevel(gridY, indexTable[category][cursorIndex - enemyGold], true);
                        processCommand(30);
                        break;
                    case 51:
                        enterLevel(0, 0, false);
                        processCommand(30);
                        break;
                    case 53:
                        initRecord(itemCount, 0, 0);
                        processCommand(30);
                        break;
                    case 54:
                        initRecord(itemCount, gridY, indexTable[category][cursorIndex - enemyGold]);
                        processCommand(30);
                        break;
                    case 59:
                    case 61:
                        // State 59 clears code 2 and state 61 clears code 1.
                        clearMenu(animState == 59 ? 2 : 1);
                        break;
                    case 76:
                        enterLevel(0, 0, true);
                        processCommand(30);
                        break;
                    case 80:
                        GameScreen.drawFinanceScreen();
                        break;
                    case 81:
                        drawPage(true);
                        break;
                    case 82:
                        GameScreen.drawHiringScreen();
                        break;
                    case 83:
                        GameScreen.drawNavigation();
                        break;
                    case 84:
                        drawPage();
                        break;
                    case 87:
                        drawScreen();
                        break;
                    case 88:
                        GameScreen.drawRoomInfo();
                        break;
                    case 89:
                        drawDetailScreen();
                        break;
                    case 90:
                        handleMenuInput();
                        break;
                    case 91:
                        drawPageList();
                        break;
                    case 94:
                        GameScreen.drawTrainingScreen();
                        break;
                    case 95:
                        drawScoreScreen();
                        break;
                }
                // frameDelay counts down only on frames where a dialog is drawn. Level info is
                // drawn only while no cursor target and no hover is set.
                if (flagF) {
                    drawDialog(lastClick, focusedTarget);
                    showDateAndReport();
                    if (frameDelay > 0) {
                        frameDelay--;
                        if (cursorTarget == -1 && hoverFlag == 0) {
                            drawLevelInfo();
                        }
                    }
                }
                return;
        }
    }

    private static void clearMenu(int code) {
        // Only the first room on floor gridY whose code matches and whose field 1 is at or below
        // zero is entered. showMenus runs even when no room matches.
        for (int i = 0; i < roomData[gridY].length; i++) {
            if (roomData[gridY][i][0] == code && roomData[gridY][i][1] <= 0) {
                enterLevel(gridY, i, false);
                refreshEntryLabels();
                break;
            }
        }
        showMenus();
    }

    static void onEvent(int event) {
        switch (event) {
            case 1:
                // Events are ignored while no labels are loaded or the state is already 140.
                // States from 30 to 159 go to 140; all others go to 7.
                if (animState != 140 && labels != null) {
                    int target = 7;
                    if (animState < 160 && animState >= 30) {
                        target = 140;
                    }
                    processCommand(target);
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
        // gives (128 - 100) >> 1 = 14. panels[4][4] must already be loaded.
        GameCanvas.drawImage(panels[4][4], 128 - panels[4][4].width >> 1, 0);
    }

    private static TextStyle loadSprite(String name) {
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

    private static void enterScreen(int screen, String name) {
        // save() and load() act only when frameCounter is 0, so it is set before the storage call
        // that uses it.
        frameCounter = screen;
        GameCanvas.writeSave(name);
    }

    private static void enterScreenLoad(int screen, String name) {
        frameCounter = screen;
        GameCanvas.readSave(name);
    }

    private static int readInt(DataInputStream stream) throws IOException {
        int readInt;
        return readInt = stream.readInt();
    }

    private static void writeInt(DataOutputStream stream, int value) throws IOException {
        stream.writeInt(value);
    }

    // Reads back, in the same order, the state written by save().
    static void load(DataInputStream stream) throws IOException {
        // Only frameCounter 0 reads anything; the value 2 just turns on debugMode and consumes
        // nothing from the stream.
        if (frameCounter == 2) {
            debugMode = true;
        }
        if (frameCounter == 0) {
            for (int index = 0; index < 8; index++) {
                cursorHistory[index] = readInt(stream);
            }
            for (int index = 0; index < 10; index++) {
                flags[index] = readInt(stream) == 1;
            }
            celebChance = readInt(stream);
            alertLevel = readInt(stream);
            countXX = readInt(stream);
            loadSlot = readInt(stream);
            monthlyTotal = readInt(stream);
            countK = readInt(stream);
            for (int index = 0; index < 10; index++) {
                achievements[index] = readInt(stream) == 1;
            }
            curedTypeMask = readInt(stream);
            flagI = readInt(stream) == 1;
            coins = readInt(stream);
            celebCountdown = readInt(stream);
            helpEnabled = readInt(stream) == 1;
            // This block is present only when the stored help flag was 1, so the same test must
            // gate it in save(). Reading it unconditionally would shift every later field.
            if (helpEnabled) {
                alertTimer = readInt(stream);
                exitIndex = readInt(stream);
                doorState = readInt(stream);
                doorIndex = readInt(stream);
                hitPoints = readInt(stream);
                idleTimer2 = readInt(stream);
                ammo = readInt(stream);
                goalTimer = readInt(stream);
                alarmTimer = readInt(stream);
                requiredC = readInt(stream);
                bonusTimer = readInt(stream);
                lockTimer = readInt(stream);
                boostTimer = readInt(stream);
                healTimer = readInt(stream);
                for (int index = 0; index < 2; index++) {
                    flagsC[index] = readInt(stream) == 1;
                }
                for (int index = 0; index < 32; index++) {
                    // disabledRooms and flagsB start out null. They must be allocated with at
                    // least 32 entries before loading a record that has the help block.
                    disabledRooms[index] = readInt(stream) == 1;
                    flagsB[index] = readInt(stream) == 1;
                }
                for (int index = 0; index < 2; index++) {
                    buttonHeld[index] = readInt(stream) == 1;
                }
            }
            celebCount = readInt(stream);
            // The count comes from the stream and bounds the loop. celebTable must already hold at
            // least this many rows of 10. The same holds below for eventQueue, for extraPatients
            // with 71 ints per row and for patients with 46 per row.
            for (int index = 0; index < celebCount; index++) {
                for (int sub = 0; sub < 10; sub++) {
                    celebTable[index][sub] = readInt(stream);
                }
            }
            cursorX = readInt(stream);
            countV = readInt(stream);
            levelIndex = readInt(stream);
            bgIndex = readInt(stream);
            assignedRoom = readInt(stream);
            countY = readInt(stream);
            countZ = readInt(stream);
            attackPower = readInt(stream);
            for (int index = 0; index < 32; index++) {
                for (int sub = 0; sub < 8; sub++) {
                    illnessTable[index][sub] = readInt(stream);
                    // chestFlags[index] is stored after each of the 8 illness values, so it takes
                    // 8 ints per row in the stream. The value read last is the one that stays.
                    chestFlags[index] = readInt(stream) == 1;
                }
            }
            menuHold = readInt(stream);
            outputCount = readInt(stream);
            for (int index = 0; index < outputCount; index++) {
                eventQueue[index] = readInt(stream);
            }
            patientCount = readInt(stream);
            for (int index = 0; index < patientCount; index++) {
                for (int sub = 0; sub < 71; sub++) {
                    extraPatients[index][sub] = readInt(stream);
                }
            }
            activePatients = readInt(stream);
            for (int index = 0; index < activePatients; index++) {
                for (int sub = 0; sub < 46; sub++) {
                    patients[index][sub] = readInt(stream);
                }
            }
            budgetBonus = readInt(stream);
            animTimer = readInt(stream);
            countQ = readInt(stream);
            spawnIndex = readInt(stream);
            camY = readInt(stream);
            countP = readInt(stream);
            combo = readInt(stream);
            camX = readInt(stream);
            countG = readInt(stream);
            countH = readInt(stream);
            closedCount = readInt(stream);
            bonus2 = readInt(stream);
            countL = readInt(stream);
            celebrityCount = readInt(stream);
            countUU = readInt(stream);
            comboCount = readInt(stream);
            minutesWorked = readInt(stream);
            budget = readInt(stream);
            floorCount = readInt(stream);
            // This runs once floorCount is known but before any room data is read, so it sees the
            // room contents from before this load.
            updateRating();
            for (int index = 0; index < floorCount; index++) {
                // The number of rooms per floor comes from the current roomData allocation, not
                // from the stream. roomData must already have the same shape as when the record
                // was written.
                for (int sub = 0; sub < roomData[index].length; sub++) {
                    for (int k = 0; k < 8; k++) {
                        roomData[index][sub][k] = readInt(stream);
                    }
                    // Each room's block is 8 header ints, then 12 bed-slot ints per row, 3 data
                    // ints per row and STATE_SIX tile ints per unit of field 3. The header is read
                    // first because its fields 1 and 3 size the rest. A room with field 1 = 2 and
                    // field 3 = 3 takes 8 + 24 + 6 + 18 = 56 ints.
                    int wordCount = 12 * roomData[index][sub][1];
                    for (int w = 0; w < wordCount; w++) {
                        bedSlots[index][sub][w] = readInt(stream);
                    }
                    int rowCount = roomData[index][sub][1];
                    for (int r = 0; r < rowCount; r++) {
                        setDataValueAt(r, 0, readInt(stream), index, sub);
                        setDataValueAt(r, 1, readInt(stream), index, sub);
                        setDataValueAt(r, 2, readInt(stream), index, sub);
                    }
                    // STATE_SIX is a mutable static used as the tile stride. Changing it changes
                    // the record layout, so records written with the old value would no longer
                    // read back.
                    int tileCount = roomData[index][sub][3] * STATE_SIX;
                    for (int t = 0; t < tileCount; t++) {
                        entityTiles[index][sub][t] = readInt(stream);
                    }
                }
            }
            bgX = readInt(stream);
            bgY = readInt(stream);
            bgWidth = readInt(stream);
            bgHeight = readInt(stream);
            bgColor = readInt(stream);
            bgAlpha = readInt(stream);
            bgFrame = readInt(stream);
            bgScale = readInt(stream);
            bgStep = readInt(stream);
            frameDelta = readInt(stream);
            for (int index = 0; index < 32; index++) {
                menuCodes[index] = readInt(stream);
                pixelsB[index] = readInt(stream);
            }
            for (int index = 0; index < 6; index++) {
                categoryCounts[index] = readInt(stream);
                categoryCountsPrev[index] = readInt(stream);
            }
            pendingIncome = readInt(stream);
            funds = readInt(stream);
            fundsIn = readInt(stream);
            fundsOut = readInt(stream);
            graphMin = readInt(stream);
            graphMax = readInt(stream);
            for (int index = 0; index < graphValues.length; index++) {
                graphValues[index] = readInt(stream);
            }
            for (int index = 0; index < budgetHistory.length; index++) {
                budgetHistory[index] = readInt(stream);
            }
            // This runs only after all room and budget fields have been restored.
            computeDailyCosts();
            // The two ints written last by save() are activeClass and then curCol2. Java evaluates
            // arguments left to right, so they reach enterRoom in that order.
            GameScreen.enterRoom(readInt(stream), readInt(stream), true);
        }
    }

    // Writes the whole game state as a flat sequence of ints.
    static void save(DataOutputStream stream) throws IOException {
        // Field order here is the file format: every write must have a matching read at the same
        // position in load(). Only frameCounter 0 writes anything; for any other value the stream
        // is left empty.
        if (frameCounter == 0) {
            for (int index = 0; index < 8; index++) {
                writeInt(stream, cursorHistory[index]);
            }
            for (int index = 0; index < 10; index++) {
                writeInt(stream, flags[index] ? 1 : 0);
            }
            writeInt(stream, celebChance);
            writeInt(stream, alertLevel);
            writeInt(stream, countXX);
            writeInt(stream, loadSlot);
            writeInt(stream, monthlyTotal);
            writeInt(stream, countK);
            for (int index = 0; index < 10; index++) {
                writeInt(stream, achievements[index] ? 1 : 0);
            }
            writeInt(stream, curedTypeMask);
            writeInt(stream, flagI ? 1 : 0);
            writeInt(stream, coins);
            writeInt(stream, celebCountdown);
            writeInt(stream, helpEnabled ? 1 : 0);
            // This is gated by the flag just written, and load() tests the value it reads back.
            // Both sides therefore skip the same 82 ints together: 14 timers, 2 + 64 flag ints and
            // 2 button ints.
            if (helpEnabled) {
                writeInt(stream, alertTimer);
                writeInt(stream, exitIndex);
                writeInt(stream, doorState);
                writeInt(stream, doorIndex);
                writeInt(stream, hitPoints);
                writeInt(stream, idleTimer2);
                writeInt(stream, ammo);
                writeInt(stream, goalTimer);
                writeInt(stream, alarmTimer);
                writeInt(stream, requiredC);
                writeInt(stream, bonusTimer);
                writeInt(stream, lockTimer);
                writeInt(stream, boostTimer);
                writeInt(stream, healTimer);
                for (int index = 0; index < 2; index++) {
                    writeInt(stream, flagsC[index] ? 1 : 0);
                }
                for (int index = 0; index < 32; index++) {
                    writeInt(stream, disabledRooms[index] ? 1 : 0);
                    writeInt(stream, flagsB[index] ? 1 : 0);
                }
                for (int index = 0; index < 2; index++) {
                    writeInt(stream, buttonHeld[index] ? 1 : 0);
                }
            }
            writeInt(stream, celebCount);
            for (int index = 0; index < celebCount; index++) {
                for (int sub = 0; sub < 10; sub++) {
                    writeInt(stream, celebTable[index][sub]);
                }
            }
            writeInt(stream, cursorX);
            writeInt(stream, countV);
            writeInt(stream, levelIndex);
            writeInt(stream, bgIndex);
            writeInt(stream, assignedRoom);
            writeInt(stream, countY);
            writeInt(stream, countZ);
            writeInt(stream, attackPower);
            for (int index = 0; index < 32; index++) {
                for (int sub = 0; sub < 8; sub++) {
                    writeInt(stream, illnessTable[index][sub]);
                    // This is written once per illness value, 8 times per row, to keep the layout
                    // load() expects.
                    writeInt(stream, chestFlags[index] ? 1 : 0);
                }
            }
            writeInt(stream, menuHold);
            writeInt(stream, outputCount);
            for (int index = 0; index < outputCount; index++) {
                writeInt(stream, eventQueue[index]);
            }
            writeInt(stream, patientCount);
            for (int index = 0; index < patientCount; index++) {
                for (int sub = 0; sub < 71; sub++) {
                    writeInt(stream, extraPatients[index][sub]);
                }
            }
            writeInt(stream, activePatients);
            for (int index = 0; index < activePatients; index++) {
                for (int sub = 0; sub < 46; sub++) {
                    writeInt(stream, patients[index][sub]);
                }
            }
            writeInt(stream, budgetBonus);
            writeInt(stream, animTimer);
            writeInt(stream, countQ);
            writeInt(stream, spawnIndex);
            writeInt(stream, camY);
            writeInt(stream, countP);
            writeInt(stream, combo);
            writeInt(stream, camX);
            writeInt(stream, countG);
            writeInt(stream, countH);
            writeInt(stream, closedCount);
            writeInt(stream, bonus2);
            writeInt(stream, countL);
            writeInt(stream, celebrityCount);
            writeInt(stream, countUU);
            writeInt(stream, comboCount);
            writeInt(stream, minutesWorked);
            writeInt(stream, budget);
            writeInt(stream, floorCount);
            for (int index = 0; index < floorCount; index++) {
                for (int sub = 0; sub < roomData[index].length; sub++) {
                    for (int k = 0; k < 8; k++) {
                        writeInt(stream, roomData[index][sub][k]);
                    }
                    // This must mirror load(). Field 1 gives the row count for both the 12-int
                    // bed-slot block and the 3-int data rows, so these sizes come from the header
                    // just written.
                    int wordCount = 12 * roomData[index][sub][1];
                    for (int w = 0; w < wordCount; w++) {
                        writeInt(stream, bedSlots[index][sub][w]);
                    }
                    int rowCount = roomData[index][sub][1];
                    for (int r = 0; r < rowCount; r++) {
                        writeInt(stream, getDataValueAt(r, 0, index, sub));
                        writeInt(stream, getDataValueAt(r, 1, index, sub));
                        writeInt(stream, getDataValueAt(r, 2, index, sub));
                    }
                    int tileCount = roomData[index][sub][3] * STATE_SIX;
                    for (int t = 0; t < tileCount; t++) {
                        writeInt(stream, entityTiles[index][sub][t]);
                    }
                }
            }
            writeInt(stream, bgX);
            writeInt(stream, bgY);
            writeInt(stream, bgWidth);
            writeInt(stream, bgHeight);
            writeInt(stream, bgColor);
            writeInt(stream, bgAlpha);
            writeInt(stream, bgFrame);
            writeInt(stream, bgScale);
            writeInt(stream, bgStep);
            writeInt(stream, frameDelta);
            for (int index = 0; index < 32; index++) {
                writeInt(stream, menuCodes[index]);
                writeInt(stream, pixelsB[index]);
            }
            for (int index = 0; index < 6; index++) {
                writeInt(stream, categoryCounts[index]);
                writeInt(stream, categoryCountsPrev[index]);
            }
            writeInt(stream, pendingIncome);
            writeInt(stream, funds);
            writeInt(stream, fundsIn);
            writeInt(stream, fundsOut);
            writeInt(stream, graphMin);
            writeInt(stream, graphMax);
            for (int index = 0; index < graphValues.length; index++) {
                writeInt(stream, graphValues[index]);
            }
            for (int index = 0; index < budgetHistory.length; index++) {
                writeInt(stream, budgetHistory[index]);
            }
            // These are the last two ints of the record. load() passes them straight to
            // GameScreen.enterRoom rather than storing them in fields.
            writeInt(stream, activeClass);
            writeInt(stream, curCol2);
            unlockBonus();
        }
    }

    private static void showMenus() {
        processCommand(30);
        processCommand(51);
        processCommand(135);
    }

    private static void resetPlay() {
        redrawNeeded = true;
        dirty2 = true;
        hoverFlag = 0;
        cursorTarget = -1;
        GameCanvas.pressedKeys = 0;
    }

    static void cacheSprite(int row, int col, String name) {
        if (panels[row][col] == null) {
            panels[row][col] = GameCanvas.loadImage(name);
        }
    }

    private static void handleTransition(int from, int to) {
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

    private static void checkTransition(int from, int to) {
        // Leaving 140 for a state from 31 to 159 reloads the sprites for the current room.
        // Resources are freed before the new groups are loaded.
        if (from == 140 && to != 30 && to >= 30 && to < 160) {
            freeResources(60);
            loadSpriteGroups(18, false);
            freeBaseSprites();
            loadTileSprites(roomData[activeClass][curCol2][0], activeClass, curCol2);
        }
        GameScreen.openScreen(to);
    }

    private static void startIntro() {
        processCommand(30);
        dialogTable[0][0] = 1;
        dialogTable[0][1] = activeEntry;
        dialogIndex = 1;
        cycleSelection(0);
        // Fields 0 and 1 of the entry's row fill the same two enterLevel arguments as gridY and a
        // room index in clearMenu.
        enterLevel(extraPatients[activeEntry][0], extraPatients[activeEntry][1], true);
    }

    private static void confirmSelection() {
        if (helpEnabled) {
            tryUnlockHelp(27);
        }
        if (animState == 155) {
            // In state 155 activeEntry is switched to itemCount first, so the slot below is
            // computed from that entry's row.
            activeEntry = itemCount;
            processCommand(30);
        } else {
            processCommand(81);
        }
        // Field 35 offsets the cursor: cursorIndex 1 with field 35 equal to 3 gives slot 0.
        int slot = cursorIndex + 2 - extraPatients[activeEntry][35];
        endPeriod(activeEntry, slot);
        processCommand(30);
    }

    private static void handleBack() {
        if (animState == 140) {
            GameCanvas.frameDone = true;
        }
        int step = -1;
        int item = -1;
        // Only state 151 builds the list forward from itemCount; every other state passes -1 for
        // both arguments.
        if (animState == 151) {
            step = 1;
            item = itemCount;
        }
        buildTargetList(item, step);
        cursorTarget = -1;
    }

    private static void finishStage() {
        if (addObject(elapsed, menuId, ObjectData.objectDefs[elapsed][0], ObjectData.objectDefs[elapsed][1], true)) {
            if (menuId == 3) {
                unlockGoal(8);
            }
            // For elapsed values 9, 0 and 2 the current room is entered again.
            if (elapsed == 9 || elapsed == 0 || elapsed == 2) {
                enterLevel(activeClass, curCol2, false);
            }
            refreshEntryLabels();
            processCommand(30);
            // Saving with frameCounter 0 makes the full state record get written.
            enterScreen(0, "8bithospv14");
            return;
        }
        // When addObject fails, floor 0, room 0 is entered instead and nothing is saved.
        enterLevel(0, 0, false);
        processCommand(30);
    }

    private static void prepareUnit() {
        activeEntry = flagBuffer[cursorIndex];
        // SPAWN_IDS is final only as a reference, and its contents are rewritten on every call, so
        // the initializer values do not survive the first call. With a valid target 178 comes
        // first, otherwise 107; positions 2 and 3 stay 126 and 125.
        SPAWN_IDS[0] = 107;
        SPAWN_IDS[1] = 178;
        SPAWN_IDS[2] = 126;
        SPAWN_IDS[3] = 125;
        if (hasValidTarget(activeEntry)) {
            SPAWN_IDS[0] = 178;
            SPAWN_IDS[1] = 107;
            SPAWN_IDS[2] = 126;
            SPAWN_IDS[3] = 125;
        }
        GameScreen.refreshStats(activeEntry);
        eventIndex = 0;
        if (helpEnabled && activeEntry == 0 && disabledRooms[17] && tryUnlockHelp(18)) {
            processCommand(84);
            return;
        }
    }

    private static void applyAttack() {
        int room = roomData[activeClass][curCol2][0];
        elapsed = candidates[room][columnA[cursorIndex]];
        // menuId is set only when the bit test passes; otherwise it keeps its previous value.
        if (testBit(elapsed, flagMaskC)) {
            menuId = 1;
        }
        processCommand(32);
    }

    static void processCommand(final int command) {
        resetPlay();
        handleTransition(animState, command);
        checkTransition(animState, command);
        switch (command) {
            case 0:
                replayStack();
                return;
            case 7:
                GameCanvas.frameDone = true;
                break;
            case 14:
                setSoundEnabled(!GameCanvas.soundEnabled);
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
                GameScreen.advanceRelationship();
                return;
            case 81:
                if (animState == 151) {
                    flagBuffer[cursorIndex] = itemCount;
                }
                break;
            case 83:
                GameScreen.resetMenuSelection();
                GameCanvas.frameDone = true;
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
                GameCanvas.frameDone = true;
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
                menuSelection = 0;
                keyMaskHeld = -1L;
                finalScore = 0;
                MAX_TIME = 0;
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
            currentDisplay = findRowIndex(animState);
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
                    GameScreen.initStaffList();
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
                        buildCategory(charBuffer[cursorIndex - enemyExp]);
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
                        buildTargets(category, cursorIndex - enemyGold + 1);
                    }
                    break;
                case 137:
                    buildListOptions();
                    break;
                case 138:
                    buildStats();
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
        return n + GameCanvas.abs(GameCanvas.nextRandom()) % (n2 + 1 - n);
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
        GameCanvas.textBuffer.append(labels[57][extraPatients[n][31]]);
        GameCanvas.textBuffer.append(" ");
        GameCanvas.textBuffer.append(labels[57][77 + extraPatients[n][32]]);
    }

    private static void appendItemNameReversed(final int n) {
        GameCanvas.textBuffer.append(labels[57][77 + extraPatients[n][32]]);
        GameCanvas.textBuffer.append(", ");
        GameCanvas.textBuffer.append(labels[57][extraPatients[n][31]]);
    }

    /**
     * True if any bit of the mask is set in pressedKeys, so one mask can combine several keys.
     */
    static boolean hasFlag(final int n) {
        if ((GameCanvas.pressedKeys & n) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Styles are numbered from 1. The colour is written into the shared TextStyle object itself.
     */
    static void selectStyle(final int n) {
        font = fonts[n - 1];
        font.color = imageFlags[n - 1];
    }

    /**
     * A negative table index measures an empty buffer.
     */
    private static int drawText(final int n, final int n2) {
        GameCanvas.textBuffer.setLength(0);
        if (n >= 0) {
            GameCanvas.textBuffer.append(labels[n][n2]);
        }
        return GameCanvas.measureText(font);
    }

    private static void drawTextLines(final int n, final int n2, int loc) {
        TextStyle.alignment = 1;
        for (int i = 0; i < labels[n].length; ++i) {
            drawText(n, i);
            GameCanvas.drawText(font, n2, loc);
            loc += font.cellHeight;
        }
    }

    /**
     * Computed once on first use, with -1 marking it unset. Later panel or font changes do not
     * move it.
     */
    private static void initLineHeight() {
        if (levelIndexC == -1) {
            levelIndexC = panels[4][4].height + (fonts[0].cellHeight >> 1);
        }
    }

    static void drawRowAt(final int n) {
        initLineHeight();
        drawHeaderAt(n, levelIndexC);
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
        ++finalScore;
        MAX_TIME = 0;
        if (menuSelection < 2) {
            GameCanvas.fillRect(0, 0, 128, 149, COLOR_MASKS[menuSelection]);
            // The shift binds after the subtraction, so this centres: a frame 100 wide gives x =
            // 14 on the 128-pixel screen.
            GameScreen.drawFrame(panels[1][0], 18 + menuSelection, 128 - SpriteData.frames[18 + menuSelection][2] >> 1, 149 - SpriteData.frames[18 + menuSelection][3] >> 1, 0);
        }
        if (menuSelection == 2) {
            drawBackground(0);
        }
        if (keyMaskHeld < 0L) {
            keyMaskHeld = System.currentTimeMillis();
        }
        keyMaskPressed = System.currentTimeMillis();
        if ((keyMaskPressed - keyMaskHeld > 1000L && menuSelection < 2) || hasFlag(65552) || (keyMaskPressed - keyMaskHeld > 5000L && menuSelection == 2)) {
            GameCanvas.pressedKeys = 0;
            ++menuSelection;
            keyMaskHeld = -1L;
            keyMaskHeld = System.currentTimeMillis();
            finalScore = 0;
            if (menuSelection >= 2) {
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.setViewport(0, 0, 128, 149, 0, 0);
                GameScreen.gmgMode = 0;
                // A missing or non-numeric Operator-Mode property leaves mode 0.
                try {
                    GameScreen.gmgMode = Integer.parseInt(MILEENTRY.midlet.getAppProperty("Operator-Mode"));
                }
                catch (Exception ex) {}
                GameScreen.loadOperatorLogo();
                // Mode 3 goes to state 24. Every other mode marks gameOver and opens menu 160.
                if (GameScreen.gmgMode == 3) {
                    GameScreen.resetScrollState();
                    processCommand(24);
                    MAX_TIME = 0;
                    return;
                }
                gameOver = true;
                processCommand(160);
                MAX_TIME = 0;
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
        GameCanvas.soundEnabled = b;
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
                GameScreen.drawStretchedFrame(panels[0][0], 1, 0, delayTimer, 128);
            }
        }
        drawEnabled = true;
        currentSprite = font;
        selectStyle(1);
        TextStyle.alignment = 1;
        if (n2 != -1) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(labels[n2][0]);
            final int max = Math.max(GameCanvas.measureText(font) + 8, SpriteData.frames[0][2]);
            final int n3 = max >> 1;
            GameScreen.drawStretchedFrame(panels[0][0], 14, 0, delayTimer, max);
            GameCanvas.drawText(font, n3, 147 - font.cellHeight);
        }
        if (n != -1) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(labels[n][0]);
            final int max2 = Math.max(GameCanvas.measureText(font) + 8, SpriteData.frames[0][2]);
            final int n4 = 128 - (max2 >> 1);
            GameScreen.drawStretchedFrame(panels[0][0], 14, 128 - max2, delayTimer, max2);
            GameCanvas.drawText(font, n4, 147 - font.cellHeight);
        }
        font = currentSprite;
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
        if (MAX_TIME < 30) {
            ++MAX_TIME;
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
        firstRow = levelTable[activeMenu][0][2];
        lastRow = levelTable[activeMenu][0][3];
        if (lastRow == -1) {
            // Row 0 is the header and items count from 0, so the last item index is length - 2.
            lastRow = levelTable[activeMenu].length - 2;
        }
        // Menu 161 hides its last item unless gmgPresent is set and the mode is neither 0 nor 3.
        if (levelTable[activeMenu][0][1] == 161 && (!GameScreen.gmgPresent || GameScreen.gmgMode == 3 || GameScreen.gmgMode == 0)) {
            lastRow--;
        }
        final int itemTotal = 1 + lastRow - firstRow;
        selectStyle(1);
        int headerTop = 77;
        int areaHeight = 57;
        int areaTop = 77;
        if (levelTable[activeMenu][0][1] != 161) {
            final int titleId = levelTable[activeMenu][0][0];
            final int titleHeight = labels[titleId].length * font.cellHeight;
            headerTop += 6;
            selectStyle(1);
            areaTop = 83 + titleHeight;
            areaHeight = 57 - (titleHeight + 6);
        }
        selectStyle(1);
        // Rows are spaced by a sixth of the list area less 12, but never less than one line plus a
        // pixel. A 57-pixel area gives 7, which is raised to 11 for a 10-pixel font.
        final int max = Math.max((areaHeight - 12) / 6, font.cellHeight + 1);
        // The shift applies to the whole difference, centring the list vertically in its area.
        final int n4 = areaTop + (areaHeight - itemTotal * max >> 1);
        if (activeMenu != -1) {
            drawBackground(MAX_TIME);
            if (levelTable[activeMenu][0][1] != 161) {
                selectStyle(1);
                drawHeaderAt(levelTable[activeMenu][0][0], headerTop);
            }
            int n5 = 0;
            for (int i = firstRow; i <= lastRow; ++i, ++n5) {
                TextStyle.alignment = 0;
                if (i == cursorIndex) {
                    GameScreen.drawCursorIcon(1, 0, 22, 2 + n4 + n5 * max + (font.cellHeight - 2 >> 1));
                    GameScreen.drawCursorIcon(0, 1, 106, 2 + n4 + n5 * max + (font.cellHeight - 2 >> 1));
                }
                TextStyle.alignment = 1;
                final int n6 = levelTable[activeMenu][i + 1][0];
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(labels[n6][0]);
                if (n6 == 151) {
                    GameCanvas.textBuffer.append(": ");
                    GameCanvas.textBuffer.append(labels[n6][HospitalSim.bgIndex + 1]);
                }
                GameCanvas.drawText(font, 64, n4 + n5 * max);
            }
        }
        selectStyle(1);
        drawWithoutBackground(4, menuAction);
        if (hasFlag(8193)) {
            if (cursorIndex > firstRow) {
                --cursorIndex;
                redrawNeeded = true;
            }
        } else if (hasFlag(524290)) {
            if (cursorIndex < lastRow) {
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

    // With render off, only measures the widest entry into flashTimer.
    private static void drawMenuItems(final boolean render, int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        blinkTimer = 0;
        selectStyle(1);
        TextStyle.alignment = 0;
        if (animState < 150) {
            TextStyle.alignment = 2;
        }
        if (render) {
            // Below state 150, text is right-aligned at x 123 in a box anchored right (n3 0) or
            // centred (n3 1). From 150 up, text is left-aligned from itemOffset.
            if (animState < 150) {
                if (n3 == 0) {
                    blinkTimer = 128 - healthBar;
                }
                if (n3 == 1) {
                    blinkTimer = 128 - healthBar >> 1;
                }
            }
            else {
                blinkTimer = itemOffset + 0;
            }
        }
        else {
            flashTimer = 0;
        }
        // n2 is the row height and n4..n5 the visible range. A hidden item above or below widens
        // the box by 15 and adds a row for its arrow, and an upper arrow also shifts the text
        // right by 15.
        if (render) {
            int width = healthBar;
            int n9;
            int n11 = n9 = n2 * (n5 + 1 - n4);
            if (n4 > firstRow) {
                n8 += 15;
                width += 15;
                n11 = n9 + n2;
            }
            if (n5 < lastRow) {
                width += 15;
                n11 = n9 + n2;
            }
            GameScreen.drawBoxBorder(blinkTimer, n, width, n11, 3);
            if (n4 > firstRow) {
                GameScreen.drawCursorIcon(0, 7, blinkTimer + 0, n + n11);
            }
            if (n5 < lastRow) {
                GameScreen.drawCursorIcon(1, 6, blinkTimer + width - 0, n + n11);
            }
        }
        for (int i = n4; i <= n5; ++i) {
            final int n12 = levelTable[activeMenu][i + 1][0];
            GameCanvas.textBuffer.setLength(0);
            if (n12 == -1) {
                GameCanvas.textBuffer.append(entryLabels[gridY][indexTable[category][i - enemyGold]]);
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
                    GameCanvas.textBuffer.append(labels[193][menuId - 1]);
                }
                GameCanvas.textBuffer.append(labels[n12][0]);
                if (animState == 104) {
                    GameCanvas.textBuffer.append(' ');
                    GameCanvas.textBuffer.append(separatorChar);
                    // Prices show in whole thousands, truncated, so 25500 prints as 25K.
                    GameCanvas.textBuffer.append(ObjectData.costs[elapsed][i - n4] / 1000);
                    GameCanvas.textBuffer.append('K');
                }
                if (animState == 105) {
                    final int n13 = roomData[activeClass][curCol2][0];
                    final int n14 = candidates[n13][columnA[i]];
                    GameCanvas.textBuffer.append(' ');
                    GameCanvas.textBuffer.append(separatorChar);
                    GameCanvas.textBuffer.append(ObjectData.costs[n14][columnB[i]] / 1000);
                    GameCanvas.textBuffer.append('K');
                }
                if (animState == 155) {
                    GameCanvas.textBuffer.append(" (");
                    // The k-th visible row shows 24 * k: 24, 48, 72 and so on.
                    GameCanvas.textBuffer.append(24 * (i + 1 - n4));
                    GameCanvas.textBuffer.append(' ');
                    GameCanvas.textBuffer.append(labels[148][0]);
                    GameCanvas.textBuffer.append(")");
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
                        GameScreen.drawFrame(panels[0][0], 7, 128 - healthBar, n, 0);
                    }
                    else {
                        GameScreen.drawFrame(panels[0][0], 7, blinkTimer + n8 + 5 + flashTimer + 4, n, 0);
                    }
                }
                boolean b3 = true;
                // While either button is held, enabled rows blink, hidden on 8 of every 16 frames.
                // Item 81 of menu 151 stays visible unless disabledRooms[19] is set.
                if (b2 && helpEnabled) {
                    for (int j = 0; j < 2; ++j) {
                        if (buttonHeld[j] && (GameCanvas.frameCount & 0xF) > 7) {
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
                        GameCanvas.drawText(font, 123, n + 0);
                    }
                    else {
                        GameCanvas.drawText(font, blinkTimer + n8 + 5, n + 0);
                    }
                }
                if (!b2) {
                    if (animState < 150) {
                        GameCanvas.fillRect(123 - flashTimer, n + 0 + (font.cellHeight >> 1), flashTimer, 1, -65536);
                    }
                    else {
                        GameCanvas.fillRect(blinkTimer + n8 + 5, n + 0 + (font.cellHeight >> 1), flashTimer, 1, -65536);
                    }
                }
                n += n2;
            }
            else {
                final int measureText;
                if ((measureText = GameCanvas.measureText(font)) > flashTimer) {
                    flashTimer = measureText;
                }
            }
        }
        flashTimer += 4;
    }

    // levelTable[menu][0]: [0] title text, [2] first item, [3] last item, [4] disabled-item mask

    /**
     * An item index maps to row item + 1, because row 0 of each menu is its header. The item is
     * off when its row flags carry bit value 2, or when its bit is set in the header mask at [4].
     */
    private static boolean isItemEnabled(int menu, int item) {
        if (levelTable[menu][item + 1].length > 2 && (levelTable[menu][item + 1][2] & 2) != 0) {
            return false;
        }
        if (testBit(item, levelTable[menu][0][4])) {
            return false;
        }
        return true;
    }

    private static void appendFunds(int menu) {
        if (menu == 105 || menu == 104) {
            GameCanvas.textBuffer.append(" (");
            // The label is left out in display modes 1, 4 and 5. Only menus 104 and 105 show the
            // amount.
            if (fadeTimer != 1 && fadeTimer != 5 && fadeTimer != 4) {
                GameCanvas.textBuffer.append(labels[37][0]);
                GameCanvas.textBuffer.append(": ");
            }
            GameCanvas.textBuffer.append(separatorChar);
            GameCanvas.textBuffer.append(funds);
            GameCanvas.textBuffer.append(')');
        }
    }

    private static void updateMenu(int layout) {
        TextStyle.alignment = 0;
        int selected = getMenuAction();
        firstRow = levelTable[activeMenu][0][2];
        lastRow = levelTable[activeMenu][0][3];
        // A last item of -1 means the list runs to the final row. length - 2 turns the row count
        // into a zero-based item index past the header.
        if (lastRow == -1) {
            lastRow = levelTable[activeMenu].length - 2;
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
        if (finished) {
            cursorIndex = levelFlags[activeMenu];
            finished = false;
            redrawNeeded = true;
        }
        int frame = GameCanvas.frameCount & 0xf;
        // The menu redraws twice every 16 frames even without input.
        if (frame == 0 || frame == 8) {
            redrawNeeded = true;
        }
        if (redrawNeeded) {
            if (activeMenu != -1) {
                int rowHeight = frameCount + 2;
                int top = 0;
                if (layout == 0) {
                    top = delayTimer - rowHeight * pageSize;
                }
                drawMenuItems(false, top, rowHeight, layout, pageStart, pageEnd);
                if (layout == 1) {
                    // Subtraction binds before the shift, so this centres the block in 149 pixels.
                    // Row height 12 and five items give (149 - 60) >> 1 = 44.
                    top = 149 - rowHeight * pageSize >> 1;
                }
                top -= 3;
                selectStyle(1);
                int titleId = levelTable[activeMenu][0][0];
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(labels[titleId][0]);
                appendFunds(animState);
                idleTimer = GameCanvas.measureText(font) + 20;
                healthBar = flashTimer + SpriteData.frames[7][2] + 8;
                // The menu widens so the frame is at least five pixels wider than the title.
                if (healthBar < idleTimer + 5) {
                    flashTimer += idleTimer + 5 - healthBar;
                    healthBar = idleTimer + 5;
                }
                if (layout == 0) {
                    itemOffset = 127;
                    if (animState >= 150) {
                        // The title goes near the map cursor. It sits to the left when it fits, to
                        // the right when it stays within 128 pixels, and otherwise centres on the
                        // 16-pixel cell. It never passes the left edge.
                        itemOffset = anchorX + (curRow - baseRow) * 16;
                        if (itemOffset > idleTimer) {
                            itemOffset -= healthBar;
                        } else if (itemOffset + 16 + idleTimer < 128) {
                            itemOffset += 16;
                        } else {
                            itemOffset += 8 - (idleTimer >> 1);
                        }
                        if (itemOffset < 0) {
                            itemOffset = 0;
                        }
                        int cursorY = anchorY + (curCol - baseCol) * 16;
                        // The menu aligns with the cursor row only when the whole page still ends
                        // above delayTimer.
                        if (cursorY + rowHeight * pageSize < delayTimer) {
                            top = cursorY;
                        }
                    }
                }
                if (layout == 1) {
                    selectStyle(1);
                    drawRowAt(levelTable[activeMenu][0][0]);
                    drawWithoutBackground(4, selected);
                }
                // An extra row is reserved above when the page does not show the whole list.
                if (pageStart != firstRow || pageEnd != lastRow) {
                    top -= rowHeight;
                }
                drawMenuItems(true, top, rowHeight, layout, pageStart, pageEnd);
                if (layout == 0) {
                    int titleHeight = SpriteData.frames[8][3];
                    if (animState < 150) {
                        GameScreen.drawStretchedFrame(panels[0][0], 8, 128 - idleTimer + 3, top - titleHeight - 1, idleTimer);
                    } else {
                        GameScreen.drawStretchedFrame(panels[0][0], 8, itemOffset - 3, top - titleHeight, idleTimer);
                    }
                    selectStyle(1);
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(labels[titleId][0]);
                    appendFunds(animState);
                    if (animState < 150) {
                        GameCanvas.drawText(font, 127, top - titleHeight + 5);
                    } else {
                        GameCanvas.drawText(font, itemOffset - 3 + 5, top - titleHeight + 5);
                    }
                }
            }
            if (animState != 140 && layout != 1) {
                setPendingPosition(4, selected);
            }
            redrawNeeded = false;
        }
        boolean skipItem = false;
        // Landing on a disabled first item of a page steps forward through the down-key branch.
        if (cursorIndex == pageStart) {
            skipItem = !isItemEnabled(activeMenu, cursorIndex);
        }
        if (hasFlag(64)) {
            // Handled keys are cleared from pressedKeys so the same press is not handled again
            // next frame.
            GameCanvas.pressedKeys &= ~0x40;
            if (selected != -1) {
                replayStack();
                return;
            }
        } else if (hasFlag(32772)) {
            if (pageStart > firstRow) {
                cursorIndex = pageStart - 8;
                redrawNeeded = true;
                return;
            }
        } else if (hasFlag(131080)) {
            if (pageEnd < lastRow) {
                cursorIndex = pageStart + 8;
                redrawNeeded = true;
                return;
            }
        } else {
            if (hasFlag(8193)) {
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
            if (hasFlag(524290) || skipItem) {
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
            if (hasFlag(65584)) {
                GameCanvas.pressedKeys &= ~0x10030;
                if (isItemEnabled(activeMenu, cursorIndex)) {
                    // The cursor is kept so finished can put it back later. Row [1] names the
                    // menu to open.
                    levelFlags[activeMenu] = cursorIndex;
                    processCommand(levelTable[activeMenu][cursorIndex + 1][1]);
                }
            }
        }
    }

    private static void resetBonus() {
        // The flag is cleared before the record load, so setupBonusMenu sees only what the load
        // leaves.
        debugMode = false;
        enterScreenLoad(2, "8bithospv14");
        setupBonusMenu(debugMode);
    }

    private static void setupBonusMenu(boolean unlocked) {
        int index = findLevelIndex(161);
        // While locked, menu 161 starts at item 1, so item 0 cannot be reached, nor restored as
        // the saved cursor.
        levelTable[index][0][2] = 1;
        levelFlags[index] = -1;
        if (unlocked) {
            levelTable[index][0][2] = 0;
            for (int i = 1; i < levelTable[index].length; i++) {
                // Once unlocked, rows with text id 11 lead to menu 165.
                if (levelTable[index][i][0] == 11) {
                    levelTable[index][i][1] = 165;
                }
            }
        }
    }

    private static void unlockBonus() {
        if (!debugMode) {
            int index = findLevelIndex(161);
            levelTable[index][0][2] = 0;
            debugMode = true;
        }
    }

    private static void buildItems(int patient, int slot, int actionType) {
        enemyLevel = slot;
        gridY = actionType;

        countEntriesByType(actionType);

        int index = findLevelIndex(patient);
        levelTable[index][0][2] = 0;
        enemyExp = 0;

        int row = enemyExp + 1;
        int col = 0;

        for (int i = 0; i < 10; i++) {
            int value = cellValues[i];

            // Cells 3, 4 and 5 are folded into cell 2 and get no row of their own. Cell 9 never
            // gets a row, nor cell 8 when enemyLevel is 50.
            if (i == 3 || i == 4 || i == 5) continue;
            if (i == 2) value = cellValues[3] + cellValues[4] + cellValues[5] + cellValues[2];
            if (i == 9 || (enemyLevel == 50 && i == 8)) continue;
            // Empty cells are dropped, except cells 1 and 2, which always get a row.
            if (value <= 0 && i != 1 && i != 2) continue;

            levelTable[index][row][0] = bufferB2[i];
            levelTable[index][row][1] = 0x6A;
            if (i == 0) {
                levelTable[index][row][1] = 0x35;
                if (enemyLevel == 50) {
                    levelTable[index][row][1] = 0x4C;
                }
            }

            // charBuffer maps each shown item back to its cell index.
            charBuffer[col] = i;

            row++;
            col++;
        }

        // For example, three rows written leave row at 4, so the last item is 2.
        levelTable[index][0][3] = row - 2;
    }

    private static boolean matchesRule(int category, int level) {
        // This uses the same match rule as buildTargets. Category 2 also takes types 3, 4 and 5,
        // and takes its level from ObjectData.maxLevels + 1 instead of entry [2]. Slots with a count of
        // zero at [1] are ignored.
        for (int j = 0; j < roomData[activeClass].length; j++) {
            int type = roomData[activeClass][j][0];
            boolean match = type == category;

            if (category == 2) {
                match = match || type == 3 || type == 5 || type == 4;
            }

            if (match && roomData[activeClass][j][1] > 0) {
                int bedLevel = bedSlots[activeClass][j][2];

                if (category == 2) {
                    int id = bedSlots[activeClass][j][0];
                    bedLevel = ObjectData.maxLevels[id] + 1;
                }

                if (bedLevel == level) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void buildTargets(int category, int level) {
        HospitalSim.category = category;

        levelTable[4][0][2] = 0;
        int rowIndex = 1;
        enemyGold = 0;

        for (int i = 0; i < roomData[activeClass].length; i++) {
            int type = roomData[activeClass][i][0];
            boolean match = type == category;

            if (category == 2) {
                match = match || type == 3 || type == 5 || type == 4;
            }

            if (match && roomData[activeClass][i][1] > 0) {
                int bedLevel = bedSlots[activeClass][i][2];

                if (category == 2) {
                    int id = bedSlots[activeClass][i][0];
                    bedLevel = ObjectData.maxLevels[id] + 1;
                }

                if (bedLevel == level) {
                    // This records which bed slot each shown row stands for.
                    indexTable[category][rowIndex - 1] = i;

                    levelTable[4][rowIndex][0] = -1;
                    levelTable[4][rowIndex][1] = 0x36;
                    if (enemyLevel == 50)
                        levelTable[4][rowIndex][1] = 0x32;
                    rowIndex++;
                }

            }
        }

        // The floor at the first item keeps the last item from becoming -1 when nothing matches.
        // updateMenu would read -1 as running to the end of the table.
        levelTable[4][0][3] = Math.max(rowIndex - 2, levelTable[4][0][2]);
    }


    private static void buildCategory(int category) {
        HospitalSim.category = category;

        levelTable[1][0][4] = 0;
        levelTable[1][0][2] = 0;
        int rowIndex = 1;
        enemyGold = 0;

        // Categories 1 and 2 get four level rows, with text ids counting up from 170 or 166. Each
        // is disabled when no bed of that level matches. Other categories get one row per counted
        // entry.
        if (category == 2 || category == 1) {
            charBuffer[0] = category;

            for (int i = 0; i < 4; i++) {
                levelTable[1][rowIndex][0] = 166;
                if (category == 1)
                    levelTable[1][rowIndex][0] = 170;

                levelTable[1][rowIndex][0] += i;
                levelTable[1][rowIndex][1] = 0x86;

                if (!matchesRule(category, i + 1))
                    levelTable[1][0][4] |= 1 << (rowIndex - 1);
                rowIndex++;
            }
        } else {
            for (int i = 0; i < cellValues[category]; i++) {
                levelTable[1][rowIndex][0] = -1;
                levelTable[1][rowIndex][1] = 0x36;
                if (enemyLevel == 50)
                    levelTable[1][rowIndex][1] = 0x32;
                rowIndex++;
            }
        }

        levelTable[1][0][3] = Math.max(rowIndex - 2, levelTable[1][0][2]);
    }

    static boolean hasType(int type, int category, int slot) {
        // The entry count comes from roomData[category][slot][1]. Each entry's type sits at its
        // offset 0.
        int cap = roomData[category][slot][1];
        int offset = 0;

        // each entry takes 12 ints
        for (int i = 0; i < cap; i++, offset += 12) {
            if (bedSlots[category][slot][offset + 0] == type) {
                return true;
            }
        }

        return false;
    }

    private static int countMatches(int category, int slot, int pick, boolean countNumber, boolean limitLevel) {
        int count = ObjectData.costs[category].length;
        // EXP_GROUP has 12 entries against 13 in GOLD_TABLE, so levelIndex must stay below 12 when
        // limitLevel is set.
        if (limitLevel) count = Math.min(EXP_GROUP[levelIndex] + 1, count);

        int x = count;

        if (countNumber) {
            int matches = 0;

            for (int i = 0; i < count; i++) {
                // GOLD_TABLE entries are negative, so the spendable amount exceeds funds. At level
                // index 0 with 500 funds, 10500 is compared against each tier's cost.
                if ((funds - GOLD_TABLE[levelIndex]) >= ObjectData.costs[category][i])
                    matches++;
            }

            if (matches <= 0) {
                return -1;
            }

            x = matches;
        }

        int offset;
        offset = 0;

        // Only the first entry of this type in the slot is checked. If it already holds level x,
        // the result drops by one.
        for (int i = 0; i < roomData[slot][pick][1]; i++, offset += 12) {
            int currentLevel = bedSlots[slot][pick][offset + 2];
            int currentType = bedSlots[slot][pick][offset + 0];
            if (currentType == category) {
                if (currentLevel == x) {
                    x--;
                }
                break;
            }
        }

        // Zero or less is reported as -1, the same value returned when no tier is affordable.
        if (x <= 0) x = -1;

        return x;
    }

    private static void buildListOptions() {
        boolean showReview = false;
        boolean canReview = false;

        if (helpEnabled) {
            if (disabledRooms[17] && !disabledRooms[19]) {
                showReview = true;
            }
            if (disabledRooms[26] && !disabledRooms[31]) {
                canReview = true;
            }
        }

        levelTable[5][0][2] = 0;
        levelTable[5][0][4] = 0;
        levelTable[5][0][3] = patientCount - 1;

        // Rows follow the sorted order in flagBuffer, not the patient index.
        sortIndicesByName(flagBuffer, 0, patientCount);

        int count = 0;
        for (int i = 0; i < patientCount; i++, count++) {
            int row = flagBuffer[i];

            levelTable[5][count + 1][0] = 0x39;
            levelTable[5][count + 1][1] = 0x51;
            levelTable[5][count + 1][2] = 0;

            // Bit value 1 marks a valid target. Bit value 2 disables the row in isItemEnabled.
            if (hasValidTarget(row)) {
                levelTable[5][count + 1][2] |= 1;
            }

            // In this help stage, rows without a valid target are disabled.
            if (showReview && levelTable[5][count + 1][2] == 0) {
                levelTable[5][count + 1][2] |= 2;
            }

            if (canReview && row >= 2) {
                levelTable[5][count + 1][2] |= 2;
            }

            if (extraPatients[row][67] > 0) {
                levelTable[5][count + 1][2] |= 2;
            }
        }
    }

    private static void setLevelSlots(int index) {
        if (extraPatients[index][35] <= 1) {
            clearMenu2(0x9B);
        } else {
            // For example, a value of 3 at [35] sets the bits of items 0 and 1 of menu 155. At 1
            // or less the mask is cleared instead.
            enableRange(155, 0, Math.min(extraPatients[index][35] - 2, 2));
        }
    }

    private static void buildSkillMenu(int index) {
        if (helpEnabled) {
            if (!disabledRooms[18]) {
                // Only rows kept by the fixed commands in disableItems stay on.
                disableItems(0x97, -1, -1, -1);
                return;
            }
            if (index >= 2 && !disabledRooms[31]) {
                disableItems(0x97, -1, -1, -1);
                return;
            }
            if (ammo <= 0) {
                disableItems(0x97, -1, 0x1B, 0x59);
                return;
            }
            if (disabledRooms[26] && !disabledRooms[31]) {
                disableItems(0x97, -1, -1, 0x5E);
                return;
            }
        }
        int index2 = findLevelIndex(0x97);
        levelTable[index2][0][4] = 0;
        boolean cond = isActive(index);
        int flag = 1;
        int r = 1;

        while (r < levelTable[index2].length) {
            if (levelTable[index2][r][1] == 0x5E && !cond) {
                // Bits are added per row; flag is the bit for item r - 1.
                levelTable[index2][0][4] += flag;
            }
            if (levelTable[index2][r][1] == 0x59 && extraPatients[index][60] != -1) {
                levelTable[index2][0][4] += flag;
            }
            if (helpEnabled && (levelTable[index2][r][1] == 0x9B || levelTable[index2][r][1] == 0x99) && (!disabledRooms[24] || !disabledRooms[2])) {
                levelTable[index2][0][4] += flag;
            }
            r++;
            flag <<= 1;
        }
    }

    private static void buildFilters() {
        int type = roomData[activeClass][curCol2][0];

        int index = findLevelIndex(150);

        levelTable[index][0][2] = 0;
        levelTable[index][0][4] = 0;
        levelTable[index][0][3] = -1;

        // Types other than 1 and 2 skip item 0.
        if (type != 1 && type != 2)
            levelTable[index][0][2] = 1;

        if (helpEnabled) {
            int flag = 1;
            int r = 1;
            while (r < levelTable[index].length) {
                if (levelTable[index][r][1] == 0x3C && doorState <= 0) {
                    levelTable[index][0][4] += flag;
                }
                if (buttonHeld[0] && levelTable[index][r][1] == 0x34) {
                    levelTable[index][0][4] += flag;
                }
                r++;
                flag <<= 1;
            }
        }
    }


    private static void buildChoices(int slot) {
        int category = roomData[activeClass][curCol2][0];

        menuId = slot;
        levelTable[3][0][2] = 0;
        int rowIndex = 1;

        int colIndex = -1;
        levelTable[3][0][4] = 0;

        for (int i = 0; i < candidates[category].length; i++) {
            int t = candidates[category][i];

            // Every candidate writes into the current row, but the row advances only when
            // accepted. A rejected candidate is overwritten by the next.
            levelTable[3][rowIndex][0] = ObjectData.nameIds[t];
            levelTable[3][rowIndex][1] = 0x68;

            if (category != 2 || ObjectData.maxLevels[t] + 1 == slot) {

                boolean cond1 = testBit(t, flagMaskB);
                int level = countMatches(t, activeClass, curCol2, false, false);
                // Types in flagMaskB use the requested slot as their level.
                if (cond1) level = slot;
                if (!canAddOfType(t, level)) continue;

                colIndex++;
                // columnA maps each shown item to its candidate index, and columnB to its
                // zero-based level.
                columnA[colIndex] = i;
                columnB[colIndex] = level - 1;
                boolean enough = false;
                if (cond1) columnB[colIndex] = slot - 1;
                // A level of 0 or less leaves the item unaffordable.
                if (level > 0) enough = ObjectData.costs[t][level - 1] <= funds - GOLD_TABLE[levelIndex];

                if (helpEnabled) {
                    // In help mode, alertTimer 0 allows only type 1 once room 3 is set, and
                    // alertTimer 1 allows only type 24 once room 4 is set.
                    if (alertTimer == 0 && (t != 1 || !disabledRooms[3])) {
                        enough = false;
                    }
                    if (alertTimer == 1 && (t != 24 || !disabledRooms[4])) {
                        enough = false;
                    }
                }

                if (!enough) {
                    levelTable[3][0][4] += 1 << colIndex;
                }

                rowIndex++;
            }
        }

        if (rowIndex < 2) rowIndex = 2;

        // The floor of 2 keeps the last item at 0 or more, never -1.
        levelTable[3][0][3] = rowIndex - 2;
    }

    private static void buildStats() {
        countEntriesByType(activeClass);

        int index = findLevelIndex(0x8A);

        levelTable[index][0][4] = 0;

        // Bit 0 disables the first item once cellValues[1] reaches 8. Bit 1 disables the second
        // once cells 2 to 5 total 23.
        boolean critCond = cellValues[1] < 8;
        if (helpEnabled && (!disabledRooms[3] || alertTimer != 0 && alertTimer < 2)) {
            critCond = false;
        }
        if (!critCond) levelTable[index][0][4]++;

        boolean alertCond = cellValues[2] + cellValues[3] + cellValues[4] + cellValues[5] < 23;
        if (helpEnabled && (!disabledRooms[4] || alertTimer != 1 && alertTimer < 2)) {
            alertCond = false;
        }
        if (!alertCond) levelTable[index][0][4] += 2;
    }

    private static void updateToggles() {
        boolean isEmpty = true;

        // Candidates are checked only when enemyCount is below -3. Otherwise isEmpty stays
        // true and the 0x87 rows are disabled.
        if (enemyCount < -3) {
            int category = roomData[activeClass][curCol2][0];

            for (int i = 0; i < candidates[category].length; i++) {
                int t = candidates[category][i];
                if (testBit(t, flagMaskB)) {
                    isEmpty = false;
                    break;
                }
                if (canAddOfType(t, countMatches(t, activeClass, curCol2, false, false))) {
                    isEmpty = false;
                    break;
                }
            }
        }

        int index = lastSelectedRoom;

        for (int i = 1; i < levelTable[index].length; i++) {
            if (levelTable[index][i][1] == 0x87) {
                // The bit is cleared and then set again, so it follows isEmpty on each call.
                levelTable[index][0][4] &= ~(1 << (i - 1));
                if (isEmpty) levelTable[index][0][4] |= 1 << (i - 1);
            }
        }

        index = findLevelIndex(0x6B);

        for (int i = 1; i < levelTable[index].length; i++) {
            if (levelTable[index][i][1] == 0x87) {
                levelTable[index][0][4] &= ~(1 << (i - 1));
                if (isEmpty) levelTable[index][0][4] |= 1 << (i - 1);
            }
        }
    }

    private static void clearMenu2(int menu) {
        int index = findLevelIndex(menu);

        // An empty mask leaves only the per-row flags to disable items.
        levelTable[index][0][4] = 0;
    }

    static void disableItems(int menu, int filterRow, int filterRef, int filterCmd) {
        int index = findLevelIndex(menu);

        // Every item's bit starts set: a header plus four rows gives 0b1111. The loop then clears
        // the bits of the rows it keeps.
        levelTable[index][0][4] = (1 << (levelTable[index].length - 1)) - 1;
        int flag = 1;
        int r = 1;
        while (r < levelTable[index].length) {
            int command = levelTable[index][r][1];
            int desc = levelTable[index][r][0];

            // Rows with commands 0x1E, 0x64 and 0xA1 always stay on. A filterRow of -1 points at
            // the header row, which the loop never visits.
            if (r == filterRow + 1 || desc == filterRef || command == filterCmd ||
                    command == 0x1E || command == 0x64 || command == 0xA1) {
                levelTable[index][0][4] &= ~flag;
            }

            r++;
            flag <<= 1;
        }
    }

    static void enableRange(int menu, int fromRow, int toRow) {
        int index = findLevelIndex(menu);

        if (toRow == -1) toRow = levelTable[index].length - 2;

        // For example, fromRow 1 and toRow 2 give (1 << 2) - 1 = 3, shifted to 6. This sets the
        // bits of items 1 and 2, which isItemEnabled reads as disabled.
        levelTable[index][0][4] = (1 << (toRow + 1 - fromRow)) - 1;
        levelTable[index][0][4] <<= fromRow;

        // A reversed range, or one reaching past the last item, leaves the mask empty instead.
        if (toRow < fromRow || toRow >= levelTable[index].length - 1) levelTable[index][0][4] = 0;
    }

    /**
     * Recomputes the option masks of menu entries 136, 110 and 130 from the
     * patients' states. Returns true when entry 130 has any option cleared.
     */
    private static boolean updateMenuFlags( boolean flag )
    {
        int group = HospitalSim.findLevelIndex( 136 );
        HospitalSim.levelTable[ group ][ 0 ][ 4 ] = 0;
        // With flag false the mask stays 0, so entries 136 and 110 offer no options at all.
        if( flag )
        {
            HospitalSim.levelTable[ group ][ 0 ][ 4 ] = 15;
            for( int i = 0; i < HospitalSim.patientCount; i++ )
            {
                if( HospitalSim.extraPatients[ i ][ 21 ] == 7 )
                {
                    // Mask bits: &= -2 clears bit 0 (value 1), -3 clears bit 1, -5 bit 2 and -9
                    // bit 3. Starting from 15 all four options are on, and each listed patient
                    // state turns one off. Several patients in the same state clear the same bit
                    // only once.
                    HospitalSim.levelTable[ group ][ 0 ][ 4 ] &= -2;
                }
                if( HospitalSim.extraPatients[ i ][ 21 ] == 4 )
                {
                    HospitalSim.levelTable[ group ][ 0 ][ 4 ] &= -3;
                }
                if( HospitalSim.extraPatients[ i ][ 21 ] == 9 )
                {
                    HospitalSim.levelTable[ group ][ 0 ][ 4 ] &= -5;
                }
                if( HospitalSim.extraPatients[ i ][ 21 ] == 8 )
                {
                    HospitalSim.levelTable[ group ][ 0 ][ 4 ] &= -9;
                }
            }
        }
        group = HospitalSim.findLevelIndex( 110 );
        HospitalSim.levelTable[ group ][ 0 ][ 4 ] = 0;
        if( flag )
        {
            HospitalSim.levelTable[ group ][ 0 ][ 4 ] = 15;
            for( int i = 0; i < HospitalSim.patientCount; i++ )
            {
                if( HospitalSim.extraPatients[ i ][ 21 ] == 0 )
                {
                    HospitalSim.levelTable[ group ][ 0 ][ 4 ] &= -2;
                }
                if( HospitalSim.extraPatients[ i ][ 21 ] == 1 )
                {
                    HospitalSim.levelTable[ group ][ 0 ][ 4 ] &= -3;
                }
                if( HospitalSim.extraPatients[ i ][ 21 ] == 2 )
                {
                    HospitalSim.levelTable[ group ][ 0 ][ 4 ] &= -5;
                }
                if( HospitalSim.extraPatients[ i ][ 21 ] == 3 )
                {
                    HospitalSim.levelTable[ group ][ 0 ][ 4 ] &= -9;
                }
            }
        }
        // Entry 130 is recomputed whatever flag is, and it starts from 15 rather than 0.
        group = HospitalSim.findLevelIndex( 130 );
        HospitalSim.levelTable[ group ][ 0 ][ 4 ] = 15;
        for( int i = 0; i < HospitalSim.patientCount; i++ )
        {
            if( HospitalSim.extraPatients[ i ][ 22 ] == 2 )
            {
                HospitalSim.levelTable[ group ][ 0 ][ 4 ] &= -3;
            }
            if( HospitalSim.extraPatients[ i ][ 22 ] == 0 )
            {
                // States 0 and 1 both clear bit 0, and no state clears bits 2 or 3 here, so this
                // mask never drops below 12.
                HospitalSim.levelTable[ group ][ 0 ][ 4 ] &= -2;
            }
            if( HospitalSim.extraPatients[ i ][ 22 ] == 1 )
            {
                HospitalSim.levelTable[ group ][ 0 ][ 4 ] &= -2;
            }
        }
        // Any patient whose column 22 holds 0, 1 or 2 makes the mask differ from 15, so the result
        // is true. With no patients the result is false.
        if( HospitalSim.levelTable[ group ][ 0 ][ 4 ] != 15 )
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the option mask of menu entry 102 from the help state and the
     * patient count.
     */
    private static void updateTopFlags()
    {
        int group = HospitalSim.findLevelIndex( 102 );
        boolean flagIndex0 = false;
        boolean flagIndex1 = false;
        // These checks run in order and later ones win. buttonHeld[1] overrides buttonHeld[0], and
        // room 26 disabled while room 31 is not overrides both.
        if( HospitalSim.helpEnabled )
        {
            if( HospitalSim.buttonHeld[ 0 ] )
            {
                flagIndex0 = false;
                flagIndex1 = true;
            }
            if( HospitalSim.buttonHeld[ 1 ] )
            {
                flagIndex0 = true;
                flagIndex1 = false;
            }
            if( HospitalSim.disabledRooms[ 26 ] && !HospitalSim.disabledRooms[ 31 ] )
            {
                flagIndex0 = true;
                flagIndex1 = false;
            }
        }
        // This check sits outside the help block and only sets bit 1, so with no patients bit 0
        // may still be set as well, giving mask 3.
        if( HospitalSim.patientCount <= 0 )
        {
            flagIndex1 = true;
        }
        HospitalSim.levelTable[ group ][ 0 ][ 4 ] = 0;
        if( flagIndex0 )
        {
            HospitalSim.levelTable[ group ][ 0 ][ 4 ] |= 1;
        }
        if( flagIndex1 )
        {
            HospitalSim.levelTable[ group ][ 0 ][ 4 ] |= 2;
        }
    }

    /**
     * Draws the given lines as a text block below the header.
     */
    static void drawTextPanel( String[] lines )
    {
        initLineHeight();
        // The panel starts 9 pixels below the header line and ends at y 140. With levelIndexC 10
        // and font height 8, it starts at 27 and is 113 pixels tall.
        int top = HospitalSim.levelIndexC + HospitalSim.fonts[ 0 ].cellHeight + 9;
        GameScreen.drawTextList( lines, 0, lines.length, 64, top, 88, 140 - top, 1 );
    }

    /**
     * Draws the hint text of the current display entry, with its row first
     * when a redraw is needed.
     */
    private static void drawMenu()
    {
        if( HospitalSim.redrawNeeded )
        {
            drawRowAt( HospitalSim.iconTable[ HospitalSim.currentDisplay ][ 0 ] );
            drawWithoutBackground( -1, 6 );
        }
        selectStyle(1);
        // currentDisplay starts at -1, so it must be set to a row of iconTable (0 to 2) before
        // this runs.
        drawTextPanel( HospitalSim.hints[ HospitalSim.currentDisplay ] );
        if( hasFlag( 64 ) )
        {
            replayStack();
        }
    }

    /**
     * Returns the icon table row whose second value matches the given one, or
     * -1 when none does.
     */
    private static int findRowIndex( int stage )
    {
        for( int i = 0; i < HospitalSim.iconTable.length; i++ )
        {
            if( HospitalSim.iconTable[ i ][ 1 ] == stage )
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
    static void advanceAnimation()
    {
        // The refresh is forced through state 9 so that it paints the loading frame. The previous
        // state is restored afterwards, so callers keep theirs.
        int savedAnim = HospitalSim.animState;
        HospitalSim.menuSelection += HospitalSim.idleFrames;
        // The value bounces: the step flips sign once the value reaches 0 or 100. With step 10
        // from 0 it climbs 10, 20, ... 100 and then falls back. A step that does not divide 100
        // can leave the value briefly past an end before it turns.
        if( HospitalSim.menuSelection <= 0 || HospitalSim.menuSelection >= 100 )
        {
            HospitalSim.idleFrames = -HospitalSim.idleFrames;
        }
        HospitalSim.animState = 9;
        GameCanvas.refresh();
        HospitalSim.animState = savedAnim;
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
            int barWidth = 52 * HospitalSim.menuSelection / 100;
            int barX = 38 + ( 52 - barWidth >> 1 ) + 1;
            int fillWidth = barWidth - 2;
            // The message box shows only during a loading frame while paused.
            if( HospitalSim.animState == 9 && HospitalSim.paused )
            {
                drawHelpMessage();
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
    private static void drawHelpMessage()
    {
        selectStyle(1);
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
    static void loadSpriteGroups( int flags, boolean draw )
    {
        // Only groups in flags that are not already in menuIndex are loaded, so repeated calls
        // cost little. Bit 2 loads the base sprites, 32 loads table 4, 4 loads tables 2 and 0, 1
        // loads table 1 and 16 loads table 3. Bit 8 only marks itself as loaded.
        int toLoad = flags & ~HospitalSim.menuIndex;
        if( draw )
        {
            HospitalSim.menuSelection = 0;
            HospitalSim.idleFrames = 10;
        }
        if( ( toLoad & 2 ) != 0 )
        {
            loadBaseSprites();
            HospitalSim.menuIndex |= 2;
        }
        if( ( toLoad & 32 ) != 0 )
        {
            // A table that already exists is kept as it is, even if its bit was cleared, so its
            // sprites are not reloaded.
            if( HospitalSim.panels[ 4 ] == null )
            {
                HospitalSim.panels[ 4 ] = new SpriteImage[ 5 ];
                cacheSprite( 4, 4, "/br" );
                advanceAnimation();
            }
            HospitalSim.menuIndex |= 32;
        }
        if( ( toLoad & 4 ) != 0 )
        {
            if( HospitalSim.panels[ 2 ] == null )
            {
                HospitalSim.panels[ 2 ] = new SpriteImage[ 0 ];
                advanceAnimation();
            }
            // Table 0 may already exist from the base group; the null check keeps that table and
            // its sprites.
            if( HospitalSim.panels[ 0 ] == null )
            {
                HospitalSim.panels[ 0 ] = new SpriteImage[ 22 ];
                cacheSprite( 0, 0, "/bd" );
            }
            HospitalSim.menuIndex |= 4;
        }
        if( ( toLoad & 1 ) != 0 )
        {
            if( HospitalSim.panels[ 1 ] == null )
            {
                HospitalSim.panels[ 1 ] = new SpriteImage[ 1 ];
                cacheSprite( 1, 0, "/aa" );
                advanceAnimation();
            }
            HospitalSim.menuIndex |= 1;
        }
        if( ( toLoad & 16 ) != 0 )
        {
            if( HospitalSim.panels[ 3 ] == null )
            {
                HospitalSim.panels[ 3 ] = new SpriteImage[ 2 ];
                advanceAnimation();
            }
            HospitalSim.menuIndex |= 16;
        }
        if( ( toLoad & 8 ) != 0 )
        {
            HospitalSim.menuIndex |= 8;
        }
    }

    /**
     * Releases every loaded image in one resource group, then frees the table
     * itself.
     */
    private static void unloadGroup( int group )
    {
        if( HospitalSim.panels[ group ] != null )
        {
            for( int i = 0; i < HospitalSim.panels[ group ].length; i++ )
            {
                if( HospitalSim.panels[ group ][ i ] != null )
                {
                    HospitalSim.panels[ group ][ i ] = GameCanvas.unloadImage( HospitalSim.panels[ group ][ i ] );
                    HospitalSim.panels[ group ][ i ] = null;
                }
                // Progress steps once per slot, empty or not, so larger tables move the bar
                // further.
                advanceAnimation();
            }
            HospitalSim.panels[ group ] = null;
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
        // Only groups present in both flags and menuIndex are freed. Each &= uses the
        // complement of its bit: -2 is ~1, -3 is ~2, -17 is ~16, -33 is ~32 and -9 is ~8.
        int toFree = flags & HospitalSim.menuIndex;
        // Progress restarts at 0 with step 10 so the unload steps drive the bar.
        HospitalSim.menuSelection = 0;
        HospitalSim.idleFrames = 10;
        if( ( toFree & 1 ) != 0 )
        {
            unloadGroup( 1 );
            HospitalSim.menuIndex &= -2;
        }
        if( ( toFree & 4 ) != 0 )
        {
            // Bits 4 and 2 both free table 0; whichever runs second finds it null and does
            // nothing. Table 0 holds the base sprites, so bit 2 is cleared too (-7 is ~6).
            unloadGroup( 2 );
            unloadGroup( 0 );
            HospitalSim.menuIndex &= -7;
        }
        if( ( toFree & 2 ) != 0 )
        {
            unloadGroup( 0 );
            HospitalSim.messages = GameScreen.releaseDictionary( HospitalSim.messages );
            advanceAnimation();
            HospitalSim.menuIndex &= -3;
        }
        if( ( toFree & 16 ) != 0 )
        {
            unloadGroup( 3 );
            advanceAnimation();
            HospitalSim.menuIndex &= -17;
        }
        if( ( toFree & 32 ) != 0 )
        {
            unloadGroup( 4 );
            advanceAnimation();
            HospitalSim.menuIndex &= -33;
        }
        if( ( toFree & 8 ) != 0 )
        {
            HospitalSim.menuIndex &= -9;
        }
        System.gc();
    }

    /**
     * Loads the base sprites of group 0.
     */
    private static void loadBaseSprites()
    {
        System.gc();
        // The table has 22 slots. This fills 0, 2, 3, 4, 13, 17, 18, 19 and 21; loadTileSprites
        // fills the room-specific slots.
        if( HospitalSim.panels[ 0 ] == null )
        {
            HospitalSim.panels[ 0 ] = new SpriteImage[ 22 ];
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
    private static void resetGame( int levelType )
    {
        System.out.println( "###################" );
        // 60 is 32 + 16 + 8 + 4, so group 1 stays loaded across a reset. Group 2 stays only when
        // group 4 is not loaded, as both live in table 0.
        freeResources( 60 );
        System.out.println( "*******************" );
        System.out.println( "!!!!!!!!!!!!!!!!!!!!" );
        GameScreen.initGameTables();
        HospitalSim.frameDelay = 75;
        GameScreen.lineCount = 0;
        if( HospitalSim.pixelBuffer == null )
        {
            HospitalSim.pixelBuffer = new int[ 542 ];
        }
        HospitalSim.activeClass = -1;
        HospitalSim.enemyCount = 0;
        HospitalSim.bgVisible = false;
        GameScreen.pendingFlags = 0;
        GameScreen.pendingMask = 0;
        // Type 2 keeps every counter and only re-enters the main screen. A menuHold above 0 brings
        // the menu back; with help on, the help sequence also replays, and an alert is raised when
        // buttonHeld[1] is set.
        if( levelType == 2 )
        {
            enterScreenLoad( 0, "8bithospv14" );
            HospitalSim.eventPending = false;
            HospitalSim.alertPending = false;
            if( HospitalSim.menuHold > 0 )
            {
                HospitalSim.eventPending = true;
                if( HospitalSim.helpEnabled )
                {
                    runHelpSequence();
                    if( HospitalSim.buttonHeld[ 1 ] )
                    {
                        HospitalSim.alertPending = true;
                    }
                }
            }
        }
        else
        {
            HospitalSim.alertLevel = 0;
            HospitalSim.countXX = 0;
            HospitalSim.loadSlot = 3;
            HospitalSim.monthlyTotal = 0;
            HospitalSim.flagI = false;
            HospitalSim.curedTypeMask = 0;
            HospitalSim.coins = 0;
            HospitalSim.idleTimer2 = 0;
            HospitalSim.hitPoints = 0;
            HospitalSim.ammo = 0;
            HospitalSim.exitIndex = 0;
            HospitalSim.doorState = 0;
            HospitalSim.doorIndex = 0;
            HospitalSim.goalTimer = 0;
            HospitalSim.alarmTimer = 0;
            HospitalSim.requiredC = 0;
            HospitalSim.bonusTimer = 0;
            HospitalSim.lockTimer = 0;
            HospitalSim.boostTimer = 0;
            HospitalSim.celebChance = 0;
            HospitalSim.healTimer = 0;
            HospitalSim.alertTimer = 0;
            HospitalSim.countV = 0;
            HospitalSim.cursorX = 0;
            HospitalSim.levelIndex = 0;
            HospitalSim.bgIndex = 1;
            HospitalSim.frameDelta = 60;
            HospitalSim.assignedRoom = 12;
            HospitalSim.menuHold = 0;
            HospitalSim.outputCount = 0;
            HospitalSim.eventIndex = 0;
            for( int i = 0; i < 2; i++ )
            {
                HospitalSim.flagsC[ i ] = false;
            }
            // disabledRooms and flagsB start null and must hold at least 32 entries before a fresh
            // game starts.
            for( int i = 0; i < 32; i++ )
            {
                HospitalSim.disabledRooms[ i ] = false;
                HospitalSim.flagsB[ i ] = false;
            }
            for( int i = 0; i < 2; i++ )
            {
                HospitalSim.buttonHeld[ i ] = false;
            }
            HospitalSim.countK = 0;
            for( int i = 0; i < 10; i++ )
            {
                HospitalSim.achievements[ i ] = false;
            }
            for( int i = 0; i < HospitalSim.graphValues.length; i++ )
            {
                HospitalSim.graphValues[ i ] = 0;
            }
            for( int i = 0; i < HospitalSim.budgetHistory.length; i++ )
            {
                HospitalSim.budgetHistory[ i ] = 0;
            }
            HospitalSim.celebrityCount = 0;
            HospitalSim.countUU = 0;
            HospitalSim.minutesWorked = 0;
            HospitalSim.budget = 0;
            HospitalSim.comboCount = 0;
            // The speed step starts at SPEED_TABLE[0], which is 10.
            HospitalSim.budgetBonus = SPEED_TABLE[ 0 ];
            HospitalSim.patientCount = 0;
            HospitalSim.activePatients = 0;
            // floorCount is set to 1 before these loops, so only floor 0 takes its room kinds from
            // stageRow and has its entries initialized.
            HospitalSim.floorCount = 1;
            for( int i = 0; i < 32; i++ )
            {
                // stageRow needs at least 32 values and roomData[0] at least 32 rooms.
                HospitalSim.roomData[ 0 ][ i ][ 0 ] = HospitalSim.stageRow[ i ];
            }
            for( int floor = 0; floor < HospitalSim.floorCount; floor++ )
            {
                for( int room = 0; room < HospitalSim.roomData[ floor ].length; room++ )
                {
                    initEntry( floor, room );
                }
            }
            closeHospital( false );
            GameScreen.enterRoom( 0, 0, true );
            addRecord( 5, 5, 5, false, true );
            startNewGame();
            HospitalSim.countG = 0;
            HospitalSim.camY = 0;
            HospitalSim.countP = 0;
            HospitalSim.countH = 0;
            HospitalSim.closedCount = 0;
            HospitalSim.bonus2 = 0;
            HospitalSim.countL = 0;
            HospitalSim.countQ = 0;
            HospitalSim.spawnIndex = 0;
            // A fresh game starts with 20000 funds and a graph range of -2000 to 2000.
            HospitalSim.funds = 20000;
            HospitalSim.fundsIn = 0;
            HospitalSim.fundsOut = 0;
            resetLedger();
            for( int i = 0; i < 32; i++ )
            {
                HospitalSim.chestFlags[ i ] = false;
            }
            // This runs after buttonHeld was cleared above, so a fresh game with help on starts
            // with the first help step held.
            if( HospitalSim.helpEnabled )
            {
                HospitalSim.buttonHeld[ 0 ] = true;
            }
            HospitalSim.graphMin = -2000;
            HospitalSim.graphMax = 2000;
            enterScreen( 0, "8bithospv14" );
        }
        // Both paths end by clearing the same menu masks and rebuilding the entry labels.
        HospitalSim.levelTable[ 0 ][ 0 ][ 4 ] = 0;
        clearMenu2( 100 );
        clearMenu2( 102 );
        clearMenu2( 130 );
        clearMenu2( 110 );
        clearMenu2( 112 );
        clearMenu2( 111 );
        refreshEntryLabels();
        countThresholdsPassed();
    }

    /**
     * Clears the ledger that load() restores: the per-category amounts and counts of the current
     * and the previous day, and the income not yet paid out.
     */
    private static void resetLedger()
    {
        for( int i = 0; i < HospitalSim.menuCodes.length; i++ )
        {
            HospitalSim.menuCodes[ i ] = 0;
            HospitalSim.pixelsB[ i ] = 0;
        }
        for( int i = 0; i < HospitalSim.categoryCounts.length; i++ )
        {
            HospitalSim.categoryCounts[ i ] = 0;
            HospitalSim.categoryCountsPrev[ i ] = 0;
        }
        HospitalSim.pendingIncome = 0;
    }

    /**
     * Releases the room specific sprites of group 0.
     */
    static void freeBaseSprites()
    {
        // Only the room-specific slots filled by loadTileSprites are released; the base slots from
        // loadBaseSprites stay loaded.
        HospitalSim.panels[ 0 ][ 1 ] = GameCanvas.unloadImage( HospitalSim.panels[ 0 ][ 1 ] );
        for( int i = 0; i < 6; i++ )
        {
            HospitalSim.panels[ 0 ][ 6 + i ] = GameCanvas.unloadImage( HospitalSim.panels[ 0 ][ 6 + i ] );
        }
        HospitalSim.panels[ 0 ][ 7 ] = GameCanvas.unloadImage( HospitalSim.panels[ 0 ][ 7 ] );
        HospitalSim.panels[ 0 ][ 15 ] = GameCanvas.unloadImage( HospitalSim.panels[ 0 ][ 15 ] );
        HospitalSim.panels[ 0 ][ 9 ] = GameCanvas.unloadImage( HospitalSim.panels[ 0 ][ 9 ] );
        HospitalSim.panels[ 0 ][ 6 ] = GameCanvas.unloadImage( HospitalSim.panels[ 0 ][ 6 ] );
        HospitalSim.panels[ 0 ][ 11 ] = GameCanvas.unloadImage( HospitalSim.panels[ 0 ][ 11 ] );
        HospitalSim.panels[ 0 ][ 14 ] = GameCanvas.unloadImage( HospitalSim.panels[ 0 ][ 14 ] );
        HospitalSim.panels[ 0 ][ 16 ] = GameCanvas.unloadImage( HospitalSim.panels[ 0 ][ 16 ] );
        System.gc();
    }

    /**
     * Loads the sprites needed for the selected room type into group 0.
     */
    static void loadTileSprites( int typeSelect, int col, int level )
    {
        int slotType = -1;
        // The slot type is read before any sprite changes, and only for types 1 and 2 when the
        // room's second value is above 0. Otherwise it stays -1 and the final step loads nothing.
        if( ( typeSelect == 2 || typeSelect == 1 ) && HospitalSim.roomData[ col ][ level ][ 1 ] > 0 )
        {
            slotType = HospitalSim.bedSlots[ col ][ level ][ 0 ];
        }
        advanceAnimation();
        // Type 0 drops slot 2 before loading its own sprites.
        if( typeSelect == 0 )
        {
            HospitalSim.panels[ 0 ][ 2 ] = GameCanvas.unloadImage( HospitalSim.panels[ 0 ][ 2 ] );
        }
        switch( typeSelect )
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
        advanceAnimation();
        if( typeSelect != 0 )
        {
            cacheSprite( 0, 11, "/aw" );
            cacheSprite( 0, 14, "/bj" );
            cacheSprite( 0, 16, "/bl" );
            advanceAnimation();
        }
        if( typeSelect == 4 )
        {
            // Slot 15 is loaded only once and kept across later calls.
            if( HospitalSim.panels[ 0 ][ 15 ] == null )
            {
                cacheSprite( 0, 15, "/bk" );
            }
            advanceAnimation();
        }
        if( slotType == 21 || slotType == 6 )
        {
            cacheSprite( 0, 14, "/bj" );
            advanceAnimation();
        }
    }

    /**
     * Moves the player into one room and optionally enters the main screen.
     */
    static void enterLevel( int endPoint, int col, boolean type )
    {
        HospitalSim.dirty2 = true;
        // Transition frames restart only when the target differs from the current room. The
        // comparison uses the values held before GameScreen.enterRoom runs.
        if( HospitalSim.activeClass != endPoint || HospitalSim.curCol2 != col )
        {
            HospitalSim.frameDelay = 75;
        }
        GameScreen.enterRoom( endPoint, col, true );
        if( type )
        {
            enterScreen( 0, "8bithospv14" );
        }
    }

    /**
     * Scrolls the view so the cursor stays inside the visible box, clamping the
     * target to the allowed range.
     */
    private static void updateCursor()
    {
        if( HospitalSim.roomData[ HospitalSim.activeClass ][ HospitalSim.curCol2 ][ 0 ] == 0 )
        {
            // Only rooms of kind 0 scroll. The visible box spans rows baseRow to baseRow + boxW -
            // 1 and columns baseCol to baseCol + boxH - 1, and nothing moves while the cursor
            // stays inside it.
            if( HospitalSim.curRow < HospitalSim.baseRow || HospitalSim.curRow >= HospitalSim.baseRow + HospitalSim.boxW || HospitalSim.curCol < HospitalSim.baseCol || HospitalSim.curCol >= HospitalSim.baseCol + HospitalSim.boxH )
            {
                int row;
                // The row is clamped to hudStyle..hudFrame with the upper bound applied last, so
                // hudFrame wins if the bounds cross. Example: curRow 3, hudStyle 5 and hudAlpha 2
                // give row 5 and hudWidth 3.
                if( ( row = HospitalSim.curRow ) < HospitalSim.hudStyle )
                {
                    row = HospitalSim.hudStyle;
                }
                if( row > HospitalSim.hudFrame )
                {
                    row = HospitalSim.hudFrame;
                }
                HospitalSim.hudWidth = row - HospitalSim.hudAlpha;
                // Only the first origin coordinate is set; -1 is passed for the second.
                GameScreen.setViewOrigin( HospitalSim.hudWidth, -1, false );
            }
        }
    }

    /**
     * Draws the room info panel: name, rating and, for room types 1 and 2, a
     * condition bar.
     */
    private static void drawLevelInfo()
    {
        int kind = HospitalSim.roomData[ HospitalSim.activeClass ][ HospitalSim.curCol2 ][ 0 ];
        // Rooms whose second value is 0 or less show no panel.
        if( HospitalSim.roomData[ HospitalSim.activeClass ][ HospitalSim.curCol2 ][ 1 ] <= 0 )
        {
            return;
        }
        selectStyle(1);
        TextStyle.alignment = 1;
        GameCanvas.textBuffer.setLength( 0 );
        GameCanvas.textBuffer.append( HospitalSim.entryLabels[ HospitalSim.activeClass ][ HospitalSim.curCol2 ] );
        int boxWidth = GameCanvas.measureText( HospitalSim.font );
        boxWidth += 12;
        // The box is right-aligned to x 126 and is 12 pixels wider than the name.
        int boxX = 126 - boxWidth;
        GameScreen.drawBox( boxX, 2, boxWidth, 1 + HospitalSim.font.cellHeight + 1 + HospitalSim.panels[ 0 ][ 19 ].height + 10 );
        int centerX = boxX + ( boxWidth >> 1 );
        GameCanvas.drawText( HospitalSim.font, centerX, 3 );
        int rowY = 3 + ( HospitalSim.font.cellHeight + 1 );
        GameScreen.drawCenteredIcon( 0, 4, getRatingLevel( HospitalSim.activeClass, HospitalSim.curCol2 ), centerX + 6, rowY );
        if( kind == 2 || kind == 1 )
        {
            rowY += HospitalSim.panels[ 0 ][ 19 ].height + 1;
            int barX = boxX + 5;
            // The bar sits 6 pixels inside each side, so it is 12 pixels narrower than the box.
            // With a 40 pixel name the box is 52 wide at x 74 and the bar is 40 wide at x 80. A
            // condition of 50 then fills 20 pixels in opaque green over the black background.
            int barWidth = boxWidth - 10;
            barWidth -= 2;
            barX++;
            rowY++;
            GameCanvas.fillRect( barX, rowY, barWidth, 3, -16777216 );
            GameCanvas.fillRect( barX, rowY, HospitalSim.bedSlots[ HospitalSim.activeClass ][ HospitalSim.curCol2 ][ 1 ] * barWidth / 100, 3, -16711936 );
        }
    }

    /**
     * Computes the effective rate of one room from its assigned slots; room
     * type 0 averages its two slots. A low condition halves or cancels it.
     */
    private static int computeRating( int floor, int room )
    {
        int rating = 100;
        int result = 0;
        int kind = HospitalSim.roomData[ floor ][ room ][ 0 ];
        if( HospitalSim.roomData[ floor ][ room ][ 1 ] > 0 )
        {
            // The condition replaces the default 100 only for kinds 1 and 2 with a positive second
            // value; short-circuit evaluation keeps the assignment from running in other cases. A
            // negative condition counts as 0.
            if( ( kind == 1 || kind == 2 ) && ( rating = HospitalSim.bedSlots[ floor ][ room ][ 1 ] ) < 0 )
            {
                rating = 0;
            }
            int slot;
            if( kind != 0 && ( slot = HospitalSim.bedSlots[ floor ][ room ][ 7 ] ) != -1 )
            {
                result = efficiency( slot, floor, room );
            }
        }
        if( kind == 0 )
        {
            int count = 0;
            int index = 0;
            // Kind 0 reads two slots, at indices 19 and 31, and averages the rates of those that
            // are assigned; -1 marks an empty slot. Rates 60 and 40 give 50, one empty slot gives
            // the other's rate, and both empty give 0.
            for( int offset = 12; index < 2; offset += 12 )
            {
                int entrySlot;
                if( ( entrySlot = HospitalSim.bedSlots[ floor ][ room ][ offset + 7 ] ) != -1 )
                {
                    count++;
                    result += efficiency( entrySlot, floor, room );
                }
                index++;
            }
            if( count > 0 )
            {
                result /= count;
            }
        }
        // A condition below 12 cancels the rate and one below 25 halves it. Kind 0 keeps 100, so
        // it is never reduced.
        if( rating < 12 )
        {
            result = 0;
        }
        else if( rating < 25 )
        {
            result >>= 1;
        }
        return result;
    }

    /**
     * Maps the rating of one room to its display band.
     */
    static int getRatingLevel( int floor, int room )
    {
        // Rates 0..100 map linearly to -200..200 before banding: 0 gives -200, 50 gives 0 and 100
        // gives 200.
        return scoreBand( -200 + 400 * computeRating( floor, room ) / 100 );
    }

    /**
     * Queues the timed help messages that are due and advances the help
     * timers.
     */
    private static void updateTimers()
    {
        if( !HospitalSim.helpEnabled )
        {
            return;
        }
        for( int i = 0; i < 2; i++ )
        {
            // A message fires once, only while its flagsC entry is unset, and only when (bgScale,
            // bgWidth, bgY) has reached its ROOM_RECTS row. That means bgScale is at least the
            // first value, and bgWidth is above the second, or equal to it with bgY at least the
            // third. Row 1 needs bgScale >= 1 and either bgWidth > 20, or bgWidth 20 with bgY >=
            // 30. The fourth column is not read here.
            if( !HospitalSim.flagsC[ i ] && HospitalSim.bgScale >= HospitalSim.ROOM_RECTS[ i ][ 0 ] && ( HospitalSim.bgWidth > HospitalSim.ROOM_RECTS[ i ][ 1 ] || HospitalSim.bgWidth == HospitalSim.ROOM_RECTS[ i ][ 1 ] && HospitalSim.bgY >= HospitalSim.ROOM_RECTS[ i ][ 2 ] ) && canQueueEvent( 2048 ) )
            {
                // outputCount is both the fill level and the next write index of eventQueue.
                HospitalSim.eventQueue[ HospitalSim.outputCount++ ] = i;
                HospitalSim.alertPending = true;
                HospitalSim.flagsC[ i ] = true;
                System.out.println( "NEW TIMED HELP MESSAGE: " + i );
            }
        }
        if( HospitalSim.helpEnabled )
        {
            // Each help timer runs only while strictly between 0 and its limit, so 0 means not
            // started and a value at the limit means done. On the step that would reach the limit
            // the increment is undone, and the timer waits just below it until tryUnlockHelp
            // accepts; only then is it pinned at the limit, which stops it for good. With
            // frameDelta 60, a timer started at 60 reaches 1200 after 19 updates.
            if( HospitalSim.hitPoints > 0 && HospitalSim.hitPoints < 1200 )
            {
                HospitalSim.hitPoints += HospitalSim.frameDelta;
                if( HospitalSim.hitPoints >= 1200 )
                {
                    HospitalSim.hitPoints -= HospitalSim.frameDelta;
                    if( tryUnlockHelp( 3 ) )
                    {
                        HospitalSim.hitPoints = 1200;
                    }
                }
            }
            if( HospitalSim.doorIndex > 0 && HospitalSim.doorIndex < 1200 )
            {
                HospitalSim.doorIndex += HospitalSim.frameDelta;
                if( HospitalSim.doorIndex >= 1200 )
                {
                    HospitalSim.doorIndex -= HospitalSim.frameDelta;
                    if( tryUnlockHelp( 1 ) )
                    {
                        HospitalSim.doorIndex = 1200;
                        // Finishing this timer also arms celebCountdown.
                        HospitalSim.celebCountdown = 1;
                    }
                }
            }
            if( HospitalSim.doorState > 0 && HospitalSim.doorState < 1200 )
            {
                HospitalSim.doorState += HospitalSim.frameDelta;
                if( HospitalSim.doorState >= 1200 )
                {
                    HospitalSim.doorState -= HospitalSim.frameDelta;
                    if( tryUnlockHelp( 15 ) )
                    {
                        HospitalSim.doorState = 1200;
                    }
                }
            }
            // This timer ends at goalLimit, which is 600 unless changed, so it finishes in half
            // the updates of the 1200 timers.
            if( HospitalSim.goalTimer > 0 && HospitalSim.goalTimer < HospitalSim.goalLimit )
            {
                HospitalSim.goalTimer += HospitalSim.frameDelta;
                if( HospitalSim.goalTimer >= HospitalSim.goalLimit )
                {
                    HospitalSim.goalTimer -= HospitalSim.frameDelta;
                    if( tryUnlockHelp( 7 ) )
                    {
                        HospitalSim.goalTimer = HospitalSim.goalLimit;
                    }
                }
            }
            if( HospitalSim.alarmTimer > 0 && HospitalSim.alarmTimer < 1200 )
            {
                HospitalSim.alarmTimer += HospitalSim.frameDelta;
                if( HospitalSim.alarmTimer >= 1200 )
                {
                    HospitalSim.alarmTimer -= HospitalSim.frameDelta;
                    if( tryUnlockHelp( 4 ) )
                    {
                        HospitalSim.alarmTimer = 1200;
                    }
                }
            }
            if( HospitalSim.requiredC > 0 && HospitalSim.requiredC < 1200 )
            {
                HospitalSim.requiredC += HospitalSim.frameDelta;
                if( HospitalSim.requiredC >= 1200 )
                {
                    HospitalSim.requiredC -= HospitalSim.frameDelta;
                    if( tryUnlockHelp( 8 ) )
                    {
                        HospitalSim.requiredC = 1200;
                    }
                }
            }
            if( HospitalSim.lockTimer > 0 && HospitalSim.lockTimer < 1200 )
            {
                HospitalSim.lockTimer += HospitalSim.frameDelta;
                if( HospitalSim.lockTimer >= 1200 )
                {
                    HospitalSim.lockTimer -= HospitalSim.frameDelta;
                    if( tryUnlockHelp( 10 ) )
                    {
                        HospitalSim.lockTimer = 1200;
                    }
                }
            }
            if( HospitalSim.boostTimer > 0 && HospitalSim.boostTimer < 1200 )
            {
                HospitalSim.boostTimer += HospitalSim.frameDelta;
                if( HospitalSim.boostTimer >= 1200 )
                {
                    HospitalSim.boostTimer -= HospitalSim.frameDelta;
                    if( tryUnlockHelp( 9 ) )
                    {
                        HospitalSim.boostTimer = 1200;
                        // Finishing this timer resets the speed step, and sets budgetBonus back to
                        // the first SPEED_TABLE value, 10.
                        HospitalSim.bgStep = 1;
                        HospitalSim.budgetBonus = SPEED_TABLE[ 0 ];
                    }
                }
            }
            // The limit here is 600, unlike the 1200 of most timers.
            if( HospitalSim.bonusTimer > 0 && HospitalSim.bonusTimer < 600 )
            {
                HospitalSim.bonusTimer += HospitalSim.frameDelta;
                if( HospitalSim.bonusTimer >= 600 )
                {
                    HospitalSim.bonusTimer -= HospitalSim.frameDelta;
                    if( tryUnlockHelp( 26 ) )
                    {
                        HospitalSim.bonusTimer = 600;
                        // Finishing this timer starts the help sequence.
                        runHelpSequence();
                    }
                }
            }
            if( HospitalSim.celebChance > 0 && HospitalSim.celebChance < 1200 )
            {
                HospitalSim.celebChance += HospitalSim.frameDelta;
                if( HospitalSim.celebChance >= 1200 )
                {
                    HospitalSim.celebChance -= HospitalSim.frameDelta;
                    if( tryUnlockHelp( 12 ) )
                    {
                        HospitalSim.celebChance = 1200;
                    }
                }
            }
            if( HospitalSim.ammo > 0 && HospitalSim.ammo < 1200 )
            {
                HospitalSim.ammo += HospitalSim.frameDelta;
                if( HospitalSim.ammo >= 1200 )
                {
                    HospitalSim.ammo -= HospitalSim.frameDelta;
                    if( tryUnlockHelp( 20 ) )
                    {
                        HospitalSim.ammo = 1200;
                    }
                }
            }
        }
    }

    private static void tick(boolean forceCloseRequested) {
        GameScreen.clearTopArea();

        GameScreen.drawRoomMap();

        // Forced closed while tutorial room 9 is unlocked and room 23 is not.
        if (helpEnabled && disabledRooms[9] && !disabledRooms[23]) {
            forceCloseRequested = true;
        }

        boolean itemsPrinted = checkEndOfDay();

        flagJ = forceCloseRequested;

        if (!forceCloseRequested && itemsPrinted == false) {
            resetRoomFlags();

            if (GameScreen.recentIdCount == 0) {
                updateTimers();
            }

            // recentIdCount is read again after updateTimers, so the update sequence runs only if
            // it is still zero.
            if (GameScreen.recentIdCount == 0) {
                refreshSequence();
                updatePatients();
                refreshSlots();
                GameScreen.updateEvents();
            }
        }

        GameScreen.drawCharacters();

        GameCanvas.setViewport(0, 0, 128, 149, 0, 0);
        if (cursorTarget == -1 && hoverFlag == 0) {
            GameScreen.drawMoneyHud(forceCloseRequested);
        }

        if (forceCloseRequested == false) {
            if (itemsPrinted) {
                return;
            }
            tickMinute();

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
                                    if (linkSlot == intLoop) {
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
                    animateSlot(baseLoop5, intLoop6, intLoop5);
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

                    if (isJanitorFree(patient)) {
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
                if (buttonHeld[trigger] && levelTable[lastSelectedRoom][0][4] != 0
                        && levelTable[lastSelectedRoom][0][4] != lastSelectedTarget) {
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

        if (alertPending) {
            processCommand(84);
            update();
            return;
        }

        showHelpIfNeeded();

        if (hasFlag(64)) {
            processCommand(140);
        } else if (hasFlag(32)) {
            if (curr3 != 0) {
                // Re-checked because showHelpIfNeeded runs between computing curr3 and this test.
                if (roomData[activeClass][curCol2][7] == 2) {
                    if (toHide != 0) {
                        boolean found = false;
                        for (int l = 0; l < patientCount; l++) {
                            if (isJanitorFree(l)) {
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
            GameScreen.drawFloorMap(hoverFlag);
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

                curRow = extraPatients[intLoop4][3];
                curCol = extraPatients[intLoop4][4];
                updateCursor();

                cursorOffsetX = extraPatients[intLoop4][17];
            }
        } else {
            // With no entries the view centre is used. Room type 0 uses the fixed tile 12,4
            // instead.
            curRow = bufferStride >> 1;
            curCol = hudPhase >> 1;

            if (roomData[activeClass][curCol2][0] == 0) {
                curRow = 12;
                curCol = 4;
            }

            updateCursor();
        }

        if (draw) {
            GameScreen.clearTopArea();

            if (dialogTable[dialogLine][0] == 4) {
                GameScreen.drawCursorIcon(2, 2,
                        5 + (panels[0][13].width >> 3),
                        8 + font.cellHeight + 5 + panels[0][13].height);
            } else {
                // Tile to pixel at 16 px per tile. The x offset of 8 centres the cursor and the y
                // offset of 16 puts it at the tile's bottom. For example, with curRow 5 and
                // baseRow 3, x is anchorX + cursorOffsetX + 40.
                GameScreen.drawCursorIcon(2, 2,
                        anchorX + cursorOffsetX + (curRow - baseRow) * 16 + 8,
                        anchorY + cursorOffsetY + (curCol - baseCol) * 16 + 16);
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
            curRow = extraPatients[objectIndex][3];
            curCol = extraPatients[objectIndex][4];
        } else {
            if (dialogTable[dialogLine][0] != 0) {
                // The quit row has no map position, so the scroll is left unchanged.
                return;
            }
            int dt = getDataValue(objectIndex, 0);
            int dt2 = getDataValue(objectIndex, 1);
            int dt3 = getDataValue(objectIndex, 2);

            int roomW = ObjectData.objectDefs[dt][3];
            int roomH = ObjectData.objectDefs[dt][4];

            // Objects are centred on their footprint. For example, x 4 and width 3 give 4 + 1 = 5.
            // Type 9 is centred horizontally on the view instead.
            curRow = (dt2 + (roomW >> 1));
            curCol = (dt3 + (roomH >> 1));

            if (dt == 9) {
                curRow = bufferStride >> 1;
            }
        }

        updateCursor();
    }

    private static void cycleSelection(int moveBy) {
        if (moveBy != 0 && dialogIndex <= 1) {
            return;
        }

        // Adding dialogIndex keeps the modulo non-negative for moveBy -1. For example, row 0 of 5
        // becomes 4. This needs dialogIndex above 0.
        dialogLine = (dialogLine + moveBy + dialogIndex) % dialogIndex;

        if (dialogTable[dialogLine][0] == 0) {
            itemCount = dialogTable[dialogLine][1];
            processCommand(150);
            return;
        }

        if (dialogTable[dialogLine][0] == 1) {
            itemCount = dialogTable[dialogLine][1];
            processCommand(151);
            cursorIndex = 0;
            flagBuffer[cursorIndex] = itemCount;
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
                    camX++;
                    illnessTable[patientFields[21]][0]++;
                    dischargePatient(patientFields);
                    return;
                }
                patientFields[0] = 0;
                patientFields[1] = 0;
                loadRoomInfo(0, false);
                patientFields[3] = baseE;
                patientFields[4] = cursorY2;
                sendPatientHome(patientFields);
                return;
            case 15: {
                int roomId = patientFields[23];
                int n = patientFields[24];
                patientFields[0] = roomId;
                patientFields[1] = n;
                int iType = roomData[roomId][n][0];
                placeRecord(patientFields, roomId, n, 1);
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
            updateHazard(i);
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

private static boolean tryPair(int i) {
  int j = extraPatients[i][0];
  int k = extraPatients[i][1];
  if (!isActive(i)) {
    int l = -1;
    int i1 = -1;
    for (int j1 = 0; j1 < patientCount; j1++) {
      if ((j1 == i) || (extraPatients[j1][0] != j) || (extraPatients[j1][1] != k)) {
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
      extraPatients[i][63] = 0;
      extraPatients[i1][63] = 0;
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
  if (extraPatients[i][60] != -1) {
    return -1;
  }
  if (extraPatients[j][60] != -1) {
    return -1;
  }
  if (((isActive(i)) && (getLinkTarget(i) == j))) {
    return -1;
  }
  for (int j1 = 0; j1 < patientCount; j1++) {
    if (extraPatients[j1][60] == j) {
      return -1;
    }
  }

  int k1 = extraPatients[i][45];
  int l1 = extraPatients[j][45];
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
  extraPatients[i][60] = j;
  extraPatients[j][60] = i;
  if (canQueueEvent(2)) {
    eventQueue[outputCount++] = extraPatients[i][31];
    eventQueue[outputCount++] = extraPatients[i][32];
    eventQueue[outputCount++] = extraPatients[j][31];
    eventQueue[outputCount++] = extraPatients[j][32];
  }
}

static boolean matchesSkill(int i, int j) {
  if ((!hasValidTarget(i)) || (j == -1)) {
    return false;
  }
  // Field 43 of i is tested against both fields 45 and 46 of j.
  for (int k = 0; k < 2; k++) {
    if (slotMatches(extraPatients[i][43], extraPatients[j][45 + k])) {
      return true;
    }
  }

  return false;
}

private static boolean slotMatches(int i, int j) {
  int k;
  if ((k = GameScreen.slotToIndex(j)) == -1) {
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
    if (countXX < 10) {
      countXX++;
    } else {
      unlockGoal(7);
    }
  }
  clearTarget(i);
}

static void recomputeMood(int i) {
  extraPatients[i][38] = extraPatients[i][39] + extraPatients[i][40];
  // The result is clamped to -200..200, the range efficiency expects. A value below 1 in field 70
  // overrides it with a fixed 100.
  if (extraPatients[i][38] < -200) {
    extraPatients[i][38] = -200;
  }
  if (extraPatients[i][38] > 200) {
    extraPatients[i][38] = 200;
  }
  if (extraPatients[i][70] < 1) {
    extraPatients[i][38] = 100;
  }
}

private static boolean isDuplicateRecord(int ai[]) {
  int i = ai[0];
  int j = ai[1];
  int k = ai[22];
  int l = ai[29];
  for (int i1 = 0; i1 < patientCount; i1++) {
    // The record itself is recognised by index ai[29] together with a matching field 22 and
    // skipped; the same index is tested in both arrays.
    if ((i1 == l) && (extraPatients[i1][22] == k)) {
      continue;
    }
    // Records with field 5 at 0 never count. A duplicate needs fields 0, 1, 3 and 4 all equal.
    if (extraPatients[i1][5] == 0) {
      continue;
    }
    if (extraPatients[i1][0] != i) {
      continue;
    }
    if (extraPatients[i1][1] != j) {
      continue;
    }
    if (extraPatients[i1][3] != ai[3]) {
      continue;
    }
    if (extraPatients[i1][4] == ai[4]) {
      return true;
    }
  }

  for (int j1 = 0; j1 < activePatients; j1++) {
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
    floor = extraPatients[p][0];
    room = extraPatients[p][1];
    type = extraPatients[p][21];
    // A pending countdown in field 67 suspends every other update. When it runs out, the record is
    // reset to 0,0 in state 1 and bit 0x10 of field 65 is set for the dialog pass below.
    if(extraPatients[p][67] > 0) {
        extraPatients[p][67] -= frameDelta;
        if(extraPatients[p][67] <= 0) {
            extraPatients[p][67] = 0;
            extraPatients[p][5] = 1;
            extraPatients[p][65] |= 0x10;
            extraPatients[p][0] = 0;
            extraPatients[p][1] = 0;
            placeRecord(extraPatients[p], 0, 0, 1);
        }
        return;
    }
    if(GameScreen.lineCount == 0 && (i = extraPatients[p][65]) > 0) {
        GameCanvas.textBuffer.setLength(0);
        appendItemName(p);
        GameScreen.lineBuffers[2].setLength(0);
        GameScreen.lineBuffers[2].append(GameCanvas.textBuffer);
        // Bit 0x10 replaces lines 0 and 1 with labels[137] once and is then cleared.
        if((i & 0x10) != 0) {
            for(int j = 0; j < 2; j++) {
                GameScreen.lineBuffers[j].setLength(0);
                GameScreen.lineBuffers[j].append(labels[137][j]);
            }
            extraPatients[p][65] &= ~0x10;
        }
        GameScreen.lineBuffers[1].append(':');
        GameScreen.layoutLines(3);
    }
    // Subtracting 43200 instead of zeroing keeps any overshoot. Field 35 grows by one per step up
    // to flagTable[type][3] and scales the work done in state 2.
    if(extraPatients[p][67] <= 0 && extraPatients[p][64] >= 43200) {
        extraPatients[p][64] -= 43200;
        extraPatients[p][35]++;
        if(extraPatients[p][35] >= flagTable[type][3])
            extraPatients[p][35] = flagTable[type][3];
    }
    if(extraPatients[p][68] > 0)
        extraPatients[p][68] -= frameDelta;
    // In a type-8 room field 63 counts down by one per call, not by frameDelta, with a pairing
    // attempt each time. At zero the member returns to state 1.
    if(floor < floorCount && roomData[floor][room][0] == 8 && extraPatients[p][63] > 0) {
        tryPair(p);
        if(extraPatients[p][63] > 0) {
            extraPatients[p][63]--;
            return;
        }
        dispatchEvent(extraPatients[p], 1);
        return;
    }
    // Staff of type 2 skip the room check.
    if(extraPatients[p][21] != 2)
        updateRoomTimer(floor, room, extraPatients[p], false);
    switch(extraPatients[p][5]) {
        case 0:
            if((floor != activeClass || room != curCol2) && extraPatients[p][13] == 1) {
                placeRecord(extraPatients[p], floor, room, 1);
                dispatchEvent(extraPatients[p], 1);
                return;
            }
                if(extraPatients[p][21] == 2 && !isRoomFree(extraPatients[p][11], extraPatients[p][12])) {
                    dispatchEvent(extraPatients[p], 1);
                    return;
                }
            rejectPatient(p);
            return;

        case 1:
            if(type == 3) {
                if((i = extraPatients[p][6]) >= 0 && roomData[celebTable[i][8]][celebTable[i][9]][7] == 1) {
                    extraPatients[p][13] = 19;
                    extraPatients[p][11] = celebTable[i][0] + 1;
                    extraPatients[p][12] = celebTable[i][1];
                    dispatchEvent(extraPatients[p], 0);
                }
            } else if(extraPatients[p][21] == 1) {
                if(GameScreen.assignFreeObject(p))
                    return;
            } else if(extraPatients[p][21] == 2) {
                if(GameScreen.findFreeSpot(p))
                    return;
            } else if(extraPatients[p][21] == 4)
                startAssisting(p);
            else
                GameScreen.assignWork(p);
            if(extraPatients[p][5] == 1) {
                if(extraPatients[p][21] == 3) {
                    goToObject(p);
                    return;
                }
                int k = extraPatients[p][0];
                int i1 = extraPatients[p][1];
                if(extraPatients[p][21] == 4) {
                    findWorkToAssist(p);
                    return;
                }
                if(roomData[k][i1][0] != 0) {
                    initRecord(p, 0, 0);
                    return;
                }
            }
            break;

        case 2:
            if(extraPatients[p][21] == 1) {
                if(extraPatients[p][7] != -1)
                    roomData[floor][room][6] = 3;
                extraPatients[p][2] += workAmount(frameDelta, p, -1, floor, room) * extraPatients[p][35];
                i = extraPatients[p][7] * 12;
                // Progress out of 21600 is shown as a percentage, e.g. 10800 gives 50; on
                // completion it is set to exactly 100.
                bedSlots[floor][room][i + 1] = (100 * extraPatients[p][2]) / 21600;
                if(bedSlots[floor][room][i + 1] < 0)
                    bedSlots[floor][room][i + 1] = 0;
                if(bedSlots[floor][room][i + 1] > 21600)
                    bedSlots[floor][room][i + 1] = 21600;
                if(extraPatients[p][2] >= 21600) {
                    unlockGoal(2);
                    roomData[floor][room][6] = 0;
                    bedSlots[floor][room][i + 1] = 100;
                    stepPatient(extraPatients[p], 1);
                    removeRecord(floor, room, extraPatients[p][7]);
                    return;
                }
            } else
            if(extraPatients[p][21] == 2) {
                extraPatients[p][2] += workAmount(frameDelta, p, -1, floor, room) * extraPatients[p][35];
                if(extraPatients[p][2] >= 7200) {
                    dispatchEvent(extraPatients[p], 1);
                    removeTileObject(extraPatients[p][0], extraPatients[p][1], extraPatients[p][6]);
                    extraPatients[p][6] = -1;
                    return;
                }
            } else
            if(extraPatients[p][21] == 4) {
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
            extraPatients[p][61] += frameDelta;
            if(extraPatients[p][61] >= 10800) {
                if(extraPatients[p][21] == 1)
                    extraPatients[p][61] = 5;
                if(extraPatients[p][21] == 2)
                    extraPatients[p][61] = 5;
                dispatchEvent(extraPatients[p], 1);
            }
            break;

        case 19:
            if((i = extraPatients[p][6]) != -1 && celebTable[i][4] == 3) {
                int l = 1;
                roomData[floor][room][7] = 0;
                // The next state is 20 when randomInRange(1, 100) returns 40 or less, otherwise 1.
                if(randomInRange(1, 100) <= 40)
                    l = 20;
                extraPatients[p][6] = -1;
                dispatchEvent(extraPatients[p], l);
            }
            break;

        case 20:
            if(type == 3) {
                extraPatients[p][61] += frameDelta;
                if(extraPatients[p][61] >= 3600) {
                    // The entry is removed once 3600 has accumulated, whether or not the event
                    // could be queued.
                    if(canQueueEvent(0x200000)) {
                        eventQueue[outputCount++] = extraPatients[p][31];
                        eventQueue[outputCount++] = extraPatients[p][32];
                        eventQueue[outputCount++] = randomInRange(0, 2);
                        alertPending = true;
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
  int l = extraPatients[i][0];
  int i1 = extraPatients[i][1];
  // A member already holding an object (field 6 not negative) stays put.
  if (extraPatients[i][6] >= 0) {
    return;
  }
  for (int j1 = 0; j1 < celebCount; j1++) {
    if (celebTable[j1][4] != 0) {
      continue;
    }
    int k1 = celebTable[j1][8];
    int l1 = celebTable[j1][9];
    if ((k1 == 0) && (l1 == 0)) {
      continue;
    }
    if (roomData[k1][l1][7] != 1) {
      continue;
    }
    j = celebTable[j1][8];
    k = celebTable[j1][9];
    // If any usable object is in the current room the member stays; otherwise the last usable one
    // found wins.
    if ((k1 == l) && (l1 == i1)) {
      return;
    }
  }

  // With no usable object, j and k stay 0, so the member is sent to room 0,0 unless already there.
  if ((j != l) || (k != i1)) {
    initRecord(i, j, k);
  }
}

// Counts type-4 staff in the room other than the given one, optionally only those in the given state.
private static int countAssistants(int i, int j, int k, int l) {
  int i1 = 0;
  for (int j1 = 0; j1 < patientCount; j1++) {
    if (j1 == k) {
      continue;
    }
    if (extraPatients[j1][0] != i) {
      continue;
    }
    if (extraPatients[j1][1] != j) {
      continue;
    }
    if (extraPatients[j1][21] != 4) {
      continue;
    }
    if (extraPatients[j1][5] == l) {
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
  for (int l = 0; l < patientCount; l++) {
    if (extraPatients[l][0] != i) {
      continue;
    }
    if (extraPatients[l][1] != j) {
      continue;
    }
    if (testBit(extraPatients[l][21], 640)) {
      k++;
    }
  }

  return k;
}

private static void startAssisting(int i) {
  int j = extraPatients[i][0];
  int k = extraPatients[i][1];
  int l;
  if (testBit(l = roomData[j][k][0], 46))
  {
    int i1 = countWorkers(j, k);
    int j1 = countAssistants(j, k, i, 2);
    // Assisting starts only where at least one worker is present and no other assistant is already
    // in state 2.
    if ((i1 > 0) && (j1 == 0)) {
      extraPatients[i][13] = 2;
      extraPatients[i][11] = roomLayouts[l][2];
      extraPatients[i][12] = roomLayouts[l][3];
      dispatchEvent(extraPatients[i], 0);
    }
  }
}

private static void stopAssisting(int i) {
  int j = extraPatients[i][0];
  int k = extraPatients[i][1];
  int l;
  if (testBit(l = roomData[j][k][0], 46))
  {
    int i1 = countWorkers(j, k);
    int j1 = countAssistants(j, k, i, 2);
    // The assistant stays while workers remain and no other assistant is in state 2; otherwise it
    // heads back with field 13 set to 1.
    if ((i1 != 0) && (j1 <= 0)) {
      return;
    }
    extraPatients[i][13] = 1;
    loadRoomInfo(l, true);
    extraPatients[i][11] = extraPatients[i][3];
    extraPatients[i][12] = cursorY2;
    dispatchEvent(extraPatients[i], 0);
  }
}

private static void findWorkToAssist(int i) {
  int j = extraPatients[i][0];
  int k = extraPatients[i][1];
  int l;
  if ((l = roomData[j][k][0]) != 0 && roomData[j][k][1] > 0) {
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
    for (int i2 = 0; i2 < roomData[l1].length; i2++) {
      if (roomData[l1][i2][0] == 0) {
        continue;
      }
      if (roomData[l1][i2][1] <= 0) {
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
      initRecord(i, l1, i2);
      return;
    }

  }

  // With no such room, the member goes to 0,0 unless its own room has type 0.
  if (l != 0) {
    initRecord(i, 0, 0);
  }
}

private static void operateMachine(int i) {
  int j = extraPatients[i][7];
  if (j < 0) {
    return;
  }
  int k = extraPatients[i][0];
  int l = extraPatients[i][1];
  // Each slot takes 12 ints in bedSlots.
  int i1 = 12 * j;
  if (bedSlots[k][l][i1 + 7] != i) {
    if (bedSlots[k][l][i1 + 7] == -1 && bedSlots[k][l][i1 + 1] > 0) {
      bedSlots[k][l][i1 + 7] = i;
    } else {
      dispatchEvent(extraPatients[i], 1);
    }
  }
  // For slot type 7 the fields read below come from the block two slots (24 ints) further on.
  if (bedSlots[k][l][i1 + 0] == 7) {
    i1 += 24;
  }
  int j1;
  int k1;
  // Field 11 names which entry holds the patient index. Progress and wait time change only while
  // both are set and efficiency is positive.
  if ((j1 = bedSlots[k][l][i1 + 11]) >= 0 && (k1 = bedSlots[k][l][i1 + j1]) >= 0) {
    int l1;
    if ((l1 = efficiency(i, k, l)) <= 0) {
      return;
    }
    int i2 = scaleByPercent(frameDelta, l1);
    int j2 = bedSlots[k][l][i1 + 0];
    if (RoomAnims.frames[j2] != null) {
      bedSlots[k][l][i1 + 4] += i2;
    }
    if (bedSlots[k][l][i1 + 5] == 2) {
      patients[k1][32] -= i2;
      if (bedSlots[k][l][i1 + 0] == 8) {
        System.out.println(new StringBuffer().append("patient [").append(patients[k1][42]).append("] wait time: ").append(patients[k1][32]).toString());
      }
    }
  }
  int k2;
  if ((k2 = roomData[k][l][6]) != 0) {
	// Only release the slot once all three of its occupant entries are empty.
	for (int j3 = 8; j3 < 11; j3++)
      if (bedSlots[k][l][i1 + j3] != -1) {
		return;
      }
	removeRecord(k, l, j);
  }
}

// Advances the animation frame of one slot in a room.
private static void animateSlot(int i, int j, int k) {
  int l = k * 12;
  int type;
  if (!testBit(type = bedSlots[i][j][l + 0], flagMaskA)) {
    return;
  }
  int i1 = bedSlots[i][j][l + 5];
  boolean flag = testBit(type, flagMaskB);
  boolean flag1 = testBit(type, flagMaskC);
  if (i1 == 2) {
    // In state 2 the timer in field 4 is advanced by operateMachine, not here, and the frame steps
    // each time it reaches 120.
    if (bedSlots[i][j][l + 4] >= 120) {
      int k1 = bedSlots[i][j][l + 3];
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
          bedSlots[i][j][l + 5] = 2;
          if (i == activeClass && j == curCol2) {
            bedSlots[i][j][l + 5] = 1;
          }
        }
      }
      bedSlots[i][j][l + 3] = k1;
      bedSlots[i][j][l + 4] = 0;
      drawBottomBar();
      return;
    }
  } else {
    bedSlots[i][j][l + 4] += frameDelta;
    // A slot not on screen is reset to state 2, frame 0.
    if (i != activeClass || j != curCol2) {
      bedSlots[i][j][l + 5] = 2;
      bedSlots[i][j][l + 3] = 0;
      bedSlots[i][j][l + 4] = 0;
      drawBottomBar();
      return;
    }
    if (bedSlots[i][j][l + 4] >= 120) {
      int j1 = bedSlots[i][j][l + 3];
      if (flag || flag1) {
        int j2 = RoomAnims.primaryActive.length;
        if (flag1) {
          j2 = RoomAnims.secondaryActive.length;
        }
        j1++;
        int l2;
        if ((l2 = bedSlots[i][j][l + 11]) != -1 && (l2 = bedSlots[i][j][l + l2]) >= 0) {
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
          bedSlots[i][j][l + 5] = 2;
        }
      }
      bedSlots[i][j][l + 3] = j1;
      bedSlots[i][j][l + 4] = 0;
      drawBottomBar();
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
    int l = extraPatients[i][0];
    int i1 = extraPatients[i][1];
    GameScreen.refreshStats(i);
    // Maps mood -200..200 onto 0..100: mood 0 gives 50, 100 gives 75, and -200 gives 0.
    int j1 = ((extraPatients[i][38] - -200) * 100) / 400;
  
    // Staff whose type passes testBit with 640 work at half efficiency when their room holds no
    // type-4 staff at all.
    if (testBit(extraPatients[i][21], 640)) {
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
  return k = scoreBand(-200 + ((400 * i) / 100));
}

private static void rejectPatient(int i) {
  GameScreen.snapOrStep(extraPatients[i], assignedRoom, 1);
}

static boolean isAssigned(int i, int j, int k) {
  for (int l = 0; l < patientCount; l++) {
    if (extraPatients[l][21] != 2) {
      continue;
    }
    // Only type-2 staff count as assigned.
    if ((extraPatients[l][0] == i) && (extraPatients[l][1] == j) && (extraPatients[l][6] == k)) {
      return true;
    }
  }

  return false;
}

// A tile of the map on view is free while it holds a floor tile (sheet 0, ids below 256), with no
// object, icon or room object drawn over it.
static boolean isRoomFree(int i, int j) {
  return pixelBuffer[2 + bufferStride * j + i] < 256;
}

static void tryPlace(int i, int j, int k, int l, int i1) {
  if (GameScreen.addStaffOrMove(i, j, k, extraPatients[l], i1, l, 1)) {
    // Field 6 of the room is cleared only when the placement succeeds.
    roomData[i][j][6] = 0;
  }
}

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
            return isNearMatching(recordArray, targetX, targetY, baseX, baseY, mode);
        }
    }

    static boolean moveUnit(int record, int row, int col, int newX, int newY) {
        return isNearMatching(extraPatients[record], row, col, newX, newY, 1);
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
        int spriteWidth = ObjectData.objectDefs[spriteId][3];
        int spriteHeight = ObjectData.objectDefs[spriteId][4];
        int pixelOffset = 2 + bufferStride * targetCol;
        boolean hasFlagMaskB = testBit(spriteId, flagMaskB);
        boolean hasFlagMaskC = testBit(spriteId, flagMaskC);
        boolean hasFlagMaskA = testBit(spriteId, flagMaskA);
        int assetIndex = 5;

        for (int row = 0; row < spriteHeight; ++row) {
            int bufferIndex = pixelOffset + targetRow;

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
                        if (bedSlots[activeClass][curCol2][slotOffset + 5] == 2) {
                            if (hasFlagMaskC) {
                                if (col == 3 && row == 1) {
                                    int variant = bedSlots[activeClass][curCol2][slotOffset + 3];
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
                                    remappedColor = ObjectData.cycleTiles[variant % ObjectData.cycleTiles.length];
                                }
                            }
                        } else {
                            if (hasFlagMaskB && col == 1) {
                                int tileRow = row - 1;
                                int variant = bedSlots[activeClass][curCol2][slotOffset + 3];
                                // Rows outside the tile table keep the sprite's own colour.
                                if (tileRow >= 0 && tileRow < ObjectData.groupBTiles[variant].length) {
                                    remappedColor = ObjectData.groupBTiles[variant][tileRow];
                                }
                            }

                            if (hasFlagMaskC && col == 1) {
                                int tileRow = row - 1;
                                int variant = bedSlots[activeClass][curCol2][slotOffset + 3];
                                if (tileRow >= 0 && tileRow < ObjectData.groupCTiles[variant].length) {
                                    remappedColor = ObjectData.groupCTiles[variant][tileRow];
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
                reduceFunds(cost = ObjectData.costs[kind][sub - 1]);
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
                    // enterRoom reloads the room, and each stored object is re-added with its
                    // stored subtype and no charge, as enterRoom does. curRow and curCol are saved
                    // around enterRoom so the cursor stays put.
                    roomData[activeClass][curCol2][1] = enemyCount = 0;
                    int savedRow = curRow;
                    int savedCol = curCol;
                    GameScreen.enterRoom(activeClass, curCol2, false);
                    curRow = savedRow;
                    curCol = savedCol;

                    // rebuild the room from the stored object data
                    for (int i = 0; i < remaining; ++i) {
                        addObject(getDataValue(i, 0), bedSlots[activeClass][curCol2][i * 12 + 2], getDataValue(i, 1), getDataValue(i, 2), false);
                    }

                    redrawRoom();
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
            if ((capacity = ObjectData.typeLimits[kind]) >= 0 && (count2 = countMatching2(activeClass, curCol2, kind, sub)) >= capacity) {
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
        for (int attempt = 0; !GameScreen.cycleHireRole(attempt); attempt = 1) {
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
            for (int attempt = 0; !GameScreen.cycleHireRole(attempt); attempt = 1) {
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
                computeDailyCosts();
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

    /**
     * Draws the summary rows: balance change, score change, total and the remaining count.
     */
    private static void drawTotals()
    {
        // This is read before updateScore runs, so the row shows the value as it stood beforehand.
        int scoreDelta = cursorHistory[4];
        updateRating();
        // The change is measured against the newest budget history entry, which updateMonthlyStats
        // sets to minutesWorked. For example, 5200 now, 5000 stored and a score change of 50 gives
        // a balance of 150.
        int budgetDelta = minutesWorked - budgetHistory[budgetHistory.length - 1];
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
        GameCanvas.textBuffer.append(minutesWorked);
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
    private static void appendDays(int entry)
    {
        // The remainder is zero-padded to three digits after the comma. For example, 12045 prints
        // as 12,045 and 5007 as 5,007.
        int days = addRoomFloor(entry) * 365;
        GameCanvas.textBuffer.append(separatorChar);
        if(days >= 1000)
        {
            GameCanvas.textBuffer.append(days / 1000);
            GameCanvas.textBuffer.append(',');
            days %= 1000;
            if(days < 100) GameCanvas.textBuffer.append('0');
            if(days < 10) GameCanvas.textBuffer.append('0');
        }
        GameCanvas.textBuffer.append(days);
    }

    private static void endPeriod(int entry, int sd)
    {
        // type and idxA must be read before fields 0 and 1 are overwritten below, because
        // removeRecord needs the old values.
        int type = extraPatients[entry][0];
        int idxA = extraPatients[entry][1];
        // Each sd unit is 43200, which is twelve of the 3600 steps the info page divides field 67
        // by. For example, sd = 2 and field 35 = 3 gives 4 * 43200 = 172800, shown as 48.
        extraPatients[entry][67] = (sd + extraPatients[entry][35] - 1) * 43200;
        extraPatients[entry][64] += sd * 43200;
        int ea;
        // A negative field 7 means there is no record to remove.
        if((ea = extraPatients[entry][7]) >= 0) removeRecord(type, idxA, ea);
        if(extraPatients[entry][21] == 2) extraPatients[entry][6] = -1;
        extraPatients[entry][0] = 1;
        extraPatients[entry][1] = 0;
        // The event is sent after the entry has been reset to state 1/0, so the handler sees the
        // new state.
        dispatchEvent(extraPatients[entry], 5);
    }

    static int classifyScore(int[] pd)
    {
        // Stats are refreshed first so that field 38 is current when it is banded.
        GameScreen.refreshStats(pd[29]);
        return scoreBand(pd[38]);
    }

    /**
     * Bands: 100 or more gives 0, 50 to 99 gives 1, -49 to 49 gives 2, -99 to -50 gives 3, and
     * -100 or less gives 4.
     */
    private static int scoreBand(int sc)
    {
        if(sc <= -50)
        {
            if(sc <= -100) return 4;
            return 3;
        }
        if(sc >= 50)
        {
            if(sc >= 100) return 0;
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
    private static void printValueLine(String msg, int value, int x, int y)
    {
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(msg);
        GameCanvas.textBuffer.append(':');
        GameCanvas.drawText(font, x, y);
        // The icon is centred half a text line below y, so it lines up with the label.
        GameScreen.drawCenteredIcon(0, 1, value, originX + 116, y + (font.cellHeight >> 1));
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
    private static void drawPage(boolean isCurrentEntryScrollable)
    {
        int requestedRoom = getTargetId(activeEntry);
        int personType = extraPatients[activeEntry][21];
        int levelIdx = categoryIndexes[personType];
        int totalPages = SPAWN_IDS.length;
        GameCanvas.textBuffer.setLength(0);
        appendItemName(activeEntry);
        GameScreen.drawPageHeader(SPAWN_IDS, totalPages);
        int x = originX + 14;
        int y = originY + 75;
        if(SPAWN_IDS[eventIndex] == 125)
        {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(labels[levelIdx][0]);
            GameCanvas.drawText(font, x, y);
            y += 14;
            printPrefixedText(messages[145][1], ' ', extraPatients[activeEntry][35], x, y);
            y += 14;
            y = GameScreen.drawLines(messages[124], x, y, 7);
            GameCanvas.textBuffer.setLength(0);
            appendDays(activeEntry);
            TextStyle.alignment = 2;
            GameCanvas.drawText(font, originX + 116, y);
            TextStyle.alignment = 0;
            y += 14;
            int queuePos = extraPatients[activeEntry][5];
            labelBuffers[1].setLength(0);
            // State 0/33 shows its own message instead of the queue status label.
            if(extraPatients[activeEntry][0] == 0 && extraPatients[activeEntry][1] == 33)
            {
                labelBuffers[1].append(messages[147][0]);
            }
            else
            {
                labelBuffers[1].append(labels[lastEvents[queuePos]][0]);
            }
            if(queuePos == 5)
            {
                // This rounds up: 7201 gives 3, 7200 gives 2.
                int treatMinutes = extraPatients[activeEntry][67] / 3600;
                if(extraPatients[activeEntry][67] % 3600 > 0) ++treatMinutes;
                labelBuffers[1].append(" (");
                labelBuffers[1].append(treatMinutes);
                labelBuffers[1].append(' ');
                labelBuffers[1].append(labels[148][0]);
                labelBuffers[1].append(')');
            }
            printField(labels[27][0], x, y);
        }
        if(SPAWN_IDS[eventIndex] == 126)
        {
            int mood = extraPatients[activeEntry][36];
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
            int itemsShown = 0;
            TextStyle.alignment = 0;
            for(int i = 0; i < 2; ++i)
            {
                int gf;
                // A negative item id means the slot is empty. Up to two items are listed.
                if((gf = extraPatients[activeEntry][45 + i]) >= 0)
                {
                    GameScreen.drawTextListLines(messages[0], gf, x, y, 80);
                    ++itemsShown;
                }
            }
            if(itemsShown == 0)
            {
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(messages[115][0]);
                GameCanvas.drawText(font, 64, y);
                y += 7;
            }
            TextStyle.alignment = 0;
        }
        if(SPAWN_IDS[eventIndex] == 178)
        {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(messages[178][0]);
            GameCanvas.textBuffer.append(": ");
            GameCanvas.drawText(font, x, y);
            if(requestedRoom == -1)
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
                y = GameScreen.drawTextListLines(messages[1], requestedRoom, x, y, 80);
                y += 7;
            }
            if(isActive(activeEntry))
            {
                GameCanvas.textBuffer.setLength(0);
                int keyText = 66;
                if(extraPatients[activeEntry][69] < 4) keyText = 121;
                GameCanvas.textBuffer.append(messages[keyText][0]);
                GameCanvas.textBuffer.append(':');
                GameCanvas.drawText(font, x, y);
                y += 7;
                GameCanvas.textBuffer.setLength(0);
                appendItemName(getLinkTarget(activeEntry));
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
        if(SPAWN_IDS[eventIndex] == 107)
        {
            printLabel(110, extraPatients[activeEntry][38], x, y);
            y += 14;
            int bestRoom = pickRoomByLoad();
            printValueLine(messages[148][0], bestRoom, x, y);
            y += 14;
            int sc2 = classifyScore(extraPatients[activeEntry]);
            printValueLine(messages[107][0], sc2, x, y);
            y += 14;
            y = drawOptionalRow(x, y, activeEntry, true);
            if(hasValidTarget(activeEntry))
            {
                GameScreen.drawTextListLines(messages[13], 0, x, y, 80);
            }
        }
        if(isCurrentEntryScrollable)
        {
            boolean togglePrefs = false;
            // Only in this tutorial state does a key press on this page trigger command 84 for the
            // requested room.
            if(requestedRoom >= 0 && helpEnabled && !disabledRooms[19] && disabledRooms[17] && !disabledRooms[25])
            {
                togglePrefs = true;
            }
            updateStatusFlags(activeEntry);
            if(enemyAtk == -1 && enemyDef == -1)
            {
                drawDialog(-1, 6);
            }
            else
            {
                int ll = 12;
                // The command slot blinks, hidden for 8 of every 16 frames, until the tutorial
                // step is done. It stays hidden while the key prompt is active.
                if(helpEnabled && disabledRooms[17] && !disabledRooms[19] && ((GameCanvas.frameCount & 15) > 7 || togglePrefs))
                    ll = -1;
                drawDialog(ll, 6);
            }
            if(togglePrefs && GameCanvas.pressedKeys != 0)
            {
                // If help 25 cannot be unlocked, the remaining key handling is skipped for this
                // frame.
                if(!tryUnlockHelp(25)) return;
                // The room id is queued before command 84 runs, so the command can read it.
                eventQueue[outputCount++] = requestedRoom;
                GameCanvas.pressedKeys = 0;
                processCommand(84);
            }
            if(hasFlag(0x8004))
            {
                // Paging stops at the first page and at the last page; it does not wrap.
                if(eventIndex > 0) --eventIndex;
                return;
            }
            if(hasFlag(0x20008))
            {
                if(eventIndex < totalPages - 1) ++eventIndex;
                return;
            }
            if(hasFlag(65584))
            {
                processCommand(55);
                return;
            }
            if(hasFlag(64)) replayStack();
        }
    }

    private static int drawOptionalRow(int x, int y, int prId, boolean optional)
    {
        if(optional)
        {
            clampHealthAndSync(prId);
            int energy = extraPatients[prId][54];
            int index = 4;
            if(isActive(prId))
            {
                // Energy values 8, 16, 32 and 64 map to icons 3 to 0. Any other value shows icon
                // 4.
                if(energy == 8) index = 3;
                if(energy == 16) index = 2;
                if(energy == 32) index = 1;
                if(energy == 64) index = 0;
                printValueLine(messages[143][0], index, x, y);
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

    private static void updateStatusFlags(int navArgC)
    {
        enemyAtk = 0;
        enemyDef = -1;
        // -1 marks a missing command. When both are -1, the first slot is cleared.
        if(extraPatients[navArgC][0] >= floorCount) enemyAtk = -1;
        if(extraPatients[navArgC][67] == 0) enemyDef = 56;
    }

    private static void startNewGame()
    {
        bgFrame = 0;
        bgVisible = false;
        bgScale = 1;
        // In tutorial mode, -1 keeps advanceDay from counting free-play days and makes resetYearly
        // skip the unlock check and sound.
        bgStep = helpEnabled ? -1 : 1;
        resetMonthly();
        bgHeight = 1;
        bgColor = 1;
        bgAlpha = 2007;
    }

    private static void resetMonthly()
    {
        bgX = 0;
        bgY = 0;
        // Each reset restarts the clock at 09:00.
        bgWidth = 9;
        resetYearly();
        eventIndex = 0;
    }

    private static void resetYearly()
    {
        budgetBonus = 0;
        // The last threshold met sets the speed. For example, a budget of 30000 gives 40, and a
        // negative budget gives 0.
        for(int i = 0; i < DISTANCE_TABLE.length; ++i)
        {
            if(budget >= DISTANCE_TABLE[i]) budgetBonus = SPEED_TABLE[i];
        }
        spawnIndex = 0;
        delayCount = 0;
        countP = 0;
        countQ = 0;
        // These are copied after being zeroed, so the saved totals also start at 0.
        countL = countP;
        combo = countQ;
        fundsIn = 0;
        fundsOut = 0;
        for(int i = 0; i < 6; ++i) categoryCounts[i] = 0;
        for(int i = 0; i < 32; ++i) menuCodes[i] = 0;
        for(int i = 0; i < 8; ++i) cursorHistory[i] = 0;
        if(bgStep == 1)
        {
            countThresholdsPassed();
            enqueueSound(174, true, false);
        }
        dirX = 0;
        monthlyTotal = 0;
        loadSlot = 3;
        // The limit starts at 3 and gains one per limit reached. For example, a budget of 50000
        // gives 5.
        for(int i = 0; i < BATTLE_LIMITS.length; ++i)
        {
            if(budget >= BATTLE_LIMITS[i]) ++loadSlot;
        }
    }

    private static void countThresholdsPassed()
    {
        levelIndex = 0;
        // The level is the number of thresholds met, 0 to 11. For example, a budget of 45000 gives
        // 4.
        for(int i = 0; i < EXP_TABLE.length; ++i)
        {
            if(budget >= EXP_TABLE[i]) ++levelIndex;
        }
    }

    private static void tickMinute()
    {
        bgVisible = false;
        // In tutorial mode the clock freezes while the listed help steps are pending. On day 1 it
        // jumps to 14:00 once it is past five minutes before that hour.
        if(helpEnabled)
        {
            if(buttonHeld[0]) return;
            if(bgScale == 1 && bgWidth < 14 && bgY > 5)
            {
                bgX = 0;
                bgY = 0;
                bgWidth = 14;
                return;
            }
            if(bgScale == 2)
            {
                if(!disabledRooms[19]) return;
                if(disabledRooms[20] && bgWidth < 17) bgWidth = 17;
            }
            if(disabledRooms[26] && !disabledRooms[31]) return;
        }
        ++bgFrame;
        // Overflow carries into minutes and hours. For example, 30 s plus a 90 s step gives two
        // more minutes and 0 s. Hours are not wrapped here; bgVisible reports the carry.
        bgX += frameDelta;
        if(bgX >= 60)
        {
            bgY += bgX / 60;
            bgX %= 60;
            if(bgY >= 60)
            {
                bgWidth += bgY / 60;
                bgY %= 60;
                bgVisible = true;
            }
        }
    }

    private static void advanceDay()
    {
        ++bgHeight;
        ++bgScale;
        if(bgStep >= 1) ++bgStep;
        // months with 31 days
        if(bgHeight == 32 && (1 << bgColor & 0x15aa) != 0)
        {
            ++bgColor;
            bgHeight = 1;
            if(bgColor > 12)
            {
                bgColor = 1;
                ++bgAlpha;
            }
        }

        // months with 30 days
        if(bgHeight == 31 && (1 << bgColor & 0xa50) != 0)
        {
            ++bgColor;
            bgHeight = 1;
        }

        if(bgColor == 2)
        {
            // February rolls over on reaching day 29, or day 30 in any year divisible by 4. For
            // example, 2008 runs to 29 February and 2009 does not.
            int daysInMonth = 29;
            if((bgAlpha & 3) == 0) daysInMonth = 30;
            if(bgHeight == daysInMonth)
            {
                bgColor = 3;
                bgHeight = 1;
            }
        }
        updateMonthlyStats();
    }

    private static void updateMonthlyStats()
    {
        int balance = fundsIn - fundsOut;
        int maxProblems = 2;
        // The cap on open problems grows with the day number: 2, then 3 from day 16, then 5 from
        // day 30.
        if(bgScale >= 16) maxProblems = 3;
        if(bgScale >= 30) maxProblems = 5;
        for(int i = 0; i < menuHold; ++i) flags[i] = true;
        cursorX++;
        // The graph range always covers at least -2000 to 2000 and widens to fit the new balance
        // and the older values.
        graphMin = Math.min(-2000, balance);
        graphMax = Math.max(2000, balance);
        // Values shift left by one, dropping the oldest. The newest goes in the last slot.
        for(int i = 0; i < graphValues.length - 1; ++i)
        {
            graphValues[i] = graphValues[i + 1];
            if(graphValues[i] < graphMin) graphMin = graphValues[i];
            if(graphValues[i] > graphMax) graphMax = graphValues[i];
        }
        graphValues[graphValues.length - 1] = balance;
        for(int i = 0; i < budgetHistory.length - 1; ++i) budgetHistory[i] = budgetHistory[i + 1];
        budgetHistory[budgetHistory.length - 1] = minutesWorked;
        for(int i = 0; i < categoryCounts.length; ++i) categoryCountsPrev[i] = categoryCounts[i];
        for(int i = 0; i < menuCodes.length; ++i) pixelsB[i] = menuCodes[i];
        countG = 0;
        camX = 0;
        camY = 0;
        countH = 0;
        closedCount = 0;
        bonus2 = 0;
        countK = 0;
        for(int i = 0; i < 32; ++i)
        {
            for(int k = 0; k < 8; ++k) illnessTable[i][k] = 0;
        }
        eventPending = false;
        System.out.println("updating joy and problems.\nnumStaff:" + patientCount + "\nnumExistingProblems:" + countV + "\nmaxProblems:" + maxProblems);
        int i = 0;
        // The index is advanced by hand at the bottom of the loop, because removing an entry
        // shifts the next one into the same slot.
        while(i < patientCount)
        {
            extraPatients[i][68] = 0;
            // The counter stops at 20000.
            if(extraPatients[i][70] < 20000) ++extraPatients[i][70];

            if(extraPatients[i][21] == 3 && extraPatients[i][6] != -1)
            {
                extraPatients[i][6] = -1;
                dispatchEvent(extraPatients[i], 1);
            }
            if(extraPatients[i][67] == 0)
            {
                extraPatients[i][40] += extraPatients[i][41];
                recomputeMood(i);
                if(isActive(i) && extraPatients[i][59] < bufferA[bufferA.length - 1] && extraPatients[i][68] <= 0)
                {
                    extraPatients[i][68] = 0;
                    removeHealth(i, scratchInts[extraPatients[i][69]]);
                }

                if(extraPatients[i][38] <= -200)
                {
                    if(helpEnabled && !disabledRooms[20]) continue;
                    if(canQueueEvent(128))
                    {
                        // Each event takes two queue slots, holding fields 31 and 32 of the entry.
                        eventQueue[outputCount++] = extraPatients[i][31];
                        eventQueue[outputCount++] = extraPatients[i][32];
                        alertPending = true;
                    }
                    // the entry is removed, so the same index is examined again
                    removeEntry(i);
                    continue;
                }

                // dirX is cleared only by resetYearly, so at most one problem is raised
                // between those resets. countV caps the total at maxProblems.
                if(countV < maxProblems && dirX < 1 && extraPatients[i][69] < 4 && extraPatients[i][43] >= 0 && extraPatients[i][44] > 0)
                {
                    extraPatients[i][44]--;
                    if(extraPatients[i][44] <= 0)
                    {
                        extraPatients[i][44] = 1;
                        if(helpEnabled)
                        {
                            if(!disabledRooms[20])
                            {
                                extraPatients[i][44] = 2;
                                if(i == 0 && !disabledRooms[16] && !buttonHeld[0] && idleTimer2 == 0 && tryUnlockHelp(16))
                                {
                                    ++idleTimer2;
                                    extraPatients[i][44] = 1;
                                }
                            }
                            else if(exitIndex == 0)
                            {
                                extraPatients[i][44] = 2;
                                if(i == 2 && lockTimer == 0)
                                {
                                    lockTimer = 1;
                                    extraPatients[i][44] = 1;
                                }
                            }
                        }
                        if(extraPatients[i][44] <= 1)
                        {
                            if(canQueueEvent(512))
                            {
                                System.out.println("problem message added");
                                eventQueue[outputCount++] = extraPatients[i][31];
                                eventQueue[outputCount++] = extraPatients[i][32];
                                ++countV;
                                ++dirX;
                                cursorX = 0;
                                extraPatients[i][44] = 0;
                                alertPending = true;
                            }
                        }
                        else extraPatients[i][44] = 1;
                    }
                }
            }
            ++i;
        }
        // Once the cap is reached, every pending countdown restarts from its cost tier. The
        // entries the tutorial is holding back (entry 2 before the first step, entry 0 before help
        // 20) are left as they are.
        if(countV >= maxProblems || dirX >= 1)
        {
            for(int k = 0; k < patientCount; ++k)
            {
                if(extraPatients[k][44] > 0 && (!helpEnabled || (exitIndex != 0 || k != 2) && (disabledRooms[20] || k != 0)))
                {
                    extraPatients[k][44] = GameScreen.slotCostTier(extraPatients[k][43]);
                }
            }
        }
        npcState = 0;
        npcIndex = 0;
    }

    /**
     * Appends the game date and time to the text buffer.
     */
    static void appendDateTime()
    {
        if(bgHeight < 10) GameCanvas.textBuffer.append('0');
        GameCanvas.textBuffer.append(bgHeight);
        GameCanvas.textBuffer.append(' ');
        // The month name is looked up by bgColor - 1, so the month must be 1 to 12.
        GameCanvas.textBuffer.append(labels[131][bgColor - 1]);
        GameCanvas.textBuffer.append(' ');
        // This appends the digit 0, giving for example "05 <month> 09:07".
        if(bgWidth < 10) GameCanvas.textBuffer.append(0);
        GameCanvas.textBuffer.append(bgWidth);
        GameCanvas.textBuffer.append(':');
        if(bgY < 10) GameCanvas.textBuffer.append(0);
        GameCanvas.textBuffer.append(bgY);
    }

    private static void showDateAndReport()
    {
        GameCanvas.textBuffer.setLength(0);
        appendDateTime();
        selectStyle(1);
        GameCanvas.measureText(font);
        TextStyle.alignment = 1;
        // The text is placed so its bottom edge sits at 147.
        GameCanvas.drawText(font, 64, 147 - font.cellHeight);
    }

  private static boolean checkEndOfDay() {
    // While the report (87) or screen 34 is open, the day is not settled again.
    if (animState == 87)
      return false;
    if (animState == 34)
      return false;
    if (bgWidth < 21) {
      return false;
    } else {
      // Wages are settled before the bankruptcy test so that today's costs count. At level 0 the
      // limit is -10000, and funds of exactly -10000 already end the game.
      settleDay();
      // Saved before switching so the report can return here when closed.
      enemyStatus = animState;
      if (funds <= GOLD_TABLE[levelIndex])
        processCommand(34);
      else {
        GameScreen.playSound(2);
        GameScreen.openScreen(87);
        animState = 87;
        buildReportMenu();
      }
      return true;
    }
  }

  static void placePanel(boolean draw) {
    // Centers the panel on a 128 pixel wide area. The subtraction binds tighter than the shift, so
    // a width of 100 gives 14.
    originX = 128 - panels[0][12].width >> 1;
    originY = 0;
    if (draw) {
      GameCanvas.drawImage(panels[0][12], originX, originY);
    }
  }

  private static void drawInfoScreen() {
    selectStyle(1);
    placePanel(true);
    int y = originY;
    y += 85;
    TextStyle.alignment = 0;
    GameScreen.drawTextListAll(messages[153], 0, messages[153].length, 17, y, 93, font.color);
    drawDialog(5, -1);
    if (hasFlag(65584)) {
      GameCanvas.pressedKeys = 0;
      GameScreen.openScreen(95);
      animState = 95;
    }
  }

  private static void deleteSave() {
    try {
      RecordStore.deleteRecordStore("8bithospv14");
      debugMode = false;
      setupBonusMenu(false);
    } catch (Exception exception) {}
  }

  private static void buildReportMenu() {
    // Patients who are neither gone, dead nor cured.
    npcCount = countL - bonus2 - countK - countG;
    for (int i = 0; i < menuItems.length; i++) {
      menuItems[i] = -1;
    }
    eventIndex = 0;
    menuLength = 0;
    menuItems[menuLength++] = 48;
    chestIndex = 0;
    npcIndex = 0;
    // The page tabs must stay contiguous after this start index, because drawing finds the row as
    // selection - discoveredPageStart.
    chestState = menuLength;
    for (int i = 0; i < rowMenu.length; ++i) {
      for (int j = 0; j < rowMenu[i].length; ++j) {
        rowMenu[i][j] = -1;
      }
    }
    int found = 0;
    for (int disease = 0; disease < 32; ++disease) {
      if (illnessTable[disease][7] == 1) {
        // Each row of discoveredPages is one page. With rows of 3 and 7 marked diseases, rows 0 to
        // 2 are filled and three 152 tabs are added. The grid needs room for all 32 diseases.
        int row = found / rowMenu[0].length;
        int col = found % rowMenu[0].length;
        rowMenu[row][col] = disease;
        // every new row of the grid opens a new page in the menu
        if (col == 0) {
          menuItems[menuLength] = 152;
          ++chestIndex;
          ++menuLength;
        }
        ++found;
      }
    }
    // Tab order is totals, discovered pages, disease pages, finance (-1), statistics (-2), then
    // requirement codes on the report screen.
    menuLength = fillRoomMenu(true, menuLength);
    menuItems[menuLength++] = -1;
    menuItems[menuLength++] = -2;
    if (animState == 87)
      menuLength = appendRequirementCodes(menuLength, menuItems, menuCodes, true);
    eventIndex = 0;
    closeHospital(true);
  }

  /**
   * With flag set, only diseases marked in field 7 are listed. Otherwise every disease of the
   * current level is listed. One 164 tab is added per row of diseasePages.
   */
  private static int fillRoomMenu(boolean flag, int l) {
    npcIndex = 0;
    for (int i = 0; i < chestGrid.length; ++i) {
      for (int j = 0; j < chestGrid[i].length; ++j) {
        chestGrid[i][j] = -1;
      }
    }
    npcState = l;
    int found = 0;
    // level indexes diseasesPerLevel, which has 12 entries, so level must stay within 0..11.
    for (int disease = 0; disease < LEVEL_TABLE[levelIndex]; ++disease) {
      if (!flag || illnessTable[disease][7] != 0) {
        int row = found / chestGrid[0].length;
        int col = found % chestGrid[0].length;
        chestGrid[row][col] = disease;
        if (col == 0) {
          menuItems[l] = 164;
          ++l;
          ++npcIndex;
        }
        ++found;
      }
    }
    return l;
  }

  private static void drawDiseasePage() {
    int x = originX + 14;
    int y = originY + 54;
    GameCanvas.textBuffer.setLength(0);
    GameCanvas.textBuffer.append(labels[164][0]);
    GameCanvas.drawText(font, x, y);
    y += 10;
    for (int k = 0; k < chestGrid[eventIndex - npcState].length; ++k) {
      int disease;
      if ((disease = chestGrid[eventIndex - npcState][k]) == -1) {
        // An empty slot always draws at the same fixed height, whichever slot it is.
        int emptyY = originY + 89;
        y = GameScreen.drawLines(messages[97], x, emptyY, 7);
      } else {
        int cause = diagnosisTable2[disease][1];
        int causePrefix = diagnosisTable2[disease][0];
        int cure = assignedRecords[disease][1];
        // Stored levels are 0-based, and the player sees them plus one.
        int cureLevel = ObjectData.maxLevels[cure] + 1;
        int icon;
        if ((icon = hpBuffer[disease]) != -1) {
          int figure = 3;
          if (diagnosisTable[disease][0] == 1)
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
        if (chestFlags[disease]) {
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

  private static void drawScreen() {
    int count = menuLength;
    int left = bonus2;
    int died = countK;
    int cured = countG;
    int failed = countH;
    // On the report screen every patient not yet cured counts as failed, including those still in
    // the hospital.
    if (animState == 87)
      failed = countL - cured;
    GameCanvas.textBuffer.setLength(0);
    GameCanvas.textBuffer.append(messages[37][0]);
    GameCanvas.textBuffer.append(' ');
    GameCanvas.textBuffer.append(bgScale);
    GameScreen.drawPageHeader(menuItems, count);
    int x = originX;
    x += 14;
    int y = originY + 75;
    if (menuItems[eventIndex] == -1) {
      int top = originY + 54;
      int trend = 0;
      if (fundsIn < fundsOut)
        trend = 1;
      if (fundsIn > fundsOut)
        trend = 2;
      y = GameScreen.drawTextListAll(messages[101], trend, 1, x, top, 80, 7);
      y += 14;
      printPrefixed(102, separatorChar, fundsIn, x, y);
      y += 14;
      printPrefixed(103, separatorChar, fundsOut, x, y);
      y += 14;
      printPrefixed(104, separatorChar, funds, x, y);
    }
    if (menuItems[eventIndex] == -2) {
      int top = originY + 54;
      int totalY = GameScreen.drawLines(messages[141], x, top, 7);
      TextStyle.alignment = 2;
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(countL);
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
      GameCanvas.textBuffer.append(npcCount);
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
    if (menuItems[eventIndex] == 48)
      drawTotals();
    if (menuItems[eventIndex] == 152) {
      int disease;
      for (int k = 0; k < rowMenu[eventIndex - chestState].length
          && (disease = rowMenu[eventIndex - chestState][k]) != -1; ++k) {
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(labels[85][disease]);
        GameCanvas.drawText(font, x, y);
        y += 7;
      }

    }
    if (menuItems[eventIndex] == 164)
      drawDiseasePage();
    paint(x, y, menuItems);
    if (hasFlag(32772) && eventIndex > 0)
      --eventIndex;
    if (hasFlag(131080) && eventIndex < count - 1)
      ++eventIndex;
    int dialog = 28;
    // Confirming on the last tab closes the report and restores the saved screen. Confirming on
    // any other tab moves to the next one.
    if (eventIndex == count - 1) {
      dialog = 5;
      if (hasFlag(65584)) {
        redrawNeeded = true;
        if (animState == 87) {
          GameCanvas.pressedKeys = 0;
          GameScreen.openScreen(enemyStatus);
          animState = enemyStatus;
          advanceDay();
          resetMonthly();
          countVisible();
          GameScreen.resetScrollState();
          GameScreen.refreshRoomLinks();
          queueDeadPatients();
        }
      }
    } else if (hasFlag(65584)) {
      ++eventIndex;
    }
    drawDialog(dialog, -1);
  }

  private static void settleDay() {
    computeDailyCosts();
    increaseFunds(pendingIncome);
    reduceFunds(costTotal);
    // pendingCosts is not cleared here because computeDailyCosts rebuilds it at the start of each
    // settlement.
    pendingIncome = 0;
  }

  private static int addRoomFloor(int i) {
    int type = extraPatients[i][21];
    // Daily wage is base plus rate times (fields 62 + 35 minus the type's field 2). Base 100, rate
    // 10, 3 + 2 - 1 gives 140. The result goes below base when the sum is under the type value.
    return ageGroups[type][0] + ageGroups[type][1] * (extraPatients[i][62] + extraPatients[i][35] - flagTable[type][2]);
  }

  static void reduceFunds(int i) {
    System.out.println((new StringBuffer()).append("reduceFunds: ").append(i).toString());
    funds -= i;
    fundsOut += i;
    // Fires only when this call takes funds from zero or more to below zero. For example, 500
    // minus 800 gives -300, and -300 + 800 is still at least 0.
    if (funds < 0 && funds + i >= 0)
      tryUnlockHelp(30);
  }

  static void increaseFunds(int i) {
    System.out.println((new StringBuffer()).append("increaseFunds: ").append(i).toString());
    funds += i;
    fundsIn += i;
    // Checked on every increase once funds reach 500000, not only when crossing it.
    if (funds >= 0x7a120)
      unlockGoal(5);
  }

  private static void computeDailyCosts() {
    costTotal = 0;
    categoryCounts[4] = 0;
    // Slot 4 of costBreakdown holds only the wage total, and the other slots are left untouched.
    for (int i = 0; i < patientCount; i++)
      categoryCounts[4] += addRoomFloor(i);

    costTotal += categoryCounts[4];
  }

  private static void resetRoomFlags() {
    for (int i = 0; i < floorCount; ++i) {
      for (int j = 0; j < roomData[i].length; ++j) {
        roomData[i][j][5] = 1;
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
              int objectType = getDataValueAt(k, 0, floor, room);
              int objectX = getDataValueAt(k, 1, floor, room);
              int objectY = getDataValueAt(k, 2, floor, room);
              int objectWidth = ObjectData.objectDefs[objectType][3];
              int objectHeight = ObjectData.objectDefs[objectType][4];
              if (objectY <= row && objectY + objectHeight > row && objectX <= col && objectX + objectWidth > col)
                ++occupied;
            }

            for (int k = 0; k < patientCount; ++k)
              if (extraPatients[k] != person && extraPatients[k][0] == floor && extraPatients[k][1] == room && extraPatients[k][3] == col
                  && extraPatients[k][4] == row)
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
    if (helpEnabled && buttonHeld[0])
      return false;
    // Spawning stops once the quota is met, once the 30 patient slots are full, or while field 3
    // of room 0 on floor 0 is above 4.
    if (budgetBonus <= countL)
      return false;
    if (activePatients >= 30)
      return false;
    if (roomData[0][0][3] > 4)
      return false;
    patients[activePatients][0] = 0;
    patients[activePatients][1] = 0;
    dispatchEvent(patients[activePatients], 6);
    patients[activePatients][31] = -1;
    patients[activePatients][30] = 1;
    patients[activePatients][7] = -1;
    patients[activePatients][22] = 3;
    countThresholdsPassed();
    int maxDisease = LEVEL_TABLE[levelIndex] - 1;
    // a disease not seen before is only taken while fewer than 8 new ones have appeared
    while (true) {
      patients[activePatients][21] = randomInRange(0, maxDisease);
      if (illnessTable[patients[activePatients][21]][6] != 0)
        break;
      if (delayCount < 8) {
        delayCount++;
        break;
      }
    }
    // Counts spawns per disease. A non-zero count is what lets the loop above accept a disease
    // without using up a new disease allowance.
    illnessTable[patients[activePatients][21]][6]++;
    int hasDoctor = 0;
    for (int i = 0; i < patientCount; i++)
      if (extraPatients[i][21] == 0 && extraPatients[i][7] != -1)
        hasDoctor = 1;

    // The disease is marked in field 7 only when no staff member of type 0 has field 7 other than
    // -1. buildReportMenu later lists the diseases marked this way.
    if (hasDoctor == 0)
      illnessTable[patients[activePatients][21]][7] = 1;
    int look = diagnosisTable[patients[activePatients][21]][0];
    patients[activePatients][44] = look;
    if (look == 0) {
      int variant = diagnosisTable[patients[activePatients][21]][1];
      int sprite = 0 + variant;
      if (variant >= 2)
        sprite = 67;
      // Sprite ids are figure << 7 plus frame + 1, so 384 = 3 << 7 and 640 = 5 << 7. Variant 1 on
      // look 0 gives 384 + 1 + 1 = 386, and any variant of 2 or more uses frame 67.
      patients[activePatients][25] = 384 + sprite + 1;
    } else {
      int variant = diagnosisTable[patients[activePatients][21]][1];
      int sprite = 2 + variant;
      if (variant >= 2)
        sprite = 67;
      patients[activePatients][25] = 640 + sprite + 1;
    }
    patients[activePatients][35] = randomInRange(0, 5);
    patients[activePatients][2] = 0;
    patients[activePatients][36] = 0;
    // Field 29 keeps the slot index, and field 42 the zero-based serial taken before patientsTotal
    // grows.
    patients[activePatients][29] = activePatients;
    patients[activePatients][45] = 0;
    patients[activePatients][37] = 0;
    patients[activePatients][38] = 0;
    patients[activePatients][43] = 0;
    patients[activePatients][39] = 0;
    patients[activePatients][40] = 0;
    patients[activePatients][41] = 0;
    System.out.println((new StringBuffer()).append("PATIENT [").append(countL).append("] CREATED: ")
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
      if (setPatientState(activePatients, 1))
        celebCountdown = -1;
    } else {
      celebCountdown--;
    }
    System.out.println(celebCountdown);
    walkPatientTo(activePatients, 0, 0, 1, 5);
    patients[activePatients][42] = countL;
    activePatients++;
    combo++;
    countL++;
    return true;
  }

  private static boolean setPatientState(int i, int j) {
    if (j == 1) {
      // A celebrity needs fame, an hour before 17, no current celebrity, the tutorial hint already
      // shown, a disease whose cure field 1 is 0, and a free marker.
      if (bonusTimer > 0 && bgWidth < 17 && celebCreated < 1) {
        if (helpEnabled && !disabledRooms[1])
          return false;
        if (assignedRecords[patients[i][21]][1] == 0 && addCelebrity(i)) {
          patients[i][40] = 1;
          int look = 3;
          if (patients[i][44] == 1)
            look = 5;
          // Same sprite id scheme as at spawn. Figure 3 gives (3 << 7) + 67 + 1 = 452.
          patients[i][25] = (look << 7) + 67 + 1;
          celebCreated++;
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
    if (i < 0 || celebCount >= 10)
      return false;
    celebTable[celebCount][8] = patients[i][0];
    celebTable[celebCount][9] = patients[i][1];
    celebTable[celebCount][0] = patients[i][3] - 1;
    celebTable[celebCount][1] = patients[i][4];
    celebTable[celebCount][2] = 0;
    celebTable[celebCount][3] = 0;
    celebTable[celebCount][4] = 0;
    celebTable[celebCount][5] = i;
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
                celebTable[hazard][7] += frameDelta;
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
                    for (int candidate = 0; candidate < patientCount; candidate++) {
                        if (isJanitorFree(candidate)) {
                            freeStaff = candidate;
                            break;
                        }
                    }
                    // With no free janitor the hazard stays waiting and its timer keeps running,
                    // so dispatch is retried on the next update.
                    if (freeStaff != -1) {
                        extraPatients[freeStaff][6] = hazard;
                        extraPatients[freeStaff][5] = 1;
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
            celebTable[hazard][7] += frameDelta;
            if (celebTable[hazard][7] >= 180) {
                celebTable[hazard][7] = 0;
                celebTable[hazard][6]++;
                if (celebTable[hazard][6] >= 3) {
                    celebTable[hazard][6] = 0;
                    celebTable[hazard][4] = 3;
                    // Clears are counted up to 25. Once the count has reached 25, each further
                    // clear unlocks achievement 6.
                    if (alertLevel < 25) {
                        alertLevel++;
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
        if (extraPatients[member][21] == 3) {
            if (extraPatients[member][5] == 1) {
                return true;
            }
            if (extraPatients[member][5] == 0 && extraPatients[member][13] == 15) {
                int floor = extraPatients[member][23];
                int room = extraPatients[member][24];
                if (roomData[floor][room][0] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean walkPatientTo(int patient, int floor, int room, int x, int y) {
        return isNearMatching(patients[patient], floor, room, x, y, 1);
    }

    private static void updatePatients() {
        // In scenario 30 an event timer is armed with a random 900 to 1200 ticks. It fires when
        // less than one tick step remains, then rearms on the next call.
        if (animState == 30) {
            if (alarmTimer2 < 0) {
                alarmTimer2 = randomInRange(900, 1200);
            } else if (alarmTimer2 < frameDelta) {
                spawnPatient();
                alarmTimer2 = -1;
            } else {
                alarmTimer2 -= frameDelta;
            }
        }
        for (int patient = 0; patient < activePatients; patient++) {
            tickPatient(patient);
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
            if (bedSlots[floor][room][7 + pairedSlot * 12] >= 0) {
                return false;
            }
            int occupant;
            if ((occupant = bedSlots[floor][room][7 + pairedSlot * 12]) == -1) {
                int offset = 0;
                int other = 0;
                while (other < roomData[floor][room][1]) {
                    if (other != pairedSlot && bedSlots[floor][room][0 + offset] == 7 && bedSlots[floor][room][7 + offset] != -1) {
                        // The linked record lies two records (24 ints) after this one; its field
                        // 11 indexes into that record's queue.
                        int linkedOffset = offset + 24;
                        int queueIndex;
                        if ((queueIndex = bedSlots[floor][room][11 + linkedOffset]) == -1) {
                            freeRoom(floor, room, slot);
                            tryAssignRoom(8, 1, patient, 7, floor, room);
                            return true;
                        }
                        int linkedPatient = bedSlots[floor][room][queueIndex + linkedOffset];
                        if (patients[linkedPatient][30] < 3) {
                            freeRoom(floor, room, slot);
                            tryAssignRoom(8, 1, patient, 7, floor, room);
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
    private static void removeTileObject(int floor, int room, int index) {
        if (index >= roomData[floor][room][3]) {
            return;
        }
        roomData[floor][room][3]--;
        int last = roomData[floor][room][3];
        int target = index;
        int base;
        int ownerIndex = (base = STATE_SIX * target) + STATE_FIVE;
        int owner;
        // Staff who owned the removed object lose their link and go back to state 6.
        if ((owner = entityTiles[floor][room][ownerIndex]) != -1) {
            extraPatients[owner][6] = -1;
            dispatchEvent(extraPatients[owner], 6);
        }
        if (last != target) {
            // Move the last object record into the freed place
            System.arraycopy(entityTiles[floor][room], last * STATE_SIX, entityTiles[floor][room], target * STATE_SIX, STATE_SIX);
            int movedOwner;
            // ownerIndex still points at the target record, which now holds the moved object, so
            // this reads the moved object's owner.
            if ((movedOwner = entityTiles[floor][room][ownerIndex]) != -1) {
                extraPatients[movedOwner][6] = target;
            }
        }
        if (floor == activeClass && room == curCol2) {
            int previousFloor = activeClass;
            activeClass = -1;
            GameScreen.enterRoom(previousFloor, curCol2, false);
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
            if (!hasType(32, floor, room)) {
                roomData[floor][room][4] += frameDelta;
            }
        }
        // After 43200 ticks a new object is tried at the patient's position. The timer resets only
        // when placement succeeds, so a blocked room retries on every update.
        if (canPlace && roomData[floor][room][4] >= 43200 && (patient[5] == 0 || patient[5] == 6 || patient[5] == 1 || patient[5] == 7)
                && tryPlaceObject(floor, room, patient[3], patient[4])) {
            roomData[floor][room][4] = 0;
            for (int member = 0; member < patientCount; member++) {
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
        if (bgScale <= 5) {
            return false;
        }
        int roomType;
        loadRoomInfo(roomType = roomData[floor][room][0], false);
        // Objects only go on the entry row, with x strictly between the room type's side limits.
        if (y == cursorY2 && x > roomLayouts[roomType][2] + 1 && x < roomLayouts[roomType][6] - 1 - roomLayouts[roomType][4] - 1) {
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
                int left = entityTiles[floor][room][offset + counter];
                int top = entityTiles[floor][room][offset + STATE_ONE];
                int width = entityTiles[floor][room][offset + STATE_TWO];
                int height = entityTiles[floor][room][offset + STATE_THREE];
                // Box overlap test; new objects are one tile high and as wide as their tile set.
                if (newX < left + width && newX + length > left && newY < top + height && newY + 1 > top) {
                    fits = 0;
                }
                index++;
                offset += STATE_SIX;
            }
            if (fits == 0) {
                return false;
            }
            int base = STATE_SIX * count;
            entityTiles[floor][room][base + counter] = newX;
            entityTiles[floor][room][base + STATE_ONE] = newY;
            entityTiles[floor][room][base + STATE_TWO] = length;
            entityTiles[floor][room][base + STATE_THREE] = 1;
            entityTiles[floor][room][base + STATE_FOUR] = tileSet;
            entityTiles[floor][room][base + STATE_FIVE] = -1;
            roomData[floor][room][3]++;
            if (floor == activeClass && room == curCol2) {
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
        int base = index * STATE_SIX;
        int width = entityTiles[floor][room][base + STATE_TWO];
        int height = entityTiles[floor][room][base + STATE_THREE];
        int left = entityTiles[floor][room][base + counter];
        int top = entityTiles[floor][room][base + STATE_ONE];
        int tileSet = entityTiles[floor][room][base + STATE_FOUR];
        int rowStart = 2 + bufferStride * top;
        int tile = 0;
        for (int row = 0; row < height; row++) {
            int cell = rowStart + left;
            for (int column = 0; column < width; column++) {
                pixelBuffer[cell++] = TileSets.objectTiles[tileSet][tile++] + 1536;
            }
            rowStart += bufferStride;
        }
    }

    static void redrawRoom() {
        for (int index = 0; index < roomData[activeClass][curCol2][3]; index++) {
            drawObject(index, activeClass, curCol2);
        }
        for (int slot = 0; slot < roomData[activeClass][curCol2][1]; slot++) {
            updatePatientPosition(slot);
        }
        drawBottomBar();
    }

    private static void tickPatient(int patient) {
        int floor = patients[patient][0];
        int room = patients[patient][1];
        // Field 41 makes this alert fire once per patient. Field 44 selects which alert bit is
        // raised, and the room's field 7 becomes 2.
        if (patients[patient][41] != 1 && patients[patient][40] == 1 && roomData[floor][room][0] == 4) {
            patients[patient][41] = 1;
            if (patients[patient][44] == 0) {
                GameScreen.pendingFlags |= 1;
            } else {
                GameScreen.pendingFlags |= 2;
            }
            roomData[floor][room][7] = 2;
            GameScreen.pendingPair[0] = floor;
            GameScreen.pendingPair[1] = room;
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
                finishPatient(patient);
                return;
            case 6:
                {
                    if (isAtEntrance(patient)) {
                        // A patient who has arrived on floor 0, room 0 snaps to its stored target
                        // position.
                        if (patients[patient][0] == 0 && patients[patient][1] == 0) {
                            patients[patient][3] = patients[patient][11];
                            patients[patient][4] = patients[patient][12];
                            return;
                        }
                        break;
                    }
                    if (activeClass == 0 && curCol2 == 0) {
                        break;
                    }
                    boolean pathFound;
                    if (pathFound = isDuplicateRecord(patients[patient])) {
                        isNearMatching(patients[patient], floor, room, patients[patient][3], patients[patient][4], 1);
                        break;
                    }
                    if (floor != activeClass || room != curCol2) {
                        placeRecord(patients[patient], floor, room, 1);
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
                        drawBottomBar();
                        return;
                    }
                    checkTreatmentSlot(patient);
                    return;
                }
            case 8:
                if (patients[patient][32] <= 0) {
                    if (activeClass == floor && curCol2 == room) {
                        GameScreen.playSound(1);
                    }
                    patients[patient][32] = 0;
                    patients[patient][36] = 0;
                    roomData[floor][room][2] = -1;
                    patients[patient][37] = 1;
                    chestFlags[patients[patient][21]] = true;
                    int illness = patients[patient][21];
                    if (diagnosisTable2[illness][0] >= 2) {
                        unlockGoal(4);
                    }
                    int attendingStaff = findAttendingStaff(patient);
                    System.out.println(new StringBuffer().append("PATIENT [").append(patients[patient][42])
                            .append("] HAS BEEN DIAGNOSED. floor: ").append(floor).append(", room: ").append(room).toString());
                    countUU++;
                    illnessTable[patients[patient][21]][3]++;
                    camY--;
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
                    countK++;
                    return;
                }
                break;
            case 9:
                if (patients[patient][32] <= 0) {
                    if (activeClass == floor && curCol2 == room) {
                        GameScreen.playSound(1);
                    }
                    patients[patient][32] = 0;
                    roomData[floor][room][2] = -1;
                    pendingIncome += skillSlots[patients[patient][21]];
                    menuCodes[patients[patient][21]]++;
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
                    if ((curedTypeMask & ~0) != -1) {
                        System.err.println(new StringBuffer().append("17261: ").append(patients[patient][21]).toString());
                        curedTypeMask |= 1 << patients[patient][21];
                        System.err.println(new StringBuffer().append("17263: ").append(curedTypeMask).append(",").append(-1)
                                .toString());
                        if ((curedTypeMask & ~0) == -1) {
                            enqueueSound(39, true, false);
                        }
                    }
                    illnessTable[patients[patient][21]][4]++;
                    illnessTable[patients[patient][21]][5]++;
                    countH++;
                    closedCount++;
                    // The cure count stops at 20000; achievement 0 unlocks on the fifth cure.
                    if (countG < 20000) {
                        countG++;
                        if (countG == 5) {
                            unlockGoal(0);
                        }
                    }
                    adjustMood(patient, attendingStaff, 8, false, true);
                    countP--;
                    patients[patient][43] = 0;
                    sendPatientHome(patients[patient]);
                    return;
                }
                break;
            case 11:
                retryRoomAssignment(patient);
                break;
            case 14:
                patients[patient][32] -= frameDelta;
                if (patients[patient][32] <= 0) {
                    patients[patient][32] = 0;
                    if (floor == activeClass && room == curCol2) {
                        stepPatient(patients[patient], 2);
                    }
                    int slot;
                    if ((slot = patients[patient][7]) >= 0) {
                        freeRoom(floor, room, slot);
                    }
                    dispatchEvent(patients[patient], 6);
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
            if (bedSlots[floor][room][offset + 0] == 8) {
                offset -= 24;
            }
            int member;
            if (isValidStaff(member = bedSlots[floor][room][offset + 7])) {
                int charisma = extraPatients[member][54];
                // Charisma values 4, 8, 16, 32, 64 map to OFFSETS_Y entries; for example 16 gives
                // level 2, a +2 patient change and +1 staff change.
                for (int level = 0; level < 5; level++) {
                    if (charisma == 4 << level) {
                        adjustMood(patient, member, OFFSETS_Y[level], false, false);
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
        return member >= 0 && member < patientCount;
    }

    private static void adjustMood(int patient, int member, int delta, boolean resetPositive, boolean notify) {
        if (member >= 0) {
            // Staff mood moves by half the delta, rounded down by the shift (-9 becomes -5), and
            // is kept in -10..20.
            extraPatients[member][42] = Math.max(Math.min(extraPatients[member][42] + (delta >> 1), 20), -10);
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
                bedSlots[floor][room][11 + offset] = -1;
                for (int queued = 0; queued < 3; queued++) {
                    bedSlots[floor][room][8 + queued + offset] = -1;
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
        if (minutesWorked < 0) {
            minutesWorked = 0;
        }
        updateRating();
    }

    /**
     * Stars are 1 plus one for each threshold strictly passed, at most 3; for example a score of
     * 30000 gives 3 stars.
     */
    static void updateRating() {
        animTimer = 1;
        if (animState != 87 && minutesWorked < 0) {
            minutesWorked = 0;
        }
        // A drop of 500 or more below the last history entry triggers event 29.
        if (minutesWorked - budgetHistory[budgetHistory.length - 1] <= -500) {
            tryUnlockHelp(29);
        }
        if (minutesWorked > budget) {
            // Only milestones crossed by this rise above the previous best count, so each message
            // is shown once.
            int milestoneReached = 0;
            for (int milestone = 0; milestone < EXP_TABLE.length; milestone++) {
                if (minutesWorked >= EXP_TABLE[milestone] && budget < EXP_TABLE[milestone]) {
                    milestoneReached = 1;
                }
            }
            budget = minutesWorked;
            if (milestoneReached != 0) {
                int messageId = 174;
                countThresholdsPassed();
                if (levelIndex == 3 || levelIndex == 8 || levelIndex == 10) {
                    messageId = 185;
                }
                enqueueSound(messageId, true, false);
            }
        }
        for (int threshold = 0; threshold < DAMAGE_TABLE.length; threshold++) {
            if (minutesWorked > DAMAGE_TABLE[threshold]) {
                animTimer++;
            }
        }
        if (animTimer > 3) {
            animTimer = 3;
        }
        // Distance is from the current score to the first milestone above the best. For example,
        // with best 12000 and score 11000 it is 20000 - 12000 + 1000 = 9000. It is -1 once the
        // best reaches 110000.
        nextScoreGoal = -1;
        for (int milestone = 0; milestone < EXP_TABLE.length; milestone++) {
            if (budget < EXP_TABLE[milestone]) {
                nextScoreGoal = EXP_TABLE[milestone] - budget;
                break;
            }
        }
        if (nextScoreGoal != -1) {
            nextScoreGoal += budget - minutesWorked;
        }
        if (budget >= EXP_TABLE[EXP_TABLE.length - 1] && !achievements[9]) {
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
        stepPatient(patient, 2);
        freeRoom(floor, room, patient[7]);
        patient[23] = 0;
        patient[24] = 0;
        if (floor == 0 && room == 0) {
            dispatchEvent(patient, 13);
            return;
        }
        int roomType;
        loadRoomInfo(roomType = roomData[floor][room][0], true);
        patient[11] = baseE;
        patient[12] = cursorY2;
        patient[13] = 13;
        dispatchEvent(patient, 0);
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
                  ++spawnIndex;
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
         int width = ObjectData.objectDefs[type][3];
         int height = ObjectData.objectDefs[type][4];
         int oldX = patient[3];
         int oldY = patient[4];
         // For a type-0 bed in mode 2, the patient goes left of the bed. If its previous tile
         // matches one of the three neighbour offsets, it uses the paired alternative offset
         // instead.
         if (type == 0) {
            if (mode == 2) {
               patient[3] = x - 1;

               for(int k = 0; k < 3; ++k) {
                  int nearX = x + ObjectData.seatOffsets[k << 1];
                  int nearY = y + ObjectData.seatOffsets[(k << 1) + 1];
                  if (nearX == oldX && nearY == oldY) {
                     patient[3] = x + ObjectData.useOffsets[k << 1];
                     patient[4] = y + ObjectData.useOffsets[(k << 1) + 1];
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
         if (((sides = ObjectData.objectDefs[type][2]) & 8) != 0) {
            patient[4] = y + height;
         } else if ((sides & 4) != 0) {
            patient[4] = y - 1;
         } else {
            if ((sides & (1 | 2)) == 0) {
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
            redrawRoom();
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
                     GameScreen.addStaffOrMove(floor, room, bed, patients[patient], eventType, patient, 2);
                     return true;
                  }

                  chosen = bed;
                  break;
               }
            }
         }
      }

      if (chosen != -1) {
         GameScreen.addStaffOrMove(floor, room, chosen, patients[patient], eventType, patient, 2);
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

      GameScreen.snapOrStep(patients[patient], assignedRoom, 2);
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

               redrawRoom();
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
      int lineStep = font.cellHeight + 1;
      placePanel(redrawNeeded);
      int top = originY;
      int textHeight;
      // Text fits in 55 pixels minus two line steps. For example, cellHeight 8 gives step 9,
      // textHeight 37 and 4 visible lines.
      int visibleLines = (textHeight = 55 - (lineStep << 1)) / font.cellHeight;
      if (flagO) {
         flagO = false;
         GameScreen.playSound(cursorMode);
      }

      if (redrawNeeded) {
         TextStyle.alignment = 1;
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

               TextStyle.alignment = 2;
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

               TextStyle.alignment = 0;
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

      TextStyle.alignment = 0;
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

	private static void showHelpIfNeeded() {
		// Help 5 is offered only when the current entry's field 3 is positive.
		if (helpEnabled && roomData[activeClass][curCol2][3] > 0) {
			tryUnlockHelp(5);
		}
	}

	private static void runHelpSequence() {
		clearMenu2(100);
		if (!helpEnabled) {
			return;
		}
		buttonHeld[0] = !disabledRooms[23];
		buttonHeld[1] = (disabledRooms[17] && !disabledRooms[19])
			|| (disabledRooms[24] && !disabledRooms[31]);

		// Each step in this chain checks one progress condition. The first one not met picks the
		// disableItems code and returns, so the order sets which hint shows.
		if (buttonHeld[0]) {
			if (!disabledRooms[0]) {
				if (tryUnlockHelp(0)) {
					disableItems(100, -1, -1, 0x54);
					alertPending = false;
					return;
				}
			} else if (!flagsB[0]) {
				disableItems(100, -1, -1, 0x54);
				return;
			} else if (hitPoints <= 0) {
				disableItems(100, -1, -1, 0x66);
				return;
			} else if (!disabledRooms[3]) {
				disableItems(100, -1, -1, 0xffffffff);
				return;
			} else if (goalTimer <= 0) {
				disableItems(100, -1, -1, 0x8a);
				return;
			} else if (!disabledRooms[7]) {
				disableItems(100, -1, -1, 0xffffffff);
				return;
			} else if (!disabledRooms[14]) {
				disableItems(100, -1, -1, 0x66);
				return;
			} else if (!disabledRooms[4]) {
				disableItems(100, -1, -1, 0xffffffff);
				return;
			} else if (requiredC <= 0) {
				disableItems(100, -1, -1, 0x8a);
				return;
			} else if (!disabledRooms[8]) {
				disableItems(100, -1, -1, 0xffffffff);
				return;
			} else if (boostTimer <= 0) {
				disableItems(100, -1, -1, 0x66);
				return;
			} else if (buttonHeld[0]) {
				disableItems(100, -1, -1, 0xffffffff);
				if (disabledRooms[9] && !disabledRooms[23]) {
					cursorTarget = curCol2;
					dirty2 = true;
					return;
				}
			}
		} else {
			// Help 17 becomes available only after help 16 has been shown.
			if (disabledRooms[16] && !disabledRooms[17]) {
				if (tryUnlockHelp(17)) {
					eventQueue[outputCount++] = extraPatients[0][31];
					eventQueue[outputCount++] = extraPatients[0][32];
					buttonHeld[1] = true;
				}
			}
			if (disabledRooms[19] && !disabledRooms[26]) {
				clearMenu2(100);
				return;
			}
			if (buttonHeld[1]) {
				disableItems(100, -1, -1, 0x66);
			}
		}
	}

	private static void countEntriesByType(int room) {
		for (int type = 0; type < 10; type++) {
			cellValues[type] = 0;
			for (int entry = 0; entry < roomData[room].length; entry++) {
				// Uses the same counting rule as refreshEntryLabels, but for one room only.
				if (roomData[room][entry][0] == type
					&& (type == 2 || type == 1 ? roomData[room][entry][1] > 0 : true)) {
					cellValues[type]++;
				}
			}
		}
	}

	static void refreshEntryLabels() {
		int type;

		for (type = 0; type < 10; type++) {
			cellValues[type] = 0;
		}
		// Counters are reset once, so item numbering runs across all rooms, not per room.
		for (int c = 0; c < cachedCounts.length; c++) {
			cachedCounts[c][1] = 0;
		}
		for (int room = 0; room < floorCount; room++) {
			for (int entry = 0; entry < roomData[room].length; entry++) {
				// Types 1 and 2 count only when their slot count in field 1 is positive; every
				// other type always counts.
				if ((type = roomData[room][entry][0]) == 2 || type == 1
					? roomData[room][entry][1] > 0 : true) {
					cellValues[type]++;
					GameCanvas.textBuffer.setLength(0);
					GameCanvas.textBuffer.append(labels[bufferA2[type]][0]);
					if (type != 0) {
						GameCanvas.textBuffer.append(' ');
						GameCanvas.textBuffer.append(cellValues[type]);
					}
					// For types 1 and 2, each slot whose code matches an item counter replaces the
					// label with that item's name and running count. The last matching slot wins.
					if (type == 1 || type == 2) {
						for (int slot = 0, offset = 0; slot < roomData[room][entry][1]; slot++, offset += 12) {
							int code = bedSlots[room][entry][(0) + offset];
							for (int k = 0; k < cachedCounts.length; k++) {
								if (code == cachedCounts[k][0]) {
									GameCanvas.textBuffer.setLength(0);
									GameCanvas.textBuffer.append(labels[cachedCounts[k][2]][0]);
									GameCanvas.textBuffer.append(' ');
									GameCanvas.textBuffer.append(++cachedCounts[k][1]);
								}
							}
						}
					}
					entryLabels[room][entry] = GameCanvas.textBuffer.toString();
				}
			}
		}

		System.gc();
	}

	static void addHealth(int row, int amount){
		extraPatients[row][59] += amount;
		clampHealthAndSync(row);
	}
	private static void removeHealth(int row, int amount){
		int before = extraPatients[row][59];

		extraPatients[row][59] -= amount;
		clampHealthAndSync(row);

		// Queues only when health crosses down through 0x14, measured after clamping. For example,
		// 25 to 15 queues, but 15 to 10 does not.
		if(before > 0x14 && extraPatients[row][59] <= 0x14){
			if(canQueueEvent(32768)){
				eventQueue[outputCount++] = extraPatients[row][31];
				eventQueue[outputCount++] = extraPatients[row][32];
			}
		}
	}
	static void clampHealthAndSync(int row) {
		final int linked;
		// Rows with no link target return before clamping, so their health is left as it is.
		if ((linked = getLinkTarget(row)) < 0) {
			return;
		}

		if(extraPatients[row][59] <= 0){
			extraPatients[row][59] = 0;
		}

		// Caps health at the last level. A value between the second-to-last and last level snaps
		// down to the second-to-last, e.g. with levels ending {50, 100}, 75 becomes 50 and 120
		// becomes 100.
		if(extraPatients[row][59] >= bufferA[bufferA.length-1]){
			extraPatients[row][59] = bufferA[bufferA.length-1];
		}else if(extraPatients[row][59] >= bufferA[bufferA.length-2]){
			extraPatients[row][59] = bufferA[bufferA.length-2];
		}

		// Field 0x36 becomes 4 << (level+1) for the highest level reached. With health at or above
		// levels[0] and levels[1] but below levels[2], it becomes 16; below every level it stays
		// 4.
		extraPatients[row][0x36] = 0x4;
		for(int level = 0; level < bufferA.length; level++){
			if(extraPatients[row][0x3B] >= bufferA[level]){
				extraPatients[row][0x36] = (0x4)<<(level+1);
			}
		}

		// Mirrors the clamped health and its derived value onto the linked row so both halves of
		// the pair agree.
		extraPatients[linked][0x36] = extraPatients[row][0x36];
		extraPatients[linked][0x3B] = extraPatients[row][0x3B];
	}
	static int getHalfStat(int x, int y) {
		return ObjectData.costs[x][y] >> 1;
	}
	static boolean testBit(int bit, int flags) {
		if (bit >= 31) {
			return false;
		}

		// Bits 31 and above always report false, so the sign bit of flags is never tested.
		return (1 << bit & flags) != 0 ? true : false;
	}
	private static void resetSelection() {
		fillRoomMenu(false, 0);
		firstRow = 0;
		cursorIndex = 0;
	}
	private static void drawRoomList() {
		// The page under the cursor is drawn as a disease page of the report.
		eventIndex = cursorIndex;
		drawDiseasePage();
	}
	private static void handleMenuInput() {
		GameCanvas.textBuffer.setLength(0);
		GameScreen.drawPageHeader(null, 32);
		drawRoomList();
		drawDialog(-1, 6);

		if (hasFlag(32772)) {
			if (cursorIndex > 0) {
				cursorIndex--;
			}
		}

		if (hasFlag(131080)) {
			// The cursor stops at 31.
			if (cursorIndex < 31) {
				cursorIndex++;
			}
		}

		if (hasFlag(64)) {
			processCommand(0);
		}
	}
	private static void buildVisibleList() {
		cursorIndex = 0;
		endingState = 0;
		endingIndex = 0;
		// Lists every patient except the selected one whose pairScore is not -1, and restarts the
		// selection at the first entry.
		for (int i = 0; i < patientCount; i++) {
			int score;
			if (i != itemCount && (score = pairScore(i, itemCount)) != -1) {
				endingItems[endingIndex] = i;
				endingFlags[endingIndex] = 1;
				endingIndex++;
			}
		}
	}
	private static void drawDetailScreen() {
		int x,
		 y,
		 iconWidth,
		 iconHeight,
		 idleCount,
		 k;
		final int item = itemCount;

		GameCanvas.textBuffer.setLength(0);

		if (endingIndex > 0) {
			final int sel = endingItems[endingState];
			appendItemName(sel);
			GameScreen.drawPageHeader(NPC_EXTRA, NPC_EXTRA.length);

			x = originX + 85;
			y = originY + 83;
			iconWidth = 16;
			iconHeight = 32;
			System.out.println("%%%%%%%%%%%%%%%%%%%%%%");
			GameScreen.drawPanel(x, y, iconWidth, iconHeight, extraPatients[sel][25], 4,
							 0, 0);

			x = originX + 14;
			y = originY + 54;

			if (endingIndex > 1) {
				final int arrowX = originX + 85 + 8;
				GameScreen.drawCursorIcon(2, 3, arrowX, originY + 83 - 5);
				GameScreen.drawCursorIcon(3, 2, arrowX, originY + 83 + 32 + 5);
			}

			GameCanvas.textBuffer.setLength(0);
			if (isActive(sel)) {
				int msg = 0x42;
				// A value in field 0x45 below 4 switches the heading to message 0x79.
				if(extraPatients[activeEntry][0x45] < 0x4){
					msg = 0x79;
				}

				GameCanvas.textBuffer.append(messages[msg][0]).append(':');
				GameCanvas.drawText(font, x, y);
				y += 7;
				GameCanvas.textBuffer.setLength(0);
				appendItemName(getLinkTarget(sel));
			} else {
				GameCanvas.textBuffer.append(messages[0x79][0]).append(':');
				GameCanvas.drawText(font, x, y);
				y += 7;
				GameCanvas.textBuffer.setLength(0);
				GameCanvas.textBuffer.append(messages[0x81][0]);
			}

			GameCanvas.drawText(font, x, y);
			y += 14;
			idleCount = 0;
			for (k = 0; k < 2; k++) {
				final int v = extraPatients[sel][45+k];

				// A negative value in fields 45 or 46 means nothing to list. When both are
				// negative, message 0x73 is shown instead.
				if (v >= 0) {
					y = GameScreen.drawTextListLines(messages[0], v, x, y, 65);
					idleCount++;
				}
			}
			if (idleCount == 0) {
				GameCanvas.textBuffer.setLength(0);
				GameCanvas.textBuffer.append(messages[0x73][0]);
				GameCanvas.drawText(font, x, y);
				y += 7;
			}
			TextStyle.alignment = 0;

			y += 14;
			final int kind = extraPatients[sel][36];
			GameCanvas.textBuffer.setLength(0);
			GameCanvas.textBuffer.append(messages[0x2a][0]);
			GameCanvas.drawText(font, x, y);

			y += 14;
			GameCanvas.textBuffer.setLength(0);
			// The kind in field 36 selects the row of messages[0x2b].
			GameCanvas.textBuffer.append(messages[0x2b][kind]);
			GameCanvas.drawText(font, x, y);

			drawDialog(4, 6);

			if (hasFlag(64)) {
				processCommand(0);
				return;
			}
			// The key bits are cleared from pressedKeys so later checks do not see the same press
			// again. The selection wraps at both ends.
			if (hasFlag(8193)) {
				GameCanvas.pressedKeys &= ~8193;
				endingState--;
				if (endingState < 0) {
					endingState = endingIndex - 1;
				}
				return;
			}
			if (hasFlag(524290)) {
				GameCanvas.pressedKeys &= ~524290;
				endingState++;
				if (endingState >= endingIndex) {
					endingState = 0;
				}
				return;
			}
			if (hasFlag(32772)) {
				if (cursorIndex > 0) {
					cursorIndex--;
				}
				return;
			}
			if (hasFlag(131080)) {
				if (cursorIndex < NPC_EXTRA.length-1) {
					cursorIndex++;
				}
				return;
			}
			// While help is on and help 19 is not yet shown, a row with a valid target that does
			// not match sel's room type is not linked. Help 28 is forced instead.
			if (hasFlag(65584)) {
				if(helpEnabled && !disabledRooms[19]){
					if (hasValidTarget(item) && !matchesSkill(item, sel)) {
						if(unlockHelp(28, true)){
							eventQueue[outputCount++] = extraPatients[item][43];
						}
						processCommand(84);
						return;
					}
				}

				// 0x10030 equals the 65584 tested above, so this consumes the confirm press.
				GameCanvas.pressedKeys &= ~0x10030;
				linkPair(item, sel);
				extraPatients[item][63] = 0;
				extraPatients[sel][63] = 0;

				if(helpEnabled && !disabledRooms[19]){
					if (tryUnlockHelp(19)) {
						ammo = 1;
						processCommand(0x1e);
						return;
					}
				}

				processCommand(0);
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

			drawDialog(-1, 6);
			if (hasFlag(64)) {
				processCommand(0);
				return;
			}
		}
	}
	static int appendRequirementCodes(int pos, int[] out, int[] flags, boolean useAlt) {
		int codeOn = 0xac;
		int codeOff = 0xad;
		if (useAlt) {
			codeOn = 0x66;
			codeOff = 0x67;
		}else if (bgScale <= 1) {
			return pos;
		}
		if (categoryCounts[0] > 0) {
			out[pos++] = codeOn;
		}
		bonusStart = pos;
		gridRows = 0;
		for (int r = 0; r < doorGrid.length; r++) {
			for (int c = 0; c < doorGrid[r].length; c++) {
				doorGrid[r][c] = -1;
			}
		}

		int n = 0;
		// Set flags are placed row-major into doorGrid, and one codeOn is emitted per started row.
		// The number of set flags must not exceed doorGrid's cells. For example, 4 columns and 6
		// set flags give 2 rows.
		for (int k = 0; k < 32; k++) {
			if (flags[k] > 0) {
				int row = n / doorGrid[0].length;
				int col = n % doorGrid[0].length;
				doorGrid[row][col] = k;
				if (col == 0) {
					out[pos++] = codeOn;
					gridRows++;
				}
				n++;
			}
		}

		// At least one row is always reported, even when no flag is set.
		if (gridRows == 0) {
			out[pos++] = codeOn;
			gridRows = 1;
		}
		out[pos++] = codeOff;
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
		if (id == 7 && alertTimer != 1) {
			return false;
		}
		// Force re-shows an id already marked. Ids whose KEY_CODES entry is -1 need no queue
		// space.
		if (!disabledRooms[id] || force) {
			int ok = 0;
			if (KEY_CODES[id] == -1) {
				ok = 1;
				alertPending = true;
			} else if (canQueueEvent(4096)) {
				eventQueue[outputCount++] = id;
				ok = 1;
				alertPending = true;
			}
			if (ok != 0) {
				// Marked before runHelpSequence, which reads disabledRooms[23]. After this,
				// buttonHeld[0] is false there.
				disabledRooms[id] = true;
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
	private static void drawPageList() {
		int count = 3, 
		 y,
		 x,
		 rows = 3,
		 rightX;
		cursorIndex = firstRow / 3;

		// Ten goals are shown three per page. For example, pageStart 9 gives count 1.
		if(3 + firstRow > 10){
			count = 10 - firstRow;
		}

		if(3*count != 10){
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
		int idx = firstRow;
		for(int n = 0; n < count; n++, idx++) {
			final int boxY = y + pad;
			y = GameScreen.drawTextListAll(messages[46], idx, 1, x, y, rightX-1 - x, 7);
			y += 7;
			GameCanvas.drawRect(rightX, boxY, SpriteData.frames[7][2], SpriteData.frames[7][3], 0xffff0000);
			if(achievements[idx]){
				GameScreen.drawFrame(panels[0][0], 7, rightX, boxY, 0);
			}
		}

		drawDialog(-1, 6);
		if (hasFlag(32772)) {
			firstRow -= 3;
			if (firstRow < 0) {
				firstRow = 0;
			}
		} else if (hasFlag(131080)) {
			// Paging down only happens while goals remain past the current page.
			if (firstRow + count < 10) {
				firstRow += count;
			}
		} else if (hasFlag(64)) {
			replayStack();
		}
	}
	private static void initEntry(int room, int entry) {
		roomData[room][entry][1] = 0;
		roomData[room][entry][2] = -1;
		roomData[room][entry][3] = 0;
		roomData[room][entry][4] = 0;
		roomData[room][entry][5] = 0;
		roomData[room][entry][6] = 0;
		roomData[room][entry][7] = 0;
		// The entry type is restored from defaultEntryTypes by entry index, and field 2 is reset
		// to -1.
		roomData[room][entry][0] = stageRow[entry];
		clearRecordsAt(room, entry);
	}
	private static void clearRecordsAt(int room, int entry) {
		// Room 0, entry 0 is never cleared.
		if (room != 0 || entry != 0) {
			for (int i = activePatients - 1; i >= 0; i--){
				if (patients[i][0] == room && patients[i][1] == entry){
					dispatchEvent(patients[i], 6);
					moveToRoom(i, 0, 0);
				}
			}
			for (int i = patientCount - 1; i >= 0; i--){
				if (extraPatients[i][0] == room && extraPatients[i][1] == entry){
					// Rows whose field 21 is 2 also lose field 6 before being dispatched and
					// reset.
					if(extraPatients[i][21] == 2){
						extraPatients[i][6] = -1;
					}
					extraPatients[i][7] = -1;
					dispatchEvent(extraPatients[i], 1);
					initRecord(i, 0, 0);
				}
			}
		}
	}

	static void unlockGoal(int goal){
		// Goals 10 and above are ignored, and each reward is paid once.
		if(goal < 10 && !achievements[goal]){
			achievements[goal] = true;
			addScore(SPAWN_TABLE[goal], 4);

			if(canQueueEvent(524288)){
				eventQueue[outputCount++] = goal;
				alertPending = true;
			}

			// The sound plays only on the call that completes the last of the ten goals.
			for(int i = 0; i < achievements.length; i++){
				if(!achievements[i]){
					return;
				}
			}

			enqueueSound(62, true, false);
		}
	}
	/**
	 * Slot indexes scoreBySource and must be from 0 to 7.
	 */
	static void addScore(int amount, int slot){
		cursorHistory[slot] += amount;
		minutesWorked += amount;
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

		printLabel(182, bgScale, x, y);

		y += 14;
		nextY = GameScreen.drawLines(messages[56], x, y, 7);

		GameCanvas.textBuffer.setLength(0);
		GameCanvas.textBuffer.append(minutesWorked);

		TextStyle.alignment = 2;
		GameCanvas.drawText(font, originX+116, nextY);

		drawDialog(5, -1);

		// The saved game is deleted before processCommand(0xa1) runs.
		if (hasFlag(65584)) {
			deleteSave();
			processCommand(0xa1);
		}
	}
	static boolean hasValidTarget(int item) {
		if (getTargetId(item) != -1) {
			return true;
		}
		return false;
	}
	private static int getTargetId(int row) {
		// A row has no target when field 43 is -1 or field 44 is positive.
		if (extraPatients[row][43] == -1 || extraPatients[row][44] > 0) {
			return -1;
		}
		return extraPatients[row][43];
	}
	static void clearTarget(int row) {
		if (hasValidTarget(row)) {
			// linkedCount drops only for a row that had a valid target, and never goes below zero.
			countV--;
			if (countV < 0) {
				countV = 0;
			}
		}
		extraPatients[row][43] = -1;
		extraPatients[itemCount][40] = 0;
	}

  /**
   * Called once the current room's objects are rebuilt from the stored list. Objects whose state
   * only the room on screen tracks (the seat types) restart it when they are in use, as assignSlot
   * does for the room on screen.
   */
  static void refreshObjects() {
    for (int index = 0; index < roomData[activeClass][curCol2][1]; index++) {
      int base = index * 12;
      if (bedSlots[activeClass][curCol2][base + 11] >= 0 && testBit(bedSlots[activeClass][curCol2][base + 0], flagMaskA)) {
        bedSlots[activeClass][curCol2][base + 5] = 0;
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
    if (extraPatients[staff][45] < 0) {
      extraPatients[staff][45] = 1;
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
