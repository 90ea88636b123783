/*
 * Stand-in for the Nuvolink servers: the records that the app and its servers exchange.
 * A request is "u1 type, UTF channel, UTF text, s2 n, n items"; a page or pushed frame is
 * "UTF title, UTF screenId, UTF subtitle, bool showBack, s2 n, n items, UTF footer".
 * Each item is its type byte and its body, as the app's Item.readItem reads it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Wire {

    /** One item the app sent: its type, its strings, numbers, bytes and nested items in read order */
    static final class Field {
        final int type;
        final List<String> s = new ArrayList<>();
        final List<Long> n = new ArrayList<>();
        byte[] data;
        final List<Field> items = new ArrayList<>();

        Field(int type) {
            this.type = type;
        }

        /** The field name (Label, TextEditor, Choice, Choice2, ContactSelector, CameraItem) */
        String name() {
            return s.isEmpty() ? "" : s.get(0);
        }

        /** The value the user gave the field */
        String value() {
            switch (type) {
                case 8:
                    return n.get(0) == 1 ? s.get(2) : "";
                case 10:
                    int selected = n.get(0).intValue();
                    return selected < 0 ? "" : s.get(2 + selected * 3 + 1);
                case 23:
                    return s.get(1) + " (" + (data == null ? 0 : data.length) + " bytes)";
                default:
                    return s.size() > 2 ? s.get(2) : s.size() > 1 ? s.get(1) : "";
            }
        }
    }

    /** A request from the app */
    static final class Request {
        int type;
        String channel, text;
        final List<Field> items = new ArrayList<>();

        /** The value of the named field, or null */
        String get(String name) {
            for (Field f : items) {
                if (name.equals(f.name())) {
                    return f.value();
                }
            }
            return null;
        }
    }

    static Request readRequest(DataInputStream in) throws IOException {
        Request r = new Request();
        r.type = in.readUnsignedByte();
        r.channel = in.readUTF();
        r.text = in.readUTF();
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            r.items.add(readField(in));
        }
        return r;
    }

    static Field readField(DataInputStream in) throws IOException {
        Field f = new Field(in.readUnsignedByte());
        switch (f.type) {
            case 2:
                utf(in, f, 1); f.n.add((long) in.readInt()); utf(in, f, 2); f.n.add((long) in.readInt()); f.n.add(in.readBoolean() ? 1L : 0L);
                break;
            case 3:
                utf(in, f, 1); f.n.add((long) in.readInt()); f.n.add(in.readBoolean() ? 1L : 0L);
                break;
            case 4:
                f.n.add(in.readBoolean() ? 1L : 0L);
                break;
            case 6: case 12:
                utf(in, f, 2);
                break;
            case 7:
                utf(in, f, 3); f.n.add((long) in.readInt()); f.n.add((long) in.readShort()); f.n.add((long) in.readShort());
                break;
            case 8:
                utf(in, f, 4); f.n.add(in.readBoolean() ? 1L : 0L);
                break;
            case 9:
                utf(in, f, 5); f.n.add(in.readBoolean() ? 1L : 0L);
                break;
            case 10:
                utf(in, f, 2);
                f.n.add((long) in.readShort());
                int options = in.readShort();
                utf(in, f, options * 3);
                f.n.add(in.readBoolean() ? 1L : 0L);
                break;
            case 13:
                utf(in, f, 2); f.n.add((long) in.readInt()); utf(in, f, 1); f.n.add((long) in.readInt()); utf(in, f, 1);
                break;
            case 14:
                utf(in, f, 1);
                break;
            case 15:
                for (int i = 0; i < 4; i++) {
                    f.n.add((long) in.readInt());
                }
                utf(in, f, 5);
                int parts = in.readShort();
                for (int i = 0; i < parts; i++) {
                    f.items.add(readField(in));
                }
                break;
            case 16:
                utf(in, f, 1); f.data = bytes(in);
                break;
            case 17:
                f.n.add((long) in.readInt()); utf(in, f, 1);
                break;
            case 19:
                utf(in, f, 3);
                break;
            case 23:
                utf(in, f, 2); f.data = bytes(in);
                break;
            default:
                throw new IOException("item type " + f.type + " is not sent by the app");
        }
        return f;
    }

    private static void utf(DataInputStream in, Field f, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            f.s.add(in.readUTF());
        }
    }

    private static byte[] bytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    /** A page or frame for the app, built item by item */
    static final class Page {
        private final String title, screenId, subtitle;
        private final boolean showBack;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(body);
        private int count;
        String footer;

        Page(String title, String screenId, String subtitle, boolean showBack) {
            this.title = title;
            this.screenId = screenId;
            this.subtitle = subtitle;
            this.showBack = showBack;
        }

        /** Starts an item of the given type; its body follows on out */
        DataOutputStream item(int type) throws IOException {
            count++;
            out.writeByte(type);
            return out;
        }

        Page setting(String name, String value) throws IOException {
            item(12).writeUTF(name);
            out.writeUTF(value);
            return this;
        }

        Page label(String name, String value) throws IOException {
            item(6).writeUTF(name);
            out.writeUTF(value);
            return this;
        }

        Page text(String text, boolean bold, int size) throws IOException {
            item(3).writeUTF(text);
            out.writeInt(size);
            out.writeBoolean(bold);
            return this;
        }

        Page text(String text) throws IOException {
            return text(text, false, 4);
        }

        Page button(String label, int style, String hint, String target, int priority) throws IOException {
            buttonBody(item(2), label, style, hint, target, priority);
            return this;
        }

        static void buttonBody(DataOutputStream out, String label, int style, String hint, String target, int priority) throws IOException {
            out.writeUTF(label);
            out.writeInt(style);
            out.writeUTF(hint == null ? "" : hint);
            out.writeUTF(target);
            out.writeInt(priority);
            out.writeBoolean(false);
        }

        Page link(String label, String target) throws IOException {
            return button(label, 4, null, target, 1);
        }

        /** A TextEditor: flags 1 masked, 2 numeric, 16 edited in a text box; at least min characters */
        Page editor(String name, String caption, String value, int flags, int max, int min) throws IOException {
            item(7).writeUTF(name);
            out.writeUTF(caption);
            out.writeUTF(value);
            out.writeInt(flags);
            out.writeShort(max);
            out.writeShort(min);
            return this;
        }

        /** A check box (Label of type 8) that sends the value when checked */
        Page checkbox(String name, String caption, String value) throws IOException {
            item(8).writeUTF(name);
            out.writeUTF(caption);
            out.writeUTF(value);
            out.writeUTF("");
            out.writeBoolean(false);
            return this;
        }

        Page separator() throws IOException {
            item(4).writeBoolean(true);
            return this;
        }

        Page image(String name, int width, int height) throws IOException {
            item(5).writeUTF(name);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(1);
            out.writeInt(2);
            return this;
        }

        Page rawImage(String name, byte[] png) throws IOException {
            item(16).writeUTF(name);
            out.writeInt(png.length);
            out.write(png);
            return this;
        }

        Page channel(String name, String title, long colour, int level, String description, String command, String commandTarget) throws IOException {
            item(11).writeUTF(name);
            out.writeUTF(title);
            out.writeUTF("");
            out.writeLong(colour);
            out.writeShort(level);
            out.writeBoolean(true);
            out.writeUTF(description);
            if (command == null) {
                out.writeShort(0);
            } else {
                out.writeShort(1);
                out.writeByte(2);
                buttonBody(out, command, 0, null, commandTarget, 1);
            }
            out.writeShort(0);
            return this;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(all);
            o.writeUTF(title);
            o.writeUTF(screenId);
            o.writeUTF(subtitle == null ? "" : subtitle);
            o.writeBoolean(showBack);
            o.writeShort(count);
            o.write(body.toByteArray());
            o.writeUTF(footer == null ? "" : footer);
            return all.toByteArray();
        }
    }
}
