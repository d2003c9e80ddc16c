/*
 * Sets hp to 5 and picks the inn's rest choice. During the sleep scene's countdown hp is still 5,
 * and only when the story returns does it equal the level-1 maximum.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InnIT {

    @Test
    public void sleepingRefillsHpAndTheStoryGoesOn() throws Exception {
        Phone.newGame();
        Phone.game.player.hp = 5;
        Phone.choose("客栈");
        Phone.choose("住店休息");
        Phone.waitFor("the inn", () -> Phone.game.screenId == 4);
        SleepScene sleep = (SleepScene) Phone.game.gameScreen;
        Phone.waitFor("the countdown", () -> sleep.timer < 30);
        assertEquals(5, Phone.game.player.hp);
        MenuScreen story = Phone.storyReady();
        assertEquals(GfxUtil.maxHpForLevel(1), Phone.game.player.hp);
        Phone.toChoices();
        assertEquals("商店", story.choiceTexts[0]);
    }
}
