package MILE;

// This piece of the HospitalSim class holds the help sequence, the room and
// patient screens, the score and ending screens, and their record helpers.
// It uses these members, which are declared in other parts of the class:
//   processCommand(int)
//   drawDialog(int, int)
//   clearMenu2(int)
//   disableItems(int, int, int, int)
//   hasFlag(int)
//   replayStack()
//   deleteSavedGame()
//   drawRoomList()
//   updateScore()
//   pairScore(int, int)
//   canQueueEvent(int)
//   getLinkTarget(int)
//   appendItemName(int)
//   linkPair(int, int)
//   initRecord(int, int, int)
//   moveToRoom(int, int, int)
//   printLabel(int, int, int, int)
//   isActive(int)
//   matchesRoomType(int, int)
//   dispatchEvent(int[], int)
//   fillRoomMenu(boolean, int)
//   enqueueSound(int, boolean, boolean)
final class HospitalSim {

	static int[] healthLevels = null;
	static int[] valueTable = null;
	static int[] indexTable = null;
	static TextStyle font = null;
	static int baseValue = 0;
	static String[][] labels = null;
	static String[][] messages = null;
	static char keyChar;
	static SpriteImage[][] sprites = {null, null, null, null, null};
	static int[] cellValues = new int[10];
	static int[] defaultEntryTypes = null;
	static int[][][] roomEntries = null;
	static int roomCount;
	static String[][] entryLabels = null;
	static int[] typeLabelIds = null;
	static int[] orderTable = null;
	static int[][] pathTable = null;
	static int[][] costTable = null;
	static int stepCount = 0;
	static int[][] itemCounters = null;
	static int randomSeed = 1067433557;
	static int tickCount = 0;
	static int[][][] entryData = null;
	static int stateNone = 0;
	static int stateFirst = 1;
	static int stateSecond = 2;
	static int[] listBuffer = null;
	static int[][] extraPatients = null;
	static int linkedCount = 0;
	static int scrollOffset = 0;
	static int patientCount = 0;
	static int[][] eventRecords = null;
	static int eventCount = 0;
	static int levelIndex = 0;
	static int totalScore = 0;
	static int frameCount = 0;
	static int animTick = 0;
	static boolean optionEnabled = false;
	static boolean refreshNeeded = false;
	static int cursorIndex = 0;
	static int pageStart = 0;
	static int elapsedTime = 0;
	static int frameTimer = 0;
	static int blinkTimer = 0;
	static int scrollTimer = 0;
	static int messageTimer = 0;
	static int lastKey = 0;
	static int lastX = 0;
	static int lastY = 0;
	static int pendingAction = 0;
	static String[][] helpTexts = null;
	static int bgScale = 1;
	static final int[] categoryCounts = new int[6];
	static boolean alertPending = false;
	static int outputCount = 0;
	static int[] eventQueue = null;
	static boolean dirty2 = false;
	static int cursorTarget = -1;
	static int currentRoom = 0;
	static int currentEntry = 0;
	static int selectedPatient = 0;
	static int activePatient = 0;
	static boolean helpEnabled = true;
	static final boolean[] buttonHeld = new boolean[2];
	static final int[] KEY_CODES = {171, 164, 165, 160, 161, 163, 166, 86, 88, 162, 90, 92, 94, 55, 57, 59, -1, 63, 65, 67,
			69, 71, 49, 6, 175, 176, 177, 180, 73, 70, 40, 75};
	static boolean[] disabledRooms = null;
	static boolean[] flagsB = null;
	static int hitPoints = 0;
	static int goalTimer = 0;
	static int requiredC = 0;
	static int boostTimer = 0;
	static int tutorialStage = 0;
	static int helpStep = 0;
	static boolean[] goalsMet = new boolean[10];
	static final int[] goalRewards = {100, 200, 3000, 3000, 5000, 5000, 3000, 5000, 3000, 10000};
	static int panelX = 0;
	static int panelY = 0;
	static boolean[] roomFlags = new boolean[32];
	static final int[] iconList = {-1};
	static int[][] doorGrid = null;
	static int gridRows = 0;
	static int bonusStart = 0;
	static int visibleCount = 0;
	static int selectedIndex = 0;
	static int[] visiblePatients = null;
	static int[] visibleFlags = null;
	static int[] scoreBySource = new int[8];

