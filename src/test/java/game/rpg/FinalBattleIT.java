/*
 * Sets the flags that skip chapter 2 and enable hard mode, walks through maps 0 and 1 to the story
 * zone at x 713, and takes the choice that leads to the last battle (chapter 6, screenParam 6).
 * After the win, the closing scroll in mode 10 must start moving before FIRE skips it. The skip
 * flag is checked once the title appears.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinalBattleIT {

    @Test
    public void theLastChaptersBattleEndsInTheClosingScrollAndTheTitle() throws Exception {
        Phone.newGame();
        SaveData player = Phone.game.player;
        player.chapter2Pending = false;
        player.chapter3Done = true;
        player.hardMode = true;
        player.playerLevel = 30;
        player.hp = GfxUtil.maxHpForLevel(30);
        Phone.choose("城门");
        Phone.choose("出城");
        MapScreen map = Phone.mapReady();
        // stepInto hides every monster first, so no fight interrupts the walk to the zone.
        MapZonesIT.stepInto(665, Phone.RIGHT);
        Phone.waitFor("map 1", () -> map.mapIndex == 1);
        Phone.mapReady();
        MapZonesIT.stepInto(713, Phone.RIGHT);
        Phone.storyReady();
        assertEquals(3, player.scene);
        Phone.choose("前往决战");
        Phone.pageUntil("the last battle", () -> Phone.game.screenId == 8 && Phone.game.battleScreen != null);
        assertEquals(6, player.chapter);
        assertEquals(6, Phone.game.screenParam);
        BattleScreen battle = Phone.game.battleScreen;
        // Waiting for slideOffset 0 and mode 1 or 3 makes the win start from the settled battle
        // menu.
        Phone.waitFor("the battle menu", () -> Phone.game.slideOffset == 0 && (battle.mode == 1 || battle.mode == 3));
        Phone.win(battle);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the closing scroll", () -> battle.mode == 10);
        int y = battle.textY;
        Phone.waitFor("the scroll moving", () -> battle.textY < y);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the title", () -> Phone.game.screenId == 2 && Phone.title() == 5);
        assertTrue(battle.textSkipped);
    }
}
