package MILE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, in the test's own class loader, and plays it
 * through GameCanvas.instance as the phone's keys would.
 */
class GameStartTest {

    @Test
    void startsThroughLanguageAndSoundToMainMenuAndQuits() throws Exception {
        // The system class loader lets the test read the same static fields the MIDlet sets.
        Headless.main(new String[] {"--appclassloader", "system", "MILE.MILEENTRY"});
        // The language menu stands in front of menu 160 while choosingLanguage is set.
        Play.await("the language menu", () -> HospitalSim.screenState == 160 && HospitalSim.choosingLanguage);
        Play.press(Play.SELECT, () -> !HospitalSim.choosingLanguage);
        // Confirming the first row of the language menu picks English.
        assertEquals("en", HospitalSim.langCode);
        assertEquals(160, HospitalSim.screenState);
        // Menu 160 lists no, then yes.
        Play.choose(5);
        Play.await("the main menu", () -> HospitalSim.screenState == 161);
        // Answering no in menu 160 leaves sound off.
        assertFalse(GameCanvas.soundEnabled);
        // The MIDlet has a context while it runs; the end of the test waits for it to be dropped.
        assertNotNull(MIDletBridge.getMIDletContext(MILEENTRY.midlet));

        // The left soft key in the main menu asks whether to quit, state 163.
        Play.press(Play.LEFT_SOFT, () -> HospitalSim.screenState == 163);
        // Answering no (the first row) goes back to the main menu.
        Play.press(Play.SELECT, () -> HospitalSim.screenState == 161);
        // The quit flag must stay clear after answering no.
        assertFalse(GameCanvas.quit);

        Play.press(Play.LEFT_SOFT, () -> HospitalSim.screenState == 163);
        Play.press(Play.DOWN, () -> HospitalSim.cursorIndex == 1);
        // Held down rather than pressed: the MIDlet is gone before a press could pause it again.
        GameCanvas.instance.keyPressed(Play.SELECT);
        Play.await("the game loop to end", () -> GameCanvas.quit);
        // exitApp tells the emulator that the MIDlet is destroyed, which drops its context.
        Play.await("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(MILEENTRY.midlet) == null);
    }
}
