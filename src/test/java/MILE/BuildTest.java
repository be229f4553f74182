package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BuildTest {

    @Test
    void placingAnObjectInAnEmptyRoomChargesItsCost() throws Exception {
        Play.start();
        Play.newGame(false);
        // An empty room opens its build menu (135), whose first row lists objects (105).
        Play.enterRoom(1, 135);
        Play.choose(105);
        Play.await("the object list", () -> HospitalSim.screenState == 105);
        // Read once the list shows, so only the placing changes the funds.
        int funds = HospitalSim.funds;
        // Selecting an object places it (104, 32) and goes back to play.
        Play.press(Play.SELECT, () -> HospitalSim.roomData[0][1][1] == 1);
        Play.pause();
        // Levels count from 1, so the price is at index level minus 1.
        assertEquals(funds - ObjectData.costs[HospitalSim.selectedObjectType][HospitalSim.selectedObjectLevel - 1], HospitalSim.funds);
        Play.resume();
    }
}
