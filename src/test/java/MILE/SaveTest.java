package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SaveTest {

    @Test
    void continueFromTheMainMenuLoadsTheSavedGame() throws Exception {
        Play.start();
        // A new game is saved as it starts: 20000 funds, day 1.
        Play.newGame(false);
        Play.leaveToMainMenu();
        // What a restart would lose.
        HospitalSim.funds = 1;
        HospitalSim.calendarDay = 17;
        HospitalSim.calendarMonth = 5;
        // Command 2 continues the saved game, which must undo the changes above.
        Play.choose(2);
        Play.pauseInPlay();
        assertEquals(20000, HospitalSim.funds);
        assertEquals(1, HospitalSim.calendarDay, "day");
        assertEquals(1, HospitalSim.calendarMonth, "month");
        Play.resume();
    }
}
