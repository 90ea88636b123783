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
        String name;
        String pingSpeed = "15000";

        User(String ident, String name) {
            this.ident = ident;
            this.name = name;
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

    /** The live-connection port sent to the phones at login; 0 for none */
    int chatPort;

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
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
        if (r.text.equals("login")) {
            user = login(r);
            String sid = Long.toHexString(Double.doubleToLongBits(Math.random()));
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
        Wire.Page page = r.text.equals("broken") ? null : Pages.page(this, user, r);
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
            user = new User(ident, "user" + lastUser);
            usersByIdent.put(ident, user);
        }
        return user;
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
