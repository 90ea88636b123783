/*
 * Stand-in for the Nuvolink text-messaging service, behind the live connection: it keeps each
 * user's folders and messages, delivers what users send to the other users, named by handle,
 * name or number, and answers each change with the frame the app handles for it.
 */
package standin;

import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class Texts {

    /** A stored message */
    static final class Message {
        final int id, kind;
        int folder, flags;
        final String sender, senderAddress, recipient, date;
        final List<Wire.Field> parts;

        Message(int id, int kind, int folder, int flags, String sender, String senderAddress, String recipient, List<Wire.Field> parts) {
            this.id = id;
            this.kind = kind;
            this.folder = folder;
            this.flags = flags;
            this.sender = sender;
            this.senderAddress = senderAddress;
            this.recipient = recipient;
            this.date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
            this.parts = parts;
        }
    }

    /** A user's folders and messages */
    static final class Box {
        final Map<Integer, String> folders = new TreeMap<>();
        final List<Message> messages = new ArrayList<>();
        int nextFolder = 5;

        Box() {
            folders.put(1, "Inbox");
            folders.put(2, "Outbox");
            folders.put(3, "Sent");
            folders.put(4, "Drafts");
        }

        Message find(String id) {
            for (Message m : messages) {
                if (Integer.toString(m.id).equals(id)) {
                    return m;
                }
            }
            return null;
        }
    }

    private final Live live;
    private final Portal portal;
    final Map<Portal.User, Box> boxes = new ConcurrentHashMap<>();
    private int lastId = 1000;

    Texts(Live live, Portal portal) {
        this.live = live;
        this.portal = portal;
    }

    Box box(Portal.User user) {
        return boxes.computeIfAbsent(user, u -> new Box());
    }

    void handle(Portal.User user, Wire.Request r) throws IOException {
        Box box = box(user);
        Wire.Field f = r.items.isEmpty() ? null : r.items.get(0);
        switch (r.text) {
            case "sync":
                for (Map.Entry<Integer, String> e : box.folders.entrySet()) {
                    folder(user, e.getKey(), e.getValue());
                }
                live.send(user, messages(box.messages));
                break;
            case "send":
                for (Wire.Field link : r.items) {
                    send(user, link);
                }
                break;
            case "updatemessage": {
                Message m = box.find(f.name());
                if (m != null) {
                    m.flags = Integer.parseInt(f.value());
                    live.send(user, label("updatemessage", f.name(), f.value()));
                }
                break;
            }
            case "deletemessage": {
                Message m = box.find(f.value());
                if (m != null) {
                    box.messages.remove(m);
                    live.send(user, label("deletemessage", "*", f.value()));
                }
                break;
            }
            case "movemessage": {
                Message m = box.find(f.name());
                if (m != null && box.folders.containsKey(Integer.parseInt(f.value()))) {
                    m.folder = Integer.parseInt(f.value());
                    live.send(user, label("movemessage", f.name(), f.value()));
                }
                break;
            }
            case "createfolder":
                box.folders.put(box.nextFolder, f.value());
                folder(user, box.nextFolder++, f.value());
                break;
            case "deletefolder": {
                int id = Integer.parseInt(f.value());
                if (id > 4 && box.folders.remove(id) != null) {
                    box.messages.removeIf(m -> m.folder == id);
                    folder(user, id, "");
                }
                break;
            }
            default:
                break;
        }
    }

    private void folder(Portal.User user, int id, String name) throws IOException {
        Wire.Page p = new Wire.Page("updatefolder", "text", Integer.toString(id), false);
        p.footer = name;
        live.send(user, p);
    }

    private static Wire.Page label(String title, String name, String value) throws IOException {
        return new Wire.Page(title, "text", "", false).label(name, value);
    }

    /** Keeps a copy in the sender's Sent folder and delivers one to the inbox of each recipient */
    private void send(Portal.User user, Wire.Field link) throws IOException {
        int tempId = link.n.get(0).intValue();
        int flags = link.n.get(3).intValue();
        String recipient = link.s.get(2);
        List<Portal.User> to = new ArrayList<>();
        for (String one : recipient.split(";")) {
            String address = one.contains("<") ? one.substring(one.indexOf('<') + 1, one.indexOf('>')) : one;
            Portal.User u = portal.userNamed(address.trim());
            if (u != null && !to.contains(u)) {
                to.add(u);
            }
        }
        boolean delivered = !to.isEmpty() && to.size() == recipient.split(";").length;
        Message sent = new Message(++lastId, 1, 3, flags | (delivered ? 2 : 0), user.name, user.handle, recipient, link.items);
        box(user).messages.add(sent);
        live.send(user, messages(java.util.Collections.singletonList(sent)));
        live.send(user, new Wire.Page("messagereceived", "text", Integer.toString(tempId), false));
        for (Portal.User u : to) {
            Message copy = new Message(++lastId, 0, 1, 0, user.name, user.handle, recipient, link.items);
            box(u).messages.add(copy);
            live.send(u, messages(java.util.Collections.singletonList(copy)));
        }
    }

    /** A newmessage frame carrying the messages */
    private static Wire.Page messages(List<Message> list) throws IOException {
        Wire.Page p = new Wire.Page("newmessage", "text", "", false);
        for (Message m : list) {
            DataOutputStream out = p.item(15);
            out.writeInt(m.id);
            out.writeInt(m.kind);
            out.writeInt(m.folder);
            out.writeInt(m.flags);
            out.writeUTF(m.sender);
            out.writeUTF(m.senderAddress);
            out.writeUTF(m.recipient);
            out.writeUTF("");
            out.writeUTF(m.date);
            out.writeShort(m.parts.size());
            for (Wire.Field part : m.parts) {
                out.writeByte(part.type);
                if (part.type == 3) {
                    out.writeUTF(part.s.get(0));
                    out.writeInt(part.n.get(0).intValue());
                    out.writeBoolean(part.n.get(1) == 1);
                } else {
                    out.writeUTF(part.s.get(0));
                    out.writeInt(part.data.length);
                    out.write(part.data);
                }
            }
        }
        return p;
    }
}
