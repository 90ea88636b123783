/*
 * Stand-in for the Nuvolink portal server (HTTP, loopback only): POST /in answers each request
 * of the app with a page built from what it sent; GET serves the pictures and channel logos.
 * Users live in memory: one is made for each new phone, and known again by its ident.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public final class Portal {

    /** A user of the portal */
    static final class User {
        final String ident;
        /** The user's screen name on the stand-in */
        final String handle;
        /** The user's phone number */
        final String number;
        String name;
        String pingSpeed = "15000";

        User(String ident, String handle, String number) {
            this.ident = ident;
            this.handle = handle;
            this.number = number;
            this.name = handle;
        }
    }

    final Map<String, User> usersByIdent = new ConcurrentHashMap<>();
    final Map<String, User> sessions = new ConcurrentHashMap<>();

    /** The text of each request received, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** The ident sent with each login, null for a new phone */
    public final List<String> logins = new CopyOnWriteArrayList<>();
    private int lastUser;
    private HttpServer server;

    /** The live-connection server; null for none */
    public Live live;

    /** Starts the portal, and the live connection when its port is not -1 (0 for any free port) */
    public void start(int port, int livePort) throws IOException {
        if (livePort != -1) {
            live = new Live(this);
            live.start(livePort);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.createContext("/op/", this::operate);
        server.start();
    }

    public void start(int port) throws IOException {
        start(port, -1);
    }

    public void stop() throws IOException {
        server.stop(0);
        if (live != null) {
            live.stop();
        }
    }

    public int livePort() {
        return live.port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if ("POST".equals(ex.getRequestMethod()) && "/in".equals(ex.getRequestURI().getPath())) {
                answerRequest(ex);
            } else if ("GET".equals(ex.getRequestMethod())) {
                byte[] png = picture(ex.getRequestURI().getPath());
                if (png == null) {
                    send(ex, 404, new byte[0]);
                } else {
                    ex.getResponseHeaders().set("Content-Type", "image/png");
                    send(ex, 200, png);
                }
            } else {
                send(ex, 405, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0]);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private void answerRequest(HttpExchange ex) throws IOException, InterruptedException {
        Wire.Request r = Wire.readRequest(new DataInputStream(ex.getRequestBody()));
        requests.add(r.text);
        User user;
        String sid = null;
        if (r.text.equals("login") && r.channel.equals("root")) {
            user = login(r);
            sid = Long.toHexString(Double.doubleToLongBits(Math.random()));
            sessions.put(sid, user);
            ex.getResponseHeaders().set("set-x-rpr-ck", sid);
        } else {
            String cookie = ex.getRequestHeaders().getFirst("x-rpr-ck");
            user = cookie == null ? null : sessions.get(cookie.replace("JSESSIONID=", "").replace(";", ""));
            if (user == null) {
                send(ex, 403, new byte[0]);
                return;
            }
        }
        if (live != null && ex.getRequestHeaders().getFirst("x-rpr-request") == null) {
            // a live-connection record posted by a phone whose socket was refused
            send(ex, 200, live.answerPost(user, r));
            return;
        }
        Wire.Page page = r.text.equals("broken") ? null : Pages.page(this, user, r, sid);
        if (page == null) {
            send(ex, r.text.equals("broken") ? 500 : 404, new byte[0]);
            return;
        }
        byte[] body = page.bytes();
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
                z.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(ex, 200, body);
    }

    /** Knows the user again by the ident sent, or makes one for a new phone */
    private synchronized User login(Wire.Request r) {
        String ident = r.get("i");
        logins.add(ident);
        User user = ident == null ? null : usersByIdent.get(ident);
        if (user == null) {
            lastUser++;
            if (ident == null) {
                ident = "id" + Long.toHexString(System.nanoTime()) + lastUser;
            }
            user = new User(ident, "user" + lastUser, "0770090000" + lastUser);
            usersByIdent.put(ident, user);
        }
        return user;
    }

    /**
     * The operator's pushes, over loopback HTTP: /op/alert?user=u&text=t, /op/ticker?user=u&text=t
     * [&link=request&channel=c&urgent=1], /op/ad?user=u[&clear=1], /op/drop?user=u (closes the socket),
     * /op/score?match=id&goal=home|away&minute=m&player=p, ..&status=s, ..&comment=c, ..&delete=event,
     * /op/stoplive (stops the live listener: a phone that starts after it posts its records to /in)
     */
    private void operate(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = new java.util.HashMap<>();
            String query = ex.getRequestURI().getQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            User user = q.containsKey("user") ? userNamed(q.get("user")) : null;
            String action = ex.getRequestURI().getPath().substring(4);
            boolean done = user != null && live != null;
            if (done && action.equals("alert")) {
                live.send(user, new Wire.Page("alert", "root", q.get("text"), false));
            } else if (done && action.equals("ticker")) {
                Wire.Page ticker = new Wire.Page("ticker", q.getOrDefault("channel", "root"), q.get("text"), !"1".equals(q.get("urgent")));
                ticker.footer = q.get("link");
                live.send(user, ticker);
            } else if (done && action.equals("ad")) {
                Wire.Page ad = new Wire.Page("ad", "chat", "", false);
                if (!"1".equals(q.get("clear"))) {
                    ad.image("/img/ad.png", 40, 30);
                }
                live.send(user, ad);
            } else if (done && action.equals("drop")) {
                done = live.drop(user);
            } else if (live != null && action.equals("stoplive")) {
                live.stop();
                done = true;
            } else {
                done = live != null && action.equals("score") && live.scores.change(q);
            }
            send(ex, done ? 200 : 404, new byte[0]);
        } finally {
            ex.close();
        }
    }

    /** The user with the given handle, name or number; null if none */
    User userNamed(String address) {
        for (User u : usersByIdent.values()) {
            if (u.handle.equalsIgnoreCase(address) || u.name.equalsIgnoreCase(address) || u.number.equals(address)) {
                return u;
            }
        }
        return null;
    }

    /** Draws the named picture: pictures under /img/ but none.png, and the channel logos */
    static byte[] picture(String path) throws IOException {
        if (path.startsWith("/resources/logo/150/") && path.endsWith(".png")) {
            return png(150, 24, new Color(0x3399FF), path.substring(20, path.length() - 4));
        } else if (path.startsWith("/img/") && path.endsWith(".png") && !path.equals("/img/none.png")) {
            return png(40, 30, new Color(0xFFCC00), path.substring(5, path.length() - 4));
        }
        return null;
    }

    static byte[] png(int width, int height, Color colour, String text) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.drawString(text, 2, height - 6);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
