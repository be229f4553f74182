package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DayTest {

    @Test
    void theClockBringsPatientsAndEndsTheDayWithTheReport() throws Exception {
        Play.start();
        Play.newGame(false);
        int arrived = 0;
        // Two minutes of real time for a whole day at the starting speed.
        long end = System.currentTimeMillis() + 120000;
        // Messages (84) pop up on the hour; closing them lets the clock run on to 21:00.
        while (HospitalSim.screenState != 87) {
            assertTrue(System.currentTimeMillis() < end, "the day never ended; state " + HospitalSim.screenState);
            // activePatients falls as patients leave, so the highest count seen is kept.
            arrived = Math.max(arrived, HospitalSim.activePatients);
            if (HospitalSim.screenState == 84) {
                Play.press(Play.SELECT, () -> HospitalSim.screenState != 84);
            }
            Thread.sleep(20);
        }
        assertTrue(arrived > 0, "no patient arrived");
        assertEquals(21, HospitalSim.clockHour, "hour");
        assertEquals(1, HospitalSim.calendarDay, "day");
        // Confirming on each tab of the report steps on; on the last it closes into the next day.
        for (int tab = 0; tab < 20 && HospitalSim.screenState == 87; tab++) {
            int shown = HospitalSim.pageIndex;
            // At most 20 presses. Each waits for the page to change or the report to close.
            Play.press(Play.SELECT, () -> HospitalSim.pageIndex != shown || HospitalSim.screenState != 87);
        }
        assertEquals(2, HospitalSim.calendarDay, "day");
        // The new day's clock starts again before 21:00.
        assertTrue(HospitalSim.clockHour < 21);
    }
}
