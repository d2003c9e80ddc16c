/*
 * Checks that an SMS payment that does not go through leaves the gold at 30. The connection
 * refuses every message unless a test has called acceptNextMessage, so the offer ends on the
 * failure screen.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class SmsIT {

    /**
     * Fires a command on the SMS canvas as its soft key would, without going through key codes.
     */
    static void command(Command command) {
        Phone.display().commandAction(command, Phone.midlet.smsScreen);
    }

    static SmsPaymentCanvas openSms() throws Exception {
        Phone.newGame();
        ShopIT.openShop("买东西");
        // STAR on the buy screen is expected to bring up the SMS canvas at its offer screen, 0.
        Phone.press(Phone.STAR);
        SmsPaymentCanvas sms = Phone.midlet.smsScreen;
        Phone.waitFor("the SMS offer", () -> Phone.display().getCurrent() == sms && sms.screen == 0);
        command(sms.okCommand);
        return sms;
    }

    @Test
    public void anUnpaidMessageShowsTheFailureAndBackKeepsTheGold() throws Exception {
        SmsPaymentCanvas sms = openSms();
        Phone.waitFor("the failure screen", () -> sms.screen == 1 && sms.cancelCommand != null);
        // The first cancel goes from the failure screen back to the offer; the second leaves the
        // canvas and returns to the shop.
        command(sms.cancelCommand);
        assertEquals(0, sms.screen);
        command(sms.cancelCommand);
        Phone.waitFor("the shop", () -> Phone.display().getCurrent() == Phone.game);
        assertEquals(9, Phone.game.screenId);
        assertEquals(30, Phone.game.player.gold);
    }
}
