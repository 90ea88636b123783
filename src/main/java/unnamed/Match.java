/*
 * Models one match: the two team names are wrapped into TextLayouts whose taller height sets the
 * row height, and a status byte selects the period label, whether the match counts as running and
 * when the current half began. Result events are kept in a Vector ordered by time, where an event
 * whose number is already present replaces the old entry, and each event receives the group's
 * current index as its state. Items are addressed as slot 0 for the header, slots 1 to n for
 * events and slot n+1 for the details button. readItem builds a match and its events from a
 * stream, and copy clones one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Match extends CyclicGroup {

    public final int matchId;
    public final TextLayout homeName;
    public final TextLayout awayName;
    /**
     * The taller of the two name layouts' heights, or 0 when either name is missing and its layout
     * is null.
     */
    public final int rowHeight;
    /**
     * Offset that centres one text line within rowHeight; for example rowHeight 30 and lineHeight
     * 14 give 8, and a rowHeight of 0 gives a negative value.
     */
    public final int inset;
    public final String startTime;
    public final boolean showScore;
    /**
     * Set together with lastChangeMillis by an animated add of a kind 1, 4 or 5 event; nothing in
     * this class clears it.
     */
    public boolean changed = false;
    public long lastChangeMillis = 0;
    public int changeBarHeight;
    public int progressWidth;
    /**
     * Wall-clock time at which the current half began, or 0 for any status other than 2 and 4.
     */
    public long phaseStartMillis = 0;
    /**
     * Overwritten by the details text of each newly inserted event that has one.
     */
    public String score;
    public String comment;
    private byte kind = 1;
    private byte status;
    private boolean running;
    /**
     * Label built from the comment, else from the period name for the status, else null; rebuilt
     * by updateHeader.
     */
    private Label2 header;

    /**
     * Ordered by event time, with at most one entry per event number as long as every addition
     * goes through addEvent.
     */
    private Vector<Result> events = new Vector<>();
    private final ButtonItem details;

    /**
     * Indexed directly by the status byte, so status must lie in 0 to 15; slots 0 and 1 stay null,
     * so those statuses produce no header unless there is a comment.
     */
    private static final String[] periodNames = new String[16];

    static {
        periodNames[2] = "First Half";
        periodNames[3] = "Half Time";
        periodNames[4] = "Second Half";
        periodNames[5] = "Full Time";
        periodNames[6] = "Finished Normal Time";
        periodNames[7] = "First Half ET";
        periodNames[8] = "Half Time ET";
        periodNames[9] = "Second Half ET";
        periodNames[10] = "Penalty Shootout";
        periodNames[11] = "After Extra Time";
        periodNames[12] = "After Penalties";
        periodNames[13] = "Match Postponed";
        periodNames[14] = "Match Abandoned";
        periodNames[15] = "Result";
    }

    /**
     * A null or empty name yields a null layout and drops rowHeight to 0. setStatus must run
     * before the elapsed-time parse below, because it stamps phaseStartMillis with the current
     * time for statuses 2 and 4, and the parse then moves that time back.
     */
    public Match(int matchId, String homeName, String awayName, byte status, String startTime, String score, String comment, String details, boolean showScore) {
        super((byte) 20, 3, 0, 0);
        this.matchId = matchId;
        this.homeName = TextLayout.layout(homeName, MainCanvas.teamNameWidth, 0, false, Graphics.LEFT, 0);
        this.awayName = TextLayout.layout(awayName, MainCanvas.teamNameWidth, 0, false, Graphics.RIGHT, 0);
        if (this.homeName != null && this.awayName != null)
            rowHeight = this.homeName.height > this.awayName.height ? this.homeName.height : this.awayName.height;
        else
            rowHeight = 0;
        inset = (rowHeight - MainCanvas.lineHeight) / 2;
        this.startTime = startTime;
        this.score = score;
        // Without a details string there is no button, so slot n+1 yields null.
        this.details = details == null ? null : new ButtonItem("Match Details", 8, null, details, 1, false);
        this.showScore = showScore;
        setStatus(status);
        if (status == 2 || status == 4) {
            // while a half is running the start time holds the elapsed seconds
            try {
                // For example a startTime of "754" places the half start 754000 ms in the past; a
                // null or non-numeric startTime makes parseLong throw, and the time set by
                // setStatus is kept.
                phaseStartMillis = System.currentTimeMillis() - Long.parseLong(startTime) * 1000L;
            } catch (Exception e) {
            }
        }
        setComment(comment);
    }

    /**
     * Three passes: an event whose number is present replaces that entry in place; otherwise it
     * goes before the first later event, or at the end. Only a new event, not a replacement, can
     * overwrite the score. The event always takes the current index as its state. With animate,
     * kinds 1, 4 and 5 flag a change, and a scored event triggers a page layout.
     */
    public void addEvent(Result event, boolean animate) {
        int x;
        boolean inserted = false;
        int n = events.size();
        for (x = 0; !inserted && x < n; x++) {
            if (event.number == events.elementAt(x).number) {
                events.removeElementAt(x);
                events.insertElementAt(event, x);
                inserted = true;
            }
        }
        if (!inserted) {
            for (x = 0; !inserted && x < n; x++) {
                // The strict comparison places a new event after existing ones with the same time;
                // for example times 10, 20, 20 with a new 20 put it at index 3.
                if (event.time < events.elementAt(x).time) {
                    events.insertElementAt(event, x);
                    inserted = true;
                }
            }
            if (!inserted) {
                events.addElement(event);
                inserted = true;
            }
            if (event.details != null)
                score = event.details;
        }
        event.setState(currentIndex);
        if (animate && inserted) {
            switch (event.kind) {
                case 1:
                case 4:
                case 5:
                    changed = true;
                    lastChangeMillis = System.currentTimeMillis();
                    break;
            }
            // getItem shows only scored events, so a layout pass is requested only for those.
            if (event.scored && page != null)
                page.layout(false);
        }
    }

    /**
     * Removes the entry with the given number and reports whether one was found.
     */
    public boolean removeEvent(int eventId) {
        int n = events.size();
        boolean removed = false;
        for (int x = 0; !removed && x < n; x++) {
            if (events.elementAt(x).number == eventId) {
                events.removeElementAt(x);
                removed = true;
            }
        }
        return removed;
    }

    public byte getStatus() {
        return status;
    }

    public boolean isRunning() {
        return running;
    }

    public int getEventCount() {
        return events != null ? events.size() : 0;
    }

    public Result getEvent(int index) {
        if (events != null && index > -1 && index < events.size())
            return events.elementAt(index);
        return null;
    }

    /**
     * Ignores an unchanged index or one outside 0 to length-1. Otherwise it pushes the new index
     * to every event's state and asks the page for a layout pass.
     */
    public void setIndex(int index) {
        if (index != currentIndex && index > -1 && index < length) {
            currentIndex = index;
            int count = getEventCount();
            for (int x = 0; x < count; x++) {
                Result result = getEvent(x);
                if (result != null)
                    result.setState(currentIndex);
            }
            if (page != null)
                page.layout(true);
        }
    }

    /**
     * Adds two slots beyond the events, one for the header and one for the details button; three
     * events give five slots.
     */
    public int itemCount() {
        return getEventCount() + 2;
    }

    /**
     * Returns visible items only. The header and details button appear only while currentIndex is
     * above 0, and events only when scored. A hidden or empty slot yields null, so callers must
     * skip nulls.
     */
    public Item getItem(int index) {
        Item item = null;
        if (index == 0) {
            if (currentIndex > 0)
                item = header;
        } else {
            if (index <= getEventCount()) {
                Result result = getEvent(index - 1);
                if (result != null && result.scored)
                    item = result;
            } else {
                if (index == getEventCount() + 1 && currentIndex > 0)
                    item = details;
            }
        }
        return item;
    }

    /**
     * Uses the same slot layout as getItem without the filters, though the header or details may
     * still be null.
     */
    public Item getAnyItem(int index) {
        Item item = null;
        if (index == 0)
            item = header;
        else {
            if (index <= getEventCount())
                item = getEvent(index - 1);
            else {
                if (index == getEventCount() + 1)
                    item = details;
            }
        }
        return item;
    }

    /**
     * Does nothing when the status is unchanged, so repeating a status keeps the phase clock.
     * Statuses 1, 5 and 11 to 15 are not running; every other value counts as running. Statuses 2
     * and 4 restart the phase clock. Height becomes rowHeight + 2, plus 2 while running, so
     * rowHeight 20 gives 22 or 24.
     */
    public void setStatus(byte status) {
        if (status != this.status) {
            this.status = status;
            switch (this.status) {
                case 1:
                case 5:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    running = false;
                    break;
                default:
                    running = true;
                    break;
            }
            switch (this.status) {
                case 2:
                case 4:
                    phaseStartMillis = System.currentTimeMillis();
                    break;
                default:
                    phaseStartMillis = 0;
            }
            updateHeader();
            height = rowHeight + 2;
            if (isRunning())
                height += 2;
        }
    }

    /**
     * An empty comment is stored as null, so the header falls back to the period name.
     */
    public void setComment(String comment) {
        if (comment != null && comment.length() == 0)
            comment = null;
        this.comment = comment;
        updateHeader();
    }

    /**
     * A comment takes precedence over the period name; with neither, header is null and slot 0
     * stays empty.
     */
    private void updateHeader() {
        if (comment != null)
            header = new Label2(comment, false, 1);
        else {
            if (periodNames[status] != null)
                header = new Label2(periodNames[status], false, 1);
            else
                header = null;
        }
    }

    /**
     * With animate, the same instance is returned rather than a clone. Otherwise the constructor
     * rebuilds the layouts from their texts, and the source's phase start is copied over so
     * elapsed time is unchanged. currentIndex is carried over only when withMatch is false, and
     * each event is copied and added without animation.
     */
    public Item copy(boolean withMatch, boolean animate) {
        if (animate)
            return this;
        Match item = new Match(matchId, TextLayout.textOf(homeName), TextLayout.textOf(awayName),
                status, startTime, score, comment, details == null ? null : details.actionName, showScore);
        item.phaseStartMillis = phaseStartMillis;
        if (!withMatch)
            item.currentIndex = currentIndex;
        int count = getEventCount();
        for (int x = 0; x < count; x++)
            item.addEvent((Result) getEvent(x).copy(withMatch, animate), false);
        return item;
    }

    /**
     * Matches compare by matchId alone, so a copy equals its source even after either changes.
     */
    public boolean equals(Object o) {
        boolean eq = false;
        if (o != null) {
            if (this == o)
                eq = true;
            else {
                if (o instanceof Match) {
                    Match item = (Match) o;
                    eq = matchId == item.matchId;
                }
            }
        }
        return eq;
    }

    /**
     * Reads, in order, an int id, the home and away names, a status byte, start time, score,
     * comment and details as UTF strings, a boolean, then an int count of nested items. Each empty
     * string becomes null. Nested items are read with the three-argument readItem, and only those
     * of type 21 are kept as events; the others are consumed and dropped.
     */
    public static Item readItem(DataInputStream in) throws IOException {
        int id = in.readInt();
        String homeName = in.readUTF();
        String awayName = in.readUTF();
        byte status = in.readByte();
        String startTime = in.readUTF();
        String result = in.readUTF();
        if (result.length() == 0)
            result = null;
        String label = in.readUTF();
        String details = in.readUTF();
        if (details.length() == 0)
            details = null;
        boolean showScore = in.readBoolean();

        if (homeName.length() == 0)
            homeName = null;
        if (awayName.length() == 0)
            awayName = null;
        if (startTime.length() == 0)
            startTime = null;
        if (label.length() == 0)
            label = null;

        Match item = new Match(id, homeName, awayName, status, startTime, result, label, details, showScore);
        int count = in.readInt();
        for (int x = 0; x < count; x++) {
            Item event = readItem(in, true, null);
            if (event.type == 21)
                item.addEvent((Result) event, false);
        }
        return item;
    }
}
