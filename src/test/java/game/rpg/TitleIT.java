/*
 * Drives the title's main menu through help, settings, the entry after settings, and exit. It
 * checks help's scroll bounds and that the sound setting reaches the record store. It also checks
 * that the entry after settings leaves the title at state 5 with frames still counting, and that
 * exit stops the game thread.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TitleIT {

    @Test
    public void helpScrollsSettingsSavesTheSoundMoreGamesKeepsOnAndExitEnds() throws Exception {
        Phone.toMainMenu();
        GameCanvas game = Phone.game;
        HeroArenaScreen title = game.titleScreen;

        // Three DOWN presses from entry 0 reach help at entry 3, as the later menuIndex check
        // confirms.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("help", () -> title.state == 8);
        Phone.press(Phone.UP);
        assertEquals(0, title.scrollOffset);
        Phone.press(Phone.DOWN);
        // One DOWN scrolls by at most one line, and not at all when the text fits. With 10 lines
        // and 8 visible the offset is 1; with 6 lines it stays 0.
        assertEquals(Math.max(0, Math.min(1, title.lines.size() - title.visibleLines)), title.scrollOffset);
        Phone.press(Phone.UP);
        assertEquals(0, title.scrollOffset);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> title.state == 5);
        assertEquals(3, title.menuIndex);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("settings", () -> title.state == 9);
        Phone.press(Phone.RIGHT);
        assertTrue(game.player.soundOn);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> title.state == 5);
        // Reads the setting back from the record store to prove it was written, not just held in
        // memory. The first byte of record 1 is expected to be 1 for sound on.
        RecordStore store = RecordStore.openRecordStore("MET_WLWS_RMS_NET", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // This entry must neither leave the title nor stop the loop: ten more frames pass and the
        // state is still 5.
        long ticks = game.frameTicks;
        Phone.frames(10);
        assertEquals(5, title.state);
        assertTrue(game.frameTicks >= ticks + 10);

        Phone.press(Phone.DOWN);
        assertEquals(6, title.menuIndex);
        Phone.press(Phone.FIRE);
        // Exit is judged by gameThread turning null within 20 seconds; after that, running must be
        // false.
        long deadline = System.currentTimeMillis() + 20000;
        while (game.gameThread != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(game.running);
        assertEquals(null, game.gameThread);
    }
}
