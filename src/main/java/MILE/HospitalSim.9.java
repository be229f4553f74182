package MILE;

/**
 * Game state and screens: the staff info pages, the summary rows, the clock and calendar,
 * and the daily staff update.
 */
final class HospitalSim
{

    static int[] bufferA = null;
    static int[] scratchInts = null;
    static TextStyle font = null;
    static int gameMode = 0;
    static boolean debugMode;
    static String[][] labels = null;
    static String[][] messages = null;
    static char separatorChar;
    static int[] counterArr = new int[10];
    static int[][][] roomData = null;
    static int floorCount;
    static int[] lookupTable = null;
    static int[][] candidates = null;
    static int randomSeed = 1067433557;
    static int viewX = 0;
    static int viewY = 0;
    static int viewScale = 1;
    static int[] statusLabelIds = null;
    static int[] categoryIndexes = null;
    static int[][] roomSlots = null;
    static int[][] extraPatients = null;
    static int daysSinceProblem = 0;
    static int problemCount = 0;
    static int newProblems = 0;
    static int staffCount = 0;
    static int buildCount = 0;
    static int unlockLevel = 0;
    /**
     * Budget thresholds in ascending order. The unlock level counts how many are met.
     */
    static final int[] EXP_TABLE = {5000, 10000, 20000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 110000};
    static int yearlyTotal = 0;
    static int dailyCount = 0;
    static int dailyHits = 0;
    static int closedCount = 0;
    static int bonus2 = 0;
    static int dailyLoss = 0;
    static int savedTotalA = 0;
    static int savedTotalB = 0;
    static int dailyCost = 0;
    static int dailyGain = 0;
    static int runningTotalA = 0;
    static int runningTotalB = 0;
    static int yearlyCount = 0;
    static int markerType = 0;
    static int markerTimer = 0;
    static int markerX = 0;
    static int markerY = 0;
    static int remainingCount = -1;
    static int minutesWorked = 0;
    static int budget = 0;
    /**
     * Speed for each budget threshold in SPEED_THRESHOLDS, which uses the same index.
     */
    static final int[] SPEED_TABLE = {10, 20, 40, 60};
    static final int[] SPEED_THRESHOLDS = {0, 15000, 30000, 50000};
    static int gameSpeed = 0;
    static int[][] illnessTable = null;
    static int menuOffset = 0;
    static boolean menuOpen = false;
    static int selectedPage = 0;
    static String[] languageNames = {"ENGLISH", "OK", "FRAN\u00c7AIS", "OUI", "ITALIANO", "S\u00cc", "DEUTSCH", "JA",
            "ESPA\u00d1OL", "S\u00cd", "PORTUGU\u00caS", "SIM"};
    static int clockSecond = 0;
    static int clockMinute = 0;
    static int clockHour = 0;
    static int calendarDay = 0;
    static int calendarMonth = 0;
    static int calendarYear = 0;
    static int tickCount = 0;
    static int dayNumber = 1;
    static int freePlayDay = 1;
    static int secondsPerTick = 0;
    static boolean hourChanged = false;
    static int fundsIn = 0;
    static int fundsOut = 0;
    static int[] graphValues = new int[12];
    static int[] budgetHistory = new int[12];
    static int graphMin = 0;
    static int graphMax = 0;
    static final int[] menuCodes = new int[32];
    static final int[] pixelsB = new int[32];
    static final int[] categoryCounts = new int[6];
    static final int[] categoryCountsPrev = new int[6];
    static boolean statusChanged = false;
    static boolean newMessages = false;
    static int flagCount = 0;
    static int outputCount = 0;
    static int[] eventQueue = null;
    static boolean[] flags = new boolean[10];
    /**
     * Each budget limit reached raises slotLimit by one above 3.
     */
    static final int[] BATTLE_LIMITS = {38980, 50000};
    static int slotLimit;
    static int slotsUsed;
    static int activeEntry = 0;
    static int enemyAtk = 0;
    static int enemyDef = 0;
    /**
     * Index 1 holds the value text that printField draws in the value column.
     */
    static StringBuffer[] labelBuffers = new StringBuffer[2];
    static boolean tutorialMode = true;
    static final boolean[] buttonHeld = new boolean[2];
    static boolean[] helpShown = null;
    static int tutorialStep = 0;
    static int tutorialProblemGiven = 0;
    static int hintCount = 0;
    static final int[] SPAWN_IDS = {126, 125, 143, 107};
    static int originX = 0;
    static int originY = 0;
    static boolean[] slotFlags = new boolean[32];
    static int dailyEventCount = 0;
    static int dailyEventTotal = 0;
    static int[] summaryValues = new int[8];

