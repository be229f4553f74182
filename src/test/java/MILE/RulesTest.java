/*
 * Checks the simulation's rules by setting HospitalSim's static fields directly and invoking its
 * methods, some through Play.call by name, inside one game that is started once and held paused so
 * the fields stay as set. Several tests put back the funds, room, staff count or screen they
 * changed, because every test shares that one game. The checks cover the calendar, end-of-day
 * settlement, funds totals, object affordability, save and load, text measuring, staff pairing and
 * key bits.
 */
package MILE;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.time.Duration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, called as the game calls them, in a game held paused in play. */
class RulesTest {

    /**
     * Runs once for the class, so every test starts from whatever state the earlier tests left.
     */
    @BeforeAll
    static void startAndHoldAGame() throws Exception {
        Play.start();
        Play.newGame(false);
        Play.pauseInPlay();
    }

    @Test
    void calendarRollsMonthsOfTheirLengthAndFebruaryByTheLeapYear() throws Exception {
        // Each row covers one rollover: 31/1 goes to 1/2, 28/2 goes to 1/3 in 2007 but to 29/2 in
        // the leap year 2008, and 31/12/2007 goes to 1/1/2008.
        int[][] cases = { // day, month, year -> next day, month, year
            {30, 1, 2007, 31, 1, 2007}, {31, 1, 2007, 1, 2, 2007}, {30, 4, 2007, 1, 5, 2007},
            {28, 2, 2007, 1, 3, 2007}, {28, 2, 2008, 29, 2, 2008}, {29, 2, 2008, 1, 3, 2008},
            {31, 12, 2007, 1, 1, 2008}};
        for (int[] c : cases) {
            HospitalSim.calendarDay = c[0];
            HospitalSim.calendarMonth = c[1];
            HospitalSim.calendarYear = c[2];
            // All three calendar fields are set before each call, so no case depends on the one
            // before it.
            Play.call(HospitalSim.class, "advanceDay");
            String day = c[0] + "/" + c[1] + "/" + c[2];
            assertEquals(c[3], HospitalSim.calendarDay, "day after " + day);
            assertEquals(c[4], HospitalSim.calendarMonth, "month after " + day);
            assertEquals(c[5], HospitalSim.calendarYear, "year after " + day);
        }
    }

    @Test
    void dayEndGoesBankruptAtTheFundsLimitAndSettlesOnce() throws Exception {
        // The report repaints as it opens, so this runs on the event thread, not while paused.
        Play.resume();
        Play.onEventThread(RulesTest::dayEnd);
        Play.pauseInPlay();
    }

    private static void dayEnd() throws Exception {
        // At 21:00 with no pending income, funds one above the limit end the day without
        // bankruptcy, so the report opens.
        HospitalSim.screenState = 30;
        int limit = HospitalSim.BANKRUPTCY_LIMITS[HospitalSim.hospitalLevel];
        HospitalSim.pendingIncome = 0;
        HospitalSim.clockHour = 21;
        HospitalSim.funds = limit + 1;
        assertTrue((Boolean) Play.call(HospitalSim.class, "checkEndOfDay"));
        assertEquals(87, HospitalSim.screenState, "the day's report");
        // While the report is open the day is not settled again.
        HospitalSim.funds = limit;
        assertFalse((Boolean) Play.call(HospitalSim.class, "checkEndOfDay"));
        HospitalSim.screenState = 30;
        // Back on the play screen, funds equal to the limit count as bankrupt, so the limit itself
        // is inclusive.
        assertTrue((Boolean) Play.call(HospitalSim.class, "checkEndOfDay"));
        assertEquals(34, HospitalSim.screenState, "bankrupt");
        // Restores funds to 20000 and moves the hour to 9 so that the next check does not end the
        // day again.
        HospitalSim.funds = 20000;
        HospitalSim.clockHour = 9;
        HospitalSim.changeScreenState(30);
    }

    @Test
    void fundsGoDownAndUpWithTheirTotals() throws Exception {
        int funds = HospitalSim.funds, in = HospitalSim.fundsIn, out = HospitalSim.fundsOut;
        // Totals are gross: with funds at 20000 they end at 19500, while fundsOut grows by 700 and
        // fundsIn by 200.
        HospitalSim.reduceFunds(700);
        HospitalSim.increaseFunds(200);
        assertEquals(funds - 500, HospitalSim.funds);
        assertEquals(out + 700, HospitalSim.fundsOut);
        assertEquals(in + 200, HospitalSim.fundsIn);
    }

    @Test
    void objectsAreOfferedOnlyWhileFundsAboveTheLimitCoverTheirCost() throws Exception {
        // The object list of a room (menu 105) marks each row it cannot afford in its mask. Room 1
        // (type 1) is the one BuildTest builds in.
        int limit = HospitalSim.BANKRUPTCY_LIMITS[HospitalSim.hospitalLevel], room = HospitalSim.currentRoom;
        HospitalSim.currentRoom = 1;
        HospitalSim.funds = 1000000;
        Play.call(HospitalSim.class, "buildObjectListMenu", 1);
        // Entry 3 of the menu's header holds the last row index, so for example a value of 3 means
        // 4 rows.
        int rows = HospitalSim.menuTables[3][0][3] + 1;
        assertEquals(0, HospitalSim.menuTables[3][0][4], "affordable rows of " + rows);
        HospitalSim.funds = limit;
        Play.call(HospitalSim.class, "buildObjectListMenu", 1);
        // At the limit no object is affordable, so every row's bit is set: 4 rows give (1 << 4) -
        // 1 = 15.
        assertEquals((1 << rows) - 1, HospitalSim.menuTables[3][0][4], "rows " + rows);
        HospitalSim.funds = 20000;
        HospitalSim.currentRoom = room;
    }

