/*
 * Holds UP and DOWN to pin the player at the top and bottom of the walking band from
 * MapData.ranges[2]. A first tap of RIGHT then walks with boost 0, and a second tap after stopping
 * runs with boost 1. The test also checks the camera formula, a jump on FIRE, and that the
 * monsters moved in the meantime.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapWalkIT {

    @Test
    public void walkingStaysInTheBandTheCameraFollowsASecondTapRunsAndFireJumps() throws Exception {
        MapScreen map = Phone.toMap();
        Quad player = map.player;
        int top = GameData.screenHeight - MapData.ranges[2][0];
        // The bottom limit subtracts the player's height, so at the lowest y the whole sprite
        // still sits inside the band.
        int bottom = GameData.screenHeight - MapData.ranges[2][1] - player.height;
        int[] patrol = {map.monsters[0].body.y, map.monsters[1].body.x};

        Phone.hold(Phone.UP, 30);
        assertEquals(top, player.y);
        Phone.hold(Phone.DOWN, 30);
        assertEquals(bottom, player.y);

        int x = player.x;
        Phone.display().keyPressed(Phone.RIGHT);
        Phone.waitFor("a step", () -> player.x > x);
        Phone.display().keyReleased(Phone.RIGHT);
        Phone.waitFor("a stop", () -> map.action == 0);
        assertEquals(0, map.boost);
        int walked = player.x;
        Phone.display().keyPressed(Phone.RIGHT);
        Phone.waitFor("running", () -> player.x > walked);
        Phone.display().keyReleased(Phone.RIGHT);
        assertEquals(1, map.boost);
        Phone.hold(Phone.RIGHT, 8);
        assertTrue(player.x - walked >= 8 * 8);
        // The camera keeps the player 5 pixels left of screen centre and never goes below 0; for
        // example, on a 240-wide screen, x 300 gives 300 - 120 + 5 = 185.
        assertEquals(Math.max(0, player.x - GameData.screenWidth / 2 + 5), map.cameraX);

        Phone.press(Phone.FIRE);
        assertTrue(map.walkFrame > 0);
        Phone.waitFor("the landing", () -> map.walkFrame == 0);

        assertTrue(map.monsters[0].body.y != patrol[0] || map.monsters[1].body.x != patrol[1]);
    }
}
