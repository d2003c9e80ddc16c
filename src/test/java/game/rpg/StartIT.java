/*
 * Checks that Phone.toMainMenu lands on title state 5 with the cursor on the first entry and the
 * sound left off, since it answers the sound prompt with LEFT_SOFT.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartIT {

    @Test
    public void passesTheSplashScreensAndTheSoundPromptToTheMainMenu() throws Exception {
        Phone.toMainMenu();
        assertEquals(5, Phone.title());
        assertFalse(Phone.game.player.soundOn);
        assertEquals(0, Phone.game.titleScreen.menuIndex);
    }
}
