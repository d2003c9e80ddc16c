/*
 * Drives the arena form from the title. Four bad field pairs (empty name, empty password, a comma
 * in the name, a space in the password) must each leave the form on screen. A good pair then
 * registers and receives user id 1001. Finally, FIRE on the arena menu's first icon must print the
 * page address while the game keeps running rather than pausing.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArenaRegisterIT {

    @Test
    public void theFormRefusesBadFieldsAndARegisteredPlayerReachesTheArenaMenu() throws Exception {
        Arena.start();
        HeroArenaScreen title = Arena.toForm();
        String[][] refused = {{"", "pw"}, {"hero", ""}, {"he,ro", "pw"}, {"hero", "p w"}};
        for (String[] fields : refused) {
            title.nameField.setString(fields[0]);
            title.passwordField.setString(fields[1]);
            Phone.display().commandAction(title.okCommand, title.form);
            // Three frames give the game time to switch screens if it had accepted the fields.
            Phone.frames(3);
            assertSame(title.form, Phone.display().getCurrent());
        }

        assertEquals("注册成功，欢迎侠客甲加入英雄大会", Arena.register("侠客甲", "pw1"));
        assertTrue(title.registered);
        assertEquals(1001, SaveData.userId);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the arena menu", () -> title.state == 10 && !Phone.game.showTip);
        assertTrue(SaveData.hasAccount);
        assertEquals(0, title.pkChoice);

        long ticks = Phone.game.frameTicks;
        String printed = Phone.console(() -> {
            Phone.press(Phone.FIRE);
            Phone.frames(5);
        });
        // The game prints the address without its query; the emulator's own notice shows the whole URL.
        assertTrue(printed, printed.contains("/wlws/index_mo.asp" + System.lineSeparator()));
        assertEquals(10, title.state);
        assertFalse(Phone.midlet.paused);
        // frameTicks kept rising during the capture, so the game loop went on while the page was
        // opened.
        assertTrue(Phone.game.frameTicks > ticks + 5);
        // The cached text carries the query with the user id and password joined by a comma.
        assertTrue(Phone.game.cachedText.contains("index_mo.asp?userNp=1001,pw1"));
    }
}
