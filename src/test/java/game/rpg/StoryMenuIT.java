/*
 * Walks the in-story menu entry by entry: status, sound, items, save and exit. Each entry is
 * opened with LEFT_SOFT, DOWN and FIRE, then the test checks the player data it changes.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryMenuIT {

    /**
     * Presses LEFT_SOFT only when the menu is closed, so a press can't close it again. It waits
     * until the slide stops before moving the cursor, and loops on DOWN until the cursor stands on
     * the entry.
     */
    static void openEntry(MenuScreen story, int entry) throws Exception {
        if (!story.menuOpen) {
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.waitFor("the menu at rest", () -> story.menuOpen && story.slideSpeed == 0);
        while (story.menuCursor != entry) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void statusSoundItemsSaveAndExit() throws Exception {
        MenuScreen story = Phone.newGame();
        SaveData player = Phone.game.player;

        openEntry(story, 1);
        assertTrue(story.statusOpen);
        Phone.press(Phone.FIRE);
        assertFalse(story.statusOpen);

        openEntry(story, 2);
        assertTrue(story.soundSettingOpen);
        boolean sound = player.soundOn;
        Phone.press(Phone.RIGHT);
        assertEquals(!sound, player.soundOn);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(story.soundSettingOpen);

        openEntry(story, 3);
        assertTrue(story.itemMenuOpen);
        // At full HP the first FIRE only shows a tip and keeps the item. After HP is dropped to
        // 20, the third FIRE uses the item and fills HP to the level-1 maximum.
        Phone.press(Phone.FIRE);
        assertEquals("体力已满,不需要再加了", Phone.game.tipText);
        assertEquals(1, player.itemCounts[0]);
        Phone.press(Phone.FIRE);
        player.hp = 20;
        Phone.press(Phone.FIRE);
        assertEquals(GfxUtil.maxHpForLevel(1), player.hp);
        assertEquals(0, player.itemCounts[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(story.itemMenuOpen);

        openEntry(story, 4);
        assertEquals("存档完毕", Phone.game.tipText);
        Phone.press(Phone.FIRE);

        // HP is set to 7 after the save. The exit prompt is then answered with LEFT_SOFT, so
        // loading gives back the saved full HP, not 7.
        player.hp = 7;
        openEntry(story, 5);
        assertEquals("退出前是否存档?", Phone.game.tipText);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the title", () -> Phone.game.screenId == 2 && Phone.title() == 5);
        player.load();
        assertEquals(GfxUtil.maxHpForLevel(1), player.hp);
    }
}
