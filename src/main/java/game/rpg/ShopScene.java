/*
 * Runs a shop screen in buy mode (mode 0) or sell mode (any other mode). getState is the per-frame
 * entry: it starts music, draws the shop into the game's back buffer, then handles one key and
 * returns 3 for the 262144 key and 1 otherwise. indices maps each list row to an item id, counts
 * holds the quantity staged on that row, and total holds the running price. Player gold and stock
 * change only when the confirm key commits the whole basket. Sell mode builds its list from the
 * player's owned items through rebuildItems and rebuilds it after each sale.
 */
package game.rpg;

import javax.microedition.lcdui.Image;

public final class ShopScene implements Stage {
    GameCanvas game;   // 游戏画布
    int stage;
    int mode;   // 0=买，1=卖

    /**
     * In buy mode this is fixed at items 0, 1 and 2; in sell mode it lists owned item ids in
     * ascending order.
     */
    int[] indices;
    int[] counts;

    /**
     * selected is an absolute row; scrollOffset is the first of three visible rows, and
     * handleInput keeps selected - scrollOffset within 0 to 2.
     */
    int selected;
    int scrollOffset;

    Image sceneImage;
    Image charImage;

    /**
     * In sell mode each unit adds half its price with integer division, so an item priced 15 adds
     * 7.
     */
    int total;   // 总价
    String message = "";

    public ShopScene(GameCanvas g, int mode, int stage) {
        this.game = g;
        this.mode = mode;
        this.stage=stage;

        // Buy mode offers items 0, 1 and 2 on stages 1 to 3; only stage 1 also loads the portrait,
        // which drawShop skips when it is null.
        if (this.mode == 0) {
            if(this.stage==1){
                try {
                    this.sceneImage = Image.createImage("/res/scene1.png");
                    this.charImage = Image.createImage("/res/char2.png");
                } catch (Exception e) {}

                this.indices = new int[3];
                this.counts = new int[3];
                this.indices[0]=0;
                this.indices[1]=1;
                this.indices[2]=2;
            }
            if(this.stage==2 || this.stage==3){
                try {
                    this.sceneImage = Image.createImage("/res/scene3.png");
                } catch (Exception e) {}
                this.indices = new int[3];
                this.counts = new int[3];
                this.indices[0]=0;
                this.indices[1]=1;
                this.indices[2]=2;
            }
        }
        else {
            if(this.stage==1){
                try {
                    this.sceneImage = Image.createImage("/res/scene1.png");
                    this.charImage = Image.createImage("/res/char2.png");
                } catch (Exception e) {}
            }
            if(this.stage==2){
                try {
                    this.sceneImage = Image.createImage("/res/scene3.png");
                } catch (Exception e) {}
            }
            if(this.stage==3){
                try {
                    this.sceneImage = Image.createImage("/res/scene3.png");
                } catch (Exception e) {}
            }
            rebuildItems();
        }

        // selected is still 0 here, so the message shows the first row's two itemNames strings; an
        // empty sell list leaves it empty.
        if (selected >= 0 && this.indices.length>0) {
            this.message = GameData.itemNames[indices[selected]][0] + ": " + GameData.itemNames[indices[selected]][1];
        }
    }

    public final void setActive(boolean b) {
    }

