/*
 * Keeps league score pages up to date from pushed "sportwatch" frames. open() sends a 0x02
 * envelope for a league, reuses a page opened before or creates a placeholder, and makes that page
 * active; close() sends 0x00 for the active page and clears it. handleMessage applies three kinds
 * of frame: "matches" replaces a league page's items, "rejoin" merges events, score, status and
 * comment into matches already on a page, and any other title names one match on the active page
 * to update. Pages are found by the title "@join_l_" plus the league name, which every page
 * created here carries.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.util.Vector;

public class SportWatch {

    /* - - - Public data - - - - - - - - - - - - - - - - - - - - - - - - - -*/
    public static Channel service;

    /* - - - Private data - - - - - - - - - - - - - - - - - - - - - - - - -*/
    private static Vector pages = new Vector();
    /**
     * Only this page receives single-match updates; close clears it.
     */
    private static FormScreen activePage;// the league page we're on, if any

    /**
     * Handles a pushed sportwatch message: a full match list, a rejoin update or an update to one match.
     */
    public static void handleMessage(FormScreen message) {

        String title = message.title;

        // Special-case whole-list refresh
        if (title.equals("matches")) {
            // The footer carries the league name; a frame for a league with no page is dropped.
            FormScreen form = findPage(message.footer);
            if (form != null) {

                // Replace the whole list
                Item[] items = new Item[message.size()];

                for (int i = 0; i < items.length; i += 1) {
                    items[i] = message.getItem(i);
                }

                // The page's items are replaced wholesale by the frame's items, and its subtitle
                // by the frame's subtitle.
                form.setItems(items);
                form.subtitle = message.subtitle;

                if (MainCanvas.currentPage.equals(form)) {
                    MainCanvas.refreshScreen();
                    MainCanvas.wakeRunner();
                }
            }
        } else if (title.equals("rejoin")) {
            FormScreen screen = findPage(message.footer);
            if (screen != null) {

                int sect1 = message.size();
                int sect2 = screen.size();

                for (int i = 0; i < sect1; i += 1) {
                    Item item = message.getItem(i);
                    // Only type 20 items are merged, each into the first page match with the same
                    // matchId; frame matches with no counterpart are ignored.
                    if (item.type == 20) {
                        Match update = (Match) item;

                        boolean done = false;
                        for (int i2 = 0; !done && i2 < sect2; i2 += 1) {
                            Item item2 = screen.getItem(i2);
                            if (item2.type == 20) {
                                Match match = (Match) item2;
                                if (update.matchId == match.matchId) {
                                    done = true;

                                    // add relevant events and comments to screen from rejoin screen
                                    for (int j = 0, max = update.getEventCount(); j < max; j += 1) {
                                        // Events are added with false here, while single-match
                                        // updates below pass true.
                                        match.addEvent(update.getEvent(j), false);
                                    }

                                    // Score and status are always taken over; the comment only
                                    // when the frame has one.
                                    match.score = update.score;
                                    match.setStatus(update.getStatus());

                                    if (update.comment != null) {
                                        match.setComment(update.comment);
                                    }
                                }
                            }
                        }
                    }
                }

                if (MainCanvas.currentPage.equals(screen)) {
                    MainCanvas.currentPage.layout(false);
                    MainCanvas.refreshScreen();
                    MainCanvas.wakeRunner();
                }
            }
        } else {
            // update to a single match of the active channel
            if (activePage != null) {
                boolean paint = false;
                int eventId = -1;
                try {
                    // A title that is not a number leaves eventId at -1, so nothing is changed,
                    // but a page on screen is still laid out again.
                    eventId = Integer.parseInt(title);
                } catch (NumberFormatException nfe) {
                }

                // Decides both whether notices carry a link back to the page and whether the page
                // is redrawn.
                final boolean viewing = MainCanvas.currentPage.equals(activePage);

                /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
                 *
                 * Determine which event to modify/update/etc
                 *
                 * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
                if (eventId != -1) {

                    int count1 = activePage.size();
                    boolean exists = false;

                    // Stops at the first match with this id.
                    for (int i1 = 0; !exists && i1 < count1; i1 += 1) {

                        if (activePage.getItem(i1).type == 20) {
                            Match match = (Match) activePage.getItem(i1);

                            // Match which has changed:
                            if (match.matchId == eventId) {
                                exists = true;

                                int count2 = message.size();

                                // if (event) add / else if (comment) update / else if (delete) delete
                                for (int i2 = 0; i2 < count2; i2 += 1) {

                                    Item item = message.getItem(i2);

                                    if (item != null) {
                                        if (item.type == 21) {// event

                                            Result event = (Result) item;
                                            // A notice is shown only for kind 1 events with
                                            // details, and only when the match has showScore set
                                            // or the page is on screen.
                                            match.addEvent(event, true);

                                            if (match.showScore || viewing) {
                                                if (event.kind == 1 && event.details != null) {
                                                    // E.g. home "A", details "X", away "B" and primary
                                                    // "P" give "A X B: P"; the link back to the page is
                                                    // left out while it is being viewed.
                                                    MainCanvas.showMessage(new StringBuffer()
                                                            .append(TextLayout.textOf(match.homeName))
                                                            .append(' ').append(event.details).append(' ')
                                                            .append(TextLayout.textOf(match.awayName))
                                                            .append(": ")
                                                            .append(TextLayout.textOf(event.primary)).toString(),
                                                            (viewing ? null : new Envelope("sportwatch", activePage.title)),
                                                            match.showScore);
                                                }
                                            }

                                        } else if (item.type == 6) {// comment or delete

                                            Label comment = (Label) item;

                                            if (comment.label.equals("comment")) {
                                                // Update:
                                                match.setComment(comment.getValue());
                                            } else if (comment.label.equals("delete")) {
                                                // "delete" carries an event number as text; a
                                                // non-numeric value deletes nothing.
                                                int n = -1;
                                                try {
                                                    n = Integer.parseInt(comment.getValue());
                                                } catch (NumberFormatException nfe2) {
                                                }

                                                if (n != -1) {
                                                    match.removeEvent(n);
                                                }
                                            }
                                        }
                                    }
                                }

                                /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
                                 *
                                 * Update labels/scores with current match state/result:
                                 *
                                 * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
                                if (message.subtitle != null && message.subtitle.length() > 0) {
                                    try {
                                        // The frame subtitle carries the new status as a decimal
                                        // byte; a value that does not parse skips the status, the
                                        // wake-up and the result notice alike.
                                        byte status = Byte.parseByte(message.subtitle);

                                        match.setStatus(status);

                                        // Statuses 2 and 4 also wake the runner after the relayout
                                        // below.
                                        if (status == 2 || status == 4) {
                                            paint = true;
                                        }

                                        // Checked after setStatus, on the status the match reports
                                        // back; the notice is only for a page not on screen and
                                        // links back to it.
                                        if (!viewing && match.getStatus() == 15) {
                                            String text = new StringBuffer()
                                                    .append("Result: ")
                                                    .append(TextLayout.textOf(match.homeName))
                                                    .append(' ').append(match.score).append(' ')
                                                    .append(TextLayout.textOf(match.awayName))
                                                    .toString();

                                            if (match.comment != null) {
                                                // E.g. home A, score S, away B and comment C give
                                                // "Result: A S B - C".
                                                text = new StringBuffer().append(text).append(" - ")
                                                        .append(match.comment).toString();
                                            }
                                            MainCanvas.showMessage(text, new Envelope("sportwatch", activePage.title), match.showScore);
                                        }
                                    } catch (NumberFormatException e) {
                                    }
                                }

                                if (message.footer != null && message.footer.length() > 0) {
                                    // Runs after the result notice above, so that notice shows the
                                    // score held before this frame.
                                    match.score = message.footer;
                                }
                            }
                        }
                    }
                }

                if (viewing) {
                    MainCanvas.currentPage.layout(false);
                    MainCanvas.refreshScreen();

                    if (paint) {
                        MainCanvas.wakeRunner();
                    }
                }
            }
        }
    }

    private static FormScreen findPage(String league) {
        FormScreen screen = null;
        if (league != null) {
            // E.g. league "x" is looked up under "@join_l_x".
            String title = new StringBuffer().append("@join_l_").append(league).toString();

            // The active page is checked first; when open created it, pages holds it too, so the
            // scan matters only for the other pages.
            if (activePage != null && activePage.title.equals(title)) {
                screen = activePage;
            } else {
                // Otherwise search the screens opened before
                int count = pages.size();
                for (int i = 0; screen == null && i < count; i += 1) {
                    FormScreen form = (FormScreen) pages.elementAt(i);
                    if (form.title.equals(title)) {
                        screen = form;
                    }
                }
            }
        }
        return screen;
    }

    /**
     * Attempts to start listening for updates to the league specified in the request.
     */
    public static FormScreen open(Envelope request) {
        FormScreen screen = null;

        String text = request.text;
        // Any other text is not a league request and falls through to the generic page fetch
        // below.
        if (text.startsWith("@join_l_")) {
            String league = text.substring("@join_l_".length());

            screen = findPage(league);

            // if already open, ask only for events after the last one known
            int id = -1;

            if (screen != null) {

                // For a known page, id becomes the highest final-event number across its matches,
                // starting from 1: last events 7 and 12 give 12, and no events at all give 1. Only
                // each match's final event is read.
                id = 1;

                int count = screen.size();
                for (int i = 0; i < count; i += 1) {

                    if (screen.getItem(i).type == 20) {
                        Match match = (Match) screen.getItem(i);

                        if (match.getEventCount() > 0) {

                            int last = match.getEvent(match.getEventCount() - 1).number;

                            if (last > id) {
                                id = last;
                            }
                        }
                    }
                }
            } else {
                // placeholder until scores arrive
                screen = new FormScreen(("sportwatch"), text, "LIVE", true, null, new Item[]{new Label2("Loading scores")});
                pages.addElement(screen);
            }

            activePage = screen;// receives the pushed updates

            if (id > -1) {
                // This form is non-sticky and carries the "last" label; the short form below is
                // sticky and has no lines.
                Outbox.send(new Envelope((byte) 0x02, "sportwatch", league, new Item[]{
                            Label.createSimple("last", Integer.toString(id))
                        }, false, false));
            } else {
                Outbox.send(new Envelope((byte) 0x02, "sportwatch", league));
            }
        }

        if (screen == null) {// or not sportwatch

            // On the worker thread the page is fetched at once; otherwise the request is queued
            // and screen stays null.
            if (TortenorMIDlet.isWorkerThread()) {
                screen = TortenorMIDlet.fetchPage(request);
            } else {
                TortenorMIDlet.instance.queueRequest(request);
            }
        }

        if (screen != null) {
            // Publishes only when a page exists, so a queued request publishes nothing here.
            ChatController.publishScreen(request, screen);
        }

        if (screen != null) {
            // Every page returned, whether a league page or a fetched one, gets tab id -5.
            screen.tabId = -5;
        }

        return screen;

    }

    public static void close() {
        if (activePage != null) {
            try {
                // The league name is recovered from the page title; any failure here, including
                // the send, is swallowed, and the page is cleared regardless.
                String param = activePage.title.substring("@join_l_".length());
                Outbox.send(new Envelope((byte) 0x00, "sportwatch", param));
            } catch (Exception e) {
            }

            // From here on, single-match frames are ignored, while "matches" and "rejoin" frames
            // still reach pages through findPage.
            activePage = null;
        }
    }
}
