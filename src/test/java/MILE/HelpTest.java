/*
 * Checks that help opens from the main menu as screen 170 with a page to show, and that key 3 in a
 * new game without the tutorial queues help messages that still close back into play.
 */
package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HelpTest {

    @Test
    void helpPagesOpenFromTheMainMenuAndInPlay() throws Exception {
        Play.start();
        // Walks the main menu's cursor to the row whose command is 170 and selects it.
        Play.choose(170);
        Play.await("the help screen", () -> HospitalSim.screenState == 170);
        assertTrue(HospitalSim.displayTextIndex >= 0, "help has a page");
        Play.press(Play.LEFT_SOFT, () -> HospitalSim.screenState == 161);

        Play.newGame(false);
        // Key 3 in play opens the help pages (84); confirming closes them back into play.
        Play.playKey('3', () -> HospitalSim.screenState == 84);
        assertTrue(HospitalSim.messageCount > 0, "help pages to show");
        // Presses select on each message until play holds still, and leaves the event thread
        // blocked until resume.
        Play.pauseInPlay();
        assertEquals(30, HospitalSim.screenState);
        Play.resume();
    }
}
