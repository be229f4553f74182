package MILE;

/**
 * Menu state and list builders, all static. The builders rewrite levelTable headers and rows in
 * place.
 */
final class HospitalSim {
    static int[] indexList = null;
    static int[] valueList = null;
    static TextStyle font = null;
    static int selectionState = 0;
    static boolean bonusUnlocked;
    static String[][] texts = null;
    static char currencySign;
    static SpriteImage[][] panels = {null, null, null, null, null};
    static int[] cellValues = new int[10];
    static int category;
    static int[][][] bedData = null;
    static int[] bufferB2 = null;
    static int offsetX = 0;
    static int offsetY = 0;
    static int[][] candidates = null;
    static int flagMaskB = 6307842;
    static int buildVariation = 0;
    static int[][][] bedEntries = null;
    static int menuId = 0;
    static int menuParam = 0;
    static int limitLow = 3;
    static int limitMid = 4;
    static int limitHigh = 5;
    static int limitMax = 6;
    static int[][] extraPatients = null;
    static int[][] patientStats = null;
    static int pendingCount = 0;
    static int waitingCount = 0;
    static int treatedCount = 0;
    static int patientCount = 0;
    static int visitorCount = 0;
    static int staffCount = 0;
    static int levelIndex = 0;

    static final int[] EXP_GROUP = {0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 3, 3};

    static final int[] GOLD_TABLE = {
            -10000, -10000, -10000, -10000, -10000,
            -20000, -20000, -20000, -20000,
            -30000, -30000,
            -40000, -40000
    };

    static int eventTimer = 0;
    static int eventState = 0;
    static int eventValue = 0;
    static int updateTick = 0;
    static int activeMenu = -1;
    static boolean menuDirty = false;
    static int menuCursor = 0;
    static boolean restoreCursor = false;
    static int menuIndex = -1;
    static int firstItem = 0;
    static int lastItem = 0;
    static int itemHeight = 0;
    static int menuWidth = 0;
    static int frameWidth = 0;
    static int titleWidth = 0;
    static int titleX = 0;
    static int menuBottom = 0;

