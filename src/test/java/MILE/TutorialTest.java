package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TutorialTest {

    private static boolean shown(int help) {
        return HospitalSim.helpShown[help];
    }

    /** Plays on, reading messages, day reports and popups as they come, until the help is shown. */
    private static void until(int help) throws Exception {
        // Fails after a minute rather than waiting forever for a help that never comes.
        long end = System.currentTimeMillis() + 60000;
        while (!shown(help)) {
            assertTrue(System.currentTimeMillis() < end, "help " + help + " never came; state " + HospitalSim.screenState);
            int state = HospitalSim.screenState;
            // Messages (84), day reports (87) and prompts in play (30) are read with SELECT; other
            // states just play on.
            if (state == 84 || state == 87 || state == 30 && GameScreen.messagePromptFlags != 0) {
                int page = HospitalSim.pageIndex, mask = GameScreen.messagePromptFlags;
                // Waits for the state, page or prompt flags to change, so each press is taken
                // before the next.
                Play.press(Play.SELECT, () -> HospitalSim.screenState != state
                        || HospitalSim.pageIndex != page || GameScreen.messagePromptFlags != mask);
            }
            // The short sleep lets the game advance between checks.
            Thread.sleep(20);
        }
    }

    private static void closeMessages() throws Exception {
        while (HospitalSim.screenState == 84) {
            Play.press(Play.SELECT, () -> HospitalSim.screenState != 84);
        }
    }

    /** Opens the play menu (100), where the tutorial leaves on only the row its help asks for, and runs the commands. */
    private static void menu(int... commands) throws Exception {
        closeMessages();
        if (HospitalSim.screenState != 100) {
            Play.playKey(Play.RIGHT_SOFT, () -> HospitalSim.screenState == 100);
        }
        for (int command : commands) {
            Play.choose(command);
        }
    }

    private static void hire() throws Exception {
        int staff = HospitalSim.staffCount;
        Play.await("the hiring screen", () -> HospitalSim.screenState == 82);
        // The press counts only once the staff count grows by one.
        Play.press(Play.SELECT, () -> HospitalSim.staffCount == staff + 1);
    }

    /** Builds the first object of the room type (command 61 or 59 of the build menu 138) that the tutorial offers. */
    private static void build(int roomType) throws Exception {
        menu(138, roomType, 105);
        Play.await("the object list", () -> HospitalSim.screenState == 105);
        Play.press(Play.SELECT, () -> HospitalSim.screenState != 105);
    }

    /** Opens the staff list and the one member the help points at, on the page (81) or in the menu (151). */
    private static void staffMember(int state) throws Exception {
        menu(102, 137);
        Play.await("the staff list", () -> HospitalSim.screenState == 137 && HospitalSim.cursorIndex >= 0);
        Play.press(Play.SELECT, () -> HospitalSim.screenState == 81);
        // Help 18 comes on the member page and must be shown before the next key.
        until(18);
        Play.press(Play.SELECT, () -> HospitalSim.screenState == state);
    }

    @Test
    void theTutorialPlaysThroughItsHelpsAndThenTheClockRuns() throws Exception {
        Play.start();
        Play.newGame(true);
        until(0);
        menu(84); // help 0: read the messages
        menu(102, 108); // hire the receptionist (role 0)
        hire();
        until(3);
        build(61); // a diagnosis bed (type 1)
        until(7);
        menu(102, 108); // its doctor (role 7)
        hire();
        until(4);
        build(59); // a treatment (type 24)
        until(8);
        menu(102, 108); // its staff (role 9)
        hire();
        until(9);
        // Help 9 opens the room grid: entering another room ends the first day's steps.
        Play.playKey(Play.DOWN, () -> HospitalSim.floorMapCursorRoom != -1);
        Play.playKey(Play.UP, () -> HospitalSim.floorMapCursorRoom == 1);
        Play.playKey(Play.SELECT, () -> shown(23));
        until(17); // day 2: the receptionist's problem
        staffMember(81);
        Play.press(Play.SELECT, () -> shown(25)); // any key on the page
        closeMessages();
        Play.press(Play.SELECT, () -> HospitalSim.screenState == 151);
        Play.choose(89); // pair the receptionist with a colleague
        Play.press(Play.SELECT, () -> shown(19));
        until(26); // day 3
        staffMember(151);
        Play.choose(94); // train the pair
        Play.press(Play.SELECT, () -> shown(31));
        until(10); // day 4: the treatment staff's problem
        // Key '1' leads straight to the hiring screen, 82.
        Play.playKey('1', () -> HospitalSim.screenState == 82);
        assertEquals(4, HospitalSim.hireRole, "after help 10 the tutorial lets role 4 be hired");
        hire();
        until(22);
        until(15); // the last help of the steps: role 4's timer
        Play.pauseInPlay();
        assertFalse(HospitalSim.tutorialPhaseActive[0] || HospitalSim.tutorialPhaseActive[1], "the clock is held");
        // Minutes since midnight: more than 30 later, or a new day, shows that the clock runs.
        int minute = HospitalSim.clockHour * 60 + HospitalSim.clockMinutes, day = HospitalSim.calendarDay;
        Play.resume();
        Play.await("the clock", () -> HospitalSim.calendarDay != day || HospitalSim.clockHour * 60 + HospitalSim.clockMinutes > minute + 30);
    }
}
