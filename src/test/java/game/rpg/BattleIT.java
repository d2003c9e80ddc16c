/*
 * Takes one battle against a field monster through attack, the skill menu, item use and retreat,
 * then wins a second battle from a raised level. If the first attack kills the target, the middle
 * checks are skipped and the win runs on the same battle. The win starts one experience point
 * short of level 31, so both the level-up message and the saved level can be checked.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleIT {

    @Test
    public void attackSkillItemsRetreatEnemyTurnsAndVictory() throws Exception {
        MapScreen map = Phone.toMap();
        BattleScreen first = Phone.touch(map.monsters[1]);
        BattleScreen battle = first;
        // Touching a monster starts the battle and hides that monster on the map.
        assertEquals(0, map.monsters[1].visible);

        EnemySprite target = first.units[0];
        int hp = target.hp;
        Phone.press(Phone.FIRE);
        assertEquals(3, battle.mode);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the hit", () -> target.hp < hp);
        int playerHp = Phone.game.player.hp;
        // The wait ends when the turn order is back at the first unit in menu mode, or when the
        // target has died.
        Phone.waitFor("the enemies' turns", () -> first.turnIndex == 0 && first.mode == 1 || target.dead);
        assertTrue(Phone.game.player.hp < playerHp || target.dead);

        if (!target.dead) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertEquals(6, battle.mode);
            Phone.press(Phone.FIRE);
            assertEquals(6, battle.mode);
            Phone.press(Phone.LEFT_SOFT);
            // With heroStats[2] at 1, the same skill choice reaches mode 3 where the first try
            // stayed in mode 6; the value is reset to 0 afterwards.
            SaveData.heroStats[2] = 1;
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            assertEquals(3, battle.mode);
            SaveData.heroStats[2] = 0;
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("the menu", () -> first.mode == 1);

            // From hp 5, the item raises hp to 30 and uses up the only item in slot 0.
            Phone.game.player.hp = 5;
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertEquals(2, battle.mode);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            assertEquals(30, Phone.game.player.hp);
            assertEquals(0, Phone.game.player.itemCounts[0]);
            Phone.waitFor("the menu", () -> first.mode == 1);

            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            // No usable items remain, so the keys below move over an empty list, and the capture
            // shows no exception comes of it.
            assertEquals(0, battle.usableItems.length);
            String printed = Phone.console(() -> {
                Phone.press(Phone.DOWN);
                Phone.press(Phone.UP);
                Phone.press(Phone.FIRE);
            });
            assertFalse(printed, printed.contains("Exception"));
            assertEquals(2, battle.mode);
            Phone.press(Phone.LEFT_SOFT);
            assertEquals(1, battle.mode);

            Phone.press(Phone.UP);
            // UP then FIRE retreats to the same map object, and a fresh battle with monsters[2] is
            // started for the win.
            Phone.press(Phone.FIRE);
            MapScreen back = Phone.mapReady();
            assertTrue(back == map);
            battle = Phone.touch(map.monsters[2]);
        }

        Phone.game.player.playerLevel = 30;
        Phone.game.player.hp = GfxUtil.maxHpForLevel(30);
        // Experience sits one point below the level-30 threshold, so any experience from the win
        // lifts the hero to 31.
        Phone.game.player.experience = GfxUtil.levelThreshold(30) - 1;
        Phone.win(battle);
        assertTrue(battle.messages.elementAt(0).startsWith("获得"));
        assertEquals("等级上升,现在为31级", battle.messages.elementAt(1));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.mapReady();
        // Setting the level to 1 before load shows that the 31 comes from saved data.
        Phone.game.player.playerLevel = 1;
        Phone.game.player.load();
        assertEquals(31, Phone.game.player.playerLevel);
    }
}
