/*
 * Registers a hero, seeds a rival and a fight result on the server, and raises the local level and
 * experience before using the first arena icon. The printed request must name login.asp without
 * the password, and the tip must report the update. Local level and experience stay as set, while
 * the server's record must read 4 and 17.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArenaSyncIT {

    @Test
    public void syncSendsLevelAndExperienceAndTakesTheServersFigures() throws Exception {
        Arena.start();
        Arena.toMenu("同步侠", "pw");
        Arena.request("regist.asp?userName=rival&passWord=x&LV=1&EXP=0");
        Arena.request("pkBillboard_8.asp?abc=1&pkresult=1002,2,0");
        Phone.game.player.playerLevel = 4;
        Phone.game.player.experience = 17;
        Phone.game.player.save();

        String printed = Phone.console(() -> {
            Arena.icon(1);
            Phone.waitFor("the answer", () -> Phone.game.showTip);
        });
        assertTrue(printed, printed.contains("login.asp") && !printed.contains("passWord"));
        assertEquals("资料已更新", Phone.game.tipText);
        assertEquals(4, Phone.game.player.playerLevel);
        assertEquals(17, Phone.game.player.experience);
        // The 2 in heroStats[7] comes from the server's answer and matches the seeded result line.
        assertEquals(2, SaveData.heroStats[7]);
        String[] figures = SmsPaymentCanvas.splitString(Arena.request("login.asp?userName=" + UrlCodec.encode("同步侠").replace('%', ',') + "&passWord=pw"), "|");
        assertEquals("4", figures[3]);
        assertEquals("17", figures[4]);
        Phone.press(Phone.FIRE);
        assertEquals(false, Phone.game.showTip);
    }
}
