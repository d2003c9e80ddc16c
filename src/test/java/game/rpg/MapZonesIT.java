/*
 * stepInto hides every monster, places the player at a given x and holds a key for three steps, so
 * a zone is entered without a fight. The test uses the door at 615 into map 3, then the story zone
 * at 715, which plays chapter 3 and leads to map 4. Back out from town in hard mode, the gate at
 * 713 on map 1 holds the hero and shows the level tip.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapZonesIT {

    static MapScreen stepInto(int x, int key) throws Exception {
        MapScreen map = Phone.game.mapScreen;
        for (Creature monster : map.monsters) {
            monster.visible = 0;
        }
        map.player.x = x;
        Phone.hold(key, 3);
        return map;
    }

    @Test
    public void doorsWarpLevelGatesHoldAndAStoryZonePlaysItsChapter() throws Exception {
        MapScreen map = Phone.toMap();
        stepInto(615, Phone.RIGHT);
        Phone.waitFor("map 3", () -> map.mapIndex == 3);
        // The arrival x is itemTable[3][0][0] plus 4 plus itemTable[3][0][2].
        assertEquals(MapData.itemTable[3][0][0] + 4 + MapData.itemTable[3][0][2], Phone.mapReady().player.x);

        stepInto(715, Phone.RIGHT);
        Phone.storyReady();
        assertEquals(3, Phone.game.player.chapter);
        Phone.pageUntil("map 4", () -> Phone.game.screenId == 7 && Phone.game.mapScreen != null);
        assertTrue(Phone.game.player.chapter3Done);
        assertEquals(4, Phone.mapReady().mapIndex);

        Phone.game.player.hardMode = true;
        Phone.hold(Phone.LEFT, 4);
        Phone.storyReady();
        Phone.choose("城门");
        Phone.choose("出城");
        MapScreen first = Phone.mapReady();
        assertEquals(0, first.mapIndex);
        stepInto(665, Phone.RIGHT);
        Phone.waitFor("map 1", () -> first.mapIndex == 1);
        MapScreen second = Phone.mapReady();
        stepInto(713, Phone.RIGHT);
        // The gate keeps x at 713 through the held steps.
        assertEquals(713, second.player.x);
        assertTrue(Phone.game.showTip);
        assertEquals("需要5级才能过去，对你现在等级来说太危险了", Phone.game.tipText);
    }
}
