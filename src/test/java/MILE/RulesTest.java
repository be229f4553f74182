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

    @BeforeAll
    static void startAndHoldAGame() throws Exception {
        Play.start();
        Play.newGame(false);
        Play.pauseInPlay();
    }

    @Test
    void calendarRollsMonthsOfTheirLengthAndFebruaryByTheLeapYear() throws Exception {
        int[][] cases = { // day, month, year -> next day, month, year
            {30, 1, 2007, 31, 1, 2007}, {31, 1, 2007, 1, 2, 2007}, {30, 4, 2007, 1, 5, 2007},
            {28, 2, 2007, 1, 3, 2007}, {28, 2, 2008, 29, 2, 2008}, {29, 2, 2008, 1, 3, 2008},
            {31, 12, 2007, 1, 1, 2008}};
        for (int[] c : cases) {
            HospitalSim.bgHeight = c[0];
            HospitalSim.bgColor = c[1];
            HospitalSim.bgAlpha = c[2];
            Play.call(HospitalSim.class, "advanceDay");
            String day = c[0] + "/" + c[1] + "/" + c[2];
            assertEquals(c[3], HospitalSim.bgHeight, "day after " + day);
            assertEquals(c[4], HospitalSim.bgColor, "month after " + day);
            assertEquals(c[5], HospitalSim.bgAlpha, "year after " + day);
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
        HospitalSim.animState = 30;
        int limit = HospitalSim.GOLD_TABLE[HospitalSim.levelIndex];
        HospitalSim.pendingIncome = 0;
        HospitalSim.bgWidth = 21;
        HospitalSim.funds = limit + 1;
        assertTrue((Boolean) Play.call(HospitalSim.class, "checkEndOfDay"));
        assertEquals(87, HospitalSim.animState, "the day's report");
        // While the report is open the day is not settled again.
        HospitalSim.funds = limit;
        assertFalse((Boolean) Play.call(HospitalSim.class, "checkEndOfDay"));
        HospitalSim.animState = 30;
        assertTrue((Boolean) Play.call(HospitalSim.class, "checkEndOfDay"));
        assertEquals(34, HospitalSim.animState, "bankrupt");
        HospitalSim.funds = 20000;
        HospitalSim.bgWidth = 9;
        HospitalSim.processCommand(30);
    }

    @Test
    void fundsGoDownAndUpWithTheirTotals() throws Exception {
        int funds = HospitalSim.funds, in = HospitalSim.fundsIn, out = HospitalSim.fundsOut;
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
        int limit = HospitalSim.GOLD_TABLE[HospitalSim.levelIndex], room = HospitalSim.curCol2;
        HospitalSim.curCol2 = 1;
        HospitalSim.funds = 1000000;
        Play.call(HospitalSim.class, "buildChoices", 1);
        int rows = HospitalSim.levelTable[3][0][3] + 1;
        assertEquals(0, HospitalSim.levelTable[3][0][4], "affordable rows of " + rows);
        HospitalSim.funds = limit;
        Play.call(HospitalSim.class, "buildChoices", 1);
        assertEquals((1 << rows) - 1, HospitalSim.levelTable[3][0][4], "rows " + rows);
        HospitalSim.funds = 20000;
        HospitalSim.curCol2 = room;
    }

    @Test
    void saveAndLoadRoundTripEveryField() throws Exception {
        HospitalSim.funds = 12345;
        HospitalSim.bgHeight = 17;
        HospitalSim.bgColor = 5;
        HospitalSim.bgIndex = 2;
        byte[] saved = save();
        HospitalSim.funds = 1;
        HospitalSim.bgHeight = 2;
        HospitalSim.bgColor = 3;
        HospitalSim.bgIndex = 0;
        HospitalSim.load(new DataInputStream(new ByteArrayInputStream(saved)));
        assertEquals(12345, HospitalSim.funds);
        assertEquals(17, HospitalSim.bgHeight);
        assertEquals(5, HospitalSim.bgColor);
        assertEquals(2, HospitalSim.bgIndex);
        // load reads every field save writes, in the same order.
        assertArrayEquals(saved, save());

        // The record store keeps it the same way; a missing store loads nothing.
        Play.call(HospitalSim.class, "enterScreen", 0, "8bithospv14");
        HospitalSim.funds = 1;
        assertTrue(GameCanvas.readSave("no such store"));
        assertEquals(1, HospitalSim.funds);
        Play.call(HospitalSim.class, "enterScreenLoad", 0, "8bithospv14");
        assertEquals(12345, HospitalSim.funds);
    }

    private static byte[] save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        HospitalSim.frameCounter = 0;
        HospitalSim.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    void textIsMeasuredFromCharacterWidthsAndJustifiedAcrossSpaces() {
        TextStyle font = new TextStyle();
        font.chars = "ab";
        font.charWidths = new byte[] {5, 6};
        font.spacing = 1;
        font.emptySpace = 3;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append("ab");
        assertEquals(12, GameCanvas.measureText(font));
        // A character the font lacks is as wide as emptySpace.
        GameCanvas.textBuffer.append('?');
        assertEquals(16, GameCanvas.measureText(font));

        // Justified text spreads the missing width over the spaces (none of which is drawn).
        font.chars = "";
        font.targetWidth = 30;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append("a b c");
        TextStyle.alignment = 3;
        assertEquals(19, GameCanvas.drawText(font, 0, 0));
        assertEquals(5, font.extraPerSpace);
        assertEquals(1, font.extraRemainder);
        TextStyle.alignment = 1;
        GameCanvas.drawText(font, 64, 0);
        assertEquals(0, font.extraPerSpace);
        assertEquals(0, font.extraRemainder);
    }

    @Test
    void pairingDrawsNoSlotOnceEverySlotIsTaken() throws Exception {
        // Twelve staff hold the twelve slot indexes of the first reputation tier (slots 0, 3 ... 33).
        for (int i = 0; i < 12; i++) {
            HospitalSim.extraPatients[i][45] = 3 * i;
            HospitalSim.extraPatients[i][43] = -1;
            HospitalSim.extraPatients[i][53] = -1;
        }
        HospitalSim.patientCount = 12;
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Play.call(GameScreen.class, "linkPair", 0, 1));
        assertEquals(1, HospitalSim.extraPatients[0][53], "linked");
        assertEquals(-1, HospitalSim.extraPatients[0][43], "no slot");
        HospitalSim.patientCount = 0;
    }

    @Test
    void keysMapToTheirBitsAndReleaseClearsThem() {
        int[][] keys = {{-1, 1}, {-6, 2}, {-2, 4}, {-5, 8}, {-20, 0x10}, {-22, 0x20}, {-21, 0x40},
            {'*', 0x400000}, {'#', 0x800000}, {'0', 0}, {99, 0}};
        for (int[] key : keys) {
            check(key[0], key[1]);
        }
        for (int digit = 1; digit <= 9; digit++) {
            check('0' + digit, 0x1000 << (digit - 1));
        }
    }

    private static void check(int code, int bit) {
        GameCanvas.keyMask = 0x1000000;
        GameCanvas.instance.keyPressed(code);
        assertEquals(0x1000000 | bit, GameCanvas.keyMask, "bit of key " + code);
        GameCanvas.instance.keyReleased(code);
        assertEquals(0x1000000, GameCanvas.keyMask, "release of key " + code);
    }
}
