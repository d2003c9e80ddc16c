/*
 * Plays the shop with key presses through Phone, starting from a new game with 30 gold and one of
 * item 0. It checks that buying stops at the gold held and that selling pays half.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopIT {

    /**
     * Picks the shop row on the town's choice row, then the buy or sell choice. It waits until
     * screen 9 has no transition running, then returns the game's current screen cast to
     * ShopScene.
     */
    static ShopScene openShop(String mode) throws Exception {
        Phone.choose("商店");
        Phone.choose(mode);
        Phone.waitFor("the shop", () -> Phone.game.screenId == 9 && Phone.game.transitionPhase == 0);
        return (ShopScene) Phone.game.gameScreen;
    }

    @Test
    public void buyingFitsTheGoldAndSellingPaysHalf() throws Exception {
        Phone.newGame();
        SaveData player = Phone.game.player;
        assertEquals(30, player.gold);
        assertEquals(1, player.itemCounts[0]);

        ShopScene shop = openShop("买东西");
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // The test expects the second RIGHT to change nothing, because one of item 0 already takes
        // the whole 30 gold.
        assertEquals(1, shop.counts[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(0, shop.counts[1]);
        assertEquals(30, shop.total);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, player.itemCounts[0]);
        assertEquals(0, player.gold);
        Phone.press(Phone.LEFT_SOFT);
        Phone.storyReady();

        shop = openShop("卖东西");
        assertEquals(1, shop.indices.length);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // Three RIGHT presses but only two owned, so the count stops at 2. Those two sell for a
        // total of 30, which is half of the 30 apiece paid when buying.
        assertEquals(2, shop.counts[0]);
        assertEquals(30, shop.total);
        Phone.press(Phone.FIRE);
        assertEquals(0, player.itemCounts[0]);
        assertEquals(30, player.gold);
        assertEquals(0, shop.indices.length);
        Phone.press(Phone.LEFT_SOFT);
        Phone.storyReady();
        assertEquals(3, Phone.game.screenId);

        assertEquals(3, new ShopScene(Phone.game, 0, 2).indices.length);
    }
}
