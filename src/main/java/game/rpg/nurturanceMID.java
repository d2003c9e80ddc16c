package game.rpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry: owns the game canvas and a second canvas shown through showSmsScreen.
 */
public class nurturanceMID extends MIDlet {
    GameCanvas game;
    volatile boolean paused;
    SmsPaymentCanvas smsScreen;
    boolean firstStart;
    int smsSlot = 0;

    public nurturanceMID() {
        this.paused = false;
        this.firstStart = true;
        this.game = new GameCanvas(this);
        this.smsScreen = new SmsPaymentCanvas(this, "7HSYX,30,10047,21", "9191");
    }

    public final void returnToGame() {
        // Only for slot 0 and smsScreen.result 1 or 3: adds 50 gold and saves at once so the
        // reward persists.
        if ((this.smsScreen.result == 3 || this.smsScreen.result == 1) && this.smsSlot == 0) {
            this.game.player.gold += 50;
            this.game.player.save();
        }

        // Animation stops before the game canvas takes the display again.
        this.smsScreen.stopAnimation();
        Display.getDisplay(this).setCurrent(this.game);
    }

    protected void destroyApp(boolean unconditional) {
        this.game.stopThread();
    }

    public final void quit() {
        if (this.game != null && this.game.music != null) {
            this.game.music.releaseAll();
        }

        // notifyDestroyed does not call destroyApp, so the game thread is stopped here first.
        this.destroyApp(false);
        this.notifyDestroyed();
    }

    protected void pauseApp() {
        this.game.hideNotify();
    }

    /**
     * smsSlot is kept for returnToGame; the canvas is reset to screen 0 and animated before it is
     * shown.
     */
    public final void showSmsScreen(int slot) {
        Display display = Display.getDisplay(this);
        this.smsSlot = slot;
        this.smsScreen.setScreen((byte) 0);
        this.smsScreen.startAnimation();
        display.setCurrent(this.smsScreen);
    }

    protected void startApp() {
        // Setting the canvas that is already shown again makes the emulator hide it after showing it.
        if (Display.getDisplay(this).getCurrent() != this.game) {
            Display.getDisplay(this).setCurrent(this.game);
        }
        this.paused = false;
        // startApp runs again after every pause; the thread starts only the first time, later
        // resumes go through showNotify.
        if (this.firstStart) {
            this.game.startThread();
            this.firstStart = false;
        } else {
            this.game.showNotify();
        }

    }
}
