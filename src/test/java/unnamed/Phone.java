package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * Runs the MIDlet in MicroEmulator in this JVM (Headless, system class loader, so the test sees
 * the MIDlet's own classes), presses its keys on the event thread and watches the pages shown.
 */
public final class Phone {

    /**
     * Key codes for the canvas's special keys; keypad characters are sent as their own char values
     * instead.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The subtitle of every page shown, in order */
    public static final List<String> shown = new ArrayList<>();
    /**
     * Compared by identity, so a new page object with the same subtitle is recorded again.
     */
    private static FormScreen lastShown;

    /** Every message shown in the top bar, in order */
    public static final List<String> messages = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Writes a JAD whose server is this machine on the given port, with the extra lines given */
    public static String jad(int port, String... extra) throws IOException {
        // A fresh file for each call, removed when the JVM exits.
        File f = File.createTempFile("tortenor", ".jad");
        f.deleteOnExit();
        List<String> lines = java.nio.file.Files.readAllLines(new File("src/main/jad/Tortenor.jad").toPath());
        try (FileWriter w = new FileWriter(f)) {
            for (String l : lines) {
                if (l.startsWith("RMA-server:") || l.startsWith("RMA-image-server:")) {
                    l = l.substring(0, l.indexOf(':') + 1) + " 127.0.0.1:" + port;
                }
                w.write(l + "\n");
            }
            for (String l : extra) {
                w.write(l + "\n");
            }
        }
        return f.getPath();
    }

    /**
     * Starts the stand-in portal, with its live connection when asked, and the MIDlet against it;
     * waits for the home page, and for the live connection
     */
    public static standin.Portal standIn(boolean live) throws IOException {
        standin.Portal portal = new standin.Portal();
        portal.start(0, live ? 0 : -1);
        start(jad(portal.port()));
        page("Home");
        if (live) {
            // Only a live portal has a connection to wait for.
            waitUntil("the live connection", ChatController::isConnected);
        }
        return portal;
    }

    /** Asks the stand-in's operator endpoint for a push or a change; returns the HTTP status */
    public static int operate(standin.Portal portal, String action) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + portal.port() + "/op/" + action).openConnection();
        // Asking for the status is what sends the request.
        return c.getResponseCode();
    }

    /** A port that nothing listens on */
    public static int closedPort() throws IOException {
        // The socket is closed on return, leaving the port with nothing listening.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the MIDlet with the given JAD, on a phone with no records, and waits for its first page */
    public static void start(String jad) {
        // Removes the emulator's stores under user.home so the phone starts with no records;
        // restart skips this.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        restart(jad);
    }

    /** Starts the MIDlet on this phone as it is, and waits for its first page */
    public static void restart(String jad) {
        // Polls every 2 ms, so a page or message replaced within that time can be missed.
        Thread recorder = new Thread(() -> {
            // the MIDlet's classes are first initialized by the emulator, with its device in place
            while (!(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof TortenorMIDlet)) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
            while (true) {
                QueuedRequest m = MainCanvas.activeMessage;
                // A message equal to the last one recorded is not added again; it is added once
                // more after a different one.
                if (m != null && (messages.isEmpty() || !messages.get(messages.size() - 1).equals(m.text))) {
                    messages.add(m.text);
                }
                FormScreen p = MainCanvas.currentPage;
                synchronized (shown) {
                    // The second test runs only when p is lastShown, so shown is not empty there;
                    // the same page with a changed subtitle is recorded again.
                    if (p != null && (p != lastShown || !shown.get(shown.size() - 1).equals(p.subtitle))) {
                        lastShown = p;
                        shown.add(p.subtitle);
                    }
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        recorder.setDaemon(true);
        recorder.start();
        // With the system class loader, the MIDlet's classes are the same ones this test reads.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
                "--device", "org.microemu.device.j2se.J2SEDeviceWithRepaintFix", "--propertiesjad", jad,
                "com.tortenor.mobile.TortenorMIDlet"});
        waitUntil("the first page", () -> MainCanvas.currentPage != null);
    }

    /**
     * Starts the MIDlet again in another JVM, on the record stores of this one, until a page with
     * the given subtitle shows; returns what that JVM printed of the MIDlet's state
     */
    public static String startAgain(String jad, String subtitle) throws Exception {
        return startAgain(jad, subtitle, 0);
    }

    /**
     * As startAgain, and the MIDlet goes on for the given time after printing; given a link, it
     * opens it and prints its page too
     */
    public static String startAgain(String jad, String subtitle, long millis, String... link) throws Exception {
        // The child JVM gets this JVM's user.home, so it opens the same record stores, and the
        // same class path.
        List<String> command = new ArrayList<>(java.util.Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--patch-module", "java.base=src/main/resources", "-Djava.awt.headless=true",
                "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                PhoneProcess.class.getName(), jad, subtitle, Long.toString(millis)));
        command.addAll(java.util.Arrays.asList(link));
        ProcessBuilder pb = new ProcessBuilder(command);
        // One stream for both outputs, so a full error pipe cannot stall the child while only
        // output is read.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Read to the end before waitFor; waiting first could block on a child that fills its
        // pipe.
        String output = new String(readAll(p.getInputStream()), "UTF-8");
        p.waitFor();
        return output;
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // read returns -1 at the end of the stream; a blocking read into a nonempty buffer does
        // not return 0.
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /** The text of the hint box shown, or null */
    public static String hint() {
        try {
            // Read by reflection from a private static field; a renamed field shows as an
            // AssertionError.
            java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("hintBox");
            f.setAccessible(true);
            TextLayout box = (TextLayout) f.get(null);
            return box == null ? null : TextLayout.textOf(box);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void deleteTree(File f) {
        // Null for a plain or missing file. Children go first, since a directory is deleted only
        // when empty.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 20000);
    }

    public static void waitUntil(String what, BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        // Also waits while a frame is being dispatched, so a condition met halfway through a
        // frame's changes is not taken as final. The timeout message lists the page, focus and
        // hint to show where the MIDlet stood.
        while (!condition.getAsBoolean() || dispatching()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + "; page is " + describe(MainCanvas.currentPage)
                        + (MainCanvas.currentPage == null ? "" : ", focus on " + textOf(MainCanvas.currentPage.getFocusedItem()))
                        + ", shown on the display: " + Display.getDisplay(TortenorMIDlet.instance).getCurrent()
                        + ", cancel mode " + MainCanvas.isCancelMode() + ", selectable " + MainCanvas.hasSelection()
                        + ", hint " + hint());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * True while a frame from the portal is being handled: what it changes is seen before the
     * pages it refreshes, which a user sees together
     */
    private static boolean dispatching() {
        // Any thread with ReaderThread.dispatch anywhere on its stack counts.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals(ReaderThread.class.getName()) && e.getMethodName().equals("dispatch")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until a page with the given subtitle is shown and the MIDlet has done loading, and returns it */
    public static FormScreen page(String subtitle) {
        // The subtitle alone is not enough: both loader threads must be idle too.
        waitUntil("page " + subtitle, () -> MainCanvas.currentPage != null && subtitle.equals(MainCanvas.currentPage.subtitle)
                && workerIdle());
        return MainCanvas.currentPage;
    }

    /**
     * True when the MIDlet's worker thread waits for a request and its image loader for images, as
     * a user waits for a page to settle
     */
    private static boolean workerIdle() {
        return waiting("workerThread") && waiting("imageLoaderThread");
    }

    private static boolean waiting(String thread) {
        try {
            java.lang.reflect.Field f = TortenorMIDlet.class.getDeclaredField(thread);
            f.setAccessible(true);
            Thread t = (Thread) f.get(null);
            // A thread in TIMED_WAITING, as in a sleep, counts as busy; a finished thread counts
            // as idle.
            return t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TERMINATED;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** True if a page with the given subtitle has been shown */
    public static boolean wasShown(String subtitle) {
        // Locks as the recorder does while it adds.
        synchronized (shown) {
            return shown.contains(subtitle);
        }
    }

    /** Runs the action on the emulator's event thread and waits for it */
    public static void onEventThread(Runnable action) {
        // Arrays so the lambda can set them; done is read and written under its own lock.
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(TortenorMIDlet.instance).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            long deadline = System.currentTimeMillis() + 10000;
            // Waits at most ten seconds, waking every 100 ms to check the deadline.
            while (!done[0] && System.currentTimeMillis() < deadline) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // An exception thrown by the action is rethrown here, wrapped, on the test thread.
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    public static void key(int keyCode) {
        onEventThread(() -> MainCanvas.instance.keyPressed(keyCode));
    }

    /** Types the characters as keypad keys */
    public static void keys(String digits) {
        for (char c : digits.toCharArray()) {
            // Each char is its own key code, e.g. '2' is 50.
            key(c);
        }
    }

    /** The command of the page's menu with the given label */
    public static Command menu(String label) {
        try {
            java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("commands");
            f.setAccessible(true);
            // Null slots are skipped; the first command with the label wins.
            for (Command c : (Command[]) f.get(null)) {
                if (c != null && label.equals(c.getLabel())) {
                    return c;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no menu command " + label);
    }

    public static void command(Command c) {
        onEventThread(() -> TortenorMIDlet.instance.commandAction(c, MainCanvas.instance));
    }

    /** The item of the current page whose text is given */
    public static Item item(String text) {
        // Looked up again after the wait, on whatever page is current then.
        waitUntil("item " + text, () -> find(MainCanvas.currentPage, text) != null);
        return find(MainCanvas.currentPage, text);
    }

    /**
     * Depth first: an item is checked before the items inside it and the first match is returned;
     * null for a null list or no match.
     */
    static Item find(ItemList list, String text) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            Item it = list.getItem(i);
            if (it != null && text.equals(textOf(it))) {
                return it;
            }
            if (it instanceof ItemList) {
                Item found = find((ItemList) it, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text that the item shows first */
    public static String textOf(Item it) {
        // The first matching type wins; items of any other type have null text and cannot be found
        // by text.
        if (it instanceof Label2) {
            return TextLayout.textOf(((Label2) it).text);
        } else if (it instanceof ButtonItem) {
            return TextLayout.textOf(((ButtonItem) it).label);
        } else if (it instanceof Label) {
            return TextLayout.textOf(((Label) it).resource);
        } else if (it instanceof Channel) {
            return TextLayout.textOf(((Channel) it).text);
        } else if (it instanceof LabelItem) {
            return TextLayout.textOf(((LabelItem) it).layout);
        } else if (it instanceof Contact2) {
            return ((Contact2) it).nick;
        } else if (it instanceof Choice) {
            return TextLayout.textOf(((Choice) it).title);
        } else if (it instanceof ContactSelector) {
            return TextLayout.textOf(((ContactSelector) it).title);
        } else if (it instanceof CyclicGroup) {
            return TextLayout.textOf(((CyclicGroup) it).label);
        }
        return null;
    }

    /** Moves the focus to the item with the down and up keys */
    public static void focus(Item target) {
        // Down first, then up for a target above the focus; fails after 60 presses each way.
        for (int i = 0; i < 60 && MainCanvas.currentPage.getFocusedItem() != target; i++) {
            key(DOWN);
        }
        for (int i = 0; i < 60 && MainCanvas.currentPage.getFocusedItem() != target; i++) {
            key(UP);
        }
        if (MainCanvas.currentPage.getFocusedItem() != target) {
            throw new AssertionError("cannot focus " + textOf(target) + " on " + describe(MainCanvas.currentPage));
        }
    }

    /** Focuses the item with the given text and presses fire */
    public static void select(String text) {
        focus(item(text));
        key(FIRE);
    }

    public static String describe(FormScreen p) {
        if (p == null) {
            return "none";
        }
        // Gives screenId/title "subtitle": followed by [type text] for each item.
        StringBuilder sb = new StringBuilder(p.screenId + "/" + p.title + " \"" + p.subtitle + "\":");
        for (int i = 0; i < p.size(); i++) {
            Item it = p.getItem(i);
            sb.append(" [").append(it == null ? "null" : it.type + " " + textOf(it)).append(']');
        }
        return sb.toString();
    }
}
