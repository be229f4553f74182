package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReportTest {

    /** Key 1 in play hires, into the current room, the role it needs. */
    private static void hire() throws Exception {
        int staff = HospitalSim.patientCount;
        Play.playKey('1', () -> HospitalSim.animState == 82);
        Play.press(Play.SELECT, () -> HospitalSim.patientCount == staff + 1);
    }

    /** Builds the first object an empty room offers, then hires its staff. */
    private static void equip(int room) throws Exception {
        Play.enterRoom(room, 135);
        Play.choose(105);
        Play.await("the object list", () -> HospitalSim.animState == 105);
        Play.press(Play.SELECT, () -> HospitalSim.roomData[0][room][1] == 1);
        hire();
    }

    @Test
    void theDaysReportAccountsForEachArrival() throws Exception {
        Play.start();
        Play.newGame(false);
        hire();
        equip(1);
        equip(10);
        long end = System.currentTimeMillis() + 150000;
        while (HospitalSim.animState != 87) {
            assertTrue(System.currentTimeMillis() < end, "the day never ended; state " + HospitalSim.animState);
            if (HospitalSim.animState == 84) {
                Play.press(Play.SELECT, () -> HospitalSim.animState != 84);
            }
            Thread.sleep(20);
        }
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
