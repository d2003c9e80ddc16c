package game.rpg;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet from the built jar in the emulator, in this JVM, and works its keys as a player
 * would: a key is held until the game has read it, then let go.
 */
final class Phone {
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, STAR = 42;

    static nurturanceMID midlet;
    static GameCanvas game;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread emulator = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", nurturanceMID.class.getName()}));
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof nurturanceMID && ((nurturanceMID) MIDletBridge.getCurrentMIDlet()).game.titleScreen != null);
        midlet = (nurturanceMID) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
    }

    /** Starts the game and passes the splash screens and the sound prompt (sound off) to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        while (title() != 5) {
            if (title() >= 2 && title() <= 4) {
                press(FIRE);
            } else if (title() == 7 && game.nextScreenId == 1 && game.transitionPhase == 0) {
                press(LEFT_SOFT);
            }
            Thread.sleep(20);
        }
        waitFor("the main menu", () -> title() == 5 && game.screenId == 2 && game.transitionPhase == 0 && game.titleScreen.menuScroll == 0);
    }

    /** From the main menu, a new game with no save: stands on chapter 1's first line. */
    static MenuScreen newGame() throws Exception {
        toMainMenu();
        press(FIRE);
        waitFor("the new game screen", () -> title() == 13);
        press(FIRE);
        return storyReady();
    }

    static MenuScreen storyReady() throws Exception {
        waitFor("the story", () -> game.screenId == 3 && game.menuScreen != null && game.transitionPhase == 0 && !game.menuScreen.shaking && game.menuScreen.wrappedLines != null);
        return game.menuScreen;
    }

    /** Pages on through the story until a choice row stands open. */
    static MenuScreen toChoices() throws Exception {
        for (int i = 0; i < 60 && !(storyReady().inSelection && !game.menuScreen.menuOpen); i++) {
            press(FIRE);
        }
        waitFor("a choice row", () -> game.menuScreen.inSelection);
        return game.menuScreen;
    }

    /** Picks a choice of the open choice row by its text. */
    static void choose(String text) throws Exception {
        MenuScreen story = toChoices();
        for (int i = 0; !story.choiceTexts[story.menuCursor].equals(text); i++) {
            if (i == story.choiceTexts.length) {
                fail("no choice " + text);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** Presses the confirm key until the condition holds, as a player pages through a chapter. */
    static void pageUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 80 && !condition.call(); i++) {
            press(FIRE);
        }
        waitFor(what, condition);
    }

    /** A new game out of the town's gate: chapter 2, then map 2. */
    static MapScreen toMap() throws Exception {
        newGame();
        choose("城门");
        choose("出城");
        pageUntil("the map", () -> game.screenId == 7);
        return mapReady();
    }

    /** Back to town from map 2 once chapter 3 is done, and out again: map 4, where the boss waits. */
    static MapScreen toBossMap() throws Exception {
        toMap();
        game.player.chapter3Done = true;
        hold(LEFT, 4);
        storyReady();
        choose("城门");
        choose("出城");
        return mapReady();
    }

    static MapScreen mapReady() throws Exception {
        waitFor("the map", () -> game.screenId == 7 && game.transitionPhase == 0 && game.slideOffset == 0 && game.mapScreen != null && game.mapScreen.transitionState == 0 && !game.mapScreen.loadPending);
        return game.mapScreen;
    }

    /** Puts the map's player on a monster, so that the next frame meets it. */
    static BattleScreen touch(Creature monster) throws Exception {
        MapScreen map = game.mapScreen;
        map.player.x = monster.body.x;
        map.player.y = monster.body.y;
        monster.speedX = 0;
        monster.speedY = 0;
        waitFor("the battle", () -> game.screenId == 8 && game.slideOffset == 0 && game.battleScreen != null && game.battleScreen.mode == 1 && game.battleScreen.turnIndex == 0);
        return game.battleScreen;
    }

    /** Attacks until the battle is won, then confirms the reward. */
    static void win(BattleScreen battle) throws Exception {
        for (long until = System.currentTimeMillis() + 120000; battle.mode != 9 && System.currentTimeMillis() < until; ) {
            if (battle.mode == 1 || battle.mode == 3) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
        waitFor("the victory", () -> battle.mode == 9);
    }

    static byte title() {
        return game.titleScreen.state;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses a key and lets it go once the game has read it, or after a while when it keeps it. */
    static void press(int keyCode) throws Exception {
        int mask = keyCode == LEFT_SOFT ? 262144 : keyCode == RIGHT_SOFT ? 131072 : keyCode == FIRE ? 32 : keyCode == STAR ? 32768
                : keyCode == UP ? 1024 : keyCode == DOWN ? 16384 : keyCode == LEFT ? 2048 : 8192;
        frames(1);
        game.lastKeyCode = 0;
        display().keyPressed(keyCode);
        long until = System.currentTimeMillis() + 1000;
        while (game.lastKeyCode != mask && System.currentTimeMillis() < until) {
            Thread.sleep(2);
        }
        until = System.currentTimeMillis() + 2000;
        while ((game.keyMask & mask) != 0 && !midlet.paused && System.currentTimeMillis() < until) {
            Thread.sleep(5);
        }
        display().keyReleased(keyCode);
        frames(2);
    }

    /** Holds a key down for some frames, for the keys that the map reads while held. */
    static void hold(int keyCode, int count) throws Exception {
        display().keyPressed(keyCode);
        frames(count);
        display().keyReleased(keyCode);
        frames(1);
    }

    static void frames(int count) throws Exception {
        if (midlet.paused) {
            Thread.sleep(50L * count);
            return;
        }
        long until = game.frameTicks + count;
        waitFor(count + " frames", () -> game.frameTicks >= until || midlet.paused);
    }

    interface Steps {
        void run() throws Exception;
    }

    /** What the game prints to the console, standard output and error both, while the steps run. */
    static String console(Steps steps) throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream both = new PrintStream(printed, true, "UTF-8");
        System.setOut(both);
        System.setErr(both);
        try {
            steps.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString("UTF-8");
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + " (screen " + game.screenId + ", title state " + game.titleScreen.state + ", keys " + game.keyMask + ", transition " + game.transitionPhase + (game.battleScreen == null ? "" : ", battle mode " + game.battleScreen.mode + " turn " + game.battleScreen.turnIndex + " action " + game.battleScreen.actionState + " frame " + game.battleScreen.currentFrame + " hp " + game.player.hp + " enemy " + game.battleScreen.units[0].hp + " " + game.battleScreen.units[0].dead) + ")");
            }
            Thread.sleep(10);
        }
    }
}
