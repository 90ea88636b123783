/*
 * Holds one chat conversation as a scrolling form: a vector of lines followed by fixed slots for
 * the write action, a who's-here action, an optional advert copy and an invite action. addLine
 * places each new item at the write action's current top and links focusable items into the focus
 * chain just before the write action. Once there are more than 200 lines, addLine trims the
 * oldest; updateLayout then moves the write action and advert below the last line and recomputes
 * contentHeight and scroll. Participants are kept in a second vector, and their joins, leaves and
 * status changes become "system" lines and set the subtitle. setTyping and refreshAdvert repaint
 * only when this conversation is MainCanvas.currentPage.
 */
package unnamed;

import java.util.Vector;

public class Conversation extends FormScreen {

    /**
     * Shared by every conversation; getItem returns it only when invitable is set.
     */
    private static final ButtonItem inviteAction = ButtonItem.create("Invite", "@invite", 1);

    /**
     * Sits directly after the last line, so its top marks where the next line goes; it stays 0
     * until a line with height has been laid out.
     */
    private final ButtonItem writeAction = new ButtonItem("Write", "@write");
    private final ButtonItem whoAction;

    public final int id;
    public int sessionId;
    public final int network;

    /**
     * When set, getItem hides the write action; removeParticipant sets it once no participants
     * remain.
     */
    public boolean empty;
    public boolean offline;
    public boolean invitable;

    public boolean active;

    /**
     * This conversation's own copy of the shared advert, linked after writeAction in the focus
     * chain and placed below it by updateLayout.
     */
    private Item advertCopy;

    private Vector participants;
    /**
     * Items in display order, including separators inserted by addLine; getItem maps indices below
     * its size straight onto it.
     */
    private Vector lines;

    /**
     * Item shown below the write action of a conversation, if any.
     */
    public static Item advert;

    /**
     * Counter for locally created conversation ids, counting down from -1.
     */
    public static int idCounter = -1;

    public Conversation(int network) {
        // Takes the next local id from idCounter, so successive calls get -1, -2, -3 and so on;
        // these conversations are never invitable.
        this(idCounter, network, false);
        idCounter--;
        if (advert != null) {
            refreshAdvert();
        } else {
            updateLayout();
        }
        writeAction.page = this;
        setFocus(writeAction, true, false);
    }

    public Conversation(int id, int network, boolean invitable) {
        // Network 200 selects the "irc" screen id and any other network "chat"; the decimal id
        // becomes the title.
        super(network == 200 ? "irc" : "chat", Integer.toString(id), null, true, null, null, false);

        this.id = id;
        this.sessionId = id;

        this.network = network;

        this.invitable = invitable;

        this.empty = false;

        this.active = true;

        // Request for this conversation on the "chat" channel; id 7, for example, gives the text
        // "@con_7".
        this.request = new Envelope("chat", "@con_" + id);

        // Both vectors must exist before refreshAdvert or updateLayout runs below, since
        // updateLayout reads lines.size().
        participants = new Vector();

        lines = new Vector();

        if (advert != null) {
            refreshAdvert();
        } else {
            updateLayout();
        }

        writeAction.page = this;
        setFocus(writeAction, true, false);

        whoAction = ButtonItem.create("Who's Here", "@conv_contacts", 1);

        // The registry supplies the tab id this screen is shown under.
        ConversationRegistry registry = new ConversationRegistry(this);
        tabId = registry.id;
    }

    public void addParticipant(Contact2 friend) {
        if (friend != null) {
            // Lookup uses Contact2.equals, so the element found can be a different instance from
            // friend; on a repeat it is the stored instance that takes the new status.
            int i = participants.indexOf(friend);
            if (i == -1) {
                participants.addElement(friend);
                // writeAction.top is still 0 until some line with height exists, which is how
                // joins announced on entry are told apart.
                if (writeAction.top > 0) {// don't do this for members announced while entering the conversation
                    addLine(new LabelItem("system", new StringBuffer().append(friend.nick).append(" is in.")
                            .toString(), null, false));
                }
                updateTitle();
            } else {
                Contact2 f = (Contact2) participants.elementAt(i);
                // A repeat with an unchanged status is ignored; a changed one updates the stored
                // contact and may add a line through announceStatus.
                if (friend.status != f.status) {
                    f.setStatus(friend.status, friend.statusText);
                    announceStatus(f);
                }
            }
        }
    }

    public void removeParticipant(Contact2 friend) {
        if (friend != null) {
            int i = participants.indexOf(friend);
            if (i > -1) {
                participants.removeElementAt(i);
                addLine(new LabelItem("system", new StringBuffer().append(friend.nick).append(" is out.")
                        .toString(), null, false));
                updateTitle();
            }
            // Checked even when friend was not a member, so a removal from an already empty
            // conversation still sets empty.
            if (participants.size() == 0) {
                empty = true;
            }
        }
    }

