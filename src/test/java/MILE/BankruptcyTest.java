package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BankruptcyTest {

    @Test
    void bankruptcyShowsTheScoreAndLeavesAMainMenuWithoutTheSave() throws Exception {
        Play.start();
        // A game saved by leaving it, then continued.
        Play.newGame(false);
        // Leaving saves the game, so the main menu then offers Continue, command 2.
        Play.leaveToMainMenu();
        Play.choose(2);
        Play.pauseInPlay();
        // The day settles at 21:00 with the funds at the level's limit.
        HospitalSim.funds = HospitalSim.BANKRUPTCY_LIMITS[HospitalSim.hospitalLevel];
        // Hour 20, so the next hour brings the end of the day.
        HospitalSim.clockHour = 20;
        Play.resume();
        Play.playUntil("bankruptcy", () -> HospitalSim.screenState == 34);
        Play.await("the game-over panel", () -> HospitalSim.spriteSheets[0][12] != null);
        assertNotNull(HospitalSim.messages);
        // One press shows the score screen, and stays there.
        Play.press(Play.SELECT, () -> HospitalSim.screenState != 34);
        // The pause checks that the one press did not also pass the score screen.
        Thread.sleep(300);
        assertEquals(95, HospitalSim.screenState);
        assertEquals(1, HospitalSim.dayNumber, "days");
        Play.press(Play.SELECT, () -> HospitalSim.screenState == 161);
        // The save is gone: Continue (row 0) is hidden and the cursor stands on New game.
        Play.await("the menu cursor", () -> HospitalSim.cursorIndex != -1);
        int[][] rows = HospitalSim.menuTables[HospitalSim.activeMenu];
        assertFalse(HospitalSim.hasSavedGame);
        // Column 2 of row 0 reads 1 once the save is gone.
        assertEquals(1, rows[0][2]);
        // Table rows sit one past cursor rows, as in Play.choose.
        assertEquals(166, rows[HospitalSim.cursorIndex + 1][1]);
        Play.newGame(false);
        Play.pauseInPlay();
        // A new game after bankruptcy starts from the same 20000 as any other.
        assertEquals(20000, HospitalSim.funds);
        assertEquals(1, HospitalSim.calendarDay, "day");
        Play.resume();
    }
}
