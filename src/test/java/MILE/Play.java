package MILE;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/** Starts the MIDlet headless (one per JVM) and plays it by keys, for the tests to share. */
final class Play {

    /**
     * Key codes as the emulator sends them, which the game compares against.
     */
    static final int UP = -1, DOWN = -6, RIGHT = -5, SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    interface Condition {
        boolean holds();
    }

    /**
     * Fails the test after 30 seconds, polling every 10 ms.
     */
    static void await(String what, Condition condition) throws InterruptedException {
        assertTrue(within(30000, condition), "timed out waiting for " + what);
    }

    private static boolean within(long millis, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is read from the test thread while the game runs, so it may see a frame
        // half done.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * One pause at a time: a second pause overwrites this, and resume then frees only the last.
     */
    private static CountDownLatch held;

    /** Holds the game between frames: a call queued on the display's event thread blocks it. */
    static void pause() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1), running = new CountDownLatch(1);
        held = latch;
        // callSerially queues this behind pending paints. Blocking here holds the next frame until
        // resume.
        Display.getDisplay(MILEENTRY.midlet).callSerially(() -> {
            running.countDown();
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Returns only once the blocker runs, so the game is held, not just asked to stop.
        running.await();
        // Gives a frame already under way time to end before the test reads the state.
        Thread.sleep(30);
    }

    static void resume() {
        // pause must have run first; without it held is null.
        held.countDown();
    }

    interface Body {
        void run() throws Exception;
    }

    /** Runs a body on the display's event thread, between paints, as the game's own frames run. */
    static void onEventThread(Body body) throws Exception {
        // An array lets the lambda hand back what it threw.
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MILEENTRY.midlet).callSerially(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        assertTrue(done.await(30, java.util.concurrent.TimeUnit.SECONDS), "the event thread never ran the body");
        // Rethrown on the test thread with its own type, checked or not.
        if (thrown[0] instanceof Exception) {
            throw (Exception) thrown[0];
        } else if (thrown[0] != null) {
            throw (Error) thrown[0];
        }
    }

    /** Puts a key down for the next frames of a paused game, and holds it paused again after. */
    static void pressPaused(int key) throws InterruptedException {
        // Read before the key goes down, so the wait counts only frames after it.
        int frame = GameCanvas.frameCount;
        GameCanvas.instance.keyPressed(key);
        resume();
        // Two frames past the press, so the loop has taken it and a paint has read it.
        await("frames", () -> GameCanvas.frameCount > frame + 2);
        pause();
        // Released only once paused again, so no frame sees the key lift early.
        GameCanvas.instance.keyReleased(key);
    }

    /**
     * Presses a key until it has its effect. The loop takes a key press once per frame, but paints
     * (which read it) on the event thread, so a press can fall between two paints and be lost.
     */
    static void press(int key, Condition effect) throws InterruptedException {
        // Ten tries of 400 ms each, about four seconds before failing.
        for (int tries = 0; tries < 10; tries++) {
            pause();
            pressPaused(key);
            resume();
            // Checked with the game running, since the effect may take frames to show.
            if (within(400, effect)) {
                return;
            }
        }
        fail("key " + key + " never had its effect; state " + HospitalSim.screenState);
    }

    /** Calls one of the game's own private static methods (while the game is paused). */
    static Object call(Class<?> owner, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : owner.getDeclaredMethods()) {
            // Matches by name and argument count only. Overloads with the same count are told
            // apart by nothing, and getDeclaredMethods has no set order.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // A null receiver: only static methods can be called. invoke unboxes an Integer
                // argument for an int parameter.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Starts the MIDlet, with MicroEmulator's options if any, and answers the language and sound questions (sound off). */
    static void start(String... options) throws InterruptedException {
        // The options go first and the MIDlet's class name stays last.
        String[] args = java.util.Arrays.copyOf(options, options.length + 3);
        System.arraycopy(new String[] {"--appclassloader", "system", "MILE.MILEENTRY"}, 0, args, options.length, 3);
        Headless.main(args);
        await("the language menu", () -> HospitalSim.screenState == 160 && HospitalSim.choosingLanguage);
        // The first language row is confirmed.
        press(SELECT, () -> !HospitalSim.choosingLanguage);
        // Command 5 answers no to sound.
        choose(5);
        await("the main menu", () -> HospitalSim.screenState == 161);
    }

    /** Moves the menu cursor to the row that runs the command, then selects it. */
    static void choose(int command) throws InterruptedException {
        await("a menu cursor", () -> HospitalSim.cursorIndex >= 0);
        int menu = HospitalSim.activeMenu;
        int[][] rows = HospitalSim.menuTables[menu];
        int found = 0;
        // Row 0 of a menu table is not a cursor row, so cursor row n is rows[n + 1]. With no
        // match, found stops at rows.length - 1.
        while (found < rows.length - 1 && rows[found + 1][1] != command) {
            found++;
        }
        int row = found;
        // found reaches rows.length - 1 only when no row runs the command.
        assertTrue(row < rows.length - 1, "menu " + HospitalSim.screenState + " has no row for " + command);
        for (int tries = 0; HospitalSim.cursorIndex != row; tries++) {
            assertTrue(tries < 20, "the cursor never reached row " + row);
            int cursor = HospitalSim.cursorIndex;
            // One step at a time; each press waits for the cursor to move.
            press(row < cursor ? UP : DOWN, () -> HospitalSim.cursorIndex != cursor);
        }
        // The menu notes the row it runs in savedMenuCursors.
        HospitalSim.savedMenuCursors[menu] = -2;
        // The -2 written above is no row number, so this waits until the menu writes back the row
        // it ran.
        press(SELECT, () -> HospitalSim.savedMenuCursors[menu] == row);
    }

    /** From the main menu, starts a new game, up to its opening message (84). */
    static void newGame(boolean tutorial) throws InterruptedException {
        choose(166);
        // Both rows run command 3; the first turns the tutorial on.
        await("the tutorial question", () -> HospitalSim.screenState == 166 && HospitalSim.cursorIndex == 0);
        // The wait above for cursor 0 makes DOWN land on row 1, the row without the tutorial.
        if (!tutorial) {
            press(DOWN, () -> HospitalSim.cursorIndex == 1);
        }
        press(SELECT, () -> HospitalSim.screenState != 166);
        await("the opening message", () -> HospitalSim.screenState == 84);
    }

    /** Waits for play (30), closing messages (84), then pauses there. */
    static void pauseInPlay() throws InterruptedException {
        // At most 100 waits of 20 ms, plus the time taken closing messages.
        for (int tries = 0; tries < 100; tries++) {
            if (HospitalSim.screenState == 84) {
                pause();
                pressPaused(SELECT);
                resume();
            }
            if (HospitalSim.screenState == 30) {
                pause();
                // Checked again once paused, since the state may change between the check and the
                // hold.
                if (HospitalSim.screenState == 30) {
                    return;
                }
                // Not in play after all, so the game runs on and the loop tries again.
                resume();
            }
            Thread.sleep(20);
        }
        fail("play (state 30) never held still; state " + HospitalSim.screenState);
    }

    /** From play, presses a key until it has its effect (a message may pop up first). */
    static void playKey(int key, Condition effect) throws InterruptedException {
        for (int tries = 0; tries < 10; tries++) {
            // Each try first brings the game back to play, closing any message that popped up.
            pauseInPlay();
            pressPaused(key);
            resume();
            if (within(400, effect)) {
                return;
            }
        }
        fail("key " + key + " in play never had its effect; state " + HospitalSim.screenState);
    }

    /** From play, opens the room grid (4 rows of 8), moves down and right to the room and enters it, until its menu shows. */
    static void enterRoom(int room, int menu) throws InterruptedException {
        for (int tries = 0; tries < 30; tries++) {
            pauseInPlay();
            int at = HospitalSim.floorMapCursorRoom;
            // DOWN until the cursor's row, room / 8, is the room's, then RIGHT to it, then SELECT.
            // Room 10: down to row 1, right from 8 to 10. A cursor already right of the room is
            // never moved left.
            pressPaused(at == -1 || at / 8 < room / 8 ? DOWN : at < room ? RIGHT : SELECT);
            resume();
            if (within(300, () -> HospitalSim.screenState == menu)) {
                return;
            }
        }
        fail("room " + room + " was never entered; state " + HospitalSim.screenState);
    }

    /** Key 1 in play hires, into the current room, the role it needs. */
    static void hire() throws Exception {
        // Counted before the key, so the press waits for exactly one more.
        int staff = HospitalSim.staffCount;
        playKey('1', () -> HospitalSim.screenState == 82);
        press(SELECT, () -> HospitalSim.staffCount == staff + 1);
    }

    /** Builds the first object an empty room offers. */
    static void build(int room) throws Exception {
        enterRoom(room, 135);
        choose(105);
        await("the object list", () -> HospitalSim.screenState == 105);
        // roomData[0][room][1] turns 1 once the object stands in the room.
        press(SELECT, () -> HospitalSim.roomData[0][room][1] == 1);
    }

    /** Builds the first object an empty room offers, then hires its staff. */
    static void equip(int room) throws Exception {
        build(room);
        hire();
    }

    /** Lets the game play on, closing its messages (84) as they come, until the condition holds. */
    static void playUntil(String what, Condition condition) throws InterruptedException {
        // Two and a half minutes at most.
        long end = System.currentTimeMillis() + 150000;
        while (!condition.holds()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what + "; state " + HospitalSim.screenState);
            if (HospitalSim.screenState == 84) {
                press(SELECT, () -> HospitalSim.screenState != 84);
            }
            Thread.sleep(20);
        }
    }

    /** From play, leaves the game by the in-game menu for the main menu, which saves it. */
    static void leaveToMainMenu() throws InterruptedException {
        playKey(LEFT_SOFT, () -> HospitalSim.screenState == 140);
        // Command 162 asks to leave; 161 confirms it and returns to the main menu.
        choose(162);
        await("the leave question", () -> HospitalSim.screenState == 162);
        choose(161);
        await("the main menu", () -> HospitalSim.screenState == 161);
    }
}