    /**
     * Draws the summary rows: balance change, score change, total and the remaining count.
     */
    private static void drawTotals()
    {
        // This is read before updateScore runs, so the row shows the value as it stood beforehand.
        int scoreDelta = summaryValues[4];
        updateScore();
        // The change is measured against the newest budget history entry, which updateMonthlyStats
        // sets to minutesWorked. For example, 5200 now, 5000 stored and a score change of 50 gives
        // a balance of 150.
        int budgetDelta = minutesWorked - budgetHistory[budgetHistory.length - 1];
        int balance = budgetDelta - scoreDelta;
        int rowX = originX + 14;
        int rowY = originY + 75;
        TextStyle.colorIndex = 0;
        rowY = GameScreen.drawLines(messages[50], rowX, rowY, 7);
        GameCanvas.textBuffer.setLength(0);
        // Only positive values get a '+'. Zero prints bare and negatives carry their own '-'.
        if(balance > 0) GameCanvas.textBuffer.append('+');
        GameCanvas.textBuffer.append(balance);
        TextStyle.colorIndex = 2;
        GameCanvas.drawText(font, originX + 116, rowY);
        rowY += 14;
        TextStyle.colorIndex = 0;
        rowY = GameScreen.drawLines(messages[184], rowX, rowY, 7);
        GameCanvas.textBuffer.setLength(0);
        if(scoreDelta > 0) GameCanvas.textBuffer.append('+');
        GameCanvas.textBuffer.append(scoreDelta);
        TextStyle.colorIndex = 2;
        GameCanvas.drawText(font, originX + 116, rowY);
        rowY += 14;
        TextStyle.colorIndex = 0;
        rowY = GameScreen.drawLines(messages[56], rowX, rowY, 7);
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(minutesWorked);
        TextStyle.colorIndex = 2;
        GameCanvas.drawText(font, originX + 116, rowY);
        rowY += 14;
        TextStyle.colorIndex = 0;
        // The remaining-count row is drawn only for positive counts, so the starting value of -1
        // hides it.
        if(remainingCount > 0)
        {
            rowY = GameScreen.drawTextListLines(messages[111], 0, rowX, rowY, 80);
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(remainingCount);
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
        int days = getDaysFor(entry) * 365;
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
        GameScreen.drawCenteredIcon(0, 1, value, originX + 116, y + (font.height >> 1));
    }

    /**
     * Writes an optional label and the text of the second label buffer in the value column.
     */
    private static void printField(String name, int x, int y)
    {
        if(name != null)
        {
            TextStyle.colorIndex = 0;
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(name);
            GameCanvas.textBuffer.append(':');
            GameCanvas.drawText(font, x, y);
        }
        TextStyle.colorIndex = 2;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(labelBuffers[1]);
        GameCanvas.drawText(font, originX + 116, y);
        TextStyle.colorIndex = 0;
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
        GameScreen.drawDialog(SPAWN_IDS, totalPages);
        int x = originX + 14;
        int y = originY + 75;
        if(SPAWN_IDS[selectedPage] == 125)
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
            TextStyle.colorIndex = 2;
            GameCanvas.drawText(font, originX + 116, y);
            TextStyle.colorIndex = 0;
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
                labelBuffers[1].append(labels[statusLabelIds[queuePos]][0]);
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
        if(SPAWN_IDS[selectedPage] == 126)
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
            TextStyle.colorIndex = 0;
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
            TextStyle.colorIndex = 0;
        }
        if(SPAWN_IDS[selectedPage] == 178)
        {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(messages[178][0]);
            GameCanvas.textBuffer.append(": ");
            GameCanvas.drawText(font, x, y);
            if(requestedRoom == -1)
            {
                TextStyle.colorIndex = 2;
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(messages[115][0]);
                GameCanvas.drawText(font, originX + 116, y);
                TextStyle.colorIndex = 0;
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
        if(SPAWN_IDS[selectedPage] == 107)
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
            if(requestedRoom >= 0 && tutorialMode && !helpShown[19] && helpShown[17] && !helpShown[25])
            {
                togglePrefs = true;
            }
            updateStatusFlags(activeEntry);
            if(enemyAtk == -1 && enemyDef == -1)
            {
                setCommands(-1, 6);
            }
            else
            {
                int ll = 12;
                // The command slot blinks, hidden for 8 of every 16 frames, until the tutorial
                // step is done. It stays hidden while the key prompt is active.
                if(tutorialMode && helpShown[17] && !helpShown[19] && ((GameCanvas.frameCount & 15) > 7 || togglePrefs))
                    ll = -1;
                setCommands(ll, 6);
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
                if(selectedPage > 0) --selectedPage;
                return;
            }
            if(hasFlag(0x20008))
            {
                if(selectedPage < totalPages - 1) ++selectedPage;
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
        tickCount = 0;
        hourChanged = false;
        dayNumber = 1;
        // In tutorial mode, -1 keeps advanceDay from counting free-play days and makes resetYearly
        // skip the unlock check and sound.
        freePlayDay = tutorialMode ? -1 : 1;
        resetMonthly();
        calendarDay = 1;
        calendarMonth = 1;
        calendarYear = 2007;
    }

    private static void resetMonthly()
    {
        clockSecond = 0;
        clockMinute = 0;
        // Each reset restarts the clock at 09:00.
        clockHour = 9;
        resetYearly();
        selectedPage = 0;
    }

    private static void resetYearly()
    {
        gameSpeed = 0;
        // The last threshold met sets the speed. For example, a budget of 30000 gives 40, and a
        // negative budget gives 0.
        for(int i = 0; i < SPEED_THRESHOLDS.length; ++i)
        {
            if(budget >= SPEED_THRESHOLDS[i]) gameSpeed = SPEED_TABLE[i];
        }
        yearlyCount = 0;
        yearlyTotal = 0;
        runningTotalA = 0;
        runningTotalB = 0;
        // These are copied after being zeroed, so the saved totals also start at 0.
        savedTotalA = runningTotalA;
        savedTotalB = runningTotalB;
        fundsIn = 0;
        fundsOut = 0;
        for(int i = 0; i < 6; ++i) categoryCounts[i] = 0;
        for(int i = 0; i < 32; ++i) menuCodes[i] = 0;
        for(int i = 0; i < 8; ++i) summaryValues[i] = 0;
        if(freePlayDay == 1)
        {
            countThresholdsPassed();
            enqueueSound(174, true, false);
        }
        newProblems = 0;
        slotsUsed = 0;
        slotLimit = 3;
        // The limit starts at 3 and gains one per limit reached. For example, a budget of 50000
        // gives 5.
        for(int i = 0; i < BATTLE_LIMITS.length; ++i)
        {
            if(budget >= BATTLE_LIMITS[i]) ++slotLimit;
        }
    }

    private static void countThresholdsPassed()
    {
        unlockLevel = 0;
        // The level is the number of thresholds met, 0 to 11. For example, a budget of 45000 gives
        // 4.
        for(int i = 0; i < EXP_TABLE.length; ++i)
        {
            if(budget >= EXP_TABLE[i]) ++unlockLevel;
        }
    }

    private static void tickMinute()
    {
        hourChanged = false;
        // In tutorial mode the clock freezes while the listed help steps are pending. On day 1 it
        // jumps to 14:00 once it is past five minutes before that hour.
        if(tutorialMode)
        {
            if(buttonHeld[0]) return;
            if(dayNumber == 1 && clockHour < 14 && clockMinute > 5)
            {
                clockSecond = 0;
                clockMinute = 0;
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
        ++tickCount;
        // Overflow carries into minutes and hours. For example, 30 s plus a 90 s step gives two
        // more minutes and 0 s. Hours are not wrapped here; hourChanged reports the carry.
        clockSecond += secondsPerTick;
        if(clockSecond >= 60)
        {
            clockMinute += clockSecond / 60;
            clockSecond %= 60;
            if(clockMinute >= 60)
            {
                clockHour += clockMinute / 60;
                clockMinute %= 60;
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
        updateMonthlyStats();
    }

    private static void updateMonthlyStats()
    {
        int balance = fundsIn - fundsOut;
        int maxProblems = 2;
        // The cap on open problems grows with the day number: 2, then 3 from day 16, then 5 from
        // day 30.
        if(dayNumber >= 16) maxProblems = 3;
        if(dayNumber >= 30) maxProblems = 5;
        for(int i = 0; i < flagCount; ++i) flags[i] = true;
        daysSinceProblem++;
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
        dailyCount = 0;
        dailyCost = 0;
        dailyGain = 0;
        dailyHits = 0;
        closedCount = 0;
        bonus2 = 0;
        dailyLoss = 0;
        for(int i = 0; i < 32; ++i)
        {
            for(int k = 0; k < 8; ++k) illnessTable[i][k] = 0;
        }
        statusChanged = false;
        System.out.println("updating joy and problems.\nnumStaff:" + staffCount + "\nnumExistingProblems:" + problemCount + "\nmaxProblems:" + maxProblems);
        int i = 0;
        // The index is advanced by hand at the bottom of the loop, because removing an entry
        // shifts the next one into the same slot.
        while(i < staffCount)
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
                    if(tutorialMode && !helpShown[20]) continue;
                    if(canQueueEvent(128))
                    {
                        // Each event takes two queue slots, holding fields 31 and 32 of the entry.
                        eventQueue[outputCount++] = extraPatients[i][31];
                        eventQueue[outputCount++] = extraPatients[i][32];
                        newMessages = true;
                    }
                    // the entry is removed, so the same index is examined again
                    removeEntry(i);
                    continue;
                }

                // newProblems is cleared only by resetYearly, so at most one problem is raised
                // between those resets. problemCount caps the total at maxProblems.
                if(problemCount < maxProblems && newProblems < 1 && extraPatients[i][69] < 4 && extraPatients[i][43] >= 0 && extraPatients[i][44] > 0)
                {
                    extraPatients[i][44]--;
                    if(extraPatients[i][44] <= 0)
                    {
                        extraPatients[i][44] = 1;
                        if(tutorialMode)
                        {
                            if(!helpShown[20])
                            {
                                extraPatients[i][44] = 2;
                                if(i == 0 && !helpShown[16] && !buttonHeld[0] && hintCount == 0 && tryUnlockHelp(16))
                                {
                                    ++hintCount;
                                    extraPatients[i][44] = 1;
                                }
                            }
                            else if(tutorialStep == 0)
                            {
                                extraPatients[i][44] = 2;
                                if(i == 2 && tutorialProblemGiven == 0)
                                {
                                    tutorialProblemGiven = 1;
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
                                ++problemCount;
                                ++newProblems;
                                daysSinceProblem = 0;
                                extraPatients[i][44] = 0;
                                newMessages = true;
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
        if(problemCount >= maxProblems || newProblems >= 1)
        {
            for(int k = 0; k < staffCount; ++k)
            {
                if(extraPatients[k][44] > 0 && (!tutorialMode || (tutorialStep != 0 || k != 2) && (helpShown[20] || k != 0)))
                {
                    extraPatients[k][44] = GameScreen.slotCostTier(extraPatients[k][43]);
                }
            }
        }
        dailyEventTotal = 0;
        dailyEventCount = 0;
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
        if(clockMinute < 10) GameCanvas.textBuffer.append(0);
        GameCanvas.textBuffer.append(clockMinute);
    }

    private static void showDateAndReport()
    {
        GameCanvas.textBuffer.setLength(0);
        appendDateTime();
        selectStyle(1);
        GameCanvas.measureText(font);
        TextStyle.colorIndex = 1;
        // The text is placed so its bottom edge sits at 147.
        GameCanvas.drawText(font, 64, 147 - font.height);
    }
}
