/*
 * Opens the boss battle on map 4 and checks that retreat is refused with a tip. With hp set to 1,
 * it then presses through to the defeat in mode 8. The next FIRE must lead to the title in state
 * 5.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleDefeatIT {

    @Test
    public void theBossRefusesRetreatAndDefeatGoesToTheTitle() throws Exception {
        MapScreen map = Phone.toBossMap();
        assertEquals(4, map.mapIndex);
        BattleScreen battle = Phone.touch(map.monsters[6]);
        assertEquals(3, Phone.game.screenParam);

        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("不能逃走", Phone.game.tipText);
        Phone.press(Phone.FIRE);

        Phone.game.player.hp = 1;
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the defeat", () -> battle.mode == 8);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the title", () -> Phone.game.screenId == 2 && Phone.title() == 5);
    }
}
