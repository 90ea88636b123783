/*
 * Represents a picture entry of a page in one of two forms. A type 5 item holds either a loaded
 * Image or only a reserved width and height, and may have a child item. A type 16 item carries
 * undecoded image bytes under a name. Height is the image height plus padding above and below, and
 * setImage fills in the real size once an image arrives. readFrom and writeTo share one record
 * layout, so a named type 5 item reads back with the same fields, as type 18 when it has a child.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class GraphicItem extends Item {
    public final String name;

    public final int margin;
    /**
     * Filled from the image when there is one, otherwise from the sizes given or read. height is
     * derived from imageHeight and padding only in the constructors and setImage, so assigning
     * either field afterwards leaves height stale.
     */
    public int imageHeight;
    public int imageWidth;
    public int padding;

    /**
     * Optional child item. readFrom keeps only a child of type 2 or 11, and equals, copy and
     * writeTo all carry it along.
     */
    public Item child;

    private Image image;

    /** Raw image data, for items of type 16. */
    public byte[] data;

    public GraphicItem(Image image, int margin, int padding) {
        super(false, false, (byte) 5);
        this.name = null;
        this.image = image;
        this.margin = margin;
        this.padding = padding;
        child = null;
        if (image != null) {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        }
        else {
            imageWidth = 0;
        }
        // With no image, imageHeight keeps its default 0, so the height is just the padding twice.
        // For example, a 40 pixel tall image with padding 3 gives 46.
        height = imageHeight + padding * 2;
    }

    /**
     * No size or height is computed for a raw-data item; only its name and bytes are kept.
     */
    public GraphicItem(String name, byte[] data) {
        super(false, false, (byte) 16);
        this.name = name;
        image = null;
        margin = 0;
        padding = 0;
        child = null;
        this.data = data;
    }

    public GraphicItem(String name, int margin, int width, int height, int padding, Item checkItem) {
        // The first superclass flag is on exactly when a child item is attached.
        super((checkItem != null), false, (byte) 5);
        this.name = name;
        image = null;
        this.margin = margin;
        this.imageWidth = width;
        this.imageHeight = height;
        this.padding = padding;
        this.height = height + padding * 2;
        child = checkItem;
    }

    public void setImage(Image image) {
        this.image = image;
        // A null image replaces the stored one but keeps the previous sizes and height.
        if (image != null) {
            imageHeight = image.getHeight();
            height = imageHeight + padding * 2;
            imageWidth = image.getWidth();
        }
    }

    public Image getImage() {
        return image;
    }

    public Item copy(boolean orig, boolean sameResource) {
        GraphicItem g;

        // With sameResource the same instance is returned, so later changes show through both
        // references.
        if (sameResource) {
            g = this;
        }
        else if (type == 16) {
            g = new GraphicItem(name, data);
            // The byte array is shared, not copied, between the original and the copy.
            g.data = data;
        }
        else {
            g = new GraphicItem(name, margin, imageWidth, imageHeight, padding, child);
            // The copy reuses the same Image object and child reference.
            g.image = image;
        }

        return g;
    }

    public boolean equals(Object o) {
        boolean equals = false;

        if (o != null) {
            if (this == o) {
                equals = true;
            }
            else if (o instanceof GraphicItem) {
                GraphicItem g = (GraphicItem) o;

                // Items with an image compare by image, the rest by name, so an unnamed item
                // without an image equals only itself.
                if (image != null) {
                    equals = image.equals(g.image);
                }
                else {
                    equals = name != null && name.equals(g.name);
                }
                // Children must then match too: either both are absent, or they are equal by the
                // child's own equals.
                if (equals) {
                    if (child != null) {
                        equals = child.equals(g.child);
                    }
                    else {
                        equals = (g.child == null);
                    }
                }
            }
        }

        return equals;
    }

    /**
     * @param type  the item type; 16 reads raw image data, 18 also reads an attached child item of type 2 or 11
     */
    public static Item readFrom(byte type, DataInputStream input) throws IOException {
        // The leading type byte is read by the caller and passed in as type, so the stream starts
        // at the name.
        GraphicItem item;
        Item child = null;

        if (type != 16) {
            String name = input.readUTF();
            // Fields arrive as width, height, margin, padding, the order writeTo uses, while the
            // constructor below takes margin first.
            int width = input.readInt();
            int height = input.readInt();
            int margin = input.readInt();
            int padding = input.readInt();

            if (type == 18) {
                child = readItem(input, true, null);
                // A child of any other type is dropped, and the item is then built as if it had
                // none.
                if (child != null && child.type != 2 && child.type != 11) {
                    child = null;
                }
            }
            item = new GraphicItem(name, margin, width, height, padding, child);
        }
        else {
            String name = input.readUTF();
            int length = input.readInt();

            // A negative length cannot size a buffer, so it is rejected as malformed input.
            if (length < 0) {
                throw new IOException("Invalid image data length: " + length);
            }
            byte[] data = readBytes(input, length);
            item = new GraphicItem(name, data);
        }
        return item;
    }

    /**
     * Reads exactly length bytes in chunks of at most 4096, so memory grows with the bytes
     * actually delivered rather than being allocated up front from a length taken off the stream.
     * A stream that ends early makes readFully throw EOFException. Length 10000 reads 4096, 4096,
     * then 1808 bytes; length 0 returns an empty array.
     */
    private static byte[] readBytes(DataInputStream input, int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = length;

        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            input.readFully(chunk, 0, n);
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    public void writeTo(DataOutputStream output) throws IOException {
        if (type == 5 && name != null) {
            // A sized item, as readFrom reads it (18 with its child)
            output.writeByte(child != null ? 18 : 5);
            output.writeUTF(name);
            output.writeInt(imageWidth);
            output.writeInt(imageHeight);
            output.writeInt(margin);
            output.writeInt(padding);
            if (child != null) {
                writeItem(output, child);
            }
            return;
        }
        // Everything else, including the unnamed items built from an Image, is written as a type
        // 16 record: a null name becomes an empty string, and a zero length is written when there
        // is no data.
        output.writeByte(16);
        output.writeUTF((name == null) ? "" : name);

        if (data == null) {
            output.writeInt(0);
        }
        else {
            output.writeInt(data.length);
            for (int i = 0; i < data.length; i++) {
                output.writeByte(data[i]);
            }
        }
    }
}