	private static void showHelpIfNeeded() {
		// Help 5 is offered only when the current entry's field 3 is positive.
		if (helpEnabled && roomEntries[currentRoom][currentEntry][3] > 0) {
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
					cursorTarget = currentEntry;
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
			for (int entry = 0; entry < roomEntries[room].length; entry++) {
				// Uses the same counting rule as refreshEntryLabels, but for one room only.
				if (roomEntries[room][entry][0] == type
					&& (type == 2 || type == 1 ? roomEntries[room][entry][1] > 0 : true)) {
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
		for (int c = 0; c < itemCounters.length; c++) {
			itemCounters[c][1] = 0;
		}
		for (int room = 0; room < roomCount; room++) {
			for (int entry = 0; entry < roomEntries[room].length; entry++) {
				// Types 1 and 2 count only when their slot count in field 1 is positive; every
				// other type always counts.
				if ((type = roomEntries[room][entry][0]) == 2 || type == 1
					? roomEntries[room][entry][1] > 0 : true) {
					cellValues[type]++;
					Canvas2.textBuffer.setLength(0);
					Canvas2.textBuffer.append(labels[typeLabelIds[type]][0]);
					if (type != 0) {
						Canvas2.textBuffer.append(' ');
						Canvas2.textBuffer.append(cellValues[type]);
					}
					// For types 1 and 2, each slot whose code matches an item counter replaces the
					// label with that item's name and running count. The last matching slot wins.
					if (type == 1 || type == 2) {
						for (int slot = 0, offset = 0; slot < roomEntries[room][entry][1]; slot++, offset += 12) {
							int code = entryData[room][entry][(0) + offset];
							for (int k = 0; k < itemCounters.length; k++) {
								if (code == itemCounters[k][0]) {
									Canvas2.textBuffer.setLength(0);
									Canvas2.textBuffer.append(labels[itemCounters[k][2]][0]);
									Canvas2.textBuffer.append(' ');
									Canvas2.textBuffer.append(++itemCounters[k][1]);
								}
							}
						}
					}
					entryLabels[room][entry] = Canvas2.textBuffer.toString();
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
		if(extraPatients[row][59] >= healthLevels[healthLevels.length-1]){
			extraPatients[row][59] = healthLevels[healthLevels.length-1];
		}else if(extraPatients[row][59] >= healthLevels[healthLevels.length-2]){
			extraPatients[row][59] = healthLevels[healthLevels.length-2];
		}

		// Field 0x36 becomes 4 << (level+1) for the highest level reached. With health at or above
		// levels[0] and levels[1] but below levels[2], it becomes 16; below every level it stays
		// 4.
		extraPatients[row][0x36] = 0x4;
		for(int level = 0; level < healthLevels.length; level++){
			if(extraPatients[row][0x3B] >= healthLevels[level]){
				extraPatients[row][0x36] = (0x4)<<(level+1);
			}
		}

		// Mirrors the clamped health and its derived value onto the linked row so both halves of
		// the pair agree.
		extraPatients[linked][0x36] = extraPatients[row][0x36];
		extraPatients[linked][0x3B] = extraPatients[row][0x3B];
	}
	static int getHalfStat(int x, int y) {
		return MapData.cellGrid[x][y] >> 1;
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
		pageStart = 0;
		cursorIndex = 0;
	}
	private static void handleMenuInput() {
		Canvas2.textBuffer.setLength(0);
		Screen.drawWindow(null, 32);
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
		selectedIndex = 0;
		visibleCount = 0;
		// Lists every patient except the selected one whose pairScore is not -1, and restarts the
		// selection at the first entry.
		for (int i = 0; i < patientCount; i++) {
			int score;
			if (i != selectedPatient && (score = pairScore(i, selectedPatient)) != -1) {
				visiblePatients[visibleCount] = i;
				visibleFlags[visibleCount] = 1;
				visibleCount++;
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
		final int item = selectedPatient;

		Canvas2.textBuffer.setLength(0);

		if (visibleCount > 0) {
			final int sel = visiblePatients[selectedIndex];
			appendItemName(sel);
			Screen.drawWindow(iconList, iconList.length);

			x = panelX + 85;
			y = panelY + 83;
			iconWidth = 16;
			iconHeight = 32;
			System.out.println("%%%%%%%%%%%%%%%%%%%%%%");
			Screen.drawPanel(x, y, iconWidth, iconHeight, extraPatients[sel][25], 4,
							 0, 0);

			x = panelX + 14;
			y = panelY + 54;

			if (visibleCount > 1) {
				final int arrowX = panelX + 85 + 8;
				Screen.drawCursorIcon(2, 3, arrowX, panelY + 83 - 5);
				Screen.drawCursorIcon(3, 2, arrowX, panelY + 83 + 32 + 5);
			}

			Canvas2.textBuffer.setLength(0);
			if (isActive(sel)) {
				int msg = 0x42;
				// A value in field 0x45 below 4 switches the heading to message 0x79.
				if(extraPatients[activePatient][0x45] < 0x4){
					msg = 0x79;
				}

				Canvas2.textBuffer.append(messages[msg][0]).append(':');
				Canvas2.drawText(font, x, y);
				y += 7;
				Canvas2.textBuffer.setLength(0);
				appendItemName(getLinkTarget(sel));
			} else {
				Canvas2.textBuffer.append(messages[0x79][0]).append(':');
				Canvas2.drawText(font, x, y);
				y += 7;
				Canvas2.textBuffer.setLength(0);
				Canvas2.textBuffer.append(messages[0x81][0]);
			}

			Canvas2.drawText(font, x, y);
			y += 14;
			idleCount = 0;
			for (k = 0; k < 2; k++) {
				final int v = extraPatients[sel][45+k];

				// A negative value in fields 45 or 46 means nothing to list. When both are
				// negative, message 0x73 is shown instead.
				if (v >= 0) {
					y = Screen.drawTextListLines(messages[0], v, x, y, 65);
					idleCount++;
				}
			}
			if (idleCount == 0) {
				Canvas2.textBuffer.setLength(0);
				Canvas2.textBuffer.append(messages[0x73][0]);
				Canvas2.drawText(font, x, y);
				y += 7;
			}
			TextStyle.textAlign = 0;

			y += 14;
			final int kind = extraPatients[sel][36];
			Canvas2.textBuffer.setLength(0);
			Canvas2.textBuffer.append(messages[0x2a][0]);
			Canvas2.drawText(font, x, y);

			y += 14;
			Canvas2.textBuffer.setLength(0);
			// The kind in field 36 selects the row of messages[0x2b].
			Canvas2.textBuffer.append(messages[0x2b][kind]);
			Canvas2.drawText(font, x, y);

			drawDialog(4, 6);

			if (hasFlag(64)) {
				processCommand(0);
				return;
			}
			// The key bits are cleared from pressedKeys so later checks do not see the same press
			// again. The selection wraps at both ends.
			if (hasFlag(8193)) {
				Canvas2.pressedKeys &= ~8193;
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = visibleCount - 1;
				}
				return;
			}
			if (hasFlag(524290)) {
				Canvas2.pressedKeys &= ~524290;
				selectedIndex++;
				if (selectedIndex >= visibleCount) {
					selectedIndex = 0;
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
				if (cursorIndex < iconList.length-1) {
					cursorIndex++;
				}
				return;
			}
			// While help is on and help 19 is not yet shown, a row with a valid target that does
			// not match sel's room type is not linked. Help 28 is forced instead.
			if (hasFlag(65584)) {
				if(helpEnabled && !disabledRooms[19]){
					if (hasValidTarget(item) && !matchesRoomType(item, sel)) {
						if(unlockHelp(28, true)){
							eventQueue[outputCount++] = extraPatients[item][43];
						}
						processCommand(84);
						return;
					}
				}

				// 0x10030 equals the 65584 tested above, so this consumes the confirm press.
				Canvas2.pressedKeys &= ~0x10030;
				linkPair(item, sel);
				extraPatients[item][63] = 0;
				extraPatients[sel][63] = 0;

				if(helpEnabled && !disabledRooms[19]){
					if (tryUnlockHelp(19)) {
						helpStep = 1;
						processCommand(0x1e);
						return;
					}
				}

				processCommand(0);
				return;
			}
		} else {
			Screen.drawWindow(null, 1);
			x = panelX + 14;
			y = panelY + 75;
			for (int i = 0; i < messages[0x9a].length; i++) {
				Canvas2.textBuffer.setLength(0);
				Canvas2.textBuffer.append(messages[0x9a][i]);

				Canvas2.drawText(font, x, y);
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
		if (id == 7 && tutorialStage != 1) {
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
	private static void resetPageOffset() {
		pageStart = 0;
	}
	private static void drawPageList() {
		int count = 3, 
		 y,
		 x,
		 rows = 3,
		 rightX;
		cursorIndex = pageStart / 3;

		// Ten goals are shown three per page. For example, pageStart 9 gives count 1.
		if(3 + pageStart > 10){
			count = 10 - pageStart;
		}

		if(3*count != 10){
			rows++;
		}

		Canvas2.textBuffer.setLength(0);
		Canvas2.textBuffer.append(labels[0xbe][0]);

		Screen.drawWindow(null, rows);
		y = panelY + 40;
		x = panelX + 14;
		y += 21;
		TextStyle.textAlign = 0;
		rightX = panelX + 116 - 7 - Layout.cellSizes[7][2];

		int pad = (7 - Layout.cellSizes[7][3]) >> 1;
		int idx = pageStart;
		for(int n = 0; n < count; n++, idx++) {
			final int boxY = y + pad;
			y = Screen.drawTextList(messages[46], idx, 1, x, y, rightX-1 - x, 7);
			y += 7;
			Canvas2.drawRect(rightX, boxY, Layout.cellSizes[7][2], Layout.cellSizes[7][3], 0xffff0000);
			if(goalsMet[idx]){
				Screen.drawFrame(sprites[0][0], 7, rightX, boxY, 0);
			}
		}

		drawDialog(-1, 6);
		if (hasFlag(32772)) {
			pageStart -= 3;
			if (pageStart < 0) {
				pageStart = 0;
			}
		} else if (hasFlag(131080)) {
			// Paging down only happens while goals remain past the current page.
			if (pageStart + count < 10) {
				pageStart += count;
			}
		} else if (hasFlag(64)) {
			replayStack();
		}
	}
	private static void initEntry(int room, int entry) {
		roomEntries[room][entry][1] = 0;
		roomEntries[room][entry][2] = -1;
		roomEntries[room][entry][3] = 0;
		roomEntries[room][entry][4] = 0;
		roomEntries[room][entry][5] = 0;
		roomEntries[room][entry][6] = 0;
		roomEntries[room][entry][7] = 0;
		// The entry type is restored from defaultEntryTypes by entry index, and field 2 is reset
		// to -1.
		roomEntries[room][entry][0] = defaultEntryTypes[entry];
		clearRecordsAt(room, entry);
	}
	private static void clearRecordsAt(int room, int entry) {
		// Room 0, entry 0 is never cleared.
		if (room != 0 || entry != 0) {
			for (int i = eventCount - 1; i >= 0; i--){
				if (eventRecords[i][0] == room && eventRecords[i][1] == entry){
					dispatchEvent(eventRecords[i], 6);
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
		if(goal < 10 && !goalsMet[goal]){
			goalsMet[goal] = true;
			addScore(goalRewards[goal], 4);

			if(canQueueEvent(524288)){
				eventQueue[outputCount++] = goal;
				alertPending = true;
			}

			// The sound plays only on the call that completes the last of the ten goals.
			for(int i = 0; i < goalsMet.length; i++){
				if(!goalsMet[i]){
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
		scoreBySource[slot] += amount;
		totalScore += amount;
		updateScore();
	}
	private static void drawScoreScreen() {
		int nextY,
		 x,
		 y;
		Canvas2.textBuffer.setLength(0);
		Canvas2.textBuffer.append(messages[181][0]);
		Screen.drawWindow(null, 1);

		x = panelX + 14;
		y = panelY + 75;

		printLabel(182, bgScale, x, y);

		y += 14;
		nextY = Screen.drawLines(messages[56], x, y, 7);

		Canvas2.textBuffer.setLength(0);
		Canvas2.textBuffer.append(totalScore);

		TextStyle.textAlign = 2;
		Canvas2.drawText(font, panelX+116, nextY);

		drawDialog(5, -1);

		// The saved game is deleted before processCommand(0xa1) runs.
		if (hasFlag(65584)) {
			deleteSavedGame();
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
			linkedCount--;
			if (linkedCount < 0) {
				linkedCount = 0;
			}
		}
		extraPatients[row][43] = -1;
		extraPatients[selectedPatient][40] = 0;
	}
}
