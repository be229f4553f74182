/*
 * Hires one staff member from play and checks that their role is recorded and that settling the
 * day takes their wage from the funds.
 */
package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HireTest {

    @Test
    void hiringAddsAStaffMemberWhoseWageIsPaidAtTheDaysEnd() throws Exception {
        Play.start();
        Play.newGame(false);
        // Key 1 in play opens the hiring screen (82) for the role the room needs.
        Play.playKey('1', () -> HospitalSim.screenState == 82);
        int role = HospitalSim.hireRole;
        // The first hire fills staff record 0, whose column 21 holds the role it was hired for.
        Play.press(Play.SELECT, () -> HospitalSim.staffCount == 1);
        Play.pause();
        assertEquals(role, HospitalSim.staffRecords[0][21]);
        // Called by reflection while the game is paused, so no frame can change the funds before
        // settleDay runs.
        int wage = (Integer) Play.call(HospitalSim.class, "dailyWage", 0);
        assertTrue(wage > 0);
        // The day's pending income comes in and the wage goes out: with 20000 funds, 0 pending and
        // a 500 wage, 19500.
        int expected = HospitalSim.funds + HospitalSim.pendingIncome - wage;
        Play.call(HospitalSim.class, "settleDay");
        assertEquals(expected, HospitalSim.funds);
        Play.resume();
    }
}
