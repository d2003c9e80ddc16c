/*
 * Starts a new game and checks chapter 1's first line, then pages on to the town's three choices.
 * By then the chapter reads 0, the row index reads 5, route 1 is closed and a save exists.
 */
package game.rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryIT {

    @Test
    public void aNewGameTellsChapterOneAndLandsOnTheTownsChoices() throws Exception {
        MenuScreen chapter = Phone.newGame();
        assertEquals(1, Phone.game.player.chapter);
        assertEquals("第一章：沈浪离开家乡，来到了小镇。", chapter.currentText);
        // Waited for rather than asserted, because the line is typed in over several frames.
        Phone.waitFor("the first line typed in", () -> chapter.textDone);

        MenuScreen story = Phone.toChoices();
        assertEquals(0, Phone.game.player.chapter);
        assertEquals(5, Phone.game.player.rowIndex);
        assertArrayEquals(new String[]{"商店", "城门", "客栈"}, story.choiceTexts);
        assertFalse(Phone.game.player.route1Open);
        assertTrue(Phone.game.player.hasSave);
    }
}
