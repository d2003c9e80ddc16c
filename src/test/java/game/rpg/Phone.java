package game.rpg;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet from the built jar in the emulator, in this JVM, and works its keys as a player
 * would: a key is held until the game has read it, then let go.
 */
final class Phone {
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, STAR = 42;

    static nurturanceMID midlet;
    static GameCanvas game;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread emulator = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", nurturanceMID.class.getName()}));
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof nurturanceMID && ((nurturanceMID) MIDletBridge.getCurrentMIDlet()).game.titleScreen != null);
        midlet = (nurturanceMID) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
    }

    /** Starts the game and passes the splash screens and the sound prompt (sound off) to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        while (title() != 7 || game.screenId != 2) {
            if (title() >= 2 && title() <= 4) {
                press(FIRE);
            }
            Thread.sleep(20);
        }
        press(LEFT_SOFT);
        waitFor("the main menu", () -> title() == 5 && game.screenId == 2 && game.transitionPhase == 0 && game.titleScreen.menuScroll == 0);
    }

    static byte title() {
        return game.titleScreen.state;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses a key and lets it go once the game has read it, or after a few frames when it keeps it. */
    static void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        long until = game.frameTicks + 6;
        while (game.keyMask != 0 && game.frameTicks < until) {
            Thread.sleep(5);
        }
        display().keyReleased(keyCode);
        frames(2);
    }

    /** Holds a key down for some frames, for the keys that the map reads while held. */
    static void hold(int keyCode, int count) throws Exception {
        display().keyPressed(keyCode);
        frames(count);
        display().keyReleased(keyCode);
        frames(1);
    }

    static void frames(int count) throws Exception {
        long until = game.frameTicks + count;
        waitFor(count + " frames", () -> game.frameTicks >= until);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
