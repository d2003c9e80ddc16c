/*
 * Holds DOWN and then pauses the MIDlet through the emulator bridge. The key mask must be cleared,
 * the story menu must open, and frameTicks must stay still for 300 ms. After startApp and the key
 * release, the game runs on the same thread, and the stack scan finds exactly one GameCanvas.run
 * frame across all threads.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseIT {

    @Test
    public void pauseClearsKeysOpensTheMenuAndResumeKeepsOneThread() throws Exception {
        MenuScreen story = Phone.newGame();
        Thread thread = Phone.game.gameThread;
        Phone.display().keyPressed(Phone.DOWN);
        Phone.waitFor("the held key", () -> Phone.game.keyMask != 0);

        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        assertTrue(Phone.midlet.paused);
        assertEquals(0, Phone.game.keyMask);
        assertTrue(story.menuOpen);
        long ticks = Phone.game.frameTicks;
        // frameTicks unchanged over 300 ms shows that the loop does not advance while paused.
        Thread.sleep(300);
        assertEquals(ticks, Phone.game.frameTicks);

        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        Phone.display().keyReleased(Phone.DOWN);
        Phone.frames(5);
        assertFalse(Phone.midlet.paused);
        assertEquals(thread, Phone.game.gameThread);
        int running = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Each GameCanvas.run frame on any thread adds one, so a total of 1 means resuming
                // did not start a second game loop.
                running += frame.getClassName().equals(GameCanvas.class.getName()) && frame.getMethodName().equals("run") ? 1 : 0;
            }
        }
        assertEquals(1, running);
    }
}
