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

    static final int DOWN = -6, SELECT = -20, LEFT_SOFT = -21;

    static void press(int key) throws InterruptedException {
        GameCanvas.instance.keyPressed(key);
        Thread.sleep(150);
        GameCanvas.instance.keyReleased(key);
        Thread.sleep(150);
    }

    interface Condition {
        boolean holds();
    }

    static void await(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    @Test
    void startsThroughLanguageAndSoundToMainMenuAndQuits() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "MILE.MILEENTRY"});
        // The language menu stands in front of menu 160 while gameOver is set.
        await("the language menu", () -> HospitalSim.animState == 160 && HospitalSim.gameOver);
        press(SELECT);
        await("the sound question", () -> !HospitalSim.gameOver);
        assertEquals("en", HospitalSim.langCode);
        assertEquals(160, HospitalSim.animState);
        // Menu 160 lists no, then yes.
        press(DOWN);
        press(SELECT);
        await("the main menu", () -> HospitalSim.animState == 161);
        assertTrue(GameCanvas.soundEnabled);
        assertNotNull(MIDletBridge.getMIDletContext(MILEENTRY.midlet));

        press(LEFT_SOFT);
        await("the quit question", () -> HospitalSim.animState == 163);
        // Answering no (the first row) goes back to the main menu.
        press(SELECT);
        await("the main menu again", () -> HospitalSim.animState == 161);
        assertFalse(GameCanvas.quit);

        press(LEFT_SOFT);
        await("the quit question again", () -> HospitalSim.animState == 163);
        press(DOWN);
        press(SELECT);
        await("the game loop to end", () -> GameCanvas.quit);
        // exitApp tells the emulator that the MIDlet is destroyed, which drops its context.
        await("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(MILEENTRY.midlet) == null);
    }
}
