/*
 * Opens each map-menu entry in turn through openEntry: status, sound, items, save and exit. With
 * hp full, the item gives the refusal tip, and from hp 3 it heals to 28. Exit answers the save
 * question with RIGHT_SOFT. Because the menu's own save ran at hp 28, the reloaded 9 can only come
 * from the save on exit.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapMenuIT {

    /**
     * Opens the menu only when it is closed, waits until its slide has ended, then presses DOWN
     * until menuIndex equals entry and selects it.
     */
    static void openEntry(MapScreen map, int entry) throws Exception {
        if (!map.menuOpen) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.waitFor("the menu at rest", () -> map.menuOpen && map.menuSlide == 0);
        while (map.menuIndex != entry) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void statusSoundItemsSaveAndExit() throws Exception {
        MapScreen map = Phone.toMap();
        SaveData player = Phone.game.player;

        openEntry(map, 1);
        assertTrue(map.statusOpen);
        Phone.press(Phone.FIRE);
        assertFalse(map.statusOpen);

        openEntry(map, 2);
        assertTrue(map.soundMenuOpen);
        boolean sound = player.soundOn;
        // LEFT flips soundOn.
        Phone.press(Phone.LEFT);
        assertEquals(!sound, player.soundOn);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(map.soundMenuOpen);

        openEntry(map, 3);
        assertTrue(map.itemMenuOpen);
        Phone.press(Phone.FIRE);
        assertEquals("体力已满,不需要再加了", Phone.game.tipText);
        Phone.press(Phone.FIRE);
        player.hp = 3;
        Phone.press(Phone.FIRE);
        assertEquals(28, player.hp);
        assertEquals(0, player.itemCounts[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(map.itemMenuOpen);

        openEntry(map, 4);
        assertEquals("存档完毕", Phone.game.tipText);
        Phone.press(Phone.FIRE);

        player.hp = 9;
        openEntry(map, 5);
        assertEquals("退出前是否存档?", Phone.game.tipText);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the title", () -> Phone.game.screenId == 2 && Phone.title() == 5);
        player.hp = 1;
        player.load();
        assertEquals(9, player.hp);
    }
}
