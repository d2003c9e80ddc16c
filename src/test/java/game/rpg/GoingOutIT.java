/*
 * On a new game, the first trip through the gate plays chapter 2 and clears chapter2Pending before
 * map 2 appears. Walking left off the map returns to the town scene (chapter 0, scene 1), whose
 * first choice is 商店. A second trip then goes straight to map 2.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GoingOutIT {

    @Test
    public void theFirstTripPlaysChapterTwoThenMapTwoAndLaterTripsGoWhereTheFlagsSay() throws Exception {
        Phone.newGame();
        Phone.choose("城门");
        Phone.choose("出城");
        Phone.waitFor("chapter 2", () -> Phone.game.player.chapter == 2);
        assertFalse(Phone.game.player.chapter2Pending);
        Phone.pageUntil("the map", () -> Phone.game.screenId == 7);
        MapScreen map = Phone.mapReady();
        assertEquals(2, map.mapIndex);

        Phone.hold(Phone.LEFT, 4);
        MenuScreen story = Phone.storyReady();
        assertEquals(0, Phone.game.player.chapter);
        assertEquals(1, Phone.game.player.scene);
        Phone.toChoices();
        assertEquals("商店", story.choiceTexts[0]);

        Phone.choose("城门");
        Phone.choose("出城");
        assertEquals(2, Phone.mapReady().mapIndex);
    }
}
