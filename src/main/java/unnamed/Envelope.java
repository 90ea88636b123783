/*
 * Carries one outgoing or routed request: a type byte, a channel, a text and optional item lines,
 * plus sticky and urgent flags. Each shorter constructor supplies type 0x70, no lines, sticky true
 * or urgent false where it omits them. write serialises type, channel, text and lines.
 */
package unnamed;

public class Envelope {

    private final byte type;
    public final String channel;

    public boolean sticky;

    public final boolean urgent;
    public String text;

    public String title;
    public Item[] lines;

    /**
     * Screen that holds this envelope as its request; detach clears that link on both sides.
     */
    public FormScreen owner;

    public Envelope(String channel, String description) {
        this((byte) 0x70, channel, description, null, true, false);
    }

    public Envelope(String channel, String description, Item[] lines) {
        this((byte) 0x70, channel, description, lines, true, false);
    }

    public Envelope(String channel, String description, Item[] lines, boolean sticky) {
        this((byte) 0x70, channel, description, lines, sticky, false);
    }

    public Envelope(String channel, String description, Item[] lines, boolean sticky, boolean urgent) {
        this((byte) 0x70, channel, description, lines, sticky, urgent);
    }

    public Envelope(byte type, String channel, String description) {
        this(type, channel, description, null, true, false);
    }

    // Primary constructor (full details), rest just use this
    public Envelope(byte type, String channel, String description, Item[] lines, boolean sticky, boolean urgent) {
        this.type = type;
        this.channel = channel;
        this.text = description;

        this.lines = lines;

        this.sticky = sticky;
        this.urgent = urgent;
    }

    public void detach() {
        if (owner != null) {
            owner.request = null;
            owner = null;
        }
    }

    /**
     * Compares urgency, channel, text and lines.
     */
    public boolean equals(Object item) {
        boolean okay = false;

        if (this == item) {
            okay = true;
        } else if (item instanceof Envelope) {
            Envelope request = (Envelope) item;

            // Type, sticky and title play no part, so envelopes that differ only in those are
            // equal. Lines are compared element by element in order; both null counts as equal,
            // and exactly one null never does.
            if (urgent == request.urgent && channel.equals(request.channel) && text.equals(request.text)) {
                Item[] otherLines = request.lines;
                if (otherLines == null && lines == null) {
                    okay = true;
                } else if (otherLines != null && lines != null && otherLines.length == lines.length) {
                    okay = true;

                    for (int i = 0; i < lines.length && okay; i++) {
                        if (!otherLines[i].equals(lines[i])) {
                            okay = false;
                        }
                    }
                }
            }
        }

        return okay;
    }

    public void write(java.io.DataOutputStream dataStream) throws java.io.IOException {
        dataStream.writeByte(type);
        dataStream.writeUTF(channel);
        dataStream.writeUTF(text);

        // Null lines are written as a count of 0. Sticky, urgent and title are not written.
        short len = 0;

        if (lines != null) {
            len = (short) lines.length;
        }

        dataStream.writeShort(len);

        for (int i = 0; i < len; i++) {
            Item.writeItem(dataStream, lines[i]);
        }
    }

}
