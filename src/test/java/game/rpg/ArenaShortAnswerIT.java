/*
 * Points the gateway setting at a local server whose every answer is the single word busy.
 * Registration and each arena request must then show the error tip without any exception being
 * printed. Between the two busy phases the gateway goes back to the arena server, so the hero can
 * register and open an opponents list that is empty.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ArenaShortAnswerIT {

    @Test
    public void shortAnswersShowTheErrorTipAndAnEmptyOpponentListKeepsItsCursor() throws Exception {
        Arena.start();
        // A gateway that answers every request with one field and no "fail".
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            // The declared length of 4 matches the four bytes of busy, so the response ends right
            // after the write.
            exchange.sendResponseHeaders(200, 4);
            OutputStream out = exchange.getResponseBody();
            out.write("busy".getBytes("UTF-8"));
            out.close();
        });
        busy.start();
        // The arena's address is kept before the swap, since Arena.start set it and the test
        // switches back to it twice.
        String toBusy = "127.0.0.1:" + busy.getAddress().getPort(), toArena = System.getProperty("wap.gateway");
        System.setProperty("wap.gateway", toBusy);
        HeroArenaScreen title = Arena.toForm();
        // Console output is gathered across both busy phases and checked once at the end.
        String printed = Phone.console(() -> assertEquals("网络连接错误", Arena.register("独行侠", "pw")));
        assertFalse(title.registered);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the form again", () -> Phone.display().getCurrent() == title.form && title.form != null);
        // Restoring the arena gateway before the second try lets registration succeed and the
        // account be kept.
        System.setProperty("wap.gateway", toArena);
        Arena.register("独行侠", "pw");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the arena menu", () -> title.state == 10 && SaveData.hasAccount && !Phone.game.showTip);

        Arena.icon(2);
        Phone.waitFor("the empty list", () -> title.state == 11 && Phone.game.transitionPhase == 0);
        // No rivals were seeded, so the list has zero rows.
        assertEquals(0, title.rowCount);
        // On the empty list, UP must leave selectedIndex at 0 and FIRE must not set
        // pendingRefresh, because there is no row to pick.
        Phone.press(Phone.UP);
        assertEquals(0, title.selectedIndex);
        Phone.press(Phone.FIRE);
        assertFalse(title.pendingRefresh);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the arena menu", () -> title.state == 10);

        System.setProperty("wap.gateway", toBusy);
        printed += Phone.console(() -> {
            Arena.icon(1);
            Phone.waitFor("the sync's tip", () -> Phone.game.showTip);
            assertEquals("网络连接错误", Phone.game.tipText);
            Phone.press(Phone.LEFT_SOFT);

            Arena.icon(2);
            Phone.waitFor("the list's tip", () -> title.state == 11 && Phone.game.showTip);
            assertEquals("网络连接错误", Phone.game.tipText);
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("the arena menu", () -> title.state == 10);
            Phone.press(Phone.LEFT_SOFT);

            Arena.icon(3);
            Phone.waitFor("the rankings' tip", () -> title.state == 14 && Phone.game.showTip);
            assertEquals("网络连接错误", Phone.game.tipText);
            Phone.press(Phone.LEFT_SOFT);
            assertFalse(Phone.game.showTip);
        });
        // If any exception text was logged during either busy phase, the failure message shows
        // everything that was printed.
        assertFalse(printed, printed.contains("Exception"));
        busy.stop(0);
    }
}
