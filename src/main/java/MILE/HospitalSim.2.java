package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class HospitalSim {

    static int[] bufferB = null;

    static int[] scratchInts = null;

    static TextStyle currentSprite = null;

    static TextStyle font = null;

    static TextStyle[] fonts = null;

    static int frameCounter = 0;

    static boolean debugMode;

    static String[][] labels = (String[][]) null;

    static SpriteImage[][] panels = {
        null, null, null, null, null
    };

    static int category;

    static int[][][] roomData = (int[][][]) null;

    static int floorCount;

    static int[] bufferA2 = null;

    static int[] bufferB2 = null;

    static int[][] candidates = (int[][]) null;

    static int frameDelay = 0;

    static int flagMaskC = 1067433557;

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

    static int[][] extraPatients = (int[][]) null;

    static int cursorX = 0;

    static int countV = 0;

    static int patientCount = 0;

    static int[][] patients = (int[][]) null;

    static int countY = 0;

    static int countZ = 0;

    static int attackPower = 0;

    static int coins = 0;

    static int bonus = 0;

    static int levelIndex = 0;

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

    static int extraCount = 0;

    static int animTimer = 0;

    static int celebrityCount = 0;

    static int countUU = 0;

    static int comboCount = 0;

    static int alertLevel = 0;

    static int countXX = 0;

    static int minutesWorked = 0;

    static int budget = 0;

    static int budgetBonus = 0;

    static int[][] illnessTable = (int[][]) null;

    static int curedTypeMask = 0;

    static int animState = -1;

    static int eventIndex = 0;

    static int cursorIndex = 0;

    static int lastClick = -1;

    static int focusedTarget = -1;

    static boolean flagF = false;

    static int frameCount = 0;

    static int blinkTimer = 0;

    static int delayTimer = 0;

    static int[][] dialogTable = (int[][]) null;

    static int dialogIndex = 0;

    static int dialogLine = 0;

    static int[][] indexTable = (int[][]) null;

    static final int[] columnA = new int[24];

    static final int[] flagBuffer = new int[68];

    static int fadeTimer = 0;

    static boolean gameOver = false;

    static String[][] hints = (String[][]) null;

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

    static int funds = 0;

    static int fundsIn = 0;

    static int fundsOut = 0;

    static int pendingIncome = 0;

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

    static int menuHold = 0;

    static int outputCount = 0;

    static int[] eventQueue = null;

    static boolean[] flags = new boolean[10];

    static int loadSlot;

    static int monthlyTotal;

    static boolean flagI = false;

    static boolean dirty2 = false;

    static int hoverFlag = 0;

    static int cursorTarget = -1;

    static int activeClass = 0;

    static int gridY = 0;

    static int curCol2 = 0;

    static int itemCount = 0;

    static int activeEntry = 0;

    static int enemyGold = 0;

    static boolean helpEnabled = true;

    static final boolean[] buttonHeld = new boolean[2];

    static final boolean[] flagsC = new boolean[2];

    static boolean[] disabledRooms = null;

    static boolean[] flagsB = null;

    static int bonusTimer = 0;

    static int hitPoints = 0;

    static int goalTimer = 0;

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

    static final int[] SPAWN_IDS = {
        126, 125, 143, 107
    };

    static boolean[] chestFlags = new boolean[32];

    static int celebCountdown = -1;

    static int celebCount = 0;

    static int[][] celebTable = (int[][]) null;

    static int[] cursorHistory = new int[8];

    static boolean redrawNeeded = false;

    static boolean flagB = false;

    // Runs the action bound to the current state, then redraws the dialog if one was requested.
    static void update() {
        // A negative state means nothing is active, so the whole frame is skipped.
        if (animState < 0) {
            return;
        }
        // Once gameOver is set, every state except 7 is redirected to the language menu.
        if (animState != 7 && gameOver) {
            showLanguageMenu();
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
                        startRoomSetup();
                        break;
                    case 34:
                        showMenuScreen();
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
                        GameScreen.drawStaffMenu();
                        break;
                    case 81:
                        drawPage(true);
                        break;
                    case 82:
                        GameScreen.drawSelectionPanel();
                        break;
                    case 83:
                        GameScreen.drawNavigation();
                        break;
                    case 84:
                        drawHelpPage();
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
                        GameScreen.drawResultMenu();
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
            extraCount = readInt(stream);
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
            updateScore();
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
            sumCosts();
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
            writeInt(stream, extraCount);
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
            lockMenu();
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
        if (addObject(elapsed, menuId, Assets.sizes[elapsed][0], Assets.sizes[elapsed][1], true)) {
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
}
