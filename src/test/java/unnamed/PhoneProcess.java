package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

/**
 * Starts the MIDlet on the phone's records, waits for a page, prints what the tests look at, and
 * ends; with a fourth argument, it first opens that link and prints its page too
 */
public final class PhoneProcess {

    public static void main(String[] args) throws Exception {
        // restart, not start, so the parent's records are kept.
        Phone.restart(args[0]);
        String hint = null;
        // No time limit here; the parent reads until this JVM prints and exits.
        while (MainCanvas.currentPage == null || !args[1].equals(MainCanvas.currentPage.subtitle)) {
            // Keeps the first hint seen while waiting, which need not be on the target page.
            hint = hint == null ? Phone.hint() : hint;
            Thread.sleep(2);
        }
        // Tests match pieces of these lines, e.g. "pingInterval=20000 sender=jo ".
        System.out.println("STATE ident=" + TortenorMIDlet.ident + " pingInterval=" + TortenorMIDlet.pingInterval
                + " sender=" + ChatController.senderName + " hint=" + hint);
        StringBuilder folders = new StringBuilder();
        for (Category c : Category.getAll(false)) {
            folders.append(' ').append(c.kind).append(':').append(c.label).append(':').append(c.childCount());
        }
        System.out.println("STATE folders=" + folders + " friends=" + Contact2.getContacts().size());
        System.out.println("STATE page=" + Phone.describe(MainCanvas.currentPage));
        if (args.length > 3) {
            // The opened page's title must equal the link.
            TortenorMIDlet.instance.loadRequest(new Envelope("text", args[3]));
            Phone.waitUntil(args[3], () -> args[3].equals(MainCanvas.currentPage.title));
            System.out.println("STATE opened=" + Phone.describe(MainCanvas.currentPage));
        }
        Thread.sleep(Long.parseLong(args[2]));
        // Exiting closes the output, which ends the parent's read.
        System.exit(0);
    }
}
