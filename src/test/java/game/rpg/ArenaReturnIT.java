/*
 * Registers a name directly on the server, then tries it through the form. A wrong password is
 * refused and leaves no account. The right password logs back in and takes the stored user id
 * 1001.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArenaReturnIT {

    @Test
    public void anOldNameComesBackWithItsPasswordOnly() throws Exception {
        Arena.start();
        assertEquals("1|注册成功，欢迎老将加入英雄大会|1001", Arena.request("regist.asp?userName=" + UrlCodec.encode("老将").replace('%', ',') + "&passWord=secret&LV=3&EXP=10"));
        HeroArenaScreen title = Arena.toForm();

        assertEquals("名号老将已经有人注册了，密码不对", Arena.register("老将", "wrong"));
        assertFalse(title.registered);
        assertFalse(SaveData.hasAccount);
        // LEFT_SOFT closes the refusal tip and brings the form back for the second try.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the form again", () -> Phone.display().getCurrent() == title.form && title.form != null);

        assertEquals("欢迎回来，老将", Arena.register("老将", "secret"));
        assertTrue(title.registered);
        assertEquals(1001, SaveData.userId);
    }
}
