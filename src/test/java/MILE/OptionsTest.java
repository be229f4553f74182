/*
 * Toggles sound from the options menu, then cycles the in-game speed row through its three
 * settings and checks each setting's clock rate.
 */
package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OptionsTest {

    @Test
    void optionsToggleSoundAndCycleDifficulty() throws Exception {
        Play.start();
        // Play.start always answers the sound question with no, so sound begins off.
        assertFalse(GameCanvas.soundEnabled);
        Play.choose(164);
        // The sound row runs state 6, which toggles sound and goes back to the options menu; its
        // label reads 15 (on) or 16 (off).
        Play.choose(6);
        Play.await("sound on", () -> GameCanvas.soundEnabled);
        Play.await("the options menu again", () -> HospitalSim.screenState == 164);
        // Row 1 of the options menu now shows label 15, the on text.
        assertEquals(15, HospitalSim.menuTables[HospitalSim.activeMenu][1][0]);
        Play.press(Play.LEFT_SOFT, () -> HospitalSim.screenState == 161);

        Play.newGame(false);
        assertEquals(1, HospitalSim.gameSpeed);
        // The left softkey opens the in-game menu (140), where the speed row stays on screen, so
        // it can be chosen again and again.
        Play.playKey(Play.LEFT_SOFT, () -> HospitalSim.screenState == 140);
        Play.choose(15);
        // Speed runs 1, 2, 0, then back to 1; the game seconds per tick follow as 60, 120, 30, so
        // speed 2 runs the clock twice as fast as speed 1.
        assertEquals(2, HospitalSim.gameSpeed);
        assertEquals(120, HospitalSim.secondsPerTick);
        Play.choose(15);
        assertEquals(0, HospitalSim.gameSpeed);
        assertEquals(30, HospitalSim.secondsPerTick);
        Play.choose(15);
        assertEquals(1, HospitalSim.gameSpeed);
        assertEquals(60, HospitalSim.secondsPerTick);
    }
}
