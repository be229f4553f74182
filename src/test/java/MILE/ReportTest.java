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
        Play.playUntil("the day's end", () -> HospitalSim.animState == 87);
        Play.pause();
        // Tab -2 shows arrivals (countL), cured (countG), sent home (bonus2), failed (countK) and
        // remaining (npcCount); each cure also counts its illness in menuCodes.
        int cures = 0;
        for (int i = 0; i < HospitalSim.menuCodes.length; i++) {
            cures += HospitalSim.menuCodes[i];
        }
        assertTrue(cures > 0, "nobody cured");
        assertEquals(cures, HospitalSim.countG, "cured");
        assertTrue(HospitalSim.bonus2 >= 0 && HospitalSim.countK >= 0 && HospitalSim.npcCount >= 0);
        assertEquals(HospitalSim.countL,
                HospitalSim.countG + HospitalSim.countK + HospitalSim.bonus2 + HospitalSim.npcCount, "arrivals");
        Play.resume();
    }
}