    public void announceStatus(Contact2 friend) {
        if (hasParticipant(friend)) {
            String event = null;
            // Only statuses 10, 20 and 30 produce a line; any other status is stored without one.
            switch (friend.status) {
            case 10:
                event = " is online.";
                break;
            case 20:
                event = " has logged out.";
                break;
            case 30:
                event = " is away.";
                break;
            }
            if (event != null) {
                addLine(new LabelItem("system", new StringBuffer().append(friend.nick).append(event).toString(),
                        null, false));
            }
        }
    }

    public boolean hasParticipant(Contact2 friend) {
        return (friend != null && participants.contains(friend));
    }

    public void updateTitle() {
        if (participants.size() == 0) {
            subtitle = "Conversation Ended";
        } else if (participants.size() == 1 || ((Contact2) participants.elementAt(0)).status == 40) {
            subtitle = ((Contact2) participants.elementAt(0)).nick;
        } else {
            StringBuffer sb = new StringBuffer();
            for (int i = 0, count = participants.size(); i < count; i += 1) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(((Contact2) participants.elementAt(i)).nick);
            }
            subtitle = sb.toString();
        }
    }

    public int participantCount() {
        return participants.size();
    }

    public Contact2 getParticipant(int index) {
        Contact2 friend = null;

        // An index at or past the end gives null; the index is expected to be non-negative.
        if (index < participants.size()) {
            friend = (Contact2) participants.elementAt(index);
        }

        return friend;

    }

    /**
     * Synchronized so that adds from different threads cannot interleave while the list is trimmed
     * and positions are computed.
     */
    public synchronized void addLine(Item line) {

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
         *
         * Remove oldest items (iff chat contains 200+ items)
         *
         * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
        if (lines.size() > 200) {

            // iterate from bottom to (overflow start -1)
            for (int i = (lines.size() - 160 - 1); i > -1; i -= 1) {
                // Starting at size - 161 and walking down to 0 removes size - 160 items; at 201
                // lines, indices 40 to 0 go and 160 remain. Going downwards keeps the lower
                // indices valid while removing.
                Item item = (Item) lines.elementAt(i);

                if (item.next != null) {// unlink the following item
                    // Clearing the kept neighbour's back link stops the focus chain from reaching
                    // a removed item.
                    item.next.previous = null;
                    item.next = null;
                }

                lines.removeElementAt(i);
            }

            // Calculate reference:
            int reference = ((Item) lines.elementAt(0)).top;

            // Rebases on the oldest kept line: if it sat at top 4000, every kept line moves up by
            // 4000 so that it starts at 0.
            for (int i = (lines.size() - 1); i > -1; i -= 1) {
                ((Item) lines.elementAt(i)).top -= reference;
            }

            // Recomputes writeAction.top and contentHeight for the shortened list.
            updateLayout();

        }

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
         *
         * Calculate next item's y position & any extra spacing:
         *
         * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
        boolean okay = true;

        if (lines.size() == 0) {
            line.top = 0;
        } else {
            // The loop skips zero-height items at the end but stops at index 0, so prior may still
            // have zero height.
            Item prior = (Item) lines.lastElement();
            int i = (lines.size() - 1);
            while (prior.height == 0 && i > 0) {
                prior = (Item) lines.elementAt(--i);
            }

            // Skip a system line identical to the last one
            if (line.type == 14 && prior.type == 14
                    && "system".equals(((LabelItem) line).prefix) && line.equals(lines.lastElement())) {
                // The new system line is compared with the very last stored item, even when prior
                // is a different, earlier item.
                okay = false;
            }

            if (okay) {

                // Insert a separator before a label that follows a non-focusable line with height
                if (line.type == 14 && !prior.focusable && prior.height > 0) {
                    // The separator starts where the write action sits, at the bottom of the
                    // content, and the label goes directly under it; the label's top already
                    // includes the separator's height.
                    SeparatorItem separator = new SeparatorItem(true);
                    separator.top = writeAction.top;
                    lines.addElement(separator);
                    line.top = separator.top + separator.height;
                } else {
                    // writeAction.top is the bottom of the last line, so the new item is stacked
                    // directly under it.
                    line.top = writeAction.top;
                }

            }
        }

        if (okay) {

            /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
             *
             * Insert item into line list
             *
             * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
            if (line.focusable) {
                // Traversal then reads the older focusable lines, this line and then the write
                // action.
                line.next = writeAction;
                line.previous = writeAction.previous;
                if (line.previous != null) {
                    line.previous.next = line;
                }
                writeAction.previous = line;
            } else if (this == MainCanvas.currentPage && line.type == 2) {
                // A non-focusable type 2 item becomes a soft command instead, with priority 10,
                // but only for style 0 and only while this conversation is on screen.
                ButtonItem action = (ButtonItem) line;
                if (action.style == 0) {
                    MainCanvas.instance.addCommand(new CommandItem(action, 10));
                }
            }

            line.page = this;
            lines.addElement(line);

            // Zero-height items are stored without moving the write action or changing the scroll
            // position.
            if (line.height > 0) {
                updateLayout();// updates writeAction.top and contentHeight
            }
        }

        if (line.type == 14 && !"system".equals(((LabelItem) line).prefix)) {
            setTyping(null);// an incoming line means typing has stopped
        }
    }

    public void clearLines() {
        // The scroll returns to 0; writeAction.top and contentHeight are recomputed only by the
        // next updateLayout.
        lines.removeAllElements();

        scrollOffset = 0;
    }

    /**
     * Autoscroll is decided from the old contentHeight and stays on when the view was at the
     * bottom. E.g. contentBottom 300 and contentHeight 500 put the bottom at offset -200: at -200
     * the view follows new lines, at -50 it stays where it is.
     */
    private void updateLayout() {

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
         *
         * Configure whether screen should scroll to new item:
         *
         * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
        boolean autoscroll = (scrollOffset > 0 || scrollOffset <= (MainCanvas.contentBottom - contentHeight));

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
         *
         * Recalculate content height (with updated item):
         *
         * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
        if (lines.size() == 0) {
            writeAction.top = 0;
        } else {
            Item last = (Item) lines.lastElement();
            // The write action follows the last line even when that line has zero height.
            writeAction.top = last.top + last.height;
        }

        // The advert copy, when present, hangs under the write action and extends contentHeight;
        // whoAction and inviteAction are not placed here.
        if (advertCopy != null) {
            advertCopy.top = writeAction.top + writeAction.height;
            contentHeight = advertCopy.top + advertCopy.height;
        } else {
            contentHeight = writeAction.top + writeAction.height;
        }

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
         *
         * Scroll to view newest item if activated
         *
         * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
        if (autoscroll) {
            // With content shorter than the screen the result is positive, e.g. 300 - 100 gives
            // 200, and a positive offset keeps autoscroll on the next time.
            scrollOffset = MainCanvas.contentBottom - contentHeight;
        }

    }

    public int getLineCount() {
        return lines.size();
    }

    public int size() {
        // Four fixed slots follow the lines: write, who, advert copy and invite.
        return lines.size() + 4;
    }

    public Item getItem(int index) {

        Item item = null;

        if (index > -1) {
            if (index < lines.size()) {
                item = (Item) lines.elementAt(index);
            } else {
                // E.g. with 3 lines, index 3 is the write action, 4 whoAction, 5 the advert copy
                // and 6 the invite action. A slot gives null when hidden (write while empty,
                // advert when absent, invite when not invitable), and so does any index from 7 up.
                switch (index - lines.size()) {
                case 0:
                    if (!empty) {
                        item = writeAction;
                    }
                    break;
                case 1:
                    item = whoAction;
                    break;
                case 2:
                    item = advertCopy;
                    break;
                case 3:
                    if (invitable) {
                        item = inviteAction;
                    }
                    break;
                }
            }
        }

        return item;

    }

    public void setTyping(String buddyName) {
        // Typing notices are ignored for network 200.
        if (network != 200) {
            if (buddyName == null || buddyName.length() == 0) {
                updateTitle();
            } else {
                subtitle = new StringBuffer().append(buddyName).append(" is typing").toString();
            }

            if (MainCanvas.currentPage.equals(this)) {
                // Only the top bar strip is repainted, since only the subtitle changed.
                MainCanvas.instance.repaint(0, 0, MainCanvas.screenWidth, MainCanvas.topBarHeight);
            }
        }
    }

    public void refreshAdvert() {
        // An advert that is a GraphicItem without an image counts as no advert: the copy is
        // dropped and the focus chain ends at the write action.
        if (advert == null || (advert instanceof GraphicItem && ((GraphicItem) advert).getImage() == null)) {
            advertCopy = null;
            writeAction.next = null;
        } else {
            // A copy is made only when none exists or it no longer equals the shared advert, so
            // repeated refreshes keep the same copy; its image is still refreshed below, so a new
            // image on the advert reaches a kept copy.
            if (advertCopy == null || !advert.equals(advertCopy)) {
                advertCopy = advert.copy(false, false);// can be GraphicItem, if simple
                advertCopy.top = writeAction.top + writeAction.height;// (also referenced in updateLayout)
                advertCopy.previous = writeAction;
                advertCopy.page = this;
                writeAction.next = advertCopy;
            }

            // If simple item and updating image, set image:
            if (advertCopy.type == 5 && advert.type == 5) {
                ((GraphicItem) advertCopy).setImage(((GraphicItem) advert).getImage());
            }
        }

        // Runs in both branches so that the write action, advert position and contentHeight match
        // the new advert state.
        updateLayout();
        if (MainCanvas.currentPage.equals(this)) {
            MainCanvas.instance.repaint();
        }
    }
}
