/*
 * Checks a paid SMS: the success screen appears, the gold goes from 30 to 80, and reloading the
 * save still gives 80.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class SmsPaidIT {

    @Test
    public void aPaidMessageAddsFiftyGoldAndSaves() throws Exception {
        // Must be set before openSms fires the OK command that leads to the send.
        Connection.acceptNextMessage();
        SmsPaymentCanvas sms = SmsIT.openSms();
        Phone.waitFor("the success screen", () -> sms.screen == 2 && sms.okCommand != null);
        SmsIT.command(sms.okCommand);
        Phone.waitFor("the shop", () -> Phone.display().getCurrent() == Phone.game);
        assertEquals(80, Phone.game.player.gold);
        // Zeroing the gold first makes the reload prove that the 80 comes from the save and not
        // from memory.
        Phone.game.player.gold = 0;
        Phone.game.player.load();
        assertEquals(80, Phone.game.player.gold);
        assertTrue(Connection.lastPayload.length() > 0);
    }
}
