/*
 * Shows a sleep animation centred on a black screen and, after 60 counted ticks, refills the
 * player's HP to the maximum for their level. getState is called once per tick; ticks while
 * canvas.transitionPhase is positive still animate but do not count down.
 */
package game.rpg;

import javax.microedition.lcdui.Image;

public final class SleepScene implements Stage {

    Image image;
    GameCanvas canvas;
    int timer;
    int frame;

    public SleepScene(GameCanvas canvas) {
        this.canvas = canvas;
        timer = 60;
        frame = 0;
        try {
            image = Image.createImage("/res/sleep.png");
        } catch (Exception ex) {
        }

    }

    public final void reset() {
        image = null;
    }

    public final void setActive(boolean active) {
    }

    // Draws the sleep animation; once the countdown ends the HP is refilled and state 3 is returned.
    public final byte getState() {
        canvas.backGraphics.setColor(0);
        canvas.backGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        canvas.backGraphics.setColor(0xffffff);
        frame++;
        // frame runs from 0 to 16, so frame / 6 picks source x 0, 30 or 60 from a strip of
        // 30-pixel cells; the last cell shows for 5 ticks and the others for 6.
        frame %= 17;
        GfxUtil.drawClipped(canvas.backGraphics, image, (30 * (frame / 6)), 0, GameData.screenWidth / 2 - 30 / 2, GameData.screenHeight / 2, 30, 30);
        if (canvas.transitionPhase > 0) {
            return 1;
        }
        timer--;
        if (timer == 0) {
            canvas.player.hp = GfxUtil.maxHpForLevel(canvas.player.playerLevel);
            return 3;
        }
        return 1;
    }
}
