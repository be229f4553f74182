package MILE;

final class HospitalSim {

    static int[]     background = null;
    static int[]     graphicsBuffer = null;
    static TextStyle font = null;
    static TextStyle[] fonts = null;
    static int       refreshCount = 0;
    static boolean   debugMode;
    static String[][] labels = null;
    static String[][] messages = null;
    static int       loadedGroups = 0;
    static SpriteImage[][] panels = { null, null, null, null, null };
    static int[]     cellValues = new int[10];
    static int       category;
    static int[]     stageRow = null;
    static int[][][] roomData = null;
    static int       floorCount;
    static String[][] entryLabels = null;
    static int[]     queue = null;
    static int       transitionFrames = 0;
    static int[][][] cellRatings = null;
    static int       enemyCount = 0;
    static int[][][] bedSlots = null;
    static int       STATE_ONE = 1;
    static int[][]   flagTable = null;
    static int[][]   extraPatients = null;
    static int       cursorX = 0;
    static int       countV = 0;
    static int       dirX = 0;
    static int       patientCount = 0;
    static int       countY = 0;
    static int       coins = 0;
    static int       levelIndex = 0;
    static int       activePatients = 0;
    static int       countG = 0;
    static int       countH = 0;
    static int       closedCount = 0;
    static int       bonus2 = 0;
    static int       countK = 0;
    static int       countL = 0;
    static int       countM = 0;
    static int       countN = 0;
    static int       countO = 0;
    static int       countP = 0;
    static int       countQ = 0;
    static int       countR = 0;
    static int       celebrityCount = 0;
    static int       countUU = 0;
    static int       comboCount = 0;
    static int       alertLevel = 0;
    static int       countXX = 0;
    static int       nextScoreGoal = -1;
    static int       minutesWorked = 0;
    static int       budget = 0;
    static final int[] SPEED_TABLE = { 10, 20, 40, 60 };
    static int       budgetBonus = 0;
    static int       curedTypeMask = 0;
    static int       animState = -1;
    static boolean   paused = false;
    static int       menuSelection = 0;
    static int       idleFrames = 0;
    static boolean   redrawNeeded = false;
    static int       healthBar = 0;
    static int[][][] levelTable = null;
    static int       currentDisplay = -1;
    static final int[][] iconTable = { { 17, 171 }, { 13, 170 }, { 182, 172 } };
    static String[][] hints = null;
    static int       baseRow = 0;
    static int       baseCol = 0;
    static int       hudWidth = 0;
    static int       hudAlpha = 0;
    static int       boxW = 0;
    static int       boxH = 0;
    static int       curRow = 0;
    static int       curCol = 0;
    static int       hudStyle = 0;
    static int       hudFrame = 0;
    static int[]     pixelBuffer = null;
    static int       bgY = 0;
    static int       bgWidth = 0;
    static int       bgScale = 1;
    static int       bgStep = 1;
    static int       frameDelta = 0;
    static int       assignedRoom = 0;
    static int       bgIndex = 1;
    static boolean   bgVisible = false;
    static int       funds = 0;
    static int       fundsIn = 0;
    static int       fundsOut = 0;
    static int[]     graphValues = new int[12];
    static int[]     budgetHistory = new int[12];
    static int       graphMin = 0;
    static int       graphMax = 0;
    static boolean   menuPending = false;
    static boolean   alertPending = false;
    static int       menuHold = 0;
    static int       outputCount = 0;
    static int[]     eventQueue = null;
    static boolean[] flags = new boolean[10];
    static int       loadSlot;
    static int       monthlyTotal;
    static boolean   flagI = false;
    static boolean   dirty2 = false;
    static int       activeClass = 0;
    static int       curCol2 = 0;
    static boolean   helpEnabled = true;
    static final boolean[] buttonHeld = new boolean[2];
    static final int[][] ROOM_RECTS = { { 1, 9, 0, 159 }, { 1, 20, 30, 44 } };
    static final boolean[]   flagsC = new boolean[2];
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
    static boolean[] chestFlags = new boolean[32];
    static int celebCountdown = -1;
    static int levelIndexC = -1;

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
        int top = HospitalSim.levelIndexC + HospitalSim.fonts[ 0 ].height + 9;
        Screen.drawTextList( lines, 0, lines.length, 64, top, 88, 140 - top, 1 );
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
        GameCanvas.fillRect( boxX - 1, 123, textWidth + 4, HospitalSim.font.height + 5, -16777216 );
        GameCanvas.fillRect( boxX, 124, textWidth + 2, HospitalSim.font.height + 3, -1 );
        GameCanvas.drawText( HospitalSim.font, 64, 126 );
    }

    /**
     * Loads the resource groups of the mask that are not loaded yet,
     * optionally restarting the progress value first.
     */
    static void loadSpriteGroups( int flags, boolean draw )
    {
        // Only groups in flags that are not already in loadedGroups are loaded, so repeated calls
        // cost little. Bit 2 loads the base sprites, 32 loads table 4, 4 loads tables 2 and 0, 1
        // loads table 1 and 16 loads table 3. Bit 8 only marks itself as loaded.
        int toLoad = flags & ~HospitalSim.loadedGroups;
        if( draw )
        {
            HospitalSim.menuSelection = 0;
            HospitalSim.idleFrames = 10;
        }
        if( ( toLoad & 2 ) != 0 )
        {
            loadBaseSprites();
            HospitalSim.loadedGroups |= 2;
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
            HospitalSim.loadedGroups |= 32;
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
            HospitalSim.loadedGroups |= 4;
        }
        if( ( toLoad & 1 ) != 0 )
        {
            if( HospitalSim.panels[ 1 ] == null )
            {
                HospitalSim.panels[ 1 ] = new SpriteImage[ 1 ];
                cacheSprite( 1, 0, "/aa" );
                advanceAnimation();
            }
            HospitalSim.loadedGroups |= 1;
        }
        if( ( toLoad & 16 ) != 0 )
        {
            if( HospitalSim.panels[ 3 ] == null )
            {
                HospitalSim.panels[ 3 ] = new SpriteImage[ 2 ];
                advanceAnimation();
            }
            HospitalSim.loadedGroups |= 16;
        }
        if( ( toLoad & 8 ) != 0 )
        {
            HospitalSim.loadedGroups |= 8;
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
        // Only groups present in both flags and loadedGroups are freed. Each &= uses the
        // complement of its bit: -2 is ~1, -5 is ~4, -3 is ~2, -17 is ~16, -33 is ~32 and -9 is
        // ~8.
        int toFree = flags & HospitalSim.loadedGroups;
        // Progress restarts at 0 with step 10 so the unload steps drive the bar.
        HospitalSim.menuSelection = 0;
        HospitalSim.idleFrames = 10;
        if( ( toFree & 1 ) != 0 )
        {
            unloadGroup( 1 );
            HospitalSim.loadedGroups &= -2;
        }
        if( ( toFree & 4 ) != 0 )
        {
            // Bits 4 and 2 both free table 0; whichever runs second finds it null and does
            // nothing.
            unloadGroup( 2 );
            unloadGroup( 0 );
            HospitalSim.loadedGroups &= -5;
        }
        if( ( toFree & 2 ) != 0 )
        {
            unloadGroup( 0 );
            HospitalSim.messages = Screen.releaseDictionary( HospitalSim.messages );
            advanceAnimation();
            HospitalSim.loadedGroups &= -3;
        }
        if( ( toFree & 16 ) != 0 )
        {
            unloadGroup( 3 );
            advanceAnimation();
            HospitalSim.loadedGroups &= -17;
        }
        if( ( toFree & 32 ) != 0 )
        {
            unloadGroup( 4 );
            advanceAnimation();
            HospitalSim.loadedGroups &= -33;
        }
        if( ( toFree & 8 ) != 0 )
        {
            HospitalSim.loadedGroups &= -9;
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
        // 60 is 32 + 16 + 8 + 4, so groups 1 and 2 stay loaded across a reset.
        freeResources( 60 );
        System.out.println( "*******************" );
        System.out.println( "!!!!!!!!!!!!!!!!!!!!" );
        Screen.initGameTables();
        HospitalSim.transitionFrames = 75;
        Screen.lineCount = 0;
        if( HospitalSim.pixelBuffer == null )
        {
            HospitalSim.pixelBuffer = new int[ 542 ];
        }
        HospitalSim.activeClass = -1;
        HospitalSim.enemyCount = 0;
        HospitalSim.bgVisible = false;
        Screen.pendingFlags = 0;
        Screen.pendingMask = 0;
        // Type 2 keeps every counter and only re-enters the main screen. A menuHold above 0 brings
        // the menu back; with help on, the help sequence also replays, and an alert is raised when
        // buttonHeld[1] is set.
        if( levelType == 2 )
        {
            enterScreenLoad( 0, "8bithospv14" );
            HospitalSim.menuPending = false;
            HospitalSim.alertPending = false;
            if( HospitalSim.menuHold > 0 )
            {
                HospitalSim.menuPending = true;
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
            Screen.pageIndex = 0;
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
            updateDay( false );
            Screen.enterRoom( 0, 0, true );
            addRecord( 5, 5, 5, false, true );
            startNewGame();
            HospitalSim.countG = 0;
            HospitalSim.countO = 0;
            HospitalSim.countP = 0;
            HospitalSim.countH = 0;
            HospitalSim.closedCount = 0;
            HospitalSim.bonus2 = 0;
            HospitalSim.countL = 0;
            HospitalSim.countQ = 0;
            HospitalSim.countR = 0;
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
        // comparison uses the values held before Screen.enterRoom runs.
        if( HospitalSim.activeClass != endPoint || HospitalSim.curCol2 != col )
        {
            HospitalSim.transitionFrames = 75;
        }
        Screen.enterRoom( endPoint, col, true );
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
                Screen.setViewOrigin( HospitalSim.hudWidth, -1, false );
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
        Screen.drawBox( boxX, 2, boxWidth, 1 + HospitalSim.font.height + 1 + HospitalSim.panels[ 0 ][ 19 ].height + 10 );
        int centerX = boxX + ( boxWidth >> 1 );
        GameCanvas.drawText( HospitalSim.font, centerX, 3 );
        int rowY = 3 + ( HospitalSim.font.height + 1 );
        Screen.drawCenteredIcon( 0, 4, getRatingLevel( HospitalSim.activeClass, HospitalSim.curCol2 ), centerX + 6, rowY );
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
                result = effectiveRate( slot, floor, room );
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
                    result += effectiveRate( entrySlot, floor, room );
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

}