    /**
     * Only the constructor loads these images, so after reset a new ShopScene is needed to show
     * them again.
     */
    public final void reset() {
        this.sceneImage = null;
        this.charImage = null;
        System.gc();
    }
    /**
     * The else-if chain runs at most one action per call, and each key is consumed as it is
     * checked.
     */
    private byte handleInput() {
        if (game.consumeKeyMask(262144, true)) {
            return 3;
        }
        if (game.consumeKeyMask(1024, true) || game.consumeKeyMask(4, true)) {
            // The guard reduces to selected > 0, so the modulo never wraps and Up on row 0 does
            // nothing; it also avoids a modulo by zero on an empty sell list. Passing above the
            // window scrolls it up by one.
            if (this.scrollOffset > 0 || (this.scrollOffset == 0 && this.selected > 0)) {
                this.selected = (this.selected - 1 + this.indices.length) % this.indices.length;
                if (this.selected - this.scrollOffset < 0)
                    this.scrollOffset--;
            }
            if (selected >= 0 && selected < indices.length) {
                message = GameData.itemNames[indices[selected]][0] + ": " + GameData.itemNames[indices[selected]][1];
            }

        } else if (game.consumeKeyMask(16384, true) || game.consumeKeyMask(256, true)) {
            // With 4 rows, selected 2 and offset 0, Down gives selected 3, and 3 - 0 > 2 scrolls
            // the window to offset 1; the last row and an empty list block the move.
            if (this.selected < this.indices.length - 1) {
                this.selected = (this.selected + 1) % this.indices.length;
                if (this.selected - this.scrollOffset > 2)
                    this.scrollOffset++;
            }
            if (selected >= 0 && selected < indices.length) {
                message = GameData.itemNames[indices[selected]][0] + ": " + GameData.itemNames[indices[selected]][1];
            }

        } else if (game.consumeKeyMask(2048, true) || game.consumeKeyMask(16, true)) {
            // Taking one back refunds exactly what adding it charged, full price when buying and
            // half when selling, so total stays the sum of count times unit price.
            if (mode == 0) {
                if (counts[selected] > 0) {
                    counts[selected]--;
                    this.total -= GameData.itemStats[indices[selected]][2];
                }
            } else {
                if (selected >= 0 && selected < indices.length && counts[selected] > 0) {
                    counts[selected]--;
                    this.total -= GameData.itemStats[indices[selected]][2] / 2;
                }
            }

        } else if (game.consumeKeyMask(8192, true) || game.consumeKeyMask(64, true)) {
            if (mode == 0) {
                // 买：检查钱够不够
                if (total + GameData.itemStats[indices[selected]][2] <= game.player.gold) {
                    counts[selected]++;
                    total += GameData.itemStats[indices[selected]][2];
                }
            } else {
                // 卖：数量不能超过拥有的
                if (selected >= 0 && selected < indices.length && counts[selected] < game.player.itemCounts[indices[selected]]) {
                    counts[selected]++;
                    total += GameData.itemStats[indices[selected]][2] / 2;
                }
            }

        } else if (game.consumeKeyMask(131072, true) || game.consumeKeyMask(4096, true) || game.consumeKeyMask(32, true)) {
            // Commits the basket: each row's count is added to stock, total is taken from gold,
            // then the basket, cursor and window reset.
            if(mode == 0){
                for(int i=0;i<indices.length;i++){
                    game.player.itemCounts[indices[i]]=game.player.itemCounts[indices[i]]+counts[i];
                    counts[i]=0;
                }
                game.player.gold-=total;
                total=0;
                scrollOffset = 0;
                selected = 0;
                this.message = "谢谢惠顾，再看看吧.";
            }else{
                // rebuildItems runs after stock is reduced, so items sold out drop off the list.
                for(int i=0;i<indices.length;i++){
                    game.player.itemCounts[indices[i]]=game.player.itemCounts[indices[i]]-counts[i];
                    counts[i]=0;
                }
                game.player.gold+=total;
                rebuildItems();
                total=0;
                scrollOffset = 0;
                selected = 0;
                this.message = "谢谢，要卖些什么吗?";
            }

        }
        return 1;
    }

