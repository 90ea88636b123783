package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import standin.Portal;

/** Another user's phone, played over the portal and the live socket with the app's own records */
public final class OtherPhone {

    /**
     * The reader thread appends and test threads scan, so a copy-on-write list lets them iterate
     * without locking.
     */
    public final List<FormScreen> frames = new CopyOnWriteArrayList<>();
    private final DataOutputStream out;

    /**
     * The HTTP login must come first. Its response header set-x-rpr-ck carries the session id that
     * the chat login on the socket presents as a JSESSIONID cookie. The reader is started before
     * that login is sent, so frames answering it are caught.
     */
    public OtherPhone(Portal portal) throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL("http://127.0.0.1:" + portal.port() + "/in").openConnection();
        login.setDoOutput(true);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new Envelope("root", "login", new Item[] {Label.createSimple("v", "1.0.0")}).write(new DataOutputStream(body));
        login.getOutputStream().write(body.toByteArray());
        String sid = login.getHeaderField("set-x-rpr-ck");
        login.getInputStream().close();

        Socket socket = new Socket("127.0.0.1", portal.livePort());
        out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    // Loops until reading throws, as it does once the socket closes. The thread is
                    // a daemon, so it never keeps the JVM alive.
                    frames.add(FormScreen.read(in, false));
                }
            } catch (Exception e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        send(new Envelope("chat", "login", new Item[] {Label.createSimple("s", "JSESSIONID=" + sid + ";")}));
    }

    public void send(Envelope e) throws Exception {
        // Locking on out keeps one record's bytes from interleaving with another's when several
        // threads send.
        synchronized (out) {
            e.write(out);
            out.flush();
        }
    }

    /** Sends a text message, as the app's send record with one Link */
    public void sendText(int tempId, String recipients, String body) throws Exception {
        synchronized (out) {
            // The record is written field by field. A lead byte comes first, then the service and
            // action names and an item count of 1. The item is a tag byte, the ints tempId,
            // Link.sendKind, 2 and 0, and five strings with the recipients third. Last come a part
            // count of 1 and one Label2 with the body.
            out.writeByte(0x70);
            out.writeUTF("text");
            out.writeUTF("send");
            out.writeShort(1);
            out.writeByte(15);
            out.writeInt(tempId);
            out.writeInt(Link.sendKind);
            out.writeInt(2);
            out.writeInt(0);
            for (String s : new String[] {"", "", recipients, "", ""}) {
                out.writeUTF(s);
            }
            out.writeShort(1);
            new Label2(body).write(out);
            out.flush();
        }
    }

    /** Waits for a frame that passes the test, and returns it */
    public FormScreen frame(String what, Predicate<FormScreen> test) {
        Phone.waitUntil(what, () -> frames.stream().anyMatch(test));
        // Returns the earliest matching frame in arrival order, which may be older than the one
        // that ended the wait.
        return frames.stream().filter(test).findFirst().get();
    }

    /** The text of the LabelItems of the frame */
    public static String lines(FormScreen f) {
        // Collects only the LabelItems, one per line, so other items of the frame add nothing to
        // the text searched.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            if (f.getItem(i) instanceof LabelItem) {
                sb.append(TextLayout.textOf(((LabelItem) f.getItem(i)).layout)).append('\n');
            }
        }
        return sb.toString();
    }
}
