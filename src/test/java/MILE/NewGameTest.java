/*
 * Starts a game with the tutorial on and checks its starting funds, date, tutorial hold and saved
 * record, then that play begins at nine o'clock.
 */
package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.Test;

class NewGameTest {

    @Test
    void newGameWithTutorialStartsOnHelpWithStartingFundsAndIsSaved() throws Exception {
        Play.start();
        Play.newGame(true);
        assertTrue(HospitalSim.helpEnabled);
        assertEquals(20000, HospitalSim.funds);
        assertEquals(1, HospitalSim.calendarDay, "day");
        assertEquals(1, HospitalSim.calendarMonth, "month");
        // The tutorial holds the clock on its first step.
        assertTrue(HospitalSim.tutorialPhaseActive[0]);
        // With createIfNecessary false this open throws if the new game was never saved, so
        // reaching the count already proves the store exists.
        RecordStore store = RecordStore.openRecordStore("8bithospv14", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // Closing the help pages leads into play.
        Play.pauseInPlay();
        // The tutorial's first step holds the clock, so it still reads the opening hour.
        assertEquals(9, HospitalSim.clockHour, "hour");
        Play.resume();
    }
}
