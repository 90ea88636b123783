/*
 * Item that steps through a fixed number of positions, wrapping back to 0 after the last, and
 * reveals each child item only once the current position reaches that item's revealAt threshold.
 * setIndex changes the position and asks the owning page to lay out again. getItem applies the
 * threshold, while getAnyItem ignores it. write and read serialise the label, position and
 * children as bytes, and the stored position comes back as the default index of the group that
 * read builds.
 */
package unnamed;

public class CyclicGroup extends Item implements ItemList {

    public final TextLayout label;
    /**
     * Number of positions; valid indices run from 0 to length - 1.
     */
    public final int length;
    private final int defaultIndex;

    public int currentIndex;

    private final int variant;

    public Item[] items;
    public int[] revealAt;

    public CyclicGroup(String label, int length, int defaultIndex, int variant, Item[] items, int[] revealAt) {
        super(true, false, (byte) 24);
        this.label = TextLayout.layout(label, MainCanvas.sideBarX, 0, true, 4);
        this.length = length;
        this.defaultIndex = defaultIndex;
        this.variant = variant;
        this.items = (items == null ? new Item[0] : items);

        // Normalises revealAt to one entry per item: null gives all zeros, a shorter array is
        // padded with 0 and a longer one is cut, e.g. {2} for three items becomes {2, 0, 0}. An
        // array of the right length is kept exactly as passed.
        if (revealAt == null) {
            this.revealAt = new int[this.items.length];
            for (int i = 0; i < this.revealAt.length; i += 1) {
                this.revealAt[i] = 0;
            }
        } else if (revealAt.length != this.items.length) {
            this.revealAt = new int[this.items.length];
            for (int i = 0; i < this.revealAt.length; i += 1) {
                this.revealAt[i] = (i < revealAt.length ? revealAt[i] : 0);
            }
        } else {
            this.revealAt = revealAt;
        }

        this.height = (this.label != null ? this.label.height + 2 : MainCanvas.lineHeight);
        // Set to -1 first so that setIndex below does not skip the default as unchanged. A default
        // outside 0 to length - 1 leaves it at -1, where only items with a negative revealAt are
        // returned.
        this.currentIndex = -1;
        setIndex(defaultIndex);
    }

    public CyclicGroup(byte type, int length, int defaultIndex, int variant) {
        // This form leaves items and revealAt null; itemCount and getItem treat that as having no
        // items.
        super(true, false, type);
        this.label = null;
        this.length = length;
        this.defaultIndex = defaultIndex;
        this.variant = variant;
        this.currentIndex = -1;
        setIndex(defaultIndex);
    }

    public int itemCount() {
        return (items == null ? 0 : items.length);
    }

    public int size() {
        return itemCount();
    }

    public Item getItem(int index) {
        if (index > -1 && items != null && index < items.length) {
            // E.g. with revealAt {0, 2} at index 1, only the first item is returned; after next()
            // moves to 2, both are.
            if (revealAt[index] <= currentIndex) {
                return items[index];
            } else {
                return null;// not revealed yet at the current index
            }
        }

        return null;
    }

    public Item getAnyItem(int index) {
        if (index > -1 && items != null && index < items.length) {
            return items[index];
        }

        return null;
    }

    /**
     * Whether the current index is before the last one.
     */
    public boolean hasNext() {
        return (currentIndex < (length - 1));
    }

    public void next() {
        if (currentIndex < (length - 1)) {
            setIndex(currentIndex + 1);
        } else {
            // E.g. with length 3, index 2 wraps to 0.
            setIndex(0);// restart group
        }
    }

    public void setIndex(int index) {
        // Same or out-of-range indices are ignored and cause no relayout.
        if (index == this.currentIndex || index <= -1 || index >= length) {
            return;
        }

        this.currentIndex = index;
        if (page != null) {
            page.layout(true);
        }
    }

    public Item copy(boolean isOriginal, boolean useSameInstance) {
        if (useSameInstance) {
            return this;
        } else {
            // isOriginal restarts the copy at the default index; otherwise it keeps the current
            // one. The items and revealAt arrays are handed on, not duplicated.
            int index = (isOriginal ? defaultIndex : currentIndex);
            return new CyclicGroup(TextLayout.textOf(label), length, index, variant, items, revealAt);
        }
    }

    public boolean equals(Object item) {
        boolean okay = false;

        if (item != null) {
            if (this == item) {
                okay = true;
            } else if (item instanceof CyclicGroup) {
                CyclicGroup group = (CyclicGroup) item;

                // Current index and child contents are not compared, so groups that differ only in
                // position or in their children are equal.
                okay = ((label == null ? group.label == null : label.equals(group.label))
                        && length == group.length
                        && variant == group.variant
                        && items.length == group.items.length);
            }
        }

        return okay;
    }

    public void write(java.io.DataOutputStream stream) throws java.io.IOException {
        // Each field goes out as a single byte, and read takes it back with readByte, so values
        // above 127 come back negative, e.g. length 200 reads as -56.
        stream.writeByte(24);
        stream.writeUTF(TextLayout.textOf(label));
        stream.writeByte(length);
        stream.writeByte(currentIndex);
        stream.writeByte(variant);
        stream.writeByte(items.length);
        for (int i = 0; i < items.length; i += 1) {
            Item.writeItem(stream, items[i]);
            stream.writeByte(revealAt[i]);
        }
    }

    public static Item read(java.io.DataInputStream stream, String match) throws java.io.IOException {
        // The leading type byte written by write is not read here; the stream must already be
        // positioned just after it.
        String subtitle = stream.readUTF();
        byte length = stream.readByte();
        byte index = stream.readByte();
        byte variant = stream.readByte();
        byte count = stream.readByte();
        Item[] items = new Item[count];
        int[] revealAt = new int[count];
        for (int i = 0; i < count; i += 1) {
            items[i] = Item.readItem(stream, true, match);
            revealAt[i] = stream.readByte();
        }
        return new CyclicGroup(subtitle, length, index, variant, items, revealAt);
    }
}
