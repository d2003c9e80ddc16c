/*
 * Walks the title's new-game screen through three cases. With no save, choosing continue shows the
 * no-record tip, and two LEFT_SOFT presses return to menu index 0. A new game plays chapter 1 and
 * quits with RIGHT_SOFT, which saves; the title then sits on index 1, and continuing resumes at
 * chapter 0, row 5, scene 1. Starting a new game over that save asks first: cancelling keeps
 * chapter 0 on disk, and confirming starts chapter 1 with route1Open set.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameIT {

    /**
     * Opens the story menu with LEFT_SOFT, moves UP once, selects that entry and answers the save
     * question with the given key.
     */
    private static void quitToTitle(int answer) throws Exception {
        Phone.storyReady();
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("退出前是否存档?", Phone.game.tipText);
        Phone.press(answer);
        Phone.waitFor("the title", () -> Phone.game.screenId == 2 && Phone.title() == 5 && Phone.game.transitionPhase == 0);
    }

    @Test
    public void continueNeedsASaveAndANewGameOverASaveAsksFirst() throws Exception {
        Phone.toMainMenu();
        HeroArenaScreen title = Phone.game.titleScreen;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the new game screen", () -> title.state == 13);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.game.showTip);
        assertEquals("尚无游戏记录，请开始新游戏。", Phone.game.tipText);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> title.state == 5);
        assertEquals(0, title.menuIndex);

        Phone.press(Phone.FIRE);
        Phone.waitFor("the new game screen", () -> title.state == 13);
        Phone.press(Phone.FIRE);
        Phone.storyReady();
        assertEquals(1, Phone.game.player.chapter);
        Phone.toChoices();
        quitToTitle(Phone.RIGHT_SOFT);
        assertEquals(1, title.menuIndex);

        Phone.press(Phone.FIRE);
        Phone.waitFor("the new game screen", () -> title.state == 13);
        Phone.press(Phone.FIRE);
        MenuScreen story = Phone.toChoices();
        assertEquals(0, Phone.game.player.chapter);
        assertEquals(5, Phone.game.player.rowIndex);
        assertEquals(1, Phone.game.player.scene);
        assertEquals("商店", story.choiceTexts[0]);
        quitToTitle(Phone.LEFT_SOFT);

        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the new game screen", () -> title.state == 13);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.game.showTip);
        Phone.press(Phone.LEFT_SOFT);
        // Reloading shows that the cancelled new game left the saved chapter 0 in place.
        Phone.game.player.load();
        assertEquals(0, Phone.game.player.chapter);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.storyReady();
        assertEquals(1, Phone.game.player.chapter);
        assertTrue(Phone.game.player.route1Open);
    }
}
