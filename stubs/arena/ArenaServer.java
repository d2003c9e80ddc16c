/*
 * Stand-in for the arena's game server, which the game reaches through the operator's WAP gateway
 * (set the system property wap.gateway to this server's host:port). It answers regist.asp,
 * login.asp, pklist.asp and pkBillboard_8.asp under /wlws/ in the "|"-separated forms that
 * HeroArenaScreen reads, from the players it keeps in memory from the requests.
 * Run: java -cp target/nurturance-stubs.jar arena.ArenaServer [port]   (8088 by default)
 */
package arena;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ArenaServer {

    static final int PAGE = 8;

    static final class Player {
        int id;
        String name;
        String password;
        int level = 1;
        int experience;
        int skills;
        int weapon;
        int armour;
        int wins;
        int losses;
    }

    private final Map<String, Player> byName = new LinkedHashMap<String, Player>();
    private final Map<Integer, Player> byId = new HashMap<Integer, Player>();
    private int nextId = 1001;
    private HttpServer server;

    /** Starts the server on the loopback port (0 picks a free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wlws/", exchange -> {
            byte[] body;
            synchronized (ArenaServer.this) {
                body = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery())).getBytes("UTF-8");
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    String answer(String path, Map<String, String> q) {
        countResults(q.get("pkresult"));
        String page = path.substring(path.lastIndexOf('/') + 1);
        if (page.equals("pkBillboard_8.asp")) {
            StringBuilder sb = new StringBuilder("1|英雄排行");
            List<Player> ranked = ranked();
            for (int i = 0; i < ranked.size() && i < PAGE; i++) {
                Player p = ranked.get(i);
                sb.append('|').append(p.name).append('|').append(p.wins).append('|').append(p.losses);
            }
            return sb.toString();
        }
        String name = q.get("userName");
        String password = q.get("passWord");
        Player player = name == null ? null : byName.get(name);
        if (page.equals("regist.asp")) {
            if (name == null || name.length() == 0 || password == null || password.length() == 0) {
                return "0|名号和密码不能为空";
            }
            if (player == null) {
                player = new Player();
                player.id = nextId++;
                player.name = name;
                player.password = password;
                byName.put(name, player);
                byId.put(player.id, player);
                keepProgress(player, q);
                return "1|注册成功，欢迎" + name + "加入英雄大会|" + player.id;
            }
            if (!player.password.equals(password)) {
                return "0|名号" + name + "已经有人注册了，密码不对";
            }
            keepProgress(player, q);
            return "1|欢迎回来，" + name + "|" + player.id;
        }
        if (player == null || !player.password.equals(password)) {
            return "0|名号或密码不对";
        }
        if (page.equals("login.asp")) {
            keepProgress(player, q);
            return "1|资料已更新|" + player.id + "|" + player.level + "|" + player.experience + "|" + player.skills + "|"
                    + player.weapon + "|" + player.armour + "|" + player.wins + "|" + player.losses + "|" + (ranked().indexOf(player) + 1);
        }
        if (page.equals("pklist.asp")) {
            List<Player> others = new ArrayList<Player>(byName.values());
            others.remove(player);
            int pages = Math.max(1, (others.size() + PAGE - 1) / PAGE);
            int at = Math.min(Math.max(1, number(q.get("page"))), pages);
            StringBuilder sb = new StringBuilder("1|请选择对手|").append(pages);
            for (int i = (at - 1) * PAGE; i < others.size() && i < at * PAGE; i++) {
                Player p = others.get(i);
                sb.append('|').append(p.name).append('|').append(p.id).append('|').append(p.level).append('|').append(p.weapon).append('|').append(p.armour);
            }
            return sb.toString();
        }
        return "0|没有这个页面";
    }

    /** Level and experience come from the requests that carry them. */
    private static void keepProgress(Player player, Map<String, String> q) {
        if (q.containsKey("LV")) {
            player.level = number(q.get("LV"));
            player.experience = number(q.get("EXP"));
        }
    }

    /**
     * pkresult: the sender's id, its wins and losses since it last sent them, then for each
     * opponent its id, the sender's losses to it and the sender's wins over it.
     */
    private void countResults(String pkresult) {
        if (pkresult == null || pkresult.length() == 0) {
            return;
        }
        String[] f = pkresult.split(",");
        Player sender = byId.get(number(f[0]));
        if (sender == null || f.length < 3) {
            return;
        }
        sender.wins += number(f[1]);
        sender.losses += number(f[2]);
        for (int i = 3; i + 2 < f.length; i += 3) {
            Player opponent = byId.get(number(f[i]));
            if (opponent != null) {
                opponent.wins += number(f[i + 1]);
                opponent.losses += number(f[i + 2]);
            }
        }
    }

    private List<Player> ranked() {
        List<Player> all = new ArrayList<Player>(byName.values());
        all.sort((a, b) -> b.wins != a.wins ? b.wins - a.wins : a.id - b.id);
        return all;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The game sends names percent-encoded in UTF-8, with ',' in place of '%'. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                q.put(key, key.equals("pkresult") ? value : decode(value.replace(',', '%')));
            }
        }
        return q;
    }

    private static String decode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        try {
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new ArenaServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("arena server on 127.0.0.1:" + port + "; start the game with -Dwap.gateway=127.0.0.1:" + port);
    }
}
