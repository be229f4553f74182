package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FinanceTest {

    static final int LEFT = -2, SEVEN = 55;

    @Test
    void theFinanceScreenPagesFromTheSummaryThroughTheChartAndBackReturnsToPlay() throws Exception {
        Play.start();
        Play.newGame(false);
        // The in-game menu's speed row (15) doubles the clock, which then runs the first day out;
        // messages (84) are closed as they come.
        Play.playKey(Play.LEFT_SOFT, () -> HospitalSim.animState == 140);
        Play.choose(15);
        Play.press(Play.LEFT_SOFT, () -> HospitalSim.animState == 30);
        Play.playUntil("the day's end", () -> HospitalSim.animState == 87);
        for (int tab = 0; tab < 20 && HospitalSim.animState == 87; tab++) {
            int shown = HospitalSim.eventIndex;
            Play.press(Play.SELECT, () -> HospitalSim.eventIndex != shown || HospitalSim.animState != 87);
        }

        Play.playKey(SEVEN, () -> HospitalSim.animState == 80);
        // From day 2 the pages are the summary (128), the chart (131), then the day's lists up to
        // the costs (173).
        int pages = HospitalSim.menuLength;
        assertTrue(pages >= 4, "pages " + pages);
        assertEquals(0, HospitalSim.eventIndex);
        assertEquals(128, HospitalSim.NPC_FLAGS[0]);
        // The summary's last rows: a day without a problem, and the stars of the score.
        assertEquals(1, HospitalSim.cursorX);
        assertTrue(HospitalSim.animTimer >= 1);
        for (int page = 1; page < pages; page++) {
            int shown = page - 1;
            Play.press(Play.RIGHT, () -> HospitalSim.eventIndex != shown);
            assertEquals(page, HospitalSim.eventIndex);
            assertEquals(page == 1 ? 131 : page == pages - 1 ? 173 : 172, HospitalSim.NPC_FLAGS[page]);
        }
        Play.press(LEFT, () -> HospitalSim.eventIndex == pages - 2);
        Play.press(Play.LEFT_SOFT, () -> HospitalSim.animState == 30);
    }
}
