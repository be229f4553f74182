package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BreakdownTest {

    @Test
    void aBedWornToNothingBreaksDownAndIsTakenAway() throws Exception {
        Play.start();
        Play.newGame(false);
        // A diagnosis bed in room 1 (a room of type 1).
        Play.build(1);
        Play.pauseInPlay();
        HospitalSim.roomObjectRecords[0][1][1] = 0; // its condition, worn to nothing
        Play.resume();
        // The breakdown message: label row 82, then the room's name.
        Play.await("the breakdown message", () -> GameScreen.messageLineCount > 0);
        // One line for each row of label 82, plus one for the room's name.
        assertEquals(HospitalSim.labels[82].length + 1, GameScreen.messageLineCount);
        assertEquals(HospitalSim.labels[82][0], GameScreen.messageLines[0].toString());
        assertEquals(HospitalSim.entryLabels[0][1], GameScreen.messageLines[GameScreen.messageLineCount - 1].toString());
        // The message must be closed before the 300 frames to removal run on.
        Play.press(Play.SELECT, () -> GameScreen.messageLineCount == 0);
        // Some 300 frames later the bed is taken away, with label row 83 and the room's name.
        Play.playUntil("the bed to be taken away", () -> GameScreen.messageLineCount != 0);
        assertEquals(HospitalSim.labels[83][0], GameScreen.messageLines[0].toString());
        // roomData[0][1][1] back at 0 means room 1 holds no object.
        assertEquals(0, HospitalSim.roomData[0][1][1]);
        Play.press(Play.SELECT, () -> GameScreen.messageLineCount == 0);
        // Play goes on: the room, empty again, opens its build menu.
        Play.enterRoom(1, 135);
    }
}