    private void drawShop() {
        game.backGraphics.drawImage(sceneImage, 0, 0, 20);
        game.backGraphics.drawImage(game.dialogFrameImage, 0, GameData.screenHeight, 36);
        game.drawDialogPanel(game.backGraphics, 8, 6, 142, 136);
        game.backGraphics.setColor(2236962);
        if (mode == 0) {
            int[] cols = {8, 20, 50, 90};
            game.backGraphics.drawString("购买", 79, 18 - GameData.fontHeight / 2, 20);
            game.backGraphics.drawString("持有金: " + game.player.gold + "文", 8 + GameData.spriteSizes[2], 36 - GameData.fontHeight / 2, 20);
            int rowY = 54;
            game.backGraphics.drawString("道具", 8 + cols[1], 54 - GameData.fontHeight / 2, 20);
            game.backGraphics.drawString("价格", 8 + cols[2], 54 - GameData.fontHeight / 2, 20);
            game.backGraphics.drawString("数量", 8 + cols[3], 54 - GameData.fontHeight / 2, 20);

            int row;
            // At most three rows from scrollOffset are drawn, 18 px apart at y 72, 90 and 108,
            // matching the window handleInput keeps.
            for(row = this.scrollOffset; row < Math.min(this.indices.length, this.scrollOffset + 3); ++row) {
                rowY += 18;
                game.drawItemIcon(this.indices[row], 8 + cols[1], rowY - 8);
                game.backGraphics.drawString(GameData.itemStats[this.indices[row]][2] + "文", 8 + cols[2], rowY - GameData.fontHeight / 2, 20);
                game.backGraphics.drawString("X" + this.counts[row], 8 + cols[3], rowY - GameData.fontHeight / 2, 20);
            }

            game.backGraphics.drawString("总计金额" + total + "文", 135, 136, 40);
            game.backGraphics.drawString("返回", 13, 136, 36);
        } else {
            int[] cols = {8, 16, 45, 74, 106};
            game.backGraphics.drawString("出售", 79, 18 - GameData.fontHeight / 2, 20);
            int rowY = 54;
            game.backGraphics.drawString("道具", 8 + cols[1], 54 - GameData.fontHeight / 2, 20);
            game.backGraphics.drawString("售价", 8 + cols[2], 54 - GameData.fontHeight / 2, 20);
            game.backGraphics.drawString("现有", 8 + cols[3], 54 - GameData.fontHeight / 2, 20);
            game.backGraphics.drawString("数量", 8 + cols[4], 54 - GameData.fontHeight / 2, 20);
            if(this.indices.length>0){
                int row;
                for(row = this.scrollOffset; row < Math.min(this.indices.length, this.scrollOffset + 3); ++row) {
                    rowY += 18;
                    game.drawItemIcon(this.indices[row], 8 + cols[1], rowY - 8);
                    game.backGraphics.drawString(((GameData.itemStats[this.indices[row]][2] / 2) + "文"), 8 + cols[2], rowY - GameData.fontHeight / 2, 20);
                    game.backGraphics.drawString("" + game.player.itemCounts[this.indices[row]], 8 + cols[3], rowY - GameData.fontHeight / 2, 20);
                    game.backGraphics.drawString("X" + this.counts[row], 8 + cols[4], rowY - GameData.fontHeight / 2, 20);
                }
            }

            game.backGraphics.drawString("总计金额" + total + "文", 135, 136, 40);
            game.backGraphics.drawString("返回", 13, 136, 36);
        }

        game.backGraphics.drawString(message,  16, GameData.screenHeight - game.dialogFrameImage.getHeight() + 9, 20);
        game.backGraphics.setColor(16711680);
        game.backGraphics.drawString("按*键得到金钱", 16, GameData.screenHeight - game.dialogFrameImage.getHeight() + 26, 20);

        // x alternates between 8 and 6 every three frame ticks; y = 18 + (visible row + 3) * 18,
        // so visible row 0 gives 72, the first rowY.
        game.backGraphics.drawImage(game.handImage, 8 - (int) (game.frameTicks / 3L) % 2 * 2, 18 + (selected - scrollOffset + 3) * 18 - game.handImage.getHeight() / 2, 20);
        if (charImage != null) {
            game.backGraphics.drawImage(charImage, GameData.screenWidth - charImage.getWidth() + 20, GameData.screenHeight - game.dialogFrameImage.getHeight() - charImage.getHeight(), 20);
        }
    }

    public final byte getState() {
        // Track 1 starts only when soundOn is set and the track is not already playing, so it is
        // not restarted on every call.
        if (game.player.soundOn && !game.music.isPlaying((byte)1)) {
            game.music.playTrack((byte)1);
        }

        // Drawing comes before input, so a key handled in this call shows on the next one.
        drawShop();
        return handleInput();
    }

    /**
     * Two passes over item ids 0 to 15: the first sizes the arrays, and the second fills them in
     * id order with zero counts. Stock {2,0,5,0,...} gives indices {0,2}. This resets selected but
     * not scrollOffset, which the sell commit sets itself.
     */
    private void rebuildItems() {
        this.selected = 0;
        int count = 0;

        int i;
        for(i = 0; i < 16; ++i) {
            if (this.game.player.itemCounts[i] != 0) {
                ++count;
            }
        }

        this.indices = new int[count];
        this.counts = new int[count];
        int idx = 0;

        for(i = 0; i < 16; ++i) {
            if (this.game.player.itemCounts[i] != 0) {
                this.indices[idx] = i;
                this.counts[idx] = 0;
                ++idx;
            }
        }

    }
}
