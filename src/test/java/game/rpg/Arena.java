package game.rpg;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import arena.ArenaServer;

/** The arena's server stand-in on loopback, with the game's gateway setting pointed at it. */
final class Arena {
    static ArenaServer server;
    static int port;

    static void start() throws Exception {
        server = new ArenaServer();
        port = server.start(0);
        System.setProperty("wap.gateway", "127.0.0.1:" + port);
    }

    /** A request of another player, as its phone sends it. */
    static String request(String page) throws Exception {
        InputStream in = new URL("http://127.0.0.1:" + port + "/wlws/" + page).openStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            answer.write(b);
        }
        in.close();
        return new String(answer.toByteArray(), "UTF-8");
    }

    /** From the main menu into the arena, where the name-and-password form opens. */
    static HeroArenaScreen toForm() throws Exception {
        Phone.toMainMenu();
        HeroArenaScreen title = Phone.game.titleScreen;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the new game screen", () -> title.state == 13);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the arena", () -> title.state == 10 && Phone.game.transitionPhase == 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the form", () -> Phone.display().getCurrent() == title.form && title.form != null);
        return title;
    }

    /** Fills the form and sends it; returns the tip the server's answer shows. */
    static String register(String name, String password) throws Exception {
        HeroArenaScreen title = Phone.game.titleScreen;
        title.nameField.setString(name);
        title.passwordField.setString(password);
        Phone.display().commandAction(title.okCommand, title.form);
        Phone.waitFor("the registration", () -> title.state == 12 && Phone.display().getCurrent() == Phone.game);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the answer", () -> Phone.game.showTip);
        return Phone.game.tipText;
    }

    /** Registers and goes on to the arena menu. */
    static HeroArenaScreen toMenu(String name, String password) throws Exception {
        HeroArenaScreen title = toForm();
        register(name, password);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the arena menu", () -> title.state == 10 && SaveData.hasAccount && !Phone.game.showTip);
        assertEquals(name, SaveData.heroName);
        return title;
    }

    static void icon(int index) throws Exception {
        HeroArenaScreen title = Phone.game.titleScreen;
        while (title.pkChoice != index) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }
}