    // levelTable[menu][0]: [0] title text, [2] first item, [3] last item, [4] disabled-item mask
    static int[][][] levelTable = null;
    static int[] savedCursor = null;
    static final int[] charBuffer = new int[10];
    static int[][] indexTable = null;
    static final int[] columnA = new int[24];
    static final int[] columnB = new int[24];
    static final int[] flagBuffer = new int[68];
    static int displayMode = 0;
    static String[][] names = null;
    static int viewCol = 0;
    static int viewRow = 0;
    static int mapX = 0;
    static int mapY = 0;
    static int cursorCol = 0;
    static int cursorRow = 0;
    static int funds = 0;
    static int activeClass = 0;
    static int gridY = 0;
    static int curCol2 = 0;
    static int enemyExp = 0;
    static int enemyGold = 0;
    static int enemyLevel = 0;
    static boolean helpEnabled = true;
    static final boolean[] buttonHeld = new boolean[2];
    static boolean[] disabledRooms = null;
    static int doorState = 0;
    static int alertTimer = 0;
    static int ammo = 0;
    static int lastSelectedRoom = -1;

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
            GameScreen.text.append(" (");
            // The label is left out in display modes 1, 4 and 5. Only menus 104 and 105 show the
            // amount.
            if (displayMode != 1 && displayMode != 5 && displayMode != 4) {
                GameScreen.text.append(texts[37][0]);
                GameScreen.text.append(": ");
            }
            GameScreen.text.append(currencySign);
            GameScreen.text.append(funds);
            GameScreen.text.append(')');
        }
    }

    private static void updateMenu(int layout) {
        TextStyle.offset = 0;
        int selected = selectedItem();
        firstItem = levelTable[menuIndex][0][2];
        lastItem = levelTable[menuIndex][0][3];
        // A last item of -1 means the list runs to the final row. length - 2 turns the row count
        // into a zero-based item index past the header.
        if (lastItem == -1) {
            lastItem = levelTable[menuIndex].length - 2;
        }
        if (menuCursor < firstItem) {
            if (menuCursor == -1) {
                menuDirty = true;
            }
            menuCursor = firstItem;
        }
        // items are shown in pages of eight
        int pageStart = firstItem + (menuCursor - firstItem) / 8 * 8;
        // For example, first item 0 and cursor 11 give page 8..15, cut back to the last item when
        // the list is shorter.
        int pageEnd = pageStart + 8 - 1;
        if (pageEnd > lastItem) {
            pageEnd = lastItem;
        }
        int pageSize = pageEnd - pageStart + 1;
        // Restoring happens after the page was computed from the old cursor.
        if (restoreCursor) {
            menuCursor = savedCursor[menuIndex];
            restoreCursor = false;
            menuDirty = true;
        }
        int frame = GameScreen.frameCount & 0xf;
        // The menu redraws twice every 16 frames even without input.
        if (frame == 0 || frame == 8) {
            menuDirty = true;
        }
        if (menuDirty) {
            if (menuIndex != -1) {
                int rowHeight = itemHeight + 2;
                int top = 0;
                if (layout == 0) {
                    top = menuBottom - rowHeight * pageSize;
                }
                drawMenuItems(false, top, rowHeight, layout, pageStart, pageEnd);
                if (layout == 1) {
                    // Subtraction binds before the shift, so this centres the block in 149 pixels.
                    // Row height 12 and five items give (149 - 60) >> 1 = 44.
                    top = 149 - rowHeight * pageSize >> 1;
                }
                top -= 3;
                selectFont(1);
                int titleId = levelTable[menuIndex][0][0];
                GameScreen.text.setLength(0);
                GameScreen.text.append(texts[titleId][0]);
                appendFunds(activeMenu);
                titleWidth = GameScreen.textWidth(font) + 20;
                frameWidth = menuWidth + Layout.metrics[7][2] + 8;
                // The menu widens so the frame is at least five pixels wider than the title.
                if (frameWidth < titleWidth + 5) {
                    menuWidth += titleWidth + 5 - frameWidth;
                    frameWidth = titleWidth + 5;
                }
                if (layout == 0) {
                    titleX = 127;
                    if (activeMenu >= 150) {
                        // The title goes near the map cursor. It sits to the left when it fits, to
                        // the right when it stays within 128 pixels, and otherwise centres on the
                        // 16-pixel cell. It never passes the left edge.
                        titleX = mapX + (cursorCol - viewCol) * 16;
                        if (titleX > titleWidth) {
                            titleX -= frameWidth;
                        } else if (titleX + 16 + titleWidth < 128) {
                            titleX += 16;
                        } else {
                            titleX += 8 - (titleWidth >> 1);
                        }
                        if (titleX < 0) {
                            titleX = 0;
                        }
                        int cursorY = mapY + (cursorRow - viewRow) * 16;
                        // The menu aligns with the cursor row only when the whole page still ends
                        // above menuBottom.
                        if (cursorY + rowHeight * pageSize < menuBottom) {
                            top = cursorY;
                        }
                    }
                }
                if (layout == 1) {
                    selectFont(1);
                    showTitle(levelTable[menuIndex][0][0]);
                    drawItemInfo(4, selected);
                }
                // An extra row is reserved above when the page does not show the whole list.
                if (pageStart != firstItem || pageEnd != lastItem) {
                    top -= rowHeight;
                }
                drawMenuItems(true, top, rowHeight, layout, pageStart, pageEnd);
                if (layout == 0) {
                    int titleHeight = Layout.metrics[8][3];
                    if (activeMenu < 150) {
                        Renderer.drawFrame(panels[0][0], 8, 128 - titleWidth + 3, top - titleHeight - 1, titleWidth);
                    } else {
                        Renderer.drawFrame(panels[0][0], 8, titleX - 3, top - titleHeight, titleWidth);
                    }
                    selectFont(1);
                    GameScreen.text.setLength(0);
                    GameScreen.text.append(texts[titleId][0]);
                    appendFunds(activeMenu);
                    if (activeMenu < 150) {
                        GameScreen.drawText(font, 127, top - titleHeight + 5);
                    } else {
                        GameScreen.drawText(font, titleX - 3 + 5, top - titleHeight + 5);
                    }
                }
            }
            if (activeMenu != 140 && layout != 1) {
                showItemDetails(4, selected);
            }
            menuDirty = false;
        }
        boolean skipItem = false;
        // Landing on a disabled first item of a page steps forward through the down-key branch.
        if (menuCursor == pageStart) {
            skipItem = !isItemEnabled(menuIndex, menuCursor);
        }
        if (isKeyPressed(64)) {
            // Handled keys are cleared from keysPressed so the same press is not handled again
            // next frame.
            GameScreen.keysPressed &= ~0x40;
            if (selected != -1) {
                closeMenu();
                return;
            }
        } else if (isKeyPressed(32772)) {
            if (pageStart > firstItem) {
                menuCursor = pageStart - 8;
                menuDirty = true;
                return;
            }
        } else if (isKeyPressed(131080)) {
            if (pageEnd < lastItem) {
                menuCursor = pageStart + 8;
                menuDirty = true;
                return;
            }
        } else {
            if (isKeyPressed(8193)) {
                int start = menuCursor;
                GameScreen.keysPressed &= ~0x2001;
                do {
                    menuCursor--;
                    if (menuCursor < pageStart) {
                        menuCursor = pageEnd;
                    }
                } while (!isItemEnabled(menuIndex, menuCursor) && menuCursor != start);
                menuDirty = true;
                return;
            }
            if (isKeyPressed(524290) || skipItem) {
                int start = menuCursor;
                GameScreen.keysPressed &= ~0x80002;
                do {
                    menuCursor++;
                    if (menuCursor > pageEnd) {
                        menuCursor = pageStart;
                    }
                    menuDirty = true;
                    if (isItemEnabled(menuIndex, menuCursor)) {
                        return;
                    }
                } while (menuCursor != start);
                return;
            }
            if (isKeyPressed(65584)) {
                GameScreen.keysPressed &= ~0x10030;
                if (isItemEnabled(menuIndex, menuCursor)) {
                    // The cursor is kept so restoreCursor can put it back later. Row [1] names the
                    // menu to open.
                    savedCursor[menuIndex] = menuCursor;
                    openMenu(levelTable[menuIndex][menuCursor + 1][1]);
                }
            }
        }
    }

    private static void resetBonus() {
        // The flag is cleared before the record load, so setupBonusMenu sees only what the load
        // leaves.
        bonusUnlocked = false;
        loadRecord(2, "8bithospv14");
        setupBonusMenu(bonusUnlocked);
    }

    private static void setupBonusMenu(boolean unlocked) {
        int index = findLevelIndex(161);
        // While locked, menu 161 starts at item 1, so item 0 cannot be reached.
        levelTable[index][0][2] = 1;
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
        if (!bonusUnlocked) {
            int index = findLevelIndex(161);
            levelTable[index][0][2] = 0;
            bonusUnlocked = true;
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
        // and takes its level from Assets.levelOf + 1 instead of entry [2]. Slots with a count of
        // zero at [1] are ignored.
        for (int j = 0; j < bedData[activeClass].length; j++) {
            int type = bedData[activeClass][j][0];
            boolean match = type == category;

            if (category == 2) {
                match = match || type == 3 || type == 5 || type == 4;
            }

            if (match && bedData[activeClass][j][1] > 0) {
                int bedLevel = bedEntries[activeClass][j][2];

                if (category == 2) {
                    int id = bedEntries[activeClass][j][0];
                    bedLevel = Assets.levelOf[id] + 1;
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

        for (int i = 0; i < bedData[activeClass].length; i++) {
            int type = bedData[activeClass][i][0];
            boolean match = type == category;

            if (category == 2) {
                match = match || type == 3 || type == 5 || type == 4;
            }

            if (match && bedData[activeClass][i][1] > 0) {
                int bedLevel = bedEntries[activeClass][i][2];

                if (category == 2) {
                    int id = bedEntries[activeClass][i][0];
                    bedLevel = Assets.levelOf[id] + 1;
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
        // The entry count comes from bedData[category][slot][1]. Each entry's type sits at its
        // offset 0.
        int cap = bedData[category][slot][1];
        int offset = 0;

        // each entry takes 12 ints
        for (int i = 0; i < cap; i++, offset += 12) {
            if (bedEntries[category][slot][offset + 0] == type) {
                return true;
            }
        }

        return false;
    }

    private static int countMatches(int category, int slot, int pick, boolean countNumber, boolean limitLevel) {
        int count = Assets.costs[category].length;
        // EXP_GROUP has 12 entries against 13 in GOLD_TABLE, so levelIndex must stay below 12 when
        // limitLevel is set.
        if (limitLevel) count = Math.min(EXP_GROUP[levelIndex] + 1, count);

        int x = count;

        if (countNumber) {
            int matches = 0;

            for (int i = 0; i < count; i++) {
                // GOLD_TABLE entries are negative, so the spendable amount exceeds funds. At level
                // index 0 with 500 funds, 10500 is compared against each tier's cost.
                if ((funds - GOLD_TABLE[levelIndex]) >= Assets.costs[category][i])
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
        for (int i = 0; i < bedData[slot][pick][1]; i++, offset += 12) {
            int currentLevel = bedEntries[slot][pick][offset + 2];
            int currentType = bedEntries[slot][pick][offset + 0];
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
        int type = bedData[activeClass][curCol2][0];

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
        int category = bedData[activeClass][curCol2][0];

        menuId = slot;
        levelTable[3][0][2] = 0;
        int rowIndex = 1;

        int colIndex = -1;
        levelTable[3][0][4] = 0;

        for (int i = 0; i < candidates[category].length; i++) {
            int t = candidates[category][i];

            // Every candidate writes into the current row, but the row advances only when
            // accepted. A rejected candidate is overwritten by the next.
            levelTable[3][rowIndex][0] = Assets.iconIds[t];
            levelTable[3][rowIndex][1] = 0x68;

            if (category != 2 || Assets.levelOf[t] + 1 == slot) {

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
                if (level > 0) enough = Assets.costs[t][level - 1] <= funds - GOLD_TABLE[levelIndex];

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

        // Candidates are checked only when buildVariation is below -3. Otherwise isEmpty stays
        // true and the 0x87 rows are disabled.
        if (buildVariation < -3) {
            int category = bedData[activeClass][curCol2][0];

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
}
