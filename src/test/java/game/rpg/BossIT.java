/*
 * Raises the hero to level 90 with full hp and beats the map-4 boss (screenParam 3). The win must
 * turn on hard mode, set chapter 4 and show the chapter-four story line.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossIT {

    @Test
    public void theBossOfMapFourFallsSetsHardModeAndPlaysChapterFour() throws Exception {
        MapScreen map = Phone.toBossMap();
        assertEquals(4, map.mapIndex);
        Phone.game.player.playerLevel = 90;
        Phone.game.player.hp = GfxUtil.maxHpForLevel(90);
        BattleScreen battle = Phone.touch(map.monsters[6]);
        assertEquals(3, Phone.game.screenParam);
        Phone.win(battle);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.storyReady();
        assertTrue(Phone.game.player.hardMode);
        assertEquals(4, Phone.game.player.chapter);
        assertEquals("第四章：狼王被打败了。", Phone.game.menuScreen.currentText);
    }
}
