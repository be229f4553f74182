/*
 * Plays a new game through to the day's report (screen state 87) with staff hired and items 1 and
 * 10 equipped, then pauses there and checks the day's counters. The cures counted per illness must
 * add up to curedToday, and every arrival must be counted exactly once as cured, failed, sent home
 * or remaining.
 */
package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReportTest {

    @Test
    void theDaysReportAccountsForEachArrival() throws Exception {
        Play.start();
        Play.newGame(false);
        Play.hire();
        Play.equip(1);
        Play.equip(10);
        Play.playUntil("the day's end", () -> HospitalSim.screenState == 87);
        Play.pause();
        // Tab -2 shows arrivals (arrivalsToday), cured (curedToday), sent home (patientsLeftToday), failed (uncuredToday) and
        // remaining (patientsRemaining); each cure also counts its illness in curesByIllness.
        int cures = 0;
        for (int i = 0; i < HospitalSim.curesByIllness.length; i++) {
            cures += HospitalSim.curesByIllness[i];
        }
        assertTrue(cures > 0, "nobody cured");
        assertEquals(cures, HospitalSim.curedToday, "cured");
        assertTrue(HospitalSim.patientsLeftToday >= 0 && HospitalSim.uncuredToday >= 0 && HospitalSim.patientsRemaining >= 0);
        // For example 10 arrivals balance as 6 cured, 1 failed, 2 sent home and 1 remaining; a
        // patient counted twice or in no counter breaks the sum.
        assertEquals(HospitalSim.arrivalsToday,
                HospitalSim.curedToday + HospitalSim.uncuredToday + HospitalSim.patientsLeftToday + HospitalSim.patientsRemaining, "arrivals");
        Play.resume();
    }
}
