/*
 * Stand-in for the Nuvolink live-connection server (socket, loopback only): it reads the app's
 * request records back to back and writes frames back to back. It ties each socket to the portal
 * user of the session cookie sent at login, and does the work of instant messaging and chatrooms.
 * A phone whose socket was refused posts the same records to the portal's /in (with no
 * x-rpr-request header); each answer carries the oldest frame waiting for that user. A ping
 * ("chat ping") asks for nothing more.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Live {

    /** The instant messaging account the stand-in offers */
    static final int KESTREL = 1;
    /** The account of the chatrooms */
    static final int ROOMS = 200;
    static final String[] ROOM_NAMES = {"Lobby", "Football"};

    /** A conversation: a session between users, or a chatroom */
    static final class Session {
        final int id;
        final String service;
        final List<Portal.User> members = new ArrayList<>();
        /** The room's name; null for a session between users */
        final String room;

        Session(int id, String service, String room) {
            this.id = id;
            this.service = service;
            this.room = room;
        }
    }

    private final Portal portal;
    private ServerSocket server;
    /** The socket stream of each connected user */
    private final Map<Portal.User, DataOutputStream> sockets = new ConcurrentHashMap<>();
    private final Map<Portal.User, Socket> connections = new ConcurrentHashMap<>();
    /** Frames for users with no socket, oldest first */
    private final Map<Portal.User, LinkedList<byte[]>> waiting = new ConcurrentHashMap<>();
    private final List<Portal.User> signedIn = new ArrayList<>();
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private int lastSession = 1000;
    final Texts texts;
    final Scores scores;

    /** Each record received, in order: "channel text", with the type and items of a record of another type than 0x70 */
    public final List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    public Live(Portal portal) {
        this.portal = portal;
        this.texts = new Texts(this, portal);
        this.scores = new Scores(this);
        for (int i = 0; i < ROOM_NAMES.length; i++) {
            sessions.put(i + 1, new Session(i + 1, "irc", ROOM_NAMES[i]));
        }
    }

    public void start(int port) throws IOException {
        server = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        Portal.User user = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                Wire.Request r = Wire.readRequest(in);
                received.add(describe(r));
                if (r.text.equals("login") || r.text.equals("reconnect")) {
                    String cookie = r.get("s");
                    user = cookie == null ? null : portal.sessions.get(cookie.replace("JSESSIONID=", "").replace(";", ""));
                    if (user == null) {
                        break;
                    }
                    sockets.put(user, out);
                    connections.put(user, s);
                    LinkedList<byte[]> held = waiting.remove(user);
                    while (held != null && !held.isEmpty()) {
                        write(out, held.removeFirst());
                    }
                }
                if (user != null) {
                    handle(user, r);
                }
            }
        } catch (IOException e) {
            // the phone went away
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
            if (user != null && connections.get(user) == s) {
                sockets.remove(user);
                connections.remove(user);
            }
        }
    }

    private static String describe(Wire.Request r) {
        StringBuilder sb = new StringBuilder(r.type == 0x70 ? "" : r.type + " ").append(r.channel).append(' ').append(r.text);
        for (Wire.Field f : r.items) {
            if (r.type != 0x70) {
                sb.append(' ').append(f.name()).append('=').append(f.value());
            }
        }
        return sb.toString();
    }

    private static void write(DataOutputStream out, byte[] frame) throws IOException {
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    /** Sends a frame to the user, over the socket or kept for the user's next post */
    void send(Portal.User user, Wire.Page frame) throws IOException {
        byte[] bytes = frame.bytes();
        DataOutputStream out = sockets.get(user);
        if (out != null) {
            try {
                write(out, bytes);
                return;
            } catch (IOException e) {
                sockets.remove(user);
            }
        }
        waiting.computeIfAbsent(user, u -> new LinkedList<>()).addLast(bytes);
    }

    /** Answers a record posted over HTTP: the oldest frame waiting for the user */
    synchronized byte[] answerPost(Portal.User user, Wire.Request r) throws IOException {
        received.add(describe(r));
        handle(user, r);
        LinkedList<byte[]> held = waiting.get(user);
        return held == null || held.isEmpty() ? new Wire.Page("ok", "chat", "", false).bytes() : held.removeFirst();
    }

    /** Closes the user's socket, as a lost link */
    boolean drop(Portal.User user) throws IOException {
        Socket s = connections.get(user);
        if (s != null) {
            s.close();
        }
        return s != null;
    }

    synchronized void handle(Portal.User user, Wire.Request r) throws IOException {
        if (r.channel.equals("chat") && (r.text.equals("signin") || r.text.equals("reconnect") && signedIn.contains(user))) {
            signIn(user);
        } else if (r.channel.equals("chat") && r.text.equals("signout")) {
            signOut(user);
        } else if ((r.channel.equals("chat") || r.channel.equals("irc")) && r.text.matches("-?\\d+")) {
            conversation(user, r);
        } else if (r.text.equals("alertme")) {
            send(user, new Wire.Page("alert", r.channel, "Hello from the live connection", false));
        } else if (r.channel.equals("text")) {
            texts.handle(user, r);
        } else if (r.channel.equals("sportwatch")) {
            scores.handle(user, r);
        }
    }

    private void signIn(Portal.User user) throws IOException {
        Wire.Page account = new Wire.Page("updateAccount", "chat", Integer.toString(KESTREL), true);
        account.footer = "Signed in to Kestrel IM";
        send(user, account);
        Wire.Page roster = new Wire.Page("updateContacts", "chat", "", false);
        for (Portal.User other : signedIn) {
            if (other != user) {
                contact(roster, other, KESTREL, 10);
                Wire.Page change = new Wire.Page("updateContacts", "chat", "", false);
                contact(change, user, KESTREL, 10);
                send(other, change);
            }
        }
        if (!signedIn.contains(user)) {
            signedIn.add(user);
        }
        send(user, roster);
    }

    private void signOut(Portal.User user) throws IOException {
        if (signedIn.remove(user)) {
            Wire.Page account = new Wire.Page("updateAccount", "chat", Integer.toString(KESTREL), false);
            account.footer = "Signed out of Kestrel IM";
            send(user, account);
            for (Portal.User other : signedIn) {
                Wire.Page change = new Wire.Page("updateContacts", "chat", "", false);
                contact(change, user, KESTREL, 20);
                send(other, change);
            }
        }
    }

    static void contact(Wire.Page p, Portal.User user, int account, int status) throws IOException {
        p.item(13).writeUTF(user.handle);
        p.out.writeUTF(user.name);
        p.out.writeInt(account);
        p.out.writeUTF(account == ROOMS ? "" : "Kestrel friends");
        p.out.writeInt(status);
        p.out.writeUTF("");
    }

    static void room(Wire.Page p, Session room) throws IOException {
        p.item(13).writeUTF(room.room);
        p.out.writeUTF(room.room);
        p.out.writeInt(ROOMS);
        p.out.writeUTF("");
        p.out.writeInt(40);
        p.out.writeUTF(room.members.size() + " here");
    }

    /** A record on a conversation: a message, an invitation, a join, typing or a close */
    private void conversation(Portal.User user, Wire.Request r) throws IOException {
        int id = Integer.parseInt(r.text);
        Session session = sessions.get(id);
        String text = null;
        List<Portal.User> invited = new ArrayList<>();
        Session joined = null;
        for (Wire.Field f : r.items) {
            if (f.type == 14) {
                text = f.s.get(0);
            } else if (f.type == 13 && f.n.get(0) == ROOMS) {
                for (Session s : sessions.values()) {
                    if (f.s.get(0).equals(s.room)) {
                        joined = s;
                    }
                }
            } else if (f.type == 13 && portal.userNamed(f.s.get(0)) != null && portal.userNamed(f.s.get(0)) != user) {
                invited.add(portal.userNamed(f.s.get(0)));
            }
        }
        if (joined != null) {
            join(user, id, joined);
            return;
        }
        if (session == null && id < 0 && !invited.isEmpty()) {
            session = new Session(++lastSession, r.channel, null);
            session.members.add(user);
            sessions.put(session.id, session);
            Wire.Page known = new Wire.Page(r.text, r.channel, "", true);
            known.footer = Integer.toString(session.id);
            send(user, known);
        }
        if (session == null || !session.members.contains(user)) {
            return;
        }
        if (r.type == 1 || r.type == 2) {
            for (Portal.User other : session.members) {
                if (other != user) {
                    Wire.Page typing = new Wire.Page(Integer.toString(session.id), session.service, "typing", r.type == 1);
                    typing.footer = user.name;
                    send(other, typing);
                }
            }
        } else if (r.type == 3) {
            session.members.remove(user);
            for (Portal.User other : session.members) {
                Wire.Page gone = frame(session);
                contact(gone, user, session.room != null ? ROOMS : KESTREL, 20);
                send(other, gone);
            }
        } else {
            boolean joinedNew = false;
            for (Portal.User u : invited) {
                if (!session.members.contains(u)) {
                    session.members.add(u);
                    joinedNew = true;
                }
            }
            if (text == null && !joinedNew) {
                return;
            }
            // a message goes to the others; an invitation tells everyone who is in
            for (Portal.User other : session.members) {
                if (other == user && text != null) {
                    continue;
                }
                Wire.Page f = frame(session);
                if (session.room != null) {
                    room(f, session);
                } else {
                    for (Portal.User m : session.members) {
                        if (m != other) {
                            contact(f, m, KESTREL, 10);
                        }
                    }
                }
                if (text != null) {
                    f.item(14).writeUTF(user.name);
                    f.out.writeUTF(text);
                    f.out.writeUTF("");
                    f.out.writeBoolean(true);
                }
                send(other, f);
            }
        }
    }

    private static Wire.Page frame(Session session) {
        Wire.Page p = new Wire.Page(Integer.toString(session.id), session.service, "", session.room == null);
        p.footer = Integer.toString(session.id);
        return p;
    }

    /** The user joins a chatroom, asked for under the phone's own id */
    private void join(Portal.User user, int localId, Session room) throws IOException {
        Wire.Page known = new Wire.Page(Integer.toString(localId), "irc", "", false);
        known.footer = Integer.toString(room.id);
        send(user, known);
        if (!room.members.contains(user)) {
            room.members.add(user);
            Wire.Page welcome = frame(room);
            room(welcome, room);
            for (Portal.User m : room.members) {
                if (m != user) {
                    contact(welcome, m, ROOMS, 10);
                }
            }
            send(user, welcome);
            for (Portal.User other : room.members) {
                if (other != user) {
                    Wire.Page in = frame(room);
                    contact(in, user, ROOMS, 10);
                    send(other, in);
                }
            }
        }
    }

    /** The chatrooms, as a page of contacts */
    Wire.Page rooms() throws IOException {
        Wire.Page p = new Wire.Page("@chatrooms", "irc", "Chatrooms", true);
        p.text("Choose a room to join", true, 1);
        for (int i = 0; i < ROOM_NAMES.length; i++) {
            room(p, sessions.get(i + 1));
        }
        return p;
    }
}