    @Test
    void saveAndLoadRoundTripEveryField() throws Exception {
        HospitalSim.funds = 12345;
        HospitalSim.calendarDay = 17;
        HospitalSim.calendarMonth = 5;
        HospitalSim.gameSpeed = 2;
        byte[] saved = save();
        HospitalSim.funds = 1;
        HospitalSim.calendarDay = 2;
        HospitalSim.calendarMonth = 3;
        HospitalSim.gameSpeed = 0;
        HospitalSim.load(new DataInputStream(new ByteArrayInputStream(saved)));
        assertEquals(12345, HospitalSim.funds);
        assertEquals(17, HospitalSim.calendarDay);
        assertEquals(5, HospitalSim.calendarMonth);
        assertEquals(2, HospitalSim.gameSpeed);
        // load reads every field save writes, in the same order.
        assertArrayEquals(saved, save());

        // The record store keeps it the same way; a missing store loads nothing.
        Play.call(HospitalSim.class, "saveRecord", 0, "8bithospv14");
        HospitalSim.funds = 1;
        // readSave on a store that does not exist returns true here and leaves funds at 1.
        assertTrue(GameCanvas.readSave("no such store"));
        assertEquals(1, HospitalSim.funds);
        Play.call(HospitalSim.class, "loadRecord", 0, "8bithospv14");
        assertEquals(12345, HospitalSim.funds);
    }

    /**
     * Sets saveRecordType to 0 before each write, so the two snapshots compared are written the
     * same way.
     */
    private static byte[] save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        HospitalSim.saveRecordType = 0;
        HospitalSim.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    void textIsMeasuredFromCharacterWidthsAndJustifiedAcrossSpaces() {
        TextStyle font = new TextStyle();
        font.chars = "ab";
        font.charWidths = new byte[] {5, 6};
        font.spacing = 1;
        font.missingCharWidth = 3;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append("ab");
        // Spacing falls only between characters: 5 + 1 + 6 = 12, and adding '?' gives 12 + 1 + 3 =
        // 16.
        assertEquals(12, GameCanvas.measureText(font));
        // A character the font lacks is as wide as missingCharWidth.
        GameCanvas.textBuffer.append('?');
        assertEquals(16, GameCanvas.measureText(font));

        // Justified text spreads the missing width over the spaces (none of which is drawn).
        font.chars = "";
        font.targetWidth = 30;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append("a b c");
        TextStyle.alignment = 3;
        // With chars empty every character, spaces included, is 3 wide: five of them plus four
        // gaps of 1 give 19, which drawText returns. The 11 missing up to targetWidth 30 split
        // over two spaces as 5 each, with 1 left over.
        assertEquals(19, GameCanvas.drawText(font, 0, 0));
        assertEquals(5, font.extraPerSpace);
        assertEquals(1, font.extraRemainder);
        // Alignment 1 does not justify, so drawing resets the per-space extras to 0.
        TextStyle.alignment = 1;
        GameCanvas.drawText(font, 64, 0);
        assertEquals(0, font.extraPerSpace);
        assertEquals(0, font.extraRemainder);
    }

    @Test
    void pairingDrawsNoSlotOnceEverySlotIsTaken() throws Exception {
        // Twelve staff hold the twelve slot indexes of the first reputation tier (slots 0, 3 ... 33).
        for (int i = 0; i < 12; i++) {
            // Column 45 is set to the slot index, and columns 43 and 53 start at -1 so any change
            // made by pairStaff shows.
            HospitalSim.staffRecords[i][45] = 3 * i;
            HospitalSim.staffRecords[i][43] = -1;
            HospitalSim.staffRecords[i][53] = -1;
        }
        HospitalSim.staffCount = 12;
        // The preemptive timeout turns an endless search for a free slot into a failure instead of
        // a hung build.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Play.call(GameScreen.class, "pairStaff", 0, 1));
        assertEquals(1, HospitalSim.staffRecords[0][53], "linked");
        assertEquals(-1, HospitalSim.staffRecords[0][43], "no slot");
        // Clears the staff count so the twelve test records drop out of the shared game.
        HospitalSim.staffCount = 0;
    }

    @Test
    void keysMapToTheirBitsAndReleaseClearsThem() {
        // Pairs of key code and expected bit; '0' and 99 set no bit.
        int[][] keys = {{-1, 1}, {-6, 2}, {-2, 4}, {-5, 8}, {-20, 0x10}, {-22, 0x20}, {-21, 0x40},
            {'*', 0x400000}, {'#', 0x800000}, {'0', 0}, {99, 0}};
        for (int[] key : keys) {
            check(key[0], key[1]);
        }
        for (int digit = 1; digit <= 9; digit++) {
            // Digit keys take consecutive bits from 0x1000, so for example '5' sets 0x1000 << 4 =
            // 0x10000.
            check('0' + digit, 0x1000 << (digit - 1));
        }
    }

    private static void check(int code, int bit) {
        // The preset bit is one that no key here sets, so the checks show that a press ORs in its
        // bit and a release clears only that bit.
        GameCanvas.keyMask = 0x1000000;
        GameCanvas.instance.keyPressed(code);
        assertEquals(0x1000000 | bit, GameCanvas.keyMask, "bit of key " + code);
        GameCanvas.instance.keyReleased(code);
        assertEquals(0x1000000, GameCanvas.keyMask, "release of key " + code);
    }
}
