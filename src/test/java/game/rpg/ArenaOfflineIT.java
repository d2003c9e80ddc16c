/*
 * Registers a hero against the loopback server and then stops the server, so the next arena
 * request fails. The error tip must appear with returnToTitle set. One FIRE press must then leave
 * the arena for the main menu, with menuIndex 6 and the flag cleared.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArenaOfflineIT {

    @Test
    public void withNoServerTheTipSaysSoAndTheNextKeyGoesToExit() throws Exception {
        Arena.start();
        Arena.toMenu("离线侠", "pw");
        Arena.server.stop();

        Arena.icon(3);
        Phone.waitFor("the tip", () -> Phone.game.showTip);
        assertEquals("网络连接错误", Phone.game.tipText);
        assertTrue(Phone.game.returnToTitle);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.title() == 5 && Phone.game.transitionPhase == 0 && Phone.game.titleScreen.menuScroll == 0);
        assertEquals(6, Phone.game.titleScreen.menuIndex);
        assertFalse(Phone.game.returnToTitle);
    }
}
