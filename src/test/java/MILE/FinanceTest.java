package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FinanceTest {

    /**
     * Raw key codes: -2 for left, which Play does not define, and 55, the character code of '7'.
     */
    static final int LEFT = -2, SEVEN = 55;

    @Test
    void theFinanceScreenPagesFromTheSummaryThroughTheChartAndBackReturnsToPlay() throws Exception {
        Play.start();
        Play.newGame(false);
        // The in-game menu's speed row (15) doubles the clock, which then runs the first day out;
        // messages (84) are closed as they come.
        Play.playKey(Play.LEFT_SOFT, () -> HospitalSim.screenState == 140);
        Play.choose(15);
        Play.press(Play.LEFT_SOFT, () -> HospitalSim.screenState == 30);
        Play.playUntil("the day's end", () -> HospitalSim.screenState == 87);
        for (int tab = 0; tab < 20 && HospitalSim.screenState == 87; tab++) {
            int shown = HospitalSim.pageIndex;
            Play.press(Play.SELECT, () -> HospitalSim.pageIndex != shown || HospitalSim.screenState != 87);
        }

        // Key 7 in play opens the finance pages, state 80.
        Play.playKey(SEVEN, () -> HospitalSim.screenState == 80);
        // From day 2 the pages are the summary (128), the chart (131), then the day's lists up to
        // the costs (173).
        int pages = HospitalSim.pageTabCount;
        assertTrue(pages >= 4, "pages " + pages);
        assertEquals(0, HospitalSim.pageIndex);
        assertEquals(128, HospitalSim.FINANCE_PAGE_CODES[0]);
        // The summary's last rows: a day without a problem, and the stars of the score.
        assertEquals(1, HospitalSim.daysSinceProblem);
        // One day played gives at least one star.
        assertTrue(HospitalSim.starRating >= 1);
        for (int page = 1; page < pages; page++) {
            int shown = page - 1;
            // Each press must move exactly one page on; the assert below checks where it lands.
            Play.press(Play.RIGHT, () -> HospitalSim.pageIndex != shown);
            assertEquals(page, HospitalSim.pageIndex);
            // Every page between the chart and the last is one of the day's lists, 172.
            assertEquals(page == 1 ? 131 : page == pages - 1 ? 173 : 172, HospitalSim.FINANCE_PAGE_CODES[page]);
        }
        // LEFT goes back one page: from the last page that is pages - 2.
        Play.press(LEFT, () -> HospitalSim.pageIndex == pages - 2);
        // The left soft key leaves the pages straight back to play.
        Play.press(Play.LEFT_SOFT, () -> HospitalSim.screenState == 30);
    }
}
