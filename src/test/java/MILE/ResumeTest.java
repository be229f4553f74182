/*
 * Hides and shows the game ten times from screen 140, each time requiring a key press to move the
 * cursor, then requires the left soft key to reach play (state 30) and the clock to tick.
 */
package MILE;

import org.junit.jupiter.api.Test;

class ResumeTest {

    @Test
    void hiddenAndShownAgainTheGameTakesTheNextKey() throws Exception {
        Play.start();
        Play.newGame(false);
        Play.playKey(Play.LEFT_SOFT, () -> HospitalSim.screenState == 140);
        // The phone hides the game and shows it again, as the display's event thread does.
        for (int time = 0; time < 10; time++) {
            Play.onEventThread(GameCanvas.instance::hideNotify);
            Thread.sleep(300);
            Play.onEventThread(GameCanvas.instance::showNotify);
            // The cursor is read after showNotify, so the wait passes only if this press itself
            // moves it.
            int cursor = HospitalSim.cursorIndex;
            Play.press(time % 2 == 0 ? Play.DOWN : Play.UP, () -> HospitalSim.cursorIndex != cursor);
        }
        Play.press(Play.LEFT_SOFT, () -> HospitalSim.screenState == 30);
        int minute = HospitalSim.clockTicks;
        Play.await("the clock", () -> HospitalSim.clockTicks != minute);
    }
}
